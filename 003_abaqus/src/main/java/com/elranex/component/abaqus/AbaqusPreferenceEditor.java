/*
 * Builds a titled preference panel with two fields, an Abaqus config file path with a Browse
 * button and an Abaqus command, and binds them to the "Config Path" and "Abaqus Command"
 * preferences of the Abaqus metamodel. The constructor runs initialize, which lays out the widgets
 * and then loads both preference values into the fields. When the stored config path is empty or
 * points at a missing file, initialize first replaces it with a default path under the install
 * directory. apply copies the field text back into the preferences. The browse flow runs through
 * handleConfigBrowse and configFileBrowser, and configParentPath sets the folder the chooser opens
 * in.
 */
package com.elranex.component.abaqus;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.preferences.AbstractPreferencePanel;
import com.elranex.sdk.preferences.Preference;
import com.elranex.sdk.preferences.PreferenceSet;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Panel that allows users to choose global preferences for the Abaqus Component.
 */
public class AbaqusPreferenceEditor extends AbstractPreferencePanel
{
  private static final long serialVersionUID = 1L;
  /**
   * Key under which every ResMgr message lookup in this panel is made.
   */
  private static final transient Class CLASS = AbaqusPreferenceEditor.class;

  private MetaModel metaModel;

  private JTextField txtAbaqusCmd;
  private JTextField txtConfig;

  private Preference configPref;
  private Preference cmdPref;

  /**
   * Folder the config file chooser opens in; set from the loaded config path and replaced after
   * each approved selection.
   */
  private String configParentPath;

  public AbaqusPreferenceEditor()
  {
    try {
      initialize();
    }
    catch (Exception e)
    {
      // Any exception escaping initialize is only logged, so construction still completes,
      // possibly with a partly built panel.
      SysLog.log(3, e, ResMgr.getMessage(CLASS, 6219, "Error initializing Abaqus preference editor"));
    }
  }

  public Component getPanel()
  {
    return this;
  }

  public void initialize()
  {
    EtchedBorder border = new EtchedBorder(EtchedBorder.RAISED,
                                           Color.white, new Color(142, 142, 142));
    this.setBorder(new TitledBorder(border,
                                    ResMgr.getMessage(CLASS, 10650, "Abaqus Preferences")));

    this.setLayout(new BorderLayout());

    JPanel innerPanel = new JPanel(new GridBagLayout());
    // One constraints object is reused and each add reads its current values, so every gridx,
    // gridy and fill change before an add places the next widget. Row 0 holds the config label,
    // field and button, and row 1 holds the command label and field; only the text fields stretch
    // horizontally.
    GridBagConstraints gbc =
    new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.NORTH,
            GridBagConstraints.NONE, new Insets(5,5,5,5), 1, 1);

    txtConfig = new JTextField(100);
    txtAbaqusCmd = new JTextField(100);

    Dimension size = txtConfig.getPreferredSize();
    size.width = 300;
    txtConfig.setPreferredSize(size);
    txtConfig.setMinimumSize(size);

    Dimension size2 = txtAbaqusCmd.getPreferredSize();
    size2.width = 300;
    txtAbaqusCmd.setPreferredSize(size2);
    txtAbaqusCmd.setMinimumSize(size);

    JButton btnBrowseConfig = new JButton(ResMgr.getMessage(CLASS, 35965, "Browse..."));
    btnBrowseConfig.setToolTipText(ResMgr.getMessage(CLASS, 21109, "Browse to the Abaqus config file."));

