package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to the component's width and drawn with the bitmap font of ImageCache. The text may
 * hold the font's markup (<b>, </b>, <color=rrggbb>, </color>, <image=name>, <separator>). A line
 * never breaks inside a tag, and the bold and colour tags still open at a break are opened again
 * at the start of the next line, so every line can be drawn on its own.
 */
public class TextItem extends Component {
    /** Takes the focus in a list. */
    public boolean selectable;
    /** Drawn as a link: every line is underlined. */
    public boolean underlined;
    /** At most this many lines are kept, the last one ending in "..."; -1 keeps them all. */
    public int maxLines = -1;
    /** At most this many characters of the text are kept, then "..."; -1 keeps them all. */
    public int maxLength = -1;
    /** -1 draws the colours of the markup (black where it sets none); any other value draws all in it. */
    private int color = -1;
    /**
     * Never null: setText turns null into an empty string.
     */
    private String text = "";
    private Vector lines = new Vector();

    /**
     * A text wrapped at the given width; the item then takes the width of its widest line and the
     * height of all its lines.
     */
    public static TextItem create(String text, int maxLength, int width, boolean selectable, int maxLines) {
        TextItem item = new TextItem();
        item.maxLength = maxLength;
        item.maxLines = maxLines;
        item.selectable = selectable;
        item.setText(text);
        item.setWidth(width);
        item.onDestroy();
        item.fitWidth();
        item.fitHeight();
        return item;
    }

    public void setText(String s) {
        text = s == null ? "" : s;
        // The text is cut before layout, so the "..." wraps like any other text.
        if (maxLength != -1) {
            text = cutToLength(text, maxLength);
        }
        lines.removeAllElements();
        // Without a width the layout waits. Until then lines is empty and getText returns the raw
        // text.
        if (bounds.width > 0) {
            onDestroy();
        }
    }

    /**
     * Takes the text parsed by a MarkupReader, turning its control characters back into the
     * font's markup: 0xE002 switches bold, 0xE004 takes the next colour of styles (0 ends the
     * colour), 0xE005 the next image of images. The font has no underline, so 0xE003 is dropped.
     */
    public final void setContent(MarkupReader reader) {
        StringBuffer sb = new StringBuffer();
        boolean bold = false;
        boolean colored = false;
        int style = 0;
        int image = 0;
        for (int i = 0; i < reader.text.length; i++) {
            char c = reader.text[i];
            if (c == 0xE002) {
                sb.append(bold ? "</b>" : "<b>");
                bold = !bold;
            } else if (c == 0xE004) {
                // When the styles run out, 0 is taken, which only closes the colour.
                int rgb = style < reader.styles.length ? reader.styles[style++] : 0;
                if (colored) {
                    sb.append("</color>");
                }
                colored = rgb != 0;
                if (colored) {
                    // The 0x1000000 bit forces seven digits, so the last six keep leading zeros:
                    // 0x00FF00 gives "100ff00", then "00ff00". That keeps the tag at the 14
                    // characters isTag needs.
                    String hex = Integer.toString(0x1000000 | rgb, 16);
                    sb.append("<color=").append(hex.substring(hex.length() - 6)).append('>');
                }
            } else if (c == 0xE005) {
                if (image < reader.images.length && reader.images[image] != null) {
                    sb.append("<image=").append(reader.images[image]).append('>');
                }
                // The counter moves on even for a missing image, so later markers still match
                // their own images.
                image++;
            } else if (c != 0xE003) {
                sb.append(c);
            }
        }
        setText(sb.toString());
    }

    /**
     * The text as laid out: its lines joined by '\n', cut to maxLines.
     */
    public String getText() {
        // Before layout there are no lines, so the stored text is returned whole.
        if (lines.size() == 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append((String) lines.elementAt(i));
        }
        return sb.toString();
    }

    public final void setColor(int color) {
        this.color = color;
        MapCanvas.getInstance().requestRepaint();
    }

    public boolean isOpaque() {
        return selectable;
    }

