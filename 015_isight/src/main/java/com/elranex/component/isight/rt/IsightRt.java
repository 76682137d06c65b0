package com.elranex.component.isight.rt;

import com.elranex.common.Util;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.common.utils.VariableMapper;
import com.elranex.component.isight.dt.IsightEditor;
import com.elranex.component.isight.util.MinIsightVersion;
import com.elranex.isight.clients.remoteisight.RemoteIsight;
import com.elranex.isight.common.Log;
import com.elranex.isight.common.LogListener;
import com.elranex.isight.interfaces.NoLicenseRuntimeException;
import com.elranex.isight.interfaces.ProcessStartRuntimeException;
import com.elranex.isight.manager.DynamicDataModelManager;
import com.elranex.isight.manager.local.LocalRepositoryDataModel;
import com.elranex.isight.manager.remote.RemoteModelDataModel;
import com.elranex.isight.manager.remote.RemoteProcessDataModel;
import com.elranex.isight.publisher.IsightModel;
import com.elranex.isight.publisher.IsightProcess;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.RuntimeMessage;
import com.elranex.sdk.runtime.RuntimeMessageJobCanceled;
import com.elranex.sdk.runtime.RuntimeMessageJobEnded;
import com.elranex.sdk.runtime.RuntimeMessageListener;
import com.elranex.sdk.runtime.RuntimeMessageTimeout;
import com.elranex.sdk.runtime.StationEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.VariableException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class IsightRt extends AbstractComponent implements RuntimeMessageListener {
	private static final transient Class<IsightRt> CLASS = IsightRt.class;
	/**
	 * Discrete values are stored as one string separated by char 127. StringTokenizer skips empty
	 * tokens between separators.
	 */
	private final String DISCRETE_SEPARATOR = "" + (char) 127;
	private AggregateVariable mappingsVar;
	private static final int MAX_PERSISTENSE_NUM = 3;
	/**
	 * Shared by every instance of this class and guarded by synchronizing on the list itself. It
	 * holds at most MAX_PERSISTENSE_NUM entries keyed jobId@componentId, kept sorted with the
	 * comparator. The last element is the one released when the list is full.
	 */
	private static ArrayList persistedIsight = new ArrayList(MAX_PERSISTENSE_NUM);
	private ISightObjectComparator comparator = new ISightObjectComparator();
	private IsightDetails details = null;
	private IsightLogListener logListener = new IsightLogListener(null);
	private RemoteIsightComponent remoteIsight = null;
	private Boolean iSIGHT_correctVersion_installed = null;
	private DynamicDataModelManager dataModelMgr = null;
	private Timer isightTimer = new Timer(true);
	
	public IsightRt() {
		// The timer is a daemon, so it never keeps the JVM alive. It first runs immediately and
		// then every 600000 ms. Each instance starts its own timer over the same shared list.
		isightTimer.schedule(new IsightTimerTask(), 0, 10*60*1000L); // schedule a service to run every 10 minutes
	}

	/**
	 * Configure the local directory
	 * @param runEnv - RuntimeEnviroment
	 * 
	 * @exception RtException
	 */
	public void configEnvironment(RuntimeEnv runEnv) throws RtException {
		runEnv.getJobLog().logDebug(new IString(CLASS, -1, "IsightRt.configEnvironment"));
		// Cleanup option 1 is only the starting value. The finally block in execute changes it to
		// 0 or 2 depending on stay-up and keepDir.
		runEnv.setLocalDirCleanupOption(1);
		
		boolean reinitializeValue = false;
		boolean stayUp = false;
		try
		{
			reinitializeValue = runEnv.getScalarPropertyByTag("reinitialize").getValueObj().getAsBoolean();
			stayUp = runEnv.getScalarPropertyByTag("open").getValueObj().getAsBoolean();
		}
		catch (Exception ex)
		{
			// The properties may be missing; keep the defaults.
		}
		
		
		// Same key format that execute and runtimeMessageReceived use: jobId@componentId.
		String persistedIsightID = runEnv.getJobId() + "@" +
			runEnv.getComponentId();
		IsightDetails isightDetails = null;

		if (!reinitializeValue && // not re-init
		    checkIfPersisted(persistedIsightID)) // and we should check persistent location
		{
			// Reusing the persisted instance's run directory keeps its files available to this
			// execution.
			isightDetails = getIsightDetails(persistedIsightID);
			// Reuse the run directory of the persisted instance.
			runEnv.setLocalDir(isightDetails.getRunDir());
		} // end if not re-initialize and we are persistent and we have it stored
	}

	public void initialize(StationEnv stationEnv) throws RtException {
		super.initialize(stationEnv);
		stationEnv.addRuntimeMessageListener(this);
	}
	
	public void execute(RuntimeEnv runEnv) throws RtException {
		try {
			runEnv.getJobLog().logDebug(new IString(CLASS, -1, "IsightRt.execute") );
			// Check that the value stored in design is a member of the discrete list.  If the value is not
			// we error out with an exception to prevent the job from running.
			try {
				// Only parameters present in the context are checked. Integer, Real and Bool
				// values are compared as numbers or booleans, and other types as exact strings.
				// For example, the list 1, 2, 5 with value 3 fails and reports the set as "1 2 5".
				List elements = runEnv.getAggregatePropertyByTag("Limits List").getMemberList();						
				for (Iterator p = elements.iterator(); p.hasNext();) {
					ScalarVariable element = (ScalarVariable) p.next();
					String name = element.getName();
					if (!runEnv.getContext().hasParameter(name))
						continue;
					ScalarVariable param = runEnv.getContext().getScalarParameter(name);
					String type = param.getType();

					String valueList = element.getValueObj().getAsString();
					StringTokenizer st = new StringTokenizer(valueList, DISCRETE_SEPARATOR);
					boolean match = false;
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						if( type.equals("com.elranex.datatype.Integer") )
						{
							if( param.getValueObj().getAsInt() == ( Integer.parseInt( token ) ) )
							{
								match = true;
								break;
							}
						}
						else if( type.equals( "com.elranex.datatype.Real" ) )
						{	
							if( param.getValueObj().getAsReal() == ( Double.parseDouble( token ) ) )
							{
								match = true;
								break;
							}
						}
						else if( type.equals( "com.elranex.datatype.Bool" ) )
						{
							if( param.getValueObj().getAsBoolean() == ( Boolean.valueOf( token ) ).booleanValue() )
							{
								match = true;
								break;
							}
						}
						else
						{	
							if ( param.getValueObj().getAsString().equals( token ) ) {
								match = true;
								break;
							}
						}
					}
					if (!match) {
						String badVal = param.getValueObj().getAsString();
						StringBuilder sb = new StringBuilder();
						StringTokenizer st2 = new StringTokenizer(valueList, DISCRETE_SEPARATOR);
						while (st2.hasMoreTokens()) {
							sb.append(st2.nextToken());
							if (st2.hasMoreTokens())
								sb.append(' ');
						}
						throw new RtException( new IString(CLASS, 40331, "Discrete Parameter \"{0}\" value \"{1}\" not a member of discrete set \"{2}\".",
									new Object[] { param.getName() , badVal , sb.toString() }) );
					}
				}
			} catch (VariableException e) {
				throw new RtException(e, new IString(CLASS, 7514, "Unable to access expected parameter."));
			}
			
			// Check for invalid file path
			try {
				// We do not know for sure what, if any, special characters iSIGHT might be sensitive to.
				// So, just warn about the three most common problem characters.
				String pathName = runEnv.getLocalDir().getCanonicalPath();
				// Only a warning is logged; execution continues.
				if (pathName.indexOf(' ') > 0||pathName.indexOf(';') > 0 ||pathName.indexOf('&') > 0) {
					runEnv.getJobLog().logWarn(
							new IString(CLASS, 8407, "{0}: iSIGHT is not guaranteed to execute properly in a directory containing spaces, \";\" or \"&\".\n" +
									 "Current Isight \"scratch directory\" (runEnv.getLocalDir()) is \"{1}\".", new Object[]{runEnv.getComponentPath(),pathName}));
				}
			} catch (IOException e) {
				throw new RtException(e, new IString( CLASS, 23138, "Isight Component: execute runEnv.getLocalDir() threw exception."));
			}
			
			// Checked once per instance and cached, so later executions reuse the result.
			if (iSIGHT_correctVersion_installed == null) {
				iSIGHT_correctVersion_installed = new MinIsightVersion().correctIsightVersion();	
			}
			if (! iSIGHT_correctVersion_installed) {
				IString msg = null;
				if (MinIsightVersion.isBadPerl())
					msg = MinIsightVersion.getBadPerlStr();
				else
					msg = new IString(CLASS, 53503, "Required version of iSIGHT, ({0} or higher), not found on this host.", "9.0.5" );
				runEnv.getJobLog().log(3, msg);
				throw new RtException(msg);
			}
								
			// Check the reinit settings
			boolean reinitializeValue = false;
			boolean stayUp = false;
			long keepDirType = -1;
			try
			{ 
				reinitializeValue = runEnv.getScalarPropertyByTag("reinitialize").getValueObj().getAsBoolean();
				stayUp = runEnv.getScalarPropertyByTag("open").getValueObj().getAsBoolean();
			}
			catch (Exception ex)
			{
				// The properties may be missing; keep the defaults.
			}

			boolean isStored = false;
			String persistedIsightID = runEnv.getJobId() + "@" + runEnv.getComponentId();
			isStored = checkIfPersisted(persistedIsightID); // if the job was started before
			// Reuses the live iSIGHT process. Stay-up is taken from this run's property, and the
			// list is re-sorted because the entry's status changed.
			if (!reinitializeValue && isStored) {
				details = this.getIsightDetails(persistedIsightID);
				this.remoteIsight = ((RemoteIsightComponent)details.getRemoteIsight());
				details.setStatus(IsightDetails.RUNNING);
				details.setStayUpAfterExecution(stayUp);
				this.reprioritizePersistenceList();
			}
			else {
				// The else below binds to this inner if. A slot is released only when no stored
				// instance exists for this key, since removing a stored one already frees a slot.
				if (reinitializeValue && isStored) {
					removePersistedIsight(persistedIsightID); // reinitialize means start iSIGHT over - remove the old instance if it exists
				}
				else // not reinitialize or by existing ISightHandle is not persisting.
				if (! anyEmptySlots()) { // If no empty slot
					// releaseSlot drops the last, lowest-ranked entry. This leaves room, so
					// addToPersistenceList, which adds nothing when the list is full, really
					// stores the new instance.
					releaseSlot(); // Then, always release the lowest priority slot.
				}

				dataModelMgr = new DynamicDataModelManager();
				String descriptionFile;
				String runMode;
				try {
					if (!runEnv.getContext().hasParameterByTag("Description File")) {
						throw new RtException(new IString(CLASS, 19154, "No iSIGHT ''Description File'' parameter found."));
					}
					FileValueType fv = (FileValueType) ((ScalarVariable) runEnv.getContext().getParameterByTag("Description File")).getValueObj();
					fv.getToOption();
					if (fv.getResolvedFileName() == null) {
						IString msg = new IString(CLASS, 31503, "iSIGHT description file was not specified - aborting execution");
						runEnv.getJobLog().logWarn(msg);
						runEnv.getJobLog().logWarn(msg);
						// Returns without throwing, so no iSIGHT run takes place, and the finally
						// block below still runs.
						return;
					}
					descriptionFile = fv.getLocalFileName();
					runMode = runEnv.getScalarPropertyByTag("Run Mode").getValueObj().getAsString();

					// Any run mode whose name contains "PriorityRankedPlan" is rejected before
					// iSIGHT starts.
					if( runMode.indexOf( "PriorityRankedPlan" ) >= 0 )
					{
						throw new RtException(new IString(CLASS, 84073, "Cannot use run mode \"{0}\" : Isight does not create Advisor plans automatically.", runMode ));
					}
				}
				catch (VarElementNotFoundException e) {
					throw new RtException(e, new IString(CLASS, 53765, "Did not find expected context parameter property."));
				}
				catch (RtException e) {
					throw e;
				}
				catch (Exception e) {
					throw new RtException(e, new IString(CLASS, 26640, "Unable to access ''Description File'' parameter."));
				}

				try {
					// BEGIN: Start iSIGHT
					LocalRepositoryDataModel localRepositoryDataModel = new LocalRepositoryDataModel(dataModelMgr);
					// The level is set before the Log is created and the listener is attached.
					Log.setDebugLevel(fiperDebugLevelToIsightDebugLevel(runEnv.getJobLog().getLevel()));
					new Log();
					Log.setLogListener(logListener);
					
					// Suppress starting up a DOS Window that iSIGHT
					// sometimes does when we extract from a zip file.
					IsightProcess.setSuppressWinSpawn( true );
	
					logListener.setRunEnv(runEnv);
					Vector args = new Vector();
					args.add("-visible");
					// The iSIGHT window is shown when "visible" is set or when iSIGHT stays open
					// after the run.
					if (runEnv.getScalarPropertyByTag("visible").getValueObj().getAsBoolean() || stayUp)
						args.add("yes");
					else
						args.add("no");
					localRepositoryDataModel.setIsightArgs(args);
					dataModelMgr.setRepositoryDataModel(localRepositoryDataModel);
					localRepositoryDataModel.setDescriptionFile(descriptionFile);
	
					RemoteModelDataModel remoteModelDataModel = new RemoteModelDataModel(dataModelMgr);
					dataModelMgr.setModelDataModel(remoteModelDataModel);
	
					RemoteProcessDataModel remoteProcessDataModel = new RemoteProcessDataModel(dataModelMgr);
					dataModelMgr.setProcessDataModel(remoteProcessDataModel);

					// keepdirtype 2 always keeps the run directory. Value 1 keeps it only when
					// execute fails, which each failure path below sets.
					keepDirType = ((ScalarVariable)runEnv.getPropertyByTag("keepdirtype")).getValueObj().getAsInt();
					boolean keepDir = false;
					if (keepDirType == 2)
					{
						keepDir = true;
					}
					
					int dirCleanupOption = runEnv.getLocalDirCleanupOption();
	
					remoteIsight = new RemoteIsightComponent(descriptionFile, runMode, dataModelMgr, runEnv);
				
					// A time to kill of -1 makes the timer task use its one-hour default once this
					// entry is no longer RUNNING.
					details = new IsightDetails(persistedIsightID, remoteIsight, IsightDetails.RUNNING, -1, stayUp, runEnv.getLocalDir(), keepDir, dirCleanupOption);

					this.addToPersistenceList(details);
				}
				catch (Exception e) {
					if (keepDirType == 1 && details != null && persistedIsightID.equals(details.getID()))
					{
						details.setKeepDir(true);
					}
				
					throw new RtException(e, new IString(CLASS, 20515, "Failure initializing iSIGHT runtime component."));
				}
			}// end of else (stay up not specified or not running )
			
			try {
				// Files in the run directory are made executable before iSIGHT uses them.
				Util.unixChmodAll( runEnv.getLocalDir() , "+x" ); // Make all files like pInterface.pl executable
				
				// BEGIN: Connect to iSIGHT
				remoteIsight.setRunEnv(runEnv);
	
				ScalarVariable licRetryNumVar = (ScalarVariable) runEnv.getPropertyByTag("licenseRetryNumber");
				int retryNum = 1;
				try
				{
					// The property counts retries, so the total number of attempts is one more. A
					// value of "2" gives 3 connect attempts, and a non-numeric value gives a
					// single attempt.
					retryNum = Integer.parseInt( licRetryNumVar.getValueObj().getAsString() ) + 1;
				}
				catch( NumberFormatException e )
				{
					retryNum = 1;
				}
	
				ScalarVariable logRetryTimeVar = (ScalarVariable) runEnv.getPropertyByTag("licenseRetryTimeUnit");
				String retryTimeUnit = logRetryTimeVar.getValueObj().getAsString();
				ScalarVariable logRetryVar = (ScalarVariable) runEnv.getPropertyByTag("licenseRetry");
				double licenseRetry;
				try
				{
					licenseRetry = Double.parseDouble( logRetryVar.getValueObj().getAsString() );
				}
				catch( NumberFormatException e )
				{
					licenseRetry = 0;
				}
	
				long timeToSleep = 0;
				// Only "MIN" means minutes; any other unit is read as seconds. An interval of 1.5
				// gives 90000 ms with "MIN" and 1500 ms otherwise. A non-numeric interval gives no
				// wait.
				if( "MIN".equals( retryTimeUnit ) )
				{
					timeToSleep = new Double( licenseRetry * 60 * 1000 ).longValue();
				}
				else
				{
					timeToSleep = new Double( licenseRetry * 1000 ).longValue();
				}
	
				boolean connectionEstablished = remoteIsight.connectionIsEstablished();
				int loopCount = 0;
				Exception ex = null;
				boolean processNotStarted = false;
				IsightModel model = null;
				if (dataModelMgr.getRepositoryDataModel() != null) {
					model = (IsightModel) dataModelMgr.getRepositoryDataModel().getModel();
				}
				while ((!connectionEstablished) && (loopCount < retryNum))
				{
					// This try block should end up in exactly one of three states:
					// 1) Final state:	Started ok... Finished ok.
					// 2) Intermediate state:  license could not be avalaibled on this attempt,
					//						  license out of date error, or some other error where
					//						  iSIGHT failed to start the process. We sit in this
					//                        block waiting for another iteration through
					//                        the loop to succeed.
					// 3) Final State: iSIGHT could not be started, or some other error that will not
					//             clear up with a subsequent retry. We must get out here.
					try {
						remoteIsight.connect();
					}
					catch (NoLicenseRuntimeException e) {
						// Only a missing license keeps the loop going. A process start failure or
						// any other exception ends the retries at once.
						ex = e;
						// In this exception state, the process was started, but the license was not available.
						// We will get out of this block and wait to test again.
					}
					catch (ProcessStartRuntimeException e) {
						processNotStarted = true;
						runEnv.getJobLog().log(3, new IString(CLASS, 17441,	"Error starting iSIGHT process.\n"));
						// If any output to stderr or stdout, write it out to the job log
						String stdErr = model.getStdErr();
						String stdOut = model.getStdOut();
						if (stdErr.length() != 0)
							runEnv.getJobLog().log(3, new IString(CLASS, 62697, "StdErr: {0}", stdErr));
						if (stdOut.length() != 0)
							runEnv.getJobLog().log(3, new IString(CLASS, 21625, "StdOut: {0}", stdOut));
	
						ex = e;
						break;// This is a non recoverable error. Get out of here.
					}
					catch (Exception e) {
						ex = e;
						break;// Unexpected exception, get out ot here. We can't recover from this.
					}
					loopCount++;
	
					connectionEstablished = remoteIsight.connectionIsEstablished();
					if (!connectionEstablished) {
						 // Could not connect.
						 // Log the stderr and stdout from the starting of this attempt. 
						if (model != null) {
							String stdErr = model.getStdErr();
							String stdOut = model.getStdOut();
							if (stdErr.length() != 0)
								runEnv.getJobLog().log(3, new IString(CLASS, 62697, "StdErr: {0}", stdErr));
							if (stdOut.length() != 0)
								runEnv.getJobLog().log(3, new IString(CLASS, 21625, "StdOut: {0}", stdOut));
						}
					}
	
					// There is no sleep after the last attempt. Clearing ex after the wait means
					// any reported cause comes from the latest attempt. An interrupt ends the
					// retries immediately.
					if ((loopCount < retryNum) && !connectionEstablished) {
						try {
							Thread.sleep(timeToSleep);
							ex = null;
						}
						catch (InterruptedException interruptedEx) {
							break;
						}
					}
				}
	
				if (!remoteIsight.connectionIsEstablished()) {
					if (keepDirType == 1)
					{
						details.setKeepDir(true);
					}
	
					if (loopCount > retryNum) {
						loopCount = retryNum;
					}
	
					if( processNotStarted )
					{
						throw new RtException( ex, new IString(CLASS, 14504, "Unexpected Error while attempting to start iSIGHT process." ));
					}
					else
					{
						// The interval is shown in whole seconds, so 1500 ms is reported as 1.
						throw new RtException(ex, new IString(CLASS, 81057,
							"Failure to establish connection with isight, after {0,number} attempts, and retry interval of {1,number} seconds.",
							new Object[] { new Integer(loopCount), new Long(timeToSleep/1000) }));
					}
				}
			}
			catch (RtException e) {
				throw e;
			}
			catch (Exception e) {
				if (keepDirType == 1)
				{
					details.setKeepDir(true);
				}
			
				throw new RtException(e, new IString(CLASS, 20515, "Failure initializing iSIGHT runtime component."));
			}
	
			// BEGIN: Set Values
			Context context = runEnv.getContext();
			// Build a hashtable containing pairs for the data exchange
			HashMap inputs = new HashMap();
			HashMap results = new HashMap();
			try {
				//Get Mappings Map
				mappingsVar = runEnv.getAggregatePropertyByTag("mappings");
		
				// Build a map of inputs
				AggregateVariable inputVar = runEnv.getAggregatePropertyByTag("Inputs List");
				HashMap inputHash = VariableMapper.aggregateToHashMap(inputVar);
				for (Iterator iter = inputHash.keySet().iterator(); iter.hasNext();) {
					String isightName = (String)iter.next();
					String fiperName = IsightEditor.getMappedName(isightName, mappingsVar, true);
					boolean bChecked = ((Boolean)inputHash.get(isightName)).booleanValue();
					if (bChecked) {
						if (context.getParameter(fiperName) instanceof ArrayVariable){
							ArrayVariable arrInput = context.getArrayParameter(fiperName);
							setArrayValue(arrInput, inputs, false);
						}
						else{
							ScalarVariable scalInput = context.getScalarParameter(fiperName);
							inputs.put(isightName, scalInput.getValueObj().getAsString());
						}
					}
				}
			}
			catch (Exception e) {
				if (keepDirType == 1)
				{
					details.setKeepDir(true);
				}
				
				throw new RtException(e, new IString(CLASS, 96759,"Unable to read inputs."));
			}

			// BEGIN: Run Isight
			int ret = remoteIsight.run(inputs, results,true);
			
			// Detaches the job log, so later iSIGHT messages are dropped instead of being written
			// to this job's log.
			logListener.setRunEnv(null);
			// Marked DONE before the return code is checked, so even a failed run becomes eligible
			// for the timer's cleanup.
			details.setStatus(IsightDetails.DONE);
			if (ret != 0) {
				String stdErr = ((IsightModel) dataModelMgr.getRepositoryDataModel().getModel()).getStdErr();
				String stdOut = ((IsightModel) dataModelMgr.getRepositoryDataModel().getModel()).getStdOut();
				if (stdErr.length() != 0)
					runEnv.getJobLog().log(3, new IString(CLASS, 62697, "StdErr: {0}", stdErr));
				if (stdOut.length() != 0)
					runEnv.getJobLog().log(3, new IString(CLASS, 21625, "StdOut: {0}", stdOut));

				if (keepDirType == 1)
				{
					details.setKeepDir(true);
				}
				
				// Map the return code of RemoteIsight.run() to an error message.
				if( ret == 2 ) {
					throw new RtException(new IString(CLASS, 35967, "iSIGHT process exited before run was requested."));
				} else if(ret == 3 ) {
					throw new RtException(new IString( CLASS, 42824, "iSIGHT run produced an unusable result, which usually means the isight process exited unexpectedly after run request started."));
				} else if ( ret == 4 ) {
					throw new RtException(new IString(CLASS, 92672, "iSIGHT run produced an infeasible result."));
				} else {
					throw new RtException(new IString(CLASS, 21430, "iSIGHT run unexpectantly failed."));
				}
			}
		
			try {
				// Write back all inputs configured for write back
				AggregateVariable inputVar = runEnv.getAggregatePropertyByTag("Inputs List");
				HashMap inputHash = VariableMapper.aggregateToHashMap(inputVar);//This is keys in Input List
				for (Iterator iter = inputHash.keySet().iterator(); iter.hasNext();) {
					String isightName = (String)iter.next();//This is isight name
					String fiperName = IsightEditor.getMappedName(isightName, mappingsVar, true);
					boolean bChecked = ((Boolean)inputHash.get(isightName)).booleanValue();
					if (bChecked) {
						if (context.getParameter(fiperName) instanceof ArrayVariable){
							ArrayVariable arrInput = context.getArrayParameter(fiperName);
							//Here we don't take inputs but pass all information to set value
							setArrayValue(arrInput, results, true);
						}
						else{
							if (results.containsKey(isightName)) {
								String resultValue = (String)results.get(isightName);
								
								ScalarVariable scalInput = context.getScalarParameter(fiperName);
								scalInput.getValueObj().setValue(resultValue);	
							}
						}
					}
				}
			}
			catch (Exception e) {
				if (keepDirType == 1)
				{
					details.setKeepDir(true);
				}
				
				throw new RtException(e, new IString(CLASS, 45187, "Unable to access inputs."));
			}
			
			try {
				// Write back all outputs configured for write back
				AggregateVariable outVar = runEnv.getAggregatePropertyByTag("Outputs List");
				HashMap outHash = VariableMapper.aggregateToHashMap(outVar);
				for (Iterator iter = outHash.keySet().iterator(); iter.hasNext();) {
					String isightName = (String)iter.next();
					String fiperName = IsightEditor.getMappedName(isightName, mappingsVar, true);
					boolean bChecked = ((Boolean)outHash.get(isightName)).booleanValue();
					if (bChecked) {
						if (context.getParameter(fiperName) instanceof ArrayVariable){
							ArrayVariable arrOut = context.getArrayParameter(fiperName);
							//Here we don't take outputs but pass all information to set value
							setArrayValue(arrOut, results, true);
						}
						else{
							if (results.containsKey(isightName)) {
								String resultValue = (String)results.get(isightName);
								ScalarVariable scalOut = context.getScalarParameter(fiperName);
								scalOut.getValueObj().setValue(resultValue);	
							}
						}
					}
				}
			}
			catch (Exception e) {
				if (keepDirType == 1)
				{
					details.setKeepDir(true);
				}
				
				throw new RtException(e, new IString(CLASS, 94422, "Unable to access outputs."));
			}
		}
		finally		{
			try { // Try to do the next *inside* a finally...
				// Stay-up instances keep their process running, and the cleanup option becomes 2
				// when keepDir is set. Other instances are shut down. Their option becomes 0
				// unless keepDir is set, and their entry leaves the shared list.
				if (details.isStayUpAfterExecution()) {
					if (details.getKeepDir() == true) {
						runEnv.setLocalDirCleanupOption(2);	
					}
				}
				else {
					details.getRemoteIsight().shutdown();
	
					if (details.getKeepDir() == false) {
						runEnv.setLocalDirCleanupOption(0);	
					}
					if (checkIfPersisted(details.getID()))
						this.removeFromPersistenceList(details);
				}
				details = null;
			}
			catch (Throwable th) { // ...to make sure that logging the exception doesn't
				// munge the original "environment-beating" exception.
				runEnv.getJobLog().log(0, th);
			}
		}
	}
    
	public void destroy(StationEnv stationEnv) throws RtException {
		try {
			isightTimer.cancel();
			// The list is static, so dispose empties it for every instance of this class, not just
			// this one.
			dispose();
			stationEnv.removeRuntimeMessageListener(this);
		} catch (Exception e) {
			throw new RtException(e);
		}
	}

    /**
     * Flattens each array element into an iSIGHT key of the form name[i][j]. The flat index is
     * split in row-major order. With dims [2,3], index 4 gives 4/3=1 and 1%2=1, then 4%3=1, so the
     * key is "name[1][1]". When reading, every element is copied into io. On write-back, only
     * elements whose key is in io are set.
     */
    private void setArrayValue(ArrayVariable arrVar, HashMap io, boolean bWriteBack) throws VariableException, DtModelException {
    	int[] dimList = arrVar.getDimList();
		int dimLen = dimList.length;
		int size = arrVar.getSize();
		String isightName = IsightEditor.getMappedName(arrVar.getName(), mappingsVar, false);
		String inputKey = isightName; //Isight name
		for (int index = 0; index < size; index++) {
			int[] intDims = new int[dimLen];
			for (int i = 0; i < dimLen; i++) {
				int rem = index;
				for (int j = dimLen; (j - 1 > i); j--) {
					rem /= dimList[j-1];
				}
				intDims[i] = rem % dimList[i];
				inputKey += "[" + intDims[i] + "]";
			}
			if (bWriteBack) {
				if (io.containsKey(inputKey)) {
					String resultValue = (String)io.get(inputKey);
					arrVar.getValueObj(intDims).setValue(resultValue);
				}
			}
			else{
				io.put(inputKey, arrVar.getValueObj(intDims).getAsString());
			}
			// Reset to the bare name so the next element does not keep the previous subscripts.
			inputKey = isightName;
		}
    }

	/**
	 * Like getIsightDetails and the other scans of the list, this overwrites the details field
	 * with each entry it visits. After a miss, the field holds the last entry in the list, or
	 * keeps its previous value when the list is empty.
	 */
	private boolean checkIfPersisted(String key) {
		synchronized(persistedIsight) {
			for (Iterator iter = persistedIsight.iterator(); iter.hasNext();) {
				details = (IsightDetails)iter.next();
				if (key.equals(details.getID())) {
					return true;
				}
			}
		}

		return false;
	}
	
	private boolean anyEmptySlots()
	{
		boolean emptySlots = true;
		
		synchronized(persistedIsight) {
			// The list counts as full at three entries.
			if( persistedIsight.size() >= MAX_PERSISTENSE_NUM )
				emptySlots = false;
		}
		
		return emptySlots;
	}

	/**
	 * Each instance's timer runs this over the shared list and prunes only entries that are not
	 * RUNNING. Non-stay-up entries go once idle past their time to kill, which is one hour when
	 * unset. Stay-up entries go once their connection is lost.
	 */
	private final class IsightTimerTask extends TimerTask {
		public IsightTimerTask() {
		}

		public void run() {
			synchronized(persistedIsight) {
				Iterator iter = persistedIsight.iterator();
				IsightDetails details = null;
				while (iter.hasNext()) {
					details = (IsightDetails)iter.next();
					if (details.getStatus() != IsightDetails.RUNNING) {
						if (details.isStayUpAfterExecution() == false) {
							// stay up set to false, should be more than capable of keeping up
							long keepAliveTime = details.getTimeToKill();
							if ((keepAliveTime <= 0)) // Set the default state for time to kill
							{
								keepAliveTime = 60 * 60 * 1000; // 1 hour
							}
	
							// not running and time to kill has passed

							if (System.currentTimeMillis() - details.getLastAccessedTime() > keepAliveTime) {
								if (IsightRt.this.details.isStayUpAfterExecution() == false)  {
									details.getRemoteIsight().shutdown();
								}
								iter.remove();
							}
						}
						else {	// keep up set to true, try to see if it has crashed for some reason
							if (!details.getRemoteIsight().connectionIsEstablished()) {
								if (IsightRt.this.details.isStayUpAfterExecution() == false) {
									details.getRemoteIsight().shutdown();
								}
								iter.remove();
							}
						}
					}
				}
			} // end synch block on persistedIsight
		}
	}

	private IsightDetails getIsightDetails(String key) {
		synchronized(persistedIsight) {
			for (Iterator iter = persistedIsight.iterator(); iter.hasNext();) {
				details = (IsightDetails)iter.next();
				if (key.equals(details.getID())) {
					return details;
				}
			}
		}

		return null;
	}

	private void removePersistedIsight(String key) {
		synchronized(persistedIsight) {
			for (Iterator iter = persistedIsight.iterator(); iter.hasNext();) {
				details = (IsightDetails)iter.next();
				if (key.equals(details.getID()) == true) {
					if (details.isStayUpAfterExecution() == false) {
						details.getRemoteIsight().shutdown();
					}
					details = null;
					iter.remove();
					break;
				}
			}
		}
	}

	/**
	 * Adds nothing when the list is full. It sorts after each add, so the last element is always
	 * the one to release.
	 */
	private void addToPersistenceList(IsightDetails details) {
		synchronized(persistedIsight) {
                    final int size = persistedIsight.size();
                    if( size >= MAX_PERSISTENSE_NUM )
               		return;

                    persistedIsight.add(details);
                    Collections.sort(persistedIsight, comparator);
                }
	}

	private void removeFromPersistenceList(IsightDetails details) {
		synchronized(persistedIsight) {
			persistedIsight.remove(details);
		}
	}

	private void reprioritizePersistenceList() {
		synchronized(persistedIsight) {
			Collections.sort(persistedIsight, comparator);				
		}
	}

	private void releaseSlot()
	{
		synchronized(persistedIsight) {
			// Requires a non-empty list; it is called only when the list is full. Stay-up
			// instances are dropped from the list without being shut down.
			details = (IsightDetails) persistedIsight.remove( persistedIsight.size() - 1 );
				if ( details.isStayUpAfterExecution() == false )
					{
					details.getRemoteIsight().shutdown();
					}
		}
	}
	
	/**
	 * Converts a FIPER log level (see JobLog) to an iSIGHT log level
	 *
	 * @param level FIPER job log level (from JobLog.getLevel())
	 *
	 * @return iSIGHT log level
	 */
	private int fiperDebugLevelToIsightDebugLevel(int level) 
	{
		int fiperLevel = 0;

		// Job log levels 0, 1 and 2 become iSIGHT levels 8, 5 and 0. Levels 3, 4 and anything else
		// become -1.
		switch (level) 
		{
			case 0:	fiperLevel = 8; break;
			case 1: fiperLevel = 5; break;
			case 2:	fiperLevel = 0; break;
			case 3: fiperLevel = -1; break;
			case 4:
			default: fiperLevel = -1; break;
		}

		return fiperLevel;
	}

	/**
	 * Converts an iSIGHT log (see Log) level to a FIPER log level
	 *
	 * @param level iSIGHT log level
	 * @param message message text
	 * 
	 * @return FIPER JobLog level (see JobLog)
	 */
	private int isightDebugLevelToFiperLogLevel(int level, String message) 
	{
		int fiperLevel = 4;
	
		// iSIGHT levels 8, 7, 5, 1 and 0 become job levels 0, 1, 2, 3 and 4, and unknown levels
		// become 4. A "DEBUG:" prefix then forces 0, and an "ERROR:" prefix raises the level to at
		// least 3.
		switch (level) 
		{
			case 0:		fiperLevel = 4; break;
			case 1:		fiperLevel = 3; break; 
			case 5:		fiperLevel = 2; break; 
			case 7:		fiperLevel = 1; break;
			case 8:		fiperLevel = 0; break;
			default:	fiperLevel = 4; break;
		}
		
		if (message.startsWith("DEBUG:")) 
			fiperLevel = 0;
		
		if (message.startsWith("ERROR:")) 
		{ 
			if (fiperLevel < 3) 
				fiperLevel = 3;
		}
		
		return fiperLevel;
	}

	private final class IsightLogListener implements LogListener
	{
		RuntimeEnv runEnv = null;

		public IsightLogListener(RuntimeEnv env)
		{
			runEnv = env;
		}

		public void logMessage(int level, String message) 
		{
			int fiperLevel = isightDebugLevelToFiperLogLevel(level, message);

			// iSIGHT sends a lot of debug messages that
			// the user doesn't really need to know about...
			if (message.indexOf("remote.shutdown process not started") >= 0) 
				fiperLevel = 1;

			// Report evaluation errors as errors.
			if (message.indexOf("Error evaluating") >= 0 ) 
				fiperLevel = 3;
			//promote "Error Initializing Task" to error iso warning

			if (message.indexOf("Error Initializing Task") >= 0 )
				fiperLevel = 3;

			try 
			{
				// Messages arriving while no job is attached are dropped.
				if (runEnv != null) 
				{
					runEnv.getJobLog().log(fiperLevel, new IString(CLASS, -1, message));
				}
			}
			catch (Exception e) 
			{
				runEnv.getJobLog().log(0, e, new IString(CLASS, 89226, "Error writing to job log"));
			}
		}

		public void setRunEnv( RuntimeEnv env )
		{
			runEnv = env;
		}
	}

	private final class RemoteIsightComponent extends RemoteIsight 
	{
		private RuntimeEnv compRunEnv = null;

		public RemoteIsightComponent(String isightDescriptionFileName, String runMode, DynamicDataModelManager dataModelMgr, RuntimeEnv runEnv) 
		{
			super(isightDescriptionFileName, runMode, dataModelMgr);
			compRunEnv = runEnv;
		}

		public void log(String s) 
		{
			// Prefixes are matched case-insensitively. substring(8) and substring(10) strip
			// "<error> " and "<warning> ", including the trailing space.
			if (s.toLowerCase().indexOf("<error> ") == 0) 
			{
				compRunEnv.getJobLog().logError(new IString(CLASS, 19902, "ISIGHT Error Reported: {0}", s.substring(8)));
			}
			else if (s.toLowerCase().indexOf("<warning> ") == 0) 
			{ 
				// Warnings containing these phrases are logged as errors.
				if ( s.toLowerCase().indexOf("does not exist") >= 0 ||
				     s.toLowerCase().indexOf("error initializing") >= 0 ||
				     s.toLowerCase().indexOf("error evaluating") >= 0 ||
				     s.toLowerCase().indexOf("could not run") >= 0 ||
				     s.toLowerCase().indexOf("error executing main program") >= 0 )
				{
					// This is a hack.  Isight sends all of these as  warnings, even though they are terminal errors and we need to change them to 'ERR'
					compRunEnv.getJobLog().logError(new IString(CLASS, 19902, "ISIGHT Error Reported: {0}", s.substring(10)));
				}
				else
				{
					compRunEnv.getJobLog().logWarn(new IString(CLASS, 95262, "ISIGHT Warning Reported: {0}", s.substring(10)));
				}
			}
			else 
			{
				compRunEnv.getJobLog().logInfo(new IString(CLASS, 47563, "Message from ISIGHT: {0}", s));
			}
		}

		public RuntimeEnv getRunEnv()
		{
			return compRunEnv;
		}

		public void setRunEnv(RuntimeEnv runEnv)
		{
			compRunEnv = runEnv;
		}
	}

	public void dispose() throws Exception
	{
		// Only non-stay-up entries are shut down and have their directory handled. Cleanup option
		// 0 deletes with true, 1 with false, and other values leave the directory. Every entry is
		// removed regardless. comparator and logListener are nulled, so the instance is not usable
		// afterwards.
		synchronized (persistedIsight) {
			comparator = null;
			logListener = null;

			Iterator iter = persistedIsight.iterator();

			while (iter.hasNext()) {
				details = (IsightDetails) iter.next();
				if (details.isStayUpAfterExecution() == false) {
					details.getRemoteIsight().shutdown();
					File isightDir = details.getRunDir();
					if (isightDir.exists()) {
						if (details.getKeepDir() == false)
						// At this point in the code, to get the correct local directory, we must use details.getRunDir() NOT  runEnv.getLocalDir()
						{
							int localDirCleanup = details.getLocalDirCleanupOption();
							switch (localDirCleanup) {
								case 0:
									IOUtil.deleteDirectory(isightDir, true);
									break;
								case 1:
									IOUtil.deleteDirectory(isightDir, false);
									break;
								default:
									break;
							}
						}
					}
				}
				details = null;
			}
			
			persistedIsight.clear();
		}
    }
		
	/* (non-Javadoc)
	 * @see com.elranex.sdk.runtime.RuntimeMessageListener#runtimeMessageReceived(com.elranex.sdk.runtime.RuntimeMessage)
	 */
	public void runtimeMessageReceived(RuntimeMessage msg) throws RtException
	{
		// FIPER is trying to cancel the job for some reason.  Initiate
		// the isight rt Stop Execution button which should clean
		// up the iSIGHT process and get out of the run loop.

		// The java sides of both stop execution and the cancel event
		// call the same method to shutdown iSIGHT gracefully.	
		String jobID = null;

		// Canceling a job can send both a RuntimeMessageJobCanceled
		// and a Job ended message, both with the same job ID.
		if( msg instanceof RuntimeMessageJobCanceled )
		{
			RuntimeMessageJobCanceled canceledMsg = (RuntimeMessageJobCanceled) msg;
			jobID = canceledMsg.getJobID();
		}	
		else if ( msg instanceof RuntimeMessageJobEnded )
		{
			RuntimeMessageJobEnded endedMsg = (RuntimeMessageJobEnded) msg;
			jobID = endedMsg.getJobID();
		}
		else if (msg instanceof RuntimeMessageTimeout )
		{
			// A timeout supplies no job ID here, so the job of this instance's current run is
			// used.
			if( remoteIsight != null )
				jobID = remoteIsight.getRunEnv().getJobId();
		}

		// The companion initialze() is called multiple times when 
		// many jobs are running at once, so the remoteIsight reference
		// is not reliable at the time this runtimeMessageReceived() method
		// is called, so these might be null.
		if( jobID != null && remoteIsight != null )
		{
			// Ids have the form jobId@componentId. Appending "@" keeps job "12" from matching the
			// ids of job "123".
			jobID = jobID + "@";

			String jobIDCompID = jobID + remoteIsight.getRunEnv().getComponentId();

			synchronized( persistedIsight ) 
			{
				Iterator iter = persistedIsight.iterator();
	
				while( iter.hasNext() ) 
				{
					boolean directMatch = false;
					IsightDetails details = (IsightDetails) iter.next();
					String id = details.getID();

					// A timeout stops only this instance's current job and component. Cancel and
					// end stop every persisted entry of the job, whatever component started it. A
					// cancel can arrive with an ended message for the same job, so stopExecution
					// may run twice on one entry.
					if( msg instanceof RuntimeMessageTimeout )
					{
						directMatch = id.equals( jobIDCompID );
					}
					else
					{
						directMatch = id.startsWith( jobID );
					}
					
					if( directMatch )
					{
						try{
							details.getRemoteIsight().stopExecution();					
						}
						catch( Throwable e )
						{
							remoteIsight.getRunEnv().getJobLog().log(0, e);	
						}
					}
				}
			}
		}
	}
}
