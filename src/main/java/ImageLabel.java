/*
 * Shows either an image or, when no image is set, one line of text centred in its width.
 * layoutContent measures the image or text. An image wider than the available width is cut to that
 * width, with the hidden part stored in overflow. offset, kept between -overflow and 0, slides the
 * image in response to key presses or pointer drags.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ImageLabel extends Item
{
    protected Image image;
    private String text;
    private int textColor;
    private Font font;
    /**
     * -1 means the measured height is used, otherwise layoutContent uses this height instead.
     */
    private int fixedHeight = -1;
    /**
     * Horizontal shift of a clipped image, from -overflow up to 0.
     */
    private int offset;
    /**
     * Pixels of image width beyond the width available at the last layout, 0 when the image fits.
     */
    private int overflow;
    /**
     * The image size at the last layout. setImage compares a new image against it to choose
     * between a relayout and a repaint.
     */
    private int imageWidth;
    private int imageHeight;

    public ImageLabel(String text)
    {
        this((String)null, (Image)null, 0, text, (AttributeSet)null);
    }

    public ImageLabel(String tag, Image img, int align, String text, AttributeSet styleProps, byte marker)
    {
        this(tag, img, align, text, styleProps);
    }

    private ImageLabel(String tag, Image img, int align, String text, AttributeSet styleProps)
    {
        super(tag, align, 0, styleProps);
        image = img;
        this.text = text;
    }

    /**
     * Resets the slide offset. A null image or one of a different size forces a relayout, while
     * one of the same size is only repainted, and only when attached.
     */
    public void setImage(Image img)
    {
        image = img;
        offset = 0;

        if (img == null || imageWidth != img.getWidth() || imageHeight != img.getHeight())
        {
            relayout();
            return;
        }

        if (attached)
        {
            refresh();
        }
    }

    /**
     * When the image overflows, the clip is narrowed to layoutWidth so only the visible slice
     * shows, then restored. Only an expanding item honours its centred or end alignment. Text is
     * drawn at the centre of layoutWidth.
     */
    public final void drawSelf(int x, int y, int baseX, int rightX, ScaledGraphics graphics)
    {
        if (image != null)
        {
            int saveClipX = 0;
            int saveClipY = 0;
            int saveClipW = 0;
            int saveClipH = 0;

            if (overflow != 0)
            {
                saveClipX = graphics.getClipX();
                saveClipY = graphics.getClipY();
                saveClipW = graphics.getClipWidth();
                saveClipH = graphics.getClipHeight();
                graphics.clipRect(x, saveClipY, layoutWidth, saveClipH);
            }

            int drawX = x + offset;

            if (super.expand)
            {
                if (super.centered)
                {
                    // Centres within the span from x to rightX widened by overflow, shifted by the
                    // current offset.
                    graphics.drawScaledImage(image, drawX + (rightX - x + overflow) / 2, y, 17);
                }
                else if (super.alignEnd)
                {
                    graphics.drawScaledImage(image, rightX + overflow + offset, y, 24);
                }
                else
                {
                    graphics.drawScaledImage(image, drawX, y, 20);
                }
            }
            else
            {
                graphics.drawScaledImage(image, drawX, y, 20);
            }

            if (overflow != 0)
            {
                graphics.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
            }
        }
        else if (text != null)
        {
            graphics.setColor2(textColor);
            graphics.setFont(font);
            graphics.drawString(text, x + layoutWidth / 2, y, 17);
        }
    }

    /**
     * An image 200 wide with availW 150 gives overflow 50 and width 150, and sets state 3.
     * FlowContainer treats any nonzero state as focusable, so the item can then receive the keys
     * that slide it.
     */
    protected void layoutContent(int minW, int availW, int minH)
    {
        overflow = 0;

        if (image != null)
        {
            int imgW = image.getWidth();
            int imgH = image.getHeight();
            imageWidth = imgW;
            imageHeight = imgH;
            layoutHeight = image.getHeight();
            layoutWidth = image.getWidth();

            if (layoutWidth > availW)
            {
                overflow = layoutWidth - availW;
                layoutWidth = availW;
                state = 3;
            }
        }
        else if (text != null)
        {
            // Uses the default font if the style gave none.
            if (font == null)
            {
                font = Font.getDefaultFont();
            }

            layoutHeight = font.getHeight();
            layoutWidth = font.stringWidth(text);
        }
        else
        {
            layoutHeight = 0;
            layoutWidth = 0;
        }

        if (fixedHeight != -1)
        {
            layoutHeight = fixedHeight;
        }
    }

    public final void applyAttributes(AttributeSet params, boolean firstTime)
    {
        super.applyAttributes(params, firstTime);

        // Colour and font are taken only on the first application.
        if (firstTime)
        {
            textColor = params.getSelectedIndex();
            font = params.getFont();
        }
    }

    /**
     * Type 5 (unless the key is 54) moves the image 10 pixels left, stopping at -overflow. Type 2
     * (unless the key is 52) moves it right, stopping at 0. With overflow 25, repeated presses go
     * 0, -10, -20, -25. Handled presses return true, and other presses go to the superclass.
     */
    public final boolean handlePress(int key, int type)
    {
        if (overflow != 0)
        {
            int newOffset;

            if (type == 5 && key != 54 && offset + overflow > 0)
            {
                newOffset = offset - 10;

                if (newOffset + overflow < 0)
                {
                    newOffset = -overflow;
                }

                offset = newOffset;
                return true;
            }

            if (type == 2 && key != 52 && offset < 0)
            {
                newOffset = offset + 10;

                if (newOffset > 0)
                {
                    newOffset = 0;
                }

                offset = newOffset;
                return true;
            }
        }

        return super.handlePress(key, type);
    }

    public final boolean pointerDragged(int px, int py)
    {
        if (overflow != 0 && contains(px, py))
        {
            // Shifts the offset by how far px lies from half the item's width, then clamps it.
            // With width 100 and px 70, the offset moves by -20.
            int newOffset = offset + ((width >> 1) - px);

            if (newOffset + overflow < 0)
            {
                newOffset = -overflow;
            }
            else if (newOffset > 0)
            {
                newOffset = 0;
            }

            if (newOffset != offset)
            {
                offset = newOffset;
                return true;
            }
        }

        return super.pointerDragged(px, py);
    }

    // Names other files use for Item members on an image label.

    public final void setStyle(AttributeSet style)
    {
        applyStyle(style);
    }

    public final void focus()
    {
        enterHighlight();
    }

    public final void releaseFocus()
    {
        exitHighlight();
    }

    /**
     * Forwards to computeHeight and returns its result.
     */
    public final int measure(int pass, int availWidth, int availHeight)
    {
        return computeHeight(pass, availWidth, availHeight);
    }

    protected final void relayout()
    {
        invalidateLayout();
    }

    protected final void refresh()
    {
        requestRepaint();
    }

    public final boolean contains(int x, int y)
    {
        return containsLocal(x, y);
    }
}
