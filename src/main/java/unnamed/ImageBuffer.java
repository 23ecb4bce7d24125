package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Fixed 128×128 ARGB tile buffer; 16384 = 128 × 128 pixels.
 */
public final class ImageBuffer {
   public PixelBuffer buffer;

   public final void ensureBuffer() {
      // When a buffer exists but its pixels are null, the new array is not attached.
      if (this.buffer == null || this.buffer.pixels == null) {
         int[] pixels = new int[16384];
         if (this.buffer == null) {
            this.buffer = new PixelBuffer(pixels);
         }

      }
   }

   public final void loadFrom(Image image) {
      this.ensureBuffer();
      image.getRGB(this.buffer.pixels, 0, 128, 0, 0, 128, 128);
   }

   public final void fillRectAlpha(int x, int y, int w, int h, float alpha) {
      this.buffer.fillRectAlpha(x, y, w, h, alpha);
   }

   public final void fillRect(int x, int y, int w, int h) {
      this.buffer.fillRect(x, y, w, h);
   }

   public final void setPixel(int x, int y) {
      this.buffer.setPixel(x, y);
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
