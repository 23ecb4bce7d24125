/*
 * Plain mutable holder for a zoom level and x, y integers.
 */
package unnamed;

final class TileKey
{
  int zoom;
  int x;
  int y;
}
