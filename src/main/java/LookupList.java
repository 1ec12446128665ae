final class LookupList extends TabbedPages {
	LookupList(String header, String[] paneContent, AttributeSet style) {
		super(header, paneContent, null, (byte) 1, style);
	}

	protected final boolean containsPoint(int x, int y) {
		Container visible = (Container) pages.get(getCurrentIndex());

		// Hit testing goes to the current page's container, falling back to the tab control when
		// that page is absent.
		return visible != null ? visible.hitTest(x, y) : super.containsPoint(x, y);
	}
}
