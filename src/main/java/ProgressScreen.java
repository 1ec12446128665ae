/**
 * A modal progress dialog: an optional message above a moving progress bar. A thread moves the
 * bar until stopped is set by the task that showed the dialog. The owner (a CommandListener2)
 * receives the commands, including cancelCommand when the owner adds it.
 * Also the wait screen shown while a page is laid out again after the screen turned: see
 * setPage and show.
 */
public final class ProgressScreen extends ListScreen2 implements Runnable {
    /** Set to end the progress thread. */
    public boolean stopped;

    /** Cancel command an owner may add; it is handled by the owner. */
    public MenuCommand cancelCommand;

    private final String message;
    private ProgressBar bar;
    private boolean laidOutItems;
    private Thread thread;

    /** Page whose view is being rebuilt while this screen waits, or null. */
    private Context page;

    /** Screen shown again when the page has been rebuilt. */
    private ActionHost previous;

    public ProgressScreen(String message, CommandListener2 owner, AttributeSet style) {
        super(null, style, (byte) 0);
        this.message = message;
        // The cancel command is only created here; the owner decides whether to add it.
        this.cancelCommand = new MenuCommand("Cancel", 3, 1);
        setCommandListener(owner);
    }

    public ProgressScreen(AttributeSet style) {
        this(null, null, style);
    }

    /**
     * Adds the message and the progress bar; only the first call has an effect.
     */
    public final void initLayout() {
        // Without this guard, a second call would add a second message and bar.
        if (this.laidOutItems) {
            return;
        }
        this.laidOutItems = true;
        if (this.message != null) {
            getMenuBar().add(new TextItem(null, this.message, 0, AppUtil.styles[199]));
        }
        this.bar = new ProgressBar(null, false, -1, 3, AppUtil.styles[226 + AppUtil.theme]);
        getMenuBar().add(this.bar);
    }

    /**
     * Starts the thread that moves the bar until stopped is set.
     */
    public final void startProgress() {
        // At most one progress thread runs. It clears thread when it ends, so a later call can
        // start a new one.
        if (this.thread != null) {
            return;
        }
        this.stopped = false;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Sets the page whose view is rebuilt while this screen is shown.
     */
    public final void setPage(Context page) {
        this.page = page;
    }

    /**
     * Shows the screen in place of the given one until its page has been laid out again, then
     * shows the given screen again.
     */
    public static void show(ProgressScreen screen, ActionHost previous) {
        screen.previous = previous;
        screen.initLayout();
        ScreenNavigator.setCurrent(screen);
        screen.startProgress();
    }

    /**
     * Whether the page's view has been rebuilt for the present screen rotation.
     */
    private boolean pageReady() {
        Context p = this.page;
        // The view counts as rebuilt when its getCacheLimit() equals GameCanvas.getRotation().
        return p != null && p.view instanceof DocumentView
                && ((DocumentView) p.view).getCacheLimit() == GameCanvas.getRotation();
    }

    public final void run() {
        while (!this.stopped) {
            if (this.bar != null) {
                this.bar.setValue(3);
                requestRepaint();
            }
            // Without a previous screen the thread runs until stopped is set from outside.
            if (this.previous != null && pageReady()) {
                this.stopped = true;
                // The previous screen is restored only if this screen is still the current one, so
                // a screen shown meanwhile is not replaced.
                if (ScreenNavigator.getCurrent() == this) {
                    ScreenNavigator.setCurrent(this.previous);
                }
                break;
            }
            try {
                // The bar moves and the page is checked every 100 ms.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        this.thread = null;
    }
}
