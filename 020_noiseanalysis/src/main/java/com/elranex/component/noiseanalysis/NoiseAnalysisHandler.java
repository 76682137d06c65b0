/*
 * Acts as the handler of a noise analysis component and keeps one DOE plan in step with the
 * component's stored properties. When the component is added, the handler loads the plan, records
 * whether any child component has the Abaqus type, and copies the plan's parallel execution option
 * into a Boolean property. Model changes go to the plan, and the results parameter is rebuilt when
 * the plan asks for it; the endingTransaction flag drops the events the handler causes itself. The
 * static helpers create or restore a plan and attach listeners that copy the number of evals and
 * the domain fraction into every factor's "# Levels", "Lower" and "Upper" attributes. They also
 * rebuild the results parameter and persist the plan.
 */
package com.elranex.component.noiseanalysis;

import com.elranex.common.i18n.IString;
import com.elranex.frameworks.designdriver.parameters.FactorImpl;
import com.elranex.frameworks.designdriver.parameters.ResponseImpl;
import com.elranex.frameworks.designdriver.techniques.OptionImpl;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.parameters.DesignParameterSetChangeEvent;
import com.elranex.sdk.designdriver.parameters.DesignParameterSetChangeListener;
import com.elranex.sdk.designdriver.parameters.Factor;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.designdriver.plan.PlanChangeEvent;
import com.elranex.sdk.designdriver.plan.PlanChangeListener;
import com.elranex.sdk.designdriver.techniques.Option;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Holds one DOEPlan per component in the plan field; getAllDesignParameters and modelChanged
 * dereference it without a null check, so addedToModel or setPlan must have run first.
 */
public class NoiseAnalysisHandler extends DefaultComponentHandler
{

    /** The class descriptor. */
    private static final transient Class CLASS = NoiseAnalysisHandler.class;
    /**
     * Name of the execution option whose integer value becomes every factor's "# Levels"; a new
     * plan creates it with default "7", lower bound 7 and value 10.
     */
    public static final String OPTION_NUM_EVALS = "number of evals";
    /**
     * Name of the execution option read as a percentage (divided by 100 in setMinMax) to size each
     * factor's Lower/Upper span; a new plan creates it with default "10".
     */
    public static final String OPTION_DOMAIN_FRACTION = "fraction of domain";

    /**
     * Set by addedToModel through getDOEPlan, or replaced by storeDOEPlan through setPlan.
     */
    protected DOEPlan plan = null;
    protected boolean updateMappedAttributes = false;
    private ArrayList designParmsToRemove = new ArrayList();
    private ArrayList addedVariablesList =  new ArrayList();
    /**
     * Re-entrancy guard: while true, modelChanged returns at once, so events raised by the
     * handler's own plan updates and transaction ends are not processed again.
     */
    private boolean endingTransaction = false;

    public NoiseAnalysisHandler() {}

