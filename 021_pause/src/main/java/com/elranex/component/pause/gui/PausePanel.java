package com.elranex.component.pause.gui;

import com.elranex.common.encode.EncodingException;
import com.elranex.common.encode.Encrypt;
import com.elranex.common.gui.EButton;
import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.Utility;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.SubstitutionException;
import com.elranex.sdk.vars.Variable;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.AndTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *
 * PausePanel governs the GUI settings for the Pause component.
 */
public class PausePanel implements PausePanelIfc {
  private final static transient Class CLASS = PausePanel.class;

  private MetaModel metaModel = null;
  JCheckBox showGUIChkBox;
  JCheckBox showCustDialChkBox;
  ETextArea custDialTxtArea;
  JCheckBox waitForFileChkBox = new JCheckBox();
  ETextField fileNameTextField = new ETextField();
  JCheckBox searchForStringChkBox = new JCheckBox();
  ETextField searchStringTextField = new ETextField();
  JCheckBox ignoreCaseChkBox = new JCheckBox();

  JButton browseBtn;
  boolean waitForFile = false;
  /**
   * Holds the name as typed, which may contain symbolics and a '*' wildcard.
   */
  String absolutePathFileName = ""; //fully qualified
  String relativePathFileName = ""; //only filename
  String parentPathFileName = "";
  boolean searchForString = false;
  String searchString = "";
  boolean ignoreCase = false;
  JCheckBox ignoreCaseEmailChkBox = new JCheckBox();

  EButton emailAcctBtn = new EButton(ResMgr.getMessage(CLASS,38363, "E-mail Account Settings...")); //@TRN
  JPanel acctOptionsPanel = new JPanel(new GridBagLayout());

  boolean waitForEmail = false;
  String sender = "";
  String user = "";
  String host = "";
  String protocol = "";
  String mbox = "";
  String searchEmailString = "";
  String password = "";
  Date startedDate = null;
  /**
   * -1 means no poll has succeeded yet. After that it holds the folder size seen last.
   */
  int msgCount = -1;

  JPanel configPanel;
  JPanel runtimePanel;

  JFileChooser fileChooser = null;
  File fileSelectionDir = null;
  boolean showGUI = true;
  boolean showCustomGUI = false;
  String custDialogue = "";

  WaitForMailPanel waitForMailPanel = new WaitForMailPanel(this);

  private FilenameFilter fileNameFilter;
  private Pattern filePattern;
  private Collection<? extends Variable> parameterList;
  private RuntimeEnv runtime;

