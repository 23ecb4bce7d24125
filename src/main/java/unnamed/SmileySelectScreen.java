/*
 * Screen listing the mood icons' paths in a grid; confirming copies the chosen icon into
 * ChatForm.instance.
 */
package unnamed;

public final class SmileySelectScreen extends Screen {

    private MenuItem okCommand;
    private ItemGrid list;

    public SmileySelectScreen() {
        super("Выбрать смайлик");
        FormManager.positionFullWidth(this);
        backColor = Theme.bgEdit;

        MapIcon[] moods = ClubMoodManager.getInstance().getMoods();
        String[] names = new String[moods.length];
        // Grid positions follow the moods array order, which onCommand relies on when it indexes
        // moods with selectedIndex.
        for (int i = 0; i < names.length; i++) {
            names[i] = moods[i].path;
        }
        list = new ItemGrid(names);
        setContent(list);
        layoutItem(list);
        list.onDestroy();
        onChildAdded(list);

        okCommand = new MenuItem(this);
        setBackCommandLabel("Отменить");
        FormManager.layoutBottom(this);
    }

    /**
     * Always returns true; when super.isFocusable() is false, it first binds okCommand to the left
     * soft key.
     */
    public final boolean isFocusable() {
        if (super.isFocusable()) return true;
        SoftKeyController.getInstance().setLeftCommand(okCommand, "Выбрать",
                Theme.iconColor, true);
        return true;
    }

    public final void onCommand(MenuItem command) {
        if (command == okCommand) {
            // The screen is removed first, then a copy of the selected mood becomes moodInfo and
            // the input field loads its path.
            FormManager.instance.removeElement(this);
            
            ChatForm form = ChatForm.instance;
            MapIcon[] moods = ClubMoodManager.getInstance().getMoods();
            int i = list.selectedIndex;
            MapIcon mood = moods[i];
            
            form.moodInfo = new MapIcon(mood);
            form.inputField.loadIcon(form.moodInfo.path);
            return;
        }
        super.onCommand(command);
    }
}
