/**
 * Paints a rectangle in one fill colour by drawing an int pixel array through ScaledGraphics. When
 * AppUtil.hasOffscreenSupport reports support, it keeps a width-by-height buffer that is rebuilt
 * on any size change and drawn with a scan length of width; if that allocation fails, nothing is
 * drawn. Otherwise it keeps a single row, clips negative x and y, and draws the row with a scan
 * length of 0. If that row drawing throws, it switches to the full buffer for good. onShow drops
 * the buffer so that the next paint rebuilds it. The no-argument constructor leaves the fill
 * colour at 0 and uses the single row.
 */
public final class OffscreenBuffer extends ItemPainter {
	
	// Fields
	private boolean nativeBuffer;
	private int fillColor;
	private transient int[] pixels;
	private transient int bufferWidth;
	private int bufferHeight;
	
	// Constructors
	public OffscreenBuffer(int bgColor) {
		this.nativeBuffer = AppUtil.hasOffscreenSupport();
		this.fillColor = bgColor;
	}

	public OffscreenBuffer() { }
	
	// ItemPainter overrides
	public final void paint(int x, int y, int width, int height, ScaledGraphics g) {
		
		if (this.nativeBuffer) {
			if (width != this.bufferWidth || height != this.bufferHeight) {
				this.bufferWidth = width;
				this.bufferHeight = height;
				
				int[] src = null;
				try {
					src = new int[width * height];
				} catch (OutOfMemoryError e) {
					System.gc();
				}
                
				if (src != null) {
					for (int i = src.length - 1; i >= 0; i--) {
						src[i] = this.fillColor;
					}
				}				
				this.pixels = src;
			}
		}
		
		if (width != this.bufferWidth) {
			this.bufferWidth = width;

			int[] src = new int[width];
			for (int i = src.length - 1; i >= 0; i --) {
				src[i] = this.fillColor;
			}
			this.pixels = src;
		}
		
		if (this.nativeBuffer) {
			if (this.pixels != null) {
				g.drawRGBPixels(this.pixels, 0, width, x, y, width, height, true);
			}
		} else {
			if (x < 0) {
				width += x;
				x = 0;
			}
			
			if (width <= 0) {
				return;
			}
			
			if (y < 0) {
				height += y;
				y = 0;
			}
			
			if (height <= 0) {
				return;
			}
			
			try {				
				g.drawRGBPixels(this.pixels, 0, 0, x, y, width, height, true);
			} catch (Exception e) {
				this.nativeBuffer = true;
				this.bufferWidth = width;
	        	this.bufferHeight = height;

	        	int[] src = new int[width * height];
	        	for (int i = src.length - 1; i >= 0; i--) {
	        		src[i] = this.fillColor;
	        	}
	        	this.pixels = src;			
				g.drawRGBPixels(this.pixels, 0, width, x, y, width, height, true);
			}
		}
	}
	
	public final void onShow() {
		this.pixels = null;
		this.bufferWidth = 0;		
	}
	
	// ItemPainter overrides
	public final void setListener(AttributeSet set) { }
	
}
