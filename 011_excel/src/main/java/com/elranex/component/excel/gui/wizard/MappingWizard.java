package com.elranex.component.excel.gui.wizard;

import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.component.excel.gui.ActionMapping;
import com.elranex.sdk.gui.EWizard;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.WizardPage;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.version.Version;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JDialog;

/**
 * MappingWizard is a wizard that can be used for doing advanced mapping to or
 * from Excel.  Currently doesn't support any of the advanced mapping options except
 * for import or export of a file.  But wizard is isolated such that it can be extended to
 * handle advanced mapping options.
 */
public class MappingWizard extends EWizard
{
    /**
     * Class key passed to ResMgr for this wizard's localized strings.
     */
    private static final transient Class CLASS = MappingWizard.class;

    /** Used for mapping parameter to Excel */
    public static final int TYPE_PARM_TO_EXCEL = 0;
    /** Used for mapping from Excel to parameter */
    public static final int TYPE_EXCEL_TO_PARM = 1;
    /** Used for mapping from a file into Excel */
    public static final int TYPE_FILE_TO_EXCEL = 2;
    /** Used for exporting data from Excel to a file */
    public static final int TYPE_EXCEL_TO_FILE = 3;

    /** Current mapping type */
    private int mapType = TYPE_FILE_TO_EXCEL;

    /** Name of current workbook */
    private String workbook = "";
    /** Name of current worksheet */
    private String worksheet = "";
    /** Range specified in a mapping */
    private String range = "";

    /** File specified for a mapping */
    private File mapFile;
    /** Whether matching of parameter names is to be used */
    private boolean matchParms = false;
    /** Rows to be skipped before actual data begins */
    private int skipRows = 0;
    /** Separator to be used when importing/exporting */
    private int separator = 0;

    /** New parameters */
    private ArrayList newParams = new ArrayList();

    /** Mappings */
    private ArrayList mappings = new ArrayList();

