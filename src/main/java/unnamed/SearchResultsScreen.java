/*
 * Full-width list of search results, one white, marked label per option, or a disabled placeholder
 * label when there are none. Choosing an item, either through the list listener or the left
 * soft-key command, closes the screen and passes the list index to ClubMoodManager.selectClub. Any
 * other command only closes the screen.
 */
package unnamed;

public final class SearchResultsScreen extends Screen
  implements EventListener
{
  private MenuItem selectCommand;
  private ListView resultList;

  public SearchResultsScreen(String[] options)
  {
    super("Результаты поиска");
    FormManager.positionFullWidth(this);

    resultList = new ListView();
    (resultList = resultList).wrapAround = true;

    layoutItem(resultList);
    resultList.setListener(this);

    Theme theme = new Theme();
    // 16777215 is 0xFFFFFF, white text for every label.
    theme.foreColor = 16777215;

    int optionCount = 0;

    if (options != null)
    {
      optionCount = options.length;
      Label label;
      for (int i = 0; i < optionCount; i++)
      {
        (label = new Label(options[i])).marked = true;
        label.ownStyle = (
          theme);

        resultList.addChild(label);
      }

    }

    // Both null and empty options reach here, and disabling the list stops the placeholder from
    // being selected.
    if (optionCount == 0)
    {
      Label emptyLabel;
      (emptyLabel = new Label("Ничего не найдено")).marked = true;
      emptyLabel.ownStyle = (
        theme);

      resultList.addChild(emptyLabel);
      resultList.enabled = false;
    }

    resultList.setY(resultList.getY());
    resultList.setHeight(resultList.getFreeSpace());
    resultList.onDestroy();

    setContent(resultList);

    selectCommand = new MenuItem(this);
    setBackCommandLabel("Закрыть");
  }

  /**
   * Returns true on every path; the select soft key is registered only when the parent is not
   * focusable and no first touch has happened yet.
   */
  public final boolean isFocusable()
  {
    if ((parent != null) && (parent.isFocusable())) return true;

    if (MapCanvas.firstTouchDone)
    {
      return true;
    }

    SoftKeyController.getInstance().setLeftCommand(selectCommand
      , "Выбрать", Theme.iconColor, true);

    return true;
  }

  public final void handleEventWithCode(ListView listView, int index)
  {
    // The screen is removed before the club is chosen, and the list index is used directly as the
    // club index.
    FormManager.instance.removeElement(this);
    ClubMoodManager.getInstance().selectClub(index);
  }

  public final void handleEvent(ListView object) {
  }

  public final void onCommand(MenuItem cmd) { if (cmd == selectCommand)
    {
      // The selected index goes through the same path as a list event, with no ListView supplied.
      handleEventWithCode(null, resultList.getSelectedIndex());
    }
    else {
      FormManager.instance.removeElement(this);
    }
  }
}
