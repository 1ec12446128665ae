import java.util.Hashtable;

/**
 * Plain holder of one component's parsed fields; the constructor sets only the core ones.
 */
public final class ComponentData {
	public IntHashMap content;
	public String name;
	public ObjectList font;
	public ObjectList headers;
	public String text;
	public int y;
	public int x;
	public Object nextLabel;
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
	public PropertySet propertySet;
	public Hashtable attributes;

	public ComponentData(String name, ObjectList font, ObjectList font2, IntHashMap owner, String text, int y, int x, Object value) {
		this.name = name;
		this.items = font;
		this.headers = font2;
		this.content = owner;
		this.url = text;
		this.width = y;
		this.height = x;
		this.nextLabel = value;
	}

	/** Key of the page entry this state belongs to (pages with several entries). */
	public String entryKey;
	/** Image resources of the entry. */
	public ObjectList resources;
	/** View position saved when the page was left: zoom scale, cursor, scroll, logical origin, selection and bottom inset. */
	public int scale;
	public short cursorX;
	public int cursorY;
	public short scrollX;
	public int scrollY;
	public int logicalX;
	public int logicalY;
	public short selectX;
	public int selectY;
	public short viewBottom;
}
