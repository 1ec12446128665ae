/*
 * Builds the form that creates, edits or moves bookmarks and bookmark directories, choosing its
 * fields and save command by a mode number. Call showMode first: it records the mode, adds the
 * labels and entry fields for that mode, and registers the form as its own command listener.
 * commandAction then reads and trims the fields, checks them, changes the TreeNode tree held by
 * BookmarkStore, saves it and goes back to previousScreen. When a name clash needs the user's
 * answer, the nodes involved are pushed onto AppUtil.confirmStack and an alert with code 16, 17 or
 * 18 is shown instead of saving.
 */
import java.util.Vector;

public final class BookmarkOperateForm extends BrowserMenu implements CommandListener2 {

	/**
	 * Holds the target directory; showMode sets it up as a choice list through createOptionsMenu,
	 * and its current text is looked up with BookmarkStore.findBookmark.
	 */
	UrlSuggestPanel directoryChoice;

	public TextInput titleField;

	public TextInput urlField;

	public TextInput nameField;

	private MenuCommand cancelCommand;

	TextItem titleLabel;

	private MenuCommand saveBookmarkCommand;

	private MenuCommand saveDirectoryCommand;

	private MenuCommand editBookmarkCommand;

	private MenuCommand editDirectoryCommand;

	private MenuCommand moveBookmarkCommand;

	/**
	 * 1 new bookmark, 2 edit bookmark, 3 edit directory, 4 new directory,
	 * 5 move bookmark.
	 */
	private int mode;

	/**
	 * Screen shown again when the form is left.
	 */
	public static ActionHost previousScreen;

	/**
	 * Pushed onto the confirm stack with a new bookmark on a name clash, and otherwise picks which
	 * success screen a new bookmark loads.
	 */
	public boolean overwrite;

	/**
	 * Passed to BookmarkStore.addItem when a bookmark changes directory; the constructor sets this
	 * static back to 1 each time a form is built.
	 */
	public static byte saveMode = 1;

	public BookmarkOperateForm(String title, AttributeSet attrs) {
		super(null, attrs, (byte) 0);
		new Vector();

		directoryChoice = new UrlSuggestPanel("", "", 255, 0,
		        ";", AppUtil.styles[237]);

		titleField = new TextInput("", "", 255, 0,
				AppUtil.styles[239]);

		urlField = new TextInput("", "", 255, 4,
				AppUtil.styles[239]);

		nameField = new TextInput("", "", 255, 0,
				AppUtil.styles[239]);

		cancelCommand = new MenuCommand("Cancel", 2, 1);
		saveBookmarkCommand = new MenuCommand("Save", 8,
				1);
		saveDirectoryCommand = new MenuCommand("Save", 8,
				1);
		editBookmarkCommand = new MenuCommand("Save", 8,
				1);
		editDirectoryCommand = new MenuCommand("Save", 8,
				1);
		moveBookmarkCommand = new MenuCommand("Save", 8,
				1);
		// No mode until showMode runs, so attachCommands and detachCommands touch only Cancel.
		mode = -1;

		overwrite = false;

		titleLabel = new TextItem(null, title, 0,
		        AppUtil.styles[230]);
		menu.add(titleLabel);

		saveMode = 1;

	}

	public final String toString() {
		return super.toString() + "BookmarkOperateForm";
	}

	/**
	 * Attaches the save command of the current mode, then Cancel.
	 */
	public final void attachCommands() {
		// Adds the save command before Cancel, while showMode adds them in the other order.
		if (1 == mode) {
			addCommand2(saveBookmarkCommand);
		} else if (4 == mode) {
			addCommand2(saveDirectoryCommand);
		} else if (2 == mode) {
			addCommand2(editBookmarkCommand);
		} else if (3 == mode) {
			addCommand2(editDirectoryCommand);
		} else if (5 == mode) {
			addCommand2(moveBookmarkCommand);
		}
		addCommand2(cancelCommand);
	}

