/*
 * Builds its list once in the constructor, one label per contact in array order, so a list index
 * is also an index into OperatorContacts.getContacts() in every handler. Each action is a MenuItem
 * created for this form and told apart by identity in onCommand. On touch devices
 * (MapCanvas.firstTouchDone) selecting an entry pops up the contact actions directly; otherwise
 * they sit at the top of the soft-key menu. The static instance points at the last form built, and
 * onRefresh clears it.
 */
package unnamed;

/**
 * Lists the contacts from OperatorContacts and offers the actions on them through a context menu
 * and a soft-key menu.
 */
public final class ServiceMenuForm extends Screen implements EventListener {

    /**
     * Set by the constructor and cleared by onRefresh.
     */
    public static ServiceMenuForm instance;
    private ListView contactList;
    private MenuItem menuCommand;
    private MenuItem openCommand;
    private MenuItem addCommand;
    private MenuItem editCommand;
    private MenuItem deleteCommand;
    private MenuItem refreshCommand;
    private MenuItem serviceCommand;
    private MenuItem exitCommand;
    /**
     * Shared OperatorContacts object; it holds the selected index and takes every contact change
     * and request.
     */
    private OperatorContacts contactStore;

    public final void onRefresh() {
        instance = null;
    }

    public ServiceMenuForm() {
        super("Связьплюс-Навигатор");
        setBackCommandLabel("Закрыть");
        instance = this;
        this.contactStore = OperatorContacts.getInstance();
        FormManager.positionFullWidth(this);

        this.contactList = new ListView();
        ListView list = this.contactList;
        // The form listens to its own list, so selections arrive in handleEventWithCode.
        list.setListener(this);
        layoutItem(list);

        LocationData[] contacts = OperatorContacts.getContacts();
        // A null contact array counts as empty.
        int count = 0;
        if (contacts != null) {
            count = contacts.length;
        }
        if (count > 0) {
            // Hidden contacts get grey text, and every label gets the white style as its ownStyle.
            Theme normalStyle = new Theme();
            normalStyle.foreColor = 0xFFFFFF;
            Theme dimStyle = new Theme();
            dimStyle.foreColor = 0x666666;
            for (int i = 0; i < count; i++) {
                Label label = new Label(contacts[i].hint);
                label.marked = true;
                if (!contacts[i].visible) {
                    label.style = dimStyle;
                }
                label.ownStyle = normalStyle;
                list.addChild(label);
            }
        } else {
            // An empty list shows one centred note and is disabled, so nothing can be selected.
            Label note = new Label("Список пуст");
            note.centered = true;
            list.addChild(note);
            list.enabled = false;
        }
        list.onDestroy();
        setContent(list);
        // The commands are created after the content. Each one is an identity token compared in
        // onCommand.
        this.menuCommand = new MenuItem(this);
        this.openCommand = new MenuItem(this);
        this.addCommand = new MenuItem(this);
        this.editCommand = new MenuItem(this);
        this.deleteCommand = new MenuItem(this);
        this.refreshCommand = new MenuItem(this);
        this.serviceCommand = new MenuItem(this);
        this.exitCommand = new MenuItem(this);
    }

    public final void handleEventWithCode(ListView list, int eventCode) {
        // Only touch devices get a popup on selection. Key devices reach the same actions through
        // the menu soft key.
        if (MapCanvas.firstTouchDone) {
            Menu menu = new Menu();
            buildContextMenu(menu);
            menu.onDestroy();
            menu.positionNear(this.contactList);
        }
    }

    private void buildContextMenu(Menu menu) {
        int index = this.contactList.getSelectedIndex();
        LocationData[] list = OperatorContacts.getContacts();
        // Contact actions are enabled only when the selected index lies inside the array. The &&
        // before list[index] keeps that element from being read otherwise. Adding stays enabled
        // always.
        boolean enabled = list != null && list.length != 0 && index >= 0 && index < list.length;
        MenuItem2 openItem = new MenuItem2(this.openCommand,
                new StringBuffer("Найти").append(" ").append("друга").append("...").toString(), -1);
        openItem.setEnabled(enabled && list[index].visible);
        menu.addItem(openItem);
        MenuItem2 addItem = new MenuItem2(this.addCommand,
                new StringBuffer("Добавить").append(" ").append("друга").append("...").toString(), -1);
        menu.addItem(addItem);
        MenuItem2 editItem = new MenuItem2(this.editCommand,
                new StringBuffer("Редактировать").append(" ").append("друга").append("...").toString(), -1);
        editItem.setEnabled(enabled);
        menu.addItem(editItem);
        MenuItem2 deleteItem = new MenuItem2(this.deleteCommand,
                new StringBuffer("Удалить").append(" ").append("друга").append("...").toString(), -1);
        deleteItem.setEnabled(enabled);
        menu.addItem(deleteItem);
    }

