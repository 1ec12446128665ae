/**
 * Forwards each menu command's priority and type to the application-wide dispatcher and ignores
 * the target.
 */
final class CommandListener implements CommandListener2 {
	public final void commandAction(MenuCommand command, VisibilityAware target) {
		AppUtil.dispatchCommand(command.getPriority(), command.getCommandType());
	}
}
