import java.util.Vector;

/**
 * The loading task of one page: it shows the progress of the page's load in its screen (the
 * owner), from the start of the connection until the page and its pictures are read, the load
 * fails or the user stops it. The progress display is a ProgressItem animated by a
 * ProgressThread; the loader (PageLoader2) reports status, size and bytes read, and the page
 * gets the task's end through ScreenListener.onEvent.
 *
 * One task runs per page, and per tab when the page is shown in a tab of a BrowserPage2: a new
 * task replaces the one that ran there.
 */
public final class TransferTask {
    /** Created, not started. */
    public static final int IDLE = 0;
    /** Connecting and reading the page. */
    public static final int LOADING = 1;
    /** The page content arrived; pictures may still be read. */
    public static final int CONTENT = 2;
    /** Stopped by the user: no more pictures are read. */
    public static final int STOPPED = 3;
    /** Ended (done or failed). */
    public static final int DONE = 4;

    /** The running tasks. */
    private static final Vector tasks = new Vector();

    private final Navigable owner;
    private final Context page;
    private final BrowserPage2 tabs;
    private final ObjectHolder tabIndex;
    /** The page, told when the task ends. */
    public ScreenListener listener;

    /** The value the simulated progress of a (re)started ProgressThread begins at. */
    public int maxProgress = 0;
    /** The task whose display is animated on each tick (this one). */
    public TransferTask primary;
    /** The task of a page loading inside this one, animated instead when set. */
    public TransferTask secondary;

    private ProgressItem display;
    private ProgressThread thread;
    private int mode = IDLE;
    private int received = 0;

    public TransferTask(Navigable owner, Context page, BrowserPage2 tabs, ObjectHolder tabIndex) {
        this.owner = owner;
        this.page = page;
        this.tabs = tabs;
        this.tabIndex = tabIndex;
        this.listener = page;
    }

