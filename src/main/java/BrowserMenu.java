/*
 * Builds the browser's main menu screen. Its MenuCommands are created once into static fields
 * shared by every instance; nine are top-level (Open, Bookmark, Window, Tools, Share, Set,
 * Navigation, Help, Exit), and attachCommands pairs most of the rest with one of them through
 * ScaledGraphics.dispatch. detachCommands undoes those pairs with swapCommand and puts the
 * top-level commands on mainItem, and commandsAttached keeps either step from running twice in a
 * row. onHideHook adds one command per open window and createOptionsMenu removes them again. Key
 * events go through ShortcutKeyHandler before reaching BaseScreen.
 */
import java.util.Vector;

public class BrowserMenu extends BaseScreen {
    public static MenuCommand openCommand;
    public static MenuCommand bookmarkCommand;
    private static MenuCommand windowCommand;
    private static MenuCommand toolsCommand;
    static MenuCommand shareCommand;
    private static MenuCommand setCommand;
    protected static MenuCommand navigationCommand;
    private static MenuCommand helpCommand;
    public static MenuCommand exitCommand;
    public static MenuCommand homeCommand;
    public static MenuCommand searchCommand;
    public static MenuCommand websiteCommand;
    public static MenuCommand historyCommand;
    public static MenuCommand starDrawerCommand;
    public static MenuCommand bookmarkManagerCommand;
    public static MenuCommand bookmarkEntryCommand;
    public static MenuCommand newWindowCommand;
    public static MenuCommand windowListCommand;
    public static MenuCommand windowSwitchCommand;
    public static MenuCommand closeCurrentCommand;
    public static MenuCommand closeAllCommand;
    public static MenuCommand stealthViewCommand;
    public static MenuCommand copyCommand;
    public static MenuCommand clipboardCommand;
    public static MenuCommand downloadManagerCommand;
    public static MenuCommand trafficStatsCommand;
    public static MenuCommand findPageCommand;
    public static MenuCommand clearHistoryCommand;
    public static MenuCommand pageInfoCommand;
    public static MenuCommand cancelFullScreenCommand;
    public static MenuCommand currentPageCommand;
    public static MenuCommand sharePageCommand;
    public static MenuCommand browserCommand;
    public static MenuCommand systemSettingsCommand;
    public static MenuCommand themeCommand;
    public static MenuCommand shortcutKeysCommand;
    public static MenuCommand browseModeCommand;
    public static MenuCommand switchScreenCommand;
    public static MenuCommand refreshCommand;
    public static MenuCommand forwardCommand;
    public static MenuCommand backCommand;
    public static MenuCommand helpHelpCommand;
    public static MenuCommand checkUpdatesCommand;
    public static MenuCommand checkUpdatesCommand2;
    public static MenuCommand aboutCommand;
    public static MenuCommand detectNetworkCommand;
    public static MenuCommand newWindowMenuCommand;
    public static MenuCommand closeCurrentPageCommand;
    public static MenuCommand closeAllPagesCommand;
    public static MenuCommand startPageCommand;
    public static MenuCommand bookmarkMenuCommand;
    public static MenuCommand retreatCommand;
    public static MenuCommand exitMenuCommand;
    public static MenuCommand backMenuCommand;
    public static MenuCommand backAltCommand;
    public static MenuCommand retreatAltCommand;
    public static MenuCommand okCommand;
    public static MenuCommand exitAltCommand;
    public static MenuCommand narrowCommand;
    public static MenuCommand enlargeCommand;
    /**
     * Commands added by onHideHook, one per window; being static, they let any instance remove
     * them, together with activeMenu, from the menu they were added to.
     */
    public static Vector tabCommands = new Vector();
    private static BaseScreen activeMenu = null;
    /**
     * True means the pairs are not in place: attachCommands dispatches them only when true and
     * then clears it, and detachCommands swaps them back only when false and then sets it, so a
     * repeated call of either skips that step.
     */
    private boolean commandsAttached = true;
    /**
     * Set by markPending and not cleared in this class, so once marked, every later onShowHook
     * rebuilds.
     */
    private boolean pendingShow = false;
    /**
     * Set when key 35 is released and kept until ShortcutKeyHandler handles a release, which then
     * stores the time in lastKeyTime.
     */
    private boolean pendingBack = false;

