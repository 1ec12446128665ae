/**
 * Command listener that acts only on its own OK command. It calls getInstance, then resets
 * ShortcutKeyHandler, and shows the target unless a TransitionView is current.
 */
final class ConfirmAction implements CommandListener2 {
    private final MenuCommand okButton;
    private final ActionHost target;

    ConfirmAction(MenuCommand ok, ActionHost nav) {
        this.okButton = ok;
        this.target = nav;
    }

    public final void commandAction(MenuCommand cmd, VisibilityAware caller) {
        if (cmd == this.okButton) {
            ShortcutKeyHandler.getInstance();
            ShortcutKeyHandler.reset();
            if (!(GameCanvas.getCurrentScreen() instanceof TransitionView)) {
                ScreenNavigator.setCurrent(this.target);
            }
        }
    }
}
