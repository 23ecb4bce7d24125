/*
 * Row component that pairs an optional icon from ImageCache with a single InputField to its right.
 * The icon width plus a 3-pixel gap sets the field's x offset and width in onDestroy and its
 * drawing position in paint. setHeight centers the field vertically. The field's hint doubles as a
 * default value: setText stores text into both, and getText returns the hint when the typed text
 * is empty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class
IconField extends ContainerNode
{
    private Image icon;
    public InputField textField;

    public final void
    loadIcon(String filename)
    {
        icon = unnamed.ImageCache.instance.getImage(filename);
    }

    public
    IconField(String iconName, String hint)
    {
        textField = new InputField();
        loadIcon(iconName);
        String text = hint;
        // A null hint leaves the field's own hint untouched.
        if(hint != null)
            textField.hint = text;
        textField.setHeight(textField.preferredHeight());
        addChild(textField);
        onChildAdded(textField);
    }

    public final void
    onShow()
    {
        super.onShow();
        onChildAdded(textField);
    }

    public final int
    preferredHeight()
    {
        int h = 0;
        if(icon != null)
            h = icon.getHeight();
        // Returns the taller of the icon and the text field; e.g. a 24-pixel icon beside an
        // 18-pixel field gives 24.
        return Math.max(textField.preferredHeight(), h);
    }

    public final void
    setText(String text)
    {
        if(text != null) {
            textField.setText(text);
            textField.hint = text;
        }
    }

    public final void
    setNumeric()
    {
        // Only the length limit changes; the input mode is left as it is.
        textField.maxLength = 70;
    }

    public final void
    setHeight(int h)
    {
        super.setHeight(h);
        int borderSize = 1;
        // When MapCanvas.firstTouchDone is set, the field fills the row less 2 pixels on each
        // side, but never drops below its preferred height. For example, a 30-pixel row gives 26,
        // then y = (30 - 26) / 2 = 2.
        if(MapCanvas.firstTouchDone)
            borderSize = 2;
        if(MapCanvas.firstTouchDone)
            textField.setHeight(Math.max(textField.preferredHeight(), bounds.height - (borderSize << 1)));
        else
            textField.setHeight(textField.preferredHeight());
        textField.setY((bounds.height - textField.getHeight()) / 2);
    }

    public final String
    getText()
    {
        String res = textField.getText();
        if(res.length() == 0)
            res = textField.hint;
        return res;
    }

    public final boolean
    isOpaque()
    {
        return true;
    }

    public final void
    paint(Graphics g, boolean forceDraw, int xOffset, int yOffset, Rect clipRect)
    {
        g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        int x = xOffset;
        if(icon != null) {
            // Anchor 6 is Graphics.LEFT | Graphics.VCENTER, so the icon's left edge sits at
            // xOffset and its middle at half the row height.
            g.drawImage(icon, xOffset, yOffset + bounds.height / 2, 6);
            x = xOffset + (3 + icon.getWidth());
        }
        Rect r1 = new Rect();
        Rect r = new Rect();
        textField.fillBounds(r1);
        // The text field is painted with the overlap of its own bounds and the incoming clip.
        Rect.intersection(r1, clipRect, r);
        textField.paint(g, forceDraw, x, yOffset + (bounds.height - textField.getHeight()) / 2, r);
    }

    public final void
    onDestroy()
    {
        int w = bounds.width;
        textField.setX(0);
        if(icon != null) {
            int iconW = icon.getWidth();
            // For example, a 200-pixel row with a 16-pixel icon puts the field at x 19 with width
            // 181.
            w -= iconW + 3;
            textField.setX(iconW + 3);
        }
        textField.setWidth(w);
    }
}
