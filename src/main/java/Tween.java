/**
 * Describes the animation of one attribute property from a start value to an end value, with the
 * duration, delay, easing code, repeat count and tag fixed at construction. applyStart and
 * applyEnd write the end values into an AttributeSet, and subclasses compute in-between values in
 * computeValue. The static helpers work out an integer, or a blend weight out of 1000, for a given
 * elapsed time. Easing codes 1 to 4 are accepted and any other code throws; an elapsed time at or
 * past the duration always returns the end value exactly.
 */
public abstract class Tween {

    // Fields
    public static final Object SENTINEL = new Object();

    protected final int property;
    protected final long duration;
    protected final long delay;
    protected final int easing;
    protected final int repeatCount;
    protected final String tag;
    protected String name;
    private Object startValue;
    private Object endValue;

    // Constructors
    public Tween(int property, String name, long duration, long delay, int easing, int repeatCount, String tag,
			Object startValue, Object endValue) {
        this.property = property;
        this.name = name;
        
        this.duration = duration;
        // The timing values are taken from the arguments.
        this.delay = delay;

        this.easing = easing;
        this.repeatCount = repeatCount;
        this.tag = tag;

        this.startValue = startValue;
        this.endValue = endValue;
    }

    // Methods
    public final void applyStart(AttributeSet attributes) {
        attributes.put(this.property, this.startValue);
    }

    public final void applyEnd(AttributeSet attributes) {
        attributes.put(this.property, this.endValue);
    }

    public final Object getStartValue() {
        return this.startValue;
    }

    public final Object getEndValue() {
        return this.endValue;
    }

    public abstract Object computeValue(AttributeSet style, Object object, long time);

    // elapsed / duration: current tween step. Elapse time since the animation start.
    public static int interpolateInt(int start, int end, long elapsedTime, long duration, int easing) {
        // Code 1 passes MathUtil.sine a value from 0 to 249 and divides the result times dy by
        // 1000, and code 2 is linear. Codes 3 and 4 are quadratic, with 4 measured back from the
        // end. For start 0, end 100 and elapsed 30 of 120, code 2 gives 25, code 3 gives 6, and
        // code 4 gives 100 - 56 = 44.
        if (elapsedTime >= duration) {
            return end;
        }
        int dy = end - start;
        switch (easing) {
            case 1:
                return start + MathUtil.sine((int) (elapsedTime * 250 / duration)) * dy / 1000;
            case 2:
                return (int)(start + elapsedTime * dy / duration);
            case 3:
            case 4:
                // Quadratic easing.
                long durationSquared = duration * duration;
                if (easing == 4) {
                    return (int) (end - ((duration - elapsedTime) * (duration - elapsedTime)) * dy / durationSquared);
                }
                
                return (int) (start + (elapsedTime * elapsedTime) * dy / durationSquared);
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Uses the same timing as interpolateInt, but passes AppUtil.blend a weight out of 1000:
     * elapsed 30 of 120 with code 2 gives 250. Code 4 swaps the end values and weights by the
     * remaining time squared.
     */
    public static int interpolateFixed(int start, int end, long elapsedTime, long duration, int easing) {
        if (elapsedTime >= duration) {
            return end;
        } else {
            switch (easing) {
                case 1:
                    return AppUtil.blend(start, end, MathUtil.sine((int) (elapsedTime * 250 / duration)));
                case 2:
                    return AppUtil.blend(start, end, (int) (elapsedTime * 1000 / duration));
                case 3:
                case 4:
                    // Quadratic easing.
                    long squared = duration * duration;
                    if (easing == 4) {
                        return AppUtil.blend(end, start, (int) ((duration - elapsedTime) * (duration - elapsedTime) * 1000 / squared));
                    } else {
                        return AppUtil.blend(start, end, (int) (elapsedTime * elapsedTime * 1000 / squared));
                    }
                default:
                    throw new RuntimeException();
            }
        }
    }
    
    // === Getters ===    
    public final long getDelay() {
        return this.delay;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final int getRepeatCount() {
        return this.repeatCount;
    }

    
    
}
