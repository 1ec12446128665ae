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
		ScreenNavigator.setCurrent(AppUtil.windowManager);
		AppUtil.ready = false;
		AppUtil.startScreen.refreshLayout();
	}
}
