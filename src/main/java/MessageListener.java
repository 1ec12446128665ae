/**
 * Callback taking a result's title, message, error flag and navigation flag.
 */
public interface MessageListener {
    void onResult(String title, String message, boolean isError, boolean navigate);
}
