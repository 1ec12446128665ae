// Item 绘制器基类，子类覆写 paint() 实现具体绘制
public abstract class ItemPainter {
    /** Width of the painter's own edge; the item keeps its content this far inside. */
    public int inset = 0;

    /**
     * x, y, width, height is the area to draw into.
     */
    public abstract void paint(int x, int y, int width, int height, ScaledGraphics g);

    public void onShow() {}

    public void onHide() {}

    public void onFocus() {}

    public void setListener(AttributeSet listener) {}

    /** Drops what the painter holds while its item is not shown; by default as on hiding. */
    public void release() {
        this.onHide();
    }

    /** Paints into the given area; the name some callers use for paint. */
    public final void draw(int x, int y, int width, int height, ScaledGraphics g) {
        this.paint(x, y, width, height, g);
    }
}
