import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts MainMidlet in MicroEmulator's default device without a window, in this JVM and
 * class loader (so a test reads the program's own state), with record stores and the file system under
 * a home folder of the test's, and sends it keys.
 */
final class Phone {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private Phone() {
    }

    /** Starts the program; its record stores and files live under home. */
    static void start(File home) {
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        final EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        List args = new ArrayList();
        args.add("--rms");
        args.add("file");
        args.add("--usesystemclassloader");
        args.add("--impl");
        args.add("org.microemu.cldc.file.FileSystem");
        args.add("MainMidlet");
        Common emulator = new Common(context);
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    /** Presses and releases a key on the current screen, as the phone's keypad does. */
    static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        pause(150);
    }

    static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    /** Waits up to the given time for the condition; false if it never held. */
    static boolean waitFor(long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return true;
                }
            } catch (RuntimeException notYet) {
                // the program is still starting up
            }
            pause(100);
        }
        return condition.holds();
    }

    /** The screen the program shows now: the window manager's active screen when it is shown. */
    static Object screen() {
        Object shown = GameCanvas.getCurrentScreen();
        if (shown instanceof WindowManager) {
            return ((WindowManager) shown).activeScreen;
        }
        return shown;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Writes what the phone's display shows now to a PNG file (for a look while a test is written). */
    static void shot(File png) throws java.io.IOException {
        org.microemu.device.j2se.J2SEMutableImage image = (org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        javax.imageio.ImageIO.write((java.awt.image.RenderedImage) image.getImage(), "png", png);
    }

    static boolean isCanvasShown() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Canvas;
    }
}
