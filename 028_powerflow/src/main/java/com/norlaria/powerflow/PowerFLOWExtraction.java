/*
 * Finds a model's input files in a model directory (a .frm file, a case file and a .pins file),
 * runs the matching external tool on each to dump its variables into a temporary CSV, and parses
 * those CSV lines into a design-space table and a response-space table. Settings such as the model
 * directory, coarse/fine case settings, installation path and the three launch commands arrive
 * through setters and must be set before extract() runs. extract() calls discoverDataFiles(), asks
 * PowerFLOWExecution for version and compatibility checks, then runs each tool through
 * PowerFLOWSupport and feeds its output to extractParametersFromFile(). Both tables are fields
 * shared by these steps and are read back through the two getters after extract() returns.
 */
package com.norlaria.powerflow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

// //////////////////////////////////////////////////////////////////////////////////////////
public class PowerFLOWExtraction {
    /**********************************************************************
     *
     * Member data
     *
     **********************************************************************/
    // Given
    private String  modelDirectory                   = new String( "" );
    /**
     * Set only by setCoarseToFineSettings and passed unchanged to get_case_files during discovery.
     */
    private boolean coarseToFineCheckbox             = false;
    /**
     * Set by the two-argument constructor, setCoarseCaseFile or setCoarseToFineSettings, and
     * handed to get_case_files when the case file is looked up.
     */
    private String  coarseCaseFile                   = new String( "" );
    // Derived/discovered
    private String  powerFlowInstallationPath        = new String( "" );
    /**
     * An empty launch command makes extract() skip that tool's data file and record an error
     * instead of running it.
     */
    private String  powerDeltaLaunchCommand          = new String( "" );
    private String  powerCaseLaunchCommand           = new String( "" );
    private String  powerInsightLaunchCommand        = new String( "" );
      // design space variables
      private ArrayList<ArrayList<Object>> designSpaceVariables = new ArrayList<ArrayList<Object>>();
      // each row of arraylist include:
      // - 0. Variable Name
      // - 1. Variable Class
      // - 2. Variable Basic Type 
      // - 3. Unit Definition
      // - 4. Unit Class
      // - 5. Default value 
      // - 6. Legal Values (ArrayList)
      // - 7. Source Tool
      // - 8. Description
      // response space variables
      // For extracting response space parameters, the return result is different,
      private ArrayList<ArrayList<Object>> responseSpaceVariables = new ArrayList<ArrayList<Object>>();
      // each row of arraylist include:
      // - 0. Variable Name
      // - 1. Variable Class
      // - 2. Variable Basic Type 
      // - 3. Unit Definition
      // - 4. Unit Class
      // - 5. Legal Values (ArrayList)
      // - 6. Description
    private String  powerDeltaDataFile               = new String( "" );
    /**
     * Also an input: setCoarseToFineSettings stores the fine case here, and discoverDataFiles
     * passes it to get_case_files before overwriting it with the lookup result.
     */
    private String  powerCaseDataFile                = new String( "" );
    private String  powerInsightDataFile             = new String( "" );
    
    //Switch to example code, no parsing of command
    private boolean    original_code_path = false;  
    
    //
    // Logging
    //
    private PowerFLOWSupport   powerflow_support = new PowerFLOWSupport();
    private PowerFLOWExecution powerflow_execution = new PowerFLOWExecution();


    /**
     * fileFrom becomes the model directory and fileTo the coarse case file; all other settings
     * keep their defaults until setters run.
     */
    public PowerFLOWExtraction( String fileFrom, String fileTo ) {
        modelDirectory            = fileFrom;
        coarseCaseFile            = fileTo;
    }
    
    public PowerFLOWExtraction() {
    }

    /**
     * Read by extract() when it runs, so it must be set before that call to affect the argument
     * lists and the execution helper.
     */
    public void setOriginalCodePath( boolean active_switch )
    {
        original_code_path = active_switch;
    }
    
    //
    // Logging
    //
    public void setLogDebug( Object logClass, Method logMethod )
    {
        // Each setLog* method forwards the same reflective target to both helpers, so messages
        // from discovery, checks and tool runs end up in one sink.
        powerflow_support.setLogDebug( logClass, logMethod );
        powerflow_execution.setLogDebug( logClass, logMethod );
    }    
    private void localLogDebug( String message )
    {
        powerflow_support.logDebug( message );
    }
    
