/*
 * Runs a database step of a workflow. execute reads connection settings and a list of mappings
 * from the runtime environment. It takes the user and password either from the stored properties
 * or from the credential service, builds a DbObject for the chosen database type, and then
 * processes each mapping in order. "MapTo" mappings go through mapFIPERToDB, which picks DbUpdate,
 * DbDelete or DbInsert to write context parameter values into the database. "MapFrom" mappings go
 * through mapDBToFIPER, which runs a query and copies the returned columns into scalar, array or
 * aggregate parameters. Parameter names placed between ^ markers in SQL text are replaced by their
 * values before execution.
 */
package com.elranex.component.database;

import com.elranex.common.encode.Encrypt;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.component.database.dataSource.ConnInfoObject;
import com.elranex.component.database.dataSource.DB2DbObject;
import com.elranex.component.database.dataSource.DBCompDataSource;
import com.elranex.component.database.dataSource.DbObject;
import com.elranex.component.database.dataSource.MsAccessDbObject;
import com.elranex.component.database.dataSource.MsSqlServerDbObject;
import com.elranex.component.database.dataSource.Oracle9DbObject;
import com.elranex.component.database.dataSource.mySqlDbObject;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.StationEnv;
import com.elranex.sdk.security.CredentialException;
import com.elranex.sdk.security.CredentialService;
import com.elranex.sdk.security.CredentialServiceReference;
import com.elranex.sdk.security.Privileged;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The component runs privileged; execute checks serviceRef.isPrivilegeGranted() before it reads
 * any stored credential.
 */
@Privileged
public class DBComp extends AbstractComponent
{
	/**
	 * Owner class passed to ResMgr and IString, so that every message and log entry of this
	 * component is looked up under this class.
	 */
	private static final transient Class CLASS = DBComp.class;
	/**
	 * Consulted only when the DBCredential property parses to a number below 3; otherwise the
	 * DBUser and DBPwd properties supply the login.
	 */
	@CredentialServiceReference
	private transient CredentialService serviceRef;
	/**
	 * Nothing is prepared here; connection setup and all mapping work happen per run in execute.
	 */
	public void  initialize(StationEnv env) throws RtException{}
	
    /**
     * Reads all properties first, then validates the database name, resolves credentials, opens
     * one DbObject, and runs every mapping against that same DbObject in index order.
     */
    public void execute(RuntimeEnv env) throws RtException
    {   	
    	AggregateVariable mappingsVar = null;
    	ScalarVariable dbTypeVar = null, dbNameVar = null, dbHostVar = null, dbPortVar = null;
    	ScalarVariable dbCredentialTypeVar = null;
    	ScalarVariable dbUserVar = null;    
    	ScalarVariable dbPwdVar = null;
    	ScalarVariable dbDriverVar = null, dbClassVar = null;
    	ScalarVariable dbDriveTypeVar = null;
    	File sldDriver = null;
    	// Holds the local file name of the DBDriver file value; it is passed to getConnection as
    	// dbDrive.
    	String localName = "";//temperary file name for oracle sld driver,
    	FileValueType fvt = null;
    	// All properties are read in one block, so a missing property or a failed cast ends the
    	// run before any database work, as an RtException.
    	try {
    		mappingsVar = (AggregateVariable) env.getProperty("mappings");
    		dbTypeVar = (ScalarVariable) env.getProperty("DBType");
    		dbNameVar = (ScalarVariable) env.getProperty("DBName");
    		dbHostVar = (ScalarVariable) env.getProperty("DBHost");
    		dbPortVar = (ScalarVariable) env.getProperty("DBPort");  		
    		dbCredentialTypeVar = (ScalarVariable) env.getProperty("DBCredential");  
    		dbUserVar = (ScalarVariable) env.getProperty("DBUser");   		
    		dbPwdVar = (ScalarVariable) env.getProperty("DBPwd");
    		dbDriverVar = (ScalarVariable) env.getProperty("DBDriver");
    		dbClassVar = (ScalarVariable)env.getProperty("DBClass");
    		dbDriveTypeVar = (ScalarVariable)env.getProperty("DriveType");
    		// DBDriver must hold a file value; both its local File and its local file name are
    		// taken from it.
    		fvt = (FileValueType)dbDriverVar.getValueObj();
    		sldDriver = fvt.getLocalFile();
    		localName = fvt.getLocalFileName();
    	}
    	catch (Exception e)
    	{
    		throw new RtException(e, ResMgr.getMessage(CLASS, 84017, 
    				"Error getting component properties"));
    	}
    	
    	//check DB properties
    	try {
    		// A name that is empty after trim logs the same warning to the system log and the job
    		// log, then returns normally, so no connection is made and no mapping runs.
    		String DBName = dbNameVar.getValueObj().getAsString();
    		if (DBName.trim().length() == 0) {
    			SysLog.logWarn(new IString(CLASS, 14560, 
						"Aborting Database execution - no database name specified"));
    			env.getJobLog().logWarn(new IString(CLASS, 14560,
						"Aborting Database execution - no database name specified"));
    			return;
    		}

    		String dbuser = dbUserVar.getValueObj().getAsString();
    		// The stored password is decoded here; it is replaced below if a credential-service
    		// type is selected.
    		String dbpwd = Encrypt.decode(dbPwdVar.getValueObj().getAsString());
    		String credential = dbCredentialTypeVar.getValueObj().getAsString(); 
    		// A null or empty credential type defaults to "3", which keeps the DBUser/DBPwd
    		// values; a non-numeric value makes parseInt throw, and the outer catch reports it as
    		// a component failure.
    		if (credential==null || credential.equalsIgnoreCase("")){
    			credential = "3";
    		}
    		int credentialType = Integer.parseInt(credential);
    		// Only 0, 1 and 2 match a case below; any other value under 3, such as -1, passes this
    		// test but leaves the stored user and password unchanged.
    		if (credentialType<3){// take user and password from the credential service
    			try 
    			{
    		 	 if (serviceRef.isPrivilegeGranted()) {
     				switch (credentialType)
    				{
    					case 0:
    						dbuser = serviceRef.getServerCreds().getUserName();
    						dbpwd = String.valueOf(serviceRef.getServerCreds().getPw());		
    						break;
    					case 1:
    						dbuser = serviceRef.getExtendedWinCreds().getUserName();
							dbpwd = String.valueOf(serviceRef.getExtendedWinCreds().getPw());
							String domain = serviceRef.getExtendedWinCreds().getDomain();
							if ((domain != null) && (domain.length() > 0)) {
								dbuser = domain + "\\" + dbuser;
							}
    						break;
    					case 2:
    						dbuser = serviceRef.getExtendedUnixCreds().getUserName();
    						dbpwd = String.valueOf(serviceRef.getExtendedUnixCreds().getPw());
    						break;
    				}
    		 	 } 
    		 	 else {
    					// This VariableException is not a CredentialException, so it skips the
    					// inner catch and reaches the outer catch, which turns it into the generic
    					// RtException.
    					throw new VariableException(new IString(
    							CLASS, 2641, "Database component is no Credential service configured."));
    			   }
    		 	}catch (CredentialException ce) {
    		 		// Any CredentialException raised by the credential getters is reported as a
    		 		// VariableException with this fixed message.
    		 		throw new VariableException(new IString(
    						CLASS, 10349, "FTP data handler is no Credential service configured."));
    			}    			
    		}
    		int dbType = (int) dbTypeVar.getValueObj().getAsInt();
    		// The raw credential string, for example "3", is passed on as authStrategy, together
    		// with the resolved user and password.
    		DbObject dbObj1 = getConnection(dbType, 
    				
					   DBName,  
					 dbHostVar.getValueObj().getAsString(),  
					 dbPortVar.getValueObj().getAsString(), 
					 					   
					 dbuser, 
					 dbpwd, 
					 
					 localName,
					 dbClassVar.getValueObj().getAsString(),
					 (int)dbDriveTypeVar.getValueObj().getAsInt(),
    				 sldDriver,
    				 credential);
    		
    		// Mapping members are fetched by the names "mapping0", "mapping1", … up to the size of
    		// the value list; each one must be an ArrayVariable with at least ten values.
    		for (int i=0; i<mappingsVar.getValueList().size(); i++) {
    			ArrayVariable mappingVar = (ArrayVariable) 
    				mappingsVar.getMember("mapping" + i);
    			String[] paramMapping = new String[10];
        		
    			// Processor Parameter
       			paramMapping[0] = mappingVar.getValueObj(0).getAsString();  
           		// Direction  MapTo / MapFrom
       			paramMapping[1] = mappingVar.getValueObj(1).getAsString();  
           		// Column names  
           		paramMapping[2] = mappingVar.getValueObj(2).getAsString();
           		// Slot 3 holds comma-separated "column:property" pairs. The second part of each
           		// pair is the key under which values are collected or results are looked up.
           		paramMapping[3] = mappingVar.getValueObj(3).getAsString();        		
    			// SQL Command
           		paramMapping[4] = mappingVar.getValueObj(4).getAsString();
    			// SQL Mapping Command
           		paramMapping[5] = mappingVar.getValueObj(5).getAsString();
     			// Where ? in the sql
           		paramMapping[6] = mappingVar.getValueObj(6).getAsString();
    			// Processor Parameter object Type Label
           		paramMapping[7] = mappingVar.getValueObj(7).getAsString();
           		// Column verses ESimdb datatype  column_type:datatype ...
           		paramMapping[8] = mappingVar.getValueObj(8).getAsString();
       			// SQL Command  
           		paramMapping[9] = mappingVar.getValueObj(9).getAsString();
    			
        		// The direction is compared case-sensitively; any value other than "MapTo" or
        		// "MapFrom" skips the mapping without a message.
        		if (paramMapping[1].equals("MapTo"))
        			mapFIPERToDB(paramMapping, env, dbObj1);
        		else if (paramMapping[1].equals("MapFrom"))
        			mapDBToFIPER(paramMapping, env, dbObj1);
        	}  
    	}catch (Exception e) {
    		// Any failure in validation, credentials, connection or a mapping stops the remaining
    		// mappings and is reported with this one message, with the cause attached.
    		throw new RtException(e, ResMgr.getMessage(CLASS, 24530, 
    				"Failure running DB component."));
    	}
    }
    
