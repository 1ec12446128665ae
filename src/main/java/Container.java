/**
 * A focusable, scrollable container of items. Layout, painting and focus movement between the
 * children are handed to the container's view, a FlowContainer that comes from the style or is
 * created with the default single-column flow. The container keeps the child list, the focused
 * child and the vertical scroll position, and passes keys and pointer events to its children.
 * <p>
 * Children are placed in the content box of the container: a child's x and y are relative to the
 * content origin, and its width and height include its own margins, borders and padding. The
 * scroll position is 0 or negative and moves every child up by that amount.
 */
public class Container extends Item {
    /** The view that lays out, paints and navigates the children. */
    public FlowContainer view;
    /** The children in order. */
    public ObjectList items = new ObjectList();
    /** Index of the focused child, or -1 when no child has the focus. */
    public int selectedIndex = -1;
    /** The focused child, or null. */
    public Item focusedItem;
    /** The style the focused child had before it took the focus; restored on defocus. */
    protected AttributeSet focusedItemStyle;
    /** Index focused when the container is shown with no selection; -1 means the first focusable. */
    public int defaultIndex = -1;
    /** When set, the first focusable child (or defaultIndex) takes the focus when shown or added. */
    protected boolean focusFirst;
    /** Whether focus movement wraps from the last child to the first and back. */
    public boolean cyclic;
    /** Current vertical scroll position, 0 or negative. */
    public int scrollOffset;
    /** Scroll position that smooth scrolling is moving towards. */
    protected int pendingScroll;
    /** Height of the visible window, or -1 when the container does not scroll by itself. */
    protected int viewportHeight = -1;
    /** Last pointer position, for drag scrolling. */
    private int pointerY;
    /** The child that took the current pointer press; the drag and release go to it. */
    public Item lastItem;
    /** Whether the pointer moved since it was pressed, and where it was pressed. */
    protected boolean dragging;
    protected int pressY;
    /** Key code of the direction key being handled, passed to the view's navigation. */
    private int navigationKey;
    /** Whether the children form a row, so that left and right move the focus. */
    public boolean horizontal;
    /** Whether a focus change scrolls the focused child into view. */
    public boolean autoScroll = true;
    /**
     * Size of the whole document a page shows, which its view scrolls over (DocumentView reads
     * them through its owner, typed Container).
     */
    public int documentWidth;
    public int documentHeight;

    public Container(boolean focusFirst) {
        this((String)null, focusFirst, (AttributeSet)null, -1);
    }

    public Container(boolean focusFirst, AttributeSet style) {
        this((String)null, focusFirst, style, -1);
    }

    /**
     * @param label        the label shown with the container, or null
     * @param focusFirst   whether the first focusable child takes the focus by itself
     * @param style        the style, or null
     * @param defaultIndex the child focused first, or -1 for the first focusable one
     */
    public Container(String label, boolean focusFirst, AttributeSet style, int defaultIndex) {
        super(label, 0, 0, style);
        this.focusFirst = focusFirst;
        this.defaultIndex = defaultIndex;
        // Wrapping focus movement is on by default only for containers that focus their first
        // child by themselves.
        this.cyclic = focusFirst;
    }

    // ------------------------------------------------------------------ the view

    /**
     * A FlowContainer named by the style becomes the view of this container instead of a
     * behaviour; other behaviours are handled as for any item.
     */
    protected AnimatedWidget createBehavior(AnimatedWidget prototype, AttributeSet style) {
        if (prototype instanceof FlowContainer) {
            // A new view is made only when the class differs, so a style naming the same view
            // class keeps the current view and its state.
            if (this.view == null || this.view.getClass() != prototype.getClass()) {
                try {
                    this.setView((FlowContainer)prototype.getClass().newInstance());
                } catch (Exception e) {
                    // keep the current view
                }
            }

            // The view is installed in place of a behaviour, so the behaviour stays as it was.
            return this.behavior;
        }

        return super.createBehavior(prototype, style);
    }

    /**
     * Makes the given view lay out and paint this container. The old view is released.
     */
    public void setView(FlowContainer view) {
        if (this.view == view) {
            return;
        }

        if (this.view != null) {
            this.view.release();
        }

        this.view = view;
        if (view != null) {
            view.owner = this;
            // The new view starts with the container's current focus.
            view.focusIndex = this.selectedIndex;
            view.focusedItem = this.focusedItem;
            if (this.style != null) {
                view.applyAttributes(this.style);
            }

            // A container that is not shown yet shows the view later, in onShow.
            if (this.attached) {
                view.show();
            }
        }

        this.layoutValid = false;
    }

    /**
     * The view, created with the default flow layout when the style named none.
     */
    public final FlowContainer getView() {
        if (this.view == null) {
            this.setView(new FlowContainer());
        }

        return this.view;
    }

