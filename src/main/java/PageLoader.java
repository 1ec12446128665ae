/*
 * Turns a stream of start-tag, text and end-tag callbacks for WML decks and a subset of HTML into
 * positioned items on a Context page, moving a cursor left to right and wrapping to new lines.
 * Each tag name maps through a shared table to a code whose upper 16 bits pick a group: deck and
 * card, text formatting, image, forms and tables, links, or events. The open tags, fonts and
 * alignments are kept on stacks that handleText reads to style and route its text. Cards other
 * than the target card are laid out into a separate LineBuffer instead of the page. Links, forms,
 * do buttons and event tags build Command2 trees through currentAction, while link and image URLs
 * are kept by id in urlMap. setPage must be called first, and insertPendingCard then works on the
 * cards that handleEndTag has added.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Font;

/**
 * 页面解析器 - 负责掌管WAP内核显示层
 * Handles page parsing and layout
 */
public final class PageLoader {

    /**
     * Default width for a text input: 70 percent of the canvas width, e.g. 168 px on a 240 px
     * canvas. As a static initializer it reads GameCanvas once, when the class is loaded, so the
     * canvas instance must exist by then.
     */
    private static int defaultFieldWidth = GameCanvas.getInstance().getWidth() * 70 / 100;

    /**
     * Smallest width an input may get after its size attribute is applied: 30 percent of the
     * canvas width, e.g. 72 px on a 240 px canvas.
     */
    private static int minFieldWidth = GameCanvas.getInstance().getWidth() * 30 / 100;

    // tag name -> tag code; the upper 16 bits of a code give the tag group
    private static Hashtable tagTable = new Hashtable(90);

    /**
     * Fallback font for an empty font stack; the constructor replaces this initial value with a
     * font chosen from the size setting.
     */
    private Font baseFont = AppUtil.smallFont;

    /**
     * Fonts opened by formatting tags, with the current font on top. It is created on the first
     * push and popped by the matching end tags, so tags that push nothing also pop nothing.
     */
    private Stack fontStack;

    /**
     * Alignments opened by p tags with a known align value (4 for left, 8 for right, 1 for
     * center). addItem stamps the top value on each item, and currentAlign falls back to 4.
     */
    private Stack alignStack;

    /**
     * LabelFactory pieces of the link being read. Text under a link attaches to the top piece, and
     * a go inside an anchor renumbers all of them. Any link end tag empties the stack.
     */
    private Stack linkStack = new Stack();

    /**
     * Maps an id to the escaped URL of a link or image. A name-only link stores the text "null",
     * which handleText uses to draw its text unlinked. insertPendingCard hands the map to the page
     * as its content.
     */
    private IntHashMap urlMap = new IntHashMap();

    /**
     * Static and shared by all loaders: ids for links, text runs, images and placed items count up
     * from 1024 and are not reset.
     */
    private static int idCounter = 1024;

    /**
     * Pen position for the next item, in page pixels; newLine returns X to the left margin of 3.
     */
    private int cursorX;

    /**
     * Top of the current line; newLine adds the line's height, the gap and 2 px to it.
     */
    private int cursorY;

    /**
     * Height of the tallest item on the current line so far. A value of 0 means the line is still
     * empty, which breakLine and the br tag test.
     */
    private int lineHeight;

    /**
     * Count of lines started. It is stamped on items as extraX, and handleText compares it to keep
     * adjacent link pieces on one line apart.
     */
    private int rowIndex;

    /**
     * Count of blocks. breakLine raises it only after a non-empty line, and insertPendingCard
     * raises it once per card. It is stamped on items as extraY.
     */
    private int nodeCounter;

    /**
     * Codes of the open tags. Each start tag pushes its code and each end tag pops one entry
     * whatever its name, so an end tag that does not match still removes the top entry.
     */
    private Stack tagStack;

    /**
     * The page being filled. It is null until setPage, and while it is null the start-tag and text
     * handlers return at once.
     */
    private Context currentPage;

    /**
     * Box of the card being read, created by the card start tag and added to the page by its end
     * tag.
     */
    private LayoutBox currentCard = null;

    /**
     * Box built for a template. Its attributes gather the template's timer and event tasks keyed
     * by task type, and its rightStyle gathers the template's do buttons; insertPendingCard merges
     * both into each card.
     */
    private LayoutBox pendingCard = null;

    /**
     * True between the template start and end tags. While it is set, timer, onevent and do write
     * to pendingCard instead of the current card.
     */
    private boolean inTemplate = false;

    /**
     * The task that currently receives child tasks. go, prev and refresh add a child and step down
     * into it, and their end tags step back up through parent. The end of do, onevent or anchor
     * clears it.
     */
    private Command2 currentAction = null;

    /**
     * Whether the card being read is the target card; false sends new items to overflowPage
     * instead of the page.
     */
    private boolean activeCard = true;

    /**
     * Rectangle handed to the view each time addItem asks for a repaint.
     */
    private Rect repaintEvent;

    /**
     * Buffer for the items of a card that is not the target. The card start tag creates it and the
     * card end tag drops it.
     */
    private LineBuffer overflowPage;

    /**
     * Source of the post data that is recorded with the page history when a target card opens.
     */
    private PageLoader2 fileResource;

    /**
     * Id of the first card of the deck, or the page URL when that card has no id. The wml start
     * tag clears it so that the next card sets it again.
     */
    private String baseUrl = null;

    /**
     * Grid being filled between the table start and end tags; addItem sends items into its cells
     * while inTable is set.
     */
    private CellGrid currentTable = null;

    private boolean inTable = false;

    /**
     * Column count read from the columns attribute of the last table, default 1.
     */
    private int tableColumns = 0;

    /**
     * Set by tr so that the first td after it does not advance the column a second time.
     */
    private boolean rowStarted = false;

    /**
     * Time of the last repaint request, used to space requests at least 500 ms apart.
     */
    private long lastRepaintTime = System.currentTimeMillis();

    /**
     * Id of the card to show. When it is unset, the card start tag sets it to baseUrl, so the
     * first card of the deck becomes the target.
     */
    private String targetCardId;

    /**
     * Page that tasks run against: the page itself, or its parent when the page is a sub context.
     */
    private Context rootPage;

    /**
     * Select element being read. Options are added to it and it is placed by its end tag.
     */
    private SelectionField currentSelect = null;

    /**
     * Widest option label seen in the open select, plus 10 px of padding.
     */
    private int selectWidth = 0;

    /**
     * Button of the do being read, held until the do end tag decides whether it is shown.
     */
    private Item2 pendingDoItem = null;


    /**
     * Fills the shared tag table on the first construction only, then picks the base font from the
     * size setting and starts with an empty tag stack.
     */
    public PageLoader() {
        // The table is static, so later instances find it filled and skip this block.
        if (tagTable.isEmpty()) {
            // Group 0 holds the codes below 65536: deck structure and card-level tags, each
            // handled by its own case in handleStartTag and handleEndTag.
            tagTable.put("html", new Integer(1));
            tagTable.put("head", new Integer(2));
            tagTable.put("script", new Integer(3));
            tagTable.put("meta", new Integer(4));
            tagTable.put("base", new Integer(5));
            tagTable.put("basefont", new Integer(6));
            tagTable.put("style", new Integer(7));
            tagTable.put("applet", new Integer(8));
            tagTable.put("object", new Integer(9));
            tagTable.put("param", new Integer(10));
            tagTable.put("wml", new Integer(10));
            tagTable.put("template", new Integer(11));
            tagTable.put("card", new Integer(12));
            tagTable.put("noop", new Integer(13));
            tagTable.put("title", new Integer(14));
            // Group 1 holds 65536 plus n: headings and text formatting. Among these, only p, br
            // and the font-changing tags have handlers; the others simply send their text into the
            // flow.
            tagTable.put("h1", new Integer(65537));
            tagTable.put("h2", new Integer(65538));
            tagTable.put("h3", new Integer(65539));
            tagTable.put("h4", new Integer(65540));
            tagTable.put("h5", new Integer(65541));
            tagTable.put("h6", new Integer(65542));
            tagTable.put("h7", new Integer(65543));
            tagTable.put("p", new Integer(65544));
            tagTable.put("br", new Integer(65545));
            tagTable.put("b", new Integer(65546));
            tagTable.put("i", new Integer(65547));
            tagTable.put("font", new Integer(65548));
            tagTable.put("em", new Integer(65549));
            tagTable.put("strong", new Integer(65550));
            tagTable.put("big", new Integer(65551));
            tagTable.put("small", new Integer(65552));
            tagTable.put("sup", new Integer(65553));
            tagTable.put("sub", new Integer(65554));
            tagTable.put("u", new Integer(65555));
            tagTable.put("pre", new Integer(65556));
            tagTable.put("code", new Integer(65557));
            tagTable.put("tt", new Integer(65558));
            tagTable.put("kbd", new Integer(65559));
            tagTable.put("dfn", new Integer(65560));
            tagTable.put("var", new Integer(65561));
            tagTable.put("samp", new Integer(65562));
            tagTable.put("arcronym", new Integer(65563));
            tagTable.put("abbr", new Integer(65564));
            tagTable.put("address", new Integer(65565));
            tagTable.put("blockquote", new Integer(65566));
            tagTable.put("center", new Integer(65567));
            tagTable.put("q", new Integer(65568));
            tagTable.put("cite", new Integer(65569));
            tagTable.put("ins", new Integer(65570));
            tagTable.put("del", new Integer(65571));
            tagTable.put("s", new Integer(65572));
            tagTable.put("strike", new Integer(65573));
            tagTable.put("hr", new Integer(65574));
            // Group 2 holds 131072 plus n: images, built by createImage.
            tagTable.put("img", new Integer(131073));
            // Group 3 holds 196608 plus n: forms, fields, lists, go, postfield and tables, built
            // by createFormElement.
            tagTable.put("form", new Integer(196609));
            tagTable.put("input", new Integer(196610));
            tagTable.put("textarea", new Integer(196611));
            tagTable.put("button", new Integer(196612));
            tagTable.put("select", new Integer(196613));
            tagTable.put("optgroup", new Integer(196614));
            tagTable.put("option", new Integer(196615));
            tagTable.put("label", new Integer(196616));
            tagTable.put("fieldset", new Integer(196617));
            tagTable.put("legend", new Integer(196618));
            tagTable.put("ul", new Integer(196619));
            tagTable.put("ol", new Integer(196620));
            tagTable.put("dir", new Integer(196621));
            tagTable.put("dl", new Integer(196622));
            tagTable.put("menu", new Integer(196623));
            tagTable.put("dt", new Integer(196624));
            tagTable.put("dd", new Integer(196625));
            tagTable.put("li", new Integer(196626));
            tagTable.put("postfield", new Integer(196627));
            tagTable.put("go", new Integer(196628));
            tagTable.put("table", new Integer(196629));
            tagTable.put("tr", new Integer(196630));
            tagTable.put("td", new Integer(196631));
            // Group 4 holds 262144 plus n: the a and anchor links.
            tagTable.put("a", new Integer(262145));
            tagTable.put("anchor", new Integer(262146));
            // Group 5 holds 327680 plus n: events and task tags, built by createEventTag.
            tagTable.put("onevent", new Integer(327681));
            tagTable.put("timer", new Integer(327682));
            tagTable.put("do", new Integer(327683));
            tagTable.put("prev", new Integer(327684));
            tagTable.put("refresh", new Integer(327685));
            tagTable.put("setvar", new Integer(327686));
        }

        // Size setting 1 maps to 4, setting 2 maps to 3, and 0 or any other value maps to 0. The
        // result is the first argument to ContentLoader.createFont.
        this.baseFont = ContentLoader.createFont(
                SettingsScreen.fontSize == 0 ? 0 : (SettingsScreen.fontSize == 1 ? 4 : (SettingsScreen.fontSize == 2 ? 3 : 0)), 0);
        this.tagStack = new Stack();

        this.repaintEvent = new Rect(-1, -1, -1, -1);
        this.repaintEvent.x = 5;
    }


