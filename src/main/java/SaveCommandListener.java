/**
 * Answers the warning shown before a download of more than 20 MB: the OK command goes on with the
 * download, any other command only closes the warning.
 */
final class SaveCommandListener implements CommandListener2 {
    private final MenuCommand okCommand;
    private final String url;
    private final String mimeType;
    private final long size;

    SaveCommandListener(MenuCommand okCommand, String url, String mimeType, long size) {
        this.okCommand = okCommand;
        this.url = url;
        this.mimeType = mimeType;
        this.size = size;
    }

    public final void commandAction(MenuCommand command, VisibilityAware screen) {
        // The warning is popped first, so getCurrent below returns the screen it covered, and that
        // screen's owner becomes the download display.
        ScreenNavigator.popScreen();
        // Compared by identity: only the very OK command given to the constructor goes on with the
        // download.
        if (command == this.okCommand) {
            DownloadManager2.setDisplay(ScreenNavigator.getCurrent().getOwner());
            DownloadManager2.addDownload(this.url, AppUtil.getFileType(this.mimeType), this.size);
        }
    }
}
