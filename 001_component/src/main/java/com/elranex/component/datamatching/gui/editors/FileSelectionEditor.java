/*
 * Shows a panel for choosing the file that feeds a data-matching axis, in one of three ways picked
 * by mutually exclusive radio buttons: reuse the file already defined for the X axis, create a new
 * file variable from a file on disk, or pick an existing file-typed parameter from a table. Each
 * button press runs handleSelectionButton, which enables only the input widget that belongs to the
 * chosen mode. getFile turns the chosen mode into a DtScalarVariable, giving it a Java-safe name
 * and, for existing parameters, swapping the parameter in the model's clone component when needed.
 * It then records the result as the model's source variable. getSibling hands that file, with the
 * stored array variable and program, to the next editor. getInitializedEditor rebuilds the panel
 * with a known parameter already selected.
 */
package com.elranex.component.datamatching.gui.editors;

import com.elranex.common.i18n.IString;
import com.elranex.common.utils.JavaVariableUtil;
import com.elranex.component.datamatching.gui.common.Editor;
import com.elranex.component.datamatching.gui.common.SingleParameterTableModel;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.utils.DMParameter;
import com.elranex.desktop.sdk.gui.EsiFileEntry;
import com.elranex.desktop.sdk.gui.EsiParameterTable;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceFilter;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.version.Version;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.table.TableColumn;

/**
 * Editor used to select a file parameter from a list of existing file parameters,
 * use the X axis file, or select a new file from the disk.
 */
public class FileSelectionEditor extends AbstractEditor implements Editor {
    /**
     * Owner key passed to ResMgr and SysLog so that messages and log entries are looked up and
     * attributed under this class.
     */
    private static final transient Class<FileSelectionEditor> CLASS = FileSelectionEditor.class;

    /**
     * The group keeps exactly one of the three buttons selected at a time, and which one is
     * selected decides the branch getFile takes.
     */
    private ButtonGroup selectionButtonGroup = new ButtonGroup();
    private JRadioButton btnUseFileX = new JRadioButton();
    private JRadioButton btnSelectFile = new JRadioButton();
    private JRadioButton btnExistingFile = new JRadioButton();
    
    /**
     * Holds the row picked in fileParameterTable; getFile reads it and getInitializedEditor writes
     * it to preselect a parameter.
     */
    private SingleParameterTableModel tableModel = new SingleParameterTableModel();
    private EsiFileEntry fileEntry = null;
    private EsiParameterTable fileParameterTable = null;

    private final DtComponent component;
    /**
     * The file defined for the X axis; when it is null, init hides the matching button and selects
     * the disk option instead.
     */
    private final DtScalarVariable previousFile;
    /**
     * arrayVariable and program are only set by getInitializedEditor and are only read by
     * getSibling, which passes them on unchanged; otherwise they stay null and empty.
     */
    private DtArrayVariable arrayVariable = null;
    private String program = "";
	/**
	 * getFile uses this model's clone component to remove and add parameters, and its value object
	 * to record the chosen source variable.
	 */
	private DataMatchingModel model;
    
    /**
     * Constructor.
     * 
     * @param component
     * @param previousFile
     * @param model
     * @throws SDKException
     */
    public FileSelectionEditor(DtComponent component, DtScalarVariable previousFile, DataMatchingModel model) throws SDKException {
        this.component = component;
        this.previousFile = previousFile;
        this.model  = model;
        // init reads component and previousFile, so it must run after those fields are assigned.
        init();
    }

