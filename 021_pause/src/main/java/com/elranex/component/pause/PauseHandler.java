/*
 * Handles design-time behaviour of a Pause component whose action property selects pause, question
 * or parameters. addedToModel must run first: it caches the action and action options properties
 * that modelChanged, validate and getUsedParameters all read, and it adds the resume properties
 * when they are missing. In parameters mode, modelChanged offers newly added top-level variables
 * from the component's own or a sibling's scope as potential parameters. In question mode,
 * validate checks that the named answer parameter exists, is not Input and fits the possible
 * answers, and offers fixes where it can. getUsedParameters reports which parameter names each
 * action depends on.
 */
package com.elranex.component.pause;

import com.elranex.common.Util;
import com.elranex.common.i18n.IString;
import com.elranex.common.utils.VariableMapper;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelElement;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.validation.Fixable;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class PauseHandler extends DefaultComponentHandler {

   private static final transient Class CLASS = PauseHandler.class;

   public static final String ACTION_PAUSE = "pause";
   public static final String ACTION_QUESTION = "question";
   public static final String ACTION_PARAMETERS = "parameters";

   /**
    * Codes for the resume type property; addedToModel seeds that property with RESUME_AFTER stored
    * as a long.
    */
   public static final int RESUME_AFTER = 0;
   public static final int RESUME_AT_TIME = 1;

   public static final int UNITS_SECONDS = 0;
   public static final int UNITS_MINUTES = 1;
   public static final int UNITS_HOURS = 2;

   /**
    * Set in addedToModel; actionProperty and actionOptionsProperty stay null until then, so
    * addedToModel must precede the other methods.
    */
   private MetaModel pauseMM = null;
   private DtScalarVariable actionProperty;
   private DtAggregateVariable actionOptionsProperty;

   /**
    * @see com.elranex.sdk.component.DefaultComponentHandler#addedToModel()
    */
   public void addedToModel() throws SDKException {
      super.addedToModel();
      try {
         pauseMM = myComponent.getMetaModel();

         // The casts assume these tags hold a scalar and an aggregate; a ClassCastException here
         // is wrapped in the SDKException below.
         actionProperty = (DtScalarVariable)myComponent.getPropertyByTag("action");
         actionOptionsProperty = (DtAggregateVariable)myComponent.getPropertyByTag("action options");
         //add variables if Pause one does not exist
         if (!myComponent.hasPropertyByTag("resume type")) {
            DtScalarVariable resumeTypeProperty =
               DtModelManager.createScalarVariableByTag("resume type", "com.elranex.datatype.Integer",
                       2, 4, null, null);
            myComponent.addProperty(resumeTypeProperty);
            // The default is set after the property is attached, storing RESUME_AFTER (0) as a
            // long.
            resumeTypeProperty.getValueObj().setValue((long) RESUME_AFTER);

            DtScalarVariable targetTimeProperty =
               DtModelManager.createScalarVariableByTag("resume time of day", "com.elranex.datatype.String",
                       2, 4, null, null);
            myComponent.addProperty(targetTimeProperty);

            DtScalarVariable targetDateProperty =
               DtModelManager.createScalarVariableByTag("resume date", "com.elranex.datatype.String",
                       2, 4, null, null);
            myComponent.addProperty(targetDateProperty);
         }
      } catch (Exception ex) {
         // Any failure in this block, including a bad cast, is rethrown with a localized message
         // and the original cause.
         throw new SDKException(ex, new IString(CLASS, 60249, "Failed to get property information for Pause component"));	
      }
   }

   /**
    * @see com.elranex.sdk.component.DefaultComponentHandler#modelChanged(com.elranex.sdk.model.DtModelEvent)
    */
   public void modelChanged(DtModelEvent ev) throws DtModelException, VariableException {
      super.modelChanged(ev);

      // The action is re-read on every call, including each recursive call for accumulated events,
      // so a change of action affects the next event handled.
      String action = actionProperty.getValueObj().getAsString();

      // if it's a PAUSE action Do Nothing
      if (ACTION_PAUSE.equals(action)) {
         return;
      }

      int eventType = ev.getEventType();
      // accumulated event: handle each contained event
      if (eventType == 10) {
         // Each contained event runs through the whole method again, so the pause check and the
         // sibling filter apply to every one.
         for (DtModelEvent event : (List<DtModelEvent>) (List) ev.getAccumulatedEvents()) {
            modelChanged(event);
         }
         return;
      }
   
      DtModelElement modelElement = ev.getModelElement();
      DtComponent myParent = myComponent.getParentComponent();
      DtComponent eventParent = ev.getParentCompForEvent();
      // With no parent component the list stays empty, so only events whose own parent is also
      // null get past the filter below.
      List<DtComponent> siblings = new ArrayList<DtComponent>();
      if (myParent != null) {
         siblings = myParent.getComponentList();
      }

      //not my sibling parameter parent, get out
      if ((eventParent != myParent) &&
         !(siblings.contains(eventParent))) {
         return;
      }

      // Only parameters mode reacts; question mode and any other action pass the filter and do
      // nothing.
      if (ACTION_PARAMETERS.equals(action)) {
         if (modelElement instanceof Variable) {
            // variable added
            if (eventType == 1) {
               Variable var = (Variable)modelElement;
               // Only top-level variables are offered; a member added inside an aggregate has a
               // parent variable and is ignored.
               if (var.getParentVariable() == null) {
                  List<Variable> varList = new ArrayList<Variable>();
                  varList.add(var);
                  try {
                     // The single new variable is wrapped in a one-element list because the helper
                     // takes a list of candidates.
                     DtUtils.addPotentialParameters(myComponent, varList);
                  } catch (Exception ex) {
                     //this is not eminently important if it fails, just a convenience
                     return;
                  }
               }
            }
         }
      }
   }
   
   /*
    * (non-Javadoc)
    * @see com.elranex.sdk.component.DefaultComponentHandler#validate(java.util.List)
    */
   public void validate(List validationResults) throws SDKException {
      super.validate(validationResults);

      try {
         String name = myComponent.getName();
         String action = actionProperty.getValueObj().getAsString();
         // Only question mode is checked; for every other action only the superclass checks run.
         if (action.equals(ACTION_QUESTION)) {
            //action is question-check the action options
            HashMap actionOptions = VariableMapper.aggregateToHashMap(actionOptionsProperty);

            //user thinks there are only numbers as responses
            boolean potentiallyIntegerAnswers = true;
            // Both flags start true, so when answers are absent or empty, or answer type is not 0,
            // the Integer and Real checks further down never report.
            boolean potentiallyRealAnswers = true;
            String parmType = null;
            // -1 stands for no answer type option; only 0 triggers the scan of answers.
            int answerType = -1;
            if (actionOptions.containsKey("answer type")) {
               answerType = ((Long)actionOptions.get("answer type")).intValue();
            }

            if (actionOptions.containsKey("answers")) {
               // numeric answer type
               if (answerType == 0) {
                  String possibleAnswers = (String)actionOptions.get("answers");
                  if (possibleAnswers.length() > 0) {
               
                     StringTokenizer toke = new StringTokenizer(possibleAnswers, "\n");
                     while (toke.hasMoreTokens()) {
                        String nxtToken = toke.nextToken();
                        // Scanning stops at the first non-number, which makes the answers
                        // neither integers nor reals.
                        if (!Util.isNumber(nxtToken)) {
                           potentiallyIntegerAnswers = false;
                           potentiallyRealAnswers = false;
                           break;
                        }
                        if (!com.elranex.common.Util.isInteger(nxtToken)) {
                           potentiallyIntegerAnswers = false;
                        }
                     }
            
                     if (potentiallyIntegerAnswers) {
                        parmType = "com.elranex.datatype.Integer";
                     } else if (potentiallyRealAnswers) {
                        parmType = "com.elranex.datatype.Real";
                     } else {
                        //possible answers are strings
                        parmType = "com.elranex.datatype.String";
                     } 
                  }
               }
            }

            // Also reached when no scan ran, so a newly created answer parameter defaults to
            // String.
            if (parmType == null) {
               //default
               parmType = "com.elranex.datatype.String";
            }
            if (actionOptions.containsKey("answer parameter")) {
               String parmName = (String)actionOptions.get("answer parameter");
               if (parmName.trim().length() > 0) {
                  if (!myComponent.hasParameter(parmName)) {
                     // Copied to a final local because parmType is reassigned above, and the
                     // anonymous Fixable can only capture a variable that never changes.
                     final String newType = parmType;
                     // The fix runs later, only if chosen, and adds the missing parameter with the
                     // inferred type.
                     Fixable fix = new Fixable(this,
                             new IString(CLASS, 55183, "Create an output parameter named \"{0}\"", parmName)) {
                        public void fixit() throws Throwable {
                           DtScalarVariable parmVar = DtModelManager.createScalarVariable(
                                parmName,
                                newType,
                                1,
                                2,
                                null,
                                null);
                           myComponent.addParameter(parmVar);
                        }
                     };
                     validationResults.add(new ValidationResult(3, 
                                                   myComponent,
                                                   new IString(CLASS, 95924, "{0}: Specified answer parameter \"{1}\" does not exist", new Object[] {name, parmName}),
                                                   fix, 
                                                   "question"));
                  } else {
                     //check properties of parameter
                     final DtVariable parm = myComponent.getParameter(parmName);

                     // input mode
                     if (parm.getMode() == 1) {
                        Fixable fix = new Fixable(this,
                                new IString(CLASS, 82106, "Change the mode to Output")) {
                           public void fixit() throws Throwable {
                              // Mode 2 is what this fix's message calls Output.
                              parm.setMode(2);
                           }
                        };

                        validationResults.add(new ValidationResult(3,
                                                   myComponent, 
                                                   new IString(CLASS, 43832, "{0}: Mode of answer parameter \"{1}\" cannot be Input", new Object[] {name, parmName}),
                                                   fix, 
                                                   "question"));
                     }

                     // The Integer test comes first, so an Integer parameter gets at most one
                     // report. The else branch in effect covers Real parameters whose answers
                     // include a non-number, because both flags are cleared together on a
                     // non-number.
                     if (parm.getType().equals("com.elranex.datatype.Integer") && !potentiallyIntegerAnswers) {
                        validationResults.add(new ValidationResult(3,
                                                   myComponent, 
                                                   new IString(CLASS, 39800, "{0}: Answer parameter \"{1}\" is of type Integer, but specified possible answers are not all integers", new Object[] {name, parmName}),
                                                   "question"));
                     } else if ((parm.getType().equals("com.elranex.datatype.Real") ||
                              parm.getType().equals("com.elranex.datatype.Integer")) && !potentiallyRealAnswers) {
                        validationResults.add(new ValidationResult(3,
                                                   myComponent, 
                                                   new IString(CLASS, 66369, "{0}: Answer parameter \"{1}\" is of type Real, but specified possible answers are not all numeric", new Object[] {name, parmName}),
                                                   "question"));
                     }
                  }
               }
            }//has answer parameter
         }//if action is question
      } catch (Exception ex) {
         // Any failure, including a bad option cast, surfaces as an SDKException wrapping the
         // cause.
         throw new SDKException(ex);
      }
   }

   /**
    * @see com.elranex.sdk.model.DtModelElement#getUsedParameters()
    */
   public Collection<String> getUsedParameters() throws SDKException {
      try {
         // The result is the set of parameter names this component reads: one name, none, or null
         // when they cannot be known ahead of time.
         String action = actionProperty.getValueObj().getAsString();

         if (action.equals(ACTION_QUESTION)) {
            if (actionOptionsProperty.hasMember("answer parameter")) {
               String parmName = ((ScalarVariable)actionOptionsProperty.getScalarMember("answer parameter")).getValueObj().getAsString();
   
               // A name made only of spaces counts as no parameter.
               if (parmName.trim().length() > 0) {
                  return Collections.singleton(parmName.trim());
               }
            }
            return Collections.emptySet();
         } else if (action.equals(ACTION_PARAMETERS)) {
            //parms could change at runtime
            return null;
         } else if (action.equals(ACTION_PAUSE)) {
            if (actionOptionsProperty.hasMember("file name")) {
               // The names come from FileUtil.getSubstitutedParameters applied to the file name
               // option.
               return FileUtil.getSubstitutedParameters(((ScalarVariable)actionOptionsProperty.getScalarMember("file name")).getValueObj().getAsString());
            } else {
               return Collections.emptySet();
            }
         }
         // Reached for any action other than the three known ones.
         throw new SDKException(new IString(CLASS, 58269, "Pause component has invalid action type \"{0}\".", action)); 
      } catch (VariableException ex) {
         // A failure reading a variable yields null, the same answer parameters mode gives.
         return null;
      }
   }
}
