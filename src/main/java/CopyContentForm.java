/**
 * Offers six copy choices for one item and acts on the highlighted row when OK is pressed. Rows 0
 * to 5 map in order to the clipboard screen's copy, link, text, alt and value lookups and to
 * copyItem, and a result of -1 shows an error message. The form always pops itself. After a
 * successful lookup on rows 0 to 4, it pushes a shortcut menu and shows a confirmation; row 5,
 * custom content, gets no confirmation here. Cancel skips the lookups, so it only pops the form.
 */
public final class CopyContentForm extends ChoiceForm implements CommandListener2 {
	private MenuCommand okCommand;
	private MenuCommand cancelCommand;
	private Item selectedItem;

	public CopyContentForm(Item item, AttributeSet attribs) {
		super("Select Copy content", 3, attribs);
		selectedItem = item;

		cancelCommand = new MenuCommand("Cancel", 2, 8);
		okCommand = new MenuCommand("OK", 8, 3);
		choiceGroup.assignCommand(okCommand);

		addCommand2(okCommand);
		addCommand2(cancelCommand);
		setCommandListener(this);

		append3("Selected object", null, AppUtil.styles[210]);
		append3("Select Link", null, AppUtil.styles[210]);
		append3("The current screen", null, AppUtil.styles[210]);
		append3("Full page", null, AppUtil.styles[210]);
		append3("URL of the page", null, AppUtil.styles[210]);
		append3("Custom content", null, AppUtil.styles[210]);
		choiceGroup.needsLayout = true;
	}

	public final void commandAction(MenuCommand command, VisibilityAware target) {
		int outcome = -1;
		int idx = getSelectedIndex();

		if (command == okCommand) {
			switch (idx) {
				case 0:
					outcome = ClipboardScreen.getInstance().getCopyIndex(selectedItem);
					break;
				case 1:
					outcome = ClipboardScreen.getInstance().getLinkIndex(selectedItem);
					break;
				case 2:
					outcome = ClipboardScreen.getInstance().getTextIndex(selectedItem);
					break;
				case 3:
					outcome = ClipboardScreen.getInstance().getAltIndex(selectedItem);
					break;
				case 4:
					outcome = ClipboardScreen.getInstance().getValueIndex(selectedItem);
					break;
				case 5:
					outcome = ClipboardScreen.getInstance().copyItem(selectedItem);
					break;
			}

			if (outcome == -1) {
				AppHost.loadScreen("Not correctly copy the content");
			}
		}

		ScreenNavigator.popScreen();
		if (outcome != -1 && idx < 5 && command == okCommand) {
			ScreenNavigator.pushScreen(new ShortcutMenu(AppUtil.styles[145]));
			AppHost.loadScreen("Content has been copied");
		}
	}
}
