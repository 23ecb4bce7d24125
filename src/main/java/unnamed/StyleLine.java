package unnamed;

/**
 * One zoom range of a jam style (a "zoom" element of tjam_styles): the line drawn for the jam
 * and, when arrows is set, the dashed arrow line drawn over it.
 */
public final class StyleLine {
    public int from;
    public int to;
    public int lineColor;
    public float lineWidth;
    public boolean arrows;
    public int arrowColor;
    /**
     * dash and space are pixels. Their sum is the dash period, and a sum of 0 draws no arrows.
     */
    public int dash;
    public int space;
    public float thickness;
    public int arrowHeight;
    public int arrowLength;
}
