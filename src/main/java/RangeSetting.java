/**
 * Animates a HexValue between two integer endpoints, interpolating with the tween's duration and
 * easing on each computeValue call.
 */
public final class RangeSetting extends Tween {

	/**
	 * Creates a tween between two values.
	 */
	public RangeSetting(String name,  HexValue from, HexValue to) {
		super(-17, name, 0, 0, 1, 0, null, from, to);
		fromValue = from.value;
		toValue = to.value;
	}

	private int fromValue, toValue;

	public final Object computeValue(AttributeSet atts, Object currentValue, long currentTime)	{
		int v = interpolateInt(fromValue, toValue, currentTime, duration, easing);

		// Once the interpolated value equals toValue, SENTINEL is returned instead of a HexValue.
		return v == toValue
			? SENTINEL
			: new HexValue(v, (byte)0);
	}

}
