/**
 * Lets the user move one bookmark among its siblings. recreateKeyHandler lists the siblings of the
 * selected bookmark, puts a placeholder entry just before the entry at the bookmark's index,
 * selects it, and records the original position in selection. The up and down keys and the Move
 * and Down popup commands swap the selected entry with a neighbour. Ok passes the final selected
 * index to BookmarkStore.moveBookmark, while any other unhandled command rebuilds the tree and
 * restores the original selection; both then show callback.
 */
public final class ListEditorScreen extends BrowserMenu implements CommandListener2
{

    private MenuCommand okCommand2 = new MenuCommand("Ok", 4, 1);
    private MenuCommand cancelCommand = new MenuCommand("Cancel", 3, 1);
    private MenuCommand hintLabel = new MenuCommand("Press up and down keys to move", 4, -1);
    private MenuCommand moveUpCommand = new MenuCommand("Move", 8, 9);
    private MenuCommand moveDownCommand = new MenuCommand("Down", 8, 9);

    ActionHost callback;
    
    ImageTabBar list;
    private AnimatedImageItem placeholderItem;

    /**
     * Original position, used to restore the selection on cancel. For a top-level bookmark, [0] is
     * its index and [1] is -2 for a folder or -1 otherwise. For a nested one, [0] is the parent's
     * index and [1] is its index in the parent.
     */
    int[] selection;
    
    public ListEditorScreen(String title, AttributeSet attributes)
    {

        super(title, attributes, (byte) 0);

        list = new ImageTabBar();

        placeholderItem = new AnimatedImageItem("", null, AppUtil.styles[253]);

        selection = null;
    }

    public final void recreateKeyHandler()
    {

        addCommand2(okCommand2);
        addCommand2(cancelCommand);
        addCommand2(hintLabel);

        setCommandListener(this);
        addEntry(list);

        Item item = null;

        TreeNode folder = null;
        
        int size = BookmarkStore.treeView.getItemCount();

        BookmarkStore.getInstance();

        // Only a selected bookmark that has a parent gets a list; otherwise the list stays empty
        // and selection stays null.
        if ((folder = BookmarkStore.getSelectedBookmark()) != null && folder.parent != null) {

            short selectedIndex = folder.index;
            selection = new int[2];

            TreeNode parent = folder.parent;
            BookmarkStore.getInstance();

            if (parent != BookmarkStore.rootBookmark) {
            	
                selection[0] = folder.parent.index;
                selection[1] = folder.index;

                Item item1;
                Item item2 = null;

                // A nested bookmark's siblings come from the panel focused in the tree; if that
                // focus is not an ExpandablePanel, no entries are added.
                if ((item1 = BookmarkStore.treeView.focusedItem) instanceof ExpandablePanel) {
                	
                    int k2 = ((ExpandablePanel) item1).popup.getItemCount();

                    for (int l = 0; l < k2; l++) {
                    	
                        item2 = ((ExpandablePanel) item1).popup.getItem(l);
                        
                        // Example: for selectedIndex 2, entries go in as item 0, item 1,
                        // placeholder, item 2, item 3, so the setSelectedIndex(2) below selects
                        // the placeholder.
                        if (l == selectedIndex) 
                        	list.add(placeholderItem);

                        ImageTabBar tabs = this.list;
                        Item item3 = item2;
                        tabs.add(item3);
                    }

                    list.setSelectedIndex(selectedIndex);
                }

            } else {
            	
                selection[0] = folder.index;
                selection[1] = folder.isDirectory ? -2 : -1;

                for (int i = 0; i < size; i++) {
                	
                    item = BookmarkStore.treeView.getItem(i);

                    if (i == selectedIndex)
                        list.add(placeholderItem);

                    ImageTabBar tabs = this.list;
                    Item item1 = item;
                    tabs.add(item1);
                }

                list.setSelectedIndex(selectedIndex);
            }
        }
    }

    public final int onKeyPressed(int keyCode)
    {
        // 50 and 56 (the '2' and '8' number keys) act like -1 and -2. Every key gets 1 back and
        // none reaches the base class.
        if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56)
        	moveSelection(keyCode);
        
