/*
 * Map-screen component that routes key and pointer input to the scheduler and map controls and
 * draws a balloon for the selected record over the map. Keys 1 to 4 add direction flags in
 * SyncScheduler, and a click whose x is 1 to 4 removes them. onTimer runs on a 20 ms repeating
 * task that onUpdate starts and onLayout cancels; it applies pending scheduler work and repaints.
 * showObject builds the balloon and its color, and paintBalloon places it using the record's
 * timestamp and priority as zoom-shifted map coordinates. A press inside the balloon followed by a
 * release inside it opens a card screen chosen by the record kind.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/*

    UI component for the map screen. Forwards key and pointer input
    and shows a balloon for the selected object.

 */

public final class MapControl extends Component implements ChangeListener {

    private int timerId = -1;
    /**
     * Set by the constructor, so it points at the most recently built control.
     */
    public static MapControl instance;

    public MapControl() {
        instance = this;
        // Sizes the control to the whole form area, as resize does.
        resize();
    }

    public final boolean isOpaque() {
        return true;
    }

    public final void resize() {
        setWidth(FormManager.instance.size.width);
        setHeight(FormManager.instance.size.height);
    }

    public final void onUpdate() {
        // The task id is kept so onLayout can cancel this task, which fires every 20 ms until then
        // (scheduleRepeating events stay scheduled). A value of -1 means none is scheduled.
        timerId = MapCanvas.getInstance().scheduleRepeating(this, 20);
    }

    public final void onLayout() {
        // Cancels the repeating task whose id onUpdate stored.
        MapCanvas.getInstance().removeTask(timerId);
        timerId = -1;
    }

    public final void onShow() {
        super.onShow();
    }

    public final void onHide() {
        super.onHide();
        // Drops all scheduler entries on hide, including direction flags added by onMove.
        SyncScheduler.removeAll();
    }

    public final void paint(Graphics g, boolean fullClear, int xOffset, int yOffset, Rect clip) {
        // Confines map painting to this component; paintBalloon later widens the clip to the whole
        // form.
        g.setClip(xOffset, yOffset, bounds.width, bounds.height);

        Images.getInstance().paint(g);

        if (selected != null) {
            paintBalloon(g);
        }
    }

    /**
     * Only codes 1 to 4 become flags. If addFlag throws, the key is stored as a pending action
     * instead. The event is always reported as consumed.
     */
    public final boolean onMove(int key, int direction) {
        try {
            if (key == 3 || key == 4 || key == 1 || key == 2)
                SyncScheduler.addFlag(key);
        }
        catch (Exception e) {
            SyncScheduler.setPendingAction(key);
        }
        return true;
    }

