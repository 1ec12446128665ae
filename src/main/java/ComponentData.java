import java.util.Hashtable;

/**
 * Plain holder of one component's parsed fields; the constructor sets only the core ones.
 */
public final class ComponentData {
	public IntHashMap owner;
	public String name;
	public ObjectList font;
	public ObjectList font2;
	public String text;
	public int y;
	public int x;
	public Object value;
	public int width;
	public int height;
	public int spacing;
	public int depth;
	public int lineCount;
	public int index;
	public byte mode;
	public short align;
	public short style;
	public short kind;
	public int lineHeight;
	public String url;
	public ObjectList items;
	public PropertySet properties;
	public Hashtable extras;

	public ComponentData(String name, ObjectList font, ObjectList font2, IntHashMap owner, String text, int y, int x, Object value) {
		this.name = name;
		this.font = font;
		this.font2 = font2;
		this.owner = owner;
		this.text = text;
		this.y = y;
		this.x = x;
		this.value = value;
	}
}
