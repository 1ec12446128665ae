/*
 * Lays out and paints an optional image next to, above or below the text of a TextItem, and can
 * show that image enlarged. layoutContent measures the image and reserves room for it. It also
 * records where the image and text go (imageX, imageY, offsetY). setLayoutWidth shifts the image
 * once the final width is known, and drawSelf paints the image or a cached scaled pixel frame,
 * then the text in the remaining area. When frameCount is not -1, update steps a grow-then-shrink
 * animation one frame per call and marks the changed area for repaint. drawSelf shows those frames
 * only while the item is focused, and releaseFocus resets them. Changing the image through
 * setImage or a style drops the cached pixels and frames.
 */
import javax.microedition.lcdui.Image;

public class AnimatedImageItem extends TextItem {
    private Image image;
    /**
     * Where the image sits relative to the text: 4 is left (the default) and 8 is right. With 16
     * or 3 the text is drawn below the image, and with 32 the image is placed under the text.
     * applyStyle maps style values 0 to 4 onto these codes.
     */
    private int imagePosition = 4;
    /**
     * Image height plus borderLeft when the image is stacked with the text; the raw image height
     * for side positions.
     */
    private int imageHeight;
    /**
     * Image width plus borderRight for side positions (4 and 8); the raw width otherwise. drawSelf
     * uses it to move the text past the image.
     */
    private int imageWidth;
    /**
     * Vertical shift applied to the text when a side image is taller than the text, so the text
     * follows the style's vertical alignment against the image.
     */
    private int offsetY;
    public String label;
    /**
     * When false (after hide), no text is laid out or drawn, only the image.
     */
    private boolean visible;
    /**
     * Growth of the image in percent: the scaled size is the original plus
     * original*scalePercent/100, so 50 turns a 40-pixel width into 60. Zero means no scaling.
     */
    private int scalePercent;
    /**
     * Number of animation steps up to full size; -1 selects static scaling instead of the
     * frame-by-frame animation.
     */
    private int frameCount;
    private int frameIndex;
    /**
     * ARGB copy of the current image read with getRGB, so each scaled frame is resampled from the
     * original pixels rather than from an earlier frame.
     */
    private int[] pixels;
    /**
     * Set once frameIndex passes frameCount, after which the frames shrink again.
     */
    private boolean reversing;
    /**
     * Set when the shrinking frames reach zero; stops the animation until releaseFocus clears it.
     */
    private boolean finished;
    /**
     * Cached scaled frame as {int[] pixels, Integer width}; its height is the array length divided
     * by the width. Null means drawSelf paints the plain image.
     */
    private Object[] frameData;
    /**
     * Image offset from the item's origin, set by layoutContent and adjusted by setLayoutWidth.
     */
    private int imageX;
    private int imageY;
    /**
     * With this set, handleCommand switches between imageOn and imageOff on each menu key.
     */
    public boolean toggleEnabled;
    private boolean toggled;
    public Image imageOff;
    public Image imageOn;

    public AnimatedImageItem(String text, Image image) {
        this(null, text, image, null);
    }

    public AnimatedImageItem(String text, Image image,
                             AttributeSet attributes) {
        this(null, text, image, attributes);
    }

    public AnimatedImageItem(String label, String text, Image image,
                             AttributeSet attributes) {
        super(label, text, 3, attributes);

        this.visible = true;
        this.scalePercent = 0;
        this.frameCount = -1;
        this.frameIndex = 0;
        this.toggleEnabled = false;
        this.toggled = false;

        if (image != null) {
            setImage(image);
        }
    }