    public final boolean onClick(int x, int y) {

        // With a selection and x equal to 5, a card is chosen by kind. Kind 2 sets the search
        // index first, kinds 3 and 4 share a screen with a flag true for 4, and other kinds open
        // nothing and fall through.
        if (selected != null && 5 == x) {
            Screen card = null;
            int data = selected.code;

            switch (selected.kind) {
                case 2:
                    SearchManager.getInstance().selectedIndex = data;
                    card = new ObjectCardScreen2(null);
                    break;

                case 3:
                case 4:
                    card = new ObjectCardScreen(data, selected.kind == 4);
                    break;

                case 5:
                    card = new DetailScreen(data);
                    break;

                case 6:
                    card = new LabelCard(data);
                    break;

                default:
                    break;
            }

            if (card != null) {
                FormManager.instance.addElement(card);
                return true;
            }
        }

        // Codes 1 to 4 remove the flag onMove added for the same code. Exceptions are swallowed
        // and the click is reported as unhandled.
        try {
            if (x == 3 || x == 4 || x == 1 || x == 2) {
                SyncScheduler.removeFlag(x);
                return true;
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    public final boolean onDrag(int x, int y) {
        MapControls.getInstance().onDrag(x, y);
        return true;
    }

    /**
     * Set by onPress when the press lands inside the balloon and cleared by the next onRelease.
     * While it is set, the press and release are not forwarded to MapControls.
     */
    private boolean tapPending;

    public final boolean onPress(int x, int y) {
        if (selected != null) {
            // Hit-testing uses the balloon's position from the last paintBalloon call.
            Rect bounds = new Rect();
            balloon.fillBounds(bounds);
            if (Rect.containsPoint(x, y, bounds)) {
                this.tapPending = true;
            }
        }
        if (!this.tapPending) {
            MapControls.getInstance().onPress(x, y);
        }
        return true;
    }

    public final boolean onRelease(int x, int y) {
        // Read, then cleared, so the flag resets even when the release is outside the balloon.
        boolean tap = this.tapPending;
        this.tapPending = false;

        // After a balloon tap, a card opens only if the release is still inside the balloon.
        // Otherwise the release is consumed without being forwarded.
        if (selected != null && tap) {

            Screen card = null;
            int data = selected.code;

            Rect bounds = new Rect();
            balloon.fillBounds(bounds);
            if (Rect.containsPoint(x, y, bounds)) {

              switch (selected.kind) {
                  case 2:
                      SearchManager.getInstance().selectedIndex = data;
                      card = new ObjectCardScreen2(null);
                      break;

                  case 3:
                  case 4:
                      card = new ObjectCardScreen(data, selected.kind == 4);
                      break;

                  case 5:
                      card = new DetailScreen(data);
                      break;

                  case 6:
                      card = new LabelCard(data);
                      break;

                  default:
                      break;
              }

              if (card != null) {
                  FormManager.instance.addElement(card);
                  return true;
              }
            }
        }
        else {
            MapControls.getInstance().onRelease(x, y);
        }
        return true;
    }

    public final void onTimer(int key, int mode) {
        // Works only while the scheduler is active. An error from applyPending is printed and
        // swallowed so the repaint still happens.
        if (SyncScheduler.isActive()) {
            MapScreen.getInstance().hideMessage();
            if (selected != null && selected.kind == -1)
                selected = null;
            try {
                SyncScheduler.applyPending();
            }
            catch (Throwable e) {
                System.out.println("\n\nMapControl: " + e);
            }
            MapCanvas.getInstance().requestRepaint();
        }
    }


    // selected object

    public SortableRecord selected;
    /**
     * Border and pointer color, chosen per kind in showObject.
     */
    private int color;
    /**
     * Text item built by showObject and set to null by deselect.
     */
    private Component balloon;

    public final void showObject(SortableRecord record) {
        // Null records are ignored, and so is a record at the same timestamp and priority as the
        // current one, so the balloon is not rebuilt.
        if ( record != null && (selected == null || record.timestamp != selected.timestamp
                || record.priority != selected.priority)) {

            selected = record;
            balloon = TextItem.create(selected.label, 100, FormManager.instance.size.width * 9 / 10, true,
                    selected.count != 0 ? -1 : 3 );
            // A nonzero count becomes the balloon top in paintBalloon. For example, with count 200
            // and a text height of 30, count becomes 160, and the box (height 30 + 10) ends at
            // 200.
            if (selected.count != 0)
                selected.count -= balloon.getHeight() + 10;

            // For kind 0 the color depends on AppConfig.operatorIndex; other unlisted kinds use
            // the default.
            switch (record.kind) {
                case 0:
                    if (AppConfig.operatorIndex != 1)
                        color = 0x003cff;
                    else
                        color = 0x34904f;
                    break;

                case 5:
                    color = 0xff4e4e;
                    break;

                default:
                    color = 0x003cff;
            }

            // Kinds 5 and 7 get a 5000 ms task on MapScreen that fires once (scheduleOnce
            // events are dropped after firing). The old task is removed first so only one runs.
            if (record != null && (record.kind == 5
                    || record.kind == 7)) {

                MapCanvas canvas = MapCanvas.getInstance();
                canvas.removeTask(MapScreen.exitCommandId);
                MapScreen.exitCommandId = canvas.scheduleOnce(MapScreen.getInstance(), 5000);
            }
            else {
                // Any other kind cancels a pending exit task.
                MapCanvas.getInstance().removeTask(MapScreen.exitCommandId);
            }
            MapCanvas.getInstance().requestRepaint();
        }
    }

    public final boolean deselect(int kind) {
        // A kind of -1 matches any selection. Returns whether a selection was cleared.
        if (selected != null && (selected.kind == kind || kind == -1)) {
            selected = null;
            balloon = null;
            MapCanvas.getInstance().requestRepaint();
            return true;
        }
        return false;
    }

    private void paintBalloon(Graphics g) {
// Converts world to view coordinates: x = (timestamp >> z) - offset.x. For example, timestamp
// 4096, z 4 and offset 200 give 256 - 200 = 56.
int z = Images.getInstance().getZoomShift();
Point c = Images.getInstance().getOffset();
long xc = c.x;
long yc = c.y;
        int x = (int) ((selected.timestamp >> z) - xc);
        int y = (int) ((selected.priority >> z) - yc);

        // The balloon is centered on the form, so it may fall outside the component clip set in
        // paint.
        g.setClip(0, 0, FormManager.instance.size.width, FormManager.instance.size.height);
        g.setColor(0xffffff);

        // Adds 5 px of padding on each side of the text.
        int width = balloon.getWidth() + 10,
                height = balloon.getHeight() + 10;

        // Centers the balloon horizontally. With a form width of 240 and a balloon width of 120,
        // left is 60.
        int top = selected.count == 0 ? ImageCache.lineHeight() : selected.count,
                left = (FormManager.instance.size.width - width) >> 1;

        // bg
        g.fillRoundRect(left, top, width, height, 6, 6);

        // border
        g.setColor(color);
        g.drawRoundRect(left + 3, top + 3,
                width - 6, height - 6, 6, 6);

        // pointer
        int bottom = top + height - 3;

        // The pointer is drawn only when the target lies below the balloon; a target above gets no
        // pointer.
        if (y > bottom) {
            // white triangle pointer
            int mx = left + width - (width >> 2), width2 = 4 + (width >> 4);
            g.setColor(0xffffff);
            g.fillTriangle(x, y, mx, bottom, mx + width2, bottom);

            // outline in the border color
            g.setColor(color);
            // Narrows the outline's base so it sits inside the white fill.
            mx++;
            width2 -= 2;
            g.drawLine(x + 1, y + 1, mx - 1, bottom);
            g.drawLine(x + 1, y + 1, mx + width2 + 1, bottom);
        }

        // This position is also what onPress and onRelease hit-test against.
        balloon.setX(left + 5);
        balloon.setY(top + 5);
        Rect clip = new Rect(balloon.getX(), balloon.getY(), balloon.getWidth(), balloon.getHeight());
        balloon.paint(g, false, balloon.getX(), balloon.getY(), clip);
    }

    /**
     * Appends a link word chosen by firstTouchDone, then closes the color tag that formatBody
     * leaves open.
     */
    public static String formatTitle(String title) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(MapControl.formatBody(title));

        // append blue "more" link
        if (MapCanvas.firstTouchDone)
            buffer.append("\u041f\u043e\u0434\u0440\u043e\u0431\u043d\u0435\u0435");
        else
            buffer.append("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f");

        // end link
        buffer.append("</color>");
        return buffer.toString();
    }

    public static String formatBody(String body) {
        // Reflows the body to 9/10 of the form width and reuses the wrapped text.
        TextItem item = TextItem.create(body, 100, FormManager.instance.size.width * 9 / 10, true, 2);
        StringBuffer bodyBuffer = new StringBuffer();
        bodyBuffer.append(item.getText());

        bodyBuffer.append('\n');

        // The color tag is left open, and callers must close it. Before the first touch, an image
        // tag and separator come before the link.
        if (MapCanvas.firstTouchDone)
            bodyBuffer.append("<color=").append("1a3dc1").append('>');
        else
            bodyBuffer.append("<image=hotOK>")
                    .append("<color=").append("1a3dc1").append('>')
                    .append(" - ");

        return bodyBuffer.toString();
    }


}
