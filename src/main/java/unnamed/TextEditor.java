/*
 * Implements a multi-line, word-wrapped text field on top of InputField. Text is stored only as a
 * Vector of wrapped lines plus a caret given as a line (currentLine) and a column (cursorPos).
 * Each edit patches one line; relayout then joins the lines, turns the caret into an absolute
 * index and rewraps through wrapText. setText only stores pendingText, which is wrapped when
 * onDestroy runs. scrollOffset shifts the drawn text up, is kept in range by keepCursorVisible and
 * clampScroll, and is moved by touch drags.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * text editor window
 */
public final class TextEditor extends InputField
{
    /**
     * Wrapped lines; joined in order they give the full text, and a line that ended at a newline
     * keeps its '\n'. After wrapText there is always at least one line, possibly empty.
     */
    private Vector lines;
    private int currentLine;
    /**
     * Text from setText waiting for onDestroy; null once it has been wrapped.
     */
    private String pendingText;
    /**
     * Pixels the text is shifted up. clampScroll keeps it between 0 and contentHeight minus
     * viewportHeight, or at 0 when the text fits.
     */
    private int scrollOffset;
    /**
     * Also narrows the wrapping width once the bar is needed.
     */
    private int scrollBarWidth = 5;
    
    /**
     * dragStart holds the scrollOffset when a scrollable press began, or -1 when no drag is armed.
     * dragOrigin is that press's y, and dragging turns true on the first move.
     */
    private int dragStart = -1;
    private int dragOrigin;    
    private boolean dragging;
    
    public TextEditor(){
        lines = new Vector();
    }
    
    /**
     * Line count times line height; e.g. 7 lines at 15 px give 105.
     */
    public final int contentHeight()
    {
        return lines.size() * ImageCache.lineHeight();
    }
    
    public final void setText(final String text){
        pendingText = text;
    }
    
    /**
     * Wrapping keeps every character, including spaces and '\n', so plain concatenation restores
     * the text wrapText received.
     */
    public final String getText(){
        final Vector buf = lines;
        final StringBuffer text = new StringBuffer();
        
        for(int i = 0; i < buf.size(); i++) {
            text.append((String)buf.elementAt(i));
        }
        
        return text.toString();
    }
    
