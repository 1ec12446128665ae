import javax.microedition.lcdui.Image;

public final class ScrollStripItem extends FlowContainer {

	public ScrollStripItem()	{
		autoScroll = false;

		horizontalNav = true;
		verticalNav = false;
	}
	/**
	 * Each item in this row will be given an equal amount of the total
	 * width.
	 */
	private boolean equalSpacing;

	/**
	 * The width of the left and right edge areas
	 */
	private int edgeWidth = 10;

	/**
	 * Left/Right scroll indicator images
	 */
	private Image headImage, tailImage;

	/**
	 * Vertical positions of the edge images
	 */
	private int headImageY, tailImageY;

	/**
	 * did we overflow at last layout pass
	 */
	private boolean overflowing;

	/**
	 * is this a circular scroll strip
	 */
	private boolean circular;

	/**
	 * the current selection for the max visible strip
	 */
	private int selectedIndex = 0;


	/**
	 * the first visible index for the max visible strip
	 */
	private int firstVisible = 0;

	protected final void layoutItems(Item parent, int left, int width, int height) {
		int focusIndex = ((Container) parent).selectedIndex;
		int maxExtent = 0;
		int x = 0;
		Item item;

		int w = 0;
		int h = 0;

		if (headImage != null) {
			w = headImage.getWidth();
			h = headImage.getHeight();
		}
		if (tailImage != null) {
			if (tailImage.getWidth() > w) {
				w = tailImage.getWidth();
				if (tailImage.getHeight() > h)
					h = tailImage.getHeight();
			}
		}

		if (tailImage != null && headImage != null)
			edgeWidth = w;
		else
			if (w > edgeWidth)
				edgeWidth = w;

		Item[] tmpItems = null;
		Item[] finalItems = null;
		Item[] items = ((Container) parent).getItems();


		// kinds 118-121 are strips that show at most AppUtil.maxVisible items
		if ((parent.getStyle().kind == 118
			|| parent.getStyle().kind == 119
			|| parent.getStyle().kind == 120
			|| parent.getStyle().kind == 121)
			&& (items.length > AppUtil.maxVisible)) {

			tmpItems = new Item[AppUtil.maxVisible];

			if (((Container) parent).selectedIndex != -1)
				selectedIndex = ((Container) parent).selectedIndex;

			// Clamps a focus index left over from a longer item list so the window lookup below
			// stays in bounds.
			if (selectedIndex >= items.length) selectedIndex = items.length - 1;

			// The window moves just far enough to hold selectedIndex, however far the focus jumped,
			// and never past the end of a list that has shrunk since the last layout.
			if (selectedIndex < firstVisible && selectedIndex != 0) {
				firstVisible = selectedIndex;
				if (firstVisible < 0)
					firstVisible = 0;
			}
			else
				if (selectedIndex >= firstVisible + AppUtil.maxVisible) {
					firstVisible = selectedIndex - AppUtil.maxVisible + 1;
					if (firstVisible >= items.length)
						firstVisible = items.length - 1;
				}
				else
					if (selectedIndex == 0)
						firstVisible = 0;
					else
						if (selectedIndex == items.length - 1)
							firstVisible = selectedIndex - AppUtil.maxVisible + 1;
			if (firstVisible > items.length - AppUtil.maxVisible)
				firstVisible = items.length - AppUtil.maxVisible;

			// Copies maxVisible items starting at firstVisible; e.g. with 8 items, maxVisible 3
			// and firstVisible 5 this takes items 5..7.
			for (int i = 0; i < tmpItems.length; i++)
				tmpItems[i] = items[i + firstVisible];

			finalItems = tmpItems;
		}
		else {
			firstVisible = 0;
			finalItems = ((Container) parent).getItems();
		}

		int size = width;
		int spacing_256 = 0;
		if (equalSpacing) {
			// Width left for items once the gaps are removed; e.g. width 200, 4 items, spacing 8
			// gives (200 - 24) / 4 = 44 each.
			size -= (finalItems.length - 1) * itemGap;
			if (finalItems.length == 0)
				return;
			size /= finalItems.length;
			// Item pitch in 24.8 fixed point so rounding does not build up; e.g. 200 wide with 3
			// items gives 17066, and item 1 ends at 17066 >> 8 = 66.
			spacing_256 = (width << 8) / finalItems.length;
		}

		for (int i = 0; i < finalItems.length; i++)
		{
			item = finalItems[i];

			int itemExtent = item.computeHeight(size, size, height);
			int itemSize = item.width;
			if (equalSpacing) itemSize = size;

			if (itemExtent > maxExtent)
				maxExtent = itemExtent;

			boolean lastItem = (i == finalItems.length - 1);

			// adjust last item if needed
			if (lastItem && item.isVisible() && x + item.width < width)
				x = width - item.width;

			int start = x;
			item.x = x;
			item.y = 0;


			x += itemSize + (lastItem ? 0 : itemGap);
			if (equalSpacing) {
				x = spacing_256 * (i + 1);
				x = x >> 8;
			}

			// focusIndex refers to the full item list while i indexes the visible window, so
			// firstVisible is added to i before comparing them.
			if (i + firstVisible == focusIndex) {
				// select current item rect
				// only need to stay in range when the item shared starts in a visible spot
				if (start + scrollOffset < 0)
					setScrollOffset(-start, true);
				else
					if (x + targetOffset > width)
						setScrollOffset(width - x, true);

				focusedItem = item;
			}

			if (item.state != 0)
				scrollDirection = 3;
		}

		// adjust vertical offsets
		for (int i = 0; i < finalItems.length; i++) {
			item = finalItems[i];
			if (item.isVCenter())
				item.y += (maxExtent - item.height) >> 1;
			else
				if (item.isAlignedBottom())
					item.y += (maxExtent - item.height);
		}
		this.height = maxExtent;
		// Stored for enterItem and paintChildren, which only clip and scroll when the content is
		// wider than the strip.
		overflowing = (x > width);
		// Items that got fewer or narrower (a window closed) are scrolled back to end at the right
		// edge, or to the start once they fit.
		if (x + targetOffset < width)
			setScrollOffset(Math.min(0, width - x), true);
		this.width = x;

		//Check circular flags
		if (((((Container) parent).getFlags() & 2) == 2) &&
			((((Container) parent).getFlags() & 0x800) == 0x800))
			circular = true;
		else
			circular = false;

		// Centres each edge image vertically within the row height just computed.
		if (headImage != null)
			headImageY = (this.height - headImage.getHeight()) / 2;

		if (tailImage != null)
			tailImageY = (this.height - tailImage.getHeight()) / 2;
	}


