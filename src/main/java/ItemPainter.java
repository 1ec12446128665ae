// Item 绘制器基类，子类覆写 paint() 实现具体绘制
public abstract class ItemPainter {
    public int flags = 0;

    /**
     * x, y, width, height is the area to draw into.
     */
    public abstract void paint(int x, int y, int width, int height, ScaledGraphics g);

    public void onShow() {}

    public void onHide() {}

    public void onFocus() {}

    public void setListener(AttributeSet listener) {}
}
