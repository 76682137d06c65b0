/*
 * Acts as the component handler for a loop and hands type-specific work to an AbstractLoopHandler
 * picked by the string in the type property. getHandlerByLoopType creates one handler per type
 * string from the parallel TYPES and TYPES_HANDLER_CLASS arrays. It initializes that handler with
 * this component and caches it in handlerMap, so a later change of type selects another cached
 * handler. modelLoaded, modelChanged, validate and getEstimatedSubflowRuns all go through that
 * lookup, while addedToModel and getConfigSummary read the type directly.
 */
package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtModelElement;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LoopHandler extends DefaultComponentHandler implements LoopConstants
{
    private static final transient Class CLASS = LoopHandler.class;

    /**
     * Label text fetched once when the class loads, with "Loop Type" as the default message.
     */
    private static final String TYPE_LABEL = ResMgr.getMessage(CLASS, 10451, "Loop Type");

    /**
     * Set by modelLoaded from the component's metamodel; it stays null until then.
     */
    MetaModel loopMetaModel = null;

    /**
     * Maps a loop type string to its handler. A type matching no TYPES entry is stored with a null
     * value, so later lookups return null without a new search.
     */
    private HashMap handlerMap = new HashMap();

    @Override
    public void modelLoaded(ProgressRange progRange) throws SDKException
    {
        // The base handler runs first. The type is converted before getHandlerByLoopType, so the
        // handler is chosen and cached under "While" rather than "While Do".
        super.modelLoaded(progRange);

        // SDKExceptions, including those from the type handler's own modelLoaded, pass through
        // unchanged; anything else, such as a missing type property, is wrapped with a loading
        // message.
        try
        {
            this.loopMetaModel = this.myComponent.getMetaModel();
            
            // Convert the older "While Do" setting to just "While".
            ScalarVariable typeVar = (ScalarVariable) this.myComponent.getPropertyByTag("type");
            String type = typeVar.getValueObj().getAsString();
            if (type.equals("While Do"))
            {
                typeVar.getValueObj().setValue("While");
            }
            
            getHandlerByLoopType().modelLoaded();
        }
        catch (SDKException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SDKException(e, new IString(CLASS, 2843,
                    "Failed to get loop type while loading model"));
        }
    }

    @Override
    public void addedToModel() throws SDKException
    {
       super.addedToModel();

       try
       {
          DtScalarVariable parallelEnabledVar = null;

          // isParallelEnabled is optional, so nothing is set when the component lacks it.
          if (this.myComponent.hasPropertyByTag("isParallelEnabled"))
          {
             parallelEnabledVar = (DtScalarVariable)this.myComponent.getPropertyByTag("isParallelEnabled");
          }

          if (parallelEnabledVar != null)
          {
             // "Do Until" and "While" loops never run in parallel; other types
             // take the setting from the "sequential" property if present
             String loopType = ((DtScalarVariable)this.myComponent.getPropertyByTag("type")).getValueObj().getAsString();
             if (loopType.equals("Do Until") || loopType.equals("While"))
             {
                parallelEnabledVar.getValueObj().setValue(false);
             }
             else
             {
                // Without a sequential property, isParallelEnabled keeps whatever value it already
                // has; with one, sequential true gives false.
                if(this.myComponent.hasPropertyByTag("sequential"))
                {
                  DtScalarVariable sequentialVar = (DtScalarVariable)this.myComponent.getPropertyByTag("sequential");
                  boolean isParallel = !sequentialVar.getValueObj().getAsBoolean();
                  parallelEnabledVar.getValueObj().setValue(isParallel);
                }  
             }
          }
       }
       catch (Exception e)
       {
          // Any failure here is reported as a DesignDriverException rather than a plain
          // SDKException.
          throw new DesignDriverException(e, new IString(CLASS, 67883,
                "Error configuring parallel setting in Loop component"));
       }

    }

    /**
     * Returns the cached handler for the current type or creates it on first use. The index of the
     * matching TYPES entry selects the class in TYPES_HANDLER_CLASS, which is built through its
     * no-argument constructor and initialized with this component. It returns null for an unknown
     * type, and a failed instantiation throws before anything is cached.
     */
    private AbstractLoopHandler getHandlerByLoopType() throws DtModelException, VariableException
    {
        AbstractLoopHandler loopHandler = null;
        String type = ((DtScalarVariable) this.myComponent.getPropertyByTag("type")).getValueObj()   .getAsString();

        if (this.handlerMap.containsKey(type))
        {
            loopHandler = (AbstractLoopHandler)this.handlerMap.get(type);
        }
        else
        {
            for (int i = 0; i < TYPES.length; ++i)
            {
                if (type.equals(TYPES[i]))
                {
                    loopHandler = null;
                    try
                    {
                        loopHandler = (AbstractLoopHandler) TYPES_HANDLER_CLASS[i].newInstance();
                        loopHandler.initialize(this.myComponent);
                    }
                    catch (Exception e)
                    {
                        throw new DtModelException(e, new IString(CLASS, 54424,
                                "Failed to create an instance of Loop handler"));
                    }
                }
            }
            this.handlerMap.put(type, loopHandler);
        }
        return loopHandler;
    }

    @Override
    public void modelChanged(DtModelEvent event) throws DtModelException, VariableException
    {
        super.modelChanged(event);

        DtVariable var = null;
        // An event of type 10 only carries accumulated events. super.modelChanged has already seen
        // the outer event, and each inner event is fed back through this method in order.
        if (event.getEventType() == 10)
        {
            List eventList = event.getAccumulatedEvents();
            Iterator it = eventList.iterator();
            while (it.hasNext())
            {
                DtModelEvent curEvent = (DtModelEvent) it.next();
                modelChanged(curEvent);
            }
            return;
        }

        // only handle events whose parent component is this component
        if (event.getParentCompForEvent() != this.myComponent)
            return;

        // Only events of type 2, or of type 3 with change type 2, go on; the variable must also
        // have role 1, otherwise the event is ignored.
        if (event.getEventType() != 2
                && (event.getEventType() != 3 || event.getChangeType() != 2))
            return;

        DtModelElement modelElem = event.getModelElement();
        if (!(modelElem instanceof DtVariable))
            return;

        var = (DtVariable) modelElem;

        if (var.getRole() != 1)
            return;

        AbstractLoopHandler loopHandler = getHandlerByLoopType();

        if (loopHandler != null)
        {
            int eventType = event.getEventType();
            // Type 2 goes to variableDeleted and the type 3 case to variableNameChanged. For a
            // rename, the event's old value is the old simple name, prefixed with the parent's
            // path, so old name x under a parent at path rec becomes rec.x.
            if (eventType != 2)
            {
                String oldName = (String) event.getOldValue();

                StringBuffer newName = new StringBuffer(oldName);
                Variable parentVariable = var.getParentVariable();
                if (parentVariable != null)
                {
                    newName.insert(0, '.');
                    newName.insert(0, VariableUtil.getVariablePathAsString(parentVariable));
                }

                loopHandler.variableNameChanged(var, newName.toString());
            }
            else
            {
                StringBuffer oldName = new StringBuffer(var.getName());
                // On the deletion path the event's old value holds the former parent, so the
                // variable's name is qualified with that parent's path the same way; a
                // non-Variable old value leaves the bare name.
                Object parentVar = event.getOldValue();

                if (parentVar instanceof Variable)
                {
                    oldName.insert(0, '.');
                    oldName.insert(0, VariableUtil.getVariablePathAsString((Variable) parentVar));
                }

                loopHandler.variableDeleted(oldName.toString());
            }
        }
        else
        {
            // Reached for an unknown type, because getHandlerByLoopType returns null instead of
            // throwing.
            throw new DtModelException(new IString(CLASS, 54424,
                    "Failed to create an instance of Loop handler"));
        }
    }

    @Override
    public void validate(List messageList) throws SDKException
    {
        // The base validation runs first, so its messages come before the loop handler's. A null
        // handler or any other failure ends in an SDKException after those messages are already in
        // the list.
        super.validate(messageList);
        try
        {
            AbstractLoopHandler loopHandler = getHandlerByLoopType();

            if(loopHandler == null)
                throw new DtModelException(new IString(CLASS, 54424,
                    "Failed to create an instance of Loop handler"));

            loopHandler.validate(messageList);
        }
        catch (SDKException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SDKException(e, new IString(CLASS, 82483,
                    "Failed to validate Loop component"));
        }        
    }

    public int getEstimatedSubflowRuns() throws SDKException
    {
        try
        {
            // Delegates to the handler for the current type; errors other than SDKExceptions are
            // wrapped in a new SDKException.
            AbstractLoopHandler loopHandler = getHandlerByLoopType();

            if (loopHandler != null)
            {
                return loopHandler.getEstimatedSubflowRuns();
            }
            
            throw new DtModelException(new IString(CLASS, 54424,
                    "Failed to create an instance of Loop handler"));
            
        }
        catch (SDKException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SDKException(e, new IString(CLASS, 82483,
                    "Failed to validate Loop component"));
        }
    }

    /**
     * Returns a 1-line summary of the loop configuration.
     * 
     * @return Summary description of the loop component
     */
    public String getConfigSummary() throws IException
    {
        // Returns null when the type is null or empty; otherwise it joins the label and the type
        // with a dash, such as "Loop Type - For" with the default label.
        String retVal = null;
        String loopTypeStr = ((DtScalarVariable) this.myComponent.getPropertyByTag("type")).
            getValueObj().getAsString();

        if (loopTypeStr != null && !loopTypeStr.isEmpty())
        {
            retVal = TYPE_LABEL + " - " + loopTypeStr;
        }

        return retVal;
    }
}