    /**
     * Computes layoutWidth and layoutHeight for image plus text, and records the image position
     * and text offset. Side images shrink the width offered to the text, while stacked images add
     * their height to the text's height. It also creates or drops the progress indicator to match
     * hasIndicator, and prepares the static scaled frame when scaling applies.
     */
    protected void layoutContent(int width, int height, int availHeight) {
        if (this.hasIndicator) {
            if (this.indicator == null) {
                this.indicator = new ProgressBar(null, false, -1, 2,
                                                 AppUtil.styles[254]);
                relayout();
            }
        } else if (this.indicator != null) {
            this.indicator = null;
        }

        Image tmpImg;

        // Without an image this is a plain text item, or zero-sized when the text is hidden.
        if ((tmpImg = this.image) == null) {
            if (this.visible) {
                super.layoutContent(width, height, availHeight);
                this.offsetY = 0;
            } else {
                this.layoutWidth = 0;
                layoutHeight = 0;
            }
        } else {
            int imgWidth = tmpImg.getWidth();
            int imgHeight = tmpImg.getHeight();
            this.imageWidth = imgWidth;
            this.imageHeight = imgHeight;
            int adjustedY = 0;

            // Stacked positions (16, 32, 3): the text gets the full width and the padded image
            // height is added to it. The item is as wide as the wider of text and image.
            if (this.imagePosition != 4 && this.imagePosition != 8) {
                imgHeight += this.borderLeft;
                this.imageHeight = imgHeight;

                if (this.visible)
                    super.layoutContent(width, height, availHeight);
                else {
                    layoutHeight = 0;
                    this.layoutWidth = 0;
                }

                layoutHeight += imgHeight;

                if (imgWidth > this.layoutWidth) {
                    this.layoutWidth = imgWidth;
                }
            } else {
                // Side positions: the padded image width is taken from both the width and height
                // arguments before the text is laid out. If that leaves height at zero or below,
                // the reduction of height is undone for the text layout.
                imgWidth += this.borderRight;
                this.imageWidth = imgWidth;
                width -= imgWidth;
                height -= imgWidth;

                if (this.visible) {
                    if (height <= 0) {
                        height += imgWidth;
                    }

                    super.layoutContent(width, height, availHeight);
                } else {
                    // Hidden text: the item is as tall as the image with no text width; the image
                    // width is added below.
                    this.layoutWidth = 0;
                    layoutHeight = imgHeight;
                }

                // The taller of text and image sets the height. A taller image moves the text by
                // offsetY according to styleFlags & 0x30: 0 or 48 centre, 32 bottom, anything else
                // top. For example, with an image 40 tall and text 20 tall, centring gives offsetY
                // 10 and bottom alignment gives 20.
                if (imgHeight > layoutHeight) {
                    int verticalAlign;

                    if ((verticalAlign = this.styleFlags & 0x30) == 48 ||
                            verticalAlign == 0) {
                        this.offsetY = (imgHeight - layoutHeight) / 2;
                    } else if (verticalAlign == 32) {
                        this.offsetY = imgHeight - layoutHeight;
                    } else {
                        this.offsetY = 0;
                    }

                    layoutHeight = imgHeight;
                } else if (layoutHeight > imgHeight) {
                    this.offsetY = 0;
                    int verticalAlign;

                    if ((verticalAlign = this.styleFlags & 0x30) == 48 ||
                            verticalAlign == 0) {
                        adjustedY = (layoutHeight - imgHeight) / 2;
                    } else if (verticalAlign == 32) {
                        adjustedY = layoutHeight - imgHeight;
                    }
                } else {
                    this.offsetY = 0;
                }

                // An expanding right-hand image takes the whole width left for the text, so the
                // image lands at the far right edge.
                if (this.expand && this.imagePosition == 8) {
                    this.layoutWidth = width;
                }

                this.layoutWidth += imgWidth;
            }

            int adjustedX = 0;

            // Horizontal image position: 0 on the left, the width left after the image for 8,
            // otherwise centred. Shift binds looser than minus, so layoutWidth - imgWidth >> 1 is
            // (layoutWidth - imgWidth) halved; for example, 100 and 40 give 30.
            if (this.imagePosition != 4) {
                if (this.imagePosition == 8) {
                    adjustedX = width;
                } else {
                    if (this.expand) {
                        adjustedX = (height - imgWidth) >> 1;
                    } else {
                        adjustedX = this.layoutWidth - imgWidth >> 1;
                    }

                    // For 32 the image goes under the text: layoutHeight already includes the
                    // image, so text 50 tall plus a padded image 20 tall gives layoutHeight 70 and
                    // the image starts at 50.
                    if (this.imagePosition == 32) {
                        adjustedY += layoutHeight - imgHeight;
                    }
                }
            }

            this.imageX = adjustedX;
            this.imageY = adjustedY;

            // Static scaling applies only without animation, and only for non-zero values other
            // than 100. The source pixels are read once and reused until the image changes.
            if (this.frameCount == -1 && this.scalePercent != 0 &&
                    this.scalePercent != 100) {
                imgWidth = tmpImg.getWidth();
                imgHeight = tmpImg.getHeight();

                if (this.pixels == null) {
                    this.pixels = new int[imgWidth * imgHeight];
                    tmpImg.getRGB(this.pixels, 0, imgWidth, 0, 0, imgWidth,
                                  imgHeight);
                }

                // Enlarge by the percentage: 40x30 at 50 becomes 60x45.
                imgWidth += (imgWidth * this.scalePercent) / 100;
                imgHeight += (imgHeight * this.scalePercent) / 100;
                int[] scaledPixels =
                        ClearCommandHandler.resampleNearest(imgWidth, imgHeight,
                                                            tmpImg.getWidth(),
                                                            tmpImg.getWidth(),
                                                            tmpImg.getHeight(),
                                                            this.pixels);
                this.frameData =
                        new Object[]{scaledPixels, new Integer(imgWidth)};
            }
        }
    }

