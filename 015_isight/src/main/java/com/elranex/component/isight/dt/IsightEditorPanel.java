/*
 * Carries the editor's state between a component and the screen. The owner sets the component and
 * the description parameter, then calls setDescriptionFilename. That call rebuilds the parameter
 * map and both table models from the description. Only after it do the set and get methods move
 * selections, the run mode, files and options in and out. The parameter map answers the type,
 * style and value queries, so those queries answer only for the description last read.
 */
package com.elranex.component.isight.dt;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.beans.FileChooserDialog;
import com.elranex.common.io.IOUtil;
import com.elranex.component.isight.util.ArrayHelper;
import com.elranex.isight.manager.DynamicDataModelManager;
import com.elranex.isight.manager.local.LocalRepositoryDataModel;
import com.elranex.isight.manager.remote.RemoteModelDataModel;
import com.elranex.isight.parameters.Parameter;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.DataHandler;
import com.elranex.sdk.vars.FileValueType;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * The iSIGHT editor's panel. The Parameters tab holds the description file, the run mode and the
 * description's inputs and outputs, each ticked to be included. The Support Files and Output Files
 * tabs list the File parameters made with the file wizard, and the Options tab the execution
 * options. The description file is read through an iSIGHT connection of its own, which
 * closeConnectionWithMdol closes.
 */
public class IsightEditorPanel extends EPanel {

    /**
     * Passed to ResMgr together with each message's default text.
     */
    private static final transient Class CLASS = IsightEditorPanel.class;
    /** Discrete values are joined by char 127, as the runtime splits them. */
    private static final String DISCRETE_SEPARATOR = "" + (char) 127;

    /**
     * Checked only by the description field's Enter handler; the Browse button reads the file
     * regardless.
     */
    private boolean ignoreEvents = false;
    private DtComponent component;
    /**
     * Must be set before setDescriptionFilename, which reads this parameter's file value and, for
     * a new file, changes it.
     */
    private DtScalarVariable descFileParam;
    /**
     * Set when a description with data is read; closeConnectionWithMdol sets it back to null.
     */
    private DynamicDataModelManager mdolManager;
    /**
     * A temporary copy, made only when the description's data has no file of its own. It is
     * deleted when the connection closes.
     */
    private File mdolCopy;
    /** The description's parameters by their iSIGHT name (array elements as name[i][j]). */
    private HashMap parameters = new HashMap();
    /**
     * Both models are replaced on every description read, so a reference taken to an earlier model
     * stops being the one shown.
     */
    private ParameterTableModel inputsModel = newTableModel(true);
    private ParameterTableModel outputsModel = newTableModel(false);
    /**
     * The wizard's File parameters in list order; showFiles rebuilds the visible lists from them.
     */
    private ArrayList supportFiles = new ArrayList();
    private ArrayList outputFiles = new ArrayList();

    private JTabbedPane tabs = new JTabbedPane();
    private ETextField descFileField = new ETextField(30);
    private EComboBox runModeCombo = new EComboBox();
    private ELabel statusLabel = new ELabel(" ");
    private JTable inputsTable = new JTable();
    private JTable outputsTable = new JTable();
    private DefaultListModel supportListModel = new DefaultListModel();
    private JList supportList = new JList(supportListModel);
    private DefaultListModel outputListModel = new DefaultListModel();
    private JList outputList = new JList(outputListModel);
    private IsightExecOptionPanel execOptionPanel = new IsightExecOptionPanel();

    public IsightEditorPanel() {
        jbInit();
    }

