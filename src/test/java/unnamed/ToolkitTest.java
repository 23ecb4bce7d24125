package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.PhoneRun.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screen toolkit as the program runs it on the map canvas: the main menu and its submenus,
 * menu commands, soft keys, alerts, lists, the multi-tap fields and the text layout in the
 * program's own font. Keys go through the canvas (PhoneRun.key); screens are built and shown on
 * the canvas' own thread.
 */
public class ToolkitTest {
    private static final int KEY_STAR = '*';

    /** Commands fired, in order. */
    private final Vector fired = new Vector();
    private final Listener recorder = new Listener() {
        public void onCommand(MenuItem item) {
            fired.addElement(item);
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        // the start's GPS notice comes up once, soon after the receiver connects: answer "later"
        toMap();
    }

    /** Every test starts on the bare map. */
    @Before
    public void toTheMap() throws Exception {
        // Removes any screen an earlier test left open, on the canvas' own thread.
        onTick(() -> FormManager.instance.clearElements());
        waitFor("the map on top", 5000, () -> top() == MapScreen.getInstance());
    }

    /** Runs the code on the canvas' thread, between two of its ticks, and waits for it. */
    static void onTick(final Runnable code) throws Exception {
        // One-element arrays let the lambda hand its outcome back to the test thread; the test
        // reads them only after the wait below sees done set.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        MapCanvas.getInstance().invokeLater(() -> {
            try {
                code.run();
            } catch (Throwable t) {
                // Any failure on the canvas' thread is caught here, so the thread keeps ticking
                // and the failure is rethrown on the test thread instead of being lost.
                failure[0] = t;
            }
            // Set even after a failure, so the wait ends at once and the failure is reported
            // instead of a timeout.
            done[0] = true;
        });
        waitFor("a tick", 5000, () -> done[0]);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Starts code that waits for the user (a dialog) on the canvas' thread; returns at once. */
    static void startOnTick(Runnable code) {
        // Does not wait: the code blocks until a dialog is answered, and the answer can only come
        // from keys the test presses afterwards, so onTick would time out.
        MapCanvas.getInstance().invokeLater(code);
    }

    /** The label on the left soft key. */
    private static Object leftKey() throws Exception {
        // null when the left key has no command; the label is read from the hint's text field.
        return SoftKeyController.getInstance().leftCommand == null ? null : field(SoftKeyController.getInstance().leftHint, "text");
    }

    private static Component selected(Menu menu) {
        return menu.itemList.getSelectedItem();
    }

    // ---- the main menu, from the map's left soft key ----

    @Test
    public void mainMenuOpensFromTheMapAndItsRowsMoveOpenCloseAndFire() throws Exception {
        assertEquals("Меню", leftKey());
        key(SOFT_LEFT);
        waitFor("the main menu", 3000, () -> top() instanceof MainMenu);
        final Menu main = (Menu) top();
        Component first = selected(main);
        assertTrue(text(first).indexOf("Найти меня") >= 0);
        key(DOWN);
        assertTrue("the focus moves down", selected(main) != first && selected(main).isOpaque());
        // At most 20 rows are tried, so a menu without "Вид" fails at the check below instead of
        // looping.
        for (int i = 0; i < 20 && text(selected(main)).indexOf("Вид") < 0; i++) {
            key(DOWN);
        }
        assertTrue(text(selected(main)).indexOf("Вид") >= 0);
        key(RIGHT);
        waitFor("the view submenu", 2000, () -> top() != main && top() instanceof Menu);
        assertSame(main, ((Menu) top()).parentPanel);
        key(LEFT);
        waitFor("back in the main menu", 2000, () -> top() == main);
        // fire opens it again, and the digit of "Уменьшить" zooms the map out and closes both
        key(FIRE);
        waitFor("the view submenu again", 2000, () -> top() != main && top() instanceof Menu);
        // Read before the key, so the wait below can see the zoom change.
        final int zoom = Images.getInstance().getZoom();
        key('3');
        waitFor("the map zoomed out", 3000, () -> Images.getInstance().getZoom() != zoom);
        waitFor("the menus closed", 2000, () -> top() == MapScreen.getInstance());
        key('1');
    }

    // ---- menu commands ----

