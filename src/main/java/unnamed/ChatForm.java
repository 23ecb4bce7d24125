package unnamed;

/**
 * The chat of the checked community: a field for the own mood text with its smiley, above the
 * community's mood band (who set which mood, and when). Sending sets the mood through
 * ClubMoodManager.setMoodText; ClubMoodManager calls rebuildMenu when a band reply arrives. The
 * static instance is set in the constructor and cleared by onRefresh; SmileySelectScreen puts the
 * chosen smiley into moodInfo and the field's icon.
 */
public final class ChatForm extends Screen implements EventListener {
    public static ChatForm instance;
    public MapIcon moodInfo;
    public IconField inputField;
    private ListView list;
    private MenuItem menuCommand;
    private MenuItem sendCommand;
    private MenuItem smileyCommand;
    private MenuItem addressCommand;
    private MenuItem refreshCommand;

    public final void onRefresh() {
        // Later code that looks up the instance then finds none.
        instance = null;
    }

    public ChatForm() {
        super("Чат");
        setBackCommandLabel("Закрыть");
        instance = this;
        backColor = Theme.bgEdit;
        FormManager.positionFullWidth(this);
        ClubMoodManager cmm = ClubMoodManager.getInstance();
        // The smiley starts as the current mood; without one it is the "no mood" entry.
        MapIcon mood = cmm.getCurrentMood();
        moodInfo = mood != null ? new MapIcon(mood) : cmm.getMoodAt(-1);
        // The field shows the icon of the starting mood.
        inputField = new IconField(moodInfo.path, "");
        list = new ListView();
        list.backColor = -1;
        list.setListener(this);
        layoutItem(list);
        setContent(list);
        menuCommand = new MenuItem(this);
        sendCommand = new MenuItem(this);
        smileyCommand = new MenuItem(this);
        addressCommand = new MenuItem(this);
        refreshCommand = new MenuItem(this);
        rebuildMenu();
        list.onChildAdded(inputField);
        // The band arrives later; until then the list holds only the field.
        cmm.requestMoodBand();
    }

    /**
     * Lists the field and the band again, keeping the selected row.
     */
    public final void rebuildMenu() {
        // Taken before clear, which would lose it.
        int index = list.getSelectedIndex();
        list.clear();
        list.addChild(inputField);
        String[] items = ClubMoodManager.getInstance().getBandItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                list.addText(items[i]);
            }
        }
        list.onDestroy();
        // Row 0 is the field, so only a band row that still exists is restored.
        if (index > 0 && index < list.getItemCount()) {
            list.selectIndex(index);
        }
        FormManager.instance.refreshCommands();
        MapCanvas.getInstance().requestRepaint();
    }

    public final boolean isFocusable() {
        // Either way the form takes focus; without focusable content the left soft key becomes the
        // menu.
        if (content != null && content.isFocusable()) {
            return true;
        }
        SoftKeyController.getInstance().setLeftCommand(menuCommand, "Меню", Theme.iconColor, true);
        return true;
    }

    /**
     * A band row is the entry at its index minus one, since the field comes first.
     */
    public final void handleEvent(ListView view) {
        // The field row gives -1, which is no band row.
        ClubMoodManager.getInstance().selectedBandIndex = list.getSelectedIndex() - 1;
        FormManager.instance.refreshCommands();
    }

    public final void handleEventWithCode(ListView view, int index) {
        ClubMoodManager.getInstance().selectedBandIndex = index - 1;
        // Activating a band row adds its name to the field, like the address command; the field
        // row does nothing here.
        if (index > 0) {
            onCommand(addressCommand);
        }
    }

    public final void onCommand(MenuItem item) {
        ClubMoodManager cmm = ClubMoodManager.getInstance();
        if (item == menuCommand) {
            Menu menu = new Menu();
            MenuItem2 send = new MenuItem2(sendCommand, "Отправить", -1);
            // One mood goes out at a time; the next may be sent once the band has its answer.
            send.setEnabled(!cmm.moodSetPending);
            menu.addItem(send);
            MenuItem2 smiley = new MenuItem2(smileyCommand, "Смайлик...", -1);
            // Offered only once the mood list is loaded.
            smiley.setEnabled(cmm.getMoods() != null);
            menu.addItem(smiley);
            String address = cmm.getBandActionText();
            // Shown only when the selected band row gives a text.
            if (address != null) {
                menu.addItem(new MenuItem2(addressCommand, address, -1));
            }
            menu.addItem(new MenuItem2(refreshCommand, "Обновить", -1));
            menu.onDestroy();
            menu.showPopup();
            FormManager.instance.addElement(menu);
        } else if (item == sendCommand) {
            String text = inputField.getText();
            // Empty text is not sent.
            if (text.length() != 0) {
                cmm.setMoodText(text, new MapIcon(moodInfo));
                // The field is cleared after sending, and the list is shown again.
                inputField.setText("");
                rebuildMenu();
            }
        } else if (item == smileyCommand) {
            FormManager.instance.addElement(new SmileySelectScreen());
        } else if (item == addressCommand) {
            String name = cmm.getSelectedBandName();
            if (name != null) {
                // The name goes in front: name N and text "hi" give "N, hi".
                inputField.setText(new StringBuffer(name).append(", ").append(inputField.getText()).toString());
                list.onChildAdded(inputField);
                MapCanvas.getInstance().requestRepaint();
            }
        } else if (item == refreshCommand) {
            cmm.requestMoodBand();
        } else {
            super.onCommand(item);
        }
    }
}
