/*
 * Splash screen that paints a logo, the version and a connecting label while a worker thread
 * prepares the app. startLoading runs run on a new thread, which builds the background, loads
 * saved state, waits until at least 1800 ms have passed and then posts itself back to the game
 * thread. That second run removes the splash, starts the midlet, shows the map screen built in the
 * constructor and requests startup.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import yandexmaps.YandexMapsMidlet;

public final class SplashScreen extends Screen
  implements Runnable
{
  private Image logoImage;
  private MapScreen nextScreen;
  private Rect logoRect;

  public SplashScreen()
  {
    super(null);

    padding = 0;
    border = 0;

    bounds.width = FormManager.instance.size.width;
    bounds.height = FormManager.instance.size.height;

    // screenClass picks which region of the startup image is the logo, sized for small, medium or
    // larger screens.
    switch (MapCanvas.screenClass)
    {
    case 1:
      logoRect = new Rect(0, 0, 120, 60);
      break;
    case 2:
      logoRect = new Rect(0, 60, 155, 77);
      break;
    default:
      logoRect = new Rect(0, 60, 198, 77);
    }
    try
    {
      // If loading fails, logoImage stays null and paint draws only the white fill.
      logoImage = Image.createImage("/startup.png");
    } catch (IOException ex) {
    }
    nextScreen = new MapScreen();
  }

  public final void startLoading()
  {
    new Thread(this).start();
  }

  public final void run()
  {
    // The same run serves both phases, told apart by the thread it runs on.
    if (MapCanvas.getInstance().isGameThread())
    {
      FormManager.instance.removeElement(this);
      YandexMapsMidlet.midlet.start();
      FormManager.instance.addElement(nextScreen);

      StartupConfig.getInstance().requestStartup();

      return;
    }

    long timestamp = System.currentTimeMillis();

    switch (MapCanvas.screenClass)
    {
    case 1:
      FormManager.background = ImageUtils.createSolidImage(64, 64
        , 111, 0);

      break;
    case 2:
      FormManager.background = ImageUtils.createSolidImage(88, 88
        , 111, 0);

      break;
    default:
      FormManager.background = ImageUtils.createSolidImage(120, 120
        , 111, 0);
    }

    new AppConfig().loadSavedState();

    while (System.currentTimeMillis() - timestamp < 1800L)
    {
      try
      {
        // Each pass sleeps for the time already elapsed, so after 600 ms it sleeps about 600 ms
        // more, until 1800 ms is reached.
        Thread.sleep(System.currentTimeMillis() - timestamp);
      } catch (InterruptedException ex) {
      }
    }
    MapCanvas.getInstance().invokeLater((Runnable) this);
  }

  public final void paint(Graphics g, boolean focused, int offsetY, int offsetX, Rect clip)
  {
    g.setColor(16777215);

    g.setClip(clip.x, clip.y, clip.width, clip.height);

    g.fillRect(clip.x, clip.y, clip.width, clip.height);

    if (logoImage != null)
    {
      // The logo sits against the right edge and is centred vertically, since the shift applies to
      // the whole difference.
      g.drawRegion(logoImage, logoRect.x, logoRect.y, logoRect.width, logoRect.height, 0, bounds.width - logoRect.width, bounds.height - logoRect.height >> 1, 0);

      g.setColor(0);

      String version;

      ImageCache.drawText(g, version = "версия " + StartupConfig.getAppVersionName(), bounds.width - ImageCache.stringWidth(version) >> 1, bounds.height - ImageCache.lineHeight());

      // y = (height + logo height + line height) / 2 places the label just below the logo: with
      // 320, 77 and 20 it is 208, while the logo ends at 198.
      ImageCache.drawText(g, "Соединение", bounds.width - ImageCache.stringWidth("Соединение") >> 1, bounds.height + logoRect.height + ImageCache.lineHeight() >> 1);
    }
  }
}
