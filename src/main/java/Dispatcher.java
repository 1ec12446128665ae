import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * The download scheduler started by DownloadManager2.startManager. It sleeps on
 * DownloadManager2.wakeLock, takes the first waiting task of DownloadManager2.activeTasks and
 * transfers it, one task at a time, until running is cleared. While a task is transferred the
 * task's worker is this thread; cancel() breaks off that transfer only.
 */
final class Dispatcher extends Thread {
    /** Cleared by DownloadManager2.stopManager; the loop ends after the current task. */
    boolean running = true;
    private boolean cancelled;
    private RequestRecord current;
    private HttpConnection connection;
    private InputStream input;

    public final void run() {
        // The wait has no timeout, so clearing running alone does not end a thread waiting here.
        // It needs a notify on wakeLock.
        while (this.running) {
            RequestRecord task;
            synchronized (DownloadManager2.wakeLock) {
                // The queue check and the wait run under the same lock. A thread that queues and
                // notifies under wakeLock after the check is therefore not missed. The lock order
                // is wakeLock, then queueLock.
                task = nextTask();
                if (task == null) {
                    try {
                        DownloadManager2.wakeLock.wait();
                    } catch (InterruptedException e) {
                    }
                    // After a wake-up or an interrupt, running and the queue are checked again.
                    continue;
                }
            }

            try {
                transfer(task);
            } catch (Throwable e) {
                // A task that failed in an unexpected way is stopped as a network failure, so the
                // scheduler goes on with the next one.
                if (task.status == 2) {
                    task.payload = AppUtil.safeMessage(e.getMessage());
                    task.setStatus(-2);
                }
            } finally {
                synchronized (this) {
                    // Clearing current under this lock and notifying ends the wait in cancel().
                    this.current = null;
                    task.worker = null;
                    this.notifyAll();
                }
                task.notice = "";
                task.note = "";
                DownloadManager2.queueTaskAction((byte) 1, task);
            }
        }
    }

