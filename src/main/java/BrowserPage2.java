/*
 * Builds and runs the browser's start page: a tabbed screen with the bookmark list on page 0,
 * history on page 1 and a page 2 filled from a looked-up component. Above the tabs sits a
 * two-entry menu, "Enter URL" and "Search"; choosing one enters a maximized edit mode in which a
 * URL or search field with history suggestions takes the soft keys. recreateKeyHandler builds all
 * of this, onCommand enters edit mode, createOptionsMenu sets the soft keys from AppUtil.menuMode
 * and searchMode, commandAction turns the typed text into a URL opened through the window manager,
 * and refreshLayout returns to the plain menu. While a transfer task is active for the current
 * window, paint and key handlers also draw and drive a progress bar with a Cancel button.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own listener: its list entries, lists, fields and commands are all wired back to
 * this object in recreateKeyHandler, so item actions arrive in onCommand, field events in
 * onItemAction and soft-key presses in commandAction.
 */
public final class BrowserPage2 extends TabbedPages implements Navigable, ActionListener, CommandListener2 {
    // Options Tab
    public Container mainList;
    // Links Tab
    public Container linksList;
    // URL Suggestion Panel
    public UrlSuggestPanel urlField;
    /**
     * Both text fields are created once, when still null, in recreateKeyHandler and reused on
     * later rebuilds until destroy nulls them.
     */
    public UrlSuggestPanel searchField;
    // Menu Items
    private AnimatedImageItem internetLink;
    /**
     * The two fixed links in linksList; selecting one opens its content through openUrl.
     */
    private AnimatedImageItem coolPhoneLink;
    /**
     * The two entries of mainList; onCommand switches on them to start URL or search editing.
     */
    private AnimatedImageItem enterUrlItem;
    private AnimatedImageItem searchItem;
    // Menu Commands
    private MenuCommand goCommand;
    /**
     * Single soft key whose label createOptionsMenu sets to "Go" or "Search"; createOptionsMenu
     * does nothing while it is still null.
     */
    private MenuCommand goSoftKey;
    /**
     * Offered while editing; in commandAction, with commandState -2, it leaves edit mode and
     * restores the menu.
     */
    private MenuCommand backCommand10 = new MenuCommand("Back", 2, 1);
    private MenuCommand moreCommand = new MenuCommand("More", 4, 1);
    /**
     * Added by updateSwitchCommand only while commandState is -1; commandAction uses it to step to
     * the next tab.
     */
    public MenuCommand switchCommand = new MenuCommand("Switch", 2, 1);
    /**
     * Replaces Back while the edited field holds text; commandAction forwards it to the focused
     * field as TextInput.deleteCommand.
     */
    private MenuCommand deleteCommand = new MenuCommand("Delete", 2, 1);
    // Tab state
    public int historyTabIndex = 1;
    private int websiteTabIndex = 2;
    /**
     * Bookmark store singleton, loaded and rendered into page 0 by recreateKeyHandler.
     */
    private BookmarkStore pageLoader;
    /**
     * Rewritten on every background paint: true while a transfer task is active, false otherwise;
     * onHide reads it.
     */
    public boolean panelVisible = true;
    /**
     * 0 for URL editing, 1 for search editing; it is also the mainList index refreshLayout selects
     * last (0 Enter URL, 1 Search).
     */
    public int searchMode = 0;
    /**
     * In the shown code only openUrl sets these flags, both at once.
     */
    public boolean urlSubmitted = false;
    public boolean searchSubmitted = false;
    public Container historyList;
    // Dimensions
    private int moreButtonWidth = 0;
    private int moreButtonHeight = 0;
    /**
     * Drawn at the right of the transfer progress bar; taps on it are detected in handlePointerUp.
     */
    private TextItem cancelButton = new TextItem(null, "Cancel");

    /**
     * No tab icons are passed to the parent; commandState starts at -1 so Switch is offered before
     * any menu event.
     */
    public BrowserPage2(String s, String[] lab, AttributeSet attr) {
        super(s, lab, null, attr);
        createCommands();
        this.commandState = -1;
        this.released = false;
    }

    /**
     * The text fields animate only in edit mode, while the window manager's layout is advanced on
     * every frame.
     */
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

