/*
 * Dialog for picking and describing the user's mood. The main list holds an IconField editor
 * showing the current mood, followed by a nested list with one row per mood plus a last "no mood"
 * row. Choosing a row copies that mood into currentMood and the editor, then returns focus to the
 * editor. isFocusable sets the left soft key to Select while the mood list has focus before the
 * first touch, or to Save while the editor holds text. Save removes the dialog and gives
 * ClubMoodManager the mood with the edited label.
 */
package unnamed;

public final class MoodSettingsScreen extends Screen
	implements EventListener {
	private ListView mainList;
	private ListView moodList;
	/**
	 * Index of the editor within mainList, used to return focus to it after a choice.
	 */
	private int selectedIndex = -1;
	private MenuItem saveCommand;
	private MenuItem selectCommand;
	private IconField editor;
	private MapIcon currentMood;

	public MoodSettingsScreen() {
		super("Моё настроение");
		this.backColor = Theme.bgEdit;
		ListView mainListClone = new ListView();
		mainList = mainListClone;
		mainListClone.backColor = -1;
		
		ClubMoodManager moodManager = ClubMoodManager.getInstance();
		
		// A new MapIcon built from the manager's mood, so label edits go to this object.
		MapIcon moodClone = new MapIcon(moodManager.getCurrentMood());
		currentMood = moodClone;
		IconField editorClone = new IconField(moodClone.path, moodClone.label);
		editor = editorClone;
		editorClone.setNumeric();
		
		mainListClone.addChild(editorClone);
		selectedIndex = mainListClone.indexOfChild(editorClone);
		ListView moodListClone = new ListView();
		moodList = moodListClone;
		
		moodListClone.wrapAround = false;
		moodListClone.setListener(this);
		int lastIndex = moodManager.getMoods().length;
		for (int moodIndex = 0; moodIndex < lastIndex; moodIndex++) {
			MapIcon moodElement = moodManager.getMoodAt(moodIndex);
			String moodString = new StringBuffer().append("<image=").append(moodElement.path).append("> ").append(moodElement.label).toString();
			TextItem moodLabel = new TextItem();
			moodLabel.setText(moodString);
			moodLabel.selectable = true;
			moodListClone.addChild(moodLabel);
		}
	
		String noMoodItem = new StringBuffer().append("<image=").append("not_mood").append("> ").append("Нет настроения").toString();
		TextItem noMoodLabel = new TextItem();
		noMoodLabel.setText(noMoodItem);
		noMoodLabel.selectable = true;
		moodListClone.addChild(noMoodLabel);
		moodListClone.onChildAdded(null);
		
		mainListClone.addChild(moodListClone);
		
		// Nine tenths of the screen width: 240 gives 216.
		mainListClone.setWidth(FormManager.instance.size.width * 9 / 10);
		mainListClone.onDestroy();
		
		setContent(mainListClone);
		FormManager.layoutDialog(this);
		
		selectCommand = new MenuItem(this);
		saveCommand = new MenuItem(this);
		this.setBackCommandLabel("Закрыть");
	}
	
	/**
	 * Called while commands are refreshed; returns true when super agrees or when this screen has
	 * set a left command.
	 */
	public final boolean isFocusable() {
		if (super.isFocusable()) return true;
		ListView mainListClone = mainList;
		Component focusedItem = mainListClone.getFocusTarget();
		if (focusedItem == moodList) {
			if (!MapCanvas.firstTouchDone) {
				SoftKeyController.getInstance().setLeftCommand(selectCommand, "Выбрать", 
				Theme.iconColor, false);
				return true;
			}
		} else if (focusedItem == editor) {
			String moodDesk = editor.getText();
			if (moodDesk.length() > 0) {
				SoftKeyController.getInstance().setLeftCommand(saveCommand, 
					"Сохранить", Theme.iconColor, false);
				return true;
			}
		}
		return false;
	}
	
	public final void handleEvent(ListView listView) {
		FormManager.instance.refreshCommands();
	}
		
	public final void handleEventWithCode(ListView lv, int event) {
		int itemIndex = moodList.getSelectedIndex();
		ClubMoodManager moodManager = ClubMoodManager.getInstance();
		// The row after the last mood is the "no mood" row, so its index becomes -1: with 5 moods,
		// index 5 is looked up as -1.
		if (itemIndex == moodManager.getMoods().length) itemIndex = -1;
		MapIcon mood = moodManager.getMoodAt(itemIndex);
		MapIcon moodClone = new MapIcon(mood);
		currentMood = moodClone;
		IconField editorClone = editor;
		editorClone.setText(mood.label);
		editor.loadIcon(mood.path);
		editor.onDestroy();
		mainList.selectIndex(selectedIndex);
	}


	public final void onCommand(MenuItem command) {
		MenuItem selectCommandClone = selectCommand;
		// The select command runs the same path as a list event; handleEventWithCode ignores the
		// code.
		if (command == selectCommandClone) this.handleEventWithCode(null, 0xFFFFFFFE);
		MenuItem saveCommandClone = saveCommand;
		// Only the save command skips super.onCommand, so a select command also reaches it.
		if (command == saveCommandClone) {
			FormManager.instance.removeElement(this);
			MapIcon moodClone = currentMood;
			String fName = editor.getText();
			moodClone.label = fName;
			ClubMoodManager.getInstance().setPendingMood(moodClone);
		} else {
			super.onCommand(command);
		}
	}
}
