/*
 * Lets the user pick a device contact list by name. The chosen list is opened read-only and handed
 * to a ContactSelectionForm. If opening fails for any reason, the screen returns to
 * SharePageScreen with a message. Back returns to the calling screen. run performs the same open
 * step, so the work can also go through a Runnable.
 */
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

public final class PimListSelectScreen extends ChoiceForm implements
		CommandListener2, Runnable {
	private final MenuCommand selectCommand = new MenuCommand("Select",
			4, 1);
	private final MenuCommand backCommand11 = new MenuCommand("Back",
			2, 1);
	private final ActionHost caller;
	private final int pimListType;

	public PimListSelectScreen(ActionHost paramScreen) {
		super("Select a list", 3,
				AppUtil.styles[143]);
		String[] listNames = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);

		for (int index = 0; index < listNames.length; ++index) {
			this.append3(listNames[index], null, AppUtil.styles[210]);
		}

		// With no lists, Select is never installed, so commandAction cannot open a list from an
		// empty screen.
		if (listNames.length > 0) {
			this.setSelectCommand(this.selectCommand);
		}

		this.addCommand2(this.backCommand11);
		this.setCommandListener(this);
		this.caller = paramScreen;
		this.pimListType = PIM.CONTACT_LIST;
	}

	public final void commandAction(MenuCommand command,
			VisibilityAware screen) {
		if (command == this.backCommand11) {
			ScreenNavigator
					.setCurrent(AppUtil.windowManager);
			ScreenNavigator.setCurrent(this.caller);
		} else if (command == this.selectCommand) {
			this.refreshLayout();
		}

	}

	private void refreshLayout() {
		// getSelectedIndex must name a real entry; the list name is passed as shown to
		// openPIMList.
		String listName = this.getString(this.getSelectedIndex());

		try {
			PIMList list = PIM.getInstance().openPIMList(this.pimListType,
					PIM.READ_ONLY, listName);
			ScreenNavigator.setCurrent((ActionHost) (new ContactSelectionForm(
					this, this.pimListType, list)));
		} catch (Exception e) {
			ScreenNavigator.setCurrent(AppUtil.windowManager);
			ScreenNavigator.setCurrent((ActionHost) SharePageScreen
					.getInstance());
			AppHost.loadScreen("Can not call contacts");
			return;
		}
	}

	public final void run() {
		this.refreshLayout();
	}
}
