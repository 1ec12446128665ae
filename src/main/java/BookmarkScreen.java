/**
 * Shows either the bookmark tree or the browsing history list, as chosen by mode; mode 3 uses only
 * the base menu's commands. recreateKeyHandler builds the commands and list widget for the mode
 * and then calls attachCommands. destroy undoes this through detachCommands. commandAction sends
 * each command to BookmarkStore or BrowsingHistory. Deletes, upload and download first show an
 * alert after pushing this screen, plus a type Integer for history deletes, onto
 * AppUtil.confirmStack. The later work happens in deleteSelected, or in run, which reads
 * runAction. History rows map to BrowsingHistory entries in reverse order, and rows in the second
 * group are offset by the first group's size.
 */
public final class BookmarkScreen extends BrowserMenu implements CommandListener2, Runnable
{
    /**
     * Mode values for the bookmark tree (1) and the history list (2); mode 3 has no named constant
     * and every branch treats it separately.
     */
    public static final int BOOKMARKS = 1;
    public static final int HISTORY = 2;
    /**
     * Back command shared by both modes and rebuilt on each recreateKeyHandler call; the old
     * instance is replaced, not detached.
     */
    private MenuCommand backCommand5;
    public MenuCommand openCommand2;
    public MenuCommand openNewWindowCommand;
    public MenuCommand deleteCommand;
    public MenuCommand clearAllCommand;
    public MenuCommand bookmarkCommand2;
    // true while the sub-commands are not attached to their parent commands
    private boolean subCommandsDetached = true;
    public MenuCommand openPageCommand;
    public MenuCommand openPageInNewWindowCommand;
    public MenuCommand gotoDirectoryCommand;
    /**
     * Parent entry under which attachCommands places gotoDirectoryCommand and mobileCommand.
     */
    private MenuCommand managementCommand;
    public MenuCommand deleteBookmarkCommand;
    private MenuCommand newBookmarkCommand;
    private MenuCommand newDirectoryCommand;
    public MenuCommand editCommand;
    /**
     * Parent entry under which attachCommands places uploadCommand and downloadCommand.
     */
    private MenuCommand synchronizationCommand;
    public MenuCommand uploadCommand;
    private MenuCommand downloadCommand;
    public MenuCommand mobileCommand;
    /**
     * Replaced by a new ListEditorScreen each time the Mobile command runs.
     */
    private ListEditorScreen mobileMenu = null;
    /**
     * Picks the work done by run: 0 uploads, 1 downloads, and any other value does nothing.
     */
    int runAction = 0;
    /**
     * Progress screen whose stopped flag is set by its cancel command, refreshList and
     * returnToPrevious; it must be non-null before either of those two methods runs.
     */
    ProgressScreen pendingTask;
    /**
     * Set only in history mode; in bookmarks mode it stays null, so the history-only methods need
     * mode HISTORY.
     */
    public ImageTabBar historyList;
    /**
     * Screen restored by Back; it is cleared afterwards, so a second Back only resets the window
     * manager mode.
     */
    ActionHost returnScreen;
    /** The screen that opened this one (the start page's More). */
    ActionHost rootMenu;
    public void setReturnScreen(ActionHost s)
    {
        returnScreen = s;
    }
    /**
     * Selects the branch taken in nearly every method; values other than 1, 2 and 3 get no
     * commands at all.
     */
    public int mode = 0;

    public BookmarkScreen(String s, int mode, AttributeSet attrs)
    {
        // No commands are created here; recreateKeyHandler must run before attachCommands or
        // commandAction, because the command fields are null until then.
        super(s, attrs, (byte) 0);
        this.mode = mode;
    }

