/*
 * A dialog that lets a user edit the database connection settings of a ConnectPanel and hand them
 * back to it. The constructors read the panel's current ConnInfoObject into connO and lay out the
 * form in getconnectUI; pop then fills the fields from connO and shows the dialog. Choosing
 * another database type refills the fields or sets defaults through an item listener, and the
 * schema combo lists the schemas the panel's database object reports. Connect runs chageConnInfo,
 * which can replace the typed credentials with ones from the CredentialService, passes the values
 * to the panel and reconnects, restoring the old settings if that fails; Cancel passes connO back
 * to the panel and disposes.
 */
package com.elranex.component.database.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.EDialog;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.entryfields.IntegerTextField;
import com.elranex.common.gui.ui.CredentialsPanel;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.component.database.dataSource.ConnInfoObject;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.security.CredentialException;
import com.elranex.sdk.security.CredentialService;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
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
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The fields are declared after the methods, but their initializers still run right after the
 * superclass constructor and before each constructor body, so every widget, driverClass and gBC
 * exist when getconnectUI is called.
 */
public class ConnectDialog extends EDialog {
	/**
	 * Class passed with every numeric message key to ResMgr.getMessage and IString.
	 */
	private static final transient Class CLASS = ConnectDialog.class;

	/**
	 * The saved connection the dialog starts from and rolls back to; the browse button and
	 * getSchemas also write into it, so its driver path and name can change before Connect.
	 */
	private ConnInfoObject connO; // this is the connection info object
	/**
	 * Used only for credential types below 3; when it is null those types show an error, and the
	 * typed user name and password are used instead.
	 */
	private transient CredentialService serviceRef;
	
	/**
	 * Creates a dialog without a connect panel, used by main for testing.
	 */
	public ConnectDialog(Frame owner, String title, boolean modal) {
		// conP stays null in this form, so getSchemas, called from getconnectUI, ends in its catch
		// block and leaves schema null.
		super(owner, title, modal);
		getconnectUI();
	}

	/**
	 * The main method is used for testing the Dialog separately only for test
	 * runs.
	 */

