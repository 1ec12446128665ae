import java.util.TimerTask;

/**
 * Timeout for one sharing attempt, run on a Timer thread.
 */
final class SharingTimeoutTask extends TimerTask {

	// Reference to the parent ShareSender
	private final ShareSender owner;

	// Construct the timeout task for the given ShareSender
	SharingTimeoutTask(ShareSender owner) {
		this.owner = owner;
	}

	// Fired when the sharing operation times out — cancel sending and show error message
	@Override
	public final void run() {
		// Cancellation is set first so sending stops before the progress dialog goes away.
		ShareSender.setCancelled(true);
		owner.dismissProgress();
		AppHost.loadScreen("Sharing operation timed out");
	}
}
