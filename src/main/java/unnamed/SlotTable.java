/*
 * Holds a ShortChunk array of 2730 with capacity 75 and a count.
 */
package unnamed;

public final class SlotTable {
    int count;
    final boolean isPowerOfTwo;
    final int capacity;
    ShortChunk[] slots;

    public SlotTable(byte marker) {
        this();
    }

    private SlotTable() {
        // The smallest power of two not below 2730 is 4096, so isPowerOfTwo ends up false.
        int powerOfTwo = 1;
        while (2730 > powerOfTwo) {
            powerOfTwo <<= 1;
        }

        this.isPowerOfTwo = powerOfTwo == 2730;
        this.slots = new ShortChunk[2730];
        this.capacity = 75;
    }
}
