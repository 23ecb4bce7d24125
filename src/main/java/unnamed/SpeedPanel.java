/*
 * Draws the current speed as a badge in the top-left corner of the map, using one shared instance.
 * On first paint it builds the badge image from the two mirrored end caps of a resource image,
 * with the height chosen by MapCanvas.screenClass. If building the image throws, pendingLoad stays
 * true, nothing is drawn, and the next paint tries again. reset drops the instance, so the next
 * getInstance builds the image anew.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpeedPanel {
	private static SpeedPanel instance = null;
	private Image panelImage;
	/**
	 * True until the badge image is built; paint retries the build while it stays true.
	 */
	private boolean pendingLoad;
	private int speed;

	public SpeedPanel() {
		this.panelImage = null;
		this.pendingLoad = true;
	}

	public static SpeedPanel getInstance() {
		if (instance == null) {
			instance = new SpeedPanel();
		}

		return instance;
	}

	public static boolean isCreated() {
		if (instance != null) {
			return true;
		}

		return false;
	}

	public static void reset() {
		if (instance != null) {
			instance = null;
		}

	}

	public final void setSpeed(int speed) {
		this.speed = speed;
	}

	public final void paint(Graphics g) {
		if (this.pendingLoad) {
			try {
				Image source = Image.createImage("/leftpanel.png");
				Rect edge;
				// The cap is always 7 px wide and 14, 15 or 18 px high for screen classes 1, 2 and
				// any other.
				switch (MapCanvas.screenClass) {
					case 1:
						edge = new Rect(0, 0, 7, 14);
						break;
					case 2:
						edge = new Rect(0, 0, 7, 15);
						break;
					default:
						edge = new Rect(0, 0, 7, 18);
						break;
				}
				int edgeWidth = edge.width;
				int edgeHeight = edge.height;
				// The width fits "00 км/ч" plus a cap on each side: if that text is 40 px, the
				// panel is 40 + 14 = 54 px.
				this.panelImage = Image.createImage(ImageCache.stringWidth("00 км/ч") + (edgeWidth << 1), edgeHeight);
				int panelWidth = this.panelImage.getWidth();
				// left and right edges are drawn from the same region, mirrored differently
				Graphics panelGraphics;
				(panelGraphics = this.panelImage.getGraphics()).drawRegion(source, 0, 0, edgeWidth, edgeHeight, 1, 0, 0, 0);
				panelGraphics.drawRegion(source, 0, 0, edgeWidth, edgeHeight, 3, panelWidth - edgeWidth, 0, 0);
				this.panelImage = ImageUtils.applyColorKey(this.panelImage, -855638017);
				this.pendingLoad = false;
			} catch (Exception e) {
			}
		}

		if (!this.pendingLoad) {
			int marginLeft = DeviceVendor.getSoftKeyOffset();
			// The badge moves right past the soft-key offset, and also past the mood icon when a
			// token is present.
			if (AuthManager.hasToken()) {
				marginLeft += ClubMoodManager.getInstance().getIconWidth();
			}

			g.setClip(marginLeft, 0, this.panelImage.getWidth(), this.panelImage.getHeight());
			int width = this.panelImage.getWidth();
			int height = this.panelImage.getHeight();
			g.drawImage(this.panelImage, marginLeft, 0, 0);
			String text = new StringBuffer().append(this.speed).append(" км/ч").toString();
			// The speed text is centred both ways inside the badge.
			ImageCache.drawText(g, text, marginLeft + (width - ImageCache.stringWidth(text) >> 1), 0 + (height - ImageCache.lineHeight() >> 1));
		}

	}
}