    /**
     * Draws in order: the background inside the border (grey while editing, white otherwise), the
     * border, the lines, the caret, the popup's position, the scroll bar and the mode badge.
     */
    public final void paint(final Graphics g, final boolean clip, final int x, final int y, final Rect viewport)
    {
        g.setClip(viewport.x, viewport.y, viewport.width, viewport.height);
        
        g.setColor(editing ? 0x00e0e0e0 : 0x00ffffff);
        g.fillRect(
                x + borderWidth, 
                y + borderWidth, 
                bounds.width - (borderWidth << 1), 
                bounds.height - (borderWidth << 1));
        
        g.setColor(0x00000000);
        
        // Each pass insets the outline by one pixel, so borderWidth 2 draws two nested rectangles.
        for(int i = 0; i < borderWidth; i++) {
            g.drawRect(
                    x + i, 
                    y + i, 
                    bounds.width - i - 1, 
                    bounds.height - i - 1);
        }
        
        final int offset = borderWidth + padding;
        final int textX = x + offset;
        final int textY = y + offset;
        final int lineStep = ImageCache.lineHeight();
       
        for(int i = 0; i < lines.size(); i++)
        {
            int startY = i * lineStep;
            
            if (scrollOffset + ImageCache.lineHeight() < 0) {
                continue;
            }
            
            final String line = (String)lines.elementAt(i);
            ImageCache.drawText(g, line, textX, textY + startY - scrollOffset);
        }
        
        g.setClip(viewport.x, viewport.y, viewport.width, viewport.height);
        
        // The caret is drawn when keyHeld or cursorVisible is set. It is two pixels wide and runs
        // from one pixel below the line top to two pixels above the next line.
        final boolean draw = (keyHeld || cursorVisible);
        
        if (draw){
            final int caretHeight = ImageCache.lineHeight();
            final int caretY = textY + currentLine * caretHeight - scrollOffset;

            final String line = (String)lines.elementAt(currentLine);
            // cursorPos indexes into the current line, so the caret's x is the pixel width of the
            // text before it.
            final String before = line.substring(0, cursorPos);
            final int caretX = textX + ImageCache.stringWidth(before);
            
            g.setColor(0x00000000);
            
            final int lineAt = caretHeight - 2;
            g.drawLine(caretX, caretY + 1, caretX, caretY + lineAt);
            g.drawLine(caretX + 1, caretY + 1, caretX + 1, caretY + lineAt);
        }
        
        // The popup follows the caret's x, as adjusted below, and sits 4 px above the caret's
        // line.
        final boolean showPopup = editing && (popup != null) && (lines.size() > 0);
        
        if (showPopup)
        {   
            final String line = (String)lines.elementAt(currentLine);
            final String before = line.substring(0, cursorPos);
            int popupX = getAbsoluteX() + ImageCache.stringWidth(before);
            
            if (line.length() > 0){
                // step back by the width of the line's last character
                final char last = line.charAt(line.length() - 1);
                popupX -= ImageCache.charWidth(last, (byte)0);                
            }
            
            // align to the right border
            final int right = popupX + popup.getWidth();
            
            if (right > textX + bounds.width) {
                popupX = textX + bounds.width - popup.getWidth();
            }
            
            popup.setX(popupX);              
            popup.setY(
                    getAbsoluteY() +
                    borderWidth +
                    padding +
                    currentLine * lineStep -
                    popup.getHeight() -
                    4 -
                    scrollOffset);
            
            // A negative y means the popup would leave the top edge, so it moves to 4 px below the
            // caret's line instead.
            if (popup.getY() < 0) 
            {
                popup.setY(
                        getAbsoluteY() +
                        borderWidth +
                        padding +
                        (currentLine + 1) * lineStep +
                        4 -
                        scrollOffset);
            }
        }
        
        // The thumb is proportional: its top is scrollOffset scaled by viewport/content, and its
        // height is viewport squared over content plus one, at least 4. Example: viewport 100,
        // content 400, offset 150 give top scrollY + 37 and height 26.
        final boolean showScroll = needsScrollBar();
        
        if (showScroll) {
            // The bar sits inside the right border, one pixel in, scrollBarWidth wide. Its track
            // uses Theme.textColor and its thumb Theme.accentColor.
            int scrollX = x + bounds.width - borderWidth - 1 - scrollBarWidth;
            int scrollY = y + padding + borderWidth;
            
            final int contentHeight = contentHeight();
            
            g.setClip(scrollX, scrollY, scrollBarWidth, bounds.height);
            
            final int viewport2 = viewportHeight();
            final int top = scrollY + scrollOffset * viewport2 / contentHeight;
            
            int thumbHeight = viewport2 * viewport2 / contentHeight + 1;
            
            if (thumbHeight < 4) {
                thumbHeight = 4;
            }
            
            g.setColor(Theme.textColor);
            g.fillRect(scrollX, scrollY, scrollBarWidth, viewport2);
            
            g.setColor(Theme.accentColor);
            
            final int arc = 5;
            
            g.fillRoundRect(
                    scrollX,
                    top,
                    scrollBarWidth,
                    thumbHeight,
                    arc,
                    arc << 1);            
        }
        
        // The mode badge shows while the idle timer runs, as in InputField.paint.
        if (idleTimer != -1) {
            paintModeSwitch(g, x, y, viewport);
        }
    }
    
