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
    public String key;
    public ObjectList style;
    public String name;
    public ObjectList parent;

    public ObjectList headers;
    public ObjectList rightStyle;

    public LayoutBox()
    {
        style = new ObjectList();
        attributes = new Hashtable();
    }

    /**
     * Copies the given styles into leftStyle and rightStyle; a null
     * argument leaves the matching field unchanged.
     */
    public void setBorders(ObjectList left, ObjectList right)
    {
        if (left != null)
        {
            headers = new ObjectList();
            headers.addAll(left);
        }
        if (right != null)
        {
            rightStyle = new ObjectList();
            rightStyle.addAll(right);
        }
    }
}
