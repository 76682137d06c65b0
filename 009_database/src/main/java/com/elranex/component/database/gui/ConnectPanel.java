package com.elranex.component.database.gui;

import com.elranex.common.gui.EFrame;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.EToolbarButton;
import com.elranex.common.i18n.IString;
import com.elranex.component.database.DBCompEditor;
import com.elranex.component.database.dataSource.ConnInfoObject;
import com.elranex.component.database.dataSource.DB2DbObject;
import com.elranex.component.database.dataSource.DbObject;
import com.elranex.component.database.dataSource.MsAccessDbObject;
import com.elranex.component.database.dataSource.MsSqlServerDbObject;
import com.elranex.component.database.dataSource.Oracle9DbObject;
import com.elranex.component.database.dataSource.mySqlDbObject;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RtException;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *	This class describes an connect panel in the DataBase Component popup.
 *	It enables you to configurating and displaying DB connection configuration.
 */

public class ConnectPanel {

    /** I18n class reference */
    private static final transient Class CLASS = ConnectPanel.class;

    /** Reference to DataBase  Component parentPanel  -- EditPopup  */
    private DBCompEditor parentPanel;

    /**
     * Type codes are saved in preferences under "dbType" and suffixed onto the "dbdriver" and
     * "dbclass" keys, so changing a value changes the meaning of stored settings.
     */
    public final static int ORACLE = 1;
    public final static int ACCESS = 2;
    public final static int MYSQL  = 3;
    public final static int DB2    = 4;
    public final static int SQLSERVER = 5;

    // holds connection information
    private ConnInfoObject conninfo = new ConnInfoObject();

    // holds tool bar button icon
    private EToolbarButton connect, showdata;

    // holds DB Type
    private ETextField dbTypeJTextField  = new ETextField(30);

    // holds DB Name
    private ETextField dbNameJTextField  = new ETextField(30);

    // holds connection Dialog -- ConnectDialog
    private ConnectDialog dialog;

    // holds DataBase Metadata Object
    private DbObject dbo = null;

    /**
     * One shared instance is refilled for every add; this works because GridBagLayout keeps its
     * own copy of the constraints it is given.
     */
    private GridBagConstraints gbc = new GridBagConstraints();

    /**
     * The constructor for this class
     */
    public ConnectPanel() {
    }

    /**
     * create a connect panel in the DataBase Component popup.
     *
     * @param parent - Reference to DataBase Component EditPopup.
     */
    public ConnectPanel(DBCompEditor parent) {
        this.parentPanel = parent;
    }

    /**
     * get connection Information From the preferences
     */
    public void setDataFromPreference() {
    	//initialize default data source
    	String name = "com.elranex.component.Database";
    	// Uses the component's metamodel name as the preferences node; if there is no parent,
    	// component or metamodel, the fixed default name above is used.
    	try {
    		MetaModel metamodel = parentPanel.getComponent().getMetaModel();
    		name = metamodel.getName();
    	} catch (Exception e) {
    	}
    	// Falls back to ORACLE when no type has been stored.
    	int dbType = PreferencesMgr.getInt(name, "dbType", ConnectPanel.ORACLE);
    	conninfo.setDbType(dbType);
    	conninfo.setDbHost(PreferencesMgr.get(name, "dbhost", ""));
    	conninfo.setDbPort(PreferencesMgr.get(name, "dbport", ""));
    	conninfo.setDbUser(PreferencesMgr.get(name, "dbuser", ""));
    	// The password is always blank here, and saveConnData never stores it.
    	conninfo.setDbPwd("");
    	// Driver and class are kept per type, e.g. "dbdriver3" for MYSQL, so switching types
    	// restores that type's own settings.
    	conninfo.setDbDriver(PreferencesMgr.get(name, "dbdriver"+dbType, ""));
    	conninfo.setDbClass(PreferencesMgr.get(name, "dbclass"+dbType, ""));
    }

    public void saveConnData() {
        //save data source information to the preferences
    	String name = "com.elranex.component.Database";
    	try {
    		MetaModel metamodel = parentPanel.getComponent().getMetaModel();
    		name = metamodel.getName();
    	} catch (Exception e) {
    	}
    	// The database name is not written here, so setDataFromPreference cannot restore it.
    	PreferencesMgr.putInt(name, "dbType", conninfo.getDbType());
    	PreferencesMgr.put(name, "dbhost", conninfo.getDbHost());
    	PreferencesMgr.put(name, "dbport", conninfo.getDbPort());
    	PreferencesMgr.put(name, "dbuser", conninfo.getDbUser());
    	PreferencesMgr.put(name, "dbdriver"+conninfo.getDbType(),conninfo.getDbDriver());
    	PreferencesMgr.put(name, "dbclass"+conninfo.getDbType(),conninfo.getDbClass());
    }

