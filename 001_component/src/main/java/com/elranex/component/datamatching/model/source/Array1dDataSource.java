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

/**
 * This class implements a DataSource extracting data from a 1d array parameter.
 */
public class Array1dDataSource extends AbstractDataSource {

    /** This class - for message file lookups. */
    private static final transient Class<Array1dDataSource> CLASS = Array1dDataSource.class;

    /** The ArrayVariable this series is dependent on */
    private final ArrayVariable arrayVar;
    
    /** Local copy of the name of the array for display purposes */
    private final String arrayName;
    
    /** Local copy of the array data */
    private double[] dataCache = null;
    
    /**
     * Construct a new Array1dDataSource
     * @param axis - the axis on which this is meant to be used
     * @param arrayVar - the actual array variable
     */
    public Array1dDataSource(DataSourceAxis axis, ArrayVariable arrayVar) throws SDKException {
        super(axis);
        this.arrayVar = arrayVar;
        // The name is captured once for display and error messages, so a later rename of arrayVar
        // is not reflected.
        this.arrayName = arrayVar.getName();
    }

    /**
     * Get the parameter this series instance was defined with
     * @return  the parameter specified as the data source for this series
     */
    public ArrayVariable getParameter() {
        return arrayVar;
    }

    /**
     * This method retrieves the actual data values from the simulation using the data source
     * definition.
     * @returns the the actual data values extracted from an array parameter
     */
    @Override
    public double[] getData() throws SDKException {
        try {
            // Values are read once and cached. Later changes to arrayVar are not seen by this
            // source.
            if (dataCache == null) {
                // Only the first dimension is read, by flat index i.
                int size = arrayVar.getDimSize1(1);
                dataCache = new double[size];
                for (int i = 0; i < size; i++) {
                    dataCache[i] = arrayVar.getValueObj(i).getAsReal();
                }
            }
            return dataCache;
        } catch (Throwable t) {
            // Any Throwable, including runtime errors, is wrapped so the message names the array
            // captured at construction.
            throw new SDKException(t, ResMgr.getMessage(CLASS, 66930,
                    "Failed to extract data from the array parameter {0}", arrayName));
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
        return DataSourceType.ARRAY_1D;
    }

    /**
     * Stores this DataSource to the provide DtComponent.
     */
    @Override
    public void store(DtComponent component, NameValueMgr nameValueMgr)
            throws SDKException {
        // The base class writes the axis type key first; the keys below come after it.
        super.store(component, nameValueMgr);
        
        try {
            String arrayVarName = arrayVar.getName();
            String arrayVarTag = arrayVar.getTag();
            ArrayVariable storedVar = arrayVar;

            // An existing array parameter with the same name is kept as the same object: it is
            // resized to arrayVar's first dimension and its values are copied in. A same-named
            // parameter of any other structure is replaced by arrayVar itself.
            if (component.hasParameter(arrayVarName)) {
                DtVariable var = component.getParameter(arrayVarName);
                // structure 2 is an array parameter
                if (var.getStructure() == 2) {
                    DtArrayVariable arr = (DtArrayVariable)var;
                    arr.setDimSize(arrayVar.getDimSize1(1));
                    arr.assignFrom(arrayVar);
                    storedVar = (ArrayVariable) arr;
                } else { 
                    component.removeParameter(arrayVarName);
                    component.addParameter((DtVariable)arrayVar);
                }
            } else {
                component.addParameter((DtVariable) arrayVar);
            }
            
            // With no tag, a reference is built from the component ID, the name and the variable
            // ID. For example, component C1, array "time" and ID 7 give "C1.time.7".
            if (arrayVarTag == null) {
                arrayVarTag = component.getID() + "." + arrayVarName + "." + storedVar.getID();
            }

            // Any axis other than X is stored under the y keys, unlike the base class, which
            // handles only X and Y.
            if(this.getSourceAxis() == DataSourceAxis.X) {
                // Add the data source parameter name.
                nameValueMgr.putString("xArray",
                        arrayVarTag);
            } else {
                // Add the data source parameter name.
                nameValueMgr.putString("yArray",
                        arrayVarTag);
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
            // Uses the same axis-to-key mapping as store, so remove clears exactly what store
            // wrote.
            if(this.getSourceAxis() == DataSourceAxis.X) {
                // Remove the x array parameter name.
                nameValueMgr.putString("xArray",
                        null);
            } else {
                // Remove the y array parameter name.
                nameValueMgr.putString("yArray",
                        null);
            }
        } catch (Exception e) {
            throw new SDKException(e);
        }
    }
}
