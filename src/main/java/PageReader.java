import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Reader thread of a page load: it takes the bytes the loader (PageLoader2) puts into the chunk
 * queue and builds the page from them.
 *
 * Through the gateway (proxy mode) the body is the server's laid out page: a ContentLoader reads
 * its records up to the body/picture boundary (onStart) and then the pictures (onStop). A page
 * loaded directly is markup (HTML or WML): its bytes are decoded in the loader's encoding,
 * tokenized by a MarkupTokenizer, and the tags and text are handed to a PageLoader, which lays
 * the page out. When the page is read, the load's task (TransferTask) ends.
 */
public final class PageReader implements Runnable {
    /** The gateway address the loader asks for pictures and proxied pages ("" when none is configured). */
    public static String baseUrl = AppConfig.serverUrl == null ? "" : AppConfig.serverUrl;

    private final Context page;
    private final QueueInputStream queue;
    private final TransferTask task;
    private final PageLoader2 loader;
    private int totalLength = 0;
    private int chunkSize = 2048;

    public PageReader(Context page, QueueInputStream queue, TransferTask task, PageLoader2 loader) {
        this.page = page;
        this.queue = queue;
        this.task = task;
        this.loader = loader;
    }

    /** The length of the whole response; it sizes the text buffer of a markup page. */
    public final void setTotalLength(int length) {
        this.totalLength = length;
    }

    /** The size of the body section; the reader decodes in pieces of at most this many chars. */
    public final void setChunkSize(int size) {
        this.chunkSize = size;
    }

    public final void run() {
        try {
            // When the loader reports idle, the body is a gateway page read by a ContentLoader.
            // Otherwise it is markup, built by readMarkup.
            if (loader.isIdle()) {
                ContentLoader content = new ContentLoader();
                content.attach(page);
                content.onStart(queue, loader);
                // The picture section is read only if the load was not cancelled while its records
                // were read.
                if (!loader.isCancelled()) {
                    content.onStop(queue, loader);
                }
            } else {
                readMarkup();
            }
        } catch (OutOfMemoryError e) {
            // On out-of-memory, part of the cache is freed and no alert is shown. The finally
            // block still closes the queue and ends the task.
            MemoryManager.getInstance().collectPartial();
        } catch (Throwable e) {
            // A page that can't be read to its end is told as the loader tells a failed connection
            // (Resource.sendRequest); a cancelled load stays silent.
            if (!loader.isCancelled()) {
                AppUtil.showAlert("Connection failed", "Can not connect, please check your network settings.",
                        1, false);
            }
        } finally {
            // A reader that stops early must not leave the loader blocked on a full queue.
            queue.close();
            // The task of a cancelled load is not finished here.
            if (task != null && !loader.isCancelled()) {
                task.finish();
            }
        }
    }

    /**
     * Decodes and tokenizes a page loaded directly and hands it to a PageLoader.
     */
    private void readMarkup() throws IOException {
        ContentHolder holder = new ContentHolder();
        holder.engine = page;
        holder.history = loader;
        holder.loader = new PageLoader();
        holder.screen = page.getScreen();
        PageLoader handler = holder.loader;
        // A markup page is laid out to the width of the screen (a gateway page brings its own).
        page.pageWidth = GameCanvas.getScreenWidth();
        // The address the page came from (after redirects), without its fragment: a refresh
        // loads it again and its own "#card" links stay on the page.
        String url = loader.getUrl();
        // Everything from the first '#' on is dropped, so "x#y" is stored as "x".
        page.pageUrl = url.indexOf('#') < 0 ? url : url.substring(0, url.indexOf('#'));
        handler.setPage(page);
        handler.setFileResource(loader);
        handler.setTargetCardId(loader.getFormData());
        try {
            MarkupTokenizer tokenizer = new MarkupTokenizer();
            tokenizer.parse(openReader(loader.getEncoding()));
            int event;
            while ((event = tokenizer.next()) != MarkupTokenizer.END_DOCUMENT) {
                // Cancellation is checked before each token, so a cancelled load stops within one
                // token. The pending card, layout and history entry below are then skipped.
                if (loader.isCancelled()) {
                    return;
                }
                if (event == MarkupTokenizer.START_TAG) {
                    handler.handleStartTag(tokenizer.getElementName(), attributes(tokenizer));
                } else if (event == MarkupTokenizer.END_TAG) {
                    handler.handleEndTag(tokenizer.getElementName());
                } else {
                    handler.handleText(tokenizer.getValue());
                }
            }
            if (!loader.isCancelled()) {
                handler.insertPendingCard();
                // A deck's cards went into the history as they were shown (PageLoader); a page
                // without cards goes in now, under the address it came from.
                if (page.pageEntries.isEmpty()) {
                    Profiler.record(page, page.pageUrl, page.title, loader.postData);
                }
                page.layoutPage();
                page.repaintPage();
                page.updateView();
                // The card shown runs its entry task (onenterforward) and starts its timer, as
                // when a card of the page is shown again (Context.tryLocalAnchor, applyState).
                page.runPendingTask();
                page.startTimerTask();
                // With no gateway configured, each picture is fetched from its own address.
                // Otherwise all pictures are asked for in one batch.
                if (AppConfig.serverUrl == null) {
                    loadImages();
                } else {
                    loadImageBatch();
                }
            }
        } finally {
            // The holder is released even when the load is cancelled or reading throws.
            holder.release();
        }
    }

