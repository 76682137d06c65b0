package com.elranex.component.datamatching.api.model;

import com.elranex.component.datamatching.api.Removable;
import com.elranex.component.datamatching.api.Storable;
import com.elranex.component.datamatching.api.series.DataSeriesContent;
import com.elranex.sdk.exception.SDKException;

/**
 * Interface representing data model series filter
 */
public interface DataModelSeriesFilter extends Storable, Removable {

    /**
     * Range bounds and interval of the filter; how they select points is decided by each
     * implementation of filterDataSeries.
     */
    double getFrom();
    
    double getTo();
    
    int getInterval();

    /**
     * Returns double values have passed through the filter 
     *
     * @param dataSeriesContent   unfiltered data series
     * @return double values have passed through the filter
     * @throws SDKException
     */
    DataSeriesContent filterDataSeries (DataSeriesContent dataSeriesContent) throws SDKException;

}