    /**
     * The running task started in window (tab) tabIndex of the browser page, or null.
     */
    public static TransferTask forPage(int tabIndex) {
        Integer key = new Integer(tabIndex);
        synchronized (tasks) {
            // Searched from the newest task backwards; the first match is returned.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                TransferTask t = (TransferTask) tasks.elementAt(i);
                // payload is compared with equals against an Integer, so only an Integer payload
                // can match.
                if (t.tabIndex != null && key.equals(t.tabIndex.payload)) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * The running task of the page, or null.
     */
    private static TransferTask taskOf(Context page) {
        if (page == null) {
            return null;
        }
        synchronized (tasks) {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                TransferTask t = (TransferTask) tasks.elementAt(i);
                if (t.page == page) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Starts the task: it replaces the task that ran for the same page or in the same place
     * (tab or screen), shows the progress and starts its animation. Returns the still running
     * loader of a replaced task of another page in that place, taken from that page so it can be
     * set up again for this one, or null.
     */
    public final PageLoader2 start() {
        PageLoader2 recycled = null;
        synchronized (tasks) {
            // Walked backwards, so removeElementAt(i) never skips the next task.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                TransferTask t = (TransferTask) tasks.elementAt(i);
                if (t.page == page || samePlace(t)) {
                    // Only the first loader found on another page is taken; the same page keeps
                    // its own loader.
                    if (t.page != page && recycled == null) {
                        recycled = t.page.detachLoader();
                    }
                    tasks.removeElementAt(i);
                    // Ended without notify: the replaced task does not tell its owner or page,
                    // since this task takes the place over.
                    t.end(DONE, false);
                }
            }
            // Added only after the old tasks are gone, so the loop never ends this task.
            tasks.addElement(this);
        }
        mode = LOADING;
        received = 0;
        primary = this;
        secondary = page.childContext != null ? taskOf(page.childContext) : null;
        page.stopped = false;
        // The theme (0 or 1) picks style 226 or 227.
        display = new ProgressItem("Connection", 100, 0, AppUtil.styles[226 + AppUtil.theme]);
        // 0 until setMaxProgress gives a known size.
        display.maxSize = 0;
        page.setRequestHandler(this);
        thread = new ProgressThread(this);
        thread.start();
        owner.onPanelChanged(this);
        owner.refreshLayout2();
        // A loader that is no longer running is dropped, and null is returned.
        return recycled != null && recycled.isRunning() ? recycled : null;
    }

    private boolean samePlace(TransferTask t) {
        // If either task belongs to a tabbed page, the place is the tab: the same BrowserPage2 and
        // equal non-null payloads. Otherwise it is the owner screen.
        if (tabs != null || t.tabs != null) {
            return tabs == t.tabs && tabIndex != null && t.tabIndex != null
                    && tabIndex.payload != null && tabIndex.payload.equals(t.tabIndex.payload);
        }
        return owner == t.owner;
    }

    public final boolean isActive() {
        return mode == LOADING || mode == CONTENT;
    }

    /** IDLE, LOADING, CONTENT, STOPPED or DONE. */
    public final int getMode() {
        return mode;
    }

    /** The progress display, null once the task ended. */
    public final ProgressItem getDisplay() {
        return display;
    }

    /** The largest value of the progress display. */
    public final int getMaxProgress() {
        // display is read once, since end may set it to null between a check and its use; the same
        // holds in the methods below.
        ProgressItem d = display;
        return d == null ? 0 : d.getMaxValue();
    }

    /** Shows what the load does now ("Connection", "Reading the text", ...). */
    public final void setStatus(String status) {
        ProgressItem d = display;
        if (d != null && isActive()) {
            d.setLabel(status);
            owner.dismissIfOpen();
        }
    }

    /**
     * With an unknown size the display grows on its own (simulated), with a known one it follows
     * the bytes read.
     */
    public final void setIndeterminate(boolean indeterminate) {
        ProgressThread t = thread;
        if (t != null) {
            t.progressing = indeterminate;
        }
    }

    /** Starts counting the bytes read from 0. */
    public final void resetProgress() {
        received = 0;
        maxProgress = 0;
        ProgressItem d = display;
        if (d != null) {
            d.totalSize = 0;
            d.setValue(0);
        }
        ProgressThread t = thread;
        if (t != null) {
            t.progress = 0;
        }
    }

    /** The number of bytes the load will read; 0 or less if unknown. */
    public final void setMaxProgress(int max) {
        ProgressItem d = display;
        // A size of 0 or less is ignored, and the display keeps its simulated progress.
        if (d != null && max > 0) {
            d.setMaxValue(max);
            d.maxSize = max;
            d.showMax = true;
        }
    }

    /** n more bytes were read. */
    public final void advanceBy(int n) {
        // Empty reads are ignored, and so are reads after the task has ended or been stopped.
        if (n <= 0 || !isActive()) {
            return;
        }
        received += n;
        ProgressThread t = thread;
        if (t != null) {
            t.updateProgress(received);
        }
        owner.dismissIfOpen();
    }

    /**
     * A tick of the progress animation: the owner repaints the progress area.
     */
    public final void advance() {
        if (display != null) {
            owner.dismissIfOpen();
        }
    }

    /**
     * The page content arrived and the page is built anew: the progress starts over for the rest
     * of the page (its pictures).
     */
    public final void reset() {
        if (!isActive()) {
            return;
        }
        mode = CONTENT;
        // The restarted animation begins at the bytes read so far: after 12000 bytes it starts at
        // 12000.
        maxProgress = received;
        owner.refresh();
    }

    /** The load failed: the task ends. */
    public final void abort() {
        end(DONE, true);
    }

    /** The page and its pictures were read: the task ends. */
    public final void finish() {
        end(DONE, true);
    }

    /**
     * The user stops the load: the page's loader is cancelled and no more pictures are read.
     */
    public final void cancel() {
        if (!isActive()) {
            return;
        }
        // The stopped flag is set before the loader is reset.
        page.stopped = true;
        page.resetLoader();
        end(STOPPED, true);
    }

    /**
     * Ends the task with the given mode: stops the animation, drops the display and, if notify,
     * tells the owner and the page.
     */
    private void end(int endMode, boolean notify) {
        synchronized (this) {
            // end works at most once: only from IDLE, LOADING or CONTENT. A task already STOPPED
            // or DONE returns here, so the owner is never told twice.
            if (!isActive() && mode != IDLE) {
                return;
            }
            mode = endMode;
        }
        synchronized (tasks) {
            tasks.removeElement(this);
        }
        ProgressThread t = thread;
        if (t != null) {
            // running is cleared before notifyAll, so a thread waiting on t wakes up and sees that
            // it must stop.
            t.running = false;
            synchronized (t) {
                t.notifyAll();
            }
            thread = null;
        }
        // From here getDisplay returns null and getMaxProgress returns 0.
        display = null;
        if (notify) {
            // null undoes the onPanelChanged(this) that start made.
            owner.onPanelChanged(null);
            owner.dismissDialog();
            owner.refreshLayout2();
            if (listener != null) {
                listener.onEvent(this);
            }
        }
    }
}
