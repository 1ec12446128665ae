/**
 * After a 20 ms pause, builds the Window List screen, records the current screen as its display2
 * and makes the new screen current.
 */
final class WindowListThread extends Thread {
	public final void run() {
		try {
			Thread.sleep(20L);
		} catch (Exception ignored) {
		}

		ListScreen screen = new ListScreen("Window List", 1, AppUtil.styles[250]);
		screen.recreateKeyHandler();
		screen.display2 = ScreenNavigator.getCurrent();
		ScreenNavigator.setCurrent(screen);
	}
}
