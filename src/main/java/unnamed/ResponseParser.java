package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One cell of an ItemGrid: the image it shows and the top-left corner of that image inside the
 * grid. key is the character the cell stands for ('\0' for none).
 */
final class ResponseParser {
    Image image;
    int x;
    int y;
    /**
     * A cell keeps its character; only its image and position are set later.
     */
    final char key;

    ResponseParser(char key) {
        this.key = key;
    }
}
