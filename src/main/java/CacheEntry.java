/**
 * One node of the LruCache list: the key and value, linked to the next older and the next newer
 * entry.
 */
final class CacheEntry {
    /**
     * Package-private fields, changed directly by the code that links the entries.
     */
    String key;
    Object value;
    CacheEntry older;
    CacheEntry newer;
}
