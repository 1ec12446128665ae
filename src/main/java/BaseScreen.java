/*
 * Base for the app's full-screen views: it stacks a top slot (titleItem), a lower, an upper and a
 * bottom bar above a content container (menu), with a soft-key command bar (mainItem) below. It
 * also lays these areas out, paints them and routes key and pointer input to them. setSize
 * measures the command bar and calls layoutContent and layoutMenu, whose rectangles paint reuses.
 * dirtyFlags, a static bit mask shared by all screens, tells paint which areas to redraw; input
 * handlers set bits and the paint steps clear them as each area is drawn. The key handlers run
 * under lock and set inEventDispatch so that requestRepaint2 defers into repaintPending. Static
 * fields share the options strip, the long-press popup (dialogMenu) and the clock text across
 * every screen.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends BaseCanvas implements ItemHost, ItemActionListener, Tickable, ActionHost {

    /**
     * The clock text and centre command that paintClock last saw while bit 64 was clear; when
     * either changes it sets that bit and asks for a repaint, so the clock area is drawn again.
     */
    private static String lastClockText = new String();

    private static MenuCommand lastClockOwner = null;

    /**
     * While set on a start page whose command bar is open, paintItems forces a full repaint and
     * leaves the upper bar's bit 16 set; handleKeyAction clears it when focus leaves the upper bar
     * (-2).
     */
    public static boolean keyRepeat = false;

    // Bit mask of the screen parts that still have to be repainted.
    static public int dirtyFlags = -1;

    /**
     * Only tested against zero: while non-zero the title keeps bit 4 after painting, and
     * paintClock skips the clock when the window manager's page has an active transfer task.
     */
    public static int menuState = 0;

    public static String sharedText = new String();

    /**
     * Added only to the copy of the command bar that copyBoundsInfo builds, not to mainItem.
     */
    private MenuCommand awayCommand = new MenuCommand("Away", 2, 0);

    /**
     * Set when handleSpecialKey takes a press, so onKeyReleased swallows the matching release
     * (returning 8 and clearing the flag) instead of passing it to the bars or the menu.
     */
    private boolean keyConsumed = false;

    /**
     * Builds a second command bar from mainItem's commands, y position and left label, plus the
     * Away command. paintBackground draws it in place of mainItem while the options strip and a
     * popup are visible; invalidateLayout runs last, after all copied state is in place.
     */
    public final void copyBoundsInfo() {
        AppUtil.boundsCopy = new BoundsInfo(mainItem.getScreen(), ((Item) mainItem).getStyle());
        AppUtil.boundsCopy.commandList.setAll(mainItem.commandList.toArray());
        AppUtil.boundsCopy.y = mainItem.y;
        AppUtil.boundsCopy.leftItem.setText(mainItem.leftItem.getText());
        AppUtil.boundsCopy.addCommand(awayCommand);
        AppUtil.boundsCopy.invalidateLayout();
    }

    /**
     * Dropping the copy makes paintBackground fall back to mainItem; the repaint is requested even
     * when no copy existed.
     */
    public final void clearBoundsInfo() {
        if (AppUtil.boundsCopy != null) {
            AppUtil.boundsCopy = null;
        }
        mainItem.requestRepaint();
    }

    /**
     * Becomes true on the first onShow, so "show-first" is dispatched only once per screen object.
     */
    private boolean started;
    /**
     * Filled by setContent or setTitle2; in dual-pane mode the constructor puts the
     * DualPaneContainer here, which is why paintBackground paints this item in that mode.
     */
    protected Item titleItem;
    private AttributeSet titleStyle;
    protected Item upperItem;
    private int upperItemHeight;
    protected Item lowerItem;
    private int lowerItemHeight;
    public Item bottomItem;
    private int bottomItemHeight;
    private int titleHeight;
    /**
     * Taken from style.element in setStyle; paintBackgroundFill paints it over the view or content
     * rectangle.
     */
    private ItemPainter background;
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;
    /**
     * Taken from style.parent; its four sides are subtracted from the area in setSize,
     * layoutContent and layoutMenu, and paintBackgroundFill draws it around the content rectangle.
     */
    protected LayoutBox2 border;
    protected AttributeSet style;
    /**
     * The screen height minus the soft-key bar: the area layoutContent receives; targetHeight
     * tracks the same value without the adjustment carried by setSize.
     */
    protected int layoutHeight;
    protected int targetHeight;
    protected int width;
    /**
     * Receives every command passed to dispatchCommand; recreateKeyHandler replaces it and destroy
     * clears it.
     */
    private ActionRelay keyHandler;
    /**
     * The scrollable content container; the constructor creates it only when asked to, so every
     * use checks it for null.
     */
    public Container menu;
    /**
     * Alignment and layout flags decoded from the style's lineHeight bits in setStyle.
     */
    private boolean hCenter;
    private boolean hRight;
    private boolean vCenter;
    private boolean vBottom;
    private boolean paddingEnabled;
    private boolean extraBottom;
    /**
     * False until setSize has run; paint and onShow call setSize while it is false, update does
     * nothing, and refreshLayout, setHeaderVisible and setFooterVisible clear it to force a new
     * setSize.
     */
    public boolean laidOut;
    private MenuCommand backCommand;
    protected int height;
    /**
     * Height of mainItem's command bar as measureMenu reports it; always 0 in dual-pane mode, and
     * set to 0 when setItems or clearItems leave no commands.
     */
    protected int softKeyHeight;
    /**
     * The type-4 command with the lowest priority value; a FIRE release that nothing else takes
     * dispatches it.
     */
    private MenuCommand defaultCommand;
    /**
     * The soft-key command bar, or a DualPaneContainer when the style asks for two panes; it is
     * placed at y = layoutHeight.
     */
    protected BoundsInfo mainItem;
    Item focusedItem;
    private ScrollPanel scrollBar = new ScrollPanel(AppUtil.styles[22]);
    private boolean scrollVisible = true;
    private boolean titleVisible = true;
    public Image tipsImage;
    /**
     * The rectangle left for the menu below the top slot and the bars, set by layoutContent;
     * onLayout may change it before the scroll and menu layout read it.
     */
    protected int viewX;
    protected int viewY;
    protected int viewWidth;
    public int viewHeight;
    /**
     * Resolved from the style in setSize (and in setItemSelected for a non-initial call); they
     * shrink the content area on each side.
     */
    private int leftInset;
    private int rightInset;
    private int topInset;
    private int bottomInset;
    /**
     * From style key 116; when set and a parent screen exists, paint draws the parent first and
     * then the dimmer over it.
     */
    protected boolean overlayActive;
    /**
     * The screen this overlay is painted over, chosen in onShow; sizeChanged also passes new sizes
     * on to it.
     */
    private BaseCanvas parentScreen;
    protected ItemPainter dimmer;
    protected ItemCallback screenListener;
    /**
     * Guards layout, painting, updates and key handling against each other; it is assigned last in
     * the constructor, so sizeChanged checks it for null.
     */
    protected final Object lock;
    /**
     * Commands that setItems added to the bar, so the next setItems or clearItems removes exactly
     * those.
     */
    private ObjectList pendingItems;
    protected long lastTouchTime;
    /**
     * True while a key or pointer handler runs; requestRepaint2 then only sets repaintPending, and
     * each handler repaints once at its end.
     */
    protected boolean inEventDispatch;
    protected boolean repaintPending;
    /**
     * Set by requestRelayout; the next paint of a laid-out screen runs layoutContent and clears
     * it.
     */
    private boolean relayoutPending;
    private CommandListener2 commandListener;
    /**
     * Set by releaseResources; paint draws nothing until onShow clears it.
     */
    protected boolean released;
    /**
     * Frame time from update; onShow resets it to now if it lies in the future.
     */
    private long lastInputTime = -1;
    /**
     * One bit per game action (1 << action): a press sets it in pressedKeys and clears it in
     * releasedKeys, a release sets it in releasedKeys.
     */
    protected int pressedKeys;
    protected int releasedKeys;
    /**
     * From style key 386 (false when absent); decides the kind of mainItem and turns off the
     * soft-key height and the title bar painting.
     */
    private boolean dualPane;
    protected boolean styled = true;
    public boolean dimmerEnabled = true;
    public boolean showIndicator = false;
    private Image indicatorImage = null;
    /**
     * Area with key focus: 0 the content menu, negative values the bars counted upward from the
     * view. What -1 to -4 mean depends on which bars exist; see isMenuFocused, isBottomFocused,
     * isUpperFocused and isLowerFocused.
     */
    public int focusIndex = 0;
    public int previousFocusIndex = -1;
    protected boolean scrollEnabled = true;
    /**
     * Set through setPopupShown; while set, an UP press with all three bars present clears it
     * instead of moving the focus.
     */
    private boolean popupShown = false;
    /**
     * Written by paintBackground from the command bar's hidden flag; paintClock draws the clock
     * text only while it is set.
     */
    public static boolean bottomVisible = true;

    /**
     * The input-mode label shared by the text fields of the start page, and its measured width
     * (-1 when it has to be measured again).
     */
    public static String indicatorText = "";

    public static int indicatorWidth = -1;

    /**
     * Set while an overlay (the transfer progress bar) still has to be painted; the screens clear
     * it after painting it.
     */
    public static boolean overlayPending;

    /**
     * One options strip shared by all screens; createOptionsMenu builds it on first need from
     * setSize or onShow when options are visible.
     */
    public static Container optionsMenu;

    public Container popupMenu;

    /**
     * Selection of the options strip kept across restoreMenu and buildUserMenu; 0 until the strip
     * is first restored.
     */
    private static int savedOptionsIndex = 0;

    /**
     * The single long-press popup for all screens; onPointerReleased builds it, closeDialog and a
     * release after a press on it remove it.
     */
    public static Container dialogMenu;

    public boolean dimmerVisible = true;

    /**
     * Reused by paintClock each time it rebuilds the clock text.
     */
    private static Calendar calendar = Calendar.getInstance();

    private static Date clockDate = new Date();

    /**
     * Zero, so the first paintClock call always builds the clock text.
     */
    private static long lastClockUpdate = 0;

    private static String clockText = "";

    /**
     * Whether the last pointer press hit the popup; handleRelease closes the popup only then.
     */
    private static boolean dialogPressed = false;

    public boolean closeOnOutside = true;

    /**
     * optionsVisible decides whether the strip is used; setOptionsVisible may change it only while
     * optionsAllowed is set.
     */
    public boolean optionsVisible = false;

    public boolean optionsAllowed = false;

    public BaseScreen(String title, AttributeSet style) {
        this(title, style, false);
    }

    /**
     * The dual-pane flag is read before mainItem is built because it chooses between a
     * DualPaneContainer, which setContent also places in the top slot, and a plain BoundsInfo.
     * setTitle2 runs while laidOut is still false, so it only sets the title text without laying
     * out; lock is created last.
     */
    public BaseScreen(String title, AttributeSet style, boolean showMenu) {
        scrollBar.screen = this;
        if (showMenu) {
            this.menu = new Container(true);
            this.menu.screen = this;
            this.menu.active = true;
        }
        this.style = style;
        if (this.style != null) {
            boolean dual = false;
            Boolean boolValue = this.style.getBoolean(386);
            if (boolValue != null) {
                dual = boolValue.booleanValue();
            }
            this.dualPane = dual;
        }
        this.keyHandler = new ActionRelay(this);
        if (this.dualPane) {
            this.mainItem = new DualPaneContainer(this, AppUtil.styles[53]);
            setContent(this.mainItem);
        } else {
            this.mainItem = new BoundsInfo(this, AppUtil.styles[53]);
        }
        setTitle2(title);
        this.lock = new Object();
    }

    /**
     * Creates the shared strip at this screen's width, placed directly above the soft-key bar;
     * e.g. a 320-pixel display, a 40-pixel strip and 30-pixel soft keys give y = 250.
     * layoutContent moves it again on each layout.
     */
    private void createOptionsMenu() {
        optionsMenu = new Container(true, AppUtil.styles[242]);
        optionsMenu.screen = this;
        optionsMenu.computeWidth(this.width, this.width, this.layoutHeight);
        optionsMenu.x = 0;
        optionsMenu.y = getDisplayHeight() - optionsMenu.height - this.softKeyHeight;
        optionsMenu.viewWidth = getDisplayWidth();
        optionsMenu.horizontal = true;
    }

    /**
     * Needs optionsMenu to exist already; adds the three entries in the order shown and reselects
     * the index saved by restoreMenu.
     */
    public static void buildUserMenu() {
        optionsMenu.viewWidth = AppUtil.fullWidth;
        AnimatedImageItem userCenter =
                new AnimatedImageItem("User Center", " ", AppUtil.loadImage("br"), null);

        AnimatedImageItem infoCentre =
                new AnimatedImageItem("Information Centre", " ",
                        AppUtil.loadImage("bs"), null);

        AnimatedImageItem lifeCentre =
                new AnimatedImageItem("Life Center", " ", AppUtil.loadImage("bt"),
                        null);

        optionsMenu.add(infoCentre, AppUtil.styles[243]);
        optionsMenu.add(userCenter, AppUtil.styles[243]);
        optionsMenu.add(lifeCentre, AppUtil.styles[243]);
        optionsMenu.setSelectedIndex(savedOptionsIndex);
    }

    /**
     * The selection is saved before clearing so the next buildUserMenu restores it; input is
     * enabled again and style 242 reapplied to the emptied strip.
     */
    public static void restoreMenu() {
        AppUtil.inputEnabled = true;
        savedOptionsIndex = optionsMenu.selectedIndex;
        optionsMenu.clear();
        optionsMenu.applyStyle(AppUtil.styles[242]);
        requestRepaint();
    }

    /**
     * Records the new size, measures the command bar and lays out every area. It must run before
     * painting, which is why paint and onShow call it while laidOut is false.
     */
    protected void setSize(int width, int height) {
        int barHeight;
        // A zero width or height returns before anything changes, so the old layout and laidOut
        // stay as they were.
        if (height == 0 || width == 0) {
            return;
        }
        this.height = height;
        this.layoutHeight = height;
        this.targetHeight = height;
        this.width = width;
        // The style is reapplied first so the alignment flags, border and title style are current
        // before the items are sized.
        if (this.style != null) {
            setStyle(this.style);
        }
        if (this.titleItem != null) {
            this.titleItem.setScreenSize(width, height);
        }
        this.mainItem.setScreenSize(width, height);
        if (this.lowerItem != null) {
            this.lowerItem.setScreenSize(width, height);
        }
        if (this.upperItem != null) {
            this.upperItem.setScreenSize(width, height);
        }
        if (this.bottomItem != null) {
            this.bottomItem.setScreenSize(width, height);
        }
        if (this.menu != null) {
            this.menu.setScreenSize(width, height);
        }
        // The shared strip is created here on first need and sized to this screen.
        if (this.optionsVisible) {
            if (optionsMenu == null) {
                createOptionsMenu();
            }
            optionsMenu.setScreenSize(width, height);
        }
        // Side insets resolve against the width, top and bottom against layoutHeight.
        if (this.style != null) {
            this.leftInset = this.style.getLeftInset(this.width);
            this.rightInset = this.style.getRightInset(this.width);
            this.topInset = this.style.getTopInset(this.layoutHeight);
            this.bottomInset = this.style.getBottomInset(this.layoutHeight);
        }
        int width2 = this.width;
        if (this.dualPane) {
            this.softKeyHeight = 0;
        } else {
            this.softKeyHeight = this.mainItem.measureMenu(width2, this.height);
        }
        // heightDiff carries any gap between targetHeight and layoutHeight into the new values.
        // With both equal to height it is 0, so a 320-pixel screen with a 40-pixel bar gets
        // targetHeight and layoutHeight 280.
        int heightDiff = this.targetHeight - this.layoutHeight;
        this.targetHeight = this.height - this.softKeyHeight;
        this.layoutHeight = this.targetHeight - heightDiff;
        if (this.menu != null) {
            this.menu.screen = this;
        }
        int contentWidth = (this.width - this.leftInset) + this.rightInset;
        if (this.border != null) {
            contentWidth -= this.border.left + this.border.right;
        }
        if (this.titleItem != null) {
            this.titleHeight = this.titleItem.computeHeight(contentWidth, contentWidth, this.layoutHeight);
        }
        // The command bar sits directly below the laid-out area.
        this.mainItem.y = this.layoutHeight;
        layoutContent(0, 0, this.width, this.layoutHeight);
        // If the bar measures differently after layout, say 48 instead of 40 on a 320-pixel
        // screen, layoutHeight becomes 272, the bar moves to 272 and the content is laid out once
        // more.
        if (!this.dualPane && (barHeight = this.mainItem.measureMenu(width2, this.height)) != this.softKeyHeight) {
            this.softKeyHeight = barHeight;
            this.layoutHeight = this.height - barHeight;
            this.mainItem.y = this.layoutHeight;
            layoutContent(0, 0, this.width, this.layoutHeight);
        }
        this.laidOut = true;
    }

    /**
     * Only flags the request; the next paint of a laid-out screen runs layoutContent.
     */
    public final void requestRelayout() {
        this.relayoutPending = true;
    }

    /**
     * During a key or pointer handler only repaintPending is set, and the handler repaints once at
     * its end; otherwise both the game canvas and this screen are asked to repaint.
     */
    public final void requestRepaint2() {
        if (this.inEventDispatch) {
            this.repaintPending = true;
            return;
        }
        GameCanvas currentCanvas = GameCanvas.getInstance();
        if (currentCanvas != null) {
            currentCanvas.requestRepaint();
        }
        requestRepaint();
    }

    /**
     * Stacks the top slot, lower, upper and bottom bars from the top of the area, gives what is
     * left to the view rectangle and then lays out and places the menu. It returns at once for an
     * empty or negative area.
     */
    protected void layoutContent(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // The shared strip is pinned to the display bottom and lifted above the active screen's
        // soft-key bar; for a window manager its shown screen is asked. When that bar has no
        // height, the size under key 144 of style 53, resolved against 100, is used instead.
        if (optionsMenu != null) {
            optionsMenu.x = x;
            optionsMenu.y = getDisplayHeight() - optionsMenu.height;
            BaseScreen bs = this;
            if (this instanceof WindowManager) {
                bs = ((WindowManager) this).activeScreen;
            }
            if (bs != null && bs.mainItem != null && !bs.mainItem.hidden) {
                if (bs.softKeyHeight == 0) {
                    AttributeSet styleItem = AppUtil.styles[53];
                    if (styleItem != null) {
                        SizeSpec bottomBarSize = (SizeSpec) styleItem.getObject(144);
                        if (bottomBarSize != null) {
                            optionsMenu.y -= bottomBarSize.resolve(100);
                        }
                    }
                } else {
                    optionsMenu.y -= bs.softKeyHeight;
                }
            }
        }
        // The border narrows the area before the insets are applied.
        if (this.border != null) {
            int borderLeft = this.border.left;
            x += borderLeft;
            width -= borderLeft + this.border.right;
            int borderTop = this.border.top;
            y += borderTop;
            height -= borderTop + this.border.bottom;
        }
        int contentLeft2 = x + this.leftInset;
        int contentWidth = width - (this.leftInset + this.rightInset);
        int contentTop = y + this.topInset;
        int contentHeight = height - (this.topInset + this.bottomInset);
        int innerWidth = contentWidth;
        // With padding enabled, the top slot and bars are sized to the menu's own width plus its
        // margins instead of the whole content width.
        if (this.menu != null && this.paddingEnabled) {
            innerWidth = this.menu.computeWidth(contentWidth, contentWidth, contentHeight);
            innerWidth += this.menu.marginLeft + this.menu.marginRight;
        }
        if (this.titleItem != null) {
            this.titleHeight = this.titleItem.computeHeight(innerWidth, innerWidth, contentHeight);
            this.titleItem.x = contentLeft2;
            this.titleItem.y = contentTop;
            // A narrower top slot moves right or to the centre: e.g. contentLeft 8, content width
            // 224, slot 160 wide gives x = 72 when end-aligned, 40 when centred. Without padding
            // the item's own flags decide; with padding the screen's hRight and hCenter do.
            if (this.titleItem.width < contentWidth) {
                if (this.titleItem.alignEnd && !this.paddingEnabled) {
                    this.titleItem.x = contentLeft2 + (contentWidth - this.titleItem.width);
                } else if (this.paddingEnabled && this.hRight) {
                    this.titleItem.x = contentLeft2 + (contentWidth - this.titleItem.width);
                } else if (this.titleItem.centered && !this.paddingEnabled) {
                    this.titleItem.x = contentLeft2 + ((contentWidth - this.titleItem.width) / 2);
                } else if (this.paddingEnabled && this.hCenter) {
                    this.titleItem.x = contentLeft2 + ((contentWidth - this.titleItem.width) / 2);
                }
            }
        }
        // The lower bar goes directly under the top slot, the upper bar under the lower one, and
        // the bottom bar under both; each is right-aligned or centred like the top slot.
        if (this.lowerItem != null) {
            this.lowerItem.x = contentLeft2;
            this.lowerItem.y = contentTop + this.titleHeight;
            this.lowerItemHeight = this.lowerItem.computeHeight(innerWidth, innerWidth, contentHeight);
            if (this.lowerItem.width < contentWidth) {
                if (this.lowerItem.alignEnd) {
                    this.lowerItem.x += contentWidth - this.lowerItem.width;
                } else if (this.lowerItem.centered) {
                    this.lowerItem.x += (contentWidth - this.lowerItem.width) / 2;
                }
            }
        }
        if (this.upperItem != null) {
            this.upperItem.x = contentLeft2;
            this.upperItem.y = (contentTop + this.lowerItemHeight) + this.titleHeight;
            this.upperItemHeight = this.upperItem.computeHeight(innerWidth, innerWidth, contentHeight);
            if (this.upperItem.width < contentWidth) {
                if (this.upperItem.alignEnd) {
                    this.upperItem.x += contentWidth - this.upperItem.width;
                } else if (this.upperItem.centered) {
                    this.upperItem.x += (contentWidth - this.upperItem.width) / 2;
                }
            }
        }
        if (this.bottomItem != null) {
            this.bottomItem.x = contentLeft2;
            this.bottomItem.y = (contentTop + this.titleHeight) + this.upperItemHeight + this.lowerItemHeight;
            this.bottomItemHeight = this.bottomItem.computeHeight(innerWidth, innerWidth, contentHeight);
            if (this.bottomItem.width < contentWidth) {
                if (this.bottomItem.alignEnd) {
                    this.bottomItem.x += contentWidth - this.bottomItem.width;
                } else if (this.bottomItem.centered) {
                    this.bottomItem.x += (contentWidth - this.bottomItem.width) / 2;
                }
            }
        }
        // The stacked heights are removed from the view: e.g. top 10, slot 30, lower 20, upper 40
        // and bottom 24 give an offset of 114, a view starting at 124 and a 280-pixel height
        // reduced to 166.
        synchronized (this.lock) {
            int offset = 0 + this.titleHeight + this.lowerItemHeight + this.upperItemHeight + this.bottomItemHeight;
            contentTop += offset;
            contentHeight -= offset;
        }
        this.viewX = contentLeft2;
        this.viewY = contentTop;
        this.viewWidth = contentWidth;
        this.viewHeight = contentHeight;
        // Hook for subclasses, called after the view rectangle is set and before it is read back
        // for the menu layout.
        onLayout();
        int innerHeight = this.viewHeight;
        int innerWidth2 = this.viewWidth;
        // scrollW is the scroll bar width, or 0 when the bar fades over the content. A menu taller
        // than the view that would fit at the narrowed width is laid out at full width. One that
        // fits now but would overflow at full width is laid out narrowed by scrollW.
        if (this.scrollVisible) {
            if (this.menu != null) {
                this.scrollBar.scrollMax = innerHeight;
                int scrollW = this.scrollBar.computeWidth(innerWidth, innerWidth, innerHeight);
                if (this.scrollBar.fadeEnabled) {
                    scrollW = 0;
                }
                if (this.menu.height > innerHeight) {
                    if (this.menu.computeHeight((innerWidth2 - scrollW), innerWidth2 - scrollW, innerHeight) <= innerHeight && scrollW != 0) {
                        this.menu.layout(innerWidth2, innerWidth2, innerHeight);
                    }
                } else if (this.menu.computeHeight(innerWidth2, innerWidth2, innerHeight) > innerHeight && scrollW != 0) {
                    this.menu.layout((innerWidth2 - scrollW), innerWidth2 - scrollW, innerHeight);
                }
                // A menu that fits the view turns scrolling off; nothing here turns it back on.
                if (this.menu.height <= innerHeight) {
                    this.scrollBar.scrollable = false;
                }
            }
        } else {
            if (this.menu != null) {
                this.menu.layout(innerWidth2, innerWidth2, innerHeight);
            }
            this.scrollBar.scrollable = false;
        }
        // The scroll bar starts at the right edge of the width used for the top slot and bars.
        this.scrollBar.x = contentLeft2 + innerWidth;
        // With extraBottom, a short menu pulls the top slot down with it: view 200 high and menu
        // 120 move the slot 80 pixels for bottom alignment or 40 for centring.
        if (this.menu != null && this.menu.height < innerHeight && this.extraBottom && this.titleItem != null) {
            if (this.vBottom) {
                this.titleItem.y += innerHeight - this.menu.height;
            } else if (this.vCenter) {
                this.titleItem.y += (innerHeight - this.menu.height) / 2;
            }
        }
        layoutMenu(this.menu);
    }

    protected void onLayout() {
    }

    /**
     * Places the menu in the view and computes the content rectangle that paintBackgroundFill and
     * the border cover. With extraBottom that rectangle shrinks to follow the menu: view 200, menu
     * 120 and vertical centring put menu.y at viewY + 40, move contentY down 40 and reduce
     * contentHeight by 80.
     */
    protected final void layoutMenu(Container menu) {
        int marginLeft = 0;
        int marginRight = 0;
        int marginTop = 0;
        int marginBottom = 0;
        if (this.border != null) {
            marginLeft = this.border.left;
            marginRight = this.border.right;
            marginTop = this.border.top;
            marginBottom = this.border.bottom;
        }
        this.contentX = this.leftInset + marginLeft;
        this.contentY = this.topInset + marginTop;
        this.contentWidth = ((this.width - this.contentX) - marginRight) - this.rightInset;
        this.contentHeight = ((this.height - this.contentY) - marginBottom) - this.bottomInset;
        // With a 40-pixel bar the rectangle loses 39 pixels, so it reaches one pixel into the bar.
        if (this.extraBottom) {
            this.contentHeight -= this.softKeyHeight - 1;
        }
        int viewX = this.viewX;
        int viewY = this.viewY;
        int viewWidth = this.viewWidth;
        int viewHeight = this.viewHeight;
        if (menu != null) {
            menu.x = viewX;
            menu.y = viewY;
            menu.setViewportHeight(viewHeight);
            int menuHeight = menu.height;
            int menuWidth = menu.width;
            if (menuHeight < viewHeight) {
                if (this.vCenter) {
                    menu.y = viewY + ((viewHeight - menuHeight) / 2);
                    if (this.extraBottom) {
                        this.contentY += (viewHeight - menuHeight) / 2;
                    }
                } else if (this.vBottom) {
                    menu.y = viewY + (viewHeight - menuHeight);
                    if (this.extraBottom) {
                        this.contentY += viewHeight - menuHeight;
                    }
                }
                if (this.extraBottom) {
                    this.contentHeight -= viewHeight - menuHeight;
                }
            }
            // A menu taller than the view leaves room for the scroll bar before horizontal
            // placement.
            if (menuHeight > viewHeight) {
                viewWidth -= getScrollOffset();
            }
            // Example: view 240 wide, menu 180 and a style gap of 10 with hCenter give menu.x =
            // viewX + 30 and, with padding, contentX + 25 and contentWidth - 50. The early return
            // keeps that x; a menu at least as wide as the view starts at viewX.
            if (menuWidth < viewWidth) {
                int contentGap = 0;
                if (this.paddingEnabled && this.style != null) {
                    contentGap = this.style.getScaleX(viewWidth) + this.style.getScaleY(viewWidth);
                }
                if (this.hCenter) {
                    menu.x = viewX + ((viewWidth - menuWidth) / 2);
                    if (this.paddingEnabled) {
                        this.contentX += ((viewWidth - menuWidth) - contentGap) / 2;
                    }
                } else if (this.hRight) {
                    menu.x = viewX + (viewWidth - menuWidth);
                    if (this.paddingEnabled) {
                        this.contentX += (viewWidth - menuWidth) - contentGap;
                    }
                }
                if (this.paddingEnabled) {
                    this.contentWidth -= (viewWidth - menuWidth) - contentGap;
                }
                return;
            }
            menu.x = viewX;
        }
    }

    /**
     * Runs onShow and then marks the screen laid out, always returning true.
     */
    public final boolean isVisible() {
        onShow();
        this.laidOut = true;
        return true;
    }

    /**
     * Runs onHide and marks the screen as needing a new layout, always returning true.
     */
    public final boolean isBusy() {
        onHide();
        this.laidOut = false;
        return true;
    }

    /**
     * Lays out on the first show, links an overlay to the screen beneath, announces the show and
     * makes this the current screen. Everything up to mainItem.onShow is inside a try whose
     * exceptions are caught and ignored, so the steps after it still run.
     */
    public void onShow() {
        try {
            if (!this.laidOut) {
                setSize(GameCanvas.getScreenWidth(), getScreenHeight());
            }
            // The dimmer is created again on each show because onHide drops it; the screen beneath
            // is the current one unless that is this screen, in which case the canvas's current
            // screen is used.
            if (this.overlayActive) {
                if (this.dimmer == null && this.dimmerEnabled) {
                    this.dimmer = new OffscreenBuffer(1342177280);
                }
                VisibilityAware nextScreen = AppUtil.currentScreen;
                if (nextScreen == null || nextScreen == this) {
                    nextScreen = GameCanvas.getCurrentScreen();
                }
                // A transition in progress is looked through to the view it leads to.
                if (nextScreen instanceof TransitionView) {
                    nextScreen = ((TransitionView) nextScreen).nextView;
                }
                // Only another canvas can be the parent; a candidate that is not a BaseScreen is
                // still taken in the final branch.
                if (nextScreen != this && (nextScreen instanceof BaseCanvas)) {
                    BaseScreen overlayScreen = nextScreen instanceof BaseScreen ? (BaseScreen) nextScreen : null;
                    if (overlayScreen != null) {
                        // Walk up the parent chain; if it leads back here, overlay our own parent instead.
                        BaseScreen currentScreen = overlayScreen;
                        while (currentScreen != null && currentScreen.parentScreen instanceof BaseScreen) {
                            currentScreen = (BaseScreen) currentScreen.parentScreen;
                            if (currentScreen == this) {
                                nextScreen = currentScreen.parentScreen;
                                overlayScreen = nextScreen instanceof BaseScreen ? (BaseScreen) nextScreen : null;
                                break;
                            }
                        }
                    }
                    // An overlay that already has a parent moves to the new candidate unless the
                    // candidate's parent is this screen; then that back link is cut so the two do
                    // not point at each other. Otherwise the candidate becomes the parent as it
                    // is.
                    if (this.parentScreen != null && overlayScreen != null) {
                        if (overlayScreen.parentScreen != this) {
                            this.parentScreen = overlayScreen;
                        } else {
                            overlayScreen.parentScreen = null;
                        }
                    } else {
                        this.parentScreen = (BaseCanvas) nextScreen;
                    }
                }
            }
            // "show-first" goes out once per screen, "show" on every call.
            if (!this.started) {
                EventBus.dispatch("show-first", this, null);
                this.started = true;
            }
            EventBus.dispatch("show", this, null);
            for (Item item : new Item[0]) {
                item.screen = this;
                item.onShow();
            }
            if (this.menu != null) {
                this.menu.onShow();
            }
            if (this.optionsVisible) {
                if (optionsMenu == null) {
                    createOptionsMenu();
                }
                optionsMenu.onShow();
            }
            if (this.titleItem != null) {
                this.titleItem.onShow();
            }
            this.mainItem.onShow();
        } catch (Exception e) {
        }
        // AppUtil.currentScreen changes only when the canvas is really shown, while AppHost is
        // told in every case.
        if (isShown()) {
            AppUtil.currentScreen = this;
        }
        AppHost.setCurrentScreen(this);
        if (this.background != null) {
            this.background.onFocus();
        }
        if (this.border != null) {
            this.border.onInit();
        }
        this.lastTouchTime = System.currentTimeMillis();
        // A future lastInputTime, as after the clock moves back, is pulled back to now; the
        // initial -1 never triggers this.
        if (System.currentTimeMillis() - this.lastInputTime < 0) {
            this.lastInputTime = System.currentTimeMillis();
        }
        // Painting resumes after a releaseResources call.
        this.released = false;
    }

    /**
     * Drops the dimmer, announces "hide" and passes the hide to the areas. AppHost's current
     * screen is cleared only when its root still points at this screen.
     */
    public void onHide() {
        this.dimmer = null;
        EventBus.dispatch("hide", this, null);
        Item[] itemArr = new Item[0];
        for (int i = 0; i < itemArr.length; i++) {
            itemArr[i].onHide();
        }
        if (this.menu != null) {
            this.menu.onHide();
        }
        if (this.titleItem != null) {
            this.titleItem.onHide();
        }
        if (AppHost.rootScreen.screen == this) {
            AppHost.setCurrentScreen(null);
        }
        if (this.background != null) {
            this.background.onHide();
        }
        if (this.border != null) {
            this.border.onShow();
        }
        this.mainItem.onHide();
    }

    /**
     * Applies a style to the screen: the old style is refreshed when replaced, background and
     * border are taken from the new one, and the layout flags come from its lineHeight bits.
     */
    public void setStyle(AttributeSet style) {
        if (style != this.style && this.style != null) {
            this.style.refresh();
        }
        this.style = style;
        this.background = style.element;
        this.border = style.parent;
        if (this.menu != null) {
            this.menu.applyStyle(style, true);
        }
        // vBottom and hRight are read only when the centre bits are not both set. Example:
        // lineHeight 50 gives 50 & 48 = 48, so vCenter, and 50 & 3 = 2, so hRight, with no padding
        // or extraBottom.
        this.vCenter = (style.lineHeight & 48) == 48;
        this.vBottom = !this.vCenter && (style.lineHeight & 32) == 32;
        this.hCenter = (style.lineHeight & 3) == 3;
        this.hRight = !this.hCenter && (style.lineHeight & 2) == 2;
        this.paddingEnabled = (style.lineHeight & 1024) == 1024;
        this.extraBottom = (style.lineHeight & 4096) == 4096;
        // Style key 2 holds the title style. The title height is measured again only after the
        // first layout, since the width is unknown before that.
        this.titleStyle = (AttributeSet) style.getObject(2);
        if (this.titleStyle == null || this.titleItem == null) {
            if (this.titleItem != null && this.titleItem.styleApplied) {
                this.titleItem.styleApplied = false;
                if (this.laidOut) {
                    int contentWidth = this.width - (this.leftInset + this.rightInset);
                    this.titleHeight = this.titleItem.computeHeight(contentWidth, contentWidth, this.layoutHeight);
                }
            }
        } else {
            this.titleItem.applyStyle(this.titleStyle);
            if (this.laidOut) {
                int contentWidth2 = this.width - (this.leftInset + this.rightInset);
                this.titleHeight = this.titleItem.computeHeight(contentWidth2, contentWidth2, this.layoutHeight);
            }
        }
        // Keys 258 (scroll bar shown) and 116 (overlay) change the fields only when present, so an
        // absent key keeps the earlier value.
        Boolean boolValue = style.getBoolean(258);
        if (boolValue != null) {
            this.scrollVisible = boolValue.booleanValue();
        }
        Boolean boolValue2 = style.getBoolean(116);
        if (boolValue2 != null) {
            this.overlayActive = boolValue2.booleanValue();
        }
        setItemSelected(style, true);
    }

    /**
     * For a later, non-initial call on a laid-out screen, the inset keys are applied: a combined
     * inset sets all four sides, then left, top and bottom may be set one by one, so the right
     * side keeps the combined value. The menu, background and border get the style only when
     * isInitial is false.
     */
    public final void setItemSelected(AttributeSet style, boolean isInitial) {
        if (!isInitial && this.laidOut) {
            SizeSpec insetAll = (SizeSpec) style.getObject(32713);
            if (insetAll != null) {
                int inset = insetAll.resolve(this.width);
                this.leftInset = inset;
                this.rightInset = inset;
                this.topInset = inset;
                this.bottomInset = inset;
            }
            SizeSpec insetLeft = (SizeSpec) style.getObject(-2);
            if (insetLeft != null) {
                this.leftInset = insetLeft.resolve(this.width);
            }
            SizeSpec insetTop = (SizeSpec) style.getObject(-4);
            if (insetTop != null) {
                this.topInset = insetTop.resolve(this.layoutHeight);
            }
            SizeSpec insetBottom = (SizeSpec) style.getObject(-5);
            if (insetBottom != null) {
                this.bottomInset = insetBottom.resolve(this.layoutHeight);
            }
        }
        if (!isInitial) {
            if (this.menu != null) {
                this.menu.applyAttributes(style, isInitial);
            }
            if (this.background != null) {
                this.background.setListener(style);
            }
            if (this.border != null) {
                this.border.onHide();
            }
        }
    }

    /**
     * Empties and forgets the shared popup; with no popup nothing happens.
     */
    public static void closeDialog() {
        if (dialogMenu != null) {
            dialogMenu.clear();
            dialogMenu = null;
            requestRepaint();
        }
    }

    public boolean handlePress(int pointerX, int pointerY) {
        return false;
    }

    /**
     * Adds an entry only while a popup is being built; enabled commands get style 75 and state 3,
     * disabled ones style 87 and state 0.
     */
    public static void addPopupCommand(MenuCommand command) {
        if (dialogMenu != null) {
            AttributeSet entryAttrs = command.enabled ? AppUtil.styles[75] : AppUtil.styles[87];
            NestedMenuItem menuItem = new NestedMenuItem(command, dialogMenu, entryAttrs);
            menuItem.state = command.enabled ? 3 : 0;
            dialogMenu.add(menuItem);
        }
    }

    /**
     * Builds the long-press popup at the pointer. The old popup is removed, then the onPopupShown
     * hook fills the new one through addPopupCommand; an empty popup is closed again.
     */
    public void onPointerReleased(int pointerX, int pointerY) {
        synchronized (this.lock) {
            if (dialogMenu != null) {
                dialogMenu.clear();
                dialogMenu = null;
            }
            AttributeSet menuStyle = AppUtil.styles[67];
            dialogMenu = new Container(false);
            dialogMenu.screen = this;
            onPopupShown(pointerX, pointerY);
            if (dialogMenu.getItemCount() == 0) {
                closeDialog();
                return;
            }
            int menuWidth = 0;
            int itemCount = dialogMenu.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                NestedMenuItem menuItem = (NestedMenuItem) dialogMenu.getItem(i);
                char[] chars = menuItem.entry.getLabel().toCharArray();
                int itemWidth = menuItem.getStyle().getFont().charsWidth(chars, 0, chars.length);
                if (itemWidth > menuWidth) {
                    menuWidth = itemWidth;
                }
            }
            // The popup is 50 pixels wider than its widest label; the width goes into keys 58 and
            // 59 of the shared style 67, which all later popups also read.
            int menuWidth2 = menuWidth + 50;
            menuStyle.put(58, new SizeSpec(menuWidth2, false));
            menuStyle.put(59, new SizeSpec(menuWidth2, false));
            dialogMenu.applyStyle(menuStyle);
            dialogMenu.computeWidth(this.width, this.width, this.layoutHeight);
            // The popup is kept 5 pixels inside the right and bottom edges: width 240 and a
            // 120-wide popup give maxX 115, so a press at x 200 opens it at 115, one at x 60 at
            // 60.
            int maxX = (this.width - 5) - dialogMenu.width;
            if (pointerX > maxX) {
                dialogMenu.x = maxX;
            } else {
                dialogMenu.x = pointerX;
            }
            int maxY = (this.layoutHeight - 5) - dialogMenu.height;
            if (pointerY > maxY) {
                dialogMenu.y = maxY;
            } else {
                dialogMenu.y = pointerY;
            }
            dialogMenu.computeWidth(this.width, this.width, this.layoutHeight);
            requestRepaint();
        }
    }

    public void onPopupShown(int pointerX, int pointerY) {
    }

    /**
     * Per-frame update: it records the frame time, shows the long-press indicator, advances the
     * areas and adds the scroll bar to redraw when the menu scrolled. It does nothing before the
     * first layout, and exceptions inside are caught and ignored.
     */
    public void update(long time, Bounds redraw) {
        if (!this.laidOut) {
            return;
        }
        this.lastInputTime = time;
        synchronized (this.lock) {
            try {
                // A press held for more than 400 ms shows the progress indicator.
                if (this.state == 0 && this.pressHandled) {
                    if (time - this.lastPressTime > 400 || this.pressPending) {
                        if (display == null) {
                            display = new ProgressBar(null, false, -1, 2, AppUtil.styles[251]);
                        }
                        if (!((ProgressBar) display).layoutValid) {
                            display.measure(this.width, this.width, this.layoutHeight);
                        }
                        display.update(time, redraw);
                        // pressPending stays set on later frames and is cleared only once the
                        // press conditions stop holding.
                        this.pressPending = true;
                    }
                } else {
                    this.pressPending = false;
                }
                // Holds the scroll offset before the update, to detect scrolling after it.
                int oldSelectedIndex = 0;
                if (this.menu != null) {
                    oldSelectedIndex = this.menu.scrollOffset;
                }
                // Read before mainItem updates, so the menu and the options strip skip a frame in
                // which the command bar was open at its start.
                boolean flag = this.mainItem.open;
                this.mainItem.update(time, redraw);
                if (this.menu != null && !flag) {
                    this.menu.update(time, redraw);
                }
                if (this.optionsVisible && optionsMenu != null && !flag) {
                    optionsMenu.update(time, redraw);
                }
                if (dialogMenu != null) {
                    dialogMenu.update(time, redraw);
                }
                if (this.titleItem != null) {
                    this.titleItem.update(time, redraw);
                }
                if (AppHost.rootScreen != null && AppHost.isPaused()) {
                    AppHost.rootScreen.update(time, redraw);
                }
                this.scrollBar.update(time, redraw);
                // A scroll during this frame adds the scroll bar's rectangle to the redraw area.
                if (this.menu != null && this.menu.scrollOffset != oldSelectedIndex) {
                    redraw.include(this.scrollBar.x, this.scrollBar.y, this.scrollBar.width, this.scrollBar.height);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws the screen in a fixed order: parent and dimmer for overlays, background fill, menu,
     * bars, scroll bar, options strip, command bar, clock, long-press indicator and popup. It also
     * runs a pending setSize or layout first.
     */
    public final void paint(Graphics g) {
        ScaledGraphics scaledGraphics = new ScaledGraphics(g);

        if (this.released) {
            return;
        }
        // A screen that has never been laid out sizes itself to the canvas here; one with a
        // pending request only lays out again.
        if (!this.laidOut) {
            setSize(GameCanvas.getScreenWidth(), getScreenHeight());
        } else if (this.relayoutPending) {
            layoutContent(0, 0, this.width, this.layoutHeight);
            this.relayoutPending = false;
        }
        synchronized (this.lock) {
            // A content bit (1 or 2) also sets the options strip (256), so they repaint together.
            if ((dirtyFlags & 3) != 0) {
                dirtyFlags |= 259;
            }

            // Only a window manager showing a start page paints selectively; every other screen
            // sets all bits, so each of its paints redraws everything. In compact mode an active
            // transfer panel adds 0x143: content, options strip and command bar.
            if ((this instanceof WindowManager) && (((WindowManager) this).activeScreen instanceof BrowserPage2)) {
                TransferTask panel;
                if (AppUtil.compactMode && (panel = ((BrowserPage2) ((WindowManager) this).activeScreen).getPanel()) != null && panel.isActive()) {
                    dirtyFlags |= 0x143;
                }
            } else {
                dirtyFlags = -1;
            }
            if (AppHost.isPaused()) {
                AppHost.adjustFlags();
            }
            // The parent is painted first and then every bit is set, so this screen draws all its
            // areas on top; the dimmer goes between them.
            if (this.overlayActive && this.parentScreen != null) {
                this.parentScreen.paint(g);
                dirtyFlags = -1;
                if (this.dimmer != null && this.dimmerVisible) {
                    this.dimmer.paint(0, 0, this.width, this.height, new ScaledGraphics(g));
                }
            }
            paintBackgroundFill(g);
            if ((dirtyFlags & 2) != 0) {
                dirtyFlags &= -3;
                paintMenu(g);
            }
            paintBarItems(g);
            if ((dirtyFlags & 512) != 0) {
                dirtyFlags &= -513;
                paintScrollBar(g);
            }
            paintItems(scaledGraphics);

            // The tips image is drawn at the top-right corner of the display.
            if (this.tipsImage != null && SettingsScreen.tipsShown) {
                g.drawImage(this.tipsImage, getDisplayWidth() - this.tipsImage.getWidth(), 0, 0);
            }
            AppHost.paintOverlay(g, this.width);

            if ((dirtyFlags & 256) != 0) {
                dirtyFlags &= -257;
                paintSubMenu(g);
            }

            // Bit 64 stays set here; paintClock clears it after drawing the clock or the centre
            // command.
            if ((dirtyFlags & 64) != 0) {
                paintBackground(g);
            }
            // A shortcut overlay that paints itself ends this paint, skipping the clock, the
            // long-press indicator and the popup.
            if (ShortcutKeyHandler.paintOverlay(this, g)) {
                return;
            } else {
                paintClock(g);
                // Example: a press at 1000 ms draws the progress indicator around the pointer at
                // 1500 ms; a paint at 1900 ms, outside the 400 to 800 ms window, builds the popup
                // instead.
                if (this.pressPending && this.state == 0
                        && !(AppUtil.windowManager.activeScreen instanceof DownloadManager) && !(this instanceof ListEditorScreen)) {
                    if (System.currentTimeMillis() - this.lastPressTime > 400L
                            && System.currentTimeMillis() - this.lastPressTime < 800L) {

                        display.paint(pointerX - ((ProgressBar) display).width / 2, pointerY - ((ProgressBar) display).width / 2, 0, this.width, scaledGraphics);
                    } else {
                        onPointerReleased(pointerX, pointerY);
                    }
                }
                if (dialogMenu != null) {
                    dialogMenu.paint(dialogMenu.x, dialogMenu.y, 0, this.width, scaledGraphics);
                }
            }
        }
    }

    /**
     * Draws the clock text or the active screen's centre command at the bottom of the display, but
     * only while bit 64 is set. While it is clear, it checks whether the clock text or the centre
     * command changed, and if so sets the bit and asks for another paint.
     */
    public void paintClock(Graphics g) {
        long now = System.currentTimeMillis();

        // Rebuilt at most once a minute, from the calendar's hour-of-day (field 11) and minute
        // (field 12).
        if (now - lastClockUpdate > 60000L) {
            lastClockUpdate = now;
            clockDate.setTime(System.currentTimeMillis());
            calendar.setTime(clockDate);
            int hours = calendar.get(11);
            int minutes = calendar.get(12);
            StringBuffer clockBuffer = new StringBuffer();
            clockBuffer.append(AppUtil.twoDigits(hours));
            clockBuffer.append(":");
            clockBuffer.append(AppUtil.twoDigits(minutes));
            clockText = clockBuffer.toString();
        }
        String currentTime = clockText;
        boolean isAppUtil = false;
        // On the window manager, the screen it shows supplies the centre command.
        BaseScreen activeScreen = this;
        if (this instanceof WindowManager) {
            isAppUtil = true;
            activeScreen = AppUtil.windowManager.activeScreen;
        }
        MenuCommand selectedCommand = null;
        if (activeScreen != null && activeScreen.mainItem != null) {
            selectedCommand = activeScreen.mainItem.centerCommand;
        }
        if ((dirtyFlags & 64) != 0) {
            dirtyFlags &= -65;
            ShortcutKeyHandler.getInstance();
            if (!ShortcutKeyHandler.isOverlayVisible()) {
                // While menuState is non-zero, an active transfer task on the shown page leaves
                // the clock area undrawn.
                if (menuState != 0 && isAppUtil) {
                    TransferTask transferTask = null;
                    if (activeScreen instanceof BrowserPage2) {
                        transferTask = ((BrowserPage2) activeScreen).getPanel();
                    } else if (activeScreen instanceof BrowserPage) {
                        transferTask = ((BrowserPage) activeScreen).getOverlay();
                    }
                    if (transferTask != null && transferTask.isActive()) {
                        return;
                    }
                }
                // A centre command takes the clock's place unless the command bar is open or a
                // popup is visible; the theme picks the event sent to its item before painting.
                if (selectedCommand != null && !activeScreen.mainItem.open && !AppUtil.popupVisible) {
                    NestedMenuItem nestedMenuItem = activeScreen.mainItem.centerItem;
                    if (nestedMenuItem != null) {
                        EventBus.dispatch(AppUtil.theme == 0 ? "lighton" : "lightoff", nestedMenuItem, null);
                        int menuItemX = activeScreen.mainItem.x + nestedMenuItem.x;
                        nestedMenuItem.paint(menuItemX, activeScreen.mainItem.y + nestedMenuItem.y, menuItemX, menuItemX + nestedMenuItem.width, new ScaledGraphics(g));
                    }
                    return;
                }
                if (bottomVisible) {
                    paintCenteredText(g, currentTime);
                }
            }
        } else if (!lastClockText.equals(currentTime) || lastClockOwner != selectedCommand) {
            // The new values are stored before the repaint request, so the next call sees no
            // change and the clock is requested only once.
            lastClockText = currentTime;
            lastClockOwner = selectedCommand;
            dirtyFlags |= 0x40;
            requestRepaint2();
        }
    }

    /**
     * Draws text centred near the bottom of the display, followed by the indicator image when
     * showIndicator is set; compact mode draws nothing.
     */
    protected final void paintCenteredText(Graphics g, String text) {
        if (AppUtil.compactMode) {
            return;
        }
        Font font = AppUtil.getFont(0, 0, 8);
        g.setFont(font);
        if (AppUtil.theme == 0) {
            g.setColor(16777215);
        } else {
            g.setColor(3558238);
        }
        // Anchor 17 is the MIDP TOP | HCENTER pair, so the text's top centre lands there. A 240 ×
        // 320 display and a 16-pixel font give x 120 and y = 320 - 8 - 13 = 299.
        int centerX = getDisplayWidth() >> 1;
        int textY = (getDisplayHeight() - (font.getHeight() >> 1)) - 13;
        g.drawString(text, centerX, textY, 17);
        if (this.showIndicator) {
            // The indicator image is loaded on first use and kept.
            if (this.indicatorImage == null) {
                this.indicatorImage = AppUtil.loadImage("cd");
            }
            if (this.indicatorImage != null) {
                // The indicator is placed at the centre plus the full text width plus 1: 120 + 30
                // + 1 = 151 for 30-pixel text, with the same anchor.
                int indicatorX = centerX + font.stringWidth(text) + 1;
                int indicatorY = (getDisplayHeight() - (this.indicatorImage.getHeight() >> 1)) - 13;
                g.drawImage(this.indicatorImage, indicatorX, indicatorY, 17);
            }
        }
    }

    /**
     * The shared strip is drawn only while options are visible and the command bar is closed.
     */
    protected void paintSubMenu(Graphics g) {
        if (this.optionsVisible && optionsMenu != null && !this.mainItem.open) {
            ScaledGraphics scaledGraphics = new ScaledGraphics(g);
            optionsMenu.paint(optionsMenu.x, optionsMenu.y, 0, this.width, scaledGraphics);
        }
    }

    /**
     * Drawn only while the menu overflows the view. Its left edge is the content's right edge
     * minus the value updateScroll returns for the view height, menu height and scroll offset; the
     * position is stored even when the bar is hidden.
     */
    protected void paintScrollBar(Graphics g) {
        if (this.menu != null && this.menu.height > this.viewHeight) {
            int contentRight = this.width - this.rightInset;
            int clipRight = contentRight - this.scrollBar.updateScroll(this.width, this.viewHeight, this.menu.height, this.menu.scrollOffset);
            this.scrollBar.x = clipRight;
            this.scrollBar.y = this.menu.y;
            if (this.scrollVisible) {
                this.scrollBar.paint(clipRight, this.scrollBar.y, clipRight, contentRight, new ScaledGraphics(g));
            }
        }
    }

    /**
     * Paints the command bar, or the top slot in dual-pane mode, and records whether the bar is
     * hidden for paintClock.
     */
    protected void paintBackground(Graphics g) {
        Item overlayItem;
        ScaledGraphics scaledGraphics = new ScaledGraphics(g);
        if (this.dualPane) {
            overlayItem = this.titleItem;
            overlayItem.paint(overlayItem.x, overlayItem.y, overlayItem.x, overlayItem.x + overlayItem.width, scaledGraphics);
            return;
        }
        // While the options strip and a popup are visible, the copy made by copyBoundsInfo is
        // drawn in place of mainItem, except on a ListScreen2.
        if (this.optionsVisible && AppUtil.popupVisible && AppUtil.boundsCopy != null && !(this instanceof ListScreen2)) {
            overlayItem = AppUtil.boundsCopy;
        } else {
            overlayItem = this.mainItem;
        }
        int right = overlayItem.x + overlayItem.width;
        if (overlayItem.hidden) {
            bottomVisible = false;
        } else {
            bottomVisible = true;
        }
        overlayItem.paint(overlayItem.x, overlayItem.y, overlayItem.x, right, scaledGraphics);
    }

    /**
     * Paints the top slot and the bottom bar when their bits (4 and 8) are set.
     */
    protected void paintBarItems(Graphics g) {
        ScaledGraphics scaledGraphics = new ScaledGraphics(g);
        Item topBar = this.titleItem;
        // The top slot is skipped when the clip starts below it or in dual-pane mode, where the
        // slot holds the DualPaneContainer.
        if (topBar != null && this.titleVisible && !this.dualPane && g.getClipY() < topBar.y + topBar.height
                && (dirtyFlags & 4) != 0) {
            // With menuState non-zero bit 4 is kept, so the slot is drawn on every paint; a start
            // page with an open command bar also marks the bar area (64).
            if (menuState == 0) {
                dirtyFlags &= -5;
            } else if (this instanceof BrowserPage2 && this.mainItem != null && this.mainItem.open) {
                dirtyFlags |= 64;
            }
            // The start page's background covers only its view (paintBackgroundFill), so its
            // title's padding, outside the title's colour, is painted on the background here.
            if (this instanceof BrowserPage2) {
                this.background.paint(topBar.x, topBar.y, topBar.width, topBar.height, scaledGraphics);
            }
            topBar.paint(topBar.x, topBar.y, topBar.x, topBar.x + topBar.width, scaledGraphics);
        }
        Item bottomBar = this.bottomItem;
        if (bottomBar != null && (dirtyFlags & 8) != 0) {
            dirtyFlags &= -9;
            bottomBar.paint(bottomBar.x, bottomBar.y, bottomBar.x, bottomBar.x + bottomBar.width, scaledGraphics);
        }
    }

    /**
     * Paints the lower and upper bars when their bits (32 and 16) are set.
     */
    protected void paintItems(ScaledGraphics g) {
        Item lowerBar = this.lowerItem;
        if (lowerBar != null && (dirtyFlags & 32) != 0) {
            dirtyFlags &= -33;
            lowerBar.paint(lowerBar.x, lowerBar.y, lowerBar.x, lowerBar.x + lowerBar.width, g);
        }
        Item upperBar = this.upperItem;
        if (upperBar != null && (dirtyFlags & 16) != 0) {
            // While busy or repeating keys, bit 16 is kept so the upper bar is drawn on every
            // paint.
            if (!AppUtil.busy && !keyRepeat) {
                dirtyFlags &= -17;
            }
            if (keyRepeat && ((this instanceof BrowserPage2) || ((this instanceof WindowManager) && (((WindowManager) this).activeScreen instanceof BrowserPage2)))) {
                if (this.mainItem != null && this.mainItem.open) {
                    dirtyFlags = -1;
                }
            }
            upperBar.paint(upperBar.x, upperBar.y, upperBar.x, upperBar.x + upperBar.width, g);
        }
    }

    /**
     * Fills behind the content and draws the border around it, grown by the border's sides.
     */
    protected void paintBackgroundFill(Graphics graphics) {
        if (this.background != null) {
            // On a start page the background covers only the view rectangle; other screens cover
            // the content rectangle from layoutMenu.
            if ((this instanceof BrowserPage2) || ((this instanceof WindowManager) && (((WindowManager) this).activeScreen instanceof BrowserPage2))) {
                this.background.paint(this.viewX, this.viewY, this.viewWidth, this.viewHeight, new ScaledGraphics(graphics));
            } else {
                this.background.paint(this.contentX, this.contentY, this.contentWidth, this.contentHeight, new ScaledGraphics(graphics));
            }
        } else if (!this.overlayActive) {
            // With no background, a non-overlay screen fills the content rectangle with a single
            // colour; an overlay leaves it empty so the parent shows through.
            graphics.setColor(16777215);
            graphics.fillRect(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
        }
        if (this.border != null) {
            this.border.paint(this.contentX - this.border.left, this.contentY - this.border.top, (this.contentWidth + this.border.left) + this.border.right, (this.contentHeight + this.border.top) + this.border.bottom, new ScaledGraphics(graphics));
        }
    }

    /**
     * Paints the menu clipped to the view rectangle; an absent or empty menu draws nothing.
     */
    protected void paintMenu(Graphics graphics) {
        ScaledGraphics scaledGraphics2 = new ScaledGraphics(graphics);
        if (this.menu == null || this.menu.getItemCount() == 0) {
            return;
        }
        Container menu = this.menu;
        // An invalid menu layout triggers a full layoutContent before painting.
        if (!menu.isLayoutValid()) {
            layoutContent(0, 0, this.width, this.layoutHeight);
        }
        // The clip is saved and restored so later painting is not confined to the view; clipRect
        // intersects, so an empty intersection skips the menu.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.clipRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        if (graphics.getClipHeight() > 0) {
            menu.paint(menu.x, menu.y, menu.x, menu.x + menu.width, scaledGraphics2);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * A title exists only when the top slot is a TextItem; any other content gives null.
     */
    public final String getTitle() {
        if (this.titleItem == null) {
            return null;
        }
        if (!(this.titleItem instanceof TextItem)) {
            return null;
        }
        return ((TextItem) this.titleItem).getText();
    }

    /**
     * Sets or removes the title. In dual-pane mode the text goes to the content pane when it is a
     * TextItem. Otherwise a TextItem with style 49 is created or updated, and a null title clears
     * the slot.
     */
    public final void setTitle2(String title) {
        if (title != null) {
            if (this.dualPane) {
                DualPaneContainer container = (DualPaneContainer) this.mainItem;
                if (container.contentPane instanceof TextItem) {
                    ((TextItem) container.contentPane).setTextAndRefresh(title, (AttributeSet) null);
                }
            } else if (this.titleItem == null || !(this.titleItem instanceof TextItem)) {
                this.titleItem = new TextItem(null, title, AppUtil.styles[49]);
                this.titleItem.screen = this;
                if (this.titleStyle != null) {
                    this.titleItem.applyStyle(this.titleStyle);
                }
            } else {
                ((TextItem) this.titleItem).setText(title);
            }
        } else if (!this.dualPane) {
            this.titleItem = null;
            this.titleHeight = 0;
        }
        // The height is measured and the screen laid out again only when it is laid out and shown;
        // otherwise the next setSize does it.
        if (this.laidOut && super.isShown()) {
            if (this.titleItem != null) {
                int l = (this.width - this.leftInset) - this.rightInset;
                if (this.border != null) {
                    l -= this.border.left + this.border.right;
                }
                this.titleHeight = this.titleItem.computeHeight(l, l, this.layoutHeight);
            }
            layoutContent(0, 0, this.width, this.layoutHeight);
            requestRepaint2();
        }
    }

    /**
     * Puts an item in the top slot and measures it. In dual-pane mode any item other than mainItem
     * goes into the container's pane instead.
     */
    public final void setContent(Item content) {
        if (this.dualPane && content != this.mainItem) {
            DualPaneContainer container = (DualPaneContainer) this.mainItem;
            container.contentPane = content;
            content.parent = container;
            container.invalidateLayout();
            return;
        }

        this.titleItem = content;
        if (content != null) {
            int contentWidth = this.width - (this.leftInset + this.rightInset);
            // Before the first setSize the width is 0, so no height is measured.
            if (contentWidth > 1) {
                this.titleHeight = this.titleItem.computeHeight(contentWidth, contentWidth, this.layoutHeight);
            }
            content.screen = this;
        } else {
            this.titleHeight = 0;
        }
        // Unlike setTitle2, either condition is enough to lay out again.
        if (this.laidOut || super.isShown()) {
            layoutContent(0, 0, this.width, this.layoutHeight);
            requestRepaint2();
        }
    }

    public final Item getContent() {
        return this.titleItem;
    }

    /**
     * Handles a key press and returns a code: 1 when input is blocked, 8 for special keys and the
     * options strip, 6 when the command bar takes the key. Otherwise it returns handleKeyAction's
     * area code.
     */
    public int onKeyPressed(int keyCode) {
        // With soft keys locked, a left soft key is ignored.
        if (!AppUtil.inputEnabled || AppUtil.busy || AppUtil.modal || (AppUtil.softKeysLocked && isSoftKey(keyCode, getGameAction(keyCode)))) {
            return 1;
        }
        if (AppUtil.paused) {
            return 1;
        }
        this.lastTouchTime = System.currentTimeMillis();
        synchronized (this.lock) {
            try {
                this.inEventDispatch = true;
                int gameAction = -1;
                try {
                    gameAction = getGameAction(keyCode);
                } catch (Exception e) {
                }
                // Example: game action 6 sets bit 64 in pressedKeys and clears it in releasedKeys;
                // a failed lookup leaves -1, and Java shifts 1 by 31 for that, touching the sign
                // bit.
                if (gameAction != 0) {
                    int shiftedAction = 1 << gameAction;
                    this.pressedKeys |= shiftedAction;
                    this.releasedKeys &= shiftedAction ^ (-1);
                }
                // A special key also sets keyConsumed, so its release is swallowed too.
                boolean isConsumed = handleSpecialKey(keyCode);
                if (isConsumed) {
                    this.keyConsumed = true;
                    dirtyFlags |= 0x100;
                    return 8;
                }
                // In menu mode the options strip receives every key.
                if (AppUtil.menuMode && AppUtil.inputEnabled && this.optionsVisible) {
                    if (optionsMenu.keyPressed(keyCode, gameAction)) {
                        dirtyFlags |= 0x100;
                    }
                    return 8;
                }
                // Keys go to the command bar while it is open, or for FIRE when the menu bar has
                // focus or a centre command exists outside cursor mode.
                boolean isMenuControl = this.mainItem.open || (gameAction == 8 && (isMenuFocused() || (this.mainItem.centerCommand != null && !DocumentView.cursorMode)));
                // A soft key that reports FIRE is treated as a command-bar key, and its action is
                // cleared so later steps do not see FIRE.
                if (gameAction == 8 && GameCanvas.isSoftKey(keyCode, gameAction)) {
                    isMenuControl = true;
                    gameAction = 0;
                }
                // Other keys go to the content menu first; the command bar sees only what the menu
                // did not take.
                if (!isMenuControl) {
                    isConsumed = onMenuKey(keyCode, gameAction);
                }
                if (!isConsumed) {
                    if (this.mainItem.keyPressed(keyCode, gameAction)) {
                        return 6;
                    }
                    if (this.mainItem.pressed2) {
                        return 6;
                    }
                }
                // repaintPending collects repaints deferred during the dispatch; UP and DOWN also
                // reset the scroll bar's fade.
                if (isConsumed || this.repaintPending) {
                    this.repaintPending = false;
                    if (gameAction == 1 || gameAction == 6) {
                        this.scrollBar.resetFade();
                    }
                    requestRepaint();
                }
                // handleKeyAction may move focusIndex, which is compared afterwards.
                int focusBefore = this.focusIndex;
                int focusArea = handleKeyAction(keyCode, isConsumed, gameAction);
                // A move of the focus between the areas is painted at once.
                if (this.focusIndex != focusBefore) {
                    requestRepaint();
                }
                return focusArea;
            } finally {
                this.inEventDispatch = false;
            }
        }
    }

    /**
     * Handles a key release and returns 1 when blocked, 8 for the options strip or a swallowed
     * special key, and 6 when the command bar takes it. Otherwise it returns the focused area's
     * code: 3 bottom, 4 upper, 5 lower, 2 menu bar, 0 content.
     */
    public int onKeyReleased(int keyCode) {
        boolean isConsumed = false;
        int consumedResult;
        try {
            synchronized (this.lock) {
                if (AppUtil.busy || AppUtil.modal) {
                    return 1;
                }
                if (AppUtil.softKeysLocked && isSoftKey(keyCode, getGameAction(keyCode))) {
                    return 1;
                }
                if (AppUtil.paused) {
                    return 1;
                }
                this.inEventDispatch = true;
                this.lastTouchTime = System.currentTimeMillis();
                int gameAction = 0;
                try {
                    gameAction = getGameAction(keyCode);
                } catch (Exception e) {
                }
                // Only the released bit is set; the pressed bit stays until the next press.
                if (gameAction != 0) {
                    this.releasedKeys |= 1 << gameAction;
                }
                if (AppUtil.menuMode && AppUtil.inputEnabled && this.optionsVisible) {
                    if (optionsMenu.handleCommand(keyCode, gameAction)) {
                        dirtyFlags |= 0x100;
                    }
                    // A FIRE release in menu mode closes the menu after the strip has handled it.
                    if (gameAction == 8) {
                        AppUtil.closeMenu();
                    }
                    return 8;
                }
                if (this.keyConsumed) {
                    this.keyConsumed = false;
                    dirtyFlags |= 0x100;
                    return 8;
                }
                if (AppUtil.menuMode && AppUtil.inputEnabled && this.optionsVisible) {
                    return 1;
                }
                // An open command bar takes every release.
                if (this.mainItem.open) {
                    if (this.mainItem.keyReleased(keyCode, gameAction)) {
                        requestRepaint();
                    }
                    return 6;
                }
                // FIRE other than key 53 (the 5 key) on a screen with a default command is offered
                // to the command bar first, if the menu is active and not in cursor mode.
                if (gameAction == 8 && keyCode != 53 && this.defaultCommand != null) {
                    if (!this.mainItem.open && this.menu.active && !DocumentView.cursorMode
                            && (isConsumed = this.mainItem.keyReleased(keyCode, gameAction))) {
                        requestRepaint();
                        return 6;
                    }
                }
                // Next the menu, then the command bar, and finally the default command get the
                // release in that order.
                if (!isConsumed) {
                    isConsumed = onSoftKey(keyCode, gameAction);
                }
                if (!isConsumed && !this.mainItem.open) {
                    isConsumed = this.mainItem.keyReleased(keyCode, gameAction);
                }
                if (!isConsumed && gameAction == 8 && keyCode != 53 && this.defaultCommand != null) {
                    if (!this.mainItem.open && this.menu.active) {
                        dispatchCommand(this.defaultCommand);
                        isConsumed = true;
                    }
                }
                if (isConsumed || this.repaintPending) {
                    this.repaintPending = false;
                    requestRepaint();
                }
                // The release that opened the menu is the menu's: passed on, the address field
                // would rebuild its soft keys and close the menu again.
                if (this.upperItem != null && isUpperFocused() && !this.mainItem.open) {
                    this.upperItem.handleCommand(keyCode, gameAction);
                }
                if (this.lowerItem != null && isLowerFocused()) {
                    this.lowerItem.handleCommand(keyCode, gameAction);
                }
                if (isBottomFocused() && this.bottomItem != null && this.upperItem == null) {
                    this.bottomItem.handleCommand(keyCode, gameAction);
                }
                // The code reports the area that has focus after the release.
                if (isBottomFocused()) {
                    consumedResult = 3;
                } else if (isUpperFocused()) {
                    consumedResult = 4;
                } else if (isLowerFocused()) {
                    consumedResult = 5;
                } else if (isMenuFocused()) {
                    consumedResult = 2;
                } else {
                    consumedResult = 0;
                }
            }
        } finally {
            this.inEventDispatch = false;
        }
        return consumedResult;
    }

    /**
     * Passes the press to the content menu; false without a menu.
     */
    protected boolean onMenuKey(int keyCode, int gameAction) {
        if (this.menu == null) {
            return false;
        }
        return this.menu.keyPressed(keyCode, gameAction);
    }

    /**
     * Repeats reach the menu only while it has focus or scrolling is enabled.
     */
    protected boolean canAcceptKey(int keyCode, int gameAction) {
        if (this.menu == null) {
            return false;
        }
        if (!isContentFocused() && !this.scrollEnabled) {
            return false;
        }
        return this.menu.handleInput(keyCode, gameAction);
    }

    /**
     * A garbage collection is requested before the menu handles the release.
     */
    protected boolean onSoftKey(int keyCode, int gameAction) {
        if (this.menu == null) {
            return false;
        }
        System.gc();
        return this.menu.handleCommand(keyCode, gameAction);
    }

    public void setCommandListener(CommandListener2 commandListener) {
        this.commandListener = commandListener;
    }

    public final CommandListener2 getCommandListener() {
        return this.commandListener;
    }

    /**
     * Adds a command to the bar and tracks the default and back commands. A lower priority value
     * wins: a type-4 command of priority 1 replaces a default of priority 3, while priority 5
     * would not. Types 2, 3 and 7 compete for back.
     */
    public void addCommand2(MenuCommand command) {
        if (command == null) {
            return;
        }
        AttributeSet itemStyle = AppUtil.styles[75];
        int commandType = command.getCommandType();
        if (commandType == 4 && (this.defaultCommand == null || this.defaultCommand.getPriority() > command.getPriority())) {
            this.defaultCommand = command;
        } else if ((commandType == 2 || commandType == 3 || commandType == 7) && (this.backCommand == null || this.backCommand.getPriority() > command.getPriority())) {
            this.backCommand = command;
        }
        // The bar may change height, so a laid-out screen is marked for a new setSize.
        this.mainItem.addCommandWithSource(command, itemStyle);
        if (this.laidOut) {
            refreshLayout();
        }
        if (super.isShown()) {
            requestRepaint2();
        }
    }

    public final NestedMenuItem findCommandItem(MenuCommand command) {
        return this.mainItem.getMenuItem(command);
    }

    /**
     * The back command is cleared but the default command is kept.
     */
    public final void clearCommands() {
        this.mainItem.clearCommands();
        if (this.laidOut) {
            refreshLayout();
        }
        if (super.isShown()) {
            requestRepaint2();
        }
        this.backCommand = null;
    }

    /**
     * A repaint is requested when the screen is shown or the bar is open.
     */
    public final void replaceCommand(MenuCommand oldCommand, MenuCommand newCommand) {
        AttributeSet itemStyle = AppUtil.styles[75];
        this.mainItem.replaceCommand(oldCommand, newCommand, itemStyle);
        if (super.isShown() || this.mainItem.open) {
            requestRepaint2();
        }
    }

    public final void swapCommand(MenuCommand oldCommand, MenuCommand newCommand) {
        this.mainItem.swapCommand(oldCommand, newCommand);
        if (super.isShown() || this.mainItem.open) {
            requestRepaint2();
        }
    }

    /**
     * Removes a command and, if it was the back command, picks a new one. The bar's commands are
     * scanned up to the first null, and the lowest-priority type 2, 3 or 7 command left is taken.
     */
    public void removeCommand2(MenuCommand command) {
        int commandType;
        if (command == this.backCommand) {
            this.backCommand = null;
            Object[] commands = this.mainItem.getCommandsArray();
            for (int i = 0; i < commands.length; i++) {
                MenuCommand cmd = (MenuCommand) commands[i];
                if (cmd == null) {
                    break;
                }
                commandType = cmd.getCommandType();
                if (cmd != command && ((commandType == 2 || commandType == 3 || commandType == 7) && (this.backCommand == null || cmd.getPriority() < this.backCommand.getPriority()))) {
                    this.backCommand = cmd;
                }
            }
        }
        // The default command is simply cleared, not replaced.
        if (this.defaultCommand == command) {
            this.defaultCommand = null;
        }
        this.mainItem.removeCommand(command);
        if (this.laidOut) {
            refreshLayout();
        }
        if (super.isShown()) {
            requestRepaint2();
        }
    }

    // Recomputes the soft-key bar height and forces a new layout when it changed.
    private void refreshLayout() {
        // The dual-pane layout has no soft-key bar.
        if (this.dualPane) {
            return;
        }
        int width = this.width;
        int currentHeight = ((BoundsInfo) this.mainItem).height;
        int barHeight;
        // The new measurement is compared with the bar's height before it; a change moves the bar
        // and marks the screen for a new setSize on the next paint.
        if ((barHeight = this.mainItem.measureMenu(width, this.height)) != currentHeight) {
            this.softKeyHeight = barHeight;
            this.layoutHeight = this.height - barHeight;
            this.mainItem.y = this.layoutHeight;
            this.laidOut = false;
        }
    }

    /**
     * Makes the command the bar's default; null is ignored.
     */
    public final void addAction(MenuCommand action) {
        if (action != null) {
            this.mainItem.setDefaultCommand(action);
        }
    }

    protected MenuCommand getCommandOf(Item item) {
        return item.getCommand();
    }

    /**
     * The open command bar is closed before the command runs.
     */
    protected final void dispatchCommand(MenuCommand command) {
        if (this.mainItem.open) {
            this.mainItem.setOpen(false);
        }
        if (this.keyHandler != null) {
            try {
                this.keyHandler.commandAction(command, this);
            } catch (OutOfMemoryError e) {
                // Running out of memory while handling the command opens a message screen.
                AppHost.loadScreen("Memory Low, please clear your cache or reboot and try again.");
            }
        }
    }

    /**
     * Removes focus from current when previous keeps it; the same item or null does nothing.
     */
    public final void disposeItem(Item previous, Item current) {
        if (previous == current || current == null) {
            return;
        }
        // A container in the top slot hands its cursor index to the window manager after blurring.
        if (current == this.titleItem && (current instanceof Container)) {
            int cursorIndex = ((Container) current).selectedIndex;
            AppUtil.blur((Container) current);
            if (cursorIndex != -1) {
                AppUtil.windowManager.selectItem(cursorIndex);
                return;
            }
            return;
        }
        // Other containers are blurred; an image chooser that is not focused unhighlights its
        // selected entry.
        if (current instanceof Container) {
            AppUtil.blur((Container) current);
        } else if (current instanceof ImageChooser) {
            ImageChooser imageChooser = (ImageChooser) current;
            if (!imageChooser.focused) {
                imageChooser.getItem(imageChooser.selectedIndex).exitHighlight();
            }
        }
    }

    /**
     * Blurs every area except item and marks the whole screen dirty.
     */
    public void disposeItems(Item item) {
        disposeItem(item, this.menu);
        disposeItem(item, this.bottomItem);
        disposeItem(item, this.titleItem);
        disposeItem(item, this.lowerItem);
        disposeItem(item, this.upperItem);
        dirtyFlags = -1;
    }

    /**
     * Merges the commands in items into the bar. Commands added by the previous call are removed
     * first; each new command not already on the bar is then added and kept in pendingItems.
     * Finally the focused item's command becomes the default.
     */
    protected void setItems(ObjectList items, Item focusedItem) {
        MenuCommand command;
        this.focusedItem = focusedItem;
        if (items != null) {
            Object[] itemsArray = items.elements;
            if (this.pendingItems == null) {
                this.pendingItems = new ObjectList(itemsArray.length);
            } else if (this.pendingItems.size > 0) {
                Object[] pending = this.pendingItems.elements;
                // The arrays end at their first null entry.
                for (int i = 0; i < pending.length && (command = (MenuCommand) pending[i]) != null; i++) {
                    removeCommand2(command);
                }
                // With no commands left the soft-key bar takes no height.
                if (this.mainItem.getCommandCount() == 0) {
                    this.softKeyHeight = 0;
                }
                if (super.isShown()) {
                    requestRepaint2();
                }
                this.pendingItems.clear();
            }
            int length = itemsArray.length;
            for (int i = 0; i < length && (command = (MenuCommand) itemsArray[i]) != null; i++) {
                boolean shouldAdd = !this.mainItem.hasCommand(command);
                if (shouldAdd) {
                    addCommand2(command);
                    this.pendingItems.add(command);
                }
            }
        } else if (this.pendingItems != null) {
            this.pendingItems.clear();
        }
        MenuCommand focusedCommand = getCommandOf(focusedItem);
        if (focusedCommand != null) {
            this.mainItem.setDefaultCommand(focusedCommand);
        }
        if (isShown()) {
            requestRepaint2();
        }
    }

    /**
     * Removes the commands setItems added; with none pending it returns at once. The given item
     * stops being the focused item if it was.
     */
    protected final void clearItems(Item focusItem) {
        MenuCommand command;
        if (this.pendingItems == null || this.pendingItems.size <= 0) {
            return;
        }
        int length = this.pendingItems.elements.length;
        Object[] objArr = this.pendingItems.elements;
        for (int i = 0; i < length && (command = (MenuCommand) objArr[i]) != null; i++) {
            removeCommand2(command);
        }
        this.pendingItems.clear();
        if (this.mainItem.getCommandCount() == 0) {
            this.softKeyHeight = 0;
        }
        if (this.focusedItem == focusItem) {
            this.focusedItem = null;
        }
        if (super.isShown()) {
            requestRepaint2();
        }
    }

    public final void setNavigator(ItemCallback callback) {
        this.screenListener = callback;
    }

    /**
     * Adds the whole screen, using the canvas height, to the redraw area.
     */
    public final void setCallback(Bounds redraw) {
        redraw.include(0, 0, this.width, getScreenHeight());
    }

    public final AttributeSet getStyle() {
        return this.style;
    }

    /**
     * Handles keys that open or close the options strip while options are visible and no modal is
     * up. Returns true when the key was taken.
     */
    protected final boolean handleSpecialKey(int keyCode) {
        if (this.optionsVisible && !AppUtil.modal) {
            int overrideKey = keyCode;
            String shortcutKeys;
            if ((shortcutKeys = AppUtil.getKeyMap()) != null && shortcutKeys.length() > 0) {
                // The key map holds source keys, a carriage return, then the mapped keys.
                int separator = shortcutKeys.indexOf('\r');
                // The map holds source keys, a carriage return, then targets at the same offsets:
                // for "12\r34" the separator is at 2, so key '2' (index 1) maps to charAt(1 + 2 +
                // 1) = '4'.
                for (int i = 0; i < separator; i++) {
                    if (keyCode == shortcutKeys.charAt(i)) {
                        overrideKey = shortcutKeys.charAt(i + separator + 1);
                        break;
                    }
                }
            }
            WindowManager app = AppUtil.windowManager;
            if (app != null) {
                // Key 42 (the star key), direct or mapped, closes the command bar, sends a pending
                // back command and toggles the strip.
                if (42 == keyCode || 42 == overrideKey) {
                    if (this.mainItem.open) {
                        this.mainItem.setOpen(false);
                    }
                    if (AppUtil.windowManager.pendingBack) {
                        AppUtil.windowManager.pendingBack = false;
                        app.commandAction(BrowserMenu.backAltCommand, ScreenNavigator.getCurrent().getOwner());
                    }
                    app.toggleMenu();
                    return true;
                }
                // In menu mode the right soft key also toggles the strip.
                if (isSoftKeyAlt(keyCode, getGameAction(keyCode)) && AppUtil.menuMode) {
                    app.toggleMenu();
                    return true;
                }
            }
        }
        return false;
    }

    // Moves focus between the bar items and returns the focused area: 3 bottom, 4 upper, 5 lower, 2 menu bar, 0 content.
    private int handleKeyAction(int keyCode, boolean handled, int gameAction) {
        // isConsumed records whether the upper bar took the key and isConsumed2 the bottom bar;
        // they decide whether the focus may move.
        boolean isConsumed = false;
        boolean isConsumed2 = false;
        if (this.upperItem != null && isUpperFocused()) {
            isConsumed = this.upperItem.keyPressed(keyCode, gameAction);
        }
        // A move inside the lower bar (the start page's links) is painted at once.
        if (this.lowerItem != null && isLowerFocused() && this.lowerItem.keyPressed(keyCode, gameAction)) {
            dirtyFlags |= 32;
        }
        if (this.bottomItem != null && isBottomFocused() && this.upperItem == null) {
            isConsumed2 = this.bottomItem.keyPressed(keyCode, gameAction);
        }
        // Focus moves between areas only on a window manager with several windows or one that
        // cannot scroll; in every other case scrollEnabled is true and 0 (content) is returned.
        if (ScreenNavigator.getCurrent() instanceof WindowManager) {
            if (AppUtil.windowManager.getItemCount() > 1) {
                this.scrollEnabled = false;
            } else {
                this.scrollEnabled = AppUtil.windowManager.canScroll();
            }
        } else {
            this.scrollEnabled = true;
        }
        if (this.scrollEnabled) {
            return 0;
        }
        // While the command bar is open with work pending, focus still moves but no areas are
        // marked dirty.
        boolean menuBusy = this.mainItem.pending && this.mainItem.open;
        // An unhandled UP press, other than key 50 (the 2 key), moves the focus one area up.
        if (!handled && gameAction == 1 && keyCode != 50) {
            this.previousFocusIndex = this.focusIndex;
            // With no bars, UP gives focus to the top slot (-1).
            if (this.bottomItem == null && this.upperItem == null && this.lowerItem == null && this.titleItem != null) {
                this.focusIndex = -1;
                if (!menuBusy && !AppUtil.modal && this.previousFocusIndex != this.focusIndex) {
                    dirtyFlags |= 0x107;
                }
            } else if (this.bottomItem != null && this.upperItem != null && this.lowerItem != null && !this.popupShown) {
                // With all three bars, UP walks bottom (-1), upper (-2), lower (-3) and top slot
                // (-4); the top slot is cast to a container.
                Container container = (Container) this.titleItem;
                int itemCount = container.getItemCount();
                this.focusIndex--;
                // A top slot with one item stops the walk at -3; with two or more it stops at -4.
                // From -4 another UP stays at -4.
                if (itemCount == 1 && this.focusIndex <= -3) {
                    this.focusIndex = -3;
                }
                if (this.focusIndex <= -4 && itemCount >= 2) {
                    this.focusIndex = -4;
                }
                // Each move marks the old and new areas: -1 with options, bottom bar and content
                // (0x10b), -2 bottom and upper (0x18), -3 upper and lower (0x30), -4 lower and
                // title (0x24).
                if (!menuBusy && !AppUtil.modal && this.previousFocusIndex != this.focusIndex) {
                    if (this.focusIndex == -1) {
                        dirtyFlags |= 0x10b;
                    } else if (this.focusIndex == -2) {
                        dirtyFlags |= 0x18;
                    } else if (this.focusIndex == -3) {
                        dirtyFlags |= 0x30;
                    } else if (this.focusIndex == -4) {
                        dirtyFlags |= 0x24;
                    }
                }
            } else if (this.bottomItem != null && this.upperItem == null && this.titleItem != null && !isConsumed2) {
                // With a bottom bar but no upper one, UP at -1 in a single window returns 1
                // without moving; otherwise the focus stops at -2.
                if (this.focusIndex == -1 && AppUtil.windowManager.getItemCount() == 1) {
                    return 1;
                }
                this.focusIndex--;
                if (this.focusIndex <= -2) {
                    this.focusIndex = -2;
                }
                if (!menuBusy && !AppUtil.modal) {
                    if (this.focusIndex == -1) {
                        dirtyFlags |= 0x10b;
                    } else if (this.focusIndex == -2) {
                        dirtyFlags |= 0xc;
                    }
                }
            } else if (this.popupShown) {
                this.popupShown = false;
            }
        }
        // DOWN, other than key 56 (the 8 key), moves the focus back toward the content (0).
        if (gameAction == 6 && keyCode != 56) {
            this.previousFocusIndex = this.focusIndex;
            if (this.bottomItem == null && this.upperItem == null && this.lowerItem == null && this.titleItem != null) {
                this.focusIndex = 0;
                if (!menuBusy && !AppUtil.modal) {
                    dirtyFlags |= 0x107;
                }
            } else if ((this.bottomItem != null && this.upperItem != null && this.lowerItem != null && !isConsumed) || (this.bottomItem != null && this.upperItem == null)) {
                // With all three bars, a DOWN that the upper bar took does not move the focus.
                if (this.focusIndex < 0) {
                    this.focusIndex++;
                }
                if (!menuBusy && !AppUtil.modal) {
                    // Arriving at 0 from a bar marks options, bottom and content (0x10b); other
                    // moves mark the pair of bars involved.
                    if (this.previousFocusIndex >= 0 || this.focusIndex != 0) {
                        if (this.focusIndex == -1) {
                            dirtyFlags |= 0x18;
                        } else if (this.focusIndex == -2) {
                            dirtyFlags |= 0x30;
                        } else if (this.focusIndex == -3) {
                            dirtyFlags |= 0x24;
                        }
                    } else {
                        dirtyFlags |= 0x10b;
                    }
                }
            }
        }
        // Content focus always marks content and options (0x103).
        if (!menuBusy && !AppUtil.modal) {
            if (this.focusIndex == 0) {
                dirtyFlags |= 0x103;
            }
            // Entering or leaving -1 also marks the command bar and clock (64).
            if (this.focusIndex != this.previousFocusIndex && (this.previousFocusIndex == -1 || this.focusIndex == -1)) {
                dirtyFlags |= 0x40;
            }
            if (this.previousFocusIndex == -2 && this.previousFocusIndex != this.focusIndex && keyRepeat) {
                keyRepeat = false;
                // ORing with -5 sets every bit except 4, which keeps its value.
                dirtyFlags |= -5;
            }
        }
        // Same area codes as onKeyReleased, except that the upper bar reports 6 while the command
        // bar is open.
        if (isBottomFocused()) {
            return 3;
        }
        if (isUpperFocused()) {
            return this.mainItem.open ? 6 : 4;
        }
        if (isLowerFocused()) {
            return 5;
        }
        if (isMenuFocused()) {
            return 2;
        }
        return 0;
    }

    /**
     * Handles a held key; the start page and the bookmark form treat repeats as new presses.
     */
    public int onKeyRepeated(int keyCode) {
        if ((this instanceof BrowserPage2) || (this instanceof BookmarkOperateForm)) {
            return onKeyPressed(keyCode);
        }
        if (!AppUtil.inputEnabled) {
            return 1;
        }
        // In menu mode repeats are ignored and return 8.
        if (AppUtil.menuMode && AppUtil.inputEnabled && this.optionsVisible) {
            return 8;
        }
        try {
            this.inEventDispatch = true;
            this.lastTouchTime = System.currentTimeMillis();
            int gameAction = 0;
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {
            }
            // The command bar gets the repeat first, and an open bar takes it even when unhandled.
            if (this.mainItem.handleInput(keyCode, gameAction)) {
                requestRepaint();
                return 1;
            } else if (this.mainItem.open) {
                return 1;
            } else {
                // The menu then gets it; anything left may move the focus like a press.
                boolean isConsumed = canAcceptKey(keyCode, gameAction);
                if (isConsumed || this.repaintPending) {
                    this.repaintPending = false;
                    requestRepaint();
                    return 1;
                }
                return handleKeyAction(keyCode, isConsumed, gameAction);
            }
        } finally {
            this.inEventDispatch = false;
        }
    }

    /**
     * Routes a pointer press: the popup first, then an open command bar, then handlePointerEvent.
     * Coordinates are made relative to each item.
     */
    public final int onPointerPressed(int x, int y) {
        boolean isConsumed = false;
        this.lastTouchTime = System.currentTimeMillis();
        // Remembering whether the popup took the press lets handleRelease close the popup only
        // after a press on it.
        if (dialogMenu != null) {
            isConsumed = dialogMenu.pointerPressed(x - dialogMenu.x, y - dialogMenu.y);
            dialogPressed = isConsumed;
        } else {
            dialogPressed = false;
        }
        if (!isConsumed && this.mainItem != null && this.mainItem.open) {
            this.mainItem.pointerPressed(x - this.mainItem.x, y - this.mainItem.y);
            isConsumed = true;
        }
        if (isConsumed) {
            requestRepaint();
            return 1;
        }
        return handlePointerEvent(x, y);
    }

    /**
     * Routes a release: the popup always takes it, and is closed when the press also hit it; then
     * an open command bar, then handlePointerUp.
     */
    public final int handleRelease(int x, int y) {
        boolean isConsumed = false;
        if (dialogMenu != null) {
            dialogMenu.pointerReleased(x - dialogMenu.x, y - dialogMenu.y);
            isConsumed = true;
            if (dialogPressed) {
                closeDialog();
            }
        }
        if (!isConsumed && this.mainItem != null && this.mainItem.open) {
            this.mainItem.pointerReleased(x - this.mainItem.x, y - this.mainItem.y);
            isConsumed = true;
        }
        if (isConsumed) {
            requestRepaint();
            return 1;
        }
        return handlePointerUp(x, y);
    }

    /**
     * Routes a drag to the popup, then an open command bar, then handleBackKey.
     */
    public final int handleDragEnd(int x, int y) {
        boolean isConsumed = false;
        if (dialogMenu != null) {
            if (dialogMenu.pointerDragged(x - dialogMenu.x, y - dialogMenu.y)) {
                requestRepaint();
            }
            isConsumed = true;
        }
        if (!isConsumed && this.mainItem != null && this.mainItem.open) {
            this.mainItem.pointerDragged(x - this.mainItem.x, y - this.mainItem.y);
            isConsumed = true;
        }
        if (isConsumed) {
            requestRepaint();
            return 1;
        }
        return handleBackKey(x, y);
    }

    /**
     * Checks whether a press belongs to the options strip. In menu mode every press is taken, and
     * one on the strip selects the tab under it. Outside menu mode only the toggle zone at the
     * lower left counts.
     */
    public final boolean handleTouchMenu(int x, int y) {
        if (AppUtil.menuMode) {
            if (optionsMenu.containsLocal(x - optionsMenu.x, y - optionsMenu.y)) {
                Item[] targets = optionsMenu.getItems();
                // Tabs split the strip evenly: width 240 and 3 entries give 80-pixel tabs, so x
                // 170 selects tab 2.
                int tabWidth = optionsMenu.getLayoutWidth() / optionsMenu.getItemCount();
                for (int target = 0; target < targets.length; target++) {
                    if (x < tabWidth * (target + 1)) {
                        optionsMenu.setSelectedIndex(target);
                        return true;
                    }
                }
                return true;
            }
            return true;
        }
        // The zone is left of width / 20 in landscape or width / 5 in portrait, between 20 and 5
        // pixels above the soft keys: 240 × 320 with 40-pixel soft keys gives x < 48 and 260 < y <
        // 275.
        if (optionsMenu.containsLocal(x - optionsMenu.x, y - optionsMenu.y)
                && x < (getDisplayWidth() > getDisplayHeight() ? getDisplayWidth() / 20 : getDisplayWidth() / 5)
                && y < (getDisplayHeight() - this.softKeyHeight) - 5 && y > (getDisplayHeight() - 20) - this.softKeyHeight) {
            return true;
        }
        return false;
    }

    /**
     * Handles a release on the options strip. In menu mode a release in the strip's zone, or below
     * the zone's top in the rightmost 40 pixels, toggles the menu; any other release on the strip
     * activates the column under it and closes the menu.
     */
    public final boolean handleDrag(int x, int y) {
        if (AppUtil.menuMode) {
            if ((!optionsMenu.containsLocal(x - optionsMenu.x, y - optionsMenu.y) || y >= (getDisplayHeight() - this.softKeyHeight) - 5 || y <= (getDisplayHeight() - 20) - this.softKeyHeight) && (y <= (getDisplayHeight() - 20) - this.softKeyHeight || x <= getDisplayWidth() - 40)) {
                if (optionsMenu.containsLocal(x - optionsMenu.x, y - optionsMenu.y)) {
                    Item[] columns = optionsMenu.getItems();
                    int columnWidth = optionsMenu.getLayoutWidth() / optionsMenu.getItemCount();
                    for (int index = 0; index < columns.length; index++) {
                        if (x < columnWidth * (index + 1)) {
                            columns[index].activate();
                            AppUtil.closeMenu();
                            break;
                        }
                    }
                }
            } else {
                AppUtil.windowManager.toggleMenu();
            }
            return true;
        }
        // Outside menu mode only the lower-left zone from handleTouchMenu toggles the menu.
        boolean handled = optionsMenu.containsLocal(x - optionsMenu.x, y - optionsMenu.y)
                && x < (getDisplayWidth() > getDisplayHeight() ? getDisplayWidth() / 20 : getDisplayWidth() / 5)
                && y < (getDisplayHeight() - this.softKeyHeight) - 5 && y > (getDisplayHeight() - 20) - this.softKeyHeight;
        if (handled) {
            AppUtil.windowManager.toggleMenu();
        }
        return handled;
    }

    /**
     * Passes the release to the menu. On an overlay that closes on outside taps, a release outside
     * the menu's box, or outside the inset area when there is no menu, runs closeOnOutsideTap.
     */
    protected boolean handleContentTap(int x, int y) {
        boolean handled = false;
        if (this.menu != null) {
            handled = this.menu.pointerReleased(x - this.menu.x, y - this.menu.y);
        }
        if (!handled && this.overlayActive && this.closeOnOutside) {
            if (this.menu != null) {
                int menuLeft = this.menu.x;
                int menuTop = this.menu.y;
                int menuRight = menuLeft + this.menu.width;
                // The box reaches up over the top slot and down no further than the view: menu at
                // y 60, 400 high, view 200 and a 30-pixel slot give 30 to 260. Edges count as
                // outside.
                int menuBottom = menuTop + Math.min(this.viewHeight, this.menu.height);
                if (this.titleItem != null) {
                    menuTop -= this.titleItem.height;
                }
                if (x <= menuLeft || y <= menuTop || x >= menuRight || y >= menuBottom) {
                    closeOnOutsideTap();
                }
            } else {
                int closeLeft = this.leftInset;
                int closeTop = this.topInset;
                int closeRight = this.width - this.rightInset;
                int closeBottom = this.layoutHeight - this.bottomInset;
                if (x <= closeLeft || y <= closeTop || x >= closeRight || y >= closeBottom) {
                    closeOnOutsideTap();
                }
            }
        }
        return handled;
    }

    /**
     * Fires the back command, or the only command when the bar has exactly one; it returns false
     * in every branch.
     */
    protected boolean closeOnOutsideTap() {
        Object[] commands;
        if (this.backCommand != null) {
            dispatchBackCommand(this.backCommand);
            return false;
        } else if ((commands = this.mainItem.getCommandsArray()) != null) {
            // The count stops at the first null entry.
            int count = 0;
            int i = 0;
            while (true) {
                if (i >= commands.length || commands[i] == null) {
                    break;
                }
                count++;
                i++;
            }
            if (count == 1) {
                dispatchBackCommand((MenuCommand) commands[0]);
                return false;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * The menu, or the default item when there is no menu, gets the command first; otherwise the
     * command listener receives it.
     */
    protected boolean dispatchBackCommand(MenuCommand item) {
        Item target = this.menu;
        if (target == null) {
            target = findDefaultItem();
        }
        if (target != null && target.dispatchCommand(item)) {
            return true;
        }
        CommandListener2 listener = this.commandListener;
        if (listener != null) {
            listener.commandAction(item, this);
            return true;
        }
        return false;
    }

    /**
     * Passes the press to the menu in its own coordinates; false without a menu.
     */
    protected boolean handleMenuTap(int x, int y) {
        boolean handled = false;
        if (this.menu != null) {
            handled = this.menu.pointerPressed(x - this.menu.x, y - this.menu.y);
        }
        return handled;
    }

    /**
     * Offers a release to the options strip, command bar, upper, lower and bottom bars, content
     * and scroll bar in that order until one takes it. It always returns 1.
     */
    public int handlePointerUp(int x, int y) {
        try {
            this.inEventDispatch = true;
            this.lastTouchTime = System.currentTimeMillis();
            boolean handled = false;
            if (optionsMenu != null && this.optionsVisible) {
                handled = handleDrag(x, y);
            }
            if (!handled && this.mainItem != null) {
                handled = this.mainItem.pointerReleased(x - this.mainItem.x, y - this.mainItem.y);
            }
            if (!handled && this.upperItem != null) {
                handled = this.upperItem.pointerReleased(x - this.upperItem.x, y - this.upperItem.y);
            }
            if (!handled && this.lowerItem != null) {
                handled = this.lowerItem.pointerReleased(x - this.lowerItem.x, y - this.lowerItem.y);
            }
            // A release on the bottom bar gives it focus (-1) and blurs the other areas.
            if (!handled && this.bottomItem != null) {
                handled = this.bottomItem.pointerReleased(x - this.bottomItem.x, y - this.bottomItem.y);
                if (handled) {
                    this.focusIndex = -1;
                    disposeItems(this.bottomItem);
                }
            }
            if (!handled) {
                handled = handleContentTap(x, y);
            }
            if (!handled) {
                handled = this.scrollBar.pointerReleased(x - this.scrollBar.x, y - this.scrollBar.y);
            }
            if (handled || this.repaintPending) {
                this.repaintPending = false;
                requestRepaint();
            }
            return 1;
        } finally {
            this.inEventDispatch = false;
        }
    }

    /**
     * Offers a press in order to the options strip, command bar, lower, upper and bottom bars,
     * menu and scroll bar. The area that takes it gets focus and is marked dirty, and 1 is always
     * returned.
     */
    public int handlePointerEvent(int x, int y) {
        this.lastTouchTime = System.currentTimeMillis();
        try {
            this.inEventDispatch = true;
            boolean handled = false;
            if (optionsMenu != null && this.optionsVisible) {
                handled = handleTouchMenu(x, y);
            }
            // A press on the command bar marks its area (64) but does not move the focus.
            if (!handled && this.mainItem != null && (handled = this.mainItem.pointerPressed(x - this.mainItem.x, y - this.mainItem.y))) {
                dirtyFlags |= 0x40;
            }
            // The lower bar becomes -3 and the upper bar -2; the other areas are blurred.
            if (!handled && this.lowerItem != null && (handled = this.lowerItem.pointerPressed(x - this.lowerItem.x, y - this.lowerItem.y))) {
                this.focusIndex = -3;
                disposeItems(this.lowerItem);
                dirtyFlags |= 0x20;
            }
            if (!handled && this.upperItem != null && (handled = this.upperItem.pointerPressed(x - this.upperItem.x, y - this.upperItem.y))) {
                this.focusIndex = -2;
                disposeItems(this.upperItem);
                dirtyFlags |= 0x10;
            }
            if (!handled && this.bottomItem != null) {
                handled = this.bottomItem.pointerPressed(x - this.bottomItem.x, y - this.bottomItem.y);
            }
            // A press on the menu gives content focus and marks content and options (259).
            if (!handled && (handled = handleMenuTap(x, y))) {
                this.focusIndex = 0;
                disposeItems(this.menu);
                dirtyFlags |= 259;
            }
            // When another area took the press, the scroll bar's pressed state is cleared so a
            // later drag does not scroll.
            if (!handled) {
                handled = this.scrollBar.pointerPressed(x - this.scrollBar.x, y - this.scrollBar.y);
            } else {
                this.scrollBar.pressed = false;
            }
            if (handled || this.repaintPending) {
                this.repaintPending = false;
                requestRepaint();
            }
        } catch (Exception e) {
            return 1;
        } finally {
            this.inEventDispatch = false;
        }
        return 1;
    }

    /**
     * Handles a drag by offering it to the scroll bar, then the command bar, then the menu;
     * returns 1 when one takes it, else 0.
     */
    public int handleBackKey(int x, int y) {
        try {
            this.inEventDispatch = true;
            if (this.scrollBar.pointerDragged(x - this.scrollBar.x, y - this.scrollBar.y)) {
                requestRepaint();
                return 1;
            } else if (this.mainItem.pointerDragged(x - this.mainItem.x, y - this.mainItem.y)) {
                requestRepaint();
                return 1;
            } else if (handleMenuSelect(x, y)) {
                return 1;
            } else {
                return 0;
            }
        } finally {
            this.inEventDispatch = false;
        }
    }

    /**
     * Drags reach the menu only while it has focus.
     */
    public boolean handleMenuSelect(int x, int y) {
        boolean handled = false;
        if (this.menu != null && this.focusIndex == 0) {
            handled = this.menu.pointerDragged(x - this.menu.x, y - this.menu.y);
        }
        return handled;
    }

    /**
     * Hides the title and gives the whole height to layoutHeight, but lays nothing out again.
     */
    public final void hideTitle() {
        this.titleVisible = false;
        this.layoutHeight = this.height;
        requestRepaint2();
    }

    /**
     * Applies a new display size: every bit is marked dirty and setSize runs when the size
     * changed, and an overlay passes the size on to its parent.
     */
    public void sizeChanged(int newWidth, int newHeight) {
        dirtyFlags = -1;
        // lock is assigned last in the constructor, so a call that arrives earlier stops after
        // marking everything dirty.
        if (this.lock == null) {
            return;
        }
        boolean changed = (newWidth == this.width && newHeight == this.height) ? false : true;
        if (changed) {
            int delta = newHeight - this.height;
            // A taller display scrolls the menu back by the gain, capped at 0: offset -100 with 40
            // more pixels becomes -60, offset -20 becomes 0.
            if (this.height != 0 && delta > 0 && this.menu != null) {
                int scroll = this.menu.getScrollOffset() + delta;
                if (scroll > 0) {
                    scroll = 0;
                }
                this.menu.scrollTo(scroll, false);
            }
            this.height = newHeight;
            this.layoutHeight = newHeight - this.softKeyHeight;
            this.targetHeight = this.layoutHeight;
            this.width = newWidth;
        }
        if (changed) {
            setSize(newWidth, newHeight);
        }
        // An overlay passes the size on to its parent when isScrollable allows it.
        if (this.overlayActive && this.parentScreen != null && isScrollable()) {
            this.parentScreen.sizeChanged(newWidth, newHeight);
        }
    }

    protected boolean isScrollable() {
        return true;
    }

    public void setBottomItem(Item item) {
        setCurrentItem(item, false);
    }

    /**
     * Selects an item in the menu, or clears the selection for null. Hidden items are ignored;
     * needs a menu.
     */
    public void setCurrentItem(Item item, boolean hasFocus) {
        int index;
        if (item == null) {
            index = -1;
        } else {
            if (item.hidden) {
                return;
            }
            // For a nested item the chain of parents is collected up to the child of the menu.
            // That ancestor is shown, then each container down the chain focuses its child.
            if ((index = this.menu.items.indexOf(item)) == -1) {
                // The item is nested: focus its top-level ancestor, then each container down to the item.
                ObjectList parents = new ObjectList();
                parents.add(item);
                for (Item parent = item.parent; parent != null; parent = parent.parent) {
                    if (parent.parent == this.menu && (index = this.menu.items.indexOf(parent)) != -1) {
                        showItem(index, parent, hasFocus);
                        for (int i = parents.size - 1; i >= 0; i--) {
                            Item current = (Item) parents.get(i);
                            // An unfocusable item (state 0) ends the walk unless focus is forced.
                            if (current.state == 0 && !hasFocus) {
                                return;
                            }
                            Container parentContainer = (Container) current.parent;
                            parentContainer.focusItem(parentContainer.indexOf(current), current, 0, hasFocus);
                        }
                        return;
                    }
                    parents.add(parent);
                }
                // An item outside the menu is handed to the command bar to select.
                if (index == -1) {
                    this.mainItem.selectItem(item);
                    return;
                }
            }
        }
        showItem(index, item, hasFocus);
    }

    public final void showItemIndex(int i) {
        showItemAt(i);
    }

    /**
     * -1 clears the selection; any other index focuses that menu item.
     */
    public void showItemAt(int index) {
        Item item = null;
        if (index != -1) {
            item = this.menu.getItem(index);
        }
        showItem(index, item, true);
    }

    public void showItem(int index, Item item, boolean focus) {
        if (item != null && item.hidden) {
            return;
        }
        // The item is focused when it is focusable or focus is forced; index 0 also scrolls to the
        // top, and -1 clears the selection.
        if (index != -1 && item != null && (item.state != 0 || focus)) {
            this.menu.focusItem(index, item, 0, focus);
            if (index == 0) {
                this.menu.scrollTo(0, false);
            }
        } else if (index == -1) {
            this.menu.setSelectedIndex(-1);
        }
        requestRepaint();
    }

    /**
     * Sets or removes the bottom bar; a laid-out screen is laid out again so the view adjusts to
     * its height.
     */
    protected final void setBottomItemInternal(Item bottomItem) {
        this.bottomItem = bottomItem;
        if (bottomItem == null) {
            this.bottomItemHeight = 0;
        } else {
            bottomItem.screen = this;
        }
        if (this.laidOut) {
            layoutContent(0, 0, this.width, this.layoutHeight);
        }
    }

    /**
     * Same as setBottomItemInternal, for the upper bar.
     */
    protected final void setUpperItemInternal(Item item) {
        this.upperItem = item;
        if (item == null) {
            this.upperItemHeight = 0;
        } else {
            item.screen = this;
        }
        if (this.laidOut) {
            layoutContent(0, 0, this.width, this.layoutHeight);
        }
    }

    /**
     * Same as setBottomItemInternal, for the lower bar.
     */
    protected final void setLowerItemInternal(Item item) {
        this.lowerItem = item;
        if (item == null) {
            this.lowerItemHeight = 0;
        } else {
            item.screen = this;
        }
        if (this.laidOut) {
            layoutContent(0, 0, this.width, this.layoutHeight);
        }
    }

    /**
     * The item that receives commands. A cyclic menu gives its first focusable item at or after
     * defaultIndex; otherwise the menu's focused item is used, or the screen's own without a menu.
     */
    public Item findDefaultItem() {
        if (this.menu != null) {
            if (this.menu.cyclic) {
                Item[] items = this.menu.getItems();
                for (int i = 0; i < items.length; i++) {
                    if (i >= this.menu.defaultIndex && ((Item) items[i]).state != 0) {
                        return items[i];
                    }
                }
            }
            return this.menu.focusedItem;
        }
        return this.focusedItem;
    }

    /**
     * Returns the menu's selected index, or -1 without a menu.
     */
    public int getMenuItemCount() {
        if (this.menu != null) {
            return this.menu.selectedIndex;
        }
        return -1;
    }

    public final boolean hasDialog() {
        return this.mainItem.open;
    }

    public void resetMenu() {
        this.mainItem.setOpen(false);
    }

    /**
     * Releases the areas under the lock and stops painting until the next onShow.
     */
    public final void releaseResources() {
        synchronized (this.lock) {
            if (this.background != null) {
                this.background.onShow();
            }
            if (this.menu != null) {
                this.menu.release();
            }
            this.mainItem.release();
            if (this.titleItem != null) {
                this.titleItem.release();
            }
            this.released = true;
        }
    }

    public final VisibilityAware getOwner() {
        return this;
    }

    public void recreateKeyHandler() {
        this.keyHandler = new ActionRelay(this);
    }

    /**
     * Releases resources, destroys the menu and drops the listeners and key handler;
     * recreateKeyHandler can restore the handler.
     */
    public void destroy() {
        releaseResources();
        if (this.menu != null) {
            this.menu.destroy();
        }
        if (this.screenListener != null) {
            this.screenListener = null;
        }
        if (this.keyHandler != null) {
            this.keyHandler = null;
        }
        if (this.commandListener != null) {
            this.commandListener = null;
        }
    }

    /**
     * Moves the menu by delta from its current offset and repaints.
     */
    public final void scrollMenuBy(int delta) {
        if (this.menu != null) {
            this.menu.scrollTo(this.menu.getScrollOffset() + delta);
            requestRepaint2();
        }
    }

    /**
     * Exceptions from the listener are caught and ignored.
     */
    protected void notifyNavigator(Item item) {
        if (this.screenListener != null) {
            try {
                this.screenListener.onItem(item);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Space the scroll bar takes from the content: its width when shown and not fading, else 0.
     */
    protected final int getScrollOffset() {
        int val = 0;
        if (this.scrollVisible && !this.scrollBar.fadeEnabled) {
            val = this.scrollBar.width;
        }
        return val;
    }

    /**
     * The view height, laying out first when it has not been computed yet.
     */
    public int getBottomHeight() {
        if (this.viewHeight == 0) {
            layoutContent(0, 0, this.width, this.layoutHeight);
        }
        return this.viewHeight;
    }

    /**
     * Asks the canvas a second time when the first answer is 0.
     */
    public static int getScreenHeight() {
        int screenHeight = GameCanvas.getScreenHeight();
        if (screenHeight == 0) {
            screenHeight = GameCanvas.getScreenHeight();
        }
        return screenHeight;
    }

    public static int getScreenWidth() {
        return GameCanvas.getScreenWidth();
    }

    public final BoundsInfo getMainItem() {
        return this.mainItem;
    }

    /**
     * Scrolls the menu to an offset; without a menu nothing happens.
     */
    public void setMenuIndex(int height, boolean active) {
        if (this.menu != null) {
            this.menu.scrollTo(height, active);
        }
    }

    /**
     * True only for FIRE when the key is neither key 53 (the 5 key) nor either soft key.
     */
    public static boolean isMenuKeyCode(int keyCode, int gameAction) {
        return (gameAction != 8 || keyCode == 53 || isSoftKey(keyCode, gameAction) || isSoftKeyAlt(keyCode, gameAction)) ? false : true;
    }

    /**
     * Directional actions (1, 2, 5, 6) are never taken as soft keys; other keys are checked
     * against the left soft key.
     */
    public static boolean isSoftKey(int keyCode, int gameAction) {
        if (gameAction != 2 && gameAction != 5 && 1 != gameAction && 6 != gameAction) {
            return GameCanvas.isLeftSoftKey(keyCode, gameAction);
        }
        return false;
    }

    /**
     * Like isSoftKey, for the right soft key.
     */
    public static boolean isSoftKeyAlt(int keyCode, int gameAction) {
        if (gameAction != 2 && gameAction != 5 && 1 != gameAction && 6 != gameAction) {
            return GameCanvas.isRightSoftKey(keyCode, gameAction);
        }
        return false;
    }

    public static boolean isSystemKey(int keyCode, int gameAction) {
        return GameCanvas.isSoftKey(keyCode, gameAction);
    }

    /**
     * Sends an event to the bus and to every area, and to the root screen while the host is
     * paused.
     */
    public final void applyTag(String key, Object value) {
        EventBus.dispatch(key, this, value);
        this.scrollBar.fireEvent(key, value);
        this.mainItem.fireEvent(key, value);
        if (this.menu != null) {
            this.menu.fireEvent(key, value);
        }
        if (this.titleItem != null) {
            this.titleItem.fireEvent(key, value);
        }
        if (AppHost.rootScreen != null && AppHost.isPaused()) {
            AppHost.rootScreen.fireEvent(key, value);
        }
    }

    public final Object getLock() {
        return this.lock;
    }

    public Container getMenuBar() {
        return this.menu;
    }

    /**
     * Returns the height of the top slot as last measured.
     */
    public final int getContentHeight() {
        return this.titleHeight;
    }

    public final void setScrollEnabled(boolean active) {
        this.scrollEnabled = active;
    }

    public final boolean isScrollEnabled() {
        return this.scrollEnabled;
    }

    /**
     * The menu bar is the top slot at -4 with all three bars, -1 with no bars, and -2 with a
     * bottom bar but no upper one.
     */
    public final boolean isMenuFocused() {
        return (this.bottomItem != null && this.upperItem != null && this.lowerItem != null && this.focusIndex == -4)
                || (this.bottomItem == null && this.upperItem == null && this.lowerItem == null && this.focusIndex == -1)
                || (this.bottomItem != null && this.upperItem == null && this.focusIndex == -2);
    }

    /**
     * The lower bar has focus only at -3 with all three bars present.
     */
    protected final boolean isLowerFocused() {
        if (this.bottomItem != null && this.upperItem != null && this.lowerItem != null && this.focusIndex == -3) {
            return true;
        }
        return false;
    }

    /**
     * The upper bar has focus at -2 whenever the bottom and upper bars exist.
     */
    protected final boolean isUpperFocused() {
        if (this.bottomItem != null && this.upperItem != null && this.focusIndex == -2) {
            return true;
        }
        return false;
    }

    /**
     * The bottom bar has focus at -1.
     */
    public final boolean isBottomFocused() {
        if (this.bottomItem != null && this.focusIndex == -1) {
            return true;
        }
        return false;
    }

    public final boolean isContentFocused() {
        if (this.focusIndex == 0) {
            return true;
        }
        return false;
    }

    public final void setFocusIndex(int index) {
        this.focusIndex = index;
    }

    /**
     * Enabling sets both allowed and visible; disabling hides the strip and blocks
     * setOptionsVisible.
     */
    public void setOptionsEnabled(boolean enabled) {
        this.optionsAllowed = enabled;
        this.optionsVisible = enabled;
    }

    public void setOptionsVisible(boolean visible) {
        if (this.optionsAllowed) {
            this.optionsVisible = visible;
        }
    }

    public void onHideHook() {
    }

    public void onShowHook() {
    }

    /**
     * Needs a menu.
     */
    public void resetSelection() {
        this.menu.setSelectedIndex(this.menu.defaultIndex);
    }

    /**
     * Selects the first menu item when there is one.
     */
    public void clearSelection() {
        if (this.menu != null && this.menu.getItemCount() > 0) {
            this.menu.setSelectedIndex(0);
        }
    }

    public final void setPopupShown(boolean shown) {
        this.popupShown = shown;
    }

    public void onItemAction(Item item, byte action) {
    }

    public Item getFocusedItem() {
        return this.focusedItem;
    }

    /**
     * Shows or hides the title bar; the content is laid out again.
     */
    public void setHeaderVisible(boolean visible) {
        this.titleVisible = visible;
        // Clearing laidOut makes the next paint run setSize, which measures the bars again.
        this.laidOut = false;
        requestRelayout();
        requestRepaint2();
    }

    /**
     * Shows or hides the command bar at the bottom; the content is laid out again.
     */
    public void setFooterVisible(boolean visible) {
        this.mainItem.setVisible(visible);
        // The bar's height changes, so the next paint runs setSize and re-measures it.
        this.laidOut = false;
        requestRelayout();
        requestRepaint2();
    }

    /**
     * ItemHost: the style currently applied to this screen; animations (DelayedAction,
     * AnimationLoop) read their start values from it, as for an Item.
     */
    public AttributeSet getCurrentItem() {
        return this.style;
    }

    /**
     * The top of this screen's content view, below its title and bars.
     */
    public final int getOffset() {
        return this.viewY;
    }

    /**
     * Half the screen height: the line that splits the display into an upper and a lower half.
     */
    public static int getMidpoint() {
        return getScreenHeight() >> 1;
    }
}
