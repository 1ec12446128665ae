/*
 * Wraps an MIDP Graphics so callers draw in logical units: setScale fixes a num/den ratio, every
 * draw and clip call converts through toDevice, and the position and clip getters convert back
 * with toLogical. At scale 1 images, strings and RGB data pass straight through. Otherwise images
 * and pixel arrays are resampled by nearest neighbour, and text is replaced by a two-row tinted
 * noise strip drawn from static buffers that all instances share. Static helpers render an Item
 * off-screen into ARGB pixels with its background cleared, and forward command changes to a
 * screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledGraphics {
    public Graphics graphics;
    /**
     * scale is the integer divisor from logical to device units; 9999 marks a ratio that is not
     * whole, and both converters then use scaleNumerator and scaleDenominator directly.
     */
    public int translateX, translateY, scale;
    boolean enabled;
    public boolean clipEnabled, smoothing;
    private int scaleNumerator, scaleDenominator, cachedColor, cachedStyle;
    /**
     * noiseTable and the two buffers built from it all have length twice the widest clip seen; the
     * first half serves the top text row and the second half the bottom row.
     */
    private static int[] noiseTable;
    private static int[] rowBuffer;
    private static int[] tintBuffer;
    /**
     * Instance whose colour and style last filled tintBuffer; another instance's cached values
     * don't describe the shared buffer, so a mismatch forces a refill.
     */
    private static ScaledGraphics tintOwner;

    public ScaledGraphics(Graphics g) {
        // -1 in both caches can't match a 24-bit colour or the style bit (0 or 64), so the first
        // text draw always builds the tint table.
        cachedColor = -1;
        cachedStyle = -1;
        scale = 1;
        enabled = false;
        clipEnabled = true;
        smoothing = true;
        graphics = g;
    }

    /**
     * num must be non-zero. When num divides den the ratio becomes a whole divisor: (1,2) gives
     * scale 2, so logical 10 draws at device 5, while (2,3) leaves a remainder and selects the
     * 9999 path.
     */
    public final void setScale(int num, int den) {
        if (den % num == 0) {
            scale = den / num;
        } else {
            scale = 9999;
        }
        scaleNumerator = num;
        scaleDenominator = den;
    }

    /**
     * Worked 9999 case with num 2, den 3, value 10: result 20/3 = 6, mapped back 6*3/2 = 9,
     * remainder 1 exceeds 3/2/2 = 0, so 7 is returned.
     */
    public final int toDevice(int value) {
        if (scale == 9999) {
            int result = value * scaleNumerator / scaleDenominator;
            // round up when the truncated remainder exceeds half a step
            if (value - result * scaleDenominator / scaleNumerator > scaleDenominator / scaleNumerator / 2) {
                result++;
            }
            return result;
        } else if (scale == 1) {
            return value;
        } else if (scale == 2) {
            // Shifts round negative values down while the general division truncates toward zero:
            // -3 gives -2 at scale 2 but would give -1 by division.
            return value >> 1;
        } else if (scale == 4) {
            return value >> 2;
        } else {
            return value / scale;
        }
    }

    /**
     * Inverse mapping without rounding; for 9999 with num 2 and den 3, device 7 gives 21/2 = 10.
     */
    public final int toLogical(int value) {
        if (scale == 9999) {
            return value * scaleDenominator / scaleNumerator;
        } else if (scale == 1) {
            return value;
        } else if (scale == 2) {
            return value << 1;
        } else if (scale == 4) {
            return value << 2;
        } else {
            return value * scale;
        }
    }

    /**
     * translateX and translateY hold device units. With absolute set, the underlying origin lands
     * exactly on them by translating by the difference from the current origin; otherwise they are
     * added to it.
     */
    public final void translateTo(int x, int y, boolean absolute) {
        translateX = toDevice(x);
        translateY = toDevice(y);
        if (absolute) {
            graphics.translate(translateX - graphics.getTranslateX(), 
                               translateY - graphics.getTranslateY());
        } else {
            graphics.translate(translateX, translateY);
        }
    }

    public final int getLogicalX() {
        return toLogical(graphics.getTranslateX());
    }

    public final int getLogicalY() {
        return toLogical(graphics.getTranslateY());
    }

    public final int getClipX() {
        return toLogical(graphics.getClipX());
    }

    public final int getClipY() {
        return toLogical(graphics.getClipY());
    }

    public final int getClipWidth() {
        return toLogical(graphics.getClipWidth());
    }

    public final int getClipHeight() {
        return toLogical(graphics.getClipHeight());
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(toDevice(x), toDevice(y), toDevice(w), toDevice(h));
    }

    /**
     * At scale 1, x and y reach the device unconverted; otherwise a resampled copy is built on
     * each call and drawn at the converted point.
     */
    public final void drawScaledImage(Image img, int x, int y, int anchor) {
        if (img == null) return;
        if (scale == 1) {
            graphics.drawImage(img, x, y, anchor);
        } else {
            int w = toDevice(img.getWidth());
            int h = toDevice(img.getHeight());
            Image scaled = null;
            if (w > 0 && h > 0) {
                if (img == null) {
                    scaled = null;
                } else {
                    int srcW = img.getWidth();
                    int srcH = img.getHeight();
                    int[] pixels = new int[w * h];
                    int[] xMap = new int[w];
                    int[] yMap = new int[h];
                    int[] row = new int[srcW];
                    // Source pixels per device pixel in thousandths; adding 500 before dividing
                    // rounds to the nearest source column, clamped to the last one. For srcW 100
                    // and w 50, step is 2000 and columns 0, 2, 4 are read.
                    int step = 1000 * srcW / w;
                    int i, j;
                    int pos = 0;
                    for (i = 0; i < w; i++) {
                        int idx = (pos + 500) / 1000;
                        xMap[i] = (srcW - 1 > idx ? idx : srcW - 1);
                        pos += step;
                    }
                    pos = 0;
                    for (i = 0; i < h; i++) {
                        int idx = (pos + 500) / 1000;
                        yMap[i] = (srcH - 1 > idx ? idx : srcH - 1);
                        pos += step;
                    }
                    for (i = 0; i < h; i++) {
                        img.getRGB(row, 0, srcW, 0, yMap[i], srcW, 1);
                        for (j = 0; j < w; j++) {
                            pixels[j + w * i] = row[xMap[j]];
                        }
                    }
                    // processAlpha false makes the copy fully opaque.
                    scaled = Image.createRGBImage(pixels, w, h, false);
                }
            }
            if (scaled != null) {
                graphics.drawImage(scaled, toDevice(x), toDevice(y), anchor);
            }
        }
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(toDevice(x1), toDevice(y1), toDevice(x2), toDevice(y2));
    }

    public final void drawRect(int x, int y, int w, int h) {
        int dx = toDevice(x);
        int dy = toDevice(y);
        int dw = toDevice(w);
        // Sizes that shrink below one device pixel are raised to 1, so a 1-unit edge at scale 2
        // (where toDevice gives 0) still shows.
        if (dw <= 0) dw = 1;
        int dh = toDevice(h);
        if (dh <= 0) dh = 1;
        graphics.drawRect(dx, dy, dw, dh);
    }

    public final void drawString(String text, int x, int y, int anchor) {
        if (text == null || text.length() <= 0) return;
        // Only the scale-1 path honours the anchor; the scaled path draws the noise strip at the
        // converted point in the current colour.
        if (scale == 1) {
            graphics.drawString(text, x, y, anchor);
        } else {
            char[] chars = text.toCharArray();
            drawShadowedText(chars, 0, chars.length, toDevice(x), toDevice(y), 
                           graphics.getColor(), graphics);
        }
    }

    public final void fillRect(int x, int y, int w, int h) {
        int dx = toDevice(x);
        int dy = toDevice(y);
        int dw = toDevice(w);
        if (dw <= 0) dw = 1;
        int dh = toDevice(h);
        if (dh <= 0) dh = 1;
        graphics.fillRect(dx, dy, dw, dh);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(toDevice(x1), toDevice(y1), toDevice(x2), toDevice(y2), 
                            toDevice(x3), toDevice(y3));
    }

    public final void setColor2(int color) {
        graphics.setColor(color);
    }

    public final void setFont(Font font) {
        graphics.setFont(font);
    }

    public final void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(toDevice(x), toDevice(y), toDevice(w), toDevice(h));
    }

    public final void drawChar(char c, int x, int y) {
        // Anchored LEFT|BOTTOM at every scale, unlike drawChars, which uses BASELINE.
        graphics.drawChar(c, toDevice(x), toDevice(y), Graphics.LEFT | Graphics.BOTTOM);
    }

    public final void drawChars(char[] chars, int offset, int count, int x, int y) {
        if (scale == 1) {
            graphics.drawChars(chars, offset, count, toDevice(x), toDevice(y), 
                             Graphics.LEFT | Graphics.BASELINE);
        } else {
            drawShadowedText(chars, offset, count, toDevice(x), toDevice(y), 
                           graphics.getColor(), graphics);
        }
    }

    public final void drawRGBPixels(int[] pixels, int offset, int stride, int x, int y, int w, int h, boolean processAlpha) {
        if (scale == 1) {
            // Only the part inside the clip and the screen is handed on (some implementations
            // write outside them).
            int left = Math.max(x, Math.max(graphics.getClipX(), -graphics.getTranslateX()));
            int top = Math.max(y, Math.max(graphics.getClipY(), -graphics.getTranslateY()));
            int right = Math.min(x + w, Math.min(graphics.getClipX() + graphics.getClipWidth(), GameCanvas.getInstance().getWidth() - graphics.getTranslateX()));
            int bottom = Math.min(y + h, Math.min(graphics.getClipY() + graphics.getClipHeight(), GameCanvas.getInstance().getHeight() - graphics.getTranslateY()));
            if (right <= left || bottom <= top) {
                return;
            }
            // Skips the rows and columns cut off at the top and left: x -5 clipped to 0 advances
            // offset by 5.
            offset += (top - y) * stride + (left - x);
            x = left;
            y = top;
            w = right - left;
            h = bottom - top;
        } else {
            int dw = toDevice(w);
            int dh = toDevice(h);
            if (dw <= 0 || dh <= 0) {
                return;
            }
            int[] scaled = new int[dw * dh];
            // Nearest-neighbour resample: device pixel (j, i) takes source (j*w/dw, i*h/dh), so w
            // 10 with dw 5 reads columns 0, 2, 4, 6, 8.
            for (int i = 0; i < dh; i++) {
                int sy = i * h / dh;
                for (int j = 0; j < dw; j++) {
                    scaled[j + dw * i] = pixels[offset + sy * stride + j * w / dw];
                }
            }
            graphics.drawRGB(scaled, 0, dw, toDevice(x), toDevice(y), dw, dh, true);
            return;
        }
        graphics.drawRGB(pixels, offset, stride, toDevice(x), toDevice(y), toDevice(w), toDevice(h), true);
    }

    public final void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.drawRoundRect(toDevice(x), toDevice(y), toDevice(w), toDevice(h), toDevice(arcW), toDevice(arcH));
    }

    public final void setStrokeStyle(int style) {
        graphics.setStrokeStyle(style);
    }

    private void drawShadowedText(char[] chars, int offset, int count, int x, int y, int color, Graphics g) {
        int offset2 = offset;
        int count2 = count;
        int color2 = color;
        int y2 = y;
        int count_local = count2;
        int offset_local = offset2;
        char[] chars_local = chars;
        Font font = g.getFont();
        boolean bold = font.getStyle() == Font.STYLE_BOLD;
        int w = g.getClipWidth();
        // Buffers grow to twice the clip width and are never shrunk; a regrow also clears
        // tintOwner, so the new tintBuffer is filled before use.
        if (noiseTable == null || noiseTable.length < w << 1) {
            rowBuffer = null;
            tintBuffer = null;
            noiseTable = null;
            tintOwner = null;
            rowBuffer = new int[w << 1];
            tintBuffer = new int[rowBuffer.length];
            noiseTable = new int[rowBuffer.length];
            // The fixed seed gives the same pattern on every rebuild. First-half alpha is 0..127;
            // the second half adds 0x40, so the bottom row is denser.
            Random rng = new Random(4703L);
            for (int i = 0; i < noiseTable.length >> 1; i++) {
                noiseTable[i] = rng.nextInt() & 0x7F;
                noiseTable[i + (noiseTable.length >> 1)] = noiseTable[i] + 0x40;
            }
        }
        int styleBit = (bold?1:0) << 6;
        // The tinted table is rebuilt when the bold bit or the color changes from the last
        // call, or when the buffers were regrown or last tinted by another instance.
        if (styleBit != cachedStyle || color2 != cachedColor || tintOwner != this) {
            for (int i = 0; i < tintBuffer.length; i++) {
                // + binds before <<, so alpha is styleBit plus noise: bold with a second-half
                // noise of 191 gives 255, the largest possible, so alpha never exceeds 255.
                tintBuffer[i] = styleBit + noiseTable[i] << 24 | color2 & 0xFFFFFF;
            }
            cachedStyle = styleBit;
            cachedColor = color2;
            tintOwner = this;
        }
        // Device width of the text plus one logical unit, capped so that a strip plus its base
        // offset stays inside half the buffer.
        int textW = toDevice(font.charsWidth(chars, offset, count) + 1);
        int blitW = Math.min((rowBuffer.length >> 1) - 1, textW);
        if (blitW > 0 && y2 >= 0) {
            // Spaces are located by an average per-character width of at least 1; each space
            // zeroes its slot in both rows, leaving it transparent.
            int spaceW = Math.max(blitW / count_local, 1);
            // Even start column within the first half, derived from offset, count and width so the
            // same text gets the same noise. The divisor is at least 1 because blitW is capped one
            // below half the length. With half-length 100, blitW 30, offset 0 and count 5: (20 ^
            // 30) = 10, and 10 % 70 = 10.
            int base = (offset_local << 1 | (count_local << 2 ^ blitW)) % ((rowBuffer.length >> 1) - blitW) & ~1;
            int i;
            for (i = 0; i < blitW; i++) {
                rowBuffer[i] = tintBuffer[base + i];
                rowBuffer[blitW + i] = tintBuffer[(tintBuffer.length >> 1) + base + i];
            }
            for (i = offset_local; i < offset_local + count_local; i++) {
                if (chars_local[i] == ' ') {
                    int clearW = Math.min(spaceW, (rowBuffer.length >> 1) - (i - offset_local) * spaceW);
                    int j;
                    for (j = clearW; j-- > 0;) {
                        rowBuffer[(i - offset_local) * spaceW + j] = 0;
                    }
                    for (j = clearW; j-- > 0;) {
                        rowBuffer[(i - offset_local) * spaceW + blitW + j] = 0;
                    }
                }
            }
            int clipX = Math.max(0, -x);
            if (blitW > clipX) {
                // Source offset clipX and scan length blitW - clipX make the second row start at
                // rowBuffer[blitW]: with blitW 30 and clipX 5, it reads 5..29 and then 30..54.
                g.drawRGB(rowBuffer, clipX, blitW - clipX, x + clipX, y2, 
                         blitW - clipX, 2, true);
            }
        }
    }

    private ScaledGraphics() {
    }

    /**
     * A null command is ignored; otherwise the screen replaces it with data.
     */
    public static void dispatch(MenuCommand cmd, MenuCommand data, BaseScreen canvas) {
        if (cmd == null) return;
        canvas.replaceCommand(cmd, data);
    }

    public static void setLabel(BaseScreen target, MenuCommand cmd, String label) {
        NestedMenuItem item;
        if ((item = target.findCommandItem(cmd)) != null) {
            item.setText(label);
        }
    }

    public static int[] renderPixels(Item item, int alpha) {
        int[] pixels;
        int bgColor;
        if (item.width <= 0 || item.height <= 0) {
            return new int[0];
        } else {
            // Fills the image with a fixed colour and reads the first pixel back, so the
            // comparison uses the colour as the device stored it. Pixels left at that value become
            // fully transparent 0; a painted pixel of the same colour is cleared as well.
            Image buf = Image.createImage(item.width, item.height);
            Graphics gc = buf.getGraphics();
            gc.setColor(0x12345678);
            gc.fillRect(0, 0, item.width, item.height);
            int[] sample = new int[1];
            buf.getRGB(sample, 0, 1, 0, 0, 1, 1);
            bgColor = sample[0];
            item.paint(0, 0, 0, item.width, new ScaledGraphics(gc));
            pixels = new int[item.width * item.height];
            buf.getRGB(pixels, 0, item.width, 0, 0, item.width, item.height);
            boolean hasAlpha = alpha != 0xFF;
            // ANDing with mask replaces the opaque alpha read back from the image with the
            // requested one: alpha 0x80 turns 0xFFRRGGBB into 0x80RRGGBB. With alpha 0xFF the loop
            // only clears background pixels.
            int mask = alpha << 24 | 0xFFFFFF;
            for (int i = 0; i < pixels.length; i++) {
                int px;
                if ((px = pixels[i]) == bgColor) {
                    pixels[i] = 0;
                } else if (hasAlpha) {
                    pixels[i] = px & mask;
                }
            }
            return pixels;
        }
    }

    public static void paintTo(Item item, int x, int y, int flags) {
        item.layout(x, y, flags);
    }

    /**
     * Set when something was painted into the image behind this graphics outside the view's
     * repaint queue; the queue's worker then asks the screen to show it and clears the flag.
     */
    public boolean painted;
}
