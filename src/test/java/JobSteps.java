import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Test helper for the bookmark and history tests: starts the phone up to the start page, runs a
 * screen's menu command as its menu does (the command object is a field of the screen), reads the
 * shown alert and toast.
 */
final class JobSteps {
    private JobSteps() {
    }

    /** Starts the program with a fresh home and passes the first-use screen to the start page. */
    static void startToStartPage(File home) {
        Phone.start(home);
        // Either the first-use screen (a BrowserPage that is not a BrowserPage2) or the start page
        // itself may come first; the left soft key passes the first-use screen.
        Phone.waitFor(20000, () -> Phone.screen() instanceof BrowserPage || Phone.screen() instanceof BrowserPage2);
        if (!(Phone.screen() instanceof BrowserPage2)) {
            Phone.key(Phone.SOFT_LEFT);
        }
        if (!Phone.waitFor(10000, () -> Phone.screen() instanceof BrowserPage2)) {
            throw new IllegalStateException("no start page: " + Phone.screen());
        }
    }

    /**
     * Shows the start page (key 0 on a page) with the given tab (0 Bookmarks, 1 History) and the
     * focus on the tab's list: up or down to the tab bar, left or right to the tab, down into it.
     */
    static void showStartTab(int tab) {
        // Key 0 on a web page goes to the start page.
        if (Phone.screen() instanceof BrowserPage && !(Phone.screen() instanceof BrowserPage2)) {
            Phone.key('0');
        }
        if (!(Phone.screen() instanceof BrowserPage2)) {
            // From any other screen, the start page is reached by selecting window 0 of the window
            // manager.
            Phone.ui(() -> {
                ScreenNavigator.setCurrent(AppUtil.windowManager);
                AppUtil.windowManager.selectItem(0);
            });
        }
        if (!Phone.waitFor(15000, () -> Phone.screen() instanceof BrowserPage2)) {
            throw new IllegalStateException("no start page: " + Phone.screen());
        }
        BrowserPage2 start = AppUtil.startScreen;
        // A commandState of -1 means the tab bar has the focus: from inside the list go up,
        // otherwise down. At most 10 presses, so a screen that never gets there fails at the check
        // below instead of looping.
        for (int i = 0; i < 10 && start.commandState != -1; i++) {
            Phone.key(start.commandState >= 0 ? Phone.UP : Phone.DOWN);
        }
        // At most 4 steps sideways toward the wanted tab.
        for (int i = 0; i < 4 && start.currentIndex != tab; i++) {
            Phone.key(start.currentIndex < tab ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.key(Phone.DOWN);
        // Checked after the final down: the right tab, with the focus inside its list.
        if (start.currentIndex != tab || start.commandState < 0) {
            throw new IllegalStateException("tab " + start.currentIndex + " focus " + start.commandState);
        }
    }

    /** The menu command held in the named field of the screen. */
    static MenuCommand command(Object screen, String field) {
        // Walks up the superclasses, since the field may be declared on a parent of the screen's
        // class.
        for (Class c = screen.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return (MenuCommand) f.get(screen);
            } catch (NoSuchFieldException e) {
                // look in the super class
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(field);
    }

    /** Chooses the named command of the shown screen, as its menu does. */
    static void choose(String field) {
        Object screen = Phone.screen();
        MenuCommand command = command(screen, field);
        Phone.ui(() -> ((BaseScreen) screen).getCommandListener().commandAction(command, (VisibilityAware) screen));
        // Gives the screen the command opens time to show.
        Phone.pause(200);
    }

    /** The message of the alert shown now, or null when none is shown. */
    static String alertMessage() {
        Object screen = Phone.screen();
        if (!(screen instanceof ListScreen2)) {
            return null;
        }
        // An alert is shown as the AnimatedImageItem in the menu bar of a ListScreen2.
        Container items = ((ListScreen2) screen).getMenuBar();
        for (int i = 0; i < items.getItemCount(); i++) {
            if (items.getItem(i) instanceof AnimatedImageItem) {
                return ((AnimatedImageItem) items.getItem(i)).getText();
            }
        }
        return null;
    }

    /** The message the toast shows now, or null. */
    static String toast() {
        // A toast shows while AppHost is paused, and the root screen is then the TextItem that
        // holds its text.
        return AppHost.isPaused() ? ((TextItem) AppHost.rootScreen).getText() : null;
    }

    static int recordCount(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // The store is closed even when counting fails.
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The titles of the stored visits, oldest first, joined by '|'. */
    static String historyTitles() {
        Vector entries = BrowsingHistory.getInstance().getEntries();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            b.append(i == 0 ? "" : "|").append(((String[]) entries.elementAt(i))[1]);
        }
        return b.toString();
    }
}
