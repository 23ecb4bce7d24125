/*
 * Plain record of one smiley image's bytes, size, path and name.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class SmileyData {
    int width;
    byte[] imageBytes;
    String path;
    int height;
    Image image;
    String name;
    boolean animated;
    static boolean cached = false;
}
