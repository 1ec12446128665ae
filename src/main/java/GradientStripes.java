/**
 * Paints a vertical gradient as one horizontal line per row, using the colours
 * AppUtil.createGradient builds from startColor toward endColor. The colour array and the resolved
 * first and last gradient rows are cached, and are rebuilt only when the height changes. When both
 * curve specs exist, rows before the first index draw in startColor and rows from the last index
 * on keep the final gradient colour; without them the gradient fills every row. The constructor
 * forces stroke style 0, drops curves that resolve equally at 100, and replaces an end resolving
 * below the start with SizeSpec(100, true); paint restores stroke style 0.
 */
public final class GradientStripes extends ItemPainter {
    private int startColor, endColor, strokeStyle;
    private SizeSpec startCurve, endCurve;
    private int[] gradientColors;
    private int cachedLength, firstIndex, lastIndex;

    public GradientStripes(int color1, int color2) {
        this(color1, color2, 0, new SizeSpec(0, true), new SizeSpec(100, true));
    }

    private GradientStripes(int color1, int color2, int strokeStyle, SizeSpec curve1, SizeSpec curve2) {
        startColor = color1;
        endColor = color2;
        this.strokeStyle = 0;
        if (curve1 != null && curve2 != null && curve1.resolve(100) != curve2.resolve(100)) {
            startCurve = curve1;
            if (curve2.resolve(100) < curve1.resolve(100)) {
                curve2 = new SizeSpec(100, true);
            }
            endCurve = curve2;
        }
    }

    public final void paint(int x, int y, int width, int height, ScaledGraphics g) {
        if (height <= 0) return;
        g.setStrokeStyle(strokeStyle);
        int firstIdx = firstIndex;
        int lastIdx = lastIndex;
        if (gradientColors == null || cachedLength != height) {
            int colorCount = height;
            if (startCurve != null) {
                firstIndex = startCurve.resolve(height);
                lastIndex = endCurve.resolve(height);
                colorCount = lastIndex - firstIndex;
                firstIdx = firstIndex;
                lastIdx = lastIndex;
            } else {
                lastIndex = height;
                lastIdx = height;
            }
            gradientColors = AppUtil.createGradient(startColor, endColor, colorCount);
            cachedLength = height;
        }
        g.setColor2(startColor);
        for (int i = 0; i < height; i++) {
            if (i >= firstIdx && i < lastIdx) {
                g.setColor2(gradientColors[i - firstIdx]);
            }
            g.drawLine(x, y, x + width, y);
            y++;
        }
        g.setStrokeStyle(0);
    }

    public final void setListener(AttributeSet bounds) {
    }

    public GradientStripes() {
    }
}
