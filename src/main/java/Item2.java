/**
 * A positioned drawable with a box, color, index and an optional Item component. paint hands
 * drawing to the component, and paintAt draws at the stored x and y, unselected. compare orders by
 * y, then x, so a sort puts items in reading order. Layout data, extra offsets and flags are held
 * for other code.
 */
public class Item2 implements ObjectComparator {
	
	public final void setColor(int color) {
		this.color = color;
	}
	public final void setX(int x) {
		// x, width and height are narrowed to short, so values beyond 32767 wrap, while y keeps
		// the full int range.
		this.x = (short) x;
	}
	public final void setY(int y) {
		this.y = y;
	}
	public final void setWidth(int width) {
		this.width = (short) width;
	}
	public final void setHeight(int height) {
		this.height = (short) height;
	}
	/**
	 * The alignment argument is ignored, and alignment stays 0.
	 */
	public Item2(byte allign) {
		this();
	}
	public Item2() {
		component = null;
		alignment = 0;
	}
	public void update() {
		
	}
	
	public Item component;

	public short x;
	public int y;
	public short width;
	public short height;
	protected int color;
	public byte alignment;
	
	public int index = -1;
	protected boolean focused = false;

	public Item getComponent(Context ctx) {
		return component;
	}
	
	public void paint(Context ctx, int x, int y, boolean selected, byte s, ScaledGraphics g) {
		if(null != component) {
			component.setMode( s);
			component.paint(x, y, x, x + width, g);
		}
	}
	/**
	 * Paints at this item's own position, unselected.
	 * @param ctx
	 * @param pos
	 * @param g
	 */
	public final void paintAt(Context ctx, byte pos, ScaledGraphics g) {
		paint(ctx, x, y, false, pos, g);
	}
	public int extraX, extraY;
	public int extraFlags;

	/**
	 * Compare y co-ords ascending, then x co-ords.
	 */
	public final int compare(Object o1, Object o2) {
		int r;
		if((r = ((Item2)o1).y - ((Item2)o2).y) == 0)
			r = ((Item2)o1).x - ((Item2)o2).x;
		return r;
	}

	protected Command2 layoutData;
	
	public final void setLayoutData(Command2 layoutData) {
		this.layoutData = layoutData;
	}
    public final Command2 getLayoutData() {
    	return layoutData;
    }

}
