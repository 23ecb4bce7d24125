/*
 * Node in a singly linked chain of short arrays, each keyed by an int.
 */
package unnamed;

public final class ShortChunk {
	public final int key;
	public short[] data;
	public short size;
	public ShortChunk next;

	public ShortChunk(final int key, final short[] data) {
		this.key = key;
		this.data = data;
	}
}
