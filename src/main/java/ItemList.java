/**
 * Lays out a container's items as a horizontal ring around the focused item and animates them like
 * a carousel. layoutItems renders each item once to a pixel snapshot, makes a copy scaled to
 * sideScalePercent, and computes one centre slot per item, with the other items split to both
 * sides of the focus. enterItem rotates those slots so that the newly focused item takes the
 * middle one, and it sets a target alpha per item. On each frame, animate moves each item's
 * centre, alpha and drawn width one step toward its target, rescaling the snapshot as it goes.
 * paintChildren draws the side items from the outside in and the focused item last, with that
 * item's label in one shared title at the bottom; the pixel arrays are guarded by lock because
 * onHide frees them.
 */
public final class ItemList extends FlowContainer
{

    public ItemList()
    {
        // A maxShiftStep of -1 means stepToward applies no upper bound; side items are drawn at
        // 50% size and faded between nearAlpha 200 and farAlpha 120.
        minShiftStep = 2;
        maxShiftStep = -1;
        showTitles = true;
        centerFirst = true;
        sideScalePercent = 50;
        nearAlpha = 200;
        farAlpha = 120;
        lock = new Object();
        autoScroll = false;
        reverseKeys = false;
    }

    public final void animate(long time, Bounds bounds)
    {
        super.animate(time, bounds);
        // Holding lock keeps onHide from nulling the arrays while a frame is being stepped.
        synchronized(lock)
        {
            // Null before the first layout or after onHide, so nothing is animated then.
            if(currentWidths == null)
                return;
            boolean flag = false;
            // Targets are only used when enterItem built them for the current item count.
            if(targetPositions != null && targetPositions.length == super.owner.getItemCount())
            {
                Item aitem[] = super.owner.getItems();
                int l = aitem.length;
                for(int i = 0; i < l; i++)
                {
                    int i1 = targetPositions[i];
                    Item item = aitem[i];
                    // Targets are centres, so half the width (scaled for side items) is added to
                    // x; e.g. width 80 at 50% gives k = 20, and x 100 gives centre 120.
                    int k = item.width >> 1;
                    int l1 = computeWrapDistance(i, super.focusIndex, l);
                    // Immediate neighbours of the focus count as distance 0 for the rescale test
                    // below.
                    if(l1 != 0)
                        l1--;
                    int j1 = sideScalePercent;
                    if(i != super.focusIndex)
                        k = k * j1 / 100;
                    int k1 = item.x + k;
                    if(k1 != i1)
                    {
                        flag = true;
                        item.x = stepToward(k1, i1) - k;
                    }
                    int i2 = currentAlphas[i];
                    int j2 = targetAlphas[i];
                    boolean flag1 = false;
                    if(i2 != j2)
                    {
                        flag1 = true;
                        i2 = stepToward(i2, j2);
                        currentAlphas[i] = i2;
                    }
                    boolean flag2 = false;
                    if(j1 != 100)
                    {
                        int i3 = currentWidths[i];
                        int k2 = i != super.focusIndex ? baseWidths[i] * j1 / 100 : baseWidths[i];
                        // A far item is rescaled only when it is more than 5% off its target; e.g.
                        // target 40 and current 42 give 2*100/40 = 5, so it keeps width 42.
                        if(i3 != k2 && (l1 < (l >> 2) || i == super.focusIndex || Math.abs(i3 - k2) * 100 / k2 > 5))
                        {
                            flag = true;
                            flag2 = true;
                            int ai[] = originalPixels[i];
                            int i4 = baseWidths[i];
                            // The original height is recovered from the pixel count, and the new
                            // height keeps the aspect ratio; e.g. 80x60 stepped to width 50 gives
                            // height 37.
                            int k3 = ai.length / i4;
                            i3 = stepToward(i3, k2);
                            int l3 = i3 * k3 / i4;
                            ClearCommandHandler.tileWithAlpha(i2, ai, i3, l3, i4, k3, scaledPixels[i]);
                            currentWidths[i] = i3;
                            currentHeights[i] = l3;
                        }
                    }
                    if(flag1 && !flag2)
                    {
                        // only the alpha changed: cap the alpha of the already scaled pixels
                        flag = true;
                        int ai1[] = scaledPixels[i];
                        int l4 = i2;
                        int l2 = i2 << 24;
                        for(int i5 = 0; i5 < ai1.length; i5++)
                        {
                            int j3 = ai1[i5];
                            int j5 = j3 & 0xff000000;
                            // The top byte is read with an unsigned shift so that a fully opaque
                            // pixel compares as 255, not as a negative value.
                            if(j5 >>> 24 > l4)
                                ai1[i5] = (j3 & 0xffffff) | l2;
                        }

                    }
                }

            }
            if(showTitles && titleLabel != null)
                flag |= titleLabel.scrollIfNeeded();
            if(backdrop != null) { }
            if(flag)
                bounds.include(super.owner.getAbsoluteX() - 10, super.owner.getAbsoluteY() - 10, super.owner.width + 20, super.owner.height + 20);
            if(flag)
                BaseScreen.dirtyFlags |= 0x103 | 8;
            return;
        }
    }

