/*
 * Converts a component saved by an older DataMatching into the layout that DMManager works with,
 * editing a DtClonedComponent and writing it back with apply. mutateLegacyComponent first indexes
 * the existing data arrays. It then turns the target and simulation axis properties into data
 * sources, trying a file table first, then an interval for X only, then an array parameter. After
 * that it drops the legacy init flags and hands the same clone to mutateNewLegacyComponent. That
 * step stores marker properties and a simulation-to-target relation string, then calls
 * DMManager.updateModel. The static maps carry the simulation keys collected during the simulation
 * step into the relation string, so the simulation step must run before mutateNewLegacyComponent.
 */
package com.elranex.component.datamatching.utils;

import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.ETreeTable;
import com.elranex.common.io.IOUtil;
import com.elranex.common.model.component.DtClonedComponent;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.common.ValueListMgr;
import com.elranex.component.datamatching.functions.ComparisonFunction;
import com.elranex.component.datamatching.functions.SimulationFunction;
import com.elranex.component.datamatching.functions.TargetFunction;
import com.elranex.component.datamatching.gui.common.SingleParameterTableModel;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.model.DataModelSeriesFilterImpl;
import com.elranex.component.datamatching.model.source.Array1dDataSource;
import com.elranex.component.datamatching.model.source.ArraySliceDataSource;
import com.elranex.component.datamatching.model.source.FileDataSource;
import com.elranex.component.datamatching.model.source.IntervalDataSource;
import com.elranex.desktop.sdk.gui.EsiParameterTable;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelElement;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.DataHandler;
import com.elranex.sdk.vars.DataHandlerEditor;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.version.VersionException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This class fixes older components so that they function in the new DataMatching.
 */
public final class LegacyHandler {

    /**
     * Serves as the key for every ResMgr message lookup and for loading the bundled table template
     * resource.
     */
    private static final transient Class<LegacyHandler> CLASS = LegacyHandler.class;

    /**
     * Property and parameter names of the legacy layout; the mutation steps read them and then
     * remove them from the component.
     */
    private static final String SIM_Y_AX = "simYAxProp";
    private static final String SIM_X_AXIS = "simXAxisProp";
    private static final String TARGET_X_AXIS = "targetXAxisProp";
    private static final String TARGET_Y_AXIS = "targetYAxisProp";
    private static final String SIMULATION_INITED = "simInitedProp";
    private static final String TARGET_INITED = "targetInitedProp";
    private static final String SIM_INTERVAL = "simIntervalProp";
    private static final String TARGET_INTERVAL = "targetIntervalProp";
    private static final String SIM_DATA_FROM = "SimDataFrom";
    private static final String SIM_DATA_TO = "SimDataTo";
    private static final String TARGET_DATA_FROM = "TargetDataFrom";
    private static final String TARGET_DATA_TO = "TargetDataTo";

    /**
     * Keys read from each legacy axis variable's app data under the "datamatching" app name; the
     * file, interval and parameter handlers pick their source kind from which of these keys are
     * present.
     */
    private static final String APP_NAME_DM = "datamatching";
    private static final String AXIS = "axis";
    private static final String AXIS_TAB_NAME = "tabName";
    private static final String AXIS_FILE_PARAM_NAME = "fileParamName";
    private static final String AXIS_FILE_NAME = "plotFileName";
    private static final String AXIS_FILE_ROW_COLUMN_MODE = "row/col_mode";
    private static final String AXIS_FILE_ROW_COLUMN_INDEX = "row/col_index";
    private static final String AXIS_FILE_START_LINE = "plotStartLine";
    private static final String AXIS_FILE_HAS_HEADER = "haveHeader";
    private static final String AXIS_INTERVAL_START = "inputStart";
    private static final String AXIS_INTERVAL_STEP = "inputStep";
    private static final String AXIS_PARAMETER_NAME = "paramName";

    /**
     * Keys under the "prop" app name that mark existing data arrays; findArrays reads them to sort
     * arrays into the simulation and target maps.
     */
    private static final String APP_NAME_PROP = "prop";
    private static final String ARRAY_AXIS = "axis";
    private static final String ARRAY_TYPE = "type";

    /**
     * Parent for every dialog this handler shows, both the file parameter picker and the missing
     * file editor.
     */
    private final JComponent owner;
    /**
     * All edits go to this clone, and nothing reaches the original component until apply is called
     * on it.
     */
    private final DtClonedComponent cloneComp;
    private final DMManager<DtComponent> manager;
    /**
     * Maps a legacy file parameter name to the parameter that replaces it. A replacement picked in
     * the dialog is reused for later axes that name the same file parameter. A null entry gives
     * null from get, so the user is asked again.
     */
    private final Map<String, DtScalarVariable> paramNameToFileVar;
    /**
     * Keyed by the axis name from the "prop"/"axis" app data; handleFile looks arrays up by the
     * legacy axis variable's own name and adds a new array when none matches.
     */
    private final Map<String, DtArrayVariable> simArrays;
    private final Map<String, DtArrayVariable> targetArrays;
    
    /**
     * Static, so shared by every handler and every call. oldSimulationTargetName gets each
     * simulation key created by handleSimulationMutation, mapped to "Target". oldSimTarName gets
     * the names from "Simulations List_Values". oldSimTar is set to refer to one of the two, not
     * to a copy, while the relation string is built.
     */
    private static Map<String,String> oldSimulationTargetName = new HashMap<>();
    private static Map<String,String> oldSimTarName = new HashMap<>();
    private static Map<String,String> oldSimTar = new HashMap<>();

