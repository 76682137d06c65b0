package com.elranex.component.datamatching.utils;

import com.elranex.common.io.IOUtil;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.api.source.DataSourceType;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.model.source.Array1dDataSource;
import com.elranex.component.datamatching.model.source.ArraySliceDataSource;
import com.elranex.component.datamatching.model.source.FileDataSource;
import com.elranex.component.datamatching.model.source.IntervalDataSource;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableCollection;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.io.File;

/**
 * Data source factory.
 * This factory inspects the configuration properties for a data matching data set
 * and returns an instance of {@link DataSource} based on the `xDataSourceType` 
 * and `yDataSourceType` properties. 
 */
public final class DataSourceFactory {

  /**
   * Owner class for the ResMgr message lookups below.
   */
  private static final transient Class<DataSourceFactory> CLASS = DataSourceFactory.class;

  /**
   * Static helpers only; no instances.
   */
  private DataSourceFactory() { }
  
  /**
   * Get the X data source for data matching.
   * @param dc the component
   * @param propsMgr properties manager
   * @return the data source instance
   * @throws SDKException on error
   */
  public static DataSource getDataSourceX( final DtComponent dc, final NameValueMgr propsMgr)
      throws SDKException {
    
    // The type is resolved outside the try, so a missing type property surfaces as its own
    // SDKException and is not wrapped.
    DataSourceType dsType = getDataSourceTypeX(propsMgr);

    final VariableCollection parameters =
        dc.getParameterVarCollection();
    // Every exception in this block is rewrapped in a new SDKException, including an SDKException
    // thrown by getDataSource and the ClassCastException from a variable of the wrong kind.
    try {
      MetaModel mm = dc.getMetaModel();
      File tmp = dc.getModelManager().getModelDirectory();
      // A model with no usable directory (null or not a directory) falls back to the local temp
      // directory, so FileDataSource always gets a directory path.
      if (tmp == null || !tmp.isDirectory()) {
        tmp = IOUtil.getLocalTempDirectory();
      }
      
      return getDataSource(parameters, propsMgr, mm, tmp , dsType, DataSourceAxis.X);
    } catch (Exception e) {
      throw new SDKException(e);
    }
  }
  
  /**
   * Get the Y data source for data matching.
   * @param dc the component
   * @param propsMgr properties manager
   * @return the data source instance
   * @throws SDKException on error
   */
  public static DataSource getDataSourceY(final DtComponent dc, final NameValueMgr propsMgr) 
      throws SDKException {
   
    DataSourceType dsType = getDataSourceTypeY(propsMgr);
    final VariableCollection parameters =
        dc.getParameterVarCollection();
    try {
      MetaModel mm = dc.getMetaModel();
      File tmp = dc.getModelManager().getModelDirectory();
      if (tmp == null || !tmp.isDirectory()) {
        tmp = IOUtil.getLocalTempDirectory();
      }
      return getDataSource(parameters, propsMgr, mm, tmp, dsType, DataSourceAxis.Y);
    } catch (Exception e) {
      throw new SDKException(e);
    }
  }
  
  /**
   * Get the X data source for data matching at runtime.
   * @param env runtime environment
   * @param mm the meta model
   * @param propsMgr properties manager
   * @return the data source instance
   * @throws SDKException on error
   * @throws RtException on runtime error
   */
  public static DataSource getDataSourceX(final RuntimeEnv env, final MetaModel mm, 
      final NameValueMgr propsMgr)
      throws SDKException, RtException {

    // The runtime variant takes its variables from the environment context and its temp directory
    // from the local run directory. Exceptions are not rewrapped here.
    DataSourceType dsType = getDataSourceTypeX(propsMgr);
    return getDataSource(env.getContext(), propsMgr, mm, env.getLocalDir(), dsType,
        DataSourceAxis.X);
  }
  
