package com.elranex.component.dataimporter;

import com.elranex.common.FileExtensionFilter;
import com.elranex.common.gui.Utility;
import com.elranex.common.gui.beans.FileChooserDialog;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.common.mstools.excel.ExcelApplication;
import com.elranex.common.mstools.excel.ExcelWorkbook;
import com.elranex.common.mstools.utils.MSOfficeUtil;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.DataFileAnalysis;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableReference;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Design-time editor: picks a data or Excel file, runs the import wizard, and writes the import
 * properties and Column Map that DataImporterComp reads.
 */
public class DataImporterEditor extends AbstractDesktopEditor
{
    private static final transient Class CLASS = DataImporterEditor.class;    

    /**
     * Stays null until the wizard has been run. apply() does nothing while it is null.
     */
    private DataFileAnalysis dfa = null;

    public DataImporterEditor()
    {
        super();
    }

    @Override
    public void initEditor (DtComponent dtcomp, ProgressRange range)
        throws SDKException
    {
        super.initEditor (dtcomp, range);
        setLayout (new GridBagLayout());
    }

    public void open()
        throws SDKException
    {
        File dataFile = null;

        try
        {
            Value val = ((DtScalarVariable) component.getPropertyByTag (
                "Data File Name")).getValueObj();

            String rawName = val.getAsString();
            // A name preset on the property is used once and then cleared, so the next open falls
            // back to the file chooser.
            if (rawName != null && rawName.length() > 0)
            {
                /* The name was set directly before the editor was opened. Use it once
                 * and clear it.
                 */
         
                dataFile = new File (rawName);
                val.setValue ("");
            }
            else
            {
                /* Standard behavior. Allow the user to choose the data file using a
                 * file chooser dialog.
                 */

                FileChooserDialog fc = new FileChooserDialog (false);

                /* Set current directory from user preferences. */

                fc.setCurrentDirectory (IOUtil.getLastOpenDir());
                fc.setDialogTitle (ResMgr.getMessage (
                                       CLASS,
                                       91592,
                                       "Select Data File to Import"));
                FileExtensionFilter dataFilter = new FileExtensionFilter (
                    new String[] {"txt", "csv", "db", "dat"},
                    ResMgr.getMessage (
                        CLASS,
                        98406,
                        "Data files"));
                FileExtensionFilter excelFilter = new FileExtensionFilter (
                    MSOfficeUtil.EXCEL_EXT,
                    ResMgr.getMessage (
                        CLASS,
                        56327,
                        "Excel files"));
                fc.addChoosableFileFilter (dataFilter);
                fc.addChoosableFileFilter (excelFilter);
                // The plain data-file filter is the one selected when the chooser opens.
                fc.setFileFilter (dataFilter);

                int success = fc.showOpenDialog (this);

                /* Save user preference. */

                IOUtil.setLastOpenDir (fc.getSelectedFile());

                // On cancel, dataFile stays null and open() returns without running the wizard.
                if (success == JFileChooser.APPROVE_OPTION)
                {
                    dataFile = fc.getSelectedFile();
                }
            }
        }
        catch (Exception e)
        {
            // EXCEPTION: Unable to import data.
            throw new SDKException (e,
                new IString (CLASS, 282,
                    "Unable to import data."));
        }

        if (dataFile != null)
        {
            /* User selected a new data file. Run the wizard. */

            if ( ! dataFile.exists())
            {
                // EXCEPTION: Cannot import data - "{0}" does not exist.
                throw new SDKException (
                    new IString (CLASS, 28918,
                        "Cannot import data - \"{0}\" does not exist.", dataFile.getAbsolutePath()
                        ));
            }
            else
            if (dataFile.isDirectory())
            {
                // EXCEPTION: Cannot import data - "{0}" is a directory, not a data file.
                throw new SDKException (
                    new IString (CLASS, 5355,
                        "Cannot import data - \"{0}\" is a directory, not a data file.", dataFile.getAbsolutePath()
                        ));
            }
            else
            if ( ! dataFile.canRead())
            {
                // EXCEPTION: Cannot import data - "{0}" is not readable.
                throw new SDKException (
                    new IString (CLASS, 90077,
                        "Cannot import data - \"{0}\" is not readable.", dataFile.getAbsolutePath()
                        ));
            }

            try
            {
                JFrame mainFrm = null;

                // The wizard's owner is the enclosing frame, or the frame behind an enclosing
                // dialog. Otherwise it is null.
                Container myAncestor = getTopLevelAncestor();
                if (myAncestor instanceof JFrame)
                {
                    mainFrm = (JFrame) myAncestor;
                }
                else
                if (myAncestor instanceof JDialog)
                {
                    myAncestor = ((JDialog) myAncestor).getParent();
                    if (myAncestor instanceof JFrame)
                    {
                        mainFrm = (JFrame) myAncestor;
                    }
                }

                /* If file is an Excel file, extract the data from the one sheet requested by the user. */

                String ext = IOUtil.extractFileExtensionPart (dataFile.getAbsolutePath());
                if (ext != null && ext.startsWith ("xls"))
                {
                    // The wizard from here on analyzes the extracted tab-separated text file, not
                    // the workbook.
                    dataFile = extractExcelData (dataFile);
                    if (dataFile == null)
                    {
                        /* User clicked cancel. */

                        return;
                    }
                }
                dfa = new DataFileAnalysis (dataFile);
                DataImporterWizard dsw = new DataImporterWizard (mainFrm, dfa);
                dsw.setSize (600, 400);
                Utility.centerWindow (this, dsw);
                dsw.show();
            }
            catch (Exception e)
            {
                // EXCEPTION: Unable to import data.
                throw new SDKException (e,
                    new IString (CLASS, 282,
                        "Unable to import data."));
            }
        }
    }