    /**
     * A component that is already a DtClonedComponent is used as is, so a second handler built
     * over this handler's clone edits the same object; any other component is wrapped in a new
     * clone.
     */
    private LegacyHandler(final JComponent owner, final DtComponent component,
            final DataMatchingModel model) throws SDKException, DtModelException {
        this.owner = owner;
        if (component instanceof DtClonedComponent) {
            this.cloneComp = (DtClonedComponent) component;
        } else {
            this.cloneComp = new DtClonedComponent(component);
        }
        this.manager = DMManager.getNewComponentManager(this.cloneComp, model);
        this.paramNameToFileVar = new HashMap<String, DtScalarVariable>();
        this.simArrays = new HashMap<String, DtArrayVariable>();
        this.targetArrays = new HashMap<String, DtArrayVariable>();
    }

    /**
     * True when either init flag is present: with only "targetInitedProp" set it is true, and with
     * neither it is false. removedLegacyFlags deletes both, so a mutated component no longer tests
     * as legacy.
     */
    public static boolean isComponentLegacy(final DtComponent component) throws DtModelException {
        return !(!component.hasProperty(SIMULATION_INITED) && !component.hasProperty(TARGET_INITED));
    }
    
    /**
     * The component counts as current when its written version is at least 4.56, so 4.56 and
     * 5.0 give false.
     */
    public static boolean isNewComponentLegacy(final DtComponent component) throws DtModelException, VersionException {
        // Major versions below 4, such as 3.9, and 4.x with a minor number below 56, such as 4.55,
        // keep the default of true.
        boolean isNewComponentLegacy = true;
        if(component.getWrittenVersion().getMajorVersionNumber() > 4 ||
           (component.getWrittenVersion().getMajorVersionNumber() == 4 &&
           component.getWrittenVersion().getMinorVersionNumber() >= 56 )) {
            isNewComponentLegacy = false;
        }
        return isNewComponentLegacy;
    }

    /**
     * The order matters. findArrays fills the array maps that handleFile reuses. The target step
     * runs before the simulation step, and its oldTarNamesUpdated marker stops later
     * setOldTargetNames calls. The simulation step fills oldSimulationTargetName, which
     * mutateNewLegacyComponent reads.
     */
    public static void mutateLegacyComponent(final JComponent ownerComponent,
            final DtComponent dtComponent, final DataMatchingModel model) 
                                   throws DtModelException, VariableException,
            SDKException, NumberFormatException, IOException {
        // Cleared first so that simulation keys left from an earlier mutation don't end up in this
        // component's relation string.
        oldSimulationTargetName.clear();
        LegacyHandler handler = new LegacyHandler(ownerComponent, dtComponent, model);
        handler.findArrays();
        handler.handleTargetMutation(model);
        handler.handleSimulationMutation(model);
        handler.removedLegacyFlags();
        // Gets the clone rather than the original component, so the second handler wraps the same
        // clone and sees every change made above before the final apply.
        LegacyHandler.mutateNewLegacyComponent(ownerComponent, handler.cloneComp, model);
        handler.cloneComp.apply();
    }
    
