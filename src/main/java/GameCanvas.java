/*
 * Hosts the application's screens on a single full-screen MIDP canvas and routes painting, keys,
 * pointer events and commands to the active one. setScreen swaps screens. For canvas screens it
 * may animate through a TransitionView taken from the new or old screen's style, and it falls back
 * to a direct switch when memory runs out. Key codes are normalized to one set (up -1, down -2,
 * left -3, right -4, select -5, left soft -6, right soft -7, clear -8). Game actions, pointer
 * coordinates and painting are remapped for a rotation of 90, 180 or 270 degrees. All state lives
 * in static fields shared with the one instance, which getOrCreate must build before the static
 * size, rotation and scheduling methods are used.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements CommandListener {
    /**
     * The screen the rest of the code treats as current. It may be a TransitionView while an
     * animation runs, or a non-canvas Displayable.
     */
    private static VisibilityAware currentScreen;
    private static Display display;
    /**
     * Size in device orientation: applySize and getScreenWidth/getScreenHeight store the unswapped
     * dimensions here, while screenWidth/screenHeight hold the rotated ones.
     */
    private static int baseWidth;
    private static int baseHeight;
    /**
     * Off-screen image in rotated (logical) size. Only rotated painting uses it, and it is dropped
     * whenever the rotation changes.
     */
    private static Image rotationBuffer;
    /**
     * Logical width seen by screens; zero means not measured yet, and getScreenWidth then asks the
     * canvas.
     */
    private static int screenWidth;
    private static boolean transitionsEnabled = true;
    private static int rotation;
    /**
     * When set, menu commands go to this handler instead of the current BaseScreen. setScreen
     * clears it the next time a canvas screen is shown while visible.
     */
    private static CommandListener2 commandHandler;
    /**
     * Size reported by sizeChanged while the canvas was hidden, applied by showNotify.
     */
    private static int pendingWidth;
    private static int pendingHeight;
    private static int screenHeight;
    private static int lastKeyCode = 0;
    /**
     * Only MenuCommand instances are handled. The current screen is passed as the source, not the
     * Displayable the platform reports.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (!(command instanceof MenuCommand)) {
            return;
        } else {
            MenuCommand appCommand = (MenuCommand)command;
            if (commandHandler != null) {
                commandHandler.commandAction(appCommand, currentScreen);
            } else {
                if (gameScreen instanceof BaseScreen) {
                    ((BaseScreen)gameScreen).dispatchBackCommand(appCommand);
                }

            }
        }
    }

    /**
     * Cleared by a key press and set again by any key release, hideNotify or showNotify; while
     * false, further presses are dropped.
     */
    private static boolean keyReady = true;
    /**
     * The canvas that actually receives paint and input. During a transition both this and
     * currentScreen are the TransitionView; after switching to a non-canvas screen it is null.
     */
    protected static BaseCanvas gameScreen;
    private static boolean pendingResize = false;
    /**
     * False between pointerPressed and pointerReleased; key presses are ignored meanwhile.
     */
    private static boolean pointerReady = true;
    /**
     * Single Point reused by transformPoint, so each result must be read before the next call.
     */
    private static final Point pointBuffer = new Point();
    protected static int fullHeight;
    private static GameCanvas instance;

    /**
     * Reads the height before full-screen mode is switched on, so fullHeight keeps the
     * non-full-screen value.
     */
    private GameCanvas() {
        this.fullHeight = super.getHeight();
        super.setFullScreenMode(true);
    }

    /**
     * Only the first call binds the Display and publishes the instance to AppUtil; later calls
     * ignore the argument and return the same object.
     */
    public static GameCanvas getOrCreate(MIDlet midlet) {
        if (instance == null) {
            Display midletDisplay = Display.getDisplay(midlet);
            instance = new GameCanvas();
            display = midletDisplay;
            AppUtil.gameCanvas = instance;
            instance.applyRotation(0);
        }

        return instance;
    }

    public static VisibilityAware getCurrentScreen() {
        return currentScreen;
    }

    public final synchronized void setScreen(final VisibilityAware screen) {
        // Setting every bit of BaseScreen.dirtyFlags before any switch.
        BaseScreen.dirtyFlags = -1;
        // Re-selecting the current screen only repaints; no show or hide callbacks run.
        if (screen == currentScreen) {
            repaint();
            return;
        }
        if (screen != null && screen instanceof BaseCanvas) {
            // A ListScreen2 remembers the screen it was opened from, only the first time
            // (pendingAction still null). If a transition is current, its destination nextView is
            // stored rather than the transition itself.
            if (screen instanceof ListScreen2) {
                ListScreen2 childScreen = (ListScreen2)screen;
                if (currentScreen != screen && childScreen.pendingAction == null) {
                    VisibilityAware previousScreen;
                    if ((previousScreen = currentScreen) instanceof TransitionView) {
                        previousScreen = ((TransitionView)previousScreen).nextView;
                    }

                    childScreen.pendingAction = previousScreen;
                }
            }

            final BaseCanvas target = (BaseCanvas)screen;
            // A running transition is stopped and its view hidden. Because gameScreen is still
            // that TransitionView, the check below then skips starting a new animation and the
            // switch is direct.
            if (gameScreen instanceof TransitionView) {
                TransitionView runningTransition = (TransitionView)gameScreen;
                runningTransition.stop();
                if (runningTransition.currentView != null) {
                    runningTransition.currentView.hideScreen();
                }
            }

            TransitionView transition = null;
            if (transitionsEnabled && !(gameScreen instanceof TransitionView)) {
                try {
                    BaseScreen newStyled = null;
                    if (screen instanceof BaseScreen) {
                        newStyled = (BaseScreen)screen;
                    }

                    boolean forward = true;
                    BaseScreen oldStyled = null;
                    AttributeSet style = null;
                    // The new screen's style, if styled, supplies the transition under key 62 and
                    // the animation runs forward.
                    if (newStyled != null && newStyled.style != null && newStyled.styled) {
                        style = newStyled.style;
                        transition = (TransitionView)style.getObject(62);
                    }

                    VisibilityAware previous;
                    if ((previous = currentScreen) != null && previous instanceof TransitionView) {
                        previous = ((TransitionView)previous).nextView;
                    }

                    if (previous != null && previous instanceof BaseScreen) {
                        oldStyled = (BaseScreen)previous;
                        // The old screen's style is used when the new one gave none, or when
                        // leaving a ListScreen2 whose style has key 62. Either way forward becomes
                        // false; e.g. leaving a styled ListScreen2 plays its own transition in
                        // reverse.
                        if ((transition == null || oldStyled instanceof ListScreen2) && oldStyled.style != null && oldStyled.styled) {
                            if (transition == null || oldStyled.style.getObject(62) != null) {
                                style = oldStyled.style;
                                transition = (TransitionView)style.getObject(62);
                            }

                            forward = false;
                        }
                    }

                    if (transition != null) {
                        int width = screenWidth;
                        int height = screenHeight;
                        // Logical size not measured yet: getScreenWidth/getScreenHeight fill it
                        // from the canvas.
                        if (width == 0) {
                            width = getScreenWidth();
                            height = getScreenHeight();
                        }

                        // Current during start and restored to the previous screen if start runs
                        // out of memory; the error is rethrown so the outer handler performs a
                        // direct switch.
                        currentScreen = screen;

                        try {
                            AppUtil.transitionRunning = true;
                            transition.start(style, this, width, height, previous, screen, forward);
                        } catch (OutOfMemoryError error) {
                            if (transition != null) {
                                transition.stop();
                            }

                            System.gc();
                            currentScreen = previous;
                            throw error;
                        }

                        // From here the transition paints and takes input. Both real screens get
                        // their show and hide callbacks now, before the animation plays.
                        gameScreen = transition;
                        currentScreen = transition;
                        if (newStyled != null) {
                            newStyled.showScreen();
                        }

                        if (oldStyled != null) {
                            oldStyled.hideScreen();
                        }

                        transition.showScreen();
                        // A hidden canvas is made current; showNotify then calls showScreen on the
                        // transition and repaints follow.
                        if (!this.isShown()) {
                            display.setCurrent(this);
                            return;
                        }

                        repaint();
                        return;
                    }
                } catch (OutOfMemoryError error) {
                    if (transition != null) {
                        transition.stop();
                    }

                    System.gc();
                    // Not enough memory for the transition: switch to the screen directly
                    if (screen != currentScreen) {
                        if (screen instanceof ListScreen2) {
                            ListScreen2 childScreen = (ListScreen2)screen;
                            if (currentScreen != screen && childScreen.pendingAction == null) {
                                VisibilityAware previousScreen;
                                if ((previousScreen = currentScreen) instanceof TransitionView) {
                                    previousScreen = ((TransitionView)previousScreen).nextView;
                                }

                                childScreen.pendingAction = previousScreen;
                            }
                        }

                        if (gameScreen instanceof TransitionView) {
                            TransitionView runningTransition = (TransitionView)gameScreen;
                            runningTransition.stop();
                            if (runningTransition.currentView != null) {
                                runningTransition.currentView.hideScreen();
                            }
                        }

                        if (this.isShown()) {
                            if (commandHandler != null) {
                                commandHandler = null;
                                super.setFullScreenMode(true);
                            }

                            if (target != null) {
                                target.showScreen();
                            }
                        }

                        BaseCanvas oldScreen = gameScreen;
                        gameScreen = target;
                        currentScreen = screen;
                        if (oldScreen != null) {
                            oldScreen.hideScreen();
                        }

                        if (AppUtil.lastScreen != screen && !(screen instanceof BaseScreen)) {
                            AppUtil.lastScreen = null;
                        }

                        if (!this.isShown()) {
                            display.setCurrent(this);
                            return;
                        }
                    }

                    repaint();
                    return;
                } catch (Exception ignored) {
                }
            }

            // Direct switch, reached when transitions are off, one is already running, neither
            // style supplies one, or setup threw an ordinary exception. When hidden, showNotify
            // (run once setCurrent below makes the canvas visible) calls showScreen and
            // sizeChanged instead.
            if (this.isShown()) {
                if (commandHandler != null) {
                    commandHandler = null;
                    super.setFullScreenMode(true);
                }

                if (target != null) {
                    target.showScreen();
                }

                if (screenWidth != 0) {
                    screen.sizeChanged(screenWidth, screenHeight);
                }
            }

            // The new screen is shown before the old one is hidden.
            BaseCanvas oldScreen = gameScreen;
            gameScreen = target;
            currentScreen = screen;
            if (oldScreen != null) {
                oldScreen.hideScreen();
            }

            // AppUtil.lastScreen survives only if it is the new screen or the new screen is a
            // BaseScreen.
            if (AppUtil.lastScreen != screen && !(screen instanceof BaseScreen)) {
                AppUtil.lastScreen = null;
            }

            if (!this.isShown()) {
                display.setCurrent(this);
                return;
            }

            repaint();
            return;
        } else {
            // Non-canvas screen: the old canvas is hidden and gameScreen cleared, so this canvas
            // stops dispatching input. A null screen changes no state and is still passed to
            // setCurrent.
            if (screen != null) {
                if (gameScreen != null) {
                    gameScreen.hideScreen();
                    gameScreen = null;
                }

                currentScreen = screen;
            }

            display.setCurrent((Displayable)screen);
        }
    }

    /**
     * Runs the task on the UI event thread through Display.callSerially; getOrCreate must have set
     * display first.
     */
    public static void invokeLater(Runnable runnable) {
        display.callSerially(runnable);
    }

    /**
     * Example: key map "ab\rxy" turns 'b' (index 1 in "ab") into 'y'. The result is -1 when there
     * is no map, no '\r', or the character is not listed.
     */
    public static int mapKeyChar(int keyChar) {
        String keyMap;
        if ((keyMap = AppUtil.getKeyMap()) == null) {
            return -1;
        } else {
            int separator;
            // The key map holds the source characters and their replacements separated by '\r'
            if ((separator = keyMap.indexOf('\r')) < 0) {
                return -1;
            } else {
                String sourceChars = keyMap.substring(0, separator);
                String targetChars = keyMap.substring(separator + 1);
                int index = sourceChars.indexOf(keyChar);
                if (index == -1) {
                    return -1;
                } else {
                    return targetChars.charAt(index);
                }
            }
        }
    }

    /**
     * Checks run in order: character ranges, then the platform key name, then the platform game
     * action, then raw vendor code lists. The first match wins, and unknown codes are returned
     * unchanged. Before getOrCreate, every code passes through untouched.
     */
    public static int normalizeKeyCode(int keyCode) {
        if (instance == null) {
            return keyCode;
        }
        // Ideographic space and full stop
        if (keyCode == 12288) {
            return 32;
        }
        if (keyCode == 12290) {
            return 46;
        }
        // Full-width forms to ASCII
        if (keyCode > 65281 && keyCode < 65374) {
            return keyCode - 65248;
        }
        // Printable ASCII is returned here, so those codes never reach the name or vendor checks
        // below.
        if (keyCode >= 32 && keyCode < 127) {
            return keyCode;
        }

        String keyName = null;
        // getKeyName may throw for codes the platform does not know; the name then stays null and
        // only the game-action and code lists apply.
        try {
            keyName = instance.getKeyName(keyCode);
        } catch (Exception ignored) {
        }

        if (keyName != null) {
            String name = keyName.toLowerCase();
            // Platform type 3 uses -14 and -13 as left and right soft keys; platform type 5
            // (below) swaps -7 and -6.
            if (AppUtil.getPlatformType() == 3) {
                if (keyCode == -14) {
                    return -6;
                }
                if (keyCode == -13) {
                    return -7;
                }
            }
            if (name.equals("sk2(left)")) {
                return -6;
            }
            if (name.equals("sk1(right)")) {
                return -7;
            }
            if (AppUtil.getPlatformType() == 5 && keyCode == -7) {
                return -6;
            }
            if (AppUtil.getPlatformType() == 5 && keyCode == -6) {
                return -7;
            }
            if (keyCode == 105) {
                return -6;
            }
            // Example: "soft 2" ends with '2' and becomes the right soft key -7; "left soft"
            // starts with "left" and becomes -6.
            if (name.indexOf("soft") >= 0) {
                if (name.charAt(name.length() - 1) == '1' || name.startsWith("left")) {
                    return -6;
                }
                if (name.charAt(name.length() - 1) == '2' || name.charAt(name.length() - 1) == '4' || name.startsWith("right")) {
                    return -7;
                }
            }
            if (name.equals("clear") || name.startsWith("back") || name.equals("delete")) {
                return -8;
            }
            // Stripping "navi-" or " arrow" lets "navi-up" and "up arrow" both match "up" below.
            if (name.startsWith("navi-")) {
                name = name.substring("navi-".length());
            } else if (name.endsWith(" arrow")) {
                name = name.substring(0, name.length() - " arrow".length());
            }
            if (name.equals("select") || name.equals("ok") || name.equals("send") || name.equals("fire") || name.equals("start")
                    || name.equals("enter")) {
                return -5;
            }
            if (name.equals("up")) {
                return -1;
            }
            if (name.equals("down")) {
                return -2;
            }
            if (name.equals("left") || name.equals("sideup")) {
                return -3;
            }
            if (name.equals("right") || name.equals("sidedown")) {
                return -4;
            }
            if (AppUtil.getPlatformType() == 7) {
                // Letter keys used as the numeric keypad '1'..'9'
                int index;
                // Example: name "s" is at index 4, giving 53, the character '5'.
                if ((index = "wersdfzxc".indexOf(name)) >= 0) {
                    return index + 49;
                }
                if (keyCode == 137) {
                    return 48;
                }
            }
            if (name.equals("q") || name.equals("w")) {
                return -6;
            }
            if (name.equals("o") || name.equals("p")) {
                return -7;
            }
            if (name.equals("escape")) {
                return -5;
            }
        }

        int action = 0;
        try {
            // platformGameAction asks Canvas directly, bypassing this class's override and its
            // rotation remap. 1, 6, 2, 5 and 8 are the MIDP UP, DOWN, LEFT, RIGHT and FIRE
            // constants.
            action = instance.platformGameAction(keyCode);
        } catch (Exception ignored) {
        }

        if (1 == action) {
            return -1;
        }
        if (6 == action) {
            return -2;
        }
        if (2 == action) {
            return -3;
        }
        if (5 == action) {
            return -4;
        }
        if (8 == action) {
            return -5;
        }
        // On these platforms -11 and -22 are mapped to 0 before the lists below would turn them
        // into clear or right soft key.
        if (keyCode == -11 && AppUtil.getPlatformType() == 0) {
            return 0;
        }
        if (keyCode == -22 && AppUtil.getPlatformType() == 2) {
            return 0;
        }

        // Vendor specific key codes: left soft key, right soft key, select and clear
        if (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == 65 || keyCode == 66 || keyCode == -202
                || keyCode == 113 || keyCode == 57345) {
            return -6;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 67 || keyCode == 68 || keyCode == 106
                || keyCode == -203 || keyCode == 112 || keyCode == 57346) {
            return -7;
        }
        if (keyCode == -5 || keyCode == -10 || keyCode == -20 || keyCode == 20 || keyCode == 23 || keyCode == -14
                || keyCode == -26 || keyCode == -200 || keyCode == 13) {
            return -5;
        }
        if (keyCode == -8 || keyCode == 8 || keyCode == -11 || keyCode == -16 || keyCode == -19 || keyCode == -204) {
            return -8;
        }
        return keyCode;
    }

    /**
     * Expects a normalized code: true only for -6, and never when the game action is a direction.
     * isRightSoftKey does the same for -7.
     */
    public static boolean isLeftSoftKey(int keyCode, int gameAction) {
        if (gameAction != 2 && gameAction != 5 && gameAction != 1 && gameAction != 6) {
            if (keyCode == -6) {
                return true;
            }
        }

        return false;
    }

    public static boolean isRightSoftKey(int keyCode, int gameAction) {
        if (gameAction != 2 && gameAction != 5 && gameAction != 1 && gameAction != 6) {
            if (keyCode == -7) {
                return true;
            }
        }

        return false;
    }

    public static boolean isSoftKey(int keyCode, int gameAction) {
        if (isLeftSoftKey(keyCode, gameAction)) {
            return true;
        } else {
            return isRightSoftKey(keyCode, gameAction);
        }
    }

    /**
     * Printable characters never count as game actions, so typing letters does not move a
     * selection. Normalized codes map directly to MIDP constants; other codes ask the platform,
     * except the soft keys -6 and -7, which stay 0.
     */
    public final int getGameAction(int keyCode) {
        if (keyCode >= 32 && keyCode < 127) {
            return 0;
        }

        int action;
        if (-1 == keyCode) {
            action = 1;
        } else if (-2 == keyCode) {
            action = 6;
        } else if (-3 == keyCode) {
            action = 2;
        } else if (-4 == keyCode) {
            action = 5;
        } else if (-5 == keyCode) {
            action = 8;
        } else {
            action = 0;
        }

        if (action == 0 && keyCode != -6 && keyCode != -7) {
            try {
                action = super.getGameAction(keyCode);
            } catch (Exception e) {
                action = 0;
            }
        }

        if (action == 8 && (isLeftSoftKey(keyCode, action) || isRightSoftKey(keyCode, action))) {
            action = 0;
        }

        // Remap the directions to match the screen rotation
        if (rotation == 90) {
            switch (action) {
                case 1:
                    action = 2;
                    break;
                case 2:
                    action = 6;
                    break;
                case 5:
                    action = 1;
                    break;
                case 6:
                    action = 5;
                    break;
                default:
                    break;
            }
        } else if (rotation == 180) {
            switch (action) {
                case 1:
                    action = 6;
                    break;
                case 2:
                    action = 5;
                    break;
                case 5:
                    action = 2;
                    break;
                case 6:
                    action = 1;
                    break;
                default:
                    break;
            }
        } else if (rotation == 270) {
            switch (action) {
                case 1:
                    action = 5;
                    break;
                case 2:
                    action = 1;
                    break;
                case 5:
                    action = 6;
                    break;
                case 6:
                    action = 2;
                    break;
                default:
                    break;
            }
        }

        return action;
    }

    protected final void paint(Graphics graphics) {
        if (gameScreen != null) {
            Graphics screenGraphics = null;
            int clipX = 0;
            int clipY = 0;
            int regionX = 0;
            int regionY = 0;
            int regionWidth = 0;
            int regionHeight = 0;
            // Rotated painting: the screen draws into rotationBuffer in logical coordinates, and
            // only the region matching the device clip is copied back rotated.
            if (rotation != 0) {
                if (AppUtil.forceRepaint) {
                    BaseScreen.dirtyFlags = -1;
                }

                Image buffer = rotationBuffer;
                // The buffer follows the logical size and is recreated when that size changes.
                if (buffer == null || buffer.getWidth() != getScreenWidth() || buffer.getHeight() != getScreenHeight()) {
                    buffer = rotationBuffer = Image.createImage(getScreenWidth(), getScreenHeight());
                }

                clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int height = baseHeight;
                int width = baseWidth;
                // Example at 90 degrees with device 240x320 (logical 320x240): a device clip of
                // x=200, width 40, full height maps to buffer region x=0, y=240-(200+40)=0, width
                // 320, height 40.
                if (rotation == 90) {
                    regionX = clipY;
                    regionY = width - (clipX + clipWidth);
                    regionWidth = clipHeight;
                    regionHeight = clipWidth;
                } else if (rotation == 180) {
                    regionX = width - (clipX + clipWidth);
                    regionY = height - (clipY + clipHeight);
                    regionWidth = clipWidth;
                    regionHeight = clipHeight;
                } else if (rotation == 270) {
                    regionX = height - (clipY + clipHeight);
                    regionY = clipX;
                    regionWidth = clipHeight;
                    regionHeight = clipWidth;
                }

                // A negative y offset is clamped to zero.
                if (regionY < 0) {
                    regionY = 0;
                }

                // Paint into the off-screen buffer, then copy it rotated onto the screen
                screenGraphics = graphics;
                graphics = buffer.getGraphics();
                graphics.setClip(regionX, regionY, regionWidth, regionHeight);
            }

            // gameScreen always paints in logical coordinates, either straight to the device or
            // into the buffer with the clip set above.
            gameScreen.paint(graphics);
            Image buffer;
            if (screenGraphics != null && (buffer = rotationBuffer) != null) {
                // Sprite transforms: 5 = ROT90, 3 = ROT180, 6 = ROT270; anchor 20 = TOP | LEFT
                if (rotation == 90) {
                    screenGraphics.drawRegion(buffer, regionX, regionY, regionWidth, regionHeight, 5, clipX, clipY, 20);
                } else if (rotation == 180) {
                    screenGraphics.drawRegion(buffer, regionX, regionY, regionWidth, regionHeight, 3, clipX, clipY, 20);
                } else if (rotation == 270) {
                    screenGraphics.drawRegion(buffer, regionX, regionY, regionWidth, regionHeight, 6, clipX, clipY, 20);
                } else {
                    screenGraphics.drawRegion(buffer, regionX, regionY, regionWidth, regionHeight, 0, clipX, clipY, 20);
                }
            }

        }

        // When AppUtil asks for it, the buffer is dropped after each paint and rebuilt on the next
        // rotated paint.
        if (AppUtil.shouldResetBuffer()) {
            rotationBuffer = null;
        }
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    public static void setFullScreen(boolean fullScreen) {
        instance.setFullScreenMode(true);
    }

    /**
     * Registers this canvas as the listener so platform commands reach the handler through
     * commandAction.
     */
    public final void setCommandHandler(CommandListener2 handler) {
        commandHandler = handler;
        super.setCommandListener(this);
    }

    /**
     * Reopening both input gates means a press cut off by hiding cannot block input once the
     * canvas returns.
     */
    protected final void hideNotify() {
        keyReady = true;
        pointerReady = true;
        if (gameScreen != null) {
            gameScreen.dismiss();
        }
    }

    protected final void showNotify() {
        keyReady = true;
        pointerReady = true;
        // A size change received while hidden is applied before the screen is shown.
        if (pendingResize) {
            pendingResize = false;
            this.applySize(pendingWidth, pendingHeight, false);
        }

        if (this.fullHeight == 0) {
            this.fullHeight = this.getHeight();
        }

        this.setFullScreenMode(true);
        boolean loopCreated = false;
        // The shared AnimationLoop is created and started by the first showNotify only.
        if (AppUtil.animationLoop == null) {
            AppUtil.animationLoop = new AnimationLoop();
            loopCreated = true;
        }

        // Called for their side effect: they measure and cache the sizes if still zero.
        getScreenWidth();
        getScreenHeight();
        if (gameScreen != null) {
            gameScreen.showScreen();
            if (screenWidth != 0) {
                gameScreen.sizeChanged(screenWidth, screenHeight);
            }
        }

        if (loopCreated) {
            AppUtil.animationLoop.start();
        }
    }

    /**
     * A new press is taken only after the last press was released and no pointer is down. Repeats
     * are not blocked. Any release unblocks it (the emulator releases a shifted character under
     * its unshifted code), and only the release of the same key is passed on.
     */
    protected final void keyPressed(int keyCode) {
        if (keyReady && pointerReady) {
            keyReady = false;
            // Remembered so keyReleased forwards only the release of this same key.
            lastKeyCode = keyCode;
            if (gameScreen != null) {
                gameScreen.dispatchKeyPressed(keyCode);
            }

        }
    }

    /**
     * Repeats bypass both input gates and always reach the screen.
     */
    protected final void keyRepeated(int keyCode) {
        if (gameScreen != null) {
            gameScreen.dispatchKeyRepeated(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        keyReady = true;
        if (lastKeyCode == keyCode) {
            // While AppUtil.keyLocked is set the release is swallowed, though keyReady was already
            // reset above.
            if (AppUtil.keyLocked) {
                return;
            }

            if (gameScreen != null) {
                gameScreen.dispatchKeyReleased(keyCode);
            }

        }
    }

    protected final void pointerPressed(int x, int y) {
        // Blocks key presses until the pointer is released.
        pointerReady = false;
        if (gameScreen != null) {
            Point point = transformPoint(x, y);
            x = point.xCoord;
            y = point.yCoord;
            gameScreen.pointerPressed(x, y);
        }
    }

    protected final void pointerReleased(int x, int y) {
        pointerReady = true;
        if (gameScreen != null) {
            Point point = transformPoint(x, y);
            x = point.xCoord;
            y = point.yCoord;
            gameScreen.dispatchPointerReleased(x, y);
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (gameScreen != null) {
            Point point = transformPoint(x, y);
            x = point.xCoord;
            y = point.yCoord;
            gameScreen.pointerDragged(x, y);
        }
    }

    /**
     * Maps device coordinates to logical ones, the inverse of the rotation used in paint. Example
     * at 90 degrees with logical height 240: device (200, 50) becomes (50, 40). The shared
     * pointBuffer is returned.
     */
    private static Point transformPoint(int x, int y) {
        if (rotation != 0) {
            int height = screenHeight;
            int width = screenWidth;
            if (rotation == 90) {
                int oldX = x;
                x = y;
                y = height - oldX;
            } else if (rotation == 180) {
                x = width - x;
                y = height - y;
            } else if (rotation == 270) {
                int oldX = x;
                x = width - y;
                y = oldX;
            }
        }

        Point point = pointBuffer;
        point.xCoord = x;
        point.yCoord = y;
        return pointBuffer;
    }

    public final void sizeChanged(int width, int height) {
        if (!this.isShown()) {
            pendingResize = true;
            pendingWidth = width;
            pendingHeight = height;
        } else {
            this.applySize(width, height, false);
        }
    }

    /**
     * width and height are in device orientation unless alreadyRotated is true. For 90 and 270
     * they are swapped into logical size, while base keeps the device size. Example: device
     * 240x320 at 90 degrees gives screen 320x240 and base 240x320.
     */
    private void applySize(int width, int height, boolean alreadyRotated) {
        if (!alreadyRotated && (rotation == 90 || rotation == 270)) {
            int oldWidth = width;
            width = height;
            height = oldWidth;
        }

        if (rotation == 90 || rotation == 270) {
            baseWidth = height;
            baseHeight = width;
        } else {
            baseWidth = width;
            baseHeight = height;
        }

        screenWidth = width;
        screenHeight = height;
        if (gameScreen != null) {
            gameScreen.sizeChanged(screenWidth, screenHeight);
        }

        this.repaint();
    }

    /**
     * Measured lazily when zero. Example at 90 degrees on a 240x320 device: baseHeight=320,
     * screenHeight=240, taken from the canvas width.
     */
    public static int getScreenHeight() {
        int height = screenHeight;
        if (height == 0 || baseHeight == 0) {
            screenHeight = height = instance.getHeight();
            baseHeight = height;
            if (rotation == 90 || rotation == 270) {
                screenHeight = height = instance.getWidth();
            }
        }

        return height;
    }

    public static int getScreenWidth() {
        int width = screenWidth;
        if (width == 0 || baseWidth == 0) {
            screenWidth = width = instance.getWidth();
            baseWidth = width;
            if (rotation == 90 || rotation == 270) {
                screenWidth = width = instance.getHeight();
            }
        }

        return width;
    }

    /**
     * Needs the instance from getOrCreate.
     */
    public static void setRotation(int degrees) {
        instance.applyRotation(degrees);
    }

    public static int getRotation() {
        return rotation;
    }

    private void applyRotation(int degrees) {
        if (degrees != rotation) {
            int oldRotation = rotation;
            rotation = degrees;
            rotationBuffer = null;
            // Sizes are recomputed only when a size is known and the turn is not a half turn.
            // Example: 0 to 90 with base 240x320 calls applySize(320, 240, true). For 90 to 270,
            // (90+180)%360 equals 270, so the logical size stays the same and only the buffer is
            // dropped.
            if (baseWidth > 0 && (oldRotation + 180) % 360 != degrees) {
                if (degrees != 90 && degrees != 270) {
                    this.applySize(baseWidth, baseHeight, true);
                } else {
                    this.applySize(baseHeight, baseWidth, true);
                }
            }

            if (this.isShown()) {
                this.repaint();
            }

        }
    }

    public final void requestRepaint() {
        this.repaint();
    }

    /**
     * Returns the platform's raw game action, without the ASCII filter and rotation remap of the
     * override.
     */
    private int platformGameAction(int keyCode) {
        return super.getGameAction(keyCode);
    }

    /**
     * Sends the key as if it had been pressed and released on the keypad.
     */
    public final void sendKey(int keyCode) {
        // Both calls pass the normal gates: if a key is already held, the press is dropped, but
        // the release still reopens input.
        this.keyPressed(keyCode);
        this.keyReleased(keyCode);
    }
}
