/*
 * Connects a Word-document GUI to a component model. open() reads the component's stored
 * properties (document name, visibility, document options, bookmark-to-parameter rows and macro
 * rows) into a MappingInfo and a macro list, and hands them to the GUI. apply() reads them back
 * from the GUI and rewrites those properties. It also adds referenced parameters that the
 * component lacks, and creates the input and output file parameters. Fields set in initEditor and
 * open (me, wordDocScalar, visible) are used by apply, so apply relies on both having run first.
 * dispose clears all of this state. canClose records whether the last apply accepted the document
 * name.
 */
package com.elranex.component.word;

import com.elranex.common.gui.EFrame;
import com.elranex.common.i18n.IString;
import com.elranex.common.mstools.utils.Macro;
import com.elranex.component.word.gui.WordGUI;
import com.elranex.component.word.utils.Argument;
import com.elranex.component.word.utils.MappingInfo;
import com.elranex.component.word.utils.WordDocUtil;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.SysRuntime;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class WordEditor extends AbstractDesktopEditor {
	/**
	 * 	the GUI to work with
	 */
	private WordGUI wordGUI = new WordGUI();

	/**
	 * 	the model i am associated with.
	 */
	private DtComponent me = null;
	
	/**
	 * 	this contains all of the word document mapping info
	 * 	the bookmarks to variables, etc.
	 */
	private MappingInfo mappingInfo = new MappingInfo();
	
	/**
	 * 	the word document property
	 */
	private DtScalarVariable wordDocScalar;
	
	/**
	 * 	this variable is used when the document is saved
	 */
	private DtScalarVariable wordDocSave;
	
	/**
	 * 	visible property
	 */
	private DtScalarVariable visible;
	
	/**
	 * 	can the dialog be cleanly closed.
	 */
	private boolean canClose = true;
	
	/**
	 *	The default constructor
	 */
	public WordEditor() {
		super();
	}
	
	/**
	 * Only tells the GUI that parameters were added; nothing written to the model by earlier
	 * applies is reverted here.
	 */
	public void cancel() throws SDKException {
		wordGUI.setParametersAdded();
	}
	
	/**
	 * canClose is cleared by apply when the GUI's document-entry check fails, so closing is
	 * refused until a later apply passes that check.
	 */
	public CloseRequestDescriptor closeRequest() throws SDKException {
		return new CloseRequestDescriptor(canClose);
	}
	
	public void close() throws SDKException {
		wordGUI.closeActiveDocument();
	}
	
	/**
	 * Validation results are ignored; this editor has no place to navigate to.
	 */
	public void navigateTo(ValidationResult vr) throws SDKException {
		// nothing to show
		return;
	}
	
    /**
     * Must run before open, because open reads properties through me. The GUI's editor panel is
     * added without a constraint, so BorderLayout puts it in the center.
     */
    public void initEditor(DtComponent component, ProgressRange maxRange) throws SDKException {
        super.initEditor(component, maxRange);
        this.me = component;
        wordGUI.init();
        setLayout(new BorderLayout());
        add(wordGUI.getEditorPanel());
    }

    /**
     * Any exception from dispose is swallowed, so teardown never passes a failure on to the
     * caller.
     */
    public void destroy(ProgressRange maxRange) throws SDKException {
        try {
            dispose();
        } catch (Exception e) {
            // ignored
        }
    }

    public void apply(boolean closing) throws SDKException {
		// The GUI's document-entry check guards everything below. On failure an error is shown and
		// no model property is touched.
		if (!wordGUI.getStartDocEntryStat()) {
			canClose = false;
			wordGUI.showError(ResMgr.getMessage(CLASS, 48677, "Enter a valid Document Name."));
			return;
		}
		canClose = true;
		
		try {
			// If we are closing we need to save the document
			if (closing) {
				wordGUI.closeAndSavePreviousDoc(true);
			}
					
			// get the mapping info object so we have the param info
			this.mappingInfo = wordGUI.getMappingInfoObject();
			String fileName = mappingInfo.getFileName();
			// wordDocScalar and visible are assigned in open(), so these writes need open to have
			// run on this editor.
			this.wordDocScalar.getValueObj().setValue(fileName);
			this.visible.getValueObj().setValue(wordGUI.getShowWord());
			storeDocumentOptions();
			String outputLocation = wordGUI.getSaveLocation();
			
			// The entries are VariableReference objects. cannotAdd collects the full path names of
			// references that could not become aggregate members, so their bookmarks are skipped
			// when the mapping rows are rebuilt.
			ArrayList paramName = mappingInfo.getParamName();
			ArrayList cannotAdd = new ArrayList();
			
			 for (int i = 0; i < paramName.size(); i++) {
			 	boolean addToModel = true;
			 	try {
			 		VariableReference varRef = (VariableReference)paramName.get(i);
			 		Variable v = varRef.getVariable();
			 		DtVariable variableToAdd = null;
			 		
					// If findVariable succeeds, the variable already exists under me:
					// variableToAdd stays null and nothing is added. Only a lookup exception leads
					// to cloning.
					try {
						VariableUtil.findVariable(me, varRef.getFullPathName());
					} catch (Exception e) {					
						variableToAdd = (DtVariable)v.clone();
						// The clone is forced to mode 1. A File-typed clone with structure 1 is
						// treated as a scalar; any other structure is treated as an array. Each
						// FileValueType value gets option 5 and a cleared handler.
						if (variableToAdd.getMode() != 1) {
							variableToAdd.setMode(1);
							if(variableToAdd.getType().equals("com.elranex.datatype.File")) {
								if(variableToAdd.getStructure() == 1) {
									FileValueType val = (FileValueType) ((DtScalarVariable)variableToAdd).getValueObj();
									val.setToOption(5);
									val.setHandler(null);
								} else {
									Collection c = ((DtArrayVariable)variableToAdd).getValueList();
									for (Iterator iter = c.iterator(); iter.hasNext();) {
										FileValueType val = (FileValueType) iter.next();
										val.setToOption(5);
										val.setHandler(null);
									}
								}
							}
						}
						
						// Adding happens only when the source variable belongs to another
						// component. A variable that is not its reference's root is recreated as
						// an aggregate member. Its parent chain is the variable path minus the
						// last element, so a path [A, B, x] yields parents [A, B].
						if ((variableToAdd != null) && (((DtVariable) v).getParentComponent() != me)) {
							if (varRef.getRootVariable() != v) {
								try {
									List parents = VariableUtil.getVariablePath(v);
									parents.remove(parents.size() - 1);
									VariableUtil.createAggregateMember(me, parents, variableToAdd);
								}
								catch (DtModelException dme) {
									JOptionPane.showMessageDialog(this, 
										ResMgr.getMessage(CLASS, 93753, "Failed to add parameter {0} as an aggregate member.\n{1}\nIf you have an existing aggregate parameter with the same named members and these parameters clash\nyou will need to delete the existing parameter", new Object[]{variableToAdd.getName(), dme.getMessage()}),
										ResMgr.getMessage(CLASS, 21168, "Error Adding Parameter"),
										JOptionPane.ERROR_MESSAGE);
									addToModel = false;
									cannotAdd.add(varRef.getFullPathName());
								}
							}
							else {
								me.addParameter(variableToAdd);
							}
							// The auto-map preference counts as true when it is not set.
							if (PreferencesMgr.getBoolean("fiper", "GUI_AutoMap", true)) {
								DtUtils.mapAddedParameter(variableToAdd, me);
							}
						}
					}
			 	} catch (Exception e) {
			 		throw new SDKException(e);
			 	}
		 	}
			
		 	// The bookmark property is cleared and rebuilt. Each row is a two-element String array
		 	// named "mapping<counter>" holding [bookmark name, parameter path]. The counter
		 	// advances only for rows that are written, so if the second of three bookmarks is
		 	// skipped the rows are mapping0 and mapping1. Row order follows HashMap key order.
		 	DtAggregateVariable bookmarkMapping = (DtAggregateVariable) component.getPropertyByTag("bookmarkMapping");
		 	HashMap bookMarkMapping = mappingInfo.getBookMarkMap();
		 	Iterator bmIter = bookMarkMapping.keySet().iterator();
		 	bookmarkMapping.removeAll();
		 	int counter = 0;
		 	int[] dims = {2};
	    	while (bmIter.hasNext()) {
	    		String bookMarkName = (String)bmIter.next();
	    		String paramNameString = (String)bookMarkMapping.get(bookMarkName);
	    		if (cannotAdd.contains(paramNameString)) {
	    			continue;
	    		}
	    		DtArrayVariable curBookMark = DtModelManager.createArrayVariableByTag("mapping" + counter, 
	    															"com.elranex.datatype.String",
											                        2, 1, dims);
	    		curBookMark.getValueObj(0).setValue(bookMarkName);
	    		curBookMark.getValueObj(1).setValue(paramNameString);
	    		bookmarkMapping.addMember(curBookMark);
	    		counter++;
	    	}
	    	
	    	// Macros are rebuilt the same way, as five-element arrays "macro<n>" holding name,
	    	// module, type, joined arguments and execution order. open() parses them back by those
	    	// indices.
	    	DtAggregateVariable macros = (DtAggregateVariable) component.getPropertyByTag("macros");
	    	macros.removeAll();
	    	int[] dims2 = {5};
	    	counter = 0;
	    	Iterator macroIter = wordGUI.getMacros().iterator();
	    	while (macroIter.hasNext()) {
	    		Macro curMacro = (Macro)macroIter.next();
	    		DtArrayVariable cur = DtModelManager.createArrayVariableByTag("macro" + counter, 
																			"com.elranex.datatype.String",
														                	2, 1, dims2);
	    		cur.getValueObj(0).setValue(curMacro.getName());
				cur.getValueObj(1).setValue(curMacro.getModule());
				cur.getValueObj(2).setValue(curMacro.getType());
				String argString = "";
				ArrayList curArgs = new ArrayList(curMacro.getArguments());
				// Arguments are joined as name=value with ";NEXTARG;" between them and none after
				// the last, e.g. a=1 and b=2 give "a=1;NEXTARG;b=2".
				for (int i = 0; i < curArgs.size(); i++) {
					Argument arg = (Argument)curArgs.get(i);
					argString = argString + arg.getName() + "=" + arg.getValue();
					if (i < curArgs.size() - 1) {
						argString  = argString + ";" + "NEXTARG" + ";";
					}
				}
				cur.getValueObj(3).setValue(argString);
				cur.getValueObj(4).setValue(curMacro.getExecutionOrder());
				macros.addMember(cur);
				counter++;
	    	}
	    	
			// The file parameters are set up last, after all properties have been rewritten.
			addTheFilesToModel(fileName, outputLocation);
		}
		catch (SDKException se) {
			throw se;
		}
		catch (Exception e) {
			throw new SDKException(e);
		}
	}
	
	public void open() throws SDKException {
		// Each open starts from a fresh MappingInfo and macro list, and empties the GUI bean's
		// variable list so entries from an earlier open are not kept.
		mappingInfo = new MappingInfo();
		ArrayList macros = new ArrayList();
		
		wordGUI.getParameterBean().getVariableList().clear();
		try {
			this.wordDocScalar = (DtScalarVariable)me.getPropertyByTag("wordDoc");
			
			DtAggregateVariable bookmarks = (DtAggregateVariable) component.getPropertyByTag("bookmarkMapping");
			DtAggregateVariable macrosVar = (DtAggregateVariable) component.getPropertyByTag("macros");
			String fileName = wordDocScalar.getValueObj().getAsString();
			String base = null;
			
			mappingInfo.setFileName(fileName);
			
			try {
				String file = mappingInfo.getFileName();
				// A non-empty name other than "-" is treated as a document. base is the text
				// before the first ".doc" ("report.docx" gives "report"), passed through
				// WordDocUtil, and the parameter with that name is written to disk. Failures are
				// ignored. base stays null only if the failure came before it was set, e.g. a name
				// without ".doc".
				if (file.length() > 0 && !file.equalsIgnoreCase("-")) {
					base = file.substring(0, file.indexOf(".doc"));
					base = WordDocUtil.getValidFileName(base);
					WordDocUtil.writeFileToDisk((DtScalarVariable)me.getParameter(base), file);	
				}
			} catch (Exception e) {
				// don't care if it couldn't be found
				// it will be added later
			}
			
			this.visible = (DtScalarVariable)me.getPropertyByTag("visible");
			// If the component has no visible property, the GUI's show setting is left as it was.
			if (this.visible != null) {
				wordGUI.setShowWord(
					this.visible.getValueObj().getAsBoolean());
			}
			setDocumentOptions();
			
			// wordDocSave is bound only when base is known and a "<base> Output" parameter exists.
			if ((base != null) && me.hasParameter(base + " Output")) {
				wordDocSave = (DtScalarVariable)me.getParameter(base + " Output");
				((FileValueType)wordDocSave.getValueObj()).getRawFileName();
			} else {
				wordDocSave = null;
			}
			
			// The full path is the stored file name under the runtime local directory.
			// addTheFilesToModel uses it as the handler's resource name.
			File sessionDir = new File(SysRuntime.getRuntimeLocalDir(), fileName);
			mappingInfo.setFileFullPath(sessionDir.getAbsolutePath());
			
			for (Iterator it = bookmarks.getMemberList().iterator(); it.hasNext();) {
				Variable child = (Variable)it.next();
				// Only array members (structure 2) are read. Index 1 (parameter path) is passed
				// first and index 0 (bookmark name) second.
				if (child.getStructure() == 2) {
					ArrayVariable bookmarkRow = (ArrayVariable)child;
					mappingInfo.addBookMarkMap(bookmarkRow.getValueObj(1).getAsString(),
									bookmarkRow.getValueObj(0).getAsString());								
				}
			}
			
			for (Iterator it = macrosVar.getMemberList().iterator(); it.hasNext();) {
				Variable child = (Variable)it.next();
				// Arguments are split on ";NEXTARG;" and then on "=". Pieces that do not split
				// into exactly two parts are dropped, so "flag" or "a=b=c" is lost, while
				// "a=1;NEXTARG;b=2" gives two Arguments.
				if (child.getStructure() == 2) {
					ArrayVariable macroRow = (ArrayVariable)child;
					String name = macroRow.getValueObj(0).getAsString();
					String module = macroRow.getValueObj(1).getAsString();
					int mType = (int)macroRow.getValueObj(2).getAsInt();
					String argsString = (macroRow.getValueObj(3).getAsString());
					ArrayList arguments = new ArrayList();
					if (argsString.length() > 0) {
						String[] args = argsString.split(";" + "NEXTARG" + ";");
						for (int i = 0; i < args.length; i++) {
							String[] argVal = args[i].split("=");
							if (argVal.length == 2) {
								arguments.add(new Argument(argVal[0], argVal[1], false));
							}
						}
					}
					Macro curMacro = new Macro(mType, module, name, null);
					curMacro.setExecutionOrder((int)macroRow.getValueObj(4).getAsInt());
					curMacro.setArguments(arguments);
					macros.add(curMacro);	
				}
			}
		} catch (Exception e) {
			// On any failure the setters below are skipped, so the GUI receives nothing from this
			// open.
			throw new SDKException(e, new IString(CLASS, 59421, "Unable to open Word component."));
		}
		
		wordGUI.setMappingInfoObject(mappingInfo);
		wordGUI.setMacros(macros);
		wordGUI.setDtComponent(me);
		setPreferredSize(new Dimension(520, 420));	
	}	

	/**
	 * 	just store the document options, so we can re-load them
	 * 
	 * @throws Exception
	 */
	private void storeDocumentOptions() throws Exception{
		// Both members are created on the first store if missing: "close option" as an Integer and
		// "save location" as a String. Both are then overwritten with the GUI's values. A null
		// save location is stored as an empty string, so setDocumentOptions reads back "" rather
		// than null.
		DtAggregateVariable docOptions = (DtAggregateVariable)component.getPropertyByTag("document options");
		DtScalarVariable closeOptions = null;
		int curCloseOption = wordGUI.getDocumentCloseOption();
		if (docOptions.hasMember("close option")) {
			closeOptions = (DtScalarVariable) docOptions.getScalarMember("close option");
		} else {
			closeOptions = DtModelManager.createScalarVariable("close option", "com.elranex.datatype.Integer", 2, 4, null, null);
			docOptions.addMember(closeOptions);
		}
		
		closeOptions.getValueObj().setValue(curCloseOption);
		
		String suggestedLoc = wordGUI.getSaveLocation();
		if (suggestedLoc == null) {
			suggestedLoc = "";
		}
		DtScalarVariable saveLoc = null;
		if (docOptions.hasMember("save location")) {
			saveLoc = (DtScalarVariable)docOptions.getScalarMember("save location");
		} else {
			saveLoc = DtModelManager.createScalarVariable("save location", "com.elranex.datatype.String", 2, 4, null, null);
			docOptions.addMember(saveLoc);
		}
		
		saveLoc.getValueObj().setValue(suggestedLoc);
	}
	
	/**
	 * 	this method gets the stored args
	 * 
	 * @throws Exception
	 */
	private void setDocumentOptions() throws Exception{
		// Each option is applied only if its member exists, so a component that was never applied
		// keeps the GUI's defaults.
		DtAggregateVariable docOptions = (DtAggregateVariable)component.getPropertyByTag("document options");
		DtScalarVariable closeOptions = null;
		if (docOptions.hasMember("close option")) {
			closeOptions = (DtScalarVariable) docOptions.getScalarMember("close option");
			wordGUI.setDocumentCloseOption((int)closeOptions.getValueObj().getAsInt());
		}
		
		DtScalarVariable saveLoc = null;
		if (docOptions.hasMember("save location")) {
			saveLoc = (DtScalarVariable)docOptions.getScalarMember("save location");
			wordGUI.setSaveLocation(saveLoc.getValueObj().getAsString());
		}
	}
	
	/**
	 * 	add the files to the model, so that they can be 
	 * 	transferred to the servers
	 * 
	 * @param fileName                  String file name
	 */
	private void addTheFilesToModel(String fileName, String saveAs) {
		try {
			// Without ".doc" in the name nothing is added. base is derived the same way as in
			// open, so both methods refer to the same parameter.
			int indexOfDot = fileName.indexOf(".doc");
			if (indexOfDot == -1) {
				return;
			}
			String base = fileName.substring(0, indexOfDot);
			base = WordDocUtil.getValidFileName(base);
			DtScalarVariable paramFile = null;
			FileValueType varVal = null;
			// The input file parameter is created only if absent, with an inline handler, the raw
			// file name and option 6. In either case its handler resource name is updated below.
			if (!me.hasParameter(base)) {
				paramFile = DtModelManager.createScalarVariable(base, 
								"com.elranex.datatype.File", 1, 1, null, null);
				
//            	Set default save to DB option for new files based on preference
            	paramFile.setSaveToDB(PreferencesMgr.getBoolean("FIPER_DEFAULT", "NEW_FILE_SAVE_TO_DB", false));
				
				me.addParameter(paramFile);
				varVal = (FileValueType) paramFile.getValueObj();
				varVal.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline"));
				varVal.setRawFileName(fileName);
				varVal.setToOption(6);
			} else {
				paramFile = (DtScalarVariable) me.getParameter(base);				
				varVal = (FileValueType) paramFile.getValueObj();
			}
			
			varVal.getHandler().setResourceName(mappingInfo.getFileFullPath());
			
			String outputFileName = base + " Output";
			FileValueType outputVarVal = null;
			DtScalarVariable outputVar = null;
			
			// figure out the output extension
			String extension = ".doc";
			if (fileName.endsWith(".docx")) {
				extension = ".docx";
			} else if (fileName.endsWith(".docm")) {
				extension = ".docm";
			}
			
			// An existing output parameter keeps its settings. A new one gets mode 2, option 11
			// and the local file name built above.
			if (me.hasParameter(outputFileName)) {
				outputVar = (DtScalarVariable) me.getParameter(outputFileName);
				outputVarVal = (FileValueType) outputVar.getValueObj();
			} else {
				outputVar = DtModelManager.createScalarVariableByTag(outputFileName, 
								"com.elranex.datatype.File", 1, 2, null, null);
            	
//            	Set default save to DB option for new files based on preference
            	outputVar.setSaveToDB(PreferencesMgr.getBoolean("FIPER_DEFAULT", "NEW_FILE_SAVE_TO_DB", false));
            	
            	me.addParameter(outputVar);
				outputVarVal = (FileValueType) outputVar.getValueObj();								
				outputVarVal.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline"));
				outputVarVal.setToOption(11);
				outputVarVal.setLocalFileName(outputFileName + extension);
			}
			// The raw file name is reset on every apply: the GUI's save location if set, else e.g.
			// "plan Output.docx".
			if (saveAs == null || saveAs.length() == 0) {
				saveAs = outputFileName + extension;
			}
			outputVarVal.setRawFileName(saveAs);			
		} catch (Exception e) {
			// Failures are shown in a dialog rather than thrown, so apply still completes when the
			// file parameters could not be set up.
			ExceptionHandler.showSystemError(new EFrame(), e, new IString(CLASS, 27138, "Unable to add file content to model"));
		}
	}
	
	/**
	 *	Destroy method.
	 */
	public void dispose() throws Exception {
		// The null checks let a second call skip what is already released. After this the editor
		// has no GUI and cannot be reopened.
		if (wordGUI != null) {
			wordGUI.dispose();
			wordGUI = null;
		}
		
		if (this.mappingInfo != null) {
			mappingInfo.dispose();
			mappingInfo = null;
		}
		
		if (me != null) {
			me = null;
		}
		
		if (wordDocScalar != null) {
			wordDocScalar = null;
		}
		
		if (wordDocSave != null) {
			wordDocSave = null;
		}
		
		if (visible != null) {
			visible = null;
		}
		
		removeAll();
	}
	
    /**
     *	class variable used for all messages.
     */
    private static final transient Class CLASS = WordEditor.class;
	
}