    /**
     * A null target lets the first card of the deck become the target (see the card start tag).
     */
    public final void setTargetCardId(String targetId) {
        this.targetCardId = targetId;
    }

    public final void setFileResource(PageLoader2 resource) {
        this.fileResource = resource;
    }


    /**
     * The lookup is exact and case-sensitive, so "P" and "BR" are unknown. An unknown name gives
     * -65536, whose group bits match no case in the handlers: the tag is pushed and popped but
     * builds nothing, and text under it goes to the default text-flow branch of handleText.
     */
    private static int getTagCode(String s) {
        Object o;
        if ((o = tagTable.get(s)) != null) {
            return ((Integer) o).intValue();
        }
        return -65536;
    }


    /**
     * Must run before parsing, because the handlers check currentPage. Tasks built later run
     * against rootPage, which is the parent of a sub context.
     */
    public final void setPage(Context page) {
        currentPage = page;
        rootPage = page.subContext ? page.parentContext : page;
    }

    private void pushTag(int tag) {
        tagStack.push(new Integer(tag));
    }

    /**
     * Returns -1 on an empty stack. Masked, -1 is -65536 too, so in handleText an empty stack acts
     * like an unknown tag.
     */
    private int peekTag() {
        int tag = -1;
        if (!tagStack.isEmpty()) {
            tag = ((Integer) tagStack.peek()).intValue();
        }
        return tag;
    }

    /**
     * Returns -1 when the stack is empty, which lets createImage tell that an image has no
     * enclosing tag.
     */
    private int popTag() {
        int tag = -1;
        if (!tagStack.isEmpty()) {
            tag = ((Integer) tagStack.pop()).intValue();
        }
        return tag;
    }

    private void pushFont(Font font) {
        if (fontStack == null) {
            fontStack = new Stack();
        }
        fontStack.push(font);
    }

    private Font currentFont() {
        if ((fontStack != null) && !fontStack.isEmpty()) {
            return (Font) fontStack.peek();
        }
        return baseFont;
    }

    private void pushAlign(int align) {
        if (alignStack == null) {
            alignStack = new Stack();
        }
        alignStack.push(new Integer(align));
    }

    private int currentAlign() {
        if ((alignStack != null) && !alignStack.isEmpty()) {
            return ((Integer) alignStack.peek()).intValue();
        }
        return 4;
    }

    /**
     * Post-increment, so the first call returns 1024. Because the counter is static, ids stay
     * unique across loaders in the same run.
     */
    private static int nextId() {
        return idCounter++;
    }

    /**
     * Title text goes to this buffer, so the title of a hidden card lands on overflowPage.
     */
    private LineBuffer activePage() {
        return activeCard ? currentPage : overflowPage;
    }


    /**
     * Publishes urlMap as the page's content, then, when a template was read, merges it into every
     * card already added. A card keeps its own entries and takes the template's only for the keys
     * it lacks. Each template do button is copied as a new button bound to the same task, unless
     * the card has a do of the same name. The copy goes in at the template button's index, and the
     * items after it move down by its height.
     */
    public final synchronized void insertPendingCard() {
        // The page reads link and image URLs from the same map used during parsing, so the ids
        // stored on items resolve here.
        currentPage.pageContent = urlMap;

        // Pieces left over from the last link must not receive ids from a later go.
        if (!linkStack.isEmpty()) {
            linkStack.removeAllElements();
        }

        if (pendingCard != null) {
            ObjectList elementsList;
            // A template without do buttons has no list; count is then 0 and only the attributes
            // are merged.
            int count = (elementsList = pendingCard.rightStyle) == null ? 0 : elementsList.size;

            Hashtable attrs = pendingCard.attributes;

            Enumeration cards = currentPage.pageEntries.elements();
            while (cards.hasMoreElements()) {
                LayoutBox box = (LayoutBox) cards.nextElement();

                // Only the keys the card lacks are copied, so the entries the card already has
                // win.
                Enumeration keys = attrs.keys();
                while (keys.hasMoreElements()) {
                    Object key;
                    if ((key = keys.nextElement()) != null) {
                        if (!box.attributes.containsKey(key)) {
                            box.attributes.put(key, attrs.get(key));
                        }
                    }
                }

                int idx = box.rightStyle.size - 1;

                box.rightStyle.get(idx);

                // Layout restarts at the top-left of each card, and a fresh block number keeps the
                // copied buttons apart from the card's own items. After newLine, cursorX is 3 and
                // cursorY is 2.
                cursorX = 3;
                cursorY = 0;
                lineHeight = 0;
                nodeCounter++;
                newLine(0, 0);

                for (int i = 0; i < count; i++) {
                    Item2 item;
                    short itemHeight = (item = (Item2) elementsList.get(i)).height;

                    String name = (String) item.component.getProperty("name");
                    // box.parent lists the names of the card's own do buttons (see
                    // createEventTag). A matching name means the card overrides that template
                    // button.
                    if (!(box.parent != null && box.parent.contains(name)) && item.component instanceof TextItem) {

                        TextItem textItem = (TextItem) item.component;
                        TextItem copy;
                        (copy = new TextItem(textItem.getLabelText(), textItem.getText()))
                                .setCommand(Context.submitCommand, false);
                        // The copy runs the template button's task on rootPage, so it performs the
                        // template's commands on this page.
                        copy.setTarget(rootPage);
                        copy.state = 2;
                        copy.setLayoutData(textItem.getAction(), currentPage);

                        short itemWidth = item.width;

                        // The first template button starts on the line that newLine opened; each
                        // later one starts a new line.
                        if (i > 0) {
                            newLine(0, 0);
                        }

                        Item2 newItem;
                        (newItem = placeItem(copy, new AttributeSet(((Item) textItem).getCurrentItem()),
                                cursorX, cursorY, itemWidth, itemHeight)).extraX = rowIndex;
                        newItem.extraY = nodeCounter;
                        // The current card's items live in the page's element list, and other
                        // cards keep theirs in rightStyle. Either way, the items from index i on
                        // move down by the button height before the button goes in at i, so
                        // nothing overlaps. Example: a 20 px button inserted at 1 moves item 1
                        // from y 40 to y 60.
                        if (box == currentPage.getCurrentEntry()) {
                            int itemCount = currentPage.getCount();
                            for (int i1 = i; i1 < itemCount; i1++) {
                                Item2 other;
                                (other = (Item2) currentPage.getElements().get(i1)).y += itemHeight;
                            }
                            currentPage.insert(i, newItem);
                            currentPage.contentHeight += itemHeight;
                        } else {
                            int boxCount = box.rightStyle.size;
                            for (int i1 = i; i1 < boxCount; i1++) {
                                Item2 other;
                                (other = (Item2) box.rightStyle.get(i1)).y += itemHeight;
                            }
                            box.rightStyle.insert(i, newItem);
                            box.height += newItem.height;
                        }

                        cursorX += itemWidth;
                        lineHeight = itemHeight;
                    }
                }
                // The name list has served the merge and is cleared.
                box.parent = null;
            }
        }
    }


