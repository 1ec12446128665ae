/**
 * Shows the detail view of one download record with minimize and cancel commands, and returns to
 * the loader screen when that record leaves the download list. recreateKeyHandler fills the menu
 * bar and subscribes to DownloadManager2 events; destroy unsubscribes and clears the bar, and both
 * commands and the list handler call it when leaving.
 */
public final class DetailsScreen extends ListScreen2 implements EventHandler {
    private RequestRecord owner;
    private TextItem detailsTab;
    private DownloadListItem infoPanel;
    /**
     * Screen shown again when this one closes.
     */
    VisibilityAware loader;

    public DetailsScreen(RequestRecord owner, AttributeSet attributes) {
        super(null, attributes, (byte)0);
        this.hideTitle();

        ((BaseScreen)this).addCommand2(DownloadManager2.minimizeCommand);
        ((BaseScreen)this).addCommand2(DownloadManager2.cancelCommand);
        this.owner = owner;
        this.detailsTab = null;
        this.infoPanel = null;
    }

    public final void recreateKeyHandler() {
        // Both items are built once and reused, so calling this again after destroy re-adds the
        // same objects.
        if(this.detailsTab == null) {
            this.detailsTab = new TextItem(null, "Details", AppUtil.styles[230]);
        }

        this.getMenuBar().add(((Item)this.detailsTab));
        if(this.infoPanel == null) {
            this.infoPanel = new DownloadListItem(AppUtil.styles[233]);
            this.infoPanel.setTask(((RequestRecord)this.owner));
        }

        this.getMenuBar().add(((Item)this.infoPanel));
        // Registered only after infoPanel exists, which the record handler relies on.
        DownloadManager2.addListener(((EventHandler)this));
    }

    public final void destroy() {
        DownloadManager2.removeListener(((EventHandler)this));
        this.getMenuBar().clear();
    }

    public final void handle(byte type, ObjectList records) {
        // Type 1 carries the full record list; the owner is looked up by identity, and other types
        // are ignored.
        if(type == 1) {
            boolean found = false;
            int count = records.size;
            for(int i = 0; i < count; ++i) {
                if(records.get(i) == (RequestRecord)this.owner) {
                    found = true;
                    break;
                }
            }

            // Close the screen once its download is no longer listed
            if(!found) {
                ((BaseScreen)this).removeCommand2(DownloadManager2.cancelCommand);
                DownloadManager2.showScreen(this.loader);
                this.destroy();
            }

            return;
        }

    }

    public final void handle(byte type, RequestRecord record) {
        // Refreshes on every record event, whichever record it names.
        this.infoPanel.updateLabels();
        this.requestRepaint();
    }

    public final void commandAction(MenuCommand command, VisibilityAware displayable) {
        if (command == DownloadManager2.minimizeCommand) {
            DownloadManager2.showScreen(this.loader);
            this.destroy();
            if (AppUtil.browserPage != null) AppUtil.browserPage.setSuspended(false);
        } else if (command == DownloadManager2.cancelCommand) {
            // Waits for the removal thread to end before tearing down; an interrupt or other
            // exception is swallowed and teardown continues.
            Thread removeTask = DownloadManager2.startRemoveTask(this.owner, true, this.loader);
            try {
                removeTask.join();
            } catch (Exception e) {
            }
            this.destroy();
        } else {
            super.commandAction(command, displayable);
        }
    }

    protected final boolean closeOnOutsideTap() {
        return false;
    }
}
