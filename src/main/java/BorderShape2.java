/**
 * Draws a one-color rectangular outline, nested inward once per unit of the inherited left value,
 * so a larger value gives a thicker border.
 */
public final class BorderShape2 extends LayoutBox2 {
    private int color;

    public BorderShape2(int color) {
        super(1, 1, 1, 1);
        this.color = color;
    }

    public final void paint(int x, int y, int width, int height, ScaledGraphics graphics) {
        --width;
        --height;
        graphics.setColor2(this.color);
        graphics.drawRect(x, y, width, height);
        // With left at 3, outlines are drawn at insets 0, 2 and 1, each shrunk by twice its inset
        // on both axes.
        if(this.left > 1) {
            int inset = this.left - 1;
            while(inset > 0) {
                graphics.drawRect(x + inset, y + inset, width - (inset << 1), height - (inset << 1));
                --inset;
            }
        }
    }

    public final void onHide() {
    }

    public BorderShape2() {
    }
}
