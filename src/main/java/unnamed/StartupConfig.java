/*
 * Fetches the server's startup configuration, applies it to static fields used by the rest of the
 * application, and then chooses which update, cache or news dialog to show. requestStartup sends
 * the app version, platform, screen size, device vendor, model and uuid to the startup URL.
 * onRequestComplete unpacks the reply and has parseResponse fill in versions, hosts, news,
 * features and the start position. It then rewrites jadUrl for the device and walks a fixed order
 * of checks, with at most one dialog branch taken per reply. All state is static; the single
 * instance only serves as the HTTP listener, and startedState makes later requestStartup calls
 * return early once a reply has succeeded.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import yandexmaps.YandexMapsMidlet;

/**
 * Extends XmlUtils so that parseResponse can use the inherited helpers createParser,
 * findFirstText, findTextUntil and readTextAfter.
 */
public final class StartupConfig extends XmlUtils implements CommandListener2
{
  /**
   * Created lazily by getInstance and passed as the listener of each startup request.
   */
  private static StartupConfig instance = null;
  /**
   * Cached by getAppVersionName, which also derives appVersionCode from it by joining the digits
   * around the dot, so "3.05" gives 305.
   */
  private static String versionName = "";
  public static int appVersionCode = 0;
  /**
   * A value of 1 or less means no cache version is recorded yet; the first reply then adopts the
   * server's curMapVersion.
   */
  public static int currentMapVersion = 1;
  /**
   * Server map version from the previous reply. Because it is replaced after each check, the
   * optional map update is flagged only when the server reports a version newer than the last one
   * seen.
   */
  public static int previousMapVersion = 1;
  /**
   * Cleared when the user postpones an optional app update, which suppresses that prompt on later
   * replies.
   */
  public static boolean updateDialogEnabled = true;
  public static boolean mustUpdate = false;
  
  /**
   * Both are read from the app element's attributes and stay -1 until a reply carries them.
   */
  private static int curAppVersion = -1;
  private static int minAppVersion = -1;
  /**
   * Read from the app element's text and rewritten in onRequestComplete into the device-specific
   * descriptor URL.
   */
  private static String jadUrl = "";
  private static String changelog = "";
  /**
   * Id of the news item last queued for display; a reply carrying the same id does not queue it
   * again.
   */
  public static int shownNewsId = -1;
  private static int newsId = -1;
  private static String newsUrl = "";
  private static String newsText = "";
  public static String uuid = "";
  
  /**
   * Filled from the maps element; mapVersions and changeLogs hold only entries newer than
   * currentMapVersion, in document order.
   */
  private static int minMapVersion = -1;
  public static int curMapVersion = -1;
  private static int[] mapVersions = new int[0];
  private static String[] changeLogs = new String[0];
  
  /**
   * Start position and zoom used when the first reply triggers the follow-up request; the openpos
   * element overrides them.
   */
  private static double startLat = 55.754039D;
  private static double startLon = 37.6190485D;
  private static int startZoom = 12;
  
  /**
   * Filled from query_hosts by their type attribute; any host still empty after a parse falls back
   * to ServerUrls.serverUrl.
   */
  public static String defaultHost = "";
  public static String searchHost = "";
  public static String tilesHost = "";
  public static String userPoiCatsHost = "";
  public static String userPoiVoteHost = "";
  public static String userPoiGetHost = "";
  public static String userPoiSendHost = "";
  private static String userPoiIconGetHost = "";
  public static String trafficGetHost = "";
  public static String trafficSendHost = "";
  public static String userReportHost = "";
  public static String authHost = "";
  public static String clubListHost = "";
  public static String clubUsersHost = "";
  private static String clubUserSearchHost = "";
  public static String moodIconsHost = "";
  public static String moodBandHost = "";
  public static String userPrefsHost = "";
  public static String cellIdHost = "";
  private static String gpsStatHost = "";
  public static String sessionLogsHost = "";
  public static String megafonHost = "";
  public static String geocodeHost = "";
  public static String trafficCollectHost = "";
  public static String wifiPoolHost = "";
  
  /**
   * Zoom ranges that the objectshowintervals element can override.
   */
  public static int scalelineMinZoom = 4;
  public static int scalelineMaxZoom = 17;
  public static int userPoiMinZoom = 7;
  public static int userPoiMaxZoom = 17;
  
  /**
   * Set when the reply contains an error element, and cleared by onRequestComplete before it shows
   * the connection dialog.
   */
  private static String errorMessage = null;
  /**
   * Set when a request goes out without a uuid, so that the first reply leads to a second request
   * carrying the received uuid.
   */
  private static boolean needsStartup;
  public static String platform = "";
  
  /**
   * -1 until a reply is fully processed, then 1; isStarted reads it.
   */
  private static byte startedState = -1;
  /**
   * When the running version differs from prevAppVersion, the old value moves to olderAppVersion
   * and prevAppVersion takes the running version.
   */
  public static int prevAppVersion;
  public static int olderAppVersion;
  // bit flags: 1 map update, 2 forced map update, 4 news to show, 8 unsupported cache
  public static byte pendingActions = 0;
  /**
   * needsUuid is raised together with needsStartup; needsRefresh is raised when the cache map
   * version differs from the server's.
   */
  public static boolean needsUuid = false;
  public static boolean needsRefresh = false;
  
