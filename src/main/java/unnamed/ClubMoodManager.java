/*
 * Keeps the signed-in user's clubs, mood icons, current mood, nearby club members and mood band in
 * step with several HTTP services, and draws the mood badge on the map. Each request method builds
 * a query URL, queues an HttpLoader with this manager as listener and stores the loader id;
 * onRequestComplete matches the id to the right parser. Most parsers return the token_result
 * value, 2 for a valid session, and a shared switch turns other codes into a re-login prompt or
 * cleared users. Parsers chain the next request, and MapCanvas timers repeat the user and band
 * requests at intervals the server sends. Clubs, moods, recent searches and the current mood are
 * persisted through RmsStorage by readFrom and writeTo, whose field order must match.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import yandexmaps.YandexMapsMidlet;

/**
 * One shared instance acts as the listener for every HttpLoader and MapCanvas timer it creates and
 * as the Persistable for its own RmsStorage. The XmlUtils base supplies createParser,
 * findFirstText, findTextUntil and readTextAfter, which all the parse methods use to walk the
 * replies.
 */
public final class ClubMoodManager extends XmlUtils implements Persistable, ChangeListener, CommandListener2
{
    /**
     * Lazily built by getInstance and set back to null by destroy, so the next getInstance call
     * builds a fresh manager that reloads its stored records.
     */
    private static ClubMoodManager instance = null;

    /**
     * Ids returned by MapCanvas.scheduleOnce. onTimer compares the fired index against them, and
     * every place that reschedules one removes the old task first, so at most one task of each
     * kind is pending.
     */
    private int usersTimerId;
    private int updateTimerId;
    private int retryTimerId;
    private int bandTimerId;
    private int bandRetryTimerId;

    /**
     * Id of the latest loader of each kind. onRequestComplete routes a reply by comparing
     * loader.id with these fields, so a reply to an older request of the same kind matches no
     * field and is ignored once a newer one has been queued.
     */
    private long moodRequestId;
    private long clubSearchRequestId;
    private long usersRequestId;
    private long clubsRequestId;
    private long prefsRequestId;
    private long setPrefsRequestId;
    private long bandRequestId;
    /**
     * Known clubs. For each entry, width holds the club id, height its version, path the display
     * name, name the cache key "uc<id>", animated whether the user checked it, and imageBytes the
     * raw icon kept for persistence. Null until a club list is loaded or read from storage.
     */
    private SmileyData[] clubs;
    /**
     * Club id taken from the clubids node of a prefs reply, or -1 when that node is empty.
     * parseClubs marks only the club with this id as checked.
     */
    private int selectedClubId = -1;
    /**
     * Comma-separated ids of the checked clubs, rebuilt by updateClubIds and sent as clubids in
     * prefs, users, search and band requests. An empty string means no club is checked.
     */
    private String checkedClubIds = "";
    private ImageCache2 imageCache;
    private Bookmark[] users;
    /**
     * Map center x and y recorded when a users request is sent. onLocationChanged measures how far
     * the map has moved from them, and 0 means nothing has been recorded yet.
     */
    private long lastLat;
    private long lastLon;
    /**
     * Strip holding status frames for each screen class. statusIconRect picks the frame that draw
     * paints behind the mood icon.
     */
    private Image statusIcon;
    private Rect statusIconRect;
    private int iconX;
    private Image onlineIcon;
    /**
     * Gate for shouldRequestUsers. cancelUpdate clears it, and requestUsers, selectClub and a
     * single search hit set it again when any club is checked.
     */
    private boolean needsRefresh = true;
    /**
     * Set just before a users request is wanted. requestClubUsers sends only while it is set and
     * clears it, so a call without a fresh refresh falls back to requestUsers.
     */
    private boolean pendingLocationRequest = false;
    /**
     * Recent search strings, newest first and capped at 20 by addRecentSearch.
     */
    private Vector recentSearches;
    private Bookmark[] searchResults;
    /**
     * currentMood is the mood confirmed by the server. pendingMood is the mood just sent, copied
     * into currentMood when the prefs reply carries no error text.
     */
    private MapIcon currentMood = null;
    private MapIcon pendingMood = null;
    /**
     * Result of the latest prefs reply's moodresult node. Both are reset before each prefs parse,
     * so an old message is not shown again.
     */
    private int moodResultCode = -1;
    private String moodResultText = "";
    /**
     * Mood choices. For each entry, trackId is the icon id, label the text, path the cache key
     * "um<id>", and data the raw icon bytes. The static MapIcon.count holds the version of the
     * whole set.
     */
    private MapIcon[] moods;
    /**
     * Chooses what parseClubs does after it accepts a list: true requests mood icons next, false
     * refreshes users. refreshUsers sets it to true, and a version-driven club update from
     * parseUsers sets it to false.
     */
    private boolean fullInfoFlag = true;
    /**
     * Index into moodBand.items of the entry the user picked. Band getters check it against the
     * array bounds before use.
     */
    public int selectedBandIndex = -1;
    /**
     * Stored mood band. offset holds the last timestamp, length the last entry id, fileIndex the
     * max entries, itemIndex the icon version, and items the entries shown. Null makes the next
     * band request start without lasttimestamp.
     */
    private TransferState moodBand;
    public boolean moodSetPending;
    /**
     * Created on the first setMoodText call. dirty is true while a mood-setting request is in
     * flight, and items holds moods waiting to be sent after it.
     */
    private ItemList moodQueue;
    private RmsStorage storage = null;

    public ClubMoodManager()
    {
        Image iconStrip;
        // The cache is set first, and recentSearches is created before loadRecords, because
        // readFrom puts stored icons into the cache and appends saved searches to that vector.
        this.imageCache = ImageCache.instance;
        // Horizontal position of the status badge, moved right past the soft key area reported by
        // DeviceVendor.
        this.iconX = 1 + DeviceVendor.getSoftKeyOffset();
        try
        {
            // If any of these images fails to load, the IOException is swallowed and the remaining
            // image fields stay null. getIconWidth checks statusIcon and onlineIcon for null, and
            // draw catches exceptions.
            this.statusIcon = Image.createImage("/status_uc.png");
            // The status strip holds frames side by side. Screen class 1 uses the 18-pixel frame
            // at x 0, class 2 the 22-pixel frame at x 18 (0+18), and any other class the 26-pixel
            // frame at x 40 (18+22).
            switch (MapCanvas.screenClass)
            {
                case 1:
                    this.statusIconRect = new Rect(0, 0, 18, 18);
                    break;
                case 2:
                    this.statusIconRect = new Rect(18, 0, 22, 22);
                    break;
                default:
                    this.statusIconRect = new Rect(40, 0, 26, 26);
                    break;
            }
            // The no-mood placeholder is added to the shared cache only once. It is the region {0,
            // 0, 15, 15} cropped from uc.png, and later managers reuse the cached copy.
            if (this.imageCache.getImage("not_mood") == null)
            {
                iconStrip = Image.createImage("/uc.png");
                Image unknownIcon = ImageUtils.cropImage(iconStrip, new int[]{0, 0, 15, 15});
                this.imageCache.putImage(unknownIcon, "not_mood");
            }
            this.onlineIcon = Image.createImage("/online_uc.png");
        } catch (IOException e)
        {
        }
        this.recentSearches = new Vector();
        this.searchResults = new Bookmark[0];
        // The storage is keyed "_uc" and given this manager, so loadRecords restores the saved
        // state before the constructor returns.
        this.storage = new RmsStorage("_uc", this);
        this.storage.loadRecords();
    }

    public static ClubMoodManager getInstance()
    {
        if (instance == null)
        {
            instance = new ClubMoodManager();
        }
        return instance;
    }

