/*
 * Stores a track as a list of fixed-size Point chunks, where only the last chunk is partly filled
 * up to currentCount, plus a bounding box. reset must run before draw, because draw reads chunks.
 * draw skips the track when the box misses the screen and otherwise draws each chunk with
 * Images.drawPath.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TrackData {
	Vector chunks;
	/**
	 * Start at the extreme long values, so any real coordinate lies inside the range.
	 */
	public long minX = 0x7FFFFFFFFFFFFFFFL, minY = 0x7FFFFFFFFFFFFFFFL,
	maxX = 0x8000000000000000L, maxY = 0x8000000000000000L;
	int currentCount;
	Point[] current;
	
	final void reset(int chunkSize) {
		chunks = new Vector();
		current = new Point[chunkSize];
		chunks.addElement(current);
		currentCount = 0;
	}
	
	final void draw(Graphics g, final long panX, final long panY, int path_color) {
		Images images = Images.getInstance();
		int chunkSize = chunks.size();
		// The box is shifted to the current zoom: with shift 3, a minX of 800 becomes 100.
		int shift = images.getZoomShift();
		boolean onScreen = GeometryUtils.intersects(
				minX >> shift, minY >> shift, 
				maxX >> shift, maxY >> shift, 
				panX, panY, panX + MapCanvas.width, panY + MapCanvas.height);
		if (onScreen && ((currentCount > 1) || (chunkSize > 0)) 
		&& g != null) {
			if (g != null) g.setColor(path_color);
			int curStock;
			for (int i = 0; i < chunkSize; i++) {
				Point[] chunk = (Point[]) chunks.elementAt(i);
				// Only the last chunk is partly filled, so it draws currentCount points.
				if (i == chunkSize - 1) {
					curStock = currentCount;
				} else {
					curStock = chunk.length;
				}
				images.drawPath(g, chunk, curStock, panX, panY, MapCanvas.width, 
						MapCanvas.height);
			}
		}
	}
}
