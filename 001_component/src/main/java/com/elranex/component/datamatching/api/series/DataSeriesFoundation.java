package com.elranex.component.datamatching.api.series;

import com.elranex.component.datamatching.api.source.DataSource;

/**
 * Interface representing data series foundation - source of data (X- and Y-axes)
 *
 * Foundation is a pair of data sources, one per axis. However, some series have just a single source of data and do not have paired axis. Thus, one of the axes can be null.
 *
 */
public interface DataSeriesFoundation {

    /**
     * Returns data source for X axis
     *
     * @return data source for X-axis
     */
    DataSource getDataSourceX();

    /**
     * Returns data source for Y axis
     *
     * @return data source for Y-axis
     */
    DataSource getDataSourceY();

}
