/*
 * Provides the Swing editor for an Excel component, where the user opens workbooks and defines
 * actions that map component parameters to or from cell ranges or call workbook macros. Workbooks
 * are loaded on a background thread through addWorkbook, which finds the file (following upstream
 * data flows and asking the user when needed), wraps it in a Workbook and shows its emulator in
 * the mappings tab. Every new mapping or macro call is checked against the component's parameters
 * for structure, mode and cell data type before it joins the shared actions list. The mappings tab
 * and the advanced tab both read that list and are redrawn through updateTables. setFIPERComponent
 * has to be called before any parameter lookup, because nearly every validation path dereferences
 * the component it stores.
 */
package com.elranex.component.excel.gui;

import com.elranex.common.FileExtensionFilter;
import com.elranex.common.Util;
import com.elranex.common.gui.EButton;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.EFrame;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.EToolbarButton;
import com.elranex.common.gui.ui.ElranexLookAndFeel;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.common.mstools.excel.ExcelWorkbook;
import com.elranex.common.mstools.utils.MSOfficeUtil;
import com.elranex.common.mstools.utils.Macro;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtDataFlow;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ComponentParameterUtil;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VarInvalidValueException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableChangeEvent;
import com.elranex.sdk.vars.VariableChangeListener;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Panel that owns all workbook and action state for one component editor. The two tab panels hold
 * a reference back to it and call its public methods to read and change that state.
 */
public class Main extends EPanel implements VariableChangeListener {
    /**
     * Owner class passed to every ResMgr and IString lookup, so localized messages resolve against
     * this class.
     */
    private transient static final Class CLASS = Main.class;

    /**
     * Open workbooks keyed by the workbook variable's name. That name is also the text shown in
     * the combo box or the single-workbook field, and getWorkbook returns it as the lookup key.
     */
    private HashMap workbooks = new HashMap();
    /**
     * Ordered list of ActionIfc entries holding both mappings and macro calls. Mapping indexes
     * used by the tabs count only the mapping entries, not positions in this list.
     */
    private Vector actions = new Vector();

    /**
     * Parameter name to ActionMapping index kept beside the actions list. A later mapping for the
     * same parameter name replaces the earlier entry here, even though both stay in actions.
     */
    private HashMap mappings = new HashMap();
    private DtComponent component = null;
    public static MetaModel metaModel = null;
    /**
     * Variables created or picked during editing that are not yet part of the component. Every
     * parameter lookup passes this list so staged variables resolve like real ones until
     * addNewParameters commits them.
     */
    private Vector parametersAdded = new Vector();
    /**
     * Static, so the last chooser directory is shared by every instance of this panel in the
     * process.
     */
    private static File fileSelectionDir = null;

    private JPanel multipleWorkbooksPanel = new JPanel();
    private JLabel labelWorkbook = new JLabel(ResMgr.getMessage(CLASS, 19399, "Current Workbook:"));
    private EComboBox comboWorkbooks = new EComboBox();
    private EToolbarButton addWorkbookBtn = new EToolbarButton();
    private EToolbarButton removeWorkbookBtn = new EToolbarButton();

    private JPanel singleWorkbookPanel = new JPanel(new GridBagLayout());
    private JLabel singleWorkbookLabel = new JLabel(ResMgr.getMessage(CLASS, 60218, "Workbook:"));
    private JTextField workbookEntry = new JTextField();

    private JTabbedPane tabsOperations = new JTabbedPane();
    private TabMappings tabMappings = new TabMappings(Main.this);
    private TabAdvanced tabAdvanced = new TabAdvanced(Main.this);

    private JCheckBox storeInModelBtn = new JCheckBox();
    private EToolbarButton refreshBtn = new EToolbarButton();

    /**
     * Workbook name to save location, written through setSaveLocation for whichever workbook is
     * current at the time.
     */
    private HashMap saveLocations = new HashMap();
    /**
     * Names of workbooks whose save-as-parameter option is on. setWriteFileParm keeps it in step
     * with each Workbook's own flag.
     */
    private ArrayList writeFileParms = new ArrayList();

    // Map used to track WorkBook name and its extension
    private Map<String, String> extensionMap = new HashMap<String, String>();
    /**
     * Placeholder text shown in the combo and the single-workbook field while no workbook is
     * loaded; it is never a key in workbooks.
     */
    private final static String NO_WORKBOOKS = ResMgr.getMessage(CLASS, 56142, "< No workbook specified >");

    /**
     * Batch flag: while true, addAction and addMapping skip table and emulator refreshes so the
     * caller can refresh once at the end. It must be reset to false afterwards or refreshes stay
     * suppressed.
     */
    public boolean addingMultiple = false;

    /**
     * Chooses which header panel is visible and how getWorkbook finds the current workbook. It
     * also decides whether addWorkbook keeps earlier workbooks.
     */
    private boolean multipleWorkbookMode;

