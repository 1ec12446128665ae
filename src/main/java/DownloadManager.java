/**
 * Shows download tasks in two collapsible lists, one for active tasks and one for completed ones,
 * each rebuilt from a task list supplied by DownloadManager2 as a header tab with one row per
 * task. The screen registers as a DownloadManager2 listener in recreateKeyHandler and unregisters
 * in destroy. List events arrive through handle(byte, ObjectList), which rebuilds a list and tries
 * to keep focus on the same task, while per-task events through handle(byte, RequestRecord) only
 * refresh the matching row. The soft commands are shared objects on DownloadManager2;
 * attachCommands disables all of them, then enables those fitting the focused header or row.
 * Deletion takes two steps: a remove command records the pending task or list and opens a
 * confirmation dialog, and that dialog's confirm command carries the deletion out.
 */
public final class DownloadManager extends BrowserMenu implements CommandListener2, EventHandler {

	/**
	 * Static, so each constructor call replaces the active-task list that every instance refers
	 * to.
	 */
	private static ImageTabBar downloadingList;

	/**
	 * Header tab of the active list, returned by addTab on the first rebuild; later rebuilds only
	 * change its text when it is an AnimatedImageItem, so the header is not added twice.
	 */
	private Item downloadingLabel;
	/**
	 * Stays false until the active list first gets tasks; that first non-empty rebuild expands the
	 * list whatever its earlier state.
	 */
	private boolean downloadingAutoOpened;

	private ImageTabBar completedList;

	private Item completedLabel;
	private boolean completedAutoOpened;

	/**
	 * Set by the remove-all command and read when settingsOkCommand confirms, to decide whose rows
	 * are removed.
	 */
	private ImageTabBar pendingDeleteList;

	/**
	 * Task selected when the single remove command opened its dialog; okCommand refuses to delete
	 * if the selection has changed since then.
	 */
	private RequestRecord pendingDeleteTask;

	/**
	 * May be null; getOwner2 then falls back to this screen, and isShown also accepts a
	 * WindowManager owner whose active screen is this.
	 */
	private VisibilityAware ownerFrame;

	/**
	 * The window manager's screen at the time the lists were last built.
	 */
	BaseScreen currentPage;

	/**
	 * Builds the screen with no owner frame and no menu attributes.
	 */
	public DownloadManager() {
		this(null, null);
	}

	public DownloadManager(VisibilityAware ownerFrame, AttributeSet menuAttrs) {
		super("Download Manager", menuAttrs, (byte) 0);
		this.ownerFrame = ownerFrame;
		downloadingList = new ImageTabBar();
		addEntry(downloadingList);
		this.completedList = new ImageTabBar();
		addEntry(completedList);
		setCommandListener(this);
		// Both flags start false, so the first non-empty rebuild of each list expands it.
		downloadingAutoOpened = false;
		completedAutoOpened = false;
		markPending();
	}

	public final int onKeyPressed(int keyCode) {
		// Key code 53 is treated as -5 for the checks below, while the superclass still receives
		// the original code kept here.
		int inputKey = keyCode;
		if (keyCode == 53) {
			keyCode = -5;
		}

		int gameAction = 0;
		// Any exception from getGameAction leaves gameAction at 0.
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception ex) {
		}

		// With a task row selected and no dialog open, a menu key goes to mainItem and is consumed
		// with result 6, never reaching the superclass.
		if (isMenuKeyCode(keyCode, gameAction)
				&& !hasDialog()
				&& this.getSelectedDownload() != null) {
			this.mainItem.keyPressed(keyCode, gameAction);
			return 6;
		}

		// Key code -8 raises removeTaskCommand through this screen's command listener, and the key
		// is still passed to the superclass afterwards.
		if (keyCode == -8) {
			getCommandListener().commandAction(DownloadManager2.removeTaskCommand, this);
		}

