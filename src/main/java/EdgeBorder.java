/**
 * Draws horizontal lines at the top and bottom of a box. The inherited top inset gives the top
 * thickness, growing upward from y, and bottom gives the bottom thickness, growing upward from the
 * last row.
 */
public final class EdgeBorder extends LayoutBox2 {
    private int topColor;
    private int bottomColor;

    public EdgeBorder(int topColor, int bottomColor) {
        super(0, 0, 1, 0);
        this.topColor = topColor;
        this.bottomColor = bottomColor;
    }

    public final void paint(int x, int y, int w, int h, ScaledGraphics g) {
        // Draw top border
        g.setColor2(this.topColor);
        int rightX = x + w;
        g.drawLine(x, y, rightX, y);
        
        if (this.top > 1) {
            for (int i = this.top - 1; i > 0; i--) {
                g.drawLine(x, y - i, rightX, y - i);
            }
        }
        
        // Draw bottom border
        g.setColor2(this.bottomColor);
        int bottomY = y + (h - 1);
        g.drawLine(x, bottomY, rightX, bottomY);
        
        if (this.bottom > 1) {
            for (int i = this.bottom - 1; i > 0; i--) {
                g.drawLine(x, bottomY - i, rightX, bottomY - i);
            }
        }
    }

    public EdgeBorder() {}
}
