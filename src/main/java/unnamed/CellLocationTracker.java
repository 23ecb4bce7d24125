/*
 * Estimates the device position from the current mobile cell and draws it on the map as a marker
 * with an accuracy circle. A repeating 5-second timer reads the cell parameters from system
 * properties. When the cell differs from the one last queried, it sends an HTTP request; the reply
 * reaches onRequestComplete and is parsed into lastResult. setCoordinates turns the reply's two
 * coordinate pairs into the map focus and a circle radius in current-zoom pixels. Painting, tile
 * masking and radius updates share static state (accuracyRadius, locationEnabled, cellReady) with
 * the focus point held by Images, and lastPoint records where the circle was last drawn so that
 * area can be refreshed.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import yandexmaps.YandexMapsMidlet;

public final class CellLocationTracker extends XmlUtils implements ChangeListener, CommandListener2
{
  /**
   * Created lazily by getInstance and then reused for every later call.
   */
  private static CellLocationTracker instance = null;
  /**
   * Id of the 30-second one-shot timer scheduled when a request is sent; 0 means no timer is
   * pending, and a new one is scheduled only then.
   */
  private int requestId;
  /**
   * Id of the repeating 5-second poll timer; onTimer compares ids to tell this timer from the
   * others.
   */
  private int locationTimerId;
  /**
   * Id of the repeating timer that closes the hint shown when no cell data can be read.
   */
  private int dialogTimerId;
  /**
   * Gates painting, radius updates and cell polling; setCoordinates sets it true and then false
   * again when the second coordinate pair is (0,0), and stopLocation clears it.
   */
  public static boolean locationEnabled = true;
  /**
   * Set together with cellDataValid once readCellInfo sees a complete set of cell fields; nothing
   * here resets either flag.
   */
  public static boolean cellReady = false;
  public static boolean cellDataValid = false;
  /**
   * Circle radius in pixels at the current zoom, derived from the distance between the position
   * and the second coordinate pair; the value 1 means there was no second pair, and updateRadius
   * keeps it.
   */
  public static int accuracyRadius = 0;
  /**
   * Diameter of the white disc behind the marker icon: icon height plus 4, so a 2-pixel rim on
   * each side; it stays 0 if the image fails to load.
   */
  public static int markerSize;
  private Image markerImage;
  /**
   * Last parsed reply; it is set to null when a new request is sent, so the cached-result path is
   * unavailable until the reply arrives.
   */
  public CellInfo lastResult;
  /**
   * Cell for which the last request was sent; later cells are compared with it by cellId and lac
   * only.
   */
  private CellInfo lastRequestCell;
  /**
   * World position of the most recently drawn circle; clearPending redraws around it and then sets
   * it to null.
   */
  public Point lastPoint;
  /**
   * World coordinates of the second coordinate pair, the far end of the radius measured from the
   * focus.
   */
  private long targetX;
  private long targetY;
  /**
   * Holds the parsed nlatitude/nlongitude; a value of (0,0) disables location in setCoordinates,
   * and stopLocation sets it to (-1,-1).
   */
  public GeoPoint targetCoord = new GeoPoint();
  /**
   * Id of the outstanding loader, kept so stopLocation can cancel it.
   */
  private long requestStamp;
  /**
   * With lastCellTime, lets readCellInfo report the moment the current cell was first seen rather
   * than the time of each read.
   */
  private static String lastCellId = null;
  private static long lastCellTime;

  CellLocationTracker()
  {
    this.lastPoint = new Point();
    // A missing or unreadable icon is ignored, leaving markerImage null and markerSize 0.
    try
    {
      markerImage = Image.createImage("/lbs.png");
      markerSize = (markerImage.getHeight() + 4);
    }
    catch (Exception e)
    {
    }
  }

  public static CellLocationTracker getInstance()
  {
    if (instance == null)
    {
      instance = new CellLocationTracker();
    }
    return instance;
  }

  public final void scheduleLocationTimer()
  {
    // Every tick runs onTimer with this id, which polls the cell through tryUpdateCell.
    locationTimerId = MapCanvas.getInstance().scheduleRepeating(this, 5000);
  }

  // Reads the current cell parameters from vendor-specific system properties
  public static CellInfo readCellInfo()
  {
    try
    {
      CellInfo ci = new CellInfo();
      // Each known vendor code reads its own property names; any other code leaves all fields
      // null, so the completeness check below returns null.
      switch (DeviceVendor.getVendor())
      {
      case 2:
        ci.countryCode = System.getProperty("com.sonyericsson.net.cmcc");
        // These properties are parsed as hexadecimal and stored as decimal text, e.g. "1A" becomes
        // "26".
        ci.lac = Integer.toString(Integer.parseInt(System.getProperty("com.sonyericsson.net.lac"), 16));
        ci.operatorId = System.getProperty("com.sonyericsson.net.cmnc");
        ci.cellId = Integer.toString(Integer.parseInt(System.getProperty("com.sonyericsson.net.cellid"), 16));
        break;
      case 3:
        String imsi = System.getProperty("IMSI");
        // The first three IMSI digits give the country code and the next three the operator id; a
        // null or shorter IMSI throws, and the catch returns null.
        ci.countryCode = imsi.substring(0, 3);
        ci.lac = System.getProperty("LocAreaCode");
        ci.operatorId = imsi.substring(3, 6);
        ci.cellId = System.getProperty("phone.cid");
        if (ci.cellId == null)
        {
          ci.cellId = System.getProperty("CellID");
        }
        break;
      case 6:
        ci.countryCode = System.getProperty("mcc");
        ci.operatorId = System.getProperty("mnc");
        ci.cellId = System.getProperty("cellid");
        ci.lac = System.getProperty("lac");
        break;
      case 1:
        ci.countryCode = System.getProperty("com.nokia.mid.countrycode");
        ci.lac = System.getProperty("com.nokia.mid.lac");
        ci.operatorId = System.getProperty("com.nokia.mid.networkid");
        ci.cellId = System.getProperty("com.nokia.mid.cellid");
        break;
      default:
        break;
      }
      // All four fields must be non-blank; otherwise null is returned before the ready flags are
      // set.
      if (ci.cellId == null || ci.cellId.trim().equals("") ||
          ci.lac == null || ci.lac.trim().equals("") ||
          ci.operatorId == null || ci.operatorId.trim().equals("") ||
          ci.countryCode == null || ci.countryCode.trim().equals(""))
      {
        return null;
      }
      cellDataValid = true;
      cellReady = true;
      // The cell time only changes when the cell changes
      if (lastCellId == null || !lastCellId.equals(ci.cellId))
      {
        lastCellId = ci.cellId;
        lastCellTime = System.currentTimeMillis();
      }
      ci.cellTime = lastCellTime;
      return ci;
    }
    catch (final Exception e)
    {
    }
    catch (final Error e1)
    {
    }
    return null;
  }

  /**
   * Parses the cached reply's text coordinates; returns null when there is no reply or a
   * coordinate is absent or malformed.
   */
  public final GeoPoint getLocation()
  {
    if (lastResult != null)
    {
      final GeoPoint result = new GeoPoint();
      try
      {
        result.lat = Double.valueOf(lastResult.latitude).doubleValue();
        result.lon = Double.valueOf(lastResult.longitude).doubleValue();
      }
      catch (Exception e)
      {
        return null;
      }
      return result;
    }
    return null;
  }

  /**
   * Returns true whenever cell data could be read. For the same cell and lac with a cached reply,
   * it reapplies that reply without network access. Before startup completes it does nothing more.
   * Otherwise it sends a tagged request.
   */
  public final boolean updateLocation()
  {
    final CellInfo cellInfo = readCellInfo();
    if (cellInfo != null)
    {
      if ((lastRequestCell != null && cellInfo.cellId.equals(lastRequestCell.cellId) &&
          cellInfo.lac.equals(lastRequestCell.lac) && lastResult != null) || !StartupConfig.isStarted())
      {
        if (lastRequestCell != null && cellInfo.cellId.equals(lastRequestCell.cellId) &&
            cellInfo.lac.equals(lastRequestCell.lac) && lastResult != null)
        {
          locationEnabled = true;
          setCoordinates(lastResult.latitude, lastResult.longitude,
                         lastResult.nLatitude, lastResult.nLongitude);
        }
      }
      else
      {
        if (requestId == 0)
        {
          // Only one timeout timer runs at a time; a request sent while one is pending reuses it.
          requestId = MapCanvas.getInstance().scheduleOnce(this, 30000);
        }
        YandexMapsMidlet.mainController.enqueue(buildRequest(cellInfo, "Поиск местоположения"));
        lastRequestCell = cellInfo;
        // Clearing the reply means a repeated call for the same cell before the answer arrives
        // sends another request.
        lastResult = null;
      }
      return true;
    }
    return false;
  }

  /**
   * Polling variant of updateLocation: it does nothing while GPS is active, leaves locationEnabled
   * unchanged and sends an untagged request. It still reports whether cell data was readable.
   */
  private boolean tryUpdateCell()
  {
    final CellInfo cellInfo = readCellInfo();
    if (cellInfo != null && !GpsTracker.gpsActive)
    {
      if ((lastRequestCell != null && cellInfo.cellId.equals(lastRequestCell.cellId) &&
          cellInfo.lac.equals(lastRequestCell.lac) && lastResult != null) || !StartupConfig.isStarted())
      {
        if (lastRequestCell != null && cellInfo.cellId.equals(lastRequestCell.cellId) &&
            cellInfo.lac.equals(lastRequestCell.lac) && lastResult != null)
        {
          setCoordinates(lastResult.latitude, lastResult.longitude,
                         lastResult.nLatitude, lastResult.nLongitude);
        }
      }
      else
      {
        if (requestId == 0)
        {
          requestId = MapCanvas.getInstance().scheduleOnce(this, 30000);
        }
        YandexMapsMidlet.mainController.enqueue(buildRequest(cellInfo, ""));
        lastRequestCell = cellInfo;
        lastResult = null;
      }
    }
    return cellInfo != null;
  }

  /**
   * Builds the lookup URL from the four cell fields plus identity and token parameters. An empty
   * tag gives loader flag 54 and any other tag flag 23; the tag text itself is not sent.
   */
  private HttpLoader buildRequest(CellInfo cellInfo, String tag)
  {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(StartupConfig.cellIdHost);
    stringBuffer.append("/cellid_location/?&cellid=");
    stringBuffer.append(cellInfo.cellId);
    stringBuffer.append("&operatorid=");
    stringBuffer.append(cellInfo.operatorId);
    stringBuffer.append("&countrycode=");
    stringBuffer.append(cellInfo.countryCode);
    stringBuffer.append("&lac=");
    stringBuffer.append(cellInfo.lac);
    stringBuffer.append("&").append(StartupConfig.buildUuidParams());
    stringBuffer.append(AuthManager.tokenQuery());
    HttpLoader loader;
    if (tag.equals(""))
    {
      loader = new HttpLoader(stringBuffer.toString(), this, (byte) 54);
    }
    else
    {
      loader = new HttpLoader(stringBuffer.toString(), this, (byte) 23);
    }
    // Stored so stopLocation can cancel this loader by id.
    requestStamp = loader.id;
    return loader;
  }

  /**
   * Walks the XML reply, collecting attributes of each coordinates element under location and the
   * code attribute of an error element. Every parsed result becomes lastResult; the method returns
   * true, after moving the map, only when both latitude and longitude were found.
   */
  public final boolean parseResponse(final byte[] data)
  {
    CellInfo pos = new CellInfo();
    XmlParser parser = createParser(data);
    if (parser != null)
    {
      try
      {
        String name = findFirstText(parser);
        while (name != null)
        {
          if (name.compareTo("getOperationResultResult") == 0)
          {
            name = findTextUntil(name, parser);
          }
          if (name.compareTo("location") == 0)
          {
            String child = findTextUntil(name, parser);
            while (child != null)
            {
              if (child.compareTo("coordinates") == 0)
              {
                int attributeCount = parser.attributeCount;
                for (int i = 0; i < attributeCount; i++)
                {
                  final String attrName = parser.getAttributeName(i);
                  if (attrName.equals("latitude"))
                  {
                    pos.latitude = parser.getAttributeValue(i);
                  }
                  else if (attrName.equals("longitude"))
                  {
                    pos.longitude = parser.getAttributeValue(i);
                  }
                  else if (attrName.equals("nlatitude"))
                  {
                    pos.nLatitude = parser.getAttributeValue(i);
                  }
                  else if (attrName.equals("nlongitude"))
                  {
                    pos.nLongitude = parser.getAttributeValue(i);
                  }
                  else if (attrName.equals("description"))
                  {
                    pos.description = parser.getAttributeValue(i);
                  }
                  else if (attrName.equals("code"))
                  {
                    Byte.parseByte(parser.getAttributeValue(i));
                  }
                  else if (attrName.equals("date"))
                  {
                    String dt = parser.getAttributeValue(i);
                    if (!dt.equals(""))
                    {
                      StringBuffer buffer = new StringBuffer();
                      // Reorders a timestamp whose characters 0-3 are the year, 5-6 the month, 8-9
                      // the day and 11-15 the hours and minutes into "DD.MM.YYYY HH:MM"; a shorter
                      // non-empty value throws and falls to the catch.
                      buffer.append(dt.substring(8, 10)).append(".");
                      buffer.append(dt.substring(5, 7)).append(".");
                      buffer.append(dt.substring(0, 4)).append(" ");
                      buffer.append(dt.substring(11, 16));
                      pos.date = buffer.toString();
                    }
                    else
                    {
                      pos.date = "";
                    }
                  }
                }
              }
              child = findTextUntil(name, parser);
            }
          }
          else if (name.compareTo("error") == 0)
          {
            int attributeCount = parser.attributeCount;
            for (int i = 0; i < attributeCount; i++)
            {
              final String attrName = parser.getAttributeName(i);
              if (attrName.equals("code"))
              {
                pos.errorCode = Integer.parseInt(parser.getAttributeValue(i));
              }
            }
          }
          name = findFirstText(parser);
        }
        // Incomplete coordinates are discarded
        if (pos.latitude == null || pos.longitude == null)
        {
          pos.latitude = null;
          pos.longitude = null;
          pos.nLatitude = null;
          pos.nLongitude = null;
        }
      }
      catch (final Exception e)
      {
        // Any parse failure is recorded as error code 1.
        pos.errorCode = 1;
      }
    }
    lastResult = pos;
    if (lastResult != null && lastResult.longitude != null && lastResult.latitude != null)
    {
      setCoordinates(lastResult.latitude, lastResult.longitude,
                     lastResult.nLatitude, lastResult.nLongitude);
      return true;
    }
    return false;
  }

  /**
   * Draws the marker only for cell positioning without active GPS. The focus's world coordinates
   * are shifted right by the zoom shift to get current-zoom pixels, then the view offset is
   * subtracted. The marker is drawn only when the accuracy square overlaps the view.
   */
  public final void paint(final Graphics graphics)
  {
    if (locationEnabled && cellReady && !GpsTracker.gpsActive)
    {
      final Images images = Images.getInstance();
      final Point coordinates = images.getFocus();
      if (coordinates != null)
      {
        final int zoomShift = images.getZoomShift();
        int x = (int)(coordinates.x >> zoomShift);
        int y = (int)(coordinates.y >> zoomShift);
        final Point origin = images.getOffset();
        int l = (int)(x - origin.x);
        int t = (int)(y - origin.y);
        if (GeometryUtils.intersects(origin.x, origin.y, origin.x + images.viewWidth, origin.y + images.viewHeight,
                                         (int)(x - accuracyRadius), (int)(y - accuracyRadius),
                                         (int)(x + accuracyRadius), (int)(y + accuracyRadius)))
        {
          // The disc is centred on the point: half the size is subtracted from the top-left
          // corner, and the light-blue ring is drawn one pixel larger all round.
          int markerOffset = markerSize >> 1;
          graphics.setColor(0xFFFFFF);
          graphics.fillArc(l - markerOffset, t - markerOffset, markerSize, markerSize, 0, 360);
          graphics.setColor(0xC8C8FF);
          graphics.drawArc(l - markerOffset - 1, t - markerOffset - 1, markerSize + 2, markerSize + 2, 0, 360);
          graphics.drawImage(markerImage, l, t, Graphics.HCENTER | Graphics.VCENTER);
        }
      }
    }
  }

  /**
   * Reports whether the 128-pixel tile at column x, row y overlaps the accuracy square; shifting
   * by 7 gives the tile's pixel origin, e.g. column 3 spans pixels 384 to 512.
   */
  public static boolean isCellVisible(final int x, final int y)
  {
    if (locationEnabled && cellReady && !GpsTracker.gpsActive)
    {
      final Images images = Images.getInstance();
      final Point coordinates = images.getFocus();
      if (coordinates != null)
      {
        if (Images.isValidTile(x, y, images.zoomLevel))
        {
          long xx = (x << 7);
          long yy = (y << 7);
          final int zoomShift = images.getZoomShift();
          long xx1 = coordinates.x >> zoomShift;
          long yy1 = coordinates.y >> zoomShift;
          return GeometryUtils.intersects(xx, yy, xx + 128, yy + 128,
                                              xx1 - accuracyRadius, yy1 - accuracyRadius,
                                              xx1 + accuracyRadius, yy1 + accuracyRadius);
        }
      }
    }
    return false;
  }

  /**
   * Fills the accuracy circle in grey into the listener's buffer, with the centre expressed
   * relative to the top-left corner of tile (x, y).
   */
  public static void drawCellMarker(int x, int y)
  {
    final Images images = Images.getInstance();
    final Point coordinates = images.getFocus();
    if (coordinates != null)
    {
      final int zoomShift = images.getZoomShift();
      int xx1 = (int)((coordinates.x >> zoomShift) - (x << 7));
      int yy1 = (int)((coordinates.y >> zoomShift) - (y << 7));
      images.listener.setPixel(0x808080, 2);
      images.listener.buffer.fillCircle(xx1, yy1, accuracyRadius);
    }
  }

  /**
   * Parses both pairs, moves the focus to the first and sets the radius to its distance from the
   * second. A null or malformed value throws and ends the call silently, by which time
   * locationEnabled is already true.
   */
  public final void setCoordinates(String latitude, String longitude, String nLatitude, String nLongitude)
  {
    try
    {
      Images images = Images.getInstance();
      Point coordinates = images.getFocus();
      locationEnabled = true;
      GeoPoint location = new GeoPoint();
      location.lat = Double.valueOf(latitude).doubleValue();
      location.lon = Double.valueOf(longitude).doubleValue();
      // When the second pair is absent, targetCoord keeps its previous value for the zero check
      // below.
      if (nLongitude != null && nLatitude != null)
      {
        targetCoord.lat = Double.valueOf(nLatitude).doubleValue();
        targetCoord.lon = Double.valueOf(nLongitude).doubleValue();
      }
      // A second pair of (0,0) disables location and returns without moving the map or repainting.
      if (targetCoord.lat == 0 && targetCoord.lon == 0)
      {
        locationEnabled = false;
        return;
      }
      else
      {
        Point point1 = Mercator.toPoint(location);
        Point point2 = null;
        if (nLongitude != null && nLatitude != null)
        {
          point2 = Mercator.toPoint(targetCoord);
        }
        if (point1 != null && point2 != null)
        {
          if (coordinates == null)
          {
            coordinates = new Point();
          }
          coordinates.x = point1.x;
          coordinates.y = point1.y;
          images.setFocus(coordinates);
          this.targetX = point2.x;
          this.targetY = point2.y;
          long dx = point1.x - this.targetX;
          long dy = point1.y - this.targetY;
          // The radius is the straight-line distance in world units, scaled to the current zoom,
          // e.g. dx 3000 and dy 4000 give 5000, which a zoom shift of 3 turns into 625 pixels.
          long cellAccuracyKm = (long)Math.sqrt(Math.abs(dx * dx + dy * dy));
          cellAccuracyKm = cellAccuracyKm >> images.getZoomShift();
          accuracyRadius = (int)cellAccuracyKm;
          redrawCells();
          // The map moves to the position unless it was centred elsewhere since "find me".
          if (!AppConfig.needsReload)
          {
            images.scheduleRedraw();
          }
        }
        else if (point1 != null)
        {
          if (coordinates == null)
          {
            coordinates = new Point();
          }
          coordinates.x = point1.x;
          coordinates.y = point1.y;
          images.setFocus(coordinates);
          // Without a second pair, the target sits one unit diagonally away and the radius is
          // fixed at 1, which updateRadius then leaves alone.
          this.targetX = point1.x + 1;
          this.targetY = point1.y + 1;
          accuracyRadius = 1;
          if (!AppConfig.needsReload)
          {
            images.scheduleRedraw();
          }
        }
      }
      MapCanvas.getInstance().requestRepaint();
    }
    catch (final NumberFormatException e)
    {
    }
    catch (final Exception e1)
    {
    }
  }

  /**
   * Recomputes radii for the current zoom shift from stored world positions: first the cell
   * circle, then the contact markers of the active operator mode, each skipping entries whose
   * radius or status is 1.
   */
  public final void updateRadius()
  {
    Images images = Images.getInstance();
    Point coordinates = images.getFocus();
    int zoomShift = images.getZoomShift();
    if (locationEnabled && cellReady)
    {
      // With no focus point, the distance is measured from the world origin instead.
      long dx = -targetX;
      long dy = -targetY;
      if (coordinates != null)
      {
        dx += coordinates.x;
        dy += coordinates.y;
      }
      if (accuracyRadius != 1)
      {
        long cellAccuracyKm = (long)Math.sqrt(Math.abs(dx * dx + dy * dy));
        cellAccuracyKm = cellAccuracyKm >> zoomShift;
        accuracyRadius = (int)cellAccuracyKm;
      }
      redrawCells();
    }
    // Mode 0 reads the contact marker array, and mode 1 reads the operator contact store; any
    // other mode updates no contacts.
    if (AppConfig.operatorIndex == 0)
    {
      MapMarker[] array = ContactsManager.getInstance().contacts;
      if (array != null)
      {
        for (int i = 0; i < array.length; i++)
        {
          if (array[i].enabled)
          {
            long xx = array[i].worldX - array[i].targetX;
            long yy = array[i].worldY - array[i].targetY;
            if (array[i].radius != 1)
            {
              long kmSpeed = (long)Math.sqrt(Math.abs(xx * xx + yy * yy));
              kmSpeed = kmSpeed >> zoomShift;
              array[i].radius = (int)kmSpeed;
            }
          }
        }
      }
    }
    else if (AppConfig.operatorIndex == 1)
    {
      if (OperatorContacts.getCurrent() == null) return;
      OperatorContacts.getInstance();
      for (int i = 0; i < OperatorContacts.getContactCount(); i++)
      {
        if (OperatorContacts.isContactEnabled(i))
        {
          long xx = OperatorContacts.getContactPoint(i).x - OperatorContacts.getContactRelPoint(i).x;
          long yy = OperatorContacts.getContactPoint(i).y - OperatorContacts.getContactRelPoint(i).y;
          if (OperatorContacts.getContactStatus(i) != 1)
          {
            long kmSpeed = (long)Math.sqrt(Math.abs(xx * xx + yy * yy));
            kmSpeed = kmSpeed >> zoomShift;
            OperatorContacts.setContactStatus(i, (int)kmSpeed);
          }
        }
      }
    }
  }

  /**
   * First erases the previously drawn circle through clearPending, then records the current focus
   * in lastPoint. If the new circle touches the view, it re-sets the visible tiles with the final
   * flag true so they are drawn with the circle.
   */
  private void redrawCells()
  {
    clearPending();
    Images images = Images.getInstance();
    Point coordinates = images.getFocus();
    if (coordinates != null)
    {
      if (lastPoint == null)
      {
        lastPoint = new Point();
      }
      lastPoint.x = coordinates.x;
      lastPoint.y = coordinates.y;
      final Point origin = images.getOffset();
      int zoomLevel = images.getZoom();
      int zoomShift = images.getZoomShift();
      final int l = (int)(coordinates.x >> zoomShift);
      final int t = (int)(coordinates.y >> zoomShift);
      if (GeometryUtils.intersects(origin.x, origin.y, origin.x + images.viewWidth, origin.y + images.viewHeight,
                                       (int)(l - accuracyRadius), (int)(t - accuracyRadius),
                                       (int)(l + accuracyRadius), (int)(t + accuracyRadius)))
      {
        // With tracks shown, all tiles are cleared and drawn again instead of one by one.
        if (TrackLayer.showTracks)
        {
          images.clearTileCache();
          images.redrawAll();
        }
        else
        {
          for (int i = images.tileMinX; i <= images.tileMaxX; i++)
          {
            for (int j = images.tileMinY; j <= images.tileMaxY; j++)
            {
              Image image = null;
              ImageCacheEntry entry = TileDownloader.instance.tileStore.findEntry(zoomLevel, i, j, images.mode);
              if (entry != null)
              {
                image = entry.image;
              }
              if (image == null)
              {
                // A tile not found in the store is replaced by the shared empty tile.
                images.tileLayer.setTile(i, j, zoomLevel, Images.emptyTile, (byte)0);
              }
              else
              {
                images.tileLayer.setTile(i, j, zoomLevel, image, (byte)((entry == null) ? 0 : entry.usedSize), true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Redraws the area of the circle last drawn at lastPoint, re-setting its tiles with the final
   * flag false, and then nulls lastPoint so a second call does nothing. With tracks shown, it
   * redraws everything regardless of position.
   */
  private void clearPending()
  {
    if (lastPoint != null)
    {
      final Images images = Images.getInstance();
      if (TrackLayer.showTracks)
      {
        images.clearTileCache();
        images.redrawAll();
      }
      else
      {
        final Point origin = images.getOffset();
        int zoomLevel = images.getZoom();
        int zoomShift = images.getZoomShift();
        final int l = (int)(lastPoint.x >> zoomShift);
        final int t = (int)(lastPoint.y >> zoomShift);
        if (GeometryUtils.intersects(origin.x, origin.y, origin.x + images.viewWidth, origin.y + images.viewHeight,
                                         (int)(l - accuracyRadius), (int)(t - accuracyRadius),
                                         (int)(l + accuracyRadius), (int)(t + accuracyRadius)))
        {
          for (int i = images.tileMinX; i <= images.tileMaxX; i++)
          {
            for (int j = images.tileMinY; j <= images.tileMaxY; j++)
            {
              Image image = null;
              ImageCacheEntry entry = TileDownloader.instance.tileStore.findEntry(zoomLevel, i, j, images.mode);
              if (entry != null)
              {
                image = entry.image;
              }
              if (image == null)
              {
                images.tileLayer.setTile(i, j, zoomLevel, Images.emptyTile, (byte)0);
              }
              else
              {
                images.tileLayer.setTile(i, j, zoomLevel, image, (byte)((entry == null) ? 0 : entry.usedSize), false);
              }
            }
          }
        }
      }
      lastPoint = null;
    }
  }

  /**
   * Cancels the pending request and its timeout, disables location and stops GPS. If GPS is then
   * inactive, it moves the focus into lastPoint and clears it, so the final clearPending redraws
   * the area where the circle was.
   */
  public final void stopLocation()
  {
    YandexMapsMidlet.mainController.cancelTask(requestStamp);
    MapCanvas.getInstance().removeTask(requestId);
    requestId = 0;
    locationEnabled = false;
    GpsTracker.getInstance().fullyStop();
    if (!GpsTracker.gpsActive)
    {
      synchronized (this)
      {
        Images images = Images.getInstance();
        Point userPoint = images.getFocus();
        if (userPoint != null)
        {
          if (CellLocationTracker.getInstance().lastPoint == null)
          {
            lastPoint = new Point();
          }
          lastPoint.x = userPoint.x;
          lastPoint.y = userPoint.y;
          images.setFocus(null);
        }
        // (-1,-1) differs from the (0,0) value that setCoordinates treats as a disabled position.
        targetCoord.lat = -1;
        targetCoord.lon = -1;
      }
      MapCanvas.getInstance().requestRepaint();
    }
    clearPending();
  }

  // Masks a 128x128 tile so that only the part inside the accuracy circle keeps its pixels
  public static Image maskImage(Image image, int i, int j)
  {
    // Returns null when there is no focus, the tile is invalid or the tile does not overlap the
    // circle's square.
    final Images images = Images.getInstance();
    final Point coordinates = images.getFocus();
    if (coordinates != null)
    {
      if (Images.isValidTile(i, j, images.getZoom()))
      {
        final Point origin = images.getOffset();
        int x = (int)((i << 7) - origin.x);
        int y = (int)((j << 7) - origin.y);
        final int zoomShift = images.getZoomShift();
        int k = (int)(coordinates.x >> zoomShift);
        int l = (int)(coordinates.y >> zoomShift);
        int m = (int)(k - origin.x);
        int n = (int)(l - origin.y);
        if (GeometryUtils.intersects(x, y, x + 128, y + 128,
                                         m - accuracyRadius, n - accuracyRadius,
                                         m + accuracyRadius, n + accuracyRadius))
        {
          // The circle is painted into a fresh mutable image, which starts white, and its pixels
          // are read out to serve as the mask.
          Image maskTile = Image.createImage(128, 128);
          Graphics graphics = maskTile.getGraphics();
          graphics.setColor(0xE0E0FF);
          // These are the top-left corner of the circle's bounding box, relative to the tile's own
          // origin.
          int xx = m - x;
          int yy = n - y;
          xx = xx - accuracyRadius;
          yy = yy - accuracyRadius;
          graphics.fillArc(xx, yy, (accuracyRadius << 1) - 1, (accuracyRadius << 1) - 1, 0, 360);
          int buf[] = new int[128 * 128];
          maskTile.getRGB(buf, 0, 128, 0, 0, 128, 128);
          maskTile = Image.createImage(128, 128);
          graphics = maskTile.getGraphics();
          int buf2[] = new int[128 * 128];
          graphics.drawImage(image, 0, 0, 0);
          maskTile.getRGB(buf2, 0, 128, 0, 0, 128, 128);
          int start = 0;
          int end = 128 * 128;
          // Only rows from the circle's top edge, or only rows above its bottom edge, are
          // processed; e.g. yy = 20 starts at pixel 2560, the first pixel of row 20.
          if (yy > 0)
          {
            start = yy << 7;
          }
          else if (y + 128 - n - accuracyRadius > 0)
          {
            end = 128 * 128 - ((y + 128 - n - accuracyRadius) << 7);
          }
          else
          {
            end = 128 * 128;
          }
          int left = 0;
          int right = 128;
          if (xx > 0)
          {
            left = xx;
          }
          else if (x + 128 - m - accuracyRadius > 0)
          {
            right = 128 - (x + 128 - m - accuracyRadius);
          }
          else
          {
            right = 128;
          }
          int column = 0;
          // The column counter wraps after 127 to follow row-major order; start is a whole number
          // of rows, so the counter stays aligned with the pixel index.
          for (int pos = start; pos < end; pos++)
          {
            if (column >= left && column <= right)
            {
              // Outside the circle the white mask leaves the tile pixel unchanged; inside, ANDing
              // with the fill colour lowers the red and green channels, giving the covered area a
              // bluish tint.
              buf2[pos] &= buf[pos];
            }
            column = (column >= 127) ? 0 : (column + 1);
          }
          maskTile = Image.createRGBImage(buf2, 128, 128, false);
          return maskTile;
        }
      }
    }
    return null;
  }

  public final boolean handleStream(HttpLoader httpLoader, int available, InputStream inputStream)
  {
    // Returning false leaves stream handling to the loader itself.
    return false;
  }

  public final void onProgress(HttpLoader httpLoader)
  {
  }

  /**
   * Removes the timeout first so it cannot fire for a request that has already been answered.
   */
  public final void onRequestComplete(HttpLoader httpLoader)
  {
    MapCanvas.getInstance().removeTask(requestId);
    requestId = 0;
    if (AppConfig.operatorIndex == 0)
    {
      if (parseResponse(httpLoader.getData()))
      {
        locationEnabled = true;
      }
      else if (httpLoader.flags != 54)
      {
        ContactsManager.getInstance().refresh();
      }
    }
    else
    {
      if (!parseResponse(httpLoader.getData()))
      {
        if (locationEnabled)
        {
          // In the other operator mode, a failed lookup stops location and shows a message.
          stopLocation();
        }
        AppConfig.showMessage("", "Не удалось определить местоположение");
      }
      else
      {
        locationEnabled = true;
      }
    }
  }

  public final void onRequestError(int percentage, HttpLoader httpLoader)
  {
  }

  public final boolean canHandle(HttpLoader httpLoader)
  {
    return false;
  }

  public final void onComplete(HttpLoader httpLoader)
  {
  }

  /**
   * Dispatches on the timer id: the poll timer, the hint-closing timer and the request timeout.
   */
  public final void onTimer(int id, int time)
  {
    if (id == locationTimerId)
    {
      if (locationEnabled)
      {
        // Polling pauses while tracks are shown and tile loads are still pending.
        if (TrackLayer.showTracks && TileLoader.getInstance().hasPending())
        {
          return;
        }
        // When no cell data can be read and the needsUuid flag is set, a one-time hint is shown;
        // the flag is cleared at once, so the hint appears only once.
        if (!tryUpdateCell() && StartupConfig.needsUuid)
        {
          StartupConfig.needsUuid = false;
          MapControl.instance.deselect(-1);
          SortableRecord[] items = new SortableRecord[1];
          items[0] = new SortableRecord();
          items[0].kind = -1;
          StringBuffer sb = new StringBuffer();
          sb.append("Не удалось определить, где вы находитесь. Используйте поиск");
          if (!MapCanvas.firstTouchDone)
          {
            sb.append(" (<image=hot4>)");
          }
          sb.append(", чтобы найти ваш город");
          items[0].label = sb.toString();
          SoftKeyController controller = SoftKeyController.getInstance();
          int highlight = 0;
          if (controller.rightHint.bubbleWidth != 0)
          {
            // The hint is anchored at the horizontal centre of the right soft-key bubble; without
            // a bubble it is not shown.
            highlight = controller.listPosition - (controller.rightHint.bubbleWidth / 2);
          }
          if (highlight != 0)
          {
            Images images = Images.getInstance();
            Point origin = images.getOffset();
            int zoom = images.getZoomShift();
            // Screen positions are turned into world units by adding the view offset and shifting
            // left by the zoom shift, the inverse of the conversion in paint.
            items[0].timestamp = (highlight + origin.x) << zoom;
            items[0].priority = ((MapCanvas.height - SoftKeyController.barHeight) + origin.y) << zoom;
            items[0].count = (MapCanvas.height - SoftKeyController.barHeight) - ImageCache.lineHeight();
            MapControl.instance.showObject(items[0]);
          }
          getInstance().dialogTimerId = MapCanvas.getInstance().scheduleRepeating(getInstance(), 5000);
        }
      }
    }
    else if (id == dialogTimerId)
    {
      MapControl.instance.deselect(-1);
    }
    else if (id == requestId)
    {
      // On timeout the cell is read again and the id is cleared, so the next request can schedule
      // a fresh timeout; the request in flight is not cancelled.
      readCellInfo();
      requestId = 0;
    }
  }
}
