import javax.microedition.lcdui.Font;

/**
 * A container for items in a table layout.
 */
public final class CellGrid extends Container {
	
	/**
	 * Null until setGridSize, addRow, addColumn or addCell creates it; several public methods
	 * dereference it without a check.
	 */
	private Grid cells = null; // null until the grid size is set
	private Font font;
	private int textColor;
	public int lineColor = -1;
	private int[] rowHeights, colWidths;
	public int style; // 2 draws no grid lines
	public int tableWidth;
	private int scrollOffset, scrollTarget;
	public int spacing = 0;
	public int focusRow = -1,focusColumn=-1;
	public int lastAddedRow = -1, lastAddedColumn = -1;

	private final Object lock = new Object();
	private boolean pressed;
	
	/**
     * Creates an empty cell grid.
     */
	public CellGrid(byte dummy) {
		this();
	}

	/**
	 * The public constructor's byte argument is ignored; it only leads here.
	 */
	private CellGrid() {
		super(false, null);
	}

	/**
     * {@inheritDoc}
     */
	public final void applyStyle(AttributeSet map) {
		super.applyStyle(map);
		font = map.getFont();
		// The text colour is taken from the style's selected index; lines use it too unless
		// lineColor was set first.
		textColor = map.getSelectedIndex();
		if (lineColor == -1) lineColor = textColor;
	}

	/**
     * {@inheritDoc}
     */
	public final void applyAttributes(AttributeSet map, boolean checkTheme) {
		super.applyAttributes(map, checkTheme);
	}

	/**
	 * Returns the scrolled width including the current horizontal scroll offset.
	 */
	public final int getScrolledWidth () {
		return this.tableWidth + scrollOffset;
	}
	
