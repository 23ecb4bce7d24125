package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Draws into the 128x128 ARGB pixels of a map tile (ImageBuffer): the jam lines and their arrows,
 * the route, its markers and the accuracy circle are burnt into a copy of the tile. Everything is
 * drawn with one pen, set by setPixel(colour, mode): mode 0 paints the colour, mode 1 mixes it
 * half and half with the tile, mode 2 lays a quarter of it over the tile. Whatever falls outside
 * the tile is clipped.
 */
public final class PixelBuffer {
    /**
     * Tiles are 128 pixels square, so the pixel of (x, y) is at (y << 7) + x.
     */
    private static final int SIZE = 128;

    int[] pixels;
    private int penColor;
    private int penMode;
    /** Leftmost and rightmost x of every row of the polygon being filled. */
    private int[] spanLeft;
    private int[] spanRight;

    public PixelBuffer(int[] pixels) {
        this.pixels = pixels;
    }

    public final int[] getPixels() {
        return pixels;
    }

    /**
     * Frees the work arrays of the polygon fill; they are made again when next needed.
     */
    public final void release() {
        spanLeft = null;
        spanRight = null;
    }

    /**
     * Back to the default pen (opaque black) before a new overlay is drawn.
     */
    public final void reset() {
        penColor = 0;
        penMode = 0;
    }

    public final void setPixel(int color, int mode) {
        // The alpha byte is dropped, so mode 0 always paints an opaque pixel.
        penColor = color & 0xFFFFFF;
        penMode = mode;
    }

