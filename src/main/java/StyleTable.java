/**
 * The data of the style table AppUtil.styles: for every index a screen or item reads, the plainest
 * set that makes its role work (font, text colour, padding, focus highlight, a background or
 * border where the role needs one, the view of a container). Indices nothing reads stay plain.
 * <p>
 * Both themes come from the same table, the way the program switches them: a text colour is held
 * under key -17 together with two tweens named "lighton" and "lightoff" (Item.paint fires the one
 * of AppUtil.theme, and the tween puts the theme's colour into the style and the item), and a
 * background is a CompositeItem of the normal and the night painter, of which AppUtil.selectedIndex
 * (kept equal to the theme by AppUtil.applyTheme) picks one.
 */
final class StyleTable {

    // ------------------------------------------------------------------ attribute keys

    private static final int FOCUS = 1;
    private static final int VIEW = 39;
    private static final int MARGIN_LEFT = -2;
    private static final int MARGIN_RIGHT = -3;
    private static final int MARGIN_TOP = -4;
    private static final int MARGIN_BOTTOM = -5;
    /** Gap between the rows of a container (Item.borderLeft) and between items of a row. */
    private static final int ROW_GAP = -7;
    private static final int ITEM_GAP = -8;
    private static final int PAD_LEFT = -9;
    private static final int PAD_RIGHT = -10;
    private static final int PAD_TOP = -11;
    private static final int PAD_BOTTOM = -12;
    private static final int FONT_STYLE = -14;
    private static final int FONT_SIZE = -15;
    private static final int FONT_FACE = -16;
    private static final int COLOR = -17;
    /** A progress bar's colour, height, and 1 for a plain (not striped) bar. */
    private static final int BAR_COLOR = 18;
    private static final int BAR_HEIGHT = 20;
    private static final int BAR_PLAIN = 21;
    /** A container's column count and "equal" columns (FlowContainer). */
    private static final int COLUMNS = 4;
    private static final int COLUMN_WIDTHS = 5;
    /** A screen drawn over the screen it was opened from (dialogs). */
    private static final int OVERLAY = 116;
    /** The background takes in the item's label, which is drawn only then (Item.paint). */
    private static final int WITH_LABEL = 132;
    /** The scroll bar's width and thumb colour. */
    private static final int SCROLL_WIDTH = 119;
    private static final int SCROLL_COLOR = 120;
    /** The style of an address field's suggestion list. */
    private static final int SUGGESTIONS = 142;

    // ------------------------------------------------------------------ layout flags (lineHeight)

    /** Top, left. */
    private static final int LEFT = 0x10;
    /** Vertically centred and left, centred, right. */
    private static final int START = 0x31;
    private static final int CENTER = 0x33;
    private static final int RIGHT = 0x32;
    /** Vertically centred, filling the width (0x800). */
    private static final int ROW = 0x830;

    // ------------------------------------------------------------------ colours: {normal, night}

    private static final int[] SCREEN_BG = {0xFFFFFF, 0x1B1E23};
    private static final int[] TEXT = {0x000000, 0xD2D6DC};
    private static final int[] DIM_TEXT = {0x767C84, 0x7E858E};
    private static final int[] BAR_BG = {0x33475F, 0x000000};
    private static final int[] BAR_TEXT = {0xFFFFFF, 0x9AAABD};
    private static final int[] FOCUS_BG = {0xC6DBF5, 0x35506F};
    private static final int[] FOCUS_TEXT = {0x000000, 0xFFFFFF};
    private static final int[] POPUP_BG = {0xF2F4F7, 0x2A2F36};
    private static final int[] FIELD_BG = {0xFFFFFF, 0x2A2E35};
    private static final int[] TAB_BG = {0xE1E6ED, 0x24282E};
    private static final int[] LINK_TEXT = {0x1A4E9A, 0x7FB0E8};
    /** Frames and lines: a middle grey that shows on both backgrounds. */
    private static final int LINE = 0x7D8794;
    private static final int ACCENT = 0x3A78C8;

    private final AttributeSet[] table;

