import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The program's central static class: the style table, images and fonts, the record slots, the
 * HTTP helpers, the dialogs with their numbered actions, the search engines, the start-up steps
 * and the flags the screens share.
 */
public final class AppUtil {

    // ------------------------------------------------------------------ style table

    /** Highest style index the code reads. */
    private static final int STYLE_COUNT = 265;

    /**
     * The one style table. It is built first, before any other static field, so nothing reads a
     * missing style while classes are initialised.
     */
    public static AttributeSet[] styles = buildStyles();

    /**
     * Builds the style table in one place (StyleTable holds its data); the kind of each entry is
     * its index.
     */
    private static AttributeSet[] buildStyles() {
        // Entries 0 to 264 are built here; an index at or above STYLE_COUNT is outside the table.
        return StyleTable.build(STYLE_COUNT);
    }

    /**
     * Puts the theme in force (AppUtil.theme, 0 normal, 1 night) on every screen: the theme
     * backgrounds (CompositeItem) paint the theme's painter, and every screen is laid out and
     * painted again, so each item takes the theme's text colours on its next paint.
     */
    public static void applyTheme() {
        // Only theme 1 picks painter 1; every other value falls back to painter 0.
        selectedIndex = theme == 1 ? 1 : 0;
        // All bits set marks every part of every screen dirty, so the next paint is a full one.
        BaseScreen.dirtyFlags = -1;
        BaseScreen.requestRepaint();
    }

    /** Fonts by face, style and size; images kept by loadImage. */
    private static final Hashtable fonts = new Hashtable();
    private static final Hashtable images = new Hashtable();

    // ------------------------------------------------------------------ shared screens and state

    /** The window manager: one page per window plus the tab strip. */
    public static WindowManager windowManager;

    /** The one GameCanvas, set when it is made. */
    public static GameCanvas gameCanvas;

    /** The start page (address and search fields, bookmarks, history). */
    public static BrowserPage2 startScreen;

    /** The web page currently shown. */
    public static BrowserPage browserPage;

    /** The BaseScreen shown last. */
    public static BaseScreen currentScreen;

    /** The MultiPanel whose tab was selected last. */
    public static MultiPanel currentPanel;

    /** The non-BaseScreen screen GameCanvas showed last. */
    public static VisibilityAware lastScreen;

    /** The screen a text editor returns to. */
    public static VisibilityAware returnScreen;

    /** The popup copy of a screen's main item. */
    public static BoundsInfo boundsCopy;

    /** The thread that drives the animations. */
    public static AnimationLoop animationLoop;

    /** Arguments of the pending numbered action, pushed before its dialog is shown. */
    public static final Stack confirmStack = new Stack();
    /** confirmStack under the names some callers use. */
    public static final Stack navStack = confirmStack;
    /**
     * The three names share one stack object, so a push through any of them is seen through all
     * the others.
     */
    public static final Stack backStack = confirmStack;

    /** Host prefixes whose pages are served from the page's own entries first. */
    public static ObjectList localPrefixes = new ObjectList();

    public static MenuCommand okCommand = new MenuCommand("OK", Command.OK, 1);
    public static MenuCommand cancelCommand = new MenuCommand("Cancel", Command.CANCEL, 1);
    public static MenuCommand backCommand = new MenuCommand("Back", Command.BACK, 1);

    /** The small system font. */
    public static Font smallFont = getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Theme index: 0 normal (day), 1 night. */
    public static int theme;
    /** Theme in force before a preview, restored by Back. */
    public static int savedValue;
    /** Painter picked by CompositeItem. */
    public static int selectedIndex;
    /** Most windows that can be open at once. */
    public static int limit = 8;
    /** Most items a tab strip (kinds 118-121) shows at once. */
    public static int maxVisible = 4;
    /** Viewport width of the options bar when it shows the user menu. */
    public static int fullWidth;
    /** Search mode of the start page when a suggestion list was opened. */
    public static int lastSearchMode;
    /** Bit n-1 set: share command n is offered (1 the browser, 2 the current page). */
    public static int shareFlags = 3;

    /** Options bar open. */
    public static boolean menuMode;
    public static boolean inputEnabled = true;
    public static boolean busy;
    public static boolean modal;
    public static boolean paused;
    public static boolean softKeysLocked;
    public static boolean popupVisible;
    public static boolean locked;
    public static boolean inputLocked;
    public static boolean dialogOpen;
    public static boolean keepFocus;
    public static boolean touchEnabled;
    public static boolean showHomeKey;
    public static boolean softKeysEnabled = true;
    public static boolean modalOpen;
    public static boolean shortcutsEnabled = true;
    public static boolean autoSoftBar;
    public static boolean transferLocked;
    public static boolean legacyMenu;
    public static boolean closeAllRequested;
    public static boolean pending;
    public static boolean maximized;
    public static boolean menuVisible;
    public static boolean pendingRefresh;
    public static boolean reloadNeeded;
    public static boolean browserActive;
    public static boolean transitionActive;
    public static boolean transitionRunning;
    public static boolean hasPending;
    public static boolean started;
    public static boolean ready;
    /** Browse mode Thumbnail (SettingsScreen): a gateway page wider than the screen opens zoomed out. */
    public static boolean useWidthMode;
    public static boolean fullScreen;
    public static boolean compactMode;
    public static boolean loading;
    public static boolean restoring;
    public static boolean dragLocked;
    public static boolean inputActive;
    public static boolean menuOnly;
    /**
     * The '#' key press reaches the shortcut handler (BrowserMenu.onKeyPressed swallows it
     * otherwise): '#' + key combinations, '##' and the help after a lone '#'. Nothing clears it.
     */
    public static boolean numericOnly = true;
    public static boolean forceRepaint;
    public static boolean keyLocked;
    public static boolean repaintDisabled;
    /** Set while a list animation runs (cleared on every tick). */
    public static boolean pendingFlag;

    // ------------------------------------------------------------------ start-up

    /** Slot entry of store "p" that records that the resources were prepared. */
    private static final int INSTALL_KEY = 15;
    /** Format of the prepared resources; a new format asks for a new preparation. */
    private static final String RESOURCE_FORMAT = "r1";

    private static boolean sessionStarted;
    private static boolean resourcesPrepared;
    private static int platformType = -1;
    /**
     * Null means the network has not been probed yet; after the first probe the result is kept.
     */
    private static Boolean networkAvailable;

    /**
     * Called first from the MIDlet's constructor: reads the device type and the screen width the
     * options bar uses.
     */
    public static void init() {
        getPlatformType();
        fullWidth = GameCanvas.getScreenWidth();
    }

    /**
     * Probes the network once, waiting at most 15 seconds for the probe thread.
     */
    public static boolean isNetworkAvailable() {
        if (networkAvailable == null) {
            // The first result, failure included, is kept for the whole run, so only the first
            // call can wait.
            networkAvailable = new Boolean(probeNetwork());
        }
        return networkAvailable.booleanValue();
    }

