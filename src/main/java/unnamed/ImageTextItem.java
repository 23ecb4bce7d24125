package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTextItem extends Component {

    private Image icon;
    private RichText caption;
    private RichText text;

    public ImageTextItem(Image icon, String caption, String text) {
        this.icon = icon;
        this.caption = new RichText();
        this.caption.setText("<b>" + caption + "</b>");
        this.caption.wrapMode = 1;
        this.caption.parent = this;

        this.text = new RichText();
        this.text.setText(text);
        this.text.wrapMode = 1;
        this.text.parent = this;
    }

    // lays out the caption and the text below it, right of the icon
    public final void onLayout() {
        int width = 0;
        if (icon != null) {
            width = icon.getWidth() + 1;
        }
        caption.setX(width);
        caption.setWidth(bounds.width - width);
        caption.layout();
        caption.setHeight(caption.getContentHeight());
        text.setX(width);
        text.setWidth(bounds.width - width);
        text.layout();
        text.setHeight(text.getContentHeight());
        text.setY(caption.getHeight());
    }

    public final void paint(Graphics g, boolean selected, int x, int y, Rect clip) {
        // draw icon
        if (icon != null) {
            g.setClip(clip.x, clip.y, clip.width, clip.height);
            g.drawImage(icon, x, y + (bounds.height / 2), Graphics.LEFT | Graphics.VCENTER);
        }

        Rect r = new Rect();
        Rect r1 = new Rect();
        
        caption.getBounds(r);
        Rect.intersection(clip, r, r1);
        caption.paint(g, selected,
                x + caption.getX(),
                y + caption.getY(), r1);

        text.getBounds(r);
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
