/**
 * Places the owner's items in rows from left to right. A row breaks when an item's preferred width
 * would pass maxWidth or when its flags force a break. Each finished row is handed to alignRow,
 * which shifts the whole row for centred or end alignment and moves single items within the row
 * height. Finally this container's height becomes the stacked row heights plus gaps, and its width
 * becomes the widest row.
 */
public final class FlowLayout extends FlowContainer
{
    protected final void layoutItems(Item item, int top, int maxWidth, int maxHeight)
    {
        // Runs the base layout first; the loop below then overwrites each item's x and y.
        super.layoutItems(item, top, maxWidth, maxHeight);
        Item[] children = owner.getItems();
        int limit = maxWidth;
        Item[] items = children;
        FlowLayout flowLayout = this;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int rowStart = 0;
        int rowWidth = 0;
        
        for (int j = 0; j < items.length; j++)
        {
            Item child;
            int flags;
            
            // 0x100 forces a line break before the item
            if ((((flags = (child = items[j]).getFlags()) & 0x100) == 256)
                    || (x + child.getPreferredWidth() > limit))
            {
                // A row with zero height is not aligned and adds no gap. Example with limit 100
                // and widths 40, 40, 40: the third item sees 80 + 40 > 100, so items 0 and 1 are
                // aligned as a row of width 80, and y moves down by their height plus rowGap.
                if (rowHeight != 0)
                {
                    flowLayout.alignRow
                    (
                            items,
                            rowStart,
                            j - 1,
                            x,
                            rowHeight,
                            limit
                    );
                    y += rowHeight + flowLayout.rowGap;
                    rowHeight = 0;
                }
                
                if (x > rowWidth)
                {
                    rowWidth = x;
                }
                
                x = 0;
                rowStart = j;
            }
            
            child.x = x;
            child.y = y;
            
            // An item wider than the whole limit is asked to lay out again within the room left
            // from x, and only then is its width added to x.
            if (child.width > limit)
            {
                child.layout(limit - x, limit - x, maxHeight);
            }
            
            x += child.width;
            
            if (child.height > rowHeight)
            {
                rowHeight = child.height;
            }
            
            // 0x200 forces a line break after the item
            if ((x >= limit)
                    || ((flags & 0x200) == 512)
                    || (j == items.length - 1))
            {
                // Closes the row after this item. The last item always closes one, and no gap
                // follows the last row.
                if (rowHeight != 0)
                {
                    flowLayout.alignRow
                    (
                        items,
                        rowStart,
                        j,
                        x,
                        rowHeight,
                        limit
                    );
                    y += rowHeight + ((j == items.length - 1) ? 0 : flowLayout.rowGap);
                    rowHeight = 0;
                }
                
                if (x > rowWidth)
                {
                    rowWidth = x;
                }
                
                x = 0;
                rowStart = j + 1;
            }
        }
        
        if (x != 0)
        {
            if (rowHeight != 0)
            {
                flowLayout.alignRow
                (
                    items,
                    rowStart,
                    items.length - 1,
                    x,
                    rowHeight,
                    limit
                );
                y += rowHeight;
            }
            
            if (x > rowWidth)
            {
                rowWidth = x;
            }
        }
        
        // Height is the total of the row heights and gaps; width is the widest row, measured
        // before alignment offsets.
        flowLayout.height = y;
        flowLayout.width = rowWidth;
    }
    
    /**
     * startY and endY are the first and last item indices of the row, rowX is its used width and
     * rowY is its height. With maxWidth 100 and rowX 80, centring adds 10 to every x and end
     * alignment adds 20.
     */
    private void alignRow
    (
        Item[] items,
        int startY,
        int endY,
        int rowX,
        int rowY,
        int maxWidth
    )
    {
        int alignOffset = 0;
        
        if (owner.centered)
        {
            alignOffset = (maxWidth - rowX) / 2;
        }
        else if (owner.alignEnd)
        {
            alignOffset = maxWidth - rowX;
        }
        
        int i = startY;
        
        while (true)
        {
            if (i > endY)
            {
                return;
            }
            
            Item child;
            int alignFlags;
            
            // When both 0x30 bits are set the item is centred in the row height, 0x20 alone puts
            // it at the bottom, and otherwise it stays at the top.
            if (((alignFlags = (child = items[i]).getFlags()) & 0x30) == 48)
            {
                child.y = child.y + (rowY - child.height) / 2;
            }
            else if ((alignFlags & 0x20) == 32)
            {
                child.y = child.y + rowY - child.height;
            }
            
            child.x += alignOffset;
            
            // The row's last item with flag 0x2 is pinned to the right edge, which replaces the
            // offset just added.
            if ((i == endY) && ((alignFlags & 0x2) == 2))
            {
                child.x = maxWidth - child.width;
            }
            
            ++i;
        }
    }
}
