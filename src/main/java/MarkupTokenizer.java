import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Pull tokenizer for the HTML and WML markup of pages loaded directly. parse(Reader) sets the
 * document; next() then returns one event after the other: START_TAG, TEXT, END_TAG and finally
 * END_DOCUMENT. During an event the getters of MarkupParser describe it: the element name (in
 * lower case), its attributes (names in lower case, values with character references decoded)
 * and the text.
 *
 * The events are balanced: every START_TAG gets its END_TAG, as a handler that keeps a stack of
 * open tags needs. Empty elements (br, img, input, ...) and "<x/>" are closed at once, an end tag
 * closes the elements still open inside its element, an end tag without an open element is
 * dropped, some elements close their open sibling (li, option, tr, td, th, dt, dd, and blocks
 * close a p), and the end of the document closes what is still open. Comments, declarations and
 * processing instructions are skipped; the content of script and style is raw text, that of
 * textarea and title text without tags. Runs of white space in text become one space, except
 * inside pre, and text of white space only is dropped.
 */
public final class MarkupTokenizer implements MarkupParser {
    /**
     * getEventType returns END_DOCUMENT again on every call to next after the end has been
     * reached.
     */
    public static final int END_DOCUMENT = 0;
    public static final int START_TAG = 1;
    public static final int END_TAG = 2;
    public static final int TEXT = 3;

    /**
     * These elements have no content: each START_TAG is followed at once by its END_TAG.
     */
    private static final String[] EMPTY = { "br", "img", "input", "hr", "meta", "link", "base", "basefont", "param",
            "area", "col", "frame", "wbr", "embed", "keygen", "source", "isindex" };
    /**
     * Starting one of these closes an open p, but not across an enclosing td or th.
     */
    private static final String[] CLOSES_P = { "p", "div", "ul", "ol", "dl", "table", "form", "pre", "blockquote",
            "h1", "h2", "h3", "h4", "h5", "h6", "hr", "center", "address", "fieldset", "menu", "dir" };
    /**
     * ENTITY_NAMES[k] decodes to ENTITY_CHARS[k], so both arrays must keep the same length and
     * order.
     */
    private static final String[] ENTITY_NAMES = { "amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg",
            "middot", "laquo", "raquo", "hellip", "mdash", "ndash", "lsquo", "rsquo", "ldquo", "rdquo", "bull",
            "trade", "yen", "euro", "pound", "cent", "sect", "deg", "plusmn", "times", "divide", "para", "shy",
            "iexcl", "iquest", "uarr", "darr", "larr", "rarr" };
    private static final char[] ENTITY_CHARS = { '&', '<', '>', '"', '\'', ' ', '\u00a9', '\u00ae', '\u00b7',
            '\u00ab', '\u00bb', '\u2026', '\u2014', '\u2013', '\u2018', '\u2019', '\u201c', '\u201d', '\u2022',
            '\u2122', '\u00a5', '\u20ac', '\u00a3', '\u00a2', '\u00a7', '\u00b0', '\u00b1', '\u00d7', '\u00f7',
            '\u00b6', '\u00ad', '\u00a1', '\u00bf', '\u2191', '\u2193', '\u2190', '\u2192' };

    private Reader in;
    private final char[] buffer = new char[2048];
    private int bufPos = 0;
    private int bufLen = 0;
    private boolean inputEnded = false;

    /** Open elements, innermost last. */
    private final Vector open = new Vector();
    /** Events found but not yet returned: each an Object[] {Integer type, name, text, names, values}. */
    private final Vector queue = new Vector();

    private int type = END_DOCUMENT;
    private String name;
    private String value;
    private String rawText;
    private String[] attrNames = new String[0];
    private String[] attrValues = new String[0];
    private int depth = 0;

    /**
     * When set, the next scan reads everything up to the end tag of this element as one text.
     */
    private String rawTextEnd;
    private boolean rawTextDecoded;