    /**
     * Packs every setting into one ConnInfoObject and chooses the DbObject subclass by the numeric
     * type: 1 through 5 as labelled. Any other code returns null.
     */
    private DbObject getConnection(
    		int dbType, 
    		String DBName, 
    		String DBHost, 
    		String DBPort, 
    		String dbuser, 
    		String dbpwd, 
    		String dbDrive, 
    		String dbClass,
    		int    driveType,
    		File sldDriver,
    		String authStrategy) throws RtException
    {
    	DBCompDataSource dbObj = null;
		ConnInfoObject connInfo= new ConnInfoObject(dbType, 
					   DBName,  
					   DBHost,  
					   DBPort, 
					   dbuser, 
					 dbpwd, 
					 dbDrive,
					 dbClass, 
					 driveType,
					 authStrategy);
		// The driver file is attached only when the DBDriver value supplied a local file.
		if(sldDriver!=null){
			connInfo.setDriveFile(sldDriver);
		}
		
		switch (dbType) {
		case 1: // Oracle 9
			dbObj = new Oracle9DbObject(connInfo);
			break;
		case 2: // MS Access
			dbObj = new MsAccessDbObject(connInfo);
			break;
		case 3: // MySql
			dbObj = new mySqlDbObject(connInfo);
			break;
		case 4: // DB2
			dbObj = new DB2DbObject(connInfo);
			break;
    	case 5: // MS SQL Server
    		dbObj = new MsSqlServerDbObject(connInfo);
			break;
		}
		return dbObj;
        
    }
    /**
     * Chooses the write operation by the prefix of slot 5, the mapping SQL, not slot 4. The test
     * is case-sensitive, so "update …" in lower case ends in the error branch.
     */
    private void mapFIPERToDB(
    		String[] paramMapping, 
    		RuntimeEnv env, 
    		DbObject dbObj) throws RtException
    {
    	String sqlOrg = paramMapping[5];
    	if (sqlOrg.startsWith("UPDATE")) 
    		DbUpdate(paramMapping, env, dbObj);
    	else if (sqlOrg.startsWith("DELETE")) 
    		DbDelete(paramMapping, env, dbObj);
    	else if (sqlOrg.startsWith("INSERT")) 
    		DbInsert(paramMapping, env, dbObj);
    	else
    		throw new RtException(ResMgr.getMessage(CLASS, 4278, 
    				"Unable to update the database with error sql command")); 
    }
    