    private StyleTable(int count) {
        // count must be at least 265, one more than the largest index fill writes (264), or fill
        // throws ArrayIndexOutOfBoundsException.
        this.table = new AttributeSet[count];
    }

    /**
     * Builds the table of count entries; kind of each entry is its index.
     */
    static AttributeSet[] build(int count) {
        StyleTable t = new StyleTable(count);
        // Filled first, so the loop below only reaches entries that fill left empty.
        t.fill();
        for (int i = 0; i < count; i++) {
            if (t.table[i] == null) {
                // Every entry left empty becomes a plain set whose kind is its index, so the
                // returned table holds no null.
                AttributeSet plain = new AttributeSet((byte) 0);
                plain.kind = i;
                t.table[i] = plain;
            }
        }
        return t.table;
    }

    private void fill() {
        // shared pieces
        AttributeSet focus = make(-1, ROW, fill(FOCUS_BG), null, FOCUS_TEXT,
                new Object[] {pad(3, 3, 2, 2), small(0)});
        // focus and menuFocus are single objects set as the focus style of many entries, so a
        // change to either reaches all of them.
        AttributeSet menuFocus = make(-1, ROW, fill(FOCUS_BG), null, FOCUS_TEXT,
                new Object[] {pad(4, 4, 2, 2), small(0)});

        // A container's own focus style (key 1) is also the one its children without a focus
        // style of their own take, so containers keep their look when focused (plain) and the
        // rows carry the highlight (focus).
        AttributeSet plain = make(-1, 20, null, null, TEXT, new Object[] {pad(0, 0, 0, 0)});

        // screens (and the lists that share their style): the background
        int[] screens = {0, 95, 117, 143, 144, 145, 192, 196, 212, 231, 250};
        for (int i = 0; i < screens.length; i++) {
            // The kind passed to make equals the index the set is stored under, as for every put.
            table[screens[i]] = make(screens[i], 20, fill(SCREEN_BG), null, TEXT,
                    new Object[] {FOCUS_KEY, plain, pad(0, 0, 0, 0)});
        }
        // dialogs and the progress screen: a framed box over the dimmed screen under it
        int[] dialogs = {193, 194};
        for (int i = 0; i < dialogs.length; i++) {
            table[dialogs[i]] = make(dialogs[i], 20, fill(POPUP_BG), new RoundedBorder(LINE, 1, 6, 6), TEXT,
                    new Object[] {FOCUS_KEY, plain, OVERLAY_KEY, Boolean.TRUE, margin(8, 8, 36, 4), pad(4, 4, 4, 4)});
        }

        // the address and search screen: its field over the page it was opened from
        put(195, 20, null, null, TEXT, new Object[] {FOCUS_KEY, plain, OVERLAY_KEY, Boolean.TRUE, pad(2, 2, 2, 2)});

        // plain items: the fallback style, labels, messages
        put(48, 20, null, null, TEXT, new Object[] {small(0)});
        put(50, 20, null, null, TEXT, new Object[] {small(1)});
        put(52, ROW, fill(FOCUS_BG), null, FOCUS_TEXT, new Object[] {pad(3, 3, 2, 2), small(0)});
        put(51, 20, fill(FIELD_BG), new BorderShape2(LINE), TEXT, new Object[] {small(0), pad(2, 2, 0, 0)});
        // a message keeps its look when it takes the focus (a dialog focuses its only item)
        put(199, 20, null, null, TEXT, new Object[] {small(0), pad(2, 2, 2, 2)});
        table[199].put(FOCUS, table[199]);
        put(230, LEFT, null, new ColorUnderlineBorder(ACCENT), TEXT, new Object[] {small(1), pad(2, 2, 2, 3)});
        put(232, 20, null, null, DIM_TEXT, new Object[] {small(0)});
        put(146, 20, null, null, TEXT, new Object[] {small(1), pad(2, 2, 3, 1)});
        put(147, 20, null, null, TEXT, new Object[] {small(1), pad(2, 2, 3, 1)});
        put(190, 20, null, null, TEXT, new Object[] {small(1), pad(2, 2, 3, 1)});
        put(245, 20, null, null, TEXT, new Object[] {small(1)});
        put(205, CENTER, null, null, DIM_TEXT, new Object[] {small(0)});
        put(206, CENTER, null, null, LINK_TEXT, new Object[] {small(1)});
        put(208, CENTER, null, null, DIM_TEXT, new Object[] {small(1)});

        // the title bar
        put(49, ROW, fill(BAR_BG), null, BAR_TEXT, new Object[] {small(1), pad(3, 3, 2, 2)});

        // the soft-key bar, its three keys, the command list it opens and its entries
        put(53, ROW, fill(BAR_BG), null, BAR_TEXT, new Object[] {small(1), pad(0, 0, 0, 0)});
        put(59, START, null, null, BAR_TEXT, new Object[] {small(1), pad(3, 3, 2, 2)});
        put(61, RIGHT, null, null, BAR_TEXT, new Object[] {small(1), pad(3, 3, 2, 2)});
        put(63, CENTER, null, null, BAR_TEXT, new Object[] {small(1), pad(3, 3, 2, 2)});
        int[] menus = {65, 67, 68};
        for (int i = 0; i < menus.length; i++) {
            put(menus[i], 20, fill(POPUP_BG), new BorderShape2(LINE), TEXT, new Object[] {pad(1, 1, 1, 1), gaps(0)});
            // The list is its own focus style, so focusing it changes nothing; its entries carry
            // the highlight through menuFocus.
            table[menus[i]].put(FOCUS, table[menus[i]]);
        }
        int[] entries = {75, 78};
        for (int i = 0; i < entries.length; i++) {
            put(entries[i], ROW, null, null, TEXT, new Object[] {FOCUS_KEY, menuFocus, pad(4, 4, 2, 2), small(0)});
        }
        int[] disabled = {87, 91};
        for (int i = 0; i < disabled.length; i++) {
            put(disabled[i], ROW, null, null, DIM_TEXT, new Object[] {pad(4, 4, 2, 2), small(0)});
        }

        // list entries
        int[] rows = {1, 136, 150, 152, 154, 182, 186, 188, 210, 224, 248, 253};
        for (int i = 0; i < rows.length; i++) {
            put(rows[i], ROW, null, null, TEXT, new Object[] {FOCUS_KEY, focus, pad(3, 3, 2, 2), small(0)});
        }
        // (the start page's More button, drawn at the bottom right at its own width)
        put(180, 0x30, null, null, TEXT, new Object[] {FOCUS_KEY, make(-1, 0x30, fill(FOCUS_BG), null, FOCUS_TEXT,
                new Object[] {pad(3, 3, 2, 2), small(0)}), pad(3, 3, 2, 2), small(0)});
        put(130, ROW, null, null, TEXT, new Object[] {FOCUS_KEY, focus, pad(3, 3, 2, 2), small(0)});
        put(132, ROW, null, null, TEXT, new Object[] {FOCUS_KEY, focus, pad(3, 3, 2, 2), small(0)});
        put(233, ROW, null, new ColorUnderlineBorder(LINE), TEXT, new Object[] {FOCUS_KEY, focus, pad(3, 3, 2, 2), small(0)});
        put(235, ROW, null, new ColorUnderlineBorder(LINE), TEXT, new Object[] {FOCUS_KEY, focus, pad(3, 3, 2, 2), small(0)});

        // containers that only hold rows. The start page's two links (184) are two equal
        // columns, so that Down leaves the row; they and its address row (179; one column, as
        // the start page hides its Search entry) are on the screen colour to their edges (the
        // links' inset is a margin: a padding stays out of the colour), since the start page
        // repaints them by themselves.
        put(184, ROW, fill(SCREEN_BG), null, TEXT, new Object[] {FOCUS_KEY, plain, pad(0, 0, 0, 0), margin(1, 1, 1, 1), gaps(2),
            new Integer(COLUMNS), new Integer(2), new Integer(COLUMN_WIDTHS), "equal"});
        put(179, ROW, fill(SCREEN_BG), null, TEXT, new Object[] {FOCUS_KEY, plain, pad(0, 0, 0, 0), gaps(0)});
        int[] lists = {128, 185, 264};
        for (int i = 0; i < lists.length; i++) {
            put(lists[i], ROW, null, null, TEXT, new Object[] {FOCUS_KEY, plain, pad(0, 0, 0, 0), gaps(0)});
        }

        // input fields and the start page's address and search entries
        AttributeSet fieldFocus = make(-1, ROW, fill(FIELD_BG), new RoundedBorder(ACCENT, 2, 6, 6), TEXT,
                new Object[] {pad(3, 3, 2, 2), small(0)});
        // (an address field's suggestion list takes the style under key 142, which it changes)
        int[] fields = {168, 176, 217, 237, 239};
        for (int i = 0; i < fields.length; i++) {
            // Made anew for each field, as a field's list changes the set under key 142; one
            // shared set would carry one field's change to the others.
            AttributeSet suggestions = make(-1, ROW, fill(POPUP_BG), new BorderShape2(LINE), TEXT,
                    new Object[] {pad(1, 1, 1, 1), gaps(0)});
            // The list keeps its look when focused, as the menus do.
            suggestions.put(FOCUS, suggestions);
            put(fields[i], ROW, fill(FIELD_BG), new RoundedBorder(LINE, 1, 6, 6), TEXT,
                    new Object[] {FOCUS_KEY, fieldFocus, pad(4, 4, 3, 3), small(0), new Integer(SUGGESTIONS), suggestions});
        }
        // (the start page's Enter URL and Search entries, focused or not: Fire fires "gomax" on
        // them, "gomax-w" on screens wider than 240; the entry grows to the full width of its row,
        // and the end of the tween puts the editable address or search field in its place, as
        // DelayedAction does at a tween's end while the start page's field is maximized)
        int[] entriesToGrow = {156, 158};
        for (int i = 0; i < entriesToGrow.length; i++) {
            // Made inside the loop, so the two entries share no focus set and no tween objects.
            AttributeSet growFocus = make(-1, ROW, fill(FIELD_BG), new RoundedBorder(ACCENT, 2, 6, 6), TEXT,
                    new Object[] {pad(3, 3, 2, 2), small(0)}, grow());
            // Stored directly rather than through put, since put takes no tweens.
            table[entriesToGrow[i]] = make(entriesToGrow[i], ROW, fill(FIELD_BG), new RoundedBorder(LINE, 1, 6, 6), TEXT,
                    new Object[] {FOCUS_KEY, growFocus, pad(4, 4, 3, 3), small(0)}, grow());
        }
        put(175, 20, null, null, TEXT, new Object[] {small(0)});
        put(178, 20, null, null, TEXT, new Object[] {small(0)});
        put(170, ROW, fill(POPUP_BG), null, TEXT, new Object[] {pad(3, 3, 2, 2), small(0)});
        put(172, ROW, fill(TAB_BG), null, TEXT, new Object[] {pad(3, 3, 2, 2), small(0)});

        // tab bars of the start page and their labels: selected 99-104, the others 107-112
        put(97, ROW, fill(TAB_BG), new ColorUnderlineBorder(LINE), TEXT, new Object[] {pad(0, 0, 0, 0)});
        put(98, ROW, fill(TAB_BG), new ColorUnderlineBorder(LINE), TEXT, new Object[] {pad(0, 0, 0, 0)});
        // (ImageChooser takes the set of the theme, 99-100/103 and 107-108/111 normal, the others
        // night; a label reads its colour once, so each set holds its theme's colour only)
        for (int i = 99; i <= 104; i++) {
            // With only, both slots hold the one theme's colour, so lighton and lightoff leave it
            // unchanged: 101 gets TEXT[1] twice.
            int night = i == 101 || i == 102 || i == 104 ? 1 : 0;
            put(i, CENTER, fill(SCREEN_BG), new UnderlineStyle(ACCENT, ACCENT), only(TEXT, night),
                    new Object[] {small(1), pad(4, 4, 2, 1)});
        }
        for (int i = 107; i <= 112; i++) {
            int night = i == 109 || i == 110 || i == 112 ? 1 : 0;
            put(i, CENTER, null, null, only(DIM_TEXT, night), new Object[] {small(0), pad(4, 4, 2, 2)});
        }

        // the scroll bar: a thin grey thumb on the tab colour
        put(22, 20, fill(TAB_BG), null, null, new Object[] {new Integer(SCROLL_WIDTH), new SizeSpec(3),
            new Integer(SCROLL_COLOR), new Integer(0x8A94A0), pad(0, 0, 0, 0)});

        // a page a start-page link opens (BrowserPage2.openUrl: a web page, laid out by its DocumentView)
        put(138, 20, fill(SCREEN_BG), null, TEXT, new Object[] {VIEW_KEY, new DocumentView(), FOCUS_KEY, plain, pad(2, 2, 2, 2), gaps(1)});
        put(139, 20, null, null, TEXT, new Object[] {FOCUS_KEY, focus, small(0), pad(1, 1, 1, 1)});

        // a web page (Context): DocumentView lays out and paints it
        put(215, 20, null, null, TEXT, new Object[] {VIEW_KEY, new DocumentView(), pad(0, 0, 0, 0), gaps(0)});
        table[215].put(FOCUS, table[215]);

        // the window strip and the window tabs
        put(118, ROW, fill(BAR_BG), null, BAR_TEXT, new Object[] {VIEW_KEY, new ScrollStripItem(), pad(0, 0, 0, 0)});
        put(119, ROW, fill(BAR_BG), null, BAR_TEXT, new Object[] {VIEW_KEY, new ScrollStripItem(), pad(0, 0, 0, 0)});
        put(120, ROW, fill(BAR_BG), null, BAR_TEXT, new Object[] {VIEW_KEY, new ScrollStripItem(), pad(0, 0, 0, 0)});
        put(121, ROW, fill(BAR_BG), null, BAR_TEXT, new Object[] {VIEW_KEY, new ScrollStripItem(), pad(0, 0, 0, 0)});
        // (the tabs sit in the window strip, which has the title bar's colours; the shown window's
        // tab is bold and underlined)
        AttributeSet tabFocus = make(-1, CENTER, null, new ColorUnderlineBorder(ACCENT), BAR_TEXT,
                new Object[] {small(1), pad(3, 3, 2, 1)});
        put(124, CENTER, null, null, BAR_TEXT, new Object[] {FOCUS_KEY, tabFocus, small(0), pad(3, 3, 2, 2)});
        put(125, CENTER, null, null, BAR_TEXT, new Object[] {FOCUS_KEY, tabFocus, small(0), pad(3, 3, 2, 2)});

        // progress bars: the page load bar per theme, the connection item per theme, spinners
        put(164, ROW, null, null, TEXT, new Object[] {small(0), BAR_COLOR_KEY, new Integer(ACCENT), BAR_PLAIN_KEY, new Integer(1)});
        put(165, ROW, null, null, TEXT, new Object[] {small(0), BAR_COLOR_KEY, new Integer(0x4F7FB8), BAR_PLAIN_KEY, new Integer(1)});
        // TransferTask reads AppUtil.styles[226 + AppUtil.theme], so 226 must stay the normal
        // display and 227 the night one, next to each other.
        put(226, ROW, null, new BorderShape2(LINE), TEXT, new Object[] {small(0), BAR_COLOR_KEY, new Integer(ACCENT), BAR_PLAIN_KEY, new Integer(1), pad(1, 1, 1, 1)});
        put(227, ROW, null, new BorderShape2(LINE), TEXT, new Object[] {small(0), BAR_COLOR_KEY, new Integer(0x4F7FB8), BAR_PLAIN_KEY, new Integer(1), pad(1, 1, 1, 1)});
        put(228, CENTER, fill(POPUP_BG), new RoundedBorder(LINE, 1, 6, 6), TEXT, new Object[] {small(0), pad(4, 4, 2, 2)});
        put(229, CENTER, fill(POPUP_BG), new RoundedBorder(LINE, 1, 6, 6), TEXT, new Object[] {small(0), pad(4, 4, 2, 2)});
        // (the long-press indicator and an item's busy indicator: a short bar, a third of the
        // width (layout flag 0x400), 6 pixels high)
        put(251, 0x410, null, null, TEXT, new Object[] {BAR_COLOR_KEY, new Integer(ACCENT), BAR_HEIGHT_KEY, new Integer(6)});
        put(254, 0x410, null, null, TEXT, new Object[] {BAR_COLOR_KEY, new Integer(ACCENT), BAR_HEIGHT_KEY, new Integer(6)});

        // the options bar (a row of three entries over the soft keys)
        put(242, ROW, fill(POPUP_BG), new EdgeBorder(LINE, LINE), TEXT, new Object[] {pad(1, 1, 1, 1)});
        table[242].put(FOCUS, table[242]);
        put(243, CENTER, null, null, TEXT, new Object[] {FOCUS_KEY, focus, small(0), pad(3, 3, 2, 2)});

        // the notice bubble
        put(247, CENTER, fill(POPUP_BG), new RoundedBorder(LINE, 1, 6, 6), TEXT, new Object[] {small(0), pad(5, 5, 4, 4)});

        // speed dial: rows of two cells
        put(201, ROW, null, null, TEXT, new Object[] {FOCUS_KEY, plain, pad(0, 0, 0, 0)});
        put(203, CENTER, fill(POPUP_BG), new BorderShape2(LINE), TEXT, new Object[] {FOCUS_KEY, focus, small(0), pad(3, 3, 3, 3)});
    }