    public void setLogError( Object logClass, Method logMethod )
    {
        powerflow_support.setLogError( logClass, logMethod );
        powerflow_execution.setLogError( logClass, logMethod );
    }    
    private void localLogError( String message )
    {
        powerflow_support.logError(message);
    }
    
    public void setLogWarning( Object logClass, Method logMethod )
    {
        powerflow_support.setLogWarning( logClass, logMethod );
        powerflow_execution.setLogWarning( logClass, logMethod );
    }    
    private void localLogWarning( String message )
    {
        powerflow_support.logWarning(message);
    }
    
    public void setLogInfo( Object logClass, Method logMethod )
    {
        powerflow_support.setLogInfo( logClass, logMethod );
        powerflow_execution.setLogInfo( logClass, logMethod );
    }    
    private void localLogInfo( String message )
    {
        powerflow_support.logInfo( message );
    }
    
    public void setModelDirectory( String directory )
    {
        modelDirectory = directory;
    }
    
    public void setCoarseCaseFile( String single )
    {
        coarseCaseFile = single;
    }
    
    // //////////////////////////////////////////////////
    // Discover PowerFLOW Data Files
    // //////////////////////////////////////////////////
    public void discoverDataFiles() throws Exception
    {
        // Problems from the three lookups are gathered so that one failing lookup does not stop
        // the others; only after all three have run is a single exception thrown, with one message
        // per line.
        Vector<String> errors = new Vector<String>();

        //
        // Find frm file:
        //
        try {
            // Searches the model directory for a .frm file; the null and true arguments are passed
            // through to find_file_with_extension as they stand.
            this.powerDeltaDataFile = this.powerflow_support.find_file_with_extension( this.modelDirectory, ".frm", null, true );
        } catch( Exception e ) {
            // do not report a failure if only none found
            this.powerDeltaDataFile = new String( "" );
            // A failure whose message contains "but found none." counts as absence, so the field
            // stays "" and the tool is later skipped; any other failure message is collected.
            if( !e.getMessage().contains( "but found none." ) )
                errors.add( e.getMessage() );
        }

        // Find case file:
        try {
            // get_case_files receives the coarse case, the current powerCaseDataFile (the fine
            // case if one was set) and the checkbox, and only element 0 of its result is kept; on
            // failure the field is reset to "", which drops a fine case set earlier.
            this.powerCaseDataFile = this.powerflow_support.get_case_files( this.modelDirectory,
                                                                            this.coarseCaseFile,
                                                                            this.powerCaseDataFile,
                                                                            this.coarseToFineCheckbox )[0];
        } catch( Exception e ) {
            // do not report a failure if only none found
            this.powerCaseDataFile = new String( "" );
            if( !e.getMessage().contains( "but found none." ) )
                errors.add( e.getMessage() );
        }

        // Find pins file:
        try {
            // The .pins lookup follows the same rule as the .frm lookup, and absence only disables
            // the response-space extraction.
            this.powerInsightDataFile = this.powerflow_support.find_file_with_extension( this.modelDirectory, ".pins", null, true );
        } catch( Exception e ) {
            // do not report a failure if only none found
            this.powerInsightDataFile = new String( "" );
            if( !e.getMessage().contains( "but found none." ) )
                errors.add( e.getMessage() );
        }

        // Example: if the .frm lookup fails with some other message and the .pins lookup finds
        // none, the thrown message is "Discover Data Files: " followed by the .frm message and a
        // newline.
        if( errors.size() != 0 ) {
            StringBuffer sb = new StringBuffer();
            for( int i = 0; i < errors.size(); i++ ) {
                String e = errors.get( i );
                sb.append( e + "\n" );
            }
            throw new Exception( "Discover Data Files: " + sb.toString() );
        }
    }

    // /////////////////////////////////////////
    // Inputs that are config file settings
    //
    public void setPowerFlowInstallationPath( String ifp )
    {
        powerFlowInstallationPath = ifp;
    }

    public void setPowerDeltaLaunchCommand( String dlc )
    {
        powerDeltaLaunchCommand = dlc;
    }

    public void setPowerCaseLaunchCommand( String clc )
    {
        powerCaseLaunchCommand = clc;
    }

    public void setPowerInsightLaunchCommand( String ilc )
    {
        powerInsightLaunchCommand = ilc;
    }

