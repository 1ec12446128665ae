import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * Base of the pages: a container that shows a document loaded from an address. The plain
 * component loads markup through its UrlConnectors (the first whose address starts the wanted
 * one opens the connection), tokenizes it and hands each tag to the ScreenOwner registered for
 * it (registerTag) and the text to notify; the owners add the items. The images the owners list
 * in imageUrls are fetched after the document. The web page (Context) keeps its own loading
 * engine and overrides the load methods.
 */
public class Component extends Container {
    /** Address of the document shown. */
    public String pageUrl;
    /** Address being loaded, or last asked for. */
    public String currentUrl;
    public String title;
    /** Guards the page's content while loaders change it. */
    public final Object lock = new Object();
    /** Set once a document was loaded, cleared when the page is reset. */
    public boolean ready;
    /** Set by a caller that opens the next address on the page's behalf (a menu entry). */
    public boolean navigating;
    /** Set when the user stopped the page's load: content still arriving is not shown. */
    public boolean stopped;
    /** Width and height of the document laid out in the page. */
    public int pageWidth;
    public int contentHeight;
    /** Image items of the document and the addresses to fetch them from. */
    public Hashtable imageUrls;

    protected UrlConnector[] connectors;
    private Hashtable tagOwners = new Hashtable();
    /** Counts the loads started; a load thread stops when it is no longer the latest. */
    private int loadCount = 0;

    public Component(AttributeSet style) {
        super(false, style);
    }

    /**
     * @param connectors the connectors documents and images are fetched with
     * @param mode       0; no other mode is defined
     */
    public Component(UrlConnector[] connectors, AttributeSet style, byte mode) {
        super(false, style);
        this.connectors = connectors;
    }

    /**
     * The scheme and host part of url ("http://host" of "http://host/a/b"); for the resources of
     * the program ("resource://...") only "resource://".
     */
    public static String getRootUrl(String url) {
        if (url == null) {
            return "";
        }
        if ("resource://".regionMatches(true, 0, url, 0, 11)) {
            return "resource://";
        }
        int i = url.indexOf("://");
        if (i < 0) {
            return "";
        }
        int end = url.indexOf('/', i + 3);
        int q = url.indexOf('?', i + 3);
        if (q >= 0 && (end < 0 || q < end)) {
            end = q;
        }
        // With no path or query, the whole url is the root.
        return end < 0 ? url : url.substring(0, end);
    }

    /**
     * Hands the tag (any case) of the documents loaded later to owner.
     */
    public final void registerTag(String tag, ScreenOwner owner) {
        tagOwners.put(tag.toLowerCase(), owner);
    }

    /**
     * Loads the document at url into the page, in a thread of its own, after stopping a load
     * still running. A registered owner that takes the address (handleUrl) loads nothing.
     */
    public void load(String url) {
        // Bumping the count here makes a load thread that is still running see that it is stale
        // before the new address is set.
        resetLoader();
        currentUrl = url;
        ObjectHashMap params = queryParams(url);
        Vector owners = distinctOwners();
        for (int i = 0; i < owners.size(); i++) {
            // The first owner that takes the address ends the call. The page is not cleared and no
            // thread starts.
            if (((ScreenOwner) owners.elementAt(i)).handleUrl(url, false, params)) {
                return;
            }
        }
        onBeforeLoad();
        final int count;
        // The count is taken under the same lock that isCurrentLoad reads it with.
        synchronized (lock) {
            count = ++loadCount;
        }
        final String address = url;
        final Component page = this;
        new Thread() {
            public void run() {
                page.runLoad(address, count);
            }
        }.start();
    }

    private boolean isCurrentLoad(int count) {
        synchronized (lock) {
            return count == loadCount;
        }
    }

    final void runLoad(String url, int count) {
        StreamConnection connection = null;
        InputStream in = null;
        try {
            connection = openConnection(url);
            in = connection.openInputStream();
            // The document is always read as UTF-8.
            Reader reader = new InputStreamReader(in, "UTF-8");
            MarkupTokenizer tokenizer = new MarkupTokenizer();
            tokenizer.parse(reader);
            // One empty map, made once per load, is passed for end tags and for tags without
            // attributes.
            ObjectHashMap none = new ObjectHashMap((byte) 0);
            int event;
            while ((event = tokenizer.next()) != MarkupTokenizer.END_DOCUMENT) {
                // Checked before each token, so a superseded load stops adding items at once.
                if (!isCurrentLoad(count)) {
                    return;
                }
                // Each token is handled under the page lock, so clearPageState and image updates
                // cannot interleave with an owner adding items.
                synchronized (lock) {
                    if (event == MarkupTokenizer.TEXT) {
                        notify(tokenizer.getValue());
                    } else {
                        // registerTag lowercased the keys, but the name is looked up exactly as
                        // the tokenizer reports it.
                        ScreenOwner owner = (ScreenOwner) tagOwners.get(tokenizer.getElementName());
                        if (owner != null) {
                            ObjectHashMap atts = none;
                            if (event == MarkupTokenizer.START_TAG && tokenizer.getCount() > 0) {
                                atts = new ObjectHashMap((byte) 0);
                                for (int i = 0; i < tokenizer.getCount(); i++) {
                                    atts.put(tokenizer.getItemAt(i), tokenizer.getTextAt(i));
                                }
                            }
                            owner.handleTag(tokenizer.getElementName(), event == MarkupTokenizer.START_TAG, atts);
                        }
                    }
                }
            }
            // Closed and nulled here, so the finally block does not close the stream twice and no
            // document connection stays open while images load.
            close(in, connection);
            in = null;
            connection = null;
            // A load stopped during its last tokens does not set pageUrl or lay out the page.
            if (!isCurrentLoad(count)) {
                return;
            }
            pageUrl = url;
            onAfterLoad();
            loadImages(count);
        } catch (Exception e) {
            // After a failure the page is still laid out with whatever arrived, unless a newer
            // load has taken over.
            if (isCurrentLoad(count)) {
                onAfterLoad();
            }
        } finally {
            close(in, connection);
        }
    }

