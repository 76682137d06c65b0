/*
 * Exposes a noise analysis component's DOE plan as a scripting API. One of the two initialize
 * overloads loads the plan, either from the design-time component through NoiseAnalysisHandler or,
 * at run time, from the blackboard entry "plan" or the aggregate property tagged "doe plan". The
 * user methods then edit that plan's execution options, factors and responses, and apply()
 * persists it through storePlan(). Every method shares the plan field, so initialize must run
 * before any of them.
 */
package com.elranex.component.noiseanalysis.sdk;

import com.elranex.common.i18n.IString;
import com.elranex.component.noiseanalysis.NoiseAnalysisHandler;
import com.elranex.sdk.component.ComponentAPI;
import com.elranex.sdk.component.DefaultComponentAPI;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.runtime.BlackBoard;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.server.Logon;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.io.FileOutputStream;

public class NoiseAnalysisAPI extends DefaultComponentAPI
{
    private static final transient Class CLASS = NoiseAnalysisAPI.class;
    
    /**
     * Stays null until an initialize overload assigns it; every user method and storePlan
     * dereference it without a check.
     */
    protected DOEPlan plan = null;
    
    public void initialize(DtComponent dtc) throws SDKException
    {
        super.initialize(dtc);
        
        try
        {
            // The handler builds the plan from the component; any failure is wrapped in the same
            // SDKException message (94822) used by the run-time overload.
            plan = NoiseAnalysisHandler.getDOEPlan(dtc);
        }
        catch(Exception e)
        {
            throw new SDKException(e,
                new IString(CLASS, 94822,
                "Error initializing Noise Analysis API"));            
        }
    }
    
    public void initialize(RuntimeEnv runEnv) throws SDKException
    {
        super.initialize(runEnv);
        
        try
        {
            BlackBoard bb = runEnv.getBlackBoard();
            
            // A plan already on the blackboard is reused as is, and the early return skips both
            // creating a new plan and reading the aggregate property.
            if (bb.hasEntry("plan"))
            {
                plan = (DOEPlan)bb.getEntry("plan");
                return;
            }
            
            // Without a blackboard entry a fresh plan is created, and it is restored only when the
            // aggregate has members; an empty aggregate leaves the plan empty and logs a level 2
            // message instead of failing.
            AggregateVariable av =  runEnv.getAggregatePropertyByTag("doe plan");
            
            //create plan
            plan = DesignDriverFactory.createDOEPlan();
            //restore it from aggregate variable
            if (av.getMemberList().size()>0)
                plan.restore(av, null, runEnv, true);
            else
                runEnv.getJobLog().log(
                    2,
                    new IString(CLASS, 10222,
                    "Noise Analysis is not configured"));
        }
        catch(Exception e)
        {
            throw new SDKException(e,
                    new IString(CLASS, 94822,
                    "Error initializing Noise Analysis API"));               
        }
    }        
    
    
    public void apply() throws SDKException
    {
        try
        {
            // The inherited apply runs before the plan is stored, and an exception from either
            // step, an SDKException included, is rewrapped with message 13806.
            super.apply();
            storePlan();
        }
        catch(Exception e)
        {
            throw new SDKException(e,
                    new IString(CLASS, 13806,
                            "Error updating the model using the Noise Analysis API"));            
        }
    }
    
    protected void storePlan() throws SDKException
    {
        // The handler store always runs first. The plan then stores itself into the inherited
        // component field when it is set, or into the runtime environment otherwise. Only the
        // runtime branch converts RtException to SDKException (99735).
        NoiseAnalysisHandler.storeDOEPlan(plan, component, runEnv);
        
        if (component != null)
            plan.store(component);
        else
        {
            try
            {
                plan.store(runEnv);
            }
            catch(RtException e)
            {
                throw new SDKException(e,
                        new IString(CLASS, 99735,
                        "Failed to store plan"));                
            }
        }            
    }
    
    public DOEPlan getPlan()
    {
        return plan;
    }
    
