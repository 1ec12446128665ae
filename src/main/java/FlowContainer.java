/**
 * Lays out, paints, scrolls and moves focus over the children of an owning Container, either as
 * one vertical stack or as a grid with a set number of columns. applyAttributes sets the column
 * count, the layout mode and any per-column sizes. layout records the offered size, and
 * layoutItems, which receives the owner as its hint, places each child and sets this widget's
 * width and height. paintChildren draws each unfocused child and then the focused one, and
 * findNeighbor and moveFocus pick the next focusable child for a key. The pointer handlers and
 * animate share scrollOffset, targetOffset and the fling fields to drag, ease and fling the
 * content horizontally.
 */
public class FlowContainer extends AnimatedWidget
{
    /**
     * Current horizontal scroll position. Invalidated areas use the absolute x minus this value,
     * and the clamps in animate and the drag handlers keep it near the range from viewportSize -
     * width up to 0.
     */
    public int scrollOffset;
    /**
     * Position that animate eases scrollOffset toward. setScrollOffset with animate true changes
     * only this field.
     */
    public int targetOffset;
    /**
     * Index of the focused child in the owner's items, -1 when none. paintChildren skips this
     * index in its first pass, and moveFocus steps from it.
     */
    protected int focusIndex = -1;
    /**
     * Set by layoutItems and cleared by release. animate, painting, isMirrored and the focus
     * methods dereference it, so they need a layout to have run first.
     */
    protected transient Container owner;
    protected boolean active;
    protected boolean dirty;
    /**
     * Set to 3 after a layout in which any child has nonzero state, otherwise 0.
     */
    protected int scrollDirection;

    /**
     * Painted after all other children, so it is drawn over its neighbours.
     */
    protected transient Item focusedItem;
    protected int layoutMode = 0; // 0=flow, 1=equal columns, 2=normal columns, 3=custom

    /**
     * Column count from applyAttributes. A grid is used only when this is above 1, layoutMode is
     * nonzero and there is more than one item.
     */
    private int columns;
    /**
     * Per-column widths. Each grid layout rebuilds these unless layoutMode is 3 and
     * applyAttributes has supplied them.
     */
    private SizeSpec[] columnSpecs;
    /**
     * Height of the tallest item in each grid row, filled in by layoutItems.
     */
    private int[] rowHeights;
    private int rowCount;
    /**
     * Whether focus wraps around. It is copied from the owner on each layout and then cleared if
     * any later sibling is a Container holding more than one item.
     */
    protected boolean cyclic = true;
    /**
     * When set, every grid item is laid out again, and items shorter than their row are stretched
     * to the row height.
     */
    private boolean uniformSize;
    protected boolean autoScroll = true;
    protected boolean horizontalNav = true;
    protected boolean verticalNav = true;
    protected boolean reverseKeys = true;

    /**
     * Width used by the previous layout. A different width forces every child to recompute its
     * width.
     */
    private int lastWidth;
    /**
     * 2 means the fling moves scrollOffset upward toward 0. Any other value moves it downward
     * toward viewportSize - width.
     */
    private int flingDirection;
    /**
     * Fling speed in pixels per second. Each animate call cuts it by flingFriction percent, and it
     * stops at 0.
     */
    private int flingSpeed;
    private int flingFriction;
    private long lastAnimTime;
    /**
     * dragStartTime, dragStartOffset and dragStartY hold the press time, the offset at the press,
     * and the last pointer x. dragStartY is updated on each drag step.
     */
    private long dragStartTime;
    private int dragStartOffset;
    protected boolean dragging;
    private int dragStartY;

