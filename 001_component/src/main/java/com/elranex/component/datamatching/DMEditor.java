/*
 * Runs the desktop editor for a data-matching component. `open()` builds or reuses a
 * `DataMatchingModel` and converts a legacy component. It then clones the component, builds a
 * `DMManager` over the clone, reloads stored relations, parameter lists, target series and
 * simulation series into the model, and shows a `MainPanel`. `apply()` works the other way: it
 * turns the model's maps and sets into delimited or alphanumeric-encoded strings, writes them into
 * properties of the clone, and then applies the clone. The helpers share the `clonedComponent`,
 * `dmMgr` and `model` fields, so `open()` must run before `apply()` or any helper.
 */
package com.elranex.component.datamatching;

import com.elranex.common.model.component.DtClonedComponent;
import com.elranex.component.calculation.ValueObject;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeries;
import com.elranex.component.datamatching.api.series.DataSeriesType;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.gui.main.MainPanel;
import com.elranex.component.datamatching.gui.wizard.DataSeriesWizard;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.utils.DataSeriesFactory;
import com.elranex.component.datamatching.utils.DataSeriesFilterFactory;
import com.elranex.component.datamatching.utils.LegacyHandler;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

public class DMEditor extends AbstractDesktopEditor {

    private static final long serialVersionUID = 7819273016324980036L;
    /**
     * Passed as the context to every `ResMgr.getMessage` call so that each numbered message
     * resolves against this class.
     */
    private static final transient Class<DMEditor> CLASS = DMEditor.class;
    /**
     * Preferred size given to the main panel's widget in `open()`, 800 by 600 pixels.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(800, 600);

    /**
     * Created anew on each `open()` and dropped by `close()`.
     */
    private MainPanel mainPanel;
    /**
     * Working copy that every edit and every save helper writes to; the original component changes
     * only when `apply()` calls `clonedComponent.apply()`.
     */
    private DtClonedComponent clonedComponent;
    /**
     * Built over the clone, not the original, so target, simulation and general properties read or
     * written through it also reach the component only on apply.
     */
    private DMManager<DtComponent> dmMgr;

    /**
     * Not cleared by `close()`, so a later `open()` reuses this instance; `clearAllMembers` then
     * empties its collections before they are filled again.
     */
    private DataMatchingModel model;

    public DMEditor() {
        // `open()` adds the main widget at `BorderLayout.CENTER`, so it fills the editor.
        setLayout(new BorderLayout());
    }

    /**
     * Relies on the inherited `component` field already being set. Legacy conversion runs on the
     * original before cloning so the clone starts from the converted form, and any `Throwable`
     * from it is rethrown as an `SDKException`.
     */
    public void open() throws SDKException {
        // Set up the model.
        if (model == null) {
            model = new DataMatchingModel(component);
        }

        try {
            if (LegacyHandler.isComponentLegacy(component)) {
                LegacyHandler.mutateLegacyComponent(this, component, model);
            }
        } catch (Throwable t) {
            throw new SDKException(t, ResMgr.getMessage(CLASS, 72989, "Failed to convert this component from 1.x to 2.0; "
                + "this will have to be reconstructed by hand."));
        }

        // clone the component.
        try {
            clonedComponent = new DtClonedComponent(component);
        } catch (final DtModelException e) {
            throw new SDKException(e, ResMgr.getMessage(CLASS, 53568, "Unable to clone the component to be used by this editor."));
        }

        // Set up the data match manager.
        dmMgr = DMManager.getComponentManager(clonedComponent);

        // Must run before any reload step: a reused model would otherwise keep series, parameters
        // and custom-function sets from the previous open and gain duplicates.
        clearAllMembers(model);

        // Fills the target-to-simulation map before the panel is built. Parameter lists are then
        // read from the original component, while their descriptions come from the clone.
        setTargetSimulationRelationOnReopen(model);
        fillCustomFunctionLists(model);

        // Mark data as original - nothing has been edited yet.
        model.getValObj().setDataEdited(false);

        // Links the model back to this editor and to the clone, so code working from the model
        // reaches the same working copy that `apply()` saves.
        model.setDmEditor(this);
        model.setCloneComp(clonedComponent);
        model.getValObj().setModel(model);

        // Set up the interpolation type to be set in the model.
        final DataSeriesType type = DataSeriesType.fromString(dmMgr.generalProperties().getString("interpolationType",
            DataSeriesType.SIMULATION.toString()));
        model.setInterpolationType(type);

        // Targets load before simulations, and loading targets may open the wizard to ask the user
        // for one.
        setTargetDataSeries(model);
        setSimulationDataSeries(model);

        // Create the main panel.
        mainPanel = new MainPanel(dmMgr, model);

        // Create the content of this editor.
        final JComponent widget = mainPanel.getWidget();
        widget.setPreferredSize(DEFAULT_SIZE);
        add(widget, BorderLayout.CENTER);
    }

