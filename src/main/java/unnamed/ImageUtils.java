/*
 * Static helpers for LCDUI images. They decode bytes with one retry after out-of-memory, read and
 * rewrite ARGB pixel arrays (alpha, colour key, solid fill, crop, overlay) and lighten colours.
 * Several helpers first call a lazy, cached probe of whether the device honours alpha. Most
 * helpers catch exceptions and return null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils {
    /**
     * Probe cache: alphaSupported is valid only once alphaChecked is true.
     */
    private static boolean alphaChecked = false;
    private static boolean alphaSupported;

    public static Image loadImage(byte[] data) {
        // Identity check, not content equality: only the exact fallbackBytes array maps to the
        // shared fallbackTile.
        if (data == Images.fallbackBytes) {
            return Images.fallbackTile;
        }
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        }
        catch (OutOfMemoryError e) {
            System.gc();
            try { Thread.sleep(200L); } catch (Exception ex) {}
            try {
                return Image.createImage(data, 0, data.length);
            }
            catch (OutOfMemoryError e2) {
                AppConfig.freeMemory();
                return null;
            }
            catch (Exception | Error e2) {
                return null;
            }
        }
        catch (Exception e) {
            return null;
        }
    }

    public static int[] getPixels(Image image) {
        try {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = new int[w * h];
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            // With alpha support, every fully transparent pixel becomes -1 (all bits set), so
            // callers never see zero-alpha values.
            if (checkAlphaSupport()) {
                int len = pixels.length;
                for (int i = 0; i < len; ++i) {
                    if ((pixels[i] & 0xFF000000) == 0) {
                        pixels[i] = -1;
                    }
                }
            }
            return pixels;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static Image applyColorKey(Image image, int bgColor) {
        try {
            // Without alpha support, the non-key pixels get -1 instead of bgColor.
            if (!checkAlphaSupport()) {
                bgColor = -1;
            }
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = new int[w * h];
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            int len = pixels.length;
            for (int i = 0; i < len; ++i) {
                // Pixels exactly equal to -16777216 become 0xFFFFFF, which has a zero alpha byte;
                // every other pixel becomes bgColor.
                if (pixels[i] == -16777216) {
                    pixels[i] = 0xFFFFFF;
                } else {
                    pixels[i] = bgColor;
                }
            }
            return Image.createRGBImage(pixels, w, h, true);
        }
        catch (Exception e) {
            return null;
        }
    }

    public static Image setAlpha(Image image, int alpha) {
        return applyAlpha(image, alpha);
    }

    public static Image createSolidImage(int w, int h, int alpha, int color) {
        // Returns null when alpha is unsupported, so callers must handle a missing image.
        if (!checkAlphaSupport()) {
            return null;
        }
        try {
            // The colour must fit in 24 bits; higher bits would be ORed into the alpha byte. For
            // example, alpha 128 with 0x0000FF gives 0x800000FF.
            int argb = (alpha << 24) | color;
            int[] pixels = new int[w * h];
            int len = pixels.length;
            for (int i = 0; i < len; ++i) {
                pixels[i] = argb;
            }
            return Image.createRGBImage(pixels, w, h, true);
        }
        catch (Exception e) {
            return null;
        }
    }

    private static Image applyAlpha(Image image, int alpha) {
        try {
            // Values up to 255 are shifted into the top byte (128 becomes 0x80000000); larger
            // values are taken as already shifted.
            if (alpha <= 255) {
                alpha <<= 24;
            }
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = new int[w * h];
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            int len = pixels.length;
            for (int i = 0; i < len; ++i) {
                // Fully transparent pixels stay transparent; the others keep their RGB and take
                // the new alpha.
                if ((pixels[i] & 0xFF000000) != 0) {
                    pixels[i] = (pixels[i] & 0xFFFFFF) | alpha;
                }
            }
            return Image.createRGBImage(pixels, w, h, true);
        }
        catch (Exception e) {
            return null;
        }
    }

    public static Image composeImage(Image image, int[] bounds1, int[] bounds2) {
        int[] pixels1 = ImageUtils.getRegionPixels(image, bounds1);
        int[] pixels2 = ImageUtils.getRegionPixels(image, bounds2);
        // Regions are {x, y, width, height}. The second region is centred horizontally in the
        // first, e.g. widths 20 and 10 give offset 5, and it is always placed 5 rows down.
        int offset = (bounds1[2] - bounds2[2]) >> 1;
        int[] result = ImageUtils.overlayPixels(pixels1, bounds1[2], pixels2, offset, 5, bounds2[2], bounds2[3]);
        return Image.createRGBImage(result, bounds1[2], bounds1[3], true);
    }

    public static int[] overlayPixels(int[] target, int targetW, int[] source, int offX, int offY, int srcW, int srcH) {
        // x is the 1-based column of index i, and only columns offX+1 to offX+srcW copy source
        // pixels. For targetW 4, offX 1, offY 0 and srcW 2, srcH 2, end is 7 and indices 1, 2, 5
        // and 6 are written. Zero source pixels leave the target unchanged.
        int end = offX + srcW + (offY + srcH - 1) * targetW;
        int x = offX + 1;
        int si = 0;
        for (int i = offX + offY * targetW; i < end; ++i) {
            if (x > offX && x <= offX + srcW) {
                if (source[si] != 0) {
                    target[i] = source[si];
                }
                ++si;
            }
            if (++x > targetW) {
                x = 1;
            }
        }
        return target;
    }

    private static int mapChannel(int c) {
        // Maps 0..255 onto 127..254 (0 gives 127, 255 gives 254), lightening each channel.
        return ((c & 0xFE) >> 1) + 127;
    }

    public static int mapColor(int c) {
        // Alpha is dropped and each RGB channel is lightened independently.
        return (mapChannel((c >> 16) & 0xFF) << 16)
                + (mapChannel((c >> 8) & 0xFF) << 8)
                + mapChannel(c & 0xFF);
    }

    private static boolean checkAlphaSupport() {
        // Runs once. It draws a white pixel, draws the fixed ARGB value over it with alpha
        // processing, reads the pixel back, and counts alpha as supported only when the red
        // channel is between 53 and 73.
        if (!alphaChecked) {
            Image img = Image.createImage(1, 1);
            Graphics g = img.getGraphics();
            g.setColor(0xFFFFFF);
            g.drawLine(0, 0, 0, 0);
            int[] px = new int[]{-1090519040};
            g.drawRGB(px, 0, 1, 0, 0, 1, 1, true);
            img.getRGB(px, 0, 1, 0, 0, 1, 1);
            int r = px[0] & 0xFF;
            alphaSupported = (r >= 53 && r <= 73);
            alphaChecked = true;
        }
        return alphaSupported;
    }

    public static Image cropImage(Image image, int[] region) {
        int[] pixels = ImageUtils.getRegionPixels(image, region);
        return Image.createRGBImage(pixels, region[2], region[3], true);
    }

    public static int[] getRegionPixels(Image image, int[] region) {
        // Region is {x, y, width, height}; the array is packed with scan length equal to the
        // region width.
        int[] pixels = new int[region[2] * region[3]];
        image.getRGB(pixels, 0, region[2], region[0], region[1], region[2], region[3]);
        return pixels;
    }
}
