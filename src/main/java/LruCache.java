/*
 * Keeps up to 16 values (5 on devices that AppUtil does not report as high-memory) under string
 * keys, in a Hashtable index plus a doubly linked list of CacheEntry nodes ordered from least to
 * most recently used. get moves the entry it finds to the most-recent end. put inserts at that
 * end, evicting from the least-recent end first when the table is full. remove and evictOldest
 * unlink nodes, so every change has to update the table and the mostRecent/leastRecent links
 * together.
 */
import java.util.Hashtable;

public final class LruCache implements KeyValueStore {

    /**
     * A Key based map which implements a LRU map index
     *
     */

    private Hashtable entries;
    /**
     * Compared against currentSize, which counts entries, not bytes.
     */
    private final int maxSize = 1024000;

    private CacheEntry mostRecent;
    private CacheEntry leastRecent;
    private int currentSize;

    public LruCache() {
        this.entries = new Hashtable();
    }

    /*
     * Return an entry
     */
    public final Object get(String key) {
        CacheEntry ce;
        if ((ce = (CacheEntry) entries.get(key)) == null) {
            return null;
        }
        // Unlinks the entry and relinks it after mostRecent; because it is not the newest,
        // ce.newer is non-null here. Example: with the order A, B, C, reading B gives A, C, B.
        if (mostRecent != ce) {
            if (leastRecent == ce) {
                leastRecent = ce.newer;
            }
            if (ce.older != null) {
                ce.older.newer = ce.newer;
            }
            ce.newer.older = ce.older;
            mostRecent.newer = ce;
            ce.newer = null;
            ce.older = mostRecent;
            mostRecent = ce;
        }
        return ce.value;
    }

    /*
     * Put an object into cache with the specific Key
     */
    public final boolean put(String key, Object obj, int mode) {
        
        // Stores only when bit 0 of mode is set and the value is non-null; otherwise it returns
        // false and leaves the cache untouched.
        if ((mode & 1) == 1 && obj != null) {
            // This lookup also promotes an existing key, so an update counts as a use.
            if (get(key) == null) {
                int maxEntries = (AppUtil.isHighMemoryDevice() ? 16 : 5);
                // The cap is checked before inserting, so on a low-memory device holding 5 entries
                // the oldest is dropped first and the count stays at 5.
                if (entries.size() == maxEntries) {
                    evictOldest();
                }
                CacheEntry ce = new CacheEntry();
                ce.key = key;
                ce.value = obj;
                ce.older = mostRecent;
                ce.newer = null;
                // The first entry is both ends of the list.
                if (entries.size() == 0) {
                    leastRecent = ce;
                } else {
                    mostRecent.newer = ce;
                }
                mostRecent = ce;
                this.entries.put(key, ce);
                adjustSize(+1);
            } else {

                ((CacheEntry) entries.get(key)).value = obj;
                System.currentTimeMillis();

            }
            // Because currentSize moves by one per entry, this evicts only while the entry count
            // exceeds maxSize.
            while (currentSize > maxSize) {
                evictOldest();
            }
            return true;
        }

        return false;
    }

    /*
     * Remove the least recently used entry from cache
     */
    private void evictOldest() {
        // Unlinks from the least-recent end and makes the next-newer node the new oldest.
        entries.remove(leastRecent.key);
        adjustSize(-1);
        if (leastRecent.newer != null) {
            leastRecent.newer.older = null;
        }
        leastRecent = leastRecent.newer;
        System.gc();
    }

    /*
     * Clear entries from cache
     */
    public final void clear() {
        if (entries.size() == 0) {
            return;
        }
        entries.clear();

        // Drops both list ends and the table and resets the count, so later puts start from an
        // empty list.
        mostRecent = leastRecent = null;
        entries = null;
        System.gc();
        currentSize = 0;
        this.entries = new Hashtable();
    }

    /*
     * Adjust the number of entries counted in the cache
     */
    private void adjustSize(int difference) {
        currentSize = currentSize + difference;
    }

    /*
     * Check to see if cache contains an object with the key
     */
    public final boolean contains(String key) {
        return entries.containsKey(key);
    }

    /*
     * Remove an entry
     */
    public final void remove(String key) {
        if (this.entries == null || key == null || this.entries.size() == 0
                        || !contains(key)) {
            return;
        } else {
            CacheEntry ce = (CacheEntry) this.entries.get(key);
            if (ce != null) {
                // There are four unlink cases: the only entry, the oldest, the newest, or a middle
                // node whose neighbours are joined to each other.
                if (entries.size() == 1) {
                    mostRecent = leastRecent = null;
                } else if (ce == leastRecent) {
                    ce.newer.older = null;
                    leastRecent = ce.newer;
                } else if (ce == mostRecent) {
                    ce.older.newer = null;
                    mostRecent = ce.older;
                } else {
                    ce.older.newer = ce.newer;
                    ce.newer.older = ce.older;
                }
                entries.remove(key);

                ce.value = null;
                adjustSize(-1);
            }
        }
    }

}
