/*
 * Vertical scrolling list that stacks child components with a fixed gap, tracks one selected child
 * and scrolls by a pixel offset. Layout runs in onDestroy, which places and sizes every child,
 * computes contentHeight and lays out again when the need for a scrollbar changes; setHeight and
 * autoFit may then shift the items to the bottom. Moves and keys go to the selected child first,
 * and otherwise step the selection through scrollUp, scrollDown and scrollTo, which all select
 * through onChildAdded. A press selects the child under it, a drag changes scrollOffset, and a
 * release reports the touched index to the listener. paint draws children shifted by scrollOffset,
 * a highlight behind the selection and a proportional scrollbar.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListView extends ContainerNode
{    
    /**
     * Background fill color; -1 skips the fill in paint.
     */
    public int backColor = 0xFFFFFF;
    /**
     * Highlight color drawn behind the selected child, unless it is an IconButton, which uses its
     * own style's background.
     */
    public int selectionColor;
    /**
     * When true, an up move at the top or a down move at the end jumps to the other end; onMove
     * requests this and onKey never does.
     */
    public boolean wrapAround;
    /**
     * Vertical pixels between consecutive children, added during layout and subtracted by
     * getFreeSpace.
     */
    private static int gap = 2;
    /**
     * Pixels scrolled per step when no opaque child can be reached in the visible area.
     */
    private static int pageSize = 15;
    /**
     * Total laid-out height, including a 1-pixel margin above the first child and below the last;
     * three 10-pixel items give 1 + 10 + 2 + 10 + 2 + 10 + 1 = 36.
     */
    private int contentHeight;
    /**
     * Receives selection changes through handleEvent and item activations through
     * handleEventWithCode.
     */
    private EventListener listener;
    public int scrollbarWidth;
    /**
     * Set once a press moves 2 pixels or more, so the following release is consumed instead of
     * activating an item.
     */
    private boolean dragged;
    /**
     * Pixels the content is scrolled up; the scrolling code clamps it between 0 and contentHeight
     * - bounds.height.
     */
    private int scrollOffset;
    /**
     * Returned by isOpaque, so a list nested in another list takes part in selection only while
     * this is true.
     */
    public boolean enabled;
    /**
     * When true, a press inside the list records drag state and is consumed.
     */
    private boolean dragEnabled;
    /**
     * Lower bound for the computed height of opaque children whose height was never set.
     */
    private int minItemHeight;
    /**
     * When true, a press on a newly selected child is passed on to it, and so is the matching
     * release.
     */
    private boolean forwardEvents;
    public boolean autoFit;
    /**
     * Whether layout reserved room for the scrollbar; onDestroy flips it and lays out again when
     * it disagrees with needsScrollBar.
     */
    private boolean scrollbarVisible;
    /**
     * Scroll offset at press time; -1 means no press is in progress, and onDrag then defers to the
     * selected child.
     */
    private int pressScrollOffset;
    /**
     * Press coordinates, used to measure how far the pointer has moved.
     */
    private int pressY;
    private int pressX;
    /**
     * True when the current press selected a new child; onRelease then forwards the release only
     * if forwardEvents is set.
     */
    private boolean childFocused;

    public final void setListener(EventListener l)
    {
        listener = l;
    }

    /**
     * Origin that children are placed against: subtracting scrollOffset shifts all of them up by
     * the scrolled amount, which is why fillBounds does not use it for the list's own box.
     */
    public final int getAbsoluteY()
    {
        final int absoluteY = -scrollOffset + bounds.y;
        
        if (parent != null)
        {
            return parent.getAbsoluteY() + absoluteY;
        }
        
        return absoluteY;
    }

    /**
     * Fills r with the list's own on-screen box, built from the parent's absolute origin so that
     * the list's own scrollOffset does not move it.
     */
    public final void fillBounds(final Rect r)
    {
        r.x = getAbsoluteX();
        
        if (parent != null)
        {
            r.y = parent.getAbsoluteY() + bounds.y;
            r.x = parent.getAbsoluteX() + bounds.x;
        }
        else
        {
            r.y = this.bounds.y;
            r.x = this.bounds.x;
        }
        
        r.width = bounds.width;
        r.height = bounds.height;
    }

    public final int getItemCount()
    {
        return (children == null ? 0 : children.size());
    }

    /**
     * Before the first touch, the first opaque child added while nothing is selected becomes the
     * selection.
     */
    public final void addChild(final Component item)
    {
        super.addChild(item);
        
        if (!MapCanvas.firstTouchDone && (selected == null && item.isOpaque()))
        {
            onChildAdded(item);
        }
    }

    public final void addText(final String text)
    {
        final TextItem item = new TextItem();
        item.setText(text);
        item.selectable = true;
        addChild(item);
    }

    /**
     * Adds a plain component 1 pixel high; the preset height stops layout from computing one for
     * it.
     */
    public final void addSeparator()
    {
        final Component item = new Component();
        item.setHeight(1);
        addChild(item);
    }

    /**
     * Lays out children top to bottom starting at y 1, separated by gap, and calls each child's
     * onDestroy after setting its width, so that nested lists lay themselves out at their assigned
     * width.
     */
    public final void onDestroy()
    {
        contentHeight = 1;
        final int width = getContentWidth(scrollbarVisible);
        
        for (int i = 0; i < children.size(); ++i)
        {
            if (i > 0)
            {
                contentHeight += gap;
            }
            
            final Component item = (Component)children.elementAt(i);

            item.setY(contentHeight);
            int w = item.getWidth();
            
            // Only modal children with a positive width no wider than the content area keep their
            // own width; all others are stretched to it.
            if (!item.isModal() || w <= 0 || w > width)
            {
                w = width;
                item.setWidth(w);
            }
            
            item.onDestroy();
            
            int height = item.getHeight();
            
            // A non-positive height means unset: the preferred height is used, raised to
            // minItemHeight for opaque children.
            if (height <= 0)
            {
                height = (item.isOpaque() ? 
                                      Math.max(minItemHeight, item.preferredHeight()) : 
                                      item.preferredHeight());
                item.setHeight(height);
            }
            
            contentHeight += height;
            
            // Children narrower than the content area are centered after the 1-pixel left margin;
            // a width of 100 and a child of 60 give x = 1 + 20 = 21.
            int x = 1;
            w = item.getWidth();
            
            if (w < width)
            {
                x += (width - w) / 2;
            }
            
            item.setX(x);
        }
        
        // Bottom margin matching the 1-pixel start at the top.
        ++contentHeight;
        
        // Once a height is known, a mismatch between the reserved scrollbar space and the real
        // need flips scrollbarVisible and lays out again with the changed content width; before
        // that, no scrollbar decision is made.
        if (bounds.height > 0 && scrollbarVisible != (bounds.height < contentHeight))
        {
            scrollbarVisible = !scrollbarVisible;
            onDestroy();
        }
        
        if (autoFit)
        {
            alignContent();
        }
    }

    /**
     * A new height can change whether a scrollbar is needed, so layout is redone only when it
     * does.
     */
    public final void setHeight(final int height)
    {
        bounds.height = height;
        
        if (scrollbarVisible != bounds.height < contentHeight)
        {
            onDestroy();
        }
        
        if (autoFit)
        {
            alignContent();
        }
    }

    public final boolean needsScrollBar()
    {
        return bounds.height < contentHeight;
    }
     
    public final Vector getItems()
    {
        return children;
    }

    public final Component getItem(final int i)
    {
        return (Component)children.elementAt(i);
    }

    /**
     * Unlinks each child before emptying the vector, then resets the scroll and the selection
     * without notifying the listener.
     */
    public final void clear()
    {
        for (int i = 0; i < children.size(); ++i)
        {
            unlink((Component)children.elementAt(i));
        }
        
        scrollOffset = 0;
        selected = null;
        children.removeAllElements();
    }

    /**
     * Pixels left below the content; with children it also subtracts gap, and an empty list
     * subtracts the two 1-pixel margins. A height of 100 with contentHeight 36 gives 62.
     */
    public final int getFreeSpace()
    {
        if (children.size() > 0)
        {
            return bounds.height - gap - contentHeight;
        }
        
        return bounds.height - 1 - 1;
    }

    public final int preferredHeight()
    {
        return contentHeight;
    }

    /**
     * Widest preferred width among the children, or 0 when there are none.
     */
    public final int preferredWidth()
    {
        int max = 0;
        
        for (int i = 0; i < children.size(); ++i)
        {
            final int imagesHeight = ((Component)children.elementAt(i)).preferredWidth();

            if (imagesHeight > max)
            {
                max = imagesHeight;
            }
        }
        
        return max;
    }

    public final void setItemWidth(final int width)
    {
        for (int i = 0; i < children.size(); ++i)
        {
            ((Component)children.elementAt(i)).setWidth(width);
        }
    }

    /**
     * Selects through onChildAdded; an empty list does nothing, and an index outside the vector
     * makes elementAt throw ArrayIndexOutOfBoundsException.
     */
    public final void selectIndex(final int index)
    {
        if (children.size() > 0)
        {
            onChildAdded((Component)children.elementAt(index));
        }
    }

    /**
     * Changes the selection: null clears it, and an item is taken only if it is opaque, belongs to
     * this list and is not already selected. The old selection gets onChildAdded(null), which
     * clears any selection inside it, and then onHide; the new one gets onShow, commands are
     * refreshed and the listener is told.
     */
    public final void onChildAdded(final Component item)
    {
        if (item == null)
        {
            if(selected != null)
            {                
                selected.onChildAdded(null);
                selected.onHide();
                selected = null;
                notifyListener();
            }
        }
        else
        {
            if (!item.isOpaque() || indexOfChild(item) == -1 || item == selected)
            {
                return;
            }
            
            if (selected != null)
            {
                selected.onChildAdded(null);
                selected.onHide();
            }

            // When Rect.fitsInside rejects the item's position in the view, scroll: if its bottom
            // lies above the visible bottom, its top goes to the top (the first child scrolls to
            // 0, showing the margin); otherwise its bottom plus 1 goes to the visible bottom,
            // capped at the largest offset. A height of 50 and an item at y 61 that is 10 high
            // give 61 - 50 + 10 + 1 = 22.
            if (!Rect.fitsInside(item.getY() - scrollOffset, 1, item.getHeight(), 0, 2, 0, bounds.height))
            {
                if (item.getY() + item.getHeight() < scrollOffset + bounds.height)
                {
                    if (children.elementAt(0) == item)
                    {
                        scrollOffset = 0;
                    }
                    else
                    {
                        scrollOffset = item.getY();
                    }
                }
                else
                {
                    scrollOffset = item.getY() - bounds.height + item.getHeight() + 1;
                    
                    if (scrollOffset > contentHeight - bounds.height)
                    {
                        scrollOffset = contentHeight - bounds.height;
                    }
                }
            }
            
            MapCanvas.getInstance().requestRepaint();
            selected = item;
            selected.onShow();
            FormManager.instance.refreshCommands();
            MapCanvas.getInstance().requestRepaint();
            notifyListener();
        }
    }

    /**
     * Draws the background, then only the children whose on-screen box meets the clip, each
     * clipped to that overlap and drawn at its position minus scrollOffset.
     */
    public final void paint(final Graphics g, final boolean focused, final int x, final int y, final Rect clip)
    {
        g.setClip(clip.x, clip.y, clip.width, clip.height);
        
        if (backColor != -1)
        {
            g.setColor(backColor);
            g.fillRect(x, y, bounds.width, bounds.height);
        }

        final Rect item = new Rect();
        final Rect r = new Rect();

        for (int i = 0; i < children.size(); ++i)
        {
            final Component child = (Component)children.elementAt(i);
            
            child.fillBounds(item);
            
            if (Rect.intersects(item, clip))
            {
                Rect.intersection(item, clip, r);
                
                // The highlight reaches 1 pixel above and below the child and opaque pixels to
                // each side: 2 when the child is at least 2 pixels narrower than the content area,
                // otherwise 1.
                if (child == selected)
                {
                    
                    final int opaque = (child.getWidth() <= getContentWidth(scrollbarVisible) - 2 ? 2 : 1);
                    g.setClip(r.x - opaque, r.y - 1, r.width + (opaque << 1), r.height + 2);
                    
                    if (child instanceof IconButton)
                    {
                        g.setColor(((IconButton)child).ownStyleOrDefault().backColor);
                        g.fillRoundRect(x + child.getX() - opaque, y - scrollOffset + child.getY() - 1, child.getWidth() + (opaque << 1), child.getHeight() + 2, 6, 6);
                    }
                    else
                    {
                        g.setColor(selectionColor);
                        g.fillRect(x + child.getX() - opaque, y - scrollOffset + child.getY() - 1, child.getWidth() + (opaque << 1), child.getHeight() + 2);
                    }
                }
                
                child.paint(g, selected == child, x + child.getX(), y - scrollOffset + child.getY(), r);
            }
        }

        // Thumb position and size follow scrollOffset and the visible share; a height of 100,
        // contentHeight 400 and scrollOffset 150 put the thumb at y + 37, 100 * 100 / 400 + 1 = 26
        // high, with 4 as the minimum.
        if (needsScrollBar())
        {
            final int scrollbarX = x + bounds.width - scrollbarWidth;
            final int scrollableHeight = contentHeight;
            if (scrollableHeight > bounds.height)
            {
                g.setClip(scrollbarX, y, scrollbarWidth, bounds.height);
                final int trackHeight = bounds.height;
                final int scrollThumbY = y + scrollOffset * trackHeight / scrollableHeight;
                int scrollThumbHeight = bounds.height * trackHeight / scrollableHeight + 1;
                if (scrollThumbHeight < 4)
                {
                    scrollThumbHeight = 4;
                }

                g.setColor(Theme.textColor);
                g.fillRect(scrollbarX, y, scrollbarWidth, trackHeight);
                g.setColor(Theme.accentColor);
                g.fillRoundRect(scrollbarX, scrollThumbY, scrollbarWidth, scrollThumbHeight, 5, 10);
            }
        }
    }
    
    /**
     * The selected child handles the move first; direction 1 goes up and 2 goes down, with
     * wrap-around allowed. False leaves the move to the caller.
     */
    public final boolean onMove(final int dir, final int repeat)
    {
        if (selected != null && selected.onMove(dir, repeat))
        {
            return true;
        }
        if (dir == 1)
        {
            if (scrollUp(true))
            {
                return true;
            }
        }
        else if (dir == 2)
        {
            if (scrollDown(true))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like onMove for key codes 1 and 2, but never wraps around.
     */
    public final boolean onKey(final int keyCode)
    {
        if (selected != null && selected.onKey(keyCode))
        {
            return true;
        }
        if (keyCode == 1)
        {
            if (scrollUp(false))
            {
                return true;
            }
        }
        else if (keyCode == 2)
        {
            if (scrollDown(false))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * When the selected child declines, key code 5 with a listener reports the selected index
     * through handleEventWithCode; anything else goes to the superclass.
     */
    public final boolean onClick(final int keyCode, final int repeat)
    {
        if (selected != null && selected.onClick(keyCode, repeat))
        {
            return true;
        }
        if (hasListener() && 5 == keyCode)
        {
            final int index = getSelectedIndex();
            if (index != -1)
            {
                listener.handleEventWithCode(this, index);
                return true;
            }
        }
        return super.onClick(keyCode, repeat);
    }

    /**
     * The selected child sees the press first, and childFocused is cleared. If it declines and the
     * press is inside the list, the first other child under the point is selected if opaque, and
     * hitting a non-opaque child ends the search. With dragEnabled the press is consumed and its
     * position and scrollOffset are kept for onDrag.
     */
    public final boolean onPress(final int x, final int y)
    {
        if (selected != null)
        {
            childFocused = false;

            if (selected.onPress(x, y))
            {
                return true;
            }
        }

        final Rect r = new Rect();
        fillBounds(r);
        
        if (Rect.containsPoint(x, y, r))
        {
            final Rect rs = new Rect();
            for (int i = 0; i < children.size(); ++i)
            {
                final Component child = (Component)children.elementAt(i);
                
                // The selected child already saw this press above.
                if (selected == child)
                {
                    continue;
                }
                
                child.fillBounds(rs);
                
                if (Rect.containsPoint(x, y, rs))
                {
                    if (child.isOpaque())
                    {
                        onChildAdded(child);
                        childFocused = true;

                        if (forwardEvents && selected.onPress(x, y))
                        {
                            return true;
                        }
                        break;
                    }
                    break;
                }
            }
            if (dragEnabled)
            {
                pressScrollOffset = scrollOffset;
                pressY = y;
                pressX = x;
                dragged = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Active only after a press recorded by onPress. Moves under 2 pixels on both axes are
     * swallowed; larger ones clear the selection and scroll with the pointer, so dragging up 30
     * pixels from offset 10 gives 40, clamped to 0 and contentHeight - bounds.height. Outside the
     * list, or with no press, the drag goes to the selected child.
     */
    public final boolean onDrag(final int x, final int y)
    {
        if (pressScrollOffset != -1)
        {
            final Rect childBounds = new Rect();
            fillBounds(childBounds);

            if (Rect.containsPoint(x, y, childBounds))
            {
                if (Math.abs(pressX - x) < 2 && Math.abs(pressY - y) < 2)
                {
                    return true;
                }

                dragged = true;
                onChildAdded(null);

                if (contentHeight > bounds.height)
                {
                    scrollOffset = pressScrollOffset - y + pressY;
                    
                    if (scrollOffset < 0)
                    {
                        scrollOffset = 0;
                    }
                    else if (scrollOffset > contentHeight - bounds.height)
                    {
                        scrollOffset = contentHeight - bounds.height;
                    }
                }

                MapCanvas.getInstance().requestRepaint();
                return true;
            }
        }

        return selected != null && selected.onDrag(x, y);
    }

    /**
     * Ends the press. A release after a drag is consumed with no further events; otherwise the
     * listener gets the index of the child under the point, and the selected child gets the
     * release unless this press newly selected it and forwardEvents is off.
     */
    public final boolean onRelease(final int x, final int y)
    {
        pressScrollOffset = -1;

        if (dragged)
        {
            dragged = false;
            return true;
        }

        boolean handled = false;

        if (hasListener())
        {
            final Rect r = new Rect();
            for (int i = 0; i < children.size(); ++i)
            {
                final Component child = (Component)children.elementAt(i);
                child.fillBounds(r);

                if (Rect.containsPoint(x, y, r))
                {
                    listener.handleEventWithCode(this, i);
                    handled = true;
                    break;
                }
            }
        }

        // The selected child's onRelease is evaluated before handled, so it still runs when the
        // listener has already taken the release.
        return (selected != null && (!childFocused || forwardEvents)) && selected.onRelease(x, y) || handled;
    }

    public final boolean isFocusable()
    {
        if (selected != null)
        {
            return selected.isFocusable();
        }
        return false;
    }

    public final boolean isScrollable()
    {
        if (selected != null)
        {
            return selected.isScrollable();
        }
        return false;
    }

    /**
     * The list's own navigation and onChildAdded treat only opaque children as selectable, so this
     * controls whether a nested list can be selected.
     */
    public final boolean isOpaque()
    {
        return enabled;
    }

    public final Component getSelectedItem()
    {
        return selected;
    }

    public final int getSelectedIndex()
    {
        return indexOfChild(selected);
    }

    /**
     * After the first touch, opaque children get at least an eighth of the form width as height,
     * for example 30 pixels on a 240-pixel form; before it there is no minimum. pressScrollOffset
     * starts at -1, so drags before any press are ignored.
     */
    public ListView()
    {
        wrapAround = true;
        selectionColor = Theme.bgPrimary;
        scrollbarWidth = 5;
        enabled = true;
        dragEnabled = true;
        minItemHeight = (MapCanvas.firstTouchDone ? FormManager.instance.size.width / 8 : 0);
        forwardEvents = true;
        autoFit = false;
        scrollbarVisible = true;
        pressScrollOffset = -1;
        dragged = false;
        childFocused = true;
    }

    /**
     * Clamps to the upper bound first and to 0 second, so content shorter than the list ends at
     * offset 0. It then selects the first opaque child that touches the visible box, searching
     * from the top when n is true and from the bottom otherwise, and scrolls a nested list to the
     * same end. Selecting may move scrollOffset again to show the chosen child in full.
     */
    private void scrollTo(int targetOffset, boolean n)
    {
        if (targetOffset > contentHeight - bounds.height)
        {
            targetOffset = contentHeight - bounds.height;
        }

        if (targetOffset < 0)
        {
            targetOffset = 0;
        }

        scrollOffset = targetOffset;
        final Rect listBounds = new Rect();fillBounds( listBounds);
        final Rect itemBounds = new Rect();

        final int step = (n ? 1 : -1);
        int i = (n ? 0 : children.size() - 1);

        while (i < children.size() && i >= 0)
        {
            final Component child = (Component)children.elementAt(i);
            child.fillBounds(itemBounds);
            
            if (Rect.intersects(itemBounds, listBounds) && child.isOpaque())
            {
                onChildAdded(child);
                if (child instanceof ListView)
                {
                    if (n)
                    {
                        ((ListView)child).scrollTo(0, true);
                    }
                    else
                    {
                        ((ListView)child).scrollToBottom();
                    }
                }
                break;
            }
            i += step;
        }
        MapCanvas.getInstance().requestRepaint();
    }

    /**
     * Scrolls to the largest offset and selects the lowest visible opaque child.
     */
    public final void scrollToBottom()
    {
        scrollTo(contentHeight - bounds.height, false);
    }

    private boolean hasListener()
    {
        return listener != null;
    }

    /**
     * Selects the nearest opaque child above the current one that still reaches the visible area;
     * the search stops at the first child lying wholly above it. A nested list chosen this way is
     * scrolled to its bottom. With nothing selected, the lowest opaque child whose top is within
     * view is chosen.
     */
    private boolean scrollUp(final boolean b)
    {
        if (children.size() == 0)
        {
            return false;
        }
        
        final Rect listBounds = new Rect();fillBounds(listBounds);
        final Rect itemBounds = new Rect();
        final int selectedIndex = indexOfChild(selected);

        if (selectedIndex != -1)
        {
            for (int i = selectedIndex - 1; i >= 0; --i)
            {
                final Component child = (Component)children.elementAt(i);
                child.fillBounds(itemBounds);

                if (itemBounds.y + itemBounds.height < listBounds.y)
                {
                    break;
                }
                if (child.isOpaque() && itemBounds.y + itemBounds.height >= listBounds.y)
                {
                    selectIndex(i);
                    if (child instanceof ListView)
                    {
                        ((ListView)child).scrollToBottom();
                    }
                    MapCanvas.getInstance().requestRepaint();
                    return true;
                }
            }
        }
        else
        {
            for (int i = children.size() - 1; i >= 0; --i)
            {
                final Component child = (Component)children.elementAt(i);
                child.fillBounds(itemBounds);
                if (child.isOpaque() && itemBounds.y <= listBounds.y + listBounds.height)
                {
                    selectIndex(i);
                    if (child instanceof ListView)
                    {
                        ((ListView)child).scrollToBottom();
                    }
                    MapCanvas.getInstance().requestRepaint();
                    return true;
                }
            }
        }

        // No child qualified: at the top it wraps only when b and wrapAround are set; otherwise
        // the view rises by pageSize, offset 20 to 5 or 10 to 0, and the topmost visible opaque
        // child is selected.
        if (scrollOffset == 0)
        {
            if (b && children.size() > 0 && wrapAround)
            {
                scrollTo(contentHeight - bounds.height, false);
                return true;
            } 
            return false;
        }
        
        int targetOffset = scrollOffset - pageSize;
        
        if (targetOffset < 0)
        {
            targetOffset = 0;
        }
        
        scrollTo(targetOffset, true);
        return true;
    }

    /**
     * Mirror of scrollUp: it takes the nearest opaque child below that starts above the visible
     * bottom and scrolls a nested list to its top; with nothing selected it takes the first opaque
     * child whose bottom reaches the visible top.
     */
    private boolean scrollDown(final boolean b)
    {
        if (children.size() == 0)
        {
            return false;
        }
        
        final Rect listBounds = new Rect();fillBounds(listBounds);
        final Rect itemBounds = new Rect();
        
        final int selectedIndex = indexOfChild(selected);

        if (selectedIndex != -1)
        {
            for (int i = selectedIndex + 1; i < children.size(); ++i)
            {
                final Component child = (Component)children.elementAt(i);
                child.fillBounds(itemBounds);
                
                if (itemBounds.y > listBounds.y + listBounds.height)
                {
                    break;
                }
                if (child.isOpaque() && itemBounds.y < listBounds.y + listBounds.height)
                {
                    selectIndex(i);
                    if (child instanceof ListView)
                    {
                        ((ListView)child).scrollTo(0, true);
                    }
                    MapCanvas.getInstance().requestRepaint();
                    return true;
                }
            }
        }
        else
        {
            for (int i = 0; i < children.size(); ++i)
            {
                final Component child = (Component)children.elementAt(i);
                child.fillBounds(itemBounds);
                if (child.isOpaque() && itemBounds.y + itemBounds.height >= listBounds.y)
                {
                    selectIndex(i);
                    if (child instanceof ListView)
                    {
                        ((ListView)child).scrollTo(0, true);
                    }
                    MapCanvas.getInstance().requestRepaint();
                    return true;
                }
            }
        }

        // No child qualified: at the largest offset it wraps to 0 only when b and wrapAround are
        // set; otherwise it scrolls down pageSize pixels, capped at the largest offset, and
        // selects from the bottom of the view.
        if (scrollOffset >= contentHeight - bounds.height)
        {
            if (b && children.size() > 0 && wrapAround)
            {
                scrollTo(0, true);
                return true;
            } 
            return false;
        }
        
        int targetOffset = scrollOffset + pageSize;
        
        if (targetOffset > contentHeight - bounds.height)
        {
            targetOffset = contentHeight - bounds.height;
        }
        
        scrollTo(targetOffset, false);
        return true;
    }

    private void notifyListener()
    {
        if (listener != null)
        {
            listener.handleEvent(this);
        }
    }

    /**
     * Width left for children: a 1-pixel margin on each side and, with a scrollbar, its width plus
     * 1 pixel of spacing; a width of 240 with scrollbar 5 gives 240 - 2 - 5 - 1 = 232.
     */
    private int getContentWidth(final boolean shouldSubtractScrollbar)
    {
        int contentWidth = bounds.width;
        contentWidth -= 2;
        
        if (shouldSubtractScrollbar)
        {
            contentWidth -= scrollbarWidth;
            
            if (scrollbarWidth > 0)
            {
                --contentWidth;
            }
        }
        
        return contentWidth;
    }

    /**
     * When the content fits, every child moves down by the unused height, so the items sit at the
     * bottom; a height of 100 and contentHeight 36 move a child at y 1 to 65.
     */
    private void alignContent()
    {
        if (bounds.height >= contentHeight)
        {
            int bottomMargin = bounds.height - contentHeight;
            
            for (int i = 0; i < children.size(); ++i)
            {
                final Component child = (Component)children.elementAt(i);
                
                // Any shift the first child already has below its 1px top margin is subtracted, so
                // repeated calls move the items only by the change in height.
                if (i == 0 && child.getY() > 1)
                {
                    bottomMargin -= child.getY() - 1;
                }
                
                child.setY(child.getY() + bottomMargin);
            }
        }
    }
}