    /*
     * (non-Javadoc)
     * @see com.elranex.component.datamatching.gui.common.Editor#getSibling()
     */
    public Editor getSibling() throws SDKException {
        // Calls getFile on every invocation, so any parameter renaming or swapping in the model
        // happens here too.
        return FileParseTypeEditor.getInitializedEditor(component, getFile(), arrayVariable, program);
    }

    
    /**
     * Gets the selected parameter
     * 
     * @return
     * @throws SDKException
     */
    public DtScalarVariable getFile() throws SDKException {
        // Stays null when the table has no selected row; null is then still written to the model
        // at the end.
        DtScalarVariable var = null;
        DataMatchingModel m = model;
        
        if (btnUseFileX.isSelected()) {
            var = previousFile;
        } else if(btnSelectFile.isSelected()) {
            try {
                // The new variable is renamed whenever asJavaName returns a different name, so
                // only Java-safe names leave this branch.
                var = fileEntry.createFileVariable(component);
                if (var != null) {
                    String oldName = var.getName();
                    String name = JavaVariableUtil.asJavaName(oldName);
                    if (!oldName.equals(name)) {
                        var.setName(name);
                    }
                }
            } catch (Exception e) {
                // Any failure, checked or unchecked, reaches the caller wrapped in an
                // SDKException.
                throw new SDKException(e);
            }
        } else if(btnExistingFile.isSelected()) {
            // The cast relies on the table listing only file-typed scalar parameters, as chosen by
            // parameterFilter.
            var = (DtScalarVariable) tableModel.getSelected();
            
            /*
             * If the parameter name is not a valid Java name, replace the parameter with a new file variable
             * that has a valid name and the same value.
             */
            DtScalarVariable fileVariableForSelectedParameter = null;
            DtScalarVariable fileVariableForValidName = null;
            String newFileName = null;
            if (var != null) {
                String fileName = var.getName();
                String newName = JavaVariableUtil.asJavaName(fileName);
                // The replacement path runs only when asJavaName changes the name; a name that is
                // already valid is returned as is.
                if (!fileName.equals(newName)) {
                    try {
                        // The old parameter is removed before its replacement is built; if this
                        // step throws DtModelException, no replacement is made and var stays the
                        // original.
                        if (m.getCloneComp().hasParameter(var.getName())) {
                            m.getCloneComp().removeParameter(var);
                        }
                        
                        try {
                            // create new variable using inline datatype as datahandler
                            fileVariableForValidName = DtModelManager.createScalarVariable(
                                newName, 
                                "com.elranex.datatype.File", 
                                1, 
                                1, 
                                null, 
                                null);
                            
                            // The old parameter's value is copied as a string and reused both as
                            // the new value and as the inline handler's resource name.
                            String oldValueString = var.getReference().getValueObj().getAsString();
                            
                            fileVariableForValidName.getReference().getValueObj().setValue(oldValueString);
                            
                            FileValueType inValue = (FileValueType) fileVariableForValidName.getValueObj();
                            // The local file name keeps the old, non-Java-safe name, while the
                            // variable itself carries the new one.
                            inValue.setLocalFileName(fileName);
                            inValue.setToOption(6);
                            inValue.setDataType("text/plain");
                            inValue.setHandlerType(MetaModelManager.instance().lookupMetaModel(
                                "com.elranex.plugin.DataHandlerInline", Version.LATEST, fileVariableForValidName.getModelManager()));
                            inValue.getHandler().setResourceName(oldValueString);
                            
                            // If a parameter with the new name already exists, it is left in place
                            // and the new variable is not added, but the new variable is still
                            // returned.
                            if (!m.getCloneComp().hasParameter(fileVariableForValidName.getName())) {
                                m.getCloneComp().addParameter(fileVariableForValidName);
                            }
                            
                            var = fileVariableForValidName;
                            
                        } catch (VariableException t) {
                            // On failure, the error is logged and var stays the original
                            // parameter, which was already removed from the clone component above.
                            SysLog.log(
                                3, 
                                t, 
                                ResMgr.getMessage(
                                        CLASS, 
                                        100001, 
                                        "Unable to create file variable with updated name"));
                        }
                        
                        
                    } catch (DtModelException e) {
                        SysLog.log(
                                3, 
                                e, 
                                ResMgr.getMessage(
                                        CLASS, 
                                        100001, 
                                        "Unable to create file variable with updated name"));
                        
                    }
                }
            }
        }
        
        // The model always receives the result of this call, including null when nothing was
        // chosen.
        m.getValObj().setSourceVarForEdit(var);
        
        return var;
    }
    
    /**
     * With the X-axis option selected, both the file entry and the table are disabled.
     */
    private void handleSelectionButton() {
        fileEntry.setEnabled(btnSelectFile.isSelected());
        fileParameterTable.setEnabled(btnExistingFile.isSelected());
    }
    