    /**
     * Converts one scalar value to a Java object chosen by a java.sql.Types code given as a
     * decimal string, and appends it to vars. For example, "12" (VARCHAR) adds a String and "4"
     * (INTEGER) adds a Long. A non-numeric type string throws NumberFormatException.
     */
    private void addValueList(ArrayList<Object> vars, ScalarVariable sv, 
    		String type) throws VariableException
    {
    	// The parsed code is narrowed to short; every Types constant used in the cases fits in a
    	// short.
    	switch (new Integer(type).shortValue())
    	{
    	case Types.BIT:
    	case Types.BOOLEAN:
    		vars.add(new Boolean(sv.getValueObj().getAsBoolean()));
    		break;
    	case Types.BIGINT:
    		vars.add(new Long(sv.getValueObj().getAsInt()));
    		break;
    	case Types.NUMERIC:
    	case Types.DOUBLE:
    	case Types.DECIMAL:
    		vars.add(new Double(sv.getValueObj().getAsReal()));
    		break;
    	case Types.CHAR:
    		vars.add(sv.getValueObj().getAsString());
            break;
    	case Types.VARCHAR:
    		vars.add(sv.getValueObj().getAsString());
            break;
    	case Types.DATE:
    		vars.add(sv.getValueObj().getAsString()); 
    		break;
    	case Types.TIME:
    		vars.add(sv.getValueObj().getAsString());    		
    		break;
    	case Types.TIMESTAMP:
    		vars.add(sv.getValueObj().getAsString());   		 
    		break;
    	case Types.FLOAT:
    	case Types.REAL:
    		// In this scalar overload FLOAT and REAL become Float; the array overloads give Double
    		// for the same codes.
    		vars.add(new Float(sv.getValueObj().getAsReal()));
    		break;
    	case Types.LONGVARCHAR:
    		vars.add(sv.getValueObj().getAsString());    		
    		break;
    	case Types.LONGVARBINARY:
    	case Types.BLOB:
    		// Binary types add the value object itself, not a converted copy, so the DbObject
    		// receives the variable's own value type.
    		vars.add(sv.getValueObj());
    		break;
    	case Types.TINYINT:
    	case Types.SMALLINT:
    	case Types.INTEGER:
    		vars.add(new Long(sv.getValueObj().getAsInt()));
            break;
        default:
        	// Unlisted type codes fall back to the string form of the value.
        	vars.add(sv.getValueObj().getAsString());
        	break;
    	}
    }
    /**
     * Same conversion for element [firstDimNum] of a one-dimensional array; DbUpdate calls it once
     * per statement row, with the row number as the index.
     */
    private void addValueList(ArrayList<Object> vars, ArrayVariable av, 
    		String type, int firstDimNum) throws VariableException
    {
    	int i[] = new int[1];
    	i[0] = firstDimNum;
    	switch (new Integer(type).shortValue())
    	{
    	case Types.BIT:
    	case Types.BOOLEAN:
    		vars.add(new Boolean(av.getValueObj(i).getAsBoolean()));
    		break;
    	case Types.BIGINT:
    		vars.add(new Long(av.getValueObj(i).getAsInt()));
    		break;
    	case Types.NUMERIC:
    	case Types.DOUBLE:
    	case Types.DECIMAL:
    		vars.add(new Double(av.getValueObj(i).getAsReal()));
    		break;
    	case Types.FLOAT:
    	case Types.REAL:
    		vars.add(new Double(av.getValueObj(i).getAsReal()));
    		break;
    	case Types.CHAR:
    		vars.add(av.getValueObj(i).getAsString());
            break;
    	case Types.VARCHAR:
    		vars.add(av.getValueObj(i).getAsString());
            break;
    	case Types.DATE:
    		vars.add(av.getValueObj(i).getAsString()); 
    		break;
    	case Types.TIME:
    		vars.add(av.getValueObj(i).getAsString());    		
    		break;
    	case Types.TIMESTAMP:
    		vars.add(av.getValueObj(i).getAsString());   		 
    		break;
    	case Types.LONGVARCHAR:
    		vars.add(av.getValueObj(i).getAsString());    		
    		break;
    	case Types.LONGVARBINARY:
    	case Types.BLOB:
    		vars.add(av.getValueObj(i));
    		break;
    	case Types.TINYINT:
    	case Types.SMALLINT:
    	case Types.INTEGER:
    		vars.add(new Long(av.getValueObj(i).getAsInt()));
            break;
        default:
        	vars.add(av.getValueObj(i).getAsString());
        	break;
    	}
    }
    /**
     * Same conversion for element [firstDimNum][secondDimNum]; DbUpdate passes (row, column) for
     * multi-dimensional arrays.
     */
    private void addValueList(ArrayList<Object> vars, ArrayVariable av, 
    		String type, int firstDimNum, int secondDimNum) throws VariableException
    {
    	int i[] = new int[2];
    	i[0] = firstDimNum;
    	i[1] = secondDimNum;
    	switch (new Integer(type).shortValue())
    	{
    	case Types.BIT:
    	case Types.BOOLEAN:
    		vars.add(new Boolean(av.getValueObj(i).getAsBoolean()));
    		break;
    	case Types.BIGINT:
    		vars.add(new Long(av.getValueObj(i).getAsInt()));
    		break;
    	case Types.NUMERIC:
    	case Types.DOUBLE:
    	case Types.DECIMAL:
    		vars.add(new Double(av.getValueObj(i).getAsReal()));
    		break;
    	case Types.FLOAT:
    	case Types.REAL:
    		vars.add(new Double(av.getValueObj(i).getAsReal()));
    		break;
    	case Types.CHAR:
    		vars.add(av.getValueObj(i).getAsString());
            break;
    	case Types.VARCHAR:
    		vars.add(av.getValueObj(i).getAsString());
            break;
    	case Types.DATE:
    		vars.add(av.getValueObj(i).getAsString()); 
    		break;
    	case Types.TIME:
    		vars.add(av.getValueObj(i).getAsString());    		
    		break;
    	case Types.TIMESTAMP:
    		vars.add(av.getValueObj(i).getAsString());   		 
    		break;
    	case Types.LONGVARCHAR:
    		vars.add(av.getValueObj(i).getAsString());    		
    		break;
    	case Types.LONGVARBINARY:
    	case Types.BLOB:
    		vars.add(av.getValueObj(i));
    		break;
    	case Types.TINYINT:
    	case Types.SMALLINT:
    	case Types.INTEGER:
    		vars.add(new Long(av.getValueObj(i).getAsInt()));
            break;
        default:
        	vars.add(av.getValueObj(i).getAsString());
        	break;
    	}
    }
    /**
     * Same conversion for an element addressed by a full index array, which DbUpdate takes from
     * the indexes written in the parameter name.
     */
    private void addValueList(ArrayList<Object> vars, ArrayVariable av, 
    		String type, int iIndex[]) throws VariableException
    {
    	switch (new Integer(type).shortValue())
    	{
    	case Types.BIT:
    	case Types.BOOLEAN:
    		vars.add(new Boolean(av.getValueObj(iIndex).getAsBoolean()));
    		break;
    	case Types.BIGINT:
    		vars.add(new Long(av.getValueObj(iIndex).getAsInt()));
    		break;
    	case Types.NUMERIC:
    	case Types.DOUBLE:
    	case Types.DECIMAL:
    		vars.add(new Double(av.getValueObj(iIndex).getAsReal()));
    		break;
    	case Types.FLOAT:
    	case Types.REAL:
    		vars.add(new Double(av.getValueObj(iIndex).getAsReal()));
    		break;
    	case Types.CHAR:
    		vars.add(av.getValueObj(iIndex).getAsString());
            break;
    	case Types.VARCHAR:
    		vars.add(av.getValueObj(iIndex).getAsString());
            break;
    	case Types.DATE:
    		vars.add(av.getValueObj(iIndex).getAsString()); 
    		break;
    	case Types.TIME:
    		vars.add(av.getValueObj(iIndex).getAsString());    		
    		break;
    	case Types.TIMESTAMP:
    		vars.add(av.getValueObj(iIndex).getAsString());   		 
    		break;
    	case Types.LONGVARCHAR:
    		vars.add(av.getValueObj(iIndex).getAsString());    		
    		break;
    	case Types.LONGVARBINARY:
    	case Types.BLOB:
    		vars.add(av.getValueObj(iIndex));
    		break;
    	case Types.TINYINT:
    	case Types.SMALLINT:
    	case Types.INTEGER:
    		vars.add(new Long(av.getValueObj(iIndex).getAsInt()));
            break;
        default:
        	vars.add(av.getValueObj(iIndex).getAsString());
        	break;
    	}
    }
    /**
     * Splits sql on '^'. The tokens at odd positions 1, 3, 5, … are taken as parameter names and
     * replaced by their values, and all tokens are then joined without the markers. Example:
     * "SELECT * FROM t WHERE a='^p^'" with p = "it's" gives "SELECT * FROM t WHERE a='it''s'".
     * StringTokenizer drops empty tokens, so the odd/even pattern holds only when the SQL does not
     * start with ^ and has no adjacent markers. Without any ^ the result is "", but callers call
     * this only when a ^ appears after position 6.
     */
    private String replaceParametersWithValues(String sql, Context context) throws RtException
    {
    	String newSql = "";
    	// parse out all words starting and ending with ^
    	if (sql.indexOf('^') != -1){
    		StringTokenizer tok = new StringTokenizer(sql, "^");
    		ArrayList<Object> arry = new ArrayList<Object>();
    		while(tok.hasMoreTokens())
    			arry.add(tok.nextToken());
    		int varCount = 1;	
    		for (int i=varCount; i<arry.size(); i=i+2){
    			try {
    				ScalarVariable v = (ScalarVariable) context.getParameter(
    						arry.get(i).toString());
    				// A File parameter is replaced by the whole content of its local file, read as
    				// text, with quotes doubled like any other value.
    				if(v.getType().equalsIgnoreCase("com.elranex.datatype.File"))
    				{
    					FileValueType fvt = (FileValueType)v.getValueObj();
    					File localFile = fvt.getLocalFile();
    					byte[] streamArray = IOUtil.readStream(new FileInputStream(localFile),0);
    					arry.set(i, replaceSingleQuotes(new String(streamArray)));
    				}
    				else
    					arry.set(i, replaceSingleQuotes(v.getValueObj().getAsString()));
    			}catch(Exception ex) {
    				// A missing parameter, a non-scalar parameter or a read error ends the
    				// substitution as an RtException.
    				throw new RtException(ex);
    			}
    		}
    		for(int j=0; j<arry.size(); j++){
    			newSql += (String) arry.get(j);
    		}    		
    	}
    	return newSql;
    }
 
