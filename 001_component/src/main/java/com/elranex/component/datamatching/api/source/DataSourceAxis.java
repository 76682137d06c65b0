package com.elranex.component.datamatching.api.source;

/**
 * Axis of a data source
 */
public enum DataSourceAxis {

    /**
     * Axis that a DataSource supplies values for within a series.
     */
    X,
    Y
}