    // distance between two indexes on a ring of k items
    private static int computeWrapDistance(int i, int j, int k)
    {
        if(i == j)
            return 0;
        int l;
        if(j > i)
        {
            // Orders the pair so that l is the larger index; e.g. a ring of 8 with indexes 1 and 7
            // gives min(8 - 7 + 1, 6) = 2.
            l = j;
        } else
        {
            l = i;
            i = j;
        }
        return Math.min((k - l) + i, l - i);
    }

    // moves i toward j by a third of the distance, bounded by the min/max step
    private int stepToward(int i, int j)
    {
        // Steps at least minShiftStep and clamps at the target; e.g. 0 toward 30 moves to 10,
        // while 29 toward 30 steps 2 and is clamped to 30.
        int k = Math.max(minShiftStep, Math.abs(i - j) / 3);
        if(maxShiftStep != -1 && k > maxShiftStep)
            k = maxShiftStep;
        if(i < j)
        {
            i += k;
            if(i > j)
                i = j;
        } else
        {
            i -= k;
            if(i < j)
                i = j;
        }
        return i;
    }

    protected final void layoutItems(Item item, int i, int j, int k)
    {
        if(!hasPointerEvents)
            hasPointerEvents = GameCanvas.getInstance().hasPointerMotionEvents();
        super.verticalNav = false;
        super.horizontalNav = true;
        Container container = (Container)item;
        super.owner = container;
        Item aitem[] = container.getItems();
        int l = aitem.length;
        if(super.focusIndex == -1 && l != 0)
        {
            // On first layout the container's selection, or else item 0, gets focus; its style is
            // held in pendingFocus and applied after the slots exist.
            if(container.selectedIndex != -1)
                super.focusIndex = container.selectedIndex;
            else
                super.focusIndex = 0;
            super.focusedItem = aitem[super.focusIndex];
            pendingFocus = super.focusedItem.getEffectiveStyle();
        }
        // Layout is skipped while slots exist for the same item count; onHide clears itemPositions
        // to force a full rebuild.
        if(itemPositions != null && itemPositions.length == l)
            return;
        if(showTitles && titleLabel == null)
            titleLabel = new TextItem(null, null);
        if(showTitles && (itemTitles == null || itemTitles.length != l))
            itemTitles = new String[l];
        boolean flag = false;
        originalPixels = new int[l][];
        baseWidths = new int[l];
        scaledPixels = new int[l][];
        currentWidths = new int[l];
        currentHeights = new int[l];
        int i1 = 0;
        int j1 = 0;
        for(int k1 = 0; k1 < l; k1++)
        {
            Item item1 = aitem[k1];
            if(showTitles)
            {
                String s;
                if((s = item1.getLabelText()) != null)
                {
                    // The label moves into itemTitles and is removed from the item, so it appears
                    // only in the shared title.
                    itemTitles[k1] = s;
                    item1.setLabelText((String)null);
                } else
                {
                    AnimatedImageItem animatedimageitem;
                    if((item1 instanceof AnimatedImageItem) && (s = (animatedimageitem = (AnimatedImageItem)item1).getText()) != null)
                    {
                        itemTitles[k1] = s;
                        animatedimageitem.hide();
                    }
                }
            }
            int l1 = item1.computeWidth(i, j, k);
            int i2 = item1.computeHeight(i, j, k);
            // Full-size, fully opaque snapshot; every scaled copy is made from this one.
            int ai1[] = ScaledGraphics.renderPixels(item1, 255);
            originalPixels[k1] = ai1;
            baseWidths[k1] = l1;
            if(sideScalePercent == 100)
            {
                scaledPixels[k1] = ai1;
                currentWidths[k1] = l1;
                currentHeights[k1] = i2;
            } else
            {
                // Every item, the focused one included, starts at the side size; e.g. 80x60 at 50%
                // gives 40x30 tinted with farAlpha, and animate grows the focused item back.
                int j2 = l1 * sideScalePercent / 100;
                int k2 = i2 * sideScalePercent / 100;
                int i3 = farAlpha;
                // The buffer has the snapshot's full size, so animate can redraw into it at any
                // width between the side size and the base width.
                scaledPixels[k1] = new int[ai1.length];
                ClearCommandHandler.tileWithAlpha(i3, ai1, j2, k2, l1, i2, scaledPixels[k1]);
                currentWidths[k1] = j2;
                currentHeights[k1] = k2;
            }
            if(item1.state != 0)
                flag = true;
            if(l1 > i1)
                i1 = l1;
            if(i2 > j1)
                j1 = i2;
        }

        int k3 = i1;
        int j3 = j1;
        maxItemHeight = j1;
        scrollDirection = flag ? 3 : 0;
        int i4 = j1;
        int l4 = j;
        if(l != 0)
        {
            itemPositions = new int[l];
            // Slots are centre coordinates, and the focused item's slot is the middle of the
            // available width.
            itemPositions[super.focusIndex] = l4 >> 1;
            frontIndex = super.focusIndex;
            if(k3 == 0)
                k3 = l4;
            if(i4 == 0)
                i4 = k;
            // Total strip width: one full width, plus l - 1 scaled widths and gaps; e.g. width 80
            // at 50%, 5 items and gap 4 give 80 + 160 + 16 = 256.
            int i5 = k3 + (k3 * sideScalePercent / 100) * (l - 1) + (l - 1) * super.itemGap;
            if(pendingFocus != null && super.focusedItem != null)
            {
                super.focusedItem.requestFocus(pendingFocus, pendingFocusOffset);
                centerItemWidth = super.focusedItem.computeWidth(l4, l4, i4);
                super.focusedItem.x = l4 - centerItemWidth >> 1;
            } else
            if(centerItemWidth == 0)
                centerItemWidth = k3;
            int j5;
            // Spacing is based on the available width when the strip overflows and centerFirst is
            // set, or when it fits and wrapping is allowed; otherwise it is based on the strip
            // width.
            if(i5 > l4 && centerFirst || i5 < l4 && super.canWrap())
                j5 = (l4 - centerItemWidth >> 1) - super.itemGap;
            else
                j5 = (i5 - centerItemWidth >> 1) - super.itemGap;
            // Per-step spread in 8.8 fixed point; e.g. j5 76 with 5 items gives 4864, which is 19
            // pixels per step.
            int k5 = l > 1 ? (j5 << 8) / (l - 1) : 0;
            int l5 = super.focusIndex - 1;
            int i6 = j5;
            // (l - 1) / 2 items walk backwards from the focus to the left and l / 2 walk forwards
            // to the right, wrapping; e.g. 4 items put 1 on the left and 2 on the right.
            for(int j6 = 0; j6 < (l - 1 >> 1); j6++)
            {
                if(l5 < 0)
                    l5 = l - 1;
                itemPositions[l5] = (i6 - (j6 * k5 >>> 8)) - j6 * super.itemGap;
                l5--;
            }

            int k6 = super.focusIndex + 1;
            int l6 = l >> 1;
            int i7 = l4 - j5 - (super.itemGap >> 1);
            for(int j7 = 0; j7 < l6; j7++)
            {
                if(k6 >= l)
                    k6 = 0;
                itemPositions[k6] = (i7 + (j7 * k5 >>> 8)) + j7 * super.itemGap;
                k6++;
            }
        }

        for(int k7 = 0; k7 < l; k7++)
        {
            Item item2 = aitem[k7];
            computeWrapDistance(k7, super.focusIndex, l);
            int l7 = item2.computeWidth(l4, l4, k) >> 1;
            item2.computeHeight(l4, l4, k);
            if(k7 != super.focusIndex)
                l7 = l7 * sideScalePercent / 100;
            // Converts each centre to a left edge using half the item's width, scaled for side
            // items.
            item2.x = itemPositions[k7] - l7;
        }

        if(pendingFocus != null)
        {
            // A focus deferred before layout is entered now that slots exist.
            enterItem(super.focusIndex, super.focusedItem, pendingFocusOffset, pendingFocus);
            super.focusedItem.x = itemPositions[super.focusIndex] - (super.focusedItem.computeWidth(l4, l4, k) >> 1);
            pendingFocus = null;
        }
        super.width = l4;
        // Height is the tallest item plus the title's measured height.
        super.height = titleLabel != null ? j3 + titleLabel.measureHeight(l4, l4, k) : j3;
        if(!super.active)
            AnimationLoop.addListener(container);
    }