    /**
     * Null items are ignored. Inside a table the component becomes the next cell of the grid and
     * gets no row, block or alignment stamp. Otherwise the item goes to the page when the card is
     * the target or no hidden buffer exists, and to the hidden card's buffer otherwise.
     */
    private void addItem(Item2 item) {
        if (item != null) {
            if (inTable) {
                currentTable.addCell(item.getComponent(currentPage));
            } else {
                item.extraX = rowIndex;
                item.extraY = nodeCounter;
                item.extraFlags = currentAlign();
                if (activeCard || overflowPage == null) {
                    currentPage.addRange(item);

                    if (currentPage.view != null) {
                        long now;
                        // Asks for a repaint at most once per 500 ms while items stream in. With
                        // the last request at 1000, an item at 1400 asks for none and one at 1600
                        // asks again. A negative difference, after the clock moves back, also
                        // triggers a repaint and resets the base time.
                        if ((((now = System.currentTimeMillis()) - lastRepaintTime > 500L)
                                || ((now - lastRepaintTime) < 0L))) {
                            lastRepaintTime = now;

                            ((DocumentView) currentPage.view).queueRepaint(repaintEvent);
                        }
                    }
                } else if (overflowPage != null) {
                    overflowPage.addRange(item);
                }
            }
        }
    }


    /**
     * Pushes the tag code first, so the builders see their own tag on top, then dispatches on the
     * group bits. For example, "b" is 65546, and 65546 & ~65535 is 65536, the formatting group.
     * Any item a builder returns is passed to addItem; many tags only change state and return
     * none.
     */
    public final void handleStartTag(String s, StringCache attrs) {
        if ((currentPage == null) || (s == null)) {
            return;
        }
        int tag = getTagCode(s);
        pushTag(tag);

        Item2 item = null;
        switch (tag & ~65535) {
            case 0:
                switch (tag) {
                    case 10:
                        // A new deck begins, so the first card read next sets baseUrl again.
                        baseUrl = null;
                        currentPage.clearPageHashes();
                        break;

                    case 12:
                        // A card starts at the top-left of a box as wide as the page and drops any
                        // hidden buffer left by the previous card.
                        currentCard = new LayoutBox();
                        currentCard.width = currentPage.pageWidth;
                        cursorX = 0;
                        cursorY = 0;
                        overflowPage = null;
                        lineHeight = 0;

                        if (attrs != null) {
                            String title = attrs.lookup("title");

                            String id;
                            // With a target set, a card whose id differs is laid out into a fresh
                            // hidden buffer of the page's width and height, and the matching card
                            // is active. A card with an id while no target is set leaves
                            // activeCard as it was until the check below.
                            if ((id = attrs.lookup("id")) != null
                                    && id.trim().length() != 0) {
                                if (targetCardId != null) {
                                    if (!id.equals(targetCardId)) {
                                        activeCard = false;
                                        overflowPage = new LineBuffer(null);
                                        overflowPage.pageWidth = currentPage.pageWidth;
                                        overflowPage.contentHeight = currentPage.contentHeight;
                                    } else {
                                        activeCard = true;
                                    }
                                }
                            } else if ((id = currentPage.currentUrl).endsWith("/")) {
                                id = id.substring(0, id
                                        .lastIndexOf(47));
                            }
                            // Only the first card of the deck sets baseUrl and the page's saved
                            // entry.
                            if (baseUrl == null) {
                                baseUrl = id;
                                currentPage.savedEntry = id;
                            }

                            // With no target requested, the first card's id becomes the target and
                            // that card is shown; later cards with other ids then go to hidden
                            // buffers.
                            if (targetCardId == null) {
                                targetCardId = baseUrl;
                                activeCard = true;
                            }

                            if (activeCard) {
                                // Showing a card clears the page and sets the page and window
                                // titles. It then records the card's address, resolved against the
                                // page URL, together with the post data through Profiler, and
                                // passes that address to handleLink.
                                currentPage.resetPage();

                                currentPage.title = title;
                                BaseScreen screen = currentPage.screen;
                                AppUtil.applyTitle(AppUtil.windowManager.tabIndexOf(screen), screen, title,
                                        screen.isMenuFocused());
                                String resolved = AppUtil.resolveUrl(currentPage.currentUrl, id);

                                byte[] postData = null;
                                if (fileResource != null) {
                                    postData = fileResource.postData;
                                }
                                Profiler.getInstance();
                                Profiler.record(currentPage, resolved, title, postData);
                                Profiler.getInstance();
                                Profiler.mark(currentPage, currentPage.mode);
                                currentPage.handleLink(resolved);
                            } else {
                                // A hidden card's buffer is cleared, along with its headers, and
                                // takes the card's title.
                                overflowPage.clear();
                                overflowPage.getHeaders().clear();
                                overflowPage.title = title;
                            }
                            currentCard.name = title;
                            currentCard.key = id;

                            String newContext;
                            if ((newContext = attrs.lookup("newcontext")) != null
                                    && newContext.equals("true")) {
                                currentPage.clearVariables();
                            }
                            String onTimer;
                            // The ontimer, onenterforward and onenterbackward attributes become
                            // tasks of types 12, 10 and 11 on the card, the same types that the
                            // timer and onevent tags use in createEventTag.
                            if ((onTimer = attrs.lookup("ontimer")) != null
                                    && onTimer.trim().length() > 0) {
                                String timerUrl = AppUtil.normalizeLink(onTimer);
                                Command2 action;
                                (action = new Command2((byte) 12)).url = timerUrl;
                                currentPage.putCommand(currentCard, action);
                            }
                            String onEnter;
                            if ((onEnter = attrs.lookup("onenterforward")) != null
                                    && onEnter.trim().length() > 0) {
                                String enterUrl = AppUtil.normalizeLink(onEnter);
                                Command2 action;
                                (action = new Command2((byte) 10)).url = enterUrl;
                                currentPage.putCommand(currentCard, action);
                            }
                            String onBack;
                            if ((onBack = attrs.lookup("onenterbackward")) != null
                                    && onBack.trim().length() > 0) {
                                String backUrl = AppUtil.normalizeLink(onBack);
                                Command2 action;
                                (action = new Command2((byte) 11)).url = backUrl;
                                currentPage.putCommand(currentCard, action);
                            }
                        }

                        if (currentPage.getConnectionHandler() != null) {
                            currentPage.getConnectionHandler().reset();
                        }

                        // A page without a view is laid out at the screen size before any content
                        // arrives.
                        if (currentPage.view == null) {
                            currentPage.layout(GameCanvas.getScreenWidth(), GameCanvas.getScreenWidth(),
                                    GameCanvas.getScreenHeight());
                        }
                        break;

                    case 11:
                        // A template collects its tasks and buttons into pendingCard until its end
                        // tag.
                        pendingCard = new LayoutBox();
                        inTemplate = true;
                        break;

                    case 13:
                        // noop replaces the children of the enclosing task with a single type-4
                        // command, and the do end tag hides a button whose task holds just that.
                        // It expects currentAction to have been set by an enclosing do, onevent or
                        // anchor.
                        if (currentAction.children != null) {
                            currentAction.children.clear();
                        }
                        currentAction.addChild(new Command2((byte) 4));
                        break;
                }
                break;

            case 65536:

                switch (tag) {
                    case 65544:
                        // p starts a new block, then pushes an alignment only for left, right or
                        // center; any other value pushes nothing.
                        breakLine(0);

                        if (attrs != null) {
                            String align;
                            if ((align = attrs.lookup("align")) != null) {
                                if ("left".equals(align)) {
                                    pushAlign(4);
                                } else if ("right".equals(align)) {
                                    pushAlign(8);
                                } else if ("center".equals(align)) {
                                    pushAlign(1);
                                }
                            }
                        }
                        break;

                    case 65545:
                        // On an empty line, br adds a gap of one font height, which leaves a blank
                        // line; after content it only ends the line. Example: with a 14 px font on
                        // an empty line, cursorY moves by 14 + 2.
                        breakLine(
                                lineHeight == 0 ? currentFont().getHeight() : 0);
                        break;

                    case 65549:
                    case 65550:
                        // These tags push a derived font. em, strong and b set bit 1
                        // (Font.STYLE_BOLD), i sets bit 2 (italic) and u sets bit 4 (underlined),
                        // while big and small keep the style and change the size. The end tags of
                        // exactly these tags pop the font stack.
                        Font font;
                        pushFont(AppUtil.getFont(
                                (font = currentFont()).getFace(), font.getStyle() | 0x1, font
                                        .getSize()));
                        break;

                    case 65551:
                        pushFont(AppUtil.getFont(
                                (font = currentFont()).getFace(), font.getStyle(),
                                Font.SIZE_LARGE));
                        break;

                    case 65552:
                        pushFont(AppUtil.getFont(
                                (font = currentFont()).getFace(), font.getStyle(),
                                Font.SIZE_SMALL));
                        break;

                    case 65555:
                        pushFont(AppUtil.getFont(
                                (font = currentFont()).getFace(), font.getStyle() | 0x4, font
                                        .getSize()));
                        break;

                    case 65547:
                        pushFont(AppUtil.getFont(
                                (font = currentFont()).getFace(), font.getStyle() | 0x2, font
                                        .getSize()));
                        break;

                    case 65546:
                        pushFont(AppUtil.getFont(
                                (font = currentFont()).getFace(), font.getStyle() | 0x1, font
                                        .getSize()));
                        break;
                }
                break;

            case 131072:

                item = createImage(attrs);
                break;

            case 196608:

                item = createFormElement(tag, attrs);
                break;

            case 262144:

                switch (tag) {
                    // An anchor gets a link piece with no id and a type-5 task. A go inside it
                    // later gives the pieces an id and adds itself as a child task.
                    case 262146: {
                        LabelFactory label = new LabelFactory();
                        linkStack.push(label);

                        currentAction = new Command2((byte) 5);
                        currentAction.engine = rootPage;
                        label.setLayoutData(currentAction);
                        break; }

                    case 262145:

                        // An a tag with href or name gets a new id. A href starting with "#" is
                        // appended to the resolved page address, and any other href is normalized;
                        // either result is then encoded and escaped and stored in urlMap. A
                        // name-only link stores "null" passed through escapeUrl. An a tag with
                        // neither attribute pushes no piece.
                        if (attrs != null) {
                            String href = attrs.lookup("href");
                            String name = attrs.lookup("name");
                            if (href != null || name != null) {

                                LabelFactory label;
                                (label = new LabelFactory()).index = nextId();

                                String url = "null";
                                if (href != null) {
                                    String full = currentPage.resolveRelative(href, false);
                                    if (href.startsWith("#")) {
                                        full = full.concat(href);
                                    } else {
                                        full = AppUtil.normalizeLink(full);
                                    }
                                    url = AppUtil.encodeUrl(full, null);
                                }
                                url = AppUtil.escapeUrl(url);
                                urlMap.put(label.index, url);

                                linkStack.push(label);
                                // A link to history.go(-1) gets a type-3 task, the same type that
                                // the prev tag creates.
                                if (url.indexOf("history.go(-1)") >= 0) {
                                    currentAction = new Command2((byte) 3);
                                    currentAction.engine = rootPage;
                                    label.setLayoutData(currentAction);
                                }
                            }
                        }
                        break;
                }
                break;

            case 327680:

                item = createEventTag(tag, attrs);
                break;
        }
        addItem(item);
    }


