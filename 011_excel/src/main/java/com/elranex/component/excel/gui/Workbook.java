package com.elranex.component.excel.gui;

import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.common.mstools.utils.Macro;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.preferences.PreferenceSet;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.runtime.SysRuntime;
import com.elranex.sdk.vars.DataHandler;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.version.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This holds information about a workbook, its emulator, and any parameters
 * that refer to it.
 */
public class Workbook {
    /**
     * Used as the owning class for the localized IString messages raised in createFileParameter.
     */
    private static final transient Class CLASS = Workbook.class;
    
    //options for when to close the workbook
    public static int CLOSE_NEVER           = 0;
    public static int CLOSE_AFTER_JOB       = 1;
    public static int CLOSE_AFTER_WORKITEM  = 2;
    
    private DtScalarVariable workbookVar;
    private ExcelEmulator excelEmulator;
    private Vector macros = new Vector(0,1);
    private HashMap namedCells = new HashMap();
    private boolean storeInModel = false;
    private DtScalarVariable workbookParameter = null; //the workbook parameter
    private int closeOption = CLOSE_AFTER_JOB; //close option
    private boolean saveWorkbookOption =false; //does user want to update workbook
    private boolean allowReuse = false; //allow reuse of workbook as parameter after exec end
    private boolean truncateSheets = false; //truncate active sheet usedrange
    private boolean smartUpdate = true; //update ranges based on change 
    private Main mainGUI = null;
    private HashMap sheetSizes; //sheet size in rows and columns
    
    /**
     * Constructor
     * @param workbookVar   variable holding the excel file
     * @param createEmulator  set to true if new excel emulator should be created
     */
    public Workbook(DtScalarVariable workbookVar, boolean createEmulator) throws Exception {
        // Creates the workbook with no GUI attached, so no stored component options are read.
        this(workbookVar, createEmulator, null);
    }    

    /**
     * Constructor
     * @param workbookVar   variable holding the excel file
     * @param createEmulator  set to true if new excel emulator should be created
     * @param mainGUI  can be null.  set if any GUI needs to be refreshed when we get updates
     */
    public Workbook(DtScalarVariable workbookVar, boolean createEmulator, Main mainGUI) throws Exception {
        try {
            //get default close option, and save workbook option from preferences
            PreferenceSet prefs = Main.metaModel.getPreferences();
            // Preferences are read first so that options stored on the component, applied later by
            // setOptions, take precedence. If the preferences cannot be read, the field defaults
            // stay in effect: CLOSE_AFTER_JOB and no saving.
            closeOption = prefs.getPreference("Default close option").getAsInt();
            saveWorkbookOption = prefs.getPreference("Save workbook as parameter").getAsBoolean();
        }
        catch (Exception e) {
        }
        
        this.workbookVar = workbookVar;
        this.mainGUI = mainGUI;

        //get temp file for workbook
        File copyFile = createTempFile();

        //get the workbook options
        if (mainGUI != null) {
            DtComponent mainComponent = mainGUI.getFIPERComponent();
            if (mainComponent != null) {
                // Stored options must be read before the emulator is built, because truncateSheets
                // is passed to the ExcelEmulator constructor and the loaded sheetSizes are applied
                // to the emulator below.
                setOptions((DtAggregateVariable) mainComponent.getPropertyByTag("workbook options"));
            }
        }

        if (createEmulator) {
            //create our excel emulator
            try {
                // The reuse warning is requested only when a GUI is attached.
                boolean maybeReuseWarn = (mainGUI != null); //true when running with a GUI
                if (copyFile != null) {
                    excelEmulator = new ExcelEmulator(copyFile.getAbsolutePath(), maybeReuseWarn, truncateSheets);
                }
                else {
                    // A null path is used when the workbook could not be copied.
                    excelEmulator = new ExcelEmulator(null, maybeReuseWarn, truncateSheets);
                }
            }
            catch (Exception e) {
                throw e;
            }

            if (excelEmulator != null) {
                //set macros, named cells, etc
                macros = excelEmulator.getMacros();
                namedCells = excelEmulator.getNamedCells();
                
                // This can only switch truncation on. A true value set by the user or the stored
                // options is never cleared here.
                if (!truncateSheets) {
                    //if emulator core is forcing truncation, we should make sure to also do it
                    truncateSheets = excelEmulator.isTruncated();
                }
                
                //set the sheet sizes
                if (sheetSizes != null) {
                    // Sizes kept from a previous session are reapplied to the new emulator. Each
                    // value has the form "rows,columns".
                    Iterator sizeItr = sheetSizes.keySet().iterator();
                    while (sizeItr.hasNext()) {
                        String sheetNm = (String) sizeItr.next();
                        //parse string to get number of rows and columns
                        int[] rowsColumns = getSheetSize(sheetNm);
                        excelEmulator.setTableSize(sheetNm, rowsColumns[0], rowsColumns[1]);
                    }
                }
            }
        }
    }
    
