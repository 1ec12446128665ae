/**
 * Runs a share on its own thread: it copies its constructor arguments into ShareSender's static
 * content, targetMdn, url and mode before sending anything. Then it either hands the URL to the
 * owner's share method when the async flag is set, or sends ShareSender.buildShareText() to that
 * URL directly.
 */
final class ArchiveThread
extends Thread {

    private final String archiveName;
    private final String archiveUrl;
    private final String archivePath;
    private final int retryCount;
    private final boolean asyncFlag;
    private final ShareSender owner;

    ArchiveThread(ShareSender owner, String archiveName, String archiveUrl,
                  String archivePath, int retryCount, boolean asyncFlag) {
        this.owner = owner;
        this.archiveName = archiveName;
        this.archiveUrl = archiveUrl;
        this.archivePath = archivePath;
        this.retryCount = retryCount;
        this.asyncFlag = asyncFlag;
    }

    public final void run() {
        ShareSender.setContent(this.archiveName);
        ShareSender.targetMdn = this.archiveUrl;
        ShareSender.url = this.archivePath;
        ShareSender.setMode(this.retryCount);
        if (this.asyncFlag) {
            this.owner.share(this.archiveUrl);
            return;
        }
        ShareSender.sendText(this.archiveUrl, ShareSender.buildShareText());
    }
}
