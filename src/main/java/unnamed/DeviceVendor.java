/*
 * Works out which handset vendor the program runs on and, from that, which raw key codes stand for
 * the fire, soft, clear, star and hash keys, then turns key presses into internal action codes.
 * getVendor detects the vendor once, first from the platform property and then by probing for
 * vendor API classes, and caches the numeric id (0 to 9). During that first call it also
 * overwrites the static key-code fields. mapKeyToAction reads those fields but never calls
 * getVendor itself, so until getVendor has run it compares against the initial values.
 * getVendorName and getSoftKeyOffset both start detection if it has not yet happened.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class DeviceVendor {

    /**
     * A value of -1 means detection has not run yet. Once getVendor stores any result here,
     * including 0 for no vendor found, later calls return it without probing again.
     */
    private static byte vendorId = -1;
    /**
     * Set only for vendor 5, to 0 or 1 when the platform name contains a matching model string.
     * Otherwise it stays -1, which picks the third key-code branch in case 5.
     */
    private static byte vendorModel = -1;

    /** Alternative key codes for the star and hash keys. */
    private static int starKeyCode = -36;
    /**
     * Step 1 of mapKeyToAction checks these alongside the ASCII codes 42 and 35, so either code
     * for the star or hash key maps to the same action.
     */
    private static int hashKeyCode = -37;

    /**
     * Fire, soft and clear key codes; getVendor() sets them per vendor.
     */
    private static int fireKeyCode = -5;
    private static int leftSoftKeyCode = -6;
    private static int rightSoftKeyCode = -7;
    /**
     * mapKeyToAction compares all four by absolute value, so the sign set here does not affect
     * matching.
     */
    private static int clearKeyCode = -8;

    /**
     * Returns the cached id after the first call. The first call tries platform-name tests, then
     * class probing, then sets the key codes for the id it found.
     */
    public static byte getVendor() {
        byte vendor = -1;
        if (vendorId == -1) {
            String platform = System
                    .getProperty("microedition.platform");
            // A missing or empty property skips the name tests and leaves vendor at -1, so class
            // probing below decides.
            if (platform != null && !platform.equals("")) {
                String platformUpper = platform.toUpperCase();
                // The first test that matches wins. Some tests accept the text anywhere (indexOf)
                // and others only as a prefix (startsWith), so a name that begins with MOTOROLA
                // and also contains SIEM yields 3.
                if (platformUpper.indexOf("NOKIA") != -1) {
                    vendor = 1;
                } else if (platformUpper.indexOf("SONY") != -1) {
                    vendor = 2;
                } else if (platformUpper.startsWith("MOTOROLA")) {
                    vendor = 3;
                } else if (platformUpper.startsWith("BENQ")) {
                    vendor = 4;
                } else if (platformUpper.startsWith("SAGEM")) {
                    vendor = 8;
                } else if (platformUpper.indexOf("SIEM") != -1) {
                    vendor = 5;
                    // The only place vendorModel is set; case 5 of the key-code switch below reads
                    // it.
                    if (platformUpper.indexOf("SXG75") != -1) {
                        vendorModel = 0;
                    } else if (platformUpper.indexOf("SIE-E71") != -1) {
                        vendorModel = 1;
                    }
                } else if (platformUpper.indexOf("XENIUM") >= 0) {
                    vendor = 9;
                }
            }
            // Unknown platform name: detect the vendor by its API classes
            if (vendor == -1) {
                // The probes form a chain. A class in the first group gives 1. Otherwise any class
                // in the second group gives 3, then the third group gives 5, the fourth gives 6
                // and the fifth gives 7. When none is present the result is 0.
                if (classExists("com.nokia.mid.ui.DirectUtils")) {
                    vendor = 1;
                } else {
                    if (!(classExists(
                            "com.motorola.multimedia.Vibrator")
                            || classExists(
                                    "com.motorola.phonebook.PhoneBookRecord")
                            || classExists(
                                    "com.motorola.graphics.j3d.Effect3D")
                            || classExists(
                                    "com.motorola.multimedia.Lighting")
                            || classExists(
                                    "com.motorola.lwt.ComponentScreen")
                            || classExists(
                                    "com.motorola.game.GameScreen")
                            || classExists(
                                    "com.motorola.extensions.ScalableJPGImage")
                            || classExists(
                                    "com.motorola.multimedia.FunLight"))) {
                        if (classExists("com.siemens.mp.game.Light") ||
                                classExists("com.siemens.mp.lcdui.Image") ||
                                classExists("com.siemens.mp.io.File")) {
                            vendor = 5;
                        } else {
                            if (!classExists(
                                    "com.samsung.util.AudioClip") &&
                                    !classExists(
                                            "com.samsung.util.Vibration") &&
                                    !classExists(
                                            "com.samsung.util.SM") &&
                                    !classExists(
                                            "com.samsung.util.SMS") &&
                                    !classExists(
                                            "com.samsung.util.LCDLight")) {
                                if (!classExists(
                                        "mmpp.media.MediaPlayer") &&
                                        !classExists(
                                                "mmpp.phone.Phone") &&
                                        !classExists(
                                                "mmpp.lang.MathFP") &&
                                        !classExists(
                                                "mmpp.media.BackLight")) {
                                    vendor = 0;
                                } else {
                                    vendor = 7;
                                }
                            } else {
                                vendor = 6;
                            }
                        }
                    } else {
                        vendor = 3;
                    }
                }
            }
            // Must be stored before the switch. The getVendor() call below then sees vendorId !=
            // -1 and returns the cached value instead of running detection again.
            vendorId = vendor;

            switch (getVendor()) {
            case 1: // Nokia
                rightSoftKeyCode = -7;
                leftSoftKeyCode = -6;
                clearKeyCode = -8;
                fireKeyCode = -5;
                break;
            case 2: // Sony Ericsson
                starKeyCode = -36;
                hashKeyCode = -37;
                fireKeyCode = 8;
                rightSoftKeyCode = -7;
                leftSoftKeyCode = -6;
                clearKeyCode = -8;
                break;
            case 3: // Motorola
                leftSoftKeyCode = -21;
                rightSoftKeyCode = -22;
                clearKeyCode = 1234567;
                fireKeyCode = 8;
                starKeyCode = -9;
                hashKeyCode = -8;
                break;
            case 4: // BenQ
                leftSoftKeyCode = -6;
                rightSoftKeyCode = -7;
                clearKeyCode = 1234567;
                fireKeyCode = 8;
                break;
            case 5: // Siemens
                // Model 1 never assigns clearKeyCode, so it keeps its initial -8. The other two
                // branches set it explicitly.
                if (vendorModel == 0) {
                    fireKeyCode = 8;
                    rightSoftKeyCode = -7;
                    leftSoftKeyCode = -6;
                    clearKeyCode = -8;
                } else if (vendorModel == 1) {
                    fireKeyCode = 26;
                    rightSoftKeyCode = 4;
                    leftSoftKeyCode = 1;
                    starKeyCode = 13;
                    hashKeyCode = 14;
                } else {
                    fireKeyCode = 8;
                    rightSoftKeyCode = -4;
                    leftSoftKeyCode = -1;
                    clearKeyCode = 1234567;
                }
                break;
            case 6: // Samsung
                rightSoftKeyCode = -7;
                leftSoftKeyCode = -6;
                clearKeyCode = -8;
                fireKeyCode = 8;
                break;
            case 7: // LG
                rightSoftKeyCode = -7;
                leftSoftKeyCode = -6;
                clearKeyCode = -16;
                fireKeyCode = 8;
                break;
            case 8: // Sagem
                leftSoftKeyCode = -7;
                rightSoftKeyCode = -6;
                clearKeyCode = -8;
                fireKeyCode = 8;
                break;
            case 9: // Philips Xenium
                // Vendor 9 sets only the soft keys. Fire and clear keep their initial -5 and -8.
                leftSoftKeyCode = 105;
                rightSoftKeyCode = 106;
                break;
            default:
                // Covers 0 (nothing detected). Unlike the initial value, it sets fire to 8.
                rightSoftKeyCode = -7;
                leftSoftKeyCode = -6;
                clearKeyCode = -8;
                fireKeyCode = 8;
                break;
            }
        }
        return vendorId;
    }

    /**
     * Calling this starts detection if it has not run. Ids 0 and any value without a case give
     * NONE.
     */
    public static String getVendorName() {
        switch (getVendor()) {
        case 0:
            return "NONE";
        case 1:
            return "NOKIA";
        case 2:
            return "SE";
        case 3:
            return "MOTOROLA";
        case 4:
            return "BENQ";
        case 5:
            return "SIEMENS";
        case 6:
            return "SAMSUNG";
        case 7:
            return "LG";
        case 8:
            return "SAGEM";
        case 9:
            return "PHILIPS";
        case 10:
            return "RIM";
        default:
            return "NONE";
        }
    }

    /**
     * Catches Throwable rather than only ClassNotFoundException, so an error raised while loading
     * or linking the class also counts as absent.
     */
    private static boolean classExists(String className) {
        try {
            if (Class.forName(className) != null) {
                return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Only vendor 1 gets a nonzero offset. Screen classes 1, 2 and 3 give 11, 15 and 19, and any
     * other class gives 0.
     */
    public static int getSoftKeyOffset() {
        int offset = 0;
        if (getVendor() == 1) {
            switch (MapCanvas.screenClass) {
            case 1:
                offset = 11;
                break;
            case 2:
                offset = 15;
                break;
            case 3:
                offset = 19;
                break;
            }
        }
        return offset;
    }

    /**
     * Maps a key code to an internal action code.
     * 
     * @return action code, 0 if the key is not recognized.
     */
    public static byte mapKeyToAction(int keyCode) {
        // === Step 1: identify numeric keys ===
        if (keyCode == 50) { // phone '2'
            // Digit keys match their ASCII codes, 48 to 57. Step 1 runs before any vendor or name
            // check, so these codes always map here first.
            return 14;
        } else if (keyCode == 56) { // phone '8'
            return 20;
        } else if (keyCode == 52) { // phone '4'
            return 16;
        } else if (keyCode == 54) { // phone '6'
            return 18;
        } else if (keyCode == 53) { // phone '5'
            return 17;
        } else if (keyCode == 42 || keyCode == starKeyCode) {
            // "*" key or its vendor-specific code
            return 8;
        } else if (keyCode == 35 || keyCode == hashKeyCode) {
            // "#" key or its vendor-specific code
            return 9;
        } else if (keyCode == 48) { // phone '0'
            return 12;
        } else if (keyCode == 49) { // phone '1'
            return 13;
        } else if (keyCode == 51) { // phone '3'
            return 15;
        } else if (keyCode == 55) { // phone '7'
            return 19;
        } else if (keyCode == 57) { // phone '9'
            return 21;
        }
        // === Step 2: key names ===
        try {
            // getKeyName can throw for a code the canvas does not know, and toUpper might yield
            // null. The empty catch below swallows either case so steps 3 to 5 still run.
            String keyName = MiscUtil.toUpper(
                    MapCanvas.getInstance().getKeyName(keyCode));
            // Groups are tested in order: fire, left soft, right soft, clear, then directions. So
            // a name such as LEFT SOFT gives 10 before the plain LEFT test could give 3. Russian
            // key names are matched as well.
            if (keyName.indexOf("MIDDLE") != -1 || keyName.indexOf("CENTER") != -1 || keyName.indexOf("ЦЕНТРАЛЬНАЯ") != -1 ||
                    keyName.indexOf("ОГОНЬ") != -1 || keyName.indexOf("OK") != -1 || keyName.indexOf("SEND") != -1 ||
                    keyName.indexOf("FIRE") != -1 || keyName.indexOf("START") != -1 || keyName.indexOf("ENTER") != -1 || keyName.indexOf("TRACKBALL") != -1) {
                return 5;
            } else if ((keyName.indexOf("SOFT") != -1 && keyName.indexOf("1") != -1) || keyName.indexOf("ЛЕВАЯ") != -1 || (keyName.indexOf("LEFT") != -1 && (keyName.indexOf("SOFT") != -1 ||
                    keyName.indexOf("SELECTION") != -1 || keyName.indexOf("SK") != -1 || keyName.indexOf("ACTION") != -1))) {
                return 10;
            } else if ((keyName.indexOf("SOFT") != -1 && (keyName.indexOf("2") != -1 || keyName.indexOf("4") != -1)) || keyName.indexOf("ПРАВАЯ") != -1 || (keyName.indexOf("RIGHT") != -1 && (keyName.indexOf("SOFT") != -1 ||
                    keyName.indexOf("SELECTION") != -1 || keyName.indexOf("SK") != -1 || keyName.indexOf("ACTION") != -1))) {
                return 11;
            } else if (keyName.indexOf("CLEAR") != -1 || keyName.compareTo("C") == 0 ||
                    keyName.compareTo("\u0421") == 0 || keyName.indexOf("BACKSPACE") != -1) {
                // C must match the whole name, either the Latin letter or the single escaped
                // character, because a substring test for C would catch most names.
                return 6;
            } else if (keyName.indexOf("UP") != -1 || keyName.indexOf("NAVI-UP") != -1 || keyName.indexOf("ВВЕРХ") != -1 || keyName.indexOf("UP ARROW") != -1) {
                return 1;
            } else if (keyName.indexOf("DOWN") != -1 || keyName.indexOf("NAVI-DOWN") != -1 || keyName.indexOf("ВНИЗ") != -1 || keyName.indexOf("DOWN ARROW") != -1) {
                return 2;
            } else if (keyName.indexOf("LEFT") != -1 || keyName.indexOf("ВЛЕВО") != -1) {
                return 3;
            } else if (keyName.indexOf("RIGHT") != -1 || keyName.indexOf("ВПРАВО") != -1) {
                return 4;
            }
        } catch (Exception ex) {
        }
        // === Step 3: vendor-specific key codes ===
        int absCode = keyCode < 0 ? -keyCode : keyCode;
        // The first absolute match wins. For vendor 2, fire is 8 and clear is -8, so a key -8 that
        // no earlier step matched returns 5, not 6.
        if (absCode == (fireKeyCode < 0 ? -fireKeyCode : fireKeyCode)) {
            return 5;
        } else if (absCode == (leftSoftKeyCode < 0 ? -leftSoftKeyCode
                : leftSoftKeyCode)) {
            return 10;
        } else if (absCode == (rightSoftKeyCode < 0 ? -rightSoftKeyCode
                : rightSoftKeyCode)) {
            return 11;
        } else if (absCode == (clearKeyCode < 0 ? -clearKeyCode
                : clearKeyCode)) {
            return 6;
        }
        // === Step 4: extra key codes ===
        if (keyCode == 1082) {
            // The fixed codes 1082 and 1085 give the same actions as digits 1 and 3 (13 and 15).
            return 13;
        } else if (keyCode == 1085) {
            return 15;
        }
        // === Step 5: standard Canvas.getGameAction() ===
        int gameAction = 0;
        try {
            // getGameAction throws IllegalArgumentException for an invalid code. That is treated
            // as 0, which falls to the default and returns 0.
            gameAction = MapCanvas.getInstance().getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            gameAction = 0;
        }
        switch (gameAction) {
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.DOWN:
                return 2;
            case Canvas.FIRE:
                return 5;
            default:
                return 0;
        }
    }
}
