/**
 * Builds a dialog that copies the label and item texts of the owner's current choice into a new
 * choice group, with only the entry at the owner's selectedIndex checked. The OK and Cancel
 * commands both close the dialog. Only OK writes the checked flags back to the owner's choice.
 */
public class ConfirmDialog extends BrowserMenu implements CommandListener2 {
	public ChoiceGroup choices;
	private MenuCommand okButton;
	private MenuCommand cancelButton;
	private final SettingsScreen owner;

	public ConfirmDialog(SettingsScreen settings) {
		super(null, AppUtil.styles[194], (byte)0);
		this.owner = settings;
		this.okButton = new MenuCommand("OK", 4, 8);
		this.cancelButton = new MenuCommand("Cancel", 2, 8);
		this.addEntry(new TextItem(null, settings.currentChoice.getLabelText(), 0, AppUtil.styles[230]));
		this.choices = new ChoiceGroup(1);

		for(int i = 0; i < settings.currentChoice.getItemCount(); ++i) {
			CheckboxItem item = new CheckboxItem(settings.currentChoice.getItem(i).getText(), 1);
			this.choices.append(item, AppUtil.styles[152]);
			this.choices.setItemSelected(i, i == settings.selectedIndex);
		}

		this.addEntry(this.choices);
		this.addCommand2(this.okButton);
		this.addCommand2(this.cancelButton);
		this.setCommandListener(this);
	}

	public final void commandAction(MenuCommand command, VisibilityAware display) {
		if (command == this.okButton) {
			boolean[] select = new boolean[this.choices.getItemCount()];
			// The array is sized from the dialog's own group, so it holds one flag per copied
			// item, in the same order as the owner's items.
			this.choices.getSelectedItems(select);
			this.owner.currentChoice.setSelectedFlags(select);
		}

		ScreenNavigator.popScreen();
	}

	protected final boolean onSoftKey(int key, int index) {
		// For soft-key indices 1 and 6, the focused entry is checked first, so the default
		// handling below sees it as selected.
		if (index == 1 || index == 6) {
			this.choices.setItemSelected(this.choices.getFocusIndex(), true);
		}

		return super.onSoftKey(key, index);
	}
}