    @Override
    public void close() throws SDKException {
        // Removes the widget added in `open()`, so reopening does not stack a second panel.
        removeAll();

        mainPanel = null;
        clonedComponent = null;
        dmMgr = null;
        // Runs the superclass close only after the editor's own references are released.
        super.close();
    }

    @Override
    public void apply() throws SDKException {
        // The four save steps must come before `clonedComponent.apply()`, or their writes to the
        // clone would not reach the component. Failures inside those steps are only logged, so
        // apply still continues.
        super.apply();

        saveSimulationTargetRelation(model);
        deleteParametersFromDeletedTabs(clonedComponent, model);
        saveCustomFunctions(model);
        maintainNameDisplayNameRelation(model);

        try {
            clonedComponent.apply();
        } catch (final DtModelException e) {
            // A failed apply is reported to the caller as an SDKException.
            throw new SDKException(e, ResMgr.getMessage(CLASS, 17644, "Unable to apply changes on cloned component"));
        }
    }

    /**
     * Initialize the target data series for the component.
     *
     * @throws SDKException
     */
    public void setTargetDataSeries(final DataMatchingModel model) throws SDKException {

        // When `hasTarget` is true, every stored target is rebuilt with its filter and registered
        // in the model, and `targetData` ends up holding the last one. When no series was loaded,
        // the wizard is asked for one. The registration, filter storage and selection steps below
        // run only when `hasTarget` was false, so a wizard result counts as a new, first target.
        DataSeries targetData = null;

        DataModelSeriesFilter filter = null;
        // Read through `dmMgr`, so it reflects the clone's general properties, including a value
        // set by an earlier open that was never applied.
        final boolean hasTarget = dmMgr.generalProperties().getBoolean("hasTarget", false);

        if (hasTarget) {
            for (final String tName : dmMgr.targetsList()) {
                final NameValueMgr nvm = dmMgr.targProperties(tName);

                // `getDataSeries` decides the series kind from the target's stored properties, and
                // a filter is built only for a series it returns.
                targetData = DataSeriesFactory.getDataSeries(clonedComponent, nvm);
                if (targetData != null) {
                    filter = DataSeriesFilterFactory.getDataSeriesFilter(clonedComponent, nvm, targetData);
                }

                // For displaying target name and length in combo box on MainPanel.java Page.
                model.getValObj().getFileVarNameSizeMap().put(targetData.getSeriesName(), new Integer(targetData.getDataX().length));
                // Only the stored-target path fills the name-to-series map; a target made by the
                // wizard is registered through `setSelTarget` instead.
                model.getValObj().getTargetNameDataSeriesMap().put(targetData.getSeriesName(), targetData);

                model.addTargetDataSeries(targetData);
                model.addDataFilter(targetData, filter);
            }
        }

        if (targetData == null) {
            // Reached when `hasTarget` was false or no stored target produced a series; a null
            // result leaves the model without a target and `hasTarget` unchanged.
            targetData = DataSeriesWizard.getDataSeries(this, model, dmMgr, DataSeriesType.TARGET);
        }
        if (targetData != null) {
            if (!hasTarget) {
                filter = DataSeriesFilterFactory.getNewDataSeriesFilter(targetData);
                // Stores the new filter under the series name, so the next open finds it through
                // `targProperties` on the `hasTarget` path.
                filter.store(clonedComponent, dmMgr.targProperties(targetData.getSeriesName()));
            }

            if (!hasTarget) {
                // For displaying target name and length in combo box on MainPanel.java Page.
                model.getValObj().getFileVarNameSizeMap().put(targetData.getSeriesName(), new Integer(targetData.getDataX().length));

                model.addTargetDataSeries(targetData);
                model.addDataFilter(targetData, filter);
                // Makes the newly created target the current selection in the value object.
                model.getValObj().setSelTarget(targetData.getSeriesName(), targetData);
            }
        }

        if (!hasTarget && targetData != null) {
            // Set only after a target has been created, so a cancelled wizard leaves the flag
            // false and the wizard is offered again on the next open.
            dmMgr.generalProperties().putBoolean("hasTarget", true);
        }
    }

