package com.elranex.component.database;

import com.elranex.common.encode.Encrypt;
import com.elranex.common.gui.DelayedStatus;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EMenuItem;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextPane;
import com.elranex.common.gui.ETree;
import com.elranex.common.gui.ui.ElranexLookAndFeel;
import com.elranex.common.i18n.IString;
import com.elranex.component.database.dataSource.ConnInfoObject;
import com.elranex.component.database.dataSource.DbObject;
import com.elranex.component.database.gui.ConnectPanel;
import com.elranex.component.database.gui.DBColumn;
import com.elranex.component.database.gui.DBNode;
import com.elranex.component.database.gui.MapingUtil;
import com.elranex.component.database.gui.MappingPanel;
import com.elranex.component.database.gui.TableSelectionAdapter;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.security.CredentialService;
import com.elranex.sdk.security.CredentialServiceReference;
import com.elranex.sdk.security.Privileged;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.DefaultCaret;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The main class for the Database editor.
 *
 */
@Privileged
public class DBCompEditor extends AbstractDesktopEditor {

    /**
     * The CLASS static variable is used to look up String messages. 
     */
    private static final transient Class CLASS = DBCompEditor.class;
      

	/**
     * Icons used for main panel
     */
    private static final Icon columnIcon = IconMgr.getIcon (DBCompEditor.CLASS, "gui/images/column.gif");
    private static final Icon primIcon = IconMgr.getIcon (DBCompEditor.CLASS, "gui/images/pkey.gif");
    private static final Icon dbIcon = IconMgr.getIcon (DBCompEditor.CLASS, "gui/images/db.gif");
    private static final Icon tableIcon = IconMgr.getIcon (DBCompEditor.CLASS, "gui/images/table.gif");
    private static final Icon pkUnMapIcon = IconMgr.getIcon (DBCompEditor.CLASS, "gui/images/pkunmap.gif");
    private static final Icon unMapIcon = IconMgr.getIcon (DBCompEditor.CLASS, "gui/images/unmap.gif");

    /**
     * The main panel
     */
    private EPanel mainPanel;
    /**
     * The main top panel, on top of mainCenter panel
     */
    private EPanel topJPanel ;
    /**
     * The main left sub panel, on left of rightCenterPanel
     */
    private EPanel leftJPanel ;
    /**
     * The main right sub panel, on right of leftPanel
     */
    private EPanel rightJPanel;
    /**
     * The top sub panel ,on top of rightCenter panel
     */
    private EPanel rightTopJPanel ;
    /**
     * The bottom sub panel, below rightTop panel
     */
    private MappingPanel rightBottomJPanel ;   
    /**
     * The panel for user to connect and show database tables
     * user also can input db information and choose a driver
     */
    private ConnectPanel connpanel;
    /**
     * The tree to show tables and colunms in a database
     */
    private ETree dbTree;
    /**
     * To show table contents in a database
     */
    private JTable dataTable; 
   
    /**
     * The index for the mapping groups.
     */
    private DtAggregateVariable mappings;
    /**
     * Type name for Database 
     */
    private static final String typeDB = "DATABASE";
    /**
     * Type name for Table 
     */
    private static final String typeTable = "TABLE";
    /**
     * Type name for Column
     */
    private static final String typeColumn = "COLUMN";

     /**
     * Store Primary Key column list  
     */
    private ArrayList pkvec;
    /**
     * Store selected column list  
     */
    private ArrayList selColumnVec;
    /**
     * Store selected columns in a hash map  
     */
    private HashMap selColumnMap = new HashMap();
	
    /**
     * To store selected table name
     */
    private String table;
    /**
     * db component
     */
    private DtComponent me;
  
    /**
     * A default mutable tree node,  
     * store the selected table node.
     */
    private DefaultMutableTreeNode tableNode;
        
    /**
     *
     * The array to hold new parameters
     */
    private ArrayList parametersAdded = new ArrayList();
	/**
	 *
	 * The array to store the colunm data from mapping
	 */
    private ArrayList colList;
	/**
	 *
	 * The array to store the col data from mapping
	 */
    private ArrayList colDataType;
    
    /**
     *
     * The dt component
     */
    private DtComponent component = null;
    /**
     * The array to store parameters
     */
    private List paramList;
    
     /**
     * The field denotes, the db editor is opend for the first time.
     */
    private boolean isEditorOpenedForFirstTime = true;
    
     /**
     * The field to store queried data
     */
    private HashMap queryCache;
    
  
    /**
     * The database scalar indicates if to use DB connection later,
     */
    private DtScalarVariable dbConScalar;
    /**
     * The database scalar indicates the database type
     */
    private DtScalarVariable dbTypeScalar;
    /**
     * The database scalar indicates the database name
     */
    private DtScalarVariable dbNameScalar;
    /**
     * The database scalar indicates the database host
     */
    private DtScalarVariable dbHostScalar;
    /**
     * The database scalar indicates the database port
     */
    private DtScalarVariable dbPortScalar;
    
    /**
     * The database scalar indicates the database credential
     */
    private DtScalarVariable dbCredentialScalar;

    /**
     * The database scalar indicates the database user name
     */
    private DtScalarVariable dbUserScalar;
    /**
     * The database scalar indicates the database user password
     */    
    private DtScalarVariable dbPwdScalar;
    /**
     * The database scalar indicates the driver path
     */
    private DtScalarVariable dbDriverScalar;
    /**
     * The database scalar indicates the driver class name
     */	
    private DtScalarVariable dbClassScalar ;   
	/**
	 * The database scalar indicates the driver type
	 */ 
    private DtScalarVariable drtypeScalar;
    
    /**
     * Object used for connecting and getting db data
     */
    private DbObject dbObj;
    /**
     * Object used for storing connection info 
     */
    private ConnInfoObject conninfo;
    