  /**
   * Creates the instance on first call and starts one UpdateThread with it; later calls return the
   * same object.
   */
  public static StartupConfig getInstance()
  {
    if (instance == null) {
      instance = new StartupConfig();
      new UpdateThread().start();
    }
    return instance;
  }
  
  public static boolean isStarted()
  {
    // True only after onRequestComplete has reached the version checks for a parsed reply.
    return startedState > 0;
  }
  
  /**
   * Shows the news text. It returns true when the user closes it, after refreshing the app. It
   * returns false after the user follows the link, which exits the application.
   */
  public static boolean showNews()
  {
    // XOR clears bit 4 because every caller shown here checks that the bit is set first.
    pendingActions = (byte)(pendingActions ^ 0x4);
    Screen screen = FormManager.createAlert("Новости", newsText, false);
    MenuItem menuitem = new MenuItem(null);
    menuitem.label = "Перейти";
    // The left command is added only when the news has a URL, so news without a link offers only
    // the close command.
    if ((newsUrl != null) && (newsUrl.length() > 0)) {
      screen.setLeftCommand(menuitem, false);
    }
    MenuItem menuitem1 = new MenuItem(null);
    menuitem1.label = "Закрыть";
    screen.rightCommand = menuitem1;
    // The close command refreshes the app and returns control to the caller's remaining flow.
    if (FormManager.instance.showElement(screen) == menuitem1) {
      AppConfig.getInstance().refreshAll();
      return true;
    }
    // Runs a Loader for newsUrl on its own thread and waits for it to finish. Exceptions are
    // swallowed, so the exit below runs in every case.
    try {
      Loader loader = new Loader(newsUrl);
      Thread thread = new Thread(loader);
      thread.start();
      thread.join();
    }
    catch (Exception e) {}
    
    AppConfig.getInstance().exit();
    return false;
  }
  
  /**
   * Lists the map changelogs and offers to update the map cache. With mustUpdate the right command
   * is labelled for exit, and the caller exits the app after it returns. Both return points yield
   * true.
   */
  public static boolean showUpdateDialog(boolean mustUpdate)
  {
    boolean cleared;
    // the dialog is shown again until the map cache has been cleared
    for (cleared = false; !cleared; cleared = MainMenu.clearMapCache()) {
      StringBuffer buf = new StringBuffer();
      int nChangedVersions = changeLogs.length;
      if (mustUpdate) {
        buf.append("Ваша версия карт устарела и будет заменена на новую");
        buf.append("\n\n");
      }
      for (int i = 0; i < nChangedVersions; i++) {
        buf.append(changeLogs[i]);
        // Entries are joined with newlines and no trailing newline, so {"A","B"} gives "A\nB".
        if (i != nChangedVersions - 1) {
          buf.append("\n");
        }
      }
      Screen screen = FormManager.createAlert("Обновление", buf.toString(), false);
      MenuItem menuitem = new MenuItem(null);
      menuitem.label = "Обновить";
      screen.setLeftCommand(menuitem, false);
      MenuItem menuitem1 = new MenuItem(null);
      menuitem1.label = (mustUpdate ? "Выход" : "Позже");
      screen.rightCommand = menuitem1;
      // Right command: for an optional update it goes on to the pending news or refreshes the app.
      // A forced update returns immediately. The left command falls through to the loop condition,
      // which clears the cache.
      if (FormManager.instance.showElement(screen) == menuitem1) {
        if (!mustUpdate) {
          if ((pendingActions & 0x4) != 0) {
            showNews();
          } else
            AppConfig.getInstance().refreshAll();
        }
        return true;
      }
    }
    
    return cleared;
  }
  
  /**
   * Announces a newer app version with its changelog. It returns true if the user picks the right
   * command. Otherwise it loads jadUrl and exits, and the method returns false only if exit
   * returns.
   */
  public static boolean showChangelogDialog(boolean forceUpdate)
  {
    StringBuffer stringbuf = new StringBuffer();
    stringbuf.append("Выпущена новая версия приложения\n<b><color=ff0000>Я</color>ндекс.Карты</b> - ");
    // Prints the hundreds digit, a dot, then the tens digit plus the units digit. For
    // curAppVersion 305 that gives "3." followed by 0 + 5, i.e. "3.5".
    stringbuf.append(curAppVersion / 100).append(".");
    stringbuf.append(curAppVersion / 10 - 10 * (curAppVersion / 100) + (curAppVersion - 10 * (curAppVersion / 10)));
    stringbuf.append("\n\n");
    if (forceUpdate) {
      stringbuf.append("Ваша версия приложения не поддерживается. Обновите приложение и воспользуйтесь новыми возможностями:");
    } else
      stringbuf.append("Новые возможности:");
    stringbuf.append("\n");
    stringbuf.append(changelog);
    String changelog2 = stringbuf.toString();
    Screen screen = FormManager.createAlert("Внимание", changelog2, false);
    MenuItem menuitem = new MenuItem(null);
    menuitem.label = "Обновить";
    screen.setLeftCommand(menuitem, false);
    MenuItem menuitem1 = new MenuItem(null);
    menuitem1.label = (forceUpdate ? "Выход" : "Позже");
    screen.rightCommand = menuitem1;
    // Postponing an optional update disables the prompt and saves that setting. A forced update
    // just returns true, and the caller then exits.
    if (FormManager.instance.showElement(screen) == menuitem1) {
      if (!forceUpdate) {
        updateDialogEnabled = false;
        AppConfig.flushStore();
      }
      return true;
    }
    try
    {
      // Loads the device-specific descriptor URL on a separate thread and waits for it before
      // exiting.
      Loader loader = new Loader(jadUrl);
      Thread thread = new Thread(loader);
      thread.start();
      thread.join();
      AppConfig.getInstance().exit();
    } catch (Exception e) {
      Screen screen2 = FormManager.createAlert(null, changelog2, false);
      FormManager.instance.showElement(screen2);
      AppConfig.getInstance().exit();
    }
    return false;
  }
  