    /**
     * Builds the layout. Row 0 holds the single-workbook panel at column 0, the multi-workbook
     * panel at column 1 and the button panel at column 2, with only one of the first two visible.
     * Row 1 holds the tabs across all three columns. Refresh, store-in-model and remove start
     * disabled; addWorkbook enables them once a workbook is open.
     */
    private void jbInit() throws Exception {
        setLayout(new GridBagLayout());
        refreshBtn.setToolTipText(ResMgr.getMessage(CLASS, 33492, "Reload this workbook to update the contents displayed\nand update current values of mapped parameters"));
        refreshBtn.setIcon(ResMgr.getIcon(CLASS, "refresh.gif"));
        refreshBtn.setEnabled(false);
        refreshBtn.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                Main.this.refreshWorkbook();
            }
        });
        final JPanel panelBtns = new JPanel(new GridBagLayout());
        panelBtns.add(this.refreshBtn, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        panelBtns.add(this.storeInModelBtn, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        this.add(panelBtns, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        this.storeInModelBtn.setToolTipText(ResMgr.getMessage(CLASS, 69442, "This will disconnect this workbook from the original file \nbut allow this model to work on remote machines \nwhere the Excel file does not exist"));
        this.storeInModelBtn.setText(ResMgr.getMessage(CLASS, 17404, "Store workbook in the model"));
        this.storeInModelBtn.setEnabled(false);
        // The checkbox state is copied only to the workbook current at the click. selectWorkbook
        // sets the checkbox back from each workbook's own flag when the selection changes.
        this.storeInModelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                final Workbook curWorkbook = Main.this.getWorkbookObject();
                if (curWorkbook != null) {
                    curWorkbook.setStoreInModel(Main.this.storeInModelBtn.isSelected());
                }
            }
        });
        this.add(this.tabsOperations, new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        this.tabsOperations.add(this.tabMappings, ResMgr.getMessage(CLASS, 65499, "Mappings"));
        this.tabsOperations.add(this.tabAdvanced, ResMgr.getMessage(CLASS, 78827, "Advanced"));
        // The advanced tab starts with no macro names; selectWorkbook later fills it from the
        // chosen workbook.
        this.tabAdvanced.setMacroNames(null);
        this.singleWorkbookPanel.add(this.singleWorkbookLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.singleWorkbookPanel.add(this.workbookEntry, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        this.workbookEntry.setText(Main.NO_WORKBOOKS);
        this.workbookEntry.setBackground(Color.PINK);
        this.workbookEntry.setEditable(false);
        final EButton addButton = new EButton(ResMgr.getMessage(CLASS, 42802, "Browse..."));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                Main.this.openWorkbook();
            }
        });
        this.singleWorkbookPanel.add(addButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        this.add(this.singleWorkbookPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        this.multipleWorkbooksPanel.setLayout(new GridBagLayout());
        this.multipleWorkbooksPanel.add(this.labelWorkbook, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.multipleWorkbooksPanel.add(this.comboWorkbooks, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        this.comboWorkbooks.addItem(Main.NO_WORKBOOKS);
        // JComboBox sends an ItemEvent for both the deselected and the selected item, so
        // selectWorkbook runs twice per change; it only reads the current selection, so both runs
        // give the same result.
        this.comboWorkbooks.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent evt) {
                Main.this.selectWorkbook();
            }
        });
        this.multipleWorkbooksPanel.add(this.addWorkbookBtn, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.addWorkbookBtn.setToolTipText(ResMgr.getMessage(CLASS, 63105, "Add a workbook"));
        this.addWorkbookBtn.setIcon(IconMgr.getIcon(CLASS, "addWorkbook.gif"));
        this.addWorkbookBtn.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                Main.this.openWorkbook();
            }
        });
        this.multipleWorkbooksPanel.add(this.removeWorkbookBtn, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.removeWorkbookBtn.setToolTipText(ResMgr.getMessage(CLASS, 19040, "Remove this workbook and associated actions"));
        this.removeWorkbookBtn.setEnabled(false);
        this.removeWorkbookBtn.setIcon(IconMgr.getIcon(CLASS, "removeWorkbook.gif"));
        this.removeWorkbookBtn.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // showOKCancelMessage returns 0 only for OK. Cancel or closing the dialog gives
                // another value and keeps the workbook.
                if (Main.this.showOKCancelMessage(ResMgr.getMessage(CLASS, 99176, "Removing this workbook will remove actions associated with the workbook")) == 0) {
                    Main.this.removeWorkbook();
                }
            }
        });
        this.add(this.multipleWorkbooksPanel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        this.multipleWorkbooksPanel.setVisible(false);
    }

    /**
     * jbInit errors are reported in a dialog rather than thrown, so construction always returns a
     * panel, possibly only partly built.
     */
    public Main() {
        try {
            jbInit();
        } catch (final Exception ex) {
            ExceptionHandler.showSystemError(this, ex, new IString(Main.CLASS, 93573, "Error creating Excel GUI"));
        }
    }

    /**
     * Lets the user pick a workbook file, records its extension under the file name, and starts a
     * background load. In single-workbook mode any loaded workbook is removed first, after
     * confirmation if actions exist. Cancelling that confirmation returns before the load starts,
     * but the chooser directory is then not saved.
     */
    private void openWorkbook() {
        final JFileChooser fileChooser = getFileChooser();
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            final File file = fileChooser.getSelectedFile();
            IOUtil.setLastOpenDir(file);
            if (file != null && file.isFile()) {

                //get the extension of the file
                final String filePath = file.getAbsolutePath();

                // Extension matching is case sensitive. For "C:/data/Book.XLSX" no suffix matches,
                // null is returned and "xls" is stored instead.
                String workbookExt = this.getWorkBookExtension(filePath);

                if (workbookExt == null) {
                    workbookExt = "xls";
                }

                // Store the fileName and extension to the map
                String fileName = file.getName();
                // The map key is the file name without its final extension, e.g. "model.v2.xlsx"
                // is stored as "model.v2".
                fileName = this.removeExtension(fileName);
                if (fileName != null) {
                    this.extensionMap.put(fileName, workbookExt);
                }

                // In single mode only one workbook may exist, so the old one and its actions must
                // be removed before the new one is added.
                if (!this.isMultipleWorkBookMode() && this.workbooks.size() > 0) {
                    if (this.countActions() > 0) {
                        if (this.showOKCancelMessage(ResMgr.getMessage(CLASS, 25092, "Loading this workbook will remove any existing defined mappings")) != 0) {
                            return;
                        }
                        this.removeWorkbook();
                    } else {
                        this.removeWorkbook();
                    }
                }
                // The load runs on a separate thread one priority step below the calling thread,
                // so the chooser callback returns while the workbook opens.
                final OpenWorkbook thread = new OpenWorkbook(file);
                final Thread t = new Thread(thread);
                t.setPriority(Thread.currentThread().getPriority() - 1);
                t.start();
            }
        }
        // Saved even when the chooser was cancelled, so the next chooser opens where the user last
        // browsed.
        Main.fileSelectionDir = fileChooser.getCurrentDirectory();
    }

    /**
     * Returns the first matching suffix of a fixed list, or null for a null path or an unknown
     * suffix. "xlsx" is tested before "xls", and the other suffixes do not end in "xls", so
     * "a.xlsm" gives "xlsm".
     */
    public String getWorkBookExtension(final String filePath) {
        String extension = null;

        if (filePath == null) {
            return null;
        }

        if (filePath.endsWith("xlsx")) {
            extension = "xlsx";
        } else if (filePath.endsWith("xls")) {
            extension = "xls";

        } else if (filePath.endsWith("xlsm")) {
            extension = "xlsm";
        } else if (filePath.endsWith("xlsb")) {
            extension = "xlsb";
        } else if (filePath.endsWith("xltx")) {
            extension = "xltx";
        } else if (filePath.endsWith("xltm")) {
            extension = "xltm";
        } else if (filePath.endsWith("xlam")) {
            extension = "xlam";
        }
        return extension;
    }

    /**
     * Strips everything from the last dot, e.g. "a.b.xls" gives "a.b". Names without a dot come
     * back unchanged, and null gives null.
     */
    public String removeExtension(final String s) {

        if (s == null) {
            return null;
        }

        final String separator = ".";

        final int i = s.lastIndexOf(separator);

        if (i == -1) {
            return s;
        }

        return s.substring(0, i);
    }

    /**
     * Builds a new chooser each time, limited to MSOfficeUtil.EXCEL_EXT. It starts in the shared
     * directory, which is seeded from IOUtil's last open directory on first use.
     */
    private JFileChooser getFileChooser() {
        final JFileChooser fileChooser = new JFileChooser();
        if (Main.fileSelectionDir == null) {
            Main.fileSelectionDir = IOUtil.getLastOpenDir();
        }
        fileChooser.setCurrentDirectory(Main.fileSelectionDir);
        final FileExtensionFilter filter = new FileExtensionFilter(MSOfficeUtil.EXCEL_EXT);
        filter.setDescription(ResMgr.getMessage(CLASS, 11716, "Excel Workbooks"));
        fileChooser.setFileFilter(filter);
        return fileChooser;
    }

    /**
     * Background task that loads one chosen file. It creates the file parameter, registers it
     * through addWorkbook, applies the save-as-parameter preference and offers to map named cells.
     */
    class OpenWorkbook implements Runnable {
        File workbookFile = null;

        OpenWorkbook(final File workbookFile) {
            this.workbookFile = workbookFile;
        }

        /**
         * The wait cursor is set before the work and the previous cursor is restored in finally,
         * so it is restored even when loading fails or returns early.
         */
        public void run() {
            final Cursor currentCursor = Main.this.getCursor();
            Main.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            try {
                final DtScalarVariable workbookVar = Workbook.createFileParameter(this.workbookFile, Main.this.component);
                // addWorkbook has already shown its own message when it returns null, so the task
                // just stops.
                if (Main.this.addWorkbook(workbookVar) == null) {
                    return;
                }
                // Reads the static metaModel set in setFIPERComponent, so the component must have
                // been set before a workbook is opened.
                final boolean addedAsParm = Main.metaModel.getPreferences().getPreference("Save workbook as parameter").getAsBoolean();
                Main.this.setWriteFileParm(addedAsParm);
                Main.this.tabAdvanced.setWriteFileParm(addedAsParm);
                final Workbook workbook = (Workbook) Main.this.workbooks.get(workbookVar.getName());
                // Option 0 is "Yes". Closing the dialog returns -1, which skips the named-cell
                // dialog.
                if (workbook != null && workbook.getNamedCells().size() > 0) {
                    final Object[] options = {ResMgr.getMessage(Main.CLASS, 85014, "Yes"), ResMgr.getMessage(Main.CLASS, 50958, "No")};
                    final String message = ResMgr.getMessage(Main.CLASS, 45217, "This workbook contains named cells/ranges.  Would you like to.\nautomatically add them as Parameters?\n");
                    final int n = JOptionPane.showOptionDialog(Main.this, message, ResMgr.getMessage(Main.CLASS, 38148, "Named Cells Found"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                    if (n == 0) {
                        Main.this.tabMappings.showNamedCellMappingGUI();
                    }
                }
            } catch (final Exception e) {
                ExceptionHandler.showSystemError(Main.this, e, new IString(Main.CLASS, 25859, "Unable to load workbook"));
            } finally {
                Main.this.setCursor(currentCursor);
            }
        }
    }

    /**
     * Registers the workbook described by a file variable and returns the new Workbook, or null
     * after telling the user why it could not be opened. It finds a file handler, resolves and
     * checks the file path, offering the model directory or a chooser when the file is missing. It
     * then creates the Workbook, stores it under the variable's name and shows its emulator. On an
     * exception, actions already recorded for that name are removed.
     */
    public Workbook addWorkbook(DtScalarVariable workbookVar) {
        String workbook = null;
        String resourceName = null;
        Workbook myWorkbook = null;
        try {
            workbook = workbookVar.getName();
            // A name that is already open is refused with an error and null is returned; the
            // existing Workbook is left as it is.
            if (!this.workbooks.containsKey(workbook)) {
                FileValueType fvt = (FileValueType) workbookVar.getValueObj();
                MetaModel handlerType = fvt.getHandlerType();

                // With no handler on this variable and a parent component above its own, the loop
                // follows incoming data flows upstream. Each step moves to the variable feeding
                // the current one and stops at the first one with a handler or where nothing feeds
                // in. From then on workbookVar may be that upstream variable, which is what gets
                // wrapped and listened to.
                if (handlerType == null && workbookVar.getParentComponent().getParentComponent() != null) {
                    // check upstream for a dataflow parameter that may tell us
                    // where the file is; the workbook then uses that parameter
                    while (workbookVar != null) {
                        DtComponent excelComp = workbookVar.getParentComponent();

                        DtComponent superComp = excelComp.getParentComponent();
                        // Data flows into the component that owns the current variable are read
                        // from that component's parent, so each loop step works one level up from
                        // the variable it starts from.
                        Iterator iterator = superComp.getToDataFlowList(excelComp).iterator();
                        DtScalarVariable endVariable = null;
                        while (iterator.hasNext()) {
                            DtDataFlow flow = (DtDataFlow) iterator.next();
                            if (flow.getTo() == workbookVar) {
                                endVariable = (DtScalarVariable) flow.getFrom();
                                break;
                            }
                        }

                        if (endVariable == null) {
                            break;
                        }
                        workbookVar = endVariable;
                        fvt = (FileValueType) workbookVar.getValueObj();
                        handlerType = fvt.getHandlerType();

                        if (handlerType != null) {
                            break;
                        }
                    }
                }

                // if we still cant find the media type - then we are out of luck
                if (handlerType == null) {
                    // Reached when neither this variable nor any upstream source has a handler;
                    // nothing is registered and null is returned.
                    JOptionPane.showMessageDialog(new EFrame(), ResMgr.getMessage(Main.CLASS, 28943, "The Excel workbook could not be found"),
                            ResMgr.getMessage(Main.CLASS, 5526, "Missing Excel File"), JOptionPane.ERROR_MESSAGE);
                    return null;
                }

                // Only file-handler resources get path resolution and existence checks; other
                // handler types go straight to creating the Workbook.
                if (handlerType.getName().equals("com.elranex.plugin.DataHandlerFile")) {
                    resourceName = fvt.getHandler().getResourceName();

                    // resolve any Elranex or Symbolic variables in the name
                    if (this.component != null) {
                        // FileUtil.currentComponent is static shared state. It is pointed at this
                        // component only while symbolics are substituted, then restored in finally
                        // so other users of FileUtil see their own value again.
                        final DtComponent oldCurrentComponent = FileUtil.currentComponent;
                        FileUtil.currentComponent = this.component;
                        try {
                            final File modelDir = this.component.getModelManager().getModelDirectory();
                            try {
                                // A failure to substitute the root directory is ignored and
                                // symbolic substitution still runs on the unchanged name.
                                resourceName = FileUtil.substituteRootDirectory(resourceName, null, modelDir);
                            } catch (Exception e) {
                            }
                            resourceName = FileUtil.substituteSymbolics(resourceName, this.component.getParameterList(), true);
                        } finally {
                            FileUtil.currentComponent = oldCurrentComponent;
                        }
                    }

                    // check to see if the file exists
                    File file = new File(resourceName);
                    // When the resolved path does not exist, a file with the same name in the
                    // model directory is tried next; only if that also fails is the user asked to
                    // browse.
                    if (!file.exists()) {
                        // try the model directory
                        File modelDir = null;
                        try {
                            modelDir = this.component.getModelManager().getModelDirectory();
                            if (modelDir != null) {
                                file = new File(modelDir, file.getName());
                            }
                        } catch (Exception e) {
                        }

                        // Answering Yes rewrites the handler's resource name to the
                        // model-directory copy, so later loads use that path directly.
                        if (modelDir != null && file.exists()) {
                            if (JOptionPane.showConfirmDialog(new EFrame(), ResMgr.getMessage(Main.CLASS, 64393, "The Excel file {0} was not found\n" + "but a file with that same name was found in the model directory.\n" + "Would you like to load it from this location?", resourceName), ResMgr.getMessage(Main.CLASS, 5526, "Missing Excel File"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                                fvt.getHandler().setResourceName(file.getAbsolutePath());
                            }
                        } else {
                            // the file was not found anywhere - let the user locate it
                            if (JOptionPane.showConfirmDialog(new EFrame(), ResMgr.getMessage(Main.CLASS, 38417, "The Excel file {0} was not found.\nWould you like to find it and specify a new location?", resourceName), ResMgr.getMessage(Main.CLASS, 5526, "Missing Excel File"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                                return null;
                            }

                            // Declining either prompt, or cancelling the chooser, returns null
                            // with nothing registered.
                            final JFileChooser fileChooser = this.getFileChooser();
                            if (fileChooser.showOpenDialog(new EFrame()) != JFileChooser.APPROVE_OPTION) {
                                return null;
                            }

                            file = fileChooser.getSelectedFile();
                            IOUtil.setLastOpenDir(file);
                            Main.fileSelectionDir = fileChooser.getCurrentDirectory();

                            fvt.getHandler().setResourceName(file.getAbsolutePath());
                        }
                    }
                }

                // In single mode the map is cleared only after the new Workbook is built, so a
                // failed load leaves the previous entry in place.
                myWorkbook = new Workbook(workbookVar, true, this);
                if (!this.multipleWorkbookMode) {
                    this.workbooks.clear();
                }
                this.workbooks.put(workbook, myWorkbook);
                // The mappings tab listens to the emulator; refreshWorkbook sets this again after
                // reloading.
                myWorkbook.setExcelEmulatorListener(this.tabMappings);
                // In multi mode the combo is rebuilt and selected, which runs selectWorkbook
                // through the item listener. In single mode setWorkbook calls selectWorkbook
                // directly, since the field has no listener.
                if (this.multipleWorkbookMode) {
                    this.updateComboWorkbookList();
                    this.comboWorkbooks.setSelectedItem(workbook);
                } else {
                    this.workbookEntry.setText(workbook);
                    this.workbookEntry.setBackground(null);
                    this.setWorkbook(workbook);
                }
                this.tabMappings.showEmulator(myWorkbook.getExcelEmulator());
                this.tabMappings.setButtonsEnabled(true);
                workbookVar.addVariableChangeListener(this);
            } else {
                this.showError(ResMgr.getMessage(Main.CLASS, 30986, "A workbook with the name {0} is already open", workbookVar.getName()));
            }
        } catch (final Exception e2) {
            String message = e2.getMessage();
            // A message containing the localized "properly installed" text at a position above 0
            // ends the load with null and no further dialog. The match is on translated text, so
            // it depends on the active locale.
            if (message != null && message.indexOf(ResMgr.getMessage(Main.CLASS, 62580, "properly installed")) > 0) {
                return null;
            }
            String usrMsg = null;
            SysLog.log(3, e2, new IString(Main.CLASS, 64345, "Excel Component Error: Workbook could not be opened."));
            final String defaultMsg = ResMgr.getMessage(Main.CLASS, 98266, "Make sure that the file is an appropriate format and has Read permissions.");
            usrMsg = defaultMsg;
            // The "user-mapped section open" text in the exception message selects a message
            // telling the user to close the file in Excel.
            if (message != null && message.indexOf(ResMgr.getMessage(Main.CLASS, -1, "user-mapped section open")) > 0) {
                usrMsg = ResMgr.getMessage(Main.CLASS, 59947, "The file is already in use by Excel and must be closed");
            }
            // For TooLongExcelFilePathException the exception's own message is shown; every other
            // exception gets the generic text, naming resourceName when the file handler path was
            // reached.
            if (!(((Object) e2) instanceof ExcelWorkbook.TooLongExcelFilePathException)) {
                message = ResMgr.getMessage(Main.CLASS, 36742, "Workbook could not be opened.\n{0}\n(See Gateway log file for details)", usrMsg);
                if (resourceName != null) {
                    message = ResMgr.getMessage(Main.CLASS, 7037, "Workbook {0} could not be opened.\n{1}\n(See Gateway log file for details)", new Object[]{resourceName, usrMsg});
                }
            }
            final EFrame frame = new EFrame();
            JOptionPane.showMessageDialog(frame, message, ResMgr.getMessage(Main.CLASS, 92755, "Error"), JOptionPane.ERROR_MESSAGE);
            frame.dispose();
            // Actions already defined for this workbook name are dropped, since a workbook that
            // failed to open cannot back them.
            this.removeActions(workbook);
            return null;
        }
        // Reached after a successful registration or an "already open" refusal; in both cases at
        // least one workbook exists, so the per-workbook buttons are enabled.
        if (this.workbooks.size() > 0) {
            this.removeWorkbookBtn.setEnabled(true);
            this.refreshBtn.setEnabled(true);
            this.storeInModelBtn.setEnabled(true);
        }
        return myWorkbook;
    }

    /**
     * Current workbook name: the combo selection in multi mode, else the read-only field text.
     * This may be the NO_WORKBOOKS placeholder, which matches no key.
     */
    public String getWorkbook() {
        if (this.multipleWorkbookMode) {
            return (String) this.comboWorkbooks.getSelectedItem();
        }
        return this.workbookEntry.getText();
    }

    /**
     * Null when no workbook is current, because the placeholder is never a key.
     */
    public Workbook getWorkbookObject() {
        return (Workbook) this.workbooks.get(this.getWorkbook());
    }

    public HashMap getWorkbookObjects() {
        return this.workbooks;
    }

    /**
     * Returns null for a name that is not open, without the error dialog other paths show.
     */
    public Workbook getWorkbookObject(final String workbook) {
        if (this.workbooks.containsKey(workbook)) {
            return (Workbook) this.workbooks.get(workbook);
        }
        return null;
    }

    /**
     * Assumes a current workbook exists; with none, getWorkbookObject returns null and the call
     * fails.
     */
    public Macro getWorkbookMacro(final String macroName) {
        return this.getWorkbookObject().getMacro(macroName);
    }

    /**
     * In multi mode, selecting a different combo item fires the item listener, which calls
     * selectWorkbook. If the item is already selected, or in single mode, selectWorkbook is called
     * directly, so the view refreshes in either case.
     */
    public void setWorkbook(final String workbook) {
        if (this.isMultipleWorkBookMode() && !((String) this.comboWorkbooks.getSelectedItem()).equals(workbook)) {
            this.comboWorkbooks.setSelectedItem(workbook);
        } else {
            this.selectWorkbook();
        }
    }

    /**
     * Pushes the current workbook's state into the UI: emulator, macro list or macro warning,
     * store-in-model flag, save location, and the advanced options for saving, closing, reuse,
     * truncation and smart update. It does nothing for the placeholder or for an unknown name.
     */
    private void selectWorkbook() {
        final String workbook = this.getWorkbook();
        this.comboWorkbooks.setToolTipText(null);
        if (workbook != null && this.workbooks.containsKey(workbook)) {
            final Workbook workbookObj = (Workbook) this.workbooks.get(workbook);
            this.tabMappings.showEmulator(workbookObj.getExcelEmulator());
            // A macro error message replaces the macro list with a warning, so macros are offered
            // only when the emulator reported no error.
            final String errMsg = workbookObj.getExcelEmulator().getMacroErrorMessage();
            if (errMsg != null) {
                this.tabAdvanced.showMacroWarning(errMsg);
            } else {
                this.tabAdvanced.setMacroNames(workbookObj.getMacroNames());
            }
            this.storeInModelBtn.setSelected(workbookObj.getStoreInModel());
            if (this.saveLocations.containsKey(workbook)) {
                this.tabAdvanced.setSaveLocation((String) this.saveLocations.get(workbook));
            } else {
                this.tabAdvanced.setSaveLocation(null);
            }
            this.tabAdvanced.setWriteFileParm(workbookObj.getSaveWorkbookOption());
            this.tabAdvanced.setWorkbookCloseOption(workbookObj.getCloseOption());
            this.tabAdvanced.setAllowReuse(workbookObj.getAllowReuse());
            this.tabAdvanced.setTruncateSheets(workbookObj.getTruncateSheets());
            this.tabAdvanced.setSmartUpdate(workbookObj.getSmartUpdate());
            // Any failure while reading the handler's resource name only leaves the tooltips
            // cleared or unchanged.
            try {
                final FileValueType fvt = (FileValueType) workbookObj.getWorkbookVar().getValueObj();
                final String resourceName = fvt.getHandler().getResourceName();
                this.comboWorkbooks.setToolTipText(resourceName);
                this.workbookEntry.setToolTipText(resourceName);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Removes the current workbook with its actions, save settings and listener. It assumes one is
     * current, because workbookObj is dereferenced without a null check.
     */
    private void removeWorkbook() {
        final String workbook = this.getWorkbook();
        final Workbook workbookObj = (Workbook) this.workbooks.get(workbook);
        // Both calls work on getWorkbook(), so they must run before the workbook leaves the map
        // and the combo is rebuilt, while the name still points at the workbook being removed.
        this.setWriteFileParm(false);
        this.setSaveLocation(null);
        final ScalarVariable workbookVar = workbookObj.getWorkbookVar();
        try {
            workbookVar.removeVariableChangeListener(this);
        } catch (Exception e) {
        }
        // The extension entry is removed under the workbook name, while openWorkbook stores it
        // under the file name without its extension.
        this.workbooks.remove(workbook);
        this.removeActions(workbook);
        this.extensionMap.remove(workbook);
        this.updateComboWorkbookList();
        // With nothing left the panel returns to its empty state. Otherwise the first remaining
        // name is selected, which refreshes the tabs through the item listener.
        if (this.workbooks.size() == 0) {
            this.removeWorkbookBtn.setEnabled(false);
            this.refreshBtn.setEnabled(false);
            this.storeInModelBtn.setEnabled(false);
            this.tabMappings.showEmulator(null);
            this.tabAdvanced.setMacroNames(null);
            this.tabMappings.setButtonsEnabled(false);
        } else {
            this.comboWorkbooks.setSelectedIndex(0);
        }
    }

    /**
     * Reloads the current workbook's emulator, then opens the workbook and pushes every mapping of
     * that workbook back through ActionMapping.mapScalar or mapArray, updating the mapped
     * parameters' current values. Any exception gives the single "unable to refresh" message.
     */
    private void refreshWorkbook() {
        final String workbook = this.getWorkbook();
        final Workbook workbookObj = (Workbook) this.workbooks.get(workbook);
        try {
            workbookObj.refreshExcelEmulator();
            workbookObj.setExcelEmulatorListener(this.tabMappings);
            this.tabMappings.showEmulator(workbookObj.getExcelEmulator());
            // A null workbook skips the value update but keeps the reloaded emulator.
            final ExcelWorkbook wb = workbookObj.getExcelEmulator().openExcelWorkbook(false);
            if (wb != null) {
                try {
                    final ArrayList<ActionMapping> mappings = (ArrayList<ActionMapping>) this.getMappings();
                    for (final ActionMapping currMapping : mappings) {
                        // Mappings for other workbooks are skipped, as are those whose parameter
                        // cannot be resolved and those of File type.
                        if (!workbook.equals(currMapping.getWorkbook())) {
                            continue;
                        }
                        DtVariable fiperParm = null;
                        try {
                            fiperParm = this.getFIPERParameterFromName(currMapping.getParameter());
                        } catch (Exception e) {
                            continue;
                        }
                        if (fiperParm == null || fiperParm.getType().equals("com.elranex.datatype.File")) {
                            continue;
                        }
                        // Array indexes written in the parameter name are passed on, so a mapping
                        // for one element or one slice updates only that part.
                        final int[] idx = VariableUtil.getArrayIndexesFromName(currMapping.getParameter());
                        // Structure 1 is handled as a scalar and 2 as an array, matching the
                        // casts; parameters of any other structure are skipped.
                        if (fiperParm.getStructure() == 1) {
                            ActionMapping.mapScalar((DtScalarVariable) fiperParm, idx, wb, currMapping.getSheet(), currMapping.getRange(), 2, null);
                        } else {
                            if (fiperParm.getStructure() != 2) {
                                continue;
                            }
                            ActionMapping.mapArray((DtArrayVariable) fiperParm, idx, wb, currMapping.getSheet(), currMapping.getRange(), 2, currMapping.getRangeDimensionOrder(), null);
                        }
                    }
                } finally {
                    // The workbook is closed in finally, so a failing mapping does not leave it
                    // open in the emulator.
                    workbookObj.getExcelEmulator().closeExcelWorkbook();
                }
            }
        } catch (final Exception e2) {
            this.showError(ResMgr.getMessage(Main.CLASS, 4709, "Unable to refresh this workbook.\nThe file it is associated with may no longer be accessible"));
        }
    }

    /**
     * Switches the visible header panel only; workbooks already loaded are kept.
     */
    public void setMultipleWorkBookMode(final boolean multipleWorkbookMode) {
        this.multipleWorkbookMode = multipleWorkbookMode;
        this.multipleWorkbooksPanel.setVisible(multipleWorkbookMode);
        this.singleWorkbookPanel.setVisible(!multipleWorkbookMode);
    }

    public boolean isMultipleWorkBookMode() {
        return this.multipleWorkbookMode;
    }

    /**
     * Returns true when the mapping's parameter still exists on the component. Otherwise it builds
     * a "will be removed" message, phrased "to" for action 1 and "from" otherwise, and returns
     * false. With displayError false the message is added to errors, which must then be non-null.
     * An exception also gives false, after a system error dialog.
     */
    public boolean doMappingParametersExist(final ActionMapping action, final boolean displayError, final Collection<String> errors) {
        try {
            if (ComponentParameterUtil.isDtParameter(action.getParameter(), this.component)) {
                return true;
            }
            String errorMsg = "";
            if (action.getAction() == 1) {
                errorMsg = ResMgr.getMessage(Main.CLASS, 2289, "The parameter ({3}) mapped to {0}!{1} ({2}) no longer exists - the mapping will be removed", new Object[]{action.getWorkbook(), action.getSheet(), action.getRange(), action.getParameter()});
            } else {
                errorMsg = ResMgr.getMessage(Main.CLASS, 52244, "The parameter ({3}) mapped from {0}!{1} ({2}) no longer exists - the mapping will be removed", new Object[]{action.getWorkbook(), action.getSheet(), action.getRange(), action.getParameter()});
            }
            if (displayError) {
                this.showError(errorMsg);
            } else {
                errors.add(errorMsg);
            }
            return false;
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 83722, "Error checking mapping parameters"));
        }
        return false;
    }

    /**
     * Checks the macro's return parameter, when one is named, and then each parameter-type
     * argument, stopping at the first missing one. Like doMappingParametersExist, the message goes
     * to a dialog or to errors, and any failure returns false.
     */
    public boolean doMacroParametersExist(final ActionMacro action, final boolean displayError, final Collection<String> errors) {
        try {
            String errorMsg = "";
            final String paramStr = action.getParameterReturnTo();
            // A blank return target means the macro's result is not stored, so only a non-blank
            // name is checked.
            if (!paramStr.trim().equals("") && !ComponentParameterUtil.isDtParameter(paramStr, this.component)) {
                errorMsg = ResMgr.getMessage(Main.CLASS, 84198, "The parameter specified for the return value of the macro {0}!{1} no longer exists - the macro call will be removed", new Object[]{action.getWorkbook(), action.getMacro()});
                if (displayError) {
                    this.showError(errorMsg);
                } else {
                    errors.add(errorMsg);
                }
                return false;
            }
            final Argument[] args = action.getArguments();
            errorMsg = "";
            for (int i = 0; i < args.length; ++i) {
                if (args[i].isParameter()) {
                    if (!ComponentParameterUtil.isDtParameter(args[i].getValue(), this.component)) {
                        errorMsg = ResMgr.getMessage(Main.CLASS, 4348, "A parameter argument of the macro {0}!{1} no longer exists - the macro call will be removed", new Object[]{action.getWorkbook(), action.getMacro()});
                        if (displayError) {
                            this.showError(errorMsg);
                            return false;
                        }
                        errors.add(errorMsg);
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 53211, "Error checking macro parameters"));
        }
        return false;
    }

    /**
     * These four methods pass straight through to the advanced tab, which keeps these options.
     */
    public boolean isExecuteVisible() {
        return this.tabAdvanced.isExecuteVisible();
    }

    public void setUseDedicatedExcel(final boolean value) {
        this.tabAdvanced.setUseDedicatedExcel(value);
    }

    public boolean getUseDedicatedExcel() {
        return this.tabAdvanced.getUseDedicatedExcel();
    }

    public void setExecuteVisible(final boolean visible) {
        this.tabAdvanced.setExecuteVisible(visible);
    }

    /**
     * Replaces the list object itself, not its contents, so callers holding the old Vector no
     * longer see changes; the tables are redrawn at once.
     */
    public void setActions(final Vector actions) {
        this.actions = actions;
        this.updateTables();
    }

    public Vector getActions() {
        return this.actions;
    }

    /**
     * Action.insertAction chooses where the action goes in the list and returns an int result. The
     * tables refresh immediately unless a batch has set addingMultiple.
     */
    public int addAction(final ActionIfc action) {
        final int retval = Action.insertAction(action, this.actions);
        if (!this.addingMultiple) {
            this.updateTables();
        }
        return retval;
    }

    /**
     * Validates a macro call before adding it: a non-blank return parameter and every parameter
     * argument must resolve, be scalar and pass the mode check. Each failure shows an error and
     * returns false, and only a fully valid macro is added.
     */
    public boolean addMacro(final ActionMacro action) {
        try {
            final DtComponent parent = this.component.getParentComponent();

            //Check to make sure the return value is valid
            if (!action.getParameterReturnTo().trim().equals("")) {
                final DtVariable returnParm = ComponentParameterUtil.getDtParameter(action.getParameterReturnTo(), this.component, this.parametersAdded, this.component.getParentComponent());
                int mode = returnParm.getMode();
                final DtComponent returnParent = returnParm.getParentComponent();
                // A parameter of this component, of its parent, or with no parent keeps its mode.
                // One owned by another component has its mode reversed, since it is seen from the
                // other side of the connection.
                if (returnParent == null || returnParent == this.component || returnParent == parent) {
                } else {
                    // The returning parameter is sending info - therefore, it is as if it is an input (as Isight thinks about parameters)
                    mode = VariableUtil.reverseMode(mode);
                }
                // Structure is checked before mode, so a non-scalar return parameter is reported
                // as a structure error even when its mode is also invalid.
                if (!this.isMacroStructureValid(returnParm)) {
                    return false;
                }
                if (!this.isMacroModeValid(returnParm, mode, false)) {
                    return false;
                }
            }

            //Check to make sure all of the parameter arguments are valid
            final Argument[] args = action.getArguments();
            for (int i = 0; i < args.length; ++i) {
                if (args[i].isParameter()) {
                    // Arguments are checked in order and the first failure stops the loop. The
                    // message numbers arguments from 1, e.g. the third argument is reported as
                    // "argument 3".
                    final DtVariable curVariable = ComponentParameterUtil.getDtParameter(args[i].getValue(), this.component, this.parametersAdded, this.component.getParentComponent());
                    if (curVariable == null) {
                        this.showError(ResMgr.getMessage(Main.CLASS, 20755, "The parameter specified for argument {0} ('{1}') does not exist", new Object[]{Integer.toString(i + 1), args[i].getValue()}));
                        return false;
                    }
                    int mode = curVariable.getMode();
                    final DtComponent curParent = curVariable.getParentComponent();
                    if (curParent == this.component || curParent == parent) {
                    } else {
                        // A parameter of another component is seen from the other side, so its mode is reversed
                        mode = VariableUtil.reverseMode(mode);
                    }
                    if (!this.isMacroStructureValid(curVariable)) {
                        return false;
                    }
                    if (!this.isMacroModeValid(curVariable, mode, true)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 65590, "Error adding macro"));
            return false;
        }
        this.addAction(action);
        return true;
    }

    /**
     * Indexes outside 0..size-1 are ignored. The index is a position in the full actions list, not
     * a mapping index.
     */
    public void removeAction(final int index) {
        if (index < 0 || index >= this.actions.size()) {
            return;
        }
        this.actions.removeElementAt(index);
        this.updateTables();
    }

    /**
     * Drops every mapping and macro tied to the named workbook, and the mapping entries in the
     * parameter index. The counter moves on only when nothing was removed, because removal shifts
     * the next element into the same slot.
     */
    private void removeActions(final String workbook) {
        if (workbook == null) {
            return;
        }
        int i = 0;
        while (i < this.actions.size()) {
            // Any action that is not a mapping is treated as an ActionMacro here.
            if (((ActionIfc) this.actions.elementAt(i)).isMapping()) {
                final ActionMapping mapping = (ActionMapping) this.actions.elementAt(i);
                if (mapping.getWorkbook().equals(workbook)) {
                    this.actions.removeElementAt(i);
                    final String parmName = mapping.getParameter();
                    this.mappings.remove(parmName);
                } else {
                    ++i;
                }
            } else if (((ActionMacro) this.actions.elementAt(i)).getWorkbook().equals(workbook)) {
                this.actions.removeElementAt(i);
            } else {
                ++i;
            }
        }
        this.updateTables();
    }

    /**
     * Counts mappings and macros together; openWorkbook uses it to decide whether replacing the
     * workbook needs a confirmation.
     */
    public int countActions() {
        return this.actions.size();
    }

    /**
     * Turns a name/value region of the current workbook into mappings, one per non-blank name. An
     * existing parameter with the name gets an ordinary validated mapping. Otherwise a new scalar
     * is staged from the cell value and mapped directly, without the checks addMapping runs.
     * Returns false only when the region has no values or has the wrong shape.
     */
    public boolean addNVMapping(final int action, final String sheet, final String range) {
        final String workbook = this.getWorkbook();
        final String[][] values = this.getCellValues(workbook, sheet, range);
        ActionMapping mapping = null;
        if (values.length > 0) {
            // a 2x2 region with numbers in the second column is read as name/value rows
            int valuesFrom = 1;
            // Layout choice. With two rows that are two cells wide and numeric second-column
            // cells, as in {{"a","1"},{"b","2"}}, each row is a name/value pair. Any other two-row
            // region, e.g. {{"x","y","z"},{"1","2","3"}}, is read as names over values with one
            // pair per column, giving three pairs here.
            if (values.length == 2) {
                if (values[0].length == 2 && Util.isNumber(values[0][1]) && Util.isNumber(values[1][1])) {
                    valuesFrom = 2;
                }
            }
            int steps = 0;
            int curStep = 0;
            String startStep = null;
            String[] ranges = null;
            if (values.length == 2 && valuesFrom == 1) {
                steps = values[0].length;
                ranges = ActionMapping.getExcelNVRangeNames(range, values[0].length, true);
                valuesFrom = 1;
            } else {
                // Regions taller than two rows must be exactly two cells wide, names in the first
                // column and values in the second. A region of 3 rows by 3 columns is refused
                // here.
                if (values[0].length != 2) {
                    this.showError(new IString(Main.CLASS, 96943, "The name-value region must be either 2 cells in width or 2 cells in height").toString());
                    return false;
                }
                ranges = ActionMapping.getExcelNVRangeNames(range, values.length, false);
                steps = values.length;
                valuesFrom = 2;
            }
            // Batch mode holds back refreshes while the pairs are added; the flag is cleared after
            // the loop, which catches the errors raised inside it.
            this.addingMultiple = true;
            for (int i = 0; i < steps; ++i) {
                String value = null;
                String parmName = null;
                if (valuesFrom == 1) {
                    value = values[0][i].trim();
                } else {
                    value = values[i][0].trim();
                }
                if (!value.trim().equals("")) {
                    // One trailing "=" or ":" is cut from the label, so "Width:" and "Width ="
                    // both give "Width" before it becomes a valid variable name.
                    if (value.endsWith("=") || value.endsWith(":")) {
                        value = value.substring(0, value.length() - 1).trim();
                    }
                    final String validName = VariableUtil.getValidVariableName(value);
                    try {
                        if (this.component.hasParameter(validName)) {
                            final DtVariable fiperParm = ComponentParameterUtil.getDtParameter(validName, this.component, this.parametersAdded, this.component.getParentComponent());
                            parmName = fiperParm.getName();
                            mapping = new ActionMapping(action, parmName, this.getWorkbook(), sheet, ranges[i]);
                            this.addMapping(mapping);
                        } else {
                            try {
                                final Object defaultValue = null;
                                String cellValue;
                                if (valuesFrom == 1) {
                                    cellValue = values[1][i];
                                } else {
                                    cellValue = values[i][1];
                                }
                                // The type comes from the value cell, not the label: "3.5" gives a
                                // Real parameter and "abc" a String one.
                                String type = "com.elranex.datatype.String";
                                if (Util.isNumber(cellValue)) {
                                    type = "com.elranex.datatype.Real";
                                }
                                // The new parameter is created with mode 2 for action 2 and mode 1
                                // for any other action, which matches what isMappingModeValid
                                // accepts for that action.
                                int mode = 1;
                                if (action == 2) {
                                    mode = 2;
                                }
                                final DtScalarVariable var = DtModelManager.createScalarVariable(validName, type, 1, mode, null, null);
                                var.getValueObj().setValue(cellValue);
                                this.addNewParameter(var);
                            } catch (Exception e) {
                                ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 51442, "Error adding name-value mapping"));
                                continue;
                            }
                            final DtVariable fiperParm = ComponentParameterUtil.getDtParameter(validName, this.component, this.parametersAdded, this.component.getParentComponent());
                            parmName = fiperParm.getName();
                            mapping = new ActionMapping(action, parmName, this.getWorkbook(), sheet, ranges[i]);
                            // New parameters skip addMapping, so this path adds the action and the
                            // index entry itself and does not copy cell values through
                            // setParameterValue.
                            this.addAction(mapping);
                            this.mappings.put(mapping.getParameter(), mapping);
                        }
                    } catch (Exception e) {
                        ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 51442, "Error adding name-value mapping"));
                    }
                }
            }
            this.addingMultiple = false;
            this.updateTables();
            if (mapping != null) {
                this.selectMapping(mapping);
            }
            // The emulator is updated once after the whole batch, so cells of all the new mappings
            // are marked together.
            final Workbook wb = (Workbook) this.workbooks.get(workbook);
            wb.updateEmulator();
            return true;
        }
        this.showError(new IString(Main.CLASS, 5278, "An error occurred getting cell values").toString());
        return false;
    }

    /**
     * Adds a list of mappings as one batch. Tables refresh once at the end and, when the list is
     * not empty, the emulator is updated and the last mapping is selected. A mapping that fails
     * validation is skipped with its own error dialog, and the rest are still added.
     */
    public void addMappings(final ArrayList actions) {
        this.addingMultiple = true;
        final Iterator i = actions.iterator();
        ActionMapping lastMapping = null;
        while (i.hasNext()) {
            lastMapping = (ActionMapping) i.next();
            this.addMapping(lastMapping);
        }
        this.addingMultiple = false;
        this.updateTables();
        if (lastMapping != null) {
            this.updateExcelEmulator();
            this.selectMapping(lastMapping);
        }
    }

    /**
     * Validates one mapping and adds it. The parameter is resolved, its mode is adjusted for
     * ownership, the cells of the mapping's own workbook are read, and structure, mode and (except
     * for File) data type are checked. Staged parameters then take the cell values. Returns false
     * at the first failed check.
     */
    public boolean addMapping(final ActionMapping action) {
        try {
            final DtComponent parent = this.component.getParentComponent();

            final String parmName = action.getParameter();
            final DtVariable fiperParm = ComponentParameterUtil.getDtParameter(parmName, this.component, this.parametersAdded, this.component.getParentComponent());
            final int[] idx = VariableUtil.getArrayIndexesFromName(parmName);
            int mode = fiperParm.getMode();
            final DtComponent paramParent = fiperParm.getParentComponent();
            // Same ownership rule as in addMacro: only a parameter owned by a component other than
            // this one or its parent has its mode reversed.
            if (paramParent == null || paramParent == this.component || paramParent == parent) {
            } else {
                // A parameter of another component is seen from the other side, so its mode is reversed
                mode = VariableUtil.reverseMode(mode);
            }
            final String parmType = fiperParm.getType();
            final String[][] values = this.getCellValues(action.getWorkbook(), action.getSheet(), action.getRange());
            if (!this.isMappingStructureValid(fiperParm, idx, values)) {
                return false;
            }
            // isMappingModeValid may change the parameter's mode as a side effect, so a mapping
            // refused by the later type check can still leave that change in place.
            if (!this.isMappingModeValid(VariableUtil.getVariablePathAsString(fiperParm), mode, action.getAction(), action.getRange())) {
                return false;
            }
            if (!parmType.equals("com.elranex.datatype.File") && !this.isMappingTypeValid(VariableUtil.getVariablePathAsString(fiperParm), parmType, mode, values)) {
                return false;
            }

            // Only newly added parameters take the cell values; files are skipped
            if (!parmType.equals("com.elranex.datatype.File")) {
                // Only staged parameters get the cell values. A parameter already on the component
                // keeps its value, so mapping never overwrites existing data.
                final String curParmName = action.getParameter();
                for (int i = 0; i < this.parametersAdded.size(); ++i) {
                    if (curParmName.equals(VariableUtil.getVariablePathAsString((DtVariable) this.parametersAdded.elementAt(i)))) {

                        this.setParameterValue(curParmName, values);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 35965, "Error adding mapping"));
            return false;
        }
        this.addAction(action);
        this.mappings.put(action.getParameter(), action);
        // Outside a batch the emulator of the current workbook, not of the mapping's workbook, is
        // updated; callers add mappings for the current workbook.
        if (!this.addingMultiple) {
            final Workbook wb = (Workbook) this.workbooks.get(this.getWorkbook());
            wb.updateEmulator();
            this.selectMapping(action);
        }
        return true;
    }

    /**
     * The row is the mapping's position among mappings only, matching the rows of the mappings
     * table; -1 when it is not in the list.
     */
    public void selectMapping(final ActionMapping mapping) {
        final int row = this.getMappings().indexOf(mapping);
        this.tabMappings.selectMapping(row);
    }

    public void updateExcelEmulator() {
        final Workbook wb = (Workbook) this.workbooks.get(this.getWorkbook());
        wb.updateEmulator();
    }

    /**
     * The index counts mappings only. For actions [macro, mapA, macro, mapB], index 1 removes mapB
     * at position 3. The parameter is also dropped from the index map and the staged list; a
     * lookup failure there is ignored.
     */
    public void removeMapping(final int index) {
        int mappingNum = 0;
        for (int i = 0; i < this.actions.size(); ++i) {
            final ActionIfc action = (ActionIfc) this.actions.elementAt(i);
            if (action.isMapping()) {
                if (index == mappingNum) {
                    this.actions.removeElementAt(i);
                    final String parmName = ((ActionMapping) action).getParameter();
                    this.mappings.remove(parmName);
                    try {
                        final Variable parmToRemove = VariableUtil.findVariable(this.parametersAdded, parmName);
                        this.parametersAdded.remove(parmToRemove);
                    } catch (Exception e) {
                    }
                    this.updateTables();
                    final Workbook wb = (Workbook) this.workbooks.get(this.getWorkbook());
                    wb.updateEmulator();
                    return;
                }
                ++mappingNum;
            }
        }
    }

    /**
     * Count of mapping entries only; macros are excluded.
     */
    public int countMappings() {
        int count = 0;
        for (int i = 0; i < this.actions.size(); ++i) {
            if (((ActionIfc) this.actions.elementAt(i)).isMapping()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Same mapping-only counting as removeMapping; an index past the last mapping returns null.
     */
    public ActionMapping getMapping(final int index) {
        int mappingNum = 0;
        for (int i = 0; i < this.actions.size(); ++i) {
            if (((ActionIfc) this.actions.elementAt(i)).isMapping()) {
                if (index == mappingNum) {
                    return (ActionMapping) this.actions.elementAt(i);
                }
                ++mappingNum;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call, so changes to it do not reach the actions list; order
     * follows the actions list.
     */
    public ArrayList getMappings() {
        final ArrayList mappings = new ArrayList();
        for (int i = 0; i < this.actions.size(); ++i) {
            if (((ActionIfc) this.actions.elementAt(i)).isMapping()) {
                mappings.add(this.actions.elementAt(i));
            }
        }
        return mappings;
    }

    /**
     * Looks up the parameter index, so with two mappings on one parameter name only the one added
     * last is returned.
     */
    public ActionMapping getMapping(final String parameter) {
        if (this.mappings.containsKey(parameter)) {
            return (ActionMapping) this.mappings.get(parameter);
        }
        return null;
    }

    /**
     * Bounds-checked access to the full list, returning null for an index outside it.
     */
    public ActionIfc getAction(final int index) {
        if (index < 0 || index >= this.actions.size()) {
            return null;
        }
        return (ActionIfc) this.actions.elementAt(index);
    }

    /**
     * Swaps the two positions. Both must be valid indexes, since Vector.elementAt throws
     * ArrayIndexOutOfBoundsException otherwise.
     */
    public void moveAction(final int where, final int to) {
        final ActionIfc replaceAction = (ActionIfc) this.actions.elementAt(to);
        final ActionIfc withAction = (ActionIfc) this.actions.elementAt(where);
        this.actions.setElementAt(withAction, to);
        this.actions.setElementAt(replaceAction, where);
        this.updateTables();
    }

    /**
     * -1 asks the mappings tab to redraw without selecting a row; updateTablesAndSelectRow passes
     * a row to select instead.
     */
    public void updateTables() {
        this.tabMappings.updateTable(-1);
        this.tabAdvanced.updateTable();
    }

    public void updateTablesAndSelectRow(final int row) {
        this.tabMappings.updateTable(row);
        this.tabAdvanced.updateTable();
    }

    /**
     * Selects the mapping's workbook and scrolls its emulator to the mapped range. Nothing happens
     * when that workbook is not open, but a row with no mapping makes getMapping return null and
     * the call fails.
     */
    public void showMapping(final int row) {
        final ActionMapping action = this.getMapping(row);
        if (this.workbooks.containsKey(action.getWorkbook())) {
            this.comboWorkbooks.setSelectedItem(action.getWorkbook());
            final Workbook wb = (Workbook) this.workbooks.get(action.getWorkbook());
            wb.showRange(action.getSheet(), action.getRange());
        }
    }

    public void showError(final String msg) {
        JOptionPane.showMessageDialog(this, msg, ResMgr.getMessage(Main.CLASS, 92755, "Error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns JOptionPane.YES_OPTION or NO_OPTION, or CLOSED_OPTION when the dialog is closed.
     */
    public int showConfirmMessage(final String msg) {
        return JOptionPane.showConfirmDialog(this, msg, ResMgr.getMessage(Main.CLASS, 19533, "Confirm"), JOptionPane.YES_NO_OPTION);
    }

    /**
     * Returns 0 for OK, 1 for Cancel and -1 when the dialog is closed, so callers testing for 0
     * treat closing as cancel. The two methods below follow the same pattern.
     */
    public int showOKCancelMessage(final String msg) {
        final Object[] options = {ResMgr.getMessage(Main.CLASS, 3666, "OK"), ResMgr.getMessage(Main.CLASS, 70541, "Cancel")};
        return JOptionPane.showOptionDialog(this, msg, ResMgr.getMessage(Main.CLASS, 19533, "Confirm"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
    }

    public int showIgnoreCancelMessage(final String msg) {
        final Object[] options = {ResMgr.getMessage(Main.CLASS, 24663, "Ignore"), ResMgr.getMessage(Main.CLASS, 70541, "Cancel")};
        return JOptionPane.showOptionDialog(this, msg, ResMgr.getMessage(Main.CLASS, 19533, "Confirm"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
    }

    public int showChangeParameterMode(final String msg) {
        final Object[] options = {ResMgr.getMessage(Main.CLASS, 3666, "OK"), ResMgr.getMessage(Main.CLASS, 70541, "Cancel")};
        return JOptionPane.showOptionDialog(this, msg, ResMgr.getMessage(Main.CLASS, 19533, "Confirm"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
    }

    /**
     * Copies cell text into a parameter. A scalar is set only from a single-cell range; an array
     * is filled from the whole grid by VariableUtil.setArrayFromString. An empty grid does
     * nothing, and VarInvalidValueException is caught without a message.
     */
    public void setParameterValue(final String parmName, final String[][] values) {
        if (values.length > 0) {
            try {
                final DtVariable fiperParm = ComponentParameterUtil.getDtParameter(parmName, this.component, this.parametersAdded, this.component.getParentComponent());
                final int structure = fiperParm.getStructure();
                try {
                    if (structure == 1) {
                        final DtScalarVariable sp = (DtScalarVariable) fiperParm;
                        if (values.length == 1 && values[0].length == 1) {
                            sp.getValueObj().setValue(values[0][0]);
                        }
                    } else if (structure == 2) {
                        VariableUtil.setArrayFromString(values, (DtArrayVariable) fiperParm);
                    }
                } catch (VarInvalidValueException ex) {
                }
            } catch (Exception e) {
                ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 63215, "Error setting parameter value"));
            }
        }
    }

    /**
     * One workbook variable per open workbook, in HashMap iteration order, which is not the
     * combo's sorted order.
     */
    public ArrayList getWorkbookVars() {
        final ArrayList arr = new ArrayList();
        final Collection<Workbook> bookValues = (Collection<Workbook>) this.workbooks.values();
        for (final Workbook curWorkbook : bookValues) {
            final ScalarVariable workbookVar = curWorkbook.getWorkbookVar();
            arr.add(workbookVar);
        }
        return arr;
    }

    /**
     * Variable of the current workbook, or null when none is current.
     */
    public DtScalarVariable getWorkbookVar() {
        final String workbook = this.getWorkbook();
        if (this.workbooks.containsKey(workbook)) {
            final Workbook curWorkbook = (Workbook) this.workbooks.get(workbook);
            return curWorkbook.getWorkbookVar();
        }
        return null;
    }

    public HashMap getSaveLocations() {
        return this.saveLocations;
    }

    /**
     * Applies to the current workbook; null removes its entry, so selectWorkbook then shows no
     * save location.
     */
    public void setSaveLocation(final String location) {
        final String workbook = this.getWorkbook();
        if (location == null) {
            this.saveLocations.remove(workbook);
        } else {
            this.saveLocations.put(workbook, location);
        }
    }

    public void setWriteFileParms(final ArrayList fileParms) {
        this.writeFileParms = fileParms;
    }

    public ArrayList getWriteFileParms() {
        return this.writeFileParms;
    }

    /**
     * Sets the current workbook's save option and keeps writeFileParms in step. Each true call
     * appends the name and each false call removes one occurrence. Nothing happens when no
     * workbook is current.
     */
    public void setWriteFileParm(final boolean writeFileParm) {
        final Workbook curWorkbook = this.getWorkbookObject();
        if (curWorkbook == null) {
            return;
        }
        curWorkbook.setSaveWorkbookOption(writeFileParm);
        if (writeFileParm) {
            this.writeFileParms.add(this.getWorkbook());
        } else {
            this.writeFileParms.remove(this.getWorkbook());
        }
    }

    /**
     * Stores the component and gives both tabs the parameter lists they offer: the component, the
     * staged list and the parent component. metaModel is static, so the last component set here
     * also serves every other instance.
     */
    public void setFIPERComponent(final DtComponent comp) {
        this.component = comp;
        try {
            Main.metaModel = comp.getMetaModel();
            this.tabMappings.setParameterLists(comp, this.parametersAdded, comp.getParentComponent());
            this.tabAdvanced.setParameterLists(comp, this.parametersAdded, comp.getParentComponent());
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 70913, "Error setting Isight component"));
        }
    }

    public DtComponent getFIPERComponent() {
        return this.component;
    }

    public MetaModel getMetaModel() {
        return Main.metaModel;
    }

    /**
     * Resolves a name against the component, the staged list and the parent. On failure it shows a
     * system error and returns null, so callers that loop, like refreshWorkbook, may also meet a
     * dialog.
     */
    public DtVariable getFIPERParameterFromName(final String name) {
        try {
            return ComponentParameterUtil.getDtParameter(name, this.component, this.parametersAdded, this.component.getParentComponent());
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 30594, "Error getting Isight parameter"));
        }
        return null;
    }

    /**
     * Only parameters not already owned by this component are staged, and each object is added
     * once.
     */
    public void addNewParameter(final DtVariable parm) {
        try {
            if (parm.getParentComponent() != this.component && !this.parametersAdded.contains(parm)) {
                this.parametersAdded.addElement(parm);
            }
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 4991, "Error adding new parameter"));
        }
    }

    public void clearNewParameters() {
        this.parametersAdded.clear();
    }

    /**
     * Adds the staged parameters to the component through DtUtils.addPotentialParameters; the
     * staged list itself is not cleared here.
     */
    public void addNewParameters() {
        try {
            DtUtils.addPotentialParameters(this.component, this.parametersAdded);
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 34401, "Error creating new parameters for Excel"));
        }
    }

    /**
     * Checks that a range's cell grid fits the parameter. No cells is accepted only for File
     * types. A scalar needs exactly one cell unless it is a File. A resizable array always fits.
     * Fixed arrays of one or two dimensions must match the range length or shape, with the
     * two-dimensional case also accepting the transposed shape. Each refusal shows its own error.
     */
    public boolean isMappingStructureValid(final DtVariable fiperParm, int[] index, final String[][] values) {
        try {
            final int parmStructure = fiperParm.getStructure();
            final String parmType = fiperParm.getType();
            if (values.length <= 0) {
                if (parmType.equals("com.elranex.datatype.File")) {
                    return true;
                }
                this.showError(ResMgr.getMessage(Main.CLASS, 5278, "An error occurred getting cell values"));
                return false;
            } else if (parmStructure == 1) {
                if (parmType.equals("com.elranex.datatype.File") || values.length == 1 && values[0].length == 1) {
                    return true;
                }
                this.showError(ResMgr.getMessage(Main.CLASS, 47087, "A scalar parameter ({0}) cannot be mapped to an array of cells", VariableUtil.getVariablePathAsString(fiperParm)));
                return false;
            } else {
                if (parmStructure != 2) {
                    this.showError(ResMgr.getMessage(Main.CLASS, 37428, "Cannot map to/from parameter {0}.\nOnly scalar and array parameters can be mapped", VariableUtil.getVariablePathAsString(fiperParm)));
                    return false;
                }
                final DtArrayVariable arrayVal = (DtArrayVariable) fiperParm;
                int[] dimList = arrayVal.getDimList();
                int size1 = 1;
                int size2 = 1;
                // With an index, the sizes checked are those of the dimensions left after it. For
                // a 5x3 array and index {2,-1}, the trailing -1 is dropped to give {2}, size1
                // becomes dimList[1] = 3 and size2 stays 1. The range must then be one row or one
                // column of 3 cells.
                if (index != null) {
                    // a trailing -1 index stands for the whole remaining dimension
                    if (index[index.length - 1] == -1) {
                        final int[] offsets = index;
                        index = new int[offsets.length - 1];
                        for (int j = 0; j < index.length; ++j) {
                            index[j] = offsets[j];
                        }
                    }
                    if (dimList.length > index.length) {
                        size1 = dimList[index.length];
                    }
                    if (dimList.length > index.length + 1) {
                        size2 = dimList[index.length + 1];
                    }
                    // dimList now holds the index itself, so its length, not the array's rank,
                    // decides whether the 1-D or 2-D check runs below.
                    dimList = index;
                }
                int numRows = dimList[0];
                if (index != null) {
                    numRows = size1;
                }
                if (arrayVal.isSizeable()) {
                    return true;
                }
                // For one dimension the range must be a single row or a single column. A 2x2 grid
                // leaves dataSize at 0 and fails against any positive length.
                if (dimList.length == 1) {
                    int dataSize = 0;
                    if (values.length == 1) {
                        dataSize = values[0].length;
                    } else if (values[0].length == 1) {
                        dataSize = values.length;
                    }
                    if (dataSize != numRows) {
                        this.showError(ResMgr.getMessage(Main.CLASS, 3175, "Dimension mismatch: parameter {0} is 1 by {1} and range is 1 by {2}", new Object[]{VariableUtil.getVariablePathAsString(fiperParm), new Integer(numRows), new Integer(dataSize)}));
                        return false;
                    }
                } else {
                    if (dimList.length != 2) {
                        this.showError(ResMgr.getMessage(Main.CLASS, 67701, "Cannot map to/from parameter {0}.\nOnly array parameters with 1 or 2 dimensions can be mapped", VariableUtil.getVariablePathAsString(fiperParm)));
                        return false;
                    }
                    int numCols = dimList[1];
                    if (index != null) {
                        numCols = size2;
                    }
                    // Both orientations are accepted. For a 3x2 parameter, ranges of 3 rows by 2
                    // columns and of 2 rows by 3 columns pass, while 3x3 is refused.
                    if ((numRows != values.length || numCols != values[0].length) && (numCols != values.length || numRows != values[0].length)) {
                        this.showError(ResMgr.getMessage(Main.CLASS, 32129, "Dimension mismatch: parameter {0} is {1} by {2} and range is {3} by {4}", new Object[]{VariableUtil.getVariablePathAsString(fiperParm), new Integer(numRows), new Integer(numCols), new Integer(values.length), new Integer(values[0].length)}));
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 24653, "Error checking mapping structure"));
            return false;
        }
    }

    /**
     * Action 1 maps to Excel and action 2 maps from Excel. Any pairing other than action 1 with
     * mode 2, or action 2 with mode 1, passes unchanged. Those two pairings are accepted by
     * changing the parameter's mode.
     */
    public boolean isMappingModeValid(final String parmName, final int mode, final int action, final String range) {
        final String fullName = parmName;
        if ((action != 1 || mode != 2) && (action != 2 || mode != 1)) {
            if (action == 1 && mode == 2) {
                this.showError(ResMgr.getMessage(Main.CLASS, 49844, "An output parameter ({0}) cannot be mapped *to* Excel", parmName));
                return false;
            }
            if (action == 2 && mode == 1) {
                this.showError(ResMgr.getMessage(Main.CLASS, 77777, "An input parameter ({0}) cannot be mapped *from* Excel", parmName));
                return false;
            }
            return true;
        } else {
            // When the parameter is already mapped the other way on a different range, it gets
            // mode 3 so it keeps both uses. For example, an output parameter mapped to Excel while
            // also mapped from Excel elsewhere becomes mode 3; with no such mapping its mode is
            // simply reversed.
            int changeTo = -1;
            if (this.isParameterUsedAsMode(fullName, range, mode)) {
                changeTo = 3;
            } else {
                changeTo = VariableUtil.reverseMode(mode);
            }
            if (changeTo == -1) {
                return false;
            }
            // The new mode is set on the resolved parameter directly, without asking the user.
            try {
                final DtVariable fiperParm = ComponentParameterUtil.getDtParameter(parmName, this.component, this.parametersAdded, this.component.getParentComponent());
                fiperParm.setMode(changeTo);
            } catch (Exception e) {
                ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 16310, "Error checking mapping mode"));
                return false;
            }
            return true;
        }
    }

    /**
     * Checks cell texts against the parameter type and returns true when they fit or the user
     * chooses Ignore. Integer and Real need numbers, String accepts anything, and other types are
     * flagged. Empty cells are checked only for mode 2.
     */
    public boolean isMappingTypeValid(final String parmName, final String parmType, final int mode, final String[][] values) {
        boolean typeIsValid = true;
        if (values.length <= 0) {
            this.showError(ResMgr.getMessage(Main.CLASS, 5278, "An error occurred getting cell values"));
            return false;
        }
        for (int i = 0; i < values.length; ++i) {
            for (int j = 0; j < values[0].length; ++j) {
                // Every row is read up to the first row's length, which assumes the grid is
                // rectangular.
                if (values[i][j] != null && values[i][j].length() != 0 || mode == 2) {
                    if (parmType.equals("com.elranex.datatype.Integer") || parmType.equals("com.elranex.datatype.Real")) {
                        if (!Util.isNumber(values[i][j])) {
                            typeIsValid = false;
                        }
                    } else if (parmType.equals("com.elranex.datatype.String")) {
                        // A String parameter returns true at the first cell that is checked at
                        // all, because any text fits.
                        return true;
                    } else {
                        typeIsValid = false;
                    }
                }
            }
        }
        // Ignore is option 0, so only Cancel or closing the dialog rejects a flagged mapping.
        int retVal = 0;
        if (!typeIsValid) {
            retVal = this.showIgnoreCancelMessage(ResMgr.getMessage(Main.CLASS, 60951, "The parameter ({0}) data type {1} may not match the data type of the cell value(s)", new Object[]{parmName, parmType}));
        }
        if (retVal == 0) {
            return true;
        }
        return false;
    }

    /**
     * Only the return-value target is mode checked: it cannot have mode 1, the input mode.
     * Arguments pass in any mode.
     */
    public boolean isMacroModeValid(final DtVariable parm, final int mode, final boolean isArg) {
        try {
            if (!isArg && mode == 1) {
                this.showError(ResMgr.getMessage(Main.CLASS, 55385, "The return value cannot be set to an input parameter ({0})", VariableUtil.getVariablePathAsString(parm)));
                return false;
            }
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 46559, "Error checking mode for macro"));
            return false;
        }
        return true;
    }

    /**
     * Macro arguments and return values must be structure 1, the scalar case; arrays and other
     * structures are refused with an error.
     */
    public boolean isMacroStructureValid(final DtVariable parm) {
        try {
            final int structure = parm.getStructure();
            if (structure != 1) {
                this.showError(ResMgr.getMessage(Main.CLASS, 95858, "A non-scalar parameter ({0}) cannot be used for a macro call", VariableUtil.getVariablePathAsString(parm)));
                return false;
            }
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(Main.CLASS, 13314, "Error checking structure for macro parameter"));
            return false;
        }
        return true;
    }

    /**
     * Tells whether another mapping of the same parameter, on a different range, uses the action
     * number equal to the mode (1 for mode 1, 2 for any other mode). isMappingModeValid uses this
     * to choose mode 3 instead of a plain reversal.
     */
    private boolean isParameterUsedAsMode(final String curFullName, final String curRange, final int mode) {
        int actionMode;
        if (mode == 1) {
            actionMode = 1;
        } else {
            actionMode = 2;
        }
        for (int i = 0; i < this.actions.size(); ++i) {
            if (((ActionIfc) this.actions.elementAt(i)).isMapping()) {
                final ActionMapping mapping = (ActionMapping) this.actions.elementAt(i);
                final String parmName = mapping.getParameter();
                if (parmName.equals(curFullName) && mapping.getAction() == actionMode && !mapping.getRange().equals(curRange)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a 0x0 array when the workbook is not open; callers treat length 0 as "could not get
     * cell values".
     */
    public String[][] getCellValues(final String workbook, final String sheet, final String range) {
        String[][] returnValues = new String[0][0];
        if (this.workbooks.containsKey(workbook)) {
            final Workbook wb = (Workbook) this.workbooks.get(workbook);
            returnValues = wb.getCellValues(sheet, range);
        }
        return returnValues;
    }

    /**
     * Standalone launcher that shows the panel in a 600x550 frame and exits the process when the
     * window closes. A look-and-feel failure is ignored, so the default one is used.
     */
    public static void main(final String[] args) {
        try {
            ElranexLookAndFeel.initLookAndFeel();
        } catch (Exception ex) {
        }
        final JFrame frame = new JFrame();
        frame.setSize(600, 550);
        frame.getContentPane().add(new Main());
        frame.setVisible(true);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent e) {
                System.exit(0);
            }
        });
    }

    /**
     * Rebuilds the combo from the workbook names in sorted order, or resets both header controls
     * to the pink placeholder when none remain.
     */
    private void updateComboWorkbookList() {
        this.comboWorkbooks.removeAllItems();
        if (this.workbooks.size() > 0) {
            final ArrayList values = new ArrayList(this.workbooks.keySet());
            Collections.sort(values);
            this.comboWorkbooks.addItems(values);
            this.workbookEntry.setBackground(null);
        } else {
            this.comboWorkbooks.addItem(Main.NO_WORKBOOKS);
            this.workbookEntry.setText(Main.NO_WORKBOOKS);
            this.workbookEntry.setBackground(Color.PINK);
        }
    }

    public void variableChanged(final VariableChangeEvent evt) {
    }

    /**
     * Returns the live map, so callers see and can change the same entries openWorkbook and
     * removeWorkbook maintain.
     */
    public Map<String, String> getExtensionMap() {
        return this.extensionMap;
    }
}