    // ------------------------------------------------------------------ helpers

    /** The start page entries' tweens that grow them to the full width of their row. */
    private static Tween[] grow() {
        // Both tweens are the same but for the event name, so either width runs the same growth
        // from 80% to 100%.
        return new Tween[] {
            new RangeAnimator(59, "gomax", 150, new SizeSpec(80, true), new SizeSpec(100, true)),
            new RangeAnimator(59, "gomax-w", 150, new SizeSpec(80, true), new SizeSpec(100, true))
        };
    }

    /** Marker keys inside the attribute lists, replaced by their numbers in make. */
    private static final Integer FOCUS_KEY = new Integer(FOCUS);
    private static final Integer VIEW_KEY = new Integer(VIEW);
    private static final Integer OVERLAY_KEY = new Integer(OVERLAY);
    private static final Integer BAR_COLOR_KEY = new Integer(BAR_COLOR);
    private static final Integer BAR_PLAIN_KEY = new Integer(BAR_PLAIN);
    private static final Integer BAR_HEIGHT_KEY = new Integer(BAR_HEIGHT);

    private void put(int kind, int layout, ItemPainter background, LayoutBox2 border, int[] color, Object[] attributes) {
        // The set goes under its own kind, replacing whatever was stored there.
        this.table[kind] = make(kind, layout, background, border, color, attributes);
    }

