package unnamed;

/**
 * Card of one user point (map markers of kind 5): its category, text and address, routes to and
 * from it, and the votes that confirm or deny it. The most recent instance is kept in the static
 * field, so the address lookup and the vote answer can update it.
 */
public final class DetailScreen extends Screen implements EventListener {
    public static DetailScreen instance;
    private final int index;
    private final Poi point;
    private String address;
    private int routeFromIndex = -1;
    private int routeToIndex = -1;
    private int confirmIndex = -1;
    private int denyIndex = -1;

    /**
     * index is the point's position in PoiManager's points, which is the marker's code.
     */
    public DetailScreen(int index) {
        super("Карточка точки");
        // The latest card replaces any earlier one as the target of lookups and vote answers.
        instance = this;
        this.index = index;
        this.point = PoiManager.getInstance().getPoint(index);
        this.setBackCommandLabel("Закрыть");
        this.refreshLayout();
        // The address is looked up once; the answer arrives through setPoiText.
        if (this.point != null) {
            // The index, as text, keys the answer; setPoiText checks it.
            Favorites.getInstance().requestGeocode(this.point.position, "poi", String.valueOf(index));
        }
    }

    /**
     * Takes the address found for the point whose index is in value; an empty title means none
     * was found.
     */
    public final void setPoiText(String title, String value) {
        // An answer for another point, such as an earlier card's, is ignored.
        if (String.valueOf(this.index).equals(value)) {
            this.address = title;
            this.refreshLayout();
            MapCanvas.getInstance().requestRepaint();
        }
    }

    /**
     * Rebuilds the list, so the vote rows follow the point's current vote.
     */
    public final void refreshLayout() {
        ListView listView = new ListView();
        // Reset before rebuilding, so a row that is not added this time can never match an event.
        this.routeFromIndex = -1;
        this.routeToIndex = -1;
        this.confirmIndex = -1;
        this.denyIndex = -1;
        // Without a point there are no action rows, and handleEventWithCode returns early.
        if (this.point == null) {
            listView.addText("Точка не найдена");
        } else {
            // categoryIdx is the category's id, matched against the categories' type.
            CategoryItem[] categories = PoiManager.categories;
            for (int i = 0; categories != null && i < categories.length; i++) {
                if (categories[i].type == this.point.categoryIdx) {
                    TextItem categoryItem = new TextItem();
                    categoryItem.setText(new StringBuffer().append("<b>").append(categories[i].displayName).append("</b>").toString());
                    listView.addChild(categoryItem);
                    // Only the first category with a matching type is shown.
                    break;
                }
            }
            if (this.point.title != null && this.point.title.length() > 0) {
                TextItem titleItem = new TextItem();
                titleItem.setText(this.point.title);
                listView.addChild(titleItem);
            }
            if (this.point.content != null && this.point.content.length() > 0) {
                TextItem contentItem = new TextItem();
                contentItem.setText(this.point.content);
                listView.addChild(contentItem);
            }
            if (this.address != null && this.address.length() > 0) {
                TextItem addressItem = new TextItem();
                // The address is cut to two lines.
                addressItem.maxLines = 2;
                addressItem.setText(this.address);
                listView.addChild(addressItem);
            }
            // A positive vote means confirmed, a negative vote denied, and zero means no vote yet.
            if (this.point.vote != 0) {
                TextItem voteItem = new TextItem();
                StringBuffer text = new StringBuffer();
                text.append(this.point.vote > 0 ? "Вы подтвердили точку" : "Вы опровергли точку");
                if (this.point.voteDate != null && this.point.voteDate.length() > 0) {
                    text.append(" (").append(this.point.voteDate).append(")");
                }
                voteItem.setText(text.toString());
                listView.addChild(voteItem);
            }
            listView.addSeparator();
            this.routeToIndex = this.addAction(listView, "Маршрут сюда");
            this.routeFromIndex = this.addAction(listView, "Маршрут отсюда");
            // A point is voted on once, and only when it allows voting.
            if (!this.point.noVoting && this.point.vote == 0 && this.point.pointId != null) {
                listView.addSeparator();
                this.confirmIndex = this.addAction(listView, "Подтвердить");
                this.denyIndex = this.addAction(listView, "Опровергнуть");
            } else if (this.point.noVoting && Poi.defaultText.length() > 0) {
                // The server's text for points that take no votes.
                listView.addSeparator();
                TextItem noVotingItem = new TextItem();
                noVotingItem.setText(Poi.defaultText);
                listView.addChild(noVotingItem);
            }
        }
        listView.setListener(this);
        FormManager.positionFullWidth(this);
        this.setContent(listView);
        this.layoutItem(listView);
    }

    private int addAction(ListView listView, String label) {
        TextItem item = new TextItem();
        item.setText(MiscUtil.wrapInColor(label, "1a3dc1"));
        item.underlined = true;
        item.selectable = true;
        listView.addChild(item);
        // The row's index is what handleEventWithCode receives as eventCode.
        return listView.indexOfChild(item);
    }

    public final void handleEventWithCode(ListView listView, int eventCode) {
        // Negative codes, and any event on a card without a point, do nothing.
        if (this.point == null || eventCode < 0) {
            return;
        }
        if (eventCode == this.routeToIndex || eventCode == this.routeFromIndex) {
            // The card closes before the other end of the route is picked.
            FormManager.instance.removeElement(this);
            Point target = Mercator.toPoint(this.point.position);
            RouteEndpointPicker.setPendingPoint(target);
            // "Route here" asks for the other end, like the mark card does.
            if (eventCode == this.routeToIndex) {
                RouteEndpointPicker.requestEndPoint();
            } else {
                RouteEndpointPicker.requestStartPoint();
            }
            // The map is centred on the point.
            Images.getInstance().centerOn(target);
        } else if (eventCode == this.confirmIndex || eventCode == this.denyIndex) {
            // Confirm sends 1, deny sends -1.
            int vote = eventCode == this.confirmIndex ? 1 : -1;
            // The packet id seed is the point's position, as addPoint builds it.
            String seed = MiscUtil.formatDouble(this.point.position.lat) + MiscUtil.formatDouble(this.point.position.lon);
            PoiManager.getInstance().vote(vote, this.point.pointId, seed);
        }
    }

    public final void handleEvent(ListView listView) {
        FormManager.instance.refreshCommands();
    }

    public final void onRefresh() {
        // Closing an older card leaves a newer one registered.
        if (instance == this) {
            instance = null;
        }
    }
}
