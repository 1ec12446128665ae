/*
 * Timer task that, when it fires, calls ShortcutKeyHandler.showHelp with its handler.
 */
import java.util.TimerTask;

final class ScheduledTask extends TimerTask {
    private final ShortcutKeyHandler owner;

    ScheduledTask(ShortcutKeyHandler handler) {
        this.owner = handler;
    }

    public final void run() {
        ShortcutKeyHandler.showHelp(this.owner);
    }
}
