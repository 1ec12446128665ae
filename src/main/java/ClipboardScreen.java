/**
 * Singleton list screen that collects copied strings. Each get*Index method takes text from an
 * item and appends it, returning -1 for null or empty text. A Context supplies match text, link,
 * all text, selected text or current URL. Other items are unwrapped through Container children,
 * giving up at a non-interactive ExpandablePanel popup. setEditor pastes the single entry straight
 * into a TextInput, or otherwise pushes this screen. Select then inserts the chosen entry, or the
 * last entry if none is selected, at the caret, cut to the editor's remaining room. updateCommands
 * offers Delete and Remove All only when the list is non-empty, and Select only while an editor is
 * pending.
 */
public final class ClipboardScreen extends ChoiceForm implements
		CommandListener2 {
	private static ClipboardScreen instance = null;
	private static MenuCommand selectCommand;
	private static MenuCommand backCommand12;
	private static MenuCommand deleteCommand;
	private static MenuCommand removeAllCommand;
	private static Context copiedItem;
	private static TextInput pendingEditor = null;

	public static ClipboardScreen getInstance() {
		if (instance == null) {
			instance = new ClipboardScreen();
		}

		return instance;
	}

	private ClipboardScreen() {
		super("Clipboard", 3, AppUtil.styles[144]);
		this.recreateKeyHandler();
	}

	public final void recreateKeyHandler() {
		super.recreateKeyHandler();
		selectCommand = new MenuCommand("Select", 4, -1);
		backCommand12 = new MenuCommand("Back", 2, 8);
		deleteCommand = new MenuCommand("Delete", 8, 1);
		removeAllCommand = new MenuCommand("Remove All", 8, 1);
		this.addCommand2(selectCommand);
		this.addCommand2(backCommand12);
		this.setCommandListener(this);
		this.choiceGroup.needsLayout = true;
		this.setSelectCommand(selectCommand);
	}

	private static Item unwrapItem(Item item) {
		while (item instanceof Container) {
			if ((item = ((Container) item).child) instanceof ExpandablePanel
					&& !(item = ((ExpandablePanel) item).popup).isInteractive()) {
				return null;
			}
		}

		return item;
	}

	private int appendItem(String text) {
		return text != null && text.length() != 0 ? this.append3(text, null,
				AppUtil.styles[210]) : -1;
	}

	public final int getCopyIndex(Item item) {
		if (item != null && item instanceof Context) {
			return appendItem(((Context) item).getNextMatchText());
		} else {
			Item inner;
			if ((inner = unwrapItem(item)) == null) {
				return -1;
			} else if (inner instanceof TextItem) {
				return appendItem(((TextItem) inner).getText());
			} else {
				return -1;
			}
		}
	}

	public final int getLinkIndex(Item item) {
		if (item == null || !(item instanceof Context)) {
			item = unwrapItem(item);
			return item == null ? -1 : this.appendItem((String) item
					.getProperty("href"));
		} else {
			return appendItem(((Context) item).getSelectedLink());
		}

	}

	public final int getTextIndex(Item item) {
		return item != null && item instanceof Context ? appendItem(((Context) item)
				.getAllText())
				: -1;
	}

	public final int getAltIndex(Item item) {
		return item != null && item instanceof Context ? appendItem(((Context) item)
				.getSelectedText())
				: -1;
	}

	public final int getValueIndex(Item item) {
		String url;
		return item != null && item instanceof Context ? (AppUtil
				.isEmpty(url = ((Context) item).currentUrl) ? -1
				: appendItem(url)) : -1;
	}

	public static int copyItem(Item item) {
		if (item != null && item instanceof Context) {
			if ((copiedItem = (Context) item).getCount() <= 0) {
				return -1;
			} else {
				copiedItem.enterReplicateMode();
				return 0;
			}
		} else {
			return -1;
		}
	}

	public final void copyText(String text) {
		if (appendItem(text) == -1) {
			AppHost.loadScreen("Not correctly copy the content");
		} else {
			ScreenNavigator
					.pushScreen(new ShortcutMenu(AppUtil.styles[145]));
			AppHost.loadScreen("Content has been copied");
		}

		copiedItem = null;
	}

	public final String getLastItem() {
		return this.getSize() > 0 ? this.getString(this.getSize() - 1) : null;
	}

	/**
	 * pendingEditor (none when opened from the menu) is cleared before the screen is popped.
	 */
	private static void closeEditor() {
		if (pendingEditor != null) pendingEditor.refreshCommandBar();
		pendingEditor = null;
		AppUtil.startScreen.ready = true;
		ScreenNavigator.popScreen();
	}

	private void updateCommands() {
		if (this.getSize() == 0) {
			this.removeCommand2(deleteCommand);
			this.removeCommand2(removeAllCommand);
		} else {
			this.addCommand2(deleteCommand);
			this.addCommand2(removeAllCommand);
		}

		if (pendingEditor != null && this.getSize() != 0) {
			this.addCommand2(selectCommand);
		} else {
			this.removeCommand2(selectCommand);
		}

	}

	public final void refreshLayout() {
		AppUtil.startScreen.ready = false;
		this.updateCommands();
		ScreenNavigator.pushScreen(this);
	}

	public final void commandAction(MenuCommand command,
			VisibilityAware visibility) {
		if (command == selectCommand) {
			if (pendingEditor != null) {
				if (this.getSize() > 0) {
					this.pasteIntoEditor();
				}

				closeEditor();
			}
		} else if (command == backCommand12) {
			closeEditor();
		} else if (command == deleteCommand) {
			if (this.getSize() == 1) {
				this.createOptionsMenu();
				this.choiceGroup.active = true;
				this.choiceGroup.invalidateLayout();
			} else {
				this.delete(this.getSelectedIndex());
			}

			AppHost.loadScreen("Deleted successfully");
		} else if (command == removeAllCommand) {
			this.createOptionsMenu();
			AppHost.loadScreen("Deleted successfully");
		}

		this.updateCommands();
	}

	private void pasteIntoEditor() {
		int caret = pendingEditor.getCaretPos();
		int selected = this.getSelectedIndex();
		String text = this.getString(selected == -1 ? this.getSize() - 1 : selected);
		int maxSize = pendingEditor.getMaxSize();
		int currentLength = pendingEditor.getText().length();
		if (currentLength + text.length() > maxSize) {
			text = text.substring(0, maxSize - currentLength);
		}

		pendingEditor.insertText(text, caret);
		pendingEditor.setCaretPos(caret + text.length());
	}

	public final void setEditor(TextInput editor) {
		pendingEditor = editor;
		if (1 == this.getSize()) {
			this.pasteIntoEditor();
			pendingEditor = null;
		} else {
			this.refreshLayout();
		}

	}
}
