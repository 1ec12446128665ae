import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The theme (normal / night) as the user switches it: Set > Theme opens SettingsScreen2, moving to
 * "Night mode" previews it and Save keeps it; the screens are then painted in the night colours
 * of the style table.
 */
public class ThemeTest {

    @BeforeClass
    public static void startThePhone() throws Exception {
        JobSteps.startToStartPage(Files.createTempDirectory("theme").toFile());
    }

    @Test
    public void nightModeRepaintsTheScreensInDarkColours() throws Exception {
        // Set > Theme, as the Options menu's command does
        Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.themeCommand, AppUtil.windowManager.activeScreen));
        assertTrue(Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof SettingsScreen2 && brightShare(150, 100, 200) > 90;
            }
        }));

        // moving to "Night mode" previews it at once
        Phone.key(Phone.DOWN);
        assertTrue("the theme screen is painted dark", Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return brightShare(150, 100, 200) < 10;
            }
        }));

        // Save keeps it and goes back to the start page, which is painted dark too
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof BrowserPage2 && brightShare(165, 60, 200) < 10;
            }
        }));
        assertEquals(1, AppUtil.theme);
    }

    /** Percentage of the display's pixels at column x, rows top..bottom, that are light. */
    static int brightShare(int x, int top, int bottom) {
        BufferedImage image = (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        int bright = 0;
        for (int y = top; y < bottom; y++) {
            int rgb = image.getRGB(x, y);
            int sum = ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
            if (sum > 3 * 160) {
                bright++;
            }
        }
        return bright * 100 / (bottom - top);
    }
}
