/*
 * Holds child Components and sends input and focus queries to the one selected child, while
 * layout, update and destroy calls go to every child. onUpdate marks the container active and
 * onLayout clears it. Children added or inserted while active get onUpdate at once, and children
 * removed while active get onLayout, so they follow the container's state. Selection goes through
 * onChildAdded, which finds the direct child holding a component, hides the old selection, shows
 * the new one and refreshes the form's commands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ContainerNode extends Component {
   protected Vector children;
   /**
    * Direct child that receives forwarded events; null when nothing is selected.
    */
   protected Component selected;
   /**
    * True between onUpdate and the next onLayout; isAttached reports it.
    */
   private boolean active;

   public ContainerNode() {
      this.children = new Vector();
      this.active = false;
   }

   /**
    * Makes the direct child that is or contains newChild the selection, recursing into it so
    * nested containers select along the same path. Passing the current selection does nothing.
    * When no child matches, the old selection is still hidden and cleared, which is how
    * removeChild drops it.
    */
   public void onChildAdded(Component newChild) {
      if(this.selected == newChild) {
         return;
      }

      if(this.selected != null) {
         this.selected.onHide();
         this.selected = null;
      }

      int index;
      if((index = this.indexOfChild(newChild)) != -1) {
         Component child;
         (child = (Component)this.children.elementAt(index)).onChildAdded(newChild);
         child.onShow();
         this.selected = child;
      }

      FormManager.instance.refreshCommands();
   }

   public void onDestroy() {
      if(this.children == null) {
         return;
      }

      for(int i = 0; i < this.children.size(); ++i) {
         ((Component)this.children.elementAt(i)).onDestroy();
      }

   }

   public final Component getFocusTarget() {
      return this.selected;
   }

   public boolean onDrag(int x, int y) {
      return this.selected != null?this.selected.onDrag(x, y):false;
   }

   public boolean onPress(int x, int y) {
      return this.selected != null?this.selected.onPress(x, y):false;
   }

   public boolean onRelease(int x, int y) {
      return this.selected != null?this.selected.onRelease(x, y):false;
   }

   public boolean onMove(int x, int y) {
      return this.selected != null?this.selected.onMove(x, y):false;
   }

   public boolean onClick(int x, int y) {
      return this.selected != null?this.selected.onClick(x, y):false;
   }

   public boolean onKey(int keyCode) {
      return this.selected != null?this.selected.onKey(keyCode):false;
   }

   public boolean isFocusable() {
      return this.selected != null?this.selected.isFocusable():false;
   }

   public boolean isScrollable() {
      return this.selected != null?this.selected.isScrollable():false;
   }

   /**
    * Only an opaque selected child is shown or hidden along with the container; onHide follows the
    * same rule.
    */
   public void onShow() {
      if(this.selected != null && this.selected.isOpaque()) {
         this.selected.onShow();
      }

   }

   public void onHide() {
      if(this.selected != null && this.selected.isOpaque()) {
         this.selected.onHide();
      }

   }

   public final int size() {
      return this.children != null?this.children.size():0;
   }

   public void onLayout() {
      this.active = false;
      if(this.children != null) {
         for(int i = 0; i < this.children.size(); ++i) {
            ((Component)this.children.elementAt(i)).onLayout();
         }
      }

   }

   public void onUpdate() {
      this.active = true;
      if(this.children != null) {
         for(int i = 0; i < this.children.size(); ++i) {
            ((Component)this.children.elementAt(i)).onUpdate();
         }
      }

   }

   public void addChild(Component child) {
      if(child == null) {
         return;
      }

      if(this.children == null) {
         this.children = new Vector();
      }

      child.parent = this;
      this.children.addElement(child);
      // A container that is already active brings the new child up to the same state right away.
      if(this.active) {
         child.onUpdate();
      }

   }

   public final void insertChild(Component newChild, Component sibling) {
      // indexOfChild finds the direct child that holds sibling, so for a nested sibling the new
      // child goes before that ancestor, not beside the sibling itself.
      int index = this.indexOfChild(sibling);
      Component e = newChild;
      if(this.children == null) {
         this.children = new Vector();
      }

      // An unknown sibling appends at the end; either path attaches the child if the container is attached.
      if(index >= 0 && index <= this.children.size() - 1) {
         e.parent = this;
         this.children.insertElementAt(e, index);
         if(this.active) {
            e.onUpdate();
         }
      } else {
         this.addChild(e);
      }

   }

   public final void removeChild(Component child) {
      if(this.children == null) {
         return;
      }

      if(child != null) {
         // Clear the selection first so events stop going to a child that is leaving.
         if(this.selected == child) {
            this.onChildAdded((Component)null);
         }

         // Mirrors addChild: an active container takes the child back down with onLayout.
         if(this.active) {
            child.onLayout();
         }
      }

      this.unlink(child);
      this.children.removeElement(child);
   }

   public void paint(Graphics g, boolean highlighted, int cx, int cy, Rect clip) {
      if(this.children != null) {
         Rect childBounds = new Rect();
         Rect intersected = new Rect();

         for(int i = 0; i < this.children.size(); ++i) {
            Component e;
            (e = (Component)this.children.elementAt(i)).fillBounds(childBounds);
            Rect.intersection(childBounds, clip, intersected);
            e.paint(g, false, cx + e.getX(), cy + e.getY(), intersected);
         }
      }

   }

   /**
    * Searches the whole subtree: returns the index of the direct child that equals child or
    * contains it at any depth, or -1. For example, a grandchild found under child 2 yields 2.
    */
   public final int indexOfChild(Component child) {
      for(int i = 0; i < this.children.size(); ++i) {
         Component e;
         if((e = (Component)this.children.elementAt(i)) == child) {
            return i;
         }

         if(e.indexOfChild(child) != -1) {
            return i;
         }
      }

      return -1;
   }

   public final boolean isAttached() {
      return this.active;
   }
}