    public BrowserMenu(String title) {
        this(title, null);
    }

    public BrowserMenu(String title, AttributeSet attrs, byte b) {
        this(title, attrs);
    }

    private BrowserMenu(String title, AttributeSet attrs) {
        super(title, attrs, true);
    }

    // 追加一个条目
    public final int addEntry(Item item) {
        return appendEntry(item);
    }

    /**
     * The owner screen is set on the item before it is added, and a repaint is asked for only
     * while shown; the returned index is the count minus one, so the first entry gets 0.
     */
    public int appendEntry(Item item) {
        item.screen = this;
        menu.add(item);
        if (isShown()) requestRepaint();
        return menu.getItemCount() - 1;
    }

    // 添加文本条目
    public final int addItem(String text, AttributeSet attrs) {
        return appendEntry(new TextItem(null, text, attrs));
    }

    public final int addItem(String text) {
        return appendEntry(new TextItem(null, text));
    }

    public final void removeLastEntry() {
        menu.pop();
        if (isShown()) requestRepaint();
    }

    // 之后确保命令对象已创建
    public void recreateKeyHandler() {
        // createCommands returns at once after its first call, so calling it here on every
        // recreation adds little.
        super.recreateKeyHandler();
        createCommands();
    }

    // 销毁菜单
    public void destroy() {
        super.destroy();
    }

