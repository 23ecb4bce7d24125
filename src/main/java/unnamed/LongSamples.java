/*
 * Groups a long array with a separate int count.
 */
package unnamed;

public final class LongSamples {
  public long[] values;
  public int count;
}
