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
    // 16777215 is 0xFFFFFF, the white RGB value.
    theme.refCount = 16777215;

    int optionCount = 0;

    if (options != null)
    {
      optionCount = options.length;
      Label label;
      for (int i = 0; i < optionCount; i++)
      {
        (label = new Label(options[i])).enabled = true;
        label.theme = (
          theme);

        resultList.addChild(label);
      }

    }

    // With no options, one disabled placeholder row is shown, so resultList is never empty.
    if (optionCount == 0)
    {
      Label emptyLabel;
      (emptyLabel = new Label("Ничего не найдено")).enabled = true;
      emptyLabel.theme = (
        theme);

      resultList.addChild(emptyLabel);
      resultList.enabled = false;
    }

    resultList.setTop(resultList.getTop());
    resultList.setHeight(resultList.getFreeSpace());
    resultList.onDestroy();

    setContent(resultList);

    selectCommand = new MenuItem(this);
    setBackCommandLabel("Закрыть");
  }

  public final boolean onBackPressed()
  {
    // A parent that consumes back takes priority; the method returns true on every path.
    if ((parent != null) && (parent.onBackPressed())) return true;

    if (MapCanvas.firstTouchDone)
    {
      return true;
    }

    // Only reached before MapCanvas.firstTouchDone is set.
    SoftKeyController.getInstance().setLeftCommand(selectCommand
      , "Выбрать", Theme.iconColor, true);

    return true;
  }

  public final void handleEventWithCode(ListView listView, int index)
  {
    FormManager.instance.removeElement(this);
    ClubMoodManager.getInstance().selectClub(index);
  }

  public final void handleEvent(ListView object) {
  }

  public final void onCommand(MenuItem cmd) { if (cmd == selectCommand)
    {
      // The selected list index is passed through to selectClub unchanged.
      handleEventWithCode(null, resultList.getSelectedIndex());
    }
    else {
      FormManager.instance.removeElement(this);
    }
  }
}
