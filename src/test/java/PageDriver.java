import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper for the page jobs: starts the phone up to the start page, opens addresses the way
 * the program does and reads what the page (Context) holds.
 */
final class PageDriver {
    private PageDriver() {
    }

    /** Starts the program in a fresh home and passes the first-use screen (its Start soft key). */
    static void startToStartPage() throws IOException {
        JobSteps.startToStartPage(Files.createTempDirectory("pages").toFile());
    }

    /** The page of the window shown, or null when no web page is shown. */
    static Context page() {
        Object s = Phone.screen();
        // Only a BrowserPage whose current page is a Context counts as a web page.
        if (s instanceof BrowserPage && ((BrowserPage) s).getCurrentPage() instanceof Context) {
            return (Context) ((BrowserPage) s).getCurrentPage();
        }
        return null;
    }

    /** Opens an address in a window, as the address screen and the start page do. */
    static Context open(String url, String title) {
        Phone.ui(() -> AppUtil.windowManager.openUrl(0, url));
        return waitForPage(title);
    }

    /** Waits until the page shown has the given title and its load (text and pictures) ended. */
    static Context waitForPage(final String title) {
        boolean loaded = Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                Context c = page();
                // A matching title alone is not enough: the loader must have stopped and no
                // transfer may be active, so pictures have finished too.
                return c != null && title.equals(c.title) && (c.activeLoader == null || !c.activeLoader.isRunning())
                        && !isLoading(c);
            }
        });
        if (!loaded) {
            Context c = page();
            // The failure names the screen shown, with its title and address, to show where the
            // load went instead.
            throw new AssertionError("page '" + title + "' not shown; shown: " + Phone.screen() + " "
                    + (c == null ? null : c.title + " " + c.currentUrl));
        }
        return page();
    }

    private static boolean isLoading(Context c) {
        TransferTask task = c.getConnectionHandler();
        return task != null && task.isActive();
    }

    /** The text of the page's text and link pieces in reading order, joined with "|". */
    static String text(Context c) {
        StringBuffer b = new StringBuffer();
        ObjectList items = c.getElements();
        for (int i = 0; i < items.size; i++) {
            Object o = items.get(i);
            // Pieces without text are skipped.
            if (o instanceof TextItem2 && ((TextItem2) o).text != null) {
                b.append(((TextItem2) o).text).append('|');
            }
        }
        return b.toString();
    }

    /** The piece of text (or link) with exactly this text. */
    static Item2 piece(Context c, String text) {
        ObjectList items = c.getElements();
        for (int i = 0; i < items.size; i++) {
            Object o = items.get(i);
            if (o instanceof TextItem2 && ((TextItem2) o).text != null && new String(((TextItem2) o).text).equals(text)) {
                return (Item2) o;
            }
        }
        throw new AssertionError("no '" + text + "' on the page: " + text(c));
    }

    /** The n-th form item (field, button) of the given class on the page. */
    static Item2 formItem(Context c, Class type, int n) {
        ObjectList items = c.getElements();
        for (int i = 0; i < items.size; i++) {
            Item2 it = (Item2) items.get(i);
            // Only the exact class matches, not subclasses; n counts down across matches, so n = 0
            // returns the first.
            if (it.component != null && it.component.getClass() == type && n-- == 0) {
                return it;
            }
        }
        throw new AssertionError("no " + type.getName() + " on the page: " + text(c));
    }

    /**
     * Moves the page's cursor onto the item and lets the page focus it, as the cursor does when
     * the arrow keys bring it there (the arrow keys' steps depend on how long the key is held).
     */
    static void pointAt(Context c, Item2 item) {
        final DocumentView view = (DocumentView) c.view;
        // a page shown again after another screen lays its view out anew first
        Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return view.selector != null && view.getBufferImage() != null;
            }
        });
        Phone.ui(() -> {
            // Two pixels inside the left edge, halfway down, so the point lies within the item.
            int x = item.x + 2;
            int y = item.y + item.height / 2;
            view.selector.setPosition((short) x, y);
            // A false result means no item could take the focus there.
            if (!view.findNearestItem(x, y, 0, 0, 0, 0, true, false, (byte) 10, null)) {
                throw new AssertionError("nothing to focus at " + x + "," + y);
            }
        });
    }

    /** Moves the cursor onto the item and presses Fire. */
    static void choose(Context c, Item2 item) {
        pointAt(c, item);
        Phone.key(Phone.FIRE);
    }

    /**
     * Holds a key down until the condition holds (at most 5 s), then lets it go: a page's view
     * moves its cursor on a timer for as long as an arrow key is down, so a bare press and
     * release may move it not at all.
     */
    static void hold(final int code, Phone.Condition until) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Press and release go through the display on the UI thread, and the release also runs
        // when the wait fails.
        Phone.ui(() -> display.keyPressed(code));
        try {
            Phone.waitFor(5000, until);
        } finally {
            Phone.ui(() -> display.keyReleased(code));
        }
    }

    /** Runs a command of the Options menu on the screen shown, as the menu does. */
    static void menu(MenuCommand command) {
        Object s = Phone.screen();
        Phone.ui(() -> AppUtil.windowManager.commandAction(command,
                s instanceof VisibilityAware ? (VisibilityAware) s : AppUtil.windowManager));
        Phone.pause(300);
    }

    /** Waits until the note (toast) shown has gone. */
    static void waitNoteGone() {
        Phone.waitFor(6000, new Phone.Condition() {
            public boolean holds() {
                // The toast is up while AppHost is paused.
                return !AppHost.isPaused();
            }
        });
    }

    /** Types text into the phone's own text editor shown now and confirms it with OK. */
    static void typeInEditor(String text) {
        Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof TextBox;
            }
        });
        Displayable shown = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // The wait may have timed out, so the screen is checked again.
        if (!(shown instanceof TextBox)) {
            throw new AssertionError("no text editor shown: " + shown);
        }
        Phone.ui(() -> {
            ((TextBox) shown).setString(text);
            // Confirms with the program's own OK command, as the editor's OK does.
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(AppUtil.okCommand, shown);
        });
        Phone.pause(300);
    }
}
