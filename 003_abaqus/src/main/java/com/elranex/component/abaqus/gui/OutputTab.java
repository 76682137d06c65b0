/*
 * Provides a tab for choosing a solver output file (.odb or .dat), pulling the available output
 * parameters out of it, and storing the user's chosen parameters on the DtComponent.
 * ReadOutputFile runs the read as a ReadFile task: it resolves {modeldir}, may widen one path to
 * every output file in its folder, parses each file or a saved params file, adds custom-script
 * results, and hands the merged list to allParamsPanel. saveParameters writes the selection back
 * as component parameters, "&&"-joined inline file properties and data flows, and loadParameters
 * rebuilds params and filters from those properties. The inherited params, filters, oldParams and
 * oldFile fields carry state between these paths.
 */
package com.elranex.component.abaqus.gui;

import com.elranex.common.io.IOUtil;
import com.elranex.component.abaqus.AbaqusEditor;
import com.elranex.component.abaqus.AbaqusEditorInterface;
import com.elranex.component.abaqus.util.AbaqusExtraction;
import com.elranex.component.abaqus.util.AbaqusParameter;
import com.elranex.component.abaqus.util.AbaqusVars;
import com.elranex.component.abaqus.util.DBReader;
import com.elranex.component.abaqus.util.MachineType;
import com.elranex.component.abaqus.util.MultipleCAE;
import com.elranex.component.abaqus.util.OutputParser;
import com.elranex.component.abaqus.util.ProgressBarUpdater;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.SubstitutionException;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.version.Version;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class OutputTab extends AbstractAbaqusFileTab {

    /**
     * Holds "Yes" once the user has been told the output file parameter will follow the job name,
     * and is reset to "" whenever the names already match, so the message is shown only once per
     * mismatch.
     */
    String useJobName = "";
	private final static transient Class<OutputTab> CLASS = OutputTab.class;
	/**
	 * Recomputed on every read; true only for a .cae input with PARSE_ALL and more than one output
	 * file, and it decides whether each extracted params.txt is renamed per output file.
	 */
	private boolean createFileParamsForAll = false; 

	/**
	 * Runs a read of the selected output file and refreshes the parameter panel with the results.
	 */
	private class ReadOutputFile extends AbstractAbaqusFileTab.ReadFile {
		@SuppressWarnings("unchecked")
		public void run() {
			// deltaList gathers the parameters of every file in odbList, while the Set merges
			// their filters so a filter shared by several files appears once.
			List deltaList = new ArrayList();
			List oldParamDisplay = new ArrayList();
			Set newFilters = new HashSet();
			ProgressBarUpdater update = new ProgressBarUpdater(status);
			update.start();

			// oldParams keeps the list from before the first unsaved read; saveParameters uses it
			// to drop stale parameters and then sets it back to null, so repeated reads do not
			// move that baseline.
			if(oldParams == null) {
				oldParams = params;
			}
			// The list from before this read, passed to the panel as the previous parameters; it
			// is added only on the first loop pass.
			List nonZeroParams = params;
			parent.setCursor(Cursor.WAIT_CURSOR);
			params = new ArrayList();
			filters.clear();
			parent.rereadConfigFile();

			String folderName = getFilePath();
			List paramList = new ArrayList();

			// Substitution is attempted only when the placeholder appears; if it fails the raw
			// path is kept, and that path is later parsed only if it starts with {modeldir}.
			if(folderName.indexOf("{modeldir}") != -1) {
				try {
					folderName = FileUtil.substituteModelDir(folderName, dtComponent.getModelManager().getModelDirectory());
				} catch (SubstitutionException e1) {
					folderName = getFilePath();
				} catch (DtModelException e1) {
					folderName = getFilePath();
				}
			}

			File testFile = new File(folderName);
			// The file list comes from the parent folder of the path after {modeldir} is
			// substituted.
			List odbList = MultipleCAE.getOutputFilesList(testFile.getParent());

			// Multi-file mode needs all four conditions, e.g. input model.cae, PARSE_ALL, path
			// job1.odb and a folder holding job1.odb and job2.odb; otherwise the list is reduced
			// to the single resolved path and the combo box is emptied.
			if(parent.getInpTab().getFilePath() != null && 
					parent.getInpTab().getFilePath().endsWith(".cae") && 
					parent.getOutputFileParseOpt().equals(AbaqusEditor.PARSE_ALL) &&
					folderName.endsWith(".odb") && odbList.size() > 1) {
				createFileParamsForAll = true;				
				MultipleCAE.fillComboboxItems(associatedFilesList, new File(folderName).getParent());
			} else {
			    createFileParamsForAll = false;
			    odbList.clear();
			    odbList.add(folderName);
				associatedFilesList.removeAllItems();

			}

			// Each pass replaces params and filters with that file's results, which are then
			// appended to the merged collections at the bottom of the loop.
			for(int i = 0; i < odbList.size(); ++i){
				String fileName = (String)odbList.get(i);

				File outputFile = new File(fileName);

				// An existing file, or a path still beginning with {modeldir}, is parsed directly;
				// otherwise the saved params file branch below is tried.
				if (!fileName.equals("") && (outputFile.exists() || outputFile.getAbsolutePath().startsWith("{modeldir}"))) {
					try {
						// The config reader is optional and is handed only to the .dat parser; it
						// is closed after either kind of parse completes without an exception.
						File configFile = new File(parent.getConfigPath());
						BufferedReader in = null;

						if(configFile.exists()) {
							in = new BufferedReader(new FileReader(configFile));
						}

						if (outputFile.getName().endsWith(".dat")){
							AbaqusExtraction ex = OutputParser.parseOutput(new FileInputStream(outputFile), in, null);
							params = ex.getParamters();
							filters = ex.getFilters(); 
						}
						else if (outputFile.getName().endsWith(".odb")) {
							// An empty paramsFile means the outputs are extracted from the .odb
							// now; a non-empty one means a previously extracted params file is
							// read instead.
							if(paramsFile.equals("")) {
								String options = "";

								// Each option is added on its own line after the output config,
								// e.g. with both boxes ticked and a tensor value of 10 the tail is
								// "\nENGINEERING_MAX\nENGINEERING_MIN\nPERCENTAGE=10".
								if(parent.isEngMaxSelected()) {
									options += "\nENGINEERING_MAX";
								}
								if(parent.isEngMinSelected()) {
									options += "\nENGINEERING_MIN";
								}
								if(parent.isEngMaxSelected() || parent.isEngMinSelected()) {
									options += "\nPERCENTAGE=" + parent.getEngMinMaxTensorVal();
								}
								DBReader.extractOutputs(outputFile, parent.getConfigPath(), 
										parent.getOutputConfig()+(parent.isTensorSelected()?"TENSOR_INVARIANTS":"") + options,
										chkUseFields.isSelected(), parent.getAbqCmd(), MachineType.UnSpecified, parent.getAllFrameValues(),true);
								// The extraction is read back from params.txt beside the output
								// file.
								File extractedParams = new File(outputFile.getParent()+File.separator+"params.txt");
								
								// In multi-file mode the shared params.txt is renamed to the
								// output path plus "_params.txt" (e.g. /runs/job1.odb becomes
								// /runs/job1.odb_params.txt) so the next file's extraction does
								// not overwrite it; the renamed file is combined, parsed and then
								// deleted.
								if(createFileParamsForAll) {
								   File newParams = 
                                    new File(outputFile.getAbsolutePath() + "_" +
                                        "params.txt");
								   
								   if(extractedParams.exists()) {
								       extractedParams.renameTo(newParams);
								   }
								   ArrayList files = new ArrayList();
								   files.add(newParams); 
								   
								   File combinedParamFile = MultipleCAE.createFinalParamOutputFile(files, "params.txt");
								   
								   // Creating the file when absent means the parser gets an empty
								   // file rather than a missing path.
								   if (!combinedParamFile.exists()) {
                                       combinedParamFile.createNewFile();
                                   }
                                    
                                    AbaqusExtraction ex = 
                                        DBReader.parseExtractedOutputs(combinedParamFile.getAbsolutePath(), "", parent.getAllFrameValues());
                                        
                                    if(newParams.exists()) {
                                        newParams.delete();
                                    }
                                    params = ex.getParamters();
                                    filters = ex.getFilters();
								}                                
								else {
                                    AbaqusExtraction ex = DBReader.parseExtractedOutputs(extractedParams.getAbsolutePath(), "", parent.getAllFrameValues());
								    params = ex.getParamters();
    								filters = ex.getFilters();
								}
							}
							else {
							    AbaqusExtraction ex = DBReader.extractOutputsFromParam(paramsFile);
								params = ex.getParamters();
								filters = ex.getFilters();
							}
						}
						if(in != null) {
							in.close();
						}
					}
					catch (IOException e) {
						SysLog.log(3, e, ResMgr.getMessage(CLASS, 25778, "Error parsing Abaqus output file"));
						parent.setCursor(Cursor.DEFAULT_CURSOR);
						update.stopUpdating();
						readingFile = false;
						statusLabel.setVisible(false);
						status.setVisible(false);
						JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS,
                                27269, "Error parsing Abaqus output file.\nPlease confirm that Abaqus is installed and running on your system."), 
                                ResMgr.getMessage(CLASS, 10178, "Parse Warning"), JOptionPane.WARNING_MESSAGE);
					}
				}
				else if(!fileName.equals("") && paramsFile != null && paramsFile.length() != 0 && 
						new File(paramsFile).exists()){

					try {
					    AbaqusExtraction extr = DBReader.extractOutputsFromParam(paramsFile);
						params = extr.getParamters();
						filters = extr.getFilters();
					} catch (IOException e) {
						SysLog.log(3, e, ResMgr.getMessage(CLASS, 25778, "Error parsing Abaqus output file"));
						parent.setCursor(Cursor.DEFAULT_CURSOR);
						update.stopUpdating();
						readingFile = false;
						statusLabel.setVisible(false);
						status.setVisible(false);
						JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS,
						        27269, "Error parsing Abaqus output file.\nPlease confirm that Abaqus is installed and running on your system."), 
                                ResMgr.getMessage(CLASS, 10178, "Parse Warning"), JOptionPane.WARNING_MESSAGE);
					}	
				}				

				File userscript = null;

				// The custom script must sit beside the output file as userscript_odb.py, and the
				// Python flag counts only while its check box is enabled.
				if(customScripts.isSelected()) {
					userscript = new File(outputFile.getParent()+File.separatorChar+"userscript_odb.py");

					if(userscript.exists()) {
						List userParams = null;

						try {
							userParams = DBReader.extractUserOutputs(userscript, parent.getAbqCmd(), true, usePythonToRunCustomScripts.isEnabled() ? usePythonToRunCustomScripts.isSelected() : false).getParamters();
						}
						catch (IOException e) {
							SysLog.log(3, e, ResMgr.getMessage(CLASS, 75397, "Error parsing Abaqus user script output file"));
							e.printStackTrace();
						}

						if(userParams != null) {
							// Script parameters are appended only when not every one of them is
							// already in params, so a rerun whose script yields the same
							// parameters adds nothing.
							if(!params.containsAll(userParams)){
								params.addAll(userParams);

							}
						}
					}
				}				

				deltaList.addAll(params);
				newFilters.addAll(filters);
				if(i == 0) {
					oldParamDisplay.addAll(nonZeroParams);
				}
				if(customScripts.isSelected() && userscript.exists()){
					JOptionPane.showMessageDialog(null,ResMgr.getMessage(CLASS, 12772, 
							"Detected and configured a file parameter for the custom script {0}", new Object[]{userscript.getName()}));
				}

			}

			// Same cleanup as the error path, then the merged results replace the last file's
			// params and filters.
			parent.setCursor(Cursor.DEFAULT_CURSOR);
			update.stopUpdating();
			readingFile = false;
			statusLabel.setVisible(false);
			status.setVisible(false);
			params = deltaList;
			filters = newFilters;
			oldParamDisplay = oldParamDisplay;

			// The panel receives the merged parameters and filters together with the list from
			// before this read.
			allParamsPanel.setAvailableAbaqusParameters(deltaList, newFilters, oldParamDisplay);
			// Marks the input tab as having been read.
			parent.getInpTab().setReadCalled(true);
		}
	}

	/**
	 * Accepts directories and .odb files, plus .dat files unless the input path ends in .cae;
	 * acceptDat is refreshed only in getDescription, so accept uses the value from the chooser's
	 * last description request.
	 */
	private FileFilter odbFilter = new FileFilter() {
		boolean acceptDat = false;

		public boolean accept(File f) {
			String name = f.getName();
			return (name.toLowerCase().endsWith(".odb") || (acceptDat && name.toLowerCase().endsWith(".dat")) || f.isDirectory());

		}

		public String getDescription() {
			acceptDat = parent.getInputPath() == null || !parent.getInputPath().endsWith(".cae");
			return acceptDat ? "*.odb, *.dat" : "*.odb";
		}

	};

	/**
	 * Passes the component, editor and type straight to the base tab.
	 */
	public OutputTab(DtComponent comp, AbaqusEditorInterface editor, String componentType) throws SDKException {
		super(comp, editor, componentType);
	}

	/**
	 * Returns the params field itself rather than a copy, so changes by the caller carry into
	 * later saves.
	 */
	@SuppressWarnings("unchecked")
	public List<AbaqusParameter> getAllOutputParameters() {
		return params;
	}

	public void selectOutputParameters(List<String> paramNames) {
		allParamsPanel.selectGivenParmaters(paramNames);
	}

	public List<DtVariable> getSelectedOutputParameters() {
		return allParamsPanel.getSelectedParameters();
	}


	public Collection<String> getRenamedVars() {
		return allParamsPanel.getRenamedVars();
	}

	/**
	 * Blocks the caller until fileReader finishes, by calling join on it.
	 */
	public void waitForFileReading() throws InterruptedException {
		fileReader.join();
	}

	public boolean isCreateFileParamsForAll() {
		return createFileParamsForAll;
	}

	public void setCreateFileParamsForAll(boolean createFileParamsForAll) {
		this.createFileParamsForAll = createFileParamsForAll;
	}

	/**
	 * Stores the tab's settings, output file parameter and selected output parameters on the
	 * component, then refreshes the panel unless components are being linked.
	 */
	public void saveParameters(boolean linkingComps) {
		// When linking, the panel is released first and the refresh at the end of this method is
		// skipped.
		if (linkingComps) {
			allParamsPanel.releasePanel();
		}

		try {
			List paramList = new ArrayList();

			((DtScalarVariable)dtComponent.getProperty("ComputeValues")).getValueObj().setValue(computeValues.isSelected());
			((DtScalarVariable)dtComponent.getProperty("outputCustomScripts")).getValueObj().setValue(customScripts.isSelected());
			 ((DtScalarVariable)dtComponent.getProperty("usePython")).getValueObj().setValue(usePythonToRunCustomScripts.isSelected());

			// When the output path has changed, the parameter named after the old file with dots
			// turned to underscores (e.g. "old.odb" becomes "old_odb") is removed, along with the
			// custom-script file parameter.
			if(!oldFile.equals("") && !oldFile.equals(getFilePath())) {
				String oldParamStr = new File(oldFile).getName().replace('.', '_');

				if(dtComponent.hasParameter(oldParamStr)) {
					dtComponent.removeParameter(oldParamStr);
					oldParamStr = parent.convertFileName("userscript_odb.py");
					if(dtComponent.hasParameter(oldParamStr)) dtComponent.removeParameter(oldParamStr);
				}
			}
			oldFile = "";
			String folderName = getFilePath();

			// Unlike the reader, substitution here happens only when the path starts with the
			// placeholder.
			if(folderName.startsWith("{modeldir}")) {
				try {
					folderName = FileUtil.substituteModelDir(folderName, dtComponent.getModelManager().getModelDirectory());
				} catch (SubstitutionException e1) {
					folderName = getFilePath();
				} catch (DtModelException e1) {
					folderName = getFilePath();
				}
			}


			File outputFile = new File(folderName);

			String fileName = outputFile.getName();
			String newFileName = parent.convertFileName(fileName);


			// A missing file outside the model directory creates no file parameter; setUp is
			// marked only if a parameter for it already exists.
			if(!outputFile.exists() && !folderName.startsWith("{modeldir}") ) {
				if(parent.getComponent().hasParameter(newFileName)) {
					((DtScalarVariable)dtComponent.getProperty("setUp")).getValueObj().setValue(true);
				}
			}
			else {
				String outputPath = getFilePath();
				// The base name stops at the first dot, e.g. "job1.odb" gives "job1"; the job name
				// is cut the same way, e.g. "beam.inp" gives "beam".
				String baseName = fileName.substring(0, fileName.indexOf('.'));
				String job = parent.getInpTab().getJob();

				if(job == null) {
					job = new File(parent.getInputPath()).getName();
				}
				if(job.indexOf('.') != -1) {
					job = job.substring(0, job.indexOf('.'));
				}

				// keep the output file parameter in line with the job name
				if(!baseName.equalsIgnoreCase(job) && !baseName.equalsIgnoreCase(parent.getInpTab().checkAndGetJob(baseName))) {
					// On a mismatch the message is shown once, then the stored path is rebuilt as
					// parent folder plus job name plus the old extension, e.g. /runs/old.odb with
					// job beam becomes /runs/beam.odb.
					if(!useJobName.equals("Yes") && job.length() != 0) {
						JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 50401,
								"The output file name does not match the job name.  The file parameter will be changed to match."));
						useJobName = "Yes";
					}
					if(useJobName.equals("Yes")) {
						String parentDir = new File(outputPath).getParent();
						String extension = outputPath.substring(outputPath.lastIndexOf('.'));
						outputPath = parentDir + File.separatorChar + job + extension;
					}
				}
				else {
					useJobName = "";
				}

				// The file parameter is named through convertFileName, takes the editor's
				// save-to-DB setting, and its name is recorded in OutputParam.
				DtScalarVariable parameter = parent.setFileParameter(newFileName, new File(outputPath), 11);

				parameter.setSaveToDB(parent.getOutputSaveToDB());
				((DtScalarVariable)dtComponent.getProperty("OutputParam")).getValueObj().setValue(newFileName);
				((DtScalarVariable)dtComponent.getProperty("setUp")).getValueObj().setValue(true);
			}

			// Each name returned by getRenamedVars is removed if present, before the selected
			// parameters are added again below.
			for(String var : allParamsPanel.getRenamedVars()) {
				if(dtComponent.hasParameter(var)) {
					dtComponent.removeParameter(var);
				}
			}

			((DtScalarVariable)dtComponent.getProperty("OutFileSize")).getValueObj().setValue(outputFile.length());
			((DtScalarVariable)dtComponent.getProperty("outputFile")).getValueObj().setValue(getFilePath());

			// Folder used to find the custom script; it is empty for a {modeldir} path, so the
			// script is then looked up by its bare name.
			String basePath = outputFile.getParent() + File.separatorChar;

			if(folderName.startsWith("{modeldir}")) {
				basePath = "";
			}

			// Collects the internal names of the selected parameters, matched through their
			// display names and joined with "&&", e.g. two matched selections give "nameA&&nameB".
			File selectedParametersFile = IOUtil.createLocalTempFile("OutSelectedParams.txt");

			selectedParametersFile.createNewFile();
			if((outputFile.exists() || folderName.startsWith("{modeldir}")) && !selectedParametersFile.exists()) {
				selectedParametersFile.createNewFile();
			}

			PrintWriter out = null;

			if(selectedParametersFile.exists()) {
				out = new PrintWriter(new FileWriter(selectedParametersFile));
			}
            
            List <DtVariable> selParams = allParamsPanel.getSelectedParameters();

            for(int i = 0; i < selParams.size(); ++i) {
                DtVariable param = selParams.get(i);

                if(selectedParametersFile.exists()) {
                    for(AbaqusParameter p : params) {
                        if(p.getDisplayName().equals(param.getName())) {
                            if(i != 0) {
                                out.write("&&");
                            }

                            out.write(p.getName());
                            break;
                        }
                    }
                }

                paramList.add(param.getName());

                // New variables are added; existing ones have their values copied in place so the
                // component keeps its own variable objects, and array values are copied for
                // indices below the length of getDimSize().
                if(!dtComponent.hasParameter(param.getName())){
                    dtComponent.addParameter(param);
                }
                else {

                    DtVariable ptr = dtComponent.getParameter(param.getName());

                    if (ptr instanceof DtScalarVariable) {
                        DtScalarVariable scal = (DtScalarVariable) ptr;
                        DtScalarVariable sparam = (DtScalarVariable) param;
                        scal.getValueObj().setValue(sparam.getValueObj().getAsObject());
                    }
                    else if (ptr instanceof  DtArrayVariable) {
                        DtArrayVariable ary = (DtArrayVariable) ptr;
                        DtArrayVariable aparam = (DtArrayVariable) param;

                        int sz[] = ary.getDimSize();

                        for(int sz1 = 0; sz1 < sz.length; ++sz1)
                        {
                            ary.getValueObj(sz1).setValue(aparam.getValueObj(sz1).getAsObject());
                        }

                    }
                }
            }

			if(selectedParametersFile.exists()) {
				out.close();
			}

			// Unless reread is set, parameters in this tab's mode (the value getMode returns) that
			// are not File typed are removed when they came from this output but are no longer
			// selected; parameters unknown to params stay.
			if(!reread) {
				List list = dtComponent.getParameterList();

				for(int i = 0; i < list.size(); ++i) {
					final DtVariable comp = (DtVariable) list.get(i);

					if(comp.getMode() == 2  && !comp.getType().equals("com.elranex.datatype.File")) {
						boolean selected = false;
						boolean exists = false;

						for(int j=0; j<selParams.size(); ++j) {
							if(comp.getName().equals(selParams.get(j).getName())) {
								selected = true;
								break;
							}
						}

						for(int j= 0; j < params.size(); ++j) {
                            String pName = params.get(j).getDisplayName();

                            if (comp.getName().equals(pName)) {
								exists = true;
								break;
							}
						}

						if(!selected && exists) {
							dtComponent.removeParameter(comp);
						}
					}
				}
			}

			// Writes every known parameter's toString, joined with "&&"; loadParameters splits on
			// that same delimiter for versioned components.
			File allOutputParameterFile = IOUtil.createLocalTempFile("OutParams.txt");

			allOutputParameterFile.createNewFile();
			if((outputFile.exists() || folderName.startsWith("{modeldir}")) && !allOutputParameterFile.exists()) {
				allOutputParameterFile.createNewFile();
			}

			out = null;

			if(allOutputParameterFile.exists()) {
				out = new PrintWriter(new FileWriter(allOutputParameterFile));

				for(int i = 0; i < params.size(); ++i) {
					AbaqusParameter p = params.get(i);
					if(i != 0) {
						out.write("&&");
					}

					out.write(p.toString());
				}
				out.close();
			}

			DtVariable allParamsFile = null;

			// The property is removed and set again so no earlier content survives; switching the
			// handler to the inline type while keeping the resource name stores the contents in
			// the model, after which the temp file may be deleted.
			if(dtComponent.hasProperty("OutParamsFile")) {
				dtComponent.removeProperty("OutParamsFile");
			}

			if(allOutputParameterFile.exists()) {
				allParamsFile = AbaqusEditor.setFileProperty("OutParamsFile",allOutputParameterFile,6,dtComponent);

				FileValueType fvt = (FileValueType) ((DtScalarVariable)allParamsFile).getValueObj();
				String name = fvt.getHandler().getResourceName();

				fvt.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline", Version.LATEST, allParamsFile.getModelManager()));
				fvt.getHandler().setResourceName(name);

				if(AbaqusVars.CLEANUP) allOutputParameterFile.delete();
			}

			// Same treatment for the selected-parameters file under the property named by
			// getSelectedFileParameterProperty.
			if(selectedParametersFile.exists()) {
				allParamsFile = AbaqusEditor.setFileProperty(getSelectedFileParameterProperty(),selectedParametersFile,6,dtComponent);

				FileValueType fvt = (FileValueType) ((DtScalarVariable)allParamsFile).getValueObj();
				String name = fvt.getHandler().getResourceName();

				fvt.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline", Version.LATEST, allParamsFile.getModelManager()));
				fvt.getHandler().setResourceName(name);

				if(AbaqusVars.CLEANUP) selectedParametersFile.delete();
			}

			// Parameters from the baseline list that were not saved this time are removed, then
			// the baseline is cleared so the next read records a fresh one.
			if(oldParams !=null) {
                for(int i = 0; i < oldParams.size(); ++i) {
                    AbaqusParameter p = oldParams.get(i);
                    if(!paramList.contains(p.getDisplayName()) && dtComponent.hasParameter(p.getDisplayName()))
                    {
                        dtComponent.removeParameter(p.getDisplayName());
                    }
                }
                oldParams = null;
            }

			File userScript = new File(basePath+ "userscript_odb.py");

			// The custom-script file parameter uses the inline handler when the input is stored in
			// the model and the file handler otherwise, keeping the resource name in both cases.
			if(customScripts.isSelected() && (userScript.exists() || basePath.startsWith("{modeldir}"))){
				String userScriptParamName = parent.convertFileName(userScript.getName());

				DtVariable customScriptFileParam = parent.setFileParameter(userScriptParamName, userScript,6);

				if(parent.getInputInModel()) {
					FileValueType fvt = (FileValueType) ((DtScalarVariable)customScriptFileParam).getValueObj();
					String name = fvt.getHandler().getResourceName();

					fvt.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline", Version.LATEST, customScriptFileParam.getModelManager()));
					fvt.getHandler().setResourceName(name);
				}
				else {
					FileValueType fvt = (FileValueType) ((DtScalarVariable)customScriptFileParam).getValueObj();
					String name = fvt.getHandler().getResourceName();

					fvt.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerFile", Version.LATEST, customScriptFileParam.getModelManager()));
					fvt.getHandler().setResourceName(name);
				}
			}

			// Data flows are recreated only inside a parent: mappingsTo runs from this component's
			// parameter to each target, mappingsFrom from each source into it, and an entry is
			// skipped when its renamed name is null or not on the component.
			DtComponent parentComp = dtComponent.getParentComponent();

			if (parentComp != null)
			{
				Map<String, List<DtVariable>> mappingsTo = allParamsPanel.getMappingsTo();
				for (Map.Entry<String, List<DtVariable>> entry : mappingsTo.entrySet())
				{
					String newName = allParamsPanel.getRenamedVar(entry.getKey());
					if(newName != null && dtComponent.hasParameter(newName)) {
						DtVariable oParam = dtComponent.getParameter(newName);
						for(DtVariable var : entry.getValue())
						{
							parentComp.addDataFlow(DtModelManager.createDataFlow(oParam, var));
						}
					}
				}

				Map<String, List<DtVariable>> mappingsFrom = allParamsPanel.getMappingsFrom();
				for (Map.Entry<String, List<DtVariable>> entry : mappingsFrom.entrySet())
				{
					String newName = allParamsPanel.getRenamedVar(entry.getKey());
					if(newName != null && dtComponent.hasParameter(newName)) {
						DtVariable oParam = dtComponent.getParameter(newName);
						for(DtVariable var : entry.getValue())
						{
							parentComp.addDataFlow(DtModelManager.createDataFlow(var, oParam));
						}
					}
				}
			}
		}
		catch (VariableException ve) {
			SysLog.log(3, ve, ResMgr.getMessage(CLASS, 88711, "Error saving output options"));
		} catch (DtModelException dtme) {
			SysLog.log(3, dtme, ResMgr.getMessage(CLASS, 88711, "Error saving output options"));
		} catch (IOException ioe) {
			SysLog.log(3, ioe, ResMgr.getMessage(CLASS, 88711, "Error saving output options"));
		}

		// refresh everything
		if (!linkingComps) {
			allParamsPanel.setAvailableAbaqusParameters(params, filters, null);
			selectSavedParams();	
		}
	}

	/**
	 * Restores the tab from the component's stored properties and rebuilds params, filters and the
	 * parameter panel.
	 */
	public void loadParameters() {
		// Clearing reread lets the next save prune unselected parameters.
		reread = false;
		allParamsPanel.loadPanel();

		try {
			DtScalarVariable prop = (DtScalarVariable) dtComponent.getProperty("ComputeValues");
			computeValues.setSelected(prop.getValueObj().getAsBoolean());

            prop = (DtScalarVariable) dtComponent.getProperty("outputCustomScripts");
            customScripts.setSelected(prop.getValueObj().getAsBoolean());

            prop = (DtScalarVariable) dtComponent.getProperty("usePython");
            usePythonToRunCustomScripts.setSelected(prop.getValueObj().getAsBoolean());

			prop = (DtScalarVariable) dtComponent.getProperty("outputFile");
			setFilePath(prop.getValueObj().getAsString());

			File oFile = new File(getFilePath());
			String newFileName = parent.convertFileName(oFile.getName());

			// The save-to-DB choice is restored from the file parameter whose name is built with
			// convertFileName.
			if(dtComponent.hasParameter(newFileName)) {
				DtScalarVariable param = (DtScalarVariable) dtComponent.getParameter(newFileName);
				parent.setOutputSaveToDB(param.isSaveToDB());
			}

			boolean useJobParseMethod = false;
			// A non-empty versionCreated value selects the newer parse mode, which affects both
			// the delimiter and how AbaqusParameter reads each entry.
			if (dtComponent.hasProperty("versionCreated")) {
				String version = ((DtScalarVariable) dtComponent.getProperty("versionCreated")).getValueObj().getAsString();
				if (version == null || version.equals("")) {
					useJobParseMethod = false;
				}
				else {
					useJobParseMethod = true;
				}
			}

			String[] outParams = null;

			// Without an OutParamsFile property, the OutParams string is split on "*".
			if(!dtComponent.hasProperty("OutParamsFile")) {
				prop = (DtScalarVariable) dtComponent.getProperty("OutParams");
				outParams = prop.getValueObj().getAsString().split("\\*");
			}
			else {
				DtVariable var = dtComponent.getProperty("OutParamsFile");

				FileValueType fvt = (FileValueType) ((DtScalarVariable)var).getValueObj();
				StringBuffer paramsBuf = new StringBuffer();

				// Lines are joined with '\n' between them, so a trailing newline in the stored
				// file is dropped.
				if(fvt.getHandler() != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader(fvt.getHandler().getInputStream()));
					String currentLine = br.readLine();
					boolean first = true;
					while(currentLine != null) {				
						if(!first) {
							paramsBuf.append('\n');
						}
						first = false;
						paramsBuf.append(currentLine);

						currentLine = br.readLine();
					}
					br.close();
				}
				// Versioned components split on "&&" unless it is absent, then on "*"; others
				// always split on "*", e.g. "a&&b" gives [a, b] when versioned but the single
				// entry "a&&b" otherwise.
				String delimiter = "&&";
				if (useJobParseMethod) {
					if (paramsBuf.indexOf(delimiter) == -1) {
						delimiter = "\\*";
					}
				}
				else {
					delimiter = "\\*";
				}
				outParams = paramsBuf.toString().split(delimiter);

			}

			params.clear();
			filters.clear();

			// Splitting empty text yields one empty entry, so a blank first entry is read as no
			// parameters at all.
			if(outParams.length <= 0 || outParams[0].trim().equals("") == true) {
			} else {
				for(int i = 0; i < outParams.length; ++i) {
					AbaqusParameter param = new AbaqusParameter(outParams[i], useJobParseMethod);
					params.add(param);
					filters.add(param.getFilterString());
				}
			}

			allParamsPanel.setAvailableAbaqusParameters(params, filters, null);

			selectSavedParams();

			// A blank output path also clears the associated-files combo box.
			if (getFilePath().trim().equals("")) {
				associatedFilesList.removeAllItems();
			}

		}
		catch (VariableException ve) {
			SysLog.log(3, ve, ResMgr.getMessage(CLASS, 59085, "Error loading output options"));
		}
		catch (DtModelException dtme) {
			SysLog.log(3, dtme, ResMgr.getMessage(CLASS, 59085,"Error loading output options"));
		}
		catch (FileNotFoundException fde) {
			SysLog.log(3, fde, ResMgr.getMessage(CLASS, 59085, "Error loading output options"));
		}
		catch (IOException ioe) {   
			SysLog.log(3, ioe, ResMgr.getMessage(CLASS, 59085, "Error loading output options"));
		}
		// Runs whether loading succeeded or an error was logged.
		handleUsePythonCheckBox();
	}

	/**
	 * This value tags the parameters this tab owns; saveParameters compares each parameter's mode
	 * against it when pruning.
	 */
	@Override
	protected int getMode() {
		return 2;
	}

	protected String getSelectedParameterProperty() {
		return "OutSelectedParams";
	}

	protected String getSelectedFileParameterProperty() {
		return "OutSelectedFileParams";
	}

	/**
	 * Returns the chosen File, null when the choice is not an existing regular file, or
	 * Boolean.FALSE when the dialog is cancelled; it starts in the current path's folder if that
	 * exists, else in the last opened folder.
	 */
	protected Object fileBrowser() {
		File startFile = IOUtil.getLastOpenDir();

        try {
            String sPath = getFilePath();
            if (sPath != null && !sPath.equals("")) {
                File f = new File(sPath);

                if (!f.isDirectory()) {
                    f = f.getParentFile();
                }

                if (f.exists()) {
                    startFile = f;
                }
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }

		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(ResMgr.getMessage(CLASS, 52918, "Select Output File"));
		fc.setCurrentDirectory(startFile);
		fc.addChoosableFileFilter(odbFilter);
		fc.setFileFilter(odbFilter);

		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File fileName = fc.getSelectedFile();

			if (fileName == null || !fileName.exists() || !fileName.isFile()) {
				return null;
			}

			IOUtil.setLastOpenDir(fileName.getParentFile());
			associatedFilesList.removeAllItems();

			// The associated-files list is filled from the chosen file's folder only for a .cae
			// input with PARSE_ALL.
			if(parent.getInpTab().getFilePath().endsWith(".cae") && parent.getOutputFileParseOpt().equals(AbaqusEditor.PARSE_ALL)) {
				MultipleCAE.fillComboboxItems(associatedFilesList, fileName.getParent());
			}

			return fileName;
		}
		return Boolean.FALSE;
	}

	/**
	 * Supplies ReadOutputFile as this tab's read task.
	 */
	protected AbstractAbaqusFileTab.ReadFile getNewReadFile() {
		return new ReadOutputFile();
	}

	/**
	 * This tab reads no config file of its own.
	 */
	@Override
	protected void readConfigFile(String string) {
		return;
	}

	/**
	 * oldFile is captured only when empty, and saveParameters resets it, so several browses before
	 * a save still compare against the path that was last saved.
	 */
	protected void setFile(File f) {
		if(oldFile == null || oldFile.equals("")) oldFile = getFilePath();
		txtFilePath.setText(f.getPath());
	}

	@Override
	protected boolean enableComputeValues() {
		return true;
	}

	/**
	 * Tooltip text for the custom-script check box.
	 */
	protected String getCustomScriptToolTip() {
		return ResMgr.getMessage(CLASS,24991,"Select check box to enable use of custom python script userscript_odb.py.  This allows additional output parameters to be defined or postprocessing steps performed.");
	}

    /**
     * Returns useJobName.
     */
    public String getUseFileName() {
        return useJobName;
    }

	public void setUseJobName(String string) {		
		useJobName = string;
	}
}