    private static boolean probeNetwork() {
        HttpProbe probe = new HttpProbe(false);
        long end = System.currentTimeMillis() + 15000L;
        // The probe is polled every 200 ms, which blocks the calling thread for up to 15 seconds.
        while (!probe.done && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the result is then whatever the probe had
                // reached.
                break;
            }
        }
        // A probe that finishes after the deadline still counts as no network.
        return probe.done && probe.success;
    }

    /**
     * True when resources were prepared in this run or an earlier one (the install marker of
     * slot "p" is valid).
     */
    public static boolean isResourcesLoaded() {
        // Once prepared in this run, the answer comes without opening the store.
        if (resourcesPrepared) {
            return true;
        }
        int slot = openSlot("p");
        // If the store cannot be opened, slot is -1 and the read finds nothing, so this gives
        // false.
        boolean valid = isKeyValid(slot, INSTALL_KEY);
        closeSlot(slot);
        return valid;
    }

    /**
     * An installation is needed while the install marker is missing or was written by another
     * version; the resources are prepared without the network.
     */
    public static boolean isInstallNeeded() {
        return !isResourcesLoaded();
    }

    /**
     * The value the install marker must hold: the application version and the resource format.
     */
    public static String computeInstallKey() {
        // For example, version "1.2" gives "1.2/r1". A new version or a new RESOURCE_FORMAT no
        // longer matches the stored marker.
        return getAppVersion() + "/" + RESOURCE_FORMAT;
    }

    /**
     * Prepares the resources (the search-engine list and the channel list are read from the
     * settings again) and records in slot "p" entry 15 that they were prepared.
     */
    public static void prepareResources() {
        // Both cached lists are cleared so the following call reads the search list from the
        // settings again; the channel list is read again on its next use.
        searchEngines = null;
        channels = null;
        getSearchEngineList();
        int slot = openSlot("p");
        String key = computeInstallKey();
        // The marker is written only when it changed, so a normal start does not rewrite the
        // record.
        if (!key.equals(readKey(slot, INSTALL_KEY))) {
            storeSetting(slot, INSTALL_KEY, key, null);
        }
        closeSlot(slot);
        resourcesPrepared = true;
    }

    /**
     * Restores the ids the gateway gave in an earlier session; pages can load from now on.
     */
    public static void startSession() {
        // A stored client id is only restored when none is set yet, so an id already set in this
        // run is kept.
        if (Context.getUserAgent() == null) {
            String cid = defaultUserAgent();
            if (cid != null) {
                Context.setUserAgent(cid);
            }
        }
        // The stored user id is loaded into its cache before any page is requested.
        getUserId();
        sessionStarted = true;
    }

    /**
     * Loads the saved theme so the screens built next use it.
     */
    public static void refreshScreens() {
        SettingsScreen2.load();
        applyTheme();
        BaseScreen.requestRepaint();
    }

    /**
     * The first-use screen: a page that offers the start command.
     */
    public static ActionHost getMenuScreen() {
        BrowserPage page = new BrowserPage(0, null, styles[212]);
        page.setCommandListener(page);
        page.onEnter();
        return page;
    }

    /**
     * Runs on the start thread: opens the stores the start page shows (typed addresses, history,
     * bookmarks).
     */
    public static void initApp() {
        UrlHistory.getInstance();
        BrowsingHistory.getInstance();
        BookmarkStore.getInstance();
    }

    /**
     * True once the session has started, so pages may be loaded.
     */
    public static boolean isReady() {
        return sessionStarted;
    }

    // ------------------------------------------------------------------ record slots

    /** Store of the default slot (settings 11-13, ids, traffic). */
    private static final String DEFAULT_SLOT = "s";
    private static final int KEY_UID = 1;
    private static final int KEY_CID = 2;
    private static final int KEY_FLOW = 3;
    private static final int KEY_FONTS = 4;
    /** Settings 11, 12 and 13: the ui, channel and search segments. */
    private static final int KEY_CHANNELS = 12;
    private static final int KEY_SEARCH = 13;

    private static final Vector slots = new Vector();

    /**
     * Opens the record store of a slot (null gives the default slot) and returns its handle, or
     * -1 when the store cannot be opened.
     */
    public static int openSlot(String name) {
        try {
            // Finding or creating the store and taking a slot happen under one lock, so two
            // threads cannot claim the same index.
            synchronized (slots) {
                // A store already open in another slot is shared (as MIDP's openRecordStore
                // returns the open store), so two threads never hold two copies of one store.
                RecordStore store = openStore(name == null ? DEFAULT_SLOT : name);
                // A freed index is reused first; the handle is simply the position in slots.
                for (int i = 0; i < slots.size(); i++) {
                    if (slots.elementAt(i) == null) {
                        slots.setElementAt(store, i);
                        return i;
                    }
                }
                slots.addElement(store);
                return slots.size() - 1;
            }
        } catch (Exception e) {
            // On failure the handle is -1. slotStore gives null for it, so reads return null and
            // writes do nothing.
            return -1;
        }
    }

    private static RecordStore slotStore(int slot) {
        synchronized (slots) {
            if (slot < 0 || slot >= slots.size()) {
                return null;
            }
            return (RecordStore) slots.elementAt(slot);
        }
    }

    public static void closeSlot(int slot) {
        RecordStore store;
        synchronized (slots) {
            if ((store = slotStore(slot)) == null) {
                return;
            }
            // The slot is emptied before the check, so contains only sees other slots that share
            // the store.
            slots.setElementAt(null, slot);
            // The store stays open while another slot still holds it; the last slot to close it
            // closes the store.
            if (slots.contains(store)) {
                return;
            }
        }
        // The store is closed outside the lock.
        closeQuietly(store);
    }

    /** The store of that name held by an open slot, else the store opened now. */
    private static RecordStore openStore(String name) throws Exception {
        // This runs under openSlot's lock on slots, so the list cannot change during the search.
        for (int i = 0; i < slots.size(); i++) {
            RecordStore store = (RecordStore) slots.elementAt(i);
            if (store != null && name.equals(store.getName())) {
                return store;
            }
        }
        // Passing true creates a missing store, so opening a new store succeeds.
        return RecordStore.openRecordStore(name, true);
    }

    /**
     * Finds the record of an entry; each record starts with its entry number. Returns the record
     * id, or -1.
     */
    private static int findEntry(RecordStore store, int key) {
        RecordEnumeration records = null;
        try {
            // Records are scanned in no set order. If two records start with the same entry
            // number, whichever comes first is used.
            records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] data = store.getRecord(id);
                // A record shorter than 4 bytes cannot hold an entry number and is skipped.
                if (data != null && data.length >= 4
                        && new DataInputStream(new ByteArrayInputStream(data)).readInt() == key) {
                    return id;
                }
            }
        } catch (Exception e) {
        } finally {
            // The enumeration is destroyed on every path, including the early return.
            closeQuietly(records);
        }
        return -1;
    }

    /**
     * Reads an entry: its value string and its data. Returns null when it is absent.
     */
    private static Object[] readEntry(int slot, int key) {
        RecordStore store;
        if ((store = slotStore(slot)) == null) {
            return null;
        }
        DataInputStream in = null;
        try {
            int id;
            if ((id = findEntry(store, key)) < 0) {
                return null;
            }
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            // The entry number is skipped; the layout is int entry, UTF value, int data length,
            // data bytes, as written by storeSetting.
            in.readInt();
            String value = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new Object[] {value, data};
        } catch (Exception e) {
            // A truncated or damaged record reads as absent rather than throwing.
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The value string of an entry, or null.
     */
    public static String readKey(int slot, int key) {
        Object[] entry;
        return (entry = readEntry(slot, key)) == null ? null : (String) entry[0];
    }

    /**
     * An entry is valid when it holds a value; the install marker must also hold the value this
     * version computes.
     */
    public static boolean isKeyValid(int slot, int key) {
        String value;
        if ((value = readKey(slot, key)) == null || value.length() == 0) {
            return false;
        }
        // The install marker must equal the value for this version; any other entry only needs a
        // non-empty value.
        return key != INSTALL_KEY || value.equals(computeInstallKey());
    }

    /**
     * Writes an entry: a value string (a version) and its data.
     */
    public static void storeSetting(int slot, int key, String value, byte[] data) {
        RecordStore store;
        if ((store = slotStore(slot)) == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(key);
            // A null value is stored as "". isKeyValid reads that as invalid, and readKey returns
            // "" rather than null.
            out.writeUTF(value == null ? "" : value);
            // Null data is stored with length 0, so reading it back gives an empty array, not
            // null.
            out.writeInt(data == null ? 0 : data.length);
            if (data != null) {
                out.write(data);
            }
            byte[] record = bytes.toByteArray();
            int id;
            // An existing entry is overwritten in place, which keeps one record per entry number.
            if ((id = findEntry(store, key)) < 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(id, record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Drops the copy read from setting 11 + index (0 ui, 1 channel, 2 search), so the next reader
     * loads the one just stored.
     */
    public static void clearSetting(int index) {
        // Index 0, the ui setting, has no cached copy to drop.
        if (index == 1) {
            channels = null;
        } else if (index == 2) {
            searchEngines = null;
        }
    }

    private static String readDefault(int key) {
        int slot = openSlot(null);
        String value = readKey(slot, key);
        closeSlot(slot);
        return value;
    }

    private static void storeDefault(int key, String value) {
        int slot = openSlot(null);
        storeSetting(slot, key, value, null);
        closeSlot(slot);
    }

    private static byte[] readDefaultData(int key) {
        int slot = openSlot(null);
        Object[] entry = readEntry(slot, key);
        closeSlot(slot);
        return entry == null ? null : (byte[]) entry[1];
    }

    // ------------------------------------------------------------------ ids, traffic, fonts

    private static String userId;
    private static boolean userIdRead;

    /**
     * Keeps the user id the gateway sent (x-uid); null removes it.
     */
    public static void setUid(String uid) {
        userId = uid;
        userIdRead = true;
        // A null id is stored as "", which getUserId reads back as null.
        storeDefault(KEY_UID, uid);
    }

    /**
     * The user id the gateway gave, or null when there is none yet.
     */
    public static String getUserId() {
        // The store is read at most once per run; setUid also marks the id as read, so later reads
        // come from memory.
        if (!userIdRead) {
            userIdRead = true;
            String stored;
            userId = (stored = readDefault(KEY_UID)) == null || stored.length() == 0 ? null : stored;
        }
        return userId;
    }

    /**
     * The user id as a URL parameter value; none gives "".
     */
    public static String encodeUserId(String id) {
        return id == null ? "" : encodeUrl(id, "utf-8");
    }

    /**
     * Keeps the client id the gateway sent, for the next start.
     */
    public static void setUserAgent(String cid) {
        storeDefault(KEY_CID, cid);
    }

    /**
     * The client id the gateway gave (kept for the next start too), or null.
     */
    public static String defaultUserAgent() {
        String cid;
        return (cid = readDefault(KEY_CID)) == null || cid.length() == 0 ? null : cid;
    }

    /**
     * The traffic total kept by earlier runs, in bytes.
     */
    public static long getFlowOwner() {
        try {
            String total;
            // A missing or unreadable total counts as 0.
            return (total = readDefault(KEY_FLOW)) == null ? 0L : Long.parseLong(total);
        } catch (Exception e) {
            return 0L;
        }
    }

    public static void saveFlow(long total) {
        storeDefault(KEY_FLOW, String.valueOf(total));
    }

    public static boolean isFontUploadDisabled() {
        return "1".equals(readDefault(KEY_FONTS));
    }

    /**
     * Records that the server has the font list, so it is not sent again.
     */
    public static void markFontsUploaded() {
        storeDefault(KEY_FONTS, "1");
    }

    /**
     * Name of font size i (0 small, 1 medium, 2 large), as the server knows it.
     */
    public static String getHeaderName(int i) {
        return i == 2 ? "large" : (i == 1 ? "medium" : "small");
    }

    /**
     * Appends the metrics of the system font of size i: height, baseline and the widths of 'W',
     * 'i' and a CJK character.
     */
    public static void appendHeaderValue(int i, StringBuffer sb) {
        // Any i other than 1 or 2 is treated as small.
        int size = i == 2 ? Font.SIZE_LARGE : (i == 1 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        Font font = getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        // Five comma-separated numbers in this order: height, baseline, width of 'W', width of
        // 'i', width of the CJK character.
        sb.append(font.getHeight()).append(',').append(font.getBaselinePosition()).append(',')
                .append(font.charWidth('W')).append(',').append(font.charWidth('i')).append(',')
                .append(font.charWidth('\u5b57'));
    }

    /**
     * The version of this build (MIDlet-Version), "1.0" when the descriptor has none.
     */
    public static String getAppVersion() {
        String version = null;
        if (MainMidlet.instance != null) {
            version = MainMidlet.instance.getAppProperty("MIDlet-Version");
        }
        return version == null ? "1.0" : version;
    }

    /**
     * The distribution channel (descriptor property Channel-ID), "" when none.
     */
    public static String getChannelId() {
        String channel = null;
        if (MainMidlet.instance != null) {
            channel = MainMidlet.instance.getAppProperty("Channel-ID");
        }
        return channel == null ? "" : channel;
    }

    /**
     * The phone's own browser user agent, when the platform reports one.
     */
    public static String getPhoneUserAgent() {
        return System.getProperty("microedition.useragent");
    }

    /**
     * The device kind sent with each request: the handset family of getPlatformType.
     */
    public static String getDeviceType() {
        return String.valueOf(getPlatformType());
    }

    // ------------------------------------------------------------------ closing

    /**
     * Closes a record store, stream, reader, writer, enumeration or connection, ignoring null and
     * every error.
     */
    public static void closeQuietly(Object resource) {
        try {
            // A null resource matches none of these types, so nothing happens.
            if (resource instanceof RecordStore) {
                ((RecordStore) resource).closeRecordStore();
            } else if (resource instanceof RecordEnumeration) {
                ((RecordEnumeration) resource).destroy();
            } else if (resource instanceof InputStream) {
                ((InputStream) resource).close();
            } else if (resource instanceof OutputStream) {
                ((OutputStream) resource).close();
            } else if (resource instanceof Reader) {
                ((Reader) resource).close();
            } else if (resource instanceof Writer) {
                ((Writer) resource).close();
            } else if (resource instanceof Connection) {
                ((Connection) resource).close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Null-safe exists(): false for null and on any error.
     */
    public static boolean fileExists(FileConnection file) {
        try {
            return file != null && file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ HTTP

    /**
     * Opens the connection string AppConfig.buildConnectionString gives, with the client's
     * identifying headers and the gateway's binary content type (Resource.applyHeaders).
     */
    public static HttpConnection connect(String connectionString) throws java.io.IOException {
        // The third argument asks the platform to report timeouts as exceptions.
        return Resource.applyHeaders((HttpConnection) Connector.open(connectionString, Connector.READ_WRITE, true), true);
    }

    /**
     * Opens a plain HTTP connection; secure asks for the same address over https.
     */
    public static HttpConnection openHttpConnection(String url, boolean secure) throws java.io.IOException {
        if (secure && url.startsWith("http://")) {
            url = "https://" + url.substring(7);
        }
        return (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
    }

    /**
     * Opens a connection to the server with the client's identifying headers set.
     */
    public static HttpConnection openConnection(String url) throws java.io.IOException {
        return Resource.applyHeaders(openHttpConnection(url, false), false);
    }

    /**
     * Called before the page of a searched keyword is opened: as flush.
     */
    public static void prepareRequest() {
        flush();
    }

    /**
     * Called before the page of a typed address is opened: on a phone short of memory the cache of
     * visited pages (Profiler) is emptied first. UrlHistory.addPrefix and addEntry have written the
     * typed address or keyword to store t already.
     */
    public static void flush() {
        MemoryManager.collectIfEnabled();
    }

    /**
     * Navigation from the start page is allowed once the session has started.
     */
    public static boolean allowNavigation() {
        return sessionStarted;
    }

    /**
     * Runs a page's back task (Command2 type 3: a WML prev, or a history.go(-1) link): the page
     * goes back to the address before the current one.
     */
    public static void submit(Context page) {
        if (page != null && Profiler.hasHistory(page)) {
            Profiler.getInstance().goBack(page);
        }
    }

    /**
     * Stops the loading of a child page and drops its content.
     */
    public static void closeContext(Context page) {
        if (page != null) {
            page.stopPage();
            page.resetContext();
        }
    }

    // ------------------------------------------------------------------ memory

    /**
     * Makes sure about bytes of heap are free before a block of that size is allocated: the
     * caches are dropped when they are not.
     */
    public static void reserve(int bytes) {
        Runtime runtime = Runtime.getRuntime();
        // A margin of 32 KB is kept on top of the request: asking for 65536 collects when less
        // than 98304 bytes are free.
        if (runtime.freeMemory() < bytes + 32768L) {
            MemoryManager.collect();
        }
    }

    /**
     * Frees what can be freed before a large buffer is made.
     */
    public static void freeMemory() {
        MemoryManager.collectIfEnabled();
        System.gc();
    }

    /**
     * Called before a page body is read: the caches make room for it.
     */
    public static void prepareRead() {
        // 64 KB is made free for the page body.
        reserve(65536);
    }

    /** A heap below 1.5 MB. */
    public static boolean isLowMemory() {
        // 1536 KB is 1572864 bytes.
        return Runtime.getRuntime().totalMemory() < 1536L * 1024L;
    }

    /** A heap of 4 MB or more. */
    public static boolean isHighMemoryDevice() {
        // The low, high and large limits are 1.5, 4 and 8 MB, so a heap can be neither low nor
        // high.
        return Runtime.getRuntime().totalMemory() >= 4096L * 1024L;
    }

    /** With 8 MB or more every picture is kept as a large one. */
    public static boolean isLargeImageMode() {
        return Runtime.getRuntime().totalMemory() >= 8192L * 1024L;
    }

    /** The caches are emptied under memory pressure unless the heap is large. */
    public static boolean isMemoryEnabled() {
        return !isHighMemoryDevice();
    }

    /** Off-screen buffers are used unless memory is low. */
    public static boolean hasOffscreenSupport() {
        return !isLowMemory();
    }

    /** The rotated-paint buffer is dropped after each paint when memory is low. */
    public static boolean shouldResetBuffer() {
        return isLowMemory();
    }

    /** Rotating the screen needs the rotation buffer, so it is offered unless memory is low. */
    public static boolean isScreenSwitchAvailable() {
        return !isLowMemory();
    }

    // ------------------------------------------------------------------ device

    /**
     * The handset family, from the platform name: 0 Sony Ericsson, 1 Nokia, 2 Motorola, 3 LG,
     * 4 Siemens, 5 Samsung, 6 any other, 7 BlackBerry.
     */
    public static int getPlatformType() {
        if (platformType < 0) {
            // A missing property becomes "", which matches nothing and gives 6.
            String platform = System.getProperty("microedition.platform");
            platform = platform == null ? "" : platform.toLowerCase();
            // The first test that matches decides, so a name that contains several family names
            // goes to the earliest one in this chain.
            if (platform.indexOf("sonyericsson") >= 0) {
                platformType = 0;
            } else if (platform.indexOf("nokia") >= 0) {
                platformType = 1;
            } else if (platform.indexOf("moto") >= 0) {
                platformType = 2;
            } else if (platform.startsWith("lg")) {
                platformType = 3;
            } else if (platform.indexOf("siemens") >= 0 || platform.startsWith("sie-")) {
                platformType = 4;
            } else if (platform.indexOf("samsung") >= 0 || platform.startsWith("sgh")) {
                platformType = 5;
            } else if (platform.indexOf("blackberry") >= 0 || platform.indexOf("rim") >= 0) {
                platformType = 7;
            } else {
                platformType = 6;
            }
        }
        return platformType;
    }

    /**
     * The key map of a letter keypad, "source characters \r replacements", from the descriptor
     * property Key-Map; null when there is none.
     */
    public static String getKeyMap() {
        return MainMidlet.instance == null ? null : MainMidlet.instance.getAppProperty("Key-Map");
    }

    /**
     * The key that types a space: '#' on letter keypads, '0' otherwise.
     */
    public static int getKeyLayout() {
        // 35 is the code of '#' and 48 the code of '0'.
        return getKeyMap() != null ? 35 : 48;
    }

    /**
     * The key that switches the input mode: '#', or '*' where '#' types a space.
     */
    public static int getModeKeyCode() {
        // 42 is the code of '*'; the mode key is never the same key as the space key.
        return getKeyLayout() == 35 ? 42 : 35;
    }

    /**
     * The colour to draw over a fill of the given colour (its inverse).
     */
    public static int toDisplayColor(int rgb) {
        // Alpha is dropped: 0x000000 gives 0xFFFFFF, and 0xFF0000 gives 0x00FFFF.
        return ~rgb & 0xFFFFFF;
    }

    /**
     * The start-up probe found the network, so the manual detection is not offered.
     */
    public static boolean isDetectEnabled() {
        // This is false until isNetworkAvailable has run once.
        return networkAvailable != null && networkAvailable.booleanValue();
    }

    /**
     * No file-system API on this device.
     */
    public static boolean isRestrictedDevice() {
        return System.getProperty("microedition.io.file.FileConnection.version") == null;
    }

    /**
     * The file system shows no roots to this application.
     */
    public static boolean isSandboxedDevice() {
        try {
            // An error counts as no roots.
            return !FileSystemRegistry.listRoots().hasMoreElements();
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Share command n (1 the browser, 2 the current page) is offered.
     */
    public static boolean isFlagSet(int n) {
        // n = 1 tests bit 0 and n = 2 tests bit 1; the default 3 offers both.
        return (shareFlags & (1 << (n - 1))) != 0;
    }

    /**
     * Free and total heap in KB, for the debug screen.
     */
    public static String getStateTag() {
        Runtime runtime = Runtime.getRuntime();
        // Shifting by 10 divides by 1024: for example 524288 bytes free shows as 512.
        return (runtime.freeMemory() >> 10) + "/" + (runtime.totalMemory() >> 10);
    }

    // ------------------------------------------------------------------ fonts, images, colours

    /**
     * Font.getFont, cached by face, style and size.
     */
    public static Font getFont(int face, int style, int size) {
        // Face, style and size sit in separate bytes, since the MIDP font constants each fit in 8
        // bits, so two combinations never share a key.
        Integer key = new Integer(face << 16 | style << 8 | size);
        Font font;
        if ((font = (Font) fonts.get(key)) == null) {
            font = Font.getFont(face, style, size);
            fonts.put(key, font);
        }
        return font;
    }

    /**
     * A style holding only a font: -16 face, -14 style, -15 size.
     */
    public static AttributeSet makeStyle(int face, int style, int size) {
        AttributeSet set = new AttributeSet((byte) 0);
        set.put(-16, new Integer(face));
        set.put(-14, new Integer(style));
        set.put(-15, new Integer(size));
        return set;
    }

    /**
     * Loads image "/" + name from the jar; null when it is absent.
     */
    public static Image loadImage(String name) {
        return loadImage(name, false);
    }

    /**
     * As loadImage(name); with keep the image stays cached until MemoryManager.release.
     */
    public static Image loadImage(String name, boolean keep) {
        if (name == null || name.length() == 0) {
            return null;
        }
        Image image;
        if ((image = (Image) images.get(name)) != null) {
            return image;
        }
        try {
            // A leading '/' is added when missing, but the cache key is the name as given, so
            // "a.png" and "/a.png" are two entries.
            image = Image.createImage(name.charAt(0) == '/' ? name : "/" + name);
        } catch (Exception e) {
            return null;
        }
        // Without keep the image is not cached, though an image already cached is still returned.
        if (keep) {
            images.put(name, image);
        }
        return image;
    }

    /**
     * Drops the cached images.
     */
    public static void releaseImages() {
        images.clear();
    }

    /**
     * Mixes two ARGB colours channel by channel; weight 0 gives a, 1000 gives b.
     */
    public static int blend(int a, int b, int weight) {
        if (weight <= 0) {
            return a;
        }
        if (weight >= 1000) {
            return b;
        }
        int result = 0;
        // All four bytes are mixed, alpha included.
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = a >>> shift & 0xFF;
            int cb = b >>> shift & 0xFF;
            // For example, channel 0x00 toward 0xFF at weight 500 gives 255 * 500 / 1000 = 127.
            // The & 0xFF keeps each result within its own byte.
            result |= (ca + (cb - ca) * weight / 1000 & 0xFF) << shift;
        }
        return result;
    }

    /**
     * A ramp of count colours from one colour to the other.
     */
    public static int[] createGradient(int from, int to, int count) {
        if (count <= 0) {
            return new int[0];
        }
        int[] ramp = new int[count];
        for (int i = 0; i < count; i++) {
            // The ends are exact: i = 0 gives weight 0 and the last entry weight 1000. Count 3
            // uses weights 0, 500 and 1000, and count 1 gives only from.
            ramp[i] = count == 1 ? from : blend(from, to, i * 1000 / (count - 1));
        }
        return ramp;
    }

    // ------------------------------------------------------------------ text

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * null as "".
     */
    public static String safeMessage(String s) {
        return s == null ? "" : s;
    }

    public static String twoDigits(int n) {
        // Only 0 to 9 are padded; a negative number is returned as it is.
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * Splits at every separator; empty parts are kept.
     */
    public static String[] split(String s, char separator) {
        if (s == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        // The part after the last separator is always added: "a,,b," gives "a", "", "b", "", and
        // "" gives one empty part.
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String replaceAll(String s, String from, String to) {
        // An empty search string returns s as it is, since otherwise indexOf would match at every
        // position forever.
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) >= 0) {
            sb.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    public static String xmlEscape(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Decodes the character entities of a text or link (&amp;amp;, &amp;lt;, &amp;#n; ...).
     */
    public static String unescapeXml(String s) {
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end;
            // A name of 1 to 7 characters between '&' and ';' is tried; "&;" and longer names stay
            // as text.
            if (c == '&' && (end = s.indexOf(';', i)) > i + 1 && end - i <= 8) {
                String entity = s.substring(i + 1, end);
                int decoded = -1;
                if (entity.equals("amp")) {
                    decoded = '&';
                } else if (entity.equals("lt")) {
                    decoded = '<';
                } else if (entity.equals("gt")) {
                    decoded = '>';
                } else if (entity.equals("quot")) {
                    decoded = '"';
                } else if (entity.equals("apos")) {
                    decoded = '\'';
                } else if (entity.charAt(0) == '#') {
                    try {
                        // "#x41" and "#X41" are read as hex, "#65" as decimal; both give 'A'.
                        decoded = entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')
                                ? Integer.parseInt(entity.substring(2), 16)
                                : Integer.parseInt(entity.substring(1));
                    } catch (Exception e) {
                        decoded = -1;
                    }
                }
                if (decoded >= 0) {
                    sb.append((char) decoded);
                    i = end + 1;
                    continue;
                }
            }
            // An unknown or unreadable entity is copied through character by character.
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Wraps text into lines: the first line fits firstWidth, the others width; '\n' breaks a
     * line. Lines break after a space when one is at hand, else between characters.
     */
    public static String[] wrapText(String text, Font font, int firstWidth, int width) {
        return wrapText(text, font, firstWidth, width, Integer.MAX_VALUE, null, 0);
    }

    /**
     * As wrapText(text, font, firstWidth, width), with no line wider than maxWidth and, when
     * maxLines is above 0, at most maxLines lines, the last one cut with the ellipsis.
     */
    public static String[] wrapText(String text, Font font, int firstWidth, int width, int maxWidth,
            String ellipsis, int maxLines) {
        Vector lines = new Vector();
        if (text == null) {
            return new String[0];
        }
        int lineWidth = Math.min(firstWidth, maxWidth);
        int start = 0;
        int length = text.length();
        boolean cut = false;
        // Using <= lets an empty text, or one ending in '\n', still produce a final empty line.
        while (start <= length) {
            if (maxLines > 0 && lines.size() == maxLines) {
                // The text only counts as cut, and gets the ellipsis, when characters are left
                // over.
                cut = start < length;
                break;
            }
            int end = start;
            int used = 0;
            int lastSpace = -1;
            while (end < length) {
                char c = text.charAt(end);
                if (c == '\n') {
                    break;
                }
                int w = font.charWidth(c);
                // The end > start test puts at least one character on every line, even one wider
                // than the line, so the loop always moves on.
                if (used + w > lineWidth && end > start) {
                    break;
                }
                if (c == ' ') {
                    lastSpace = end;
                }
                used += w;
                end++;
            }
            int next;
            if (end >= length) {
                // A next beyond length makes the test below end the loop after this last line.
                next = length + 1;
            } else if (text.charAt(end) == '\n' || text.charAt(end) == ' ') {
                next = end + 1;
            } else if (lastSpace > start) {
                // The line breaks at its last space, and that space is dropped.
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                // With no space to break at, the next line starts at the character that did not
                // fit.
                next = end;
            }
            lines.addElement(text.substring(start, end));
            if (end >= length && next > length) {
                break;
            }
            start = next;
            // Every line after the first uses width.
            lineWidth = Math.min(width, maxWidth);
        }
        if (cut && ellipsis != null && lines.size() > 0) {
            String last = (String) lines.elementAt(lines.size() - 1);
            // The ellipsis must fit within the width of the last line, which is firstWidth only
            // when it is the first line.
            int limitWidth = Math.min(lines.size() == 1 ? firstWidth : width, maxWidth)
                    - font.stringWidth(ellipsis);
            // Characters are dropped from the end until the ellipsis fits; the line can end up
            // empty.
            while (last.length() > 0 && font.stringWidth(last) > limitWidth) {
                last = last.substring(0, last.length() - 1);
            }
            lines.setElementAt(last + ellipsis, lines.size() - 1);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * A size in the unit ref calls for (B, K or M), e.g. 1536 with ref 2048 gives "1.5K".
     */
    public static String formatSize(long size, long ref) {
        if (ref >= 1024L * 1024L) {
            // The result is truncated to one decimal: 1536 with ref 2048 gives 15360 / 1024 = 15
            // tenths, which is "1.5K".
            long tenths = size * 10L / (1024L * 1024L);
            return tenths / 10 + "." + tenths % 10 + "M";
        }
        if (ref >= 1024L) {
            long tenths = size * 10L / 1024L;
            return tenths / 10 + "." + tenths % 10 + "K";
        }
        // A ref below 1024 gives whole bytes.
        return size + "B";
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" of now.
     */
    public static String currentDate() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1.
        return c.get(Calendar.YEAR) + "-" + twoDigits(c.get(Calendar.MONTH) + 1) + "-"
                + twoDigits(c.get(Calendar.DAY_OF_MONTH)) + " " + twoDigits(c.get(Calendar.HOUR_OF_DAY))
                + ":" + twoDigits(c.get(Calendar.MINUTE)) + ":" + twoDigits(c.get(Calendar.SECOND));
    }

    /**
     * The time stamp a bookmark synchronisation is sent with.
     */
    public static String getSyncTime() {
        return currentDate();
    }

    // ------------------------------------------------------------------ URLs

    private static final String UNRESERVED = "-_.!~*'()";
    private static final String RESERVED = ";/?:@&=+$,#%";

    /**
     * Percent-encodes s in the given charset (UTF-8 when it is null or unknown). With a null
     * charset s is a whole address, and the characters with a meaning in URLs (reserved ones and
     * '%') are kept.
     */
    public static String encodeUrl(String s, String charset) {
        if (s == null) {
            return null;
        }
        // A null charset switches to whole-address mode: reserved characters stay as they are and
        // the rest is encoded as UTF-8.
        boolean whole = charset == null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || UNRESERVED.indexOf(c) >= 0 || (whole && RESERVED.indexOf(c) >= 0)) {
                sb.append(c);
                continue;
            }
            byte[] bytes;
            try {
                bytes = String.valueOf(c).getBytes(whole ? "UTF-8" : charset);
            } catch (Exception e) {
                // An unknown charset makes getBytes throw, and the character falls back to UTF-8.
                bytes = utf8(c);
            }
            for (int j = 0; j < bytes.length; j++) {
                // The shift sign-extends a negative byte, and & 0xF keeps only the nibble: byte
                // 0xE4 (-28) >> 4 is -2, which becomes 0xE.
                sb.append('%').append(HEX.charAt(bytes[j] >> 4 & 0xF)).append(HEX.charAt(bytes[j] & 0xF));
            }
        }
        return sb.toString();
    }

    private static final String HEX = "0123456789ABCDEF";

    /**
     * One char at a time, up to 3 bytes; each half of a surrogate pair is encoded on its own.
     */
    private static byte[] utf8(char c) {
        if (c < 0x80) {
            return new byte[] {(byte) c};
        }
        if (c < 0x800) {
            // For example, 'é' (0xE9) gives 0xC0 | 3 = 0xC3 and 0x80 | 0x29 = 0xA9, written as
            // "%C3%A9".
            return new byte[] {(byte) (0xC0 | c >> 6), (byte) (0x80 | c & 0x3F)};
        }
        return new byte[] {(byte) (0xE0 | c >> 12), (byte) (0x80 | c >> 6 & 0x3F), (byte) (0x80 | c & 0x3F)};
    }

    /**
     * Escapes a form value sent as UTF-8 text: only the characters that end a value ('&amp;', '=',
     * '+', '%', '#', space) are percent-encoded.
     */
    public static String escape(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // All six characters are ASCII, so one byte is enough: space gives "%20" and '&' gives
            // "%26".
            if ("&=+%# ".indexOf(c) >= 0) {
                sb.append('%').append(HEX.charAt(c >> 4 & 0xF)).append(HEX.charAt(c & 0xF));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Makes an address safe to request: spaces, quotes, angle brackets and non-ASCII characters
     * are percent-encoded (UTF-8); everything else is kept.
     */
    public static String escapeUrl(String url) {
        if (url == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Control characters, space and DEL are included as well, e.g. space gives "%20".
            if (c <= ' ' || c >= 0x7F || c == '"' || c == '<' || c == '>') {
                byte[] bytes = utf8(c);
                for (int j = 0; j < bytes.length; j++) {
                    sb.append('%').append(HEX.charAt(bytes[j] >> 4 & 0xF)).append(HEX.charAt(bytes[j] & 0xF));
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Cleans an absolute address: backslashes become slashes and the "." and ".." segments of the
     * path are resolved ("http://h/a/b/../c" gives "http://h/a/c").
     */
    public static String normalizeLink(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim().replace('\\', '/');
        int scheme = url.indexOf("://");
        // The search starts after "://" so the scheme's slashes are skipped; an address with no
        // path comes back only trimmed and with slashes fixed.
        int pathStart = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        if (pathStart < 0) {
            return url;
        }
        int queryStart = url.length();
        int q;
        if ((q = url.indexOf('?', pathStart)) >= 0) {
            queryStart = q;
        }
        // A '#' that comes before any '?' also ends the path.
        if ((q = url.indexOf('#', pathStart)) >= 0 && q < queryStart) {
            queryStart = q;
        }
        String[] segments = split(url.substring(pathStart + 1, queryStart), '/');
        Vector kept = new Vector();
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].equals(".")) {
                continue;
            }
            if (segments[i].equals("..")) {
                if (kept.size() > 0) {
                    kept.removeElementAt(kept.size() - 1);
                }
                continue;
            }
            kept.addElement(segments[i]);
        }
        StringBuffer sb = new StringBuffer(url.substring(0, pathStart));
        for (int i = 0; i < kept.size(); i++) {
            sb.append('/').append((String) kept.elementAt(i));
        }
        if (kept.size() == 0 || segments[segments.length - 1].equals("..")
                || segments[segments.length - 1].equals(".")) {
            sb.append('/');
        }
        // The query and fragment are appended unchanged.
        return sb.append(url.substring(queryStart)).toString();
    }

    /**
     * The cache key of a page and one of its entries: "url#entry", or the url alone.
     */
    public static String buildKey(String url, String entry) {
        return entry == null || entry.length() == 0 ? url : url + "#" + entry;
    }

    /**
     * The address of card id of a page: the page address without its fragment, then "#id".
     */
    public static String resolveUrl(String pageUrl, String id) {
        int i;
        // The page's own fragment is replaced, not added to: "p#a" with id "b" gives "p#b".
        String base = pageUrl == null ? "" : ((i = pageUrl.indexOf('#')) >= 0 ? pageUrl.substring(0, i) : pageUrl);
        return id == null ? base : base + "#" + id;
    }

    /**
     * A size attribute: "50%" of ref, "120" or "120px" as is; 0 when it cannot be read.
     */
    public static int parseSize(String value, int ref) {
        if (value == null) {
            return 0;
        }
        String v = value.trim().toLowerCase();
        boolean percent = v.endsWith("%");
        if (percent) {
            v = v.substring(0, v.length() - 1).trim();
        } else if (v.endsWith("px")) {
            v = v.substring(0, v.length() - 2).trim();
        }
        try {
            int n = Integer.parseInt(v);
            // For example, "50%" with ref 320 gives 160. Zero or a negative value gives 0.
            return n <= 0 ? 0 : (percent ? ref * n / 100 : n);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Scheme and host with a closing slash: "http://h/a/b?x" gives "http://h/".
     */
    public static String rootOf(String url) {
        int scheme = url.indexOf("://");
        int slash = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        return slash < 0 ? url + "/" : url.substring(0, slash + 1);
    }

    /**
     * The address up to its last slash: "http://h/a/b.wml" gives "http://h/a/".
     */
    public static String pathOf(String url) {
        int scheme = url.indexOf("://");
        int slash = url.lastIndexOf('/');
        // A last slash inside "://", or no slash at all, means the address has no path.
        if (slash < (scheme < 0 ? 0 : scheme + 3)) {
            return url + "/";
        }
        return url.substring(0, slash + 1);
    }

    /**
     * Addresses kept out of the history: internal pages (any address that is not http or https).
     */
    public static boolean isIgnoredUrl(String url) {
        String u = url.toLowerCase();
        // The test ignores case; every other scheme, such as file or a relative name, counts as
        // ignored.
        return !(u.startsWith("http://") || u.startsWith("https://"));
    }

    /**
     * The charset of a Content-Type value ("text/html; charset=utf-8" gives "utf-8"), or null.
     */
    public static String parseCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        int i;
        if ((i = contentType.toLowerCase().indexOf("charset=")) < 0) {
            return null;
        }
        // 8 is the length of "charset="; the value runs to the next ';'.
        String charset = contentType.substring(i + 8).trim();
        if ((i = charset.indexOf(';')) >= 0) {
            charset = charset.substring(0, i).trim();
        }
        // Quotes are removed: "\"utf-8\"" gives utf-8.
        if (charset.length() > 1 && charset.charAt(0) == '"') {
            charset = charset.substring(1, charset.length() - 1);
        }
        return charset.length() == 0 ? null : charset;
    }

    /**
     * The MIME type of a Content-Type value, lower case, without its parameters.
     */
    public static String parseMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int i;
        String type = (i = contentType.indexOf(';')) >= 0 ? contentType.substring(0, i) : contentType;
        return type.trim().toLowerCase();
    }

    /**
     * Pairs of a MIME type followed by its extensions. Two types map to mp3.
     */
    private static final String[] FILE_TYPES = {
        "image/jpeg", ",jpg,jpeg,",
        "image/png", ",png,",
        "image/gif", ",gif,",
        "image/bmp", ",bmp,",
        "audio/mpeg", ",mp3,",
        "audio/mp3", ",mp3,",
        "audio/amr", ",amr,",
        "audio/midi", ",mid,midi,",
        "audio/x-wav", ",wav,",
        "video/3gpp", ",3gp,",
        "video/mp4", ",mp4,",
        "text/plain", ",txt,",
        "application/java-archive", ",jar,",
        "text/vnd.sun.j2me.app-descriptor", ",jad,",
        "application/zip", ",zip,",
        "application/vnd.symbian.install", ",sis,sisx,"
    };

    /**
     * The file extensions of a MIME type as a comma-wrapped list (",jpg,jpeg,"), or null.
     */
    public static String getFileType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        for (int i = 0; i < FILE_TYPES.length; i += 2) {
            // The match is exact, so the type must already be lower case without parameters, as
            // parseMimeType gives it.
            if (FILE_TYPES[i].equals(mimeType)) {
                return FILE_TYPES[i + 1];
            }
        }
        return null;
    }

    /**
     * The text after the last '.', "" when there is none.
     */
    public static String fileExtension(String fileName) {
        int i;
        if (fileName == null || (i = fileName.lastIndexOf('.')) < 0) {
            return "";
        }
        return fileName.substring(i + 1);
    }

    /**
     * An extension trimmed and in lower case.
     */
    public static String normalizeExtension(String extension) {
        return extension == null ? "" : extension.trim().toLowerCase();
    }

    /**
     * The normalised extension of a file name, as the download dialog compares it.
     */
    public static String sanitizeName(String name) {
        return normalizeExtension(fileExtension(name));
    }

    // ------------------------------------------------------------------ channels and search engines

    /** Engines of the search segment: {id, name, url, icon} each. */
    private static Vector searchEngines;
    /** Entries of the channel segment: {name, url} each. */
    private static Vector channels;
    private static int searchEngineIndex;

    /**
     * Id of the chosen search engine (kept in the settings store "r"); "baidu" is the default
     * (SettingsScreen's defaults, the gateway request's "search:" line). Never null: the settings
     * record writes it with writeUTF.
     */
    public static String searchEngine = "baidu";

    /**
     * Reads the lines of a segment, one entry a line with its fields separated by '|'; lines with
     * fewer than minFields fields are skipped.
     */
    private static Vector readEntries(int key, int minFields) {
        Vector entries = new Vector();
        byte[] data = readDefaultData(key);
        if (data == null || data.length == 0) {
            return entries;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            // Without UTF-8 support the platform's default encoding is used.
            text = new String(data);
        }
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            String[] fields;
            if (line.length() > 0 && (fields = split(line, '|')).length >= minFields) {
                entries.addElement(fields);
            }
        }
        return entries;
    }

    /**
     * The search engines of the search segment (setting 13): one engine a line,
     * "id|name|query-url|icon" (the icon is optional).
     */
    public static Vector getSearchEngineList() {
        if (searchEngines == null) {
            searchEngines = readEntries(KEY_SEARCH, 3);
            // After a reload the index is looked up again from the stored id.
            applySearchEngine(searchEngine);
        }
        return searchEngines;
    }

    private static String searchEngineField(int i, int field) {
        Vector list = getSearchEngineList();
        if (i < 0 || i >= list.size()) {
            return null;
        }
        String[] fields = (String[]) list.elementAt(i);
        // A missing field such as the optional icon gives null, and so does an index outside the
        // list.
        return field < fields.length ? fields[field].trim() : null;
    }

    public static String getSearchEngineName(int i) {
        return searchEngineField(i, 1);
    }

    /**
     * The query prefix of engine i; the keyword is appended to it.
     */
    public static String getEntryUrl(int i) {
        String url;
        return (url = searchEngineField(i, 2)) == null ? "" : url;
    }

    public static Image getSearchEngineIcon(int i) {
        return loadImage(searchEngineField(i, 3), true);
    }

    /**
     * Index of the chosen engine; -1 while the list is empty (no search segment from the gateway),
     * so the settings' engine choice selects nothing.
     */
    public static int getSearchEngineIndex() {
        return getSearchEngineList().isEmpty() ? -1 : searchEngineIndex;
    }

    public static void setSearchEngineIndex(int i) {
        if (i >= 0 && i < getSearchEngineList().size()) {
            searchEngineIndex = i;
        }
    }

    /**
     * Id of the chosen engine; the stored id while the list is empty.
     */
    public static String getSearchEngine() {
        String id;
        // The stored id is the fallback when the list is empty or the index is out of range.
        return (id = searchEngineField(searchEngineIndex, 0)) == null ? searchEngine : id;
    }

    /**
     * Chooses the engine with this id; an unknown id chooses the first one.
     */
    public static void applySearchEngine(String id) {
        searchEngineIndex = 0;
        // Called from getSearchEngineList, searchEngines is already set, so this does not load the
        // list a second time.
        Vector list = searchEngines == null ? getSearchEngineList() : searchEngines;
        // A null id or an id that is not found leaves index 0.
        for (int i = 0; id != null && i < list.size(); i++) {
            if (id.equals(((String[]) list.elementAt(i))[0].trim())) {
                searchEngineIndex = i;
                break;
            }
        }
    }

    /**
     * Query prefix of the chosen engine.
     */
    public static String getSearchBaseUrl() {
        return getEntryUrl(searchEngineIndex);
    }

    /**
     * Icon of the chosen engine, null when it has none.
     */
    public static Image defaultImage() {
        return getSearchEngineIcon(searchEngineIndex);
    }

    /**
     * The last address typed on the start page ("" when only the default prefixes are kept).
     */
    public static String getUrlValue() {
        UrlHistory.getInstance();
        Vector typed = UrlHistory.getPrefixes();
        // The first two prefixes are the defaults, so at most two means nothing was typed.
        return typed == null || typed.size() <= 2 ? "" : (String) typed.lastElement();
    }

    /**
     * The last keyword searched for, "" when none.
     */
    public static String getSearchValue() {
        UrlHistory.getInstance();
        Vector keywords = UrlHistory.getEntries();
        return keywords == null || keywords.isEmpty() ? "" : (String) keywords.lastElement();
    }

    /**
     * A page for a channel name or an address: names come from the channel segment (setting 12,
     * one "name|url" a line). Returns null when nothing matches.
     */
    public static Component findComponent(String key) {
        if (key == null) {
            return null;
        }
        String url = null;
        // "://" at position 1 or later marks an address; anything else is looked up as a channel
        // name.
        if (key.indexOf("://") > 0) {
            url = key;
        } else {
            if (channels == null) {
                // The channel list is read once and kept until clearSetting(1) drops it.
                channels = readEntries(KEY_CHANNELS, 2);
            }
            for (int i = 0; i < channels.size(); i++) {
                String[] entry = (String[]) channels.elementAt(i);
                if (key.equals(entry[0].trim())) {
                    url = entry[1].trim();
                    break;
                }
            }
        }
        if (url == null) {
            return null;
        }
        Context page = new Context(styles[215]);
        page.navigate(url);
        return page;
    }

    /**
     * Shows a page's title on its screen and on its tab; a screen whose menu bar has the focus
     * keeps its bar, and the start page keeps "Start Page" (its Website tab's page is no window).
     */
    public static void applyTitle(int tab, BaseScreen screen, String title, boolean menuFocused) {
        if (title == null || screen instanceof BrowserPage2) {
            return;
        }
        if (screen != null && !menuFocused) {
            screen.setTitle2(title);
            // A page in a window is not shown itself (the window manager is), so setTitle2 left
            // its new title bar unmeasured: the next paint lays the page out again.
            screen.laidOut = false;
        }
        // A tab index outside the strip only skips the tab update; the repaint still happens.
        if (windowManager != null && tab >= 0 && tab < windowManager.layout.getItemCount()) {
            Item item;
            if ((item = windowManager.layout.getItem(tab)) instanceof TextItem) {
                ((TextItem) item).setText(title);
            }
        }
        BaseScreen.requestRepaint();
    }

    /**
     * Takes the focus from the children of a title or tab container.
     */
    public static void blur(Container container) {
        if (container != null) {
            container.setSelectedIndex(-1);
        }
    }

    /**
     * After the theme was saved: every screen is painted again in full.
     */
    public static void flushSettings() {
        BaseScreen.dirtyFlags = -1;
        BaseScreen.requestRepaint();
    }

    /**
     * Closes the options bar.
     */
    public static void closeMenu() {
        if (menuMode) {
            menuMode = false;
            BaseScreen.restoreMenu();
        }
    }

    // ------------------------------------------------------------------ dialogs and actions

    /** The screen under the open alert. */
    private static ActionHost alertReturn;

    /**
     * Shows an alert with the title and message; OK runs numbered action actionId, and with
     * confirm a Cancel command is offered as well. Actions: 1 none, 3 exit, 7 restore the
     * default settings, 8 save the settings, 9 reload the page, 10 upload and 11 download the
     * bookmarks, 12 delete a bookmark, 13 delete history entries, 14 delete the history, 15
     * delete the selected bookmark, 16 save over a bookmark of the same name, 17 move it and 18
     * edit it over one of the same name. Actions 7-13 and 16-18 take their arguments from
     * confirmStack.
     */
    public static void showAlert(String title, String message, int actionId, boolean confirm) {
        ListScreen2 dialog = new ListScreen2((String) null, styles[194], (byte) 0);
        dialog.refreshLayout();
        AnimatedImageItem text = new AnimatedImageItem(message, null, styles[199]);
        text.loadImage("ez");
        dialog.getMenuBar().add(new TextItem((String) null, title, 0, styles[230]));
        dialog.getMenuBar().add(text);
        dialog.addCommand2(new MenuCommand("OK", Command.OK, actionId));
        if (confirm) {
            dialog.addCommand2(new MenuCommand("Cancel", Command.CANCEL, actionId));
        }
        dialog.setCommandListener(new CommandListener());
        // The current screen is kept before the dialog replaces it, so dispatchCommand can bring
        // it back.
        alertReturn = ScreenNavigator.getCurrent();
        ScreenNavigator.setCurrent(dialog);
    }

    /**
     * A command of an alert: the screen under it comes back, then OK runs the action and Cancel
     * drops its arguments (Cancel on 8 leaves the settings unsaved).
     */
    public static void dispatchCommand(int action, int type) {
        // The screen comes back before the action runs, so an action that shows its own screen (10
        // and 11) ends up on top.
        if (alertReturn != null) {
            ScreenNavigator.setCurrent(alertReturn);
            alertReturn = null;
        }
        if (type == Command.OK) {
            runMode(action);
            return;
        }
        int count = argumentCount(action);
        // At most the action's argument count is popped, and popping stops early on an empty
        // stack.
        for (int i = 0; i < count && !confirmStack.empty(); i++) {
            confirmStack.pop();
        }
        if (action == 8) {
            // Cancel on 8 also leaves the settings screen.
            ScreenNavigator.popScreen();
        }
    }

    private static int argumentCount(int action) {
        // Actions 7 to 11 push one argument; 12, 13 and 16 to 18 push two; the rest push none.
        if (action >= 7 && action <= 11) {
            return 1;
        }
        return action == 12 || action == 13 || (action >= 16 && action <= 18) ? 2 : 0;
    }

    /**
     * Runs numbered action n (see showAlert).
     */
    public static void runMode(int n) {
        try {
            switch (n) {
                case 3:
                    // The traffic total is saved before shutdown, since nothing runs after it.
                    saveFlow(FlowMenu.totalFlow());
                    MainMidlet.instance.shutdown();
                    break;
                case 7: {
                    SettingsScreen settings = (SettingsScreen) confirmStack.pop();
                    settings.refreshLayout();
                    SettingsScreen.notifySettingsChanged("Default settings restored");
                    break;
                }
                case 8: {
                    SettingsScreen settings = (SettingsScreen) confirmStack.pop();
                    settings.createOptionsMenu();
                    SettingsScreen.notifySettingsChanged("Settings saved");
                    break;
                }
                case 9: {
                    Object page = confirmStack.pop();
                    if (page instanceof Context) {
                        ((Context) page).refresh();
                    }
                    break;
                }
                case 10:
                case 11: {
                    BookmarkScreen screen = (BookmarkScreen) confirmStack.pop();
                    // runAction 0 tells the screen's thread to upload and 1 to download.
                    screen.runAction = n == 10 ? 0 : 1;
                    // the sync runs behind a progress dialog; its Cancel goes to the screen, and
                    // the screen's onOperationDone/refreshList/returnToPrevious stop it
                    ProgressScreen progress = new ProgressScreen(n == 10 ? "Upload bookmarks" : "Bookmark Download",
                            screen, styles[194]);
                    progress.initLayout();
                    progress.addCommand2(progress.cancelCommand);
                    screen.pendingTask = progress;
                    progress.startProgress();
                    ScreenNavigator.setCurrent(progress);
                    // The sync runs on its own thread with the screen as the Runnable, so the
                    // progress screen stays responsive.
                    new Thread(screen).start();
                    break;
                }
                case 12: {
                    int code = ((Integer) confirmStack.pop()).intValue();
                    ((BookmarkStore) confirmStack.pop()).handleAction(code);
                    break;
                }
                case 13: {
                    int type = ((Integer) confirmStack.pop()).intValue();
                    BookmarkScreen screen = (BookmarkScreen) confirmStack.pop();
                    if (type == 0) {
                        screen.deleteSelected();
                    } else {
                        clearHistory();
                        if (screen.historyList != null) {
                            screen.historyList.clear();
                        }
                    }
                    break;
                }
                case 14:
                    deleteStartPageVisit();
                    break;
                case 15:
                    // the start page's Bookmarks tab: the entry focused in its list
                    BookmarkStore.getInstance().deleteSelected();
                    break;
                case 16: {
                    // The bookmark was pushed before the overwrite flag.
                    boolean overwrite = ((Boolean) confirmStack.pop()).booleanValue();
                    BookmarkStore.getInstance().finishEdit((TreeNode) confirmStack.pop(), overwrite);
                    break;
                }
                case 17:
                case 18: {
                    // The bookmark was pushed before the replacement.
                    TreeNode replacement = (TreeNode) confirmStack.pop();
                    TreeNode bookmark = (TreeNode) confirmStack.pop();
                    if (n == 17) {
                        BookmarkStore.getInstance().moveBookmarkTo(bookmark, replacement);
                    } else {
                        BookmarkStore.getInstance().editBookmark(bookmark, replacement);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // A bad cast, an empty stack or a bad number clears every pending argument, so none is
            // left over for a later action.
            confirmStack.removeAllElements();
        }
    }

    private static void clearHistory() {
        BrowsingHistory history = BrowsingHistory.getInstance();
        // The store goes first, then the loaded entries, the start page list and the two groups,
        // so no view keeps a deleted visit.
        history.deleteStore();
        history.getEntries().removeAllElements();
        // the start page's newest visits go too
        BrowsingHistory.historyList.clear();
        history.recentGroup = null;
        history.earlierGroup = null;
        AppHost.loadScreen("Delete History Success");
    }

    /**
     * The start page's History tab: the visit focused in its list of newest visits (the item's
     * "model" is the history entry: [2] address, [4] record id) leaves the store and the list.
     */
    private static void deleteStartPageVisit() {
        Item item = BrowsingHistory.historyList.focusedItem;
        Object model = item == null ? null : item.getProperty("model");
        if (!(model instanceof String[])) {
            return;
        }
        String[] entry = (String[]) model;
        BrowsingHistory history = BrowsingHistory.getInstance();
        // A non-numeric record id throws here, before anything is removed; runMode then clears
        // confirmStack.
        history.deleteRecords(new int[] {Integer.parseInt(entry[4])});
        history.getEntries().removeElement(entry);
        // The visit leaves the store, then the loaded entries, then the shown list, which is laid
        // out again.
        BrowsingHistory.historyList.remove(item);
        BrowsingHistory.historyList.invalidateLayout();
        AppHost.loadScreen("Delete History Success");
    }
}