	/**
	 * Scrolls so that the entered item lies within the visible range.
	 */
	public final AttributeSet enterItem(int owner, Item item, int alignment, AttributeSet inheritedAttributes) {
		if (item != null)	{
			if (overflowing)	{
				// Moves the scroll offset just far enough to bring the item fully into view, on
				// whichever side it falls outside.
				if (item != null)
					if (targetOffset + item.x < 0)
						// select current item rect
						setScrollOffset(-(item.x), true);
					else
						if (targetOffset + (item.x + item.width) > width)
							setScrollOffset( width - (item.x + item.width), true);
			}
			return super.enterItem(owner, item, alignment, inheritedAttributes);
		}
		return null;
	}

	protected final void applyAttributes(AttributeSet atts)	{
		super.applyAttributes(atts);
		Integer intObj;
		if ((intObj = atts.getInteger(404)) != null)
			equalSpacing = (intObj.intValue() == 1);

		String resName;
		if ((resName = atts.getString(135)) != null)
			try {
				headImage = AppUtil.loadImage(resName, true);
			} catch (Exception ex) {}

		if ((resName = atts.getString(134)) != null)
			try {
				tailImage = AppUtil.loadImage(resName, true);
			} catch (Exception ex) {}

	}

	protected final void paintChildren(Container parent, Item[] items, int x, int y, int width, int height,
									   int cropLeft, int cropTop, int cropRight, int cropBottom, ScaledGraphics g) {

		if (circular)
			x = height - this.width;

		if (overflowing)
			g.clipRect(x, y, height - x + 1, this.height + 1);

		x += scrollOffset;

		Item[] tmpItems;
		Item[] allItems = ((Container) parent).getItems();

		// Must pick the same window as layoutItems, so firstVisible from the last layout is used
		// here.
		if ((parent.getStyle().kind == 118
			|| parent.getStyle().kind == 119
			|| parent.getStyle().kind == 120
			|| parent.getStyle().kind == 121)
			&& (allItems.length > AppUtil.maxVisible)) {
			tmpItems = new Item[AppUtil.maxVisible];
			for (int i = 0; i < tmpItems.length; i++)
				tmpItems[i] = allItems[i + firstVisible];
		}
		else
			tmpItems = ((Container) parent).getItems();

		// focusIndex counts all items, the painted ones start at firstVisible
		int savedFocus = focusIndex;
		focusIndex -= firstVisible;
		super.paintChildren(parent, tmpItems, x, y, width, height, cropLeft, cropTop, cropRight, cropBottom, g);
		focusIndex = savedFocus;
		// Restores the clip set before drawing the children so the edge images are not clipped.
		if (overflowing)
			g.setClip(cropLeft, cropTop, cropRight, cropBottom);

		if (headImage != null)
			g.drawScaledImage(headImage, 0, y + headImageY, 20);

		if (tailImage != null) {
			x = height + tailImage.getWidth();
			g.drawScaledImage(tailImage, x, y + tailImageY, 24);
		}
	}


