/*
 * Paints a background image, and falls back to a text box when no image is available. Painting
 * happens only when a background or cached image exists and the graphics allow it. The image is
 * resized to the item when a fixed dimension differs. At scale 1 it is drawn directly; at other
 * scales it is copied row by row with nearest-neighbour sampling. The cached image is dropped
 * after every paint. Without an image, the item draws a border and its text lines.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextItemBox extends Item2 {
	public String[] lines;
	public Font font;
	public int lineSpacing;
	public boolean fixedWidth;
	public boolean fixedHeight;
	public int minWidth;
	public int minHeight;
	public Resource background;
	public boolean visible;
	private Image cachedImage;

	public TextItemBox() {
		super((byte) 0);
		this.lines = null;
		this.font = AppUtil.smallFont;
		this.visible = false;
	}

	public final Item getComponent(Context context) {
		return null;
	}

	public final void update() {
	}

	public final void paint(Context context, int x, int y,
			boolean selected, byte state, ScaledGraphics g) {
		// With neither a background nor a cached image, nothing is painted at all.
		if (this.background != null || this.cachedImage != null) {
			Rect bounds = new Rect(x, y, this.width, this.height);
			boolean canDraw = g.clipEnabled;
			// A background with flags 1 is drawn only if g.smoothing is set; all other cases go by
			// g.clipEnabled.
			if (this.background != null && this.background.flags == 1) {
				canDraw = g.smoothing;
			}

			if (canDraw) {
				if (this.background != null) {
					this.cachedImage = this.background.getImage();
				}

				if (this.cachedImage != null) {
					// Resizing happens only for a fixed dimension that differs: a 40x20 image with
					// fixedWidth and width 60 is rescaled to exactly width by height, and the
					// result replaces cachedImage.
					if ((this.fixedWidth && this.cachedImage.getWidth() != this.width)
							|| (this.fixedHeight && this.cachedImage
									.getHeight() != this.height)) {
						int sourceWidth = this.cachedImage.getWidth();
						int sourceHeight = this.cachedImage.getHeight();
						Image source = this.cachedImage;
						short targetWidth = this.width;
						short targetHeight = this.height;
						Image newImg = null;
						if (sourceWidth != targetWidth || sourceHeight != targetHeight) {
							int[] data = new int[sourceWidth * sourceHeight];
							source.getRGB(data, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
							int[] newData = new int[targetWidth * targetHeight];
							ClearCommandHandler.scaleImagePixels(data, targetWidth,
									targetHeight, sourceWidth, sourceHeight, newData);
							newImg = Image.createRGBImage(newData, targetWidth, targetHeight,
									true);
						} else {
							newImg = source;
						}
						source = newImg;
						this.cachedImage = source;
					}
					draw: {
						try {
							Image image = this.cachedImage;
							int drawWidth = bounds.width;
							int drawHeight = bounds.height;
							int left = bounds.left;
							int top = bounds.top;
							if (g.scale == 1) {
								g.graphics.drawRegion(image, g.toDevice(0), g.toDevice(0),
										g.toDevice(drawWidth), g.toDevice(drawHeight), 0,
										g.toDevice(left), g.toDevice(top), 0);
							} else {
								try {
									Graphics graphics = g.graphics;
									int imageWidth = image.getWidth();
									int imageHeight = image.getHeight();
									// At other scales, an image narrower than drawWidth draws
									// nothing, since each source row is read drawWidth pixels
									// wide.
									if (imageWidth >= drawWidth) {
										int screenX = g.toDevice(left);
										int screenY = g.toDevice(top);
										int screenWidth = g.toDevice(drawWidth);
										int screenHeight;
										// One extra device row is added when converting back loses
										// a logical row, so the last image row is still reached.
										if (g.toLogical(screenHeight = g.toDevice(drawHeight)) < drawHeight) {
											screenHeight++;
										}
										int[] row;
										int[] scaledRow;
										int line;
										try {
											row = new int[drawWidth];
											scaledRow = new int[screenWidth];
											line = 0;
										} catch (OutOfMemoryError e) {
											// When buffers can't be allocated, memory is freed and
											// drawing is skipped, but the cleanup below still
											// runs.
											MemoryManager.release();
											MemoryManager.collect();
											break draw;
										}
										// Nearest-neighbour scaling, one row at a time
										for (; line < screenHeight && g.toLogical(line) < imageHeight; line++) {
											image.getRGB(row, 0, drawWidth, 0, g.toLogical(line), drawWidth, 1);
											for (int column = 0; column < screenWidth; column++) {
												scaledRow[column] = row[g.toLogical(column)];
											}
											graphics.drawRGB(scaledRow, 0, screenWidth, screenX, screenY + line,
													screenWidth, 1, true);
										}
									}
								} catch (Exception e) {
								}
							}
						} catch (Exception e) {
						}
					}
					// The cache is cleared on every paint, so the next paint fetches the image
					// from the background again; flags 1 backgrounds that are not large also drop
					// their own image.
					if (this.background != null) {
						this.cachedImage = null;
						if (this.background.flags == 1
								&& !this.background.large) {
							this.background.image = null;
						}
					}
					this.cachedImage = null;
				} else {
					g.setColor2(0);
					if (this.lines != null && this.lines.length > 0) {
						// background is non-null here, because a null cachedImage after the fetch
						// means a background existed; the border colour depends on the theme until
						// it is ready.
						if (!this.background.ready) {
							if (AppUtil.theme == 1) {
								g.setColor2(723984);
							} else {
								g.setColor2(16777215);
							}
						}

						g.drawRect(bounds.left, bounds.top,
								bounds.width - 1, bounds.height - 1);
					}

					if (this.lines != null) {
						g.setFont(this.font);
						int count = this.lines.length;

						// Lines are stacked by font height, with a 1-pixel left inset, using the
						// top-left anchor 20.
						for (int i = 0; i < count; ++i) {
							g.drawString(this.lines[i], bounds.left + 1,
									bounds.top + this.font.getHeight() * i, 20);
						}
					}
				}

			}
		}
	}
}
