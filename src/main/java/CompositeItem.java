/**
 * Paints only the child picked by the shared AppUtil.selectedIndex, while onShow is forwarded to
 * every child; focus, hide and listener calls do nothing.
 */
public final class CompositeItem extends ItemPainter {
	private ItemPainter[] children;

	public CompositeItem(ItemPainter[] images) {
		children = images;
	}

	public final void paint(int x, int y, int width, int height, ScaledGraphics g) {
		children[AppUtil.selectedIndex].paint(x, y, width, height, g);
	}

	public final void onFocus() {}

	public final void onHide() {}

	public final void onShow() {
		for (int i = children.length; --i >= 0;) {
			children[i].onShow();
		}
	}

	public final void setListener(AttributeSet listener) {}

	public CompositeItem() {}
}
