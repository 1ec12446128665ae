/**
 * A screen that shows the progress of the page loads started from it (a TransferTask).
 */
public interface Navigable {
    /**
     * A task for one of the screen's pages started (task) or ended (null).
     */
    void onPanelChanged(TransferTask task);

    /** The progress area changed size: lay out and repaint. */
    void refreshLayout2();

    /** Repaint the screen. */
    void refresh();

    /** The task ended: repaint without its progress area. */
    void dismissDialog();

    /** The progress changed: repaint if a progress display is shown. */
    void dismissIfOpen();
}