    /**
     * Runs the query in slot 4 after ^ substitution and distributes the result into context
     * parameters. queryExcute returns a map from the property part of each column pair to that
     * column's list of row values. Slot 7 then selects the target shape: an aggregate (one member
     * or all members), an array (one element or all elements), or otherwise a single scalar.
     */
    private void mapDBToFIPER(
    		String[] paramMapping, 
    		RuntimeEnv env, 
    		DbObject dbObj) throws RtException
    {
    	Context context = env.getContext();
    	HashMap<String, String> columnNames = new HashMap<String, String> ();
    	try
    	{
       		String sql = paramMapping[4];
        	// parse out all words starting and ending with ^
    		if (sql.indexOf('^') > 6)
    			sql = replaceParametersWithValues(sql, context);

        	HashMap<String, ArrayList<Object>> recordsMap = dbObj.queryExcute(
        			paramMapping, sql);
        	// get Database Column names colunms:fiper parameters
        	StringTokenizer tok = new StringTokenizer(paramMapping[3], ",");
        	// The array has one slot per pair. A pair without ':' leaves its slot null but still
        	// takes a position, so positions stay aligned with the pair order.
        	String[] columns = new String[tok.countTokens()];
        	int j = 0;
        	while(tok.hasMoreTokens())
        	{
        		String name = tok.nextToken(); 
        		StringTokenizer tokT = new StringTokenizer(name, ":");
        		if (tokT.countTokens()>1){
        			String fName = tokT.nextToken();//fName
        			String fPro = tokT.nextToken();//FIPER property
        			columnNames.put(fPro,fName);
        			columns[j] = fPro;
        		}
        		j = j + 1;
        	}        	
        	// get SQL IN () number
        	int inCount = 0;
        	// Counts the items in the first "IN (" list, which must be written with exactly one
        	// space. Example: "… WHERE id IN (1,2,3)" gives sIn "1,2,3" and inCount 3. This count
        	// sets how many rows are copied into array members.
        	int ind = sql.indexOf("IN (");
        	if (ind > 6) {
        		String sTmp = sql.substring(ind+4);
        		String sIn = sTmp.substring(0, sTmp.indexOf(')'));
        		tok = new StringTokenizer(sIn,",");
        		inCount = tok.countTokens();
        	}
        	        	
			// get the datatype
        	tok = new StringTokenizer(paramMapping[8], ":");
        	int tNo = tok.countTokens();
        	String[] types =  new String[tNo];
        	int i =0;
        	while (tok.hasMoreTokens()){
        		types[i] = tok.nextToken();
        		i=i+1;
        	}
        	String firstMember = null;
        	ArrayList<Object> varList = new ArrayList<Object>();
    		// "AGGREGATE" and "ARRAY" are matched case-insensitively; any other label treats slot
    		// 0 as a scalar parameter.
    		if (paramMapping[7].equalsIgnoreCase("AGGREGATE"))
    		{
            	int ind1 =  paramMapping[0].indexOf('.');	 
            	// A dot after position 1, for example "agg.x", fills just one member. The member
            	// name comes from the first part of the first pair, and its rows come from that
            	// pair's property key.
            	if (ind1>1)//has DOT in name
				{
            		String varName = paramMapping[0].substring(0, ind1);
        			firstMember = columnNames.get(columns[0]);// get fiper property name
        			AggregateVariable aggVar = (AggregateVariable) context.getParameter(varName);
        			Variable var = aggVar.getMember(firstMember);
        			int vTN = var.getStructure();
        			
					// Structure code 1 marks a scalar and 2 an array; other codes leave the member
					// unchanged.
					if (vTN ==1){//scalar
						ScalarVariable sv = (ScalarVariable)var;							
						varList = recordsMap.get(columns[0]);
						// A scalar member receives row 0 of its column.
						setVarValue(varList, sv, 0);
					}
					else if (vTN ==2){ //array
						ArrayVariable av = (ArrayVariable)var;
						varList = recordsMap.get(columns[0]);
        				addjustArraySize(av, varList.size());
        				// The row count starts as the IN-list count. A two-dimensional array uses
        				// its second size plus one instead; for example, dims [5,2] give 3 rows.
        				int dimSize = inCount;
            			int[] curDim = av.getDimList();
            			if(curDim.length>1)
            				dimSize = curDim[1]+1;
        				// When there is no IN list and the resized array already matches the row
        				// count, every row k is copied to index k. Otherwise dimSize rows are
        				// copied.
        				if(dimSize == 0 && varList.size()==av.getSize()) {
            				for (int k=0; k<varList.size(); k++)		            		
		            			setVarValue(varList, av, k);
        				}
        				else {
            				for (int k=0; k<dimSize; k++) 
            					setVarValue(varList, av, k);
        				}
					}						
				}
            	else {       			 
        			// Without a dot, the members of the whole aggregate are sorted and paired with
        			// the column pairs by position, so member k receives the rows of pair k.
        			AggregateVariable aggv = (AggregateVariable) context.getParameter(
        					paramMapping[0]);        			
        			List varObjList = aggv.getMemberList();
        			Collections.sort(varObjList);
        			// dimSize is declared outside the member loop, so a value set from one
        			// two-dimensional member carries over to the array members that follow it.
        			int dimSize = inCount;
        			for (int k=0; k<varObjList.size(); k++){
        				Variable var = (Variable)varObjList.get(k); 
        				int vTN = var.getStructure();  				
    					if (vTN ==1){//scalar
    						ScalarVariable sv = (ScalarVariable)var;							
    						varList = recordsMap.get(columns[k]);
    						setVarValue(varList, sv, 0);
    					}
    					else if (vTN ==2){ //array
    						ArrayVariable av = (ArrayVariable)var;
    						varList = recordsMap.get(columns[k]);
    	    				addjustArraySize(av, varList.size());
    	    				int curDim[] = av.getDimList();
    	    				if (curDim.length>1) {
    	    					dimSize = curDim[1]+1;
    	    				}
    	    				if (dimSize==0 && varList.size()==av.getSize()){
    		            		for (int c=0; c<varList.size(); c++)	
		    					{   
	                				setVarValue(varList, av, c);
		    					}
    	    				}
    	    				else {
    	    					for (int c=0; c<dimSize; c++)	
		    					{  
		    						setVarValue(varList, av, c);
		    					}
    	    				}
   					}	
    			}
            }  		
    		}
    		else if(paramMapping[7].equalsIgnoreCase("ARRAY"))
    		{
            	// A name that carries indexes sets just that one element, from row 0 of the first
            	// column.
            	int[] indexes = VariableUtil.getArrayIndexesFromName(paramMapping[0]);	
            	if (indexes != null)
            	{
        			firstMember = VariableUtil.trimArrayIndexesFromName(paramMapping[0]);
				    ArrayVariable av = (ArrayVariable) context.getParameter(firstMember);
				    varList = recordsMap.get(columns[0]);
    				addjustArraySize(av, varList.size());
    				setVarValue(varList, av, indexes);
            	}
            	else
            	{
				    // For a whole array, multiDim marks more than one dimension, and dimSize
				    // starts at the first dimension's size.
				    ArrayVariable av = (ArrayVariable) context.getParameter(paramMapping[0]);
				    int dimSize = 0;
	        		int[] curDim = av.getDimList();
	        		boolean multiDim = false;
					if (curDim.length>1) {
						multiDim = true;
						dimSize = curDim[0];
						
					}
				    for (j=0; j<columns.length; j++)
				    {
						varList = recordsMap.get(columns[j]);
						// The first column's row count resizes the array once, and dimSize is
						// re-read after the resize; later columns reuse that size.
						if (j==0) {
    	    				addjustArraySize(av, varList.size());
							dimSize = av.getDimList()[0];
						}
						// Three cases. A one-dimensional fill when the sizes match. One value per
						// column, at index j, when dimSize is 0 and there are several columns.
						// Otherwise up to dimSize rows, bounded by the rows returned, written to
						// [k][j] or [k].
						if(dimSize == 0 && varList.size()==av.getSize()){ 
	        				for (int k=0; k<varList.size(); k++)
    	            			setVarValue(varList, av, k);
	        			}
						else if (dimSize == 0 && columns.length>1)
						{
							setVarValueByColumn(varList, av, j, 0);
						}
						else
						{
						    for (int k=0; k<dimSize; k++) 
						    	if (k<varList.size())
						    	{
						    		if (multiDim)
						    			setVarValue(varList, av, k, j);
						    		else
						    			setVarValue(varList, av, k);
						    	}
							}
						}	
					}        		
        	}
        	else
        	{
    			// A scalar target receives row j of column j for each pair in turn, so with two
    			// pairs the final value is row 1 of the second column. A column with no result
    			// list is skipped by setVarValue.
    			ScalarVariable sva = null;
    			sva = (ScalarVariable) context.getParameter(
					paramMapping[0]);// get fiperVariable names
            	for (j=0; j<columns.length; j++)
        		{
        			varList = recordsMap.get(columns[j]);
        			setVarValue(varList, sva, j);  
        		}
        	}		
    	}
    	catch (Exception e) {
    		// Any failure in this mapping is reported with the same message as execute, with the
    		// cause attached.
    		throw new RtException(e, new IString(CLASS, 24530, 
    				"Failure running DB component."));
    	}
    }
    /**
     * Writes row i into a scalar by its declared data type name. Query results must already be
     * String, Integer, Double, Boolean or byte[] objects, or the cast fails. Unknown types are
     * cast to String.
     */
    private void setVarValue(ArrayList<Object> varList, ScalarVariable sva, int i) throws VariableException {
    	if (varList==null)
    	{
    		return;
    	}
    	String varType = sva.getType(); //data type   
    	if (varType.equalsIgnoreCase("com.elranex.datatype.String"))
    		sva.getValueObj().setValue((String)varList.get(i));
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Integer"))
    		sva.getValueObj().setValue(((Integer) varList.get(i)).intValue());
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Real"))
    		sva.getValueObj().setValue(((Double) varList.get(i)).doubleValue());
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Bool"))
    		sva.getValueObj().setValue(((Boolean) varList.get(i)).booleanValue());
    	else if(varType.equalsIgnoreCase("com.elranex.datatype.File"))
    	{
    		// var list are arraylist<object> contains byte[] data type
    		try
    		{
    			// For File variables the bytes overwrite the variable's local file; any I/O or
    			// cast error becomes an unchecked RuntimeException.
    			FileValueType fvt = (FileValueType)sva.getValueObj();
    			byte[] streamArray = (byte[])varList.get(i);
    			File localFile = fvt.getLocalFile();
    			FileOutputStream outFile = new FileOutputStream(localFile);
    			if (streamArray != null) // a NULL value leaves the file empty
    				outFile.write(streamArray);
    			outFile.close();
    		}catch(Exception e){
    			e.printStackTrace();
    			throw new RuntimeException(e);
    		}
    	}
    	else
      	    sva.getValueObj().setValue((String)varList.get(i));
	
    }
    /**
     * Writes row i into array index [i]. Callers reach it only after reading varList.size(), so
     * the list is non-null here.
     */
    private void setVarValue(ArrayList<Object> varList, ArrayVariable av, int i) throws VariableException {
    	String varType = av.getType(); //data type
    	int[] idx = new int[1];
    	idx[0] = i;
    	if (varType.equalsIgnoreCase("com.elranex.datatype.String"))
    		av.getValueObj(idx).setValue((String)varList.get(i));
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Integer"))
    		av.getValueObj(idx).setValue(((Integer) varList.get(i)).intValue());
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Real"))
    		av.getValueObj(idx).setValue(((Double) varList.get(i)).doubleValue());
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Bool"))
    		av.getValueObj(idx).setValue(((Boolean) varList.get(i)).booleanValue());
    	else if(varType.equalsIgnoreCase("com.elranex.datatype.File"))
    	{
    		// var list are arraylist<object> contains byte[] data type
    		try
    		{
    			FileValueType fvt = (FileValueType)av.getValueObj(idx);
    			byte[] streamArray = (byte[])varList.get(i);
    			File localFile = fvt.getLocalFile();
    			FileOutputStream outFile = new FileOutputStream(localFile);
    			if (streamArray != null) // a NULL value leaves the file empty
    				outFile.write(streamArray);
    			outFile.close();
    		}catch(Exception e){
    			e.printStackTrace();
    			throw new RuntimeException(e);
    		}
    	}
    	else
      	    av.getValueObj(idx).setValue((String)varList.get(i));
	
    }
    /**
     * Sets the first dimension of a sizeable array to the number of rows and keeps the other
     * dimensions; for example, dims [3,2] with 5 rows become [5,2]. Non-sizeable arrays keep their
     * size. A failure is rethrown unchecked.
     */
    private void addjustArraySize(ArrayVariable av, int recSize)
    {
		try 
		{
       	 	if (av.isSizeable()) 
       	 	{
       	 		int[] sizeList = av.getDimList();
       	 		if (sizeList[0] != recSize)
       	 		{   	 			
       	 			sizeList[0] = recSize;
       	 			av.setDimSize(sizeList);
       	 		}
       	 	}
		}
		catch (Exception iex)
		{
	   	 	iex.printStackTrace();
	   	 	throw new RuntimeException(iex);
		}
    	
    }
    /**
     * Writes row 0 of the list into the element at the given index array; it is used when the
     * parameter name itself names one element.
     */
    private void setVarValue(ArrayList<Object> varList, ArrayVariable av, int i[]) throws VariableException {
    	String varType = av.getType(); //data type 
    	if (varType.equalsIgnoreCase("com.elranex.datatype.String"))
    		av.getValueObj(i).setValue((String)varList.get(0));
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Integer"))
    		av.getValueObj(i).setValue(((Integer) varList.get(0)).intValue());
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Real"))
    		av.getValueObj(i).setValue(((Double) varList.get(0)).doubleValue());
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Bool"))
    		av.getValueObj(i).setValue(((Boolean) varList.get(0)).booleanValue());
    	else if(varType.equalsIgnoreCase("com.elranex.datatype.File"))
    	{
    		// var list are arraylist<object> contains byte[] data type
    		try
    		{
    			FileValueType fvt = (FileValueType)av.getValueObj(i);
    			byte[] streamArray = (byte[])varList.get(0);
    			File localFile = fvt.getLocalFile();
    			FileOutputStream outFile = new FileOutputStream(localFile);
    			if (streamArray != null) // a NULL value leaves the file empty
    				outFile.write(streamArray);
    			outFile.close();
    		}catch(Exception e){
    			e.printStackTrace();
    			throw new RuntimeException(e);
    		}
    	}
    	else
      	    av.getValueObj(i).setValue((String)varList.get(0));
	
    }
    /**
     * Writes row i into index [n]; mapDBToFIPER passes the column number as n and row 0 as i, so
     * column 2 lands in av[2].
     */
    private void setVarValueByColumn(ArrayList<Object> varList, ArrayVariable av, int n, int i) throws VariableException {
    	String varType = av.getType(); //data type
    	int[] idx = new int[1];
    	idx[0] = n;
    	if (varType.equalsIgnoreCase("com.elranex.datatype.String"))
    		av.getValueObj(idx).setValue((String)varList.get(i));
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Integer"))
    		av.getValueObj(idx).setValue(((Integer) varList.get(i)).intValue());
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Real"))
    		av.getValueObj(idx).setValue(((Double) varList.get(i)).doubleValue());
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Bool"))
    		av.getValueObj(idx).setValue(((Boolean) varList.get(i)).booleanValue());
    	else if(varType.equalsIgnoreCase("com.elranex.datatype.File"))
    	{
    		// var list are arraylist<object> contains byte[] data type
    		try
    		{
    			FileValueType fvt = (FileValueType)av.getValueObj(idx);
    			byte[] streamArray = (byte[])varList.get(i);
    			File localFile = fvt.getLocalFile();
    			FileOutputStream outFile = new FileOutputStream(localFile);
    			if (streamArray != null) // a NULL value leaves the file empty
    				outFile.write(streamArray);
    			outFile.close();
    		}catch(Exception e){
    			e.printStackTrace();
    			throw new RuntimeException(e);
    		}
    	}
    	else
      	    av.getValueObj(idx).setValue((String)varList.get(i));
	
    }
    
