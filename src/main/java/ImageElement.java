/*
 * Paints an image loaded from a path, placed inside the given box by alignment bits and offsets.
 * The image is loaded lazily on the first paint after construction, or after onShow, which clears
 * it so it is fetched again. Offsets are SizeSpecs resolved against the box width and height
 * before alignment is applied.
 */
import javax.microedition.lcdui.Image;

public final class ImageElement extends ItemPainter
{
    private Image image;

    private int colorIndex;
    
    private boolean loaded;
    
    private String path;

    private int alignment;

    private boolean centered;
    
    private SizeSpec offsetX;

    private SizeSpec offsetY;

    public ImageElement(String path, int alignment, int offset)
    {
        this(-1, path, alignment, new SizeSpec(0), new SizeSpec(offset));
    }

    private ImageElement(int colorIndex, String path, int alignment, SizeSpec offsetX, SizeSpec offsetY)
    {
        this.colorIndex = -1;
        this.path = path;
        this.alignment = alignment;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.centered = alignment == 3;
        // With no path there is nothing to load, so paint never tries.
        this.loaded = path == null;
    }
    
    public final void onShow()
    {
        if (path != null)
        {
            loaded = false;
            image = null;
        }
    }
    
    public final void setListener(AttributeSet attributes)
    {
    }
    
    public final void paint(int x, int y, int width, int height, ScaledGraphics g)
    {
        if (!loaded) 
        {
            // A failed load leaves image null but still sets loaded, so paint draws nothing and
            // does not retry until onShow.
            try
            {
                image = AppUtil.loadImage(path, false);
            }
            catch (Exception Exception)
            {
            }
            loaded = true;
        }
        
        if (colorIndex != -1)
        {
            g.setColor2(colorIndex);
            g.fillRect(x, y, width, height);
        }
        
        x += offsetX.resolve(width);
        y += offsetY.resolve(height);
        
        if (image != null)
        {
            // Alignment 3 anchors the image at the box centre and passes 3 as the anchor.
            if (centered)
            {
                x += width / 2;
                y += height / 2;
                g.drawScaledImage(image, x, y, 3);
            }
            else
            {
                // Bit 1 moves the anchor point to the horizontal centre and bit 8 to the right
                // edge; bits 2 and 32 do the same vertically. For example, width 100 with
                // alignment 8 draws anchored at x + 100.
                if ((alignment & 1) == 1)
                {
                    x += width / 2;
                }
                else if ((alignment & 8) == 8)
                {
                    x += width;
                }
                
                if ((alignment & 2) == 2)
                {
                    y += height / 2;
                }
                else if ((alignment & 32) == 32)
                {
                    y += height;
                }
                
                g.drawScaledImage(image, x, y, alignment);
            }
        }
    }
    
    public ImageElement()
    {
    }
}
