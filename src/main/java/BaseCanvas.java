/*
 * Base for screens drawn on the shared GameCanvas singleton. Key callbacks have their codes
 * normalized and pointer callbacks are tracked before overridable hooks run, and the hooks' return
 * values are discarded. A single touch gesture is kept in static fields shared by all instances,
 * so press, drag and release are judged against the canvas that took the press. Each screen's
 * command list and title go to the GameCanvas in showScreen, and its commands leave in hideScreen;
 * later edits reach the canvas at once only while shown.
 */
import javax.microedition.lcdui.Graphics;

// 屏幕基类，处理按键、触摸事件以及命令和标题的管理
public abstract class BaseCanvas implements VisibilityAware {
    /** 是否已显示 */
    boolean shown;

    /**
     * The canvas that took the latest press; drags are delivered, and the handled release path is
     * taken, only on that canvas.
     */
    private static BaseCanvas current;
    private CommandListener2 listener;

    /**
     * Created by the first addCommand2; removeCommand2 nulls each freed slot, so the loops over
     * elements stop at the first null.
     */
    private ObjectList2 commands;
    private String title;
    /** 指针状态：0 按下，1 拖动，2 抬起 */
    public static int state = 2;
    /** 最后一次按下时间 */
    public static long lastPressTime;
    /** 指针按下的 X 坐标 */
    public static int pointerX;
    /** 指针按下的 Y 坐标 */
    public static int pointerY;

    public static ProgressBar display;
    /** 是否正在等待按下调度 */
    public static boolean pressPending = false;
    /** 触摸按下是否已处理 */
    public static boolean pressHandled = false;
    /** 是否发生拖动 */
    public static boolean dragged = false;
    /** 拖动判定阈值 */
    private int dragThresholdX = 5;
    private int dragThresholdY = 10;

    public static int getKeyCode(int keycode) {
        return GameCanvas.getInstance().getKeyCode(keycode);
    }

    public static String getKeyName(int keycode) {
        return GameCanvas.getInstance().getKeyName(keycode);
    }

    public static int getGameAction(int keycode) {
        return GameCanvas.getInstance().getGameAction(keycode);
    }

    public void showDisplay() {
        try {
            GameCanvas.setFullScreen(true);
        } catch (Exception ignored) {}
    }

    public int onKeyPressed(int keycode) {
        return 0;
    }

    /**
     * A key press dispatched here first clears and drops any open dialog menu.
     */
    protected void dispatchKeyPressed(int keycode) {
        if (BaseScreen.dialogMenu != null) {
            BaseScreen.dialogMenu.clear();
            BaseScreen.dialogMenu = null;
        }
        onKeyPressed(GameCanvas.normalizeKeyCode(keycode));
    }

    public int onKeyRepeated(int keycode) {
        return 0;
    }

    protected void dispatchKeyRepeated(int keycode) {
        onKeyRepeated(GameCanvas.normalizeKeyCode(keycode));
    }

    public int onKeyReleased(int keycode) {
        return 0;
    }

    protected void dispatchKeyReleased(int keycode) {
        onKeyReleased(GameCanvas.normalizeKeyCode(keycode));
    }

    protected int onPointerPressed(int x, int y) {
        return 0;
    }

    /**
     * Position, time and state are recorded before both hooks run, so both see this press;
     * handlePress's answer is stored to choose the release path.
     */
    protected void pointerPressed(int x, int y) {
        current = this;
        state = 0;
        lastPressTime = System.currentTimeMillis();
        pointerX = x;
        pointerY = y;
        onPointerPressed(x, y);
        pressHandled = handlePress(x, y);
    }

    public boolean handlePress(int x, int y) {
        return false;
    }

    public void onPointerReleased(int x, int y) {
    }

    protected int pointerReleased(int x, int y) {
        return 0;
    }

    /**
     * wasPending is read first because the flag is cleared here and also by any drag past the
     * threshold. onPointerReleased runs only when this canvas took the press, no drag cancelled
     * it, handlePress returned true, and the active screen is a DownloadManager or this is a
     * ListEditorScreen. Every other release goes to pointerReleased, sets all bits of dirtyFlags
     * and clears dragged.
     */
    protected void dispatchPointerReleased(int x, int y) {
        state = 2;
        boolean wasPending = pressPending;
        pressPending = false;
        if (current == this && wasPending && pressHandled
            && (AppUtil.windowManager.activeScreen instanceof DownloadManager || this instanceof ListEditorScreen)) {
            onPointerReleased(x, y);
        } else {
            pointerReleased(x, y);
            BaseScreen.dirtyFlags = -1;
            dragged = false;
        }
    }

    protected int onPointerDragged(int x, int y) {
        return 0;
    }

