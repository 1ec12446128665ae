import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import gateway.GatewayServer;

/**
 * Steps of the search and share tests: start the phone to its start page, pick menu entries by
 * their labels with the keys, wait for a toast.
 */
final class SearchShareSteps {
    /**
     * Holds only static steps, so it is never instantiated.
     */
    private SearchShareSteps() {
    }

    /**
     * Starts a page server whose "/find" answers a results page (and notes each query asked), a
     * gateway stand-in with two engines on it ("one" and "two", "/find?e=one&q=" and
     * "/find?e=two&q="), and the phone; opens a first page, whose answer carries the engines.
     */
    static PageServer startWithTwoEngines(String name, final List<String> queries) throws Exception {
        PageServer pages = new PageServer();
        // The raw query is recorded so tests compare it as sent, with a space as "%20". The list
        // is filled on the server's thread, so callers pass a synchronized list.
        pages.handle("/find", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                queries.add(query);
                PageServer.reply(exchange, 200, "text/html; charset=utf-8", ("<html><head><title>Results</title></head>"
                        + "<body><p>found " + query + "</p></body></html>").getBytes("UTF-8"));
            }
        });
        GatewayServer gateway = GatewayServer.start();
        gateway.addSearchEngine("one", "Engine One", pages.url("/find?e=one&q="));
        gateway.addSearchEngine("two", "Engine Two", pages.url("/find?e=two&q="));
        // This is set before the phone starts, so the phone started below talks to this gateway.
        System.setProperty("gateway.url", gateway.url());
        startPhone(name);
        PageDriver.open(pages.url("/page1.html"), "First page");
        // The engines arrive with the first page's answer, so the list is checked only after the
        // page has opened.
        assertEquals(2, AppUtil.getSearchEngineList().size());
        return pages;
    }

    /** Starts the phone with a fresh home and goes through the first-use Start to the start page. */
    static void startPhone(String name) throws Exception {
        JobSteps.startToStartPage(Files.createTempDirectory(name).toFile());
    }

    /** The screen on the display: a window's screen, or a screen shown over the windows. */
    static Object shown() {
        return Phone.screen();
    }

    /** Waits until a screen of that kind is shown. */
    static Object waitForScreen(final Class kind) {
        // Gives up after 10 s. The failure message names the screen that was shown instead.
        assertTrue("screen " + kind.getName() + ", shown: " + shown(), Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                return kind.isInstance(shown());
            }
        }));
        return shown();
    }

    /** Opens the Options menu with the left soft key and picks the entries with these labels, level by level. */
    static void choose(String... labels) {
        // Only a BaseScreen can be driven here; any other shown screen fails on the cast.
        BaseScreen screen = (BaseScreen) shown();
        Phone.key(Phone.SOFT_LEFT);
        Container list = screen.getMainItem().menuList;
        for (int level = 0; level < labels.length; level++) {
            NestedMenuItem entry = null;
            // Scans the whole level, so if two entries share a label, the last one is taken.
            for (int i = 0; i < list.getItemCount(); i++) {
                Item item = list.getItem(i);
                if (item instanceof NestedMenuItem && labels[level].equals(((NestedMenuItem) item).entry.label)) {
                    entry = (NestedMenuItem) item;
                }
            }
            assertTrue("no menu entry " + labels[level], entry != null);
            // Stops after 20 DOWN presses, so an entry that is never focused fails at the assert
            // instead of looping forever.
            for (int i = 0; i < 20 && !entry.focused; i++) {
                Phone.key(Phone.DOWN);
            }
            assertTrue("menu entry " + labels[level] + " not reached", entry.focused);
            Phone.key(Phone.FIRE);
            // The next label is looked up in the sub-menu of the entry just picked.
            list = entry.subMenu;
        }
    }

    /** Presses DOWN until the list's entry with that text has the focus. */
    static void focus(Container list, String text) {
        // Same 20-press limit as in choose.
        for (int i = 0; i < 20 && !isFocused(list, text); i++) {
            Phone.key(Phone.DOWN);
        }
        assertTrue("entry " + text + " not reached", isFocused(list, text));
    }

    private static boolean isFocused(Container list, String text) {
        // Only TextItem entries count, and their text must match exactly.
        return list.focusedItem instanceof TextItem && text.equals(((TextItem) list.focusedItem).getText());
    }

    /** Waits for the toast to show that message. */
    static void waitForToast(final String message) {
        assertTrue("toast '" + message + "', shown: " + JobSteps.toast(), Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                // The toast must equal the message exactly; a toast that only contains it does not
                // count.
                return message.equals(JobSteps.toast());
            }
        }));
    }
}
