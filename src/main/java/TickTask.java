import java.util.TimerTask;

/**
 * Periodic tick: each run passes the step (the period in ms) to the target, which adds the
 * ticks up.
 */
final class TickTask extends TimerTask {
    private final ValueCallback target;
    private final int step;

    public TickTask(ValueCallback target, int step) {
        this.target = target;
        this.step = step;
    }

    public final void run() {
        target.onValueChanged(step);
    }
}
