/*
 * Holds a fixed grid of map tiles, placing each tile by its coordinates taken modulo the grid
 * size, so distant tiles share a cell. Each cell stores the image, a flags byte, a presence mark
 * and a packed key of the tile's real coordinates and zoom, which callers can compare through
 * getKey to tell which tile the cell holds. Negative coordinates are never stored.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TileStatusMap {
  public final int width, height;

  public Image[][] tiles = null;
  public boolean[][] present = null;
  public long[][] keys;
  public byte[][] flags;

  public TileStatusMap(int width, int height) {
    this.width = width;
    this.height = height;
    tiles = new Image[width][height];
    keys = new long[width][height];
    flags = new byte[width][height];
    present = new boolean[width][height];
  }

  public final void clear() {
    int i, j;
    for (i = 0; i < width; i++) {
      for (j = 0; j < height; j++) {
        tiles[i][j] = null;
        present[i][j] = false;
        keys[i][j] = 0;
        flags[i][j] = 0;
      }
    }
  }

  public final long getKey(int x, int y) {
    if (x < 0 || y < 0)
      return 0;
    x %= width;
    y %= height;
    return keys[x][y];
  }

  /**
   * Packs x above bit 35, y in 29 bits from bit 6 and zoom in the low 6 bits; packKey(1, 2, 3) is
   * 2^35 + 128 + 3 = 34359738499.
   */
  public static long packKey(int xtile, int ytile, int zoomlevel) {
    return ((long) xtile << 35) |
        ((ytile & 0x1FFFFFFFL) << 6) |
        (zoomlevel & 0x3fL);
  }

  public final int getFlags(int x, int y) {
    if (x < 0 || y < 0)
      return 0;
    x %= width;
    y %= height;
    return flags[x][y];
  }

  public final void setTile(int x, int y, int r, Image tile, byte flags) {
    setTile(x, y, r, tile, flags, false);
  }

  public final void setTile(int x, int y, int r, Image tile, byte flags,
      boolean useCellId) {
    if (x < 0 || y < 0)
      return;
    int col = x % width;
    int row = y % height;

    // The tile goes through the cell tracker's mask only when location is enabled and ready,
    // tracks are hidden, the caller asks for it and the tile is not the empty tile; a null mask
    // result keeps the original tile.
    if (CellLocationTracker.locationEnabled && CellLocationTracker.cellReady &&
        !TrackLayer.showTracks && useCellId && tile != Images.emptyTile) {
      Image masked = CellLocationTracker.getInstance().maskImage(tile,
          x, y);
      if (masked != null) {
        tile = masked;
      }
    }

    tiles[col][row] = tile;
    this.flags[col][row] = flags;
    keys[col][row] = packKey(x, y, r);
    present[col][row] = true;
  }

  public final Image getTile(int x, int y) {
    Image r;

    // Negative coordinates give the fallback tile, and an unset cell gives the empty tile.
    if (x < 0 || y < 0) {
      return Images.fallbackTile;
    }
    x %= width;
    y %= height;

    r = tiles[x][y];
    if (r == null) {
      r = Images.emptyTile;
    }

    return r;
  }
}
