/*
 * Dialog with one checkbox per POI category, each labelled with the category's icon and name and
 * starting from its enabled state. OK writes the states back and requests the points again.
 */
package unnamed;

public final class CategoriesScreen extends Screen {
	private MenuItem okCommand;
	private ListView categoryList;

	public CategoriesScreen() {
		super("Категории точек");
		setBackCommandLabel("Отменить");
		categoryList = new ListView();
		categoryList.scrollbarWidth = 0;
		int length = PoiManager.categories.length;

		for (int i = 0; i < length; i++) {
			CategoryItem item = PoiManager.categories[i];
			String label = new StringBuffer().append("<image=").append(item.normalIconKey).append("> ").append(item.displayName).toString();
			CheckBoxItem checkBox;
			(checkBox = new CheckBoxItem(label)).setChecked(item.enabled);
			categoryList.addChild(checkBox);
		}

		categoryList.setWidth(FormManager.instance.size.width * 9 / 10);
		categoryList.onDestroy();
		categoryList.setHeight(categoryList.preferredHeight());
		categoryList.selectIndex(0);
		setContent(categoryList);
		FormManager.layoutDialog(this);
		okCommand = new MenuItem(this);
		okCommand.label = "\u041eK";
		setLeftCommand(okCommand, false);
	}

	public final void onCommand(MenuItem command) {
		if (command == okCommand) {
			FormManager.instance.removeElement(this);
			PoiManager poi = PoiManager.getInstance();
			int length = PoiManager.categories.length;

			for (int i = 0; i < length; ++i) {
				// Checkbox i matches category i because both follow the array order. Listeners are
				// notified once, after all states are set.
				poi.setCategoryEnabled(i, ((CheckBoxItem) categoryList.getItem(i)).checked);
			}

			PoiManager.notifyUpdate();
			poi.requestPoints();
		} else {
			super.onCommand(command);
		}

	}
}
