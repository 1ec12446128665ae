/*
 * Checks network reachability on its own thread, which the constructor starts. A GET to
 * AppConfig.serverUrl that returns any response code sets success, and any exception clears it.
 * done is set only after the connection is closed, so a caller polls done before reading success.
 */
import javax.microedition.io.HttpConnection;

final class HttpProbe extends Thread {

    boolean secure;
    boolean done = false;
    boolean success = false;
    private HttpConnection connection = null;

    public HttpProbe(boolean secure) {
        this.secure = secure;
        start();
    }

    @Override
    public final void run() {
        try {
            // 只需要拿到响应码即可判断网络是否可用
            this.connection = AppUtil.openHttpConnection(AppConfig.serverUrl, this.secure);
            this.connection.setRequestMethod(HttpConnection.GET);
            this.connection.getResponseCode();
            this.success = true;
        } catch (Exception e) {
            this.success = false;
        } finally {
            closeConnection();
        }
        done = true;
    }

    private void closeConnection() {
        if (this.connection != null) {
            try {
                this.connection.close();
                this.connection = null;
            } catch (Exception ex) {
            }
        }
    }
}