    /**
     * Writes into [n][i] the value of row n taken from the list of column i; mapDBToFIPER calls it
     * with (row k, column j).
     */
    private void setVarValue(ArrayList<Object> varList, ArrayVariable av, int n, int i) throws VariableException {
    	String varType = av.getType(); //data type
    	int[] idx = new int[2];
    	idx[0] = n;
    	idx[1] = i;
    	if (varType.equalsIgnoreCase("com.elranex.datatype.String"))
    		av.getValueObj(idx).setValue((String)varList.get(n));
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Integer"))
    		av.getValueObj(idx).setValue(((Integer) varList.get(n)).intValue());
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Real"))
    		av.getValueObj(idx).setValue(((Double) varList.get(n)).doubleValue());
    	else if (varType.equalsIgnoreCase("com.elranex.datatype.Bool"))
    		av.getValueObj(idx).setValue(((Boolean) varList.get(n)).booleanValue());
    	else if(varType.equalsIgnoreCase("com.elranex.datatype.File"))
    	{
    		// var list are arraylist<object> contains byte[] data type
    		try
    		{
    			FileValueType fvt = (FileValueType)av.getValueObj(idx);
    			byte[] streamArray = (byte[])varList.get(n);
    			File localFile = fvt.getLocalFile();
    			FileOutputStream outFile = new FileOutputStream(localFile);
    			if (streamArray != null) // a NULL value leaves the file empty
    				outFile.write(streamArray);
    			outFile.close();
    		}catch(Exception e){
    			e.printStackTrace();
    			throw new RuntimeException(e);
    		}
    	}
    	else
      	    av.getValueObj(idx).setValue((String)varList.get(n));
	
    }

