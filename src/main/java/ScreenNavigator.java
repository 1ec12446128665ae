/*
 * Keeps a static history stack of ActionHosts plus the current one. setCurrent shows the host's
 * owner on the canvas; on OutOfMemoryError it restores the previous host and loads a memory
 * message screen.
 */
import java.util.Stack;

/**
 * Implements a stack navigation pattern to support nesting of ActionHosts as a single displayable object.
 *
 */
public final class ScreenNavigator {
	
	private static Stack history;
	private static ActionHost current;
	
	static {
		history = new Stack();
	}
	
	private ScreenNavigator() { }
	
	public static ActionHost getCurrent() {
		return current;
	}
	
	public static void setCurrent(ActionHost newCurrent) {
		ActionHost prev = current;
		current = newCurrent;
		try {
			GameCanvas.getInstance().setScreen(current.getOwner());
		} catch (OutOfMemoryError e) {
			current = prev;
			AppHost.loadScreen("Memory, please clear your cache or reboot and try again.");
		}
	}
	
	public static void pushScreen(ActionHost newCurrent) {
		// The current host is pushed first only when the history is empty or its top no longer
		// owns the displayed screen.
		if (history.empty() || GameCanvas.getCurrentScreen() != ((ActionHost) history.peek()).getOwner()) {
			history.push(current);
		}
		history.push(newCurrent);
		setCurrent(newCurrent);
	}
	
	public static ActionHost popScreen() {
		ActionHost result = (ActionHost) history.pop();
		setCurrent((ActionHost) history.peek());
		// A lone remaining base entry is dropped, so the next push records current again.
		if (history.size() == 1) { history.pop(); }
		return result;
	}
}
