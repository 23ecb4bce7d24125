// Stand-in for com.siemens.mp.game.Light, the backlight control of Siemens handsets. Only the
// members the program calls; it keeps whether the light is on, as the screen light would.
package com.siemens.mp.game;

public class Light {
    /** The light state, for whoever looks at the stand-in. */
    public static boolean on;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