    /**
     * {@inheritDoc}
     */
	protected final void layoutContent(int shrinkWidth, int targetWidth, int targetHeight) {
		
		// A zero target width skips layout entirely and keeps the previous bounds and measured
		// sizes.
		if (targetWidth == 0) return;
		
		if (cells == null) {
			layoutHeight = 0;
			layoutWidth = 0; // no cells = no size.
			return;
		}
		
		// Plain objects in cells are measured and drawn as strings, so a font must exist before
		// measuring.
		if (font == null) font = Font.getDefaultFont();
		int columns = cells.columns;
		int rows = cells.rows;
		int[] widths = new int[columns];
		int[] heights = new int[rows];
		int textHeight = font.getHeight();
		
		// measure each cell.
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				Object child = cells.getCell(x, y);
				if (child != null) {
					int w = 0, h;
					if (child instanceof Item) {
						Item item = (Item) child;
						w = item.computeWidth(targetWidth, targetWidth, targetHeight);
						h = item.computeHeight(targetWidth, targetWidth, targetHeight);
					} else {
						w = font.stringWidth(child.toString());
						h = textHeight;
					}
					
					// One extra pixel per side is reserved for the grid line unless style 2 hides
					// the lines. With paddingX 2 and a 30 pixel item, the cell is 35 wide, or 34
					// in style 2.
					if (style != 2) {
						w += (borderRight << 1) + 1;
						h += (borderLeft << 1) + 1;
					} else {
						w += (borderRight << 1);
						h += (borderLeft << 1);
					}
					
					if (w > widths[x]) widths[x] = w;
					if (h > heights[y]) heights[y] = h;
				}
			}
		}
		
		// Here xPos accumulates vertically (row heights) and yPos horizontally (column widths),
		// the reverse of their names.
		int xPos = 0, yPos = 0;
		
		for (int x = 0; x < columns; x++) {
			xPos = 0;
			// The padding is removed from the width used for alignment and added back when
			// stepping to the next column. With widths 35 and 20 and paddingX 2, offsets are 0 and
			// 35 and the table is 55 wide.
			int colWidth = widths[x] - borderRight;
			
			for (int y = 0; y < rows; y++) {
				int cellHeight = heights[y];
				Object child = cells.getCell(x, y);
				if (child instanceof Item) {
					Item item = (Item) child;
					item.x = yPos;
					if (item.width < colWidth) { // the contents are smaller than allotted, align them
						if (item.centered) item.x += (colWidth - item.width) / 2;
						else if (item.alignEnd) item.x += (colWidth - item.width); // right align
					}
					
					item.y = xPos;
					if (item.height < cellHeight) {
						// Alignment bits 0x30 centre vertically and 0x20 alone aligns to the
						// bottom; any other value leaves the item at the top.
						if ((item.styleFlags & 0x30) == 0x30) item.y += (cellHeight - item.height) / 2;
						else if ((item.styleFlags & 0x20) == 0x20) item.y += (cellHeight - item.height);
					}
				}
				xPos += cellHeight;
			}
			yPos += colWidth + borderRight;
		}
		
		tableWidth = yPos;
		layoutWidth = yPos;
		// The bottom padding of the last row is not counted in the height.
		layoutHeight = xPos - borderLeft;
		
		colWidths = widths;
		rowHeights = heights;
		
		// A table wider than the target is clipped to the target width and scrolls horizontally
		// through scrollOffset.
		if (tableWidth > targetWidth) {
			state = 3; // the table is wider than the space, allow scrolling
			layoutWidth = targetWidth;
		}
		
		// Recomputes the visible rectangle from the new sizes.
		updateLayout();
	}

	public final void drawSelf (int x, int y, int clipWidth, int clipHeight, ScaledGraphics g) {
		
		synchronized (lock) {
			if (cells == null) return;
			
			int cx = 0, cy = 0, cw = 0, ch = 0;
			// Only when the table is wider than the given span is the clip narrowed; the old clip
			// is saved so it can be restored at the end.
			if (tableWidth > clipHeight - clipWidth) { // clip while the table is wider than the visible area
				cx = g.getClipX();
				cy = g.getClipY();
				cw = g.getClipWidth();
				ch = g.getClipHeight();
				g.clipRect(x, cy, clipHeight - clipWidth, ch);
			}
			
			int columns = cells.columns;
			int rows = cells.rows;
			int[] colWidths = this.colWidths;
			int[] rowHeights = this.rowHeights;
			
			// Sizes from an older layout no longer match after a resize, so nothing is drawn until
			// layout runs again.
			if (columns != colWidths.length || rows != rowHeights.length) return;
			
			int startXPos = 0;
			int yPos;
			
			// Shifts the whole table by the horizontal scroll offset, which is 0 or negative.
			x += scrollOffset;
			
			boolean first = false;
			
			Item focused = focusedItem;
			
			// paint each cell.
			for (int cx1 = 0; cx1 < columns; cx1++) {
				yPos = 0;
				for (int ty1 = 0; ty1 < rows; ty1++) {
					
					int cellHeight = yPos + rowHeights[ty1];
					
					// Horizontal lines are drawn only while painting the first column, since each
					// spans the full table width; the last row gets none.
					if (!first && style != 2 && ty1 != rows - 1) {
						// draw horizontal line
						g.setColor2(lineColor);
						if (style == 2) {
							g.setStrokeStyle(1);
							g.drawLine(x, y + cellHeight - borderLeft, x + tableWidth, y + cellHeight - borderLeft);
							g.setStrokeStyle(0);
						} else {
							g.drawLine(x, y + cellHeight - borderLeft, x + tableWidth, y + cellHeight - borderLeft);
						}
					}
					
					Object child = cells.getCell(cx1, ty1);
					if (child instanceof Item) {
						Item item = (Item) child;
						// The focused item is skipped here and drawn after the loop so
						// neighbouring cells cannot paint over it.
						if (item != focused) {
							item.paint(x + item.x, y + item.y, x + item.x, x + item.x + item.width, g);
						}
					} else if (child != null) {
						g.setColor2(textColor);
						g.setFont(font);
						g.drawString(child.toString(), x + startXPos, y + yPos, 20);
					}
					
					yPos = cellHeight;
				}
				first = true;
				startXPos += colWidths[cx1];
				
				// vertical line
				if (style != 2 && cx1 != columns - 1) {
					g.setColor2(lineColor);
					if (style == 2) {
						g.setStrokeStyle(1);
						g.drawLine(x + startXPos - borderRight, y, x + startXPos - borderRight, y + layoutHeight);
						g.setStrokeStyle(0);
					} else {
						g.drawLine(x + startXPos - borderRight, y, x + startXPos - borderRight, y + layoutHeight);
					}
				}
			}
			
			// paint the focused item last so it is drawn on top.
			if (focused != null) {
				focused.paint(x + focused.x, y + focused.y, x + focused.x,x + focused.x + focused.width, g);
			}
			
			// Restores the clip saved above under the same condition.
			if (tableWidth > clipHeight - clipWidth) g.setClip(cx, cy, cw, ch);
		}
	}
	
	protected final void paintContent(int rectX, int rectY, int clipWidth, int clipHeight, ScaledGraphics g) {
		super.paintContent(rectX, rectY, clipWidth, clipHeight, g);
	}
	
    /**
     * {@inheritDoc}
     */
	public final void update(long tick, Bounds vis) {
		super.update(tick, vis);
		
		int scroll = scrollOffset;
		int target = scrollTarget;
		
		if (target != scroll) {
			// Moves a third of the remaining distance plus one pixel per tick, so the motion eases
			// out and still reaches the target. From 0 towards -30 the steps are -11, -7, -5 and
			// so on.
			int diff = (target - scroll) / 3 + ((target > scroll) ? 1 : -1);
			scroll += diff;
			// The extra pixel can pass the target; it is clamped to avoid oscillating.
			if (diff > 0 && scroll > target || diff < 0 && scroll < target) { // overshot it
				scroll = target; // correct to the target position
			}
			scrollOffset = scroll;
			paintRegion(vis, -1, -1, tableWidth + 2, layoutHeight + 2);
		}
		
		synchronized (lock) {
			// Only the focused cell is forwarded the tick, and only while a focus row and column
			// are set.
			if (focusColumn != -1 && focusRow != -1 && cells != null) {
				Object focused = cells.getCell(focusColumn, focusRow);
				if (focused instanceof Item) ((Item) focused).update(tick, vis);
			}
		}
	}
	
    /**
     * {@inheritDoc}
     */
	public final boolean handlePress (int x, int y) {
		
		Item focused = focusedItem;
		if (focused != null) {
			// When the focused item takes a press, pressed lets the following drag and release
			// also reach it.
			if (focused.handlePress(x, y)) { // the focused item handles the key first
				pressed = true;
				updateLayout();
				return true;
			}
			pressed = false;
		}
		
		if (state != 0) {
			// Codes 5 and 2 scroll right and left by half the visible width, clamped so the table
			// never leaves a gap at either edge.
			if (y == 5 && scrollOffset + tableWidth > layoutWidth) {
				int t = scrollTarget - (layoutWidth >> 1);
				if (t + tableWidth < layoutWidth) t = layoutWidth - tableWidth;
				scrollTarget = t;
				return true;
			} else if (y == 2 && scrollOffset < 0) {
				int t = scrollTarget + (layoutWidth >> 1);
				if (t > 0) t = 0;
				scrollTarget = t;
				return true;
			}	
		}
		return super.handlePress(x, y);
	}
	
    /**
     * {@inheritDoc}
     */
	protected final boolean handleInput (int x, int y) {
		Item focused = focusedItem;
		if (focused != null && pressed && focused.handleInput(x, y)) {
			return true; // focus will consume it
		}
		return super.handleInput(x, y);
	}

    /**
     * {@inheritDoc}
     */
	public final boolean handleCommand (int x, int y) {
		Item focused = focusedItem;
		if (focused != null && pressed && focused.handleCommand(x, y)) {
			return true; // focus will consume it
		}
		// The release falls through to the drag handler of the superclass, not its release
		// handler.
		return super.handleInput(x, y);
	}

	private boolean dragging;
	private int dragStart;

	public final boolean pointerPressed (int x, int y) {
		dragStart = x;
		Item focused = focusedItem;
		if (focused != null) {
			// Pointer coordinates are made relative to the focused item by removing the scroll,
			// margins and the item's position.
			if (focused.pointerPressed(x - scrollOffset - contentOffsetX - focused.x, 
					y - contentOffsetY - focused.y)) {
				dragging = true;
				return true;
			} 
			dragging = false;
		}
		return super.pointerPressed (x, y);
	}
	
	public final boolean pointerDragged (int x, int y) {
		Item focused = focusedItem;
		if (focused != null && dragging && focused.pointerDragged(x - scrollOffset - contentOffsetX - focused.x, 
				y - contentOffsetY - focused.y)) 
			return true;
		
		int dx = x - dragStart;
		// Movement of 5 pixels or less counts as a tap and is not turned into scrolling.
		if (dx > 5 || dx < -5) {
			int newOffset = dx + scrollTarget;
			// The offset is clamped between 0 and the width overflow (boundsWidth - tableWidth),
			// which is negative for a scrolling table.
			if (newOffset > 0) newOffset = 0;
			else if (newOffset + tableWidth < layoutWidth) newOffset = layoutWidth - tableWidth;
			scrollTarget = newOffset;
			return true;
		}
		return super.pointerDragged (x, y);
	}

	public final boolean pointerReleased (int x, int y) {
		Item focused = focusedItem;
		if (focused != null && dragging && focused.pointerReleased(x - scrollOffset - contentOffsetX - focused.x, 
				y - contentOffsetY - focused.y)) 
			return true;
		
		int dx = x - dragStart;
		if (dx > 5 || dx < -5) {
			int newOffset2 = dx + scrollTarget;
			if (newOffset2 > 0) newOffset2 = 0;
			else if (newOffset2 + tableWidth < layoutWidth) newOffset2 = layoutWidth - tableWidth;
			// The drag start moves to the release point so a later gesture measures from here.
			dragStart = x;
			scrollTarget = newOffset2;
			scrollOffset = newOffset2; // jump there without animating
			return true;
		}
		return super.pointerReleased (x, y);
	}

	public final boolean containsCell(Item item) {
		// Walks cells in row-major order; throws if the grid has not been created.
		for (int i = 0, length = cells.rows * cells.columns; i < length; i++) {
			if (cells.getCell(i % cells.columns, i / cells.columns) == item) return true;
		}
		return false;
	}
	
    /**
     * {@inheritDoc}
     */
	public final int getPreferredHeight() {
		int height = super.getPreferredHeight();
		Item focused = focusedItem;
		if (focused != null) {
			// The focused item may extend below the grid, so its bottom sets the height when
			// larger.
			int focusedHeight = focused.y + focused.getLayoutHeight();
			if (focusedHeight > height) return focusedHeight;
		}
		return height;
	}
	
	public final Item findChildAt(int x, int y) {
		int cellX = -1;
		
		if (colWidths != null) {
			int localX = x - scrollOffset - contentOffsetX;
			
			for (int i = 0, cellAt = 0; i < colWidths.length; i++) {
				int width = colWidths[i];
				// Edges are inclusive, so a point exactly on a border matches the left or upper
				// cell.
				if (localX >= cellAt && localX <= cellAt + width) {
					cellX = i;
					break;
				}
				cellAt += width;
			}
		}
		
		if (cellX != -1) {
			int cellY = -1;
			if (rowHeights != null) {
				int localY = y - contentOffsetY;
				
				for (int i = 0, cellAt = 0; i < rowHeights.length; i++) {
					int height = rowHeights[i];
					if (localY >= cellAt && localY <= cellAt + height) {
						cellY = i;
						break;
					}
					cellAt += height;
				}
			}
			
			Object cell;
			if (cellY != -1 && (cell = cells.getCell(cellX, cellY)) instanceof Item) {
				return (Item) cell;
			}
		}
		return super.findChildAt(x, y);
	}

	/**
	 * Creates the grid or resizes the existing one.
	 */
	public final void setGridSize (int cells, int rows) {
		synchronized (lock) {
			if (this.cells == null) {
				// In the constructor call and resize, the first argument is the column count.
				this.cells = new Grid(cells, rows);
			} else {
				this.cells.resize(cells, rows);
			}
		}
		invalidateLayout();
	}

	public final int getColumns () {
		return (cells == null ? -1 : cells.columns);
	}

	public final int getRows () {
		return (cells == null ? -1 : cells.rows);
	}

	/**
     * Adds a row to the cell grid, keeping the existing cells.
     * 
     * @return the index of the added row, 0 for the first
     */
	public final int addRow () {
		int added = 0;
		synchronized (lock) {
			// The first call makes a 1 by 0 grid and returns 0.
			if (cells == null) {
				cells = new Grid(1/*columns*/, 0/*rows*/);
				invalidateLayout();
			} else {
				invalidateLayout();
				Object[][] previous = cells.data;
				// This method grows the first dimension of the grid, the one counted in
				// cells.columns, and copies the old arrays across; addColumn grows the second.
				added = cells.columns;
				cells.resize(added + 1, cells.rows);
				Object[][] resized = cells.data;
				for (int i = 0; i < added; i++) {
					resized[i] = previous[i];
				}
				cells.columns = added + 1;
			}
		}
		lastAddedRow = added;
		return added;
	}

	/**
     * Adds a column to the cell grid, keeping the existing cells.
     * 
     * @return the index of the added column, 0 for the first
     */
	public final int addColumn () {
		int added = 0;
		synchronized (lock) {
			if (cells == null) {
				cells = new Grid(0/*columns*/, 1/*rows*/);
				invalidateLayout();
			} else {
				invalidateLayout();
				Object[][] table = cells.data;
				added = cells.rows;
				// Each inner array is replaced with one a cell longer, keeping its existing
				// entries.
				for (int i = 0; i < table.length; i++) {
					// copy each entry into an array one cell longer
					Object[] incoming = table[i];
					Object[] newRow = new Object[added + 1];
					System.arraycopy(incoming, 0, newRow, 0, added);
					table[i] = newRow;
				}
				cells.rows = added + 1;
			}
		}
		lastAddedColumn = added;
		// After adding a column, the cursor for addCell returns to index 0 of the other dimension.
		lastAddedRow = 0;
		return added;
	}

	/**
     * Puts an item or other object into a cell; items get this grid as their parent.
     */
	private void setCell (int x, int y, Object child) {
		// The parent is set before the lock so painting never sees an item without its parent.
		if (child instanceof Item) ((Item) child).parent = this;
		synchronized (lock) {
			cells.setCell(x, y, child);
		}
		invalidateLayout();
	}

	/**
     * {@inheritDoc}
     */
	public final void applyBaseStyle(AttributeSet map) {
		super.applyStyle(map);
	}
	
    /**
     * {@inheritDoc}
     */
	public final AttributeSet requestFocus(AttributeSet map, int selectedState) {
		return (super.requestFocus(map, selectedState));
	}

	/**
	 * Adds an item to the last added cell. If the cell is already taken, its content and the new
	 * item are wrapped in a container.
	 */
	public final void addCell(Item item) {
		int x = lastAddedRow;
		int y = lastAddedColumn;
		synchronized (lock) {
			// Without a grid, one just large enough for the cursor position is created.
			if (cells == null) setGridSize(x + 1, y + 1);
			Object existing = cells.getCell(x, y);
			if (existing == null) {
				setCell(x, y, item);
			} else {
				Container box;
				// A second item in an occupied cell is stacked with the first in a container
				// instead of replacing it.
				if (existing instanceof Container) {
					((Container) existing).add(item);
				} else {
					box = new Container(false, null);
					if (existing instanceof Item) {
						box.add((Item) existing);
					} else {
						// convert to a text item
						String text = existing.toString();
						// Non-item content is turned into a text item so it can share a container.
						box.add(new TextItem(null, text));
					}
					box.add(item);
					setCell(x, y, box);
				}
			}
		}
	}

	/**
	 *  @return the total number of cells
	 */
	public final int getCellCount() {
		return (cells == null ? 0 : getColumns() * getRows());
	}

	/**
	 * @param index of the cell, 0 to (columns * rows) - 1
	 */
	public final Item getCellByIndex(int index) {
		// Throws ClassCastException if the cell holds a plain object rather than an item.
		return (Item) cells.getCell(index % getColumns(), index / getColumns());
	}

	/**
	 * @param itemToFind a previously added item
	 * @return the index of the cell holding the item, or -1 if not found
	 */
	public final int indexOfCell(Item itemToFind) {
		for (int ty = 0; ty < getRows(); ty++) {
			for (int tx = 0; tx < getColumns(); tx++) {
				if (cells.getCell(tx, ty) == itemToFind) return ty * getColumns() + tx;
			}
		}
		return -1;
	}

	/**
	 * Empties the cell at the index and returns the item it held.
	 * The number of cells stays the same.
	 */
	public final Item removeCell(int index) {
		// Index mapping is index = row * columns + column; with 4 columns, index 6 is column 2,
		// row 1.
		int x = index % getColumns();
		int y = index / getColumns();
		Item item = (Item) cells.getCell(x, y);
		// Unlike setCell, this neither takes the lock nor invalidates the content.
		cells.setCell(x, y, null);
		return item;
	}

	/**
	 * Replaces the item at the index with the one provided.
	 * 
	 * @param attr if not null, applied to the new item
	 * @return the item previously in the cell
	 */
	public final Item replaceCell (
			int index, Item replacement, AttributeSet attr) {
		
		int x = index % getColumns();
		int y = index / getColumns();
		// The style is applied before the item is stored, so layout sees its final style.
		if (attr != null) replacement.applyStyle(attr);
		Item item = (Item) cells.getCell(x, y);
		setCell(x, y, replacement);
		return item;
	}

	/**
	 * Sets the visible rectangle to the focused cell, or to the focused item if it lies outside.
	 */
	public final void updateLayout() {
		// nothing to do before the cells have been measured
		if (colWidths == null) return;
		
		if (focusColumn != -1) {
			int x = 0;
			for (int i = 0; i < focusColumn; i++) {
				x += colWidths[i];
			}
			// Steps back over the padding so the rectangle includes the line before the column.
			if (focusColumn > 0) x -= borderRight;
			focusX = x;
			focusWidth = colWidths[focusColumn];
		} else {
			focusX = 0;
			focusWidth = tableWidth;
		}
		
		if (focusRow != -1) {
			int y = 0;
			for (int i = 0; i < focusRow; i++) {
				y += rowHeights[i];
			}
			if (y > 0) y -= borderLeft / 2;
			focusY = y;
			focusHeight = rowHeights[focusRow] - borderLeft;
		} else {
			focusY = 0;
			focusHeight = layoutHeight;
		}
		
		// use the bounds of the focused item if its size is known.
		Item focused = focusedItem;
		// A visibleX of -9999 marks an item whose visible area is not yet known.
		if (focused != null && focused.focusX != -9999) {
			int ox = scrollOffset + focused.x + focused.contentOffsetX + focused.focusX;
			int oy = contentOffsetY + focused.y + focused.contentOffsetY + focused.focusY;
			// The item's own rectangle replaces the cell's when the cell is too large to show or
			// the item lies outside it.
			if (focusHeight > viewHeight || oy + focused.focusHeight > focusY + focusHeight || oy < focusY || focusWidth > viewWidth || ox + focused.focusWidth > focusX + focusWidth || ox < focusX) {
				focusX = ox;
				focusY = oy;
				focusWidth = focused.focusWidth;
				focusHeight = focused.focusHeight;
			}
		}
	}
}