    protected final void exitFocus(AttributeSet attributeset)
    {
        super.exitFocus(attributeset);
        AnimationLoop.addListener(owner);
    }

    public final void enterFocus(AttributeSet attributeset, int i)
    {
        super.enterFocus(attributeset, i);
        AnimationLoop.removeListener(owner);
    }

    public final AttributeSet enterItem(int i, Item item, int j, AttributeSet attributeset)
    {
        // Before layout there are no slots, so the focus is stored and layoutItems applies it.
        if(itemPositions == null || itemPositions.length != super.owner.getItemCount())
        {
            pendingFocus = attributeset;
            pendingFocusOffset = j;
            super.focusIndex = i;
            super.focusedItem = item;
            return item.getStyle();
        }
        // Item l takes slot l + k, wrapped; e.g. 5 items, frontIndex 2 and new focus 3 give k =
        // -1, so item 3 gets slot 2, the middle.
        int k = frontIndex - i;
        Item aitem[] = super.owner.getItems();
        int ai[];
        int ai1[];
        int ai2[];
        if(targetPositions != null && targetPositions.length == aitem.length)
        {
            ai = targetPositions;
            ai1 = targetAlphas;
            ai2 = currentAlphas;
        } else
        {
            ai = new int[aitem.length];
            ai1 = new int[aitem.length];
            ai2 = new int[aitem.length];
        }
        if(itemPositions.length != ai.length)
            return item.getStyle();
        for(int l = 0; l < aitem.length; l++)
        {
            int j1;
            if((j1 = l + k) < 0)
                j1 = aitem.length + j1;
            else
            if(j1 >= aitem.length)
                j1 -= aitem.length;
            ai[l] = itemPositions[j1];
            j1 = computeWrapDistance(l, i, aitem.length);
            // The focus gets 255, and others fade linearly over half the ring; e.g. with 5 items,
            // distance 1 gives 200 - 80*1/2 = 160 and distance 2 gives 120.
            ai1[l] = j1 != 0 ? nearAlpha - (nearAlpha - farAlpha) * j1 / (aitem.length >> 1) : 255;
            // Every current alpha restarts at farAlpha, so each item fades toward its target from
            // there.
            ai2[l] = farAlpha;
        }

        targetPositions = ai;
        targetAlphas = ai1;
        currentAlphas = ai2;
        AttributeSet attributeset1;
        if(!item.focused)
            attributeset1 = super.enterItem(i, item, j, attributeset);
        else
            attributeset1 = item.getStyle();
        ItemPainter itempainter = item.background;
        // The focused item's background and border are detached and painted by paintChildren as
        // one box spanning the item and the title.
        item.background = null;
        backdrop = itempainter;
        LayoutBox2 layoutbox2 = item.border;
        item.border = null;
        frame = layoutbox2;
        if(showTitles && titleLabel != null)
        {
            titleLabel.setText(itemTitles[i]);
            if(titleLabel.getState() != item.getState())
                titleLabel.setCaption(AppUtil.styles[245]);
        }
        return attributeset1;
    }

