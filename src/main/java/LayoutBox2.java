/**
 * A rectangular area of the screen that can paint itself.
 */
public abstract class LayoutBox2 {

	/** The four insets of the box, in the order left, right, top, bottom. */
	public LayoutBox2(int x, int y, int width, int height) {
		this.left = x;
		this.right = y;
		this.top = width;
		this.bottom = height;
	}

	public LayoutBox2() {
		// A box built with no arguments has zero size at the origin until its fields are set.
		left = right = top = bottom = 0;
	}

	public abstract void paint(int x, int y, int w, int h, ScaledGraphics g);

	public void onShow() {

	}

	public void onInit() {

	}

	public void onHide() {

	}

	protected int left, right, top, bottom;
}
