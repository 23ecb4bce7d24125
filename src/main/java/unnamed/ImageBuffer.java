package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Fixed 128×128 ARGB tile buffer; 16384 = 128 × 128 pixels.
 */
public final class ImageBuffer {
   public PixelBuffer buffer;

   public final void ensureBuffer() {
      // When a buffer exists but its pixels are null, the new array is attached to it.
      if (this.buffer == null || this.buffer.pixels == null) {
         int[] pixels = new int[16384];
         if (this.buffer == null) {
            this.buffer = new PixelBuffer(pixels);
         } else {
            this.buffer.pixels = pixels;
         }

      }
   }

   public final void loadFrom(Image image) {
      this.ensureBuffer();
      image.getRGB(this.buffer.pixels, 0, 128, 0, 0, 128, 128);
   }

   /**
    * A line of the given width from (x1, y1) to (x2, y2), in the pen colour.
    */
   public final void fillRectAlpha(int x1, int y1, int x2, int y2, float width) {
      this.buffer.fillRectAlpha(x1, y1, x2, y2, width);
   }

   public final void fillRect(int x, int y, int w, int h) {
      this.buffer.fillRect(x, y, w, h);
   }

   /**
    * Sets the pen: an RGB colour and how it lies over the tile (see PixelBuffer).
    */
   public final void setPixel(int color, int mode) {
      this.buffer.setPixel(color, mode);
   }

   /**
    * After an OutOfMemoryError the buffer is released and creation retried once; a second failure
    * returns null after the global handler runs.
    */
   public final Image toImage() {
      Image image = null;

      try {
         image = Image.createRGBImage(this.buffer.getPixels(), 128, 128, false);
      } catch (OutOfMemoryError e) {
         this.buffer.release();

         try {
            image = Image.createRGBImage(this.buffer.getPixels(), 128, 128, false);
         } catch (OutOfMemoryError e1) {
            AppConfig.freeMemory();
         }
      }

      return image;
   }
}
