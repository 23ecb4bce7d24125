/*
 * Details card for the organisation currently selected in SearchManager, shown as a ListView of
 * rows. The constructor adds rows for source, name, hours, phones, link and tags, followed by
 * three route and favourite actions, and records the index of each row that has an action.
 * isFocusable maps the selected index to a left soft-key command. Both that command and list
 * events end in index checks that show it on the map, call a number, open the link, set a route
 * endpoint or save a favourite. Calls and links run Loader on a joined thread and exit the app
 * when it reports a launch.
 */
package unnamed;

public final class ObjectCardScreen2 extends Screen implements EventListener {
    /**
     * Phones occupy the half-open index range [phoneStart, phoneEnd); -1 in any of these index
     * fields means that row was not added.
     */
    private int phoneStart = -1;
    private int phoneEnd = -1;
    private int selectedIndex = -1;
    private int linkIndex = -1;
    private ListView listView;
    private MenuItem selectCommand;
    private MenuItem openLinkCommand;
    private MenuItem callCommand;
    private MenuItem chooseCommand;
    private int useAsFromPointIndex = -1;
    private int useAsToPointIndex = -1;
    private int addFavoriteIndex = -1;
    /**
     * Screen to put back on the stack when the card is closed with the back command; may be null.
     */
    private SearchListScreen parentScreen;
    private MenuItem backCommand;

    public ObjectCardScreen2(SearchListScreen parent) {
        super("Карточка объекта");
        this.parentScreen = parent;
        this.backCommand = new MenuItem(this);
        Placemark org = SearchManager.getInstance().getSelectedOrg();
        this.listView = new ListView();
        this.listView.setListener(this);
        if (org.source != null) {
            TextItem item0 = new TextItem();
            String srcText = MiscUtil.wrapInColor(org.source, "666666");
            // The bold source line is wrapped in grey; only when operatorIndex is 0 and a
            // SearchManager flag is set is an icon line put before it.
            item0.setText(AppConfig.operatorIndex == 0 ? new StringBuffer().append(SearchManager.isMts ? "<image=icon_mts>\n" : "").append("<b>").append(srcText).append("</b>").toString() : new StringBuffer().append("<b>").append(srcText).append("</b>").toString());
            this.listView.addChild(item0);
        }
        // description is read with length() unguarded, so it must be non-null. The row is shown
        // when it is non-empty or the name is non-empty.
        if (org.description.length() != 0 || org.name != null && org.name.length() > 0) {
            TextItem item1 = new TextItem();
            StringBuffer sb1 = new StringBuffer();
            if (org.description.length() > 0) {
                sb1.append(org.description).append(", ");
            }
            sb1.append(org.name);
            item1.setText(sb1.toString());
            item1.selectable = true;
            this.listView.addChild(item1);
            this.selectedIndex = this.listView.indexOfChild(item1);
            this.selectCommand = new MenuItem(this);
        }
        if (org.hours.length() != 0) {
            TextItem item2 = new TextItem();
            String orgType = MiscUtil.wrapInColor("Часы работы: ", "666666");
            item2.setText(new StringBuffer().append(orgType).append(org.hours).toString());
            this.listView.addChild(item2);
        }

        new Theme().mode = 1;
        Theme theme = new Theme();
        theme.mode = 1;
        theme.foreColor = 0xFFFFFF;
        Theme theme2 = new Theme();
        theme2.foreColor = 0x666666;
        this.chooseCommand = new MenuItem(this);
        int count = org.items.length;
        if (count > 0) {
            // Phone rows are added one after another, so their indices form a run. For example,
            // with 3 rows before them and 2 phones, the range is [3, 5).
            this.phoneStart = this.listView.getItems().size();
            this.phoneEnd = this.phoneStart + count;
            this.callCommand = new MenuItem(this);
            int i = 0;
            while (i < count) {
                TextItem phoneItem = new TextItem();
                StringBuffer sb2 = new StringBuffer();
                sb2.append("<b>").append(org.items[i].number);
                if (org.items[i].info.length() != 0) {
                    sb2.append(" ");
                    sb2.append(MiscUtil.wrapInColor(org.items[i].info, "006600"));
                }
                sb2.append("</b>");
                phoneItem.setText(sb2.toString());
                phoneItem.selectable = true;
                this.listView.addChild(phoneItem);
                ++i;
            }
        }

        if (org.url.length() != 0) {
            TextItem linkItem = new TextItem();
            String authorText = MiscUtil.wrapInColor(org.url, "006600");
            linkItem.setText(authorText);
            linkItem.selectable = true;
            this.listView.addChild(linkItem);
            // This row opens org.url through Loader.
            this.linkIndex = this.listView.indexOfChild(linkItem);
            this.openLinkCommand = new MenuItem(this);
        }

        // Tags are joined with ", " after a grey label, with no separator after the last one.
        count = org.tags.length;
        if (count > 0) {
            Label shortcutsLabel = new Label("Рубрики: ");
            Theme shortcutsTheme = new Theme();
            shortcutsTheme.foreColor = 0x666666;
            shortcutsLabel.style = shortcutsTheme;
            this.listView.addChild(shortcutsLabel);
            StringBuffer sb3 = new StringBuffer();
            int i = 0;
            while (i < count) {
                sb3.append(org.tags[i]);
                if (i != count - 1) {
                    sb3.append(", ");
                }
                ++i;
            }
            TextItem shortcutsText = new TextItem();
            shortcutsText.setText(sb3.toString());
            this.listView.addChild(shortcutsText);
        }

        this.listView.addSeparator();

        TextItem item3 = new TextItem();
        item3.setText(MiscUtil.wrapInColor("Маршрут сюда", "1a3dc1"));
        item3.selectable = true;
        item3.underlined = true;
        this.listView.addChild(item3);
        // The three action rows come after the separator, and their indices are taken after
        // insertion so they match list positions.
        this.useAsToPointIndex = this.listView.indexOfChild(item3);

        TextItem item4 = new TextItem();
        item4.setText(MiscUtil.wrapInColor("Маршрут отсюда", "1a3dc1"));
        item4.selectable = true;
        item4.underlined = true;
        this.listView.addChild(item4);
        this.useAsFromPointIndex = this.listView.indexOfChild(item4);

        TextItem item5 = new TextItem();
        item5.setText(MiscUtil.wrapInColor("Сохранить в метки...", "1a3dc1"));
        item5.selectable = true;
        item5.underlined = true;
        this.listView.addChild(item5);
        this.addFavoriteIndex = this.listView.indexOfChild(item5);

        this.listView.setListener(this);
        FormManager.positionFullWidth(this);
        this.setContent(this.listView);
        // Layout is finalised before the list is sized to the screen's inner area.
        this.listView.onDestroy();
        this.layoutItem(this.listView);
    }

