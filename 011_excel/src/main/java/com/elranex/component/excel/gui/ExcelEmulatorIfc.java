package com.elranex.component.excel.gui;

import java.awt.Color;

/**
 * This interface is used to communicate with an Excel emulator
 */
public interface ExcelEmulatorIfc
{
    /**
     * TYPE_INPUT and TYPE_OUTPUT share the values 1 and 2 that ActionMapping uses for input and
     * output actions; TYPE_NONE is the third possible result of getCellType.
     */
    int TYPE_INPUT  = 1;
    int TYPE_OUTPUT = 2;
    int TYPE_NONE   = 3;
    Color COLOR_INPUT = new Color(210, 184, 81);
    Color COLOR_OUTPUT = new Color(130, 135, 190);
    
    /**
     * Notifies that the range was selected
     * @param range The range that has been selected
     */
    void rangeSelected(String range[]);
    /**
     * Notifies of the selected range change due to some extern event
     * @param row The new row
     * @param column The new column
     */
    void rangeChanged(int row, int column);
    
    /**
     * Finds the cell type - TYPE_INPUT, TYPE_OUTPUT, TYPE_NONE
     * @param sheet Sheet name
     * @param range Range name in Excel format
     * @return The cell type - TYPE_INPUT, TYPE_OUTPUT, TYPE_NONE
     */
    int getCellType(String sheet, String range, int index, int dim);
}
