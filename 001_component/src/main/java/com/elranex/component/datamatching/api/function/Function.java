package com.elranex.component.datamatching.api.function;

import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.Variable;

/**
 * Calculation for one data series of a data matching model. T is the SDK variable type that the
 * resulting FunctionValue can assign itself to.
 */
public interface Function<T extends Variable> {
    
    /**
     * Returns function display name
     * 
     * @return function display name
     */
    String getDisplayName();
    
    /**
     * Returns function description
     * 
     * @return function description string 
     */
    String getDescription();

    /**
     * Calculates function value
     * 
     * @param dataModel the DataMachingModel object
     * @param dataSeriesDescription data series description
     * @return the value object
     */
    FunctionValue<T> calculateValue(DataMatchingModel dataModel, DataSeriesDescription dataSeriesDescription) throws SDKException;

    /**
     * Creates a parameter representing a calculated function value.
     * 
     * @param dataModel the DataMachingModel object
     * @param dataSeriesDescription data series description
     * @return the function output parameter
     */
    DtVariable createParameter(DataMatchingModel dataModel, DataSeriesDescription dataSeriesDescription) throws SDKException;

}