    protected final void paintChildren(Container container, Item aitem[], int i, int j, int k, int l, int i1, int j1, int k1, int l1, ScaledGraphics scaledgraphics)
    {
        int i2 = 0;
        int j2 = l - k;
        if(showTitles && titleLabel != null)
            i2 = titleLabel.height - titleLabel.getLineGap();
        if(super.focusedItem != null && (backdrop != null || frame != null))
        {
            Item item = super.focusedItem;
            int k2 = 0;
            int l2 = 0;
            if(showTitles && titleLabel != null)
            {
                k2 = Math.max(item.width, titleLabel.computeWidth(j2, j2, super.containerHeight));
                l2 = item.height + titleLabel.height + i2;
            } else
            {
                k2 = item.width;
                l2 = item.height;
            }
            // The box is centred horizontally and is as wide as the wider of the item and the
            // title.
            int i3 = i + (j2 >> 1) - (k2 >> 1);
            if(backdrop != null)
                backdrop.paint(i3, j, k2, l2, scaledgraphics);
            if(frame != null)
                frame.paint(i3, j, k2, l2, scaledgraphics);
        }
        if(aitem.length == 0)
            return;
        // Side items are painted from the far ends inward and the focus last, so nearer items
        // overlap; e.g. 5 items with focus 0 paint 3, 4, then 2, 1, then 0.
        int j3 = aitem.length - 1 >> 1;
        int k3;
        if((k3 = super.focusIndex - j3) < 0)
            k3 += aitem.length;
        while(j3 > 0) 
        {
            Item item1 = aitem[k3];
            int j4 = i + item1.x;
            int k4 = j + item1.y;
            paintItem(item1, k3, j4, k4, j4, j4 + item1.width, i1, j1, k1, l1, scaledgraphics);
            j3--;
            k3++;
            if(k3 == aitem.length)
                k3 = 0;
        }
        int i4 = aitem.length >> 1;
        int l3 = (super.focusIndex + (aitem.length >> 1)) % aitem.length;
        while(i4 > 0) 
        {
            Item item2 = aitem[l3];
            int l4 = i + item2.x;
            int i5 = j + item2.y;
            paintItem(item2, l3, l4, i5, l4, l4 + item2.width, i1, j1, k1, l1, scaledgraphics);
            i4--;
            if(--l3 == -1)
                l3 = aitem.length - 1;
        }
        Item item3;
        if((item3 = super.focusedItem) != null)
        {
            int j5 = i + item3.x;
            int k5 = j + item3.y;
            paintItem(item3, super.focusIndex, j5, k5, j5, j5 + item3.width, i1, j1, k1, l1, scaledgraphics);
            if(showTitles && titleLabel != null)
            {
                int l5 = i + (j2 >> 1) - (titleLabel.computeWidth(j2, j2, super.containerHeight) >> 1);
                // The title sits at the bottom edge of this layout's height, centred across the
                // available width.
                int i6 = (j + height) - titleLabel.height;
                titleLabel.drawTitle(l5, i6, l5, l5 + titleLabel.width, scaledgraphics);
                return;
            }
        }
    }

