/**
 * A thread that runs AppUtil.runMode(1); the window manager argument is ignored.
 */
final class ModeOneThread extends Thread {
	ModeOneThread(WindowManager outer) {
	}

	public final void run() {
		AppUtil.runMode(1);
	}
}
