/**
 * 画面事件监听器。
 */
public interface ScreenListener {

    void onResume();

    void onPause();

    /**
     * The only callback here that receives an argument, a TransferTask.
     */
    void onEvent(TransferTask task);
}