    /**
     * Runs two motions each frame. First it eases scrollOffset toward targetOffset, then it
     * applies any decaying fling. Each changed strip of the owner is added to bounds for
     * repainting.
     */
    public void animate(long now, Bounds bounds)
    {
        super.animate(now, bounds);

        // Smooth scroll toward target
        int target = targetOffset;
        int current = scrollOffset;

        if (target != current)
        {
            // Moves a third of the remaining distance plus one pixel, so progress never stalls
            // when the third rounds to zero. From 0 toward 10 the steps are 4, 3, 2 and 1,
            // reaching 4, 7, 9 and 10.
            int step = (target - current) / 3 + (target > current ? 1 : -1);
            int next = current + step;

            if ((step > 0 && next > target) || (step < 0 && next < target))
            {
                next = target;
            }

            // The distance moved this frame widens the invalidated height, so the strip just
            // uncovered is repainted.
            int delta = Math.abs(next - scrollOffset);
            scrollOffset = next;
            BaseScreen screen = owner.getScreen();
            bounds.include(owner.getAbsoluteX() - scrollOffset, owner.getAbsoluteY(),
                           owner.width + screen.getScrollOffset(),
                           owner.height + delta + 1);
            // The start page (BaseScreen.paint) repaints only the parts flagged: 4 its title bar,
            // the window strip that scrolls here.
            BaseScreen.dirtyFlags |= 4;
        }

        // Fling animation
        int fling = flingSpeed;

        if (fling != 0)
        {
            // Keeps (100 - friction) percent of the speed. With the friction of 20 set on release,
            // 1000 becomes 800 and then 640.
            int speed = fling * (100 - flingFriction) / 100;

            if (speed <= 0)
            {
                speed = 0;
            }

            flingSpeed = speed;

            long elapsed = now - lastAnimTime;

            // A gap of more than a second, or a clock that went backward, is treated as 50 ms, so
            // one frame cannot jump far.
            if (elapsed > 1000L || elapsed < 0)
            {
                elapsed = 50;
            }

            lastAnimTime = now;

            // Converts pixels per second to pixels for this frame. For example, 800 over 50 ms
            // gives 40. A result of 0 ends the fling.
            int delta = (int)(speed * elapsed / 1000L);

            if (delta == 0)
            {
                flingSpeed = 0;
            }

            current = scrollOffset;

            int content = width;
            int newScroll;

            // Past the edge, scrollOffset keeps the overshoot for this frame. targetOffset is set
            // to the edge (0, or viewportSize - width), so the easing branch pulls the content
            // back on the next frames.
            if (flingDirection == 2)
            {
                newScroll = current + delta;
                target = newScroll;

                if (newScroll > 0)
                {
                    flingSpeed = 0;
                    target = 0;
                }
            }
            else
            {
                newScroll = current - delta;
                target = newScroll;

                if (newScroll + content < viewportSize)
                {
                    flingSpeed = 0;
                    target = viewportSize - content;
                }
            }

            scrollOffset = newScroll;
            targetOffset = target;

            BaseScreen screen = owner.getScreen();
            bounds.include(owner.getAbsoluteX() - scrollOffset, owner.getAbsoluteY(),
                           content + screen.getScrollOffset(),
                           owner.height + 1);
        }
    }

    /**
     * Without animation, both the position and the target jump to the new offset. With animation,
     * only the target moves and animate eases toward it. Either way any fling is cancelled.
     */
    public final void setScrollOffset(int offset, boolean animate)
    {
        if (!animate)
        {
            scrollOffset = offset;
        }

        targetOffset = offset;
        flingSpeed = 0;
    }

    /**
     * Adds the item's rectangle, shifted by the current scroll, to the repaint bounds.
     */
    protected final void invalidateItem(Item item, Bounds bounds)
    {
        bounds.include(item.getAbsoluteX() - scrollOffset, item.getAbsoluteY(),
                       item.width, item.height);
    }

