/*
 * Lazily created singleton that paints a traffic overlay at the bottom-left of the map: a level
 * indicator cut from a five-row strip image next to a score text panel, plus a separate centered
 * clock panel. setSegments and clearSegments swap the segment array under a lock that drawJams
 * also holds. drawJams takes the level and score from the segment whose owner point is nearest the
 * screen center. Static fields cache images and the last score, so the text panel image is rebuilt
 * only when the score changes or the overlay is reset.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import yandexmaps.YandexMapsMidlet;

/*

	Draws traffic panel, includes semaphore and text.

 */

public final class TrafficPanel extends XmlUtils {

	private static TrafficPanel instance = null;
	private Images map = null;
	/**
	 * Replaced as a whole array under lock, never edited in place.
	 */
	private RouteSegment[] segments;

	/**
	 * Strip of five equal rows, one per level; barHeight is the height of one row.
	 */
	private static Image barImage = null;
	private static int barWidth, barHeight;

	private static Image textImage = null;
	private static Image panelImage = null;
	
	public static boolean enabled = true;
	/**
	 * Score the cached text image was built for; -1 means none.
	 */
	private static int lastIndex = -1;
	/**
	 * Forces the text image to be rebuilt on the next drawJams call.
	 */
	private static boolean dirty = true;
	/**
	 * Forces level 0 and a rebuild on every frame; enabled gates only the text panel.
	 */
	public static boolean disabled = false;

	/*

		Ctor: cache map and semaphore image.

	 */
	
	TrafficPanel() {
		this.map = Images.getInstance();

		// imagery
		if (barImage == null) {
			try {
				// semaphore bar
				barImage = Image.createImage("/semaphores.png");
				barWidth = barImage.getWidth();
				barHeight = barImage.getHeight() / 5;
			}
			catch (Exception e) {
			}
		}
		
		// lists
		segments = new RouteSegment[0];
	}
	
	/*
	
		Init / destroy singleton.
	
 	*/
	
	public static TrafficPanel getInstance() {
		if (instance == null)
			instance = new TrafficPanel();
		return instance;
	}
	
	public static boolean hasInstance() {
		return (instance != null) ? true : false;
	}
	
	/**
	 * Only the instance is dropped; the static images stay cached for the next instance.
	 */
	public static void release() {
		if (instance != null)
			instance = null;
	}

	/*

		Layout metrics.

	 */
	
	public static int[] getBounds() {
		// border around bar picture
		final int border = barHeight / 2;
		// Returns {x, y, width, height}. For example, height 600, soft bar 40 and barHeight 20
		// give y = 600 - 40 - 20 - 2 - 10 = 528 and a box of barWidth + 10 by 30.
		return new int[] {
			0, MapCanvas.height - SoftKeyController.barHeight - barHeight - 2 - border,
			barWidth + border, barHeight + border
		};
	}

	/*

		Copies the vector into an array.

	 */

	public static RouteSegment[] toArray(Vector list) {
		// copyInto throws ArrayStoreException if any element is not a RouteSegment.
		final RouteSegment[] out = new RouteSegment[list.size()];
		list.copyInto(out);
		return out;
	}

	public final void setSegments(RouteSegment[] list) {
		synchronized (lock) {
			segments = list;
		}
	}

	public final void clearSegments() {
		synchronized (lock) {
			segments = new RouteSegment[0];
		}
	}