    // 创建所有命令对象
    public static void createCommands() {
        // openCommand serves as the created marker: once it exists nothing is rebuilt, so labels
        // chosen here, such as the stealth label from SettingsScreen.tipsShown, keep the values of
        // the first call.
        if (openCommand != null) return;

        openCommand = new MenuCommand("Open", 8, 8);
        bookmarkCommand = new MenuCommand("Bookmark", 8, 8);
        windowCommand = new MenuCommand("Window", 8, 8);
        toolsCommand = new MenuCommand("Tools", 8, 8);
        shareCommand = new MenuCommand("Share", 8, 8);
        setCommand = new MenuCommand("Set", 8, 8);
        navigationCommand = new MenuCommand("Navigation", 8, 8);
        helpCommand = new MenuCommand("Help", 8, 8);
        exitCommand = new MenuCommand("Exit", 8, 8);
        homeCommand = new MenuCommand("Home 0", 8, 8);
        searchCommand = new MenuCommand("Search", 8, 8);
        websiteCommand = new MenuCommand("Website # 2", 8, 8);
        historyCommand = new MenuCommand("History # 4", 8, 8);
        starDrawerCommand = new MenuCommand("Star drawer *", 8, 8);
        bookmarkManagerCommand = new MenuCommand("书签管理 #3", 8, 8);
        bookmarkEntryCommand = new MenuCommand("Bookmark # 5", 8, 8);
        newWindowCommand = new MenuCommand("New window # 6", 8, 8);
        windowListCommand = new MenuCommand("Window List", 8, 8);
        windowSwitchCommand = new MenuCommand("Window Switch 3", 8, 8);
        closeCurrentCommand = new MenuCommand("关闭当前", 8, 8);
        closeAllCommand = new MenuCommand("关闭所有", 8, 8);

        String stealthLabel = SettingsScreen.tipsShown ? "Cancel stealth # 7" : "Stealth View # 7";
        stealthViewCommand = new MenuCommand(stealthLabel, 8, 8);

        copyCommand = new MenuCommand("Copy", 8, 8);
        clipboardCommand = new MenuCommand("Clipboard", 8, 8);
        downloadManagerCommand = new MenuCommand("下载管理", 8, 8);
        trafficStatsCommand = new MenuCommand("Traffic Statistics", 8, 8);
        findPageCommand = new MenuCommand("Find page", 8, 8);
        clearHistoryCommand = new MenuCommand("Clear History", 8, 8);
        pageInfoCommand = new MenuCommand("Page Properties", 8, 8);
        cancelFullScreenCommand = new MenuCommand("Cancel Full Screen", 8, 8);
        currentPageCommand = new MenuCommand("The current page", 8, 8);
        sharePageCommand = new MenuCommand("Share page", 8, 8);
        browserCommand = new MenuCommand("Browser", 8, 8);
        systemSettingsCommand = new MenuCommand("System Settings", 8, 8);
        themeCommand = new MenuCommand("Theme", 8, 8);
        shortcutKeysCommand = new MenuCommand("Shortcut keys", 8, 8);
        browseModeCommand = new MenuCommand("Browse mode", 8, 8);
        switchScreenCommand = new MenuCommand("Switch screen", 8, 8);
        refreshCommand = new MenuCommand("Refresh 1", 8, 8);
        forwardCommand = new MenuCommand("Forward # 0", 8, 8);
        backCommand = new MenuCommand("Back 7", 8, 8);
        helpHelpCommand = new MenuCommand("Help Help", 8, 8);
        checkUpdatesCommand = new MenuCommand("Check for updates", 8, 8);
        checkUpdatesCommand2 = new MenuCommand("Check for updates", 8, 8);
        aboutCommand = new MenuCommand("关于", 8, 8);
        // Created only when detection is disabled; attachCommands and detachCommands test the same
        // AppUtil.isDetectEnabled() condition before using it.
        if (!AppUtil.isDetectEnabled()) {
            detectNetworkCommand = new MenuCommand("Detect network", 8, 8);
        }
        newWindowMenuCommand = new MenuCommand("New window", 8, 8);
        new MenuCommand("Feedback", 8, 8);
        closeCurrentPageCommand = new MenuCommand("关闭当前页", 8, 8);
        closeAllPagesCommand = new MenuCommand("关闭全部", 8, 8);
        startPageCommand = new MenuCommand("Start Page", 8, 8);
        bookmarkMenuCommand = new MenuCommand("Bookmark", 8, 9);
        exitMenuCommand = new MenuCommand("Exit", 7, 10);
        backMenuCommand = new MenuCommand("Back", 2, 9);
        retreatCommand = new MenuCommand("Retreat", 2, 8);
        backAltCommand = new MenuCommand("Back", 2, 8);
        retreatAltCommand = new MenuCommand("Retreat", 2, 9);
        narrowCommand = new MenuCommand("Narrow", 2, 6);
        enlargeCommand = new MenuCommand("Enlarge", 4, -1);
        okCommand = new MenuCommand("OK", 4, 8);
        exitAltCommand = new MenuCommand("Exit", 2, 8);
    }

    // 根据当前窗口数量添加窗口切换命令
    public void onHideHook() {
        mainItem.menuList.applyStyle(AppUtil.styles[67]);
        if (!isUpperFocused()) {
            detachCommands();
        }
        addCommand2(closeCurrentPageCommand);
        addCommand2(closeAllPagesCommand);
        addCommand2(bookmarkMenuCommand);
        createOptionsMenu();
        int windowCount = AppUtil.windowManager.getItemCount();
        if (windowCount >= 2) {
            // Set before the loop so the next createOptionsMenu removes these commands from this
            // menu.
            activeMenu = this;
            for (int i = 0; i < windowCount; i++) {
                String label;
                if (AppUtil.windowManager.getScreenAt(i) instanceof BrowserPage2) {
                    label = "Start Page";
                } else {
                    label = AppUtil.windowManager.getItemText(i);
                }
                MenuCommand tabCmd = new MenuCommand(label, 8, i + 10);
                addCommand2(tabCmd);
                tabCommands.addElement(tabCmd);
            }
        }
    }

    // 移除所有标签页命令
    private static void createOptionsMenu() {
        if (activeMenu != null) {
            for (int i = 0; i < tabCommands.size(); i++) {
                activeMenu.removeCommand2((MenuCommand)tabCommands.elementAt(i));
            }
        }
        tabCommands.removeAllElements();
    }

