package com.elranex.component.abaqus.gui;

import com.elranex.common.gui.EComboBox;
import com.elranex.component.abaqus.AbaqusEditorInterface;
import com.elranex.component.abaqus.util.AbaqusParameter;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.SubstitutionException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 *  Base class for the input and output files tabs in the Abaqus Editor
 *
 */
public abstract class AbstractAbaqusFileTab extends JPanel {
  private static final transient Class<AbstractAbaqusFileTab> CLASS = AbstractAbaqusFileTab.class;

  protected static final String NEW_LINE = "\n";
  protected static final String EMPTY_STR = "";

  /** Abaqus COMPONENT */
  protected final DtComponent dtComponent;

/**
 *  Instance of the Abaqus Editor
 */
  protected final AbaqusEditorInterface parent;

/**
 *  Center tabbed pane
 */
  protected JTabbedPane centerPane;

  /**
   *  Text field holding the file path
   */
  protected JTextField txtFilePath;

  /**
   *  Progress bar that keeps track of the status of parsing the files ranging from 0% ->100%
   */
  protected JProgressBar status;

  /**
   * Status Label associated with status progress bar
   */
  protected JLabel statusLabel;

/**
 *  Button on the Abaqus Editor that "reads" the files listed. I.e. parses the information within the files to display in the abaqus editor
 */
  protected JButton btnReadFiles = new JButton(ResMgr.getMessage(CLASS, 38771, "Read File"));

  /**
   *  Browse button
   */
  protected JButton btnBrowseInp = new JButton(ResMgr.getMessage(CLASS, 35965, "Browse..."));

  /**
   * Check box for computing field values
   */
  protected JCheckBox chkUseFields = new  JCheckBox(ResMgr.getMessage(CLASS, 68191, "Compute Field Values"));

  /**
   * Allows computing output values from output files (.odb)
   */
  protected JCheckBox computeValues = new  JCheckBox(ResMgr.getMessage(CLASS, 56574, "Compute Output Values"));

  /**
   * Allows you to use custom scripts
   */
  protected JCheckBox customScripts = new  JCheckBox(ResMgr.getMessage(CLASS, 51269, "Use Custom Scripts"));

  /**
   * Allows you to use python to run custom scripts instead of Abaqus/CAE
   */
  protected JCheckBox usePythonToRunCustomScripts = new  JCheckBox(ResMgr.getMessage(CLASS, 99764, "Use Python"));

  /**
   *  combo box that contains all associated file fields. I.e. if there are include files in a input deck file, the combo box containing the list of include files will be populated.
   */
  protected EComboBox associatedFilesList = new EComboBox();

  /**
   *  All parameters panel
   */
  protected ParamPanel allParamsPanel = null;

  /**
   *  All parameters located inside file.
   */
  protected List<AbaqusParameter> params = new ArrayList<AbaqusParameter>();

  /**
   * Saved list of params if the main input file is parsed more than once.
   */
  protected List<AbaqusParameter> oldParams = null;

  /**
   * List of the filters currently being used
   */
  protected Set<String> filters = new HashSet();

  /**
   * Thread for the parse currently or last started; built by getNewReadFile().
   */
  protected ReadFile fileReader;

  /**
   * Holds the path shown before the first setFilePath() call; later calls leave it unchanged.
   */
  protected String oldFile = "";

  /**
   * Becomes true once any parse has been started and is not cleared here.
   */
  protected boolean reread = false;

  //If reading file currently
  protected boolean readingFile = false;

  /**
   *  Listener for the Browse button
   */
  private ActionListener btnBrowseListener = new ActionListener() {
    public void actionPerformed(ActionEvent evt) {
      handleBrowseButton(evt);
    }
  };

/**
 *  Listender for the read button
 */
  private ActionListener btnReadListener = new ActionListener() {
    public void actionPerformed(ActionEvent evt) {
      handleReadButton(evt);
    }
  };

  /**
   * Listener for the check box that allows you to use the custom scripts
   */
    private ActionListener customScriptListener = new ActionListener() {
    public void actionPerformed(ActionEvent evt) {
      handleCustomScript(evt);
    }
  };

  /**
   * Constructor
   * @param dtComp the dt component
   * @param parent the editor interface
   * @param title the label for the associated files list
   * @throws SDKException for issues
   */
  public AbstractAbaqusFileTab(DtComponent dtComp, AbaqusEditorInterface parent, String title)
      throws SDKException {
    // Both fields must be set before init(), which hands dtComponent to ParamPanel. init() also
    // calls the abstract getMode(), getCustomScriptToolTip() and enableComputeValues() while the
    // subclass constructor has not yet run, so overrides must not depend on subclass fields.
    this.dtComponent = dtComp;
    this.parent = parent;

    init(title);
  }


