/*
 * Shows one of several child items at a time behind a tab strip. items holds the children and
 * layout holds their tab entries at matching indexes; currentIndex is -1 until something is
 * selected, and onShow selects slot 0 when items exist. When the selected child is a BaseScreen it
 * becomes activeScreen, and painting, sizing, key, pointer and menu calls go to it; otherwise they
 * go to the superclass. bottomAligned decides whether the strip takes its own rows, subtracted
 * from the child's height, or is handed to the child through setContent. Pointer press and release
 * on the strip switch tabs only when it holds more than one entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MultiPanel extends BaseScreen {

  /**
   * Children in tab order; index i here pairs with tab entry i in layout, so every add, set and
   * remove touches both.
   */
  public final ObjectList items;
  protected final Container layout;
  private boolean drawActiveScreen = true;
  /**
   * Currently selected child, screen or not; null with no selection or while the current slot is
   * being replaced.
   */
  protected VisibilityAware activeItem;
  /**
   * -1 means no selection; otherwise an index into items.
   */
  protected int currentIndex = -1;
  /**
   * Non-null only while the selected child is a BaseScreen; most overrides below delegate to it
   * when set.
   */
  public BaseScreen activeScreen;
  protected boolean bottomAligned;
  /**
   * Guards sizeChanged against re-entering itself while it resizes the strip and child.
   */
  private boolean sizing;

  /**
   * The title is dropped and the flag is passed as true, so panels made here always hand the strip
   * to the shown screen.
   */
  public MultiPanel(String title, AttributeSet inlineStyle) {
    this(null, null, null, true, inlineStyle);
  }

  /**
   * The title, items and images are not used; items and the tab strip always start empty. The
   * flag makes the tab strip the title of the shown screen (bottomAligned).
   */
  private MultiPanel(String title, VisibilityAware[] items, Image[] imgs, boolean flag, AttributeSet inlineStyle) {
    super(title, inlineStyle);
    this.items = new ObjectList();
    this.layout = new Container(true, AppUtil.styles[49]);
    this.layout.screen = this;
    this.bottomAligned = flag;
  }

  /**
   * Requires the child plus at least an image or a title; the title is also set as the tab label
   * before the tab is added.
   */
  public final void addImageItem(VisibilityAware item, Image img, String title, AttributeSet inlineStyle) {
    if ((item == null) || ((img == null) && (title == null)))
      throw new NullPointerException();
    else {
      AnimatedImageItem imgItem = new AnimatedImageItem(title, img);
      imgItem.label = title;
      addItem(item, imgItem, inlineStyle);
      return;
    }
  }

  public final void addItem(VisibilityAware item, AnimatedImageItem imgItem, AttributeSet inlineStyle) {
    if ((item == null) || (imgItem == null))
      throw new NullPointerException();
    else {
      this.layout.add(imgItem, inlineStyle);
      this.items.add(item);
      // The first child added while shown is selected at once; when hidden, onShow does the
      // selection later.
      if ((this.items.size == 1) && (this.isShown()))
        this.selectItem(0);
      return;
    }
  }

  public final void insertItem(int i, VisibilityAware item, AnimatedImageItem imgItem) {
    insertItemAt(i, item, imgItem, null);
  }

  /**
   * Overwrites slot i in both items and layout, so the two lists keep the same length after this
   * call.
   */
  private void insertItemAt(int i, VisibilityAware item, AnimatedImageItem imgItem, AttributeSet inlineStyle) {
    if ((item == null) || (imgItem == null))
      throw new NullPointerException();
    else {
      VisibilityAware item1;
      // Only a canvas that is actually shown gets onHide before being replaced.
      if ((this.isShown()) && ((item1 = (VisibilityAware) this.items.get(i)) instanceof BaseCanvas))
        ((BaseCanvas) item1).onHide();
      this.items.set(i, item);
      this.layout.set(i, imgItem, inlineStyle);
      if (i == this.currentIndex) {
        // Clearing activeItem makes selectItem skip its same-index shortcut, so the new child is
        // really activated.
        this.activeItem = null;
        this.activeScreen = null;
        this.selectItem(i);
      }
      return;
    }
  }

  public final void replaceCurrentItem(VisibilityAware item) {
    // Passing the already-active child only repaints.
    if (item == this.activeItem) {
      this.requestRepaint();
      return;
    }
    int currentIndex;
    // With no selection the first slot is replaced; an empty panel has no slot and throws.
    if ((currentIndex = this.currentIndex) == -1) {
      if (this.items.size == 0)
        throw new IndexOutOfBoundsException();
      currentIndex = 0;
    }
    // Keeps the existing tab entry; if that entry is not an AnimatedImageItem, getItemImage gives
    // null and insertItemAt throws NullPointerException.
    insertItemAt(currentIndex, item, this.getItemImage(currentIndex), null);
  }

  /**
   * Like replaceCurrentItem but with a new tab entry and style, and it throws
   * ArrayIndexOutOfBoundsException rather than IndexOutOfBoundsException when empty.
   */
  public final void replaceCurrent(VisibilityAware item, AnimatedImageItem imgItem, AttributeSet inlineStyle) {
    int currentIndex;
    if ((currentIndex = this.currentIndex) == -1) {
      if (this.items.size == 0)
        throw new ArrayIndexOutOfBoundsException();
      currentIndex = 0;
    }
    insertItemAt(currentIndex, item, imgItem, inlineStyle);
  }

  /**
   * Selecting the index that is already active with a live child does nothing. Otherwise the
   * previous canvas is hidden when visible, state switches to slot i, and the new child is shown
   * only when the panel is visible; AppUtil.currentPanel is pointed at this panel either way.
   */
  public void selectItem(int i) {
    int currentIndex = this.currentIndex;
    VisibilityAware activeItem = this.activeItem;
    if ((i != currentIndex) || (activeItem == null)) {
      boolean visible = this.isShown();
      if ((visible) && ((activeItem) instanceof BaseCanvas))
        ((BaseCanvas) activeItem).onHide();
      if ((activeItem = (VisibilityAware) this.items.get(i)) instanceof BaseScreen) {
        BaseScreen screen = (BaseScreen) activeItem;
        this.activeItem = screen;
        this.currentIndex = i;
        this.layout.setSelectedIndex(i);
        this.activeScreen = screen;
        int screenWidth = this.getScreenWidth();
        int screenHeight = this.getScreenHeight();
        // Zero dimensions mean the panel has not been sized yet, so the new screen is left to be
        // sized later by setSize or paintBackgroundFill.
        if ((screenWidth != 0) && (screenHeight != 0))
          this.setSize(screenWidth, screenHeight);
        if (visible)
          screen.onShow();
      } else {
        this.activeItem = (VisibilityAware) activeItem;
        this.currentIndex = i;
        this.layout.setSelectedIndex(i);
        this.activeScreen = null;
        if ((visible) && ((activeItem) instanceof BaseCanvas))
          ((BaseCanvas) activeItem).onShow();
      }
      AppUtil.currentPanel = this;
      if (visible)
        this.requestRepaint();
    }
  }

  /**
   * Both lists shrink together. Removing the current slot clears currentIndex first so selectItem
   * does not take its shortcut, then selects the child that slid into the slot, or the new last
   * child, or clears the selection when none are left.
   */
  public final void removeItem(int i) {
    this.items.remove(i);
    this.layout.remove(i);
    if (i == this.currentIndex) {
      this.currentIndex = -1;
      if (this.items.size > i)
        this.selectItem(i);
      else if (this.items.size > 0)
        this.selectItem(this.items.size - 1);
      else {
        this.activeItem = null;
        this.activeScreen = null;
      }
    }
    // An item removed before the current one moves the current index down with it.
    else if (i < this.currentIndex)
      this.currentIndex--;
  }

  public final int getItemCount() {
    return this.items.size;
  }

  public final int getCurrentIndex() {
    return this.currentIndex;
  }

  /**
   * Returns null both for a child that is not a BaseScreen and for an index that makes get throw
   * ArrayIndexOutOfBoundsException.
   */
  public final BaseScreen getScreenAt(int i) {
    try {
      VisibilityAware item;
      if (!((item = (VisibilityAware) this.items.get(i)) instanceof BaseScreen))
        return null;
      return (BaseScreen) item;
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }

  public final VisibilityAware getItemAt(int i) {
    VisibilityAware item = null;
    try {
      item = (VisibilityAware) this.items.get(i);
    } catch (ArrayIndexOutOfBoundsException x) {
    }
    return item;
  }

  /**
   * Reads the tab entry, not the child; null unless the entry is a TextItem.
   */
  public final String getItemText(int i) {
    try {
      Item item;
      if (!((item = this.layout.getItem(i)) instanceof TextItem))
        return null;
      return ((TextItem) item).getText();
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }

  private AnimatedImageItem getItemImage(int i) {
    try {
      Item item;
      if (!((item = this.layout.getItem(i)) instanceof AnimatedImageItem))
        return null;
      return (AnimatedImageItem) item;
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }

  protected final void paintBackgroundFill(Graphics g) {
    BaseScreen screen;
    if ((screen = this.activeScreen) != null) {
      // A screen not yet laid out is sized to the panel width and the full canvas height, less the
      // strip when it has its own rows.
      if (!screen.laidOut) {
        int screenWidth = this.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        if (!this.bottomAligned)
          height -= this.layout.height;
        screen.setSize(screenWidth, height);
      }
      if ((this.dirtyFlags & 1) != 0) {
        // -2 masks off bit 0 alone, so the screen's fill is drawn once each time that bit is set.
        this.dirtyFlags &= -2;
        screen.paintBackgroundFill(g);
      }
    } else
      super.paintBackgroundFill(g);
  }

  protected final void paintMenu(Graphics g) {
    BaseScreen screen;
    if ((screen = this.activeScreen) != null)
      screen.paintMenu(g);
    else
      super.paintMenu(g);
  }

  protected final void paintBackground(Graphics g) {
    // With its own rows the strip is drawn here at its own position; when bottom-aligned the shown
    // screen draws it as content.
    if (!this.bottomAligned) {
      Container container;
      (container = this.layout).paint(container.x, container.y, container.x, container.x + container.width, new ScaledGraphics(g));
    }
    if (this.activeScreen != null)
      this.activeScreen.paintBackground(g);
    else
      super.paintBackground(g);
  }

  protected final void paintScrollBar(Graphics g) {
    if (this.activeScreen != null)
      this.activeScreen.paintScrollBar(g);
    else
      super.paintScrollBar(g);
  }

  protected final void paintBarItems(Graphics g) {
    if ((this.drawActiveScreen) && (this.activeScreen != null))
      this.activeScreen.paintBarItems(g);
    else
      super.paintBarItems(g);
  }

  protected final void paintItems(ScaledGraphics sg) {
    if (this.activeScreen != null)
      this.activeScreen.paintItems(sg);
    else
      super.paintItems(sg);
  }

  protected final void paintSubMenu(Graphics g) {
    // The window manager can suppress the child's submenu, falling back to the panel's own.
    if ((this.activeScreen != null) && (!AppUtil.windowManager.suppressSubMenu))
      this.activeScreen.paintSubMenu(g);
    else
      super.paintSubMenu(g);
  }

  /**
   * Zero sizes are ignored. Without bottom alignment the child gets height minus the strip; a
   * child whose main item sits in the lower half is shifted down by the strip height and the strip
   * goes just above it, otherwise the strip goes below the child. Example: height 320, strip 40,
   * main item at 200: the child gets 280, 200 > 140 so the item moves to 240 and the strip to 200.
   */
  protected final void setSize(int width, int height) {
    if ((width != 0) && (height != 0)) {
      super.setSize(width, height);
      int barHeight = 0;
      if (!this.bottomAligned) {
        barHeight = this.layout.height;
        height -= barHeight;
      }
      BaseScreen screen;
      if ((screen = this.activeScreen) != null) {
        screen.setSize(width, height);
        BaseScreen baseScreen;
        boolean lowerHalf;
        if ((lowerHalf = ((baseScreen = this.activeScreen).getMainItem()).y > (height) / 2))
          baseScreen.getMainItem().y += barHeight;
        // When bottom-aligned the strip sits at 0 in either case and is handed to the child as
        // content.
        if (this.bottomAligned) {
          if (lowerHalf)
            this.layout.y = 0;
          else
            this.layout.y = 0;
        } else if (lowerHalf)
          this.layout.y = baseScreen.getMainItem().y - barHeight;
        else
          this.layout.y = height;
        if (this.bottomAligned)
          screen.setContent(this.layout);
      }
    }
  }

  protected final void layoutContent(int depth, int parentContentWidth, int availableWidth, int remainingSpace) {
    super.layoutContent(depth, parentContentWidth, availableWidth, remainingSpace);
    // Only a strip with its own rows reduces the view height.
    if (!this.bottomAligned)
      this.viewHeight -= this.layout.computeHeight(availableWidth, availableWidth, remainingSpace);
  }

  /**
   * Every tab entry must be an AnimatedImageItem, since each is cast to one to advance it; the
   * active child is updated after the tabs.
   */
  public final void update(long l, Bounds dirtyRegion) {
    super.update(l, dirtyRegion);
    Item[] elements;
    int i = (elements = this.layout.getItems()).length;
    for (int i2 = 0; i2 < i; i2++)
      ((AnimatedImageItem) elements[i2]).update(l, dirtyRegion);
    BaseScreen screen;
    if ((screen = this.activeScreen) != null)
      screen.update(l, dirtyRegion);
  }

  public int onKeyPressed(int keyCode) {
    if (this.activeScreen != null) {
      // Key presses forwarded to a child record the time in lastTouchTime.
      this.lastTouchTime = System.currentTimeMillis();
      return this.activeScreen.onKeyPressed(keyCode);
    } else
      return super.onKeyPressed(keyCode);
  }

  public int onKeyRepeated(int keyCode) {
    if (this.activeScreen != null)
      return this.activeScreen.onKeyRepeated(keyCode);
    else
      return super.onKeyRepeated(keyCode);
  }

  public int onKeyReleased(int keyCode) {
    // Tab switching by key runs only on devices without pointer input and stops at the first and
    // last tab; a consumed key returns 1 without reaching the child.
    if (!GameCanvas.getInstance().hasPointerEvents()) {
      int ga = 0;
      try {
        // A getGameAction failure leaves ga at 0, which matches neither switch.
        ga = getGameAction(keyCode);
      } catch (Exception e) {
      }
      // game actions 5 (right) and 2 (left) switch tabs, except on the '6' and '4' keys
      if (ga == 5 && keyCode != 54 && currentIndex < items.size - 1) {
        selectItem(currentIndex + 1);
        return 1;
      }
      if (ga == 2 && keyCode != 52 && currentIndex > 0) {
        selectItem(currentIndex - 1);
        return 1;
      }
    }
    if (activeScreen != null)
      return activeScreen.onKeyReleased(keyCode);
    else
      return super.onKeyReleased(keyCode);
  }

  public final int handleBackKey(int absX, int absY) {
    final Container layout;
    // The strip gets the point as a drag in its own coordinates only when a child screen is
    // active, its main item is not pending and AppUtil.locked is false; otherwise the call goes to
    // the child or the superclass.
    if ((layout = this.layout).containsLocal(absX - layout.x, absY - layout.y) && this.activeScreen != null
        && !this.activeScreen.getMainItem().pending && !AppUtil.locked) {
      layout.pointerDragged(absX - layout.x, absY - layout.y);
      return 1;
    } else
      return this.activeScreen != null ? this.activeScreen.handleBackKey(absX, absY) : super.handleBackKey(absX, absY);
  }

  public final int handlePointerEvent(int x, int y) {
    final Container layout;
    // Unlike handleBackKey this also needs more than one tab; the press is consumed even when the
    // strip reports no change, and the panel repaints only when it does.
    if ((layout = this.layout).containsLocal(x - layout.x, y - layout.y) && layout.getItemCount() > 1
        && this.activeScreen != null && !this.activeScreen.getMainItem().pending && !AppUtil.locked) {
      if (layout.pointerPressed(x - layout.x, y - layout.y))
        requestRepaint();
      return 1;
    } else
      return this.activeScreen != null ? this.activeScreen.handlePointerEvent(x, y)
          : super.handlePointerEvent(x, y);
  }

  public final int handlePointerUp(int x, int y) {
    final Container layout;
    if ((layout = this.layout).containsLocal(x - layout.x, y - layout.y) && layout.getItemCount() > 1
        && this.activeScreen != null && !this.activeScreen.getMainItem().pending && !AppUtil.locked) {
      layout.pointerReleased(x - layout.x, y - layout.y);
      // The strip's selectedIndex after the release decides the new tab; -1 leaves the current tab
      // in place.
      int i = layout.selectedIndex;
      BaseScreen activeScreen = this.activeScreen;
      // focusIndex is reset to a per-type value before the title item is disposed and the switch
      // is made.
      if (activeScreen instanceof BrowserPage2)
        activeScreen.focusIndex = -4;
      else if (activeScreen instanceof MenuScreen)
        activeScreen.focusIndex = -2;
      else
        activeScreen.focusIndex = -1;
      activeScreen.disposeItems(activeScreen.titleItem);
      if (i != -1)
        this.selectItem(i);
      return 1;
    } else
      return this.activeScreen != null ? this.activeScreen.handlePointerUp(x, y)
          : super.handlePointerUp(x, y);
  }

  public final void notifyNavigator(Item item) {
    // The child is notified first, then the panel itself.
    if (this.activeScreen != null)
      this.activeScreen.notifyNavigator(item);
    super.notifyNavigator(item);
  }

  public final void onHide() {
    if (this.activeScreen != null)
      this.activeScreen.onHide();
    super.onHide();
  }

  public final void onShow() {
    // Selecting first makes a screen child activeScreen so the next line can show it.
    if ((this.currentIndex == -1) && (this.items.size > 0))
      this.selectItem(0);
    if (this.activeScreen != null)
      this.activeScreen.onShow();
    super.onShow();
  }

  public void sizeChanged(int w, int h) {
    // A call arriving while sizing is set returns at once; finally clears the flag even when a
    // step throws.
    if (!sizing) {
      sizing = true;
      try {
        layout.setScreenSize(w, h);
        if (activeScreen != null) {
          if (!bottomAligned) {
            // A strip with its own rows takes its height out of the child's share.
            int contentHeight = h - ((Container) layout).height;
            activeScreen.sizeChanged(w, contentHeight);
          } else {
            activeScreen.sizeChanged(w, h);
          }
        }
        super.sizeChanged(w, h);
      } finally {
        sizing = false;
      }
    }
  }

  public final int getMenuItemCount() {
    return this.activeScreen != null ? this.activeScreen.getMenuItemCount() : super.getMenuItemCount();
  }

  public final Item findDefaultItem() {
    return this.activeScreen != null ? this.activeScreen.findDefaultItem() : super.findDefaultItem();
  }

  public final void setMenuIndex(int selected, boolean blurLast) {
    if (this.activeScreen != null) {
      this.activeScreen.setMenuIndex(selected, blurLast);
    } else {
      super.setMenuIndex(selected, blurLast);
    }
  }

  public final int getBottomHeight() {
    return this.activeScreen != null ? this.activeScreen.getBottomHeight() : super.getBottomHeight();
  }

  public final Container getMenuBar() {
    return this.activeScreen != null ? this.activeScreen.getMenuBar() : super.getMenuBar();
  }

  public final void onPointerReleased(int wx, int wy) {
    if (this.activeScreen != null) {
      this.activeScreen.onPointerReleased(wx, wy);
    } else {
      super.onPointerReleased(wx, wy);
    }
  }

  public final void onPopupShown(int itemIndex, int selected) {
    if (this.activeScreen != null) {
      this.activeScreen.onPopupShown(itemIndex, selected);
    } else {
      super.onPopupShown(itemIndex, selected);
    }
  }

  public final boolean handlePress(int sx, int sy) {
    return this.activeScreen != null ? this.activeScreen.handlePress(sx, sy) : super.handlePress(sx, sy);
  }

  /**
   * Every tab entry is destroyed, then the selection is set and the strip style chosen by whether
   * the child count exceeds AppUtil.limit.
   */
  public final void refreshLabel(int i) {
    for (int i2 = 0; i2 < this.layout.getItemCount(); i2++) {
      this.resetItem(i2);
    }
    this.layout.setSelectedIndex(i);
    if (this.items.size > AppUtil.limit) {
      this.layout.applyStyle(AppUtil.styles[120]);
    } else {
      this.layout.applyStyle(AppUtil.styles[118]);
    }
  }

  public final void resetItem(int i) {
    this.layout.getItem(i).destroy();
  }
}