    /**
     * hint must be the owner Container. w is the width the items are placed in, and availW is
     * passed to children only in the stack branch. The grid branch works in three passes: it
     * measures items into columns, redistributes column widths in mode 2 or equalises them in mode
     * 1, then sets each x from the final column widths. Each branch ends by setting width and
     * height to the content size.
     */
    protected void layoutItems(Item hint, int availW, int w, int h)
    {
        Container container = (Container)hint;
        // The horizontal and vertical gaps come from the hint's borderRight and borderLeft.
        itemGap = hint.borderRight;
        rowGap = hint.borderLeft;
        focusIndex = container.getFocusIndex();
        focusedItem = container.getSelectedItem();

        boolean widthChanged = (w != lastWidth);
        lastWidth = w;
        cyclic = container.cyclic;

        // Starts from the owner's setting. Wrapping stays on only if no later sibling is a
        // Container with more than one item.
        for (Item sibling = container.nextSibling(); cyclic && sibling != null; sibling = sibling.nextSibling())
        {
            if (!(sibling instanceof Container)
                    || ((Container)sibling).getItemCount() <= 1)
            {
                continue;
            }

            cyclic = false;
            break;
        }

        owner = container;
        Item[] items = container.getItems();
        boolean multiColumn = (layoutMode != 0 && items.length > 1 && columns > 1);

        if (!multiColumn)
        {
            horizontalNav = false;
            verticalNav = true;

            // With owner style bit 1024, the focused item's width is left out of the maximum in
            // the loop and measured separately afterwards.
            boolean hideFocused = (((Container)owner).styleFlags & 1024) == 1024;
            int maxItemW = 0;
            int totalH = 0;
            boolean hasFocusable = false;

            for (int i = 0; i < items.length; i++)
            {
                Item child = items[i];
                int itemW = child.width;

                // A child's cached width is reused unless the layout width changed or the child's
                // layout is invalid.
                if (widthChanged || !child.layoutValid)
                {
                    itemW = child.computeWidth(availW, w, h);
                }

                int itemH = child.height;

                if (child.state != 0)
                {
                    hasFocusable = true;
                }

                if (hideFocused && i == focusIndex)
                {
                    itemW = 0;
                }

                if (itemW > maxItemW)
                {
                    maxItemW = itemW;
                }

                // Each item sits below the previous one, and a zero-height item adds no gap. With
                // heights 10, 0 and 12 and rowGap 2, the y values are 0, 12 and 12.
                child.y = totalH;

                if (!child.expand)
                {
                    if (child.centered)
                    {
                        child.x = (w - itemW) / 2;
                    }
                    else if (child.alignEnd)
                    {
                        child.x = w - itemW;
                    }
                    else
                    {
                        child.x = 0;
                    }
                }
                else
                {
                    child.x = 0;
                }

                totalH += itemH + (itemH != 0 ? rowGap : 0);
            }

            if (hasFocusable)
            {
                scrollDirection = 3;

                // An expanding focused item is measured with expand turned off to get its natural
                // width, then expand is restored. The widest width, raised to the owner's minWidth
                // if set, is then used to lay that item out.
                if (hideFocused && focusedItem != null)
                {
                    Item selected = focusedItem;
                    selected.setLayoutValid(false);
                    boolean wasFla = selected.expand;

                    int fw;

                    if (wasFla)
                    {
                        selected.expand = false;
                        fw = selected.computeWidth(w, w, h);
                        selected.setLayoutValid(false);
                        selected.expand = true;
                    }
                    else
                    {
                        fw = selected.width;
                    }

                    if (fw > maxItemW)
                    {
                        maxItemW = fw;
                    }

                    if (((Container)owner).minWidth != null)
                    {
                        if (maxItemW < ((Container)owner).minWidth.resolve(availW))
                        {
                            maxItemW = ((Container)owner).minWidth.resolve(availW);
                        }
                    }

                    if (wasFla)
                    {
                        selected.layout(maxItemW, maxItemW, h);
                    }
                }
            }
            else
            {
                scrollDirection = 0;
            }

            // In stack layout, the height is the sum of item heights and gaps, and the width is
            // the widest item.
            height = totalH;
            width = maxItemW;
            return;
        }

        horizontalNav = true;

        boolean fillEvenly = layoutMode == 2;

        // Mode 2 gives each column the whole net width as a provisional limit, and other modes
        // split it equally. With w 100, 3 columns and gap 5, the net width is 90: mode 1 gives 30
        // per column, and mode 2 gives 90 per column for now.
        if (layoutMode != 3 || columnSpecs == null)
        {
            int colW;

            if (fillEvenly)
            {
                colW = w - (columns - 1) * itemGap;
            }
            else
            {
                colW = (w - (columns - 1) * itemGap) / columns;
            }

            columnSpecs = new SizeSpec[columns];

            for (int c = 0; c < columns; c++)
            {
                columnSpecs[c] = new SizeSpec(colW, false);
            }
        }

        // Rounds up, so 7 items in 3 columns make 3 rows, the last holding one item.
        rowCount = items.length / columns;

        if (items.length % columns != 0)
        {
            rowCount++;
        }

        rowHeights = new int[rowCount];

        int col = 0;
        int row = 0;
        int maxH = 0;
        int x = 0;
        int rowStart = 0;
        int y = 0;
        int[] colWidths = null;

        if (fillEvenly)
        {
            colWidths = new int[columns];
        }

        int maxItemW = 0;
        boolean hasFocusable = false;
        int colSpan;

        for (int i = 0; i < items.length; i++)
        {
            Item child = items[i];
            colSpan = columnSpecs[col].resolve(w);

            if (uniformSize)
            {
                child.setLayoutValid(false);
            }

            int itemW = child.width;

            // An item is measured again if the width changed, if it is wider than its column, or
            // if its layout is invalid.
            if (widthChanged || itemW > colSpan || !child.layoutValid)
            {
                itemW = child.computeWidth(colSpan, colSpan, h);
            }

            int itemH = child.height;

            if (child.state != 0)
            {
                hasFocusable = true;
            }

            if (itemH > maxH)
            {
                maxH = itemH;
            }

            // Records the widest item in each column, which the redistribution step after the loop
            // uses.
            if (fillEvenly && itemW > colWidths[col])
            {
                colWidths[col] = itemW;
            }

            if (itemW > maxItemW)
            {
                maxItemW = itemW;
            }

            // col is advanced before placement, while x still holds the start of the current
            // column.
            col++;
            child.x = x;

            if (itemW < colSpan)
            {
                if (child.centered)
                {
                    child.x += (colSpan - itemW) / 2;
                }
                else if (child.alignEnd)
                {
                    child.x += colSpan - itemW;
                }
            }

            child.y = y;

            if (col == columns)
            {
                // In mirrored layout, an end-aligned item in the last column is pinned to the
                // right edge at w - itemW + 1.
                if (child.alignEnd && isMirrored())
                {
                    child.x = w - itemW + 1;
                }

                col = 0;
                x = 0;
                rowHeights[row] = maxH;
                y += maxH + (maxH != 0 ? rowGap : 0);
                row++;

                // Items shorter than their row are stretched when uniformSize is set and they are
                // not flagged. Otherwise they are vertically centred or bottom-aligned.
                if (maxH != 0)
                {
                    for (int j = rowStart; j <= i; j++)
                    {
                        Item rowItem;

                        if ((rowItem = items[j]).height < maxH)
                        {
                            if (uniformSize && !rowItem.isFlagged())
                            {
                                Item ri = rowItem;
                                ri.setHeight(maxH);
                            }
                            else if (rowItem.isVCenter())
                            {
                                Item ri = rowItem;
                                // The shift binds more loosely than the subtraction, so this adds
                                // half the spare height. A row of 20 with an item of 12 moves the
                                // item down 4.
                                ri.y += maxH - rowItem.height >> 1;
                            }
                            else if (rowItem.isAlignedBottom())
                            {
                                Item ri = rowItem;
                                ri.y += maxH - rowItem.height;
                            }
                        }
                    }
                }

                rowStart = i + 1;
                maxH = 0;
                continue;
            }

            int xOff = 0;

            // Sums each earlier column and its gap in hundredths of a pixel, so relative specs are
            // resolved against w * 100. Two earlier columns resolving to 33, with gap 5, give xOff
            // 7600 and x 76.
            for (int c = 0; c < col; c++)
            {
                xOff += (columnSpecs[c].relative ? columnSpecs[c].resolve(w * 100) : columnSpecs[c].resolve(w) * 100) + itemGap * 100;
            }

            x = xOff / 100;

            // Rounds half up, so an xOff of 7650 gives x 77.
            if (xOff % 100 >= 50)
            {
                x++;
            }
        }

        if (hasFocusable)
        {
            scrollDirection = 3;
        }
        else
        {
            scrollDirection = 0;
        }

        // A partial last row records its height, and it adds no trailing gap.
        if (col != 0)
        {
            rowHeights[row] = maxH;
            y = y + maxH;
        }

        // If the widest items do not fit, columns within an even share keep their width, and the
        // rest share what remains. With net 100, two columns and widths 30 and 90, the total 120
        // exceeds 100, so flexW is 70 and the second column's wider items are measured again at
        // 70.
        if (fillEvenly)
        {
            int netW = w - (columns - 1) * itemGap;
            int evenW = netW / columns;
            int fixedTotal = 0;
            int flexCols = columns;
            int totalColW = 0;

            for (int c = 0; c < colWidths.length; c++)
            {
                int cw = colWidths[c];

                if (cw <= evenW)
                {
                    fixedTotal += cw;
                    flexCols--;
                }

                totalColW += cw;
            }

            // When everything fits, each column shrinks to its widest item.
            if (totalColW <= netW)
            {
                for (int c = 0; c < columns; c++)
                {
                    columnSpecs[c] = new SizeSpec(colWidths[c], false);
                }
            }
            else
            {
                // Columns wider than an even share split the remaining width
                int flexW = (netW - fixedTotal) / flexCols;

                int[] newColW = new int[columns];
                // A second pass resets the row state and recomputes y and rowHeights, because
                // items narrowed to flexW may have grown taller.
                y = 0;
                rowStart = 0;
                col = 0;
                row = 0;
                maxH = 0;

                for (int i = 0; i < items.length; i++)
                {
                    Item child = items[i];
                    int iw = child.width;
                    int ih = child.height;

                    if (colWidths[col] <= evenW)
                    {
                        newColW[col] = colWidths[col];
                    }
                    else
                    {
                        if (iw > flexW)
                        {
                            iw = child.computeWidth(flexW, flexW, h);
                            ih = child.height;
                        }

                        if (iw > newColW[col])
                        {
                            newColW[col] = iw;
                        }
                    }

                    col++;

                    if (ih > maxH)
                    {
                        maxH = ih;
                    }

                    child.y = y;

                    if (col == columns)
                    {
                        col = 0;
                        rowHeights[row] = maxH;
                        y += maxH + (maxH != 0 ? rowGap : 0);

                        for (; rowStart <= i; rowStart++)
                        {
                            Item rowItem = items[rowStart];

                            if (rowItem.height < maxH)
                            {
                                if (uniformSize)
                                {
                                    rowItem.setHeight(maxH);
                                }
                                else if ((rowItem.styleFlags & 48) == 48)
                                {
                                    rowItem.y += maxH - rowItem.height >> 1;
                                }
                                else if ((rowItem.styleFlags & 32) == 32)
                                {
                                    rowItem.y += maxH - rowItem.height;
                                }
                            }
                        }

                        rowStart = i + 1;
                        maxH = 0;
                        row++;
                    }
                }

                for (int c = 0; c < columns; c++)
                {
                    columnSpecs[c] = new SizeSpec(newColW[c], false);
                }

                if (col != 0)
                {
                    y += maxH;
                }
            }
        }
        else if (layoutMode == 1 && !isMirrored())
        {
            for (int c = 0; c < columnSpecs.length; c++)
            {
                columnSpecs[c] = new SizeSpec(maxItemW, false);
            }
        }

        x = 0;
        col = 0;

        // The final pass places each item's x from the final column widths, aligning narrower
        // items within their column. Mode 3 keeps the x values from the first pass.
        for (int i = 0; i < items.length; i++)
        {
            Item child = items[i];
            int colW2 = columnSpecs[col].resolve(w);

            if (layoutMode != 3)
            {
                child.x = x;

                if (child.width < colW2)
                {
                    if (child.centered)
                    {
                        child.x += (colW2 - child.width) / 2;
                    }
                    else if (child.alignEnd)
                    {
                        child.x += colW2 - child.width;
                    }
                }
            }

            x += colW2 + itemGap;
            col++;

            if (col == columns)
            {
                col = 0;
                x = 0;
            }
        }

        int contentW;

        // Without mirroring, the content width is the sum of the columns plus the gaps between
        // them. Three columns of 30 with gap 5 give 100.
        if (isMirrored())
        {
            contentW = w;
        }
        else
        {
            contentW = 0;

            for (int c = 0; c < columnSpecs.length; c++)
            {
                contentW += columnSpecs[c].resolve(w) + itemGap;
            }

            contentW -= itemGap;
        }

        // Vertical key navigation is enabled only when the grid has more than one row.
        verticalNav = rowCount > 1;
        width = contentW;
        height = y;
    }

