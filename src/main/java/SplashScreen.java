/*
 * A startup canvas that draws a logo, a wrapped status message and a progress bar, and runs
 * loading on its own thread. The first onShow, which isVisible also triggers, starts run. run
 * calls loader.load with the last returned step until that step reaches 100, then calls
 * loader.finish. Each step sets progress from the display width and asks for a repaint. Key and
 * pointer input is ignored.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseCanvas implements ActionHost,
		Runnable {
	private Image logoImage;

	private int textColor = 0x00FFFFFF;

	private int backgroundColor = 0x00156199;

	public String message;

	private boolean started;

	private int progress = 0;

	private Image barImage;

	private Loader loader;

	public final void setMessage(String msg) {
		message = msg;
	}
	
	public SplashScreen(Loader loader) {
		this.loader = loader;

		try {
			if (logoImage == null)
				logoImage = Image.createImage("/cz");
		} catch (Exception e) {

			logoImage = null;
		}
		
	}

		public final void paint(javax.microedition.lcdui.Graphics gOrig) {
			ScaledGraphics g = new ScaledGraphics(gOrig);
			if (barImage == null) {
				try {
					barImage = Image.createImage("/cx");
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			int h = getDisplayHeight(), w = getDisplayWidth();
			g.setColor2(backgroundColor);

			g.fillRect(0, 0, w, h);
			// Positions are fractions of the display size, so the layout scales; the logo's bottom
			// sits at 205/240 of the height, the same row as the bar.
			g.drawScaledImage(logoImage, w / 2, (h * 205 / 240),
					Graphics.BOTTOM | Graphics.HCENTER);
			Font f;
			try {
				f = AppUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			} catch (Exception e) {
				f = Font.getDefaultFont();
			}
			g.graphics.setColor(0xCC, 0xCC, 0xCC);
			g.setFont(f);

			g.drawString(" ", w * 120 / 240, h * 196 / 320, Graphics.TOP
					| Graphics.HCENTER);

			Font f2;
			try {
				f2 = AppUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			} catch (Exception e) {
				f2 = Font.getDefaultFont();
			}
			if (message != null) {
				g.setColor2(textColor);

				g.setFont(f2);
				String[] arr = AppUtil.wrapText(message, f2, w - 10, w - 10);

				// Message lines start at 215/240 of the height and step down by the font height
				// plus one pixel.
				int l2 = (h * 215 / 240);
				int j = 0;
				while (j < arr.length) {
					g.drawString(arr[j], w / 2, l2, Graphics.TOP
							| Graphics.HCENTER);
					l2 += (f2.getHeight() + 1);
					j++;
				}
			}

			// Background of the progress bar, drawn as a six-line gradient
			g.setColor2(0x3F91DA);
			// The bar spans 7/48 to 41/48 of the width; on a 240-wide display that is x 35 to 205,
			// 170 pixels long.
			int l = (h * 205 / 240);
			g.drawLine(w * 7 / 48, l, w * 41 / 48, l);
			g.setColor2(0x3684CC);
			g.drawLine(w * 7 / 48, l + 1, w * 41 / 48, l + 1);
			g.setColor2(0x2464A4);
			g.drawLine(w * 7 / 48, l + 2, w * 41 / 48, l + 2);
			g.setColor2(0x174A81);
			g.drawLine(w * 7 / 48, l + 3, w * 41 / 48, l + 3);
			g.setColor2(0x0B3067);
			g.drawLine(w * 7 / 48, l + 4, w * 41 / 48, l + 4);
			g.setColor2(0x002C60);
			g.drawLine(w * 7 / 48, l + 5, w * 41 / 48, l + 5);

			// Filled part of the progress bar
			g.setColor2(0x00A2DB);
			g.drawLine(w * 7 / 48, l, w * 7 / 48 + 1 + progress, l);

			g.setColor2(0x019EE5);
			g.drawLine(w * 7 / 48, l + 1, w * 7 / 48 + 1 + progress, l + 1);

			g.setColor2(0x019FE6);
			g.drawLine(w * 7 / 48, l + 2, w * 7 / 48 + 1 + progress, l + 2);

			g.setColor2(0x00A1E1);

			g.drawLine(w * 7 / 48, l + 3, w * 7 / 48 + 1 + progress, l + 3);

			g.setColor2(0x00A1EA);
			g.drawLine(w * 7 / 48, l + 4, w * 7 / 48 + 1 + progress, l + 4);

			g.setColor2(0x029ED7);

			g.drawLine(w * 7 / 48, l + 5, w * 7 / 48 + 1 + progress, l + 5);

			// The clip keeps the bar-end image right of the bar start. The image is drawn
			// right-aligned just past the filled length and vertically centered on the bar's
			// fourth row.
			g.setClip(w * 7 / 48 + 1, l, w, l);
			l = (h * 205 / 240);
			g.drawScaledImage(barImage, w * 7 / 48 + 3 + progress, l + 3, Graphics.VCENTER | Graphics.RIGHT);
			
			g.setClip(0, 0, w, l);
		}

		public final void run() {
			int s = 0;

			while (true) {
				try {
					// load receives the last step and returns the next; an exception advances the
					// step by one, so a failing step still moves forward.
					s = loader.load(s);
				} catch (Exception e) {
					s++;
				}
				// progress = width * 34 * s / 4800, so at s = 100 it reaches 34/48 of the width,
				// the full bar (170 on a 240-wide display); at s = 50 there it is 85.
				int t = getDisplayWidth() * 34;
				progress = t * s / 4800;
				requestRepaint();

				if (s >= 100)
					break;
			}
			loader.finish();
		}

		public final void dispatchKeyPressed(int keyCode) {
		}

		public final void dispatchKeyReleased(int keyCode) {
		}

		public final void dispatchKeyRepeated(int keyCode) {
		}

		public final void pointerPressed(int x, int y) {
		}

		public final void dispatchPointerReleased(int x, int y) {
		}

		public final void pointerDragged(int x, int y) {
		}

		public final void sizeChanged(int w, int h) {
			requestRepaint();
		}

		/**
		 * Reporting visibility also calls onShow, which starts loading the first time only.
		 */
		public final boolean isVisible() {
			onShow();
			return true;
		}

		public final boolean isBusy() {
			return true;
		}

		public final void onHide() {
		}

		/**
		 * showDisplay runs on every call, but the started flag lets only the first call create the
		 * loading thread.
		 */
		public final void onShow() {
			super.showDisplay();
			if (started)
				return;
			started = true;
			Thread t = new Thread(this);
			t.start();
		}

		public final VisibilityAware getOwner() {
			return this;
		}

	}
