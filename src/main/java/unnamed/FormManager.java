/*
 * Keeps a z-ordered stack of screens, tracks which one holds focus, and paints them bottom to top
 * with the soft key labels last. It also hands text entry to a native MIDP TextBox. Screens enter
 * through addElement or showElement and leave through removeElement, which moves focus to the
 * topmost opaque screen left. Each focus change rebuilds the soft keys through refreshCommands.
 * The static layout helpers read the screen size from the single instance set by the constructor,
 * so a FormManager must exist before they are called.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import yandexmaps.YandexMapsMidlet;

/**
 * Screen manager for the application. Manages a stack of Screen forms,
 * handles focus, rendering, soft keys, text input, and alert dialogs.
 */
public final class FormManager implements ChangeListener, CommandListener {

	public static FormManager instance;
	public Rect size = new Rect();

	Component focused; // currently focused UI component
	/**
	 * Kept sorted by ascending zOrder, and index 0 is painted first, so higher screens draw on
	 * top.
	 */
	private Vector elements = new Vector(); // screen stack (z-ordered)

	public boolean flagA;
	public boolean flagB;
	public InputField pendingInput; // text field awaiting native input result
	private TextBox textBox; // native MIDP text box for input

	private Command okCommand = new Command("\u041eK", 4, 0);

	public String inputText; // result text from native input box
	public static Image background; // form background tile

	/**
	 * Fills the area above the soft key bar, less a margin of width/22 on every side. For a
	 * 240x320 screen with a 20 pixel bar, the popup is 220 by 280 at (10, 10).
	 */
	public static void positionFullWidth(Screen popup) {
		FormManager fm = FormManager.instance;
		int screenHeight = fm.size.height - SoftKeyController.barHeight;
		int margin = fm.size.width / 22;

		popup.setX(margin);
		popup.setY(margin);
		popup.setWidth(fm.size.width - (margin << 1));
		popup.setHeight(screenHeight - (margin << 1));
	}

	/**
	 * Caps the content at its preferred height or at the space left after margins, padding, border
	 * and title. It then sizes the popup around the content and centres it above the bar. Example:
	 * 240x320 screen, bar 20, padding 2, border 1, no title gives a space of 300-20-6=274. Content
	 * preferring 400 gets 274, and the popup is 280 tall at y=10.
	 */
	public static void layoutDialog(Screen popup) {
		FormManager fm = FormManager.instance;

		int margin = fm.size.width / 22;
		int screenHeight = FormManager.instance.size.height
				- SoftKeyController.barHeight;
		int availHeight = screenHeight - (margin << 1)
				- ((popup.padding + popup.border) << 1);
		if (popup.titleItem != null) {
			availHeight -= popup.titleItem.getHeight();
		}
		popup.content.setHeight(Math.min(popup.content.preferredHeight(),
				availHeight));
		int popupHeight = popup.content.getHeight()
				+ ((popup.padding + popup.border) << 1);

		screenHeight = fm.size.height - SoftKeyController.barHeight;
		if (popup.titleItem != null) {
			popupHeight += popup.titleItem.getHeight();
		}
		popup.setHeight(Math.min(popupHeight, screenHeight - (margin << 1)));
		popup.setWidth(popup.preferredWidth());
		popup.setY((fm.size.height - SoftKeyController.barHeight - popup
				.getHeight()) / 2);
		popup.setX((fm.size.width - popup.getWidth()) / 2);
	}

	/**
	 * Lays out as a dialog, then moves the popup down so its bottom sits one margin above the soft
	 * key bar.
	 */
	public static void layoutBottom(Screen popup) {
		layoutDialog(popup);

		FormManager fm = FormManager.instance;
		int screenHeight = fm.size.height - SoftKeyController.barHeight;
		int margin = fm.size.width / 22;

		popup.setY(screenHeight - popup.getHeight() - margin);
	}

	public static Screen createAlert(String title, String message,
			boolean selectable) {
		return createAlertWithColor(title, message, selectable, 0xFFFFFF);
	}