	public static void main(String[] args) {
		try {
			JFrame tmpF = new JFrame();
			tmpF.setSize(300, 500);
			final ConnectDialog dialog = new ConnectDialog(tmpF, "Test", true);
			// Closing the window is handled by the listener below, which ends the test JVM instead
			// of only hiding the dialog.
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.addWindowListener(new WindowAdapter() {

				public void windowClosing(WindowEvent e) {

					System.exit(0);
				}
			});
			dialog.setVisible(true);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}// end main


	public ConnectDialog(Frame owner, String title, boolean modal, ConnectPanel conP) {
		super(owner, title, modal);
		// conP must be set before getconnectUI, because getSchemas inside it reads the panel's
		// database object and connO.
		this.conP = conP;
		// connO may be null; pop and the type listener then fall back to empty fields and default
		// values.
		connO = this.conP.getconnectInfo();
		getconnectUI();
	}// end ConnectDialog()

	public ConnectDialog(Dialog owner, String title, boolean modal, ConnectPanel conP) {
		super(owner, title, modal);
		this.conP = conP;
		connO = this.conP.getconnectInfo();
		getconnectUI();
	}

	/**
	 * Builds the form on a grid: labels in column 0, inputs in column 1, and the schema combo and
	 * browse button in column 2, with Connect and Cancel in a flow panel below. Schemas are loaded
	 * first, so the schema combo is placed only if getSchemas found one.
	 */
	private void getconnectUI() {
		// Define Labels and Fields
		ELabel dbTypeLabel = new ELabel();
		ELabel dbNameLabel = new ELabel();
		ELabel dbHostLabel = new ELabel();
		ELabel dbPortLabel = new ELabel();
		ELabel userNameLabel = new ELabel();
		ELabel pwdJLabel = new ELabel();
		ELabel dbDriver = new ELabel();
		ELabel dbDriverJLabel = new ELabel();
		ELabel dbDriverB = new ELabel();
		// Define Panels
		EPanel rootPanel = new EPanel(new BorderLayout());
		EPanel mainPanel = new EPanel(new GridBagLayout());
		
		// The credentials panel was built around nameJTextField and pwdJTextField, and it supplies
		// the credential type that chageConnInfo reads.
		EPanel credentialPanel = credential_Panel.getCredentialPanel();
		
		// get the previous and existing connection information
		comboListener = new ItemHandler();
		schemaItem.addItemListener(comboListener);
		getSchemas();
		 
		dbTypeLabel.setText(ResMgr.getMessage(CLASS, 23326, "Type of Database"));
		// getGridBagConstraints overwrites and returns the single shared gBC; reusing it works
		// because GridBagLayout clones the constraints when a component is added.
		gBC = getGridBagConstraints(0,0,1,1,0,0, GridBagConstraints.WEST,
		                                                      GridBagConstraints.NONE,
		                                                      new Insets(2,5,2,5),0,0);
		mainPanel.add(dbTypeLabel,gBC);
		 
		// Start DBType ComboBox properties
		dbTypeJCombo.addItem(ResMgr.getMessage(CLASS, 3624, "ORACLE"));
		dbTypeJCombo.addItem(ResMgr.getMessage(CLASS, 58927, "MS ACCESS"));
		dbTypeJCombo.setAlignmentY((float) 6.0);
		dbTypeJCombo.addItem(ResMgr.getMessage(CLASS, 60238, "MY SQL"));
		dbTypeJCombo.addItem(ResMgr.getMessage(CLASS, 45469, "DB2"));
		dbTypeJCombo.addItem(ResMgr.getMessage(CLASS, 39745, "SQL SERVER"));
		gBC = getGridBagConstraints(1,0,1,1,1,0,GridBagConstraints.WEST,
		                                                      GridBagConstraints.HORIZONTAL,
		                                                      new Insets(2,5,2,5),0,0);
		mainPanel.add(dbTypeJCombo,gBC);
		// Start DBName Label properties
		dbNameLabel.setText(ResMgr.getMessage(CLASS, 93471, "Service/Database Name"));
		gBC = getGridBagConstraints(0,1,1,1,0,0, GridBagConstraints.WEST,
		                                                      GridBagConstraints.NONE,
		                                                      new Insets(2,5,2,5),0,0);
		mainPanel.add(dbNameLabel,gBC);
		// Start DBName Field properties 
		dbNameJTextField.setColumns(6);
		gBC = getGridBagConstraints(1,1,1,1,1,0,GridBagConstraints.WEST,
		                                                      GridBagConstraints.HORIZONTAL,
		                                                      new Insets(2,5,2,5),0,0);
		mainPanel.add(dbNameJTextField,gBC);
		
		// Start SCHEMA ComboBox properties -> shown only when a schema was found
		if(schema!=null && !schema.equalsIgnoreCase(""))
		{
			gBC = getGridBagConstraints(2,1,1,1,0,0,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,
            new Insets(2,5,2,5),0,0);
			mainPanel.add(schemaItem,gBC);
		}
	
		// Start DBHost Label properties
		dbHostLabel.setText(ResMgr.getMessage(CLASS, 73415, "Host Name/Instance Name "));
		gBC = getGridBagConstraints(0,2,1,1,0,0, GridBagConstraints.WEST,
		                                                      GridBagConstraints.NONE,
		                                                      new Insets(2,5,2,5),0,0);
		mainPanel.add(dbHostLabel,gBC); 
		// Start DBHost Field properties
		hostJTextField.setColumns(6);
		 
		gBC = getGridBagConstraints(1,2,1,1,1,0,GridBagConstraints.WEST,
		                                                      GridBagConstraints.HORIZONTAL,
		                                                      new Insets(2,5,2,5),0,0);
		mainPanel.add(hostJTextField,gBC);
		// Start DBPort Label properties
		dbPortLabel.setText(ResMgr.getMessage(CLASS, 24631, "Port "));		
		gBC = getGridBagConstraints(0,3,1,1,0,0, GridBagConstraints.WEST,
		                                                      GridBagConstraints.NONE,
		                                                      new Insets(2,5,2,5),0,0);
		mainPanel.add(dbPortLabel,gBC);
		// Start DBPort Field properties
		portJTextField.setColumns(6);
		portJTextField.setHorizontalAlignment(JTextField.LEFT);
		gBC = getGridBagConstraints(1,3,1,1,1,0,GridBagConstraints.WEST,
		                                                      GridBagConstraints.HORIZONTAL,
		                                                      new Insets(2,5,2,5),0,0);
		mainPanel.add(portJTextField,gBC);
		
		// The credentials panel takes row 4 with a constraints object of its own rather than gBC.
		mainPanel.add(credentialPanel, new GridBagConstraints(1,4,1,1,0,0, GridBagConstraints.CENTER,
		                                          GridBagConstraints.HORIZONTAL,
		                                          new Insets(5,5,0,0),0,0));
		
		// Start DBDriver Label properties
		dbDriver.setText(ResMgr.getMessage(CLASS, 462, "Driver "));
		gBC = getGridBagConstraints(0,5,1,1,0,0, GridBagConstraints.WEST,
		                                                      GridBagConstraints.NONE,
		                                                      new Insets(2,5,2,5),0,0);
		mainPanel.add(dbDriver,gBC);
		// Start DBDriver Field properties
		dbDriverJTextField.setColumns(6);
		
		gBC = getGridBagConstraints(1,5,1,1,1,0,GridBagConstraints.WEST,
		                                                      GridBagConstraints.HORIZONTAL,
		                                                      new Insets(2,5,2,5),0,0);
		mainPanel.add(dbDriverJTextField,gBC);
		// Start Browse Button properties
		mainPanel.add(btnBrowse, getGridBagConstraints(2,5,1,1,1,0,
		                                                                         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		                                                                         new Insets(2,5,2,5),0,0));
		// Start DBDriverClass Label properties
		dbDriverJLabel.setText(ResMgr.getMessage(CLASS, 96722, "Class name "));
		gBC = getGridBagConstraints(0,6,1,1,0,0, GridBagConstraints.WEST,
		                                                      GridBagConstraints.NONE,
		                                                      new Insets(2,5,2,5),0,0);
		mainPanel.add(dbDriverJLabel,gBC);
		// Start DBDriverClass Field properties
		driverClass.add(0, "oracle.jdbc.driver.OracleDriver");
		driverClass.add(1, "sun.jdbc.odbc.JdbcOdbcDriver");
		driverClass.add(2, "com.mysql.jdbc.Driver");
		driverClass.add(3, "COM.ibm.db2.jdbc.app.DB2Driver");
		driverClass.add(4, "com.microsoft.jdbc.sqlserver.SQLServerDriver");
		driverClass.add(5, "weblogic.jdbc.oci.Driver");		
		driverClass.add(6,"com.ibm.db2.jcc.DB2Driver");
		driverClass.add(7,"com.microsoft.sqlserver.jdbc.SQLServerDriver");
		 
		driverJCombo.addItems(driverClass);
		 
		gBC = getGridBagConstraints(1,7,1,1,1,0,GridBagConstraints.WEST,
		                                                      GridBagConstraints.HORIZONTAL,
		                                                      new Insets(2,5,2,5),0,0);
		mainPanel.add(driverJCombo,gBC);
 
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnBrowseClicked();
			}
		});

		// Refills the form for the chosen type. If it equals connO's type, the saved values come
		// back; otherwise the fields are emptied, with that type's default port and the stored
		// driver settings. Example: choosing the third entry gives dbType 3, and with a saved type
		// 1 connection this takes the else branch and sets the port to "3306".
		itemListener = new ItemListener(){  public void itemStateChanged(ItemEvent e){
			int dbType = dbTypeJCombo.getSelectedIndex();
			dbType = dbType + 1;
			if(connO != null && connO.getDbType() == dbType) {
				dbNameJTextField.setText(connO.getDbName());
				hostJTextField.setText(connO.getDbHost());
				portJTextField.setText(connO.getDbPort());
				nameJTextField.setText(connO.getDbUser());
				// The password is never shown again; it is cleared on every type change.
				pwdJTextField.setText("");
				dbDriverJTextField.setText(connO.getDbDriver());
				String dbClass = connO.getDbClass();
				// indexOf yields -1 when the saved class is not among the listed names, and that
				// value goes to the combo unchanged.
				int selection = driverClass.indexOf(dbClass);
				driverJCombo.setSelectedIndex(selection);
				// Schemas are reloaded only when the user returns to the saved type, and
				// schemaItem is shown only if getSchemas set schema.
				getSchemas();
				schemaItem.setVisible(schema != null);
			}else {
				String dbPort = getDefaultPort(dbType);
			
				dbNameJTextField.setText("");
				hostJTextField.setText("");
				portJTextField.setText(dbPort);
				nameJTextField.setText("");
				pwdJTextField.setText("");
				// The preference keys end in the type number, so dbType 4 reads "dbdriver4" and
				// "dbclass4" under the component node.
				dbDriverJTextField.setText(PreferencesMgr.get("com.elranex.component.Database", "dbdriver"+dbType));
				String dbClass = PreferencesMgr.get("com.elranex.component.Database", "dbclass"+dbType);
				int selection = driverClass.indexOf(dbClass);
				// A stored class longer than three characters picks the combo entry by its list
				// index; otherwise, including null, index dbType-1 is chosen, so type 3 selects
				// index 2.
				if(dbClass != null && dbClass.length() > 3) 	driverJCombo.setSelectedIndex(selection);
				else 		driverJCombo.setSelectedIndex(dbType-1);
				// Away from the saved type, the schema list is emptied and hidden.
				schemaItem.removeAllItems();
				schemaItem.hide();
			}
			// MS Access needs no host, port, credentials or driver
			boolean enableFields = (dbType == 2) ? false : true;
			hostJTextField.setEnabled(enableFields);
			portJTextField.setEnabled(enableFields);
			nameJTextField.setEnabled(enableFields);
			pwdJTextField.setEnabled(enableFields);
			dbDriverJTextField.setEnabled(enableFields);
			driverJCombo.setEnabled(enableFields);
			btnBrowse.setEnabled(enableFields);

		}};
		// Attached only after the form is built, so it reacts to later type changes, such as those
		// made by pop or by the user.
		dbTypeJCombo.addItemListener(itemListener);
			
		EPanel controlPanel = new EPanel(new FlowLayout());
		// configure button listener		
		connect.addActionListener(new buttonHandler());
		cancel.addActionListener(new buttonHandler());

		controlPanel.add(connect);
		controlPanel.add(cancel);
		rootPanel.add(mainPanel, BorderLayout.CENTER);
		rootPanel.add(controlPanel, BorderLayout.SOUTH);
		this.setSize(650, 350);
		this.setLocation(175,150);
		this.getContentPane().add(rootPanel);
	}

	// end getconnectUI

	/**
	 * Passes the entered connection details to the parent panel. When a
	 * database is already connected the user has to confirm the change; if
	 * connecting fails the previous settings are restored.
	 */

	private void chageConnInfo() {

		// Starts as YES, so with no connected database the dialog connects without asking; only
		// the existing-connection branch can change it.
		int res = JOptionPane.YES_OPTION;
		// Stays null when no database was connected, so a failed first connect sets connO to null,
		// and resetParentConnInfo then clears the panel to type 1 with empty values.
		ConnInfoObject tempConnO=null;

		// One message shared by every credential-service failure below.
		IString msg = new IString(CLASS, 2641, "Database component is no Credential service configured.");
		// The duplicate check, the confirmation and the rollback snapshot happen only when the
		// panel reports an existing database.
		if(conP.isDBExit()) {
			int newDBType = dbTypeJCombo.getSelectedIndex()+1;
			String newDBName = dbNameJTextField.getText();
			String newDBhost = hostJTextField.getText();
			String newDBPort = portJTextField.getText();
			String newUserName = nameJTextField.getText();
			// Driver, class and credential type are not compared, so changing only those still
			// counts as the same database and gets the warning below.
			if(newDBType == connO.getDbType() && newDBName.equals(connO.getDbName())
			                        && newDBhost.equals(connO.getDbHost())
			                        && newDBPort.equals(connO.getDbPort())
			                        && newUserName.equals(connO.getDbUser())) {
				JOptionPane.showMessageDialog(null,ResMgr.getMessage(CLASS, 38429, "You are already connected to this database.\n "), ResMgr.getMessage(CLASS, 888, "Warning"), JOptionPane.WARNING_MESSAGE);
				return;
			} else {

				IString confirmMsg = new IString(CLASS, 70848, "You are trying to connect to a different database.\n All previous mappings will be removed.\n Do you want to continue?");

				// previous credentials, replaced when taken from the credential service
				String userName = connO.getDbUser();
				String password = connO.getDbPwd();
				
				String credentialType = credential_Panel.getSelectedCredentialType();
				
				// The credential type must be a decimal string; otherwise Integer.parseInt throws
				// NumberFormatException, which nothing here catches.
				int type = Integer.parseInt(credentialType);
				 
				// types below 3 are read from the credential service
				if(type < 3)
				{
					try
					{
						// A missing service, a refused privilege and a CredentialException all end
						// in the same error message and leave the earlier values in place.
						if(serviceRef == null)
						{
							JOptionPane.showMessageDialog(null,msg,ResMgr.getMessage(CLASS, 43463, "error"),JOptionPane.ERROR_MESSAGE);
						}else if(serviceRef.isPrivilegeGranted())
						{
							switch(type)
							{
							case 0: // server credentials
								userName = serviceRef.getServerCreds().getUserName();
								password = String.valueOf(serviceRef.getServerCreds().getPw());
								break;
							case 1: // extended Windows credentials
								userName = serviceRef.getExtendedWinCreds().getUserName();
								password = String.valueOf(serviceRef.getExtendedWinCreds().getPw());
								break;
							case 2: // extended Unix credentials
								userName = serviceRef.getExtendedUnixCreds().getUserName();
								password = String.valueOf(serviceRef.getExtendedUnixCreds().getPw());
								break;
							}
						}else {
							JOptionPane.showMessageDialog(null,msg,ResMgr.getMessage(CLASS, 43463, "error"),JOptionPane.ERROR_MESSAGE);
						}
						
					}catch (CredentialException e)
					{
						JOptionPane.showMessageDialog(null,msg,ResMgr.getMessage(CLASS, 43463, "error"),JOptionPane.ERROR_MESSAGE);
					}
				}

				// Snapshot of the previous connection used for rollback. It keeps the old type,
				// name, host, port, driver, credentials and credential type of connO.
				tempConnO = new ConnInfoObject(connO.getDbType(), connO.getDbName(),
						connO.getDbHost(), connO.getDbPort(),
						connO.getDbUser(),
						connO.getDbPwd(),
						connO.getDbDriver(),connO.getDbClass() ,connO.getDriveType(),connO.getCredentialType());
				// The dialog offers OK and Cancel; OK_OPTION and YES_OPTION share the value 0, so
				// OK goes on to connect, and Cancel or closing skips it.
				res = JOptionPane.showConfirmDialog(null,
						confirmMsg,
						ResMgr.getMessage(CLASS, 888, "Warning"),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			}
		}
		if(res == JOptionPane.YES_OPTION) {
			String userName = nameJTextField.getText();
			String pwd = pwdJTextField.getText();
			// A driver combo with no selection gives an empty class name.
			String dbClass = driverJCombo.getSelectedItem() == null ? "" : driverJCombo.getSelectedItem().toString();
			// driverType is passed as 0 on every connect.
			int driverType = 0;
			
			String credentialType = credential_Panel.getSelectedCredentialType();
			// The same parsing rule applies: a non-numeric credential type throws here.
			int type = Integer.parseInt(credentialType);
			
			if(type < 3)
			{
				try
				{
					if(serviceRef == null)
					{
						JOptionPane.showMessageDialog(null,msg,ResMgr.getMessage(CLASS, 43463, "error"),JOptionPane.ERROR_MESSAGE);
					}else if(serviceRef.isPrivilegeGranted())
					{
						switch(type)
						{
						case 0: // server credentials
							userName = serviceRef.getServerCreds().getUserName();
							pwd = String.valueOf(serviceRef.getServerCreds().getPw());
							break;
						case 1: // extended Windows credentials, prefixed with the domain
							userName = serviceRef.getExtendedWinCreds().getUserName();
							pwd = String.valueOf(serviceRef.getExtendedWinCreds().getPw());
							String domainName = serviceRef.getExtendedWinCreds().getDomain();
							if(domainName != null && domainName.length() > 0)
							{
								userName = domainName + "\\" + userName;
							}
							break;
						case 2: // extended Unix credentials
							userName = serviceRef.getExtendedUnixCreds().getUserName();
							pwd = String.valueOf( serviceRef.getExtendedUnixCreds().getPw());
							break;
						}
					}else
					{
						JOptionPane.showMessageDialog(null,msg,ResMgr.getMessage(CLASS, 43463, "error"),JOptionPane.ERROR_MESSAGE);
					}
					
				} catch (CredentialException e)
				{
					JOptionPane.showMessageDialog(null,msg,ResMgr.getMessage(CLASS, 43463, "error"),JOptionPane.ERROR_MESSAGE);
				}
			}
			
			// pass the new connection details to the parent panel
			conP.chageConnInfo(dbTypeJCombo.getSelectedIndex()+1, dbNameJTextField.getText(),
					hostJTextField.getText(), portJTextField.getText(),
					userName, pwd, dbDriverJTextField.getText(), dbClass, driverType, credential_Panel.getSelectedCredentialType() );
			try{

				// These run after the new settings are handed over; an RtException from either
				// counts as a failed connect and starts the rollback below.
				conP.resetDbo();
				conP.showData();
				 
			} catch (RtException ex) {

				if(conP.isDBExit() && tempConnO != null) {
					String userName1 = tempConnO.getDbUser();
					String password1 = tempConnO.getDbPwd();
					int type1 = Integer.parseInt(credentialType);  
					
					
					if(type1 < 3)
					{
						try
						{
							if(serviceRef == null)
							{
								JOptionPane.showMessageDialog(null,msg,ResMgr.getMessage(CLASS, 43463, "error"),JOptionPane.ERROR_MESSAGE);
							}else if(serviceRef.isPrivilegeGranted())
							{
								switch(type1)
								{
								case 0: // server credentials
									userName1 = serviceRef.getServerCreds().getUserName();
									password1 = String.valueOf(serviceRef.getServerCreds().getPw());
									break;
								case 1: // extended Windows credentials
									userName1 = serviceRef.getExtendedWinCreds().getUserName();
									password1 = String.valueOf(serviceRef.getExtendedWinCreds().getPw());
									break;
								case 2: // extended Unix credentials
									userName1 = serviceRef.getExtendedUnixCreds().getUserName();
									password1 = String.valueOf( serviceRef.getExtendedUnixCreds().getPw());
									break;
								}
							}else
							{
								JOptionPane.showMessageDialog(null,msg,ResMgr.getMessage(CLASS, 43463, "error"),JOptionPane.ERROR_MESSAGE);
							}
							
						} catch (CredentialException e)
						{
							JOptionPane.showMessageDialog(null,msg,ResMgr.getMessage(CLASS, 43463, "error"),JOptionPane.ERROR_MESSAGE);
						}
					}
					
				}

				JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 23208, "Connection to the specified database failed. Please check the connection details."), ResMgr.getMessage(CLASS, 274, "Error"),
						JOptionPane.WARNING_MESSAGE);
				// Rollback: connO goes back to the snapshot and resetParentConnInfo writes it to
				// the panel, so the panel ends with the old settings; with no snapshot, the panel
				// is reset to empty values.
				connO = tempConnO;
				resetParentConnInfo();
				return;
			}
			
			
		}
	}

	/**
	 * On Cancel the panel gets connO's values again before the window closes, including any schema
	 * name or driver path written into connO while the dialog was open.
	 */
	private void disposeThis() {
		resetParentConnInfo();
		dispose();
	}// end disposeThis

	/**
	 * Copies connO into the panel field by field; with no connO, the panel gets type 1, empty
	 * strings and drive type 1.
	 */
	private void resetParentConnInfo() {
		if (connO != null)
			conP.setConnInfo(connO.getDbType(), connO.getDbName(),
				connO.getDbHost(), connO.getDbPort(),
				connO.getDbUser(), connO.getDbPwd(),
				connO.getDbDriver(), connO.getDbClass(), connO.getDriveType(),connO.getCredentialType());

		else
			conP.setConnInfo(1, "", "",
				 "", "", "", "", "", 1,"");
	}

	// fill schema combo .. return if any
	public void getSchemas()
	{
		// Refills schemaItem from conP's database object and sets schema: connO's database name
		// when that is non-empty, whether or not it is listed, else the first listed schema, else
		// null. Any exception, including one from a null conP or connO, is printed and leaves
		// schema null.
		try{
			// The listener is detached so the refill does not overwrite schema and the name field;
			// finally re-attaches it even after an exception.
			schemaItem.removeItemListener(comboListener);
			if (schemaItem != null)  schemaItem.removeAllItems();
			
			int count = 0;
			if ( conP.getDBObject() != null )
				for(Iterator i = conP.getDBObject().getSchemas().iterator(); i.hasNext();) {
				schemaItem.addItem((String)i.next());
				count++;
			}
			// the schema of the current connection
			String currSchema = connO.getDbName();
			// Example: with two schemas found and an empty saved name, the first schema is
			// selected and also written into connO and the name field.
			if( count != 0) {
				if (currSchema != null && !currSchema.equals("")) {
					schema = currSchema;
					schemaItem.setSelectedItem(currSchema);
				} else { // no current schema, take the first one
					schema = (String)schemaItem.getItemAt(0);
					schemaItem.setSelectedItem(schema);
					//update connection information holder
					connO.setDbName(schema);
					 
					dbNameJTextField.setText(schema);
				}
			} else { 
				schema = null;
			}
		} catch (Exception ex) {
			// The original exception is kept as the cause, so the printed trace shows both.
			Exception cex = new Exception(ResMgr.getMessage(CLASS, 65574, "Error getting schema"));
			cex.initCause(ex);
			cex.printStackTrace();
			schema = null;
		} finally {
			schemaItem.addItemListener(comboListener);
		}
	}
	
	/**
	 * Loads connO into the form and shows the dialog; selecting the type may fire the type
	 * listener, and the assignments after it then overwrite what the listener wrote with connO's
	 * values.
	 */
	public void pop() {
		// A saved type of 0 makes the panel load its settings from preferences first.
		if(connO != null && connO.getDbType() == 0) conP.setDataFromPreference();
		if(connO != null) {
			// Type N selects combo index N-1.
			dbTypeJCombo.setSelectedIndex(connO.getDbType() - 1);
			dbNameJTextField.setText(connO.getDbName());
			hostJTextField.setText(connO.getDbHost());
			portJTextField.setText(connO.getDbPort());
			nameJTextField.setText(connO.getDbUser());
			pwdJTextField.setText("");
			dbDriverJTextField.setText(connO.getDbDriver());
			String dbClass = connO.getDbClass();
			int selection = driverClass.indexOf(dbClass);
			driverJCombo.setSelectedIndex(selection);
		}else {
			System.out.println("no conninfo");
			dbTypeJCombo.setSelectedIndex(0);
			dbNameJTextField.setText("");
			hostJTextField.setText("");
			portJTextField.setText("");
			nameJTextField.setText("");
			pwdJTextField.setText("");
			dbDriverJTextField.setText("");
			driverJCombo.setSelectedIndex(0);
		}
		show();
	}
	
	/**
	 * Changes and returns the shared gBC instead of a new object, so each result is valid only
	 * until the next call; callers pass it straight to add.
	 */
	private  GridBagConstraints getGridBagConstraints(int x, int y, int width,
	                                                  int height, double weightx, double weighty,
	                                                  int anchor, int fill, Insets insets_,
	                                                  int ipadx, int ipady) {
		gBC.gridx = x;
		gBC.gridy = y;
		gBC.gridwidth = width;
		gBC.gridheight = height;
		gBC.weightx = weightx;
		gBC.weighty = weighty;
		gBC.anchor = anchor;
		gBC.fill = fill;
		gBC.insets = insets_;
		gBC.ipadx = ipadx;
		gBC.ipady = ipady;
		return gBC;
	}
	
	/**
	 * Maps a type number to its default port text; type 2, and any number outside 1 to 5, give an
	 * empty string, and getDefaultPort(5) returns "1433".
	 */
	private String getDefaultPort(int dbType) {
		String dbPort = "";
		switch (dbType) {
			case 1: // Oracle
				dbPort = "1521";
				break;
			case 2: // Access
				dbPort = "";
				break;
			case 3: // MySQL
				dbPort = "3306";
				break;
			case 4: //DB2
				dbPort = "50000";
				break;
			case 5: // SQL Server
				dbPort = "1433";
				break;
			default:
				dbPort = "";
		}
		return dbPort;
	}

	private  ConnectPanel conP;
	private  EComboBox dbTypeJCombo = new EComboBox();
	private  ETextField dbNameJTextField = new ETextField(30);
	private  ETextField hostJTextField = new ETextField(30);
	private  IntegerTextField portJTextField = new IntegerTextField(2);
	private  JTextField nameJTextField = new ETextField(30);
	private  JPasswordField pwdJTextField = new JPasswordField(30);
	private  ETextField dbDriverJTextField = new ETextField(30);
	private  EComboBox driverJCombo = new EComboBox();
	/**
	 * Filled once in getconnectUI; its positions are the driver combo indexes that indexOf lookups
	 * rely on.
	 */
	private ArrayList<String> driverClass = new ArrayList<String>();
	private  EButton btnBrowse = new EButton(ResMgr.getMessage(ConnectDialog.CLASS, 46944, "Browse..."));
	private  EButton cancel = new EButton(ResMgr.getMessage(ConnectDialog.CLASS, 30952, "Cancel"));
	private  EButton connect = new EButton(ResMgr.getMessage(ConnectDialog.CLASS, 16639, "Connect"));
	private  ItemHandler comboListener;
	private  EComboBox schemaItem = new EComboBox();
	private  ItemListener itemListener;
	/**
	 * Non-null only after getSchemas found at least one schema; the schema combo's ItemHandler
	 * also updates it.
	 */
	private String schema = null;
	/**
	 * The single constraints object that getGridBagConstraints reuses for every grid cell.
	 */
	private  GridBagConstraints gBC = new GridBagConstraints();
	/**
	 * Declared after the name and password fields, so both exist when the credentials panel is
	 * built from them.
	 */
	private  CredentialsPanel credential_Panel = new CredentialsPanel(nameJTextField, pwdJTextField);

	/** Listener to the combo for schemas */
	private final class ItemHandler implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			// Choosing a schema makes it the database name in the form, so Connect sends the
			// selected schema as the name.
			schema = (String)schemaItem.getSelectedItem();
			dbNameJTextField.setText(schema);
		}
	}
	private final class buttonHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Only these two buttons register this handler; events from any other source are
			// ignored.
			if(e.getSource() == connect)
			{
				chageConnInfo();
			}else if(e.getSource() == cancel)
			{
				disposeThis();
			}

		}

	}
	/**
	 * Opens a file chooser at the saved driver path, or at the last opened folder when connO has
	 * no path, and writes the chosen file's path to both connO and the driver field.
	 */
	public void btnBrowseClicked() {
		JFileChooser dialog = new JFileChooser();

		String fPath = "";
		if(connO!=null) {
			fPath = connO.getDbDriver();
		}

		File dChoose = null;

		if(fPath.trim().length() <= 0 ) {
			dChoose = IOUtil.getLastOpenDir();
		}
		else
		{
			// JFileChooser uses the parent folder when given a file that is not a directory, so a
			// saved driver file opens in its folder.
			dChoose = new File(fPath);
		}
		if( dChoose != null ) {

			dialog.setCurrentDirectory(dChoose);
		}

		dialog.setDialogType(JFileChooser.OPEN_DIALOG);
		int option = dialog.showOpenDialog(null);

		if (option == JFileChooser.APPROVE_OPTION)
		{
			File tempDChoose = dialog.getSelectedFile();

			if (tempDChoose != null) {
				String name = tempDChoose.getPath();

				if (connO != null) {
					// connO changes immediately, so even Cancel passes the new path to the panel
					// through resetParentConnInfo.
					connO.setDbDriver(name);
				}

				dbDriverJTextField.setText(name);
			}

		}
	}
	/**
	 * Must be called before Connect for credential types 0 to 2 to take effect.
	 */
	public void setCredientService(CredentialService serviceRef)
	{
		this.serviceRef = serviceRef;
	}
	
}
