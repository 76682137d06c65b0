package com.elranex.component.excel.gui;

import com.elranex.common.Util;
import com.elranex.common.VersionInfo;
import com.elranex.common.i18n.IString;
import com.elranex.common.i18n.NumberUtils;
import com.elranex.common.mstools.excel.ExcelWorkbook;
import com.elranex.common.mstools.utils.ComponentUtils;
import com.elranex.common.mstools.utils.MSOfficeException;
import com.elranex.component.excel.ExcelComp;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.VarIllegalArgumentException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * <p><strong>Description</strong><br/>
 * ActionMapping describes a mapping between a parameter and a range of an
 * Excel workbook sheet.</p>
 */
public final class ActionMapping extends Action
{
    /**
     * Class to log error messages to
     */
    private static final transient Class<ActionMapping>  CLASS = 
        ActionMapping.class;
    
    /**
     * Indicates that the column delimiter for text files is comma.
     */
    public static final int SEPARATOR_COMMA = 0;
    
    /**
     * Indicates that the column delimiter for text files is tab.
     */
    public static final int SEPARATOR_TAB = 1;
    
    
    /**
     * For multi-cell mapping, the order of the range dimensions is
     * determined automatically.
     */
    public static final int ORDER_AUTOMATIC = 0;
    
    /**
     * For multi-cell mapping, the range dimensions are taken in regular
     * order.
     */
    public static final int ORDER_REGULAR = 1;
    
    /**
     * For multi-cell mapping, the range dimensions are taken in transposed
     * order.
     */
    public static final int ORDER_TRANSPOSED = 2;
    
    /**
     * ORDER_AUTOMATIC is the default, and store() does not write it.
     */
    private int rangeDimOrder = ORDER_AUTOMATIC;
    
    /**
     * The direction of the mapping: 1 for input, 2 for output
     */
    private int action = 1;
    
    /**
     * The parameter name
     */
    private String parameter = "";
    
    /**
     * The sheet name
     */
    private String sheet = "";
    
    /**
     * The range mapped between workbook and parameter
     */
    private String range = "";
    
    /**
     * The mapping as text, e.g.: workbook!sheet( range ) = parameter
     */
    private String syntax = "";
    
    /**
     * The range name (i.e., the alias for the range.) This may be empty.
     */
    private String rangeName = "";

    /**
     * The flag to match parameter names to cell name ranges
     */
    private boolean matchParmNames = false;
    
    /**
     * What character is used for column separators in text files. Can be
     * comma or tab.
     */
    private int separator = SEPARATOR_COMMA;
    
    /**
     * The border of the range in Excel in Java indexing (0-based)
     */
    private int rangeLeft, rangeRight, rangeTop, rangeBottom;
    
    /**
     * Constructor
     */
    public ActionMapping(int action, String parameter, String wbPath, String sheet,
        String range)
    {
        this.action = action;
        this.parameter = parameter;
        this.workbook = wbPath;
        this.sheet = sheet;
        // setRange comes last so that the bounds are parsed. range must not be null, since parsing
        // calls indexOf on it.
        setRange(range);
    }
    
    /* (non-Javadoc)
     * @see com.elranex.component.excel.gui.Action#getAction()
     */
    @Override
    public int getAction()
    {
        return action;
    }

    /**
     * @return	The parameter name
     */
    public String getParameter()
    {
        return parameter;
    }
    
    /**
     * @return	The sheet name
     */
    public String getSheet()
    {
        return sheet;
    }
    
    /**
     * @param sheet  the sheet name
     */
    public void setSheet(String sheet)
    {
        this.sheet = sheet;
    }
    
    /**
     * @return	The range being mapped
     */
    public String getRange()
    {
        return range;
    }

    /**
     * @param range	The new range
     */
    public void setRange(String range)
    {
        this.range = range;
        // Every range change re-parses the bounds used by contains(), getRangeBottom() and
        // getRangeRight(); assigning the field directly would leave them stale.
        parseRange();
    }

    /**
     * @param rangeName	The new range name
     */
    public void setRangeName(String rangeName)
    {
        this.rangeName = rangeName;
    }

    /**
     * @return	The range name
     */
    public String getRangeName()
    {
        return rangeName;
    }
    
    /**
     * @param order     For multi-cell mapping, the order of the range
     *                  dimensions; ORDER_AUTOMATIC, ORDER_REGULAR or
     *                  ORDER_TRANSPOSED
     */
    public void setRangeDimensionOrder(int order)
    {
        this.rangeDimOrder = order;
    }
    
    /**
     * @return   For multi-cell mapping, the order of the range dimensions
     */
    public int getRangeDimensionOrder()
    {
        return rangeDimOrder;
    }
    
    /**
     * Sets the action
     * @param action	The action; either 1 (input) or 2 (output)
     */
    public void setAction(int action)
    {
        this.action = action;
    }
    
    /**
     * Flag to match parms names for multi-cell Excel mapping to range names
     * @param flag	True if parameter names are to be matched
     * to range names
     */
    public void setMatchParameterNames(boolean flag)
    {
        this.matchParmNames = flag;
    }
    