    /**
     * A reader over the queue that decodes encoding (UTF-8 when it is unknown or not supported).
     */
    private Reader openReader(String encoding) throws UnsupportedEncodingException {
        // A blank encoding, or one the platform does not support, falls back to UTF-8 rather than
        // failing the page.
        if (encoding != null && encoding.trim().length() > 0) {
            try {
                return new ChunkReader(new InputStreamReader(queue, encoding.trim()));
            } catch (UnsupportedEncodingException e) {
            }
        }
        return new ChunkReader(new InputStreamReader(queue, "UTF-8"));
    }

    /**
     * Reads at most chunkSize chars at a time from in (so the page is built while its bytes
     * still arrive).
     */
    private final class ChunkReader extends Reader {
        private final Reader in;

        ChunkReader(Reader in) {
            this.in = in;
        }

        public int read(char[] buf, int off, int len) throws IOException {
            // A chunk size of 0 or less falls back to 2048 chars. A short response lowers the
            // limit, but never below 256. With a chunk size of 2048, a 100-byte response reads 256
            // chars at a time and a 1000-byte one reads 1000.
            int max = chunkSize > 0 ? chunkSize : 2048;
            if (totalLength > 0 && totalLength < max) {
                max = Math.max(256, totalLength);
            }
            // A read may return fewer chars than asked for; callers of Reader already loop for
            // that.
            return in.read(buf, off, Math.min(len, max));
        }

        public void close() throws IOException {
            in.close();
        }
    }

    /**
     * The attributes of the current start tag as the PageLoader reads them: at most 10, names in
     * lower case.
     */
    private static StringCache attributes(MarkupTokenizer tokenizer) {
        // Attributes past the tenth are dropped. Names are lower-cased, so "HREF" and "href" are
        // looked up alike.
        int n = Math.min(tokenizer.getCount(), 10);
        StringCache cache = new StringCache(n);
        for (int i = 0; i < n; i++) {
            cache.keys[i] = tokenizer.getItemAt(i).toLowerCase();
            cache.values[i] = tokenizer.getTextAt(i);
        }
        cache.size = n;
        return cache;
    }