        return 1;
    }

    public final int onKeyReleased(int keyCode)
    {

        // A release of the '5' key (code 53) is handed to the base class as -5.
        if (keyCode == 53)
        	keyCode = -5;

        return super.onKeyReleased(keyCode);
    }

    public final int onKeyRepeated(int keyCode)
    {
        if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56)
        	moveSelection(keyCode);

        return 1;
    }

    /**
     * Swaps the focused entry with its neighbour by writing each into the other's slot, then moves
     * the selection with it. At either end it returns before invalidating layout. Example: moving
     * down from index 1 of 4 puts entry 2 into slot 1 and the focused entry into slot 2, then
     * selects 2.
     */
    private void moveSelection(int keyCode)
    {
        // Read before any set call, since the first set overwrites the slot that held it.
        Item item = list.focusedItem;
        Item item1 = null;

        if (keyCode == -2 || keyCode == 56) {

            if (list.selectedIndex == list.getItemCount() - 1) return;

            item1 = list.getItem(list.selectedIndex + 1);
            Container tabs = list;
            Item item2 = item1;

            int level = list.selectedIndex;
            tabs.set(level, item2, null);

            tabs = list;
            item2 = item;
            level = list.selectedIndex + 1;

            tabs.set(level, item2, null);
            list.setSelectedIndex(list.selectedIndex + 1);

        } else if (keyCode == -1 || keyCode == 50) {

            if (list.selectedIndex == 0) return;

            item1 = list.getItem(list.selectedIndex - 1);

            Container tabs = list;
            Item item2 = item1;
            int l = list.selectedIndex;
            tabs.set(l, item2, null);

            tabs = list;
            item2 = item;
            l = list.selectedIndex - 1;
            tabs.set(l, item2, null);

            list.setSelectedIndex(list.selectedIndex - 1);
        }

        list.invalidateLayout();
    }

    public final void commandAction(MenuCommand mlet, VisibilityAware component)
    {

        // The hint command confirms just like Ok; the selected index is where the moved entry now
        // sits.
        if (mlet == okCommand2 || mlet == hintLabel) {

            int currentIndex = list.selectedIndex;
            BookmarkStore.getInstance().moveBookmark(currentIndex);

        } else if (mlet == moveUpCommand) {

            moveSelection(-1);
            return;

        } else if (mlet == moveDownCommand) {

            moveSelection(-2);
            return;

        } else {

            // Cancel path: rebuilding the tree from the store discards the previewed order. For a
            // nested bookmark, the parent panel is expanded before its child is selected.
            BookmarkStore.treeView.clear();
            BookmarkStore.getInstance().populateTree();

            if (selection[1] < 0)
                BookmarkStore.treeView.setSelectedIndex(selection[0]);

            else if (selection[1] >= 0) {

                BookmarkStore.treeView.setSelectedIndex(selection[0]);

                ExpandablePanel panel;
                
                (panel = (ExpandablePanel) BookmarkStore.treeView.getItem(selection[0])).expand();
                
                panel.selectIndex(selection[1]);
            }
        }

        ScreenNavigator.setCurrent(callback);
    }

    public final void update(long elapsedTime, Bounds bounds)
    {
        if (state == 0 && pressHandled) {
            pressPending = true;
        }
        
        super.update(elapsedTime, bounds);
    }

    public final void onPopupShown(int x, int y)
    {

        if (list != null) {

            // Move is enabled only off the top row and Down only off the bottom row; without a
            // list both are added disabled.
            moveUpCommand.enabled = list.selectedIndex != 0;
            addPopupCommand(moveUpCommand);
            moveDownCommand.enabled = list.selectedIndex != list.getItemCount() - 1;
            addPopupCommand(moveDownCommand);

        } else {

            moveUpCommand.enabled = false;
            addPopupCommand(moveUpCommand);
            moveDownCommand.enabled = false;
            addPopupCommand(moveDownCommand);
        }
    }

    public final boolean handlePress(int x, int y)
    {

        // The open dialog gets the press first, in its own coordinates, and consuming it returns
        // false with the dialog left open. Otherwise the dialog closes and the press goes to
        // mainItem; true comes back only when mainItem did not handle it.
        if (dialogMenu != null && dialogMenu.pointerPressed(x - dialogMenu.x, y - dialogMenu.y))
            return false;

        closeDialog();

        return !mainItem.pointerPressed(x - mainItem.x, y - mainItem.y);
    }

    protected final boolean handleMenuTap(int x, int y)
    {
        // A tap on the menu only moves focus to the entry under it, in menu-relative coordinates.
        menu.focusItem(menu.getItemAt(x - menu.x, y - menu.y));
        return false;
    }

    protected final boolean handleContentTap(int x, int y)
    {
        return false;
    }
}
