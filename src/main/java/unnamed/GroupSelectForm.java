/*
 * Shows a dialog of check boxes, one per club from ClubMoodManager plus a final extra item, kept
 * as a single-choice group: selectedIndex tracks the checked entry, and onDismiss moves the check
 * to the highlighted one. On OK the club items' states go back to the manager, which then asks
 * about club messages or requests users.
 */
package unnamed;

public final class GroupSelectForm extends Screen {
  private ListView menu;
  private MenuItem okCommand;
  private int selectedIndex = -1;

  public GroupSelectForm() {
    super("Сообщества");

    ListView menu;
    this.menu = menu = new ListView();

    final ClubMoodManager cmm = ClubMoodManager.getInstance();

    String[] clubNames = cmm.getClubNames();
    int[] clubIds = cmm.getClubIds();
    boolean[] checked = cmm.getCheckedStates();
    int N = clubNames.length;

    final String ICON = "<image=uc";

    // Each label puts an image tag built from the club id before the name, e.g. id 7 gives
    // "<image=uc7> name"; the last checked club wins selectedIndex.
    for (int i = 0; i < N; i++) {
      String label = ICON + clubIds[i] + "> " + clubNames[i];

      CheckBoxItem c = new CheckBoxItem(label);
      c.listener = this;
      if (!checked[i]) {
        c.setChecked(false);
      } else {
        selectedIndex = i;
      }
      menu.addChild(c);
    }

    CheckBoxItem c = new CheckBoxItem("Скрыть все");
    c.listener = this;
    // The extra item sits at index N; it is unchecked when users should be requested, otherwise it
    // becomes the selection.
    if (cmm.shouldRequestUsers()) {
      c.setChecked(false);
    } else {
      selectedIndex = N;
    }
    menu.addChild(c);

    menu.setWidth(FormManager.instance.size.width * 9 / 10);
    menu.onDestroy();
    menu.setHeight(menu.preferredHeight());

    setContent(menu);

    MenuItem menuItem = new MenuItem(this);
    menuItem.label = "\u041eK";
    okCommand = menuItem;

    setLeftCommand(menuItem, false);
    setBackCommandLabel("Отменить");
    FormManager.layoutDialog(this);
  }

  /**
   * Unchecks the previous selection before checking the highlighted item; selectedIndex must point
   * at an existing item.
   */
  public final void onDismiss() {
    ((CheckBoxItem) menu.getItem(selectedIndex)).setChecked(false);
    ((CheckBoxItem) menu.getSelectedItem()).setChecked(true);
    selectedIndex = menu.getSelectedIndex();
  }

  public final void onCommand(MenuItem item) {
    if (item == okCommand) {
      FormManager.instance.removeElement(this);

      final ClubMoodManager cmm = ClubMoodManager.getInstance();

      // The last, extra item is left out, so indexes here match the club arrays.
      for (int i = 0, N = menu.getItemCount() - 1; i < N; ++i) {
        cmm.setClubChecked(i, ((CheckBoxItem) menu.getItem(i)).checked);
      }

      if (!GpsTracker.trafficMode && (cmm.shouldRequestUsers())) {
        cmm.askEnableClubMessages();
      } else {
        cmm.requestUsers();
      }
      return;
    }
    super.onCommand(item);
  }

}
