/*
 * Builds a Swing wizard panel where the user picks the input and output parameters of a sampling
 * approximation from two AssocParmTable lists, and can fill both lists by scanning the header of a
 * data file. The constructor sets up the tables and the Scan button, and table events flow back
 * through assocParmTableEvent to mark changes and refresh the header counts. scanDatafile opens
 * the data file, either from a local path or through a file-valued component parameter, and reads
 * its names from either a coefficient-file block or a plain header line. It lets
 * ScanDatafileDialog produce a selection, then resolves each chosen name against the component,
 * creating Real scalars where a name is missing, and rewrites the inherited inputs and outputs
 * lists to match. setDtApproximation binds the tables to those lists, update re-syncs the visible
 * rows, and applyChanges asks the sampling technique to refresh its lists before the superclass
 * applies them.
 */
package com.elranex.component.approximation.gui;

import com.elranex.common.gui.Utility;
import com.elranex.common.gui.beans.AssocParmTable;
import com.elranex.common.gui.beans.AssocParmTableEvent;
import com.elranex.common.gui.beans.AssocParmTableEventListener;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.approximation.AbstractApproxPanel;
import com.elranex.sdk.approximation.ApproxPanelStateChangedEvent;
import com.elranex.sdk.approximation.SamplingApproximationTechnique;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.AssocList;
import com.elranex.sdk.model.AssocParm;
import com.elranex.sdk.model.DtApproximation;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ParametersPanel extends AbstractApproxPanel
    implements AssocParmTableEventListener {

    /**
     * Passed as the owner class to every ResMgr.getMessage lookup in this panel; each lookup pairs
     * a numeric message id with the English fallback text shown here.
     */
    private static final transient Class CLASS = ParametersPanel.class;

    private JLabel scanLbl =
        new JLabel(
            ResMgr.getMessage(
                CLASS,
                81457,
                "Scan data file and read all parameter names:"));

    private JButton scanBtn =
        new JButton(
            ResMgr.getMessage(CLASS, 1747, "Scan..."));

    /**
     * Built in the constructor; it accepts only Integer and Real variables in modes 1 and 3, the
     * same modes scanDatafile requires before it will take an existing parameter as an input.
     */
    private AssocParmTable inputsTable =
        null;

    /**
     * Built in the constructor; it accepts Integer and Real variables in mode 2 only, matching the
     * mode check that scanDatafile applies to outputs.
     */
    private AssocParmTable outputsTable =
        null;

    /**
     * Created on the first scan, when the top-level window is known, and reused by every later
     * scan so that it keeps its owner window.
     */
    private ScanDatafileDialog scanDialog =
        null;

    public ParametersPanel()
    {
        inputsTable = new AssocParmTable(true);
        inputsTable.setRightClickMenuEnabled(false);
        // Keep these modes in step with the check in scanDatafile, or the table would offer
        // parameters that a scan rejects as "not an Input".
        inputsTable.setAllowedVariableModes(
            new int[] {1, 3});
        inputsTable.setAllowedVariableTypes(
            new String[] {"com.elranex.datatype.Integer", "com.elranex.datatype.Real"});
        inputsTable.getNameColumn().setHeaderValue(
            ResMgr.getMessage(CLASS, 8625, "Inputs"));
        // Registering this panel means every edit in the table reaches assocParmTableEvent, which
        // keeps the header counts and the changesMade flag current.
        inputsTable.addAssocParmTableEventListener(this);

        outputsTable = new AssocParmTable(true);
        outputsTable.setRightClickMenuEnabled(false);
        outputsTable.setAllowedVariableModes(new int[] {2});
        outputsTable.setAllowedVariableTypes(
            new String[] {"com.elranex.datatype.Integer", "com.elranex.datatype.Real"});
        outputsTable.getNameColumn().setHeaderValue(
            ResMgr.getMessage(CLASS, 19736, "Outputs"));
        outputsTable.addAssocParmTableEventListener(this);

        scanBtn.addActionListener(
            new ActionListener() {public void actionPerformed(ActionEvent e)
                {
                    scanDatafile();
                }
            });

        // Row 0 spans both columns and holds the label and the Scan button, left-aligned without
        // stretching; row 1 places inputs on the left and outputs on the right, each with weight 1
        // on both axes and BOTH fill, so the two tables split the free space evenly.
        JPanel temp = new JPanel(new FlowLayout());
        temp.add(scanLbl);
        temp.add(scanBtn);
        setLayout(new GridBagLayout());
        add(
            temp,
            new GridBagConstraints(
                0,
                0,
                2,
                1,
                1,
                0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(20, 20, 20, 10),
                0,
                0)
        );
        add(
            inputsTable,
            new GridBagConstraints(
                0,
                1,
                1,
                1,
                1,
                1,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 10, 0, 10),
                0,
                0)
        );
        add(
            outputsTable,
            new GridBagConstraints(
                1,
                1,
                1,
                1,
                1,
                1,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 10, 0, 10),
                0,
                0)
       );
    }

    /**
     * Updates inputs and outputs table headers with the number of
     * selected inputs/outputs
     */
    private void updateTableHeaders() throws IException
    {
        // The header shows a count only when the list is non-empty; for example, three inputs give
        // "Inputs (3 selected)", and zero inputs restore the plain "Inputs" header set in the
        // constructor.
        if(inputs.size() == 0)
            inputsTable.getNameColumn().setHeaderValue(ResMgr.getMessage(
                CLASS, 8625, "Inputs"));
        else
            inputsTable.getNameColumn().setHeaderValue(ResMgr.getMessage(
                CLASS, 99996, "Inputs ({0} selected)",
                Integer.valueOf(inputs.size())));
        if(outputs.size() == 0)
            outputsTable.getNameColumn().setHeaderValue(ResMgr.getMessage(
                CLASS, 19736, "Outputs"));
        else
            outputsTable.getNameColumn().setHeaderValue(ResMgr.getMessage(
                CLASS, 99997, "Outputs ({0} selected)",
                Integer.valueOf(outputs.size())));
    }

    /**
     * Reads parameter names from the data file named by the sampling technique, lets the user
     * choose inputs and outputs, and rewrites the inputs and outputs lists from that choice; every
     * failure ends in a message dialog or in the catch-all system error, and the finally block
     * closes whatever reader was opened.
     */
    private void scanDatafile()
    {
        BufferedReader reader = null;

        try
        {
            // The cast assumes the technique is a SamplingApproximationTechnique; if it is not,
            // the ClassCastException reaches the outer catch and is reported as a scan failure.
            String fileName =
                ((SamplingApproximationTechnique)approxTechnique)
                    .getDatafileName();
            if(fileName.trim().length() == 0) {
                JOptionPane.showMessageDialog(
                    this,
                    ResMgr.getMessage(
                        CLASS,
                        57601,
                        "Data file name is not selected. Please select " +
                        "data file name."),
                    ResMgr.getMessage(
                        CLASS,
                        96905,
                        "Data File Not Selected"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            File file = new File(fileName);
            // The local file is opened only when the path names a readable regular file; otherwise
            // reader stays null and the parameter-backed source below is tried.
            if(file.isFile() && file.canRead()) {
                try {
                    reader = new BufferedReader(new FileReader(fileName));
                }
                catch(FileNotFoundException fnfe) {
                    // should never be thrown
                }
            }
            // Fallback for storage type 2: the plugin property DataFileParmTag names a tag, and if
            // the parent component has a parameter with that tag, its file value's handler stream
            // is read instead; any exception here is swallowed, so a failed lookup simply leaves
            // reader null for the check that follows.
            if(reader == null &&
                ((SamplingApproximationTechnique)approxTechnique)
                    .getDataFileStorageType() == 2) {
                try {
                    String tag = "";
                    tag = approxTechnique
                            .getPluginProperties()
                            .getScalarByTag("DataFileParmTag")
                            .getValueObj().getAsString();
                    if(approxModel.getParentComponent().hasParameterByTag(tag)) {
                        ScalarVariable var =
                            (ScalarVariable)approxModel
                                .getParentComponent()
                                    .getParameterByTag(tag);
                        FileValueType val = (FileValueType)var.getValueObj();
                        if(val.getHandlerType() != null) {
                            reader =
                                new BufferedReader(
                                    new InputStreamReader(
                                        val.getHandler().getInputStream()
                                    )
                                );
                        }
                    }
                }
                catch(Exception e) {
                    // ignore any exception here
                }
            }

            // Neither the local path nor the file parameter produced a reader, so the user gets
            // the "not found" message and the scan stops.
            if(reader == null) {
                JOptionPane.showMessageDialog(
                    this,
                    ResMgr.getMessage(
                        CLASS,
                        65315,
                        "Data file \"{0}\" does not exist or is non-readable.",
                        fileName),
                    ResMgr.getMessage(
                        CLASS,
                        45276,
                        "Data File Not Found"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The first line decides the format of the whole file: it is either the header of a
            // coefficient data file or a plain line of parameter names.
            String first_line = reader.readLine();
            if(first_line == null) {
                JOptionPane.showMessageDialog(
                    this,
                    ResMgr.getMessage(
                        CLASS,
                        14334,
                        "Unexpected EOF in data file {0}",
                        fileName));
                return;
            }

            String[] tokens;
            // check whether the first line is the coefficient data file
            // header of one of the sampling approximation techniques
            boolean batchApprox = false;
            // The line marks a batch file when it matches, ignoring case, the CoeffDataFileHeader
            // property of any sampling technique plug-in; when that property is empty, the
            // plug-in's display name is compared instead, and plug-ins without the property are
            // never matched.
            try {
                Collection approxList =
                    MetaModelManager.instance().browseMetaModelsByPluginTypeName(
                        "Sampling Approximation Technique");
                if(approxList != null && approxList.size() == 0)
                {}
                Iterator itr = approxList.iterator();
                while(itr.hasNext()) {
                    MetaModel approx = (MetaModel)itr.next();
                    if(approx.hasProperty("CoeffDataFileHeader")) {
                        String header = approx.getProperty("CoeffDataFileHeader")
                            .getReference().getValueObj().getAsString();
                        if(first_line.compareToIgnoreCase(header) == 0) {
                            batchApprox = true;
                            break;
                        }
                        else if(header.length() == 0) {
                            if(first_line.compareToIgnoreCase(approx.getDisplayName()) ==
                                0) {
                                batchApprox = true;
                                break;
                            }
                        }
                    }
                }
            }
            catch(MetaModelException mme) {
                JOptionPane.showMessageDialog(
                    this,
                    ResMgr.getMessage(
                        CLASS,
                        84501,
                        "Could not find any approximation technique plug-ins"),
                    ResMgr.getMessage(CLASS, 22279, "Technique not found."),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            catch(VariableException ve) {
                JOptionPane.showMessageDialog(
                    this,
                    ResMgr.getMessage(
                        CLASS,
                        84501,
                        "Could not find any approximation technique plug-ins"),
                    ResMgr.getMessage(CLASS, 22279, "Technique not found."),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Batch branch: the name columns and component 1 of each table are disabled, so names
            // read from a coefficient file cannot be edited.
            if(batchApprox) {
                inputsTable.setColumnEditable(inputsTable.getColumns()[0], false);
                outputsTable.setColumnEditable(outputsTable.getColumns()[0], false);
                inputsTable.getComponent(1).setEnabled(false);
                outputsTable.getComponent(1).setEnabled(false);
                ArrayList holder = new ArrayList();
                int num_i = 0;
                int num_o = 0;
                String temp;
                // Two lines after the header are skipped, and the third line begins the block of
                // input names.
                temp = reader.readLine();
                temp = reader.readLine();
                temp = reader.readLine();
                temp = temp.trim();
                // Each line starting with x contributes the text after its first '=', with quotes
                // turned into spaces and then trimmed; for example, x1 = "speed" yields speed.
                while(temp.startsWith("x")) {
                    holder.add(temp.split("=")[1].replaceAll("\"", " ").trim());
                    num_i++;
                    temp = reader.readLine();
                    temp = temp.trim();
                }
                // The line that ended the x block is dropped, and the y block of output names
                // starts on the line after it, parsed the same way.
                temp = reader.readLine();
                temp = temp.trim();
                while(temp.startsWith("y")) {
                    holder.add(temp.split("=")[1].replaceAll("\"", " ").trim());
                    num_o++;
                    temp = reader.readLine();
                    temp = temp.trim();
                }
                tokens = new String[holder.size()];
                holder.toArray(tokens);
                // The first num_i names are flagged as inputs and the rest as outputs; for
                // example, two x lines and one y line give tokens [a,b,c], ia [t,t,f] and oa
                // [f,f,t].
                boolean[] ia = new boolean[tokens.length];
                boolean[] oa = new boolean[tokens.length];
                for(int i = 0; i < num_i; i++) {
                    ia[i] = true;
                    oa[i] = false;
                }
                for(int i = num_i; i < tokens.length; i++) {
                    ia[i] = false;
                    oa[i] = true;
                }

                // The dialog's owner is the panel's top-level window, treated as a Dialog when it
                // is one and as a Frame otherwise.
                if(scanDialog == null) {
                    Container cnt = super.getTopLevelAncestor();
                    if(cnt instanceof Dialog)
                        scanDialog =
                            new ScanDatafileDialog((Dialog)cnt);
                    else
                        scanDialog =
                            new ScanDatafileDialog((Frame)cnt);
                }
                scanDialog.setParmNames(tokens, ia, oa);
            }
            else
            {
                // Plain-header branch: this re-enables the editing that an earlier batch scan may
                // have switched off.
                inputsTable.setColumnEditable(inputsTable.getColumns()[0], true);
                outputsTable.setColumnEditable(outputsTable.getColumns()[0], true);
                inputsTable.getComponent(1).setEnabled(true);
                outputsTable.getComponent(1).setEnabled(true);
                // The delimiter is a comma for names ending in .csv in any case, otherwise a tab
                // if the line has one, otherwise single whitespace characters; for example, "a  b"
                // splits into a, an empty token and b, and the empty token is dropped below.
                if(fileName.toLowerCase().endsWith(".csv"))
                    tokens = first_line.split(",");
                else
                    if(first_line.indexOf('\t') >= 0)
                        tokens = first_line.split("\\t");
                    else
                        tokens = first_line.split("\\s");

                // create a new list in case some of the names are invalid
                ArrayList newList = new ArrayList();
                // Empty tokens and a lone "#" are discarded, and one pair of surrounding quotes is
                // removed, so "# \"x\" y" yields the names x and y.
                for(int i=0; i<tokens.length; i++)
                {
                    if(tokens[i].trim().length()==0 ||
                        tokens[i].trim().equals("#"))
                        // ignore empty strings and # symbol
                        continue;
                    if(tokens[i].startsWith("\"") && tokens[i].endsWith("\""))
                        // remove quotation marks
                        tokens[i] = tokens[i].substring(1, tokens[i].length()-1);
                    newList.add(tokens[i].trim());
                }

                tokens = new String[newList.size()];
                newList.toArray(tokens);

                // Names that match the full path of a parameter already in the inputs or outputs
                // list are pre-flagged, so a rescan starts from the current selection; each
                // parameter flags only its first matching token.
                boolean[] ia = new boolean[tokens.length];
                boolean[] oa = new boolean[tokens.length];

                Iterator itr = inputs.iterator();
                while (itr.hasNext())
                {
                    AssocParm parm = (AssocParm)itr.next();
                    String ref = parm.getParameterRef().getFullPathName();
                    for(int i=0; i<tokens.length; i++)
                    {
                        if(tokens[i].equals(ref))
                        {
                            ia[i] = true;
                            break;
                        }
                    }
                }
                itr = outputs.iterator();
                while (itr.hasNext())
                {
                    AssocParm parm = (AssocParm)itr.next();
                    String ref = parm.getParameterRef().getFullPathName();
                    for(int i=0; i<tokens.length; i++)
                    {
                        if(tokens[i].equals(ref))
                        {
                            oa[i] = true;
                            break;
                        }
                    }
                }
                if(scanDialog == null)
                {
                    Container cnt = super.getTopLevelAncestor();
                    if(cnt instanceof Dialog)
                        scanDialog =
                            new ScanDatafileDialog((Dialog)cnt);
                    else
                        scanDialog =
                            new ScanDatafileDialog((Frame)cnt);
                }

                scanDialog.setParmNames(tokens, ia, oa);
            }
            // The dialog is centred on every scan but shown only for a plain header; for a batch
            // file, the selections are read without asking the user.
            Utility.centerWindow(scanDialog);
            if(!batchApprox)
                scanDialog.show();

            String[] selIns = scanDialog.getSelectedInputNames();
            String[] selOuts = scanDialog.getSelectedOutputNames();

            // A null from either getter ends the scan before any parameter or list is touched.
            if(selIns == null || selOuts == null)
                return;

            // create new parameters for non-existing referenced parameters
            Collection oldParmList = component.getParameterList();
            ArrayList newParmList = new ArrayList(oldParmList);
            ArrayList tmpInputs = new ArrayList();
            ArrayList tmpOutputs = new ArrayList();

            // Each selected input name is resolved against the component; a name with '.' or '['
            // after its first character that cannot be resolved is reported and skipped, and any
            // other unresolved name leaves ref null so that a new scalar is created for it.
            for(int i=0; i<selIns.length; i++)
            {
                VariableReference ref = null;
                try
                {
                    ref = new VariableReference(component, selIns[i]);
                }
                catch(VarElementNotFoundException veenfe)
                {
                    // aggregates and arrays can't be created, so skip them
                    if(selIns[i].indexOf('.')>0 ||
                        selIns[i].indexOf('[')>0)
                    {
                        JOptionPane.showMessageDialog(
                            this,
                            ResMgr.getMessage(
                                CLASS,
                                503,
                                "Component \"{0}\" does not have parameter " +
                                "\"{1}\", it will not be used by this " +
                                "approximation. \n\nAggregates and arrays " +
                                "cannot be automatically created when " +
                                "scanning a data file, \nthey must be " +
                                "created manually in the main Gateway " +
                                "window. Please, return to the \nmain Gateway " +
                                "and create all required aggregate/array " +
                                "parameters first.",
                                new Object[] {component.getName(),
                                selIns[i]}),
                            ResMgr.getMessage(CLASS, 35907, "Invalid Parameter Name"),
                            JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                }
                if(ref == null)
                {
                    // Missing inputs become Real scalars; the fourth argument is 1 here and 2 in
                    // the output loop, mirroring the modes each table accepts.
                    DtScalarVariable newVar =
                        DtModelManager.createScalarVariable(
                            selIns[i],
                            "com.elranex.datatype.Real",
                            1,
                            1,
                            null,
                            null);
                    newParmList.add(newVar);
                    ref = new VariableReference(newVar);
                }
                else
                {
                    // An existing parameter without a scalar value is taken to be non-scalar and
                    // left out of the approximation.
                    if(ref.getValueObj() == null) {
                        JOptionPane.showMessageDialog(
                            this,
                            ResMgr.getMessage(
                                CLASS,
                                69256,
                                "Component \"{0}\" already has a non-scalar " +
                                "parameter \"{1}\", \nparameter \"{1}\" from " +
                                "data file will not be used",
                                new Object[] {component.getName(),
                                selIns[i]}),
                            ResMgr.getMessage(CLASS, 35907, "Invalid Parameter Name"),
                            JOptionPane.ERROR_MESSAGE);
                        continue;
                    }

                    // An existing parameter is accepted as an input only in mode 1 or 3; any other
                    // mode is reported and the name is skipped.
                    if(ref.getMode() != 1 &&
                        ref.getMode() != 3) {
                        JOptionPane.showMessageDialog(
                            this,
                            ResMgr.getMessage(
                                CLASS,
                                62778,
                                "Component \"{0}\" already has parameter " +
                                "\"{1}\" that is not an Input, \nparameter " +
                                "\"{1}\" from data file will not be used in " +
                                "approximation",
                                new Object[] {component.getName(),
                                selIns[i]}),
                            ResMgr.getMessage(CLASS, 35907, "Invalid Parameter Name"),
                            JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                }
                // Every accepted reference is recorded, including ones already present, because
                // the cleanup below keeps only recorded references; an association is added only
                // when the list lacks it, which avoids duplicates.
                tmpInputs.add(ref);
                if(inputs.getAssocParm(ref) == null)
                    inputs.addAssocParm(DtModelManager.createAssocParm(ref));
            }
            // Output names follow the same steps as inputs, except that existing parameters must
            // be in mode 2 and new scalars are created with 2 as the fourth argument.
            for(int i=0; i<selOuts.length; i++)
            {
                VariableReference ref = null;
                try
                {
                    ref = new VariableReference(component, selOuts[i]);
                }
                catch(VarElementNotFoundException veenfe)
                {
                    // aggregates and arrays can't be created, so skip them
                    if(selOuts[i].indexOf('.')>0 ||
                        selOuts[i].indexOf('[')>0)
                    {
                        JOptionPane.showMessageDialog(
                            this,
                            ResMgr.getMessage(
                                CLASS,
                                44971,
                                "Component \"{0}\" does not have parameter " +
                                "\"{1}\", it will not be used in this " +
                                "approximation. \n\nAggregates and arrays " +
                                "cannot be automatically created when " +
                                "scanning a data file, \nthey must be " +
                                "created manually in the main Gateway " +
                                "window. Please, return to the \nmain Gateway " +
                                "and create all required aggregate/array " +
                                "parameters first.",
                                new Object[] {component.getName(),
                                selOuts[i]}),
                            ResMgr.getMessage(
                                CLASS,
                                35907,
                                "Invalid Parameter Name"),
                                JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                }
                if(ref==null)
                {
                    DtScalarVariable newVar =
                        DtModelManager.createScalarVariable(
                            selOuts[i],
                            "com.elranex.datatype.Real",
                            1,
                            2,
                            null,
                            null);
                    newParmList.add(newVar);
                    ref = new VariableReference(newVar);
                }
                else
                {
                    if(ref.getValueObj() == null) {
                        JOptionPane.showMessageDialog(
                            this,
                            ResMgr.getMessage(
                                CLASS,
                                14307,
                                "Component \"{0}\" already has a non-scalar " +
                                "parameter \"{1}\", parameter \"{1}\" will " +
                                "not be used in approximation",
                                new Object[] {component.getName(),
                                selOuts[i]}),
                            ResMgr.getMessage(CLASS, 35907, "Invalid Parameter Name"),
                            JOptionPane.ERROR_MESSAGE);
                        continue;
                    }

                    if(ref.getMode() != 2) {
                        JOptionPane.showMessageDialog(
                            this,
                            ResMgr.getMessage(
                                CLASS,
                                8436,
                                "Component \"{0}\" already has parameter " +
                                "\"{1}\" that is not an Output, \nparameter " +
                                "\"{1}\" from data file will not be used in " +
                                "approximation",
                                new Object[] {component.getName(),
                                selOuts[i]}),
                            ResMgr.getMessage(CLASS, 35907, "Invalid Parameter Name"),
                            JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                }
                tmpOutputs.add(ref);
                if(outputs.getAssocParm(ref)==null)
                    outputs.addAssocParm(DtModelManager.createAssocParm(ref));
            }

            // clear input list
            Iterator itr = inputs.iterator();
            ArrayList idx = new ArrayList();
            while(itr.hasNext())
            {
                AssocParm ap = (AssocParm)itr.next();
                if(!tmpInputs.contains(ap.getParameterRef()))
                    idx.add(ap);
            }
            for(int i=0; i<idx.size(); i++)
                inputs.removeAssocParm((AssocParm)idx.get(i));
            // clear output list
            itr = outputs.iterator();
            // The same holder is cleared and reused for the outputs pass.
            idx.clear();
            while(itr.hasNext())
            {
                AssocParm ap = (AssocParm)itr.next();
                if(!tmpOutputs.contains(ap.getParameterRef()))
                    idx.add(ap);
            }
            for(int i = 0; i<idx.size(); i++)
                outputs.removeAssocParm((AssocParm)idx.get(i));

            // Both tables now offer the extended variable list and show only the accepted
            // references; the panel is then marked changed and the header counts refreshed.
            inputsTable.setVariableList(newParmList);
            outputsTable.setVariableList(newParmList);
            inputsTable.showVariables(tmpInputs);
            outputsTable.showVariables(tmpOutputs);
            changesMade = true;
            updateTableHeaders();
        }
        catch(Exception e)
        {
            // Any other exception, such as an I/O error, a failed cast or a bad variable, ends the
            // scan with this system error dialog.
            ExceptionHandler.showSystemError(
                this, e, new IString(
                    CLASS,
                    96066,
                    "Failed to scan data file for parameter names"));
        }
        finally
        {
            // The reader may come from a local file or from a handler stream; it is closed on
            // every exit path, and errors from close are ignored.
            if(reader != null)
                try { reader.close(); } catch(IOException ioe) {}
        }
    }

    /**
     * assoc parm table event
     */
    public void assocParmTableEvent(AssocParmTableEvent e) throws IException
    {
        // Events with reason 1 neither notify state listeners nor mark the panel changed, but the
        // header counts are refreshed for every event.
        if(e.getReason() != 1)
        {
            fireApproxPanelStateChangedEvent(new ApproxPanelStateChangedEvent(this));
            super.changesMade = true;
        }
        updateTableHeaders();
    }


    /* (non-Javadoc)
     * @see com.elranex.sdk.approximation.AbstractApproxPanel#setDtApproximation(com.elranex.sdk.model.DtApproximation, com.elranex.sdk.model.AssocList, com.elranex.sdk.model.AssocList)
     */
    public void setDtApproximation(DtApproximation approximation, AssocList inputs,
        AssocList outputs) throws EWizardException
    {
        // The superclass call always runs first; with a null approximation nothing else happens,
        // otherwise the tables are bound to the given lists and offered the component's
        // parameters.
        super.setDtApproximation(approximation, inputs, outputs);
        if(approximation != null)
            try
            {
                inputsTable.setDesignParameters(inputs);
                outputsTable.setDesignParameters(outputs);
                inputsTable.setVariableList(component.getParameterList());
                outputsTable.setVariableList(component.getParameterList());
            }
            catch(IException ie)
            {
                // An IException from the table setup is wrapped so that the caller receives the
                // wizard exception type declared by this method.
                throw new EWizardException(
                    ie,
                    new IString(
                        CLASS,
                        66074,
                        "Could not configure input/output tables"));
            }
    }

    /**
     * Rebuilds the rows shown in each table from the parameter references currently held in the
     * inputs and outputs lists, then refreshes the header counts.
     */
    public void update() throws EWizardException
    {
        try {
            ArrayList tempList = new ArrayList();

            for(Iterator itr = inputs.iterator(); itr.hasNext();)
            {
                AssocParm param = (AssocParm) itr.next();
                tempList.add(param.getParameterRef());
            }
            inputsTable.showVariables(tempList);


            tempList.clear();
            for(Iterator itr = outputs.iterator(); itr.hasNext();)
            {
                AssocParm param = (AssocParm) itr.next();
                tempList.add(param.getParameterRef());
            }
            outputsTable.showVariables(tempList);
            updateTableHeaders();
        }
        catch (IException ie) {
            throw new EWizardException(ie);
        }
    }

    /**
     * For a sampling technique, updateInputOutputLists runs before the superclass applies the
     * changes, and the superclass result is returned unchanged.
     */
    public boolean applyChanges() throws EWizardException {
        if( approxTechnique instanceof SamplingApproximationTechnique ) {
            ((SamplingApproximationTechnique)approxTechnique).updateInputOutputLists();
        }
        return super.applyChanges();
    }
}
