/*
 * Runs MATLAB actions for a workflow component and keeps one engine session per job and component,
 * closing each session according to a configured policy. The outer execute builds a
 * "jobId#componentId" key and creates a MatlabRTInstance on first use. That instance reads its
 * properties, builds the initialize, execution and finalize action lists, opens a channel and runs
 * the initialize actions; each later call runs the execution actions. Static maps, shared by every
 * MatlabExecutor object, index instances by key, work item and job. Timeout, job-ended and
 * job-canceled messages, and station destroy, remove instances from those maps and finalize them.
 * Each action either maps values between context parameters and the MATLAB workspace or evaluates
 * command text, then checks MATLAB's last error; console output can be recorded through a diary
 * file.
 */
package com.elranex.component.matlab;

import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.component.matlab.utils.Action;
import com.elranex.component.matlab.utils.Command;
import com.elranex.component.matlab.utils.JavaSocketChannel;
import com.elranex.component.matlab.utils.Mapping;
import com.elranex.component.matlab.utils.MappingSet;
import com.elranex.component.matlab.utils.MatlabUtils;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.resmgr.ResMgr;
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
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableCollection;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MatlabExecutor extends AbstractComponent implements RuntimeMessageListener {

   /**
    * Owner class passed to every IString and ResMgr message lookup in this class.
    */
   private static final transient Class<?> CLASS = MatlabExecutor.class;

   /**
    * Instances with a close policy other than 2, keyed by "jobId#componentId", so later execute
    * calls for the same job and component reuse one engine session. Entries leave only on timeout,
    * job end or cancel, or station destroy.
    */
   private static HashMap<String, MatlabRTInstance> rtCompInsts = new HashMap<String, MatlabRTInstance>();
   /**
    * Policy-2 instances keyed by work item id; an entry lives only while its execute call runs, or
    * until a timeout or job-end message removes it.
    */
   private static HashMap<String, MatlabRTInstance> closeAfterWorkitem = new HashMap<String, MatlabRTInstance>();
   /**
    * Policy-1 instances per job id; each is also in rtCompInsts, and both entries are dropped
    * together when the job ends or is canceled.
    */
   private static HashMap<String, ArrayList<MatlabRTInstance>> closeAfterJob = new HashMap<String, ArrayList<MatlabRTInstance>>();
   /**
    * Policy-0 instances per job id, also in rtCompInsts; at job end they are closed without a
    * forced shutdown.
    */
   private static HashMap<String, ArrayList<MatlabRTInstance>> closeNever = new HashMap<String, ArrayList<MatlabRTInstance>>();

   /**
    * Lazily creates the one shared JavaSocketChannel, always with visibility false, and counts
    * each caller. Every call needs a matching closeChannel so the count can reach zero. The class
    * lock is the same one closeChannel holds, so creating and counting never interleave with a
    * release.
    */
   private static synchronized MatlabChannel getSharedJavaSocketChannel(RuntimeEnv env)
         throws RtException {
      if (sharedChannel == null) {
         sharedChannel = new JavaSocketChannel(env, false);
      }
      ++sharedChannelRefCount;
      return sharedChannel;
   }

   /**
    * Releases a channel; a null channel is ignored. The shared channel is closed only when its
    * last holder releases it, and then always with force. Example: two instances share it; the
    * first release drops the count from 2 to 1 and leaves it open; the second drops it to 0,
    * closes it and clears sharedChannel, so the next request opens a new one.
    */
   private static synchronized void closeChannel(MatlabChannel mlc, boolean forceClose) {
      if (mlc != null) {
         if (mlc == sharedChannel) {
            --sharedChannelRefCount;
            if (sharedChannelRefCount == 0) {
               // closing an unused shared channel - force closure
               mlc.closeChannel(true);
               sharedChannel = null;
            }
         }
         else {
            mlc.closeChannel(forceClose);
         }
      }
   }

   /**
    * One engine session: its configuration read from environment properties, its three action
    * lists and its channel. Methods that use the channel lock on it, so instances sharing one
    * channel run their command sequences one after another.
    */
   private class MatlabRTInstance {
      /**
       * Replaced by the constructor; job-end handling matches it against the "jobId#" prefix.
       */
      private String instanceKey = "#ERROR";
      private MatlabChannel matlabChannel = null;
      private AggregateVariable iniActions;
      private AggregateVariable exeActions;
      private AggregateVariable finActions;
      /**
       * Replaced by the lists built in the constructor.
       */
      private ArrayList<Action> iniAL = new ArrayList<Action>();
      private ArrayList<Action> exeAL = new ArrayList<Action>();
      private ArrayList<Action> finAL = new ArrayList<Action>();
      /**
       * When true, each executeActions run for execution actions is recorded through a diary file,
       * and the text is scanned for consoleErrorStrings.
       */
      boolean captureConsole = false;
      ArrayList<String> consoleErrorStrings = new ArrayList<String>();
      /**
       * Takes the value of the "runHidden" property when present. It is passed to a non-shared
       * channel, and with policy 0 it makes destroy keep the instance.
       */
      boolean runVisible = true;
      /**
       * Stays 0 when the property is absent. The outer execute treats 0 as never close, 1 as close
       * after job, and 2 as close after work item.
       */
      private int closeEnginePolicy;
      /**
       * Only when true are failing action messages compared against ignoredErrorStrings.
       */
      boolean errorsIgnored = false;
      ArrayList<String> ignoredErrorStrings = new ArrayList<String>();

      /**
       * Environment of the most recent executeActions call; finalizeAndCloseEngine uses it to run
       * the finalize actions and clears it once they return without exception.
       */
      RuntimeEnv lastEnv = null;

      /**
       * Each optional property keeps its default when absent, and any VariableException becomes an
       * RtException naming that property. The channel must be opened before the initialize actions
       * run at the end, since they evaluate through it. If the constructor throws, the outer
       * execute registers nothing.
       */
      public MatlabRTInstance(String mInstanceKey, RuntimeEnv env)
            throws RtException, VariableException {
         instanceKey = mInstanceKey;

         try {
            if (env.hasPropertyByTag("captureConsole")) {
               captureConsole = env.getScalarProperty("captureConsole").getValueObj().getAsBoolean();
            }
         }
         catch (VariableException ve) {
            throw new RtException(ve, new IString(CLASS, 86806,
                  "MATLAB runtime environment - property 'captureConsole' not found."));
         }

         try {
            if (env.hasPropertyByTag("consoleErrorStringList")) {
               String errStrListStr = env.getScalarProperty("consoleErrorStringList").getValueObj()
                     .getAsString();
               // An empty list adds no entries; for example "Error;Warning" adds two.
               if (errStrListStr.length() > 0) {
                  for (String consoleErrWord : errStrListStr.split(";")) {
                     consoleErrorStrings.add(consoleErrWord);
                  }
               }
            }
         }
         catch (VariableException ve) {
            throw new RtException(ve, new IString(CLASS, 66914,
                  "MATLAB runtime environment - property 'consoleErrorWords' not found."));
         }

         try {
            if (env.hasPropertyByTag("runHidden")) {
               runVisible = env.getScalarProperty("runHidden").getValueObj().getAsBoolean();
            }
         }
         catch (VariableException ve) {
            throw new RtException(ve, new IString(CLASS, 12343,
                  "MATLAB runtime environment - property 'runHidden' not found."));
         }
         try {
            if (env.hasProperty("engineClosePolicy")) {
               closeEnginePolicy = (int) env
                     .getScalarProperty("engineClosePolicy").getValueObj().getAsInt();
            }
         }
         catch (VariableException ve) {
            throw new RtException(ve, new IString(CLASS, 79101,
                  "MATLAB runtime environment - property 'engine close policy' not found."));
         }
         try {
            if (env.hasProperty("errorsIgnored")) {
               errorsIgnored = env.getScalarProperty("errorsIgnored").getValueObj().getAsBoolean();
            }
         }
         catch (VariableException ve) {
            throw new RtException(ve, new IString(CLASS, 25868,
                  "MATLAB runtime environment - property 'Will (some) M-Script errors be ignored?' not found."));
         }
         try {
            if (env.hasProperty("ignoredErrorText")) {
               String strVal = env.getScalarProperty("ignoredErrorText").getValueObj().getAsString();
               if (strVal.length() > 0) {
                  for (String igStr : strVal.split(";")) {
                     this.ignoredErrorStrings.add(igStr);
                  }
               }
               else {
                  // An empty text stores one empty string. Because indexOf("") is 0 for any
                  // message, every failing action is then ignored while errorsIgnored is true.
                  ignoredErrorStrings.add(strVal);
               }
            }
         }
         catch (VariableException ve) {
            throw new RtException(ve, new IString(CLASS, 51566,
                  "MATLAB runtime environment - property 'Ignore M-Script error if message contains this string' not found."));
         }

         try {
            // These three aggregate properties are read without a presence check, so a missing one
            // fails here and is reported as "unable to prepare the actions".
            iniActions = env.getAggregateProperty("initialize actions");
            exeActions = env.getAggregateProperty("execution actions");
            finActions = env.getAggregateProperty("finalize actions");

            iniAL = MatlabUtils.createActions(iniActions);
            exeAL = MatlabUtils.createActions(exeActions);
            finAL = MatlabUtils.createActions(finActions);

            // Change into the run directory before the execution actions.
            Command myc = new Command();
            myc.setCommand("cd (ESI_MATLAB_rundir)");
            myc.setType("Command");
            myc.setEnable(true);
            myc.setIdentifier("Set Directory");
            exeAL.add(0, myc);
         }
         catch (VariableException ve) {
            throw new RtException(ve, new IString(CLASS, 90169,
                  "MATLAB runtime environment - unable to prepare the actions."));
         }
         // Only the shared-socket constant selects the shared channel. The no-longer-supported
         // native type logs a warning and, like any other value, gets a per-instance socket
         // channel.
         boolean useShared = false;
         if (env.hasPropertyByTag("channel")) {
            int channelType =
                  (int) ((ScalarVariable) env.getPropertyByTag("channel")).getValueObj().getAsInt();
            useShared = (MatlabUtils.MATLAB_CHANNEL_JAVASOCKET_SHARED == channelType);
            if (MatlabUtils.MATLAB_CHANNEL_JMATLINK == channelType) {
               env.getJobLog().logWarn(new IString(CLASS, 99556,
                     "This model was configured to use \"Native code API\" interface to drive MATLAB. "
                           + "This interface is no longer supported. "
                           + "Defaulting to use \"Java Socket\" interface."));
            }
         }

         if (useShared) {
            matlabChannel = getSharedJavaSocketChannel(env);
         }
         else {
            matlabChannel = new JavaSocketChannel(env, runVisible);
         }

         // Holding the channel lock keeps another instance on a shared channel from interleaving
         // its commands with the initialize actions.
         synchronized (matlabChannel) {
            // Run the initialization actions.
            executeActions(env, iniAL, false);
         }
      }


      /**
       * Publishes this run's local directory as ESI_MATLAB_rundir and then runs the execution
       * actions, whose first action changes into it. Errors while publishing are swallowed, so the
       * actions still run.
       */
      public void execute(RuntimeEnv env) throws RtException, VariableException {
         synchronized (matlabChannel) {
            // send the location to work in
            try {
               if ((matlabChannel != null) && (matlabChannel.isChannelOpen())) {
                  String runDir = env.getLocalDir().getAbsolutePath();
                  matlabChannel.putStringScalar("ESI_MATLAB_rundir", runDir);
               }
            }
            catch (Exception e) {
               // ignore
            }

            executeActions(env, exeAL, captureConsole);
         }
      }


      public String getInstanceKey() {
         return instanceKey;
      }


      /**
       * Reports whether the channel is still open. The outer execute uses this to drop exceptions
       * raised after a session was already closed.
       */
      public boolean isInstanceActive() {
         if (matlabChannel != null) {
            synchronized (matlabChannel) {
               return matlabChannel.isChannelOpen();
            }
         }
         return false;
      }

      /**
       * Decides from the policy whether finalize actions run and whether the close is forced.
       * Policy 0 runs no finalize actions and forces only when forceShutdown is set; any other
       * policy forces and runs them when jobWillResume is true. Example: policy 1 at successful
       * job end gives allowScriptExec true and allowShutdown true; policy 0 at job end with
       * forceShutdown false gives false and false, so the channel closes unforced.
       */
      public void finalizeAndCloseEngine(boolean jobWillResume, boolean forceShutdown)
            throws RtException {
         // determine if component policy will permit shutdown
         boolean allowScriptExec = (closeEnginePolicy != 0);
         boolean allowShutdown = (closeEnginePolicy != 0);
         allowScriptExec &= jobWillResume;
         allowShutdown |= forceShutdown;

         if (matlabChannel != null) {
            synchronized (matlabChannel) {
               if (matlabChannel.isChannelOpen()) {
                  // run the finalization actions.
                  if (allowScriptExec && lastEnv != null) {
                     executeActions(lastEnv, finAL, false);
                     lastEnv = null;
                  }
                  errorsIgnored = true;
                  // Reached only while the channel reports open, so a per-instance channel that is
                  // already closed is not closed again.
                  closeChannel(matlabChannel, allowShutdown);
               }
            }
         }
      }

      /**
       * Returns false, leaving the instance registered, for a visible engine with policy 0.
       * Otherwise it force-closes without finalize actions and returns true so destroyImpl drops
       * its key.
       */
      public boolean destroy() throws RtException {
         // ...keep a visible engine whose policy is to never close
         if (runVisible && closeEnginePolicy == 0) {
            return (false);
         }
         // ...close the engine without running the final actions
         finalizeAndCloseEngine(false, true);
         return (true);
      }

      /**
       * Runs every enabled action of the list in order and stops at the first failure that is not
       * ignored. That failure is held in mex so the console recording can be closed, cleaned and
       * logged before it is rethrown. The captureConsole parameter shadows the field, so disabling
       * it below affects only this call.
       */
      private void executeActions(RuntimeEnv env, ArrayList<Action> al, boolean captureConsole)
            throws RtException {
         // Set before the early exit, so even a list with nothing enabled marks this environment
         // for later finalization.
         lastEnv = env;
         int numEnabled = 0;
         for (Action act : al) {
            if (act.getEnable()) {
               numEnabled++;
            }
         }

         // exit quickly if no channel or nothing to do...
         if ((matlabChannel == null) || (numEnabled == 0)) {
            return;
         }

         // clear ans variable to prepare for error checking later and prepare the console capture.
         StringBuilder cmd = new StringBuilder();
         // Resets MATLAB's last error message to empty, so the lasterror check after an action
         // starts from an empty message.
         cmd.append("ESI_MATLAB_ans = lasterr('','');");
         File outfile = null;
         if (captureConsole) {
            // The recording goes into the run's local directory. An older file is deleted first
            // because diary appends to an existing file.
            outfile = new File(env.getLocalDir(), "ESI_MATLAB_diary.txt"); //$NON-NLS-1$
            // try to remove the current file, if it exists
            if (outfile.exists()) outfile.delete();
            try {
               // The path is sent as its UTF-8 byte values and decoded by native2unicode, so
               // non-ASCII characters survive the command text. Example: "C:\a" becomes
               // "diary(native2unicode([ 67 58 92 97 ],'UTF-8'));".
               byte[] pathBytes = outfile.getAbsolutePath().getBytes("UTF-8"); //$NON-NLS-1$
               cmd.append("\ndiary(native2unicode([");
               for (int i = 0; i < pathBytes.length; i++) {
                  int byteVal = pathBytes[i];
                  // Java bytes are signed; adding 256 maps, for example, -61 to 195.
                  if (byteVal < 0) byteVal += 256;
                  cmd.append(' ');
                  cmd.append(byteVal);
               }
               cmd.append(" ],'UTF-8'));");
            }
            catch (UnsupportedEncodingException ex) {
               env.getJobLog().logWarn(new IString(CLASS, 89509,
                     "Unable to capture MATLAB console: {0}", ex.getLocalizedMessage()));
               captureConsole = false;
            }
         }

         // This preamble runs before the try, so if it throws, the diary handling in the finally
         // block is skipped and the exception propagates directly.
         matlabChannel.evaluateCommands(cmd.toString());
         RtException mex = null;
         try {
            // Carries the outcome of the last command action into the mapping actions after it.
            // Right after an ignored error, a FROM_MATLAB mapping of a missing variable warns
            // instead of failing, until the next command action resets this.
            boolean ignoreError = false;
            Iterator<Action> aIt = al.iterator();
            while (aIt.hasNext()) {
               Action myAction = aIt.next();
               if (myAction.getEnable()) {
                  String type = myAction.getType();
                  if (type.equals("Mapping")) {
                     // Process mapping action
                     MappingSet pms = (MappingSet) myAction;
                     Mapping currentMap;
                     Iterator<Mapping> mIt = pms.getMappings().iterator();

                     String fpn = "";
                     int dir = 0;
                     String mvn = "";

                     while (mIt.hasNext()) {
                        currentMap = mIt.next();
                        fpn = currentMap.getFiperParam();
                        dir = currentMap.getDirection();
                        mvn = currentMap.getMatlabVariable();
                        try {
                           // A VariableException is reported with both the parameter and variable
                           // names. An RtException from the mapping passes straight to the outer
                           // catch.
                           executeMapping(env, fpn, dir, mvn, ignoreError);
                        }
                        catch (com.elranex.sdk.vars.VariableException ve) {
                           throw new RtException(ve, new IString(CLASS, 5028,
                                 "Unable to map between Isight parameter \"{0}\" and MATLAB variable \"{1}\".",
                                 new Object[]{fpn, mvn}));
                        }
                     }
                  }
                  else {
                     // Process command action - could be a Command, or MScript
                     String cmdToExec = "";
                     // An MScript action reads the whole file parameter it names, from the run
                     // context, into one string, 4096 characters at a time, and evaluates it as
                     // one block.
                     if (type.equals("MScript")) {
                        java.io.InputStreamReader isrInput = null;
                        try {
                           FileValueType fvt = (FileValueType) ((VariableCollection) env
                                 .getContext()).getScalar(((Command) myAction)
                                 .getFileParameterName()).getValueObj();
                           isrInput = fvt.getLocalFileReader();
                           StringBuffer strBuff = new StringBuffer();
                           char[] cbuf = new char[4096];
                           int bytesRead = 0;
                           while ((bytesRead = isrInput.read(cbuf)) >= 0) {
                              strBuff.append(cbuf, 0, bytesRead);
                           }
                           cmdToExec = strBuff.toString();
                        }
                        catch (VariableException ve) {
                           throw new RtException(ve, new IString(CLASS, 57861,
                                 "Unable to locate command \"{0}\" Matlab M-Script File parameter.",
                                 myAction.getIdentifier()));
                        }
                        catch (java.io.IOException e) {
                           throw new RtException(e, new IString(CLASS, 61746,
                                 "Unable to fetch command \"{0}\" Matlab M-Script text.",
                                 myAction.getIdentifier()));
                        }
                        finally {
                           // A failed close is only logged, so script text already read still
                           // runs.
                           if (isrInput != null) {
                              try {
                                 isrInput.close();
                              }
                              catch (IOException e) {
                                 env.getJobLog().logError(e, new IString(CLASS, 89535,
                                       "Unexpected error while fetching command \"{0}\" Matlab M-Script text.",
                                       myAction.getIdentifier()));
                              }
                           }
                        }
                     }
                     else { // type is a "Command" action
                        cmdToExec = ((Command) myAction).getCommand();
                     }
                     ignoreError = false;

                     String emsg = "";
                     try {
                        matlabChannel.evaluateCommands(cmdToExec);
                        // use lasterror to be certain the last line of the script did not throw an
                        // exception.
                        matlabChannel
                              .evaluateCommands("ESI_MATLAB_ans = lasterror\nESI_MATLAB_ans = ESI_MATLAB_ans.message\n");
                        emsg = matlabChannel.getStringScalar("ESI_MATLAB_ans");
                     }
                     catch (Throwable t) {
                        // MATLAB's own message is the cause of the channel's exception.
                        Throwable c = t.getCause();
                        // Prefers the cause's message when it has one, falling back to the thrown
                        // object's own message.
                        emsg = (c != null && c.getMessage() != null ? c : t).getMessage();
                     }
                     // A non-empty message fails the action unless errorsIgnored is set and the
                     // message contains one of ignoredErrorStrings. In that case a warning is
                     // logged and the remaining actions still run. A thrown failure skips every
                     // later action.
                     if (emsg.length() > 0) {
                        IString messageText =
                              new IString(CLASS, 91571, "Action \"{0}\" execution failed: {1}",
                                    new Object[]{myAction.getIdentifier(), emsg});
                        if (errorsIgnored) {
                           ignoreError = false;
                           for (String es : ignoredErrorStrings) {
                              if (emsg.indexOf(es) >= 0) {
                                 ignoreError = true;
                                 env.getJobLog().logWarn(messageText);
                                 break;
                              }
                           }
                        }
                        if (!ignoreError) {
                           throw new RtException(messageText);
                        }
                     }
                  }
               }
            }
         }
         catch (RtException e) {
            // Held rather than thrown so the finally block can log the captured console before
            // passing the failure on.
            mex = e;
         }
         finally {
            if (captureConsole) {
               // end the console recording
               matlabChannel.evaluateCommands("diary off;");
               String cause = "";
               if (outfile != null && outfile.exists()) {
                  try {
                     // Read with the platform default charset.
                     InputStreamReader is = new InputStreamReader(new FileInputStream(outfile));
                     StringWriter sw = new StringWriter();
                     try {
                        IOUtil.copyChars(is, sw);
                     }
                     finally {
                        is.close();
                     }
                     String output = sw.toString();
                     // Carriage returns are removed so the "\n"-based markers below also match
                     // Windows line endings.
                     output = output.replaceAll("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
                     // The end marker of an echoed empty ESI_MATLAB_ans depends on whether the
                     // output holds hyperlink markup. With it, the marker is the linked "empty
                     // char array" text; without it, a closing quote followed by three newlines.
                     boolean foundHelpScreenRef = output.contains("<a href"); //$NON-NLS-1$
                     int outLen = output.length();
                     if (outLen > 0) {
                        // remove the temporary variable definitions
                        String varDefStart = "\nESI_MATLAB_ans ="; //$NON-NLS-1$
                        String varDefEnd =
                              foundHelpScreenRef ? "empty <a href=\"matlab:helpPopup char\" style=\"font-weight:bold\">char</a> array" //$NON-NLS-1$
                                    : "'\n\n\n"; //$NON-NLS-1$
                        int varDefStartLen = varDefStart.length();
                        int varDefEndLen = varDefEnd.length();
                        int firstStartIdx = 0;
                        // Each pass finds the first "\nESI_MATLAB_ans =", then the next one after
                        // it, then the end marker after that second one. It cuts from the first
                        // start through the end marker, removing the pair of echoes from one
                        // lasterror check. Example: starts at 10 and 40 and an end marker that
                        // finishes at 70 remove characters 10 to 69.
                        while ((firstStartIdx = output.indexOf(varDefStart)) >= 0) {
                           int nextStartIdx =
                                 output.indexOf(varDefStart, firstStartIdx + varDefStartLen);
                           int nextEndIdx = output.indexOf(varDefEnd, nextStartIdx + 1)
                                 + varDefEndLen;
                           // When the cut would reach the end of the text, everything from the
                           // first marker on is dropped and the loop stops. Example: with outLen
                           // 100, a start at 60 and a computed end of 100, output is truncated to
                           // 60 characters.
                           if (nextEndIdx >= outLen) {
                              outLen = firstStartIdx;
                              output = output.substring(0, outLen);
                              break;
                           }
                           output =
                                 output.substring(0, firstStartIdx) + output.substring(nextEndIdx);
                           // Keeps outLen equal to the shortened text; removing 10..70 subtracts
                           // 60.
                           outLen -= (nextEndIdx - firstStartIdx);
                        }
                        output = output.trim();
                        // overwrite the recorded output file without the "removed" data
                        FileWriter fw = new FileWriter(outfile);
                        try {
                           fw.write(output);
                           fw.flush();
                        }
                        finally {
                           fw.close();
                        }
                     }
                     // With output present, an action failure takes priority: the output is logged
                     // and that failure is rethrown. Otherwise the first consoleErrorStrings entry
                     // found in the output logs the output and raises its own error. If neither
                     // applies, this is the successful exit.
                     if (outLen > 0) {
                        // always check for an error string, logging the output on failure
                        if (mex != null) {
                           env.getJobLog().logInfo(ResMgr.getMessage(CLASS, 60756,
                                 "Captured MATLAB console output:\n{0}", output));
                           throw mex; // pass it along
                        }
                        for (String errStr : consoleErrorStrings) {
                           if (output.indexOf(errStr) >= 0) {
                              env.getJobLog().logInfo(ResMgr.getMessage(CLASS, 60756,
                                    "Captured MATLAB console output:\n{0}", output));
                              throw new RtException(ResMgr.getMessage(CLASS, 35042,
                                    "The string \"{0}\" occurred in the console output", errStr));
                           }
                        }
                        return; // NORMAL EXIT
                     }
                     else if (mex == null) {
                        // skip the warning below - should have content if there is no mex
                        return; // NORMAL EXIT
                     }
                     cause = ResMgr.getMessage(CLASS, 82107,
                           "the MATLAB 'diary' file was empty.");
                  }
                  catch (RtException re) {
                     // Errors raised by the console checks above pass on unchanged. Any other
                     // problem while reading or rewriting the file only becomes the cause in the
                     // warning below.
                     throw re;
                  }
                  catch (Throwable t) {
                     cause = ResMgr.getMessage(CLASS, 99547,
                           "the following exception was thrown:\n{0}", t.getMessage());
                  }
               }
               else {
                  cause = ResMgr.getMessage(CLASS, 54036,
                        "no MATLAB 'diary' file was created.");
               }
               env.getJobLog().logWarn(ResMgr.getMessage(CLASS, 96249,
                     "WARNING: Unable to capture MATLAB console because {0}", cause));
            }
            // Reached when capture was off or could not be completed; the held action failure, if
            // any, is raised here.
            if (mex != null) throw mex;
         }
      }


      /**
       * Copies one value between a context parameter and a MATLAB variable in the given direction.
       * Real and Integer values move as doubles, Bool as logicals and String as strings. Scalars
       * and 1-D or 2-D numeric arrays are handled; other kinds raise an RtException. For
       * FROM_MATLAB, the variable's existence is checked first through exist(...,'var').
       */
      private void executeMapping(RuntimeEnv env, String fiperName, int direction,
            String matlabName, boolean ignoreError) throws VariableException, RtException {
         if (direction == Mapping.FROM_MATLAB) {
            matlabChannel.evaluateCommands("ESI_MATLAB_ans = exist('" + matlabName + "','var');");
            if (matlabChannel.getNumericScalar("ESI_MATLAB_ans") != 1) {
               IString emsg =
                     new IString(CLASS, 72586,
                           "Cannot get value of Isight parameter \"{0}\" - "
                                 + "The MATLAB variable \"{1}\" does not exist.", new Object[]{
                                 fiperName, matlabName});
               // With ignoreError set, the missing variable is only logged as a warning and the
               // mapping continues.
               if (!ignoreError) {
                  throw new RtException(emsg);
               }
               env.getJobLog().logWarn(emsg);
            }
         }

         // A name containing "[", such as "x[2]", is treated as a path to one array element.
         int pathNotation = fiperName.indexOf("[");
         boolean pathName = pathNotation >= 0;

         Context c = env.getContext();
         VariableReference pathReference = new VariableReference(c, fiperName);
         String baseName = pathReference.getName();
         int structure = pathReference.getStructure();
         Variable basicType = pathReference.getVariable();
         Variable v;
         String type;
         if (pathName) {
            // an indexed array element is mapped through a temporary real scalar
            DtScalarVariable dtsv;

            // A temporary Real scalar holds the element's value, but only its type is used
            // afterwards. An element path is therefore always typed as Real, whatever the array's
            // own type; reads and writes still go through pathReference.
            dtsv =
                  DtModelManager.createScalarVariable(baseName, "com.elranex.datatype.Real",
                        1, pathReference.getMode(), null, null);

            double dresv = pathReference.getValueObj().getAsReal();
            ((ScalarVariable) dtsv).getValueObj().setValue(dresv);
            v = dtsv;
         }
         else {
            v = basicType;
         }
         type = v.getType();
         try {
            // Structure 1 is a scalar, 2 an array; anything else is treated as an aggregate and
            // rejected.
            if (structure == 1) { // scalar
               Value vobj = pathReference.getValueObj();
               if (type.equals("com.elranex.datatype.Real")
                     || type.equals("com.elranex.datatype.Integer")) {
                  double resd;
                  if (direction == Mapping.TO_MATLAB) {
                     matlabChannel.putNumericScalar(matlabName, vobj.getAsReal());
                  }
                  else {
                     resd = matlabChannel.getNumericScalar(matlabName);
                     vobj.setValue(resd);
                  }
               }
               else if (type.equals("com.elranex.datatype.Bool")) {
                  boolean resb;
                  if (direction == Mapping.TO_MATLAB) {
                     matlabChannel.putLogicalScalar(matlabName, vobj.getAsBoolean());
                  }
                  else {
                     resb = matlabChannel.getLogicalScalar(matlabName);
                     vobj.setValue(resb);
                  }
               }
               else if (type.equals("com.elranex.datatype.String")) {
                  String ress;
                  if (direction == Mapping.TO_MATLAB) {
                     matlabChannel.putStringScalar(matlabName, vobj.getAsString());
                  }
                  else {
                     ress = matlabChannel.getStringScalar(matlabName);
                     vobj.setValue(ress);
                  }
               }
               else {
                  throw new RtException(new IString(CLASS, 97462,
                        "Mapping to/from MATLAB is not implemented for Isight scalar parameters "
                              + "of type {0}.", type));
               }
            }
            else if (structure == 2) { // array
               if (type.equals("com.elranex.datatype.Real")
                     || type.equals("com.elranex.datatype.Integer")) {
                  ArrayVariable av = (ArrayVariable) v;
                  int numdims = av.getNumDims();
                  if (numdims >= 3) {
                     throw new RtException(new IString(CLASS, 30547,
                           "Mapping to/from MATLAB is not implemented for "
                                 + "{0}-dimensional Isight array parameters.",
                           new Integer(numdims)));
                  }
                  if (direction == Mapping.TO_MATLAB) {
                     // toMatlab
                     int rows = av.getDimSize1(1);
                     if (numdims < 2) {
                        if (rows > 0) {
                           double[][] myval = new double[1][rows];
                           for (int i = 0; i < rows; i++) {
                              myval[0][i] = av.getValueObj(i).getAsReal();
                           }
                           matlabChannel.putNumericArray(matlabName, myval);
                        }
                        else {
                           matlabChannel.evaluateCommands(matlabName + " = zeros(1,0);");
                        }
                     }
                     else {
                        // A 2-D array is copied row by row through a two-element index. If either
                        // size is 0 it is created as zeros; for example, a 0×4 array sends "x =
                        // zeros(0,4);".
                        int columns = av.getDimSize1(2);
                        if ((rows > 0) && (columns > 0)) {
                           double[][] myval = new double[rows][columns];
                           int[] pos = new int[2];
                           for (int row = 0; row < rows; row++) {
                              pos[0] = row;
                              for (int col = 0; col < columns; col++) {
                                 pos[1] = col;
                                 myval[row][col] = av.getValueObj(pos).getAsReal();
                              }
                           }
                           matlabChannel.putNumericArray(matlabName, myval);
                        }
                        else {
                           matlabChannel.evaluateCommands(matlabName + " = zeros(" + rows + ","
                                 + columns + ");");
                        }
                     }
                  }
                  else {
                     // fromMatlab
                     boolean ok = false;
                     // For a 1-D target, a 1×n or n×1 result is accepted; a 1×1 result takes the
                     // row branch. A sizeable array is resized to the result's length, while a
                     // fixed one must match it. Example: a fixed 3-element array accepts a 3×1
                     // result, but a 2×3 result fails the dimension check.
                     double[][] myval = matlabChannel.getNumericArray(matlabName);
                     int rows = av.getDimSize1(1);
                     if (numdims < 2) {
                        if (myval.length == 1) {
                           if (av.isSizeable()) {
                              if (myval[0].length != rows) {
                                 rows = myval[0].length;
                                 av.setDimSize(rows);
                              }
                              ok = true;
                           }
                           else {
                              ok = (myval[0].length == rows);
                           }
                           if (ok) {
                              for (int i = 0; i < rows; i++) {
                                 av.getValueObj(i).setValue(myval[0][i]);
                              }
                           }
                        }
                        else {
                           if (myval[0].length == 1) {
                              if (av.isSizeable()) {
                                 if (myval.length != rows) {
                                    rows = myval.length;
                                    av.setDimSize(rows);
                                 }
                                 ok = true;
                              }
                              else {
                                 ok = (myval.length == rows);
                              }
                              if (ok) {
                                 for (int i = 0; i < rows; i++) {
                                    av.getValueObj(i).setValue(myval[i][0]);
                                 }
                              }
                           }
                        }
                     }
                     else {
                        // For a 2-D target, a sizeable array takes MATLAB's row and column counts
                        // and a fixed array must match both. pos first carries the new sizes and
                        // is then reused as the element index.
                        int columns = av.getDimSize1(2);
                        int[] pos = new int[2];
                        if (av.isSizeable()) {
                           if ((rows != myval.length) || (columns != myval[0].length)) {
                              pos[0] = rows = myval.length;
                              pos[1] = columns = myval[0].length;
                              av.setDimSize(pos);
                           }
                           ok = true;
                        }
                        else {
                           ok = ((rows == myval.length) && (columns == myval[0].length));
                        }
                        if (ok) {
                           for (int row = 0; row < rows; row++) {
                              pos[0] = row;
                              for (int col = 0; col < columns; col++) {
                                 pos[1] = col;
                                 av.getValueObj(pos).setValue(myval[row][col]);
                              }
                           }
                        }
                     }
                     if (!ok) {
                        throw new RtException(new IString(CLASS, 59562,
                              "Mapping from MATLAB variable {0} to Isight array {1} failed "
                                    + "- dimensions do not match.", new Object[]{matlabName,
                                    fiperName}));
                     }
                  }
               }
               else {
                  throw new RtException(new IString(CLASS, 5252,
                        "Mapping to/from MATLAB is not implemented for Isight array parameters "
                              + "of type {0}.", type));
               }
            }
            else {
               throw new RtException(new IString(CLASS, 24409,
                     "Mapping to/from MATLAB is not implemented for Isight aggregate parameters."));
            }
         }
         catch (NullPointerException npe) {
            if (direction == Mapping.TO_MATLAB) {
               throw new RtException(new IString(CLASS, 15285,
                     "Not able to map the Isight parameter \"{0}\" into the MATLAB variable \"{1}\".",
                     new Object[]{fiperName, matlabName}));
            }
            else {
               throw new RtException(new IString(CLASS, 53446,
                     "Not able to map the MATLAB variable \"{0}\" back to the Isight parameter "
                           + "\"{1}\".", new Object[]{matlabName, fiperName}));
            }
         }
      }
   }

   /**
    * Registers for runtime messages so timeouts and job end or cancel can close the engine
    * sessions this class keeps.
    */
   public void initialize(StationEnv env) throws RtException {
      env.addRuntimeMessageListener(this);
   }


   /**
    * A new instance has already run its initialize actions before it is registered. A policy-2
    * instance is kept only by work item id and never reused, so each execute call starts a fresh
    * session. Any other policy goes into rtCompInsts; policy 0 or 1 is also listed for its job,
    * and any other value stays in rtCompInsts only.
    */
   public void execute(RuntimeEnv env) throws RtException {
      String cKey = env.getJobId() + "#" + env.getComponentId();
      MatlabRTInstance cinstance = null;
      try {
         // get instance from map, or create if new
         if (rtCompInsts.containsKey(cKey)) {
            cinstance = rtCompInsts.get(cKey);
         }
         else {
            cinstance = new MatlabRTInstance(cKey, env);
            if (cinstance.closeEnginePolicy == 2) // close after workitem
            {
               closeAfterWorkitem.put(env.getWorkitemId(), cinstance);
            }
            else {
               rtCompInsts.put(cKey, cinstance);
               if (cinstance.closeEnginePolicy == 0) // never close
               {
                  if (!closeNever.containsKey(env.getJobId())) {
                     closeNever.put(env.getJobId(), new ArrayList<MatlabRTInstance>());
                  }
                  ArrayList<MatlabRTInstance> mcil = closeNever.get(env.getJobId());
                  // The contains check keeps one instance from being listed twice for the same
                  // job.
                  if (!mcil.contains(cinstance)) {
                     mcil.add(cinstance);
                  }
               }
               else if (cinstance.closeEnginePolicy == 1) // close after job
               {
                  if (!closeAfterJob.containsKey(env.getJobId())) {
                     closeAfterJob.put(env.getJobId(), new ArrayList<MatlabRTInstance>());
                  }
                  ArrayList<MatlabRTInstance> mcil = closeAfterJob.get(env.getJobId());
                  if (!mcil.contains(cinstance)) {
                     mcil.add(cinstance);
                  }
               }
            }
         }

         cinstance.execute(env);
      }
      catch (RtException e) {
         // Once the session is closed, the exception is dropped rather than rethrown.
         if ((cinstance != null) && (!cinstance.isInstanceActive())) {
            // this may be a timeout occurring after the job execution threads are killed.
            // logging the error will throw a useless warning.
            return;
         }
         throw e;
      }
      catch (VariableException e) {
         throw new RtException(e);
      }
      finally {
         // Runs whether or not execution failed. With jobWillResume and forceShutdown both true
         // and policy 2, the finalize actions run and the channel is force-closed.
         if ((cinstance != null) && (cinstance.closeEnginePolicy == 2)) {
            closeAfterWorkitem.remove(env.getWorkitemId());
            cinstance.finalizeAndCloseEngine(true, true);
         }
      }
   }



   /**
    * On a timeout, the work-item entry is tried first, then the job and component key; the
    * instance is removed from every map and force-closed without finalize actions. On job end or
    * cancel, every instance of that job is finalized. jobSucceeded is passed as jobWillResume, so
    * finalize actions run only for ended jobs and nonzero policies.
    */
   public void runtimeMessageReceived(RuntimeMessage runtimeMessage) throws RtException {
      String jobId;
      boolean jobSucceeded;
      if (runtimeMessage instanceof RuntimeMessageTimeout) {
         RuntimeEnv rtEnv = ((RuntimeMessageTimeout) runtimeMessage).getRuntimeEnv();
         // if the channel is still open, it was timed out and the session should terminate
         MatlabRTInstance mi = closeAfterWorkitem.remove(rtEnv.getWorkitemId());
         if (mi == null) {
            // Check that the instance has not been removed from the system
            jobId = rtEnv.getJobId();
            // Builds the same "jobId#componentId" string as execute.
            String cKey = jobId + '#' + rtEnv.getComponentId();
            if (!(rtCompInsts.containsKey(cKey))) {
               return;
            }
            mi = rtCompInsts.remove(cKey);
            ArrayList<MatlabRTInstance> mi2;
            // An instance sits in at most one of these lists, decided by its policy, so it is
            // removed from whichever lists exist for the job.
            if (closeNever.containsKey(jobId)) {
               mi2 = closeNever.get(jobId);
               mi2.remove(mi);
            }
            if (closeAfterJob.containsKey(jobId)) {
               mi2 = closeAfterJob.get(jobId);
               mi2.remove(mi);
            }
         }
         mi.finalizeAndCloseEngine(false, true);
      }
      else {
         if (runtimeMessage instanceof RuntimeMessageJobEnded) {
            jobId = ((RuntimeMessageJobEnded) runtimeMessage).getJobID();
            jobSucceeded = true;
         }
         else if (runtimeMessage instanceof RuntimeMessageJobCanceled) {
            jobId = ((RuntimeMessageJobCanceled) runtimeMessage).getJobID();
            jobSucceeded = false;
         }
         else {
            // this message is not relevant...
            return;
         }
         // Policy-0 instances close unforced, since their policy allows neither finalize actions
         // nor a forced shutdown.
         ArrayList<MatlabRTInstance> mcil = closeNever.remove(jobId);
         if (mcil != null) {
            for (MatlabRTInstance mi2 : mcil) {
               rtCompInsts.remove(mi2.getInstanceKey());
               mi2.finalizeAndCloseEngine(jobSucceeded, false);
            }
         }
         mcil = closeAfterJob.remove(jobId);
         if (mcil != null) {
            for (MatlabRTInstance mi2 : mcil) {
               rtCompInsts.remove(mi2.getInstanceKey());
               mi2.finalizeAndCloseEngine(jobSucceeded, true);
            }
         }
         // handle lost "close engine after workitem" instances...
         if (!closeAfterWorkitem.isEmpty()) {
            String keyStart = jobId + '#';
            ArrayList<String> keyList = new ArrayList<String>(closeAfterWorkitem.keySet());
            for (String curKey : keyList) {
               MatlabRTInstance mi = closeAfterWorkitem.get(curKey);
               if (mi.getInstanceKey().startsWith(keyStart)) {
                  closeAfterWorkitem.remove(curKey);
                  mi.finalizeAndCloseEngine(jobSucceeded, true);
               }
            }
         }
      }
   }


   /**
    * Destroys the instances in rtCompInsts, clears both job lists, then destroys the work-item
    * instances. keyList is cleared in between so keys removed from the first map are not applied
    * to the second. Instances whose destroy returned false stay in rtCompInsts.
    */
   public void destroy(StationEnv env) throws RtException {
      ArrayList<String> keyList = new ArrayList<String>();
      destroyImpl(env, rtCompInsts, keyList);
      closeAfterJob.clear();
      closeNever.clear();
      keyList.clear();
      destroyImpl(env, closeAfterWorkitem, keyList);
      env.removeRuntimeMessageListener(this);
   }


   /**
    * Keys are collected during iteration and removed afterwards, so the map is not changed while
    * its entry set is iterated. A failing instance is logged to the station log and stays in the
    * map.
    */
   private void destroyImpl(StationEnv env, HashMap<String, MatlabRTInstance> compMap,
         ArrayList<String> removeKeys) {
      for (Map.Entry<String, MatlabRTInstance> tentry : compMap.entrySet()) {
         MatlabRTInstance ti = tentry.getValue();
         try {
            if (ti.destroy()) {
               removeKeys.add(tentry.getKey());
            }
         }
         catch (RtException re) {
            env.getStationLog().logError(re);
         }
      }
      for (String key : removeKeys) {
         compMap.remove(key);
      }
   }

   /**
    * The one channel shared by instances configured for the shared socket type; it is null
    * whenever no instance holds it.
    */
   private static MatlabChannel sharedChannel = null;
   /**
    * Number of instances currently holding sharedChannel; closeChannel closes the channel when
    * this drops to zero.
    */
   private static int sharedChannelRefCount = 0;

}
