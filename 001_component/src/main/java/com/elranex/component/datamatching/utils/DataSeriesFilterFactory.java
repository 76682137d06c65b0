package com.elranex.component.datamatching.utils;

import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeriesContent;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.model.DataModelSeriesFilterImpl;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;

/**
 * Factory that provides a new Data Series Filter based on the previously
 * obtained {@link DataSeriesContent} object, or the original filter stored parameters.
 * In the case of an original filter it reads the parameters upper bound, lower bound,
 * and interval that were statically set previously. If a problem is encountered
 * reading these values, then we default to the end points of the data series
 * and an interval of 1.
 *
 */
public final class DataSeriesFilterFactory {

    /**
     * Trace name for log messages.
     */
    private static final transient Class<DataSeriesFilterFactory> CLASS = DataSeriesFilterFactory.class;

    /**
     * Hide default constructor.
     */
    private DataSeriesFilterFactory() {
        // NOP.
    }

    /**
     * Creates a new data series filter whose bounds are the first and last
     * x values of the given contents, with an interval of 1.
     *
     * @param oldContent the previous contents
     * @return new data series filter
     * @throws SDKException object creation error
     */
    public static DataModelSeriesFilter getNewDataSeriesFilter(
        DataSeriesContent oldContent) throws SDKException {
        // With empty x data both bounds stay 0.0 and the interval is 1.
        double lowerBnd = 0.0;
        double upperBnd = 0.0;
        int interval = 1;
        double[] xData = oldContent.getDataX();

        if (xData.length > 0) {
            // First and last elements, not the smallest and largest; for descending x data the
            // lower bound exceeds the upper one.
            lowerBnd = xData[0];
            upperBnd = xData[xData.length - 1];
        }
        
        return new DataModelSeriesFilterImpl(lowerBnd, upperBnd, interval);    
    }
    
    /**
     * Creates an original data series filter which contains the original values
     * of the previously used upper bound, lower bound, and interval.
     * @param component design time object
     * @param nameValueMgr naming manager of the data set
     * @param oldContent  the series contents
     * @return the newly created DataSeriesFilter
     * @throws SDKException object creation error
     */
    public static DataModelSeriesFilter getDataSeriesFilter(
        DtComponent component,
        NameValueMgr nameValueMgr,
        DataSeriesContent oldContent)
        throws SDKException
    {
        ScalarVariable lowerBndVar = 
            (ScalarVariable)DMParameter.SERIES_BOUNDS_LOWER.getFrom(
                component, nameValueMgr
            );
        ScalarVariable upperBndVar = 
            (ScalarVariable)DMParameter.SERIES_BOUNDS_UPPER.getFrom(
                    component, nameValueMgr
            );
        ScalarVariable intervalVar = 
            (ScalarVariable)DMParameter.SERIES_BOUNDS_INTERVAL.getFrom(
                component, nameValueMgr
            );
        return getDataSeriesFilter(nameValueMgr, oldContent, lowerBndVar, upperBndVar, intervalVar);
    }

    /**
     * Builds the filter from the three stored variables. Where one is missing or cannot be read,
     * the bounds are the first and last x values of the contents and the interval is 1.
     */
    private static DataModelSeriesFilter getDataSeriesFilter(
        NameValueMgr nameValueMgr,
        DataSeriesContent oldContent,
        ScalarVariable lowerBndVar,
        ScalarVariable upperBndVar,
        ScalarVariable intervalVar)
        throws SDKException
    {
        // The fallback is computed first so both the missing-variable branch and the exception
        // branch return it.
        double lowerBnd = 0.0;
        double upperBnd = 0.0;
        int interval = 1;
        double[] xData = oldContent.getDataX();

        if (xData.length > 0) {
            lowerBnd = xData[0];
            upperBnd = xData[xData.length - 1];
        }
        
        String name = nameValueMgr.getName();
        
        // All three variables must exist; if any is missing, none of the stored values is used.
        if (
            lowerBndVar == null || upperBndVar == null || intervalVar == null
        ) {
            SysLog.log(
                3, 
                ResMgr.getMessage(
                    CLASS, 9812,
                    "Unable to construct the original filter for the data " + 
                        "set {0}. Defaulting to the max and min values of " +
                        "the data set with an interval of 1", name
                )
            );
        } else {
            try {
                // Values are read first and assigned together, so a VariableException on any
                // read leaves the full fallback in place.
                double storedLower = lowerBndVar.getValueObj().getAsReal();
                double storedUpper = upperBndVar.getValueObj().getAsReal();
                int storedInterval = (int) intervalVar.getValueObj().getAsInt();
                lowerBnd = storedLower;
                upperBnd = storedUpper;
                // The interval is kept at 1 or more; 0 or -3 becomes 1.
                interval = (storedInterval < 1) ? 1 : storedInterval;
            } catch (VariableException ve) {
                SysLog.log(
                    3, ve,
                    ResMgr.getMessage(
                        CLASS, 9812,
                        "Unable to construct the original filter for the data " + 
                            "set {0}. Defaulting to the max and min values of " +
                            "the data set with an interval of 1", name
                    )
                );
            }
        }
        // A VariableException is only logged, so the caller still receives a filter, built from
        // the fallback values.
        return new DataModelSeriesFilterImpl(lowerBnd, upperBnd, interval);    
        
    }
    
    /**
     * Creates an original data series filter from the runtime environment.
     *
     * @param rtEnv runtime environment
     * @param nameValueMgr naming manager of the data set
     * @param oldContent the series contents
     * @return the newly created DataSeriesFilter
     * @throws SDKException object creation error
     */
    public static DataModelSeriesFilter getDataSeriesFilter(
        RuntimeEnv rtEnv,
        NameValueMgr nameValueMgr,
        DataSeriesContent oldContent)
        throws SDKException
    {
        // The same filter as the design-time overload, with the parameters read from the runtime
        // environment.
        ScalarVariable lowerBndVar = 
            (ScalarVariable)DMParameter.SERIES_BOUNDS_LOWER.getFrom(
                rtEnv, nameValueMgr
            );
        ScalarVariable upperBndVar = 
            (ScalarVariable)DMParameter.SERIES_BOUNDS_UPPER.getFrom(
                    rtEnv, nameValueMgr
            );
        ScalarVariable intervalVar = 
            (ScalarVariable)DMParameter.SERIES_BOUNDS_INTERVAL.getFrom(
                    rtEnv, nameValueMgr
            );
        return getDataSeriesFilter(nameValueMgr, oldContent, lowerBndVar, upperBndVar, intervalVar);
    }
}