  /**
   *  Gets this tabs ParamPanel
   *
   * @return    The allParamsPanel value
   */
  public ParamPanel getAllParamsPanel() {
    return allParamsPanel;
  }

  public boolean getReRead() {
    return reread;
  }

  /**
   *  Get the text from the filepath field
   *
   * @return    The filePath
   */
  public String getFilePath() {
    return txtFilePath.getText();
  }

  /**
   *  Set the text for the file path field
   *
   * @param path  The new filePath value
   */
  public void setFilePath(String path) {
    // Only the first replaced value is kept; null or "" counts as not yet captured.
    if(oldFile == null || oldFile.equals("")) {
      oldFile = getFilePath();
    }
    txtFilePath.setText(path);
  }

  /**
   * Parse the file to find the associated parameters for this file.
   */
  public void readFile() {
    String path = getFilePath();
    // Handle model directory substitution on file name
    if(path.indexOf("{modeldir}") != -1) {
      try {
        path = FileUtil.substituteModelDir(path, dtComponent.getModelManager().getModelDirectory());
      }
      catch (SubstitutionException e) {
        path = getFilePath();
      }
      catch (DtModelException e) {
        path = getFilePath();
      }
    }

    if(!new File(path).exists()) {
      JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 20618, "File does not exist, cannot parse."),
        ResMgr.getMessage(CLASS, 10178, "Parse Warning"),
        JOptionPane.WARNING_MESSAGE);
      return;
    }
    // Guards against starting a second reader thread. Nothing in this class clears the flag, so
    // further Read clicks do nothing until something else resets it.
    if(readingFile == false) {
      readingFile = true;
      statusLabel.setVisible(true);
      status.setVisible(true);

      String configPath = EMPTY_STR;

      configPath = parent.getConfigPath();
      // Any quote makes this strip the first and last characters, assuming the whole path is
      // wrapped, e.g. "\"C:/a b/cfg.txt\"" becomes C:/a b/cfg.txt.
      if(configPath.indexOf('\"') != -1) {
        configPath = configPath.substring(1, configPath.length() - 1);
      }

      // A missing config only warns; readConfigFile() is still called with this path, so
      // implementations must handle a missing file by using defaults.
      if((new File(configPath) != null && new File(configPath).exists()) && !new File(configPath).isDirectory()) {
          //it exists, and is not a dir so we are all good
      }
      else {
          JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 92805, "Abaqus Config file was not found. Default settings will be used."),
          ResMgr.getMessage(CLASS, 10178, "Parse Warning"), JOptionPane.WARNING_MESSAGE);
      }

      // The config is parsed before the reader thread starts, so the thread sees its settings.
      readConfigFile(configPath);
      fileReader = getNewReadFile();
      fileReader.start();
      reread = true;
    }
  }

  /**
   * Returns if Compute Values check box is selected.
   * @return true if Compute Values check box is selected
   */
  public boolean getComputeValues()
  {
    return computeValues.isSelected();
  }

  public abstract void saveParameters(boolean checkOldParams);

  public abstract void loadParameters();

  /**
   *  Parse the ABAQUS configuration file
   *
   * @param configPath path to the configuration file
   */
  protected abstract void readConfigFile(String configPath);

  /**
   *  Subclasses override this to show the Compute Values check box
   */
  protected boolean enableComputeValues() {
    return false;
  }

  /**
   *  Action for triggering a file browse dialog
   *
   * @param evt      event
   */
  protected void handleBrowseButton(ActionEvent evt) {
    Object result = fileBrowser();
    if(result instanceof File) {
      setFile((File)result);
    }
    //escape was pressed, just return
    else if(result instanceof Boolean) {
        return;
    }
  }

