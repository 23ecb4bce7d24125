/*
 * Draws a framed horizontal bar whose inner fill grows with a percentage, and asks the map canvas
 * to repaint whenever setPercent changes that value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Component {

    private int percent;

    public final int preferredHeight() {
        return 5;
    }

    public final void paint(Graphics g, boolean focused, int paintOffsetX, int paintOffsetY, Rect clipRect) {
        g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        g.setColor(16777215);
        g.drawRect(paintOffsetX, paintOffsetY, bounds.width - 1, bounds.height - 1);
        g.setColor(Theme.textColor);
        g.fillRect(paintOffsetX + 1, paintOffsetY + 1, bounds.width - 2, bounds.height - 2);
        g.setColor(Theme.accentColor);
        // Fill width is (width - 2) * percent / 100 with integer division: a 102 px bar at 50
        // gives 50 px; percent is not clamped here.
        g.fillRect(paintOffsetX + 1, paintOffsetY + 1, (bounds.width - 2) * percent / 100, bounds.height - 2);
    }

    public final void setPercent(int pct) {
        percent = pct;
        MapCanvas canvas = MapCanvas.getInstance();
        canvas.requestRepaint();
    }

}
