/*
 * Builds and holds the storage handles for data matching data: a name-value manager for general
 * properties, value-list managers for the lists of simulation and target names, and per-name
 * property and function managers kept in maps keyed by each simulation or target name. The static
 * factories pick a design-time subclass bound to a DtComponent or a runtime subclass bound to a
 * RuntimeEnv. Each constructor opens the fixed sections first and then walks the name lists,
 * opening one property and function manager pair per listed name. Only the design-time subclass
 * generates new names, choosing the first free numbered one; removal drops the pair from the maps,
 * clears both managers and unlists the name.
 */
package com.elranex.component.datamatching.common;

import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.Log;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.runtime.RuntimeEnv;

import java.util.HashMap;
import java.util.Map;

/*
 * A utility class that allows access to various ZMF components involved with storing
 * data matching data. Handled differently depending on context - runtime or design (integrated into IDE).
 */
public abstract class DMManager<T> implements DMCommon {

    /**
     * Owner class passed to every IString log message in this file, including those logged from
     * the nested subclasses.
     */
    private static final transient Class CLASS = DMManager.class;

    protected NameValueMgr generalProperties;
    protected ValueListMgr simulationsList;
    protected ValueListMgr targetsList;
    protected ValueListMgr targetFunctions;
    protected NameValueMgr targetProperties;
    protected NameValueMgr targetProps;
    /**
     * Per-target property managers keyed by target name; a listed name with no key here had
     * managers that failed to open or were never opened.
     */
    protected Map<String, NameValueMgr> targProperties;
    protected Map<String, ValueListMgr> targFunctions;
    /**
     * Per-simulation managers, keyed by simulation name in the same way as the target maps.
     */
    protected Map<String, NameValueMgr> simulationProperties;
    protected Map<String, ValueListMgr> simulationFunctions;
    private final T foundation;
    private DataMatchingModel model;
    private String oldComponent;

    /**
     * The four maps are created here, before any subclass constructor body runs, because those
     * bodies fill them right after calling super.
     */
    protected DMManager(T foundation) {
        targProperties = new HashMap<String, NameValueMgr>();
        simulationProperties = new HashMap<String, NameValueMgr>();
        simulationFunctions = new HashMap<String, ValueListMgr>();
        targFunctions = new HashMap<String, ValueListMgr>();
        this.foundation = foundation;
    }

    public NameValueMgr generalProperties() {
        return generalProperties;
    }

    /**
     * Returns null for a name that is not a key, for example one whose managers failed to load.
     */
    public NameValueMgr targProperties(String targName) {
        return targProperties.get(targName);
    }

    public NameValueMgr targetProperties() {
        return targetProperties;
    }

    public ValueListMgr targetFunctions() {
        return targetFunctions;
    }

    public ValueListMgr targFunctions(String targName) {
        return targFunctions.get(targName);
    }

    public ValueListMgr simulationsList() {
        return simulationsList;
    }

    public ValueListMgr targetsList() {
        return targetsList;
    }

    public NameValueMgr simulationProperties(String simulationKey) {
        return simulationProperties.get(simulationKey);
    }

    public ValueListMgr simulationFunctions(String simulationKey) {
        return simulationFunctions.get(simulationKey);
    }

    public T getFoundation() {
        return foundation;
    }

    /**
     * The base versions generate nothing and return null; only the design-time subclass overrides
     * them, so a runtime manager never adds names.
     */
    public String addSimulation(DataMatchingModel model) {
        return null;
    }

    public String addTarget(DataMatchingModel model) {
        return null;
    }

    /**
     * Takes the target's managers out of both maps first, clears each one that was present
     * (passing true), and only then removes the name from the targets list; an unknown name skips
     * both clears.
     */
    public void removeTarget(String targetName) {
        NameValueMgr dmTargetProperties = null;
        dmTargetProperties = targProperties.remove(targetName);
        ValueListMgr dmTargetFunctions = targFunctions.remove(targetName);
        if (dmTargetProperties != null) {
            dmTargetProperties.clear(true);
        }
        if (dmTargetFunctions != null) {
            dmTargetFunctions.clear(true);
        }
        targetsList.remove(targetName);
    }

    /**
     * Same order as removeTarget, applied to the simulation maps and the simulations list.
     */
    public void removeSimulation(String simName) {
        NameValueMgr dmSimProperties = simulationProperties.remove(simName);
        ValueListMgr dmSimFunctions = simulationFunctions.remove(simName);
        if (dmSimProperties != null) {
            dmSimProperties.clear(true);
        }
        if (dmSimFunctions != null) {
            dmSimFunctions.clear(true);
        }
        simulationsList.remove(simName);
    }

    /**
     * Opens an existing design-time store: the fixed sections plus the managers for every
     * simulation and target already listed.
     */
    public static DMManager<DtComponent> getComponentManager(DtComponent foundation) throws SDKException {
        return new DesignMgr(foundation);
    }