    /**
     * Adds the "updatedToLatest" and "oldTarSimRel" string properties when they are missing. It
     * fills a newly created "oldTarSimRel" with pairs of the form simulation:target, then calls
     * DMManager.updateModel on the component that was passed in. It can be called alone for a
     * component that never had the legacy flags; in that case oldSimulationTargetName holds only
     * what a previous call left behind.
     */
    public static void mutateNewLegacyComponent(final JComponent ownerComponent,
            final DtComponent dtComponent, final DataMatchingModel model) throws VariableException, SDKException, DtModelException {
        DtScalarVariable oldTarSimRel = null;
        try {
            final String oldComponentTag = "oldComponent";
            oldSimTarName.clear();
            LegacyHandler handler = new LegacyHandler(ownerComponent, dtComponent, model);
            // Added only once; a component that already has this tag keeps its existing property.
            if(!handler.cloneComp.hasPropertyByTag("updatedToLatest")) {
                DtScalarVariable componentUpdated = DtModelManager.createScalarVariableByTag("updatedToLatest",
                        "com.elranex.datatype.String",
                        2,
                        4, null, null);
                handler.cloneComp.addProperty(componentUpdated);
            }
            // Records "Target" as the old target name; this has no effect when the target step
            // already set the oldTarNamesUpdated marker or "oldTarNames" exists.
            handler.getOldModelTargetName();
            DtVariable simulationsList = handler.cloneComp.getProperty("Simulations List_Values");
            simulationsList.getValueList();
            List<Object> list = new ArrayList<Object>();
            // Each listed simulation name maps to "Target"; duplicate names collapse into one map
            // entry.
            list.addAll(simulationsList.getValueList());
            for (int i = 0; i < list.size(); i++) {
                oldSimTarName.put(list.get(i).toString(), "Target");
            }
            // With no listed simulations, the keys created during handleSimulationMutation are
            // used; otherwise the listed names are used.
            if (simulationsList.getValueList().size() == 0) {
                oldSimTar = oldSimulationTargetName;
             } else 
             {
                 oldSimTar = oldSimTarName;
             }
            
            // Joins the entries as key:value pairs separated by "::". For simulations A and B this
            // builds "A:Target::B:Target::", and the trailing separator is trimmed below. The
            // order follows HashMap iteration, not insertion.
            StringBuilder oldTarSimString = new StringBuilder(); 
            for(String key : oldSimTar.keySet() ) {
                String value = oldSimTar.get(key);
                oldTarSimString.append(key).append(':').append(value).append("::");
            }
            String oldTarSim = oldTarSimString.toString();
            // Safe to clear even when oldSimTar refers to this same map, because the string has
            // already been built; clearing keeps the next call from seeing these keys.
            oldSimulationTargetName.clear();
            // An empty map gives an empty string, which has no trailing separator and stays as it
            // is.
            if(oldTarSim.endsWith("::")) {
                oldTarSim = oldTarSim.substring(0,oldTarSim.lastIndexOf("::"));
            }
                
            // Only a property created in this call gets the new relation; an existing
            // "oldTarSimRel" keeps the value it already has.
            if(!handler.cloneComp.hasPropertyByTag("oldTarSimRel")) {
                oldTarSimRel = DtModelManager.createScalarVariableByTag("oldTarSimRel",
                        "com.elranex.datatype.String",
                        2,
                        4, null, null);
                handler.cloneComp.addProperty(oldTarSimRel);
            }
            if(oldTarSimRel != null) { oldTarSimRel.getReference().getValueObj().setValue(oldTarSim); }
            String check = "";
            if(oldTarSimRel == null) {
                check = handler.cloneComp.getPropertyByTag("oldTarSimRel").getReference().getValueObj().getAsString();
            }
            // Runs after the markers and relation are in place. A DtModelException is logged
            // below and, like the other exceptions, reaches the caller.
            DMManager.updateModel(dtComponent, oldComponentTag);
            handler.cloneComp.apply();
        } catch (DtModelException dte) {
            // Logged here and then rethrown, so the caller still sees the failure and the clone is
            // not applied.
            SysLog.log(3, dte, ResMgr.getMessage(CLASS, 78227, "Unable to get property from the component"));
            throw dte;
        }
    }

    /**
     * Uses "Target" as both series name and display name, so a newly stored "oldTarNames" reads
     * "Target+-Target". Model errors are logged rather than thrown.
     */
    public void getOldModelTargetName() {
        FalseDescription trg = new FalseDescription("Target");
        try {
            setOldTargetNames(trg);
        } catch (DtModelException dme) {
            SysLog.log(3, dme, ResMgr.getMessage(CLASS, 52734, "DtModelException"));
        }
    }

    /**
     * Only variables with structure 2 are considered, and they are cast to DtArrayVariable. Both
     * the axis and type app data must be set. A second array with the same axis name and type
     * replaces the first in its map.
     */
    private void findArrays() throws VariableException, DtModelException {
        Iterator<DtVariable> iter = this.cloneComp.getParameterIterator();
        while (iter.hasNext()) {
            DtVariable dtVariable = iter.next();
            if (dtVariable.getStructure() == 2) {
                String name = dtVariable.getAppData(APP_NAME_PROP, ARRAY_AXIS);
                String type = dtVariable.getAppData(APP_NAME_PROP, ARRAY_TYPE);
                if (type != null && name != null) {
                    if ("SimDataArrayParam".equals(type)) {
                        this.simArrays.put(name, (DtArrayVariable) dtVariable);
                    } else if ("TargetDataArrayParam".equals(type)) {
                        this.targetArrays.put(name, (DtArrayVariable) dtVariable);
                    }
                }
            }
        }
    }

    /**
     * Removing both flags is what makes isComponentLegacy report false for the mutated component.
     */
    private void removedLegacyFlags() throws DtModelException {
        if (this.cloneComp.hasProperty(SIMULATION_INITED)) {
            this.cloneComp.removeProperty(SIMULATION_INITED);
        }
        if (this.cloneComp.hasProperty(TARGET_INITED)) {
            this.cloneComp.removeProperty(TARGET_INITED);
        }
    }

