/*
 * Holds the map's overlay markers in eight numbered types, each a sorted array of SortableRecord,
 * and projects them onto the screen. For most records, timestamp and priority hold world x and y.
 * Type 0 under operator index 0 or 1 instead looks up its position by the record's code. addItems
 * loads a type's images and hit margins on first use, stores and sorts its records, then calls
 * updateVisibility. That method shifts world coordinates down by the zoom shift, subtracts the
 * screen offset, flags which markers overlap the screen and finds the marker nearest the screen
 * centre. drawAll and drawSelected paint from those cached positions and flags, while items,
 * visible, screenX and screenY stay parallel per type and are swapped under the lock on items.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapMarkers {
    /**
     * Created on the first getInstance call; isCreated reports whether it exists without creating
     * it.
     */
    private static MapMarkers instance = null;
    /**
     * Source of the zoom shift, screen offset, map centre and zoom used for projection; reassigned
     * by every constructor call.
     */
    private static Images locator = null;
    /**
     * Images indexed by type; only slots 3 to 6 are ever filled, and slot 4 holds the same image
     * as slot 3.
     */
    private Image[] markerImages;
    /**
     * Half the user-dot width, subtracted from x so the type 6 image is centred on its point.
     */
    private int userDotHalf;
    /**
     * Width of the type 5 icon; half of it is subtracted from both x and y to centre type 5
     * markers.
     */
    private int contactWidth;
    /**
     * Width of the route waypoint icon; half of it is subtracted from both x and y, so the icon is
     * placed as if square.
     */
    private int gpsWidth;
    /**
     * Type 7 images: two crops of the uc sheet, the not_mood image, then one image per mood; a
     * record's flags field picks the image.
     */
    private Image[] ucImages;
    /**
     * Half widths of ucImages, index for index, used to centre type 7 markers horizontally.
     */
    private int[] ucHalfWidths;
    /**
     * Ten type 2 pin images; in drawItem a type 2 record's code picks the image, so it must be 0
     * to 9 there.
     */
    private Image[] searchImages;
    /**
     * Shared by all instances and loaded once, only when the operator index is 0 or 1.
     */
    private static Image contactImage;
    /**
     * Diameter of the circle drawn behind a type 0 contact: the sprite cell height plus 4, leaving
     * a two-pixel ring around the sprite.
     */
    private int iconSize;
    /**
     * Sprite cell in contactImage for the current screen class; its width is also the step between
     * sprite columns.
     */
    private Rect contactRegion;
    /**
     * Currently selected record and its index in items of its kind; -1 means no index.
     */
    private SortableRecord selectedItem = null;
    private int selectedIndex = -1;
    /**
     * Records per type, each sorted by GpxFile.sort; also the lock object for every swap or read
     * of the parallel per-type arrays.
     */
    private final SortableRecord[][] items;
    /**
     * Record built from the marker nearest the screen centre in the last updateVisibility pass, or
     * null when no marker's margins covered the centre.
     */
    public SortableRecord nearestItem = null;
    /**
     * Manhattan distance of nearestItem from the screen centre; Long.MAX_VALUE when nothing was
     * hit.
     */
    private long bestDistance;
    /**
     * Screen position of nearestItem's anchor point, relative to the screen's top-left.
     */
    private Point offset = null;
    /**
     * Index of nearestItem in its type's array, or the selected item's index when the centre sits
     * exactly on it.
     */
    private int nearestIndex = -1;
    /**
     * Per-type flags, parallel to items, telling whether each marker's margin box overlaps the
     * screen.
     */
    private final boolean[][] visible;
    /**
     * Top-left drawing position per marker, except for type 0 where it is the anchor itself
     * because drawItem centres the contact there.
     */
    private final int[][] screenX;
    private final int[][] screenY;
    /**
     * Copied from MapCanvas; updateScreenSize refreshes these four after a resize.
     */
    private int screenWidth;
    private int screenHeight;
    private int halfScreenWidth;
    private int halfScreenHeight;
    /**
     * Set when any marker's margins cover the screen centre, or when a selected route or search
     * item is found while animating.
     */
    private boolean hit;
    // Hit-test margins around each marker, per type and image
    private final int[][] leftExtent;
    private final int[][] rightExtent;
    private final int[][] bottomExtent;
    private final int[][] topExtent;
    /**
     * Type of the marker last treated as nearest, or -1; lets updateVisibility tell a change of
     * type from a change of item.
     */
    public static byte lastType;
    /**
     * 1 when a route exists, 2 when search results exist, -1 otherwise, as set by updateMode.
     */
    public static byte mode;
    /**
     * Item added through addCustomItem; while non-null, updateVisibility skips its selection step
     * and drawSelected draws it for type 2.
     */
    public SortableRecord pendingItem = null;

    static {
        int[] colors = new int[7];
        colors[1] = 5402569;
        colors[2] = 7615285;
        colors[3] = 2501997;
        colors[4] = 3181117;
        colors[5] = 13712902;
        colors[6] = 6954158;
        // Both start at -1, meaning no type and no mode.
        lastType = -1;
        mode = -1;
    }

    /**
     * Sizes each per-type array to eight rows and fills items and its parallel arrays with empty
     * rows, so length checks never meet null; the extent rows stay null until addItems loads that
     * type.
     */
    public MapMarkers() {
        // If the image fails to load, the exception is swallowed, contactRegion stays null and
        // iconSize stays 0.
        if ((AppConfig.operatorIndex == 0 || AppConfig.operatorIndex == 1) && contactImage == null) {
            try {
                contactImage = Image.createImage("/lbs_contact.png");
                // Chooses the sprite cell by screen class: classes 1 and 2 have their own cells,
                // and any other value gets the third.
                switch (MapCanvas.screenClass) {
                    case 1:
                        this.contactRegion = new Rect(0, 0, 7, 9);
                        break;
                    case 2:
                        this.contactRegion = new Rect(0, 9, 9, 11);
                        break;
                    default:
                        this.contactRegion = new Rect(0, 20, 14, 18);
                        break;
                }
                this.iconSize = this.contactRegion.height + 4;
            } catch (IOException e) {
            }
        }
        locator = Images.getInstance();
        this.hit = false;
        this.screenWidth = MapCanvas.width;
        this.screenHeight = MapCanvas.height;
        this.halfScreenWidth = MapCanvas.width >>> 1;
        this.halfScreenHeight = MapCanvas.height >>> 1;
        this.screenX = new int[8][];
        this.screenY = new int[8][];
        this.visible = new boolean[8][];
        this.items = new SortableRecord[8][];
        for (byte b = 0; b < 8; b = (byte) (b + 1)) {
            this.items[b] = new SortableRecord[0];
            this.visible[b] = new boolean[0];
            this.screenX[b] = new int[0];
            this.screenY[b] = new int[0];
        }
        this.leftExtent = new int[8][];
        this.rightExtent = new int[8][];
        this.bottomExtent = new int[8][];
        this.topExtent = new int[8][];
        this.markerImages = new Image[8];
    }

    /**
     * Builds the shared instance on the first call and returns that same instance afterwards.
     */
    public static MapMarkers getInstance() {
        if (instance == null) {
            instance = new MapMarkers();
        }
        return instance;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * Call after the canvas size changes, so the visibility test and the centre used for hits
     * match the new size.
     */
    public final void updateScreenSize() {
        this.screenWidth = MapCanvas.width;
        this.screenHeight = MapCanvas.height;
        this.halfScreenWidth = MapCanvas.width >>> 1;
        this.halfScreenHeight = MapCanvas.height >>> 1;
    }

    /**
     * Gives type b one-slot extent rows, so a record's flags must be 0 for every type other than
     * 7, where flags also index the extents.
     */
    private void allocateExtents(byte b) {
        this.leftExtent[b] = new int[1];
        this.rightExtent[b] = new int[1];
        this.bottomExtent[b] = new int[1];
        this.topExtent[b] = new int[1];
    }

    /**
     * Stores records for type b and prepares its images and margins. A single record equal to an
     * existing one by timestamp, priority and label is not added again; its index is kept instead.
     * Any other call clears the type first, so the new records replace its list rather than append
     * to it.
     */
    public final void addItems(byte b, SortableRecord[] records) {
        int length = records.length;
        int i = -1;
        synchronized (this.items) {
            // Only single-record calls are matched against existing records; a batch always
            // replaces the type.
            if (records.length == 1) {
                int length2 = this.items[b].length;
                for (int i2 = 0; i2 < length2; i2++) {
                    if (this.items[b][i2].timestamp == records[0].timestamp && this.items[b][i2].priority == records[0].priority && this.items[b][i2].label.equals(records[0].label)) {
                        length = 0;
                        i = i2;
                        // For a search result, the pending item learns where the equal record sits
                        // so drawSelected can find it.
                        if (this.pendingItem != null && b == 2) {
                            this.pendingItem.code = i;
                        }
                        break;
                    }
                }
            }
        }
        // Clearing also drops the selection when the selected item belongs to this type.
        if (i == -1) {
            clearItems(b);
        }
        // Loads images and margins for type b. Each margin is how far from the anchor point the
        // screen centre may lie and still count as a hit. Load failures are swallowed and leave
        // the type without margins.
        switch (b) {
            case 0:
                if (AppConfig.operatorIndex == 0 || AppConfig.operatorIndex == 1) {
                    allocateExtents((byte) 0);
                    // Example: an iconSize of 13 gives a left margin of 6 + 3 = 9, and 12 on the
                    // other three sides.
                    this.leftExtent[0][0] = (this.iconSize >> 1) + 3;
                    this.rightExtent[0][0] = this.leftExtent[0][0] + 3;
                    this.bottomExtent[0][0] = this.leftExtent[0][0] + 3;
                    this.topExtent[0][0] = this.leftExtent[0][0] + 3;
                    break;
                }
                break;
            case 1:
                // Needs RouteNavigator to exist, and runs only while type 1 has no margins yet, so
                // the waypoint width is read once.
                if (RouteNavigator.isCreated() && this.leftExtent[1] == null) {
                    try {
                        this.gpsWidth = RouteNavigator.getInstance().waypointIcon.getWidth();
                        allocateExtents((byte) 1);
                        this.leftExtent[1][0] = (this.gpsWidth >> 1) + 3;
                        this.rightExtent[1][0] = this.leftExtent[1][0] + 3;
                        this.bottomExtent[1][0] = this.leftExtent[1][0] + 3;
                        this.topExtent[1][0] = this.leftExtent[1][0] + 3;
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                break;
            case 2:
                // Loaded once and kept until removeType drops them.
                if (this.searchImages == null) {
                    this.searchImages = new Image[10];
                    for (int i3 = 0; i3 < 10; i3++) {
                        // Operator index 0 with isMts set uses the _m image set.
                        if (AppConfig.operatorIndex == 0) {
                            this.searchImages[i3] = ImageCache.instance.getImage("search" + (SearchManager.isMts ? "_m" : "") + (i3 + 1));
                        } else {
                            this.searchImages[i3] = ImageCache.instance.getImage("search" + (i3 + 1));
                        }
                    }
                    int width = this.searchImages[0].getWidth() >> 1;
                    this.leftExtent[2] = new int[1];
                    this.rightExtent[2] = new int[1];
                    this.bottomExtent[2] = new int[1];
                    this.topExtent[2] = new int[1];
                    allocateExtents((byte) 2);
                    // A pin's point is at the image bottom, so the centre may lie up to its height
                    // plus 3 above the point but only 3 below it.
                    this.leftExtent[2][0] = width + 3;
                    this.rightExtent[2][0] = width + 3;
                    this.bottomExtent[2][0] = this.searchImages[0].getHeight() + 3;
                    this.topExtent[2][0] = 3;
                    break;
                }
                break;
            case 3:
            case 4:
                // Types 3 and 4 share one cropped image and the very same extent arrays, so a
                // change to one type's margins changes both.
                if (this.markerImages[3] == null || this.markerImages[4] == null) {
                    try {
                        Image sheet = Image.createImage("/search_route.png");
                        this.markerImages[3] = ImageUtils.cropImage(sheet, new int[]{27, 0, 19, 24});
                        this.markerImages[4] = this.markerImages[3];
                        int width2 = this.markerImages[3].getWidth() >> 1;
                        allocateExtents((byte) 3);
                        this.leftExtent[3][0] = width2 + 3;
                        this.rightExtent[3][0] = width2 + 3;
                        this.bottomExtent[3][0] = this.markerImages[3].getHeight() + 3;
                        this.topExtent[3][0] = 3;
                        this.leftExtent[4] = this.leftExtent[3];
                        this.rightExtent[4] = this.rightExtent[3];
                        this.bottomExtent[4] = this.bottomExtent[3];
                        this.topExtent[4] = this.topExtent[3];
                        break;
                    } catch (IOException e2) {
                        break;
                    }
                }
                break;
            case 5:
                if (this.markerImages[5] == null) {
                    try {
                        // The (-1, -1) category icon is loaded for its width and margins; drawItem
                        // draws the icon of each point's own category.
                        this.markerImages[5] = PoiManager.getInstance().getCategoryIcon(-1, -1);
                        this.contactWidth = this.markerImages[5].getWidth();
                        allocateExtents((byte) 5);
                        this.leftExtent[5][0] = (this.contactWidth >> 1) + 3;
                        this.rightExtent[5][0] = this.leftExtent[5][0] + 3;
                        this.bottomExtent[5][0] = this.leftExtent[5][0] + 3;
                        this.topExtent[5][0] = this.leftExtent[5][0] + 3;
                        break;
                    } catch (Exception e3) {
                        break;
                    }
                }
                break;
            case 6:
                if (this.markerImages[6] == null) {
                    try {
                        this.markerImages[6] = Image.createImage("/user_dot.png");
                        this.userDotHalf = this.markerImages[6].getWidth() >> 1;
                        allocateExtents((byte) 6);
                        this.leftExtent[6][0] = this.userDotHalf + 3;
                        this.rightExtent[6][0] = this.userDotHalf + 3;
                        // The bottom margin is half the image height plus 3, and the top margin is
                        // 3 more than that.
                        this.bottomExtent[6][0] = (this.markerImages[6].getHeight() >> 1) + 3;
                        this.topExtent[6][0] = this.bottomExtent[6][0] + 3;
                        break;
                    } catch (IOException e4) {
                        break;
                    }
                }
                break;
            case 7:
                if (this.ucImages == null) {
                    try {
                        // Image indexes 0 to 2 are fixed, and moods follow from index 3, so a
                        // flags value of n from 3 up shows mood n - 3.
                        MapIcon[] moods = ClubMoodManager.getInstance().getMoods();
                        int length3 = moods.length + 3;
                        this.ucImages = new Image[length3];
                        Image ucSheet = Image.createImage("/uc.png");
                        this.ucImages[0] = ImageUtils.cropImage(ucSheet, new int[]{0, 26, 11, 11});
                        this.ucImages[1] = ImageUtils.cropImage(ucSheet, new int[]{0, 15, 11, 11});
                        this.ucImages[2] = ImageCache.instance.getImage("not_mood");
                        // The not_mood crop is cached under its name so later loads reuse it.
                        if (this.ucImages[2] == null) {
                            this.ucImages[2] = ImageUtils.cropImage(ucSheet, new int[]{0, 0, 15, 15});
                            ImageCache.instance.putImage(this.ucImages[2], "not_mood");
                        }
                        for (int i4 = 0; i4 < length3 - 3; i4++) {
                            this.ucImages[i4 + 3] = moods[i4].image;
                        }
                        this.ucHalfWidths = new int[length3];
                        for (int i5 = 0; i5 < length3; i5++) {
                            this.ucHalfWidths[i5] = this.ucImages[i5].getWidth() >> 1;
                        }
                        this.leftExtent[7] = new int[length3];
                        this.rightExtent[7] = new int[length3];
                        this.bottomExtent[7] = new int[length3];
                        this.topExtent[7] = new int[length3];
                        // Margins are kept per image, so type 7 records with different flags get
                        // hit boxes of different sizes.
                        for (int i6 = 0; i6 < length3; i6++) {
                            this.leftExtent[7][i6] = this.ucHalfWidths[i6] + 3;
                            this.rightExtent[7][i6] = this.ucHalfWidths[i6] + 3;
                            this.bottomExtent[7][i6] = (this.ucImages[i6].getHeight() >> 1) + 3;
                            this.topExtent[7][i6] = this.bottomExtent[7][i6] + 3;
                        }
                        break;
                    } catch (IOException e5) {
                        break;
                    }
                }
                break;
        }
        // With no match the type was cleared, so its old length is 0 and the new array holds just
        // the given records. The array is then sorted, and the parallel arrays are reallocated to
        // the new length, all false and zero until updateVisibility fills them.
        synchronized (this.items) {
            if (i == -1) {
                SortableRecord[] oldItems = this.items[b];
                this.items[b] = new SortableRecord[oldItems.length + length];
                System.arraycopy(oldItems, 0, this.items[b], 0, oldItems.length);
                System.arraycopy(records, 0, this.items[b], oldItems.length, length);
            }
            int length4 = this.items[b].length;
            Vector vector = new Vector(length4);
            for (int i7 = 0; i7 < length4; i7++) {
                vector.addElement(this.items[b][i7]);
            }
            if (i != -1) {
                vector.setElementAt(this.items[b][i], i);
            }
            GpxFile.sort(vector);
            vector.copyInto(this.items[b]);
            this.visible[b] = new boolean[this.items[b].length];
            this.screenX[b] = new int[this.items[b].length];
            this.screenY[b] = new int[this.items[b].length];
        }
        // Recomputes positions at once so newly added markers can be drawn and hit on the next
        // paint.
        updateVisibility();
    }

    /**
     * Empties every parallel array of type b under the lock and drops the selection if it is of
     * that type.
     */
    private void clearItems(byte b) {
        synchronized (this.items) {
            this.items[b] = new SortableRecord[0];
            this.visible[b] = new boolean[0];
            this.screenX[b] = new int[0];
            this.screenY[b] = new int[0];
            if (this.selectedItem != null && this.selectedItem.kind == b) {
                this.selectedItem = null;
                this.selectedIndex = -1;
            }
        }
    }

    /**
     * Sets mode to 1 when the value is 2 and a route exists, and to 2 when the value is 1 and
     * search results exist; any other case gives -1.
     */
    public static void updateMode(int i) {
        mode = (byte) -1;
        if (i == 2) {
            if (RouteNavigator.isCreated()) {
                mode = (byte) 1;
            }
        } else if (i == 1 && SearchManager.getInstance().hasResults()) {
            mode = (byte) 2;
        }
    }

    /**
     * Removes type b's records, resets hit and deselects the type. It also drops that type's
     * images so the next addItems reloads them. Types 0 and 1 keep their images, and no type's
     * margins are reset.
     */
    public final void removeType(byte b) {
        clearItems(b);
        this.hit = false;
        MapControl.instance.deselect(b);
        switch (b) {
            case 2:
                this.searchImages = null;
                return;
            case 3:
                this.markerImages[3] = null;
                return;
            case 4:
                this.markerImages[4] = null;
                return;
            case 5:
                this.markerImages[5] = null;
                return;
            case 6:
                this.markerImages[6] = null;
                return;
            case 7:
                this.ucImages = null;
                return;
            default:
                return;
        }
    }

    /**
     * Resets the selection, then removes each of the eight types in turn.
     */
    public final void clearAll() {
        this.hit = false;
        MapControl.instance.deselect((byte) -1);
        this.selectedItem = null;
        this.selectedIndex = -1;
        for (byte b = 0; b < 8; b = (byte) (b + 1)) {
            removeType(b);
        }
    }

    /**
     * The point's x and y go into timestamp and priority as world coordinates. The record gets the
     * code only for type 2, while pendingItem always keeps it. Because one record is passed,
     * addItems either finds an equal record, and for type 2 sets pendingItem.code to its index, or
     * replaces the whole type with this record.
     */
    public final void addCustomItem(byte b, Point point, String str, int i) {
        this.pendingItem = new SortableRecord();
        this.pendingItem.code = i;
        this.pendingItem.timestamp = point.x;
        this.pendingItem.priority = point.y;
        this.pendingItem.kind = b;
        this.pendingItem.label = str;
        SortableRecord[] records = new SortableRecord[1];
        records[0] = new SortableRecord();
        if (b == 2) {
            records[0].code = i;
        }
        records[0].timestamp = point.x;
        records[0].priority = point.y;
        records[0].kind = b;
        records[0].label = str;
        addItems(b, records);
        MapControl.instance.deselect(b);
        locator.getOffset();
        // Shows the new record through MapControl right after its type is deselected.
        MapControl.instance.showObject(records[0]);
    }

    /**
     * Recomputes screen positions, on-screen flags and the marker nearest the screen centre for
     * every type, then updates the selection. Each type runs in its own try block, so a failure
     * such as a type whose margins never loaded skips only the rest of that type.
     */
    public final void updateVisibility() {
        this.hit = false;
        this.nearestItem = null;
        this.bestDistance = Long.MAX_VALUE;
        for (byte b = 0; b < 8; b = (byte) (b + 1)) {
            try {
                // Types with no records are skipped.
                if (this.visible[b].length != 0) {
                    // World coordinates are shifted right by this amount to give pixel coordinates
                    // at the current zoom; the offset is the screen's top-left in those pixels.
                    int shift = locator.getZoomShift();
                    Point position = locator.getOffset();
                    long left = position.x;
                    long top = position.y;
                    SortableRecord selected = MapControl.instance.selected;
                    byte selectedKind = -1;
                    int selectedPos = -1;
                    if (selected != null) {
                        selectedKind = selected.kind;
                    }
                    // For a selected route or search item, finds its index by code. While
                    // animating, that index becomes the selected index and counts as a hit.
                    if (selectedKind == 1 || selectedKind == 2) {
                        this.selectedItem = selected;
                        int length = this.visible[selectedKind].length;
                        for (int i2 = 0; i2 < length; i2++) {
                            if (selected.code == this.items[selectedKind][i2].code) {
                                if (Images.animating) {
                                    this.selectedIndex = i2;
                                }
                                selectedPos = i2;
                                break;
                            }
                        }
                        if (Images.animating) {
                            this.hit = true;
                        }
                    }
                    // Screen centre in map coordinates
                    long centerX = left + this.halfScreenWidth;
                    long centerY = top + this.halfScreenHeight;
                    int length2 = this.visible[b].length;
                    for (int n = 0; n < length2; n++) {
                        int flags = this.items[b][n].flags;
                        int x;
                        int y;
                        synchronized (this.items) {
                            x = 0;
                            y = 0;
                            // Type 0 positions come from the contact lists by code. A code beyond
                            // the list, a null list or an unknown contact leaves the point at 0,
                            // 0.
                            if (b == 0 && AppConfig.operatorIndex == 0) {
                                MapMarker[] markers = ContactsManager.getInstance().contacts;
                                int markerCode;
                                if (markers != null && (markerCode = this.items[b][n].code) < markers.length) {
                                    x = (int) (markers[markerCode].worldX >> shift);
                                    y = (int) (markers[markerCode].worldY >> shift);
                                }
                            } else if (b == 0 && AppConfig.operatorIndex == 1) {
                                int markerCode = this.items[b][n].code;
                                OperatorContacts.getInstance();
                                Point contactPoint = OperatorContacts.getContactPoint(markerCode);
                                if (contactPoint != null) {
                                    x = (int) (contactPoint.x >> shift);
                                    y = (int) (contactPoint.y >> shift);
                                }
                            } else {
                                x = (int) (this.items[b][n].timestamp >> shift);
                                y = (int) (this.items[b][n].priority >> shift);
                            }
                        }
                        // Turns the anchor into a top-left draw position. Types 1, 5, 6 and 7
                        // centre their image on the point. Types 2 to 4 put the image bottom on
                        // the point with its left edge 9 pixels to the left. Type 0 keeps the
                        // anchor.
                        switch (b) {
                            case 0:
                                if (AppConfig.operatorIndex == 0) {
                                    if (ContactsManager.getInstance().contacts != null) {
                                        this.screenX[b][n] = (int) (x - left);
                                        this.screenY[b][n] = (int) (y - top);
                                    }
                                    break;
                                }
                                if (AppConfig.operatorIndex == 1) {
                                    this.screenX[b][n] = (int) (x - left);
                                    this.screenY[b][n] = (int) (y - top);
                                }
                                break;
                            case 1: {
                                int half = this.gpsWidth >> 1;
                                this.screenX[b][n] = (int) ((x - left) - half);
                                this.screenY[b][n] = (int) ((y - top) - half);
                                break;
                            }
                            case 2:
                                // Example: an anchor at screen (100, 80) with a 24-pixel-high pin
                                // gives a draw position of (91, 57).
                                this.screenX[b][n] = (int) ((x - left) - 10 + 1);
                                this.screenY[b][n] = (int) (((y - top) - this.searchImages[0].getHeight()) + 1);
                                break;
                            case 3:
                            case 4:
                                this.screenX[b][n] = (int) ((x - left) - 10 + 1);
                                this.screenY[b][n] = (int) (((y - top) - this.markerImages[b].getHeight()) + 1);
                                break;
                            case 5: {
                                int half = this.contactWidth >> 1;
                                this.screenX[b][n] = (int) ((x - left) - half);
                                this.screenY[b][n] = (int) ((y - top) - half);
                                break;
                            }
                            case 6:
                                this.screenX[b][n] = (int) ((x - left) - this.userDotHalf);
                                this.screenY[b][n] = (int) ((y - top) - (this.markerImages[6].getHeight() >> 1));
                                break;
                            case 7:
                                // A record's flags select both the image and its half width.
                                this.screenX[b][n] = (int) ((x - left) - this.ucHalfWidths[flags]);
                                this.screenY[b][n] = (int) ((y - top) - (this.ucImages[flags].getHeight() >> 1));
                                break;
                            default:
                                break;
                        }
                        // Hit test, skipped while animating. The centre must lie between x -
                        // leftExtent and x + rightExtent, and between y - bottomExtent and y +
                        // topExtent. Example: a pin at y = 200 with bottom margin 27 and top
                        // margin 3 is hit for centre y from 173 to 203.
                        if (!Images.animating && x >= centerX - this.rightExtent[b][flags] && x <= centerX + this.leftExtent[b][flags] && y >= centerY - this.topExtent[b][flags] && y <= centerY + this.bottomExtent[b][flags]) {
                            // Uses Manhattan distance. Example: centre (120, 160) and marker (125,
                            // 150) give 5 + 10 = 15. Only a strictly smaller distance wins, so on
                            // ties the earlier type and index are kept.
                            long distance = GeometryUtils.abs(centerX - x) + GeometryUtils.abs(centerY - y);
                            if (distance < this.bestDistance) {
                                this.bestDistance = distance;
                                synchronized (this.items) {
                                    // Built under the lock so that a concurrent addItems swap
                                    // cannot change the row while it is read.
                                    this.nearestItem = new SortableRecord(this.items[b][n]);
                                }
                                this.offset = new Point();
                                this.offset.x = (int) (x - left);
                                this.offset.y = (int) (y - top);
                                // When the centre sits exactly on the point and a selected route
                                // or search item was found, its index is kept instead of n.
                                if ((selectedKind == 1 || selectedKind == 2) && selectedPos != -1 && centerX == x && centerY == y) {
                                    this.nearestIndex = selectedPos;
                                } else {
                                    this.nearestIndex = n;
                                }
                            }
                            this.hit = true;
                        }
                        // A marker is visible when its margin box overlaps the screen rectangle
                        // running from the offset to the offset plus the screen size; long
                        // arithmetic keeps the sums from overflowing int.
                        this.visible[b][n] = x + ((long) this.rightExtent[b][flags]) > left && x - ((long) this.leftExtent[b][flags]) < left + ((long) this.screenWidth) && y + ((long) this.topExtent[b][flags]) > top && y - ((long) this.bottomExtent[b][flags]) < top + ((long) this.screenHeight);
                    }
                    // hit carries over from earlier types in this pass, so a type is deselected
                    // only when nothing so far covered the centre and MapControl reports that it
                    // deselected something.
                    if (!this.hit && MapControl.instance.deselect(b)) {
                        lastType = (byte) -1;
                        this.selectedItem = null;
                        this.selectedIndex = -1;
                    }
                }
            } catch (Exception e) {
            }
        }
        if (this.nearestItem == null) {
            lastType = (byte) -1;
        }
        // An item added by addCustomItem suppresses the selection update below.
        if (this.pendingItem != null) {
            return;
        }
        if (this.bestDistance != Long.MAX_VALUE && this.nearestItem != null) {
            // A new nearest type, or, while not animating, a different label within the same type,
            // deselects the old type. It then cancels the pending MapScreen task and schedules
            // another after 500 instead of showing the object at once.
            if (lastType != this.nearestItem.kind || (!Images.animating && lastType == this.nearestItem.kind && (this.selectedItem == null || !this.selectedItem.label.equals(this.nearestItem.label)))) {
                if (MapControl.instance.deselect(lastType)) {
                    lastType = (byte) -1;
                    this.selectedItem = null;
                    this.selectedIndex = -1;
                }
                lastType = this.nearestItem.kind;
                MapCanvas canvas = MapCanvas.getInstance();
                canvas.removeTask(MapScreen.menuCommandId);
                MapScreen.menuCommandId = canvas.scheduleOnce(MapScreen.getInstance(), 500);
                return;
            }
            // Same type and same label: the current selection keeps being shown.
            if (lastType == this.nearestItem.kind) {
                MapControl.instance.showObject(this.selectedItem);
            }
        }
    }

    /**
     * Adopts the result of the last updateVisibility pass as the selection; in mode 2 the search
     * manager's index becomes the record's code, not its array index.
     */
    public final void selectNearest() {
        this.selectedItem = this.nearestItem;
        MapControl.instance.showObject(this.selectedItem);
        this.selectedIndex = this.nearestIndex;
        if (mode == 2 && this.selectedItem != null) {
            SearchManager.getInstance().selectedIndex = this.selectedItem.code;
        }
    }

    public final boolean isSearchSelected() {
        return this.selectedItem != null && this.selectedItem.kind == 2;
    }

    /**
     * Only in search mode, shows the search result nearest the map centre.
     */
    public final void showNearestSearchResult() {
        switch (mode) {
            case 2: {
                int code = findNearestSearch();
                SearchManager.getInstance().showHouse(code, true);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Returns the code of the type 2 record closest to the map centre at the current zoom. It
     * needs at least one type 2 record, since item 0 seeds the search. A distance of -1 counts as
     * the largest value, and only a strictly smaller distance replaces the best, so the first of
     * equal ones wins.
     */
    private int findNearestSearch() {
        Point center = locator.getCenter();
        long centerX = center.x;
        long centerY = center.y;
        int shift = locator.getZoomShift();
        int distance;
        synchronized (this.items) {
            // Differences are taken in world units and then shifted, measured from the map centre
            // rather than the screen offset.
            distance = GeometryUtils.distance((int) ((this.items[2][0].timestamp - centerX) >> shift), (int) ((this.items[2][0].priority - centerY) >> shift));
        }
        if (distance == -1) {
            distance = Integer.MAX_VALUE;
        }
        int i = 0;
        int length = this.items[2].length;
        for (int i3 = 0; i3 < length; i3++) {
            int distance2;
            synchronized (this.items) {
                distance2 = GeometryUtils.distance((int) ((this.items[2][i3].timestamp - centerX) >> shift), (int) ((this.items[2][i3].priority - centerY) >> shift));
            }
            if (distance2 == -1) {
                distance2 = Integer.MAX_VALUE;
            }
            if (distance2 < distance) {
                distance = distance2;
                i = i3;
            }
        }
        int code;
        synchronized (this.items) {
            code = this.items[2][i].code;
        }
        return code;
    }

    /**
     * Draws marker i of type b at its cached screen position; type 1 and any unknown type draw
     * nothing here.
     */
    private void drawItem(Graphics graphics, byte b, int i) {
        int x = this.screenX[b][i];
        int y = this.screenY[b][i];
        int code;
        synchronized (this.items) {
            code = this.items[b][i].code;
        }
        switch (b) {
            case 0:
                try {
                    // Fills a circle of diameter iconSize centred on the point and draws a ring
                    // one pixel outside it. It then draws the sprite whose column is the marker's
                    // color times the cell width.
                    if (AppConfig.operatorIndex == 0) {
                        int markerCode;
                        synchronized (this.items) {
                            markerCode = this.items[b][i].code;
                        }
                        MapMarker[] markers = ContactsManager.getInstance().contacts;
                        if (markerCode < markers.length) {
                            int half = this.iconSize >> 1;
                            graphics.setColor(16777215);
                            graphics.fillArc(x - half, y - half, this.iconSize, this.iconSize, 0, 360);
                            graphics.setColor(13158655);
                            graphics.drawArc((x - half) - 1, (y - half) - 1, this.iconSize + 2, this.iconSize + 2, 0, 360);
                            graphics.drawRegion(contactImage, markers[markerCode].color * this.contactRegion.width, this.contactRegion.y, this.contactRegion.width, this.contactRegion.height, 0, x - (this.contactRegion.width >> 1), y - (this.contactRegion.height >> 1), 0);
                        }
                        return;
                    } else if (AppConfig.operatorIndex == 1) {
                        int half = this.iconSize >> 1;
                        graphics.setColor(16777215);
                        graphics.fillArc(x - half, y - half, this.iconSize, this.iconSize, 0, 360);
                        graphics.setColor(3444815);
                        graphics.drawArc((x - half) - 1, (y - half) - 1, this.iconSize + 2, this.iconSize + 2, 0, 360);
                        // Operator index 1 uses a fixed sprite column at four times the cell's x.
                        graphics.drawRegion(contactImage, 4 * this.contactRegion.x, this.contactRegion.y, this.contactRegion.width, this.contactRegion.height, 0, x - (this.contactRegion.width >> 1), y - (this.contactRegion.height >> 1), 0);
                        return;
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
            case 1:
            default:
                return;
            case 2:
                // The record's code selects one of the ten pin images.
                graphics.drawImage(this.searchImages[code], x, y, 0);
                return;
            case 3:
            case 4:
                graphics.drawImage(this.markerImages[b], x, y, 0);
                return;
            case 5:
                if (PoiManager.isInstantiated()) {
                    PoiManager poiManager = PoiManager.getInstance();
                    int zoom = locator.getZoom();
                    // POI icons show only when points exist and the zoom lies within the
                    // configured user POI range; the icon depends on the point's code and its
                    // category.
                    if (poiManager.hasPoints() && zoom >= StartupConfig.userPoiMinZoom && zoom <= StartupConfig.userPoiMaxZoom) {
                        Poi[] pois = poiManager.getPoints();
                        if (code < pois.length) {
                            try {
                                graphics.drawImage(poiManager.getCategoryIcon(code, pois[code].categoryIdx), x, y, 0);
                                return;
                            } catch (Exception e2) {
                                return;
                            }
                        }
                    }
                    return;
                }
                return;
            case 6:
                graphics.drawImage(this.markerImages[6], x, y, 0);
                return;
            case 7:
                synchronized (this.items) {
                    // flags selects the type 7 image under the lock, matching the margins used in
                    // updateVisibility.
                    graphics.drawImage(this.ucImages[this.items[b][i].flags], x, y, 0);
                }
                return;
        }
    }

    /**
     * Paints from type 7 down to type 0, so lower-numbered types land on top; only markers flagged
     * visible by the last updateVisibility are drawn.
     */
    public final void drawAll(Graphics graphics) {
        for (byte b = 7; b >= 0; b = (byte) (b - 1)) {
            int length = this.visible[b].length;
            for (int i = 0; i < length; i++) {
                if (this.visible[b][i]) {
                    drawItem(graphics, b, i);
                }
            }
        }
    }

    /**
     * Draws the selected or pending marker once more so it ends up on top when called after
     * drawAll; nothing is drawn while animating. A pending type 2 item with a code other than -1
     * uses that code as its index. Otherwise the selected item is drawn at selectedIndex after
     * bounds checks.
     */
    public final void drawSelected(Graphics graphics) {
        try {
            if (!Images.animating) {
                if (this.pendingItem != null && this.pendingItem.kind == 2 && this.pendingItem.code != -1) {
                    if (this.pendingItem.code < this.visible[this.pendingItem.kind].length && this.visible[this.pendingItem.kind][this.pendingItem.code]) {
                        drawItem(graphics, this.pendingItem.kind, this.pendingItem.code);
                        return;
                    }
                    return;
                } else if (this.selectedItem != null && this.selectedIndex != -1 && this.selectedIndex >= 0 && this.selectedIndex < this.screenX[this.selectedItem.kind].length && this.visible[this.selectedItem.kind][this.selectedIndex]) {
                    drawItem(graphics, this.selectedItem.kind, this.selectedIndex);
                }
            }
        } catch (Exception e) {
            System.out.println("Exception drawOnFirst");
        }
    }
}
