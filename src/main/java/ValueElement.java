/**
 * Fills its box with the value of a HexValue, passed to setColor2. That value is taken on the
 * first paint only, so later changes to the HexValue do not show.
 */
public final class ValueElement extends ItemPainter
{
    private int cachedValue;
    
    private HexValue source;
    
    private boolean resolved;
    
    public ValueElement(HexValue value)
    {
        source = value;
        resolved = false;
    }
    
    public final void setListener(AttributeSet attributes) {
    }
    
    public final void paint(int x, int y, int width, int height, ScaledGraphics g)
    {
        // the value is read once, then the source is released
        if (!resolved)
        {
            cachedValue = source.value;
            resolved = true;
            source = null;
        }
        
        g.setColor2(cachedValue);
        g.fillRect(x, y, width, height);
    }
    
    public ValueElement()
    {
    }
}
