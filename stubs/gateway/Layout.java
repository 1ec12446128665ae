/* Stand-in gateway: lays out an HTML page in the plainest way, in the record format the client's
 * ContentLoader reads: a header record (16: size, address, title), the page's link addresses
 * (101, the string table), then the text runs (64), link runs (65), form fields (66 inputs and
 * buttons, 67 lists) and pictures (69; 70 in a link) placed left to right and wrapped into lines
 * stacked top to bottom. Each record after its type byte starts with its length (a short; an int
 * for types 100 and up) counting the bytes after that field. Every link, form field and picture
 * gets an id; radio buttons carry their group in the id's high 16 bits (the client unchecks the
 * others of a group). What a later click needs (the forms, their fields and defaults) is kept in a
 * Page. */
package gateway;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Layout {
    /** Font metrics of one size: line height, baseline and the widths of 'W', 'i' and a CJK character. */
    static final class Metrics {
        final int height;
        final int wide;
        final int narrow;
        final int cjk;

        Metrics(int height, int wide, int narrow, int cjk) {
            this.height = height;
            this.wide = wide;
            this.narrow = narrow;
            this.cjk = cjk;
        }

        /** "height,baseline,W,i,cjk" as the client uploads it; null when it is not such a line. */
        static Metrics parse(String value) {
            String[] f = value == null ? new String[0] : value.trim().split(",");
            if (f.length < 5) {
                return null;
            }
            try {
                return new Metrics(Integer.parseInt(f[0].trim()), Integer.parseInt(f[2].trim()),
                        Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        int width(char c) {
            if (c >= 0x2e80) {
                return cjk;
            }
            if ("iIl.,;:'!|jft ".indexOf(c) >= 0) {
                return narrow + 1;
            }
            return Character.isUpperCase(c) || c == 'm' || c == 'w' ? wide : (wide + narrow + 1) / 2 + 1;
        }

        int width(String s) {
            int w = 0;
            for (int i = 0; i < s.length(); i++) {
                w += width(s.charAt(i));
            }
            return w;
        }
    }

    /** A form field of the page (also the hidden ones, which get no record). */
    static final class Field {
        String kind;
        String name;
        String value;
        boolean checked;
        /** A list's option labels and values. */
        final List<String> options = new ArrayList<String>();
        final List<String> values = new ArrayList<String>();
        int selected;
        Form form;
        int id = -1;
    }

    static final class Form {
        String action;
        String method;
        final List<Field> fields = new ArrayList<Field>();
    }

    /** What the gateway keeps of a laid-out page: its address, charset, forms, fields and links by id. */
    static final class Page {
        String url;
        String charset;
        final Map<Integer, Field> fields = new HashMap<Integer, Field>();
        final Map<Integer, String> links = new HashMap<Integer, String>();
    }

    private static final int MARGIN = 2;
    private static final int TEXT_COLOR = 0x000000;
    private static final int LINK_COLOR = 0x0000cc;

    private final Metrics metrics;
    private final int pageWidth;
    final Page page = new Page();
    String title = "";
    /** The pictures' bytes by their ids. */
    final Map<Integer, byte[]> pictures = new LinkedHashMap<Integer, byte[]>();

    private final ByteArrayOutputStream items = new ByteArrayOutputStream();
    private int nextId = 1;
    private int radioGroups = 0;
    private final Map<String, Integer> radioGroupOf = new HashMap<String, Integer>();

    // flow state
    private int x = MARGIN;
    private int y = MARGIN;
    private int lineHeight = 0;
    private boolean space = false;
    private StringBuilder run = null;
    private int runX;
    private int runFlag;
    private int runLink;

    // markup state
    private int bold = 0;
    private int italic = 0;
    private int underline = 0;
    private int link = -1;
    private Form form = null;
    private Field select = null;
    private Field textarea = null;
    private StringBuilder optionText = null;
    private String optionValue = null;
    private boolean optionSelected = false;
    private boolean inTitle = false;

    Layout(String url, String charset, int pageWidth, Metrics metrics) {
        this.page.url = url;
        this.page.charset = charset;
        this.pageWidth = pageWidth;
        this.metrics = metrics;
    }

    /** The body section for the client: header record, string table, then the items. */
    byte[] records() throws IOException {
        flushRun();
        int height = y + lineHeight + MARGIN;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Record r = new Record();
        r.out.writeInt(0);
        r.out.writeUTF("");
        r.out.writeUTF("");
        r.out.writeUTF("");
        r.out.writeInt(pageWidth);
        r.out.writeInt(height);
        r.out.writeUTF(page.url);
        r.out.writeUTF(title);
        r.writeTo(out, 16, false);
        if (!page.links.isEmpty()) {
            Record table = new Record();
            table.out.writeShort(page.links.size());
            for (Map.Entry<Integer, String> e : page.links.entrySet()) {
                table.out.writeInt(e.getKey().intValue());
                table.out.writeUTF(e.getValue());
            }
            table.writeTo(out, 101, true);
        }
        out.write(items.toByteArray());
        return bytes.toByteArray();
    }

    /** One record's fields after its length. */
    private static final class Record {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        void writeTo(DataOutputStream to, int type, boolean intLength) throws IOException {
            to.writeByte(type);
            if (intLength) {
                to.writeInt(bytes.size());
            } else {
                to.writeShort(bytes.size());
            }
            to.write(bytes.toByteArray());
        }
    }

    // ------------------------------------------------------------------ markup

    void parse(String html) {
        int i = 0;
        int n = html.length();
        StringBuilder text = new StringBuilder();
        while (i < n) {
            char c = html.charAt(i);
            if (c != '<') {
                text.append(c);
                i++;
                continue;
            }
            if (html.startsWith("<!--", i)) {
                int end = html.indexOf("-->", i + 4);
                i = end < 0 ? n : end + 3;
                continue;
            }
            int end = html.indexOf('>', i);
            if (end < 0) {
                text.append(html.substring(i));
                break;
            }
            if (text.length() > 0) {
                text(decode(text.toString()));
                text.setLength(0);
            }
            String tag = html.substring(i + 1, end);
            i = end + 1;
            if (tag.startsWith("!") || tag.startsWith("?")) {
                continue;
            }
            boolean closing = tag.startsWith("/");
            String name = tagName(closing ? tag.substring(1) : tag);
            if (closing) {
                endTag(name);
            } else {
                Map<String, String> attrs = attributes(tag);
                if (name.equals("script") || name.equals("style")) {
                    int close = html.toLowerCase().indexOf("</" + name, i);
                    i = close < 0 ? n : close;
                    continue;
                }
                startTag(name, attrs);
                if (tag.endsWith("/")) {
                    endTag(name);
                }
            }
        }
        if (text.length() > 0) {
            text(decode(text.toString()));
        }
        endTag("form");
    }

    private static String tagName(String tag) {
        int k = 0;
        while (k < tag.length() && !Character.isWhitespace(tag.charAt(k)) && tag.charAt(k) != '/') {
            k++;
        }
        return tag.substring(0, k).toLowerCase();
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attrs = new HashMap<String, String>();
        int i = tagName(tag).length();
        int n = tag.length();
        while (i < n) {
            while (i < n && (Character.isWhitespace(tag.charAt(i)) || tag.charAt(i) == '/')) {
                i++;
            }
            int start = i;
            while (i < n && tag.charAt(i) != '=' && !Character.isWhitespace(tag.charAt(i)) && tag.charAt(i) != '/') {
                i++;
            }
            if (i == start) {
                i++;
                continue;
            }
            String key = tag.substring(start, i).toLowerCase();
            while (i < n && Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < n && tag.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(tag.charAt(i))) {
                    i++;
                }
                if (i < n && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
                    char q = tag.charAt(i);
                    int close = tag.indexOf(q, i + 1);
                    if (close < 0) {
                        close = n;
                    }
                    value = tag.substring(i + 1, close);
                    i = close + 1;
                } else {
                    int s = i;
                    while (i < n && !Character.isWhitespace(tag.charAt(i))) {
                        i++;
                    }
                    value = tag.substring(s, i);
                }
            }
            attrs.put(key, decode(value));
        }
        return attrs;
    }

    static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi;
            if (c == '&' && (semi = s.indexOf(';', i)) > i && semi - i < 10) {
                String e = s.substring(i + 1, semi);
                String r = null;
                if (e.startsWith("#x") || e.startsWith("#X")) {
                    try {
                        r = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
                    } catch (NumberFormatException ignored) {
                    }
                } else if (e.startsWith("#")) {
                    try {
                        r = String.valueOf((char) Integer.parseInt(e.substring(1)));
                    } catch (NumberFormatException ignored) {
                    }
                } else if (e.equals("amp")) {
                    r = "&";
                } else if (e.equals("lt")) {
                    r = "<";
                } else if (e.equals("gt")) {
                    r = ">";
                } else if (e.equals("quot")) {
                    r = "\"";
                } else if (e.equals("apos")) {
                    r = "'";
                } else if (e.equals("nbsp")) {
                    r = " ";
                }
                if (r != null) {
                    b.append(r);
                    i = semi + 1;
                    continue;
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }

    private static final String BLOCKS = " p div br h1 h2 h3 h4 h5 h6 li tr table ul ol dl dt dd form hr blockquote pre center card body title ";

    private static boolean isBlock(String name) {
        return BLOCKS.indexOf(" " + name + " ") >= 0;
    }

    private void startTag(String name, Map<String, String> attrs) {
        if (isBlock(name)) {
            newLine();
        }
        if (name.equals("title")) {
            inTitle = true;
        } else if (name.equals("card") && title.length() == 0 && attrs.get("title") != null) {
            title = attrs.get("title");
        } else if (name.equals("b") || name.equals("strong") || name.equals("th") || name.matches("h[1-6]")) {
            bold++;
        } else if (name.equals("i") || name.equals("em")) {
            italic++;
        } else if (name.equals("u")) {
            underline++;
        } else if (name.equals("a") && attrs.get("href") != null) {
            link = nextId++;
            page.links.put(Integer.valueOf(link), resolve(attrs.get("href")));
        } else if (name.equals("img")) {
            picture(attrs);
        } else if (name.equals("form")) {
            endTag("form");
            form = new Form();
            form.action = resolve(attrs.containsKey("action") ? attrs.get("action") : "");
            form.method = "post".equalsIgnoreCase(attrs.get("method")) ? "POST" : "GET";
        } else if (name.equals("input")) {
            input(attrs);
        } else if (name.equals("select")) {
            select = field("select", attrs.get("name"), null);
            select.id = nextId++;
        } else if (name.equals("option") && select != null) {
            endTag("option");
            optionText = new StringBuilder();
            optionValue = attrs.get("value");
            optionSelected = attrs.containsKey("selected");
        } else if (name.equals("textarea")) {
            textarea = field("textarea", attrs.get("name"), "");
            textarea.id = nextId++;
        }
    }

    private void endTag(String name) {
        if (name.equals("title")) {
            inTitle = false;
        } else if (name.equals("b") || name.equals("strong") || name.equals("th") || name.matches("h[1-6]")) {
            bold = Math.max(0, bold - 1);
        } else if (name.equals("i") || name.equals("em")) {
            italic = Math.max(0, italic - 1);
        } else if (name.equals("u")) {
            underline = Math.max(0, underline - 1);
        } else if (name.equals("a")) {
            link = -1;
        } else if (name.equals("option") && optionText != null) {
            String label = optionText.toString().trim().replaceAll("\\s+", " ");
            select.options.add(label);
            select.values.add(optionValue == null ? label : optionValue);
            if (optionSelected) {
                select.selected = select.options.size() - 1;
            }
            optionText = null;
        } else if (name.equals("select") && select != null) {
            endTag("option");
            Field f = select;
            select = null;
            String widest = "";
            for (String o : f.options) {
                if (o.length() > widest.length()) {
                    widest = o;
                }
            }
            int w = Math.min(pageWidth - 2 * MARGIN, metrics.width(widest) + 24);
            int h = metrics.height + 6;
            place(w, h);
            page.fields.put(Integer.valueOf(f.id), f);
            Record r = new Record();
            try {
                r.out.writeInt(f.id);
                r.out.writeShort(x - w);
                r.out.writeInt(y);
                r.out.writeShort(w);
                r.out.writeShort(h);
                r.out.writeShort(f.options.size());
                for (String o : f.options) {
                    r.out.writeUTF(o);
                }
                r.out.writeShort(f.selected);
                r.out.writeByte(0);
                r.writeTo(new DataOutputStream(items), 67, false);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else if (name.equals("textarea") && textarea != null) {
            Field f = textarea;
            textarea = null;
            box(f, 0, f.value);
        } else if (name.equals("form")) {
            form = null;
        }
        if (isBlock(name)) {
            newLine();
        }
    }

    // ------------------------------------------------------------------ fields

    private Field field(String kind, String name, String value) {
        Field f = new Field();
        f.kind = kind;
        f.name = name;
        f.value = value;
        f.form = form;
        if (form != null) {
            form.fields.add(f);
        }
        return f;
    }

    private void input(Map<String, String> attrs) {
        String type = attrs.containsKey("type") ? attrs.get("type").toLowerCase() : "text";
        String value = attrs.containsKey("value") ? attrs.get("value") : null;
        Field f = field(type, attrs.get("name"), value);
        if (type.equals("hidden")) {
            return;
        }
        if (type.equals("checkbox") || type.equals("radio")) {
            f.checked = attrs.containsKey("checked");
            if (f.value == null) {
                f.value = "on";
            }
            if (type.equals("radio")) {
                String key = System.identityHashCode(form) + "/" + f.name;
                Integer group = radioGroupOf.get(key);
                if (group == null) {
                    group = Integer.valueOf(++radioGroups);
                    radioGroupOf.put(key, group);
                }
                f.id = (group.intValue() << 16) | (nextId++ & 0xffff);
            } else {
                f.id = nextId++;
            }
            page.fields.put(Integer.valueOf(f.id), f);
            int side = metrics.height;
            place(side, side);
            checkbox(f, type.equals("radio") ? 4 : 3, side);
            return;
        }
        f.id = nextId++;
        if (type.equals("submit") || type.equals("image") || type.equals("button") || type.equals("reset")) {
            String label = value != null ? value : (type.equals("image") && attrs.get("alt") != null ? attrs.get("alt") : "Submit");
            box(f, 6, label);
            return;
        }
        if (f.value == null) {
            f.value = "";
        }
        int max = -1;
        try {
            max = Integer.parseInt(attrs.get("maxlength"));
        } catch (Exception e) {
        }
        box(f, type.equals("password") ? 1 : 0, f.value, max);
    }

    private void box(Field f, int type, String value) {
        box(f, type, value, -1);
    }

    /** A text field (0), password field (1) or button (6) record. */
    private void box(Field f, int type, String value, int max) {
        if (f.id < 0) {
            f.id = nextId++;
        }
        page.fields.put(Integer.valueOf(f.id), f);
        int w = type == 6 ? metrics.width(value) + 12 : Math.min(pageWidth - 2 * MARGIN, Math.max(60, metrics.wide * 10));
        int h = metrics.height + 6;
        place(w, h);
        Record r = new Record();
        try {
            r.out.writeInt(f.id);
            r.out.writeByte(type);
            r.out.writeShort(x - w);
            r.out.writeInt(y);
            r.out.writeShort(w);
            r.out.writeShort(h);
            r.out.writeUTF(value);
            if (max > 0) {
                r.out.writeByte(0);
                r.out.writeShort(max);
            }
            r.writeTo(new DataOutputStream(items), 66, false);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkbox(Field f, int type, int side) {
        Record r = new Record();
        try {
            r.out.writeInt(f.id);
            r.out.writeByte(type);
            r.out.writeShort(x - side);
            r.out.writeInt(y);
            r.out.writeShort(side);
            r.out.writeShort(side);
            r.out.writeUTF(f.checked ? "1" : "0");
            r.writeTo(new DataOutputStream(items), 66, false);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A picture at its own size: a record 69 (70 in a link, with the link's id) whose id the
     * picture section brings the picture's bytes under; its alt text when it can't be had.
     */
    private void picture(Map<String, String> attrs) {
        byte[] data = attrs.get("src") == null ? new byte[0] : GatewayServer.picture(page.url, attrs.get("src"));
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
        }
        if (image == null) {
            String alt = attrs.get("alt");
            if (alt != null && alt.length() > 0) {
                text("[" + alt + "]");
            }
            return;
        }
        int id = nextId++;
        pictures.put(Integer.valueOf(id), data);
        place(image.getWidth(), image.getHeight());
        Record r = new Record();
        try {
            r.out.writeInt(id);
            if (link >= 0) {
                r.out.writeInt(link);
            }
            r.out.writeShort(x - image.getWidth());
            r.out.writeInt(y);
            r.out.writeShort(image.getWidth());
            r.out.writeShort(image.getHeight());
            r.out.writeInt(0);
            r.writeTo(new DataOutputStream(items), link >= 0 ? 70 : 69, false);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ flow

    private void text(String s) {
        if (inTitle) {
            title = (title + s).trim().replaceAll("\\s+", " ");
            return;
        }
        if (optionText != null) {
            optionText.append(s);
            return;
        }
        if (textarea != null) {
            textarea.value = textarea.value + s;
            return;
        }
        if (select != null) {
            return;
        }
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                space = true;
                i++;
                continue;
            }
            int j = i;
            while (j < s.length() && !Character.isWhitespace(s.charAt(j))) {
                j++;
            }
            word(s.substring(i, j));
            i = j;
        }
    }

    private int flag() {
        if (underline > 0 || link >= 0) {
            return bold > 0 ? 1 : (link >= 0 ? 0 : 20);
        }
        if (bold > 0 && italic > 0) {
            return 3;
        }
        return bold > 0 ? 1 : (italic > 0 ? 2 : 0);
    }

    private void word(String w) {
        int flag = flag();
        boolean sameRun = run != null && runFlag == flag && runLink == link;
        String piece = (space && x > MARGIN ? " " : "") + w;
        int width = metrics.width(piece);
        if (x + width > pageWidth - MARGIN && x > MARGIN) {
            newLine();
            piece = w;
            width = metrics.width(piece);
            sameRun = false;
        }
        lineHeight = Math.max(lineHeight, metrics.height);
        // a word wider than the whole line is cut
        while (x + width > pageWidth - MARGIN && piece.length() > 1) {
            int k = piece.length() - 1;
            while (k > 1 && x + metrics.width(piece.substring(0, k)) > pageWidth - MARGIN) {
                k--;
            }
            startRun(flag, sameRun);
            run.append(piece.substring(0, k));
            x += metrics.width(piece.substring(0, k));
            newLine();
            lineHeight = metrics.height;
            piece = piece.substring(k);
            width = metrics.width(piece);
            sameRun = false;
        }
        startRun(flag, sameRun);
        run.append(piece);
        x += width;
        lineHeight = Math.max(lineHeight, metrics.height);
        space = false;
    }

    private void startRun(int flag, boolean same) {
        if (!same || run == null) {
            flushRun();
            run = new StringBuilder();
            runX = x;
            runFlag = flag;
            runLink = link;
        }
    }

    private void flushRun() {
        if (run == null) {
            return;
        }
        String text = run.toString();
        run = null;
        Record r = new Record();
        try {
            r.out.writeShort(runX);
            r.out.writeInt(y);
            r.out.writeShort(metrics.width(text));
            r.out.writeShort(metrics.height);
            r.out.writeByte(runFlag);
            r.out.writeInt(runLink >= 0 ? LINK_COLOR : TEXT_COLOR);
            r.out.writeUTF(text);
            if (runLink >= 0) {
                r.out.writeInt(runLink);
            }
            r.writeTo(new DataOutputStream(items), runLink >= 0 ? 65 : 64, false);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Places a box of w x h at the flow position (after a space), wrapping first if it does not fit. */
    private void place(int w, int h) {
        flushRun();
        int gap = x > MARGIN ? metrics.width(' ') : 0;
        if (x + gap + w > pageWidth - MARGIN && x > MARGIN) {
            newLine();
            gap = 0;
        }
        x += gap + w;
        lineHeight = Math.max(lineHeight, h);
        space = true;
    }

    private void newLine() {
        flushRun();
        if (x > MARGIN || lineHeight > 0) {
            y += lineHeight + 2;
        }
        x = MARGIN;
        lineHeight = 0;
        space = false;
    }

    private String resolve(String href) {
        try {
            return URI.create(page.url).resolve(href.trim().replace(" ", "%20")).toString();
        } catch (Exception e) {
            return href;
        }
    }
}
