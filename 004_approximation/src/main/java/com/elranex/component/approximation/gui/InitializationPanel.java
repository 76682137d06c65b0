package com.elranex.component.approximation.gui;

import com.elranex.common.gui.approximations.panels.InitDialogPanel;
import com.elranex.common.i18n.IString;
import com.elranex.component.approximation.ApproximationEditor;
import com.elranex.sdk.approximation.ApproxInitEventListener;
import com.elranex.sdk.approximation.SamplingApproximationTechnique;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.AssocParm;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.ApproximationTechnique;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Initialization panel for approximation wizard. 
 */
public class InitializationPanel extends InitDialogPanel implements ApproxInitEventListener  {

    /** Internationalization package identifier. */
    private static final transient Class CLASS =
        InitializationPanel.class;

    /** Approximation component editor. */
    private ApproximationEditor editor;
    
        
    /** 
     * Constructor. 
     * @param editor Approximation component editor.
     */
    public InitializationPanel(ApproximationEditor editor) {
        super(null);
        this.editor = editor;
    }

    
    /**
     * Applies pending changes and runs the initialization.
     */
    @Override
    public boolean runInitialization() {
        try {

            // A non-editable approximation is never reinitialized, and the user is not prompted.
            if (!approxModel.isEditable()) {
                return false;
            }
            
            if (editor.changesMade()) {
                // A wait cursor is shown while the dialog is open. It is restored before the
                // answer is checked, so answering "No" leaves the normal cursor.
                Cursor oldCursor = getTopLevelAncestor().getCursor();
                getTopLevelAncestor().setCursor(new Cursor(Cursor.WAIT_CURSOR));
                int response = JOptionPane.showConfirmDialog(this,
                        ResMgr.getMessage(CLASS, 18032, 
                                "You have made some changes to the configuration of your approximation. \n" +
                                "All changes must be applied before initialization. \n" +
                                "Do you want to apply changes and initialize approximation now?"),
                        ResMgr.getMessage(CLASS, 26044, "Initialization"),
                        JOptionPane.YES_NO_OPTION);
                getTopLevelAncestor().setCursor(oldCursor);
                if (response != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
            
            // Any earlier initialization is discarded before changes are applied and the base
            // initialization runs.
            if (approxModel.isInitialized()) {
                approxModel.reset();
            }
            
            // Reached with pending changes only after the user agreed above.
            if (editor.changesMade()) {
                Cursor oldCursor = getTopLevelAncestor().getCursor();
                getTopLevelAncestor().setCursor(new Cursor(Cursor.WAIT_CURSOR));
                try {
                    editor.apply(false);
                } finally {
                    getTopLevelAncestor().setCursor(oldCursor);
                }
            }
            
        } catch (IException e) {
            ExceptionHandler.showSystemError(this, e, 
                    new IString(CLASS, 76372, "Failed to apply changes and initialize approximation"));
            return false;
        }
        
        // The base initialization runs only after every step above has succeeded.
        return super.runInitialization();
    }
    
    
    
    /**
     * Updates the panel.
     */
    public void update() throws EWizardException  {

        try {
            // Skipping updates during initialization keeps a prompt or an apply from interrupting
            // it.
            if (approxModel.isInitializing()) {
                return;
            }
            
            // The prompt appears only for editable approximations. Declining keeps the pending
            // changes, and the panel is still refreshed.
            if (editor.changesMade() && approxModel.isEditable()) {
                Cursor oldCursor = getTopLevelAncestor().getCursor();
                getTopLevelAncestor().setCursor(new Cursor(Cursor.WAIT_CURSOR));
                int response = JOptionPane.showConfirmDialog(this,
                        ResMgr.getMessage(CLASS, 39073, 
                                "You have made some changes to the configuration of your approximation. \n" +
                                "Do you want to apply changes now?"),
                        ResMgr.getMessage(CLASS, 56969, "View Data"),
                        JOptionPane.YES_NO_OPTION);
                try {
                    if (response == JOptionPane.YES_OPTION) {
                        editor.apply(false);
                    }
                } finally {
                    // Restored after the apply, so the wait cursor also covers applying the changes.
                    getTopLevelAncestor().setCursor(oldCursor);
                }
            }

            super.updatePanel();
            
        } catch (IException e) {
            throw new EWizardException(e, 
                    new IString(CLASS, 66881, "Could not update Coefficients panel"));
        }
    }
    
    
    @Override
    public void setApproxTechnique(ApproximationTechnique approxTechnique)
        throws EWizardException {
            // Clears any status message left over from the previous technique.
            super.setApproxTechnique(approxTechnique);
            // clear message
            super.resetStatusPanel();
    }
    
    
    /**
     * Validates current Approximation configuration.
     * @return true if ready for initialize.
     * @throws IException Propagated.
     */
    protected boolean validApproxSetup() throws IException {

        // datafile check
        String dataFileName = ((ScalarVariable)approxModel.getTechniquePlugin().
            getPropertyByTag("DataFileName")).getValueObj().getAsString();
        // Assumes the current technique is a sampling technique; any other kind fails this cast.
        SamplingApproximationTechnique tech = (SamplingApproximationTechnique)approxTechnique;
        int minPoints = tech.getMinimumNumberOfDesigns(inputs, 
                approxModel.getTechniquePlugin().getPropertyVarCollection());
        // The data file is checked before inputs and outputs, so file problems are reported first.
        // validateFile shows its own dialog and returns -1 on failure.
        int size = validateFile(tech, dataFileName, 
            ResMgr.getMessage(CLASS, 87898, "Sampling data file"), minPoints);
        if (size < 0) {
            return false;
        }

        // check inputs
        if (inputs.size() == 0) {
            JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 13205, 
                    "No inputs selected. Please, select inputs first."),
                ResMgr.getMessage(CLASS, 49156, "Invalid approximation setup"),
                JOptionPane.ERROR_MESSAGE);
            return false;            
        }

        // check outputs
        if (outputs.size() == 0) {
            JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 63013, 
                    "No outputs selected. Please, select outputs first."),
                ResMgr.getMessage(CLASS, 49156, "Invalid approximation setup"),
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // error analysis datafile
        long errorMethod = ((ScalarVariable)approxModel.getTechniquePlugin().
            getPropertyByTag("ErrorAnalysisMethodOption")).getValueObj().getAsInt();
        // Method 1 checks a separate error data file with a minimum of 2 points. Method 2 needs a
        // spare point. Any other value adds no check.
        if (errorMethod == 1) {            
            String errorFileName = ((ScalarVariable)approxModel.getTechniquePlugin().
                getPropertyByTag("ErrorDataFileName")).getValueObj().getAsString();
            if (validateFile(tech, errorFileName, 
                ResMgr.getMessage(CLASS, 72042, "Error analysis data file"), 2) < 0) {
                return false;
            }

        } else if (errorMethod == 2) {

            // for cross-validation validation requires 1 more point plus the min number
            // of points required by coefficients
            if (size == minPoints) {
                // validateFile has already rejected files with fewer than minPoints rows, so
                // equality is the only failing case. With minPoints 5, five rows fail and six
                // pass. A size of 0 from an uncounted file passes unless minPoints is 0.
                JOptionPane.showMessageDialog(this, 
                    ResMgr.getMessage(CLASS, 30653, 
                        "Data file \"{0}\" \n" +
                        "has insufficient number of points: {1}. \n" +
                        "Number of points required to perform \n" +
                        "cross-validation error analysis is {2} (must be \n" +
                        "greater than the miminum number of points {3}). \n" +
                        "Select a different data file or change error analysis method.",
                        new Object[] {dataFileName, new Integer(size), 
                        new Integer(minPoints + 1), new Integer(minPoints)}),
                    ResMgr.getMessage(CLASS, 49864, "Invalid Data File"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        return true;
    }


    /**
     * Validates data file. This file must contain all input and outputs
     * (columns in data or input points and output points in coeffile) and at least
     * minimum  number of points.
     * @param sampTech Sampling approximation technique.
     * @param dataFileName Name of data file.
     * @param desc Short description of this operation (to show in message box).
     * @param minPoints Minimum required number of points in data file.
     * @return number of points (records) in data file, or -1 if the file is invalid.
     * @throws IException Propagated.
     */
    private int validateFile(SamplingApproximationTechnique sampTech, String dataFileName, String desc, int minPoints) throws IException {

        // first check if it has been selected
        if (dataFileName.length() == 0) {
            JOptionPane.showMessageDialog(this, 
                ResMgr.getMessage(CLASS, 55257, "{0} is not selected. Please, select data file first.", desc),
                ResMgr.getMessage(CLASS, 49156, "Invalid approximation setup"),
                JOptionPane.ERROR_MESSAGE);
            return -1;
        }

        int i;
        BufferedReader reader = null;

        // then check if it accessible; storage type 2 = data from a file parameter
        if (((SamplingApproximationTechnique)approxTechnique).getDataFileStorageType() != 2) {
            File file = new File(dataFileName);
            if (file.isFile() && file.canRead()){ 
                try {
                    // Any failure to open is folded into a null reader, so only the single message
                    // below is shown.
                    reader = new BufferedReader(new FileReader(dataFileName));
                } catch (Exception e) {
                    reader = null;
                }
            }
            if (reader == null) {
                JOptionPane.showMessageDialog(this, 
                    ResMgr.getMessage(CLASS, 65315, "Data file \"{0}\" does not exist or is non-readable.", dataFileName),
                    ResMgr.getMessage(CLASS, 98451, "Date File Not Found"),
                    JOptionPane.ERROR_MESSAGE);
                return -1;
            }
        } else {

            // data from parameter
            String dataFileParmTag = approxTechnique.getPluginProperties().getScalarByTag(
                "DataFileParmTag").getValueObj().getAsString();
            // Assumes the tagged parameter exists and holds a file value.
            FileValueType fvt = (FileValueType)((ScalarVariable)approxModel.getParentComponent().
                getParameterByTag(dataFileParmTag)).getValueObj();
            // A file value without a handler type counts as unreadable.
            if (fvt.getHandlerType() != null) {
                try {
                    reader = new BufferedReader(new InputStreamReader(fvt.getHandler().getInputStream()));
                } catch (Exception e) {
                    reader = null;
                }
            }
            if (reader == null) {
                JOptionPane.showMessageDialog(this,
                        ResMgr.getMessage(CLASS, 57535, "Data file parameter is non-readable, verify file parameter configuration."),
                        ResMgr.getMessage(CLASS, 28576, "Data File Parameter Not Readable"),
                        JOptionPane.ERROR_MESSAGE);
                return -1;
            }
        }

        try {
        // read headers to check if all inputs/outputs are there
        String header = "";
        try {

            // header is in the first line
            header = reader.readLine();
            // An empty file has no header line and is rejected here.
            if (header == null) {
                JOptionPane.showMessageDialog(this,
                        ResMgr.getMessage(CLASS, 83624, "Unexpected EOF in {0} \"{1}\"",
                                new Object[] {desc, dataFileName}));
                return -1;
            }
            List<String> fileVarNames = new ArrayList<String>();

            // first need to determine format of the first line of the data file:
            // 1. is it plain header?
            // 2. is it coefficient file exported by some technique (in Tecplot format)
            // It is 2. if it matches the header of one of the installed techniques
            boolean isATecplotHeader = false;

            try {
                Collection<MetaModel> metaModels = MetaModelManager.instance().browseMetaModelsByPluginTypeName("Sampling Approximation Technique");
                if (metaModels != null && metaModels.size() == 0) {
                }

                Iterator<MetaModel> iter = metaModels.iterator();
                while (iter.hasNext()) {
                    MetaModel mm = iter.next();

                    if (mm.hasProperty("CoeffDataFileHeader")) {
                        String tecplotHdrCandidate = mm.getProperty("CoeffDataFileHeader").getReference().
                            getValueObj().getAsString();

                        // The whole first line must equal the technique's header, ignoring case
                        // but not surrounding spaces. The first matching technique ends the
                        // search.
                        if (header.compareToIgnoreCase(tecplotHdrCandidate) == 0) {
                            isATecplotHeader = true;
                            break; // found a standard
                        } else if (tecplotHdrCandidate.length() == 0 &&
                            header.compareToIgnoreCase(mm.getDisplayName()) == 0) {
                            // techniques with an empty header use their display name as header
                            isATecplotHeader = true;
                            break; // found a candidate
                        }
                    }
                }
            } catch (MetaModelException me) {
                JOptionPane.showMessageDialog(this,
                    ResMgr.getMessage(CLASS, 84501, "Could not find any approximation technique plug-ins"),
                    ResMgr.getMessage(CLASS, 22279, "Technique not found."),
                    JOptionPane.ERROR_MESSAGE);
                return -1;
            } catch (VariableException ve) {
                JOptionPane.showMessageDialog(this,
                    ResMgr.getMessage(CLASS, 84501, "Could not find any approximation technique plug-ins"),
                    ResMgr.getMessage(CLASS, 22279, "Technique not found."),
                    JOptionPane.ERROR_MESSAGE);
                return -1;
            }

            // Layout handled here: after the header, two lines are skipped. Then "x" lines name
            // the inputs. The line that ends that run is dropped, then "y" lines name the
            // outputs.
            if (isATecplotHeader) {
                // The next 2 lines are not needed. Then the variable names
                // follow, preceded by "x=" or "y=".

                String tmp = reader.readLine(); // read and discard
                tmp = reader.readLine(); // read and discard

                tmp = reader.readLine(); //xline santized below
                tmp = trimLine(tmp);
                while (tmp.startsWith("x")) {
                    // The name is the text between the first and second "=", with quotes turned to
                    // spaces and then trimmed. For example, x1="a.b" gives a.b.
                    String xline = varNameOf(tmp);
                    xline = xline.replaceAll("\"", " ");
                    xline = xline.trim();
                    fileVarNames.add(xline);
                    tmp = reader.readLine();
                    tmp = trimLine(tmp);
                }

                tmp = reader.readLine(); //yline

                tmp = trimLine(tmp);
                while (tmp.startsWith("y")) {
                    String yline = varNameOf(tmp);
                    yline = yline.replaceAll("\"", " ");
                    yline = yline.trim();
                    fileVarNames.add(yline);
                    tmp = reader.readLine();
                    tmp = trimLine(tmp);
                }

                //skip count line as well
                minPoints = 0; //Can't count reliably in this format, if more than 1 point on a line...

            } else {
                // It's a flat file we write, or generic input, so use the generic header walker...
                String[] fileVars = null;

                // A ".csv" name, checked case-insensitively, selects commas. Otherwise any tab
                // selects tabs, and failing that each single whitespace character is a separator.
                // So "a  b" yields "a", "", "b"; the empty name is harmless because names are only
                // tested for containment.
                if (dataFileName.toLowerCase().endsWith(".csv")) {
                    // CSV format
                    fileVars = header.split(",");
                } else if (header.indexOf('\t') >= 0) {
                    // TAB format
                    fileVars = header.split("\\t");
                } else {
                    // SPACE format
                    fileVars = header.split("\\s");
                }
                for (int idx = 0; idx < fileVars.length; idx++) {
                    String param = fileVars[idx];

                    // Only one pair of enclosing quotes is removed. Names are not trimmed, so
                    // surrounding spaces make a name fail the match below.
                    if (param.startsWith("\"") && param.endsWith("\"")) {
                        // param is quoted: this gets bad when comma delimiters
                        // are within quotes. Dealing with this above was too messy
                        param = param.substring(1, param.length() - 1);
                    }

                    fileVarNames.add(param);
                }
            }

            // check inputs
            List<String> missingVars = new ArrayList<String>();
            // Arrays are expanded so that each element must appear under its own full path.
            // Matching is exact and case-sensitive.
            for (Iterator it = inputs.expandArrays().iterator(); it.hasNext(); ) {
                AssocParm assoc = (AssocParm)it.next();
                String pathToVar = assoc.getParameterRef().getFullPathName();
                if (!fileVarNames.contains(pathToVar)) {
                    missingVars.add(pathToVar);
                }
            }

            // check outputs
            for (Iterator it = outputs.expandArrays().iterator(); it.hasNext(); ) {
                AssocParm assoc = (AssocParm)it.next();
                String pathToVar = assoc.getParameterRef().getFullPathName();
                if (!fileVarNames.contains(pathToVar)) {
                    missingVars.add(pathToVar);
                }
            }

            if (missingVars.size() > 0) {
                StringBuffer mv_str = new StringBuffer("");
                // At most eleven names are listed. The ellipsis is appended once the eleventh has
                // been written.
                for (i = 0; i < missingVars.size(); i++) {
                    mv_str.append("    \"" + missingVars.get(i) + "\"\n");
                    if (i >= 10) {
                        mv_str.append("    ...");
                        break;
                    }
                }
                JOptionPane.showMessageDialog(this,
                    ResMgr.getMessage(CLASS, 41018, 
                        "{0} \"{1}\" \ndoes not contain the following input/output parameters:\n{2}",
                        new Object[] {desc, dataFileName, mv_str}),
                    ResMgr.getMessage(CLASS, 49864, "Invalid Data File"),
                    JOptionPane.ERROR_MESSAGE);
                return -1;
            }
        } catch (EOFException e) {
            JOptionPane.showMessageDialog(this,
                    ResMgr.getMessage(CLASS, 83624, "Unexpected EOF in {0} \"{1}\"",
                            new Object[] {desc, dataFileName}));
            return -1;
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(this, 
                ResMgr.getMessage(CLASS, 99982, "{0} \"{1}\" does not exist or is non-readable.", new Object[] {desc, dataFileName}));
            return -1;
        } catch (IOException e) {
            // Read errors other than a missing file are thrown rather than shown in a dialog.
            throw new IException(e, new IString(CLASS, 75274, "Could not read header line in data file"));
        }
        
        // Zero is a success value, not the -1 failure value. It is returned whenever counting is
        // skipped, which includes coefficient files, where minPoints was set to 0 above.
        if (minPoints <= 0) {
            return 0;
        }

        // now count number of lines
        int size = 0;
        try {
            String line = reader.readLine();
            while (line != null) {
                if (line.startsWith("18N") || line.startsWith("in") || line.startsWith("out")) {
                    // special lines present in coeffile?
                    String[] var = line.split("\\s+");
                    boolean regularLine = false;
                    for (i = 0; i < var.length; i++) {
                        if (!var[i].equals("18N") && !var[i].startsWith("in") && !var[i].equals("out")) {
                            regularLine = true;
                            break;
                        }
                    }
                    if (regularLine) {
                        size += 1;
                    }
                } else {
                    size += 1;
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
            throw new IException(e, new IString(CLASS, 78426, "Could not count number of lines in data file {0}", dataFileName));
        }

        // For example, with minPoints 5, a file of four data lines is rejected and one of five is
        // accepted.
        if (size < minPoints) {
            JOptionPane.showMessageDialog(this, 
                 ResMgr.getMessage(CLASS, 38505, 
                     "{0} \"{1}\" \n" +
                     "has insufficient number of points: {2} \n" +
                     "Minimum number required is: {3}",
                     new Object[] {desc, dataFileName, new Integer(size), new Integer(minPoints)}),
                 ResMgr.getMessage(CLASS, 49864, "Invalid Data File"),
                 JOptionPane.ERROR_MESSAGE);
            return -1;
        }

        // The count returned here is always at least minPoints.
        return size;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // nothing more can be done with this reader
            }
        }
    }


    /** Trims a line read from a data file; a missing line means the file ended early. */
    private static String trimLine(String line) throws EOFException {
        if (line == null) {
            throw new EOFException();
        }
        return line.trim();
    }


    /** Returns the text between the first and second "=", or "" if there is none. */
    private static String varNameOf(String line) {
        String[] parts = line.split("=");
        return parts.length > 1 ? parts[1] : "";
    }
}
