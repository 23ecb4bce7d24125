/*
 * Builds a modal dialog that asks whether to request a contact's coordinates, with price text
 * chosen from the contact name and the operator quota. When showViewButton is set, it adds a
 * section and a button for viewing earlier coordinates. The accept and view actions both close the
 * service menu and this dialog before calling the operator contacts service.
 */
package unnamed;

public final class CoordinatesDialog extends Screen {
    /**
     * acceptButton is never placed in the list; isFocusable binds it to the left soft key.
     */
    private MenuItem acceptButton, viewButton;
    private String targetName;

    public CoordinatesDialog(String contactName, boolean showViewButton) {
        super("Найти" + " " + "друга");
        setBackCommandLabel("Закрыть");
        this.targetName = contactName;
        dismissable = true;
        backColor = Theme.bgEdit;
        acceptButton = new MenuItem(this);
        // Replaced by a new item when the view button is shown; otherwise no control uses it, so
        // onCommand never sees it.
        viewButton = new MenuItem(this);

        // build message text
        ListView listView = new ListView();
        listView.backColor = listView.selectionColor = backColor;
        TextItem textItem;
        StringBuffer text = new StringBuffer();
        text.append("Получить координаты пользователя?\n\n");
        // Three price texts: a name equal to msisdn shows a cost of 0, a positive requestsLeft
        // shows the remaining free count, and otherwise requestCost is shown.
        if (OperatorContacts.msisdn.equals(contactName)) {
            text.append("Услуга платная, стоимость ").append("0")
                .append(" руб. Сервис предоставляется ОАО \"МегаФон\".");
        } else if (OperatorContacts.requestsLeft > 0) {
            text.append("Осталось бесплатных определений: ").append(OperatorContacts.requestsLeft)
                    .append(". Сервис предоставляется ОАО \"МегаФон\".");
        } else {
            text.append("Услуга платная, стоимость ").append(OperatorContacts.requestCost)
                .append(" руб. Сервис предоставляется ОАО \"МегаФон\".");
        }
        (textItem = new TextItem()).setText(text.toString());
        textItem.selectable = true;
        listView.addChild(textItem);
        if (showViewButton) {
            listView.addSeparator();
            (textItem = new TextItem()).setText("Вы можете бесплатно посмотреть ранее определенные координаты абонента.");
            textItem.selectable = true;
            listView.addChild(textItem);
            IconButton viewButtonItem = new IconButton();
            viewButtonItem.setText("Посмотреть");
            viewButtonItem.marked = true;
            viewButton = new MenuItem(this);
            viewButtonItem.actionListener = viewButton;
            listView.addChild(viewButtonItem);
        }

        // The list is 90% of the form width, for example 216 for a 240-pixel form.
        listView.setWidth(FormManager.instance.size.width * 9 / 10);
        listView.onDestroy();
        setContent(listView);
        FormManager.layoutDialog(this);
    }

    /**
     * When the content can take focus, returns true without touching the soft keys. Otherwise it
     * puts the accept command on the left soft key. It returns true in both cases.
     */
    public final boolean isFocusable() {
        if (content != null && content.isFocusable()) {
            return true;
        }
        SoftKeyController softKeys = SoftKeyController.getInstance();
        softKeys.setLeftCommand(acceptButton, "Получить", Theme.iconColor, true);
        return true;
    }

    /**
     * Any other item, such as the close command, is handled by the base screen.
     */
    public final void onCommand(MenuItem item) {
        if (item == acceptButton) {
            FormManager.instance.removeElement(ServiceMenuForm.instance);
            FormManager.instance.removeElement(this);
            OperatorContacts.getInstance().requestContactLocation(targetName);
        } else if (item == viewButton) {
            FormManager.instance.removeElement(ServiceMenuForm.instance);
            FormManager.instance.removeElement(this);
            OperatorContacts.getInstance().refreshMapObjects(false);
        } else {
            super.onCommand(item);
        }
    }
}