    // 标记需要在 onShowHook 中重建命令
    public final void markPending() {
        pendingShow = true;
    }

    // 已标记时重建菜单命令
    public void onShowHook() {
        if (!pendingShow) return;
        mainItem.menuList.applyStyle(AppUtil.styles[65]);
        mainItem.addCommand(closeCurrentPageCommand);
        mainItem.addCommand(closeAllPagesCommand);
        mainItem.addCommand(bookmarkMenuCommand);
        createOptionsMenu();
        if (AppUtil.menuOnly) {
            detachCommands();
        } else {
            attachCommands();
        }
    }

    // 附加所有命令到菜单
    public void attachCommands() {
        addCommand2(openCommand);
        addCommand2(bookmarkCommand);
        addCommand2(windowCommand);
        addCommand2(toolsCommand);
        addCommand2(shareCommand);
        addCommand2(setCommand);
        addCommand2(navigationCommand);
        addCommand2(helpCommand);
        addCommand2(exitCommand);
        if (commandsAttached) {
            ScaledGraphics.dispatch(homeCommand, openCommand, this);
            ScaledGraphics.dispatch(websiteCommand, openCommand, this);
            ScaledGraphics.dispatch(searchCommand, openCommand, this);
            ScaledGraphics.dispatch(historyCommand, openCommand, this);
            ScaledGraphics.dispatch(starDrawerCommand, openCommand, this);
            ScaledGraphics.dispatch(bookmarkEntryCommand, bookmarkCommand, this);
            ScaledGraphics.dispatch(bookmarkManagerCommand, bookmarkCommand, this);
            ScaledGraphics.dispatch(newWindowCommand, windowCommand, this);
            ScaledGraphics.dispatch(windowListCommand, windowCommand, this);
            ScaledGraphics.dispatch(windowSwitchCommand, windowCommand, this);
            ScaledGraphics.dispatch(closeCurrentCommand, windowCommand, this);
            ScaledGraphics.dispatch(closeAllCommand, windowCommand, this);
            ScaledGraphics.dispatch(copyCommand, toolsCommand, this);
            ScaledGraphics.dispatch(clipboardCommand, toolsCommand, this);
            ScaledGraphics.dispatch(stealthViewCommand, toolsCommand, this);
            ScaledGraphics.dispatch(downloadManagerCommand, toolsCommand, this);
            ScaledGraphics.dispatch(trafficStatsCommand, toolsCommand, this);
            ScaledGraphics.dispatch(findPageCommand, toolsCommand, this);
            ScaledGraphics.dispatch(clearHistoryCommand, toolsCommand, this);
            ScaledGraphics.dispatch(pageInfoCommand, toolsCommand, this);
            ScaledGraphics.dispatch(currentPageCommand, shareCommand, this);
            ScaledGraphics.dispatch(browserCommand, shareCommand, this);
            ScaledGraphics.dispatch(systemSettingsCommand, setCommand, this);
            ScaledGraphics.dispatch(themeCommand, setCommand, this);
            ScaledGraphics.dispatch(shortcutKeysCommand, setCommand, this);
            ScaledGraphics.dispatch(refreshCommand, navigationCommand, this);
            ScaledGraphics.dispatch(forwardCommand, navigationCommand, this);
            ScaledGraphics.dispatch(backCommand, navigationCommand, this);
            ScaledGraphics.dispatch(helpHelpCommand, helpCommand, this);
            ScaledGraphics.dispatch(checkUpdatesCommand, helpCommand, this);
            if (!AppUtil.isDetectEnabled()) {
                ScaledGraphics.dispatch(detectNetworkCommand, helpCommand, this);
            }
            ScaledGraphics.dispatch(aboutCommand, helpCommand, this);
            commandsAttached = false;
        }
    }