  /**
   * Get the Y data source for data matching at runtime.
   * @param env runtime environment
   * @param mm the meta model
   * @param propsMgr properties manager
   * @return the data source instance
   * @throws SDKException on error
   * @throws RtException on runtime error
   */
  public static DataSource getDataSourceY(final RuntimeEnv env, final MetaModel mm,
      final NameValueMgr propsMgr) 
      throws SDKException, RtException {
   
    DataSourceType dsType = getDataSourceTypeY(propsMgr);
    return getDataSource(env.getContext(), propsMgr, mm, env.getLocalDir(), dsType, 
        DataSourceAxis.Y);
    
  }
  
    
  // The data source type is provided. Use it to instantiate the data source.
  private static DataSource getDataSource (
      final VariableCollection parameters, final NameValueMgr propsMgr, final MetaModel mm,
      final File tmpDir, final DataSourceType dsType, final DataSourceAxis axis) 
      throws SDKException {
   
    DataSource ds = null;
    
    // Any type other than these four, null included, ends in an SDKException with no message.
    if (dsType == DataSourceType.FILE) {
      ds = getFileDataSource(parameters, propsMgr, mm, tmpDir, axis);
    } else if (dsType == DataSourceType.ARRAY_1D) {
      ds = getArray1dDataSource(parameters, propsMgr, axis);
    } else if (dsType == DataSourceType.ARRAY_SLICE) {
      ds = getArraySliceDataSource(parameters, propsMgr, axis);
    } else if (dsType == DataSourceType.INTERVAL) {
      ds = getIntervalDataSource(parameters, propsMgr, axis);
    } else {
      throw new SDKException();
    }
    
    return ds;
    
  }
  
  
  // Data set has X or Y data sourced from a file.
  private static DataSource getFileDataSource(
      final VariableCollection parameters, final NameValueMgr propsMgr, final MetaModel mm,
      final File tmpDir, final DataSourceAxis axis) 
      throws SDKException {
    
    String parserProgram = null;
    ScalarVariable parserFile = null;
    ArrayVariable realArray = null; 
    
    if (axis == DataSourceAxis.X) {
      // A missing name property falls back to "[null]", which is handed to the tag/ID lookup like
      // any other value. A missing parser program becomes an empty string.
      String parserFileName = propsMgr.getString("xParserFile", "[null]");
      String valueArrayName = propsMgr.getString("xArray", "[null]");
      // The casts assume the parser file is a scalar and the values are an array. A variable of
      // another kind throws ClassCastException.
      parserFile = (ScalarVariable) getVariable(parameters, parserFileName);
      realArray = (ArrayVariable) getVariable(parameters, valueArrayName);
      parserProgram = propsMgr.getString("xParserProgram", "");
    } else if (axis == DataSourceAxis.Y) {
      String parserFileName = propsMgr.getString("yParserFile", "[null]");
      String valueArrayName = propsMgr.getString("yArray", "[null]");
      parserFile = (ScalarVariable) getVariable(parameters, parserFileName);
      realArray = (ArrayVariable) getVariable(parameters, valueArrayName);
      parserProgram = propsMgr.getString("yParserProgram", "");
    } else {
      throw new SDKException();
    }
    
    return new FileDataSource(axis, parserProgram, parserFile, realArray, mm, tmpDir);
    
  }
  
  
  // Data set has X or Y data sourced from a 1D array.
  private static DataSource getArray1dDataSource(
      final VariableCollection parameters, final NameValueMgr propsMgr,
      final DataSourceAxis axis) throws SDKException {
    
    String key = null;
    ArrayVariable realArray = null; 
    
    if (axis == DataSourceAxis.X) {
      key = "xArray";
    } else if (axis == DataSourceAxis.Y) {
      key = "yArray";
    } else {
      throw new SDKException();
    }
    
    // Presence is checked first, so an undefined source fails here and never reaches a lookup of
    // the "[null]" placeholder.
    if (propsMgr.hasValue(key) == false) {
      // We'll end up here if the data source for Y is not defined.
      throw new SDKException();
    }
    
    final String varByIDOrTag = propsMgr.getString(key, "[null]");
    // Split on a literal dot; the backslash is needed because split takes a regex and "." alone
    // would match every character. One part is a tag or ID; three parts are
    // componentID.name.varID, e.g. "c1.xVals.42" gives oid "c1", name "xVals", ID "42". Any other
    // count, such as two parts, is rejected below.
    final String[] varIDArr = varByIDOrTag.split("\\.");
    if (varIDArr.length == 1) {
      realArray = (ArrayVariable) getVariable(parameters, varByIDOrTag);
    } else if (varIDArr.length == 3) {
      final String oid = varIDArr[0];
      String cid = "";
      // A failure to read the component ID is only logged. cid stays empty, so unless oid is also
      // empty the lookup falls back to the name.
      try {
        cid = propsMgr.getComponentID();
      } catch (DtModelException | RtException e) {
        SysLog.log(0, e, ResMgr.getMessage(CLASS, -1,
          "Unable to get component ID for {0}",
          varByIDOrTag));
      }
      //All IDs start with the cid. If our current cid is not the same as what's saved in the var ID,
      // look the variable up by name and update the string:
      if (!oid.equals(cid)) {
        // The saved component ID differs from the current one, so the stored variable ID is not
        // used. The variable is found by its middle (name) part, and the property is rewritten
        // with the current component ID and the variable's ID. The next call then takes the ID
        // branch.
        try {
          realArray = (ArrayVariable) getVariableByName(parameters, varIDArr[1]);
          if (realArray != null) {
            // Write the new var ID to propsMgr
            propsMgr.putString(key, cid + "." + varIDArr[1] + "." + realArray.getID());
          }
        } catch (final VariableException e) {
          throw new SDKException(e);
        }
      } else {
        realArray = (ArrayVariable) getVariableById(parameters, varIDArr[2]);
      }
    } else {
      throw new SDKException(ResMgr.getMessage(CLASS, -1,
        "Failed to locate the parameter that contains either the tag or ID {0}",
        varByIDOrTag));
    }
    
    return new Array1dDataSource(axis, realArray);
    
  }
  
  
  // Data set has X or Y data sourced from a slice.
  private static DataSource getArraySliceDataSource(
      final VariableCollection parameters, final NameValueMgr propsMgr,
      final DataSourceAxis axis) throws SDKException {

    String arrayKey = null;
    String indexKey = null;
    ArrayVariable realArray = null; 
    
    if (axis == DataSourceAxis.X) {
      arrayKey = "xArray";
      indexKey = "xArrayIndex";
    } else if (axis == DataSourceAxis.Y) {
      arrayKey = "yArray";
      indexKey = "yArrayIndex";
    } else {
      throw new SDKException();
    }
    
    // A slice needs both the array and the index property. Either one missing fails.
    if (propsMgr.hasValue(arrayKey) == false 
        || propsMgr.hasValue(indexKey) == false) {
      // Typically, we'll end up here if the data source for Y is not defined.
      throw new SDKException();
    }
    
    final String varByIDOrTag = propsMgr.getString(arrayKey, "[null]");
    // Same three-part ID format and handling as in getArray1dDataSource.
    final String[] varIDArr = varByIDOrTag.split("\\.");
    if (varIDArr.length == 1) {
      realArray = (ArrayVariable) getVariable(parameters, varByIDOrTag);
    } else if (varIDArr.length == 3) {
      final String oid = varIDArr[0];
      String cid = "";
      try {
        cid = propsMgr.getComponentID();
      } catch (DtModelException | RtException e) {
        SysLog.log(0, e, ResMgr.getMessage(CLASS, -1,
          "Unable to get component ID for {0}",
          varByIDOrTag));
      }
      //All IDs start with the cid. If our current cid is not the same as what's saved in the var ID,
      // look the variable up by name and update the string:
      if (!oid.equals(cid)) {
        // Same name fallback and property rewrite as in getArray1dDataSource, applied to the array
        // key.
        try {
          realArray = (ArrayVariable) getVariableByName(parameters, varIDArr[1]);
          if (realArray != null) {
            // Write the new var ID to propsMgr
            propsMgr.putString(arrayKey, cid + "." + varIDArr[1] + "." + realArray.getID());
          }
        } catch (final VariableException e) {
          throw new SDKException(e);
        }
      } else {
        realArray = (ArrayVariable) getVariableById(parameters, varIDArr[2]);
      }
    } else {
      throw new SDKException(ResMgr.getMessage(CLASS, -1,
        "Failed to locate the parameter that contains either the tag or ID {0}",
        varByIDOrTag));
    }
    // The index string is parsed into indexes that select the slice of realArray.
    final String indexStr = propsMgr.getString(indexKey, "[null]");
    final VariableReference vr = VariableReference.create(realArray, 
        VariableUtil.stringToIndexes(indexStr));
    
    return new ArraySliceDataSource(axis, vr);
    
  }
    
  
  // Data set has X data defined by an interval.
  private static DataSource getIntervalDataSource(
      final VariableCollection parameters, final NameValueMgr propsMgr,
      final DataSourceAxis axis) throws SDKException {
    
    // Intervals exist only for X, and IntervalDataSource takes no axis argument.
    if (axis != DataSourceAxis.X) {
      throw new SDKException(ResMgr.getMessage(CLASS, 1256,
          "The interval data source is only valid for the X axis."));
    }
    
    final ScalarVariable startValueX = 
        (ScalarVariable) DMParameter.START_VALUE_X.getFrom(parameters, propsMgr);
    final ScalarVariable stepValueX = 
        (ScalarVariable) DMParameter.STEP_VALUE_X.getFrom(parameters, propsMgr);
    
    // Start and step must both exist. Either one missing fails with the data set's name in the
    // message.
    if (startValueX == null || stepValueX == null) {
      throw new SDKException(ResMgr.getMessage(CLASS, 37061,
          "The parameters required to define the interval for the X axis of the data set {0} do not exist",
          propsMgr.getName()));
    }
    
    try {
      // Both values are read as reals whatever the scalar's declared type. A failed conversion is
      // wrapped in SDKException.
      final double start = startValueX.getValueObj().getAsReal();
      final double step = stepValueX.getValueObj().getAsReal();
      
      return new IntervalDataSource(start, step);      
    } catch (final VariableException e) {
      throw new SDKException(e);
    }
    
  }
  
  
  // Get the data source type for data matching.
  private static DataSourceType getDataSourceTypeX(final NameValueMgr propsMgr)
      throws SDKException {
    
    // Checked before reading, so a missing type fails with a specific message rather than parsing
    // "[null]".
    if (propsMgr.hasValue("xDataSourceType") == false) {
      throw new SDKException(ResMgr.getMessage(CLASS, 37128,
          "The property that defines the data source type for the X axis is missing"));
    }
     
    String dsTypeStr = propsMgr.getString("xDataSourceType", "[null]");
    return DataSourceType.fromString(dsTypeStr);
  }
  
  
  // Get the data source type for data matching.
  private static DataSourceType getDataSourceTypeY(final NameValueMgr propsMgr)
      throws SDKException {
    
    // Checked before reading, so a missing type fails with a specific message rather than parsing
    // "[null]".
    if (propsMgr.hasValue("yDataSourceType") == false) {
      throw new SDKException(ResMgr.getMessage(CLASS, 38424,
          "The property that defines the data source type for the Y axis is missing"));
    }
    
    String dsTypeStr = propsMgr.getString("yDataSourceType", "[null]");
    return DataSourceType.fromString(dsTypeStr);
  }
  
