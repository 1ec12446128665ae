import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Page history and page cache of the browser. Each page context that browses has a History of
 * the addresses it showed (with title, post data and page mode), in which it can go back and
 * forward. The states of pages left (ComponentData, or the PropertySet of a page with several
 * entries) are cached in the MemoryManager under the context's toString() followed by the
 * address, so that going back shows a page again without loading it.
 */
public final class Profiler {
    private static Profiler instance;
    /** Context -> History. */
    private static final Hashtable histories = new Hashtable();

    /** An address in a history; equal entries are those with the same address. */
    static final class Entry {
        final String url;
        String title;
        final byte[] postData;
        byte mode;

        Entry(String url, String title, byte[] postData) {
            this.url = url;
            this.title = title;
            this.postData = postData;
        }

        public final String toString() {
            return url;
        }
    }

    private Profiler() {
        // the page cache lookup/cache use (MemoryManager's static store exists once it was made)
        MemoryManager.getInstance();
    }

    public static Profiler getInstance() {
        if (instance == null) {
            instance = new Profiler();
        }
        return instance;
    }

    private static History historyOf(Context page, boolean create) {
        // Histories are kept per Context, keyed by the Context object. The same lock guards
        // creation, so one context never gets two histories.
        synchronized (histories) {
            History h = (History) histories.get(page);
            if (h == null && create) {
                h = new History();
                histories.put(page, h);
            }
            return h;
        }
    }

    /** The page starts to keep a history (it keeps the one it has). */
    public static void register(Context page) {
        historyOf(page, true);
    }

    /** The page's history is dropped, with the cached states of its entries. */
    public static void unregister(Context page) {
        History h;
        synchronized (histories) {
            // The history is removed under the lock; saveAll runs outside it.
            h = (History) histories.remove(page);
        }
        if (h != null) {
            h.saveAll(page);
        }
    }

    /** The page's load ended while it was not shown: it keeps no history. */
    public static void end(Context page) {
        synchronized (histories) {
            // Unlike unregister, the dropped history's entries are not passed to saveAll.
            histories.remove(page);
        }
    }

    /**
     * The cached state of key (an address, or an address with "#entry") for page, or null. An
     * entry of a page with several entries is looked up in the PropertySet cached for the page.
     */
    public static Object lookup(String key, Context page) {
        if (key == null) {
            return null;
        }
        // Keys are the context's string plus the address. Two contexts share cached states only if
        // their strings are equal.
        String prefix = page.toString();
        Object data = MemoryManager.get(prefix + key);
        int hash;
        // For "a#b" with nothing cached under it, the PropertySet cached under "a" is asked for
        // its property "b".
        if (data == null && (hash = key.indexOf('#')) != -1) {
            Object set = MemoryManager.get(prefix + key.substring(0, hash));
            if (set instanceof PropertySet) {
                data = ((PropertySet) set).getProperty(key.substring(hash + 1));
            }
        }
        return data;
    }

    /** Caches a page state under key (context + address). */
    public final void put(String key, Object value) {
        MemoryManager.getInstance().store(key, value, sizeOf(value));
    }

    /** A rough size in bytes of a cached state, as the cache's budget counts it. */
    private static int sizeOf(Object value) {
        if (value instanceof ComponentData) {
            ComponentData cd = (ComponentData) value;
            int n = (cd.items == null ? 0 : cd.items.size) + (cd.headers == null ? 0 : cd.headers.size);
            // A ComponentData with 10 items and 2 headers counts 256 + 12 * 64 = 1024 bytes.
            return 256 + n * 64;
        }
        if (value instanceof PropertySet) {
            int size = 256;
            Enumeration e = ((PropertySet) value).properties.elements();
            while (e.hasMoreElements()) {
                // A PropertySet counts 256 plus the size of each value it holds.
                size += sizeOf(e.nextElement());
            }
            return size;
        }
        return 256;
    }

    /** Whether page's history holds url. */
    public static boolean isKnown(Context page, String url) {
        History h = historyOf(page, false);
        return h != null && url != null && h.contains(url);
    }

    /** Whether page can go back. */
    public static boolean hasHistory(Context page) {
        History h = historyOf(page, false);
        return h != null && h.cursor > 0;
    }

    /** Whether page can go forward. */
    public static boolean hasForward(Context page) {
        History h = historyOf(page, false);
        // A cursor of -1 (no current entry) never allows going forward.
        return h != null && h.cursor >= 0 && h.cursor < h.items.size() - 1;
    }

    /** The page shows the address before the current one. */
    public final void goBack(Context page) {
        History h = historyOf(page, false);
        if (h != null && h.cursor > 0) {
            show(page, (Entry) h.select(h.cursor - 1));
        }
    }