    public void applyStyle(AttributeSet style) {
        super.applyStyle(style);
        if (this.view != null) {
            this.view.applyAttributes(style);
        }
    }

    // ------------------------------------------------------------------ the children

    /**
     * The children as an array; changing the array does not change the container.
     */
    public final Item[] getItems() {
        Item[] array = new Item[this.items.size];
        if (array.length > 0) {
            this.items.toArray(array);
        }

        return array;
    }

    public final int getItemCount() {
        return this.items.size;
    }

    public Item getItem(int index) {
        return (Item)this.items.get(index);
    }

    public final int indexOf(Item item) {
        if (item == null) {
            return -1;
        }

        return this.items.indexOf(item);
    }

    public final boolean contains(Item item) {
        return item != null && this.items.contains(item);
    }

    public final Item getSelectedItem() {
        return this.focusedItem;
    }

    /**
     * Where the content starts in the visible window: the distance from the top of the container
     * to its content (margin, border, padding, a label above) moved by the scroll position. The
     * view refuses to move the focus forward to a child that would start below the window, so
     * the container scrolls towards it first.
     */
    public final int getPadding() {
        // Example: contentOffsetY 10 and a scroll target of -40 give -30.
        return this.contentOffsetY + this.pendingScroll;
    }

    /**
     * Adds the item at the end.
     */
    public void add(Item item) {
        this.insert(this.items.size, item, (AttributeSet)null);
    }

    /**
     * Adds the item at the end and gives it the style when the style is not null.
     */
    public void add(Item item, AttributeSet style) {
        this.insert(this.items.size, item, style);
    }

    public void insert(int index, Item item) {
        this.insert(index, item, (AttributeSet)null);
    }

    /**
     * Inserts the item before the child at index. The focus stays on the same child, so the
     * selected index moves up when the new item goes before it.
     */
    public void insert(int index, Item item, AttributeSet style) {
        if (style != null) {
            item.applyStyle(style);
        }

        item.parent = this;
        // Done before the child is added, so a container with an interactive child becomes
        // interactive itself. The state is never lowered again when children go.
        this.takeState(item);
        this.items.insert(index, item);
        // Example: with child 2 focused, inserting at 1 or at 2 makes the focused index 3. A
        // selection of -1 is left as it is.
        if (this.selectedIndex >= index && this.selectedIndex != -1) {
            ++this.selectedIndex;
            this.syncView();
        }

        if (this.attached) {
            item.onShow();
        }

        // The new child is focused only when nothing has the focus yet and the container is shown.
        if (this.focusFirst && this.selectedIndex == -1 && this.attached && this.canFocus(item)) {
            this.focusItem(index, item, 0, false);
        }

        this.childrenChanged();
    }

    /**
     * Replaces the child at index and returns the old child. The new child keeps the focus when
     * the old one had it.
     */
    public Item set(int index, Item item, AttributeSet style) {
        if (style != null) {
            item.applyStyle(style);
        }

        item.parent = this;
        this.takeState(item);
        Item old = (Item)this.items.set(index, item);
        if (old != item) {
            if (old != null) {
                if (this.attached) {
                    old.onHide();
                }

                if (old.parent == this) {
                    old.parent = null;
                }
            }

            if (this.attached) {
                item.onShow();
            }

            if (index == this.selectedIndex) {
                if (old != null && old.focused) {
                    old.releaseFocus(this.focusedItemStyle);
                }

                // Cleared first, so focusItem sees a change of child and does not release the old
                // child a second time.
                this.focusedItem = null;
                this.selectedIndex = -1;
                if (this.canFocus(item)) {
                    this.focusItem(index, item, 0, false);
                } else {
                    this.syncView();
                }
            }
        }

        this.childrenChanged();
        return old;
    }

    /**
     * Removes the child at index and returns it. When it had the focus, the focus moves to the
     * next focusable child, or the one before it.
     */
    public Item remove(int index) {
        Item item = (Item)this.items.get(index);
        // The focus moves before the child is removed, while the indexes still match the elements.
        if (index == this.selectedIndex) {
            if (!this.moveFocusFrom(index)) {
                this.setSelectedIndex(-1);
            }
        }

        this.items.remove(index);
        // Example: with child 4 focused, removing child 2 makes the focused index 3. This also
        // covers moveFocusFrom having picked a child after the removed one.
        if (this.selectedIndex > index) {
            --this.selectedIndex;
            this.syncView();
        }

        if (this.attached) {
            item.onHide();
        }

        if (item.parent == this) {
            item.parent = null;
        }

        this.childrenChanged();
        return item;
    }

    /**
     * Puts wrapper under child. A plain container has nothing to put it in; ImageTabBar puts it
     * in the child's panel.
     */
    public void wrapChild(Item child, Item wrapper) {
    }