    /**
     * Doubles every single quote so a value can sit inside a quoted SQL literal; "it's" becomes
     * "it''s", and an empty string stays empty.
     */
    private String replaceSingleQuotes(String query){
    	
    	String newQuery="";
    	
    	for (int i=0;i<new StringBuffer(query).length();i++) {
    		char c = query.charAt(i);
    		if (c=='\'')
    			newQuery+="''";
    		else
    			newQuery+=c;
    	}
    	
    	return newQuery;
    }
    
    /**
     * Prepares bound values for the UPDATE in slot 5. After ^ substitution it counts the
     * statements, reads the column pairs and type codes, and converts each pair's parameter values
     * into a list keyed by the property part. It then passes the SQL and that map to updateExcute.
     */
    private void DbUpdate(
    		String[] paramMapping, 
    		RuntimeEnv env, 
    		DbObject dbObj) throws RtException
    {    	
    	try
    	{
        	Context context = env.getContext();
    		String sql = paramMapping[5];
    		HashMap<String, String> columns = new HashMap<String, String> ();
    		HashMap<String, ArrayList<Object>> vars = new HashMap<String, ArrayList<Object>> ();
    		ArrayList<Object> varList = new ArrayList<Object>();
    		ArrayVariable av = null;
    		
        	// parse out all words starting and ending with ^
    		if (sql.indexOf('^') > 6)
    			sql = replaceParametersWithValues(sql, context);
			
    		// get number for sql line
    		int lineNo = 0;
    		// lineNo is the number of ';'-separated statements minus one, and sets how many array
    		// rows are read. "UPDATE …;UPDATE …;" has two non-empty segments, so lineNo is 1 and
    		// rows 0 and 1 are used.
    		if (sql.indexOf(';') > 6)
    		{
    			StringTokenizer toks = new StringTokenizer(sql, ";");
    			lineNo = toks.countTokens();
    			lineNo = lineNo - 1; // From 0, last ";";
    		}
    		else
    			lineNo = 0;
    		
    		// get Database Column names colunms:fiper parameters
    		StringTokenizer tok = new StringTokenizer(paramMapping[3], ",");
        	String[] cols = new String[tok.countTokens()];
        	int cNo = 0;
        	while(tok.hasMoreTokens())
        	{
        		String name = tok.nextToken(); 
        		StringTokenizer tokT = new StringTokenizer(name, ":");
        		if (tokT.countTokens()>1){
        			String fName = tokT.nextToken();//fName
        			String fPro = tokT.nextToken();//FIPER property
        			columns.put(fPro,fName);
        			cols[cNo] = fPro;
        		}
        		cNo = cNo + 1;
        	}        	
        	// get the datatype
        	tok = new StringTokenizer(paramMapping[8], ":");
        	int tNo = tok.countTokens();
        	String[] types =  new String[tNo];
        	int i =0;
        	while (tok.hasMoreTokens()){
        		types[i] = tok.nextToken();
        		i=i+1;
        	}
        	
    		if (paramMapping[7].equalsIgnoreCase("AGGREGATE"))
    		{
    			String varName = "";
            	int ind1 =  paramMapping[0].indexOf('.');	 
            	// For a dotted name only the member named by the first pair is read, as one scalar
            	// value or as lineNo+1 array rows.
            	if (ind1>1)//has DOT in name
				{
            		varName = paramMapping[0].substring(0, ind1);// get fiperVariable name
            		String parName = columns.get(cols[0]);// get fiper property name
					AggregateVariable aggVar = (AggregateVariable) context.getParameter(varName);
					Variable vObj = aggVar.getMember(parName);
                    int vID = vObj.getStructure();
                    ArrayList<Object> varlist = new ArrayList<Object>();
                    if (vID ==1){//scaler
                    	ScalarVariable sv1 = (ScalarVariable)vObj;					
        				addValueList(varlist, sv1, types[0]);
                    }
                    else if (vID==2){//array
                    	av = (ArrayVariable)vObj;
                    	for (i=0;i<(lineNo+1);i++) 
    	    				addValueList(varlist, av, types[0], i);
                    }
                    vars.put(cols[0], varlist);
				}
            	else {             		
        			AggregateVariable aggv = (AggregateVariable) context.getParameter(
        					paramMapping[0]);
        			// The aggregate must have exactly one member per pair; otherwise the method
        			// returns without calling updateExcute and without any message.
        			if (aggv.getMemberList().size()!=cols.length) return;
	    			for (int k=0; k<cols.length; k++){
	    				String parName = columns.get(cols[k]);// get fiper property name
	    				Variable vObj = aggv.getMember(parName);
	    				int vID = vObj.getStructure();
	    				ArrayList<Object> varlist = new ArrayList<Object>();
	                    if (vID ==1){
	                    	ScalarVariable sv1 = (ScalarVariable)vObj;				
	        				addValueList(varlist, sv1, types[k]);
	                    }
	                    else if (vID==2){
	                    	av = (ArrayVariable)vObj;
	                    	for (i=0;i<(lineNo+1);i++) 
	    	    				addValueList(varlist, av, types[k], i);
	                    }
	                    vars.put(cols[k], varlist);   
            		}
            }  
    		}
    		else if(paramMapping[7].equalsIgnoreCase("ARRAY"))
    		{
    			String varName = "";
            	int[] indexes = VariableUtil.getArrayIndexesFromName(paramMapping[0]);	
            	// An indexed name contributes one element, keyed by the first pair's property.
            	if (indexes != null)
            	{
            		varName = VariableUtil.trimArrayIndexesFromName(paramMapping[0]);
            		String parName = cols[0];// get fiper property name
					av = (ArrayVariable) context.getParameter(varName);
    				ArrayList<Object> varlist = new ArrayList<Object>();
    				addValueList(varlist, av, types[0], indexes);
    				vars.put(parName, varlist);
            	}
            	else
            	{
				    av = (ArrayVariable) context.getParameter(paramMapping[0]);
	        		int[] curDim = av.getDimList();
	        		boolean multiDim = false;
					if (curDim.length>1) {
						multiDim = true;
					}
				    for (int i1=0; i1<cols.length; i1++)
				    {
				    	String parName = cols[i1];
						ArrayList<Object> varlist = new ArrayList<Object>();
						// With a single statement and several columns, column i1 reads element
						// [i1]. Otherwise each column reads rows 0 to lineNo, at [row][column] for
						// multi-dimensional arrays.
						if (lineNo==0 && cols.length>1) {
							addValueList(varlist, av, types[i1], i1);
						}
						else {							
						    for (i=0;i<(lineNo+1);i++) {
					    		if (multiDim)
					    			addValueList(varlist, av, types[i1], i, i1);
					    		else
									addValueList(varlist, av, types[i1], i);
						    }
						}
						vars.put(parName, varlist);      
				    }
            	}

    		}
        	else
        	{
    			// A scalar target is converted once for each pair, using that pair's type code, so
    			// every key holds the same value, possibly converted differently.
    			ScalarVariable sva = null;
    			sva = (ScalarVariable) context.getParameter(
    					paramMapping[0]);//get fiper variable name  
    			for (int i1=0; i1<cols.length; i1++)
    			{
    				String parName = cols[i1];// get fiper property name
    				varList = new ArrayList<Object>();
    				addValueList(varList, sva, types[i1]);
    				vars.put(parName, varList);   
    			}
        	}	
    		// vars maps each property key to one converted value per statement row, in row order.
    		dbObj.updateExcute(paramMapping, sql, vars);
    	}
    	catch (Exception e){
    		// Any failure while preparing or running the update is reported with this single
    		// message.
    		throw new RtException(ResMgr.getMessage(CLASS, 50869, 
    				"Unable to update the database with Isight parameter values"));
    	}
    }
    
