/*
 * Base search screen with a query field above a list of preset strings; subclasses supply
 * performSearch. Choosing a list entry copies its text into the query field. When
 * MapCanvas.firstTouchDone is set, it also opens a popup offering the find and edit commands.
 * isFocusable decides, from the focused child and the query text, which command if any sits on the
 * left soft key. onCommand runs the search, copies the selected entry into the field, or closes
 * the screen.
 */
package unnamed;

public abstract class
SearchForm2 extends Screen implements EventListener
{
    private MenuItem findCommand;
    private MenuItem editCommand;
    private ListView menuForm;
    protected String items[];
    protected ListView resultList;
    public InputField queryField;

    public
    SearchForm2(String aitems[])
    {
        super("Поиск");
        items = aitems;
        FormManager.positionFullWidth(this);
        findCommand = new MenuItem(this);
        editCommand = new MenuItem(this);
        backColor = Theme.bgEdit;
        menuForm = new ListView();
        menuForm.backColor = 0xffffffff;
        menuForm.scrollbarWidth = 0;
        layoutItem(menuForm);
        queryField = new InputField();
        menuForm.addChild(queryField);
        menuForm.onChildAdded(queryField);
        queryField.parentForm = this;
        resultList = new ListView();
        resultList.setListener(this);
        resultList.wrapAround = false;
        Theme th = new Theme();
        th.foreColor = 0xffffff;
        // n stays 0 for a null or empty array, which disables the list.
        int n = 0;
        if(aitems != null)
        {
            n = aitems.length;
            for(int idx = 0; idx < n; idx++)
            {
                Label l = new Label(aitems[idx]);
                l.marked = true;
                l.ownStyle = th;
                resultList.addChild(l);
            }
        }
        if(n == 0)
            resultList.enabled = false;
        // menuForm is laid out before the list is sized to its width and free space, and again
        // once the list has been added.
        menuForm.onDestroy();
        resultList.setWidth(menuForm.getWidth());
        resultList.setHeight(menuForm.getFreeSpace());
        resultList.onDestroy();
        resultList.onChildAdded(null);
        menuForm.addChild(resultList);
        menuForm.onDestroy();
        setContent(menuForm);
        setBackCommandLabel("Закрыть");
    }

    public final void
    handleEventWithCode(ListView src, int action)
    {
        // action is used as the index of the chosen label in resultList.
        Label l = (Label)resultList.getItem(action);
        queryField.setText(l.text);
        if(MapCanvas.firstTouchDone)
        {
            Menu menu = new Menu();
            menu.addItem(new MenuItem2(this.findCommand, "Найти", -1));
            menu.addItem(new MenuItem2(this.editCommand, "Редактировать", -1));
            menu.onDestroy();
            menu.positionNear(this.resultList);
        } else
        {
            menuForm.onChildAdded(queryField);
        }
    }

    public final void
    handleEvent(ListView list)
    {
        FormManager.instance.refreshCommands();
    }

    public final boolean
    isFocusable()
    {
        if(super.isFocusable())
            return true;
        Component src = menuForm.getFocusTarget();
        if(src == resultList)
        {
            // Without firstTouchDone the list offers editCommand as "Выбрать". With it, the list
            // offers find only when the query is non-empty. For example, focus on the list with an
            // empty query and firstTouchDone set returns false.
            if(!MapCanvas.firstTouchDone)
            {
                SoftKeyController.getInstance().setLeftCommand(editCommand, "Выбрать", Theme.iconColor, false);
                return true;
            }
            if(queryField.getText().length() > 0)
            {
                SoftKeyController.getInstance().setLeftCommand(findCommand, "Найти", Theme.iconColor, false);
                return true;
            }
        } else
        if(src == queryField && queryField.getText().length() > 0)
        {
            SoftKeyController.getInstance().setLeftCommand(findCommand, "Найти", Theme.iconColor, false);
            return true;
        }
        return false;
    }

    public final void
    onCommand(MenuItem item)
    {
        if(item == findCommand)
        {
            String text = queryField.getText();
            // Here performSearch receives only non-empty text.
            if(text != null && text.length() > 0)
                performSearch(text);
        } else
        if(item == editCommand)
        {
            int index = resultList.getSelectedIndex();
            if(index != -1)
            {
                Label l = (Label)resultList.getItem(index);
                // Editing copies originalText, whereas choosing an entry in handleEventWithCode
                // copies text.
                queryField.setText(l.originalText);
                menuForm.onChildAdded(queryField);
                queryField.onDestroy();
            }
        } else
        {
            // Any command other than find and edit removes the screen.
            FormManager.instance.removeElement(this);
        }
    }

    public abstract void performSearch(String s);
}
