// Stand-in for com.motorola.multimedia.Lighting, the backlight control of Motorola handsets. Only
// the members the program calls; it keeps whether the light is on, as the screen light would.
package com.motorola.multimedia;

public class Lighting {
    /** The light state, for whoever looks at the stand-in. */
    public static boolean on;

    public static void backlightOn() {
        on = true;
    }

    public static void backlightOff() {
        on = false;
    }
}
