package unnamed;

/**
 * Holds a community's mood band: the merged entries (extraItems) and the copy shown (items), the
 * server's timestamp (offset), the last entry id (length), the entry cap (fileIndex) and the icon
 * version (itemIndex). The static fields are the poll, after-change and retry intervals in ms.
 */
public final class TransferState {

    public static int instanceCount;
    public static int allocCount;
    public static int peakCount;

    public MoodEntry[] items;
    public int itemIndex = 0;
    public long length;
    public MoodEntry[] extraItems;
    public int fileIndex;
    public long offset;
}