    /**
     * The post body of a "click:" request (a link or a form sent through the gateway): the id of
     * the item clicked (the loader's loadFlags), the rest of the address after "click:", then the
     * page's form values as Context.writeState writes them.
     */
    public static byte[] parseClick(Context page, String url, PageLoader2 loader) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The layout is an int, a UTF string, then the page state, in that order; the reader
            // of the post expects this order.
            out.writeInt(loader.loadFlags);
            int colon = url.indexOf(':');
            // For "click:5/x" the string "5/x" is written. An address without a colon writes "".
            out.writeUTF(colon < 0 ? "" : url.substring(colon + 1));
            page.writeState(out);
            out.flush();
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /**
     * Fetches the pictures of a page loaded directly, each from its own address (a loader's
     * download), and shows each one as it arrives. (Through a gateway its picture batch,
     * PageLoader2.openImageConnection, would bring them instead.)
     */
    private void loadImages() {
        ObjectList anchors = page.anchorList;
        // Cancellation is checked before each picture. Pictures that already have data or have no
        // address are skipped.
        for (int i = 0; i < anchors.size && !loader.isCancelled(); i++) {
            Resource picture = (Resource) anchors.get(i);
            IntHashMap addresses = page.pageContent;
            String url = addresses == null ? null : (String) addresses.get(picture.index);
            if (picture.data != null || url == null) {
                continue;
            }
            if (task != null) {
                task.setStatus("Reading Pictures");
            }
            PageLoader2 fetch = new PageLoader2(page, url, null, 3, null);
            byte[] bytes = fetch.download();
            // A failed download, a status other than 200, or a cancel skips the picture silently.
            // The pictures already shown stay.
            if (bytes == null || fetch.responseCode != 200 || loader.isCancelled()) {
                continue;
            }
            showPicture(picture, bytes);
        }
        // The page lays its pictures out again at their own sizes.
        page.layoutPage();
        page.repaintPage();
    }

    /** Gives the picture its bytes and marks the page's items that show it for repainting. */
    private void showPicture(Resource picture, byte[] data) {
        picture.data = data;
        picture.flags = 1;
        for (int j = 0; j < picture.attributes.size; j++) {
            int index = ((Integer) picture.attributes.get(j)).intValue();
            // Indices past the end of the element list are ignored.
            if (index < page.getElements().size) {
                Item2 item = (Item2) page.getElements().get(index);
                page.invalidateRegion(new Rect(item.x, item.y, item.width, item.height));
            }
        }
    }

    /**
     * Through a gateway the pictures of a page loaded directly come in one batch
     * (PageLoader2.openImageConnection, "p?url=multiple"): the post lists them (their count, then
     * each one's id and address); the answer is a picture section as a gateway page brings one
     * (ContentLoader.onStop): its byte count (12 for each picture's head), then each picture's id,
     * length, a type byte and its bytes.
     */
    private void loadImageBatch() {
        ObjectList anchors = page.anchorList;
        IntHashMap addresses = page.pageContent;
        javax.microedition.io.HttpConnection connection = null;
        java.io.DataInputStream in = null;
        try {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(list);
            int count = 0;
            for (int i = 0; i < anchors.size; i++) {
                Resource picture = (Resource) anchors.get(i);
                String url = addresses == null ? null : (String) addresses.get(picture.index);
                if (picture.data == null && url != null) {
                    out.writeInt(picture.index);
                    out.writeUTF(url);
                    count++;
                }
            }
            // Returning here skips the relayout at the end, because nothing was fetched.
            if (count == 0 || loader.isCancelled()) {
                return;
            }
            ByteArrayOutputStream post = new ByteArrayOutputStream();
            DataOutputStream head = new DataOutputStream(post);
            // The post is the count first, then each picture's int id and UTF address, as gathered
            // above.
            head.writeInt(count);
            head.write(list.toByteArray());
            if (task != null) {
                task.setStatus("Reading Pictures");
            }
            PageLoader2 batch = new PageLoader2(page, page.pageUrl, null, 3, null);
            if ((connection = batch.openImageConnection(page.pageUrl, post.toByteArray())) == null || batch.responseCode != 200) {
                return;
            }
            in = connection.openDataInputStream();
            int total = in.readInt();
            // Each picture counts 12 bytes of head plus its data toward total, so a 500-byte
            // picture adds 512. The loop stops once total is reached or the load is cancelled.
            for (int read = 0; read < total && !loader.isCancelled();) {
                int id = in.readInt();
                byte[] data = new byte[in.readInt()];
                // The type byte is read and not used.
                in.readUnsignedByte();
                in.readFully(data);
                read += 12 + data.length;
                Resource picture = page.findAnchor(id);
                // Unknown ids and empty pictures are read past but not shown.
                if (picture != null && data.length > 0) {
                    showPicture(picture, data);
                }
            }
        } catch (IOException e) {
        } finally {
            AppUtil.closeQuietly(in);
            AppUtil.closeQuietly(connection);
        }
        page.layoutPage();
        page.repaintPage();
    }
}
