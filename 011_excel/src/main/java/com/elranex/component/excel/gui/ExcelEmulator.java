package com.elranex.component.excel.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.SuppressibleMessageDialog;
import com.elranex.common.gui.entryfields.IntegerTextField;
import com.elranex.common.mstools.excel.ExcelApplication;
import com.elranex.common.mstools.excel.ExcelWorkbook;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Displays the worksheets of an Excel workbook as read-only tables, one tab per worksheet.
 * The data is read through a hidden Excel instance that is closed again after loading.
 */
public class ExcelEmulator extends JPanel
{
    /** class reference **/
    private final static transient Class CLASS = ExcelEmulator.class;

    private JTabbedPane tabsExcelSheets = new JTabbedPane();
    private String filenameWorkbook;
    private String nameWorkbook;
    private Vector macrosVector = new Vector(0,1);
    private String macroErrorMessage = null;
    private Sheet[] sheets = new Sheet[0];
    private ArrayList sheetNames = new ArrayList();
    private ExcelEmulatorIfc listener = null;
    ExcelWorkbook xlWorkbook;
    // A flag used to indicate if any of the loaded data was truncated
    private boolean truncated = false;
    // Holds the instance of ExcelApplication that is used to spawn off Excel for the workbook
    private ExcelApplication xlApp = null;

    // Background color for table
    public final static Color COLOR_BACKGROUND = new Color(16, 166, 8);
    // Color for selection of cells
    public final static Color COLOR_SELECTION = Color.gray;

    /**
     * Constructor
     */
	public ExcelEmulator(String filenameWorkbook) throws Exception
	{
	    // Interactive load with no preset truncation, so the user is asked about large sheets.
	    this(filenameWorkbook, true, false);
	}

