/*
 * A named Hashtable of properties plus an IntHashMap source, which setSource sets to source.copy()
 * or to null.
 */
import java.util.Hashtable;

public final class PropertySet {
	
	public Hashtable properties = new Hashtable();
	public String name;
	public IntHashMap source;

	public final Object getProperty(String key) {
		if(properties != null) {
			return properties.get(key);
		}
		return null;
	}
	
	public final void setSource(IntHashMap source) {
		this.source = source == null
		? null
		: source.copy();
	}


}
