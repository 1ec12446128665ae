import javax.microedition.lcdui.Image;

/**
 * Container that groups wrapped children into {@link ExpandablePanel} pages.
 */
public final class ImageTabBar extends Container {

    public boolean wrapAround;
    Image normalImage;
    Image selectedImage;
    public Image hoverImage;
    public Image disabledImage;


    /**
     * Creates a new empty ImageTabBar with default settings.
     */
    public ImageTabBar() {
        this(null, null);
    }

    public ImageTabBar(String name, AttributeSet attrs) {
        super(false, attrs);
        this.wrapAround = false;
        setLabelText(name);
    }

    /**
     * Adds a new item with the given label and attributes; the image is not used.
     *
     * @return the new {@link AnimatedImageItem}
     */
    public final Item addTab(String label, Image icon, AttributeSet attrs) {
        // The icon argument is ignored; the tab is made from the label and attributes alone.
        AnimatedImageItem tab = new AnimatedImageItem(label, null, attrs);
        add(tab);
        return tab;
    }

    /**
     * Places {@code wrapper} into the {@link ExpandablePanel} of {@code child},
     * creating the panel in place of the child if it has none yet.
     */
    @Override
    public final void wrapChild(Item child, Item wrapper) {
        ExpandablePanel page;
        // A child that already sits in a panel reuses that panel; otherwise a new panel takes the
        // child's slot in its parent container and becomes the child's parent.
        if (child.parent instanceof ExpandablePanel) {
            page = (ExpandablePanel) child.parent;
        } else {
            Container parentContainer;
            if (child.parent == this) {
                parentContainer = this;
            } else {
                parentContainer = (Container) child.parent;
            }
            page = new ExpandablePanel(this, child, null);

            Item[] items = parentContainer.getItems();
            for (int i = 0; i < items.length; i++) {
                if (child == items[i]) {
                    parentContainer.set(i, page, null);
                    child.parent = page;
                    break;
                }
            }
        }
        wrapper.parent = page;
        // With wrapAround set, new wrappers go to the front of the popup, so the most recent one
        // comes first.
        if (page.owner.wrapAround) {
            page.popup.insert(0, wrapper);
        } else {
            page.popup.add(wrapper);
        }
    }

    /**
     * Also loads the normal and selected images from attributes.
     */
    @Override
    public final void applyStyle(AttributeSet attrs) {
        super.applyStyle(attrs);
        String normalFile = attrs.getString(254);
        if (normalFile != null) {
            // An image that fails to load is skipped and leaves the previous image in place.
            try {
                this.normalImage = AppUtil.loadImage(normalFile, true);
            } catch (Exception ignore) {
            }
        }
        String selectedFile = attrs.getString(255);
        if (selectedFile != null) {
            try {
                this.selectedImage = AppUtil.loadImage(selectedFile, true);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public final AttributeSet requestFocus(AttributeSet attrs, int layoutWidth) {
        return super.requestFocus(attrs, layoutWidth);
    }

    @Override
    public final boolean handleNavigation(boolean locked, int direction) {
        boolean handled = super.handleNavigation(locked, direction);
        // Extra handling runs only in cyclic mode, when the base navigation did nothing, and when
        // this bar is the only child of an expanded panel whose popup has items.
        if (!this.cyclic || handled) {
            return handled;
        }
        Item owner = this.parent;
        if (this.items.size != 1 || !(owner instanceof ExpandablePanel)) {
            return false;
        }
        ExpandablePanel page = (ExpandablePanel) owner;
        if (page.popup.getItemCount() <= 0 || !page.expanded) {
            return false;
        }
        // When locked, focus moves back to the panel with its selection reset; otherwise the last
        // popup item is selected and the panel takes the popup's offsets and inner size before it
        // gets focus.
        if (locked) {
            page.resetSelection();
            focusItem(page);
            scrollTo(6, this, true);
        } else {
            page.selectIndex(page.popup.getItemCount() - 1);
            page.focusX = page.popup.x + page.popup.paddingLeft + page.popup.focusX;
            page.focusY = page.popup.y + page.popup.paddingTop + page.popup.focusY;
            page.innerWidth = page.popup.innerWidth;
            page.innerHeight = page.popup.innerHeight;
            focusItem(page);
            scrollTo(1, this, true);
        }
        return true;
    }

    /**
     * Always passes {@code true} as the last argument.
     */
    @Override
    protected final boolean navigate(int dir1, int dir2, int dir3, int dir4, int direction, boolean locked) {
        return super.navigate(dir1, dir2, dir3, dir4, direction, true);
    }

    /**
     * Always passes {@code true} as the last argument.
     */
    @Override
    public final boolean scrollTo(int index, Item item, boolean locked) {
        return super.scrollTo(index, item, true);
    }
}