    public final void parse(Reader in) {
        this.in = in;
        bufPos = 0;
        bufLen = 0;
        inputEnded = false;
        open.removeAllElements();
        queue.removeAllElements();
        type = END_DOCUMENT;
        name = null;
        value = null;
        rawText = null;
        depth = 0;
        rawTextEnd = null;
    }

    /**
     * Moves to the next event and returns its type.
     */
    public final int next() throws IOException {
        // A scan may queue nothing (a comment, or white-space-only text), hence the loop.
        while (queue.size() == 0) {
            if (!scan()) {
                // At the end of the input, each element still open gets its END_TAG before
                // END_DOCUMENT.
                while (open.size() > 0) {
                    closeTop();
                }
                if (queue.size() == 0) {
                    type = END_DOCUMENT;
                    name = null;
                    value = null;
                    return type;
                }
            }
        }
        // The layout of ev is {type, name, text as written, value, attribute names, attribute
        // values, depth}.
        Object[] ev = (Object[]) queue.elementAt(0);
        queue.removeElementAt(0);
        type = ((Integer) ev[0]).intValue();
        name = (String) ev[1];
        rawText = (String) ev[2];
        value = ev[3] == null ? null : (String) ev[3];
        // Events other than START_TAG get empty arrays, so getCount is 0 for them.
        attrNames = ev[4] == null ? new String[0] : (String[]) ev[4];
        attrValues = ev[5] == null ? new String[0] : (String[]) ev[5];
        depth = ((Integer) ev[6]).intValue();
        return type;
    }

    public final int getEventType() {
        return type;
    }

    public final String getElementName() {
        return name;
    }

    /** The text of a TEXT event: references decoded, white space collapsed. */
    public final String getValue() {
        return value;
    }

    public final int getCount() {
        return attrNames.length;
    }

    /**
     * p must lie in 0 .. getCount() - 1.
     */
    public final String getItemAt(int p) {
        return attrNames[p];
    }

    public final String getTextAt(int p) {
        return attrValues[p];
    }

    /** The length of the text of a TEXT event, 0 for other events. */
    public final int getLength() {
        return value == null ? 0 : value.length();
    }

    /** The number of elements open around the current event (a START_TAG counts itself). */
    public final int getDepth() {
        return depth;
    }

    /** The text of a TEXT event as it stood in the document (references decoded). */
    public final String getCurrentText() {
        return rawText;
    }

    // ------------------------------------------------------------------ scanning

    private int peek() throws IOException {
        if (bufPos >= bufLen) {
            if (inputEnded || in == null) {
                return -1;
            }
            int n = in.read(buffer, 0, buffer.length);
            // The end is remembered, so in is not read again after it returns nothing.
            if (n <= 0) {
                inputEnded = true;
                return -1;
            }
            bufPos = 0;
            bufLen = n;
        }
        return buffer[bufPos];
    }

    private int read() throws IOException {
        int c = peek();
        if (c >= 0) {
            bufPos++;
        }
        return c;
    }

