/*
 * Single-line text box sized to its text. It draws one chosen character in white on the theme's
 * icon color, over a white fill inside a black frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HighlightedTextItem extends Screen {
	private String text;
	private int highlightIndex;

	public HighlightedTextItem() {
		super((String) null);
		padding = 1;
		border = 1;
		bounds.height = ImageCache.lineHeight() + padding + border;
	}

	/**
	 * highlightIndex must lie within the text by the time it is painted, since paint calls charAt
	 * with it.
	 */
	final void setText(String text, int highlightIndex) {
		this.text = text;
		this.highlightIndex = highlightIndex;
		bounds.width = ImageCache.stringWidth(text) + padding + border;
	}

	public final void paint(Graphics graphics, boolean focused, int x, int y, Rect clip) {
		graphics.setClip(clip.x, clip.y, clip.width, clip.height);
		graphics.setColor(16777215);
		graphics.fillRect(x, y, bounds.width, bounds.height);
		ImageCache.drawText(graphics, text, x + 1, y, (byte) 0);
		if (text != null) {
			// Draw the selected character inverted on a colored background
			graphics.setColor(Theme.iconColor);
			char charAt;
			int charWidth = ImageCache.charWidth(charAt = text.charAt(highlightIndex), (byte) 0);
			// The highlight starts after the width of the characters before the index: for "abc"
			// with index 1 it begins one pixel past the width of "a".
			graphics.fillRect(x + ImageCache.stringWidth(text.substring(0, highlightIndex)) + 1, y, charWidth, bounds.height);
			int prefixWidth = ImageCache.stringWidth(text.substring(0, highlightIndex), (byte) 0);
			ImageCache.drawText(graphics, String.valueOf(charAt), x + 1 + prefixWidth, y, 16777215, (byte) 0);
		}

		graphics.setColor(0);
		graphics.drawRect(x, y, bounds.width - 1, bounds.height - 1);
	}

	/**
	 * The popup never takes the focus, so the keys keep going to the field it belongs to.
	 */
	public final boolean isOpaque() {
		return false;
	}
}