        AppUtil.windowManager.layout.update(dt, bounds);
    }

    /**
     * Binds goCommand to the new link, so goCommand must already exist; recreateKeyHandler creates
     * it before calling this.
     */
    private AnimatedImageItem createLink(String text, String icon) {
        AnimatedImageItem link;
        (link = new AnimatedImageItem(text, AppUtil.loadImage(icon), AppUtil.styles[182])).applyProperties(this.goCommand, false);
        link.setHandler((ActionListener)this);
        return link;
    }

    /**
     * Resets the search entry and the search field's bar to the default icon and shows the current
     * search engine's name on the entry; needs searchItem and searchField to exist.
     */
    private void refreshSearchIcon() {
        Image icon = AppUtil.defaultImage();
        this.searchItem.setImage(icon);
        this.searchItem.setText(AppUtil.getSearchEngineName(AppUtil.getSearchEngineIndex()));
        this.searchItem.setVisible(false);
        this.searchField.getMenuBar().setImage(icon);
    }

    /**
     * Handles the actions of the menu entries, the two links and the More item; only the commands
     * listed below are acted on, anything else is ignored.
     */
    public final void onCommand(MenuCommand cmd, Item item) {
        // Entering URL editing runs only once the program has started. searchMode 0 later makes
        // createOptionsMenu label the soft key "Go" and read the URL field.
        if(item == enterUrlItem && cmd == this.goCommand && AppUtil.started) {
            if(this.backCommand10 != null) {
                this.addCommand2(this.backCommand10);
            }

            AppUtil.maximized = true;
            keyRepeat = true;
            this.dirtyFlags |= 80;
            EventBus.dispatch("gomax", enterUrlItem, null);
            this.searchMode = 0;
            AppUtil.menuMode = true;
            this.createOptionsMenu();
            this.mainItem.setTitle("Options");
        } else if(item == searchItem && cmd == this.goCommand && AppUtil.started) {
            AppUtil.maximized = true;
            keyRepeat = true;
            this.dirtyFlags |= 80;
            String p;
            if(this.getDisplayWidth() <= 240) {
                p = "gomax";
            } else {
                p = "gomax-w";
            }

            EventBus.dispatch(p, searchItem, null);
            if(this.backCommand10 != null) {
                this.addCommand2(this.backCommand10);
            }

            this.searchMode = 1;
            AppUtil.menuMode = true;
            this.createOptionsMenu();
            this.mainItem.setTitle("Options");
        } else if((item == this.internetLink || item == this.coolPhoneLink) && cmd == this.goCommand) {
            if(AppUtil.transferLocked) {
                return;
            }

            if(!AppUtil.allowNavigation()) {
                return;
            }

            this.openUrl(((AnimatedImageItem)item).getContent());
        } else if(cmd == this.moreCommand) {
            BookmarkScreen screen = null;
            if(this.currentIndex == this.historyTabIndex) {
                screen = new BookmarkScreen("History", BookmarkScreen.HISTORY, AppUtil.styles[95]);
                BrowsingHistory.getInstance();
                BrowsingHistory.resetSelectionIfTwo();
            } else if(this.currentIndex == 0) {
                screen = new BookmarkScreen("Bookmarks List", BookmarkScreen.BOOKMARKS, AppUtil.styles[95]);
            }

            if(screen != null) {
                screen.recreateKeyHandler();
                // The new screen returns to the window manager and remembers the screen that was
                // current when it opened.
                screen.returnScreen = AppUtil.windowManager;
                screen.rootMenu = ScreenNavigator.getCurrent();
                screen.setOptionsEnabled(true);
                ScreenNavigator.pushScreen(screen);
                Item mb;
                // On the history tab, a focused expandable entry in the new screen starts out
                // expanded.
                if(this.currentIndex == this.historyTabIndex && screen.historyList != null && (mb = screen.historyList.focusedItem) instanceof ExpandablePanel) {
                    ((ExpandablePanel)mb).expand();
                }
            }
        }

    }

    /**
     * Opens the URL only if a component is registered for it and the window manager hands back a
     * page; the submitted flags are set either way.
     */
    public final void openUrl(String url) {
        Component found;
        if((found = AppUtil.findComponent(url)) != null) {
            found.applyStyle(AppUtil.styles[138]);
            BrowserPage target;
            if((target = AppUtil.windowManager.openPage(found)) != null) {
                target.setUrl(url);
                target.setVisible(true);
                ScreenNavigator.pushScreen(target);
            }
        }

        this.searchSubmitted = true;
        this.urlSubmitted = true;
    }

    /**
     * A non-negative index selects that menu entry (a no-op if it is already selected); -1 instead
     * drops Go and Back, rebuilds the menu and clears the selection.
     */
    public final void selectItem(int i) {
        if(this.mainList == null) {
            return;
        }

        try {
            if(i != -1) {
                this.refreshSearchIcon();
                if(this.mainList.selectedIndex == i) {
                    return;
                }

                this.mainList.setSelectedIndex(i);
                return;
            }

            if(this.goSoftKey != null) {
                this.removeCommand2(this.goSoftKey);
            }

            if(this.backCommand10 != null) {
                this.removeCommand2(this.backCommand10);
            }

            this.refreshLayout();
            this.mainList.setSelectedIndex(-1);
            Image icon = AppUtil.defaultImage();
            this.searchItem.setImage(icon);
        } catch (Exception e) {
        }

    }

    /**
     * Sets the soft keys for the current edit state. Outside edit mode it only removes Go. In edit
     * mode an active field gets just Back; otherwise Go is shown with Delete when the field has
     * text, else Back. Example: searchMode 1 and search text "abc" give "Search" plus Delete.
     */
    public final void createOptionsMenu() {
        if(this.goSoftKey == null) {
            return;
        }

        this.removeCommand2(this.goSoftKey);
        if(AppUtil.menuMode) {
            // Back and Delete are removed first so that each call leaves exactly the pair chosen
            // below.
            this.removeCommand2(this.backCommand10);
            this.removeCommand2(this.deleteCommand);
            if(this.urlField.active || this.searchField.active) {
                this.addCommand2(this.backCommand10);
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
                this.addCommand2(this.goSoftKey);
                this.addCommand2(url.length() > 0?this.deleteCommand:this.backCommand10);
            }
        }

        // Closes the main item and forces a fresh layout and repaint so the new soft keys and icon
        // show.
        this.mainItem.setOpen(false);
        this.mainItem.invalidateLayout();
        this.laidOut = false;
        this.refreshSearchIcon();
        this.requestRelayout();
        this.requestRepaint2();
        BaseScreen.dirtyFlags |= 64;
    }

    /**
     * Returns the page to the plain menu: empties both fields, rebuilds and restyles the two
     * entries, leaves edit mode and retitles the bar "Menu". menuMode is cleared before
     * createOptionsMenu so that call only drops Go; Back and Delete are then removed here because
     * createOptionsMenu leaves them alone outside edit mode.
     */
    public final void refreshLayout() {
        this.mainList.clear();
        this.searchField.setText("");
        this.urlField.setText("");
        this.enterUrlItem.setText("Enter URL");
        this.searchItem.setText("Search");
        this.refreshSearchIcon();
        this.mainList.add(this.enterUrlItem);
        this.mainList.add(this.searchItem);
        this.enterUrlItem.applyStyle(AppUtil.styles[156]);
        this.searchItem.applyStyle(AppUtil.styles[158]);
        this.urlField.setLabel(AppUtil.styles[168]);
        this.searchField.setLabel(AppUtil.styles[176]);
        this.mainList.applyStyle(AppUtil.styles[179]);
        AppUtil.menuMode = false;
        this.createOptionsMenu();
        if(this.backCommand10 != null) {
            this.removeCommand2(this.backCommand10);
        }

        if(this.deleteCommand != null) {
            this.removeCommand2(this.deleteCommand);
        }

        this.mainItem.setTitle("Menu");
        this.resetSelection();
        int size = this.mainList.getItemCount();

        // Steps the selection over each entry before it settles on the one matching searchMode;
        // with two entries and searchMode 1 it selects 0, 1 and then 1.
        for(int i = 0; i < size; ++i) {
            this.mainList.setSelectedIndex(i);
        }

        this.mainList.setSelectedIndex(this.searchMode);
    }

    /**
     * Only -2 and -4 change the page. -2 clears the links selection, puts the menu on its first
     * entry and deselects the tab bar; -4 clears the menu selection.
     */
    public final void handleMenuEvent(int eventType) {
        // The state is stored before the switch, so commandAction and updateSwitchCommand see it
        // even for the ignored codes -1 and -3.
        this.commandState = eventType;
        switch (eventType) {
            case -2:
                this.linksList.setSelectedIndex(-1);
                this.mainList.setSelectedIndex(0);
                this.resetSelection();
                this.tabBar.setSelected(-1);
                ((ImageLabel)this.tabBar.items.get(this.tabBar.selectedIndex)).release();
                return;
            case -1:
            case -3:
                return;
            case -4:
                this.mainList.setSelectedIndex(-1);
                this.resetSelection();
                return;
            default:
        }
    }

    /**
     * Page 2 is swapped for the component found by name; if none is found the current page stays.
     */
    private void openWebsiteTab() {
        Component wp;
        if((wp = AppUtil.findComponent("Website Daquan")) != null) {
            this.removePage(this.websiteTabIndex);
            this.replacePage(this.websiteTabIndex, wp, null);
        }

    }

    public final void onShow() {
        // -1 sets every dirty bit, so the whole screen is redrawn once shown.
        this.dirtyFlags = -1;
        super.onShow();
        this.refreshSearchIcon();
    }

    /**
     * Builds the page. goCommand is made first because the links, fields and entries bind it.
     * mainList is new on each call, while fields, entries and links are reused when present.
     * History is then reloaded into page 1, bookmarks into page 0, the More popup attached to
     * both, and page 2 filled last.
     */
    public final void recreateKeyHandler() {
        super.recreateKeyHandler();
        this.createCommands();
        this.goCommand = new MenuCommand("Go", 4, 8);
        if(this.linksList == null) {
            this.linksList = new Container(true, AppUtil.styles[184]);
            this.linksList.setListener(this);
        }

        if(this.coolPhoneLink == null) {
            this.coolPhoneLink = this.createLink("Cool phone", "bv");
        }

        if(this.internetLink == null) {
            this.internetLink = this.createLink("Internet Station", "fa");
        }

        this.linksList.add(this.coolPhoneLink);
        this.linksList.add(this.internetLink);
        this.setLowerItemInternal(this.linksList);
        this.mainList = new Container(true, AppUtil.styles[179]);
        this.mainList.setListener(this);
        this.mainList.setMaxWidth(200);
        if(this.urlField == null) {
            // URL field whose suggestions onItemAction fills from UrlHistory prefixes.
            this.urlField = new UrlSuggestPanel("", "", 255, 4, ";", AppUtil.styles[168]);
            this.urlField.getList().state = 0;
            this.urlField.setListener((ActionListener)this);
            this.urlField.getList().setMaxWidth(120);
            this.urlField.setDefaultText("");
            this.urlField.setFieldStyle(AppUtil.styles[175]);
            this.urlField.applyProperties(this.goCommand, false);
            this.urlField.setMode("url");
            this.urlField.addItemListener((ItemActionListener)this);
            this.urlField.expanded = true;
            // Each field has its own "Open a new window" and "OK" commands; commandAction compares
            // against them to tell a URL submit from a search.
            this.urlField.newWindowCommand = new MenuCommand("Open a new window", 8, 6);
            this.urlField.okCommand = new MenuCommand("OK", 8, 1);
            this.urlField.addCommand(this.urlField.newWindowCommand);
            this.urlField.addCommand(this.urlField.okCommand);
            ((UrlSuggestPanel)this.urlField).width = this.getDisplayWidth();
        }

        if(this.searchField == null) {
            // Search field whose suggestions onItemAction fills from UrlHistory entries.
            this.searchField = new UrlSuggestPanel("", "", 100, 0, ";", AppUtil.styles[176]);
            this.searchField.setListener((ActionListener)this);
            this.searchField.getList().setMaxWidth(120);
            this.searchField.applyProperties(this.goCommand, false);
            this.searchField.addItemListener((ItemActionListener)this);
            this.searchField.setKeyboard();
            this.searchField.setMode("search");
            this.searchField.titleMode = true;
            this.searchField.newWindowCommand = new MenuCommand("Open a new window", 8, 6);
            this.searchField.okCommand = new MenuCommand("OK", 8, 1);
            this.searchField.addCommand(this.searchField.newWindowCommand);
            this.searchField.addCommand(this.searchField.okCommand);
        }

        // Default text and field style are reapplied on every rebuild, even to an existing field.
        this.searchField.setDefaultText("");
        this.searchField.setFieldStyle(AppUtil.styles[178]);
        Image searchImg;
        // The same default image goes on the search field's bar and on a newly built search entry.
        this.searchField.getMenuBar().setImage(searchImg = AppUtil.defaultImage());
        if(this.enterUrlItem == null) {
            this.enterUrlItem = new AnimatedImageItem("Enter URL", (Image)null, AppUtil.styles[156]);
            this.enterUrlItem.setCommand(this.goCommand, false);
            this.enterUrlItem.setHandler((ActionListener)this);
        }

        if(this.searchItem == null) {
            this.searchItem = new AnimatedImageItem("Search", searchImg, AppUtil.styles[158]);
            this.searchItem.setCommand(this.goCommand, false);
            this.searchItem.setHandler((ActionListener)this);
        }

        this.mainList.add(this.enterUrlItem);
        this.mainList.add(this.searchItem);
        if(this.goSoftKey == null) {
            this.goSoftKey = new MenuCommand("Go", 4, -1);
        }

        this.setUpperItemInternal(this.mainList);
        this.released = false;
        this.resetSelection();
        // A fresh history container replaces page 1; the frequent list and the shared history list
        // are cleared before reloading so entries are not doubled.
        this.historyList = new Container(false, AppUtil.styles[95]);
        this.replacePage(this.historyTabIndex, this.historyList, null);
        if(this.historyList.listener == null) {
            this.historyList.listener = this;
        }

        BrowsingHistory bh;
        (bh = BrowsingHistory.getInstance()).frequentList.clear();
        BrowsingHistory.historyList.clear();
        bh.loadHistory();
        bh.refreshFrequentList();
        bh.fillHistoryList((ImageTabBar)null);
        this.historyList.add(bh.frequentList);
        this.historyList.add(BrowsingHistory.historyList);
        // createMoreTab builds the popup only once; the contains checks keep it from being added
        // twice to a list.
        this.createMoreTab();
        if(!this.historyList.contains(this.popupMenu)) {
            this.historyList.add(this.popupMenu);
        }

        this.pageLoader = BookmarkStore.getInstance();
        BookmarkStore.setParent(this);
        pageLoader.loadBookmarks();
        pageLoader.populateTree();
        pageLoader.refreshView();
        // The bookmark store's list becomes page 0.
        this.replacePage(0, BookmarkStore.bookmarkList, null);
        this.createMoreTab();
        if(!BookmarkStore.bookmarkList.contains(this.popupMenu)) {
            BookmarkStore.bookmarkList.add(this.popupMenu);
        }

        // The start page never offers Navigation, so it is removed right after the common commands
        // are attached.
        this.setCommandListener(this);
        this.attachCommands();
        if(navigationCommand != null) {
            this.removeCommand2(navigationCommand);
        }

        this.openWebsiteTab();
    }

    /**
     * Tears the page down; afterwards the fields and lists are null and the page must not be used
     * again.
     */
    public final void destroy() {
        this.goCommand = null;
        this.mainList.destroy();
        this.mainList = null;
        this.linksList.destroy();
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
        super.releaseResources();
        if(this.goSoftKey != null) {
            this.removeCommand2(this.goSoftKey);
        }

        this.goSoftKey = null;
        this.tabBar.dispose();

        // Pages are destroyed from last to first so removePage(i) never shifts a page still to be
        // visited.
        for(int i = this.pages.size - 1; i >= 0; --i) {
            ((Container)this.pages.get(i)).destroy();
            this.removePage(i);
            this.getTab(i).destroy();
        }

        super.destroy();
    }

    /**
     * Same as the parent's commands, minus Navigation.
     */
    public final void attachCommands() {
        super.attachCommands();
        if(navigationCommand != null) {
            this.removeCommand2(navigationCommand);
        }
    }

    /**
     * The window popup (Fire on the window strip, BrowserMenu.onHideHook) takes every sub-command
     * off its menu; Navigation, which the start page does not show, is put back for that
     * (BoundsInfo.swapCommand throws for a menu it does not hold) and removed again.
     */
    public final void detachCommands() {
        if(navigationCommand != null) {
            this.addCommand2(navigationCommand);
        }

        super.detachCommands();
        if(navigationCommand != null) {
            this.removeCommand2(navigationCommand);
        }
    }

    /**
     * Frees only the parent's resources; unlike destroy it keeps lists, fields and pages.
     */
    public final void release() {
        super.releaseResources();
    }

    /**
     * For text inputs, type 0 turns the options off and type 1 back on. On type 0 a suggestion
     * panel also gets its list: URL prefixes in "url" mode, plain entries otherwise.
     */
    public final void onItemAction(Item src, byte type) {
        switch (type) {
            case 0:
                if(src instanceof TextInput) {
                    this.setOptionsEnabled(false);
                }

                if(src instanceof UrlSuggestPanel) {
                   UrlSuggestPanel tag;
                    if("url".equals((tag = (UrlSuggestPanel)src).getMode())) {
                        tag.setItems(UrlHistory.getPrefixes());
                    } else {
                        tag.setItems(UrlHistory.getEntries());
                    }
                }
                break;
            case 1:
                if(src instanceof TextInput) {
                    this.setOptionsEnabled(true);
                }
        }

    }

    /**
     * Alert type 3; the message warns of an active download when there is one.
     */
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

    /**
     * Exit commands always go to confirmExit. With commandState -2 (menu focused) Back leaves edit
     * mode, the Go, soft-key, new-window and OK commands submit, Delete goes to the focused field,
     * and others go to the field too. In any other state Switch steps the tab and the rest goes to
     * the window manager.
     */
    public final void commandAction(MenuCommand cmd, VisibilityAware item) {
        if(cmd != exitCommand && cmd != exitMenuCommand) {
            if(this.commandState == -2) {
                Item focused = this.mainList.focusedItem;
                if(this.backCommand10 == null || cmd != this.backCommand10) {
                    String query = null;
                    // Every command outside the submit group is forwarded to whichever field has
                    // the focus.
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
                        // The URL path runs when the URL field or Enter URL entry is focused or
                        // the URL field's OK was chosen; the search path runs for the search
                        // field, the Search entry or its OK.
                        if(focused != this.urlField && focused != this.enterUrlItem && cmd != this.urlField.okCommand) {
                            if(focused == this.searchField || focused == this.searchItem || cmd == this.searchField.okCommand) {
                                type = 2;
                                // An empty or blank query closes the field, leaves edit mode,
                                // shows a prompt and stops.
                                if((query = this.searchField.getText()) == null || query.trim().length() <= 0) {
                                    this.searchField.setVisible2(false);
                                    this.searchField.close(false);
                                    this.searchField.updated = false;
                                    this.setEditMode(false);
                                    this.createOptionsMenu();
                                    AppHost.loadScreen("Please enter a keyword to search");
                                    this.requestRepaint();
                                    return;
                                }

                                // The raw query is stored once, before encoding, so suggestions
                                // show it as typed.
                                UrlHistory.getInstance();
                                if(!UrlHistory.getEntries().contains(query)) {
                                    UrlHistory.getInstance();
                                    UrlHistory.addEntry(query);
                                }

                                this.setEditMode(false);
                                this.createOptionsMenu();
                                this.requestRepaint();

                                try {
                                    // If encoding fails the query is used unencoded.
                                    query = AppUtil.encodeUrl(query, "utf-8");
                                } catch (Throwable e) {
                                }

                                // The engine's base URL plus the query; a query "abc" becomes
                                // getSearchBaseUrl() followed by "abc".
                                url = AppUtil.getSearchBaseUrl() + query;
                                Context.lastAction = 0;
                            }
                        } else {
                            String typed;
                            if((typed = this.urlField.getText()) == null || typed.trim().length() <= 0) {
                                this.urlField.setVisible2(false);
                                this.urlField.close(false);
                                this.urlField.updated = false;
                                this.setEditMode(false);
                                this.createOptionsMenu();
                                AppHost.loadScreen("URL is empty, please re-enter!");
                                this.requestRepaint();
                                return;
                            }

                            BaseScreen.keyRepeat = false;
                            if("wap.".equals(typed.trim()) || "www.".equals(typed.trim())) {
                                this.urlField.setVisible2(false);
                                this.urlField.close(false);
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

                            // lastAction records the last submit kind: 1 for a URL, 0 for a
                            // search.
                            Context.lastAction = 1;
                        }

                        // The menu is reset only while the window manager holds 8 items or fewer.
                        if(AppUtil.windowManager.getItemCount() <= 8) {
                            this.refreshLayout();
                        }

                        AppUtil.flush();
                        BrowserPage window = null;
                        // A new-window command stops here when no window can be opened; the text
                        // has already been stored in history.
                        if((cmd == this.urlField.newWindowCommand || cmd == this.searchField.newWindowCommand) && !AppUtil.windowManager.canOpenWindow()) {
                            return;
                        }

                        // Kind 2 opens a search and kind 0 a URL; the opened window is marked as
                        // navigating, and a MenuScreen also gets the query, which is null on the
                        // URL path.
                        if(type == 2) {
                            window = AppUtil.windowManager.openUrl(2, url);
                        } else if(type == 0) {
                            window = AppUtil.windowManager.openUrl(0, url);
                        }

                        if(window != null) {
                            ((BrowserPage)window).getCurrentPage().navigating = true;
                            if(window instanceof MenuScreen) {
                                ((MenuScreen)window).loadClass(query);
                            }
                        }
                    }
                    // Both submitted and forwarded commands also reach the window manager, unless
                    // an earlier return ended the call.
                    AppUtil.windowManager.commandAction(cmd, item);
                } else {
                    // Back leaves edit mode: the menu is rebuilt, the entry matching searchMode
                    // reselected and the mode kept in AppUtil.lastSearchMode.
                    this.refreshLayout();
                    this.removeCommand2(this.backCommand10);
                    this.attachCommands();
                    this.selectItem(this.searchMode);
                    this.setEditMode(false);
                    AppUtil.lastSearchMode = this.searchMode;
                    keyRepeat = false;
                    // -5 sets every bit except bit 2.
                    this.dirtyFlags |= -5;
                    this.requestRepaint2();
                }
            } else {
                // Tabs cycle: with 3 pages, index 2 goes back to 0.
                if(cmd == this.switchCommand) {
                    this.switchToTab((this.currentIndex + 1) % this.pages.size);
                    AppUtil.windowManager.refreshSoftKeys();
                } else {
                    AppUtil.windowManager.commandAction(cmd, item);
                }

            }
        } else {
            confirmExit();
        }
    }

    /**
     * Keeps the current scroll offset and refocuses the focused item, then walks down focused
     * containers to the innermost item and clears its selection (and its popup's, for an
     * expandable panel) in the container that holds it.
     */
    public final void resetSelection() {
        Container c;
        if((c = this.menu) == null) {
            return;
        }

        c.scrollTo(c.getScrollOffset());
        Item owner = c.focusedItem;
        this.setCurrentItem(this.getFocusedItem(), true);

        Item parent;
        for(parent = owner; parent != null && parent instanceof Container; parent = ((Container)parent).focusedItem) {
        }

        ExpandablePanel panel;
        if(parent instanceof ExpandablePanel) {
            (panel = (ExpandablePanel)parent).popup.setSelectedIndex(-1);
        }

        if(parent != null) {
            ((Container)parent.getParent()).setSelectedIndex(-1);
        }

    }

    /**
     * The page's list gets the key first. If it does not use a sideways key while the bottom bar
     * has focus, code 5 moves one tab on and code 2 one tab back, unless dr is 54 or 52
     * respectively. Returns whether the key was used.
     */
    protected final boolean onMenuKey(int dr, int code) {
        int oldFocus = this.menu.selectedIndex;
        boolean result = false;
        if(this.isContentFocused()) {
            result = this.menu.handlePress(dr, code);
        }

        int newFocus = this.menu.selectedIndex;
        // A left/right key that moved the focus inside the list is undone so it can switch tabs
        if(result && (newFocus < oldFocus || code == 1 && newFocus > oldFocus) && this.isContentFocused() && (code == 5 && dr != 54 || code == 2 && dr != 52)) {
            result = false;
            this.menu.setSelectedIndex(oldFocus);
        }

        if(!result && this.isBottomFocused()) {
            // Target tab, clamped to 0..size-1; wrapAround only allows the attempt, so on the last
            // of 3 tabs code 5 gives 3, clamped to 2, and no switch happens.
            int scrollLimit = this.currentIndex;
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

            if(this.currentIndex != scrollLimit) {
                this.switchToTab(scrollLimit);
                return true;
            }
        }

        // Away from the bottom bar, the focused item is refocused and the tab bar takes style 97.
        if(!this.isBottomFocused()) {
            this.setCurrentItem(this.getFocusedItem(), true);
            this.tabBar.setText(AppUtil.styles[97]);
        }

        if(result) {
            this.requestRepaint();
        }

        return result;
    }

    public final void switchToTab(int index) {
        // Page 2 is refilled before it is shown.
        if(index == 2) {
            this.openWebsiteTab();
        }

        this.setCurrentIndex(index);
        EventBus.dispatch("switchtab", this.menu, null);
        this.dirtyFlags |= 259;
        // The tab bar is the bottom bar (bit 8); it shows the new tab.
        this.dirtyFlags |= 8;
    }

    /**
     * The permission check looks at the page being left, currentIndex, not at index; when it fails
     * only the tab bar's style changes.
     */
    public final void setCurrentIndex(int index) {
        this.tabBar.setText(AppUtil.styles[98]);
        if(!this.isPageAllowed(this.currentIndex)) {
            return;
        }

        this.currentIndex = index;
        this.tabBar.setSelected(index);
        // The new page becomes menu, its first entry is focused and, once the page width is known,
        // caps the page's width.
        Container tab = (Container)this.pages.get(index);
        this.menu = tab;
        this.menu.setSelectedIndex(0);
        if(this.width != 0) {
            tab.setMaxWidth(this.width);
        }

        this.notifyPageChanged(this.currentIndex);
    }

    /**
     * The tab bar serves as the image chooser; getMenuBar below returns the shown page.
     */
    public final ImageChooser getMenuBar2() {
        return this.tabBar;
    }

    public final Container getMenuBar() {
        return this.menu;
    }

    public final void updateLinkLabels() {
        // Theme 0 uses one icon pair and every other theme the other.
        if(AppUtil.theme == 0) {
            this.coolPhoneLink.setIcon("bv");
            this.internetLink.setIcon("fa");
        } else {
            this.coolPhoneLink.setIcon("bw");
            this.internetLink.setIcon("fb");
        }

    }

    /**
     * On the bookmark and history tabs the More popup is drawn at the bottom right, above the soft
     * keys. Example: a 240 by 320 display, a 40 by 30 popup and 20 px of soft keys put it at x
     * 200, y 270.
     */
    protected final void paintMenu(Graphics g) {
        super.paintMenu(g);
        if((this.currentIndex == this.historyTabIndex || this.currentIndex == 0) && this.popupMenu != null) {
            ScaledGraphics sg = new ScaledGraphics(g);
            if(this.moreButtonWidth == 0) {
                this.moreButtonWidth = this.popupMenu.width;
            }

            int x = this.getDisplayWidth() - this.moreButtonWidth;
            if(this.moreButtonHeight == 0) {
                this.moreButtonHeight = this.popupMenu.height;
            }

            int y = this.getDisplayHeight() - this.moreButtonHeight - this.softKeyHeight;
            this.popupMenu.paint(x, y, 0, this.viewWidth, sg);
        }

    }

    /**
     * The background is skipped only when the soft bar is automatic and transfers are locked. With
     * an active transfer the main item is shown, the current window's strip entry gets an
     * indicator once, and a themed progress bar is drawn at the bottom with Cancel to its right;
     * otherwise an unfocused main item is hidden.
     */
    protected final void paintBackground(Graphics g) {
        if(!AppUtil.autoSoftBar || !AppUtil.transferLocked) {
            super.paintBackground(g);
        }

        TransferTask panel;
        if((panel = this.getPanel()) != null && panel.isActive()) {
            if(AppUtil.autoSoftBar && !this.mainItem.isVisible()) {
                this.mainItem.setVisible(true);
                this.mainItem.setLayoutValid(false);
                this.laidOut = false;
                this.requestRelayout();
                this.requestRepaint2();
            }

            this.panelVisible = true;
            Item item;
            if((item = AppUtil.windowManager.layout.getItem(AppUtil.windowManager.getCurrentIndex())) != null && item instanceof AnimatedImageItem && !((AnimatedImageItem)item).hasIndicator) {
                ((AnimatedImageItem)item).hasIndicator = true;
                ((AnimatedImageItem)item).invalidateLayout();
            }

            ProgressItem progressBar;
            (progressBar = panel.getDisplay()).applyStyle(AppUtil.styles[226 + AppUtil.theme]);
            this.cancelButton.applyStyle(AppUtil.styles[228 + AppUtil.theme]);
            ScaledGraphics sg = new ScaledGraphics(g);
            final int x = this.getDisplayWidth();
            final int y = this.getDisplayHeight();
            if(!this.cancelButton.isEmpty()) {
                this.cancelButton.setBounds(x, x, y);
            }

            // The bar leaves room for the Cancel width on both sides plus 4 px; a 240 px display
            // with a 40 px Cancel gives 240 - 80 - 4 = 156.
            int progressWidth = x - (this.cancelButton.width << 1) - 2 - 2;
            if(!progressBar.isEmpty() || progressWidth != progressBar.width) {
                progressBar.setBounds(progressWidth, progressWidth, y);
            }

            // The bar starts 2 px right of one Cancel width (x 42 in the example above) and sits
            // on the bottom edge.
            progressBar.paint(this.cancelButton.width + 2, this.getDisplayHeight() - progressBar.height, this.cancelButton.width + 2, this.cancelButton.width + progressWidth, sg);
            // Cancel is drawn only while transfers are not locked, matching the tap test in
            // handlePointerUp.
            if(!AppUtil.transferLocked) {
                int cancelX = this.getDisplayWidth() - this.cancelButton.width;
                this.cancelButton.setHeight(progressBar.height);
                this.cancelButton.paint(cancelX, this.getDisplayHeight() - this.softKeyHeight, cancelX, x, sg);
            }

            BaseScreen.overlayPending = false;
        } else {
            this.panelVisible = false;
            if(AppUtil.autoSoftBar && this.mainItem.isVisible() && !this.mainItem.focused) {
                this.mainItem.setVisible(false);
                this.mainItem.setLayoutValid(false);
                this.laidOut = false;
                this.requestRelayout();
                this.requestRepaint2();
            }
        }

    }

    /**
     * A transfer task is reported only while this page is the window manager's active screen; it
     * is the task of the current window index.
     */
    public final TransferTask getPanel() {
        WindowManager panelInstance;
        if((panelInstance = AppUtil.windowManager) != null && panelInstance.activeScreen == this) {
            return TransferTask.forPage(panelInstance.getCurrentIndex());
        } else {
            return null;
        }
    }

    /**
     * These two callbacks and dismissDialog only request a repaint.
     */
    public final void refreshLayout2() {
        this.requestRepaint();
    }

    public final void refresh() {
        this.requestRepaint();
    }

    public final void dismissDialog() {
        this.requestRepaint();
    }

    /**
     * Repaints only when a transfer task with a display exists.
     */
    public final void dismissIfOpen() {
        TransferTask panel;
        if((panel = this.getPanel()) != null && panel.getDisplay() != null) {
            this.requestRepaint();
        }

    }

    public final void onPanelChanged(TransferTask prev) {
    }

    /**
     * During an active transfer, the key's game action is recorded as one bit in pressedKeys and
     * cleared in releasedKeys (action 5 sets bit 32), and the alternate soft key is consumed with
     * 6. Otherwise the parent handles the key; when it returns 0, key -8 with commandState 0 asks
     * to delete bookmarks or history.
     */
    public final int onKeyPressed(int key) {
        TransferTask panel;
        if((panel = this.getPanel()) != null && panel.isActive()) {
            int gameAction = 0;

            try {
                // getGameAction throws for key codes without a game action; the action then stays
                // 0 and no bit is set.
                gameAction = this.getGameAction(key);
            } catch (Exception e) {
            }

            if(gameAction != 0) {
                int bits = 1 << gameAction;
                this.pressedKeys |= bits;
                this.releasedKeys &= ~bits;
            }

            if(this.isSoftKeyAlt(key, gameAction)) {
                return 6;
            }
        }

        int res;
        if((res = super.onKeyPressed(key)) == 0) {
            if(key == -8 && this.commandState == 0 && !this.popupMenu.active) {
                if(this.currentIndex == this.historyTabIndex || this.currentIndex == 0) {
                    if(this.currentIndex == 0) {
                        // Deleting bookmarks is offered only when the list holds more than one
                        // item, history only when the history page's second entry is selected.
                        if(BookmarkStore.bookmarkList.getItemCount() > 1) {
                            AppUtil.showAlert("Delete", "To confirm the deletion?", 15, true);
                        }
                    } else if(this.currentIndex == this.historyTabIndex && this.historyList.selectedIndex == 1) {
                        AppUtil.showAlert("Delete", "Whether to delete the history?", 14, true);
                    }
                }
            }

            // Switch is dropped after an unused key and otherwise re-decided from commandState.
            this.removeCommand2(this.switchCommand);
        } else {
            this.updateSwitchCommand();
        }

        return res;
    }

    /**
     * Mirrors onKeyPressed for the bit masks. During an active transfer the alternate soft key
     * goes to handleSpecialKey while transfers are locked; with no dialog open it cancels the
     * transfer and tears down its loader's screen or timer, returning 6.
     */
    public final int onKeyReleased(int key) {
        TransferTask panel;
        if((panel = this.getPanel()) != null && panel.isActive()) {
            int gameAction = 0;

            try {
                gameAction = this.getGameAction(key);
            } catch (Exception e) {
            }

            if(gameAction != 0) {
                int bits = 1 << gameAction;
                this.releasedKeys |= bits;
                this.pressedKeys &= ~bits;
            }

            if(this.isSoftKeyAlt(key, gameAction)) {
                if(AppUtil.transferLocked) {
                    this.handleSpecialKey(key);
                    return 0;
                }

                if(!this.hasDialog()) {
                    // The listener is read before cancel so the loader can still be cleaned up
                    // after the task stops.
                    ScreenListener listener = panel.listener;
                    panel.cancel();
                    if(listener != null && listener instanceof Context) {
                        Context loader = (Context)listener;
                        BaseScreen screen = loader.screen;
                        if(screen != null) {
                            screen.clearSelection();
                            screen.destroy();
                            loader.screen = null;
                        } else {
                            loader.cancelTimer();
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

    /**
     * Outside the bottom bar the tab bar takes style 97, and edit mode is left. With a transfer
     * task present the item is disposed from the four page areas here instead of through the
     * parent.
     */
    public final void disposeItems(Item item) {
        if(item != this.bottomItem) {
            this.tabBar.setText(AppUtil.styles[97]);
        }

        if(AppUtil.menuMode) {
            this.refreshLayout();
        }

        if(this.getPanel() != null) {
            this.disposeItem(item, this.menu);
            this.disposeItem(item, this.upperItem);
            this.disposeItem(item, this.bottomItem);
            this.disposeItem(item, this.lowerItem);
            return;
        }

        super.disposeItems(item);
    }

    /**
     * Handles a press in order: in edit mode a press above the main item goes to mainList and, if
     * a dialog is then open, to the main item, closing the dialog when it does not take the press.
     * Then the options menu (only while ready), then the More popup outside edit mode. A handled
     * press repaints and returns 1; otherwise the parent handles it.
     */
    public final int handlePointerEvent(int x, int y) {
        boolean emphasized = false;
        if(AppUtil.menuMode && this.mainItem != null && !this.hasDialog() && y < this.mainItem.y) {
            this.mainList.pointerPressed(x - this.mainList.x, y - this.mainList.y);
            if(this.mainItem != null && this.hasDialog()) {
                if(!this.mainItem.pointerPressed(x - this.mainItem.x, y - this.mainItem.y)) {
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
                this.moreButtonWidth = this.popupMenu.width;
            }

            if(this.moreButtonHeight == 0) {
                this.moreButtonHeight = this.popupMenu.height;
            }

            int mx = this.getDisplayWidth() - this.moreButtonWidth;
            int my = this.getDisplayHeight() - this.moreButtonHeight - this.softKeyHeight;
            // Same placement as paintMenu, so the press is translated into the popup's own
            // coordinates.
            if(emphasized = this.popupMenu.pointerPressed(x - mx, y - my)) {
                this.dirtyFlags |= 259;
            } else {
                this.popupMenu.setSelectedIndex(-1);
            }
        }

        int result;
        if(!emphasized) {
            result = super.handlePointerEvent(x, y);
            this.updateSwitchCommand();
            return result;
        } else {
            this.dragged = false;
            this.requestRepaint();
            this.dragged = false;
            return 1;
        }
    }

    /**
     * In edit mode the drag goes to the first menu entry; while transfers are locked the event is
     * taken here and the parent never sees it.
     */
    public final int handleBackKey(int x, int y) {
        boolean q = false;
        if(AppUtil.menuMode) {
            this.mainList.getItem(0).pointerDragged(x - this.mainList.x, y - this.mainList.y);
        }

        if(AppUtil.transferLocked) {
            q = true;
        }

        if(!q) {
            return super.handleBackKey(x, y);
        } else {
            this.dragged = false;
            this.requestRepaint();
            this.dragged = false;
            return 1;
        }
    }

    /**
     * Same order as handlePointerEvent for a release; a release in edit mode that mainList does
     * not take restores the plain menu. It also cancels the transfer on a tap below the main item
     * within the rightmost Cancel width: with viewWidth 240 and a 40 px Cancel, x above 200.
     */
    public final int handlePointerUp(int x, int y) {
        boolean selectedIndex = false;
        if(AppUtil.menuMode && this.mainItem != null && !this.hasDialog() && y < this.mainItem.y) {
            boolean v;
            if(!(v = this.mainList.pointerReleased(x - this.mainList.x, y - this.mainList.y))) {
                this.refreshLayout();
            }

            if(!v && this.mainItem != null && this.hasDialog()) {
                if(!this.mainItem.pointerReleased(x - this.mainItem.x, y - this.mainItem.y)) {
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
                this.moreButtonWidth = this.popupMenu.width;
            }

            if(this.moreButtonHeight == 0) {
                this.moreButtonHeight = this.popupMenu.height;
            }

            int mx = this.getDisplayWidth() - this.moreButtonWidth;
            int my = this.getDisplayHeight() - this.moreButtonHeight - this.softKeyHeight;
            if(selectedIndex = this.popupMenu.pointerReleased(x - mx, y - my)) {
                this.popupMenu.setSelectedIndex(-1);
                this.dirtyFlags |= 259;
            }
        }

        TransferTask panel;
        if((panel = this.getPanel()) != null && panel.isActive() && this.mainItem != null && this.cancelButton != null && !this.hasDialog() && !AppUtil.transferLocked && y > this.mainItem.y && x > this.viewWidth - this.cancelButton.width) {
            panel.cancel();
            this.dirtyFlags |= 323;
        }

        int v;
        if(!selectedIndex) {
            v = super.handlePointerUp(x, y);
            this.updateSwitchCommand();
            return v;
        } else {
            this.dragged = false;
            this.requestRepaint();
            return 1;
        }
    }

    /**
     * Switch is offered only while commandState is -1, when no menu or entry holds the focus.
     */
    final void updateSwitchCommand() {
        if(this.commandState == -1) {
            this.addCommand2(this.switchCommand);
        } else {
            this.removeCommand2(this.switchCommand);
        }

    }

    public final void onHide() {
        super.onHide();
        // Edit mode is left on hide only if the last background paint saw an active transfer.
        if(AppUtil.menuMode && this.panelVisible) {
            this.refreshLayout();
        }

    }

    /**
     * Builds the popup once, with a single More entry bound to moreCommand so its selection
     * reaches onCommand.
     */
    private void createMoreTab() {
        if(this.popupMenu == null) {
            this.popupMenu = new Container(false);
            Image icon = AppUtil.loadImage("bz");
            AnimatedImageItem moreItem;
            (moreItem = new AnimatedImageItem("More", icon, AppUtil.styles[180])).applyProperties(this.moreCommand, false);
            moreItem.setHandler((ActionListener)this);
            this.popupMenu.add(moreItem);
        }

    }

    /**
     * A press the parent accepts is refused inside the links list, inside the bottom bar, while
     * transfers are locked, or inside the options menu within the 40 px above the soft keys (with
     * a 320 px display and 20 px soft keys, below y 260).
     */
    public final boolean handlePress(int mx, int my) {
        boolean result;
        if(result = super.handlePress(mx, my)) {
            if(this.linksList.containsLocal(mx - this.linksList.x, my - this.linksList.y)) {
                result = false;
            } else if(this.bottomItem.containsLocal(mx - this.bottomItem.x, my - this.bottomItem.y)) {
                result = false;
            } else if(AppUtil.transferLocked) {
                result = false;
            } else if(optionsMenu.containsLocal(mx - optionsMenu.x, my - optionsMenu.y)) {
                if(my > this.getDisplayHeight() - 40 - this.softKeyHeight) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Maps a long press to a command: in edit mode a press on the field of the current mode opens
     * a new window; otherwise entry 0 means the URL field's and entry 1 the search field's. On
     * page 0 a press on the list opens the bookmark manager. Each command is enabled before
     * dispatch.
     */
    public final void onPopupShown(int mx, int my) {
        int step;
        if(AppUtil.menuMode) {
            if(this.searchMode == 0) {
                if(this.urlField.contains(mx - this.mainList.x, my - this.mainList.y)) {
                    this.urlField.newWindowCommand.enabled = true;
                    this.dispatchCommand(this.urlField.newWindowCommand);
                }
            } else if(this.searchMode == 1) {
                if(this.searchField.contains(mx - this.mainList.x, my - this.mainList.y)) {
                    this.searchField.newWindowCommand.enabled = true;
                    this.dispatchCommand(this.searchField.newWindowCommand);
                }
            }
        } else {
            Item item;
            if((item = this.mainList.getItemAt(mx - this.mainList.x, my - this.mainList.y)) != null) {
                if((step = this.mainList.indexOf(item)) == 0) {
                    this.urlField.newWindowCommand.enabled = true;
                    this.dispatchCommand(this.urlField.newWindowCommand);
                } else if(step == 1) {
                    this.searchField.newWindowCommand.enabled = true;
                    this.dispatchCommand(this.searchField.newWindowCommand);
                }
            }
        }

        if(this.currentIndex == 0 && this.menu.containsLocal(mx - this.menu.x, my - this.menu.y)) {
            bookmarkManagerCommand.enabled = true;
            this.dispatchCommand(bookmarkManagerCommand);
        }

    }

    /**
     * State of the Options menu, set by handleMenuEvent: -2 the menu has focus (commands go to
     * the text fields), -1 none (Switch is offered), 0 a list entry has focus (key -8 deletes).
     */
    public int commandState;

    /**
     * False while an editor, the symbol list or the clipboard covers the fields of this page;
     * taps on the options bar are handled only while it is true.
     */
    public boolean ready = true;

    /**
     * Leaves (false) or enters (true) the maximized editing of the URL and search fields.
     */
    public final void setEditMode(boolean editing) {
        // The flag is shared: onCommand sets it on entering edit mode and isEditing reads it.
        AppUtil.maximized = editing;
    }

    /**
     * Whether the URL or search field is being edited, maximized over the page.
     */
    public final boolean isEditing() {
        return AppUtil.maximized;
    }

    /**
     * The item that has the focus in the shown tab: the innermost focused child of its page (as
     * BrowserPage answers with its page's focused item). onMenuKey and resetSelection focus it
     * again through setCurrentItem.
     */
    public final Item getFocusedItem() {
        // While the address row holds the focus in its URL or search field, that field is it (the
        // keypad shortcuts leave a text field's keys to it).
        if(this.isUpperFocused() && this.mainList != null && this.mainList.focusedItem instanceof TextInput) {
            return this.mainList.focusedItem;
        }
        // null when no page is shown; the loop stops at the first container that has no focused
        // child.
        Item item = this.menu == null ? null : this.menu.focusedItem;
        while(item instanceof Container && ((Container)item).focusedItem != null) {
            item = ((Container)item).focusedItem;
        }

        return item;
    }
}
