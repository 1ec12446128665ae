/**
 * String-keyed object store with put flags, lookup, membership, removal and clearing.
 */
public interface KeyValueStore {
    Object get(String key);
    
    boolean put(String key, Object value, int flags);
    
    boolean contains(String key);
    
    void clear();
    
    void remove(String key);
}