    /**
     * The final width from the parent can exceed the measured layoutWidth. Images at 16 or 32 move
     * right by half the extra to stay centred: going from 100 to 140 adds 20. Right-hand images
     * are pinned to the new right edge. This must run before super stores the width, since the
     * extra is measured against the old layoutWidth.
     */
    protected final void setLayoutWidth(int width) {
        if (this.imagePosition == 16 || this.imagePosition == 32) {
            int extraWidth = width - this.layoutWidth;
            this.imageX += extraWidth / 2;
        } else if (this.imagePosition == 8) {
            this.imageX = width - this.imageWidth;
        }

        super.setLayoutWidth(width);
    }

    /**
     * Paints the image or cached frame at imageX/imageY. It then shifts or narrows the region by
     * the image's size and position, so the text is drawn beside, below or above it.
     */
    public void drawSelf(int x, int y, int width, int height, ScaledGraphics gc) {
        if (this.image != null) {
            Object[] arrObj = this.frameData;

            // && binds tighter than ||, so there are two cases for drawing the frame. The first is
            // an unfinished animation on a focused item; the second is static scaling with a
            // prepared frame. Anything else draws the plain image.
            if (this.frameCount != -1 && focused && arrObj != null &&
                    !finished || this.frameCount == -1 && arrObj != null &&
                    this.scalePercent != 0) {
                int frameWidth = (Integer) arrObj[1];
                int frameHeight = ((int[]) arrObj[0]).length / frameWidth;
                // The frame is centred on the image box, so a larger frame spills out equally on
                // both sides: a box of 40 with a frame of 60 gives an offset of -10.
                int frameX =
                        x + this.imageX + (this.imageWidth - frameWidth >> 1);
                int frameY =
                        y + this.imageY + (this.imageHeight - frameHeight >> 1);
                gc.drawRGBPixels((int[]) arrObj[0], 0, frameWidth, frameX, frameY,
                                   frameWidth, frameHeight, true);
            } else {
                // A missing indicator is created by the next layout pass.
                if (this.hasIndicator && this.indicator == null) {
                    relayout();
                }

                if (this.hasIndicator && this.indicator != null) {
                    // Finds this item's index in windowManager.layout and takes the screen at the
                    // same index in windowManager.items, treating the two lists as parallel. When
                    // that page's panel or overlay is missing or inactive, the indicator is
                    // switched off and a relayout and repaint are requested.
                    for (int i = 0; i < AppUtil.windowManager.layout.getItemCount(); i++) {
                        if (AppUtil.windowManager.layout.getItem(i) == this) {
                            BaseScreen browserPage =
                                    (BaseScreen) AppUtil.windowManager.items.get(i);

                            if (browserPage instanceof BrowserPage2) {
                                if (AppUtil.startScreen.getPanel() == null ||
                                        !AppUtil.startScreen.getPanel().isActive()) {
                                    this.hasIndicator = false;
                                    relayout();
                                    BaseScreen.requestRepaint();
                                }
                            } else if (browserPage instanceof BrowserPage) {
                                BrowserPage browser =
                                        (BrowserPage) browserPage;

                                if (browser.getOverlay() == null ||
                                        !browser.getOverlay().isActive()) {
                                    this.hasIndicator = false;
                                    relayout();
                                    BaseScreen.requestRepaint();
                                }
                            }

                            break;
                        }
                    }

                    // The indicator sits just left of the image. If it would start left of x + 2,
                    // it is clamped there and x moves right by the same amount, shifting image and
                    // text. For example, x 0, imageX 5 and indicator width 10 put the indicator at
                    // 2 and the image at 12.
                    int indicatorX =
                            x + this.imageX - ((ProgressBar) this.indicator).width;

                    if (indicatorX < x + 2) {
                        indicatorX = x + 2;
                        x = indicatorX - this.imageX +
                                ((ProgressBar) this.indicator).width;
                    }

                    this.indicator.paint(indicatorX, y + this.imageY, indicatorX,
                                         height, gc);
                }

                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                gc.drawScaledImage(this.image, x + this.imageX, y + this.imageY,
                                   20);
            }

            // Reserve the image's space for the text. A left image moves x right by its width and
            // adds that width to width, and a right image takes its width off the height argument.
            // Both side positions apply offsetY. Positions 16 and 3 move the text below the image,
            // while 32 leaves the text at the top.
            if (this.imagePosition == 4) {
                x += this.imageWidth;
                width += this.imageWidth;
                y += this.offsetY;
            } else if (this.imagePosition == 8) {
                height -= this.imageWidth;
                y += this.offsetY;
            } else if (this.imagePosition == 16) {
                y += this.imageHeight;
            } else if (this.imagePosition == 3) {
                y += this.imageHeight;
            }
        }

        if (this.visible)
            super.drawSelf(x, y, width, height, gc);
    }

