/*
 * Defines the three action kinds and what every Excel action supplies: its kind, workbook, mapping
 * flag and display text.
 */
package com.elranex.component.excel.gui;

public interface ActionIfc {

    public static final int ACTION_MAP_TO		= 1;
    public static final int ACTION_MAP_FROM		= 2;
    public static final int ACTION_MACRO		= 3;

    public boolean isMapping();

    public int getAction();

    public String getWorkbook ();

    public String getSyntax(Main main);

}