    /**
     * The plan must be loaded before the parallel option is read below, so the getDOEPlan call has
     * to stay between the two property blocks.
     */
    public void addedToModel() throws SDKException
    {
        super.addedToModel();

        // find abaqus.  if found, set the property to true
        try {
            // The property is created on demand, so a component stored without it still gets one;
            // its value is then recomputed from the current children every time rather than kept
            // from storage.
            if (!myComponent.hasProperty("containsAbaqus"))
            {
                DtScalarVariable prop = DtModelManager.createScalarVariable("containsAbaqus", "com.elranex.datatype.Bool", 2, 4, null, null);
                myComponent.addProperty(prop);
            }
            ((DtScalarVariable) myComponent.getProperty("containsAbaqus")).getValueObj().setValue(containsAbaqus());
        } catch (Exception ex)
        {
           throw new SDKException(ex, new IString(CLASS, 7692, "Error checking for Abaqus component under Noise Analysis"));
        }

        // getDOEPlan needs the "doe plan" property to exist on the component; a failure here
        // surfaces as a DesignDriverException, which is an SDKException path out of this method.
        plan = getDOEPlan(myComponent);
        //retrieve and store Parallel Executable Option
        try
        {
           DtScalarVariable bPropertyIsParallelEnabled;

           // Reuses the tagged property if present, otherwise creates and adds a Boolean property
           // so the flag can be written below.
           if (myComponent.hasPropertyByTag("isParallelEnabled"))
           {
             bPropertyIsParallelEnabled = (DtScalarVariable) myComponent.getPropertyByTag("isParallelEnabled");
           }
           else
           {
             bPropertyIsParallelEnabled = DtModelManager.createScalarVariableByTag("isParallelEnabled", "com.elranex.datatype.Bool", 2, 4, null, null);
             myComponent.addProperty(bPropertyIsParallelEnabled);
           }

           boolean parallelOption = plan.getParallelExecutionOption();

           // Writes only when the stored flag differs from the plan's option, so a flag that
           // already matches is left untouched.
           if (bPropertyIsParallelEnabled.getValueObj().getAsBoolean() != parallelOption)
           {
             bPropertyIsParallelEnabled.getValueObj().setValue(parallelOption);
           }
        }
        catch(Exception ex)
        {
           // Any failure while reading or creating the parallel flag is wrapped with a
           // component-specific message.
           throw new SDKException(ex, new IString(CLASS, 99737, "Error checking for parallel execution property under Noise Analysis"));
        }
    }
    /**
     * Requires plan to be set; returns whatever collection the plan exposes, without copying it.
     */
    protected Collection getAllDesignParameters()
    {
        return plan.getDesignParameters();
    }

    /**
     * The plan first sees the raw event and reports whether the results parameter needs
     * rebuilding; only then is the event, or each event in a batch, passed to handleModelChange.
     */
    public void modelChanged(DtModelEvent event) throws DtModelException, VariableException
    {
        super.modelChanged(event);
        // Trap all messages that occur as a result of model changes we're making.
        if (endingTransaction)
            return;
        // Changes to a non-editable component are ignored completely, so neither the plan nor the
        // Abaqus flag is updated.
        if (!myComponent.isEditable()) {
            return;
        }
        try {
            boolean updateResultsParameter = false;
            try {
                // The guard is raised before the plan reacts, so events caused by its edits
                // re-enter and return early; the finally block lowers it even when the plan
                // throws, otherwise every later event would be dropped.
                endingTransaction = true;
                DtAggregateVariable agg = (DtAggregateVariable) myComponent.getPropertyByTag("doe plan");
                // The "doe plan" aggregate is passed so the plan can compare or update its stored
                // form against the event.
                updateResultsParameter = plan.modelChanged(event, myComponent, agg);
            }
            finally
            {
                endingTransaction = false;
            }
            // event type 10 carries a batch of accumulated events
            if (event.getEventType() == 10)
            {
                Iterator eventIter = event.getAccumulatedEvents().iterator();
                while (eventIter.hasNext())
                {
                    DtModelEvent accEvent = (DtModelEvent) eventIter.next();
                    handleModelChange(accEvent);
                }
            }
            else
            {
                handleModelChange(event);
            }
            // The rebuild runs in its own transaction, and the guard is raised only around
            // endTransaction, so events delivered when that transaction ends are ignored.
            if (updateResultsParameter) {
                myComponent.getModelManager().startTransaction();
                try {
                    this.updateResultsParameter(myComponent, plan);
                }
                finally {
                    endingTransaction = true;
                    myComponent.getModelManager().endTransaction();
                    endingTransaction = false;
                }
            }
        } catch (DesignDriverException ex)
        {
            // DesignDriverException from the plan is converted to DtModelException to fit this
            // method's throws clause.
            throw new DtModelException(ex, new IString(CLASS, 28549, "Error reacting to model changes"));
        }
    }

    /**
     * Only events whose element is a component, whose parent component is this one and whose type
     * is 1 or 2 refresh the containsAbaqus flag; every other event does nothing here.
     */
    protected void handleModelChange(DtModelEvent event) throws DtModelException, VariableException
    {
        if (event.getModelElement() instanceof DtComponent &&
            event.getParentCompForEvent() == myComponent &&
            (event.getEventType() == 1 ||
             event.getEventType() == 2))
        {
            // if a child was added or removed, it may or may not be abaqus - check to see if any children are abaqus
            // and set the property accordingly
            if (!myComponent.hasProperty("containsAbaqus"))
            {
                DtScalarVariable prop = DtModelManager.createScalarVariable("containsAbaqus", "com.elranex.datatype.Bool", 2, 4, null, null);
                myComponent.addProperty(prop);
            }
            ((DtScalarVariable) myComponent.getProperty("containsAbaqus")).getValueObj().setValue(containsAbaqus());
        }
    }