    /**
     * Breaks off the transfer that runs now: the connection is closed so a blocked read returns,
     * and a caller on another thread waits up to 3 s for the file to be closed.
     */
    final void cancel() {
        RequestRecord task;
        synchronized (this) {
            task = this.current;
            if (task == null) {
                return;
            }
            // cancelled is set before the streams are closed, so the read or connect error they
            // cause is seen as a stop and returns 0 rather than a network failure.
            this.cancelled = true;
        }

        AppUtil.closeQuietly(this.input);
        AppUtil.closeQuietly(this.connection);
        // The dispatcher thread must not wait for itself, because current is cleared only in run's
        // finally.
        if (Thread.currentThread() != this) {
            synchronized (this) {
                long end = System.currentTimeMillis() + 3000L;
                while (this.current == task) {
                    long rest = end - System.currentTimeMillis();
                    if (rest <= 0L) {
                        break;
                    }
                    try {
                        this.wait(rest);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
    }

    private RequestRecord nextTask() {
        synchronized (DownloadManager2.queueLock) {
            ObjectList tasks = DownloadManager2.activeTasks;
            for (int i = 0; i < tasks.size; i++) {
                RequestRecord task = (RequestRecord) tasks.get(i);
                if (task.status == 1) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Downloads one task into "file://" + folder + name + ".tmp", resuming from the received size
     * when the server allows it, and renames the file when it is complete. Network failures are
     * retried DownloadManager2.maxRetries times before the task is marked failed.
     */
    private void transfer(RequestRecord task) {
        synchronized (this) {
            // The flag is reset for each task, so a cancel of the previous task does not stop this
            // one.
            this.cancelled = false;
            this.current = task;
            task.worker = this;
        }
        task.payload = "";
        task.setStatus(2);
        DownloadManager2.queueTaskAction((byte) 1, task);

        int attempt = 0;
        while (true) {
            int result = download(task);
            // A stopped or cancelled task keeps its status and gets no failure code.
            if (result == 0 || !active(task)) {
                return;
            }
            // Only network failures are retried. The wait grows by a second each time, so
            // maxRetries 3 waits 1+2+3 = 6 s over four attempts.
            if (result == NETWORK && attempt < DownloadManager2.maxRetries) {
                attempt++;
                try {
                    Thread.sleep(1000L * attempt);
                } catch (InterruptedException e) {
                }
                continue;
            }
            // HTTP_ERROR is stored as -2. Codes -1 and -3 are stored as they are.
            task.setStatus(result == NETWORK || result == HTTP_ERROR ? -2 : result);
            return;
        }
    }

    /** A network failure that is tried again, and a refusal by the server that is not. */
    private static final int NETWORK = -2;
    private static final int HTTP_ERROR = -4;

    private boolean active(RequestRecord task) {
        return task.status == 2 && !this.cancelled && this.running;
    }

    /**
     * One attempt. Returns 0 when the file is complete or the transfer was stopped, otherwise
     * -1 (disk), -2 (network), -3 (too large) or HTTP_ERROR, with the reason in task.payload.
     */
    private int download(RequestRecord task) {
        String path = "file://" + task.description + task.title;
        FileConnection file = null;
        OutputStream output = null;
        try {
            long offset;
            try {
                file = (FileConnection) Connector.open(path + ".tmp", Connector.READ_WRITE);
                if (!file.exists()) {
                    file.create();
                }
                // The part on disk counts only up to the size that was stored with the record.
                offset = file.fileSize();
            } catch (IOException e) {
                return fail(task, -1, e);
            } catch (SecurityException e) {
                return fail(task, -1, e);
            }
            if (offset > task.receivedBytes) {
                offset = task.receivedBytes;
            }
            // Without a server that accepts byte ranges, the download starts from byte 0.
            if (offset < 0L || !task.sent) {
                offset = 0L;
            }

            try {
                HttpConnection http = open(task.url, offset);
                if (http == null) {
                    return 0;
                }
                int code = http.getResponseCode();
                if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
                    task.payload = "HTTP " + code + " " + AppUtil.safeMessage(http.getResponseMessage());
                    return HTTP_ERROR;
                }

                String ranges = http.getHeaderField("Accept-Ranges");
                long length = http.getLength();
                if (code == HttpConnection.HTTP_PARTIAL) {
                    task.sent = true;
                    long total = totalOf(http.getHeaderField("Content-Range"));
                    // For "bytes 1000-4999/5000" the total is 5000. Without a total, offset plus
                    // length gives 1000+4000.
                    task.sentAt = total > 0L ? total : (length >= 0L ? offset + length : 0L);
                } else {
                    // The whole file comes again.
                    offset = 0L;
                    task.sent = ranges != null && ranges.toLowerCase().indexOf("bytes") != -1;
                    task.sentAt = length > 0L ? length : 0L;
                }
                String type = http.getType();
                if (type != null) {
                    int semi = type.indexOf(';');
                    task.detail = (semi == -1 ? type : type.substring(0, semi)).trim();
                }
            } catch (IOException e) {
                // When cancel() closed the connection the error is expected, and nothing is
                // recorded.
                return active(task) ? fail(task, NETWORK, e) : 0;
            } catch (SecurityException e) {
                return fail(task, NETWORK, e);
            }

            try {
                if (task.sentAt > 0L) {
                    long free = -1L;
                    try {
                        free = file.availableSize();
                    } catch (Exception e) {
                    }
                    // The check is skipped when the size is unknown or the free space cannot be
                    // read. Only the part still to come must fit.
                    if (free >= 0L && free < task.sentAt - offset) {
                        task.payload = "File is too large: " + AppUtil.formatSize(task.sentAt - offset, free)
                                + " needed, " + AppUtil.formatSize(free, free) + " free";
                        return -3;
                    }
                }
                if (file.fileSize() > offset) {
                    // Bytes past offset came from an attempt whose size was not stored, so they
                    // are cut off before appending.
                    file.truncate(offset);
                }
                task.receivedBytes = offset;
                RecordManager.updateRecord(task);
                output = file.openOutputStream(offset);
            } catch (IOException e) {
                return fail(task, -1, e);
            }

            int result = copy(task, output);
            if (result != 0 || !active(task)) {
                return result;
            }
            try {
                output.close();
                output = null;
                // With no size known, what arrived is the whole file.
                if (task.sentAt <= 0L) {
                    task.sentAt = task.receivedBytes;
                }
                String name = freeName(task.description, task.title);
                file.rename(name);
                // title takes the final name, which may carry a "(n)" suffix.
                task.title = name;
            } catch (IOException e) {
                return fail(task, -1, e);
            } catch (SecurityException e) {
                return fail(task, -1, e);
            }
        } finally {
            AppUtil.closeQuietly(output);
            AppUtil.closeQuietly(file);
            AppUtil.closeQuietly(this.input);
            AppUtil.closeQuietly(this.connection);
            // Nulled so a later cancel() does not close connections of a finished attempt.
            this.input = null;
            this.connection = null;
        }

        complete(task);
        return 0;
    }

    /**
     * Opens the connection, following up to five redirects; asks for the rest of the file when
     * offset is above 0. Returns null when the transfer was stopped meanwhile.
     */
    private HttpConnection open(String url, long offset) throws IOException {
        for (int hop = 0; hop < 5; hop++) {
            if (!active(this.current)) {
                return null;
            }
            HttpConnection http = AppUtil.openConnection(url);
            // The connection is stored before getResponseCode so cancel() can close one blocked
            // waiting for the response.
            this.connection = http;
            http.setRequestMethod(HttpConnection.GET);
            if (offset > 0L) {
                http.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = http.getResponseCode();
            if (code == HttpConnection.HTTP_MOVED_PERM || code == HttpConnection.HTTP_MOVED_TEMP
                    || code == HttpConnection.HTTP_SEE_OTHER || code == HttpConnection.HTTP_TEMP_REDIRECT) {
                String location = http.getHeaderField("Location");
                if (location == null) {
                    // A redirect without Location is returned as it is and counts as an HTTP error
                    // in download().
                    return http;
                }
                AppUtil.closeQuietly(http);
                this.connection = null;
                url = location;
                continue;
            }
            return http;
        }
        // This is treated as a network failure and is retried.
        throw new IOException("Too many redirects");
    }

    /**
     * Copies the body into the file, storing the received size every 64 KB and reporting the
     * speed and the remaining time about twice a second.
     */
    private int copy(RequestRecord task, OutputStream output) {
        InputStream in;
        try {
            in = this.connection.openInputStream();
        } catch (IOException e) {
            return active(task) ? fail(task, NETWORK, e) : 0;
        }
        this.input = in;
        byte[] buffer = new byte[4096];
        long start = System.currentTimeMillis();
        long startBytes = task.receivedBytes;
        // Starting at 0, the first report comes right after the first read.
        long lastReport = 0L;
        long lastStored = task.receivedBytes;
        int result = 0;
        try {
            while (active(task)) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (IOException e) {
                    if (active(task)) {
                        result = fail(task, NETWORK, e);
                    }
                    break;
                }
                if (n < 0) {
                    // A stream that ends short of a known size is a network failure. The retry
                    // resumes from the stored size. With no size known, the end of the stream
                    // completes the file.
                    if (task.sentAt > 0L && task.receivedBytes < task.sentAt) {
                        task.payload = "Connection closed at " + task.receivedBytes + " of " + task.sentAt;
                        result = NETWORK;
                    }
                    break;
                }
                output.write(buffer, 0, n);
                task.receivedBytes += n;
                if (task.receivedBytes - lastStored >= 65536L) {
                    // The flush comes before the store, so the stored size never exceeds what is
                    // on disk.
                    output.flush();
                    RecordManager.updateRecord(task);
                    lastStored = task.receivedBytes;
                }
                long now = System.currentTimeMillis();
                if (now - lastReport >= 500L) {
                    lastReport = now;
                    long millis = now - start;
                    // For example, 512000 bytes in 2000 ms is 256000 B/s, shown as "250K/s".
                    // 2560000 bytes left at that rate show "00:00:10".
                    long speed = millis > 0L ? (task.receivedBytes - startBytes) * 1000L / millis : 0L;
                    task.notice = (speed / 1024L) + "K/s";
                    task.note = speed > 0L && task.sentAt > task.receivedBytes
                            ? clock((task.sentAt - task.receivedBytes) / speed) : "";
                    DownloadManager2.queueTaskAction((byte) 2, task);
                }
            }
            output.flush();
        } catch (IOException e) {
            // Writing failed: the disk is full or gone.
            result = fail(task, -1, e);
        }
        // The stored size never runs ahead of what was written, so a later resume starts right.
        RecordManager.updateRecord(task);
        return result;
    }

    /**
     * The finished task moves to the completed list, and its statistics (DownloadManager2's action
     * 6: URL, name, folder, size) go to the server on a thread of their own.
     */
    private void complete(RequestRecord task) {
        task.status = 5;
        // elapsed holds the finishing time in ms.
        task.elapsed = System.currentTimeMillis();
        task.notice = "";
        task.note = "";
        RecordManager.updateRecord(task);
        synchronized (DownloadManager2.queueLock) {
            DownloadManager2.activeTasks.removeElement(task);
            DownloadManager2.completedTasks.add(task);
        }
        DownloadManager2.queueAction((byte) 1);
        DownloadManager2.queueAction((byte) 2);
        DownloadManager2 statistics = new DownloadManager2();
        statistics.action = 6;
        statistics.argument = task;
        // On its own thread, a slow statistics request does not hold up the next download.
        new Thread(statistics).start();
    }

    /** Keeps the reason of a failure and returns its code. */
    private static int fail(RequestRecord task, int code, Exception e) {
        task.payload = AppUtil.safeMessage(e.getMessage());
        if (task.payload.length() == 0) {
            // toString gives at least the exception class, so the reason is not left empty.
            task.payload = e.toString();
        }
        return code;
    }

    /** The name itself, or "name(n).ext" when a file of that name already exists. */
    private static String freeName(String folder, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        String base = dot == -1 ? name : name.substring(0, dot);
        String ext = dot == -1 ? "" : name.substring(dot);
        for (int n = 0; n < 100; n++) {
            // "a.tar.gz" is tried as "a.tar.gz", then "a.tar(1).gz" up to "a.tar(99).gz". A name
            // without a dot gets "name(1)". When all are taken, the IOException becomes a disk
            // failure.
            String candidate = n == 0 ? name : base + "(" + n + ")" + ext;
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open("file://" + folder + candidate, Connector.READ);
                if (!fc.exists()) {
                    return candidate;
                }
            } finally {
                AppUtil.closeQuietly(fc);
            }
        }
        throw new IOException("File exists: " + name);
    }

    /** Total size from "bytes a-b/total", or -1. */
    private static long totalOf(String range) {
        if (range != null) {
            int slash = range.lastIndexOf('/');
            if (slash != -1) {
                try {
                    // A total of "*" fails to parse and gives -1.
                    return Long.parseLong(range.substring(slash + 1).trim());
                } catch (NumberFormatException e) {
                }
            }
        }
        return -1L;
    }

    /** Seconds as hh:mm:ss. */
    private static String clock(long seconds) {
        // 359999 s is 99:59:59, which keeps hours to two digits. 3725 shows as 01:02:05.
        if (seconds > 359999L) {
            seconds = 359999L;
        }
        return AppUtil.twoDigits((int) (seconds / 3600L)) + ":" + AppUtil.twoDigits((int) (seconds / 60L % 60L))
                + ":" + AppUtil.twoDigits((int) (seconds % 60L));
    }
}
