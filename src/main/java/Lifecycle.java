/**
 * Pair of hooks, start and stop, each given a stream and a loader.
 */
public interface Lifecycle {
	void onStart(QueueInputStream stream, PageLoader2 loader);

	void onStop(QueueInputStream stream, PageLoader2 loader);
}