    @Test
    public void menuRowsFireTheirCommandsByFireDigitAndSubmenu() throws Exception {
        final MenuItem first = new MenuItem(recorder), off = new MenuItem(recorder), third = new MenuItem(recorder),
                inner = new MenuItem(recorder);
        final Menu menu = new Menu(), sub = new Menu();
        onTick(() -> {
            menu.addItem(new MenuItem2(first, "Первый", 7));
            menu.addSeparator();
            MenuItem2 disabled = new MenuItem2(off, "Второй", -1);
            menu.addItem(disabled);
            disabled.setEnabled(false);
            menu.addItem(new MenuItem2(third, "Третий", -1));
            sub.addItem(new MenuItem2(inner, "Внутри", -1));
            sub.onDestroy();
            menu.addItem(new MenuItem2("Ещё", sub));
            menu.onDestroy();
            menu.showPopup();
        });
        assertSame(menu, top());
        assertEquals("Выбрать", leftKey());
        assertEquals("Назад", field(SoftKeyController.getInstance().rightHint, "text"));
        // down skips the separator and the disabled row; fire runs the row and closes the menu
        key(DOWN);
        assertEquals("Третий", text(selected(menu)).trim());
        key(FIRE);
        waitFor("the command", 2000, () -> fired.size() == 1);
        assertSame(third, fired.elementAt(0));
        // -1: the menu is no longer among the shown screens.
        assertEquals(-1, FormManager.instance.indexOf(menu, false));
        // the digit of a row runs it wherever the focus is
        onTick(() -> menu.showPopup());
        key('7');
        waitFor("the digit's command", 2000, () -> fired.size() == 2);
        assertSame(first, fired.elementAt(1));
        // a submenu opens to the right, "Назад" closes it, and its rows close the whole chain
        onTick(() -> menu.showPopup());
        // One DOWN reaches "Ещё" only if the reopened menu kept its focus on "Третий"; from
        // "Первый" it would stop on "Третий".
        key(DOWN);
        key(RIGHT);
        waitFor("the submenu", 2000, () -> top() == sub);
        // The submenu opened to the right still ends inside the screen.
        assertTrue(sub.getX() + sub.getWidth() < FormManager.instance.size.width);
        key(SOFT_RIGHT);
        waitFor("back in the menu", 2000, () -> top() == menu);
        key(RIGHT);
        waitFor("the submenu again", 2000, () -> top() == sub);
        key(FIRE);
        waitFor("the inner command", 2000, () -> fired.size() == 3);
        assertSame(inner, fired.elementAt(2));
        assertEquals(-1, FormManager.instance.indexOf(menu, false));
        assertEquals(-1, FormManager.instance.indexOf(sub, false));
        // The disabled row was never fired by any key.
        assertFalse(fired.contains(off));
    }

    // ---- soft keys and alerts ----

    @Test
    public void softKeysFollowTheFocusedScreenAndAnAlertAnswersWithTheKeysOption() throws Exception {
        final MenuItem left = new MenuItem(recorder);
        left.label = "Сохранить";
        final Screen screen = new Screen("Форма");
        onTick(() -> {
            screen.setContent(TextItem.create("Текст формы", -1, 150, false, -1));
            FormManager.layoutDialog(screen);
            screen.setLeftCommand(left, false);
            screen.setBackCommandLabel("Назад");
            screen.show();
        });
        SoftKeyController keys = SoftKeyController.getInstance();
        assertSame(left, keys.leftCommand);
        // The right key takes the screen's back command.
        assertSame(screen.rightCommand, keys.rightCommand);
        key(SOFT_LEFT);
        waitFor("the left command", 2000, () -> fired.contains(left));
        key(SOFT_RIGHT);
        waitFor("the form closed", 2000, () -> top() == MapScreen.getInstance());
        assertEquals(-1, FormManager.instance.indexOf(screen, false));
        // the map's own keys are back
        assertTrue(keys.leftCommand != left && keys.leftCommand != null);

        // a question with two answers: the right key answers with the right option
        final String[] answer = {"none"};
        final String message = "Очень длинный вопрос, который не поместится на одном экране. ";
        // Twelve copies of the message are more than one screen can show, so the dialog puts the
        // text in a scrolling ListView.
        startOnTick(() -> answer[0] = FormManager.instance.showChoice("Вопрос",
                message + message + message + message + message + message + message + message + message + message + message
                        + message, "Да", "Нет"));
        waitFor("the question", 3000, () -> top() != MapScreen.getInstance());
        Screen question = (Screen) top();
        // too long for the screen: it scrolls in a list that ends above the soft keys
        assertTrue(question.content instanceof ListView);
        // The dialog's bottom edge stays above the soft-key bar.
        assertTrue(question.getY() + question.getHeight() <= FormManager.instance.size.height - SoftKeyController.barHeight);
        Component text = (Component) ((ListView) question.content).getItems().elementAt(0);
        int top = text.getAbsoluteY();
        key(DOWN);
        // Scrolling moves the text up, so its absolute y falls.
        assertTrue("down scrolls the text", text.getAbsoluteY() < top);
        key(SOFT_RIGHT);
        waitFor("the answer", 3000, () -> !"none".equals(answer[0]));
        assertEquals("Нет", answer[0]);
        assertEquals(-1, FormManager.instance.indexOf(question, false));
    }