    /**
     * Attribute 7 chooses the image position, and attribute 6 names an image to load through the
     * nearest Container ancestor. A failed load keeps the current image, and super.applyStyle runs
     * last.
     */
    public void applyStyle(AttributeSet attributes) {
        Integer alignmentAttr;

        if ((alignmentAttr = attributes.getInteger(7)) != null) {
            switch (alignmentAttr) {
            case 0:
                this.imagePosition = 4;
                break;
            case 1:
                this.imagePosition = 8;
                break;
            case 2:
                this.imagePosition = 16;
                break;
            case 3:
                this.imagePosition = 32;
                break;
            case 4:
                this.imagePosition = 3;
                break;
            default:
                break;
            }
        }

        String nameAttr;

        if ((nameAttr = attributes.getString(6)) != null) {
            Item item = this;
            Item currentParent;

            // Walk up to the nearest container that resolves image paths
            for (currentParent = this.parent;
                 currentParent != null &&
                         !(currentParent instanceof Container) &&
                         currentParent.parent != null;
                 currentParent = currentParent.parent) {
                item = currentParent;
            }

            // item ends as the child directly under that container, or the topmost ancestor when
            // none is found; resolvePath receives it with the name.
            if (currentParent instanceof Container) {
                nameAttr = ((Container) currentParent).resolvePath(nameAttr,
                                                                   item);
            }

            try {
                Image loadedImage;

                if ((loadedImage = AppUtil.loadImage(nameAttr, true)) != null) {
                    // Caches are dropped directly here rather than through setImage, so this
                    // method requests no relayout itself.
                    this.image = loadedImage;
                    this.pixels = null;
                    this.frameData = null;
                }
            } catch (Exception localException1) {
            }
        }

        super.applyStyle(attributes);
    }

    /**
     * Attribute 60 sets scalePercent and invalidates the layout so the scaled frame is prepared
     * again.
     */
    public void applyAttributes(AttributeSet attributes, boolean isInitial) {
        super.applyAttributes(attributes, isInitial);

        Integer scaleAttr;

        if ((scaleAttr = attributes.getInteger(60)) != null) {
            this.scalePercent = scaleAttr;
            invalidate(false);
        }
    }

    /**
     * Failures, including a null result, leave the current image in place.
     */
    public final void loadImage(String name) {
        try {
            Image img;

            if ((img = AppUtil.loadImage(name, false)) != null)
                setImage(img);
        } catch (Exception localException) {
        }
    }

    /**
     * Ignores the same instance. Otherwise it drops the source pixels and scaled frame of the old
     * image, then relays out if a layout exists or refreshes the view if the item is only
     * attached. A null image makes the item lay out as text only.
     */
    public final void setImage(Image image) {
        if (image != this.image) {
            this.image = image;
            this.pixels = null;
            this.frameData = null;

            if (hasLayout())
                relayout();
            else if (this.attached)
                refreshView();
        }
    }

    /**
     * Puts the image back on the left and invalidates the layout.
     */
    public final void initLayout() {
        this.imagePosition = 4;
        invalidate(false);
    }