	protected final void paintItem(Item item, int x, int y, int width, int height, int cropLeft, int cropTop, int cropRight, int cropBottom, int lineHeight, ScaledGraphics g) {
		// paint only items that overlap the crop area vertically

		if (!(y >= cropTop + cropBottom
			|| y + item.width <= cropTop))
			item.paint(y, width, height, cropLeft, g);
	}


	public final boolean onPointerPressed(int x, int y) {

		return handleTouch(x, y, (byte) 1);
	}

	public final boolean onPointerReleased(int x, int y) {
		return handleTouch(x, y, (byte) 2);
	}

	private boolean handleTouch(int x, int y, byte evt) {
		boolean nVt = false;

		// Touches outside the row height go straight to the default pointer handling.
		if (y >= 0 && y <= height) {

			if ((owner.getStyle().kind == 118
				|| owner.getStyle().kind == 119
				|| owner.getStyle().kind == 120
				|| owner.getStyle().kind == 121)) {

				// With nothing focused, a tap on either edge focuses the item for the current page
				// index instead of scrolling.
				if (owner.selectedIndex == -1
					&& ((x >= 0 && x < edgeWidth - 5)
					|| (x > ((Container) owner).viewWidth - edgeWidth + 5
					&& x < ((Container) owner).viewWidth))) {

					switch (evt) {
						case 1:
							break;
						case 2:
							int indx = AppUtil.windowManager.getCurrentIndex();
							owner.setSelectedIndex(indx);
					}
					return true;
				}
			}
			// left edge: left arrow key
			if (x >= 0 && x < edgeWidth - 5) {
				switch (evt) {
					case 1:
						break;
					case 2:
						AppUtil.windowManager.onKeyPressed(-3);
						AppUtil.windowManager.onKeyReleased(-3);
				}
				return true;
			}
			// right edge: right arrow key
			if (x > ((Container) owner).viewWidth - edgeWidth + 5
				&& x < ((Container) owner).viewWidth) {
				switch (evt) {
					case 1:
						break;
					case 2:
						AppUtil.windowManager.onKeyPressed(-4);
						AppUtil.windowManager.onKeyReleased(-4);
				}
				return true;
			}

			if ((owner.getStyle().kind == 118
				|| owner.getStyle().kind == 119
				|| owner.getStyle().kind == 120
				|| owner.getStyle().kind == 121)) {
				// Only the release selects a cell; the press is consumed so it does not reach the
				// default handling.
				if (evt == 1)
					return true;

				int maxImgCnt = (owner.getItemCount() > AppUtil.maxVisible)
					? AppUtil.maxVisible : owner.getItemCount();
				// Splits the screen width into equal cells, one per visible item; e.g. 240 wide
				// with 3 items gives 80, so x 100 selects firstVisible + 1.
				int stripOffset = GameCanvas.getScreenWidth() / maxImgCnt;
				for (int im = 0; im < maxImgCnt; im++)
					if (x <= stripOffset * (im + 1)) {
						owner.setSelectedIndex(firstVisible + im);
						return true;
					}
			}
		}
		switch (evt) {
			case 1:
				nVt = super.onPointerPressed(x, y);
				break;
			case 2:
				nVt = super.onPointerReleased(x, y);
				break;
			case 3:
				nVt = super.onPointerDragged(x, y);
		}
		return nVt;
	}
}
