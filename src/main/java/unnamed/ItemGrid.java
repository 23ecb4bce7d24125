/*
 * Shows images in a grid of equal cells sized to the largest image plus padding, with one selected
 * index that keys and taps move. The constructor loads the images and fixes the cell size.
 * onDestroy must run once the bounds width is known: it picks the column count, sets the height
 * and stores each item's x and y. onRelease and paint both read those positions. Selection changes
 * ask MapCanvas for a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid extends Component {

    /**
     * Lets selectPrevious and selectNext wrap from one end to the other. Nothing here sets it to
     * false.
     */
    private boolean wrapAround = true;
    private int rowCount;
    private int columnCount;
    private int itemWidth;
    private int itemHeight;
    private int padding;
    public int selectedIndex;
    /**
     * Only the image, x and y fields of these holders are used here.
     */
    private ResponseParser[] items;

    public ItemGrid(String[] labels) {
        int n = labels.length;
        items = new ResponseParser[n];
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < n; i++) {
            items[i] = new ResponseParser('\0');
            items[i].image = ImageCache.instance.getImage(labels[i]);
            int width;
            if ((width = items[i].image.getWidth()) > maxWidth) {
                maxWidth = width;
            }
            int height;
            if ((height = items[i].image.getHeight()) > maxHeight) {
                maxHeight = height;
            }
        }
        // Padding is half the line height, e.g. 20 px lines give 10 px. With a largest image of
        // 32x24 that makes 52x44 cells.
        padding = ImageCache.lineHeight() >> 1;
        itemWidth = maxWidth + (padding << 1);
        itemHeight = maxHeight + (padding << 1);
    }

    public final int preferredHeight() {
        // Height of a single row; onDestroy later sets the real height.
        return itemHeight;
    }

    public final int preferredWidth() {
        // Width needed if all items sit on one row.
        return items.length * itemWidth;
    }

    public final void onDestroy() {
        int screenWidth = bounds.width;
        // There is at least one column even when the width is smaller than a cell. For example,
        // 240 px with 52 px cells gives 4 columns.
        int column = Math.max(1, screenWidth / itemWidth);
        int n = items.length;
        int row;
        // When more columns fit than there are items, the grid collapses to one row of n columns.
        if (column > n) {
            row = 1;
            column = n;
        } else if (column < n) {
            // With 5 items and 2 columns, this gives (5 + 1) / 2 = 3 rows.
            row = (n + column - 1) / column;
        } else {
            row = 1;
        }
        setHeight(row * itemHeight);
        columnCount = column;
        rowCount = row;
        // Leftover width is spread over the gaps between columns. With 32 px spare and 4 columns,
        // columns shift by 10, 21 and 32 px, so the last cell ends exactly at 240. A single column
        // is centred instead.
        int spare = screenWidth - column * itemWidth;
        int index = 0;
        for (int r = 0; r < row; r++) {
            for (int col = 0; col < column; col++) {
                // Stored x and y point at the image, which already sits inside the padding.
                items[index].x = column > 1 ? col * itemWidth + padding + col * spare / (column - 1) : padding + spare / 2;
                items[index].y = r * itemHeight + padding;
                // Stops after the last item so a partly filled last row is not overrun.
                if (++index >= n) {
                    return;
                }
            }
        }
    }

    public final boolean isOpaque() {
        // Reports opaque because paint fills its whole area with white.
        return true;
    }

    /**
     * Selects the item whose cell contains the release point. It steps back from the item's stored
     * x/y by the padding to get the cell origin, relative to this component's bounds.
     */
    public final boolean onRelease(int x, int y) {
        Rect bounds = new Rect();
        fillBounds(bounds);
        if (Rect.containsPoint(x, y, bounds)) {
            int n = items.length;
            for (int i = 0; i < n; i++) {
                if (Rect.containsPoint(x, y, new Rect(
                        bounds.x + items[i].x - padding,
                        bounds.y + items[i].y - padding,
                        itemWidth, itemHeight))) {
                    selectedIndex = i;
                    MapCanvas.getInstance().requestRepaint();
                    return true;
                }
            }
        }
        // Returns false for taps outside the grid or in the gaps between cells.
        return false;
    }

    public final boolean onKey(int keyCode) {
        // Key codes 3 and 4 step through items in order, wrapping at the ends. Other keys fall
        // through to Component.
        if (keyCode == 3) {
            selectPrevious();
            return true;
        }
        if (keyCode == 4) {
            selectNext();
            return true;
        }
        return super.onKey(keyCode);
    }

    public final boolean onClick(int keyCode, int hAlign) {
        if (keyCode == 3) {
            selectPrevious();
        } else if (keyCode == 4) {
            selectNext();
        } else if (keyCode == 1) {
            // move one row up
            if (rowCount > 1) {
                // A move above the first row is tried and then undone.
                selectedIndex -= columnCount;
                if (selectedIndex >= 0) {
                    MapCanvas.getInstance().requestRepaint();
                } else {
                    selectedIndex += columnCount;
                }
            }
        } else if (keyCode == 2) {
            // move one row down
            if (rowCount > 1) {
                // With 5 items in 2 columns, moving down from index 3 gives 5, which is out of
                // range, so the index returns to 3.
                selectedIndex += columnCount;
                if (selectedIndex < items.length) {
                    MapCanvas.getInstance().requestRepaint();
                } else {
                    selectedIndex -= columnCount;
                }
            }
        }
        // Every key is reported as handled, even one that changes nothing.
        return true;
    }

    private void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
            MapCanvas.getInstance().requestRepaint();
        } else if (wrapAround) {
            // Stepping back from the first item wraps to the last.
            selectedIndex = items.length - 1;
            MapCanvas.getInstance().requestRepaint();
        }
    }

    private void selectNext() {
        if (selectedIndex < items.length - 1) {
            selectedIndex++;
            MapCanvas.getInstance().requestRepaint();
        } else if (wrapAround) {
            selectedIndex = 0;
            MapCanvas.getInstance().requestRepaint();
        }
    }

    public final void paint(Graphics g, boolean focused, int parentX, int parentY, Rect clipRect) {
        // The clip is set to the given rectangle and is not restored here.
        g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        g.setColor(0xFFFFFF);
        g.fillRect(parentX, parentY, bounds.width, bounds.height);
        int n = items.length;
        for (int i = 0; i < n; i++) {
            if (selectedIndex == i) {
                // The selected cell gets a frame three pixels thick in Theme.bgPrimary, drawn as
                // three nested rectangles starting one pixel inside the cell edge.
                g.setColor(Theme.bgPrimary);
                int left = parentX + items[i].x - padding + 1;
                int top = parentY + items[i].y - padding + 1;
                g.drawRect(left, top, itemWidth - 3, itemHeight - 3);
                g.drawRect(left + 1, top + 1, itemWidth - 5, itemHeight - 5);
                g.drawRect(left + 2, top + 2, itemWidth - 7, itemHeight - 7);
            }
            // Anchor 0 places the image's top-left corner at the point, since MIDP treats 0 as
            // TOP|LEFT.
            g.drawImage(items[i].image, parentX + items[i].x, parentY + items[i].y, 0);
        }
    }
}