    /**
     * Removes the last child; an empty container stays empty.
     */
    public void pop() {
        if (this.items.size > 0) {
            this.remove(this.items.size - 1);
        }
    }

    /**
     * Removes the item when it is a child of this container.
     *
     * @return whether it was a child
     */
    public boolean remove(Item item) {
        int index = this.indexOf(item);
        if (index == -1) {
            return false;
        }

        this.remove(index);
        return true;
    }

    /**
     * Removes all children, drops the focus and scrolls back to the top.
     */
    public void clear() {
        if (this.focusedItem != null && this.focusedItem.focused) {
            this.focusedItem.releaseFocus(this.focusedItemStyle);
        }

        this.focusedItem = null;
        this.focusedItemStyle = null;
        this.selectedIndex = -1;
        // The backing array may be longer than the list, so the loop runs only to size.
        Object[] elements = this.items.elements;
        for (int i = 0; i < this.items.size; ++i) {
            Item item = (Item)elements[i];
            if (this.attached) {
                item.onHide();
            }

            if (item.parent == this) {
                item.parent = null;
            }
        }

        this.items.clear();
        // Both the current position and the target go to 0, so no scroll animation continues after
        // clearing.
        this.scrollOffset = 0;
        this.pendingScroll = 0;
        this.syncView();
        this.childrenChanged();
    }

    /**
     * Replaces all children with the items of the list.
     */
    public void setItems(ObjectList list) {
        this.clear();
        for (int i = 0; i < list.size; ++i) {
            this.add((Item)list.get(i));
        }
    }

    /**
     * The image path as the children of this container see it. A container passes the question
     * on to its own container; the outermost one leaves the path as it is.
     */
    public String resolvePath(String path, Item child) {
        if (this.parent instanceof Container) {
            return ((Container)this.parent).resolvePath(path, this);
        }

        return path;
    }

    private void childrenChanged() {
        // When the layout is already pending, a repaint is enough.
        if (this.layoutValid) {
            this.invalidateLayout();
        } else {
            this.requestRepaint();
        }
    }

    /**
     * A container with an interactive child is interactive itself, so the focus can enter it
     * from its own container (a screen may set the state back to 0 to keep a list out of reach).
     */
    private void takeState(Item item) {
        if (this.state == 0 && item.state != 0) {
            this.state = 3;
        }
    }

    // ------------------------------------------------------------------ focus

    /**
     * Whether the item can take the focus: it is shown and interactive.
     */
    protected boolean canFocus(Item item) {
        return item != null && item.isVisible() && item.isInteractive();
    }

    public final int getFocusIndex() {
        return this.selectedIndex;
    }

    /**
     * Focuses the child at index; -1 takes the focus away from all children.
     */
    public void setSelectedIndex(int index) {
        if (index < 0 || index >= this.items.size) {
            if (this.focusedItem != null && this.focusedItem.focused) {
                this.focusedItem.releaseFocus(this.focusedItemStyle);
            }

            this.focusedItem = null;
            this.focusedItemStyle = null;
            this.selectedIndex = -1;
            this.syncView();
            this.requestRepaint();
            return;
        }

        // Moving to a later index counts as down (6), to an earlier one as up (1), and to the same
        // one as 0. The child is focused even when it is not interactive.
        int direction = index > this.selectedIndex ? 6 : (index < this.selectedIndex ? 1 : 0);
        this.focusItem(index, this.getItem(index), direction, true);
    }

    /**
     * Moves the focus to the given child. The previous child gets its own style back, the new
     * one takes its focus style, and the container scrolls so that the child is visible.
     *
     * @param index     the index of the child
     * @param item      the child, or null to take it from index
     * @param direction the game action that moved the focus (1 up, 6 down, 2 left, 5 right), 0
     *                  when it was set directly
     * @param force     focus the child even when it is not interactive
     */
    public void focusItem(int index, Item item, int direction, boolean force) {
        if (item == null) {
            if (index < 0 || index >= this.items.size) {
                this.setSelectedIndex(-1);
                return;
            }

            item = this.getItem(index);
        }

        if (!force && !this.canFocus(item)) {
            return;
        }

        Item old = this.focusedItem;
        // A child that already has the focus is not asked again, so the saved style it gets back
        // on release is kept.
        if (old != item) {
            if (old != null && old.focused) {
                old.releaseFocus(this.focusedItemStyle);
            }

            // requestFocus returns the style the child had before, which is given back when the
            // child loses the focus.
            this.focusedItemStyle = item.requestFocus((AttributeSet)null, direction);
        } else if (!item.focused) {
            this.focusedItemStyle = item.requestFocus((AttributeSet)null, direction);
        }

        this.selectedIndex = index;
        this.focusedItem = item;
        this.syncView();
        // Before layout, the children's positions are unknown, so nothing is scrolled.
        if (this.layoutValid && this.autoScroll) {
            this.scrollTo(direction, item, true);
        }

        this.requestRepaint();
    }

