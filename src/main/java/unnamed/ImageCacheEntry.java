package unnamed;

import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Image;

/**
 * One tile in the tile store (ImageCache3): zoom holds the zoom, tileX the tile x, tileY the
 * tile y and layer the map layer. data keeps the tile bytes as loaded; image is decoded from
 * them on demand, and usedSize tells which slot kind the decoded image belongs to (0 = none).
 */
public final class ImageCacheEntry {
    public int zoom;
    public int tileX;
    public int tileY;
    public int layer;
    public Image image;
    public byte[] data;
    public int usedSize;
    public int slotIndex;
    public int spare;
    public long lastUsed;
    public WeakReference reference;
    ObjectCache owner;

    /**
     * Decodes data into image for the entry's slot kind. A failed decode leaves image null and
     * usedSize 0, so a later lookup tries again.
     */
    public final Image getImage() {
        // Decodes when there is no image or the image belongs to another slot kind; without data
        // or a downloader the current image is returned as it is.
        if ((this.image == null || this.usedSize != this.slotIndex) && this.data != null && TileDownloader.instance != null) {
            Image decoded = TileDownloader.instance.tileStore.createImage(this.data, this.slotIndex);
            if (decoded != null) {
                // A composed image (tile + overlays, usedSize other than slotIndex) is replaced by
                // the plain tile again; only an entry that had no image counts as newly valid.
                if (this.owner != null && this.image == null) {
                    // Counted only on the change from no image, so a re-decode does not count
                    // twice.
                    this.owner.validCount += 1;
                }
                this.image = decoded;
                this.usedSize = this.slotIndex;
            }
        }
        return this.image;
    }

    /**
     * Drops the decoded image; the data stays, so the image can be decoded again.
     */
    public final void release() {
        this.image = null;
        // usedSize 0 no longer matches slotIndex, so the next getImage decodes again.
        this.usedSize = 0;
    }
}