    // ---- fields ----

    @Test
    public void multiTapTypesIntoTheTextDialog() throws Exception {
        final String[] result = {"none"};
        startOnTick(() -> result[0] = Screen.promptText("", "Название"));
        waitFor("the text dialog", 3000, () -> top() != MapScreen.getInstance());
        final InputField field = (InputField) ((ListView) ((Screen) top()).content).getSelectedItem();
        // a key pressed again soon steps through its letters; after a pause it starts a new one
        keys("22");
        assertEquals("б", field.getText());
        // Longer than the multi-tap pause, so the next press of the same key starts a new letter.
        Thread.sleep(700);
        key('2');
        assertEquals("ба", field.getText());
        // '*' steps to capitals, clear deletes before the cursor, left moves the cursor
        key(KEY_STAR);
        key('3');
        assertEquals("баД", field.getText());
        key(CLEAR);
        assertEquals("ба", field.getText());
        key(LEFT);
        // '0' types a space at the cursor, which LEFT moved back one sign.
        key('0');
        assertEquals("б а", field.getText());
        // holding a key puts in its digit
        MapCanvas.getInstance().keyPressed('1');
        Thread.sleep(1300);
        MapCanvas.getInstance().keyReleased('1');
        // Gives the release time to be handled before the check.
        Thread.sleep(200);
        assertEquals("б 1а", field.getText());
        // while typing, the left key ends the typing ("ОK"); then it confirms the dialog
        assertTrue(field.editing);
        assertEquals("ОK", leftKey());
        key(SOFT_LEFT);
        assertFalse(field.editing);
        key(SOFT_LEFT);
        waitFor("the dialog's answer", 3000, () -> !"none".equals(result[0]));
        assertEquals("б 1а", result[0]);
    }

