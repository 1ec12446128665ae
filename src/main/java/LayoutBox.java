import java.util.Hashtable;

/**
 * Holds a box's size, title, URL, attributes and styles; style and attributes are set up front,
 * the other fields start null.
 */
public final class LayoutBox
{
    public Hashtable attributes;
    public int width;
    public int height;
    public String title;
    public StyleSet style;
    public String url;
    public StyleSet parent;

    public StyleSet leftStyle;
    public StyleSet rightStyle;

    public LayoutBox()
    {
        style = new StyleSet();
        attributes = new Hashtable();
    }

    /**
     * Copies the given styles into leftStyle and rightStyle; a null
     * argument leaves the matching field unchanged.
     */
    public void setBorders(StyleSet left, StyleSet right)
    {
        if (left != null)
        {
            leftStyle = new StyleSet();
            leftStyle.addAll(left);
        }
        if (right != null)
        {
            rightStyle = new StyleSet();
            rightStyle.addAll(right);
        }
    }
}
