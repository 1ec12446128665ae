/*
 * Paints a horizontal bar from three images: a start cap, a middle tile repeated across the width,
 * and an end cap. Those images are loaded lazily on the first paint after construction or after
 * onShow. An optional solid fill is drawn first, below the top 30 pixels. The layout flags decide
 * whether only the start image is drawn centred, or the full bar is drawn at an anchor shifted by
 * the flag bits. If no start path is given, or loading fails, only the fill is painted.
 */
import javax.microedition.lcdui.Image;

public final class ImageBar extends ItemPainter {
	private Image startImage;
	private Image middleImage;
	private Image endImage;
	private int alignment;
	private boolean imagesLoaded;
	private String startPath;
	private String middlePath;
	private String endPath;
	private int layoutFlags;
	private boolean centered;
	private SizeSpec horizontalAlign;
	private SizeSpec verticalAlign;

	public ImageBar(int bgColor, String startImagePath, String middleImagePath, String endImagePath, int layoutFlags) {
		this(bgColor, startImagePath, middleImagePath, endImagePath, layoutFlags, new SizeSpec(0), new SizeSpec(0));
	}

	private ImageBar(int bgColor, String startImagePath, String middleImagePath, String endImagePath, int layoutFlags, SizeSpec horizontalAlign, SizeSpec verticalAlign) {
		// Despite the field's name, it holds the fill colour, and -1 turns the fill off.
		this.alignment = bgColor;
		this.startPath = startImagePath;
		this.middlePath = middleImagePath;
		this.endPath = endImagePath;
		this.layoutFlags = layoutFlags;
		this.horizontalAlign = horizontalAlign;
		this.verticalAlign = verticalAlign;
		this.centered = layoutFlags == 3;
		// With no start path, the bar counts as already loaded, so paint never tries to load
		// images.
		this.imagesLoaded = startImagePath == null;
	}

	public final void setListener(AttributeSet attrs) {
	}

	public final void paint(int offset, int y, int availWidth, int availHeight, ScaledGraphics g) {
		if (!this.imagesLoaded) {
			try {
				this.startImage = AppUtil.loadImage(this.startPath, false);
				this.middleImage = AppUtil.loadImage(this.middlePath, false);
				this.endImage = AppUtil.loadImage(this.endPath, false);
			} catch (Exception e) {
			}

			this.imagesLoaded = true;
		}

		if (this.imagesLoaded) {
			if (this.alignment != -1) {
				g.setColor2(this.alignment);
				g.fillRect(offset, y + 30, availWidth, availHeight - 30);
			}

			if (this.startImage == null) {
				return;
			}

			int x = offset;
			// The tile count rounds down and adds one, so the tiles reach past the gap between the
			// caps. Example: width 100, caps 10 each, tile 20 gives 80 / 20 + 1 = 5 tiles, ending
			// 10 pixels past the end cap's position.
			int repeat = (availWidth - this.startImage.getWidth() - this.endImage.getWidth()) / this.middleImage.getWidth() + 1;

			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipH = g.getClipHeight();
			int clipW = g.getClipWidth();
			// This clip stops at the end cap's left edge, so the extra tile length computed above
			// is cut off and never overlaps the end cap.
			g.setClip(offset, y, availWidth - this.endImage.getWidth(), availHeight + 5);

			int currentX = offset + this.horizontalAlign.resolve(availWidth);
			int currentY = y + this.verticalAlign.resolve(availHeight);
			if (this.startImage != null) {
				if (this.centered) {
					currentX += availWidth / 2;
					currentY += availHeight / 2;
					g.drawScaledImage(this.startImage, currentX, currentY, 3);
					g.setClip(clipX, clipY, clipW, clipH);
				} else {
					// Bits 1 and 8 shift the anchor to the horizontal middle or the right edge,
					// and bits 2 and 32 shift it to the vertical middle or the bottom. The same
					// flags are then passed on as the draw anchor.
					if ((this.layoutFlags & 1) == 1) {
						currentX += availWidth / 2;
					} else if ((this.layoutFlags & 8) == 8) {
						currentX += availWidth;
					}

					if ((this.layoutFlags & 2) == 2) {
						currentY += availHeight / 2;
					} else if ((this.layoutFlags & 32) == 32) {
						currentY += availHeight;
					}

					g.drawScaledImage(this.startImage, currentX, currentY, this.layoutFlags);
					currentX += this.startImage.getWidth();

					for(int i = 0; i < repeat; ++i) {
						g.drawScaledImage(this.middleImage, currentX, currentY, this.layoutFlags);
						currentX += this.middleImage.getWidth();
					}

					// The end cap is always placed flush with the right edge of the available
					// width, whatever the anchor offsets were, and it is drawn after the clip is
					// restored.
					x = x + availWidth - this.endImage.getWidth();
					g.setClip(clipX, clipY, clipW, clipH);
					g.drawScaledImage(this.endImage, x, currentY, this.layoutFlags);
				}
			}

		}
	}

	public final void onShow() {
		// Dropping the images here makes the next paint reload them from their paths.
		if (this.startPath != null) {
			this.imagesLoaded = false;
			this.startImage = null;
			this.middleImage = null;
			this.endImage = null;
		}

	}

	public ImageBar() {
	}
}