    /**
     * Runs the substituted DELETE text directly; no bound values are passed, so all values must
     * arrive through ^ markers.
     */
    private void DbDelete(
    		String[] paramMapping, 
    		RuntimeEnv env, 
    		DbObject dbObj) throws RtException
    { 
    	try {
        	Context context = env.getContext();
    		String sql = paramMapping[5];
        	// parse out all words starting and ending with ^
    		if (sql.indexOf('^') > 6)
    			sql = replaceParametersWithValues(sql, context);
    		dbObj.execSqlQuery(sql);
    	}catch(Exception e){
    		throw new RtException(ResMgr.getMessage(CLASS, 48731, 
				"Unable to delete record from database"));
    	}
    }
    
    /**
     * paramMapping[9]: original fiper SQL pairs
     * paramMapping[4]: original SQL command from database component
     * paramMapping[5]: original mapping sql command;
     * @param paramMapping
     * @param env
     * @param dbObj
     * @throws RtException
     */
    private void DbInsert(
    		String[] paramMapping, 
    		RuntimeEnv env, 
    		DbObject dbObj) throws RtException
    { 
    	// Runs the INSERT in slot 5 after ^ substitution, with bound values from
    	// getParametersValues keyed by parameter name.
    	String sqlExecute = paramMapping[5];// get the insert command
    	Context context = env.getContext();
    	try
    	{    		
    		if (sqlExecute.indexOf('^') > 6)
    			sqlExecute = replaceParametersWithValues(sqlExecute, context);
    		dbObj.execInsertSql(
    				paramMapping, 
    				sqlExecute, 
    				getParametersValues(paramMapping, context));
    	}catch(Exception e1){
    		// insert failed: run the SELECT command of the mapping, if there is one
    		String sqlSelect = "";         		
    		// Of the ';'-separated segments in slot 9, the last one starting with "SELECT" is
    		// kept.
    		StringTokenizer  t = new StringTokenizer(paramMapping[9], ";");
    		while (t.hasMoreElements()){
    			String temp = t.nextToken();
	    		if (temp.startsWith("SELECT")) 
	    			sqlSelect =temp ;
	    	}
         	if (sqlSelect.startsWith("SELECT")){
        		// parse out all words starting and ending with ^
	    		if (sqlSelect.indexOf('^') > 6)
	    			sqlSelect = replaceParametersWithValues(sqlSelect, context);	 	    		
            	// Errors from the SELECT are ignored; the original insert failure is still thrown
            	// below in every case.
            	try {
	        		dbObj.execSqlQuery(sqlSelect);
        		}catch(Exception eR){
        		}
	    	}   		
         	throw new RtException(e1);
		}
    	
    }