  public final void onProgress(HttpLoader request) {}
  
  /**
   * Handles the startup reply. It parses the reply, fixes jadUrl, may issue the uuid follow-up
   * request, and then runs the checks in order: app version, forced map update, optional map
   * update, unsupported cache, news, and finally a normal refresh.
   */
  public final void onRequestComplete(HttpLoader request)
  {
    // Ends the loading state begun in requestStartup with the same argument.
    MapScreen.getInstance().endLoading((byte)2);
    byte[] data = request.getData();
    AppConfig config2 = AppConfig.getInstance();
    
    try
    {
      // If unpacking fails, the bytes are parsed as they arrived.
      data = MiscUtil.unpackIfPacked(data);
    }
    catch (Exception e) {}
    catch (Error e) {}
    
    // A reply that is empty, not parseable, or fails midway lands in the connection dialog at the
    // end.
    if (parseResponse(data)) {
      // An error element in an otherwise well-formed reply is also treated as a connection
      // failure.
      if (errorMessage != null) {
        errorMessage = null;
        this.showConnectionError();
        return;
      }
      // replace the ".jad" ending by the variant that fits the device
      StringBuffer stringbuf = new StringBuffer(jadUrl);
      // Cuts the last four characters, so a descriptor named app.jad becomes app-32x32.jad, for
      // example. This expects jadUrl to end with the four-character extension.
      stringbuf.delete(stringbuf.length() - 4, stringbuf.length());
      stringbuf.append("-");
      
      // The size suffix depends on DeviceVendor.getVendor() and the canvas size. For example,
      // vendor 1 with width 200 and height 220 gives 18x18, and width 240 gives 64x64. Unlisted
      // vendors get 18x18.
      if (DeviceVendor.getVendor() == 5) {
        stringbuf.append("24x24");
      }
      else if ((DeviceVendor.getVendor() == 4) || (DeviceVendor.getVendor() == 6)) {
        stringbuf.append("32x32");
      }
      else if (DeviceVendor.getVendor() == 3) {
        if (MapCanvas.width < 176)
        {
          stringbuf.append("15x15");
        }
        else if (MapCanvas.width >= 240)
        {
          stringbuf.append("32x32");
        }
        else
        {
          stringbuf.append("15x15");
        }
      } else if (DeviceVendor.getVendor() == 1) {
        if (MapCanvas.width < 176)
        {
          stringbuf.append("18x18");
        } else if (MapCanvas.width >= 240)
        {
          stringbuf.append("64x64");
        }
        else if (MapCanvas.height == 220) {
          stringbuf.append("18x18");
        } else {
          stringbuf.append("32x32");
        }
      }
      else {
        stringbuf.append("18x18");
      }
      
      stringbuf.append(".jad");
      jadUrl = stringbuf.toString();
      
      // First reply when no uuid was known: centre the map on the start position and resend the
      // request, which now includes any uuid this reply set. The flag is cleared after the call,
      // so the next reply runs the checks below.
      if (needsStartup) {
        Point point = Mercator.toPoint(new GeoPoint(startLat, startLon));
        Images.getInstance().zoomAt(startZoom, point.x, point.y);
        this.requestStartup();
        needsStartup = false;
        return;
      }
      
      // Marks startup as done, so further requestStartup calls return early.
      startedState = 1;
      
      int minVer = minAppVersion;
      // A supported app version enables the grid, clears the tile cache and reloads tiles before
      // any dialog appears.
      if (appVersionCode >= minVer) {
        Images.gridEnabled = true;
        TileLoader.clearCache();
        Images.getInstance().reloadTiles();
      }
      
      // Queues the news only if it has text and its id differs from the last one queued.
      if (newsText != null) {
        if ((shownNewsId != newsId) && (!newsText.equals(""))) {
          shownNewsId = newsId;
          pendingActions = (byte)(pendingActions | 0x4);
        }
      }
      
      // Example with minMapVersion 4 and curMapVersion 6. Cache version 3 sets bit 2. Cache 5 with
      // previous server version 5 sets bit 1. Cache 5 with previous 6 only sets needsRefresh.
      // Cache 7 with previous 6 sets bit 8.
      if (AppConfig.offlineEnabled) {
        if (currentMapVersion > 1) {
          if (currentMapVersion < minMapVersion) {
            pendingActions = (byte)(pendingActions | 0x2);
            needsRefresh = true;
          }
          else if (previousMapVersion < curMapVersion) {
            pendingActions = (byte)(pendingActions | 0x1);
            needsRefresh = true;
          }
          else if ((currentMapVersion >= minMapVersion) && (currentMapVersion < curMapVersion)) {
            needsRefresh = true;
          } else if (currentMapVersion > curMapVersion) {
            pendingActions = (byte)(pendingActions | 0x8);
          }
        }
        else {
          // With no recorded cache version, the server's current version is adopted and stored at
          // once.
          currentMapVersion = curMapVersion;
          AppConfig.flushStore();
        }
      }
      // Must follow the checks above, which compare against the value from the previous reply.
      previousMapVersion = curMapVersion;
      
      if (appVersionCode != prevAppVersion) {
        olderAppVersion = prevAppVersion;
        prevAppVersion = appVersionCode;
      }
      // Unsupported app version: shows the forced dialog and stops here. The exit after the right
      // command is needed because the dialog itself exits only on the update path.
      if (appVersionCode < minVer) {
        mustUpdate = true;
        if (showChangelogDialog(true)) {
          AppConfig.getInstance().exit();
        }
        return;
      }
      // Supported but older version: offers the update only while the prompt is enabled, then
      // continues to the map checks.
      if ((appVersionCode >= minVer) && (appVersionCode < curAppVersion)) {
        mustUpdate = true;
        if ((updateDialogEnabled) && 
          (showChangelogDialog(false))) {
          updateDialogEnabled = false;
          AppConfig.flushStore();
        }
      }
      
      // The map checks run only in offline mode and while MapCache.mapState is not 5. A forced
      // update exits the app after the dialog.
      if ((AppConfig.offlineEnabled) && (MapCache.mapState != 5) && ((pendingActions & 0x2) != 0)) {
        if (showUpdateDialog(true)) {
          AppConfig.getInstance().exit();
        }
        return;
      }
      // Optional map update. Its dialog handles the news or the refresh itself, so this method
      // stops here.
      if ((AppConfig.offlineEnabled) && (MapCache.mapState != 5) && ((pendingActions & 0x1) != 0)) {
        showUpdateDialog(false);
        return;
      }
      // The cache is newer than the server's version. Declining goes to the news or a refresh;
      // accepting clears the map cache and nothing else runs here.
      if ((AppConfig.offlineEnabled) && (MapCache.mapState != 5) && ((pendingActions & 0x8) != 0)) {
        Screen screen3 = FormManager.createAlert("Внимание", "Ваша версия кэша не поддерживается Мобильными Яндекс.Картами. Очистить?", false);
        MenuItem threads2 = new MenuItem(null);
        threads2.label = "Да";
        screen3.setLeftCommand(threads2, false);
        MenuItem commands = new MenuItem(null);
        commands.label = "Нет";
        screen3.rightCommand = commands;
        if (FormManager.instance.showElement(screen3) == commands) {
          if ((pendingActions & 0x4) != 0) {
            showNews(); return;
          }
          AppConfig.getInstance().refreshAll();
          
          return;
        }
        MainMenu.clearMapCache();
        return;
      }
      // If the user followed the news link, the app is exiting, so the refresh below is skipped.
      if (((pendingActions & 0x4) != 0) && (!showNews())) {
        return;
      }
      config2.refreshAll();
      if (config2.mapRenderer != null) {
        config2.mapRenderer.refresh();
      }
      if (AppConfig.lbsEnabled) {
        // Shown only when the features element enabled operator_lbs.
        FormManager.instance.addElement(new SplashScreen2());
      }
      MapCanvas.getInstance().requestRepaint();
      return;
    }
    
    this.showConnectionError();
  }
  
