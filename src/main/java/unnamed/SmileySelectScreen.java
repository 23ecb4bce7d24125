package unnamed;

public final class SmileySelectScreen extends BaseScreen {

    private Action okCommand;
    private ChoiceList list;

    public SmileySelectScreen() {
        super("Выбрать смайлик");
        ScreenManager.positionFullWidth(this);
        background = Theme.bgEdit;

        Mood[] moods = DataManager.getInstance().getMoods();
        String[] names = new String[moods.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = moods[i].path;
        }
        list = new ChoiceList(names);
        add(list);
        list.layout();
        focus(list);

        okCommand = new Action(this);
        setCancelLabel("Отменить");
        ScreenManager.layoutBottom(this);
    }

    public final boolean fillMenu() {
        if (super.fillMenu()) return true;
        MenuBar.getInstance().addAction(okCommand, "Выбрать",
                Theme.iconColor, true);
        return true;
    }

    public final void onCommand(Action command) {
        if (command == okCommand) {
            ScreenManager.instance.removeElement(this);
            
            ChatForm form = ChatForm.instance;
            Mood[] moods = DataManager.getInstance().getMoods();
            int i = list.selectedIndex;
            Mood mood = moods[i];
            
            form.moodInfo = new Mood(mood);
            form.inputField.insert(form.moodInfo.path);
            return;
        }
        super.onCommand(command);
    }
}