    @CredentialServiceReference
    private transient CredentialService serviceRef;
	/**
	 * Load the stored mappings and connection settings into the editor
	 */       
      private void init(){
  	
          ArrayList mappingList = new ArrayList();
          String[] mapping = null;
          String filepath = "";
          ArrayVariable arrayVar;
  
          try {
              // Uses rightBottomJPanel, so getEditorUI (through initEditor) must have run first.
              // Any failure shows one error and leaves the remaining scalars unset.
              mappings = (DtAggregateVariable) me.getProperty ("mappings");
  
             // Set the parameter list for the mapping panel
              setParameterLists();
              // Member names are "mapping" plus a running index from 0, matching how apply writes
              // them; each member is a ten-element string array. Entries whose parameter is
              // missing from the component are dropped here, so apply will not save them again.
              for (int i = 0; i < mappings.getValueList().size(); i++ ) {
                  arrayVar = (ArrayVariable)mappings.getMember ("mapping" + i);
                  mapping = new String [10];
                  mapping [0] = arrayVar.getValueObj (0).getAsString ();
                  mapping [1] = arrayVar.getValueObj (1).getAsString ();
                  mapping [2] = arrayVar.getValueObj (2).getAsString ();
                  mapping [3] = arrayVar.getValueObj (3).getAsString ();
                  mapping [4] = arrayVar.getValueObj (4).getAsString ();
                  mapping [5] = arrayVar.getValueObj (5).getAsString ();
                  mapping [6] = arrayVar.getValueObj (6).getAsString ();
                  mapping [7] = arrayVar.getValueObj (7).getAsString ();
                  mapping [8] = arrayVar.getValueObj (8).getAsString ();
                  mapping [9] = arrayVar.getValueObj (9).getAsString ();  
                  if(doMappingParametersExist(mapping)) {
                        mappingList.add(mapping); 
                  }          
              }                            
              rightBottomJPanel.setMappingsList (mappingList); 
  
              dbConScalar = (DtScalarVariable) me.getProperty ("DBCon");
  
              // Get the type for the database
              dbTypeScalar = (DtScalarVariable) me.getProperty ("DBType");
  
              // Get the name for the database
              dbNameScalar = (DtScalarVariable) me.getProperty ("DBName");
  
              // Get db host 
              dbHostScalar = (DtScalarVariable) me.getProperty ("DBHost");
              
              // Get db port 
              dbPortScalar = (DtScalarVariable) me.getProperty ("DBPort");
              
              // Get db credential 
              dbCredentialScalar = (DtScalarVariable) me.getProperty ("DBCredential");

              // Get the username for the database
              dbUserScalar = (DtScalarVariable) me.getProperty ("DBUser");
  
              // Get the password for the database
              dbPwdScalar = (DtScalarVariable) me.getProperty ("DBPwd");
  
              // Get the database driver reference
              dbDriverScalar = (DtScalarVariable) me.getProperty ("DBDriver");
              
              // Get the class name for the database
              dbClassScalar = (DtScalarVariable) me.getProperty ("DBClass");
              
              // Get the drive type for the database
              drtypeScalar = (DtScalarVariable) me.getProperty ("DriveType");
  
              if (connpanel == null) {
                  connpanel = new ConnectPanel( this ) ;
              }
  
              // Connection settings reach the panel only when DBCon is true. The password is kept
              // encoded in the model and decoded here. A missing file handler or file leaves the
              // driver path empty.
              if (dbConScalar.getValueObj ().getAsBoolean ()){
                  String password = dbPwdScalar.getValueObj ().getAsString ();
                  FileValueType filevalue = (FileValueType) dbDriverScalar.getValueObj ();
                  //check if any handler
                  if (filevalue.getHandler () != null && filevalue.getHandler ().getResourceName () != null){
                      filepath = filevalue.getHandler ().getResourceName ();
                  }
  
                  connpanel.setConnInfo ((int)dbTypeScalar.getValueObj ().getAsInt (),
                                         dbNameScalar.getValueObj ().getAsString (),
                                         dbHostScalar.getValueObj ().getAsString (),
                                         dbPortScalar.getValueObj ().getAsString (),
                                         dbUserScalar.getValueObj ().getAsString (),
                                         Encrypt.decode (password),
                                         filepath,
                                         dbClassScalar.getValueObj ().getAsString (),
                                         (int) drtypeScalar.getValueObj ().getAsInt (),
                                         dbCredentialScalar.getValueObj().getAsString());
                  dbObj = connpanel.getDBObject ();
                  conninfo = connpanel.getconnectInfo ();
                  //To test if editor opend for the first time after
                  //database connected sucess
                  isEditorOpenedForFirstTime = false;
              }
          } catch (Exception e) {
              ExceptionHandler.showSystemError
                  (this, e, new IString (CLASS, 58880, "DB editor failed to initialize."),					 
                   new IString (CLASS, 274, "Error"));
          }
  
      }
      /**
       * Create the editor UI. Called from initEditor().
       */    
      public JComponent getEditorUI(){
      
          mainPanel = new EPanel (new BorderLayout());
          mainPanel.setMinimumSize (new Dimension (200, 200));
          // init also creates the connect panel when it is missing, so whichever runs first
          // creates the single instance.
          if (connpanel == null) {
              connpanel = new ConnectPanel(this) ;
          }
  
          topJPanel = new EPanel(new FlowLayout(FlowLayout.LEFT));
          topJPanel.add(connpanel.connectPanel());
          mainPanel.add(topJPanel, BorderLayout.NORTH);
                    
          leftJPanel = new EPanel( new BorderLayout()); 
        
          // this is actually changed by the split pane 
          leftJPanel.setPreferredSize(new Dimension(150, 200));
          leftJPanel.setMinimumSize (new Dimension(100, 150));
          leftJPanel.setBackground(Color.white);
          rightJPanel = new EPanel( new BorderLayout()); 
          // this is actually changed by the split pane
          rightJPanel.setMinimumSize (new Dimension(400, 150));
          rightJPanel.setBackground(Color.white);
          JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftJPanel, rightJPanel);
          mainPanel.add (sp, BorderLayout.CENTER);
      
          rightTopJPanel = new EPanel( new BorderLayout());
          rightTopJPanel.setBackground(Color.white);
          rightTopJPanel.setMinimumSize(new Dimension(400,250));
          rightTopJPanel.setAutoscrolls(true);
                                
          rightBottomJPanel = new MappingPanel(DBCompEditor.this);
          rightBottomJPanel.setMaximumSize (new Dimension(400, 200));
          rightBottomJPanel.setMinimumSize(new Dimension (400, 100));
      
          JSplitPane rightSplitPane = new JSplitPane (JSplitPane.VERTICAL_SPLIT,
              rightTopJPanel, rightBottomJPanel);
          rightJPanel.add(rightSplitPane,  BorderLayout.CENTER);
 
