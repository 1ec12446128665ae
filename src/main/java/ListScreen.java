/*
 * Shows a selectable list in one of two modes: mode 1 lists the pages held by
 * AppUtil.windowManager and lets the user switch to one or close it, and mode 2 lists the links
 * that Profiler reports for the target Context, without the page's own URL, and opens the chosen
 * one through Profiler. recreateKeyHandler must run first, because it creates the commands,
 * registers this screen as their listener and fills the list. commandAction and onMenuKey then act
 * on the selected row. Mode 1 ends on the window manager, while mode 2 and Back return to
 * display2, and each path finishes with destroy.
 */
import java.util.Vector;

public final class ListScreen extends ChoiceForm implements CommandListener2 {

    /**
     * Screen shown again on Back and after a mode 2 selection; the caller assigns it.
     */
    ActionHost display2;
    private MenuCommand backCommand3;
    private MenuCommand selectCommand;
    private MenuCommand closeCommand;
    /**
     * 1 lists open pages and 2 lists links; any other value gets only the Back command and an
     * empty list.
     */
    private int mode = 0;
    Item target;


    public ListScreen(String title, int mode, AttributeSet attributes) {
        super(title, 3, attributes);
        this.mode = mode;
    }


    /**
     * The commands are created here and not in the constructor, so destroy null-checks each one;
     * the listener is set before the list is filled.
     */
    public final void recreateKeyHandler() {
        super.recreateKeyHandler();
        backCommand3 = new MenuCommand("Back", 2, 8);
        addCommand2(backCommand3);
        if (mode == 1) {
            closeCommand = new MenuCommand("Close", 4, 8);
            addCommand2(closeCommand);
        } else if (mode == 2) {
            selectCommand = new MenuCommand("Select", 4, 8);
            addCommand2(selectCommand);
        }
        setCommandListener(this);
        populateList();
        getContent().focused = true;
    }


    // mode 1 lists the open pages, mode 2 the links of the target context
    private void populateList() {
        // Rows are rebuilt from scratch, one per window in order, so in mode 1 row i is window i.
        choiceGroup.clear();
        if (mode == 1) {
            for (int i = 0; i < AppUtil.windowManager.getItemCount(); i++) {
                BrowserMenu menu = (BrowserMenu) AppUtil.windowManager.getScreenAt(i);
                String label = null;
                if (menu instanceof BrowserPage2) {
                    label = "Start Page";
                } else {
                    label = AppUtil.windowManager.getItemText(i);
                }

                append3(label, null, AppUtil.styles[210]);
            }
            setSelectedIndex(AppUtil.windowManager.getCurrentIndex(), true);
        } else if (mode == 2) {
            Profiler.getInstance();
            String urel = Profiler.getUrl(((Context) target).currentUrl);
            Profiler.getInstance();
            Vector meansList = Profiler.getLinks((Context) target);
            for (int i = 0; i < meansList.size(); i++) {
                Link2 mcli = (Link2) meansList.elementAt(i);
                if (!urel.equals(mcli.url)) {
                    String srcUrl;
                    // A null or empty title falls back to the link's URL.
                    if ((srcUrl = mcli.title) == null || srcUrl.length() == 0) {
                        srcUrl = mcli.url;
                    }
                    append3(srcUrl, null,
                            AppUtil.styles[210]);
                }
            }
        }
        setSelectCommand(SELECT_COMMAND);
    }


    public final void destroy() {
        if (backCommand3 != null) {
            removeCommand2(backCommand3);
        }
        if (selectCommand != null) {
            removeCommand2(selectCommand);
        }
        if (closeCommand != null) {
            removeCommand2(closeCommand);
        }
        target = null;
        super.destroy();
    }


    /**
     * Relies on the row index matching the window index; the list is rebuilt because the set of
     * windows has changed.
     */
    private void deleteSelected() {
        int idx = getSelectedIndex();
        AppUtil.windowManager.closePage(idx);
        populateList();
    }


    public final void commandAction(MenuCommand c, VisibilityAware d) {
        if (c == closeCommand) {
            if (mode == 1) {
                deleteSelected();
            }
        } else if (c == selectCommand || c == SELECT_COMMAND) {
            if (mode == 1) {
                int idx = getSelectedIndex();
                // selectItem runs only when a different page was chosen.
                ScreenNavigator.setCurrent(AppUtil.windowManager);
                if (AppUtil.windowManager.getCurrentIndex() != idx) {
                    AppUtil.windowManager.selectItem(idx);
                }
                destroy();
            } else if (mode == 2) {
                if (this.target != null && this.target instanceof Context) {
                    Context jsc = (Context) this.target;
                    int idx;
                    if ((idx = getSelectedIndex()) != -1) {
                        jsc.stopPage();
                        ScreenNavigator.setCurrent(display2);
                        AppUtil.windowManager.resume();
                        // On true the screen is destroyed at once; on false the lines below show
                        // display2, resume the window manager a second time and destroy.
                        if (Profiler.getInstance().open(
                                idx, jsc)) {
                            destroy();
                            return;
                        }
                    }
                }
                ScreenNavigator.setCurrent(display2);
                AppUtil.windowManager.resume();
                destroy();
            }

        } else if (c == backCommand3) {
            ScreenNavigator.setCurrent(display2);
            destroy();
        }
    }


    protected final boolean onMenuKey(int code, int type) {
        // -8 closes the selected page only in mode 1; other keys, and -8 in mode 2, go to the
        // superclass.
        if (code == -8 && mode == 1) {
            deleteSelected();
            return true;
        }
        return super.onMenuKey(code, type);
    }


}
