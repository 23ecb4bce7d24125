/*
 * Shows a single-line text label with a state icon to its right, and the icon swaps between two
 * cached images as the state changes. A key press or a pointer release flips the state, repaints
 * and notifies the listener screen through onDismiss. Layout in onDestroy and setHeight keeps the
 * label vertically centred in the item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxItem extends Component {
   private TextItem label;
   private Image icon;
   public boolean checked;
   public Screen listener;

   /**
    * The item ends up checked. The first setChecked call runs before the label exists, which works
    * because setChecked never reads the label.
    */
   public CheckBoxItem(String text) {
      this.setChecked(false);
      this.label = new TextItem();
      this.label.setText(text);
      this.label.maxLines = 1;
      this.label.parent = this;
      this.setChecked(true);
   }

   public final void setChecked(boolean checked) {
      this.checked = checked;
      this.icon = ImageCache.instance.getImageAt(this.checked ? 12 : 13);
      MapCanvas.getInstance().requestRepaint();
   }

   public final int preferredHeight() {
      int iconHeight = this.icon != null ? this.icon.getHeight() : 0;
      return Math.max(this.label.preferredHeight(), iconHeight);
   }

   /**
    * Lays out the label beside the icon, so the icon must be non-null here. For example, a 100 px
    * item with a 16 px icon gives the label 100 - 3 - 16 = 81 px. Height -1 is set before the
    * label's own layout, then the final height is applied and the label is centred.
    */
   public final void onDestroy() {
      int width = this.bounds.width;
      this.label.setWidth(width - 3 - this.icon.getWidth());
      this.label.setHeight(-1);
      this.label.onDestroy();
      this.label.setHeight(this.preferredHeight());
      this.label.setX(0);
      this.label.setY((this.getHeight() - this.label.getHeight()) / 2);
   }

   public final void setHeight(int height) {
      super.setHeight(height);
      this.label.setY((height - this.label.getHeight()) / 2);
   }

   public final boolean isOpaque() {
      return true;
   }

   public final void paint(Graphics graphics, boolean focused, int x, int y, Rect clip) {
      Rect labelBounds = new Rect();
      Rect visible = new Rect();
      this.label.fillBounds(labelBounds);
      Rect.intersection(labelBounds, clip, visible);
      this.label.paint(graphics, focused, x, y + this.label.getY(), visible);
      if (this.icon != null) {
         graphics.setClip(clip.x, clip.y, clip.width, clip.height);
         // Anchor 6 is VCENTER|LEFT. The icon's left edge sits 3 px past the label, and its middle
         // sits at half the item height.
         graphics.drawImage(this.icon, x + this.label.getWidth() + 3, y + this.bounds.height / 2, 6);
      }

   }

   public final boolean onClick(int key, int action) {
      if (key == 5) {
         this.setChecked(!this.checked);
         if (this.listener != null) {
            this.listener.onDismiss();
         }

         return true;
      } else {
         return false;
      }
   }

   public final boolean onRelease(int x, int y) {
      Rect area = new Rect();
      this.fillBounds(area);
      if (Rect.containsPoint(x, y, area)) {
         this.setChecked(!this.checked);
         if (this.listener != null) {
            this.listener.onDismiss();
         }

         return true;
      } else {
         return false;
      }
   }
}