    /**
     * @return	True if parameter names are to be matched to range names
     */
    public boolean getMatchParameterNames()
    {
        return matchParmNames;
    }
    
    /**
     * Indicates the column delimiter for text files
     * @return  SEPARATOR_COMMA or SEPARATOR_TAB
     */
    public int getSeparator()
    {
        return separator;
    }
    
    /**
     * Sets the column delimiter for text files
     * @param separator  can be comma or tab
     */
    public void setSeparator(int separator)
    {
        this.separator = separator;
    }
    
    /* (non-Javadoc)
     * @see com.elranex.component.excel.gui.Action#isMapping()
     */
    @Override
    public boolean isMapping()
    {
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.elranex.component.excel.gui.Action#getSyntax(com.elranex.component.excel.gui.Main)
     */
    @Override
    public String getSyntax(Main panel)
    {
        syntax = "";
        // For action 1 the cell is on the left, so it reads as the workbook receiving the
        // parameter; any other action reads as the parameter receiving the cell.
        String sour = workbook + "!" + sheet + "( " + range + " )";
        String dest = parameter;
        
        if (action == 1)
        {
            syntax = sour + " = " + dest;
        }
        else
        {
            syntax = dest + " = " + sour;
        }
        return syntax;
    }
    
    /* (non-Javadoc)
     * @see com.elranex.component.excel.gui.Action#store(com.elranex.sdk.model.DtAggregateVariable)
     */
    @Override
    public void store(DtAggregateVariable varTable) throws VariableException
    {
        String name = "workbook";
        createActionMember(name, getWorkbook(), varTable);
        
        name = "mapping";
        // Stored as "TRUE", since isMapping() always returns true here.
        createActionMember(name, 
            String.valueOf(isMapping()).toUpperCase(), varTable);

        name = "action";
        createActionMember(name, String.valueOf(getAction()), varTable);

        name = "parameter";
        createActionMember(name, getParameter(), varTable);
        
        name = "sheet";
        createActionMember(name, getSheet(), varTable);
        
        name = "range";
        createActionMember(name, getRange(), varTable);
        
        // Optional members are written only when they differ from their defaults: dimorder when
        // not automatic, range name when non-empty, and separator only for output mappings that do
        // not use comma. An absent member therefore stands for its default.
        if (getRangeDimensionOrder() != ORDER_AUTOMATIC)
        {
            name = "dimorder";
            createActionMember(name, 
                String.valueOf(getRangeDimensionOrder()), varTable);
        }

        String rangeName = getRangeName();
        if (rangeName != null && rangeName.length() > 0)
        {
            name = "range name";
            createActionMember(name, rangeName, varTable);
        }
        
        if (action == 2 && separator != SEPARATOR_COMMA)
        {
            name = "separator";
            createActionMember(name, String.valueOf(separator), varTable);
        }
    }
    
    /**
     * Check if the specified cell falls in the range of the mapping.
     * 
     * @param row The cell row in Java indexing (0-based.)
     * @param column The cell column in Java indexing (0-based.)
     */
    public boolean contains(int row, int column)
    {
        // Bounds are inclusive and 0-based: for "B2:C3", cells (1,1) through (2,2) are inside.
        return (row >= rangeTop && row <= rangeBottom && 
            column >= rangeLeft && column <= rangeRight);
    }
    
    /**
     * Initialize the top, left, bottom, and right indexes for use in 
     * determining if the currently selected range contains a mapped range.
     */
    private void parseRange()
    {
        // convert the range to java index values
        if (range.indexOf(':') >= 0)
        {
            // multi-cell range
            StringTokenizer tok = new StringTokenizer(range, ":");
            // When a colon is present, both a start and an end cell are required; tokens beyond
            // the second are ignored.
            String start = tok.nextToken().trim();
            String end = tok.nextToken().trim();
            
            // Excel rows and columns are 1-based; subtract 1 to store 0-based bounds. Example:
            // "B3:D7" gives top 2, left 1, bottom 6, right 3.
            rangeTop = ExcelWorkbook.getExcelRow(start) - 1;
            rangeLeft = ExcelWorkbook.getExcelColumn(start) - 1;
            
            rangeBottom = ExcelWorkbook.getExcelRow(end) - 1;
            rangeRight = ExcelWorkbook.getExcelColumn(end) - 1;
        }
        else
        {
            // single-cell range
            rangeTop = ExcelWorkbook.getExcelRow(range) - 1;
            // A single cell collapses to a 1x1 box, so contains() works the same way for both
            // forms.
            rangeBottom = rangeTop;
            
            rangeLeft = ExcelWorkbook.getExcelColumn(range) - 1;
            rangeRight = rangeLeft;
        }
    }
    
    /**
     * Generates a list of Excel-style range names.
     * @param range	The range to use to base the names on
     * @param num The number of names to return
     * @param bCol True if the names are to be based on the columns; false
     * for rows
     * @return	The list of names
     */
    public static String[] getExcelNVRangeNames(String range, int num, 
        boolean bCol)
    {
        String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        //Column letters
        String[] rangeNames = new String[num];
        for (int i=0 ; i < num ; i++)
        {
            rangeNames[i] = "";
        }
        String beginAlpha = "";
        String endAlpha = "";
        String beginNum = "";
        String endNum = "";
        
        // The range must contain a colon with a cell on each side.
        StringTokenizer tok = new StringTokenizer(range, ":");
        String begin = tok.nextToken().trim();
        String end = tok.nextToken().trim();
        
        //Get Begin Alphanumerics
        for (int i=0 ; i < begin.length() ; i++)
        {
            // Split each cell into its leading letters and the rest, so "AB12" gives "AB" and
            // "12". If no non-letter appears, both parts stay empty.
            if (alpha.indexOf(
                begin.substring(i,i+1).toUpperCase()) < 0)
            {
                beginNum = begin.substring(i,begin.length());
                beginAlpha = begin.substring(0,i);
                break;
            }
        }
        //Get End Alphanumerics
        for (int i=0 ; i < end.length() ; i++)
        {
            if (alpha.indexOf(
                end.substring(i,i+1).toUpperCase()) < 0)
            {
                endNum = end.substring(i,end.length());
                endAlpha = end.substring(0,i);
                break;
            }
        }
        if (bCol) //Column Range
        {
            // Column names keep the begin cell's letters and the end cell's row number, and
            // advance one column per name for num names, whatever the range width. Example:
            // "B2:D2" with num 3 gives B2, C2, D2.
            String curLabel = beginAlpha;
            for (int i=0; i < num; i++)
            {
                rangeNames[i] = curLabel+endNum;
                
                //Increment Columns A-...-Z-AA-...-AZ-BA-...-BZ-...
                if (curLabel.length() == 2)
                {
                    //Check to see if the second letter is Z.
                    if ("Z".equals(curLabel.substring(1,2)))
                    {
                        // A second letter of Z rolls over, so "AZ" becomes "BA".
                        curLabel =  alpha.substring(
                            (alpha.indexOf(curLabel.substring(0,1))+1),
                            (alpha.indexOf(curLabel.substring(0,1))+1)+1) +
                           alpha.substring(0,1) ;
                    }
                    else
                    {
                        // Otherwise only the second letter advances, so "AB" becomes "AC".
                        curLabel = alpha.substring(
                            alpha.indexOf(curLabel.substring(0,1)),
                            alpha.indexOf(curLabel.substring(0,1))+1) + 
                            alpha.substring(
                            alpha.indexOf(curLabel.substring(1,2))+1,
                            alpha.indexOf(curLabel.substring(1,2))+1+1);
                    }
                }
                else //Go from A to Z
                {
                    if (curLabel.substring(0,1).equals("Z"))
                    {//Go from Z to AA
                         // "Z" becomes "AA"; only one- and two-letter labels are advanced.
                         curLabel =  alpha.substring(0,1) + alpha.substring(0,1);
                    }
                    else
                    {
                         curLabel =  alpha.substring(
                            alpha.indexOf(curLabel.substring(0,1))+1,
                            alpha.indexOf(curLabel.substring(0,1))+1+1);
                    }
                }
            }
        }
        else //Row Range
        {
            for (int i=0; i < num; i++)
            {
                // Row names keep the end cell's letters and count up from the begin row. Example:
                // "C4:C6" with num 3 gives C4, C5, C6.
                int j = Integer.parseInt(beginNum) + i;
                rangeNames[i] = endAlpha+j;
            }
        }
        return rangeNames;
    }
    
    /**
     * @param range	The cell range (e.g., "A1:B3")
     * @return	The range as a size - e.g., "A1:B3" will return { 3, 2 }
     */
    public static int[] getRangeSize(String range)
    {
        // split the range into its start and end cells
        String beginStr = range;
        String endStr = range;
        int pos = range.indexOf(':');
        if (pos != -1)
        {
            beginStr = range.substring(0, pos);
            endStr = range.substring(pos + 1, range.length());
        }
        
        int excelX1 = ExcelWorkbook.getExcelColumn(beginStr);
        int excelX2 = ExcelWorkbook.getExcelColumn(endStr);
        
        int excelY1 = ExcelWorkbook.getExcelRow(beginStr);
        int excelY2 = ExcelWorkbook.getExcelRow(endStr);
        
        // Sizes are inclusive: "A1:B3" spans columns 1..2 and rows 1..3, giving {3, 2} as rows
        // then columns. A single cell gives {1, 1}.
        int dimX = excelX2 - excelX1 + 1;
        int dimY = excelY2 - excelY1 + 1;
        int[] size = { dimY, dimX };
        return size;
    }
    
    /**
     * Adjust the named range - i.e., update the mapping range and sheet
     * from the named cells of the workbook.
     * @param action The mapping
     * @param wbClient The workbook used to look up the named cells when they
     * are not yet cached; may be null
     * @param nvResults The named cells cached per workbook name
     * @return True if the adjustment was made	
     */
    public static boolean adjustNamedRange(ActionMapping action, 
        Workbook wbClient, HashMap nvResults)
    {
        String wbName = action.getWorkbook();
        String newRange = null;
        
        // get the appropriate name/value pairs
        if (!nvResults.containsKey(wbName)) 
        {
            // nvResults caches named cells per workbook, and the client is queried only on the
            // first miss for that workbook. Without a client, an uncached workbook leaves the
            // mapping unchanged.
            if (wbClient == null)
            {
                return false;
            }
            nvResults.put(wbName, wbClient.getNamedCells());
        }
        HashMap nv = (HashMap)nvResults.get(wbName);
        
        // The mapping's range name is the lookup key; an unknown name returns false and changes
        // nothing.
        String value = (String)nv.get(action.getRangeName());
        if (value == null)
        {
            return false;
        }
        
        StringTokenizer tok = new StringTokenizer(value, "!");
        String newSheet = tok.nextToken();
        // The sheet is the part before "!", minus its first character, with surrounding quotes
        // removed. Example: "=Data!$A$1" gives sheet "Data".
        newSheet = newSheet.substring(1, newSheet.length()).trim();
        if (newSheet.startsWith("'") && newSheet.endsWith("'"))
        {
            // strip out quotes 
            newSheet = newSheet.substring(1, newSheet.length() - 1);
        }
        newRange = tok.nextToken();
        
        // clean up range before comparison - sometimes extra "$" are added
        newRange = ComponentUtils.getRange(newRange);
        
        boolean bChanged = false;
        // Comparing after cleanup means "$" markers alone do not count as a change; setRange also
        // re-parses the bounds.
        if (!action.getRange().equals(newRange))
        {
            action.setRange(newRange);
            bChanged = true;
        }
        if (!action.getSheet().equals(newSheet))
        {
            action.setSheet(newSheet);
            bChanged = true;
        }
        
        return bChanged;
    }
    
    /**
     * Creates a parameter with the specified name and data as read from
     * Excel.
     * <p>
     * A 1x1 range creates a scalar parameter; a range with a single row or
     * a single column creates a 1D array parameter; any other range creates
     * a 2D array parameter. The parameter is REAL if all values are numbers,
     * STRING otherwise.
     * </p>
     *
     * @param wbName	The workbook name
     * @param sheetName	The sheet name
     * @param parmName	The parameter name
     * @param dimOrder	The range dimension order
     * @param rangeName	The range name in Excel style (e.g. B12)
     * @param data	The cell values
     * @throws VariableException
     * @return The parameter (DtScalarVariable or DtArrayVariable 
     * depending on the mapping parameters.)
     */
    public static DtVariable createParameterForMapping(String wbName,
        String sheetName, String parmName, int dimOrder, String rangeName,
        String[][] data)
        throws VariableException
    {
        // store processed data in the array varible to instantiate
        String valueType = "com.elranex.datatype.String";
        DtVariable ret = null;
        
        int addDim = 1;
        if (dimOrder == ActionMapping.ORDER_TRANSPOSED)
        {
            addDim = 2;
        }
        
        // data needs at least one row, and row 0 needs at least one cell. Every row is read only
        // up to data[0].length.
        if (!(data.length == 1 && data[0].length == 1))
        {
            // set the parameter dimentions and create the parameter
            int[] dims = { data.length, data[0].length };
            
            // handle the case where there is only one row of data
            if (data.length == 1)
            {
                // A single row becomes a 1D array of its cells: 1x4 gives {4}.
                int[] newdims = { data[0].length };
                dims = newdims;
            }
            
            // handle the case where there is only one column of data
            if (data[0].length == 1)
            {
                // A single column becomes a 1D array of its rows: 3x1 gives {3}. Any other shape,
                // such as 3x4, keeps {3, 4}.
                int[] newdims = { data.length };
                dims = newdims;
            }
            
            // determine if the parameter is to contain any non-numeric strings;
            // if they are required, store the parameter as a string array;
            // otherwise create a real array
            for (int i = 0; i < data.length; i++)
            {
                boolean bBreak = false;
                for (int j = 0; j < data[0].length; j++)
                {
                    if (!Util.isNumber(data[i][j]))
                    {
                        // An earlier all-numeric row may already have set Real, so a non-number
                        // must reset the type to String.
                        valueType = "com.elranex.datatype.String";
                        bBreak = true;
                        break;
                    }
                }
                if (bBreak) break;
                // Real is set only after a full row is numeric, so the type stays Real only if
                // every row is.
                valueType = "com.elranex.datatype.Real";
            }
            
            DtArrayVariable arrVar = DtModelManager.createArrayVariable(parmName, valueType,
                1, addDim, dims);
                
            ret = arrVar;
            
            VariableUtil.setArrayFromString(data, arrVar);
        }
        else
        {
            // create scalar paramter
            String value = data[0][0];
            String type = "com.elranex.datatype.String";
            // A 1x1 range becomes a scalar: Real when the cell is a number, String otherwise.
            if (Util.isNumber(value))
            {
                type = "com.elranex.datatype.Real";
            }
            DtScalarVariable parameter = DtModelManager.createScalarVariable(parmName,
                type, 
                1, 
                addDim, null, null);
            
            parameter.getValueObj().setValue(value);
            
            ret = parameter;
        }
    
        return ret;
    }
    
    /**
     * @return	The maximum row (in Java indexing, 0-based) of the mapping range
     */
    public int getRangeBottom()
    {
        return rangeBottom;
    }

    /**
     * @return	The maximum column (in Java indexing, 0-based) of the mapping
     * range
     */
    public int getRangeRight()
    {
        return rangeRight;
    }

    /**
     * Pushes or pulls a scalar value to/from Excel
     * @param parm The parameter to push or pull
     * @param index The array element to push or pull, null for a scalar
     * parameter
     * @param excel The Excel workbook
     * @param sheetName The name of the sheet
     * @param range The cell in Excel notation (used to determine the location
     * in the spreadsheet); a range whose start and end are the same cell is
     * accepted
     * @param action The action - 1 to push the value to Excel, otherwise the
     * value is pulled from Excel
     * @param comp The component used to restart Excel and to log warnings;
     * may be null
     * @throws VariableException
     * @throws RtException
     */
    public static void mapScalar(Variable parm, int[] index, ExcelWorkbook excel,
        String sheetName, String range, int action, 
        ExcelComp comp) throws VariableException, RtException
    {
	    // get logger
	    RuntimeEnv runtime = null;
	    if (comp != null)
	    {
	        runtime = comp.getRuntimeEnv();
	    }
	    
        IString warning = null;
        
        // get the scalar value
        String parmType = parm.getType();
        Value val = null;
        if (index == null)
        {
            val = ((ScalarVariable)parm).getValueObj();
        }
        else
        {
            val = ((ArrayVariable)parm).getValueObj(index);
        }
        
        // handle the case where the range is actually a sigle cell
        if (range.indexOf(':') > 0)
        {
            // A scalar accepts a two-cell range only when both ends are the same cell, so "B4:B4"
            // becomes "B4" and "B4:C4" is rejected. A colon in the first position is not treated
            // as a separator.
            String[] cells = range.split(":");
            if (cells.length == 2 && cells[0].equals(cells[1]))
            {
                range = cells[0];
            }
            else
            {
                throw new VariableException(new IString(CLASS, 58209, 
                    "Invalid range value ({0}) for mapping scalar parameter {1}", 
                    new Object[] { range, parm.getName() }));
            }
        }
        
        // map the scalar value
        int rowOffset = ExcelWorkbook.getExcelRow(range);
        int columnOffset = ExcelWorkbook.getExcelColumn(range);
        if (action == 1)
        {
            String value;
            try
            {
                // Try the numeric form first; a value that cannot be read as a real falls back to
                // its string form.
                value = NumberUtils.doubleToString(val.getAsReal(), false);
            }
            catch (Exception e)
            {
                value = val.getAsString();
            }
            
            try
            {
                // replace the value in the spreadsheet with the parameter value  	
                excel.setCellValue(sheetName, value, columnOffset, 
                    rowOffset);
            }
            catch (MSOfficeException e)
            {
                // Only an IllegalStateException cause with a component present restarts Excel and
                // retries once; if the retry also fails, that failure is rethrown as RtException.
                if (e.containsType(IllegalStateException.class) && comp != null)
                {
                    comp.restartExcel();
                    
                    try
                    {
                        excel.setCellValue(sheetName, value, columnOffset, 
                            rowOffset);
                    }
                    catch (MSOfficeException e1)
                    {
                        throw new RtException(e1);
                    }
                }
                else
                {
                    throw new RtException(e);
                }
            }
        }
        else
        {
            // If the read fails and is not retried, value stays null and setParameterValue applies
            // its null default.
            String value = null;
            try
            {
                value = excel.getCellValue(sheetName, columnOffset, rowOffset);
            }
            catch (MSOfficeException e)
            {
                if (e.containsType(IllegalStateException.class) && comp != null)
                {
                    comp.restartExcel();
                    
                    try
                    {
                        value = excel.getCellValue(sheetName, columnOffset, rowOffset);
                    }
                    catch (MSOfficeException e1)
                    {
                        throw new RtException(e1);
                    }
                }
            }
            
            // Warnings, such as a null cell becoming NaN, are logged only when a runtime is
            // available.
            warning = setParameterValue(parm.getName(), val, parmType, value);
            if (warning != null && runtime != null)
            {
                runtime.getJobLog().logWarn(warning);
            }
        }
    }
    
    /**
     * Pushes or pulls a non-scalar (or scalar in array) value to/from Excel
     * @param parm The parameter to push or pull
     * @param index The element to push or pull, null to push/pull everything;
     * @param excel The Excel workbook
     * @param sheetName The name of the sheet
     * @param range The range in Excel notation (used to determine the location
     * in the spreadsheet
     * @param action The action - 1 to push the value to Excel, otherwise the
     * value is pulled from Excel
     * @param mode The range dimension order
     * @param comp The component used to restart Excel and to log warnings;
     * may be null
     * @throws VariableException
     * @throws RtException
     */
    public static void mapArray(ArrayVariable parm, int[] index, ExcelWorkbook excel,
        String sheetName, String range, int action, int mode, 
        ExcelComp comp) throws VariableException, RtException
    { 
	    // get logger
	    RuntimeEnv runtime = null;
	    if (comp != null)
	    {
	        runtime = comp.getRuntimeEnv();
	    }
	    
        int[] emptyDim = {};
        int[] dim = parm.getDimList();
        String parmType = parm.getType();
        String[][] rangeValues = null;
        boolean bErrors = false;
        
        // determine if only a single element should be mapped
        int fixed1 = 1, fixed2 = 1;
        if (index != null)
        {
            // index must not be empty here. A trailing -1 means that position is left free, so it
            // is dropped before the sizes are looked up.
            if (index[index.length - 1] == -1)
            {
                // remove the last index if it is unset (-1)
                int[] newindex = new int[index.length - 1];
                for (int i = 0; i < newindex.length; i++)
                {
                    newindex[i] = index[i];
                }
                index = newindex;
            }
            if (dim.length > index.length)
            {
                // fixed1 and fixed2 are the sizes of the first two dimensions not fixed by index.
                // Example: dim {5,3,4} with index {2} gives fixed1 3 and fixed2 4.
                fixed1 = dim[index.length];
            }
            if (dim.length > (index.length + 1))
            {
                fixed2 = dim[index.length + 1];
            }
        }
        
        // parse the range
        int sepIndex = range.indexOf(':');
        String rangeStart = range;
        String rangeEnd = range;
        if (sepIndex != -1)
        {
            rangeStart = range.substring(0, sepIndex);
            rangeEnd = range.substring(sepIndex + 1, range.length());
        }
        
        int excelX1 = ExcelWorkbook.getExcelColumn(rangeStart);
        int excelX2 = ExcelWorkbook.getExcelColumn(rangeEnd);
        
        int excelY1 = ExcelWorkbook.getExcelRow(rangeStart);
        int excelY2 = ExcelWorkbook.getExcelRow(rangeEnd);
        
        int dimX = excelX2 - excelX1 + 1;
        int dimY = excelY2 - excelY1 + 1;
        int dim1 = dim[0];
        // dim2 defaults to 1, so a 1D parameter counts as a single column in the swap test below.
        int dim2 = 1;
        
        if (index != null)
        {
            dim1 = fixed1;
        }
        else
        {
            // determine if the array is sizeable according to the new range
            // properties and resize if necessary
            if (parm.isSizeable())
            {	                    	
                if (action == 1)
                {
                    int[] size = new int[2];
                    size[0] = dimX; 
                    size[1] = dimY;
                    
                    // When pushing a sizeable array, the written range is fitted to the parameter,
                    // so cells outside the mapped range may be written.
                    size = resizeRange(size, dim, mode);
                    dimX = size[0];
                    dimY = size[1];
                }
                else
                {	                    		                        
                    // resize the parameter                        
                    if (mode != ActionMapping.ORDER_TRANSPOSED)
                    {
                        // When pulling, the parameter is resized to the range instead; under
                        // ORDER_TRANSPOSED the range's columns become the parameter's rows.
                        resizeArray(parm, dimX, dimY);
                    }
                    else
                    {
                        resizeArray(parm, dimY, dimX);
                    }
                    // Re-read the sizes, since dim and dim1 still hold the values from before the
                    // resize.
                    dim = parm.getDimList();
                    dim1 = dim[0];
                }
            }
        }
        
        if (index != null)
        {
            dim2 = fixed2;
        }
        else if (dim.length > 1)
        {
            // set the second dimension
            dim2 = dim[1];
        }

        // The whole range is read in one snapshot before the loop, indexed [row][column] relative
        // to the range start. Only pulls need it, so rangeValues stays null on push.
        if (action == 2)
        {
            // get the excel range values
            rangeValues = excel.getCellsSnapshot(sheetName, 
                rangeStart, rangeEnd, dimY, dimX);
        }
        
        // set the parameter values
        for (int col = 0; col < dimX; col++)
        {
            for (int row = 0; row < dimY; row++)
            {	                    		                    
                // get the parameter indexes
                int parmRow = row;
                int parmCol = col;
                // Swap row and column when the range is not square and its shape matches neither
                // parameter dimension, meaning it lies transposed. Example: parameter {3,2} and a
                // range of 2 rows by 3 columns give dimY 2 != 3 and dimX 3 != 2, so Excel cell
                // (r,c) maps to element [c][r]. For a 1D parameter of 5 (dim2 is 1), a 1x5 row
                // range swaps so the column offset becomes the array index, while a 5x1 column
                // range does not swap.
                if (dimX != dimY && dimY != dim1 && dimX != dim2)
                {	                    		                        
                    parmRow = col;
                    parmCol = row;
                }
                
                // A square range gives no shape hint, so only ORDER_TRANSPOSED swaps; automatic
                // and regular keep Excel rows as parameter rows.
                if (dimX == dimY)
                {
                    // set row/column order
                    if (mode != ActionMapping.ORDER_TRANSPOSED)
                    {
                        parmRow = row;
                        parmCol = col;
                    }
                    else
                    {
                        parmRow = col;
                        parmCol = row;
                    }
                }
                
                int[] parmIndex = null;
                // A 1D parameter uses only parmRow; parmCol is not used.
                if (dim.length == 1)
                {
                    int[] newindex = { parmRow };
                    parmIndex = newindex;
                }
                else
                {
                    int[] parmindexes = { parmRow, parmCol };
                    parmIndex = parmindexes;
                    if (index != null)
                    {
                        // With a fixed index, the element index is the given prefix followed by
                        // parmRow and, if a dimension remains, parmCol. Example: dim {5,3,4} with
                        // index {2} maps a cell to [2, parmRow, parmCol].
                        int[] trueIndex = new int[dim.length];
                        for (int i = 0; i < index.length; i++)
                        {
                            trueIndex[i] = index[i];
                        }
                        
                        trueIndex[index.length] = parmRow;
                        if (dim.length > (index.length + 1))
                        {
                            trueIndex[index.length + 1] = parmCol;
                        }
                        
                        parmIndex = trueIndex;
                    }
                }
                
                // get the excel index
                int excelRow = row;
                int excelCol = col;
                    
                // for read operations, get the value from Excel
                String value = null;
                try
                {
                    if (action == 1)
                    {
                        String valueStr = null;
                        try
                        {
                            valueStr = NumberUtils.doubleToString(
                                parm.getValueObj(parmIndex).getAsReal(),
                                false);
                        }
                        catch (Exception e)
                        {
                            valueStr = parm.getValueObj(parmIndex).getAsString();
                        }
                        
                        try
                        {
                            // Push writes one cell at a time at the range start plus the offset,
                            // with the column passed before the row.
                            excel.setCellValue(sheetName, valueStr, 
                                excelX1 + excelCol, excelY1 + excelRow);
                        }
                        catch (MSOfficeException e)
                        {
                            if (e.containsType(IllegalStateException.class) && 
                                comp != null)
                            {
                                comp.restartExcel();
                                
                                try
                                {
                                    excel.setCellValue(sheetName, valueStr, 
                                        excelX1 + excelCol, excelY1 + excelRow);
                                }
                                catch (MSOfficeException e1)
                                {
                                    throw new RtException(e1);
                                }
                            }
                            else
                            {
                                throw new RtException(e);
                            }
                        }
                    }
                    else
                    {
                        value = rangeValues[excelRow][excelCol];
                        
                        // include the element index in warnings
                        String name = parm.getName();
                        // Warnings name the element as the parameter name followed by its index in
                        // brackets.
                        StringBuffer sb = new StringBuffer();
                        sb.append(name);
                        sb.append("[");
                        sb.append(VariableUtil.indexesToString(
                            parmIndex));
                        sb.append("]");
                        name = sb.toString();
                        
                        IString warning = setParameterValue(name, 
                            parm.getValueObj(parmIndex), parmType, 
                            value);
                        if (warning != null && runtime != null)
                        {
                            runtime.getJobLog().logWarn(warning);
                        }
                    }
                }
                catch (VarElementNotFoundException e)
                {
                    // Cells that fall outside the parameter are skipped rather than aborting the
                    // mapping; a single summary warning follows the loop.
                    bErrors = true;
                }
                catch (VarIllegalArgumentException e)
                {
                    bErrors = true;
                }
            }                            
        } // end setting parameter values
        
        // The summary is logged only when a runtime is available; without comp nothing is logged.
        if (bErrors && runtime != null)
        {
            String msg;
            if (action == 2)
            {
                msg = ResMgr.getMessage(CLASS, 46599,
                    "mapping to non-existing elements ignored.  Making the array resizable may fix this problem.");
            }
            else
            {
                msg = ResMgr.getMessage(CLASS, 4488,
                    "mapping from non-existing elements ignored");
            }
                
            IString warning = new IString(CLASS, 55969, 
                 "Dimensions of Excel range ({0}) exceed dimensions of {4} array parameter {1} ([{2}]) - {3}", 
                 new Object[] { range, parm.getName(), 
                 VariableUtil.indexesToString(parm.getDimSize()), msg,
                 VersionInfo.instance().getProductName() });
            
            runtime.getJobLog().logWarn(warning);
        }
    }
    
    
    /**
     * Given the exising range and parameter sizes, adjust the range sizes
     * 
     * @param range Input. The existing range {numCol, numRow} and output - the
     * new range sizes
     * @param dim The existing parameter dimensions
     * @param mode The dimensional order
     * @return	The resized range
     */
    private static int[] resizeRange(int[] range, int[] dim, int mode)
    {
        // range holds {columns, rows}. In the 1D and automatic cases the range only grows, never
        // shrinks, and when both sides are equal the row count (range[1]) is the one grown.
        // Example, 1D: range {1,3} with dim {5} gives {1,5}.
        int maxRange = Math.max(range[0], range[1]);
        if (dim.length == 1)
        {
            // handle the 1D case
            if (dim[0] > maxRange)
            {
                // modify the correct dimension
                if (maxRange == range[1])
                {
                    range[1] = dim[0];
                }
                else
                {
                    range[0] = dim[0];
                }
            }
        }
        else if (mode == ORDER_AUTOMATIC)
        {
            // automatic mode
            int maxParm = Math.max(dim[0], dim[1]);
            if (maxParm > maxRange)
            {
                // modify the correct dimension
                if (maxRange == range[1])
                {
                    range[1] = maxParm;
                }
                else
                {
                    range[0] = maxParm;
                }
            }
            
            // The second pass grows the smaller side. Example: range {2,2} with dim {3,4}. The
            // first pass gives {2,4}; minRange 2 then sits in range[0], so the result is {3,4},
            // that is 3 columns by 4 rows.
            int minParm = Math.min(dim[0], dim[1]);
            int minRange = Math.min(range[0], range[1]);
            if (minParm > minRange)
            {
                // modify the correct dimension
                if (minRange == range[1])
                {
                    range[1] = minParm;
                }
                else
                {
                    range[0] = minParm;
                }
            }
        }
        else if (mode == ORDER_REGULAR)
        {
            // Regular and transposed set the range exactly to the parameter shape, shrinking it if
            // needed. Regular puts dim[0] in rows, transposed puts dim[0] in columns. The array
            // passed in is modified and returned.
            range[0] = dim[1];
            range[1] = dim[0];
        }
        else if (mode == ORDER_TRANSPOSED)
        {
            range[0] = dim[0];
            range[1] = dim[1];
        }
        
        return range;
    }
    
    /**
     * Resizes the specified array
     * @param parm The array to resize
     * @param dimX The column dimension
     * @param dimY The row dimension
     * @throws VariableException 
     */
    private static void resizeArray(ArrayVariable parm, int dimX, int dimY)
        throws VariableException
    {
        // 2D arrays get {rows, columns} = {dimY, dimX}. 1D arrays take the larger side, so a 1x5
        // or a 5x1 range both give 5. Other ranks are left unchanged.
        if (parm.getNumDims() == 2)
        {
            // handle the 2D case
            int[] size = new int[2];
            size[0] = dimY; 
            size[1] = dimX;
            parm.setDimSize(size);
        }
        else if (parm.getNumDims() == 1)
        {
            // handle the 1D case
            parm.setDimSize(Math.max(dimY, dimX));
        }
    }
    
    /**
     * Sets a parameter value from a value read from Excel.
     * 
     * @param name       The parameter name used in warnings
     * @param parmValue  The parameter value to set
     * @param parmType   Parameter type
     * @param value      The new value to be set
     * 
     * @return A warning if the Excel value was null and a default was set,
     * null otherwise
     * @throws VariableException 
     */
    private static IString setParameterValue(String name, Value parmValue,
        String parmType, String value) throws VariableException
    {
        IString warning = null;
        
        // a null Excel value sets a default depending on the type
        if (value == null)
        {
            // A null cell gets a default for its type. Real gets NaN and Integer gets 0, each with
            // a warning; String gets "" and other types get null, without one.
            if (parmType.equals("com.elranex.datatype.Real"))
            {
                parmValue.setValue(Double.NaN);
                warning = new IString(CLASS, 26729, 
                    "Excel spreadsheet contains \"null\" value for REAL " +
                        "parameter {0} - setting parameter value to \"NaN\"", 
                        name);
            }
            else if (parmType.equals("com.elranex.datatype.Integer"))
            {
                parmValue.setValue((long)0);
                    warning = new IString(CLASS, 32386, 
                        "Excel spreadsheet contains \"null\" value for INTEGER " +
                            "parameter {0} - setting parameter value to 0", 
                            name);
            }
            else if (parmType.equals("com.elranex.datatype.String"))
            {
                parmValue.setValue("");
            }
            else
            {
                parmValue.setValue(null);
            }
        }
        else
        {
            if (parmType.equals("com.elranex.datatype.Real"))
            {
                try
                {
                    // On a parse failure the raw string is stored anyway, leaving any conversion
                    // or rejection to the value.
                    parmValue.setValue(
                        NumberUtils.getDoubleFromString(value));
                }
                catch (ParseException e)
                {
                    // We want to try to set this value anyway.
                    parmValue.setValue(value);
                }
            }
            else if (parmType.equals("com.elranex.datatype.Integer"))
            {
                try
                {
                    parmValue.setValue(getIntegerFromString(value));
                }
                catch (ParseException e)
                {
                    // We want to try to set this value anyway.
                    parmValue.setValue(value);
                }
            }
            else
            {
                parmValue.setValue(value);
            }
        }
        
        return warning;
    }
    
    /**
     * This function attempts to parse the specified number string using the
     * format of the current locale.
     * 
     * @param number  The number string (no units nor commas nor comment)
     * 
     * @return The number as an int.
     *
     * @throws ParseException if the number is not valid.
     */
    private static int getIntegerFromString (String number) throws ParseException
    {
        // Use NumberFormat object to parse "number" with current locale
        NumberFormat format = NumberFormat.getInstance();

        try
        {
            // NumberFormat.parse uses the default locale and stops at the first character it
            // cannot use, so "12abc" gives 12. intValue() then truncates, so "3.7" gives 3.
            return format.parse(number).intValue();
        }
        catch (ParseException ex)
        {
            throw ex;
        }
    }
}
