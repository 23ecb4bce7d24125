package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen, non-focusable operator branding that draws one region of the operator's startup
 * image over the map.
 */
public final class SplashScreen2 extends Screen {
   private Image splashImage = null;
   private Rect splashRegion;

   public SplashScreen2() {
      super((String)null);
      this.padding = 0;
      this.border = 0;
      this.bounds.width = FormManager.instance.size.width;
      this.bounds.height = FormManager.instance.size.height;
      this.overlayEnabled = true;
      this.focusable = false;
      // Shown for the operator_branding timeout of the startup answer; Screen.onTimer removes it.
      this.timerInterval = AppConfig.timeoutMs;
      this.background = FormManager.background;
      // The source region depends on the operator and the screen class; without an operator (-1)
      // the region and image stay unset, so nothing is painted.
      if(AppConfig.operatorIndex == 0) {
         switch(MapCanvas.screenClass) {
         case 1:
            this.splashRegion = new Rect(0, 68, 39, 22);
            break;
         case 2:
            this.splashRegion = new Rect(0, 39, 53, 29);
            break;
         default:
            this.splashRegion = new Rect(0, 0, 72, 39);
         }
      } else if(AppConfig.operatorIndex == 1) {
         switch(MapCanvas.screenClass) {
         case 1:
            this.splashRegion = new Rect(0, 68, 81, 22);
            break;
         case 2:
            this.splashRegion = new Rect(0, 39, 107, 29);
            break;
         default:
            this.splashRegion = new Rect(0, 0, 144, 38);
         }
      }

      // A missing image is only logged; paint then skips drawing because the image stays null.
      if(AppConfig.operatorIndex == 0 || AppConfig.operatorIndex == 1) {
         try {
            this.splashImage = Image.createImage(new StringBuffer().append("/startup_").append(AppConfig.operatorIds[AppConfig.operatorIndex]).append(".png").toString());
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   public final void onUpdate() {
      super.onUpdate();
   }

   public final void paint(Graphics graphics, boolean selected, int x, int y, Rect rect) {
      if(this.splashImage != null) {
         int offset = DeviceVendor.getSoftKeyOffset();
         // The clip and the destination are both shifted right by the soft-key offset.
         graphics.setClip(rect.x + offset, rect.y, rect.width + offset, rect.height);
         // Anchor 20 is TOP|LEFT, so the region's top-left corner lands at (offset, 0).
         graphics.drawRegion(this.splashImage, this.splashRegion.x, this.splashRegion.y, this.splashRegion.width, this.splashRegion.height, 0, offset, 0, 20);
      }
   }
}
