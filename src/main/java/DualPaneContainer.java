/**
 * Extends BoundsInfo with one extra text item, contentPane, which it styles, positions, paints,
 * updates and offers input to alongside the inherited left, right and center items. applyStyle
 * feeds it entry 2 of the container's and the screen's style sets, and layoutContent places it and
 * the inherited items around a shared band height. drawSelf and update forward to it after the
 * superclass. Each input handler gives contentPane the first chance only while the container is
 * not open and contentPane's state is nonzero, and falls back to the superclass when it declines.
 */
public final class DualPaneContainer extends BoundsInfo {
   Item contentPane = new TextItem(null, null, AppUtil.styles[49]);

   public DualPaneContainer(BaseScreen owner, AttributeSet style) {
      super(owner, style);
   }

   public final void applyStyle(AttributeSet style) {
      super.applyStyle(style);
      AttributeSet childStyle;
      // Entry 2 of this container's style, when present, is the child style; the owning screen's
      // entry 2 is applied next, on top of it.
      if ((childStyle = (AttributeSet)style.getObject(2)) != null) {
         this.contentPane.applyStyle(childStyle);
      }

      if (this.screen != null && (childStyle = (AttributeSet)this.screen.style.getObject(2)) != null) {
         this.contentPane.applyStyle(childStyle);
      }

   }

   protected final void layoutContent(int x, int areaHeight, int areaWidth) {
      super.layoutContent(x, areaHeight, areaWidth);
      Item content = this.contentPane;
      // The band height is the larger of the inherited layoutHeight and contentPane's measured
      // height; computeHeight runs before contentPane.height is read in the check below.
      int max = Math.max(layoutHeight, content.computeHeight(areaHeight, areaHeight, areaWidth));
      NestedMenuItem left = this.leftItem;
      NestedMenuItem right = this.rightItem;
      // When contentPane is shorter than the band it is aligned inside it (max 50 and height 30
      // gives y 10 when centred, 20 when bottom-aligned) and the left and right items sit at the
      // top; otherwise contentPane starts at 0 and the side items are aligned within the band.
      if (max > content.height) {
         if (content.isVCenter()) {
            content.y = (max - content.height) / 2;
         } else if (content.isAlignedBottom()) {
            content.y = max - content.height;
         }

         left.y = 0;
         right.y = 0;
      } else {
         content.y = 0;
         if (left.isVCenter()) {
            // Shifting right by one halves the gap, the same centring as the division used for
            // contentPane.
            left.y = max - left.height >> 1;
         } else if (left.isAlignedBottom()) {
            left.y = max - left.height;
         } else {
            left.y = 0;
         }

         if (right.isVCenter()) {
            right.y = max - right.height >> 1;
         } else if (right.isAlignedBottom()) {
            right.y = max - right.height;
         } else {
            right.y = 0;
         }
      }

      // centerItem's placement below reads this stored band height, so it must be written first.
      layoutHeight = max;
      // Horizontal alignment of contentPane uses areaHeight as the available width.
      if (content.isCentered()) {
         content.x = (areaHeight - content.width) / 2;
      } else if (content.isAlignEnd()) {
         content.x = areaHeight - content.width;
      } else {
         content.x = 0;
      }

      NestedMenuItem side = this.centerItem;
      // centerItem goes below the band and is aligned in the rest of areaWidth: with band 40,
      // areaWidth 100 and height 20 it lands at y 60 when centred, 80 at the bottom, 40 otherwise.
      if (side.isVCenter()) {
         side.y = layoutHeight + (areaWidth - (layoutHeight + side.height)) / 2;
      } else if (side.isAlignedBottom()) {
         side.y = layoutHeight + (areaWidth - (layoutHeight + side.height));
      } else {
         side.y = layoutHeight;
      }

      if (side.isCentered()) {
         side.x = (areaHeight - side.width) / 2;
      } else if (side.alignEnd) {
         side.x = areaHeight - side.width;
      } else {
         side.x = 0;
      }

   }

   public final void drawSelf(int x, int y, int clipWidth, int clipHeight, ScaledGraphics g) {
      super.drawSelf(x, y, clipWidth, clipHeight, g);
      Item content = this.contentPane;
      // Both the x position and the horizontal span passed to paint begin at contentPane's offset,
      // and the span ends one content width later.
      int start = x + content.x;
      content.paint(start, y + content.y, start, start + content.width, g);
   }

   public final void update(long time, Bounds bounds) {
      super.update(time, bounds);
      this.contentPane.update(time, bounds);
   }

   protected final boolean isPointerAboveMenu(int x) {
      // Compares the x argument with the inherited height field, so the result is true only for
      // values below it.
      return x < height;
   }

   public final boolean handlePress(int x, int y) {
      boolean handled = false;
      Item content = this.contentPane;
      if (!this.open && content.state != 0) {
         handled = content.handlePress(x, y);
      }

      return handled || super.handlePress(x, y);
   }

   protected final boolean handleInput(int x, int y) {
      boolean handled = false;
      Item content = this.contentPane;
      if (!this.open && content.state != 0) {
         handled = content.handleInput(x, y);
      }

      return handled || super.handleInput(x, y);
   }

   public final boolean handleCommand(int x, int y) {
      boolean handled = false;
      Item content = this.contentPane;
      if (!this.open && content.state != 0) {
         handled = content.handleCommand(x, y);
      }

      return handled || super.handleCommand(x, y);
   }

   public final boolean pointerPressed(int x, int y) {
      boolean handled = false;
      Item content = this.contentPane;
      if (!this.open && content.state != 0) {
         // Pointer coordinates are shifted into contentPane's own frame by subtracting its offset;
         // the key-style handlers above pass x and y unchanged.
         handled = content.pointerPressed(x - content.x, y - content.y);
      }

      return handled || super.pointerPressed(x, y);
   }

   public final boolean pointerReleased(int x, int y) {
      boolean handled = false;
      Item content = this.contentPane;
      if (!this.open && content.state != 0) {
         handled = content.pointerReleased(x - content.x, y - content.y);
      }

      return handled || super.pointerReleased(x, y);
   }

   public final boolean pointerDragged(int x, int y) {
      boolean handled = false;
      Item content = this.contentPane;
      if (!this.open && content.state != 0) {
         handled = content.pointerDragged(x - content.x, y - content.y);
      }

      return handled || super.pointerDragged(x, y);
   }
}