    /**
     * Turns the legacy target axis properties into target data sources and stores a series filter
     * built from the legacy from, to and interval values. It returns without changes when either
     * axis property is missing, so "hasTarget" is then left unset.
     */
    private void handleTargetMutation(final DataMatchingModel model) throws DtModelException,
            VariableException, SDKException, NumberFormatException, IOException {
        if (!this.cloneComp.hasProperty(TARGET_X_AXIS) || !this.cloneComp.hasProperty(TARGET_Y_AXIS)) {
            return;
        }
        DtScalarVariable from = (DtScalarVariable) this.cloneComp.getParameter(TARGET_DATA_FROM);
        DtScalarVariable to = (DtScalarVariable) this.cloneComp.getParameter(TARGET_DATA_TO);
        DtScalarVariable interval = (DtScalarVariable) this.cloneComp.getProperty(TARGET_INTERVAL);

        // Both range parameters and the interval property must exist, since the casts and calls
        // here have no null checks.
        double fromValue = from.getValueObj().getAsReal();
        double toValue = to.getValueObj().getAsReal();
        int intervalValue =(int) interval.getValueObj().getAsInt();
        // An empty range is widened by one, so from 5 and to 5 becomes the filter range 5 to 6.
        if (fromValue == toValue) {
            toValue += 1.0;
        }
        DataModelSeriesFilter modelFilter = new DataModelSeriesFilterImpl(fromValue, toValue, intervalValue);
        final NameValueMgr targetProperties = this.manager.targetProperties();
        // Runs before the marker below is created, so a legacy target is recorded as "Trg+-Trg",
        // and the later call with "Target" does nothing.
        setOldTargetNames(new FalseDescription("Trg"));
        DtScalarVariable oldTarNamesUpdated = null;
        // This marker makes every later setOldTargetNames call on this component do nothing.
        if(!this.cloneComp.hasPropertyByTag("oldTarNamesUpdated")) {
            oldTarNamesUpdated = DtModelManager.createScalarVariableByTag("oldTarNamesUpdated",
                    "com.elranex.datatype.String",
                    2,
                    4, null, null);
            this.cloneComp.addProperty(oldTarNamesUpdated);
        }
        boolean goodX = false;
        boolean goodY = false;

        DtVariable dtVar =  this.cloneComp.getProperty(TARGET_X_AXIS);

        // X tries a file table, then an interval, then an array parameter. Y below has no interval
        // option. Each handler returns false when its app data keys are missing, so the next one
        // is tried.
        goodX = handleFile(targetProperties, dtVar, DataSourceAxis.X, this.targetArrays);
        if (!goodX) {
            goodX = handleInterval(targetProperties, dtVar);
        }
        if (!goodX) {
            goodX = handleParameter(targetProperties, dtVar, DataSourceAxis.X);
        }
        dtVar = this.cloneComp.getProperty(TARGET_Y_AXIS);
        goodY = handleFile(targetProperties, dtVar, DataSourceAxis.Y, this.targetArrays);
        if (!goodY) {
            goodY = handleParameter(targetProperties, dtVar, DataSourceAxis.Y);
        }
        // Registers by name every parameter that TargetFunction recognises for the "Trg" series.
        Iterator<DtVariable> iter = this.cloneComp.getParameterIterator();
        final List<DtVariable> allVars = new ArrayList<DtVariable>();
        final List<DtVariable> functions = new ArrayList<DtVariable>();

        while (iter.hasNext()) {
            dtVar = iter.next();
            if(TargetFunction.fromVariable(dtVar, "Trg") != null)
                {
                    this.manager.targetFunctions().add(dtVar.getName());
                }
        }

        // When either axis found no source, placeholder one-element Real arrays are stored for
        // both X and Y, so the target always has a pair of sources.
        if (!goodX || !goodY) {
            DtArrayVariable var = DtModelManager.createArrayVariableByTag("fakeTargetX",
                    "com.elranex.datatype.Real",
                    1, 1,
                    new int[] { 1 });
            DataSource source = new Array1dDataSource(DataSourceAxis.X, var);
            source.store(this.cloneComp, targetProperties);
            var = DtModelManager.createArrayVariableByTag("fakeTargetY",
                    "com.elranex.datatype.Real",
                    1, 1,
                    new int[] { 1 });
            source = new Array1dDataSource(DataSourceAxis.Y, var);
            source.store(this.cloneComp, targetProperties);
        }
        // The filter is stored whether or not placeholders were used, and only then are the legacy
        // range variables removed.
        modelFilter.store(this.cloneComp, targetProperties);
        removeVariable(from);
        removeVariable(to);
        removeVariable(interval);
        this.manager.generalProperties().putBoolean("hasTarget", true);
    }