  private static Variable getVariable(final VariableCollection parameters, final String pid) 
      throws SDKException {
    
    Variable var;
    
    // The tag is tried first and the ID only if the tag lookup throws. The error is raised only
    // when both fail, and its message names the value that was searched for.
    try {
      var = parameters.getVariableByTag(pid);
    } catch (VariableException e1) {
      try {
        var = parameters.getVariableById(pid);
      } catch (final VariableException e2) {
        throw new SDKException(ResMgr.getMessage(CLASS, 68096,
          "Failed to locate the parameter that contains either the tag or ID {0}", pid));
      }
    }
    
    return var;
  }
  
  private static Variable getVariableById(final VariableCollection parameters, final String id)
    throws SDKException {
    try {
      return parameters.getVariableById(id);
    } catch (final VariableException e) {
      throw new SDKException(ResMgr.getMessage(CLASS, -1,
        "Failed to locate the parameter with ID {0}", id));
    }
  }
    
  private static Variable getVariableByName(final VariableCollection parameters, final String name)
     throws SDKException {
    // Every exception from the name lookup, not just VariableException, is reported as a missing
    // parameter.
    try {
      return parameters.get(name);
    } catch (final Exception e) {
      throw new SDKException(ResMgr.getMessage(CLASS, -1,
        "Failed to locate the parameter with name {0}", name));
    }
  } 
}