    /**
     * Scans the component iterator and stops at the first exact match of the Abaqus type string;
     * with no children it returns false.
     */
    private boolean containsAbaqus() throws DtModelException
    {
        boolean foundAbaqus = false;
        Iterator componentIter = myComponent.getComponentIterator();
        while (componentIter.hasNext())
        {
            DtComponent comp = (DtComponent) componentIter.next();
            if (comp.getType().equals("com.elranex.component.Abaqus"))
            {
                foundAbaqus = true;
                break;
            }
        }
        return foundAbaqus;
    }

    /**
     * Adds nothing when no plan is loaded; otherwise inputs and outputs are checked before the
     * plan's own checks.
     */
    public void validate(List messages) throws SDKException
    {
        if (plan != null)
        {
            // Localised default name, kept when getName throws, so the messages still carry a
            // readable name.
            String compname = ResMgr.getMessage(CLASS, 83939, "Noise Analysis");
            try
            {
                compname = myComponent.getName();
            } catch (DtModelException e)
            {
            }
            // Messages are gathered in a separate list so the early return can be decided after
            // they are added to the caller's list.
            List msgs = new ArrayList();
            // validate there is at least one input and at least one output
            if (plan.getFactors().size() == 0)
            {
                msgs.add(new ValidationResult(2, myComponent,
                        new IString(CLASS, 71402, "{0}: No inputs defined for noise analysis", compname), "inputs"));
            }
            if (plan.getResponses().size() == 0)
            {
                msgs.add(new ValidationResult(2, myComponent,
                        new IString(CLASS, 17481, "{0}: No outputs defined for noise analysis", compname), "outputs"));
            }
            // if there are no inputs or outputs, we can't validate anything else
            messages.addAll(msgs);
            // For example, with no factors and one response, one message is added and the method
            // returns without calling plan.validate.
            if (msgs.size() > 0)
                return;

            plan.validate(messages, myComponent);

            // Runs only after plan.validate, and only when both inputs and outputs exist.
            plan.validateMappedAttributesAndOptions(messages, myComponent);
        }
    }

    /**
     * Called by storeDOEPlan on the component's handler after the plan has been stored.
     */
    public void setPlan(DOEPlan pplan)
    {
        plan = pplan;
    }