    /**
     * Creates one new simulation for each member of the legacy Y aggregate. All of them share the
     * single X axis property, and each gets the common range filter. A simulation whose X or Y
     * finds no source is removed again.
     */
    private void handleSimulationMutation(final DataMatchingModel model) throws DtModelException,
                                                           VariableException, SDKException,
                                                    NumberFormatException, IOException {
        if (!this.cloneComp.hasProperty(SIM_X_AXIS) || !this.cloneComp.hasProperty(SIM_Y_AX)) {
            return;
        }
        DtScalarVariable from = (DtScalarVariable) this.cloneComp.getParameter(SIM_DATA_FROM);
        DtScalarVariable to = (DtScalarVariable) this.cloneComp.getParameter(SIM_DATA_TO);
        DtScalarVariable interval = (DtScalarVariable) this.cloneComp.getProperty(SIM_INTERVAL);

        double fromValue = from.getValueObj().getAsReal();
        double toValue = to.getValueObj().getAsReal();
        int intervalValue = (int) interval.getValueObj().getAsInt();
        if (fromValue == toValue) {
            toValue += 1.0;
        }
        DataModelSeriesFilter modelFilter = new DataModelSeriesFilterImpl(fromValue, toValue, intervalValue);

        DtVariable simXVariable = this.cloneComp.getProperty(SIM_X_AXIS);
        DtVariable simYVariable = this.cloneComp.getProperty(SIM_Y_AX);
        // The Y property must be an aggregate; each member is one simulation's Y axis and carries
        // its own app data.
        final DtAggregateVariable simYAggregate = (DtAggregateVariable) simYVariable;

        List<DtVariable> sims = (List<DtVariable>) (List) simYAggregate.getMemberList();
        for (DtVariable simulationNameOrVar : sims) {
            // The key is recorded for the relation string before the sources are tried, so it
            // stays in the map even if this simulation is removed below.
            String key = manager.addSimulation(model);
            NameValueMgr simulationProperties = manager.simulationProperties(key);
            oldSimulationTargetName.put(key, "Target");
            boolean goodX = false;
            boolean goodY = false;

            // The same X property is offered to every simulation, so each one gets its own X
            // source built from the same app data.
            goodX = handleFile(simulationProperties, simXVariable, DataSourceAxis.X, simArrays);
            if (!goodX) {
                goodX = handleInterval(simulationProperties, simXVariable);
            }
            if (!goodX) {
                goodX = handleParameter(simulationProperties, simXVariable, DataSourceAxis.X);
            }
            goodY = handleFile(simulationProperties, simulationNameOrVar, DataSourceAxis.Y, simArrays);
            if (!goodY) {
                goodY = handleParameter(simulationProperties, simulationNameOrVar, DataSourceAxis.Y);
            }
            // The tab name from the Y member becomes the series name and is the name used to match
            // simulation and comparison functions.
            String legendName = simulationNameOrVar.getAppData(APP_NAME_DM, AXIS_TAB_NAME);
            DataSeriesDescription oldSeries = new FalseDescription(key);

            simulationProperties.putString("seriesName", legendName);
            ValueListMgr simulationFunctions = manager.simulationFunctions(key);
            Iterator<DtVariable> iter = this.cloneComp.getParameterIterator();
            final List<DtVariable> allVars = new ArrayList<DtVariable>();
            final List<DtVariable> functions = new ArrayList<DtVariable>();

            while (iter.hasNext()) {
                DtVariable var = iter.next();
                // A parameter is checked as a simulation function first and as a comparison
                // function only if that fails; a match of either kind is registered under the
                // parameter's name.
                Enum<?> func = SimulationFunction.fromVariable(var, legendName);
                if (func == null) {
                    func = ComparisonFunction.fromVariable(var, legendName);
                }
                if (func != null) {
                    simulationFunctions.add(var.getName());
                }
            }

            // Functions were already registered above; removing the simulation discards it, and no
            // filter is stored for it.
            if (!goodX || !goodY) {
                manager.removeSimulation(key);
                continue;
            }
            modelFilter.store(this.cloneComp, simulationProperties);
        }
        removeVariable(from);
        removeVariable(to);
        removeVariable(interval);
    }

    /**
     * Builds a file-table data source for one axis from the six file app data keys. It returns
     * false when any key is missing. It throws SDKException when the named file parameter is
     * absent and no replacement is picked. On success the legacy axis variable is removed.
     */
    private boolean handleFile(final NameValueMgr mgr, DtVariable varNode,
            final DataSourceAxis axis, final Map<String, DtArrayVariable> arrays)
            throws VariableException, DtModelException, SDKException, IOException {

        String fileParamName = varNode.getAppData(APP_NAME_DM, AXIS_FILE_PARAM_NAME);
        String plotFileName = varNode.getAppData(APP_NAME_DM, AXIS_FILE_NAME);
        String rowColumnMode = varNode.getAppData(APP_NAME_DM, AXIS_FILE_ROW_COLUMN_MODE);
        String hasHeader = varNode.getAppData(APP_NAME_DM, AXIS_FILE_HAS_HEADER);
        String rowColumnIndex = varNode.getAppData(APP_NAME_DM, AXIS_FILE_ROW_COLUMN_INDEX);
        String startLine = varNode.getAppData(APP_NAME_DM, AXIS_FILE_START_LINE);
        // All six keys are needed; without them the caller falls through to the interval or
        // parameter handler.
        if (fileParamName == null || plotFileName == null || rowColumnMode == null
                || hasHeader == null || rowColumnIndex == null || startLine == null) {
            return false;
        }
        String name = varNode.getName();
        // A file parameter resolved earlier under this name is reused. A missing one prompts the
        // user to pick one of the component's scalar File parameters.
        DtScalarVariable var = this.paramNameToFileVar.get(fileParamName);
        if (var == null) {
            if (!this.cloneComp.hasParameter(fileParamName)) {
                var = getFileVariable(ResMgr.getMessage(CLASS,
                                                        73727,
                        "The file parameter named \"{0}\" could not be found in the "
                                + "component. Please select the correct file parameter to use.",
                                fileParamName));
            }
            else {
                var = (DtScalarVariable) this.cloneComp.getParameter(fileParamName);
            }
        }
        this.paramNameToFileVar.put(fileParamName, var);
        // Failing here aborts the whole mutation, because the exception leaves
        // mutateLegacyComponent before apply.
        if (var == null) {
            String message = ResMgr.getMessage(CLASS,
                                               48478,
                                               "The file parameter name \"{0}\" could not be "
                    + "found in the component and you did not select a replacement. If you have "
                    + "changed the name of a file parameter, change it back to \"{1}\" and attempt "
                    + "to \"Fix It\" or open the editor again.",
                    new Object[] { fileParamName, fileParamName });
            throw new SDKException(message);
        }
        // May show a dialog that lets the user pick a replacement when the referenced file does
        // not exist on disk.
        validateFilePath(var);
        // An existing array recorded for this axis name is reused; otherwise a new sizeable array
        // is built and added as a parameter.
        DtArrayVariable dataArrayParam = arrays.get(name);

        if (dataArrayParam == null) {
            dataArrayParam = buildArrayVariable(mgr, axis, var);
            this.cloneComp.addParameter(dataArrayParam);
        }
        StringBuffer myTabTemplate = new StringBuffer();
        // The bundled template is read line by line, with a newline put back after each line; the
        // reader is closed even if reading fails.
        InputStream is = ResMgr.getResource(CLASS, "resources/table.template").openStream();
        final InputStreamReader isr = new InputStreamReader(is);
        final BufferedReader br = new BufferedReader(isr);
        try {
            String currentLine = br.readLine();
            while (currentLine != null) {
                myTabTemplate.append(currentLine).append('\n');
                currentLine = br.readLine();
            }
        } finally {
            br.close();
        }
        // Converts to one-based positions. A legacy index of 2, a start line of 3 and a header of
        // true give function index 3 and other index 5; without the header the other index would
        // be 4. Mode "11" selects column, and any other mode selects row.
        int row_col_index = Integer.parseInt(rowColumnIndex);
        int start_line = Integer.parseInt(startLine);
        int functionM = row_col_index + 1;
        String funcType = "";
        int valueM = start_line + 1;
        if (Boolean.parseBoolean(hasHeader)) {
            valueM = valueM + 1;
        }
        if ("11".equals(rowColumnMode)) {
            funcType = "column";
        } else {
            funcType = "row";
        }
        String dataTable = myTabTemplate.toString();
        // The array and the file are named by the aliases array_ and file_, which the run binds
        // whatever the parameters' tags and names.
        dataTable = dataTable.replaceAll("__array_param_name__",
                "array_");
        // replaceAll treats the placeholders as regular expressions, and none of them or their
        // replacement texts contain characters with a special meaning there.
        dataTable = dataTable.replaceAll("__file_param_name__", "file_");
        dataTable = dataTable.replaceAll("__function__", funcType);
        dataTable = dataTable.replaceAll("__function_index__",
                Integer.toString(functionM));
        dataTable = dataTable.replaceAll("__other_index__", Integer.toString(valueM));
        MetaModel fileMetaModel = this.cloneComp.getMetaModel();
        // Falls back to the local temp directory when the model has no directory or the path is
        // not a directory.
        File mapFileDir = this.cloneComp.getModelManager().getModelDirectory();
        if (mapFileDir == null || !mapFileDir.isDirectory()) {
            mapFileDir = IOUtil.getLocalTempDirectory();
        }
        DataSource source = new FileDataSource(axis, dataTable,
                var, dataArrayParam, fileMetaModel, mapFileDir);
        source.store(this.cloneComp, mgr);
        removeVariable(varNode);
        return true;
    }

