/*
 * Draws one line of text inside a component's bounds, using the colours and font mode of its own
 * theme or the shared default. setText keeps the full text in originalText, and onDestroy re-cuts
 * the shown text to the current width with an ellipsis, so the bounds must be set first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Label extends Component {
  public String text = "";
  public String originalText = "";


  public boolean marked;

  public boolean centered;

  public Theme style;

  public Theme ownStyle;


  public Label() {

  }

  public Label(String s) {
    setText(s);
  }

  public void setText(String s) {
    this.text = (s == null) ? "" : s;
    originalText = text;
  }


  public final int preferredWidth() {
    Theme theme = styleOrDefault();
    return ImageCache.stringWidth(text, theme.mode);
  }

  public final int preferredHeight() {
    return ImageCache.lineHeight();
  }

  public final void onDestroy() {
    Theme theme = styleOrDefault();
    text = TextUtil.truncateWithEllipsis(originalText, bounds.width, theme.mode);
  }


  public boolean isOpaque() {
    return marked;
  }

  /**
   * inPanel picks ownStyle over style; a back colour of -1 skips the fill, and text is centred
   * vertically, e.g. height 20 and line height 14 give a 3-pixel offset.
   */
  public void paint(Graphics g, boolean inPanel, int x, int y, Rect clip) {
    g.setClip(clip.x, clip.y, clip.width, clip.height);
    Theme theme = inPanel ? ownStyleOrDefault() : styleOrDefault();
    int fg = theme.foreColor;
    int bg = theme.backColor;
    byte fontSize = theme.mode;

    if (bg != -1) {
      g.setColor(bg);
      g.fillRect(x, y, bounds.width, bounds.height);
    }

    int dx = centered ? centerOffset(fontSize) : 0;
    ImageCache.drawText(g, text, x + dx, y + ((bounds.height - ImageCache.lineHeight()) >> 1), fg, fontSize);
  }

  /**
   * Negative when the text is wider than the bounds.
   */
  public final int centerOffset(byte fontSize) {
    return (bounds.width - ImageCache.stringWidth(text, fontSize)) >> 1;
  }

  public final Theme styleOrDefault() {
    return style == null ? Theme.instance : style;
  }

  public final Theme ownStyleOrDefault() {
    return ownStyle == null ? Theme.instance : ownStyle;
  }
}
