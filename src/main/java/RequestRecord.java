import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One download task, kept as one record of store "d". The status is 1 waiting, 2 downloading,
 * 3 suspended, 5 done, -1 disk error, -2 network error or -3 file too large.
 */
public final class RequestRecord {
    /** Source URL. */
    String url;
    /** File name inside the folder. */
    String title;
    /** Folder without the "file://" prefix, ending in '/'. */
    String description;
    /** Resource (MIME) type reported by the server. */
    String detail;
    /** Total size in bytes, 0 while unknown. */
    long sentAt;
    /** Whether the server supports resuming (HTTP Range). */
    boolean sent;
    long receivedBytes;
    int status;
    /** Time the task was added, then the time it finished (ms since the epoch). */
    long elapsed;
    /** Reason of the last failure. */
    String payload;
    /** Record id in store "d", 0 while not stored. */
    int slot;
    /** Progress lines shown while downloading: speed and remaining time. */
    String notice;
    String note;
    /** The thread transferring this task, null when none. */
    Dispatcher worker;

    public RequestRecord() {
        // These fields start as "" rather than null.
        this.detail = "";
        this.payload = "";
        this.notice = "";
        this.note = "";
    }

    public RequestRecord(String url, String title, String description) {
        this();
        this.url = url;
        this.title = title;
        this.description = description;
        // A new task starts as waiting, and elapsed holds the time it was added.
        this.status = 1;
        this.elapsed = System.currentTimeMillis();
    }

    /**
     * Sets the status and stores the record; a task put back to waiting wakes the scheduler.
     */
    final void setStatus(int status) {
        this.status = status;
        RecordManager.updateRecord(this);
        // Only a task put back to waiting wakes the scheduler; other statuses are just stored.
        if (status == 1) {
            synchronized (DownloadManager2.wakeLock) {
                DownloadManager2.wakeLock.notifyAll();
            }
        }
    }

    /**
     * Writes the record in the order DownloadManager2.startManager reads it.
     */
    final void writeTo(DataOutputStream out) throws IOException {
        // The field order is the stored format, so a change here must be made in startManager too.
        // slot, notice, note and worker are not stored.
        out.writeUTF(text(this.url));
        out.writeUTF(text(this.title));
        out.writeUTF(text(this.description));
        out.writeUTF(text(this.detail));
        out.writeLong(this.sentAt);
        out.writeBoolean(this.sent);
        out.writeLong(this.receivedBytes);
        out.writeInt(this.status);
        out.writeLong(this.elapsed);
        out.writeUTF(text(this.payload));
    }

    private static String text(String s) {
        // Null is written as "", so it reads back as "" and not null.
        return s == null ? "" : s;
    }
}
