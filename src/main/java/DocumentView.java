/*
 * Shows a laid-out page through a scrollable, zoomable window backed by an off-screen image.
 * Regions of the page are queued for repainting into that image, and paintItems copies it to the
 * screen and draws over it the selection, focus borders, the selector's cursor or zoom box, a
 * mini-map and fading scrollbars. Pointer and key input does one of three things: drives the
 * selector, steps a text-selection caret, or moves focus between page elements in reading order.
 * All three share scrollX/scrollY, the image's scale and the items focus list. layoutItems must
 * run before painting or input, because it creates the selector and the image; onHide drops both
 * and the next layout rebuilds them. Element geometry comes from the owning Context, whose header
 * rows index the elements by vertical band.
 */
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * As a ValueCallback, onValueChanged feeds repeated actions into handleKey; a pointer press that
 * nothing here consumes goes on to the FlowContainer base.
 */
public final class DocumentView extends FlowContainer implements ValueCallback {
   /**
    * Wraps the graphics of bufferImage and is null whenever there is no image; its scale is the
    * zoom level reported by getZoomLevel, and its translation follows the scroll position.
    */
   public ScaledGraphics offscreen = null;
   /**
    * Scroll origin in logical page units; every element is drawn at its page position minus this
    * offset, and the scrollbars derive their offsets from it.
    */
   private short scrollX;
   private int scrollY;
   private Image bufferImage = null;
   /**
    * Created by layoutItems and cleared by onHide; reloadView, revealCursor, scrollIntoView and
    * focusItem use it without a null check, so they need a layout first.
    */
   public GameCanvas2 selector;
   /**
    * Time of the last pointer or key activity; animate hides the unzoomed cursor 3000 ms after it
    * and the scrollbars 2000 ms after it.
    */
   private long lastInputTime;
   private boolean scrollbarShown;
   /**
    * Values from 0 to 254 draw the bars as translucent pixel strips built by updateScrollbar; any
    * other value falls back to solid rectangles. The value goes into the top byte of each strip
    * pixel.
    */
   private int scrollbarAlpha;
   /**
    * Pixel strips four pixels thick: the horizontal one is read as 4 rows of length/4 pixels, the
    * vertical one as length/4 rows of 4 pixels.
    */
   private int[] hScrollPixels;
   private int[] vScrollPixels;
   private int scrollbarColor;
   private boolean scrollbarColorReady;
   public boolean dirty;
   /**
    * Created lazily by queueRepaint; its worker thread consumes the queued regions.
    */
   public Level repaintQueue;
   private boolean painting;
   /**
    * Focused elements: index 0 is the primary one, and any further entries share its group index,
    * as filled by switchFocus. Empty when nothing is focused.
    */
   public ObjectList items;
   private RoundedBorder focusBorder;
   /**
    * True while a menu screen is active or the page is being edited; key handling then returns
    * early, and neither the cursor nor the scrollbars are drawn.
    */
   private boolean suspended = false;
   /**
    * View height at the previous layout, so a taller view repaints only the newly exposed strip.
    */
   private int lastHeight = 0;
   /**
    * When true, arrow keys move focus from element to element instead of moving the selector.
    * onHide sets it; exitNavigation clears it only in view mode 0.
    */
   private boolean navigationMode = false;
   /**
    * Reference element for stepping focus; focusItem may set it to another member of the same
    * group, so the next step moves past the whole group.
    */
   public Item2 focusedItem = null;
   /**
    * Multiplier on y in orderOf, so any x below it never outweighs a one-unit difference in y. For
    * example, y 20 with x 300 gives 20300, which still sorts before y 21 with x 0 at 21000.
    */
   private int rowScale = 1000;
   /**
    * Set after an OutOfMemoryError in copyRegion and never cleared, so later zoomed copies use
    * copyArea directly.
    */
   private boolean copyFallback = false;
   /**
    * Set by onValueChanged and cleared by keyReleased; while set, orderOf ignores x, so elements
    * on one line share an order.
    */
   private boolean keyHeld = false;
   /**
    * Repeating task that delivers arrow actions while a key is held; at most one exists at a time,
    * and findNearestItem refuses to search while it runs.
    */
   private Timer scrollTimer = null;
   /**
    * Takes the values 0 or 1 in the shown code. Mode 1 offers the enlarge and narrow commands,
    * double-tap zoom and the '5' and fire zoom keys, and always uses the light background.
    */
   private byte viewMode = 0;
   /**
    * Command taken off the menu when zooming back to scale 1 and put back when zooming in again.
    */
   private MenuCommand savedSelection = null;
   /**
    * Device pixels reserved at the bottom for the mini-map: a quarter of the screen height while
    * the magnifier is open and the page is zoomed. getViewHeight subtracts it.
    */
   private short bottomInset = 0;
   private boolean darkTheme = false;
   /**
    * Only stored and returned in the shown code; starts from GameCanvas.getRotation().
    */
   private int cacheLimit = GameCanvas.getRotation();
   /**
    * Element index where paintIncremental resumes; resetView sets it back to 0.
    */
   private int paintCursor = 0;
   /**
    * With -1 the first press's interval is huge, so that press can never count as the second tap
    * of a double tap.
    */
   private long lastTapTime = -1L;
   private boolean pressed = false;
   private boolean dragStarted = false;
   /**
    * Whether a zoomed press landed inside the selector's box; if so, drag directions follow the
    * finger instead of opposing it.
    */
   private boolean pressOnSelector = false;
   /**
    * Set while the box is dragged against the top or bottom of the view; animate then keeps moving
    * it in edgeDirection on every tick.
    */
   private boolean edgeScrolling = false;
   private int pressX = 0;
   private int pressY = 0;
   /**
    * Dominant direction and length of the last drag step, used for the fling on release. The
    * length is cast to a byte, so a step longer than 127 pixels wraps.
    */
   private byte slideDirection = 0;
   private byte slideDistance = 0;
   private long pressTime = 0L;
   /**
    * Counts drag events outside the box while zoomed; every fourth one scrolls.
    */
   private int moveCount;
   private byte edgeDirection = 0;
   /**
    * Static, so text-selection mode is shared by every instance.
    */
   public static boolean cursorMode = false;
   /**
    * When false, every caret key moves the anchor along with the caret, so the selection stays
    * empty; when true, the anchor stays put and the selection grows.
    */
   public boolean anchorLocked = false;
   /**
    * Anchor and caret are indices into the owner's searchable text lines plus character offsets.
    * Either may come first; paintItems orders them before drawing.
    */
   public int anchorItem;
   public int cursorItem;
   public int anchorChar;
   public int cursorChar;
   /**
    * Set when no off-screen image could be made on a low-memory device, and it suppresses the
    * scrollbars. toggleBuffer cycles it together with unbufferedToggle.
    */
   public boolean unbuffered = false;
   public boolean unbufferedToggle = false;

   public final void setCacheLimit(int limit) {
      this.cacheLimit = limit;
   }

   public final int getCacheLimit() {
      return this.cacheLimit;
   }

   /**
    * Starts with the scrollbars hidden but translucent (alpha 220), no strips yet, and the idle
    * clock at construction time.
    */
   public DocumentView() {
      this.scrollbarShown = false;
      this.lastInputTime = System.currentTimeMillis();
      this.scrollbarAlpha = 220;
      this.scrollbarColorReady = false;
      this.hScrollPixels = null;
      this.vScrollPixels = null;
      this.items = new ObjectList();
   }

   /**
    * Returns the view to the page origin for new content. Focus, timers and the saved command are
    * dropped, the image is filled with the background, and the selector is re-enabled at the top
    * left. With keepMode the view enters mode 1, and setZoom(-1) picks a zoom starting from scale
    * 1. Otherwise the view goes to mode 0, and both zoom commands and the mini-map space are
    * removed.
    */
   public final void resetView(boolean keepMode) {
      this.scrollX = 0;
      this.scrollY = 0;
      this.items.clear();
      // Mode 1 always uses the light theme, matching checkDarkTheme.
      this.darkTheme = AppUtil.theme == 1 && !keepMode;
      this.releaseFocus();
      this.cancelScrollTimer();
      if (this.selector != null) {
         this.selector.stopTimer();
      }

      this.savedSelection = null;
      this.focusedItem = null;
      // The fill uses the dark or light colour according to the darkTheme value just set.
      if (this.offscreen != null) {
         if (this.bufferImage != null) {
            Graphics graphics = this.bufferImage.getGraphics();
            if (this.darkTheme) {
               graphics.setColor(723984);
            } else {
               graphics.setColor(16777215);
            }

            graphics.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
         }

         // Moves the image's translation back to the page origin to match the zeroed scroll.
         this.offscreen.translateTo(0, 0, true);
      }

      this.lastInputTime = System.currentTimeMillis();
      if (this.selector != null) {
         this.selector.enabled = true;
         this.selector.reset();
         this.selector.viewRect.left = 0;
         this.selector.viewRect.top = 0;
      }

      // setZoom does nothing unless both the image and the selector exist.
      if (keepMode) {
         this.navigationMode = false;
         this.viewMode = 1;
         if (this.offscreen != null) {
            this.offscreen.scale = 1;
         }

         this.setZoom(-1, false);
      } else {
         // Requires the owner's screen to be a BrowserMenu; the cast fails otherwise.
         BrowserMenu menu = (BrowserMenu) this.owner.getScreen();
         menu.removeCommand2(BrowserMenu.enlargeCommand);
         menu.removeCommand2(BrowserMenu.narrowCommand);
         if (this.offscreen != null) {
            this.offscreen.scale = 1;
         }

         this.viewMode = 0;
         this.exitNavigation(false);
         if (this.selector != null) {
            this.selector.clearMiniMap();
         }

         this.bottomInset = 0;
      }

      // Incremental painting starts again from the first element.
      this.paintCursor = 0;
   }

   /**
    * Same reset as resetView, but it keeps the current view mode and theme. It uses the selector,
    * and in mode 1 the image wrapper, without null checks, so it needs a prior successful layout.
    */
   public final void reloadView() {
      this.scrollX = 0;
      this.scrollY = 0;
      this.items.clear();
      this.releaseFocus();
      this.cancelScrollTimer();
      if (this.selector != null) {
         this.selector.stopTimer();
      }

      this.savedSelection = null;
      this.focusedItem = null;
      if (this.offscreen != null) {
         if (this.bufferImage != null) {
            Graphics graphics = this.bufferImage.getGraphics();
            if (this.darkTheme) {
               graphics.setColor(723984);
            } else {
               graphics.setColor(16777215);
            }

            graphics.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
         }

         this.offscreen.translateTo(0, 0, true);
      }

      this.selector.enabled = true;
      this.lastInputTime = System.currentTimeMillis();
      this.selector.reset();
      this.selector.viewRect.left = 0;
      this.selector.viewRect.top = 0;
      // In mode 1 the zoom is recomputed from scale 1 and the mode-0 clean-up below is skipped.
      if (this.viewMode == 1) {
         this.offscreen.scale = 1;
         this.setZoom(-1, false);
         return;
      }

      BrowserMenu menu = (BrowserMenu) this.owner.getScreen();
      menu.removeCommand2(BrowserMenu.enlargeCommand);
      menu.removeCommand2(BrowserMenu.narrowCommand);
      this.exitNavigation(false);
      this.selector.clearMiniMap();
      this.bottomInset = 0;
   }