    /**
     * Mirroring is read from owner style bit 2048, so owner must be set.
     */
    protected final boolean isMirrored()
    {
        if ((owner.styleFlags & 2048) == 2048)
        {
            return true;
        }

        return false;
    }

    /**
     * Forwards the current clip rectangle so children outside it can be skipped.
     */
    protected void paintItems(Item selfItem, int x, int y, int rightX, int rightX2, ScaledGraphics graphics)
    {
        Item[] items = owner.getItems();
        ScaledGraphics sg = graphics;
        paintChildren(owner, items, x, y, rightX, rightX2,
                      sg.getClipX(), sg.getClipY(), sg.getClipWidth(), sg.getClipHeight(), graphics);
    }

    /**
     * Paints every child except the one at focusIndex, in index order, then paints focusedItem
     * last, if one is set, so it lies on top.
     */
    protected void paintChildren(Container container, Item[] items,
                              int paddingX, int paddingY, int contentWidth, int contentHeight,
                              int clipX, int clipY, int clipWidth, int clipHeight,
                              ScaledGraphics graphics)
    {
        if (layoutMode != 0 && items.length != 1 && columns > 1)
        {
            for (int i = 0; i < items.length; i++)
            {
                if (i != focusIndex)
                {
                    Item child = items[i];
                    int cx = paddingX + child.x;
                    paintItem(child, i, cx, paddingY + child.y, cx, cx + child.width,
                              clipX, clipY, clipWidth, clipHeight, graphics);
                }
            }
        }
        else
        {
            for (int i = 0; i < items.length; i++)
            {
                if (i != focusIndex)
                {
                    Item child = items[i];
                    int cx = paddingX + child.x;
                    paintItem(child, i, cx, paddingY + child.y, cx, cx + child.width,
                              clipX, clipY, clipWidth, clipHeight, graphics);
                }
            }
        }

        Item selected = focusedItem;

        if (selected != null)
        {
            int cx = paddingX + selected.x;
            paintItem(selected, focusIndex, cx, paddingY + selected.y, cx, cx + selected.width,
                      clipX, clipY, clipWidth, clipHeight, graphics);
        }
    }

