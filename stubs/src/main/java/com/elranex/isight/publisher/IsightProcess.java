// Stand-in for the iSIGHT client's process settings.
package com.elranex.isight.publisher;

public class IsightProcess {
    private static boolean suppressWinSpawn;

    /** Whether no console window opens with the program on Windows; the stand-in opens none. */
    public static void setSuppressWinSpawn(boolean suppress) {
        suppressWinSpawn = suppress;
    }
}