   /**
    * Lays the view out inside its owner. It refreshes the theme, creates the selector, border,
    * image and wrapper if they are missing, decides whether the view is suspended, and repaints
    * strips exposed by a size change. Returning early without an image leaves the view unpainted,
    * since paintItems needs bufferImage.
    */
   protected final void layoutItems(Item item, int x, int y, int available) {
      this.checkDarkTheme();
      if (this.selector == null) {
         this.selector = new GameCanvas2();
         this.selector.board = this;
      }

      // The owner is taken to be a Context; many methods cast it.
      this.owner = (Context) item;
      this.width = this.viewportSize;
      this.height = this.containerHeight;
      if (this.focusBorder == null) {
         this.focusBorder = new RoundedBorder(4160944, 3, 6, 6);
      }

      if (this.bufferImage == null) {
         if (this.width > 0 && BaseScreen.getScreenHeight() > 0) {
            try {
               // The condition reduces to low memory and bufferReleased both being true; only then
               // is no image created, and the view marks itself unbuffered. In every other case an
               // image of full screen size is allocated.
               if (AppUtil.isLowMemory() && (!AppUtil.isLowMemory() || ((Context) this.owner).bufferReleased)) {
                  if (AppUtil.isLowMemory()) {
                     this.unbuffered = true;
                  }
               } else {
                  AppUtil.freeMemory();
                  this.bufferImage = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                  this.unbuffered = false;
               }
            } catch (OutOfMemoryError e) {
               System.gc();
               this.bufferImage = null;
               if (AppUtil.isLowMemory()) {
                  this.unbuffered = true;
               }
            }
         }

         // Reached whenever the image was missing on entry, so the wrapper is rebuilt around the
         // new image below, or stays null if allocation failed.
         this.offscreen = null;
      }

      if (this.offscreen == null && this.bufferImage != null) {
         this.offscreen = new ScaledGraphics(this.bufferImage.getGraphics());
         // A new buffer (the first layout, or the page shown again after onHide dropped it)
         // holds nothing yet: it is set to the view's scroll position and the whole view is
         // painted into it, as rebuildBuffer does.
         this.offscreen.translateTo(-this.scrollX, -this.scrollY, true);
         this.invalidateAll();
      }

      if (this.offscreen == null && this.bufferImage == null) {
         return;
      }

      this.layoutMode = 3;
      boolean wasSuspended = this.suspended;
      this.suspended = false;
      BaseScreen screen = this.owner.getScreen();
      BrowserMenu menu = null;
      if (screen != null && screen instanceof BrowserMenu) {
         menu = (BrowserMenu) screen;
      }

      this.exitNavigation(false);
      // An active menu or an edit in progress suspends the view: the arrow repeat stops, focus is
      // released and the zoom commands leave the menu. menu is used here without a null check, so
      // that screen must be a BrowserMenu.
      if (screen instanceof MenuScreen && ((MenuScreen) screen).isActive() || screen instanceof BrowserPage2 && ((BrowserPage2) screen).isEditing()) {
         this.cancelScrollTimer();
         this.suspended = true;
         this.releaseFocus();
         menu.removeCommand2(BrowserMenu.narrowCommand);
         menu.removeCommand2(BrowserMenu.enlargeCommand);
         this.layoutSelector();
      } else if (wasSuspended && this.navigationMode) {
         this.focusNext();
      } else {
         this.layoutSelector();
      }

      if (!SettingsScreen.magnifierOpen && this.selector != null && this.bottomInset > 0) {
         this.selector.clearMiniMap();
         short oldInset = this.bottomInset;
         this.bottomInset = 0;
         this.selector.viewRect.height = (short) this.getViewHeight();
         this.queueRepaint(new Rect(this.scrollX, this.scrollY + this.toDocument(this.getViewHeight() - oldInset), this.toDocument(this.width), this.toDocument(oldInset)));
      }

      // On the transition out of suspension in mode 1, the zoom command that fits the current
      // scale is added back: enlarge at scale 1, narrow otherwise.
      if (wasSuspended != this.suspended && !this.suspended && menu != null && this.offscreen != null && this.viewMode == 1) {
         menu.addCommand2(this.offscreen.scale == 1 ? BrowserMenu.enlargeCommand : BrowserMenu.narrowCommand);
      }

      // An empty page gets one empty TextItem, so the owner always has an item to lay out.
      if (this.owner.getItemCount() <= 0) {
         this.owner.add(new TextItem(null, null));
         this.owner.setLayoutValid(true);
      }

      if (this.offscreen != null) {
         // If the view grew since the last layout, only the new strip at the bottom is repainted.
         // With lastHeight 200 and height 280, the region starts 200 device pixels below the image
         // origin and is 81 device pixels tall, both converted to logical units.
         if (this.lastHeight > 0 && this.lastHeight < this.height) {
            this.invalidateRegion(new Rect(-this.offscreen.getLogicalX(), -this.offscreen.getLogicalY() + this.offscreen.toLogical(this.lastHeight), this.offscreen.toLogical(BaseScreen.getScreenWidth()), this.offscreen.toLogical(this.height - this.lastHeight + 1)));
         } else {
            int cursorBottom;
            // Otherwise, when zoomed, the bottom of the selector's box is checked against the
            // view; cursorBottom is its screen y. If it lands below the view, the box is raised by
            // the overshoot plus one pixel. At scale 1 nothing moves, because the condition
            // excludes it.
            if (this.selector != null
                  && (cursorBottom = 0 + this.toScreen(-this.scrollY + (this.getZoomLevel() <= 1 ? this.selector.posY : this.selector.viewRect.top + this.selector.viewRect.height))) > this.height
                  && this.getZoomLevel() != 1) {
               this.selector.viewRect.top -= this.toDocument(cursorBottom - this.height + 1);
            }
         }
      }

      // Remembered for the growth test above on the next layout.
      this.lastHeight = this.height;
   }

   /**
    * Replaces the off-screen image with a fresh one, keeping the scale and scroll translation of
    * the old wrapper, clearing it to the background and queuing a full repaint. An
    * OutOfMemoryError is passed on after a collection, leaving the old image and wrapper in place,
    * so the caller must handle it.
    */
   public final void rebuildBuffer() {
      int scale = 1;
      int x = 0;
      int y = 0;
      if (this.offscreen != null) {
         scale = this.offscreen.scale;
         // The translation is converted with toLogical, so it matches the scroll-based values
         // translateTo receives elsewhere.
         x = this.offscreen.toLogical(this.offscreen.translateX);
         y = this.offscreen.toLogical(this.offscreen.translateY);
      }

      if (this.selector != null) {
         this.selector.clearMiniMap();
      }

      try {
         this.bufferImage = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
      } catch (OutOfMemoryError e) {
         System.gc();
         throw e;
      }

      this.offscreen = new ScaledGraphics(this.bufferImage.getGraphics());
      if (this.darkTheme) {
         this.offscreen.setColor2(723984);
      } else {
         this.offscreen.setColor2(16777215);
      }

      this.offscreen.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
      // A zoomed scale is recomputed by setScale from the view and page widths rather than copied
      // from the old wrapper.
      if (scale > 1) {
         this.offscreen.setScale(this.width, ((Context) this.owner).pageWidth);
      }

      this.offscreen.translateTo(x, y, true);
      this.invalidateAll();
   }

   public final short getBottomInset() {
      return this.bottomInset;
   }

   /**
    * Leaves navigation mode only in view mode 0, clearing focus and resetting the selector; in
    * mode 1 the navigation state is left as it is.
    */
   private void exitNavigation(boolean unused) {
      if (this.navigationMode && this.viewMode == 0) {
         this.navigationMode = false;
         this.clearFocus();
         if (this.selector != null) {
            this.selector.reset();
         }
      }

   }

   /**
    * Mode 1 forces the light theme; mode 0 follows AppUtil.theme being 1. Any change queues a full
    * repaint, since the image still holds the old background.
    */
   public final void checkDarkTheme() {
      if (this.viewMode != 0) {
         if (this.darkTheme) {
            this.darkTheme = false;
            this.invalidateAll();
         }

         return;
      }

      boolean dark = AppUtil.theme == 1;
      if (this.darkTheme != dark) {
         this.darkTheme = dark;
         this.invalidateAll();
      }
   }

