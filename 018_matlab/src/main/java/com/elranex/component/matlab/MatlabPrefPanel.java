/*
 * Swing preference panel that edits three settings of the MATLAB component: the launch command,
 * whether the Isight JRE is used, and a custom JRE path. jbInit lays out one row per setting above
 * a red error area, attaches listeners, loads stored values through initialize and then runs both
 * validators once. Edits and browse dialogs revalidate their own field, and both validators write
 * into one shared error text that updateErrorMsg keeps as two lines. apply writes the field values
 * back to the Preference objects that initialize fetched, so initialize must have run first.
 */
package com.elranex.component.matlab;

import com.elranex.common.FileExtensionFilter;
import com.elranex.common.gui.ETextArea;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.preferences.AbstractPreferencePanel;
import com.elranex.sdk.preferences.Preference;
import com.elranex.sdk.preferences.PreferenceSet;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MatlabPrefPanel extends AbstractPreferencePanel
{
    private static final long serialVersionUID = 1L;
    /**
     * Owner class passed to every ResMgr and IString lookup, so each message number is resolved
     * against this panel.
     */
    private static final transient Class< ? > CLASS = MatlabPrefPanel.class;

    private JPanel jpMatlabCommand = new JPanel();
    private JLabel jlblMatlabCommand = new JLabel(ResMgr.getMessage(CLASS, 79099, "MATLAB Command:"));
    private JTextField jtxtMatlabCommand = new JTextField();
    private JButton jbBrowseMatlabCommand = new JButton(ResMgr.getMessage(CLASS, 50095, "Browse..."));
    /**
     * Seeded with a line separator so updateErrorMsg always finds the separator between the
     * command line and the JRE line. Without it, indexOf would return -1 and the substring calls
     * would throw.
     */
    private ETextArea etxtError = new ETextArea(System.lineSeparator());

    private JPanel panelChkBoxJRE = new JPanel();
    private JLabel lblChkBoxJRE = new JLabel(ResMgr.getMessage(CLASS, 99550, 
    																"Use Isight JRE for Matlab application:"));
    private JCheckBox chkBoxJRE = new JCheckBox();
    
    private JPanel panelJREPath = new JPanel();
    private JLabel lblJREPath = new JLabel(ResMgr.getMessage(CLASS, 99551, 
    															"Custom JRE path:"));
    private JTextField txtJREPath = new JTextField();
    private JButton btnBrowseJREPath = new JButton(ResMgr.getMessage(CLASS, 50095, "Browse..."));
    
    /**
     * Revalidates the command on every insert or removal of text. changedUpdate reports attribute
     * changes rather than text edits, so it is left empty.
     */
    private DocumentListener textValidator =
        new DocumentListener()
        {

            @Override
            public void changedUpdate(DocumentEvent e)
            {
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                validateCommand();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                validateCommand();
            }
        };

    /**
     * Opens the file chooser that fills in the MATLAB command.
     */
    private ActionListener jbBrowser =
        new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent ae)
            {
                getCommand();
            }
        };

    /**
     * Enables or disables the custom JRE row whenever the checkbox changes state, then revalidates
     * the path.
     */
    private ItemListener chkBoxUseIsightJREListener = new ItemListener() {

    	@Override
		public void itemStateChanged(ItemEvent ie) {
			updateCustomJREcomponents(chkBoxJRE.isSelected());
		}
    };
    
    private ActionListener btnBrowseJREListener = new ActionListener() {

    	@Override
    	public void actionPerformed(ActionEvent ae) {
    		getCustomJREPath();
    	}
    };
    
    /**
     * Same pattern as textValidator, but for the custom JRE path field.
     */
    private DocumentListener jrePathValidator = new DocumentListener() {

		@Override
		public void changedUpdate(DocumentEvent e) {
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			validateJREPath();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			validateJREPath();
		}

    };
    /**
     * Set by initialize and read by getIcon; stays null if the lookup fails.
     */
    private MetaModel metaModel;
    /**
     * The three Preference handles, fetched in initialize and written in apply.
     */
    private Preference matlabCommandPref;
    private Preference useIsightJREPref;
    private Preference pathCustomJREPref;

    /**
     * An exception from jbInit is only printed, so the panel can be left partly built.
     */
    public MatlabPrefPanel()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        // Titled etched border around the whole panel.
        EtchedBorder border = new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(142, 142, 142));
        TitledBorder title = new TitledBorder(border, ResMgr.getMessage(CLASS, 81062, "MATLAB Preferences"));

        setLayout(new GridBagLayout());
        setBorder(title);

        jtxtMatlabCommand.setToolTipText(ResMgr.getMessage(CLASS, 7315, "(OPTIONAL) Launch instance of MATLAB using this command"));
        jbBrowseMatlabCommand.setToolTipText(ResMgr.getMessage(CLASS, 56590, "Find MATLAB and enter its location here"));

        jpMatlabCommand.setLayout(new GridBagLayout());

        jpMatlabCommand.add(jlblMatlabCommand,
                            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
        jpMatlabCommand.add(jtxtMatlabCommand,
                            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        jpMatlabCommand.add(jbBrowseMatlabCommand,
                            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                   new Insets(0, 5, 0, 0), 0, 0));

        // Code for Use Isight JRE for Matlab component        
        chkBoxJRE.setToolTipText(ResMgr.getMessage(CLASS, 99552, 
        										"Keep unchecked to use custom JRE for MATLAB"));
        
        panelChkBoxJRE.setLayout(new GridBagLayout());
        panelChkBoxJRE.add(lblChkBoxJRE,
        					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        										new Insets(0, 0, 0, 0), 0, 0));
        
        panelChkBoxJRE.add(chkBoxJRE, 
        					new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        							new Insets(0, 5, 0, 0), 0, 0));
        
        // Code for JRE option to be used for Matlab component
        txtJREPath.setToolTipText(ResMgr.getMessage(CLASS, 99553, 
        							"Path of JRE directory to be used for MATLAB"));
        
        btnBrowseJREPath.setToolTipText(ResMgr.getMessage(CLASS, 99554, 
						"Browse path of JRE directory to be used for MATLAB"));
        
        panelJREPath.setLayout(new GridBagLayout());
        panelJREPath.add(lblJREPath, 
        				 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
        						 				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        
        panelJREPath.add(txtJREPath, 
        				 new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, 
        						 				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        
        panelJREPath.add(btnBrowseJREPath, 
        				 new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        						 				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        
        // Rows 0 to 3 hold the command row, checkbox row, JRE path row and error area. The empty
        // label at row 5 shares the extra height with the error area so the rows stay near the
        // top.
        add(jpMatlabCommand, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 0), 0, 0));
        
        add(panelChkBoxJRE, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
												GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 0), 0, 0));
        
        add(panelJREPath, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
								GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 0), 0, 0));
        
        add(etxtError, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                                              GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 0), 0, 0));
        
        // Label mode with red text turns the text area into a read-only error display.
        etxtError.setLabelMode();
        etxtError.setForeground(Color.red);

        add(new JLabel(), new GridBagConstraints(0, 5, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH,
                                                 GridBagConstraints.VERTICAL, new Insets(5, 5, 0, 0), 0, 0));

        // Listeners are attached before initialize, so the setText and setSelected calls there
        // already trigger validation and enabling.
        jtxtMatlabCommand.getDocument().addDocumentListener(textValidator);
        jbBrowseMatlabCommand.addActionListener(jbBrowser);
        chkBoxJRE.addItemListener(chkBoxUseIsightJREListener);
        txtJREPath.getDocument().addDocumentListener(jrePathValidator);
        btnBrowseJREPath.addActionListener(btnBrowseJREListener);
        
        // The explicit validator calls below cover cases where no event fires, for example
        // setText("") on an already empty field. They guarantee both lines of the error text are
        // filled.
        initialize();
        
        validateCommand();
        validateJREPath();
    }

    /**
     * Returns this panel.
     * 
     * @return this panel
     */
    public Component getPanel()
    {
        return this;
    }

    /**
     * Displays the current state of preferences stored in iSight so that a user can see what is stored and choose how it
     * is modified.
     */
    public void initialize()
    {
        try
        {
            // Preferences are found by their exact names in the component's PreferenceSet. A name
            // that does not match makes a later call fail, and the error dialog below is shown
            // instead.
            metaModel = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Matlab");
            PreferenceSet preferences = metaModel.getPreferences();
            matlabCommandPref = preferences.getPreference("Matlab Socket Channel Command");
            useIsightJREPref = preferences.getPreference("Use Isight JRE for Matlab application");
            pathCustomJREPref = preferences.getPreference("Path of custom JRE");
            
            jtxtMatlabCommand.setText(matlabCommandPref.getAsString());
            // setSelected fires the item listener only when the state actually changes. A stored
            // true therefore disables the path row, while a stored false leaves it enabled as
            // built.
            chkBoxJRE.setSelected(useIsightJREPref.getAsBoolean());
            txtJREPath.setText(pathCustomJREPref.getAsString());
        }
        catch (Exception e)
        {
            ExceptionHandler.showSystemError(this, e, new IString(CLASS, 44213, "Error updating MATLAB preferences panel"));
        }
    }

    /**
     * Changes the preferences according to the panel contents and saves them back into the application. Returns true
     * on success; returns false after showing the error to the user.
     */
    public boolean apply()
    {
        try
        {
            // The error area is not consulted here, so a command or path that fails validation is
            // still saved.
            matlabCommandPref.setValue(jtxtMatlabCommand.getText());
            useIsightJREPref.setValue(chkBoxJRE.isSelected());
            pathCustomJREPref.setValue(txtJREPath.getText());
            
            return true;
        }
        catch (Exception e)
        {
            ExceptionHandler.showSystemError(this, e, new IString(CLASS, 97232, "Error setting MATLAB preferences"));
            return false;
        }
    }

    /**
     * This is the title that is shown on the tab
     */
    @Override
    public String toString()
    {
        // Title shown on the preference tab.
        return ResMgr.getMessage(CLASS, 53810, "MATLAB");
    }

    /**
	 * @see com.elranex.sdk.preferences.AbstractPreferencePanel#getIcon()
	 */
	public Icon getIcon()
	{
		// Asks the metamodel for its 16-pixel icon; any exception, including the case where
		// initialize never set metaModel, yields null.
		try
		{
			return metaModel.getIcon(16);
		}
		catch (Exception ex)
		{
			// no icon available, so just return null.
			return null;
		}
	}

	/*
	 * Revalidates the custom JRE path when the checkbox changes
	 */
	private void updateCustomJREcomponents(boolean selected) {
		// The custom path applies only while the checkbox is cleared, so the field and its browse
		// button are enabled only in that state.
		txtJREPath.setEnabled(!selected);
		btnBrowseJREPath.setEnabled(!selected);
		this.validateJREPath();
	}
	
    private void validateCommand()
    {
        // An empty string clears the command line of the error area.
        String error = "";
        
        String command = jtxtMatlabCommand.getText();
        
        // An empty command is accepted because the setting is optional. Only text that is present
        // must name an existing regular file, so a directory also fails.
        if (command.length() > 0)
        {
            File file = new File(command);
            
            if (!file.exists() || !file.isFile())
            {
                error = ResMgr.getMessage(CLASS, 74722, "A valid MATLAB command has not been entered.");
            }
        }
        
        updateErrorMsg("command", error);
    }

    private void validateJREPath() 
    {
    	// Validation is skipped, and the JRE line cleared, when the Isight JRE is selected or the
    	// path is empty.
    	String error = "";
    	String custJREPath = txtJREPath.getText();
    	
    	if(!chkBoxJRE.isSelected() && !custJREPath.isEmpty())
    	{    		
	    	File jrePathDir = null;
	    	File filePath;
	    	
	    	// The launcher name depends on the OS. With "os.name" starting with "win" and path
	    	// C:\jre, the check is C:\jre\bin\java.exe; otherwise /opt/jre gives
	    	// /opt/jre/bin/java.
	    	if ( System.getProperty("os.name").toLowerCase().startsWith("win") )
	    	{
	    		filePath = new File(custJREPath+File.separator+"bin"+File.separator+"java.exe");
	    	}
	    	else
	    	{
	    		filePath = new File(custJREPath+File.separator+"bin"+File.separator+"java");
	    	}
	    	
	    	// Only existence of the launcher is checked, not that it runs.
	    	if(!filePath.exists())
	    	{
	    		error = ResMgr.getMessage(CLASS, 99555, 
	    									"A valid custom JRE path has not been entered.");
	    	}
     	}
    	
    	updateErrorMsg("JRE", error);
	}

	/**
     * If a text field is used to get the command, then provide a way to browse for the command
     */
    private void getCommand()
    {
        // The chooser is filtered to "exe" files and preselects whatever is currently typed.
        JFileChooser jfc = new JFileChooser();
        jfc.setFileFilter(new FileExtensionFilter("exe"));
        jfc.setSelectedFile(new File(jtxtMatlabCommand.getText()));

        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // setText also fires the document listener, so the command is validated as the field
            // changes as well as by the call below.
            jtxtMatlabCommand.setText(jfc.getSelectedFile().getAbsolutePath());
            
            validateCommand();
        }
    }
    
   private void getCustomJREPath() {
    	
    	// Directory-only chooser without the accept-all filter, since a JRE is chosen by its root
    	// folder. The current field text is preselected.
    	JFileChooser jfc = new JFileChooser();
        jfc.setCurrentDirectory(new File("."));
        jfc.setDialogTitle(
        		ResMgr.getMessage(CLASS, 99551, "Custom JRE path:"));
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setSelectedFile(new File(txtJREPath.getText()));
        
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // The absolute path is stored; validateJREPath then checks for bin/java beneath it.
            txtJREPath.setText(jfc.getSelectedFile().getAbsolutePath());
            validateJREPath();
        }
	}

   
    /*
     * The error text holds the command message on the first line and the JRE message after the line separator
     */
    private void updateErrorMsg(String component, String error)
    {
        // Rebuilds the two-line error text and replaces one line. With text "X\nY", a command
        // error "A" keeps everything from the first separator on, giving "A\nY". A JRE error "B"
        // keeps everything before it and appends a separator plus "B", giving "X\nB". Only
        // "command" and "JRE" are passed in; any other component would leave the buffer empty and
        // clear the text.
        StringBuffer errMsg = new StringBuffer();
        String currentMsg = etxtError.getText();
        
        if(component.equalsIgnoreCase("command"))
        {
    		errMsg.append(error);
    		// The command line must contain no separator of its own, because indexOf finds the
    		// first one.
    		errMsg.append(currentMsg.substring(currentMsg.indexOf(System.lineSeparator())));
        }
        else if(component.equalsIgnoreCase("JRE"))
        {
    		errMsg.append(currentMsg.substring(0, currentMsg.indexOf(System.lineSeparator())));
    		// Only the first line is kept before the new JRE message, so the text always has one
    		// separator after any update.
    		errMsg.append(System.lineSeparator()+error);
        }
    
        etxtError.setText(errMsg.toString());
    }
}
