// Stand-in for the host's table sort and filter settings.
package com.elranex.common.gui.helpers;

public class SortFilterConfig {
    private final int[] sortInfo;
    private final int[] sortOrder;

    public SortFilterConfig(int columns) {
        sortInfo = new int[columns];
        sortOrder = new int[columns];
    }

    public int[] getSortInfo() {
        return sortInfo;
    }

    public int[] getSortOrder() {
        return sortOrder;
    }
}