		return super.onKeyPressed(inputKey);
	}

	public final int onKeyReleased(int keyCode) {
		int inputKey = keyCode;
		if (keyCode == 53) {
			keyCode = -5;
		}

		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
			if (gameAction == 0) {
				if (keyCode == 53) {
					gameAction = 8;
				}
			}
		} catch (Exception ex) {
		}

		// Unlike the press path, the release is consumed only when mainItem reports it handled,
		// and a repaint is requested first.
		if (isMenuKeyCode(keyCode, gameAction)
				&& !hasDialog()
				&& this.getSelectedDownload() != null) {
			if (this.mainItem.keyReleased(keyCode, gameAction)) {
				requestRepaint();
				return 6;
			}
		}

		return super.onKeyReleased(inputKey);
	}

	/**
	 * Selects the first entry when the menu has entries but none is selected (index -1); an
	 * existing selection is left as it is.
	 */
	public void clearSelection() {
		if (this.menu != null
				&& this.menu.getItemCount() > 0
				&& this.menu.selectedIndex == -1) {
			this.menu.setSelectedIndex(0);
		}
	}

	/**
	 * Creates the commands, registers for DownloadManager2 events so later changes arrive via the
	 * handle methods, rebuilds both lists from the current active and completed tasks, then adds
	 * close and the commands that fit the resulting focus.
	 */
	public void recreateKeyHandler() {
		super.recreateKeyHandler();

		createCommands();

		DownloadManager2.addListener(this);
		updateTaskList((byte) 1, DownloadManager2.activeTasks);
		updateTaskList((byte) 2, DownloadManager2.completedTasks);

		addCommand2(DownloadManager2.closeCommand);
		attachCommands();

		this.currentPage = AppUtil.windowManager.activeScreen;
	}

	/**
	 * Unregisters so DownloadManager2 stops delivering events to a destroyed screen.
	 */
	public void destroy() {
		super.destroy();
		DownloadManager2.removeListener(this);
	}

	/**
	 * Rebuilds one list: type 1 is the active list, type 2 the completed list, and any other type
	 * is ignored. The header text is updated, old rows are cleared and one row per task is added,
	 * then the panel is expanded as described below.
	 */
	private void updateTaskList(byte taskType, ObjectList tasks) {
		int count;
		if (taskType != 1) {
			if (taskType != 2) {
				return;
			}
		}

		ImageTabBar tabList;
		boolean listExpanded = true;
		// The expanded state is read before the rows are cleared; it defaults to true when the
		// list is empty or its first item is not an ExpandablePanel.
		if ((tabList = listFor(taskType)).getItemCount() > 0) {
			Item firstChild = tabList.getItem(0);
			if (firstChild instanceof ExpandablePanel) {
				listExpanded = ((ExpandablePanel) firstChild).expanded;
			}
		}

		tabList = listFor(taskType);
		count = tasks.size;

		if (tabList == downloadingList) {
			// For example three tasks give the header text "Downloading (3)"; the count is read
			// before the lock below is taken.
			if (downloadingLabel instanceof AnimatedImageItem) {
				((AnimatedImageItem) downloadingLabel).setText(new StringBuffer().append("Downloading (").append(count).append(")").toString());
			} else {
				downloadingLabel = tabList.addTab(new StringBuffer().append("Downloading (").append(count).append(")").toString(), null, AppUtil.styles[186]);
			}

			// Old rows are cleared so the loop below re-adds every task without duplicates.
			if (tabList.getItemCount() > 0) {
				Item firstItem = tabList.getItem(0);
				if (firstItem instanceof ExpandablePanel) {
					((ExpandablePanel) firstItem).popup.clear();
				}
			}
			downloadingList.active = false;
		} else if (tabList == completedList) {
			if (completedLabel instanceof AnimatedImageItem) {
				((AnimatedImageItem) completedLabel).setText(new StringBuffer().append("Downloaded (").append(count).append(")").toString());
			} else {
				completedLabel = tabList.addTab(new StringBuffer().append("Downloaded (").append(count).append(")").toString(), null, AppUtil.styles[186]);
			}

			if (tabList.getItemCount() > 0) {
				Item firstItem = tabList.getItem(0);
				if (firstItem instanceof ExpandablePanel) {
					((ExpandablePanel) firstItem).popup.clear();
				}
			}

			completedList.active = false;
		}

		// Rows are built while holding DownloadManager2.queueLock; styles alternate 233, 235, 233
		// and so on, so the first, third and fifth tasks share a style.
		synchronized (DownloadManager2.queueLock) {
			boolean altRow = true;

			for (int i = 0, n = tasks.size; i < n; i++) {
				RequestRecord record = (RequestRecord) tasks.get(i);
				DownloadListItem listItem;
				if (altRow) {
					listItem = new DownloadListItem(AppUtil.styles[233]);
				} else {
					listItem = new DownloadListItem(AppUtil.styles[235]);
				}

				altRow = !altRow;
				listItem.setTask(record);
				listItem.state = 3;
				// Each row goes under the header tab of the list being rebuilt.
				listFor(taskType).wrapChild(taskType == 1 ? downloadingLabel : completedLabel, listItem);
			}
		}

		// With no tasks nothing is expanded. The first non-empty rebuild always expands and
		// returns; later rebuilds expand only if the panel was expanded before the rebuild.
		if (tasks.size > 0) {
			if (taskType == 1) {
				if (!downloadingAutoOpened) {
					((ExpandablePanel) downloadingList.getItem(0)).expand();
					downloadingAutoOpened = true;
					return;
				}

				if (listExpanded) {
					((ExpandablePanel) downloadingList.getItem(0)).expand();
				}
			} else {
				if (!completedAutoOpened) {
					((ExpandablePanel) completedList.getItem(0)).expand();
					completedAutoOpened = true;
					return;
				}

				if (listExpanded) {
					((ExpandablePanel) completedList.getItem(0)).expand();
				}
			}
		}
	}

	/**
	 * Removes the six task commands, works out what has focus, clears all enabled flags, enables
	 * those fitting that focus, then adds the six back.
	 */
	public void attachCommands() {
		detachCommands();

		// 0: nothing focused, 1/3: list header, 2/4: task entry (downloading/completed)
		int listContext = 0;
		ImageTabBar selectedList = null;
		RequestRecord selectedTask = null;

		// A focused panel whose popup is inactive counts as its header; an active popup means a
		// row has focus, and its task is read from the popup's focused item.
		Item focusedItem = this.menu.focusedItem;
		if (focusedItem instanceof ImageTabBar) {
			selectedList = (ImageTabBar) focusedItem;
			Item selectedItem = selectedList.focusedItem;
			if (selectedItem instanceof ExpandablePanel) {
				ExpandablePanel panel = (ExpandablePanel) selectedItem;
				if (!panel.popup.active) {
					listContext = selectedList == downloadingList ? 1 : 3;
				} else {
					listContext = selectedList == downloadingList ? 2 : 4;
					Item listItem = panel.popup.focusedItem;
					// Assumes an active popup's focused item is a DownloadListItem.
					selectedTask = ((DownloadListItem) listItem).task;
				}
			} else {
				listContext = selectedList == downloadingList ? 1 : 3;
			}
		}

		// All six flags are cleared before the switch enables the ones that fit.
		createOptionsMenu();

		switch (listContext) {
		case 0:
			DownloadManager2.downloadSettingsCommand.enabled = true;
			break;
		case 1:
			DownloadManager2.downloadSettingsCommand.enabled = true;
			if (selectedList.focusedItem instanceof ExpandablePanel) {
				ExpandablePanel panel = (ExpandablePanel) selectedList.focusedItem;
				// Remove-all is offered on a header only when its panel has at least one row.
				if (panel.popup == null || panel.popup.getItemCount() <= 0) {
					break;
				}
				DownloadManager2.removeAllCommand.enabled = true;
			}
			break;
		case 2:
			// Status 1 or 2, or a live worker thread, offers suspend; any other state offers
			// continue.
			if (selectedTask.status == 2
					|| selectedTask.status == 1) {
				DownloadManager2.suspendedCommand.enabled = true;
			} else if (selectedTask.worker != null && selectedTask.worker.isAlive()) {
				DownloadManager2.suspendedCommand.enabled = true;
			} else {
				DownloadManager2.continueCommand.enabled = true;
			}

			DownloadManager2.removeTaskCommand.enabled = true;
			DownloadManager2.downloadSettingsCommand.enabled = true;
			DownloadManager2.detailsCommand.enabled = true;
			break;
		case 3:
			DownloadManager2.downloadSettingsCommand.enabled = true;
			if (selectedList.focusedItem instanceof ExpandablePanel) {
				ExpandablePanel panel = (ExpandablePanel) selectedList.focusedItem;
				if (panel.popup == null || panel.popup.getItemCount() <= 0) {
					break;
				}
				DownloadManager2.removeAllCommand.enabled = true;
			}
			break;
		// Completed rows get no suspend or continue command.
		case 4:
			DownloadManager2.removeTaskCommand.enabled = true;
			DownloadManager2.downloadSettingsCommand.enabled = true;
			DownloadManager2.detailsCommand.enabled = true;
			break;
		default:
			break;
		}

		// All six commands are re-added whatever their enabled flag.
		addCommand2(DownloadManager2.continueCommand);
		addCommand2(DownloadManager2.suspendedCommand);
		addCommand2(DownloadManager2.removeTaskCommand);
		addCommand2(DownloadManager2.removeAllCommand);
		addCommand2(DownloadManager2.detailsCommand);
		addCommand2(DownloadManager2.downloadSettingsCommand);
	}

	/**
	 * The flags sit on DownloadManager2's shared commands, so clearing them affects every screen
	 * using those commands.
	 */
	private static void createOptionsMenu() {
		DownloadManager2.removeTaskCommand.enabled = false;
		DownloadManager2.removeAllCommand.enabled = false;
		DownloadManager2.detailsCommand.enabled = false;
		DownloadManager2.downloadSettingsCommand.enabled = false;
		DownloadManager2.suspendedCommand.enabled = false;
		DownloadManager2.continueCommand.enabled = false;
	}

	/**
	 * closeCommand is not removed here, so it survives a menu refresh.
	 */
	public void detachCommands() {
		removeCommand2(DownloadManager2.suspendedCommand);
		removeCommand2(DownloadManager2.continueCommand);
		removeCommand2(DownloadManager2.removeTaskCommand);
		removeCommand2(DownloadManager2.removeAllCommand);
		removeCommand2(DownloadManager2.detailsCommand);
		removeCommand2(DownloadManager2.downloadSettingsCommand);
	}

	public void resetMenu() {
		super.resetMenu();
		attachCommands();
	}

	/**
	 * Types other than 1 and 2 are ignored.
	 */
	public void handle(byte taskType, ObjectList tasks) {
		if (taskType != 1
				&& taskType != 2) {
			return;
		}

		ImageTabBar focusedList = null;
		int focusedType = 0;
		boolean selectedFirst = false;
		RequestRecord selectedTask = null;

		Item focusedItem = this.menu.focusedItem;
		if (focusedItem == downloadingList) {
			focusedList = downloadingList;
			focusedType = 1;
		} else if (focusedItem == completedList) {
			focusedList = completedList;
			focusedType = 2;
		}

		// Before rebuilding, notes whether focus sat on the header or on a row, and which task
		// that row showed.
		if (focusedList != null) {
			Item selectedItem = focusedList.focusedItem;
			if (selectedItem instanceof ExpandablePanel) {
				ExpandablePanel panel = (ExpandablePanel) selectedItem;
				if (!panel.popup.active) {
					selectedFirst = true;
				} else {
					Item listItem = panel.popup.focusedItem;
					if (listItem instanceof DownloadListItem) {
						selectedTask = ((DownloadListItem) listItem).task;
					}
				}
			} else if (selectedItem instanceof AnimatedImageItem) {
				selectedFirst = true;
			}
		}

		updateTaskList(taskType, tasks);

		// Focus is restored only when the rebuilt list is the focused one. A focused row is
		// reselected in the same list if its task is still there, else in the other list; for
		// example a task that finished moves from the active to the completed list, and focus
		// follows it. If neither list holds it, otherList is applied twice, giving back the
		// focused list, whose first entry is then selected.
		if (focusedType == taskType && focusedList != null) {
			if (selectedFirst) {
				selectFirstIn(focusedList);
			} else if (selectedTask != null
					&& !containsTask(focusedList, selectedTask)) {
				ImageTabBar otherList = otherList(focusedList);
				if (!containsTask(otherList, selectedTask)) {
					otherList = otherList(otherList);
					selectFirstIn(otherList);
				}
			}
		}

		// The same task object before and after, or null both times, refreshes the commands.
		if (selectedTask == getSelectedDownload()) {
			resetMenu();
		}

		this.menu.active = false;
		if (this.isShown()) {
			this.requestRepaint();
		}
	}

	/**
	 * Only rows of the active list's expanded panel are matched; events for other tasks are
	 * dropped. Types 0 and 1 refresh the row and, when that row is selected and a dialog is open,
	 * the commands; type 2 only refreshes the row.
	 */
	public void handle(byte eventType, RequestRecord record) {
		Item firstTab = downloadingList.getItem(0);
		if (firstTab instanceof ExpandablePanel) {
			ExpandablePanel panel = (ExpandablePanel) firstTab;
			int itemIndex;
			if ((itemIndex = indexOfTask(panel, record)) != -1) {
				DownloadListItem listItem = (DownloadListItem) panel.popup.getItem(itemIndex);

				// True when the panel has focus and the changed row is its selected one.
				boolean selectedTask = panel.focused
						&& panel.popup.selectedIndex == itemIndex;

				if (eventType == 0) {
					listItem.updateLabels();
					if (selectedTask && hasDialog()) {
						resetMenu();
					}
				} else if (eventType == 1) {
					listItem.updateLabels();
					if (selectedTask && hasDialog()) {
						resetMenu();
					}
				} else if (eventType == 2) {
					listItem.updateLabels();
				}

				if (isShown()) {
					requestRepaint();
				}
				return;
			}
		}
	}

	public boolean isShown() {
		if (super.isShown()) {
			return true;
		} else if (this.ownerFrame instanceof WindowManager
				&& this.ownerFrame.isShown()) {
			if (((WindowManager) this.ownerFrame).activeScreen == this) {
				return true;
			}
		}

		return false;
	}

	public void commandAction(MenuCommand action, VisibilityAware displayable) {
		// Close shows this screen through the window manager, then destroys it, which unregisters
		// the listener; failures are printed.
		if (action == DownloadManager2.closeCommand) {
			try {
				AppUtil.windowManager.showScreen(this);
				this.destroy();
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}

		RequestRecord task;
		if (action == DownloadManager2.pauseResumeCommand) {
			// A task command with no selected row ends the method without action and is not
			// forwarded to the window manager.
			if ((task = getSelectedDownload()) != null) {
				DownloadManager2.toggleTask(task);
				return;
			}
		} else if (action == DownloadManager2.suspendedCommand) {
			if ((task = getSelectedDownload()) != null) {
				DownloadManager2.suspendTask(task);
				return;
			}
		} else if (action == DownloadManager2.continueCommand) {
			if ((task = getSelectedDownload()) != null) {
				DownloadManager2.resumeTask(task);
				return;
			}
		} else if (action == DownloadManager2.detailsCommand) {
			if ((task = getSelectedDownload()) != null) {
				DownloadDetailsPage detailsPage = new DownloadDetailsPage(AppUtil.styles[231]);
				// The task is set before recreateKeyHandler builds the page.
				detailsPage.download = task;
				detailsPage.recreateKeyHandler();
				DownloadManager2.showScreen(detailsPage);
				return;
			}
		} else if (action == DownloadManager2.removeTaskCommand) {
			Item focusedItem = this.menu.focusedItem;
			if ((task = getSelectedDownload()) != null) {
				// Recorded so the OK handler can check that the selection has not changed.
				this.pendingDeleteTask = task;
				if (focusedItem == downloadingList) {
					DownloadManager2.showDialog("Downloading the task to confirm the deletion?", new MenuCommand[]{DownloadManager2.okCommand, DownloadManager2.cancelCommand}, this);
					return;
				} else if (focusedItem == completedList) {
					// Only the completed-list dialog carries the check box for also deleting the
					// file.
					ChoiceGroup deleteChoice = new ChoiceGroup(2);
					deleteChoice.append("Also delete the source file?", AppUtil.styles[154]);

					DownloadManager2.showDialogWithItems("Confirm delete download tasks?", new Item[]{deleteChoice}, new MenuCommand[]{DownloadManager2.okCommand, DownloadManager2.cancelCommand}, this);
					return;
				}
			}
		} else if (action == DownloadManager2.okCommand) {
			// The owner is shown again before the check, so the dialog closes even when deletion
			// is refused.
			DownloadManager2.showScreen(this.getOwner2());

			if ((task = getSelectedDownload()) != this.pendingDeleteTask) {
				DownloadManager2.showTip("Error: you want to delete the task and the task does not match the currently selected!");
				return;
			}

			// Nothing is deleted unless the command came from a ListScreen2.
			if (displayable instanceof ListScreen2) {
				Container dialogItems = ((ListScreen2) displayable).getMenuBar();
				boolean deleteFile = true;
				// The check box is looked for at index 2 of the dialog's container; when it is
				// absent, as in the active-list dialog, deleteFile stays true.
				if (dialogItems.getItemCount() > 2) {
					Item checkItem = (Item) dialogItems.getItem(2);
					if (checkItem instanceof ChoiceGroup) {
						deleteFile = ((ChoiceGroup) checkItem).isItemSelected(0);
					}
				}

				DownloadManager2.startRemoveTask(task, deleteFile, this.getOwner2());
				return;
			}
		} else if (action == DownloadManager2.removeAllCommand) {
			Item focusedItem;
			if ((focusedItem = this.menu.focusedItem) == downloadingList) {
				this.pendingDeleteList = downloadingList;
				// Remove-all confirms with settingsOkCommand, which keeps its confirmation apart
				// from the single-task okCommand.
				DownloadManager2.showDialog("Confirm the deletion of all the downloads?", new MenuCommand[]{DownloadManager2.settingsOkCommand, DownloadManager2.cancelCommand}, this);
				return;
			} else if (focusedItem == completedList) {
				this.pendingDeleteList = completedList;

				ChoiceGroup deleteChoice = new ChoiceGroup(2);
				deleteChoice.append("Also delete the source file?", AppUtil.styles[154]);

				DownloadManager2.showDialogWithItems("Confirm the deletion of all the downloads?", new Item[]{deleteChoice}, new MenuCommand[]{DownloadManager2.settingsOkCommand, DownloadManager2.cancelCommand}, this);
				return;
			}
		} else if (action == DownloadManager2.settingsOkCommand) {
			boolean deleteFile = true;

			if (displayable instanceof ListScreen2) {
				Container dialogItems = ((ListScreen2) displayable).getMenuBar();
				if (dialogItems.getItemCount() > 2) {
					Item checkItem;
					if ((checkItem = (Item) dialogItems.getItem(2)) instanceof ChoiceGroup) {
						deleteFile = ((ChoiceGroup) checkItem).isItemSelected(0);
					}
				}
			}

			// pendingDeleteList must already have been set by remove-all; any list other than the
			// active one maps to type 2.
			int taskType = this.pendingDeleteList == downloadingList
					? 1
					: 2;

			Item listChild = this.pendingDeleteList.getItem(0);
			if (listChild instanceof ExpandablePanel) {
				// Tasks are collected from the rows now shown in the panel, not from
				// DownloadManager2's lists; an empty panel sends nothing but still returns to the
				// owner.
				ObjectList taskList = new ObjectList();
				Container popup = ((ExpandablePanel) listChild).popup;

				int childCount = popup.getItemCount();
				for (int i = 0; i < childCount; i++) {
					Item childItem = (Item) popup.getItem(i);
					if (childItem instanceof DownloadListItem) {
						taskList.add(((DownloadListItem) childItem).task);
					}
				}

				if (taskList.size > 0) {
					DownloadManager2.queueBatchAction((byte) taskType, taskList, deleteFile, this.getOwner2());
				}
			}

			DownloadManager2.showScreen(this.getOwner2());
			return;
		} else if (action == DownloadManager2.downloadSettingsCommand) {
			SettingsScreen settingsScreen;
			(settingsScreen = new SettingsScreen(AppUtil.styles[143]))
				.showItemIndex(5);
			settingsScreen.menu.scrollTo(-180, true);
			ScreenNavigator.pushScreen(settingsScreen);
			return;
		} else if (action == DownloadManager2.cancelCommand) {
			DownloadManager2.showScreen(this.getOwner2());
			return;
		} else {
			// Any other command goes to the window manager.
			AppUtil.windowManager.commandAction(action, displayable);
		}
	}

	/**
	 * Compares tasks by identity and returns -1 when the panel is collapsed, so rows of a
	 * collapsed list are never found.
	 */
	private static int indexOfTask(ExpandablePanel panel, RequestRecord record) {
		if (panel.expanded) {
			int childCount = panel.popup.getItemCount();
			for (int i = 0; i < childCount; i++) {
				Item child = (Item) panel.popup.getItem(i);
				if (child instanceof DownloadListItem
						&& record == ((DownloadListItem) child).task) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Besides reporting a hit, this calls setBottomItem with the list when it is not the menu's
	 * focused item and selects the matching row, which is how handle restores focus.
	 */
	private boolean containsTask(ImageTabBar tabList, RequestRecord record) {
		boolean found = false;

		Item listChild = tabList.getItem(0);
		if (listChild instanceof ExpandablePanel) {
			int itemIndex;
			if ((itemIndex = indexOfTask((ExpandablePanel) listChild, record)) != -1) {
				found = true;

				if (this.menu.focusedItem != tabList) {
					this.setBottomItem(tabList);
				}

				if (tabList.focusedItem instanceof ExpandablePanel) {
					ExpandablePanel panel = (ExpandablePanel) tabList.focusedItem;
					panel.selectIndex(itemIndex);
				}
			}
		}

		return found;
	}

	private ImageTabBar otherList(ImageTabBar activeList) {
		return activeList == downloadingList ? completedList : downloadingList;
	}

	/**
	 * Assumes item 0 of the list is an ExpandablePanel.
	 */
	private void selectFirstIn(ImageTabBar tabList) {
		setBottomItem(tabList);
		((ExpandablePanel) tabList.getItem(0)).resetSelection();
	}

	/**
	 * Any type other than 1 maps to the completed list; callers filter types first.
	 */
	private ImageTabBar listFor(byte taskType) {
		return taskType == 1
				? downloadingList : completedList;
	}

	/**
	 * With a row selected, rebuilds the commands as attachCommands does for a row, but chooses
	 * suspend or continue by whether the menu's focused item is the active list; closeCommand is
	 * always added last, and alone when nothing is selected.
	 */
	public void onHideHook() {
		this.clearCommands();
		super.onHideHook();

		RequestRecord task;
		if ((task = this.getSelectedDownload()) != null) {
			this.clearCommands();

			createOptionsMenu();

			if ((ImageTabBar) this.menu.focusedItem == downloadingList) {
				if (task.status == 2
						|| task.status == 1) {
					DownloadManager2.suspendedCommand.enabled = true;
				} else if (task.worker != null && task.worker.isAlive()) {
					DownloadManager2.suspendedCommand.enabled = true;
				} else {
					DownloadManager2.continueCommand.enabled = true;
				}
			}

			DownloadManager2.removeTaskCommand.enabled = true;
			DownloadManager2.detailsCommand.enabled = true;
			DownloadManager2.downloadSettingsCommand.enabled = true;

			this.addCommand2(DownloadManager2.continueCommand);
			this.addCommand2(DownloadManager2.suspendedCommand);
			this.addCommand2(DownloadManager2.removeTaskCommand);
			this.addCommand2(DownloadManager2.removeAllCommand);
			this.addCommand2(DownloadManager2.detailsCommand);
			this.addCommand2(DownloadManager2.downloadSettingsCommand);
		}

		this.addCommand2(DownloadManager2.closeCommand);
	}

	/**
	 * Follows menu focus to a tab list, then its focused panel, then the popup's focused row;
	 * returns null if any step has another type. The popup's active flag is not checked here.
	 */
	public DownloadListItem getSelectedItem() {
		Item focusedItem;
		if ((focusedItem = this.menu.focusedItem) instanceof ImageTabBar) {
			Item selectedItem;
			if ((selectedItem = ((ImageTabBar) focusedItem).focusedItem)
					instanceof ExpandablePanel) {
				Item listItem;
				if ((listItem = ((ExpandablePanel) selectedItem)
						.popup.focusedItem) instanceof DownloadListItem) {
					return (DownloadListItem) listItem;
				}
			}
		}
		return null;
	}

	public RequestRecord getSelectedDownload() {
		DownloadListItem listItem;
		if ((listItem = this.getSelectedItem()) != null) {
			return listItem.task;
		}
		return null;
	}

	private VisibilityAware getOwner2() {
		if (this.ownerFrame == null) {
			return this;
		}
		return this.ownerFrame;
	}

	/**
	 * Returns the selected row's absolute Y position, or 0 with no selection.
	 */
	public int getSelectedProgress() {
		DownloadListItem listItem;
		if ((listItem = this.getSelectedItem()) != null) {
			return listItem.getAbsoluteY();
		}
		return 0;
	}

	/**
	 * Clears selection from the inside out: the panel's row, then the tab list, then the menu bar.
	 */
	public void resetSelection() {
		super.resetSelection();

		Item focusedItem;
		if ((focusedItem = getMenuBar().focusedItem) instanceof ImageTabBar) {
			Item selectedItem;
			if ((selectedItem = ((ImageTabBar) focusedItem).focusedItem)
					instanceof ExpandablePanel) {
				ExpandablePanel panel = (ExpandablePanel) selectedItem;
				if (panel.popup.selectedIndex >= 0) {
					panel.popup.setSelectedIndex(-1);
				}
			}
			((ImageTabBar) focusedItem).setSelectedIndex(-1);
		}
		getMenuBar().setSelectedIndex(-1);
	}

	/**
	 * The two arguments are used as a point, offset by the menu's x and y, to find the item under
	 * it; nothing happens if no item is there.
	 */
	public void onPopupShown(int keyCode, int gameAction) {
		Item pointedItem = this.menu.getItemAt(keyCode - this.menu.x,
				gameAction - this.menu.y);

		if (pointedItem != null) {
			Item focusedList;
			if ((focusedList = this.menu.focusedItem) == downloadingList) {
				// Pause/resume is enabled and dispatched only while the active list has focus;
				// details, remove and remove-all follow for either list.
				DownloadManager2.pauseResumeCommand.enabled = true;
				dispatchCommand(DownloadManager2.pauseResumeCommand);
			}

			DownloadManager2.detailsCommand.enabled = true;
			dispatchCommand(DownloadManager2.detailsCommand);

			DownloadManager2.removeTaskCommand.enabled = true;
			dispatchCommand(DownloadManager2.removeTaskCommand);

			DownloadManager2.removeAllCommand.enabled = true;
			dispatchCommand(DownloadManager2.removeAllCommand);
		}
	}

	public void update(long currentTime, Bounds clipRect) {
		// When state is 0 and a press was handled, pressPending is set before the normal update.
		if (this.state == 0 && this.pressHandled) {
			this.pressPending = true;
		}
		super.update(currentTime, clipRect);
	}

	/**
	 * Returns false for a press inside the open dialog menu; otherwise closes the dialog and
	 * returns false for a press inside mainItem.
	 */
	public boolean handlePress(int x, int y) {
		if (this.dialogMenu != null
				&& this.dialogMenu.containsLocal(x - this.dialogMenu.x,
				y - this.dialogMenu.y)) {
			return false;
		} else {
			closeDialog();

			if (this.mainItem.containsLocal(x - this.mainItem.x, y
					- this.mainItem.y)) {
				return false;
			}

			// Each list whose focused item is a panel is checked, the active list first: focused
			// panel content yields false, and a popup that is active or has a selected row yields
			// true.
			Item activeItem = null;
			if (downloadingList != null
					&& downloadingList.focusedItem instanceof ExpandablePanel) {
				ExpandablePanel panel = (ExpandablePanel) downloadingList.focusedItem;
				activeItem = panel.content;

				if (activeItem.focused) {
					return false;
				}

				if (panel.popup.active || panel.popup.selectedIndex >= 0) {
					return true;
				}
			}

			if (completedList != null
					&& completedList.focusedItem instanceof ExpandablePanel) {
				ExpandablePanel panel = (ExpandablePanel) completedList.focusedItem;
				activeItem = panel.content;

				if (activeItem.focused) {
					return false;
				}

				if (panel.popup.active || panel.popup.selectedIndex >= 0) {
					return true;
				}
			}
			return false;
		}
	}
}
