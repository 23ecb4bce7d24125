/*
 * Plain holder for a name, a flags value and an array of Points.
 */
package unnamed;

final class Category {
    Point[] items;
    short flags;
    String name;
}