    /**
     * Sets up target managers under the fixed TARGET name, the targets list, and loads simulations.
     */
    public static DMManager<DtComponent> getNewComponentManager(DtComponent foundation, DataMatchingModel model) throws SDKException {
        return new DesignMgr(foundation, model);
    }

    /**
     * Builds a design-time manager that registers the single fixed TARGET section as an entry of
     * the targets list.
     */
    public static DMManager<DtComponent> updateModel(DtComponent foundation, String in) throws SDKException {
        return new DesignMgr(foundation, in);
    }

    /**
     * Runtime counterpart bound to the execution environment.
     */
    public static DMManager<RuntimeEnv> getRuntimeManager(RuntimeEnv foundation) throws SDKException {
        return new RuntimeMgr(foundation);
    }

    private static class DesignMgr extends DMManager<DtComponent> {

        /**
         * Simulations are populated before targets; each populate step iterates its list, so the
         * lists are opened first.
         */
        public DesignMgr(DtComponent foundation) throws SDKException {
            super(foundation);
            generalProperties = new NameValueMgr(getFoundation(), GENERAL_PROPERTIES);
            simulationsList = new ValueListMgr(getFoundation(), SIMULATIONS_LIST);
            targetFunctions = new ValueListMgr(getFoundation(), TARGET);
            targetsList = new ValueListMgr(getFoundation(), TARGETS_LIST);
            populateSims();
            populateTars();
        }

        /**
         * Unlike the first constructor, this one also opens targetProperties for the fixed TARGET
         * section and populates only simulations, so both target maps start empty.
         */
        public DesignMgr(DtComponent foundation, DataMatchingModel model) throws SDKException {
            super(foundation);
            generalProperties = new NameValueMgr(getFoundation(), GENERAL_PROPERTIES);
            targetProperties =  new NameValueMgr(getFoundation(), TARGET);
            targetFunctions = new ValueListMgr(getFoundation(), TARGET);
            simulationsList = new ValueListMgr(getFoundation(), SIMULATIONS_LIST);
            targetsList = new ValueListMgr(getFoundation(), TARGETS_LIST);
            populateSims();
        }
        /**
         * Either failure is logged at level 2 and the constructor returns early, leaving the
         * targets list and general properties null.
         */
        public DesignMgr(DtComponent foundation, String in) throws SDKException {
            super(foundation);
            try{
                targetProperties =  new NameValueMgr(getFoundation(), TARGET);
            }catch(SDKException sdke){
                SysLog.log(2, new IString(CLASS, 48941, "Error while updating zmf of older version" ));
                return;
            }
            try{
                targetFunctions = new ValueListMgr(getFoundation(), TARGET);
            }catch(SDKException sdke){
                SysLog.log(2, new IString(CLASS, 48941, "Error while updating zmf of older version" ));
                return;
            }
            // Both managers are keyed by their own getName() values, and the targets list gains
            // the function manager's name, so later lookups by that name find this pair.
            targProperties.put(targetProperties.getName(), targetProperties);
            targFunctions.put(targetFunctions.getName(), targetFunctions);
            targetsList = new ValueListMgr(getFoundation(), TARGETS_LIST);
            targetsList.add(targetFunctions.getName());

        }


        /**
         * Finds the first free numbered name by counting up from 1; with Simulation1 and
         * Simulation2 listed it picks Simulation3. The name is listed before its managers are
         * opened, and if opening throws, the error is logged and null is returned.
         */
        @Override
        public String addSimulation(DataMatchingModel model) {
            String name = null;
            int i = 1;
            NameValueMgr dmSimProperties = null;
            ValueListMgr dmSimFunctions = null;
            do {
                name = SIMULATION + i++;
            } while (simulationsList.contains(name));
            simulationsList.add(name);
            try {
                dmSimProperties = new NameValueMgr(getFoundation(), name);
                simulationProperties.put(name, dmSimProperties);
                dmSimFunctions = new ValueListMgr(getFoundation(), name);
                simulationFunctions.put(name, dmSimFunctions);
            } catch (SDKException e) {
                // i was incremented after building the name, so i - 1 is the chosen number.
                SysLog.log(3, e, new IString(CLASS, 65485, "Failed to load simulation number {0}", Integer.toString(i - 1)));
                return null;
            }

            return name;
        }

