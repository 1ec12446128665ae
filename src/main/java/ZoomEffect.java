/*
 * Plays a zoom effect for one item. layoutItems snapshots the item into a pixel buffer 260% of its
 * size, and each animate call enlarges the snapshot about its centre by a growing factor until it
 * fills that size, after which the buffer is dropped. paintItems draws the buffer centred on the
 * item while the buffer exists, and otherwise lets the item draw itself. animate does nothing
 * until layoutItems has built the buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ZoomEffect extends AnimatedWidget {
   /**
    * scalePercent sets the final enlargement and frameCount the number of steps; both enter the
    * scale formula in animate.
    */
   private int scalePercent = 260;
   private int frameCount = 10;
   private int frame;
   private int[] sourcePixels;
   private int[] targetPixels;
   private boolean shrinking;
   private int snapWidth;
   private int snapHeight;

   protected final void layoutItems(Item element, int x, int y, int mode) {
      super.layoutItems(element, x, y, mode);
      // For example, a 100 by 40 item gives a 260 by 104 buffer, with the snapshot placed 80 and
      // 32 pixels in.
      int scaledWidth = this.width * this.scalePercent / 100;
      int scaledHeight = this.height * this.scalePercent / 100;
      int[] pixels = new int[scaledWidth * scaledHeight];
      int offsetX = scaledWidth - this.width >> 1;
      int offsetY = scaledHeight - this.height >> 1;
      int elementWidth = element.layoutWidth;
      int elementHeight = element.layoutHeight;
      Image image;
      Graphics graphics;
      (graphics = (image = Image.createImage(elementWidth, elementHeight)).getGraphics()).setColor(305419896);
      graphics.fillRect(0, 0, elementWidth, elementHeight);
      int[] probe = new int[1];
      image.getRGB(probe, 0, 1, 0, 0, 1, 1);
      // the fill colour as the device stores it marks transparent pixels
      int background = probe[0];
      element.drawSelf(0, 0, 0, elementWidth, new ScaledGraphics(graphics));
      int[] rendered = new int[elementWidth * elementHeight];
      image.getRGB(rendered, 0, elementWidth, 0, 0, elementWidth, elementHeight);

      for(int row = 0; row < elementHeight; ++row) {
         for(int column = 0; column < elementWidth; ++column) {
            int pixel;
            // Pixels still in the fill colour become 0, which has zero alpha as ARGB.
            if ((pixel = rendered[row * elementWidth + column]) == background) {
               pixel = 0;
            }

            pixels[offsetY * scaledWidth + row * scaledWidth + offsetX + column] = pixel;
         }
      }

      // The copy becomes the target that animate redraws each frame, while sourcePixels keeps the
      // unscaled snapshot.
      int[] copy = new int[pixels.length];
      System.arraycopy(pixels, 0, copy, 0, pixels.length);
      this.snapWidth = scaledWidth;
      this.snapHeight = scaledHeight;
      this.shrinking = true;
      this.sourcePixels = pixels;
      this.targetPixels = copy;
   }

   public final void animate(long time, Bounds bounds) {
      if (this.targetPixels != null) {
         super.animate(time, bounds);
         int frame = this.frame;
         // frame rises by one per call. When it reaches frameCount, shrinking turns false and the
         // buffer is dropped, so frames 1 to 9 are drawn and the tenth call ends the effect.
         if (this.shrinking) {
            ++frame;
            if (frame >= this.frameCount) {
               this.shrinking = false;
            }
         } else if (--frame <= 0) {
            frame = 0;
            this.shrinking = true;
         }

         if (!this.shrinking) {
            this.targetPixels = null;
         } else {
            this.frame = frame;
            // Scale grows with the square of frame: 100 + 160 × frame² / 81. For example, frame 1
            // gives 101, frame 5 gives 149 and frame 9 gives 260.
            int scale = 100 + (this.scalePercent - 100) * (frame * frame) / ((this.frameCount - 1) * (this.frameCount - 1));
            int width = this.snapWidth;
            int height = this.snapHeight;
            int[] source = this.sourcePixels;
            int[] target = this.targetPixels;
            if (scale < 100) {
               throw new RuntimeException();
            } else {
               for(int index = 0; index < target.length; ++index) {
                  target[index] = 0;
               }

               int centerX = width >> 1;
               int centerY = height >> 1;
               // Only source pixels inside this central band can land in the buffer. At scale 200,
               // a width of 260 gives left 65 and right 195, and column 65 maps to x 0.
               int left = width - width * 100 / scale >> 1;
               int right = width - left;
               int top = height - height * 100 / scale >> 1;
               int bottom = height - top;

               for(int row = top; row < bottom; ++row) {
                  for(int column = left; column < right; ++column) {
                     int targetX;
                     int targetY;
                     // Each source pixel is pushed away from the centre by the scale factor, and
                     // positions outside the buffer are dropped.
                     if ((targetX = centerX - (centerX - column) * scale / 100) >= 0 && targetX < width && (targetY = centerY - (centerY - row) * scale / 100) >= 0 && targetY < height) {
                        target[targetY * width + targetX] = source[row * width + column];
                     }
                  }
               }

               Item element = this.owner;
               // The dirty area is the whole buffer, centred on the item's absolute position.
               bounds.include(element.getAbsoluteX() - (this.snapWidth - element.width >> 1), element.getAbsoluteY() - (this.snapHeight - element.height >> 1), this.snapWidth, this.snapHeight);
               BaseScreen.dirtyFlags = (BaseScreen.dirtyFlags |= 259) | 8;
            }
         }
      }
   }

   protected final void paintItems(Item element, int x, int y, int width, int height, ScaledGraphics g) {
      if (this.targetPixels == null) {
         element.drawSelf(x, y, width, height, g);
      } else {
         // Offsetting by half the size difference centres the larger buffer on the item.
         g.drawRGBPixels(this.targetPixels, 0, this.snapWidth, x - (this.snapWidth - this.width >> 1), y - (this.snapHeight - this.height >> 1), this.snapWidth, this.snapHeight, true);
      }
   }
}