    protected void paintItem(Item item, int index, int offsetX, int offsetY,
                          int baseX, int rightX, int clipX, int clipY,
                          int clipW, int clipH, ScaledGraphics graphics)
    {
        // Draws only when the item's preferred height, or its focus rectangle when focusX is not
        // -9999, overlaps the clip vertically, and its width overlaps the clip horizontally.
        if ((offsetY < clipY + clipH && offsetY + item.getPreferredHeight() > clipY ||
                item.focusX != -9999 && offsetY + item.focusY < clipY + clipH && offsetY + item.focusY + item.focusHeight > clipY)
                && offsetX < clipX + clipW && offsetX + item.width > clipX)
        {
            item.paint(offsetX, offsetY, baseX, rightX, graphics);
        }
    }

    /**
     * Types 5 and 6 move forward, unless the key is 54 or 56. Types 2 and 1 move back, unless the
     * key is 52 or 50. Each is gated by horizontalNav or verticalNav. In a grid, types 6 and 1
     * jump a whole row: the offset of columns - 1 plus the scan's single step gives columns, so
     * with 3 columns focus moves from 1 to 4.
     */
    protected Item findNeighbor(int key, int type)
    {
        Item[] items = owner.getItems();

        if ((!horizontalNav || type != 5 || key == 54)
                && (!verticalNav || type != 6 || key == 56))
        {
            if ((!horizontalNav || type != 2 || key == 52)
                    && (!verticalNav || type != 1 || key == 50))
            {
                return null;
            }

            if (type == 1 && layoutMode != 0)
            {
                return moveFocus(false, -(columns - 1), items);
            }

            return moveFocus(false, 0, items);
        }

        if (type == 6 && layoutMode != 0)
        {
            return moveFocus(true, columns - 1, items);
        }

        return moveFocus(true, 0, items);
    }