    /**
     * Gives the focus to the item. A child of this container is focused here; for any other
     * item, this container gives up its own focused child and the item's container focuses it.
     */
    public void focusItem(Item item) {
        int index = this.indexOf(item);
        if (index != -1) {
            this.focusItem(index, item, 0, true);
            return;
        }

        this.setSelectedIndex(-1);
        // The parent check keeps a parent that does not list the item from calling back into
        // itself.
        if (item != null && item.parent != this && item.parent instanceof Container) {
            ((Container)item.parent).focusItem(item);
        }
    }

    /**
     * Moves the focus away from the child at index: to the next focusable child after it, or the
     * last focusable one before it.
     *
     * @return whether another child took the focus
     */
    public boolean moveFocusFrom(int index) {
        Object[] elements = this.items.elements;
        for (int i = index + 1; i < this.items.size; ++i) {
            if (this.canFocus((Item)elements[i])) {
                // The search goes forward first, as a move down, and then backwards, as a move up.
                this.focusItem(i, (Item)elements[i], 6, false);
                return true;
            }
        }

        for (int i = index - 1; i >= 0; --i) {
            // Guards against an index past the end when the list is shorter than the starting
            // index.
            if (i < this.items.size && this.canFocus((Item)elements[i])) {
                this.focusItem(i, (Item)elements[i], 1, false);
                return true;
            }
        }

        return false;
    }

    /**
     * Focuses the child at index again, or the nearest focusable child when that one cannot
     * take the focus.
     */
    public void restoreFocus(int index) {
        if (index < 0 || index >= this.items.size) {
            return;
        }

        Item item = this.getItem(index);
        if (this.canFocus(item)) {
            this.focusItem(index, item, 0, false);
        } else if (!this.moveFocusFrom(index)) {
            this.setSelectedIndex(-1);
        }
    }

    /**
     * Focuses the first focusable child, searching from the end when direction is up (1).
     *
     * @return whether a child took the focus
     */
    protected boolean focusFirstItem(int direction) {
        Object[] elements = this.items.elements;
        int count = this.items.size;
        // A focusable defaultIndex wins over the search direction.
        if (this.defaultIndex >= 0 && this.defaultIndex < count && this.canFocus((Item)elements[this.defaultIndex])) {
            this.focusItem(this.defaultIndex, (Item)elements[this.defaultIndex], direction, false);
            return true;
        }

        for (int i = 0; i < count; ++i) {
            // When coming from below (up, 1), the search runs from the last child.
            int index = direction == 1 ? count - 1 - i : i;
            if (this.canFocus((Item)elements[index])) {
                this.focusItem(index, (Item)elements[index], direction, false);
                return true;
            }
        }

        return false;
    }

    /**
     * Called when the view moved its own focus index; the focused child follows it.
     */
    public void onFocusIndexChanged(int index) {
        // Only focusedItem follows the view. selectedIndex and the styles are not touched.
        if (index >= 0 && index < this.items.size) {
            this.focusedItem = this.getItem(index);
        } else {
            this.focusedItem = null;
        }
    }

    private void syncView() {
        if (this.view != null) {
            this.view.focusIndex = this.selectedIndex;
            this.view.focusedItem = this.focusedItem;
        }
    }

    /**
     * Taking the focus as a child of another container focuses the first focusable child, or
     * the last one when the focus came from below.
     */
    public AttributeSet requestFocus(AttributeSet style, int direction) {
        AttributeSet previous = super.requestFocus(style, direction);
        this.active = true;
        if (this.view != null) {
            this.view.enterFocus(style, direction);
        }

        if (this.focusedItem == null) {
            this.focusFirstItem(direction);
        } else if (!this.focusedItem.focused) {
            this.focusItem(this.selectedIndex, this.focusedItem, direction, true);
        }

        return previous;
    }

    /**
     * Losing the focus also takes it from the focused child.
     */
    public void releaseFocus(AttributeSet style) {
        if (this.focusedItem != null && this.focusedItem.focused) {
            this.focusedItem.releaseFocus(this.focusedItemStyle);
        }

        // Because the child is forgotten, the next requestFocus starts again with focusFirstItem.
        this.focusedItem = null;
        this.focusedItemStyle = null;
        this.selectedIndex = -1;
        this.active = false;
        this.syncView();
        if (this.view != null) {
            this.view.exitFocus(style);
        }

        super.releaseFocus(style);
    }

    // ------------------------------------------------------------------ scrolling

