/*
 * Fills a Word template ("placemarker") document with values from the job context, runs configured
 * Word macros on it, saves it and can copy it to an output file. initialize starts one shared
 * WordApplication and registers this component for runtime messages. Each execute call then opens
 * the template or reuses it from loadedDocs, maps bookmarks, runs macros, saves, copies and
 * applies the document's close option. Documents marked close-after-job are kept in
 * closeDocsAfterJob until a job-ended message arrives in runtimeMessageReceived. restartWord and
 * quitWord both empty the two document caches, so later work items reopen their templates.
 */
package com.elranex.component.word;

import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.common.mstools.utils.MSOfficeUtil;
import com.elranex.common.mstools.utils.Macro;
import com.elranex.common.mstools.word.WordApplication;
import com.elranex.common.mstools.word.WordDocument;
import com.elranex.component.word.utils.Argument;
import com.elranex.component.word.utils.MappingInfo;
import com.elranex.component.word.utils.WordDocUtil;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.pse.SysFiper;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.RuntimeMessage;
import com.elranex.sdk.runtime.RuntimeMessageJobEnded;
import com.elranex.sdk.runtime.RuntimeMessageListener;
import com.elranex.sdk.runtime.StationEnv;
import com.elranex.sdk.runtime.SysRuntime;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class WordExecutor extends AbstractComponent implements
	RuntimeMessageListener {

	/**
	 * Source class passed to every IString message built here.
	 */
	private final static transient Class CLASS = WordExecutor.class;

	/**
	 * Set at the start of execute so helpers can write to the job log; helpers check it for null
	 * before logging.
	 */
	private RuntimeEnv runEnv;

	private WordApplication word;
	/**
	 * Document handled by the current execute call; mapFIPERToWord works on this field rather than
	 * a parameter, so it must be assigned first.
	 */
	private WordDocument loadedDoc;
	/**
	 * Open documents keyed by job id + component id + template file name, so later work items of
	 * the same job and component reuse one open document.
	 */
	private HashMap loadedDocs = new HashMap();
	/**
	 * Job id mapped to an ArrayList of documents to close when that job's end message arrives.
	 */
	private HashMap closeDocsAfterJob = new HashMap();
	private int debugLogLevel = 0;
	/**
	 * When false, Word is quit as soon as the last cached document closes, whatever the station
	 * type.
	 */
	private boolean keepProcess = true;
	/**
	 * Station type; a value of 0 also makes Word quit once no cached documents remain.
	 */
	private int environmentType;

	public WordExecutor() throws RtException {

	}

	public void initialize(StationEnv stationEnv) throws RtException {

		// Get environmentType
		this.environmentType = stationEnv.getStationType();
		
		//Get optional JVM parameters
		String kp = "true";
		// Both settings are read in one try. new Boolean gives true only for "true" in any case,
		// so "yes" yields false. A non-numeric log level throws NumberFormatException, which is
		// logged and leaves debugLogLevel at 0 while keepProcess keeps its parsed value.
		try {
			kp = SysFiper.getFiperConfig().getProperty("fiper.comp.word.keepProcess", "true");
			keepProcess = (new Boolean(kp)).booleanValue();
			
			String lvl = Integer.toString(0);
			lvl = SysFiper.getFiperConfig().getProperty("fiper.comp.word.logLevel", lvl);
			debugLogLevel = Integer.parseInt(lvl);
		}
		catch (Exception e) {
			IString iString = new IString(CLASS, 4128, "Error processing optional Word JVM parameters");
			SysLog.log(3, e, iString);
		}

		
		super.initialize(stationEnv);

		// Registration is what lets runtimeMessageReceived close documents whose close option is
		// close-after-job.
		stationEnv.addRuntimeMessageListener(this);

		try {
			// Word is started once per station; a failure here is rethrown so station
			// initialization fails.
			word = new WordApplication(true);
			stationEnv.getStationLog().logDebug(new IString(CLASS, 63247, "Word initialization completed."));
		} catch (Exception e) {
			IString mess = new IString(
					CLASS,
					43597,
					"The Microsoft Word application could not be invoked.  Please ensure that it is properly installed.");
			throw new RtException(e, mess);
		}
	}

	public void execute(RuntimeEnv runEnv) throws RtException {

		this.runEnv = runEnv;

		//Check the open documents before proceeding on with job
		checkOpenDocuments();
		
		AggregateVariable bookmarkGroup;
		AggregateVariable macroGroup;
		ScalarVariable wordDocument;
		ScalarVariable makeVisible;

		// All four properties are required; any missing one aborts the work item.
		try {
			wordDocument = runEnv.getScalarPropertyByTag("wordDoc");
			bookmarkGroup = runEnv.getAggregatePropertyByTag("bookmarkMapping");
			makeVisible = runEnv.getScalarPropertyByTag("visible");			
			macroGroup = runEnv.getAggregatePropertyByTag("macros");
			
		} catch (VariableException e) {
			throw new RtException(e, new IString(CLASS, 21541,
					"Required property is missing."));
		}
		
		MappingInfo mappingInfo = new MappingInfo();
		try {

			mappingInfo.setFileName(wordDocument.getValueObj().getAsString());
			
			Collection bookmarks = bookmarkGroup.getValueList();
			ArrayVariable aVar = null;
			// Each bookmark row is an array whose element 1 becomes the map key (the bookmark) and
			// element 0 the value (the parameter path looked up in mapFIPERToWord).
			for (Iterator i = bookmarks.iterator(); i.hasNext();) {
				aVar = (ArrayVariable) i.next();
				mappingInfo.addBookMarkMap(aVar.getValueObj(1).getAsString(),
						aVar.getValueObj(0).getAsString());
			}
		} catch (VariableException e) {
			throw new RtException(e, new IString(CLASS, 58668,
					"Unable to get mapping information from Properties."));
		}

		ArrayList macros = new ArrayList();
		try {

			List members = macroGroup.getMemberList();
			Variable member = null;
			for (Iterator i = members.iterator(); i.hasNext();) {
				member = (Variable) i.next();
				
				// structure 2 is an array
				if (member.getStructure() == 2) {
					ArrayVariable av = (ArrayVariable) member;
					// Macro row layout: element 0 name, 1 text, 2 type, 3 argument string.
					String mName = av.getValueObj(0).getAsString();
					String mText = av.getValueObj(1).getAsString();
					int mType = (int) av.getValueObj(2).getAsInt();
					String mArgs = av.getValueObj(3).getAsString();

					ArrayList mArgArray = new ArrayList();
					if (mArgs.length() > 0) {
						// Arguments are separated by ";NEXTARG;" and each is name=value.
						// "a=1;NEXTARG;b" gives a/"1" and b/"". "x=1=2" splits into three parts,
						// so its value becomes "".
						String mArgs_split[] = mArgs.split(";NEXTARG;");

						for (int j = 0; j < mArgs_split.length; j++) {
							Argument arg;
							String nameAndValue[] = mArgs_split[j].split("=");
							String value = "";
							if (nameAndValue.length == 2)
								value = nameAndValue[1];

							arg = new Argument(nameAndValue[0], value, false);
							mArgArray.add(arg);
						}
					}

					av.getValueObj(4).getAsString();
					Macro m = new Macro(mType, mText, mName, null);

					m.setArguments(mArgArray);
					macros.add(m);
				}
			}
		} catch (VariableException e) {
			throw new RtException(e, new IString(CLASS, 94905,
					"Unable to get macro information from Properties."));
		}
		
		String placeMarkerFullPath = null;
		String localFileName = null;
		
		String fileName = mappingInfo.getFileName();
		// An empty name, or "0.0", means no document is configured; the work item ends with only a
		// warning.
		if (fileName.length() == 0 || fileName.equals("0.0")) {
			runEnv.getJobLog().logWarn(new IString(CLASS, 27162, "Word: No Word document is specified - no document will be generated."));
			return;
		}
		else {						
			//Get valid filename from wordDoc parameter
			String validFileName = WordDocUtil.getFileParameterName(fileName);
			
			File localFile = null;
			FileValueType fv;
			try {
				// The file parameter's local file is the template itself; Word edits it in place
				// and its path is kept as placeMarkerFullPath.
				fv = (FileValueType) runEnv.getContext().getScalar(validFileName).getValueObj();
				localFile = fv.getLocalFile();
				
				mappingInfo.setFileFullPath(localFile.getAbsolutePath());
				
				placeMarkerFullPath = mappingInfo.getFileFullPath();
				
				fileName = mappingInfo.getFileName();
				String tag = null;
				ScalarVariable sv = null;
				
				// The output file is looked up under the file parameter name plus " Output"
				// ("Report" gives "Report Output"), first as a parameter, then as any context
				// entry.
				tag = validFileName + " Output";

				//Get output file from parameter
				if (runEnv.getContext().hasParameterByTag(tag))
					sv = (ScalarVariable) runEnv.getContext().getParameterByTag(tag);
				else if (runEnv.getContext().has(tag)){
					sv = runEnv.getContext().getScalar(tag);
				}

				//We have an output file so copy placemarker to
				//output file at end of component
				if (sv != null) {

					//Get output file
					fv = (FileValueType) sv.getValueObj();
					localFileName = fv.getLocalFileName();

					//Add .doc extension if missing from output file
					int extIdx = localFileName.lastIndexOf('.');
					String origFileExt = null;
					if (extIdx > -1)
						origFileExt = localFileName.substring(extIdx);
					
					if (origFileExt == null || !MSOfficeUtil.isWordExtension(origFileExt)) {
						fv.setLocalFileName(localFileName + ".doc");
						localFileName += ".doc";
					}
					// the local name is relative to the run folder, not to the process's folder
					localFileName = fv.getLocalFile().getAbsolutePath();
					
					//verify valid name is returned, otherwise default the file name.
					if (localFileName == null) {
						// Falls back to WordOutput.doc in the runtime local directory.
						File lDir = SysRuntime.getRuntimeLocalDir();							
						localFileName = new File(lDir, "WordOutput.doc").getAbsolutePath();
					}
					
				}
				
				//no output doc defined, so use the save location option if it is set
				else {
					// Without an output parameter, the optional "save location" option gives the
					// copy destination; if it is absent, localFileName stays null and no copy is
					// made.
					localFileName = null;						
					AggregateVariable docOptions = runEnv.getAggregatePropertyByTag("document options");
					
					if (docOptions.hasMember("save location")) {
						localFileName = docOptions.getScalarMember("save location").getValueObj().getAsString();
					}
				}
			} catch (VariableException e) {
				throw new RtException(e, new IString(CLASS, 11825,
						"Unable to read Word document from parameter {0}", validFileName));
			}

			//restart word if it is not running
			if (word == null) {
				// restartWord clears both document caches, so every template is reopened after a
				// restart.
				restartWord();
			} else if (!word.isRunning()) {
				restartWord();
			}

			try {
				// Attempt to load the Placemarker document

				String key = runEnv.getJobId() + runEnv.getComponentId()
						+ fileName;
				// First visit for this key opens the template and reads the close option; the
				// option stays at the document's default when "close option" is not set.
				if (!loadedDocs.containsKey(key)) {
					loadedDoc = new WordDocument(new File(
							placeMarkerFullPath), key, word);
					loadedDocs.put(key, loadedDoc);

					// get Close option setting
					AggregateVariable docOptions = runEnv.getAggregatePropertyByTag("document options");
					ScalarVariable var = null;
					int closeOpt = 0;
					if (docOptions.hasMember("close option")) {
						var = docOptions.getScalarMember("close option");
						closeOpt = (int) var.getValueObj().getAsInt();
						loadedDoc.setCloseOption(closeOpt);
					}
				}
					
				// Get Word document from HashMap
				loadedDoc = getLoadedDocument(key);
								
				// map the runtime values into the placemarker
				// document
				mapFIPERToWord(mappingInfo, runEnv);

				// Macros run in the order their members appear in the "macros" property.
				Iterator macroIt = macros.iterator();
				Macro currentMacro;
				while (macroIt.hasNext()) {
					currentMacro = (Macro) macroIt.next();
					executeMacro(currentMacro);
				}

				word.setVisible(new Boolean(makeVisible.getValueObj()
						.getAsBoolean()));

				// Save changes to Word document
				loadedDoc.saveDocToDisk();
				
				//Update the bookmarks
				loadedDoc.updateBookmarks();

				// copy the document to the output location
				if (localFileName != null) {
					// Try-with-resources closes both streams; any failure in opening or copying
					// becomes one "Failed to save" error.
					try (InputStream wordin = new FileInputStream(
								placeMarkerFullPath);
						OutputStream wordout = new FileOutputStream(
								localFileName)) {
						IOUtil.copyStream(wordin, wordout);
					} catch (Exception e) {
						throw new RtException(e, new IString(
								CLASS, 64621,
								"Failed to save the Word Document."));
					}
				}
						
				// Close after work item closes now. Close after job records the document once per
				// job. Any other option leaves it cached for the next work item with the same key.
				int co = loadedDoc.getCloseOption();
				if (co == WordDocUtil.CLOSE_AFTER_WORKITEM) {
					closeDocument(loadedDoc);
				}
				else if (co == WordDocUtil.CLOSE_AFTER_JOB) {
					if (!(closeDocsAfterJob.containsKey(runEnv.getJobId())))
						closeDocsAfterJob.put(runEnv.getJobId(), new ArrayList());
					ArrayList docs = (ArrayList) closeDocsAfterJob.get(runEnv.getJobId());
					if (!docs.contains(loadedDoc))
						docs.add(loadedDoc);
				}
				
			} catch (RtException e) {
				// RtExceptions already carry a specific message, so they pass through unwrapped.
				throw e;
			} catch (Exception e) {
				throw new RtException(e, new IString(CLASS, 26724,
						"Word execution failed."));
			}
		}

		this.runEnv = null;
	}

	public void destroy(StationEnv env) throws RtException {
		// Forced unload closes every cached document whatever its close option, then quits Word
		// before the listener is removed.
		quitWord(true);
		
		env.removeRuntimeMessageListener(this);
	}

	/**
	 * Returns null when the key is not cached.
	 */
	private WordDocument getLoadedDocument(String name) {
		WordDocument doc = null;

		doc = (WordDocument) loadedDocs.get(name);

		return doc;
	}
	
	private void closeDocument(WordDocument loadedDoc) throws RtException {
		closeDocument(loadedDoc, false);
	}

	private void closeDocument(WordDocument loadedDoc, boolean fromCheck) throws RtException {
		
		// Hides Word first when this is the last cached document and Word has exactly one document
		// open; a failure only logs a warning.
		if (loadedDocs.size() == 1) {
			try {
				if (word.getDocumentCount() == 1)
					word.setVisible(new Boolean(false));
			} catch (Exception e) {
				IString mess = new IString(CLASS, 57838,
						"Error attempting to set Word visibility - proceeding with current visibility");
				SysLog.logWarn(mess);
				if (runEnv != null)
					runEnv.getJobLog().logWarn(mess);
			}
		}
		String str = null;
		if (loadedDoc != null) {
			// A non-null result is treated as the reason the close failed and is logged below.
			str = loadedDoc.closeDocument(false);
		}
		// Calls from checkOpenDocuments pass fromCheck, which suppresses this warning for
		// documents that are already inactive.
		if ((loadedDoc == null || str != null) && !fromCheck) {
			if (runEnv != null) {
				IString mess = new IString(CLASS, 9909, "Cannot close document for {0} - {1}", new Object[]{runEnv.getComponentPath(), str});
				SysLog.logWarn(mess);
				runEnv.getJobLog().logWarn(mess);
			}
		}

		// The entry is removed even when the close reported a problem, so the cache never keeps a
		// document after a close attempt.
		if (loadedDoc != null)
			loadedDocs.remove(loadedDoc.getKey());

		//quit Word once no documents remain if the station type is 0 or keepProcess is off
		if (loadedDocs.size() == 0) 
			if (environmentType == 0 || !keepProcess)
				quitWord(false);
	}

	/**
	 * Errors from quitting the old instance are ignored. The caches are cleared because cached
	 * documents were opened through the previous WordApplication.
	 */
	private synchronized void restartWord() throws RtException {

		try {
			word.quit();
		} catch (Exception qe) {
		}

		try {
			word.releaseWord();
			SysLog.logInfo(new IString(CLASS, 44494,
					"Word application was closed.  Re-starting Word..."));
			word = new WordApplication(true);
			if (!word.isRunning()) {
				throw new RtException(new IString(CLASS, 23454,
						"Failed to re-initialize Word ActiveX interface."));
			}

			loadedDocs.clear();
			closeDocsAfterJob.clear();
		} catch (Exception ie) {
			throw new RtException(ie, new IString(CLASS, 23454,
					"Failed to re-initialize Word ActiveX interface."));
		}
	}

	private synchronized void quitWord(boolean forceUnload) throws RtException {

		try {
			if (word != null) {
				WordDocument wd;

				// iterate over a copy, closeDocument removes entries from loadedDocs
				Iterator it = new ArrayList(loadedDocs.values()).iterator();
				while (it.hasNext()) {
					wd = (WordDocument) it.next();
					
					// Without forceUnload, documents whose close option is CLOSE_NEVER are not
					// closed, but the caches are cleared below either way.
					if (forceUnload)
						closeDocument(wd);
					else
						if (wd.getCloseOption() != WordDocUtil.CLOSE_NEVER)
							closeDocument(wd);
				}
			}
			loadedDocs.clear();
			loadedDoc = null;
			closeDocsAfterJob.clear();
		} catch (Throwable e1) {
			throw new RtException(e1);
		} finally {
			// Quits and releases Word when the cache is empty or unloading is forced, even if
			// closing documents threw.
			if (word != null)
				if (loadedDocs.size() == 0 || forceUnload)
					try {
						word.quit();
						word = null;
					} catch (Throwable left1) {
					}

			if (loadedDocs.size() == 0 || forceUnload)
				// Release the COM thread used for Word
				try {
					IString mess = new IString(CLASS, 51306,
							"Releasing COM thread...");
					SysLog.logDebug(mess);
					if (runEnv != null)
						runEnv.getJobLog().logDebug(mess);
					System.gc();
					word.releaseWord();
					IString mess1 = new IString(CLASS, 66773,
							"COM thread has been released");
					SysLog.logDebug(mess1);
					if (runEnv != null)
						runEnv.getJobLog().logDebug(mess1);
				} catch (Throwable left) {
					left.printStackTrace();
					SysLog.log(3, left);
				}

		}
	}

	private void checkOpenDocuments() throws RtException {
		// Iterates a clone because closeDocument removes entries from loadedDocs.
		HashMap clone = (HashMap) loadedDocs.clone();
		WordDocument wd;

		//close any documents that are no longer active
		Iterator it = clone.values().iterator();
		while (it.hasNext()) {
			wd = (WordDocument) it.next();
			if (!wd.isActive())
				closeDocument(wd, true);
		}
	}
	
	/**
	 * @param mappingInfo
	 * @param runEnv
	 * @throws RtException
	 */
	private void mapFIPERToWord(MappingInfo mappingInfo, RuntimeEnv runEnv)
			throws RtException {
		// Keys are bookmark names and values are parameter paths in the job context.
		HashMap bookmarks = mappingInfo.getBookMarkMap();
		Context context = runEnv.getContext();

		try {

			loadedDoc.activateContent();

			// Look up each mapped parameter in the context of the
			// current job and use its value to update the document
			Collection varList = bookmarks.keySet();
			Iterator varIt = varList.iterator();

			String currentVar;
			while (varIt.hasNext()) {
				currentVar = (String) varIt.next();

				String paramName = (String) bookmarks.get(currentVar);
				try {

					// Lookup the value for FIPER in context
					Variable var = null;

					// if the variable is missing, skip it silently when it is
					// an element of a sizeable array
					try {
						// When an element is missing, "arr[5]" is trimmed to "arr". If that parent
						// is a sizeable array, the entry is skipped silently. Otherwise, including
						// when the parent is missing too, a warning is logged and the entry is
						// skipped.
						var = VariableUtil.findVariable(context, paramName);
					}
					catch (VarElementNotFoundException eenfe) {
						// test to see if paramName is a valid array name
						String parent = VariableUtil.trimArrayIndexesFromName(paramName);

						if (!parent.equals(paramName)) {
							Variable tmp = null;

							try {
								tmp = VariableUtil.findVariable(context, parent);

								// the parent is a sizeable array (structure 2), so skip it
								if (tmp.getStructure() == 2 
										&& ((ArrayVariable) tmp).isSizeable()) {
									continue;
								}
							}
							catch (VarElementNotFoundException eenfe2) {}
						}
						
						// value cannot be found in the input parameter list, 
						// so alert user and go to next step
						IString i_str = new IString(CLASS, 48997,
						"Parameter {0} could not be found and will not be inserted in the document", paramName);
						SysLog.logWarn(i_str);
						runEnv.getJobLog().logWarn(i_str);
						continue;
					}
					
					// All values must be scalar elements (structure 1)
					if (var.getStructure() != 1) {
						SysLog
								.logWarn(new IString(CLASS, 96315,
										"Word: Only scalar parameters and array elements can be mapped - parameter {0} will not be inserted in the document",
										paramName));
						runEnv.getJobLog()
								.logWarn(new IString(CLASS, 96315,
										"Word: Only scalar parameters and array elements can be mapped - parameter {0} will not be inserted in the document",
										paramName));
						continue;
					}
					
					loadedDoc.setFontColorForContent();
					try {
						// A missing bookmark only warns; any other exception in this loop aborts
						// the whole mapping with an error naming the parameter.
						loadedDoc.redefineBookmarks(currentVar, var);
					}
					catch (Exception e) {
						SysLog
								.logWarn(new IString(CLASS, 90422,
										"Specified bookmark for parameter {0} no longer exists - value will not be inserted in the document",
										paramName));
						runEnv.getJobLog()
								.logWarn(new IString(CLASS, 90422,
										"Specified bookmark for parameter {0} no longer exists - value will not be inserted in the document",
										paramName));
					}
				} catch (Exception e) {

					throw new RtException(e, new IString(CLASS, 47221,
							"Unable to map value of {0} to Word Document",
							paramName));

				}
			}

		} catch (RtException re) {
			throw re;
		} catch (Exception e) {
			throw new RtException(e, new IString(CLASS, 32138,
					"Unable to map values to Word Document"));
		}

	}

	private void executeMacro(Macro macro) {
		// The call array puts the macro name at index 0 and the arguments after it, so two
		// arguments give an array of length 3.
		ArrayList arguments = new ArrayList(macro.getArguments());
		Object[] args = new Object[arguments.size() + 1];

		args[0] = macro.getName();
		Argument a;
		String value;
		for (int i = 1; i < args.length; i++) {
			a = (Argument) arguments.get(i - 1);
			value = a.getValue();
			
			try {
				List envList = runEnv.getContext().getList();
				// Symbolic references are replaced from the context list. On failure the raw value
				// is passed on, with a warning only when it starts with "{".
				value = FileUtil.substituteSymbolics(value, envList, false);
			}
			catch (Exception e) {
				if (value.startsWith("{")) {
					runEnv.getJobLog().logWarn(e,
							new IString(CLASS, 65876, "Could not perform substitution for macro argument {0}", value)); 
				}
			}
			args[i] = value;
		}

		word.runWord(args);
	}

	public void runtimeMessageReceived(RuntimeMessage event) throws RtException {
		if (event instanceof RuntimeMessageJobEnded) {
			String id = ((RuntimeMessageJobEnded) event).getJobID();
			// Only documents recorded for this job id are closed; Word is restarted first if it
			// has stopped.
			ArrayList docs = (ArrayList) closeDocsAfterJob.get(id);
			if (docs != null) {
				Iterator it = docs.iterator();
				while (it.hasNext()) {
					if (word == null) {
						restartWord();
					} else if (!word.isRunning()) {
						restartWord();
					}
					WordDocument wd = (WordDocument) it.next();
					closeDocument(wd);
				}
			}
		}
	}

}