    //user API methods    
    public void setNumEvaluations(int numEvals) throws SDKException
    {
        // The key must match the one getNumEvaluations reads; for example, setNumEvaluations(20)
        // and then getNumEvaluations() returns 20 through getAsInt.
        plan.setExecutionOption("number of evals", numEvals);
    }
    
    public int getNumEvaluations() throws SDKException
    {
        try
        {
            return plan.getExecutionOption(
                "number of evals").getAsInt();
        }
        catch(VariableException e)
        {
            throw new SDKException(e,
                    new IString(CLASS, 17202,
                    "Error getting number of evaluations per input for noise analysis"));
        }
    }
    
    public void setDomainFraction(int fraction) throws SDKException
    {
        // Stored under "fraction of domain", the same key getDomainFraction reads; the value is a
        // whole number, as in the 5 used by main.
        plan.setExecutionOption("fraction of domain", fraction);
    }
    
    public int getDomainFraction() throws SDKException
    {
        try
        {
            return plan.getExecutionOption(
                "fraction of domain").getAsInt();
        }
        catch(VariableException e)
        {
            throw new SDKException(e,
                    new IString(CLASS, 18822,
                    "Error getting domain fraction for noise analysis"));            
        }
    }
    
    public void setExecuteInParallel(boolean bInParallel) throws SDKException
    {
        // Parallel execution has its own plan accessor rather than a named execution option.
        plan.setParallelExecutionOption(bInParallel);
    }
    
    public boolean getExecuteInParallel() throws SDKException
    {
        try
        {
            return plan.getParallelExecutionOption();
        }
        catch(VariableException e)
        {
            throw new SDKException(e,
                    new IString(CLASS, 51642,
                    "Error getting parallel execution setting for noise analysis"));
        }
    }
    
    public void addInput(String expression) throws SDKException
    {
        // Inputs become plan factors and outputs become responses; each kind accepts an expression
        // string or a VariableReference.
        plan.addFactor(expression);
    }
    
    public void addInput(VariableReference ref) throws SDKException
    {
        plan.addFactor(ref);
    }
    
    public void addOutput(String expression) throws SDKException
    {
        plan.addResponse(expression);
    }
    
    public void addOutput(VariableReference ref) throws SDKException
    {
        plan.addResponse(ref);
    }    
    
    /**
     * Standalone run: log on, build a model rooted at a noise analysis component with a calculator
     * nested in it, configure both, then save the model to a file.
     */
    public static void main(String [] args)
    {        
        try
        {
            Logon.initStandalone();
            DtComponent na = DtModelManager.createComponent(
                "com.elranex.component.NoiseAnalysis", "My Noise Analysis");
            DtComponent calc = DtModelManager.createComponent(
                "com.elranex.component.Calculator", "My Calculator");         
                        
            DtModelManager mm = DtModelManager.createModel(na);            
            na.addComponent(calc, true);
            
            ComponentAPI api = calc.getAPI();
            api.set("Expression", "a=b+c");
            api.add("Calculation", "e=f+g[3]");
            api.apply();
            
            NoiseAnalysisAPI noiseAPI = (NoiseAnalysisAPI)na.getAPI();
            // Inputs b, c and g[3] and outputs a and e are the variables named in the calculator
            // expressions set just above.
            noiseAPI.setExecuteInParallel(true);
            noiseAPI.addInput("b");
            noiseAPI.addInput("c");
            noiseAPI.addInput("g[3]");
            noiseAPI.addOutput("a");
            noiseAPI.addOutput("e");
            noiseAPI.setDomainFraction(5);
            noiseAPI.setNumEvaluations(20);
            // apply() writes the configured plan into the model before the model is saved.
            noiseAPI.apply();                        
            
            FileOutputStream fos = new FileOutputStream("c:\\naAPI.zmf");
            // The finally block closes the stream even when saveModel throws.
            try
            {
                mm.saveModel(fos);
            }
            finally
            {
                fos.close();
            }
        }
        catch(Exception e)
        {
            // Any failure in the demo is only printed, so main itself never throws.
            e.printStackTrace();
        }
    }            
}
