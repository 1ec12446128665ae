/**
 * A thread that runs AppUtil.runMode(2); the window manager argument is ignored.
 */
final class ModeTwoThread extends Thread {
	ModeTwoThread(WindowManager outer) {
	}

	public final void run() {
		AppUtil.runMode(2);
	}
}