    /**
     * Reads slot 7 as a '^'-separated list in which every non-empty token is a parameter name; for
     * example, "^a^^b^" yields a and b. File parameters map to their raw bytes and all other
     * parameters to quote-doubled strings. Without any ^ the map is empty.
     */
    private HashMap getParametersValues(String[] paramMapping, Context context) throws RtException
    { 
    	HashMap<String, Object> valMap= new HashMap<String, Object>();
    	if (paramMapping[7].indexOf('^') != -1)
    	{
    		StringTokenizer tok = new StringTokenizer(paramMapping[7], "^");
    		ArrayList<Object> arry = new ArrayList<Object>();
    		while(tok.hasMoreTokens())
    			arry.add(tok.nextToken());
    		for (int i=0; i<arry.size(); i++){
    			try {
    				ScalarVariable v = (ScalarVariable) context.getParameter(
    						arry.get(i).toString());
    				if(v.getType().equalsIgnoreCase("com.elranex.datatype.File"))
    				{
    					FileValueType fvt = (FileValueType)v.getValueObj();
    					File localFile = fvt.getLocalFile();
    					byte[] streamArray = IOUtil.readStream(new FileInputStream(localFile),0);
    					valMap.put(arry.get(i).toString(),streamArray);
    				}
    				else{
    					String tmp = replaceSingleQuotes(v.getValueObj().getAsString());
    					valMap.put(arry.get(i).toString(), tmp);
    				}
    			}catch(Exception ex) {
    				throw new RtException(ex);
    			}
    		}
    	}
    	return valMap;
    }
}
