/*
 * A platform Command that keeps its own copies of label, long label, type and priority, plus an
 * enabled flag. Two commands are equal when priority, type and label all match.
 */
import javax.microedition.lcdui.Command;

public final class MenuCommand extends Command {
	public boolean enabled = true;
	
	public String label;
	private String longLabel;
	private int commandType;
	private int priority;

	AttributeSet listener;
	
	public MenuCommand(String label, int commandType, int priority) {
		this(label,label,commandType,priority);
	}
	
	private MenuCommand(String label, String longLabel, int commandType, int priority) {
		super(label, longLabel, commandType, priority);
		this.label = label;
		this.longLabel = longLabel;
		this.commandType = commandType;
		this.priority = priority;
		this.listener = null;
	}

	public final String getLabel() {
		return label;
	}

	public final String getLongLabel() {
		return longLabel;
	}

	public final int getCommandType() {
		return commandType;
	}

	public final int getPriority() {
		return priority;
	}

	public final boolean equals(Object obj) {
		if (!(obj instanceof MenuCommand))
			return false;
		else {
			MenuCommand o = (MenuCommand) obj;
			return ((o.priority == priority)
					&& (o.commandType == commandType) && o.label
					.equals(label));

		}
	}

	public final int hashCode() {
		// Only the fields equals compares feed the hash, so equal commands share it; because the
		// parts are OR-ed, distinct commands often collide.
		return label.hashCode() | priority | commandType << 3;
	}
	
}