    /**
     * Fetches the images listed in imageUrls and puts each into its item.
     */
    private void loadImages(int count) {
        // Local copy, because clearPageState may set the field to null from another thread during
        // the loop.
        Hashtable images = imageUrls;
        if (images == null) {
            return;
        }
        Enumeration keys = images.keys();
        // Checked before each image, so a new load stops the fetching.
        while (keys.hasMoreElements() && isCurrentLoad(count)) {
            Object item = keys.nextElement();
            String url = (String) images.get(item);
            StreamConnection connection = null;
            InputStream in = null;
            try {
                connection = openConnection(url);
                in = connection.openInputStream();
                byte[] data = readAll(in);
                Image image = Image.createImage(data, 0, data.length);
                // A superseded load may still decode an image, but it does not put it into the
                // item.
                if (item instanceof ImageLabel && isCurrentLoad(count)) {
                    synchronized (lock) {
                        ((ImageLabel) item).setImage(image);
                    }
                    requestRepaint();
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
                // An image that runs out of memory is skipped, and the next one is still tried.
                System.gc();
            } finally {
                close(in, connection);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reading ends at the first read that returns no bytes or -1.
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void close(InputStream in, StreamConnection connection) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Opens url with the connector whose address is the longest start of it.
     */
    protected StreamConnection openConnection(String url) throws IOException {
        UrlConnector best = null;
        if (connectors != null) {
            for (int i = 0; i < connectors.length; i++) {
                String base = connectors[i].getUrl();
                if (base != null && url.startsWith(base) && (best == null || base.length() > best.getUrl().length())) {
                    best = connectors[i];
                }
            }
        }
        if (best == null) {
            throw new IOException("no connector for " + url);
        }
        return best.openConnection(url);
    }

    /**
     * An owner registered for several tags appears only once, so it is asked and notified once.
     */
    private Vector distinctOwners() {
        Vector owners = new Vector();
        Enumeration e = tagOwners.elements();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (!owners.contains(o)) {
                owners.addElement(o);
            }
        }
        return owners;
    }

    /** The parameters of the query part of url, names and values URL-decoded as given. */
    private static ObjectHashMap queryParams(String url) {
        ObjectHashMap params = new ObjectHashMap((byte) 0);
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) {
            return params;
        }
        String query = url.substring(q + 1);
        // A fragment is not part of the parameters.
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        int start = 0;
        while (start <= query.length()) {
            int amp = query.indexOf('&', start);
            String pair = amp < 0 ? query.substring(start) : query.substring(start, amp);
            // Empty pairs, as in "a&&b", are skipped. A name without "=" gets the value "".
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
            if (amp < 0) {
                break;
            }
            start = amp + 1;
        }
        return params;
    }

    /** Text of the document being loaded; the owners of the page take it. */
    protected void notify(String text) {
        Vector owners = distinctOwners();
        for (int i = 0; i < owners.size(); i++) {
            ((ScreenOwner) owners.elementAt(i)).appendText(text);
        }
    }

    /** Before a document is loaded: the previous one is dropped. */
    protected void onBeforeLoad() {
        clearPageState();
        ready = false;
        stopped = false;
    }

    /** After a document was loaded: the page is laid out and shown again. */
    public void onAfterLoad() {
        ready = true;
        invalidateLayout();
        requestRepaint();
    }

    /** Stops the load running for the page, if any. */
    public void resetLoader() {
        synchronized (lock) {
            loadCount++;
        }
    }

    /** The page is left: its load stops. */
    public void stopPage() {
        resetLoader();
    }

    /** Drops the images of the page to free memory. */
    public void clearAnchors() {
        // Local copy, for the same reason as in loadImages.
        Hashtable images = imageUrls;
        if (images == null) {
            return;
        }
        Enumeration keys = images.keys();
        while (keys.hasMoreElements()) {
            Object item = keys.nextElement();
            if (item instanceof ImageLabel) {
                ((ImageLabel) item).setImage(null);
            }
        }
    }

    /** Drops what the last document left in the page: its items and image list. */
    public void clearPageState() {
        synchronized (lock) {
            super.clear();
            imageUrls = null;
        }
    }

    /** Brings the page back to its state before any load. */
    public void resetContext() {
        resetLoader();
        clearPageState();
        ready = false;
        stopped = false;
    }

    /** The page is closed for good: its load stops and everything it holds is released. */
    public void close() {
        resetLoader();
        clearPageState();
        // Later loads hand no tags to any owner.
        tagOwners.clear();
        ready = false;
    }
}
