/*
 * Draws a horizontal gauge item showing a value between zero and a maximum. The bar is either a
 * solid rectangle painted directly or a striped image that is rebuilt when the value changes. A
 * maximum of -1 switches to indeterminate mode, where the value picks one of four animation kinds
 * drawn into a fixed-size image. layoutContent sizes the bar and builds the image before drawSelf
 * paints it, and setValue redraws the image only while the item is attached. Kind 2 animates by
 * registering with AnimationLoop, after which update advances the stripe offset each frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressBar extends Item {
	
	private int value;
	protected String text;
	
	private int maxValue;
	private boolean interactive;
	
	/**
	 * Fill color of the bar; attribute 18 replaces it.
	 */
	private int baseColor = 0xFF;
	
	/**
	 * 1 draws the bar as a striped image, 0 fills a plain rectangle in drawSelf; attribute 21
	 * picks between them.
	 */
	private int style = 1;
	
	/**
	 * Gap before each stripe; one stripe plus its margin makes one 9-pixel step with these
	 * defaults.
	 */
	private int margin = 6;
	private int stripeWidth = 3;
	private int stripeColor = 0xFFFFFF;
	
	private Image barImage;
	
	private boolean indeterminate;
	/**
	 * Stripe shift in pixels for kind 2 and fill progress for kind 3; both wrap back to 0.
	 */
	private int animationOffset;
	
	private boolean showLabel = true;
	private int labelColor;
	private Font labelFont;
	private int labelWidth;
	/**
	 * 0 puts the label left of the bar, 1 right-aligns it at the item's right edge, 2 centers it
	 * over the bar.
	 */
	private int labelAlign = 0;
	
	/**
	 * Bar height from attribute 20; 0 or less means the default of 10 pixels.
	 */
	private int preferredHeight;
	
	public ProgressBar( String text, boolean interactive, int maxValue, int value, AttributeSet attrs ) {
		super( text, 0, 0, attrs );
		
		// check for indeterminate state
		if( maxValue == -1 ) {
			indeterminate = true;
			
			this.maxValue = 20;
			
			if( value != 0
					&& value != 2
					&& value != 1
					&& value != 3 ) {
				throw new RuntimeException();
			}
		} else if( maxValue < 0 ) {
			throw new RuntimeException();
		} else if( value < 0 || value > maxValue ) {
			throw new RuntimeException();
		}
		
		this.interactive = false;
		// In indeterminate mode this stores -1; layoutContent later sets 20 as the step count for
		// the fill animation.
		this.maxValue = maxValue;
		
		indeterminate = ( maxValue == -1 );
		
		// Goes through setValue so the label text and, when attached, the image are set up the
		// same way as for later updates.
		setValue( value );
	}
	
	public void setValue( int value ) {
		// in indeterminate mode the value selects the animation type
		if( indeterminate ) {
			// Leaving kind 2 stops the per-frame callbacks.
			if( this.value == 2 && value != 2 ) {
				AnimationLoop.removeListener( this );
			}
			
			if( value == 0 ) {
				animationOffset = 0;
			} else if( value == 2 ) {
				// Registers only on entry into kind 2 while focused; otherwise onShow does the
				// registration.
				if( focused && this.value != 2 ) {
					AnimationLoop.addListener( this );
				}
			} else if( value == 1 ) {
				animationOffset = 0;
			} else if( value == 3 ) {
				// Each call with 3 advances the fill by one of maxValue steps and starts over from
				// empty after passing the end.
				animationOffset++;
				
				if( animationOffset > maxValue ) {
					animationOffset = 0;
				}
			} else {
				throw new RuntimeException();
			}
		} else if( value < 0 ) {
			value = 0;
		} else if( value > maxValue ) {
			value = maxValue;
		}
		
		this.value = value;
		
		// The label shows the raw number, not a percentage.
		this.text = Integer.toString( value );
		
		// refresh bar
		if( child == null && isShown() ) {
			if( indeterminate ) {
				drawIndeterminate();
			} else {
				if( style != 0 ) {
					buildBarImage();
				}
			}
		}
		
		if( focused ) {
			refresh();
		}
	}
	
	private void buildBarImage() {
		// Scales through a truncated percentage: value 3 of 8 on a 100-pixel track gives 3*100/8 =
		// 37, then 37*100/100 = 37 pixels.
		int w = value * 100 / maxValue * ( layoutWidth - labelWidth ) / 100;
		
		// An image needs a positive width, so an empty bar still gets one pixel.
		if( w == 0 ) {
			w = 1;
		}
		
		barImage = Image.createImage( w, layoutHeight );

		Graphics g = barImage.getGraphics();
		
		// fill with color
		if( style == 1 ) {
			g.setColor( baseColor );
			g.fillRect( 0, 0, w, layoutHeight );
			
			g.setColor( stripeColor );
			
			// Stripes start at the margin and repeat every stripeWidth + margin pixels, so with
			// the defaults they fall at 6, 15, 24 and so on.
			for( int i = margin, len = w ; i < len ; i += stripeWidth + margin ) {
				g.fillRect( i, 0, stripeWidth, layoutHeight );
			}	
		} else {
			g.setColor( baseColor );
			g.fillRect( 0, 0, w, layoutHeight );	
		}
	}
	
	private void drawIndeterminate() {
		// Draws into the image created by layoutContent, so a layout pass must come first.
		Graphics g = barImage.getGraphics();

		if( value == 0 || value == 1 ) {
			// empty bar with stripes, clear image
			g.setColor( stripeColor );
			g.fillRect( 0, 0, layoutWidth, layoutHeight );
		} else if( value == 2 ) {
			// full bar with stripes, move
			g.setColor( baseColor );
			g.fillRect( 0, 0, layoutWidth, layoutHeight );
			
			g.setColor( stripeColor );
			
			int step = margin + stripeWidth;
			
			// Starting one step left of the offset keeps the left edge covered while the pattern
			// slides right.
			for( int i = animationOffset - step, len = layoutWidth ; i < len ; i += step ) {
				g.fillRect( i, 0, stripeWidth, layoutHeight );
			}
		} else {
			// Fill width comes from the step count: offset 5 of 20 on a 120-pixel image gives 25
			// percent, so 30 pixels.
			int w = ( animationOffset * 100 / maxValue ) * layoutWidth / 100;
			
			// striped bar, fill animation
			g.setColor( stripeColor );
			g.fillRect( 0, 0, layoutWidth, layoutHeight );
			
			g.setColor( baseColor );
			
			int step = margin + stripeWidth;
			
			// Covers the filled part with base-color blocks margin pixels wide, leaving
			// stripe-colored gaps between them.
			for( int i = 0 ; i < w ; i += step ) {
				g.fillRect( i, 0, margin, layoutHeight );
			}
		}
	}
	
	public final int getValue() {
		return value;
	}
	
	public final void setMaxValue( int maxValue ) {
		// Marks the layout invalid so the label width and image are rebuilt for the new maximum.
		invalidate( false );
		
		// check properties
		if( maxValue == -1 ) {
			// Switching into indeterminate mode from another maximum resets to animation kind 0.
			if( this.maxValue != maxValue ) {
				value = 0;
			}

			indeterminate = true;
		} else if( maxValue < 0 ) {
			throw new RuntimeException();
		} else {
			indeterminate = false;
		}
		
		// Leaving indeterminate mode while in kind 2 ends the frame callbacks.
		if( maxValue != -1 && value == 2 ) {

			AnimationLoop.removeListener( this );
		}
		
		this.maxValue = maxValue;
		
		invalidate( false );
	}
	
	public final int getMaxValue() {
		return maxValue;
	}
	
	public final boolean isInteractive() {
		return interactive;
	}

	public void drawSelf( int x, int y, int left, int right, ScaledGraphics g ) {
		// label
		if( showLabel && labelAlign == 0 ) {
			g.setFont( labelFont );
			
			g.setColor2( labelColor );
			
			g.drawString( text, x, y, 20 );
			
			x += labelWidth;
		}
		
		// bar image
		if( indeterminate ) {
			if( barImage != null ) {
				g.drawScaledImage( barImage, x, y, 20 );
			}
		} else {
			if( style == 0 ) {
				int w = layoutWidth;

				if( showLabel && ( labelAlign != 2 ) ) {
					w -= labelWidth;
				}

				// The plain style scales at paint time, and the +1 keeps a zero value visible;
				// e.g. 5 of 10 on 100 pixels fills 51.
				int gauge = ( w * value / maxValue ) + 1;

				g.setColor2( baseColor );

				g.fillRect( x, y, gauge, layoutHeight );
			} else {
				g.drawScaledImage( barImage, x, y, 20 );
			}
		}

		// label
		if( showLabel ) {	
			if( labelAlign == 2 ) {
				g.setFont( labelFont );
				
				g.setColor2( labelColor );
				
				// Anchor 17 is TOP|HCENTER; the label is centered between left and right and
				// vertically within the bar.
				g.drawString( text, left + ( ( right - left ) >> 1 ), y + ( ( layoutHeight - labelFont.getHeight() ) / 2 ), 
						17 );
			} else if( labelAlign == 1 ) {
				g.setFont( labelFont );
				
				g.setColor2( labelColor );
				
				// Anchor 24 is TOP|RIGHT, so the text ends at the right edge.
				g.drawString( text, right, y, 24 );
			}
		}
	}

	protected final void layoutContent( int maxWidth, int screenWidth, int screenHeight ) {
		labelWidth = 0;
		
		int textHeight = 0;
		
		if( indeterminate ) {
			// Indeterminate bars never show a label.
			showLabel = false;
		}
		
		if( showLabel ) {
			if( labelFont == null ) {
				labelFont = Font.getDefaultFont();
			}
			
			textHeight = labelFont.getHeight();
			
			// Measuring the maximum value's digits reserves room for the widest label, plus the
			// right border.
			labelWidth = labelFont.stringWidth( "" + maxValue ) + borderRight;
		}

		// check preferred height
		if( preferredHeight > 0 ) {
			layoutHeight = preferredHeight;
		} else {
			layoutHeight = 10;
		}

		// The bar grows to fit the label font.
		if( layoutHeight < textHeight ) {
			layoutHeight = textHeight;
		}

		// check for fixed width
		if( expand ) {
			layoutWidth = screenWidth;
		} else {
			// Style flag 0x400 asks for a third of the screen width, at least 10 pixels.
			if( ( styleFlags & 0x400 ) == 0x400 ) {
				layoutWidth = Math.max( screenWidth / 3, 10 );
			} else {
				layoutWidth = maxWidth;
			}
		}
		
		if( indeterminate ) {
			// Gives the kind 3 fill animation 20 steps.
			maxValue = 20;

			int fillWidth = layoutWidth - labelWidth;
			int fillHeight = layoutHeight;
			
			// create image
			if( fillWidth > 0 && fillHeight > 0 ) {
				barImage = Image.createImage( fillWidth, fillHeight );
				
				drawIndeterminate();
			} else {
				// An indeterminate bar with no room left for its image fails layout.
				throw new RuntimeException();
			}
		} else {
			if( style != 0 ) {
				buildBarImage();
			}
		}
	}

	public final void applyStyle( AttributeSet attrs ) {
		super.applyStyle( attrs );
		
		Integer value = null;
		
		// check bar presentation type
		value = attrs.getInteger( 21 );
		
		if( value != null ) {
			// Attribute value 0 selects the striped image; any other value selects the plain fill.
			if( value.intValue() == 0 ) {
				style = 1;
			} else {
				style = 0;
			}
		}

		// Label settings apply only to determinate bars.
		if( maxValue != -1 ) {
			// check label font
			if( attrs.getFont() != null ) {
				labelFont = attrs.getFont();
			}
			
			// The label color comes from the attribute set's selected index.
			labelColor = attrs.getSelectedIndex();
			
			// check label style
			value = attrs.getInteger( 26 );

			if( value != null ) {
				labelAlign = value.intValue();
			}
		}
		
		// check animation type
		value = attrs.getInteger( 130 );
		
		if( value != null ) {
			value.intValue();
		}
	}

	public final void applyAttributes( AttributeSet attrs, boolean highlighted ) {
		// apply other styles
		super.applyAttributes( attrs, highlighted );
		
		Integer value = null;
		
		// check base color
		value = attrs.getInteger( 18 );
		
		if( value != null ) {
			baseColor = value.intValue();
		}
		
		// check color set
		value = attrs.getInteger( 353 );
		
		if( value != null ) {
			// bar color set
			value.intValue();
		}
		
		// check height
		value = attrs.getInteger( 20 );
		
		if( value != null ) {
			// layoutContent uses this; values of 0 or less fall back to 10 pixels.
			preferredHeight = value.intValue();
		}
	}
	
	// interaction
	public final boolean handlePress( int keyCode, int gameAction ) {
		// Non-interactive bars leave key events to the caller.
		if( interactive == false ) {
			return false;
		}

		if( gameAction == Canvas.RIGHT ) {
			if( value < maxValue ) {
				value++;

				setValue( value );

				requestRepaint();
			}

			// Left and right are consumed even at the limits, so focus does not move.
			return true;
		} else if( gameAction == Canvas.LEFT ) {
			if( value > 0 ) {
				value--;

				setValue( value );

				requestRepaint();
			}

			return true;
		}

		return false;
	}
	
	public final boolean pointerPressed( int x, int y ) {
		if( indeterminate == false && interactive && contains( x, y ) ) {
			// forward event
			if( child != null ) {
				if( child.handlePointerPressed( x, y ) ) {
					return true;
				}
			}
			
			int bitmapWidth = layoutWidth;
			
			if( showLabel && labelAlign == 0 ) {
				x -= labelWidth;
				
				bitmapWidth -= labelWidth;
			}
			
			// Half a value's width, added before scaling so that a tap rounds to the nearest
			// value: width 100 and maximum 10 give 5, and local x 16 becomes 21, which maps to
			// value 2.
			int delta = bitmapWidth / ( maxValue << 1 );
			
			// Converts x to a position relative to the item and adds the rounding offset.
			x -= this.x - delta;
			
			int slider = x * maxValue / bitmapWidth;
			
			if( slider != value ) {
				// set the value
				setValue( slider );
				
				// refresh
				requestRepaint();
			}
			
			return true;
		}
		
		return super.pointerPressed( x, y );
	}
	
	public final boolean pointerDragged( int x, int y ) {
		if( indeterminate == false && interactive && contains( x, y ) ) {
			// forward event
			if( child != null ) {
				if( child.handlePointerDragged( x, y ) ) {
					return true;
				}
			}
			
			int bitmapWidth = layoutWidth;
			
			if( showLabel && labelAlign == 0 ) {
				x -= labelWidth;
				bitmapWidth -= labelWidth;
			}
			
			// Uses the same mapping as pointerPressed.
			int delta = bitmapWidth / ( maxValue << 1 );
			
			x -= this.x - delta;
			
			int slider = x * maxValue / bitmapWidth;
			
			if( slider != value ) {
				// set the value
				setValue( slider );
				
				// refresh
				requestRepaint();
			}
			
			return true;
		}
		
		return super.pointerDragged( x, y );
	}
	
	public final boolean animate() {
		boolean ret = false;
		
		// custom animation
		if( child != null ) {
			return ret;
		}
		
		// Only kind 2 moves on each frame, and the offset wraps after one stripe step so the
		// pattern looks continuous.
		if( indeterminate && value == 2 && isShown() ) {
			animationOffset++;
			
			if( animationOffset > margin + stripeWidth ) {
				animationOffset = 0;
			}
			
			drawIndeterminate();
			
			return true;
		}
		
		return ret;
	}
	
	public void onHide() {
		super.onHide();
		
		// Matches the registration in onShow, so hidden bars stop animating.
		if( indeterminate && value == 2 ) {
			AnimationLoop.removeListener( this );
		}
		
		focused = false;
	}
	
	public void onShow() {
		super.onShow();
		
		if( indeterminate && value == 2 ) {
			AnimationLoop.addListener( this );
		}
		
		// Showing also marks the bar focused, and setValue checks this flag before registering
		// animation and before repainting.
		focused = true;
	}
	
	/**
	 * Runs the moving-stripe animation once per frame and repaints the bar when it moved.
	 */
	public void update( long time, Bounds bounds ) {
		super.update( time, bounds );
		
		// Repaints only the bar area, and only on frames where the stripes moved.
		if( animate() ) {
			paintRegion( bounds, 0, 0, layoutWidth, layoutHeight );
		}
	}
	
	// Names other files use for Item members on a gauge.
	
	public final boolean isShown() {
		// Being attached to a parent counts as shown.
		return attached;
	}
	
	protected final void refresh() {
		requestRepaint();
	}
	
	protected final void invalidate( boolean valid ) {
		setLayoutValid( valid );
	}
	
	public final boolean contains( int x, int y ) {
		return containsLocal( x, y );
	}
	
	public final void paintAt( int x, int y, int left, int right, ScaledGraphics g ) {
		paint( x, y, left, right, g );
	}
	
	/**
	 * measure and setBounds both run the same layout pass.
	 */
	public final void measure( int pass, int availWidth, int availHeight ) {
		layout( pass, availWidth, availHeight );
	}
	
	public final void setBounds( int pass, int availWidth, int availHeight ) {
		layout( pass, availWidth, availHeight );
	}
	
	public final boolean isEmpty() {
		return isLayoutValid();
	}
}
