package com.elranex.component.datamatching.model.source;

import com.elranex.component.datamatching.api.Removable;
import com.elranex.component.datamatching.api.Storable;
import com.elranex.component.datamatching.api.series.DataSeriesContent;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;

/**
 * This abstract implementation of DataSource stores and removes the source type
 * of the data source in a component.  It also maintains a link to the series
 * that contains it.
 */
public abstract class AbstractDataSource implements DataSource, Storable, Removable{
    
    /** The axis on which the data source is to be used */
    protected final DataSourceAxis sourceAxis;

    /** The series content this data source has been assigned to */
    private DataSeriesContent parentSeries = null;

    /**
     * Construct a new AbstractDataSource
     * 
     * @param axis - the axis on which this DataSource was intended to be used.
     */
    public AbstractDataSource(DataSourceAxis axis) throws SDKException {
        // The axis is fixed for the life of the source; store and remove choose their keys from
        // it.
        this.sourceAxis = axis;
    }

    /**
     * Get the axis on which this DataSource was intended to be used.
     * 
     * @return the axis for this DataSource
     */
    @Override
    public DataSourceAxis getSourceAxis() {
        return sourceAxis;
    }

    /**
     * Set the parent data series for this AbstractDataSource.
     * 
     * @param series - the parent series this data source has been assigned to
     */
    public void setParentSeries(DataSeriesContent series) {
        // May be null. IntervalDataSource overrides this to discard its cached values, because
        // their count depends on the parent.
        this.parentSeries = series;
    }

    /**
     * Get the parent data series for this AbstractDataSource
     * 
     * @return the parentSeries
     */
    public DataSeriesContent getParentSeries() {
        return parentSeries;
    }

    /**
     * Stores the type of this DataSource for its axis.
     */
    @Override
    public void store(DtComponent component, NameValueMgr nameValueMgr) throws SDKException{
        // Only the X and Y axes write a type key. A source on any other axis stores nothing here.
        // The key name follows the axis, so an X source and a Y source can share one NameValueMgr
        // without overwriting each other.
        if (sourceAxis == DataSourceAxis.X) {
            nameValueMgr.putString(
                    "xDataSourceType",
                    getSourceType().toString());
        } else if (sourceAxis == DataSourceAxis.Y) {
            nameValueMgr.putString(
                    "yDataSourceType",
                    getSourceType().toString());
        }
    }

    /**
     * Removes the type of this DataSource for its axis.
     */
    @Override
    public void remove(DtComponent component, NameValueMgr nameValueMgr) throws SDKException{
        // Clears the same axis-specific key that store writes, by putting null. A source on any
        // other axis leaves both keys untouched.
        if (sourceAxis == DataSourceAxis.X) {
            nameValueMgr.putString(
                    "xDataSourceType",
                    null);
        } else if (sourceAxis == DataSourceAxis.Y) {
            nameValueMgr.putString(
                    "yDataSourceType",
                    null);
        }
    }

}
