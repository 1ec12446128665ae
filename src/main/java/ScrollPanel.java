/**
 * Draws a vertical scroll thumb for the screen's content and turns taps and drags on the bar into
 * scrolling. updateScroll converts content height and offset into a thumb offset and length within
 * a track that is scrollMax pixels high. layoutContent sizes the track and drawSelf fills the
 * thumb, while isOpaque fades the pixels in alphaBuffer by one step per call. The pointer handlers
 * move the owning screen's menu only while the content is taller than the visible height.
 */
public final class ScrollPanel extends Item
{

    private SizeSpec heightScale;
    
    /**
     * Used as the thumb's fill colour; set from style attribute 120.
     */
    private int spacing;

    private boolean fixed = true;
    /**
     * Thumb offset from the track top and thumb length, both in track pixels.
     */
    private int scrollOffset, viewHeight;
    private int minOffset = 1;
    // the track height of the last layout, so the bar is laid out again only when it changes
    private int lastLayoutHeight;
    
    protected int scrollMax;
    /**
     * Alpha that a restarted fade begins from; applyStyle lowers a value of 255 to 254.
     */
    private int maxAlpha = 255;
    
    protected boolean scrollable;
    protected boolean fadeEnabled;
    
    /**
     * Last heights passed to updateScroll, which the pointer handlers use to decide whether
     * scrolling is possible.
     */
    private int visibleHeight, totalHeight;
    private boolean dragged;
    
    protected boolean pressed;
    
    public ScrollPanel()
    {
    	
    }
    
    public ScrollPanel(AttributeSet attributes)
    {
        super(attributes);
    }

    /**
     * Computes the scroll thumb position and size from the visible and the
     * total content height.
     */
    public final int updateScroll(int x, int visibleHeight, int totalHeight, int scrollOffset)
    {
        this.totalHeight = totalHeight;
        this.visibleHeight = visibleHeight;

        // Nothing to scroll when the content fits; the zero test also keeps the divisions below
        // from dividing by zero.
        if (visibleHeight >= totalHeight || totalHeight == 0) {
            scrollable = false;
            return 0;
        }

        int tempOffsetTop = this.scrollOffset;
        int tempViewHeight = viewHeight;

        this.scrollable = true;
        this.scrollMax = visibleHeight;
        
        // Scales the content offset into track pixels; content offsets are negative once scrolled.
        // Example: visible 100, total 400 and offset -100 give a thumb at 25 that is 25 long.
        this.scrollOffset = -scrollOffset * visibleHeight / totalHeight;
        this.viewHeight = visibleHeight * visibleHeight / totalHeight;

        // A positive content offset shortens the thumb by that amount and pins it at the top.
        if (this.scrollOffset < 0) {
            viewHeight += this.scrollOffset;
            this.scrollOffset = 0;
        }

        // Lays out again only when layout is invalid or the track height changed.
        if (!layoutValid || scrollMax != lastLayoutHeight) layout(x, x, visibleHeight);

        lastLayoutHeight = scrollMax;
        
        // A moved or resized thumb drops the faded buffer and restores full alpha, so the fade
        // starts over.
        if (tempOffsetTop != this.scrollOffset || tempViewHeight != viewHeight) {
            alphaBuffer = null;
            alpha = maxAlpha;
        }

        // Keeps the thumb at least minOffset pixels long.
        if (viewHeight < minOffset) viewHeight = minOffset;
        else if (viewHeight < 0) viewHeight = 0;

        return width;
    }

    public final void resetFade()
    {
        alpha = maxAlpha;
    }

    /**
     * Each call lowers alpha by 10 and writes it into the top byte of every pixel in alphaBuffer.
     * It returns true while a step happened, so the screen repaints; once alpha reaches 0, later
     * calls do nothing. Example: from 254, alpha reaches 4 after 25 calls and is clamped to 0 on
     * the 26th.
     */
    public final boolean isOpaque()
    {

        boolean result = false;
        
        int[] pixels = alphaBuffer;
        
        if (scrollable && fadeEnabled && pixels != null) {
        	
            if (alpha > 0) {
            	
                alpha -= 10;
                
                if (alpha <= 0) alpha = 0;
                
                else {

                	int alphaToApply = alpha << 24;

                    for (int i = 0; i < pixels.length; i++)
                        pixels[i] = (pixels[i] & 0xffffff) | alphaToApply;

                }

                result = true;

                if (!AppUtil.repaintDisabled) {
                	
                	BaseScreen.dirtyFlags |= 0x303;
                	
                    BaseScreen screen1;

                    // A BrowserPage2 whose main item is pending gets every dirty flag set instead
                    // of only 0x303.
                    if (((screen1 = getScreen()) instanceof BrowserPage2) && screen1.mainItem != null && screen1.mainItem.pending)
                    	BaseScreen.dirtyFlags = -1;
                }
            }
        }

        return result | super.isOpaque();
    }

