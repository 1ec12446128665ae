/**
 * The window manager: the root screen that holds one screen per browser window (the start page,
 * web pages, the download manager) with the tab strip of MultiPanel, and carries out the commands
 * of the main Options menu and of the shortcut keys (commandAction).
 */
public final class WindowManager extends MultiPanel implements CommandListener2, Runnable {

    /** Labels of the start page tabs: bookmarks, history and the website list. */
    private static final String[] START_TABS = new String[] {"Bookmarks", "History", "Website"};

    /** Network probe started by Detect network; run() waits for it. */
    private HttpProbe probe;

    /**
     * A Back is owed to the current page (its state 5 form was left with the '*' key); cleared
     * when it is carried out.
     */
    public boolean pendingBack;

    /** While set, the sub menu of the current window is not painted over the window manager. */
    public boolean suppressSubMenu;

    public WindowManager(AttributeSet style) {
        super(null, style);
    }

    /**
     * Builds the start page and puts it in the first window.
     */
    public final void initView() {
        BrowserPage2 start = new BrowserPage2(null, START_TABS, AppUtil.styles[95]);
        AppUtil.startScreen = start;
        start.recreateKeyHandler();
        addWindow(start, "Start Page");
    }

    /**
     * Adds a window holding the given screen, with a tab labelled by the given text, and returns
     * its index.
     */
    private int addWindow(BaseScreen screen, String label) {
        AnimatedImageItem tab = new AnimatedImageItem(label, null, AppUtil.styles[125]);
        tab.label = label;
        // A screen in a window has two menus (BrowserMenu): Fire on the window strip opens the
        // window popup (onHideHook: the windows and the close commands, sub-menus taken off),
        // the left soft key the Options (onShowHook, which builds them back only after
        // markPending; DownloadManager calls it itself, openUrl for pages).
        if (screen instanceof BrowserMenu) {
            ((BrowserMenu) screen).markPending();
        }
        addItem(screen, tab, null);
        // A new window is always appended, so its index is the last one.
        return getItemCount() - 1;
    }

    /**
     * Whether another window may be opened; shows a notice when the window limit is reached.
     */
    public final boolean canOpenWindow() {
        // The limit counts every window, the start page and the download manager included: with a
        // limit of 5 and 5 windows open, no window may be added.
        if (getItemCount() < AppUtil.limit) {
            return true;
        }
        AppHost.loadScreen("The number of windows has reached the limit, please close a window first");
        return false;
    }

    /**
     * Puts the given screen and tab into window i in place of the old ones (e.g. the page title
     * once a page has loaded); the window is shown again when it is the current one.
     */
    public final void setTabItem(int i, VisibilityAware screen, AnimatedImageItem tab) {
        VisibilityAware old = getItemAt(i);
        // Only a screen that is really being replaced, while the window manager is shown, is told
        // it is hidden.
        if (old != screen && isShown() && old instanceof BaseCanvas) {
            ((BaseCanvas) old).onHide();
        }
        this.items.set(i, screen);
        this.layout.set(i, tab, null);
        if (i == this.currentIndex && old != screen) {
            // Clearing these lets selectItem(i) take up the new screen of the current window
            // instead of the old one still held here.
            this.activeItem = null;
            this.activeScreen = null;
            selectItem(i);
        }
        requestRepaint();
    }

    /**
     * Index of the window that holds the given screen, or -1.
     */
    public final int tabIndexOf(VisibilityAware screen) {
        return this.items.indexOf(screen);
    }

