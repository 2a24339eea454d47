package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (a device feature that no
 * registry serves). It keeps the backlight level it was last given and
 * prints it, so that the game's backlight option can be seen to reach it.
 */
public class DeviceControl {

    static int lights = -1;

    public static void setLights(int num, int level) {
        lights = level;
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