    /**
     * Moves focus forward (onFocus true) or back, first jumping by direction and then scanning one
     * step at a time for a child with nonzero state. It first syncs the owner's selectedIndex with
     * focusIndex.
     */
    private Item moveFocus(boolean onFocus, int direction, Item[] items)
    {
        if (owner.selectedIndex != focusIndex)
        {
            owner.selectedIndex = focusIndex;
            owner.onFocusIndexChanged(owner.selectedIndex);
        }

        boolean canWrap = cyclic;

        if (!canWrap && onFocus && direction != 0)
        {
            int idx = focusIndex;
            int cols = columns;
            FlowContainer self = this;

            // Without wrapping, a forward row jump fails on the last grid row, or on the last item
            // in a stack.
            boolean atEnd = layoutMode != 0 && self.owner.getItemCount() > 1
                            ? idx / cols == rowCount - 1
                            : idx == self.owner.getItemCount() - 1;

            if (atEnd)
            {
                return null;
            }
        }

        int startIndex = focusIndex;
        int nextIndex = startIndex + direction;

        if (direction != 0)
        {
            if (!onFocus)
            {
                if (nextIndex < 0)
                {
                    if (!canWrap)
                    {
                        return null;
                    }

                    // Wraps backward jumps. With 6 items in 3 columns, moving up from 1 gives -1,
                    // which becomes 5, and the scan then lands on 4, the same column in the last
                    // row.
                    nextIndex = items.length + nextIndex;
                }
            }
            else
            {
                if (canWrap)
                {
                    nextIndex %= items.length;
                }

                if (nextIndex >= items.length)
                {
                    if (!canWrap)
                    {
                        return null;
                    }

                    nextIndex -= items.length;
                }
            }
        }

        Item candidate;

        // Wrapping only happens once the owner is scrolled to the matching edge
        if (canWrap)
        {
            // ItemList instances and horizontal navigation always allow the scan below to wrap
            // once.
            if (onFocus)
            {
                canWrap = owner.getScrollOffset() + owner.height
                          <= owner.getViewHeight() + 1;

                if (this instanceof ItemList)
                {
                    canWrap = true;
                }
            }
            else
            {
                canWrap = owner.getScrollOffset() == 0;
            }

            if (horizontalNav)
            {
                canWrap = true;
            }
        }

        candidate = null;

        // Steps one index per pass, skipping children with state 0. It wraps past an end at most
        // once, because canWrap is cleared on the first wrap, so the loop always ends.
        do
        {
            if (onFocus)
            {
                int prev = nextIndex + 1;
                nextIndex = prev;

                if (prev >= items.length)
                {
                    if (!canWrap)
                    {
                        break;
                    }

                    canWrap = false;
                    nextIndex = 0;
                }
            }
            else
            {
                int prev = nextIndex - 1;
                nextIndex = prev;

                if (prev < 0)
                {
                    if (!canWrap)
                    {
                        break;
                    }

                    canWrap = false;
                    nextIndex = items.length - 1;
                }
            }

            candidate = items[nextIndex];
        }
        while (candidate.state == 0);

        // Accepts only a focusable child that differs from the current one. A scan that broke off
        // may leave a state-0 candidate, which this check rejects.
        if (candidate != null && candidate.state != 0 && candidate != focusedItem)
        {
            BaseScreen screen = owner.getScreen();
            Item oldFocus = focusedItem;

            // A forward move that lands above the old focus has wrapped, so the owner is scrolled
            // back to the top.
            if (onFocus && oldFocus != null && candidate.y < oldFocus.y)
            {
                owner.scrollTo(0, true);
            }

            // The last term adds up to candidate.y plus the owner's padding. When the owner is the
            // screen's menu and a forward move would pass the screen's view height, no move is
            // made.
            if (screen != null && oldFocus != null
                    && screen.menu == owner && onFocus
                    && nextIndex > focusIndex
                    && candidate.y - oldFocus.y + (oldFocus.y + owner.getPadding()) > screen.viewHeight)
            {
                return null;
            }

            setFocusItem(nextIndex, candidate);
            return candidate;
        }

        return null;
    }

