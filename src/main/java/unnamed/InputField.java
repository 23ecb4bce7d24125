/*
 * Implements a single-line text field edited with phone keypad multi-tap. Key presses in onMove
 * cycle through a row of characters from LabelTable.keyChars for the current input mode and show
 * the candidates in a popup, while key release in onClick and the timers decide when the pending
 * character is committed. The text is split at cursorPos and painted as prefix, cursor and suffix,
 * shifted left by scrollX, which ensureCursorVisible updates after each edit or cursor move.
 * Editing starts in startEditing, which needs the field attached and active, and ends in
 * stopEditing; both refresh the soft-key commands that isFocusable and isScrollable install. Three
 * kinds of MapCanvas task drive the cursor blink, the temporary input-mode indicator and the
 * multi-tap commit, and all of them are dispatched through onTimer by task id.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InputField extends Component implements ChangeListener, Listener {
  /**
   * Static, so every field shares one blink phase; the blink timer toggles it and stopEditing sets
   * it back to true.
   */
  protected static boolean cursorVisible = true;
  /**
   * Static multi-tap state: lastKey is the key row pressed last and repeatCount counts presses in
   * the current cycle, where -1 means no character is pending.
   */
  private static int lastKey, repeatCount;
  /**
   * True from a key press until its release, and it forces the cursor to be drawn while a key is
   * down.
   */
  protected static boolean keyHeld;

  /**
   * Candidate-character popup, created anew by each startEditing and added to or removed from
   * FormManager as a multi-tap cycle starts or ends.
   */
  protected HighlightedTextItem popup;
  /**
   * MapCanvas task ids: repeatTimer is the 550 ms cursor blink (-1 when not scheduled),
   * longPressTimer the 900 ms long press, and pendingTimer the 450 ms commit after release.
   */
  private int repeatTimer = -1, longPressTimer, pendingTimer;
  /**
   * While this is not -1 the input-mode indicator is painted; the 1500 ms task resets it to -1.
   */
  protected int idleTimer = -1;
  private String text = "";
  /**
   * Number of pixels the text is shifted left so the cursor stays inside the box.
   */
  private int scrollX;
  protected boolean editing;
  protected int cursorPos; // Cursor position, 0-.length

  public Screen parentForm; // Parent form, if any
  public int inputMode;
  /**
   * When true, the blink timer starts on show and update and keeps running after stopEditing.
   */
  public boolean flushOnIdle = true;
  public String hint;
  public boolean masked; // Draw with asterisks
  /**
   * -1 means no limit.
   */
  public int maxLength = -1;
  private MenuItem okCommand = new MenuItem(this);
  private MenuItem deleteCommand = new MenuItem(this);
  public int borderWidth = 1;
  public int padding = 2;

  public final void onHide() {
    stopEditing();
    cancelRepeatTimer();
    cancelIdleTimer();
  }

  public final void onShow() {
    if (isAttached()) {
      restartIdleTimer();
      if (flushOnIdle)
        startRepeatTimer();
    }
  }

  public final void onUpdate() {

    if (isActiveRoot()) {
      restartIdleTimer();
      if (flushOnIdle) {
        startRepeatTimer();
      }
    }
  }

  public final void onLayout() {
    stopEditing();
    cancelRepeatTimer();
  }

  public final boolean isOpaque() {
    return true;
  }

  /**
   * Layout: after the width or the text changed, the text scrolls so the cursor stays in view.
   */
  public void onDestroy() {
    ensureCursorVisible();
  }

  public void setText(String t) {
    // A null text becomes empty and an overlong text is cut to maxLength; the cursor then goes to
    // the end with scrolling reset. For example, with maxLength 5 the text "abcdefg" becomes
    // "abcde" with cursorPos 5.
    text = t == null ? "" : t;
    if (maxLength != -1 && maxLength < text.length()) {
      text = text.substring(0, maxLength);
    }
    cursorPos = text.length();
    scrollX = 0;
    notifyChanged();
  }

  public String getText() {
    return text;
  }

  public final boolean onMove(int keycode, int modifiers) {
    // Key codes 12..21 select rows 0..9 of the key table, key code 9 selects row 10
    int virtualKeycode = -1;
    if (keycode >= 12 && keycode <= 21) {
      virtualKeycode = keycode - 12;
    } else if (keycode == 9) {
      virtualKeycode = 10;
    }
    if (virtualKeycode == -1) {
      resetKeyState();
      return false;
    }

    // Any character-key press enters edit mode first, which does nothing if the field is already
    // editing.
    startEditing();
    keyHeld = true;

    // Pressing a different key ends the previous key's cycle: its character stays as inserted and
    // its popup closes.
    if (virtualKeycode != lastKey) {
      repeatCount = -1;
      lastKey = virtualKeycode;

      FormManager.instance.removeElement(popup);
    }

    String s = LabelTable.keyChars[inputMode][virtualKeycode];
    // A new press cancels the pending commit, so a press within 450 ms of the last release
    // continues the cycle.
    MapCanvas.getInstance().removeTask(pendingTimer);
    if (s.length() > 1) {
      repeatCount++;

      // repeatCount picks the character by wrapping around the row. For a three-character row,
      // successive presses give indexes 0, 1, 2, 0; the first press inserts and later ones replace
      // the character before the cursor.
      int i = repeatCount % s.length();
      char ch = s.charAt(i);
      if (repeatCount > 0) {
        replaceChar(ch);
      } else if (maxLength != -1 && text.length() >= maxLength) {
        // A full field takes no new character, so no cycle starts.
        repeatCount = -1;
        return true;
      } else {
        insertChar(ch);
        FormManager.instance.addElement(popup);
      }

      popup.setText(s, i);

      // If the key is still held after 900 ms, onTimer replaces the pending character with the
      // row's last character and commits it.
      longPressTimer = MapCanvas.getInstance().scheduleOnce(this, 900);
    } else {
      // A one-character row inserts directly, with no popup and no timer.
      insertChar(s.charAt(0));
    }

    return true;
  }

  public final boolean onKey(int keycode) {
    // Each navigation key first commits any pending multi-tap character, so the cycle does not
    // continue at the new cursor position.
    if (keycode == 3) {
      commitPendingChar();
      moveLeft();
      return true;
    } else if (keycode == 4) {
      commitPendingChar();
      moveRight();
      return true;
    } else if (keycode == 2) {
      commitPendingChar();
      onArrowDown();
      return true;
    } else if (keycode == 1) {
      commitPendingChar();
      onArrowUp();
      return true;
    } else if (keycode == 6) {
      commitPendingChar();
      deleteChar();
    }

    return super.onKey(keycode);
  }

  /**
   * Handles a released key or a selected value. Code 8 cycles the input mode. Code 5 starts
   * editing or, when already editing, opens the full text input. Character keys end the long
   * press.
   */
  public final boolean onClick(int selectedValue, int index) {

    int virtualKeycode = -1;

    if (selectedValue == 8) {
      resetKeyState();
      // With three mode labels, the mode goes 0, 1, 2, 0.
      inputMode = (inputMode + 1) % LabelTable.modeLabels.length;
      restartIdleTimer();

      MapCanvas.getInstance().requestRepaint();

    } else if (selectedValue == 3) {
      commitPendingChar();
      moveLeft();

    } else if (selectedValue == 4) {
      commitPendingChar();
      moveRight();

    } else if (selectedValue == 1) {
      commitPendingChar();
      onArrowUp();

    } else if (selectedValue == 2) {
      commitPendingChar();
      onArrowDown();

    } else if (selectedValue == 5) {
      if (editing) {
        FormManager.instance.showTextInput(this);
      } else {
        startEditing();
      }

    } else if (selectedValue == 6) {
      commitPendingChar();
      deleteChar();

    } else {

      if (selectedValue >= 12 && selectedValue <= 21) {
        virtualKeycode = selectedValue - 12;
      } else if (selectedValue == 9) {
        virtualKeycode = 10;
      }

      if (virtualKeycode != -1) {
        // The release cancels the long press and, for a multi-character row, schedules a 450 ms
        // commit; a new press before then continues the cycle instead.
        keyHeld = false;
        String s = LabelTable.keyChars[inputMode][virtualKeycode];

        MapCanvas.getInstance().removeTask(longPressTimer);
        if (s.length() > 1) {
          pendingTimer = MapCanvas.getInstance().scheduleOnce(this, 450);
        }
      }

    }
    return true;
  }

  /**
   * True for the codes this field consumes as text input: mode switch 8, delete 6 and the
   * character keys 9 and 12..21.
   */
  public static boolean isTextKey(int keyCode) {
    return keyCode == 8 || keyCode == 6 || keyCode == 9 ||
        (keyCode >= 12 && keyCode <= 21);
  }

  public final void onCommand(MenuItem command) {
    if (command == okCommand) {
      stopEditing();
    } else if (command == deleteCommand) {
      deleteChar();
    }
  }

  /**
   * Besides answering, this installs the OK command as the left soft key while editing; a field
   * that is not being edited is not focusable.
   */
  public final boolean isFocusable() {
    if (!editing) {
      return false;
    }

    SoftKeyController i = SoftKeyController.getInstance();
    i.setLeftCommand(okCommand, "ОK", 0x909090, false);

    return true;
  }

  /**
   * Likewise installs the delete command as the right soft key while editing.
   */
  public final boolean isScrollable() {
    if (!editing) {
      return false;
    }

    SoftKeyController i = SoftKeyController.getInstance();
    i.setRightCommand(deleteCommand, "Удалить", 0x909090);
    i.rightPending = true;

    return true;
  }

  public void paint(Graphics g, boolean focusState, int paintX, int paintY,
      Rect rc) {
    int paddingOffset, textCanvasX, textCanvasY, textY, textAreaHeight, strWidth;
    String s;

    g.setClip(rc.x, rc.y, rc.width, rc.height);
    g.setColor(0x000000);
    // Draws borderWidth nested one-pixel rectangles, each inset by one more pixel.
    for (int i = 0; i < borderWidth; i++) {
      g.drawRect(paintX + i, paintY + i, bounds.width - (i << 1) - 1,
          bounds.height - (i << 1) - 1);
    }
    // Light grey background while editing, white otherwise.
    g.setColor(editing ? 0x00e0e0e0 : 0x00ffffff);
    g.fillRect(paintX + borderWidth, paintY + borderWidth,
        bounds.width - (borderWidth << 1), bounds.height - (borderWidth << 1));

    paddingOffset = borderWidth + padding;
    textCanvasX = paintX + paddingOffset;
    textCanvasY = paintY + paddingOffset;
    textAreaHeight = bounds.height - (paddingOffset << 1);
    // Text is centred vertically in the area inside the border and padding.
    textY = textCanvasY + (textAreaHeight - ImageCache.lineHeight()) / 2;

    g.setColor(0);
    // The hint replaces the text only when the field is empty and not being edited; the suffix
    // drawn after it is then empty.
    if (editing || text.length() != 0 || hint == null) {
      s = text.substring(0, cursorPos);
    } else {
      s = hint;
    }

    textCanvasX -= scrollX;
    if (masked) {
      strWidth = ImageCache.charWidth('*', (byte) 0) * s.length();
      drawMask(s.length(), g, textCanvasX, textY);
    } else {
      strWidth = ImageCache.stringWidth(s);
      ImageCache.drawText(g, s, textCanvasX, textY);
    }

    s = text.substring(cursorPos);
    textCanvasX += strWidth;

    // The cursor is a two-pixel vertical line at the end of the prefix. It is drawn only when the
    // field is focused and either the blink is in its visible phase or a key is held.
    if (focusState && (cursorVisible || keyHeld)) {
      g.drawLine(textCanvasX + 1, textCanvasY, textCanvasX + 1,
          textCanvasY + textAreaHeight);
      g.drawLine(textCanvasX, textCanvasY, textCanvasX,
          textCanvasY + textAreaHeight);
    }

    if (masked) {
      drawMask(s.length(), g, textCanvasX, textY);
    } else {
      ImageCache.drawText(g, s, textCanvasX, textY);
    }

    // The popup starts near the end of the drawn text and is pulled left so it does not pass the
    // field's right edge. It sits 4 pixels above the field or, if that would be above the top, 4
    // pixels below it.
    if (editing && popup != null) {
      int offsetX = 1;
      if (text.length() > 0) {
        // Shifted left by the width of the text's last character so the popup starts over that
        // character.
        offsetX -= ImageCache.charWidth(text.charAt(text.length() - 1), (byte) 0);
      }
      textCanvasX += offsetX;

      if (textCanvasX + popup.getWidth() > paintX + paddingOffset +
          bounds.width) {
        textCanvasX = paintX + paddingOffset +
            bounds.width - popup.getWidth();
      }
      popup.setX(textCanvasX);
      popup.setY(getAbsoluteY() - popup.getHeight() - 4);
      if (popup.getY() < 0) {
        popup.setY(getAbsoluteY() + bounds.height + 4);
      }
    }

    // The input-mode indicator is drawn while the idle timer is pending.
    if (idleTimer != -1) {
      paintModeSwitch(g, paintX, paintY, rc);
    }
  }

  /**
   * Draws a yellow box holding the mode label and the hot* image.
   */
  protected void paintModeSwitch(Graphics g, int paintX, int paintY, Rect rc) {
    int spacing = 3;
    int modeCanvasX, offsetX;
    Image ht = ImageCache.instance.getImage("hot*");
    String s = LabelTable.modeLabels[inputMode];
    int textWidth = ImageCache.stringWidth(s, (byte) 0);
    int width = textWidth + spacing + ht.getWidth();

    String prefix = text.substring(0, cursorPos);
    // The box sits at the right edge unless the text before the cursor would run under it, in
    // which case it moves to the left edge. For example, with a 100-pixel field and a 40-pixel
    // box, a prefix wider than 60 pixels moves it left.
    if ((masked ? ImageCache.charWidth('*', (byte) 0) * prefix.length() :
        ImageCache.stringWidth(prefix)) > bounds.width - width) {
      modeCanvasX = paintX + borderWidth;
    } else {
      modeCanvasX = paintX + bounds.width - borderWidth - width;
    }

    g.setClip(rc.x, rc.y, rc.width, rc.height);
    g.setColor(0x00ffff00);
    g.fillRect(modeCanvasX, paintY + borderWidth,
        width, bounds.height - (borderWidth << 1));
    ImageCache.drawText(g, s, modeCanvasX,
        paintY + ((bounds.height - ImageCache.lineHeight()) / 2),
        (byte) 1);

    g.setClip(rc.x, rc.y, rc.width, rc.height);
    offsetX = modeCanvasX + textWidth + spacing;
    g.drawImage(ht, offsetX, paintY + (bounds.height - ht.getHeight()) / 2, 20);
  }

  /**
   * A touch release inside the field opens the full text input and one outside ends editing; the
   * event is never reported as consumed.
   */
  public boolean onRelease(int absX, int absY) {
    Rect boundsRect = new Rect();
    fillBounds(boundsRect);
    if (Rect.containsPoint(absX, absY, boundsRect)) {
      FormManager.instance.showTextInput(this);
    } else if (editing) {
      stopEditing();
    }
    return false;
  }

  public int preferredHeight() {
    // With the default padding 2 and border 1, this is the line height plus 6.
    return ImageCache.lineHeight() + ((padding + borderWidth) << 1);
  }

  public final int preferredWidth() {
    return (masked ? ImageCache.charWidth('*', (byte) 0) * text.length() :
        ImageCache.stringWidth(text)) + ((padding + borderWidth) << 1);
  }

  public final void startEditing() {
    Screen f;
    Component c = this;
    if (editing) {
      return;
    }
    if (!isAttached()) {
      return;
    }
    if (!isActiveRoot()) {
      return;
    }

    popup = new HighlightedTextItem();
    // Find the nearest enclosing screen
    do {
      // Reaching the root without finding a Screen leaves f null.
      if (c.parent == null) {
        f = null;
        break;
      }
      if (c.parent instanceof Screen) {
        f = (Screen) c.parent;
        break;
      } else {
        c = c.parent;
      }
    } while ((true));
    if (f != null) {
      // The popup takes its z-order from the nearest enclosing Screen, if one exists.
      popup.zOrder = f.zOrder;
    }
    startRepeatTimer();

    // The cursor starts hidden; the first blink tick shows it.
    cursorVisible = false;

    editing = true;
    // Commands are refreshed because the soft keys offered depend on editing.
    FormManager.instance.refreshCommands();

    // Starting to edit also shows the input-mode indicator for 1500 ms.
    restartIdleTimer();
  }

  /**
   * Adjusts scrollX so the cursor lies inside the usable width w, which excludes border, padding
   * and two pixels for the cursor line. For example, with width 100 and the defaults, w is 92, and
   * a cursor 150 pixels into the text with scrollX 0 gives scrollX 59.
   */
  private void ensureCursorVisible() {
    String s;
    int cursorRelX, w, charWidth;

    s = text.substring(0, cursorPos);
    cursorRelX = masked ?
        ImageCache.charWidth('*', (byte) 0) * s.length() : ImageCache.stringWidth(s);

    w = bounds.width - ((padding + borderWidth) << 1) - 2;
    if (cursorRelX < scrollX) {
      scrollX = cursorRelX;
    } else if (cursorRelX - scrollX >= w) {
      scrollX = cursorRelX - w + 1;
    } else {
      s = text.substring(cursorPos);
      charWidth = masked ? ImageCache.charWidth('*', (byte) 0) * s.length() :
          ImageCache.stringWidth(s);
      if (cursorRelX + charWidth - scrollX < w) {
        scrollX = cursorRelX + charWidth - w + 1;
      }
      if (scrollX < 0) {
        scrollX = 0;
      }
    }
    MapCanvas.getInstance().requestRepaint();
  }

  public final void stopEditing() {
    if (editing) {
      // The blink keeps running after editing when flushOnIdle is set.
      if (!flushOnIdle) {
        cancelRepeatTimer();
      }
      cancelIdleTimer();
      cursorVisible = true;
      editing = false;
      FormManager.instance.removeElement(popup);
      FormManager.instance.refreshCommands();

    }
  }

  /**
   * The first argument carries the id of the task that fired, which is compared against each
   * stored timer id in turn.
   */
  public final void onTimer(int keyCode, int rawCode) {
    if (keyCode == longPressTimer) {
      String s;
      char ch;

      s = LabelTable.keyChars[inputMode][lastKey];
      // A long press selects the row's last character.
      ch = s.charAt(s.length() - 1);
      replaceChar(ch);
      commitPendingChar();

    } else if (keyCode == pendingTimer) {
      commitPendingChar();
    } else if (idleTimer == keyCode) {
      idleTimer = -1;
      MapCanvas.getInstance().requestRepaint();
    } else if (repeatTimer == keyCode) {
      cursorVisible = !cursorVisible;
      MapCanvas.getInstance().requestRepaint();
    }
  }

  public void insertChar(char ch) {
    // At maxLength the character is dropped without notice.
    if (maxLength == -1 || text.length() < maxLength) {
      text = text.substring(0, cursorPos) + ch + text.substring(cursorPos);
      cursorPos++;

      ensureCursorVisible();
      notifyChanged();
    }
  }

  protected void deleteChar() {
    // Removes the character before the cursor; at position 0 it removes the first character
    // instead, which is the one after the cursor.
    if (cursorPos > 0) {
      text = text.substring(0, cursorPos - 1) + text.substring(cursorPos);
      cursorPos--;

      ensureCursorVisible();
      notifyChanged();
    } else if (text.length() > 0) {
      text = text.substring(1);

      ensureCursorVisible();
      notifyChanged();
    }
  }

  /**
   * Overwrites the character just before the cursor, which holds the pending multi-tap character
   * inserted by the first press.
   */
  protected void replaceChar(char ch) {
    text = text.substring(0, cursorPos - 1) + ch + text.substring(cursorPos);

    ensureCursorVisible();
    notifyChanged();
  }

  protected void moveLeft() {
    startEditing();
    if (cursorPos > 0) {
      cursorPos--;
      ensureCursorVisible();
    }
  }

  protected void moveRight() {
    startEditing();
    if (cursorPos < text.length()) {
      cursorPos++;
      ensureCursorVisible();
    }
  }

  /**
   * Hooks for the up and down keys, empty here.
   */
  protected void onArrowUp() {
  }

  protected void onArrowDown() {
  }

  /**
   * Tells the parent form about each text change.
   */
  private void notifyChanged() {
    if (parentForm != null) {
      parentForm.onResume();
    }
  }

  /**
   * Cancels both multi-tap timers and sets lastKey to a value no key row has, so the next press
   * starts a new cycle.
   */
  private void resetKeyState() {
    MapCanvas.getInstance().removeTask(pendingTimer);
    MapCanvas.getInstance().removeTask(longPressTimer);
    repeatCount = -1;
    lastKey = Integer.MIN_VALUE;
    keyHeld = false;
  }

  private void startRepeatTimer() {
    if (repeatTimer == -1) {
      repeatTimer = MapCanvas.getInstance().scheduleRepeating(this, 550);
    }
  }

  private void cancelRepeatTimer() {
    MapCanvas.getInstance().removeTask(repeatTimer);
    repeatTimer = -1;
  }

  /**
   * Restarts the 1500 ms window during which the mode indicator is painted.
   */
  private void restartIdleTimer() {
    MapCanvas.getInstance().removeTask(idleTimer);
    idleTimer = MapCanvas.getInstance().scheduleOnce(this, 1500);

    MapCanvas.getInstance().requestRepaint();
  }

  private void cancelIdleTimer() {
    MapCanvas.getInstance().removeTask(idleTimer);
    idleTimer = -1;
    MapCanvas.getInstance().requestRepaint();
  }

  /**
   * Ends the multi-tap cycle and keeps the character as it stands. The timers are cancelled and
   * the popup closed, so the next press inserts a new character.
   */
  private void commitPendingChar() {
    if (popup != null) {
      MapCanvas.getInstance().removeTask(pendingTimer);
      MapCanvas.getInstance().removeTask(longPressTimer);
      HighlightedTextItem i = popup;
      FormManager.instance.removeElement(i);
      repeatCount = -1;
    }
  }

  /**
   * Draws one marker per character, stepping by the width of '*' so the result matches the masked
   * width used for layout and scrolling.
   */
  private static void drawMask(int length, Graphics g, int paintX, int paintY) {
    int charWidth = ImageCache.charWidth('*', (byte) 0);
    for (int yLoop = 0; yLoop < length; yLoop++) {
      ImageCache.drawMarker(g, paintX, paintY);
      paintX += charWidth;
    }
  }

}