    private void plot(int x, int y) {
        if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) {
            return;
        }
        // y * 128 + x. For example, (3, 2) is pixel 259.
        int i = (y << 7) + x;
        switch (penMode) {
            case 1:
                // A weight of 128 out of 256 is half and half. Mode 2 uses 64, a quarter.
                pixels[i] = mix(pixels[i], penColor, 128);
                break;
            case 2:
                pixels[i] = mix(pixels[i], penColor, 64);
                break;
            default:
                pixels[i] = 0xFF000000 | penColor;
        }
    }

    /**
     * Lays color over the pixel with the weight alpha (0..256).
     */
    private static int mix(int pixel, int color, int alpha) {
        // For example, a tile red of 200 under a pen red of 100 at weight 128 gives (200*128 +
        // 100*128) >> 8 = 150. The result is always opaque.
        int keep = 256 - alpha;
        int r = (((pixel >> 16) & 0xFF) * keep + ((color >> 16) & 0xFF) * alpha) >> 8;
        int g = (((pixel >> 8) & 0xFF) * keep + ((color >> 8) & 0xFF) * alpha) >> 8;
        int b = ((pixel & 0xFF) * keep + (color & 0xFF) * alpha) >> 8;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private void fillSpan(int y, int x1, int x2) {
        if (y < 0 || y >= SIZE) {
            return;
        }
        if (x1 < 0) {
            x1 = 0;
        }
        if (x2 >= SIZE) {
            x2 = SIZE - 1;
        }
        for (int x = x1; x <= x2; x++) {
            plot(x, y);
        }
    }

    /**
     * A filled w x h square centred on (x, y), the joint at a vertex of a line.
     */
    public final void fillRect(int x, int y, int w, int h) {
        // The square starts w >> 1 left of x, so for an even w it reaches one pixel further right:
        // w = 4 at x = 10 covers 8..11.
        int left = x - (w >> 1);
        int top = y - (h >> 1);
        for (int row = top; row < top + h; row++) {
            fillSpan(row, left, left + w - 1);
        }
    }

    /**
     * A line of the given width from (x1, y1) to (x2, y2).
     */
    public final void fillRectAlpha(int x1, int y1, int x2, int y2, float width) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        // A segment of length zero has no direction, so only its joint square is drawn.
        if (length == 0) {
            int w = GeometryUtils.widthToPixels(width);
            fillRect(x1, y1, w, w);
            return;
        }
        // Half the width across the line.
        double nx = -dy / length * width / 2;
        double ny = dx / length * width / 2;
        fillQuad(x1 + nx, y1 + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny, x1 - nx, y1 - ny);
    }

    public final void fillCircle(int cx, int cy, int r) {
        for (int dy = -r; dy <= r; dy++) {
            // Because |dy| <= r, the root is never of a negative number. For example, r = 5 and dy
            // = 3 give a half width of 4.
            int half = (int) Math.sqrt((double) (r * r - dy * dy));
            fillSpan(cy + dy, cx - half, cx + half);
        }
    }

    /**
     * The arrows of a jam line: dashes of StyleLine.dash pixels, each ending in an arrow head, with
     * StyleLine.space pixels between them, from (x1, y1) towards (x2, y2). phase is how far into
     * the dash-and-space pattern the segment starts; the phase at its end is returned, so the
     * pattern runs on into the next segment.
     */
    public final float drawDashed(int x1, int y1, int x2, int y2, StyleLine style, float phase) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        int period = style.dash + style.space;
        // An empty segment, or a pattern with no length, draws nothing and passes the phase on
        // unchanged.
        if (length == 0 || period <= 0) {
            return phase;
        }
        double ux = dx / length;
        double uy = dy / length;
        // Distance along the segment where the current pattern period began (may be negative).
        double start = -phase;
        while (start < length) {
            double from = Math.max(start, 0);
            double to = Math.min(start + style.dash, length);
            if (to > from) {
                int fx = (int) (x1 + ux * from);
                int fy = (int) (y1 + uy * from);
                int tx = (int) (x1 + ux * to);
                int ty = (int) (y1 + uy * to);
                // This holds only when the dash ends inside this segment. A dash cut off by the
                // segment's end is drawn without a head, and its rest starts the next segment at a
                // negative start.
                if (to == start + style.dash) {
                    // The dash ends here: its last arrowLength pixels are the head.
                    double shaft = Math.max(from, to - style.arrowLength);
                    int sx = (int) (x1 + ux * shaft);
                    int sy = (int) (y1 + uy * shaft);
                    if (shaft > from) {
                        fillRectAlpha(fx, fy, sx, sy, style.thickness);
                    }
                    double hx = -uy * style.arrowHeight / 2;
                    double hy = ux * style.arrowHeight / 2;
                    // The quad's two middle corners are both the tip, so the head is a triangle
                    // with base arrowHeight.
                    fillQuad(sx + hx, sy + hy, tx, ty, tx, ty, sx - hx, sy - hy);
                } else {
                    fillRectAlpha(fx, fy, tx, ty, style.thickness);
                }
            }
            start += period;
        }
        // For example, phase 3, length 20 and period 10 give 3 for the next segment.
        return (float) ((phase + length) % period);
    }

    /**
     * Copies w x h ARGB pixels with their top-left corner at (x, y), laying each over the tile by
     * its alpha.
     */
    public final void drawPixels(int[] argb, int x, int y, int w, int h) {
        for (int row = 0; row < h; row++) {
            int ty = y + row;
            if (ty < 0 || ty >= SIZE) {
                continue;
            }
            for (int col = 0; col < w; col++) {
                int tx = x + col;
                if (tx < 0 || tx >= SIZE) {
                    continue;
                }
                int p = argb[row * w + col];
                int alpha = (p >>> 24) & 0xFF;
                int i = (ty << 7) + tx;
                if (alpha == 0xFF) {
                    pixels[i] = p;
                } else if (alpha != 0) {
                    // alpha + 1 turns 1..254 into weights 2..255, so 0xFE almost covers the tile.
                    // Fully transparent pixels leave the tile as it is.
                    pixels[i] = mix(pixels[i], p, alpha + 1);
                }
            }
        }
    }

    public final void drawImage(Image image, int x, int y) {
        drawPixels(ImageUtils.getPixels(image), x, y, image.getWidth(), image.getHeight());
    }

    /**
     * Fills the convex quadrilateral with the corners given in order.
     */
    private void fillQuad(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
        // The span arrays are made once and reused by every fill until release() frees them.
        if (spanLeft == null) {
            spanLeft = new int[SIZE];
            spanRight = new int[SIZE];
        }
        // Every row starts empty (left above right), so rows no edge touches are skipped below.
        for (int i = 0; i < SIZE; i++) {
            spanLeft[i] = Integer.MAX_VALUE;
            spanRight[i] = Integer.MIN_VALUE;
        }
        edge(ax, ay, bx, by);
        edge(bx, by, cx, cy);
        edge(cx, cy, dx, dy);
        edge(dx, dy, ax, ay);
        for (int y = 0; y < SIZE; y++) {
            // Each row's span may still reach past the tile; fillSpan clips it.
            if (spanLeft[y] <= spanRight[y]) {
                fillSpan(y, spanLeft[y], spanRight[y]);
            }
        }
    }

    /**
     * Widens the spans of the rows the edge crosses to take in its x there.
     */
    private void edge(double x1, double y1, double x2, double y2) {
        // The edge is walked top-down, so y1 <= y2 from here on.
        if (y1 > y2) {
            double t = x1;
            x1 = x2;
            x2 = t;
            t = y1;
            y1 = y2;
            y2 = t;
        }
        // Ends are rounded to the nearest row, so an edge from y = 2.4 to 5.6 covers rows 2..6.
        int top = (int) Math.floor(y1 + 0.5);
        int bottom = (int) Math.floor(y2 + 0.5);
        // Rows above the tile are skipped and the walk stops at its bottom, so widen never indexes
        // outside the arrays.
        for (int y = Math.max(top, 0); y <= bottom && y < SIZE; y++) {
            double x = y2 == y1 ? x1 : x1 + (x2 - x1) * (y - y1) / (y2 - y1);
            // A flat edge has no slope to interpolate, so both of its ends widen the row.
            if (y2 == y1) {
                widen(y, (int) Math.floor(Math.min(x1, x2) + 0.5));
                widen(y, (int) Math.floor(Math.max(x1, x2) + 0.5));
            } else {
                // Rounding can take in a row just outside the edge's y range. x is held at the
                // nearer end there so that it does not run past the corner.
                if (y < y1) {
                    x = x1;
                } else if (y > y2) {
                    x = x2;
                }
                widen(y, (int) Math.floor(x + 0.5));
            }
        }
    }

    private void widen(int y, int x) {
        if (x < spanLeft[y]) {
            spanLeft[y] = x;
        }
        if (x > spanRight[y]) {
            spanRight[y] = x;
        }
    }
}
