/**
 * Singly linked node pairing a fixed int id with a replaceable value; next stays null until a
 * caller links another node.
 */
final class Link {
	public final int id;
	public Object value;
	public Link next;

	public Link(int id, Object object) {
		this.id = id;
		value = object;
	}
}
