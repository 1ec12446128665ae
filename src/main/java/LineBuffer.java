/**
 * Keeps a list of Item2 entries and an index that splits the vertical space into bands lineHeight
 * pixels tall. Each band is a Rect whose bounds list holds the positions of items overlapping it,
 * so a vertical range maps to a few candidate items. addRange appends an item, extends the bands
 * down to its bottom and registers it in each band it covers. The items and the bands are each
 * guarded by their own lock object.
 */
public class LineBuffer extends Component {
    protected ObjectList items = new ObjectList();
    protected ObjectList headers = new ObjectList();
    /**
     * Band height is a quarter of the screen height, fixed when the object is created.
     */
    public int lineHeight = GameCanvas.getScreenHeight() / 4;
    private Object itemsLock = new Object();
    private Object headersLock = new Object();

    public LineBuffer(AttributeSet attr) {
        super(attr);
    }

    public final ObjectList getElements() {
        synchronized (this.itemsLock) {
            return this.items;
        }
    }

    public final ObjectList getHeaders() {
        synchronized (this.headersLock) {
            return this.headers;
        }
    }

    public void addRange(Item2 item) {
        synchronized (this.itemsLock) {
            this.items.add(item);
            int itemIndex = this.items.size - 1;
            int y = item.y;
            short h = item.height;
            // Example: lineHeight 80, y 150, height 60 gives bands 1 to 2 (210 / 80). The bottom
            // edge is inclusive, so y 0 with height 80 also lands in band 1.
            int startLine = y / this.lineHeight;
            int endLine = (y + h) / this.lineHeight;
            startLine = Math.max(0, startLine);
            endLine = Math.max(0, endLine);

            if (this.headers.size <= endLine) {
                int yPos = 0;
                if (this.headers.size > 0) {
                    // New bands continue from the last band's top plus one band height, so the
                    // bands stay contiguous from 0.
                    yPos = ((Rect) this.headers.get(this.headers.size - 1)).top + this.lineHeight;
                }
                
                for (int i = this.headers.size; i <= endLine; i++) {
                    Rect rect = new Rect(0, yPos, this.width, this.lineHeight);
                    yPos += this.lineHeight;
                    this.headers.add(rect);
                }
            }

            // Register the item index in every band it overlaps
            for (int i = startLine; i <= endLine; i++) {
                Rect rect = (Rect) this.headers.get(i);
                rect.bounds.add(new Integer(itemIndex));
            }
        }
    }

    public final void setItems(ObjectList items) {
        synchronized (this.itemsLock) {
            this.items.clear();
            this.items = items;
        }
    }

    public final void setHeaders(ObjectList headers) {
        synchronized (this.headersLock) {
            this.headers.clear();
            this.headers = headers;
        }
    }

    public final void insert(int index, Item2 item) {
        synchronized (this.itemsLock) {
            this.items.insert(index, item);
        }
    }

    public final int size() {
        synchronized (this.itemsLock) {
            return this.items.size;
        }
    }

    public final void clear() {
        synchronized (this.itemsLock) {
            this.items.clear();
            this.headers.clear();
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void notify(String msg) {
    }

    public int getCount() {
        if (this.items != null) {
            return this.items.size;
        }
        return 0;
    }
}
