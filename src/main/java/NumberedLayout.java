/**
 * Before the inherited layout runs, labels the container's first 99 items "1" through "99"; later
 * items aren't relabelled.
 */
public final class NumberedLayout extends FlowContainer {

	protected final void layoutItems(Item container, int x, int y, int availHeight) {
		Container menu = (Container) container;
		int count = Math.min(menu.getItemCount(), 99);
		for (int i = 0; i < count; ++i) {
			menu.getItem(i).setLabelText(Integer.toString(i + 1));
		}
		super.layoutItems(container, x, y, availHeight);
	}
}