	public static Screen createAlertWithColor(String title, String message,
			boolean selectable, int bg) {
		Screen win = new Screen(title);
		win.backColor = bg;

		// The text is built at 17/20 of screen width. If it is taller than the screen less the
		// bar, the title and 30 pixels, it goes into a scrolling ListView of that height instead.
		TextItem text = TextItem.create(message, -1,
				(FormManager.instance.size.width * 17) / 20, selectable, -1);
		int maxTextHeight = FormManager.instance.size.height
				- SoftKeyController.barHeight
				- (win.titleItem != null ? win.titleItem.getHeight() : 0) - 30;
		if (text.getHeight() <= maxTextHeight) {
			win.setContent(text);
		} else {
			ListView list = new ListView();
			list.setWidth(text.getWidth() + list.scrollbarWidth + 1);
			list.backColor = -1;
			// the text is focused only to scroll: no selection bar over it
			list.selectionColor = bg;
			list.addChild(text);
			text.setHeight(0);
			list.onDestroy();
			list.setHeight(maxTextHeight);
			win.setContent(list);
		}

		layoutDialog(win);
		return win;
	}

	public static Screen createMessage(String text) {
		Screen win = new Screen(null);
		win.backColor = Theme.bgHighlight;

		TextItem label = TextItem.create(text, -1,
				(FormManager.instance.size.width * 9) / 10, true, -1);
		win.setContent(label);
		layoutDialog(win);
		return win;
	}

	/**
	 * One eighth of the screen width, e.g. 30 pixels on a 240 wide screen.
	 */
	public static int getUnit() {
		return FormManager.instance.size.width / 8;
	}

	public FormManager() {
		instance = this;
	}

	public final void setSize(int width, int height) {
		this.size.width = width;
		this.size.height = height;
		// Soft key metrics depend on the screen size, so they are refreshed on every resize.
		SoftKeyController.getInstance().refreshMetrics();
	}

	public final void paintElements(Graphics g, Rect clip) {
		Rect bounds = new Rect();
		Rect region = new Rect();
		for (int i = 0; i < this.elements.size(); i++) {
			Component el = (Component) this.elements.elementAt(i);
			// The background image is tiled over the whole display first, covering the screens
			// below, only for the focused screen and only if it is modal, has no overlay and is
			// not the map.
			if ((this.focused == el) && ((el instanceof Screen))
					&& (!(el instanceof MapScreen))) {
				Screen popup = (Screen) el;
				if ((popup.modal) && (!popup.overlayEnabled)
						&& (background != null)) {
					g.setClip(0, 0, this.size.width, this.size.height);
					int bw = background.getWidth();
					int bh = background.getHeight();
					for (int tx = 0; tx < this.size.width; tx += bw) {
						for (int ty = 0; ty < this.size.height; ty += bh) {
							// Anchor 20 is TOP|LEFT, so each tile is placed by its top-left
							// corner.
							g.drawImage(background, tx, ty, 20);
						}
					}
				}
			}
			el.fillBounds(bounds);
			Rect.intersection(bounds, clip, region);
			// The caller's clip is restored for each element, since the tiling above widens it to
			// the whole display.
			g.setClip(clip.x, clip.y, clip.width, clip.height);
			el.paint(g, this.focused == el, 0 + el.getX(), 0 + el.getY(),
					region);
			// The focused element gets a one-pixel black shadow along its bottom and right edges.
			if (this.focused == el) {
				g.setClip(clip.x, clip.y, clip.width, clip.height);
				g.setColor(0);
				g.drawLine(bounds.x + 1, bounds.y + bounds.height, bounds.x
						+ bounds.width, bounds.y + bounds.height);
				g.drawLine(bounds.x + bounds.width, bounds.y + 1, bounds.x
						+ bounds.width, bounds.y + bounds.height);
			}
		}

		// soft key labels along the bottom edge: left at x = 0, right aligned
		SoftKeyController keys = SoftKeyController.getInstance();
		int top = instance.size.height - SoftKeyController.barHeight;
		if (keys.leftCommand != null) {
			keys.leftHint.paint(g, keys.leftPressed, 0, top);
		}
		if (keys.rightCommand != null) {
			keys.rightHint.paint(g, keys.pressed, keys.listPosition
					- keys.rightHint.bubbleWidth, top);
		}
	}

