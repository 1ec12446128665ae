/*
 * Shows a ChoiceGroup as one visible choice between left and right arrows. layoutItems takes the
 * group's selected index (0 when none), sizes the arrow columns from the images that
 * applyAttributes loads, and measures the current CheckboxItem. paintItems draws that item, and
 * draws an arrow only on a side where another choice exists. findNeighbor (keys 2 and 5) and
 * onPointerReleased step currentIndex and currentItem, select the new choice in the group and
 * invalidate the owner's layout so that layoutItems measures it again.
 */
import javax.microedition.lcdui.Image;

/**
 * 箭头选择器容器。
 * 
 * <p>继承自 FlowContainer，只显示 ChoiceGroup 中当前选中的 CheckboxItem，
 * 并在两侧绘制左/右导航箭头。按键或点击将选择向前/向后切换。</p>
 */
public final class ArrowSelector extends FlowContainer {
    private Image leftImage;
    private Image rightImage;
    /**
     * Column width for each arrow; it stays 10 unless an image is wider or both images are set.
     */
    private int sideWidth = 10;
    private int leftY;
    private int rightY;
    private int currentIndex;
    private transient CheckboxItem currentItem;
    private int rightX;

    public ArrowSelector() {
        autoScroll = false;
    }

    protected final void layoutItems(Item item, int x, int y, int width) {
        ChoiceGroup cg = (ChoiceGroup) item;
        int activeIndex = ((ChoiceGroup) cg).getSelectedIndex();
        if (activeIndex == -1) {
            activeIndex = 0;
        }
        ((Container) cg).selectedIndex = activeIndex;
        int h = 0;
        int maxH = 0;
        // maxH collects image widths and h collects image heights; the right image's height is
        // taken only when that image is also wider than the left one.
        if (leftImage != null) {
            maxH = leftImage.getWidth();
            h = leftImage.getHeight();
        }
        if ((rightImage != null) && (rightImage.getWidth() > maxH)) {
            maxH = rightImage.getWidth();
            if (rightImage.getHeight() > h) {
                h = rightImage.getHeight();
            }
        }
        // With both images the column equals the wider image, e.g. widths 8 and 6 give 8; with one
        // image the column only grows, so a 6-wide image keeps 10.
        if (rightImage != null && leftImage != null) {
            sideWidth = maxH;
        } else if (maxH > sideWidth) {
            sideWidth = maxH;
        }
        // + binds tighter than <<, so this is (sideWidth + itemGap) * 2, e.g. (10 + 2) * 2 = 24
        // for both columns.
        int offset = sideWidth + itemGap << 1;
        rightX = y - sideWidth;
        y -= offset;
        int cy = 0;
        if (activeIndex < cg.getItemCount()) {
            CheckboxItem i = (CheckboxItem) cg.getItem(activeIndex);
            i.hasIcons = false;
            cy = i.computeHeight(y, y, width);
            this.width = offset + i.computeWidth(y, y, width);
            scrollDirection = 3;
            currentItem = i;
            currentIndex = activeIndex;
        } else {
            scrollDirection = 0;
            if (isMirrored()) {
                this.width = offset + y;
            } else {
                this.width = offset + itemGap;
            }
        }
        if (cy > h) {
            height = cy;
        } else {
            height = h;
        }
        if (leftImage != null) {
            // Centers each arrow vertically, e.g. a height of 20 and an 8-high image give 6.
            leftY = (height - leftImage.getHeight()) / 2;
        }
        if (rightImage != null) {
            rightY = (height - rightImage.getHeight()) / 2;
        }
    }

    protected final void applyAttributes(AttributeSet attr) {
        super.applyAttributes(attr);
        // Attribute 57 gives the left image and 56 the right; a failed load keeps the previous
        // image.
        String url = attr.getString(57);
        if (url != null) {
            try {
                leftImage = AppUtil.loadImage(url, true);
            } catch (Exception e) {
            }
        }
        url = attr.getString(56);
        if (url != null) {
            try {
                rightImage = AppUtil.loadImage(url, true);
            } catch (Exception e) {
            }
        }
    }