    btnBrowseConfig.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        handleConfigBrowse(evt);
      }
    });

    JLabel configLabel = new JLabel(ResMgr.getMessage(CLASS, 20106, "Config File Path:"));
    JLabel abaqusCmdLabel = new JLabel(ResMgr.getMessage(CLASS, 46819, "Abaqus Command:"));

    innerPanel.add(configLabel, gbc);

    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    innerPanel.add(txtConfig, gbc);

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx = 2;
    innerPanel.add(btnBrowseConfig, gbc);

    gbc.gridx = 0;
    gbc.gridy = 1;
    innerPanel.add(abaqusCmdLabel, gbc);

    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    innerPanel.add(txtAbaqusCmd, gbc);

    add(innerPanel, BorderLayout.NORTH);

    // If the lookup or a preference read throws, the error is shown and the fields stay empty,
    // leaving metaModel, configPref or cmdPref possibly null.
    try {
      metaModel = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Abaqus");
      PreferenceSet prefSet = metaModel.getPreferences();
      configPref = prefSet.getPreference("Config Path");
      // The default is written into the preference itself, not only the field. For example,
      // install path /opt/app with '/' separators yields
      // /opt/app/reffiles/SMAFIPconfig/AbqConfig.txt.
      if("".equals(configPref.getAsString()) || !(new File(configPref.getAsString()).exists())) {
        String path = System.getProperty("fiper.system.installpath") + File.separatorChar +
                      "reffiles" + File.separatorChar + "SMAFIPconfig" + File.separatorChar + "AbqConfig.txt";
        configPref.setValue(path);
      }
      String configPath = configPref.getAsString();

      // getParent gives null for a bare file name, and JFileChooser then opens in its default
      // directory.
      configParentPath = (new File(configPath)).getParent();

      txtConfig.setText(configPath);

      cmdPref = prefSet.getPreference("Abaqus Command");
      txtAbaqusCmd.setText(cmdPref.getAsString());

    }
    catch (Exception e)
    {
      ExceptionHandler.showSystemError(this, e, ResMgr.getMessage(CLASS, 51219, "Error updating Abaqus preferences panel"));
    }
  }

  public boolean apply()
  {
    try
    {
      // The config value is written first, so if it throws, the command preference is left
      // unchanged; true is returned only when both writes succeed.
      configPref.setValue(txtConfig.getText());

      cmdPref.setValue(txtAbaqusCmd.getText());

      return true;
    }
    catch (VariableException e)
    {
      ExceptionHandler.showSystemError(this,
                                       e, new IString(CLASS, 20427, "Error setting Abaqus preferences"));
      return false;
    }
    catch (RuntimeException e)
    {
      ExceptionHandler.showSystemError(this, e, ResMgr.getMessage(CLASS, 20427, "Error setting Abaqus preferences"));
      return false;
    }
  }

  public String toString()
  {
    return ResMgr.getMessage(CLASS, 6307, "Abaqus");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Icon getIcon()
  {
    try
    {
      // Any failure, including a metaModel that was never set, yields null instead of an
      // exception.
      return metaModel.getIcon(16);
    }
    catch(Exception e)
    {
      return null;
    }
  }

   /**
   * Method to handle actions from the browse button for the config file text field.
   * @param evt the button event
   */
  private void handleConfigBrowse(ActionEvent evt) {
    Object result = configFileBrowser();
    File selectedFile;
    try {
      // configFileBrowser returns Boolean.FALSE on cancel, so this cast fails and the text field
      // is left as it was.
      selectedFile = (File)result;
    }
    catch(ClassCastException e) {
      // escape was pressed, just return
      return;
    }
    txtConfig.setText(selectedFile.getAbsolutePath());
  }

  /**
   * Helper method to pop up the file browsing dialog for the config file text file.
   * @return object which is either the selected File or else Boolean.FALSE if cancelled
   */
  private Object configFileBrowser() {
    JFileChooser chooser = new JFileChooser(configParentPath);
    javax.swing.filechooser.FileFilter filter = new javax.swing.filechooser.FileFilter() {
      public boolean accept(File pathname) {
        // Directories are accepted so the user can navigate into them; files match on a
        // case-insensitive .txt ending.
        if (pathname.getName().toLowerCase().endsWith(".txt") || pathname.isDirectory()) {
          return true;
        }
        else {
          return false;
        }
      }

      public String getDescription() {
        return ResMgr.getMessage(CLASS, 74541, "*.txt");
      }
    };
    chooser.addChoosableFileFilter(filter);
    chooser.setFileFilter(filter);
    chooser.setDialogTitle(ResMgr.getMessage(CLASS, 45128, "Select the path to the Abaqus config file."));

    if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      // The start folder is remembered before the extension is appended, so the next dialog
      // reopens where the user picked.
      configParentPath = file.getParent();
      // Appends the extension when it is missing, e.g. "abq" becomes "abq.txt"; this check
      // ignores case, like the filter.
      if(!file.getName().toLowerCase().endsWith(".txt")) {
        // The resulting path is not checked for existence, so the field may name a file that is
        // not on disk.
        file = new File(ResMgr.getMessage(CLASS, 45094, "{0}.txt", file.getAbsolutePath()));
      }
      return file;
    }
    else {
      // Returned for both Cancel and closing the dialog; handleConfigBrowse treats any non-File
      // result as no selection.
      return Boolean.FALSE;
    }
  }
}
