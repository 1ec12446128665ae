/**
 * 整数范围值属性。
 *
 * <p>在两个整数之间插值。</p>
 *
 * <p>到达结束值时返回哨兵值。</p>
 */
public final class IntegerRangeValue extends Tween {
    private int minValue, maxValue;

    /**
     * 创建整数范围值属性。
     *
     * @param propertyName 属性名称
     * @param start 整数范围起始值
     * @param end 整数范围结束值
     */
    public IntegerRangeValue(String propertyName, Integer start, Integer end) {
        super(60, propertyName, 300, 0, 1, 0, null, start, end);
        // Unboxed here, so start and end must not be null.
        minValue = start;
        maxValue = end;
    }

    /**
     * Interpolates from start to end over duration with the tween's easing and marks the screen
     * dirty; once the end value is reached, it returns SENTINEL instead of a value.
     */
    public final Object computeValue(AttributeSet scalable, Object prev, long curTime) {
        int angle = interpolateInt(minValue, maxValue, curTime, duration, easing);
        BaseScreen.dirtyFlags |= 0x103;
        BaseScreen.dirtyFlags |= 8;
        if (angle == maxValue) {
            return SENTINEL;
        }

        return new Integer(angle);
    }
}
