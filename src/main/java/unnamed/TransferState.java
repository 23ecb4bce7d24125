package unnamed;

/**
 * Holds the position within a list of slots: an item index, a file index, a byte offset and a
 * total length.
 */
public final class TransferState {

    public static int instanceCount;
    public static int allocCount;
    public static int peakCount;

    public Slot[] items;
    public int itemIndex = 0;
    public long length;
    public Slot[] extraItems;
    public int fileIndex;
    public long offset;
}