    /**
     * Expands variables, then routes the text by the group of the innermost open tag. Title sets
     * the page title. Card, formatting and unknown tags send the text to the flow, option text
     * labels the last option, and text in table cells becomes a cell. Links draw it as link
     * pieces, while the other deck-level tags, images and event tags drop it. Any exception thrown
     * while handling the text is caught, and the rest of that text is skipped.
     */
    public final void handleText(String s) {
        if (currentPage == null) {
            return;
        }

        // Empty text adds nothing.
        if (s.length() == 0) {
            return;
        }
        try {
            String text = expandVariables(s);
            Font font;
            int height = (font = currentFont()).getHeight();
            int stringWidth = font.stringWidth(text);
            // The width of one wide CJK character is the least room a line must have before text
            // starts on it.
            int charWidth = font.charWidth('\u5b57');

            // The line grows to the font height even when the text ends up in a title or an
            // option.
            if (lineHeight < height) {
                lineHeight = height;
            }

            Item2 item = null;
            // where the text goes: ordinary text flow or a link
            boolean asText = false;
            boolean asLink = false;
            int tag;
            // Group bits of the top tag. The -1 of an empty stack masks to -65536 and, like an
            // unknown tag, takes the default branch.
            switch ((tag = peekTag()) & ~65535) {
                case 0:
                    if (tag == 14) {
                        activePage().title = text;
                        BaseScreen screen = activePage().screen;
                        if (text != null && screen != null) {
                            AppUtil.applyTitle(AppUtil.windowManager.tabIndexOf(screen), screen, text,
                                    screen.isMenuFocused());
                        }
                    } else if (tag == 12) {
                        asText = true;
                    }
                    break;

                case 327680:
                case 131072:
                    break;

                case 196608:

                    // An option's text labels the last option added and widens the select to the
                    // text width plus 10 px.
                    if (tag == 196615) {
                        if (currentSelect != null) {
                            ChoiceForm2 group;
                            int count = (group =
                                    currentSelect.group).items.size;
                            currentSelect.getItem(count - 1).setLabel(text);
                            if (selectWidth < stringWidth + 10) {
                                selectWidth = stringWidth + 10;
                            }
                        }
                    } else if (tag != 196630 && tag != 196631) {
                        layoutText(text);
                    } else if (inTable) {
                        TextItem cell = new TextItem(null, text, 0);
                        item = placeItem(cell, cell.style, cursorX,
                                cursorY, stringWidth, height);
                    }
                    break;

                case 262144:
                    asLink = true;
                    break;

                default:
                    asText = true;
                    break;
            }

            if (asText) {
                boolean insideLink = false;
                // Text in a formatting tag stays a link when any enclosing tag is a link, so text
                // in a b inside an a becomes a bold link piece. The scan runs only when the top
                // tag is a formatting tag.
                if (tag >= 65537 && tag <= 65574) {
                    if (!tagStack.isEmpty()) {
                        for (int i = tagStack.size() - 1; i >= 0; i--) {
                            int node = ((Integer) tagStack.elementAt(i))
                                    .intValue();
                            if ((node & -65536) == 262144) {
                                insideLink = true;
                                break;
                            }
                        }
                    }
                }
                if (insideLink) {
                    asLink = true;
                } else {
                    layoutText(text);
                }
            }

            if (asLink) {
                Object o;
                // Link text needs a LabelFactory on top of linkStack; without one, the text is
                // dropped.
                if (!linkStack.isEmpty()
                        && (o = linkStack.peek()) instanceof LabelFactory) {
                    int rows;
                    Item2 prev;
                    // Two link pieces side by side on the same line get 5 px between them.
                    if ((rows = currentPage.getCount()) > 0
                            && (prev = (Item2) currentPage
                            .getElements().get(rows - 1)) != null
                            && prev instanceof LabelFactory
                            && prev.extraX == rowIndex) {
                        cursorX += 5;
                    }

                    ensureSpace(charWidth);

                    // The first piece fills the room left on this line. Later pieces may use the
                    // full width minus the 3 px left and 6 px right margins, e.g. 231 px of a 240
                    // px page.
                    int maxWidth = currentPage.pageWidth - 3 - 6;

                    String[] parts = AppUtil.wrapText(text, font,
                            availableWidth(), maxWidth);

                    int partCount = parts.length;

                    LabelFactory anchor;
                    int id = (anchor = (LabelFactory) o).index;

                    Command2 action = anchor.getLayoutData();
                    // Every wrapped piece is a separate LabelFactory sharing the link id. Each piece
                    // is pushed on linkStack, so a later go inside an anchor can retarget all of
                    // them.
                    for (int i = 0; i < partCount; i++) {
                        if (i > 0) {
                            (anchor = new LabelFactory()).index = id;
                            newLine(0, 0);
                        }

                        anchor.text = (parts[i]).toCharArray();
                        anchor.x = (short) cursorX;

                        anchor.y = cursorY;

                        anchor.width =
                                (short) font.stringWidth(parts[i]);
                        anchor.height =
                                (short) font.getHeight();

                        // A name-only link was stored as "null" and is drawn as plain text with
                        // alignment 0; real links get color 238 and alignment 1.
                        String urlValue;
                        if ((urlValue = (String) urlMap
                                .get(id)) != null
                                && urlValue.equals(
                                "null")) {
                            anchor.alignment = 0;
                        } else {
                            anchor.setColor(238);
                            anchor.alignment = 1;
                        }

                        anchor.font = font;

                        anchor.setLayoutData(action);

                        linkStack.push(anchor);

                        addItem(anchor);
                        if (lineHeight < font.getHeight()) {
                            lineHeight = font.getHeight();
                        }
                    }
                    // After the loop the cursor sits after the last piece, so the following text
                    // continues on that line.
                    cursorX += font.stringWidth(parts[partCount - 1]);
                    // The first commit's currentPage.addRange(anchor) here listed the last piece
                    // again (addItem has listed it): Copy > Full page showed its text twice.
                }
            }
            // Only the table-cell branch sets item; elsewhere it is null and addItem ignores it.
            addItem(item);
        } catch (Exception e) {
        }
    }


