/*
 * Identifies a cache item by its owning listener plus an id taken from a shared counter at
 * construction, and equality compares both, so two separately built keys differ.
 */
package unnamed;

final class CacheKey
{
  private static int nextId = 1;
  final ChangeListener owner;
  final int id;
  int slot;
  boolean pinned;
  int spare;

  public CacheKey(ChangeListener owner, int slot, boolean pinned)
  {
    this.pinned = pinned;
    this.owner = owner;
    this.slot = slot;
    this.id = (nextId++);
  }

  public final boolean equals(Object o)
  {
    CacheKey key;
    if ((o instanceof CacheKey))
    {
      if ((key = (CacheKey)o).owner == owner && key.id == id) return true;
      return false;
    }

    return false;
  }
}