    /**
     * A style of the given kind. attributes holds key-value pairs (an Integer key and its value)
     * and the groups made by pad, margin, gaps, small: Object[] of pairs themselves.
     */
    private AttributeSet make(int kind, int layout, ItemPainter background, LayoutBox2 border, int[] color, Object[] attributes) {
        // No tweens beyond the theme colour ones.
        return make(kind, layout, background, border, color, attributes, null);
    }

    /** A style as above that also carries the given tweens (named by the events that run them). */
    private AttributeSet make(int kind, int layout, ItemPainter background, LayoutBox2 border, int[] color, Object[] attributes,
            Tween[] more) {
        // keys and values grow together, one entry each per pair, so index i of one matches index
        // i of the other.
        ObjectList keys = new ObjectList();
        ObjectList values = new ObjectList();
        collect(attributes, keys, values);
        // Item.paint draws an item's label only when key 132 is set (the background then takes in
        // the label too), so every style sets it.
        keys.add(new Integer(WITH_LABEL));
        // Appended after the given attributes, so it follows them in the set.
        values.add(Boolean.TRUE);
        Tween[] tweens = null;
        // With no colour the style gets neither the COLOR key nor the lighton and lightoff tweens.
        if (color != null) {
            keys.add(new Integer(COLOR));
            // The set starts with the normal theme's colour; the tweens put the theme's colour in
            // when Item.paint fires one.
            values.add(new HexValue(color[0], (byte) 0));
            tweens = new Tween[] {
                new RangeSetting("lighton", new HexValue(color[0], (byte) 0), new HexValue(color[0], (byte) 0)),
                new RangeSetting("lightoff", new HexValue(color[1], (byte) 0), new HexValue(color[1], (byte) 0))
            };
        }
        if (more != null) {
            // The theme tweens come first and the given ones after: 2 theme tweens plus the 2 of
            // grow give 4, with grow's in slots 2 and 3.
            Tween[] all = new Tween[(tweens == null ? 0 : tweens.length) + more.length];
            if (tweens != null) {
                System.arraycopy(tweens, 0, all, 0, tweens.length);
            }
            // Copied to the end, so this also works when there are no theme tweens (offset 0).
            System.arraycopy(more, 0, all, all.length - more.length, more.length);
            tweens = all;
        }
        // Keys are narrowed to short; every key used here lies between -17 and 142, which fits.
        short[] keyArray = new short[keys.size];
        Object[] valueArray = new Object[values.size];
        for (int i = 0; i < keyArray.length; i++) {
            // Every key must be an Integer, or this cast throws ClassCastException.
            keyArray[i] = (short) ((Integer) keys.get(i)).intValue();
            valueArray[i] = values.get(i);
        }
        AttributeSet style = new AttributeSet(kind, layout, background, border, keyArray, valueArray, tweens);
        return style;
    }

