package com.elranex.component.datamatching.api.series;

import com.elranex.sdk.resmgr.ResMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * Type of data series
 */
public enum DataSeriesType {

    SIMULATION {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(DataSeriesType.class, 34356, "Simulation");
        }
    },
    TARGET {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(DataSeriesType.class, 269, "Target");
        }
    };


    public abstract String getDisplayName();

    /**
     * Returns data series type for the specified string
     *
     * @param dataSeriesType string
     * @return data series type that corresponds with the specified string
     */
    public static DataSeriesType fromString(String dataSeriesType) {
        // Keys are the constant names SIMULATION and TARGET, not the localized display names. Any
        // other string, including null, returns null.
        return stringToEnum.get(dataSeriesType);
    }

    /**
     * The static block below fills this map. It runs after the constants are created, so values()
     * is complete.
     */
    private static final Map<String, DataSeriesType>    stringToEnum = new HashMap();

    static{
        for(DataSeriesType elem : values()){
            stringToEnum.put(elem.toString(), elem);
        }
    }

}
