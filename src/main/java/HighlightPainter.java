// 圆角边框绘制器，边框宽度大于 1 时向内逐层描边
public final class HighlightPainter extends LayoutBox2 {
    private int color;
    private int highlightColor;
    private int borderColor;

    public HighlightPainter(int color, int borderColor, int borderWidth) {
        super(borderWidth, borderWidth, borderWidth, borderWidth);
        this.color = color;
        this.highlightColor = 0xFF00;
        this.borderColor = borderColor;
    }

    /**
     * y moves up one pixel and height grows by one, so the top rises while the bottom edge stays
     * put. When left exceeds 1, rectangles are drawn inward from inset left-1 down to 1, the
     * innermost in borderColor and the rest in 0xFF00: left 3 gives inset 2 in borderColor and
     * inset 1 in 0xFF00.
     */
    public final void paint(int x, int y, int width, int height, ScaledGraphics g) {
        height++;
        y--;
        g.setColor2(color);
        g.drawRoundRect(x, y, width, height, 4, 4);
        if (left > 1) {
            int thickness = left - 1;
            g.setColor2(borderColor);
            while (thickness > 0) {
                g.drawRect(x + thickness, y + thickness,
                    width - (thickness << 1), height - (thickness << 1));
                thickness--;
                g.setColor2(highlightColor);
            }
        }
    }

    public final void onHide() {}

    public HighlightPainter() {}
}
