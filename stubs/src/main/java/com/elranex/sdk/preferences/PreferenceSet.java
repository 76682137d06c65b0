// Stand-in for the host's preferences of a component type: defaults from its descriptor, saved values from the host folder.
package com.elranex.sdk.preferences;

import com.elranex.sdk.vars.VariableException;
import com.elranex.stubs.HostHome;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class PreferenceSet {
    private final String owner;
    private final Map<String, Preference> prefs = new LinkedHashMap<>();

    public PreferenceSet(String owner) {
        this.owner = owner;
    }

    /** Declares a preference with its default; a saved value takes its place. */
    public void declare(String name, String type, String defaultValue) throws VariableException {
        Preference p = new Preference(this, name, type);
        String saved = HostHome.load("preferences/" + owner).getProperty(name);
        p.getValueObj().setValue(saved != null ? saved : defaultValue);
        prefs.put(name, p);
    }

    /** The preference, or null when the type declares none of that name. */
    public Preference getPreference(String name) {
        return prefs.get(name);
    }

    public String getPreferenceValue(String name, String defaultValue) {
        Preference p = prefs.get(name);
        try {
            return p == null ? defaultValue : p.getAsString();
        } catch (VariableException e) {
            return defaultValue;
        }
    }

    public int size() {
        return prefs.size();
    }

    void save() throws VariableException {
        Properties p = new Properties();
        for (Preference pref : prefs.values()) {
            p.setProperty(pref.getName(), pref.getAsString());
        }
        HostHome.store("preferences/" + owner, p);
    }

    public int getPreferenceValue(String name, int defaultValue) {
        Preference p = prefs.get(name);
        try {
            return p == null ? defaultValue : p.getAsInt();
        } catch (VariableException e) {
            return defaultValue;
        }
    }

    public boolean getPreferenceValue(String name, boolean defaultValue) {
        Preference p = prefs.get(name);
        try {
            return p == null ? defaultValue : p.getAsBoolean();
        } catch (VariableException e) {
            return defaultValue;
        }
    }
}
