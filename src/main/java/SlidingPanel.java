/**
 * A FlowContainer that slides its content into place. Each restart sets the offset to the panel
 * height, animate shrinks the offset toward zero and repaints the owner, and the paint methods
 * shift drawing down by the current offset.
 */
public final class SlidingPanel extends FlowContainer {
	public boolean finished;
	/**
	 * Pixels by which the content is still shifted down; zero once settled.
	 */
	private int currentOffset;
	private int minStep;
	/**
	 * Slide length in ms; -1 removes the time limit.
	 */
	private int duration;
	private long startTime;
	private boolean firstStep;

	public SlidingPanel() {
		this.minStep = 2;
		this.duration = 1600;
		this.firstStep = true;
	}

	public final void animate(long time, Bounds rect) {
		super.animate(time, rect);
		if(!this.finished) {
			int offset = this.currentOffset;
			int span = this.height;
			if(offset > 0) {
				Math.max(this.minStep, offset / 3);
			} else {
				Math.max(this.minStep, -offset / 3);
			}

			int step;
			if(this.firstStep) {
				// The first tick moves 95 percent of the way and later ticks move 8 pixels, so an
				// offset of 200 becomes 10, then 2, then 0.
				step = offset * 19 / 20;
				this.firstStep = false;
			} else {
				step = 8;
			}

			boolean positive = offset > 0;
			int next;
			if(positive) {
				if((next = offset - step) < 0) {
					next = 0;
				}
			} else if((next = offset + step) > 0) {
				next = 0;
			}

			if(this.duration != -1) {
				long elapsed;
				if((elapsed = time - this.startTime) > (long)this.duration) {
					next = 0;
				} else {
					// Never lag behind a linear slide over the whole duration.
					int progress = (int)(elapsed * (long)span / (long)this.duration);
					if(positive) {
						if(span - progress < next) {
							next = span - progress;
						}
					} else if(progress - span > next) {
						next = progress - span;
					}
				}
			}

			// Repaints the owner from just above the new offset downward, with a 2-pixel margin on
			// every side.
			this.owner.paintRegion(rect, -2, next - 2, this.owner.width + 4, this.owner.height - next + 4);
			this.currentOffset = next;
			if(this.currentOffset == 0) {
				this.finished = true;
			}
		}

		if(this.finished) {
			this.firstStep = true;
		}

	}

	private void restartAnimation() {
		// Starts fully shifted by one panel height, timed from now.
		this.currentOffset = this.height;
		this.active = false;
		this.finished = false;
		this.startTime = System.currentTimeMillis();
	}

	public final void show() {
		super.show();
		if(this.height != 0) {
			this.restartAnimation();
		}

	}

	protected final void layoutItems(Item item, int x, int y, int availWidth) {
		Container container;
		int count = Math.min((container = (Container)item).getItemCount(), 9);

		// Label the first nine entries with their shortcut digits.
		for(int i = 0; i < count; ++i) {
			container.getItem(i).setLabelText(Integer.toString(i + 1));
		}

		super.layoutItems(item, x, y, availWidth);
		if(this.active) {
			this.restartAnimation();
		}

	}

	protected final void paintChildren(Container c, Item[] items, int x, int y, int left, int right, int clipX, int clipY, int clipWidth, int clipHeight, ScaledGraphics g) {
		boolean sliding;
		if(sliding = this.currentOffset != 0) {
			// Clips first to the panel, then to the part below the shifted top, which hides
			// content above the offset; the clip is restored afterwards.
			g.clipRect(x - 1, y - 1, right - left + 2, this.height + 2);
			y += this.currentOffset;
			g.clipRect(clipX, y - 2, clipWidth, this.height - this.currentOffset + 4);
		}

		super.paintChildren(c, items, x, y, left, right, clipX, clipY, clipWidth, clipHeight, g);
		if(sliding) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}

	public final void paint(ItemPainter c, int x, int y, int width, int height, ScaledGraphics g) {
		int offset = this.currentOffset;
		// Drawing moves down by the offset and loses the same amount of height.
		super.paint(c, x, y + offset, width, height - offset, g);
	}

	public final void paint(LayoutBox2 ao, int x, int y, int width, int height, ScaledGraphics g) {
		int offset = this.currentOffset;
		super.paint(ao, x, y + offset, width, height - offset, g);
	}

	protected final void applyAttributes(AttributeSet b) {
		super.applyAttributes(b);
	}
}
