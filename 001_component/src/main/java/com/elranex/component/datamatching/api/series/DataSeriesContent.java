package com.elranex.component.datamatching.api.series;

import com.elranex.sdk.exception.SDKException;

/**
 * Interface representing data series content - double values.
 *
 */
public interface DataSeriesContent {

    /**
     * Returns double values from X-axis
     *
     * @return double values from X-axis
     */
    double[] getDataX() throws SDKException;

    /**
     * Returns double values from Y-axis
     *
     * @return double values from Y-axis
     */
    double[] getDataY() throws SDKException;

}
