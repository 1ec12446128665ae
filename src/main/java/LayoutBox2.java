/**
 * A rectangular area of the screen that can paint itself.
 */
public abstract class LayoutBox2 {

	public LayoutBox2(int x, int y, int width, int height) {
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
	}

	public LayoutBox2() {
		// A box built with no arguments has zero size at the origin until its fields are set.
		left = top = width = height = 0;
	}

	public abstract void paint(int x, int y, int w, int h, ScaledGraphics g);

	public void onShow() {

	}

	public void onInit() {

	}

	public void onHide() {

	}

	protected int width, height, left, top;
}
