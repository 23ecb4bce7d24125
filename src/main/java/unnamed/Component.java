/*
 * Base UI node that keeps its position and size relative to a parent in a Rect and gives no-op
 * event handlers for subclasses to override. Absolute coordinates are found by adding offsets up
 * the parent chain. The attached and active-root checks walk up to the root node and then ask
 * FormManager.instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Базовый класс UI-компонента: прямоугольник размещения относительно родителя
 * и пустые обработчики событий, которые переопределяют наследники.
 */
public class Component {
    protected final Rect bounds;
    public Component parent;

    public Component() {
        this.bounds = new Rect();
    }

    public final int getWidth() {
        return bounds.width;
    }

    public final int getHeight() {
        return bounds.height;
    }

    public final int getX() {
        return bounds.x;
    }

    public final int getY() {
        return bounds.y;
    }

    public void setWidth(int width) {
        this.bounds.width = width;
    }

    public void setHeight(int height) {
        this.bounds.height = height;
    }

    public final void setX(int x) {
        this.bounds.x = x;
    }

    public final void setY(int y) {
        this.bounds.y = y;
    }

    /**
     * The defaults are 0 wide and 1 high, so a subclass that does not override these gets a
     * one-pixel-high row from fitWidth and fitHeight.
     */
    public int preferredWidth() {
        return 0;
    }

    public int preferredHeight() {
        return 1;
    }

    public final void fitWidth() {
        this.bounds.width = this.preferredWidth();
    }

    public final void fitHeight() {
        this.bounds.height = this.preferredHeight();
    }

    /**
     * Рисует в пределах области отсечения горизонтальную линию
     * шириной с компонент, начиная с точки (x, y).
     */
    public void paint(Graphics g, boolean selected, int x, int y, Rect clip) {
        // The clip is set from the passed rectangle first, so the line is cut to clip even when it
        // is wider than the component.
        g.setClip(clip.x, clip.y, clip.width, clip.height);
        g.setColor(11380380);
        g.drawLine(x, y, x + this.bounds.width, y);
    }

    public boolean isFocusable() {
        return false;
    }

    public boolean isScrollable() {
        return false;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onUpdate() {
    }

    public void onLayout() {
    }

    public boolean onPress(int x, int y) {
        return false;
    }

    public boolean onDrag(int x, int y) {
        return false;
    }

    public boolean onRelease(int x, int y) {
        return false;
    }

    public boolean onMove(int x, int y) {
        return false;
    }

    public boolean onKey(int keyCode) {
        return false;
    }

    public boolean onClick(int x, int y) {
        return false;
    }

    /**
     * Sums x offsets from this node up to the root. For example, a parent at x 10 holding a child
     * at x 5 gives 15.
     */
    public final int getAbsoluteX() {
        return this.parent != null ? this.parent.getAbsoluteX() + this.bounds.x : this.bounds.x;
    }

    public int getAbsoluteY() {
        return this.parent != null ? this.parent.getAbsoluteY() + this.bounds.y : this.bounds.y;
    }

    /**
     * The position written is absolute, but the width and height are the node's own size.
     */
    public void fillBounds(Rect target) {
        target.x = this.getAbsoluteX();
        target.y = this.getAbsoluteY();
        target.width = this.bounds.width;
        target.height = this.bounds.height;
    }

    public boolean isOpaque() {
        return false;
    }

    public boolean isModal() {
        return false;
    }

    public void onDestroy() {
    }

    public static void unlink(Component component) {
        if (component != null) {
            component.parent = null;
        }

    }

    public int indexOfChild(Component child) {
        return -1;
    }

    public void onChildAdded(Component child) {
    }

    public Component getFocusTarget() {
        return null;
    }

    /**
     * Walks up to the topmost ancestor. That root counts as attached only when
     * FormManager.instance.indexOf(root, false) returns an index other than -1.
     */
    public boolean isAttached() {
        if (this.parent != null) {
            return this.parent.isAttached();
        } else {
            return FormManager.instance.indexOf(this, false) != -1;
        }
    }

    /**
     * True only if every ancestor names the next node down as its focus target and the root is
     * FormManager.instance.focused.
     */
    public final boolean isActiveRoot() {
        if (this.parent != null) {
            return this.parent.isActiveRoot() && this.parent.getFocusTarget() == this;
        } else {
            return FormManager.instance.focused == this;
        }
    }
}
