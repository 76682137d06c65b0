package com.elranex.component.datamatching.utils;

import com.elranex.component.datamatching.api.series.DataSeries;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.api.series.DataSeriesFoundation;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.model.series.DataSeriesFromSource;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;

/**
 * Factory class to create DataSeries objects from different sources. 
 *
 */
public final class DataSeriesFactory {

    /**
     * Hide constructor.
     */
    private DataSeriesFactory() {
    }

    /**
     * @see com.elranex.component.datamatching.api.series.DataSeries
     * 
     * @param dtComponent
     *            design time component
     * @param nameValueMgr
     *            the name value manager for the data series; implementers can
     *            query for data source name, data source axis, etc.
     * @return the newly created DataSeries object
     * @throws SDKException
     *             when there's an error while creating the object
     */
    public static DataSeries getDataSeries(DtComponent dtComponent, NameValueMgr nameValueMgr)
        throws SDKException {
        // Both sources are resolved before the names are read, so a failure creating either one
        // propagates before any series object exists.
        DataSource xSource = DataSourceFactory.getDataSourceX(dtComponent, nameValueMgr);
        DataSource ySource = DataSourceFactory.getDataSourceY(dtComponent, nameValueMgr);
        String name = nameValueMgr.getName();
        String seriesName = nameValueMgr.getString("seriesName", name);

        return new DataSeriesFromSource(name, seriesName, xSource, ySource);
    }

    /**
     * @see com.elranex.component.datamatching.api.series.DataSeries
     * 
     * @param rtEnv
     *            runtime variable environment
     * @param metaModel
     *            the component meta model
     * @param nameValueMgr
     *            the name value manager for the data series; implementers can
     *            query for data source name, data source axis, etc.
     * @return the newly created DataSeries object
     * @throws SDKException
     *             when there's an error while creating the object
     * @throws RtException
     *             when there's a runtime error while creating the object
     */
    public static DataSeries getDataSeries(RuntimeEnv rtEnv, MetaModel metaModel, NameValueMgr nameValueMgr)
        throws SDKException, RtException {
        // Same construction as the design-time overload, with the sources resolved from the
        // runtime environment and meta model.
        DataSource xSource = DataSourceFactory.getDataSourceX(rtEnv, metaModel, nameValueMgr);
        DataSource ySource = DataSourceFactory.getDataSourceY(rtEnv, metaModel, nameValueMgr);
        String name = nameValueMgr.getName();
        String seriesName = nameValueMgr.getString("seriesName", name);

        return new DataSeriesFromSource(name, seriesName, xSource, ySource);
    }

    /**
     * @see com.elranex.component.datamatching.api.series.DataSeries
     * 
     * @param info
     *            data series information
     * @param srcSeries
     *            foundation data series
     * @param src
     *            contextual data source object
     * @return the newly created DataSeries object
     * @throws SDKException
     *             when there's an error while creating the object
     */
    public static DataSeries getDataSeries(DataSeriesDescription info, DataSeriesFoundation srcSeries, DataSource src) throws SDKException {
        // Both the internal and the display name come from info, not from srcSeries.
        String name = info.getSeriesName();
        String seriesName = info.getSeriesDisplayName();

        // src replaces the series' source on its own axis, and the other axis is taken from
        // srcSeries; an X source keeps srcSeries' Y source and the reverse.
        if (src.getSourceAxis() == DataSourceAxis.X) {
            DataSource yVar = srcSeries.getDataSourceY();
            
            return new DataSeriesFromSource(name, seriesName, src, yVar);
        } else if (src.getSourceAxis() == DataSourceAxis.Y){
            DataSource xVar = srcSeries.getDataSourceX();
            
            return new DataSeriesFromSource(name, seriesName, xVar, src);
        }
        
        // A source on any other axis value ends here with an SDKException that has no message.
        throw new SDKException();
    }
}