    @Test
    public void fireWhileTypingOpensThePhonesTextBoxWhoseTextComesBackUnlessItHasSignsTheFontLacks() throws Exception {
        final String[] result = {"none"};
        startOnTick(() -> result[0] = Screen.promptText("Дом", "Название"));
        waitFor("the text dialog", 3000, () -> top() != MapScreen.getInstance());
        final InputField field = (InputField) ((ListView) ((Screen) top()).content).getSelectedItem();
        key('2');
        key(FIRE);
        waitFor("the phone's text box", 3000, () -> field(FormManager.instance, "textBox") != null);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) field(FormManager.instance, "textBox");
        javax.microedition.lcdui.Command ok = (javax.microedition.lcdui.Command) field(FormManager.instance, "okCommand");
        // The field's "Дом" plus the "а" just typed on key 2.
        assertEquals("Дома", box.getString());
        box.setString("Дом <1>");
        // Called directly, as the phone would call it for the OK command.
        FormManager.instance.commandAction(ok, box);
        // The refused text keeps the same box, and it is shown again after the warning.
        assertSame("a sign the font lacks keeps the box open", box, field(FormManager.instance, "textBox"));
        waitFor("the box again after the warning", 5000, box::isShown);
        final String longText = "Дом у реки, второй подъезд, код 1234, этаж 5";
        box.setString(longText);
        FormManager.instance.commandAction(ok, box);
        waitFor("the text in the field", 3000, () -> longText.equals(field.getText()) && !field.editing);
        key(SOFT_LEFT);
        waitFor("the dialog's answer", 3000, () -> !"none".equals(result[0]));
        assertEquals(longText, result[0]);
    }

    @Test
    public void theTextDialogKeepsItsLimitDeletesWithTheRightKeyAsksAgainWhenEmptyAndCancels() throws Exception {
        final String[] result = {"none"};
        startOnTick(() -> result[0] = Screen.promptTextWithOptions("", "Код", "Введите код", 3, 4));
        waitFor("the text dialog", 3000, () -> top() != MapScreen.getInstance());
        final Screen dialog = (Screen) top();
        final InputField field = (InputField) ((ListView) dialog.content).getSelectedItem();
        keys("1234");
        // The field holds three signs, so the fourth key is ignored.
        assertEquals("123", field.getText());
        keys("##");
        assertEquals("a full field takes no sign, however often its key is pressed", "123", field.getText());
        // while typing, the right key deletes ("Удалить"), and keeps deleting while held
        assertEquals("Удалить", field(SoftKeyController.getInstance().rightHint, "text"));
        key(SOFT_RIGHT);
        assertEquals("12", field.getText());
        // Held for 900 ms, the right key keeps deleting, here the last two signs.
        MapCanvas.getInstance().keyPressed(SOFT_RIGHT);
        Thread.sleep(900);
        MapCanvas.getInstance().keyReleased(SOFT_RIGHT);
        Thread.sleep(200);
        assertEquals("", field.getText());
        // The first press ends the typing and the second confirms the dialog. The text is empty,
        // so the dialog comes back and result stays unset.
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        // Gives a wrong answer time to arrive before the check.
        Thread.sleep(300);
        assertEquals("an empty text is asked again", "none", result[0]);
        waitFor("the dialog again", 2000, () -> FormManager.instance.indexOf(dialog, false) != -1);
        key(SOFT_RIGHT);
        waitFor("cancelled", 3000, () -> !"none".equals(result[0]));
        // Cancelling answers null.
        assertNull(result[0]);
    }

    @Test
    public void theTextEditorTypesMovesBetweenLinesAndJoinsThemOnClear() throws Exception {
        final TextEditor editor = new TextEditor();
        final Screen screen = new Screen("Текст");
        final String line = "слово слово слово слово слово слово";
        onTick(() -> {
            editor.setText(line);
            // At a width of 120 the line cannot fit and has to wrap.
            screen.setWidth(120);
            screen.setHeight(120);
            screen.setContent(editor);
            screen.layoutItem(editor);
            screen.show();
        });
        assertEquals(line, editor.getText());
        Vector lines = (Vector) field(editor, "lines");
        assertTrue("wrapped", lines.size() > 1);
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(ImageCache.stringWidth((String) lines.elementAt(i)) < editor.getWidth());
        }
        // the caret starts at the text's start: a digit types there, down goes to the next line
        key('2');
        // Ends the multi-tap so that DOWN moves the caret and does not step the letter.
        Thread.sleep(700);
        assertEquals("а" + line, editor.getText());
        key(DOWN);
        assertEquals(1, field(editor, "currentLine"));
        // At most five presses, so a caret that never reaches 0 fails the check below.
        for (int i = 0; i < 5 && editor.cursorPos > 0; i++) {
            key(LEFT);
        }
        assertEquals(0, editor.cursorPos);
        // at the second line's start, clear takes the first line's last character (its space)
        String before = editor.getText();
        String firstLine = (String) ((Vector) field(editor, "lines")).elementAt(0);
        key(CLEAR);
        // Clear at a line's start removes the sign at index firstLine.length() - 1, the space that
        // ended the first line.
        assertEquals(before.substring(0, firstLine.length() - 1) + before.substring(firstLine.length()), editor.getText());
    }

    // ---- lists ----

    @Test
    public void aListMovesTheFocusOverItsRowsKeepsItInViewWrapsAndFires() throws Exception {
        final ListView list = new ListView();
        final Screen screen = new Screen("Список");
        final int[] picked = {-1};
        onTick(() -> {
            for (int i = 0; i < 12; i++) {
                TextItem row = new TextItem();
                row.setText("Строка " + i);
                // Rows 1, 4, 7 and 10 take no focus, which gives the expected stops 2, 3, 5, 6, 8,
                // 9, 11 when starting from row 0.
                row.selectable = i % 3 != 1;
                list.addChild(row);
            }
            list.setListener(new EventListener() {
                public void handleEventWithCode(ListView l, int code) {
                    picked[0] = code;
                }

                public void handleEvent(ListView l) {
                }
            });
            screen.setWidth(140);
            screen.setHeight(90);
            screen.setContent(list);
            screen.layoutItem(list);
            screen.show();
        });
        assertEquals(0, list.getSelectedIndex());
        assertTrue(list.needsScrollBar());
        Rect view = new Rect();
        Rect row = new Rect();
        int[] expected = {2, 3, 5, 6, 8, 9, 11};
        for (int i = 0; i < expected.length; i++) {
            // a row out of view below is first scrolled in, then focused
            int from = list.getSelectedIndex();
            // Up to three presses per step, because a press may only scroll the next row into view
            // without moving the focus.
            for (int k = 0; k < 3 && list.getSelectedIndex() == from; k++) {
                key(DOWN);
            }
            assertEquals("rows that take no focus are skipped", expected[i], list.getSelectedIndex());
            list.fillBounds(view);
            list.getSelectedItem().fillBounds(row);
            assertTrue("row " + expected[i] + " in view", row.y >= view.y && row.y + row.height <= view.y + view.height);
        }
        key(FIRE);
        // The listener gets the index of the focused row.
        assertEquals(11, picked[0]);
        key(DOWN);
        assertEquals("down on the last row goes to the first", 0, list.getSelectedIndex());
        key(UP);
        assertEquals("up on the first row goes to the last", 11, list.getSelectedIndex());
    }

    // ---- text layout in the program's font ----

    @Test
    public void textWrapsAtSpacesInsideTheWidthAndKeepsItsMarkupOnEachLine() {
        String words = "один два три";
        // One pixel wider than "один два", so that pair fits but " три" goes to the next line.
        int width = ImageCache.stringWidth("один два") + 1;
        TextItem item = TextItem.create(words, -1, width, false, -1);
        assertEquals("один два\nтри", item.getText());
        assertEquals(2 * ImageCache.lineHeight(), item.getHeight());
        // The item takes the width of its widest line, not the width it was given.
        assertEquals(ImageCache.stringWidth("один два"), item.getWidth());
        // a break inside bold/colour opens them again on the next line; tags take no width
        item = TextItem.create("<b><color=ff0000>один два три</color></b>", -1, ImageCache.stringWidth("<b>один два</b>") + 1, false, -1);
        assertEquals("<b><color=ff0000>один два\n<b><color=ff0000>три</color></b>", item.getText());
        // a word wider than the line is cut; '\n' always breaks
        item = TextItem.create("ааааааааааааааааа\nб", -1, ImageCache.stringWidth("аааааа"), false, -1);
        String[] lines = item.getText().split("\n");
        assertEquals("аааааа", lines[0]);
        assertEquals("б", lines[lines.length - 1]);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(ImageCache.stringWidth(lines[i]) <= ImageCache.stringWidth("аааааа"));
        }
        // at most maxLines lines, the last one ending in "..." within the width; maxLength cuts
        item = TextItem.create("один два три четыре пять шесть", -1, width, false, 2);
        lines = item.getText().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[1].endsWith("..."));
        assertTrue(ImageCache.stringWidth(lines[1]) <= width);
        // maxLength 4 keeps four signs and adds "...".
        item = TextItem.create("один два три", 4, 0, false, -1);
        assertEquals("один...", item.getText());
    }

    @Test
    public void theFontMeasuresTagsBoldAndImagesAndDrawsInsideItsWidth() throws Exception {
        assertTrue(ImageCache.lineHeight() > 0);
        assertTrue(ImageCache.charWidth('Ж', (byte) 0) > 0 && ImageCache.charWidth('w', (byte) 0) > 0);
        // A colour tag adds no width.
        assertEquals(ImageCache.stringWidth("ab"), ImageCache.stringWidth("<color=1a3dc1>ab</color>"));
        // Byte 1 is the bold style: a bold tag measures like charWidth with 1.
        assertEquals(ImageCache.charWidth('Ш', (byte) 1), ImageCache.stringWidth("<b>Ш</b>"));
        assertEquals(ImageCache.stringWidth("a") + 3, ImageCache.stringWidth("a<image=none>"));
        Image hot = ImageCache.instance.getImage("hot0");
        assertEquals(hot.getWidth() + 6, ImageCache.stringWidth("<image=hot0>"));
        // the text is drawn in its colours, inside its measured width and one line's height
        assertTrue(ImageCache.charWidth('>', (byte) 0) > 0);
        String text = "<color=ff0000>Кар</color>та>";
        int w = ImageCache.stringWidth(text), h = ImageCache.lineHeight();
        // A 10-pixel margin on the right and bottom catches any drawing beyond the measured size.
        Image image = Image.createImage(w + 10, h + 10);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w + 10, h + 10);
        // The default colour is also red, so every drawn pixel must be exactly 0xFF0000; any other
        // colour, even inside the box, counts as outside.
        ImageCache.drawText(g, text, 0, 0, 0xFF0000);
        int[] pixels = new int[(w + 10) * (h + 10)];
        image.getRGB(pixels, 0, w + 10, 0, 0, w + 10, h + 10);
        int inside = 0, outside = 0;
        for (int y = 0; y < h + 10; y++) {
            for (int x = 0; x < w + 10; x++) {
                if ((pixels[y * (w + 10) + x] & 0xFFFFFF) != 0xFFFFFF) {
                    if (x < w && y < h && (pixels[y * (w + 10) + x] & 0xFFFFFF) == 0xFF0000) {
                        inside++;
                    } else {
                        outside++;
                    }
                }
            }
        }
        // More than 20 red pixels show that the text was actually drawn, not just kept inside the
        // box.
        assertTrue(inside > 20);
        assertEquals(0, outside);
    }
}
