/*
 * Shows the GPS receivers found by GpsTracker and lets the user pick one to connect. startSearch
 * clears the list and GpsTracker.name, shows a wait alert with a cancel command, starts a 100 ms
 * repeating timer and starts the tracker. Each timer tick appends newly found names through
 * populateDevices. Once GpsTracker.changedStartTimer is set, the next tick closes the alert, stops
 * the timer and retitles the form. onUpdate runs startSearch, so the search restarts every time
 * the form is updated.
 */
package unnamed;

public final class DeviceSearchForm extends Screen implements ChangeListener, EventListener {
	/**
	 * Static, so it is shared by all instances; each startSearch replaces it, and both cancel and
	 * the finishing timer tick remove it.
	 */
	private static Screen waitForm;
	/**
	 * Id of the 100 ms polling task; startSearch removes the old task before scheduling a new one,
	 * so a rescan never leaves two polls running.
	 */
	private int timerId2;
	private ListView deviceList;
	private MenuItem cancelCommand;
	private MenuItem rescanCommand;
	private MenuItem closeCommand;

	public DeviceSearchForm() {
		super("Поиск устр-в...");
		FormManager.positionFullWidth(this);
		this.deviceList = new ListView();
		this.layoutItem(this.deviceList);
		this.deviceList.onDestroy();
		this.deviceList.setListener(this);
		this.populateDevices();
		this.setContent(this.deviceList);
		this.closeCommand = new MenuItem(this);
		this.rescanCommand = new MenuItem(this);
		new MenuItem(this);
	}

	public final void handleEvent(ListView list) {
	}

	/**
	 * The code is passed to connectDevice unchanged, and nothing happens until the tracker has set
	 * changedStartTimer.
	 */
	public final void handleEventWithCode(ListView list, int code) {
		if (GpsTracker.changedStartTimer) {
			FormManager.instance.removeElement(this);
			GpsTracker.getInstance().connectDevice(code);
		}

	}

	public final void onUpdate() {
		super.onUpdate();
		this.startSearch();
	}

	public final void onCommand(MenuItem cmd) {
		if (cmd == this.cancelCommand) {
			GpsTracker.getInstance().cancelRequest();
			FormManager.instance.removeElement(waitForm);
			MapCanvas.getInstance().removeTask(this.timerId2);
		} else if (cmd == this.closeCommand) {
			FormManager.instance.removeElement(this);
		} else if (cmd == this.rescanCommand) {
			this.startSearch();
		} else {
			super.onCommand(cmd);
		}
	}

	public final boolean isFocusable() {
		if (GpsTracker.changedStartTimer) {
			// The rescan soft key is only offered after the first search has finished.
			SoftKeyController.getInstance().setLeftCommand(this.rescanCommand, "Поиск устр.", -1, false);
		}

		return super.isFocusable();
	}

	public final boolean isScrollable() {
		SoftKeyController.getInstance().setRightCommand(this.closeCommand, "Закрыть", -1);
		return true;
	}

	public final void onTimer(int timerId, int interval) {
		if (timerId == this.timerId2) {
			if (GpsTracker.changedStartTimer) {
				FormManager.instance.removeElement(waitForm);
				MapCanvas.getInstance().removeTask(this.timerId2);
				this.setTitle("Список устр-в");
				FormManager.instance.refreshCommands();
			}

			this.populateDevices();
		}

	}

	// appends the devices found since the last call to the list
	private void populateDevices() {
		String[] names = GpsTracker.getInstance().name;
		int currentCount = this.deviceList.getItemCount();
		// Only names past the current item count are added: with 2 items and 5 names, items 2 to 4
		// are appended. A null array or no new names changes nothing.
		if (names != null && names.length > currentCount) {
			Theme style;
			// Every item shares a single Theme object: the first batch creates it, and later
			// batches reuse the style of item 0.
			if (currentCount == 0) {
				(style = new Theme()).foreColor = 16777215;
			} else {
				style = ((Label)this.deviceList.getItem(0)).ownStyle;
			}

			for (; currentCount < names.length; ++currentCount) {
				Label item;
				(item = new Label(names[currentCount])).ownStyle = style;
				item.marked = true;
				this.deviceList.addChild(item);
			}

			this.deviceList.onDestroy();
			MapCanvas.getInstance().requestRepaint();
		}

	}

	private void startSearch() {
		this.setTitle("Поиск устр-в...");
		this.deviceList.clear();
		GpsTracker gps;
		(gps = GpsTracker.getInstance()).name = null;
		(waitForm = FormManager.createAlert(null, "Подождите, идет поиск GPS-приемника. Убедитесь, что GPS-приемник включен.", false)).backColor = Theme.bgHighlight;
		this.cancelCommand = new MenuItem(this);
		this.cancelCommand.label = "Отменить";
		waitForm.rightCommand = this.cancelCommand;
		((Screen)waitForm).dismissable = true;
		FormManager.instance.addElement(waitForm);
		MapCanvas.getInstance().removeTask(this.timerId2);
		this.timerId2 = MapCanvas.getInstance().scheduleRepeating(this, 100);
		gps.start(gps);
	}
}
