/**
 * A screen that can be made current through ScreenNavigator: it names the displayable that
 * GameCanvas shows for it and is told when it is shown and hidden.
 */
public interface ActionHost {
    /**
     * The screen GameCanvas shows for this host.
     */
    VisibilityAware getOwner();

    /**
     * Called when the host is shown again, e.g. when the application resumes.
     */
    boolean isVisible();

    /**
     * Called when the host is hidden, e.g. when the application is paused.
     */
    boolean isBusy();
}
