/**
 * List screen that takes over digit keys. Other keys go to the superclass. For a digit it shows
 * the target unless a TransitionView is current, then passes the key to the owning handler and
 * reports it handled.
 */
final class ScreenKeyHandler extends ListScreen2 {
    private final ActionHost target;
    private final ShortcutKeyHandler owner;

    ScreenKeyHandler(ShortcutKeyHandler handler, AttributeSet attr, ActionHost nav) {
        super(null, attr, (byte) 0);
        this.owner = handler;
        this.target = nav;
    }

    protected final boolean onSoftKey(int keyCode, int param) {
        if (!ShortcutKeyHandler.isDigitKey(keyCode)) {
            return super.onSoftKey(keyCode, param);
        }

        if (!(GameCanvas.getCurrentScreen() instanceof TransitionView)) {
            ScreenNavigator.setCurrent(this.target);
        }
        
        this.owner.dispatchKey(keyCode);
        return true;
    }
}
