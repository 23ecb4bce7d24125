/*
 * Keeps image cache entries in a fixed-size array, in insertion order, and counts in validCount
 * how many hold a loaded image. put appends and, once the array fills, evicts from the front
 * through evictEntries. evictOne removes the single oldest entry that may go. sort orders entries
 * by spare and then by last use, which decides what front eviction removes. Every method that
 * changes the array is synchronized on the cache.
 */
package unnamed;

final class ObjectCache
{
  private final ImageCacheEntry[] entries;
  int size;
  protected int validCount;
  private final int capacity;

  public ObjectCache(int capacity)
  {
    this.capacity = capacity;
    entries = new ImageCacheEntry[capacity];
    validCount = 0;
  }

  public final int getValidCount()
  {
    return validCount;
  }

  public final synchronized ImageCacheEntry getEntry(int index)
  {
    if (index < 0 || index >= size || index >= capacity) return null;
    return entries[index];
  }

  public final synchronized void put(ImageCacheEntry entry)
  {
    entry.owner = this;
    entries[(size++)] = entry;
    if (entry.image != null) validCount += 1;
    if (size >= entries.length)
    {
      int evictCount;
      // Half the entries are evicted, with at least one: capacity 8 gives 4, while capacity 1
      // gives 1/2 = 0, which is raised to 1.
      if ((evictCount = size / 2) <= 0) evictCount = 1;
      evictEntries(evictCount);
      // A spare leading entry stops evictEntries; then the front entry is dropped to keep a free slot.
      if (size >= entries.length)
      {
        if (entries[0].image != null) validCount -= 1;
        System.arraycopy(entries, 1, entries, 0, size - 1);
        entries[--size] = null;
      }
    }
  }

  /**
   * Every entry is released and validCount is zeroed; only with deleteData are the entries also
   * cleared and the size reset to zero.
   */
  public final synchronized void reset(boolean deleteData)
  {
    for (int i = 0; i < size; i++)
    {
      entries[i].release();
      if (deleteData)
      {
        entries[i].data = null;
        entries[i].slotIndex = 0;
      }
      if (deleteData) entries[i] = null;
    }

    validCount = 0;
    if (deleteData) size = 0;
  }

  public final synchronized boolean evictOne()
  {
    int index = -1;
    long oldestTime = Long.MAX_VALUE;
    // Entries unused for 5000 ms count as stale: one with spare of 2 or more may go only when
    // stale, and an entry whose tile is in view is never chosen.
    long threshold = System.currentTimeMillis() - 5000;

    // Find the oldest entry that meets criteria
    for (int i = 0; i < size; i++)
    {
      ImageCacheEntry entry;
      if ((entry = entries[i]) != null && entry.lastUsed < oldestTime)
      {
        if ((entry.spare < 2 || entry.lastUsed < threshold) && !Images.getInstance().isInView(entry.zoom, entry.tileX, entry.tileY))
        {
          index = i;
          oldestTime = entry.lastUsed;
        }
      }
    }

    if (index == -1) return false;

    if (entries[index].image != null) validCount -= 1;
    // The copy reads one slot past the last entry, so it relies on put keeping size below the
    // array length.
    System.arraycopy(entries, index + 1, entries, index, size - index);
    size -= 1;
    return true;
  }

  public final synchronized void evictEntries(int count)
  {
    // A count of zero removes nothing and only recounts validCount.
    if (count < 0) return;

    int i = 0;

    // Remove entries from the front that are not spare
    for (int j = 0; j < count; j++)
    {
      // Removal stops at the first null or spare entry: with count 4 and spare values 0, 0, 3, 0,
      // only two entries go.
      if (entries[j] == null || entries[j].spare >= 2) break;
      i++;
      entries[j] = null;
    }

    int remaining = size - i;
    if (remaining > 0)
    {
      System.arraycopy(entries, i, entries, 0, remaining);
    }

    // After the left shift by i, the last i slots hold stale duplicates, so they are nulled as
    // size shrinks.
    for (int j = 0; j < i; j++)
    {
      size -= 1;
      entries[size] = null;
    }

    this.validCount = 0;

    for (int j = size - 1; j >= 0; j--)
    {
      // validCount is rebuilt from scratch because the removed entries were not checked for
      // images.
      if (getEntry(j).image != null) this.validCount += 1;
    }
  }

  /**
   * Equal keys stop the inner loop, so the sort is stable, and a lower spare or an older lastUsed
   * moves toward the front.
   */
  public final synchronized void sort()
  {
    int n = size;
    // Insertion sort by spare, then by last use time
    for (int i = 0; i < n; i++)
    {
      for (int j = i; j > 0; )
      {
        int comparison;
        if ((comparison = entries[(j - 1)].spare - entries[j].spare) ==0)
        {
          if (entries[(j - 1)].lastUsed <= entries[j].lastUsed) break;
        }
        else if (comparison <= 0) break;

        ImageCacheEntry temp = entries[j];
        entries[j] = entries[(j - 1)];
        entries[(j - 1)] = temp;
        j--;
      }
    }
  }
}
