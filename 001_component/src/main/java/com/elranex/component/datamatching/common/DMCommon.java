/*
 * Declares the string keys under which data matching settings are kept in the ZMF storage: the
 * section names for general properties, the fixed target section and the simulation and target
 * lists, and the property names within a series section, which come in X and Y pairs for data
 * source type, parser program, parser file, array and array index.
 */
package com.elranex.component.datamatching.common;

/**
 * Interface declaring ZMF-related constants
 */
public interface DMCommon {

    public static final String GENERAL_PROPERTIES = "GeneralProperties";

    /**
     * DMManager also uses TARGET and SIMULATION as prefixes for numbered section names such as
     * Target2 or Simulation1.
     */
    public static final String TARGET = "Target";

    public static final String SIMULATIONS_LIST = "Simulations List";

    public static final String SIMULATION = "Simulation";

    public static final String TARGETS_LIST = "Targets List";

    public static final String HAS_TARGET = "hasTarget";

    public static final String SERIES_NAME = "seriesName";

    public static final String X_DATA_SOURCE_TYPE = "xDataSourceType";

    public static final String Y_DATA_SOURCE_TYPE = "yDataSourceType";

    public static final String INTERPOLATION_TYPE = "interpolationType";

    public static final String X_PARSER_PROGRAM = "xParserProgram";

    public static final String Y_PARSER_PROGRAM = "yParserProgram";

    public static final String X_PARSER_FILE = "xParserFile";

    public static final String Y_PARSER_FILE = "yParserFile";

    public static final String X_ARRAY = "xArray";

    public static final String Y_ARRAY = "yArray";

    public static final String X_ARRAY_INDEX = "xArrayIndex";

    public static final String Y_ARRAY_INDEX = "yArrayIndex";
}
