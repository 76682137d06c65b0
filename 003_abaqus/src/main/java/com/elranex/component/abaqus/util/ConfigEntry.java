package com.elranex.component.abaqus.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A table layout of the OUTPUT EXTRACTIONS part of the configuration: the base name of its
 * parameters, the header lines that start the table, and its NAMING, FORMAT, MAXIMUM and MINIMUM
 * fields.
 */
public class ConfigEntry {
    private final String name;
    private final List<String> header;
    private final String[] naming;
    private final String[] format;
    private final String[] max;
    private final String[] min;
    private final int tablesPerRow;
    private final int tableSpace;
    private final boolean minMaxOnly;

    public ConfigEntry(String name, List header, String[] naming, String[] format, String[] max, String[] min,
            int tablesPerRow, int tableSpace, boolean minMaxTotalsOnly) {
        this.name = name;
        this.header = new ArrayList<String>(header);
        this.naming = naming;
        this.format = format;
        this.max = max;
        this.min = min;
        this.tablesPerRow = tablesPerRow;
        this.tableSpace = tableSpace;
        this.minMaxOnly = minMaxTotalsOnly;
    }

    public String getName() {
        return name;
    }

    /** A new copy of the header lines each call: the parser removes lines as it matches them. */
    public List getTableHeader() {
        return new ArrayList<String>(header);
    }

    public String[] getNamingProperties() {
        return naming;
    }

    public String[] getFormatProperties() {
        return format;
    }

    /** The MAXIMUM names, or null when the table has none. */
    public String[] getMaxProperties() {
        return max;
    }

    /** The MINIMUM names, or null when the table has none. */
    public String[] getMinProperties() {
        return min;
    }

    public int getTablesPerRow() {
        return tablesPerRow;
    }

    public int getTableSpace() {
        return tableSpace;
    }

    /** True when only the totals of the table body are kept. */
    public boolean getMinMaxOnly() {
        return minMaxOnly;
    }
}
