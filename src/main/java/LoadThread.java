final class LoadThread extends Thread {
	private final BrowserPage owner;

	LoadThread(BrowserPage page) {
		this.owner = page;
	}

	/**
	 * The order is: initialise the app, enable options, upload fonts, drop the loading page, then
	 * show the start screen and lay it out.
	 */
	public final void run() {
		AppUtil.initApp();
		AppUtil.windowManager.setOptionsEnabled(true);
		AppUtil.started = true;
		new FontUploader().upload();
		this.owner.unloadPage();
		// The start page is shown in the window manager's first window: shown alone (the first
		// commit's setCurrent(startScreen)) it had no window strip and its right soft key
		// switched its tabs.
		ScreenNavigator.setCurrent(AppUtil.windowManager);
		AppUtil.ready = false;
		AppUtil.startScreen.refreshLayout();
	}
}
