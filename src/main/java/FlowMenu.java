// 流量统计菜单，显示本次/累计流量用量
public final class FlowMenu extends BrowserMenu implements ActionListener, CommandListener2 {

    public static int flowKb = 0;
    private static long flowBaseKb = 0L;

    private MenuCommand flowBackCommand = new MenuCommand("Back", 2, 1);
    private Container flowList = new Container(false);
    private ActionHost flowListener = null;

    /**
     * Both lines are computed once here, so later changes to flowKb or the base do not update an
     * open menu; the divisions truncate, so 5000 shows as 4K.
     */
    public FlowMenu(String title, AttributeSet attrs) {
        super(title, attrs, (byte)0);
        addCommand2(flowBackCommand);
        setCommandListener(this);
        addEntry(flowList);
        FlowMenu self = this;
        TextItem currentLine = new TextItem(null, "The use of flow:" + String.valueOf(flowKb / 1024) + "K", AppUtil.styles[210]);
        self.flowList.add(currentLine);
        TextItem totalLine = new TextItem(null, "Using a total flow:" + String.valueOf(totalFlow() / 1024L) + "K", AppUtil.styles[210]);
        self.flowList.add(totalLine);
    }

    // 设置返回时的跳转目标
    public final void setFlowListener(ActionHost listener) {
        flowListener = listener;
    }

    /**
     * Only the back command acts, and only after setFlowListener; it shows that target through
     * ScreenNavigator.
     */
    public final void commandAction(MenuCommand cmd, VisibilityAware displayable) {
        if (flowBackCommand == cmd && flowListener != null) {
            ScreenNavigator.setCurrent(flowListener);
        }
    }

    // 设置流量基线
    public static void setFlowBase(long baseKb) {
        flowBaseKb = baseKb;
    }

    // 计算总流量
    public static long totalFlow() {
        // flowKb is widened to long before the base is added.
        return flowKb + flowBaseKb;
    }

    public final void destroy() {
        // The references are dropped before the superclass cleanup runs.
        flowList = null;
        flowBackCommand = null;
        super.destroy();
    }

    public final void onCommand(MenuCommand cmd, Item item) {
    }
}
