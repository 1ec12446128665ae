/**
 * Animates an integer between two SizeSpec values, each resolved against 100 once at construction.
 * Each step interpolates with the tween's duration and easing and returns a new SizeSpec carrying
 * the start value's relative flag, or Tween.SENTINEL once the end value is reached.
 */
public final class RangeAnimator extends Tween {

  private int startValue2;
  private int endValue2;
  private final boolean wrapsAround;

  public RangeAnimator(int property, String name, long duration, SizeSpec startValue, SizeSpec endValue) {

    super(property, name, duration, 0L, 1, 0, null, startValue, endValue);
    this.startValue2 = startValue.resolve(100);
    this.endValue2 = endValue.resolve(100);
    this.wrapsAround = startValue.relative;
  }

  public final Object computeValue(AttributeSet style, Object baseValue, long elapsedTime) {

    int value = interpolateInt(startValue2, endValue2, elapsedTime, duration, easing);
    if (value == endValue2) {
      return Tween.SENTINEL;
    }
    return new SizeSpec(value, wrapsAround);
  }
}