	public final void addElement(Screen screen) {
		// A screen already in the stack, directly or as a child, is not added again, but the soft
		// keys are still refreshed.
		if (indexOf(screen, true) == -1) {
			if (this.textBox != null) {
				closeTextInput();
			}
			if (screen != null) {
				int i;
				// Stops after the last screen whose zOrder is not greater, so equal zOrders keep
				// insertion order. With zOrders [0, 5], a new 5 goes to index 2 and a new 3 to
				// index 1.
				for (i = 0; (i < this.elements.size())
						&& (((Screen) this.elements.elementAt(i)).zOrder <= screen.zOrder); i++) {
				}
				this.elements.insertElementAt(screen, i);

				// Focus moves only when the new screen ends up on top and is opaque. A screen slid
				// under a higher one stays unfocused.
				if ((i == this.elements.size() - 1) && (screen.isOpaque())) {
					setFocus(screen);
				}
				screen.onUpdate();
			}
		}
		refreshCommands();
		MapCanvas.getInstance().requestRepaint();
	}

	/**
	 * Any open text input is closed first. The result is the MenuItem that MapCanvas.runTask
	 * returns for the screen.
	 */
	public final MenuItem showElement(Screen screen) {
		if (this.textBox != null) {
			closeTextInput();
		}
		screen.modal = true;

		return MapCanvas.getInstance().runTask(screen);
	}

	public final String showAlertWithChoice(Screen dialog, String opt1,
			String opt2) {
		// Options that are not offered stay as this item, which is never shown. A returned item
		// therefore matches only an option that was actually offered, and anything else yields
		// null.
		MenuItem dummy = new MenuItem(null);
		MenuItem pos = dummy;
		MenuItem neg = dummy;

		if (opt1 != null) {
			pos = new MenuItem(null);
			pos.label = opt1;
			dialog.setLeftCommand(pos, true);
		}

		if (opt2 != null) {
			neg = new MenuItem(null);
			neg.label = opt2;
			dialog.rightCommand = neg;
		}
		MenuItem chosen = showElement(dialog);
		String result = null;

		if (chosen == pos)
			result = opt1;
		else if (chosen == neg)
			result = opt2;
		return result;
	}

	public final String showChoice(String title, String message, String opt1,
			String opt2) {
		return showAlertWithChoice(createAlert(title, message, true), opt1,
				opt2);
	}

	/**
	 * The old focus is hidden even when the new element is null or not opaque. In that case
	 * nothing is focused and the method returns without refreshing the soft keys. An element gains
	 * focus only if it, or a screen containing it, is in the stack.
	 */
	public final void setFocus(Component el) {
		if (el == this.focused) {
			return;
		}
		if (this.focused != null) {
			this.focused.onHide();
			this.focused = null;
			MapCanvas.getInstance().requestRepaint();
		}
		if ((el == null) || (!el.isOpaque())) {
			return;
		}
		if ((indexOf(el, true) != -1) && (el != null)) {
			this.focused = el;
			this.focused.onShow();
			MapCanvas.getInstance().requestRepaint();
		}
		refreshCommands();
	}

	public final void removeElement(Screen screen) {
		if (screen == null) {
			return;
		}
		// The screen's MapCanvas task is cancelled, and its focus cleared, before it leaves the
		// stack.
		int index = indexOf(screen, true);
		if (index != -1) {
			MapCanvas.getInstance().cancelTask(screen);
			screen.onLayout();
			if (this.focused == this.elements.elementAt(index)) {
				this.focused.onHide();
				this.focused = null;
			}
			this.elements.removeElementAt(index);
			screen.onRefresh();
			// With focus gone, it passes to the topmost remaining opaque screen, if there is one.
			if (this.focused == null) {
				for (int i = this.elements.size() - 1; i >= 0; i--) {
					Component el = (Component) this.elements.elementAt(i);
					if (el.isOpaque()) {
						setFocus(el);

						break;
					}
				}
			}
		}
		refreshCommands();
		MapCanvas.getInstance().requestRepaint();
	}

	public final void clearElements() {
		// Removal edits the stack, so the screens to drop are copied first. They are then removed
		// top-down, and the map screen always stays.
		Vector arr = new Vector();
		for (int i = 0; i < this.elements.size(); i++) {
			Object el = this.elements.elementAt(i);
			if (el != MapScreen.getInstance())
				arr.addElement(el);
		}
		for (int i = arr.size() - 1; i >= 0; i--)
			removeElement((Screen) arr.elementAt(i));
	}

	
	public final void refreshCommands() {
		// Both soft keys are cleared, then the focused element sets its own: the right one in
		// isScrollable, the left one in isFocusable.
		SoftKeyController.getInstance().setRightCommand(null, null, -1);

		SoftKeyController.getInstance().setLeftCommand(null, null, -1,
				false);
		if (this.focused != null) {
			this.focused.isScrollable();
			this.focused.isFocusable();
		}
		MapCanvas.getInstance().requestRepaint();
	}