    /**
     * Index of the window that holds the start page, or -1 when it was closed.
     */
    private int startPageIndex() {
        // The first window holding a BrowserPage2 counts as the start page.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemAt(i) instanceof BrowserPage2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes the start page the current window, opening it again when it was closed, and shows the
     * window manager.
     */
    private BrowserPage2 showStartPage() {
        int i = startPageIndex();
        if (i == -1) {
            BrowserPage2 start = AppUtil.startScreen;
            // Without a start page, or with no room for its window, the window manager is shown as
            // it is and null is returned; callers must check for null (see websiteCommand).
            if (start == null || !canOpenWindow()) {
                ScreenNavigator.setCurrent(this);
                return null;
            }
            i = addWindow(start, "Start Page");
        }
        selectItem(i);
        ScreenNavigator.setCurrent(this);
        return (BrowserPage2) getItemAt(i);
    }

    /**
     * Opens a URL in a window and returns the page showing it. Mode 2 opens a search results page
     * (MenuScreen), any other mode a plain page. A new window is opened while the limit allows;
     * otherwise the page replaces the current window, or the last one when the start page is
     * current.
     */
    public final BrowserPage openUrl(int mode, String url) {
        if (url == null) {
            return null;
        }
        BrowserPage page;
        if (mode == 2) {
            page = new MenuScreen(null, AppUtil.styles[212]);
        } else {
            page = new BrowserPage(mode, null, AppUtil.styles[212]);
        }
        Context context = new Context(AppUtil.styles[215]);
        page.setCurrentPage(context);
        page.attachCommands();
        page.layoutPage();
        page.addEntry(context);
        page.setCommandListener(page);
        // The Options menu of a page is built only after markPending (see addWindow), so this must
        // come before the page is first shown.
        page.markPending();
        // The context is given its screen before navigate runs below, which comes last, once the
        // page sits in its window and the window manager is shown.
        context.screen = page;
        AnimatedImageItem tab = new AnimatedImageItem(url, null, AppUtil.styles[125]);
        tab.label = url;
        // With the limit reached, no window is added and the new page takes the place of the
        // current window's page, so the window count never goes past AppUtil.limit.
        if (getItemCount() < AppUtil.limit) {
            addItem(page, tab, null);
            selectItem(getItemCount() - 1);
        } else {
            // The start page is never replaced while another window exists: the last window is
            // taken instead. With the limit at 1 the last window is the start page itself; it is
            // then replaced but not destroyed, and showStartPage can bring it back from
            // AppUtil.startScreen.
            if (getItemAt(getCurrentIndex()) instanceof BrowserPage2) {
                selectItem(getItemCount() - 1);
            }
            int i = getCurrentIndex();
            VisibilityAware old = getItemAt(i);
            setTabItem(i, page, tab);
            // The replaced page is destroyed because no window holds it any more; the start page
            // is kept alive for reuse.
            if (old instanceof BaseScreen && !(old instanceof BrowserPage2)) {
                ((BaseScreen) old).destroy();
            }
        }
        ScreenNavigator.setCurrent(this);
        context.navigate(url);
        return page;
    }

    /**
     * Builds a page that shows a component delivered by the server; the caller shows it.
     */
    public final BrowserPage openPage(Component component) {
        BrowserPage page = new BrowserPage(1, null, AppUtil.styles[212]);
        page.setCurrentPage(component);
        page.attachCommands();
        page.layoutPage();
        page.addEntry(component);
        page.setCommandListener(page);
        return page;
    }

    /**
     * Opens the server component of the given name on its own page.
     */
    public final void openApp(String name) {
        Component component = AppUtil.findComponent(name);
        if (component == null) {
            return;
        }
        BrowserPage page = openPage(component);
        page.setUrl(name);
        page.setVisible(true);
        // Pushed on its own rather than put in a window, so closing it pops it (see
        // closeCurrentCommand).
        ScreenNavigator.pushScreen(page);
    }

    /**
     * Leaves the given page for the start page; a page that is not in a window is destroyed.
     */
    public final void returnTo(BrowserPage page) {
        // A page that still has a window is kept with it; only a page in no window is destroyed
        // before the start page is shown.
        if (tabIndexOf(page) == -1) {
            page.destroy();
        }
        showStartPage();
    }

    /**
     * Closes the window at the given index and destroys its screen. The last window is never
     * closed: a page there gives way to the start page.
     */
    public final void closePage(int i) {
        if (i < 0 || i >= getItemCount()) {
            return;
        }
        VisibilityAware screen = getItemAt(i);
        // The last window is never removed outright. A lone page first gets the start page added
        // after it (count 1 becomes 2), so removeItem(i) at the unchanged index leaves the start
        // page as the only window. A lone start page, or no start page to add, leaves everything
        // as it is.
        if (getItemCount() == 1) {
            if (screen instanceof BrowserPage2 || AppUtil.startScreen == null) {
                return;
            }
            addWindow(AppUtil.startScreen, "Start Page");
        }
        removeItem(i);
        if (screen instanceof BaseScreen && !(screen instanceof BrowserPage2)) {
            ((BaseScreen) screen).destroy();
        }
        requestRepaint();
    }

    /**
     * Closes every window except the start page.
     */
    private void closeAllWindows() {
        // Runs from the end so that each removal shifts only windows already visited. With [page
        // A, page B] and the start page closed, B goes first; A is then the last window, so
        // closePage adds the start page and removes A.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            if (!(getItemAt(i) instanceof BrowserPage2)) {
                closePage(i);
            }
        }
        showStartPage();
    }

    /**
     * Returns from the given screen to the window manager: the screen's window is closed when it
     * has one.
     */
    public final void showScreen(VisibilityAware screen) {
        int i = tabIndexOf(screen);
        if (i != -1) {
            // The window is removed but its screen is not destroyed; the caller still owns it.
            removeItem(i);
        }
        // With no window left, the start page is opened again, so the window manager is never
        // shown empty.
        if (getItemCount() == 0) {
            showStartPage();
            return;
        }
        ScreenNavigator.setCurrent(this);
    }

    /**
     * Stops the loading of the current window.
     */
    public final void clearState() {
        BrowserPage page = currentPage(null);
        // Only an overlay that is still active is cancelled.
        if (page != null && page.getOverlay() != null && page.getOverlay().isActive()) {
            page.getOverlay().cancel();
        }
    }

    /**
     * After a key the start page is told which of its parts has the focus when that changed
     * (BrowserPage2.handleMenuEvent with its focus index: -4 the window strip, -3 the links, -2
     * the address and search fields, -1 the tab bar, 0 the shown tab's list); the page picked its
     * soft keys and the parts to paint before it learnt that, so the soft keys are picked again
     * (Switch while the tab bar has it) and the list is painted again (-2 and -4 unfocus its item).
     */
    public final int onKeyPressed(int keyCode) {
        int result = super.onKeyPressed(keyCode);
        notifyFocus();
        return result;
    }

    public final int onKeyReleased(int keyCode) {
        int result = super.onKeyReleased(keyCode);
        notifyFocus();
        return result;
    }

    private void notifyFocus() {
        if (this.activeScreen instanceof BrowserPage2) {
            BrowserPage2 start = (BrowserPage2) this.activeScreen;
            // commandState holds the focus index the page was last told about, so the page hears
            // about each change of focus only once.
            if (start.focusIndex != start.commandState) {
                start.handleMenuEvent(start.focusIndex);
                start.updateSwitchCommand();
                dirtyFlags |= 3;
            }
        }
    }

    /**
     * Selects window i; the page it shows becomes AppUtil.browserPage.
     */
    public final void selectItem(int i) {
        super.selectItem(i);
        // AppUtil.browserPage keeps naming the last page selected while a window with another kind
        // of screen is current.
        if (this.activeScreen instanceof BrowserPage) {
            AppUtil.browserPage = (BrowserPage) this.activeScreen;
        }
        // The start page is never shown by itself: on display, the window manager updates it and
        // runs its animations (AnimationLoop updates AppUtil.currentScreen while it is shown; a
        // page window shown before could still be named there, and nothing ran, e.g. the address
        // entry's "gomax").
        if (this.activeScreen instanceof BrowserPage2 && isShown()) {
            AppUtil.currentScreen = this;
        }
        // With several windows the strip shows them side by side as tabs, the current one
        // focused (MultiPanel.refreshLabel: styles 118/120); the one window (before, or after the
        // others closed) shows the strip as its title bar (style 49), the page laid out under it.
        // The window's screen, laid out above with the strip in its former style (the second
        // window: two rows), is laid out again.
        if (getItemCount() > 1) {
            refreshLabel(getCurrentIndex());
            this.activeScreen.laidOut = false;
        } else if (this.layout.getStyle() != AppUtil.styles[49]) {
            this.layout.setView(null);
            this.layout.applyStyle(AppUtil.styles[49]);
            setSize(getScreenWidth(), getScreenHeight());
        }
    }

    /**
     * Whether a command of the Navigation menu is possible on the current window: 1 refresh (a
     * page is loaded), 2 forward (the page has later history), 3 back (it has earlier history).
     */
    public final boolean hasFlag(int flag) {
        BrowserPage page = currentPage(null);
        if (page == null) {
            return false;
        }
        Context context = currentContext(page);
        switch (flag) {
        case 1:
            return context != null && context.pageUrl != null;
        case 2:
            return context != null && Profiler.hasForward(context);
        case 3:
            return context != null && Profiler.hasHistory(context);
        default:
            return false;
        }
    }

    /**
     * Whether the keys of the only window stay with its content (it scrolls): true when the
     * window has no bars above its content that the focus could move to (the start page has
     * three). BaseScreen copies the answer into its own scrollEnabled, so it must not be read
     * back from there.
     */
    public final boolean canScroll() {
        // With no current screen the keys stay with the content.
        return this.activeScreen == null || this.activeScreen.bottomItem == null;
    }

    /**
     * Opens or closes the options bar (User Center, Information Centre, Life Center).
     */
    public final void toggleMenu() {
        if (AppUtil.menuMode) {
            AppUtil.closeMenu();
        } else if (BaseScreen.optionsMenu != null) {
            AppUtil.menuMode = true;
            BaseScreen.buildUserMenu();
        }
        // -1 sets every dirty bit, so the whole screen is painted again once the bar opens or
        // closes.
        BaseScreen.dirtyFlags = -1;
        requestRepaint();
    }

    /**
     * Lays out the command bar of the current window again, e.g. after its start page changed
     * tabs.
     */
    public final void refreshSoftKeys() {
        BaseScreen screen = this.activeScreen;
        if (screen != null) {
            screen.laidOut = false;
            screen.requestRelayout();
            screen.requestRepaint2();
        }
    }

    /**
     * Takes up the current page again after another screen covered it.
     */
    public final void resume() {
        BrowserPage page = currentPage(null);
        if (page != null) {
            page.setSuspended(false);
            page.onShowHook();
        }
        requestRepaint();
    }

    /**
     * Enables or disables the options bar on every window.
     */
    public final void setOptionsEnabled(boolean enabled) {
        super.setOptionsEnabled(enabled);
        for (int i = 0; i < getItemCount(); i++) {
            BaseScreen screen = getScreenAt(i);
            // A window whose screen getScreenAt does not return is skipped.
            if (screen != null) {
                screen.setOptionsEnabled(enabled);
            }
        }
    }

    /**
     * Applies the display settings again after they changed: bit 1 lays out every window again,
     * bit 2 shows or hides the command bars of the pages by the full screen setting, bit 4
     * repaints, bit 8 (theme, see SettingsScreen2) puts the theme in force (AppUtil.applyTheme)
     * and repaints every part of every window.
     */
    public final void setMode(int flags) {
        for (int i = 0; i < getItemCount(); i++) {
            BaseScreen screen = getScreenAt(i);
            if (screen == null) {
                continue;
            }
            if ((flags & 1) != 0) {
                screen.laidOut = false;
            }
            // onShowHook applies the full screen setting to the page's command bar again.
            if ((flags & 2) != 0 && screen instanceof BrowserPage) {
                ((BrowserPage) screen).onShowHook();
            }
        }
        if ((flags & 8) != 0) {
            AppUtil.applyTheme();
            BaseScreen.dirtyFlags = -1;
            for (int i = 0; i < getItemCount(); i++) {
                BaseScreen screen = getScreenAt(i);
                if (screen != null) {
                    screen.laidOut = false;
                }
            }
        }
        // Bit 4 or bit 8 lays out and repaints the window manager itself. Flags 9 (1 and 8)
        // repaint; flags 3 only mark the windows for layout and show or hide the bars, with no
        // repaint here.
        if ((flags & 12) != 0) {
            this.laidOut = false;
            BaseScreen.dirtyFlags = -1;
            requestRepaint();
        }
    }

    /**
     * The page a command is about: the source when it is a page, else the current window's page.
     */
    private BrowserPage currentPage(VisibilityAware source) {
        if (source instanceof BrowserPage) {
            // A command from a page is about that page even when another window is current.
            return (BrowserPage) source;
        }
        if (this.activeScreen instanceof BrowserPage) {
            return (BrowserPage) this.activeScreen;
        }
        return null;
    }

    private static Context currentContext(BrowserPage page) {
        if (page != null && page.getCurrentPage() instanceof Context) {
            return (Context) page.getCurrentPage();
        }
        return null;
    }

    /**
     * Carries out the commands of the main Options menu, the page popups and the shortcut keys.
     * Pages handle their own part of a command first (reload, the exit question, opening a link
     * in a new window) and then pass every command on to here.
     */
    public final void commandAction(MenuCommand c, VisibilityAware s) {
        if (c == null) {
            return;
        }
        BrowserPage page = currentPage(s);
        Context context = currentContext(page);
        ActionHost current = ScreenNavigator.getCurrent();
        // Window commands are matched by their place in tabCommands; every other command is
        // matched by identity below.
        int tab = BrowserMenu.tabCommands.indexOf(c);
        if (tab != -1) {
            // A window command carries its window index plus 10 as its priority (priority 12 is
            // window 2). A window closed since the menu was built is not selected, and the window
            // manager is still shown.
            if (c.getPriority() - 10 < getItemCount()) {
                selectItem(c.getPriority() - 10);
            }
            ScreenNavigator.setCurrent(this);
        } else if (c == BrowserMenu.homeCommand || c == BrowserMenu.startPageCommand) {
            showStartPage();
        } else if (c == BrowserMenu.websiteCommand) {
            BrowserPage2 start = showStartPage();
            if (start != null) {
                start.switchToTab(2);
            }
        } else if (c == BrowserMenu.searchCommand) {
            ScreenNavigator.setCurrent(new UrlSearchScreen(true, AppUtil.styles[195]));
        } else if (c == BrowserMenu.newWindowCommand) {
            if (canOpenWindow()) {
                ScreenNavigator.setCurrent(new UrlSearchScreen(false, AppUtil.styles[195]));
            }
        } else if (c == BrowserMenu.historyCommand || c == BrowserMenu.bookmarkManagerCommand) {
            boolean history = c == BrowserMenu.historyCommand;
            BookmarkScreen screen = history ? new BookmarkScreen("History", BookmarkScreen.HISTORY, AppUtil.styles[95])
                    : new BookmarkScreen("Bookmarks List", BookmarkScreen.BOOKMARKS, AppUtil.styles[95]);
            if (history) {
                BrowsingHistory.getInstance();
                BrowsingHistory.resetSelectionIfTwo();
            }
            screen.recreateKeyHandler();
            screen.setReturnScreen(current);
            screen.setOptionsEnabled(true);
            ScreenNavigator.pushScreen(screen);
        } else if (c == BrowserMenu.bookmarkEntryCommand || c == BrowserMenu.bookmarkMenuCommand) {
            String title = null;
            String url = null;
            if (context != null) {
                // The bookmark menu command bookmarks the selected link; when there is none, and
                // always for the entry command, the page's own title and address are used. Without
                // a context both stay null.
                url = c == BrowserMenu.bookmarkMenuCommand ? context.getSelectedLink() : null;
                if (url == null) {
                    title = context.title;
                    url = context.pageUrl;
                }
            }
            BookmarkStore.showNewBookmark(title, url, false, false);
        } else if (c == BrowserMenu.windowListCommand) {
            new WindowListThread().start();
        } else if (c == BrowserMenu.windowSwitchCommand) {
            if (getItemCount() > 1) {
                // Cycles through the windows and wraps: with 3 windows, window 2 goes back to
                // window 0. With one window only the window manager is shown.
                selectItem((getCurrentIndex() + 1) % getItemCount());
            }
            ScreenNavigator.setCurrent(this);
        } else if (c == BrowserMenu.closeCurrentCommand || c == BrowserMenu.closeCurrentPageCommand) {
            int i = tabIndexOf(s);
            // A page in no window that is not the current one was pushed on its own (openApp), so
            // it is popped and destroyed rather than closed as a window.
            if (i == -1 && s instanceof BrowserPage && s != this.activeScreen) {
                // A page shown on its own (a server component) is only left.
                ScreenNavigator.popScreen();
                ((BrowserPage) s).destroy();
            } else {
                // A source in no window closes the current window.
                closePage(i == -1 ? getCurrentIndex() : i);
                ScreenNavigator.setCurrent(this);
            }
        } else if (c == BrowserMenu.closeAllCommand || c == BrowserMenu.closeAllPagesCommand) {
            closeAllWindows();
        } else if (c == BrowserMenu.stealthViewCommand) {
            // Flips the current tips setting; the new SettingsScreen only carries it out.
            boolean stealth = !SettingsScreen.tipsShown;
            new SettingsScreen().setTipsShown(stealth);
            // The command keeps its label (MenuCommand's hash reads it); BoundsInfo relabels its
            // menu entry when the menu opens.
        } else if (c == BrowserMenu.copyCommand) {
            // The form copies from the page (ClipboardScreen takes the Context for all six kinds:
            // the focused object's text, its link, the screen, the page, its address, a selection).
            if (context != null) {
                ScreenNavigator.pushScreen(new CopyContentForm(context, AppUtil.styles[144]));
            }
        } else if (c == BrowserMenu.clipboardCommand) {
            ClipboardScreen.getInstance().refreshLayout();
        } else if (c == BrowserMenu.downloadManagerCommand) {
            showDownloads();
        } else if (c == BrowserMenu.trafficStatsCommand) {
            FlowMenu flow = new FlowMenu("Traffic Statistics", AppUtil.styles[95]);
            flow.setFlowListener(current);
            ScreenNavigator.setCurrent(flow);
        } else if (c == BrowserMenu.findPageCommand) {
            if (context != null) {
                new SearchForm(context, AppUtil.styles[95]).createOptionsMenu();
            }
        } else if (c == BrowserMenu.clearHistoryCommand) {
            showClearDialog(current);
        } else if (c == BrowserMenu.cancelFullScreenCommand) {
            SettingsScreen settings = new SettingsScreen(AppUtil.styles[143]);
            settings.resetFullScreen();
            settings.saveSettings();
        } else if (c == BrowserMenu.currentPageCommand || c == BrowserMenu.sharePageCommand) {
            if (context != null) {
                SharePageScreen share = SharePageScreen.getInstance();
                share.initShare(current, context.pageUrl, context.title, 2);
                ScreenNavigator.setCurrent(share);
            }
        } else if (c == BrowserMenu.browserCommand) {
            SharePageScreen share = SharePageScreen.getInstance();
            share.initShare(current, null, null, 1);
            ScreenNavigator.setCurrent(share);
        } else if (c == BrowserMenu.systemSettingsCommand) {
            ScreenNavigator.pushScreen(new SettingsScreen(AppUtil.styles[143]));
        } else if (c == BrowserMenu.themeCommand) {
            SettingsScreen2 theme = new SettingsScreen2("Theme", AppUtil.styles[144]);
            theme.setParent(current);
            theme.populate();
            ScreenNavigator.setCurrent(theme);
        } else if (c == BrowserMenu.shortcutKeysCommand) {
            SpeedDialScreen editor = new SpeedDialScreen("Shortcut keys", AppUtil.styles[95]);
            editor.setCallback(current);
            ScreenNavigator.setCurrent(editor);
        } else if (c == BrowserMenu.browseModeCommand) {
            new SettingsScreen().toggleBrowseMode();
        } else if (c == BrowserMenu.switchScreenCommand) {
            // Saving the settings turns the screen (GameCanvas.setRotation).
            new SettingsScreen().toggleScreenSwitch();
        } else if (c == BrowserMenu.forwardCommand) {
            if (context != null && Profiler.hasForward(context)) {
                Profiler.getInstance().goForward(context);
            }
        } else if (c == BrowserMenu.backCommand || c == BrowserMenu.retreatCommand || c == BrowserMenu.retreatAltCommand
                || c == BrowserMenu.backMenuCommand || c == BrowserMenu.backAltCommand) {
            // Back with no earlier history leaves the page for the start page; when no page is
            // current, nothing happens.
            if (context != null && Profiler.hasHistory(context)) {
                Profiler.getInstance().goBack(context);
            } else if (page != null) {
                showStartPage();
            }
        } else if (c == BrowserMenu.openCommand || c == BrowserMenu.okCommand) {
            if (context != null) {
                context.handleCommand(Context.goCommand);
            }
        } else if (c == BrowserMenu.enlargeCommand || c == BrowserMenu.narrowCommand) {
            // Enlarge and Narrow switch the page view between its scales and paint it
            // again (the soft key then offers the other one).
            if (context != null && context.view instanceof DocumentView) {
                ((DocumentView) context.view).switchZoom();
            }
        } else if (c == BrowserMenu.detectNetworkCommand) {
            // Only one probe runs at a time: the field stays set until run() has reported, so a
            // second Detect network meanwhile is ignored.
            if (this.probe == null) {
                AppHost.loadScreen("Detecting the network, please wait");
                this.probe = new HttpProbe(false);
                new Thread(this).start();
            }
        } else if (c == BrowserMenu.exitCommand || c == BrowserMenu.exitMenuCommand || c == BrowserMenu.exitAltCommand) {
            // A page has asked already (BrowserPage.commandAction); the answer, alert 3, ends
            // the application through MainMidlet.shutdown.
            if (!(s instanceof BrowserPage)) {
                BrowserPage2.confirmExit();
            }
        } else if (context != null && s instanceof BrowserPage) {
            // The page's own soft keys (Next/Cancel of a search, OK/Cancel of a selection to
            // copy) and the commands of its focused field (Paste, Delete, ...) go to the page.
            context.handleCommand(c);
        }
        // Help, Check for updates, About, Page Properties, Star drawer and Feedback have no job
        // in the application; Refresh and New window (a link) are done by the page itself.
    }

    /**
     * Shows the download manager in a window of its own, opening it when needed.
     */
    private void showDownloads() {
        for (int i = 0; i < getItemCount(); i++) {
            // At most one download manager window exists; an open one is only selected.
            if (getItemAt(i) instanceof DownloadManager) {
                selectItem(i);
                ScreenNavigator.setCurrent(this);
                return;
            }
        }
        if (!canOpenWindow()) {
            return;
        }
        DownloadManager downloads = new DownloadManager(this, AppUtil.styles[95]);
        downloads.recreateKeyHandler();
        selectItem(addWindow(downloads, "Download Manager"));
        ScreenNavigator.setCurrent(this);
    }

    /**
     * Shows the Clear History dialog: a list of what can be cleared, handled by
     * ClearCommandHandler.
     */
    private void showClearDialog(ActionHost host) {
        ListScreen2 dialog = new ListScreen2(null, AppUtil.styles[194], (byte) 0);
        ChoiceGroup choices = new ChoiceGroup(null, 2, null, AppUtil.styles[264], false);
        choices.append("Address bar history", AppUtil.styles[248]);
        choices.append("Search history", AppUtil.styles[248]);
        choices.append("Browsing history", AppUtil.styles[248]);
        choices.append("Page cache", AppUtil.styles[248]);
        choices.append("Form passwords", AppUtil.styles[248]);
        dialog.getMenuBar().add(new TextItem(null, "Clear History", 0, AppUtil.styles[230]));
        dialog.getMenuBar().add(choices);
        MenuCommand clear = new MenuCommand("Clear", 4, 1);
        dialog.addCommand2(clear);
        dialog.addCommand2(new MenuCommand("Cancel", 2, 1));
        dialog.setCommandListener(new ClearCommandHandler(clear, choices, host));
        ScreenNavigator.setCurrent(dialog);
    }

    /**
     * Waits for the network probe started by Detect network and reports its result.
     */
    public final void run() {
        HttpProbe p = this.probe;
        // Polls every 200 ms until the probe is done. An interrupt only cuts one sleep short and
        // the wait goes on. With no probe the loop is skipped and the network is reported as not
        // available.
        while (p != null && !p.done) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
            }
        }
        // Cleared before the report so that Detect network can be used again.
        this.probe = null;
        AppHost.loadScreen(p != null && p.success ? "The network is available" : "The network is not available");
    }
}
