/*
 * Waits on its own thread until a Loader leaves status 0, then removes the waiting screen and the
 * phone number screen. On failure it shows a message: a permission explanation for status 2, a
 * generic error otherwise.
 */
package unnamed;

final class SmsWaiter implements Runnable {
	private final Loader task;
	private final Screen screen;
	private final PhoneNumberScreen previous;
	
	SmsWaiter(PhoneNumberScreen owner, Loader task,
			Screen form) {
		this.previous = owner;
		this.task = task;
		this.screen = form;
	}
	
	public final void run() {
		// Busy-waits with yield and depends on status being volatile to see the change.
		while (task.status == 0) {
			Thread.yield();
		}
		FormManager formManager = FormManager.instance;
		Screen wait = screen;
		formManager.removeElement(wait);
		wait = previous;
		formManager.removeElement(wait);
		int status = task.status;
		if (status != 1) {
			String message = status == 2 ? "Для выполнения запроса необходимо "
					+ "разрешить отправку СМС в настройках системы "
					+ "безопасности или при запросе. Для изменения"
					+ " настроек требуется перезапуск приложения."
					: "Ошибка";
			Screen form = FormManager.createMessage(message);
			form.setBackCommandLabel("\u041eK");
			formManager.addElement(form);
		}
	}
}