    /**
     * The scroll position the container is at or moving to, 0 or negative.
     */
    public final int getScrollOffset() {
        // This is the target position, not the position the animation has reached.
        return this.pendingScroll;
    }

    public final void scrollTo(int offset) {
        this.scrollTo(offset, true);
    }

    /**
     * Scrolls to the given position, limited so that the content does not leave a gap at the
     * top or bottom of the visible window.
     *
     * @param animate move there step by step instead of at once
     */
    public void scrollTo(int offset, boolean animate) {
        offset = this.clampScroll(offset);
        // When animated, only the target is set, and update moves scrollOffset towards it tick by
        // tick.
        this.pendingScroll = offset;
        if (!animate) {
            this.scrollOffset = offset;
        }

        this.requestRepaint();
    }

    /**
     * Scrolls so that the item is visible: a child of this container, or an item nested deeper
     * inside one. For this container itself, its own container is asked to show it.
     *
     * @param direction the game action of the move that asked for it, or 0
     * @param item      the item to show
     * @param force     scroll even when the item is already partly visible
     * @return whether a container scrolled
     */
    public boolean scrollTo(int direction, Item item, boolean force) {
        if (item == null) {
            return false;
        }

        if (item == this) {
            if (this.parent instanceof Container) {
                return ((Container)this.parent).scrollTo(direction, this, force);
            }

            return false;
        }

        int left = 0;
        int top = 0;
        Item cursor = item;
        // Walks up from the item, adding each parent's content offset and, for inner containers,
        // their scroll, until the area is in this container's coordinates. An item not inside this
        // container gives false.
        while (cursor.parent != this) {
            Item outer = cursor.parent;
            if (outer == null) {
                return false;
            }

            left += cursor.x + outer.contentOffsetX;
            top += cursor.y + outer.contentOffsetY;
            if (outer instanceof Container) {
                // Only inner containers' scroll is added. This container's own scroll is applied
                // in navigate, through pendingScroll.
                top += ((Container)outer).scrollOffset;
            }

            cursor = outer;
        }

        left += this.contentOffsetX + cursor.x;
        top += this.contentOffsetY + cursor.y;
        return this.navigate(left, top, item.width, item.height, direction, force);
    }

    /**
     * Scrolls so that the area is visible. The area is given relative to this container's top
     * left, without scrolling. An area taller than the visible window shows its top. A container
     * without a visible window of its own asks its own container.
     *
     * @param direction the game action of the move that asked for it, or 0
     * @param force     scroll even when the area is already partly visible
     * @return whether a container scrolled
     */
    protected boolean navigate(int x, int y, int width, int height, int direction, boolean force) {
        if (this.viewportHeight > 0) {
            int target = this.pendingScroll;
            // Positions in the window are y + target. Example: y 300, height 40, window 200 and
            // target 0 put the area below, and the target becomes 200 - 340 = -140.
            boolean above = y + target < 0;
            boolean below = y + height + target > this.viewportHeight;
            if (!above && !below) {
                return false;
            }

            // Without force, an area that overlaps the window at all stays where it is.
            if (!force && y + height + target > 0 && y + target < this.viewportHeight) {
                return false;
            }

            if (below) {
                target = this.viewportHeight - (y + height);
            }

            // The top wins over the bottom. Example: y 300, height 250 and window 200 first give
            // -350, where the top would be above the window, so the target becomes -300.
            if (y + target < 0) {
                target = -y;
            }

            target = this.clampScroll(target);
            if (target == this.pendingScroll) {
                return false;
            }

            // A container that is not shown jumps straight there instead of animating.
            this.scrollTo(target, this.attached);
            return true;
        }

        if (this.parent instanceof Container) {
            Container outer = (Container)this.parent;
            // Without a window of its own, the area is moved into the outer container's
            // coordinates and that container scrolls.
            return outer.navigate(outer.contentOffsetX + this.x + x, outer.contentOffsetY + this.y + y, width, height, direction, force);
        }

        return false;
    }

    /**
     * Sets the height of the visible window; a content taller than it can be scrolled.
     */
    public void setViewportHeight(int height) {
        this.viewportHeight = height;
        // A smaller window can leave the current target outside the new limits.
        int offset = this.clampScroll(this.pendingScroll);
        if (offset != this.pendingScroll) {
            this.scrollTo(offset, false);
        }

        if (this.focusedItem != null && this.layoutValid) {
            this.scrollTo(0, this.focusedItem, true);
        }
    }

    public final int getViewportHeight() {
        return this.viewportHeight;
    }