    /** The page shows the address after the current one. */
    public final void goForward(Context page) {
        History h = historyOf(page, false);
        if (h != null && h.cursor < h.items.size() - 1) {
            show(page, (Entry) h.select(h.cursor + 1));
        }
    }

    /**
     * Shows a history entry: from the cache if its state is there, else loaded again (with its
     * post data).
     */
    private static void show(Context page, Entry e) {
        page.setMode(e.mode);
        Object state = lookup(e.url, page);
        if (state instanceof PropertySet) {
            PropertySet set = (PropertySet) state;
            // For a PropertySet, the entry named by its name is shown. Without a name, the page is
            // loaded again instead.
            state = set.name == null ? null : set.getProperty(set.name);
        }
        if (state instanceof ComponentData) {
            page.applyState(state);
        } else if (e.postData != null) {
            page.loadPage(e.url, e.postData, true, false);
        } else {
            page.navigate(e.url);
        }
    }

    /** The page goes on to its next page (the "next" link) at url. */
    public final void loadNext(String url, Context page) {
        page.navigate(url);
    }

    /** The page shows url: it becomes the page's current history entry. */
    public static void record(Context page, String url, String title, byte[] postData) {
        if (url == null) {
            return;
        }
        History h = historyOf(page, true);
        synchronized (h) {
            // Showing the current address again only updates its title. No entry is added and no
            // visit is recorded.
            if (h.cursor >= 0 && h.cursor < h.items.size() && url.equals(h.items.elementAt(h.cursor).toString())) {
                ((Entry) h.items.elementAt(h.cursor)).title = title;
                return;
            }
            Entry e = new Entry(url, title, postData);
            // The entry keeps the mode the page has when it is recorded.
            e.mode = page.mode;
            h.push(e);
        }
        // every page shown is a visit for the browsing history (none under Stealth View); one whose
        // load did not come from a link (PageLoader2.previousState 9) is a start point
        PageLoader2 loader = page.activeLoader;
        // This runs outside the history lock.
        BrowsingHistory.getInstance().onResult(title, url, loader != null && loader.previousState != 9, false);
    }

    public final void record(Context page, String url, String title) {
        record(page, url, title, null);
    }

    /** Sets the page mode the current entry is shown in again (1: an entry of a larger page). */
    public static void mark(Context page, byte mode) {
        History h = historyOf(page, false);
        if (h != null && h.cursor >= 0 && h.cursor < h.items.size()) {
            ((Entry) h.items.elementAt(h.cursor)).mode = mode;
        }
    }

    /**
     * After the whole cache was cleared: every history keeps only its current entry.
     */
    public static void report() {
        trim(true);
    }

    /**
     * After part of the cache was cleared: the entries after the current one are dropped.
     */
    public static void snapshot() {
        trim(false);
    }

    private static void trim(boolean keepCurrentOnly) {
        synchronized (histories) {
            Enumeration e = histories.elements();
            while (e.hasMoreElements()) {
                History h = (History) e.nextElement();
                synchronized (h) {
                    // A history without a current entry is left as it is.
                    if (h.cursor < 0 || h.items.isEmpty()) {
                        continue;
                    }
                    // Removal runs from the end, so the indices still to be removed stay valid.
                    // With the cursor at 2 of 5 entries, entries 4 and 3 go. When only the current
                    // entry is kept, 1 and 0 go too, and the current entry becomes index 0.
                    for (int i = h.items.size() - 1; i > h.cursor; i--) {
                        h.items.removeElementAt(i);
                    }
                    if (keepCurrentOnly) {
                        for (int i = h.cursor - 1; i >= 0; i--) {
                            h.items.removeElementAt(i);
                        }
                        h.cursor = 0;
                    }
                }
            }
        }
    }

    /** The address to show for a location: the location itself, "" for none. */
    public static String getUrl(String location) {
        return location == null ? "" : location;
    }

    /** The entries of page's history, oldest first, as Link2(title, address). */
    public static Vector getLinks(Context page) {
        Vector links = new Vector();
        History h = historyOf(page, false);
        if (h != null) {
            for (int i = 0; i < h.items.size(); i++) {
                Entry e = (Entry) h.items.elementAt(i);
                // An entry without a title is listed under its address.
                links.addElement(new Link2(e.title == null ? e.url : e.title, e.url));
            }
        }
        return links;
    }

    /** Shows entry index of page's history; false if there is no such entry. */
    public final boolean open(int index, Context page) {
        History h = historyOf(page, false);
        // An out-of-range index leaves the history and the page untouched.
        if (h == null || index < 0 || index >= h.items.size()) {
            return false;
        }
        show(page, (Entry) h.select(index));
        return true;
    }
}
