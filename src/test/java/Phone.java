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
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.UIFactory;

/**
 * Test helper: starts MainMidlet in MicroEmulator's default device without a window, in this JVM and
 * class loader (so a test reads the program's own state), with record stores and the file system under
 * a home folder of the test's, and sends it keys.
 */
final class Phone {
    /**
     * Negative codes are the soft and navigation keys; digits are sent as their characters, as
     * keys() does.
     */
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
        // Set before the emulator below is created, so its record stores and files end up under
        // home.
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
                // Resources come through the running MIDlet's class, so the program's own files
                // are found.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        List args = new ArrayList();
        args.add("--rms");
        args.add("file");
        // Keeps the program in this class loader, so the tests read the same static fields the
        // program uses.
        args.add("--usesystemclassloader");
        args.add("--impl");
        args.add("org.microemu.cldc.file.FileSystem");
        args.add("MainMidlet");
        Common emulator = new Common(context);
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                Device.class);
        emulator.initMIDlet(true);
    }

    /** Presses and releases a key on the current screen, on the phone's event thread as the keypad does. */
    static void key(final int code) {
        // Fetched once, so the press and the release go to the same display.
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Press and release are separate calls, so the release only comes after the press has been
        // handled.
        ui(new Runnable() {
            public void run() {
                display.keyPressed(code);
            }
        });
        ui(new Runnable() {
            public void run() {
                display.keyReleased(code);
            }
        });
        // Gives the program time to act on the key before the test looks.
        pause(150);
    }

    /**
     * Runs a call into the program on the phone's event thread, where keys and paints run, and waits
     * for it; what it throws is thrown here. (Called from the test's own thread instead, the program's
     * screens would be changed while the event thread paints them.)
     */
    static void ui(final Runnable call) {
        final Throwable[] thrown = new Throwable[1];
        // Arrays so the queued call can write back. done is also the lock the caller waits on.
        final boolean[] done = new boolean[1];
        // Must not be called on the event thread itself: the queued call could not run until this
        // wait ended, so that call would time out after 20 s.
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    call.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 20000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    // Wakes every 100 ms to check the time limit as well as done.
                    done.wait(100);
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and this returns without waiting for the
                    // call or rethrowing what it threw.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        if (!done[0]) {
            // After 20 s. The call may still run later.
            throw new IllegalStateException("the phone's event thread did not run the call");
        }
        if (thrown[0] instanceof RuntimeException) {
            throw (RuntimeException) thrown[0];
        }
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        }
        if (thrown[0] != null) {
            // A checked exception is wrapped, since run() cannot throw it.
            throw new IllegalStateException(thrown[0]);
        }
    }

    /** Taps the phone's screen at (x, y): pressed and released, on the event thread as the screen does. */
    static void tap(final int x, final int y) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        ui(() -> display.pointerPressed(x, y));
        ui(() -> display.pointerReleased(x, y));
        pause(150);
    }

    static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // A char is widened to its code, so '9' sends the key code 57.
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
        // One last check after the time is up; what it throws is not caught.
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

    /**
     * MicroEmulator's default device, with one mend of MicroEmulator's own: its event dispatcher clears
     * the scheduled paint under another lock than the one put() reads it under, so a repaint asked for
     * from a second thread at that moment throws a NullPointerException in that thread (seen killing the
     * splash thread). Here put() asks again, which then schedules a new paint.
     */
    public static class Device extends J2SEDevice {
        private UIFactory factory;

        public UIFactory getUIFactory() {
            // Made once and then reused for every display.
            if (factory == null) {
                final UIFactory plain = super.getUIFactory();
                factory = new UIFactory() {
                    public EventDispatcher createEventDispatcher(javax.microedition.lcdui.Display display) {
                        EventDispatcher dispatcher = new EventDispatcher() {
                            public void put(Event event) {
                                try {
                                    super.put(event);
                                } catch (NullPointerException race) {
                                    // Only one retry; a second NullPointerException goes on to the
                                    // caller.
                                    super.put(event);
                                }
                            }
                        };
                        Thread thread = new Thread(dispatcher, "event-thread");
                        // A daemon thread, so it does not keep the JVM alive once the tests end.
                        thread.setDaemon(true);
                        thread.start();
                        return dispatcher;
                    }

                    public org.microemu.device.ui.AlertUI createAlertUI(javax.microedition.lcdui.Alert alert) {
                        // Everything except the event dispatcher comes from the default factory
                        // unchanged.
                        return plain.createAlertUI(alert);
                    }

                    public org.microemu.device.ui.CanvasUI createCanvasUI(Canvas canvas) {
                        return plain.createCanvasUI(canvas);
                    }

                    public org.microemu.device.ui.CommandUI createCommandUI(javax.microedition.lcdui.Command command) {
                        return plain.createCommandUI(command);
                    }

                    public org.microemu.device.ui.FormUI createFormUI(javax.microedition.lcdui.Form form) {
                        return plain.createFormUI(form);
                    }

                    public org.microemu.device.ui.ListUI createListUI(javax.microedition.lcdui.List list) {
                        return plain.createListUI(list);
                    }

                    public org.microemu.device.ui.TextBoxUI createTextBoxUI(javax.microedition.lcdui.TextBox box) {
                        return plain.createTextBoxUI(box);
                    }
                };
            }
            return factory;
        }
    }

    interface Condition {
        boolean holds();
    }

    /** What the phone's display shows now. */
    static java.awt.image.BufferedImage display() {
        // The cast holds only for the J2SE device this class starts.
        return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    static boolean isCanvasShown() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Canvas;
    }
}
