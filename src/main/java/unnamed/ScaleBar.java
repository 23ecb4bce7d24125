/*
 * Draws the map scale line as a region of a bundled image, picked by screen class, with a distance
 * label above it. updateDistance turns the zoom and position into the label text and its x
 * position. Within the configured zoom range, paint draws the bar, a lazily built background strip
 * and the text. The text and both images are static, so every instance shares them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScaleBar {

    private static String distanceText = "";
    private static Image scaleImage = null;
    private Rect scaleRegion;
    private int textX;
    private int textWidth;

    private static Image labelImage = null;
    private boolean labelDirty;

    /**
     * If the image fails to load the constructor returns early, leaving scaleRegion null and
     * labelDirty false; getHeight then reports 0 while scaleImage is null.
     */
    ScaleBar() {
        try {
            scaleImage = Image.createImage("/scale.png");
            switch (MapCanvas.screenClass) {
                case 1:
                    scaleRegion = new Rect(0, 0, 30, 4);
                    break;
                case 2:
                    scaleRegion = new Rect(0, 4, 42, 6);
                    break;
                default:
                    scaleRegion = new Rect(0, 10, 52, 7);
            }
            labelDirty = true;
        } catch (IOException e) {
            return;
        }
    }

    public final void updateDistance(int zoom, long worldX, int worldY) {
        double distance = Mercator.segmentArea(scaleRegion.width << zoom, (worldX + (worldY >> 1)) << zoom);
        StringBuffer label = new StringBuffer();
        // Formats by magnitude with truncation: 347 m gives 340м, 4567 m gives 4,5км, 45678 m
        // gives 45км, and 234567 m gives 23 plus a literal 0, which makes 230км.
        if (distance < 1000.0) {
            int rounded = 10 * (int) (distance / 10.0);
            label.append(rounded).append("м");
        } else if (distance < 10000.0) {
            label.append((int) (distance / 1000.0)).append(",");
            label.append((int) (distance % 1000.0 / 100.0)).append("км");
        } else if (distance < 100000.0) {
            label.append((int) (distance / 1000.0)).append("км");
        } else {
            label.append((int) (distance / 10000.0)).append("0").append("км");
        }
        distanceText = label.toString();
        textWidth = ImageCache.stringWidth(distanceText);
        // Centres the text under the bar: with view width 240, bar width 52 and text width 30,
        // textX = 240 - 30 - 11 - 1 = 198, so the bar, starting at 187, and the text both have
        // their centre at 213.
        textX = Images.getInstance().viewWidth - textWidth - (scaleRegion.width - textWidth >> 1) - 1;
    }

    public final int getHeight() {
        if (scaleImage != null) {
            return scaleRegion.height + (labelImage != null ? labelImage.getHeight() : 0);
        }
        return 0;
    }

    public final void paint(Graphics g, int zoom) {
        // Nothing is drawn outside the zoom range set in StartupConfig.
        if (zoom < StartupConfig.scalelineMinZoom || zoom > StartupConfig.scalelineMaxZoom) {
            return;
        }

        int barX = Images.getInstance().viewWidth - scaleRegion.width - 1;
        int barY = FormManager.instance.size.height - SoftKeyController.barHeight - 1;
        g.drawRegion(scaleImage, scaleRegion.x, scaleRegion.y,
                scaleRegion.width, scaleRegion.height, Sprite.TRANS_NONE, barX, barY, 36);

        int labelY = barY - scaleRegion.height - ImageCache.lineHeight();
        int bgX = textX - 2;

        // The background strip is built once, wide enough for 999км plus 4 px; if building it
        // fails it stays null and only the text is drawn. Only textWidth + 4 of it is drawn,
        // starting 2 px left of the text.
        if (labelDirty) {
            try {
                labelImage = Image.createImage(ImageCache.stringWidth("999км") + 4, ImageCache.lineHeight());
                labelImage = ImageUtils.applyColorKey(labelImage, -855638017);
            } catch (Exception e) {
            }
            labelDirty = false;
        }

        if (labelImage != null) {
            g.drawRegion(labelImage, 0, 0, textWidth + 4, labelImage.getHeight(), Sprite.TRANS_NONE, bgX, labelY, Graphics.TOP | Graphics.LEFT);
        }

        ImageCache.drawText(g, distanceText, textX, labelY);
    }

}