          mainPanel.setPreferredSize(new Dimension(800,500));
          return mainPanel;
      }

      /**
       * Gets the Component property.
       * 
       * @return the current value of the Component property.
       */
      public DtComponent getComponent() {
          return this.component;
      }
      /**
       * Gets the database data table.
       * @return Instance of JTable
       */
      public JTable getDataTable () {
          return dataTable;
      }
      /**
       * Gets the list of parameter added into component.
       * @return ArrayList  
       */
      public ArrayList getParametersAdded () {
          return parametersAdded;
      }
      /**
       * Gets the table name selected.
       * @return String 
       */
      public String getTable () {
          return table;
      }

      /**
       * Gets the db connection object
       * @return DbObject. Instance of DbObject 
       */ 
      public DbObject getDbObject(){
          return dbObj;
      }    

      /**
       * Sets the db connection object.
       * @param dbObj instance of DbObject
       */
      public void setDbObject(DbObject dbObj){
          this.dbObj = dbObj;
      }

      /**
       * Sets connect information for db editor
       * @param conninfo instance of ConnInfoObject
       */
      public void setConnectInfo(ConnInfoObject conninfo){
          this.conninfo = conninfo;
      }
  
    /**
     * Init for this editor.
     *
     * @param proxy the proxy component.
     * @param progress the progress range used for this operation.
     * @throws com.elranex.sdk.exception.SDKException if something severe
     * occurs, e.g a critical model error.
     */
    public void initEditor (DtComponent proxy, ProgressRange progress) throws SDKException {
        // me and component both refer to the proxy. getEditorUI must run before mainPanel is added
        // below.
        super.initEditor(proxy,progress);
        me = proxy;
        this.component = proxy;
        this.getEditorUI();
        setLayout (new GridBagLayout());
        add (mainPanel, new GridBagConstraints(
                 0, 0, 1, 1, 1.0, 1.0,
                 GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                 new Insets(0, 0, 0, 0), 0, 0));
    }
    /**
     * Check the parameter is exist in the component
     * @param mapping mapping entry whose first element is the parameter name
     * @return boolean 
     */
    private boolean doMappingParametersExist(String[] mapping){

        boolean found = true;
        try {            		    	            
            // findVariable reports a missing variable by throwing. Names starting with "$D" or
            // "$I" are kept even then.
            VariableUtil.findVariable(me, mapping[0]);
        } catch (Exception ex) {
            if (mapping[0].startsWith("$D") || mapping[0].startsWith("$I")){
                found = true;
            }else{
                found = false;
            }
        }
    	return found;
    }
    /**
     * Remove all components from panel, then build a new tree 
     */
    private void showTables() {
        if (leftJPanel != null)
            leftJPanel.removeAll();

        if (rightTopJPanel != null) {
            if (dataTable != null) {
                dataTable.removeAll();
                dataTable = null;
            }
            rightTopJPanel.removeAll();
        }

        showTableObjects ();
    }
      
    /**
     * Get all tables in a database,and show them in a tree
     * Remove all components from tree, then build a new tree 
     */
    public void showTableObjects () {
            
        if ((connpanel == null) || (dbObj == null)) {
            return;
        }
    
        String[] nodes = new String []{typeTable};
        int childNodeCount = 0;
        
        // This local shadows the tableNode field, so rebuilding the tree never changes the table
        // showData last used.
        DefaultMutableTreeNode tableNode = null;
        DefaultMutableTreeNode columnNode = null;
        DefaultMutableTreeNode databaseNode = null;
        DefaultMutableTreeNode rootNode = null;
        ArrayList temptables = null;
        ArrayList temppk = null;
        ArrayList tempcols = null;

        String dbName = conninfo.getDbName();
        rootNode = new DefaultMutableTreeNode(
                           new DBNode(dbName,null,typeDB,false));
        
                    
        boolean dotDisplay = false;
        
        DelayedStatus ds = new DelayedStatus( this, ResMgr.getMessage(CLASS,92506,"Please Wait"), 
                    							ResMgr.getMessage(CLASS,61552,"Loading table information..."), "" );
        ds.setIntervals(3);

        // The old tree is removed before the query runs, so if the query throws, the left panel
        // stays empty.
        leftJPanel.removeAll();
        try
        {
            temptables = dbObj.getTables();
            
            for (Iterator iter = temptables.iterator(); iter.hasNext();) 
            {
                
                tempcols = new ArrayList();
                String temptable = (String)iter.next();
                
                
                // Tables whose names begin with any of these prefixes are left out of the tree.
                // The test is case sensitive.
                if (temptable.startsWith("BIN$"))
                    dotDisplay = false;
                else if (temptable.startsWith("XDB$"))
                    dotDisplay = false;
                else if (temptable.startsWith("DEF$"))
                    dotDisplay = false;
                else if (temptable.startsWith("MVIEW$"))
                    dotDisplay = false;
                else if (temptable.startsWith("WRI$"))
                    dotDisplay = false;
                else if (temptable.startsWith("AW$"))
                    dotDisplay = false;
                else if (temptable.startsWith("CWM2$"))
                    dotDisplay = false;
                else if (temptable.startsWith("DR$"))
                    dotDisplay = false;
                else if (temptable.startsWith("RLM$"))
                    dotDisplay = false;
                else if (temptable.startsWith("WM$"))
                    dotDisplay = false;
                else if (temptable.startsWith("OL$"))
                    dotDisplay = false;
                else if (temptable.startsWith("KU$"))
                    dotDisplay = false;
                else if (temptable.startsWith("V_$"))
                    dotDisplay = false;
                else if (temptable.startsWith("_ALL"))
                    dotDisplay = false;
                else if (temptable.startsWith("MRV$"))
                    dotDisplay = false;
                else
                    dotDisplay = true;  
                
                
                if (dotDisplay == false)
                    continue;
                           
                tableNode = new DefaultMutableTreeNode(new DBNode(temptable,dbName,typeTable,false));
                rootNode.add(tableNode);
                // Despite its name, databaseNode holds the first displayed table. That table is
                // selected below and also gates the instruction message.
                if (databaseNode == null) {
                    databaseNode = tableNode;
                }
                               
                short datatype;
                
                temppk = dbObj.getPrimarykeys(temptable);
                HashMap coltypes = dbObj.getDataTypeinTable(temptable);
                ArrayList tempcolcombine = dbObj.getColumns(temptable);
               
                for (Iterator iter2 = tempcolcombine.iterator(); iter2.hasNext();) 
                {
                    String colname = (String)iter2.next();
                    // Every column returned by getColumns needs an entry in the type map. A
                    // missing entry makes the unboxing throw a NullPointerException, which is not
                    // caught here.
                    datatype = ((Integer)coltypes.get(colname)).shortValue();
                    if (temppk.contains(colname))// it's a primary key
                       columnNode = new DefaultMutableTreeNode(new DBNode(colname,temptable,typeColumn, true,datatype));
                    else
                       columnNode = new DefaultMutableTreeNode(new DBNode(colname,temptable,typeColumn,false,datatype));
                    tableNode.add(columnNode);
                }
                ds.setProgress(3);
            }
            ds.close(); 
            dbTree = new ETree(rootNode);
            dbTree.setCellRenderer(new DBTreeCellRenderer());
    
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.getViewport().add(dbTree);
            leftJPanel.add(scrollPane);
            
    
            rightTopJPanel.removeAll();          
            
            if (databaseNode != null) {
                dbTree.setSelectionPath(new TreePath(databaseNode.getPath()));
                // A failure to build the instruction text is ignored so that the tree still shows.
                try{
                    ETextPane showmsg = new ETextPane();
                    showmsg = getInstructionMsg();
                    rightTopJPanel.add(showmsg);
                } catch (Exception ex) {
                }
            }
     
            validate();
            repaint();        
    
        }
        catch(SQLException sqle){
            ds.close();
            ExceptionHandler.showSystemError
              (null, sqle, new IString (CLASS, 4828, "Can not get data from database."),
                  new IString (CLASS, 274, "Error"));         
        }
    }

    private ETextPane getInstructionMsg() {
        ETextPane tp = new ETextPane();
        DefaultCaret caret = new DefaultCaret();
        tp.setCaret(caret);
        String instructmsg = " ";
        instructmsg = ResMgr.getMessage(CLASS, 10354, "To input or extract information to/from this database:\n" +
                "1.   Select a table to the left and click the show data button \n\n" +
                "2.   Select a cell or group of cells in the table to map parameter values to/from\n\n" +
                "3.   Click the add button   to add the mapping");      
        tp.setText(instructmsg);
        
        if(!ElranexLookAndFeel.isAsianLocale()){
            // Icons go in at fixed character offsets of whatever text was set, so editing the
            // message moves them. Asian locales get no icons.
            caret.setDot(118);
            Icon ico = IconMgr.getIcon(CLASS, "gui/images/showdata.gif", 16, 16);
            tp.insertIcon(ico);
            
            caret.setDot(236);
            ico = IconMgr.getIcon(CLASS, "gui/images/add.gif", 16, 16);
            tp.insertIcon(ico);
        }
        tp.setEditable(false);
        return tp;
    }
    
    /**
    * Check the columns'datatype for binary(column maybe can or can not be mapped)
    * @param node DefaultMutableTreeNode
    * @param tableNodeAfterUserSelect DBNode
    * @param table the name of the table column 
    */
    private void getMappableCols(DefaultMutableTreeNode node,DBNode tableNodeAfterUserSelect,
                                      String table) {
        
        // Reads the field tableNode, not the node argument; all three parameters go unused.
        // showData sets tableNode and fresh colDataType and colList lists before calling, and the
        // two lists stay index-aligned.
        Enumeration children = tableNode.children();
        while (children.hasMoreElements())
        {
            DefaultMutableTreeNode tempNode = (DefaultMutableTreeNode)children.nextElement();
            DBNode tempNodeObj = (DBNode)tempNode.getUserObject();
            String columnType = tempNodeObj.getDataType();
            String columnName = tempNodeObj.toString();
            if (!tempNodeObj.columnCanBeMapped())
            	continue;
            else{
                colDataType.add(columnType);
                colList.add(columnName);
            }
        }        
    }
  
    /**
     * Mark the node if can be mapped
     * 
     */
    private DefaultMutableTreeNode loopSelectedNodes(ArrayList columnNameList,TreePath paths[])                                              
    {                     
         boolean displayedUnmappableHint = false;
         TreeNode curTable = null;
         boolean columnFromDifferentTable = false;
         DefaultMutableTreeNode selNode = null;
         for (int i=0;i<paths.length;i++)
         {
             DefaultMutableTreeNode temp = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
             DBNode tempNodeObj = (DBNode)temp.getUserObject();
             // Leaves are columns and are checked one by one. A non-leaf is a table, and all its
             // mappable leaf children are taken. Both kinds of pick record the current table, so
             // the single-table check covers every mappable column taken.
             if (temp.isLeaf()) 
             {   
                 if (!tempNodeObj.columnCanBeMapped()) 
                 {
                     displayedUnmappableHint = true;
                     continue;
                 }
                 else
                 {
                     
                     if (curTable == null)
                     {
                          columnNameList.add(temp.toString());
                          curTable = temp.getParent();
                          selNode = temp;
                     }
                     else
                     {
                         if (temp.getParent()!=curTable)
                         {
                             columnFromDifferentTable = true;
                             break;
                         }
                         else
                            columnNameList.add(temp.toString());
                     }
                 }
             }
             else // not leaf
             {
                 int nChildren = temp.getChildCount();
                 TreePath childPaths[] = new TreePath[nChildren];
                 for (int j = 0; j < nChildren; j++)
                 {
                     DefaultMutableTreeNode tempNode = (DefaultMutableTreeNode)temp.getChildAt(j);
                     if (tempNode.isLeaf()) 
                     {
                        tempNodeObj = (DBNode)tempNode.getUserObject();
                        if (!tempNodeObj.columnCanBeMapped()) 
                        {
                            displayedUnmappableHint = true;
                            continue;
                        }
                        else
                        {
                           if (curTable == null)
                           {
                               curTable = temp;
                           }
                           else if (temp != curTable)
                           {
                               columnFromDifferentTable = true;
                               break;
                           }
                           columnNameList.add(tempNode.toString());
                           selNode = tempNode;
                        }
                     }
                 }
             }
         }   
         // Returns null when columns come from two tables. Otherwise it returns the last mappable
         // column node, or null if none was mappable. The unmappable hint is shown at most once
         // per call.
         if (columnFromDifferentTable)
         {
             JOptionPane.showMessageDialog(this, 
                 new IString(CLASS, 68111, "Only columns from a single table can be displayed"), ResMgr.getMessage(CLASS, 274, "Error"),  JOptionPane.ERROR_MESSAGE);
             return null;
         }
         if (displayedUnmappableHint) { 
             JOptionPane.showMessageDialog(this, 
                 new IString(CLASS, 58093, "Columns marked with an 'X' cannot be mapped.\n" +
                                                          "Their data type is not supported by Isight."), ResMgr.getMessage(CLASS, 274, "Error"), JOptionPane.ERROR_MESSAGE);
         }   
         return selNode;
    }
      
  
    /**
     * Shows data in a database.
     *
     * Execute a database query with db connection and generate a new table
     * if db connection is successfully, get table object and primary keys in
     * this table. Execute a database query with db connection,
     */
    public void showData() {
  
        if (dbTree == null) {
            return;
        }

        TreePath paths[] = dbTree.getSelectionPaths();
        // No selection means there is nothing to show.
        if (paths == null) {
            return;
        }
		
        if (dbObj == null) {
        	dbObj = connpanel.getDBObject();
        }
        int temp = 0;
        int addCols =0;
        Object[][] rowData = null;
        String[] colNames = null;
        DefaultMutableTreeNode selectedNode =null;
        
        ArrayList selectedColList = new ArrayList() ;
        selectedNode = loopSelectedNodes(selectedColList,paths);
        int selectedColSize = selectedColList.size();
        
        try {
            if (( selectedNode != null) && (selectedColSize > 0))
            {
            	// The table is taken from the parent of the last mappable column node.
            	tableNode = (DefaultMutableTreeNode) selectedNode.getParent();
            	table = selectedNode.getParent().toString();
            	String dbVendorName = dbObj.getDBVendorName();
  
                pkvec = new ArrayList();//pkvec is and will be used to store primary keys
				ArrayList tableColInfo = null;
              
                String prikeyname = "";
  
                // if cache is empty(for the first time) just dont go to get it
                if ((queryCache == null)||(!isEditorOpenedForFirstTime)) {

                    queryCache  = new HashMap();
                    isEditorOpenedForFirstTime = true;

                } else {
                    tableColInfo = (ArrayList) queryCache.get(dbVendorName+table+selectedColList);
                }
  
                // Cache entries are three-element lists: row data at 0, column names at 1 and the
                // key DBColumn list at 2, in the order written below.
                if (tableColInfo != null) {
                    rowData = (Object[][])tableColInfo.get(0);                   
                    colNames = (String [])tableColInfo.get(1);
                    pkvec = (ArrayList)tableColInfo.get(2);
                } else {
                    //Primary keys
                    try
                    {
                        DBColumn key = null ;
                        DefaultMutableTreeNode node = null ;
						DBNode nodeObj = null ;
						//collect only the columns that can be mapped
						colDataType = new ArrayList();
						colList = new ArrayList();
						getMappableCols(node,nodeObj,prikeyname);
						ArrayList pkvector = new ArrayList();
						int curColIndex = 0;
						pkvector = dbObj.getPrimarykeys(table);
						for (int i = 0; i < pkvector.size(); i++){
							boolean isSelectedPKColumn = false ;
							prikeyname = (String)pkvector.get(i);	                  
							if (prikeyname != null) {
							    short datatype = dbObj.getDatatype(table,prikeyname);								
								key = new DBColumn(table,prikeyname,true,datatype);
								pkvec.add(key);
								
								//Construct the current unique key and also
								//put the corresponding column into hashmap
								String curUniqueKey = table + prikeyname;
								selColumnMap.put(curUniqueKey, key) ;
								
								for (int j=0 ;j < selectedColSize;j++) {
									if (prikeyname.equals(selectedColList.get(j))) {
										isSelectedPKColumn = true ;
										break;
									}
								}
								//addCols only means additional columns, which are the 
                                //selected columns but not including the primary key
								//columns , the primary key columns will be excluded.
								if (!isSelectedPKColumn) {
                                    addCols++;	
								}
							}
						}
                    }
   				 catch (Exception e) {                           
					    // Any failure in the key lookup above, including one in getMappableCols,
					    // is reported with this single message. The outer handler then drops
					    // dbObj.
					    throw new Exception (ResMgr.getMessage(CLASS,82396,
     	  						      "Driver does not support getPrimaryKeys"));
				 }                  
					// Key columns come first, then the selected columns that are not keys, so the
					// array holds every key once plus each selected non-key column once. Example:
					// keys ID and CODE with selection NAME and ID give addCols 1 (CODE is
					// unselected), a length of 1 + 2 = 3, and the order ID, CODE, NAME.
					colNames = new String [addCols + selectedColSize];
  
					//set the primary key column names into the column names
					for (int i = 0; i < pkvec.size(); i++) {
						colNames [i] = pkvec.get(i).toString();
					}
					int k = pkvec.size();
					for (int i = 0; i < selectedColSize; i++)
					{
						//now to distinguish which columns are primary keys.
						//and which are not, when user multiple select columns, those are primary keys 
						//should be excluded in this case. 
						boolean isPrimaryKey = false ;
						for (int l = 0 ; l < pkvec.size() ; l++) {
							if (selectedColList.get(i).toString().equalsIgnoreCase(pkvec.get(l).toString())) {
								isPrimaryKey = true ;
								break;
							}
						}
						//if not primary key, then append the non-primary key
						//column to colNames
						if (!isPrimaryKey) {
							colNames [k] = selectedColList.get(i).toString();
							k++;
						}
					}
  
					//when the number of records in a database is too big, show a
					//delayedstatus progress bar.
					DelayedStatus ds = null;
					// The progress dialog appears only for tables with more than 10000 rows.
					if (dbObj.getRowCount(table) > 10000){					
						ds = new DelayedStatus( this, ResMgr.getMessage(CLASS,92506,"Please Wait"), 
							ResMgr.getMessage(CLASS,69300,"Loading data information..."), "" );
						ds.setIntervals(3);
					}

					try {
						rowData = dbObj.getDatas(table, colNames) ;
					} finally {
						if (ds != null){
                            ds.setProgress(3); 
                            ds.close();
						}
					}
					
					//to put the data into cache
					tableColInfo = new ArrayList() ;
					tableColInfo.add(0, rowData) ;
					tableColInfo.add(1, colNames) ;
					tableColInfo.add(2, pkvec) ;
					queryCache.put(dbVendorName+table+selectedColList, tableColInfo) ;
                }
				//for display the table in the middle
				DefaultTableModel dataModel = new DefaultTableModel(rowData, colNames){
					public boolean isCellEditable(int row, int column) {
						return false;
					}
				};

				SortFilterTableModel sortModel = new SortFilterTableModel(dataModel);
				dataTable = new JTable();
				// Columns are added by hand below so that each can get its own header renderer.
				// Turning off reordering keeps view column i on model column i.
				dataTable.setAutoCreateColumnsFromModel(false);
				dataTable.setModel(sortModel);
				dataTable.getTableHeader().setReorderingAllowed(false);
				dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				sortModel.addMouseListener(dataTable);
  
				TableSelectionAdapter tsAdapter = new TableSelectionAdapter(
				  dataTable);
  
				TableColumn column = null;
				//Header renderers for plain and primary key columns
				MyHeaderRenderer myHeaderRenderer = new MyHeaderRenderer();
				MyPKHeaderRenderer myPKHeaderRenderer = new MyPKHeaderRenderer();

				selColumnVec = new ArrayList() ;
				for (int i = 0; i < colNames.length; i++) {
                    column = new TableColumn(i);
                    //To check if column is a primary key column
                    //If so, use different header renderer
                    boolean isPrimKey = false ;
                    // The inner loop starts at j = i and matches on its first pass, so a column
                    // gets the key header exactly when i < pkvec.size(). This holds because the
                    // key columns fill the first pkvec.size() slots of colNames.
                    for (int j = i; j < pkvec.size() ; j++ ) {
                        if (i == j) {
                            column.setHeaderRenderer(myPKHeaderRenderer);
                            isPrimKey = true ;
                            break;
                        }
                    }
                    //If not, set the header renderer to be myHeaderRenderer
                    if (!isPrimKey){
                        column.setHeaderRenderer(myHeaderRenderer);
                    }
                    //Get the datatype of this column
                    short datatype = dbObj.getDatatype(table,colNames[i]);
                    DBColumn tempCol = new DBColumn(table,colNames[i], false, datatype);
                    //Need to put corresponding of this column to hashmap
                    String curUniqueKey = table + colNames[i];
                    selColumnVec.add(tempCol) ;
                    selColumnMap.put(curUniqueKey, tempCol);
                    dataTable.addColumn(column);
				}
				dataTable.setSelectionBackground( Color.gray );
				JScrollPane scrollPane = new JScrollPane();
				scrollPane.getViewport().add(dataTable);
				scrollPane.getViewport().setBackground (Color.white);
  
				rightTopJPanel.removeAll();
				rightTopJPanel.add(scrollPane); //put the table to jpanel at center
  
				// Data is still shown without key columns; only mapping is refused.
				if (pkvec.size()<1) {
					JOptionPane.showMessageDialog(this,
						   new IString(CLASS, 89092, "This table contains no primary key columns. Data from this table cannot be mapped."), ResMgr.getMessage(CLASS, 888, "Warning"), JOptionPane.WARNING_MESSAGE);
				}
             } 
         }
         catch(SQLException sqle){
             ExceptionHandler.showSystemError(null, sqle, new IString(CLASS, 64343,"Can not retrieve data from database, please check your database."), new IString(CLASS, 274, "Error"));
             // Dropping dbObj and resetting the connect panel makes the next showData take a new
             // DbObject from the panel.
             dbObj = null ;
             connpanel.resetDbo() ;
         } catch (Exception ex) {
        	 ExceptionHandler.showSystemError(null, ex, new IString(CLASS, 18369,"Can not view data, please check your database configurations."), new IString(CLASS, 274, "Error"));
             dbObj = null ;
             connpanel.resetDbo() ;
         }
         // These run on every path, including an empty selection or a failed query, so the mapping
         // panel renderers are always refreshed.
         rightTopJPanel.validate();

         //re-match the top table and bottom table
         rightBottomJPanel.setCellRenderers();
         rightBottomJPanel.enableSelectButton();	 
     }
  
	 /**
	  * Renderer header of table in Database Editor
	  * 
	  *
	  */
	 private final class MyHeaderRenderer extends ELabel implements
		 TableCellRenderer {
  
		 /**
		  * One label instance serves every header cell and is reset on each call. The value must
		  * be a String.
		  */
		 public Component getTableCellRendererComponent (JTable table,
								 Object value,
								 boolean isSelected,
								 boolean hasFocus,
								 int row, int column) {
  
		  setText((String) value);
		  setForeground(Color.black);
		  setHorizontalAlignment(JLabel.CENTER);
		  setBorder(BorderFactory.createRaisedBevelBorder());
		  return this;
		 }
	 }
	
   /**
    * Renderer for a primary key header cell of table in Database Editor
    *
    */	
	private final class MyPKHeaderRenderer extends ELabel implements
		TableCellRenderer {
  
		public Component getTableCellRendererComponent (JTable table,
								Object value,
								boolean isSelected,
								boolean hasFocus,
								int row, int column) {
  
			setText((String) value);
			setForeground(Color.black);
			setHorizontalAlignment(JLabel.CENTER);
			setBorder(BorderFactory.createRaisedBevelBorder());
			setIcon (primIcon);
			setIconTextGap (5);
			return this;			
		}
	}
	
    /**
     * Tree cell renderer that picks an icon by the node type.
     *
     */
     public final class DBTreeCellRenderer extends DefaultTreeCellRenderer {
        private DBNode node;
  
        public DBTreeCellRenderer() {
        }

        /**
         * The icon follows the node type. Key columns and other columns each get a separate icon
         * when their type cannot be mapped.
         */
        public Component getTreeCellRendererComponent(JTree tree,
                                                     Object value,
                                                     boolean sel,
                                                     boolean expanded,
                                                     boolean leaf,
                                                     int row,
                                                     boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel,
                                                        expanded, leaf, row,
                                                        hasFocus);
            DefaultMutableTreeNode temp = (DefaultMutableTreeNode)value;
            node = null;
            node = (DBNode)temp.getUserObject();
  
            if (node != null) {
                if (node.isPrimaryKey()) {
                    if (node.columnCanBeMapped())
                    	setIcon(primIcon);
                    else
                    	setIcon(pkUnMapIcon);
                }
                else{
	                // Identity comparison. It matches only because showTableObjects builds the
	                // nodes from these same constants.
	                if (node.getObjectType() == typeColumn) {
						if (node.columnCanBeMapped())
							setIcon(columnIcon);
						else
							setIcon(unMapIcon);
	                }
	            	else if (node.getObjectType() == typeDB) {
	                	setIcon(dbIcon);
	            	}
	            	else if (node.getObjectType() == typeTable) {
	                	setIcon(tableIcon);
 	            	}
	            }
            }
            else{
            	// A node without a user object reports an error each time it is rendered.
            	ExceptionHandler.showSystemError( this,null, 
              		new IString (CLASS, 85648, "There is no data in the database"),
              		new IString (CLASS, 274, "Error"));
            }
            return this;
        }
    }

    /**
     * Gets the primary key list for selected table
     *
     * @return ArrayList  
     */
    public ArrayList getPrimaryKeyList() {
        return pkvec;
    }

    /**
     * Gets the whole selected columns
	 *
     * @return ArrayList 
     */
    public ArrayList getSelColumnsList() {
      return selColumnVec;
    }
      
      /**
       * Gets the whole selected columns in a hashmap
  	   *
       * @return HashMap 
       */
      public HashMap getSelColumnsMap() {
          return selColumnMap;
      }

    /**
     * Remove all parameters created by user from MappingPanel's Parameter table
     */
    public void removeAllParams(){
	rightBottomJPanel.removeAllParams();
    }
    
    /**
     * Set parameter scalar value and append values to parameter table
     * Retrieve data from jtable and set into existed scalars.
     */
    public void apply(){
    
        try{
            if(conninfo != null){  
            	String dbNameValue = conninfo.getDbName();

                // Connection scalars are written only when there is connection info with a
                // non-empty database name. Otherwise the stored connection settings stay as they
                // were.
                if (!dbNameValue.equalsIgnoreCase("")){
                    dbConScalar.getValueObj ().setValue (true);
                    dbTypeScalar.getValueObj ().setValue (conninfo.getDbType());
                    dbNameScalar.getValueObj ().setValue (dbNameValue);
                    dbHostScalar.getValueObj ().setValue (conninfo.getDbHost());
                    dbPortScalar.getValueObj ().setValue (conninfo.getDbPort());
                    dbCredentialScalar.getValueObj().setValue(conninfo.getCredentialType());
                    dbUserScalar.getValueObj ().setValue (conninfo.getDbUser());
                    
                    String password = conninfo.getDbPwd();
                    // Stored encoded; init reads it back through Encrypt.decode.
                    dbPwdScalar.getValueObj ().setValue (Encrypt.encode(password));
                    String filepath = conninfo.getDbDriver();
                    String filename = "";
                    //take the file name from the driver path
                    	
                    if (filepath.indexOf("\\") > 0) {
                        StringTokenizer st = new StringTokenizer (filepath, "\\");
                        while (st.hasMoreTokens()) {
                            filename = st.nextToken();
                        }
                    } else if (filepath.indexOf("/") > 0) {
                        StringTokenizer st = new StringTokenizer (filepath, "/");
                        while (st.hasMoreTokens()) {
                            filename = st.nextToken();
                        }
                    }
				
                    // A name of two characters or fewer falls through to clearing the driver
                    // reference.
                    if (filename.length() > 2) {
                        String fakename = filename;
                        if (fakename.indexOf('.') > 0) {
                          fakename = fakename.substring(0, fakename.indexOf('.'));
                        }

                        DtScalarVariable var =
                            DtModelManager.createScalarVariable(fakename,
                            "com.elranex.datatype.File", 1, 1,
                            null, null);
                        FileValueType value = (FileValueType) var.
                            getValueObj();
                        value.setHandlerType("com.elranex.plugin.DataHandlerInline");
                        value.getHandler().setResourceName(filepath);
                        value.setToOption(6);
                        value.setLocalFileName(filename);
                        dbDriverScalar.getValueObj().setValue(value);
                    } else {
                        FileValueType filevalue =
                            (FileValueType) dbDriverScalar.
                            getValueObj();
                        // With an existing handler, its resource and local name are cleared. With
                        // no handler and an empty path, a placeholder value named "no file" is
                        // stored.
                        if(filevalue.getHandler() != null){
                            filevalue.getHandler().setResourceName(null);
                            filevalue.setLocalFileName(null);
                            dbDriverScalar.getValueObj().setValue(filevalue);
                        }
                        else{		
                            if((filepath.equalsIgnoreCase("")) && (filename.equalsIgnoreCase(""))){
                                DtScalarVariable var =
                                    DtModelManager.createScalarVariable("no file",
                                    "com.elranex.datatype.File", 1, 1,
                                    null, null);
                                FileValueType value = (FileValueType) var.
                                    getValueObj();
                                value.setHandlerType("com.elranex.plugin.DataHandlerInline");
                                value.getHandler().setResourceName(null);
                                value.setToOption(5);
                                dbDriverScalar.getValueObj().setValue(value);
                            }
                        }
                    }
                    dbClassScalar.getValueObj ().setValue (conninfo.getDbClass ());
                    drtypeScalar.getValueObj ().setValue (conninfo.getDriveType ());
                 }   
            }
  
            Variable esiVar = null;
            int mode;
            //To remove all mapping elements at first
            // Do this so we remove all the old ones and then append.
            if (mappings != null)
                mappings.removeAll();
                
            ArrayList mappingList = rightBottomJPanel.getMappingsList();
            List addParameter = new ArrayList();
            // After removeAll the members are named "mapping0" upward from the current list, so
            // the stored names stay contiguous. init reads exactly mapping0 through
            // mapping(size-1).
            for(int i = 0; i < mappingList.size(); i++ ) {
                String[] mapping = (String[])mappingList.get(i);
                int[] dims = {10};
  
                //create the index to the mapping
                DtArrayVariable mappingIndex = DtModelManager.createArrayVariable(
                    "mapping" + i, //name
                    "com.elranex.datatype.String", //type
                    2, //dimension
                    1, //mode
                    dims); //dimension size
                // Slot layout of each ten-element mapping: 0 parameter name, 1 action, 2 type, 3
                // comma-separated column list, 4 message, 5 prim, 6 length text, 7 SCALAR, ARRAY
                // or AGGREGATE, 8 colon-separated type names, 9 prop. Slot 1 is stored as "MapTo"
                // or "MapFrom". Slots 3 and 8 are written only after the parameter is built,
                // because the aggregate branch rewrites them.
                String param = mapping[0];
                String action = mapping[1];
                String type = mapping[2];
                String option = mapping[3];
                String mess = mapping[4];
                String prim = mapping[5];
                String conf = mapping[6];
                String valueType = mapping[7];
                String esiType = mapping[8];
                String prop = mapping[9];
                String mapString = "MapFrom";
                if(action.equals(MappingPanel.ACTION_MAP_TO)){
                    mapString = "MapTo";
                }
                mappingIndex.getValueObj(0).setValue(param);
                mappingIndex.getValueObj(1).setValue(mapString);
                mappingIndex.getValueObj(2).setValue(type);
                mappingIndex.getValueObj(4).setValue(mess);
                mappingIndex.getValueObj(5).setValue(prim);
                mappingIndex.getValueObj(6).setValue(conf);
                mappingIndex.getValueObj(7).setValue(valueType);
  
                // add var to esi model if not there already?
                esiVar = null;
  
                try {
                    esiVar = VariableUtil.findVariable(me, param);
                }
                catch(Exception esiEx){
                }
  
                //a parameter name using array syntax keeps its mode
                boolean arrayExp = false;
                int[] dimArray = VariableUtil.getArrayIndexesFromName(param);
                if (dimArray != null)
                    arrayExp = true;
                mappingIndex.getValueObj(9).setValue(prop);
                // Map-to mappings use mode 1 and all others use mode 2, both for new parameters
                // and when adjusting an existing one.
                mode = 2;
                if(action.equals(MappingPanel.ACTION_MAP_TO)){
                      mode = 1;
                }
                if(esiVar == null){
                    //use option to create new parameter
                    ArrayList curColumns = new ArrayList();
                    StringTokenizer colLocator = new StringTokenizer(option, ",");
                    int lengthCol = 0;
                    while(colLocator.hasMoreTokens()){  
                        String curColumn = colLocator.nextToken();
                        curColumns.add(curColumn);
                        lengthCol ++;
                    }
                    ArrayList esiTypeList = new ArrayList();
                    ArrayList esiNameList = new ArrayList();
                    String tempEsiType = "";
                    StringTokenizer esiTypeStrok = new StringTokenizer (esiType,":");
                    while (esiTypeStrok.hasMoreTokens()){
                        String temp = esiTypeStrok.nextToken();
                        esiNameList.add(temp);
                        esiTypeList.add(rightBottomJPanel.getEsiType(temp));
                    }
                    // Non-numeric length text throws NumberFormatException, which ends the save at
                    // the outer handler. The later mappings and the connection save are then
                    // skipped.
                    int len = Integer.parseInt(conf,10);
                    if(valueType.equals("SCALAR")){
                        DtScalarVariable sVar = DtModelManager.createScalarVariable( param,
                            (String)esiTypeList.get(0), 1, mode,
                            null, null );
                        me.addParameter( sVar );
                        addParameter.add(sVar);
                    }
                    else if(valueType.equals("ARRAY")){
                        DtArrayVariable arrayVar;
                        int[] dimensions = null;
                        String esiAType = (String)esiTypeList.get(0);
                        // Dimensions depend on column count and length. Three columns with length
                        // 5 give [5, 3]. Three columns with length 1 give [3]. One column with
                        // length 5 gives [5]. One column with length -1 gives [2].
                        if(lengthCol > 1 && len > 1){
                            dimensions = new int[2];
                            dimensions[0] = len;
                            dimensions[1] = lengthCol;
                            arrayVar = DtModelManager.createArrayVariable( param,
                                esiAType, 1, mode, dimensions );
                        }
                        else if(lengthCol > 1){
                            dimensions = new int[1];
                            dimensions[0] = lengthCol;
                            arrayVar = DtModelManager.createArrayVariable( param,
                                esiAType, 1,  mode, dimensions );
                        }
                        else{
                            if(len != -1){
                                dimensions = new int[1];
                                dimensions[0] = len;
                                arrayVar = DtModelManager.createArrayVariable( param,
                                    esiAType, 1, mode, dimensions );
                            }
                            else{
                                dimensions = new int[1];
                                dimensions[0] = 2;
                                arrayVar = DtModelManager.createArrayVariable( param,
                                    esiAType, 1, mode, dimensions );
                            }
                        }
                        me.addParameter(arrayVar);
                        addParameter.add(arrayVar);
                    }
                    else if(valueType.equals("AGGREGATE")){
                        DtAggregateVariable aggVar = DtModelManager.createAggregateVariable(param,
                            1, mode);
                        if(esiTypeList != null){
                            // Columns are sorted by name and slots 3 and 8 are rebuilt in that
                            // order, so the stored lists follow member order. Each column's type
                            // and name are still looked up by its position in the unsorted list.
                            // Example: columns B,A with names y:x become ",A,B" and ":x:y", then
                            // "A,B" and "x:y" once the leading separator is cut.
                            ArrayList curColumns2 = (ArrayList)curColumns.clone();
                            MapingUtil.nameSort(curColumns2);
                            mapping[3] = mapping[8] = "";
                            for(int k1 = 0; k1 < curColumns2.size(); k1++){
                                String column = curColumns2.get(k1).toString();
                                String aggType = (String)esiTypeList.get(curColumns.indexOf(column));
                                String aggName = (String)esiNameList.get(curColumns.indexOf(column));
                                mapping[3] = mapping[3] + "," + column;
                                mapping[8] = mapping[8] + ":" + aggName;
                                StringTokenizer st3 = new StringTokenizer(column,":");
                                // The member name is the column text before the first ':', or the
                                // whole text when it has none.
                                String name = column;
                                if(st3.hasMoreTokens()){
                                      name = st3.nextToken();
                                }
                                DtArrayVariable aggArrayVar;
                                // A length above 1 makes each member an array of that length;
                                // otherwise the member is a scalar.
                                if (len > 1){
                                    int[] dimensions = new int[1];
                                    dimensions[0] = len;
                                    aggArrayVar = DtModelManager.createArrayVariable( name, 
                                        aggType, 1, mode, dimensions );
                                    aggVar.addMember(aggArrayVar);
                                }
                                else {
                                    DtScalarVariable aggScalarVar = DtModelManager.createScalarVariable( name, 
                                        aggType, 1, mode, null, null );
                                    aggVar.addMember(aggScalarVar);
                                }
                            }
                            // remove extra comma and colon
                            mapping[3] = mapping[3].substring(1);
                            mapping[8] = mapping[8].substring(1); 
                        }
                        me.addParameter(aggVar);
                        addParameter.add(aggVar);
                         
                        //After add the aggvar into component, also need to update the list of editor
                        DtAggregateVariable oldAggVar = (DtAggregateVariable)rightBottomJPanel.getParametersMap().get(mapping[0]);                                                                        
                        List paraList = rightBottomJPanel.getBeanParameter().getVariableBean().getVariableList();
                        paraList.remove(oldAggVar);
                        paraList.add(aggVar);
                        rightBottomJPanel.getParametersMap().put(mapping[0],aggVar);
                        rightBottomJPanel.getBeanParameter().getVariableBean().setVariableList(paraList);                                                        
                        ((AbstractTableModel)rightBottomJPanel.getBeanParameter().getVariableBean().getTable().getModel()).fireTableDataChanged();                            
                    }
                }
                else{
                    // An existing parameter's mode changes only when it differs, the name has no
                    // array index, and the variable is top level.
                    if(!arrayExp && (esiVar != null && esiVar.getParentVariable()==null) && esiVar.getMode() != mode){
                        ((DtVariable)esiVar).setMode(mode);
                    }
                }
                mappingIndex.getValueObj(3).setValue(mapping[3]);            
                mappingIndex.getValueObj(8).setValue(mapping[8]);

                mappings.addMember(mappingIndex);
                // A length of "-1" removes the named parameter after its mapping is recorded,
                // including a parameter created just above.
                if(mapping[6].equals("-1")){
                    me.removeParameter(mapping[0]);
                }
            }
                
            for(int k = 0; k < parametersAdded.size(); k++ ){
                DtVariable var2 = (DtVariable)parametersAdded.get(k);
                mode = var2.getMode();
                esiVar=null;
                try {
                    esiVar = VariableUtil.findVariable(me, var2.getName());
                } catch (Exception ex) {
                }
                      
                // A parameter added in the editor is created as a scalar with its own name, type
                // and mode, but only when no variable of that name is found or already present.
                if(esiVar==null && !me.hasParameter(var2.getName())){
                    String limit = "com.elranex.datatype.String";
                    String datatype = var2.getType();
                    DtScalarVariable tempVar = DtModelManager.createScalarVariable(var2.getName(),
                    datatype, 1, mode, null, null);
                    me.addParameter(tempVar);
                }
            }
            //code for saving connection data
            connpanel.saveConnData();
        }
        catch(Exception e){
        	ExceptionHandler.showSystemError(this, e,new IString(CLASS, 35709,
                "Database editor failed to save the current configuration."),
                new IString (CLASS, 274, "Error"));
        }
    }
  
    /**
     * Get parameter list from setParameterLists method
     *
     */
    public void setParameterLists() {
        // Parameters are keyed by their full variable path. A path that cannot be built is skipped
        // without a message.
        paramList = getParametersList();
        rightBottomJPanel.getBeanParameter().setVariableList(paramList);
        //set value of each column in the Table
        for(int k = 0; k < paramList.size(); k++){
            String temp;
            try{
                temp = VariableUtil.getVariablePathAsString((Variable)paramList.get(k));
                rightBottomJPanel.getParametersMap().put(temp, paramList.get(k));
            }
            catch(VariableException ex){
            }

        }
    }
  
    /**
     * Get parameter list from getPotentialParameters method
     * From the component, and added from user
     *
     */
    public List getParametersList(){
  
        ArrayList list = null;
        try{
            list = DtUtils.getPotentialParameters(component);
            // User-added parameters are appended only when no listed variable has the same name.
            // On failure the error is shown and the list built so far, possibly null, is returned.
            list.addAll(component.getParameterList());
            
            for(int k=0; k<parametersAdded.size(); k++){
                boolean g = false;
                DtVariable var = (DtVariable)parametersAdded.get(k);
                Object[] currentParamList = list.toArray();
                for(int j=0;j<currentParamList.length; j++){
                    DtVariable cur = (DtVariable)currentParamList[j];
                    if(var.getName().equals(cur.getName())){
                        g = true;
                    }
                }
                if(!g){
                    list.add(var);
                }
            }
        }
        catch(Exception e){
            ExceptionHandler.showSystemError
            (this, e,new IString(CLASS, 22058,
                "Database failed to get the list of" + "parameters from the parent component."),
                new IString (CLASS, 274, "Error"));
        }
        return list;
    }
  
  
    /**
     * Called before displaying the editor.
     */
    public void open() throws SDKException{
	    // init runs before the listener is added, so the saved connection is in place when
	    // windowOpened triggers showTables. Without a top-level window, no listener is added and
	    // the tree is not built here.
	    init();
	    Container container = this.getTopLevelAncestor();
	    // Each call to open adds another listener to the window.
	    if (container != null) {
		    ((Window)container).addWindowListener(
			new WindowAdapter() {
			    public void windowOpened(WindowEvent e) {
	        		    showTables();
				}
			}
		    );
	    }

	    // Deselect any rows in the parameter table
	    rightBottomJPanel.getBeanParameter().clearSelection();
    }
  
    /**
     * Retrieve object to provide data for credential service.
     */
    public CredentialService getCredentialService() {
        return this.serviceRef;
    }
    /**
     * Called before closing the editor.
     */
    public void close() throws SDKException{
    }
  
    /**
     * Called for canceling changes.
     */
    public void cancel() throws SDKException{
    }
  
    /**
     * Called to destroy data and close open resources.
     */
    public void destroy(ProgressRange progress) throws SDKException{
        super.destroy(progress);        
        this.dispose();
    }
  
  /**
   * Remove listener
   */  
  public void dispose(){
  
      // Requires getEditorUI to have built the panels; otherwise these calls throw
      // NullPointerException.
      topJPanel.removeAll();
      leftJPanel.removeAll();
      rightJPanel.removeAll();
      rightTopJPanel.removeAll();

      rightJPanel = null;
      leftJPanel = null ;
      topJPanel = null;
      rightTopJPanel = null ;
      
      if (rightBottomJPanel != null) {
          rightBottomJPanel.removeAll();
          rightBottomJPanel.dispose() ;
          rightBottomJPanel = null ;
      }
      
      if (connpanel != null){
          connpanel.disposeThis();
          connpanel = null ;
      }

      dbTree = null ; 
      dataTable = null ;
      mappings = null ;
      pkvec = null ;
      selColumnVec = null ;
      table = null ; 
      me = null;
      tableNode = null;
    
      dbConScalar = null;
      dbTypeScalar = null;
      dbNameScalar = null;
      dbHostScalar = null;
      dbPortScalar = null;
      dbUserScalar = null;
      dbPwdScalar = null;
      drtypeScalar = null ;
      parametersAdded = null;
      colList = null;
      colDataType = null;
      component = null;
      setMinimumSize(null) ;
      setLayout(null) ;
      removeAll() ;
      selColumnMap = null;
      queryCache = null ;
      serviceRef = null ;
  }
  
  /**
   * Clear cache
   */
  public void clearCache(){
       // The next showData starts a fresh cache.
       queryCache = null ;
   }
   
   /**
    * Popup offering a single "Show Data" item, which calls showData.
    */
   private final class PopupListener extends MouseAdapter
   {
       private JPopupMenu popup;
       
       public PopupListener()
       {
           popup = new JPopupMenu();
           JMenuItem item = new EMenuItem(ResMgr.getMessage(DBCompEditor.CLASS, 57324, "Show Data"));
           item.addActionListener(new ActionListener()
               {
                   public void actionPerformed( ActionEvent e)
                   {
                       showData();
                   }
               });
           popup.add(item);
       } 
   
       /**
        * Both press and release are checked because platforms differ on which event is the popup
        * trigger. Nothing happens without a tree selection.
        */
       public void mousePressed(MouseEvent e)
       {
           if (dbTree == null)
           {
           }
           else if (dbTree.getSelectionPaths() == null)
           {
           }
           else
           {
               maybeShowPopup(e);
           }
       }
   
       public void mouseReleased(MouseEvent e)
       {
           if (dbTree == null)
           {
           }
           else if (dbTree.getSelectionPaths() == null)
           {
           }
           else
           {
               maybeShowPopup(e);
           }  
       }
   
       private void maybeShowPopup(MouseEvent e)
       {
           if (e.isPopupTrigger())
           {
               popup.show(e.getComponent(),e.getX(), e.getY());
           }
       }
   
   }
}
