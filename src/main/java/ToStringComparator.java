public final class ToStringComparator implements ObjectComparator {
	public static final ToStringComparator instance;

	static {
		instance = new ToStringComparator();
	}

	private ToStringComparator() {
	}

	public final int compare(Object left, Object right) {
		// Orders by the string forms; null arguments throw.
		return left.toString().compareTo(right.toString());
	}

	/**
	 * Iterative quicksort with an explicit stack of sub-ranges; the smaller side is always pushed
	 * and the larger one looped on, which keeps the stack depth small. The stack holds one range
	 * more than size/2, so a single element (Find page on a page of one text run) sorts too.
	 */
	public static void quickSort(Object[] arr, int size,
			ObjectComparator cmp) {
		int i;
		int j;
		Object t;
		Object cv;
		int ix;
		int iy;
		int st;
		int hi;
		int lo;

		hi = size - 1;

		int[] sx;
		int[] sy;
		st = size / 2 + 1;
		sx = new int[st];
		sy = new int[st];

		st = 0;
		sx[0] = 0;
		sy[0] = hi;

		while (st >= 0) {
			lo = sx[st];
			hi = sy[st];
			st--;

			while (lo < hi) {
				i = lo;
				j = hi;
				// Pivot is the middle element, so input that is already sorted does not degrade to
				// the worst case.
				cv = arr[(lo + hi) / 2];
				while (i < j) {
					while (cmp.compare(cv, arr[i]) > 0)
						i++;
					while (cmp.compare(cv, arr[j]) < 0)
						j--;
					if (i <= j) {
						t = arr[i];
						arr[i] = arr[j];
						arr[j] = t;
						i++;
						j--;
					}
				}
				ix = j - lo;
				iy = hi - i;

				// Push the larger part and keep working on the smaller one.
				if (ix < iy) {
					if (i < hi) {
						st++;
						sx[st] = i;
						sy[st] = hi;
					}
					hi = j;
				} else {
					if (lo < j) {
						st++;
						sx[st] = lo;
						sy[st] = j;
					}
					lo = i;
				}
			}
		}
	}
}
