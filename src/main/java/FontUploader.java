/*
 * Uploads font information to the configured server on a background thread, posting three header
 * values from AppUtil as "name:value" lines. upload starts the thread and blocks the caller up to
 * 50 seconds until run notifies lock. The first request uses option preuploadfont with each value
 * sent as "null". If the server answers 200 with a Status header other than 200, one more request
 * sends uploadfont with the real values. A Status of 200 marks the fonts as uploaded.
 */
import java.io.DataOutputStream;
import javax.microedition.io.HttpConnection;

public final class FontUploader implements CommandListener2, Runnable {
    private Object lock;
    private boolean firstAttempt;
    private boolean disabled;
    private String userId;
    private ProgressScreen listener;

    public FontUploader() {
        lock = new Object();
        firstAttempt = true;
        disabled = AppUtil.isFontUploadDisabled();
        userId = AppUtil.getUserId();

        listener = null;
    }

    /**
     * Does nothing without a server URL or when uploads are disabled.
     */
    public final void upload() {
        if (AppConfig.serverUrl == null || this.disabled)
            return;

        new Thread(this).start();

        synchronized (lock) {
            try {
                lock.wait(50000L);
            } catch (Exception localException) {
            }
        }
    }

    private void sendFontList() {
        if (AppConfig.serverUrl == null || this.disabled)
            return;

        StringBuffer httpRequest = new StringBuffer();
        StringBuffer urlBuf;
        (urlBuf = new StringBuffer()).append(AppConfig.serverUrl);
        urlBuf.append("m?uid=");
        urlBuf.append((this.userId == null) ? "" : this.userId);

        if (this.firstAttempt)
            urlBuf.append("&option=preuploadfont&app_version=");
        else {
            urlBuf.append("&option=uploadfont&app_version=");
        }

        urlBuf.append(AppUtil.getAppVersion());
        httpRequest.append(AppUtil.getHeaderName(0)).append(":");

        if (this.firstAttempt)
            httpRequest.append("null\r\n");
        else {
            AppUtil.appendHeaderValue(0, httpRequest);
            httpRequest.append("\r\n");
        }

        httpRequest.append(AppUtil.getHeaderName(1)).append(":");

        if (this.firstAttempt)
            httpRequest.append("null\r\n");
        else {
            AppUtil.appendHeaderValue(1, httpRequest);
            httpRequest.append("\r\n");
        }

        httpRequest.append(AppUtil.getHeaderName(2)).append(":");

        if (this.firstAttempt)
            httpRequest.append("null\r\n");
        else {
            AppUtil.appendHeaderValue(2, httpRequest);
            httpRequest.append("\r\n");
        }

        HttpConnection conn = null;

        try {
            (conn = AppUtil.openConnection(urlBuf.toString())).
                    setRequestMethod("POST");
            DataOutputStream os = conn.openDataOutputStream();
            os.write(httpRequest.toString().getBytes("UTF-8"));

            // A missing Status header counts as 304, which leads to the retry on the first
            // attempt.
            if (conn.getResponseCode() == 200) {
                int status = conn.getHeaderFieldInt("Status", 304);

                if (status == HttpConnection.HTTP_OK) {
                    AppUtil.markFontsUploaded();
                } else if (this.firstAttempt) {
                    // Server wants the full font list: retry with the real values
                    this.firstAttempt = false;
                    // The connection is closed before the recursive call. firstAttempt is already
                    // false, so at most one retry happens.
                    AppUtil.closeQuietly(conn);
                    conn = null;
                    sendFontList();
                }
            }
        }

        catch (Exception localException) {
        }

        finally {
            AppUtil.closeQuietly(conn);
        }
    }

    public final void commandAction(MenuCommand command,
                                    VisibilityAware caller) {
    }

    /**
     * The finally block wakes the waiting upload caller even when sending fails.
     */
    public final void run() {
        try {
            sendFontList();
        } catch (Exception localException) {
        } finally {
            synchronized (lock) {
                lock.notify();
            }
        }
    }
}