    public void attachCommands()
    {
        if (mode == 3)
        {
            super.attachCommands();
        }
        else if (mode == HISTORY)
        {
            addCommand2(openCommand2);
            addCommand2(openNewWindowCommand);
            addCommand2(deleteCommand);
            addCommand2(bookmarkCommand2);
            addCommand2(clearAllCommand);
            addCommand2(backCommand5);
        }
        else if (mode == BOOKMARKS)
        {
            addCommand2(openPageCommand);
            addCommand2(openPageInNewWindowCommand);
            addCommand2(newBookmarkCommand);
            addCommand2(newDirectoryCommand);
            addCommand2(editCommand);
            addCommand2(deleteBookmarkCommand);
            addCommand2(managementCommand);
            addCommand2(synchronizationCommand);
            addCommand2(backCommand5);
            // Each sub-command is attached under its parent only while the flag says they are
            // detached. Repeated attachCommands calls therefore do not attach them twice;
            // detachCommands sets the flag back.
            if (subCommandsDetached)
            {
                ScaledGraphics.dispatch(gotoDirectoryCommand, managementCommand, this);
                ScaledGraphics.dispatch(mobileCommand, managementCommand, this);
                ScaledGraphics.dispatch(uploadCommand, synchronizationCommand, this);
                ScaledGraphics.dispatch(downloadCommand, synchronizationCommand, this);
                subCommandsDetached = false;
            }
        }
    }

    public void recreateKeyHandler()
    {
        super.recreateKeyHandler();
        // Base commands are created first, then the mode's own commands, so attachCommands at the
        // end sees the full set.
        createCommands();
        if (mode == HISTORY)
        {
            openCommand2 = new MenuCommand("Open", 8, 1);
            openNewWindowCommand = new MenuCommand("Open in new window", 4, 1);
            deleteCommand = new MenuCommand("Delete", 4, 1);
            clearAllCommand = new MenuCommand("Clear All", 4, 1);
            bookmarkCommand2 = new MenuCommand("Bookmark", 4, 1);
            backCommand5 = new MenuCommand("Back", 2, 8);
            historyList = new ImageTabBar(null, AppUtil.styles[128]);
            // The list is cleared before it is filled from BrowsingHistory, so rows from an
            // earlier fill do not stay.
            historyList.clear();
            BrowsingHistory.getInstance().fillHistoryList(historyList);
            addEntry(historyList);
            historyList.setViewportHeight(-1);
        }
        else if (mode == BOOKMARKS)
        {
            openPageCommand = new MenuCommand("Open", 8, 8);
            openPageInNewWindowCommand = new MenuCommand("Open in new window", 8, 8);
            gotoDirectoryCommand = new MenuCommand("Go to the directory", 8, 8);
            managementCommand = new MenuCommand("Management", 8, 8);
            deleteBookmarkCommand = new MenuCommand("Delete", 8, 8);
            newBookmarkCommand = new MenuCommand("New Bookmark", 8, 8);
            newDirectoryCommand = new MenuCommand("New directory", 8, 8);
            editCommand = new MenuCommand("Edit", 8, 8);
            synchronizationCommand = new MenuCommand("Synchronization", 8, 8);
            uploadCommand = new MenuCommand("Upload", 8, 8);
            downloadCommand = new MenuCommand("Download", 8, 8);
            mobileCommand = new MenuCommand("Mobile", 8, 8);
            backCommand5 = new MenuCommand("Back", 2, 8);
            // The tree widget belongs to the BookmarkStore singleton and is shared, so it is
            // cleared and repopulated here. setParent(this) ties the store to this screen until
            // Back resets it to null.
            BookmarkStore.getInstance().treeView.clear();
            BookmarkStore.getInstance().populateTree();
            BookmarkStore.getInstance().setParent(this);
            addEntry(BookmarkStore.getInstance().treeView);
            BookmarkStore.treeView.clearBackground();
            BookmarkStore.treeView.setViewportHeight(-1);
        }
        else if (mode == 3)
        {
            // Mode 3 only creates the base commands; attachCommands then defers to the superclass.
            BrowserMenu.createCommands();
        }
        // The listener is set before the commands are attached, so commands work as soon as they
        // appear.
        setCommandListener(this);
        attachCommands();
    }

    public void destroy()
    {
        // Commands are detached first. In bookmarks mode the shared tree widget is then taken off
        // this menu bar, because the store keeps it for later screens.
        detachCommands();
        if (mode == BOOKMARKS)
        {
            getMenuBar().remove(BookmarkStore.getInstance().treeView);
        }
        super.destroy();
    }