    @Override
    public final void handleEventWithCode(ListView listView, int actionCode) {
        // The action code is handled as a row index, the same path that the choose command takes.
        this.handleAction(actionCode);
    }

    @Override
    public final void handleEvent(ListView evt) {
        // Commands are refreshed on each list event so the soft key follows the current row.
        FormManager.instance.refreshCommands();
    }

    @Override
    public final boolean isScrollable() {
        // The right soft key is always bound to the close command.
        SoftKeyController.getInstance().setRightCommand(this.backCommand, "Закрыть", -1);
        return true;
    }

    @Override
    public final boolean isFocusable() {
        int idx = this.listView.getSelectedIndex();
        SoftKeyController ctrl = SoftKeyController.getInstance();
        if (idx == this.selectedIndex) {
            ctrl.setLeftCommand(this.selectCommand, "На карту", Theme.iconColor, true);
        } else if (idx == this.linkIndex) {
            ctrl.setLeftCommand(this.openLinkCommand, "Перейти", Theme.iconColor, true);
        } else {
            // Returns false for rows without an action (such as hours or tags), leaving the left
            // soft key unset by this method.
            if (idx < this.phoneStart || idx >= this.phoneEnd) {
                if (idx == this.addFavoriteIndex || idx == this.useAsFromPointIndex || idx == this.useAsToPointIndex) {
                    ctrl.setLeftCommand(this.chooseCommand, "Выбрать", Theme.iconColor, true);
                    return true;
                }
                return false;
            }
            ctrl.setLeftCommand(this.callCommand, "Позвонить", Theme.iconColor, true);
        }
        return true;
    }