   /**
    * Copies the off-screen image to the screen at (x, y), then draws overlays in this order. First
    * the text selection in cursor mode, or the focus borders otherwise. Then, when neither
    * navigation nor cursor mode is on, the selector's cursor or zoom box and the mini-map. Last,
    * the scrollbars.
    */
   protected final void paintItems(Item item, int x, int y, int areaWidth, int areaHeight, ScaledGraphics g) {
      if (this.bufferImage == null) {
         return;
      }

      g.drawScaledImage(this.bufferImage, x, y, 20);
      if (cursorMode) {
         ObjectList lines = ((Context) this.owner).getSearchableItems();
         int first = this.anchorItem;
         int firstChar = this.anchorChar;
         int last = this.cursorItem;
         int lastChar = this.cursorChar;
         // The caret may be before the anchor; the two ends are swapped so the loop runs forward.
         if (this.cursorItem < this.anchorItem || this.cursorItem == this.anchorItem && this.cursorChar < this.anchorChar) {
            first = this.cursorItem;
            firstChar = this.cursorChar;
            last = this.anchorItem;
            lastChar = this.anchorChar;
         }

         // Each line from first to last is highlighted. A start of -1 means from the line's first
         // character and an end of -1 means to its end, so inner lines are covered whole.
         for (int index = first; index <= last; index++) {
            TextItem2 line = (TextItem2) lines.get(index);
            int lineX = line.x + x - this.scrollX;
            int lineY = line.y + y - this.scrollY;
            int end = index == last ? lastChar : -1;
            int start = index == first ? firstChar : -1;
            if (line.text != null) {
               int remaining = line.width;
               if (start != -1) {
                  int offset = line.font.charsWidth(line.text, 0, start);
                  lineX += offset;
                  remaining -= offset;
                  // TextItem2.selectionX carries the right edge of the previous highlight from one
                  // line to the next; the first line starts it at the anchor's x.
                  TextItem2.selectionX = lineX;
               } else {
                  start = 0;
               }

               int stop = end == -1 ? line.text.length : end;
               g.setColor2(16763904);
               int right = lineX + (stop == -1 ? remaining : line.font.charsWidth(line.text, start, stop - start));
               // If this line starts left of the previous highlight's end, as on a new row, the
               // fill starts at the line. Otherwise it starts at the previous end, bridging the
               // gap between words. With a previous end at 120, a word at 124 is filled from 120,
               // and a word at 10 is filled from 10.
               TextItem2.selectionX = lineX - TextItem2.selectionX < 0 ? lineX : TextItem2.selectionX;
               // A zero-width selection is drawn as a bar three pixels wide, starting one pixel
               // left of the position, so an empty selection still shows a caret.
               g.fillRect(right == TextItem2.selectionX ? TextItem2.selectionX - 1 : TextItem2.selectionX, lineY - 1, right == TextItem2.selectionX ? 3 : right - TextItem2.selectionX, line.height + 1);
               TextItem2.selectionX = right;
               g.setColor2(10485760);
               g.setFont(line.font);
               g.drawChars(line.text, start, stop - start, lineX, lineY + line.font.getBaselinePosition());
            }
         }
      } else {
         // Draws every focused element. A focused element whose component is a TextInput disables
         // the selector, so no cursor covers the input.
         for (int index = 0; index < this.items.size; index++) {
            Item2 focused;
            if ((focused = (Item2) this.items.get(index)) != null) {
               if (this.selector != null && focused.component != null && focused.component instanceof TextInput) {
                  this.selector.enabled = false;
               }

               int itemX = focused.x + x - this.scrollX;
               int itemY = focused.y + y - this.scrollY;
               // Elements with alignment 3 or 1 are repainted in their focused look, and every
               // element except alignment 1 also gets the rounded border.
               if (focused.alignment == 3 || focused.alignment == 1) {
                  focused.paint((Context) this.owner, itemX, itemY, true, this.darkTheme ? (byte) 1 : (byte) 0, g);
               }

               if (this.focusBorder != null && focused.alignment != 1) {
                  this.focusBorder.paint(itemX - 1, itemY - 1, focused.width + 4, focused.height + 2, g);
               }
            }
         }
      }

      if (!this.navigationMode && !cursorMode) {
         if (this.selector == null) {
            return;
         }

         // Shifts to the view's origin for the overlay; the shift is undone at the end of this
         // block.
         g.translateTo(x, y, false);
         if (!this.suspended) {
            GameCanvas2 cursor = this.selector;
            Graphics graphics = g.graphics;
            // Nothing is drawn while the selector is disabled or getDocumentState reports zero.
            if (cursor.enabled && cursor.board != null && cursor.board.getDocumentState() != 0) {
               // At scale 1 the cursor is the point (posX, posY); when zoomed it is the top-left
               // corner of the box. Both are page positions, converted to screen pixels after
               // subtracting the scroll; only x adds the owner's offset.
               int cursorX = cursor.board.owner.x
                     + cursor.board.toScreen(-cursor.board.scrollX + (cursor.board.getZoomLevel() <= 1 ? cursor.posX : cursor.viewRect.left));
               int cursorY = 0 + cursor.board.toScreen(-cursor.board.scrollY + (cursor.board.getZoomLevel() <= 1 ? cursor.posY : cursor.viewRect.top));
               if (cursor.board.getZoomLevel() == 1) {
                  // The ring image is used when an element is focused, the tip image when none is;
                  // both are shifted by 4 pixels around the point.
                  if (cursor.board.getFirstItem() != null && GameCanvas2.ringImage != null) {
                     graphics.drawRegion(GameCanvas2.ringImage, 0, 0, GameCanvas2.ringImage.getWidth(), GameCanvas2.ringImage.getHeight(), 0, cursorX - 4, cursorY - 4, 0);
                  } else if (GameCanvas2.tipImage != null) {
                     graphics.drawRegion(GameCanvas2.tipImage, 0, 0, GameCanvas2.tipImage.getWidth(), GameCanvas2.tipImage.getHeight(), 0, cursorX - 4, cursorY - 4, 0);
                  }
               } else {
                  int boxWidth = cursor.board.toScreen(cursor.viewRect.width);
                  int boxHeight = cursor.board.toScreen(cursor.viewRect.height);
                  // Two-pixel frame: outer line grey, inner line black
                  for (int line = 0; line < 2; line++) {
                     graphics.setColor(0xb5b5b5 & -line);
                     graphics.drawRect(cursorX + line, cursorY + line, boxWidth - (line << 1), boxHeight - (line << 1));
                  }

                  // The ghost image is centred on the box.
                  if (GameCanvas2.ghostImage != null) {
                     graphics.drawRegion(GameCanvas2.ghostImage, 0, 0, GameCanvas2.ghostImage.getWidth(), GameCanvas2.ghostImage.getHeight(), 0, cursorX - 4 + boxWidth / 2,
                           cursorY - 4 + boxHeight / 2, 0);
                  }
               }
            }
         }

         // The mini-map is drawn just below the view, at the view height, only when the magnifier
         // is open, the page is zoomed and the mode is 1.
         if (SettingsScreen.magnifierOpen && this.getZoomLevel() > 1 && this.viewMode == 1) {
            GameCanvas2 cursor = this.selector;
            Graphics graphics = g.graphics;
            cursor.buildMiniMap();
            if (cursor.backBuffer != null) {
               int top = cursor.board.getViewHeight();
               graphics.drawImage(cursor.backBuffer, 0, top, 20);
               graphics.setColor(0);
               graphics.drawRect(0, top, cursor.backBuffer.getWidth() - 1, top + cursor.backBuffer.getHeight() - 1);
            }
         }

         g.translateTo(-x, -y, false);
      }

      // Scrollbars are drawn only on a buffered, unsuspended view, and only within 2000 ms of the
      // last input.
      if (!this.suspended) {
         if (!this.unbuffered && this.scrollbarShown) {
            int hOffset = 0;
            int hLength = 0;
            int vOffset = 0;
            int vLength = 0;
            // A horizontal bar appears only when the page is wider than the visible width in
            // logical units. Its offset and length scale the scroll and the visible width onto the
            // view width. Width 240, page 960 and scroll 480 at scale 1 give offset 120 and length
            // 60.
            boolean hVisible = this.offscreen.toLogical(this.width) < ((Context) this.owner).pageWidth;
            if (hVisible) {
               hOffset = this.width * this.scrollX / ((Context) this.owner).pageWidth;
               hLength = this.width * this.offscreen.toLogical(this.width) / ((Context) this.owner).pageWidth;
            }

            // The vertical bar follows the same rule, using the view height and the page's content
            // height.
            boolean vVisible = this.offscreen.toLogical(this.getViewHeight()) < ((Context) this.owner).contentHeight;
            if (vVisible) {
               vOffset = this.getViewHeight() * this.scrollY / ((Context) this.owner).contentHeight;
               vLength = this.getViewHeight() * this.offscreen.toLogical(this.getViewHeight()) / ((Context) this.owner).contentHeight;
            }

            if (this.scrollbarAlpha < 255 && this.scrollbarAlpha >= 0) {
               if (hVisible && this.hScrollPixels != null && this.hScrollPixels.length > 0) {
                  // Number of strip copies needed to cover the bar, about its length over the
                  // strip length rounded up: with a 60-pixel strip, lengths 60 and 61 give 1 and
                  // 2. The clip cuts the last copy to the bar's length.
                  int count = (hLength - 1 << 2) / this.hScrollPixels.length + 1;
                  // Bars are 4 pixels thick and sit one pixel in from the bottom and right edges.
                  g.setClip(x + hOffset, y + this.getViewHeight() - 1 - 4, hLength, 4);
                  for (int part = 0; part < count; part++) {
                     g.drawRGBPixels(this.hScrollPixels, 0, this.hScrollPixels.length / 4, x + hOffset + part * (this.hScrollPixels.length / 4),
                           y + this.getViewHeight() - 1 - 4, this.hScrollPixels.length / 4, 4, true);
                  }
               }

               if (vVisible && this.vScrollPixels != null && this.vScrollPixels.length > 0 && this.bufferImage != null) {
                  int count = (vLength - 1 << 2) / this.vScrollPixels.length + 1;
                  g.setClip(x + this.bufferImage.getWidth() - 1 - 4, y + vOffset, 4, vLength);
                  for (int part = 0; part < count; part++) {
                     g.drawRGBPixels(this.vScrollPixels, 0, 4, x + this.bufferImage.getWidth() - 1 - 4,
                           y + vOffset + part * (this.vScrollPixels.length / 4), 4, this.vScrollPixels.length / 4, true);
                  }
               }
            } else {
               // An alpha outside 0 to 254 draws solid bars in the same base colour.
               g.setColor2(3355443);
               if (hVisible) {
                  g.fillRect(x + hOffset, y + this.height - 1 - 4, hLength, 4);
               }

               if (vVisible && this.bufferImage != null) {
                  g.fillRect(x + this.bufferImage.getWidth() - 1 - 4, y + vOffset, 4, vLength);
               }
            }
         }
      }
   }

   /**
    * Restarts the idle clock, marks the bars visible and rebuilds the translucent bar strips. Each
    * strip holds at least four pixels per unit of the current bar length and is filled entirely
    * with the bar colour, with scrollbarAlpha in the top byte. Strips only ever grow.
    */
   public final void updateScrollbar() {
      if (this.offscreen == null) {
         return;
      }

      this.lastInputTime = System.currentTimeMillis();
      this.scrollbarShown = true;
      if (this.scrollbarAlpha < 255 && this.scrollbarAlpha >= 0) {
         int alpha = this.scrollbarAlpha << 24;
         if (!this.scrollbarColorReady) {
            // Read back the device's rendering of the bar colour
            Image image = Image.createImage(1, 4);
            Graphics graphics = image.getGraphics();
            graphics.setColor(3355443);
            graphics.drawLine(0, 0, 0, 3);
            this.hScrollPixels = new int[4];
            image.getRGB(this.hScrollPixels, 0, 1, 0, 0, 1, 4);
            this.scrollbarColor = this.hScrollPixels[0];
            this.scrollbarColorReady = true;
         }

         // The device's alpha byte is masked off and replaced by scrollbarAlpha.
         int color = this.scrollbarColor & 0xffffff | alpha;
         int length;
         // Bar length uses the same formula as paintItems; a zero page width gives 0 instead of
         // dividing by zero.
         if (((Context) this.owner).pageWidth > 0) {
            length = this.width * this.offscreen.toLogical(this.width) / ((Context) this.owner).pageWidth;
         } else {
            length = 0;
         }

         // A strip made long enough for an earlier, longer bar is reused whole; paintItems tiles
         // and clips by the array's own length, so the extra pixels are cut off.
         if (this.hScrollPixels == null || this.hScrollPixels.length / 4 < length) {
            this.hScrollPixels = new int[length << 2];
         }

         for (int index = 0; index < this.hScrollPixels.length; index++) {
            this.hScrollPixels[index] = color;
         }

         if (((Context) this.owner).contentHeight > 0) {
            length = this.getViewHeight() * this.offscreen.toLogical(this.getViewHeight()) / ((Context) this.owner).contentHeight;
         } else {
            length = 0;
         }

         if (this.vScrollPixels == null || this.vScrollPixels.length / 4 < length) {
            this.vScrollPixels = new int[length << 2];
         }

         for (int index = 0; index < this.vScrollPixels.length; index++) {
            this.vScrollPixels[index] = color;
         }
      }
   }

   /**
    * Called with the current time on each animation tick. It hides the cursor after 3000 ms
    * without input, at scale 1 and with nothing focused. It also keeps an edge drag scrolling, and
    * hides the scrollbars 2000 ms after the last input.
    */
   public final void animate(long now, Bounds bounds) {
      // idle turns negative once more than 3000 ms have passed since the last input; with the last
      // input at 10000 and now at 13500, it is -500.
      long idle = 3000L - now + this.lastInputTime;
      if (this.getZoomLevel() <= 1 && this.items.size <= 0 && idle <= 0L && this.selector != null && this.selector.enabled) {
         this.selector.enabled = false;
         BaseScreen.requestRepaint();
      }

      // Edge scrolling refreshes the idle clock on every tick, so the bars stay visible. It moves
      // the selector 5 screen pixels, converted to logical units, in edgeDirection.
      if (this.edgeScrolling) {
         this.lastInputTime = System.currentTimeMillis();
         if (!this.scrollbarShown) {
            this.updateScrollbar();
         }

         this.selector.move((byte) 2, 0, this.edgeDirection, this.toDocument(5));
      }

      if (this.scrollbarShown && 2000L - now + this.lastInputTime <= 0L) {
         this.scrollbarShown = false;
         BaseScreen.requestRepaint();
      }
   }

   /**
    * Nonzero only when the owner reports a count; paintItems draws the cursor only then.
    */
   public final int getDocumentState() {
      if (this.owner != null) {
         return ((Context) this.owner).getCount();
      }

      return 0;
   }

   /**
    * Scale 1 when there is no image.
    */
   public final int getZoomLevel() {
      if (this.offscreen != null) {
         return this.offscreen.scale;
      }

      return 1;
   }

