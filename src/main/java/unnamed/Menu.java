/*
 * Shows a popup list of menu items that can chain to parent and child menus. The select soft key
 * activates the highlighted item, and the back soft key closes this menu and refocuses its parent.
 * onDestroy sizes the menu to its content. showPopup or positionNear then places the menu and adds
 * it to FormManager. onShow and onHide recolor the item labels between a light palette and a
 * packed theme palette.
 */
package unnamed;

import java.util.Vector;

public class Menu extends Screen implements Listener {
    /**
     * Menu that opened this one; back, key 3 and presses outside this menu return to it or walk up
     * through it.
     */
    Menu parentPanel;
    /**
     * Descendant menu closed by hideChain(false).
     */
    Menu childPanel;
    public ListView itemList;
    private MenuItem selectCommand;
    private MenuItem backCommand;

    public Menu() {
        super(null);
        this.itemList = new ListView();
        this.selectCommand = new MenuItem(this);
        this.backCommand = new MenuItem(this);
        this.setContent(this.itemList);
        this.dismissable = true;
    }

    /**
     * Labels get one of three colors: white for the active root item, black for enabled items, and
     * a fixed gray-like color for disabled ones.
     */
    public final void onShow() {
        this.itemList.backColor = 0xFFFFFF;
        this.itemList.selectionColor = Theme.bgPrimary;
        final Vector items = this.itemList.getItems();
        for (int i = 0; i < items.size(); ++i) {
            if (items.elementAt(i) instanceof MenuItem2) {
                final MenuItem2 menuItem2;
                (menuItem2 = (MenuItem2) items.elementAt(i)).label.setColor(menuItem2.isActiveRoot() ? 16777215 : (menuItem2.enabled ? 0 : 11380125));
            }
        }
    }

    /**
     * Same three-way label choice as onShow, but using the packed theme colors.
     */
    public final void onHide() {
        this.itemList.backColor = Theme.packedDark;
        this.itemList.selectionColor = Theme.packedBgPrimary;
        final Vector items = this.itemList.getItems();
        for (int i = 0; i < items.size(); ++i) {
            Object item;
            if ((item = items.elementAt(i)) instanceof MenuItem2) {
                final MenuItem2 menuItem2;
                (menuItem2 = (MenuItem2) item).label.setColor(menuItem2.isActiveRoot() ? Theme.packedLight : (menuItem2.enabled ? Theme.packedBlack : Theme.packedPrimary));
            }
        }
    }

    /**
     * The back command removes only this menu, so ancestors stay open.
     */
    public void onCommand(final MenuItem menuItem) {
        if (menuItem == this.backCommand) {
            FormManager.instance.removeElement(this);
            if (this.parentPanel != null) {
                FormManager.instance.setFocus((Component) this.parentPanel);
            }
        } else if (menuItem == this.selectCommand) {
            MenuItem2 menuItem2;
            if ((menuItem2 = (MenuItem2) this.itemList.getSelectedItem()) != null) {
                menuItem2.activate();
            }
        }
    }

    /**
     * Registers the back command on the right soft key as a side effect, and always answers true.
     */
    public final boolean isScrollable() {
        SoftKeyController.getInstance().setRightCommand(this.backCommand, "Назад", Theme.iconColor);
        return true;
    }

    /**
     * Registers the select command on the left soft key as a side effect, and always answers true.
     */
    public final boolean isFocusable() {
        SoftKeyController.getInstance().setLeftCommand(this.selectCommand, "Выбрать", Theme.iconColor, true);
        return true;
    }

    /**
     * Links the item back to this menu before it joins the list.
     */
    public final void addItem(final MenuItem2 submenu) {
        submenu.submenu = this;
        this.itemList.addChild(submenu);
    }

    public final void addSeparator() {
        this.itemList.addSeparator();
    }

    /**
     * With b false, removes this menu and recursively every descendant through childPanel. With b
     * true, removes this menu and every ancestor up to the root, leaving children untouched.
     */
    protected final void hideChain(boolean b) {
        Menu menu;
        for (menu = this; ; menu = menu.parentPanel) {
            FormManager.instance.removeElement(menu);
            if (!b) {
                if (menu.childPanel != null) {
                    menu.childPanel.hideChain(false);
                    menu.childPanel = null;
                }
                break;
            }
            if (menu.parentPanel == null) {
                break;
            }
            b = true;
        }
    }

    /**
     * A press the list does not consume closes this menu.
     */
    public final boolean onPress(final int n, final int n2) {
        if (this.itemList.onPress(n, n2)) {
            return true;
        }
        // If there are no ancestors, flagA is set and false lets the press fall through. If there
        // are ancestors, true is returned even when none of them contains the point.
        FormManager.instance.removeElement(this);
        if (this.parentPanel != null) {
            // hand the press to the first parent menu under it, closing the ones above
            Menu menu = this.parentPanel;
            while (true) {
                final Rect rect = new Rect();
                menu.fillBounds(rect);
                if (Rect.containsPoint(n, n2, rect)) {
                    menu.onPress(n, n2);
                    return true;
                }
                FormManager.instance.removeElement(menu);
                if (menu.parentPanel == null) {
                    break;
                }
                menu = menu.parentPanel;
            }
            return true;
        }
        FormManager.instance.flagA = true;
        return false;
    }

