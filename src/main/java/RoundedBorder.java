/**
 * A border that strokes concentric rounded rectangles in one color, one for each pixel of the left
 * thickness, stepping inward.
 */
public final class RoundedBorder extends LayoutBox2 {
	private int arcHeight, arcWidth, color;

	/**
	 * How big your border is in pixels.
	 * 
	 * @param color
	 * @param thickness
	 */
	public RoundedBorder(int color, int thickness, int arcHeight, int arcWidth) {
		super(thickness, thickness, thickness, thickness);
		this.color = color;
		this.arcHeight = arcHeight;
		this.arcWidth = arcWidth;
	}

	public final void paint(int x, int y, int w, int h, ScaledGraphics g) {
		g.setColor2(color);
		// Sizes drop by one so the outer outline fits inside w by h; with thickness 3 the
		// rectangles are inset by 0, 2 and 1.
		w--;
		h--;
		g.drawRoundRect(x, y, w, h, arcHeight, arcWidth);
		for (int iw = left - 1; iw > 0; iw--) {
			g.drawRoundRect(x + iw, y + iw, w - 2 * iw, h - 2 * iw, arcHeight, arcWidth);
		}

	}

	public RoundedBorder() {
	}

}