  /**
   * Transport failures end the loading state and show the same retry/offline choice as an
   * unparseable reply.
   */
  public final void onRequestError(int reason, HttpLoader request)
  {
    MapScreen.getInstance().endLoading((byte)2);
    showConnectionError();
  }
  
  /**
   * Sends the startup request unless a reply has already succeeded.
   */
  public final void requestStartup()
  {
    if (isStarted()) {
      return;
    }
    MapScreen.getInstance().startLoading((byte)2);
    StringBuffer buf = new StringBuffer("midp2");
    buf.append("full");
    platform = buf.toString();
    
    // An empty uuid marks this as the first request, so the reply triggers a second one.
    if (uuid.equals("")) {
      needsStartup = true;
      needsUuid = true;
    }
    
    String s1 = platform;
    short w = MapCanvas.width;
    short h = MapCanvas.height;
    
    // For example, version 305 on a 240x320 screen gives serverUrl +
    // "/startup?app_version=305&app_platform=midp2full&screen_w=240&screen_h=320&manufacturer=…",
    // then the optional model and uuid, "&utf" and the clid parameter.
    StringBuffer stringbuf = new StringBuffer();
    stringbuf.append(ServerUrls.serverUrl);
    
    stringbuf.append("/startup?app_version=").append(appVersionCode);
    stringbuf.append("&app_platform=").append(s1);
    stringbuf.append("&screen_w=").append(w); stringbuf.append("&screen_h=").append(h);
    stringbuf.append("&manufacturer=").append(UrlEncoder.encode(DeviceVendor.getVendorName()));
    
    String str = System.getProperty("microedition.platform");
    
    // The model is sent only when the platform property exists and is not empty.
    if ((str != null) && (!str.equals("")))
      stringbuf.append("&model=").append(UrlEncoder.encode(str));
    if ((uuid != null) && (uuid.length() > 0))
      stringbuf.append("&").append("uuid=").append(uuid);
    stringbuf.append("&utf");
    stringbuf.append(AppConfig.buildClidParam());
    // The request is queued with this object as listener, so the reply arrives in
    // onRequestComplete or onRequestError.
    HttpLoader hl = new HttpLoader(stringbuf.toString(), this, (byte)1);
    YandexMapsMidlet.mainController.enqueue(hl);
  }
  