    protected final void paintItem(Item item, int i, int j, int k, int l, int i1, int j1, int k1, 
            int l1, int i2, ScaledGraphics scaledgraphics)
    {
        int j2 = currentWidths[i];
        int k2 = currentHeights[i];
        // Only the focused item, once at full width with its alpha settled, is drawn by its own
        // paint code; all others draw their scaled pixels.
        if(i == super.focusIndex && j2 == baseWidths[i] && currentAlphas[i] == targetAlphas[i])
        {
            super.paintItem(item, i, j, k, l, i1, j1, k1, l1, i2, scaledgraphics);
            return;
        }
        int ai[] = scaledPixels[i];
        int l2;
        if(((l2 = item.getFlags()) & 0x30) == 48)
            k += maxItemHeight - k2 >> 1;
        else
        if((l2 & 0x20) == 32)
            k += maxItemHeight - k2;
        scaledgraphics.drawRGBPixels(ai, 0, j2, j, k, j2, k2, true);
    }

    protected final void applyAttributes(AttributeSet attributeset)
    {
        super.applyAttributes(attributeset);
    }

    public final void onHide()
    {
        super.onHide();
        synchronized(lock)
        {
            // Freed under lock; a null itemPositions makes the next layoutItems rebuild
            // everything.
            originalPixels = null;
            baseWidths = null;
            scaledPixels = null;
            currentWidths = null;
            currentHeights = null;
            itemPositions = null;
        }
    }