    /**
     * Reads the interval start and step as doubles, for example "0" and "0.5". A value that is not
     * a number throws NumberFormatException out of the mutation. It returns false when either key
     * is missing.
     */
    private boolean handleInterval(final NameValueMgr mgr, DtVariable varNode)
            throws VariableException, SDKException, NumberFormatException, DtModelException {
        final DataSource source;

        String start = varNode.getAppData(APP_NAME_DM, AXIS_INTERVAL_START);
        String step = varNode.getAppData(APP_NAME_DM, AXIS_INTERVAL_STEP);
        if (start == null || step == null) {
            return false;
        }
        source = new IntervalDataSource(Double.parseDouble(start), Double.parseDouble(step));
        source.store(this.cloneComp, mgr);
        removeVariable(varNode);
        return true;
    }

    /**
     * Uses the named parameter as an array source. A one-dimensional array is used directly. A
     * two-dimensional array is accepted only when one of its dimensions is 1: a 1 by 5 array gets
     * the reference index {0, -1}, and a 5 by 1 array gets {-1, 0}. Any other shape or rank throws
     * SDKException.
     */
    private boolean handleParameter(final NameValueMgr mgr, DtVariable varNode,
            final DataSourceAxis axis) throws VariableException, SDKException, DtModelException {
        DataSource source;
        final VariableReference var;
        final DtArrayVariable array;

        String paramName = varNode.getAppData(APP_NAME_DM, AXIS_PARAMETER_NAME);
        if(paramName == null) {
            return false;
        }
        array = (DtArrayVariable) this.cloneComp.getParameter(paramName);
        switch (array.getNumDims()){
            case 1:
                source = new Array1dDataSource(axis, array);
                break;
            case 2:
                int dim1 = array.getDimSize1(1);
                int dim2 = array.getDimSize1(2);
                int[] index;
                if (dim1 == 1) {
                    index = new int[2];
                    index[0] = 0;
                    index[1] = -1;
                }
                else if (dim2 == 1) {
                    index = new int[2];
                    index[0] = -1;
                    index[1] = 0;
                }
                else {
                    throw new SDKException();
                }
                var = array.getReference(index);
                source = new ArraySliceDataSource(axis, var);
                break;
            default:
                throw new SDKException();
        }
        source.store(this.cloneComp, mgr);
        removeVariable(varNode);
        return true;
    }

