/*
 * Animates a switch between two screens. start renders each screen into an offscreen image, and
 * the two images are then slid over one another. paint draws both images at positions taken from
 * slideOffset or slideOffsetX and schedules run through GameCanvas.invokeLater. run moves the
 * offset one step and requests another repaint until the slide ends; it then drops the images and
 * passes nextView to the canvas with setScreen. Key and pointer events during the slide go to the
 * incoming view, and copyFrame re-renders its image so the slide shows their effect. start must
 * run before paint, which draws nothing while toImage is null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TransitionView extends BaseCanvas implements Runnable {

    /**
     * Provides the UI for animation during slide in /slide out of anyone of the views.
     *
     */

    private GameCanvas canvas;
    /**
     * The incoming view, which receives forwarded input; run sets it to null when the slide ends.
     */
    protected BaseCanvas currentView;
    private Image fromImage;
    private Image toImage;
    private int[] rgbBuffer;

    // Width and height of view
    private int viewWidth;
    private int viewHeight;

    //View which will be show up when the transition is done
    protected VisibilityAware nextView;

    /**
     * True for forward navigation; when false, paint swaps the two images and their offsets.
     */
    private boolean forward;
    /**
     * Screen position of each rendered image, set by renderView so the captured region lines up
     * with where the screen itself would draw it.
     */
    private int fromOffsetX;
    private int fromOffsetY;
    private int toOffsetX;
    private int toOffsetY;
    /**
     * Set in the constructor; the animated-style paths in start, renderView and copyFrame all
     * check it.
     */
    private boolean enabled;
    /**
     * Set by stop; run then ends the slide without repainting or calling setScreen.
     */
    private boolean cancelled = false;

    /**
     * Horizontal offset used by TRANSITION_LEFT; slideOffset is the vertical offset for
     * TRANSITION_DOWN and TRANSITION_UP.
     */
    private int slideOffsetX;
    private int slideOffset;

    /* Direction of the transition effect */
    private int direction;

    private static final int TRANSITION_DOWN = 1;
    private static final int TRANSITION_UP = 2;
    private static final int TRANSITION_LEFT = 3;

    // Style attribute keys
    private static final int ANIM_DIRECTION_ATTR = 1002;
    /**
     * Style key of a Boolean. When it is true, a screen is captured as its menu area plus borders
     * and content item, rather than by a full canvas paint.
     */
    private static final int ANIM_TRANSITION_ATTR = 116;

    /*
     * 
     * A public constructor for our slide in and slide out animation
     */
    public TransitionView() {
        super();

        showDisplay();
        enabled = true;

    }

    /*
     * 
     * Launch the transition effect on the display
     */
    protected final void start(AttributeSet attrSet, GameCanvas container,
                    int width, int height, VisibilityAware from,
                    VisibilityAware to, boolean forward) {

        // Clears a cancel left from an earlier slide so this one can finish normally.
        cancelled = false;

        Integer transitionDirection =
                        attrSet.getInteger(ANIM_DIRECTION_ATTR);
        // Without this attribute the previous direction is kept. Before any is set it is 0, which
        // matches no case, so paint draws nothing and the first run ends the slide at once.
        if (transitionDirection != null) {
            this.direction = transitionDirection.intValue();
        }

        // Store the various attributes locally
        viewWidth = width;
        viewHeight = height;
        canvas = container;
        // The cast requires the incoming view to be a BaseCanvas.
        currentView = (BaseCanvas) to;
        nextView = to;

        BaseScreen oldDocument =
                        (BaseScreen) (from instanceof BaseScreen ? (BaseScreen) from
                                : null);
        BaseScreen newDocument =
                        (BaseScreen) (to instanceof BaseScreen ? (BaseScreen) to
                                : null);

       
        Image image1;
        Image image2;

        // Both views are rendered before the start offset is chosen; each renderView call also
        // sets fromOffsetX/Y or toOffsetX/Y.
        try {
            image1 =
                            renderView(from, newDocument, oldDocument, width,
                                            height);
            image2 =
                            renderView(to, newDocument, oldDocument, width,
                                            height);
        } catch (OutOfMemoryError e) {
            throw e;
        }

        // Add dimming and background images to the new and old rendered images
        if (enabled) {
            // If the incoming screen uses the animated style, its dimmer and background are
            // painted over the outgoing image, so the old screen appears dimmed beneath the new
            // one.
            if (oldDocument != null && newDocument != null
                            && newDocument.menu != null
                            && newDocument.style != null && image1 != null) {
                Boolean anim =
                                newDocument.style
                                                .getBoolean(ANIM_TRANSITION_ATTR);
                if (anim != null && anim.booleanValue()) {
                    Graphics graphics = image1.getGraphics();
                    if (newDocument.dimmer != null) {
                        newDocument.dimmer.paint(0, 0, width, height,
                                        new ScaledGraphics(graphics));
                    }
                    newDocument.paintBackground(graphics);
                }
            }

            // In the same way, the outgoing screen's dimmer is painted on the incoming image, down
            // to the bottom of the incoming screen's area (viewY plus height).
            if (oldDocument != null && newDocument != null
                            && oldDocument.menu != null
                            && oldDocument.style != null && image2 != null) {
                Boolean anim =
                                oldDocument.style
                                                .getBoolean(ANIM_TRANSITION_ATTR);
                if (anim != null && anim.booleanValue()) {
                    Graphics graphics = image2.getGraphics();
                    if (oldDocument.dimmer != null) {
                        oldDocument.dimmer.paint(0, 0, width,
                                        newDocument.viewY
                                                        + newDocument.height,
                                        new ScaledGraphics(graphics));
                    }

                }
            }
        }

        // Copy the new and old rendered images
        if (image1 != null) {
            // A null render keeps the previous image.
            fromImage = image1;
        }

        if (image2 != null) {
            toImage = image2;
        }

         this.forward = forward;

        // Set the starting value of the slide offset, which decides the start
        // point when the transition animation is started.
        switch (direction) {
        // Forward example with viewHeight 320: slideOffset starts at 320, so paint draws the
        // incoming image 320 pixels above its place, and run brings the offset down to 0.
        case TRANSITION_DOWN:
            // The starting point will be at the top of the view for forward
            // transition and at the end of the view for backward transition
            slideOffset = this.forward ? viewHeight : 0;
            break;

        // Forward, an offset of 0 draws the incoming image at toOffsetY + viewHeight, just below
        // the view, and run raises the offset to viewHeight.
        case TRANSITION_UP:
            // The starting point will be at the end of the view for forward
            // transition and at the top of the view for backward transition
            slideOffset = this.forward ? 0 : viewHeight;
            break;

        // Forward, the incoming image starts one view width to the right and slides left to its
        // offset.
        case TRANSITION_LEFT:
            // The starting point will be at the right edge of the view for forward
            // transition and at the left edge of the view for backward transition
            slideOffsetX = this.forward ? viewWidth : 0;
            break;

        }
    }

    
    /**
     * Renders one view into a new image and records where that image belongs on screen. With the
     * animated style only the menu region is captured, with its width taken from the menu
     * container and widened by borders and the content item. Otherwise the image has the full
     * width and height passed in.
     */
    private Image renderView(VisibilityAware view, BaseScreen newDocument,
                    BaseScreen oldDocument, int width, int height) {
        // A view counts as outgoing only when it is the old BaseScreen. Every other view,
        // including an outgoing view that is not a BaseScreen, gets onShow before it is painted.
        boolean baseTree = (view == oldDocument);
        BaseScreen document = (baseTree ? oldDocument : newDocument);

        try {
            if (!baseTree && view instanceof BaseCanvas) {
                ((BaseCanvas) view).onShow();
            }
        } catch (OutOfMemoryError o) {
            System.gc();
            throw o;
        }
        int offsetX = 0;
        int offsetY = 0;

        boolean drawToImage = false;
        Boolean anim;

        if (enabled && document != null && document.menu != null
                        && document.style != null
                        && (anim =
                                        document.style.getBoolean(ANIM_TRANSITION_ATTR)) != null
                        && (drawToImage = anim.booleanValue())) {
       
        	width = ((Container) document.menu).width;

            // Left slides use the whole screen height, except for SettingsScreen2 and ListScreen,
            // which are clipped to the menu height as the vertical slides are.
            if (direction == TRANSITION_LEFT && !(document instanceof SettingsScreen2)
            		&& !(document instanceof ListScreen)) 
            {
                height = document.height;
            } else {
                height = Math
                                .min(document.height,
                                                ((Container) document.menu).height);
            }

            // Example: a menu 200 wide with left and right borders of 4 and 6 gives a 210-wide
            // image, with the menu shifted 4 pixels right inside it.
            LayoutBox2 border = document.border;
            if (border != null) {
                width += (border.left + border.right);
                height += (border.top + border.bottom);
                offsetX += border.left;
                offsetY += border.top;
            }
            Item subitem;
            // The content item sits above the menu, so it adds to the height and pushes the menu
            // down; it can also widen the image.
            if ((subitem = document.getContent()) != null) {
                height += subitem.height;
                offsetY += subitem.height;
                if (subitem.width > width) {
                    width = subitem.width;
                }
            }
        }
        Image image;

        try {

            image = Image.createImage(width, height);
        } catch (OutOfMemoryError o) {

            System.gc();

            throw o;
        }

        Graphics g = image.getGraphics();
        g.setClip(0, 0, width, height);

        if (view instanceof BaseCanvas) {
          
            BaseScreen.dirtyFlags = -1;
            if (drawToImage) {
                // Translates so the menu's screen position lands at offsetX/offsetY in the image;
                // the negated translation is then the image's screen position. Example: menu.x 10
                // and offsetX 4 translate by -6, so the image is drawn at x 6 and the menu appears
                // at 10 again.
                g.translate(-(document.menu.x - offsetX),
                                -(document.menu.y - offsetY));
                document.paintBackgroundFill(g);
                document.paintBarItems(g);
                // save the offset of the rendered view

                if (!baseTree) {
                    toOffsetX = -g.getTranslateX();
                    toOffsetY = -g.getTranslateY();
                } else {
                    fromOffsetX = -g.getTranslateX();
                    fromOffsetY = -g.getTranslateY();
                }
                // The translation is undone because the menu and items are then painted in image
                // coordinates through ScaledGraphics.
                g.translate(-g.getTranslateX(), -g.getTranslateY());

                ScaledGraphics ng = new ScaledGraphics(g);
                document.menu.paint(offsetX, offsetY, offsetX,
                                width, ng);
                document.paintItems(ng);

            } else {
                
                // A full-canvas render already covers the view, so it is drawn at the origin.
                if (!baseTree) {
                    toOffsetX = 0;
                    toOffsetY = 0;
                } else {
                    fromOffsetX = 0;
                    fromOffsetY = 0;
                }
                ((BaseCanvas) view).paint(g);
            }
        }
        return image;
    }

    /**
     * Draw the offscreen images from both Views in the TransitionView canvas
     */
    public final void paint(Graphics g) {
        try {
            // Each paint schedules run through invokeLater, so painting and stepping alternate
            // until run stops requesting repaints.
            if (toImage != null) {
                // Depending on whether its forward or backward transition, pick
                // the right images
                Image fromImage_Tmp;
                Image toImage_Tmp;
                int fromOffsetX_Tmp;
                int fromOffsetY_Tmp;
                int toOffsetX_Tmp;
                int toOffsetY_Tmp;

                // On a backward slide the images trade roles: the outgoing screen's image is the
                // one that moves, and the incoming one stays beneath it.
                if (forward) {
                    fromImage_Tmp = fromImage;
                    toImage_Tmp = toImage;
                    fromOffsetX_Tmp = fromOffsetX;
                    fromOffsetY_Tmp = fromOffsetY;
                    toOffsetX_Tmp = toOffsetX;
                    toOffsetY_Tmp = toOffsetY;
                } else {
                    fromImage_Tmp = toImage;
                    toImage_Tmp = fromImage;
                    fromOffsetX_Tmp = toOffsetX;
                    fromOffsetY_Tmp = toOffsetY;
                    toOffsetX_Tmp = fromOffsetX;
                    toOffsetY_Tmp = fromOffsetY;
                }
                // Draw images according to the current animaiton type
                switch (direction) {
                // The moving image is drawn slideOffset pixels above its resting place. Backward,
                // slideOffset grows from 0 to viewHeight and the old screen slides up out of view.
                case TRANSITION_DOWN:
                    g.drawImage(fromImage_Tmp, fromOffsetX_Tmp, fromOffsetY_Tmp,
                                    Graphics.LEFT | Graphics.TOP);
                    g.drawImage(toImage_Tmp, toOffsetX_Tmp, toOffsetY_Tmp
                                    - slideOffset, Graphics.LEFT | Graphics.TOP);
                    break;

                // The moving image is drawn viewHeight - slideOffset below its resting place, so
                // it rises as slideOffset grows.
                case TRANSITION_UP:
                    g.drawImage(
                                    fromImage_Tmp,
                                    fromOffsetX_Tmp,
                                    fromOffsetY_Tmp,
                                    Graphics.LEFT | Graphics.TOP);
                    g.drawImage(toImage_Tmp, toOffsetX_Tmp,
                                    toOffsetY_Tmp + viewHeight - slideOffset,
                                    Graphics.LEFT | Graphics.TOP);
                    break;
                // The moving image is drawn slideOffsetX to the right of its place; backward, the
                // old screen moves right as slideOffsetX grows to viewWidth.
                case TRANSITION_LEFT:
                    g.drawImage(
                                    fromImage_Tmp,
                                    fromOffsetX_Tmp,
                                    fromOffsetY_Tmp,
                                    Graphics.LEFT | Graphics.TOP);
                    g.drawImage(toImage_Tmp, slideOffsetX + toOffsetX_Tmp,
                                    toOffsetY_Tmp, Graphics.LEFT | Graphics.TOP);
                    break;

                }
                GameCanvas.invokeLater(this);
            }
        } catch (Exception e) {
       }
    }

    /**
     * Dispatch pointerPressed events to the focused menu item
     */
    public final void pointerPressed(int x, int y) {
        // Input goes to the incoming view, and its image is redrawn so the change shows while it
        // is still sliding.
        BaseCanvas menu = currentView;
        Image image = toImage;
        if (menu != null) {
            menu.pointerPressed(x, y);
            copyFrame(menu, image, null);
        }
    }

    /**
     * Dispatch pointerReleased events to the focused menu item
     */
    public final void dispatchPointerReleased(int x, int y) {
        BaseCanvas menu = currentView;
        Image image = toImage;

        if (menu != null) {
            menu.dispatchPointerReleased(x, y);
            copyFrame(menu, image, null);
        }
    }

    /**
     * Dispatch pointerDragged events to the focused menu item
     */
    public final void pointerDragged(int x, int y) {
        BaseCanvas menu = currentView;
        Image image = toImage;

        if (menu != null) {
            menu.pointerDragged(x, y);
            copyFrame(menu, image, null);
        }
    }

    /**
     * Show the display when this view is shown
     */
    public final void onShow() {
        showDisplay();
    }

    public final void onHide() {
        return;
    }

    public final void sizeChanged(int aWidth, int aHeight) {
        return;
    }

    /**
     * Dispatch keyRepeated events to the focused menu item
     */
    public final void dispatchKeyRepeated(int keyCode) {
        BaseCanvas menu = currentView;
        Image image = toImage;
        // Exceptions from the view's key handling are caught here, so a failing key only skips
        // that frame update.
        try {
            if (menu != null) {
                menu.dispatchKeyRepeated(keyCode);
                copyFrame(menu, image, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Dispatch keyReleased events to the focused menu item
     */
    public final void dispatchKeyReleased(int keyCode) {
        BaseCanvas menu = currentView;
        Image image = toImage;
        try {
            if (menu != null) {
                menu.dispatchKeyReleased(keyCode);
                copyFrame(menu, image, null);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Dispatch keyPressed events to the focused menu item
     */
    public final void dispatchKeyPressed(int keyCode) {

        BaseCanvas menu = currentView;
        Image image = toImage;
        try {
            if (menu != null) {
                menu.dispatchKeyPressed(keyCode);
                copyFrame(menu, image, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * With the animated style, the view is re-rendered into a new toImage through renderView,
     * which also updates toOffsetX/Y. Otherwise the view paints directly over the image it was
     * given. When rgbArray is non-null, the image's pixels are copied into it, viewWidth by
     * viewHeight.
     */
    private void copyFrame(BaseCanvas ml, Image image, int[] rgbArray) {
        boolean baseLayer = true;
        BaseScreen document;
        Boolean anim;

        if (enabled
                        && (document =
                                        ml instanceof BaseScreen ? (BaseScreen) ml
                                                        : null) != null
                        && document.style != null
                        && (anim =
                                        document.style.getBoolean(ANIM_TRANSITION_ATTR)) != null
                        && anim.booleanValue()) {
            toImage = renderView(ml, document, null, viewWidth, viewHeight);
            baseLayer = false;

        }
        if (baseLayer) {
            ml.paint(image.getGraphics());
        }

        if (rgbArray != null) {
            image.getRGB(rgbArray, 0, viewWidth, 0, 0, viewWidth, viewHeight);
        }
    }

    /*
     * Stop the transition animation
     */
    public final void stop() {
        // Marks the slide as cancelled; the next run ends it without switching screens.
        this.cancelled = true;
        // Call back to notify that the transition is done
        AppUtil.transitionActive = false;

    }

    /**
     * Runnable function invoked by a timer event to update the transition
     * canvas
     */
    public final void run() {
        try {
            boolean canvasDirty = false;
            int steps = 0;
            if (currentView != null) {

                switch (direction) {
                case TRANSITION_DOWN:

                    // Each step is a third of the remaining distance, so the slide starts fast and
                    // slows down. Example: forward DOWN from slideOffset 300 moves by 100, then 66
                    // (reaching 134), then 44.
                    steps = slideOffset / 3;
                    break;

                case TRANSITION_UP:

                    steps = (viewHeight - slideOffset) / 3;
                    break;
                case TRANSITION_LEFT:
                    steps = slideOffsetX / 3;
                    break;
                }

                // The step is at least 2 so the offset keeps moving when a third rounds down, as
                // happens with backward DOWN starting from 0.
                if (steps < 2) {

                    steps = 2;
                }

                switch (direction) {
                case TRANSITION_DOWN:
                    if (forward) {

                        // The slide stops once the offset reaches or passes 0; the last step can
                        // take it below 0.
                        if (slideOffset > 0) {
                            slideOffset -= steps;
                            canvasDirty = true;
                        }
                    } else {

                        if (slideOffset < viewHeight) {
                            slideOffset += steps;
                            canvasDirty = true;
                        }
                    }
                    break;

                case TRANSITION_UP:
                    if (forward) {
                        if (slideOffset < viewHeight) {
                            slideOffset += steps;
                            canvasDirty = true;
                        }
                    } else {
                        if (slideOffset > 0) {
                            slideOffset -= steps;
                            canvasDirty = true;
                        }
                    }
                    // The slide has finished: reset the splash flag of the browser page
                    if (!canvasDirty && AppUtil.browserPage != null
                                    && AppUtil.browserPage.splashShown) {

                        AppUtil.browserPage.splashShown = false;

                    }
                    break;
                case TRANSITION_LEFT:
                    if (forward) {
                        if (slideOffsetX > 0) {
                            slideOffsetX -= steps;
                            canvasDirty = true;
                        }
                    } else {
                        if (slideOffsetX < viewWidth) {
                            slideOffsetX += steps;
                            canvasDirty = true;
                        }
                    }
                    break;
                default:
                    break;
                }
                // If there is a View on the screen
                if (canvasDirty && !cancelled) {
                    // Update the state of the canvas

                    this.requestRepaint();
                    return;
                }
            }

            // Call back to notify that the transition is done
            AppUtil.transitionActive = false;
            // Drops the images and views so their memory can be reclaimed before the next screen
            // is shown.
            fromImage = null;
            toImage = null;
            rgbBuffer = null;
            currentView = null;
            GameCanvas canvas_Tmp = this.canvas;
            this.canvas = null;
            VisibilityAware nextView_Tmp = this.nextView;
            this.nextView = null;

            // call GC explicitly
            System.gc();
            // A cancelled slide ends without showing nextView.
            if (canvas_Tmp != null && !cancelled) {
                if (nextView_Tmp != null) {
                    canvas_Tmp.setScreen(nextView_Tmp);

                }
            }
        } catch (Exception e) {

            // Call back to notify that the transition is done after an error
            AppUtil.transitionActive = false;

            // After an error the next view is still shown if the fields are set, whether or not
            // the slide was cancelled.
            GameCanvas canvas_Tmp = this.canvas;

            VisibilityAware nextView_Tmp = this.nextView;

            if (canvas_Tmp != null && nextView_Tmp != null) {

                canvas_Tmp.setScreen(nextView_Tmp);

            }

        }

    }

}
