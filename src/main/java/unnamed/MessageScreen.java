package unnamed;

/**
 * Shows a modal box with a progress bar above wrapped text, kept in the static current field; show
 * replaces it with a new box, hide removes it, and selectItem updates the bar.
 */
public class MessageScreen extends Screen implements Listener {
   protected ProgressBar list;
   protected TextItem textItem;
   static MessageScreen current;

   public MessageScreen(String text) {
      super((String)null);
      this.backColor = Theme.bgSecondary;
      this.timerInterval = 0;
      ListView listView;
      (listView = new ListView()).backColor = listView.selectionColor = Theme.bgSecondary;
      this.setContent(listView);
      this.list = new ProgressBar();
      listView.addChild(this.list);
      // Text wraps at nine tenths of the form width, and the list is sized 2 pixels wider than the
      // text.
      this.textItem = TextItem.create(text, -1, FormManager.instance.size.width * 9 / 10, true, -1);
      listView.addChild(this.textItem);
      listView.setWidth(this.textItem.getWidth() + 2);
      listView.onDestroy();
      listView.setHeight(listView.preferredHeight());
      this.setContent(listView);
      FormManager.layoutDialog(this);
   }

   public static void show(String text) {
		(MessageScreen.current = new MessageScreen(text)).modal = true;
		MessageScreen screen = MessageScreen.current;
      FormManager.instance.addElement(screen);
   }

   public static void hide() {
      if (current != null) {
         FormManager.instance.removeElement(current);
         current = null;
      }

   }

   /**
    * The index is used as the bar's percent, and repaintAndWait draws it before returning; with no
    * box shown, nothing happens.
    */
   public static void selectItem(int index) {
      if (current != null) {
         current.list.setPercent(index);
         MapCanvas.getInstance().repaintAndWait();
      }

   }
}