    private int clampScroll(int offset) {
        int min = 0;
        // A maximum height (Item.layout) cuts the container's height, not its children's: they
        // scroll to their end.
        int extent = Math.max(this.height, this.contentOffsetY + this.layoutHeight);
        // Example: extent 500 and window 200 give min -300, so the offset stays within -300 to 0.
        if (this.viewportHeight > 0 && extent > this.viewportHeight) {
            min = this.viewportHeight - extent;
        }

        if (offset < min) {
            offset = min;
        }

        if (offset > 0) {
            offset = 0;
        }

        return offset;
    }

    /**
     * Scrolls the visible window by one step in the direction of the game action, when the
     * content reaches beyond the window there.
     *
     * @return whether the container scrolled
     */
    protected boolean scrollStep(int direction) {
        // No step is taken unless the container's height is taller than the window.
        if (this.viewportHeight <= 0 || this.height <= this.viewportHeight) {
            return false;
        }

        // Example: a window of 200 steps by 66 pixels.
        int step = this.viewportHeight / 3;
        if (step < 1) {
            step = 1;
        }

        int target = this.pendingScroll;
        if (direction == 6) {
            target -= step;
        } else if (direction == 1) {
            target += step;
        } else {
            return false;
        }

        target = this.clampScroll(target);
        if (target == this.pendingScroll) {
            return false;
        }

        this.scrollTo(target, true);
        return true;
    }

    // ------------------------------------------------------------------ layout and painting

    /**
     * The view places the children and reports the content size. A container that focuses its
     * first child by itself does so once it is shown. The scroll position is brought within the
     * new limits when the container is next painted.
     */
    protected void layoutContent(int pass, int availWidth, int availHeight) {
        FlowContainer view = this.getView();
        view.owner = this;
        this.syncView();
        view.layout(this, pass, availWidth, availHeight);
        this.layoutWidth = view.width;
        this.layoutHeight = view.height;
        if (this.focusFirst && this.focusedItem == null && this.attached) {
            this.focusFirstItem(0);
        }
    }

