import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Forwards menu commands received from the display to a listener, together
 * with the screen they belong to.
 */
public final class CommandDispatcher implements CommandListener {

    private CommandListener2 target;

    private VisibilityAware screen;

    public CommandDispatcher(CommandListener2 target, VisibilityAware screen) {
        this.target = target;
        this.screen = screen;
    }

    public final void commandAction(Command cmd, Displayable s) {
        // Commands that are not MenuCommand instances are dropped; the screen given at
        // construction is always passed on, not the displayable.
        if (cmd instanceof MenuCommand) {
            target.commandAction((MenuCommand) cmd, screen);
        }
    }
}
