/*
 * Mutable integer rectangle with static geometry helpers for point containment, fit and visibility
 * checks, overlap tests and computing an intersection into a caller-supplied result.
 */
package unnamed;

public final class Rect
{
  public int x;
  public int y;
  public int width;
  public int height;

  public Rect()
  {
  }

  public Rect(int x, int y, int width, int height)
  {
    setBounds(x, y, width, height);
  }

  public final void setBounds(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /**
   * Both edges are inclusive, so a point at x + width still counts as inside.
   */
  public static boolean containsPoint(int x, int y, Rect rect)
  {
    int minX = rect.x;
    int minY = rect.y;
    int maxX = rect.x + rect.width;
    int maxY = rect.y + rect.height;

    return (x >= minX) && (y >= minY) && (x <= maxX) && (y <= maxY);
  }

  /**
   * True when offsetY is not positive, y is at most offsetY + maxHeight and the span x..x+width
   * lies within minX..minX+maxWidth.
   */
  public static boolean fitsInside(int x, int y, int width, int offsetY, int maxHeight, int minX, int maxWidth)
  {
    if ((offsetY <= 0) && (y <= offsetY + maxHeight) && (x >= minX) && (x + width <= minX + maxWidth))
    {
      return true;
    }
    return false;
  }

  public static boolean isWithinScreen(int x, int y, int width, int height)
  {
    int maxX = x + width;
    int maxY = y + height;
    // maxX < x holds only when width is negative or x + width wraps past the int range, and the
    // same holds for y.
    return (128 > x) && (128 > y) && ((maxX < x) || (maxX > 0)) && ((maxY < y) || (maxY > 0));
  }

  public static boolean intersects(Rect r1, Rect r2)
  {
    // Edges are exclusive, so rectangles that only touch do not intersect.
    return (r1.x < r2.x + r2.width) && (r1.x + r1.width > r2.x) && (r1.y < r2.y + r2.height) && (r1.y + r1.height > r2.y);
  }

  /**
   * For (0,0,10,10) and (5,5,10,10) the result is (5,5,5,5); disjoint inputs give a zero or
   * negative width or height.
   */
  public static void intersection(Rect r1, Rect r2, Rect result)
  {
    int[] bounds1 = { r1.x, r1.y, r1.x + r1.width, r1.y + r1.height };
    int[] bounds2 = { r2.x, r2.y, r2.x + r2.width, r2.y + r2.height };

    int[] bounds = { Math.max(bounds1[0], bounds2[0]), Math.max(bounds1[1], bounds2[1]), Math.min(bounds1[2], bounds2[2]), Math.min(bounds1[3], bounds2[3]) };

    result.x = bounds[0];
    result.y = bounds[1];
    result.width = (bounds[2] - bounds[0]);
    result.height = (bounds[3] - bounds[1]);
  }

  public static boolean isClipped(int width, int height, int x, int y, int clipX, int clipY)
  {
    // Any negative clip or position value makes the result false.
    if ((clipX < 0) || (clipY < 0) || (x < 0) || (y < 0))
    {
      return false;
    }

    int maxX = x + width;
    int maxY = y + height;

    if (((clipX >= 0) && (clipX <= width)) || ((clipY >= 0) && (clipY <= height)) || ((maxX >= width) && (maxX <= 0)) || ((maxY >= height) && (maxY <= 0)))
    {
      return false;
    }

    return true;
  }
}
