/*
 * A focusable rounded button that paints its text in one of three themes, picked by the enabled
 * flag and focus, and draws its border in the other enabled theme's background colour. setText
 * sizes it from the text, an optional caption and a screen-dependent minimum. Either a click with
 * code 5 or a release inside its bounds fires actionListener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconButton extends Label {
    public boolean enabled;
    private Theme disabledStyle;
    private String caption;
    public MenuItem actionListener;

    /**
     * ownStyle (white on the accent colour) serves the focused state, style the normal one and
     * disabledStyle the greyed one.
     */
    public IconButton() {
        enabled = true;
        Theme pressedStyle;
        (pressedStyle = new Theme()).foreColor = 0xffffff;
        pressedStyle.backColor = Theme.accentColor;
        ownStyle = pressedStyle;
        Theme normalStyle;
        (normalStyle = new Theme()).backColor = ImageUtils.mapColor(Theme.textColor);
        style = normalStyle;
        Theme greyStyle;
        (greyStyle = new Theme()).foreColor = 0xada59d;
        greyStyle.backColor = Theme.packedPrimary;
        disabledStyle = greyStyle;
        centered = true;
    }

    public final void setText(String label) {
        super.setText(label);
        int textWidth = super.preferredWidth();
        // iconW is a tenth of the form width once MapCanvas.firstTouchDone is set, otherwise one
        // line height. Example: width 240 and 30-pixel text give iconW 24, width 48 + 14 = 62 and
        // height 28.
        int iconW = MapCanvas.firstTouchDone ? FormManager.instance.size.width / 10 : ImageCache.lineHeight();
        if ((iconW << 1) >= textWidth)
            textWidth = iconW << 1;
        if (caption != null) textWidth += ImageCache.stringWidth(caption);
        setWidth(textWidth + 10 + 4);
        textWidth = iconW;
        if (caption != null) {
            textWidth = Math.max(iconW, ImageCache.lineHeight());
        }
        setHeight(textWidth + 4);
    }

    public final void setCaption(String cap) {
        // setText reads caption, so a caption set after setText is left out of the width until
        // setText runs again.
        caption = cap;
        setHeight(Math.max(getHeight(), ImageCache.lineHeight() + 4));
    }

    public final boolean isFocusable() {
        return true;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void paint(Graphics g, boolean focused, int x, int y, Rect clip) {
        g.setClip(clip.x, clip.y, clip.width, clip.height);
        Theme theme = !enabled ? disabledStyle
                : (focused ? ownStyleOrDefault() : (this.styleOrDefault()));
        int textColor = theme.foreColor;
        int bgColor = theme.backColor;
        byte iconIdx = theme.mode;
        // A background colour of -1 means no fill.
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRoundRect(x, y, bounds.width, bounds.height, 6, 6);
        }
        int iconX = x;
        if (centered) {
            iconX += centerOffset(iconIdx);
        }
        int textY = y + (bounds.height - ImageCache.lineHeight() >> 1);
        Graphics gfx = g;
        byte iconIdx2 = iconIdx;
        ImageCache.drawText(gfx, text, iconX, textY, textColor, iconIdx2);
        int color = 0;
        // The border swaps themes: focused takes the normal style's background, unfocused the
        // focused style's.
        if (enabled) {
            theme = (focused) ? styleOrDefault() : ownStyleOrDefault();
            color = theme.backColor;
        } else {
            color = disabledStyle.foreColor;
        }
        g.setColor(color);
        g.drawRoundRect(x, y, bounds.width - 1, bounds.height - 1, 6, 6);
    }

    public final boolean onClick(int i, int j) {
        if (i == 5) {
            if (actionListener != null) {
                actionListener.fire();
                return true;
            }
        }
        return super.onClick(i, j);
    }

    public final boolean onRelease(int x, int y) {
    	Rect rect = new Rect();
        fillBounds(rect);
        // A release outside these bounds, or with no listener, goes to Label's handling.
        if (actionListener != null && Rect.containsPoint(x, y, rect)) {
            actionListener.fire();
            return true;
        }
        return super.onRelease(x, y);
    }
}