	/**
	 * Only timer events whose id equals pendingId are acted on. pendingProgress is the value
	 * forwarded to the focused element's onKey.
	 */
	int pendingId = -1;
	int pendingProgress;

	public final void onTimer(int id, int progress) {
		// Progress over 100 is reported as 100, progress from 50 to 100 as 10 less (75 gives 65),
		// and progress below 50 is not reported. The focused element is passed to onKey in every
		// matching case.
		if (id == this.pendingId) {
			if (progress > 100) {
				MapCanvas.getInstance().updateTask(this.pendingId, 100);
			} else if (progress >= 50) {
				MapCanvas.getInstance().updateTask(this.pendingId,
						progress - 10);
			}
			if (this.focused != null)
				this.focused.onKey(this.pendingProgress);
		}
	}

	public final void showTextInput(InputField field) {
		// Only one native text box is open at a time, so a second request is ignored.
		if (this.textBox != null)
			return;
		this.pendingInput = field;

		String text = field.getText();

		int flags = 0;
		if (field.masked) {
			// 65536 is TextField.PASSWORD, so masked fields hide their input.
			flags = 65536;
		}
		String title = "";

		if ((MapCanvas.firstTouchDone) && (6 == DeviceVendor.getVendor())) {
			title = "__HIDDEN:" + title;
		}
		// The limit must fit the current text. A 620-character text in a field with no limit (-1,
		// taken as 500) gets a limit of 620.
		int maxLength = Math.max(text.length(), field.maxLength == -1 ? 500
				: field.maxLength);

		this.textBox = new TextBox(title, text, maxLength, flags);
		// Any exception from choosing the input mode is ignored, which leaves the device default.
		try {
			if ((field.inputMode == 0) || (field.inputMode == 1)) {
				this.textBox.setInitialInputMode("UCB_CYRILLIC");
			} else if (field.inputMode == 2) {
				this.textBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
			} else if (field.inputMode == 3) {
				this.textBox.setInitialInputMode("MIDP_UPPERCASE_LATIN");
			}
		} catch (Exception e) {
		}

		this.textBox.addCommand(this.okCommand);
		// Command types 4 and 3 are the MIDP OK and CANCEL types.
		Command cancel = new Command("Отменить", 3, 0);
		this.textBox.addCommand(cancel);
		this.textBox.setCommandListener(this);
		YandexMapsMidlet.midlet.showScreen(this.textBox);
	}

	public final void commandAction(Command cmd, Displayable nextDisplay) {
		if (this.textBox == null)
			return;
		// On OK, every character must pass ImageCache.isPrintable. The first one that fails shows
		// a two-second warning and returns with the box still open. Cancel leaves inputText null.
		if (cmd == this.okCommand) {
			this.inputText = this.textBox.getString();
			for (int i = 0; i < this.inputText.length(); i++) {
				char c = this.inputText.charAt(i);
				if (!ImageCache.isPrintable(c)) {
					Alert alert = new Alert(null);
					alert.setTimeout(2000);
					alert.setType(AlertType.WARNING);
					alert.setString("Введен недопустимый символ: '" + c + '\'');
					YandexMapsMidlet.midlet.showScreen(alert);

					return;
				}
			}
		} else {
			this.inputText = null;
		}
		this.textBox = null;
		new BackgroundTask(5).awaitCompletion(false);
	}

	/**
	 * Runs when a screen appears while the box is open. The field keeps the typed text and leaves
	 * editing, and the display returns to the map canvas.
	 */
	private void closeTextInput() {
		if (this.textBox == null) {
			return;
		}
		this.pendingInput.setText(this.textBox.getString());
		this.pendingInput.stopEditing();
		this.textBox = null;
		this.pendingInput = null;
		YandexMapsMidlet.midlet.showScreen(MapCanvas.getInstance());
	}

	/**
	 * Returns the index of the stack entry that is el or, when includeChildren is set, contains it
	 * as a child, and -1 if there is none.
	 */
	public final int indexOf(Component el, boolean includeChildren) {
		for (int i = 0; i < this.elements.size(); i++) {
			Component current = (Component) this.elements.elementAt(i);
			if (current == el)
				return i;
			if ((includeChildren) && (current.indexOfChild(el) != -1))
				return i;
		}
		return -1;
	}
}
