/*
 * Dialog that either creates a new map contact or edits the one ContactsManager has selected, as
 * chosen by the constructor flag. Add mode shows a phone field and, with PIM support, an
 * address-book button. Both modes show a nickname field and a seven-entry color grid. The adding
 * flag picks which command and label isFocusable puts on the left soft key. onCommand writes the
 * fields into the MapMarker and passes it to ContactsManager.
 */
package unnamed;

public final class
ContactEditForm extends Screen implements EventListener
{
    private InputField phoneField;
    private InputField nickField;
    private ItemGrid colorChoice;
    private MenuItem addCommand;
    private MenuItem saveCommand;
    private MenuItem bookCommand;

    /**
     * When adding this is a fresh MapMarker; otherwise it is the selected contact, which the save
     * command changes in place.
     */
    private MapMarker contact = null;
    private boolean adding;

    public ContactEditForm(boolean add)
    {
        super(((new StringBuffer()).append(add ? "Добавление" : "Редактирование")).toString());


        setBackCommandLabel("Закрыть");



        adding = add;
        dismissable = true;
        backColor = Theme.bgEdit;

        addCommand = new MenuItem(this);
        saveCommand = new MenuItem(this);
        bookCommand = new MenuItem(this);

        ListView menuForm = new ListView();
        menuForm.backColor = backColor;
        menuForm.setListener(this);
        if(add) contact = new MapMarker();
        else
            contact = ContactsManager.getInstance().getSelectedContact();
        // phoneField is created only here, so it stays null in edit mode.
        if(add) {
            menuForm.addChild(new Label(((new StringBuffer()).append("Номер телефона")).append(":").toString()));
            phoneField = new InputField();
            phoneField.maxLength = 12;
            phoneField.inputMode = 4;
            menuForm.addChild(phoneField);
        }
        menuForm.addChild(new Label("Ник:"));
        nickField = new InputField();
        if(!add)
            nickField.setText(contact.nick);
        nickField.inputMode = 0;
        menuForm.addChild(nickField);
        menuForm.addChild(new Label("Цвет:"));
        // Grid entries are the prefix followed by 0 to 6, giving seven names. The chosen position,
        // not the name, is stored as the contact's color.
        String prefix = "mts";
        String colorNames[] = new String[7];
        for(int i = 0; i < colorNames.length; i++)
            colorNames[i] = ((new StringBuffer()).append(prefix)).append(i).toString();

        colorChoice = new ItemGrid(colorNames);
        // When editing, the grid starts on the contact's stored color index.
        if(!add)
            colorChoice.selectedIndex = contact.color;
        colorChoice.setWidth(FormManager.instance.size.width * 9 / 10);
        colorChoice.onDestroy();
        menuForm.addChild(colorChoice);
        if(add && AppConfig.isPimSupported())
        {
            IconButton button = new IconButton();
            button.setText("Адресная книга");
            button.marked = true;
            button.actionListener = bookCommand;
            menuForm.addChild(button);
        }
        menuForm.setWidth((FormManager.instance.size.width * 9) / 10);
        menuForm.onDestroy();
        menuForm.setHeight(menuForm.preferredHeight());
        setContent(menuForm);
        FormManager.layoutDialog(this);
    }

    public final boolean isFocusable()
    {
        if(content != null && content.isFocusable())
            return true;
        SoftKeyController.getInstance().setLeftCommand(adding ? addCommand : saveCommand, adding ? "Добавить" : "Сохранить", Theme.iconColor, false);
        return true;
    }

    public final void handleEventWithCode(ListView list, int action)
    {
    }

    public final void handleEvent(ListView list)
    {
    }

    public final void onCommand(MenuItem item)

    {
        // Saving keeps the contact's phone and changes only nick and color before closing.
        if(item == saveCommand)
        {
            contact.nick = nickField.getText();
            contact.color = colorChoice.selectedIndex;
            ContactsManager.getInstance().updateContact(contact);
            FormManager.instance.removeElement(this);
            return;
        }
        if(item == addCommand)
        {
            contact.phone = phoneField.getText();
            contact.nick = nickField.getText();
            contact.color = colorChoice.selectedIndex;
            // If addNewContact returns false, the dialog stays open and the method ends with
            // nothing else done.
            if(ContactsManager.getInstance().addNewContact(contact))
            {
                FormManager.instance.removeElement(this);
                return;
            }
        } else
        {
            if(item == bookCommand)
            {
                Result res = new Result();
                FormManager.instance.showElement(res);
                if(res.value != null)
                {
                    // phoneField exists only in add mode, the only mode with the book button.
                    phoneField.setText(res.value);
                    // A non-null extra replaces the nickname as well.
                    if(res.extra != null)
                        nickField.setText(res.extra);
                    MapCanvas.getInstance().requestRepaint();
                }
                return;
            }
            super.onCommand(item);
        }
    }
}