    /**
     * Recreate the excel emulator from the current workbook file
     */
    public ExcelEmulator refreshExcelEmulator() throws Exception {
        FileValueType workbookFile = (FileValueType) workbookVar.getValueObj();
        // Only inline-handled files are checked. Their resource must still exist on disk,
        // otherwise the refresh stops before any emulator is replaced.
        if (workbookFile.getHandlerType().getName().equals("com.elranex.plugin.DataHandlerInline")) {
            DataHandler workbookHandler = workbookFile.getHandler();
            String newLoc = workbookHandler.getResourceName();
            File newLocFile = new File(newLoc);
            if (!newLocFile.exists()) {
                throw new Exception("Original file does not exist.");
            }
            workbookHandler.setResourceName(newLoc);
        }
                
        //get temp file for workbook
        File copyFile = createTempFile();

        //create our excel emulator
        try {
            // A null path is used when the workbook could not be copied.
            excelEmulator = new ExcelEmulator((copyFile != null) ? copyFile.getAbsolutePath() : null);
        }
        catch (Exception e) {
            throw e;
        }

        if (excelEmulator != null) {
            //set macros, named cells, etc
            macros = excelEmulator.getMacros();
            namedCells = excelEmulator.getNamedCells();
            
            //set the sheet sizes
            if (sheetSizes != null) {
                Iterator sizeItr = sheetSizes.keySet().iterator();
                while (sizeItr.hasNext()) {
                    String sheetNm = (String) sizeItr.next();
                    //parse string to get number of rows and columns
                    int[] rowsColumns = getSheetSize(sheetNm);
                    excelEmulator.setTableSize(sheetNm, rowsColumns[0], rowsColumns[1]);
                }
            }
        }
        
        return excelEmulator;
    }