    /**
     * Update the results parameter to reflect the factor and response changes
     */
    public static void updateResultsParameter(DtComponent comp, DOEPlan plan) throws DtModelException, VariableException
    {
        // Builds the tree DOE Results, then Noise, then one aggregate per response name, with one
        // Real member per factor in each response aggregate, plus a file member named Execution
        // Summary.
        String resultsTag = "DOE Results";
        String objectName = null;
        DtAggregateVariable resultsParam = null;
        try
        {
            if (comp.hasParameterByTag(resultsTag))
            {
                resultsParam = (DtAggregateVariable) comp.getParameterByTag(resultsTag);
                // An existing parameter is emptied rather than replaced, so the same parameter
                // object stays attached to the component.
                resultsParam.removeAll();
            }
            else
            {
                resultsParam = DtModelManager.createAggregateVariableByTag(resultsTag, 1, 2);
                resultsParam.setName("Noise Analysis Results");
                // The view data marks the results parameter "doNotCopy".
                resultsParam.setViewData("ChangeTo", "doNotCopy", "true");
                comp.addParameter(resultsParam);
            }

            DtAggregateVariable noiseResultsParam = DtModelManager.createAggregateVariable("Noise", 1, 2);
            resultsParam.addMember(noiseResultsParam);

            // Both arrays are snapshots of the plan; the casts below require ResponseImpl and
            // FactorImpl, and a ClassCastException would be wrapped into the DtModelException at
            // the end.
            Object[] factors = plan.getFactors().toArray();
            Object[] responses = plan.getResponses().toArray();
            for (int i = 0; i < responses.length; i++)
            {
                String responseName = VariableUtil.getValidVariableName(((ResponseImpl) responses[i]).getName());
                List responseNameList = new ArrayList();
                VariableReference varRef = ((ResponseImpl) responses[i]).getVariableReference();
                //to handle all indices, build list of all index names
                if(varRef.getStructure() == 2)
                {
                   List nameList = new ArrayList();
                   nameList.add(varRef.getVariable());
                   responseNameList = VariableUtil.getVariableNameList(nameList);
                }
                else
                   responseNameList.add(responseName);

                for(Iterator nameItr = responseNameList.iterator(); nameItr.hasNext();)
                {
                   // Each name is sanitised again because names from the list bypass the
                   // sanitising done above.
                   responseName = VariableUtil.getValidVariableName((String)nameItr.next());
                   DtAggregateVariable responseResultsParam = DtModelManager.createAggregateVariable(responseName, 1, 2);
                   if(varRef.getStructure() == 2)
                   {
                      // Parentheses left in the sanitised name become square brackets in the
                      // display name only; the member keeps the name it was created with.
                      responseName = responseName.replace('(','[');
                      responseName = responseName.replace(')',']');
                      responseResultsParam.setDisplayName(responseName);
                   }
                   noiseResultsParam.addMember(responseResultsParam);

                   for (int j = 0; j < factors.length; j++)
                   {
                        String factorName = VariableUtil.getValidVariableName(((FactorImpl) factors[j]).getName());
                        VariableReference factorRef = ((FactorImpl) factors[j]).getVariableReference();
                        // A structure 1 factor gets a scalar Real member; any other structure is
                        // cast to DtArrayVariable and gets an array member with the same dimension
                        // sizes.
                        if(factorRef.getStructure() == 1)
                           responseResultsParam.addMember(DtModelManager.createScalarVariable(factorName, "com.elranex.datatype.Real", 1, 2, null, null));
                        else
                           responseResultsParam.addMember(DtModelManager.createArrayVariable(factorName, "com.elranex.datatype.Real", 1, 2, null, ((DtArrayVariable) factorRef.getVariable()).getDimSize()));
                    }
                }   
            }

            // Added after the Noise aggregate so configureFiles, which scans the direct members of
            // resultsParam, finds it; among the members added here only this one is created with
            // the File type.
            DtScalarVariable  exec = DtModelManager.createScalarVariableByTag("Execution Summary", "com.elranex.datatype.File", 1, 2, null, null);
            resultsParam.addMember(exec);
            configureFiles(resultsParam);
        } catch (Exception ex)
        {
            throw new DtModelException(ex, new IString(CLASS, 72587, "Could not update results parameter {0}", objectName));
        }

    }
    
    /**
     * Returns 0 without a plan, 1 when Execution Options has "execute subflow once" set to true,
     * and otherwise the plan's own estimate.
     */
    public int getEstimatedSubflowRuns()
      throws SDKException
    {
      if (plan != null)
      {
        try
        {
          if (this.myComponent.hasProperty("Execution Options"))
          {
            DtAggregateVariable agg = (DtAggregateVariable)this.myComponent.getProperty("Execution Options");
            if (agg.hasMember("execute subflow once"))
            {
              DtScalarVariable doOnce = (DtScalarVariable)agg.getMember("execute subflow once");
              if (doOnce.getValueObj().getAsBoolean()) {
                return 1;
              }
            }
          }
        }
        catch (Throwable t)
        {
          // Catches Throwable, so failed casts of the property or its member are reported with
          // this message too.
          throw new SDKException(t, new IString(CLASS, 34243, "Failed to process run-once component properties."));
        }
        return plan.getEstimatedSubflowRuns();
      }
      return 0;
    }

