package unnamed;

/**
 * Picks a phone number from the phone's address book. It is shown with FormManager.showElement,
 * which returns once a number is chosen or the dialog is closed: value then holds the chosen
 * number (null when none was chosen) and extra the contact's name.
 */
public final class Result extends Screen implements EventListener {
	public String value;
	public String extra;
	private ListView list;
	/**
	 * The numbers of the chosen contact while they are listed for a choice, else null.
	 */
	private String[] phones;
	private MenuItem selectCommand;
	private MenuItem doneCommand;

	public Result() {
		super("Адресная книга");
		setBackCommandLabel("Отменить");
		backColor = Theme.bgEdit;
		FormManager.positionFullWidth(this);
		selectCommand = new MenuItem(this);
		// The left command is the dialog's result; showElement takes it over, so firing it ends
		// the dialog.
		doneCommand = new MenuItem(this);
		setLeftCommand(doneCommand, false);
		Preferences book = Preferences.getInstance();
		// With no contacts the list shows the empty notice and is disabled.
		fill(book.hasContacts() ? book.getNames() : null);
	}

	private void fill(String[] items) {
		list = new ListView();
		list.setListener(this);
		layoutItem(list);
		if (items != null && items.length > 0) {
			for (int i = 0; i < items.length; i++) {
				Label label = new Label(items[i]);
				label.marked = true;
				list.addChild(label);
			}
		} else {
			Label empty = new Label("Список пуст");
			empty.centered = true;
			list.addChild(empty);
			list.enabled = false;
		}
		list.onDestroy();
		setContent(list);
		MapCanvas.getInstance().requestRepaint();
	}

	// A contact with one number is taken at once; for several, its numbers are listed next.
	private void pick(int index) {
		if (index < 0) {
			return;
		}
		Preferences book = Preferences.getInstance();
		String number;
		// Once phones is set, the numbers list is shown and index points into phones.
		if (phones != null) {
			number = MiscUtil.filterPhoneNumber(phones[index]);
		} else if (book.select(index)) {
			number = book.getSelectedValue();
		} else {
			phones = book.getPhones();
			fill(phones);
			return;
		}
		value = number;
		extra = book.getSelectedName();
		// value and extra are set before the command fires, because firing it ends showElement.
		doneCommand.fire();
	}

	public final boolean isFocusable() {
		if (content != null && content.isFocusable()) {
			return true;
		}
		// An empty list offers no select command, so only cancelling is left.
		if (!list.enabled) {
			return false;
		}
		SoftKeyController.getInstance().setLeftCommand(selectCommand, "Выбрать", Theme.iconColor, false);
		return true;
	}

	public final void handleEventWithCode(ListView view, int index) {
		pick(index);
	}

	public final void handleEvent(ListView view) {
	}

	public final void onCommand(MenuItem item) {
		if (item == selectCommand) {
			pick(list.getSelectedIndex());
			return;
		}
		super.onCommand(item);
	}
}
