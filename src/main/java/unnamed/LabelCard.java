/*
 * Shows one favorite as a card screen: a bold title, up to two lines of path, then four link rows
 * for routing to or from the place, renaming and deleting. rebuildMenu records each link row's
 * child position, and handleEventWithCode compares an incoming code against those positions to
 * pick the action. Codes come from the list listener or from the Select soft key, which passes the
 * list's selected index. Rename and delete write through Favorites and then upload.
 */
package unnamed;

public final class LabelCard extends Screen implements EventListener {
   public static LabelCard instance;
   /**
    * Child positions of the action rows in the current list, -1 until rebuildMenu runs; they are
    * recomputed on each rebuild because the optional title and path rows shift them.
    */
   private int renameIndex = -1;
   private int deleteIndex = -1;
   private ListView menu;
   private MenuItem selectCommand;
   private int routeFromIndex = -1;
   private int routeToIndex = -1;
   private TrackInfo entry;

   public LabelCard(int index) {
      super("Карточка метки");
      instance = this;
      Favorites favorites = Favorites.getInstance();
      this.entry = favorites.getFavorite(index);
      this.rebuildMenu();
      this.setBackCommandLabel("Закрыть");
      this.selectCommand = new MenuItem(this);
      // With no path yet, a geocode request is sent for the entry's shape, tagged with "fav" and
      // the serial id as a string.
      if (this.entry.path == null) {
         favorites.requestGeocode(this.entry.shape, "fav", String.valueOf(this.entry.serialId));
      }
   }

   /**
    * Builds a new list on each call, so it can be rerun after a rename.
    */
   public final void rebuildMenu() {
      ListView listView = new ListView();
      this.menu = listView;
      String title;
      if ((title = this.entry.title) != null) {
         TextItem titleItem = new TextItem();
         titleItem.setText(new StringBuffer().append("<b>").append(title).append("</b>").toString());
         listView.addChild(titleItem);
      }

      if (this.entry.path != null && this.entry.path.length() > 0) {
         TextItem textItem;
         (textItem = new TextItem()).maxLines = 2;
         textItem.setText(this.entry.path);
         listView.addChild(textItem);
      }

      listView.addSeparator();
      TextItem routeToItem = new TextItem();
      routeToItem.setText(MiscUtil.wrapInColor("Маршрут сюда", "1a3dc1"));
      routeToItem.underlined = true;
      routeToItem.selectable = true;
      listView.addChild(routeToItem);
      this.routeToIndex = listView.indexOfChild(routeToItem);
      TextItem routeFromItem = new TextItem();
      routeFromItem.setText(MiscUtil.wrapInColor("Маршрут отсюда", "1a3dc1"));
      routeFromItem.underlined = true;
      routeFromItem.selectable = true;
      listView.addChild(routeFromItem);
      this.routeFromIndex = listView.indexOfChild(routeFromItem);
      listView.addSeparator();
      TextItem renameItem = new TextItem();
      renameItem.setText(MiscUtil.wrapInColor("Переименовать", "1a3dc1"));
      renameItem.underlined = true;
      renameItem.selectable = true;
      listView.addChild(renameItem);
      this.renameIndex = listView.indexOfChild(renameItem);
      TextItem deleteItem = new TextItem();
      deleteItem.setText(MiscUtil.wrapInColor("Удалить", "1a3dc1"));
      deleteItem.underlined = true;
      deleteItem.selectable = true;
      listView.addChild(deleteItem);
      this.deleteIndex = listView.indexOfChild(deleteItem);
      // The card listens to its own list so row activations reach handleEventWithCode.
      listView.setListener((EventListener) this);
      FormManager.positionFullWidth(this);
      this.setContent(listView);
      listView.onDestroy();
      this.layoutItem(listView);
   }

   @Override
   public final void handleEventWithCode(ListView listView, int eventCode) {
      Favorites favorites = Favorites.getInstance();
      if (eventCode == this.renameIndex) {
         String newName;
         // A null from the prompt leaves the name unchanged, yet the upload and rebuild below
         // still run.
         if ((newName = Screen.promptText(this.entry.title, "Имя метки")) != null) {
            favorites.setName(this.entry.serialId, newName);
         }

         favorites.upload();
         this.rebuildMenu();
      } else if (eventCode == this.routeToIndex || eventCode == this.routeFromIndex) {
         // The card is closed first, then a new Point built from the entry's point goes to the
         // endpoint picker as the route end or start.
         FormManager.instance.removeElement(this);
         Point point;
         RouteEndpointPicker.setPendingPoint(point = new Point(this.entry.point));
         if (eventCode == this.routeToIndex) {
            RouteEndpointPicker.requestEndPoint();
         } else if (eventCode == this.routeFromIndex) {
            RouteEndpointPicker.requestStartPoint();
         }

         Images.getInstance().centerOnZoom(point, this.entry.index);
      } else {
         // Delete needs confirmation by title; a declined delete, and any code that matches no
         // action row, does nothing.
         if (eventCode == this.deleteIndex && MarkListScreen.confirmDelete(this.entry.title)) {
            FormManager.instance.removeElement(this);
            favorites.removeFavorite(this.entry.serialId);
            favorites.upload();
         }
      }
   }

   @Override
   public final void handleEvent(ListView listView) {
      FormManager.instance.refreshCommands();
   }

   @Override
   public final boolean isFocusable() {
      // Returns true on both branches; when the content cannot take focus and no touch has
      // happened yet, it first puts Select on the left soft key.
      if (this.content != null && this.content.isFocusable() || MapCanvas.firstTouchDone) {
         return true;
      } else {
         SoftKeyController.getInstance().setLeftCommand(this.selectCommand, "Выбрать", Theme.iconColor, true);
         return true;
      }
   }

   @Override
   public final void onCommand(MenuItem command) {
      // The selected index stands in for an event code, so Select runs the same dispatch as a list
      // event.
      int selected = this.menu.getSelectedIndex();
      if (command == this.selectCommand) {
         this.handleEventWithCode(null, selected);
      } else {
         super.onCommand(command);
      }

   }

}
