package com.elranex.component.datamatching.api.series;

/**
 * Interface representing data series - data series foundation, description, and content (data).
 *
 */
public interface DataSeries extends DataSeriesContent, DataSeriesDescription, DataSeriesFoundation {

}
