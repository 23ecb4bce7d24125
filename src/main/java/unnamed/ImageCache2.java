/*
 * Cuts a hotkey icon atlas into named images sized for the current screen class and keeps them in
 * a name-keyed table. The constructor fills the table once. The other methods read or change
 * entries by name, or by position in imageNames.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache2 {
    private Hashtable images = new Hashtable();
    private String[] imageNames = new String[]{
            "hot0", "hot1", "hot2", "hot3", "hot4", "hot5", "hot6", "hot7", "hot8", "hot9", "hot*", "hot#",
            "hotCheck", "hotUnCheck", "hotV", "hotOK", "hotTriangle"
    };

    public ImageCache2() {
        try {
            Image atlas = Image.createImage("/hotkeys.png");
            Rect region;
            // Columns sit side by side at x 0, 10 and 26, so each screen class reads icons of its
            // own width.
            switch (MapCanvas.screenClass) {
                case 1:
                    region = new Rect(0, 0, 10, 160);
                    break;
                case 2:
                    region = new Rect(10, 0, 16, 192);
                    break;
                default:
                    region = new Rect(26, 0, 19, 240);
            }

            // The atlas column holds 16 equally sized cells
            int cellW = region.width;
            // A sixteenth of the column height, e.g. 240 >> 4 gives 15-pixel cells and 160 gives
            // 10.
            int cellH = region.height >> 4;
            // The last name comes from its own file below, so only the first 16 names map to the
            // 16 atlas cells.
            int count = this.imageNames.length - 1;

            for (int i = 0; i < count; i++) {
                Image cell = Image.createImage(atlas, region.x, i * cellH, cellW, cellH, 0);
                this.putImage(cell, this.imageNames[i]);
            }

            // A missing triangle file leaves only that entry absent; a failed atlas load skips
            // this too, and every lookup then returns null.
            try {
                Image triangle = Image.createImage("/triangle.png");
                this.putImage(triangle, this.imageNames[16]);
            } catch (IOException e) {
            }
        } catch (IOException e) {
        }

    }

    public final void putImage(Image img, String name) {
        if (this.images.containsKey(name)) {
            this.images.remove(name);
        }

        this.images.put(name, img);
    }

    public final Image getImage(String name) {
        return (Image) this.images.get(name);
    }

    /**
     * index must be 0..16, otherwise the array access throws.
     */
    public final Image getImageAt(int index) {
        String key = this.imageNames[index];
        return (Image) this.images.get(key);
    }

    public final void removeImage(String name) {
        this.images.remove(name);
    }
}