    /**
     * Lays the text out in lines no wider than the component; a width of 0 or less breaks only at
     * '\n'.
     */
    public void onDestroy() {
        int maxWidth = bounds.width;
        lines.removeAllElements();
        boolean bold = false;
        String colorTag = null;
        StringBuffer line = new StringBuffer();
        int width = 0;
        // Length of the line up to and including its last space, and the tags open after it.
        int breakAt = -1;
        String breakTags = "";
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '<') {
                int end = text.indexOf('>', i);
                // An unclosed '<' gives an empty string, which is no tag, so the '<' is laid out
                // as a character.
                String tag = end == -1 ? "" : text.substring(i, end + 1);
                if (isTag(tag)) {
                    int w = 0;
                    if (tag.equals("<b>")) {
                        bold = true;
                    } else if (tag.equals("</b>")) {
                        bold = false;
                    } else if (tag.startsWith("<color=")) {
                        colorTag = tag;
                    } else if (tag.equals("</color>")) {
                        colorTag = null;
                    } else if (tag.startsWith("<image=")) {
                        w = ImageCache.tagWidth(tag.substring(7, tag.length() - 1));
                        // width > 0 lets an image wider than the whole line still sit alone on a
                        // line, instead of breaking forever.
                        if (maxWidth > 0 && width > 0 && width + w > maxWidth) {
                            lines.addElement(line.toString());
                            line = new StringBuffer(openTags(bold, colorTag));
                            width = 0;
                            breakAt = -1;
                        }
                    }
                    line.append(tag);
                    width += w;
                    i = end + 1;
                    continue;
                }
            }
            if (c == '\n') {
                lines.addElement(line.toString());
                // The next line reopens the bold and colour tags still open, so it can be drawn on
                // its own.
                line = new StringBuffer(openTags(bold, colorTag));
                width = 0;
                breakAt = -1;
                i++;
                continue;
            }
            // Bold characters have widths of their own.
            int w = ImageCache.charWidth(c, bold ? (byte) 1 : (byte) 0);
            // width > 0 keeps at least one character on every line, so a very narrow width cannot
            // loop.
            if (maxWidth > 0 && width > 0 && width + w > maxWidth) {
                if (c != ' ' && breakAt != -1) {
                    // The word that does not fit moves to the next line.
                    String tail = line.toString().substring(breakAt);
                    lines.addElement(line.toString().substring(0, breakAt));
                    line = new StringBuffer(breakTags).append(tail);
                    // The width is measured again because the moved word starts with reopened
                    // tags.
                    width = ImageCache.stringWidth(line.toString());
                } else {
                    // A space at the break, or a word wider than the line, ends the line here.
                    lines.addElement(line.toString());
                    line = new StringBuffer(openTags(bold, colorTag));
                    width = 0;
                }
                breakAt = -1;
                if (c == ' ') {
                    // A space at the break is dropped.
                    i++;
                    continue;
                }
            }
            line.append(c);
            width += w;
            if (c == ' ') {
                // breakAt lies after the space, so the space stays at the end of the line it ends.
                breakAt = line.length();
                breakTags = openTags(bold, colorTag);
            }
            i++;
        }
        lines.addElement(line.toString());
        // Extra lines are dropped and the last kept one is shortened until it fits with "..."
        // added.
        if (maxLines > 0 && lines.size() > maxLines) {
            String last = (String) lines.elementAt(maxLines - 1);
            lines.setSize(maxLines);
            // The check on the line's own width stops the loop once only tags are left, even when
            // "..." alone is too wide.
            while (maxWidth > 0 && ImageCache.stringWidth(last + "...") > maxWidth && ImageCache.stringWidth(last) > 0) {
                last = dropLast(last);
            }
            lines.setElementAt(last + "...", maxLines - 1);
        }
        // A height already given follows the new lines (a list keeps the heights of its laid-out
        // rows); 0 is left for the list to fill in.
        if (bounds.height != 0) {
            bounds.height = preferredHeight();
        }
    }

    public int preferredWidth() {
        int max = 0;
        for (int i = 0; i < lines.size(); i++) {
            int w = ImageCache.stringWidth((String) lines.elementAt(i));
            if (w > max) {
                max = w;
            }
        }
        return max;
    }

    public int preferredHeight() {
        int h = 0;
        for (int i = 0; i < lines.size(); i++) {
            h += lineHeight((String) lines.elementAt(i));
        }
        return h;
    }

    public void paint(Graphics g, boolean selected, int x, int y, Rect clip) {
        int fontHeight = ImageCache.lineHeight();
        int top = y;
        // A focused link is drawn in white on the list's selection bar, as a focused menu row.
        int color = selected && underlined ? 0xFFFFFF : this.color;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int h = lineHeight(line);
            // Only lines that reach into the clip are drawn.
            if (top < clip.y + clip.height && top + h > clip.y) {
                g.setClip(clip.x, clip.y, clip.width, clip.height);
                int textY = top + ((h - fontHeight) >> 1);
                int lineColor = color == -1 ? 0 : color;
                // With a fixed colour the colour tags are removed, so the whole line is drawn in
                // it.
                ImageCache.drawText(g, color == -1 ? line : stripColors(line), x, textY, lineColor);
                if (underlined) {
                    g.setClip(clip.x, clip.y, clip.width, clip.height);
                    // In markup colours, the underline takes the first colour the line sets.
                    g.setColor(color == -1 ? firstColor(line) : color);
                    g.drawLine(x, textY + fontHeight - 1, x + ImageCache.stringWidth(line) - 1, textY + fontHeight - 1);
                }
            }
            top += h;
        }
    }

    private static boolean isTag(String tag) {
        return tag.equals("<b>") || tag.equals("</b>") || tag.equals("</color>") || tag.equals("<separator>")
                || tag.startsWith("<color=") && tag.length() == 14 || tag.startsWith("<image=");
    }

    private static String openTags(boolean bold, String colorTag) {
        String tags = bold ? "<b>" : "";
        return colorTag != null ? tags + colorTag : tags;
    }

    /**
     * A line is as tall as the font or as its tallest image.
     */
    private static int lineHeight(String line) {
        int h = ImageCache.lineHeight();
        int i = line.indexOf("<image=");
        while (i != -1) {
            int end = line.indexOf('>', i);
            if (end == -1) {
                break;
            }
            h = Math.max(h, ImageCache.tagHeight(line.substring(i + 7, end)));
            i = line.indexOf("<image=", end);
        }
        return h;
    }

    /**
     * Removes the last character, or the whole tag when the line ends in one.
     */
    private static String dropLast(String line) {
        if (line.endsWith(">")) {
            int start = line.lastIndexOf('<');
            // Only a real tag is removed whole; a stray '>' goes as one character.
            if (start != -1 && isTag(line.substring(start))) {
                return line.substring(0, start);
            }
        }
        return line.substring(0, line.length() - 1);
    }

    /**
     * Keeps the first count visible characters of s (tags do not count) and adds "..." if more
     * follow.
     */
    private static String cutToLength(String s, int count) {
        int visible = 0;
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == '<') {
                int end = s.indexOf('>', i);
                if (end != -1 && isTag(s.substring(i, end + 1))) {
                    i = end + 1;
                    continue;
                }
            }
            // The cut happens only when a visible character follows the count: with count 3, "abc"
            // stays as it is and "abcd" becomes "abc...". Tags after the cut are dropped too.
            if (visible == count) {
                return s.substring(0, i) + "...";
            }
            visible++;
            i++;
        }
        return s;
    }

    private static String stripColors(String line) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < line.length()) {
            // A colour tag is skipped only when 14 characters remain; a shorter rest stays as
            // text.
            if (line.startsWith("<color=", i) && i + 14 <= line.length()) {
                i += 14;
            } else if (line.startsWith("</color>", i)) {
                i += 8;
            } else {
                sb.append(line.charAt(i++));
            }
        }
        return sb.toString();
    }

    /**
     * The first colour the line's markup sets, black if none.
     */
    private static int firstColor(String line) {
        int i = line.indexOf("<color=");
        if (i != -1 && i + 13 <= line.length()) {
            try {
                // Six hex digits after "<color="; digits that do not parse fall back to black.
                return Integer.parseInt(line.substring(i + 7, i + 13), 16);
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }
}
