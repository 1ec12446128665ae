/**
 * Lets an object report whether it is shown and receive size changes.
 */
public abstract interface VisibilityAware {
	public abstract boolean isShown();

	public abstract void sizeChanged(int width, int height);
}
