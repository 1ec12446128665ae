/*
 * Displays a string either as wrapped lines or, when the wrap field is true, as a single line that
 * scrolls sideways when it is wider than the space given. layoutContent splits or measures the
 * text into lines and caches the resulting size until the text changes (dirty) or the available
 * width changes. drawSelf draws those lines using the alignment, padding and line gap. While a
 * one-line text is too wide, update moves its offset one pixel per call and repaints it. Style
 * attributes set colour, font, padding, wrap mode, scroll mode and wrapping limits, and mark dirty
 * when the lines would change. An optional ProgressBar indicator is drawn just left of the first
 * line.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Item {
    protected String text;
    /**
     * Output of layoutContent. It is null whenever text is null, and drawSelf then draws nothing.
     */
    protected String[] lines;
    protected int color;
    protected Font font;
    /**
     * True keeps the text on one line, scrolling when it is wider than the space. Style key 150
     * and setWrapped store the inverse of the value they are given.
     */
    protected boolean wrap;
    /**
     * Set by layoutContent only in one-line mode, when the measured width exceeds availWidth.
     */
    private boolean scrolling;
    /**
     * Pixel shift added to x in one-line mode. In bounce mode it runs between 0 and a negative
     * limit.
     */
    protected int scrollOffset;
    /**
     * Updated only when layout turns scrolling on, so it holds the width of the last too-wide
     * text.
     */
    private int textWidth;
    /**
     * Bounce-mode direction: false moves left, true moves back right.
     */
    private boolean scrollReverse;
    /**
     * False stops update from moving scrolling text; set by style key 253.
     */
    protected boolean enabled = true;
    /**
     * availWidth from the last one-line layout. It is both the clip width and the limit of the
     * scroll range.
     */
    protected int viewWidth;
    private int scrollMode = 0; // 0=bounce, 1=scroll left, 2=scroll right
    /**
     * Added to x, minX and maxX in drawSelf; set by style key 83 or setPadding.
     */
    int padding;
    /**
     * Passed to AppUtil.wrapText. A style value of zero or less is stored as Integer.MAX_VALUE.
     */
    private int maxWidth = Integer.MAX_VALUE;
    /**
     * Both are passed to AppUtil.wrapText; maxLines is set by style key 412.
     */
    private String ellipsis = "...";
    private int maxLines = 0;
    /**
     * Only the low two bits are read when drawing: 3 centres, 2 right-aligns, and anything else
     * left-aligns.
     */
    public int alignment;
    /**
     * Makes the next layoutContent recompute even if the available width is unchanged.
     */
    protected boolean dirty;
    /**
     * The theme last passed to setStyle(byte): 1 selects the dark set.
     */
    protected byte theme;
    /**
     * Cache key and cached size for layoutContent. Only availWidth is compared; width and hint are
     * not.
     */
    private int lastWidth;
    private int cachedTextWidth;
    private int cachedTextHeight;
    /**
     * layoutContent creates the indicator while this is true and drops it once it is false.
     * drawSelf clears it when its page's panel or overlay is no longer active.
     */
    public boolean hasIndicator = false;
    public ProgressBar indicator;

    public TextItem(String label, String text) {
        this(label, text, 0);
    }
    
    public TextItem(String label, String text, AttributeSet attr) {
        this(label, text, 0, attr);
    }
    
    public TextItem(String label, String text, int layout) {
        this(label, text, layout, null);
    }
    
    public TextItem(String label, String text, int layout, AttributeSet attr) {
        super(label, 0, layout, attr);
        this.text = text;
    }

    /**
     * The theme is stored first, so a repeat call with the same value does nothing even if state
     * has changed since. TextInput gets input-box colours; other items are restyled only when
     * state is 2. Any value but 1 gives the light set.
     */
    public void setStyle(byte style) {
        if (style == this.theme) {
            return;
        }
        this.theme = style;
        if (this instanceof TextInput) {
            if (style == 1) {
                this.background = new BorderShape(0x20232A, 0x434752);
                this.border = new RoundedBorder(0x434752, 1, 6, 6);
                this.color = 0x464B4F;
                return;
            }
            this.background = new BorderShape(0xFFFFFF, 0xC3C3C3);
            this.border = new RoundedBorder(0x626B7D, 1, 6, 6);
            this.color = 0;
            return;
        }
        if (this.state == 2) {
            if (style == 1) {
                this.background = new GradientStripes(0x22252A, 0x22252A);
                this.border = new RoundedBorder(0x42474D, 1, 6, 6);
                this.color = 0x464B4F;
                return;
            }
            this.background = new GradientStripes(0xEBEBEB, 0xD1D1D1);
            this.border = new RoundedBorder(0x8C8C8C, 1, 6, 6);
            this.color = 0;
        }
    }

    /**
     * The superclass and the indicator always update. Only an enabled, one-line, scrolling text
     * moves. Each call moves it one pixel, however much time has passed.
     */
    public void update(long time, Bounds bounds) {
        super.update(time, bounds);
        if (this.indicator != null && this.hasIndicator) {
            this.indicator.update(time, bounds);
        }
        
        if (!this.enabled) {
            return;
        }
        
        if (!this.wrap || !this.scrolling) {
            return;
        }
        
        BaseScreen screen = this.getScreen();
        if (screen instanceof BrowserPage2) {
            // On the first focus position of a BrowserPage2, a text wider than its view raises the
            // screen's shared dirty flags, plus 0x40 while menuState is above 0.
            if (((BrowserPage2)screen).focusIndex == 0 && this.textWidth >= this.viewWidth) {
                BaseScreen.dirtyFlags |= 0x103;
                if (BaseScreen.menuState > 0) {
                    BaseScreen.dirtyFlags |= 0x40;
                }
            }
        }
        
        // Bounce example: textWidth 150 and viewWidth 100. The offset falls by 1 per call until it
        // reaches -51, where -51 + 150 < 100, then climbs back to 0 and turns again.
        if (this.scrollMode == 0) {
            if (this.scrollReverse) {
                this.scrollOffset++;
                if (this.scrollOffset >= 0) {
                    this.scrollReverse = false;
                }
            } else {
                this.scrollOffset--;
                if (this.scrollOffset + this.textWidth < this.viewWidth) {
                    this.scrollReverse = true;
                }
            }
        } else if (this.scrollMode == 1) {
            // Mode 1 moves left, and once the text is entirely past the left edge it re-enters
            // from viewWidth. Mode 2 moves right and restarts at -textWidth once past viewWidth.
            int newOffset = this.scrollOffset - 1;
            if (newOffset + this.textWidth < 0) {
                newOffset = this.viewWidth;
            }
            this.scrollOffset = newOffset;
        } else if (this.scrollMode == 2) {
            int newOffset = this.scrollOffset + 1;
            if (newOffset > this.viewWidth) {
                newOffset = -this.textWidth;
            }
            this.scrollOffset = newOffset;
        }
        // Any scrolling text repaints its whole area on each call, even with a scroll mode outside
        // 0 to 2 that does not move it.
        this.paintRegion(bounds, 0, 0, this.layoutWidth, this.layoutHeight);
    }

    public void releaseFocus(AttributeSet attr) {
        super.releaseFocus(attr);
        // After the superclass call, a scrolling text jumps back to offset 0, its start.
        if (this.scrolling) {
            this.scrollOffset = 0;
        }
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.setTextAndRefresh(text, null);
    }

    /**
     * The check is by reference, so an equal but distinct string still triggers a new layout. The
     * attr argument is not read.
     */
    public final void setTextAndRefresh(String text, AttributeSet attr) {
        if (text == this.text) {
            return;
        }
        this.text = text;
        // Clearing lines at once makes drawSelf draw nothing until the next layout.
        if (text == null) {
            this.lines = null;
        }
        this.dirty = true;
        this.invalidate();
    }

    /**
     * Changes the colour used on the next paint, with no new layout or repaint request.
     */
    public final void setTextColor(int color) {
        this.color = color;
    }

    public final void setFont(Font font) {
        // A null font is always stored and triggers a new layout; an equal font is ignored.
        if (font == null || !font.equals(this.font)) {
            this.font = font;
            this.invalidateLayout();
        }
    }

    /**
     * The resolved font is cached in the field, so later style changes are not picked up until
     * applyAttributes with reset stores a new one.
     */
    public final Font getFont() {
        if (this.font == null) {
            if (this.style != null) {
                this.font = this.style.getFont();
            }
            if (this.font == null) {
                this.font = AppUtil.getFont(0, 0, 8);
            }
        }
        return this.font;
    }

    /**
     * The text is drawn bottom-anchored, with the first line's bottom at y plus the font height.
     * Each later line is font height plus the borderLeft gap lower.
     */
    public void drawSelf(int x, int y, int minX, int maxX, ScaledGraphics gfx) {
        if (this.lines == null) {
            return;
        }
        int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
        // A scrolling one-line text is clipped to viewWidth by layoutHeight. The earlier clip is
        // restored after drawing.
        if (this.wrap && this.scrolling) {
            clipX = gfx.getClipX();
            clipY = gfx.getClipY();
            clipW = gfx.getClipWidth();
            clipH = gfx.getClipHeight();
            gfx.clipRect(x, y, this.viewWidth, this.layoutHeight);
        }
        
        int textY = y + this.getFont().getHeight();
        gfx.setFont(this.font);
        gfx.setColor2(this.color);
        int lineHeight = this.getFont().getHeight() + this.borderLeft;
        x += this.padding;
        minX += this.padding;
        maxX += this.padding;
        int centerX = 0;
        
        boolean centered = (this.alignment & 3) == 3;
        boolean rightAligned = (this.alignment & 3) == 2;
        if (centered) {
            centerX = minX + (maxX - minX) / 2 + this.padding;
        }
        
        int textX = x;
        int textY2 = textY;
        int anchor;
        if (rightAligned) {
            // Right alignment anchors at x plus innerWidth minus both margins.
            textX = x + this.innerWidth - this.marginLeft - this.marginRight;
            anchor = Graphics.RIGHT;
        } else if (centered) {
            textX = centerX;
            anchor = Graphics.HCENTER;
        } else {
            anchor = Graphics.LEFT;
        }
        
        // Scrolling ignores alignment and draws from the left at x + scrollOffset.
        if (this.wrap && this.scrolling) {
            anchor = Graphics.LEFT;
            textX = x + this.scrollOffset;
        }
        anchor |= Graphics.BOTTOM;
        
        // An indicator wanted but not yet built is created by the layout this invalidation
        // requests.
        if (this.hasIndicator && this.indicator == null) {
            this.invalidate();
        }
        
        if (this.hasIndicator && this.indicator != null) {
            // Check if we should stop showing indicator
            int i;
            // Finds this item's position among the window manager's layout items and checks the
            // screen at the same position in its items. If no item matches, the indicator is kept.
            for (i = 0; i < AppUtil.windowManager.layout.getItemCount(); i++) {
                if (AppUtil.windowManager.layout.getItem(i) == this) {
                    break;
                }
            }
            
            if (i < AppUtil.windowManager.layout.getItemCount()) {
                BaseScreen targetScreen = (BaseScreen)AppUtil.windowManager.items.get(i);
                if (targetScreen instanceof BrowserPage2) {
                    if (AppUtil.startScreen.getPanel() == null || !AppUtil.startScreen.getPanel().isActive()) {
                        this.hasIndicator = false;
                        this.invalidate();
                        BaseScreen.requestRepaint();
                    }
                } else if (targetScreen instanceof BrowserPage) {
                    BrowserPage browserPage = (BrowserPage)targetScreen;
                    if (browserPage.getOverlay() == null || !browserPage.getOverlay().isActive()) {
                        this.hasIndicator = false;
                        this.invalidate();
                        BaseScreen.requestRepaint();
                    }
                }
            }
            
            int indicatorOffset = this.measureWidth(this.lines[0]) / 2;
            int indicatorY = textY2 - this.getFont().getHeight();
            int indicatorX = textX - indicatorOffset - this.indicator.width;
            if (indicatorX < x + 2) {
                indicatorX = x + 2;
                textX = indicatorX + this.indicator.width;
                // 36 is Graphics.LEFT | Graphics.BOTTOM, so the moved text starts right after the
                // indicator.
                anchor = 36;
            }
            this.indicator.paintAt(indicatorX, indicatorY, indicatorX, maxX, gfx);
        }
        
        for (int i = 0; i < this.lines.length; i++) {
            gfx.drawString(this.lines[i], textX, textY2, anchor);
            textY2 += lineHeight;
        }
        
        if (this.wrap && this.scrolling) {
            gfx.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * A null or empty string gives 0 without resolving a font.
     */
    public final int measureWidth(String text) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        return this.getFont().stringWidth(text);
    }

    public final int charWidth(char ch) {
        return this.font.charWidth(ch);
    }

    public final int getFontHeight() {
        return this.getFont().getHeight();
    }

    /**
     * The indicator is created or dropped first, so drawSelf finds it in the matching state.
     */
    protected void layoutContent(int width, int availWidth, int hint) {
        if (this.hasIndicator) {
            if (this.indicator == null) {
                this.indicator = new ProgressBar(null, false, -1, 2, AppUtil.styles[254]);
                this.invalidate();
            }
        } else if (this.indicator != null) {
            this.indicator = null;
        }
        
        String text = this.text;
        if (text != null && this.font == null) {
            this.font = AppUtil.getFont(0, 0, 8);
        }
        
        // A null text returns before the cache and dirty are touched, so the next non-null text is
        // always laid out again.
        if (text == null) {
            this.layoutWidth = this.layoutHeight = 0;
            this.lines = null;
            return;
        }
        
        if (!this.dirty && availWidth == this.lastWidth) {
            this.layoutWidth = this.cachedTextWidth;
            this.layoutHeight = this.cachedTextHeight;
            return;
        }
        
        this.dirty = false;
        this.lastWidth = availWidth;
        
        if (!this.wrap) {
            String[] wrappedLines = AppUtil.wrapText(text, this.font, width, availWidth, this.maxWidth, this.ellipsis, this.maxLines);
            int fontHeight = this.getFont().getHeight();
            // The gap goes only between lines. Example: 3 lines, font height 12, gap 2: 3 * 14 - 2
            // = 40.
            this.layoutHeight = wrappedLines.length * (fontHeight + this.borderLeft) - this.borderLeft;
            
            int maxLineWidth = 0;
            for (int i = 0; i < wrappedLines.length; i++) {
                int lineWidth = this.measureWidth(wrappedLines[i]);
                if (lineWidth > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
            this.layoutWidth = maxLineWidth;
            this.lines = wrappedLines;
        } else {
            // The reported width is capped at availWidth, so a 150-pixel text in 100 pixels
            // reports 100 and scrolls. The scroll direction resets but scrollOffset keeps its
            // value.
            this.viewWidth = availWidth;
            this.lines = new String[]{text};
            int textWidth = this.measureWidth(text);
            if (textWidth > availWidth) {
                this.scrolling = true;
                this.textWidth = textWidth;
                this.scrollReverse = false;
                this.layoutWidth = availWidth;
            } else {
                this.scrolling = false;
                this.layoutWidth = textWidth;
            }
            this.layoutHeight = this.getFont().getHeight();
        }
        
        this.cachedTextWidth = this.layoutWidth;
        this.cachedTextHeight = this.layoutHeight;
    }

    /**
     * A width narrower than the current layout reruns layout with that width. Because the cached
     * availWidth then differs, the text is rewrapped before the superclass takes the width.
     */
    protected void setLayoutWidth(int width) {
        if (width < this.layoutWidth) {
            this.layoutContent(width, width, this.remainingHeight);
        }
        super.setLayoutWidth(width);
    }

    public void applyStyle(AttributeSet attr) {
        // Key 388 wins, with attr.lineHeight as the fallback. The value is stored before the
        // superclass applies the rest of the style.
        Integer alignAttr = attr.getInteger(388);
        if (alignAttr != null) {
            this.alignment = alignAttr.intValue();
        } else {
            this.alignment = attr.lineHeight;
        }
        super.applyStyle(attr);
    }

    public void applyAttributes(AttributeSet attr, boolean reset) {
        super.applyAttributes(attr, reset);
        
        // On reset, colour and font come straight from attr. A null font is filled in later by
        // getFont.
        if (reset) {
            this.color = attr.getSelectedIndex();
            this.font = attr.getFont();
        }
        
        // Colour and padding change without marking dirty; only the wrap mode and wrapping limits
        // below force a new layout.
        HexValue colorAttr = attr.getWrapper(-17);
        if (colorAttr != null) {
            this.color = colorAttr.value;
        }
        
        Integer paddingAttr = attr.getInteger(83);
        if (paddingAttr != null) {
            this.padding = paddingAttr.intValue();
        }
        
        Boolean wrapAttr = attr.getBoolean(150);
        if (wrapAttr != null) {
            // Dirty is marked only on a real change. Key value true with wrap true clears wrap;
            // true with wrap false changes nothing. With key 150 absent, a reset turns wrap off.
            if (wrapAttr.booleanValue() == this.wrap) {
                this.wrap = !wrapAttr.booleanValue();
                this.dirty = true;
            }
        } else if (reset && this.wrap) {
            this.wrap = false;
            this.dirty = true;
        }
        
        Boolean enabledAttr = attr.getBoolean(253);
        if (enabledAttr != null) {
            this.enabled = enabledAttr.booleanValue();
        }
        
        Integer scrollModeAttr = attr.getInteger(328);
        if (scrollModeAttr != null) {
            this.scrollMode = scrollModeAttr.intValue();
        }
        
        Integer maxWidthAttr = attr.getInteger(369);
        // Example: a value of 0 while maxWidth is already MAX_VALUE differs, so it is stored as
        // MAX_VALUE again and still marks dirty.
        if (maxWidthAttr != null && maxWidthAttr.intValue() != this.maxWidth) {
            this.maxWidth = maxWidthAttr.intValue();
            if (this.maxWidth <= 0) {
                this.maxWidth = Integer.MAX_VALUE;
            }
            this.dirty = true;
        }
        
        Integer maxLinesAttr = attr.getInteger(412);
        if (maxLinesAttr != null && maxLinesAttr.intValue() != this.maxLines) {
            this.maxLines = maxLinesAttr.intValue();
            this.dirty = true;
        }
    }

    public void releaseResources() {
        super.releaseResources();
    }

    // Other files name some of Item's and this class's members differently; these delegate to
    // the one implementation.

    protected final void invalidate() {
        this.invalidateLayout();
    }

    /**
     * Unlike invalidate(), this passes the flag to setLayoutValid instead of invalidating.
     */
    protected final void invalidate(boolean valid) {
        this.setLayoutValid(valid);
    }

    protected final void relayout() {
        this.invalidateLayout();
    }

    protected final void refresh() {
        this.requestRepaint();
    }

    public final void refreshView() {
        this.requestRepaint();
    }

    public final boolean isLaidOut() {
        return this.isLayoutValid();
    }

    public final boolean isEmpty() {
        return this.isLayoutValid();
    }

    public final void setBounds(int pass, int availWidth, int availHeight) {
        this.layout(pass, availWidth, availHeight);
    }

    public final int measure(int pass, int availWidth, int availHeight) {
        return this.computeWidth(pass, availWidth, availHeight);
    }

    public final int measureHeight(int pass, int availWidth, int availHeight) {
        return this.computeHeight(pass, availWidth, availHeight);
    }

    public final void draw(int x, int y, int left, int right, ScaledGraphics g) {
        this.paint(x, y, left, right, g);
    }

    public final void drawTitle(int x, int y, int left, int right, ScaledGraphics g) {
        this.paint(x, y, left, right, g);
    }

    public final boolean contains(int x, int y) {
        return this.containsLocal(x, y);
    }

    public final boolean handlePointerPressed(int x, int y) {
        return this.pointerPressed(x, y);
    }

    public final boolean handlePointerDragged(int x, int y) {
        return this.pointerDragged(x, y);
    }

    /**
     * Goes through setText, so a subclass override of setText applies, unlike setDisplayText.
     */
    public final void setLabel(String text) {
        this.setText(text);
    }

    /**
     * Sets the text without going through an override of setText (TextInput formats and masks its
     * value there and then stores the result with this).
     */
    public final void setDisplayText(String text) {
        this.setTextAndRefresh(text, null);
    }

    public final void setColor3(int color) {
        this.setTextColor(color);
    }

    /**
     * The colour of a label built for a page. Text items have no page-specific colours, so the
     * page does not change the colour given.
     */
    public final void applyColor(int color, Context page) {
        this.setTextColor(color);
    }

    public final void applyProperties(AttributeSet style) {
        this.applyStyle(style);
    }

    public final void setStyleId(AttributeSet style) {
        this.applyStyle(style);
    }

    public final void setCaption(AttributeSet style) {
        this.applyStyle(style);
    }

    public final void applyProperties(MenuCommand command, boolean add) {
        this.setCommand(command, add);
    }

    public final void setSelectCommand(MenuCommand command, boolean add) {
        this.setCommand(command, add);
    }

    public final void setActionListener(ActionListener listener) {
        this.setHandler(listener);
    }

    public final Object getAttribute(Object key) {
        return this.getProperty(key);
    }

    public final void putData(Object key, Object value) {
        this.setProperty(key, value);
    }

    public final Command2 getAction() {
        return this.getAnimation();
    }

    public final void setLayoutData(Command2 action, Context page) {
        this.setHost(action, page);
    }

    public final void applyLayout(Command2 action, Context page) {
        this.setHost(action, page);
    }

    /**
     * Puts a text item built for a page into that page, so it finds its screen and is laid out
     * and scrolled with it.
     */
    public final void attach(Context page) {
        this.setParent(page);
    }

    public final void attachTo(Context page) {
        this.setParent(page);
    }

    /**
     * Makes the page handle this item's commands (a link's go command, a form's submit).
     */
    public final void setContext(Context page) {
        this.setHandler(page);
    }

    public final void bindContext(Context page) {
        this.setHandler(page);
    }

    public final void setTarget(Context page) {
        this.setHandler(page);
    }

    /**
     * Turns line wrapping on or off the way style key 150 does: a text that does not wrap is
     * kept on one line and scrolls when it is too wide.
     */
    public final void setWrapped(boolean wrapped) {
        if (wrapped == this.wrap) {
            // Marks dirty but does not invalidate the layout, so the change shows at the next
            // layout pass.
            this.wrap = !wrapped;
            this.dirty = true;
        }
    }

    /**
     * Unlike refresh(), this changes the wrap mode and requests no repaint.
     */
    public final void refresh(boolean wrapped) {
        this.setWrapped(wrapped);
    }

    public final void setAlign(int alignment) {
        this.alignment = alignment;
    }

    public final void setPadding(int padding) {
        if (padding != this.padding) {
            this.padding = padding;
            this.invalidateLayout();
        }
    }

    /**
     * Line spacing between wrapped lines.
     */
    public final int getLineGap() {
        return this.borderLeft;
    }

    /**
     * Moves a scrolling one-line text by one step, as update does each frame, for owners that
     * drive it themselves. Returns whether the text moved.
     */
    public final boolean scrollIfNeeded() {
        if (!this.enabled || !this.wrap || !this.scrolling) {
            return false;
        }

        // The check is done here, so update runs with a fresh Bounds only when it will scroll.
        // Modes 0 to 2 always change the offset, while other modes return false after a repaint.
        int before = this.scrollOffset;
        this.update(System.currentTimeMillis(), new Bounds());
        return this.scrollOffset != before;
    }

    public final boolean isShown() {
        return this.attached;
    }

    protected final void repaint() {
        this.requestRepaint();
    }
}
