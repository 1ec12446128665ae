/* STAND-IN for the program's gateway server. The vendor's gateway cannot be had; this small server
 * speaks its protocol as the client code reads and writes it, so that the client's gateway path
 * runs. It is not part of the program. */
package gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Page requests (POST base + "p?url=..&l=..&tid=..&pid=..&s=..") carry a private block, '#', '*',
 * a 4-byte length, "name:value\r\n" lines (httptype, referrer, search, versions, ...) and then the
 * post data; the whole body may be encrypted (AES/CBC, the client's key string). The stand-in
 * fetches the page from its own server and answers: WML and XHTML-MP pages with a
 * 'Direct-Connection' header (the client then loads them itself), HTML and plain text as a page
 * laid out in the record format of the client's ContentLoader (see Layout), other content as a
 * download (status 302). A "click:" request (a form button on a laid-out page) is answered by
 * sending that form with the values posted to the page's server. The reply is the private block
 * ('#', '*', text length, gzip length, gzip'd "name:value\r\n" lines with the ids uid/cid/tid/pid,
 * lengths and flags), typed segments (13 channel list, 14 search engine list, when the client's
 * version differs), a 0 byte, the body section (gzip'd, encrypted first when the request was) and
 * the picture section (the page's pictures, fetched from their servers). "p?url=multiple" fetches
 * a batch of images.
 *
 * Services (base + "m?option=..&uid=.."): bm_upload keeps a user's bookmark document, bm_download
 * returns it (status 304 when there is none), sendMessage records the message (in messages() and
 * the file messages.txt of the output folder) and answers a result code, preuploadfont/uploadfont
 * take the font metrics (used to lay out pages for that user), file_download records the download
 * statistics (downloads(), downloads.txt).
 *
 * Start: java -cp target/classes gateway.GatewayServer PORT [out=FOLDER]
 *        [search=ID|NAME|QUERY-URL] ... [channel=NAME|URL] ...
 * and the program with the system property gateway.url=http://127.0.0.1:PORT/ . Tests start it in
 * their JVM with GatewayServer.start().
 */
public final class GatewayServer {
    /** The key string the client's settings (SettingsScreen) derive their cipher key from. */
    public static final String CLIENT_KEY = "$3y6zTU-gh";

    private final HttpServer server;
    private final Codec codec;
    private File outFolder;

    private final List<String[]> searchEngines = new ArrayList<String[]>();
    private final List<String[]> channels = new ArrayList<String[]>();
    private final Map<String, String> bookmarks = new HashMap<String, String>();
    private final Map<String, Layout.Metrics[]> fonts = new HashMap<String, Layout.Metrics[]>();
    private Layout.Metrics[] lastFonts;
    private final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> downloads = new ArrayList<Map<String, String>>();
    private final Map<String, Layout.Page> pages = new HashMap<String, Layout.Page>();
    private final Map<String, Map<String, String>> cookies = new HashMap<String, Map<String, String>>();
    private final Map<String, Integer> sent = new HashMap<String, Integer>();
    private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private final Map<String, Integer> shareAnswers = new HashMap<String, Integer>();
    private int layoutWidth = 0;
    private volatile boolean searchVersion = true;
    private boolean stopped = false;
    private int nextId = 1000;

    /** Starts a stand-in on 127.0.0.1 on a free port, with the client's key. */
    public static GatewayServer start() throws IOException {
        return new GatewayServer(0, CLIENT_KEY);
    }

    public GatewayServer(int port, String keyString) throws IOException {
        codec = new Codec(keyString);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "gateway");
                t.setDaemon(true);
                return t;
            }
        }));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (Exception e) {
                    reply(exchange, 500, null, String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** The address to give the program as gateway.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        server.stop(0);
    }

    /**
     * The result code sendMessage answers for messages to that friend's number from now on
     * (instead of the code worked out from the message); -1 holds the answer back (nothing is
     * answered until the stand-in stops or a minute passed). Only messages answered 0 are kept.
     */
    public synchronized void shareAnswer(String targetMDN, int code) {
        shareAnswers.put(targetMDN, Integer.valueOf(code));
    }

    /** Lays the next pages out this wide; 0 (the start) lays them out as wide as the phone's screen. */
    public synchronized void setPageWidth(int width) {
        layoutWidth = width;
    }

    /** Sends the search segment of the next replies with its version line (true, the start) or without. */
    public void sendSearchVersion(boolean send) {
        searchVersion = send;
    }

    /** Folder of messages.txt and downloads.txt (none when null). */
    public synchronized void setOutputFolder(File folder) {
        outFolder = folder;
    }

    /** Adds a search engine to the search segment: its query URL gets the keyword appended. */
    public synchronized void addSearchEngine(String id, String name, String queryUrl) {
        searchEngines.add(new String[] {id, name, queryUrl});
    }

    /** Adds a channel (a named start page address) to the channel segment. */
    public synchronized void addChannel(String name, String url) {
        channels.add(new String[] {name, url});
    }

    /** The messages received by sendMessage (fields clientID, UID, targetMDN, url, content, type). */
    public synchronized List<Map<String, String>> messages() {
        return new ArrayList<Map<String, String>>(messages);
    }

    /** The download statistics received (fields DATE, URL, DOCUMENT_NAME, DNLOAD_LOCATION, DNLOAD_SIZE, uid). */
    public synchronized List<Map<String, String>> downloads() {
        return new ArrayList<Map<String, String>>(downloads);
    }

    /**
     * The page requests read so far: the private block's lines (names in lower case), and "url",
     * "tid", "pid" (as asked), "x-Uid header", "encrypted" ("true"/"false"), "answer" (direct,
     * page, file), "title" (of a laid-out page) and "segments" (the segment types sent back); a
     * picture batch as "url" multiple, "x-Host", "answer" pictures and "bytes" (its byte count).
     */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<Map<String, String>>(requests);
    }

    /** The bookmark document kept for a user, or null. */
    public synchronized String bookmarks(String uid) {
        return bookmarks.get(uid);
    }

    /** True when the font metrics of that user were uploaded. */
    public synchronized boolean hasFonts(String uid) {
        return fonts.containsKey(uid);
    }

    // ------------------------------------------------------------------ dispatch

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery(), "UTF-8");
        byte[] body = Codec.readAll(exchange.getRequestBody(), -1);
        if (path.endsWith("/p") && "multiple".equals(query.get("url"))) {
            images(exchange, body);
        } else if (path.endsWith("/p")) {
            page(exchange, query, body);
        } else if (path.endsWith("/m")) {
            service(exchange, query, body);
        } else {
            reply(exchange, 404, "text/plain", "no such path".getBytes("UTF-8"));
        }
    }

    /** A request header, found with its name trimmed and in any case. */
    private static String header(HttpExchange exchange, String name) {
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            if (e.getKey().trim().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0).trim();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ pages

    /** What a page request asked for, read from its URL, HTTP headers and private block. */
    private final class Request {
        Map<String, String> block = new HashMap<String, String>();
        byte[] post;
        boolean encrypted;
        String uid;
        String cid;
        String tid;
        String pid;
        int pageWidth = 240;
        int fontSize;
        Map<String, String> seen;
    }

    private void page(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        Request r = new Request();
        byte[] plain = body;
        if (!framed(plain)) {
            plain = codec.decrypt(body);
            r.encrypted = true;
            if (plain == null || !framed(plain)) {
                reply(exchange, 400, "text/plain", "not a gateway request".getBytes("UTF-8"));
                return;
            }
        }
        int length = readInt(plain, 2);
        String text = new String(plain, 6, length, "UTF-8");
        String[] lines = text.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                r.block.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
        }
        r.post = new byte[plain.length - 6 - length];
        System.arraycopy(plain, 6 + length, r.post, 0, r.post.length);
        synchronized (this) {
            r.uid = header(exchange, "x-Uid");
            if (r.uid == null || r.uid.length() == 0) {
                r.uid = String.valueOf(++nextId);
            }
            r.cid = header(exchange, "x-Cid");
            if (r.cid == null || r.cid.length() == 0) {
                r.cid = "c" + (++nextId);
            }
            r.tid = query.get("tid");
            if (r.tid == null || r.tid.indexOf('-') >= 0 || r.tid.length() == 0) {
                r.tid = String.valueOf(++nextId);
            }
            r.pid = query.get("pid");
            if (r.pid == null || !pages.containsKey(r.pid)) {
                r.pid = String.valueOf(++nextId);
            }
        }
        String resolution = header(exchange, "x-Phone-Resolution");
        if (resolution != null && resolution.indexOf('x') > 0) {
            try {
                r.pageWidth = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
            } catch (NumberFormatException e) {
            }
        }
        synchronized (this) {
            if (layoutWidth > 0) {
                r.pageWidth = layoutWidth;
            }
        }
        String l = query.get("l");
        r.fontSize = "3".equals(l) ? 2 : ("4".equals(l) ? 1 : 0);

        String url = query.get("url");
        Map<String, String> seen = new LinkedHashMap<String, String>(r.block);
        seen.put("url", String.valueOf(url));
        seen.put("tid", String.valueOf(query.get("tid")));
        seen.put("pid", String.valueOf(query.get("pid")));
        seen.put("encrypted", String.valueOf(r.encrypted));
        seen.put("x-Uid header", String.valueOf(header(exchange, "x-Uid")));
        r.seen = seen;
        synchronized (this) {
            requests.add(seen);
        }
        if (url != null && url.startsWith("http://click:")) {
            url = url.substring(7);
        }
        if (url == null) {
            send(exchange, r, error(r, "", "No address was asked for."));
        } else if (url.startsWith("click:")) {
            send(exchange, r, click(r, url));
        } else {
            send(exchange, r, fetch(r, url, "GET", null, true));
        }
    }

    private static boolean framed(byte[] body) {
        return body.length >= 6 && body[0] == '#' && body[1] == '*' && readInt(body, 2) >= 0 && 6L + readInt(body, 2) <= body.length;
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    /** The answer to a page request before it is framed. */
    private static final class Answer {
        String docType = "HTML";
        String title;
        boolean direct;
        byte[] records;
        byte[] pictures;
        Map<String, String> http = new LinkedHashMap<String, String>();
    }

    /** Fetches url from its own server and answers for it. */
    private Answer fetch(Request r, String url, String method, byte[] form, boolean mayGoDirect) {
        HttpURLConnection c = null;
        try {
            String host = new URL(url).getHost();
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "Gateway-stand-in/1.0");
            c.setRequestProperty("Accept", "text/html, application/xhtml+xml, application/vnd.wap.xhtml+xml, text/vnd.wap.wml, */*;q=0.5");
            String referrer = r.block.get("referrer");
            if (referrer != null && referrer.startsWith("http")) {
                c.setRequestProperty("Referer", referrer);
            }
            String cookie = cookieHeader(r.uid, host);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(form);
                out.close();
            }
            int code = c.getResponseCode();
            keepCookies(r.uid, host, c.getHeaderFields().get("Set-Cookie"));
            String type = c.getContentType();
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            String finalUrl = c.getURL().toString();
            boolean wml = mime.equals("text/vnd.wap.wml");
            boolean xhtmlMp = mime.equals("application/vnd.wap.xhtml+xml") || mime.equals("application/xhtml+xml");
            if ((wml || xhtmlMp) && mayGoDirect) {
                Answer a = new Answer();
                a.direct = true;
                a.docType = wml ? "WAP" : "HTML";
                return a;
            }
            if (wml || xhtmlMp || mime.equals("text/html") || mime.equals("text/plain") || mime.length() == 0) {
                java.io.InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in != null && "gzip".equalsIgnoreCase(c.getContentEncoding())) {
                    in = new java.util.zip.GZIPInputStream(in);
                }
                byte[] bytes = in == null ? new byte[0] : Codec.readAll(in, 2 * 1024 * 1024);
                String charset = charset(type, bytes);
                String text = new String(bytes, charset);
                if (mime.equals("text/plain")) {
                    text = "<pre>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</pre>";
                }
                Answer a = layout(r, finalUrl, charset, text);
                a.docType = wml ? "WAP" : "HTML";
                return a;
            }
            if (code >= 400) {
                return error(r, url, "The server answered " + code + ".");
            }
            // anything else is a file: the client hands it to its download manager
            Answer a = new Answer();
            a.http.put("status", "302");
            a.http.put("x-Jump", finalUrl);
            a.http.put("x-MimeType", type == null ? "application/octet-stream" : type);
            a.http.put("x-Loaded-Size", String.valueOf(c.getContentLengthLong()));
            return a;
        } catch (IOException e) {
            return error(r, url, "Can not reach the page: " + e.getMessage());
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private Answer layout(Request r, String url, String charset, String html) throws IOException {
        Layout layout = new Layout(url, charset, r.pageWidth, metrics(r.uid, r.fontSize));
        layout.parse(html);
        Answer a = new Answer();
        a.records = layout.records();
        a.pictures = pictureSection(layout.pictures);
        a.title = layout.title;
        synchronized (this) {
            pages.put(r.pid, layout.page);
        }
        return a;
    }

    private Answer error(Request r, String url, String message) {
        try {
            String html = "<html><head><title>Error</title></head><body><p>" + message.replace("<", "&lt;") + "</p><p>"
                    + url.replace("<", "&lt;") + "</p></body></html>";
            return layout(r, url.length() == 0 ? "about:error" : url, "UTF-8", html);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A click on a laid-out page: the post holds the id of the item clicked, the rest of the
     * click address, the count of values and then (id, value) pairs. A form button sends its form
     * with the values posted (the others keep the page's defaults) to the form's action.
     */
    private Answer click(Request r, String url) throws IOException {
        Layout.Page page;
        synchronized (this) {
            page = pages.get(r.pid);
        }
        if (page == null) {
            return error(r, "", "The page this click came from is no longer known.");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.post));
        int clicked = in.readInt();
        String rest = in.readUTF();
        Map<Integer, String> values = new HashMap<Integer, String>();
        try {
            in.readInt();
            while (true) {
                int id = in.readInt();
                values.put(Integer.valueOf(id), in.readUTF());
            }
        } catch (EOFException e) {
            // the pairs run to the end of the post
        }
        Layout.Field button = page.fields.get(Integer.valueOf(clicked));
        if (button == null || button.form == null) {
            String link = page.links.get(Integer.valueOf(clicked));
            if (link == null && rest.length() > 0) {
                link = URI.create(page.url).resolve(rest).toString();
            }
            return link == null ? error(r, page.url, "Nothing to send.") : fetch(r, link, "GET", null, false);
        }
        Layout.Form form = button.form;
        StringBuilder data = new StringBuilder();
        for (Layout.Field f : form.fields) {
            if (f.name == null || f.name.length() == 0) {
                continue;
            }
            String posted = values.get(Integer.valueOf(f.id));
            String value = null;
            if (f.kind.equals("checkbox") || f.kind.equals("radio")) {
                boolean checked = posted != null ? posted.startsWith("1") : f.checked;
                value = checked ? f.value : null;
            } else if (f.kind.equals("select")) {
                int i = f.selected;
                try {
                    i = posted != null ? Integer.parseInt(posted.trim()) : i;
                } catch (NumberFormatException e) {
                }
                value = i >= 0 && i < f.values.size() ? f.values.get(i) : null;
            } else if (f.kind.equals("submit") || f.kind.equals("image")) {
                value = f == button ? (f.value == null ? "Submit" : f.value) : null;
            } else if (f.kind.equals("reset") || f.kind.equals("button")) {
                value = null;
            } else if (f.kind.equals("hidden")) {
                value = f.value; // the phone never shows nor posts a hidden field
            } else {
                value = posted != null ? posted : f.value;
            }
            if (value != null) {
                if (data.length() > 0) {
                    data.append('&');
                }
                data.append(URLEncoder.encode(f.name, page.charset)).append('=').append(URLEncoder.encode(value, page.charset));
            }
        }
        if (form.method.equals("POST")) {
            return fetch(r, form.action, "POST", data.toString().getBytes("ISO-8859-1"), false);
        }
        String action = form.action;
        int q = action.indexOf('?');
        int hash = action.indexOf('#');
        if (hash >= 0) {
            action = action.substring(0, hash);
        }
        if (q >= 0) {
            action = action.substring(0, q);
        }
        return fetch(r, action + "?" + data, "GET", null, false);
    }

    /** Frames an answer: HTTP headers, the private block, segments, body and picture sections. */
    private void send(HttpExchange exchange, Request r, Answer a) throws IOException {
        String[] channel = segment(channels, r.block.get("channel_ver"));
        String[] search = segment(searchEngines, r.block.get("search_ver"));
        synchronized (this) {
            r.seen.put("answer", a.direct ? "direct" : (a.records != null ? "page" : "file"));
            r.seen.put("segments", (channel != null ? "13 " : "") + (search != null ? "14" : ""));
            if (a.title != null) {
                r.seen.put("title", a.title);
            }
        }
        StringBuilder text = new StringBuilder();
        text.append("x-uid:").append(r.uid).append("\r\n");
        text.append("x-cid:").append(r.cid).append("\r\n");
        text.append("x-tid:").append(r.tid).append("\r\n");
        text.append("x-pid:").append(r.pid).append("\r\n");
        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        DataOutputStream seg = new DataOutputStream(segments);
        if (channel != null) {
            text.append("channel_ver:").append(channel[0]).append("\r\n");
            byte[] data = channel[1].getBytes("UTF-8");
            seg.writeByte(13);
            seg.writeInt(data.length);
            seg.write(data);
        }
        if (search != null) {
            text.append(searchVersion ? "search_ver:" + search[0] + "\r\n" : "");
            byte[] data = search[1].getBytes("UTF-8");
            seg.writeByte(14);
            seg.writeInt(data.length);
            seg.write(data);
        }
        seg.writeByte(0);

        byte[] body = new byte[0];
        byte[] pictures = new byte[0];
        if (a.direct) {
            text.append("Direct-Connection:1\r\n");
        } else if (a.records != null) {
            pictures = a.pictures;
            text.append("x-content-length:").append(a.records.length + pictures.length).append("\r\n");
            String accept = r.block.get("accept-encoding");
            if (accept != null && accept.indexOf("gzip") >= 0) {
                body = Codec.gzip(r.encrypted ? codec.encrypt(a.records) : a.records);
                text.append("X-Compress-length:").append(body.length).append("\r\n");
                text.append("cryptxt:").append(r.encrypted ? 1 : 0).append("\r\n");
            } else {
                body = a.records;
                text.append("cryptxt:0\r\n");
            }
        }
        byte[] plainText = text.toString().getBytes("UTF-8");
        byte[] packedText = Codec.gzip(plainText);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte('#');
        out.writeByte('*');
        out.writeInt(plainText.length);
        out.writeInt(packedText.length);
        out.write(packedText);
        out.write(segments.toByteArray());
        out.write(body);
        out.write(pictures);

        for (Map.Entry<String, String> e : a.http.entrySet()) {
            exchange.getResponseHeaders().set(e.getKey(), e.getValue());
        }
        exchange.getResponseHeaders().set("x-doc-type", a.docType);
        exchange.getResponseHeaders().set("x-Doc-Length", String.valueOf(a.records == null ? 0 : a.records.length));
        reply(exchange, 200, "application/octet-stream", bytes.toByteArray());
    }

    /** {version, text} of a segment whose version differs from the client's, or null. */
    private synchronized String[] segment(List<String[]> entries, String clientVersion) {
        if (entries.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String[] e : entries) {
            for (int i = 0; i < e.length; i++) {
                text.append(i > 0 ? "|" : "").append(e[i]);
            }
            text.append('\n');
        }
        String version = Integer.toHexString(text.toString().hashCode());
        return version.equals(clientVersion) ? null : new String[] {version, text.toString()};
    }

    private synchronized Layout.Metrics metrics(String uid, int size) {
        Layout.Metrics[] m = fonts.containsKey(uid) ? fonts.get(uid) : lastFonts;
        if (m != null && m[size] != null) {
            return m[size];
        }
        return new Layout.Metrics(size == 2 ? 18 : (size == 1 ? 15 : 13), size == 2 ? 12 : (size == 1 ? 10 : 9), 4, size == 2 ? 18 : 14);
    }

    // ------------------------------------------------------------------ images

    /**
     * "p?url=multiple": the post lists the images (an int count, then an int id and a UTF address
     * each; addresses relative to the x-Host header's site); the answer is the picture section.
     */
    private void images(HttpExchange exchange, byte[] body) throws IOException {
        String host = header(exchange, "x-Host");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        Map<Integer, byte[]> pictures = new LinkedHashMap<Integer, byte[]>();
        try {
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int id = in.readInt();
                pictures.put(Integer.valueOf(id), picture("http://" + (host == null ? "127.0.0.1" : host) + "/", in.readUTF()));
            }
        } catch (EOFException e) {
        }
        byte[] section = pictureSection(pictures);
        Map<String, String> seen = new LinkedHashMap<String, String>();
        seen.put("url", "multiple");
        seen.put("x-Host", String.valueOf(host));
        seen.put("answer", "pictures");
        seen.put("bytes", String.valueOf(readInt(section, 0)));
        synchronized (this) {
            requests.add(seen);
        }
        reply(exchange, 200, "application/octet-stream", section);
    }

    /** The bytes of the picture at address (against base) from its server; none when it can't be had. */
    static byte[] picture(String base, String address) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(URI.create(base).resolve(address).toString()).openConnection();
            byte[] data = c.getResponseCode() == 200 ? Codec.readAll(c.getInputStream(), 1024 * 1024) : new byte[0];
            c.disconnect();
            return data;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * The picture section the client's ContentLoader reads: an int byte count, then per picture
     * its id, length, a type byte and its bytes (the count counts 12 for each picture's head).
     */
    private static byte[] pictureSection(Map<Integer, byte[]> pictures) throws IOException {
        int total = 0;
        for (byte[] data : pictures.values()) {
            total += 12 + data.length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(total);
        for (Map.Entry<Integer, byte[]> p : pictures.entrySet()) {
            out.writeInt(p.getKey().intValue());
            out.writeInt(p.getValue().length);
            out.writeByte(0);
            out.write(p.getValue());
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ services

    private void service(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        String option = query.get("option");
        String uid = query.get("uid") == null ? "" : query.get("uid");
        String text = new String(body, "UTF-8");
        if ("bm_upload".equals(option)) {
            synchronized (this) {
                bookmarks.put(uid, text);
            }
            exchange.getResponseHeaders().set("Status", "200");
            reply(exchange, 200, "text/plain", new byte[0]);
        } else if ("bm_download".equals(option)) {
            String doc = bookmarks(uid);
            if (doc == null) {
                exchange.getResponseHeaders().set("Status", "304");
                reply(exchange, 200, "text/xml", new byte[0]);
            } else {
                exchange.getResponseHeaders().set("Status", "200");
                reply(exchange, 200, "text/xml; charset=utf-8", doc.getBytes("UTF-8"));
            }
        } else if ("sendMessage".equals(option)) {
            sendMessage(exchange, text);
        } else if ("preuploadfont".equals(option)) {
            exchange.getResponseHeaders().set("Status", hasFonts(uid) ? "200" : "304");
            reply(exchange, 200, "text/plain", new byte[0]);
        } else if ("uploadfont".equals(option)) {
            Map<String, String> lines = lines(text);
            Layout.Metrics[] m = new Layout.Metrics[] {Layout.Metrics.parse(lines.get("small")),
                    Layout.Metrics.parse(lines.get("medium")), Layout.Metrics.parse(lines.get("large"))};
            boolean complete = m[0] != null && m[1] != null && m[2] != null;
            if (complete) {
                synchronized (this) {
                    fonts.put(uid, m);
                    lastFonts = m;
                }
            }
            exchange.getResponseHeaders().set("Status", complete ? "200" : "400");
            reply(exchange, 200, "text/plain", new byte[0]);
        } else if ("file_download".equals(option)) {
            Map<String, String> record = lines(text);
            record.put("uid", uid);
            synchronized (this) {
                downloads.add(Collections.unmodifiableMap(record));
            }
            write("downloads.txt", record);
            exchange.getResponseHeaders().set("Status", "200");
            reply(exchange, 200, "text/plain", new byte[0]);
        } else {
            reply(exchange, 404, "text/plain", ("unknown option " + option).getBytes("UTF-8"));
        }
    }

    /**
     * sendMessage: the XML request names the sender (clientID), the friend's number (targetMDN),
     * the url and content and the share type. The result code is the one chosen for that number
     * (shareAnswer), else 1000 with no sender, 2002 when url and content exceed 500 characters,
     * else 0; a message answered 0 is kept and its answer carries remainTimes, counting down from
     * 10 messages per sender.
     */
    private void sendMessage(HttpExchange exchange, String xml) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        String[] names = {"clientID", "UID", "targetMDN", "url", "content", "type"};
        for (int i = 0; i < names.length; i++) {
            Matcher x = Pattern.compile("<" + names[i] + ">(.*?)</" + names[i] + ">", Pattern.DOTALL).matcher(xml);
            String v = x.find() ? x.group(1).trim() : "";
            if (v.startsWith("<![CDATA[") && v.endsWith("]]>")) {
                v = v.substring(9, v.length() - 3);
            }
            m.put(names[i], v);
        }
        int code;
        int remain = 0;
        String sender = m.get("clientID");
        Integer chosen;
        synchronized (this) {
            chosen = shareAnswers.get(m.get("targetMDN"));
            long end = System.currentTimeMillis() + 60000;
            while (chosen != null && chosen.intValue() == -1 && !stopped && System.currentTimeMillis() < end) {
                try {
                    wait(end - System.currentTimeMillis());
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (chosen != null && chosen.intValue() == -1) {
            return;
        }
        if (chosen != null) {
            code = chosen.intValue();
        } else if (sender.length() == 0 || sender.equals("null")) {
            code = 1000;
        } else if (m.get("url").length() + m.get("content").length() > 500) {
            code = 2002;
        } else {
            code = 0;
        }
        if (code == 0) {
            synchronized (this) {
                Integer n = sent.get(sender);
                int count = (n == null ? 0 : n.intValue()) + 1;
                sent.put(sender, Integer.valueOf(count));
                remain = Math.max(0, 10 - count);
                messages.add(Collections.unmodifiableMap(m));
            }
            write("messages.txt", m);
        }
        String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<sendMessageResp><ResultCode>" + code + "</ResultCode>"
                + (code == 0 ? "<remainTimes>" + remain + "</remainTimes>" : "") + "</sendMessageResp>";
        exchange.getResponseHeaders().set("Status", "200");
        reply(exchange, 200, "text/xml; charset=utf-8", answer.getBytes("UTF-8"));
    }

    /** "NAME:value" lines. */
    private static Map<String, String> lines(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                map.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        return map;
    }

    /** Appends a record as one tab-separated line to a file of the output folder. */
    private synchronized void write(String file, Map<String, String> record) {
        if (outFolder == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> e : record.entrySet()) {
            line.append(line.length() > 0 ? "\t" : "").append(e.getKey()).append('=').append(e.getValue().replace('\n', ' '));
        }
        line.append('\n');
        try {
            outFolder.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(outFolder, file), true);
            out.write(line.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
        }
    }

    // ------------------------------------------------------------------ helpers

    private synchronized String cookieHeader(String uid, String host) {
        Map<String, String> jar = cookies.get(uid + "@" + host);
        if (jar == null || jar.isEmpty()) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : jar.entrySet()) {
            b.append(b.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }

    private synchronized void keepCookies(String uid, String host, List<String> setCookies) {
        if (setCookies == null) {
            return;
        }
        Map<String, String> jar = cookies.get(uid + "@" + host);
        if (jar == null) {
            jar = new LinkedHashMap<String, String>();
            cookies.put(uid + "@" + host, jar);
        }
        for (String c : setCookies) {
            String pair = c.split(";")[0];
            int eq = pair.indexOf('=');
            if (eq > 0) {
                jar.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    private static String charset(String type, byte[] bytes) {
        String found = null;
        if (type != null) {
            Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE).matcher(type);
            if (m.find()) {
                found = m.group(1);
            }
        }
        if (found == null) {
            String head = new String(bytes, 0, Math.min(bytes.length, 2048), java.nio.charset.StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("(?:charset|encoding)=[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE).matcher(head);
            if (m.find()) {
                found = m.group(1);
            }
        }
        try {
            if (found != null && java.nio.charset.Charset.isSupported(found)) {
                return found;
            }
        } catch (Exception e) {
        }
        return "UTF-8";
    }

    private static Map<String, String> parseQuery(String raw, String charset) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) {
            return map;
        }
        String[] pairs = raw.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pairs[i].substring(0, eq), charset), URLDecoder.decode(pairs[i].substring(eq + 1), charset));
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /**
     * java gateway.GatewayServer PORT [out=FOLDER] [search=ID|NAME|QUERY-URL]... [channel=NAME|URL]...
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java gateway.GatewayServer PORT [out=FOLDER] [search=ID|NAME|QUERY-URL]... [channel=NAME|URL]...");
            System.exit(2);
        }
        File out = new File(".");
        List<String[]> engines = new ArrayList<String[]>();
        List<String[]> chans = new ArrayList<String[]>();
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("out=")) {
                out = new File(a.substring(4));
            } else if (a.startsWith("search=")) {
                engines.add(a.substring(7).split("\\|", 3));
            } else if (a.startsWith("channel=")) {
                chans.add(a.substring(8).split("\\|", 2));
            }
        }
        GatewayServer gateway = new GatewayServer(Integer.parseInt(args[0]), CLIENT_KEY);
        gateway.setOutputFolder(out);
        for (String[] e : engines) {
            if (e.length == 3) {
                gateway.addSearchEngine(e[0], e[1], e[2]);
            }
        }
        for (String[] c : chans) {
            if (c.length == 2) {
                gateway.addChannel(c[0], c[1]);
            }
        }
        System.out.println("Gateway stand-in at " + gateway.url() + " (start the program with -Dgateway.url=" + gateway.url() + ")");
    }
}
