/**
 * Paints an underline along the bottom row of a box in color. When the inherited bottom width
 * exceeds 1, it also draws bottom minus 1 rows just above it in the shadow color, so a bottom of 3
 * gives two shadow rows.
 */
public final class UnderlineStyle extends LayoutBox2 
{

    private int color;
    private int shadowColor;
    
    public UnderlineStyle(int color, int absorbedColor) 
    {
        super(0, 0, 0, 2);
        this.color = color;
        shadowColor = absorbedColor;

    }
    
    public final void paint(final int left, final int top, final int w, final int h, final ScaledGraphics g)
    {
    	g.setColor2(color);
        int yPos = top+h-1;
        g.drawLine( left, yPos, left + (w - 1), yPos );
        
        if (bottom > 1)
        {
            int tmpHeight = bottom-1;
            for( ; tmpHeight>0; --tmpHeight)
            {
            	g.setColor2(shadowColor);   
                g.drawLine(left, yPos - tmpHeight, left + (w - 1), yPos - tmpHeight);
            
            }
        }
    }

    public UnderlineStyle()
    {
    }
}
