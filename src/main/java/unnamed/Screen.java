/*
 * Base for forms and dialogs: an optional title label plus one content component inset by padding
 * and border, painted over a tiled image or a solid fill and framed by a 1-pixel rectangle.
 * Pointer and key events go to the content first; with overlayEnabled they can fall through to
 * MapScreen. isFocusable and isScrollable also register the left and right commands with
 * SoftKeyController, so calling them has that side effect. The static helpers build progress,
 * prompt and confirmation dialogs and block on FormManager until a command is chosen. A positive
 * timerInterval makes the screen close itself after that delay.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Screen extends ContainerNode implements ChangeListener, Listener {
	private MenuItem backCommand;
	public MenuItem rightCommand;
	public MenuItem leftCommand;
	public Label titleItem;
	public Component content;
	public int timerInterval;
	public boolean focusable;
	private int timerId;
	public boolean overlayEnabled;
	public boolean dismissable;
	public byte zOrder;
	/** Shown as a modal dialog: the backdrop covers the screens under it while it has the focus. */
	public boolean modal;
	protected Image background;
	public int padding;
	public int border;
	public int backColor;
	private boolean leftAutoRepeat;

	/**
	 * The text is wrapped to 4/5 of the screen width: for 240 px that is (240 << 2) / 5 = 192. The
	 * text item is then shrunk to its preferred size.
	 */
	public static Screen createProgressForm(String text) {
		TextItem tl;
		(tl = new TextItem()).setWidth((FormManager.instance.size.width << 2) / 5);
		tl.setText(text);
		tl.onDestroy();
		tl.setWidth(tl.preferredWidth());
		tl.setHeight(tl.preferredHeight());
		Screen form;
		(form = new Screen(null)).setContent(tl);
		FormManager.layoutDialog(form);
		// Centred horizontally, and placed 8 px above the soft-key bar.
		form.setX(FormManager.instance.size.width - form.getWidth() >> 1);
		form.setY(FormManager.instance.size.height - SoftKeyController.barHeight - form.getHeight() - 8);
		form.backColor = Theme.bgEdit;
		Image image;
		// If the tile of at most 64×64 can't be created, background stays null and paint falls
		// back to filling with backColor.
		if ((image = ImageUtils.createSolidImage(Math.min(64, form.getWidth()), Math.min(64, form.getHeight()), 223, Theme.bgEdit)) != null) {
			form.background = image;
		}

		return form;
	}

	public static String promptText(String defaultText, String title) {
		return promptTextWithOptions(defaultText, title, null, -1, -1);
	}

	/**
	 * A maxLength or inputMode of -1 keeps the InputField default. With a text, a label appears
	 * above the field and the dialog is laid out by layoutDialog; otherwise it is placed with
	 * layoutBottom.
	 */
	public static String promptTextWithOptions(String defaultText, String title, String text, int maxLength, int inputMode) {
		ListView list;
		(list = new ListView()).backColor = Theme.bgEdit;
		list.setWidth(FormManager.instance.size.width * 9 / 10);
		if (text != null) {
			Label label;
			(label = new Label()).setText(text);
			list.addChild(label);
		}

		InputField input;
		(input = new InputField()).setText(defaultText);
		if (maxLength != -1) {
			input.maxLength = maxLength;
		}

		if (inputMode != -1) {
			input.inputMode = inputMode;
		}

		list.addChild(input);
		list.onChildAdded(input);
		list.onDestroy();
		Screen dialog;
		(dialog = new Screen(title)).backColor = Theme.bgEdit;
		dialog.setContent(list);
		list.setHeight(list.preferredHeight());
		if (text != null) {
			FormManager.layoutDialog(dialog);
		} else {
			FormManager.layoutBottom(dialog);
		}

		MenuItem cmd;
		(cmd = new MenuItem(null)).label = "\u041eK";
		MenuItem cancelCmd;
		(cancelCmd = new MenuItem(null)).label = "Отменить";
		dialog.setLeftCommand(cmd, false);
		dialog.rightCommand = cancelCmd;

		// keep asking until the user confirms a non-empty text or cancels
		String result;
		// showElement returns the chosen command, and anything other than OK returns null. An
		// empty text shows the dialog again.
		do {
			if (cmd != FormManager.instance.showElement(dialog)) {
				return null;
			}
		} while ((result = input.getText()).length() <= 0);

		return result;
	}

	public static boolean confirmOk(String title, String message) {
		Screen dialog = FormManager.createAlert(title, message, true);
		String result = FormManager.instance.showAlertWithChoice(dialog, "\u041eK", null);
		if ("\u041eK".equals(result)) {
			return true;
		}

		return false;
	}

	public static boolean confirmYesNo(String title, String message) {
		Screen dialog = FormManager.createAlert(title, message, true);
		if ("Да" == FormManager.instance.showAlertWithChoice(dialog, "Да", "Нет")) {
			return true;
		}

		return false;
	}

	/**
	 * True only when the returned choice is the same String object that was passed as leftChoice.
	 */
	public static boolean confirmAnswer(String title, String message, String leftChoice, String rightChoice) {
		Screen dialog = FormManager.createAlert(title, message, true);
		if (leftChoice == FormManager.instance.showAlertWithChoice(dialog, leftChoice, rightChoice)) {
			return true;
		}

		return false;
	}

	/**
	 * Defaults: a 1 px padding and a 3 px border, together an inset of 4 px per side. The title
	 * label sits at (1,1), is one text line high and has its parent set directly, not via
	 * addChild.
	 */
	public Screen(String title) {
		this.padding = 1;
		this.border = 3;
		this.backColor = 16777215;
		this.focusable = true;
		this.dismissable = true;
		this.zOrder = 10;
		if (title != null) {
			if (UiActionLog.isCreated()) {
				UiActionLog.logEvent((byte)7, title);
			}

			this.titleItem = new Label();
			this.titleItem.style = new Theme();
			this.titleItem.style.backColor = Theme.bgSecondary;
			this.titleItem.style.mode = 1;
			this.titleItem.setText(title);
			this.titleItem.setX(1);
			this.titleItem.setY(1);
			this.titleItem.setHeight(ImageCache.lineHeight());
			this.titleItem.centered = true;
			this.titleItem.parent = this;
		}
	}

	public void onUpdate() {
		super.onUpdate();
		// A one-shot timer whose onTimer removes this screen; its id is kept so onLayout can
		// cancel it.
		if (this.timerInterval > 0) {
			this.timerId = MapCanvas.getInstance().scheduleOnce(this, this.timerInterval);
		}

	}

	public void onLayout() {
		super.onLayout();
		if (this.timerId > 0) {
			MapCanvas.getInstance().removeTask(this.timerId);
		}

	}

	public void onRefresh() {
	}

	public final void setWidth(int width) {
		super.setWidth(width);
		if (this.titleItem != null) {
			// The title is 2 px narrower than the screen, matching its x of 1.
			this.titleItem.setWidth(this.bounds.width - 2);
			this.titleItem.onDestroy();
		}

		if (this.content != null) {
			int innerWidth = this.getInnerWidth();
			int contentWidth = this.content.getWidth();
			// Content narrower than the inner area is centred: with inner width 92 and content 60,
			// x = 16.
			if (innerWidth > contentWidth) {
				this.content.setX((innerWidth - contentWidth) / 2);
			}
		}
	}

	public final int getInnerWidth() {
		// The shift binds more loosely than +, so this is (padding + border) * 2: with the
		// defaults and width 100, 100 - 8 = 92.
		return this.bounds.width - (this.padding + this.border << 1);
	}

	/**
	 * Sizes the item to the inner area of the screen and lays it out again at that size.
	 */
	public final void layoutItem(Component item) {
		item.setWidth(this.getInnerWidth());
		item.setHeight(this.getInnerHeight());
		item.onDestroy();
	}

	public final int getInnerHeight() {
		// Same inset as the width, minus the title height when there is a title.
		int height = this.bounds.height - (this.padding + this.border << 1);
		if (this.titleItem != null) {
			height -= this.titleItem.getHeight();
		}

		return height;
	}

	public final void setContent(Component item) {
		if (this.content != null) {
			this.removeChild(this.content);
		}

		this.content = item;
		if (item != null) {
			this.addChild(item);
			if (this.content != null) {
				this.content.setX(this.padding + this.border);
				// The content starts inside the inset, below the title when there is one.
				this.content.setY(this.titleItem == null ? this.padding + this.border : this.padding + this.border + this.titleItem.getHeight());
			}
		}

		// onChildAdded runs only for opaque content.
		if (this.content != null && this.content.isOpaque()) {
			this.onChildAdded(this.content);
		}

	}

	public void paint(Graphics g, boolean canScroll, int left, int top, Rect clip) {
		g.setClip(clip.x, clip.y, clip.width, clip.height);
		if (this.background != null) {
			int tileWidth = this.background.getWidth();
			int tileHeight = this.background.getHeight();
			// The tile is repeated from (left, top) until the clip's width and height are covered;
			// anchor 20 is TOP|LEFT in MIDP Graphics.
			for (int dx = 0; dx < clip.width; dx += tileWidth) {
				for (int dy = 0; dy < clip.height; dy += tileHeight) {
					g.drawImage(this.background, left + dx, top + dy, 20);
				}
			}
		} else {
			g.setColor(this.backColor);
			g.fillRect(left, top, this.bounds.width, this.bounds.height);
		}

		Rect titleBounds = new Rect();
		Rect titleClip = new Rect();
		if (this.titleItem != null) {
			this.titleItem.fillBounds(titleBounds);
			// The title is painted with the clip narrowed to its own bounds.
			Rect.intersection(titleBounds, clip, titleClip);
			this.titleItem.paint(g, false, left, top, titleClip);
		}

		super.paint(g, canScroll, left, top, clip);
		// The clip is restored because children may change it while painting. The frame then uses
		// width-1 and height-1, because drawRect covers one pixel more than its size.
		g.setClip(clip.x, clip.y, clip.width, clip.height);
		g.setColor(0);
		g.drawRect(left, top, this.bounds.width - 1, this.bounds.height - 1);
	}

	public boolean onPress(int x, int y) {
		if (this.content != null && this.content.onPress(x, y)) {
			return true;
		} else if (this.overlayEnabled) {
			Rect area = new Rect();
			this.fillBounds(area);
			if (!Rect.containsPoint(x, y, area)) {
				if (MapScreen.getInstance().onPress(x, y)) {
					return true;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public final boolean onDrag(int x, int y) {
		if (this.content != null && this.content.onDrag(x, y)) {
			return true;
		} else if (this.overlayEnabled) {
			Rect area = new Rect();
			this.fillBounds(area);
			if (!Rect.containsPoint(x, y, area)) {
				if (MapScreen.getInstance().onDrag(x, y)) {
					return true;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean onRelease(int x, int y) {
		if (this.content != null && this.content.onRelease(x, y)) {
			return true;
		} else if (this.overlayEnabled) {
			Rect area = new Rect();
			this.fillBounds(area);
			if (!Rect.containsPoint(x, y, area)) {
				if (MapScreen.getInstance().onRelease(x, y)) {
					return true;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean onMove(int x, int y) {
		if (this.content != null && this.content.onMove(x, y)) {
			return true;
		} else {
			// Unlike press, drag and release, moves are offered to the map without a bounds check,
			// and false is returned when the map doesn't take them.
			if (this.overlayEnabled) {
				if (MapScreen.getInstance().onMove(x, y)) {
					return true;
				}
			}

			return false;
		}
	}

	public boolean onClick(int x, int y) {
		if (this.content != null && this.content.onClick(x, y)) {
			return true;
		} else {
			if (this.overlayEnabled) {
				if (MapScreen.getInstance().onClick(x, y)) {
					return true;
				}
			}

			return false;
		}
	}

	public final boolean onKey(int keyCode) {
		if (this.content != null && this.content.onKey(keyCode)) {
			return true;
		} else {
			if (this.overlayEnabled) {
				if (MapScreen.handleKeyCode(keyCode)) {
					return true;
				}
			}

			return false;
		}
	}

	public final void setLeftCommand(MenuItem cmd, boolean autoRepeat) {
		this.leftCommand = cmd;
		this.leftAutoRepeat = autoRepeat;
	}

	public final void setBackCommandLabel(String label) {
		this.backCommand = new MenuItem(this);
		if (label != null) {
			this.backCommand.label = label;
		}

		this.rightCommand = this.backCommand;
	}

	/**
	 * When the content doesn't claim focus, the left command (if any) is put on the soft key and
	 * true is returned.
	 */
	public boolean isFocusable() {
		if (this.content != null && this.content.isFocusable()) {
			return true;
		} else if (this.leftCommand != null) {
			SoftKeyController.getInstance().setLeftCommand(this.leftCommand, this.leftCommand.label, Theme.iconColor, this.leftAutoRepeat);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same pattern for the right soft key, which holds either the back command from
	 * setBackCommandLabel or any rightCommand set directly.
	 */
	public boolean isScrollable() {
		if (this.content != null && this.content.isScrollable()) {
			return true;
		} else if (this.rightCommand != null) {
			SoftKeyController.getInstance().setRightCommand(this.rightCommand, this.rightCommand.label, Theme.iconColor);
			return true;
		} else {
			return false;
		}
	}

	public void onCommand(MenuItem command) {
		if (command == this.backCommand) {
			FormManager.instance.removeElement(this);
		}

	}

	public boolean isOpaque() {
		return this.focusable;
	}

	public final int preferredWidth() {
		// The wider of the content and the title, each plus the inset on both sides.
		int contentWidth = this.padding + this.border << 1;
		if (this.content != null) {
			contentWidth += this.content.getWidth();
		}

		int titleWidth = this.padding + this.border << 1;
		if (this.titleItem != null) {
			titleWidth += this.titleItem.preferredWidth();
		}

		return Math.max(contentWidth, titleWidth);
	}

	public final void setTitle(String title) {
		if (this.titleItem != null) {
			this.titleItem.setText(title);
		}

	}

	public final void show() {
		FormManager.instance.addElement(this);
	}

	public void onResume() {
	}

	public void onDismiss() {
	}

	public void onTimer(int timerId, int interval) {
		if (timerId == this.timerId) {
			// The id is reset so that onLayout's check for timerId > 0 does not act on a task that
			// has already fired.
			this.timerId = 0;
			FormManager.instance.removeElement(this);
		}

	}
}
