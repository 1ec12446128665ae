/**
 * A length from a style: either a fixed number of pixels or a percentage of a base length.
 */
public final class SizeSpec {
    public final int value;
    public final boolean relative;

    /**
     * A fixed length in pixels.
     */
    public SizeSpec(int value) {
        this(value, false);
    }

    /**
     * A length that is a percentage of the base when relative is true, else a fixed number of
     * pixels.
     */
    public SizeSpec(int value, boolean relative) {
        this.value = value;
        this.relative = relative;
    }

    /**
     * The length against the given base; for example 50% of 240 gives 120, and a fixed 30 stays
     * 30 whatever the base.
     */
    public final int resolve(int base) {
        if (this.relative) {
            // Multiplying before dividing keeps the fraction to the end, and the division
            // truncates, so 33% of 250 gives 82 (8250 / 100).
            return this.value * base / 100;
        }

        return this.value;
    }
}
