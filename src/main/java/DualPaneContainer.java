/**
 * Lays out a content pane beside left, right and side children, and routes input to the content
 * pane first.
 */
public final class DualPaneContainer extends BoundsInfo {
   Item contentPane = new TextItem(null, null, AppUtil.attributeTable[49]);

   public DualPaneContainer(BaseScreen owner, AttributeSet style) {
      super(owner, style);
   }

   public final void applyStyle(AttributeSet style) {
      super.applyStyle(style);
      AttributeSet childStyle;
      if ((childStyle = (AttributeSet)style.getObject(2)) != null) {
         this.contentPane.applyStyle(childStyle);
      }

      if (this.owner != null && (childStyle = (AttributeSet)this.owner.style.getObject(2)) != null) {
         this.contentPane.applyStyle(childStyle);
      }

   }

   protected final void mapFocus(int x, int areaHeight, int areaWidth) {
      super.mapFocus(x, areaHeight, areaWidth);
      Item content = this.contentPane;
      // The layout width grows to at least the content's measured width and never shrinks here.
      int max = Math.max(layoutWidth, content.measureWidth(areaHeight, areaHeight, areaWidth));
      NestedMenuItem left = this.leftChild;
      NestedMenuItem right = this.rightChild;
      // Content wider than the children is aligned within that width and both children are pinned
      // to 0; otherwise content sits at 0 and each child aligns alone. With max 100 and width 60,
      // centred gives 20 and right-aligned gives 40.
      if (max > content.width) {
         if (content.isCenterAligned()) {
            content.posX = (max - content.width) / 2;
         } else if (content.isRightAligned()) {
            content.posX = max - content.width;
         }

         left.posX = 0;
         right.posX = 0;
      } else {
         content.posX = 0;
         if (left.isCenterAligned()) {
            left.posX = max - left.width >> 1;
         } else if (left.isRightAligned()) {
            left.posX = max - left.width;
         } else {
            left.posX = 0;
         }

         if (right.isCenterAligned()) {
            right.posX = max - right.width >> 1;
         } else if (right.isRightAligned()) {
            right.posX = max - right.width;
         } else {
            right.posX = 0;
         }
      }

      layoutWidth = max;
      if (content.isVerticallyCentered()) {
         content.posY = (areaHeight - content.height) / 2;
      } else if (content.isBottomAligned()) {
         content.posY = areaHeight - content.height;
      } else {
         content.posY = 0;
      }

      NestedMenuItem side = this.rightPane;
      if (side.isCenterAligned()) {
         // The side pane is placed in the space after layoutWidth; with areaWidth 200, layoutWidth
         // 100 and width 40, centred gives 130 and right-aligned 160.
         side.posX = layoutWidth + (areaWidth - (layoutWidth + side.width)) / 2;
      } else if (side.isRightAligned()) {
         side.posX = layoutWidth + (areaWidth - (layoutWidth + side.width));
      } else {
         side.posX = layoutWidth;
      }

      if (side.isVerticallyCentered()) {
         side.posY = (areaHeight - side.height) / 2;
      } else if (side.bottomAligned) {
         side.posY = areaHeight - side.height;
      } else {
         side.posY = 0;
      }

   }

   protected final void drawChildren(int x, int y, int clipWidth, int clipHeight, ScaledGraphics g) {
      super.drawChildren(x, y, clipWidth, clipHeight, g);
      Item content = this.contentPane;
      // The content pane is painted with posY added to x and posX to y, the same swap the
      // long-press, key-focus and key-click handlers use.
      int start = x + content.posY;
      content.paint(start, y + content.posX, start, start + content.height, g);
   }

   public final void tick(long time, Bounds bounds) {
      super.tick(time, bounds);
      this.contentPane.tick(time, bounds);
   }

   protected final boolean isInsideWidth(int x) {
      return x < width;
   }

   protected final boolean handlePress(int x, int y) {
      boolean handled = false;
      Item content = this.contentPane;
      // Each handler offers the event to the content pane first, only when unlocked and with
      // nonzero focus flags, and falls back to the parent if it is not handled.
      if (!this.locked && content.focusFlags != 0) {
         handled = content.handlePress(x, y);
      }

      return handled || super.handlePress(x, y);
   }

   protected final boolean handleDrag(int x, int y) {
      boolean handled = false;
      Item content = this.contentPane;
      if (!this.locked && content.focusFlags != 0) {
         handled = content.handleDrag(x, y);
      }

      return handled || super.handleDrag(x, y);
   }

   protected final boolean handleRelease(int x, int y) {
      boolean handled = false;
      Item content = this.contentPane;
      if (!this.locked && content.focusFlags != 0) {
         handled = content.handleRelease(x, y);
      }

      return handled || super.handleRelease(x, y);
   }

   public final boolean handleLongPress(int x, int y) {
      boolean handled = false;
      Item content = this.contentPane;
      if (!this.locked && content.focusFlags != 0) {
         handled = content.handleLongPress(x - content.posY, y - content.posX);
      }

      return handled || super.handleLongPress(x, y);
   }

   public final boolean handleKeyFocus(int x, int y) {
      boolean handled = false;
      Item content = this.contentPane;
      if (!this.locked && content.focusFlags != 0) {
         handled = content.handleKeyFocus(x - content.posY, y - content.posX);
      }

      return handled || super.handleKeyFocus(x, y);
   }

   public final boolean handleKeyClick(int x, int y) {
      boolean handled = false;
      Item content = this.contentPane;
      if (!this.locked && content.focusFlags != 0) {
         handled = content.handleKeyClick(x - content.posY, y - content.posX);
      }

      return handled || super.handleKeyClick(x, y);
   }
}
