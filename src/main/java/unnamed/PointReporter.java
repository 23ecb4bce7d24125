package unnamed;

/**
 * "Report a point": the user names a place, one of the point categories that take new points
 * and a comment, and PoiManager sends them as a new point. The place is the map's centre; with
 * pickOnMap set the user first moves the map to it and confirms.
 */
public final class PointReporter {

    public static void open(boolean pickOnMap) {
        // The categories come with the points; before they are loaded there is nothing to choose.
        if (PoiManager.categories == null) {
            FormManager.instance.showChoice("Информация", "Категории точек еще не загружены. Попробуйте позже.", "OK", null);
            return;
        }
        if (pickOnMap) {
            // The prompt sits at the bottom and lets the map move under it, so the centre can be
            // brought to the place.
            Screen prompt = FormManager.createMessage(MapCanvas.firstTouchDone
                    ? "Выберите точку на карте и нажмите \"Поставить\""
                    : "Выберите точку на карте и нажмите <image=hotOK>");
            FormManager.layoutBottom(prompt);
            prompt.overlayEnabled = true;
            // The answer is compared by identity with the literal passed in. Any other answer,
            // cancelling included, ends the report.
            if ("Поставить" != FormManager.instance.showAlertWithChoice(prompt, "Поставить", "Отменить"))
                return;
        }
        // The centre is read only after the prompt, so it is the place the map was moved to.
        GeoPoint place = Images.getInstance().getCenterGeo();
        int category = chooseCategory();
        if (category == -1)
            return;
        String comment = Screen.promptText("", "Комментарий к точке");
        // null means the user cancelled. An empty comment is still sent.
        if (comment == null)
            return;
        PoiManager poiManager = PoiManager.getInstance();
        // The place and the category are set before addPoint, which sends them with the comment.
        PoiManager.newPointLocation = place;
        poiManager.selectCategory(category);
        poiManager.addPoint(comment);
    }

    /**
     * Lists the categories that take new points and returns the chosen one's position in
     * PoiManager.categories, or -1 when the user cancels or no category takes points.
     */
    private static int chooseCategory() {
        CategoryItem[] categories = PoiManager.categories;
        // Rows are only the editable categories, so row numbers are mapped back. For example, with
        // categories 0 and 2 editable, row 1 is category 2.
        int[] positions = new int[categories.length];
        int count = 0;
        ListView list = new ListView();
        list.backColor = Theme.bgEdit;
        list.setWidth(FormManager.instance.size.width * 9 / 10);
        for (int i = 0; i < categories.length; i++) {
            if (!categories[i].editable)
                continue;
            list.addChild(new ImageTextItem(ImageCache.instance.getImage(categories[i].normalIconKey), categories[i].displayName, ""));
            positions[count++] = i;
        }
        if (count == 0) {
            FormManager.instance.showChoice("Информация", "Нет категорий, в которые можно добавить точку.", "OK", null);
            return -1;
        }
        list.onDestroy();
        list.setHeight(list.preferredHeight());
        list.selectIndex(0);
        Screen dialog = new Screen("Категория точки");
        dialog.backColor = Theme.bgEdit;
        dialog.setContent(list);
        FormManager.layoutDialog(dialog);
        MenuItem choose = new MenuItem(null);
        choose.label = "Выбрать";
        MenuItem cancel = new MenuItem(null);
        cancel.label = "Отменить";
        dialog.setLeftCommand(choose, false);
        dialog.rightCommand = cancel;
        // Anything other than the choose command, the cancel command included, gives -1.
        if (choose != FormManager.instance.showElement(dialog))
            return -1;
        int selected = list.getSelectedIndex();
        return selected < 0 ? -1 : positions[selected];
    }
}
