/*
 * Shows the contacts from ContactsManager as a list and offers actions on them through a menu. The
 * constructor fills the list once, greying offline contacts and showing a disabled placeholder
 * when there are none. buildMenu splits the entries between the per-contact menu opened from a
 * list event (forceAll true) and the general menu from the Menu soft key (forceAll false); before
 * the first touch, while MapCanvas.firstTouchDone is false, both menus get every entry. Chosen
 * items come back to onCommand, which acts on the store or opens ContactEditForm.
 */
package unnamed;

public final class LocatorScreen extends Screen implements EventListener {
  /**
   * Set by the constructor and cleared by onRefresh.
   */
  public static LocatorScreen instance;

  private ListView contactList;
  private MenuItem menuCommand, showOnMapCommand, addCommand, editCommand,
      deleteCommand, refreshCommand;
  private ContactsManager store;

  public final void onRefresh() {
    instance = null;
  }

  public LocatorScreen() {
    super("Локатор");
    setBackCommandLabel("Закрыть");

    instance = this;
    this.store = ContactsManager.getInstance();
    FormManager.positionFullWidth(this);

    contactList = new ListView();
    contactList.setListener(this);
    layoutItem(contactList);
    MapMarker[] contacts = store.getContacts();
    int contactCount = 0;
    if (contacts != null) {
      contactCount = contacts.length;
    }

    if (contactCount > 0) {

      Theme drawTheme = new Theme();
      drawTheme.foreColor = 0xFFFFFF;

      Theme hiddenTheme = new Theme();
      hiddenTheme.foreColor = 0x666666;

      for (int loop = 0; loop < contactCount; loop++) {
        Label li = new Label(contacts[loop].nick);
        li.marked = true;
        // Offline contacts get the grey style, and every label gets the white ownStyle.
        if (!contacts[loop].online) {
          li.style = hiddenTheme;
        }
        li.ownStyle = drawTheme;
        contactList.addChild(li);
      }

    } else {
      Label empty = new Label("Список пуст");
      empty.centered = true;
      contactList.addChild(empty);
      contactList.enabled = false;
    }
    contactList.onDestroy();

    setContent(contactList);

    menuCommand = new MenuItem(this);
    showOnMapCommand = new MenuItem(this);
    addCommand = new MenuItem(this);
    editCommand = new MenuItem(this);
    deleteCommand = new MenuItem(this);
    refreshCommand = new MenuItem(this);
  }

  public final void handleEventWithCode(ListView eventList, int id) {
    if (MapCanvas.firstTouchDone) {
      // A list event opens the per-contact menu next to the list, but only after the first touch.
      buildMenu(true).positionNear(contactList);
    }
  }

  private Menu buildMenu(boolean forceAll) {
    Menu menu = new Menu();
    MenuItem2 quickItem;
    boolean showOnMap;
    MapMarker[] contacts;
    int selIdx;

    if (forceAll || !MapCanvas.firstTouchDone) {
      selIdx = contactList.getSelectedIndex();
      // The selection is copied into the store so later commands act on it.
      store.selectedIndex = selIdx;
      contacts = store.getContacts();

      // Show on map is greyed out unless the selected index is in range and that contact is
      // online.
      showOnMap = contacts != null && contacts.length != 0 &&
          selIdx >= 0 && selIdx < contacts.length && contacts[selIdx].online;
      quickItem = new MenuItem2(showOnMapCommand,
          "Показать на карте", -1);
      quickItem.setEnabled(showOnMap);
      menu.addItem(quickItem);
    }

    if (!forceAll || !MapCanvas.firstTouchDone) {
      menu.addItem(new MenuItem2(addCommand, "Добавить" + "...", -1));
    }

    if (forceAll || !MapCanvas.firstTouchDone) {
      // Edit and delete are offered only for an online selected contact.
      if (store.getSelectedContact() != null &&
          store.getSelectedContact().online) {
        menu.addItem(new MenuItem2(editCommand, "Редактировать" + "...", -1));
        menu.addItem(new MenuItem2(deleteCommand, "Удалить", -1));
      }
    }

    if (!forceAll || !MapCanvas.firstTouchDone) {
      menu.addItem(new MenuItem2(refreshCommand, "Обновить список", -1));
    }

    menu.onDestroy();

    return menu;
  }

  public final boolean isFocusable() {
    if (content != null) {
      // After the first touch, a focusable list keeps focus without the Menu soft key; otherwise
      // the Menu command is installed and the screen reports itself focusable.
      if (content.isFocusable() && MapCanvas.firstTouchDone) {
        return true;
      }
    }

    SoftKeyController.getInstance().setLeftCommand(menuCommand, "Меню",
        Theme.iconColor, true);
    return true;
  }

  public final void handleEvent(ListView eventList) {
  }

  public final void onCommand(MenuItem item) {
    Menu menu;
    if (item == menuCommand) {
      menu = buildMenu(false);
      menu.showPopup();
      FormManager.instance.addElement(menu);
      return;
    }
    if (item == showOnMapCommand) {
      // Selects the contact stored when the menu was built, then closes the screen.
      store.selectContact(store.selectedIndex);
      FormManager.instance.removeElement(this);
      return;
    }
    if (item == addCommand) {
      FormManager.instance.addElement(new ContactEditForm(true));
      return;
    }
    if (item == editCommand) {
      FormManager.instance.addElement(new ContactEditForm(false));
      return;
    }
    if (item == deleteCommand) {
      if (Screen.confirmYesNo("Внимание", "Удалить выбранный контакт?")) {
        store.deleteContact(false);
      }
      return;
    }
    if (item == refreshCommand) {
      // Flags the store for a reload, then calls its onShow.
      store.needsReload = true;
      store.onShow();
      return;
    }

    super.onCommand(item);
  }
}