	public static void drawLeftPanel(Graphics g) {
		if (panelImage == null) {
			try {
				// load
				Image img = Image.createImage("/leftpanel.png");
				Rect corner;
				// Corner height depends on the screen class; the width is always 7.
				switch (MapCanvas.screenClass) {
					case 1:
						corner = new Rect(0, 0, 7, 14);
						break;

					case 2:
						corner = new Rect(0, 0, 7, 15);
						break;

					default:
						corner = new Rect(0, 0, 7, 18);
						break;
				}

				int w = corner.width, h = corner.height;

				Graphics pg;
				// init image
				panelImage = Image.createImage(w + ImageCache.stringWidth("00:00") + w, h);
				int imageWidth = panelImage.getWidth();

				// paint left corner and mirrored right corner
				pg = panelImage.getGraphics();
				pg.drawRegion(img, 0, 0, w, h, 0, 0, 0, 0);
				pg.drawRegion(img, 0, 0, w, h, 2, imageWidth - w, 0, 0);

				panelImage = ImageUtils.applyColorKey(panelImage, 0xccffffff);
			}
			catch (Exception e) {
			}
		}

		if (panelImage != null) {
			// left panel
			int width = panelImage.getWidth(), height = panelImage.getHeight(),
				x = (MapCanvas.width - width) >> 1;

			int y = MapCanvas.height - height;

			g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);

			String clock = MiscUtil.formatTime(new Date().getTime());
			x = (MapCanvas.width - ImageCache.stringWidth(clock)) >> 1;
			// Centers the clock horizontally and vertically within the panel.
			y = MapCanvas.height - ((height + ImageCache.lineHeight()) >> 1) - 1;

			ImageCache.drawText(g, clock, x, y);
		}
	}

	/*
	
		Paints semaphore image with current level.
		Draws text string near to semaphore.
	
	*/

	private final Object lock = new Object();

	public final void drawJams(Graphics g) {
		// Nothing is drawn until the map is interactive or the first touch has happened.
		if (!map.isInteractive() && !MapCanvas.firstTouchDone)
			return;

		synchronized (lock) {
			// check segment count
			int count = segments.length;

			if (barImage != null) {
				// position
				int x = 0, y = MapCanvas.height - SoftKeyController.barHeight - barHeight - 2;

				int level = 0, score = -1;

				if (count > 0) {

					// Compares squared distances held in long, avoiding a square root and int
					// overflow.
					long distance = Long.MAX_VALUE, d;

					// segment nearest to the screen center
					int min = 0;
					Point screenPoint;
					long sx, sy;

					for (int i = 0; i < count; i++) {
						// Segments without an owner are skipped.
						if (segments[i] == null || segments[i].owner == null)
							continue;

						screenPoint = Images.getInstance().worldToView(segments[i].owner.x, segments[i].owner.y);

						sx = (screenPoint.x - (MapCanvas.width >> 1));
						sy = (screenPoint.y - (MapCanvas.height >> 1));
						d = sx * sx + sy * sy;
						if (d < distance) {
							distance = d;
							min = i;
						}
					}

					level = segments[min].kind;
					score = segments[min].index;
				}

				// score changed: text image must be rebuilt
				if (lastIndex != score) {
					dirty = true;
					lastIndex = score;
				}

				// Resets the level and cached score so the text image is rebuilt on each call.
				if (YandexMapsMidlet.started || disabled) {
					level = 0;
					lastIndex = -1;
					dirty = true;
				}

				if (enabled && map.isInteractive()) {
					String str = null;
					StringBuffer sb = new StringBuffer();

					// Score 0 at level 1 gets one phrase. A score of 0 or more at a nonzero level
					// shows the number with a suffix (one for 2 to 4, another for 0 or 5 and up,
					// none for 1). Anything else shows the no-data phrase.
					if (score == 0 && level == 1)
						sb.append("нет пробок");

					else if (score >= 0 && level != 0) {
						sb.append(String.valueOf(score)).append(" ").append("балл");

						if (score >= 2 && score <= 4)
							sb.append("а");
						else if (score == 0 || score >= 5)
							sb.append("ов");
					}
					else
						sb.append("нет данных");

					// result
					str = sb.toString();

					// recreate bg image if dirty
					if (dirty) {
						// init bgImage
						try {
							// load
							Image icon = null;

							try {
								icon = Image.createImage("/jams_panel_right.png");
							}
							catch (Exception e) {
							}

							// init image
							textImage = Image.createImage(ImageCache.stringWidth(str) + 4
									+ barWidth + (2 + icon.getWidth()), barHeight + 4);

							Graphics pg = textImage.getGraphics();
							pg.drawImage(icon, textImage.getWidth() - icon.getWidth(), 0, Graphics.TOP | Graphics.LEFT);

							textImage = ImageUtils.applyColorKey(textImage, 0xccffffff);
						}
						catch (Exception e) {
						}
						// Cleared even if building failed, so a failed build is not retried until
						// the score changes or a reset occurs.
						dirty = false;
					}

					// paint cached stuff
					if (textImage != null) {
						int panelY = MapCanvas.height - SoftKeyController.barHeight - textImage.getHeight();
						g.drawImage(textImage, 0, panelY, Graphics.TOP | Graphics.LEFT);

						// Text starts after the bar, which is drawn at x 2, with a 4 px gap.
						x = 2 + barWidth + 4;

						ImageCache.drawText(g, str, x, MapCanvas.height - SoftKeyController.barHeight
									- textImage.getHeight() + ((textImage.getHeight() - ImageCache.lineHeight()) >> 1));
					}
				}
				
				// level 4 while the map is not created
				if (!map.isInteractive() && MapCanvas.firstTouchDone) {
					level = 4;
				}

				// cut image depending on current traffic level
				g.drawRegion(barImage, 0, level * barHeight, barWidth, barHeight, 0, 2, y, 0);
			}
		}
	}
}