    /**
     * Distance is measured from the press point, which changes only on press: after a press at
     * (100,100), a move to (104,109) does nothing, while (105,100) or (100,110) starts a drag. The
     * first such move cancels a pending press and repaints; onPointerDragged also needs
     * AppUtil.dragLocked to be false.
     */
    protected void pointerDragged(int x, int y) {
        if (x - pointerX >= this.dragThresholdX
            || x - pointerX <= -this.dragThresholdX
            || y - pointerY >= this.dragThresholdY
            || y - pointerY <= -this.dragThresholdY) {
            dragged = true;
            state = 1;
            if (pressPending) {
                pressPending = false;
                requestRepaint();
            }
            if (current == this) {
                if (!AppUtil.dragLocked) {
                    onPointerDragged(x, y);
                }
            }
        }
    }

    public static void requestRepaint() {
        GameCanvas canvas = GameCanvas.getInstance();
        if (canvas != null) {
            canvas.requestRepaint();
        }
    }

    public static void flushRepaints() {
        GameCanvas.getInstance().serviceRepaints();
    }

    /**
     * Full-screen mode is left only when a command list exists, and a null title leaves the canvas
     * title as it was. shown is set before onShow, so the hook already sees isShown() true.
     */
    protected final void showScreen() {
        if (commands != null) {
            Object[] elements = commands.elements;
            GameCanvas gc = GameCanvas.getInstance();
            gc.setFullScreenMode(false);
            for (int i = 0; i < elements.length; i++) {
                MenuCommand cmd = (MenuCommand)elements[i];
                if (cmd == null) {
                    break;
                }
                gc.addCommand(cmd);
            }
            gc.setCommandHandler(this.listener);
        }

        if (this.title != null) {
            GameCanvas.getInstance().setTitle(this.title);
        }

        this.shown = true;
        this.onShow();
    }

    /**
     * Commands also listed by GameCanvas.gameScreen stay on the canvas; the title and command
     * handler are left in place.
     */
    protected final void hideScreen() {
        if (commands != null) {
            Object[] elements = commands.elements;
            GameCanvas gc = GameCanvas.getInstance();
            BaseCanvas cur = GameCanvas.gameScreen;
            for (int i = 0; i < elements.length; i++) {
                MenuCommand cmd = (MenuCommand)elements[i];
                if (cmd == null) {
                    break;
                }
                boolean skip = false;
                if (cur != null && cur.commands != null) {
                    skip = cur.commands.contains(cmd);
                }
                if (!skip) {
                    gc.removeCommand(cmd);
                }
            }
        }

        this.shown = false;
        this.onHide();
    }

    protected final void dismiss() {
        this.hideScreen();
    }

    /** 显示时回调 */
    protected void onShow() {
    }

    /** 隐藏时回调 */
    protected void onHide() {
    }

    protected abstract void paint(Graphics g);

    /** 尺寸变化时回调 */
    public void sizeChanged(int width, int height) {
    }

    public boolean isShown() {
        return this.shown;
    }

    public static int getDisplayWidth() {
        return GameCanvas.getScreenWidth();
    }

    /**
     * A screen that ever had a command gets GameCanvas.fullHeight even after removing them all,
     * since the list is never reset to null.
     */
    public final int getDisplayHeight() {
        if (this.commands != null) {
            return GameCanvas.fullHeight;
        } else {
            return GameCanvas.getScreenHeight();
        }
    }

    public void setCommandListener(CommandListener2 listener) {
        this.listener = listener;
    }

    public CommandListener2 getCommandListener() {
        return this.listener;
    }

    /**
     * A duplicate is still appended, but the canvas gets the command only the first time and only
     * while shown; a hidden screen's commands go out on the next showScreen.
     */
    public void addCommand2(MenuCommand cmd) {
        if (this.commands == null) {
            this.commands = new ObjectList2((byte) 0);
        }

        boolean needUpdate = !this.commands.contains(cmd);
        this.commands.add(cmd);
        if (needUpdate && this.shown) {
            GameCanvas.getInstance().addCommand(cmd);
        }
    }

    /**
     * Removes the first entry that is the same object and shifts later ones down. A null command
     * throws only when a list exists. The canvas drops the command only once no copy remains:
     * removing A from [A, B, A] leaves [B, A], so A stays shown.
     */
    public void removeCommand2(MenuCommand cmd) {
        if (this.commands == null) {
            return;
        }

        ObjectList2 container = this.commands;
        Object element = cmd;
        if (element != null) {
            int index = -1;
            for (int i = 0; i < container.size; i++) {
                if (container.elements[i] == element) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                for (int i = index + 1; i < container.size; i++) {
                    container.elements[i - 1] = container.elements[i];
                }

                container.size--;
                container.elements[container.size] = null;
            }
        } else {
            throw new RuntimeException();
        }

        if (this.shown && !this.commands.contains(cmd)) {
            GameCanvas.getInstance().removeCommand(cmd);
        }
    }

    public void setTitle2(String title) {
        this.title = title;
        if (this.shown) {
            GameCanvas.getInstance().setTitle(title);
        }
    }

    public String getTitle() {
        return this.title;
    }
}
