/*
 * Bookmark data: screen point, geo point, title, note, icon options and an id starting at -1, plus
 * shared static timeouts.
 */
package unnamed;

final class Bookmark {
   static int longTimeoutMs = 120000;
   static int maxTimeoutMs = 300000;
   static int shortTimeoutMs = 15000;
   Point point;
   GeoPoint geoPoint;
   String title;
   String note;
   int id;
   MapIcon options;

   Bookmark() {
      this.point = new Point();
      this.geoPoint = new GeoPoint();
      this.id = -1;
      this.options = new MapIcon();
   }
}
