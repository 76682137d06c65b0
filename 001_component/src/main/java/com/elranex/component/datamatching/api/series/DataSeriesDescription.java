package com.elranex.component.datamatching.api.series;

import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.sdk.exception.SDKException;

/**
 * Interface representing data series description
 *
 */
public interface DataSeriesDescription extends Comparable<DataSeriesDescription> {

    /**
     * Returns unique name of data series used for naming files, directories, etc.
     *
     * @return unique name of data series
     */
    String getNameX();

    /**
     * Returns unique name of data series used for naming files, directories, etc.
     *
     * @return unique name of data series
     */
    String getNameY();

    /**
     * Returns unique name of a pair or un-paired data series: X-axis name + Y-axis name or X-axis name, respectively
     *
     * @return unique name of data series
     */
    String getSeriesName();

    /**
     * Returns data series name visible to a user in the Data Matching UI
     *
     * @return data series display name
     */
    String getSeriesDisplayName();
    
    /**
     * Defines data series name visible to a user in the Data Matching UI
     *
     */
    void setSeriesDisplayName(String name, NameValueMgr nameValueMgr) throws SDKException;
}
