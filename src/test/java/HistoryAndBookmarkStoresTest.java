/*
 * Tests the record stores behind BrowsingHistory, BookmarkStore and UrlHistory on a phone started
 * over a new temporary directory. Each test works through the public API, mostly on the UI thread
 * through Phone.ui, then reopens a store and decodes its raw records with DataInputStream to check
 * the layout, and reloads it to check the read side. Before each test the browsing history is
 * emptied in its store, its entry list and historyList, so counts start at zero; the bookmark and
 * typed-address tests reset their own state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The record stores behind bookmarks ("b"), browsing history ("h") and typed addresses and
 * keywords ("t"): what is written, what is read back, and their limits.
 */
public class HistoryAndBookmarkStoresTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // A new temporary directory for each run, so the stores start empty.
        JobSteps.startToStartPage(Files.createTempDirectory("stores").toFile());
    }

    @Before
    public void noHistory() {
        BrowsingHistory history = BrowsingHistory.getInstance();
        // Store, entries and list are cleared together on the UI thread.
        Phone.ui(() -> {
            history.deleteStore();
            history.getEntries().removeAllElements();
            BrowsingHistory.historyList.clear();
        });
    }

    @Test
    public void atMostFiftyVisitsAreKeptAndTheOldestGoes() throws Exception {
        BrowsingHistory history = BrowsingHistory.getInstance();
        // 55 visits against a limit of 50: Visit 0 to Visit 4 are dropped, leaving Visit 5 first.
        for (int i = 0; i < 55; i++) {
            visit("Visit " + i, "http://127.0.0.1/v" + i);
            Thread.sleep(2); // a reload orders by time; visits in one millisecond have no order
        }
        assertEquals(50, history.getEntries().size());
        assertEquals("Visit 5", ((String[]) history.getEntries().elementAt(0))[1]);
        assertEquals(50, JobSteps.recordCount("h"));

        // Reloading from the store gives the same 50 visits, with the title at index 1 and the
        // address at index 2.
        Phone.ui(() -> {
            history.getEntries().removeAllElements();
            history.loadHistory();
        });
        Vector entries = history.getEntries();
        assertEquals(50, entries.size());
        assertEquals("Visit 54", ((String[]) entries.lastElement())[1]);
        assertEquals("http://127.0.0.1/v54", ((String[]) entries.lastElement())[2]);
    }

    @Test
    public void errorAndInternalPagesAreNotRecordedAndAnUntitledPageIsNamedByItsAddress() throws Exception {
        BrowsingHistory history = BrowsingHistory.getInstance();
        // None of these four visits is recorded: an error page title, a help page, a local file
        // address and a null title.
        visit("Error Page 404", "http://127.0.0.1/e");
        visit("Help Help", "http://127.0.0.1/h");
        visit("Local", "file:///c/page.wml");
        visit(null, "http://127.0.0.1/n");
        assertEquals("", JobSteps.historyTitles());

        // An empty title is replaced by the address without its trailing slash, and the stored
        // address loses the slash as well.
        visit("", "http://127.0.0.1/u/");
        assertEquals("http://127.0.0.1/u", JobSteps.historyTitles());
        assertEquals("http://127.0.0.1/u", ((String[]) history.getEntries().elementAt(0))[2]);
    }

    @Test
    public void theBookmarkTreeIsWrittenTopLevelFirstAndReadBack() throws Exception {
        BookmarkStore store = BookmarkStore.getInstance();
        TreeNode root = TreeNode.create("Bookmarks", null, 0L);
        BookmarkStore.rootBookmark = root;
        TreeNode folder = TreeNode.create("News", root, 5L);
        root.addChild(folder);
        root.addChild(TreeNode.createWithLabel("Top", "http://127.0.0.1/top", root, 6L));
        folder.addChild(TreeNode.createWithLabel("Inner", "http://127.0.0.1/in", folder, 7L));
        assertTrue(BookmarkStore.saveBookmarks());

        // Record 1 of "b" holds the whole tree: an int count, then for each entry its parent's
        // name, a link flag, its name, its address ("" for a folder) and a stamp.
        RecordStore rs = RecordStore.openRecordStore("b", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(3, in.readInt());
        // Entries under the root come first in child order, then the folder's children; the root
        // itself is not written, so the count is 3.
        assertEntry(in, "Bookmarks", false, "News", "", 5L);
        assertEntry(in, "Bookmarks", true, "Top", "http://127.0.0.1/top", 6L);
        assertEntry(in, "News", true, "Inner", "http://127.0.0.1/in", 7L);
        assertEquals(0, in.available());

        // Clearing rootBookmark makes loadBookmarks rebuild the tree from the record.
        BookmarkStore.rootBookmark = null;
        store.loadBookmarks();
        root = BookmarkStore.rootBookmark;
        assertEquals(2, root.childCount());
        assertEquals("News", root.getChild(0).name);
        assertFalse(root.getChild(0).isDirectory);
        assertEquals("Inner", root.getChild(0).getChild(0).name);
        assertEquals("http://127.0.0.1/in", root.getChild(0).getChild(0).label);
        assertEquals("Top", root.getChild(1).name);
        assertEquals(1, root.getChild(1).index);
    }

    @Test
    public void typedAddressesAndKeywordsKeepAtMostThirtyAndTheDefaults() throws Exception {
        UrlHistory.clearPrefixes();
        UrlHistory.clearEntries();
        for (int i = 0; i < 31; i++) {
            UrlHistory.addPrefix("http://127.0.0.1/p" + i);
            UrlHistory.addEntry("k" + i);
        }
        Vector typed = UrlHistory.getPrefixes();
        assertEquals(30, typed.size());
        assertEquals("www.", typed.elementAt(0));
        assertEquals("wap.", typed.elementAt(1));
        assertEquals("http://127.0.0.1/p3", typed.elementAt(2));
        assertEquals(30, UrlHistory.getEntries().size());
        assertEquals("k1", UrlHistory.getEntries().elementAt(0));

        // Record 1 holds 30 strings ending with the newest, p30; record 2 likewise ends with k30.
        String[] stored = readList(1);
        assertEquals(30, stored.length);
        assertEquals("http://127.0.0.1/p30", stored[29]);
        assertEquals("k30", readList(2)[29]);

        // After clearing, record 1 holds no strings, but the list still shows the two defaults.
        UrlHistory.clearPrefixes();
        assertEquals(0, readList(1).length);
        assertEquals("[www., wap.]", UrlHistory.getPrefixes().toString());
    }

    @Test
    public void theOldBangSeparatedFormatIsReadAndRewritten() throws Exception {
        UrlHistory.getInstance();
        // Releases the store so the test can write records in the old format into it.
        UrlHistory.closeStore();
        RecordStore rs = RecordStore.openRecordStore("t", true);
        byte[] prefixes = "www.!127.0.0.1/old".getBytes("UTF-8");
        byte[] keywords = "rain!snow".getBytes("UTF-8");
        rs.setRecord(1, prefixes, 0, prefixes.length);
        rs.setRecord(2, keywords, 0, keywords.length);
        rs.closeRecordStore();

        // a fresh start of the program reads the store once
        Field instance = UrlHistory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UrlHistory.getPrefixes().removeAllElements();
        UrlHistory.getEntries().removeAllElements();
        UrlHistory.getInstance();

        assertEquals("[www., wap., 127.0.0.1/old]", UrlHistory.getPrefixes().toString());
        assertEquals("[rain, snow]", UrlHistory.getEntries().toString());
        assertEquals(3, readList(1).length);
        assertEquals("snow", readList(2)[1]);
    }

    /**
     * Reads one bookmark entry in the order the store writes its fields and checks each one.
     */
    private static void assertEntry(DataInputStream in, String parent, boolean link, String name, String url, long stamp)
            throws Exception {
        assertEquals(parent, in.readUTF());
        assertEquals(link, in.readBoolean());
        assertEquals(name, in.readUTF());
        assertEquals(url, in.readUTF());
        assertEquals(stamp, in.readLong());
    }

    /** Record n of store "t": an int count, then that many strings. */
    private static String[] readList(int n) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("t", true);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(n)));
        rs.closeRecordStore();
        String[] list = new String[in.readInt()];
        for (int i = 0; i < list.length; i++) {
            list[i] = in.readUTF();
        }
        return list;
    }

    /** A page shown: the visit goes to the history as the page's loader hands it on. */
    private static void visit(String title, String url) {
        // Hands the page to the history on the UI thread, as the loader does, with both flags
        // false.
        Phone.ui(() -> BrowsingHistory.getInstance().onResult(title, url, false, false));
    }
}
