/*
 * Builds an HTML summary of a loop component's settings for a finished run by reading typed
 * properties from the run's component and laying them out as a two-column table. getSummary picks
 * rows by the "type" property string: For and For Each show the iteration parameter, For adds
 * From, To, Incr and the sequential flag, For Each lists its item values, and While or Do Until
 * show the loop condition and an optional iteration cap. getTrimmedValue turns the
 * "C"/"P"-prefixed values that LoopWebEditor stores into readable text. No data-view variables or
 * result views are offered.
 */
package com.elranex.component.loop;

import com.elranex.common.gui.Utility;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.model.AbstractSystemExtension;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.PostProcessor;
import com.elranex.sdk.runtime.RunResultData;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.visual.VisualContainer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * This class post processes the data produced by Loop Engine and
 * returns the summary of the run.
 */
public class LoopPostProcessorImpl extends AbstractSystemExtension
      implements PostProcessor
{
    /**
     * Passed with each message number to ResMgr so localized labels are looked up for this class;
     * the literal after the number is the English text given alongside.
     */
    private static final transient Class CLASS = LoopPostProcessorImpl.class;

    /**
     * Method to return the HTML summary text for a completed loop, built
     * from the loop component's settings.
     * @param results the run result data holding the loop component
     * @return the HTML summary
     */
    public String getSummary(RunResultData results)
            throws DtModelException,
            VariableException
    {

        DtComponent component = results.getComponent();

        StringBuffer body = new StringBuffer();
        // Both reads run for every loop type, so the component is expected to carry "type" and
        // "conditionParam" as scalar properties whatever the loop kind.
        String type = ((ScalarVariable)component.getPropertyByTag("type")).getValueObj().getAsString();
        String conditionParam = ((ScalarVariable)component.getPropertyByTag("conditionParam")).getValueObj().getAsString();
        String name = component.getName();

        body.append("<html><body>\n");
        body.append("<h1 align=\"left\"><u>");
        // Names and values come from user-edited properties, so each one is escaped before it goes
        // into the HTML.
        body.append(Utility.escapeForHtml(name));
        body.append(ResMgr.getMessage(CLASS, 11608, " Results"));
        body.append("</u></h1>");
            body.append("<table cellpadding=2 cellspacing=2 border=0 width=100%>");
            body.append("<tbody><tr><td width=150>");
            body.append(ResMgr.getMessage(CLASS, 18779, "Type of loop: "));
            body.append("</td><td>");
            body.append(Utility.escapeForHtml(type));
            body.append("</td></tr>");
            // The iteration parameter row is shared by the two counting loop types; While and Do
            // Until skip it because their condition is shown further down.
            if (type.equals("For") || type.equals("For Each"))
            { // FOR or FOR_EACH
                body.append("<tr><td>");
                body.append(ResMgr.getMessage(CLASS, 42024, "Iteration Parameter: "));
                body.append("</td><td>");
                body.append(Utility.escapeForHtml(conditionParam));
                body.append("</td></tr>");
            }
            if (type.equals("For"))
            { //FOR
                // From, To and Incr hold a one-letter kind prefix followed by the value, e.g. "C1"
                // or "Pcount", which getTrimmedValue expands before escaping.
                String seq = ((ScalarVariable)component.getPropertyByTag("sequential")).getValueObj().getAsString();
                String from = ((ScalarVariable)component.getPropertyByTag("from")).getValueObj().getAsString();
                String to = ((ScalarVariable)component.getPropertyByTag("to")).getValueObj().getAsString();
                String incr = ((ScalarVariable)component.getPropertyByTag("incr")).getValueObj().getAsString();
                body.append("<tr><td>");
                body.append(ResMgr.getMessage(CLASS, 72084, "From: "));
                body.append("</td><td>");
                body.append(Utility.escapeForHtml(getTrimmedValue(from)));
                body.append("<tr><td>");
                body.append(ResMgr.getMessage(CLASS, 50331, "To: "));
                body.append("</td><td>");
                body.append(Utility.escapeForHtml(getTrimmedValue(to)));
                body.append("<tr><td>");
                body.append(ResMgr.getMessage(CLASS, 60064, "Incr: "));
                body.append("</td><td>");
                body.append(Utility.escapeForHtml(getTrimmedValue(incr)));
                body.append("<tr><td>");
                body.append(ResMgr.getMessage(CLASS, 78822, "Execute iterations sequentially: "));
                body.append("</td><td>");
                body.append(Utility.escapeForHtml(seq));
            }
            else if (type.equals("For Each"))
            { //FOR_EACH
                String seq = ((ScalarVariable)component.getPropertyByTag("sequential")).getValueObj().getAsString();
                AggregateVariable items = (AggregateVariable)component.getPropertyByTag("items");
                // Items are read by the names "scalar0" up to "scalar(n-1)", where n is the member
                // count, so this list depends on the editor keeping those names numbered without
                // gaps after adds, moves and removes.
                int indItems = items.getMemberList().size();
                body.append("<tr><td>");
                body.append(ResMgr.getMessage(CLASS, 76334, "Iteration values: "));
                body.append("</tr></td>");
                for (int ind = 0; ind < indItems; ind++)
                {
                    String valItem = items.getScalarMemberByTag("scalar"+ind).getValueObj().getAsString();
                    body.append("<tr><td>");
                    body.append(Utility.escapeForHtml(getTrimmedValue(valItem)));
                    body.append("</tr></td>");
                }
                body.append("<tr><td>");
                body.append(ResMgr.getMessage(CLASS, 78822, "Execute iterations sequentially: "));
                body.append("</td><td>");
                body.append(Utility.escapeForHtml(seq));
            }
            else if (type.equals("While") ||
                     type.equals("Do Until"))
            { //WHILE OR DO UNTIL
                String maxIterations = ((ScalarVariable)component.getPropertyByTag("maxIterations")).getValueObj().getAsString();
                String maxIterBoolean = ((ScalarVariable)component.getPropertyByTag("maxIterBoolean")).getValueObj().getAsString();
                body.append("<tr><td>");
                body.append(ResMgr.getMessage(CLASS, 12585, "Loop condition:"));
                body.append("</td><td>");
                // The condition shown is the "calculation" scalar held inside the "conditions"
                // aggregate, not the individual condition_N rows the editor builds.
                body.append(Utility.escapeForHtml(((AggregateVariable)component.getPropertyByTag("conditions")).getScalarMemberByTag("calculation").getValueObj().getAsString()));
                body.append("</td></tr>");
                // The cap row appears only when the flag text is "true" in any letter case;
                // otherwise maxIterations is read but not shown.
                if (maxIterBoolean.equalsIgnoreCase("true"))
                {
                    body.append("<tr><td>");
                    body.append(ResMgr.getMessage(CLASS, 74304, "Maximum number of iterations: "));
                    body.append("</td><td>");
                    body.append(Utility.escapeForHtml(maxIterations));
                }
            }
            // Closes the cell and row left open by the last row appended in the branches above,
            // then ends the table.
            body.append("</td></tr></tbody></table>");
            body.append("</body></html>");

        return body.toString();
    }

    /**
     * pp-API method for generating variables to be shown in the data view.
     * Just returning an empty list
     */
    public List<VariableReference> getVariablesForDataView(DtComponent dtComponent)
            throws DtModelException,
            VariableException
    {
        // A new list is built on each call, so callers share no state through it.
        return new ArrayList<VariableReference>();
    }


    /**
     * Turns a prefixed value ("C" constant or "P" parameter) into display text.
     */
    private String getTrimmedValue(String val)
    { 
        // Only the first character is checked: "C0.0" becomes the Constant label plus "0.0",
        // "Pcount" becomes the Parameter label plus count in quotes, and text with neither prefix
        // is returned unchanged.
        if (val.startsWith("C")) 
        { //Constant
            return ResMgr.getMessage(CLASS, 17592, "Constant = ")+val.substring("C".length());
        }
        else if (val.startsWith("P")) 
        { //Parameter 
            return ResMgr.getMessage(CLASS, 33759, "Parameter \"")+val.substring("P".length())+"\"";
        }
        return val;
    }

   /**
    * No result views are provided for the loop component.
    *
    * @return always null
    */
   public List<Component> getResultsViews(DtComponent resultsData, String runResultsObject,VisualContainer visualContainer) throws IException
   {
       return null;
   }

}
