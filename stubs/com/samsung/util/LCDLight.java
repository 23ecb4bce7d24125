// Stand-in for com.samsung.util.LCDLight, the backlight control of Samsung handsets. Only the
// members the program calls; it keeps until when the light stays on, as the screen light would.
package com.samsung.util;

public class LCDLight {
    /** The light state, for whoever looks at the stand-in. */
    public static long onUntil;

    public static void on(int duration) {
        // The duration is in milliseconds from now.
        onUntil = System.currentTimeMillis() + duration;
    }

    public static void off() {
        onUntil = 0;
    }
}