    /**
     *  Extract data from Excel sheet into a temporary data file. Throw exception on error.
     *
     *  @param  file    The Excel file from which data is to be extracted.
     *
     *  @return A reference to the extracted data file. Returns null if user clicks Cancel.
     */

    private File extractExcelData (File file)
        throws SDKException
    {
        try
        {
            // Excel runs without a visible window.
            ExcelApplication app = new ExcelApplication (false /* not visible */ );
            ExcelWorkbook wb = new ExcelWorkbook (file, "import", app);

            /* Get the list of worksheet names. */

            ArrayList list = wb.getWorksheetNames();
            // A workbook with no sheets fails at sheetNames[0] and is reported as an extraction
            // error.
            String[] sheetNames = new String[list.size()];
            list.toArray (sheetNames);

            /* Ask the user which sheet contains the data to import. */

            String selectedSheet = (String) JOptionPane.showInputDialog (this,
                ResMgr.getMessage (
                    CLASS,
                    77673,
                    "Which worksheet would you like to import?"),
                ResMgr.getMessage (
                    CLASS,
                    15410,
                    "Select Worksheet"),
                JOptionPane.QUESTION_MESSAGE,
                null,
                sheetNames,
                sheetNames[0]
                );
            if (selectedSheet == null)
            {
                /* User clicked Cancel: cancel the import. */

                return null;
            }

            /* Create a temporary file into which to place the extracted data. */

            String name = IOUtil.extractFileNamePart (file.getAbsolutePath(), true);
            // The unique temp path is turned into a directory, so the extracted file can keep the
            // name taken from the workbook path.
            File targetFile = IOUtil.createUniqueLocalTempFile (name, "import");
            targetFile.mkdirs();
            File dataFile = new File (targetFile, name);

            // The chosen name is mapped back to its position in the worksheet list to pick the
            // sheet.
            String rawData[][] = wb.getCellsSnapshot (list.indexOf (selectedSheet));
            FileOutputStream os = new FileOutputStream (dataFile);
            StringBuffer buff = new StringBuffer(); 
            // Every cell is followed by a tab, including the last one, and the column count comes
            // from the first row. For example, cells {"a","b"} become "a\tb\t\n".
            for (int row=0; row<rawData.length; row++)
            {
                StringBuffer fullTabbedRow = new StringBuffer();
                for (int col=0; col<rawData[0].length; col++)
                {
                    fullTabbedRow.append (rawData[row][col] + "\t");
                }
                String fullTabbedRowStr = fullTabbedRow.toString();
                // A row is dropped when its cells hold nothing but whitespace once the tabs are
                // removed.
                String cellsOnly = fullTabbedRowStr.replaceAll ("\t", "");
                if (cellsOnly.trim().length() == 0)
                {
                    /* Do not export blank rows. */
                    continue;
                }
                buff.append (fullTabbedRowStr + "\n");
            }
            String rawDataStr = buff.toString();

            if (os != null)
            {
                // getBytes uses the platform default charset, the same one FileReader uses when
                // DataImporterComp reads the file back.
                os.write (rawDataStr.getBytes());
                os.close();
            }
            wb.closeWorkbook (false);
            wb.quit();
            app.releaseExcel();
            return dataFile;
        }
        catch (Exception e)
        {
            // EXCEPTION: Error extracting data from Excel workbook {0}
            throw new SDKException (e,
                new IString (CLASS, 44793,
                    "Error extracting data from Excel workbook {0}", file.getAbsolutePath()
                    ));
        }
    }