   /**
    * Handles a press in view coordinates; negative coordinates are refused. Cursor mode starts a
    * new selection. Otherwise an open options menu or the active item takes the press, and a
    * suspended view sends one of two keys chosen by the viewport offset. The press is then
    * recorded for dragging and flinging. At scale 1 a press on an element focuses and fires it;
    * when zoomed, the view notes whether the press hit the box.
    */
   public final boolean onPointerPressed(int x, int y) {
      if (x >= 0 && y >= 0) {
         if (this.selector != null) {
            this.selector.stopTimer();
         }

         if (cursorMode && !Context.searchMode) {
            // Anchor and caret both go to the pressed point, giving an empty selection that later
            // drags extend.
            this.locateCursor(this.scrollX + x, this.scrollY + y);
            this.anchorItem = this.cursorItem;
            this.anchorChar = this.cursorChar;
            this.revealCursor();
            return true;
         }

         BaseScreen screen = this.getViewport();
         if (BaseScreen.optionsMenu != null && screen.handleTouchMenu(x, y)) {
            return true;
         }

         Item active;
         if ((active = ((Context) this.owner).currentItem) != null && active.containsLocal(x - active.x, y - active.y)) {
            return true;
         }

         if (this.suspended && screen != null) {
            if (this.getViewport().getOffset() > BaseScreen.getMidpoint()) {
               GameCanvas.getInstance().sendKey(-2);
            } else {
               GameCanvas.getInstance().sendKey(-3);
            }
         }

         this.updateScrollbar();
         this.pressed = true;
         // Whether the previous gesture dragged; a drag blocks the double-tap check below.
         boolean wasDragged = this.dragStarted;
         this.dragStarted = false;
         this.pressX = x;
         this.pressY = y;
         this.moveCount = 0;
         this.pressTime = System.currentTimeMillis();
         boolean handled = false;
         if (this.getZoomLevel() <= 1) {
            if (this.selector != null) {
               this.selector.enabled = false;
            }

            int docX = x + this.scrollX;
            int docY = y + this.scrollY;
            // Direction 10 with keep true hit-tests the page point and switches focus on a hit;
            // the fire action (8) is then sent to the owner. The search returns false while an
            // arrow repeat runs.
            if (this.findNearestItem(docX, docY, 0, 0, 0, 0, true, false, (byte) 10, null)) {
               BaseScreen.requestRepaint();
               ((Context) this.owner).keyPressed(0, 8);
               return true;
            }

            // A press inside the active element's bounds, edges included, still fires it and rules
            // out the double tap.
            if (active != null && containsInclusive(active.x, active.y, active.width, active.height, x + this.scrollX, y + this.scrollY)) {
               ((Context) this.owner).keyPressed(0, 8);
               handled = true;
            }
         } else {
            // The box and the press are compared in logical units relative to the scroll, so a
            // drag starting here moves the box.
            this.pressOnSelector = containsInclusive(this.selector.viewRect.left - this.scrollX, this.selector.viewRect.top - this.scrollY, this.selector.viewRect.width,
                  this.selector.viewRect.height, this.toDocument(x), this.toDocument(y));
         }

         // A second tap within 300 ms toggles the zoom
         if (!wasDragged && !handled && System.currentTimeMillis() - this.lastTapTime < 300L && this.viewMode == 1) {
            // After the toggle, the selector shows only when zoomed.
            this.switchZoom();
            this.selector.enabled = this.getZoomLevel() > 1;
            this.lastTapTime = System.currentTimeMillis();
            return true;
         }

         this.lastTapTime = System.currentTimeMillis();
         // Everything not consumed above goes to FlowContainer.
         return super.onPointerPressed(x, y);
      }

      return false;
   }

   /**
    * Handles one drag step, measured from the last recorded point. Directions follow makeRect: 0
    * up, 1 down, 2 left, 3 right. Normally the chosen direction is opposite to the finger's
    * motion; after a press on the zoom box it matches the motion.
    */
   public final boolean onPointerDragged(int x, int y) {
      if (x >= 0 && y >= 0) {
         this.lastInputTime = System.currentTimeMillis();
         this.dragStarted = true;
         if (cursorMode && !Context.searchMode) {
            this.locateCursor(this.scrollX + x, this.scrollY + y);
            this.revealCursor();
            return true;
         }

         boolean reverse = this.pressOnSelector;
         int horizontal;
         if (x > this.pressX) {
            horizontal = reverse ? 3 : 2;
         } else {
            horizontal = reverse ? 2 : 3;
         }

         int vertical;
         if (y > this.pressY) {
            vertical = reverse ? 1 : 0;
         } else {
            vertical = reverse ? 0 : 1;
         }

         int dx = Math.abs(x - this.pressX);
         int dy = Math.abs(y - this.pressY);
         // The larger axis of this step decides the fling direction and distance saved for the
         // release.
         this.slideDirection = dx > dy ? (byte) horizontal : (byte) vertical;
         this.slideDistance = (byte) (dx > dy ? dx : dy);
         if (this.selector != null) {
            // At scale 1 the selector moves by the raw pixel distances on both axes.
            if (this.getZoomLevel() <= 1) {
               this.selector.move((byte) horizontal, dx, (byte) vertical, dy);
            } else if (reverse) {
               // If the box is at the top of the view while dragged up, or at the bottom while
               // dragged down, edge scrolling starts and animate carries the movement on.
               // Otherwise the box moves by the drag, converted to logical units.
               if (this.selector.viewRect.top <= this.scrollY && vertical == 0
                     || vertical == 1 && this.selector.viewRect.getBottom() - this.scrollY >= this.toDocument(this.getViewHeight())) {
                  this.edgeScrolling = true;
                  this.edgeDirection = (byte) vertical;
               } else {
                  this.selector.move((byte) horizontal, this.toDocument(dx), (byte) vertical, this.toDocument(dy));
               }

               // Any change of vertical direction stops edge scrolling.
               if (this.edgeDirection != vertical) {
                  this.edgeScrolling = false;
               }
            } else {
               // For a zoomed drag outside the box, every fourth event scrolls 5 screen pixels'
               // worth in the vertical direction.
               this.moveCount++;
               if (this.moveCount > 3) {
                  this.selector.direction = (byte) vertical;
                  this.selector.scroll((byte) vertical, this.toDocument(5), 3);
                  this.moveCount = 0;
               }
            }
         }

         // The next step is measured from here, so slideDistance holds only the last step, not the
         // whole drag.
         this.pressX = x;
         this.pressY = y;
         // Dragging drops any focus and its active component.
         if (this.items.size > 0) {
            this.releaseFocus();
            this.clearFocus();
         }

         return true;
      }

      return false;
   }