    /**
     * Only ASCII white space counts here; a no-break space from &nbsp; is never treated as a
     * space.
     */
    private static boolean isSpace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
    }

    /**
     * Names are ASCII only, so any other character ends a name.
     */
    private static boolean isNameChar(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                || c == ':' || c == '.';
    }

    /**
     * Reads one piece of markup and queues its events. Returns false at the end of the input.
     */
    private boolean scan() throws IOException {
        // The raw text of script, style, textarea or title is read before anything else.
        if (rawTextEnd != null) {
            scanRawText();
            return true;
        }
        int c = peek();
        if (c < 0) {
            return false;
        }
        if (c != '<') {
            scanText();
            return true;
        }
        read();
        c = peek();
        // "<!--" starts a comment and "<![CDATA[" starts literal text; any other "<!" is skipped
        // up to the next '>'.
        if (c == '!') {
            read();
            if (peek() == '-') {
                read();
                if (peek() == '-') {
                    read();
                    skipPast("-->");
                    return true;
                }
            } else if (peek() == '[') {
                read();
                if (matchWord("CDATA[")) {
                    StringBuffer sb = new StringBuffer();
                    readUntil("]]>", sb);
                    // CDATA text keeps its references as written, but its spaces are still
                    // collapsed outside pre.
                    queueText(sb.toString(), false);
                    return true;
                }
            }
            skipPast(">");
            return true;
        }
        if (c == '?') {
            skipPast(">");
            return true;
        }
        if (c == '/') {
            read();
            // "</>" or "</ p>" gives an empty name and so no event.
            String tag = readName();
            skipPast(">");
            if (tag.length() > 0) {
                endTag(tag);
            }
            return true;
        }
        // Only a letter opens a tag: "< b" or "<1" stays text.
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            scanStartTag();
            return true;
        }
        // A '<' that opens no markup is text.
        StringBuffer sb = new StringBuffer("<");
        readText(sb);
        queueText(sb.toString(), true);
        return true;
    }

    private void scanText() throws IOException {
        StringBuffer sb = new StringBuffer();
        readText(sb);
        queueText(sb.toString(), true);
    }

    private void readText(StringBuffer sb) throws IOException {
        int c;
        while ((c = peek()) >= 0 && c != '<') {
            sb.append((char) read());
        }
    }

    private String readName() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = peek()) >= 0 && isNameChar(c)) {
            sb.append((char) read());
        }
        return sb.toString().toLowerCase();
    }

    private void skipSpace() throws IOException {
        while (isSpace(peek())) {
            read();
        }
    }

    /** True, and the word consumed, if the input goes on with word (ASCII, exact case). */
    private boolean matchWord(String word) throws IOException {
        for (int i = 0; i < word.length(); i++) {
            if (peek() != word.charAt(i)) {
                return false;
            }
            read();
        }
        return true;
    }

    private void skipPast(String end) throws IOException {
        readUntil(end, null);
    }

    /**
     * Reads up to and past end, appending what comes before it to sb (if not null). With
     * ignoreCase the input is compared with end (given in lower case) ignoring case.
     */
    private boolean readUntil(String end, StringBuffer sb, boolean ignoreCase) throws IOException {
        // When only skipping, acc is still needed to spot the end string.
        StringBuffer acc = sb != null ? sb : new StringBuffer();
        int start = acc.length();
        int el = end.length();
        int c;
        while ((c = read()) >= 0) {
            acc.append((char) c);
            int n = acc.length();
            if (n - start >= el) {
                boolean found = true;
                for (int i = 0; i < el && found; i++) {
                    char a = acc.charAt(n - el + i);
                    found = (ignoreCase ? Character.toLowerCase(a) : a) == end.charAt(i);
                }
                if (found) {
                    acc.setLength(n - el);
                    return true;
                }
            }
            // While skipping, only the last el characters are kept, which is enough for an end
            // string that has started to arrive. A long comment never holds more than 257
            // characters.
            if (sb == null && n > 256) {
                String tail = acc.toString().substring(n - el);
                acc.setLength(0);
                acc.append(tail);
            }
        }
        // At the end of the input, sb holds everything read, with no end string found.
        return false;
    }

    private void readUntil(String end, StringBuffer sb) throws IOException {
        readUntil(end, sb, false);
    }

    private void scanStartTag() throws IOException {
        String tag = readName();
        Vector names = new Vector();
        Vector values = new Vector();
        boolean selfClosing = false;
        while (true) {
            skipSpace();
            int c = peek();
            if (c < 0) {
                break;
            }
            if (c == '>') {
                read();
                break;
            }
            // A '/' not followed by '>' is ignored, as in "<a / href=x>".
            if (c == '/') {
                read();
                if (peek() == '>') {
                    read();
                    selfClosing = true;
                    break;
                }
                continue;
            }
            String attr = readName();
            // A stray character such as a quote or a non-ASCII letter is dropped, so the loop
            // always moves on.
            if (attr.length() == 0) {
                // Not a name character: skip it.
                read();
                continue;
            }
            skipSpace();
            String val = "";
            // An attribute without '=' gets the value "", as in "<input checked>".
            if (peek() == '=') {
                read();
                skipSpace();
                int q = peek();
                StringBuffer sb = new StringBuffer();
                if (q == '"' || q == '\'') {
                    read();
                    // A quoted value may hold spaces and '>'. An unclosed quote runs to the end of
                    // the input.
                    while ((c = read()) >= 0 && c != q) {
                        sb.append((char) c);
                    }
                } else {
                    // An unquoted value stops only at space or '>'. For example, "<a href=x/>"
                    // gives the value "x/" and is not self-closing.
                    while ((c = peek()) >= 0 && !isSpace(c) && c != '>') {
                        sb.append((char) read());
                    }
                }
                // Values have their references decoded, but their white space is kept.
                val = decode(sb.toString(), false);
            }
            // For a repeated attribute, the first one wins.
            if (names.indexOf(attr) < 0) {
                names.addElement(attr);
                values.addElement(val);
            }
        }
        String[] n = new String[names.size()];
        String[] v = new String[values.size()];
        names.copyInto(n);
        values.copyInto(v);
        startTag(tag, n, v, selfClosing);
    }

    private void scanRawText() throws IOException {
        StringBuffer sb = new StringBuffer();
        String tag = rawTextEnd;
        rawTextEnd = null;
        // The end tag is found ignoring case, e.g. "</SCRIPT>". Without one, the rest of the input
        // becomes the text.
        if (readUntil("</" + tag, sb, true)) {
            skipPast(">");
        }
        if (sb.length() > 0) {
            queueText(sb.toString(), rawTextDecoded);
        }
        // The raw-text element is still open, so it is closed here in every case.
        endTag(tag);
    }

    // ------------------------------------------------------------------ balancing

    private void startTag(String tag, String[] names, String[] values, boolean selfClosing) {
        // The implied closings happen before the push, so the closed siblings get their END_TAGs
        // before this START_TAG.
        if (tag.equals("li")) {
            closeSibling("li", "ul", "ol");
        } else if (tag.equals("option") || tag.equals("optgroup")) {
            closeSibling("option", "select", null);
        } else if (tag.equals("tr")) {
            closeSibling("tr", "table", null);
        } else if (tag.equals("td") || tag.equals("th")) {
            // A new cell closes an open td or th, but only within the same row or table.
            closeSibling("td", "tr", "table");
            closeSibling("th", "tr", "table");
        } else if (tag.equals("dt") || tag.equals("dd")) {
            closeSibling("dt", "dl", null);
            closeSibling("dd", "dl", null);
        }
        if (contains(CLOSES_P, tag)) {
            closeSibling("p", "td", "th");
        }
        open.addElement(tag);
        // The depth is taken after the push, so a START_TAG counts itself. closeTop takes the
        // depth before the pop, so an END_TAG has the same depth as its START_TAG.
        queue.addElement(new Object[] { new Integer(START_TAG), tag, null, null, names, values,
                new Integer(open.size()) });
        // A self-closing "<script/>" is closed here and so gets no raw text.
        if (selfClosing || contains(EMPTY, tag)) {
            closeTop();
        } else if (tag.equals("script") || tag.equals("style")) {
            rawTextEnd = tag;
            rawTextDecoded = false;
        } else if (tag.equals("textarea") || tag.equals("title")) {
            rawTextEnd = tag;
            rawTextDecoded = true;
        }
    }

    /**
     * Closes the nearest open element named tag, with what is open inside it, unless an element
     * named stop1 or stop2 comes first.
     */
    private void closeSibling(String tag, String stop1, String stop2) {
        for (int i = open.size() - 1; i >= 0; i--) {
            String o = (String) open.elementAt(i);
            if (o.equals(tag)) {
                // The elements open inside it are closed too, innermost first, each with its
                // END_TAG.
                while (open.size() > i) {
                    closeTop();
                }
                return;
            }
            if (o.equals(stop1) || o.equals(stop2)) {
                return;
            }
        }
    }

    private void endTag(String tag) {
        // The nearest open element of that name is closed. An end tag matching no open element is
        // dropped.
        int i = open.lastIndexOf(tag);
        if (i < 0) {
            return;
        }
        while (open.size() > i) {
            closeTop();
        }
    }

    private void closeTop() {
        String tag = (String) open.elementAt(open.size() - 1);
        queue.addElement(new Object[] { new Integer(END_TAG), tag, null, null, null, null, new Integer(open.size()) });
        open.removeElementAt(open.size() - 1);
    }

    private void queueText(String raw, boolean decodeRefs) {
        String decoded = decodeRefs ? decode(raw, false) : raw;
        // getCurrentText keeps the spacing and getValue collapses it. Inside any open pre, both
        // are the same.
        String text = open.contains("pre") ? decoded : (decodeRefs ? decode(raw, true) : collapse(raw));
        boolean blank = true;
        for (int i = 0; i < text.length() && blank; i++) {
            blank = isSpace(text.charAt(i));
        }
        // Text of white space only is dropped, even inside pre.
        if (blank) {
            return;
        }
        queue.addElement(new Object[] { new Integer(TEXT), null, decoded, text, null, null, new Integer(open.size()) });
    }

    private static boolean contains(String[] list, String s) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(s)) {
                return true;
            }
        }
        return false;
    }

    private static String collapse(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isSpace(c)) {
                if (!space) {
                    sb.append(' ');
                }
                space = true;
            } else {
                sb.append(c);
                space = false;
            }
        }
        return sb.toString();
    }

    /**
     * Decodes the character references (&name; &#n; &#xh;) of s; with collapseSpace, runs of white
     * space in the source become one space first (a space from &nbsp; stays).
     */
    public static String decode(String s, boolean collapseSpace) {
        if (s.indexOf('&') < 0) {
            return collapseSpace ? collapse(s) : s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        boolean space = false;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // White space is collapsed before references are decoded, so a space produced by a
            // reference is never merged.
            if (collapseSpace && isSpace(c)) {
                if (!space) {
                    sb.append(' ');
                }
                space = true;
                continue;
            }
            space = false;
            if (c == '&') {
                int semi = s.indexOf(';', i + 1);
                // A name of 1 to 9 characters is needed between '&' and ';'. For example,
                // "&hellip;" has semi - i = 7. A '&' without a near ';' stays as written.
                if (semi > i + 1 && semi - i <= 10) {
                    String ref = s.substring(i + 1, semi);
                    int ch = -1;
                    if (ref.charAt(0) == '#') {
                        try {
                            if (ref.length() > 1 && (ref.charAt(1) == 'x' || ref.charAt(1) == 'X')) {
                                ch = Integer.parseInt(ref.substring(2), 16);
                            } else {
                                ch = Integer.parseInt(ref.substring(1));
                            }
                        } catch (NumberFormatException e) {
                            ch = -1;
                        }
                        // Values that do not fit in one char, negative numbers and empty numbers
                        // such as "&#;" stay as written.
                        if (ch > 0xffff) {
                            ch = -1;
                        }
                    } else {
                        // Names are case-sensitive: "&AMP;" stays as written.
                        for (int k = 0; k < ENTITY_NAMES.length; k++) {
                            if (ENTITY_NAMES[k].equals(ref)) {
                                ch = ENTITY_CHARS[k];
                                break;
                            }
                        }
                    }
                    if (ch >= 0) {
                        sb.append((char) ch);
                        // The loop's i++ then steps past the ';'.
                        i = semi;
                        continue;
                    }
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
