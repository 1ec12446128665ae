/*
 * Lets the user pick a download directory, starting from the depth and path saved in
 * SettingsScreen. recreateKeyHandler fills the menu: at depth 0 with the Pictures, Video and Music
 * shortcuts and the file system roots, and deeper with buttons to select the current directory and
 * go back, plus the subdirectories of currentPath. Opening an entry only changes depth and
 * currentPath and sets pendingNavigate; the next update() clears the menu with destroy and
 * rebuilds it, and commands are ignored until then. A choice goes through finishSelection to a
 * DownloadDialog or SettingsScreen, after which currentScreen is shown.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * 文件目录浏览器，用于选择下载目录。
 *
 * <p>以 ImageTabBar 渲染目录列表。深度 0 列出文件系统根目录
 * 以及特殊入口（图片/视频/音乐），更深的层级列出当前路径下的子目录。</p>
 */
public final class DirectoryBrowser extends ListScreen2 implements ActionListener, Runnable {

    private MenuCommand selectCommand = new MenuCommand("Select", 4, 1);
    private MenuCommand cancelCommand = new MenuCommand("Cancel", 2, 1);
    private MenuCommand openCommand = new MenuCommand("Open", 4, 1);
    private ImageTabBar listView = null;
    /**
     * 目录树当前深度。0=根级。
     */
    int depth;
    /**
     * 当前选中的路径。
     */
    String currentPath;
    /**
     * 选择完成或取消后返回的界面。
     */
    BaseScreen currentScreen;
    /**
     * 下钻导航标志，在下一帧 update() 中执行。
     */
    boolean pendingNavigate;
    private TextItem rootMenu;
    /**
     * Cache for canUseFileSystem; null means not yet computed.
     */
    private static Boolean rootAllowed = null;

    /**
     * Computed on the first call and then cached: true only when the device is neither restricted
     * nor sandboxed. When false, selecting a directory needs depth 1 or more.
     */
    private static boolean canUseFileSystem() {
        if (rootAllowed == null) {
            rootAllowed = new Boolean(!AppUtil.isRestrictedDevice() && !AppUtil.isSandboxedDevice());
        }
        return rootAllowed.booleanValue();
    }

    public final void update(long currentTime, Bounds reusableBounds) {
        if (pendingNavigate) {
            // 按新的深度/路径重建列表
            this.destroy();
            this.recreateKeyHandler();
            this.pendingNavigate = false;
        }
        super.update(currentTime, reusableBounds);
    }

    /**
     * 创建文件浏览器屏幕（无注册）。
     */
    public DirectoryBrowser() {
        this(null);
    }

    /**
     * 创建 DirectoryBrowser 实例。
     *
     * @param registrar 注册表（可为 null）
     */
    public DirectoryBrowser(AttributeSet registrar) {
        super(null, registrar, (byte) 0);
        hideTitle();
        // Through ListScreen2.addCommand2, this replaces the default back command with Cancel.
        this.addCommand2(cancelCommand);
        this.depth = SettingsScreen.savedDownloadIndex;
        this.currentPath = SettingsScreen.savedDownloadPath;
        this.rootMenu = null; // 顶部菜单按钮 - 延迟创建

        // Created once and reused; destroy only clears its tabs between rebuilds.
        this.listView = new ImageTabBar("", AppUtil.styles[130]);
    }

