/*
 * Shows a looping frame animation drawn from a list of images. loadProperties must run before
 * layoutItems, because layout reads the frames array. It builds that array from the
 * comma-separated image names in attribute 367 and takes the frame delay from attribute 368.
 * layoutItems sizes the item to its largest frame and switches looping on. animate then moves to
 * the next frame once the delay has passed and asks the owner to repaint. paintItems draws only
 * the current frame.
 */
import javax.microedition.lcdui.Image;

public final class AnimatedImageItem2 extends AnimatedWidget {
	private boolean loopAnimation;
	private int frameIndex;
	private transient ProgressBar animationItem;
	private transient Image[] frames;
	private int frameDelay;
	private long lastFrameTime;

	public AnimatedImageItem2() {
		this.frameIndex = 0;
		this.frameDelay = 500;
		this.lastFrameTime = 0L;
	}

	protected final void layoutItems(Item item, int rect, int unused1,
			int unused2) {
		this.animationItem = (ProgressBar) item;
		// Looping is on only when the bound ProgressBar reports max -1 and value 2; otherwise
		// animate never advances, and frame 0 stays on screen.
		this.loopAnimation = this.animationItem.getMaxValue() == -1
				&& this.animationItem.getValue() == 2;
		int maxHeight = 0;
		int maxWidth = 0;

		// Width and height are maximised separately, so frames of 10x30 and 20x15 give a 20x30
		// item.
		for (int index = 0; index < this.frames.length; ++index) {
			Image frame;
			int frameWidth = (frame = this.frames[index]).getWidth();
			int frameHeight = frame.getHeight();
			if (frameWidth > maxWidth) {
				maxWidth = frameWidth;
			}

			if (frameHeight > maxHeight) {
				maxHeight = frameHeight;
			}
		}

		this.height = maxHeight;
		this.width = maxWidth;
	}

	public final void animate(long time, Bounds bounds) {
		super.animate(time, bounds);
		if (this.loopAnimation) {
			if (this.lastFrameTime == -1L) {
				this.lastFrameTime = time;
			}

			// The test is strictly greater than, so with delay 500 and last time 400, time 900
			// keeps the frame and time 901 advances it; with 4 frames, index 3 wraps to 0.
			if (time - this.lastFrameTime > (long) this.frameDelay) {
				++this.frameIndex;
				this.frameIndex %= this.frames.length;
				this.lastFrameTime = time;
				this.repaintOwner(this.owner, bounds);
			}
		}

	}

	protected final void paintItems(Item item, int x, int y, int width,
			int height, ScaledGraphics g) {
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the frame's top-left corner sits at (x,
		// y).
		g.drawScaledImage(this.frames[this.frameIndex], x, y, 20);
	}

	protected final void loadProperties(AttributeSet attrs, boolean force) {
		super.loadProperties(attrs, force);
		String framesAttr = attrs.getString(367);
		AnimatedImageItem2 self = this;
		String frames[] = AppUtil.split(framesAttr, ',');
		self.frames = new Image[frames.length];
		int i = 0;

		for (i = 0; i < frames.length; ++i) {
			framesAttr = frames[i].trim();
			self.frames[i] = AppUtil.loadImage(framesAttr);
		}

		Integer delay;
		// When attribute 368 is absent, the 500 ms delay set in the constructor stays.
		if ((delay = attrs.getInteger(368)) != null) {
			this.frameDelay = delay.intValue();
		}

	}
}