    /**
     * Passes 6 for a higher index, 1 for a lower one and 0 for the same one to the owner's
     * focusItem.
     */
    protected final void setFocusItem(int index, Item item)
    {
        int direction;

        if (focusIndex < index)
        {
            direction = 6;
        }
        else if (focusIndex == index)
        {
            direction = 0;
        }
        else
        {
            direction = 1;
        }

        setFocusItemWithDir(index, item, direction);
    }

    protected final void setFocusItemWithDir(int index, Item item, int direction)
    {
        owner.focusItem(index, item, direction, true);
    }

    /**
     * Key 4 sets the column count and defaults to mode 2. Key 5 may name "equal" for mode 1 or
     * "normal" to keep mode 2. Any other value is read as a comma list with exactly one entry per
     * column, giving mode 3. With 2 columns, "30%,70" gives a relative 30 and a fixed 70. A list
     * of the wrong length keeps mode 2. Integer.parseInt throws NumberFormatException for an entry
     * that is not an integer.
     */
    protected void applyAttributes(AttributeSet params)
    {
        super.applyAttributes(params);
        Integer colCount = params.getInteger(4);

        if (colCount != null)
        {
            columns = colCount;
            layoutMode = 2;
            String colDef = params.getString(5);

            if (colDef != null)
            {
                if ("equal".equals(colDef))
                {
                    layoutMode = 1;
                }
                else if (!"normal".equals(colDef))
                {
                    String[] parts;

                    if ((parts = AppUtil.split(colDef, ',')).length != columns)
                    {
                        layoutMode = 2;
                    }
                    else
                    {
                        layoutMode = 3;
                        columnSpecs = new SizeSpec[columns];

                        for (int i = 0; i < parts.length; i++)
                        {
                            String str = parts[i];
                            String numStr = str;
                            boolean percent;

                            if (percent = (str.charAt(str.length() - 1) == 37))
                            {
                                numStr = numStr.substring(0, numStr.length() - 1).trim();
                            }

                            int value = Integer.parseInt(numStr);
                            columnSpecs[i] = new SizeSpec(value, percent);
                        }

                        layoutMode = 3;
                    }
                }
            }
        }

        // Key 381, when present, sets uniformSize.
        Boolean uniform = params.getBoolean(381);

        if (uniform != null)
        {
            uniformSize = uniform;
        }
    }

    /**
     * Steps from focusIndex past children with state 0, without wrapping. On success it updates
     * only focusIndex, not focusedItem. At either end it returns null and leaves focusIndex
     * unchanged.
     */
    protected final Item advanceFocus(Item[] items, boolean forward)
    {
        int idx = focusIndex;
        Item candidate;
        boolean hasNext;

        do
        {
            if (forward)
            {
                idx++;

                if (!(hasNext = idx < items.length))
                {
                    hasNext = false;
                }
            }
            else
            {
                idx--;

                if (!(hasNext = idx >= 0))
                {
                    hasNext = false;
                }
            }

            if (!hasNext)
            {
                return null;
            }

            candidate = items[idx];
        }
        while (candidate.state == 0);

        focusIndex = idx;
        return candidate;
    }

    /**
     * active is set before the superclass show runs.
     */
    public void show()
    {
        active = true;
        super.show();
    }