    public void detachCommands()
    {
        if (mode == BOOKMARKS)
        {
            // Detach the sub-commands before removing the menu commands.
            if (!subCommandsDetached)
            {
                swapCommand(gotoDirectoryCommand, managementCommand);
                swapCommand(mobileCommand, managementCommand);
                swapCommand(uploadCommand, synchronizationCommand);
                swapCommand(downloadCommand, synchronizationCommand);
                // Resetting the flag makes the next attachCommands dispatch the sub-commands
                // again.
                subCommandsDetached = true;
            }
            removeCommand2(openPageCommand);
            removeCommand2(openPageInNewWindowCommand);
            removeCommand2(newBookmarkCommand);
            removeCommand2(newDirectoryCommand);
            removeCommand2(editCommand);
            removeCommand2(deleteBookmarkCommand);
            removeCommand2(managementCommand);
            removeCommand2(synchronizationCommand);
            removeCommand2(backCommand5);
        }
        else if (mode == HISTORY)
        {
            removeCommand2(openCommand2);
            removeCommand2(openNewWindowCommand);
            removeCommand2(deleteCommand);
            removeCommand2(clearAllCommand);
            removeCommand2(bookmarkCommand2);
            removeCommand2(backCommand5);
        }
    }

    public void commandAction(MenuCommand c, VisibilityAware s)
    {
        // Each matched command returns after its work. A command matching no branch falls through
        // and does nothing.
        if (mode == BOOKMARKS)
        {
            if (c == mobileCommand)
            {
                // A fresh editor is built and shown on every use, with this screen as its
                // callback.
                mobileMenu = new ListEditorScreen("Mobile", AppUtil.styles[95]);
                mobileMenu.recreateKeyHandler();
                mobileMenu.callback = this;
                ScreenNavigator.setCurrent(mobileMenu);
                // The editor's second selection is preferred when it is non-negative. For example,
                // selection {2, -1} selects row 2, and {2, 5} selects row 5.
                if (mobileMenu.selection[1] >= 0)
                {
                    mobileMenu.list.setSelectedIndex(mobileMenu.selection[1]);
                }
                else
                {
                    mobileMenu.list.setSelectedIndex(mobileMenu.selection[0]);
                }
                return;
            }
            else if (c == gotoDirectoryCommand)
            {
                BookmarkStore.getInstance().showMoveBookmark();
                return;
            }
            else if (c == deleteBookmarkCommand)
            {
                BookmarkStore.getInstance().confirmDelete();
                return;
            }
            else if (c == newBookmarkCommand)
            {
                BookmarkStore.getInstance().showNewBookmark("", "", false, true);
                return;
            }
            else if (c == newDirectoryCommand)
            {
                BookmarkStore.getInstance().newDirectory();
                return;
            }
            else if (c == editCommand)
            {
                BookmarkStore.getInstance().showEditBookmark();
                return;
            }
            else if (c == uploadCommand)
            {
                // This screen is pushed onto AppUtil.confirmStack before the alert with id 10 is
                // shown; download uses id 11 the same way.
                AppUtil.confirmStack.push(this);
                AppUtil.showAlert("Upload bookmarks", "Upload operation will overwrite the existing bookmark server, " + "whether to confirm?", 10, true);
                return;
            }
            else if (c == downloadCommand)
            {
                AppUtil.confirmStack.push(this);
                AppUtil.showAlert("Bookmark Download", "Download operation will overwrite the existing local bookmarks, whether to confirm?", 11, true);
                return;
            }
            else if (c == backCommand5)
            {
                if (returnScreen != null)
                {
                    Container defaultItem;
                    // When the tree is empty and the start screen's popup menu is not yet in
                    // BookmarkStore.bookmarkList, that menu is added and selected before going
                    // back.
                    if (BookmarkStore.getInstance().treeView.getItemCount() == 0 && BookmarkStore.bookmarkList != null && (defaultItem = AppUtil.startScreen.popupMenu) != null &&
                            !BookmarkStore.bookmarkList.contains(defaultItem))
                    {
                        BookmarkStore.bookmarkList.add(defaultItem);
                        BookmarkStore.bookmarkList.setSelectedIndex(0);
                    }
                    ScreenNavigator.setCurrent(returnScreen);
                    // The order is: show the previous screen, tear this one down, clear
                    // returnScreen, then unlink the store from this screen.
                    destroy();
                    returnScreen = null;
                    BookmarkStore.getInstance().setParent((BrowserMenu) null);
                }
                // Runs even when returnScreen is null, so Back always resets the window manager
                // mode.
                AppUtil.windowManager.setMode(7);
                return;
            }
            else if (c == openPageCommand)
            {
                // Marks a bookmark open; the history open path uses 2.
                Context.stateMarker = 1;
                Item listBox;
                // A folder row is an ExpandablePanel. Only an open popup's focused child gives a
                // URL; a closed folder opens nothing.
                if ((listBox = BookmarkStore.treeView.focusedItem) instanceof ExpandablePanel)
                {
                    ExpandablePanel listBox2;
                    Object bookmark;
                    // The child's "model" property must be a TreeNode, and its label is used as
                    // the URL passed to openUrl with window 0.
                    if ((listBox2 = (ExpandablePanel) listBox).popup.active && (bookmark = listBox2.popup.focusedItem.getProperty("model")) instanceof TreeNode)
                    {
                        String url = ((TreeNode)bookmark).label;
                        AppUtil.windowManager.openUrl(0, url);
                    }
                    return;
                }
                else
                {
                    Object data2;
                    // A plain row carries its TreeNode directly under "model".
                    if ((data2 = listBox.getProperty("model")) instanceof TreeNode)
                    {
                        String url = ((TreeNode)data2).label;
                        AppUtil.windowManager.openUrl(0, url);
                    }
                }

            }
            else if (c == openPageInNewWindowCommand)
            {
                Item data;
                if ((data = BookmarkStore.treeView.focusedItem) == null)
                {
                    return;
                }
                // Nothing opens when the window manager reports that no window can be opened.
                if (!AppUtil.windowManager.canOpenWindow())
                {
                    return;
                }
                Item listBox = data;
                // For an open folder the focused child replaces the panel as the source of the
                // model.
                if (data instanceof ExpandablePanel && ((ExpandablePanel) data).popup.active)
                {
                    listBox = (TextItem) (((ExpandablePanel) data).popup.focusedItem);
                }
                Object data2;
                if ((data2 = listBox.getProperty("model")) instanceof TreeNode)
                {
                    TreeNode bookmark = (TreeNode) data2;
                    String url = bookmark.label;
                    // Unlike Open, this also switches the display to the window manager after
                    // starting the load.
                    AppUtil.windowManager.openUrl(0, url);
                    ScreenNavigator.setCurrent(AppUtil.windowManager);
                }
                return;
            }
            else if (pendingTask != null && c == pendingTask.cancelCommand)
            {
                pendingTask.stopped = true;
                ScreenNavigator.setCurrent(this);
                return;
            }
        }
        else if (mode == HISTORY)
        {
            // Same as the bookmarks Back, but without touching BookmarkStore.
            if (c == backCommand5)
            {
                if (returnScreen != null)
                {
                    ScreenNavigator.setCurrent(returnScreen);
                    destroy();
                    returnScreen = null;
                }
                AppUtil.windowManager.setMode(7);
                return;
            }
            else if (c == deleteCommand)
            {
                // Type 0 deletes the current selection and type 1 clears everything; both are only
                // confirmed here.
                confirmDelete(0);
                return;
            }
            else if (c == clearAllCommand)
            {
                confirmDelete(1);
                return;
            }
            else if (c == bookmarkCommand2)
            {
                Item data;
                if ((data = historyList.focusedItem) instanceof ExpandablePanel)
                {
                    // The group index chooses the offset. For example, with 5 rows in group 0 and
                    // popup row 2 of group 1, idx is 7; with 20 entries this reads element 20 - 1
                    // - 7 = 12.
                    int index = historyList.selectedIndex;
                    int idx = ((ExpandablePanel) data).popup.selectedIndex;
                    if (index == 1)
                    {
                        idx += ((ExpandablePanel) historyList.getItem(0)).popup.getItemCount();
                    }
                    String[] record = (String[]) BrowsingHistory.getInstance().getEntries().
                                      elementAt(BrowsingHistory.getInstance().getEntries().size() -
                                                1  - idx);
                    // record[2] is the same field the open commands use as the URL.
                    BookmarkStore.getInstance().showNewBookmark(record[1], record[2], true, false);
                }
                return;
            }
            else if (c == openNewWindowCommand)
            {
                Item listBox;
                if ((listBox = historyList.focusedItem) == null)
                {
                    return;
                }
                if (!AppUtil.windowManager.canOpenWindow())
                {
                    return;
                }
                // Only an item inside an open group popup can be opened; a focused group header
                // returns without action.
                TextItem itemBox = null;
                if (listBox instanceof ExpandablePanel && ((ExpandablePanel) listBox).popup.active)
                {
                    itemBox = (TextItem) ((ExpandablePanel) listBox).popup.focusedItem;
                }
                if (itemBox == null)
                {
                    return;
                }
                Object data2;
                // This path reads the model through getAttribute, while the other open paths use
                // getProperty.
                if ((data2 = itemBox.getAttribute("model")) instanceof String[])
                {
                    String[] data3 = (String[]) data2;
                    String url = data3[2];
                    AppUtil.windowManager.openUrl(0, url);
                    ScreenNavigator.setCurrent(AppUtil.windowManager);
                }
                return;
            }
            else if (c == openCommand2)
            {
                // Marks a history open; the bookmark open path uses 1.
                Context.stateMarker = 2;
                Item listBox;
                if ((listBox = historyList.focusedItem) instanceof ExpandablePanel)
                {
                    ExpandablePanel popup;
                    Object data2;
                    if ((popup = (ExpandablePanel) listBox).popup.active &&
                            (data2 = popup.popup.focusedItem.getProperty("model")) instanceof String[])
                    {
                        String[] data3 = (String[])
                                         data2;
                        String url = data3[2];
                        AppUtil.windowManager.openUrl(0, url);
                    }
                    return;
                }
            }
        }
    }

