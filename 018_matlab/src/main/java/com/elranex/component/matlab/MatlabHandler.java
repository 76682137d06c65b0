package com.elranex.component.matlab;

import com.elranex.common.BuildInfo;
import com.elranex.common.i18n.IString;
import com.elranex.component.matlab.utils.Action;
import com.elranex.component.matlab.utils.Command;
import com.elranex.component.matlab.utils.Mapping;
import com.elranex.component.matlab.utils.MappingSet;
import com.elranex.component.matlab.utils.MatlabUtils;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.preferences.PreferenceSet;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MatlabHandler extends DefaultComponentHandler
{
	private static final transient Class<?> CLASS = MatlabHandler.class;
	private static final String ACTION_LIST_INITIALIZE = "initialize actions";
	private static final String ACTION_LIST_EXECUTE = "execution actions";
	private static final String ACTION_LIST_FINALIZE = "finalize actions";
	/**
	 * The order is initialize, execute, finalize; a rename is applied to every list in this order.
	 */
	private static final String[] ACTION_LIST_NAMES = {ACTION_LIST_INITIALIZE, ACTION_LIST_EXECUTE, ACTION_LIST_FINALIZE};
	private AggregateVariable valIniActions;
	private AggregateVariable valExeActions;
	private AggregateVariable valFinActions;
	private String name = "";
	
	public void initHandler(DtComponent dtComp) throws SDKException 
	{
		super.initHandler(dtComp);

		// Reject releases older than major version 3
		BuildInfo buildInfo = new BuildInfo();
                // The check runs after super.initHandler, so the base handler is already set up
                // when an older release is rejected.
                if (buildInfo.getMajorVersion() < 3)
                    throw new SDKException(new IString(CLASS, 87327, "This component is not supported in this release of the system."));
	}


	//
	// Load the component properties when added to a model.
	//
	public void addedToModel() throws SDKException
	{
             // getProperties fills the cached action lists and name. getUsedParameters reads these
             // fields without reloading, so this or modelLoaded must have run first.
             getProperties();
	}
        
        public void modelLoaded(ProgressRange progressRange) throws SDKException
        {
            getProperties();
        }
        
        private void getProperties() throws SDKException
        {
            try
            {
                // Get attributes that will apply to all mappings
                name = myComponent.getName();
                
                valIniActions = (AggregateVariable) myComponent.getProperty(ACTION_LIST_INITIALIZE);
                valExeActions = (AggregateVariable) myComponent.getProperty(ACTION_LIST_EXECUTE);
                valFinActions = (AggregateVariable) myComponent.getProperty(ACTION_LIST_FINALIZE);

                // Convert Socket Channel (0) components to Java Channel (2).
                ScalarVariable channel = (ScalarVariable) myComponent.getProperty("channel");
                if((int) channel.getValueObj().getAsInt() == 0)
                {
                    // Grab the socket channel command based on how the value for it was recorded in the model.
                    String matlabCommand = myComponent.getMetaModel().getPreferences().getPreferenceValue("Matlab Socket Channel Command","");
                    // A command recorded in the model wins over the preference. Its tagged
                    // properties are then removed, and the channel is set to 2, so this conversion
                    // runs only once.
                    if(myComponent.hasPropertyByTag("UseMatlabSocketChannel"))
                    {
                        matlabCommand = ((ScalarVariable) myComponent.getPropertyByTag("MatlabSocketChannelCommand")).getValueObj().getAsString();
                        myComponent.removePropertyByTag("UseMatlabSocketChannel");
                        myComponent.removePropertyByTag("MatlabSocketChannelCommand");
                        myComponent.removePropertyByTag("MatlabSocketChannelHost");
                        myComponent.removePropertyByTag("MatlabSocketChannelPort");
                    }

                    channel.getValueObj().setValue(2L);
                    ScalarVariable command = (ScalarVariable) myComponent.getProperty("matlabCommand");
                    command.getValueObj().setValue(matlabCommand);
                }
                
                // This section configures the JRE properties from the preferences.
                // The definition of isJRESpecified indicates that the
                // configuration code below has been run once since the 
                // configuration value of the other properties may have 
                // changed through the GUI by the user.
                ScalarVariable isJreSpecified = (ScalarVariable) myComponent.getProperty("isJRESpecified");
                // The flag is set last, so preferences are copied only once per component and
                // later edits to these properties are not overwritten. If a step before it throws,
                // the flag stays false and the copy is tried again on the next load.
                if(!isJreSpecified.getValueObj().getAsBoolean())
                {
	                PreferenceSet prefs = myComponent.getMetaModel().getPreferences();

            		// With no stored preference, the Isight JRE is used.
            		boolean useIsight = prefs.getPreferenceValue("Use Isight JRE for Matlab application", true);
            		String customJRE  = prefs.getPreferenceValue("Path of custom JRE", "");

            		ScalarVariable isu = (ScalarVariable) myComponent.getProperty("useIsightJRE");
            		isu.getValueObj().setValue(useIsight);

            		ScalarVariable ssn = (ScalarVariable) myComponent.getProperty("pathCustomJRE");
            		ssn.getValueObj().setValue(customJRE);
                    
                    // Indicate that the preferences have been accounted for.
            		isJreSpecified.getValueObj().setValue(true);
                }
            }
            catch (Throwable e)
            {
                // Throwable is caught so that a failed cast on any property is also reported as an
                // SDKException.
                throw new SDKException(e, "Error initializing component Handler.");
            }
        }

	public void modelChanged(DtModelEvent modelEvent) throws DtModelException, VariableException 
	{
		super.modelChanged(modelEvent);
		// process compound event			
		if (modelEvent.getEventType() == 10) 
		{		
			// A compound event is unpacked and each part is handled on its own. Returning here
			// keeps the compound event itself out of the filter below.
			Iterator iterator = modelEvent.getAccumulatedEvents().iterator();
			while (iterator.hasNext())
				modelChanged((DtModelEvent)iterator.next());
			return;		
		}
		
		// Filter on expected events.
		if (modelEvent.getParentCompForEvent() == myComponent &&
				modelEvent.getEventType() == 3 &&
				(modelEvent.getChangeType() == 2 ||
						modelEvent.getChangeType() == 49))
		{
			DtVariable changedEl = (DtVariable)modelEvent.getModelElement();
			String oldName = (String) modelEvent.getOldValue();
			String newName = VariableUtil.getVariablePathAsString(changedEl);
			
			if (2 == modelEvent.getChangeType() &&
					newName.indexOf('.') >= 0)
			{
				// For change type 2 the old value is only the leaf name, so the parent path of the
				// new name is prepended. Example: newName "agg.y" with old value "x" gives oldName
				// "agg.x". For change type 49 the old value is used as given.
				int idx = newName.lastIndexOf('.');
				oldName = newName.substring(0, idx + 1) + oldName;
			}
			int oldLength = oldName.length();
			
			for(String idx: ACTION_LIST_NAMES)
			{
				DtAggregateVariable avBase = (DtAggregateVariable) myComponent.getProperty(idx);
				int size = avBase.getMemberList().size();
				for(int i = 0; i < size; ++i)
				{
					// Members are named by list name plus position, e.g. "execution actions0", and
					// each holds "Type0" and "Content0" with the same index.
					DtAggregateVariable av = (DtAggregateVariable)avBase.getAggregateMember(idx + i);
					String type = av.getScalarMember("Type" + i).getValueObj().getAsString();
					Value valObj = av.getScalarMember("Content" + i).getValueObj();
					String content = valObj.getAsString();
					if("Mapping".equals(type))
					{
						// Chop up the mapping string to parse out each pair of variables
						StringBuilder result = new StringBuilder(content.length());
						while(content.length() > 0)
						{
							// Each item keeps its trailing "; " separator, so appending the items
							// rebuilds the string unchanged apart from renamed entries. If no "; "
							// is left, the rest is taken as the last item.
							int index = content.indexOf("; ");
							index = index < 0 ? content.length() : index + 2;
							String item = content.substring(0, index);
							content = content.substring(index);
	
							// Replace the old name when it is followed by a blank or a member separator
							if (item.startsWith(oldName))
							{
								// The next-character check keeps a rename of "x" from touching a
								// mapping that starts with "x1". A following '.' still matches, so
								// members of a renamed aggregate are renamed too.
								char nextChar = item.charAt(oldLength);
								if (' '==  nextChar|| '.' == nextChar)
									item = newName + item.substring(oldLength);
							}
		
							// Add the item to the result
							result.append(item);
						}
						valObj.setValue(result.toString());
					}
					
					// If a matscript command is used as the action, the name would be contained in the action line.
					else if("MScript".equals(type) && content.equals(oldName))
						valObj.setValue(newName);
				}
			}
		}
	}	

	public void validate(List results) throws SDKException 
	{
		try
		{
			// Reloaded so validation sees the current property objects rather than those cached at
			// load time.
			getProperties();
			// A single error is reported only when all three lists are empty. Otherwise each list
			// is checked on its own.
			if(valIniActions.getMemberList().size() == 0 && valExeActions.getMemberList().size() == 0 && valFinActions.getMemberList().size() == 0)
				results.add(new ValidationResult(2, myComponent, new IString(CLASS, 83773, "{0}: No mappings or commands are defined", (Object) this.name), myComponent.getName()));	    		    
			else
			{
				validateActions(results,valIniActions,name);
				validateActions(results,valExeActions,name);
				validateActions(results,valFinActions,name);
				
				// Sanity check parallelism if capture console is used.
				boolean mappingOrder = ((ScalarVariable) myComponent.getPropertyByTag("captureConsole")).getValueObj().getAsBoolean();
				if(mappingOrder)
				{
					boolean isRunningDeterministic = false;
					// The run counts as a fixed directory when the component has a working
					// directory. Failing that, it counts when the model has a run directory and
					// subdirectories are disabled. Without a model manager it stays false.
					if (((ScalarVariable) myComponent.getPropertyByTag("workingdir")).getValueObj().
							getAsString().length() > 0)
						isRunningDeterministic = true;
					else
					{
						DtModelManager modelManager = this.myComponent.getModelManager();
						if (modelManager != null && modelManager.getModelProperties().getModelRunDir().length() > 0) 
							isRunningDeterministic =  !modelManager.getModelProperties().isSubDirsEnabled();
					}

					if(isRunningDeterministic)
					{
						results.add(new ValidationResult(2, myComponent, new IString(CLASS, 21800, 
								"{0}: Console output is to be captured while running in a fixed directory.  Parallel execution is not safe.", (Object) this.name), myComponent.getName()));	    		    
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new SDKException(e, e.getMessage());
		}
	}

	/**
	 * Helper function to validate actions
	 * 
	 * @param results
	 *            List of validation results to append to
	 * @param actionLine
	 *            Aggregate variable representing an action line
	 * @param name
	 *            Component name used in the messages
	 * @throws DtModelException
	 *             if error accessing model
	 */

	private void validateActions(List results, AggregateVariable actionLine, String name) throws DtModelException 
	{	    
		try 
		{
			/*
			 * Create a list of actions
			 */
			Mapping item = null;
			String identifier = null;
			Command command;
			MappingSet mappingset;
			// Command actions need text, MScript actions need an existing file parameter, and any
			// other type is treated as a MappingSet.
			ArrayList<Action> actions = MatlabUtils.createActions(actionLine);
			for (int k = 0; k < actions.size(); k++) 
			{
				Action action = actions.get(k);
				identifier = action.getIdentifier();
				String type = action.getType();

				if (type.equals("Command")) 
				{
					command = (Command) action;
					if (command.getCommand().equals("")) 
						results.add(new ValidationResult(
								2,
								myComponent,
								new IString(CLASS, 83198,
										"{0}: Matlab commands are not defined", (Object) name),
										identifier));

				}
				else if(type.equals("MScript"))
				{
					command = (Command) action;
					String fileParamName = command.getFileParameterName();
					if(fileParamName.equals(""))
					{
						results.add(new ValidationResult(
								2,
								myComponent,
								new IString(CLASS, 48466,
										"{0}: Matlab M-Script has no associated File parameter.", (Object) name),
										identifier));
					}
					else if (!myComponent.hasParameter(fileParamName))
						results.add(new ValidationResult(
								2,
								myComponent,
								new IString(CLASS, 62555,
										"{0}: Matlab M-Script File parameter has been deleted.", (Object) name),
										identifier));
				}
				else 
				{
					mappingset = (MappingSet) action;
					ArrayList<Mapping> mappings = mappingset.getMappings();
					for (int i = 0; i < mappings.size(); i++) 
					{
						item = mappings.get(i);

						//
						// Sanity check the Isight variable and array sizes.
						//
						String fiperVar = item.getFiperParam();
						VariableReference ref = null;
						// When the parameter is missing, ref stays null, so the type checks are
						// skipped but the MATLAB variable name is still checked.
						try {
							ref = new VariableReference(myComponent, fiperVar);
						} catch (VariableException ve) {
							results.add(new ValidationResult(
									2,
									myComponent,
									new IString(CLASS, 25525,
											"{0}: Isight parameter does not exist", (Object) name),
											identifier));
						}

						if (ref != null) { // IF exists

							// Structure 3 only warns. Arrays must be Real or Integer with fewer
							// than 3 dimensions. Scalars may also be Bool or String.
							int structType = ref.getStructure();
							if (structType == 3) {
								// Aggregates are not supported; just warn.
								results.add(new ValidationResult(
										3,
										myComponent,
										new IString(CLASS, 50081,
												"{0}: Mapping to/from MATLAB is not implemented for Isight aggregate parameters.",
												(Object) name), identifier));
							} else {
								// Gather data about the variable at hand.
								Variable vRef = ref.getVariable();
								String vType = vRef.getType();

								boolean isB = vType.equals("com.elranex.datatype.Real");
								isB |= vType.equals("com.elranex.datatype.Integer");

								// A 3-dimensional array of an unsupported type gets both the
								// dimension and the type warning.
								if (structType == 2) {
									int numDims = ((ArrayVariable)vRef).getNumDims();
									if (numDims >= 3)
										results.add(
												new ValidationResult(
														3,
														myComponent,
														new IString(CLASS, 87570,
																"{0}: Mapping to/from MATLAB is not implemented for {1}-dimensional Isight array parameters.",
																new Object[] { name, new Integer(numDims) }),
																identifier));
								} else if (structType == 1) {
									// scalar bools and strings are supported as well
									isB |= vType.equals("com.elranex.datatype.Bool");
									isB |= vType.equals("com.elranex.datatype.String");
								}

								// Is the datatype supported?
								if (!isB)
									results.add(
											new ValidationResult(
													3,
													myComponent,
													new IString(CLASS, 76360,
															"{0}: Mapping to/from MATLAB is not implemented for Isight array parameters of type {1}.",
															new Object[] { name, vType }),
															identifier));
							}
						}

						//
						// Sanity check the variable name at the child node.
						//
						String matlabVar = item.getMatlabVariable();
						if(matlabVar.equals(""))
						{
							// Unlike the other results, this one passes no identifier argument;
							// the identifier goes into the message text instead.
							results.add(new ValidationResult(
									2,
									myComponent,
									new IString(CLASS, 27146,
											"{0}: Matlab variable is not specified in {1}.",
											new Object[] {name, identifier})));
						}						
					}
				}
			}
		}
		catch (VariableException ve) 
		{
			// VariableException from building actions or resolving variables is rethrown as a
			// model exception.
			throw new DtModelException(ve, new IString(CLASS, 90645, "Unexpected error validating "));
		}	
	}

	/**
	 * Returns the set of parameter names the actions refer to, with duplicates merged. Returns
	 * null when they cannot be determined.
	 */
	public Collection<String> getUsedParameters() throws SDKException
	{
		try
		{
			// all used variables must be in this collection
			HashSet<String> result = new HashSet<String>();

			// search initialize actions
			getUsedParamsActions(result, valIniActions);

			// search execute actions
			getUsedParamsActions(result, valExeActions);

			// search finalize actions
			getUsedParamsActions(result, valFinActions);

			// find MATLAB_CONSOLE parameter
			if (myComponent != null)
			{
				try
				{
					if (myComponent.hasParameter("MATLAB_CONSOLE"))
						result.add("MATLAB_CONSOLE");
				}
				catch (DtModelException e)
				{
					// A failed lookup makes the whole result null rather than a partial set.
					result = null;
				}
			}

			return result;
		}
		catch (VariableException e)
		{
			// Undetermined due to failure; return null.
		}

		return null;
	}

	private void getUsedParamsActions(final HashSet<String> appender, AggregateVariable actionLine) throws VariableException
	{
		// Create a list of actions
		ArrayList<Action> actions = MatlabUtils.createActions(actionLine);

		for (Action action : actions)
		{
			String type = action.getType();
			String reference = null;

			//MATLAB Command has no parameter
			if (type.equals("Command"))
			{
				//Nothing to do here
				continue;
			}
			else if (type.equals("MScript"))
			{
				// The file parameter name is added even when it is empty.
				reference = ((Command)action).getFileParameterName();
				appender.add(reference);
				continue;
			}

			//for mapping action line
			Mapping item = null;
			ArrayList<Mapping> mappings = ((MappingSet)action).getMappings();
			for (int i = 0; i < mappings.size(); i++)
			{
				item = mappings.get(i);
				reference = item.getFiperParam();
				appender.add(reference);
			}
		}
	}
}
