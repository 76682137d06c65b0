/*
 * Records one project run: its name/value parameter set, run numbers, run directories, step and
 * status. It saves these as a text file in a status directory. The parameters are sorted by name
 * into "name:value" lines and hashed, and the hash in hex goes into the file name. readFile(dir)
 * can then find the history file that belongs to the same parameter set, and writeFile can carry
 * the original run's number and directory forward. Callers must call setParameters before
 * readFile(dir) or writeFile, because both search by that hash. Log output goes through
 * object/Method pairs that callers register; pairs left unset, and any failure inside them, are
 * silently dropped.
 */
package com.norlaria.powerflow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProjectRunStatus {
    /**
     * When true, VIT-prefixed trace messages go to the debug logger.
     */
    private boolean debug = false;
    
    /**
     * Each inner list is a [name, value] pair; only elements 0 and 1 are read.
     */
    private List<List<String>> parameterList        = new ArrayList<List<String>>();
    /**
     * Sorted "name:value\n" text of the parameters; isSame compares exactly this string, and hash
     * digests it.
     */
    private String parametersString                 = new String();
    /**
     * Hash of parametersString; its hex form sits between underscores in status file names.
     */
    private long   hashCode                         = 0;
    /**
     * Name used by writeFile; setFilename rebuilds it from the run number and hash.
     */
    private String filename                         = new String();
    /**
     * -1 means no run number has been set.
     */
    private long currentRunNumber                   = -1;
    private String currentRunDirectory              = new String();
    /**
     * Stays -1 until setCurrentRunNumber, readFile or writeFile fills it; once it is set,
     * setCurrentRunNumber does not change it.
     */
    private long originalRunNumber                  = -1;
    private String originalRunDirectory             = new String();
    private String step                             = "N/A";
    private String status                           = "N/A";
    /**
     * Name of the file that readFile(dir) matched. writeFile deletes that file after writing under
     * a different name, so the record moves to the new run's file.
     */
    private String originalFilename                 = "";
    
    // For logger...
    
    private Object logDebugObject                   = null;
    /**
     * Each logger is an object/Method pair. logMessage invokes the method on its object with the
     * message as the only argument, and skips the pair if either part is null.
     */
    private Method logDebugMethod                   = null;
    private Object logErrorObject                   = null;
    private Method logErrorMethod                   = null;
    private Object logWarningObject                 = null;
    private Method logWarningMethod                 = null;
    private Object logInfoObject                    = null;
    private Method logInfoMethod                    = null;
    
    /**
     * Level codes for logMessage; any value other than 1, 2 or 3 is handled as debug.
     */
    public static final int LOG_DEBUG               = 0;
    public static final int LOG_ERROR               = 1;
    public static final int LOG_WARNING             = 2;
    public static final int LOG_INFO                = 3;
    
    public ProjectRunStatus() 
    {
    }
    
    public void setLogDebug(Object logObject, Method method) 
    {
        this.logDebugObject = logObject;
        this.logDebugMethod = method;
    }
    
    public void setLogError(Object logObject, Method method) 
    {
        this.logErrorObject = logObject;
        this.logErrorMethod = method;
    }
    
    public void setLogWarning(Object logObject, Method method) 
    {
        this.logWarningObject = logObject;
        this.logWarningMethod = method;
    }
    
    public void setLogInfo(Object logObject, Method method) 
    {
        this.logInfoObject = logObject;
        this.logInfoMethod = method;
    }
    
    /**
     * Dispatches by reflection. Every exception, such as a wrong method signature, an inaccessible
     * method or an error thrown by the logger, is swallowed, so logging never interrupts the
     * caller.
     */
    public void logMessage(int level, String message)
    {
        try {
            // A single-element argument array, so each registered Method must take exactly one
            // parameter that accepts a String.
            Object[] args = new Object[1];
	        args[0] = message;
	        if (level == LOG_ERROR)
	        {
		        if (logErrorObject != null && logErrorMethod != null)
		        {
		            logErrorMethod.invoke(logErrorObject, args);
		        }
	        }
	        else if (level == LOG_WARNING)
	        {
		        if (logWarningObject != null && logWarningMethod != null)
		        {
		            logWarningMethod.invoke(logWarningObject, args);
		        }
	        }
	        else if (level == LOG_INFO)
	        {
		        if (logInfoObject != null && logInfoMethod != null)
		        {
		            logInfoMethod.invoke(logInfoObject, args);
		        }
	        }
	        else // --> LOG_DEBUG
	        {
		        if (logDebugObject != null && logDebugMethod != null)
		        {
		            logDebugMethod.invoke(logDebugObject, args);
		        }
	        }
        }
        catch (Exception e) 
        {
        }
    }

    public void logDebug(String message)
    {
        logMessage(LOG_DEBUG, message);
    }

    public void logError(String message)
    {
        logMessage(LOG_ERROR, message);
    }

    public void logWarning(String message)
    {
        logMessage(LOG_WARNING, message);
    }

    public void logInfo(String message)
    {
        logMessage(LOG_INFO, message);
    }

    
    public void debugDump() 
    {
        logDebug(debugDumpString()); 
    }
    
    public String debugDumpString() 
    {
        // Only the sorted parameter text is dumped, not parameterList itself.
        StringBuffer buf = new StringBuffer();
        buf.append("Current Object:\n");
        buf.append("parametersString:\n"+parametersString+"\n");
        buf.append("hashCode: "+hashCode+"\n");
        buf.append("filename: "+filename+"\n");
        buf.append("originalFilename: "+originalFilename+"\n");
        buf.append("currentRunNumber: "+currentRunNumber+"\n");
        buf.append("currentRunDirectory: "+currentRunDirectory+"\n");        
        buf.append("originalRunNumber: "+originalRunNumber+"\n");
        buf.append("originalRunDirectory: "+originalRunDirectory+"\n");        
        buf.append("step: "+step+"\n");        
        buf.append("status: "+status+"\n");
        return buf.toString();
    }
    
    
    
    // Line breaks are ignored so the hash does not depend on them.
    public static long hash(String string) {
        // Polynomial hash that multiplies by 31 and adds each character, starting from a fixed
        // seed; overflow wraps silently in long arithmetic. Example: "A" (65) gives
        // 31*1125899906842597 + 65 = 34902897112120572.
        long h = 1125899906842597L;
        int len = string.length();

        for (int i = 0; i < len; i++) {
            if (string.charAt(i) == '\r' || string.charAt(i) == '\n') continue;
            h = 31*h + string.charAt(i);
        }
        return h;
    }

    
    
    
    private String parametersToSortedString(List<List<String>> parameters) {
        // Sorts the caller's list in place, so the caller sees it reordered. Names are compared
        // case-insensitively, and values are ignored; Collections.sort is stable, so pairs whose
        // names tie keep their input order.
        Collections.sort(parameters, new Comparator<List<String>>(){
            public int compare(List<String> firstList, List<String> secondList) {
                // first is the variable
                return (firstList.get(0).toLowerCase()).compareTo(secondList.get(0).toLowerCase());
            }
        });
        StringBuffer buf = new StringBuffer();
        for (List<String> assignment : parameters) {
            // Example: [["x","0.0"],["everything","42.0"]] becomes "everything:42.0\nx:0.0\n".
            buf.append(assignment.get(0)+":"+assignment.get(1)+"\n");
        }
        return buf.toString();
    }
    
    private void setFilename(List<List<String>> parameters2, long currentRunNumber2) {
        // The name is built from the fields currentRunNumber and hashCode, with the run number
        // padded to three digits. Example: run 3 gives "Run003_<hex>_.txt", and -1 gives
        // "Run-01_<hex>_.txt". toHexString treats the hash as unsigned, so a negative hash yields
        // 16 hex digits.
        filename =  new String( "Run"+String.format("%03d", currentRunNumber) + "_" + Long.toHexString(hashCode) + "_.txt" );
    }

    public String getFilename() {
        return filename;
    }

    
    /**
     * Keeps a reference to the given list, which is sorted in place. It then recomputes the text,
     * the hash and the file name in that order, because each depends on the one before.
     */
    public void setParameters(List<List<String>> parameters) {
        parameterList = parameters;
        parametersString = parametersToSortedString(parameterList);
        hashCode = hash(parametersString);
        setFilename(parameterList, currentRunNumber);
        if ( debug ) logDebug("VIT: "+debugDumpString());
    }
    
    public String getParametersString() {
        return parametersString;
    }
    
    public void setCurrentRunNumber(long number) {
        currentRunNumber = number;
        setFilename(parameterList, currentRunNumber);
        // Only the first run number set, read or inherited becomes the original.
        if (originalRunNumber == -1) {
            originalRunNumber = currentRunNumber;
        }
    }
    
    /**
     * Writes this record into the status directory, creating the directory if it does not exist.
     * It first looks for existing files with the same hash. Exactly one file with identical
     * parameters passes on its original run data; more than one aborts the write. A target name
     * held by different parameters gets a collision suffix. After writing, the file previously
     * matched by readFile(dir) is deleted if its name differs.
     */
    public void writeFile(String projectRunStatusDir) throws Exception{
        
        if (debug) logDebug("VIT: ProjectRunStatus: writeFile: " + projectRunStatusDir);
        
        // First make sure the directory exists.
        new File(projectRunStatusDir).mkdirs();
        
        // get a list of files in the directory, and find if there are any rows that must match the current file.
        String[] files = new File(projectRunStatusDir).list();
        // find similarly named files:
        List<String> similarFiles = new ArrayList<String>();
        List<String> exactlySimilarFiles = new ArrayList<String>();

        int isSameCount = 0;
        // Any name containing "_<hex>_" is a candidate. Each one is read into a fresh instance and
        // compared by its full parameter text, because different parameter sets can share a hash.
        for (String file : files) {
            if (debug) logDebug("VIT: ProjectRunStatus: writeFile: comparing file: "+ file);
            if (file.contains("_"+Long.toHexString(hashCode)+"_")) {
                ProjectRunStatus compareStatus = new ProjectRunStatus();
                compareStatus.readFile(projectRunStatusDir, file);
                boolean isSame = isSame(compareStatus);
                if (isSame) {
                    exactlySimilarFiles.add(file);
                    isSameCount += 1;
                }
                similarFiles.add(file);
            }
        }
        
        // More than one file with identical parameters is ambiguous, so the write aborts before
        // anything is written.
        if (isSameCount > 1) {
            throw new Exception("Multiple history files found with same parameters in directory: "+projectRunStatusDir+": "+similarFiles.toString());
        }
        else if (isSameCount == 1) {
            ProjectRunStatus compareStatus = new ProjectRunStatus();
            compareStatus.readFile(projectRunStatusDir, exactlySimilarFiles.get(0));
            originalRunNumber = compareStatus.getOriginalRunNumber();
            originalRunDirectory = compareStatus.getOriginalRunDirectory();
        }
        
        // if the filename exists, add a unique collision suffix to it.
        if (debug) logDebug("VIT: ProjectRunStatus: writeFile: Did we find "+filename+"? " + similarFiles.contains(filename));
        // similarFiles holds only hash-matching names, so this tests whether the target name is
        // already taken. The loop uses the first free name, or overwrites a file with the same
        // parameters. Otherwise it tries RunNNN_<hex>_collision1.txt, then collision2 and so on;
        // these names still contain "_<hex>_", so readFile(dir) can find them.
        if (similarFiles.contains(filename)) {
            int collision = 0;
            String tmpFilename = filename;
            ProjectRunStatus tmpStatus = new ProjectRunStatus();

            while (true) {
                filename = tmpFilename;
                if (debug) logDebug("VIT: ProjectRunStatus: writeFile: Can we find "+tmpFilename+"? " + (new File( projectRunStatusDir + File.separator + tmpFilename )).exists());
                if (!(new File( projectRunStatusDir + File.separator + tmpFilename )).exists()) {
                    // file doesn't exist yet, so same as first run
                    if (debug) logDebug("VIT: ProjectRunStatus: writeFile: new file.");
                    break;
                }
                else {
                    tmpStatus.readFile(projectRunStatusDir, tmpFilename);
                    // if same as current's parameterList, than break.
                    // otherwise, add more to the filename
                    if (isSame(tmpStatus)) {
                        if (debug) logDebug("VIT: ProjectRunStatus: writeFile: isSame()? yes.");
                        break;
                    }
                    else {
                        if (debug) logDebug("VIT: ProjectRunStatus: writeFile: isSame()? no.");
                        collision += 1;
                        tmpFilename =  new String( "Run"+String.format("%03d", currentRunNumber) + "_" + Long.toHexString(hashCode) + "_collision" + ((Integer) collision).toString()  + ".txt" );
                    }
                }
            }
        }
        
        if (debug) logDebug("VIT: ProjectRunStatus: Creating filepath: " + projectRunStatusDir + " " + filename);

        // write file.
        String filePath = new String(projectRunStatusDir + File.separator + filename);
        logInfo("Writing (" + step + " " + status + ") to project run status file: " + filePath);
        // Creates or truncates the file. The format is the parameter lines followed by four
        // key=value lines; the current run directory and number are not written.
        PrintWriter writer = new PrintWriter(filePath, "UTF-8");
        writer.print(parametersString);
        writer.println("OriginalRunDirectory="+originalRunDirectory);
        writer.println("OriginalRunNumber="+originalRunNumber);
        writer.println("Step="+step);
        writer.println("Status="+status);

        writer.close();
        
        if ( debug ) logDebug("VIT: ProjectRunStatus: Testing: original current: '" + originalFilename + "' '" + filename+"'");
        // write succeeded. Delete the original file if its name differs from the one just written.
        if ( !originalFilename.equals("") && !originalFilename.equals(filename) ) {
            // This is reached only after the write completed. originalFilename is set only by
            // readFile(dir).
            String originalFilenamePath = new String(projectRunStatusDir + File.separator + originalFilename);
            if ( debug ) logDebug("VIT: ProjectRunStatus: Deleting original: " + originalFilenamePath);
            File originalFile = new File(originalFilenamePath);
            if ( originalFile.exists() ) {
                if ( !originalFile.delete() ) {
                    logWarning("Cannot delete file, because file is in use by another app: " + originalFilenamePath);
                }
            }
        }

        
    }

    /**
     * Reads a status file into this object. A line containing '=' must hold exactly one '='; known
     * keys set fields and unknown keys are ignored. A line with ':' but no '=' must hold exactly
     * one ':' and becomes a parameter. All other lines are skipped.
     */
    public void readFile(String projectRunStatusDir, String projectRunStatusFileName) throws Exception {
        if (debug) logDebug("VIT: ProjectRunStatus: readFile 2: " + projectRunStatusDir + " " + projectRunStatusFileName);
        
        String file = projectRunStatusDir + File.separator + projectRunStatusFileName;
        
        List<List<String>> readParameterList = new ArrayList<List<String>>();
        String readParameterString = null;
        logInfo("Reading from project run status file: " + file);
        
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
        } catch (Exception e) {
            throw(e);
        }

        try {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("=")) {
                    // A limit of -1 keeps trailing empty parts, so "Step=" yields two parts and is
                    // accepted, while "a=b=" yields three and is rejected.
                    String[] data = line.split("=", -1);
                    if (data.length != 2) {
                        throw(new Exception("Run Status File formatted improperly: "+file));
                    }
                    if (data[0].equals("OriginalRunDirectory")) {
                        originalRunDirectory = data[1];
                    }
                    else if (data[0].equals("OriginalRunNumber")) {
                        // Integer.parseInt throws NumberFormatException for a non-integer or a
                        // value outside int range; it propagates to the caller even though the
                        // field is a long.
                        originalRunNumber = Integer.parseInt(data[1]);
                    }
                    else if (data[0].equals("CurrentRunDirectory")) {
                        currentRunDirectory = data[1];
                    }
                    else if (data[0].equals("CurrentRunNumber")) {
                        currentRunNumber = Integer.parseInt(data[1]);
                    }
                    else if (data[0].equals("Step")) {
                        // Step and status are stored in upper case, so "done" is read back as
                        // "DONE".
                        step = data[1].toUpperCase();
                    }
                    else if (data[0].equals("Status")) {
                        status = data[1].toUpperCase();
                    }
                    if (debug) {
                        logDebug("VIT: ProjectRunStatus: parse =: " + data[0] + " " + data[1]);
                    }
                    
                }
                else if (line.contains(":")) {
                    // Without a limit, trailing empty parts are dropped: "x:" gives one part and
                    // "x:1:2" gives three, and both are rejected.
                    String[] data = line.split(":");
                    if (data.length != 2) {
                        throw(new Exception("Run Status File formatted improperly: "+file));
                    }
                    readParameterList.add(new ArrayList<String>(Arrays.asList(data[0], data[1])));
                    if (debug) {
                        logDebug("VIT: ProjectRunStatus: parse :: " + data[0] + " " + data[1]);
                    }
                }
                
                if (debug) {
                    logDebug("VIT: ProjectRunStatus: processed: " + line);
                }
            }
            // Replaces the parameters with those read, and recomputes the text, the hash and the
            // file name. The name comes from currentRunNumber, not from the name of the file that
            // was read.
            setParameters(readParameterList);
            if (debug) {
                logDebug("VIT: ProjectRunStatus: finished reading: " + debugDumpString());
            }
        }
        catch (Exception e) {
            throw(e);
        }
        finally {
            br.close();
        }
    }
        
        
    /**
     * Finds the one history file whose hash and parameter text match this object and loads it. It
     * throws when the directory is absent, when only mismatching hash files exist, when several
     * files match, or when nothing matches. setParameters must come first.
     */
    public void readFile(String projectRunStatusDir) throws Exception {
        if (debug) logDebug("VIT: ProjectRunStatus: readFile 1: " + projectRunStatusDir);
        
        File prsDir = new File(projectRunStatusDir);
        if (!prsDir.exists()) {
            throw(new Exception("No Project Run Status directory."));
        }
        String[] files = prsDir.list();
        List<String> foundFileList = new ArrayList<String>();
        
        int foundCount = 0;
        int missedCount = 0;
        String missedFileName = "";
        
        // check every file whose name carries this hash.
        for (String fileName : files) {
            if (debug) logDebug("VIT: ProjectRunStatus: Checking : " + fileName + " for " + "_" + Long.toHexString(hashCode) + "_");
            // Only names containing "_<hex>_" are read; other files in the directory are never
            // opened.
            if (fileName.contains("_" + Long.toHexString(hashCode) + "_")) {
                if (debug) logDebug("VIT:   ProjectRunStatus: Found hash.");
                ProjectRunStatus tmpPHS = new ProjectRunStatus();
                tmpPHS.readFile(projectRunStatusDir, fileName);
                if (isSame(tmpPHS)) {
                    if (debug) logDebug("VIT:     ProjectRunStatus: Found match.");
                    foundFileList.add(fileName);
                    foundCount += 1;
                }
                else {
                    missedCount += 1;
                    missedFileName = fileName;
                }
            }
        }
        // A hash hit with different parameters is an error only when no file matched.
        if (missedCount > 0 && foundCount == 0) {
            throw(new Exception("Run Status File contains incorrect parameters: "+projectRunStatusDir+File.separator+missedFileName));
        }
        if (debug) logDebug("VIT: ProjectRunStatus: foundCount: " + foundCount);
        if (foundCount > 1) {
            if (debug) logDebug("VIT: ProjectRunStatus: Multiple history files found with same parameters in directory: "+projectRunStatusDir+": "+foundFileList.toString());
            Collections.sort(foundFileList);
            // The list is sorted so the message names the files in a stable order.
            throw(new Exception("Multiple history files found with same parameters in directory: "+projectRunStatusDir+": "+foundFileList.toString()));
        }
        else if (foundCount == 1) {
            String foundFileName = foundFileList.get(0);
            // Loads the match into this object, replacing its parameters with equal text and
            // filling the run data that the file contains.
            readFile(projectRunStatusDir, foundFileName);
            if ( debug ) logDebug("VIT: ProjectRunStatus: originalFilename compared to fileString: '" + originalFilename + "' '"+foundFileName+"'");
            // Set only once, so later reads do not change which file writeFile deletes.
            if ( originalFilename.equals("") ) {
                originalFilename = foundFileName;
            }
        }
        else {
            if (debug) logDebug("VIT: ProjectRunStatus: History file not found in directory: "+projectRunStatusDir);
            throw(new Exception("History file not found in directory: "+projectRunStatusDir));
        }
    }
        
    public boolean isSame(ProjectRunStatus phs) {
        if (debug) logDebug("VIT: ProjectRunStatus: isSame:\n:"+parametersString+":\n:"+phs.getParametersString()+":");
        // An exact comparison, so differences in case or spacing make records differ even though
        // the sort ignores case; "X:0.0" does not match "x:0.0".
        if (parametersString.equals(phs.getParametersString())) {
            if (debug) logDebug("VIT: ProjectRunStatus: isSame: true");
            return true;
        }
        else {
            if (debug) logDebug("VIT: ProjectRunStatus: isSame: false");
            return false;
        }
    }
    
    public void setOriginalRunNumber(long number) {
        originalRunNumber = number;
    }
    
    public void setOriginalRunDirectory(String dir) {
        originalRunDirectory = dir;
    }

    public long getOriginalRunNumber() {
        return originalRunNumber;
    }
    
    public String getOriginalRunDirectory() {
        return originalRunDirectory;
    }

    public void setCurrentRunDirectory(String dir) {
        currentRunDirectory = dir;
        // The first non-empty directory set also becomes the original, unless one was already read
        // or set.
        if ( originalRunDirectory.equals("") ) {
            originalRunDirectory = currentRunDirectory;
        }
    }
    
    public String getCurrentRunDirectory() {
        return currentRunDirectory;
    }

    
    public void setStepStatus(String step, String status) {
        this.step = step;
        this.status = status;
    }
    
    public String[] getStepStatus() {
        // Returns a new array on each call: [0] is the step and [1] is the status, both "N/A"
        // until set.
        return new String[] { step, status };
    }
    
    
    
    // *******************************************************************
    // Test Program
    // *******************************************************************
    public static void main(String[] args) {
        // Demonstration, described for an empty directory. ph1 writes run 3 under the temp
        // directory, and ph2 finds that file with the same parameters. ph3 has an extra parameter,
        // so its hash differs and it fails with "History file not found". ph4 gives the same pairs
        // in another order, matches the run 3 file, rewrites it as run 20 with original run 3, and
        // deletes the run 3 file.
        List<List<String>> parameters    = new ArrayList<List<String>>();
        List<List<String>> parameters2   = null;
        
        String projectRunStatusDir       = System.getProperty("java.io.tmpdir") + File.separator + "project_directory";
        
        parameters2 = new ArrayList<List<String>>(Arrays.asList(  new ArrayList<String>(Arrays.asList("x", "0.0")),
                                                                 new ArrayList<String>(Arrays.asList("everything", "42.0"))));
        // This list is sorted in place by ph1.setParameters; it is then extended for ph3 while ph1
        // still refers to it.
        parameters.add(new ArrayList<String>(Arrays.asList("x", "0.0")));
        parameters.add(new ArrayList<String>(Arrays.asList("everything", "42.0")));
        
        Class[] paramTypes = new Class[1];
        paramTypes[0] = String.class;
        Method method = null;
        try {
            // Looks up PrintStream.println(String), so both registered loggers print to standard
            // output.
            method = System.out.getClass().getMethod("println", paramTypes);
        } catch (Exception e) {
            System.out.println("Can't set up println as debug method.");
        }        
        ProjectRunStatus ph1 = new ProjectRunStatus();
        ph1.setLogDebug(System.out, method);
        // Error and warning loggers are left unset, so those messages are dropped.
        ph1.setLogInfo(System.out, method);
        ph1.setParameters(parameters);
        ph1.logDebug("==== Dumping ph1:\n"+ph1.debugDumpString());
        ph1.setCurrentRunNumber(3);
        ph1.logDebug("==== Dumping ph1 run 3:\n"+ph1.debugDumpString());
        
        try {
            ph1.writeFile(projectRunStatusDir);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        ProjectRunStatus ph2 = new ProjectRunStatus();
        ph2.setParameters(parameters);
        
        try {ph2.readFile(projectRunStatusDir);}catch(Exception e){e.printStackTrace();}
        
        ph1.logDebug("==== Dumping ph2:\n"+ph2.debugDumpString());
        
        ProjectRunStatus ph3 = new ProjectRunStatus();
        parameters.add(new ArrayList<String>(Arrays.asList("hd", "1080.0")));
        ph3.setParameters(parameters);
        try {ph3.readFile(projectRunStatusDir);}catch(Exception e){e.printStackTrace();}
        ph1.logDebug("==== Dumping ph3:\n"+ph3.debugDumpString());
        
        ProjectRunStatus ph4 = new ProjectRunStatus();
        ph4.setParameters(parameters2);
        try {
            ph4.readFile(projectRunStatusDir);
            // Set after readFile, so originalRunNumber keeps the value 3 read from the file, while
            // the file name changes to Run020.
            ph4.setCurrentRunNumber(20);
            ph4.writeFile(projectRunStatusDir);
        }
        catch(Exception e) {e.printStackTrace();}
        ph1.logDebug("==== Dumping ph4:\n"+ph4.debugDumpString());
    }
}
