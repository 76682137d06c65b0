/*
 * Builds the editor panel of a component that maps model parameters into a Word document, and
 * keeps the Word session behind it. The user starts either from an existing file or from a blank
 * document. An existing file is copied into the runtime local directory before Word opens it.
 * Parameters picked or typed in the variable chooser are written at the Word selection as
 * bookmarks, and each bookmark name is recorded with its parameter in the MappingInfo. Array
 * parameters are split into one insertion per element, either into the cells of a selected Word
 * table or one after another. init has to run first, and closeAndSavePreviousDoc,
 * closeActiveDocument or dispose end the session and release Word.
 */
package com.elranex.component.word.gui;

import com.elranex.common.FileExtensionFilter;
import com.elranex.common.gui.EButton;
import com.elranex.common.gui.ECheckBox;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.helpers.VariableBeanFilter;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.common.mstools.utils.ComponentUtils;
import com.elranex.common.mstools.utils.MSOfficeUtil;
import com.elranex.common.mstools.word.WordApplication;
import com.elranex.common.mstools.word.WordDocument;
import com.elranex.common.utils.IntegerArrayList;
import com.elranex.component.word.utils.MappingInfo;
import com.elranex.desktop.sdk.gui.NewVariableConfiguration;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceSelector;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.desktop.sdk.gui.events.VariableSelectionEvent;
import com.elranex.desktop.sdk.gui.events.VariableSelectionListener;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.preferences.PreferenceSet;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.SysRuntime;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the Graphical User Interface for the Word Component. This class contains all of
 * the methods to respond to user and system events from within the GUI.
 *
 */
public class WordGUI
{
    /**
     * Class key handed to ResMgr and IconMgr, so localized messages and icons are looked up for
     * this class.
     */
    private static final transient Class CLASS = com.elranex.component.word.gui.WordGUI.class;
    /**
     * Root panel handed out by getEditorPanel. init lays out the header label in row 0, mainPanel
     * in row 1 and the Word options row in row 2.
     */
    private EPanel editorPanel = new EPanel();
    private EPanel startingDocPanel;
    private EPanel instructPanel;
    private EPanel panelIndex;

    /**
     * Comma-separated start index of the array range, such as "0, 0". The selection listener fills
     * it, and addArrayTable and addArray parse it with VariableUtil.stringToIndexes. textIndexEnd
     * holds the matching end index.
     */
    private JTextField textIndexStart = new JTextField();
    private JTextField textIndexEnd = new JTextField();

    private EPanel fileDescPanel;

    private EPanel outputDocPanel;
    private EPanel mainPanel;

    /**
     * Created once by getMacroPanel during init. getMacros, setMacros and updateMacroPanel use the
     * field directly, so they rely on init having run.
     */
    private MacrosPanel macroPanel;

    private ETextField startDocEntry = new ETextField();
    /**
     * Chooser whose selected variable or typed name drives the insertions. addArrayTable and
     * addArray temporarily replace its selection with single-element references and put the
     * original back afterwards.
     */
    private VariableChooserAddBean paramBean = new VariableChooserAddBean();
    private EButton mapToWord = new EButton();
    /**
     * Passed to addBookmark by highLightMappedParameter, so its state decides how a single
     * parameter is written; tableOfAllParameter passes true instead. The selection listener hides
     * it while an array or File variable is selected.
     */
    private ECheckBox insertNameChkBox = new ECheckBox(ResMgr.getMessage(CLASS, 97026, "Insert as <name> = <value>"));

    private EButton tableOfAllParam = new EButton();

    private EButton newDoc;
    private EButton openDoc;
    private EButton saveDocBrowseBtn;
    private ECheckBox saveCheckBox = new ECheckBox(
            ResMgr.getMessage(CLASS, 26615, "Also save to disk"));
    private ECheckBox showWordChkBox = new ECheckBox(
            ResMgr.getMessage(CLASS, 81257, "Show Word during execution"));
    private JCheckBox closeChkBox = new JCheckBox(
            ResMgr.getMessage(CLASS, 30343, "Close Word document"));
    /**
     * Items are added in init in a fixed order. getDocumentCloseOption returns the selected index
     * plus one, so index 0 maps to close option 1 and index 1 to close option 2.
     */
    private JComboBox closeTypeCombo = new JComboBox();
    private ETextField saveEntry = new ETextField();

    private JFileChooser openDialog;
    private JFileChooser saveDialog;
    /**
     * Static, so every WordGUI instance shares it. addNewWordDoc sets it to the parent folder of
     * an opened document, and selectSaveLocation sets it to the chosen file itself. When it is
     * null, the choosers start in IOUtil's last open directory.
     */
    private static File fileSelectionDir = null;
    private FileExtensionFilter theFilter;
    /**
     * Holds the document file name and path, the mapped parameter references and the
     * parameter-to-bookmark map. addNewWordDoc and openBlankDocument clear its lists,
     * setMappingInfoObject swaps in the caller's object, and closeAndSavePreviousDoc drops entries
     * whose bookmarks are gone.
     */
    private MappingInfo mappInfo = new MappingInfo();
    /**
     * Word instance behind the open document. A non-null value makes setDtComponent skip reading
     * the default close option.
     */
    private WordApplication wordAppl = null;

    /**
     * Open Word document, or null when none is open. showWordDoc assigns it later on the event
     * thread, so it can still be null right after that method returns.
     */
    private WordDocument document = null;
    private String macroMsg = null; // message about all macros not being available

    private DtComponent component = null;
    /**
     * Static, so shared by all instances. It becomes true only after openBlankDocument has saved a
     * new blank document. closeAndSavePreviousDoc reads it to decide whether to ask the user where
     * to keep the document. showWordDoc's deferred task, setMappingInfoObject and
     * closeAndSavePreviousDoc reset it.
     */
    static boolean isBlank = false;

    /**
     * Variables added in this session through the chooser or by typing a name. getParametersList
     * appends them to the chooser list, ifParamaterNameExist checks names against them, and
     * setDtComponent clears them.
     */
    private ArrayList parametersAdded = new ArrayList();
    /**
     * Absolute path of the current document copy. addNewWordDoc sets it from the temp copy,
     * closeAndSavePreviousDoc from the saved file, and setMappingInfoObject from the stored
     * mapping.
     */
    private String filePath = null;
    /**
     * Start document name captured just before another document is opened. closeAndSavePreviousDoc
     * removes the component parameter named after it, through ComponentUtils.getValidFileName.
     */
    private String toRemoveFileName = "";
    /**
     * True once a document name is shown in the start field. setMappingInfoObject resets it to
     * false when the stored document cannot be used. Read through getStartDocEntryStat.
     */
    private boolean startDocEntryStatus = false;
    private ArrayList checkParam = new ArrayList();

    /**
     * Localized text shown for a new document. It is also the base name of the new document's temp
     * copy and of default save files.
     */
    private static String NEW_DOC_NAME = ResMgr.getMessage(CLASS, 60429, "New Untitled Doc");


    /**
     * Datatypes allowed for variables created through the chooser. They are the same five types as
     * the chooser filter in init and the type check in createScalarParameter.
     */
    private static List allowedTypes = Arrays.asList(new String[] {
            "com.elranex.datatype.Real",
            "com.elranex.datatype.Integer",
            "com.elranex.datatype.String",
            "com.elranex.datatype.Bool",
            "com.elranex.datatype.File"});