    protected boolean onMenuKey(int c, int b)
    {
        boolean handled;
        // The superclass gets the key first. Key -8 asks for a delete only when it was not handled
        // there and the mode is bookmarks or history. The superclass result is returned in every
        // case.
        if (!(handled = super.onMenuKey(c, b)) && (mode == BOOKMARKS || mode == HISTORY))
        {
            if (c == -8 && mode == BOOKMARKS)
            {
                BookmarkStore.getInstance().confirmDelete();
            }
            else if (c == -8 && mode == HISTORY)
            {
                confirmDelete(0);
            }
        }
        return handled;
    }

    public void run()
    {
        // runAction must be set before the thread starts; the two ifs are independent checks on
        // the same value.
        if (runAction == 0)
        {
            BookmarkStore.getInstance().uploadBookmarks();
        }
        if (runAction == 1)
        {
            BookmarkStore.getInstance().downloadBookmarks();
        }
    }

    public void refreshList()
    {
        // The menu is emptied and the shared tree re-added, so results of a sync are shown; the
        // first row is selected only when there is one.
        menu.clear();
        addEntry(BookmarkStore.getInstance().treeView);
        BookmarkStore.treeView.clearBackground();
        if (BookmarkStore.treeView.getItemCount() > 0)
        {
            BookmarkStore.treeView.setSelectedIndex(0);
        }
        pendingTask.stopped = true;
    }