    /**
     * The fine value goes into powerCaseDataFile, which discovery then passes to get_case_files
     * and replaces with that call's result.
     */
    public void setCoarseToFineSettings( boolean ctfc, String coarse, String fine )
    {
        coarseToFineCheckbox = ctfc;
        coarseCaseFile = coarse;
        powerCaseDataFile = fine;
    }
    
    // ////////////////////////////
    // Extract:
    // ////////////////////////////
    private String extractParametersFromFile( String paramFile, String source ) throws Exception
    {
        // Returns "" when every line parsed without trouble; otherwise it returns "Extract
        // Parameters: " followed by one message per line, and a bad line never stops the loop.
        String error = new String("");
        
        FileReader fr = new FileReader( paramFile );
        BufferedReader br = new BufferedReader( fr );
        String str = null;
        Vector<String> errors = new Vector<String>();
        
        // If the source is PowerINSIGHT,
        // we need to clean its responseSpaceVariables data structure
        // and then re-generate everything.
        // Otherwise, we only need to delete the design variable data of this source
        if( source.equals("powerinsight" ))
        {
            // Re-parsing one design source must not duplicate its rows, so only the rows tagged
            // with this source are dropped and rows from the other design source stay.
            responseSpaceVariables = new ArrayList<ArrayList<Object>>();
        }
        else
        {
            // Walking backwards keeps remove(i) from shifting rows that have not been checked yet.
            for( int i = designSpaceVariables.size() - 1; i >= 0; i-- ) {
                if( designSpaceVariables.get( i ).get( 7 ).equals( source ) ) {
                    designSpaceVariables.remove( i );
                }
            }
        }
        // Response lines carry 7 columns (no default value and no source column), while design
        // lines carry up to 9.
        int maxNumberOfTokens;
        if(source.equals( "powerinsight" )){
            maxNumberOfTokens = 7;
        }
        else{
            maxNumberOfTokens = 9;
        }
        while( (str = br.readLine()) != null ) {
            try {
                ArrayList<Object> currentDesignSpaceVariable = new ArrayList<Object>();
                ArrayList<Object> currentResponseSpaceVariable = new ArrayList<Object>();
                localLogDebug( "Parameters parse line: " + str );
                ArrayList<String> strList = powerflow_support.parseLine( str );
                // Lines outside the 5 to max token range are ignored without any error; for
                // example a line parsing to 4 tokens, or to 8 tokens from the "powerinsight"
                // source, is skipped.
                if(strList.size() >= 5 &&  strList.size()<=maxNumberOfTokens ){
                    
                    // Padding lets short lines be read by index: a design line that parses into 6
                    // tokens gains three "" tokens, so the legal values (token 6) and description
                    // (token 7) read as "" instead of going out of range.
                    while (strList.size() < maxNumberOfTokens ){
                        strList.add( "" );
                    }
                    StringBuffer msg = new StringBuffer();
                    
                    // Find corresponding tokens from the strList
                    msg.append("Parsing variable: varName: "+strList.get( 0 ) + ", ");
                    // Both rows are built in parallel for the five shared columns, but only one of
                    // them is stored, depending on the source.
                    currentDesignSpaceVariable.add( strList.get( 0 ));
                    currentResponseSpaceVariable.add( strList.get( 0 ));
                    msg.append("varClass: "+strList.get( 1 ) + ", ");
                    currentDesignSpaceVariable.add( strList.get( 1 ));
                    currentResponseSpaceVariable.add( strList.get( 1 ));
                    msg.append("varType: "+strList.get( 2 ) + ", ");
                    currentDesignSpaceVariable.add( strList.get( 2 ));
                    currentResponseSpaceVariable.add( strList.get( 2 ));
                    msg.append("unit: "+strList.get( 3 ) + ", ");
                    currentDesignSpaceVariable.add( strList.get( 3 ));
                    currentResponseSpaceVariable.add( strList.get( 3 ));
                    msg.append("unitClass: "+strList.get( 4 ) + ", ");
                    currentDesignSpaceVariable.add( strList.get( 4 ));
                    currentResponseSpaceVariable.add( strList.get( 4 ));
                    
                    // A response row takes the legal values parsed from token 5 and the
                    // description from token 6; parseLegalValues is called a second time only to
                    // build the log message.
                    if( source.equals("powerinsight")  ){
                        // Only process legal values and the description
                        msg.append("LegalValues: "+strList.get( 5 ) + "; " + powerflow_support.parseLegalValues( strList.get( 5 ) ).toString() + ", ");
                        currentResponseSpaceVariable.add( powerflow_support.parseLegalValues( strList.get( 5 )));
                        msg.append("Description: "+strList.get( 6 ));
                        currentResponseSpaceVariable.add( strList.get( 6 ));
                        responseSpaceVariables.add( currentResponseSpaceVariable );
                    } 
                    else {
                        // Process all
                        msg.append("DefaultValue: "+strList.get( 5 ) + ", ");
                        // A design row takes the default value from token 5, a copy of the legal
                        // values parsed from token 6, the source tag, and the description from
                        // token 7; token 8 is not stored even when present.
                        currentDesignSpaceVariable.add( strList.get( 5 ));
                        msg.append("LegalValues: "+strList.get( 6 ) + "; " + powerflow_support.parseLegalValues( strList.get( 6 ) ).toString() + ", ");
                        ArrayList<Object> currentLegalValues = new ArrayList<Object>( powerflow_support.parseLegalValues( strList.get( 6 )));
                        currentDesignSpaceVariable.add( currentLegalValues );
                        msg.append("sourceTool: "+ source + ", ");
                        currentDesignSpaceVariable.add( source );
                        msg.append("Description: "+strList.get( 7 ));
                        currentDesignSpaceVariable.add( strList.get( 7 ));
                        
                        // Continuous parameters without a closed range are not added
                        if( strList.get( 1 ).equals( "Continuous" ) &&
                            ( (currentLegalValues.size() == 0) ||
                              (currentLegalValues.size() > 0 && ((String) currentLegalValues.get( 0 )).equals( "" )) ||
                              (currentLegalValues.size() > 1 && ((String) currentLegalValues.get( 1 )).equals( "" )) ) ) {
                          // notify user, skip the parameter
                          errors.add( "Continuous design space parameter, " + strList.get( 0 ) + ", must have a closed range, but it doesn't.  Skipping parameter. ");
                        } else {
                          // Example: a Continuous variable whose legal values parse to ["0", ""]
                          // has no upper bound and is skipped with a message, while ["0", "10"] is
                          // added; the casts require parseLegalValues to yield strings, and the
                          // message makes the return value non-empty.
                          designSpaceVariables.add( currentDesignSpaceVariable );
                        }
                    }
                    localLogDebug(msg.toString());
                }
            } catch( Throwable e ) {
                // Catching Throwable keeps one malformed line, such as one whose legal values fail
                // the String cast, from ending the file; its message is logged and also returned.
                localLogError(e.getMessage());
                errors.add( e.getMessage() );
            }
        }
        fr.close();

        // if errors, send exception up level
        if( errors.size() > 0 ) {
            StringBuffer sb = new StringBuffer();
            for( int i = 0; i < errors.size(); i++ ) {
                String e = errors.get( i );
                sb.append( e + "\n" );
            }
            error = "Extract Parameters: " + sb.toString();
        }
        
        return error;
    }

