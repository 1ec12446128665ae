/*
 * Draws a ring of segment images for a ProgressBar and marks a run of consecutive segments with
 * other images. layoutItems reads the bar and fixes the size at 28 by 28. When the bar's max is -1
 * and its value is 2, the run spins: animate flags a step every tickInterval ms and paintItems
 * moves it. Otherwise paintItems places the run from the bar's value.
 */
import javax.microedition.lcdui.Image;

public final class CircularSpinner extends AnimatedWidget {
	private int segments;
	/**
	 * Length of the run drawn with the idle or highlight image; all other segments use
	 * activeImage.
	 */
	private int segmentSpan;
	private Image activeImage = null;
	private Image idleImage = null;
	private Image highlightImage = null;
	private int currentSegment;
	private int highlightStart;
	private int highlightLength;
	private int imageSize;
	private boolean spinning;
	/**
	 * Highest run start in progress mode, which keeps the run inside the ring: 8 - 3 = 5 by
	 * default.
	 */
	private int spinOffset;
	private transient ProgressBar source;
	private long lastTick;
	private long tickInterval;
	/**
	 * Set by animate and cleared by paint, so the run moves one segment per tick however often
	 * paint runs.
	 */
	private boolean advanceNeeded;

	public CircularSpinner() {
		this.segments = 8;
		this.segmentSpan = 3;
		this.activeImage = null;
		this.currentSegment = 7;
		this.highlightStart = -1;
		this.highlightLength = -1;
		this.imageSize = 10;
		this.tickInterval = 0L;
		this.advanceNeeded = false;
	}

	protected final void layoutItems(Item b, int x, int y, int availWidth) {
		this.source = (ProgressBar)b;
		this.spinning = this.source.getMaxValue() == -1 && this.source.getValue() == 2;
		if(!this.spinning) {
			this.spinOffset = this.segments - this.segmentSpan;
		}

		this.width = 28;
		this.height = this.width;
	}

	protected final void applyAttributes(AttributeSet b) {
		super.applyAttributes(b);
		String path;
		if((path = b.getString(275)) != null) {
			this.activeImage = AppUtil.loadImage(path);
			this.imageSize = this.activeImage.getWidth();
		}

		Integer value;
		if((value = b.getInteger(277)) != null) {
			this.segments = value.intValue();
		}

		if((path = b.getString(276)) != null) {
			this.idleImage = AppUtil.loadImage(path);
		}

		if((value = b.getInteger(278)) != null) {
			this.segmentSpan = value.intValue();
		}

		if((path = b.getString(279)) != null) {
			this.highlightImage = AppUtil.loadImage(path);
			// The span attribute is read before this, so the highlight skips the run's first and
			// last segments; a span of 5 highlights offsets 1 to 3.
			if(this.segmentSpan > 2) {
				this.highlightStart = 1;
				this.highlightLength = this.segmentSpan - 2;
			}
		}

	}

	protected final void loadProperties(AttributeSet b, boolean reset) {
		super.loadProperties(b, reset);
		Integer value;
		if((value = b.getInteger(289)) != null) {
			this.tickInterval = value.intValue();
		}

	}

	public final void animate(long time, Bounds bounds) {
		if(this.spinning && time - this.lastTick > this.tickInterval) {
			this.advanceNeeded = true;
			this.currentSegment %= this.segments;
			this.lastTick = time;
			this.repaintOwner(this.owner, bounds);
		}

	}

	protected final void paintItems(Item c, int x, int y, int availWidth, int availHeight, ScaledGraphics g) {
		if(this.advanceNeeded) {
			// The run steps backwards and wraps to the last segment.
			--this.currentSegment;
			if(this.currentSegment < 0) {
				this.currentSegment = this.segments - 1;
			}

			this.advanceNeeded = false;
		}

		if(!this.spinning) {
			// For example, value 50 of 100 with offset 5 gives 50 * 5 / 100 = 2, so the run covers
			// segments 2 to 4.
			this.currentSegment = this.source.getValue() * 100 / this.source.getMaxValue() * this.spinOffset / 100;
		}

		int size = this.width;
		int left = (size - this.imageSize) / 2 + x;
		int top = (size - this.imageSize) / 2 + y;
		// With 10-pixel images the radius is (28 - 10) / 2 = 9, which keeps every image inside the
		// box.
		double radius = (double)(size - this.imageSize) / 2.0D;

		for(int segment = 0; segment < this.segments; ++segment) {
			double angle = 360.0D / (double)this.segments * (double)segment / 180.0D * 3.141592653589793D;
			int imageX = (int)((double)left + radius * Math.cos(angle));
			int imageY = (int)((double)top - radius * Math.sin(angle));
			int first = this.currentSegment;
			// A wrapped run has last below first: start 7, span 3 and 8 segments give last 1, so
			// the run covers 7, 0 and 1.
			int last = (this.currentSegment + this.segmentSpan - 1) % this.segments;
			Image image;
			Image highlight;
			if(first <= last) {
				if(segment >= first && segment <= last) {
					image = this.highlightStart != -1 && (highlight = this.highlightFor(first, segment)) != null ? highlight : this.idleImage;
				} else {
					image = this.activeImage;
				}
			} else if(segment >= first || segment <= last) {
				image = this.highlightStart != -1 && (highlight = this.highlightFor(first, segment)) != null ? highlight : this.idleImage;
			} else {
				image = this.activeImage;
			}

			if(image != null) {
				g.drawScaledImage(image, imageX, imageY, 0);
			}
		}

	}

	/**
	 * Returns the highlight image for segments inside the highlighted stretch, wrapping like the
	 * run; otherwise returns null so the idle image is used.
	 */
	private Image highlightFor(int first, int segment) {
		int start = (first + this.highlightStart) % this.segments;
		int end = (first + this.highlightStart + (this.highlightLength - 1)) % this.segments;
		if(start <= end) {
			if(segment >= start && segment <= end) {
				return this.highlightImage;
			}
		} else if(segment >= start || segment <= end) {
			return this.highlightImage;
		}

		return null;
	}

	protected final boolean acceptsItem(Item c) {
		return c instanceof ProgressBar;
	}
}
