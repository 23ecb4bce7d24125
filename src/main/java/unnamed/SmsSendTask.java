package unnamed;

/**
 * Watches an SMS command of the contacts manager until it is sent. A send refused by the phone's
 * security drops the operation and explains the SMS permission on the canvas thread; any other
 * failure is left to the operation's error timer.
 */
final class SmsSendTask implements Runnable {
	private final ContactsManager owner;
	private final Loader task;
	/**
	 * Set by the first pass, so the second run only drops the operation and shows the error.
	 */
	private boolean refused;

	SmsSendTask(ContactsManager owner, Loader task) {
		this.owner = owner;
		this.task = task;
	}

	public final void run() {
		if (refused) {
			// Second pass, on the canvas thread: the dialog may block there.
			owner.onStateReset();
			owner.showError(8);
			return;
		}
		// Spins, yielding, until the Loader leaves status 0.
		while (task.status == 0) {
			Thread.yield();
		}
		// Only status 2 is the refusal. Any other status ends the watch and is left to the error
		// timer.
		if (task.status == 2) {
			refused = true;
			MapCanvas.getInstance().invokeLater(this);
		}
	}
}
