package com.elranex.component.datamatching.api.source;

import java.util.HashMap;
import java.util.Map;

/**
 * Type of data source
 */
public enum DataSourceType {

    FILE,
    ARRAY_1D,
    ARRAY_SLICE,
    INTERVAL;

    /**
     * Returns data source type for the specified string
     *
     * @param sourceType  string
     * @return data source type that corresponds with the specified string
     */
    public static DataSourceType fromString(String sourceType) {
        // Matches the exact, case-sensitive constant name. An unknown or null string returns null
        // instead of throwing as valueOf would.
        return stringToEnum.get(sourceType);
    }

    private static final Map<String, DataSourceType> stringToEnum = new HashMap();

    static {
        for (DataSourceType elem : values()) {
            stringToEnum.put(elem.toString(), elem);
        }
    }
}