    public void onOperationDone(boolean success)
    {
        // The list is refreshed before the result message, and then this screen is shown again.
        refreshList();
        if (success)
        {
            AppHost.loadScreen("Operation is successful");
        }
        else
        {
            AppHost.loadScreen("Operation failed");
        }
        ScreenNavigator.setCurrent(this);
    }

    /**
     * True when the focused row is an open folder popup, or a plain row with a "model" property;
     * false when nothing is focused or the folder is closed.
     */
    public static boolean canOpenItem()
    {
        Item listBox;
        if ((listBox = BookmarkStore.treeView.focusedItem) == null)
        {
            return false;
        }
        if (listBox instanceof ExpandablePanel)
        {
            if (((ExpandablePanel) listBox).popup.active)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (listBox.getProperty("model") == null)
        {
            return false;
        }
        return true;
    }

    public static boolean hasMultipleSources()
    {
        TreeNode pg;
        // True only when the selected bookmark has a parent with at least two children; a
        // root-level node with no parent gives false.
        if ((pg = BookmarkStore.getInstance().getSelectedBookmark()) != null && pg.parent != null)
        {
            if (pg.parent.childCount() >= 2)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    public static boolean hasAnyBookmarks()
    {
        if (BookmarkStore.rootBookmark.childCount() > 0)
        {
            return true;
        }
        return false;
    }

    public static boolean hasUncheckedItems()
    {
        // Counts the root's direct children whose isDirectory flag is false and reports whether
        // there is at least one; deeper levels are not visited.
        TreeNode root = BookmarkStore.rootBookmark;
        short count = 0;
        for (int i = 0, size = root.childCount(); i < size; i++)
        {
            if (!root.getChild(i).isDirectory)
            {
                count++;
            }
        }
        if (count > 0)
        {
            return true;
        }
        return false;
    }

    private void confirmDelete(int type)
    {
        // With no history rows, no alert is shown.
        if (historyList == null || historyList.getItemCount() == 0)
        {
            return;
        }

        String message = null;

        if (type == 0)
        {
            Item listBox;
            // For type 0 the message depends on the focus. An open popup means a single entry; a
            // closed first group whose text is "Recently" means the recent group; any other closed
            // group is the earlier history. A focus that is not a panel leaves the message null.
            if ((listBox = historyList.focusedItem) instanceof ExpandablePanel)
            {
                if (((ExpandablePanel) listBox).popup.active)
                {
                    message = "Whether to delete the history?";
                }
                else
                {
                    TextItem itemBox = (TextItem) ((ExpandablePanel) listBox).content;
                    if (historyList.selectedIndex == 0 && "Recently".equals(itemBox.getText()))
                    {
                        message = "Whether to delete history of recently visited?";
                    }
                    else
                    {
                        message = "Whether to delete the earlier browsing history?";
                    }
                }
            }
        }
        else if (type == 1)
        {
            message = "Clear all recognized the historical record?";
        }

        // The type Integer is pushed after this screen, so it sits on top of the stack when the
        // alert with id 13 is handled.
        AppUtil.confirmStack.push(this);
        AppUtil.confirmStack.push(new Integer(type));
        AppUtil.showAlert("Delete", message, 13, true);
    }

    public void deleteSelected()
    {
        Item listBox;
        // An open popup deletes one entry; a closed group deletes every entry in that group. A
        // focus that is not a panel deletes nothing but still shows the success message.
        if ((listBox = historyList.focusedItem) instanceof ExpandablePanel)
        {
            int index = historyList.selectedIndex;
            ExpandablePanel listBox2;
            if ((listBox2 = (ExpandablePanel) listBox).popup.active)
            {
                // Uses the same reverse mapping as the Bookmark command: rows in group 1 are
                // offset by the size of group 0.
                int idx = 0;
                if (index == 0)
                {
                    idx = (listBox2).popup.selectedIndex;
                }
                else if (index == 1)
                {
                    idx = (listBox2).popup.selectedIndex +
                          ((ExpandablePanel) historyList.getItem(0)).popup.getItemCount();
                }
                String[] record = (String[]) BrowsingHistory.getInstance().getEntries().
                                  elementAt(BrowsingHistory.getInstance().getEntries().size() -
                                            1  - idx);
                int[] ids = new int[1];
                // record[4] is parsed as the stored record id; the record is then removed from
                // storage and from the in-memory vector, so the two stay in step.
                ids[0] = Integer.parseInt(record[4]);
                BrowsingHistory.getInstance().deleteRecords(ids);
                BrowsingHistory.getInstance().getEntries().removeElement(record);
                int i = listBox2.popup.selectedIndex;
                Item listBox3 = listBox2.popup.remove(i);
                // When the removed row was the popup's last row, was visible, and the menu bar was
                // scrolled, pendingScroll is increased. For example, y 100, height 30 and offset
                // -110 give 130 > 110, so 20 is added; y 40 gives 70 ≤ 110, so 70 is added.
                if (i == listBox2.popup.getItemCount() &&
                        listBox3 != null && listBox3.isVisible() &&
                        getMenuBar().scrollOffset < 0)
                {
                    if (listBox3.y + listBox3.height > Math.abs(getMenuBar().scrollOffset))
                    {
                        getMenuBar().pendingScroll = getMenuBar().pendingScroll + listBox3.y + listBox3.height - Math.abs(getMenuBar().scrollOffset);
                    }
                    else
                    {
                        getMenuBar().pendingScroll = getMenuBar().pendingScroll + listBox3.y + listBox3.height;
                    }
                }
            }
            else
            {
                // Group 0 covers indices [0, len0) and group 1 covers [len0, len0 + len1). For
                // example, len0 3 and len1 4 give 4 ids for i = 6 down to 3.
                int first = 0;
                int second = 0;
                if (index == 0)
                {
                    first = ((ExpandablePanel) historyList.getItem(0)).popup.getItemCount();
                }
                else if (index == 1)
                {
                    int len1 = ((ExpandablePanel) historyList.getItem(1)).popup.getItemCount();
                    second = ((ExpandablePanel) historyList.getItem(0)).popup.getItemCount();
                    first = len1 + ((ExpandablePanel) historyList.getItem(0)).popup.getItemCount();
                }
                int[] ids = new int[first - second];
                // Going from the highest index down keeps size - 1 - i valid while the vector
                // shrinks. Each removal lowers size by one and i by one, so the next record sits
                // at the same position.
                for (int i = first - 1; i >= second; i--)
                {
                    String[] record = (String[]) BrowsingHistory.getInstance().getEntries().
                                      elementAt(BrowsingHistory.getInstance().getEntries().
                                                size() - 1 - i);
                    ids[i - second] = Integer.parseInt(record[4]);
                    BrowsingHistory.getInstance().getEntries().removeElement(record);
                }
                // All ids of the group go to storage in one call, and then the group row itself is
                // removed.
                BrowsingHistory.getInstance().deleteRecords(ids);
                historyList.remove(index);
            }
        }
        AppHost.loadScreen("Delete History Success");
    }

    public void returnToPrevious()
    {
        // Stops the pending task and shows this screen again; pendingTask must be set.
        pendingTask.stopped = true;
        ScreenNavigator.setCurrent(this);
    }

    public boolean canDeleteSelection()
    {
        // True when there are rows and the focus is either a plain row or an open group popup,
        // which matches what the type 0 delete acts on.
        if (historyList.getItemCount() > 0 &&
                (!(historyList.focusedItem instanceof ExpandablePanel) || ((ExpandablePanel) historyList.focusedItem).popup.active))
        {
            return true;
        }

        return false;
    }

    public boolean hasItems()
    {
        if (historyList.getItemCount() > 0)
        {
            return true;
        }

        return false;
    }

    public void onPopupShown(int x, int y)
    {
        Item selectedItem;
        // In history mode the popup commands are added only when a plain row or an open group item
        // is focused.
        if (mode == HISTORY)
        {
            if ((selectedItem = historyList.focusedItem) != null &&
                    (!(selectedItem instanceof ExpandablePanel) || ((ExpandablePanel) selectedItem).popup.active))
            {
                addPopupCommand(openNewWindowCommand);
                addPopupCommand(bookmarkCommand2);
                addPopupCommand(deleteCommand);
            }
        }
        else if (mode == BOOKMARKS)
        {
            TreeNode pg;
            // Bookmark popup commands are added only when the selected node's isDirectory flag is
            // set; otherwise no popup command is added.
            if ((pg = BookmarkStore.getInstance().getSelectedBookmark()) == null || !pg.isDirectory)
            {
                return;
            }
            addPopupCommand(openPageInNewWindowCommand);
            addPopupCommand(deleteBookmarkCommand);
            addPopupCommand(editCommand);
            addPopupCommand(gotoDirectoryCommand);
            addPopupCommand(mobileCommand);
        }
    }

    public boolean handlePress(int x, int y)
    {
        // Coordinates are made local by subtracting each item's origin. A press inside the open
        // dialog returns false and leaves the dialog open; any other press closes it first.
        if (dialogMenu != null)
        {
            if (dialogMenu.containsLocal((x - dialogMenu.x), (y - dialogMenu.y)))
            {
                return false;
            }
        }
        closeDialog();
        if (mainItem.containsLocal((x - mainItem.x), (y - mainItem.y)))
        {
            return false;
        }
        // True means the press is taken by this screen. Presses on mainItem return false, and so
        // do bookmark presses whose selection is not a directory.
        if (mode == HISTORY || mode == BOOKMARKS)
        {
            if (mode == BOOKMARKS)
            {
                TreeNode pg;
                if ((pg = BookmarkStore.getInstance().getSelectedBookmark()) == null || !pg.isDirectory)
                {
                    return false;
                }
            }
            if (optionsVisible)
            {
                if (AppUtil.inputActive)
                {
                    return false;
                }
                // A press inside the options menu's lower-left corner returns false. For example,
                // on a 240 by 320 display with softKeyHeight 40, that means x < 48 and y > 200.
                if (optionsMenu.containsLocal((x - optionsMenu.x),
                            (y - optionsMenu.y)) && x < getDisplayWidth() / 5 &&
                        y > getDisplayHeight() - 80 -
                        softKeyHeight)
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
