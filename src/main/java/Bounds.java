// 边界盒，跟踪一组矩形的最小和最大坐标
public final class Bounds {
    /**
     * Minimums start at MAX_VALUE and maximums at MIN_VALUE, so the first include sets all four.
     */
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;
    boolean dirty;

    /**
     * include(2,3,4,5) gives maxX 6 and maxY 8.
     */
    public final void include(int x, int y, int w, int h) {
        if (x < minX) minX = x;
        if (y < minY) minY = y;
        if (x + w > maxX) maxX = x + w;
        if (y + h > maxY) maxY = y + h;
        dirty = true;
    }
}