    protected final void layoutContent(int contentX, int contentY, int contentW)
    {

        // Track width comes from heightScale resolved against contentY, or is 2 pixels when unset.
        // The height is the track height minus margins, padding and spacing.
        if (heightScale != null) layoutWidth = heightScale.resolve(contentY);
        
        else layoutWidth = 2;
        
        layoutHeight = scrollMax - (marginTop + marginBottom + paddingTop + paddingBottom + getSpacingTop() + getSpacingBottom());
    }

    public final void paint(int contentX, int contentY, int contentW, int contentH, ScaledGraphics g3)
    {
    	
        if (!scrollable) return;
        
        super.paint(contentX, contentY, contentW, contentH, g3);
    }

    public final void drawSelf(int contentX, int contentY, int contentW, int contentH, ScaledGraphics g)
    {
    	
        boolean clipChanged = false;

        int oldClipX = 0;
        int oldClipY = 0;
        int oldClipWidth = 0;
        int oldClipHeight = 0;

        // When the thumb would run past the track bottom, drawing is clipped to the track height
        // and the old clip is restored afterwards.
        if (scrollOffset + viewHeight > layoutHeight) {
        	
            clipChanged = true;

            oldClipX = g.getClipX();
            oldClipY = g.getClipY();
            oldClipWidth = g.getClipWidth();
            oldClipHeight = g.getClipHeight();

            g.clipRect(oldClipX, contentY, oldClipWidth, layoutHeight);
        }

        g.setColor2(spacing);
        g.fillRect(contentX, contentY + scrollOffset, layoutWidth, viewHeight);

        if (clipChanged) g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

    }

    public final void applyStyle(AttributeSet attributes)
    {
    	
        super.applyStyle(attributes);

        SizeSpec spec;
        if ((spec = (SizeSpec) attributes.getObject(119)) != null) heightScale = spec;

        Integer color;
        if ((color = attributes.getInteger(120)) != null){ 
        	
        	spacing = color;
        }        
        
        // Attribute 31 is resolved against 255 to give the fade's starting alpha.
        if ((spec = (SizeSpec) attributes.getObject(31)) != null) maxAlpha = spec.resolve(255);
        
        if (maxAlpha == 0xff) alpha = maxAlpha = 0xfe;
        
        Boolean fade;

        if ((fade = attributes.getBoolean(303)) != null) fadeEnabled = fade;

    }

    public final boolean pointerPressed(int x, int y)
    {
        pressed = false;

        if (totalHeight > visibleHeight && y >= 0 && y <= visibleHeight) {
        	
            // A press left of the bar is refused when it lies further left than the bar's width,
            // or when the panel is not fixed and content can scroll.
            if (x < 0 && (!fixed && scrollable || x < -width)) return false;
            
            return pressed = true;
        }

        return false;
    }

    public final boolean pointerReleased(int x, int y)
    {
        if (totalHeight <= visibleHeight) return false;

        if (pressed) {

            // A release that ends a drag is handled without paging.
            if (dragged) return true;

            int scrollDelta = 0;

            // A tap above the thumb passes a positive half view height to scrollMenuBy, and a tap
            // below passes the negative. A tap on the thumb itself is not handled.
            if (y < scrollOffset) scrollDelta = this.screen.viewHeight / 2;

            else if (y > scrollOffset + viewHeight) scrollDelta = -(this.screen.viewHeight / 2);

            if (scrollDelta != 0) {
                screen.scrollMenuBy(scrollDelta);
                return true;
            }
        }

        return false;
    }

    public final boolean pointerDragged(int x, int y)
    {
        dragged = false;

        if (totalHeight <= visibleHeight) return false;

        if (pressed) {
        	
            // Maps the track position back to a content offset and clamps it to 0 through
            // totalHeight - visibleHeight. Example: visible 100 and total 400 turn y 50 into 200,
            // while y 90 gives 360, clamped to 300. The screen receives the negated value.
            int yOffset = y * totalHeight / visibleHeight;

            yOffset = yOffset >= 0 ? (yOffset > totalHeight - visibleHeight ? totalHeight - visibleHeight : yOffset) : 0;
            screen.setMenuIndex(-yOffset, false);
            dragged = true;
            return true;
        }

        return false;
    }
}
