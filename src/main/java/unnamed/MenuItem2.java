/*
 * Menu row with a text label and an optional icon that either opens a submenu or fires a command.
 * The icons come from the shared ImageCache.instance, loaded once, and the size of image 0 is used
 * for every row's layout. activate places a target Menu to the right of the row, pulls it back
 * inside the screen, links parent and child panels and adds it to FormManager. For a command it
 * first hides the menu chain, then fires.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem2 extends Component {
	/**
	 * Taken from icon 0 and used for all icons when sizing rows.
	 */
	static int iconWidth;
	private static int iconHeight;
	private static ImageCache2 iconSet;
	private Object target;
	int iconIndex = -1;
	TextItem label = new TextItem();
	/**
	 * Menu that holds this row; activate uses it in both branches, so it must be set before
	 * activation.
	 */
	Menu submenu;
	boolean enabled = true;

	private static void loadIcons() {
		if (iconSet == null) {
			iconSet = ImageCache.instance;
			Image icon2 = iconSet.getImageAt(0);
			iconWidth = icon2.getWidth();
			iconHeight = icon2.getHeight();
		}
	}

	public MenuItem2(String line, Menu menu) {
		loadIcons();
		StringBuffer lineBuffer = new StringBuffer("<color=");
		lineBuffer.append("000000").append(">").append(line).append("</color>");
		label.setText(lineBuffer.toString());
		this.target = menu;
		// Submenu rows always show icon 16.
		iconIndex = 16;
	}

	public MenuItem2(MenuItem menuForm, String commandLabel, int commandIndex) {	
		loadIcons();
		this.target = menuForm;
		StringBuffer commandBuffer = new StringBuffer("<color=");
		commandBuffer.append("000000").append(">").append(commandLabel).append("</color>");
		label.setText(commandBuffer.toString());
		// Command rows show an icon only before the first touch, or for command 14.
		if ((!MapCanvas.firstTouchDone) || (commandIndex == 14)) {
			iconIndex = commandIndex;
		}
	}

	public final void onShow() {
		label.setColor(0xFFFFFF);
	}

	public final void onHide() {
		label.setColor(0);
	}

	public final void onDestroy() {
		label.setWidth(bounds.width);
		label.onDestroy();
	}

	public final void setHeight(int newHeight) {
		super.setHeight(newHeight);
		int h = preferredHeight();
		// The label never gets taller than its preferred height, even if the row does.
		label.setHeight((newHeight < h) ? newHeight : h);
	}

	public final int preferredHeight() {
		return Math.max(label.preferredHeight(), iconHeight);
	}

	public final int preferredWidth() {
		int preferredWidth = label.preferredWidth();
		if (iconIndex != -1) {
			// Adds a 2-pixel gap plus the icon width when an icon is shown.
			preferredWidth += 2 + iconWidth;
		}
		return preferredWidth;
	}

	public final void paint(Graphics g, boolean showFocus, int xOffset,
			int yOffset, Rect clipRect) {
		g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
		// Centres the label vertically: a row of 30 and a label of 20 paint the label 5 pixels
		// down.
		label.paint(g, showFocus, xOffset,
				yOffset + ((bounds.height - label.getHeight()) >> 1),
				clipRect);
		if (iconIndex != -1) {
			Image iconImage = iconSet.getImageAt(iconIndex);
			// The icon sits right-aligned, 1 pixel in from the row's edge.
			int iconX = xOffset + bounds.width - iconImage.getWidth() - 1;
			int iconY = yOffset + (bounds.height - iconImage.getHeight()) / 2;
			g.drawImage(iconImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final boolean onClick(int xPos, int yPos) {
		if (target instanceof Menu) {
			// Submenu rows activate for xPos values 4 and 5, command rows only for 5; any other
			// value goes to Component.onClick.
			if (xPos == 4 || xPos == 5) {
				this.activate();
				return true;
			}
		} else if (xPos == 5) {
			this.activate();
			return true;
		}
		return super.onClick(xPos, yPos);
	}

	public final boolean onRelease(int xPos, int yPos) {
		Rect itemRect = new Rect();
		fillBounds(itemRect);
		boolean inBounds = Rect.containsPoint(xPos, yPos, itemRect);
		// A release inside the row is consumed even when the row is disabled, but only activates
		// an enabled row.
		if (inBounds) {
			if (enabled) {
				this.activate();
			}
			return true;
		} else {
			return false;
		}
	}

	public final boolean isOpaque() {
		return enabled;
	}

	public final boolean isShortcut(int key) {
		if ((iconIndex != -1) && (iconIndex == key)) {
			this.activate();
			return true;
		} else {
			return false;
		}
	}

	public final void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
		int textColor = isEnabled ? 0 : 0xADA59D;
		label.setColor(textColor);
	}

	public final void activate() {
		if (target instanceof Menu) {
			Menu menu = (Menu) target;
			int itemX = this.getAbsoluteX();
			int itemY = this.getAbsoluteY();
			int currentX = itemX + this.bounds.width;
			menu.setX(currentX);
			menu.setY(itemY);
			// Pulls the submenu back from the right edge: with screen width 240, menu width 100
			// and a row ending at 150, x becomes 137.
			if (menu.getX() + menu.getWidth() >= FormManager.instance.size.width - 3) {
				currentX = FormManager.instance.size.width - menu.getWidth() - 3;
				menu.setX(currentX);
			}
			// The soft-key bar height is kept free at the bottom; currentX is reused for the
			// corrected y.
			int maxY = FormManager.instance.size.height - SoftKeyController.barHeight;
			if (menu.getY() + menu.getHeight() >= maxY) {
				currentX = maxY - menu.getHeight();
				menu.setY(currentX);
			}
			menu.parentPanel = this.submenu;
			this.submenu.childPanel = menu;
			FormManager.instance.addElement(menu);
		} else {
			// Closes the open menus before the command runs.
			submenu.hideChain(true);
			MenuItem command = (MenuItem) target;
			if (command != null) {
				command.fire();
			}
		}
	}
}
