/*
 * Drives the phone browser against a local PageServer with JUnit, pressing keys through Phone and
 * PageDriver and then checking screens, page text, view focus and the clipboard. Class setup adds
 * two generated pages to the server and brings the phone to its start page once, and class
 * teardown stops the server. Every test shares that one phone session, so several tests close
 * their page or cancel their dialog at the end to leave a known screen for the next. The static
 * counter grows on each /count request, and tests work out their expected titles from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The page jobs over direct HTTP (no gateway configured): an empty address, links, back, forward,
 * refresh and home, a form by POST, a WML deck, pictures, find in page and copy.
 */
public class DirectBrowsingTest {
    private static PageServer server;
    /**
     * Number of /count requests served since the class started; the title and text carry it, so a
     * page that is loaded again shows a new number.
     */
    private static int counted;

    @BeforeClass
    public static void startPhone() throws IOException {
        server = new PageServer();
        // Each request builds a fresh page with the current count in its title and a relative link
        // to page2.html.
        server.handle("/count", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                counted++;
                String page = "<html><head><title>Count " + counted + "</title></head><body><p>Visit " + counted
                        + "</p><p><a href=\"page2.html\">Second page</a></p></body></html>";
                PageServer.reply(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
            }
        });
        server.handle("/block", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // a body of exactly 256 bytes, one read block, sent without its length
                StringBuffer page = new StringBuffer("<html><head><title>Block</title></head><body><p>One block.</p></body></html>");
                // Pads with spaces to 256 characters; the content is ASCII, so that is also 256
                // bytes.
                while (page.length() < 256) {
                    page.append(' ');
                }
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, 0); // no length: the phone reads to the end
                exchange.getResponseBody().write(page.toString().getBytes("UTF-8"));
                // With a response length of 0 the JDK server sends the body chunked, and closing
                // the exchange ends it.
                exchange.close();
            }
        });
        // The phone starts only once, so every test runs on the same session in whatever order
        // JUnit picks.
        PageDriver.startToStartPage();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void anEmptyAddressIsRefused() {
        // A new window opens the address screen; Fire with nothing typed must show the note and
        // stay on UrlSearchScreen.
        PageDriver.menu(BrowserMenu.newWindowCommand);

        Phone.key(Phone.FIRE);
        assertEquals("URL is empty, please re-enter!", JobSteps.toast());
        assertTrue(Phone.screen() instanceof UrlSearchScreen);
        // Cancel is pressed only after the note has gone.
        PageDriver.waitNoteGone();
        Phone.key(Phone.SOFT_RIGHT); // Cancel
    }

    @Test
    public void linksOpenTheirPagesFromHtmlToXhtmlMobile() {
        // Follows links from an HTML page to another HTML page and then to an XHTML-MP page,
        // checking pageUrl to see that each link resolved against the server address.
        Context page = PageDriver.open(server.url("/page1.html"), "First page");
        PageDriver.choose(page, PageDriver.piece(page, "Second page"));
        page = PageDriver.waitForPage("Second page");
        assertEquals(server.url("/page2.html"), page.pageUrl);

        PageDriver.choose(page, PageDriver.piece(page, "Mobile page"));
        page = PageDriver.waitForPage("Mobile page");
        assertEquals(server.url("/mp.xhtml"), page.pageUrl);
        // Page text is each piece followed by '|': here the paragraph and a link back to First
        // page.
        assertEquals("An XHTML-MP page.|First page|", PageDriver.text(page));

        // a link with a fragment opens its page
        page = PageDriver.open(server.url("/anchor.html"), "Anchor");
        PageDriver.choose(page, PageDriver.piece(page, "End of the second page"));
        assertEquals(server.url("/page2.html"), PageDriver.waitForPage("Second page").pageUrl);
        PageDriver.menu(BrowserMenu.closeCurrentCommand);
    }

    @Test
    public void backForwardRefreshAndHome() {
        // Opening serves /count once more, so the title will be counted + 1; first then holds the
        // number of that visit.
        Context page = PageDriver.open(server.url("/count"), "Count " + (counted + 1));
        int first = counted;
        PageDriver.choose(page, PageDriver.piece(page, "Second page"));
        PageDriver.waitForPage("Second page");

        Phone.key('7'); // Back: the page is loaded again
        // Back fetches /count again instead of reusing the earlier copy, so the title is first +
        // 1, and the history now has a forward entry.
        page = PageDriver.waitForPage("Count " + (first + 1));
        assertTrue(Profiler.hasForward(page));

        PageDriver.menu(BrowserMenu.forwardCommand);
        page = PageDriver.waitForPage("Second page");
        assertTrue(!Profiler.hasForward(page));

        // Back again is the next request (first + 2) and Refresh the one after (first + 3); if
        // first were 1, the titles would run Count 2, Count 3, Count 4.
        Phone.key('7');
        PageDriver.waitForPage("Count " + (first + 2));
        Phone.key('1'); // Refresh
        PageDriver.waitForPage("Count " + (first + 3));

        Phone.key('0'); // Home: the start page
        // Home gives no page title to wait for, so the test polls for up to 15 seconds until the
        // start page screen is shown.
        assertTrue(Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof BrowserPage2;
            }
        }));
    }

    @Test
    public void aPageThatEndsOnABlockEndShowsItsTextOnly() {
        // The padding spaces do not show: the text is only the paragraph.
        assertEquals("One block.|", PageDriver.text(PageDriver.open(server.url("/block"), "Block")));
        PageDriver.menu(BrowserMenu.closeCurrentCommand);
    }

    @Test
    public void formSendsItsFieldsByPost() {
        // (by GET: TypingTest types into the form's field and sends it)
        Context page = PageDriver.open(server.url("/form.html"), "Forms");
        // a submit button without a value sends its form
        PageDriver.choose(page, PageDriver.formItem(page, TextItem.class, 2));
        assertEquals("method=GET|query=k=2|body=|", PageDriver.text(PageDriver.waitForPage("Echo")));
        Phone.key('7');
        page = PageDriver.waitForPage("Forms");
        // Control 1 belongs to the form that posts.
        PageDriver.choose(page, PageDriver.formItem(page, TextItem.class, 1));
        Context echo = PageDriver.waitForPage("Echo");
        // POST puts both fields, h and note, in the body and leaves the query empty.
        assertEquals("method=POST|query=|body=h=1&note=hello|", PageDriver.text(echo));
    }

    @Test
    public void wmlDeckShowsItsCardsAndPostsItsFields() {
        Context deck = PageDriver.open(server.url("/deck.wml"), "Card One");
        // The deck opens on its first card; following the link to card two keeps the same deck
        // address.
        assertEquals("First card. |To card two| card picture|", PageDriver.text(deck));

        PageDriver.choose(deck, PageDriver.piece(deck, "To card two"));
        deck = PageDriver.waitForPage("Card Two");
        assertEquals(server.url("/deck.wml"), deck.pageUrl);
        // Choosing the text input opens the editor, and typeInEditor enters Bob into it.
        PageDriver.choose(deck, PageDriver.formItem(deck, TextInput.class, 0));
        PageDriver.typeInEditor("Bob");

        PageDriver.choose(deck, PageDriver.piece(deck, "Send"));
        Context echo = PageDriver.waitForPage("Echo");
        String text = PageDriver.text(echo);
        // Only the method and the two fields are checked, not their order or any other content.
        assertTrue(text, text.startsWith("method=POST|"));
        // postfields: the field's variable and the one card one's onenterforward set
        assertTrue(text, text.indexOf("who=Bob") > 0 && text.indexOf("greet=hi") > 0);
    }

    @Test
    public void picturesAreFetchedAndTakeTheirPlace() {
        final Context page = PageDriver.open(server.url("/page1.html"), "First page");
        // Waits until the page's one resource has its image loaded.
        assertTrue(Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return page.anchorList.size == 1 && ((Resource) page.anchorList.get(0)).getImage() != null;
            }
        }));
        TextItemBox picture = null;
        // Keeps the last TextItemBox among the page's elements.
        for (int i = 0; i < page.getElements().size; i++) {
            if (page.getElements().get(i) instanceof TextItemBox) {
                picture = (TextItemBox) page.getElements().get(i);
            }
        }
        assertNotNull(picture);
        // width="16" height="16": the box takes that size and the text beside it moves over
        assertEquals(16, picture.width);
        assertEquals(16, picture.height);
        Item2 after = PageDriver.piece(page, " after the picture");
        // The text after the picture starts at the picture's right edge, x + 16.
        assertEquals(picture.x + 16, after.x);
    }

    @Test
    public void findInPageShowsTheMatchOrSaysNotFound() {
        Context page = PageDriver.open(server.url("/page1.html"), "First page");
        // First search: a word that is not on the page must bring the Not Found note.
        PageDriver.menu(BrowserMenu.findPageCommand);
        SearchForm form = (SearchForm) Phone.screen();
        Phone.key(Phone.DOWN); // the keyword field takes the focus
        assertTrue(form.keywordField.focused);
        // The text is set on the UI thread through Phone.ui.
        Phone.ui(() -> form.keywordField.setText("zebra"));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return "Not Found".equals(JobSteps.toast());
            }
        }));
        PageDriver.waitNoteGone();

        // "ITALIC" in capitals finds "italic", so the match ignores case; search mode stays on
        // until Cancel.
        DocumentView view = findMatch(page, "ITALIC");
        assertEquals("italic", new String(((TextItem2) view.focusedItem).text));
        assertTrue(Context.searchMode);

        Phone.key(Phone.SOFT_RIGHT); // Cancel
        assertTrue(!Context.searchMode);

        // On the /block page all the text is a single run, so the match falls inside one text
        // item.
        findMatch(PageDriver.open(server.url("/block"), "Block"), "block"); // one text run
        Phone.key(Phone.SOFT_RIGHT);
        PageDriver.menu(BrowserMenu.closeCurrentCommand);
    }

    /** Looks for the word by Find page and waits until the page's view focuses the match. */
    private static DocumentView findMatch(Context page, String word) {
        PageDriver.menu(BrowserMenu.findPageCommand);
        SearchForm form = (SearchForm) Phone.screen();
        Phone.ui(() -> form.keywordField.setText(word));
        Phone.key(Phone.FIRE);
        // Success means focusedItem is no longer null; the caller checks which item it is.
        final DocumentView view = (DocumentView) page.view;
        assertTrue(Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return view.focusedItem != null;
            }
        }));
        return view;
    }

    @Test
    public void copyPutsEachKindOnTheClipboardAndAFieldPastesIt() {
        // all is the page text without separators, used to compare the screen and full-page
        // copies.
        Context page = PageDriver.open(server.url("/long.html"), "Long page");
        ClipboardScreen clipboard = ClipboardScreen.getInstance();
        int before = clipboard.getSize();
        String all = PageDriver.text(page).replace("|", "");
        String[] copied = new String[5];
        // Copy kinds 0 to 4 are chosen by pressing Down kind times: selected object, its link, the
        // screen, the full page and the page address; each round adds one clipboard item.
        for (int kind = 0; kind < 5; kind++) {
            PageDriver.pointAt(page, PageDriver.piece(page, "Copy link"));
            PageDriver.menu(BrowserMenu.copyCommand);
            CopyContentForm form = (CopyContentForm) GameCanvas.getCurrentScreen();
            for (int i = 0; i < kind; i++) {
                Phone.key(Phone.DOWN);
            }
            assertEquals(kind, form.getSelectedIndex());
            Phone.key(Phone.SOFT_LEFT); // OK
            assertEquals("kind " + kind, "Content has been copied", JobSteps.toast());
            assertTrue(GameCanvas.getCurrentScreen() instanceof ShortcutMenu);
            copied[kind] = clipboard.getLastItem();
            // Retreat leaves the shortcut menu before the next round.
            Phone.key(Phone.SOFT_RIGHT); // Retreat
        }
        assertEquals("Copy link", copied[0]); // selected object
        assertEquals(server.url("/echo?from=copy"), copied[1]); // its link
        // The screen copy must be a proper prefix of the full text, because the page is longer
        // than one screen.
        assertTrue(copied[2], all.startsWith(copied[2]) && copied[2].length() < all.length()); // the screen
        assertEquals(all, copied[3]); // the full page
        assertEquals(server.url("/long.html"), copied[4]); // the page's address

        // custom content: Fire marks the start, the cursor moves on, Fire copies the part between
        PageDriver.menu(BrowserMenu.copyCommand);
        // Index 5 is custom content, which puts the view in cursor mode.
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(DocumentView.cursorMode);
        Phone.key(Phone.FIRE);
        final DocumentView view = (DocumentView) page.view;
        // Down is held until the cursor leaves the item where the start was marked, so the copied
        // part is not empty.
        PageDriver.hold(Phone.DOWN, new Phone.Condition() {
            public boolean holds() {
                return view.cursorItem != view.anchorItem;
            }
        });
        Phone.key(Phone.FIRE);
        assertTrue(!DocumentView.cursorMode);
        assertTrue(GameCanvas.getCurrentScreen() instanceof ShortcutMenu);
        String part = clipboard.getLastItem();
        assertTrue(part, part.length() > 0 && all.indexOf(part) >= 0);
        Phone.key(Phone.SOFT_RIGHT);
        // Five kinds plus the custom part make six new items.
        assertEquals(before + 6, clipboard.getSize());

        PageDriver.menu(BrowserMenu.clipboardCommand);
        assertTrue(GameCanvas.getCurrentScreen() == clipboard);
        Phone.key(Phone.SOFT_RIGHT); // Back

        // Paste in the page's text field: the clipboard opens to choose, Select pastes the choice
        Item2 field = PageDriver.formItem(page, TextInput.class, 0);
        PageDriver.pointAt(page, field);
        MenuCommand paste = null;
        // Looks up the field's Paste command by its label among its component's commands.
        for (int i = 0; i < field.component.getCommands().size; i++) {
            MenuCommand c = (MenuCommand) field.component.getCommands().get(i);
            if ("Paste".equals(c.getLabel())) {
                paste = c;
            }
        }
        assertNotNull(paste);
        PageDriver.menu(paste);
        assertTrue(GameCanvas.getCurrentScreen() == clipboard);
        // Presses Down at most ten times to reach item before + 4, the page address copied in
        // round 4.
        for (int i = 0; i < 10 && clipboard.getSelectedIndex() < before + 4; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(before + 4, clipboard.getSelectedIndex());
        Phone.key(Phone.FIRE); // Select
        String text = ((TextInput) field.component).getText();
        assertTrue(text, text.indexOf(server.url("/long.html")) >= 0 && text.indexOf("x") >= 0);
    }
}
