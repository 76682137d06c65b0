package com.elranex.component.datamatching.model.source;

import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.api.source.DataSourceType;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.parser.RtDxWrapper;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtElementNotFoundException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;

import java.io.File;

/**
 * This class implements a DataSource extracting data from a parameter referencing a
 * result file and a parser component providing the access to the actual data.
 */
public class FileDataSource extends AbstractDataSource {

    /** This class - for message file lookups. */
    private static final transient Class<FileDataSource> CLASS = FileDataSource.class;
    
    /** The name of the parser component declaration */
    private final String program;

    /** The file variable */
    private final ScalarVariable fileVariable;
    
    /** The array variable holding the data */
    private final ArrayVariable dataVariable;
    
    /** The wrapper to the parser component */
    private final RtDxWrapper dxWrapper;
    
    /** The name of this datasource */
    private final String sourceName;

    /** Local copy of the array data */
    private double[] dataCache = null;
    
    /**
     * Construct a new FileDataSource
     * @param axis - the axis on which this is meant to be used
     * @param program - the name of the parser component
     * @param fileVar - the file parameter
     * @param dataVar - the array parameter
     */
    public FileDataSource(DataSourceAxis axis, String program, ScalarVariable fileVar,
            ArrayVariable dataVar, MetaModel model, File directory) throws SDKException {
        super(axis);
        this.program     = program;
        fileVariable     = fileVar;
        dataVariable     = dataVar;
            
        // The parser wrapper is built once per source. Program, variables, model and directory are
        // fixed at construction.
        RtDxWrapper.Builder builder = RtDxWrapper.getBuilder();
        builder.setProgram(program);
        builder.setFileVariable(fileVar);
        builder.setArrayVariable(dataVar);
        builder.setMetaModel(model);
        builder.setDirectory(directory);
        dxWrapper = builder.construct();
           
        // For example, file parameter "result" on an axis that prints as X gives "result_X".
        sourceName = fileVar.getName() + "_" + axis.toString();
    }

    /**
     * Get the parameter referencing the file
     * @return  the file parameter
     */
    public ScalarVariable getFileVariable() {
        return fileVariable;
    }

    /**
     * Get the parameter referencing the data
     * @return the array that will hold the data
     */
    public ArrayVariable getArrayVariable() {
        return dataVariable;
    }

    /**
     * Get the parser component being used
     * @return the name of the parser component
     */
    public String getProgram() {
        return program;
    }

    /**
     * Get the name of the source of the data as it should be displayed to the user.
     * @return the name of the data source
     */
    @Override
    public String getDataName() {
        return sourceName;
    }

    /**
     * This method parses the file and retrieves the actual data values
     * extracted using the data source definition.
     * @returns the the actual data values extracted from an array parameter
     */
    @Override
    public double[] getData() throws SDKException {
        // The parser runs only on the first call; later calls return the cached values. A failure
        // inside execute propagates unwrapped, because it happens outside the try block.
        if(dataCache == null) {
            dxWrapper.execute();
            try {
                if (dataCache == null) {
                    // Values are read from dataVariable after the parser has run, first dimension
                    // only.
                    int size = dataVariable.getDimSize1(1);
                    dataCache = new double[size];
                    for (int i = 0; i < size; i++) {
                        dataCache[i] = dataVariable.getValueObj(i).getAsReal();
                    }
                }
                return dataCache;
            } catch (Throwable t) {
                // The message names the file parameter, not the data array.
                throw new SDKException(t, ResMgr.getMessage(CLASS, 28956,
                        "Failed to extract data from the file parameter {0}", fileVariable.getName()));
            }
        }
        return dataCache;
    }

    /**
     * Get the type of the DataSource
     * @return type of data source
     */
    @Override
    public DataSourceType getSourceType() {
        return DataSourceType.FILE;
    }

    /**
     * Stores this DataSource to the provide DtComponent.
     */
    @Override
    public void store(DtComponent component, NameValueMgr nameValueMgr)
            throws SDKException {
        super.store(component, nameValueMgr);
        
        try {
            String fileVarName = fileVariable.getName();
            String fileVarTag = fileVariable.getTag();
            String arrayVarName = dataVariable.getName();
            String arrayVarTag = dataVariable.getTag();

            // A same-named parameter already on the component is kept as is. Unlike the array
            // sources, no values are copied into it.
            if (!component.hasParameter(fileVarName)) {
                component.addParameter((DtVariable) fileVariable);
            }
            
            if (!component.hasParameter(arrayVarName)) {
                component.addParameter((DtVariable) dataVariable);
            }
            
            // The fallback here is the bare variable ID, not the componentID.name.ID form used by
            // the array sources.
            if (fileVarTag == null) {
                fileVarTag = fileVariable.getID();
            }

            if (arrayVarTag == null) {
                arrayVarTag = dataVariable.getID();
            }

            // Only X and Y write keys. Any other axis stores nothing beyond the base class type
            // key.
            if(sourceAxis == DataSourceAxis.X) {
                // Add the file parameter name.
                nameValueMgr.putString("xParserProgram", program);
                nameValueMgr.putString("xParserFile",
                        fileVarTag);
                // Add the data source parameter name.
                nameValueMgr.putString("xArray",
                        arrayVarTag);
            } else if(sourceAxis == DataSourceAxis.Y) {
                // Add the file parameter name.
                nameValueMgr.putString("yParserProgram", program);
                nameValueMgr.putString("yParserFile",
                        fileVarTag);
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
            // The inner try lets a missing parameter pass without skipping the key clearing below,
            // so remove can run more than once.
            try {
                // Only the data array is removed. The file parameter stays on the component.
                component.removeParameter((DtVariable)dataVariable);
            } catch (DtElementNotFoundException donothing) {
                // the parameter is already gone - nothing to remove
            }
            
            if(sourceAxis == DataSourceAxis.X) {
                // Remove the file parameter name.
                nameValueMgr.putString("xParserProgram", null);
                nameValueMgr.putString("xParserFile", null);
                // Remove the data source parameter name.
                nameValueMgr.putString("xArray", null);
            } else if(sourceAxis == DataSourceAxis.Y) {
                // Remove the file parameter name.
                nameValueMgr.putString("yParserProgram", null);
                nameValueMgr.putString("yParserFile", null);
                // Remove the data source parameter name.
                nameValueMgr.putString("yArray", null);
            }
            
        } catch (Exception e) {
            throw new SDKException(e);
        }
    }

}
