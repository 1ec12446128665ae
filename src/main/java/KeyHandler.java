/**
 * Lets an object declare which keys it takes and then handle them.
 */
public interface KeyHandler {

    // 处理前检查按键支持
    boolean isKeySupported(int key);

    // 处理按键
    void onKey(int key);
}