    public void apply()
        throws SDKException
    {
        // If the wizard was never run or its result was not accepted, the component's properties
        // are left untouched.
        if (dfa == null)
        {
            return;  // Nothing to do.
        }
        if ( ! dfa.dataFileAccepted() )
        {
            return;
        }
        try
        {
            /* Set up import properties. */

            ((DtScalarVariable) component.getPropertyByTag (
                "Data File Name")).getValueObj().setValue (
                    dfa.getDataFile().getAbsolutePath());
            ((DtScalarVariable) component.getPropertyByTag (
                "Delimiter")).getValueObj().setValue (
                    String.valueOf (dfa.getDelimiter()));
            ((DtScalarVariable) component.getPropertyByTag (
                "Start Row")).getValueObj().setValue (dfa.getFirstRow());
            ((DtScalarVariable) component.getPropertyByTag (
                "Skip Bad Rows")).getValueObj().setValue (dfa.getSkipBadRows());

            /* Find the highest Variable index which is saveToDB. */

            VariableReference[] index2varref = dfa.getIndexToVarMap();
            // maxSpot is the last column whose variable is saved, and numToSet is how many columns
            // are saved. For example, flags {yes, no, yes} give maxSpot 2 and numToSet 2, so Refs
            // has 2 entries and Indexes is {0, 2}.
            int maxSpot = -1;
            int numToSet = 0;
            for (int i=0; i < index2varref.length; i++)
            {
                if (index2varref[i].getVariable().isSaveToDB())
                {
                    maxSpot = i;
                    numToSet++;
                }
            }

            /* Instantiate arrays of the necessary sizes which have all the numToSet
             * var references that can be set.
             */

            DtAggregateVariable cmap = (DtAggregateVariable) component.getPropertyByTag ("Column Map");
            DtArrayVariable refsArray = (DtArrayVariable) cmap.getMemberByTag ("Refs");
            DtArrayVariable indexesArray = (DtArrayVariable) cmap.getMemberByTag ("Indexes");

            // Both arrays get the same size because the runtime reads them in parallel by
            // position.
            refsArray.setDimSize (numToSet);
            indexesArray.setDimSize (numToSet);

            /* Remember, in the arrays, "Indexes" refers to a numbered column index
             * within a data row, not the "indexes" into the index2varref array.
             */

            for (int i = 0, index = 0; i <= maxSpot; i++)
            {
                VariableReference varRef = index2varref[i];
                if ( ! varRef.getVariable().isSaveToDB())
                {
                    continue;
                }

                refsArray.getValueObj (index).setValue (varRef.getFullPathName());
                // i is the column position within a data row. Because i only grows, the last entry
                // is the highest column, which the runtime's row-length check relies on.
                indexesArray.getValueObj (index).setValue (i);
            
                index++;

                /* Add the DT variable to the component as a parameter if it has not
                 * yet been added.
                 */

                DtVariable dtVar = (DtVariable) varRef.getRootVariable();
                // Several columns can share one root variable; the root is added as a parameter
                // only once.
                if ( ! component.hasParameter (dtVar.getName()))
                {
                    component.addParameter (dtVar);
                }
            }

            ((DtScalarVariable) component.getPropertyByTag ("Configured")
                 ).getValueObj().setValue (true);
        }
        catch (Exception e)
        {
            // EXCEPTION: Unable to import data.
            throw new SDKException (e,
                new IString (CLASS, 282,
                    "Unable to import data."));
        }
    }
}
