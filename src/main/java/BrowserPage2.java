import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserPage2 extends TabbedPages implements Navigable, ActionListener, CommandListener2 {
    // Options Tab
    public Container mainList;
    // Links Tab
    public Container linksList;
    // URL Suggestion Panel
    public UrlSuggestPanel urlField;
    public UrlSuggestPanel searchField;
    // Menu Items
    private AnimatedImageItem internetLink;
    private AnimatedImageItem coolPhoneLink;
    private AnimatedImageItem enterUrlItem;
    private AnimatedImageItem searchItem;
    // Menu Commands
    private MenuCommand goCommand;
    private MenuCommand goSoftKey;
    private MenuCommand backCommand10 = new MenuCommand("Back", 2, 1);
    private MenuCommand moreCommand = new MenuCommand("More", 4, 1);
    public MenuCommand switchCommand = new MenuCommand("Switch", 2, 1);
    private MenuCommand deleteCommand = new MenuCommand("Delete", 2, 1);
    // Tab state
    public int historyTabIndex = 1;
    private int websiteTabIndex = 2;
    private BookmarkStore pageLoader;
    public boolean panelVisible = true;
    public int searchMode = 0;
    public boolean urlSubmitted = false;
    public boolean searchSubmitted = false;
    public Container historyList;
    // Dimensions
    private int moreButtonWidth = 0;
    private int moreButtonHeight = 0;
    private TextItem cancelButton = new TextItem(null, "Cancel");

    public BrowserPage2(String s, String[] lab, AttributeSet attr) {
        super(s, lab, null, attr);
        this.initCommands();
        this.commandState = -1;
        this.blocked = false;
    }

    public final void update(long dt, Bounds bounds) {
        super.update(dt, bounds);

        if(this.urlField != null) {
            if(AppUtil.menuMode) {
                this.urlField.update(dt, bounds);
            }
        }

        if(this.searchField != null) {
            if(AppUtil.menuMode) {
                this.searchField.update(dt, bounds);
            }
        }

        AppUtil.browserInstance.getOverlay().update(dt, bounds);
    }

    private AnimatedImageItem createLink(String text, String icon) {
        AnimatedImageItem link;
        (link = new AnimatedImageItem(text, AppUtil.loadImage(icon), AppUtil.labels[182])).applyProperties(this.goCommand, false);
        link.setListener((ActionListener)this);
        return link;
    }

    private void refreshSearchIcon() {
        Image icon = AppUtil.defaultImage();
        this.searchItem.setImage(icon);
        this.searchItem.setText(AppUtil.getUserAgent());
        this.searchItem.setVisible(false);
        this.searchField.getMenuBar().setImage(icon);
    }

    public final void onCommand(MenuCommand cmd, Item item) {
        // Entering URL editing runs only while AppUtil.busy is set. searchMode 0 later makes
        // createOptionsMenu label the soft key "Go" and read the URL field.
        if(item == enterUrlItem && cmd == this.goCommand && AppUtil.busy) {
            if(this.backCommand10 != null) {
                this.addCommand(this.backCommand10);
            }

            AppUtil.maximized = true;
            inhibitPaint = true;
            this.dirtyFlags |= 80;
            EventBus.log("gomax", enterUrlItem, null);
            this.searchMode = 0;
            AppUtil.menuMode = true;
            this.createOptionsMenu();
            this.dialog.setTitle("Options");
        } else if(item == searchItem && cmd == this.goCommand && AppUtil.busy) {
            AppUtil.maximized = true;
            inhibitPaint = true;
            this.dirtyFlags |= 80;
            String p;
            // Screens 240 wide or narrower log "gomax"; wider ones log "gomax-w".
            if(this.getWidth() <= 240) {
                p = "gomax";
            } else {
                p = "gomax-w";
            }

            EventBus.log(p, searchItem, null);
            if(this.backCommand10 != null) {
                this.addCommand(this.backCommand10);
            }

            // searchMode 1 switches createOptionsMenu to the "Search" label and the search field's
            // text.
            this.searchMode = 1;
            AppUtil.menuMode = true;
            this.createOptionsMenu();
            this.dialog.setTitle("Options");
        } else if((item == this.internetLink || item == this.coolPhoneLink) && cmd == this.goCommand) {
            // Links do nothing while a transfer holds the lock or navigation is refused.
            if(AppUtil.transferLocked) {
                return;
            }

            if(!AppUtil.allowNavigation()) {
                return;
            }

            this.openUrl(((AnimatedImageItem)item).getContent());
        } else if(cmd == this.moreCommand) {
            BookmarkScreen screen = null;
            // "More" opens History on the history tab and Bookmarks on tab 0. On any other tab
            // screen stays null and nothing is pushed.
            if(this.currentIndex == this.historyTabIndex) {
                screen = new BookmarkScreen("History", 2, AppUtil.labels[95]);
                BrowsingHistory.getInstance();
                BrowsingHistory.resetSelectionIfTwo();
            } else if(this.currentIndex == 0) {
                screen = new BookmarkScreen("Bookmarks List", 1, AppUtil.labels[95]);
            }

            if(screen != null) {
                screen.recreateKeyHandler();
                screen.returnScreen = AppUtil.browserInstance.returnScreen;
                screen.rootMenu = ScreenNavigator.getCurrent();
                screen.setReturnScreen(true);
                ScreenNavigator.pushScreen(screen);
                Item mb;
                // The focused history entry is expanded only after the screen is pushed, and only
                // when it is an ExpandablePanel.
                if(this.currentIndex == this.historyTabIndex && screen.historyList != null && (mb = screen.historyList.focusedItem) instanceof ExpandablePanel) {
                    ((ExpandablePanel)mb).expand();
                }
            }
        }

    }

    public final void openUrl(String url) {
        Component found;
        // If no component matches the url, no page opens, but both submitted flags are still set.
        if((found = AppUtil.findComponent(url)) != null) {
            found.setTitle(AppUtil.labels[138]);
            BrowserPage target;
            if((target = AppUtil.browserInstance.openPage(found)) != null) {
                target.setUrl(url);
                target.setVisible(true);
                ScreenNavigator.pushScreen(target);
            }
        }

        this.searchSubmitted = true;
        this.urlSubmitted = true;
    }

    public final void selectItem(int i) {
        if(this.mainList == null) {
            return;
        }

        try {
            // -1 means leave menu mode: the go and back keys are removed and the list is rebuilt
            // with no focus. Any other index only moves the focus, and does nothing if it is
            // already there.
            if(i != -1) {
                this.refreshSearchIcon();
                if(this.mainList.focusIndex == i) {
                    return;
                }

                this.mainList.setFocusIndex(i);
                return;
            }

            if(this.goSoftKey != null) {
                this.removeCommand(this.goSoftKey);
            }

            if(this.backCommand10 != null) {
                this.removeCommand(this.backCommand10);
            }

            this.refreshLayout();
            this.mainList.setFocusIndex(-1);
            Image icon = AppUtil.defaultImage();
            this.searchItem.setImage(icon);
        } catch (Exception e) {
        }

    }

    public final void createOptionsMenu() {
        // This does nothing until recreateKeyHandler has created the go soft key.
        if(this.goSoftKey == null) {
            return;
        }

        this.removeCommand(this.goSoftKey);
        if(AppUtil.menuMode) {
            this.removeCommand(this.backCommand10);
            this.removeCommand(this.deleteCommand);
            // While a suggestion list or the search field is showing, only Back is offered.
            // Otherwise the go key is relabelled and paired with Delete when text exists, or with
            // Back when the field is empty.
            if(this.urlField.visible && this.urlField.listShown || this.searchField.visible) {
                this.addCommand(this.backCommand10);
            } else {
                String label;
                String url;
                if(this.searchMode == 1) {
                    label = "Search";
                    url = this.searchField.getText();
                } else {
                    label = "Go";
                    url = this.urlField.getText();
                }

                this.goSoftKey.label = label;
                this.addCommand(this.goSoftKey);
                this.addCommand(url.length() > 0?this.deleteCommand:this.backCommand10);
            }
        }

        this.dialog.setExpanded(false);
        this.dialog.layout();
        this.laidOut = false;
        this.refreshSearchIcon();
        this.updateSoftKeys2();
        this.updateSoftKeys();
        BaseScreen.dirtyFlags |= 64;
    }

    public final void refreshLayout() {
        // The menu is rebuilt from scratch with both fields cleared. refreshLayout also resets
        // AppUtil.menuMode, so createOptionsMenu below skips the text-field soft keys.
        this.mainList.clearItems();
        this.searchField.setText("");
        this.urlField.setText("");
        this.enterUrlItem.setText("Enter URL");
        this.searchItem.setText("Search");
        this.refreshSearchIcon();
        this.mainList.add((Item)this.enterUrlItem);
        this.mainList.add((Item)this.searchItem);
        this.enterUrlItem.setLabel(AppUtil.labels[156]);
        this.searchItem.setLabel(AppUtil.labels[158]);
        this.urlField.setLabel(AppUtil.labels[168]);
        this.searchField.setLabel(AppUtil.labels[176]);
        this.mainList.setLabel(AppUtil.labels[179]);
        AppUtil.menuMode = false;
        this.createOptionsMenu();
        if(this.backCommand10 != null) {
            this.removeCommand(this.backCommand10);
        }

        if(this.deleteCommand != null) {
            this.removeCommand(this.deleteCommand);
        }

        this.dialog.setTitle("Menu");
        this.resetFocus();
        int size = this.mainList.getItemCount();

        // Each item is focused in turn before the final focus lands on searchMode's item, so every
        // item has been visited once.
        for(int i = 0; i < size; ++i) {
            this.mainList.setFocusIndex(i);
        }

        this.mainList.setFocusIndex(this.searchMode);
    }

    public final void handleMenuEvent(int eventType) {
        // The state is stored before the switch, so commandAction and updateSoftKeys2Menu see it
        // even for the ignored codes -1 and -3.
        this.commandState = eventType;
        switch (eventType) {
            case -2:
                this.linksList.setFocusIndex(-1);
                this.mainList.setFocusIndex(0);
                this.resetSelection();
                this.tabBar.setSelected(-1);
                ((ImageLabel)this.tabBar.pages.get(this.tabBar.selected)).releaseFocus();
                return;
            case -1:
            case -3:
                return;
            case -4:
                this.mainList.setFocusIndex(-1);
                this.resetSelection();
                return;
            default:
        }
    }

    private void openWebsiteTab() {
        Component wp;
        if((wp = AppUtil.findComponent("Website Daquan")) != null) {
            // The website tab is replaced only when the named component exists; otherwise the old
            // page stays.
            this.removePage(this.websiteTabIndex);
            this.setPage(this.websiteTabIndex, wp, null);
        }

    }

    public final void onShow() {
        this.dirtyFlags = -1;
        super.onShow();
        this.refreshSearchIcon();
    }

    public final void recreateKeyHandler() {
        super.recreateKeyHandler();
        this.createCommands();
        this.goCommand = new MenuCommand("Go", 4, 8);
        if(this.linksList == null) {
            this.linksList = new Container(true, AppUtil.labels[184]);
            this.linksList.listener = this;
        }

        if(this.coolPhoneLink == null) {
            this.coolPhoneLink = this.createLink("Cool phone", "bv");
        }

        if(this.internetLink == null) {
            this.internetLink = this.createLink("Internet Station", "fa");
        }

        // linksList is created only once but is added to on every call, so each rebuild appends
        // the two links again.
        this.linksList.add((Item)this.coolPhoneLink);
        this.linksList.add((Item)this.internetLink);
        this.setCurrentItem(this.linksList);
        // mainList is always rebuilt here, unlike the fields and items, which are kept from
        // earlier calls.
        this.mainList = new Container(true, AppUtil.labels[179]);
        this.mainList.listener = this;
        this.mainList.setMaxWidth(200);
        if(this.urlField == null) {
            this.urlField = new UrlSuggestPanel("", "", 255, 4, ";", AppUtil.labels[168]);
            this.urlField.getList().focusable = false;
            this.urlField.listener = this;
            this.urlField.getList().setMaxWidth(120);
            this.urlField.setDefaultText("");
            this.urlField.setHint(AppUtil.labels[175]);
            this.urlField.applyProperties(this.goCommand, false);
            this.urlField.setMode("url");
            this.urlField.addItemListener((ItemActionListener)this);
            this.urlField.expanded = true;
            this.urlField.newWindowCommand = new MenuCommand("Open a new window", 8, 6);
            this.urlField.okCommand = new MenuCommand("OK", 8, 1);
            this.urlField.addCommand(this.urlField.newWindowCommand);
            this.urlField.addCommand(this.urlField.okCommand);
            ((UrlSuggestPanel)this.urlField).width = this.getWidth();
        }

        if(this.searchField == null) {
            this.searchField = new UrlSuggestPanel("", "", 100, 0, ";", AppUtil.labels[176]);
            this.searchField.listener = this;
            this.searchField.getList().setMaxWidth(120);
            this.searchField.applyProperties(this.goCommand, false);
            this.searchField.addItemListener((ItemActionListener)this);
            this.searchField.setKeyboard();
            this.searchField.setMode("search");
            this.searchField.plainInput = true;
            this.searchField.newWindowCommand = new MenuCommand("Open a new window", 8, 6);
            this.searchField.okCommand = new MenuCommand("OK", 8, 1);
            this.searchField.addCommand(this.searchField.newWindowCommand);
            this.searchField.addCommand(this.searchField.okCommand);
        }

        this.searchField.setDefaultText("");
        this.searchField.setHint(AppUtil.labels[178]);
        Image searchImg;
        this.searchField.getMenuBar().setImage(searchImg = AppUtil.defaultImage());
        if(this.enterUrlItem == null) {
            this.enterUrlItem = new AnimatedImageItem("Enter URL", (Image)null, AppUtil.labels[156]);
            this.enterUrlItem.setCommand(this.goCommand);
            this.enterUrlItem.setListener((ActionListener)this);
        }

        if(this.searchItem == null) {
            this.searchItem = new AnimatedImageItem("Search", searchImg, AppUtil.labels[158]);
            this.searchItem.setCommand(this.goCommand);
            this.searchItem.setListener((ActionListener)this);
        }

        this.mainList.add((Item)this.enterUrlItem);
        this.mainList.add((Item)this.searchItem);
        if(this.goSoftKey == null) {
            this.goSoftKey = new MenuCommand("Go", 4, -1);
        }

        this.setItems(this.mainList);
        this.blocked = false;
        this.resetSelection();
        this.historyList = new Container(false, AppUtil.labels[95]);
        this.setPage(this.historyTabIndex, this.historyList, null);
        if(this.historyList.listener == null) {
            this.historyList.listener = this;
        }

        BrowsingHistory bh;
        (bh = BrowsingHistory.getInstance()).frequentList.clearItems();
        BrowsingHistory.historyList.clearItems();
        bh.loadHistory();
        bh.refreshFrequentList();
        bh.fillHistoryList((ImageTabBar)null);
        this.historyList.add((Item)bh.frequentList);
        this.historyList.add((Item)BrowsingHistory.historyList);
        this.createMoreTab();
        // The shared More button is attached to a tab only when that tab does not already contain
        // it.
        if(!this.historyList.contains((Item)this.popupMenu)) {
            this.historyList.add((Item)this.popupMenu);
        }

        this.pageLoader = BookmarkStore.getInstance();
        BookmarkStore.attach(this);
        // The bookmark store is opened and closed before refresh; this order is kept.
        pageLoader.open();
        pageLoader.close();
        pageLoader.refresh();
        this.setPage(0, BookmarkStore.listTab, null);
        this.createMoreTab();
        if(!BookmarkStore.listTab.contains((Item)this.popupMenu)) {
            BookmarkStore.listTab.add((Item)this.popupMenu);
        }

        this.setupHandler(this);
        this.attachCommands();
        if(this.extraCommand != null) {
            this.removeCommand(this.extraCommand);
        }

        this.openWebsiteTab();
    }

    public final void destroy() {
        this.goCommand = null;
        this.mainList.dispose();
        this.mainList = null;
        this.linksList.dispose();
        this.linksList = null;
        this.urlField.dispose();
        this.urlField = null;
        this.searchField.dispose();
        this.searchField = null;
        this.enterUrlItem.dispose();
        this.enterUrlItem = null;
        this.searchItem.dispose();
        this.searchItem = null;
        this.internetLink = null;
        this.coolPhoneLink = null;
        super.release();
        if(this.goSoftKey != null) {
            this.removeCommand(this.goSoftKey);
        }

        this.goSoftKey = null;
        this.tabBar.dispose();

        // Pages are disposed from the last to the first so that removePage does not shift indexes
        // still to be visited.
        for(int i = this.pages.size - 1; i >= 0; --i) {
            ((Container)this.pages.get(i)).dispose();
            this.removePage(i);
            this.getPageHeader(i).dispose();
        }

        super.destroy();
    }

    public final void attachCommands() {
        super.attachCommands();
        if(this.extraCommand != null) {
            this.removeCommand(this.extraCommand);
        }
    }

    public final void release() {
        super.release();
    }

    public final void onItemAction(Item src, byte type) {
        switch (type) {
            case 0:
                if(src instanceof TextInput) {
                    // Focusing a text input disables the options and loads suggestions for its
                    // mode; leaving it (type 1) enables them again.
                    this.setOptionsEnabled(false);
                }

                if(src instanceof UrlSuggestPanel) {
                   UrlSuggestPanel tag;
                    if("url".equals((tag = (UrlSuggestPanel)src).getMode())) {
                        tag.setItems(AppUtil.getHomeUrl());
                    } else {
                        tag.setItems(AppUtil.getSearchUrl());
                    }
                }
                break;
            case 1:
                if(src instanceof TextInput) {
                    this.setOptionsEnabled(true);
                }
        }

    }

    public static void confirmExit() {
        String title = "Exit";
        String message;
        if(DownloadManager2.hasActiveDownload()) {
            message = "You going to download, make sure to exit the browser?";
        } else {
            message = "Confirm Exit SOO browser? EN by Talven88";
        }

        AppUtil.showAlert(title, message, 3, true);
    }

    public final void commandAction(MenuCommand cmd, VisibilityAware item) {
        if(cmd != exitCommand && cmd != quitCommand) {
            // commandState -2 means the Options menu has focus (see handleMenuEvent). Only then
            // are go, delete and back routed to the text fields; in every other state commands go
            // to the tab switch or the browser.
            if(this.commandState == -2) {
                Item focused = this.mainList.focusedItem;
                if(this.backCommand10 == null || cmd != this.backCommand10) {
                    String query = null;
                    // Any command other than the go, OK and new-window commands is forwarded to
                    // whichever text field has focus. Delete is mapped to the shared TextInput
                    // delete command first.
                    if(cmd != this.goCommand && (this.goSoftKey == null || cmd != this.goSoftKey) && cmd != this.urlField.newWindowCommand && cmd != this.searchField.newWindowCommand && cmd != this.urlField.okCommand && cmd != this.searchField.okCommand) {
                        if(cmd != this.deleteCommand) {
                            if(focused == this.urlField) {
                                this.urlField.onCommand(cmd, focused);
                            } else if(focused == this.searchField) {
                                this.searchField.onCommand(cmd, focused);
                            }
                        } else if(focused == this.urlField) {
                            this.urlField.onCommand(TextInput.deleteCommand, focused);
                        } else if(focused == this.searchField) {
                            this.searchField.onCommand(TextInput.deleteCommand, focused);
                        }
                    } else {
                        int type = 0;
                        String url = null;
                        // Anything not tied to the URL field, the Enter URL item or the URL OK
                        // command is checked for a search. If it is not a search either, type
                        // stays 0 and url stays null, and addItem(0, null) is still called.
                        if(focused != this.urlField && focused != this.enterUrlItem && cmd != this.urlField.okCommand) {
                            if(focused == this.searchField || focused == this.searchItem || cmd == this.searchField.okCommand) {
                                type = 2;
                                // A blank or whitespace-only keyword closes the search field,
                                // restores the options menu and shows a toast. It returns before
                                // any history entry or window is created.
                                if((query = this.searchField.getContent()) == null || query.trim().length() <= 0) {
                                    this.searchField.setVisible2(false);
                                    this.searchField.setActive(false);
                                    this.searchField.updated = false;
                                    this.setEditMode(false);
                                    this.createOptionsMenu();
                                    AppHost.show("Please enter a keyword to search");
                                    this.requestRepaint();
                                    return;
                                }

                                UrlHistory.getInstance();
                                // The raw keyword is stored before encoding, and only if it is not
                                // already in the list, so repeated searches do not duplicate
                                // history entries.
                                if(!UrlHistory.getEntries().contains(query)) {
                                    UrlHistory.getInstance();
                                    UrlHistory.addEntry(query);
                                }

                                this.setEditMode(false);
                                this.createOptionsMenu();
                                this.requestRepaint();

                                try {
                                    // If encoding throws, the raw keyword is appended to the
                                    // search base URL unchanged.
                                    query = AppUtil.encode(query, "utf-8");
                                } catch (Throwable e) {
                                }

                                url = AppUtil.getSearchBaseUrl() + query;
                                Context.lastInputType = 0;
                            }
                        } else {
                            String typed;
                            if((typed = this.urlField.getContent()) == null || typed.trim().length() <= 0) {
                                this.urlField.setVisible2(false);
                                this.urlField.setActive(false);
                                this.urlField.updated = false;
                                this.setEditMode(false);
                                this.createOptionsMenu();
                                AppHost.show("URL is empty, please re-enter!");
                                this.requestRepaint();
                                return;
                            }

                            BaseScreen.inhibitPaint = false;
                            if("wap.".equals(typed.trim()) || "www.".equals(typed.trim())) {
                                this.urlField.setVisible2(false);
                                this.urlField.setActive(false);
                                this.urlField.updated = false;
                                return;
                            }

                            String scheme = "http://";
                            if(typed.indexOf("://") == -1) {
                                typed = scheme.concat(typed);
                            }

                            url = typed;
                            UrlHistory.getInstance();
                            if(!UrlHistory.getPrefixes().contains(url)) {
                                UrlHistory.getInstance();
                                UrlHistory.addPrefix(url);
                            }

                            Context.lastInputType = 1;
                        }

                        // The menu layout is reset only while the history store holds 8 entries or
                        // fewer; above that the typed text and menu mode stay as they are.
                        if(AppUtil.browserInstance.historyStore.size <= 8) {
                            this.refreshLayout();
                        }

                        AppUtil.flush();
                        BrowserPage window = null;
                        // The new-window commands stop here when the browser refuses another
                        // window. This happens after the query was recorded and the layout
                        // flushed, so those side effects remain.
                        if((cmd == this.urlField.newWindowCommand || cmd == this.searchField.newWindowCommand) && !AppUtil.browserInstance.canOpenWindow()) {
                            return;
                        }

                        if(type == 2) {
                            window = AppUtil.browserInstance.addItem(2, url);
                        } else if(type == 0) {
                            window = AppUtil.browserInstance.addItem(0, url);
                        }

                        if(window != null) {
                            ((BrowserPage)window).getPageState().typedByUser = true;
                            if(window instanceof MenuScreen) {
                                ((MenuScreen)window).setKeyword(query);
                            }
                        }
                    }
                    AppUtil.browserInstance.commandAction(cmd, item);
                } else {
                    this.refreshLayout();
                    this.removeCommand(this.backCommand10);
                    this.attachCommands();
                    this.selectItem(this.searchMode);
                    this.setEditMode(false);
                    AppUtil.pendingFlag = this.searchMode;
                    inhibitPaint = false;
                    // OR-ing -5 sets every dirty bit except bit 2.
                    this.dirtyFlags |= -5;
                    this.updateSoftKeys();
                }
            } else {
                if(cmd == this.switchCommand) {
                    this.switchToTab((this.currentIndex + 1) % this.pages.size);
                    AppUtil.browserInstance.refreshSoftKeys();
                } else {
                    AppUtil.browserInstance.commandAction(cmd, item);
                }

            }
        } else {
            confirmExit();
        }
    }

    public final void resetSelection() {
        Container c;
        if((c = this.menu) == null) {
            return;
        }

        c.scrollTo(c.getScrollOffset());
        Item owner = c.focusedItem;
        this.setCurrentItem(this.getFocusedItem());

        Item parent;
        // This walks down nested containers to the innermost focused item, which is then
        // unfocused, including an ExpandablePanel's popup.
        for(parent = owner; parent != null && parent instanceof Container; parent = ((Container)parent).focusedItem) {
        }

        ExpandablePanel panel;
        if(parent instanceof ExpandablePanel) {
            (panel = (ExpandablePanel)parent).popup.setFocusIndex(-1);
        }

        if(parent != null) {
            ((Container)parent.getContainer()).setFocusIndex(-1);
        }

    }

    protected final boolean handleKeyAction(int dr, int code) {
        int oldFocus = this.menu.focusIndex;
        boolean result = false;
        if(this.isContentFocused()) {
            result = this.menu.handleKeyPress(dr, code);
        }

        int newFocus = this.menu.focusIndex;
        // A left/right key that moved the focus inside the list is undone so it can switch tabs
        if(result && (newFocus < oldFocus || code == 1 && newFocus > oldFocus) && this.menu.isLowerFocused() && (code == 5 && dr != 54 || code == 2 && dr != 52)) {
            result = false;
            this.menu.setFocusIndex(oldFocus);
        }

        if(!result && this.isBottomFocused()) {
            // scrollLimit starts at the current tab, so a key that matches neither branch leaves
            // it equal and no tab switch happens.
            int scrollLimit = this.currentIndex;
            // The right key moves one tab forward. It only does so when the tab bar wraps or a
            // later tab exists, and the result is clamped to the last index. For example, with 3
            // pages and currentIndex 2 under wrapAround the target stays 2, so nothing happens.
            if(code == 5 && dr != 54 && (this.tabBar.wrapAround || this.currentIndex < this.pages.size - 1)) {
                scrollLimit = this.currentIndex + 1;
                if(scrollLimit > this.pages.size - 1) {
                    scrollLimit = this.pages.size - 1;
                }
            } else if(code == 2 && dr != 52 && (this.tabBar.wrapAround || this.currentIndex > 0)) {
                scrollLimit = this.currentIndex - 1;
                if(scrollLimit < 0) {
                    scrollLimit = 0;
                }
            }

            // Returning true here consumes the key, so the focus and label updates below are
            // skipped for a tab change.
            if(this.currentIndex != scrollLimit) {
                this.switchToTab(scrollLimit);
                return true;
            }
        }

        if(!this.isBottomFocused()) {
            this.setCurrentItem(this.getFocusedItem());
            this.tabBar.setText(AppUtil.labels[97]);
        }

        if(result) {
            this.requestRepaint();
        }

        return result;
    }

    public final void switchToTab(int index) {
        // Index 2 matches the default websiteTabIndex; that page is refreshed before being shown.
        if(index == 2) {
            this.openWebsiteTab();
        }

        this.setCurrentIndex(index);
        EventBus.log("switchtab", this.menu, null);
        this.dirtyFlags |= 259;
    }

    public final void setCurrentIndex(int index) {
        this.tabBar.setText(AppUtil.labels[98]);
        // The current page is checked, not the target, so leaving a disallowed page is blocked.
        if(!this.isPageAllowed(this.currentIndex)) {
            return;
        }

        this.currentIndex = index;
        this.tabBar.setSelected(index);
        Container tab = (Container)this.pages.get(index);
        this.menu = tab;
        this.menu.setFocus(0, true);
        if(this.mode != 0) {
            tab.setMaxWidth(this.mode);
        }

        this.notifyPageChanged(this.currentIndex);
    }

    public final ImageChooser getMenuBar2() {
        return this.tabBar;
    }

    public final Container getMenuBar() {
        return this.menu;
    }

    public final void updateLinkLabels() {
        if(AppUtil.skinIndex == 0) {
            this.coolPhoneLink.setIcon("bv");
            this.internetLink.setIcon("fa");
        } else {
            this.coolPhoneLink.setIcon("bw");
            this.internetLink.setIcon("fb");
        }

    }

    protected final void paintMenu(Graphics g) {
        super.paintMenu(g);
        if((this.currentIndex == this.historyTabIndex || this.currentIndex == 0) && this.popupMenu != null) {
            ScaledGraphics sg = new ScaledGraphics(g);
            // The More button's size is cached the first time it is needed and reused for painting
            // and hit tests.
            if(this.moreButtonWidth == 0) {
                this.moreButtonWidth = this.popupMenu.getWidth();
            }

            int x = this.getWidth() - this.moreButtonWidth;
            if(this.moreButtonHeight == 0) {
                this.moreButtonHeight = this.popupMenu.getHeight();
            }

            int y = this.getHeight() - this.moreButtonHeight - this.bottomBarHeight;
            this.popupMenu.paint(x, y, 0, this.viewWidth, sg);
        }

    }

    protected final void paintBackground(Graphics g) {
        if(!AppUtil.autoSoftBar || !AppUtil.transferLocked) {
            super.paintBackground(g);
        }

        TransferTask panel;
        if((panel = this.getPanel()) != null && panel.isActive()) {
            // With autoSoftBar on, the soft bar is shown while a transfer runs and hidden
            // afterwards unless it has focus.
            if(AppUtil.autoSoftBar && !this.dialog.isVisible()) {
                this.dialog.setVisible(true);
                this.dialog.setOwner(false);
                this.laidOut = false;
                this.updateSoftKeys2();
                this.updateSoftKeys();
            }

            this.panelVisible = true;
            Item item;
            if((item = AppUtil.browserInstance.getOverlay().getCurrentItem(AppUtil.browserInstance.getCurrentPage())) != null && item instanceof AnimatedImageItem && !((AnimatedImageItem)item).finished2) {
                ((AnimatedImageItem)item).finished2 = true;
                ((AnimatedImageItem)item).hide();
            }

            ProgressItem progressBar;
            (progressBar = panel.getProgress()).setValue(AppUtil.getString(226 + AppUtil.skinIndex));
            this.cancelButton.setCaption(AppUtil.getString(228 + AppUtil.skinIndex));
            ScaledGraphics sg = new ScaledGraphics(g);
            final int x = this.getWidth();
            final int y = this.getHeight();
            if(!this.cancelButton.isEmpty()) {
                this.cancelButton.setBounds(x, x, y);
            }

            // The progress bar fills the width left after two cancel-button widths and 4 pixels.
            // For example, 240 - 2*30 - 4 = 176.
            int progressWidth = x - (this.cancelButton.width << 1) - 2 - 2;
            if(!progressBar.isEmpty() || progressWidth != progressBar.width) {
                progressBar.setBounds(progressWidth, progressWidth, y);
            }

            progressBar.paint(this.cancelButton.width + 2, this.getHeight() - progressBar.height, this.cancelButton.width + 2, this.cancelButton.width + progressWidth, sg);
            // The cancel key is drawn only when the transfer is not locked.
            if(!AppUtil.transferLocked) {
                int cancelX = this.getWidth() - this.cancelButton.width;
                this.cancelButton.setWidth(progressBar.height);
                this.cancelButton.paint(cancelX, this.getHeight() - this.bottomBarHeight, cancelX, x, sg);
            }

            BaseScreen.overlayPending = false;
        } else {
            this.panelVisible = false;
            if(AppUtil.autoSoftBar && this.dialog.isVisible() && !this.dialog.isFocused) {
                this.dialog.setVisible(false);
                this.dialog.setOwner(false);
                this.laidOut = false;
                this.updateSoftKeys2();
                this.updateSoftKeys();
            }
        }

    }

    public final TransferTask getPanel() {
        WindowManager panelInstance;
        if((panelInstance = AppUtil.browserInstance) != null && panelInstance.browserMode == this) {
            return TransferTask.forPage(panelInstance.getCurrentPage());
        } else {
            return null;
        }
    }

    public final void refreshLayout2() {
        this.requestRepaint();
    }

    public final void refresh() {
        this.requestRepaint();
    }

    public final void dismissDialog() {
        this.requestRepaint();
    }

    public final void dismissIfOpen() {
        TransferTask panel;
        if((panel = this.getPanel()) != null && panel.getProgress() != null) {
            this.requestRepaint();
        }

    }

    public final void onPanelChanged(TransferTask prev) {
    }

    public final int onKeyPressed(int key) {
        TransferTask panel;
        if((panel = this.getPanel()) != null && panel.isActive()) {
            int gameAction = 0;

            try {
                gameAction = this.getGameAction2(key);
            } catch (Exception e) {
            }

            if(gameAction != 0) {
                // Each game action is a bit in the key masks; action 0 is not recorded.
                int bits = 1 << gameAction;
                this.pressedKeys |= bits;
                this.releasedKeys &= ~bits;
            }

            // While a transfer is active, the alternate soft key is consumed with code 6 on press;
            // the release below performs the stop.
            if(this.isSoftKeyAlt(key, gameAction)) {
                return 6;
            }
        }

        int res;
        if((res = super.onKeyPressed(key)) == 0) {
            // Key -8 asks for deletion of bookmarks when more than one item exists, or of history
            // when its second section has focus.
            if(key == -8 && this.commandState == 0 && !this.popupMenu.locked) {
                if(this.currentIndex == this.historyTabIndex || this.currentIndex == 0) {
                    if(this.currentIndex == 0) {
                        if(BookmarkStore.listTab.getItemCount() > 1) {
                            AppUtil.showAlert("Delete", "To confirm the deletion?", 15, true);
                        }
                    } else if(this.currentIndex == this.historyTabIndex && this.historyList.focusIndex == 1) {
                        AppUtil.showAlert("Delete", "Whether to delete the history?", 14, true);
                    }
                }
            }

            this.removeCommand(this.switchCommand);
        } else {
            this.updateSoftKeys2Menu();
        }

        return res;
    }

    public final int onKeyReleased(int key) {
        TransferTask panel;
        if((panel = this.getPanel()) != null && panel.isActive()) {
            int gameAction = 0;

            try {
                gameAction = this.getGameAction2(key);
            } catch (Exception e) {
            }

            if(gameAction != 0) {
                int bits = 1 << gameAction;
                this.pressedKeys |= bits;
                this.releasedKeys &= ~bits;
            }

            if(this.isSoftKeyAlt(key, gameAction)) {
                // While the transfer is locked, the key is handed to handleSpecialKey instead of
                // stopping the transfer.
                if(AppUtil.transferLocked) {
                    this.handleSpecialKey(key);
                    return 0;
                }

                if(!this.hasDialog()) {
                    ScreenListener listener = panel.listener;
                    // The listener is read before stop(). A loader's screen is destroyed if it has
                    // one; otherwise its timer is reset.
                    panel.stop();
                    if(listener != null && listener instanceof Context) {
                        Context loader = (Context)listener;
                        BaseScreen screen = loader.screen;
                        if(screen != null) {
                            screen.clearSelection();
                            screen.destroy();
                            loader.screen = null;
                        } else {
                            loader.resetTimer();
                        }

                        System.gc();
                    }

                    this.dirtyFlags |= 323;
                    return 6;
                }
            }
        }

        return super.onKeyReleased(key);
    }

    protected final void onItemFocused(Item item) {
        if(item != this.headerItem) {
            this.tabBar.setText(AppUtil.labels[97]);
        }

        if(AppUtil.menuMode) {
            this.refreshLayout();
        }

        // While a transfer panel exists, focus is cleared from the other areas and the base
        // handling is skipped.
        if(this.getPanel() != null) {
            this.clearFocus(item, this.menu);
            this.clearFocus(item, this.headerItem);
            this.clearFocus(item, this.footerItem);
            this.clearFocus(item, this.statusItem);
            return;
        }

        super.onItemFocused(item);
    }

    public final int handlePointerEvent(int x, int y) {
        boolean emphasized = false;
        // Taps above the dialog in menu mode go to the overlay menu and are not passed on.
        if(AppUtil.menuMode && this.dialog != null && !this.hasDialog() && y < this.dialog.y) {
            this.overlayMenu.handlePointerDown(x - this.overlayMenu.x, y - this.overlayMenu.y);
            if(this.dialog != null && this.hasDialog()) {
                if(!this.dialog.handlePointerDown(x - this.dialog.x, y - this.dialog.y)) {
                    this.closeDialog();
                } else {
                    this.dirtyFlags |= 64;
                }
            }

            emphasized = true;
        }

        if(!emphasized && optionsMenu != null && this.ready) {
            emphasized = this.handleTouchMenu(x, y);
        }

        if(!emphasized && !AppUtil.menuMode) {
            if(this.moreButtonWidth == 0) {
                this.moreButtonWidth = this.popupMenu.getWidth();
            }

            if(this.moreButtonHeight == 0) {
                this.moreButtonHeight = this.popupMenu.getHeight();
            }

            int mx = this.getWidth() - this.moreButtonWidth;
            int my = this.getHeight() - this.moreButtonHeight - this.bottomBarHeight;
            // Hit tests use the same bottom-right position that paintMenu draws the More button
            // at.
            if(emphasized = this.popupMenu.handlePointerDown(x - mx, y - my)) {
                this.dirtyFlags |= 259;
            } else {
                this.popupMenu.setFocusIndex(-1);
            }
        }

        int result;
        if(!emphasized) {
            result = super.handlePointerEvent(x, y);
            this.updateSoftKeys2Menu();
            return result;
        } else {
            this.inhibitDrag = false;
            this.requestRepaint();
            this.dragged = false;
            return 1;
        }
    }

    public final int handlePress(int x, int y) {
        boolean q = false;
        if(AppUtil.menuMode) {
            this.mainList.getItem(0).handlePointerDrag(x - this.mainList.x, y - this.mainList.y);
        }

        if(AppUtil.transferLocked) {
            q = true;
        }

        if(!q) {
            return super.handlePress(x, y);
        } else {
            this.inhibitDrag = false;
            this.requestRepaint();
            this.dragged = false;
            return 1;
        }
    }

    public final int handlePointerUp(int x, int y) {
        boolean selectedIndex = false;
        if(AppUtil.menuMode && this.dialog != null && !this.hasDialog() && y < this.dialog.y) {
            boolean v;
            if(!(v = this.overlayMenu.handlePointerUp(x - this.overlayMenu.x, y - this.overlayMenu.y))) {
                this.refreshLayout();
            }

            if(!v && this.dialog != null && this.hasDialog()) {
                if(!this.dialog.handlePointerUp(x - this.dialog.x, y - this.dialog.y)) {
                    this.closeDialog();
                } else {
                    this.dirtyFlags |= 64;
                }
            }

            selectedIndex = true;
        }

        if(!selectedIndex && optionsMenu != null && this.ready) {
            selectedIndex = this.handleDrag(x, y);
        }

        if(!selectedIndex && this.popupMenu != null) {
            if(this.moreButtonWidth == 0) {
                this.moreButtonWidth = this.popupMenu.getWidth();
            }

            if(this.moreButtonHeight == 0) {
                this.moreButtonHeight = this.popupMenu.getHeight();
            }

            int mx = this.getWidth() - this.moreButtonWidth;
            int my = this.getHeight() - this.moreButtonHeight - this.bottomBarHeight;
            if(selectedIndex = this.popupMenu.handlePointerUp(x - mx, y - my)) {
                this.popupMenu.setFocusIndex(-1);
                this.dirtyFlags |= 259;
            }
        }

        TransferTask panel;
        // Tapping the bottom-right cancel area stops an active, unlocked transfer.
        if((panel = this.getPanel()) != null && panel.isActive() && this.dialog != null && this.cancelButton != null && !this.hasDialog() && !AppUtil.transferLocked && y > this.dialog.y && x > this.viewWidth - this.cancelButton.width) {
            panel.stop();
            this.dirtyFlags |= 323;
        }

        int v;
        if(!selectedIndex) {
            v = super.handlePointerUp(x, y);
            this.updateSoftKeys2Menu();
            return v;
        } else {
            this.inhibitDrag = false;
            this.requestRepaint();
            return 1;
        }
    }

    private void updateSoftKeys2Menu() {
        // Switch is offered only in state -1.
        if(this.commandState == -1) {
            this.addCommand(this.switchCommand);
        } else {
            this.removeCommand(this.switchCommand);
        }

    }

    public final void onHide() {
        super.onHide();
        if(AppUtil.menuMode && this.panelVisible) {
            this.refreshLayout();
        }

    }

    private void createMoreTab() {
        if(this.popupMenu == null) {
            this.popupMenu = new Container(false);
            Image icon = AppUtil.loadImage("bz");
            AnimatedImageItem moreItem;
            (moreItem = new AnimatedImageItem("More", icon, AppUtil.labels[180])).applyProperties(this.moreCommand, false);
            moreItem.setListener((ActionListener)this);
            this.popupMenu.add((Item)moreItem);
        }

    }

    public final boolean handlePress2(int mx, int my) {
        boolean result;
        if(result = super.handlePress2(mx, my)) {
            if(this.linksList.contains(mx - this.linksList.x, my - this.linksList.y)) {
                result = false;
            } else if(this.headerItem.contains(mx - this.headerItem.x, my - this.headerItem.y)) {
                result = false;
            } else if(AppUtil.transferLocked) {
                result = false;
            } else if(optionsMenu.contains(mx - optionsMenu.x, my - optionsMenu.y)) {
                // Presses in the 40 pixels above the bottom bar inside the options menu are not
                // claimed.
                if(my > this.getHeight() - 40 - this.bottomBarHeight) {
                    result = false;
                }
            }
        }

        return result;
    }

    public final void onPopupShown(int mx, int my) {
        int step;
        if(AppUtil.menuMode) {
            // In menu mode a tap on the active field fires the right command for URL mode or the
            // left one for search mode. Outside menu mode, item 0 fires the right command and item
            // 1 the left one.
            if(this.searchMode == 0) {
                if(this.urlField.contains(mx - this.mainList.x, my - this.mainList.y)) {
                    rightCommand.enabled = true;
                    this.dispatchCommand(rightCommand);
                }
            } else if(this.searchMode == 1) {
                if(this.searchField.contains(mx - this.mainList.x, my - this.mainList.y)) {
                    leftCommand.enabled = true;
                    this.dispatchCommand(leftCommand);
                }
            }
        } else {
            Item item;
            if((item = this.mainList.getItemAt(mx - this.mainList.x, my - this.mainList.y)) != null) {
                if((step = this.mainList.indexOf(item)) == 0) {
                    rightCommand.enabled = true;
                    this.dispatchCommand(rightCommand);
                } else if(step == 1) {
                    leftCommand.enabled = true;
                    this.dispatchCommand(leftCommand);
                }
            }
        }

        if(this.currentIndex == 0 && this.menu.contains(mx - this.menu.x, my - this.menu.y)) {
            centerCommand.enabled = true;
            this.dispatchCommand(centerCommand);
        }

    }
}
