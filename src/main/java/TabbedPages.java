import javax.microedition.lcdui.Image;

/**
 * A screen with a tab bar at the bottom and one Container page per tab. menu is the page at
 * currentIndex.
 */
public class TabbedPages extends BrowserMenu {

    // The selector widget.
    protected final ImageChooser tabBar;

    // The page menues; one is shown at a time.
    public final ObjectList pages;

    // Index of the selected tab and page.
    protected int currentIndex;

    // Top offset given to a page when it is shown; 0 (the default) keeps the page where it is.
    protected int defaultTop;

    // Width a page that is not attached is laid out to when it is shown; 0 leaves it to the
    // screen's layout.
    protected int defaultLeft;

    // Listener asked before a page change and notified after it.
    private KeyHandler pageListener;

    public TabbedPages(String title, String[] textItems, Image[] imageItems, AttributeSet placeAttributes) {
        this(title, textItems, imageItems, (byte) 0, placeAttributes);
    }

    public TabbedPages(String title, String[] textItems, Image[] imageItems, byte selector,
            AttributeSet placeAttribute) {
        super(title, placeAttribute, (byte) 0);

        // Create and install the page selector widget.
        this.tabBar = new ImageChooser(textItems, imageItems, selector, AppUtil.styles[97]);
        // The page count comes from the labels, or from the images when labels are null. Page 0 is
        // the existing menu; the others are new containers on this screen.
        int length;
        if (textItems != null) {
            length = textItems.length;
        } else {
            length = imageItems.length;
        }
        this.pages = new ObjectList(length);
        this.pages.add(this.menu);
        for (int i = 1; i < length; i++) {
            Container page = new Container(null, false, null, -1);
            // Set the default page attributes
            if (placeAttribute != null) {
                page.applyAttributes(placeAttribute, true);
            }
            page.screen = this;
            this.pages.add(page);
        }

        this.setBottomItemInternal(this.tabBar);
    }

    // Adds an Item to the topmost (first) menu page.
    public final int appendEntry(Item item) {
        return this.replacePage(0, item, null);
    }

    // Adds an item to a specific page.
    public final int insertPage(int pageIndex, Item item) {
        return this.replacePage(pageIndex, item, null);
    }

    // Adds an item to the given page and returns its index there.
    public final int replacePage(int pageIndex, Item item, AttributeSet attributes) {
        if (item instanceof Container) {
            ((Container) item).focusFirst = false;
        }
        Container page = (Container) this.pages.get(pageIndex);
        page.add(item);
        return page.getItemCount() - 1;
    }

    // Clears the items of the given page.
    public final void removePage(int index) {
        ((Container) this.pages.get(index)).clear();
    }

    public void setCurrentIndex(int newIndex) {
        // The listener is asked about the page being left. If it refuses, nothing changes.
        if (!this.isPageAllowed(this.currentIndex)) {
            return;
        } else {
            boolean visible;

            // The old page is hidden only when the screen is shown and that page is attached. menu
            // still refers to the old page here.
            if ((visible = this.isShown()) && ((Container) this.menu).attached) {
                // Hide the currently active page.
                this.menu.onHide();

                if (this.isContentFocused()) {
                    this.menu.setSelectedIndex(this.menu.defaultIndex);
                }

                this.menu.scrollTo(0, false);
            }

            // Switch page.
            this.currentIndex = newIndex;
            this.tabBar.setSelectedIndex(newIndex);
            this.menu = (Container) this.pages.get(newIndex);

            // Apply viewport positioning properties to the new page.
            if (this.defaultTop != 0) {
                this.menu.y = this.defaultTop;
            }

            // A page that is not attached gets a layout from defaultLeft and defaultTop before it
            // is shown.
            if (!this.menu.attached && this.defaultLeft != 0) {
                this.menu.layout(this.defaultLeft, this.defaultLeft, this.defaultTop);
            }

            if (this.isContentFocused()) {
                this.menu.setSelectedIndex(this.menu.defaultIndex);
            }

            // Clear any internal state caching for the new page.
            this.menu.lastItem = null;
            this.menu.dragging = false;

            this.layoutMenu(this.menu);

            if (visible) {
                this.menu.onShow();
                this.requestRepaint2();
            }

            // Notify listeners about the page change.
            this.notifyPageChanged(this.currentIndex);
        }
    }

