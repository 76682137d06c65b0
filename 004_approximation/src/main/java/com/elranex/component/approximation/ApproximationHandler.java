/*
 * Keeps a component's active approximation in place and in step with the component, and reports on
 * that approximation. addedToModel makes sure an active approximation exists, and modelChanged
 * copies the component's name onto it. validate, getUsedParameters and getConfigSummary each read
 * the active approximation and its technique plugin, and each treats a missing one as a normal
 * case. initHandler refuses to work on builds older than major version 3. All methods share the
 * inherited myComponent field.
 */
package com.elranex.component.approximation;

import com.elranex.common.BuildInfo;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.AssocList;
import com.elranex.sdk.model.AssocParm;
import com.elranex.sdk.model.DtApproximation;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtPlugin;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This implementation of ComponentHandler handles Approximation Component.
 */
public class ApproximationHandler extends DefaultComponentHandler {

    /** Internationalization package identifier. */
    private static final transient Class CLASS = ApproximationHandler.class;

    /** Technique label. */
    private static final String TECHNIQUE_LABEL = ResMgr.getMessage(CLASS, 12316, "Technique");
    
    
    /** Creates default approximation when the component is added to the model. */
    @Override
    public void addedToModel() throws SDKException {
        super.addedToModel();
        
        // Any failure, including one from the model manager, is wrapped in an SDKException, so
        // callers deal with one exception type.
        try {
            // An active approximation that is already set is left as it is, so adding the
            // component again keeps its existing configuration.
            if (myComponent.getActiveApproximation() == null) {
                DtApproximation approx;
                // The first existing approximation is reused before a new one is created, so a
                // component that already has approximations gets no extra one; a new one is named
                // after the component.
                if (myComponent.getApproximationList().size() > 0) {
                    approx = (DtApproximation) myComponent.getApproximationList().get(0);
                } else {
                    approx = DtModelManager.createApproximation(myComponent.getName());
                    myComponent.addApproximation(approx);
                }
                // Both branches end here, so after a successful call the component always has an
                // active approximation.
                myComponent.setActiveApproximation(approx);
            }
        } catch (Exception e) {
            throw new SDKException(e, new IString(CLASS, 94663, "Failed to create approximation"));
        }
    }
    
    
    @Override
    public void modelChanged(DtModelEvent event)
            throws DtModelException, VariableException {

        // The base handling runs first, so events that this handler ignores below are still
        // processed by the superclass.
        super.modelChanged(event);

        // name changed
        if (event.getSource() != myComponent) {
            return;
        }
        
        // Only change type 8 goes further; any other change to this component is ignored.
        if (event.getChangeType() != 8) {
            return;
        }
        
        if (myComponent.getActiveApproximation() == null) {
            return;
        }
        
        // Renaming the component to "Wing" sets the active approximation's display name to "Wing"
        // as well.
        myComponent.getActiveApproximation().setDisplayName(myComponent.getName());
    }


    /**
     * Validates Approximation Component. 
     */
    public void validate(List results) throws SDKException {
        try {
            if (myComponent.getActiveApproximation() == null) {
                // When no approximation is active, one result is added and the method stops,
                // because every later check reads from that approximation.
                results.add(new ValidationResult(4, myComponent, 
                        new IString(CLASS, 19295, "Approximation Component is improperly configured, no active approximation is found in the component"),
                        "MARKER_NO_ACTIVE_APPROX"));
                return;
            }
            
            DtPlugin plugin = myComponent.getActiveApproximation().getTechniquePlugin();
            
            // A missing technique plugin adds no result, so this case does not count as invalid
            // here.
            if (plugin == null) {
                return;
            }

            String dataFileName = ((ScalarVariable)plugin.getPropertyByTag("DataFileName")).getValueObj().getAsString();
            
            // An empty file name is accepted only when the data come from a file parameter; any
            // other file type adds a result with severity 2.
            if (dataFileName.length() == 0) {
                int fileType = (int) ((ScalarVariable)plugin.getPropertyByTag("DataFileType")).getValueObj().getAsInt();
                // 2 = data taken from a file parameter
                if (fileType != 2) {
                    results.add(new ValidationResult(2, myComponent,
                            new IString(CLASS, 27031, "Approximation \"{0}\" has no data file selected", myComponent.getName()),
                            "MARKER_NO_DATAFILE"));
                }
            }
        } catch (IException e) {
            // Only IException is wrapped; runtime exceptions such as a failed cast reach the
            // caller unchanged.
            throw new SDKException(e, new IString(CLASS, 75954, "Could not validate Approximation Component"));
        }        
    }


