/**
 * Menu offered after a copy, with Share and Search entries acting on the newest clipboard item.
 * Every command first closes this menu, so Retreat only closes it. Share passes the text to the
 * shared SharePageScreen and starts a StartupThread2. Search opens a UrlSearchScreen with the text
 * in its input field, using shared style 195 with key -9 rebuilt from the window count. With an
 * empty clipboard, Select just closes the menu.
 */
public final class ShortcutMenu extends ChoiceForm implements CommandListener2 {
    private MenuCommand retreatCommand;

    public ShortcutMenu() {
        // Built with an empty title and with no commands, listener or entries.
        super("", 3);
    }

    public ShortcutMenu(AttributeSet attr) {
        super("Has been successfully copied, select the shortcut menu:", 3, attr);
        this.retreatCommand = new MenuCommand("Retreat", 2, 8);
        this.addCommand2(SELECT_COMMAND);
        this.addCommand2(this.retreatCommand);
        this.setCommandListener(this);
        this.append3("Share", AppUtil.loadImage("ce"), AppUtil.styles[210]);
        this.append3("Search", AppUtil.loadImage("cr"), AppUtil.styles[210]);
        this.choiceGroup.cyclic = true;
    }

    public final void commandAction(MenuCommand cmd, VisibilityAware caller) {
        ScreenNavigator.popScreen();
        
        if (cmd == SELECT_COMMAND) {
            String clipboardText = ClipboardScreen.getInstance().getLastItem();
            if (clipboardText == null || clipboardText.length() == 0) {
                return;
            }
            
            switch (this.getSelectedIndex()) {
                case 0:
                    ActionHost current = ScreenNavigator.getCurrent();
                    SharePageScreen shareScreen = SharePageScreen.getInstance();
                    shareScreen.initShare(current, clipboardText, "", 3);
                    new StartupThread2().start();
                    break;
                case 1:
                    // Text longer than 100 characters is cut to its first 98, so a 150-character
                    // item becomes 98.
                    if (clipboardText.length() > 100) {
                        clipboardText = clipboardText.substring(0, 98);
                    }
                    
                    AttributeSet searchAttr = AppUtil.styles[195];
                    // styles[195] is the shared entry in AppUtil.styles, so removing key -9 here
                    // and putting it back below also changes it for everything else using that
                    // entry.
                    searchAttr.remove(-9);
                    
                    UrlSearchScreen searchScreen = new UrlSearchScreen(true, searchAttr);
                    searchScreen.inputField.setText(clipboardText);
                    // The search screen gets the active window's content before it becomes
                    // current, and that content is cleared right after setCurrent.
                    searchScreen.setContent(AppUtil.windowManager.activeScreen.getContent());
                    ScreenNavigator.setCurrent(searchScreen);
                    searchScreen.setContent((Item)null);
                    
                    // The height is 25 with exactly one window open and 32 otherwise.
                    int height = AppUtil.windowManager.getItemCount() == 1 ? 25 : 32;
                    searchAttr.put(-9, new SizeSpec(height));
                    searchScreen.setStyle(searchAttr);
                    break;
            }
        }
    }
}