    protected final void paintItems(Item item, int x, int y, int w, int h, ScaledGraphics g) {
        int innerX = sideWidth + itemGap;
        int innerW = w + sideWidth + itemGap;
        int innerH = h - innerX;
        if (currentItem != null) {
            currentItem.paintContent(x + innerX, y, innerW, innerH, g);
        }
        g.setColor2(0x000000);
        // left arrow
        if (currentIndex > 0) {
            int sx = x;
            if (sx >= innerH) {
                sx = innerH - (sideWidth << 1);
            }
            if (leftImage != null) {
                g.drawScaledImage(leftImage, sx, y + leftY, 20);
            } else {
                g.fillTriangle(sx, y + height / 2, sx + sideWidth, y, sx + sideWidth, y + height);
            }
        }
        // right arrow
        if (currentIndex < owner.getItemCount() - 1) {
            int sx = x + rightX;
            if (sx >= innerH) {
                sx = innerH;
            }
            if (rightImage != null) {
                g.drawScaledImage(rightImage, sx, y + rightY, 20);
            } else {
                g.fillTriangle(sx + sideWidth, y + height / 2, sx, y, sx, y + height);
            }
        }
    }

    /**
     * Key 2 steps back and key 5 steps forward; at either end, or for any other key, it returns
     * null and nothing changes. The old choice is unchecked and its state is copied to the new
     * one, e.g. index 0 with key 5 moves to 1.
     */
    protected final Item findNeighbor(int indexOffset, int key) {
        ChoiceGroup cg = (ChoiceGroup) owner;
        Item[] items = owner.getItems();
        if (currentItem == null) {
            currentIndex = cg.getSelectedIndex();
            // With nothing selected, the first choice is used, as in layoutItems.
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            currentItem = (CheckboxItem) items[currentIndex];
        }
        CheckboxItem prev = currentItem;
        if (key == 2 && currentIndex > 0) {
            currentItem.setChecked(false);
            currentIndex--;
            currentItem = (CheckboxItem) items[currentIndex];
            currentItem.copyStateFrom(prev);
            cg.setItemSelected(currentIndex, true);
            owner.invalidateLayout();
            return currentItem;
        }
        if (key == 5 && currentIndex < items.length - 1) {
            currentItem.setChecked(false);
            currentIndex++;
            currentItem = (CheckboxItem) items[currentIndex];
            currentItem.copyStateFrom(prev);
            cg.setItemSelected(currentIndex, true);
            owner.invalidateLayout();
            return currentItem;
        }
        return null;
    }

    /**
     * A press only claims points inside the owner; the selection changes on release.
     */
    public final boolean onPointerPressed(int x, int y) {
        boolean inside = owner.containsLocal(x, y);
        if (!inside) {
            return false;
        }
        return true;
    }

    public final boolean onPointerReleased(int x, int y) {
        boolean inside = owner.containsLocal(x, y);
        if (!inside) {
            return false;
        }
        // x becomes owner-relative for the half test. A forward step wraps past the end, e.g.
        // index 2 of 3 goes to 0. currentItem must already have been set by layoutItems or
        // findNeighbor.
        x -= owner.getAbsoluteX();
        Item[] items = owner.getItems();
        currentItem.setChecked(false);
        int index = currentIndex;
        // 点击左半部分向前切换，否则向后切换
        boolean left = index > 0 && x < width / 2;
        if (left) {
            currentIndex--;
            if (currentIndex < 0) {
                currentIndex = items.length - 1;
            }
        } else {
            currentIndex = (currentIndex + 1) % items.length;
        }
        currentItem = (CheckboxItem) items[currentIndex];
        ((ChoiceGroup) owner).setItemSelected(currentIndex, true);
        owner.focusItem(currentIndex, currentItem, 0, true);
        owner.invalidateLayout();
        return true;
    }

    protected final void exitFocus(AttributeSet attr) {
        super.exitFocus(attr);
    }

    protected final boolean acceptsItem(Item item) {
        return item instanceof ChoiceGroup;
    }
}
