import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Typing with keys into the program's text fields: the New window address field, the start
 * page's Enter URL field and a page's form field (through its editor). Keys are sent the way
 * MicroEmulator's window sends a PC key (its input method: a character key sends its character,
 * Enter is Fire, Backspace the clear key -8, F1/F2 the soft keys), or as keypad keys (Phone.key).
 * Then the rules of the fields' own keypad input: multitap cycling, its timeout, the mode key '#'
 * and the clear key.
 */
public class TypingTest {
    private static PageServer server;
    /**
     * This panel only serves as the source of the built KeyEvents.
     */
    private static final javax.swing.JPanel KEYBOARD = new javax.swing.JPanel();

    @BeforeClass
    public static void startPhone() throws Exception {
        server = new PageServer();
        PageDriver.startToStartPage();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Leaves an editor or address screen a test left open. */
    @Before
    public void backToTheWindows() {
        // When the canvas is not shown, the phone's editor is current, and F1 is its Back.
        if (!Phone.isCanvasShown()) {
            pcKey(KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED); // the editor's Back
        }
        if (Phone.screen() instanceof UrlSearchScreen) {
            Phone.key(Phone.SOFT_RIGHT); // Cancel
        }
    }

    /** Presses and releases a PC key in the emulator's window. */
    private static void pcKey(int virtualKey, char typed) {
        final J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // getButton maps the PC key to a phone button the way the emulator's window does.
        final J2SEButton button = input.getButton(new KeyEvent(KEYBOARD, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                virtualKey, typed));
        // Control characters such as '\n' (10) and '\b' (8), and CHAR_UNDEFINED, are sent as 0.
        // Those keys then act only through their button.
        final char sent = typed >= 32 && typed != KeyEvent.CHAR_UNDEFINED ? typed : 0;
        Phone.ui(() -> input.buttonPressed(button, sent));
        Phone.ui(() -> input.buttonReleased(button, sent));
        Phone.pause(100); // MicroEmulator delivers the release 50 ms later; a press before it is dropped
    }

    /** Types the text on the PC keyboard, one character key after the other. */
    private static void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each character is sent with its own extended key code as the pressed key.
            pcKey(KeyEvent.getExtendedKeyCodeForChar(c), c);
        }
    }

    private static void enter() {
        pcKey(KeyEvent.VK_ENTER, '\n');
    }

    private static void backspace() {
        pcKey(KeyEvent.VK_BACK_SPACE, '\b');
    }

    /** Options > Window > New window: the address screen with its field focused. */
    private static UrlSearchScreen newWindow() {
        SearchShareSteps.choose("Window", "New window # 6");
        UrlSearchScreen screen = (UrlSearchScreen) SearchShareSteps.waitForScreen(UrlSearchScreen.class);
        assertTrue("field focused", screen.inputField.focused);
        return screen;
    }

    /**
     * This is true once the pending letter is committed, polled for up to 3 seconds.
     */
    private static boolean committed(final TextInput field) {
        return Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return field.pendingChar == field.emptyChar;
            }
        });
    }

    @Test
    public void newWindowFieldTakesATypedAddressAndEnterGoesThere() {
        UrlSearchScreen screen = newWindow();
        // typed without the scheme, which the screen adds (a letter first: digits on a fresh field are multitap)
        String address = server.url("/echo?from=keys").replace("127.0.0.1", "localhost");
        String typed = address.substring("http://".length());

        type(typed);

        assertEquals(typed, screen.inputField.getText());
        enter();
        Context page = PageDriver.waitForPage("Echo");
        assertEquals(address, page.pageUrl);
        assertEquals("method=GET|query=from=keys|body=|", PageDriver.text(page));
    }

    @Test
    public void startPageEnterUrlFieldTakesTypedKeys() {
        if (!(Phone.screen() instanceof BrowserPage2)) {
            Phone.key('0'); // Home
        }
        SearchShareSteps.waitForScreen(BrowserPage2.class);
        final BrowserPage2 start = AppUtil.startScreen;
        for (int i = 0; i < 8 && !start.isUpperFocused(); i++) {
            Phone.key(Phone.UP);
        }
        enter(); // Enter URL grows into the address field
        assertTrue("address field", Phone.waitFor(5000, new Phone.Condition() {
            public boolean holds() {
                return start.mainList.getItem(0) == start.urlField && start.urlField.focused;
            }
        }));
        for (int i = start.urlField.getText().length(); i > 0; i--) {
            backspace(); // (it shows the last address)
        }
        String address = server.url("/page2.html");

        // The extra 'x' is typed and then cleared, so the text must match the address exactly only
        // if Backspace removed just that letter.
        type(address + "x");
        backspace();

        assertEquals(address, start.urlField.getText());
        enter();
        assertEquals(address, PageDriver.waitForPage("Second page").pageUrl);
        assertEquals("the row is given back", "Enter URL", ((AnimatedImageItem) start.mainList.getItem(0)).getText());
    }

    @Test
    public void pageFormFieldTakesTypedKeysInItsEditor() {
        Context page = PageDriver.open(server.url("/form.html"), "Forms");
        TextInput field = (TextInput) PageDriver.formItem(page, TextInput.class, 0).component;
        // This focuses the first text field of the page, so Enter (Fire) opens its editor.
        PageDriver.pointAt(page, PageDriver.formItem(page, TextInput.class, 0));
        enter(); // Fire on a page field opens its editor
        assertTrue("editor", Phone.waitFor(5000, new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof TextBox;
            }
        }));

        // The field starts as "apple". Adding " trees" and clearing the last letter gives "apple
        // tree".
        type(" trees");
        backspace();
        pcKey(KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED); // OK

        assertTrue(Phone.waitFor(5000, () -> Phone.isCanvasShown()));
        assertEquals("apple tree", field.getText());
        PageDriver.choose(page, PageDriver.formItem(page, TextItem.class, 0)); // Find
        // The form sends the space as %20.
        assertEquals("method=GET|query=q=apple%20tree|body=|", PageDriver.text(PageDriver.waitForPage("Echo")));
    }

    /** MicroEmulator's window sends ':' pressed as 58 and released as 59 (';'); the keys after it still work. */
    @Test
    public void keysGoOnAfterAShiftedCharacter() {
        UrlSearchScreen screen = newWindow();
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();

        Phone.ui(() -> display.keyPressed(':'));
        Phone.ui(() -> display.keyReleased(';'));
        type("a");

        assertEquals(":a", screen.inputField.getText());
    }

    /**
     * The keypad rules of a field (a fresh one takes the keypad until a letter key shows a full
     * keyboard): a digit key cycles through its letters and the letter is committed by another
     * key or after a second; '#' steps abc, Abc, ABC, 123, System (where a key opens the phone's
     * editor), abc (also with a letter pending); the clear key deletes the pending letter or the
     * one before the caret; a letter key switches to direct input, where digits are digits.
     */
    @Test
    public void keypadMultitapModeKeyAndClear() {
        UrlSearchScreen screen = newWindow();
        TextInput field = screen.inputField;

        // Three presses of '2' cycle a, b, c, and 'c' stays pending.
        Phone.keys("222");
        assertEquals("c", field.getText());
        assertTrue("pending letter", field.pendingChar == 'c');
        // Once 'c' is committed, the next '2' starts a new letter.
        assertTrue("committed after a second", committed(field));
        Phone.keys("2");
        assertEquals("ca", field.getText());
        Phone.keys("33");
        assertEquals("cae", field.getText()); // another key commits the pending letter
        // -8 is the clear key. It first removes the pending 'e'.
        Phone.key(-8);
        assertEquals("ca", field.getText()); // the pending letter
        Phone.key(-8);
        assertEquals("c", field.getText());

        // '4' gives 'g' in abc. '#' steps to Abc with 'g' pending, and "44" then gives the one
        // capital 'H'.
        Phone.keys("4#44");
        assertEquals("cgH", field.getText()); // Abc: one capital
        assertTrue(committed(field));
        Phone.keys("4");
        assertEquals("cgHg", field.getText()); // then abc again
        // From abc, three '#' step through Abc and ABC to 123, so 2 and 7 go in as digits.
        Phone.keys("###27");
        assertEquals("cgHg27", field.getText()); // 123
        // The '#' steps from 123 to System, where '5' opens the phone's editor instead of typing.
        // The text shows that '5' is not added.
        Phone.keys("#5"); // System: a key opens the phone's editor
        assertTrue("editor", Phone.waitFor(5000, () -> !Phone.isCanvasShown()));
        pcKey(KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED); // its Back
        assertTrue(Phone.waitFor(5000, () -> Phone.isCanvasShown()));
        // From System, '#' returns to abc, so '2' gives 'a'.
        Phone.keys("#2");
        assertEquals("cgHg27a", field.getText()); // abc again

        Phone.keys("h2");
        assertEquals("cgHg27ah2", field.getText()); // a letter key: a full keyboard, after the pending letter

        Phone.key(Phone.SOFT_RIGHT); // Cancel
        assertTrue(Phone.waitFor(5000, () -> !(Phone.screen() instanceof UrlSearchScreen)));
    }
}
