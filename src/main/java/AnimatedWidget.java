/**
 * The view and behaviour of an item. A style names a prototype under key 39; the item makes its
 * own instance through the public no-argument constructor, sets itself as the owner and then
 * hands layout, painting, pointer events and animation ticks to it. Every hook has a default
 * that leaves the item to do the work itself, so a subclass overrides only what it changes.
 */
public abstract class AnimatedWidget {
    /** The item this behaviour belongs to; set by the item before it is used. */
    public Item owner;
    /** The content size computed by the last layout, read back by the item. */
    public int width;
    public int height;

    /**
     * A public no-argument constructor is required: the item makes its own instance from the
     * style's prototype through it, so every subclass must keep one.
     */
    public AnimatedWidget() {
    }

    /**
     * Whether this behaviour can serve the item. An item only takes a behaviour from its style
     * when this returns true.
     */
    protected boolean acceptsItem(Item item) {
        return true;
    }

    /**
     * Applies a whole style to this behaviour. By default the style is read as a change of
     * properties, so a subclass that only reads properties overrides loadProperties alone.
     */
    protected void applyAttributes(AttributeSet style) {
        // A whole style is passed with full set to true, so loadProperties can tell a full load
        // from a partial change.
        this.loadProperties(style, true);
    }

    /**
     * Reads the properties this behaviour takes from a style. Called by applyAttributes for a
     * whole style (full is true) and by the item when only some properties changed (full is
     * false). The base behaviour has no properties.
     */
    protected void loadProperties(AttributeSet style, boolean full) {
    }

    /**
     * Called by the item to lay out its content in the given width and height; afterwards width
     * and height hold the size of the content.
     */
    public void layout(Item item, int pass, int availWidth, int availHeight) {
        // The pass and both available sizes are handed on unchanged to layoutItems.
        this.layoutItems(item, pass, availWidth, availHeight);
    }

    /**
     * Computes width and height for the item. By default the item lays out its own content and
     * its size is taken over.
     */
    protected void layoutItems(Item item, int pass, int availWidth, int availHeight) {
        // The item must lay out first: width and height are copied from its layoutWidth and
        // layoutHeight right after, and would otherwise hold the previous layout's size.
        item.layoutContent(pass, availWidth, availHeight);
        this.width = item.layoutWidth;
        this.height = item.layoutHeight;
    }

    /**
     * Paints the item's content in place of the item. By default the item draws itself.
     */
    protected void paintItems(Item item, int x, int y, int left, int right, ScaledGraphics g) {
        item.drawSelf(x, y, left, right, g);
    }

    /** Paints the item's background in the given box. */
    public void paint(ItemPainter background, int x, int y, int width, int height, ScaledGraphics g) {
        background.paint(x, y, width, height, g);
    }

    /** Paints the item's border around the given box. */
    public void paint(LayoutBox2 border, int x, int y, int width, int height, ScaledGraphics g) {
        border.paint(x, y, width, height, g);
    }

    /**
     * Pointer hooks with coordinates relative to the item. Returning true means the event was
     * used here and the item does not handle it.
     */
    public boolean onPointerPressed(int x, int y) {
        return false;
    }

    public boolean onPointerReleased(int x, int y) {
        return false;
    }

    public boolean onPointerDragged(int x, int y) {
        return false;
    }

    /**
     * One animation tick; a subclass that changes what it shows adds its area to bounds. The
     * base behaviour does not animate.
     */
    public void animate(long now, Bounds bounds) {
    }

    /** Adds the content area of the item to the repaint bounds. */
    protected final void repaintOwner(Item item, Bounds bounds) {
        // A null item adds nothing. The area is the size of the last layout, so calling this
        // before a new layout covers the old content area.
        if (item != null) {
            item.paintRegion(bounds, 0, 0, this.width, this.height);
        }
    }

    /** Called when the item is shown. The base behaviour has nothing to start. */
    public void show() {
    }

    /**
     * Called when the item (a container) takes the focus, with the focus style and the direction
     * the focus came from. The base behaviour does not react.
     */
    public void enterFocus(AttributeSet style, int direction) {
    }

    /** Called when the item (a container) loses the focus, with the style it returns to. */
    protected void exitFocus(AttributeSet style) {
    }

    /** Called when the item is hidden. The base behaviour holds nothing to drop. */
    public void onHide() {
    }

    /** Drops what the behaviour holds while the item is not shown. */
    public void release() {
        // Going through onHide means a subclass that drops its resources in onHide drops them both
        // when hidden and when released.
        this.onHide();
    }

    /** Called when the item is destroyed; the behaviour is not used again. */
    public void destroy() {
        // Release runs while owner is still set, so a subclass's onHide can still reach the item;
        // owner is cleared only afterwards.
        this.release();
        this.owner = null;
    }
}
