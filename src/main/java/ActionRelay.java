/**
 * Forwards every command it receives to the target screen's dispatchBackCommand, ignoring which
 * displayable sent it.
 */
final class ActionRelay implements CommandListener2 {

    private final BaseScreen target;

    ActionRelay(BaseScreen target) {
        this.target = target;
    }

    public final void commandAction(MenuCommand action, VisibilityAware displayable) {
        this.target.dispatchBackCommand(action);
    }
}