    public final boolean isFocusable() {
        // Returns true in every case. When the content cannot take focus or no touch has happened
        // yet, it also puts the menu command on the left soft key.
        if (this.content != null && this.content.isFocusable() && MapCanvas.firstTouchDone) {
            return true;
        } else {
            SoftKeyController keys = SoftKeyController.getInstance();
            keys.setLeftCommand(this.menuCommand, "Меню", Theme.iconColor, true);
            return true;
        }
    }

    public final void handleEvent(ListView list) {
    }

    public final void onCommand(MenuItem command) {
        if (command == this.menuCommand) {
            Menu menu = new Menu();
            // Without touch, the contact actions come first, followed by a separator.
            if (!MapCanvas.firstTouchDone) {
                buildContextMenu(menu);
                menu.itemList.addSeparator();
            }
            menu.addItem(new MenuItem2(this.refreshCommand, "Обновить список", -1));
            menu.itemList.addSeparator();
            menu.addItem(new MenuItem2(this.serviceCommand, "Управление услугой", -1));
            menu.addItem(new MenuItem2(this.exitCommand, "Выход из услуги", -1));
            menu.onDestroy();
            menu.showPopup();
            FormManager.instance.addElement(menu);
        } else {
            if (command == this.openCommand) {
                int index = this.contactList.getSelectedIndex();
                LocationData item = OperatorContacts.getContacts()[index];
                // The index is stored on the shared store before the coordinates dialog opens.
                this.contactStore.selectedIndex = index;
                FormManager.instance.addElement(new CoordinatesDialog(item.text, item.selected));
            } else {
                if (command == this.addCommand) {
                    FormManager.instance.addElement(new AddFriendForm());
                } else {
                    if (command == this.editCommand) {
                        int index = this.contactList.getSelectedIndex();
                        String hint = OperatorContacts.getContacts()[index].hint;
                        String trimmed = hint.trim();
                        String digits = MiscUtil.filterPhoneNumber(trimmed);
                        // Flag 2 is passed when the trimmed hint has characters that
                        // filterPhoneNumber drops, and 4 when it keeps all of them. A null reply
                        // leaves the contact unchanged.
                        int flags = !trimmed.equals(digits) ? 2 : 4;
                        String newHint = Screen.promptTextWithOptions(hint, "Переименовать", "Ник", -1, flags);
                        if (newHint != null) {
                            this.contactStore.selectedIndex = index;
                            // The old hint identifies which contact is renamed.
                            this.contactStore.alterContact(hint, newHint);
                        }
                    } else {
                        if (command == this.deleteCommand) {
                            if (Screen.confirmYesNo("Внимание", "Удалить выбранный контакт?")) {
                                int index = this.contactList.getSelectedIndex();
                                LocationData item = OperatorContacts.getContacts()[index];
                                // Deletion goes by the contact's hint text, after a yes/no
                                // confirmation.
                                this.contactStore.deleteContact(item.hint);
                            }
                        } else {
                            if (command == this.refreshCommand) {
                                this.contactStore.requestContacts();
                            } else {
                                if (command == this.serviceCommand) {
                                    if (Screen.confirmAnswer("Информация",
                                                             "Сейчас вы перейдете на сайт услуги Навигатор. Мобильные Пример Карты будут закрыты. Стоимость Интернет-трафика, согласно вашему тарифному плану. Продолжить?",
                                                             "Перейти", "Отменить")) {
                                        // Only a confirmed answer opens the service address
                                        // through the store.
                                        this.contactStore.openWapUrl();
                                    }
                                } else {
                                    if (command == this.exitCommand) {
                                        // This form is removed before logout, and the login screen
                                        // is added last.
                                        FormManager.instance.removeElement(this);
                                        OperatorContacts.logout();
                                        FormManager.instance.addElement(new LoginScreen2());
                                    } else {
                                        // Any other command goes to Screen, and the shared
                                        // OperatorContacts instance is reset afterwards.
                                        super.onCommand(command);
                                        OperatorContacts.resetInstance();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
