/**
 * Paints a horizontal band in one colour along the bottom of the box, this.bottom rows high and at
 * least one row; with bottom 3 it fills the last three rows.
 */
public final class ColorUnderlineBorder extends LayoutBox2 {
	private int color;

	public ColorUnderlineBorder(int color) {
		super(0, 0, 0, 1);
		this.color = color;
	}

	public final void paint(int x, int y, int w,
			int h, ScaledGraphics g) {
		g.setColor2(this.color);
		int bottom = y + (h - 1);
		int right = x + w - 1;
		g.drawLine(x, bottom, right, bottom);
		if (this.bottom > 1) {
			for (int offset = this.bottom - 1; offset > 0; --offset) {
				g.drawLine(x, bottom - offset, right, bottom - offset);
			}
		}

	}

	public ColorUnderlineBorder() {
	}
}