    /**
     * get the DataBase Object
     * @return
     */
    public DbObject getDBObject() {
        // Connects lazily, only when the driver class name is longer than one character and a
        // database name is set; otherwise this returns null.
        if (dbo == null) {
            if (conninfo.getDbClass().length() > 1 &&
                conninfo.getDbName().length() >= 1) {
                try {
                    // If the constructor throws, dbo stays null, so the next call tries to connect
                    // again.
                    connectToDB();
                    setDbtype(dbTypeName(conninfo.getDbType()));
                    setDbname(conninfo.getDbName());
                } catch (RtException e) {
                    ExceptionHandler.showSystemError(null, e,
                        new IString(CLASS, 28880, "Connect to DataBase fail."),
                        new IString(CLASS, 274, "Error")
                    );
                }
            }
        }
        return dbo;
    }

    public boolean isDBExit() {
    	boolean isExit = false;
        // True whenever a DbObject is held; the connection is not checked.
        if (dbo != null) {
        	isExit = true;
        }
        return isExit;
    }
    
    public MetaModel getMetaModel() {
		try {
			// Returns null when there is no parent or the lookup fails.
			return parentPanel.getComponent().getMetaModel();
		} catch (Exception e) {
		}
		return null;
	}    
    /**
     * change Connection Info
     */
    public void chageConnInfo(int dbType, String dbName,
            String dbHost, String dbPort,
            String username, String password, String dbDriver , String dbClass, int driveType, String credentialType
        ) {
        setConnInfo(dbType, dbName, dbHost, dbPort, username, password,
              dbDriver, dbClass, driveType, credentialType);
    }

    /**
     * set Connection Information
     * @param dbType - DB Type
     * @param dbName - DB Name
     * @param dbUser - DB UserName
     * @param dbPwd  - DB Password
     * @param dbDriver - DB Driver
     */
    public void setConnInfo(int dbType, String dbName,
        String dbHost, String dbPort,
        String dbUser, String dbPwd,
        String dbDriver, String dbClass, int driveType, String credentialType
        ) {
        conninfo.setDbType(dbType);      // DB Type,  1: ORACLE  2: Access.
        conninfo.setDbName(dbName);      // DB Name
        conninfo.setDbHost(dbHost);
        conninfo.setDbPort(dbPort);
        conninfo.setDbUser(dbUser);      // DB UserName
        conninfo.setDbPwd(dbPwd);        // DB Password
        conninfo.setDbDriver(dbDriver);  // DB Dirver
        conninfo.setDbClass(dbClass);    // DB Class
        conninfo.setDriveType(driveType);
        conninfo.setCredentialType(credentialType);
     }

    /**
     * set DB Type ToolBar ViewPort .
     *
     * @param s - new text
     */
    private void setDbtype(String s) {
        dbTypeJTextField.setEditable(true);
        dbTypeJTextField.setText(s);
        dbTypeJTextField.setEditable(false);
    }

    /**
     * set DB Name ToolBar ViewPort .
     *
     * @param s - new text
     */
    private void setDbname(String s) {
        dbNameJTextField.setEditable(true);
        dbNameJTextField.setText(s);
        dbNameJTextField.setEditable(false);
    }

    /**
     * get DB Type By int code.
     *
     * @param n - DB Type int
     */
    public String dbTypeName(int n) {
        // Unknown codes give an empty string.
        String s = "";
        switch (n) {
        case ORACLE:
             s = "ORACLE";
             break;
        case ACCESS:
             s = "ACCESS";
             break;
        case DB2:
             s = "DB2";
             break;
        case MYSQL:
             s = "MYSQL";
             break;
        case SQLSERVER:
             s = "SQLSERVER";
             break;
        }
        return s;
    }

    /**
     * get DataBase Object used For get Metadata From DB.
     * @return
     * @throws RtException -- if connect ConnInfoObject to database failed.
     */
    private DbObject connectToDB() throws RtException {
        try {
        	// Unknown type codes leave dbo as it was.
        	switch (conninfo.getDbType()) {
        	case ORACLE:
        		dbo = new Oracle9DbObject(conninfo);
        		break;
        	case ACCESS:
        		dbo = new MsAccessDbObject(conninfo);
        		break;
        	case MYSQL:
        		dbo = new mySqlDbObject(conninfo);
        		break;
        	case DB2:
        		dbo = new DB2DbObject(conninfo);
        		break;
        	case SQLSERVER:
        		dbo = new MsSqlServerDbObject(conninfo);
        		break;
        	}
        } catch (RtException rtex) {
            throw rtex;
        }
        return dbo;
    }

    /**
     *  Show DataBase actual Data Table
     */
    public void showData() throws RtException {
    	//must connect before show data
    	connectToDB();
        // Connecting first means a failure throws before the dialog is disposed, leaving it open.
        // The dialog is set only by the connect button handler, so it must have been opened before
        // this runs.
        dialog.dispose();
        setDbtype(dbTypeName(conninfo.getDbType()));
        setDbname(conninfo.getDbName());
        // The editor gets the new dbo and connection info before its cache is cleared and the
        // tables are reloaded, so the reload reads from the new connection.
        parentPanel.setDbObject(dbo);
        parentPanel.setConnectInfo(conninfo);
        parentPanel.clearCache();
        parentPanel.showTableObjects();

        }

