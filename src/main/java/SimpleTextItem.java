/**
 * A text item with no owner that passes 1 as the third argument, the value appendText uses for
 * link text.
 */
final class SimpleTextItem extends TextItem {
	SimpleTextItem(String text, AttributeSet style) {
		super(null, text, 1, style);
	}
}