    private void init() throws SDKException {
        List parameters;
        
        try {
            // If the lookup fails, the table is built from an empty list so that the editor still
            // opens.
            parameters = DMParameter.getSelectableParameters(component, false);
        } catch(SDKException e) {
            parameters = new ArrayList<>();
            SysLog.log(3, e, new IString(CLASS, 2677, ""));
        }

        fileEntry = new EsiFileEntry(1, 1, "text/plain");
        // Makes variables created from disk files get Java-safe names.
        fileEntry.setUseJavaSafeName(true);
        fileParameterTable = new EsiParameterTable(tableModel, parameters, false);
        // Only variables of type com.elranex.datatype.File are listed, as decided by
        // parameterFilter.
        fileParameterTable.setVariableFilter(parameterFilter);
        fileParameterTable.setAllowedVariableChoices(5);
        
        TableColumn c = fileParameterTable.getValueColumn();
        // The value column of the table is made editable.
        fileParameterTable.setColumnEditable(c, true);
        
        btnUseFileX.setText(ResMgr.getMessage(CLASS, 96729, "Use the same file defined for the X axis"));
        btnSelectFile.setText(ResMgr.getMessage(CLASS, 47824, "Select a file from the hard disk"));
        btnExistingFile.setText(ResMgr.getMessage(CLASS, 53623, "Use a previously created file parameter"));
        
        selectionButtonGroup.add(btnUseFileX);
        selectionButtonGroup.add(btnSelectFile);
        selectionButtonGroup.add(btnExistingFile);
        
        btnUseFileX.addActionListener(btnSelectionListener);
        btnSelectFile.addActionListener(btnSelectionListener);
        btnExistingFile.addActionListener(btnSelectionListener);
        
        // There are five rows, each one cell wide. The file entry and the table are indented 25
        // pixels beneath their buttons, and only the table has a vertical weight, so it takes any
        // extra height.
        mainPanel.setLayout(new GridBagLayout());
        mainPanel.add(btnUseFileX, 
                new GridBagConstraints(0, 0, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(btnSelectFile, 
                new GridBagConstraints(0, 1, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(fileEntry, 
                new GridBagConstraints(0, 2, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 25, 0, 0), 0, 0));
        mainPanel.add(btnExistingFile, 
                new GridBagConstraints(0, 3, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(fileParameterTable, 
                new GridBagConstraints(0, 4, 1, 1, 1, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 25, 0, 0), 0, 0));

        // Selecting through the group does not fire action events, so the call to
        // handleSelectionButton below is what syncs the enabled state.
        if(previousFile == null) {
            btnUseFileX.setVisible(false);
            this.selectionButtonGroup.setSelected(btnSelectFile.getModel(), true);
        } else {
            this.selectionButtonGroup.setSelected(btnUseFileX.getModel(), true);
        }

        handleSelectionButton();
    }
    
    /**
     * Instance field initializers run before the constructor body, so this listener and
     * parameterFilter already exist when init uses them.
     */
    private ActionListener btnSelectionListener = new ActionListener() {

        /*
         * (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            handleSelectionButton();
        }
    };

    /**
     * This filter checks for parameters that are file parameters.
     */
    private VariableReferenceFilter parameterFilter = new VariableReferenceFilter() {

        /* (non-Javadoc)
         * @see com.elranex.desktop.sdk.gui.VariableReferenceFilter#isDisplayable(com.elranex.desktop.sdk.gui.VariableContainer)
         */
        public boolean isDisplayable(VariableContainer container) {
            // Rejects every container; the per-reference overload below is what decides which
            // parameters are listed.
            return false;
        }

        /*
         * (non-Javadoc)
         * @see com.elranex.desktop.sdk.gui.VariableReferenceFilter#isDisplayable(com.elranex.sdk.vars.VariableReference, com.elranex.desktop.sdk.gui.VariableContainer, com.elranex.sdk.model.DtComponentPath)
         */
        public boolean isDisplayable(VariableReference varRef, VariableContainer vc, DtComponentPath dp) {
            try {
                // An exact match on the type string; any other type, including a subtype with a
                // different name, is hidden.
                return varRef.getVariable().getType().equals("com.elranex.datatype.File");
            } catch(VariableException e) {
                SysLog.log(
                        3, 
                        e, 
                        new IString(
                                CLASS, 
                                59527, 
                                "Failed to confirm if parameter {0} is a file parameter",
                                varRef.getVariable().getName()));
                
                // A parameter whose type cannot be read is hidden rather than shown.
                return false;
            }
        }
    };


    /**
     * Initializes an instance with a previously selected file parameter.
     * 
     * @param component component containing the selected parameter
     * @param file selected file parameter
     * @param arrayVariable previously selected array parameter
     * @param program previously defined program
     * @param model data matching model
     * @return initialized instance
     * @throws SDKException
     */
    public static FileSelectionEditor getInitializedEditor(DtComponent component, DtScalarVariable file, DtArrayVariable arrayVariable, String program, DataMatchingModel  model) throws SDKException {
        // Passing null as previousFile hides the X-axis option, and the next line overrides init's
        // default disk selection.
        FileSelectionEditor editor = new FileSelectionEditor(component, null, model);
        
        editor.btnExistingFile.setSelected(true);
        editor.tableModel.setSelected(file);
        editor.arrayVariable = arrayVariable;
        editor.program = program;
        
        // setSelected does not fire the button's action listener, so the enabled state is synced
        // by hand.
        editor.handleSelectionButton();

        return editor;
    }
    
}