    public boolean onClick(final int n, final int n2) {
        if (this.itemList.onClick(n, n2)) {
            return true;
        }
        // Codes 12 to 21 map to shortcut indexes 0 to 9. For example, 15 becomes 3, and the first
        // item whose isShortcut accepts that index consumes the click.
        if (n >= 12 && n <= 21) {
            final int n3 = n - 12;
            final Vector items = this.itemList.getItems();
            for (int i = 0; i < items.size(); ++i) {
                Component component;
                if ((component = (Component) items.elementAt(i)) instanceof MenuItem2 && ((MenuItem2) component).isShortcut(n3)) {
                    return true;
                }
            }
        }
        if (this.parentPanel != null && n == 3) {
            FormManager.instance.removeElement(this);
            FormManager.instance.setFocus((Component) this.parentPanel);
            return true;
        }
        return false;
    }

    /**
     * Starts from 7/8 of the screen width and the height above the soft key bar, less 4. The
     * padding plus border is counted on both sides. The list is laid out at that width before
     * asking its preferred height, so the height is capped or shrunk to fit.
     */
    public final void onDestroy() {
        this.bounds.width = FormManager.instance.size.width * 7 / 8;
        this.bounds.height = FormManager.instance.size.height - SoftKeyController.barHeight - 4;
        final int n = this.padding + this.border;
        this.itemList.setWidth(this.bounds.width - (n << 1));
        this.itemList.onDestroy();
        final int preferredHeight;
        if ((preferredHeight = this.itemList.preferredHeight()) < this.bounds.height - (n << 1)) {
            this.itemList.setHeight(preferredHeight);
            this.bounds.height = preferredHeight + (n << 1);
        } else {
            this.itemList.setHeight(this.bounds.height - (n << 1));
        }
        final Vector items = this.itemList.getItems();
        int labelWidth = 0;
        int iconWidth = 0;
        for (int i = 0; i < items.size(); ++i) {
            Object obj;
            if ((obj = items.elementAt(i)) instanceof MenuItem2) {
                final MenuItem2 obj2 = (MenuItem2) obj;
                final int n6 = obj2.label.preferredWidth();
                final int n7 = (obj2.iconIndex == -1) ? 0 : MenuItem2.iconWidth;
                if (n6 > labelWidth) {
                    labelWidth = n6;
                }
                if (n7 > iconWidth) {
                    iconWidth = n7;
                }
            }
        }
        // Width is narrowed to the widest label plus the widest icon and a 2 px gap, plus 2. For
        // example, label 60 and icon 16 give 78, then 80, plus scrollbarWidth+1 if scrolling. The
        // width is never widened.
        int itemWidth = labelWidth;
        if (iconWidth > 0) {
            itemWidth += iconWidth + 2;
        }
        int n8 = itemWidth + 2;
        if (this.itemList.needsScrollBar()) {
            n8 += this.itemList.scrollbarWidth + 1;
        }
        if (n8 < this.itemList.getWidth()) {
            this.itemList.setWidth(n8);
            this.itemList.setItemWidth(itemWidth);
            this.bounds.width = n8 + 2 * this.padding + this.border;
            // The final border or extra pixel is added depending on whether a scroll bar shows.
            if (!this.itemList.needsScrollBar()) {
                this.bounds.width += this.border;
                return;
            }
            ++this.bounds.width;
        }
    }

    public final boolean isFocusable2() {
        return true;
    }

    /**
     * Anchored 2 px from the left edge and 2 px above the soft key bar.
     */
    public final void showPopup() {
        this.setX(2);
        this.setY(FormManager.instance.size.height - SoftKeyController.barHeight - this.bounds.height - 2);
        FormManager.instance.addElement(this);
    }

    /**
     * Centers horizontally and opens below the focused item. If it would run under the soft key
     * bar, it opens above the item instead. If above would go off the top, it is pinned just above
     * the bar. Nothing is shown when the list has no focus target.
     */
    public final void positionNear(final ListView listView) {
        final Component focusTarget;
        if ((focusTarget = listView.getFocusTarget()) == null) {
            return;
        }
        this.setX(FormManager.instance.size.width - this.bounds.width >> 1);
        int n;
        if ((n = focusTarget.getAbsoluteY() + focusTarget.getHeight()) + this.bounds.height > FormManager.instance.size.height - SoftKeyController.barHeight && (n = focusTarget.getAbsoluteY() - this.bounds.height) < 0) {
            n = FormManager.instance.size.height - SoftKeyController.barHeight - 2 - this.bounds.height;
        }
        this.setY(n);
        FormManager.instance.addElement(this);
    }

}
