/**
 * Page element that is a plain filled rectangle (a rule or a coloured block of a page laid out
 * by the server).
 */
final class EntryPainter extends Item2 {
    public EntryPainter() {
        super((byte) 0);
    }

    /**
     * Fills the element's area at (x, y) with its colour; the previous colour is put back.
     */
    public final void paint(Context ctx, int x, int y, boolean selected, byte s, ScaledGraphics g) {
        // The caller's colour is saved here so elements painted after this one keep it.
        int previous = g.graphics.getColor();
        g.setColor2(color);
        g.fillRect(x, y, width, height);
        g.setColor2(previous);
    }
}
