/*
 * Dialog for entering a phone number and sending a fixed recommendation text by SMS. It prefills
 * the number from Preferences and offers an address-book button when PIM is supported. The send
 * command appears once enough characters are typed. Sending runs a Loader on one thread and an
 * SmsWaiter on another, which receives the dialog, the loader and the wait message.
 */
package unnamed;

public final class PhoneNumberScreen extends Screen {
	private InputField phoneField;
	private MenuItem sendCommand;
	private MenuItem addressBookCommand;

	PhoneNumberScreen() {
		super("Номер телефона");
		setBackCommandLabel("Закрыть");
		backColor = Theme.bgEdit;
		addressBookCommand = new MenuItem(this);

		ListView list;
		(list = new ListView()).backColor = backColor;
		phoneField = new InputField();
		phoneField.inputMode = 4;
		phoneField.maxLength = 14;
		phoneField.parentForm = this;
		if (Preferences.isCreated()) {
			Preferences prefs = Preferences.getInstance();
			String s;
			// The default value wins; the selected value is used only when the default is empty,
			// and an empty result leaves the field blank.
			if ((s = Preferences.defaultValue()).equals("")) {
				s = prefs.getSelectedValue();
			}

			if (!s.equals("")) {
				phoneField.setText(s);
			}
		}

		list.addChild(phoneField);

		if (AppConfig.isPimSupported()) {
			IconButton button;
			(button = new IconButton()).setText("Адресная книга");
			button.marked = true;
			button.actionListener = addressBookCommand;
			list.addChild(button);
		}

		list.setWidth(FormManager.instance.size.width * 9 / 10);
		list.onDestroy();
		list.setHeight(list.preferredHeight());
		setContent(list);
		FormManager.layoutDialog(this);
		sendCommand = new MenuItem(this);
	}

	public final void onResume() {
		FormManager.instance.refreshCommands();
	}

	/**
	 * A focused child that sets its own soft keys comes first. Otherwise the send command is
	 * offered only once at least 11 characters are entered, and false leaves the left key empty.
	 */
	public final boolean isFocusable() {
		if (content != null && content.isFocusable()) {
			return true;
		} else if (phoneField.getText().length() >= 11) {
			// A full number was entered: offer the send command
			SoftKeyController.getInstance().setLeftCommand(sendCommand, "Отправить", -1, false);
			return true;
		} else {
			return false;
		}
	}

	public final void onCommand(MenuItem command) {
		if (command == addressBookCommand) {
			Result result = new Result();
			FormManager.instance.showElement(result);
			// result.value is read as soon as showElement returns; a null value keeps the typed
			// number.
			if (result.value != null) {
				phoneField.setText(result.value);
				MapCanvas.getInstance().requestRepaint();
			}

			return;
		} else if (command == sendCommand) {
			String phone = MiscUtil.filterPhoneNumber(phoneField.getText());
			Screen waitScreen = FormManager.createMessage("Подождите...\nИдет отправка SMS...");
			FormManager.instance.addElement(waitScreen);
			// The wait message is painted before the threads start, so it is visible while sending
			// runs.
			MapCanvas.getInstance().repaintAndWait();
			Loader loader = new Loader(phone, "Рекомендую бесплатное приложение ГеоКомпас: http://m.geokompas.example/ymm?s", (byte) 2);

			try {
				(new Thread(loader)).start();
			} catch (Exception ignored) {
			}

			(new Thread(new SmsWaiter(this, loader, waitScreen))).start();
		} else {
			// Any other command closes the dialog, releasing Preferences first when PIM is
			// supported.
			if (AppConfig.isPimSupported()) {
				Preferences.release();
			}

			FormManager.instance.removeElement(this);
			super.onCommand(command);
		}

	}
}