    /**
     * The tag is built as the manager name, "_", the axis, "_Data_From_" and the file parameter
     * name, so each axis and file pair gets its own tag. The Real array starts with one element.
     */
    private DtArrayVariable buildArrayVariable(final NameValueMgr mgr,
            final DataSourceAxis axis, final DtScalarVariable val) throws VariableException {
        DtArrayVariable dataArrayParam = DtModelManager.createArrayVariableByTag(
                mgr.getName() + "_" + axis.toString() + "_Data_From_"
                        + val.getName(), "com.elranex.datatype.Real", 1,
                2, new int[] { 1 });
        dataArrayParam.setSizeable(true);
        return dataArrayParam;
    }

    /**
     * A direct child of the component is removed as a parameter for role 1 or as a property for
     * role 2. For a member of an aggregate, the aggregate is looked up again by name on the clone
     * using the aggregate's role, and the member is removed from it. Failures are only logged, so
     * the mutation carries on.
     */
    private void removeVariable(final DtVariable var) {
        try {
            DtModelElement parent = var.getParent();
            boolean isComponent = parent instanceof DtComponent;
            boolean isAggregate = parent instanceof DtAggregateVariable;

            if (isComponent) {
                int role = var.getRole();
                if (role == 1) {
                    this.cloneComp.removeParameter(var);
                } else if (role == 2) {
                    this.cloneComp.removeProperty(var);
                }
            } else if (isAggregate) {
                DtAggregateVariable aggregate = (DtAggregateVariable) parent;
                int role = aggregate.getRole();
                DtAggregateVariable real_aggregate = null;

                if (role == 1) {
                    real_aggregate = (DtAggregateVariable) this.cloneComp.getParameter(aggregate
                            .getName());
                } else if (role == 2) {
                    real_aggregate = (DtAggregateVariable) this.cloneComp.getProperty(aggregate
                            .getName());
                }
                if (real_aggregate != null) {
                    real_aggregate.removeMember(var.getName());
                }
            }
        } catch (VariableException ve) {
            SysLog.log(3, ve);
        } catch (DtModelException ve) {
            SysLog.log(3, ve);
        }
    }