  /**
   * Returns "uuid=<id>" followed by the clid parameter, with no leading separator, or an empty
   * string while no uuid is known.
   */
  public static String buildUuidParams() {
    StringBuffer stringbuf = new StringBuffer();
    if ((uuid != null) && (uuid.length() > 0)) {
      stringbuf.append("uuid=").append(uuid);
      stringbuf.append(AppConfig.buildClidParam());
    }
    return stringbuf.toString();
  }
  
  /**
   * Walks the reply's top-level elements, handling error and startup, and stores the values into
   * the static fields. It returns false for empty or unparseable data or for any exception, such
   * as a non-numeric attribute. Fields already assigned by then keep their new values.
   */
  private static boolean parseResponse(byte[] response)
  {
    if ((response == null) || (response.length == 0))
      return false;
    XmlParser parser = createParser(response);
    if (parser == null) {
      return false;
    }
    try
    {
      // findFirstText yields the next element name or null at the end; inner loops pass the
      // enclosing name to findTextUntil, which returns null once that element is exhausted.
      String tag = findFirstText(parser);
      while (tag != null) {
        if (tag.compareTo("error") == 0) {
          String errorDescription = readTextAfter(parser);
          // A missing description falls back to the fixed connection-failure text.
          errorMessage = (errorDescription == null ? "Не удалось проверить версию приложения." : errorDescription);
        } else if (tag.compareTo("startup") == 0) {
          String st = findTextUntil(tag, parser);
          while (st != null) {
            int i = 0; int n = 0;
            if (st.compareTo("app") == 0) {
              n = parser.getAttributeCount();
              for (i = 0; i < n; i++)
                if (parser.getAttributeName(i).compareTo("cur_app_version") == 0) {
                  curAppVersion = Integer.parseInt(parser.getAttributeValue(i));
                } else if (parser.getAttributeName(i).compareTo("min_app_version") == 0) {
                  minAppVersion = Integer.parseInt(parser.getAttributeValue(i));
                }
              // The app element's text is the descriptor URL later rewritten in onRequestComplete.
              jadUrl = readTextAfter(parser);
            } else if (st.compareTo("changelog") == 0) {
              changelog = readTextAfter(parser);
            } else if (st.compareTo("news") == 0) {
              n = parser.getAttributeCount();
              for (i = 0; i < n; i++) {
                String key;
                if ((key = parser.getAttributeName(i)).equals("id")) {
                  newsId = Integer.parseInt(parser.getAttributeValue(i));
                } else if (key.equals("url")) {
                  newsUrl = parser.getAttributeValue(i);
                }
              }
              // Attributes must be read before readTextAfter moves the parser to the element's
              // text.
              newsText = readTextAfter(parser);
            } else if (st.compareTo("ui_actions_log") == 0) {
              n = parser.getAttributeCount();
              StringBuffer logEvents = new StringBuffer();
              for (i = 0; i < n; i++) {
                if (parser.getAttributeName(i).compareTo("events") == 0) {
                  logEvents.append(parser.getAttributeValue(i));
                }
              }
              // A mask of 0 is taken from the element's text. A mask of 1 enables key logging for
              // the listed events and becomes 2, so keys are enabled at most once.
              if (UiActionLog.logMask == 0) {
                UiActionLog.logMask = Byte.parseByte(readTextAfter(parser));
              }
              if (UiActionLog.logMask == 1) {
                UiActionLog.getInstance().enableKeys(logEvents.toString());
                UiActionLog.logMask = 2;
              }
            } else if (st.compareTo("uuid") == 0) {
              uuid = readTextAfter(parser);
            } else if (st.compareTo("operator") == 0) {
              n = parser.getAttributeCount();
              for (i = 0; i < n; i++)
                if (parser.getAttributeName(i).compareTo("msisdn") == 0) {
                  // Any msisdn attribute is stored in AppConfig.pendingUrl before the operator
                  // name is read.
                  AppConfig.pendingUrl = parser.getAttributeValue(i);
                }
              String operatorName = readTextAfter(parser);
              if ((operatorName != null) && (operatorName.length() != 0)) {
                operatorName = operatorName.toUpperCase();
                n = AppConfig.operatorIds.length;
                // Compares names case-insensitively with AppConfig.operatorIds. If nothing
                // matches, operatorIndex keeps its previous value; an empty name sets -1.
                for (byte oi = 0; oi < n; oi = (byte)(oi + 1)) {
                  if (operatorName.equals(AppConfig.operatorIds[oi].toUpperCase())) {
                    AppConfig.operatorIndex = oi;
                    break;
                  }
                }
              } else {
                AppConfig.operatorIndex = -1;
              }
              // Theme and server URLs are switched for the resolved index even when it is -1.
              Theme.applyTheme(AppConfig.operatorIndex);
              ServerUrls.setOperator(AppConfig.operatorIndex);
              if (AppConfig.operatorIndex == 0)
              {
                // Index 0 also loads the records of ContactsManager's mtsAuth.
                ContactsManager.getInstance().mtsAuth.loadRecords();
              }
            }
            else if (st.compareTo("features") == 0) {
              String feature = findTextUntil(st, parser);
              while (feature != null) {
                if (feature.compareTo("operator_branding") == 0) {
                  n = parser.getAttributeCount();
                  for (i = 0; i < n; i++)
                    if (parser.getAttributeName(i).compareTo("timeout") == 0) {
                      // The timeout attribute is in seconds, e.g. 30 becomes 30000 ms.
                      AppConfig.timeoutMs = (Integer.parseInt(parser.getAttributeValue(i)) * 1000);
                    }
                } else if (feature.compareTo("operator_lbs") == 0) {
                  AppConfig.lbsEnabled = true;
                } else if (feature.compareTo("network_scanner") == 0) {
                  n = parser.getAttributeCount();
                  // Missing attributes stay 0. Any enabled value other than 1 disables the
                  // scanner, and the timings are applied only when it is enabled.
                  int enabled = 0, stimeout = 0, ttimeout = 0, interval = 0;
                  for (i = 0; i < n; i++) {
                    if (parser.getAttributeName(i).compareTo("enabled") == 0) {
                      enabled = Integer.parseInt(parser.getAttributeValue(i));
                    }
                    if (parser.getAttributeName(i).compareTo("scan_timeout") == 0) {
                      stimeout = Integer.parseInt(parser.getAttributeValue(i));
                    }
                    else if (parser.getAttributeName(i).compareTo("send_timeout") == 0) {
                      ttimeout = Integer.parseInt(parser.getAttributeValue(i));
                    } else if (parser.getAttributeName(i).compareTo("error_timeout") == 0) {
                      interval = Integer.parseInt(parser.getAttributeValue(i));
                    }
                  }
                  WifiPoolReporter scanner = WifiPoolReporter.getInstance();
                  scanner.setEnabled(enabled == 1);
                  if (enabled == 1) {
                    scanner.startRecording(stimeout);
                    scanner.scheduleFlush(ttimeout);
                    scanner.setMaxOffline(interval);
                  }
                }
                else if (feature.compareTo("traffic_collect") == 0) {
                  n = parser.getAttributeCount();
                  // Unlike the scanner, a disabled entry leaves the tracker untouched; the timings
                  // are set only for enabled 1.
                  int enabled = 0, scanTimeout = 0, sendTimeout = 0, errorTimeout = 0;
                  for (i = 0; i < n; i++) {
                    if (parser.getAttributeName(i).compareTo("enabled") == 0)
                      enabled = Integer.parseInt(parser.getAttributeValue(i));
                    if (parser.getAttributeName(i).compareTo("scan_timeout") == 0)
                      scanTimeout = Integer.parseInt(parser.getAttributeValue(i));
                    if (parser.getAttributeName(i).compareTo("send_timeout") == 0)
                      sendTimeout = Integer.parseInt(parser.getAttributeValue(i));
                    if (parser.getAttributeName(i).compareTo("error_timeout") == 0)
                      errorTimeout = Integer.parseInt(parser.getAttributeValue(i));
                  }
                  GpsTracker tracker = GpsTracker.getInstance();
                  if (enabled == 1) {
                    tracker.setTimeout(scanTimeout);
                    tracker.setTickInterval(sendTimeout);
                    tracker.setCollectPeriod(errorTimeout);
                  }
                }
                feature = findTextUntil(st, parser);
              }
            } else if (st.compareTo("maps") == 0) {
              n = parser.getAttributeCount();
              for (i = 0; i < n; i++) {
                if (parser.getAttributeName(i).compareTo("min_map_version") == 0) {
                  minMapVersion = Integer.parseInt(parser.getAttributeValue(i));
                }
                else if (parser.getAttributeName(i).compareTo("cur_map_version") == 0) {
                  curMapVersion = Integer.parseInt(parser.getAttributeValue(i));
                }
              }
              String changes = findTextUntil(st, parser);
              Vector changeLogVector = new Vector();
              Vector versVector = new Vector();
              while (changes != null) {
                if (changes.compareTo("changes") == 0) {
                  n = parser.getAttributeCount();
                  i = 0;
                  boolean addChange = false;
                  for (i = 0; i < n; i++) {
                    if (parser.getAttributeName(i).compareTo("version") == 0) {
                      Integer mapVer = Integer.valueOf(parser.getAttributeValue(i));
                      // Keeps only versions newer than the cache. For example, with
                      // currentMapVersion 5, changes for 4, 6 and 7 give mapVersions {6, 7} and
                      // two changelog texts.
                      if (mapVer.intValue() > currentMapVersion) {
                        versVector.addElement(mapVer);
                        addChange = true;
                      }
                    }
                  }
                  if (addChange) {
                    changeLogVector.addElement(readTextAfter(parser));
                  }
                }
                changes = findTextUntil(st, parser);
              }
              // The Vector contents are copied into fresh arrays, replacing the results of any
              // earlier reply.
              Integer[] versArray = new Integer[versVector.size()];
              versVector.copyInto(versArray);
              mapVersions = new int[versVector.size()];
              int s = versArray.length;
              for (int sIndex = 0; sIndex < s; sIndex++) {
                mapVersions[sIndex] = versArray[sIndex].intValue();
              }
              
              changeLogs = new String[changeLogVector.size()];
              changeLogVector.copyInto(changeLogs);
            } else if (st.compareTo("openpos") == 0) {
              n = parser.getAttributeCount();
              for (i = 0; i < n; i++) {
                if (parser.getAttributeName(i).compareTo("lat") == 0) {
                  // Coordinates are parsed as float and widened into the double fields.
                  startLat = Float.parseFloat(parser.getAttributeValue(i));
                } else if (parser.getAttributeName(i).compareTo("lon") == 0) {
                  startLon = Float.parseFloat(parser.getAttributeValue(i));
                } else if (parser.getAttributeName(i).compareTo("zoomId") == 0) {
                  startZoom = Integer.parseInt(parser.getAttributeValue(i));
                } else if (parser.getAttributeName(i).compareTo("success") == 0) {
                  int success = Integer.parseInt(parser.getAttributeValue(i));
                }
              }
            } else if (st.compareTo("query_hosts") == 0) {
              for (String host = findTextUntil(st, parser); host != null; host = findTextUntil(st, parser)) {
                if (host.compareTo("host") == 0) {
                  n = parser.getAttributeCount();
                  String type = "";
                  // A host without a type keeps type "", so no field matches; unknown types are
                  // ignored as well.
                  for (i = 0; i < n; i++)
                    if (parser.getAttributeName(i).compareTo("type") == 0)
                      type = parser.getAttributeValue(i);
                  host = readTextAfter(parser);
                  if (type.equals("default")) {
                    defaultHost = host;
                  }
                  else if (type.equals("tiles"))
                    tilesHost = host;
                  else if (type.equals("search"))
                    searchHost = host;
                  else if (type.equals("userpoicats"))
                    userPoiCatsHost = host;
                  else if (type.equals("userpoivote"))
                    userPoiVoteHost = host;
                  else if (type.equals("userpoiget"))
                    userPoiGetHost = host;
                  else if (type.equals("userpoisend"))
                    userPoiSendHost = host;
                  else if (type.equals("userpoiiconget"))
                    userPoiIconGetHost = host;
                  else if (type.equals("trafficget"))
                    trafficGetHost = host;
                  else if (type.equals("trafficsend"))
                    trafficSendHost = host;
                  else if (type.equals("trafficcollect"))
                    trafficCollectHost = host;
                  else if (type.equals("wifipool"))
                    wifiPoolHost = host;
                  else if (type.equals("userreport"))
                    userReportHost = host;
                  else if (type.equals("auth"))
                    authHost = host;
                  else if (type.equals("clublist"))
                    clubListHost = host;
                  else if (type.equals("clubusers"))
                    clubUsersHost = host;
                  else if (type.equals("clubusersearch"))
                    clubUserSearchHost = host;
                  else if (type.equals("moodiconslist"))
                    moodIconsHost = host;
                  else if (type.equals("moodband"))
                    moodBandHost = host;
                  else if (type.equals("userprefs"))
                    userPrefsHost = host;
                  else if (type.equals("cellid"))
                    cellIdHost = host;
                  else if (type.equals("gpsstat"))
                    gpsStatHost = host;
                  else if (type.equals("sessionlogs"))
                    sessionLogsHost = host;
                  else if (type.equals("megafon"))
                    megafonHost = host;
                  else if (type.equals("geocode"))
                    geocodeHost = host;
                }
              }
            } else if (st.compareTo("objectshowintervals") == 0) {
              String interval = findTextUntil(st, parser);
              // The locals persist across interval elements, so only the object and zooms left
              // after the last one are applied below.
              int minZoom = -1; int maxZoom = -1;
              String object = "";
              while (interval != null) {
                if (interval.compareTo("interval") == 0) {
                  n = parser.getAttributeCount();
                  for (i = 0; i < n; i++) {
                    if (parser.getAttributeName(i).compareTo("object") == 0) {
                      object = parser.getAttributeValue(i);
                    } else if (parser.getAttributeName(i).compareTo("min_zoom") == 0) {
                      minZoom = Integer.parseInt(parser.getAttributeValue(i));
                    } else if (parser.getAttributeName(i).compareTo("max_zoom") == 0) {
                      maxZoom = Integer.parseInt(parser.getAttributeValue(i));
                    }
                  }
                }
                interval = findTextUntil(st, parser);
              }
              // Only objects ending in scaleline or userpoi change stored ranges.
              if (object.endsWith("scaleline")) {
                scalelineMinZoom = minZoom;
                scalelineMaxZoom = maxZoom;
              } else if (object.endsWith("userpoi")) {
                userPoiMinZoom = minZoom;
                userPoiMaxZoom = maxZoom;
              } else if (!object.endsWith("semaphores")) {
                object.endsWith("clubusers");
              }
            }
            
            st = findTextUntil(tag, parser);
          }
        }
        tag = findFirstText(parser);
      }
      // Runs after the whole reply is read. A default host first replaces ServerUrls.serverUrl,
      // then every host still empty takes that URL, so each host field ends up non-empty whenever
      // serverUrl is.
      if (defaultHost.length() != 0)
        ServerUrls.serverUrl = defaultHost;
      if (tilesHost.length() == 0) {
        tilesHost = ServerUrls.serverUrl;
      }
      if (searchHost.length() == 0) {
        searchHost = ServerUrls.serverUrl;
      }
      if (userPoiCatsHost.length() == 0) {
        userPoiCatsHost = ServerUrls.serverUrl;
      }
      if (userPoiVoteHost.length() == 0) {
        userPoiVoteHost = ServerUrls.serverUrl;
      }
      if (userPoiGetHost.length() == 0) {
        userPoiGetHost = ServerUrls.serverUrl;
      }
      if (userPoiSendHost.length() == 0) {
        userPoiSendHost = ServerUrls.serverUrl;
      }
      if (userPoiIconGetHost.length() == 0) {
        userPoiIconGetHost = ServerUrls.serverUrl;
      }
      if (trafficGetHost.length() == 0) {
        trafficGetHost = ServerUrls.serverUrl;
      }
      if (trafficSendHost.length() == 0) {
        trafficSendHost = ServerUrls.serverUrl;
      }
      if (userReportHost.length() == 0) {
        userReportHost = ServerUrls.serverUrl;
      }
      if (authHost.length() == 0) {
        authHost = ServerUrls.serverUrl;
      }
      if (clubListHost.length() == 0) {
        clubListHost = ServerUrls.serverUrl;
      }
      if (clubUsersHost.length() == 0) {
        clubUsersHost = ServerUrls.serverUrl;
      }
      if (clubUserSearchHost.length() == 0) {
        clubUserSearchHost = ServerUrls.serverUrl;
      }
      if (moodIconsHost.length() == 0) {
        moodIconsHost = ServerUrls.serverUrl;
      }
      if (moodBandHost.length() == 0) {
        moodBandHost = ServerUrls.serverUrl;
      }
      if (userPrefsHost.length() == 0) {
        userPrefsHost = ServerUrls.serverUrl;
      }
      if (cellIdHost.length() == 0) {
        cellIdHost = ServerUrls.serverUrl;
      }
      if (gpsStatHost.length() == 0) {
        gpsStatHost = ServerUrls.serverUrl;
      }
      if (sessionLogsHost.length() == 0) {
        sessionLogsHost = ServerUrls.serverUrl;
      }
      if (megafonHost.length() == 0) {
        megafonHost = ServerUrls.serverUrl;
      }
      if (geocodeHost.length() == 0) {
        geocodeHost = ServerUrls.serverUrl;
      }
    }
    catch (Exception e) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Reads MIDlet-Version once and caches it. A version without a dot makes substring throw, and
   * the code then falls back to 300.
   */
  public static String getAppVersionName() {
    if (versionName.equals("")) {
      versionName = YandexMapsMidlet.midlet.getAppProperty("MIDlet-Version");
      try {
        String major = versionName.substring(0, versionName.indexOf('.'));
        String minor = versionName.substring(versionName.indexOf('.') + 1, versionName
          .length());
        appVersionCode = Integer.parseInt(major + minor);
      }
      catch (Exception e) {
        appVersionCode = 300;
      }
    }
    return versionName;
  }
  
  /**
   * The remaining listener methods do nothing or return false; the reply is handled entirely in
   * onRequestComplete.
   */
  public final boolean handleStream(HttpLoader request, int bytesread, InputStream is)
  {
    return false;
  }
  
  public final boolean canHandle(HttpLoader request)
  {
    return false;
  }
  
  public final void onComplete(HttpLoader request) {}
  
  /**
   * Offers retry or offline use. The offline choice refreshes the app and resumes services; the
   * other choice sends the startup request again.
   */
  private void showConnectionError()
  {
    String userCommand = FormManager.instance.showChoice("Внимание", "Не удалось проверить версию приложения.", "Повторить", "Оффлайн");
    if (userCommand == "Оффлайн") {
      AppConfig.getInstance().refreshAll();
      YandexMapsMidlet.resumeServices();
      return;
    }
    requestStartup();
  }
}
