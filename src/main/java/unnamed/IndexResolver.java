package unnamed;

/**
 * Maps an item to its position.
 */
public interface IndexResolver {
    public int indexOf2(Object item);
}