    /**
     * Replaces "$(name)" with the page variable of that name, or with nothing when the variable is
     * unset. A '$' followed by any other character emits that character, so "$$" gives "$", and a
     * trailing '$' is dropped. Returns the input unchanged on any exception.
     */
    private String expandVariables(String s) {
        int indexOf;

        if ((indexOf = s.indexOf('$')) == -1) {
            return s;
        }

        try {
            int length = s.length();
            StringBuffer buffer = new StringBuffer();
            int i = 0;
            while (indexOf != -1 && indexOf < length) {
                if (indexOf > i) {
                    buffer.append(s.substring(i, indexOf));
                }
                if (indexOf >= length - 1) {
                    i = length;
                    break;
                }
                char next;
                if ((next = s.charAt(indexOf + 1)) != '(') {
                    buffer.append(next);
                    i = indexOf + 2;
                    indexOf = s.indexOf('$', i);
                } else {
                    // Without a closing ')' the loop stops, and the text from the '(' on is
                    // appended as it stands, so "a$(b" gives "a(b".
                    if ((i = s.indexOf(')', indexOf)) == -1) {
                        i = indexOf + 1;
                        break;
                    }

                    // Example: with n set to "5", "Total $(n)." has its '$' at 6 and its ')' at 9,
                    // so the name is the character at 8, "n". Copying resumes at 10 and yields
                    // "Total 5.".
                    String name = s.substring(indexOf + 2, i);

                    String value;
                    if ((value = currentPage.getVariable(name)) != null) {
                        buffer.append(value);
                    }
                    i++;
                    indexOf = s.indexOf('$', i);
                }
            }
            if (i < length) {
                buffer.append(s.substring(i));
            }
            return buffer.toString();
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Wraps s to the room on the line and the page width and adds one TextItem2 per piece, all
     * sharing one id so that the pieces form one run in color 0. Each piece after the first starts
     * a new line, and the cursor ends after the last piece. Example: on a 240 px page with cursorX
     * 200, the first piece may be up to 34 px wide and the rest up to 231 px.
     */
    private void layoutText(String s) {
        Font font;
        int height = (font = currentFont()).getHeight();
        // Breaks the line first when less than one wide character still fits.
        ensureSpace(font.charWidth('\u5b57'));

        int maxWidth = currentPage.pageWidth - 3 - 6;
        String[] parts = AppUtil.wrapText(s, font, availableWidth(), maxWidth);
        int partCount = parts.length;
        int id = nextId();

        for (int i = 0; i < partCount; i++) {
            if (i > 0) {
                newLine(0, 0);
            }
            TextItem2 text;
            (text = new TextItem2()).text = (parts[i]).toCharArray();
            text.index = id;
            text.x = (short) cursorX;
            text.y = cursorY;
            text.width = (short) font.stringWidth(parts[i]);
            text.height = (short) font.getHeight();
            text.setColor(0);
            text.font = font;
            text.alignment = 0;
            addItem(text);
            if (lineHeight < height) {
                lineHeight = height;
            }
        }
        cursorX += font.stringWidth(parts[partCount - 1]);
    }


    /**
     * Pops one tag whatever its name, then acts on the code of the given name, so a stray end tag
     * still pops the tag on top.
     */
    public final void handleEndTag(String s) {
        int tag = getTagCode(s);
        popTag();

        Item2 item = null;
        switch (tag & ~65535) {
            case 0:
                if (tag == 12) {

                    // The card's height covers the last line plus one line of the current font:
                    // cursorY 100, lineHeight 14 and a 14 px font give 130. That height, with the
                    // buffer's headers and items, is stored on the card, which is then added to
                    // the page's entries whether or not it was the target.
                    if (currentCard != null) {
                        currentCard.height = cursorY + lineHeight + 2 + currentFont().getHeight();

                        LineBuffer lineBuf;
                        if ((lineBuf = activeCard ? currentPage : overflowPage) != null) {
                            lineBuf.contentHeight = currentCard.height;

                            ObjectList heads = lineBuf.getHeaders();
                            ObjectList items = lineBuf.getElements();

                            currentCard.setBorders(heads, items);
                        }

                        currentPage.addPageEntry(currentCard);

                        overflowPage = null;
                    }
                } else if (tag == 11) {

                    inTemplate = false;
                }
                break;

            case 65536:

                switch (tag) {
                    case 65544:
                        // The end of p pops its alignment and starts a new block.
                        if (alignStack != null && !alignStack.isEmpty()) {
                            alignStack.pop();
                        }
                        breakLine(0);
                        break;
                    case 65547:
                    case 65546:
                    case 65551:
                    case 65552:
                    case 65555:
                    case 65549:
                    case 65550:
                        // These are the tags that push a font at their start; the other formatting
                        // tags leave the stack alone.
                        if (fontStack != null && !fontStack.isEmpty()) {
                            fontStack.pop();
                        }
                        break;
                }
                break;

            case 196608:

                // Ending a form drops its task, and clears currentAction when it still points at
                // the form.
                if (tag == 196609) {
                    if (currentAction == formTask) {
                        currentAction = null;
                    }
                    formTask = null;
                }
                // tr and td end without placing anything, because cells are added as their content
                // arrives.
                if (tag == 196630) {
                    return;
                }
                if (tag == 196631) {
                    return;
                }

                // inTable is cleared first so the grid itself goes to the text flow through
                // addItem instead of into its own cells. The line wraps when the grid's width does
                // not fit, and the grid's height becomes the line height when it is taller.
                if (tag == 196629) {
                    inTable = false;
                    ensureSpace(((CellGrid) currentTable).width);
                    item = placeItem(currentTable, currentTable.getCurrentItem(), cursorX, cursorY, 100, 100);
                    if (lineHeight < ((CellGrid) currentTable).height) {
                        lineHeight = ((CellGrid) currentTable).height;
                    }
                    cursorX += ((CellGrid) currentTable).width;
                    currentTable = null;
                } else if (tag == 196613) {

                    // The select's width is the widest option label, kept between a quarter of the
                    // page and the page width minus 9. On a 240 px page, 40 becomes 60 and 300
                    // becomes 231. Its height is one font line plus 4.
                    if (currentSelect != null) {
                        int w;
                        if ((w = selectWidth) < (currentPage.pageWidth >> 2)) {
                            w = currentPage.pageWidth >> 2;
                        }
                        int maxW = currentPage.pageWidth - 3 - 6;
                        if (w > maxW) {
                            w = maxW;
                        }
                        int rowHeight = currentFont().getHeight() + 4;

                        String selected;
                        boolean byIndex = false;
                        // Without a value, the default label is matched against option numbers
                        // counted from 1, and each option whose number appears in it is selected,
                        // so "2" selects the second option. With a value, each option whose own
                        // value occurs in it is selected. When nothing matches, the first option
                        // is selected.
                        if ((selected = currentSelect.getValue()) == null) {
                            selected = currentSelect.getDefaultLabel();
                            byIndex = true;
                        }

                        if (selected != null) {
                            boolean changed = false;
                            ChoiceForm2 group;
                            for (int i = 0; i < (group =
                                    currentSelect.group).items.size; i++) {
                                CheckboxItem option;
                                if ((option = currentSelect.getItem(i)) != null) {
                                    if (byIndex) {
                                        if (selected.indexOf(String.valueOf(i + 1)) != -1) {
                                            currentSelect.selectItem(i);
                                            changed = true;
                                        }
                                    } else {
                                        String value;
                                        if ((value = option.getValue()) != null) {
                                            if (selected.indexOf(value) != -1) {
                                                currentSelect.selectItem(i);
                                                changed = true;
                                            }
                                        }
                                    }
                                }
                            }
                            if (!changed) {
                                currentSelect.selectItem(0);
                            }
                        } else {
                            // With neither a value nor a default label, the first option is
                            // selected. Then a non-empty page variable under the name from
                            // currentSelect.getName() clears the select's value, while an empty or
                            // unset variable takes the first option's value.
                            currentSelect.selectItem(0);

                            String varValue;
                            if ((varValue = currentPage
                                    .getVariable(currentSelect.getName())) != null
                                    && varValue.length() > 0) {
                                currentSelect.setValue("");
                            } else {
                                CheckboxItem option;
                                if ((option = currentSelect.getItem(0)) != null) {
                                    currentPage.putVariable(currentSelect.getName(), option.getValue());
                                }
                            }
                        }

                        ((SelectionField) currentSelect).state = 3;
                        // The style set refers to itself under key 1, as the style sets of the
                        // other fields here do.
                        AttributeSet lid;
                        (lid = ((Item) currentSelect).getCurrentItem())
                                .put(1, lid);
                        ensureSpace(w);
                        // placeItem lays the select out, and its size is then forced to the
                        // computed width and row height.
                        Item2 item1 = placeItem(currentSelect, lid, cursorX, cursorY, w, rowHeight);

                        item1.width = (short) w;
                        item1.height = (short) rowHeight;
                        if (lineHeight < rowHeight) {
                            lineHeight = rowHeight;
                        }
                        cursorX += w;

                        item = item1;
                    }
                    currentSelect = null;

                } else if (tag == 196628 && currentAction != null) {
                    // The end of go returns to the task that contains it.
                    currentAction = currentAction.parent;
                }

                break;

            case 262144:

                // Ending an anchor ends its task. Ending any link clears all pieces, so later text
                // is not linked.
                if (tag == 262146) {

                    currentAction = null;
                }
                linkStack.removeAllElements();
                break;

            case 327680:

                // A timer end needs no work, because createEventTag completed the task.
                if (327682 == tag) {

                } else if (327681 == tag || tag == 327683) {

                    // An onpick onevent inside a select gives its task to the last option added.
                    if (currentAction != null && currentAction.type == 6) {

                        if (currentSelect != null) {
                            ChoiceForm2 group;
                            int count = (group =
                                    currentSelect.group).items.size;
                            CheckboxItem option;
                            if ((option = currentSelect.getItem(count - 1)) != null) {
                                option.setHost(currentAction, rootPage);
                            }
                        }
                    }

                    // A do's button is shown only when its task has children and is more than a
                    // single noop (type 4); a task with no child list hides the button too. Shown
                    // buttons advance the cursor and line height here, because createEventTag did
                    // not.
                    if (tag == 327683) {
                        if (pendingDoItem != null) {
                            ObjectList actions;
                            if ((actions = pendingDoItem.component
                                    .getAnimation().children) != null) {
                                if (actions.size != 1
                                        || ((Command2) actions.get(0)).type != 4) {
                                    cursorX += pendingDoItem.width;
                                    if (lineHeight < pendingDoItem.height) {
                                        lineHeight = pendingDoItem.height;
                                    }
                                    addItem(pendingDoItem);
                                }
                            }
                            pendingDoItem = null;
                        }
                    }
                    currentAction = null;
                } else if (tag == 327684) {
                    if (currentAction != null) {
                        currentAction = currentAction.parent;
                    }
                } else if (tag == 196628) {
                    if (currentAction != null) {
                        currentAction = currentAction.parent;
                    }

                } else if (tag == 327685 && currentAction != null) {
                    currentAction = currentAction.parent;
                }

                break;
        }

        addItem(item);
    }

    /**
     * Starts a new line at the left margin of 3, below the last line by its height plus the gap
     * plus 2 px, and counts it in rowIndex. For the target card, the page height then covers the
     * new line plus one font line. Example: cursorY 20 with lineHeight 14 moves to 36, and with a
     * 14 px font contentHeight becomes 52.
     */
    private void newLine(int indent, int gap) {
        cursorX = 3;
        cursorY += lineHeight + gap + 2;

        lineHeight = 0;
        rowIndex++;

        if (activeCard) {
            currentPage.contentHeight = cursorY + lineHeight + 2 + currentFont().getHeight();
        }
    }

    /**
     * A block ends only after a line with content, so repeated breaks open no empty blocks.
     */
    private void breakLine(int gap) {
        if (lineHeight > 0) {
            nodeCounter++;
        }
        newLine(0, gap);
    }

    /**
     * Lays out an image as a box that shows its alt text, or "Figure" when there is none, and
     * registers its URL. Returns null for an image with no enclosing tag, or with a width or
     * height attribute that parseSize reads as 0. Inside a link the box is added here and a
     * LabelItemBuilder is returned; elsewhere the box itself is returned for handleStartTag to
     * add.
     */
    private Item2 createImage(StringCache attrs) {
        if (currentPage == null) {
            return null;
        }
        // The image's own code is popped so that the enclosing tag can be read, and, when there is
        // one, it is pushed back for the end tag to pop.
        int imageTag = popTag();

        int tag;
        if ((tag = peekTag()) == -1) {
            return null;
        }
        pushTag(imageTag);
        if (attrs != null) {

            currentAlign();
            Font font;
            int height = (font = currentFont()).getHeight();

            String src = attrs.lookup("src");

            String srcUrl = "";
            boolean empty = false;
            if (src != null) {
                srcUrl = src;
                if (src.trim().length() == 0) {
                    empty = true;
                }
            }
            // A missing src resolves as an empty address.
            String resolved = currentPage.resolveUrl(srcUrl);

            String alt;
            if ((alt = attrs.lookup("alt")) == null || alt.length() == 0) {
                alt = "Figure";
            }
            int stringWidth = font.stringWidth(alt);
            ensureSpace(stringWidth);

            int maxW = currentPage.pageWidth - 6 - 3;

            // The alt text is wrapped to the room on the line, and its line count times the font
            // height gives the box height, e.g. three lines of a 14 px font make 42 px.
            String[] lines = alt.length() == 0 ? new String[]{""}
                    : AppUtil.wrapText(alt, font, currentPage.pageWidth - 6 - cursorX, maxW);

            boolean hasWidth = false;

            String widthAttr = attrs.lookup("width");
            // The box width is the single-line width of the alt text, capped at the page width
            // minus 9.
            if (stringWidth > maxW) {
                stringWidth = maxW;
            }
            int fixedW = 0;
            if (widthAttr != null) {
                // width is read against the page width, and height against the page's content
                // height.
                if ((fixedW = AppUtil.parseSize(widthAttr, currentPage.pageWidth)) == 0) {
                    return null;
                }
                hasWidth = true;
            }
            boolean hasHeight = false;
            String heightAttr = attrs.lookup("height");
            int textH = font.getHeight() * lines.length;
            int fixedH = 0;
            if (heightAttr != null) {
                if ((fixedH = AppUtil.parseSize(heightAttr, currentPage.contentHeight)) == 0) {
                    return null;
                }
                hasHeight = true;
            }

            String alignAttr = attrs.lookup("align");
            // align top stores 2 and middle stores 1 in lineSpacing; any other value stores 0.
            int align = 0;
            if (alignAttr != null) {
                if ("top".equals(alignAttr)) {
                    align = 2;
                } else if ("middle".equals(alignAttr)) {
                    align = 1;
                }
            }

            int imgId = nextId();

            TextItemBox image;
            (image = new TextItemBox()).lines = lines;
            image.x = (short) cursorX;
            image.y = cursorY;
            image.width = (short) stringWidth;
            ((Item2) image).height = (short) textH;
            image.lineSpacing = align;
            image.alignment = 0;
            image.index = imgId;
            image.fixedHeight = hasHeight;
            if (hasHeight) {
                image.minHeight = fixedH;
            }
            image.fixedWidth = hasWidth;
            if (hasWidth) {
                image.minWidth = fixedW;
            }
            image.font = font;
            cursorX += stringWidth;

            if (lineHeight < height) {
                lineHeight = height;
            }
            if (lineHeight < textH) {
                lineHeight = textH;
            }

            // An empty src gets a Resource of its own and is not added to the page's image list.
            // An image with a non-empty src and a set width or height is registered under its new
            // id. An unsized image reuses the id of an earlier urlMap entry with the same address
            // and shares its Resource from the page's anchor list, creating that Resource when it
            // is missing.
            if (empty) {
                image.background = new Resource(imgId);
            } else if (hasHeight || hasWidth) {
                currentPage.addImageItem(image);
                urlMap.put(imgId, resolved);
            } else {
                // reuse an already requested image with the same URL
                int[] keys = urlMap.keys();
                int k = 0;
                int found = -1;
                for (int length = keys.length; k < length; k++) {
                    if (resolved.equals(urlMap.get(keys[k]))) {
                        found = keys[k];
                        break;
                    }
                }

                if (found == -1) {
                    currentPage.addImageItem(image);
                    urlMap.put(imgId, resolved);
                } else {
                    Resource res;
                    if ((res = currentPage.findAnchor(found)) == null) {
                        res = new Resource(found);
                        currentPage.anchorList.add(res);
                    }
                    image.background = res;
                }
            }
            image.background.flags = 1;
            // Inside a link, the image is added directly, and a LabelItemBuilder tying the link id
            // (index) to the image id (index2) is returned for the caller to add. If the top link
            // piece already has text, a fresh LabelFactory with the same id is pushed. Only an anchor
            // hands its task to the LabelItemBuilder.
            if (tag == 262145 || tag == 262146) {

                addItem(image);
                Object o;
                if (linkStack != null && !linkStack.empty()
                        && (o = linkStack.peek()) instanceof LabelFactory) {

                    LabelFactory label;
                    if ((label = (LabelFactory) o).text != null
                            && label.text.length > 0) {
                        LabelFactory label1;
                        (label1 = new LabelFactory()).index = label.index;
                        linkStack.push(label1);
                    }
                    LabelItemBuilder lc;
                    (lc = new LabelItemBuilder()).x = image.x;
                    lc.y = image.y;
                    lc.width = (short) stringWidth;
                    lc.height = (short) textH;
                    lc.alignment = 2;
                    lc.index = label.index;
                    lc.index2 = image.index;
                    if (tag == 262146 && currentAction != null) {
                        lc.setLayoutData(currentAction);
                    }
                    return lc;
                }
                return null;
            }
            // Outside a link, the box is returned for handleStartTag to add.
            return image;
        }
        return null;
    }

    /**
     * Handles the group-3 tag code i. Only text inputs and submit buttons return an item to add.
     * Forms, go, postfield, hidden inputs, select, option and table tags change parser state and
     * return null, and the select and the table are placed by their end tags.
     */
    private Item2 createFormElement(int i, StringCache attrs) {
        // A form is a request task of its own (address and method); its fields add their values
        // to it as postfields and its submit button runs it, like a go with postfields.
        if (i == 196609) {
            // A form task is type 1, the same type go creates, and runs on rootPage; without an
            // action attribute its address is the current page address.
            formTask = new Command2((byte) 1);
            formTask.engine = rootPage;
            String action = attrs == null ? null : attrs.lookup("action");
            if (action == null || action.trim().length() == 0) {
                action = currentPage.currentUrl;
            }
            String full = currentPage.resolveRelative(action, false);
            formTask.url = AppUtil.escapeUrl(action.startsWith("#") ? full.concat(action) : AppUtil.normalizeLink(full));
            String method = attrs == null ? null : attrs.lookup("method");
            // The flag named utf8url is set for method="post", as go does for its own task.
            formTask.utf8url = method != null && method.trim().equalsIgnoreCase("post");
            currentAction = formTask;
            return null;
        }
        if (i == 196628) {
            if (attrs != null) {
                String href;
                if ((href = attrs.lookup("href")) != null && href.trim().length() > 0) {

                    String full = currentPage.resolveRelative(href, false);
                    if (href.startsWith("#")) {
                        full = full.concat(href);
                    } else {
                        full = AppUtil.normalizeLink(full);
                    }
                    href = AppUtil.escapeUrl(full);
                }

                // tag enclosing this <go>
                int size;
                // The go itself was pushed last, so the enclosing tag is the second entry from the
                // top; with fewer than two entries there is none.
                int parentTag = tagStack.isEmpty() ? -1
                        : (size = tagStack.size()) - 2 < 0 ? -1
                        : ((Integer) tagStack.elementAt(size - 2))
                        .intValue();
                // A go directly under an anchor gives the link a new id for its address and writes
                // that id into every piece on linkStack, including pieces whose text was laid out
                // before the go. Example: in an anchor holding "Next" followed by a go, the "Next"
                // piece takes the go's id.
                if (parentTag == 262146 && href != null) {
                    int id = nextId();
                    urlMap.put(id, href);
                    int linkCount = linkStack.size();
                    for (int i1 = 0; i1 < linkCount; i1++) {
                        ((LabelFactory) linkStack.elementAt(i1)).index =
                                id;
                    }
                }

                // The go becomes a type-1 child of the open task and then the open task itself, so
                // postfield and setvar inside it attach to it until its end tag steps back up.
                if (currentAction != null) {
                    Command2 action = new Command2((byte) 1);
                    if (href != null && href.trim().length() > 0) {
                        action.url = href;
                    }
                    boolean post = false;
                    String method = attrs.lookup("method");
                    if (method != null && method.trim().equalsIgnoreCase("post")) {
                        post = true;
                    }
                    action.utf8url = post;

                    boolean referer = false;
                    String sendReferer = attrs.lookup("sendreferer");
                    if (sendReferer != null && sendReferer.trim().equalsIgnoreCase("true")) {
                        referer = true;
                    }
                    action.requestFlag = referer;

                    currentAction.addChild(action);
                    currentAction = action;
                }
            }

        } else if (i == 196610) {
            String name = "";
            String value = "";
            int type = 0;
            // The limit defaults to 512 characters; a non-numeric maxLength throws
            // NumberFormatException out of handleStartTag.
            int maxLen = 512;
            Font font = currentFont();
            int width = defaultFieldWidth;
            int rowHeight = font.getHeight() + 4;

            if (attrs != null) {
                name = attrs.lookup("name");

                String maxAttr;
                if ((maxAttr = attrs.lookup("maxLength")) != null) {
                    maxLen = Integer.parseInt(maxAttr);
                }

                String inputType;
                if ((inputType = attrs.lookup("type")) != null && inputType.equals("password")) {
                    // 65536 is the password constraint value of the MIDP TextField.
                    type = 65536;
                }

                if (inputType == null || !inputType.equals("hidden")) {
                    // A submit input becomes a button whose task is the open form's, or a new
                    // type-1 task on rootPage when no form is open. Its label defaults to
                    // "Submit", and it is the text width plus 4 wide and the font height plus 2
                    // high.
                    if (inputType != null && inputType.equals("submit")) {
                        if (attrs != null) {
                            currentAction = new Command2((byte) 1);
                            currentAction.engine = rootPage;
                            if (formTask != null) {
                                currentAction = formTask;
                            }

                            String sName = attrs.lookup("name");
                            String sValue = attrs.lookup("value");
                            if (sValue == null) {
                                sValue = "Submit";
                            }

                            int bw = font.stringWidth(sValue) + 4;
                            int bh = font.getHeight() + 2;

                            TextItem button;
                            (button = new TextItem(null, sValue)).setCommand(Context.submitCommand, false);
                            button.setTarget(rootPage);
                            button.state = 2;
                            button.setLayoutData(currentAction, rootPage);
                            if (sName != null) {
                                button.setProperty("name", sName);
                            }
                            AttributeSet lid;
                            (lid = new AttributeSet((byte) 0)).put(1, lid);
                            // These style values match those of the do buttons in createEventTag.
                            lid.put(32712, new SizeSpec(1, false));
                            lid.put(-14, new Integer(0));
                            lid.put(-15, new Integer(8));
                            lid.lineHeight = 51;
                            lid.font = font;

                            ensureSpace(bw);

                            Item2 placed = placeItem(button, lid, cursorX, cursorY, bw, bh);
                            // The text after the button goes beside it, on a row as high as it.
                            cursorX += bw;
                            if (lineHeight < bh) {
                                lineHeight = bh;
                            }
                            return placed;
                        }
                        return null;
                    }

                    String sizeAttr;
                    if ((sizeAttr = attrs.lookup("size")) != null) {
                        // size counts widths of "Ah": with "Ah" 14 px wide, size 10 gives 140 px.
                        // The result is raised to minFieldWidth and then cut to the room left on
                        // the line.
                        width = font.stringWidth("Ah")
                                * Integer.parseInt(sizeAttr);
                    }
                    if (width < minFieldWidth) {
                        width = minFieldWidth;
                    }

                    int avail;
                    if (width > (avail = currentPage.pageWidth
                            - cursorX - 6)) {
                        width = avail;
                    }

                    String valueAttr;
                    if ((valueAttr = attrs.lookup("value")) != null) {
                        value = valueAttr;
                    }
                } else if (attrs != null) {
                    // A hidden input only adds a type-8 name and value parameter to the open task.
                    String hName = attrs.lookup("name");
                    String hValue = attrs.lookup("value");
                    if (currentAction != null) {
                        Command2 action;
                        (action = new Command2((byte) 8)).putParameter(hName, hValue);
                        currentAction.addChild(action);
                    }

                    return null;
                }
            }
            String stored;
            // A non-empty page variable of the same name wins over the value attribute; otherwise
            // the attribute's value, or "", is stored as that variable.
            if ((stored = currentPage.getVariable(name)) != null && stored.length() > 0) {
                value = stored;
            } else {
                currentPage.putVariable(name, value);
            }
            TextInput field;
            (field = new TextInput("", value, maxLen, type)).state = 3;
            // The field is tied to its variable by name, and inside a form addFormField also adds
            // it to the form's task.
            field.setAccessKey(name);
            addFormField(name);
            field.setHost((Command2) null, rootPage);
            AttributeSet lid;
            (lid = new AttributeSet((byte) 0)).put(150, Boolean.FALSE);
            lid.put(1, lid);
            lid.lineHeight = 1024;
            lid.font = AppUtil.getFont(0, 0, Font.SIZE_SMALL);

            ensureSpace(width);
            Item2 item = placeItem(field, lid, cursorX, cursorY, width, rowHeight);
            if (lineHeight < rowHeight) {
                lineHeight = rowHeight;
            }
            cursorX += width;
            return item;

        } else if (i == 196627) {

            if (attrs != null) {

                // A postfield adds a type-8 name and value parameter to the open task; outside a
                // task it is ignored.
                String name = attrs.lookup("name");
                String value = attrs.lookup("value");

                if (currentAction != null) {
                    Command2 action;
                    (action = new Command2((byte) 8)).putParameter(name, value);
                    currentAction.addChild(action);
                }
            }

        } else if (i == 196613) {
            // multiple="true" chooses mode 2 and anything else mode 3, passed to SelectionField.
            int mode = 3;
            if (attrs != null && "true".equals(attrs.lookup("multiple"))) {
                mode = 2;
            }

            currentSelect = new SelectionField(null, "", mode, AppUtil.styles[217]);
            ((SelectionField) currentSelect).state = 3;
            currentSelect.setHost((Command2) null, currentPage);
            if (attrs != null) {
                String name = attrs.lookup("name");
                String value = attrs.lookup("value");

                currentSelect.setAccessKey(name);
                addFormField(name);

                // The value attribute becomes the select's description and, when set, the page
                // variable under the select's name. iname and ivalue go to the hint and the name,
                // and also set the variable named by iname.
                currentSelect.setDescription(value);

                if (value != null) {
                    currentPage.putVariable(name, value);
                }

                String iname = attrs.lookup("iname");
                String ivalue = attrs.lookup("ivalue");

                currentSelect.setHint(iname);

                currentSelect.setName(ivalue);

                currentPage.putVariable(iname, ivalue);
            }
            selectWidth = 0;

        } else if (i == 196615) {
            // Options outside a select are ignored. An empty entry is requested through
            // indexOfItem, and the last item of the group is taken as this option. Its value
            // becomes the option's description, and an onpick attribute gives it a task with that
            // address.
            if (currentSelect != null) {
                currentSelect.indexOfItem("",
                        AppUtil.styles[224]);

                if (attrs != null) {
                    String value = attrs.lookup("value");
                    ChoiceForm2 group;
                    int count = (group =
                            currentSelect.group).items.size;
                    CheckboxItem option = currentSelect.getItem(count - 1);
                    if (value != null) {
                        option.setDescription(value);
                    }
                    String onPick;
                    if ((onPick = attrs.lookup("onpick")) != null) {
                        Command2 action = new Command2(currentPage);
                        if (onPick != null && onPick.trim().length() > 0) {
                            action.url = onPick;
                        }
                        option.setHost(action, currentPage);
                    }
                }
            }

        } else if (i == 196629) {
            // A table becomes a grid without spacing or focus, sized by its columns attribute,
            // default 1. Without attributes, tableColumns keeps its earlier value and the grid
            // size is not set. inTable routes later items into the grid until the end tag.
            CellGrid table;
            (table = new CellGrid((byte) 0)).spacing = 0;

            table.focusColumn = (table.focusRow = -1);

            if (table.tableWidth > table.layoutWidth) {
                table.state = 3;
            } else {
                table.state = 0;
            }
            table.style = 2;
            table.lineColor = 0;

            if (attrs != null) {

                String cols;
                if ((cols = attrs.lookup("columns")) != null) {
                    tableColumns = Integer.parseInt(cols);
                } else {
                    tableColumns = 1;
                }
                table.setGridSize(tableColumns, 0);

                attrs.lookup("title");
                attrs.lookup("align");
            }
            currentTable = table;
            inTable = true;

        } else if (i == 196630) {
            // Each tr calls addRow once lastAddedColumn + 1 reaches getRows(), and otherwise
            // advances lastAddedColumn; it then marks the row as started.
            if (currentTable != null) {
                CellGrid table;
                if ((table = currentTable).lastAddedColumn + 1 >= table
                        .getRows()) {
                    table.addRow();
                } else {
                    table.lastAddedColumn++;
                }
                rowStarted = true;
            }

        } else if (i == 196631) {
            // The first td after a tr uses the position the tr set up. Each further td adds a
            // column once lastAddedRow + 1 reaches getColumns(), and otherwise advances
            // lastAddedRow.
            if (currentTable != null) {
                if (rowStarted) {
                    rowStarted = false;
                } else {
                    CellGrid table;
                    if ((table = currentTable).lastAddedRow + 1 >= table
                            .getColumns()) {
                        table.addColumn();
                    } else {
                        table.lastAddedRow++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handles the group-5 codes: timer, onevent, do, prev, refresh and setvar. Every path returns
     * null; a do's button is kept in pendingDoItem or in the template instead.
     */
    private Item2 createEventTag(int i, StringCache attrs) {
        if (327682 == i) {
            String name = null;
            String value = null;
            if (attrs != null) {
                name = attrs.lookup("name");
                value = attrs.lookup("value");
            }
            Command2 action;
            // A timer tag fills the task Context.commandOf returns for the card, or a new type-12
            // task, with name as value and value as delay. In a template it is stored under its
            // type in pendingCard's attributes.
            if ((action = Context.commandOf(currentCard)) == null) {
                action = new Command2((byte) 12);
            }

            action.value = name;

            action.delay = value;

            if (inTemplate) {
                pendingCard.attributes.put(String.valueOf(action.type), action);
            } else {
                currentPage.putCommand(currentCard, action);
            }

        } else if (327681 == i) {
            String type;
            if (attrs != null && (type = attrs.lookup("type")) != null) {
                Command2 action = null;
                int actionType = -1;
                if (type.equals("onenterforward")) {
                    actionType = 10;
                } else if (type.equals("onenterbackward")) {
                    actionType = 11;
                } else if (type.equals("ontimer")) {
                    actionType = 12;
                } else if (type.equals("onpick")) {
                    actionType = 6;
                }
                if (actionType != -1) {
                    action = new Command2((byte) actionType);
                }

                if (action != null) {
                    // onpick tasks (type 6) are not registered on the card. They only become
                    // currentAction, so that the onevent end tag can give them to the last option
                    // of the open select. The other known types go to the template or the card,
                    // and unknown types are ignored.
                    if (actionType != 6) {
                        if (inTemplate) {
                            pendingCard.attributes.put(String.valueOf(action.type), action);
                        } else {
                            currentPage.putCommand(currentCard, action);
                        }
                    }
                    currentAction = action;
                    currentAction.engine = rootPage;
                }
            }
        } else if (i == 327683) {

            // A do's task is type 5 and runs on currentPage rather than rootPage. Its label is the
            // type attribute unless a label attribute is given.
            currentAction = new Command2((byte) 5);
            currentAction.engine = currentPage;
            String label = "";
            String name = null;
            if (attrs != null) {
                String typeLabel;
                if ((typeLabel = attrs.lookup("type")) != null) {
                    label = typeLabel;
                }
                String labelAttr;
                if ((labelAttr = attrs.lookup("label")) != null) {
                    label = labelAttr;
                }
                name = attrs.lookup("name");
            }

            Font font;

            int bw = (font = currentFont()).stringWidth(label) + 4;
            int bh = font.getHeight() + 2;

            TextItem button;
            (button = new TextItem(null, label)).setCommand(Context.submitCommand, false);
            button.setTarget(rootPage);
            button.state = 2;
            button.setLayoutData(currentAction, rootPage);
            if (name != null) {
                button.setProperty("name", name);
            }
            AttributeSet lid;
            (lid = new AttributeSet((byte) 0)).put(1, lid);
            lid.put(32712, new SizeSpec(1, false));
            lid.put(-14, new Integer(0));
            lid.put(-15, new Integer(8));
            lid.lineHeight = 51;
            lid.font = font;

            ensureSpace(bw);
            Item2 item = placeItem(button, lid, cursorX, cursorY, bw, bh);

            // In a template the button goes to pendingCard, for insertPendingCard to copy into
            // cards. In a card its name is recorded so that template buttons of that name are
            // skipped, and the button waits in pendingDoItem for the do end tag; the cursor does
            // not move yet.
            if (inTemplate) {
                LayoutBox box;
                Item2 item1 = item;
                if ((box = pendingCard).rightStyle == null) {
                    box.rightStyle = new ObjectList();
                }
                box.rightStyle.add(item1);
            } else {
                LayoutBox card = currentCard;
                String name1 = name;
                if (name1 != null && name1.length() > 0) {
                    if (card.parent == null) {
                        card.parent = new ObjectList(2, 2);
                    }
                    card.parent.add(name1);
                }
                pendingDoItem = item;
            }

            return null;
        } else if (i == 327684) {

            // prev and refresh add a child task of type 3 or 2 and step down into it; outside a
            // task they are ignored.
            if (currentAction != null) {
                Command2 action = new Command2((byte) 3);
                currentAction.addChild(action);
                currentAction = action;
            }
        } else if (i == 327685) {

            if (currentAction != null) {
                Command2 action = new Command2((byte) 2);
                currentAction.addChild(action);
                currentAction = action;
            }
        } else if (i == 327686 && currentAction != null) {

            // setvar adds a type-7 name and value parameter to the open task without stepping down
            // into it.
            Command2 action = new Command2((byte) 7);
            if (attrs != null) {
                action.putParameter(attrs.lookup("name"), attrs.lookup("value"));
            }
            currentAction.addChild(action);
        }
        return null;
    }

    /**
     * Starts a new line when fewer than i pixels are left on the current one.
     */
    private void ensureSpace(int i) {
        if (availableWidth() < i) {
            newLine(0, 0);
        }
    }

    /**
     * Room left before the 6 px right margin, e.g. 240 - 200 - 6 = 34 on a 240 px page at cursorX
     * 200.
     */
    private int availableWidth() {
        return currentPage.pageWidth - cursorX - 6;
    }

    /**
     * Positions a component at (x, y), gives it a new id, stores the width and height in the style
     * set under four keys and applies that style. It then lays the component out against the page
     * width, or against width when that is wider, e.g. 300 on a 240 px page, and against the
     * current content height. The result is a new Item2 holding the component and copies of its
     * laid-out geometry, with the component's state as its alignment.
     */
    private Item2 placeItem(Item item, AttributeSet lid, int x, int y, int width, int height) {
        item.x = x;
        item.y = y;

        item.itemIndex = nextId();

        if (lid != null) {
            lid.put(58, new SizeSpec(width, false));
            lid.put(144, new SizeSpec(height, false));
            lid.put(59, new SizeSpec(width, false));
            lid.put(145, new SizeSpec(height, false));
            item.applyStyle(lid);
        }
        item.setParent(currentPage);
        int max = Math.max(currentPage.pageWidth, width);
        int rowY = currentPage.contentHeight;
        item.layout(max, max, rowY);
        Item2 result;
        (result = new Item2((byte) 0)).x = (short) item.x;
        result.y = item.y;
        result.width = (short) item.width;
        result.height = (short) item.height;
        result.component = item;
        result.alignment = (byte) item.state;

        result.index = item.itemIndex;
        return result;
    }


    /**
     * Drops the references to the page, the stacks and the buffers; the static tag table and id
     * counter stay.
     */
    public final void releaseResources() {
        baseFont = null;
        fontStack = null;
        alignStack = null;
        linkStack = null;
        urlMap = null;
        tagStack = null;
        currentPage = null;
        currentCard = null;
        pendingCard = null;
        repaintEvent = null;
        overflowPage = null;
        fileResource = null;
        rootPage = null;
    }

    /** The request task of the form being read (its fields' values are sent with it), or null. */
    private Command2 formTask = null;

    /**
     * A named field of the form being read sends the page variable it edits under its name.
     */
    private void addFormField(String name) {
        // Only named fields inside a form are added.
        if (formTask != null && name != null && name.length() > 0) {
            Command2 field = new Command2((byte) 8);
            // The value is the text "$(name)", the reference syntax that expandVariables
            // substitutes, so the form carries a reference to the variable rather than its value
            // at parse time.
            field.putParameter(name, "$(" + name + ")");
            formTask.addChild(field);
        }
    }
}