    private static void collect(Object[] attributes, ObjectList keys, ObjectList values) {
        for (int i = 0; i < attributes.length; i++) {
            // Nested groups are flattened in order, so keys keep the order they were written in.
            if (attributes[i] instanceof Object[]) {
                collect((Object[]) attributes[i], keys, values);
            } else {
                // Outside a group, element i is a key and i + 1 its value; a list of odd length
                // throws ArrayIndexOutOfBoundsException.
                keys.add(attributes[i]);
                // The value is taken whole, even when it is an Object[], and is never flattened.
                values.add(attributes[++i]);
            }
        }
    }

    /** The colour of one theme for both themes. */
    private static int[] only(int[] color, int theme) {
        // theme must be 0 or 1.
        return new int[] {color[theme], color[theme]};
    }

    /** A background of one colour per theme. */
    private static ItemPainter fill(int[] color) {
        // Slot 0 is the normal painter and slot 1 the night one, the order AppUtil.selectedIndex
        // picks by; every colour pair in this class is {normal, night} in the same way.
        return new CompositeItem(new ItemPainter[] {
            new ValueElement(new HexValue(color[0], (byte) 0)),
            new ValueElement(new HexValue(color[1], (byte) 0))
        });
    }

    private static Object[] pad(int left, int right, int top, int bottom) {
        // All four lengths are fixed pixels, never percentages.
        return new Object[] {
            new Integer(PAD_LEFT), new SizeSpec(left), new Integer(PAD_RIGHT), new SizeSpec(right),
            new Integer(PAD_TOP), new SizeSpec(top), new Integer(PAD_BOTTOM), new SizeSpec(bottom)
        };
    }

    private static Object[] margin(int left, int right, int top, int bottom) {
        return new Object[] {
            new Integer(MARGIN_LEFT), new SizeSpec(left), new Integer(MARGIN_RIGHT), new SizeSpec(right),
            new Integer(MARGIN_TOP), new SizeSpec(top), new Integer(MARGIN_BOTTOM), new SizeSpec(bottom)
        };
    }

    private static Object[] gaps(int gap) {
        return new Object[] {new Integer(ROW_GAP), new SizeSpec(gap), new Integer(ITEM_GAP), new SizeSpec(gap)};
    }

    /** The small system font, plain (0) or bold (1). */
    private static Object[] small(int fontStyle) {
        return new Object[] {
            new Integer(FONT_FACE), new Integer(0), new Integer(FONT_STYLE), new Integer(fontStyle),
            new Integer(FONT_SIZE), new Integer(8)
        };
    }
}