    private void jbInit() {
        setLayout(new BorderLayout());

        EPanel filePanel = new EPanel(new GridBagLayout());
        EButton browseButton = new EButton(ResMgr.getMessage(CLASS, -1, "Browse..."));
        filePanel.add(new ELabel(ResMgr.getMessage(CLASS, -1, "Description File")), new GridBagConstraints(0, 0, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        filePanel.add(descFileField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        filePanel.add(browseButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        filePanel.add(new ELabel(ResMgr.getMessage(CLASS, -1, "Run Mode")), new GridBagConstraints(0, 1, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        filePanel.add(runModeCombo, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        filePanel.add(statusLabel, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        // The combo is editable, so a run mode the description does not list can be typed;
        // getRunMode reads the editor text for this reason.
        runModeCombo.setEditable(true);

        // Choosing a file, or typing its path and pressing Enter, reads it as a new description.
        browseButton.addActionListener(e -> {
            FileChooserDialog chooser = new FileChooserDialog(false);
            chooser.setSelectedFileName(descFileField.getText());
            if (chooser.showOpenDialog(this) == FileChooserDialog.APPROVE_OPTION) {
                String name = chooser.getSelectedFileName();
                // The full chosen path becomes the resource name, and its last part the raw file
                // name.
                setDescriptionFilename(name, new File(name).getName(), true);
            }
        });
        descFileField.addActionListener(e -> {
            if (!ignoreEvents) {
                String name = descFileField.getText().trim();
                setDescriptionFilename(name, new File(name).getName(), true);
            }
        });

        EPanel tablesPanel = new EPanel(new GridLayout(1, 2, 5, 5));
        tablesPanel.add(new JScrollPane(inputsTable));
        tablesPanel.add(new JScrollPane(outputsTable));
        // Attaches the initial empty models and their renderers. This runs again after each read,
        // because the read replaces the models.
        showTableModels();
        EPanel parametersTab = new EPanel(new BorderLayout());
        parametersTab.add(filePanel, BorderLayout.NORTH);
        parametersTab.add(tablesPanel, BorderLayout.CENTER);

        // The order of the tabs matters: changeTab selects Support Files by index 1 and Options by
        // index 3.
        tabs.addTab(ResMgr.getMessage(CLASS, -1, "Parameters"), parametersTab);
        tabs.addTab(ResMgr.getMessage(CLASS, -1, "Support Files"), fileListTab(supportList, supportFiles, 1));
        tabs.addTab(ResMgr.getMessage(CLASS, -1, "Output Files"), fileListTab(outputList, outputFiles, 2));
        tabs.addTab(ResMgr.getMessage(CLASS, -1, "Options"), execOptionPanel);
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * A list of File parameters with Add (the file wizard, mode 1 input or 2 output), Configure
     * (the file editor) and Remove.
     */
    private EPanel fileListTab(final JList list, final ArrayList files, final int mode) {
        EPanel buttons = new EPanel(new FlowLayout(FlowLayout.LEFT));
        EButton add = new EButton(ResMgr.getMessage(CLASS, -1, "Add..."));
        EButton configure = new EButton(ResMgr.getMessage(CLASS, -1, "Configure..."));
        EButton remove = new EButton(ResMgr.getMessage(CLASS, -1, "Remove"));
        add.addActionListener(e -> {
            // The wizard opens on the panel's window: as a dialog when the panel sits in a
            // JDialog, and as a frame otherwise.
            Window owner = SwingUtilities.getWindowAncestor(this);
            DtVariable var = owner instanceof JDialog
                ? FileEditUtil.showFileWizard((JDialog) owner, component, mode)
                : FileEditUtil.showFileWizard((JFrame) owner, component, mode);
            // A cancelled wizard returns null and adds nothing.
            if (var != null) {
                files.add(var);
                showFiles();
            }
        });
        configure.addActionListener(e -> {
            // The list rows follow the files list one for one, as showFiles builds them, so the
            // selected index picks the matching parameter.
            int i = list.getSelectedIndex();
            if (i >= 0) {
                DtVariable var = (DtVariable) files.get(i);
                // The editor changes the value in place, and the list is redrawn to show the
                // handler's new text.
                FileEditUtil.showFileEditor(this, var, (FileValueType) ((DtScalarVariable) var).getValueObj());
                showFiles();
            }
        });
        remove.addActionListener(e -> {
            int i = list.getSelectedIndex();
            if (i >= 0) {
                files.remove(i);
                showFiles();
            }
        });
        buttons.add(add);
        buttons.add(configure);
        buttons.add(remove);
        EPanel tab = new EPanel(new BorderLayout());
        tab.add(new JScrollPane(list), BorderLayout.CENTER);
        tab.add(buttons, BorderLayout.SOUTH);
        return tab;
    }

    /** A table model whose check box column ticks the parameter. */
    private static ParameterTableModel newTableModel(boolean inputs) {
        return new ParameterTableModel(inputs) {
            public void setValueAt(Object value, int row, int column) {
                // Edits to any column but the check box are dropped. fireTableCellUpdated redraws
                // the changed tick.
                if (column == 0) {
                    setParmSelected((String) getObjectAt(row), Boolean.TRUE.equals(value));
                    fireTableCellUpdated(row, column);
                }
            }
        };
    }

    private void showTableModels() {
        inputsTable.setModel(inputsModel);
        outputsTable.setModel(outputsModel);
        inputsTable.setDefaultRenderer(String.class, new ParameterRenderer(inputsModel));
        outputsTable.setDefaultRenderer(String.class, new ParameterRenderer(outputsModel));
        // Narrows the check box column. A JTable rebuilds its columns when given a new model, so
        // this is redone on every call.
        inputsTable.getColumnModel().getColumn(0).setMaxWidth(30);
        outputsTable.getColumnModel().getColumn(0).setMaxWidth(30);
    }

    private void showFiles() {
        // Rebuilds both lists from scratch out of the file parameters.
        supportListModel.clear();
        for (Iterator it = supportFiles.iterator(); it.hasNext();) {
            supportListModel.addElement(fileText((DtScalarVariable) it.next()));
        }
        outputListModel.clear();
        for (Iterator it = outputFiles.iterator(); it.hasNext();) {
            outputListModel.addElement(fileText((DtScalarVariable) it.next()));
        }
    }

    private static String fileText(DtScalarVariable var) {
        FileValueType value = (FileValueType) var.getValueObj();
        String local = value.getLocalFileName();
        // The name, the handler's display text and, when set, the local file name, separated by
        // three spaces. For example: in1, three spaces, the display text, three spaces, then ->
        // data.txt.
        return var.getName() + "   " + value.getHandler().getConfigDisplayString()
            + (local == null ? "" : "   -> " + local);
    }

    public void setIgnoreEvents(boolean ignore) {
        ignoreEvents = ignore;
    }

    public void setComponent(DtComponent component) {
        this.component = component;
    }

    /** "KeepDirSetting" shows the Options tab, "SupportFiles" the Support Files tab. */
    public void changeTab(String tag) {
        if (IsightEditor.KEEPDIR_SETTING.equals(tag)) {
            tabs.setSelectedIndex(3);
        } else if (IsightEditor.SUPPORT_FILES.equals(tag)) {
            tabs.setSelectedIndex(1);
        }
    }

    public void setDescFileParam(DtScalarVariable descFileParam) {
        this.descFileParam = descFileParam;
    }

    public DtScalarVariable getDescFileParam() {
        return descFileParam;
    }

    /**
     * Shows the description file and reads its parameters into the tables. With newFile the
     * description parameter takes the named file and nothing is ticked; without it (opening the
     * editor) the parameter's data is read as it is, and the name only shown. A description that
     * cannot be read leaves the tables empty and says why under the file.
     */
    public void setDescriptionFilename(String resourceName, String rawFileName, boolean newFile) {
        // The previous connection and temporary copy are dropped and the tables emptied first, so
        // a failed read leaves empty tables rather than the old description.
        closeConnectionWithMdol();
        parameters.clear();
        inputsModel = newTableModel(true);
        outputsModel = newTableModel(false);
        statusLabel.setText(" ");
        FileValueType value = (FileValueType) descFileParam.getValueObj();
        try {
            if (newFile) {
                // Only a new file renames the handler; when the editor opens, the stored data is
                // read unchanged.
                value.getHandler().setResourceName(resourceName);
                value.setRawFileName(rawFileName);
            }
            DataHandler handler = value.getHandler();
            String shown = handler.getOriginalFileName();
            // Shows the typed or chosen name if there is one. Otherwise it shows the original file
            // name, then the handler's display text when the handler holds data, and failing those
            // nothing.
            descFileField.setText(resourceName.length() > 0 ? resourceName
                : shown != null ? shown : handler.getFileSize() > 0 ? handler.getConfigDisplayString() : "");
            // A size of zero means there is nothing to read. For a new file the status says so;
            // when the editor opens, the tables simply stay empty.
            if (handler.getFileSize() > 0) {
                // The iSIGHT connection reads a file: the handler's own, or a copy of inline data.
                File file = handler.getFile();
                if (file == null) {
                    mdolCopy = IOUtil.createUniqueLocalTempFile("isight-description", "txt");
                    try (InputStream in = handler.getInputStream()) {
                        // REPLACE_EXISTING lets the copy overwrite the temporary file if it
                        // already exists.
                        Files.copy(in, mdolCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    file = mdolCopy;
                }
                mdolManager = new DynamicDataModelManager();
                LocalRepositoryDataModel repository = new LocalRepositoryDataModel(mdolManager);
                // The repository is given the description's path. The model built on the same
                // manager then supplies the parameters and the run modes.
                repository.setDescriptionFile(file.getAbsolutePath());
                mdolManager.setRepositoryDataModel(repository);
                RemoteModelDataModel model = new RemoteModelDataModel(mdolManager);
                mdolManager.setModelDataModel(model);

                ArrayList list = model.getParameters();
                for (Iterator it = list.iterator(); it.hasNext();) {
                    Parameter p = (Parameter) it.next();
                    // A later parameter with the same name replaces an earlier one in the map.
                    parameters.put(p.getName(), p);
                }
                // Both models receive the whole list, one built for inputs and one for outputs.
                inputsModel.initializeFromArrayList(list);
                outputsModel.initializeFromArrayList(list);
                // The run mode is read before the combo items are replaced, so the stored mode
                // survives a re-read.
                String runMode = getRunMode();
                runModeCombo.removeAllItems();
                runModeCombo.addItems(model.getRunModes());
                // A new file with no run mode yet gets the first listed mode. Otherwise the
                // previous text is put back, even if the new list lacks it, which the editable
                // combo allows.
                runModeCombo.setSelectedItem(newFile && runMode.length() == 0 && runModeCombo.getItemCount() > 0
                    ? runModeCombo.getItemAt(0) : runMode);
            } else if (newFile) {
                statusLabel.setText(ResMgr.getMessage(CLASS, -1, "{0} is empty or does not exist.", resourceName));
            }
        } catch (Exception e) {
            // A null message appears as the text null.
            statusLabel.setText(String.valueOf(e.getMessage()));
        }
        // Runs after success and failure alike, attaching the new models, which may be empty.
        showTableModels();
    }

    /** Drops the connection that read the description file, and its copy of the file. */
    public void closeConnectionWithMdol() {
        mdolManager = null;
        if (mdolCopy != null) {
            mdolCopy.delete();
            // Clearing the field makes a second call do nothing to the file.
            mdolCopy = null;
        }
    }

    public void setRunMode(String runMode) {
        runModeCombo.setSelectedItem(runMode);
    }

    public String getRunMode() {
        // Reads the editor's text instead of the selected item, so a typed mode is returned; a
        // null item gives an empty string.
        Object item = runModeCombo.getEditor().getItem();
        return item == null ? "" : item.toString().trim();
    }

    /** Ticks the listed inputs that are true; a name the description lacks is kept as a row. */
    public void setInputsList(HashMap inputs) {
        setSelection(inputsModel, inputs);
    }

    public void setOutputsList(HashMap outputs) {
        setSelection(outputsModel, outputs);
    }

    /**
     * Call only after setDescriptionFilename: a later read replaces the models and loses any
     * selections made here.
     */
    private static void setSelection(ParameterTableModel model, HashMap selection) {
        for (Iterator it = selection.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String name = (String) e.getKey();
            boolean selected = Boolean.TRUE.equals(e.getValue());
            if (model.getArrayList().contains(name)) {
                model.setParmSelected(name, selected);
            } else {
                model.add(name, selected);
            }
        }
        model.update();
    }

    /** Every input row (an array once, by its name) with whether it is ticked. */
    public HashMap getInputsList() {
        return getSelection(inputsModel);
    }

    public HashMap getOutputsList() {
        return getSelection(outputsModel);
    }

    private static HashMap getSelection(ParameterTableModel model) {
        HashMap selection = new HashMap();
        for (int row = 0; row < model.getRowCount(); row++) {
            String name = (String) model.getObjectAt(row);
            // Unticked rows are included as FALSE, so the caller sees every row.
            selection.put(name, Boolean.valueOf(model.isParmSelected(name)));
        }
        return selection;
    }

    /** The discrete set of each scalar discrete input, its values joined by char 127. */
    public HashMap getLimitsList() {
        HashMap limits = new HashMap();
        for (Iterator it = parameters.values().iterator(); it.hasNext();) {
            Parameter p = (Parameter) it.next();
            if (p.getMode() == Parameter.INPUT && p.isDiscrete() && !ArrayHelper.isArrayVar(p.getName())) {
                // For example, discrete values 1, 2 and 3 give 1, char 127, 2, char 127, 3.
                limits.put(p.getName(), String.join(DISCRETE_SEPARATOR, p.getDiscreteValues()));
            }
        }
        return limits;
    }

    /** The array dimensions of an input, or null for a scalar. */
    public int[] getInputParamStyle(String name) {
        // Only an int[] style counts as array dimensions; any other entry, or no entry, means a
        // scalar.
        Object style = inputsModel.getParameterStyle().get(name);
        return style instanceof int[] ? (int[]) style : null;
    }

    public int[] getOutputParamStyle(String name) {
        Object style = outputsModel.getParameterStyle().get(name);
        return style instanceof int[] ? (int[]) style : null;
    }

    /**
     * The type of the parameter of that iSIGHT name (an array by its first element, name[0][0]): 0
     * Integer, 1 Real, 2 String, 3 discrete; -1 when the description has no such parameter.
     */
    public int getParameterType(String name) {
        // Looks only in the description last read, so before any read, every name gives -1.
        Parameter p = (Parameter) parameters.get(name);
        if (p == null) {
            return -1;
        }
        if (p.isDiscrete()) {
            return 3;
        }
        String type = p.getDataType();
        // Decided by the end of the datatype: com.elranex.datatype.Real gives 1, and a type ending
        // in neither .Integer nor .Real gives 2.
        return type.endsWith(".Integer") ? 0 : type.endsWith(".Real") ? 1 : 2;
    }

    /** The datatype of a discrete parameter (of an array, its first element's). */
    public String getDiscreteParameterType(String name, int[] dims) {
        StringBuilder key = new StringBuilder(name);
        // Appends one [0] per dimension. A name p with dims {2,3} looks up p[0][0]; null or empty
        // dims look up p itself.
        for (int i = 0; dims != null && i < dims.length; i++) {
            key.append("[0]");
        }
        Parameter p = (Parameter) parameters.get(key.toString());
        // A name missing from the description falls back to the String datatype.
        return p == null ? "com.elranex.datatype.String" : p.getDataType();
    }

    /** The start value of the parameter (or element, name[i][j]); "" when there is none. */
    public String getParameterValueAsString(String name) {
        Parameter p = (Parameter) parameters.get(name);
        return p == null || p.getValue() == null ? "" : p.getValue();
    }

    public void setSupportFiles(ArrayList supportFiles) {
        this.supportFiles.clear();
        // Copies the given entries, so later changes to the caller's list do not reach the panel.
        this.supportFiles.addAll(supportFiles);
        showFiles();
    }

    public ArrayList getSupportFileList() {
        // Returns a copy, so edits to it do not change the panel's list.
        return new ArrayList(supportFiles);
    }

    public void setOutputFileList(ArrayList outputFiles) {
        this.outputFiles.clear();
        this.outputFiles.addAll(outputFiles);
        showFiles();
    }

    public Collection getOutputFileList() {
        return new ArrayList(outputFiles);
    }

    public void setRetryTime(String time) {
        execOptionPanel.setRetryTime(time);
    }

    public String getRetryTime() {
        return execOptionPanel.getRetryTime();
    }

    public void setRetryNumber(String number) {
        execOptionPanel.setRetryNumber(number);
    }

    public String getRetryNumber() {
        return execOptionPanel.getRetryNumber();
    }

    public void setTimeUnit(String unit) {
        execOptionPanel.setTimeUnit(unit);
    }

    public String getTimeUnit() {
        return execOptionPanel.getTimeUnit();
    }

    public void setIsightVisible(boolean visible) {
        execOptionPanel.setIsightVisible(visible);
    }

    public boolean isIsightVisible() {
        return execOptionPanel.isIsightVisible();
    }

    public void setIsightOpen(boolean open) {
        execOptionPanel.setIsightOpen(open);
    }

    public boolean isIsightOpen() {
        return execOptionPanel.isIsightOpen();
    }

    public void setReinitialize(boolean reinitialize) {
        execOptionPanel.setReinitialize(reinitialize);
    }

    public boolean isReinitializeRequested() {
        return execOptionPanel.isReinitializeRequested();
    }

    /** Closes the connection and drops the tables, lists and options; the panel is not used again. */
    public void dispose() throws Exception {
        closeConnectionWithMdol();
        execOptionPanel.dispose();
        ((ParameterRenderer) inputsTable.getDefaultRenderer(String.class)).dispose();
        ((ParameterRenderer) outputsTable.getDefaultRenderer(String.class)).dispose();
        // After this, calls that use the map or the file lists, such as getSupportFileList or the
        // parameter queries, throw NullPointerException.
        parameters = null;
        supportFiles = null;
        outputFiles = null;
    }
}
