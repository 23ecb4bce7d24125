/*
 * Shows an optional icon at the left, with a bold caption above a text block to its right.
 * onDestroy positions both children and fixes their heights, and preferredHeight sums those
 * heights, so onDestroy must run before the height is read. paint draws the icon, then draws each
 * child clipped to the overlap of the clip and that child's area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTextItem extends Component {

    private Image icon;
    private TextItem caption;
    private TextItem text;

    public ImageTextItem(Image icon, String caption, String text) {
        this.icon = icon;
        this.caption = new TextItem();
        this.caption.setText("<b>" + caption + "</b>");
        this.caption.parent = this;

        this.text = new TextItem();
        this.text.setText(text);
        this.text.parent = this;
    }

    // lays out the caption and the text below it, right of the icon
    public final void onDestroy() {
        int width = 0;
        if (icon != null) {
            // The extra pixel leaves a one-pixel gap after the icon; with no icon the children
            // start at x 0.
            width = icon.getWidth() + 1;
        }
        caption.setX(width);
        caption.setWidth(bounds.width - width);
        // Each child's onDestroy runs after its x and width are set and before its preferredHeight
        // is read.
        caption.onDestroy();
        caption.setHeight(caption.preferredHeight());
        text.setX(width);
        text.setWidth(bounds.width - width);
        text.onDestroy();
        text.setHeight(text.preferredHeight());
        text.setY(caption.getHeight());
    }

    public final void paint(Graphics g, boolean selected, int x, int y, Rect clip) {
        // draw icon
        if (icon != null) {
            g.setClip(clip.x, clip.y, clip.width, clip.height);
            // The icon is centred on the item's vertical middle and is not counted in
            // preferredHeight.
            g.drawImage(icon, x, y + (bounds.height / 2), Graphics.LEFT | Graphics.VCENTER);
        }

        Rect r = new Rect();
        Rect r1 = new Rect();
        
        caption.fillBounds(r);
        Rect.intersection(clip, r, r1);
        caption.paint(g, selected,
                x + caption.getX(),
                y + caption.getY(), r1);

        text.fillBounds(r);
        Rect.intersection(clip, r, r1);
        text.paint(g, selected,
                x + text.getX(),
                y + text.getY(), r1);
    }

    public final int preferredHeight() {
        return caption.getHeight() + text.getHeight();
    }

    public final boolean isOpaque() {
        return true;
    }
}
