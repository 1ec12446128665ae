/**
 * Background ticker for a TransferTask's ProgressItem: about every 500 ms it sets bits in
 * BaseScreen.dirtyFlags and raises a simulated progress value until it passes 40% of the task's
 * maximum. It also cycles dots on the label and advances the task's secondary or primary object
 * when the tick resets, unless paused. The loop ends when running is cleared or the display is
 * gone; a pending restart then sets the status to "Connection", waits on lock if waiting is set,
 * and runs again.
 */
public final class ProgressThread extends Thread {

	TransferTask task;

	boolean running;

	boolean progressing;

	private boolean animating;

	int progress;

	private byte tick;

	private byte dotCount;

	boolean paused = false;

	boolean restartPending = false;

	boolean waiting = false;

	public Object lock = new Object();

	public ProgressThread(TransferTask transferTask) {
		init(transferTask);
	}

	/**
	 * Resets the flags and starts the simulated progress from the task's maxProgress.
	 */
	final void init(TransferTask transferTask) {
		this.running = true;
		this.progressing = true;
		this.animating = true;
		this.progress = transferTask.maxProgress;
		this.tick = 0;
		this.dotCount = 0;
		this.task = transferTask;
	}

	/**
	 * A value above the simulated progress is shown and ends the simulation; for example progress
	 * 30 and value 50 show 50. A lower value only sets totalSize.
	 */
	final void updateProgress(int value) {
		ProgressItem progressItem;
		if ((progressItem = this.task.getDisplay()) != null) {
			if (value > this.progress) {
				progressItem.showSize = false;
				progressItem.setValue(value);
				this.progressing = false;
				return;
			}

			progressItem.totalSize = value;
		}
	}

	public final void run() {
		while (true) {
			try {
			while (this.running) {
				synchronized (this) {
					BaseScreen.dirtyFlags |= 68;

					try {
						// The wait also ends early on a notify on this thread object.
						this.wait(500L);
					} catch (Exception ex) {
					}
				}

				ProgressItem progressItem;

				if (this.running) {
					if ((progressItem = this.task.getDisplay()) != null) {
						if (this.progressing) {
							this.progress++;
							// For a maximum of 100 the limit is (100 << 2) / 10 = 40; progress 41
							// stops the simulation without being shown.
							if (this.progress
									> (this.task.getMaxProgress() << 2) / 10) {
								this.progressing = false;
							} else {
								progressItem.setValue(this.progress);
							}
						}

						if (this.animating) {
							this.tick++;

							if (this.tick % 2 == 0) {
								ProgressItem itemCopy = progressItem;
								String labelText;
								if (((labelText = progressItem.label) instanceof String)) {
									String originalLabel = labelText;
									int dotIndex;

									// Dot cycle: "Loading" becomes "Loading.", "Loading..",
									// "Loading..." and then is cut at its first '.' back to
									// "Loading".
									if (this.dotCount == 3) {
										if ((dotIndex = labelText.indexOf(46)) != -1) {
											labelText = labelText.substring(0, dotIndex);
										}
										this.dotCount = 0;
									} else {
										labelText = new StringBuffer().append(
												labelText).append('.').toString();
										this.dotCount++;
									}

									ProgressItem itemCopy2 = progressItem;
									// The label is replaced only if nobody changed it while the
									// new text was built.
									if (originalLabel.equals(progressItem.label)) {
										progressItem.setLabel(labelText);
									}
									this.tick = 0;
								}
							}
						}

						if (this.tick == 0 && !this.paused) {
							if (this.task.secondary != null) {
								this.task.secondary.advance();
							} else if (this.task.primary != null) {
								this.task.primary.advance();
							}
						}
					} else {
						break;
					}
				}
			}
			} catch(Throwable o) {
			}

			// A Throwable in the loop also lands here; without a pending restart the thread ends.
			if (!this.restartPending) {
				return;
			}

			this.restartPending = false;
			this.running = true;

			this.task.setStatus("Connection");
			// Blocks until another thread calls notify on lock.
			if (this.waiting) {
				synchronized (this.lock) {
					try {
						this.lock.wait();
					} catch (Exception ex) {
					}
				}
			}
		}
	}
}
