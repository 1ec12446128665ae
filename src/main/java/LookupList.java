/**
 * A tabbed view whose press test asks the current page's container whether it holds the point, and
 * uses the default handling only when that page is missing.
 */
final class LookupList extends TabbedPages {
	LookupList(String header, String[] paneContent, AttributeSet style) {
		super(header, paneContent, null, (byte) 1, style);
	}

	public final boolean handlePress(int x, int y) {
		Container visible = (Container) pages.get(getCurrentIndex());

		return visible != null ? visible.containsLocal(x, y) : super.handlePress(x, y);
	}
}
