/*
 * Sizes and draws a one-line bordered text bubble. setText fixes the text, width, text offsets and
 * fill color that paint later uses, so it must run before paint. The height is static and shared
 * by all bubbles, and each constructor sets it from the font line height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InfoBubble {
   public static int bubbleHeight;
   public int bubbleWidth;
   private int textX;
   private int textY;
   private int bubbleColor = Theme.iconColor;
   private String text;

   public InfoBubble() {
      // Line height plus 6 leaves a 3-pixel band above and below the text, which is where textY
      // ends up.
      bubbleHeight = ImageCache.lineHeight() + 6;
   }

   public final void setText(String str, int int1) {
      // Text may take at most half the screen width minus a margin
      int maxWidth = FormManager.instance.size.width / 2 - 2;
      String fitted;
      if(str == null) {
         fitted = "";
      } else {
         fitted = TextUtil.truncateWithEllipsis(str, maxWidth, (byte)0);
      }

      this.text = fitted;
      byte padding = 4;
      // Width example: a 30-pixel string gives textWidth 40; with a 20-pixel bubbleHeight the
      // minimum is 24, so the bubble is 40 wide and textX is 5. A 5-pixel string gives textWidth
      // 15, width 24 and textX 9.
      int textWidth = ImageCache.stringWidth(fitted) + 6 + padding;
      this.bubbleWidth = Math.max(bubbleHeight + padding, textWidth);
      // Text is centered horizontally and vertically
      this.textX = 5 + (this.bubbleWidth - textWidth) / 2;
      this.textY = bubbleHeight - ImageCache.lineHeight() >> 1;
      // -1 means use the theme icon color.
      this.bubbleColor = int1 != -1?int1:Theme.iconColor;
   }

   public final void paint(Graphics graphics, boolean selected, int x, int y) {
      byte PAD = 2;
      graphics.setClip(x, y, this.bubbleWidth, bubbleHeight);
      graphics.setColor(0);
      graphics.drawRect(x, y, this.bubbleWidth - 1, bubbleHeight - 1);
      // The light and shadow edge colors swap when selected, and the fill and text colors change
      // with it.
      graphics.setColor(!selected?Theme.selectColor:Theme.shadowColor);
      graphics.drawLine(x + 1, y + 1, x + this.bubbleWidth - 2, y + 1);
      graphics.drawLine(x + 1, y + 2, x + 1, y + bubbleHeight - 2);
      graphics.setColor(!selected?Theme.shadowColor:Theme.selectColor);
      graphics.drawLine(x + 1, y + bubbleHeight - 2, x + this.bubbleWidth - PAD, y + bubbleHeight - PAD);
      graphics.drawLine(x + this.bubbleWidth - PAD, y + PAD, x + this.bubbleWidth - PAD, y + bubbleHeight - PAD);
      graphics.setColor(!selected?this.bubbleColor:Theme.bgSecondary);
      graphics.fillRect(x + PAD, y + PAD, this.bubbleWidth - 4, bubbleHeight - 4);
      ImageCache.drawText(graphics, this.text, x + this.textX, y + this.textY, selected?0:16777215);
   }
}
