/**
 * Pairs an arbitrary payload object with a one-byte flag that starts at zero.
 */
public final class ObjectHolder {
	
	byte flag = 0;
	
	Object payload;
	
	public ObjectHolder( Object payload ) {
		this.payload = payload;
	}
	
}