    /**
     * Paints the children through the view, moved up by the scroll position. With a visible
     * window of its own, the container paints only inside it.
     */
    public void drawSelf(int x, int y, int left, int right, ScaledGraphics g) {
        if (this.items.size == 0) {
            return;
        }

        if (this.layoutValid) {
            // A new layout may have shortened the content, so both positions are brought within
            // the limits before painting.
            int offset = this.clampScroll(this.scrollOffset);
            if (offset != this.scrollOffset) {
                this.scrollOffset = offset;
                this.pendingScroll = this.clampScroll(this.pendingScroll);
            }
        }

        FlowContainer view = this.getView();
        if (this.viewportHeight > 0) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // y is the content origin. The window starts contentOffsetY above it, at the
            // container's top.
            int top = y - this.contentOffsetY;
            g.clipRect(clipX, top, clipWidth, this.viewportHeight);
            view.paintItems(this, x, y + this.scrollOffset, left, right, g);
            // The clip is restored, so the items painted after this container are not cut.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            view.paintItems(this, x, y + this.scrollOffset, left, right, g);
        }
    }

    /**
     * Moves the scroll position towards its target, a third of the way and at least one pixel
     * per tick, and passes the tick on to the view and the children.
     */
    public void update(long timeMillis, Bounds bounds) {
        super.update(timeMillis, bounds);
        int current = this.scrollOffset;
        int target = this.pendingScroll;
        if (current != target) {
            // Java integer division truncates, and the extra pixel always makes progress. Example:
            // from 0 towards -100 the steps are -34 and then -23, reaching -34 and then -57.
            int step = (target - current) / 3 + (target > current ? 1 : -1);
            int next = current + step;
            // The step never goes past the target.
            if (step > 0 && next > target || step < 0 && next < target) {
                next = target;
            }

            this.scrollOffset = next;
            int visible = this.viewportHeight > 0 ? this.viewportHeight : this.height;
            // Only the visible window is marked for repainting, not the whole content.
            bounds.include(this.getAbsoluteX(), this.getAbsoluteY(), this.width, visible);
            // The start page (BaseScreen.paint) repaints only the parts flagged: 2 the content,
            // 512 the scroll bar.
            BaseScreen.dirtyFlags |= 514;
        }

        if (this.view != null) {
            this.view.animate(timeMillis, bounds);
        }

        Object[] elements = this.items.elements;
        for (int i = 0; i < this.items.size; ++i) {
            ((Item)elements[i]).update(timeMillis, bounds);
        }
    }

    /**
     * The new screen size is passed on to the children.
     */
    public void setScreenSize(int width, int height) {
        super.setScreenSize(width, height);
        Object[] elements = this.items.elements;
        for (int i = 0; i < this.items.size; ++i) {
            ((Item)elements[i]).setScreenSize(width, height);
        }

        this.layoutValid = false;
    }

    protected void onShow() {
        super.onShow();
        FlowContainer view = this.getView();
        view.show();
        Object[] elements = this.items.elements;
        for (int i = 0; i < this.items.size; ++i) {
            ((Item)elements[i]).onShow();
        }

        if (this.focusFirst && this.focusedItem == null) {
            this.focusFirstItem(0);
        }
    }

    protected void onHide() {
        super.onHide();
        Object[] elements = this.items.elements;
        for (int i = 0; i < this.items.size; ++i) {
            ((Item)elements[i]).onHide();
        }

        if (this.view != null) {
            this.view.onHide();
        }
    }

    public void releaseResources() {
        super.releaseResources();
        Object[] elements = this.items.elements;
        for (int i = 0; i < this.items.size; ++i) {
            ((Item)elements[i]).releaseResources();
        }

        if (this.view != null) {
            this.view.release();
        }
    }

    public void destroy() {
        // The loop runs over a copy of the children, not over the list itself.
        Item[] children = this.getItems();
        for (int i = 0; i < children.length; ++i) {
            children[i].destroy();
        }

        this.items.clear();
        this.focusedItem = null;
        this.selectedIndex = -1;
        if (this.view != null) {
            this.view.destroy();
            this.view = null;
        }

        super.destroy();
    }

    // ------------------------------------------------------------------ keys

    /**
     * The focused child gets the key first. A direction key it does not use moves the focus
     * through the view, and when no other child can take it, scrolls the visible window.
     */
    public boolean handlePress(int keyCode, int action) {
        Item focused = this.focusedItem;
        if (focused != null && focused.keyPressed(keyCode, action)) {
            return true;
        }

        if (this.moveByKey(keyCode, action)) {
            return true;
        }

        return super.handlePress(keyCode, action);
    }

    /**
     * A repeated key goes to the focused child first; otherwise it keeps moving the focus or
     * scrolling.
     */
    protected boolean handleInput(int keyCode, int action) {
        Item focused = this.focusedItem;
        if (focused != null && focused.handleInput(keyCode, action)) {
            return true;
        }

        return this.moveByKey(keyCode, action);
    }

    /**
     * A direction key moves the focus, or scrolls when no other child can take it.
     */
    private boolean moveByKey(int keyCode, int action) {
        if (action == 1 || action == 6 || action == 2 || action == 5) {
            // navigationKey holds the key only while handleNavigation runs, for the view's
            // findNeighbor to read. It is 0 at all other times.
            this.navigationKey = keyCode;
            // Down and right count as forward.
            boolean moved = this.handleNavigation(action == 6 || action == 5, action);
            this.navigationKey = 0;
            if (moved) {
                return true;
            }

            // Scrolling is used only when no child could take the focus.
            if (this.scrollStep(action)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves the focus to the neighbouring child in the given direction: the view picks it (the
     * next or previous one in a flow, the cell beside or below in a grid). In a horizontal
     * container left and right also step through the children when the view has no move.
     *
     * @param forward   whether the move goes towards later children
     * @param direction the game action (1 up, 6 down, 2 left, 5 right); 0 means down when forward
     *                  and up otherwise
     * @return whether another child took the focus
     */
    public boolean handleNavigation(boolean forward, int direction) {
        if (this.items.size == 0) {
            return false;
        }

        if (direction == 0) {
            direction = forward ? 6 : 1;
        }

        FlowContainer view = this.getView();
        view.owner = this;
        this.syncView();
        // A neighbour returned by the view counts as a focus move.
        if (view.findNeighbor(this.navigationKey, direction) != null) {
            return true;
        }

        if (this.horizontal && (direction == 2 || direction == 5)) {
            Object[] elements = this.items.elements;
            int count = this.items.size;
            // With no selection (-1), forward starts at 0. Backward goes below 0, which wraps to
            // the last child when cyclic and fails otherwise.
            int next = this.selectedIndex;
            // Bounded by the child count, so the loop ends even when no child is focusable.
            for (int tries = 0; tries < count; ++tries) {
                next += forward ? 1 : -1;
                if (next < 0 || next >= count) {
                    if (!this.cyclic) {
                        return false;
                    }

                    next = forward ? 0 : count - 1;
                }

                // Coming back to the focused child means that no other child can take the focus.
                if (next == this.selectedIndex) {
                    return false;
                }

                if (this.canFocus((Item)elements[next])) {
                    this.focusItem(next, (Item)elements[next], direction, false);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A key release goes to the focused child first.
     */
    public boolean handleCommand(int keyCode, int action) {
        Item focused = this.focusedItem;
        if (focused != null && focused.handleCommand(keyCode, action)) {
            return true;
        }

        return super.handleCommand(keyCode, action);
    }

    /**
     * A command chosen from a menu goes to the focused child, then to this container.
     */
    public boolean dispatchCommand(MenuCommand command) {
        Item focused = this.focusedItem;
        if (focused != null && focused.dispatchCommand(command)) {
            return true;
        }

        return super.dispatchCommand(command);
    }

    // ------------------------------------------------------------------ pointer

    /**
     * The child under the point, in coordinates relative to this container's top left, or null.
     */
    public Item getItemAt(int x, int y) {
        int localX = x - this.contentOffsetX;
        // The current scroll position is used, not the target, to match what is painted.
        int localY = y - this.contentOffsetY - this.scrollOffset;
        // The focused child is painted on top, so it is tested first.
        Item focused = this.focusedItem;
        if (focused != null && focused.isVisible() && focused.containsLocal(localX - focused.x, localY - focused.y)) {
            return focused;
        }

        Object[] elements = this.items.elements;
        for (int i = 0; i < this.items.size; ++i) {
            Item item = (Item)elements[i];
            if (item.isVisible() && item.containsLocal(localX - item.x, localY - item.y)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Whether a pointer drag that starts at the point may scroll the view: not when it starts on
     * a child that is being pressed, which then gets the drag.
     */
    public boolean canStartDrag(int x, int y) {
        Item item = this.getItemAt(x, y);
        return item == null || !item.isPressed();
    }

    public Item findChildAt(int x, int y) {
        if (!this.containsLocal(x, y)) {
            return null;
        }

        Item item = this.getItemAt(x, y);
        if (item != null) {
            Item found = item.findChildAt(x - this.contentOffsetX - item.x, y - this.contentOffsetY - this.scrollOffset - item.y);
            if (found != null) {
                return found;
            }
        }

        return super.findChildAt(x, y);
    }

    /**
     * A press on a child focuses it and is passed to it in its own coordinates.
     */
    public boolean pointerPressed(int x, int y) {
        this.pointerY = y;
        this.pressY = y;
        this.dragging = false;
        this.lastItem = null;
        // The view gets the press first, before any child.
        if (this.view != null && this.view.onPointerPressed(x, y)) {
            return true;
        }

        Item item = this.getItemAt(x, y);
        if (item != null) {
            int index = this.items.indexOf(item);
            if (item != this.focusedItem && this.canFocus(item)) {
                this.focusItem(index, item, 0, false);
            }

            this.lastItem = item;
            if (item.pointerPressed(x - this.contentOffsetX - item.x, y - this.contentOffsetY - this.scrollOffset - item.y)) {
                return true;
            }

            // A press on the focused child counts as handled even when the child did not use it.
            return item == this.focusedItem;
        }

        return super.pointerPressed(x, y);
    }

    /**
     * A drag goes to the child that was pressed; otherwise it scrolls the visible window.
     */
    public boolean pointerDragged(int x, int y) {
        // dy is the change since the last pointer event, not since the press.
        int dy = y - this.pointerY;
        this.pointerY = y;
        if (dy != 0) {
            this.dragging = true;
        }

        if (this.view != null && this.view.onPointerDragged(x, y)) {
            return true;
        }

        Item pressed = this.lastItem;
        // A child that has moved to another container since the press does not get the drag.
        if (pressed != null && pressed.parent == this
                && pressed.pointerDragged(x - this.contentOffsetX - pressed.x, y - this.contentOffsetY - this.scrollOffset - pressed.y)) {
            return true;
        }

        if (dy != 0 && this.viewportHeight > 0 && this.height > this.viewportHeight) {
            // Once the window scrolls, the pressed child no longer gets the gesture.
            this.lastItem = null;
            // Dragging scrolls at once, by the pointer movement: moving the pointer down 10 pixels
            // moves the content down 10 pixels, towards 0.
            this.scrollTo(this.pendingScroll + dy, false);
            return true;
        }

        return super.pointerDragged(x, y);
    }

    /**
     * The y of the last pointer event, relative to this container.
     */
    public final int getPointerY() {
        return this.pointerY;
    }

    public boolean pointerReleased(int x, int y) {
        this.pointerY = y;
        Item pressed = this.lastItem;
        // Cleared before the view or the child is asked, so the next gesture starts with no
        // pressed child even when the view takes the release.
        this.lastItem = null;
        if (this.view != null && this.view.onPointerReleased(x, y)) {
            return true;
        }

        if (pressed != null && pressed.parent == this
                && pressed.pointerReleased(x - this.contentOffsetX - pressed.x, y - this.contentOffsetY - this.scrollOffset - pressed.y)) {
            return true;
        }

        return super.pointerReleased(x, y);
    }

    /**
     * Takes a screen's style. With ignoreBackground the screen paints the background and border
     * itself, so the container keeps neither.
     */
    public void applyStyle(AttributeSet style, boolean ignoreBackground) {
        this.applyStyle(style);
        if (ignoreBackground) {
            this.background = null;
            this.border = null;
        }
    }
}
