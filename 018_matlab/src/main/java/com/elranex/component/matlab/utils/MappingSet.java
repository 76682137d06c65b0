/*
 * Keeps an ordered list of Mapping entries as an enabled Action whose type is "Mapping", so
 * callers can add, remove, count or replace its mappings.
 */
package com.elranex.component.matlab.utils;

import com.elranex.sdk.resmgr.ResMgr;

import java.util.ArrayList;

public class MappingSet extends Action {

    private static final transient Class<?> CLASS = MappingSet.class;

    // default names of mappings sets for MATLAB Component
    public static final String DEFAULT_TO_MAPPING_NAME = ResMgr.getMessage(CLASS, 2437, "Input Mappings");
    public static final String DEFAULT_FROM_MAPPING_NAME = ResMgr.getMessage(CLASS, 33429, "Output Mappings");

    private ArrayList<Mapping> mappings = new ArrayList<Mapping>();

    public MappingSet() {
        type = "Mapping";
        setEnable(true);
    }

    public void setMappings(ArrayList<Mapping> mappingsIn) {
        // Keeps the caller's list itself, so later changes through either reference show in both.
        mappings = mappingsIn;
    }

    public ArrayList<Mapping> getMappings() {
        return mappings;
    }

    public void addMapping(Mapping mapping) {
        mappings.add(mapping);
    }

    /**
     * Later mappings shift down by one; an index outside 0 to size-1 makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public void removeMapping(int index) {
        mappings.remove(index);
    }

    /**
     * Returns the number of mappings in this set.
     */
    public int getSetSize() {
        return mappings.size();
    }
}
