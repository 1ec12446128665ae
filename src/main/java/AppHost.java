/*
 * Keeps one static AnimatedImageItem that is painted over the screen while the paused flag is set.
 * loadScreen points that item at a new source and shows it through setPaused(true). It then starts
 * a fresh DbInitThread, after setting started on any loader thread still alive. paintOverlay draws
 * the item only while paused and only once a screen has been attached with setCurrentScreen.
 * adjustFlags raises BaseScreen.dirtyFlags when the attached screen, or a WindowManager's active
 * screen, is a BrowserPage2.
 */
import javax.microedition.lcdui.Graphics;

public class AppHost {
	public static Item rootScreen;
	private static boolean paused = false;
	private static DbInitThread loaderThread = null;
	static int timeoutMs = 3000;
	
	public static void resetTimeout() {
		timeoutMs = 3000;
	}
	static {
		rootScreen = new AnimatedImageItem(null, null, AppUtil.styles[247]);
	}

	private AppHost() {
	}
	
	
	/**
	 * true shows the item and false hides it; the flag is stored after that call, then the command
	 * refresh runs.
	 */
	public static void setPaused(boolean b) {
		if (b)
			((Item)rootScreen).onShow();
		else
			((Item)rootScreen).onHide();
		paused = b;
		updateCommands();
	}
	public static boolean isPaused() {
		return paused;
	}

	private static void updateCommands() {
		VisibilityAware top = ScreenNavigator.getCurrent().getOwner();
		BaseScreen s = null;
		if (top instanceof WindowManager) {
			s = ((WindowManager) top).activeScreen;
		} else if (top instanceof BaseScreen) {
			s = (BaseScreen) top;
		}
		if (null != s) {
			BaseScreen.requestRepaint();
		}
	}

	
	
	public static synchronized void loadScreen(String path) {
		
		if ((loaderThread != null) && loaderThread.isAlive()) {
			// The old thread is held in t so its started flag can be set before loaderThread is
			// replaced below.
			DbInitThread t = loaderThread; 
			synchronized (AppHost.class) {
				t.started = true;
			}
		}
		((AnimatedImageItem)rootScreen).setSource(path);
		setPaused(true);
		updateCommands();
		loaderThread = new DbInitThread();
		loaderThread.start();
	}
	
	public static void setCurrentScreen(BaseScreen s) {
		((Item)rootScreen).screen = s;
	}

	public static void paintOverlay(Graphics gOrig, int screenHeight) {
		if (paused) {
			ScaledGraphics sg = new ScaledGraphics(gOrig);
			if (rootScreen.getScreen() != null) {
				((AnimatedImageItem)rootScreen).setBounds(BaseScreen.getScreenWidth(), BaseScreen.getScreenWidth(), BaseScreen.getScreenHeight());
				
				rootScreen.paint(
						screenHeight - rootScreen.width - 3, 3,  
						screenHeight - rootScreen.width - 3, screenHeight - 3 ,
						sg 
				);
			}
		}
	}

	public static void adjustFlags() {
		
		BaseScreen s;
		if (((s = rootScreen.getScreen()) instanceof BrowserPage2) ||
				(s instanceof WindowManager && 
					(s = ((WindowManager) s).activeScreen) instanceof BrowserPage2)) {
			// This sets the 0x04 and 0x20 bits of the mask; a repeating key or a pending main item
			// instead sets every bit with -1.
			BaseScreen.dirtyFlags |= 0x24;
			if (BaseScreen.keyRepeat  || (s.mainItem != null && s.mainItem.pending))  {
				BaseScreen.dirtyFlags = -1;
			}
		}
		
	}
	static void refresh() {
		updateCommands();
	}
}
