// Stand-in for the host's blackboard of a run: objects kept under names for the run's duration.
package com.elranex.sdk.runtime;

import java.util.HashMap;
import java.util.Map;

public class BlackBoard {
    private final Map<String, Object> entries = new HashMap<>();

    public boolean hasEntry(String name) {
        return entries.containsKey(name);
    }

    public Object getEntry(String name) {
        return entries.get(name);
    }

    public void setEntry(String name, Object value) {
        entries.put(name, value);
    }
}