    /**
     * Initialize the simulation data series for the component.
     *
     * @throws SDKException
     */
    private void setSimulationDataSeries(final DataMatchingModel model) throws SDKException {

        // Retrieve simulation series
        for (final String name : dmMgr.simulationsList()) {
            // Each stored simulation is rebuilt from its own property manager, and its filter is
            // built against the series just created.
            final NameValueMgr nvm = dmMgr.simulationProperties(name);

            final DataSeries dataSeries = DataSeriesFactory.getDataSeries(clonedComponent, nvm);
            final DataModelSeriesFilter filter = DataSeriesFilterFactory.getDataSeriesFilter(clonedComponent, nvm, dataSeries);

            // For displaying interpolation name and length in combo box on MainPanel.java Page.
            model.getValObj().getFileVarNameSizeMap().put(dataSeries.getSeriesName(), new Integer(dataSeries.getDataX().length));
            // The series and its filter are registered together, so the model can look up a filter
            // for each simulation series.
            model.addSimulationDataSeries(dataSeries);
            model.addDataFilter(dataSeries, filter);
        }
    }

    /* Retain targetSimulationRelation values on reopen */
    private void setTargetSimulationRelationOnReopen(final DataMatchingModel model) {
        // Parses the stored relation string into the value object's map. For example
        // `"t1:s1::t2:s2"` gives {t1=s1, t2=s2}, and a single pair `"t1:s1"` gives {t1=s1}. Parts
        // without a colon are skipped, and text after a second colon in a part is dropped. A
        // missing property leaves the map unchanged. Read errors are logged at level 3 rather than
        // thrown, so `open()` goes on.
        final HashMap<String, String> map = model.getValObj().getTargetSimMapInterp();

        try {
            if (!clonedComponent.hasPropertyByTag("TargetSimulationRelation")) {
                return;
            } else {
                final DtVariable targetSimulationRelationVariable = clonedComponent.getPropertyByTag("TargetSimulationRelation");
                try {
                    final String targetSimulationRelationValue = targetSimulationRelationVariable.getReference()
                        .getValueObj()
                        .getAsString();

                    if (targetSimulationRelationValue.contains("::")) {
                        final String[] tarSimLst = targetSimulationRelationValue.split("::");
                        for (int i = 0; i < tarSimLst.length; i++) {
                            final String tarSim = tarSimLst[i];
                            if (tarSim.contains(":")) {
                                final String[] tarSimArry = tarSim.split(":");
                                map.put(tarSimArry[0], tarSimArry[1]);
                            }
                        }
                    } else if (targetSimulationRelationValue.contains(":")) {
                        final String[] tarSimArray = targetSimulationRelationValue.split(":");
                        map.put(tarSimArray[0], tarSimArray[1]);
                    }
                } catch (final VariableException e) {
                    SysLog.log(3, e, ResMgr.getMessage(CLASS, 24917, "Unable to get variable value"));
                }
            }
        } catch (final DtModelException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 40446, "Unable to get property \"TargetSimulationRelation\""));
        }
    }

    /* Fill scalar and array parameters in model on reopen */
    private void fillCustomFunctionLists(final DataMatchingModel model) {
        // Reads the `ScalarParameters` and `ArrayParameters` properties of the original component.
        // Each holds an alphanumeric-encoded UTF-8 string that `DtUtils.stringToVariableList`
        // turns into variables. An empty string leaves the matching set cleared. Both lists are
        // collected in `compVarSet` so their descriptions can be filled from the clone. Any
        // exception ends the method early: a failure on the scalar property skips the array
        // property and the descriptions.
        List<DtVariable> orderedArrayVariables = new ArrayList<DtVariable>();
        List<DtVariable> orderedScalarVariables = new ArrayList<DtVariable>();
        String functionString = null;
        Set<DtVariable> compVarSet = new HashSet<DtVariable>();

        try {
            if (component.hasPropertyByTag("ScalarParameters")) {
                final DtScalarVariable scalarVariable = (DtScalarVariable) component.getPropertyByTag("ScalarParameters");

                functionString = scalarVariable.getValueObj().getAsString();

                // Cleared before decoding so that the set holds only what is stored now.
                model.getScalarParameterSet().clear();

                if (!functionString.isEmpty()) {
                    model.getValObj();
                    orderedScalarVariables = DtUtils.stringToVariableList(new String(
                        ValueObject.decodeFromAlphanumerics(functionString), "UTF-8"));
                    model.getScalarParameterSet().addAll(orderedScalarVariables);
                    compVarSet.addAll(orderedScalarVariables);
                }
            }

            if (component.hasPropertyByTag("ArrayParameters")) {
                final DtScalarVariable scalarVariable = (DtScalarVariable) component.getPropertyByTag("ArrayParameters");

                functionString = scalarVariable.getValueObj().getAsString();

                model.getArrayParameterSet().clear();
                if (!functionString.isEmpty()) {
                    model.getValObj();
                    orderedArrayVariables = DtUtils.stringToVariableList(new String(
                        ValueObject.decodeFromAlphanumerics(functionString), "UTF-8"));
                    model.getArrayParameterSet().addAll(orderedArrayVariables);
                    compVarSet.addAll(orderedArrayVariables);
                }
            }

            // Runs only after both lists are decoded, so every variable loaded here can receive
            // its stored description.
            getCustomFunctionData(compVarSet);
        } catch (final DtModelException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 97128, "Unable to get property \"ScalarParameters\""));
        } catch (final VariableException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 24917, "Unable to get variable value"));
        } catch (final UnsupportedEncodingException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 21256, "Unsupported Encoding Exception"));
        } catch (final IOException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 62658, "I/O Exception"));
        }
    }

    /**
     * Resets every model and value-object collection that `open()` fills, so that one open does
     * not inherit entries from another.
     */
    private void clearAllMembers(final DataMatchingModel model) {
        // Clear variables in model.
        model.clearMembers();
        model.clearSimulationList();
        model.clearTargetList();
        model.getArrayParameterSet().clear();
        model.getScalarParameterSet().clear();
        model.getValObj().getSelectedCustomFunctionsSet().clear();
        model.getValObj().getEditCustomFunctionsSet().clear();
        model.getValObj().getxParamSet().clear();
        model.getValObj().getyParamSet().clear();
    }

    /**
     * The inverse of `setTargetSimulationRelationOnReopen`: {t1=s1, t2=s2} becomes
     * `"t1:s1::t2:s2"`, with pairs in the map's iteration order and the final `"::"` removed. An
     * empty map writes an empty string. When the property is missing, it is first created on the
     * clone as a string scalar.
     */
    private void saveSimulationTargetRelation(final DataMatchingModel model) {
        final HashMap<String, String> map = model.getValObj().getTargetSimMapInterp();
        final StringBuffer valueBuffer = new StringBuffer();
        for (final String key : map.keySet()) {
            final String value = map.get(key);
            valueBuffer.append(key + ":" + value + "::");
        }
        String finalValue = valueBuffer.toString();
        // Only the trailing separator is removed, so the string stays in the form the reopen
        // parser splits.
        if (finalValue.endsWith("::")) {
            finalValue = finalValue.substring(0, finalValue.lastIndexOf("::"));
        }

        DtVariable targetSimulationRelationVariable = null;

        try {
            try {
                if (!clonedComponent.hasPropertyByTag("TargetSimulationRelation")) {
                    targetSimulationRelationVariable = DtModelManager.createScalarVariableByTag("TargetSimulationRelation",
                        "com.elranex.datatype.String", 2, 4, null, null);
                    clonedComponent.addProperty(targetSimulationRelationVariable);
                } else {
                    targetSimulationRelationVariable = clonedComponent.getPropertyByTag("TargetSimulationRelation");
                }
            } catch (final DtModelException e) {
                SysLog.log(3, e,
                    ResMgr.getMessage(CLASS, 40446, "Unable to get property \"TargetSimulationRelation\""));
            }
            targetSimulationRelationVariable.getReference().getValueObj().setValue(finalValue);
        } catch (final VariableException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 24917, "Unable to get variable value"));
        }
    }

    /**
     * For each variable listed from a removed tab, removes that parameter from the clone if it is
     * present, and removes the model's removed tab name from the simulation combo. A failure on
     * one variable is logged and the loop moves on to the next.
     */
    private void deleteParametersFromDeletedTabs(final DtClonedComponent clonedComponent, final DataMatchingModel model) {
        if (model.getRemovedTabVaiablesList().size() != 0) {
            for (final DtVariable variable : model.getRemovedTabVaiablesList()) {
                try {
                    if (clonedComponent.hasParameter(variable.getName())) {
                        clonedComponent.removeParameter(variable);
                    }

                    final String removedTabName = model.getRemovedTabName();
                    model.getValObj().getSimulationCombo().removeItem(removedTabName);
                } catch (final DtModelException e) {
                    SysLog.log(3, e,
                        ResMgr.getMessage(CLASS, 36630, "Unable to get remove property from the component"));
                }
            }
        }
    }

    /**
     * Mirrors `fillCustomFunctionLists`: each parameter set is turned into a string, then UTF-8
     * bytes, then alphanumerics, and stored in the clone. A property is written only if the clone
     * already has it, because this method never creates these properties. Both sets are gathered
     * into `compVarSet` so their descriptions are saved alongside.
     */
    private void saveCustomFunctions(final DataMatchingModel model) {
        try {
            // Saving the value of Scalar Parameter and Array Parameter in component properties.
            final Set<DtVariable> compVarSet = new HashSet<DtVariable>();
            // This goes to the clone, which apply() copies back to the component.
            if (clonedComponent.hasPropertyByTag("ArrayParameters")) {

                final DtScalarVariable scalarVariable = (DtScalarVariable) clonedComponent.getPropertyByTag("ArrayParameters");
                final List<DtVariable> customFuncList = new ArrayList<DtVariable>();
                // Reads the set from the `model` field; when called from `apply()` this is the
                // same object as the parameter.
                customFuncList.addAll(this.model.getArrayParameterSet());


                scalarVariable.getValueObj().setValue(
                    model.getValObj().encodeToAlphanumerics(DtUtils.variableListToString(customFuncList).getBytes("UTF-8")));
                compVarSet.addAll(customFuncList);
                customFuncList.clear();

            }

            if (clonedComponent.hasPropertyByTag("ScalarParameters")) {

                final DtScalarVariable scalarVariable = (DtScalarVariable) clonedComponent.getPropertyByTag("ScalarParameters");
                final List<DtVariable> customFuncList = new ArrayList<DtVariable>();
                customFuncList.addAll(this.model.getScalarParameterSet());

                scalarVariable.getValueObj().setValue(
                    model.getValObj().encodeToAlphanumerics(DtUtils.variableListToString(customFuncList).getBytes("UTF-8")));
                compVarSet.addAll(customFuncList);
                customFuncList.clear();
            }

            // Saving the Custom Function Data in component properties.
            saveCustomFunctionData(compVarSet);
        } catch (final DtModelException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 24148,
                "Unable to get property \"ArrayParameters or ScalarParameters\""));
        } catch (final VariableException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 24917, "Unable to get variable value"));
        } catch (final UnsupportedEncodingException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 21256, "Unsupported Encoding Exception"));
        } catch (final IOException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 62658, "I/O Exception"));
        }
    }

    /**
     * Stores the name-to-display-name map in the same `"k:v::k:v"` form as the target-simulation
     * relation. Unlike that relation, an empty map writes nothing, so an earlier stored value
     * stays as it was. The property is created on the clone when it is missing.
     */
    private void maintainNameDisplayNameRelation(final DataMatchingModel model) {
        final Map<String, String> nameDisplayNameMap = model.getValObj().getNameDisplayNameMap();
        if (nameDisplayNameMap.size() != 0) {
            final StringBuffer value = new StringBuffer();
            for (final String key : nameDisplayNameMap.keySet()) {
                final String getValue = nameDisplayNameMap.get(key);
                value.append(key + ":" + getValue + "::");
            }

            String functionValue = value.toString();
            if (functionValue.endsWith("::")) {
                functionValue = functionValue.substring(0, functionValue.lastIndexOf("::"));
            }
            DtVariable nameDisplayNameRelation = null;
            try {
                try {
                    if (!clonedComponent.hasPropertyByTag("nameDisplayNameRelation")) {
                        nameDisplayNameRelation = DtModelManager.createScalarVariableByTag("nameDisplayNameRelation",
                            "com.elranex.datatype.String", 2, 4, null, null);
                        clonedComponent.addProperty(nameDisplayNameRelation);
                    } else {
                        nameDisplayNameRelation = clonedComponent.getPropertyByTag("nameDisplayNameRelation");
                    }
                } catch (final DtModelException e) {
                    SysLog.log(3, e,
                        ResMgr.getMessage(CLASS, 76507, "Unable to get property \"nameDisplayNameRelation\""));
                }
                nameDisplayNameRelation.getReference().getValueObj().setValue(functionValue);
            } catch (final VariableException e) {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 104, "Unable to set variable value"));
            }
        }
    }

    /**
     * Builds one `"name:description::"` entry for each variable and keeps the trailing `"::"`. For
     * example descriptions a and b for v1 and v2 give `"v1:a::v2:b::"`. `getCustomFunctionData`
     * can still parse this because `String.split` drops trailing empty parts. A variable whose
     * description cannot be read is skipped. An empty set leaves `descValue` null, and that null
     * is what gets written.
     */
    private void saveCustomFunctionData(final Set<DtVariable> compVarSet) {
        final StringBuffer sb = new StringBuffer();
        String descValue = null;
        for (final DtVariable variable : compVarSet) {
            try {
                sb.append(variable.getName() + ":" + variable.getDescription() + "::");
            } catch (final VariableException e1) {
                SysLog.log(3, e1, ResMgr.getMessage(CLASS, 98672, "Unable to get custom function description"));
            }
            descValue = sb.toString();
        }

        try {
            DtVariable customFunctionData = null;
            if (!clonedComponent.hasPropertyByTag("customFunctionData")) {
                customFunctionData = DtModelManager.createScalarVariableByTag("customFunctionData", "com.elranex.datatype.String",
                    2, 4, null, null);
                clonedComponent.addProperty(customFunctionData);
            } else {
                customFunctionData = clonedComponent.getPropertyByTag("customFunctionData");
            }
            // Reached for a new or an existing property, so each apply replaces the whole stored
            // description list.
            customFunctionData.getReference().getValueObj().setValue(descValue);
        } catch (final VariableException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 58153, "Unable to set property value"));
        } catch (final DtModelException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 5446, "Unable to get property \"customFunctionData\""));
        }
    }

    /**
     * Parses the clone's `customFunctionData` string with the same `"::"` and `":"` splitting as
     * the relation string, giving a name-to-description map. It then sets a description only on
     * variables that have none, so a description already on a variable wins over the stored one. A
     * name missing from the map sets null, which leaves such a variable as it was.
     */
    private void getCustomFunctionData(final Set<DtVariable> compVarSet) {
        final HashMap<String, String> dataDescriptionMap = new HashMap<String, String>();

        try {
            if (clonedComponent.hasPropertyByTag("customFunctionData")) {
                final DtVariable tableData = clonedComponent.getPropertyByTag("customFunctionData");

                String tableValue = null;

                tableValue = tableData.getReference().getValueObj().getAsString();

                if (tableValue.contains("::")) {
                    final String[] dataArrayList = tableValue.split("::");
                    for (int i = 0; i < dataArrayList.length; i++) {
                        final String tarSim = dataArrayList[i];
                        if (tarSim.contains(":")) {
                            final String[] tarSimArry = tarSim.split(":");
                            dataDescriptionMap.put(tarSimArry[0], tarSimArry[1]);
                        }
                    }
                } else if (tableValue.contains(":")) {
                    final String[] tarSimArray = tableValue.split(":");
                    dataDescriptionMap.put(tarSimArray[0], tarSimArray[1]);
                }
            }

            for (final DtVariable variable : compVarSet) {
                // Looks each variable up by name, so two variables with the same name receive the
                // same stored description.
                if (variable.getDescription() == null) {
                    variable.setDescription(dataDescriptionMap.get(variable.getName()));
                }
            }
        } catch (final VariableException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 62451, "Unable to get value of property \"customFunctionData\""));
        } catch (final DtModelException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 5446, "Unable to get property \"customFunctionData\""));
        }

    }

}