    public final boolean onPointerDragged(int i, int j)
    {
        if(j < 0 || j > height || i < 0 || i > width)
            return false;
        int k = i - dragStartX;
        if(super.owner.getItemCount() == 0)
            return false;
        int l;
        // The drag threshold is the width per item, halved when above 30; e.g. width 240 with 4
        // items gives 60, halved to 30 pixels.
        if((l = width / super.owner.getItemCount()) > 30)
            l >>>= 1;
        if(Math.abs(k) < l)
            return false;
        int i1 = dragIndex;
        // Dragging left selects the next item and dragging right the previous, wrapping; resetting
        // dragStartX makes each further threshold step once more.
        if(k < 0)
        {
            i1++;
            if(i1 >= super.owner.getItemCount())
                i1 = 0;
        } else
        {
            if(--i1 < 0)
                i1 = super.owner.getItemCount() - 1;
        }
        dragIndex = i1;
        dragStartX = i;
        super.owner.setSelectedIndex(i1);
        return true;
    }

    public final boolean onPointerPressed(int i, int j)
    {
        // With pointer motion, a press inside the bounds only records the drag start and current
        // focus, and it consumes the event.
        if(hasPointerEvents)
        {
            if(j < 0 || j > height || i < 0 || i > width)
            {
                return false;
            } else
            {
                dragStartX = i;
                dragIndex = super.focusIndex;
                return true;
            }
        } else
        {
            return super.onPointerPressed(i, j);
        }
    }

    private int minShiftStep;
    private int maxShiftStep;
    /**
     * Centre x each item animates toward, set by enterItem.
     */
    private int targetPositions[];
    /**
     * Centre slots computed at layout, arranged around the item that was focused then.
     */
    private int itemPositions[];
    private boolean showTitles;
    private boolean centerFirst;
    private String itemTitles[];
    private transient TextItem titleLabel;
    /**
     * Full-size snapshots, one per item, used as the source for every rescale.
     */
    private transient int originalPixels[][];
    private int baseWidths[];
    /**
     * Buffers that paintItem draws, rewritten by animate as widths and alphas change.
     */
    private transient int scaledPixels[][];
    private int currentWidths[];
    private int currentHeights[];
    private int sideScalePercent;
    private int nearAlpha;
    private int farAlpha;
    private int targetAlphas[];
    private int currentAlphas[];
    /**
     * The focus index at layout time; enterItem rotates slots by the distance from it.
     */
    private int frontIndex;
    private transient ItemPainter backdrop;
    private LayoutBox2 frame;
    private AttributeSet pendingFocus;
    private int pendingFocusOffset;
    private int centerItemWidth;
    private int maxItemHeight;
    private int dragStartX;
    private int dragIndex;
    private static boolean hasPointerEvents;
    private Object lock;
}
