/**
 * 带默认命令和标题项的画面基类。
 *
 * <p>没有其他命令时显示默认命令；显示时把标题转为菜单中的标题项。</p>
 */
public class ListScreen2 extends BaseScreen implements CommandListener2 {

    /**
     * Shown whenever no command added through addCommand2 remains; it is also the command fired
     * when the timeout runs out.
     */
    private static MenuCommand defaultCommand2 = AppUtil.backCommand;
    // 自动返回的超时时间（-2 = 无超时）
    private int timeoutState = -2;
    /**
     * Time of the last onShow, from which the timeout is measured.
     */
    private long lastTime;
    private AnimatedImageItem pendingItem;
    /**
     * Screen that commandAction switches back to, remembered by onShow.
     */
    protected VisibilityAware pendingAction;
    /**
     * Commands added through addCommand2 minus those removed; at zero, the default command is
     * restored.
     */
    private int nestDepth;

    /**
     * 创建 ListScreen2 实例。
     *
     * @param title 未使用
     * @param registrar 属性注册表
     * @param installPrefix 保留参数，未使用
     */
    public ListScreen2(String title, AttributeSet registrar, byte installPrefix) {
        // The title and installPrefix are dropped, so the screen always starts untitled.
        this(null, registrar);
    }

    /**
     * 创建 ListScreen2 实例。
     *
     * @param title 画面标题
     * @param registrar 注册表
     */
    private ListScreen2(String title, AttributeSet registrar) {
        super(title, registrar, true);
        super.addCommand2(defaultCommand2);
        super.setCommandListener(this);
    }

    /**
     * E.g. after the constructor adds the default, the first addCommand2 removes it and sets
     * nestDepth to 1; a second one also cancels any timeout.
     */
    public final void addCommand2(MenuCommand command) {
        super.removeCommand2(defaultCommand2);
        super.addCommand2(command);
        this.nestDepth++;
        if (this.nestDepth > 1) {
            this.timeoutState = -2;
        }
    }

    public final void removeCommand2(MenuCommand command) {
        super.removeCommand2(command);

        this.nestDepth--;
        if (this.nestDepth == 0) {
            super.addCommand2(defaultCommand2);
        }
    }

    public final void setCommandListener(CommandListener2 l) {
        if (l == null) {
            super.setCommandListener(this);
            return;
        }
        super.setCommandListener(l);
    }

    /**
     * 取消自动超时。
     */
    public final void refreshLayout() {
        this.timeoutState = -2;
    }

    /**
     * @see Tickable#update(long, Bounds)
     * @param currentTime 当前时间（毫秒）
     * @param reusableBounds 可复用的边界对象（避免分配）
     */
    public void update(long currentTime, Bounds reusableBounds) {
        super.update(currentTime, reusableBounds);

        if (this.pendingItem != null) {
            this.pendingItem.update(currentTime, reusableBounds);
        }

        // 检测计时器是否过期，若过期则自动执行默认命令
        if ((this.timeoutState != -2) && (currentTime - this.lastTime > this.timeoutState)) {
            this.commandAction(defaultCommand2, this);
        }
    }

    /**
     * 处理命令动作。
     * @param command   触发的命令
     * @param displayable 触发命令的目标
     */
    public void commandAction(MenuCommand command, VisibilityAware displayable) {
        if (this.pendingAction == null) {
            // 静默地忽略动作
            return;
        }
        // Cleared before switching, so a second command does nothing until onShow records a screen
        // again.
        VisibilityAware action = this.pendingAction;
        this.pendingAction = null;
        ScreenNavigator.setCurrent((ActionHost) action);
    }

    /**
     * 从 AttributeSet 加载属性。
     *
     * @param registrar 注册表，可为 null
     */
    public final void setStyle(AttributeSet registrar) {
        super.setStyle(registrar);
    }

    /**
     * @see BaseScreen#onShow()
     */
    public final void onShow() {
        this.lastTime = System.currentTimeMillis();
        // On the first show with a title, the title moves into an AnimatedImageItem in the menu
        // and the screen title is cleared, so later shows skip this step.
        if (this.pendingItem == null && this.getTitle() != null) {
            String text = this.getTitle();
            ListScreen2 bs = this;
            if (bs.pendingItem == null) {
                bs.pendingItem = new AnimatedImageItem(text, null);
                bs.pendingItem.state = 0;
                bs.menu.add((Item) bs.pendingItem);
            }
            bs.pendingItem.setText(text);
            this.setTitle2((String) null);
        }
        if (pendingAction == null) {
            // Remembers the screen shown before this one as the return target, unless it is this
            // screen or none, and keeps any target already set.
            VisibilityAware prev = GameCanvas.getCurrentScreen();
            if (prev != this && prev != null) {
                pendingAction = prev;
            }
        }
        super.onShow();
    }
}
