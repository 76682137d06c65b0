// Stand-in for the host's user preferences store: subsystem and key to text, saved in the host folder.
package com.elranex.sdk.preferences;

import com.elranex.stubs.HostHome;

import java.util.Properties;

public class PreferencesMgr {
    private static final String FILE = "user-preferences";

    public static synchronized String get(String subsystem, String key, String defaultValue) {
        return HostHome.load(FILE).getProperty(subsystem + "." + key, defaultValue);
    }

    public static String get(String subsystem, String key) {
        return get(subsystem, key, null);
    }

    public static synchronized void put(String subsystem, String key, String value) {
        Properties p = HostHome.load(FILE);
        p.setProperty(subsystem + "." + key, value);
        HostHome.store(FILE, p);
    }

    public static boolean getBoolean(String subsystem, String key, boolean defaultValue) {
        return Boolean.parseBoolean(get(subsystem, key, String.valueOf(defaultValue)));
    }

    public static void putBoolean(String subsystem, String key, boolean value) {
        put(subsystem, key, String.valueOf(value));
    }

    public static int getInt(String subsystem, String key, int defaultValue) {
        return Integer.parseInt(get(subsystem, key, String.valueOf(defaultValue)));
    }

    public static void putInt(String subsystem, String key, int value) {
        put(subsystem, key, String.valueOf(value));
    }
}