    protected boolean onMenuKey(int keyCode, int actionType) {
        int oldFocusIndex = this.menu.selectedIndex;
        boolean result = super.onMenuKey(keyCode, actionType);
        int newFocusIndex = this.menu.selectedIndex;

        // A focus move inside the page by a sideways key is undone, so that the key switches the tab.
        if (result && (newFocusIndex < oldFocusIndex || actionType == 1 && newFocusIndex > oldFocusIndex) &&
                this.isContentFocused() &&
                ((actionType == 5 && keyCode != 54) ||
                 (actionType == 2 && keyCode != 52))) {
        	
            result = false;
            this.menu.restoreFocus(oldFocusIndex);
        }
        // Switch the tab.
        if (!result) {
            int newIndex = this.currentIndex;
            // Action 5 moves to the next tab and action 2 to the previous one. Past either end
            // this wraps only when the tab bar wraps around; e.g. with 3 pages at index 2 it goes
            // to 0, otherwise it stays.
            if (actionType == 5 && keyCode != 54 &&
                    (this.tabBar.wrapAround || this.currentIndex < this.pages.size - 1)) {
                // Advance to the next tab.
                newIndex = this.currentIndex + 1;
                if (newIndex >= this.pages.size) {
                    newIndex = 0;
                }
            } else if (actionType == 2 && keyCode != 52 &&
                    (this.tabBar.wrapAround || this.currentIndex > 0)) {
                newIndex = this.currentIndex - 1;
                if (newIndex < 0) {
                    newIndex = this.pages.size - 1;
                }
            }

            // Reports the key as used whenever the index differs, even if setCurrentIndex is
            // refused by the listener.
            if (this.currentIndex != newIndex) {
                this.setCurrentIndex(newIndex);
                return true;
            }
        }
        return result;
    }

    public final void setBottomItem(Item item) {
        if (item == this.tabBar) {
            item.requestFocus(item.getEffectiveStyle(), 0);
            this.menu.setSelectedIndex(this.menu.defaultIndex);
        } else {
            // Switches to the page holding the item first, so the item is focused on the shown
            // page. Items found on no page are ignored.
            for (int i = 0; i < this.pages.size; i++) {
                if (((Container) this.pages.get(i)).items.contains(item)) {
                    if (i != this.currentIndex) {
                        this.setCurrentIndex(i);
                    }
                    super.setBottomItem(item);
                    break;
                }
            }
        }
    }

    // === Getters and setters ===

    public final int getCurrentIndex() {
        return this.currentIndex;
    }

    public final boolean isPageAllowed(int pageIndex) {
        if (this.pageListener != null) {
            return this.pageListener.isKeySupported(pageIndex);
        } else {
            return true;
        }
    }

    // Notifies the page listener that the index of the focused page has changed.
    public final void notifyPageChanged(int pageIndex) {
        if (this.pageListener != null) {
            this.pageListener.onKey(pageIndex);
        }
    }

    public final void setPageListener(KeyHandler listener) {
        this.pageListener = listener;
    }

    // Returns the tab bar while it is active, otherwise the default item of the page.
    public final Item findDefaultItem() {
        if (this.tabBar.active) {
            return this.tabBar;
        } else {
            return super.findDefaultItem();
        }
    }

    public void sizeChanged(int availableWidth, int availableHeight) {
        boolean sizeChanged = availableWidth != this.width || availableHeight != this.height;
        // The tab bar is rescrolled only on a real size change. Every page's layout is invalidated
        // on each call.
        if (sizeChanged) {
            this.tabBar.scrollTo(availableWidth, availableHeight);
        }

        // Clear the existing layouts for all pages.
        for (int i = 0; i < this.pages.size; i++) {
            ((Container) this.pages.get(i)).invalidateLayout();
        }
        super.sizeChanged(availableWidth, availableHeight);
    }

    public final Item getTab(int index) {
        return this.tabBar.getItem(index);
    }

    public final void highlightTab(int pageIndex) {
        Item tab = this.getTab(pageIndex);

        tab.enterHighlight();
    }

}