    /**
     * 重建菜单含目录列表。可安全重复调用以刷新当前深度/路径的视图。
     */
    public final void recreateKeyHandler() {
        // The heading is made once, but it is added again on every rebuild because destroy clears
        // the menu bar.
        if (this.rootMenu == null) {
            this.rootMenu = new TextItem(null, "Select download directory", AppUtil.styles[230]);
            this.rootMenu.setAlign(0);
        }
        this.getMenuBar().add(this.rootMenu);
        if (this.depth == 0) {
            // 根级：显示根目录 + 特殊文件夹（图片、视频、音乐）
            this.listView.setLabelText("The root directory from the following options:");
            this.getMenuBar().add(this.listView);
            // Index 1 is listView, right after the heading at index 0.
            this.getMenuBar().setSelectedIndex(1);

            // 添加特殊文件夹
            this.addShortcut("Pictures");
            this.addShortcut("Video");
            this.addShortcut("Music");

            // 尝试列出文件系统根目录
            try {
                Enumeration roots = FileSystemRegistry.listRoots();

                while (roots.hasMoreElements()) {
                    String mount = (String) roots.nextElement();
                    String mountPath = mount;

                    String filePrefix = mount;

                    // 只接受由字母、数字、空格和路径分隔符组成的根名称
                    boolean badSyntax = true;
                    if (filePrefix != null && filePrefix.length() != 0) {
                        int len = filePrefix.length();
                        boolean ok = true;
                        for (int c = 0; c < len; c++) {
                            char ch = filePrefix.charAt(c);
                            if (ch != '/' && ch != ':' && ch != '\\' && ch != ' '
                                    && (ch < 'a' || ch > 'z')
                                    && (ch < 'A' || ch > 'Z')
                                    && (ch < '0' || ch > '9')) {
                                ok = false;
                            }
                        }
                        badSyntax = !ok;
                    }

                    if (!badSyntax) {
                        Item msg = this.listView.addTab(mountPath, null, null);
                        msg.setCommand(openCommand, false);
                        msg.setHandler((ActionListener) this);
                        msg.applyStyle(AppUtil.styles[132]);
                    }
                }
            } catch (SecurityException e) {
            }

            // 默认选中第一个标签项
            if (this.listView.getItemCount() > 0) {
                this.listView.focusItem(0, this.listView.getItem(0), 0, true);
            }

            // 将与当前路径同名的标签项设为焦点
            int listSize = this.listView.getItemCount();
            for (int i = 0; i < listSize; i++) {
                Item tab = this.listView.getItem(i);
                if (tab instanceof AnimatedImageItem) {
                    String tabName = ((AnimatedImageItem) tab).getText();
                    if (tabName != null && tabName.equals(this.currentPath)) {
                        this.listView.focusItem(i, tab, 0, true);
                        break;
                    }
                }
            }

            // 重置至根路径（下次下钻将从此处开始）
            this.currentPath = "/";
        } else {
            // With file system access, the current-directory button appears from depth 1; without
            // it, from depth 2.
            int minDepth = canUseFileSystem() ? 0 : 1;
            if (this.depth > minDepth) {
                // 为当前路径添加选择菜单按钮
                TextItem currentPathButton = new TextItem(null, "Selected directory (" + this.currentPath + ")", 2);
                currentPathButton.setStyleId(AppUtil.styles[132]);
                currentPathButton.setCommand(openCommand, false);
                currentPathButton.setActionListener((ActionListener) this);
                this.getMenuBar().add(currentPathButton);
            }

            // 添加返回按钮
            TextItem backButton = new TextItem(null, "Back to parent directory", 2);
            backButton.setStyleId(AppUtil.styles[132]);
            backButton.setCommand(openCommand, false);
            backButton.setActionListener((ActionListener) this);
            this.getMenuBar().add(backButton);

            this.listView.setLabelText(this.currentPath);
            this.getMenuBar().add(this.listView);

            FileConnection fc = null;
            Enumeration files = null;

            try {

                // 打开目录连接
                fc = (FileConnection) Connector.open("file://" + this.currentPath);

                // 获取文件列表
                files = fc.list("*", true);
            } catch (SecurityException s) {
            } catch (Exception e) {
            } finally {
                AppUtil.closeQuietly(fc);
            }

            // 遍历并添加到列表
            if (files != null) {
                while (files.hasMoreElements()) {
                    String dir = (String) files.nextElement();
                    // 只显示目录，不显示文件
                    if (dir.endsWith("/")) {
                        Item filesSubDirectory = this.listView.addTab(dir, null, null);
                        filesSubDirectory.setCommand(openCommand, false);
                        filesSubDirectory.setHandler((ActionListener) this);
                        filesSubDirectory.applyStyle(AppUtil.styles[132]);
                    }
                }
            }
        }

        // 达到可选择的深度时将选择命令添加至命令栏
        int rootLevel = canUseFileSystem() ? 0 : 1;
        if (this.depth >= rootLevel) {
            this.addCommand2(this.selectCommand);
        }
    }

    /**
     * 释放 MenuBar 项以降低内存占用。
     * 在重建目录列表前调用。
     */
    public final void destroy() {
        this.removeCommand2(this.selectCommand);
        if (this.listView != null) {
            this.listView.clear();
        }
        this.getMenuBar().clear();
    }

    /**
     * 处理命令动作。
     *
     * @param command   触发的命令
     * @param displayable 触发命令的目标
     */
    public final void commandAction(MenuCommand command, VisibilityAware displayable) {
        // While a rebuild is pending, the current items are about to be discarded, so commands are
        // dropped.
        if (this.pendingNavigate) {
            return;
        }
        // 获得选择
        if (command == this.selectCommand) {
            Item item = this.getMenuBar().focusedItem;
            if (item instanceof TextItem) {
                // 视为按下打开按钮
                this.onCommand(this.openCommand, item);
                return;
            }
            // 检查选中目录项
            item = this.listView.focusedItem;
            if (this.listView.focused && item instanceof AnimatedImageItem) {
                AnimatedImageItem fileItem = (AnimatedImageItem) item;
                // 特殊情况：
                if (this.depth == 0) {
                    // 选中了快捷方式
                    String entry = fileItem.getText();
                    // At depth 0 a shortcut returns Integer.MAX_VALUE as the depth, with its name
                    // as the path; these tests compare references with the literals given to
                    // addShortcut.
                    if ("Pictures" == entry || "Video" == entry || "Music" == entry) {
                        this.finishSelection(Integer.MAX_VALUE, entry);
                        return;
                    }
                }

                // 将当前路径设置为所选项
                this.finishSelection(this.depth + 1, this.currentPath + fileItem.getText());
            }
            return;
        }

        // 取消选择
        if (command == this.cancelCommand) {
            // 检查可能需要切换回的父级屏幕
            if (this.currentScreen instanceof DownloadDialog) {
                DownloadDialog dialog = (DownloadDialog) this.currentScreen;
                DownloadManager2.showScreen(dialog.returnScreen);
            }

            // 返回正确的屏幕
            DownloadManager2.showScreen(this.currentScreen);
            return;
        }
    }

