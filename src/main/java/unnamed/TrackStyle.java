package unnamed;

/**
 * A jam style of tjam_styles: its id (a track's style_id) and one StyleLine per zoom range.
 */
public final class TrackStyle {
    public String id;
    public StyleLine[] lines;

    /**
     * Index of the line whose range from..to holds the zoom; the nearest range when none does.
     */
    public final int indexForZoom(int zoom) {
        int best = 0;
        int bestGap = Integer.MAX_VALUE;
        for (int i = 0; i < this.lines.length; ++i) {
            int gap;
            if (zoom < this.lines[i].from) {
                gap = this.lines[i].from - zoom;
            } else if (zoom > this.lines[i].to) {
                gap = zoom - this.lines[i].to;
            } else {
                return i;
            }
            if (gap < bestGap) {
                bestGap = gap;
                best = i;
            }
        }
        return best;
    }
}