    /**
     * These extra directories are given to the version checks and to every call_command: the model
     * directory first, then the installation's tool directory.
     */
    private List<String> getAdditionalPathList()
    {
      List<String> additional_path_list = new ArrayList<String>();
      
      // add modelDirectory
      additional_path_list.add( this.modelDirectory );
      
      // add install path
      String powerFlowBinDir = new String( "bin" );
      // Example: installation path "/opt/pf" gives "/opt/pf/bin"; when os.name starts with
      // "Windows", the subdirectory is "com" instead.
      if( System.getProperty("os.name").startsWith("Windows") ) {
        powerFlowBinDir = new String( "com" );
      }
      additional_path_list.add( this.powerFlowInstallationPath + File.separator + powerFlowBinDir );
      return additional_path_list;
    }
    
    // ///////////////////////////////////////////////////
    // Extract
    // ///////////////////////////////////////////////////
    public String extract()
    {
        localLogInfo("Extract.");
        localLogInfo("Version: 1.2e");
        // Every setting is logged before any work, so a failed run's log shows the inputs it used.
        localLogInfo("Configuration:\n"+
                                    "modelDirectory: "+modelDirectory+"\n"+
                                    "coarseCaseFile: "+coarseCaseFile+"\n"+
                                    "powerCaseDataFile: "+powerCaseDataFile+"\n"+
                                    "powerFlowInstallationPath: "+powerFlowInstallationPath+"\n"+
                                    "powerDeltaLaunchCommand: "+powerDeltaLaunchCommand+"\n"+
                                    "powerCaseLaunchCommand: "+powerCaseLaunchCommand+"\n"+
                                    "powerInsightLaunchCommand: "+powerInsightLaunchCommand+"\n"+
                                    "coarseToFineCheckbox: "+Boolean.toString(coarseToFineCheckbox)+"\n"
                                    );

        // errors gathers per-tool failures and warnings, while exception holds each parse result
        // in turn and finally the combined message.
        Vector<String> errors = new Vector<String>();
        String exception = new String( "" );

        // //////////////////////////////////////////////////
        // Discover PowerFLOW Data Files
        // //////////////////////////////////////////////////
        try {
            // A discovery failure ends the run before any tool starts, and its message is returned
            // rather than thrown, because extract() reports everything through its return value.
            discoverDataFiles();
        } catch( Exception e ) {
            this.localLogError(e.getMessage());
            return e.getMessage();
        }

        // /////////////////////////////////////////////////////////////////////////////
        // If the right version of tools (powerdelta, powercase, powerinsight) is
        // available for each input, we can continue
        // /////////////////////////////////////////////////////////////////////////////

        // //////////////////////////////////////////////////
        // Versions Consistency Check
        // //////////////////////////////////////////////////
        this.localLogDebug("Versions Consistency Check");
          
        // The tools in use follow from which data files were found, and this list drives both the
        // version and the compatibility checks.
        List<String> powerflow_tools_in_use = new ArrayList<String>();
        if( !powerDeltaDataFile.equals( "" ) )
          powerflow_tools_in_use.add( "PowerDELTA" );
        if( !powerCaseDataFile.equals( "" ) )
          powerflow_tools_in_use.add( "PowerCASE" );
        if( !powerInsightDataFile.equals( "" ) )
          powerflow_tools_in_use.add( "PowerINSIGHT" );          
          
        // Settings are copied into the execution helper on every call, so setter changes made
        // between runs take effect.
        powerflow_execution.setModelDirectory(modelDirectory);
        powerflow_execution.setPowerDeltaLaunchCommand( powerDeltaLaunchCommand );
        powerflow_execution.setPowerCaseLaunchCommand( powerCaseLaunchCommand );
        powerflow_execution.setPowerInsightLaunchCommand( powerInsightLaunchCommand );
        
        powerflow_execution.setOriginalCodePath( this.original_code_path );
        
        List<String> additional_path_list = getAdditionalPathList();
          
        // A non-empty result from either check ends the run; because the tables are reset only
        // later, they keep the previous run's contents in that case.
        String retValue = powerflow_execution.checkVersionsConsistency( powerflow_tools_in_use, 
                                                                        modelDirectory,
                                                                        additional_path_list );
          
        if ( ! retValue.equals(""))
          return retValue;

        // //////////////////////////////////////////////////
        // Compatibility Check
        // //////////////////////////////////////////////////
        this.localLogDebug("Compatibility Check");
        
        retValue = powerflow_execution.checkCompatibility( powerflow_tools_in_use, 
                                                           modelDirectory,
                                                           additional_path_list );

        if ( ! retValue.equals(""))
          return retValue;
        
        String frmFile = null;
        String powerCaseFile = null;
        String powerInsightFile = null;
        
        // Both tables are replaced with new lists before any tool runs, so a list obtained earlier
        // through a getter keeps its old rows, and the per-source removal in
        // extractParametersFromFile finds nothing on this path.
        designSpaceVariables = new ArrayList<ArrayList<Object>>();
		responseSpaceVariables = new ArrayList<ArrayList<Object>>();
        
        // Each tool runs inside its own try block, so a failure in one still lets the others run;
        // its message is recorded with the tool name as a prefix.
        try{
          //Extract PowerDELTA frm file
		  if (!powerDeltaDataFile.equals("")){
			  frmFile = powerDeltaDataFile;
			  // When a data file was found but its launch command is empty, the file is reported
			  // as an error and skipped.
			  if(!powerDeltaLaunchCommand.equals("")) //there should be a powerdelta path in the UI
			  {
				  localLogInfo("Extracting PowerDELTA design space variables.");
				  // The temporary CSV is created inside the model directory and deleted in the
				  // finally block even if the tool or the parsing fails; if it cannot be created,
				  // the outer catch records the tool-prefixed message.
				  File powerdeltaParamFile = File.createTempFile("ds_delta_", ".csv", new File(modelDirectory));
				  String frmFileParamPath = powerdeltaParamFile.getPath();
				  try {
                      List<String> arglist = null;
                  
                      // When true, the command string is split into program and arguments by
                      // parseArgs after each backslash is doubled; when false, the whole string is
                      // the program path, so a path containing spaces stays one argument.
                      if( this.original_code_path == true )
                      {
                        arglist = this.powerflow_support.parseArgs( this.powerDeltaLaunchCommand.replace("\\", "\\\\"));
                      }
                      else
                      {
                        arglist = new ArrayList<String>();
                        arglist.add( this.powerDeltaLaunchCommand );
                      }
                  
                      // The tool flags come after the program, then the output CSV path, then the
                      // input file; extractParametersFromFile reads the CSV written at that path.
                      arglist.add( "-nogui" );
                      arglist.add( "-treeonly" );
                      arglist.add( "-get_design_vars" );
                  
                      arglist.add( frmFileParamPath );

                      arglist.add( frmFile );

                      // This three-slot array is handed to call_command; only slot 1 is read here,
                      // and a non-empty value is recorded as a warning, which alone makes
                      // extract() return a non-empty message.
                      String[] flag = new String[3];
                      powerflow_support.call_command( flag, arglist, "PowerDELTA", modelDirectory,  additional_path_list );
                      // Report warnings returned by call_command
                      if( !flag[1].equals( "" ) ) {
                          errors.add( "Warning: " + flag[1] );
                      }
                  
                      // Parse errors are logged and collected but stop neither the debug dump nor
                      // the later tools.
                      exception = extractParametersFromFile( frmFileParamPath ,"powerdelta" );
                      if( !exception.equals( "" ) ) {
                          localLogError( exception );
                          errors.add( exception );
                      }
                  
				      // to help in debugging, extract columns from file captured by output
				      {
			            // The CSV columns are dumped to the debug log before the finally block
			            // deletes the file.
			            String line = powerflow_support.extractColumnsFromValuesFile( true, frmFileParamPath  );
				        this.localLogDebug("Contents of "+frmFileParamPath+":\n"+line);
				      }
				  } finally {
				      // Clean up temporary parameter file
				      powerdeltaParamFile.delete();
				  }
			  } else {
				  this.localLogError("Cannot process PowerDELTA frm file because PowerDELTA Launch Command is undefined.");
				  errors.add("Cannot process PowerDELTA frm file because PowerDELTA Launch Command is undefined.");
			  }
          }
        } catch( Exception e ) {
            this.localLogError("PowerDELTA: " + e.getMessage());
            errors.add("PowerDELTA: " + e.getMessage());
        }

        // Rows from this tool also go into designSpaceVariables, tagged "powercase", after the
        // rows from the .frm tool.
        try{
          //Extract PowerCASE case file          
		  if (!this.powerCaseDataFile.equals("")){
			  powerCaseFile = this.powerCaseDataFile;
			  if(!powerCaseLaunchCommand.equals("")) //there should be a powercase path in the UI
			  {
				  localLogInfo("Extracting PowerCASE design space variables.");
				  File powercaseParamFile = File.createTempFile("ds_case_", ".csv", new File(modelDirectory));
				  String caseFileParamPath = powercaseParamFile.getPath();
				  try {
                  
                      List<String> arglist = null;
                      if( this.original_code_path == true )
                      {
                        arglist = this.powerflow_support.parseArgs( this.powerCaseLaunchCommand.replace("\\", "\\\\"));
                      }
                      else
                      {
                        arglist = new ArrayList<String>();
                        arglist.add( this.powerCaseLaunchCommand );
                      }
                  
                      // This tool takes its own set of flags, which differ from the .frm tool's,
                      // followed by the output path and the case file.
                      arglist.add( "-no_gui" );
                      arglist.add( "-exit" );
                      arglist.add( "-get_case_vars" );
                      arglist.add( caseFileParamPath );

                      arglist.add( powerCaseFile );
                  
                      String[] flag = new String[3];
                      powerflow_support.call_command(flag, arglist, "PowerCASE", modelDirectory,  additional_path_list );
                      // Report warnings returned by call_command
                      if( !flag[1].equals( "" ) ) {
                          errors.add( "Warning: " + flag[1] );
                      }
                  
                      exception = extractParametersFromFile( caseFileParamPath, "powercase" );
                      if( !exception.equals( "" ) ) {
                          localLogError( exception );
                          errors.add( exception );
                      }
                  
                      // to help in debugging, extract columns from file captured by output
                      {
                      String line = powerflow_support.extractColumnsFromValuesFile( true, caseFileParamPath  );
                      this.localLogDebug("Contents of "+caseFileParamPath+":\n"+line);
                      }
				  } finally {
				      // Clean up temporary parameter file
				      powercaseParamFile.delete();
				  }
			  } else {
				  this.localLogError("Cannot process PowerCASE case file because PowerCASE Launch Command is undefined.");
				  errors.add("Cannot process PowerCASE case file because PowerCASE Launch Command is undefined.");
			  }
          }
        } catch( Exception e ) {
            this.localLogError("PowerCASE: " + e.getMessage());
            errors.add("PowerCASE: " + e.getMessage());
        }

        // This block is the only one that fills responseSpaceVariables; its rows come from the
        // "powerinsight" source, whose lines have 7 columns.
        try{
          //Extract PowerINSIGHT response file
		  if (!this.powerInsightDataFile.equals("")){
			  powerInsightFile = this.powerInsightDataFile;
			  if(!powerInsightLaunchCommand.equals("")) //there should be a powerinsight path in the UI
			  {
				  localLogInfo("Extracting PowerINSIGHT response space variables.");
				  File powerinsightParamFile = File.createTempFile("rs_insight_", ".csv", new File(modelDirectory));
				  String poinFileParamPath = powerinsightParamFile.getPath();
				  try {
                  
                      List<String> arglist = null;
                  
                      if( this.original_code_path == true )
                      {
                        arglist = this.powerflow_support.parseArgs( this.powerInsightLaunchCommand.replace("\\", "\\\\"));
                      }
                      else
                      {
                        arglist = new ArrayList<String>();
                        arglist.add( this.powerInsightLaunchCommand );
                      }

                      // This tool uses double-dash flags, followed by the output CSV path and the
                      // .pins file.
                      arglist.add( "--no_gui" );
                      arglist.add( "--get_default_response_vars" );
                      arglist.add( poinFileParamPath );

                      arglist.add( powerInsightFile );

                      String[] flag = new String[3];
                      powerflow_support.call_command(flag, arglist, "PowerINSIGHT", modelDirectory,  additional_path_list );
                      // Report warnings returned by call_command
                      if( !flag[1].equals( "" ) ) {
                          errors.add( "Warning: " + flag[1] );
                      }
                      exception = extractParametersFromFile( poinFileParamPath, "powerinsight" );
                      if( !exception.equals( "" ) ) {
                          localLogError( exception );
                          errors.add( exception );
                      }
                  
                      // to help in debugging, extract columns from file captured by output
                      {
                      String line = powerflow_support.extractColumnsFromValuesFile( true, poinFileParamPath  );
                      this.localLogDebug("Contents of "+poinFileParamPath+":\n"+line);
                      }
				  } finally {
				      // Clean up temporary parameter file
				      powerinsightParamFile.delete();
				  }
			  } else {
				  this.localLogError("Cannot process PowerINSIGHT pins file because PowerINSIGHT Launch Command is undefined.");
				  errors.add("Cannot process PowerINSIGHT pins file because PowerINSIGHT Launch Command is undefined.");
			  }
          }
        } catch( Exception e ) {
            this.localLogError("PowerINSIGHT: " + e.getMessage());
            errors.add("PowerINSIGHT: " + e.getMessage());
        }

        // Collect all errors into a single message
        if( errors.size() > 0 ) {
            // Example: one tool warning plus one parse error give "Extract Parameters: Warning: …"
            // followed by a line starting "Extract Parameters: Extract Parameters: …", since parse
            // messages already carry that prefix; "" means the run had no errors and no warnings.
            StringBuffer sb = new StringBuffer();
            for( String e : errors ) {
                sb.append( e + "\n" );
            }
            exception = "Extract Parameters: " + sb.toString();
        }
        return exception;
    }
    
    
	/**
	 * Returns the live list rather than a copy; read it after extract(), since the next run
	 * replaces it with a new list.
	 */
	public ArrayList<ArrayList<Object>> getDesignSpaceVariables(){
		return designSpaceVariables;
	}
    
	public ArrayList<ArrayList<Object>> getResponseSpaceVariables(){
		return responseSpaceVariables;
	}
    
}
// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Class PowerFLOWExtraction.
// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