    /**
     * 处理命令选择。
     *
     * @param command  选中的命令
     * @param item 提供命令的项
     */
    public final void onCommand(MenuCommand command, Item item) {
        if (this.pendingNavigate) {
            return;
        }
        // 处理打开命令
        if (command == this.openCommand) {
            // 打开所选目录
            if ((item instanceof AnimatedImageItem)) {
                AnimatedImageItem fileItem = (AnimatedImageItem) item;
                // 根路径特殊情况
                if (this.depth == 0) {
                    // 选中了快捷方式
                    String entry = fileItem.getText();
                    if ("Pictures" == entry || "Video" == entry || "Music" == entry) {
                        this.finishSelection(Integer.MAX_VALUE, entry);
                        return;
                    }
                    // A root name such as "E:/" becomes "/E:/" at depth 1.
                    this.currentPath = "/" + (((AnimatedImageItem) item).getText());
                    this.depth++;
                    // 导航已安排
                    this.pendingNavigate = true;
                    return;
                }

                // 更新当前目录
                this.currentPath = this.currentPath + (((AnimatedImageItem) item).getText());
                this.depth++;
                // 导航已安排
                this.pendingNavigate = true;
                return;
            }
            if ((item instanceof TextItem)) {
                TextItem entry = (TextItem) item;
                // 返回操作
                if (entry.getText() == "Back to parent directory") {
                    this.depth--;
                    // 更新当前目录
                    if (this.depth > 0) {
                        // 拆分路径 - 去掉末路径元素
                        int i = this.currentPath.lastIndexOf('/', this.currentPath.length() - 2);
                        if (i != -1) {
                            this.currentPath = this.currentPath.substring(0, i + 1);
                        }
                    } else {
                        this.currentPath = "/";
                    }
                    // 导航已安排
                    this.pendingNavigate = true;

                    return;
                }
                // 选择当前目录
                if (entry.getText().startsWith("Selected directory")) {
                    // Selecting the current directory passes the depth and path unchanged.
                    this.finishSelection(this.depth, this.currentPath);
                }
            }
        }
    }

    /**
     * 完成选择——将选定目录传递给父级。
     *
     * @param selectedDepth  目录深度
     * @param directoryPath 目录路径
     */
    private void finishSelection(int selectedDepth, String directoryPath) {
        // A DownloadDialog gets the depth and the path text, and its return screen is shown before
        // the dialog; a SettingsScreen stores both through setDownloadPath.
        if (this.currentScreen instanceof DownloadDialog) {
            DownloadDialog dialog = (DownloadDialog) this.currentScreen;
            dialog.selectedDirectory = selectedDepth;
            dialog.directoryLabel.setText(directoryPath);

            // 先显示对话框的父画面
            DownloadManager2.showScreen(dialog.returnScreen);
        } else if (this.currentScreen instanceof SettingsScreen) {
            // 使用选择器设置下载路径
            ((SettingsScreen) this.currentScreen).setDownloadPath(selectedDepth, directoryPath);
        }

        // 返回正确的屏幕
        DownloadManager2.showScreen(this.currentScreen);
    }

    /**
     * 添加快捷方式到根目录。这用于添加特殊文件夹
     * 如图片、视频、音乐等
     *
     * @param folderUrl 要添加的文件夹名称
     */
    private void addShortcut(String folderUrl) {
        // A shortcut is listed only when getSystemDir gives a non-empty result; its tab shows the
        // folder name, not that result.
        String entryURL = DownloadManager2.getSystemDir(folderUrl);
        if (entryURL == null || entryURL.length() <= 0) {
            return;
        }
        Item folderItem = this.listView.addTab(folderUrl, null, null);
        folderItem.setCommand(openCommand, false);
        folderItem.setHandler((ActionListener) this);
        folderItem.applyStyle(AppUtil.styles[132]);
    }

    /**
     * 由后台线程调用。
     */
    public final void run() {
        // 为当前路径创建菜单
        this.recreateKeyHandler();
        // The screen is shown only after the list has been built on this thread.
        DownloadManager2.showScreen(this);
    }

    /**
     * 在后台线程中重建菜单并显示本画面。
     */
    final void createOptionsMenu() {
        // Runs run on a new thread, so the file system listing does not happen on the caller's
        // thread.
        new Thread(this).start();
    }
}
