// 矩形实用类，存储位置、尺寸和可选数据对象
public final class Rect {
    public int x = 0;
    public int anchor = 2;
    public short left;
    public int top;
    public short width;
    public int height;
    public ObjectList bounds = new ObjectList();

    public Rect(int left, int top, int width, int height) {
        this.left = (short)left;
        this.top = top;
        this.width = (short)width;
        this.height = height;
    }

    /**
     * The right and bottom edges are exclusive, matching contains.
     */
    public final int getRight() {
        return left + width;
    }

    public final int getBottom() {
        return top + height;
    }

    public final void setBounds(int x, int y, int width, int height) {
        // left and width are stored as short, so values outside -32768 to 32767 wrap.
        this.left = (short)x;
        this.top = y;
        this.width = (short)width;
        this.height = height;
    }

    // 判断点是否在矩形内
    public final boolean contains(int px, int py) {
        // Half-open on both axes: left 10 with width 5 accepts px 10 to 14, but not 15.
        return px < left+width && px >= left && py < top+height && py >= top;
    }

    // 与指定矩形求交集
    public final void intersect(int x, int y, int w, int h) {
        // (0,0,10,10) intersected with (5,5,10,10) becomes (5,5,5,5); disjoint rectangles collapse
        // to (0,0,0,0), while rectangles that only touch keep a zero width or height at the shared
        // edge.
        int nl = this.left > x ? (int)this.left : x;
        int nt = this.top > y ? this.top : y;
        int nr = this.left + this.width < x + w ? this.left + this.width : x + w;
        int nb = this.top + this.height < y + h ? this.top + this.height : y + h;
        if (nl > nr || nt > nb) { nl = 0; nt = 0; nr = 0; nb = 0; }
        this.left = (short)nl;
        this.top = (short)nt;
        this.width = (short)(nr - nl);
        this.height = nb - nt;
    }
}
