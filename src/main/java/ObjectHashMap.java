/**
 * Maps non-null keys to non-null values with chained buckets, throwing RuntimeException for a null
 * key or value. put, get and remove all pick a bucket from the key's hashCode with the sign bit
 * cleared, then walk the chain comparing with equals. size counts stored pairs and drives growth:
 * put rehashes into a larger table once size exceeds 75 percent of the bucket count.
 */
public final class ObjectHashMap {

  private HashNode[] buckets;
  public int size;
  private final int loadFactorPercent;
  private final boolean powerOfTwo;

  /**
   * The byte argument is ignored.
   */
  public ObjectHashMap(byte ignored) {
    this();
  }

  private ObjectHashMap() {
    int i;
    // Finds the first power of two not below 21, which is 32, so powerOfTwo is false and indexes
    // use modulo; growth to 2n-1 (21, 41, 81) keeps the length odd.
    for (i = 1; 21 > i; i <<= 1)
      ;

    // when the table length is a power of two, a mask replaces the modulo
    powerOfTwo = (i == 21);
    buckets = new HashNode[21];
    loadFactorPercent = 75;
  }

  public final Object put(Object key, Object value) {
    if ((key == null) || (value == null))
      throw new RuntimeException();

    // compute loadfactor and possibly rehash
    if (((size * 100) / buckets.length) > loadFactorPercent)
      rehash();

    int hash = key.hashCode();
    int index;

    if (powerOfTwo)
      index = (hash & Integer.MAX_VALUE) & (buckets.length - 1);
    else
      index = (hash & Integer.MAX_VALUE) % buckets.length;

    HashNode node;
    if ((node = buckets[index]) == null)
      buckets[index] = new HashNode(hash, key, value);
    else
      for (HashNode last = node;;) {
        if (node.key.equals(key)) {
          Object oldValue = node.value;
          node.value = value;
          return oldValue;
        }
        last = node;
        if ((node = node.next) == null) {
          last.next = new HashNode(hash, key, value);
          break;
        }
      }
    size++;

    return null;
  }

  public final Object get(Object key) {
    if (key == null)
      throw new RuntimeException();

    int index;

    if (powerOfTwo)
      index = (key.hashCode() & Integer.MAX_VALUE) & (buckets.length - 1);
    else
      index = (key.hashCode() & Integer.MAX_VALUE) % buckets.length;

    HashNode node;
    if ((node = buckets[index]) == null)
      return null;

    for (;;) {
      if (node.key.equals(key))
        return node.value;
      if ((node = node.next) == null)
        break;
    }
    return null;
  }

  public final Object remove(Object key) {
    if (key == null)
      throw new RuntimeException();

    int index;

    if (powerOfTwo)
      index = (key.hashCode() & Integer.MAX_VALUE) & (buckets.length - 1);
    else
      index = (key.hashCode() & Integer.MAX_VALUE) % buckets.length;

    HashNode node;
    if ((node = buckets[index]) == null)
      return null;

    HashNode last = null;
    for (;;) {
      if (node.key.equals(key)) {
        if (last == null)
          buckets[index] = node.next;
        else
          last.next = node.next;
        size--;
        return node.value;
      }
      last = node;
      if ((node = node.next) == null)
        break;
    }
    return null;
  }

  public final void clear() {
    for (int i = 0; i < buckets.length; i++)
      buckets[i] = null;
    size = 0;
  }

  public final Object[] keys() {
    // Keys come out in bucket order, then chain order, which is unrelated to insertion order.
    Object[] keys = new Object[size];
    int index = 0;
    ObjectHashMap map = this;

    for (int i = 0; i < map.buckets.length; i++)
      for (HashNode x = map.buckets[i]; x != null; x = x.next)
        keys[index++] = x.key;

    return keys;
  }

  /**
   * Existing nodes are moved, not copied, using their stored hash, and each is appended to the
   * tail of its new chain.
   */
  private void rehash() {
    int newTableSize;

    if (powerOfTwo)
      newTableSize = buckets.length << 1;
    else
      newTableSize = (buckets.length << 1) - 1;

    HashNode[] newTable = new HashNode[newTableSize];

    // iterate across all lists and rehash to the newTable
    for (int j = 0; j < buckets.length; j++)
      // for each list in the table
      for (HashNode node = buckets[j]; node != null;) {

        // compute the new index
        int index;

        if (powerOfTwo)
          index = (node.hash & Integer.MAX_VALUE) & (newTableSize - 1);
        else
          index = (node.hash & Integer.MAX_VALUE) % newTableSize;

        // store the node at the head of the new list
        HashNode n;
        if ((n = newTable[index]) == null)
          newTable[index] = node;
        else {
          // goto the tail of the new list, then store
          while (n.next != null)
            n = n.next;
          n.next = node;
        }

        // IMPORTANT: need to update local ref & de-link the old node
        HashNode next = node;
        node = node.next;
        // de-link the source
        next.next = null;
      }

    // finally, replace the table
    buckets = newTable;
  }
}