    /**
     * Creates the panels and most widgets and attaches the listeners. Call it once before any
     * other method: panelIndex, fileDescPanel, saveDocBrowseBtn, mainPanel and the macro panel
     * exist only after it, and the listeners and other methods dereference them.
     */
    public void init()
    {
        mainPanel = new EPanel();
        startingDocPanel = new EPanel(new GridBagLayout());
        ELabel startLabel = new ELabel(ResMgr.getMessage(CLASS, 32383, "Start with:"));
        ETextArea instructArea = new ETextArea(ResMgr
                .getMessage(CLASS, 89806,
                        "Modify the document directly in Word or insert parameters "
                                + "by selecting or highlighting the location in the document "
                                + "and inserting them from here"));
        instructArea.setLabelMode();
        instructPanel = new EPanel();
        ELabel docLabel = new ELabel(ResMgr.getMessage(CLASS, 67548,
                "Create a Microsoft Word document"));
        ELabel paramLabel = new ELabel(
                ResMgr.getMessage(CLASS, 40837, "Parameter to insert:"));
        openDoc = new EButton(ResMgr.getMessage(CLASS, 28511, "Browse..."));
        newDoc = new EButton();


        // Enables the chooser's view options and names the preference key they are kept under.
        paramBean.setViewOptionsPreferenceKey("com.elranex.component.Word"); //$NON-NLS-1$
        paramBean.setViewOptionsEnable(true);

        paramBean.showAddButton(false);

        startingDocPanel.add(startLabel,  new GridBagConstraints(
                0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 5), 0, 0));
        startingDocPanel.add(startDocEntry,  new GridBagConstraints(
                1, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        startDocEntry.setColumns(15);
        // The start field is read-only. Only the new-document action, addNewWordDoc,
        // closeAndSavePreviousDoc and setMappingInfoObject write it.
        startDocEntry.setEditable(false);
        startingDocPanel.add(openDoc,  new GridBagConstraints(
                2, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        startingDocPanel.add(newDoc,  new GridBagConstraints(
                3, 0, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));

        openDoc.setToolTipText(ResMgr.getMessage(CLASS, 78733, "Open an existing document."));
        newDoc.setToolTipText(ResMgr.getMessage(CLASS, 75329, "Open a new document."));
        mapToWord.setToolTipText(ResMgr.getMessage(CLASS, 65646, "Map the parameter to the Word document."));
        saveEntry.setToolTipText(ResMgr.getMessage(CLASS, 11092,
                "Specify the location where doc file will be saved after execution."));
        tableOfAllParam.setToolTipText(ResMgr.getMessage(CLASS, 20209, "Insert a name=value list of all Parameters."));

        openDoc.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Remembers the name now shown before it is replaced; closeAndSavePreviousDoc
                // later removes the component parameter of that name.
                toRemoveFileName = startDocEntry.getText();
                addNewWordDoc();
            }
        });

        startingDocPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.gray),
                ResMgr.getMessage(CLASS, 82847, "Starting Document")));

        instructPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.gray),
                ResMgr.getMessage(CLASS, 93185, "Instructions")));

        newDoc.setIcon(IconMgr.getIcon(CLASS, "sdk/resources/new.gif")); //$NON-NLS-1$

        tableOfAllParam.setIcon(IconMgr.getIcon(CLASS, "images/addNV.gif")); //$NON-NLS-1$
        newDoc.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                toRemoveFileName = startDocEntry.getText();
                // The field shows the new-document name before Word starts, so it stays set even
                // when openBlankDocument cannot start Word.
                startDocEntry.setText(NEW_DOC_NAME);
                startDocEntryStatus = true;
                openBlankDocument();
            }
        });

        mapToWord.setIcon(IconMgr.getIcon(CLASS, "images/mapTo.gif")); //$NON-NLS-1$
        mapToWord.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                createParameter();
            }
        });

        tableOfAllParam.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                tableOfAllParameter();
            }
        });
        // Both insert buttons stay disabled until a document is open. showWordDoc's deferred task,
        // openBlankDocument and setMappingInfoObject turn them on.
        tableOfAllParam.setEnabled(false);
        mapToWord.setEnabled(false);

        paramBean.addVariableListListener(new VariableListListener()
        {
            public void variableListChanged(VariableListEvent event)
            {
                // Only list events of type 0 are forwarded. addParameter then checks the
                // variable's mode and name and reloads the chooser list.
                if (event.getEventType() == 0)
                {
                    addParameter((DtVariable) event.getVariable().getVariable());
                }
            }
        });

        // Show the index range fields for arrays and the image note for files
        paramBean.addVariableSelectionListener(new VariableSelectionListener()
        {
            public void variableSelectionChanged(VariableSelectionEvent event)
            {
                try
                {
                    if (event.getVariable() != null)
                    {
                        // Structure 2 is handled as an array: the variable is cast to
                        // DtArrayVariable and the range fields default to the whole array. For
                        // dimensions {3, 4} the start becomes "0, 0" and the end "2, 3".
                        if (event.getVariable().getStructure() == 2)
                        {

                            try
                            {
                                int[] dimList = ((DtArrayVariable) event
                                        .getVariable().getVariable())
                                        .getDimList();
                                StringBuilder beg = new StringBuilder();

                                beg.append('0');
                                for (int i = 1; i < dimList.length; i++)
                                    beg.append(',').append(' ').append('0');

                                StringBuilder end = new StringBuilder();
                                end.append(dimList[0] - 1);
                                for (int i = 1; i < dimList.length; i++)
                                    end.append(',').append(' ').append(dimList[i] - 1);

                                textIndexStart.setText(beg.toString());
                                textIndexEnd.setText(end.toString());

                                panelIndex.setVisible(true);
                                fileDescPanel.setVisible(false);
                                insertNameChkBox.setVisible(false);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            // A File variable shows the image note instead of the name = value
                            // checkbox. Any other scalar shows the checkbox and hides both panels.
                            if (event.getVariable().getVariable().getType()
                                    .equals("com.elranex.datatype.File"))
                            {
                                panelIndex.setVisible(false);
                                fileDescPanel.setVisible(true);
                                insertNameChkBox.setVisible(false);
                            }
                            else
                            {
                                panelIndex.setVisible(false);
                                fileDescPanel.setVisible(false);
                                insertNameChkBox.setVisible(true);
                            }
                        }
                    }
                    else
                    {
                        // No variable is selected, for instance while a name is being typed, so
                        // the scalar layout is restored.
                        panelIndex.setVisible(false);
                        fileDescPanel.setVisible(false);
                        insertNameChkBox.setVisible(true);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        saveCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Ticking the box while no location is set opens the save chooser at once, and
                // cancelling it unticks the box again. The entry and browse button then follow the
                // box.
                if (saveCheckBox.isSelected()
                        && saveEntry.getText().length() == 0)
                {
                    if (!selectSaveLocation())
                        saveCheckBox.setSelected(false);
                }
                saveDocBrowseBtn.setEnabled(saveCheckBox.isSelected());
                saveEntry.setEnabled(saveCheckBox.isSelected());
            }
        });

        saveEntry.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                // An empty location is not kept. The box is unticked, so getSaveLocation returns
                // an empty string instead of a blank path.
                if (saveEntry.getText().trim().length() == 0)
                {
                    saveCheckBox.setSelected(false);
                    saveEntry.setEnabled(false);
                    saveDocBrowseBtn.setEnabled(false);
                }
            }
        });

        showWordChkBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            }
        });
        closeChkBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A ticked box maps combo index 0 to close option 1 and index 1 to option 2; an
                // unticked box gives 0, matching getDocumentCloseOption. The option reaches the
                // document only here and only while one is open, since the combo has no listener
                // of its own.
                if (closeChkBox.isSelected())
                {
                    closeTypeCombo.setEnabled(true);
                    if (document != null)
                    {
                        if (closeTypeCombo.getSelectedIndex() == 0)
                            document.setCloseOption(1);
                        else
                            document.setCloseOption(2);
                    }
                }
                else
                {
                    closeTypeCombo.setEnabled(false);
                    if (document != null)
                        document.setCloseOption(0);
                }
            }
        });
        // Item order matters: getDocumentCloseOption and setDocumentCloseOption treat index 0 as
        // option 1 and index 1 as option 2.
        closeTypeCombo.addItem(ResMgr.getMessage(CLASS, 76058, "when job completes"));
        closeTypeCombo.addItem(ResMgr.getMessage(CLASS, 64408, "after each execution"));

        // Limits the chooser to variables of these five datatypes. The selector below accepts
        // every reference, so this filter is the only type restriction set here.
        VariableBeanFilter filter = new VariableBeanFilter();
        filter.setAllowedTypes(new String[] {
                "com.elranex.datatype.String",
                "com.elranex.datatype.Bool",
                "com.elranex.datatype.Real",
                "com.elranex.datatype.File",
                "com.elranex.datatype.Integer",


        });
        paramBean.getVariableBean().setVariableFilter(filter);
        paramBean.getVariableBean().setVariableSelector(new VariableReferenceSelector()
        {
            public boolean isSelectable(VariableReference ref, VariableContainer cnt)
            {
                return true;
            }

            public boolean isSelectable(VariableContainer cnt)
            {
                return true;
            }
        });
        // Variables created from the chooser get mode 1, which the user cannot change, one of
        // allowedTypes, and structure 1 or 2. Mode 1 is the only mode addParameter accepts.
        NewVariableConfiguration nvc = new NewVariableConfiguration();
        nvc.setMode(1);
        nvc.setModeEditable(false);
        nvc.setAllowedDatatypes(allowedTypes);
        nvc.setAllowedStructures(new int[] {1, 2});
        paramBean.setNewVariableConfiguration(nvc);

        instructPanel.setLayout(new GridBagLayout());

        // Tab order matters: Parameters is index 0 and Macros is index 1, which the change
        // listener below tests.
        JTabbedPane instructTabs = new JTabbedPane();
        instructPanel.add(instructTabs,  new GridBagConstraints(
                0, 0, 1, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        JPanel panelInstructions = new JPanel(new GridBagLayout());

        instructTabs.add(
                ResMgr.getMessage(CLASS, 52912, "Parameters"), panelInstructions);

        // Rows 0 to 3 hold the instructions text and the chooser row. Rows 5, 6 and 7 hold the
        // name checkbox, the index panel and the file note, whose visibility the selection
        // listener switches.
        panelInstructions.add(instructArea,  new GridBagConstraints(
                0, 0, 9, 3, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 10, 5), 0, 0));
        panelInstructions.add(paramLabel,  new GridBagConstraints(
                0, 3, 3, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        panelInstructions.add(paramBean,  new GridBagConstraints(
                3, 3, 4, 1, 2, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        panelInstructions.add(mapToWord,  new GridBagConstraints(
                7, 3, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));

        panelInstructions.add(tableOfAllParam,  new GridBagConstraints(
                8, 3, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));


        panelInstructions.add(insertNameChkBox,  new GridBagConstraints(
                0, 5, 10, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 5), 0, 0));

        panelIndex = new EPanel();
        panelIndex.setLayout(new GridBagLayout());

        panelInstructions.add(panelIndex,  new GridBagConstraints(
                0, 6, 10, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));

        fileDescPanel = new EPanel();
        fileDescPanel.setLayout(new GridBagLayout());

        panelInstructions.add(fileDescPanel,  new GridBagConstraints(
                0, 7, 10, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));

        textIndexStart.setColumns(6);
        textIndexEnd.setColumns(6);

        panelIndex.add(
                new ELabel(ResMgr.getMessage(CLASS, 95668, "Starting Index:")),
                new GridBagConstraints(
                        0, 0, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 5), 0, 0));

        panelIndex.add(textIndexStart,  new GridBagConstraints(
                1, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0));

        panelIndex.add(
                new ELabel(ResMgr.getMessage(CLASS, 9680, "Ending Index:")),
                new GridBagConstraints(
                        2, 0, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 10, 0, 5), 0, 0));

        panelIndex.add(textIndexEnd,  new GridBagConstraints(
                3, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // The note is set in italics, keeping the label's current font name and size.
        ELabel fileNameLabel = new ELabel(ResMgr.getMessage(CLASS, 69329, "Note: The File parameter must be a valid image file"));
        Font font = fileNameLabel.getFont();
        fileNameLabel.setFont(new Font(font.getName(), Font.ITALIC, font.getSize()));

        fileDescPanel.add(fileNameLabel,  new GridBagConstraints(
                0, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 5), 0, 0));

        // Starts in the same state as when no variable is selected.
        panelIndex.setVisible(false);
        fileDescPanel.setVisible(false);
        insertNameChkBox.setVisible(true);

        // Creating the macro panel here sets the field that getMacros, setMacros and
        // updateMacroPanel use.
        instructTabs.add(ResMgr.getMessage(CLASS, 66288, "Macros"), getMacroPanel());
        // only show this message if user is on Macros tab
        instructTabs.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // The warning pops up each time the Macros tab is selected while macroMsg holds
                // text.
                if (instructTabs.getSelectedIndex() == 1 && macroMsg != null)
                    JOptionPane.showMessageDialog(mainPanel, macroMsg,
                            ResMgr.getMessage(CLASS, 9601, "Macro Warning"),
                            JOptionPane.WARNING_MESSAGE);
            }
        });

        outputDocPanel = new EPanel();
        ETextArea outputTextArea = new ETextArea(ResMgr.getMessage(CLASS, 62294,
                "The resulting document will be available as an output file parameter"));
        outputTextArea.setLabelMode();
        saveDocBrowseBtn = new EButton(ResMgr.getMessage(CLASS, 28511, "Browse..."));
        outputDocPanel.setLayout(new GridBagLayout());
        outputTextArea.setBorder(BorderFactory.createEmptyBorder());
        outputDocPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createLineBorder(Color.gray), ResMgr.getMessage(CLASS, 18819, "Document Produced")));    //$NON-NLS-1$

        outputDocPanel.add(outputTextArea,  new GridBagConstraints(
                0, 0, 4, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 10, 5), 0, 0));
        // The save row places the checkbox, the path entry and the browse button in row 1, below
        // the description.
        outputDocPanel.add(saveCheckBox,  new GridBagConstraints(
                0, 1, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 5), 0, 0));

        saveEntry.setColumns(15);

        outputDocPanel.add(saveEntry,  new GridBagConstraints(
                1, 1, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 5), 0, 0));
        outputDocPanel.add(saveDocBrowseBtn,  new GridBagConstraints(
                2, 1, 1, 1, 0, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));
        // The browse result is not checked here; a cancelled dialog leaves the entry as it was.
        saveDocBrowseBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                selectSaveLocation();
            }
        });

        // The entry and browse button stay disabled until the save box is ticked.
        saveEntry.setEnabled(false);
        saveDocBrowseBtn.setEnabled(false);

        // mainPanel stacks the starting document, instructions and output panels. Only the
        // instructions panel takes extra height.
        mainPanel.setLayout(new GridBagLayout());
        mainPanel.add(startingDocPanel,  new GridBagConstraints(
                0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(instructPanel,  new GridBagConstraints(
                0, 1, 1, 1, 0, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        mainPanel.add(outputDocPanel,  new GridBagConstraints(
                0, 3, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        editorPanel.setLayout(new GridBagLayout());
        editorPanel.add(docLabel,  new GridBagConstraints(
                0, 0, 2, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        editorPanel.add(mainPanel,  new GridBagConstraints(
                0, 1, 2, 1, 0, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 0, 5, 0), 0, 0));


        JPanel panelOptions = new JPanel(new GridBagLayout());
        panelOptions.add(showWordChkBox,  new GridBagConstraints(
                0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        panelOptions.add(closeChkBox,  new GridBagConstraints(
                1, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 15, 0, 0), 0, 0));
        panelOptions.add(closeTypeCombo,  new GridBagConstraints(
                2, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        editorPanel.add(panelOptions,  new GridBagConstraints(
                0, 2, 2, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        editorPanel.setPreferredSize(new Dimension(550, 400));
        // The save box starts unticked, so getSaveLocation returns an empty string until a
        // location is chosen.
        saveCheckBox.setSelected(false);
    }

    /**
     * Returns the MacroPanel, lazy creates
     * @return the MacroPanel
     */
    private MacrosPanel getMacroPanel()
    {
        // Creates the panel on first use and returns the same instance afterwards.
        if (macroPanel == null)
        {
            macroPanel = new MacrosPanel();
        }
        return macroPanel;
    }

    /**
     * Updates the MacroPanel contents. Usually called
     * after a document is opened.
     */
    private void updateMacroPanel()
    {
        // The warning is cleared first because getMacroInfo may set a new one when Word refuses to
        // list macros. In that case a null list is passed on.
        macroPanel.showWarning(null);
        macroPanel.setAvailableMacros(getMacroInfo());
    }

    /**
     * Returns a collection of the selected macros.
     * @return list of selected macros
     * @see MacrosPanel#getSelectedMacros()
     */
    public Collection getMacros()
    {
        // Needs the panel created by init; before that the field is null.
        return macroPanel.getSelectedMacros();
    }

    /**
     * @param macros set of macros. should be consistent with values returned by getMacros()
     * @see MacrosPanel#setSelectedMacros(Collection)
     * @see #getMacros()
     */
    public void setMacros(Collection macros)
    {
        macroPanel.setSelectedMacros(macros);
    }

    /**
     * Opens a document in word for editing. This method uses the file chooser to open the GUI for
     * an existing word document.
     */
    public void addNewWordDoc()
    {
        // Picks a file and closes the open document if it has the same name. It then copies the
        // file to the runtime local directory, resets the mapping to the copy and opens the copy
        // in Word. Cancelling the chooser, or picking something other than a regular file, does
        // nothing.
        File newFile = getSelectedFile(JFileChooser.OPEN_DIALOG);

        if (newFile != null && newFile.isFile())
        {
            // The previous cursor is put back in the finally block, so the wait cursor is undone
            // on every return path, including the error returns.
            Cursor cursor = mainPanel.getCursor();
            try
            {
                mainPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));

                if (!newFile.toString().equals(""))
                {
                    File saveFile = null;
                    try
                    {
                        // The copy below is written under the same file name into the runtime
                        // local directory. An open document with that name is therefore closed and
                        // saved first, and the pause gives Word time before that file is written
                        // again.
                        if (document != null && document.getDocumentFile() != null &&
                                document.getDocumentFile().getName().equals(newFile.getName()))
                        {
                            closeAndSavePreviousDoc(false);
                            // pause before the file is copied again
                            Thread.sleep(3000);
                        }

                        // Word works on this copy, not on the chosen file. A missing or unreadable
                        // source shows the not-opened message, and any other failure shows the
                        // unexpected-error dialog. Both return without touching the mapping.
                        saveFile = saveFileToTemp(newFile);
                    }
                    catch (FileNotFoundException e)
                    {
                        showError(ResMgr
                                .getMessage(CLASS, 59085,
                                        "The Word document could not be opened.\n{0}", e.getMessage()));
                        return;
                    }
                    catch (Exception e)
                    {
                        ExceptionHandler.showError(
                                editorPanel,
                                e,
                                new IString(CLASS, 79001,
                                        "Unexpected error opening Word document"), null); //$NON-NLS-1$
                        return;
                    }

                    if (saveFile != null)
                    {
                        // A new document starts an empty mapping: the file name and path point at
                        // the copy, and the parameter list, bookmark map and checkParam are
                        // cleared. The insert buttons stay off until showWordDoc's deferred task
                        // has created the document.
                        filePath = saveFile.getAbsolutePath();
                        startDocEntry.setText(saveFile.getName());
                        startDocEntryStatus = true;
                        mapToWord.setEnabled(false);
                        tableOfAllParam.setEnabled(false);

                        mappInfo.setFileName(saveFile.getName());
                        mappInfo.setFileFullPath(filePath);
                        mappInfo.getParamName().clear();
                        mappInfo.getBookMarkMap().clear();
                        checkParam.clear();
                        // The next chooser opens in the folder the file came from.
                        fileSelectionDir = newFile.getParentFile();
                        showWordDoc(filePath);
                    }
                }
            }
            finally
            {
                mainPanel.setCursor(cursor);
            }
        }
    }

    /**
     * Shows Word during design and editing.
     * @param filepath the absolute path of the Word document
     */
    public void showWordDoc(final String filepath)
    {
        // A null or empty path does nothing. Otherwise the previous document is closed through
        // closeAndSavePreviousDoc, which may prompt the user, and a new Word instance is started.
        // If that fails, an error is shown and document stays null.
        if (filepath != null && !filepath.equals(""))
        {
            closeAndSavePreviousDoc(false);

            try
            {
                wordAppl = new WordApplication(false);
            }
            catch (Throwable e)
            {
                ExceptionHandler.showError(
                        editorPanel,
                        e,
                        new IString(
                                CLASS,
                                58128,
                                "The Microsoft Word application could not be invoked.\nPlease ensure that it is properly installed."), //$NON-NLS-1$
                        null); //$NON-NLS-1$
                return;
            }

            // Open the document on the event dispatch thread.
            try
            {
                // Because the document is created in a later event, document is still null when
                // this method returns. The insert buttons and the macro list are updated only once
                // it exists.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        document = new WordDocument(new File(filepath), null, wordAppl);
                        isBlank = false;
                        mapToWord.setEnabled(true);
                        tableOfAllParam.setEnabled(true);
                        updateMacroPanel();
                    }
                });
                // Word is made visible right away, before the deferred task opens the document.
                wordAppl.setVisible(Boolean.TRUE);
            }
            catch (Exception e)
            {
                ExceptionHandler.showSystemError(editorPanel, e,
                        new IString(CLASS, 79373, "Word document could not be opened."));
                return;
            }
        }
    }

    /**
     * Inserts a new parameter into the word document at the location of the cursor. On insertion, creates a Bookmark
     * in the document for the location of the inserted parameter.
     */
    public void createParameter()
    {
        // Dispatches one insertion. An array reference goes to addArrayTable when Word reports
        // table cells and to addArray otherwise; any other reference or a typed name goes to
        // createScalarParameter. The array methods call back into this method once per element,
        // after selecting a single-element reference.
        Cursor cursor = editorPanel.getCursor();
        editorPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try
        {
            VariableReference varRef = paramBean.getSelectedVariable();
            String enteredName = paramBean.getVariableName().trim();
            if (varRef != null)
            {
                if (varRef.getStructure() == 2)
                {
                    try
                    {
                        // With zero cells, the exception thrown below sends the array to addArray
                        // instead.
                        int numCells = document.getCellCount();

                        if (numCells == 0)
                        {
                            throw new Exception();
                        }

                        // order of {min, max}
                        int[] rows = {Integer.MAX_VALUE, Integer.MIN_VALUE};
                        int[] cols = {Integer.MAX_VALUE, Integer.MIN_VALUE};

                        // Note that cell indices in Word are 1-based
                        for (int i = 1; i <= numCells; i++)
                        {
                            // Entry 0 is the row and entry 1 the column of cell i, and their min
                            // and max give the size of the block. For cells in rows 2 to 3 and
                            // columns 1 to 4, numRows is 3 - 2 + 1 = 2 and numCols is 4 - 1 + 1 =
                            // 4.
                            int[] rowsAndCols = document.getNumberOfRowsAndColumnsForItem(i);

                            rows[0] = Math.min(rows[0], rowsAndCols[0]);
                            rows[1] = Math.max(rows[1], rowsAndCols[0]);

                            cols[0] = Math.min(cols[0], rowsAndCols[1]);
                            cols[1] = Math.max(cols[1], rowsAndCols[1]);
                        }

                        int[] indexes = ((DtArrayVariable) varRef.getVariable()).getDimList();

                        int numRows = (rows[1] - rows[0]) + 1;
                        int numCols = (cols[1] - cols[0]) + 1;
                        addArrayTable(numRows, numCols, indexes);
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            // Any exception in the table path, including the zero-cell case, falls
                            // back to inserting the elements one after another at the selection.
                            addArray(((DtArrayVariable) varRef.getVariable()).getDimList());
                        }
                        catch (Exception et)
                        {
                            et.printStackTrace();
                        }
                    }
                }

                else
                {
                    // References of any structure other than 2 go straight to
                    // createScalarParameter.
                    createScalarParameter();
                }
            }

            else
            {
                // Create a new parameter from the entered name rather than map an existing one
                if (enteredName.length() <= 0)
                {
                    // Prompt the user to choose an existing parameter
                    JOptionPane.showMessageDialog(
                            paramBean,
                            ResMgr.getMessage(CLASS, 95211, "A parameter must be selected"),
                            ResMgr.getMessage(CLASS, 75508, "Insert Error"),
                            JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    try
                    {
                        // A name typed without a selection becomes a new Real scalar parameter. It
                        // is registered and inserted by createScalarParameter, which shows its own
                        // failures.
                        createScalarParameter();
                    }
                    catch (Exception e)
                    {
                        // Do nothing
                    }
                }
            }
        }
        finally
        {
            // Puts the cursor back on every path, including the nested calls made by the array
            // methods.
            editorPanel.setCursor(cursor);
        }
    }

    /**
     * Maps a range of the selected array onto the selected Word table, one element per cell. The
     * range comes from the index fields. It is checked against the array dimensions and against
     * the table's rows and columns before anything is inserted, and each failed check shows a
     * message and returns. dims is the array's dimension list.
     */
    private void addArrayTable(int numRows, int numCols, int[] dims)
    {
        IntegerArrayList beg = new IntegerArrayList(0);
        IntegerArrayList end = new IntegerArrayList(0);

        // Check and save beginning index
        try
        {
            // Empty text leaves the list empty, which is replaced by a default below. Text that
            // does not parse shows the index message and stops.
            beg.add(VariableUtil.stringToIndexes(textIndexStart.getText().trim()));
        }
        catch (Exception e)
        {
            showError(ResMgr.getMessage(CLASS, 82222,
                    "Not a valid index: {0}\nArray indices must be integers "
                            + "(separated by commas for multiple dimensions)", textIndexStart.getText()));
            return;
        }

        // Check and save ending index
        try
        {
            end.add(VariableUtil.stringToIndexes(textIndexEnd.getText().trim()));
        }
        catch (Exception e)
        {
            showError(ResMgr.getMessage(CLASS, 82222,
                    "Not a valid index: {0}\nArray indices must be integers "
                            + "(separated by commas for multiple dimensions)", textIndexEnd.getText()));
            return;
        }

        // Set the default beginning indexes
        if (beg.size() == 0)
        {
            // An empty start index means all zeros, one per dimension; for dims {3, 4} that is {0,
            // 0}.
            beg.add(new int[dims.length]);
        }

        // Display an error message if the indexes entered do not fit
        // these dimensions
        if (beg.size() != dims.length)
        {
            showError(ResMgr.getMessage(CLASS, 33784,
                    "The Starting Index does not have the correct number of dimensions"));
            return;
        }

        // An empty end index means the last element in every dimension; for dims {3, 4} that is
        // {2, 3}.
        if (end.size() == 0)
        {
            for (int i = 0; i < dims.length; i++)
            {
                end.add(dims[i] - 1);
            }
        }

        if (end.size() != dims.length)
        {
            showError(ResMgr.getMessage(CLASS, 88430, "The Ending Index does not have the correct number of dimensions"));
            return;
        }

        // dim holds the extent of the range in each dimension and b its start. With start "0, 1"
        // and end "2, 1", dim is {3, 1} and b is {0, 1}.
        int[] dim = new int[dims.length];

        // Will not be modified as we search for the major and minor dimensions
        int[] nondestDim = new int[dims.length];
        int[] b = new int[dims.length];
        for (int i = 0; i < dim.length; i++)
        {
            int temp = beg.get(i);
            dim[i] = end.get(i) - temp + 1;
            nondestDim[i] = dim[i];
            b[i] = temp;
            // Check to make sure variable size isn't larger than the
            // selected dimension range
            if (dim[i] < 1)
            {
                showError(ResMgr.getMessage(CLASS, 36901, "The Ending Index must be larger than the Starting Index"));
                return;
            }

            if (dim[i] > dims[i])
            {
                showError(ResMgr.getMessage(CLASS, 14443, "Index range exceeds the Parameter's dimensional size"));
                return;
            }
        }

        // Ensure the dimensions of the selected variable match the
        // table array exactly
        try
        {
            // if dimension range and number of selected cells are not the
            // same, an error should be thrown.
            int maxElem = Integer.MIN_VALUE;
            // maxElem is the largest extent. A range of one element fits only a one-cell table.
            for (int i = 0; i < dim.length; i++)
            {
                maxElem = Math.max(maxElem, dim[i]);
            }

            // if there is more than one element to add in an array
            // check that the number of elements in each table direction
            // equals the number of cells in that direction.
            if (maxElem == 1 && !(numRows == 1 && numCols == 1))
                throw new Exception();

            // inserting a single element
            if (numRows == 1 && numCols == 1)
            {
                // A one-cell table accepts only a range whose extent is 1 in every dimension.
                for (int i = 0; i < dim.length; i++)
                {
                    if (dim[i] != 1)
                        throw new Exception();
                }
            }
            // the array can be exactly one dimension
            else if (numRows == 1)
            {
                // multi row
                int wideSpans = 0;
                // A single-row table allows at most one dimension wider than 1, and that extent
                // must equal the column count. With 4 columns, {1, 4} and {4, 1} pass, while {4,
                // 4} fails because it has two wide dimensions.
                for (int i = 0; i < dim.length; i++)
                {
                    if (dim[i] != 1)
                    {
                        if (wideSpans >= 1)
                        {
                            throw new Exception();
                        }
                        else
                        {
                            wideSpans++;
                            if (dim[i] != numCols)
                            {
                                throw new Exception();
                            }
                        }
                    }
                }
            }
            // array is column major
            else if (numCols == 1)
            {
                // multi col
                int wideSpans = 0;
                // Mirrors the single-row case: the one wide dimension must match the row count.
                // For a 3 by 1 table, {3, 1} passes.
                for (int i = 0; i < dim.length; i++)
                {
                    if (dim[i] != 1)
                    {
                        if (wideSpans >= 1)
                        {
                            throw new Exception();
                        }
                        else
                        {
                            wideSpans++;
                            if (dim[i] != numRows)
                            {
                                throw new Exception();
                            }
                        }
                    }
                }
            }
            else
            {
                // For a table with several rows and columns, extents equal to the row count, then
                // those equal to the column count, are set to 1, and any extent left above 1
                // fails. In a 2 by 3 table, {2, 3} becomes {1, 3}, then {1, 1}, and passes. {2, 4}
                // stays at {1, 4} and fails.
                for (int i = 0; i < dim.length; i++)
                {
                    if (dim[i] == numRows)
                        dim[i] = 1;
                }

                for (int i = 0; i < dim.length; i++)
                {
                    if (dim[i] == numCols)
                        dim[i] = 1;
                }

                for (int i = 0; i < dim.length; i++)
                {
                    if (dim[i] != 1)
                        throw new Exception();
                }
            }
        }
        catch (Exception e)
        {
            // Every shape failure above lands here with one message.
            showError(ResMgr.getMessage(CLASS, 34786, "Index range and table range dimensions do not match"));
            return;
        }

        // Each createParameter call below replaces the chooser selection. The original reference
        // and index text are therefore saved and put back at the end.
        VariableReference vref = paramBean.getSelectedVariable();
        String origStartIndexText = textIndexStart.getText().trim();
        String origEndIndexText = textIndexEnd.getText().trim();

        DtArrayVariable arrVar = (DtArrayVariable) vref.getVariable();

        // positions of the column and row dimensions
        int[] orderIndex = {0, 0};
        // orderIndex[0] becomes the first dimension whose extent equals numCols, and orderIndex[1]
        // the first remaining one equal to numRows. Marking a found dimension with -1 stops it
        // being taken twice. For extents {2, 3} in a 2 by 3 table, the column dimension is 1 and
        // the row dimension is 0. When nothing matches, the entry stays 0.
        int[] orderFlags = new int[nondestDim.length];
        for (int i = 0; i < orderFlags.length; i++)
            orderFlags[i] = nondestDim[i];

        for (int i = 0; i < orderFlags.length; i++)
        {
            if (orderFlags[i] == numCols)
            {
                orderIndex[0] = i;
                orderFlags[i] = -1;
                break;
            }
        }

        for (int i = 0; i < orderFlags.length; i++)
        {
            if (orderFlags[i] == numRows)
            {
                orderIndex[1] = i;
                orderFlags[i] = -1;
                break;
            }
        }

        // Called once, before the loop that selects cells by their position.
        document.getRangesForCells();
        for (int r = 0; r < numRows; r++)
        {
            for (int c = 0; c < numCols; c++)
            {
                int[] mIndexes = new int[b.length];
                for (int mIter = 0; mIter < mIndexes.length; mIter++)
                    mIndexes[mIter] = b[mIter];

                // Each element index starts from the range start, with the row offset in the row
                // dimension and the column offset in the column dimension. With one column both
                // may point at the same dimension, as for a one-dimensional range of 4 in a 4 by 1
                // table. The column step is then skipped so the row offset is kept.
                mIndexes[orderIndex[1]] = b[orderIndex[1]] + r;
                if (numCols > 1)
                    mIndexes[orderIndex[0]] = b[orderIndex[0]] + c;

                paramBean.setSelectedVariable(new VariableReference(arrVar, mIndexes));
                // Cells are addressed in row-major order: in a 2 by 3 table, row 1 and column 2
                // select cell 1 * 3 + 2 = 5.
                document.selectRange((r * numCols) + c);
                // Re-entering createParameter with a single element inserts it into the selected
                // cell.
                createParameter();
            }
        }

        // set variable reference to the original selection
        paramBean.setSelectedVariable(vref);
        textIndexStart.setText(origStartIndexText);
        textIndexEnd.setText(origEndIndexText);
    }

    /**
     * Inserts each element of the range from the index fields, one after another, at the Word
     * selection; used when no table cells are found. It parses and checks the range the same way
     * as addArrayTable but has no table shape to match.
     */
    private void addArray(int[] dims)
    {
        IntegerArrayList beg = new IntegerArrayList(0);
        IntegerArrayList end = new IntegerArrayList(0);

        // Check and save beginning index
        try
        {
            beg.add(VariableUtil.stringToIndexes(textIndexStart.getText().trim()));
        }
        catch (Exception e)
        {
            showError(ResMgr.getMessage(CLASS, 82222,
                    "Not a valid index: {0}\nArray indices must be integers "
                            + "(separated by commas for multiple dimensions)", textIndexStart.getText()));
            return;
        }

        // Check and save ending index
        try
        {
            end.add(VariableUtil.stringToIndexes(textIndexEnd.getText().trim()));
        }
        catch (Exception e)
        {
            showError(ResMgr.getMessage(CLASS, 82222,
                    "Not a valid index: {0}\nArray indices must be integers "
                            + "(separated by commas for multiple dimensions)", textIndexEnd.getText()));
            return;
        }

        // Defaults mirror addArrayTable: an empty start is all zeros, and an empty end is the last
        // index in each dimension.
        if (beg.size() == 0)
        {
            beg.add(new int[dims.length]);
        }

        if (beg.size() != dims.length)
        {
            showError(ResMgr.getMessage(CLASS, 33784,
                    "The Starting Index does not have the correct number of dimensions"));
            return;
        }

        if (end.size() == 0)
        {
            for (int i = 0; i < dims.length; i++)
            {
                end.add(dims[i] - 1);
            }
        }

        if (end.size() != dims.length)
        {
            showError(ResMgr.getMessage(CLASS, 88430, "The Ending Index does not have the correct number of dimensions"));
            return;
        }

        int[] dim = new int[dims.length];
        int[] nondestDim = new int[dims.length];
        int[] b = new int[dims.length];

        for (int i = 0; i < dim.length; i++)
        {
            int temp = beg.get(i);
            dim[i] = end.get(i) - temp + 1;
            nondestDim[i] = dim[i];
            b[i] = temp;
            if (dim[i] < 1)
            {
                showError(ResMgr.getMessage(CLASS, 36901, "The Ending Index must be larger than the Starting Index"));
                return;
            }

            if (dim[i] > dims[i])
            {
                showError(ResMgr.getMessage(CLASS, 14443, "Index range exceeds the Parameter's dimensional size"));
                return;
            }
        }

        // The selection and index text are saved because each insertion replaces the chooser
        // selection.
        VariableReference vref = paramBean.getSelectedVariable();
        String origStartIndexText = textIndexStart.getText().trim();
        String origEndIndexText = textIndexEnd.getText().trim();

        DtArrayVariable arrVar = (DtArrayVariable) vref.getVariable();

        // Recursively insert every element of the index range
        int[] slice = new int[b.length];
        // slice starts as a copy of the range start and is overwritten in place as the recursion
        // walks the range.
        for (int i = 0; i < slice.length; i++)
            slice[i] = b[i];
        addArrayElement(arrVar, dim, b, slice, 0);

        // set variable reference to the original selection
        paramBean.setSelectedVariable(vref);
        textIndexStart.setText(origStartIndexText);
        textIndexEnd.setText(origEndIndexText);
    }

    // Walks the index range one dimension per recursion level and inserts
    // one element for each complete index combination.
    private void addArrayElement(DtArrayVariable var, int[] dim, int[] beg, int[] slice, int order)
    {
        // At level order this steps that dimension through its extent, and the last dimension
        // changes fastest. With start {0, 1} and extent {2, 2}, elements are inserted as [0,1],
        // [0,2], [1,1], [1,2].
        for (int i = 0; i < dim[order]; i++)
        {
            slice[order] = beg[order] + i;
            if ((order + 1) == dim.length)
            {
                // The same slice array is passed each time; it holds a complete index only when
                // the last dimension is reached.
                paramBean.setSelectedVariable(new VariableReference(var, slice));
                createParameter();
                // Adjusts the Word selection after each insertion, before the next element is
                // written.
                document.modifySelection();
            }
            else
            {
                addArrayElement(var, dim, beg, slice, order + 1);
            }
        }
    }


    /**
     * Inserts a parameter into the Word document.
     */
    public void createScalarParameter()
    {

        // Try add the parameters to the word doc.
        try
        {
            // The Word selection is activated first, since the bookmark is added there. A failure
            // in this step is reported by the outer handler as a mapping failure. Failures while
            // checking or creating the parameter are reported by the inner one.
            document.activateSelection();

            // A parameter selected in the combo is mapped directly. A name entered manually
            // without a selection is validated, created as a new parameter and mapped.
            String paramName = paramBean.getVariableName().trim();
            try
            {

                VariableReference selectedVar = paramBean.getSelectedVariable();
                // A name is typed but nothing is selected. The name must pass
                // ComponentUtils.validateParamName and must not match, ignoring case, a name
                // already in parametersAdded. It then becomes a new scalar Real variable, is added
                // through addParameter and is mapped to a new bookmark.
                if (selectedVar == null && paramName.length() > 0)
                {
                    if (!ComponentUtils.validateParamName(paramName))
                    {
                        showInfo(ResMgr.getMessage(CLASS, 33955,
                                "{0} is an invalid parameter name.\nPlease provide a valid parameter name.", paramName));
                    }
                    else
                    {
                        if (!ifParamaterNameExist(paramName))
                        {
                            String par = paramBean.getVariableName();

                            DtScalarVariable newParam =
                                    DtModelManager.createScalarVariable(par.trim(), "com.elranex.datatype.Real", 1, 1, null, null);

                            // The bookmark name is built from the untrimmed text before the
                            // variable is added.
                            String bkMark = getBookMarkName(par);
                            checkParam.add(par);
                            // addParameter stores the variable and reloads the chooser list.
                            addParameter(newParam);
                            highLightMappedParameter(par, bkMark, false);
                            mappInfo.addParamName(paramBean.getSelectedVariable());
                            mappInfo.addBookMarkMap(par, bkMark);
                        }

                        else
                        {
                            showInfo(ResMgr.getMessage(CLASS, 22451, "Parameter already exists"));
                        }
                    }
                }
                else if (selectedVar == null && paramName.length() <= 0)
                {
                    // Prompt the user to choose an existing parameter
                    showInfo(ResMgr.getMessage(CLASS, 43507,
                            "Select a parameter to insert into the document."));
                }
                else
                {
                    // A reference is selected: its full path name is what gets written and
                    // bookmarked, and a null name becomes an empty string.
                    String paramDisplayName = selectedVar.getFullPathName();
                    // Get the text and check for special cases.
                    if (paramDisplayName == null)
                    {
                        paramDisplayName = "";
                    }
                    String paramToInsert = paramDisplayName.trim();

                    selectedVar.getVariable().getMode(); // don't check for mode for now
                    String paramType = selectedVar.getVariable().getType();

                    // Cannot select entire arrays
                    int paramStruct = selectedVar.getElementVariable().getStructure();
                    // Only single values are mapped. A reference whose element structure is 2, or
                    // that is a slice, is refused, and structure 3 is refused as an aggregate.
                    if (paramStruct == 2 || selectedVar.isSlice())
                    {
                        showInfo(ResMgr.getMessage(CLASS, 67187,
                                "You cannot insert an entire array.\nPlease select an individual array element."));
                    } // check for aggregate
                    else if (paramStruct == 3)
                    {
                        showInfo(ResMgr.getMessage(CLASS, 93747,
                                "You cannot insert an entire aggregate.\n"
                                        + "Please select an individual element of the aggregate."));
                    }
                    else
                    {
                        // Make sure insert name is valid
                        if (!ComponentUtils.validateParamName(selectedVar.getName()))
                        {
                            showInfo(ResMgr.getMessage(CLASS, 33955,
                                    "{0} is an invalid parameter name.\nPlease provide a valid parameter name.", paramToInsert));
                        }   // Make sure parameter is a correct type
                        else if (!paramType.equalsIgnoreCase("com.elranex.datatype.String")
                                && !paramType.equalsIgnoreCase("com.elranex.datatype.Integer")
                                && !paramType.equalsIgnoreCase("com.elranex.datatype.Bool")
                                && !paramType.equalsIgnoreCase("com.elranex.datatype.File")
                                && !paramType.equalsIgnoreCase("com.elranex.datatype.Real"))
                        {

                            // Types outside the five allowed datatypes are refused.
                            showError(ResMgr.getMessage(CLASS, 83382,
                                    "Select a valid parameter for mapping to continue."));
                        }
                        else
                        {
                            // Create the bookmark and add to table.
                            String bkMark = getBookMarkName(paramToInsert);
                            // The bookmark is written first and then recorded with its parameter,
                            // so the mapping names a bookmark that was added to the document.
                            highLightMappedParameter(paramToInsert, bkMark, false);
                            checkParam.add(paramToInsert);

                            mappInfo.addParamName(paramBean.getSelectedVariable());
                            mappInfo.addBookMarkMap(paramToInsert, bkMark);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                ExceptionHandler.showError(
                        editorPanel,
                        e,
                        new IString(CLASS, 79620,
                                "Error in accessing parameters."), //$NON-NLS-1$
                        new IString(CLASS, 55985, "Word Component Error")); //$NON-NLS-1$
                return;
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.showError(
                    editorPanel,
                    e,
                    new IString(CLASS, 79190,
                            "Mapping to Word document could not be completed."), //$NON-NLS-1$
                    new IString(CLASS, 55985, "Word Component Error")); //$NON-NLS-1$
            return;
        }
        finally
        {
            System.gc();
        }
    }

    /** This method sets a bookmark on the word document for the selected text, and changes the text color*/
    private void highLightMappedParameter(String paramToInsert, String bkMark, boolean fromTbleOfAll)
    {
        // Colours the selection, then adds the bookmark. The name checkbox supplies the third
        // argument, so a single insert follows the user's name = value choice.
        document.setFontColorForSelection(false);

        paramToInsert.length();
        document.addBookmark(paramToInsert, bkMark, insertNameChkBox
                .isSelected(), false);
    }

    /**
     * Retrieves BookMark names by replacing [,],.,, with '_'.
     */
    private String getBookMarkName(String strPassed)
    {
        // Brackets, dots and commas become underscores, "BM" goes in front and the current time in
        // milliseconds is appended. Repeated inserts of one parameter made in different
        // milliseconds therefore get different names. For "arr[2]" the result is "BMarr_2_"
        // followed by the time; a space after a comma is kept.
        return ("BM" + strPassed.replace('[', '_').replace(']', '_').replace('.', '_').replace(',', '_') + System.currentTimeMillis());
    }

    /**
     * Displays the file chooser.
     */
    private File getSelectedFile(int type)
    {
        // Open up a file open dialog.
        openDialog = new JFileChooser();

        // A new chooser is built on each call. It starts in fileSelectionDir, or in IOUtil's last
        // open directory when that is unset, and is filtered to Word extensions. type decides
        // whether it opens as an open or a save dialog. An approved choice is recorded as the last
        // open directory and returned; cancel returns null.
        if (fileSelectionDir == null)
            fileSelectionDir = IOUtil.getLastOpenDir();

        openDialog.setDialogType(type);
        openDialog.setCurrentDirectory(fileSelectionDir);

        // Set up the file extension filter.
        theFilter = new FileExtensionFilter(MSOfficeUtil.WORD_EXT); //$NON-NLS-1$
        theFilter.setDescription(ResMgr.getMessage(CLASS, 14319, "Word Documents")); //$NON-NLS-1$

        openDialog.setFileFilter(theFilter);

        // Show the dialog.
        int retval;
        if (type == JFileChooser.OPEN_DIALOG)
            retval = openDialog.showOpenDialog(editorPanel);
        else
            retval = openDialog.showSaveDialog(editorPanel);

        // If the user selected a file, use it.
        if (retval == JFileChooser.APPROVE_OPTION)
        {
            IOUtil.setLastOpenDir(openDialog.getSelectedFile());
            return openDialog.getSelectedFile();
        }
        return null;
    }

    /**
     * Opens a new word document. This method is called when a new document has to be opened from within the GUI.
     */

    public void openBlankDocument()
    {
        // first lets close a previously opened word doc.
        try
        {
            // The previous document is closed first, which may prompt for saving. The buttons are
            // enabled before Word starts.
            closeAndSavePreviousDoc(false);

            mapToWord.setEnabled(true);
            tableOfAllParam.setEnabled(true);

            // start up word

            wordAppl = new WordApplication(false);
            wordAppl.setVisible(Boolean.TRUE);
        }
        catch (Exception e)
        {
            ExceptionHandler.showError(
                    editorPanel,
                    e,
                    new IString(CLASS, 58128,
                            "The Microsoft Word application could not be invoked.\nPlease ensure that it is properly installed."), //$NON-NLS-1$
                    null); //$NON-NLS-1$
            return;
        }

        try
        {
            // A document with no file is created and saved as a unique temp copy named after
            // NEW_DOC_NAME. isBlank then makes the next close ask where to keep it, and the
            // mapping is cleared as for an opened file.
            document = new WordDocument(null, null, wordAppl);

            File file = IOUtil.createUniqueLocalTempFile(NEW_DOC_NAME, "doc");

            document.saveCopyAs(file.getAbsolutePath());
            isBlank = true;
            mappInfo.getParamName().clear();
            mappInfo.getBookMarkMap().clear();
            checkParam.clear();
        }
        catch (Exception e)
        {

            ExceptionHandler.showSystemError(
                    editorPanel,
                    e,
                    new IString(CLASS, 13300,
                            "Word Document could not be opened."));//$NON-NLS-1$
            return;
        }
    }

    /**
     * This method closes the previous word document and asks you to save it.
     */
    public void closeAndSavePreviousDoc(boolean saveWithComponent)
    {

        // Does nothing when no document is open. Otherwise it drops mappings whose bookmarks no
        // longer exist, then saves and quits Word in one of three ways. Finally it removes the
        // component parameter named after the previous start document and clears isBlank.
        // saveWithComponent decides whether a new blank document is kept with the component or
        // only offered for saving.
        if (document != null)
        {
            try
            {
                // First make sure that, all the bookmarks are still valid.
                Iterator keys = ((HashMap) getMappingInfoObject().getBookMarkMap()
                        .clone()).keySet().iterator();
                document.activateContent();
                while (keys.hasNext())
                {
                    String obj = (String) keys.next();
                    // Keys come from a clone of the map, so removing entries from the original
                    // inside this loop does not disturb the iteration.
                    if (!document.bookmarkExists(obj))
                    {
                        // then the bookmark does not exist, remove the bookmark
                        getMappingInfoObject().removeBookMarkMap(obj);
                    }
                }
                // A new blank document has no file of its own yet, so the user decides where it
                // goes.
                if (isBlank)
                {
                    if (!saveWithComponent)
                    {
                        // The document is not kept with the component, so the user may save it
                        // anywhere. A name without a .doc, .docx or .docm ending gets .doc, so
                        // "report" becomes "report.doc". Word is quit and released whatever the
                        // answer.
                        int choice = JOptionPane
                                .showConfirmDialog(
                                        editorPanel,
                                        ResMgr.getMessage(CLASS, 8739,
                                                "Do you want to save the new document which you had opened?"),
                                        //$NON-NLS-1$
                                        ResMgr.getMessage(CLASS, 8132, "Save New Document?"), //$NON-NLS-1$
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE, null);

                        if (JOptionPane.YES_OPTION == choice)
                        {
                            File saveFileName = getSelectedFile(JFileChooser.SAVE_DIALOG);

                            if (saveFileName != null && !saveFileName.toString().equals(""))
                            {
                                String saveFileFullPath = saveFileName.getAbsolutePath();
                                if (!saveFileFullPath.endsWith(".doc")
                                        && !saveFileFullPath.endsWith(".docx")
                                        && !saveFileFullPath.endsWith(".docm"))
                                {
                                    saveFileName = new File(saveFileFullPath + ".doc");
                                }

                                document.saveCopyAs(saveFileName.getAbsolutePath());
                            }
                        }
                        document.quit();
                        document = null;
                        WordApplication.releaseWord();
                    }
                    else
                    {
                        // The document is kept with the component, and the user may also pick a
                        // disk location. Otherwise, or when the chooser is cancelled,
                        // getDefaultNewDocFile supplies a free name in the runtime local
                        // directory. The saved file then becomes the document path in the start
                        // field and in the mapping.
                        File saveFileName = null;
                        int choice2 = JOptionPane
                                .showConfirmDialog(
                                        editorPanel,
                                        ResMgr.getMessage(CLASS, 67975,
                                                "This new document will be stored with this component.\nDo you also want to save it to disk right now?"),
                                        ResMgr.getMessage(CLASS, 25004, "Save New Document"),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE, null);

                        if (JOptionPane.YES_OPTION == choice2)
                        {
                            saveFileName = getSelectedFile(JFileChooser.SAVE_DIALOG);
                            if (saveFileName != null && !saveFileName.toString().equals(""))
                            {
                                String saveFileFullPath = saveFileName.getAbsolutePath();
                                if (!saveFileFullPath.endsWith(".doc")
                                        && !saveFileFullPath.endsWith(".docx")
                                        && !saveFileFullPath.endsWith(".docm"))
                                {
                                    saveFileName = new File(saveFileFullPath + ".doc");
                                }
                            }
                            else
                            {
                                // save to new local file
                                try
                                {
                                    saveFileName = getDefaultNewDocFile();
                                }
                                catch (Exception e)
                                {
                                    ExceptionHandler.showSystemError(
                                            editorPanel,
                                            e,
                                            new IString(
                                                    CLASS,
                                                    75791,
                                                    "Unable to create file."));//$NON-NLS-1$
                                }
                            }
                        }
                        else
                        {
                            // save to new local file
                            try
                            {
                                saveFileName = getDefaultNewDocFile();
                            }
                            catch (Exception e)
                            {
                                ExceptionHandler.showSystemError(
                                        editorPanel,
                                        e,
                                        new IString(
                                                CLASS,
                                                75791,
                                                "Unable to create file."));//$NON-NLS-1$
                            }
                        }

                        filePath = saveFileName.getAbsolutePath();
                        document.saveCopyAs(filePath);
                        // If saveCopyAs left no file there, the document's own file is copied into
                        // place.
                        if (!saveFileName.exists())
                        {
                            IOUtil.copyFile(document.getDocumentFile(),
                                    saveFileName);
                        }
                        startDocEntry.setText(saveFileName.getName());
                        startDocEntryStatus = true;
                        mappInfo.setFileFullPath(filePath);
                        mappInfo.setFileName(saveFileName.getName());
                        document.quit();
                        document = null;
                        WordApplication.releaseWord();
                    }

                }
                else
                {
                    // A document opened from a file is saved through saveDocToDisk, then Word is
                    // quit and released.
                    document.saveDocToDisk();
                    document.quit();
                    document = null;
                    WordApplication.releaseWord();

                }

                try
                {
                    // Removes the parameter named after the previous start document. Any failure,
                    // such as no such parameter or no component set yet, is ignored.
                    component.removeParameter(ComponentUtils.getValidFileName(toRemoveFileName));
                }
                catch (Exception e)
                {
                    // ignore
                }

                // Cleared so the next close does not treat an opened file as a new document.
                isBlank = false;
            }
            catch (Exception e)
            {
                // If the document is closed before the clean up occurs.
                // This object is useless, show no App. Exception
                if (document != null)
                {
                    try
                    {
                        // Recovery when the close failed while document is still set. A new Word
                        // instance opens the recorded path, or a blank document when the path is
                        // empty, and quits it so Word is released. Failures here are only logged.
                        wordAppl = new WordApplication(false);
                        String fullPath = mappInfo.getFileFullPath();
                        if (fullPath.length() > 0)
                        {
                            document = new WordDocument(new File(fullPath), null, wordAppl);
                        }
                        else
                            document = new WordDocument(null, null, wordAppl);

                        document.quit();
                        WordApplication.releaseWord();
                    }
                    catch (Exception ex1)
                    {
                        SysLog.log(3, ex1, ResMgr.getMessage(CLASS, 39855,
                                "The Microsoft Word application could not be invoked. "
                                        + "Please ensure that it is properly installed."));//$NON-NLS-1$
                    }
                }
                else
                {
                    // The document reference was already cleared, so the error is shown to the
                    // user.
                    ExceptionHandler.showSystemError(
                            editorPanel,
                            e,
                            new IString(CLASS, 97832,
                                    "Closing and Saving of document had "
                                            + "ComException"));//$NON-NLS-1$
                }
            }

        }
    }


    /** Get the File used to store a new document in the runtime local directory.
     * The file that this returns does not exist at the time of the call.
     * @return The File
     * @throws Exception If the temp dir cannot be gotten
     */
    private File getDefaultNewDocFile() throws Exception
    {
        // Returns the first free name in the runtime local directory: NEW_DOC_NAME plus .doc, then
        // NEW_DOC_NAME1.doc, NEW_DOC_NAME2.doc and so on. When the first two exist,
        // NEW_DOC_NAME2.doc is returned.
        File toReturn = new File(SysRuntime.getRuntimeLocalDir().getAbsolutePath(),
                NEW_DOC_NAME + ".doc");

        int pos = 1;

        while (toReturn.exists())
        {
            toReturn = new File(SysRuntime.getRuntimeLocalDir().getAbsolutePath(),
                    NEW_DOC_NAME + pos + ".doc");

            pos++;
        }

        return toReturn;
    }

    /**
     * This method sets the <strong>DtComponent</strong> object as a member to this class so that the parameters
     * from the component instance can be added to the parameter bean for selection.
     *
     * @param component The <strong>DtComponent</strong> instance whose parameters are offered for selection.
     */
    public void setDtComponent(DtComponent component)
    {
        // Switches the GUI to a component. The selection is cleared, the component becomes the
        // chooser's active parameter component and the list is reloaded. The index and file panels
        // are hidden.
        this.component = component;

        // Cleared before the list is rebuilt, so names from an earlier component neither show up
        // nor count as duplicates.
        setParametersAdded();
        paramBean.clearSelection();
        try
        {
            // Any failure here, of any Throwable type, is ignored and the list is still loaded.
            paramBean.getVariableBean().setActiveParameterComponent(this.component.getName());
        }
        catch (Throwable e)
        {

        }
        paramBean.setVariableList(getParametersList());

        panelIndex.setVisible(false);
        fileDescPanel.setVisible(false);
        insertNameChkBox.setVisible(true);

        // With no Word instance running, the widgets take the default close option from the
        // component preferences. It stays 0 when none is set or the lookup fails.
        if (wordAppl == null)
        {

            int closeOption = 0;

            // Read the default close option
            try
            {
                PreferenceSet prefs = this.component.getMetaModel().getPreferences();

                if (prefs != null)
                {
                    closeOption = prefs.getPreferenceValue("Default close option", closeOption);
                }
            }
            catch (Exception e)
            {
                // ignore prefs
            }

            setDocumentCloseOption(closeOption);
        }
    }

    /**
     * Returns the <code>List</code> of parameters that are to be displayed in the
     * parameter bean.
     */
    public List getParametersList()
    {
        ArrayList retParams = null;
        try
        {
            // First get all potential input parameters
            int[] potentialModes = {1, 3};
            // The list is built from three sources: potential parameters of modes 1 and 3, the
            // component's own parameters of modes 1, 3 and 4, and the variables in
            // parametersAdded. The mode array is cloned, so the callee gets its own copy.
            retParams = (ArrayList) DtUtils.getPotentialParameters(component,
                    potentialModes.clone(), null);

            // Copy derived parameters
            int[] modesIO = {1, 3, 4};

            List tmpLst = VariableUtil.filterMode(component.getParameterList(), modesIO);
            retParams.addAll(tmpLst);

            // Copy parameters added through dialog
            for (int k = 0; k < parametersAdded.size(); k++)
            {
                // A variable from parametersAdded is appended only if no listed variable has
                // exactly the same name. With a and b already listed, an added b is skipped and an
                // added c is appended. Duplicates between the first two sources are not removed.
                boolean contains = false;
                Object obj;
                DtVariable setObj = (DtVariable) parametersAdded.get(k);

                for (Object anObjList : retParams.toArray())
                {
                    obj = anObjList;
                    DtVariable dobj = (DtVariable) obj;
                    if (setObj.getName().equals(dobj.getName()))
                    {
                        contains = true;
                    }

                }
                if (!contains)
                {
                    retParams.add(setObj);
                }

            }
        }
        catch (Exception e)
        {
            ExceptionHandler.showSystemError(
                    editorPanel,
                    e,
                    new IString(CLASS, 19146, "Failed to return parameters."));
        }
        // Null when the first lookup fails, after the error has been shown.
        return retParams;

    }

    /**
     * This method is used to add a parameter to the combo box when the user enters
     * a name while inserting a new parameter inside the word document.
     *
     * @param variable The <strong>DtVariable</strong> which has to be added to the combo.
     */
    public void addParameter(DtVariable variable)
    {
        // Accepts only variables of mode 1; others are refused with a message. An accepted
        // variable is stored unless a name in parametersAdded matches it, ignoring case. The
        // chooser list is reloaded in each branch that does not throw.
        try
        {
            variable.getType();
            variable.getStructure();
            if (variable.getMode() != 1)
            {
                showError(ResMgr.getMessage(CLASS, 81722, "Only input parameters are allowed."));//$NON-NLS-1$
                paramBean.setVariableList(getParametersList());
            }
            else
            {
                if (!ifParamaterNameExist(variable.getName()))
                {
                    parametersAdded.add(variable);
                }
                else
                {
                    showError(ResMgr.getMessage(CLASS, 50955, "Parameter already exists."));//$NON-NLS-1$
                }

                paramBean.setVariableList(getParametersList());
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.showSystemError(
                    editorPanel,
                    e,
                    new IString(CLASS, 70910,
                            "Parameter could not be added to the component."));//$NON-NLS-1$
        }
    }


    /**
     * This method is used to display error messages.
     *
     * @param msg The <strong>String</strong> containing the error message to be displayed.
     */
    public void showError(final String msg)
    {
        // The dialog is posted to the event queue, so this returns at once. Callers such as
        // addArrayTable go on to return before the user sees it.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                JOptionPane.showMessageDialog(editorPanel, msg, ResMgr.getMessage(CLASS, 59235, "Error"), JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * This method is used to display informational messages.
     *
     * @param msg The <strong>String</strong> containing the Informational message to be displayed.
     */
    public void showInfo(final String msg)
    {
        // Posted to the event queue like showError, so the caller does not wait for the user.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                JOptionPane.showMessageDialog(editorPanel, msg, ResMgr.getMessage(CLASS, 17678, "Information"), JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }

    /**
     * This method checks if a parameter name exists in the parameters which are being displayed.
     *
     * @param name The <strong>String</strong> containing the string to be checked.
     */
    public boolean ifParamaterNameExist(String name)
    {

        // Looks only at variables in parametersAdded, not at the component's parameters, and
        // ignores case, so "Speed" matches "speed".
        for (int i = 0; i < parametersAdded.size(); i++)
        {
            if (((DtVariable) parametersAdded.get(i)).getName()
                    .equalsIgnoreCase(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This method saves the input selected from the file chooser created before and copies it to a temporary file
     * so that it can be displayed inside the word document.
     *
     * @param selectedFile The <strong>File</strong> which contains the file which has been selected from the
     * file chooser.
     */
    private File saveFileToTemp(File selectedFile) throws Exception
    {
        // ensure we're not saving to the same folder as we're using
        File tempDir = SysRuntime.getRuntimeLocalDir();
        // Opening the output stream on the source itself would empty it before the copy. A file
        // already in the runtime local directory is therefore copied into a subfolder instead.
        // mkdir's result is not checked, so an existing subfolder is reused.
        if (tempDir.getCanonicalPath().equals(selectedFile.getParentFile().getCanonicalPath()))
        {
            tempDir = new File(tempDir, "FIPERtmp");
            tempDir.mkdir();
        }

        // A file of the same name already in the target folder is overwritten.
        File temp = new File(tempDir, selectedFile.getName());
        // try-with-resources closes both streams even when the copy fails, and any exception goes
        // on to addNewWordDoc.
        try (FileInputStream in = new FileInputStream(selectedFile); FileOutputStream out = new FileOutputStream(temp))
        {
            IOUtil.copyStream(in, out);
        }
        return temp;
    }

    /**
     * Returns the live chooser, so callers see and change the same selection the insertions use.
     */
    public VariableChooserAddBean getParameterBean()
    {
        return paramBean;
    }

    /**
     * This returns the <strong>MappingInfo</strong> object from the GUI software.
     *
     * @return <strong>MappingInfo</strong> which contains the mapping information for mapping the different parameters of the component
     * inside the word document which has been opened.
     */
    public MappingInfo getMappingInfoObject()
    {
        // Returns the live object, so changes by the caller show up here, and dispose later
        // disposes it.
        return mappInfo;
    }

    /**
     * This method sets the mapping info to the GUI when it saves it after the user passes the mapping information to the GUI.
     */
    public void setMappingInfoObject(MappingInfo mappingInfo)
    {
        // Adopts a stored mapping only when its path names an existing file ending in .doc, .docx
        // or .docm, matched case-sensitively, so "A.DOC" is refused. The document is then opened
        // in Word and the buttons are enabled. Otherwise the start field is emptied, the buttons
        // are disabled and the current mapping stays.
        boolean nodocument = true;
        filePath = mappingInfo.getFileFullPath();
        boolean exists = new File(filePath).exists();
        if (exists
                && (filePath.endsWith(".doc") || filePath.endsWith(".docx") || filePath.endsWith(".docm")))
        {
            startDocEntry.setText(mappingInfo.getFileName());
            startDocEntryStatus = true;
            // showWordDoc runs before the mapping is replaced, so closeAndSavePreviousDoc prunes
            // the old mapping against the old document and leaves the incoming mapping untouched.
            showWordDoc(filePath);
            mapToWord.setEnabled(true);
            tableOfAllParam.setEnabled(true);
            isBlank = false;
            mappInfo = mappingInfo;
            nodocument = false;
        }
        if (nodocument)
        {
            startDocEntry.setText("");
            startDocEntryStatus = false;
            mapToWord.setEnabled(false);
            tableOfAllParam.setEnabled(false);
        }
    }

    /**
     * This returns the host panel for the word component which contains all the GUI elements.
     *
     * @return <strong>EPanel</strong> which contains the host panel.
     */
    public EPanel getEditorPanel()
    {
        return editorPanel;
    }

    /**
     * Quits the whole Word application and releases it. If quitting fails while a document is set,
     * a hidden Word instance is started, opens the recorded path or a blank document, and is quit,
     * so Word is not left running. The document field is cleared afterwards on each path through
     * the method.
     */
    public void closeActiveDocument()
    {
        if (document != null)
        {
            try
            {
                wordAppl.quit();
            }
            catch (Exception e)
            {
                if (document != null)
                {
                    // If the document is closed before the clean up occurs.
                    // This object is useless, show no App. Exception.
                    try
                    {
                        wordAppl = new WordApplication(false);
                        wordAppl.setVisible(Boolean.FALSE);
                    }
                    catch (Exception ex1)
                    {
                        showError(ResMgr.getMessage(CLASS, 39855,
                                "The Microsoft Word application could not be invoked. "
                                        + "Please ensure that it is properly installed."));//$NON-NLS-1$
                    }
                    if (mappInfo.getFileFullPath().length() > 0)
                    {
                        wordAppl.addDocument(mappInfo.getFileFullPath());
                        wordAppl.quit();
                    }
                    else
                    {
                        wordAppl.addDocument(null);
                        wordAppl.quit();
                    }
                }
                else
                {
                    ExceptionHandler
                            .showSystemError(editorPanel, e, new IString(CLASS, 20570,
                                    "Closing of document had ComException.")); //$NON-NLS-1$
                }

            }
            WordApplication.releaseWord();
            document = null;
        }
    }

    /**
     * Sets the state of the checkbox whether to display Word during execution
     */
    public void setShowWord(boolean showWord)
    {
        showWordChkBox.setSelected(showWord);
    }

    /**
     * Returns the state of the checkbox whether to display Word during execution
     */
    public boolean getShowWord()
    {
        return showWordChkBox.isSelected();
    }

    /**
     * Sets the checkbox to close Word Document
     */
    public void setDocumentCloseOption(int closeOption)
    {
        // Option 0 unticks the box and disables the combo, while 1 and 2 tick it and select index
        // 0 or 1. Any other non-zero value ticks the box and leaves the combo as it was. The open
        // document is not told; only the checkbox listener does that.
        closeChkBox.setSelected(closeOption != 0);
        closeTypeCombo.setEnabled(closeOption != 0);

        if (closeOption == 1)
            closeTypeCombo.setSelectedIndex(0);
        else if (closeOption == 2)
            closeTypeCombo.setSelectedIndex(1);
    }

    /**
     * Returns the state of the checkbox Close Word Document
     */
    public int getDocumentCloseOption()
    {
        // Inverse of setDocumentCloseOption: an unticked box gives 0, otherwise the combo index
        // plus one, so index 1 gives 2.
        if (!closeChkBox.isSelected())
            return 0;
        return closeTypeCombo.getSelectedIndex() + 1;
    }

    public void setSaveLocation(String location)
    {
        // A non-empty location ticks the box and fills and enables the entry. Null or empty clears
        // and disables it.
        if (location != null && location.length() > 0)
        {
            saveCheckBox.setSelected(true);
            saveEntry.setText(location);
            saveEntry.setEnabled(true);
        }
        else
        {
            saveCheckBox.setSelected(false);
            saveEntry.setText("");
            saveEntry.setEnabled(false);
        }
    }

    /**
     * Returns the save location for mapped document (if explicitly requested)
     */
    public String getSaveLocation()
    {
        // An unticked box yields an empty string whatever the entry holds.
        if (saveCheckBox.isSelected())
            return saveEntry.getText();
        return "";
    }

    /** Checks if the start document entry is empty or not
     */
    public boolean getStartDocEntryStat()
    {
        return startDocEntryStatus;
    }

    /** Clears the list of added parameters
     */
    public void setParametersAdded()
    {
        // Empties the list of session-added variables; setDtComponent calls it before reloading
        // the chooser.
        parametersAdded.clear();
    }

    /**
     * Shows a save chooser in fileSelectionDir. On approval the chosen file is stored as the next
     * start directory and as IOUtil's last open directory, and a path without a .doc, .docx or
     * .docm ending gets .doc, so "out" becomes "out.doc". Returns true when a file was approved
     * and false on cancel; the save checkbox listener unticks itself on false.
     */
    private boolean selectSaveLocation()
    {
        saveDialog = new JFileChooser();
        if (fileSelectionDir == null)
            fileSelectionDir = IOUtil.getLastOpenDir();
        saveDialog.setCurrentDirectory(fileSelectionDir);
        if (saveDialog.showSaveDialog(editorPanel) == JFileChooser.APPROVE_OPTION)
        {
            fileSelectionDir = saveDialog.getSelectedFile();
            IOUtil.setLastOpenDir(fileSelectionDir);
            if (fileSelectionDir != null)
            {
                String fName = fileSelectionDir.getAbsolutePath().trim();
                if (fName.length() > 0)
                {
                    if (!(fName.endsWith(".doc") || fName.endsWith(".docx") || fName.endsWith(".docm")))
                        fName = fName + ".doc";
                    saveEntry.setText(fName);
                }
                return true;
            }
        }
        return false;
    }

    public void tableOfAllParameter()
    {
        try
        {
            // Writes each scalar String, Integer, Bool or Real parameter of the chooser list as
            // name = value, each with its own bookmark, moving the selection down after each. The
            // list is sorted in place, and arrays are flattened to one reference per element
            // before filtering.
            List params = paramBean.getVariableList();

            // Collections.sort needs comparable elements; a failure is caught below and shown as
            // an error.
            Collections.sort(params);

            List prefs = VariableUtil.flattenVariableCollectionToVariableReferenceList(params,
                    VariableUtil.ArrayFlattenMethod.EACH_ELEMENT);


            int j = 0;

            for (int i = 0; i < prefs.size(); i++)
            {
                VariableReference paramObj = (VariableReference) prefs.get(i);
                String strType = paramObj.getVariable().getType();

                String paramToInsert = paramObj.getDisplayName();

                // File parameters are left out here, unlike in single insertion. For a Real speed
                // and a File image, only speed is written.
                int paramStruct = paramObj.getStructure();
                // Only scalar String, Integer, Bool and Real parameters
                if (paramStruct != 1
                        || (!strType.equalsIgnoreCase("com.elranex.datatype.String")
                                && !strType.equalsIgnoreCase("com.elranex.datatype.Integer")
                                && !strType.equalsIgnoreCase("com.elranex.datatype.Bool")
                                && !strType.equalsIgnoreCase("com.elranex.datatype.Real")))
                    continue;

                j++;
                // The parameter is recorded in the mapping before its bookmark is written.
                mappInfo.addParamName(paramObj);

                String bkMark = getBookMarkName(paramToInsert);

                // Create the bookmark and add to table.
                document.setFontColorForSelection(true);

                mappInfo.addBookMarkMap(paramToInsert, bkMark);
                // True forces name = value output whatever the checkbox says; the selection is
                // then moved down before the next entry.
                document.addBookmark(paramToInsert, bkMark, true, false);
                document.moveDownSelection();
                checkParam.add(paramToInsert);
            }

        }
        catch (Exception e)
        {
            ExceptionHandler.showSystemError(
                    editorPanel,
                    e,
                    new IString(CLASS, 37863,
                            "Error adding table of parameters."));
        }
    }

    /**
     * Removes the action listeners and children of the buttons.
     */
    private void clearAll()
    {
        // Detaches the action listeners of mapToWord, tableOfAllParam and newDoc and removes their
        // child components. dispose calls it before it nulls those buttons.
        EventListener[] listeners = mapToWord.getListeners(ActionListener.class);
        if (listeners != null && listeners.length > 0)
        {
            for (int i = 0; i < listeners.length; i++)
            {
                mapToWord.removeActionListener((ActionListener) listeners[i]);
            }
        }
        mapToWord.removeAll();

        listeners = tableOfAllParam.getListeners(ActionListener.class);
        if (listeners != null && listeners.length > 0)
        {
            for (int i = 0; i < listeners.length; i++)
            {
                tableOfAllParam.removeActionListener((ActionListener) listeners[i]);
            }
        }
        tableOfAllParam.removeAll();

        listeners = newDoc.getListeners(ActionListener.class);
        if (listeners != null && listeners.length > 0)
        {
            for (int i = 0; i < listeners.length; i++)
            {
                newDoc.removeActionListener((ActionListener) listeners[i]);
            }
        }
        newDoc.removeAll();
    }

    /**
     * Lists the macros available in the current document. If a Word security setting
     * prevents access, a warning is shown in the macro panel instead.
     * @return list of String names of macros found, or null.
     */
    private Collection getMacroInfo()
    {
        // Returns null while no Word instance exists. Otherwise it asks the document for its
        // macros. A single "NaN" entry means Word refused the listing, and a warning with setup
        // steps is shown in the macro panel instead of a list. Any other result clears the warning
        // and is returned.
        if (wordAppl == null)
            return null;

        Vector ret = document.macroSetup();

        if (ret.size() == 1 && ret.get(0).equals("NaN"))
        {
            // unable to do listing of macros
            String wordversion = wordAppl.getVersion();
            String message = ResMgr.getMessage(CLASS, 25904,
                    "Access to macro information was not allowed due to a Word security setting.\nAvailable macros cannot be listed." +
                    "\n\nTo allow access, open Word, select Tools->Macro->Security... and select the option " +
                    "\"Trust access to Visual Basic Project\" on the \"Trusted Sources\" tab");
            // The version string decides which set of instructions is shown.
            if (wordversion != null && wordversion.startsWith("12"))
            {
                // Word 2007
                message = ResMgr.getMessage(CLASS, 8003,
                        "Access to macro information was not allowed due to a Word security setting.\nAvailable macros cannot be listed." +
                        "\n\nTo allow access, open Word, select the \"Developer\" tab, select \"Macro Security\", and select the option " +
                        "\"Trust access to the VBA Project object model\"\n(also accessible by clicking the Office button--> Word Options, " +
                        "selecting \"Trust Center\" and clicking the \"Trust Center Settings\" button).");
            }
            getMacroPanel().showWarning(message);
            return null;
        }
        else
        {
            getMacroPanel().showWarning(null);
            return ret;
        }
    }

    /**
     * Ends the session and drops references. Word is closed first, while document and wordAppl are
     * still set, and clearAll runs before the buttons are nulled because it dereferences them.
     * After this the instance cannot be used again, and the MappingInfo handed out by
     * getMappingInfoObject is disposed too.
     */
    public void dispose() throws Exception
    {
        closeActiveDocument();
        if (editorPanel != null)
        {
            editorPanel.removeAll();
            editorPanel = null;
        }
        if (mappInfo != null)
        {
            mappInfo.dispose();
            mappInfo = null;
        }
        clearAll();
        if (mapToWord != null)
        {
            mapToWord.setToolTipText(null);
            mapToWord.setIcon(null);
            mapToWord.removeAll();
            mapToWord = null;
        }
        if (tableOfAllParam != null)
        {
            tableOfAllParam.setToolTipText(null);
            tableOfAllParam.setIcon(null);
            tableOfAllParam.removeAll();
            tableOfAllParam = null;
        }
        if (newDoc != null)
        {
            newDoc.setToolTipText(null);
            newDoc.setIcon(null);
            newDoc.removeAll();
            newDoc = null;
        }
        if (paramBean != null)
        {
            paramBean.setToolTipText(null);
            paramBean.setVariableList(null);
            paramBean.removeAll();
            paramBean = null;
        }
        if (openDialog != null)
        {
            openDialog.setCurrentDirectory(null);
            openDialog.removeChoosableFileFilter(theFilter);
            theFilter = null;
            openDialog.removeAll();
            openDialog = null;
        }
        if (saveDialog != null)
        {
            saveDialog.setCurrentDirectory(null);
            if (editorPanel != null)
            {
                editorPanel.removeAll();
                editorPanel = null;
            }
            saveDialog.removeAll();
            saveDialog = null;
        }
        if (parametersAdded != null)
        {
            parametersAdded = null;
        }
        wordAppl = null;
        document = null;
        component = null;
        parametersAdded = null;
        filePath = null;
        toRemoveFileName = null;
        checkParam = null;

        if (showWordChkBox != null)
        {
            showWordChkBox.removeAll();
            showWordChkBox = null;
        }
        if (saveCheckBox != null)
        {
            saveCheckBox.removeAll();
            saveCheckBox = null;
        }
        if (saveEntry != null)
        {
            saveEntry.removeAll();
            saveEntry = null;
        }
        if (startDocEntry != null)
        {
            startDocEntry.removeAll();
            startDocEntry = null;
        }
        if (instructPanel != null)
        {
            instructPanel.removeAll();
            instructPanel = null;
        }
        if (startingDocPanel != null)
        {
            startingDocPanel.removeAll();
            startingDocPanel = null;
        }
        if (outputDocPanel != null)
        {
            outputDocPanel.removeAll();
            outputDocPanel = null;
        }
        if (mainPanel != null)
        {
            mainPanel.removeAll();
            mainPanel = null;
        }
    }

}