    @Override
    public void initHandler(DtComponent cmp) throws SDKException {
        super.initHandler(cmp);
        
        BuildInfo bi = new BuildInfo();
        // Only the major number is checked, so a build with major version 2 throws and any build
        // with 3 or higher passes.
        int major = bi.getMajorVersion();
        if (major < 3) {
            throw new SDKException(new IString(CLASS, 9900,
                "This component is not supported in this release of the system."));
        }
    }
    
    
    /**
     * Returns a collection of the parameters that a component is using.
     * @return A collection of parameter fullpath name strings used by the component
     * @throws SDKException Propagated
     */
    public Collection<String> getUsedParameters() throws SDKException {
        // Returns an empty collection when no active approximation is set. Collects the full path names of its input
        // and output parameters, plus any component parameters that the technique plugin names.
        try {
            DtApproximation approx = myComponent.getActiveApproximation();
            // The HashSet drops duplicates, so a parameter that is both an input and an output, or
            // that two plugin tags name, appears once.
            HashSet<String> set = new HashSet<String>();
            if (approx == null) {
                return set;
            }
            // Inputs are added before outputs, but the set keeps no order, so callers must not
            // rely on any order.
            processAssocList(set, approx.getInputVariables());
            processAssocList(set, approx.getOutputVariables());
            DtPlugin plugin = approx.getTechniquePlugin();
            if (plugin != null) {

                // retrieve used parameters from plugin variables
                // coefficients file
                if (plugin.hasPropertyByTag("StoreCoeffDataFileParmTag")) {
                    // Each of the four plugin properties holds the tag of a component parameter; a
                    // tag that names no parameter is skipped instead of causing an error.
                    String tag = ((DtScalarVariable)plugin.getPropertyByTag("StoreCoeffDataFileParmTag")).
                            getValueObj().getAsString();
                    if (myComponent.hasParameterByTag(tag)) {
                        set.add(VariableUtil.getVariablePathAsString(myComponent.getParameterByTag(tag)));
                    }
                }

                // summary file
                if (plugin.hasPropertyByTag("StoreSummaryDataFileParmTag")) {
                    String tag = ((DtScalarVariable)plugin.getPropertyByTag("StoreSummaryDataFileParmTag")).
                            getValueObj().getAsString();
                    if (myComponent.hasParameterByTag(tag)) {
                        set.add(VariableUtil.getVariablePathAsString(myComponent.getParameterByTag(tag)));
                    }
                }

                // data file
                if (plugin.hasPropertyByTag("DataFileParmTag")) {
                    String tag = ((DtScalarVariable)plugin.getPropertyByTag("DataFileParmTag")).
                            getValueObj().getAsString();
                    if (myComponent.hasParameterByTag(tag)) {
                        set.add(VariableUtil.getVariablePathAsString(myComponent.getParameterByTag(tag)));
                    }
                }

                // error data file
                if (plugin.hasPropertyByTag("ErrorDataFileParmTag")) {
                    String tag = ((DtScalarVariable)plugin.getPropertyByTag("ErrorDataFileParmTag")).
                            getValueObj().getAsString();
                    if (myComponent.hasParameterByTag(tag)) {
                        set.add(VariableUtil.getVariablePathAsString(myComponent.getParameterByTag(tag)));
                    }
                }
            }
            return set;
        } catch (IException e) {
            // The original message goes into the text, so the cause stays visible even where only
            // the wrapper's message is shown.
            throw new SDKException(e, new IString(CLASS, 30062, "Error getting parameters for Approximation: {0}", e.getMessage())); 
        }
    }


    /**
     * Get configuration summary.
     * @return short summary of component configuration.
     * @throws IException Propagated.
     */
    public String getConfigSummary() throws IException {

        // The localized "None" is kept when there is no active approximation or no plugin;
        // otherwise the plugin's meta-model display name replaces it.
        String techniqueName = ResMgr.getMessage(CLASS, 46740, "None");
        if (myComponent.getActiveApproximation() != null) {
            DtPlugin techniquePlugin = myComponent.getActiveApproximation().getTechniquePlugin();
            if (techniquePlugin != null) {
                techniqueName = techniquePlugin.getMetaModel().getDisplayName();
            }
        }

        // Null means no summary, which happens when the display name, or the localized default, is
        // null or empty.
        if (techniqueName == null || techniqueName.isEmpty()) {
            return null;
        }

        // For a technique shown as "Polynomial", with the label resolved to "Technique", the
        // result is "Technique - Polynomial".
        return TECHNIQUE_LABEL + " - " + techniqueName;
    }

    
    /**
     * Process input/output variables (one by one).
     * @param set Collection receiving the parameter path names.
     * @param lst Variables list.
     */
    private void processAssocList(Collection<String> set, AssocList lst) throws IException {
        // The list is iterated raw and each element is cast to AssocParm, so an element of another
        // type causes a ClassCastException.
        for (Iterator it = lst.iterator(); it.hasNext(); ) {
            AssocParm assoc = (AssocParm)it.next();
            // Only full path names are stored, so two associations with the same parameter add a
            // single entry.
            set.add(assoc.getParameterRef().getFullPathName());
        }
    }
}
