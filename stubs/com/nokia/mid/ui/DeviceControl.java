package com.nokia.mid.ui;

/**
 * Stand-in for DeviceControl of Nokia's UI API, which a Nokia phone supplies and no package
 * registry serves. There is no light here: it keeps and prints the level that a MIDlet sets.
 */
public class DeviceControl {
    private static int lights = -1;

    public static void setLights(int num, int level) {
        // Only stores the level; Nokia's changes the backlight.
        lights = level;
        System.out.println("DeviceControl.setLights(" + num + ", " + lights + ")");
    }
}