    protected final BaseScreen getViewport()
    {
        return owner.getScreen();
    }

    /**
     * This runs findNeighbor, so when a neighbour exists, focus actually moves to it as well.
     */
    public boolean canNavigate(int direction, int modifiers)
    {
        if (findNeighbor(direction, modifiers) != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Records the start of a drag only when the content is wider than the viewport, and asks the
     * owner whether dragging may begin. The press is always passed on to the superclass.
     */
    public boolean onPointerPressed(int x, int y)
    {
        if (width > viewportSize)
        {
            FlowContainer self = this;
            this.dragStartY = x;
            FlowContainer self2 = self;
            self.dragStartOffset = self2.scrollOffset;
            self2.dragStartTime = System.currentTimeMillis();
            self2.dragging = self2.owner.canStartDrag(x, y);
        }

        return super.onPointerPressed(x, y);
    }

    public boolean onPointerDragged(int x, int y)
    {
        int viewport = viewportSize;

        if (!dragging || width <= viewport)
        {
            return super.onPointerDragged(x, y);
        }

        // The offset follows the pointer's x movement since the last event and may overscroll by
        // up to a third of the viewport. With viewport 300 and width 600, it stays between -400
        // and 100.
        int newOffset = scrollOffset + (x - dragStartY);

        if (newOffset + width < viewport - viewport / 3)
        {
            newOffset = viewport - viewport / 3 - width;
        }
        else if (newOffset > viewport / 3)
        {
            newOffset = viewport / 3;
        }

        setScrollOffset(newOffset, false);
        dragStartY = x;
        return true;
    }

    /**
     * A drag of more than 20 pixels that took between 1 and 1000 ms starts a fling: 200 pixels in
     * 250 ms gives 800 pixels per second, with friction 20. A slower drag instead eases an
     * overscrolled offset back to the nearest edge. Any drag over 20 pixels consumes the release.
     */
    public boolean onPointerReleased(int x, int y)
    {
        if (width > viewportSize)
        {
            int delta = Math.abs(scrollOffset - dragStartOffset);
            boolean fling = false;

            if (delta > 20)
            {
                long elapsed = System.currentTimeMillis() - dragStartTime;

                if (elapsed < 1000L && elapsed > 1L)
                {
                    FlowContainer self = this;

                    int dir = 5;

                    if (scrollOffset > dragStartOffset)
                    {
                        // 2 when the offset grew, which matches animate's branch that moves toward
                        // 0.
                        dir = 2;
                    }

                    int speed = (int)(delta * 1000 / elapsed);
                    int actualDir = dir;

                    FlowContainer self2 = self;
                    self.flingDirection = actualDir;
                    self2.flingSpeed = speed;
                    self2.flingFriction = 20;
                }
                else if (scrollOffset > 0)
                {
                    setScrollOffset(0, true);
                }
                else if (scrollOffset + width < viewportSize)
                {
                    setScrollOffset(viewportSize - width, true);
                }

                fling = true;
            }

            if (fling)
            {
                return true;
            }
        }

        return super.onPointerReleased(x, y);
    }

    protected boolean acceptsItem(Item item)
    {
        return item instanceof Container;
    }

    /**
     * Sets the focus fields directly, without going through the owner's focusItem, then asks the
     * item to take focus.
     */
    public AttributeSet enterItem(int index, Item item, int actionId, AttributeSet params)
    {
        focusIndex = index;
        focusedItem = item;
        return item.requestFocus(params, actionId);
    }

    /**
     * Marks the owner's layout invalid when the owner is set.
     */
    public void onHide()
    {
        super.onHide();

        if (owner != null)
        {
            ((Container)owner).layoutValid = false;
        }
    }

    /**
     * After this call owner is null, so methods that dereference it fail until a new layout sets
     * it.
     */
    public final void release()
    {
        onHide();
        owner = null;
    }

    /** Horizontal gap between neighbouring items, and vertical gap between rows. */
    protected int itemGap;
    protected int rowGap;

    /** Width and height the owner gave the last layout: the visible part of the content. */
    protected int viewportSize;
    protected int containerHeight;

    /**
     * Records the size the owner offers before the items are laid out; width beyond
     * viewportSize is reached by scrolling.
     */
    public void layout(Item item, int pass, int availWidth, int availHeight)
    {
        viewportSize = availWidth;
        containerHeight = availHeight;
        super.layout(item, pass, availWidth, availHeight);
    }

    /** Whether the focus wraps from the last item to the first. */
    protected final boolean canWrap()
    {
        // Reflects the value computed by the most recent layoutItems.
        return cyclic;
    }
}
