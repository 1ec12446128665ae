/**
 * Fills an item's area with a rounded rectangle in the colour given at construction, using 8-unit
 * corner arcs. Position, size and arcs all pass through ScaledGraphics.toDevice before drawing,
 * and setListener ignores its attributes. The no-argument constructor leaves the colour and both
 * arcs at 0.
 */
public final class RoundRectPainter extends ItemPainter {
   private int color;
   private int arcWidth;
   private int arcHeight;

   public RoundRectPainter(int color) {
      this.color = color;
      this.arcWidth = 8;
      this.arcHeight = 8;
   }


   public final void paint(int x, int y, int width, int height, ScaledGraphics g) {
      g.setColor2(this.color);
      int arcWidth = this.arcWidth;
      int arcHeight = this.arcHeight;
      g.graphics.fillRoundRect(g.toDevice(x), g.toDevice(y), g.toDevice(width), g.toDevice(height), g.toDevice(arcWidth), g.toDevice(arcHeight));
   }

   public final void setListener(AttributeSet attributes) {
   }

   public RoundRectPainter() {
   }

}