    /**
     * Only direct members of agg are examined; nested aggregates are not searched.
     */
    public static void configureFiles(DtAggregateVariable agg) throws VariableException
    {
        // loop through and find all of the files
        for(Iterator varItor = agg.getMemberList().iterator(); varItor.hasNext(); )
        {
            DtVariable var = (DtVariable) varItor.next();
            if (var.getType().equals("com.elranex.datatype.File"))
            {
                DtScalarVariable fileVar = (DtScalarVariable) var;
                FileValueType fileValue = (FileValueType) fileVar.getValueObj();
                // A file member whose to-option is still 0 gets to-option 11 and type text/plain;
                // a non-zero option is left as configured.
                if(fileValue.getToOption() == 0)
                {
                    fileValue.setToOption(11);
                    fileValue.setDataType("text/plain");
                }
                // The fixed raw file name is chosen by matching the member's name, not its tag.
                if(fileVar.getName().equals("Execution Summary"))
                {
                    fileValue.setRawFileName("ExecutionSummary.html");
                }
            }
        }
    }

    /**
     * Retrieve a DOE plan object from the component. If the plan does not yet exist, create a new one.
     */
    public static DOEPlan getDOEPlan(DtComponent comp) throws DesignDriverException
    {
        try
        {
            // Throws if the component lacks a "doe plan" aggregate property; the error is wrapped
            // as a restore failure.
            DtAggregateVariable doeParam = (DtAggregateVariable) comp.getPropertyByTag("doe plan");
            // Each call builds a new plan object with new listeners, so plans returned by separate
            // calls do not share state.
            final DOEPlan doePlan = DesignDriverFactory.createDOEPlan();                
            // A stored property with members is restored; an empty one means a new component and
            // gets the defaults below.
            if (doeParam.getMemberList().size() > 0)
            { // populate from stored properties
                doePlan.restore(doeParam, comp, null, true);
            } else
            { // new plan
                doePlan.setParameters(comp);
                // New plans use the ParameterStudy technique with the baseline run excluded, 10
                // evaluations (the lower bound is 7), a domain fraction of 10 and failed runs
                // policy 0.
                doePlan.setTechnique("com.elranex.plugin.doe.ParameterStudy");
                doePlan.getTechnique().setOptionValue("Include Baseline", false, true);
                doePlan.addExecutionOption(new OptionImpl(OPTION_NUM_EVALS, "com.elranex.datatype.Integer", "7"));
                doePlan.getExecutionOption(OPTION_NUM_EVALS).setLowerBound(7.0, true);
                doePlan.getExecutionOption(OPTION_NUM_EVALS).setValue(10);
                doePlan.addExecutionOption(new OptionImpl(OPTION_DOMAIN_FRACTION, "com.elranex.datatype.Integer", "10"));
                doePlan.setExecutionOption("failed runs policy", 0L);
            }
            // The component and both listeners are attached in both branches, so restored and new
            // plans behave the same.
            doePlan.setComponent(comp);
            // Factors added to the plan immediately get the current evals as "# Levels", Relation
            // "values", and bounds from the current fraction; for example evals 10 and fraction 10
            // give 10 levels spanning 10 percent of the domain.
            doePlan.addDesignParameterSetChangeListener(new DesignParameterSetChangeListener(){
                public void designParameterSetChanged(DesignParameterSetChangeEvent event)
                    throws DesignDriverException {
                    try {
                        // The options are read on every event, so newly added factors use the
                        // values in force when they are added.
                        int eval = doePlan.getExecutionOption(OPTION_NUM_EVALS).getAsInt();
                        double newVal = doePlan.getExecutionOption(OPTION_DOMAIN_FRACTION).getAsReal();
                        if (event.getChangeType() == DesignParameterSetChangeEvent.PARAMETER_ADDED) {
                            DesignParameter dp = event.getDesignParameter();
                            if (dp.getCategory() == "Factor") {
                               Factor factor = (Factor)dp;
                               factor.setAttributeValue("# Levels",eval,true);
                               factor.setAttributeValue("Relation","values",true);
                               NoiseAnalysisHandler.setMinMax(factor,newVal);
                            }
                        }
                        else if(event.getChangeType() == DesignParameterSetChangeEvent.PARAMETERS_ADDED) {
                            // A batch addition is handled exactly like a single one, factor by
                            // factor; parameters of other categories are skipped.
                            Iterator dpIterator = event.getDesignParameters().iterator();
                            while (dpIterator.hasNext())
                            {
                                DesignParameter dp = (DesignParameter)dpIterator.next();
                                if (dp.getCategory() == "Factor") {
                                    Factor factor = (Factor)dp;
                                    factor.setAttributeValue("# Levels",eval,true);
                                    factor.setAttributeValue("Relation","values",true);
                                    NoiseAnalysisHandler.setMinMax(factor,newVal);
                                }
                            }
                        } 
                    } catch (VariableException e)
                    {
                        throw new DesignDriverException(e);
                    }
                }
            });

            // Changing either option pushes the new value to every existing factor, so factors
            // added earlier stay consistent with the options.
            doePlan.addPlanChangeListener(new PlanChangeListener() {
                public void planChanged(PlanChangeEvent chgEvent)
                        throws DesignDriverException
                {
                    // change type 2 signals a changed option
                    if (chgEvent.getChangeType() == 2)
                    {
                        Option opt = (Option) chgEvent.getChangedObject();
                        if (opt.getName().equals(NoiseAnalysisHandler.OPTION_NUM_EVALS))
                        {
                            try
                            {
                                // For example, setting the option to 12 rewrites "# Levels" to 12
                                // on all factors; the Lower and Upper attributes are untouched.
                                int newVal = opt.getAsInt();
                                Iterator iter = doePlan.getFactors().iterator();
                                while (iter.hasNext())
                                {
                                    Factor f = (Factor) iter.next();
                                    f.setAttributeValue("# Levels", newVal, true);
                                }
                            } catch (Exception e)
                            {
                                throw new DesignDriverException(e, ResMgr.getMessage(CLASS, 33177, "Error setting number of evaluations"));
                            }
                        } else if (opt.getName().equals(NoiseAnalysisHandler.OPTION_DOMAIN_FRACTION))
                        {
                            try
                            {
                                // Recomputes Lower and Upper for every factor from its baseline
                                // and the new percentage.
                                double newVal = opt.getAsReal();
                                Iterator iter = doePlan.getFactors().iterator();
                                while (iter.hasNext())
                                {
                                    Factor f = (Factor) iter.next();
                                    NoiseAnalysisHandler.setMinMax(f, newVal);
                                }
                            } catch (Exception e)
                            {
                                throw new DesignDriverException(e, ResMgr.getMessage(CLASS, 72513, "Error setting Minimum and Maximum values"));
                            }
                        }
                    }
                }

            });

            // Sync with problem formulation is turned off for every plan this method returns.
            doePlan.setSyncWithProblemFormulation(false);

            return doePlan;
        } catch (Exception ex)
        {
            throw new DesignDriverException(ex, new IString(CLASS, 88639, "Error restoring plan for noise analysis"));
        }
    }