    /**
     * Collects the foundation's scalar parameters of File type and lets the user pick one in a
     * confirm dialog. It returns null without a dialog when none qualify, and null when the user
     * cancels. A parameter whose type check throws is logged and skipped.
     */
    private DtScalarVariable getFileVariable(final String message) {
        DtScalarVariable returnValue = null;
        List<DtVariable> validParams = new ArrayList<DtVariable>();

        try {
            List<DtVariable> allParams = this.manager.getFoundation().getParameterList();
            for (DtVariable var : allParams) {
                try {
                    if (var.getStructure() == 1
                            && var.getType().equals("com.elranex.datatype.File")) {
                        validParams.add((DtScalarVariable) var);
                    }
                } catch (Throwable t) {
                    SysLog.log(3, t, ResMgr.getMessage(CLASS,
                                                                        5054,
                                                                        "Unable to confirm that "
                                                                                + "{0} is a "
                                                                                + "scalar file "
                                                                                + "parameter",
                                                                        var.getName()));
                }
            }
        } catch (Throwable t) {
            SysLog.log(3, t, ResMgr.getMessage(CLASS,
                                                                96286,
                                                                "Unable to retrieve the available"
                                                                        + " file parameters from "
                                                                        + "the component"));
        }
        if (!validParams.isEmpty()) {
            ETextArea messageLabel = new ETextArea(message);
            messageLabel.setLabelMode();

            SingleParameterTableModel paramTableModel = new SingleParameterTableModel();
            EsiParameterTable paramTable = new EsiParameterTable(paramTableModel, validParams,
                    false);
            paramTable.setColumnEditable(paramTable.getValueColumn(), true);
            ((ETreeTable) (Object) paramTable.getTable()).setColumnFilterInfo("Name~~true^^Display "
                    + "Name~~false^^Value~~true");
            paramTable.getNameColumn().setResizable(true);
            paramTable.getDisplayNameColumn().setResizable(true);
            paramTable.getValueColumn().setResizable(true);
            paramTable.setEnabled(true);
            final JPanel messagePanel = new JPanel(new BorderLayout());
            messagePanel.add(messageLabel, BorderLayout.NORTH);
            messagePanel.add(paramTable, BorderLayout.CENTER);

            // The same 450 by 250 size is set as size, minimum and preferred size, so the layout
            // keeps the table visible inside the option pane.
            Dimension messageDimensions = new Dimension(450, 250);
            messagePanel.setSize(messageDimensions);
            messagePanel.setMinimumSize(messageDimensions);
            messagePanel.setPreferredSize(messageDimensions);
            int action = JOptionPane.showConfirmDialog(this.owner, messagePanel, ResMgr.getMessage(
                    CLASS, 3513, "Select File"), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            // Only OK takes the table's selection; cancel or closing the dialog leaves the result
            // null.
            if (action == JOptionPane.OK_OPTION) {
                returnValue = (DtScalarVariable) paramTableModel.getSelected();
            }
        }
        return returnValue;
    }

    /**
     * Stores the series name and display name of the given description in the "oldTarNames"
     * property, unless the component is already marked with "oldTarNamesUpdated" or the
     * property already exists.
     * @param seriesDescription
     * @throws DtModelException
     */
    public void setOldTargetNames(final DataSeriesDescription seriesDescription) throws DtModelException {
        // Stores the value as name, "+-" and display name, so a description named "Trg" gives
        // "Trg+-Trg". The tag checks are outside the try, so a DtModelException from them reaches
        // the caller, while errors inside are logged.
        if (!this.cloneComp.hasPropertyByTag("oldTarNamesUpdated")) {
            DtVariable oldTarNames = null;
            try {
                String name = seriesDescription.getSeriesName();
                String newTabName = seriesDescription.getSeriesDisplayName();

                if (!this.cloneComp.hasPropertyByTag("oldTarNames")) {
                    oldTarNames = DtModelManager.createScalarVariableByTag("oldTarNames",
                                                                           "com.elranex.datatype.String",
                                                                           2,
                                                                           4,
                                                                           null,
                                                                           null);
                    this.cloneComp.addProperty(oldTarNames);
                    oldTarNames.getReference().getValueObj().setValue(name + "+-" + newTabName);
                }
            } catch (DtModelException dme) {
                SysLog.log(3,
                           dme,
                           ResMgr.getMessage(CLASS, 68272, "Unable to get property \"oldTarNames\""));
            } catch (VariableException ve) {
                SysLog.log(3,
                           ve,
                           ResMgr.getMessage(CLASS, 24917, "Unable to get variable value"));
            }
        }

    }
    /**
     * Adds the property "OldTargetSimulationRelation" to the component if it does not exist yet.
     */
    public void setOldTarSimRelation()
    {
        // Errors from the tag check and from adding the property are logged, not thrown.
        try
        {
        DtScalarVariable oldTarSimRel = null;

        if(!this.cloneComp.hasPropertyByTag("OldTargetSimulationRelation")) {
            try
            {
            oldTarSimRel = DtModelManager.createScalarVariableByTag("OldTargetSimulationRelation",
                    "com.elranex.datatype.String",
                    2,
                    4, null, null);
            } catch (VariableException ve) {
                SysLog.log(3, ve, ResMgr.getMessage(
                        CLASS, 70300, "Unable to get create property \"OldTargetSimulationRelation\""));
            }
            this.cloneComp.addProperty(oldTarSimRel);
        }
        } catch (DtModelException dme) {                    
            SysLog.log(3, dme,
               ResMgr.getMessage(CLASS, 96114, "Unable to create property \"OldTargetSimulationRelation\""));
        } 
    }

    
    /**
     * Acts only when the file value's handler type is DataHandlerFile and a handler is set. If the
     * handler's file does not exist, it shows that type's editor, bound to this file value, inside
     * a modal warning dialog so the user can point the parameter at another file.
     */
    private void validateFilePath(final DtScalarVariable var) throws VariableException,
                                                             MetaModelException, SDKException,
                                                             HeadlessException {
        FileValueType fileVT = (FileValueType) var.getValueObj();
        MetaModel cachedMetaModel = fileVT.getHandlerType();

        if (cachedMetaModel.isOfType("com.elranex.plugin.DataHandlerFile")) {

            // First check to see if the file exists. If not, pop up the file selection dialog
            DataHandler fileHandler = fileVT.getHandler();

            if (fileHandler != null) {
                File file = fileHandler.getFile();

                if (!file.exists()) {
                    String fileMissingMsg = ResMgr.getMessage(CLASS,
                            71684, "The file \"{0}\" does not exist for the parameter "
                                    + "\"{1}\"", new Object[] { file.getPath(),
                                    var.getName() });
                    final ETextArea messageLabel = new ETextArea(fileMissingMsg);
                    messageLabel.setLabelMode();

                    // If the file does not exist, pop-up the file selection dialog
                    DataHandlerEditor treeEditor = (DataHandlerEditor) cachedMetaModel
                            .getEditorClassInstance(DataHandlerEditor.class);
                    treeEditor.setDataHandler(fileVT, fileHandler, var);
                    JPanel messagePanel = new JPanel(new BorderLayout());
                    messagePanel.add(messageLabel, BorderLayout.NORTH);
                    messagePanel.add((JComponent) treeEditor, BorderLayout.CENTER);

                    // A fixed 500 by 150 panel, set as size, minimum and preferred size, holds the
                    // message above the file editor.
                    Dimension messageDimensions = new Dimension(500, 150);
                    messagePanel.setSize(messageDimensions);
                    messagePanel.setMinimumSize(messageDimensions);
                    messagePanel.setPreferredSize(messageDimensions);
                    JOptionPane.showMessageDialog(this.owner, messagePanel,
                                                  ResMgr.getMessage(CLASS,
                                                                    3513,
                                                                    "Select File"),
                                                  JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }
    
    // Minimal series description that only carries a fixed name
    private static class FalseDescription implements DataSeriesDescription {

        private final String name;

        public FalseDescription(final String name) {
            this.name = name;
        }


        public String getNameX() {
            return null;
        }

        public String getNameY() {
            return null;
        }

        public String getSeriesDisplayName() {
            return this.name;
        }

        public String getSeriesName() {
            return this.name;
        }

        /**
         * Renaming is ignored, so the name given to the constructor is the one every getter
         * returns.
         */
        public void setSeriesDisplayName(final String name, final NameValueMgr fMgr)
                                                                               throws SDKException {
            //Do nothing
        }

        /**
         * Every instance compares equal to any other description.
         */
        public int compareTo(final DataSeriesDescription fOther) {
            return 0;
        }
    }
}