/**
 * Action for triggering a ParseFile. Attempts to parse the file listed in the path text field.
 * @param evt the button press event
 */
  protected void handleReadButton(ActionEvent evt) {
    readFile();
  }

  /**
   * The Python option is meaningful only while custom scripts are selected.
   */
  protected void handleCustomScript(ActionEvent evt) {
    handleUsePythonCheckBox();
  }

  protected void handleUsePythonCheckBox() {
    if (customScripts.isSelected()) {
      usePythonToRunCustomScripts.setEnabled(true);
    }
    else {
      usePythonToRunCustomScripts.setEnabled(false);
    }
  }

  /**
   *  Helper method for triggering a file browse dialog
   *
   * @return    the file that was browsed to
   */
  protected abstract Object fileBrowser();

  /**
   * Sets the appropriate fields on this tab with the contents of the browsed file
   * @param file browserd abaqus file
   */
  protected abstract void setFile(File file);

   protected abstract ReadFile getNewReadFile();

  protected abstract int getMode();

  /**
   *  Method to initialize the panel and its components
   *
   * @param title label for the associated files list
   */
  private void init(String title) {
    // getMode() is a subclass call made during construction (see the constructor).
    allParamsPanel = new ParamPanel(getMode(), dtComponent);
    boolean buildPythonCheckbox = false;
    centerPane = new JTabbedPane();
    txtFilePath = new JTextField(100);
    btnBrowseInp.addActionListener(btnBrowseListener);
    btnReadFiles.addActionListener(btnReadListener);

    customScripts.setToolTipText(getCustomScriptToolTip());
    customScripts.addActionListener(customScriptListener);

    usePythonToRunCustomScripts.setToolTipText(ResMgr.getMessage(CLASS, 99765, "Select the check box to run custom script userscript_odb.py using Python execution instead of Abaqus/CAE execution"));

    JLabel lblFileName = new JLabel(ResMgr.getMessage(CLASS, 80147, "File:                    "));

    status = new JProgressBar();
    status.setValue(0);
    status.setVisible(false);
    statusLabel = new JLabel(ResMgr.getMessage(CLASS, 68335, "Status   "), JLabel.RIGHT);
    statusLabel.setVisible(false);

    Dimension size = status.getPreferredSize();
    size.width = 180;
    status.setPreferredSize(size);
    status.setMinimumSize(size);

    associatedFilesList.setEditable(false);

    // Tab kind is chosen from the title prefix: "Included..." is the input tab; any other title is
    // the output tab, which also gets the Python check box.
    if (title.startsWith("Included")) {
      associatedFilesList.setToolTipText(ResMgr.getMessage(CLASS, 98909, "Combo box contains list of included files in browsed inp file"));
    } 
    else {
      buildPythonCheckbox = true;
      associatedFilesList.setToolTipText(ResMgr.getMessage(CLASS, 72672, "Combo box contains all odb files other than upgradedOdb available at the browsed path"));
    }

    JPanel inputfileFieldsPanel =
        new JPanel(new GridBagLayout());
    inputfileFieldsPanel.add(new JLabel(title),
        new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 10), 0, 0));

    inputfileFieldsPanel.add(associatedFilesList,
        new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                   GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    JPanel chkFilesPanel = new JPanel(new GridBagLayout());

    if(enableComputeValues()) {
      computeValues.setToolTipText(ResMgr.getMessage(CLASS, 11919, 
                "Computing output values can be time consuming for large odb files.  " +
                "Select check box to compute odb outputs during problem setup"));
      chkFilesPanel.add(computeValues,
        new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),  0, 0));
    }

    // Empty filler with weight 1 pushes the status and script controls to the right edge.
    chkFilesPanel.add(new JLabel(),
      new GridBagConstraints(1, 0, 1, 1, 1, 0,
      GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));

    chkFilesPanel.add(statusLabel,
        new GridBagConstraints(2, 0, 1, 1, 0, 0,
                   GridBagConstraints.EAST, GridBagConstraints.NONE,
                   new Insets(3, 0, 3, 0), 0, 0));

    chkFilesPanel.add(status,
        new GridBagConstraints(3, 0, 1, 1, 0, 0,
                   GridBagConstraints.EAST, GridBagConstraints.NONE,
                   new Insets(3, 0, 3, 0), 0, 0));

    chkFilesPanel.add(customScripts,
      new GridBagConstraints(4, 0, 1, 1, 0, 0,
      GridBagConstraints.EAST, GridBagConstraints.NONE,
      new Insets(3, 0, 3, 0), 0, 0));

    if (buildPythonCheckbox) {
      chkFilesPanel.add(usePythonToRunCustomScripts,
        new GridBagConstraints(5, 0, 1, 1, 0, 0,
        GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(3, 0, 3, 0), 0, 0));
      // Syncs the Python box's enabled state with the initial custom-script state.
      handleUsePythonCheckBox();
    }

    JPanel pathPanel = new JPanel(new GridBagLayout());
    pathPanel.add(lblFileName,
                  new GridBagConstraints(0, 0, 1, 1, 0, 0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(3, 0, 3, 10), 0, 0));

    pathPanel.add(txtFilePath,
                  new GridBagConstraints(1, 0, 1, 1, 1, 0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(3, 0, 3, 10), 0, 0));

    pathPanel.add(btnBrowseInp,
                  new GridBagConstraints(2, 0, 1, 1, 0, 0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(3, 0, 3, 10), 0, 0));

    pathPanel.add(inputfileFieldsPanel,
                  new GridBagConstraints(0, 1, 2, 1, 0, 0,
                  GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                  new Insets(3, 0, 3, 10), 0, 0));

    pathPanel.add(chkFilesPanel,
                   new GridBagConstraints(0, 2, 2, 1, 0, 0,
                   GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                   new Insets(3, 0, 3, 10), 0, 0));

    pathPanel.add(btnReadFiles,
                   new GridBagConstraints(2, 2, 1, 1, 0, 0,
                   GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                   new Insets(3, 0, 3, 10), 0, 0));

    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    setLayout(new BorderLayout());
    add(pathPanel, BorderLayout.NORTH);
    add(allParamsPanel, BorderLayout.CENTER);
  }

  /**
   * Gets name of property containing the selected parameters
   * @return property name
   */
  abstract protected String getSelectedParameterProperty();

  /**
   * Gets name of file property
   * @return property name of file containing selected parameters
   */
  abstract protected String getSelectedFileParameterProperty();

  /**
   * Gets tooltip text for running custom scripts
   * @return tooltip text for the custom script
   */
   abstract protected String getCustomScriptToolTip();

  /**
   * Select saved parameters, whether they come from a file or from property
   */
  protected void selectSavedParams() {
    try {
        String fileVal = null;
        // Without a file property, the selection is a single string property. Otherwise the file's
        // lines are joined; a null handler or an empty file gives "".
        if (!this.dtComponent.hasProperty(this.getSelectedFileParameterProperty())) {

            fileVal = ((DtScalarVariable) this.dtComponent.getProperty(this.getSelectedParameterProperty())).getValueObj().getAsString();
        } else {

            FileValueType paramFile = (FileValueType) ((DtScalarVariable) this.dtComponent.getProperty(this.getSelectedFileParameterProperty())).getValueObj();

            StringBuffer fileValBuf = new StringBuffer();

            if (paramFile.getHandler() != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(paramFile.getHandler().getInputStream()));
                try {

                // Newlines go only between lines, e.g. lines "a","b" give "a\nb" with no trailing
                // newline.
                boolean first = true;
                String line = reader.readLine();

                while (line != null) {
                    if(!first) {
                        fileValBuf.append(NEW_LINE);
                    }
                    first = false;
                    fileValBuf.append(line);

                    line = reader.readLine();
                }

                } finally {
                  reader.close();
                }
            }

            fileVal = fileValBuf.toString();

        }

        // When a creation version is recorded, saved values are parameter names
        // that map to display names; otherwise they are display names directly.
        String verCreated = null;
        if (dtComponent.hasProperty("versionCreated")) {
          verCreated = ((DtScalarVariable) this.dtComponent.getProperty("versionCreated")).getValueObj().getAsString();
        }

        // Entries are split on "&&". Only when there is no creation version and no "&&" in the
        // value is "," used, e.g. "p1,p2" gives p1 and p2.
        String sep = "&&";
        if(((verCreated == null) || verCreated.equals(EMPTY_STR)) && (fileVal.indexOf(sep) == -1)) {
          sep = ",";
        }
        String[] params = fileVal.split(sep);
        List newSelectedParams = new ArrayList();

        if ((verCreated == null) || verCreated.equals(EMPTY_STR)) {
            for (int i = 0; i < params.length; i++) {
                // Empty pieces, e.g. from "p1,,p2" or a trailing separator, are skipped.
                if ((params[i] == null) || (params[i].length() <= 0)) {
                    continue;
                }
                // Names the component no longer has are silently dropped.
                if(dtComponent.hasParameter(params[i])) {
                  newSelectedParams.add(params[i]);
                }
            }
        }
        else {
          for (int i = 0; i < params.length; i++) {
            if ((params[i] == null) || (params[i].length() <= 0)) {
              continue;
            }
            // Matching uses this.params, so the file must already have been parsed; with an empty
            // list nothing is selected. Every matching parameter is added, duplicates included.
            for (AbaqusParameter param : this.params) {
              if(param.getName().equals(params[i]) && dtComponent.hasParameter(param.getDisplayName())) {
                newSelectedParams.add(param.getDisplayName());
              }
            }
          }
        }

        this.allParamsPanel.selectGivenParmaters(newSelectedParams);
    } catch (Throwable e) {
        e.printStackTrace();
    }
  }

  /**
   * Gets the associated  files list
   * @return list of associated files
   */
  public EComboBox getAssociatedFilesList() {
    return associatedFilesList;
  }

  /**
   * Reader threads are created per parse by getNewReadFile(); paramsFile stays "" when the
   * no-argument constructor is used.
   */
  protected abstract class ReadFile extends Thread {
    String paramsFile = "";

    public ReadFile() {}
    public ReadFile(String paramFile) {
      paramsFile = paramFile;
    }
  }
}
