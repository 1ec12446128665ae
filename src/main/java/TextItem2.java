/*
 * An Item2 that paints a char array in its font and picks the text color by state, checking
 * selected, then highlighted, then focused, then normal. pos 1 switches to alternate colors. At
 * scale 1 a selected item also gets a filled background box.
 */
import javax.microedition.lcdui.Font;

public class TextItem2 extends Item2 {
	public char[] text;
	
	public Font font;
	public boolean highlighted = false;
	public static int selectionX;

	public TextItem2() {
		super((byte) 0);
	}

	public final void setFont(Font font) {
		this.font = font;
	}

	public int getItemColor(){
		return 0x464B4F;
	}

	public final void paint(Context ctx, int x0, int y0, boolean selected, byte pos,ScaledGraphics g) {
		int x = x0;
		Font f = font;

		g.setFont(f);
		// The background box is drawn only at scale 1; at other scales, selection shows through
		// the text color alone.
		if (g.scale == 1) {
			if (selected) {
				if (pos == 1)
					g.setColor2(0x1E4976);
				else
					g.setColor2(0xE7ECFF);

				g.fillRect(x - 1, y0, width + 2, height + 1); 
				g.setColor2(0x4BA2F0);
			}
		}
		if (text != null) {
			// The previous pen color is restored after drawing, so the caller's color is
			// unchanged.
			int color = g.graphics.getColor();
			
			if (selected) {
				if (pos == 1)
					g.setColor2(0x4E87CE);
				else
					g.setColor2(0x4BA2F0);

			} else if (highlighted) {
				if (AppUtil.theme == 1) {
					g.setColor2(0x680772);
				} else {
					g.setColor2(0x00FF00);
				}
			} else if (focused) {
				if (pos == 1) {
					g.setColor2(0x680772);
				} else {
					g.setColor2(0xCD218F);
				}
			} else {
				if (pos == 1)
					g.setColor2(getItemColor());
				else
					g.setColor2(this.color);
			}

			g.drawChars(text, 0, text.length, x, y0 + f.getBaselinePosition());
			g.setColor2(color);
		}

	}

	/**
	 * Returns the x position just past the first count characters, measured from this item's x.
	 */
	public final int getTextWidth(int count) {
		return x + font.charsWidth(text, 0, count);
	}

}
