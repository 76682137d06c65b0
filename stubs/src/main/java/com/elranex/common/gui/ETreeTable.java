// Stand-in for the host's tree table widget (column filters are not offered).
package com.elranex.common.gui;

public class ETreeTable extends ETable {
    public void setColumnFilterInfo(String info) {
    }
}