    /**
     * get ConnInfoObject Object
     * @return
     */
    public ConnInfoObject getconnectInfo() {
        return conninfo;
    }

    /**
     * get this object
     * @return
     */
    private ConnectPanel getItself() {
        return this;
    }

    /**
     * destory this object
     */
    public void disposeThis() {
        // After this, conninfo is null, so the methods that read it can no longer be used.
        conninfo = null;
        if (dbo != null) {
            dbo.close();
            dbo = null;
        }
        dialog = null;
    }

    /**
     * Release dbo object
     */
    public void resetDbo() {
        if (dbo != null) {
            dbo.close();
            dbo = null;
        }
    }

    /**
     * create connect Panel
     * @return - connect Panel
     */
    public EPanel connectPanel() {
        // viewPort of database type and ource
        ELabel dbTypeLabel = new ELabel();
        ELabel dbnameLabel = new ELabel();

        // This Panel contains the viewPort labels for database Type and name
        EPanel jPanel1 = new EPanel(new GridBagLayout());

        // show data tool button
        showdata = new EToolbarButton();
        showdata.setIcon(IconMgr.getIcon(CLASS, "gui/images/showdata.gif",16, 16));
        showdata.setToolTipText(ResMgr.getMessage(CLASS, 57324, "Show Data"));
        showdata.addActionListener(new ButtonHandler());
        jPanel1.add(showdata, getGridBagConstraints(0, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(2, 5, 2, 5), 0, 0));

        // connect tool button
        connect = new EToolbarButton();
        connect.setIcon(IconMgr.getIcon(CLASS, "gui/images/connect.gif",16, 16));
        connect.setToolTipText(ResMgr.getMessage(CLASS, 84266, "Configure DB connection..."));
        connect.addActionListener(new ButtonHandler());
        jPanel1.add(connect, getGridBagConstraints(1, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(2, 5, 2, 5), 0, 0));

        // database type label in the tool bar
        dbTypeLabel.setText(ResMgr.getMessage(CLASS, 23326, "Type of Database"));
        jPanel1.add(dbTypeLabel, getGridBagConstraints(4, 0, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(2, 5, 2, 5), 0, 0));

        // viewport of database type in the tool bar
        dbTypeJTextField.setColumns(6);
        dbTypeJTextField.setEditable(false);
        jPanel1.add(dbTypeJTextField, getGridBagConstraints(5, 0,
            1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

        //datasource label in the tool bar
        dbnameLabel.setText(ResMgr.getMessage(CLASS, 93471, "Service/Database Name"));
        jPanel1.add(dbnameLabel, getGridBagConstraints(6, 0, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(2, 5, 2, 5), 0, 0));

        //viewport od datasource in the tool bar
        dbNameJTextField.setColumns(12);
        dbNameJTextField.setEditable(false);
        jPanel1.add(dbNameJTextField, getGridBagConstraints(7, 0, 1, 1,
            1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

        return jPanel1;
    }

    /**
     * get GridBagConstraints
     * @param gridx
     * @param gridy
     * @param gridwidth
     * @param gridheight
     * @param weightx
     * @param weighty
     * @param anchor
     * @param fill
     * @param insets
     * @param ipadx
     * @param ipady
     * @return
     */
    private GridBagConstraints getGridBagConstraints(int gridx, int gridy,
        int gridwidth, int gridheight, double weightx, double weighty,
        int anchor, int fill, Insets insets, int ipadx, int ipady) {
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.anchor = anchor;
        gbc.fill = fill;
        gbc.insets = insets;
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;
        return gbc;
    }

    /**
     * The button handler class.
     */
    private final class ButtonHandler implements ActionListener {
        @Override
		public void actionPerformed(ActionEvent ev) {
            // Connect
            if (ev.getSource() == connect) {
                // The modal dialog is owned by the editor's existing window when it is a Frame or
                // Dialog; otherwise a new EFrame serves as owner.
                Container top = getItself().parentPanel.getTopLevelAncestor();
                if (top instanceof Frame) {
                	dialog = new ConnectDialog((Frame)top, ResMgr.getMessage(CLASS, 88128, "Connection Details"), true, getItself());
                } else if (top instanceof Dialog) {
                	dialog = new ConnectDialog((Dialog)top, ResMgr.getMessage(CLASS, 88128, "Connection Details"), true, getItself());
                } else {
                	dialog = new ConnectDialog(new EFrame(), ResMgr.getMessage(CLASS, 88128, "Connection Details"), true, getItself());
                }
                dialog.setCredientService(parentPanel.getCredentialService());
				dialog.pop();
            } else if (ev.getSource() == showdata) {
            	// Delegates to the editor rather than to this panel's showData.
            	parentPanel.showData();
            }
        }
    }
}
