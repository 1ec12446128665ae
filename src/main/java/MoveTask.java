import java.util.TimerTask;

/**
 * Timer task that hands a fixed code to its target on every run: a WML timer (code 0), a held
 * scroll key (the game action), a glide step of the cursor or a page's idle tick (its period in ms).
 */
final class MoveTask extends TimerTask {
    private final ValueCallback target;
    private final int code;

    public MoveTask(ValueCallback target, int code) {
        this.target = target;
        this.code = code;
    }

    public final void run() {
        // This runs on the Timer's own thread, not the UI thread. The same code is passed on every
        // period.
        target.onValueChanged(code);
    }
}