    /**
     * Lets callers test for the singleton without building it, and so without loading storage or
     * images.
     */
    public static boolean isCreated()
    {
        if (instance != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Stops the band timers, drops users and band state, saves the records and discards the
     * singleton. Any exception is swallowed, so the method always returns normally.
     */
    public static void destroy()
    {
        if (instance != null)
        {
            try
            {
                instance.moodBand = null;
                instance.pendingMood = null;
                MapCanvas.getInstance().removeTask(instance.bandRetryTimerId);
                MapCanvas.getInstance().removeTask(instance.bandTimerId);
                instance.clearUsers();
                instance.storage.saveRecords();
                instance = null;
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Removes the user markers and blocks shouldRequestUsers until something sets needsRefresh
     * again.
     */
    public final void cancelUpdate()
    {
        clearUsers();
        this.needsRefresh = false;
    }

    public final MapIcon getCurrentMood()
    {
        return this.currentMood;
    }

    public final MapIcon[] getMoods()
    {
        return this.moods;
    }

    /**
     * Rebuilds checkedClubIds, re-arms the refresh gate if any club is checked, and sends a prefs
     * request carrying the club ids. The band is dropped so the next band request starts afresh
     * for the new club set.
     */
    public final void requestUsers()
    {
        updateClubIds();
        if (!this.checkedClubIds.equals(""))
        {
            this.needsRefresh = true;
        }
        sendUserPrefs(null, false, false);
        this.moodBand = null;
    }

    /**
     * True only with a session token, a loaded non-empty club list, and SmileyData.cached set by a
     * successful club parse.
     */
    public final boolean hasClubs()
    {
        if (AuthManager.hasToken() && this.clubs != null && SmileyData.cached && this.clubs.length > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * A null clublist means the list is built here. An empty result asks for the list without full
     * info, and a comma list asks full info for those ids. Does nothing without a token.
     */
    private void requestClubs(String clublist)
    {
        if (AuthManager.hasToken())
        {
            String missingIds;
            if (clublist == null)
            {
                // Without an explicit list, ask full info for clubs that have no icon yet
                if (this.clubs != null)
                {
                    int i;
                    StringBuffer idList = new StringBuffer();
                    int count = this.clubs.length;
                    for (i = 0; i < count; i++)
                    {
                        if (this.clubs[i].image == null)
                        {
                            if (idList.length() != 0)
                            {
                                idList.append(",");
                            }
                            idList.append(this.clubs[i].width);
                        }
                    }
                    if (idList.length() != 0)
                    {
                        missingIds = idList.toString();
                    } else
                    {
                        missingIds = "";
                    }
                } else
                {
                    // With no clubs known at all, full info is requested for "-1".
                    missingIds = "-1";
                }
                clublist = missingIds;
            }
            StringBuffer request = new StringBuffer();
            request.append(StartupConfig.clubListHost);
            request.append("/clublist?");
            request.append("iconsz=");
            // Icon size follows the screen class: 12, 14 or 16. For any other class, "iconsz=" is
            // sent with no value.
            switch (MapCanvas.screenClass)
            {
                case 1:
                    request.append(12);
                    break;
                case 2:
                    request.append(14);
                    break;
                case 3:
                    request.append(16);
                    break;
            }
            // An empty list leaves out fullinfo, so the reply lists clubs without icons.
            if (!clublist.equals(""))
            {
                request.append("&fullinfo=");
                request.append(clublist);
            }
            request.append("&").append(StartupConfig.buildUuidParams());
            request.append("&token=");
            request.append(AuthManager.getToken());
            request.append("&ver=1");
            HttpLoader loader = new HttpLoader(request.toString(), this, (byte) 35);
            YandexMapsMidlet.mainController.enqueue(loader);
            this.clubsRequestId = loader.id;
        }
    }

    /**
     * Returns -2 on an error node and the token_result value when it is not 2. Otherwise it
     * returns that value, or -1 if no token_result was seen or parsing threw. Only the
     * thrown-exception and no-parser paths arm the retry timer, because the early returns skip the
     * block at the end.
     */
    private int parseClubs(byte[] data)
    {
        int i;
        String nodeName;
        String attr;
        SmileyData smile;
        String curNode;
        boolean parsed = false;
        int resultCode = -1;
        XmlParser parser = createParser(data);
        if (parser != null)
        {
            try
            {
                nodeName = findFirstText(parser);
                Vector newIcons = new Vector();
                while (nodeName != null)
                {
                    if (nodeName.compareTo("error") == 0)
                    {
                        return -2;
                    }
                    if (nodeName.compareTo("clubs") == 0)
                    {
                        int attrCount = parser.attributeCount;
                        for (i = 0; i < attrCount; i++)
                        {
                            // A token_result other than 2 ends the session through resetSession
                            // before any club is read.
                            if (parser.getAttributeName(i).equals("token_result"))
                            {
                                resultCode = Integer.parseInt(parser.getAttributeValue(i));
                                if (resultCode != 2)
                                {
                                    resetSession();
                                    return resultCode;
                                }
                            }
                        }
                        curNode = findTextUntil(nodeName, parser);
                        while (curNode != null)
                        {
                            if (curNode.compareTo("token") == 0)
                            {
                                // The reply may carry a new token, which replaces the stored one.
                                AuthManager.setToken(readTextAfter(parser));
                            } else if (curNode.compareTo("club") == 0)
                            {
                                smile = new SmileyData();
                                attrCount = parser.attributeCount;
                                for (i = 0; i < attrCount; i++)
                                {
                                    String attrName = parser.getAttributeName(i);
                                    if (attrName.equals("id"))
                                    {
                                        // The id goes into width, the version into height and the
                                        // name into path. A non-numeric id or version throws and
                                        // fails the whole parse.
                                        smile.width = Integer.parseInt(parser.getAttributeValue(i));
                                    } else if (attrName.equals("version"))
                                    {
                                        smile.height = Integer.parseInt(parser.getAttributeValue(i));
                                    } else if (attrName.equals("name"))
                                    {
                                        smile.path = parser.getAttributeValue(i);
                                    }
                                }
                                attr = findTextUntil(curNode, parser);
                                while (attr != null)
                                {
                                    if (attr.compareTo("icon") == 0)
                                    {
                                        // The icon text is Base64 decoded, kept as bytes for
                                        // persistence, and turned into an image.
                                        smile.imageBytes = RmsStorage.base64Decode(readTextAfter(parser)).toByteArray();
                                        smile.image = ImageUtils.loadImage(smile.imageBytes);
                                    }
                                    attr = findTextUntil(curNode, parser);
                                }
                                newIcons.addElement(smile);
                            }
                            curNode = findTextUntil(nodeName, parser);
                        }
                    }
                    nodeName = findFirstText(parser);
                }
                // The new array keeps the reply order. Clubs with an icon are cached under
                // "uc<id>".
                SmileyData[] clubs = new SmileyData[newIcons.size()];
                for (i = 0; i < clubs.length; i++)
                {
                    clubs[i] = (SmileyData) newIcons.elementAt(i);
                    if (clubs[i].image != null)
                    {
                        this.imageCache.putImage(clubs[i].image, new StringBuffer("uc").append(clubs[i].width).toString());
                    }
                    clubs[i].name = new StringBuffer("uc").append(clubs[i].width).toString();
                    // Checked state is rebuilt here, so only the club matching selectedClubId
                    // comes out checked and any other check mark is dropped.
                    clubs[i].animated = clubs[i].width == this.selectedClubId;
                }
                boolean needRetry = false;
                // For each id that was already known, the stored bytes and image are copied onto
                // the new entry. Afterwards, needRetry is true if any new entry still has no
                // image.
                if (this.clubs != null)
                {
                    int j;
                    int oldCount = this.clubs.length;
                    for (int k = 0; k < oldCount; k++)
                    {
                        for (j = 0; j < clubs.length; j++)
                        {
                            if (clubs[j].width == this.clubs[k].width)
                            {
                                clubs[j].imageBytes = this.clubs[k].imageBytes;
                                clubs[j].image = this.clubs[k].image;
                            }
                        }
                    }
                    for (j = 0; j < clubs.length; j++)
                    {
                        if (clubs[j].image == null)
                        {
                            needRetry = true;
                            break;
                        }
                    }
                }
                // The new list is accepted when computeNewClubIds finds no new or upgraded id, or
                // when every club has an image. Otherwise full info is requested for the ids in
                // diff, and the list is replaced when that reply is parsed.
                String diff = computeNewClubIds(clubs);
                if (diff.equals("") || !needRetry)
                {
                    this.clubs = clubs;
                    SmileyData.cached = true;
                    this.storage.saveRecords();
                    // The follow-up depends on who asked: a full refresh goes on to mood icons,
                    // and a version-driven update goes straight back to users.
                    if (this.fullInfoFlag)
                    {
                        requestMoodIcons(false);
                    } else
                    {
                        refreshUsers();
                    }
                } else
                {
                    requestClubs(diff);
                }
                parsed = true;
            } catch (Exception e)
            {
                resultCode = -1;
            }
        }
        // A failed parse retries the club or users cycle after retry_timeout, because the retry
        // timer runs refreshUsers.
        if (!parsed)
        {
            MapCanvas mc = MapCanvas.getInstance();
            mc.removeTask(this.retryTimerId);
            this.retryTimerId = mc.scheduleOnce(this, Bookmark.shortTimeoutMs);
        }
        return resultCode;
    }

    /**
     * Requests the mood icon list, sized per screen class (10, 14 or 18). fullInfo 1 asks for the
     * icons as well. Does nothing without a token.
     */
    private void requestMoodIcons(boolean fullInfo)
    {
        if (AuthManager.hasToken())
        {
            StringBuffer request = new StringBuffer();
            request.append(StartupConfig.moodIconsHost);
            request.append("/moodiconslist?");
            request.append("iconsz=");
            switch (MapCanvas.screenClass)
            {
                case 1:
                    request.append(10);
                    break;
                case 2:
                    request.append(14);
                    break;
                case 3:
                    request.append(18);
                    break;
            }
            request.append("&fullinfo=");
            request.append(fullInfo ? "1" : "0");
            request.append("&").append(StartupConfig.buildUuidParams());
            request.append(AuthManager.tokenQuery());
            request.append("&gzip");
            HttpLoader loader = new HttpLoader(request.toString(), this, (byte) 39);
            YandexMapsMidlet.mainController.enqueue(loader);
            this.moodRequestId = loader.id;
        }
    }

    /**
     * Returns -2 on an error node, 1 when the reply's version is newer than the stored one, 0
     * after a normal parse (which then refreshes users), and -1 on failure. onRequestComplete
     * answers 1 by requesting full info.
     */
    private int parseMoodIcons(byte[] data)
    {
        int retCode = -1;
        XmlParser parser = createParser(data);
        if (parser != null)
        {
            try
            {
                // oldCnt is the stored version only when moods exist. With none loaded it stays 0,
                // so any positive version counts as newer.
                int oldCnt = 0;
                if (this.moods != null)
                {
                    oldCnt = MapIcon.count;
                }
                String nodeName = findFirstText(parser);
                while (nodeName != null)
                {
                    if (nodeName.compareTo("error") == 0)
                    {
                        return -2;
                    }
                    if (nodeName.compareTo("moodicons") == 0)
                    {
                        int attrCount = parser.attributeCount;
                        for (int i = 0; i < attrCount; i++)
                        {
                            String attrName = parser.getAttributeName(i);
                            if (attrName.equals("version"))
                            {
                                // The version attribute overwrites the static set version at once,
                                // before the moods are read.
                                MapIcon.count = Integer.parseInt(parser.getAttributeValue(i));
                            }
                        }
                        String curNode = findTextUntil(nodeName, parser);
                        Vector newMoodIcons = new Vector();
                        while (curNode != null)
                        {
                            MapIcon smile = new MapIcon();
                            if (curNode.compareTo("moodicon") == 0)
                            {
                                attrCount = parser.attributeCount;
                                for (int j = 0; j < attrCount; j++)
                                {
                                    String attr = parser.getAttributeName(j);
                                    if (attr.equals("id"))
                                    {
                                        // id becomes trackId and default_text becomes label. An
                                        // icon with bytes is cached under "um<id>", for example
                                        // "um4" for id 4.
                                        smile.trackId = Integer.parseInt(parser.getAttributeValue(j));
                                    } else if (attr.equals("default_text"))
                                    {
                                        smile.label = parser.getAttributeValue(j);
                                    }
                                }
                                String iconData = findTextUntil(curNode, parser);
                                while (iconData != null)
                                {
                                    if (iconData.compareTo("icon") == 0)
                                    {
                                        smile.data = RmsStorage.base64Decode(readTextAfter(parser)).toByteArray();
                                        if (smile.data.length > 0)
                                        {
                                            smile.image = ImageUtils.loadImage(smile.data);
                                            smile.path = new StringBuffer("um").append(smile.trackId).toString();
                                            this.imageCache.putImage(smile.image, smile.path);
                                        }
                                    }
                                    iconData = findTextUntil(curNode, parser);
                                }
                                // A mood sent without its icon keeps the stored one.
                                for (int k = 0; smile.data == null && this.moods != null && k < this.moods.length; k++)
                                {
                                    if (this.moods[k].trackId == smile.trackId)
                                    {
                                        smile.data = this.moods[k].data;
                                        smile.image = this.moods[k].image;
                                        smile.path = this.moods[k].path;
                                    }
                                }
                            }
                            newMoodIcons.addElement(smile);
                            curNode = findTextUntil(nodeName, parser);
                        }
                        // An empty moodicons node leaves the previous mood array in place.
                        if (newMoodIcons.size() > 0)
                        {
                            this.moods = new MapIcon[newMoodIcons.size()];
                            newMoodIcons.copyInto(this.moods);
                        }
                    }
                    nodeName = findFirstText(parser);
                }
                this.storage.saveRecords();
                // Example: stored version 3 and reply version 5 give a result of 1, and users are
                // not refreshed yet. When the full-info reply also says 5 and moods exist, oldCnt
                // is 5, so the result is 0.
                if (oldCnt < MapIcon.count)
                {
                    return 1;
                }
                retCode = 0;
                refreshUsers();
            } catch (Exception e)
            {
                retCode = -1;
            }
        }
        return retCode;
    }

    /**
     * Reads the stored prefs without sending club ids. Does nothing without a token.
     */
    public final void requestUserPrefs()
    {
        if (AuthManager.hasToken())
        {
            sendUserPrefs(null, false, true);
        }
    }

    /**
     * Builds a userprefs request. A mood adds its text (UTF-8, URL-encoded), icon id and position,
     * and skipClubs leaves out clubids. async decides whether the reply goes down the mood-queue
     * path (setPrefsRequestId) or the plain path (prefsRequestId).
     */
    private void sendUserPrefs(MapIcon mood, boolean async, boolean skipClubs)
    {
        StringBuffer request = new StringBuffer();
        request.append(StartupConfig.userPrefsHost);
        request.append("/userprefs");
        request.append("?").append(StartupConfig.buildUuidParams());
        if (mood != null)
        {
            request.append("&mood=");
            if (!mood.label.equals(""))
            {
                request.append(UrlEncoder.encode(RmsStorage.toUtf8String(mood.label)));
            }
            request.append("&moodiconid=");
            request.append(mood.trackId);
            // The position is the map focus point when one is set (neither coordinate -1),
            // otherwise the map center. precise tells the server whether GPS is on.
            Point pt = Images.getInstance().getFocus();
            GeoPoint geo;
            if (pt != null && pt.x != -1L && pt.y != -1L)
            {
                geo = Mercator.toGeo(pt);
            } else
            {
                geo = Images.getInstance().getCenterGeo();
            }
            request.append("&lat=").append(MiscUtil.formatDouble(geo.lat));
            request.append("&lon=").append(MiscUtil.formatDouble(geo.lon));
            request.append("&precise=").append(GpsTracker.gpsActive ? "1" : "0");
        }
        if (!skipClubs)
        {
            request.append("&clubids=").append(this.checkedClubIds);
        }
        request.append("&token=");
        request.append(AuthManager.getToken());
        request.append("&utf");
        HttpLoader loader = new HttpLoader(request.toString(), this, (byte) 36);
        YandexMapsMidlet.mainController.enqueue(loader);
        if (async)
        {
            this.setPrefsRequestId = loader.id;
        } else
        {
            this.prefsRequestId = loader.id;
        }
    }

    /**
     * Sends the mood on the plain prefs path. The reply copies it into currentMood unless the
     * server returns an error text.
     */
    public final void setPendingMood(MapIcon mood)
    {
        this.pendingMood = mood;
        sendUserPrefs(mood, false, false);
    }

    /**
     * Returns -2 on an error node and the token_result value. Otherwise it returns -1 when no
     * token_result was seen or parsing threw. Success saves records and refreshes users.
     */
    private int parseUserPrefs(byte[] data)
    {
        int retCode = -1;
        XmlParser parser = createParser(data);
        if (parser != null)
        {
            this.moodResultCode = -1;
            this.moodResultText = "";
            try
            {
                String nodeName = findFirstText(parser);
                while (nodeName != null)
                {
                    if (nodeName.compareTo("error") == 0)
                    {
                        return -2;
                    }
                    if (nodeName.compareTo("userprefs") == 0)
                    {
                        int attrCount = parser.attributeCount;
                        for (int i = 0; i < attrCount; i++)
                        {
                            if (parser.getAttributeName(i).equals("token_result"))
                            {
                                retCode = Integer.parseInt(parser.getAttributeValue(i));
                                if (retCode != 2)
                                {
                                    resetSession();
                                    return retCode;
                                }
                            }
                        }
                        // An empty current mood is created first, so the mood and moodiconid nodes
                        // have an object to fill.
                        if (this.currentMood == null)
                        {
                            this.currentMood = new MapIcon();
                        }
                        String curNode = findTextUntil(nodeName, parser);
                        while (curNode != null)
                        {
                            if (curNode.compareTo("token") == 0)
                            {
                                AuthManager.setToken(readTextAfter(parser));
                            } else if (curNode.compareTo("moodresult") == 0)
                            {
                                int j;
                                attrCount = parser.attributeCount;
                                for (j = 0; j < attrCount; j++)
                                {
                                    String attr = parser.getAttributeName(j);
                                    if (attr.equals("code"))
                                    {
                                        this.moodResultCode = Integer.parseInt(parser.getAttributeValue(j));
                                    } else if (attr.equals("text"))
                                    {
                                        this.moodResultText = parser.getAttributeValue(j);
                                    }
                                }
                            } else
                            {
                                if (curNode.compareTo("clubids") == 0)
                                {
                                    // An empty clubids text means no selected club (-1). Otherwise
                                    // the text is parsed as one integer, and a value that is not a
                                    // number throws and fails the parse.
                                    String buf = readTextAfter(parser);
                                    if (!buf.equals(""))
                                    {
                                        this.selectedClubId = Integer.parseInt(buf);
                                    } else
                                    {
                                        this.selectedClubId = -1;
                                    }
                                } else if (curNode.compareTo("mood") == 0)
                                {
                                    this.currentMood.label = readTextAfter(parser);
                                } else if (curNode.compareTo("moodiconid") == 0)
                                {
                                    // The icon id picks the cache key, "um<id>" or "not_mood" for
                                    // -1. The image is found only if mood icons were already
                                    // cached under that key.
                                    this.currentMood.trackId = Integer.parseInt(readTextAfter(parser));
                                    if (this.currentMood.trackId != -1)
                                    {
                                        this.currentMood.path = new StringBuffer().append("um").append(this.currentMood.trackId).toString();
                                    } else
                                    {
                                        this.currentMood.path = "not_mood";
                                    }
                                    this.currentMood.image = this.imageCache.getImage(this.currentMood.path);
                                }
                            }
                            curNode = findTextUntil(nodeName, parser);
                        }
                    }
                    nodeName = findFirstText(parser);
                }
                this.storage.saveRecords();
                refreshUsers();
            } catch (Exception e)
            {
                retCode = -1;
            }
        }
        return retCode;
    }

    /**
     * Needs a token. Without a cached club list it first fetches clubs with full info, and that
     * chain ends in mood icons and another refresh. With checked clubs and the gate open it sends
     * a users request, asking the user to turn traffic mode on first if it is off. Otherwise it
     * removes the user markers.
     */
    public final void refreshUsers()
    {
        if (AuthManager.hasToken())
        {
            if (this.clubs == null || !SmileyData.cached)
            {
                this.fullInfoFlag = true;
                requestClubs((String) null);
            } else if (shouldRequestUsers())
            {
                if (!GpsTracker.trafficMode)
                {
                    // The flag is set before the dialog, so that requestClubUsers, reached through
                    // the yes answer, actually sends.
                    this.pendingLocationRequest = true;
                    askEnableClubMessages();
                } else
                {
                    this.pendingLocationRequest = true;
                    requestClubUsers();
                }
            } else
            {
                clearUsers();
            }
        }
    }

    /**
     * Blocks on a yes/no alert. Yes turns on traffic mode and requests users. No unchecks every
     * club, which clears the markers and resends prefs.
     */
    public final void askEnableClubMessages()
    {
        Screen alert = FormManager.createAlert("Внимание", "Для участия в сообществах необходимо включить опцию \"Cообщать о пробках\".\nВключить?", true);
        String answer = FormManager.instance.showAlertWithChoice(alert, "Да", "Нет");
        if ("Да" == answer)
        {
            GpsTracker.trafficMode = true;
            requestClubUsers();
        } else
        {
            uncheckAll();
        }
    }

    /**
     * Unchecks all clubs and resends prefs with the now empty club list. Unlike uncheckAll, it
     * does not remove the markers here.
     */
    public final void clearSelection()
    {
        if (this.clubs != null)
        {
            int i;
            int count = this.clubs.length;
            for (i = 0; i < count; i++)
            {
                this.clubs[i].animated = false;
            }
            requestUsers();
        }
    }

    /**
     * Sends one users request for the visible area, then records the map center for
     * onLocationChanged. Without the pending flag it only resends prefs through requestUsers.
     */
    private void requestClubUsers()
    {
        if (this.pendingLocationRequest)
        {
            this.pendingLocationRequest = false;
            Images loc = Images.getInstance();
            double[] viewport = loc.getBoundsGeo();
            // getBoundsGeo returns the scale followed by the top-left and bottom-right latitude
            // and longitude, in that order.
            int scale = (int) viewport[0];
            double leftTop_lat = viewport[1];
            double leftTop_lon = viewport[2];
            double rightBottom_lat = viewport[3];
            double rightBottom_lon = viewport[4];
            StringBuffer request = new StringBuffer();
            request.append(StartupConfig.clubUsersHost);
            request.append("/clubusers?zoom=");
            // The server zoom counts the other way from the local scale. For example, scale 5 is
            // sent as zoom 18 (23 - 5).
            request.append(23 - scale);
            request.append("&tl_lat=");
            request.append(MiscUtil.formatDouble(leftTop_lat));
            request.append("&tl_lon=");
            request.append(MiscUtil.formatDouble(leftTop_lon));
            request.append("&br_lat=");
            request.append(MiscUtil.formatDouble(rightBottom_lat));
            request.append("&br_lon=");
            request.append(MiscUtil.formatDouble(rightBottom_lon));
            request.append("&clubids=");
            request.append(this.checkedClubIds);
            request.append("&mobile");
            request.append("&").append(StartupConfig.buildUuidParams());
            request.append("&ver=1");
            request.append("&token=");
            request.append(AuthManager.getToken());
            request.append("&gzip");
            HttpLoader loader = new HttpLoader(request.toString(), this, (byte) 37);
            YandexMapsMidlet.mainController.enqueue(loader);
            this.usersRequestId = loader.id;
            Point lastPt = loc.getCenter();
            this.lastLat = lastPt.x;
            this.lastLon = lastPt.y;
            return;
        }
        requestUsers();
    }

    /**
     * Returns -2 on an error node and the token_result value, or -1 when none was seen or parsing
     * threw. A full parse publishes the markers and schedules the next refresh and the expiry. Any
     * other result except the early returns schedules a retry.
     */
    private int parseUsers(byte[] data)
    {
        int i;
        Triplet tripl;
        String nodeName;
        String attr;
        Bookmark smile;
        String curNode;
        boolean parsed = false;
        int retCode = -1;
        XmlParser parser = createParser(data);
        if (parser != null)
        {
            try
            {
                nodeName = findFirstText(parser);
                Vector tripletList = new Vector();
                while (nodeName != null)
                {
                    if (nodeName.compareTo("error") == 0)
                    {
                        return -2;
                    }
                    if (nodeName.compareTo("users") == 0)
                    {
                        Vector userList = new Vector();
                        int attrCount = parser.attributeCount;
                        for (i = 0; i < attrCount; i++)
                        {
                            if (parser.getAttributeName(i).equals("token_result"))
                            {
                                retCode = Integer.parseInt(parser.getAttributeValue(i));
                                if (retCode != 2)
                                {
                                    resetSession();
                                    return retCode;
                                }
                            }
                        }
                        curNode = findTextUntil(nodeName, parser);
                        while (curNode != null)
                        {
                            if (curNode.compareTo("meta") == 0)
                            {
                                attr = findTextUntil(curNode, parser);
                                while (attr != null)
                                {
                                    if (attr.compareTo("next_update") == 0)
                                    {
                                        // The meta timings arrive in seconds and are stored as
                                        // milliseconds in shared statics. For example, next_update
                                        // 60 becomes 60000, which also drives the next users
                                        // timer.
                                        Bookmark.longTimeoutMs = Integer.parseInt(readTextAfter(parser)) * 1000;
                                    } else if (attr.compareTo("users_expire_in") == 0)
                                    {
                                        Bookmark.maxTimeoutMs = Integer.parseInt(readTextAfter(parser)) * 1000;
                                    } else if (attr.compareTo("retry_timeout") == 0)
                                    {
                                        Bookmark.shortTimeoutMs = Integer.parseInt(readTextAfter(parser)) * 1000;
                                    } else if (attr.compareTo("icons") == 0)
                                    {
                                        String iconNode = findTextUntil(attr, parser);
                                        while (iconNode != null)
                                        {
                                            if (iconNode.compareTo("icon") == 0)
                                            {
                                                tripl = new Triplet();
                                                attrCount = parser.attributeCount;
                                                for (i = 0; i < attrCount; i++)
                                                {
                                                    String attrName = parser.getAttributeName(i);
                                                    if (attrName.equals("type"))
                                                    {
                                                        String buf = parser.getAttributeValue(i);
                                                        // Each icon entry becomes a Triplet: low 1 for the
                                                        // mood set, low 2 for a club, mid the club id and
                                                        // high the version announced by the server.
                                                        if (buf.startsWith("moods"))
                                                        {
                                                            tripl.low = 1;
                                                        } else if (buf.startsWith("clubs"))
                                                        {
                                                            tripl.low = 2;
                                                            // The club id is the text after the slash. For
                                                            // example, "clubs/17" gives 17.
                                                            tripl.mid = Integer.parseInt(buf.substring(buf.indexOf("/") + 1, buf.length()));
                                                        }
                                                    } else if (attrName.equals("version"))
                                                    {
                                                        tripl.high = Integer.parseInt(parser.getAttributeValue(i));
                                                    }
                                                }
                                                tripletList.addElement(tripl);
                                            }
                                            iconNode = findTextUntil(attr, parser);
                                        }
                                    }
                                    attr = findTextUntil(curNode, parser);
                                }
                            } else if (curNode.compareTo("user") == 0)
                            {
                                smile = new Bookmark();
                                attrCount = parser.attributeCount;
                                for (i = 0; i < attrCount; i++)
                                {
                                    String attrName = parser.getAttributeName(i);
                                    if (attrName.equals("lat"))
                                    {
                                        smile.geoPoint.lat = Double.parseDouble(parser.getAttributeValue(i));
                                    } else if (attrName.equals("lon"))
                                    {
                                        smile.geoPoint.lon = Double.parseDouble(parser.getAttributeValue(i));
                                    } else if (attrName.equals("userlogin"))
                                    {
                                        smile.title = RmsStorage.fixEncoding(RmsStorage.base64Decode(parser.getAttributeValue(i)).toString());
                                        // User kind: 0 is the signed-in login, 1 is another login,
                                        // and 2 is a user with no login. The login text is Base64
                                        // decoded before the comparison.
                                        if (smile.title.equals(AuthManager.getLogin()))
                                        {
                                            smile.id = 0;
                                        } else if (smile.title.length() > 0)
                                        {
                                            smile.id = 1;
                                        }
                                    } else if (attrName.equals("moodiconid"))
                                    {
                                        smile.options.trackId = Integer.parseInt(parser.getAttributeValue(i));
                                    }
                                }
                                // The geographic position is converted to a map point, which
                                // publishUsers uses for marker placement.
                                smile.point = Mercator.toPoint(smile.geoPoint);
                                if (smile.title == null || smile.title.length() == 0)
                                {
                                    smile.id = 2;
                                }
                                // The note text is decoded and its ":[..]:" tags are replaced with
                                // image markup for display.
                                smile.note = expandMoodImages(RmsStorage.fixEncoding(RmsStorage.base64Decode(readTextAfter(parser)).toString()));
                                userList.addElement(smile);
                            }
                            curNode = findTextUntil(nodeName, parser);
                        }
                        // A users node replaces the whole user array, so users missing from the
                        // reply disappear.
                        this.users = new Bookmark[userList.size()];
                        userList.copyInto(this.users);
                    }
                    nodeName = findFirstText(parser);
                }
                StringBuffer showClubs = new StringBuffer();
                Enumeration tripEnum = tripletList.elements();
                while (tripEnum.hasMoreElements())
                {
                    tripl = (Triplet) tripEnum.nextElement();
                    if (tripl.low == 1)
                    {
                        // A newer mood set version triggers a full mood icon request.
                        if (MapIcon.count < tripl.high)
                        {
                            requestMoodIcons(true);
                        }
                    } else if (tripl.low == 2)
                    {
                        int j;
                        // A club whose stored version is lower than the announced one is added to
                        // a comma list. For example, stored club 17 at version 2 with announced
                        // version 3 adds "17". The loop reads this.clubs, so it needs the club
                        // list to be loaded.
                        int n = this.clubs.length;
                        for (j = 0; j < n; j++)
                        {
                            if (this.clubs[j].width == tripl.mid && this.clubs[j].height < tripl.high)
                            {
                                if (showClubs.length() > 0)
                                {
                                    showClubs.append(',');
                                }
                                showClubs.append(tripl.mid);
                            }
                        }
                    }
                }
                if (showClubs.length() > 0)
                {
                    // fullInfoFlag false makes the accepted club reply refresh users instead of
                    // re-requesting mood icons.
                    this.fullInfoFlag = false;
                    requestClubs(showClubs.toString());
                }
                publishUsers();
                parsed = true;
                // Two timers follow a good parse: next_update schedules the next refresh, and
                // users_expire_in schedules the clearing of the markers.
                MapCanvas mc = MapCanvas.getInstance();
                mc.removeTask(this.usersTimerId);
                this.usersTimerId = mc.scheduleOnce(this, Bookmark.longTimeoutMs);
                mc.removeTask(this.updateTimerId);
                this.updateTimerId = mc.scheduleOnce(this, Bookmark.maxTimeoutMs);
            } catch (Exception e)
            {
                retCode = -1;
            }
        }
        if (!parsed)
        {
            MapCanvas mc = MapCanvas.getInstance();
            mc.removeTask(this.retryTimerId);
            this.retryTimerId = mc.scheduleOnce(this, Bookmark.shortTimeoutMs);
        }
        return retCode;
    }

    /**
     * Looks up users by name within the checked clubs. The reply fills searchResults and is
     * handled in onRequestComplete.
     */
    public final void searchClubUsers(String searchString)
    {
        StringBuffer request = new StringBuffer();
        request.append(StartupConfig.clubUsersHost);
        request.append("/clubusersearch");
        request.append("?").append(StartupConfig.buildUuidParams());
        request.append("&clubids=");
        request.append(this.checkedClubIds);
        request.append(AuthManager.tokenQuery());
        request.append("&name=");
        request.append(UrlEncoder.encode(searchString));
        request.append("&gzip");
        HttpLoader loader = new HttpLoader(request.toString(), this, (byte) 38);
        YandexMapsMidlet.mainController.enqueue(loader);
        this.clubSearchRequestId = loader.id;
    }

    /**
     * Returns -2 on an error node and the token_result value, or -1 when none was seen or parsing
     * threw. Only position and note are kept for each hit, and searchResults is replaced when a
     * users node is found.
     */
    private int parseSearchUsers(byte[] data)
    {
        int retCode = -1;
        XmlParser parser = createParser(data);
        if (parser != null)
        {
            try
            {
                String nodeName = findFirstText(parser);
                while (nodeName != null)
                {
                    if (nodeName.compareTo("error") == 0)
                    {
                        return -2;
                    }
                    if (nodeName.compareTo("users") == 0)
                    {
                        Vector userList = new Vector();
                        int i;
                        int attrCount = parser.attributeCount;
                        for (i = 0; i < attrCount; i++)
                        {
                            if (parser.getAttributeName(i).equals("token_result"))
                            {
                                retCode = Integer.parseInt(parser.getAttributeValue(i));
                                if (retCode != 2)
                                {
                                    resetSession();
                                    return retCode;
                                }
                            }
                        }
                        String curNode = findTextUntil(nodeName, parser);
                        while (curNode != null)
                        {
                            if (curNode.compareTo("user") == 0)
                            {
                                Bookmark smile = new Bookmark();
                                attrCount = parser.attributeCount;
                                for (i = 0; i < attrCount; i++)
                                {
                                    String attrName = parser.getAttributeName(i);
                                    if (attrName.equals("lat"))
                                    {
                                        smile.geoPoint.lat = Double.parseDouble(parser.getAttributeValue(i));
                                    } else if (attrName.equals("lon"))
                                    {
                                        smile.geoPoint.lon = Double.parseDouble(parser.getAttributeValue(i));
                                    } else
                                    {
                                        attrName.equals("userlogin");
                                    }
                                }
                                // The note, decoded from Base64, serves as the hit's display name
                                // in the results list.
                                smile.note = RmsStorage.fixEncoding(RmsStorage.base64Decode(readTextAfter(parser)).toString());
                                userList.addElement(smile);
                            }
                            curNode = findTextUntil(nodeName, parser);
                        }
                        this.searchResults = new Bookmark[userList.size()];
                        userList.copyInto(this.searchResults);
                    }
                    nodeName = findFirstText(parser);
                }
            } catch (Exception e)
            {
                retCode = -1;
            }
        }
        return retCode;
    }

    /**
     * Requests the mood band around the focus point or the map center for the checked clubs. When
     * a band is held, the last timestamp and last entry id are sent so the server can return only
     * newer entries.
     */
    public final void requestMoodBand()
    {
        StringBuffer request = new StringBuffer();
        request.append(StartupConfig.moodBandHost);
        request.append("/moodband");
        request.append("?").append(StartupConfig.buildUuidParams());
        Point pt = Images.getInstance().getFocus();
        GeoPoint geo;
        if (pt != null && pt.x != -1L && pt.y != -1L)
        {
            geo = Mercator.toGeo(pt);
        } else
        {
            geo = Images.getInstance().getCenterGeo();
        }
        request.append("&lat=").append(MiscUtil.formatDouble(geo.lat));
        request.append("&lon=").append(MiscUtil.formatDouble(geo.lon));
        if (this.moodBand != null)
        {
            request.append("&lasttimestamp=");
            request.append(this.moodBand.offset);
            request.append("&lastentryid=");
            request.append(this.moodBand.length);
        }
        request.append("&clubid=");
        request.append(this.checkedClubIds);
        request.append("&token=");
        request.append(AuthManager.getToken());
        request.append("&gzip");
        HttpLoader loader = new HttpLoader(request.toString(), this, (byte) 0);
        YandexMapsMidlet.mainController.enqueue(loader);
        this.bandRequestId = loader.id;
    }

    /**
     * Parses a mood band reply. Returns -2 on an "error" node, the token_result value when it is
     * not 2, and -1 on a parse failure. When parsing fails, the band retry timer is rearmed with
     * peakCount (retry_timeout). When it succeeds, the band timer is rearmed with instanceCount.
     */
    private int parseMoodBand(byte[] data)
    {
        int i;
        String nodeName;
        String type;
        MoodEntry entry;
        String attrName;
        boolean parsed = false;
        int retCode = -1;
        XmlParser parser = createParser(data);
        if (parser != null)
        {
            try
            {
                nodeName = findFirstText(parser);
                // The band is created before parsing, so timestamp and entries have somewhere to
                // go even on the first reply.
                if (this.moodBand == null)
                {
                    this.moodBand = new TransferState();
                }
                while (nodeName != null)
                {
                    if (nodeName.compareTo("error") == 0)
                    {
                        return -2;
                    }
                    if (nodeName.compareTo("moodband") == 0)
                    {
                        int attrCount = parser.attributeCount;
                        Vector vc;
                        String curNode;
                        for (i = 0; i < attrCount; i++)
                        {
                            if (parser.getAttributeName(i).equals("token_result"))
                            {
                                retCode = Integer.parseInt(parser.getAttributeValue(i));
                                if (retCode != 2)
                                {
                                    resetSession();
                                    return retCode;
                                }
                            }
                        }
                        String curNode2 = findTextUntil(nodeName, parser);
                        while (curNode2 != null)
                        {
                            if (curNode2.compareTo("meta") == 0)
                            {
                                type = findTextUntil(curNode2, parser);
                                while (type != null)
                                {
                                    if (type.compareTo("next_update") == 0)
                                    {
                                        // Band timings arrive in seconds and are stored in
                                        // milliseconds: next_update as the poll interval,
                                        // message_update as the delay after setting a mood, and
                                        // retry_timeout as the retry delay.
                                        TransferState.instanceCount = Integer.parseInt(readTextAfter(parser)) * 1000;
                                    } else if (type.compareTo("message_update") == 0)
                                    {
                                        TransferState.allocCount = Integer.parseInt(readTextAfter(parser)) * 1000;
                                    } else if (type.compareTo("retry_timeout") == 0)
                                    {
                                        TransferState.peakCount = Integer.parseInt(readTextAfter(parser)) * 1000;
                                    } else if (type.compareTo("timestamp") == 0)
                                    {
                                        // The timestamp and max_entries go into offset and
                                        // fileIndex. offset is echoed back as lasttimestamp, and
                                        // fileIndex bounds the merge below.
                                        this.moodBand.offset = Long.parseLong(readTextAfter(parser));
                                    } else if (type.compareTo("max_entries") == 0)
                                    {
                                        this.moodBand.fileIndex = Integer.parseInt(readTextAfter(parser));
                                    } else
                                    {
                                        if (type.compareTo("icons") == 0)
                                        {
                                            String iconNode = findTextUntil(type, parser);
                                            while (iconNode != null)
                                            {
                                                if (iconNode.compareTo("icon") == 0)
                                                {
                                                    attrCount = parser.attributeCount;
                                                    for (i = 0; i < attrCount; i++)
                                                    {
                                                        attrName = parser.getAttributeName(i);
                                                        if (!attrName.equals("type") && attrName.equals("version"))
                                                        {
                                                            // The icon version from the band goes into
                                                            // itemIndex. onRequestComplete compares it with the
                                                            // mood set version to decide on a fresh mood icon
                                                            // request.
                                                            this.moodBand.itemIndex = Integer.parseInt(parser.getAttributeValue(i));
                                                        }
                                                    }
                                                }
                                                iconNode = findTextUntil(type, parser);
                                            }
                                        }
                                    }
                                    type = findTextUntil(curNode2, parser);
                                }
                            } else if (curNode2.compareTo("entries") == 0)
                            {
                                curNode = findTextUntil(curNode2, parser);
                                vc = new Vector();
                                while (curNode != null)
                                {
                                    if (curNode.compareTo("entry") == 0)
                                    {
                                        entry = new MoodEntry();
                                        attrCount = parser.attributeCount;
                                        for (i = 0; i < attrCount; i++)
                                        {
                                            attrName = parser.getAttributeName(i);
                                            if (attrName.equals("id"))
                                            {
                                                entry.id = Integer.parseInt(parser.getAttributeValue(i));
                                            } else if (attrName.equals("time"))
                                            {
                                                entry.time = parser.getAttributeValue(i);
                                            } else if (attrName.equals("nick"))
                                            {
                                                entry.nick = parser.getAttributeValue(i);
                                            } else if (attrName.equals("lat"))
                                            {
                                                // lat and lon are parsed but not stored. A value
                                                // that is not a number still throws and fails the
                                                // parse.
                                                Double.parseDouble(parser.getAttributeValue(i));
                                            } else if (attrName.equals("lon"))
                                            {
                                                Double.parseDouble(parser.getAttributeValue(i));
                                            } else if (attrName.equals("moodiconid"))
                                            {
                                                entry.moodIconId = Integer.parseInt(parser.getAttributeValue(i));
                                            } else if (attrName.equals("moodtext"))
                                            {
                                                entry.moodText = parser.getAttributeValue(i);
                                            }
                                        }
                                        vc.addElement(entry);
                                    }
                                    curNode = findTextUntil(curNode2, parser);
                                }
                                MoodEntry[] messages = new MoodEntry[vc.size()];
                                vc.copyInto(messages);
                                // Merge the new entries into the stored band, keeping at most fileIndex entries
                                TransferState band = this.moodBand;
                                if (band.extraItems == null)
                                {
                                    band.extraItems = new MoodEntry[0];
                                }
                                int total = band.extraItems.length + messages.length;
                                int size = total;
                                // Example with 10 max entries, 8 stored and 5 new: the total of 13
                                // is at least 10 and below 20, and 5 new entries are not more than
                                // 10. The merge keeps the last 5 stored entries followed by all 5
                                // new ones.
                                if (total > band.fileIndex)
                                {
                                    size = band.fileIndex;
                                }
                                MoodEntry[] merged = new MoodEntry[size];
                                // Below the limit, the stored and new entries are concatenated.
                                // For example, 3 stored and 4 new with a limit of 10 give 7
                                // entries.
                                if (total < band.fileIndex)
                                {
                                    System.arraycopy(band.extraItems, 0, merged, 0, band.extraItems.length);
                                    System.arraycopy(messages, 0, merged, band.extraItems.length, messages.length);
                                } else if (total >= 2 * band.fileIndex)
                                {
                                    System.arraycopy(messages, 0, merged, 0, band.fileIndex);
                                } else if (messages.length > band.fileIndex)
                                {
                                    System.arraycopy(messages, messages.length - band.fileIndex, merged, 0, band.fileIndex);
                                } else
                                {
                                    int kept = band.fileIndex - messages.length;
                                    System.arraycopy(band.extraItems, band.extraItems.length - kept, merged, 0, kept);
                                    System.arraycopy(messages, 0, merged, kept, messages.length);
                                }
                                band.extraItems = merged;
                                if (band.extraItems != null)
                                {
                                    band.items = new MoodEntry[band.extraItems.length];
                                    System.arraycopy(band.extraItems, 0, band.items, 0, band.extraItems.length);
                                    if (band.items.length > 0)
                                    {
                                        // The id of the last entry becomes length, which the next
                                        // band request sends as lastentryid.
                                        band.length = band.items[band.items.length - 1].id;
                                    }
                                }
                            }
                            curNode2 = findTextUntil(nodeName, parser);
                        }
                    }
                    nodeName = findFirstText(parser);
                }
                // After a good parse, the band poll timer uses next_update. Errors and token
                // failures return before this line, so they arm neither band timer.
                parsed = true;
                MapCanvas mc = MapCanvas.getInstance();
                mc.removeTask(this.bandTimerId);
                this.bandTimerId = mc.scheduleOnce(this, TransferState.instanceCount);
            } catch (Exception e)
            {
                retCode = -1;
            }
        }
        if (!parsed)
        {
            MapCanvas mc = MapCanvas.getInstance();
            mc.removeTask(this.bandRetryTimerId);
            this.bandRetryTimerId = mc.scheduleOnce(this, TransferState.peakCount);
        }
        return retCode;
    }

    /**
     * Index -1 stands for no mood and yields a placeholder with trackId -1 and the "not_mood"
     * image. Any other index must be within the moods array. The result is a new object, so
     * editing it does not touch the stored mood.
     */
    public final MapIcon getMoodAt(int index)
    {
        MapIcon res = new MapIcon();
        if (index == -1)
        {
            res.label = "Нет настроения";
            res.trackId = -1;
            res.path = "not_mood";
            res.image = ImageCache.instance.getImage("not_mood");
        } else
        {
            res.label = this.moods[index].label;
            res.trackId = this.moods[index].trackId;
            res.path = this.moods[index].path;
            res.image = this.moods[index].image;
        }
        return res;
    }

    /**
     * Clears the token, password, remember flag, current mood and markers, marks the club list
     * stale, saves, and then drops the singleton through destroy. Parsers call this on a bad
     * token_result.
     */
    public final void resetSession()
    {
        this.currentMood = null;
        AuthManager.setToken("");
        AuthManager.clearPassword();
        AuthManager.clearRemember();
        clearUsers();
        SmileyData.cached = false;
        this.storage.saveRecords();
        destroy();
    }

    /**
     * Needs a loaded club list, because the checked-state array is null when there are no clubs.
     */
    public final boolean hasCheckedClubs()
    {
        boolean[] items = getCheckedStates();
        for (boolean item : items)
        {
            if (item)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a chat title naming the first checked club, or null when no club is checked.
     */
    public final String getChatLabel()
    {
        boolean hasChecked = hasCheckedClubs();
        boolean[] checkedStates = getCheckedStates();
        int count = this.clubs.length;
        for (int i = 0; i < count; i++)
        {
            if (checkedStates[i])
            {
                String chatLabel = new StringBuffer("Чат").append(" ").append(this.clubs[i].path).append("...").toString();
                if (hasChecked)
                {
                    return chatLabel;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Maps a club id to its cache key. It returns "" when the id is unknown or the list is not
     * loaded, and expandMoodImages then omits the image.
     */
    private String getClubIconName(int prefix)
    {
        if (this.clubs != null)
        {
            int i;
            int count = this.clubs.length;
            for (i = 0; i < count; i++)
            {
                if (this.clubs[i].width == prefix)
                {
                    return this.clubs[i].name;
                }
            }
        }
        return "";
    }

    /**
     * Maps a mood icon id to its cache key, or "" when the id is not known.
     */
    private String getMoodIconName(int value)
    {
        if (this.moods != null)
        {
            int i;
            int count = this.moods.length;
            for (i = 0; i < count; i++)
            {
                if (this.moods[i].trackId == value)
                {
                    return this.moods[i].path;
                }
            }
        }
        return "";
    }

    /**
     * Index must be within the club list. Only the flag changes; requestUsers or refreshUsers must
     * run for the server and markers to follow.
     */
    public final void setClubChecked(int index, boolean checked)
    {
        if (this.clubs != null)
        {
            this.clubs[index].animated = checked;
        }
    }

    public final String getSelectedBandName()
    {
        if (this.selectedBandIndex >= 0 && this.moodBand != null && this.moodBand.items != null && this.selectedBandIndex < this.moodBand.items.length)
        {
            return this.moodBand.items[this.selectedBandIndex].nick;
        }
        return null;
    }

    /**
     * Returns a prompt addressing the selected band entry's nick in blue markup, or null when
     * nothing valid is selected.
     */
    public final String getBandActionText()
    {
        if (this.moodBand != null && this.moodBand.items != null && this.selectedBandIndex >= 0 && this.selectedBandIndex < this.moodBand.items.length)
        {
            return new StringBuffer("Обратиться к ").append(new StringBuffer("<color=0000FF>").append(getSelectedBandName()).append("</color>").toString()).toString();
        }
        return null;
    }

    /**
     * Builds one markup line per band entry: a grey time, a blue nick, an optional "um<id>" image
     * when moodIconId is 0 or more, then the mood text. Returns null when the band is empty.
     */
    public final String[] getBandItems()
    {
        if (this.moodBand == null || this.moodBand.items == null || this.moodBand.items.length <= 0)
        {
            return null;
        }
        MoodEntry[] messageItems = this.moodBand.items;
        String[] items = new String[messageItems.length];
        int i = 0;
        for (int count = messageItems.length; i < count; i++)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("<color=666666>");
            buffer.append(messageItems[i].time);
            buffer.append("</color> <color=0000FF>");
            buffer.append(messageItems[i].nick);
            buffer.append("</color>");
            if (messageItems[i].moodIconId >= 0)
            {
                buffer.append("<image=um");
                buffer.append(messageItems[i].moodIconId);
                buffer.append(">");
            }
            buffer.append(" ");
            buffer.append(messageItems[i].moodText);
            items[i] = buffer.toString();
        }
        return items;
    }

    // Replaces ":[<clubId>]:" and ":[m<moodIconId>]:" tags with image markup
    private String expandMoodImages(String text)
    {
        char[] source = text.toCharArray();
        boolean inTag = false;
        StringBuffer imageLiteral = new StringBuffer();
        StringBuffer remainder = new StringBuffer();
        int i = -1;
        for (int length = source.length; ++i < length; )
        {
            char ch = source[i];
            // A ':' followed by '[' opens a tag and ']' followed by ':' closes it. For example,
            // "hi :[m3]: ok" becomes "hi  <image=um3> ok" when mood 3 is cached. Text after an
            // opening that is never closed stays in the tag buffer and is not returned.
            if (ch == ':')
            {
                if (i + 1 < source.length && source[i + 1] == '[')
                {
                    inTag = true;
                    ++i;
                    continue;
                }
            } else if (ch == ']' && i + 1 < source.length && source[i + 1] == ':')
            {
                inTag = false;
                ++i;
                String text1 = imageLiteral.toString();
                // A tag that is empty or not a number, as a user may type it, shows no image.
                try
                {
                    // A leading "m" selects a mood icon id. Otherwise the tag is a club id, so
                    // ":[17]:" resolves to "uc17".
                    if (text1.startsWith("m"))
                    {
                        text1 = getMoodIconName(Integer.parseInt(text1.substring(1)));
                    } else
                    {
                        text1 = getClubIconName(Integer.parseInt(text1));
                    }
                } catch (NumberFormatException e)
                {
                    text1 = "";
                }
                if (!text1.equals(""))
                {
                    remainder.append(" <image=");
                    remainder.append(text1);
                    remainder.append(">");
                }
                imageLiteral.setLength(0);
                continue;
            }
            if (inTag)
            {
                imageLiteral.append(ch);
                continue;
            }
            remainder.append(ch);
        }
        return remainder.toString();
    }

    /**
     * The markers are removed only when MapMarkers already exists, so clearing never creates it.
     */
    public final void clearUsers()
    {
        if (this.users != null)
        {
            this.users = null;
        }
        if (MapMarkers.isCreated())
        {
            MapMarkers.getInstance().removeType((byte) 7);
        }
    }

    /**
     * Pushes one marker per user in reverse order. Each marker keeps the user's array index as
     * code, the map point as position and the note as label.
     */
    private void publishUsers()
    {
        if (this.users != null)
        {
            int i;
            SortableRecord[] items = new SortableRecord[this.users.length - 1 + 1];
            int j = 0;
            for (i = this.users.length - 1; i >= 0; i--)
            {
                items[j] = new SortableRecord();
                items[j].timestamp = (int) this.users[i].point.x;
                items[j].priority = (int) this.users[i].point.y;
                items[j].code = i;
                items[j].label = this.users[i].note;
                items[j].kind = 7;
                if (items[j].label == null)
                {
                    items[j].label = "";
                }
                // The marker icon flag is the user kind, except for other users and anonymous
                // users with a mood, who get 3 plus the mood id. For example, mood 4 gives 7. The
                // signed-in user keeps 0.
                if (this.users[i].options.trackId != -1 && this.users[i].id != 0)
                {
                    items[j].flags = 3 + this.users[i].options.trackId;
                } else
                {
                    items[j].flags = this.users[i].id;
                }
                j++;
            }
            SortableRecord[] res = new SortableRecord[j];
            System.arraycopy(items, 0, res, 0, res.length);
            if (j > 0)
            {
                MapMarkers.getInstance().addItems((byte) 7, res);
            }
        }
    }

    /**
     * Unchecks every club, removes the markers, and resends prefs with an empty club list. Does
     * nothing when no clubs are loaded.
     */
    public final void uncheckAll()
    {
        if (this.clubs != null)
        {
            int i;
            int count = this.clubs.length;
            for (i = 0; i < count; i++)
            {
                this.clubs[i].animated = false;
            }
            clearUsers();
            requestUsers();
        }
    }

    /**
     * Entries are in club list order, matching getClubNames, getClubIds and setClubChecked.
     * Returns null when no clubs are loaded.
     */
    public final boolean[] getCheckedStates()
    {
        if (this.clubs != null)
        {
            int i;
            boolean[] flags = new boolean[this.clubs.length];
            int count = this.clubs.length;
            for (i = 0; i < count; i++)
            {
                if (this.clubs[i].animated)
                {
                    flags[i] = true;
                }
            }
            return flags;
        }
        return null;
    }

    /**
     * Example: clubs 5 and 9 checked and 7 unchecked give "5,9". No clubs, or none checked, give
     * an empty string.
     */
    private void updateClubIds()
    {
        if (this.clubs != null)
        {
            StringBuffer checked = new StringBuffer();
            int count = this.clubs.length;
            for (int i = 0; i < count; i++)
            {
                if (this.clubs[i].animated)
                {
                    if (checked.length() != 0)
                    {
                        checked.append(",");
                    }
                    checked.append(this.clubs[i].width);
                }
            }
            if (checked.length() != 0)
            {
                this.checkedClubIds = checked.toString();
            } else
            {
                this.checkedClubIds = "";
            }
        } else
        {
            this.checkedClubIds = "";
        }
    }

    /**
     * Names and ids come back in club list order, so an index picked from one array refers to the
     * same club in the other.
     */
    public final String[] getClubNames()
    {
        if (this.clubs != null)
        {
            int i;
            String[] names = new String[this.clubs.length];
            int count = this.clubs.length;
            for (i = 0; i < count; i++)
            {
                names[i] = this.clubs[i].path;
            }
            return names;
        }
        return null;
    }

    public final int[] getClubIds()
    {
        if (this.clubs != null)
        {
            int i;
            int[] ids = new int[this.clubs.length];
            int count = this.clubs.length;
            for (i = 0; i < count; i++)
            {
                ids[i] = this.clubs[i].width;
            }
            return ids;
        }
        return null;
    }

    /**
     * An id counts as new when it is absent from the stored list or its stored version is lower.
     * Example: stored {5 v1, 7 v2} against {5 v2, 7 v2, 9 v1} gives "5,9". Without a stored list,
     * the result is "".
     */
    private String computeNewClubIds(SmileyData[] clubNews)
    {
        if (this.clubs != null)
        {
            int i;
            StringBuffer newClubIds = new StringBuffer();
            int n = clubNews.length;
            for (i = 0; i < n; i++)
            {
                int j;
                boolean newClub = true;
                int m = this.clubs.length;
                for (j = 0; j < m; j++)
                {
                    if (clubNews[i].width != this.clubs[j].width)
                    {
                        continue;
                    }
                    newClub = this.clubs[j].height < clubNews[i].height;
                    if (newClub)
                    {
                        break;
                    }
                }
                if (newClub)
                {
                    if (newClubIds.length() != 0)
                    {
                        newClubIds.append(",");
                    }
                    newClubIds.append(clubNews[i].width);
                }
            }
            if (newClubIds.length() != 0)
            {
                return newClubIds.toString();
            }
            return "";
        }
        return "";
    }

    /**
     * A refresh fires once the center has moved at least one view width or height, scaled by the
     * zoom shift. For example, a width of 240 with shift 2 means 960 units. Zero last coordinates
     * are filled in first so they have a base value.
     */
    public final void onLocationChanged()
    {
        Images loc = Images.getInstance();
        int scale = loc.getZoomShift();
        Point currentPt = loc.getCenter();
        long currentLat = currentPt.x;
        long currentLon = currentPt.y;
        long diffX = Math.abs(currentLat - this.lastLat);
        long diffY = Math.abs(currentLon - this.lastLon);
        if (diffX >= loc.viewWidth << scale || diffY >= loc.viewHeight << scale)
        {
            if (this.lastLat == 0L)
            {
                this.lastLat = currentLat;
            }
            if (this.lastLon == 0L)
            {
                this.lastLon = currentLon;
            }
            refreshUsers();
        }
    }

    /**
     * Recomputes the checked ids first, so the answer reflects the current check marks.
     */
    public final boolean shouldRequestUsers()
    {
        updateClubIds();
        if (this.checkedClubIds.equals("") || !this.needsRefresh)
        {
            return false;
        }
        return true;
    }

    /**
     * Moves a repeated search to the front instead of keeping two copies. When the list is full,
     * the oldest entry is dropped before the new one is inserted, keeping at most 20. Every change
     * is saved.
     */
    public final void addRecentSearch(String searchString)
    {
        Enumeration oldEnum = this.recentSearches.elements();
        while (oldEnum.hasMoreElements())
        {
            String curSearch = (String) oldEnum.nextElement();
            if (curSearch.equals(searchString))
            {
                this.recentSearches.removeElement(curSearch);
            }
        }
        if (this.recentSearches.size() >= 20)
        {
            this.recentSearches.removeElement(this.recentSearches.lastElement());
        }
        this.recentSearches.insertElementAt(searchString, 0);
        this.storage.saveRecords();
    }

    public final String[] getRecentSearches()
    {
        int total = this.recentSearches.size();
        String[] result = new String[total];
        for (int i = 0; i < total; ++i)
        {
            result[i] = (String) this.recentSearches.elementAt(i);
        }
        return result;
    }

    /**
     * Index must be within the latest search results. The map is centered on that hit.
     */
    private void switchToClub(int i)
    {
        Point pt = Mercator.toPoint(this.searchResults[i].geoPoint);
        Images.getInstance().centerOn(pt);
    }

    /**
     * Updates the stored mood's text and sends it on the queued path. If a send is already in
     * flight, a copy is queued instead, and the reply handler sends the queued copies one per
     * reply.
     */
    public final void setMoodText(String moodText, MapIcon mood)
    {
        mood.label = moodText;
        if (this.moods != null)
        {
            int i;
            int count = this.moods.length;
            for (i = 0; i < count; i++)
            {
                if (this.moods[i].trackId == mood.trackId)
                {
                    this.moods[i].label = mood.label;
                    break;
                }
            }
        }
        // The no-mood id -1 is sent as 0 when a text is set.
        if (mood.trackId == -1)
        {
            mood.trackId = 0;
        }
        this.pendingMood = mood;
        if (this.moodQueue == null)
        {
            this.moodQueue = new ItemList();
        }
        this.moodSetPending = true;
        if (!this.moodQueue.dirty)
        {
            sendUserPrefs(mood, true, false);
            this.moodQueue.dirty = true;
        } else
        {
            MapIcon queued = new MapIcon();
            queued.label = mood.label;
            queued.trackId = mood.trackId;
            this.moodQueue.items.addElement(queued);
        }
    }

    /**
     * Re-arms refresh when clubs are checked, reloads users, and centers the map on the chosen
     * search hit.
     */
    public final void selectClub(int index)
    {
        if (!this.checkedClubIds.equals(""))
        {
            this.needsRefresh = true;
        }
        refreshUsers();
        switchToClub(index);
    }

    /**
     * Width of the badge draw paints: the status frame width while a mood icon is shown, else the
     * online icon width. The result is 0 once the midlet's started flag is set or the online icon
     * is missing.
     */
    public final int getIconWidth()
    {
        if (this.currentMood == null || this.currentMood.trackId == -1 || this.currentMood.image == null || this.statusIcon == null || YandexMapsMidlet.started)
        {
            if (this.onlineIcon != null && !YandexMapsMidlet.started)
            {
                return this.onlineIcon.getWidth();
            }
            return 0;
        }
        return this.statusIconRect.width;
    }

    public final void onProgress(HttpLoader loader)
    {
    }

    /**
     * Replies are matched by loader id. Mood icon replies return early, and other known replies
     * share the token-result switch at the end; gzip-packed replies are unpacked before parsing.
     */
    public final void onRequestComplete(HttpLoader loader)
    {
        byte[] data = loader.getData();
        if (loader.id == this.moodRequestId)
        {
            int ret = parseMoodIcons(MiscUtil.unpackIfPacked(data));
            // A newer mood set triggers a full-info fetch, and the current mood's image is
            // resolved only after that reply.
            if (ret == 1)
            {
                requestMoodIcons(true);
                return;
            }
            if (this.currentMood == null)
            {
                this.currentMood = new MapIcon();
            }
            if (ret == 0)
            {
                if (this.currentMood.trackId != -1)
                {
                    this.currentMood.path = new StringBuffer().append("um").append(this.currentMood.trackId).toString();
                } else
                {
                    this.currentMood.path = "not_mood";
                }
                this.currentMood.image = ImageCache.instance.getImage(this.currentMood.path);
                return;
            }
            // A failed or rejected mood icon parse shows the no-mood image.
            this.currentMood.path = "not_mood";
            this.currentMood.image = ImageCache.instance.getImage(this.currentMood.path);
            return;
        }
        if (loader.id == this.clubSearchRequestId || loader.id == this.usersRequestId || loader.id == this.clubsRequestId || loader.id == this.bandRequestId || loader.id == this.setPrefsRequestId || loader.id == this.prefsRequestId)
        {
            int errCode = 2;
            if (loader.id == this.prefsRequestId)
            {
                errCode = parseUserPrefs(data);
                // A nonzero result code with text is shown to the user. Otherwise the pending mood
                // becomes current, which includes a nonzero code with empty text.
                if (this.moodResultCode != 0 && !this.moodResultText.equals(""))
                {
                    MapScreen.getInstance().showMessage("", this.moodResultText);
                } else if (this.pendingMood != null)
                {
                    this.currentMood = new MapIcon(this.pendingMood);
                }
                this.pendingMood = null;
            } else if (loader.id == this.setPrefsRequestId)
            {
                errCode = parseUserPrefs(data);
                if (this.moodResultCode != 0 && !this.moodResultText.equals(""))
                {
                    MapScreen.getInstance().showMessage("", this.moodResultText);
                } else if (this.pendingMood != null)
                {
                    this.currentMood = new MapIcon(this.pendingMood);
                }
                if (this.moodQueue != null)
                {
                    ItemList queue = this.moodQueue;
                    MapIcon nextInLine;
                    if (queue.items.size() > 0)
                    {
                        Object first = queue.items.firstElement();
                        queue.items.removeElement(first);
                        // The busy flag is cleared once the last queued mood is taken. A new setMoodText
                        // call can then send directly while that last one is still in flight.
                        if (queue.items.size() == 0)
                        {
                            queue.dirty = false;
                        }
                        nextInLine = (MapIcon) first;
                    } else
                    {
                        queue.dirty = false;
                        nextInLine = null;
                    }
                    if (nextInLine != null)
                    {
                        sendUserPrefs(nextInLine, true, false);
                    }
                }
                // After a mood is set, the band is polled sooner, using message_update instead of
                // the normal interval.
                if (this.moodBand != null)
                {
                    MapCanvas mc = MapCanvas.getInstance();
                    mc.removeTask(this.bandTimerId);
                    this.bandTimerId = mc.scheduleOnce(this, TransferState.allocCount);
                }
                this.pendingMood = null;
            } else if (loader.id == this.clubsRequestId)
            {
                errCode = parseClubs(data);
            } else if (loader.id == this.clubSearchRequestId)
            {
                errCode = parseSearchUsers(MiscUtil.unpackIfPacked(data));
                MessageScreen.hide();
                SearchForm.releaseInstance();
                // Results count only with token_result 2. A single hit refreshes users and centers
                // the map. No hits or several hits open the results screen, and zero hits pass a
                // null name list.
                if (errCode == 2)
                {
                    int amount = this.searchResults.length;
                    String[] names = null;
                    if (amount == 1)
                    {
                        if (!this.checkedClubIds.equals(""))
                        {
                            this.needsRefresh = true;
                        }
                        refreshUsers();
                        switchToClub(0);
                    } else if (amount != 0)
                    {
                        names = new String[amount];
                        for (int i = 0; i < amount; i++)
                        {
                            names[i] = this.searchResults[i].note;
                        }
                    }
                    if (amount != 1)
                    {
                        FormManager.instance.addElement(new SearchResultsScreen(names));
                    }
                }
            } else if (loader.id == this.usersRequestId)
            {
                errCode = parseUsers(MiscUtil.unpackIfPacked(data));
                MapCanvas.getInstance().requestRepaint();
            } else if (loader.id == this.bandRequestId)
            {
                this.moodSetPending = false;
                errCode = parseMoodBand(MiscUtil.unpackIfPacked(data));
                this.pendingMood = null;
                // A band announcing a newer icon version than the stored mood set triggers a full
                // mood icon fetch, so band entries can show their icons.
                if (this.moodBand != null && this.moodBand.itemIndex > MapIcon.count)
                {
                    requestMoodIcons(true);
                }
                if (ChatForm.instance != null)
                {
                    ChatForm.instance.rebuildMenu();
                }
            }
            // Token result 0 means re-authorisation is needed and 1 means the login is used on
            // another device; both drop the singleton and prompt the user. 2 is success. Any other
            // value, including -1 and -2, removes the user markers.
            switch (errCode)
            {
                case 0:
                    destroy();
                    LoginScreen.login("Ошибка", "Требуется повторная авторизация.\nАвторизоваться?");
                    return;
                case 1:
                    destroy();
                    Screen.confirmOk("Ошибка", "Этот логин используется на другом устройстве.");
                    return;
                case 2:
                    return;
                default:
                    clearUsers();
                    break;
            }
        }
    }

    /**
     * Every transport error is treated as an authorisation failure. A 401 prompts for the login
     * and password again, and any other error prompts a generic retry.
     */
    public final void onRequestError(int errCode, HttpLoader loader)
    {
        this.moodSetPending = false;
        if (loader.getResponseCode() == 401)
        {
            LoginScreen.login("Ошибка", "Неправильная пара логин-пароль.\nПопробовать еще раз?");
        } else
        {
            LoginScreen.login("Внимание", "Ошибка авторизации.\nПопробовать еще раз?");
        }
    }

    /**
     * Returns false for every loader, so no reply is streamed.
     */
    public final boolean handleStream(HttpLoader loader, int offset, InputStream data)
    {
        return false;
    }

    public final boolean canHandle(HttpLoader loader)
    {
        return false;
    }

    public final void onComplete(HttpLoader loader)
    {
    }

    /**
     * Paints only with a token and while the started flag is clear. A mood with an image gets the
     * status frame with the mood icon centered on it, and otherwise the online icon is drawn.
     * Exceptions are printed and swallowed.
     */
    public final void draw(Graphics g)
    {
        try
        {
            if (AuthManager.hasToken() && !YandexMapsMidlet.started)
            {
                if (this.currentMood != null && this.currentMood.trackId != -1 && this.currentMood.image != null)
                {
                    g.drawRegion(this.statusIcon, this.statusIconRect.x, this.statusIconRect.y, this.statusIconRect.width, this.statusIconRect.height, 0, this.iconX, 1, 0);
                    // Centering example: a 22-pixel frame with a 14-pixel icon gives an offset of
                    // 4 ((22-14)>>1).
                    int xoff = (this.statusIconRect.width - this.currentMood.image.getWidth()) >> 1;
                    int yoff = (this.statusIconRect.height - this.currentMood.image.getHeight()) >> 1;
                    g.drawImage(this.currentMood.image, this.iconX + xoff, yoff + 1, 0);
                    return;
                }
                g.drawImage(this.onlineIcon, this.iconX, 1, 0);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Must read fields in exactly the order writeTo writes them. Club and mood icons with bytes
     * are decoded and cached under "uc<id>" and "um<id>". Saved searches are appended to the
     * vector built in the constructor.
     */
    public final void readFrom(DataInputStream dis) throws IOException
    {
        SmileyData smile;
        // The leading boolean and, after the clubs, two strings and a boolean are read only to
        // skip them. writeTo writes them as fixed placeholders.
        dis.readBoolean();
        int count = dis.readInt();
        if (count > 0)
        {
            this.clubs = new SmileyData[count];
            for (int i = 0; i < count; i++)
            {
                smile = new SmileyData();
                smile.width = dis.readInt();
                smile.height = dis.readInt();
                smile.path = dis.readUTF();
                smile.animated = dis.readBoolean();
                smile.imageBytes = new byte[dis.readInt()];
                if (smile.imageBytes.length > 0)
                {
                    dis.read(smile.imageBytes);
                    smile.image = ImageUtils.loadImage(smile.imageBytes);
                    smile.name = new StringBuffer("uc").append(smile.width).toString();
                    this.imageCache.putImage(smile.image, smile.name);
                }
                this.clubs[i] = smile;
            }
        }
        dis.readUTF();
        dis.readUTF();
        dis.readBoolean();
        count = dis.readInt();
        for (int i = 0; i < count; i++)
        {
            this.recentSearches.addElement(dis.readUTF());
        }
        // The set version is present only when the mood count is positive, matching writeTo, which
        // writes it only when moods exist.
        count = dis.readInt();
        if (count > 0)
        {
            MapIcon.count = dis.readInt();
            this.moods = new MapIcon[count];
            for (int i = 0; i < count; i++)
            {
                MapIcon moodIcon = new MapIcon();
                this.moods[i] = moodIcon;
                moodIcon.trackId = dis.readInt();
                moodIcon.label = dis.readUTF();
                moodIcon.data = new byte[dis.readInt()];
                if (moodIcon.data.length > 0)
                {
                    dis.read(moodIcon.data);
                    moodIcon.image = ImageUtils.loadImage(moodIcon.data);
                    moodIcon.path = new StringBuffer("um").append(moodIcon.trackId).toString();
                    this.imageCache.putImage(moodIcon.image, moodIcon.path);
                }
            }
        }
        // The current mood's label and id are read into a mood object, created first if needed.
        // Its image is resolved later from the cache.
        if (this.currentMood == null)
        {
            this.currentMood = new MapIcon();
        }
        this.currentMood.label = dis.readUTF();
        this.currentMood.trackId = dis.readInt();
    }

    /**
     * An absent image is written as length 0, which readFrom reads as an empty array and does not
     * decode.
     */
    public final void writeTo(DataOutputStream dos) throws IOException
    {
        SmileyData smile;
        dos.writeBoolean(false);
        if (this.clubs != null)
        {
            int count = this.clubs.length;
            dos.writeInt(count);
            for (int i = 0; i < count; i++)
            {
                smile = this.clubs[i];
                dos.writeInt(smile.width);
                dos.writeInt(smile.height);
                dos.writeUTF(smile.path);
                dos.writeBoolean(smile.animated);
                if (smile.imageBytes != null)
                {
                    dos.writeInt(smile.imageBytes.length);
                    dos.write(smile.imageBytes);
                } else
                {
                    dos.writeInt(0);
                }
            }
        } else
        {
            dos.writeInt(0);
        }
        dos.writeUTF("");
        dos.writeUTF("");
        dos.writeBoolean(false);
        int amount = this.recentSearches.size();
        dos.writeInt(amount);
        for (int j = 0; j < amount; j++)
        {
            dos.writeUTF((String) this.recentSearches.elementAt(j));
        }
        if (this.moods != null)
        {
            int count = this.moods.length;
            dos.writeInt(count);
            dos.writeInt(MapIcon.count);
            for (int i = 0; i < count; i++)
            {
                MapIcon mapIcon = this.moods[i];
                dos.writeInt(mapIcon.trackId);
                dos.writeUTF(mapIcon.label);
                if (mapIcon.data != null)
                {
                    dos.writeInt(mapIcon.data.length);
                    dos.write(mapIcon.data);
                } else
                {
                    dos.writeInt(0);
                }
            }
        } else
        {
            dos.writeInt(0);
        }
        // The current mood goes last. When there is none, nothing is written for it.
        if (this.currentMood != null)
        {
            dos.writeUTF(this.currentMood.label);
            dos.writeInt(this.currentMood.trackId);
        }
    }

    /**
     * User refresh and retry timers reload users, the expiry timer removes the markers and
     * repaints, and both band timers poll the band. Any other index is ignored.
     */
    public final void onTimer(int timerIndex, int param)
    {
        if (timerIndex == this.usersTimerId || timerIndex == this.retryTimerId)
        {
            refreshUsers();
            return;
        }
        if (timerIndex == this.updateTimerId)
        {
            clearUsers();
            MapCanvas.getInstance().requestRepaint();
            return;
        }
        if (timerIndex == this.bandTimerId || timerIndex == this.bandRetryTimerId)
        {
            requestMoodBand();
        }
    }
}
