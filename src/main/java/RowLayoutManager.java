/**
 * Lays items out left to right, wrapping into rows from top to bottom.
 */
public final class RowLayoutManager extends FlowContainer {

    /**
     * Items of the row being built; each non-empty row closed by closeRow goes into rows and is
     * replaced with a fresh list.
     */
    private ObjectList currentRow;
    /**
     * Finished rows, each an ObjectList in left-to-right order, read by paintItems and
     * findNeighbor.
     */
    private ObjectList rows;
    /**
     * Horizontal center kept across consecutive up/down moves so focus stays in one column; -1
     * means unset, and left/right moves reset it.
     */
    private int anchorX;
    private int rowOffsetY;
    private boolean isCentered;

    /**
     * Running width and tallest height of the current row; rowWidth already includes the gaps
     * between its items.
     */
    private int rowWidth;
    private int rowHeight;

    public RowLayoutManager() {
        this.anchorX = -1;
    }

    /**
     * Packs each measured child into the current row and closes rows on overflow or on break
     * flags; the layoutH argument serves as the row width limit passed to closeRow.
     */
    @Override
    protected final void layoutItems(Item container, int layoutW, int layoutH, int layoutParams) {
        int childLayoutParams;
        int height;
        Container cont = (Container) container;
        this.owner = cont;
        Item[] items = cont.getItems();
        this.cyclic = cont.cyclic;
        // cyclic is inherited from the container but switched off once any later sibling is a
        // Container holding more than one item.
        for (Item sibling = cont.nextSibling(); this.cyclic && sibling != null; sibling = sibling.nextSibling()) {
            if ((sibling instanceof Container) && ((Container) sibling).getItemCount() > 1) {
                this.cyclic = false;
                break;
            }
        }
        this.height = 0;
        this.rowHeight = 0;
        this.width = 0;
        this.rowWidth = 0;
        this.currentRow = new ObjectList();
        this.rows = new ObjectList();
        boolean hasFocus = false;
        this.rowOffsetY = 0;
        for (int xix = 0; xix < items.length; xix++) {
            Item it = items[xix];
            int flags = it.getFlags();
            // Flag 2048 is cleared while the item is laid out and measured, restored afterwards,
            // and also forces the row to close after this item.
            if ((flags & 2048) == 2048) {
                childLayoutParams = 1;
            } else {
                childLayoutParams = 0;
            }
            if (childLayoutParams != 0) {
                it.setFlags(flags ^ 2048);
            }
            it.layout(layoutW, layoutH, layoutParams);
            // While dirty is set, the first item with nonzero state becomes the focus item, and
            // dirty is cleared so later items do not take it.
            if (this.dirty && it.state != 0) {
                setFocusItem(xix, it);
                this.dirty = false;
            }
            int w = it.computeWidth(layoutW, layoutH, layoutParams);
            height = it.computeHeight(layoutW, layoutH, layoutParams);
            if (childLayoutParams != 0) {
                it.setFlags(flags);
            }
            // Flag 256 starts a new row before the item; otherwise overflow does, e.g. rowWidth
            // 70, gap 4 and w 30 give 104, which exceeds a limit of 100.
            if (256 == (flags & 256) || this.rowWidth + this.itemGap + w > layoutH) {
                closeRow(layoutH, layoutParams, flags);
            }
            this.rowWidth += w;
            // The first item of a row sets its height without a gap; later items add one gap, so
            // widths 30 and 40 with gap 4 leave rowWidth 74.
            if (this.currentRow.size == 0) {
                this.rowHeight = height;
            } else {
                if (this.rowHeight < height) {
                    this.rowHeight = height;
                }
                this.rowWidth += this.itemGap;
            }
            this.currentRow.add(it);
            // Flag 512 or flag 2048 ends the row right after this item.
            if (512 == (flags & 512) || childLayoutParams != 0) {
                closeRow(layoutH, layoutParams, flags);
            }
            if (it.state != 0) {
                hasFocus = true;
            }
        }
        // The last row is closed with flags 0, so it is left-aligned; closeRow ignores the call if
        // that row is empty.
        closeRow(layoutH, layoutParams, 0);
        if (hasFocus) {
            this.scrollDirection = 3;
        } else {
            this.scrollDirection = 0;
        }
        // isCentered needs both flag 2 and flag 2048 on the container.
        if ((container.getFlags() & 2) != 2 || (container.getFlags() & 2048) != 2048) {
            this.isCentered = false;
        } else {
            this.isCentered = true;
        }
    }