	public final void detachCommands() {
		if (1 == mode) {
			removeCommand2(saveBookmarkCommand);
		} else if (4 == mode) {
			removeCommand2(saveDirectoryCommand);
		} else if (2 == mode) {
			removeCommand2(editBookmarkCommand);
		} else if (3 == mode) {
			removeCommand2(editDirectoryCommand);
		} else if (5 == mode) {
			removeCommand2(moveBookmarkCommand);
		}

		removeCommand2(cancelCommand);
	}

	/**
	 * Sets the directory field up as a choice list.
	 */
	private void createOptionsMenu() {
		directoryChoice.getList().cyclic = true;
		directoryChoice.screen = this;
		directoryChoice.getList().setMaxWidth(120);
		directoryChoice.setMode("choice");
		directoryChoice.setCommandListener(this);
		directoryChoice.expanded = true;
		directoryChoice.hideContent();
		// 131072 is the same bit value as the 0x20000 that showMode sets on the URL field.
		directoryChoice.setFlags(131072);

	}

	public final void showMode(int aMode, boolean forShow) {
		mode = aMode;
		// Only the block whose number matches the mode adds fields, so a mode outside 1 to 5 gives
		// a form with no fields and no save command.
		createCommands();

		if (1 == mode) {

			addCommand2(cancelCommand);
			addCommand2(saveBookmarkCommand);
			setCommandListener(this);

			// add the fields for the bookmark dialog
			addItem("Bookmarks:", AppUtil.styles[190]);

			addEntry(titleField);
			titleField.setSymbolMode();

			addItem("URL:", AppUtil.styles[190]);

			addEntry(urlField);
			// When forShow is false the URL field gets flag 0x20000 and loses its indicator; when
			// true it becomes the bottom item instead.
			if (!forShow) {
				urlField.setFlags(urlField.getFlags()
				        | 0x20000);
				urlField.setIndicatorVisible(false);
			} else {
				setBottomItem(urlField);
			}

			addItem("Directory:", AppUtil.styles[190]);
			createOptionsMenu();
			addEntry(directoryChoice);

		} else if (4 == mode) {
			addItem("Name:", AppUtil.styles[190]);
			addEntry(nameField);
			nameField.setSymbolMode();

			addCommand2(cancelCommand);
			addCommand2(saveDirectoryCommand);
			setCommandListener(this);

		} else if (2 == mode) {

			// Edit mode adds its labels without the style that mode 1 passes.
			addItem("Bookmarks:");

			addEntry(titleField);
			titleField.setSymbolMode();

			addItem("URL:");

			addEntry(urlField);

			addItem("Directory:");
			addEntry(directoryChoice);
			createOptionsMenu();

			addCommand2(cancelCommand);
			addCommand2(editBookmarkCommand);
			setCommandListener(this);

		} else if (3 == mode) {
			addItem("Name:");
			addEntry(nameField);
			nameField.setSymbolMode();

			addCommand2(cancelCommand);
			addCommand2(editDirectoryCommand);
			setCommandListener(this);

		} else if (5 == mode) {

			addEntry(directoryChoice);
			createOptionsMenu();

			addCommand2(cancelCommand);
			addCommand2(moveBookmarkCommand);
			setCommandListener(this);

		}
	}

	public final void showDefaultMode(int mode) {
		// Uses forShow true, so the URL field becomes the bottom item.
		showMode(mode, true);
	}