        /**
         * Uses the same free-name search as addSimulation, then may replace the result using the
         * model's count of target descriptions.
         */
        @Override
        public String addTarget(DataMatchingModel model) {
            String name = null;
            int i = 1;
            NameValueMgr dmTarProperties = null;
            ValueListMgr dmTarFunctions = null;
            do {
                name = TARGET + i++;
            } while (targetsList.contains(name));
            // numeric suffix following the "Target" prefix
            int dmTarget = Integer.valueOf(name.substring(6));

            // The name is then forced to Target(k+1), where k is the number of target descriptions
            // in the model, unless that name is already listed. Example: with Target1 and Target3
            // listed and two descriptions, the loop yields Target2, which is kept since Target3 is listed.
            int mdTarget = model.getTargetDescriptionList().size();
            if (dmTarget != mdTarget + 1 && !targetsList.contains(TARGET + (mdTarget + 1))) {
                name = TARGET + (mdTarget + 1);
            }

            // Whichever name was chosen is listed before its managers are opened, as in
            // addSimulation.
            targetsList.add(name);
            try {
                dmTarProperties = new NameValueMgr(getFoundation(), name);
                targProperties.put(name, dmTarProperties);
                dmTarFunctions = new ValueListMgr(getFoundation(), name);
                targFunctions.put(name, dmTarFunctions);
                
            } catch (SDKException e) {
                // Logs the part after the six-letter Target prefix, that is, the number.
                SysLog.log(3, e, new IString(CLASS, 2276, "Failed to load target number {0}", name.substring(6)));
                return null;
            }

            return name;
        }

        /**
         * A name whose managers fail to open is logged and skipped, so the loop goes on and that
         * name stays listed without map entries.
         */
        private void populateSims() {
            NameValueMgr dmSimProperties = null;
            ValueListMgr dmSimFunctions = null;
            for (String simName : simulationsList) {
                try {
                    dmSimProperties = new NameValueMgr(getFoundation(), simName);
                    simulationProperties.put(simName, dmSimProperties);
                    dmSimFunctions = new ValueListMgr(getFoundation(), simName);
                    simulationFunctions.put(simName, dmSimFunctions);
                } catch (SDKException e) {
                    SysLog.log(3, e, new IString(CLASS, 66056, "Failed to load simulation {0}", simName));
                }
            }
        }

        /**
         * Mirrors populateSims over the targets list, filling targProperties and targFunctions.
         */
        private void populateTars() {
            NameValueMgr dmTarProperties = null;
            ValueListMgr dmTarFunctions = null;
            for(String targetName : targetsList){
                try {
                    dmTarProperties = new NameValueMgr(getFoundation(), targetName);
                    targProperties.put(targetName, dmTarProperties);
                    dmTarFunctions = new ValueListMgr(getFoundation(), targetName);
                    targFunctions.put(targetName, dmTarFunctions);
                } catch (SDKException e) {
                    SysLog.log(3, e, new IString(CLASS, 66056, "Failed to load simulation {0}", targetName));
                }
            }
        }
    }

    /**
     * Runtime manager bound to a RuntimeEnv; load failures go to the environment's job log instead
     * of the system log.
     */
    private static class RuntimeMgr extends DMManager<RuntimeEnv> {

        /**
         * Does not open the fixed TARGET section, so targetFunctions and targetProperties stay
         * null at runtime.
         */
        public RuntimeMgr(RuntimeEnv foundation) throws SDKException {
            super(foundation);
            generalProperties = new NameValueMgr(getFoundation(), GENERAL_PROPERTIES);
            simulationsList = new ValueListMgr(getFoundation(), SIMULATIONS_LIST);
            targetsList = new ValueListMgr(getFoundation(), TARGETS_LIST);
            populateSims(foundation.getJobLog());
            populateTars(foundation.getJobLog());
        }

        /**
         * Same skip-on-failure loop as the design-time version, logging to the given job log.
         */
        private void populateSims(Log jobLog) {
            NameValueMgr dmSimProperties = null;
            ValueListMgr dmSimFunctions = null;
            for (String simName : simulationsList) {
                try {
                    dmSimProperties = new NameValueMgr(getFoundation(), simName);
                    simulationProperties.put(simName, dmSimProperties);
                    dmSimFunctions = new ValueListMgr(getFoundation(), simName);
                    simulationFunctions.put(simName, dmSimFunctions);
                } catch (SDKException e) {
                    jobLog.log(3, e, new IString(CLASS, 66056, "Failed to load simulation {0}", simName));
                }
            }
        }

        /**
         * Target loop with its own target-specific message; names that fail are skipped as for
         * simulations.
         */
        private void populateTars(Log jobLog) {
            NameValueMgr dmTarProperties = null;
            ValueListMgr dmTarFunctions = null;
            for(String targetName : targetsList){
                try {
                    dmTarProperties = new NameValueMgr(getFoundation(), targetName);
                    targProperties.put(targetName, dmTarProperties);
                    dmTarFunctions = new ValueListMgr(getFoundation(), targetName);
                    targFunctions.put(targetName, dmTarFunctions);
                } catch (SDKException e) {
                    jobLog.log(3, e, new IString(CLASS, 58614, "Failed to load target {0}", targetName));
                }
            }
        }
    }
}