    /**
     * Advances the animation by one frame per call when frameCount is not -1 and scalePercent is
     * not 0. It adds the area covered by the old and new frames to bounds for repaint.
     */
    public void update(long deltaTime, Bounds bounds) {
        super.update(deltaTime, bounds);

        if (this.indicator != null && this.hasIndicator)
            this.indicator.update(deltaTime, bounds);

        if (this.frameCount != -1 && this.scalePercent != 0) {
            if (finished || this.image == null)
                return;

            int imgWidth = this.image.getWidth();
            int imgHeight = this.image.getHeight();

            if (this.pixels == null) {
                this.pixels = new int[imgWidth * imgHeight];
                this.image.getRGB(this.pixels, 0, imgWidth, 0, 0, imgWidth,
                                  imgHeight);
            }

            // Frames rise from 1 to frameCount. The step past frameCount only sets reversing, so
            // the last frame stays for one more call. Falling back to 0 sets finished and drops
            // the frame, so drawSelf returns to the plain image.
            int currentFrame = this.frameIndex;

            if (reversing) {
                if (--currentFrame <= 0) {
                    finished = true;
                    this.frameData = null;
                    return;
                }
            } else if (++currentFrame > frameCount) {
                reversing = true;
                return;
            }

            this.frameIndex = currentFrame;
            // Frame size grows linearly with the frame index: width 40, scalePercent 50 and
            // frameCount 5 give 40 + 4000/500 = 48 at frame 2, reaching 60 at frame 5.
            int newWidth =
                    imgWidth +
                            (imgWidth * this.scalePercent * currentFrame) /
                                    (this.frameCount * 100);
            int newHeight =
                    imgHeight +
                            (imgHeight * this.scalePercent * currentFrame) /
                                    (this.frameCount * 100);
            int[] scaledPixels =
                    ClearCommandHandler.resampleNearest(newWidth, newHeight,
                                                        this.image.getWidth(),
                                                        this.image.getWidth(),
                                                        this.image.getHeight(),
                                                        this.pixels);
            Object[] newFrame = new Object[]{scaledPixels, new Integer(newWidth)};
            Object[] oldFrame;

            // Repaint area must also cover the previous, possibly larger frame
            if ((oldFrame = this.frameData) != null) {
                imgWidth = (Integer) oldFrame[1];
                imgHeight = ((int[]) oldFrame[0]).length / imgWidth;

                if (imgWidth > newWidth) {
                    newWidth = imgWidth;
                }

                if (imgHeight > newHeight) {
                    newHeight = imgHeight;
                }
            }

            this.frameData = newFrame;
            // Same centring as drawSelf, using the larger of the old and new sizes.
            int boundsX =
                    this.imageX + (this.imageWidth - newWidth >> 1);
            int boundsY =
                    this.imageY + (this.imageHeight - newHeight >> 1);
            includeBounds(bounds, boundsX, boundsY, newWidth, newHeight);
        }
    }

    /**
     * Resets the animation so the next focus plays it again from frame 0.
     */
    public void releaseFocus(AttributeSet attributes) {
        super.releaseFocus(attributes);
        this.finished = false;
        this.reversing = false;
        this.frameIndex = 0;
        this.frameData = null;
    }

    /**
     * Drops the scaled frame; the cached source pixels stay.
     */
    public final void releaseResources() {
        super.releaseResources();
        this.frameData = null;
        this.styleApplied = false;
        invalidate(false);
    }

    /**
     * Hides the text: lines are cleared and layout runs again, sizing only the image.
     */
    public final void hide() {
        this.visible = false;
        this.lines = null;
        this.dirty = true;
        invalidate(false);
    }

    /**
     * The toggle reacts after super has handled the key and does not change the returned result. A
     * null imageOn or imageOff leaves the item as text only.
     */
    public boolean handleCommand(int x, int y) {
        boolean handled = super.handleCommand(x, y);

        if (this.toggleEnabled && this.handler != null &&
                BaseScreen.isMenuKeyCode(x, y)) {
            this.toggled = !this.toggled;

            if (this.toggled) {
                setImage(this.imageOn);
            } else {
                setImage(this.imageOff);
            }
        }

        return handled;
    }

    /**
     * The item's text, e.g. the channel name a start-page link opens (AppUtil.findComponent).
     */
    public final String getContent() {
        return getText();
    }

    public final void setIcon(Image image) {
        setImage(image);
    }

    public final void setIcon(String name) {
        loadImage(name);
    }

    public final void setSource(String text) {
        setText(text);
    }

    /**
     * Decides in setImage between a relayout (true) and a view refresh.
     */
    protected final boolean hasLayout() {
        return isLayoutValid();
    }

    public final void refreshPage() {
        invalidateLayout();
    }

    /**
     * Used by update to add the frame area to the repaint bounds.
     */
    protected final void includeBounds(Bounds bounds, int x, int y, int width, int height) {
        paintRegion(bounds, x, y, width, height);
    }
}