    // 分离所有顶层命令，将子命令移到主菜单
    public void detachCommands() {
        mainItem.addCommand(closeCurrentPageCommand);
        mainItem.addCommand(closeAllPagesCommand);
        mainItem.addCommand(bookmarkMenuCommand);
        if (!commandsAttached) {
            swapCommand(homeCommand, openCommand);
            swapCommand(websiteCommand, openCommand);
            swapCommand(searchCommand, openCommand);
            swapCommand(historyCommand, openCommand);
            swapCommand(starDrawerCommand, openCommand);
            swapCommand(bookmarkManagerCommand, bookmarkCommand);
            swapCommand(bookmarkEntryCommand, bookmarkCommand);
            swapCommand(newWindowCommand, windowCommand);
            swapCommand(windowListCommand, windowCommand);
            swapCommand(windowSwitchCommand, windowCommand);
            swapCommand(closeCurrentCommand, windowCommand);
            swapCommand(closeAllCommand, windowCommand);
            swapCommand(stealthViewCommand, toolsCommand);
            swapCommand(copyCommand, toolsCommand);
            swapCommand(clipboardCommand, toolsCommand);
            swapCommand(downloadManagerCommand, toolsCommand);
            swapCommand(trafficStatsCommand, toolsCommand);
            swapCommand(findPageCommand, toolsCommand);
            swapCommand(clearHistoryCommand, toolsCommand);
            swapCommand(pageInfoCommand, toolsCommand);
            swapCommand(currentPageCommand, shareCommand);
            swapCommand(browserCommand, shareCommand);
            swapCommand(systemSettingsCommand, setCommand);
            swapCommand(themeCommand, setCommand);
            swapCommand(shortcutKeysCommand, setCommand);
            swapCommand(refreshCommand, navigationCommand);
            swapCommand(forwardCommand, navigationCommand);
            swapCommand(backCommand, navigationCommand);
            swapCommand(helpHelpCommand, helpCommand);
            swapCommand(checkUpdatesCommand, helpCommand);
            swapCommand(aboutCommand, helpCommand);
            if (!AppUtil.isDetectEnabled()) {
                swapCommand(detectNetworkCommand, helpCommand);
            }
            commandsAttached = true;
        }
        mainItem.addCommand(openCommand);
        mainItem.addCommand(bookmarkCommand);
        mainItem.addCommand(windowCommand);
        mainItem.addCommand(toolsCommand);
        mainItem.addCommand(shareCommand);
        mainItem.addCommand(setCommand);
        mainItem.addCommand(navigationCommand);
        mainItem.addCommand(helpCommand);
        mainItem.addCommand(exitCommand);
    }

    // 按键处理
    public int onKeyPressed(int key) {
        if (!AppUtil.numericOnly && key == 35) return 1;
        int action;
        if ((action = ShortcutKeyHandler.getInstance().handleKey(key)) == -999) {
            return 1;
        } else {
            if (action != 0) {
                return super.onKeyPressed(action);
            } else {
                return super.onKeyPressed(key);
            }
        }
    }

    /**
     * When dispatchKey returns 1 the release is consumed: bits 0, 1 and 8 of dirtyFlags are set
     * (0x103) and pendingBack is cleared. Any other nonzero result replaces the key for
     * BaseScreen, and 0 passes the original.
     */
    public int onKeyReleased(int key) {
        if (key == 35) pendingBack = true;
        int ret;
        if ((ret = ShortcutKeyHandler.getInstance().dispatchKey(key)) == 1) {
            if (pendingBack) ShortcutKeyHandler.lastKeyTime = System.currentTimeMillis();
            pendingBack = false;
            dirtyFlags = dirtyFlags | 0x103;
            return 1;
        } else {
            return ret != 0 ? super.onKeyReleased(ret) : super.onKeyReleased(key);
        }
    }

    /**
     * Repeats are remapped by the static handleKeyRelease in the same way: a nonzero result
     * replaces the key, and 0 keeps it.
     */
    public int onKeyRepeated(int key) {
        ShortcutKeyHandler.getInstance();
        int action;
        if ((action = ShortcutKeyHandler.handleKeyRelease(key)) != 0) {
            return super.onKeyRepeated(action);
        } else {
            return super.onKeyRepeated(key);
        }
    }
}
