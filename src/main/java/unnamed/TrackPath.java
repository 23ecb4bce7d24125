package unnamed;

/**
 * One jam track of a jamsvec answer: its style (index into the layer's styles) and its points as
 * x, y pairs in map units.
 */
public final class TrackPath {
    public int styleIndex;
    public long[] coords;
}