    /**
     * Draws a filled badge in the viewport's bottom-right corner, inside the border. It holds the
     * label for inputMode and, 3 px after it, the "hot*" image, both centred vertically in a box
     * as tall as the larger of the line height and the image.
     */
    protected final void paintModeSwitch(Graphics g, final int hotStrId, final int hintStrId, Rect viewport)
    {
        final ImageCache2 imgCache = ImageCache.instance;
        final Image iconImage = imgCache.getImage("hot*");
        final String label = LabelTable.modeLabels[inputMode];
        
        final int labelWidth = ImageCache.stringWidth(label, (byte)0);
        final int margin = 3;
        final int rectWidth = labelWidth + margin + iconImage.getWidth();
        
        final int rectX = viewport.x + viewport.width - rectWidth - borderWidth;
        final int rectHeight = Math.max(ImageCache.lineHeight(), iconImage.getHeight());        
        final int rectY = viewport.y + viewport.height - rectHeight - borderWidth;
        
        g.setClip(viewport.x, viewport.y, viewport.width, viewport.height);
        g.setColor(0x00FFFF00);
        
        g.fillRect(rectX, rectY, rectWidth, rectHeight);
        
        final int textX = rectX;
        final int textY = rectY + (rectHeight - ImageCache.lineHeight()) / 2;
        
        byte padding = (byte)0x01;
        ImageCache.drawText(g, label, textX, textY, padding);
        
        g.setClip(viewport.x, viewport.y, viewport.width, viewport.height);
        
        final int iconY = rectY + (rectHeight - iconImage.getHeight()) / 2;
        final int iconX = rectX + labelWidth + margin;
        
        g.drawImage(iconImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Rewraps the stored pendingText, or the current lines when none is waiting, then moves the
     * caret to the start of the first line. The reset comes after wrapping, so it overrides
     * wrapText's own caret placement.
     */
    public final void onDestroy()
    {
        if (pendingText == null) {
            relayout();
        }
        else {
            wrapText(pendingText, 0, false);
            pendingText = null;
        }
        
        cursorPos = 0;
        currentLine = 0;
    }    
    
    /**
     * Rebuilds lines with greedy word wrapping and places the caret at absolute index caretIndex.
     * A character that makes the width reach maxWidth breaks the line after its last space, or
     * before that character when the line has no space. The first pass reserves only padding. If
     * its result needs a scroll bar, a second pass also reserves room for the bar, so the loop
     * runs at most twice.
     */
    private void wrapText(final String text, final int caretIndex, boolean extraMargin){
        int caretLine;
        int caretOffset;
        
        do {               
            // fetch text, newlines and wrap lines
            lines.removeAllElements();
            
            int lineWidth = 0;	
            int lastWhitespace = -1;
            
            // Scratch buffer for the line being built; each append doubles it when full, so pos
            // never runs past its end.
            char temp[] = new char[100];
            final String str = text;
            
            int pos = 0;
            // Example: width 120, border 2 and padding 3 give measure 113. maxWidth is then 110 on
            // the first pass, and 113 - 7 = 106 once the bar is reserved with scrollBarWidth 5.
            final int measure = bounds.width - (borderWidth << 1) - padding;            
            int maxWidth;
                    
            if (extraMargin) {
                maxWidth = measure - (2 + scrollBarWidth);
            }
            else {
                maxWidth = measure - padding;
            }
            
            for (int i = 0; i < str.length(); i++)
            {
                final char ch = str.charAt(i);
                
                // A newline always ends its line and stays as that line's last character, with no
                // width counted for it.
                if (ch == '\n')
                {                        
                    lineWidth = 0;

                    if (pos == temp.length) {
                        char temp2[] = new char[pos << 1];
                        System.arraycopy(temp, 0, temp2, 0, pos);
                        temp = temp2;
                    }
                    
                    temp[pos++] = ch;
                    lines.addElement(new String(temp, 0, pos));
                    pos = 0;
                    lastWhitespace = -1;
                    continue;
                }
                
                final int chWidth = ImageCache.charWidth(ch, (byte)0);
                lineWidth += chWidth;
                
                // Strictly less: a character that lands exactly on maxWidth already forces a
                // break.
                if (lineWidth < maxWidth)
                {
                    if (pos == temp.length) {
                        char temp2[] = new char[pos << 1];
                        System.arraycopy(temp, 0, temp2, 0, pos);
                        temp = temp2;
                    }
                        
                    temp[pos++] = ch;
                    
                    if (ch == ' ') {
                        lastWhitespace = pos - 1;
                    }
                }
                else
                {
                    // The line has no space, so it is cut before ch and ch starts the next line.
                    // An empty buffer means ch alone reaches maxWidth, so it becomes a
                    // one-character line.
                    if (lastWhitespace == -1)
                    {
                        if (pos == 0)
                        {
                            lineWidth = 0;
                            pos = 0;
                            lastWhitespace = -1;
                            
                            lines.addElement("" + ch);
                        }
                        else
                        {
                            lines.addElement(new String(temp, 0, pos));
                            lineWidth = chWidth;
                            lastWhitespace = -1;
                            pos = 1;
                            temp[0] = ch;
                        }
                    }
                    else
                    {
                        // Breaks after the last space: the line up to and including the space is
                        // emitted, ch is appended, and the tail after the space moves to the
                        // buffer start with its width remeasured. Example: "ab c" with an
                        // overflowing "d" emits "ab " and keeps "cd".
                        lines.addElement(new String(temp, 0, lastWhitespace + 1));
                        
                        if (pos == temp.length)
                        {
                            char temp2[] = new char[ pos << 1 ];
                            System.arraycopy(temp, 0, temp2, 0, pos);
                            temp = temp2;
                        }

                        temp[pos++] = ch;
                        lineWidth = ImageCache.stringWidth(new String(temp, lastWhitespace + 1, pos - lastWhitespace - 1));
                        pos = pos - lastWhitespace - 1;
                        System.arraycopy(temp, lastWhitespace + 1, temp, 0, pos);
                        
                        lastWhitespace = -1;
                    }
                }
            }                    
            
            // The last line is added even when empty, so an empty text yields one empty line.
            if (pos > 0){
                lines.addElement(new String(temp, 0, pos));
            }
            else {
                lines.addElement("");
            }
            
            // caret falls back to the start when no line contains it
            caretLine = 0;
            caretOffset = caretIndex;
            int lineStart = 0;
            
            for (int i = 0; i < lines.size(); i++)
            {
                final String line = (String) lines.elementAt(i);
                
                // A caret exactly at a line's end stays on that line, unless the line ends with
                // '\n', in which case it moves to the next line's start.
                if ((lineStart + line.length() > caretIndex) ||
                        ((lineStart + line.length() == caretIndex) &&
                        ((line.length() == 0) || (line.charAt(line.length() - 1) != '\n')))) {
                    caretLine = i;
                    caretOffset = lineStart;
                    break;
                }
                
                lineStart += line.length();
            }
            
            // A second pass happens only when this pass left out the bar margin and the text came
            // out taller than the view.
            if (extraMargin || !needsScrollBar()) {
                break;
            }
            
            extraMargin = true;
        }
        while (true);
        
        currentLine = caretLine;
        cursorPos = caretIndex - caretOffset;
    }
    
    /**
     * Moves one character left. At column 0 it moves to the previous line instead and lands before
     * that line's last character. keepCursorVisible repaints in both cases.
     */
    protected final void moveLeft()
    {
        if (cursorPos > 0)
        {
            cursorPos--;
            
            final MapCanvas canvas = MapCanvas.getInstance();
            canvas.requestRepaint();
        }
        else if (currentLine > 0)
        {
            currentLine--;
            
            final String line = (String)lines.elementAt(currentLine);
            cursorPos = line.length() - 1;
        }
        
        keepCursorVisible();
    }
    
    /**
     * Steps right unless the caret is at the line end or before a '\n'. In those cases it moves to
     * column 0 of the next line, when there is one.
     */
    protected final void moveRight()
    {
        String line = (String) lines.elementAt(currentLine);
        
        boolean hasNewline = false;
        
        if ((cursorPos < line.length()) && (line.charAt(cursorPos) != '\n'))
        {
            hasNewline = (line.charAt(cursorPos) == '\n');
            
            if (!hasNewline)
            {
                cursorPos++;
                
                final MapCanvas canvas = MapCanvas.getInstance();
                canvas.requestRepaint();
            }
        }
        else if (currentLine < lines.size() - 1)
        {
            currentLine++;
            cursorPos = 0;
        }
        
        keepCursorVisible();
    }
    
    /**
     * Up and down keep the caret's horizontal pixel position: adjustColumn maps the column's x on
     * the old line to the nearest column on the new one.
     */
    protected final void onArrowUp()
    {
        if (currentLine > 0)
        {
            currentLine--;
            adjustColumn(currentLine + 1, currentLine);
            
            final MapCanvas canvas = MapCanvas.getInstance();
            canvas.requestRepaint();
        }
        
        keepCursorVisible();
    }
    
    /**
     * Same as onArrowUp, moving to the next line when one exists.
     */
    protected final void onArrowDown()
    {
        if (currentLine < lines.size() - 1)
        {
            currentLine++;
            adjustColumn(currentLine - 1, currentLine);
            
            final MapCanvas canvas = MapCanvas.getInstance();
            canvas.requestRepaint();
        }
        
        keepCursorVisible();
    }
    
    /**
     * Splices ch in at the caret and advances the column. relayout then rewraps everything, which
     * can move the caret to the next line if this one now overflows.
     */
    public final void insertChar(final char ch){
        String line;
        
        line = (String)lines.elementAt(currentLine);
        line = line.substring(0, cursorPos) + ch + line.substring(cursorPos);
        
        lines.setElementAt(line, currentLine);
        cursorPos++;        
        
        relayout();
    }
    
    /**
     * Backspace. At column 0 the caret first walks back to the end of earlier lines, so the
     * character removed is the previous line's last one, such as its '\n' or trailing space. At
     * the start of the first line nothing happens.
     */
    protected final void deleteChar()
    {
        while (cursorPos == 0)
        {
            if (currentLine == 0) {
                return;
            }
                
            currentLine--;
            
            final String line = (String)lines.elementAt(currentLine);
            cursorPos = line.length();
        }
        
        String line;
        
        line = (String)lines.elementAt(currentLine);
        line = line.substring(0, cursorPos - 1) + line.substring(cursorPos);
        
        lines.setElementAt(line, currentLine);        
        cursorPos--;
        
        relayout();
    }
    
    /**
     * Overwrites the character before the caret without moving the caret, then rewraps.
     */
    protected final void replaceChar(final char ch){
        String line;
        
        line = (String)lines.elementAt(currentLine);
        // Replaces the character before the caret, so cursorPos must be at least 1.
        line = line.substring(0, cursorPos - 1) + ch + line.substring(cursorPos);
        
        lines.setElementAt(line, currentLine);
        
        relayout();
    }
    
    private void relayout()
    {
        StringBuffer text;
        String line;
        int focused;
        
        text = new StringBuffer();
        focused = 0;
        
        for (int i = 0; i < lines.size(); i++)
        {
            line = (String)lines.elementAt(i);            
            
            if (i < currentLine) {
                focused += line.length();
            }
            else  if (i == currentLine) {
                focused += cursorPos;
            }
                
            text.append(line);
        }
              
        wrapText(text.toString(), focused, false);
        keepCursorVisible();        
        
        final MapCanvas canvas = MapCanvas.getInstance();
        canvas.requestRepaint();
    }
    
    /**
     * Uses the cursorPos that is still valid for line from, measures the caret's pixel x there,
     * and walks the characters of line to. It picks column i once the remaining distance is under
     * half that character's width, otherwise the line end, stepping back before a trailing '\n'.
     * Example: x 10 over 6 px characters leaves 10, then 4, then -2, so column 2.
     */
    private void adjustColumn(int from, int to)
    {
        String beforeCaret;
        String term;
        int caretX;
        int termX;
        int accrued;
        int ch;
        
        beforeCaret = (String) lines.elementAt(from);
        term = (String) lines.elementAt(to);
        
        caretX = ImageCache.stringWidth(beforeCaret.substring(0, cursorPos));
        accrued = 0;
        
        for(int i = 0; i < term.length(); i++)
        {
            ch = ImageCache.charWidth(term.charAt(i), (byte)0);
            termX = caretX - accrued;
            
            if (termX < ch / 2)
            {
                cursorPos = i;
                return;
            }
            
            accrued += ch;
        }
        
        cursorPos = term.length();
        
        if ((term.length() > 0) && (term.charAt(cursorPos - 1) == '\n')){
            cursorPos--;
        }
    }
    
    /**
     * Compares the text height with the same inner height that viewportHeight returns.
     */
    private boolean needsScrollBar()
    {
        final int contentHeight = lines.size() * ImageCache.lineHeight();
        return contentHeight > (bounds.height - ((padding + borderWidth) << 1));
    }
    
    private void keepCursorVisible()
    {
        final int caretY = currentLine * ImageCache.lineHeight();        
        final int viewport = viewportHeight();
        
        if (caretY < scrollOffset)
        {
            scrollOffset = caretY;
        }
        else if (caretY + ImageCache.lineHeight() > scrollOffset + viewport)
        {
            scrollOffset = caretY + ImageCache.lineHeight() - viewport;
        }
        
        clampScroll();
        
        final MapCanvas canvas = MapCanvas.getInstance();
        canvas.requestRepaint();
    }
    
    /**
     * The lower bound is applied last, so text shorter than the view always ends at offset 0.
     */
    private void clampScroll()
    {
        // clamp
        final int viewport = viewportHeight();
        final int contentHeight = lines.size() * ImageCache.lineHeight();
        
        if (scrollOffset + viewport > contentHeight)
        {
            scrollOffset = contentHeight - viewport;
        }
        
        if (scrollOffset < 0)
        {
            scrollOffset = 0;
        }
    }
    
    private int viewportHeight()
    {
        return bounds.height - 2 *(padding + borderWidth);
    }
    
    /**
     * Arms a drag only when there is something to scroll, recording the press y and the current
     * offset; returns false otherwise.
     */
    public final boolean onPress(int posX, int posY)
    {
        if (needsScrollBar())
        {
            dragOrigin = posY;
            dragStart = scrollOffset;		
            dragging = false;
            return true;
        }
        
        return false;
    }
    
    /**
     * While a drag is armed, the offset follows the finger inversely. Example: start offset 40,
     * press at y 200 and drag to 170 give 70 before clamping.
     */
    public final boolean onDrag(int posX, int posY)
    {
        if (dragStart != -1)
        {
            scrollOffset = dragStart - posY + dragOrigin;
            clampScroll();
            
            final MapCanvas canvas = MapCanvas.getInstance();
            canvas.requestRepaint();
            
            dragging = true;
            return true;
        }
        
        return false;
    }
    
    /**
     * A press without movement goes to InputField's release handling. Only a real drag applies the
     * final offset and disarms.
     */
    public final boolean onRelease(int posX, int posY)
    {
        if ((dragStart == -1) || !dragging) {
            return super.onRelease(posX, posY);
        }
        
        scrollOffset = dragStart - posY + dragOrigin;
        clampScroll();
        dragStart = -1;
        
        MapCanvas map = MapCanvas.getInstance();
        map.requestRepaint();
        
        return true;
    }
    
}