	public final void commandAction(MenuCommand command,
	        VisibilityAware target) {

		if (command == saveBookmarkCommand) {

			String t = titleField.getText();
			// A null title returns at once, without an alert and without going back to
			// previousScreen.
			if (t == null) {
				return;
			}
			t = t.trim();

			// The URL must not be blank after trimming, but the untrimmed text is what gets
			// stored.
			if ("".equals(t)
			        || (urlField.getText() == null || urlField.getText().trim()
			                .length() == 0)) {
				AppUtil.showAlert("Tips",
				        "Bookmark or url address can not be empty",
				        1, false);
				return;
			}

			String url = urlField.getText();
			BookmarkStore.getInstance();
			TreeNode parent = BookmarkStore.findBookmark(directoryChoice
			        .getCurrentText());
			// Built before the clash check so it can be handed to the confirm stack if the user
			// must decide.
			TreeNode bookmark = TreeNode.createWithLabel(t, url, parent,System.currentTimeMillis());
			// a bookmark with this name exists: ask before overwriting
			if (parent.containsName(t, true)) {
				// The Boolean goes on top, so whoever pops the stack gets the overwrite flag first
				// and the bookmark second; the return leaves the alert on screen and skips saving.
				AppUtil.confirmStack.push(bookmark);
				AppUtil.confirmStack.push(new Boolean(overwrite));
				AppUtil.showAlert("Tips",
				        "Bookmarks the same name already exists, overwrite?",
				        16, true);
				return;
			}

			parent.addChild(bookmark);
			BookmarkStore.getInstance();
			BookmarkStore.saveBookmarks();
			BookmarkStore.getInstance().addItem(bookmark, (byte) 1);
			if (!overwrite) {
				AppHost.loadScreen("Success of new bookmarks");
			} else {
				AppHost.loadScreen("Bookmark successful");
			}

		} else if (command == saveDirectoryCommand) {
			String t = nameField.getText();
			if (t == null) {
				return;
			}
			t = t.trim();

			if ("".equals(t)) {
				AppUtil.showAlert("Tips", "Directory names can not be empty",
				        1, false);
				return;
			}

			// New directories go under the root only, and a clash is refused outright instead of
			// offering an overwrite.
			TreeNode parent = BookmarkStore.rootBookmark;
			TreeNode branch = TreeNode.create(t, parent,System.currentTimeMillis());

			if (parent.containsName(t, false)) {
				AppUtil.showAlert("Tips",
				        "With the same name already exists, please re-enter!",
				        1, false);
				return;
			}

			parent.addChild(branch);
			BookmarkStore.getInstance();
			BookmarkStore.saveBookmarks();
			BookmarkStore.getInstance().addItem(branch, (byte) 1);
			AppHost.loadScreen("Success of the new directory");

		} else if (command == editBookmarkCommand) {
			String t = titleField.getText();
			if (t == null) {
				return;
			}
			t = t.trim();

			if ("".equals(t)
			        || (urlField.getText() == null || urlField.getText().trim()
			                .length() == 0)) {
				AppUtil.showAlert("Tips",
				        "Bookmark or url address can not be empty",
				        1, false);
				return;
			}

			BookmarkStore.getInstance();
			TreeNode bookmark = BookmarkStore.getSelectedBookmark();
			String directory = directoryChoice.getCurrentText();
			// A changed directory choice takes the move path; otherwise the bookmark is renamed
			// where it is.
			if (!bookmark.parent.name.equals(directory)) {
				BookmarkStore.getInstance();
				TreeNode parent = BookmarkStore.findBookmark(directory);

				if (parent.containsName(t, true)) {
					// The replacement carries the edited name and URL; the original is pushed
					// first and the replacement on top before alert 18.
					TreeNode bookmark2 = TreeNode.createWithLabel(t,urlField.getText(), parent,System.currentTimeMillis());

					AppUtil.confirmStack.push(bookmark);
					AppUtil.confirmStack.push(bookmark2);

					AppUtil.showAlert("Tips",
							"Bookmarks the same name already exists, overwrite?",
					        18, true);
					return;

				}
				bookmark.name = t;
				bookmark.label = urlField.getText();

				// The old parent is reached through bookmark.parent, so the child must be removed
				// before parent is reassigned below.
				bookmark.parent.removeChild(bookmark);
				BookmarkStore.getInstance().deleteBookmark(bookmark);

				bookmark.parent = parent;
				parent.addChild(bookmark);

				
                BookmarkStore.getInstance().addItem(bookmark, saveMode);
			} else {	
				// Checked only when the name changes, so saving with the same name does not clash
				// with the bookmark itself.
				if(!t.equals(bookmark.name)){
					if (bookmark.parent.containsName(t, true)) {
						AppUtil.showAlert("Tips",
								"Bookmarks the same name already exists, please re-enter!",
						        1, false);
						return;
					}
				}
				bookmark.name = t;
				bookmark.label = urlField.getText();

				BookmarkStore.getInstance().removeItem(bookmark);
			}

			BookmarkStore.getInstance();
			BookmarkStore.saveBookmarks();
			AppHost.loadScreen("Edit Bookmarks success");

		} else if (command == editDirectoryCommand) {
			String t = nameField.getText();
			if (t == null) {
				return;
			}
			t = t.trim();

			if ("".equals(t)) {
				AppUtil.showAlert("Tips", "Directory names can not be empty",
				        1, false);
				return;
			}

			BookmarkStore.getInstance();
			TreeNode branch = BookmarkStore.getSelectedBookmark();

			TreeNode parent = BookmarkStore.rootBookmark;
			// Same rule as for bookmarks: keeping the current name is not treated as a clash.
			if(!t.equals(branch.name)){
				if (parent.containsName(t, false)) {
					AppUtil.showAlert("Tips",
							"With the same name already exists, please re-enter!",
					        1, false);
					return;
				}
			}
			branch.name = t;
			BookmarkStore.getInstance().removeItem(branch);

			BookmarkStore.getInstance();
			// Only this branch reports a failed save; the others load their success screen
			// whatever saveBookmarks returns.
			if (BookmarkStore.saveBookmarks()) {
				AppHost.loadScreen("Edit List Success");
			} else {
				AppHost.loadScreen("Edit directory failed");

			}

		} else if (command == moveBookmarkCommand) {

			BookmarkStore.getInstance();
			TreeNode bookmark = BookmarkStore.getSelectedBookmark();
			BookmarkStore.getInstance();
			TreeNode parent = BookmarkStore.findBookmark(directoryChoice.getCurrentText());

			// the target directory already holds a bookmark with this name
			if (parent.containsName(bookmark.name, true)) {
				// The copy keeps name and URL and passes bookmark.size where the other branches
				// pass the current time; alert 17 follows with the original under the copy on the
				// stack.
				TreeNode bookmark2 = TreeNode.createWithLabel(bookmark.name,bookmark.label, parent,bookmark.size);

				AppUtil.confirmStack.push(bookmark);
				AppUtil.confirmStack.push(bookmark2);

				AppUtil.showAlert("Tips",
				        "Bookmarks the same name already exists, overwrite?",
				        17, true);
				return;
			}

			// As in the edit path, removal from the old parent must happen before bookmark.parent
			// is changed.
			bookmark.parent.removeChild(bookmark);
			BookmarkStore.getInstance().deleteBookmark(bookmark);

			bookmark.parent = parent;
			parent.addChild(bookmark);

			
            BookmarkStore.getInstance().addItem(bookmark, saveMode);

			BookmarkStore.getInstance();
			BookmarkStore.saveBookmarks();

			AppHost.loadScreen("Mobile Success");

		}
		// The choice list's select command is forwarded to the directory field as a key press and
		// release, and the form stays open.
		if (command == UrlSuggestPanel.selectCommand){
			directoryChoice.handleKeyPress(-5, 8);
			directoryChoice.handleKeyRelease(-5, 8);
			return;
		}
		// Reached after Cancel and after every save that did not return early.
		ScreenNavigator.setCurrent(previousScreen);
		return;
	}

	/**
	 * Selects the entry at the given position in the directory choice list, so the list opens on
	 * the directory the field shows; -1 selects none.
	 */
	final void selectDirectory(int index) {
		directoryChoice.getList().setSelectedIndex(index);
	}
}