    /**
     * Finalizes the current row: positions items, applies alignment,
     * and accumulates the row height into {@link #totalHeight}.
     */
    private void closeRow(int rowLimit, int rowDirection, int itemFlags) {
        // Empty rows are never recorded, so a break flag followed by the final call adds no blank
        // row.
        if (this.currentRow.size == 0) {
            return;
        }
        // remaining starts as the limit minus the inner gaps and loses each item's height, leaving
        // the free space used for alignment.
        int remaining = rowLimit - (this.currentRow.size - 1) * this.itemGap;
        int y = this.rowOffsetY;
        this.rowOffsetY += this.rowHeight + this.rowGap;
        int offset = 0;
        for (int xix = 0; xix < this.currentRow.size; xix++) {
            Item it = (Item) this.currentRow.get(xix);
            it.y = y;
            it.x = offset;
            // An item flagged 2048 is laid out again with its height plus the row's unused width,
            // the limit minus rowWidth.
            if (2048 == (it.getFlags() & 2048)) {
                int w = (rowLimit - this.rowWidth) + it.height;
                it.layout(w, w, rowDirection);
            }
            offset += it.height;
            remaining -= it.height;
        }
        this.currentRow.get(0);
        int rowX = 0;
        // The low two bits come from the flags passed in, which belong to the item that triggered
        // the close: 2 starts the row at remaining, 3 at half of it, anything else at 0; e.g.
        // limit 100, gap 4 and items 30 and 40 give remaining 26 and a start of 13.
        int align = itemFlags & 3;
        if (align == 2) {
            rowX = remaining;
        } else if (align == 3) {
            rowX = remaining >> 1;
        }
        for (int xix = 0; xix < this.currentRow.size; xix++) {
            Item it = (Item) this.currentRow.get(xix);
            it.x = rowX;
            rowX += it.height + this.itemGap;
            if (8192 == (itemFlags & 4096 + 4096)) {
                it.y = this.height;
                if (8192 != (itemFlags & 8192)) {
                    switch (itemFlags & 48) {
                        case 32:
                            it.y += this.rowHeight - it.baseline; break;
                        case 48:
                            it.y += this.rowHeight - it.baseline >> 1;
                    }
                }
            }
        }
        // The row gap is added only between rows, never above the first; width tracks the widest
        // row.
        if (this.rows.size == 0) {
            this.height += this.rowHeight;
        } else {
            this.height += this.rowGap + this.rowHeight;
        }
        if (this.rowWidth > this.width) {
            this.width = this.rowWidth;
        }
        this.rows.add(this.currentRow);
        this.rowHeight = 0;
        this.rowWidth = 0;
        this.currentRow = new ObjectList();
    }

    @Override
    protected final void paintItems(Item container, int x, int y, int paddingL, int contentW, ScaledGraphics g) {
        // When centered, the start x becomes contentW minus the widest row width.
        if (this.isCentered) {
            x = contentW - this.width;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int xix = 0; xix < this.rows.size; xix++) {
            ObjectList row = (ObjectList) this.rows.get(xix);
            for (int xix2 = 0; xix2 < row.size; xix2++) {
                Item it = (Item) row.get(xix2);
                int itemX = x + it.x;
                // Zero-height items are skipped; the horizontal bounds passed on are clamped to
                // paddingL and contentW, and the clip read above is shared by every call.
                if (it.height != 0) {
                    paintItem(it, xix, itemX, y + it.y, Math.max(paddingL, itemX), Math.min(contentW, itemX + it.height), clipX, clipY, clipW, clipH, g);
                }
            }
        }
    }

