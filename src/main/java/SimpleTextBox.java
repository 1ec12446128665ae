/*
 * TextBox that takes the app's MenuCommands and sends command events to a CommandListener2 through
 * a CommandDispatcher wrapping the listener and this box.
 */
import javax.microedition.lcdui.TextBox;

public final class SimpleTextBox extends TextBox implements VisibilityAware {
    public SimpleTextBox(String title, String text, int maxSize, int constraints) {
        super(title, text, maxSize, constraints);
    }

    public final void attachCommand(MenuCommand command) {
        super.addCommand(command);
    }

    public final void setCommandCallback(CommandListener2 listener) {
        super.setCommandListener(new CommandDispatcher(listener, this));
    }

    public final void sizeChanged(int width, int height) {
    }
}
