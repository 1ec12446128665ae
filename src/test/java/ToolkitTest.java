import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UI toolkit as the start page uses it: a list whose focus moves below the window scrolls,
 * and the screen is painted again with the list moved.
 */
public class ToolkitTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        JobSteps.startToStartPage(Files.createTempDirectory("toolkit").toFile());
    }

    @Test
    public void theStartPagePaintsItsListScrolledToTheFocus() {
        assertTrue(Phone.waitFor(10000, () -> Phone.screen() instanceof BrowserPage2));
        Container list = BookmarkStore.bookmarkList;
        // Down is pressed at most 12 times until the fifth bookmark (index 4) is selected.
        for (int i = 0; i < 12 && list.selectedIndex != 4; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(4, list.selectedIndex);
        // The pause lets the screen settle before the reference rows are read.
        Phone.pause(800);
        // The list's top stays the reference line. The same 16 rows are read before and after the
        // move, so a scroll changes them.
        int top = AppUtil.startScreen.menu.y;
        int[] before = pixels(top);
        Phone.key(Phone.DOWN); // the sixth bookmark lies partly below the window
        Phone.pause(1000);
        assertFalse("the list moved up on the screen", java.util.Arrays.equals(before, pixels(top)));
    }

    /** The screen's pixels in the 16 rows from y = top. */
    private static int[] pixels(int top) {
        java.awt.image.BufferedImage image = Phone.display();
        return image.getRGB(0, top, image.getWidth(), 16, null, 0, image.getWidth());
    }
}
