/*
 * Filters a series of x,y points in two steps. First it keeps the points whose x lies in the
 * inclusive range [from, to]. Then it keeps every interval-th point of that result, starting with
 * the first. The bounds and interval are fixed at construction and checked there. store writes
 * them into a component as three scalar parameters, creating any that are missing, and remove
 * deletes whichever of those parameters exist.
 */
package com.elranex.component.datamatching.model;

import com.elranex.component.datamatching.api.Removable;
import com.elranex.component.datamatching.api.Storable;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeriesContent;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.model.series.DataSeriesFromValues;
import com.elranex.component.datamatching.utils.DMParameter;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.resmgr.ResMgr;

import java.util.Arrays;

/*
 * This class filters DataSeriesContent objects (i.e. the objects that hold the actual series data
 * values), and returns a new filtered DataSeriesContent instance by filtering the original
 * DataSeriesContent instance. Filtering is based on interval boundary values and interval skip count.
 */

public class DataModelSeriesFilterImpl implements DataModelSeriesFilter, Storable, Removable {

    private static final transient Class<DataModelSeriesFilterImpl> CLASS = DataModelSeriesFilterImpl.class;
    
    private final double xFromValue;
    private final double xToValue;
    private final int xInterval;

    /**
     * An interval of 1 keeps every point of the range.
     */
    public DataModelSeriesFilterImpl(double from, double to) throws SDKException {
        this(from, to, 1);
    }

    public DataModelSeriesFilterImpl(double from, double to, int interval) throws SDKException {
    	// Equal bounds are accepted, giving a range that matches only one x value.
    	if (from > to) {
    		throw new SDKException(ResMgr.getMessage(
    				CLASS, 
    				14388,
    				"The specified range is invalid. The \"From Value\" must be less than the \"To Value\"."));
    	}
    	if (interval < 1 ) {
    		throw new SDKException(ResMgr.getMessage(
    				CLASS, 
    				58942,
    				"The specified interval is invalid, it must be greater that 0."));
    	}
        this.xFromValue = from;
        this.xToValue = to;
        this.xInterval = interval;
    }

    public double getTo() {
        return xToValue;
    }

    public double getFrom() {
        return xFromValue;
    }

    public int getInterval() {
        return xInterval;
    }

    /**
     * The range filter runs first, so the interval counts from the first point inside the range,
     * not from the start of the original series.
     */
    public DataSeriesContent filterDataSeries(DataSeriesContent series) throws SDKException {        
        DataSeriesContent filtered = filterDataSeriesByRange(series);        
        return filterDataSeriesByInterval(filtered);
    }
    
    public void store(DtComponent component, NameValueMgr defaultValuesMgr) throws SDKException {
        
        DtScalarVariable lowerBoundParam = (DtScalarVariable)DMParameter.SERIES_BOUNDS_LOWER
                                .getFrom(component, defaultValuesMgr);
        DtScalarVariable upperBoundParam = (DtScalarVariable)DMParameter.SERIES_BOUNDS_UPPER
                .getFrom(component, defaultValuesMgr);
        DtScalarVariable intervalParam = (DtScalarVariable)DMParameter.SERIES_BOUNDS_INTERVAL
                .getFrom(component, defaultValuesMgr);

        try {
            // Each missing parameter is created and added to the component before any value is
            // written, so all three exist afterwards.
            if (lowerBoundParam == null) {
                lowerBoundParam = (DtScalarVariable)DMParameter.SERIES_BOUNDS_LOWER
                        .createFor(component, defaultValuesMgr);
                component.addParameter(lowerBoundParam);
            }
            
            if (upperBoundParam == null) {
                upperBoundParam = (DtScalarVariable)DMParameter.SERIES_BOUNDS_UPPER
                        .createFor(component, defaultValuesMgr);
                component.addParameter(upperBoundParam);
            }
            
            if (intervalParam == null) {
                intervalParam = (DtScalarVariable)DMParameter.SERIES_BOUNDS_INTERVAL
                        .createFor(component, defaultValuesMgr);
                component.addParameter(intervalParam);
            }
            
            lowerBoundParam.getValueObj().setValue(xFromValue);
            upperBoundParam.getValueObj().setValue(xToValue);
            intervalParam.getValueObj().setValue(xInterval);
        } catch (Exception e) {
            throw new SDKException(e);
        }
        
    }
    