    /**
     * Constructor for MappingWizard Class
     *
     * @param parent  parent dialog
     */
    public MappingWizard(JDialog parent)
    {
        super(parent, ResMgr.getMessage(CLASS, 80523, "Advanced Mapping Wizard"));
        try
        {
            // Exceptions are only printed, so construction always completes even if setup failed.
            initialize();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initialize()
        throws Exception
    {
        try
        {
            setShowIcon(false);
            MapTypePage mapTypePage = new MapTypePage();
            FileOptionsPage filePage = new FileOptionsPage();
            // Page order matters. MapTypePage must come first, because FileOptionsPage depends on
            // the map type it sets in goingToNext.
            addPage(null, new WizardPage[] { mapTypePage, filePage });
        }
        catch (EWizardException e)
        {
            ExceptionHandler.showSystemError(this, e,
                new IString(CLASS, 9849, "Error creating mapping wizard"));
        }
    }

    /**
     * Sets information about the current Excel selection.
     *
     * @param workbook  selected workbook
     * @param worksheet selected worksheet
     * @param range selected range
     */
    public void setSelectionDetails(String workbook, String worksheet, String range)
    {
        // Values are stored as given. FileOptionsPage allows for a null or empty range.
        this.workbook = workbook;
        this.worksheet = worksheet;
        this.range = range;
    }

    /**
     * Set mapping type.
     *
     * @param mapType  mapping type
     */
    public void setMapType(int mapType)
    {
        this.mapType = mapType;
    }

    /**
     * Get mapping type.
     *
     * @return mapping type
     */
    public int getMapType()
    {
        return mapType;
    }

    /**
     * Set file for mapping.
     *
     * @param file  mapping file
     */
    public void setFile(File file)
    {
        mapFile = file;
    }

    /**
     * Set whether matching of parameter names is to be used.
     *
     * @param matchParms whether to match parameter names during import
     */
    public void setMatchParms(boolean matchParms)
    {
        this.matchParms = matchParms;
    }

    /**
     * Set the separator to be used during import/export.
     *
     * @param sep separator (0 for comma, 1 for tabs)
     */
    public void setSeparator(int sep)
    {
        // The value is the separator combo index, not a character.
        separator = sep;
    }

    /**
     * Set range.
     *
     * @param range  range for mapping
     */
    public void setRange(String range)
    {
        // Replaces the range from setSelectionDetails; for entire-sheet export it is "worksheet".
        this.range = range;
    }

    /**
     * Get range.
     *
     * @return range for mapping
     */
    public String getRange()
    {
        return range;
    }

    /**
     * Get list of new parameters that were created by this mapping wizard.
     *
     * @return list of new parameters that were created by this mapping wizard
     */
    public ArrayList getNewParameters()
    {
        // Returns the live list. Each successful finish appends one variable.
        return newParams;
    }

    /**
     * Get list of ActionMapping objects created by this mapping wizard.
     *
     * @return list of ActionMapping objects created by this mapping wizard
     */
    public ArrayList getMappings()
    {
        // Returns the live list. Each successful finish appends one ActionMapping, paired with the
        // variable in getNewParameters.
        return mappings;
    }

    /**
     * Updates the state of the wizard as the result of some external event.  Intended
     * for use in updating the next/finishable states as the user interacts with other
     * screen elements.
     */
    public void update()
    {
        // no extra work required
    }

    /**
     * Calls super.finish first, then builds one file variable and one mapping. A missing file or
     * empty name part returns quietly and adds nothing to either list.
     */
    @Override
    public void finish()
        throws EWizardException
    {
        super.finish();
        try
        {
            // 1 = input variable / mapping into Excel, 2 = output variable / mapping out of Excel
            int variableKind = 1;
            int mappingType  = 1;

            // TYPE_PARM_TO_EXCEL and TYPE_FILE_TO_EXCEL keep kind 1; only the two out-of-Excel
            // types switch to 2.
            if (mapType == MappingWizard.TYPE_EXCEL_TO_FILE || mapType == MappingWizard.TYPE_EXCEL_TO_PARM)
            {
                variableKind = 2;
                mappingType  = 2;
            }

            // can't finish if we don't know which file to use
            if (mapFile == null)
                return;

            // If we don't have a valid file name then there is nothing to do
            String filePart = IOUtil.extractFileNamePart(mapFile.getName());
            if ((filePart == null) || (filePart.length() == 0))
              return;

            // create a new variable to represent the map file
            DtScalarVariable scv = DtModelManager.createScalarVariable(filePart,
                "com.elranex.datatype.File", 1, variableKind, null, null);
            // Whether the file is saved to the database follows the user preference, defaulting to
            // false.
            scv.setSaveToDB(PreferencesMgr.getBoolean("FIPER_DEFAULT",
                                                      "NEW_FILE_SAVE_TO_DB", false));
            // The cast relies on the variable having been created with the
            // com.elranex.datatype.File type above.
            FileValueType valueObj = (FileValueType) scv.getValueObj();
            if (variableKind == 1)
            {
                // for an input we need to map to a file
                valueObj.setHandlerType(
                        MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerFile",
                                                                    Version.LATEST));
                // setHandlerType must come before getHandler so that the resource name lands on
                // the file handler.
                valueObj.getHandler().setResourceName(mapFile.getAbsolutePath());
                valueObj.setToOption(5);
            }
            else
            {
                // for an output we need to keep track of the original path the user selected
                if (mapFile.isAbsolute())
                {
                    // if it's an absolute path then we set the To: back to using a file and
                    //  please note that we use the ORIGINAL path selected by the user!!!
                    valueObj.setToOption(12);
                    // As in the input branch, the handler type is set before getHandler is called.
                    valueObj.setHandlerType("com.elranex.plugin.DataHandlerFile");
                    valueObj.getHandler().setResourceName(mapFile.getAbsolutePath());
                }
                else
                {
                    // a relative path uses the fetch option instead
                    valueObj.setToOption(11);
                }
                // Keep original filename.
                valueObj.setRawFileName( mapFile.getName() );
                // The raw file name and the handler's original file name both get the bare name,
                // without the directory.
                valueObj.getHandler().setOriginalFileName(mapFile.getName());
            }

            // add this parameter to the list of new parameters
            newParams.add(scv);

            // create and add the new mapping
            ActionMapping mapping = new ActionMapping(mappingType, filePart,
                                                      workbook, worksheet, range);
            // matchParms and separator are copied whatever the direction. A value the file page
            // did not set keeps its default (false or 0) or its earlier value.
            mapping.setMatchParameterNames(matchParms);
            mapping.setSeparator(separator);
            mappings.add(mapping);
        }
        catch (Exception e)
        {
            // Failures are reported in a dialog instead of being thrown. Anything added before the
            // failure stays in the lists.
            ExceptionHandler.showSystemError(this, e,
                new IString(CLASS, 47868, "Error finishing mapping wizard"));
        }
    }

}
