/**
 * Acts as a progress loader and holds an integer sine routine. load sleeps 10000/(100-step) ms,
 * which is 100 ms at step 0, and returns step+1 until AppUtil is ready; the next call then sleeps
 * 500 ms and returns 100. finish pops the screen. sine treats 1000 units as a full turn, folds the
 * angle into a quarter turn and evaluates a fixed-point Taylor polynomial, so 250 gives 1000.
 */
public final class MathUtil implements Loader {
	private boolean finished;

	MathUtil(byte flag) {
		finished = false;
	}

	public final int load(int step) throws InterruptedException {
		if (finished) {
			Thread.sleep(500);
			return 100;
		}

		if (AppUtil.isReady()) {
			finished = true;
		}

		Thread.sleep(10000 / (100 - step));
		return step + 1;
	}

	public final void finish() {
		ScreenNavigator.popScreen();
	}

	private MathUtil() {}

	public static int sine(int milliDegrees) {
		int sign = 1;
		int reduced = milliDegrees % 1000;

		if (reduced < 0) {
			reduced += 1000;
		}

		if (reduced > 250) {
			if (reduced < 500) {
				reduced = 500 - reduced;
			} else if (reduced < 750) {
				sign = -1;
				reduced -= 500;
			} else {
				sign = -1;
				reduced = 1000 - reduced;
			}
		}

		int div = 1000;
		int interp = reduced * 3141 * 2 / div;
		int interp2 = interp * interp / div;
		int poly = -interp2 / 6 * div + interp2 * interp2 / 120;
		div *= div;

		return sign * (int) ((interp * div + interp * poly) / 1005000L);
	}
}