    public void remove(DtComponent component, NameValueMgr defaultValuesMgr) throws SDKException {

        DtScalarVariable lowerBoundParam = (DtScalarVariable)DMParameter.SERIES_BOUNDS_LOWER
                                .getFrom(component, defaultValuesMgr);
        DtScalarVariable upperBoundParam = (DtScalarVariable)DMParameter.SERIES_BOUNDS_UPPER
                .getFrom(component, defaultValuesMgr);
        DtScalarVariable intervalParam = (DtScalarVariable)DMParameter.SERIES_BOUNDS_INTERVAL
                .getFrom(component, defaultValuesMgr);

        try {
            if (lowerBoundParam != null) {               
                component.removeParameter(lowerBoundParam);
            }
            
            if (upperBoundParam != null) {                                
                component.removeParameter(upperBoundParam);
            }
            
            if (intervalParam != null) {               
                component.removeParameter(intervalParam);
            }                   
        } catch (Exception e) {
            throw new SDKException(e);
        }        
    }        
    
    /**
     * Keeps the points whose x is in [xFromValue, xToValue], both ends included.
     * Arrays.binarySearch needs x sorted ascending, as DataSeriesFromValues and
     * DataSeriesFromSource sort it. Example: x {1,2,3,4}, from 2, to 3.5. from is found at index
     * 1. 3.5 is missing with insertion point 3, so the search returns -4 and to becomes 4-2 = 2.
     * The result holds x {2,3}.
     */
    private DataSeriesContent filterDataSeriesByRange(DataSeriesContent series) throws SDKException {

        if (series == null) {
            return null;
        }

        double[] data = series.getDataX();

        int from = Arrays.binarySearch(data, xFromValue);
        int to = Arrays.binarySearch(data, xToValue);

        // binarySearch returns -(insertion point) - 1 for a missing value. Adding 1 and then
        // taking abs gives the insertion point. Example: for {1,2,3}, searching 1.5 returns -2,
        // which becomes -1 and then 1, the index of 2. A missing "to" keeps the point before
        // its insertion point, the last one below it.
        if (from < 0) {
            from++;
        }

        if (to < 0) {
            // Turns the search's -(insertion point)-1 into insertion point - 1, the index of the
            // last x below the missing "to" value.
            to = -to - 2;
        }

        // a missing "from" yields its insertion point
        from = Math.abs(from);
        
        // A "to" past the last point is clamped to the last index; a "from" past it leaves the range empty.
        if (from >= data.length) {
        	from = data.length;
        }
        if (to >= data.length) {
        	to = data.length - 1;
        }
        
        // The size is zero when no x falls in the range. Example: x {1,2,3}, from 1.5, to 1.7
        // gives from 1 and to 0, so both arrays are empty.
        double[] seriesX = new double[to - from + 1];
        double[] seriesY = new double[to - from + 1];
        
        // Guards the copy when "to" lies below the first x or the data is empty. Empty data gives
        // from 0 and to -1, so an empty series is returned.
        if (from >= 0 && to >= 0) {
        	for (int i = from; i <= to; i++) {
        		seriesX[i - from] = series.getDataX()[i];
        		seriesY[i - from] = series.getDataY()[i];
        	}
        }
        
        return new DataSeriesFromValues(seriesX, seriesY);
    }

    /**
     * Returns the same instance, unchanged, when the interval is 1 or the series is empty;
     * otherwise builds a new, thinned series.
     */
    private DataSeriesContent filterDataSeriesByInterval(DataSeriesContent series) throws SDKException {
        if (series == null) {
            return null;
        }

        if (xInterval == 1 || series.getDataX().length == 0) {
        	return series;
        }
        
        // numPts + 1 points are kept, at indices 0, xInterval, 2*xInterval and so on. Example: 8
        // points with interval 3 gives (8-1)/3 = 2, so indices 0, 3 and 6 are kept and the last
        // point is dropped.
        int numPts = (series.getDataX().length - 1) / xInterval;

        double[] newX = new double[numPts + 1];
        double[] newY = new double[numPts + 1];

        for (int i = 0; i <= numPts; i++) {
            newX[i] = series.getDataX()[i * xInterval];
            newY[i] = series.getDataY()[i * xInterval];
        }

        return new DataSeriesFromValues(newX, newY);
    }
}
