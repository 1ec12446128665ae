/**
 * Shape that fills with the outer color and frames it with the inner color,
 * drawing one extra frame inward for each further step of the border width.
 */
public final class BorderShape extends ItemPainter
{
    /**
     * Outer color.
     */
    private int outerColor;

    /**
     * Reference to the outer color, read on first paint.
     */
    private HexValue outerColorRef;

    /**
     * Inner color.
     */
    private int innerColor;

    /**
     * Reference to the inner color, read on first paint.
     */
    private HexValue innerColorRef;

    /**
     * Whether the colors have been read from their references.
     */
    private boolean colorsResolved;

    public BorderShape(int outer, int inner)
    {
        outerColor = outer;
        innerColor = inner;
        inset = 1;
        colorsResolved = true;
    }

    public BorderShape(HexValue outerRef, HexValue innerRef)
    {
        outerColorRef = outerRef;
        innerColorRef = innerRef;
        inset = 1;
        colorsResolved = false;
    }

    /**
     * Draws the filled area and its border frames.
     */
    public final void paint(int x, int y, int width, int height, ScaledGraphics g)
    {
        HexValue ref;

        // References are read once on the first paint and then dropped, so later changes to them
        // are not seen.
        if(!colorsResolved)
        {
            outerColor = (ref = outerColorRef).value;
            innerColor = (ref = innerColorRef).value;
            colorsResolved = true;
            outerColorRef = null;
            innerColorRef = null;
        }

        g.setColor2(outerColor);
        g.fillRect(x, y, width, height);

        // Drops one pixel from each size because drawRect covers width + 1 by height + 1 pixels.
        width--;
        height--;

        g.setColor2(innerColor);
        g.drawRect(x, y, width, height);

        // flags is the border width; each extra step draws a frame k pixels further in, so flags 3
        // gives frames at offsets 0, 1 and 2.
        for(int k = inset - 1; k > 0; k--)
        {
            g.drawRect(x + k, y + k, width - (k << 1), height - (k << 1));
        }
    }

    public final void setListener(AttributeSet style)
    {
    }

    public BorderShape()
    {
    }

}
