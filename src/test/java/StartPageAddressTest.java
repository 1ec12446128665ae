import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start page's address row: Fire on "Enter URL" grows the entry into the editable address
 * field, focused, with the soft keys Go (the centre key, which Fire presses) and Back; an empty
 * address is refused with its message and Back gives the row back (TypingTest types an address
 * there and Go loads it).
 */
public class StartPageAddressTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        PageDriver.startToStartPage();
    }

    @Test
    public void emptyAddressIsRefusedAndBackGivesTheRowBack() {
        final BrowserPage2 start = AppUtil.startScreen;
        // Up is pressed at most 8 times until the upper area has the focus. The cap stops a focus
        // that never arrives from looping forever, and the text check below then fails instead.
        for (int i = 0; i < 8 && !start.isUpperFocused(); i++) {
            Phone.key(Phone.UP);
        }
        assertEquals("Enter URL", ((AnimatedImageItem) start.mainList.focusedItem).getText());
        Phone.key(Phone.FIRE);
        // Polled for up to 5 seconds, because the field may take row 0 and the focus only after
        // the key call returns.
        assertTrue("field shown", Phone.waitFor(5000, () -> start.mainList.getItem(0) == start.urlField && start.urlField.focused));
        assertEquals("", start.urlField.getText());

        // On the empty field, Fire presses Go.
        Phone.key(Phone.FIRE);

        SearchShareSteps.waitForToast("URL is empty, please re-enter!");
        assertSame(start, Phone.screen());
        assertSame(start.urlField, start.mainList.getItem(0));
        assertEquals("Back", start.getMainItem().getRightCommand().getLabel());

        // The right soft key is Back here, as asserted just above.
        Phone.key(Phone.SOFT_RIGHT);

        assertFalse(AppUtil.menuMode);
        assertEquals("Enter URL", ((AnimatedImageItem) start.mainList.getItem(0)).getText());
    }
}