   /**
    * Ends a press; edge scrolling always stops, even for negative coordinates. In cursor mode the
    * caret is placed, search mode ends and the selected text is copied. At scale 1, a drag lasting
    * under 600 ms flings the view. A tap on the active element opens its input or fires it, and a
    * tap elsewhere clears focus. Zoomed releases are consumed without further action.
    */
   public final boolean onPointerReleased(int x, int y) {
      this.edgeScrolling = false;
      if (x >= 0 && y >= 0) {
         if (cursorMode && !Context.searchMode) {
            this.locateCursor(this.scrollX + x, this.scrollY + y);
            this.revealCursor();
            ((Context) this.owner).exitSearchMode();
            ClipboardScreen.getInstance().copyText(((Context) this.owner).getMatchText());
            return true;
         }

         BaseScreen screen = this.getViewport();
         if (BaseScreen.optionsMenu != null && screen.handleDrag(x, y)) {
            return true;
         }

         Item active;
         if ((active = ((Context) this.owner).currentItem) != null && active.containsLocal(x - active.x, y - active.y)) {
            return true;
         }

         this.pressOnSelector = false;
         if (this.getZoomLevel() <= 1) {
            int elapsed = (int) (System.currentTimeMillis() - this.pressTime);
            // A quick drag is a fling
            if (this.dragStarted && elapsed < 600 && elapsed > 0) {
               if (this.selector != null && this.slideDistance > 0 && this.offscreen != null) {
                  // The fling travels ten times the last drag step in its direction: a 12-pixel
                  // step scrolls 120.
                  this.selector.scrollBy(this.slideDistance * 10, this.slideDirection);
               }

               return true;
            }

            if (active != null && containsInclusive(active.x, active.y, active.width, active.height, x + this.scrollX, y + this.scrollY)) {
               if (active instanceof TextInput) {
                  TextInput input;
                  if ((input = (TextInput) active) != null) {
                     input.open();
                  }
               } else {
                  ((Context) this.owner).handleCommand(0, 8);
               }
            } else {
               this.releaseFocus();
               this.clearFocus();
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Inclusive on both edges: a box of width w at x covers x through x + w, so a point on the
    * right or bottom edge counts. containsPoint is the half-open form.
    */
   private static boolean containsInclusive(int x, int y, int width, int height, int pointX, int pointY) {
      if (pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height) {
         return true;
      }

      return false;
   }

   /**
    * Repeated actions arrive here. keyHeld makes orderOf ignore x, and key code -100 tells
    * handleKey to pass the repeat flag on to the selector.
    */
   public final void onValueChanged(int action) {
      this.keyHeld = true;
      this.handleKey(-100, action);
      BaseScreen.requestRepaint();
   }

   /**
    * Stops the arrow repeat, which lets keyPressed start a new one.
    */
   private void cancelScrollTimer() {
      if (this.scrollTimer != null) {
         this.scrollTimer.cancel();
         this.scrollTimer = null;
      }

   }

   // Game actions: 1 up, 2 left, 5 right, 6 down, 8 fire
   public final boolean keyPressed(int keyCode, int action) {
      // Non-arrow actions go straight to handleKey. The first arrow press drops focus and starts a
      // timer that runs MoveTask at once, then every 10 ms until keyReleased cancels it. Further
      // presses while it runs just return true.
      if (action != 6 && action != 1 && action != 5 && action != 2) {
         return this.handleKey(keyCode, action);
      }

      if (this.scrollTimer == null) {
         this.releaseFocus();
         this.clearFocus();
         this.scrollTimer = new Timer();
         this.scrollTimer.schedule(new MoveTask(this, action), 0L, 10L);
      }

      return true;
   }

   /**
    * Scrolls the selector just enough to bring the area into view, each axis on its own. If the
    * area starts before the view, it scrolls back by the gap; otherwise it scrolls forward by the
    * overshoot past the far edge, and not at all when that is zero or less. With scrollX 100,
    * width 240 and an area at 330 that is 20 wide, it scrolls right (3) by 10.
    */
   public final void scrollIntoView(int x, int y, int areaWidth, int areaHeight) {
      boolean left = 0 < this.scrollX - x;
      int dx = left ? this.scrollX - x : x + areaWidth - this.scrollX - this.width;
      if (dx > 0) {
         this.selector.scroll(left ? (byte) 2 : (byte) 3, dx, 0);
      }

      boolean up = 0 < this.scrollY - y;
      int dy = up ? this.scrollY - y : y + areaHeight - this.scrollY - this.getViewHeight();
      if (dy > 0) {
         this.selector.scroll(up ? (byte) 0 : (byte) 1, dy, 0);
      }

   }

   /**
    * Brings a 4-pixel-wide strip around the caret into view, starting 2 pixels before its x, then
    * centres the selector on the caret's line.
    */
   private void revealCursor() {
      TextItem2 line = (TextItem2) ((Context) this.owner).getSearchableItems().get(this.cursorItem);
      this.scrollIntoView(line.getTextWidth(this.cursorChar) - 2, line.y, 4, line.height);
      this.selector.setPosition((short) (line.x + line.width / 2), line.y + line.height / 2);
   }

   /**
    * Starts a selection at the selector's current point: caret and anchor both go there.
    */
   public final void syncCursor() {
      this.locateCursor(this.selector.posX, this.selector.posY);
      this.anchorItem = this.cursorItem;
      this.anchorChar = this.cursorChar;
      this.revealCursor();
   }

   /**
    * Finds the line and character under a page point; lines are compared by y, then by x on equal
    * y, so they must be in reading order. The search narrows low and high to adjacent lines, then
    * tries up to 20 lines back from high for one whose box contains the point, edges included. The
    * character index is the first one whose prefix width reaches the point's offset: widths 0, 6,
    * 12, 18 with offset 7 give 2. It is -1 when the point lies past the whole text.
    */
   public final void locateCursor(int x, int y) {
      ObjectList lines;
      if ((lines = ((Context) this.owner).getSearchableItems()).size == 0) {
         return;
      }

      // Binary search for the line nearest to the point
      int low = 0;
      int high = lines.size - 1;
      do {
         int middle = low + high >> 1;
         Item2 line = (TextItem2) lines.get(middle);
         short lineX = line.x;
         int lineY = line.y;
         if ((lineY - y == 0 ? lineX - x : lineY - y) < 0) {
            low = middle;
         } else {
            high = middle;
         }
      } while (high - low > 1);

      int limit = high - 20;
      int stop = limit < 0 ? 0 : limit;
      // With no containing line, the caret goes to high with character 0; an empty list returns
      // earlier and leaves the caret unchanged.
      int found = high;
      int charIndex = 0;
      for (; high >= stop; high--) {
         TextItem2 line;
         if (intersects((line = (TextItem2) lines.get(high)).x, line.y, line.width, line.height, x, y, 0, 0)) {
            found = high;
            int offset = x - line.x;
            int index = 0;
            int result;
            while (true) {
               if (index > line.text.length) {
                  result = -1;
                  break;
               }

               line.font.charsWidth(line.text, 0, index);
               if (line.font.charsWidth(line.text, 0, index) >= offset) {
                  result = index;
                  break;
               }

               index++;
            }

            charIndex = result;
            break;
         }
      }

      this.cursorItem = found;
      this.cursorChar = charIndex;
   }

   /**
    * Central key handler for both presses and repeats. It first wakes or re-enables the selector,
    * keeps it inside an active text input, clears the press flag and refreshes the bars. Then it
    * branches by mode: a suspended view returns false, search mode swallows the key, and cursor
    * mode moves the caret. Navigation mode moves focus or pages. Otherwise the selector handles
    * the key before the zoom keys are checked.
    */
   public final boolean handleKey(int keyCode, int action) {
      boolean arrow = action == 6 || action == 1 || action == 2 || action == 5;
      if (this.selector != null) {
         // Without an image, nothing is handled.
         if (this.bufferImage == null) {
            return false;
         }

         // After a pointer press, any key other than fire brings the hidden selector back.
         if (!this.selector.enabled && this.pressed && action != 8) {
            this.selector.activate();
         }

         Item active = ((Context) this.owner).currentItem;
         if (arrow && active != null && active instanceof TextInput && !this.selector.enabled) {
            // Keep the cursor inside the focused input
            TextInput input = (TextInput) active;
            byte direction = (byte) action;
            if (this.selector != null && input != null) {
               switch (direction) {
               case 1: {
                  // Each arrow moves the selector to the matching edge of the input, or 30 pixels
                  // inside the view when that edge is outside it. For up, with input.y 50 and
                  // scrollY 80, the top is 110 and the selector moves to y 110.
                  int top = input.y > this.scrollY ? input.y : this.scrollY + 30;
                  int delta = this.selector.posY - top;
                  this.selector.setPosition(this.selector.posX, this.selector.posY - delta);
                  break;
               }
               case 2: {
                  int left = input.x > this.scrollX ? input.x : this.scrollX + 30;
                  int delta = this.selector.posX - left;
                  this.selector.setPosition((short) (this.selector.posX - delta), this.selector.posY);
                  break;
               }
               case 5: {
                  int right;
                  if ((right = input.x + input.width) > this.scrollX + this.width) {
                     right = this.scrollX + this.width - 30;
                  }

                  int delta = right - this.selector.posX;
                  this.selector.setPosition((short) (this.selector.posX + delta), this.selector.posY);
                  break;
               }
               case 6: {
                  int bottom;
                  if ((bottom = input.y + input.height) > this.scrollY + this.getViewHeight()) {
                     bottom = this.scrollY + this.getViewHeight() - 30;
                  }

                  int delta = bottom - this.selector.posY;
                  this.selector.setPosition(this.selector.posX, this.selector.posY + delta);
                  break;
               }
               default:
                  break;
               }
            }
         }

         // Fire right after a press leaves the selector as it is; every other case enables it.
         if (!this.pressed || action != 8) {
            this.selector.enabled = true;
         }
      }

      // Only fire keeps the press flag, so fire can follow a tap.
      if (action != 8) {
         this.pressed = false;
      }

      this.updateScrollbar();
      if (this.suspended) {
         return false;
      }

      if (Context.searchMode) {
         return true;
      }

      if (cursorMode) {
         ObjectList lines = ((Context) this.owner).getSearchableItems();
         // Left steps one character back, wrapping to the end of the previous line, and stops at
         // the start of the first line.
         if (2 == action) {
            this.cursorChar--;
            if (this.cursorChar < 0) {
               this.cursorItem--;
               if (this.cursorItem < 0) {
                  this.cursorItem = 0;
                  this.cursorChar = 0;
               } else {
                  this.cursorChar = ((TextItem2) lines.get(this.cursorItem)).text.length;
               }
            }
         } else if (5 == action) {
            // Right steps forward, wrapping to the start of the next line; past the end of the
            // last line it steps back to that line's end.
            this.cursorChar++;
            if (this.cursorChar > ((TextItem2) lines.get(this.cursorItem)).text.length) {
               this.cursorItem++;
               if (this.cursorItem >= lines.size) {
                  this.cursorItem--;
                  this.cursorChar--;
               } else {
                  this.cursorChar = 0;
               }
            }
         } else if (1 == action) {
            int index = this.cursorItem;
            int lineY = -1;
            int currentY = ((TextItem2) lines.get(this.cursorItem)).y;
            for (; index >= 0 && Math.abs((lineY = ((TextItem2) lines.get(index)).y) - currentY) < 4; index--) {
            }

            if (lineY != currentY) {
               this.locateCursor(((TextItem2) lines.get(this.cursorItem)).getTextWidth(this.cursorChar), lineY);
            }
         } else {
            // Down mirrors up; any other action in cursor mode is not handled.
            if (6 != action) {
               return false;
            }

            int index = this.cursorItem;
            int lineY = -1;
            int currentY = ((TextItem2) lines.get(this.cursorItem)).y;
            for (; index < lines.size && Math.abs((lineY = ((TextItem2) lines.get(index)).y) - currentY) < 4; index++) {
            }

            if (lineY != currentY) {
               this.locateCursor(((TextItem2) lines.get(this.cursorItem)).getTextWidth(this.cursorChar), lineY);
            }
         }

         this.revealCursor();
         // Without a locked anchor, the selection collapses to the caret after every step.
         if (!this.anchorLocked) {
            this.anchorItem = this.cursorItem;
            this.anchorChar = this.cursorChar;
         }

         return true;
      }

      if (this.navigationMode) {
         // Up in navigation walks the rows from the start row towards the top until one ends above
         // the view. Candidates are elements with a nonzero alignment, outside the focused item
         // and its group. The one with the greatest order below limit wins: the element just
         // before in reading order. With no focus, limit is the view bottom and order uses element
         // bottoms, so anything ending inside or above the view qualifies.
         if (action == 1) {
            Context context = (Context) this.owner;
            ObjectList all = context.getElements();
            ObjectList rows;
            if ((rows = context.getHeaders()).size > 0) {
               int rowHeight = ((Rect) rows.get(0)).height;
               // Once no focused element is visible, the search starts from the view instead.
               if (!this.isFocusVisible(0)) {
                  this.clearFocus();
               }

               Item2 best = null;
               int group = -2;
               boolean bottomEdge = false;
               int startY;
               int limit;
               if (this.focusedItem == null) {
                  limit = (startY = this.scrollY + this.getViewHeight()) * this.rowScale + 1;
                  bottomEdge = true;
               } else {
                  startY = this.focusedItem.y;
                  limit = this.orderOf(this.focusedItem, false);
                  group = this.focusedItem.index;
               }

               int row;
               // Rows are taken as uniform in height, using the first row's height: rowHeight 20
               // and y 130 start at row 6, clamped to the last row.
               if ((row = startY / rowHeight) >= rows.size) {
                  row = rows.size - 1;
               }

               for (int r = row; r >= 0; r--) {
                  Rect rect = (Rect) rows.get(r);
                  if (rect.getBottom() < this.scrollY) {
                     break;
                  }

                  ObjectList indices = rect.bounds;
                  for (int n = 0; n < indices.size; n++) {
                     Item2 candidate;
                     int order;
                     if ((candidate = (Item2) all.get(((Integer) indices.get(n)).intValue())) != this.focusedItem && candidate.alignment != 0
                           && group != candidate.index && (order = this.orderOf(candidate, bottomEdge)) < limit) {
                        if (best == null) {
                           best = candidate;
                        } else if (order > this.orderOf(best, bottomEdge)) {
                           best = candidate;
                        }
                     }
                  }
               }

               // At the top with nothing above, focus is cleared, and returning false lets the
               // caller handle the key.
               if (this.scrollY <= 0 && best == null) {
                  this.clearFocus();
                  return false;
               }

               // A null best makes focusItem scroll up a quarter of the view instead.
               this.focusItem(best, false);
               return true;
            }
         } else if (action == 6) {
            if (!this.suspended) {
               return this.focusNext();
            }
         } else if (action == 2) {
            // Left pages up when not at the top; the active component stays only if a focused
            // element is visible one page up. At the top the key falls through to false.
            if (this.scrollY > 0) {
               if (!this.isFocusVisible(-this.getViewHeight())) {
                  ((Context) this.owner).setActiveItem((Item) null);
               } else if (this.focusedItem != null) {
                  Item created;
                  if ((created = this.focusedItem.getComponent((Context) this.owner)) != null) {
                     ((Context) this.owner).setActiveItem(created);
                  }
               }

               if (this.selector != null) {
                  this.selector.scrollBy(this.getViewHeight(), (byte) 0);
               }

               return true;
            }
         } else if (action == 5) {
            // Right pages down, keeping the active component by the same rule; at the bottom it
            // still calls scrollBy but reports false.
            boolean moved = true;
            int bottom = this.getViewHeight() + this.scrollY;
            if (bottom >= ((Context) this.owner).contentHeight) {
               moved = false;
            } else if (!this.isFocusVisible(this.getViewHeight())) {
               ((Context) this.owner).setActiveItem((Item) null);
            } else if (this.focusedItem != null) {
               Item created;
               if ((created = this.focusedItem.getComponent((Context) this.owner)) != null) {
                  ((Context) this.owner).setActiveItem(created);
               }
            }

            if (this.selector != null) {
               this.selector.scrollBy(this.getViewHeight(), (byte) 1);
            }

            return moved;
         }

         return false;
      }

      // A true second argument marks a repeat coming from onValueChanged.
      if (this.selector != null && this.selector.handleKey(action, keyCode == -100)) {
         return true;
      }

      // 53 is the '5' key
      if (keyCode == 53) {
         // In mode 1, '5' toggles zoom only when nothing is focused, but is consumed either way;
         // fire only zooms back out. Mode 0 leaves both unhandled.
         if (this.viewMode == 1) {
            if (this.items.size <= 0) {
               this.switchZoom();
            }

            return true;
         }
      } else if (action == 8 && this.viewMode == 1) {
         if (this.getZoomLevel() != 1) {
            this.switchZoom();
         }

         return true;
      }

      return false;
   }

   /**
    * Ends the arrow repeat and the held state. It returns false in every path; the selector gets
    * the release code -101 only when the view is not suspended, the key is not fire and navigation
    * mode is off.
    */
   public final boolean keyReleased(int action) {
      this.cancelScrollTimer();
      this.keyHeld = false;
      if (this.suspended) {
         return false;
      }

      if (action == 8) {
         return false;
      }

      if (this.navigationMode) {
         return false;
      }

      if (this.selector != null && this.selector.handleKey(-101, false)) {
         return false;
      }

      return false;
   }

   /**
    * Scrolls by a page minus one text line and 2 pixels of overlap, using a line height of 13 when
    * there is no font. A view height of 300 with font height 16 scrolls 282.
    */
   public final void scrollPage(byte direction) {
      if (this.selector != null) {
         if (this.bufferImage == null) {
            return;
         }

         int lineHeight = 13;
         Font font;
         if (this.owner != null && this.owner instanceof Context && (font = ((Context) this.owner).getFont()) != null) {
            lineHeight = font.getHeight();
         }

         this.selector.scrollBy(this.getViewHeight() - lineHeight - 2, direction);
      }

   }

   /**
    * Forward counterpart of navigation up. Rows are walked down from the focused element's row, or
    * row 0 with no focus, while they start within the view. Among elements outside the focused
    * item and its group, the one with the smallest order above limit is focused. With no focus,
    * limit is scrollY * rowScale - 1, so any element starting at or below the view top qualifies.
    * Returns false only when the page has no rows.
    */
   private boolean focusNext() {
      int startY = 0;
      Context context = (Context) this.owner;
      ObjectList all = context.getElements();
      ObjectList rows;
      if ((rows = context.getHeaders()).size <= 0) {
         return false;
      }

      int rowHeight = ((Rect) rows.get(0)).height;
      if (!this.isFocusVisible(0)) {
         this.clearFocus();
      }

      Item2 best = null;
      int limit;
      if (this.focusedItem == null) {
         limit = this.scrollY * this.rowScale - 1;
      } else {
         startY = this.focusedItem.y;
         limit = this.orderOf(this.focusedItem, false);
      }

      int row;
      if ((row = startY / rowHeight) >= rows.size) {
         row = rows.size - 1;
      }

      int group = -2;
      if (this.focusedItem != null) {
         group = this.focusedItem.index;
      }

      Rect rect;
      for (int r = row; r < rows.size && (rect = (Rect) rows.get(r)).top - this.scrollY <= this.getViewHeight(); r++) {
         ObjectList indices = rect.bounds;
         for (int n = 0; n < indices.size; n++) {
            Item2 candidate;
            if ((candidate = (Item2) all.get(((Integer) indices.get(n)).intValue())) != this.focusedItem && candidate.alignment != 0 && group != candidate.index) {
               int order;
               if ((order = this.orderOf(candidate, false)) > limit) {
                  if (best == null) {
                     best = candidate;
                  } else if (order < this.orderOf(best, false)) {
                     best = candidate;
                  }
               }
            }
         }
      }

      this.focusItem(best, true);
      return true;
   }

   /**
    * Focuses item unless it lies mostly outside the view in the travel direction. Going forward,
    * an item starting within 15 pixels of the view bottom or below is skipped; going back, so is
    * one ending within 15 pixels of the top or above. The view then scrolls a quarter of its
    * height instead, as it does for a null item; with view height 320 the step is 80.
    */
   private void focusItem(Item2 item, boolean forward) {
      boolean outside = false;
      int step = this.getViewHeight() / 4;
      if (item != null) {
         int order = this.orderOf(item, false);
         if (item.y + item.height - this.scrollY > this.getViewHeight() || item.y < this.scrollY) {
            if (forward) {
               if (item.y - this.scrollY >= this.getViewHeight() - 15) {
                  outside = true;
               }
            } else if (item.y + item.height < this.scrollY + 15) {
               outside = true;
            }
         }

         if (!outside) {
            Item2 previous = null;
            if (this.items.size > 0) {
               previous = (Item2) this.items.get(0);
            }

            this.switchFocus(item, previous);
            this.focusedItem = item;
            // focusedItem moves to a group member beyond item in the travel direction, the last
            // such member in the list, so the next step starts after the whole group.
            for (int n = 1; n < this.items.size; n++) {
               Item2 other = (Item2) this.items.get(n);
               if (forward) {
                  if (this.orderOf(other, false) > order) {
                     this.focusedItem = other;
                  }
               } else if (this.orderOf(other, false) < order) {
                  this.focusedItem = other;
               }
            }
         }
      } else {
         outside = true;
      }

      if (outside) {
         this.selector.scrollBy(step, forward ? (byte) 1 : (byte) 0);
      }

   }

   /**
    * True when any focused element overlaps the view shifted by offset: -getViewHeight tests the
    * page above, getViewHeight the page below, and 0 the current view.
    */
   private boolean isFocusVisible(int offset) {
      for (int n = 0; n < this.items.size; n++) {
         Item2 item;
         if ((item = (Item2) this.items.get(n)).y - this.scrollY - offset < this.getViewHeight() && item.y + item.height > this.scrollY + offset) {
            return true;
         }
      }

      return false;
   }

   // Reading-order key: row first, then column unless a key is held
   private int orderOf(Item2 item, boolean bottom) {
      // With rowScale 1000, y 20 and x 35 give 20035, or 20000 while a key is held. In that case
      // elements on the same line tie, and the strict comparisons in the searches skip them, so
      // held keys move line by line.
      if (this.keyHeld) {
         return (item.y + (bottom ? item.height : (short) 0)) * this.rowScale;
      }

      return (item.y + (bottom ? item.height : (short) 0)) * this.rowScale + item.x;
   }

   /**
    * Drops the active component and every focused element without repainting them, unlike
    * releaseFocus.
    */
   private void clearFocus() {
      ((Context) this.owner).setActiveItem((Item) null);
      this.items.clear();
      this.focusedItem = null;
   }

   public final int getViewHeight() {
      return this.height - this.bottomInset;
   }

   public final int getViewWidth() {
      return this.width;
   }

   public final short getScrollX() {
      return this.scrollX;
   }

   public final void setScrollPosition(short x, int y) {
      this.scrollX = x;
      this.scrollY = y;
   }

   public final int toScreen(int value) {
      return this.offscreen.toDevice(value);
   }

   public final int toDocument(int value) {
      if (this.offscreen == null) {
         return 1;
      }

      return this.offscreen.toLogical(value);
   }

   public final int getContentHeight() {
      return ((Context) this.owner).contentHeight;
   }

   public final int getContentWidth() {
      return ((Context) this.owner).pageWidth;
   }

   public final int getScrollY() {
      return this.scrollY;
   }

   /**
    * Primary focused element, or null when nothing is focused; paintItems picks the ring or tip
    * image by it.
    */
   public final Item2 getFirstItem() {
      if (this.items.size <= 0) {
         return null;
      }

      return (Item2) this.items.get(0);
   }

   /**
    * Outside navigation mode, drops the active component and the focus list. The first element is
    * repainted when its alignment is 3, including the top margin of its text input, but not while
    * the selector's timer runs. When elements are focused, the selector must exist.
    */
   public final void releaseFocus() {
      if (!this.navigationMode) {
         ((Context) this.owner).setActiveItem((Item) null);
         Item2 item;
         if (this.items.size > 0 && this.selector.timer == null && (item = (Item2) this.items.get(0)).alignment == 3) {
            int extra = 0;
            if (item.component != null && item.component instanceof TextInput) {
               extra = ((TextInput) item.component).getTopMargin();
            }

            this.invalidateRect(item.x, item.y - extra, item.width, item.height + extra);
         }

         this.items.clear();
      }
   }

   /**
    * Visible page area in logical units, with width and height converted from the view's device
    * size.
    */
   public final Rect getViewRect() {
      return new Rect(this.scrollX, this.scrollY, this.toDocument(this.width), this.toDocument(this.getViewHeight()));
   }

   /**
    * Centre of the visible area in logical units, cast to short.
    */
   public final short getCenterX() {
      return (short) (this.scrollX + this.toDocument(this.width) / 2);
   }

   public final short getCenterY() {
      return (short) (this.scrollY + this.toDocument(this.getViewHeight()) / 2);
   }

   /**
    * Searches the header rows for an element to focus; it returns false at once while an arrow
    * repeat runs. Direction 10 is a point hit test, and the first element containing (x, y) wins.
    * Otherwise every element overlapping the area is scored by the squared distance from (x, y) to
    * its nearest point. Only elements lying in the travel direction from the current focus are
    * accepted. With keep false, a new best is added to found and true is returned without changing
    * focus; with keep true, focus switches to it.
    */
   public final boolean findNearestItem(int x, int y, int areaX, int areaY, int areaWidth, int areaHeight, boolean keep, boolean skipCurrent, byte direction, ObjectList found) {
      if (this.scrollTimer != null) {
         return false;
      }

      boolean changed = false;
      Item2 current = null;
      if (this.items.size > 0) {
         current = (Item2) this.items.get(0);
      }

      Item2 target = current;
      int bestDistance = -1;
      Item2 best = null;
      Context context = (Context) this.owner;
      ObjectList all = context.getElements();
      ObjectList rows = context.getHeaders();
      boolean hit = false;
      // Direction 10 means a direct hit test at (x, y)
      for (int r = 0; !hit && r < rows.size; r++) {
         Rect rect = (Rect) rows.get(r);
         boolean inRow;
         if (direction == 10) {
            inRow = containsInclusive(rect.left, rect.top, rect.width, rect.height, x, y);
         } else {
            inRow = intersects(rect.left, rect.top, rect.width, rect.height, areaX, areaY, areaWidth, areaHeight);
         }

         if (inRow) {
            ObjectList indices = rect.bounds;
            for (int n = 0; n < indices.size; n++) {
               Item2 candidate = (Item2) all.get(((Integer) indices.get(n)).intValue());
               if ((!skipCurrent || candidate != current) && candidate.alignment != 0) {
                  boolean inside;
                  if (direction == 10) {
                     if (containsInclusive(candidate.x, candidate.y, candidate.width, candidate.height, x, y)) {
                        best = candidate;
                        hit = true;
                        break;
                     }

                     inside = false;
                  } else {
                     inside = intersects(candidate.x, candidate.y, candidate.width, candidate.height, areaX, areaY, areaWidth, areaHeight);
                  }

                  if (inside) {
                     // Nearest point of the box to (x, y). For direction 1, a point (100, 50) and
                     // a box from (130, 60) to (170, 80), the nearest point is (130, 60). dx of
                     // -30 becomes -120 and dy is -10, so the distance is 14500.
                     int clippedX = x >= candidate.x + candidate.width ? candidate.x + candidate.width : x;
                     int nearestX = clippedX <= candidate.x ? (int) candidate.x : clippedX;
                     int clippedY = y >= candidate.y + candidate.height ? candidate.y + candidate.height : y;
                     int nearestY = clippedY <= candidate.y ? candidate.y : clippedY;
                     int dx = x - nearestX;
                     int dy = y - nearestY;
                     // Weigh the distance across the direction of travel more
                     if (direction != 3 && direction != 2) {
                        dx <<= 2;
                     } else {
                        dy <<= 2;
                     }

                     int distance = dx * dx + dy * dy;
                     if (bestDistance == -1 || bestDistance > distance) {
                        // The current element counts only as a fallback when nothing has been
                        // scored yet, and an element with exactly the current element's box is
                        // never taken.
                        if (candidate == current) {
                           if (bestDistance == -1) {
                              best = candidate;
                           }
                        } else if (current == null || current.x != candidate.x || current.y != candidate.y || current.width != candidate.width
                              || current.height != candidate.height) {
                           boolean accept = true;
                           if (current != null) {
                              // Left needs the candidate to start left of current and begin above
                              // its middle. Right needs it to end past current's right edge, also
                              // beginning above its middle. Up and down compare top or bottom
                              // edges.
                              if (direction == 2) {
                                 accept = candidate.x < current.x && candidate.y < current.y + current.height / 2;
                              } else if (direction == 3) {
                                 accept = candidate.x + candidate.width > current.x + current.width && candidate.y < current.y + current.height / 2;
                              }

                              if (direction == 0) {
                                 accept = candidate.y < current.y;
                              }

                              if (direction == 1) {
                                 accept = candidate.y + candidate.height > current.y + current.height;
                              }
                           }

                           if (accept) {
                              bestDistance = distance;
                              best = candidate;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // changed means that a best element exists and differs from the current focus.
      if (best != null && current != best) {
         changed = true;
      }

      if (changed && !keep) {
         if (found != null) {
            found.add(best);
         }

         return true;
      }

      if (best != null) {
         target = best;
         if (found != null && !keep) {
            found.add(best);
         }
      }

      if (changed && current != target) {
         this.switchFocus(target, current);
      }

      return changed;
   }

   public final boolean findNearestItemAt(int x, int y, int areaX, int areaY, int areaWidth, int areaHeight, boolean keep, byte direction) {
      return this.findNearestItem(x, y, areaX, areaY, areaWidth, areaHeight, keep, false, direction, null);
   }

   /**
    * Makes item the focus. Its component, if any, is given item's box and made active. The focus
    * list becomes item followed by every element with the same group index, unless that index is
    * -1. The previous primary element is repainted, with its input's top margin, when its
    * alignment is 3; a null item only triggers that repaint.
    */
   public final void switchFocus(Item2 item, Item2 previous) {
      if (item != null) {
         Item created;
         if ((created = item.getComponent((Context) this.owner)) != null) {
            created.x = item.x;
            created.y = item.y;
            created.width = item.width;
            created.height = item.height;
            ((Context) this.owner).setActiveItem(created);
         }

         this.items.clear();
         this.items.add(item);
         // Items of the same group are focused together
         Context context = (Context) this.owner;
         int group;
         if ((group = item.index) != -1) {
            ObjectList all = context.getElements();
            for (int n = 0; n < all.size; n++) {
               Item2 other;
               if ((other = (Item2) all.get(n)).index == group && other != item) {
                  this.items.add(other);
               }
            }
         }
      }

      if (previous != null && previous.alignment == 3) {
         int extra = 0;
         if (previous.component != null && previous.component instanceof TextInput) {
            extra = ((TextInput) previous.component).getTopMargin();
         }

         this.invalidateRect(previous.x, previous.y - extra, previous.width, previous.height + extra);
      }

   }

   /**
    * Builds a search area of the given length reaching from (x, y) in direction 0 up, 1 down, 2
    * left or 3 right, with the breadth centred across it. Direction 4 gives a box of half the
    * length by half the breadth, centred on the point. The result is clipped to the visible area,
    * and the casts to short truncate large values. Direction 1 at (100, 50) with length 60 and
    * breadth 40 gives left 80, top 50, width 40 and height 60 before clipping.
    */
   public final Rect makeRect(int x, int y, int length, int breadth, byte direction) {
      int left = 0;
      int top = 0;
      int rectHeight = 0;
      int rectWidth = 0;
      switch (direction) {
      case 0:
         left = (short) (x - breadth / 2);
         top = (short) (y - length);
         rectWidth = breadth;
         rectHeight = length;
         break;
      case 1:
         left = (short) (x - breadth / 2);
         top = y;
         rectWidth = breadth;
         rectHeight = length;
         break;
      case 2:
         left = (short) (x - length);
         top = (short) (y - breadth / 2);
         rectWidth = length;
         rectHeight = breadth;
         break;
      case 3:
         left = x;
         top = (short) (y - breadth / 2);
         rectWidth = length;
         rectHeight = breadth;
         break;
      case 4:
         left = (short) (x - length / 4);
         top = (short) (y - breadth / 4);
         rectWidth = (short) (length / 2);
         rectHeight = (short) (breadth / 2);
         break;
      default:
         break;
      }

      Rect rect = new Rect(left, top, rectWidth, rectHeight);
      rect.intersect(this.scrollX, this.scrollY, this.toDocument(this.width), this.toDocument(this.getViewHeight()));
      return rect;
   }

   /**
    * Half-open: points on the right and bottom edges are outside.
    */
   public static boolean containsPoint(int x, int y, int width, int height, int pointX, int pointY) {
      if (pointX < x + width && pointX >= x && pointY < y + height && pointY >= y) {
         return true;
      }

      return false;
   }

   /**
    * True when the point is inside the view and inside a central band. For left and right the band
    * is half the view wide, centred, starting at the view top and twice the view height tall. For
    * up and down it starts at the view left, is twice the view width wide, and is half the view
    * high, centred. With ahead, the band shifted 89 units in the direction must contain the point
    * too.
    */
   public final boolean isTargetVisible(byte direction, short x, int y, boolean ahead) {
      if (!this.getViewRect().contains(x, y)) {
         return false;
      }

      short halfWidth = (short) (this.toDocument(this.width) / 2);
      int halfHeight = this.toDocument(this.getViewHeight()) / 2;
      Rect band;
      if (direction != 0 && direction != 1) {
         band = new Rect(this.getCenterX() - halfWidth / 2, this.scrollY, halfWidth, halfHeight << 2);
      } else {
         band = new Rect(this.scrollX, this.getCenterY() - halfHeight / 2, halfWidth << 2, halfHeight);
      }

      boolean aheadVisible = true;
      if (ahead) {
         short bandX = band.left;
         int bandY = band.top;
         switch (direction) {
         case 0:
            bandY -= 89;
            break;
         case 1:
            bandY += 89;
            break;
         case 2:
            bandX -= 89;
            break;
         case 3:
            bandX += 89;
            break;
         default:
            break;
         }

         aheadVisible = new Rect(bandX, bandY, band.width, band.height).contains(x, y);
      }

      if (band.contains(x, y) && aheadVisible) {
         return true;
      }

      return false;
   }

   public static void requestRepaint() {
      BaseScreen.requestRepaint();
   }

   /**
    * Edges are inclusive, so boxes that only touch count, and a zero-size second box works as an
    * inclusive point test, as locateCursor uses it.
    */
   public static boolean intersects(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
      if (x <= otherX + otherWidth && x + width >= otherX && y <= otherY + otherHeight && y + height >= otherY) {
         return true;
      }

      return false;
   }

   public final ScaledGraphics getOffscreen() {
      return this.offscreen;
   }

   /**
    * Paints directly, not through the queue, every element listed by the owner's anchor resources
    * that overlaps the area, clipped to it; a nested call returns at once. Each resource's data is
    * freed after painting unless it is large. An OutOfMemoryError on one element releases the
    * anchors, and painting goes on; any other exception stops the loop and releases them too. The
    * caller's clip is put back afterwards.
    */
   public final void paintTo(ScaledGraphics g, int x, int y, int areaWidth, int areaHeight) {
      if (this.painting) {
         return;
      }

      this.painting = true;
      g.clipEnabled = false;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.painted = true;
      g.setClip(x, y, areaWidth, areaHeight);
      try {
         Context context = (Context) this.owner;
         ObjectList resources = context.anchorList;
         for (int r = 0; r < resources.size; r++) {
            Resource resource;
            int count = (resource = (Resource) resources.get(r)).attributes.size;
            for (int n = 0; n < count; n++) {
               int index = ((Integer) resource.attributes.get(n)).intValue();
               Item2 item;
               if (intersects((item = (Item2) context.getElements().get(index)).x, item.y, item.width, item.height, x, y, areaWidth, areaHeight)) {
                  try {
                     item.paintAt(context, this.darkTheme ? (byte) 1 : (byte) 0, g);
                  } catch (OutOfMemoryError e) {
                     this.releaseMemory();
                     System.gc();
                  }
               }
            }

            if (!resource.large) {
               resource.data = null;
            }
         }
      } catch (Exception e) {
         this.releaseMemory();
      } finally {
         this.painting = false;
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.clipEnabled = true;
   }

   public final Image getBufferImage() {
      return this.bufferImage;
   }

   /**
    * Copies a block of the image to another spot in the same image, in raw image pixels, ignoring
    * the current translation and clip, which are saved and restored. A source outside the image or
    * of zero size copies nothing. When zoomed, the copy goes through a pixel array with getRGB and
    * drawRGB until that once runs out of memory. From then on, and always at scale 1, copyArea is
    * used.
    */
   public final void copyRegion(int x, int y, int areaWidth, int areaHeight, int targetX, int targetY) {
      ScaledGraphics scaled;
      if ((scaled = this.offscreen) == null) {
         return;
      }

      Graphics graphics = scaled.graphics;
      int scale = scaled.scale;
      Image image = this.bufferImage;
      int translateX = graphics.getTranslateX();
      int translateY = graphics.getTranslateY();
      if (image == null) {
         return;
      }

      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.translate(-translateX, -translateY);
      graphics.setClip(0, 0, image.getWidth(), image.getHeight());
      if (x >= 0 && y >= 0 && areaWidth > 0 && areaHeight > 0 && x + areaWidth <= image.getWidth() && y + areaHeight <= image.getHeight()) {
         if (scale > 1 && !this.copyFallback) {
            try {
               int[] pixels = new int[areaWidth * areaHeight];
               image.getRGB(pixels, 0, areaWidth, x, y, areaWidth, areaHeight);
               graphics.drawRGB(pixels, 0, areaWidth, targetX, targetY, areaWidth, areaHeight, false);
            } catch (OutOfMemoryError e) {
               graphics.copyArea(x, y, areaWidth, areaHeight, targetX, targetY, 20);
               this.copyFallback = true;
            }
         } else {
            graphics.copyArea(x, y, areaWidth, areaHeight, targetX, targetY, 20);
         }
      }

      graphics.translate(translateX, translateY);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private void invalidateRect(int x, int y, int areaWidth, int areaHeight) {
      this.queueRepaint(new Rect(x, y, areaWidth, areaHeight));
   }

   /**
    * Clips the region to the visible page area; only a non-empty result that still overlaps it is
    * queued, as a new Rect.
    */
   public final void invalidateRegion(Rect region) {
      if (region != null && this.offscreen != null) {
         region.intersect(-this.offscreen.getLogicalX(), -this.offscreen.getLogicalY(), this.toDocument(this.width), this.toDocument(this.getViewHeight()));
         if (region.width != 0 && region.height != 0
               && intersects(region.left, region.top, region.width, region.height, -this.offscreen.getLogicalX(), -this.offscreen.getLogicalY(), this.toDocument(this.width),
                     this.toDocument(this.getViewHeight()))) {
            this.queueRepaint(new Rect(region.left, region.top, region.width, region.height));
         }
      }
   }

   /**
    * Queues a zero-size Rect whose x field is set to 3, rather than a view-sized region. The shown
    * callers use it where the whole image must be redrawn, such as a new image or a theme change.
    */
   public final void invalidateAll() {
      Rect rect = new Rect(0, 0, 0, 0);
      rect.x = 3;
      this.queueRepaint(rect);
   }

   /**
    * Queues the currently visible page area in logical units.
    */
   public final void invalidateView() {
      if (this.offscreen == null) {
         return;
      }

      ScaledGraphics scaled = this.offscreen;
      this.invalidateRect(-scaled.getLogicalX(), -scaled.getLogicalY(), this.toDocument(this.width), this.toDocument(this.getViewHeight()));
   }

   /**
    * Repaints the visible area at once on the calling thread through paintTo, then requests a
    * screen refresh; it needs the image wrapper.
    */
   public final void repaintAll() {
      ScaledGraphics scaled = this.offscreen;
      this.paintTo(scaled, -scaled.getLogicalX(), -scaled.getLogicalY(), this.toDocument(this.width), this.toDocument(this.getViewHeight()));
      BaseScreen.requestRepaint();
   }

   public static void flush() {
      BaseScreen.requestRepaint();
   }

   /**
    * The queue is created once, under this object's lock. Each region is appended, and waiting
    * threads are woken, under the queue's own lock. A worker thread at maximum priority is started
    * whenever none is recorded.
    */
   public final void queueRepaint(Rect region) {
      synchronized (this) {
         if (this.repaintQueue == null) {
            this.repaintQueue = new Level(this);
         }
      }

      Level queue = this.repaintQueue;
      synchronized (queue.pending) {
         queue.pending.addElement(region);
         queue.pending.notifyAll();
         if (queue.worker == null) {
            queue.worker = new Thread(queue);
            queue.worker.setPriority(10);
            queue.worker.start();
         }
      }
   }

   public final boolean paintRegion(ScaledGraphics g, int x, int y, int areaWidth, int areaHeight) {
      return this.drawRegion(g, x, y, areaWidth, areaHeight);
   }

   /**
    * Repaints a page region into g. The region is cleared to the background, and only the header
    * rows it spans are visited: from y / lineHeight to (y + height) / lineHeight + 1, capped at
    * the row count. With lineHeight 20, y 45 and height 30, rows 2 and 3 are visited. Elements in
    * a row that overlap the region are painted clipped to the row; elements lying fully outside
    * the view are told to update instead. Errors are swallowed, and true is always returned.
    */
   public final boolean drawRegion(ScaledGraphics g, int x, int y, int areaWidth, int areaHeight) {
      try {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int viewX = -g.getLogicalX();
         int viewY = -g.getLogicalY();
         int viewWidth = this.toDocument(this.width);
         int viewHeight = this.toDocument(this.getViewHeight());
         g.setClip(x, y, areaWidth, areaHeight);
         g.setColor2(this.darkTheme ? 723984 : 16777215);
         g.fillRect(x, y, areaWidth, areaHeight);
         Context context = (Context) this.owner;
         ObjectList all = context.getElements();
         ObjectList rows = context.getHeaders();
         int firstRow = y / context.lineHeight;
         int lastRow;
         int endRow = (lastRow = (y + areaHeight) / context.lineHeight + 1) > rows.size ? rows.size : lastRow;
         for (int r = firstRow; r < endRow; r++) {
            Rect rect;
            short rectX = (rect = (Rect) rows.get(r)).left;
            int rectY = rect.top;
            short rectWidth = rect.width;
            int rectHeight = rect.height;
            if (rectX <= x + areaWidth && rectX + rectWidth >= x && rectY <= y + areaHeight && rectY + rectHeight >= y) {
               g.clipRect(rectX, rectY, rectWidth, rectHeight);
               ObjectList indices = rect.bounds;
               for (int n = 0; n < indices.size; n++) {
                  Item2 item;
                  short itemX = (item = (Item2) all.get(((Integer) indices.get(n)).intValue())).x;
                  int itemY = item.y;
                  short itemWidth = item.width;
                  short itemHeight = item.height;
                  if (itemX <= x + areaWidth && itemX + itemWidth >= x && itemY <= y + areaHeight && itemY + itemHeight >= y) {
                     item.paintAt(context, this.darkTheme ? (byte) 1 : (byte) 0, g);
                  } else if (itemX > viewX + viewWidth || itemX + itemWidth < viewX || itemY > viewY + viewHeight || itemY + itemHeight < viewY) {
                     item.update();
                  }
               }

               g.setClip(x, y, areaWidth, areaHeight);
            }
         }

         BaseScreen.requestRepaint();
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      } catch (OutOfMemoryError e) {
         this.releaseMemory();
         System.gc();
      } catch (Exception e) {
      }

      return true;
   }

   /**
    * Paints the page element by element from paintCursor, drawing each visible element clipped to
    * its box and updating the rest. The index reached is stored in finally. After a full pass it
    * equals the element count, so later calls paint nothing until it is reset; after an exception,
    * the next call resumes at the element that failed. An element count below the saved index
    * restarts from 0.
    */
   public final boolean paintIncremental() {
      int index = 0;
      ScaledGraphics scaled;
      if ((scaled = this.offscreen) == null) {
         return false;
      }

      try {
         int viewX = -scaled.getLogicalX();
         int viewY = -scaled.getLogicalY();
         int viewWidth = this.toDocument(this.width);
         int viewHeight = this.toDocument(this.getViewHeight());
         Context context = (Context) this.owner;
         ObjectList all;
         int count = (all = context.getElements()).size;
         if (this.paintCursor > count) {
            this.paintCursor = 0;
         }

         for (index = this.paintCursor; index < count; index++) {
            Item2 item;
            short itemX = (item = (Item2) all.get(index)).x;
            int itemY = item.y;
            short itemWidth = item.width;
            short itemHeight = item.height;
            if (itemX <= viewX + viewWidth && itemX + itemWidth >= viewX && itemY <= viewY + viewHeight && itemY + itemHeight >= viewY) {
               scaled.setClip(itemX, itemY, itemWidth, itemHeight);
               item.paintAt(context, this.darkTheme ? (byte) 1 : (byte) 0, scaled);
            } else {
               item.update();
            }
         }

         return true;
      } catch (OutOfMemoryError e) {
         this.releaseMemory();
         System.gc();
         return true;
      } catch (Exception e) {
      } finally {
         this.paintCursor = index;
      }

      return true;
   }

   public final void toggleZoom() {
      this.setZoom(-1, false);
   }

   /**
    * Changes the zoom; scale -1 toggles between 1 and a computed scale, and any other value is
    * used as given. Before the change, the selector's box takes the view rectangle at scale 1, or
    * the scroll jumps to the box when zoomed. Afterwards a zoomed view scrolls to the box's corner
    * minus one box size, and the menu offers narrow. At scale 1 the menu offers enlarge, and
    * scrollY is pulled back so the view does not run past the content. Nothing happens without
    * both the image and the selector.
    */
   public final void setZoom(int scale, boolean restoreCommand) {
      if (this.offscreen != null && this.selector != null) {
         ScaledGraphics scaled = this.offscreen;
         this.selector.cancelAndUpdate();
         int previous;
         if ((previous = scaled.scale) == 1) {
            this.selector.viewRect = this.getViewRect();
         } else {
            this.setScrollPosition(this.selector.viewRect.left, ((Context) this.owner).contentHeight <= GameCanvas.getScreenHeight() ? 0 : this.selector.viewRect.top);
         }

         if (scale == -1) {
            // From scale 1, the scale comes from setScale with the view and page widths. A page no
            // more than 15 pixels wider than the view, or an empty page, gets scale 2 instead.
            if (previous == 1) {
               int docWidth = ((Context) this.owner).pageWidth;
               int docHeight = ((Context) this.owner).contentHeight;
               int viewWidth = this.width;
               if (docWidth > 0 && docHeight > 0) {
                  scaled.setScale(viewWidth, docWidth);
                  if (((Context) this.owner).pageWidth <= this.width + 15) {
                     scaled.scale = 2;
                  }
               } else {
                  scaled.scale = 2;
               }
            } else {
               scaled.scale = 1;
            }
         } else {
            scaled.scale = scale;
         }

         int current = scaled.scale;
         int top = 0;
         if (current > 1) {
            // Box position minus one box size converted with toDevice. A page narrower or shorter
            // than the view pins that axis to 0, and both axes are clamped at 0.
            int left = this.selector.viewRect.left - this.offscreen.toDevice(this.selector.viewRect.width);
            int newTop = this.selector.viewRect.top - this.offscreen.toDevice(this.selector.viewRect.height);
            if (SettingsScreen.magnifierOpen && this.offscreen != null && this.offscreen.scale > 1 && !this.suspended) {
               this.bottomInset = (short) (GameCanvas.getScreenHeight() / 4);
            }

            if (((Context) this.owner).pageWidth <= this.toDocument(this.width)) {
               left = 0;
            }

            if (((Context) this.owner).contentHeight <= this.toDocument(this.getViewHeight())) {
               newTop = 0;
            }

            int clampedLeft = Math.max(0, left);
            int clampedTop;
            top = clampedTop = Math.max(0, newTop);
            this.setScrollPosition((short) clampedLeft, clampedTop);
            this.releaseFocus();
         } else {
            this.selector.activate();
         }

         BrowserMenu menu = (BrowserMenu) this.owner.getScreen();
         boolean barVisible = menu.getMainItem().open;
         if (scaled.scale == 1) {
            this.selector.clearMiniMap();
            this.bottomInset = 0;
            BoundsInfo bar;
            // With restoreCommand, the bar's current command is saved and taken off the menu; it
            // returns on the next zoom in.
            if ((bar = menu.getMainItem()) != null && restoreCommand) {
               this.savedSelection = bar.getCommand();
            }

            if (this.savedSelection != null) {
               menu.removeCommand2(this.savedSelection);
            }

            menu.removeCommand2(BrowserMenu.enlargeCommand);
            menu.removeCommand2(BrowserMenu.narrowCommand);
            menu.addCommand2(BrowserMenu.enlargeCommand);
            // Applies only when the content is taller than the view but the view would end past
            // it; scrollY becomes the content height minus the view height.
            if (((Context) this.owner).contentHeight < this.getViewHeight() + this.scrollY && ((Context) this.owner).contentHeight > this.getViewHeight()) {
               this.scrollY = (short) (((Context) this.owner).contentHeight - this.getViewHeight());
            }
         } else {
            // The image is cleared to the light fill before zoomed content is painted into it.
            if (this.offscreen != null && this.bufferImage != null) {
               Graphics graphics = this.bufferImage.getGraphics();
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
            }

            menu.removeCommand2(BrowserMenu.enlargeCommand);
            menu.addCommand2(BrowserMenu.narrowCommand);
            if (this.savedSelection != null) {
               menu.addCommand2(this.savedSelection);
               this.savedSelection = null;
            }

            if (!this.suspended) {
               this.layoutSelector();
            }

            // When the content is taller than the view, the top is capped at the last full view.
            if (((Context) this.owner).contentHeight > this.toDocument(this.getViewHeight()) && top > ((Context) this.owner).contentHeight - this.toDocument(this.getViewHeight())) {
               int limit = ((Context) this.owner).contentHeight - this.toDocument(this.getViewHeight());
               this.setScrollPosition(this.scrollX, limit);
            }
         }

         // The bar's open state is restored after the command changes, and the image is translated
         // to the new scroll.
         menu.getMainItem().setOpen(barVisible);
         scaled.translateTo(-this.scrollX, -this.scrollY, true);
      }
   }

   /**
    * Runs only while the magnifier is open and the page is zoomed. A quarter of the screen height
    * is reserved at the bottom, the box is cut to the remaining view height, and the mini-map is
    * built and drawn.
    */
   public final void layoutSelector() {
      if (this.selector != null && SettingsScreen.magnifierOpen && this.offscreen != null && this.offscreen.scale > 1) {
         this.bottomInset = (short) (GameCanvas.getScreenHeight() / 4);
         this.selector.viewRect.height = (short) this.getViewHeight();
         this.selector.buildMiniMap();
         this.selector.drawMiniMap();
      }
   }

   /**
    * Toggles the zoom, keeping the saved menu command, then queues the view for repainting and
    * refreshes the screen.
    */
   public final void switchZoom() {
      this.setZoom(-1, true);
      this.queueRepaint(this.getViewRect());
      BaseScreen.requestRepaint();
   }

   /**
    * Hands memory pressure to the owner by clearing its anchors; paintTo, drawRegion and
    * paintIncremental call it on failure.
    */
   public final void releaseMemory() {
      if (this.owner != null && this.owner instanceof Context) {
         ((Context) this.owner).clearAnchors();
      }

   }

   /**
    * Frees the image, its wrapper, the bar strips and the selector while the page is hidden.
    * navigationMode is set first, so releaseFocus does not touch the owner, and the focus list is
    * cleared directly. The next layoutItems builds everything again.
    */
   public final void onHide() {
      this.items.clear();
      this.navigationMode = true;
      this.focusedItem = null;
      this.releaseFocus();
      this.offscreen = null;
      this.bufferImage = null;
      this.hScrollPixels = null;
      this.vScrollPixels = null;
      this.selector = null;
      super.onHide();
   }

   public final byte getViewMode() {
      return this.viewMode;
   }

   public final void setViewMode(byte mode) {
      this.viewMode = mode;
   }

   public final void setBottomInset(short inset) {
      this.bottomInset = inset;
   }

   /**
    * Acts only on low-memory devices: it drops the image and cycles the buffer flags. With
    * (unbuffered, unbufferedToggle) at false/false it becomes true/false; true/true and false/true
    * both become false/false; true/false stays as it is. Setting bufferReleased on the owner then
    * keeps layoutItems from allocating a new image.
    */
   public final void toggleBuffer() {
      if (!AppUtil.isLowMemory()) {
         return;
      }

      this.bufferImage = null;
      this.offscreen = null;
      System.gc();
      if (!this.unbuffered && !this.unbufferedToggle) {
         this.unbuffered = true;
      } else if (this.unbuffered && this.unbufferedToggle) {
         this.unbufferedToggle = false;
         this.unbuffered = false;
      } else if (!this.unbuffered && this.unbufferedToggle) {
         this.unbufferedToggle = false;
      }

      BrowserMenu menu;
      if (this.owner != null && (menu = (BrowserMenu) this.owner.getScreen()) != null && this.offscreen != null && this.offscreen.scale != 1) {
         menu.removeCommand2(BrowserMenu.enlargeCommand);
         menu.removeCommand2(BrowserMenu.narrowCommand);
      }

      ((Context) this.owner).bufferReleased = true;
   }

   /**
    * The number of elements on the page; the cursor does not move on an empty page.
    */
   public final int getItemTotal() {
      // Without an owner the count is 0.
      if (this.owner == null) {
         return 0;
      }

      return ((Context) this.owner).getElements().size;
   }
}