    /**
     * Create temp file for workbook
     * @return File  will be null if the file could not be copied
     */
    private File createTempFile() throws Exception {
        File copyFile = null;

        File exeDir = SysRuntime.getRuntimeLocalDir();
        FileValueType workbookFileVal = (FileValueType) workbookVar.getValueObj();
        //set current component temporarily, so the file is resolved against it
        DtComponent parentComponent = workbookVar.getParentComponent();
        // FileUtil.currentComponent is static shared state. The previous value is saved here and
        // restored in the finally block, so the temporary switch never outlives this call, even
        // when an exception is thrown.
        DtComponent origCurComp = FileUtil.currentComponent;
        if (parentComponent != null) {
            FileUtil.currentComponent = parentComponent;
        }
        else if (mainGUI != null) {
            FileUtil.currentComponent = mainGUI.getFIPERComponent();
        }
        try {
            //create a copy of the file for editing
            InputStream is = null;
            FileOutputStream os = null;

            // The default is ".xls" when the resource name has no known suffix or cannot be read.
            // Matching is case-sensitive, so "Book.XLSX" also gets ".xls".
            String suffix = ".xls";
            try {
                //get suffix from current resource name
                String resourceNm = workbookFileVal.getHandler().getResourceName();
                if (resourceNm.endsWith(".xlsx")) {
                    suffix = ".xlsx";
                }
                else if (resourceNm.endsWith(".xlsm")) {
                    suffix = ".xlsm";
                }
                else if (resourceNm.endsWith(".csv")) {
                    suffix = ".csv";
                }
            }
            catch (Exception e) {
            }

            FileValueType workbookFile = (FileValueType) workbookVar.getValueObj();
            File origFile = new File(workbookFile.getHandler().getOriginalFileName());
            
            //copy file to the runtime folder, using a unique temp file if that would be the original file
            File copyFileTmp = new File(exeDir, workbookVar.getName() + suffix);
            
            // The comparison ignores case so that, on a case-insensitive file system, the copy
            // never overwrites the file it is being read from. For example, a variable named
            // "Model" with suffix ".xlsx" targets exeDir/Model.xlsx.
            if (origFile.getAbsolutePath().equalsIgnoreCase(copyFileTmp.getAbsolutePath())) {
                copyFileTmp = IOUtil.createUniqueLocalTempFile(workbookVar.getName() + suffix);
            }
            // Opening the stream creates or truncates the target file before any data is copied.
            os = new FileOutputStream(copyFileTmp);

            boolean success = false;
            try {
                workbookFile = (FileValueType) workbookFile.clone();
                is = workbookFile.getHandler().getInputStream();
                IOUtil.copyStream(is, os);
                success = true;
            }
            catch (Exception ignore) {
            }
            finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                }
                catch (Exception ignore) {
                }
                try {
                    os.close();
                }
                catch (Exception ignore) {
                }
            }
            if (success) {
                copyFile = copyFileTmp;
            }
        }
        finally {
            FileUtil.currentComponent = origCurComp;
        }
        
        return copyFile;
    }

    /**
     * @return ExcelEmulator
     */
    public ExcelEmulator getExcelEmulator() {
        return excelEmulator;
    }

    /**
     * Set the listener for the excel emulator, to deal with updates
     * @param listener
     */
    public void setExcelEmulatorListener(ExcelEmulatorIfc listener) {
        // With no emulator, the listener is silently ignored.
        if (excelEmulator != null) {
            excelEmulator.setExcelEmulatorListener(listener);
        }
    }
    
    /**
     * @param closeOption
     */
    public void setCloseOption(int closeOption) {
        this.closeOption = closeOption;
    }

    /**
     * @return int
     */
    public int getCloseOption() {
        return closeOption;
    }
    
    /**
     * @param saveWorkbookOption
     */
    public void setSaveWorkbookOption(boolean saveWorkbookOption) {
        this.saveWorkbookOption = saveWorkbookOption;
    }

    /**
     * @return boolean
     */
    public boolean getSaveWorkbookOption() {
        return saveWorkbookOption;
    }
    
    /**
     * @param storeInModel
     */
    public void setStoreInModel(boolean storeInModel) {
        this.storeInModel = storeInModel;
    }

    /**
     * @return boolean
     */
    public boolean getStoreInModel() {
        return storeInModel;
    }
    
    /**
     * @param allowReuse - if true, then allow reuse of workbook as parameter after execution ends
     */
    public void setAllowReuse(boolean allowReuse) {
        this.allowReuse = allowReuse;
    }

    /**
     * @return boolean
     */
    public boolean getAllowReuse() {
        return allowReuse;
    }
    
    /**
     * @param truncateSheets - true if we should truncate sheets to usedRange
     */
    public void setTruncateSheets(boolean truncateSheets) {
        this.truncateSheets = truncateSheets;
    }

    /**
     * @return boolean
     */
    public boolean getTruncateSheets() {
        return truncateSheets;
    }

    /**
     * @param smartUpdate - if true, then make a smart update based on range changes
     */
    public void setSmartUpdate(boolean smartUpdate) {
        this.smartUpdate = smartUpdate;
    }

    /**
     * @return boolean
     */
    public boolean getSmartUpdate() {
        return smartUpdate;
    }
    
    /**
     * @return Vector
     */
    public Vector getMacros() {
        return macros;
    }

    /**
     * @return HashMap
     */
    public HashMap getNamedCells() {
        return namedCells;
    }

    /**
     * Update all tables in the Excel model, so that any updates to data variables in
     * FIPER are reflected in the excel emulator.  
     */
    public void updateEmulator() {
        // Only valid after an emulator has been created.
        excelEmulator.updateTables();
    }

    /**
     * @return DtScalarVariable
     */
    public DtScalarVariable getWorkbookVar() {
        return workbookVar;
    }

    /**
     * @param macroNm
     * @return Macro
     */
    public Macro getMacro(String macroNm) {
        Macro retMacro = null;
        for (int i = 0; i < macros.size(); i++) {
            Macro macro = (Macro) macros.elementAt(i);
            String module = macro.getModule();
            String name = macro.getName();
            // Macros are matched as "Module.Name", or as the bare name when the macro has no
            // module.
            String fullName = module + "." + name;
            if (module == null) {
                fullName = name;
            }
            if (macroNm.equals(fullName)) {
                retMacro = macro;
                break;
            }
        }
        return retMacro;
    }
    
    /**
     * Get all macro names
     * @return String[]
     */
    public String[] getMacroNames() {
        String[] macroNms = new String[macros.size()];
        for (int i = 0; i < macros.size(); i++) {
            Macro macro = (Macro) macros.elementAt(i);
            String module = macro.getModule();
            macroNms[i] = (module == null) ? macro.getName() : module + "." + macro.getName();
        }
        return macroNms;
    }
    
    /**
     * Add macro to list
     * @param macro
     */
    public void addMacro(Macro macro) {
        macros.add(macro);
    }

    /**
     * Get all values of the given range on the given sheet
     * @param sheetName
     * @param rangeName
     * @return String[][]
     */
    public String[][] getCellValues(String sheetName, String rangeName) {
        String[][] valueArray = new String[0][0];

        valueArray = excelEmulator.getCellValues(sheetName, rangeName);

        return valueArray;
    }

    /**
     * Show the table or named cell on the Excel emulator
     * @param sheetName
     * @param rangeName
     */
    public void showRange(String sheetName, String rangeName) {
        excelEmulator.showRange(sheetName, rangeName);
    }
    
    /**
     * Get the last sheet size selected for the given sheet name
     * @param sheetNm
     * @return int[]  rows, columns
     */
    public int[] getSheetSize(String sheetNm) {
        // Parses the stored "rows,columns" string, for example "40,12" becomes {40, 12}. Returns
        // null for a sheet with no recorded size.
        if (sheetSizes.containsKey(sheetNm)) {
            String sheetSize = (String) sheetSizes.get(sheetNm);
            //parse string to get number of rows and columns
            String[] split = sheetSize.split(",");
            int rows = Integer.parseInt(split[0]);
            int columns = Integer.parseInt(split[1]);
            return new int[] {rows, columns};
        }
        return null;
    }
    
    /**
     * Set the current sheet size for the given sheet name
     * @param sheetNm
     * @param rows
     * @param columns
     */
    public void setSheetSize(String sheetNm, int rows, int columns) {
        if (sheetSizes == null) {
            sheetSizes = new HashMap();
        }
        // Stored as text, for example setSheetSize("Sheet1", 40, 12) stores "40,12".
        sheetSizes.put(sheetNm, Integer.toString(rows) + ',' + Integer.toString(columns));
    }

	/**
	 * Restore options for this workbook, from properties
	 * @param componentPropsGroup
	 */
	public void setOptions(DtAggregateVariable componentPropsGroup) throws VariableException {
        //check for close options
	    DtAggregateVariable wbkOptions = null;
        String paramName = getWorkbookVar().getName();
        if (componentPropsGroup.hasMember(paramName)) {
            wbkOptions = componentPropsGroup.getAggregateMember(paramName);
            Object wbkOption = null;
            if (wbkOptions.hasMember("close option")) {
                int closeOpt = (int) wbkOptions.getScalarMember("close option").getValueObj().getAsInt();
                setCloseOption(closeOpt);
            }
            if (wbkOptions.hasMember("save workbook option")) {
                boolean saveWorkbookOption = wbkOptions.getScalarMember("save workbook option").getValueObj().getAsBoolean();
                setSaveWorkbookOption(saveWorkbookOption);
            }
            if (wbkOptions.hasMember("reuse workbook")) {
                boolean allowReuseOption = wbkOptions.getScalarMember("reuse workbook").getValueObj().getAsBoolean();
                setAllowReuse(allowReuseOption);
            }
            if (wbkOptions.hasMember("truncate sheets")) {
                // A stored value is applied only while truncation is off. Once truncation is on, a
                // stored false does not turn it back off.
                if (truncateSheets == false) {
                    boolean truncateSheetsOption = wbkOptions.getScalarMember("truncate sheets").getValueObj().getAsBoolean();
                    setTruncateSheets(truncateSheetsOption);
                }
            }
            if (wbkOptions.hasMember("smart update")) {
                boolean smartUpdateOption = wbkOptions.getScalarMember("smart update").getValueObj().getAsBoolean();
                setSmartUpdate(smartUpdateOption);
            }
            else {
                // When an options group exists but lacks this member, smart update is turned off.
                // The field default of true applies only when no stored group exists for this
                // workbook.
                smartUpdate = false; //defaults to false
            }
            if (wbkOptions.hasMember("sheet sizes")) {
                String sizeStr = wbkOptions.getScalarMember("sheet sizes").getValueObj().getAsString();
                // Expected format is "Sheet1=40,12;Sheet2=10,5;". The trailing empty entry is
                // dropped by split. Sheet names cannot contain "=" or ";".
                String[] sizeStrs = sizeStr.split(";");
                if (sheetSizes == null) {
                    sheetSizes = new HashMap();
                }
                // Earlier sizes are discarded so the map matches exactly what was stored.
                sheetSizes.clear();
                for (int j = 0; j < sizeStrs.length; j++) {
                    String[] splitSizes = sizeStrs[j].split("=");
                    String sheetNm = splitSizes[0];
                    String sheetSize = splitSizes[1];
                    sheetSizes.put(sheetNm, sheetSize);
                }
            }
        }
	}

	/**
	 * Save options for this workbook to properties
	 * @param componentPropsGroup
	 */
	public void storeOptions(DtAggregateVariable componentPropsGroup) throws Exception {
        //set close options
	    DtAggregateVariable wbkOptions = null;
        String paramName = getWorkbookVar().getName();
        if (componentPropsGroup.hasMember(paramName)) {
            wbkOptions = componentPropsGroup.getAggregateMember(paramName);
        }
        else {
            //if we didn't have an aggregate group for the workbook, then let's create one
            wbkOptions = DtModelManager.createAggregateVariable(paramName, 2, 4);
            componentPropsGroup.addMember(wbkOptions); 
        }
        DtScalarVariable wbkOption = null;
        int closeOpt = getCloseOption();
        if (wbkOptions.hasMember("close option")) {
            wbkOption =  wbkOptions.getScalarMember("close option");
        }
        else {
            wbkOption = DtModelManager.createScalarVariable("close option", "com.elranex.datatype.Integer", 2, 4, null, null);
            wbkOptions.addMember(wbkOption); 
        }
        wbkOption.getValueObj().setValue(closeOpt);
        
        boolean saveWorkbookOption = getSaveWorkbookOption();
        if (wbkOptions.hasMember("save workbook option")) {
            wbkOption =  wbkOptions.getScalarMember("save workbook option");
        }
        else {
            wbkOption = DtModelManager.createScalarVariable("save workbook option", "com.elranex.datatype.Bool", 2, 4, null, null);
            wbkOptions.addMember(wbkOption); 
        }
        wbkOption.getValueObj().setValue(saveWorkbookOption);
        
        boolean allowReuseOption = getAllowReuse();
        if (wbkOptions.hasMember("reuse workbook")) {
            wbkOption =  wbkOptions.getScalarMember("reuse workbook");
        }
        else {
            wbkOption = DtModelManager.createScalarVariable("reuse workbook", "com.elranex.datatype.Bool", 2, 4, null, null);
            wbkOptions.addMember(wbkOption); 
        }
        wbkOption.getValueObj().setValue(allowReuseOption);
        
        boolean truncateSheetsOption = getTruncateSheets();
        if (wbkOptions.hasMember("truncate sheets")) {
            wbkOption =  wbkOptions.getScalarMember("truncate sheets");
        }
        else {
            wbkOption = DtModelManager.createScalarVariable("truncate sheets", "com.elranex.datatype.Bool", 2, 4, null, null);
            wbkOptions.addMember(wbkOption); 
        }
        wbkOption.getValueObj().setValue(truncateSheetsOption);

        boolean smartUpdateOption = getSmartUpdate();
        if (wbkOptions.hasMember("smart update")) {
            wbkOption =  wbkOptions.getScalarMember("smart update");
        }
        else {
            wbkOption = DtModelManager.createScalarVariable("smart update", "com.elranex.datatype.Bool", 2, 4, null, null);
            wbkOptions.addMember(wbkOption); 
        }
        wbkOption.getValueObj().setValue(smartUpdateOption);

        //save sheet sizes
        if ((sheetSizes != null) && (sheetSizes.size() > 0)) {
            if (wbkOptions.hasMember("sheet sizes")) {
                wbkOption =  wbkOptions.getScalarMember("sheet sizes");
            }
            else {
                wbkOption = DtModelManager.createScalarVariable("sheet sizes", "com.elranex.datatype.String", 2, 4, null, null);
                wbkOptions.addMember(wbkOption); 
            }
            String value = "";
            Iterator keysItr = sheetSizes.keySet().iterator();
            while (keysItr.hasNext()) {
                String sheetNm = (String) keysItr.next();
                String sheetSize = (String) sheetSizes.get(sheetNm);
                // Builds "Sheet1=40,12;Sheet2=10,5;", the format that setOptions parses. Entry
                // order follows HashMap iteration and is not fixed.
                value = value + sheetNm + "=" + sheetSize + ";";
            }
            wbkOption.getValueObj().setValue(value);
        }
	}
	
	/**
	 * Create a workbook parameter given a file (actual file in file system).
	 * @param file
	 * @param parent  component whose model directory is used, can be null
	 */
	public static DtScalarVariable createFileParameter(File file, DtComponent parent) throws VariableException {
        //determine suffix from the file name
        String workbookNm = file.getName();
        // The suffix comes from the original file name and defaults to ".xls". It is reattached to
        // the trimmed name for the local file name.
        String suffix = ".xls";
        if (workbookNm.endsWith(".xlsx")) {
            suffix = ".xlsx";
        }
        else if (workbookNm.endsWith(".xlsm")) {
            suffix = ".xlsm";
        }
        else if (workbookNm.endsWith(".csv")) {
            suffix = ".csv";
        }
        
        //remove suffix
        if (workbookNm.indexOf('.') > 0) {
            workbookNm = workbookNm.substring(0, workbookNm.indexOf('.'));
        }

        //create new parameter for the workbook
        DtScalarVariable workbookVar = DtModelManager.createScalarVariable(workbookNm, "com.elranex.datatype.File", 1, 1, null, null);
        try {
            //apply "save to db" from preferences
            workbookVar.setSaveToDB(PreferencesMgr.getBoolean("FIPER_DEFAULT", "NEW_FILE_SAVE_TO_DB", false));
        }
        catch (DtModelException e) {
            throw new VariableException(e, new IString(CLASS, 87234, "Failed to set \"save to DB\" option for {0}", workbookNm));
        }
        FileValueType fileVal = (FileValueType) workbookVar.getValueObj();
        DtModelManager mgr = null;
        try {
           // A model manager is obtained only for a non-null parent. Without one, the model
           // directory path is not set below.
           if (parent != null) {
               mgr = parent.getModelManager();
           }
           fileVal.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerFile", Version.LATEST));
        }
        catch (Exception e) {
            throw new VariableException(e, new IString(CLASS, 93523, "Error creating File parameter for workbook"));
        }
        DataHandler fileHandler = fileVal.getHandler();
        fileHandler.setResourceName(file.getAbsolutePath());
        
        fileVal.setToOption(6);
        
        // For example, "model.v2.xlsx" gets the local name "model.xlsx".
        fileVal.setLocalFileName(workbookNm + suffix);

        if (mgr != null) {
            File dir = mgr.getModelDirectory();
            if (dir != null) {
                FileUtil.setPathToModelDir(fileVal, true, true, dir);
            }
        }
        
        return workbookVar;
	}
}
