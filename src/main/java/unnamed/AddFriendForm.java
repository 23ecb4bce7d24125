/*
 * Dialog that collects a nickname and a phone number and passes a valid number to
 * OperatorContacts. The constructor builds a ListView of labels and two input fields. It adds an
 * address-book button when AppConfig reports PIM support, then lays the dialog out. isFocusable
 * puts the save command on the left soft key. onCommand either validates and stores the contact,
 * fills the phone field from a Result screen, or hands the command to Screen.
 */
package unnamed;

public final class
AddFriendForm extends Screen implements EventListener
{
    private InputField phoneField;
    private InputField nickField;
    private MenuItem saveCommand;
    private MenuItem bookCommand;

    public
    AddFriendForm()
    {
        super(String.valueOf(String.valueOf((new StringBuffer()).append("Добавить").append(" ").append("друга"))));


        setBackCommandLabel("Закрыть");


        dismissable = true;
        backColor = Theme.bgEdit;

        saveCommand = new MenuItem(this);
        bookCommand = new MenuItem(this);

        ListView menuForm = new ListView();
        menuForm.backColor = backColor;
        menuForm.setListener(this);
        menuForm.addChild(new Label("Ник"));
        nickField = new InputField();
        nickField.inputMode = 4;
        menuForm.addChild(nickField);
        menuForm.addChild(new Label("Номер телефона"));
        phoneField = new InputField();
        phoneField.maxLength = 12;
        phoneField.inputMode = 4;
        menuForm.addChild(phoneField);
        if(AppConfig.isPimSupported())
        {
            IconButton button = new IconButton();
            button.setText("Адресная книга");
            button.marked = true;
            // The button's action is bookCommand, so pressing it reaches onCommand through the
            // address-book branch.
            button.actionListener = bookCommand;
            menuForm.addChild(button);
        }
        // Width is nine tenths of the screen width, e.g. 216 on a 240-wide screen, and is set
        // before the height is taken from preferredHeight.
        menuForm.setWidth((FormManager.instance.size.width * 9) / 10);
        menuForm.onDestroy();
        menuForm.setHeight(menuForm.preferredHeight());
        setContent(menuForm);
        FormManager.layoutDialog(this);
    }

    public final boolean
    isFocusable()
    {
        // Both paths return true; the soft key is set only when the content does not take focus.
        if(content != null && content.isFocusable())
            return true;
        SoftKeyController.getInstance().setLeftCommand(saveCommand, "Добавить", Theme.iconColor, false);
        return true;
    }

    public final void
    handleEventWithCode(ListView list, int action)
    {
    }

    public final void
    handleEvent(ListView list)
    {
    }

    public final void
    onCommand(MenuItem item)
    {
        if(item == saveCommand)
        {
            OperatorContacts friends = OperatorContacts.getInstance();
            String phone = OperatorContacts.normalizePhone(phoneField.getText());
            // A null result means the number could not be normalized, so the dialog stays open for
            // correction.
            if(phone == null)
            {
                Screen.confirmOk("Внимание", "Неверный формат номера.\nПравильный вариант:\n7код1234567");
                return;
            }
            // The dialog is removed before the contact is stored, and the normalized number is
            // stored rather than the raw text.
            FormManager.instance.removeElement(this);
            friends.addContact(phone, nickField.getText());
        } else
        if(item == bookCommand)
        {
            Result res = new Result();
            FormManager.instance.showElement(res);
            // A null value leaves the phone field unchanged.
            if(res.value != null)
            {
                phoneField.setText(res.value);
                MapCanvas.getInstance().requestRepaint();
            }
        } else
        {
            super.onCommand(item);
        }
    }
}
