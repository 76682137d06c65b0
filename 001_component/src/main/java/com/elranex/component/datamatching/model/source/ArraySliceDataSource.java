package com.elranex.component.datamatching.model.source;

import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.api.source.DataSourceType;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

/**
 * This class implements a DataSource extracting data from a one dimensional slice
 * through a multi-dimensional array parameter.
 */
public class ArraySliceDataSource extends AbstractDataSource {

    /** This class - for message file lookups. */
    private static final transient Class<ArraySliceDataSource> CLASS = ArraySliceDataSource.class;
    
    /** The array slice this series is dependent on */
    private final VariableReference varRef;

    /** Local copy of the name of the array for display purposes */
    private final String arrayName;

    /** Local copy of the array data */
    private double[] dataCache = null;
    
    /**
     * Construct a new ArraySliceDataSource
     * @param axis - the axis on which this is meant to be used
     * @param varRef - the array slice variable
     */
    public ArraySliceDataSource(DataSourceAxis axis, VariableReference varRef)
            throws SDKException {
        super(axis);
        this.varRef = varRef;

        String tempName;
        try {
            // If the display name cannot be produced, the plain variable name is shown instead.
            tempName = varRef.getDisplayName();
        } catch (VariableException e) {
            tempName = varRef.getVariable().getName();
        }
        arrayName = tempName;
    }

    /**
     * Get the parameter this series instance was defined with
     * @return  the parameter specified as the data source for this series
     */
    public VariableReference getSlice() {
        return this.varRef;
    }

    /**
     * This method retrieves the actual data values from the simulation using the data source
     * definition.
     * @returns the the actual data values extracted from an array parameter
     */
    @Override
    public double[] getData() throws SDKException {
        try {
            // Values are extracted once and cached. Later changes to the array are not seen.
            if (dataCache == null) {
                ArrayVariable av = (ArrayVariable)varRef.getVariable();
                int[] sizes = av.getDimSize();
                // An index of -1 marks the free dimension of the slice. Every other entry fixes
                // that dimension.
                int[] idx = varRef.getIndexes();
                // Each dimension needs exactly one index entry. Otherwise the idx[k] lookups below
                // would not line up with the array's dimensions.
                if(sizes.length != idx.length) {
                    throw new SDKException(ResMgr.getMessage(CLASS, 60473,
                            "Array and slice definition are not the same size"));
                }
                // find out which dimension is variable
                int numVars = 0;
                int firstVar = 0;
                // If there are several -1 entries, firstVar ends at the last one; that case is
                // rejected below anyway. With no -1 entry, firstVar stays 0.
                for(int i = 0; i < sizes.length; i++) {
                    if(idx[i] == -1) {
                        firstVar = i;
                        numVars++;
                    }
                }
                // With one free dimension, that dimension's size sets the result length.
                int size = (numVars == 0) ? 1 : sizes[firstVar];
                dataCache = new double[size];
                switch(numVars) {
                    case 0: {
                        // special case of a single point
                        dataCache[0] = varRef.getValueObj().getAsReal();
                        break;
                    }

                    case 1: {
                        // For example, sizes {3,4} and idx {2,-1} read elements (2,0), (2,1),
                        // (2,2) and (2,3), giving 4 values.
                        int[] curIdx = new int[sizes.length];
                        for(int j = 0; j < size; j++) {
                            for(int k = 0; k < curIdx.length; k++) {
                                if(k == firstVar) {
                                    curIdx[k] = j;
                                } else {
                                    curIdx[k] = idx[k];
                                }
                            }
                            dataCache[j] = av.getValueObj(curIdx).getAsReal();
                        } // for(...)

                        break;
                    } // case 1:

                    // Two or more free dimensions are rejected.
                    default: {
                        throw new SDKException(ResMgr.getMessage(CLASS, 12573,
                                "Only 1-dimensional slices of arrays are supported"));
                    } // default
                } // switch            
            }
            return dataCache;
        } catch (Throwable t) {
            // This also wraps the SDKExceptions thrown above. The cause's localized message is
            // appended after " - " so the specific reason is not hidden behind the generic text.
            String extraMessage = "";
			  if (t.getLocalizedMessage() != null) {
				  extraMessage = " - " + t.getLocalizedMessage();
			  }
			  
            throw new SDKException(t, ResMgr.getMessage(CLASS, 66930,
                    "Failed to extract data from the array parameter {0}", arrayName) + extraMessage);
        }
    }
    
    /**
     * Get the name of the source of the data as it should be displayed to the user.
     * @return the name of the array
     */
    @Override
    public String getDataName() {
        return arrayName;
    }

    /**
     * Get the type of the DataSource
     * @return type of data source
     */
    @Override
    public DataSourceType getSourceType() {
        return DataSourceType.ARRAY_SLICE;
    }

    /**
     * Stores this DataSource to the provide DtComponent.
     */
    @Override
    public void store(DtComponent component, NameValueMgr nameValueMgr)
            throws SDKException {
        super.store(component, nameValueMgr);
        
        try {
            ArrayVariable av = (ArrayVariable)varRef.getVariable();
            // This local shadows the field: it is the variable's own name, not the display name.
            String arrayName = av.getName();
            String arrayTag = av.getTag();

            if (component.hasParameter(arrayName)) {
                DtVariable var = component.getParameter(arrayName);
                // structure 2 is an array parameter
                if (var.getStructure() == 2) {
                    DtArrayVariable arr = (DtArrayVariable)var;
                    // All dimensions are copied here, not just the first.
                    arr.setDimSize(av.getDimSize());
                    arr.assignFrom(av);
                    // av now refers to the existing parameter, so the fallback tag below uses that
                    // parameter's ID.
                    av = arr;
                } else { 
                    component.removeParameter(arrayName);
                    component.addParameter((DtVariable)av);
                }
            } else {
                component.addParameter((DtVariable) av);
            }
            
            // The fallback tag has the form componentID.name.variableID, as in Array1dDataSource.
            if (arrayTag == null) {
                arrayTag = component.getID() + "." + arrayName + "." + av.getID();
            }

            // Any axis other than X goes to the y keys. The index string is stored next to the
            // array tag, and remove clears both.
            if(this.getSourceAxis() == DataSourceAxis.X) {
                // Add the data source parameter name.
                nameValueMgr.putString("xArray",
                        arrayTag);
                nameValueMgr.putString("xArrayIndex",
                        varRef.getIndexesAsString());
            } else {
                // Add the data source parameter name.
                nameValueMgr.putString("yArray",
                        arrayTag);
                nameValueMgr.putString("yArrayIndex",
                        varRef.getIndexesAsString());
            }
        } catch (Exception e) {
            throw new SDKException(e);
        }
    }

    /**
     * Removes this DataSource from the provide DtComponent.
     */
    @Override
    public void remove(DtComponent component, NameValueMgr nameValueMgr)
            throws SDKException {
        super.remove(component, nameValueMgr);
        
        try {
            // Uses the same axis-to-key mapping as store.
            if(this.getSourceAxis() == DataSourceAxis.X) {
                // Remove the data source parameter name.
                nameValueMgr.putString("xArray",
                        null);
                nameValueMgr.putString("xArrayIndex",
                        null);
            } else {
                // Remove the data source parameter name.
                nameValueMgr.putString("yArray",
                        null);
                nameValueMgr.putString("yArrayIndex",
                        null);
            }
        } catch (Exception e) {
            throw new SDKException(e);
        }
    }
}