    /**
     * Constructor
     */
	public ExcelEmulator(String filenameWorkbook, boolean isInteractive, boolean isTruncatedRef) throws Exception
	{
        // Only interactive instances put the tab pane into the panel and follow tab changes.
        // Non-interactive instances still build Sheets but show nothing.
        if (isInteractive)
        {
            setLayout(new GridBagLayout());
            add(tabsExcelSheets,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.BOTH,
                                       new Insets (0, 0, 0, 0), 0, 0));
            tabsExcelSheets.setTabPlacement(SwingConstants.BOTTOM);
            tabsExcelSheets.addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent ce) {
                    postRange();
                }
            });
        }

        xlWorkbook = null;
        xlApp = null;

        if (filenameWorkbook != null)
        {
            try
            {
                // Set the local workbook variable.
                this.filenameWorkbook = filenameWorkbook;

                xlWorkbook = openExcelWorkbook(isInteractive);

                // Mark the workbook as saved so that no save dialog pops up when quitting/closing.
                xlWorkbook.setSaved(true);

                sheetNames = xlWorkbook.getWorksheetNames();
                sheets = new Sheet[sheetNames.size()];
                Sheet sheet = null;
                // Four flags carry the user's answers across sheets. askUserTruncate turns false
                // once an answer is reused, and truncateLevel then holds the row limit applied to
                // each later oversized sheet. isLoadAll makes sure the second warning about
                // loading everything appears at most once. sheetTruncateLevel is the limit for the
                // current sheet only.
                boolean askUserTruncate = true;  // if user gave same answer; use it for every sheet
                boolean isLoadAll = true; // this is set to false after answered 'no'
                // Check to see if the reference from the caller is pre-setting the truncate and
                // skipping the dialog
                int truncateLevel = -1;
                // Non-interactive loads and loads with truncation preset by the caller never show
                // the dialog. Oversized sheets then take truncateLevel through the else branch
                // below, which is 500 when preset and -1 otherwise.
                if (!isInteractive || isTruncatedRef)
                {
                    askUserTruncate = false;
                }
                if (isTruncatedRef)
                {
                    truncateLevel = 500;
                }
                int sheetTruncateLevel = -1;
                boolean showAbort = false;  // set to true when the preference is turned off only for this load
                boolean isAborting = false; // set to true once the truncation question has been asked
                for (int i=0; i<sheetNames.size(); i++)
                {
                    String sheetName = (String) sheetNames.get(i);
                    
                    sheetTruncateLevel = -1;
                    int[] usedRange = xlWorkbook.getUsedRange(i);
                    int maxNumCells = 50000;
                    // The product of used rows and columns decides whether a sheet is large. For
                    // example, 1,000 rows by 60 columns gives 60,000 cells, which is over the
                    // 50,000 limit and triggers the truncation handling, while 500 by 100 gives
                    // exactly 50,000 and loads in full.
                    if (usedRange[0] * usedRange[1] > maxNumCells)
                    { //  # rows X # cols > limit number of cells))
                        if (askUserTruncate)
                        {
                            // Check if user wishes to truncate the data
                            final int dlgOption = JOptionPane.YES_OPTION;
                            String msg = ResMgr.getMessage(CLASS, 53468, "Sheet '{0}' contains greater than 50,000 cells ({1} rows and {2} columns).\n\nDo you want to truncate the loaded data to the first 500 rows?",
                                                           new Object[]{sheetName, new Integer(usedRange[0]), new Integer(usedRange[1])});
                            SuppressibleMessageDialog ssmd = new SuppressibleMessageDialog(this, msg, ResMgr.getMessage(CLASS, 93205, "Warning: Large Spreadsheet"), 2);
                            ssmd.setSuppressMessage(ResMgr.getMessage(CLASS, 25977, "Use same answer for remaining sheets"));
                            int choice = ssmd.showConfirmDialog(0, 0);
                            if (ssmd.isSuppressed())
                            {   
                                askUserTruncate = false;
                            }
                            if (choice == dlgOption)
                            {
                                truncateLevel = 500;
                                sheetTruncateLevel = truncateLevel;
                                
                                // indicate that the data of the remaining sheets is truncated as well
                                if (!askUserTruncate)
                                {
                                    // The truncated flag is set only when a 'Yes' is reused for
                                    // the remaining sheets. A single 'Yes' for one sheet, or
                                    // truncation preset by the caller, leaves it false.
                                    truncated = true;
                                }
                            }
                            else
                            {
                                if (isLoadAll)  // they've never answered no before
                                {
                                    // Have user confirm load all data since this could be dangerous for extremely large spreadsheet
                                    int choice2 = JOptionPane.showConfirmDialog(getTopLevelAncestor(), 
                                            ResMgr.getMessage(CLASS, 41219, "Loading all of the data from an extremely large spreadsheet could exhaust system memory.\nAre you sure you want to continue loading all data?\n\n(Select 'No' to only load the first 500 rows)"), 
                                            ResMgr.getMessage(CLASS, 41843, "Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                                    // From here on a 'No' to truncation loads the full sheet
                                    // without asking again, because sheetTruncateLevel stays -1.
                                    isLoadAll = false;
                                    if (choice2 == JOptionPane.NO_OPTION)
                                    { // only load the first 500
                                        sheetTruncateLevel = 500;
                                    }
                                }
                            }
                            // This stores the answer for this sheet so that later oversized sheets
                            // reuse it once the dialog has been suppressed.
                            truncateLevel = sheetTruncateLevel;
                        }
                        else
                        {
                            sheetTruncateLevel = truncateLevel;
                        }
                    }
                    
                    // sheetTruncateLevel is -1 unless a 500-row limit was chosen for this sheet.
                    // It is reset at the top of every iteration, so one sheet's limit does not
                    // leak into the next except through truncateLevel.
                    sheet = new Sheet(sheetName,
                            xlWorkbook.getCellsSnapshot(i, sheetTruncateLevel, -1));

                    // Check if this sheet was truncated due to 30 consecutive empty rows.
                    if (xlWorkbook.isTruncated() && !isAborting)
                    {
                        // The empty-rows question is asked for the first affected sheet only.
                        // Later sheets keep whatever the preference says at that point.
                        isAborting = true;  // only ask for Yes/No once
                        final int dlgOption = JOptionPane.YES_OPTION;  // 0
                        String msg = ResMgr.getMessage(CLASS, 94134, 
                                "Worksheet {0} was truncated since 30 consecutive empty rows were encountered. This option is controlled by a preference for the Excel component.\n\nDo you want to ignore this preference and read the entire worksheet?", 
                                sheetName);
                        SuppressibleMessageDialog sd = new SuppressibleMessageDialog(this, msg, ResMgr.getMessage(CLASS, 70620, "Warning: Worksheet Truncated"), 2);
                        sd.setSuppressMessage(ResMgr.getMessage(CLASS, 62370, "Permanently turn this preference off"));
                        int choice = sd.showConfirmDialog(0, 0);
                        if (choice == dlgOption)
                        {   // Turn the preference off and reload the sheet
                            // The preference must be off before the reload. Otherwise the second
                            // snapshot would stop at the same empty rows again.
                            PreferencesMgr.putBoolean("component-com.elranex.component.Excel", "Abort loading empty rows", false);
                            sheet = new Sheet(sheetName, xlWorkbook.getCellsSnapshot(i, sheetTruncateLevel, -1));
                            // If the user did not ask to make the change permanent, showAbort
                            // restores the preference after the loop. Every remaining sheet in
                            // this load is therefore still read without the empty-row limit.
                            showAbort = !sd.isSuppressed();
                        }
                    }
                    
                    sheets[i] = sheet;
                    tabsExcelSheets.add(sheet, sheetName);
                }
                
                // This runs only after all sheets are loaded, so the preference stays off for the
                // whole load and is switched back on afterwards.
                if (showAbort)
                {
                    PreferencesMgr.putBoolean("component-com.elranex.component.Excel", "Abort loading empty rows", true);
                }
                
                // The first sheet's selection is posted so the listener learns the initial range.
                // This needs at least one worksheet, because sheets[0] must exist.
                sheets[0].postRange();
                macrosVector = xlWorkbook.macroSetup();
                // macroSetup signals a failure with a single sentinel entry: "NaN" when access to
                // the project is blocked, and "pwd" when it is password protected. The vector is
                // cleared in both cases, so getMacros returns an empty list and the reason is
                // available from getMacroErrorMessage.
                if (macrosVector.size() == 1 && macrosVector.get(0).equals("NaN"))
                {
                    String excelVersion = xlWorkbook.getExcelApplication().getVersion();
                    macroErrorMessage = ResMgr.getMessage(CLASS, 47155, "Access to macro information was not allowed due to an Excel security setting.  Available macros will not be listed.\nTo allow access, open Excel, select Tools->Macro->Security...\nand select the option \"Trust access to Visual Basic Project\" on the \"Trusted Sources\" tab");
                    if (excelVersion != null && excelVersion.startsWith("12"))
                    {
                        // Excel 2007
                        macroErrorMessage = ResMgr.getMessage(CLASS, 40156, "Access to macro information was not allowed due to an Excel security setting.\nAvailable macros cannot be listed.\n\nTo allow access, open Excel, select the \"Developer\" tab, select \"Macro Security\", and select the option \"Trust access to the VBA Project object model\"\n(also accessible by clicking the Office button--> Excel Options, selecting \"Trust Center\" and clicking the \"Trust Center Settings\" button).");
                    }
                    macrosVector.clear();
                }
                else if (macrosVector.size() == 1 && macrosVector.get(0).equals("pwd"))
                { // the macros are password protected
                    macroErrorMessage = ResMgr.getMessage(CLASS, 21459, "Access to macro information was not allowed due to password protection.\nAvailable macros will not be listed.\nTo allow access to the macros, the password protection must be removed.");
                    macrosVector.clear();
                }
            }
            catch (Exception e)
            {
                // Any failure propagates to the caller after the finally block has closed Excel.
                throw e;
            }
            finally
            {
                // The finally block runs on success and on failure, so Excel is always shut down.
                // After the constructor ends, the emulator holds only the cell snapshots.
                Thread.sleep(500);

                closeExcelWorkbook();
            }
        }
        else
        {   // Just make one fake tab so the component looks nice
            // Without a file, one blank 50 x 15 sheet is shown with scrolling and range posting
            // disabled. No Excel instance is started.
            String s = ResMgr.getMessage(CLASS, 92594, "Sheet1");
            String[][] data = new String[50][15];
            Sheet sheet = new Sheet(s, data);
            // this emulator is just eye candy, so make it just so
            sheet.scrollPane.getHorizontalScrollBar().setEnabled(false);
            sheet.scrollPane.getVerticalScrollBar().setEnabled(false);
            sheet.scrollPane.setWheelScrollingEnabled(false);

            tabsExcelSheets.add(sheet, s);
            sheet.setPostEnabled(false);
        }
	}

    /**
     * Open the workbook in a hidden Excel application
     * @param isInteractive interactive/non-interactive
     * @return the opened workbook
     */
	public ExcelWorkbook openExcelWorkbook(boolean isInteractive) throws SDKException {
        // Without a file name, no Excel instance is started and null is returned.
        if (filenameWorkbook == null)
        {
            return null;
        }

        File xlFile = new File(filenameWorkbook);
        nameWorkbook = xlFile.getName();
        try
        {
            xlApp = new ExcelApplication(false);
            // If there was a message return, then display it before we continue to build
            final String message = xlApp.getMessage();
            if (message != null)
            {
                final int messageType = xlApp.getMessageType();
                if (isInteractive)
                {
                    int jOptionPaneType = JOptionPane.INFORMATION_MESSAGE;
                    // Message type 2 maps to a warning, 3 to an error, and anything else is shown
                    // as information.
                    if (messageType == 2)
                        jOptionPaneType = JOptionPane.WARNING_MESSAGE;
                    else if (messageType == 3)
                        jOptionPaneType = JOptionPane.ERROR_MESSAGE;

                    final int type = jOptionPaneType;

                    // The dialog is queued on the event thread, so it does not block the load and
                    // appears after the current event finishes.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(ExcelEmulator.this, message, ResMgr.getMessage(CLASS, 7250, "Excel"), type);
                        }
                    });
                }
                else
                {
                    // Non-interactive runs log the message at the same type instead of showing it.
                    SysLog.log(messageType, message);
                }
            }

            xlApp.setVisible(new Boolean(false));
        }
        catch (Exception e)
        {
            final String emsg = ResMgr.getMessage(CLASS, 65061, "The Microsoft Excel application could not be invoked. Please ensure that it is properly installed.");
            if (isInteractive)
            {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(ExcelEmulator.this, emsg, ResMgr.getMessage(CLASS, 92755, "Error"), JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
            
            // This is thrown in both modes. In interactive mode the error dialog has already been
            // queued.
            throw new SDKException(emsg);
        }
        xlWorkbook = new ExcelWorkbook(xlFile, null, xlApp);
        return xlWorkbook;
	}

	/**
	 * Closes this workbook and shuts down the Excel application
	 */
	public void closeExcelWorkbook()
	{
	    // The workbook is closed before the application quits. Null checks allow calling this
	    // after a partial or failed open.
	    if (xlWorkbook != null)
	    {
			xlWorkbook.closeWorkbook(true);
			xlWorkbook.quit();
	    }

	    if (xlApp != null)
	    {
	        xlApp.quit();
	        xlApp.releaseExcel(true);
	    }
	}

    /**
     * This method sets the ExcelEmulatorIfc listener
     * @param listener The listener
     */
    public void setExcelEmulatorListener(ExcelEmulatorIfc listener)
    {
        this.listener = listener;
    }

    /**
     * @return A flag indicating if any of the data loaded from the workbook were truncated
     */
    public boolean isTruncated()
    {
        return truncated;
    }
    
    /**
     * @return The vector of macros
     */
    public Vector getMacros()
    {
        return macrosVector;
    }

    /**
     * @return The message loaded by reading a workbook if there is a problem loading the macros
     */
    public String getMacroErrorMessage()
    {
        return macroErrorMessage;
    }

    /**
     * @return A hash map of the cells in this workbook object that have a defined name (Name, range)
     */
    public HashMap getNamedCells()
    {
        return xlWorkbook.getNamedCells();
    }

    /**
     * @param definedName the defined name of a cell
     * @return true if the named cell contains a formula
     */
    public boolean hasFormula(String definedName)
    {
        return xlWorkbook.getNamedCellsWithFormulas().contains(definedName);
    }

    /**
     * This method gets the cell values of the associated workbook specified by the parameter inputs.
     * @param sheetName The sheet name
     * @param excelRange The range
     * @return The string values of the specified range
     */
    public String[][] getCellValues(String sheetName, String excelRange)
    {
        String[][] vals = new String[0][0];
        
        // Only the first sheet with a matching name is read. An unknown sheet name returns a 0 x 0
        // array.
        for (int i=0; i<sheets.length; i++)
        {
            if (sheets[i].getSheetName().equals(sheetName))
            {
                boolean isRange = false;
                if (excelRange.lastIndexOf(":") != -1)
                {
                    isRange = true;
                }

                if (isRange)
                {
                    StringTokenizer st = new StringTokenizer(excelRange, ":");
                    // Get the first and second cell names
                    String firstCell = st.nextToken().trim();
                    String lastCell = st.nextToken().trim();
                    
                    // Get the first/last row/column
                    int firstRow = ExcelWorkbook.getExcelRow(firstCell) - 1;
                    int firstCol = ExcelWorkbook.getExcelColumn(firstCell) - 1;
                    int lastRow = ExcelWorkbook.getExcelRow(lastCell) - 1;
                    int lastCol = ExcelWorkbook.getExcelColumn(lastCell) - 1;

                    // Fill the values of the range
                    vals = new String[lastRow - firstRow + 1][lastCol - firstCol + 1];
                    for (int row = firstRow; row <= lastRow; row++)
                    {
                        for (int col = firstCol; col <= lastCol; col++)
                        {
                            // Cells beyond the loaded snapshot come back as "" rather than
                            // throwing, so a range past a truncated sheet is still filled.
                            vals[row - firstRow][col - firstCol] = sheets[i].getCellValue(row, col);
                        }
                    }
                }
                else
                {
                    int row = ExcelWorkbook.getExcelRow(excelRange) - 1;
                    int col = ExcelWorkbook.getExcelColumn(excelRange) - 1;

                    // Fill the value of the cell
                    vals = new String[1][1];
                    vals[0][0] = sheets[i].getCellValue(row, col);

                }
                break;
            }
            
        }
        
        return vals;
    }

    /**
     * This method receives a range and highlights it
     * @param nameSheet The sheet name
     * @param range The range
     */
    public void showRange(String nameSheet, String range)
    {
        // There is no break here, so with duplicate sheet names the last match ends up selected.
        for (int i=0; i<sheets.length; i++)
        {
            if (sheets[i].getSheetName().equals(nameSheet))
            {
                tabsExcelSheets.setSelectedIndex(i);
                sheets[i].showRange(range);
            }
        }
    }

    /**
     * Set the table size for the sheet specified.
     * @param nameSheet The sheet name
     * @param nRows number of rows
     * @param nColumns number of columns
     */
    public void setTableSize(String nameSheet, int nRows, int nColumns)
    {
        Sheet sheet = getSheet(nameSheet);
        if (sheet != null)
        {
            sheet.setTableSize(nRows, nColumns);
        }
    }

    /**
     * Get the specified sheet specified by sheet name
     * @param sheetName The name of sheet to get the wrapped inside a Sheet object
     * @return The Sheet object encapsulating the sheet
     */
    public Sheet getSheet(String sheetName)
    {
        for (int i=0; i<sheets.length; i++)
        {
            if (sheets[i].getSheetName().equals(sheetName))
            {
                return sheets[i];
            }
        }
        return null;
    }

    public void postRange()
    {
        // This fires on every tab change and reports the newly selected sheet's current selection.
        Sheet s = (Sheet) tabsExcelSheets.getSelectedComponent();
        s.postRange();
    }

    public void updateTables()
    {
        for (int i = 0; i < sheets.length; i++)
        {
            sheets[i].updateTable();
        }
    }

    /**
     * Represents a single worksheet
     */
    public class Sheet extends JPanel
    {
        // for finding the letters of the columns
        private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    private String nameSheet;
        private String[][] cells;
        private String[] columnHeaders;
        private int nRows;
        private int nColumns;
	    private JScrollPane scrollPane = new JScrollPane();
	    private JTable table = new JTable();
	    private DefaultTableModel headerData = new DefaultTableModel(0, 1);
	    private JTable rowHeader = new JTable(headerData);
	    private boolean postEnabled = true;

	    private JPopupMenu rtClickMenu = new JPopupMenu();
	    private JMenuItem rangeItem;
	    private EButton tableRangeButton;
	    
	    /**
	     * Constructor
	     */
	    public Sheet(final String nameSheet, String[][] cells)
	    {
	        // The cell grid is padded to at least 50 rows and 15 columns, with nulls as filler. A
	        // 10 x 3 snapshot becomes 50 x 3 and then 50 x 15. The snapshot needs at least one
	        // row, because cells[0] is read.
	        this.nameSheet = nameSheet;
	        // Minimum default values
            // 50x15 with row and column generated names
	        if (cells.length < 50)
	        {
	            String[][] temp = new String[50][cells[0].length];
	            for (int i=0;i<cells.length;i++)
	            {
	                for (int j=0;j<cells[i].length;j++)
	                {
	                    temp[i][j] = cells[i][j];
	            	}
	            }
	            cells = temp;
	        }
	        
	        if (cells[0].length < 15)
	        {
	            String[][] temp = new String[cells.length][15];
	            for (int i=0;i<cells.length;i++)
	            {
	                for (int j=0;j<cells[i].length;j++)
	                {
	                    temp[i][j] = cells[i][j];
	            	}
	            }
	            cells = temp;
	        }

	        this.cells = cells;

	        setLayout(new GridBagLayout());
	        
	        nRows = cells.length;
	        nColumns = cells[0].length;
	        
	        columnHeaders = new String[nColumns];
	        
            table = new JTable(new sheetTable());
            scrollPane.getViewport().add(table, null);
            table.setColumnSelectionAllowed(true);
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            table.getTableHeader().setReorderingAllowed(false);
            scrollPane.getViewport().setBackground(Color.white);

            // Setup popup menu item, popup menu, and JTable header button
            // Button with a table icon to make getting to the popup menu more discoverable
            tableRangeButton = new EButton();
            tableRangeButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent ae){
                // Use custom dialog to get new size
                showRangeDlg();
            }});
            tableRangeButton.setIcon(ResMgr.getIcon(CLASS, "sdk/resources/grid.gif", 16, 16));
            tableRangeButton.setHorizontalAlignment(SwingConstants.CENTER);
            tableRangeButton.setBorder(BorderFactory.createEmptyBorder());
            tableRangeButton.setToolTipText(ResMgr.getMessage(CLASS, 58055, "Change the range of cells displayed"));
            scrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, tableRangeButton);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

            // The displayed size can later differ from the snapshot. Rows and columns outside it
            // show empty text.
            setTableSize(nRows, nColumns);
            
            rangeItem = rtClickMenu.add(ResMgr.getMessage(CLASS, 74139, "Change table range..."));
            rangeItem.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent ae){
                // Use custom dialog to get new size
                showRangeDlg();
            }});
            rangeItem.setIcon(ResMgr.getIcon(CLASS, "sdk/resources/grid.gif", 16, 16));
	        
	        add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
			new Insets(0, 0, 0, 0), 0, 0));
	        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
	        table.addMouseListener(new MouseAdapter() 
	        {
	            public void mouseReleased(MouseEvent mouseEvent)
				{
	                if (mouseEvent.isPopupTrigger())
	                {
	                    // The range item is disabled, rather than hidden, when posting is off.
	                    rangeItem.setEnabled(postEnabled);
                        rtClickMenu.show(table, mouseEvent.getX(), mouseEvent.getY());
	                }
	                else
	                {
	                    // Any release that is not a popup trigger posts the current selection,
	                    // including plain clicks.
	                    postRange();
	                }
	            }
	        });
	    }

        /**
         * Set the table size for this Sheet
         * @param nRows number of rows
         * @param nColumns number of columns
         */
        public void setTableSize(int nRows, int nColumns)
        {
            // The model is replaced, so the cell renderers must be installed again on every
            // resize. The row header is rebuilt too, so its numbers match nRows.
            this.nRows = nRows;
            this.nColumns = nColumns;
            columnHeaders = new String[this.nColumns];
            for (int i=0;i<this.nColumns;i++)
            {   columnHeaders[i] = getColumnHeader(i+1);
            }
            table.setModel(new sheetTable());
            for (int i = 0; i < table.getColumnCount(); i++) 
            {
                table.getColumnModel().getColumn(i).setCellRenderer(new SheetTableCellRenderer());
            }

            String[] rows = new String[nRows];
            for (int i=0;i<nRows;i++)
            {   rows[i] = String.valueOf(i+1);
            }
            JList rowHeader = new JList(new RowListModel(rows));
            rowHeader.setFixedCellWidth(50);

            rowHeader.setCellRenderer(new RowHeaderRenderer(table));
            // The row header height must match the table row height, or the row numbers drift away
            // from their rows.
            rowHeader.setFixedCellHeight(table.getRowHeight());
            scrollPane.setRowHeaderView(rowHeader);

            table.invalidate();
            table.revalidate();
            table.repaint();
        }

        // provides us the column header names (A, B, C, ... AA, AB, etc)
        private String getColumnHeader(int value)
        {
            // A maps to 65 in ASCII - we will use a base 26 conversion to get the string
            int number = value;
            // This is a base-26 conversion with no zero digit. For 28, the last digit is (28-1)%26
            // = 1, giving B; the rest is (28-1)/26 = 1, giving A; the result is "AB". For 26 the
            // result is "Z", and 0 or less gives "".
            String result = "";
            int digit;
            while (number > 0)
            {
                digit = (number - 1) % 26;
                result = (char) (digit+65) + result;
                number = ((number - digit) / 26);
           }
            return result;
        }
        
        public void updateTable()
        {
            table.updateUI();
            table.clearSelection();
        }

	    public void setPostEnabled(boolean postEnabled)
	    {
	        this.postEnabled = postEnabled;
	        tableRangeButton.setEnabled(postEnabled);
	    }
	    
	    private void postRange()
		{
		    // check if we are in a disabled panel. If we are, then return
		    if (!postEnabled)
		    { return;
		    }
		    
			{
			    int[] rowsSelected = table.getSelectedRows();
			    int[] columnsSelected = table.getSelectedColumns();
			    
			    int numRows = rowsSelected.length;
				int numCols = columnsSelected.length;

				// Build the range string: a single cell or "first:last"
				String excelRange = "";
				// With nothing selected, the range stays "" and the listener is still notified
				// with that empty range.
				if ((numRows != 0) || (numCols != 0))
				{
				    String firstRow = String.valueOf(rowsSelected[0] + 1);
				    // Selection is a single interval, so the first and last selected indices span
				    // the whole block. For example, rows 2..3 and columns 1..2 give "B3:C4", while
				    // one cell gives "B3".
				    String firstCol = columnHeaders[columnsSelected[0]];
				    String lastRow = "";
				    String lastCol = "";
				    String[][] values = new String[numRows][numCols];
					if ((numRows == 1) && (numCols == 1))
					{
					    excelRange = firstCol + firstRow;
					}
					else
					{
					    lastRow = String.valueOf(rowsSelected[numRows - 1] + 1);
					    lastCol = columnHeaders[columnsSelected[numCols - 1]];
					    excelRange = firstCol + firstRow + ":" + lastCol + lastRow;
					}
					
					for (int i=0; i<numRows; i++)
					{
					    for (int j=0; j<numCols; j++)
					    {
					        values[i][j] = (String) table.getValueAt(rowsSelected[i], columnsSelected[j]);
					    }
					}
				}
    
                String[] objects = new String[2];
                objects[0] = nameSheet;
                objects[1] = excelRange;
                // The listener receives the sheet name and the range string as a two-element
                // array.
                if (listener != null)
                   listener.rangeSelected(objects);
            }
		}

        /**
         * Show the dialog for modifying the table range
         */
	    protected void showRangeDlg()
	    {
	        // Change the number of rows and columns
            int nRows = table.getRowCount();
            int nColumns = table.getColumnCount();
            String msg = ResMgr.getMessage(CLASS, 36038, "Specify a new range of cells to display for this worksheet");
            ELabel messageText = new ELabel(msg); 
            
            ELabel labelRows = new ELabel(ResMgr.getMessage(CLASS, 36731, "# of Rows"));
            IntegerTextField intfieldRows = new IntegerTextField(0);
            // The dialog caps the size at 10,000 rows and 500 columns. Cancel leaves the size
            // unchanged and does not notify the listener.
            intfieldRows.setMaxValue(10000L);
            intfieldRows.setColumns(4);
            intfieldRows.setValue(nRows);
            ELabel labelColumns = new ELabel(ResMgr.getMessage(CLASS, 93423, "# of Columns"));
            IntegerTextField intfieldColumns = new IntegerTextField(0);
            intfieldColumns.setMaxValue(500L);
            intfieldColumns.setColumns(4);
            intfieldColumns.setValue(nColumns);
            EPanel dlgPane = new EPanel(new GridBagLayout());
            dlgPane.add(messageText, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            dlgPane.add(labelRows, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
            dlgPane.add(intfieldRows, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
            dlgPane.add(labelColumns, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
            dlgPane.add(intfieldColumns, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
            if (JOptionPane.showOptionDialog(this, dlgPane, ResMgr.getMessage(CLASS, 25993, "Define Table Size"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null) == JOptionPane.OK_OPTION)
            {
                nRows = intfieldRows.getValue().intValue();
                nColumns = intfieldColumns.getValue().intValue();
                setTableSize(nRows, nColumns);
                // The listener is told the new size only after the table has been resized.
                if (listener != null)
                    listener.rangeChanged(nRows, nColumns);
            }
	    }
	    
	    public String getSheetName()
	    { return nameSheet;
	    }

        /**
         * Get the cell contents at the specified cell. 
         * @param row zero-based row index
         * @param col zero-based column index
         * @return the String containing the contents of the specified cell
         */
	    public String getCellValue(int row, int col)
	    {
	        // Indices past the snapshot return "". Padded cells inside it can return null.
	        if (cells.length > row && cells[0].length > col)
    	    {   return cells[row][col];
	        }
	        return "";
	    }
	    
	    public int getNRows()
	    { return nRows;
	    }

	    public int getNColumns()
	    { return nColumns;
	    }

        /**
         * Sets the appropriate table cell selection and scrolls to it.
         * If range is convertible to a single cell, selects only that single cell.
         * Otherwise, selects the rectangular range defined by the range string.
         * @param excelRange the specified range.
         */
	    public void showRange(String excelRange)
	    {
	        
	        // A null or empty range clears the selection.
	        if (excelRange == null || excelRange.length() == 0)
	        {
	            table.clearSelection();
	            return;
	        }
	        
	        boolean isRange = false;
	        if (excelRange.lastIndexOf(":") != -1)
            {
	            isRange = true;
            }
            
            if (isRange)
            {
                StringTokenizer st = new StringTokenizer(excelRange, ":");
                // Get the first and second cell names
                String ulCell = st.nextToken().trim();
                String lrCell = st.nextToken().trim();
                
                // Get the first/last row/column
                int ulRow = ExcelWorkbook.getExcelRow(ulCell) - 1;
                int ulCol = ExcelWorkbook.getExcelColumn(ulCell) - 1;
                int lrRow = ExcelWorkbook.getExcelRow(lrCell) - 1;
                int lrCol = ExcelWorkbook.getExcelColumn(lrCell) - 1;
                
                // The view scrolls to the upper-left cell even when the range does not fit. The
                // selection changes only if the lower-right cell is inside the table.
                Rectangle cellRect = table.getCellRect(ulRow, ulCol, true);
                
                scrollPane.scrollRectToVisible(cellRect);

                // If the row/col is greater than range of table, then do nothing
                if (table.getRowCount() > lrRow && table.getColumnCount() > lrCol)
                {
                    table.setRowSelectionInterval(ulRow, lrRow);
                    table.setColumnSelectionInterval(ulCol, lrCol);
                }
            }
            else
            {
                int row = ExcelWorkbook.getExcelRow(excelRange) - 1;
                int col = ExcelWorkbook.getExcelColumn(excelRange) - 1;
                
                Rectangle cellRect = table.getCellRect(row, col, false);
                
                scrollPane.scrollRectToVisible(cellRect);

                // If the row/col is greater than range of table, then do nothing
                if (table.getRowCount() > row && table.getColumnCount() > col)
                {
                    table.setRowSelectionInterval(row,row);
                    table.setColumnSelectionInterval(col,col);
                }
            }
	    }
	    
	    public class sheetTable extends AbstractTableModel
		{
		    public int getColumnCount()
			{
			    return nColumns;   
			}

			public int getRowCount()
			{
			    return nRows;
			}

			public String getColumnName(int column)
			{
			    return columnHeaders[column];
			}

			public Object getValueAt(int row, int col)
			{
			    // return the general cell contents
		        if (cells.length > row && cells[0].length > col)
				{   return cells[row][col];
				}
				return new String();
			}
			
        	public Class getColumnClass(int column)
        	{
        	    // The column type comes from row 0. Empty cells there, which are null, report
        	    // String.
        	    Object value = getValueAt(0, column);
        	    if (value == null)
        	    {
        	        return String.class;
        	    }
                return value.getClass();
            }

			/**
			 * The model is read-only, and setValueAt ignores writes.
			 */
			public boolean isCellEditable(int row, int col)
			{
			    return false;
			}

			public void setValueAt(Object value, int row, int col)
			{
			    // the cells are read-only
			}
	    }
	    
	    class SheetTableCellRenderer extends JLabel implements TableCellRenderer 
	    {
	        public SheetTableCellRenderer() 
	        {
	            setOpaque(true);
	        }

	        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	        {
	            setFont(table.getFont());
	            if (isSelected) 
	            {
	                setForeground(table.getSelectionForeground());
	                setBackground(COLOR_SELECTION);
	            } 
	            else
	            {
	                // Without a listener or a workbook name, as for the placeholder sheet, no
	                // input or output coloring is applied.
	                if (listener == null || nameWorkbook == null)
	                {
	                    setForeground(table.getForeground());
	                    setBackground(table.getBackground());
	                }
	                else
	                {   setForeground(table.getForeground());
    	                // Cell type 1 marks an input and 2 an output. Any other value uses the
    	                // normal background.
    	                int cellType = listener.getCellType(nameWorkbook, nameSheet, row, column);
                        if (cellType == 1)
    	                {   setBackground(ExcelEmulatorIfc.COLOR_INPUT);
    	                }
                        else if (cellType == 2)
                        {   setBackground(ExcelEmulatorIfc.COLOR_OUTPUT);
                        }
                        else
                        {   setBackground(table.getBackground());
                        }
	                }
	            }
	            if (value != null)
	            {   setText(value.toString());
	            }
	            else
	            {   setText("");
	            }
	            return this;
	        }
	    }
	    
	    public class RowListModel extends AbstractListModel
	    {
	        String headers[];
	        
	        public RowListModel(String headers[])
	        { this.headers = headers;
	        }
	        
	        public int getSize() {return headers.length;}
	        public Object getElementAt(int index) {return headers[index];}
	    }

	    /**
	     * Renders the row numbers of the row header like table header cells
	     */
	    public class RowHeaderRenderer extends JLabel implements ListCellRenderer 
	    {
	        public RowHeaderRenderer (JTable table) 
	        {
	            // The row header copies the table header's colors, font and border so that row
	            // numbers look like column headers.
	            JTableHeader header = table.getTableHeader();
	            setOpaque(true);
	            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
	            setHorizontalAlignment(CENTER);
	            setForeground(header.getForeground());
	            setBackground(header.getBackground());
	            setFont(header.getFont());
	        }

	        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
	        {
	            setText((value == null) ? "" : value.toString());
	            return this;
	        }
	    }
    	    
	}     

	public static void main(String args[]) 
	{
	}

}