    /**
     * Returns the item to focus for a move, or null when there are no rows, no candidate, or the
     * move would pass the viewport bottom.
     */
    @Override
    protected final Item findNeighbor(int key, int direction) {
        int row;
        Item[] all;
        if (this.rows.size == 0) {
            return null;
        }
        all = this.owner.getItems();
        // With no valid focus index, the first item with nonzero state gets focus whatever the
        // direction.
        if (this.focusIndex >= all.length || this.focusIndex == -1) {
            for (int i = 0; i < all.length; i++) {
                if (all[i].state != 0) {
                    setFocusItemWithDir(i, all[i], direction);
                    return all[i];
                }
            }
            return null;
        }

        // Finds the focused item's row and center x; setting xix to 10000 ends the outer loop once
        // it is found.
        row = 0;
        Item current = all[this.focusIndex];
        int minDist = 0;
        for (int xix = 0; xix < this.rows.size; xix++) {
            ObjectList rowList = (ObjectList) this.rows.get(xix);
            for (int xix2 = 0; xix2 < rowList.size; xix2++) {
                Item it = (Item) rowList.get(xix2);
                if (it == current) {
                    row = xix;
                    minDist = it.x + (it.height >> 1);
                    xix = 10000;
                    break;
                }
            }
        }
        Item next = null;
        // Directions 1 and 6 walk rows up or down, skipping rows without a focusable item, unless
        // key is 50 or 56; directions 5 and 2 step through items in order and drop the anchor.
        if (direction == 1 && key != 50) {
            if (this.anchorX == -1) {
                this.anchorX = minDist;
            }
            while (row > 0 && (next = nearestChild((ObjectList) this.rows.get(--row), this.anchorX)) == null) {
                //nothing
            }
        } else if (direction == 6 && key != 56) {
            if (this.anchorX == -1) {
                this.anchorX = minDist;
            }
            while (row < this.rows.size - 1 && (next = nearestChild((ObjectList) this.rows.get(++row), this.anchorX)) == null) {
                //nothing
            }
        } else if (direction == 5 && key != 54) {
            this.anchorX = -1;
            next = advanceFocus(all, true);
        } else if (direction == 2 && key != 52) {
            this.anchorX = -1;
            next = advanceFocus(all, false);
        }

        if (next != null) {
            BaseScreen vp = getViewport();
            // For moves 6 and 5, a target whose y offset would land below the viewport's bottom
            // height is refused with null.
            if (vp != null && current != null && (direction == 6 || direction == 5)) {
                int relY = current.y + this.owner.getScrollOffset();
                int dy = next.y - current.y;
                if (relY + dy > vp.getBottomHeight()) {
                    return null;
                }
            }
            // The target is focused under its index in the owner's items; if it is not among them
            // it is returned without a focus change.
            for (int xix = 0; xix < all.length; xix++) {
                if (all[xix] == next) {
                    int focusIndex2 = xix;
                    setFocusItemWithDir(focusIndex2, next, direction);
                    return next;
                }
            }
            return next;
        }

        if (this.focusIndex >= all.length) {
            for (int xix = 0; xix < all.length; xix++) {
                if (all[xix].state != 0) {
                    setFocusItemWithDir(xix, all[xix], direction);
                    return all[xix];
                }
            }
        }
        return next;
    }

    /**
     * Picks the focusable item whose center lies closest to x, ties keeping the earlier one; e.g.
     * x 50 against centers 20 and 70 picks the second, at distance 20.
     */
    private static Item nearestChild(ObjectList row, int x) {
        Item best = null;
        int minDist = 60000;
        for (int idx = 0; idx < row.size; idx++) {
            Item it = (Item) row.get(idx);
            if (it.state != 0) {
                int ix = it.x + (it.height >> 1);
                int diff = x - ix;
                if (diff < 0) {
                    diff = -diff;
                }
                if (diff < minDist) {
                    minDist = diff;
                    best = it;
                }
            }
        }
        return best;
    }
}
