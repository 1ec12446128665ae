/**
 * Runs its child tweens one after another, each waiting its own delay and then playing its own
 * duration. computeValue subtracts each finished child's delay plus duration from elapsed until it
 * reaches the active child. It returns prev during a delay, and SENTINEL once every child has
 * finished. A SENTINEL from any child but the last becomes prev.
 */
public final class ChainedAnimation extends Tween {

	private final Tween[] children;

	public ChainedAnimation(int property, String handle, Tween[] children) {
		super(property, handle, 200L, 0L, 1, 0, null, 
									children[0].getStartValue(), children[children.length - 1].getEndValue());
		this.children = children;
	}
	
	public final Object computeValue(AttributeSet paramStyle, Object prev, long elapsed) {
		for (int i = 0; i < children.length; ++i) {
			Tween tween = children[i];
			long delay = tween.getDelay();
			long childDuration = tween.getDuration();
			if (elapsed < delay) {
				return prev;
			} else if (elapsed <= delay + childDuration) {
				Object value = tween.computeValue(paramStyle, prev, elapsed - delay);
				Object result = value == SENTINEL && i < children.length - 1 ? prev : value;
				return result;
			}
			elapsed -= delay + childDuration;
		}
		return SENTINEL;
	}
}
