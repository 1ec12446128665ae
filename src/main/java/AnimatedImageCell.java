import javax.microedition.lcdui.Image;

/**
 * Draws a row of image frames for a {@link ProgressBar}: a progress bar whose highlight
 * follows the value, or a looping busy animation when the progress is indeterminate.
 */
public final class AnimatedImageCell extends AnimatedWidget {
	
	private int frameCount = 8; // number of frames drawn across the width
	private int highlightLength = 3; // number of consecutive highlighted frames
	
	private Image baseImage = null; // image for frames outside the highlight
	private Image fallbackImage = null; // image for highlighted frames without a highlight image
	private Image highlightImage = null; // image for the inner part of the highlight
	
	private int frameIndex = 0; // first highlighted frame
	private int highlightStart = -1; // offset of the inner highlight from the first highlighted frame
	private int highlightSpan = -1; // number of frames in the inner highlight
	private int frameWidth = 10;
	
	private boolean animating; // busy animation instead of a progress bar
	private int travel; // how many frames the highlight can move as a progress bar
	private transient ProgressBar source;
	
	private long lastTick;
	private long frameInterval = 0L; // delay in milliseconds before the frame advances
	private boolean advanceFrame = false;
	
	protected final void layoutItems (Item parent, int x, int width, int y) {
		source = (ProgressBar) parent;
		// Only a max value of -1 together with value 2 selects the looping animation; anything
		// else is drawn as a progress bar.
		animating = source.getMaxValue() == -1 && source.getValue() == 2;
		if (!animating) {
			// The highlight can move over frameCount - highlightLength frames. With 8 frames and a
			// highlight of 3, positions run from 0 to 5.
			travel = frameCount - highlightLength;
		}
		this.width = width;
		height = frameWidth;
	}

	protected final void applyAttributes (AttributeSet map) {
		super.applyAttributes(map);
		
		String src = map.getString(280);
		if (src != null) {
			baseImage = AppUtil.loadImage(src);
			// Frames are as wide as the base image and also set the widget's height.
			frameWidth = baseImage.getWidth();	
		}
		
		Integer sfc = map.getInteger(282); // frame count
		if(sfc != null) frameCount = sfc.intValue();
		
		src = map.getString(281);
		if (src != null) {
			fallbackImage = AppUtil.loadImage(src);
		}
		
		sfc = map.getInteger(283); // highlight length
		if(sfc != null) highlightLength = sfc.intValue();
				
		src = map.getString(284);
		if (src != null) {
			highlightImage = AppUtil.loadImage(src);
			
			// the inner highlight leaves out the first and last highlighted frame
			if (highlightLength > 2) {
				highlightStart = 1;
				highlightSpan = highlightLength - 2;
			}
		}
	}

	protected final void loadProperties (AttributeSet map, boolean inheritOk) {
		super.loadProperties(map, inheritOk);
		Integer index = map.getInteger(291); // delay
		if (index != null) frameInterval = index.intValue();
	}

	public final void animate (final long tick, final Bounds vis) {
		if (animating && tick - lastTick > frameInterval) {
			advanceFrame = true;
			// Only wraps here; the increment happens at the next paint, so the index may briefly
			// equal frameCount.
			frameIndex %= frameCount; // wrap around when we reach the end
			lastTick = tick;
			repaintOwner(owner, vis);
		}
	}
	
	protected final void paintItems (Item owner, final int x, final int y, 
			final int areaWidth, final int areaHeight, final ScaledGraphics g) {
		// Advancing while painting keeps each tick's frame step to one drawn step.
		if (advanceFrame) {
			frameIndex ++; 
			advanceFrame = false;
		}
		
		// as a progress bar the highlight position follows the value
		if (!animating) frameIndex = 
			source.getValue() * 100 / source.getMaxValue() * travel / 100;
		
		// draw each frame side by side
		final int perFrameOffset = width / frameCount;
		for (int i = 0; i < frameCount; i++) {
			int frameOffset = perFrameOffset * i;
			Image img;
			
			// The highlight covers frameIndex through (frameIndex + highlightLength - 1) modulo
			// frameCount; if the end is smaller than the start, it wraps past the last frame.
			if (frameIndex <= (frameIndex + highlightLength - 1) % frameCount) {
				if (i < frameIndex // before the highlight
						|| i > (frameIndex + highlightLength - 1) % frameCount) { // after
					img = baseImage;
				} else {
					img = (highlightStart != -1 ? getHighlightImage(frameIndex, i) : null);
					if (img == null) img = fallbackImage;
				}
			} else { // the highlight wraps around the end
				if (i >= frameIndex
						|| i <= (frameIndex + highlightLength - 1) % frameCount) {
					img = (highlightStart != -1 ? getHighlightImage(frameIndex, i) : null);
					if (img == null) img = fallbackImage;
				} else {
					img = baseImage;
				}
			}		
			if (img != null) g.drawScaledImage(img, x + frameOffset, y, 0);
		}
	}
	
	// returns the highlight image if frame i lies in the inner highlight, else null
	private Image getHighlightImage (int frameIndex, int i) {
		// Same wrap rule for the inner highlight, which starts highlightStart frames in and covers
		// highlightSpan frames.
		int mod = (frameIndex + highlightStart) % frameCount;
		int modM = (frameIndex + highlightStart + (highlightSpan - 1)) % frameCount;
		if (mod <= modM) {
			if (i >= mod && i <= modM) return highlightImage;
		} else {
			if (i >= mod || i <= modM) return highlightImage;
		}
		return null;
	}

	protected final boolean acceptsItem(Item item) {
		return item instanceof ProgressBar;
	}
}
