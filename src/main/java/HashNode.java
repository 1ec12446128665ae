/**
 * A node in a chain of hash entries.
 */
 final class HashNode  {
	/**
	 * The key associated with this Node.
	 */
	public final Object key;
	
	/**
	 * The hash associated with this Node.
	 */
	public final int hash;
	
	/**
	 * The next Node in this chain of Nodes.
	 */
	public HashNode next;

	/**
	 * A data value associated with this Node.
	 */
	public Object value;
	/**
	 * 
	 * @param hash hash of the key
	 * @param key value used to find the Node
	 * @param value data payload
	 */
	public HashNode(int hash, Object key, Object value) {
		// The hash is given by the caller, not computed from the key.
		super();
		this.hash = hash;
		this.key = key;
		this.value = value;
	}
}