    @Override
    public final void onCommand(MenuItem cmd) {
        // Close pops this card and, if a parent list was given, pushes it back.
        if (cmd == this.backCommand) {
            FormManager.instance.removeElement(this);
            if (this.parentScreen != null) {
                FormManager.instance.addElement(this.parentScreen);
            }
            return;
        }
        if (cmd == this.selectCommand) {
            this.goBack();
            return;
        }
        if (cmd == this.callCommand) {
            // The list index is turned into an index into org.items by subtracting phoneStart.
            ObjectCardScreen2.callPhone(this.listView.getSelectedIndex() - this.phoneStart);
            return;
        }
        if (cmd == this.openLinkCommand) {
            ObjectCardScreen2.openTransport();
            return;
        }
        if (cmd == this.chooseCommand) {
            this.handleAction(this.listView.getSelectedIndex());
            return;
        }
        // Any other command just closes the card.
        FormManager.instance.removeElement(this);
    }

    private void handleAction(int idx) {
        Placemark org;
        // Add-favourite is checked first, and the selected organisation is read again on each
        // call.
        if (idx == this.addFavoriteIndex) {
            org = SearchManager.getInstance().getSelectedOrg();
            GeoPoint geo = org.position;
            Point pt = Mercator.toPoint(geo);
            // The prompt is prefilled with the source text. Nothing is saved if the prompt returns
            // null or the position has no map point.
            String title = MarkListScreen.promptText(org.source, "Введите имя метки");
            if (title != null && pt != null) {
                TrackInfo tinfo = new TrackInfo();
                tinfo.shape = geo;
                tinfo.point = pt;
                // The current map zoom is stored in the entry's index field.
                tinfo.index = Images.getInstance().getZoom();
                tinfo.title = title;
                Favorites.getInstance().addFavorite(tinfo);
            }
            return;
        }
        if (idx == this.selectedIndex) {
            this.goBack();
            return;
        }
        if (idx >= this.phoneStart && idx < this.phoneEnd) {
            ObjectCardScreen2.callPhone(idx - this.phoneStart);
            return;
        }
        if (idx == this.linkIndex) {
            ObjectCardScreen2.openTransport();
            return;
        }
        if (idx == this.useAsToPointIndex || idx == this.useAsFromPointIndex) {
            // The card is removed first. Then the point is stored as pending, and the end or start
            // request follows before the map is centred on it.
            FormManager.instance.removeElement(this);
            org = SearchManager.getInstance().getSelectedOrg();
            Point pt = Mercator.toPoint(org.position);
            RouteEndpointPicker.setPendingPoint(pt);
            if (idx == this.useAsToPointIndex) {
                RouteEndpointPicker.requestEndPoint();
            } else if (idx == this.useAsFromPointIndex) {
                RouteEndpointPicker.requestStartPoint();
            }
            Images.getInstance().centerOnZoom(pt, org.id);
        }
    }

    /**
     * Removes the card and has SearchManager reselect, which is what the "На карту" command
     * triggers.
     */
    private void goBack() {
        FormManager.instance.removeElement(this);
        SearchManager.getInstance().reselect();
    }

    private static void openTransport() {
        Placemark org = SearchManager.getInstance().getSelectedOrg();
        try {
            Loader loader = new Loader(org.url);
            Thread th = new Thread(loader);
            // join makes the caller wait for Loader to finish, so the Loader.launched flag below
            // is read after it runs.
            th.start();
            th.join();
        }
        catch (Exception exception) {
        }
        if (Loader.launched) {
            // Exits the application only when the loader reports a launch; failures are ignored.
            AppConfig.getInstance().exit();
        }
    }

    private static void callPhone(int idx) {
        Placemark org = SearchManager.getInstance().getSelectedOrg();
        try {
            // Loader is given the filtered phone number with mode 3. Errors are swallowed, and
            // success is read from Loader.launched.
            Loader loader = new Loader(MiscUtil.filterPhoneNumber(org.items[idx].number), "", (byte)3);
            Thread th = new Thread(loader);
            th.start();
            th.join();
        }
        catch (Exception exception) {
        }
        if (Loader.launched) {
            AppConfig.getInstance().exit();
        }
    }
}
