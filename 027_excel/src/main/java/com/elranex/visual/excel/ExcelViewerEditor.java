/*
 * Creates ExcelViewer instances for a component and decides which variables the viewer needs: the
 * members of the component's "Output Files" aggregate that are saved to the database. When there
 * are none, it shows an error dialog and returns null. validate rejects non-Windows systems and
 * calls where isFrapiVisual is true. createJobSelectionPage returns null, so no job selection page
 * is supplied.
 */
package com.elranex.visual.excel;

import com.elranex.sdk.gui.WizardPage;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.visual.Visual;
import com.elranex.sdk.visual.VisualException;
import com.elranex.sdk.visual.VisualOptions;
import com.elranex.sdk.visual.viewers.AbstractViewerEditor;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

public class ExcelViewerEditor extends AbstractViewerEditor
{
    private static final transient Class CLASS = ExcelViewerEditor.class;
    
    protected Visual newVisual(DtComponent component, VisualOptions options)
        throws VisualException
    {
        return new ExcelViewer(component);
    }
    
    protected WizardPage createJobSelectionPage() throws VisualException {
        return null;
    }
    
    protected ArrayList getRequiredVariables(DtComponent component)
        throws DtModelException, VariableException
    {
        //collect the members of "Output Files" that are saved to the database
        
        ArrayList outputFiles = new ArrayList();
        
        if (component.hasParameter("Output Files"))
        {
            AggregateVariable aggVar = (AggregateVariable)component.getParameter("Output Files");
            for (Iterator i = aggVar.getMemberList().iterator(); i.hasNext();)
            {
                Variable var = (Variable)i.next();
                if (var.isSaveToDB())
                    outputFiles.add(var);
            }
        }
        
        // An empty list, from a missing aggregate or from members that are all unsaved, gives an
        // error dialog parented to the wizard and returns null rather than the empty list.
        if (outputFiles.size() == 0) {
            JOptionPane.showMessageDialog(getWizard(), 
                    ResMgr.getMessage(CLASS, 28735, "This Excel component does not have any workbooks defined as saved output files in the \"Output Files\" aggregate.\nTo use the Excel Viewer, make sure an output file is defined for the workbook and that it is saved to the database."),
                    ResMgr.getMessage(CLASS, 34416, "No Workbooks Defined"),
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        else {
           return outputFiles; 
        }
        
    }
    
    /**
     * Returns null when the viewer can be used, otherwise the message to show. The
     * operating-system check runs first, so on a non-Windows system its message wins even when
     * isFrapiVisual is true.
     */
    protected String validate(DtComponent component, boolean isFrapiVisual)
    {
        //for now we only handle Excel Viewer with a ResultProvider
        //TODO - validate the Visual against the component
        if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            return ResMgr.getMessage(CLASS, 27159, "The Excel Viewer can only be used on a Windows operating system");
        }
        else if (isFrapiVisual) {
            return ResMgr.getMessage(CLASS, 2641, "The Excel Viewer can only be used during or after execution.\nA template cannot be created for it.");
        }
        else {
            return null;
        }
    }
}