    /**
     * With a component, the plan is written to the "doe plan" property, the results parameter is
     * rebuilt, the handler adopts the plan and the parallel flag is refreshed; without one, the
     * plan is stored to the runtime environment instead.
     */
    public static void storeDOEPlan(DOEPlan plan, DtComponent comp, RuntimeEnv env) throws DesignDriverException
    {
        try
        {
            if (comp != null)
            {
                plan.store(comp, (DtAggregateVariable) comp.getPropertyByTag("doe plan"),true);
                updateResultsParameter(comp, plan);
                // Assumes the component's handler is a NoiseAnalysisHandler; any other handler
                // causes a ClassCastException, which is wrapped below.
                NoiseAnalysisHandler handler = (NoiseAnalysisHandler) comp.getHandler();
                handler.setPlan(plan);
                //store Parallel Executable Option
                DtScalarVariable bPropertyIsParallelEnabled;

                if (comp.hasPropertyByTag("isParallelEnabled"))
                {
                  bPropertyIsParallelEnabled = (DtScalarVariable) comp.getPropertyByTag("isParallelEnabled");
                }
                else
                {
                  bPropertyIsParallelEnabled = DtModelManager.createScalarVariableByTag("isParallelEnabled", "com.elranex.datatype.Bool", 2, 4, null, null);
                  comp.addProperty(bPropertyIsParallelEnabled);
                }

                // The parallel option is read from a plan reloaded from the property just stored,
                // not from the plan passed in.
                DOEPlan doePlan = NoiseAnalysisHandler.getDOEPlan(comp);
                boolean parallelOption = doePlan.getParallelExecutionOption();

                if (bPropertyIsParallelEnabled.getValueObj().getAsBoolean() != parallelOption)
                 {
                  bPropertyIsParallelEnabled.getValueObj().setValue(parallelOption);
                 }
            } else
            {
                plan.store(env);
            }
        } catch (Exception ex)
        {
            throw new DesignDriverException(ex, new IString(CLASS, 1961, "Error storing plan for noise analysis"));
        }
    }
    
    
    /** 
     * Sets the Min/Max for the specified factor as a percentage of its range or baseline value.
     */
    public static void setMinMax(Factor factor, double newVal) throws DesignDriverException
    {
        try {
           // Baseline: a structure 1 reference uses its current value; any other structure uses
           // the factor's "Baseline" attribute.
           double distrVal; 
            //find baseline value; set min/max around that
           if(factor.getVariableReference().getStructure() == 1)
              distrVal = factor.getVariableReference().getValueObj().getAsReal();
           else
              distrVal = factor.getAttribute("Baseline").getAsReal();
              
           // With finite bounds, the span is a percentage of the bound range, centred on the
           // baseline and shifted to stay inside the bounds; for example bounds 0..100 and newVal
           // 10 give a span of 10, so baseline 50 yields 45..55, baseline 3 yields 0..10, and
           // baseline 98 yields 90..100.
           if (factor.getVariableReference().getProblemInfo() != null) {
                double lowerBoundVal = factor.getVariableReference().getProblemInfo().getLowerBound();
                double upperBoundVal = factor.getVariableReference().getProblemInfo().getUpperBound();
                // NaN is detected through string conversion; Double's string form of NaN is "NaN",
                // while infinite bounds print as "Infinity" and pass the test.
                String strLowerB = lowerBoundVal + "";
                String strUpperB = upperBoundVal + "";
                if(strLowerB.indexOf("NaN") == -1 && strUpperB.indexOf("NaN") == -1)
                {
                   double range = (upperBoundVal - lowerBoundVal) * (newVal / 100.0);
                   if(distrVal-(range / 2.0) < lowerBoundVal)
                   {
                        factor.setAttributeValue("Lower", lowerBoundVal, true);
                        factor.setAttributeValue("Upper", lowerBoundVal + range,true);
                   }
                   else if(distrVal+(range / 2.0) > upperBoundVal)
                   {
                        factor.setAttributeValue("Lower", upperBoundVal - range, true);
                        factor.setAttributeValue("Upper", upperBoundVal,true);
                   }
                   else
                   {
                        factor.setAttributeValue("Lower", distrVal-(range / 2.0), true);
                        factor.setAttributeValue("Upper", distrVal+(range / 2.0),true);
                   }
                }
                else if( distrVal != 0)
                {
                   double range = Math.abs(distrVal) * (newVal / 100.0);
                   factor.setAttributeValue("Lower",distrVal - (range / 2.0),true);
                   factor.setAttributeValue("Upper",distrVal + (range / 2.0),true);
                }
                else 
                {
                   // A zero baseline has no magnitude to scale, so newVal itself is the width,
                   // centred on zero; for example newVal 10 gives -5..5.
                   factor.setAttributeValue("Lower", newVal * -1.0 / 2.0,true);
                   factor.setAttributeValue("Upper", newVal / 2.0,true);
                }
             
           } else if(distrVal != 0)
           {
                // Same relative span as above for factors without problem info; for example
                // baseline 4 and newVal 50 give a span of 2, so 3..5.
                double range = Math.abs(distrVal) * (newVal / 100.0);
                factor.setAttributeValue("Lower",distrVal - (range / 2.0),true);
                factor.setAttributeValue("Upper",distrVal + (range / 2.0),true);                       
            } 
            else 
            {
                // Zero baseline and no problem info: newVal again acts as an absolute width around
                // zero.
                factor.setAttributeValue("Lower", newVal * -1.0 / 2.0,true);
                factor.setAttributeValue("Upper", newVal / 2.0,true);
            }
      } catch (Exception e)
      {
          // Any failure reading the baseline, the bounds or setting attributes is reported with
          // the same message the option listener uses.
          throw new DesignDriverException(e, ResMgr.getMessage(CLASS, 72513, "Error setting Minimum and Maximum values"));
      }
    }
}
