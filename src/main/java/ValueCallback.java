/**
 * Single-method callback that receives a new integer value.
 */
public interface ValueCallback {
    void onValueChanged(int value);
}