  //Component initialization
  private void jbInit() throws Exception {
    // The dialog, file and e-mail sections are stacked in rows 0, 1 and 2.
    configPanel = new JPanel();

    configPanel.setLayout(new GridBagLayout());
    configPanel.add(getShowDialoguePanel(),
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                    , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0), 0, 0));

    configPanel.add(getWaitForFilePanel(),
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                    , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0), 0, 0));
    configPanel.add(getWaitForEmailPanel(),
            new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0
                    , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 0, 10, 0, 0), 0, 0));
  }

  private JPanel getShowDialoguePanel() {
    JPanel showDialoguePanel = new JPanel(new GridBagLayout());

    showDialoguePanel.add(getShowGUIChkBox(),
        new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
            , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 0, 8, 0, 0), 0, 0));

    // The custom message widgets are enabled only while "show dialog" is selected. The text area
    // also needs its own check box.
    getShowGUIChkBox().setSelected(showGUI);
    getShowCustDialChkBox().setSelected(showCustomGUI);
    getShowGUIChkBox().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (getShowGUIChkBox().isSelected()) {
          getShowCustDialChkBox().setEnabled(true);
          getCustDialTxtBox().setEnabled(true);
        } else {
          getShowCustDialChkBox().setEnabled(false);
          getCustDialTxtBox().setEnabled(false);
        }
      }
    });

    getShowCustDialChkBox().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (getShowCustDialChkBox().isSelected()) {
          getCustDialTxtBox().setEnabled(true);
        } else {
          getCustDialTxtBox().setEnabled(false);
        }
      }
    });
    showDialoguePanel.add(getShowCustDialChkBox(),
        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 27, 0, 0), 0, 0));

    JScrollPane custDialogTxtScrollPane = new JScrollPane(getCustDialTxtBox(),
                                                          JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    showDialoguePanel.add(custDialogTxtScrollPane,
        new GridBagConstraints(1, 1, 1, 2, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5), 0, 20));

    // Applies the same enabling rules once at build time, because the listeners react only to
    // later clicks.
    if (getShowGUIChkBox().isSelected()) {
      getShowCustDialChkBox().setEnabled(true);
      getCustDialTxtBox().setEnabled(getShowCustDialChkBox().isSelected());
    } else {
      getShowCustDialChkBox().setEnabled(false);
      getCustDialTxtBox().setEnabled(false);
    }

    return showDialoguePanel;
  }

  private ETextArea getCustDialTxtBox() {
    if (custDialTxtArea == null) {
      custDialTxtArea = new ETextArea(5, 20);
      // The text is taken from custDialogue when the area is created and again in setActionOptions.
      custDialTxtArea.setText(ResMgr.getMessage(CLASS, 37248, "{0}", custDialogue));
    }
    return custDialTxtArea;
  }

  private JCheckBox getShowCustDialChkBox() {
    if (showCustDialChkBox == null) {
      showCustDialChkBox = new JCheckBox();
      showCustDialChkBox.setText(ResMgr.getMessage(CLASS, 79294, "Custom message:"));
    }
    return showCustDialChkBox;
  }

  private JCheckBox getShowGUIChkBox() {
    if (showGUIChkBox == null) {
      showGUIChkBox = new JCheckBox();
      showGUIChkBox.setText(ResMgr.getMessage(CLASS, 26078, "Show a dialog while paused"));
    }
    return showGUIChkBox;
  }

  private JPanel getWaitForFilePanel() {
    JPanel waitForFilePanel = new JPanel(new GridBagLayout());
    waitForFilePanel.add(waitForFileChkBox,
        new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0
            , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));
    waitForFilePanel.add(fileNameTextField,
        new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 30, 0, 5), 0, 0));

    waitForFileChkBox.setText(ResMgr.getMessage(CLASS, 2114, "Resume as soon as this file exists:"));
    waitForFileChkBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectWaitForFile();
      }
    });
    // Initial state comes from the fields set by setActionOptions.
    waitForFileChkBox.setSelected(waitForFile);
    fileNameTextField.setText(absolutePathFileName);
    browseBtn = new JButton(ResMgr.getMessage(CLASS,29327, "Browse..."));
    browseBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        File file = browse();
        if(file != null) {
          // Only a confirmed selection updates the name. Cancel leaves the field as it was.
          absolutePathFileName = file.getAbsolutePath();
          relativePathFileName = file.getName();
          parentPathFileName = file.getParent();
          fileNameTextField.setText(absolutePathFileName);
        }
      }
    });
    waitForFilePanel.add(browseBtn,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

     searchForStringChkBox.setText(ResMgr.getMessage(CLASS,66442, "Only if this text is found:")); //@TRN
     ignoreCaseChkBox.setText(ResMgr.getMessage(CLASS,21910, "Ignore Case")); //@TRN
     waitForFilePanel.add(searchForStringChkBox,
         new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
           GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 27, 0, 0), 0, 0));
    waitForFilePanel.add(searchStringTextField,
        new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 5), 0, 0));
    waitForFilePanel.add(ignoreCaseChkBox,
        new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    searchForStringChkBox.setSelected(searchForString);
    searchStringTextField.setText(searchString);
    ignoreCaseChkBox.setSelected(ignoreCase);
    // Must run after browseBtn is created above, since selectWaitForFile enables it.
    selectWaitForFile();

    return waitForFilePanel;
  }

  private JPanel getWaitForEmailPanel() {
    JPanel waitForEmailPanel = new JPanel(new GridBagLayout());

    waitForMailPanel.setEnableAllFields(waitForEmail);
    waitForEmailPanel.add(waitForMailPanel.getSenderPanel(),
      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));

    selectWaitForEmail();

    return waitForEmailPanel;
  }

  private void showEmailAccountOptions() {

  }

  /**
   * Returns a description of this panel.
   * @return A description of this panel.
   */
  public String getDescription() {
    return ResMgr.getMessage(CLASS,83393, "The workflow will pause and wait until the following criteria are met, the user presses the 'Continue' button, or the specified resume time expires");
  }

  /**
   * Returns a HashMap containing the user selected options for the Action.
   * Any previous values are overwritten.
   *
   * @return A HashMap with the Action options.  The options are stored by using
   * the option name as the key in the HashMap, and are stored in this HashMap
   * using the following criteria.
   * <ul>
   * <li>Any boolean values are stored as a <em>java.lang.Boolean</em> object.
   * <li>Any String values are stored as a <em>java.lang.String</em> object.
   * <li>Any Integer values are stored as a <em>java.lang.Integer</em> object.
   * <li>Any Double values are stored as a <em>java.lang.Double</em> object.
   * <li>Any Date values are stored as a <em>java.util.Date</em> object.
   * </ul>
   */
  public HashMap getActionOptions() {
    // Keys must match those read in setActionOptions. Booleans are stored as Boolean. Text fields
    // are trimmed, but the account values are stored as returned.
    HashMap optionsMap = new HashMap();
    optionsMap.put("show gui",new Boolean(getShowGUIChkBox().isSelected()));
    optionsMap.put("show custom dialogue",new Boolean(getShowCustDialChkBox().isSelected()));
    optionsMap.put("custom dialogue",new String(getCustDialTxtBox().getText().trim()));
    boolean waitForFile = waitForFileChkBox.isSelected();
    optionsMap.put("wait for file",new Boolean(waitForFile));
    optionsMap.put("file name",fileNameTextField.getText().trim());
    boolean searchForStringStatus = searchForStringChkBox.isSelected();
    optionsMap.put("search for string", new Boolean(searchForStringStatus));
    optionsMap.put("search string", searchStringTextField.getText().trim());
    optionsMap.put("ignore case", new Boolean(ignoreCaseChkBox.isSelected()));
    waitForEmail = waitForMailPanel.getWaitChkBox();
    optionsMap.put("wait for email",new Boolean(waitForEmail));
    optionsMap.put("sender",waitForMailPanel.getSenderEntry().trim());
    optionsMap.put("search string email",waitForMailPanel.getSubjectEntry().trim());
    optionsMap.put("user", waitForMailPanel.getUser());
    
    // The password is stored only in encoded form. If encoding fails, the key is left out and a
    // later setActionOptions keeps the previous password.
    try {
    	optionsMap.put("password", Encrypt.encode(waitForMailPanel.getPassword()));
    }
    catch (EncodingException e) {
    	SysLog.logDebug(new IString(CLASS,16631, "Encryption failed")); //@TRN
    }
    optionsMap.put("receiver host", waitForMailPanel.getHost());
    optionsMap.put("protocol", waitForMailPanel.getProtocol());
    optionsMap.put("mail box", waitForMailPanel.getMailBox());

    return optionsMap;
  }

  /**
   * Stores the passed HashMap containing the Action options into local
   * variables.  Any previous values are overwritten.
   *
   * @param optionsMap A HashMap with the Action options.  The options are
   * stored by using the option name as the key in the HashMap, and are stored
   * in the method call using the following criteria.
   * <ul>
   * <li>Any boolean values are stored as a <em>java.lang.Boolean</em> object.
   * <li>Any String values are stored as a <em>java.lang.String</em> object.
   * <li>Any Integer values are stored as a <em>java.lang.Integer</em> object.
   * <li>Any Double values are stored as a <em>java.lang.Double</em> object.
   * <li>Any Date values are stored as a <em>java.util.Date</em> object.
   * </ul>
   */
  public void setActionOptions(HashMap optionsMap) {
    // Keys that are missing leave the current field value unchanged. A value of another type
    // throws ClassCastException, and a null Boolean throws NullPointerException.
    if (optionsMap.containsKey("show gui")) {
      showGUI = ((Boolean)optionsMap.get("show gui")).booleanValue();
    }
    if (optionsMap.containsKey("show custom dialogue")) {
      showCustomGUI = ((Boolean)optionsMap.get("show custom dialogue")).booleanValue();
    }
    if (optionsMap.containsKey("custom dialogue")) {
      custDialogue = (String)optionsMap.get("custom dialogue");
    }
    if (optionsMap.containsKey("wait for file")) {
      waitForFile = ((Boolean)optionsMap.get("wait for file")).booleanValue();
    }
    if (optionsMap.containsKey("file name")) {
      absolutePathFileName = (String)optionsMap.get("file name");
    }
    if (optionsMap.containsKey("search for string")) {
      searchForString = ((Boolean)optionsMap.get("search for string")).booleanValue();
    }
    if (optionsMap.containsKey("ignore case")) {
      ignoreCase = ((Boolean)optionsMap.get("ignore case")).booleanValue();
    }
    if (optionsMap.containsKey("search string")) {
      searchString = (String)optionsMap.get("search string");
    }
    if (optionsMap.containsKey("wait for email")) {
      waitForEmail = ((Boolean)optionsMap.get("wait for email")).booleanValue();
    }
    if (optionsMap.containsKey("sender")) {
      sender = (String)optionsMap.get("sender");
    }
    if (optionsMap.containsKey("search string email")) {
      searchEmailString = (String)optionsMap.get("search string email");
    }
    if (optionsMap.containsKey("user")) {
      user = (String)optionsMap.get("user");
    }
    if (optionsMap.containsKey("receiver host")) {
      host = (String)optionsMap.get("receiver host");
    }
    if (optionsMap.containsKey("protocol")) {
      protocol = (String)optionsMap.get("protocol");
    }
    if (optionsMap.containsKey("mail box")) {
      mbox = (String)optionsMap.get("mail box");
    }
    if (optionsMap.containsKey("password")) {
      password = (String)optionsMap.get("password");
    } 

    // Widgets exist only after getConfigPanel, and selectWaitForFile needs browseBtn. Before that,
    // the fields are read when the panels are first built.
    if (configPanel != null) {
      getShowGUIChkBox().setSelected(showGUI);
      getShowCustDialChkBox().setSelected(showCustomGUI);
      getCustDialTxtBox().setText(ResMgr.getMessage(CLASS, 37248, "{0}", custDialogue));
      waitForFileChkBox.setSelected(waitForFile);
      selectWaitForFile();
      searchForStringChkBox.setSelected(searchForString);
      ignoreCaseChkBox.setSelected(ignoreCase);
      fileNameTextField.setText(absolutePathFileName);
      searchStringTextField.setText(searchString);
      selectWaitForFile();
      waitForMailPanel.setEnableAllFields(waitForEmail);
      waitForMailPanel.setWaitChkBox(waitForEmail);
      waitForMailPanel.setSenderEntry(sender);
      waitForMailPanel.setSubjectEntry(searchEmailString);
      waitForMailPanel.setUser(user);
      try {
    	  // The password field holds the encoded form. On decode failure the mail panel keeps its
    	  // old password.
    	  waitForMailPanel.setPassword(Encrypt.decode(password));
      } catch (EncodingException e) {
    	  SysLog.logDebug(new IString(CLASS, 33256, "Decryption failed")); //@TRN
      }
      waitForMailPanel.setHost(host);
      waitForMailPanel.setProtocol(protocol);
      waitForMailPanel.setMailBox(mbox);
    }
  }

  /**
   * Returns a JPanel that is displayed in the Action Configuration Wizard
   * dialog.
   *
   * @return A JPanel that is displayed in the Action Configuration Wizard
   * dialog.
   */
  public JPanel getConfigPanel() throws SDKException {
    // Built once. Any construction error is wrapped in SDKException, and configPanel stays null so
    // the next call tries again.
    if(configPanel==null) {
      try {
        jbInit();
      }
      catch(Exception e) {
        throw new SDKException(e,new IString(CLASS, 48164, "Error creating Pause configuration panel")); //@TRN
      }
    }
    return(configPanel);
  }

  /**
   * Converts the specified string to a HTML-formatted string that the
   * EPanelEditor dialog will properly display the wrapped text.
   *
   * @param text A <emp>String</emp> with text to be converted to HTML.
   *
   * @return A <emp>String</emp> that is properly formatted HTML text for the
   * EPanelEditor dialog.
   */
  private String convertString2HTML(String text) {
    // Newlines become <br> inside <html> so the JLabel shows several lines. For example, "a\nb"
    // becomes "<html>a<br>b</html>". Other characters pass through unchanged.
    String tmpStr = "<html>" + text + "</html>";
    return(tmpStr.replaceAll("\\n", "<br>"));
  }

  /**
   * Returns a JPanel that is displayed by the Driver while the job is paused.
   *
   * @return A JPanel that is displayed by the Driver while the job is paused.
   */
  public JPanel getRuntimePanel() {
    JPanel runtimePanel = null;
    JLabel label = null;

    // Returns null when showGUI is false. startedDate is set only when a panel is built.
    if(showGUI) {
      runtimePanel = new JPanel(new GridBagLayout());

      // wrap the text - 50 columns and then format it for the EPanelEditor dialog
      String msg = convertString2HTML(Utility.wrapString(custDialogue, 50));

      // The custom text is used only when the flag is set and the text is not blank. Otherwise the
      // standard paused message is shown.
      if(showCustomGUI && custDialogue!=null && !custDialogue.trim().equals("") ) {
        label = new JLabel(ResMgr.getMessage(CLASS, 37248, "{0}", msg.trim()));
      } else {
        label = new JLabel(ResMgr.getMessage(CLASS,35623, "** This workflow is currently paused **")); //@TRN
      }

      Font font = label.getFont();
      label.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

      runtimePanel.add(label,
          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
      label.setSize((int)label.getSize().getWidth()+20, (int)label.getSize().getHeight()+1);

      // When both file and e-mail waits are set, only the file wait is described.
      if(waitForFile) {
        File watchFile;
        String filename;
        watchFile = new File(this.absolutePathFileName);
        try{
         // If substitution fails, the raw name is shown. Display never stops the job.
         watchFile = new File(FileUtil.substituteSymbolics(this.absolutePathFileName, 
                     this.parameterList,this.runtime,true));
        }catch(SubstitutionException se){
        }
        filename = watchFile.getAbsolutePath();
        String runtimePanelText = ResMgr.getMessage(CLASS, 54242, "Waiting for file {0}", filename);
        if(searchForString) {
          runtimePanelText += ResMgr.getMessage(CLASS,4515, " to contain \"") + searchString + "\""; //@TRN
        }
        ETextArea textArea = new ETextArea();
        textArea.setText(runtimePanelText);
        textArea.setLabelMode();

        runtimePanel.add(textArea,
          new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
          ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

      } else if(waitForEmail) {
        String runtimePanelText = ResMgr.getMessage(CLASS,42159, "Waiting for e-mail from {0}", sender); //@TRN
        ETextArea textArea = new ETextArea();
        textArea.setText(runtimePanelText);
        textArea.setLabelMode();

        runtimePanel.add(textArea,
          new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
          ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
      }

      startedDate = new Date(System.currentTimeMillis());
    }
    return(runtimePanel);
  }

  /**
   * Returns the String label for the button displayed by the Driver while the
   * job is paused.
   *
   * @return The String label for the button displayed by the Driver while the
   * job is paused.
   */
  public String[] getButtonLabels() {
    String[] buttonLabels = {ResMgr.getMessage(CLASS, 40933, "Continue")};
    return(buttonLabels);
  }

  /**
   * Defines the model parameters for the associated model component.  The
   * parameters specify the input and output parameters and if they are required
   * to run.
   *
   * @param  inputParams  A Collection that contains Variable objects.
   */
  public void setParameters(Collection<? extends Variable> inputParams) {
    // Used by checkForFile and getRuntimePanel for symbolic substitution in the file name.
    this.parameterList = inputParams;
  }

  /**
   * Sets the runtime environment and substitutes symbolics in the search string.
   *
   * @param rtEnv An object that holds information about the runtime environment.
   */
  public void setRuntimeEnv(RuntimeEnv rtEnv){
    // Symbolics in the search string are replaced once, without a parameter list. Each call works
    // on the already replaced string. On failure the raw string is kept and a warning goes to the
    // job log.
    this.runtime = rtEnv;
    // Get the substituted value for the search String
    if( (this.searchString != null) &&
        (this.searchString.length()>0)){
          try{
        	  this.searchString = FileUtil.substituteSymbolics(this.searchString,
                                                               null,rtEnv,false);
            }catch(Exception e){
              rtEnv.getJobLog().logWarn(
                new IString(CLASS,85674,"Warning: Failed while checking for substitutions in the search string ({0}) - substitutions will not be performed", this.searchString)); //@TRN
            }
    }
  }

  /**
   * Returns an ArrayList containing Output Parameter objects.
   *
   * @return An ArrayList containing Output Parameter objects.
   */
  public ArrayList getResultParameters() {
    return(null);
  }

  /**
   * Stores the meta model of the given component.
   *
   * @param    comp    The component whose meta model is stored.
   */
  public void setComponent(DtComponent comp) {
    try {
      metaModel = comp.getMetaModel();
    } catch (Exception e) {
      // do nothing
    }
  }

  /**
   * Results are not used by this panel; does nothing.
   *
   * @param    result    An object containing the returned output
   * @param    env       Contains information about the run time environment.
   */
  public void setResult(Object result, RuntimeEnv env) throws RtException {}

  /**
   * Do we need to check resume yet?
   * @return true if yes, false if no
   */
  public boolean hasCustomResume() {
    // Resume is checked only when a file or e-mail wait is set.
    if(!waitForFile && !waitForEmail) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * How long to sleep between checking resume
   * @return number of milliseconds to wait
   */
  public int getCustomResumeInterval() {
    // if doing file, check once every 2 seconds
    if(waitForFile) {
      // File wait takes precedence. When both are set, the mail server is also polled every 2
      // seconds. The 0 goes with hasCustomResume returning false.
      return 2000;
    }
    if(waitForEmail) {
      return 5000;
    }
    return 0;
  }

  /**
   * Are we ready to resume?
   *
   * @return true if yes, false if no
   * @throws RtException to stop the program
   */
  public boolean checkResume() throws RtException {
    boolean resumeCheck = false;

    // Either condition resumes the job. E-mail is checked first, and the file only if no mail
    // matched. An RtException from either stops the job.
    if(waitForEmail) {
      resumeCheck = checkForEmail();
    }

    if(!resumeCheck) {
      if(waitForFile) {
        resumeCheck = checkForFile();
      }
    }

    return resumeCheck;
  }

  private boolean checkForFile() throws RtException {
    boolean fileExists = false;
    int checkIf = 0;
    File checkFile;

    checkFile = new File(this.absolutePathFileName);
    try{
     // Unlike the runtime panel, a substitution failure here throws RtException, which stops the
     // wait instead of polling the raw name.
     checkFile = new File(FileUtil.substituteSymbolics(this.absolutePathFileName, parameterList, runtime, true));
    }catch(SubstitutionException se){
         throw new RtException(se, "Error substituting Symbolics");
    }

    relativePathFileName = checkFile.getName();
    parentPathFileName = checkFile.getParent();

    if(fileNameFilter == null) {
      // Accepts only regular files whose whole name matches filePattern, so directories with a
      // matching name never count.
      fileNameFilter = new FilenameFilter(){
        public boolean accept(File dir, String name) {
          if (!(new File(dir, name)).isFile()) {
            return false;
          }
          Matcher m = filePattern.matcher(name);
          return m.matches();
        }
      };
      // Turns the file name into a regex. Each '*' becomes ".*" and all other characters match
      // literally, so "aaa*.bw" matches "aaaa77.bw". Matching ignores case. The pattern is built only
      // while the filter is null, so later polls reuse the name from the first poll.
      String fileNameRegEx = Pattern.quote(relativePathFileName);
      fileNameRegEx = fileNameRegEx.replace("*", "\\E.*\\Q");
      filePattern = Pattern.compile(fileNameRegEx, Pattern.CASE_INSENSITIVE);
    }

    // A '*' in the last name segment switches to listing the parent directory. A name without a
    // parent is looked up in the current directory ".".
    if(relativePathFileName.indexOf("*") > -1) {
      String files[];
      checkIf = 1;
      if(parentPathFileName == null || parentPathFileName.length() < 1) {
        parentPathFileName = ".";
      }

      File file = new File(parentPathFileName);
      files = file.list(fileNameFilter);
      // File.list gives null when the directory does not exist or cannot be read. The poll then
      // reports "not yet" instead of failing.
      if (files == null) {
        return false;
      }
      // With several matches and a search string, a warning is logged and the files are read in
      // listing order. The first one that contains the text resumes.
      if (files.length > 1 && searchForString) {
        SysLog.logWarn(new IString(CLASS, 6098, "Multiple files that match a wildcard found")); //@TRN

        int i = 0;
        while (!fileExists && i < files.length) {
          fileExists = checkForString(new File(parentPathFileName, files[i++]), searchForString,
              ignoreCase);
        }
      } else if (files.length == 1 && searchForString) {
        // if we found a match, look for the string...
        fileExists = checkForString(new File(parentPathFileName, files[0]), searchForString,
            ignoreCase);
      } else if(files.length > 0) {
        fileExists = true; // found at least one, but we're not searching, so just true
      }
    } else {
      // For a plain name, the file must exist. checkForString returns true when no text is
      // searched. Any error counts as "not yet".
      try {
        if(checkFile.exists()){
         fileExists = checkForString(checkFile, searchForString, ignoreCase);
        }
      } catch (Exception e) {
        fileExists = false;
      }
    }

    return fileExists;
  }

  /**
   * Reads the file line by line, so a search string containing a line break never matches. With
   * ignoreCase, both sides are lowercased with the default locale. Returns true without reading
   * when searchForString is false. Any read error returns false.
   */
  private boolean checkForString(File checkFile, boolean searchForString, boolean ignoreCase) {
    BufferedReader input = null;
    try {
      if(ignoreCase && searchForString) {
        String searchStringLowerCase = searchString.toLowerCase();
        input = new BufferedReader(new FileReader(checkFile));
        String currLine;
        while((currLine = input.readLine()) != null) {
            currLine = currLine.toLowerCase();
            if(currLine.indexOf(searchStringLowerCase) >= 0) {
                return true;
            }
        }
        input.close();
        return false;
      } else if (!ignoreCase && searchForString) {
        input = new BufferedReader(new FileReader(checkFile));
        String currLine;

        while((currLine = input.readLine()) != null) {
          if(currLine.indexOf(searchString) >= 0) {
             return true;
          }
        }
        input.close();
        return false;
      } else {
        return true;
      }
    } catch(Exception e) {
      return false;
    } finally {
      // Runs on every exit path, including the early "return true" inside the loops. Closing a
      // reader that is already closed has no effect.
      if(input != null) {
        try {
          input.close();
        } catch(IOException e2) {
          //do nothing
        }
      }
    }
  }

  /**
   * Connects and disconnects on every poll. The stored password is encoded and is decoded only for
   * the connect call. Errors other than RtException are wrapped in RtException, which stops the
   * wait.
   */
  private boolean checkForEmail() throws RtException {
    boolean mailExists = false;
    Store store = null;
    Folder folder = null; 

    try{
      String host = this.host;
      String password = this.password;
      String mbox = this.mbox;
      String protocol = this.protocol;
      String user = this.user;
      String search = this.searchEmailString;
      String fromAddress = this.sender;

      // Uses the JVM system properties and no authenticator. Credentials come only from the
      // connect call below.
      Properties props = System.getProperties();
      Session mailSession = Session.getInstance(props, null);
      // Connect to the server
      store = mailSession.getStore(protocol);
      store.connect(host, user, Encrypt.decode(password));

      // Open the folder
      folder = store.getDefaultFolder(); // returns the root folder for this store
      folder.getMessageCount(); // debug only
      if (folder == null) {
        throw new RtException(new IString(CLASS, 96597, "Cannot find default mailbox folder")); //@TRN
      }
      folder = folder.getFolder(mbox);

      folder.getMessageCount(); // debug only

      if (folder == null || !folder.exists() || folder.getType() == Folder.HOLDS_FOLDERS) {
        throw new RtException(new IString(CLASS, 90898,"Invalid mailbox folder '{0}'", mbox)); //@TRN
      }

      // Subject and sender are combined with AND. JavaMail string terms match a case-insensitive
      // substring, so an empty subject matches every subject.
      SubjectTerm subjectTerm = new SubjectTerm(search);
      boolean and = true;
      SearchTerm searchTerm = subjectTerm;
      if (fromAddress != null) {
        FromStringTerm senderTerm = new FromStringTerm(fromAddress);
        if (subjectTerm != null) {
          if (!and)
            searchTerm = new OrTerm(subjectTerm, senderTerm);
          else
            searchTerm = new AndTerm(new SearchTerm[] {subjectTerm, senderTerm});
        } else
          searchTerm = new AndTerm(new SearchTerm[] {senderTerm});
      }

      FetchProfile fp = new FetchProfile();
      fp.add(FetchProfile.Item.ENVELOPE);

      folder.open(Folder.READ_WRITE);
      int folderCount = folder.getMessageCount();
      // msgCount is -1 until the first successful poll. That poll only records the folder size, so
      // mail already in the folder never resumes the job. An unchanged count is skipped without
      // searching.
      if(folderCount == this.msgCount) {
        // we've already checked up to this point
        return false;
      } else if(this.msgCount == -1) {
        // first time thru, remember where we are but don't do anything...
        this.msgCount = folderCount;
        return false;
      } else {
        // try to save a few searches by looking for less messages (only 10) each time...
        // The search starts after the messages counted at the previous poll, at the last message
        // if the folder has shrunk.
        int previousCount = this.msgCount;
        this.msgCount = folderCount;
        folder.getNewMessageCount();
        folder.getUnreadMessageCount();
        int beginSearch = Math.max(Math.min(previousCount + 1, folderCount), 1);
        if(folderCount > 10) {
          beginSearch = folderCount - 10;
        }
        Message messages[] = folder.search(searchTerm,folder.getMessages(beginSearch, folderCount));
        SysLog.logDebug(new IString(CLASS,70622, "Found {0} messages matching search criteria", Integer.toString(messages.length))); //@TRN
        // A match resumes only if it is not flagged SEEN. Messages already read do not count.
        if (messages.length != 0) {
          folder.fetch(messages, fp);
          for (int i = 0; i < messages.length; i++) {
            if (!messages[i].isSet(Flags.Flag.SEEN)) { 
              return true;
            }
          }
          return mailExists;
        }
      }
    } catch (RtException e) {
      throw e; // pass on
    } catch (Exception e) {
      throw new RtException(e, new IString(CLASS,71957,"Error checking for e-mail")); //@TRN
    } finally {
      // The folder is closed without expunging. Errors while closing are ignored so they cannot
      // hide the poll result.
      try {
        if (folder != null && folder.isOpen()) {
          folder.close(false);
        }
        if (store != null) {
          store.close();
        }
      } catch (MessagingException e) {
        // do nothing
      }
    }

    return mailExists;
  }

  /**
   * Prints headers, flags and content to standard output and writes text content to the given
   * file. Nested multiparts are handled by recursion.
   */
  public static void dumpPart(String filename, Part p) throws Exception {
    dumpPart(filename, p, false);
  }

  // The top-level call truncates the file; the parts of a multipart are appended to it.
  private static void dumpPart(String filename, Part p, boolean append) throws Exception {
    if (p instanceof Message) {
      //Call methods on the message
      Message message = (Message) p;
      Address[] from;
      if ((from = message.getFrom()) != null) {
        for (int j = 0; j < from.length; j++) {
          System.out.println("FROM: "+from[j].toString());
        }
      }
      Address[] toList;
      if ((toList=message.getRecipients(Message.RecipientType.TO )) != null) {
        for (int j = 0; j < toList.length; j++) {
          System.out.println( "TO: "+toList[j].toString());
        }
      }
      System.out.println("SUBJECT: "+message.getSubject());

      Date date = message.getSentDate();
      System.out.println("SendDate: "+ ( (date != null) ? date.toLocaleString() : "UNKNOWN") );

      Flags flags = message.getFlags();
      StringBuffer sb = new StringBuffer();
      Flags.Flag[] sf = flags.getSystemFlags();

      boolean first = true;
      for (int i=0; i < sf.length; i++) {
        String s;
        Flags.Flag f = sf[i];
        if (f == Flags.Flag.ANSWERED)
          s = "\\Answered";
        else if (f == Flags.Flag.DELETED)
          s = "\\Deleted";
        else if (f == Flags.Flag.DRAFT)
          s = "\\Draft";
        else if (f == Flags.Flag.FLAGGED)
          s = "\\Flagged";
        else if (f == Flags.Flag.RECENT)
          s = "\\Recent";
        else if (f == Flags.Flag.SEEN) {
          s = "\\Seen";
        } else
          continue;   // skip it
        if (first)
          first = false;
        else
          sb.append(' ');
        sb.append(s);
      }
      // Marks the message SEEN on the server. checkForEmail ignores seen messages, so dumping a
      // match keeps it from resuming a wait.
      message.setFlag(Flags.Flag.SEEN, true);
      String[] uf = flags.getUserFlags();  // get the user flag strings
      for (int i = 0; i < uf.length; i++) {
        if (first)
          first = false;
        else
          sb.append(' ');
        sb.append(uf[i]);
      }
      System.out.println("FLAGS = " + sb.toString());
    }

    System.out.println("CONTENT-TYPE: " + p.getContentType());
    // Create an auto-flushing PrintWriter for the dump file
    PrintWriter pw = new PrintWriter(new FileWriter(filename, append), true);
    try {
      Object o = p.getContent();

      if (o instanceof String) {
        System.out.println("This is a String");
        System.out.println((String)o);
        pw.println((String)o);
      }
      else if (o instanceof Multipart) {
        System.out.println("This is a Multipart");
        Multipart mp = (Multipart)o;
        int count = mp.getCount();
        for (int i = 0; i < count; i++) {
          dumpPart(filename, mp.getBodyPart(i), true);
        }
      }
      else if (o instanceof InputStream) {
        System.out.println("This is just an input stream");
        InputStream is = (InputStream)o;
        int c;
        while ((c = is.read()) != -1) {
          System.out.write(c);
          pw.write(c);
        }
      }
    } finally {
      pw.close();
    }
  }

  /**
   * Every file-wait control follows the check box. browseBtn must already exist.
   */
  private void selectWaitForFile() {
    boolean select = waitForFileChkBox.isSelected();
    fileNameTextField.setEnabled(select);
    searchForStringChkBox.setEnabled(select);
    ignoreCaseChkBox.setEnabled(select);
    searchStringTextField.setEnabled(select);
    browseBtn.setEnabled(select);
  }

  private void selectWaitForEmail() {
    boolean select = waitForMailPanel.getWaitChkBox();
    waitForMailPanel.setEnableAllFields(select);
  }

  private File browse() {
    File selectedFile = null;

    // The chooser is created once. Until the first dialog closes, it opens in the JVM working
    // directory, and afterwards where the user last was.
    if(fileChooser == null) {
      fileChooser = new JFileChooser(IOUtil.getLastOpenDir());
    }
    if(fileSelectionDir == null) {
      fileSelectionDir = new File(System.getProperty("user.dir"));
    }
    fileChooser.setCurrentDirectory(fileSelectionDir);

    int returnVal = fileChooser.showOpenDialog(configPanel);

    if(returnVal == JFileChooser.APPROVE_OPTION) {
      selectedFile = fileChooser.getSelectedFile();
      // Only an approved selection updates the shared last-open directory.
      IOUtil.setLastOpenDir(selectedFile);
    }
    fileSelectionDir = fileChooser.getCurrentDirectory();
    return selectedFile;
  }

  /**
   * Shows the glob translation used by checkForFile. Here the pattern is case-sensitive and prints
   * "matches".
   */
  public static void main(String[] args) {
    String search = "aaaa77.bw";
    String pattern = "aaa*.bw";
    String fileNameRegEx = Pattern.quote(pattern);
    fileNameRegEx = fileNameRegEx.replace("*", "\\E.*\\Q");
    Pattern filePattern = Pattern.compile(fileNameRegEx);
    Matcher matcher = filePattern.matcher(search);
    if(matcher.matches()) {
      System.out.println("matches");
    } else {
      System.out.println("nope");
    }
    System.exit(0);
  }
}
