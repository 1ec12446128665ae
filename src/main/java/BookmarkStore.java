/*
 * Keeps the browser's bookmarks as a tree under the static rootBookmark and stores it as one
 * serialized record in an RMS record store. The tree is shown in two views: treeView holds every
 * entry, with categories as expandable items, and bookmarkList holds up to six top-level plain
 * bookmarks. Edits follow one pattern: change the TreeNode tree, call saveBookmarks, then patch or
 * rebuild treeView and call refreshView. Server sync turns the tree into XML for upload, and
 * parses downloaded XML with kXML into a new root that replaces the old one. Nodes with
 * isDirectory set are plain bookmarks whose label holds the URL; nodes without it are categories
 * holding children.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;

/**
 * Almost all state is static, so the singleton from getInstance and the static helpers share one
 * tree, one record store and the same two views. onCommand handles taps on bookmark items and
 * handleAction carries out confirmed deletes and the clear-all action.
 */
public final class BookmarkStore
implements ActionListener
{
    /**
     * Screen that is told about sync results; several paths cast it to BookmarkScreen without a
     * check, so it must be one whenever upload or download runs. onCommand sets it to null after
     * opening a URL.
     */
    private static BrowserMenu parent;
    /**
     * Page shown when a download answer redirects; kept so downloadBookmarks or loadStream can
     * destroy it once bookmarks are replaced.
     */
    private static BrowserPage downloadForm;
    /**
     * Page shown when an upload answer redirects; dismissUploadForm destroys it and reports
     * success.
     */
    private static BrowserPage uploadForm;
    /**
     * Short list rebuilt by refreshView; when startScreen has a popupMenu section, that section is
     * kept as its last item.
     */
    public static Container bookmarkList;
    /**
     * Full tree view whose item positions must match the TreeNode index values: top-level nodes
     * are found with getItem(node.index) and children of a category with the category panel's
     * popup.getItem(child.index).
     */
    public static ImageTabBar treeView;
    /**
     * Loaded once in the constructor; used as a category's off image and as the tree's
     * disabledImage.
     */
    private static Image folderIcon;
    /**
     * Fallback icon for a bookmark whose URL matches no keyword in siteIcons.
     */
    private static Image defaultIcon;
    /**
     * Used as a category's on image and as the tree's hoverImage.
     */
    private static Image bookmarkIcon;
    /**
     * Attached to bookmark items built with mode 1; onCommand compares against this exact
     * instance.
     */
    private static MenuCommand goCommand;
    /**
     * Single store that holds the whole tree in one record.
     */
    private static RecordStore recordStore;
    /**
     * Set to true only after a successful open; loadBookmarks, saveBookmarks and handleAction
     * reopen lazily when it is false.
     */
    private static boolean storeOpen;
    private static BookmarkStore instance;
    /**
     * Maps a keyword to an icon; built on the first populateTree call and read by
     * createBookmarkItem without a null check, so populateTree has to run before any bookmark item
     * is built.
     */
    private static Hashtable siteIcons;
    
    /**
     * Replaced as a whole by loadBookmarks, downloadBookmarks and loadStream, so code must not
     * keep an old root reference across those calls.
     */
    public static TreeNode rootBookmark;

    /**
     * A handle that is already held is closed first, so reopening does not leave two handles on
     * the same store.
     */
    private static void openStore() {
        if (recordStore != null) {
            AppUtil.closeQuietly(recordStore);
        }
        try {
            // The true argument creates the store when it is absent, so the first launch finds an
            // empty store rather than an error.
            recordStore = RecordStore.openRecordStore("b", true);
            storeOpen = true;
        } catch (Exception e) {
            // The failure is swallowed and storeOpen is left as it was; a later caller that finds
            // it false tries the open again.
            return;
        }
    }

    /**
     * storeOpen is cleared even if closing throws; in that case recordStore stays non-null and the
     * next openStore closes it quietly.
     */
    private static void closeStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception e) {}
        }
        storeOpen = false;
    }
    
    /**
     * Lazy and unsynchronized; the first call opens the store and loads the icons through the
     * constructor.
     */
    public static BookmarkStore getInstance()
    {
        if (instance == null) {
        	instance = new BookmarkStore();
        }
        
        return instance;
    }

    private BookmarkStore() {
        openStore();
        // The icons are static, so the null check on defaultIcon makes loading happen only for the
        // first instance.
        if (defaultIcon == null) {
            folderIcon = AppUtil.loadImage("g");
            defaultIcon = AppUtil.loadImage("i");
            bookmarkIcon = AppUtil.loadImage("h");
        }
    }

    /**
     * setParent and setHost both only assign parent.
     */
    public static void setParent(BrowserMenu browserMenu) {
        parent = browserMenu;
    }

    public static void setHost(BrowserMenu browserMenu) {
        parent = browserMenu;
    }

    /**
     * Appends items to treeView without clearing it, so callers that rebuild call treeView.clear()
     * first. For a root holding [A plain, C category with x and y], treeView gets item 0 for A and
     * item 1 for C, with x and y wrapped inside C, matching the node indexes 0 and 1.
     */
    public final void populateTree() {
        // Filled once; each key matches the name that createBookmarkItem looks up after a
        // substring match on the bookmark URL.
        if (siteIcons == null) {
            siteIcons = new Hashtable();
            Image sinaIcon = AppUtil.loadImage("cw");
            siteIcons.put("sina", sinaIcon);
            Image neteaseIcon = AppUtil.loadImage("e");
            siteIcons.put("163", neteaseIcon);
            Image qqIcon = AppUtil.loadImage("cq");
            siteIcons.put("qq", qqIcon);
            Image ifengIcon = AppUtil.loadImage("bu");
            siteIcons.put("ifeng", ifengIcon);
            Image kaixinIcon = AppUtil.loadImage("by");
            siteIcons.put("kaixin", kaixinIcon);
            Image taobaoIcon = AppUtil.loadImage("dz");
            siteIcons.put("taobao", taobaoIcon);
            Image sohuIcon = AppUtil.loadImage("cy");
            siteIcons.put("sohu", sohuIcon);
            Image ctripIcon = AppUtil.loadImage("bi");
            siteIcons.put("ctrip", ctripIcon);
            Image it168Icon = AppUtil.loadImage("bx");
            siteIcons.put("it168", it168Icon);
            Image baiduIcon = AppUtil.loadImage("fc");
            siteIcons.put("baidu", baiduIcon);
        }
        int childCount = rootBookmark.childCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode child;
            // A set flag means a plain bookmark, shown as a single item with the Go command.
            if ((child = rootBookmark.getChild(i)).isDirectory) {
                AnimatedImageItem bookmarkItem = this.createBookmarkItem(child, 1);
                ImageTabBar imageTabBar = treeView;
                AnimatedImageItem child2 = bookmarkItem;
                imageTabBar.add(child2);
            } else {
                // A category gets a folder item first; each child is then wrapped into it, which
                // turns the item into an expandable panel whose popup holds the children in index
                // order.
                AnimatedImageItem folderItem = BookmarkStore.createFolderItem(child);
                ImageTabBar imageTabBar2 = treeView;
                AnimatedImageItem item = folderItem;
                imageTabBar2.add(item);
                int childCount2 = child.childCount();
                for (int j = 0; j < childCount2; j++) {
                    AnimatedImageItem bookmarkItem2 = this.createBookmarkItem(child.getChild(j), 1);
                    treeView.wrapChild(folderItem, bookmarkItem2);
                }
            }
        }
        // Set after the items are added; these are tree-wide images, not per item.
        treeView.hoverImage = bookmarkIcon;
        treeView.disabledImage = folderIcon;
    }

    /**
     * Rebuilds bookmarkList from the first six top-level plain bookmarks. It keeps the popupMenu
     * section as the last item and restores the selection if the list was focused. Example: focus
     * on index 7, rebuilt list of 4 items, selection clamped to 3.
     */
    public final void refreshView() {
        Container section;
        // The section is taken out before clearing and added back after the bookmarks, so it
        // always ends up below them.
        if ((section = AppUtil.startScreen.popupMenu) != null) {
            bookmarkList.remove(section);
        }
        int selectedIndex = -1;
        // The old index is remembered only while the list has focus; otherwise -1 skips restoring
        // the selection.
        if (bookmarkList.focused) {
            selectedIndex = bookmarkList.selectedIndex;
        }
        bookmarkList.clear();
        // With an empty root the method returns right after clear, so the section is not added
        // back in that case.
        if (rootBookmark.childCount() == 0) {
            return;
        }
        int n = 0;
        int childCount = rootBookmark.childCount();
        // at most six plain bookmarks are listed
        for (int i = 0; i < childCount && n < 6; ++i) {
            TreeNode child;
            if ((child = rootBookmark.getChild(i)).isDirectory) {
                ++n;
                AnimatedImageItem item;
                bookmarkList.add(item = this.createBookmarkItem(child, 1));
            }
        }
        // Not focused before: add the section back and leave the selection alone.
        if (selectedIndex == -1) {
            if (section != null) {
                bookmarkList.add(section);
            }
            return;
        }
        // Clamp when the rebuilt list is shorter than the old selection.
        if (selectedIndex >= bookmarkList.getItemCount()) {
            bookmarkList.setSelectedIndex(bookmarkList.getItemCount() - 1);
        } else {
            bookmarkList.setSelectedIndex(selectedIndex);
        }
        // contains guards against adding the section twice.
        if (section != null && !bookmarkList.contains(section)) {
            bookmarkList.add(section);
        }
    }

    /**
     * Category item that toggles between folderIcon (off) and bookmarkIcon (on).
     */
    private static AnimatedImageItem createFolderItem(final TreeNode treeNode) {
        AnimatedImageItem item;
        (item = new AnimatedImageItem(treeNode.name, folderIcon, AppUtil.styles[188])).toggleEnabled = true;
        item.imageOff = folderIcon;
        item.imageOn = bookmarkIcon;
        return item;
    }

    /**
     * Picks an icon by the first keyword found in the node's URL, testing keywords in a fixed
     * order, so a URL containing two keywords gets the icon of the one tested first; no match, or
     * no image for the key, falls back to defaultIcon. Only n == 1 attaches goCommand. The node is
     * stored under "model" so onCommand and deleteSelected can find it.
     */
    private AnimatedImageItem createBookmarkItem(final TreeNode treeNode, final int n) {
        Image image = null;
        final String label;
        if ((label = treeNode.label).indexOf("sina") != -1) {
            image = (Image)siteIcons.get("sina");
        } else if (label.indexOf("163.com") != -1) {
            image = (Image)siteIcons.get("163");
        } else if (label.indexOf("qq") != -1) {
            image = (Image)siteIcons.get("qq");
        } else if (label.indexOf("ifeng") != -1) {
            image = (Image)siteIcons.get("ifeng");
        } else if (label.indexOf("kaixin") != -1) {
            image = (Image)siteIcons.get("kaixin");
        } else if (label.indexOf("taobao") != -1) {
            image = (Image)siteIcons.get("taobao");
        } else if (label.indexOf("sohu") != -1) {
            image = (Image)siteIcons.get("sohu");
        } else if (label.indexOf("ctrip") != -1) {
            image = (Image)siteIcons.get("ctrip");
        } else if (label.indexOf("it168") != -1) {
            image = (Image)siteIcons.get("it168");
        } else if (label.indexOf("baidu") != -1) {
            image = (Image)siteIcons.get("baidu");
        }
        // The item shows the node's name, while its label (the URL) only chooses the icon.
        AnimatedImageItem item = new AnimatedImageItem(treeNode.name, (image != null) ? image : defaultIcon, AppUtil.styles[188]);
        if (n == 1) {
            item.setCommand(BookmarkStore.goCommand, false);
        }
        item.setProperty("model", treeNode);
        item.setHandler(this);
        return item;
    }
    
    /**
     * Turns the tree view's selection into a node through the root child at the same index. For a
     * non-empty category whose panel popup has focus, it returns the child selected in that popup
     * instead. Returns null when getChild yields nothing, and most callers use the result without
     * checking.
     */
    public static TreeNode getSelectedBookmark() {
        int selectedIndex;
        TreeNode child;
        if ((child = BookmarkStore.rootBookmark.getChild(selectedIndex = BookmarkStore.treeView.selectedIndex)) == null) {
            return null;
        }
        // Relies on every non-empty category being shown as an ExpandablePanel, which wrapChild
        // creates in populateTree and addItem.
        if (!child.isDirectory && child.childCount() != 0) {
            ExpandablePanel expandablePanel;
            if ((expandablePanel = (ExpandablePanel)BookmarkStore.treeView.focusedItem).popup.focused) {
                return child.getChild(expandablePanel.popup.selectedIndex);
            }
        }
        return child;
    }

    /**
     * Sets the displayed label of the node's item to its current name, then relayouts and
     * refreshes the short list. Plain bookmarks are found at the top level or inside their
     * category's popup. Categories are found either as a panel, through its content, or as a plain
     * item when they have no children yet.
     */
    public final void removeItem(final TreeNode treeNode) {
        Item item;
        if (treeNode.isDirectory) {
            if (treeNode.parent == BookmarkStore.rootBookmark) {
                ((AnimatedImageItem)BookmarkStore.treeView.getItem(treeNode.index)).setLabel(treeNode.name);
            } else {
                ((AnimatedImageItem)((ExpandablePanel)BookmarkStore.treeView.getItem(treeNode.parent.index)).popup.getItem(treeNode.index)).setLabel(treeNode.name);
            }
        } else if ((item = BookmarkStore.treeView.getItem(treeNode.index)) instanceof ExpandablePanel) {
            ((AnimatedImageItem)((ExpandablePanel)item).content).setLabel(treeNode.name);
        } else if (item instanceof AnimatedImageItem) {
            ((AnimatedImageItem)item).setLabel(treeNode.name);
        }
        // Layout must be redone because a new label can change item size.
        BookmarkStore.treeView.invalidateLayout();
        refreshView();
    }

    /**
     * Builds and inserts the item for a node already added to the tree. New items are appended, so
     * node.index must equal the new item's position, which holds when the node was appended last.
     * b is passed on as createBookmarkItem's mode, and 1 attaches Go.
     */
    public final void addItem(final TreeNode keyWord, final byte b) {
        if (!keyWord.isDirectory) {
            AnimatedImageItem animatedImageItem;
            BookmarkStore.treeView.add(animatedImageItem = createFolderItem(keyWord));
            BookmarkStore.treeView.setSelectedIndex(keyWord.index);
        } else {
            AnimatedImageItem bookmarkItem = this.createBookmarkItem(keyWord, b);
            if (keyWord.parent == BookmarkStore.rootBookmark) {
                BookmarkStore.treeView.add(bookmarkItem);
                BookmarkStore.treeView.setSelectedIndex(keyWord.index);
            } else {
                Item parentItem;
                // A category's first child turns the plain folder item into a panel through
                // wrapChild; later children go straight into the existing panel's popup.
                if ((parentItem = BookmarkStore.treeView.getItem(keyWord.parent.index)) instanceof AnimatedImageItem) {
                    BookmarkStore.treeView.wrapChild((AnimatedImageItem)parentItem, bookmarkItem);
                } else if (parentItem instanceof ExpandablePanel) {
                    ((ExpandablePanel)parentItem).popup.add(bookmarkItem);
                }
                // Selecting the parent makes its panel the focusedItem; the cast on the next line
                // depends on that order.
                BookmarkStore.treeView.setSelectedIndex(keyWord.parent.index);
                final ExpandablePanel panel;
                (panel = (ExpandablePanel)BookmarkStore.treeView.focusedItem).expand();
                panel.selectIndex(keyWord.index);
            }
        }
        // Relayout after insertion, then refresh the short list, since a new top-level bookmark
        // may belong among its first six.
        BookmarkStore.treeView.invalidateLayout();
        refreshView();
    }

    /**
     * Moves the selected node within its own parent to position i, where i counts positions before
     * the node is removed. Example: children [A,B,C,D], B at 1 and i = 3 gives i = 2; after
     * removal [A,C,D], B is inserted at 2 giving [A,C,B,D], and D's index is incremented. The tree
     * view is then rebuilt and the method returns true in every case.
     */
    public final boolean moveBookmark(int i) {
        final TreeNode selectedBookmark;
        if ((selectedBookmark = getSelectedBookmark()).parent != null) {
            // Removing the node first shifts later positions down by one, hence the decrement.
            if (i > selectedBookmark.index) {
                --i;
            }
            if (i != selectedBookmark.index) {
                selectedBookmark.parent.removeChild(selectedBookmark);
                final TreeNode parent = selectedBookmark.parent;
                final int n = i;
                final TreeNode treeNode = selectedBookmark;
                // A target at or past the end simply appends.
                if (n >= parent.childCount()) {
                    parent.addChild(treeNode);
                } else {
                    treeNode.index = (short)n;
                    parent.children.insertElementAt(treeNode, n);
                    // Each sibling after the insert point moves one place, so its index is raised
                    // to stay aligned with treeView positions.
                    for (int childCount = parent.childCount(), j = n + 1; j < childCount; ++j) {
                        parent.getChild(j).index++;
                    }
                }
                // Saving happens only when the order really changed; the views are rebuilt even
                // when nothing moved.
                saveBookmarks();
            }
        }
        treeView.clear();
        populateTree();
        refreshView();
        return true;
    }
    
    /**
     * Returns the root's name followed by each category's name in tree order, so index 0 always
     * stands for the root. Example: categories Work and News give ["Bookmarks", "Work", "News"]
     * when the root keeps its default name.
     */
    private static String[] getCategoryNames()
    {
        final Vector vector = new Vector();
        vector.addElement(BookmarkStore.rootBookmark.name);
        for (int childCount = BookmarkStore.rootBookmark.childCount(), i = 0; i < childCount; ++i) {
            final TreeNode child;
            if (!(child = BookmarkStore.rootBookmark.getChild(i)).isDirectory) {
                vector.addElement(child.name);
            }
        }
        final int size = vector.size();
        final String[] array = new String[size];
        for (int j = 0; j < size; ++j) {
            array[j] = (String)vector.elementAt(j);
        }
        return array;
    }
    
    /**
     * Opens the form in mode 4 and remembers the current screen so finishEdit can return to it.
     */
    public static void newDirectory() {
        final BookmarkOperateForm bookmarkOperateForm;
        (bookmarkOperateForm = new BookmarkOperateForm("New directory", AppUtil.styles[192])).showDefaultMode(4);
        BookmarkOperateForm.previousScreen = ScreenNavigator.getCurrent();
        ScreenNavigator.setCurrent(bookmarkOperateForm);
    }
    
    /**
     * Chooses the message by node kind, then leaves this object and code 4 on navStack for the
     * alert; 4 is the code handleAction treats as delete the selected node.
     */
    public final void confirmDelete() {
        String s;
        if (!getSelectedBookmark().isDirectory) {
            s = "Confirm Delete all the bookmarks in this directory?";
        }
        else {
            s = "To confirm the deletion?";
        }
        AppUtil.navStack.push(this);
        AppUtil.navStack.push(new Integer(4));
        AppUtil.showAlert("Delete", s, 12, true);
    }
    
    /**
     * Removes only the displayed item of a node that has already been taken out of the tree.
     * handleAction removes from the tree first because the last-child check here compares against
     * the shrunken child count. A node without a parent is ignored.
     */
    public final void deleteBookmark(final TreeNode treeNode) {
        if (treeNode.parent == null) {
            return;
        }
        if (treeNode.parent == BookmarkStore.rootBookmark) {
            // A top-level node's item sits at treeView position node.index.
            BookmarkStore.treeView.remove(treeNode.index);
        }
        else {
            final ExpandablePanel expandablePanel = (ExpandablePanel)BookmarkStore.treeView.getItem(treeNode.parent.index);
            // After the tree removal the count has dropped, so equality means the removed child
            // was the last one. Example: 3 children, removing index 2 leaves a count of 2, and 2
            // == 2.
            final boolean b = treeNode.index == treeNode.parent.childCount();
            expandablePanel.popup.remove(treeNode.index);
            if (b) {
                // Setting -1 and then the parent's index forces the selection to be reapplied,
                // because the popup entry that held it is gone.
                BookmarkStore.treeView.setSelectedIndex(-1);
                BookmarkStore.treeView.setSelectedIndex(treeNode.parent.index);
            }
        }
        BookmarkStore.treeView.invalidateLayout();
        refreshView();
    }
    
    /**
     * Needs a non-empty user id. Serializes the whole tree as XML, such as <category
     * name="News"><bookmark name="X">url</bookmark></category>, and POSTs it with option
     * bm_upload. Response 200 with status 382 opens the redirect page and returns without
     * reporting; 200 otherwise counts as success; anything else or any exception reports failure.
     */
    public final void uploadBookmarks() {
        final String userId;
        if ((userId = AppUtil.getUserId()) == null || userId.length() == 0) {
            ((BookmarkScreen)BookmarkStore.parent).returnToPrevious();
            AppUtil.showAlert("Synchronization error", "USERID is empty, can not upload!", 1, false);
            return;
        }
        boolean b = false;
        final StringBuffer sb;
        (sb = new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<userbookmark>");
        sb.append("<uid>");
        sb.append(AppUtil.getUserId());
        sb.append("</uid>");
        sb.append("<cid>");
        sb.append(AppUtil.defaultUserAgent());
        sb.append("</cid>");
        sb.append("<synctime>");
        sb.append(AppUtil.getSyncTime());
        sb.append("</synctime>");
        sb.append("<bookmarks>");
        final int n;
        if ((n = BookmarkStore.rootBookmark.childCount()) > 0) {
            for (int i = 0; i < n; ++i) {
                final TreeNode child;
                if (!(child = BookmarkStore.rootBookmark.getChild(i)).isDirectory) {
                    sb.append("<category name=\"");
                    // Names and URLs are escaped because they go inside attributes and text.
                    sb.append(AppUtil.xmlEscape(child.name));
                    sb.append("\">");
                    // Every child of a category is written as a bookmark element, so the document
                    // is at most one level deep, which is exactly what parseBookmarks reads back.
                    for (int childCount = child.childCount(), j = 0; j < childCount; ++j) {
                        final TreeNode child2;
                        sb.append("<bookmark name=\"");
                        sb.append(AppUtil.xmlEscape((child2 = child.getChild(j)).name));
                        sb.append("\">");
                        sb.append(AppUtil.xmlEscape(child2.label));
                        sb.append("</bookmark>");
                    }
                    sb.append("</category>");
                }
                else {
                    sb.append("<bookmark name=\"");
                    sb.append(AppUtil.xmlEscape(child.name));
                    sb.append("\">");
                    sb.append(AppUtil.xmlEscape(child.label));
                    sb.append("</bookmark>");
                }
            }
        }
        sb.append("</bookmarks>");
        sb.append("</userbookmark>");
        DataOutputStream dataOutputStream = null;
        HttpConnection connection = null;
        try {
            (connection = AppUtil.openConnection(buildSyncRequest("bm_upload").toString())).setRequestMethod("POST");
            (dataOutputStream = connection.openDataOutputStream()).write(sb.toString().getBytes("UTF-8"));
            if (connection.getResponseCode() == 200) {
                // status 382: the server hands over a page to open at x-location
                if (connection.getHeaderFieldInt("status", -1) == 382) {
                    final String headerField = connection.getHeaderField("x-location");
                    final Context context = new Context(AppUtil.styles[215]);
                    (uploadForm = new BrowserPage(0, "Upload bookmarks", AppUtil.styles[212])).setStateListener(1, BookmarkStore.parent);
                    uploadForm.setCurrentPage((Component)context);
                    uploadForm.attachCommands();
                    uploadForm.layoutPage();
                    uploadForm.attachCommands();
                    uploadForm.addEntry(context);
                    uploadForm.setCommandListener(uploadForm);
                    ScreenNavigator.setCurrent(uploadForm);
                    if (BookmarkStore.parent instanceof BookmarkScreen) {
                        ((BookmarkScreen)BookmarkStore.parent).refreshList();
                    }
                    // The screen is attached before navigate so the loaded page renders into the
                    // upload form.
                    context.screen = uploadForm;
                    context.navigate(headerField);
                    return;
                }
                b = true;
            }
        }
        catch (Exception ex) {}
        finally {
            // Runs on the early redirect return as well, so the stream and connection are closed
            // on every path.
            AppUtil.closeQuietly(dataOutputStream);
            AppUtil.closeQuietly(connection);
        }
        // Reached after a plain 200, a non-200 answer or an exception; b tells which.
        if (BookmarkStore.parent instanceof BookmarkScreen) {
            ((BookmarkScreen)BookmarkStore.parent).onOperationDone(b);
        }
    }
    
    /**
     * Checks only for a null user id, so an empty id still goes to the server. POSTs option
     * bm_download with no body. A 200 with status 382 opens the redirect page, status 304 shows an
     * alert, and any other status, including a missing header read as -1, is parsed as the
     * bookmark XML.
     */
    public final void downloadBookmarks() {
        if (AppUtil.getUserId() == null) {
            ((BookmarkScreen)BookmarkStore.parent).returnToPrevious();
            AppUtil.showAlert("Tips", "USERID is empty, can not download!", 1, false);
            return;
        }
        HttpConnection connection = null;
        DataInputStream dataInputStream = null;
        TreeNode downloadedRoot = null;
        boolean b = false;
        try {
            (connection = AppUtil.openConnection(buildSyncRequest("bm_download").toString())).setRequestMethod("POST");
            if (connection.getResponseCode() == 200) {
                final int n;
                // status 382: the server hands over a page to open at x-location
                if ((n = connection.getHeaderFieldInt("status", -1)) == 382) {
                    final String headerField = connection.getHeaderField("x-location");
                    final Context context = new Context(AppUtil.styles[215]);
                    (downloadForm = new BrowserPage(0, "Bookmark Download", AppUtil.styles[212])).setStateListener(2, BookmarkStore.parent);
                    downloadForm.setCurrentPage((Component)context);
                    downloadForm.attachCommands();
                    downloadForm.layoutPage();
                    downloadForm.attachCommands();
                    downloadForm.addEntry(context);
                    downloadForm.setCommandListener(downloadForm);
                    ScreenNavigator.setCurrent(downloadForm);
                    if (BookmarkStore.parent instanceof BookmarkScreen) {
                        ((BookmarkScreen)BookmarkStore.parent).refreshList();
                    }
                    context.screen = downloadForm;
                    context.navigate(headerField);
                    return;
                }
                else if (n != 304) {
                    // The stream is kept in a variable so the finally block can close it.
                    downloadedRoot = parseBookmarks(dataInputStream = connection.openDataInputStream());
                }
                else {
                    ((BookmarkScreen)BookmarkStore.parent).returnToPrevious();
                    AppUtil.showAlert("Tips", "You have not uploaded a bookmark, you can not download!", 1, false);
                    return;
                }
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception ex2) {}
        }
        // Replaces the tree only when parsing succeeded and produced at least one top-level entry,
        // so a failed or empty download leaves the existing bookmarks as they are.
        if (downloadedRoot != null && downloadedRoot.childCount() > 0) {
            BookmarkStore.rootBookmark = downloadedRoot;
            // Saved before the views are rebuilt, so the store holds the new tree even if the UI
            // work fails.
            saveBookmarks();
            BookmarkStore.treeView.clear();
            populateTree();
            if (downloadForm != null) {
                downloadForm.destroy();
                downloadForm = null;
            }
            b = true;
            refreshView();
        }
        if (BookmarkStore.parent instanceof BookmarkScreen) {
            ((BookmarkScreen)BookmarkStore.parent).onOperationDone(b);
        }
    }
    
    /**
     * Same replace path as downloadBookmarks but fed by a caller's stream. Unlike
     * downloadBookmarks it accepts a parsed tree with no children and replaces the bookmarks with
     * it.
     */
    public final void loadStream(final DataInputStream dataInputStream) {
        final TreeNode loadedRoot;
        final boolean b = (loadedRoot = parseBookmarks(dataInputStream)) != null;
        if (b) {
            BookmarkStore.rootBookmark = loadedRoot;
            saveBookmarks();
            BookmarkStore.treeView.clear();
            populateTree();
            if (downloadForm != null) {
                downloadForm.destroy();
                downloadForm = null;
            }
            refreshView();
        }
        if (BookmarkStore.parent instanceof BookmarkScreen) {
            ((BookmarkScreen)BookmarkStore.parent).onOperationDone(b);
        }
    }
    
    /**
     * Reports success unconditionally after destroying the upload page.
     */
    public static void dismissUploadForm() {
        if (uploadForm != null) {
            uploadForm.destroy();
            uploadForm = null;
        }
        if (BookmarkStore.parent instanceof BookmarkScreen) {
            ((BookmarkScreen)BookmarkStore.parent).onOperationDone(true);
        }
    }
    
    /**
     * Builds the sync URL from serverUrl plus "m" and fixed parameters; s names the operation.
     * Font size 3 maps to 2, 4 maps to 1 and any other size to 0 before getHeaderName is called.
     */
    private static UrlBuilder buildSyncRequest(final String s) {
        final UrlBuilder urlBuilder = new UrlBuilder(String.valueOf(AppConfig.serverUrl) + "m", (byte)0);
        urlBuilder.putParam("uid", AppUtil.encodeUserId(AppUtil.getUserId()));
        urlBuilder.putParam("tid", "-1");
        urlBuilder.putParam("pid", "-1");
        urlBuilder.putParam("l", AppUtil.compactMode ? "0" : "1");
        final int fontSize = SettingsScreen.fontSize;
        int n = 0;
        if (fontSize == 3) {
            n = 2;
        }
        else if (SettingsScreen.fontSize == 4) {
            n = 1;
        }
        urlBuilder.putParam("f", AppUtil.getHeaderName(n));
        urlBuilder.putParam("s", AppConfig.getSign());
        urlBuilder.addIntParam("sz", 25);
        urlBuilder.putParam("option", s);
        urlBuilder.putParam("app_version", AppUtil.getAppVersion());
        return urlBuilder;
    }
    
    /**
     * Walks kXML events to rebuild a tree. A category start tag creates a category under the root
     * and makes it current, and its end tag returns to the root. A bookmark start tag records its
     * first attribute as the title, text inside it becomes the URL, and the end tag adds the node
     * to the current parent. Example: <category name="A"><bookmark
     * name="B">u</bookmark></category> gives root, then A, then B with label u.
     */
    private static TreeNode parseBookmarks(final DataInputStream dataInputStream) {
        final TreeNode root;
        TreeNode current = root = TreeNode.create("Bookmarks", null, 0L);
        String title = null;
        String url = null;
        boolean completed = false;
        boolean inBookmark = false;
        final KXmlParser displayScreen = new KXmlParser();
        try {
            displayScreen.setInput(dataInputStream, "UTF-8");
            // event codes: 1 end of document, 2 start tag, 3 end tag, 4 text
            for (int nextTag = displayScreen.next(); nextTag != 1; nextTag = displayScreen.next()) {
                if (nextTag == 2) {
                    if ("category".equals(displayScreen.getName())) {
                        // The name is taken by position, so it must be the first attribute of the
                        // element.
                        final TreeNode category = TreeNode.create(AppUtil.unescapeXml(displayScreen.getAttributeValue(0)), root, System.currentTimeMillis());
                        root.addChild(category);
                        current = category;
                    }
                    else if ("bookmark".equals(displayScreen.getName())) {
                        title = AppUtil.unescapeXml(displayScreen.getAttributeValue(0));
                        inBookmark = true;
                    }
                }
                else if (nextTag == 3) {
                    if ("bookmark".equals(displayScreen.getName())) {
                        current.addChild(TreeNode.createWithLabel(title, url, current, System.currentTimeMillis()));
                        inBookmark = false;
                    }
                    else if ("category".equals(displayScreen.getName())) {
                        current = root;
                    }
                }
                else if (nextTag == 4 && inBookmark) {
                    url = AppUtil.unescapeXml(displayScreen.getText());
                }
            }
            // Set only after reaching end of document; any parse or I/O exception returns null and
            // drops the partial tree.
            completed = true;
        }
        catch (Exception ex) {}
        if (completed) {
            return root;
        }
        return null;
    }
    
    /**
     * Handles only goCommand: opens the URL stored in the item's node in window 0 and sets
     * Context.lastAction to 1 before the page opens.
     */
    public final void onCommand(final MenuCommand menuCommand, final Item item) {
        if (menuCommand == BookmarkStore.goCommand) {
            Object property;
            // instanceof already rules out null, so the first test adds nothing.
            if ((property = item.getProperty("model")) != null && property instanceof TreeNode) {
                final TreeNode treeNode = (TreeNode)property;
                Context.lastAction = 1;
                AppUtil.windowManager.openUrl(0, treeNode.label);
                BookmarkStore.parent = null;
            }
        }
    }
    
    /**
     * Looks up a parent by name: the root's name returns the root, otherwise the first top-level
     * category with that exact name. Plain bookmarks never match; null input or no match returns
     * null.
     */
    public static TreeNode findBookmark(final String s) {
        if (s != null) {
            if (s.equals(BookmarkStore.rootBookmark.name)) {
                return BookmarkStore.rootBookmark;
            }
            for (int childCount = BookmarkStore.rootBookmark.childCount(), i = 0; i < childCount; ++i) {
                final TreeNode child;
                if (!(child = BookmarkStore.rootBookmark.getChild(i)).isDirectory && s.equals(child.name)) {
                    return child;
                }
            }
        }
        return null;
    }
    
    /**
     * Builds rootBookmark from record 1 of the store, or seeds defaults when the store is empty.
     * If opening failed, getNumRecords throws and the outer handler closes the store, leaving
     * rootBookmark as it was.
     */
    public final void loadBookmarks() {
        try {
            if (!storeOpen) {
                openStore();
            }
            if (recordStore.getNumRecords() <= 0) {
                // nothing stored yet: start with the default bookmarks
                BookmarkStore.rootBookmark = TreeNode.create("Bookmarks", null, 0L);
                final TreeNode tipsHub = TreeNode.createWithLabel("Tips Hub", "http://tips-hub.example/", BookmarkStore.rootBookmark, 1L);
                BookmarkStore.rootBookmark.addChild(tipsHub);
                final TreeNode supportBoard = TreeNode.createWithLabel("Support Board", "http://board.example/", BookmarkStore.rootBookmark, 2L);
                BookmarkStore.rootBookmark.addChild(supportBoard);
                final TreeNode netease = TreeNode.createWithLabel("Netease", "http://3g.163.com/", BookmarkStore.rootBookmark, 3L);
                BookmarkStore.rootBookmark.addChild(netease);
                final TreeNode sohu = TreeNode.createWithLabel("Sohu", "http://wap.sohu.com/", BookmarkStore.rootBookmark, 4L);
                BookmarkStore.rootBookmark.addChild(sohu);
                final TreeNode taobao = TreeNode.createWithLabel("Taobao", "http://wap.taobao.com/", BookmarkStore.rootBookmark, 5L);
                BookmarkStore.rootBookmark.addChild(taobao);
                final TreeNode kaixin = TreeNode.createWithLabel("Happy", "http://wap.kaixin001.com/", BookmarkStore.rootBookmark, 6L);
                BookmarkStore.rootBookmark.addChild(kaixin);
                final TreeNode tianya = TreeNode.createWithLabel("End of the World", "http://3g.tianya.cn/", BookmarkStore.rootBookmark, 7L);
                BookmarkStore.rootBookmark.addChild(tianya);
                final TreeNode ifeng = TreeNode.createWithLabel("Phoenix", "http://wap.ifeng.com/", BookmarkStore.rootBookmark, 8L);
                BookmarkStore.rootBookmark.addChild(ifeng);
                final TreeNode tencent = TreeNode.createWithLabel("Tencent", "http://3g.qq.com/", BookmarkStore.rootBookmark, 9L);
                BookmarkStore.rootBookmark.addChild(tencent);
                final TreeNode sina = TreeNode.createWithLabel("Sina", "http://3g.sina.com.cn/", BookmarkStore.rootBookmark, 10L);
                BookmarkStore.rootBookmark.addChild(sina);
                return;
            }
            try {
                // The root is assigned before decoding starts, so a failure partway leaves the
                // entries read so far in place.
                TreeNode current = BookmarkStore.rootBookmark = TreeNode.create("Bookmarks", null, 0L);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                final int count = dataInputStream.readInt();
                // each entry: parent name, flag, name, url, stamp
                for (int i = 0; i < count; ++i) {
                    final String parentName = dataInputStream.readUTF();
                    final boolean isDirectory = dataInputStream.readBoolean();
                    final String name = dataInputStream.readUTF();
                    final String url = dataInputStream.readUTF();
                    final long stamp = dataInputStream.readLong();
                    // A set flag marks a plain bookmark that belongs under the named parent.
                    if (isDirectory) {
                        // The literal matches the root name used in create, so these entries go to
                        // the root without a lookup.
                        if (parentName.equals("Bookmarks")) {
                            current = BookmarkStore.rootBookmark;
                        }
                        else if (current == null || !parentName.equals(current.name)) {
                            current = findBookmark(parentName);
                        }
                        // Entries whose parent name matches nothing are dropped without error.
                        if (current != null) {
                            current.addChild(TreeNode.createWithLabel(name, url, current, stamp));
                        }
                    }
                    else {
                        // A category is always added directly under the root and becomes current
                        // for the entries after it; the URL read for it is not used.
                        final TreeNode category = TreeNode.create(name, BookmarkStore.rootBookmark, stamp);
                        BookmarkStore.rootBookmark.addChild(category);
                        current = category;
                    }
                }
                return;
            }
            catch (Exception ex2) {
                closeStore();
                return;
            }
        }
        catch (Exception ex) {
            closeStore();
        }
    }
    
    /**
     * Writes the whole tree into the single record. The count covers top-level entries plus each
     * category's children; example: 3 top-level entries where one category holds 2 gives 5.
     * Returns true after writing and false on any exception.
     */
    public static boolean saveBookmarks() {
        boolean b = false;
        if (!storeOpen) {
            openStore();
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        final int childCount;
        int n = childCount = BookmarkStore.rootBookmark.childCount();
        for (int i = 0; i < childCount; ++i) {
            final TreeNode child;
            if (!(child = BookmarkStore.rootBookmark.getChild(i)).isDirectory) {
                n += child.childCount();
            }
        }
        try {
            // loadBookmarks reads exactly this many entries, each as parent name, flag, name, URL
            // and stamp, so writeTo and writeChildren must emit that layout.
            dataOutputStream.writeInt(n);
            // top-level entries first, then the contents of each directory
            for (int j = 0; j < childCount; ++j) {
                BookmarkStore.rootBookmark.getChild(j).writeTo(dataOutputStream);
            }
            for (int j = 0; j < childCount; ++j) {
                final TreeNode child2;
                if (!(child2 = BookmarkStore.rootBookmark.getChild(j)).isDirectory) {
                    child2.writeChildren(dataOutputStream);
                }
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // An empty store gets its first record; otherwise record 1, the one loadBookmarks
            // reads, is overwritten.
            if (recordStore.getNumRecords() <= 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            return true;
        }
        catch (Exception ex) {
            return b;
        }
        finally {
            AppUtil.closeQuietly(byteArrayOutputStream);
            AppUtil.closeQuietly(dataOutputStream);
        }
    }
    
    /**
     * Prefills title and URL only when non-blank and fills the directory choice from
     * getCategoryNames. selectDirectory runs after the form becomes current, with the choice's
     * selected index.
     */
    public static void showNewBookmark(final String text, final String url, final boolean overwrite, final boolean modeFlag) {
        final BookmarkOperateForm bookmarkOperateForm;
        (bookmarkOperateForm = new BookmarkOperateForm("New Bookmark", AppUtil.styles[192])).styled = false;
        bookmarkOperateForm.overwrite = overwrite;
        bookmarkOperateForm.showMode(1, modeFlag);
        final String[] categoryNames = getCategoryNames();
        if (text != null && !text.trim().equals("")) {
            bookmarkOperateForm.titleField.setText(text);
        }
        if (url != null && !url.trim().equals("")) {
            bookmarkOperateForm.urlField.setText(url);
        }
        bookmarkOperateForm.directoryChoice.setItems(categoryNames);
        bookmarkOperateForm.directoryChoice.applyChoices();
        BookmarkOperateForm.previousScreen = ScreenNavigator.getCurrent();
        ScreenNavigator.setCurrent(bookmarkOperateForm);
        bookmarkOperateForm.selectDirectory(bookmarkOperateForm.directoryChoice.getSelectedIndex());
    }
    
    public static void showEditBookmark() {
        final BookmarkOperateForm bookmarkOperateForm = new BookmarkOperateForm("Edit Bookmarks", AppUtil.styles[192]);
        // A static mode read later by finishEdit; 1 makes addItem attach the Go command to the
        // re-added item.
        BookmarkOperateForm.saveMode = 1;
        final TreeNode selectedBookmark;
        // A plain bookmark is edited in mode 2 with its parent preselected; a category only gets
        // its name field, in mode 3.
        if ((selectedBookmark = getSelectedBookmark()).isDirectory) {
            bookmarkOperateForm.showDefaultMode(2);
            final String[] categoryNames = getCategoryNames();
            bookmarkOperateForm.directoryChoice.setItems(categoryNames);
            bookmarkOperateForm.directoryChoice.selectItem(selectedBookmark.parent.name);
            bookmarkOperateForm.titleField.setText(selectedBookmark.name);
            bookmarkOperateForm.urlField.setText(selectedBookmark.label);
        }
        else {
            bookmarkOperateForm.titleLabel.setText("Edit List");
            bookmarkOperateForm.showDefaultMode(3);
            bookmarkOperateForm.nameField.setText(selectedBookmark.name);
        }
        BookmarkOperateForm.previousScreen = ScreenNavigator.getCurrent();
        ScreenNavigator.setCurrent(bookmarkOperateForm);
        bookmarkOperateForm.selectDirectory(bookmarkOperateForm.directoryChoice.getSelectedIndex());
    }
    
    /**
     * Plain bookmarks can move to any category other than their current parent; categories cannot
     * move. With no categories, only the root's name is in the list and an alert is shown; the
     * form itself is shown only on the successful path.
     */
    public static void showMoveBookmark() {
        final BookmarkOperateForm bookmarkOperateForm = new BookmarkOperateForm("Could be moved to a directory listing", AppUtil.styles[192]);
        BookmarkOperateForm.saveMode = 1;
        bookmarkOperateForm.showDefaultMode(5);
        final TreeNode selectedBookmark;
        if (!(selectedBookmark = getSelectedBookmark()).isDirectory) {
            AppUtil.showAlert("Tips", "Bookmark directory can only be in the root directory, you can not move to another directory", 1, false);
        }
        else {
            final int length;
            final String[] array;
            if ((length = (array = getCategoryNames()).length) == 1) {
                AppUtil.showAlert("Tips", "Not to move to the directory", 1, false);
            }
            else {
                // all directory names except the current one
                final String[] array2 = new String[length - 1];
                int i;
                for (i = 0; i < length && !array[i].equals(selectedBookmark.parent.name); ++i) {
                    array2[i] = array[i];
                }
                if (i < length - 1) {
                    System.arraycopy(array, i + 1, array2, i, length - i - 1);
                }
                bookmarkOperateForm.directoryChoice.setItems(array2);
                bookmarkOperateForm.directoryChoice.applyChoices();
                BookmarkOperateForm.previousScreen = ScreenNavigator.getCurrent();
                ScreenNavigator.setCurrent(bookmarkOperateForm);
            }
        }
    }
    
    /**
     * Deletes the node behind the focused item in bookmarkList. Only indices below the last item
     * qualify. It removes the node from the tree, saves, rebuilds both views and restores the
     * selection, clamped to the new length.
     */
    public final void deleteSelected() {
        final int selectedIndex;
        if ((selectedIndex = BookmarkStore.bookmarkList.selectedIndex) >= 0 && selectedIndex < BookmarkStore.bookmarkList.getItemCount() - 1) {
            Object property;
            if ((property = BookmarkStore.bookmarkList.focusedItem.getProperty("model")) instanceof TreeNode) {
                final TreeNode treeNode;
                if ((treeNode = (TreeNode)property).parent != null) {
                    treeNode.parent.removeChild(treeNode);
                }
                saveBookmarks();
                refreshView();
                BookmarkStore.treeView.clear();
                populateTree();
                if (selectedIndex < BookmarkStore.bookmarkList.getItemCount()) {
                    BookmarkStore.bookmarkList.setSelectedIndex(selectedIndex);
                }
                else {
                    BookmarkStore.bookmarkList.setSelectedIndex(BookmarkStore.bookmarkList.getItemCount() - 1);
                }
            }
            // The success message is requested even when the focused item carried no node.
            AppHost.loadScreen("Successfully delete a bookmark");
        }
    }
    
    /**
     * Code 4 deletes the selected node: first from the tree, then saved, then its item is removed.
     * Code 5 empties the root, saves a zero count and clears both views. Any other code is
     * ignored.
     */
    public final void handleAction(final int n) {
        if (n == 4) {
            final TreeNode selectedBookmark;
            final TreeNode treeNode = selectedBookmark = getSelectedBookmark();
            if (selectedBookmark.parent != null) {
                // Tree removal must come before deleteBookmark, whose last-child test depends on
                // the reduced child count.
                selectedBookmark.parent.removeChild(selectedBookmark);
            }
            saveBookmarks();
            deleteBookmark(treeNode);
            // The message follows the flag: set means a plain bookmark, clear means a category.
            if (treeNode.isDirectory) {
                AppHost.loadScreen("Successfully delete a bookmark");
            }
            else {
                AppHost.loadScreen("Delete the directory successfully");
            }
        }
        else if (n == 5) {
            if (!storeOpen) {
                openStore();
            }
            if (BookmarkStore.rootBookmark.children != null) {
                BookmarkStore.rootBookmark.children.removeAllElements();
            }
            saveBookmarks();
            BookmarkStore.treeView.clear();
            BookmarkStore.bookmarkList.clear();
        }
    }
    
    /**
     * Adds a new or edited node to its parent folder. It first takes out the first sibling with
     * the same name and kind, as matchesName decides, so the result has no duplicate. It then adds
     * the item, saves, refreshes and returns to the screen saved by the form, which happens even
     * when the node has no parent.
     */
    public final void finishEdit(final TreeNode treeNode, final boolean b) {
        if (treeNode.parent != null) {
            final TreeNode folder = treeNode.parent;
            final String name = treeNode.name;
            final boolean isDirectory = treeNode.isDirectory;
            TreeNode existing = null;
            // take out an entry of the same name and kind before adding this one
            if (name != null) {
                for (int childCount = folder.childCount(), i = 0; i < childCount; ++i) {
                    final TreeNode child;
                    if ((child = folder.getChild(i)).matchesName(name, isDirectory)) {
                        folder.removeChild(child);
                        existing = child;
                        break;
                    }
                }
            }
            // The replaced sibling's item is removed before the new one is appended, keeping item
            // positions aligned with node indexes.
            this.deleteBookmark(existing);
            treeNode.parent.addChild(treeNode);
            this.addItem(treeNode, BookmarkOperateForm.saveMode);
            saveBookmarks();
            BookmarkStore.treeView.invalidateLayout();
            refreshView();
            // b picks which success message is requested.
            if (!b) {
                AppHost.loadScreen("Success of new bookmarks");
            }
            else {
                AppHost.loadScreen("Bookmark successful");
            }
        }
        ScreenNavigator.setCurrent(BookmarkOperateForm.previousScreen);
    }

    /**
     * Takes the old node out of the tree and the view, then adds the replacement through
     * finishEdit with b false. Two success messages are therefore requested in a row.
     */
    public final void moveBookmarkTo(final TreeNode treeNode, final TreeNode treeNode2) {
        if (treeNode.parent != null) {
        	treeNode.parent.removeChild(treeNode);
            this.deleteBookmark(treeNode);
        }
        this.finishEdit(treeNode2, false);
        AppHost.loadScreen("Mobile Success");
    }

    /**
     * Edits are carried out as a move of the old node into the replacement, followed by one more
     * message.
     */
    public final void editBookmark(final TreeNode treeNode, final TreeNode treeNode2) {
        this.moveBookmarkTo(treeNode, treeNode2);
        AppHost.loadScreen("Edit Bookmarks success");
    }
    
    static {
        new Vector();
        // The views exist from class initialization, before any instance is created or any tree is
        // loaded.
        BookmarkStore.bookmarkList = new Container(false, AppUtil.styles[95]);
        BookmarkStore.treeView = new ImageTabBar(null, AppUtil.styles[185]);
        BookmarkStore.folderIcon = null;
        BookmarkStore.defaultIcon = null;
        BookmarkStore.bookmarkIcon = null;
        // Created once so onCommand can compare by identity.
        BookmarkStore.goCommand = new MenuCommand("Go", 4, 2);
        BookmarkStore.storeOpen = false;
    }
}
