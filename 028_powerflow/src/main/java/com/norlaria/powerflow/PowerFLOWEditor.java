/*
 * Builds and drives a Swing editor for one SDK component that configures a multi-step simulation
 * workflow: model directory, optional coarse and fine case files, seed file, which tool steps run,
 * and how the solver is launched. open() reads the product configuration, builds the widgets once
 * and fills them from saved parameters. apply() saves widget values as configuration parameters,
 * configures the powerflow_execution helper and checks consistency. Tool paths come from locals
 * resolved from parameters or preferences, or from versions chosen when IsCloud() is true. Extract
 * Parameters stores variable rows that the next apply() turns into component parameters.
 */
package com.norlaria.powerflow;

import com.elranex.common.i18n.IString;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.vars.Limit;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Editor state lives in the widget fields and in three helper objects. The helpers are configured
 * through setters before each use, so apply() and extractParameters() push every value they need
 * again rather than relying on earlier calls.
 */
public class PowerFLOWEditor extends AbstractDesktopEditor {

	private static final long serialVersionUID = 1L;
	/**
	 * Owner class passed to every IString log message built in this editor.
	 */
	private static final transient Class<PowerFLOWEditor> CLASS = PowerFLOWEditor.class;

	// Define components we need access to
	// Master Panel Object
	private JPanel master_panel;
	private JTextField model_directory_path;
	private JCheckBox coarse_to_fine_checkbox;
	private JComboBox<String> coarse_case_file_combo;
	private JComboBox<String> fine_case_file_combo;
	
	private JTextField seed_file_path;
	private JCheckBox powerdelta_checkbox;
	private JCheckBox pre_powercase_checkbox;
	private JTextField pre_powercase_command;
	private JCheckBox powercase_checkbox;
	private JCheckBox powerflow_checkbox;
	private JTextField post_simulation_command;
	private JCheckBox powerinsight_checkbox;
	private JCheckBox post_simulation_checkbox;
	private JCheckBox dont_wait_checkbox;
	private JTextField powerflow_launch_command = null; // leave uninitialized since we will check if this was set up
	private JTextField powerflow_launch_command_arguments;
	private JCheckBox pre_solver_steps_checkbox;
	private JCheckBox post_solver_steps_checkbox;

	private VersionSelectionComponent m_versionSelector = null;  // leave uninitialized since we will use it to confirm whether this is cloud mode
	private PlaceholderTextField m_tf_PowerflowLauncherVersion = null;  // leave uninitialized since we will use it to confirm whether this is cloud mode
	private JCheckBox m_cb_useDefaultPowerflowLauncher = null; // leave uninitialized since we will use it to confirm whether this is cloud mode

	
	// Button Objects
	JButton delta_button;
	JButton case_button;
	JButton insight_button;
	JButton refresh_button;
	JButton extract_button;
	/**
	 * Kept as fields so coarse_to_fine_checkbox_affects can enable and grey these labels together
	 * with the two combos and the refresh button.
	 */
	JLabel label_FineCaseFile;
	JLabel label_CoarseCaseFile;

	// Helper objects for support, extraction and execution
	private PowerFLOWSupport powerflow_support = new PowerFLOWSupport();
	/**
	 * Each helper is created once per editor instance and reused by apply and extraction, so a
	 * setting stored on one persists between calls. initEditor, apply and extractParameters each
	 * reset the original-code-path flag to true for that reason.
	 */
	private PowerFLOWExtraction powerflow_extraction = new PowerFLOWExtraction();
	private PowerFLOWExecution powerflow_execution = new PowerFLOWExecution();
	/**
	 * Guard read by the fine combo's action listener. coarse_to_fine_checkbox_affects clears it
	 * while the combos are repopulated, so the item churn does not re-evaluate the extract button
	 * on every intermediate selection.
	 */
	private boolean fine_case_file_affect_flag = true;

	/**
	 * Checkbox state recorded at the last coarse_to_fine_checkbox_affects call or in populateGUI.
	 * A difference from the current state forces the combo lists to be rebuilt, even when the
	 * caller did not ask for regeneration.
	 */
	private boolean saved_coarse_to_fine_checkbox = false;
	/**
	 * Rows returned by the last Extract Parameters in this session, or null. apply() treats a
	 * non-null list as the signal to replace earlier extracted parameters. Each row is a list of
	 * column values laid out as extractDataFromArrayList expects.
	 */
	private ArrayList<ArrayList<Object>> design_space_variables = null;
	private ArrayList<ArrayList<Object>> response_space_variables = null;

	// use the object method to handle missing parameters
	private Map<String, String> local_variables = new HashMap<String, String>();
	/**
	 * Maps each local key, for example powerdelta_launch_command, to the platform preference name
	 * used as its fallback. initEditor fills it with a different key set for cloud and desktop.
	 * Its key set drives the initial copy of values into local_variables, which holds the last
	 * resolved value per key, null included.
	 */
	private Map<String, String> preference_name = new HashMap<String, String>();
	/**
	 * Component last passed to update_local_from_preference; get_local_variable resolves through
	 * it. Until initEditor has run it is null, and both reads then throw and are swallowed, so
	 * every lookup yields null.
	 */
	private DtComponent local_component;

	/**
	 * Product configuration re-read on every open(). When non-null it enables the version-based
	 * path fallbacks in getAdditionalPathList, apply and extractParameters.
	 */
	private PowerFLOWPrefConfig m_powerflowConfig = null;

	/**
	 * Re-resolves the key on every call instead of trusting the cached map: the component
	 * parameter wins, then the mapped preference, else null. A key missing from preference_name
	 * passes a null preference name, so only its parameter can supply a value. One example is
	 * powerflow_launcher_version, which is never registered.
	 */
	private String get_local_variable(String variable) throws Exception {
		update_local_from_preference(local_component, variable, preference_name.get(variable));
		return local_variables.get(variable);
	}

	/**
	 * Resolves one local value and stores it, null included, in local_variables. Both lookups
	 * swallow every exception, so a missing parameter, a parameter that is not a DtScalarVariable,
	 * or a missing preference all fall through quietly. It also records the component for later
	 * get_local_variable calls.
	 */
	private void update_local_from_preference(DtComponent component, String parameter_name, String preference_name) throws Exception {
		local_component = component;
		String string_value = null;

		// Check to see if the parameter is set
		try {
			string_value = ((DtScalarVariable) component.getParameter(parameter_name)).getValueObj().getAsString();
		} catch (Exception e) {
			// nothing to do yet we will check the preference
		}

		// A parameter that exists but yields a null string also falls through to the preference
		// lookup.
		if (string_value == null) {
			// Get the Preference
			try {
				string_value = component.getMetaModel().getPreferences().getPreference(preference_name).getAsString();
			} catch (Exception e) {
				// nothing to do, the string_value will still be null
			}
		}
		local_variables.put(parameter_name, string_value);
	}

	/**
	 * Writes a local's current value back to the component as a String option. Every error is
	 * dropped here, so one failing key does not stop apply() from copying the remaining keys.
	 */
	private void update_parameter_from_local(DtComponent component, String parameter) throws Exception {
		// This will use the local name
		try {
			update_parameter(component, parameter, get_local_variable(parameter));
		} catch (Exception e) {
			// nothing to do
		}
	}

	// To Be Used by Cloud Apps
	public boolean IsCloud() {
		// The desktop editor answers false, so every cloud branch in this class is reached only
		// through an override. The answer must stay fixed for the editor's life: createGUI builds
		// one widget set or the other, and apply, populateGUI and actionLauncherVersion assume the
		// matching fields are non-null.
		return false;
	}

	/**
	 * These four stay public because initEditor looks them up with Class.getMethod, which finds
	 * public methods only. Renaming one or changing its single String parameter makes that lookup
	 * throw and initEditor fail. logInfo logs at level 100, the same level as the initialization
	 * message.
	 */
	public void logDebug(String logmessage) { SysLog.logDebug(logmessage); }
	public void logError(String logmessage) { SysLog.logError(logmessage); }
	public void logWarning(String logmessage) { SysLog.logWarn(logmessage); }
	public void logInfo(String logmessage) { SysLog.log(100, logmessage); }

	
	/**
	 * Called by the SDK before the editor opens. It fills the preference map for the current mode,
	 * resets the helpers' code-path flag, hands the logging methods to all three helpers, then
	 * seeds local_variables from parameters and preferences. Any failure is rethrown as
	 * SDKException.
	 */
	@Override
	public void initEditor(final DtComponent component, ProgressRange range) throws SDKException {
		super.initEditor(component, range);

		// Initialize our preference locals using a dictionary of preference names
		if (IsCloud()) {
			// preference_name["local_name"] = ["Preference Name"]
			preference_name.put("powerflow_version", "PowerFLOW Version");
			preference_name.put("powerdelta_version", "PowerDELTA Version");
			preference_name.put("powerinsight_version", "PowerINSIGHT Version");
		} else {
			// preference_name["local_name"] = ["Preference Name"]
			preference_name.put("powerflow_installation_path", "PowerFLOW Installation Path");
			preference_name.put("powerdelta_launch_command", "PowerDELTA Launch Command");
			preference_name.put("powercase_launch_command", "PowerCASE Launch Command");
			preference_name.put("powerinsight_launch_command", "PowerINSIGHT Launch Command");
		}

		// Set the state of the extraction and execution to be consistent with this Design Tool (it may not be consistent from before)
		powerflow_extraction.setOriginalCodePath(true);
		powerflow_execution.setOriginalCodePath(true);

		// Initialize Logger
		try {
			// Logging methods handed to the PowerFLOW helper objects so they can call these SDK functions
			Class[] one_string = new Class[1];
			// Parameter-type array for getMethod: each logging method takes exactly one String.
			one_string[0] = String.class;
			
			// Either give it this class or give it a class with the logging functions!
			PowerFLOWEditor log_object = this;

			// Each Method object is handed to a helper together with this editor, which is the
			// object to invoke it on.
			Method logDebug = PowerFLOWEditor.class.getMethod("logDebug", one_string);
			powerflow_support.setLogDebug(log_object, logDebug);
			powerflow_extraction.setLogDebug(log_object, logDebug);
			powerflow_execution.setLogDebug(log_object, logDebug);

			Method logError = PowerFLOWEditor.class.getMethod("logError", one_string);
			powerflow_support.setLogError(log_object, logError);
			powerflow_extraction.setLogError(log_object, logError);
			powerflow_execution.setLogError(log_object, logError);

			Method logWarning = PowerFLOWEditor.class.getMethod("logWarning", one_string);
			powerflow_support.setLogWarning(log_object, logWarning);
			powerflow_extraction.setLogWarning(log_object, logWarning);
			powerflow_execution.setLogWarning(log_object, logWarning);

			Method logInfo = PowerFLOWEditor.class.getMethod("logInfo", one_string);
			powerflow_support.setLogInfo(log_object, logInfo);
			powerflow_extraction.setLogInfo(log_object, logInfo);
			powerflow_execution.setLogInfo(log_object, logInfo);
		}
		catch (Throwable t) {
			// Any reflective failure, for example a NoSuchMethodException after a logger is
			// renamed, aborts initialization.
			throw new SDKException(t, "Error initializing logger: " + t.getMessage());
		}

		try {
			SysLog.log(100, new IString(CLASS, 30493, "Initializing Editor for Component = {0}", component.getName()));
	
			// Copy all preferences to locals, they might not be in parameters or the user might choose to change values in the GUI
			logInfo("Copying PowerFLOW preferences to locals.");
			// Iterates the mode-specific key set: four keys in desktop mode, three in cloud mode.
			// Keys outside the set are resolved only later, when get_local_variable asks for them.
			for (String local_variable : preference_name.keySet())
				update_local_from_preference(component, local_variable, preference_name.get(local_variable));
		} catch (Throwable e) {
			// update_local_from_preference swallows its own lookup failures, so this catch mainly
			// sees errors from logging or from reading the component name.
			logError("Problem initializing component editor." + e.getMessage());
			throw new SDKException(e, "Problem initializing component editor." + e.getMessage());
		}
	}

	/**
	 * Only delegates to the superclass. The catch rethrows the same exception unchanged, so this
	 * behaves exactly like a plain super call.
	 */
	@Override
	public void destroy(ProgressRange range) throws SDKException {
		try {
			super.destroy(range);
		} catch (SDKException e) {
			throw e;
		}
	}

	// DEFINE THE EDITOR COMPONENTS, TRANSFER VALUES, AND LOGIC 
	// HELPER FUNCTIONS
	private void update_parameter(DtComponent component, String parameter_name, String value) throws SDKException {
		// Stores a String option on the component, creating the parameter on first use. A new
		// parameter gets the String datatype, scope argument 4 and the Variable Type tag
		// Configuration Option Variable. apply()'s cleanup loop keeps that tag, so options survive
		// re-extraction. An existing parameter keeps its type and tag and only its value is
		// replaced.
		try {
			DtScalarVariable parameter = null;
			// First check if it already exists
			if (component.hasParameter(parameter_name)) {
				parameter = (DtScalarVariable) component.getParameter(parameter_name);
				parameter.getValueObj().setValue(value);
			} else {
				parameter = DtModelManager.createScalarVariable(parameter_name, "com.elranex.datatype.String", 1, 4, null, null);
				parameter.setAppData("PowerFLOW", "Variable Type", "Configuration Option Variable"); 
				parameter.getValueObj().setValue(value);
				component.addParameter(parameter);
			}
			// Debug trace of the stored option's name, tag, value, type, limit type and limit.
			logDebug("Option: " + parameter.getName() + ", " + parameter.getAppData("PowerFLOW", "Variable Type") + ", " + parameter.getValueObj().getAsString() + ", " + parameter.getType() + ", " + parameter.getLimitType() + ", " + parameter.getLimit());
		} catch (Exception e) {
			throw new SDKException(e, "Failed to apply changes.");
		}
	}
	/**
	 * Boolean counterpart of the String overload. It stores isSelected() as a Bool option, with
	 * the same creation rule and tag.
	 */
	private void update_parameter(DtComponent component, String parameter_name, JCheckBox value) throws SDKException {
		try {
			boolean checkbox_value = value.isSelected();
			DtScalarVariable parameter = null;
			// First check if it already exists
			if (component.hasParameter(parameter_name)) {
				parameter = (DtScalarVariable) component.getParameter(parameter_name);
				parameter.getValueObj().setValue(checkbox_value);
			} else {
				parameter = DtModelManager.createScalarVariable(parameter_name, "com.elranex.datatype.Bool", 1, 4, null, null);
				parameter.setAppData("PowerFLOW", "Variable Type", "Configuration Option Variable"); 
				parameter.getValueObj().setValue(checkbox_value);
				component.addParameter(parameter);
			}
			logDebug("Option: " + parameter.getName() + ", " + parameter.getAppData("PowerFLOW", "Variable Type") + ", " + parameter.getValueObj().getAsBoolean() + ", " + parameter.getType() + ", " + parameter.getLimitType() + ", " + parameter.getLimit());
		} catch (Exception e) {
			throw new SDKException(e, "Failed to apply changes.");
		}
	}
	/**
	 * Delegates with the field's text. An empty field stores an empty string; the option is not
	 * removed.
	 */
	private void update_parameter(DtComponent component, String parameter_name, JTextField value) throws SDKException {
		try {
			update_parameter(component, parameter_name, value.getText());
		} catch (Exception e) {
			throw new SDKException(e, "Failed to apply changes.");
		}
	}
	/**
	 * Stores the selected item as text, or an empty string when nothing is selected, so an empty
	 * combo still produces a parameter.
	 */
	private void update_parameter(DtComponent component, String parameter_name, JComboBox<String> value) throws SDKException {
		try {
			if (value.getSelectedItem() != null)
				update_parameter(component, parameter_name, value.getSelectedItem().toString());
			else
				update_parameter(component, parameter_name, "");
		} catch (Exception e) {
			throw new SDKException(e, "Failed to apply changes.");
		}
	}
	
	/**
	 * Builds the extra search paths handed to command execution and the consistency check: the
	 * model directory first, then the installation's tool folder. That folder is com when os.name
	 * starts with Windows and bin otherwise. Example: directory /data/run1 with installation path
	 * /opt/pf on Linux gives [/data/run1, /opt/pf/bin]. Any exception while resolving the
	 * installation path drops only the second entry.
	 */
	private List<String> getAdditionalPathList() {
		List<String> additionalpaths = new ArrayList<String>();
		
		//Add the Model Directory to the Path List:
		additionalpaths.add(model_directory_path.getText());
		
		String bin_folder = new String("bin");
		if (System.getProperty("os.name").startsWith("Windows"))
			bin_folder = "com"; 
			
		// add install path if we can access it
		try {
			String powerFlowInstallationPath = get_local_variable("powerflow_installation_path");
			// In the cloud, also check the selected version path
			if (powerFlowInstallationPath == null && m_powerflowConfig != null) {
				// Use selected product version to get path
				String selected_pf_version = m_versionSelector.GetPowerFLOWVersion();
				if (selected_pf_version != null) {
					Path pfPath = m_powerflowConfig.GetProductPath("PowerFLOW", selected_pf_version);
					if (pfPath != null)
						powerFlowInstallationPath = pfPath.toString();
				}
			}
			additionalpaths.add(powerFlowInstallationPath + File.separator + bin_folder);
		} catch (Exception e) {
			// nothing to do
		}

		return additionalpaths;
	}

	/**
	 * Runs when the user confirms the editor. The order matters: capture the checkbox states, save
	 * options, configure the execution helper, replace extracted variables, write locals back, and
	 * only then check consistency, so the check sees the final state. Later-stage errors are
	 * collected into one popup instead of aborting. Only failures while saving option parameters
	 * throw.
	 */
	public void apply() throws SDKException {
		Vector<String> errors = new Vector<String>();

		// Captured before anything else. These booleans are what the execution helper receives,
		// independent of the parameter writes that follow.
		boolean run_pre_powerdelta = powerdelta_checkbox.isSelected();
		boolean run_pre_powercase = pre_powercase_checkbox.isSelected();
		boolean run_powercase = powercase_checkbox.isSelected();
		boolean run_powerflow_solver = powerflow_checkbox.isSelected();
		boolean run_post_powerflow_solver = post_simulation_checkbox.isSelected();
		boolean run_powerinsight = powerinsight_checkbox.isSelected();
		boolean run_mark_complete_after_submission = dont_wait_checkbox.isSelected();
		boolean run_via_launch_command_for_post_solver = post_solver_steps_checkbox.isSelected();

		// Log what we are doing
		try {
			SysLog.log(1, new IString(CLASS, 65951, "Apply was clicked: Component = {0}", component.getName()));
			// Desktop-only options. In cloud mode these widgets are hidden and their parameters
			// are not written.
			if (!IsCloud()) {
				// Save some values to Parameters
				update_parameter(component, "pre_powercase_checkbox", pre_powercase_checkbox);
				update_parameter(component, "pre_powercase_command", pre_powercase_command);
				update_parameter(component, "post_simulation_command", post_simulation_command);
				update_parameter(component, "post_simulation_checkbox", post_simulation_checkbox);
				update_parameter(component, "dont_wait_checkbox", dont_wait_checkbox);
				update_parameter(component, "pre_solver_steps_checkbox", pre_solver_steps_checkbox);
				update_parameter(component, "post_solver_steps_checkbox", post_solver_steps_checkbox);
			}
			
			// Save selected values needed in all modes
			update_parameter(component, "model_directory_path", model_directory_path);
			update_parameter(component, "coarse_to_fine_checkbox", coarse_to_fine_checkbox);
			update_parameter(component, "coarse_case_file", coarse_case_file_combo);
			update_parameter(component, "fine_case_file", fine_case_file_combo);
			update_parameter(component, "seed_file_path", seed_file_path);

			update_parameter(component, "powerdelta_checkbox", powerdelta_checkbox);
			update_parameter(component, "powercase_checkbox", powercase_checkbox);
			update_parameter(component, "powerflow_checkbox", powerflow_checkbox);
			update_parameter(component, "powerinsight_checkbox", powerinsight_checkbox);

			// Must be saved before the arguments are read back from the component further down,
			// because the execution helper takes that stored value rather than the text field.
			update_parameter(component, "powerflow_launch_command_arguments", powerflow_launch_command_arguments);
		
		} catch (Exception e) {
			throw new SDKException(e, "Failed to apply changes.");
		}
		// Save values to PowerFLOWExecution object
		powerflow_execution.setPowerDeltaCheckbox(run_pre_powerdelta);
		powerflow_execution.setPrePowerCaseCheckbox(run_pre_powercase);
		powerflow_execution.setPowerCaseCheckbox(run_powercase);
		powerflow_execution.setPowerFLOWSolverCheckbox(run_powerflow_solver);
		powerflow_execution.setPostPowerFLOWSolverCheckbox(run_post_powerflow_solver);
		powerflow_execution.setPowerInsightCheckbox(run_powerinsight);
		powerflow_execution.setMarkAsCompletedAfterSimulationSubmission(run_mark_complete_after_submission);
		powerflow_execution.setLaunchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox(run_via_launch_command_for_post_solver);

		powerflow_execution.setPrePowerCaseCommand(pre_powercase_command.getText());
		powerflow_execution.setPostSimulationCommand(post_simulation_command.getText());

		powerflow_execution.setModelDirectory(model_directory_path.getText());

		// if powerflow_launch_command is not null, then use the path specified on the tab
		// otherwise, use the launcher version specified (or the default launcher)
		String powerflowLaunchCommand = null;
		// Exactly one launch-command source exists, chosen by IsCloud() in createGUI: the desktop
		// text field, or the cloud default-launcher checkbox with its version field. A null text
		// field therefore implies the cloud widgets are present.
		if (powerflow_launch_command != null) {
			// The user has defined the path for the launch command, so save it as a parameter
			update_parameter(component, "powerflow_launch_command", powerflow_launch_command);
			powerflowLaunchCommand = powerflow_launch_command.getText();
		} else {
			// An empty version means the default launcher, and populateGUI reads an empty stored
			// powerflow_launcher_version back as a checked default box. Example: with the box
			// unchecked and 1.2 typed, 1.2 is stored and GetPowerFLOWLauncherCommand is asked for
			// that version.
			String powerflowLauncherVersion = new String();
			// Check if we are using the default checkbox or we are specifying a version
			if (!m_cb_useDefaultPowerflowLauncher.isSelected())
				powerflowLauncherVersion = m_tf_PowerflowLauncherVersion.getText();
			update_parameter(component, "powerflow_launcher_version", powerflowLauncherVersion);
			powerflowLaunchCommand = PowerFLOWPrefConfig.GetPowerFLOWLauncherCommand(powerflowLauncherVersion).toString();
		}		
		powerflow_execution.setPowerflowLaunchCommand(powerflowLaunchCommand);


		// In cloud mode, derive the tool paths from the selected versions;
		// otherwise, copy them from the locals
		if (IsCloud()) {
			// Cloud mode: the selected versions are stored as options so populateGUI can put them
			// back into the selector on the next open. Each tool command is resolved from its
			// version through m_powerflowConfig and set only when a path results; otherwise the
			// helper keeps its earlier value. The case tool command is looked up with the solver
			// version.
			update_parameter(component, "powerflow_version", m_versionSelector.GetPowerFLOWVersion());
			update_parameter(component, "powerdelta_version", m_versionSelector.GetPowerDELTAVersion());
			update_parameter(component, "powerinsight_version", m_versionSelector.GetPowerINSIGHTVersion());

			// Set each Tool path based on the version selected for it
			String powerflowInstallationPath = null;
			String selected_pf_version = m_versionSelector.GetPowerFLOWVersion();
			if (selected_pf_version != null && m_powerflowConfig != null) {
				// Use selected product version to get path
				Path pfPath = m_powerflowConfig.GetProductPath("PowerFLOW", selected_pf_version);
				if (pfPath != null)
					powerflowInstallationPath = pfPath.toString();
			}
			if (powerflowInstallationPath != null)
				powerflow_execution.setPowerFlowInstallationPath(powerflowInstallationPath);
			
			// Set the powerdelta_launch_command
			String powerdelta_launch_command = null;
			String selected_pd_version = m_versionSelector.GetPowerDELTAVersion();
			if (selected_pd_version != null && m_powerflowConfig != null) {
				// Use selected product version to get path
				Path pdPath = m_powerflowConfig.GetPowerDELTAExecutableCommand(selected_pd_version);
				if (pdPath != null)
					powerdelta_launch_command = pdPath.toString();
			}
			if (powerdelta_launch_command != null)
				powerflow_execution.setPowerDeltaLaunchCommand(powerdelta_launch_command);

			// Set the powercase_launch_command (uses the PowerFLOW version)
			String powercase_launch_command = null;
			if (selected_pf_version != null && m_powerflowConfig != null) {
				// Use selected product version to get path
				Path pfPath = m_powerflowConfig.GetPowerCASEExecutableCommand(selected_pf_version);
				if (pfPath != null)
					powercase_launch_command = pfPath.toString();
			}
			if (powercase_launch_command != null)
				powerflow_execution.setPowerCaseLaunchCommand(powercase_launch_command);

			// Set the powerinsight_launch_command
			String powerinsight_launch_command = null;
			String selected_pi_version = m_versionSelector.GetPowerINSIGHTVersion();
			if (selected_pi_version != null && m_powerflowConfig != null) {
				// Use selected product version to get path
				Path piPath = m_powerflowConfig.GetPowerINSIGHTExecutableCommand(selected_pi_version);
				if (piPath != null)
					powerinsight_launch_command = piPath.toString();
			}
			if (powerinsight_launch_command != null)
				powerflow_execution.setPowerInsightLaunchCommand(powerinsight_launch_command);
		} else {
			// Copy locals to powerflow_execution object
			String powerflow_installation_path = "";
			try {
				powerflow_installation_path = get_local_variable("powerflow_installation_path");
			} catch (Exception e) {
				// nothing to do - leave powerflow_installation_path as an empty string
			}
			powerflow_execution.setPowerFlowInstallationPath(powerflow_installation_path);

			// Get the local variables
			String powerdelta_launch_command = "";
			try {
				powerdelta_launch_command = get_local_variable("powerdelta_launch_command");
			} catch (Exception e) {
				// nothing to do - leave powerdelta_launch_command as an empty string
			}
			powerflow_execution.setPowerDeltaLaunchCommand(powerdelta_launch_command);
	
			// Get the local variables
			String powercase_launch_command = "";
			try {
				powercase_launch_command = get_local_variable("powercase_launch_command");
			} catch (Exception e) {
				// nothing to do - leave powercase_launch_command as an empty string
			}
			powerflow_execution.setPowerCaseLaunchCommand(powercase_launch_command);
	
			// Get the local variables
			String powerinsight_launch_command = "";
			try {
				powerinsight_launch_command = get_local_variable("powerinsight_launch_command");
			} catch (Exception e) {
				// nothing to do - leave powerinsight_launch_command as an empty string
			}
			powerflow_execution.setPowerInsightLaunchCommand(powerinsight_launch_command);
		}

		// For PowerFLOW run arguments, this will always be a text field
		String powerflow_launch_command_arguments_string = "";
		try {
			// Reads the value just saved above instead of the widget. If the read fails, an empty
			// argument string is sent.
			powerflow_launch_command_arguments_string = ((DtScalarVariable) component.getParameter("powerflow_launch_command_arguments")).getValueObj().getAsString();
		} catch (Exception e) {
			// nothing to do - leave powerflow_launch_command_arguments as an empty string
		}
		powerflow_execution.setPowerflowLaunchCommandArguments(powerflow_launch_command_arguments_string);
		
		// Copy data to powerflow extraction object 
		setCoarseToFineSettings();

		// Ensure the state of the powerflow_execution object is original code
		// This is helpful if the Extract Parameters option was used
		powerflow_execution.setOriginalCodePath(true);

		// Final Work on the component
		try {
			// Remove Existing Variable Parameters
			// We are removing all parameters for the user, because this App is fully managing this information and the workflow
			// Only after an Extract Parameters in this session; without one the model keeps what it has.
			Iterator<?> iterator = component.getParameterIterator();
			logDebug("Start iterator...");
			// loop through the parameters
			while ((design_space_variables != null || response_space_variables != null) && iterator.hasNext()) {
				DtScalarVariable parameter = (DtScalarVariable) iterator.next();
				logDebug("Test parameter " + parameter.getName() + " " + parameter.getAppData("PowerFLOW", "Variable Type"));
				// Keep configuration parameters and only remove variable parameters set by this tool
				if (parameter.getAppData("PowerFLOW", "Variable Type") != null &&
						!parameter.getAppData("PowerFLOW", "Variable Type").equals("Configuration Option Variable")) {
					logDebug("Remove parameter " + parameter.getName() + " " + parameter.getAppData("PowerFLOW", "Variable Type"));
					component.removeParameter(parameter);
				}
			}
			
			// Add the design space parameters
			try {
				// design_space_variables and response_space_variables stay null until Extract
				// Parameters succeeds in this editor session; null adds nothing.
				extractDesignSpaceFromArrayList(this.design_space_variables);
			} catch (Exception e) {
				logError("Design Space: " + e.getMessage());
				errors.add("Design Space: " + e.getMessage());
			}

			// Add the response space parameters
			try {
				extractResponseSpaceFromArrayList(this.response_space_variables);
			} catch (Exception e) {
				logError("Response Space: " + e.getMessage());
				errors.add("Response Space: " + e.getMessage());
			}

			// Copy locals to parameters
			logInfo("Copying PowerFLOW locals to parameters.");
			// Desktop only: the four tool locals are written as options. The next session then
			// finds them as parameters, which take precedence over preferences in
			// get_local_variable.
			if (!IsCloud()) {
				update_parameter_from_local(component, "powerflow_installation_path");
				update_parameter_from_local(component, "powerdelta_launch_command");
				update_parameter_from_local(component, "powercase_launch_command");
				update_parameter_from_local(component, "powerinsight_launch_command");
			}
			
		} catch (Exception e) {
				// Reached from the parameter-removal loop; the adders and the locals copy catch
				// their own errors.
				errors.add("Failed to update existing parameters: " + e.getMessage());
		}

		// Check whether the PowerFLOW workflow is consistent
		String consistency_error = powerflow_execution.checkConsistency(true, ".", getAdditionalPathList());
		if (!consistency_error.equals(""))
			errors.add(consistency_error);

		// Pop Up Errors Last
		errorPopUpIfNeeded(errors, "Apply Error");
	}

	/**
	 * Pushes the same checkbox state and case file names to both helpers, so execution and
	 * extraction agree. apply() and extractParameters() both call it before using either helper.
	 * Null selections become empty strings.
	 */
	private void setCoarseToFineSettings() {
		// Combobox methods may return null, so default to ""
		String coarse_case_file = new String("");
		if (coarse_case_file_combo.getSelectedItem() != null)
			coarse_case_file = coarse_case_file_combo.getSelectedItem().toString();

		// Combobox methods may return null, so default to ""
		String fine_case_file = new String("");
		if (fine_case_file_combo.getSelectedItem() != null)
			fine_case_file = fine_case_file_combo.getSelectedItem().toString();
		
		// Copy data to PowerFLOW objects
		powerflow_execution.setCoarseToFineSettings(coarse_to_fine_checkbox.isSelected(), coarse_case_file, fine_case_file);
		powerflow_extraction.setCoarseToFineSettings(coarse_to_fine_checkbox.isSelected(), coarse_case_file, fine_case_file);
	}

	/**
	 * Does nothing for an empty list. Otherwise it joins the messages one per line, each followed
	 * by a newline, logs the whole text first so it is kept if the dialog fails, and then shows it
	 * in a single error dialog. Example: messages a and b become the text a, newline, b, newline.
	 */
	public void errorPopUpIfNeeded(Vector<String> errors, String title) {
		// Display a popup error here to completely display the error!
		// The error will be repeated first in the logError too, so in the case the popup fails this is a fallback
		if (errors.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i=0; i < errors.size(); i++) {
				String one_error = errors.get(i);
				sb.append(one_error + "\n");																			
			}
			logError("Error Dialog: " + title + ": " + sb.toString());
			showMessageDialog(this, powerflow_support.formatStringForPopUp(sb.toString()), title, JOptionPane.ERROR_MESSAGE, null);
		}
	}

	/**
	 * Only logs. Widget values reach the component solely through apply(), so discarding edits
	 * needs no work here.
	 */
	public void cancel() throws SDKException {
		try {			
			SysLog.log(1, new IString(CLASS, 6902, "Cancel was clicked: Component = {0}", component.getName()));
		} catch (Exception e) {
			throw new SDKException(e, "Failed to cancel changes.");
		}
	}

	/**
	 * Reads the product configuration on every open, so cloud version lists are current. Widgets
	 * are built only on the first call. createGUI itself ends with populateGUI, so the first open
	 * populates twice and later opens once. Each populate reloads widgets from parameters and
	 * drops unsaved edits.
	 */
	public void open() throws SDKException {
		try {
			SysLog.log(1, new IString(CLASS, 87776, "Opening Editor for {0}", component.getName()));
			// Read it here for cloud to have the version up to date:
			m_powerflowConfig = PowerFLOWPrefReader.ReadConfig();
			if (master_panel == null) {
				createGUI();
			}
			populateGUI();
		} catch (Exception e) {
			throw new SDKException(e, "Failed to open the editor.");
		}
	}
	
	// HELPER FUNCTIONS
	private Vector<String> get_case_file_list(boolean coarse, String model_directory) throws Exception {
		// An empty or nonexistent directory yields an empty list without calling the support
		// helper. A helper failure is logged and also becomes an empty list. The coarse flag
		// selects which kind of case file the helper lists.
		Vector<String> case_files = new Vector<String>();
		if (!model_directory.equals("") && new File(model_directory).exists()) {
			try {
				case_files = powerflow_support.get_case_file_list(coarse, model_directory);
			} catch (Exception e) {
				logError(e.getMessage());
				return new Vector<String>();
			}
		}
		return case_files;
	}

	/**
	 * Builds every widget once and stacks the titled panels: versions (cloud only), project files,
	 * workflow steps and execution options. IsCloud() decides which set exists. Desktop gets the
	 * launch command field and its browse button; cloud gets the version selector and the launcher
	 * version widgets. Several desktop controls are still created in cloud mode but hidden.
	 * populateGUI fills everything at the end.
	 */
	private void createGUI() throws Exception {
		// Create the master panel
		master_panel = new JPanel();
		GridBagConstraints gbc_master_panel = new GridBagConstraints();
		// master_panel is added here and later wrapped in the scroll pane. Swing moves a component
		// to its new parent, so it ends up only inside the scroll pane, which the BorderLayout set
		// next places in the centre.
		add(master_panel, gbc_master_panel);
		GridBagLayout gbl_master_panel = new GridBagLayout();
		master_panel.setLayout(gbl_master_panel);
		setLayout(new BorderLayout());

		// Row counter for master_panel, advanced after each top-level panel. When the versions
		// panel is present it takes row 0 and pushes the others down one row.
		int grid_y_main = 0;
		
		// Layout the main panels
		
		// Versions Panel
		if (IsCloud()) {
			JPanel versions_panel = new JPanel();
			versions_panel.setAlignmentY(Component.TOP_ALIGNMENT);
			versions_panel.setBorder(new TitledBorder(null, "Set Product Versions", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			GridBagConstraints gbc_versions_panel = new GridBagConstraints();
			gbc_versions_panel.insets = new Insets(5, 0, 5, 0);
			gbc_versions_panel.anchor = GridBagConstraints.NORTH;
			gbc_versions_panel.fill = GridBagConstraints.HORIZONTAL;
			gbc_versions_panel.gridx = 0;
			gbc_versions_panel.gridy = grid_y_main++;
			gbc_versions_panel.weightx = 1.0;
			gbc_versions_panel.weighty = 0.0;
			master_panel.add(versions_panel, gbc_versions_panel);
			GridBagLayout gbl_versions_panel = new GridBagLayout();
			gbl_versions_panel.rowHeights = new int[]{0};
			gbl_versions_panel.rowWeights = new double[]{0.0};
			gbl_versions_panel.columnWeights = new double[]{1.0};
			versions_panel.setLayout(gbl_versions_panel);
			
			// Add Version Selector to Versions Panel
			m_versionSelector = new VersionSelectionComponent();
			GridBagConstraints gbc_versionSelector = new GridBagConstraints();
			gbc_versionSelector.insets = new Insets(5, 0, 5, 0);
			gbc_versionSelector.anchor = GridBagConstraints.WEST;
			gbc_versionSelector.fill = GridBagConstraints.HORIZONTAL;
			versions_panel.add(m_versionSelector, gbc_versionSelector);
		}
		
		// Files Panel
		JPanel files_panel = new JPanel();
		files_panel.setAlignmentY(Component.TOP_ALIGNMENT);
		files_panel.setBorder(new TitledBorder(null, "Set Project Files", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_files_panel = new GridBagConstraints();
		gbc_files_panel.insets = new Insets(5, 0, 5, 0);
		gbc_files_panel.anchor = GridBagConstraints.NORTH;
		gbc_files_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_files_panel.gridx = 0;
		gbc_files_panel.gridy = grid_y_main++;
		gbc_files_panel.weightx = 1.0;
		gbc_files_panel.weighty = 0.0;
		master_panel.add(files_panel, gbc_files_panel);
		GridBagLayout gbl_files_panel = new GridBagLayout();
		gbl_files_panel.rowHeights = new int[]{0};
		gbl_files_panel.rowWeights = new double[]{0.0};
		gbl_files_panel.columnWeights = new double[]{1.0};
		files_panel.setLayout(gbl_files_panel);

		// Inputs Panel (scoped inside files_panel)
		JPanel inputs_panel = new JPanel();
		GridBagConstraints gbc_inputs_panel = new GridBagConstraints();
		gbc_inputs_panel.fill = GridBagConstraints.BOTH;
		gbc_inputs_panel.gridx = 0;
		gbc_inputs_panel.gridy = 0;
		files_panel.add(inputs_panel, gbc_inputs_panel);
		GridBagLayout gbl_inputs_panel = new GridBagLayout();
		// Column 1 gets all extra width (weight 1.0), so text fields and combos stretch while
		// labels and buttons keep their preferred size.
		gbl_inputs_panel.columnWidths = new int[] { 0, 0, 0, 0 };
		gbl_inputs_panel.rowHeights = new int[] { 0, 0 };
		gbl_inputs_panel.columnWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gbl_inputs_panel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		inputs_panel.setLayout(gbl_inputs_panel);

		// Row counter inside inputs_panel. The last widget of each line post-increments it, so the
		// next line starts one row below.
		int grid_y_files_panel = 0;

		// Add a model directory line item
		JLabel label_ModelDirectory = new JLabel("Model Directory");
		GridBagConstraints gbc_label_ModelDirectory = new GridBagConstraints();
		gbc_label_ModelDirectory.insets = new Insets(0, 0, 0, 5);
		gbc_label_ModelDirectory.anchor = GridBagConstraints.EAST;
		gbc_label_ModelDirectory.gridx = 0;
		gbc_label_ModelDirectory.gridy = grid_y_files_panel;
		inputs_panel.add(label_ModelDirectory, gbc_label_ModelDirectory);
		
		model_directory_path = new JTextField();
		model_directory_path.setColumns(10);
		GridBagConstraints gbc_txtBinName = new GridBagConstraints();
		gbc_txtBinName.insets = new Insets(0, 0, 0, 5);
		gbc_txtBinName.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtBinName.gridx = 1;
		gbc_txtBinName.gridy = grid_y_files_panel;
		inputs_panel.add(model_directory_path, gbc_txtBinName);

		JButton btnBrowse2 = new JButton("Browse...");
		btnBrowse2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser subclass only gives its dialog the application icon. A missing
				// resource makes ImageIO.read throw, and the empty catch lets the dialog open with
				// the default icon.
				JFileChooser chooser = new JFileChooser() {
					private static final long serialVersionUID = 1L;
					@Override
					protected JDialog createDialog(Component parent) throws HeadlessException {
						JDialog dialog = super.createDialog(parent);
						try (InputStream imgStream = PowerFLOWEditor.class.getResourceAsStream("/PowerFLOW/resources/powerflow_logo.gif")) {
							dialog.setIconImage(ImageIO.read(imgStream));
						} catch (Exception ex) {
						}
						return dialog;
					}
				};

				// Starts in the currently typed model directory, if any. The chooser only accepts
				// directories.
				String current_directory = model_directory_path.getText();
				if (!current_directory.equals(""))
					chooser.setCurrentDirectory(new File(current_directory));
				
				chooser.setDialogTitle("Select PowerFLOW Installation Path");
				chooser.setDialogTitle("Select Model Directory");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION)
					model_directory_path.setText(chooser.getSelectedFile().getPath());
			}
		});
		GridBagConstraints gbc_btnBrowse2 = new GridBagConstraints();
		gbc_btnBrowse2.anchor = GridBagConstraints.WEST;
		gbc_btnBrowse2.gridx = 2;
		gbc_btnBrowse2.gridy = grid_y_files_panel++;
		inputs_panel.add(btnBrowse2, gbc_btnBrowse2);
		
		// Add coarse to fine checkbox, combo boxes, and refresh button
		coarse_to_fine_checkbox = new JCheckBox("Coarse to Fine");
		// Shared listener: toggling the checkbox and pressing refresh both rebuild the combo lists
		// (regenerate true) and then re-evaluate the extract button.
		ActionListener coarse_to_fine_checkbox_action_listener = new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				coarse_to_fine_checkbox_affects(true);
				affect_extract_button();
			}
		};
		coarse_to_fine_checkbox.addActionListener(coarse_to_fine_checkbox_action_listener);
		GridBagConstraints gbc_coarse_to_fine_checkbox = new GridBagConstraints();
		gbc_coarse_to_fine_checkbox.anchor = GridBagConstraints.WEST;
		gbc_coarse_to_fine_checkbox.insets = new Insets(0, 0, 0, 5);
		gbc_coarse_to_fine_checkbox.gridx = 0;
		gbc_coarse_to_fine_checkbox.gridy = grid_y_files_panel;
		inputs_panel.add(coarse_to_fine_checkbox, gbc_coarse_to_fine_checkbox);
		
		JPanel coarse_fine_selector_panel = new JPanel();
		GridBagConstraints gbc_coarse_fine_selector_panel = new GridBagConstraints();
		gbc_coarse_fine_selector_panel.anchor = GridBagConstraints.BASELINE;
		gbc_coarse_fine_selector_panel.insets = new Insets(0, 0, 5, 5);
		gbc_coarse_fine_selector_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_coarse_fine_selector_panel.gridx = 1;
		gbc_coarse_fine_selector_panel.gridy = grid_y_files_panel;
		inputs_panel.add(coarse_fine_selector_panel, gbc_coarse_fine_selector_panel);
		GridBagLayout gbl_coarse_fine_selector_panel = new GridBagLayout();
		gbl_coarse_fine_selector_panel.columnWidths = new int[]{0, 0, 0};
		gbl_coarse_fine_selector_panel.rowHeights = new int[]{0, 0};
		gbl_coarse_fine_selector_panel.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		gbl_coarse_fine_selector_panel.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		coarse_fine_selector_panel.setLayout(gbl_coarse_fine_selector_panel);
		
		JPanel cmbbox_panel = new JPanel();
		GridBagConstraints gbc_cmbbox_panel = new GridBagConstraints();
		gbc_cmbbox_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_cmbbox_panel.anchor = GridBagConstraints.BASELINE;
		gbc_cmbbox_panel.insets = new Insets(0, 0, 0, 5);
		gbc_cmbbox_panel.gridx = 0;
		gbc_cmbbox_panel.gridy = 0;
		coarse_fine_selector_panel.add(cmbbox_panel, gbc_cmbbox_panel);
		GridBagLayout gbl_cmbbox_panel = new GridBagLayout();
		gbl_cmbbox_panel.columnWidths = new int[]{0, 0, 0};
		gbl_cmbbox_panel.rowHeights = new int[]{0, 0, 0};
		gbl_cmbbox_panel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_cmbbox_panel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		cmbbox_panel.setLayout(gbl_cmbbox_panel);
		
		this.label_FineCaseFile = new JLabel("Fine Case File");
		GridBagConstraints gbc_lblFineCaseFile = new GridBagConstraints();
		gbc_lblFineCaseFile.anchor = GridBagConstraints.EAST;
		gbc_lblFineCaseFile.insets = new Insets(0, 0, 0, 5);
		gbc_lblFineCaseFile.gridx = 0;
		gbc_lblFineCaseFile.gridy = 0;
		cmbbox_panel.add(label_FineCaseFile, gbc_lblFineCaseFile);
		
		fine_case_file_combo = new JComboBox<String>();
		// Fires on selection changes. The flag check lets coarse_to_fine_checkbox_affects
		// repopulate the list without each intermediate selection reaching affect_extract_button.
		fine_case_file_combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (fine_case_file_affect_flag)
					affect_extract_button();
			}
		});
		GridBagConstraints gbc_fine_case_file_combo = new GridBagConstraints();
		gbc_fine_case_file_combo.insets = new Insets(0, 0, 5, 0);
		gbc_fine_case_file_combo.fill = GridBagConstraints.HORIZONTAL;
		gbc_fine_case_file_combo.gridx = 1;
		gbc_fine_case_file_combo.gridy = 0;
		cmbbox_panel.add(fine_case_file_combo, gbc_fine_case_file_combo);
		
		this.label_CoarseCaseFile = new JLabel("Coarse Case File");
		GridBagConstraints gbc_lblCoarseCaseFile = new GridBagConstraints();
		gbc_lblCoarseCaseFile.anchor = GridBagConstraints.EAST;
		gbc_lblCoarseCaseFile.insets = new Insets(0, 0, 0, 5);
		gbc_lblCoarseCaseFile.gridx = 0;
		gbc_lblCoarseCaseFile.gridy = 1;
		cmbbox_panel.add(label_CoarseCaseFile, gbc_lblCoarseCaseFile);
		
		coarse_case_file_combo = new JComboBox<String>();
		GridBagConstraints gbc_coarse_case_file_combo = new GridBagConstraints();
		gbc_coarse_case_file_combo.fill = GridBagConstraints.HORIZONTAL;
		gbc_coarse_case_file_combo.gridx = 1;
		gbc_coarse_case_file_combo.gridy = 1;
		cmbbox_panel.add(coarse_case_file_combo, gbc_coarse_case_file_combo);
		
		// The icon must exist on the class path. getResource returns null for a missing resource,
		// ImageIcon then throws, and open() fails.
		refresh_button = new JButton("", new ImageIcon(PowerFLOWEditor.class.getResource("/resources/refresh-icon-2.png")));
		refresh_button.addActionListener(coarse_to_fine_checkbox_action_listener); // Use the coarse_to_fine_checkbox Action Listener here
		GridBagConstraints gbc_button = new GridBagConstraints();
		gbc_button.gridx = 1;
		gbc_button.gridy = 0;
		coarse_fine_selector_panel.add(refresh_button, gbc_button);
		
		extract_button = new JButton("Extract Parameters");
		// Runs extraction synchronously on the Swing event thread. The two information dialogs in
		// extractParameters bracket the wait.
		extract_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				extractParameters();
			}
		});
		extract_button.setFont(extract_button.getFont().deriveFont(Font.BOLD));
		GridBagConstraints gbc_extract_button = new GridBagConstraints();
		gbc_extract_button.anchor = GridBagConstraints.WEST;
		gbc_extract_button.insets = new Insets(0, 0, 5, 0);
		gbc_extract_button.gridx = 2;
		gbc_extract_button.gridy = grid_y_files_panel++;
		inputs_panel.add(extract_button, gbc_extract_button);

		JLabel label2 = new JLabel("Seed File (Optional)");
		GridBagConstraints gbc_label2 = new GridBagConstraints();
		gbc_label2.anchor = GridBagConstraints.EAST;
		gbc_label2.insets = new Insets(0, 0, 0, 5);
		gbc_label2.gridx = 0;
		gbc_label2.gridy = grid_y_files_panel;
		inputs_panel.add(label2, gbc_label2);

		seed_file_path = new JTextField();
		seed_file_path.setColumns(10);
		GridBagConstraints gbc_txtBinName2 = new GridBagConstraints();
		gbc_txtBinName2.insets = new Insets(0, 0, 0, 5);
		gbc_txtBinName2.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtBinName2.gridx = 1;
		gbc_txtBinName2.gridy = grid_y_files_panel;
		inputs_panel.add(seed_file_path, gbc_txtBinName2);

		JButton btnBrowse3 = new JButton("Browse...");
		btnBrowse3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser() {
					private static final long serialVersionUID = 1L;
					@Override
					protected JDialog createDialog(Component parent) throws HeadlessException {
						JDialog dialog = super.createDialog(parent);
						try (InputStream imgStream = PowerFLOWEditor.class.getResourceAsStream("/PowerFLOW/resources/powerflow_logo.gif")) {
							dialog.setIconImage(ImageIO.read(imgStream));
						} catch (Exception ex) {
						}
						return dialog;
					}
				};

				// Set default directory
				String current_file = seed_file_path.getText();
				// A typed seed file opens the chooser in that file's folder; otherwise in the
				// model directory; otherwise in the chooser's default. A bare file name has a null
				// parent, which JFileChooser treats as its default directory.
				if (!current_file.equals("")) {
					chooser.setCurrentDirectory(new File(current_file).getParentFile());
				} else {
					String default_directory = model_directory_path.getText();
					if (!default_directory.equals(""))
						chooser.setCurrentDirectory(new File(default_directory));
				}
				
				chooser.setDialogTitle("Select Seed File");
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION)
					seed_file_path.setText(chooser.getSelectedFile().getPath());
			}
		});
		GridBagConstraints gbc_btnBrowse3 = new GridBagConstraints();
		gbc_btnBrowse3.anchor = GridBagConstraints.WEST;
		gbc_btnBrowse3.gridx = 2;
		gbc_btnBrowse3.gridy = grid_y_files_panel++;
		inputs_panel.add(btnBrowse3, gbc_btnBrowse3);


		// Steps Panel
		JPanel steps_panel = new JPanel();
		steps_panel.setAlignmentY(0.0f);
		steps_panel.setBorder(new TitledBorder(null, "PowerFLOW Workflow Steps", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_steps_panel = new GridBagConstraints();
		gbc_steps_panel.insets = new Insets(0, 0, 5, 0);
		gbc_steps_panel.anchor = GridBagConstraints.NORTH;
		gbc_steps_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_steps_panel.gridx = 0;
		// Uses the current row and advances the counter right after adding the panel, with the
		// same effect as the post-increments used above.
		gbc_steps_panel.gridy = grid_y_main;
		gbc_steps_panel.weighty = 0.0;
		master_panel.add(steps_panel, gbc_steps_panel);
		GridBagLayout gbl_steps_panel = new GridBagLayout();
		gbl_steps_panel.rowHeights = new int[]{0};
		gbl_steps_panel.rowWeights = new double[]{0.0};
		gbl_steps_panel.columnWeights = new double[]{Double.MIN_VALUE};
		steps_panel.setLayout(gbl_steps_panel);
		grid_y_main++;
		
		JPanel inner_steps_panel = new JPanel();
		GridBagConstraints gbc_inner_steps_panel = new GridBagConstraints();
		gbc_inner_steps_panel.insets = new Insets(0, 0, 0, 5);
		gbc_inner_steps_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_inner_steps_panel.gridx = 0;
		gbc_inner_steps_panel.gridy = 0;
		steps_panel.add(inner_steps_panel, gbc_inner_steps_panel);
		GridBagLayout gbl_inner_steps_panel = new GridBagLayout();
		gbl_inner_steps_panel.columnWidths = new int[]{0, 0, 0, 0};
		gbl_inner_steps_panel.rowHeights = new int[]{0, 0};
		gbl_inner_steps_panel.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		gbl_inner_steps_panel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		inner_steps_panel.setLayout(gbl_inner_steps_panel);

		// Row counter for the workflow steps grid: one row per step.
		int grid_y_steps_panel = 0;

		// Add all the case boxes
		powerdelta_checkbox = new JCheckBox("PowerDELTA");
		// Pre-selected here, but populateGUI overwrites it from the saved parameter or from its
		// default of true.
		powerdelta_checkbox.setSelected(true);
		GridBagConstraints gbc_powerdelta_checkbox = new GridBagConstraints();
		gbc_powerdelta_checkbox.anchor = GridBagConstraints.WEST;
		gbc_powerdelta_checkbox.insets = new Insets(0, 0, 0, 5);
		gbc_powerdelta_checkbox.gridx = 0;
		gbc_powerdelta_checkbox.gridy = grid_y_steps_panel;
		inner_steps_panel.add(powerdelta_checkbox, gbc_powerdelta_checkbox);

		delta_button = new JButton("Open PowerDELTA...");
		// The open buttons start local tools and are hidden in cloud mode. model_directory_affects
		// enables them only while a model directory is typed.
		if (IsCloud()) delta_button.setVisible(false);

		delta_button.addActionListener( new ActionListener() {
			public void actionPerformed( final ActionEvent e ) {
				reviewPowerDelta();
			}
		});
		delta_button.setIcon(new ImageIcon(PowerFLOWEditor.class.getResource("/resources/PowerDELTA 16 x 16.png")));
		GridBagConstraints gbc_delta_button = new GridBagConstraints();
		gbc_delta_button.anchor = GridBagConstraints.WEST;
		gbc_delta_button.gridx = 2;
		gbc_delta_button.gridy = grid_y_steps_panel++;
		inner_steps_panel.add(delta_button, gbc_delta_button);

		pre_powercase_checkbox = new JCheckBox("Pre-PowerCASE Command");
		// In cloud mode the pre-command controls are hidden and left unchecked, so apply() sends
		// an unchecked pre-command step.
		if (IsCloud()) {
			pre_powercase_checkbox.setSelected(false);
			pre_powercase_checkbox.setVisible(false);
		}
		GridBagConstraints gbc_pre_powercase_checkbox = new GridBagConstraints();
		gbc_pre_powercase_checkbox.anchor = GridBagConstraints.WEST;
		gbc_pre_powercase_checkbox.insets = new Insets(0, 0, 0, 5);
		gbc_pre_powercase_checkbox.gridx = 0;
		gbc_pre_powercase_checkbox.gridy = grid_y_steps_panel;
		inner_steps_panel.add(pre_powercase_checkbox, gbc_pre_powercase_checkbox);

		pre_powercase_command = new JTextField();
		if (IsCloud()) {
			pre_powercase_command.setText(null);
			pre_powercase_command.setVisible(false);
		}
		pre_powercase_command.setColumns(10);
		GridBagConstraints gbc_pre_powercase_command = new GridBagConstraints();
		gbc_pre_powercase_command.insets = new Insets(0, 0, 5, 5);
		gbc_pre_powercase_command.fill = GridBagConstraints.HORIZONTAL;
		gbc_pre_powercase_command.gridx = 1;
		gbc_pre_powercase_command.gridy = grid_y_steps_panel;
		inner_steps_panel.add(pre_powercase_command, gbc_pre_powercase_command);

		JButton btnBrowse4 = new JButton("Browse...");
		if (IsCloud()) btnBrowse4.setVisible(false);
		btnBrowse4.addActionListener( new ActionListener() {
			public void actionPerformed( final ActionEvent e ) {
				JFileChooser chooser = new JFileChooser() {
					private static final long serialVersionUID = 1L;
					@Override
					protected JDialog createDialog(Component parent) throws HeadlessException {
						JDialog dialog = super.createDialog(parent);
						try (InputStream imgStream = PowerFLOWEditor.class.getResourceAsStream("/PowerFLOW/resources/powerflow_logo.gif")) {
							dialog.setIconImage(ImageIO.read(imgStream));
						} catch (Exception ex) {
						}
						return dialog;
					}
				};

				String current_file = pre_powercase_command.getText();
				if (!current_file.equals("")) {
					chooser.setCurrentDirectory(new File(current_file).getParentFile());
				} else {
					String default_directory = model_directory_path.getText();
					if (!default_directory.equals(""))
						chooser.setCurrentDirectory(new File(default_directory));
				}
				
				chooser.setDialogTitle("Select Pre-PowerCASE Command");
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION)
					pre_powercase_command.setText(chooser.getSelectedFile().getPath());
			}
		});
		GridBagConstraints gbc_btnBrowse4 = new GridBagConstraints();
		gbc_btnBrowse4.anchor = GridBagConstraints.WEST;
		gbc_btnBrowse4.insets = new Insets(0, 0, 5, 0);
		gbc_btnBrowse4.gridx = 2;
		gbc_btnBrowse4.gridy = grid_y_steps_panel++;
		inner_steps_panel.add(btnBrowse4, gbc_btnBrowse4);

		powercase_checkbox = new JCheckBox("PowerCASE");
		powercase_checkbox.setSelected(true);
		GridBagConstraints gbc_powercase_checkbox = new GridBagConstraints();
		gbc_powercase_checkbox.anchor = GridBagConstraints.WEST;
		gbc_powercase_checkbox.insets = new Insets(0, 0, 0, 5);
		gbc_powercase_checkbox.gridx = 0;
		gbc_powercase_checkbox.gridy = grid_y_steps_panel;
		inner_steps_panel.add(powercase_checkbox, gbc_powercase_checkbox);

		case_button = new JButton("Open PowerCASE...");
		if (IsCloud()) case_button.setVisible(false);
		case_button.addActionListener( new ActionListener() {
			public void actionPerformed( final ActionEvent e ) {
				reviewPowerCase();
			}
		});
		case_button.setIcon(new ImageIcon(PowerFLOWEditor.class.getResource("/resources/PowerCASE 16 x 16.png")));
		GridBagConstraints gbc_case_button = new GridBagConstraints();
		gbc_case_button.anchor = GridBagConstraints.WEST;
		gbc_case_button.insets = new Insets(0, 0, 5, 0);
		gbc_case_button.gridx = 2;
		gbc_case_button.gridy = grid_y_steps_panel++;
		inner_steps_panel.add(case_button, gbc_case_button);

		powerflow_checkbox = new JCheckBox("PowerFLOW Solver");
		GridBagConstraints gbc_powerflow_checkbox = new GridBagConstraints();
		gbc_powerflow_checkbox.anchor = GridBagConstraints.WEST;
		gbc_powerflow_checkbox.insets = new Insets(0, 0, 0, 5);
		gbc_powerflow_checkbox.gridx = 0;
		// The solver checkbox fills a whole row with no command field or button, so the counter
		// advances on this widget itself.
		gbc_powerflow_checkbox.gridy = grid_y_steps_panel++;
		inner_steps_panel.add(powerflow_checkbox, gbc_powerflow_checkbox);

		post_simulation_checkbox = new JCheckBox("Post-Simulation Command");
		if (IsCloud()) {
			post_simulation_checkbox.setSelected(false);
			post_simulation_checkbox.setVisible(false);
		}
		GridBagConstraints gbc_post_simulation_checkbox = new GridBagConstraints();
		gbc_post_simulation_checkbox.anchor = GridBagConstraints.WEST;
		gbc_post_simulation_checkbox.insets = new Insets(0, 0, 0, 5);
		gbc_post_simulation_checkbox.gridx = 0;
		gbc_post_simulation_checkbox.gridy = grid_y_steps_panel;
		inner_steps_panel.add(post_simulation_checkbox, gbc_post_simulation_checkbox);

		post_simulation_command = new JTextField();
		if (IsCloud()) {
			post_simulation_command.setText(null);
			post_simulation_command.setVisible(false);
		}
		post_simulation_command.setColumns(10);
		GridBagConstraints gbc_post_simulation_command = new GridBagConstraints();
		gbc_post_simulation_command.insets = new Insets(0, 0, 5, 5);
		gbc_post_simulation_command.fill = GridBagConstraints.HORIZONTAL;
		gbc_post_simulation_command.gridx = 1;
		gbc_post_simulation_command.gridy = grid_y_steps_panel;
		inner_steps_panel.add(post_simulation_command, gbc_post_simulation_command);

		JButton btnBrowse5 = new JButton("Browse...");
		if (IsCloud()) btnBrowse5.setVisible(false);
		btnBrowse5.addActionListener( new ActionListener() {
			public void actionPerformed( final ActionEvent e ) {
				JFileChooser chooser = new JFileChooser() {
					private static final long serialVersionUID = 1L;
					@Override
					protected JDialog createDialog(Component parent) throws HeadlessException {
						JDialog dialog = super.createDialog(parent);
						try (InputStream imgStream = PowerFLOWEditor.class.getResourceAsStream("/PowerFLOW/resources/powerflow_logo.gif")) {
							dialog.setIconImage(ImageIO.read(imgStream));
						} catch (Exception ex) {
						}
						return dialog;
					}
				};

				String current_file = post_simulation_command.getText();
				if (!current_file.equals("")) {
					chooser.setCurrentDirectory(new File(current_file).getParentFile());
				} else {
					String default_directory = model_directory_path.getText();
					if (!default_directory.equals(""))
						chooser.setCurrentDirectory(new File(default_directory));
				}
				
				chooser.setDialogTitle("Select Post-Simulation Command");
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION)
					post_simulation_command.setText(chooser.getSelectedFile().getPath());
			}
		});
		GridBagConstraints gbc_btnBrowse5 = new GridBagConstraints();
		gbc_btnBrowse5.anchor = GridBagConstraints.WEST;
		gbc_btnBrowse5.insets = new Insets(0, 0, 5, 0);
		gbc_btnBrowse5.gridx = 2;
		gbc_btnBrowse5.gridy = grid_y_steps_panel++;
		inner_steps_panel.add(btnBrowse5, gbc_btnBrowse5);


		powerinsight_checkbox = new JCheckBox("PowerINSIGHT");
		GridBagConstraints gbc_powerinsight_checkbox = new GridBagConstraints();
		gbc_powerinsight_checkbox.anchor = GridBagConstraints.WEST;
		gbc_powerinsight_checkbox.insets = new Insets(0, 0, 0, 5);
		gbc_powerinsight_checkbox.gridx = 0;
		gbc_powerinsight_checkbox.gridy = grid_y_steps_panel;
		inner_steps_panel.add(powerinsight_checkbox, gbc_powerinsight_checkbox);

		insight_button = new JButton("Open PowerINSIGHT...");
		if (IsCloud()) insight_button.setVisible(false);
		insight_button.addActionListener( new ActionListener() {
			public void actionPerformed( final ActionEvent e ) {
				reviewPowerInsight();
			}
		});
		insight_button.setIcon(new ImageIcon(PowerFLOWEditor.class.getResource("/resources/PowerINSIGHT 16 x 16.png")));
		GridBagConstraints gbc_insight_button = new GridBagConstraints();
		gbc_insight_button.anchor = GridBagConstraints.WEST;
		gbc_insight_button.gridx = 2;
		gbc_insight_button.gridy = grid_y_steps_panel++;
		inner_steps_panel.add(insight_button, gbc_insight_button);


		// Options Panel
		JPanel options_panel = new JPanel();
		options_panel.setAlignmentY(0.0f);
		options_panel.setBorder(new TitledBorder(null, "Workflow Execution Options", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_options_panel = new GridBagConstraints();
		gbc_options_panel.insets = new Insets(0, 0, 5, 0);
		gbc_options_panel.anchor = GridBagConstraints.NORTH;
		gbc_options_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_options_panel.gridx = 0;
		gbc_options_panel.gridy = grid_y_main;
		// weighty 1.0 on the last panel makes it absorb extra vertical space, so the panels above
		// stay packed at the top.
		gbc_options_panel.weighty = 1.0;
		master_panel.add(options_panel, gbc_options_panel);
		GridBagLayout gbl_options_panel = new GridBagLayout();
		gbl_options_panel.rowWeights = new double[]{0.0};
		gbl_options_panel.rowHeights = new int[]{0};
		gbl_options_panel.columnWeights = new double[]{Double.MIN_VALUE};
		options_panel.setLayout(gbl_options_panel);
		grid_y_main++;
	
		JPanel outer_options_panel = new JPanel();
		GridBagConstraints gbc_outer_options_panel = new GridBagConstraints();
		gbc_outer_options_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_outer_options_panel.gridx = 0;
		gbc_outer_options_panel.gridy = 0;
		options_panel.add(outer_options_panel, gbc_outer_options_panel);
		GridBagLayout gbl_outer_options_panel = new GridBagLayout();
		gbl_outer_options_panel.columnWidths = new int[]{0, 0};
		gbl_outer_options_panel.rowHeights = new int[]{0, 0, 0};
		gbl_outer_options_panel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_outer_options_panel.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		outer_options_panel.setLayout(gbl_outer_options_panel);

		JPanel inner_options_panel = new JPanel();
		GridBagConstraints gbc_options_panel_1 = new GridBagConstraints();
		gbc_options_panel_1.insets = new Insets(0, 0, 5, 0);
		gbc_options_panel_1.fill = GridBagConstraints.HORIZONTAL;
		gbc_options_panel_1.gridx = 0;
		gbc_options_panel_1.gridy = 0;
		outer_options_panel.add(inner_options_panel, gbc_options_panel_1);
		GridBagLayout gbl_options_panel_1 = new GridBagLayout();
		gbl_options_panel_1.columnWidths = new int[]{0, 0, 0, 0};
		gbl_options_panel_1.rowHeights = new int[]{0, 0, 0, 0};
		gbl_options_panel_1.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		gbl_options_panel_1.rowWeights = new double[]{1.0, 1.0, 1.0, Double.MIN_VALUE};
		inner_options_panel.setLayout(gbl_options_panel_1);

		int grid_y_options_panel = 0;
		
		// Only one of the two launch-command widget sets is created. apply(), populateGUI and
		// actionLauncherVersion branch on which of these fields are null.
		if (IsCloud()) {
		
			m_cb_useDefaultPowerflowLauncher = new JCheckBox("Use Default PowerFLOW Launcher");
			m_cb_useDefaultPowerflowLauncher.setSelected(true);
			GridBagConstraints gbc_m_cb_useDefaultPowerflowLauncher = new GridBagConstraints();
			gbc_m_cb_useDefaultPowerflowLauncher.insets = new Insets(0, 0, 0, 5);
			gbc_m_cb_useDefaultPowerflowLauncher.anchor = GridBagConstraints.WEST;
			gbc_m_cb_useDefaultPowerflowLauncher.gridx = 0;
			gbc_m_cb_useDefaultPowerflowLauncher.gridy = grid_y_options_panel;
			inner_options_panel.add(m_cb_useDefaultPowerflowLauncher, gbc_m_cb_useDefaultPowerflowLauncher);
	
			m_tf_PowerflowLauncherVersion = new PlaceholderTextField();
			m_tf_PowerflowLauncherVersion.setColumns(20);
			GridBagConstraints gbc_powerflowLauncherVersionArgField = new GridBagConstraints();
			gbc_powerflowLauncherVersionArgField.insets = new Insets(0, 0, 0, 5);
			gbc_powerflowLauncherVersionArgField.anchor = GridBagConstraints.WEST;
			gbc_powerflowLauncherVersionArgField.gridx = 1;
			gbc_powerflowLauncherVersionArgField.gridy = grid_y_options_panel++;
			inner_options_panel.add(m_tf_PowerflowLauncherVersion, gbc_powerflowLauncherVersionArgField);
	
			// Add an action listener for the Checkbox
			ActionListener  useDefaultPowerflowLauncherActionListener = new ActionListener() {
				public void actionPerformed( final ActionEvent e ) {
					actionLauncherVersion();
				}
			};
			// Calling actionLauncherVersion right after wiring the listener applies the initially
			// checked state, clearing and greying the version field before any click.
			m_cb_useDefaultPowerflowLauncher.addActionListener(useDefaultPowerflowLauncherActionListener);
			
			// Now call this to set text fields as needed:
			actionLauncherVersion();

		} else {

			JLabel label = new JLabel("PowerFLOW Launch Command");
			GridBagConstraints gbc_label = new GridBagConstraints();
			gbc_label.insets = new Insets(0, 0, 0, 5);
			gbc_label.anchor = GridBagConstraints.EAST;
			gbc_label.gridx = 0;
			gbc_label.gridy = grid_y_options_panel;
			inner_options_panel.add(label, gbc_label);
	
			powerflow_launch_command = new JTextField();
			powerflow_launch_command.setColumns(10);
			GridBagConstraints gbc_txtBinName4 = new GridBagConstraints();
			gbc_txtBinName4.insets = new Insets(0, 0, 5, 5);
			gbc_txtBinName4.fill = GridBagConstraints.HORIZONTAL;
			gbc_txtBinName4.gridx = 1;
			gbc_txtBinName4.gridy = grid_y_options_panel;
			inner_options_panel.add(powerflow_launch_command, gbc_txtBinName4);
	
			JButton btnBrowse6 = new JButton("Browse...");
			btnBrowse6.addActionListener( new ActionListener() {
				public void actionPerformed( final ActionEvent e ) {
					JFileChooser chooser = new JFileChooser() {
						private static final long serialVersionUID = 1L;
						@Override
						protected JDialog createDialog(Component parent) throws HeadlessException {
							JDialog dialog = super.createDialog(parent);
							try (InputStream imgStream = PowerFLOWEditor.class.getResourceAsStream("/PowerFLOW/resources/powerflow_logo.gif")) {
								dialog.setIconImage(ImageIO.read(imgStream));
							} catch (Exception ex) {
							}
							return dialog;
						}
					};
	
					// The chooser starts in the folder of the command's first parsed token. A bare
					// name such as exaqsub has no parent, so getParent returns null and the
					// installation path local is tried instead.
					String default_directory = powerflow_launch_command.getText();
					List<String> arg_list = powerflow_support.parseArgs(default_directory.replace("\\", "\\\\"));
					if (arg_list.size() > 0) default_directory = new File(arg_list.get(0)).getParent();
					
					if (default_directory != null && !default_directory.equals("")) {
						chooser.setCurrentDirectory(new File(default_directory));
					} else {
						try {
							default_directory = get_local_variable("powerflow_installation_path");
						} catch (Exception ex) {
							// nothing to do - keep the current value
						}
						if (default_directory != null && !default_directory.equals(""))
							chooser.setCurrentDirectory(new File(default_directory));
					}
					
					chooser.setDialogTitle("Select PowerFLOW Launch Command");
					int returnVal = chooser.showOpenDialog(null);
					if (returnVal == JFileChooser.APPROVE_OPTION)
						powerflow_launch_command.setText(chooser.getSelectedFile().getPath());
				}
			});
			GridBagConstraints gbc_btnBrowse6 = new GridBagConstraints();
			gbc_btnBrowse6.anchor = GridBagConstraints.WEST;
			gbc_btnBrowse6.insets = new Insets(0, 0, 5, 0);
			gbc_btnBrowse6.gridx = 2;
			gbc_btnBrowse6.gridy = grid_y_options_panel++;
			inner_options_panel.add(btnBrowse6, gbc_btnBrowse6);

		}		

		JLabel label_2 = new JLabel("Arguments");
		GridBagConstraints gbc_label_2 = new GridBagConstraints();
		gbc_label_2.anchor = GridBagConstraints.EAST;
		gbc_label_2.insets = new Insets(0, 0, 0, 5);
		gbc_label_2.gridx = 0;
		gbc_label_2.gridy = grid_y_options_panel;
		inner_options_panel.add(label_2, gbc_label_2);

		powerflow_launch_command_arguments = new JTextField();
		GridBagConstraints gbc_textField = new GridBagConstraints();
		gbc_textField.insets = new Insets(0, 0, 5, 5);
		gbc_textField.fill = GridBagConstraints.HORIZONTAL;
		gbc_textField.gridx = 1;
		gbc_textField.gridy = grid_y_options_panel;
		inner_options_panel.add(powerflow_launch_command_arguments, gbc_textField);

		// Edit Arguments Button To Review Them Easier
		JButton btnEdit = new JButton("...");
		// Opens the arguments in a larger editor pane inside a message dialog. The hierarchy
		// listener fires once the pane sits in the dialog window; it makes that dialog resizable
		// and gives it the icon. After the modal dialog closes, however it was closed, the pane's
		// text is copied back into the field.
		btnEdit.addActionListener( new ActionListener() {
			public void actionPerformed( final ActionEvent e ) {
				final JEditorPane text_dialog = new JEditorPane();
				text_dialog.addHierarchyListener(new HierarchyListener() {
					public void hierarchyChanged(HierarchyEvent arg0) {
						Window window = SwingUtilities.getWindowAncestor(text_dialog);
						if (window instanceof Dialog) {
							Dialog dialog = (Dialog)window;
							if (!dialog.isResizable()) dialog.setResizable(true);
							try (InputStream imgStream = PowerFLOWEditor.class.getResourceAsStream("/PowerFLOW/resources/powerflow_logo.gif")) {
								dialog.setIconImage(ImageIO.read(imgStream));
							} catch (Exception ex) {}
						}
					}
				});
				text_dialog.setPreferredSize(new Dimension(520,180));
				text_dialog.setText(powerflow_launch_command_arguments.getText());
				showMessageDialog(null, new JScrollPane(text_dialog),"PowerFLOW Launch Command Arguments", JOptionPane.PLAIN_MESSAGE, null);
				powerflow_launch_command_arguments.setText(text_dialog.getText());
			}
		});

		GridBagConstraints gbc_btnEdit = new GridBagConstraints();
		gbc_btnEdit.anchor = GridBagConstraints.WEST;
		gbc_btnEdit.insets = new Insets(0, 0, 5, 0);
		gbc_btnEdit.gridx = 2;
		gbc_btnEdit.gridy = grid_y_options_panel++;
		inner_options_panel.add(btnEdit, gbc_btnEdit);

		JLabel label_1 = new JLabel("Run via PowerFLOW Launch Command");
		if (IsCloud()) {
			label_1.setVisible(false);
		}
		GridBagConstraints gbc_label_1 = new GridBagConstraints();
		gbc_label_1.anchor = GridBagConstraints.EAST;
		gbc_label_1.insets = new Insets(0, 0, 0, 5);
		gbc_label_1.gridx = 0;
		gbc_label_1.gridy = grid_y_options_panel;
		inner_options_panel.add(label_1, gbc_label_1);

		// The solver-step checkboxes sit side by side in a horizontal box. The whole row, label
		// included, is hidden in cloud mode, and both boxes are pre-checked there.
		JPanel checkboxes_solver_steps_panel = new JPanel();
		if (IsCloud()) {
			checkboxes_solver_steps_panel.setVisible(false);
		}
		GridBagConstraints gbc_checkboxes_solver_steps_panel = new GridBagConstraints();
		gbc_checkboxes_solver_steps_panel.insets = new Insets(0, 0, 0, 5);
		gbc_checkboxes_solver_steps_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_checkboxes_solver_steps_panel.gridx = 1;
		gbc_checkboxes_solver_steps_panel.gridy = grid_y_options_panel++;
		inner_options_panel.add(checkboxes_solver_steps_panel, gbc_checkboxes_solver_steps_panel);
		checkboxes_solver_steps_panel.setLayout(new BoxLayout(checkboxes_solver_steps_panel, BoxLayout.X_AXIS));

		pre_solver_steps_checkbox = new JCheckBox("Pre-Solver Steps");
		if (IsCloud()) {
			pre_solver_steps_checkbox.setSelected(true);
		}
		checkboxes_solver_steps_panel.add(pre_solver_steps_checkbox);
		
		post_solver_steps_checkbox = new JCheckBox("Post-Solver Steps");
		if (IsCloud()) {
			post_solver_steps_checkbox.setSelected(true);
		}
		checkboxes_solver_steps_panel.add(post_solver_steps_checkbox);
		
		dont_wait_checkbox = new JCheckBox("Mark Run Complete after Solver Submission");
		if (IsCloud()) {
			dont_wait_checkbox.setSelected(false);
			dont_wait_checkbox.setVisible(false);
		}
		GridBagConstraints gbc_dont_wait_checkbox = new GridBagConstraints();
		gbc_dont_wait_checkbox.insets = new Insets(0, 0, 0, 5);
		gbc_dont_wait_checkbox.anchor = GridBagConstraints.WEST;
		gbc_dont_wait_checkbox.gridx = 0;
		// Placed in row 1 of outer_options_panel, below the options grid rather than inside it.
		gbc_dont_wait_checkbox.gridy = 1;
		outer_options_panel.add(dont_wait_checkbox, gbc_dont_wait_checkbox);

		// Place the main panel into a scrollpane so we don't have to rescale
		JScrollPane scrollbars = new JScrollPane(master_panel);
		// A preferred size of 600 by 600 pixels fixes the initial editor size; larger content
		// scrolls.
		scrollbars.setPreferredSize(new Dimension(600,600));

		// Now add the scrollbars
		add(scrollbars);

		// setup the Text Fields to regenerate the GUI
		model_directory_path.getDocument().addDocumentListener(new DocumentListener() {
			// All three document events route to model_directory_affects, so typing, deleting and
			// a programmatic setText each refresh the dependent controls.
			public void changedUpdate(DocumentEvent e) {
				validate(e);
			}
			public void removeUpdate(DocumentEvent e) {
				validate(e);
			}

			public void insertUpdate(DocumentEvent e) {
				validate(e);
			}
			public void validate(DocumentEvent e) {
				model_directory_affects();
			}
		});

		
		populateGUI();
	}

	/**
	 * Syncs the combos, labels and refresh button with the checkbox. When checked, the lists are
	 * rebuilt if asked, or if the state changed since the last call. Example: saved state false
	 * with the box now checked means a call with false still rebuilds, while a second such call
	 * does not. When unchecked, the lists keep their items but are disabled.
	 */
	private void coarse_to_fine_checkbox_affects(boolean regenerate_combobox_entries) {
		// Regenerate the combo box entries when requested or when the checkbox state changed
		if (coarse_to_fine_checkbox.isSelected()) {
			if (regenerate_combobox_entries || coarse_to_fine_checkbox.isSelected() != this.saved_coarse_to_fine_checkbox) { 
				this.fine_case_file_affect_flag = false; // turn this off since we might update the box
				update_coarse_to_fine_comboboxes();
				this.fine_case_file_affect_flag = true;
			}
			coarse_case_file_combo.setEnabled(true);
			fine_case_file_combo.setEnabled(true);
			refresh_button.setEnabled(true);

			this.label_FineCaseFile.setEnabled(true);
			this.label_CoarseCaseFile.setEnabled(true);
			
		} else {
			coarse_case_file_combo.setEnabled(false);
			fine_case_file_combo.setEnabled(false);
			refresh_button.setEnabled(false);

			this.label_FineCaseFile.setEnabled(false);
			this.label_CoarseCaseFile.setEnabled(false);

		}
		this.saved_coarse_to_fine_checkbox = coarse_to_fine_checkbox.isSelected(); 
	}

	/**
	 * Enables the three open buttons and the coarse-to-fine checkbox only while a model directory
	 * is typed. The combos follow the checkbox's checked state without a forced rebuild. The
	 * extract button is evaluated last, so it sees the updated combos.
	 */
	private void model_directory_affects() {
		if (model_directory_path.getText().equals("")) {
			delta_button.setEnabled(false);
			case_button.setEnabled(false);
			insight_button.setEnabled(false);

			coarse_to_fine_checkbox.setEnabled(false);
			coarse_to_fine_checkbox_affects(false);
		} else {
			delta_button.setEnabled(true);
			case_button.setEnabled(true);			
			insight_button.setEnabled(true);

			coarse_to_fine_checkbox.setEnabled(true);
			coarse_to_fine_checkbox_affects(false);
		}
		affect_extract_button();
	}

	private void affect_extract_button() {
		// This function can be called before initialization,
		// so we should deal with the case when the pointers are not yet initialized
		if (coarse_to_fine_checkbox != null && fine_case_file_combo != null && extract_button != null && model_directory_path != null) {
			if (coarse_to_fine_checkbox.isSelected()) {
				// if the model directory or fine case file is not set, then we cannot extract
				// read the selected fine case file
				String fine_case_file = new String("");
				if (fine_case_file_combo.getSelectedItem() != null)
					fine_case_file = fine_case_file_combo.getSelectedItem().toString();
				// Example: checkbox on, directory /data/run1 and fine selection none gives a
				// disabled button; picking a real case file enables it. The entries none and
				// <Select Case File> count as no selection.
				if (model_directory_path.getText().equals("") || fine_case_file.equals("") || fine_case_file.equals("none") || fine_case_file.equals("<Select Case File>")) {
					extract_button.setEnabled(false);
				} else {
					extract_button.setEnabled(true);
				}
			} else {
				// if coarse to fine is false, then extraction only needs the model directory
				if (model_directory_path.getText().equals("")) {
					extract_button.setEnabled(false);
				} else {
					extract_button.setEnabled(true);				
				}
			}
		}
	}
	
	// We use this function so the icon can be set.
	private void showMessageDialog(Component parentComponent, Object message, String title, int messageType, ImageIcon icon) {
		// A throwaway JFrame that is never shown owns the dialog only so it carries the
		// application icon. It is disposed once the modal dialog returns. String messages are
		// reformatted for popup width by the support helper; other message objects, such as the
		// arguments scroll pane, pass through unchanged.
		JFrame frame = new JFrame();
		try (InputStream imgStream = PowerFLOWEditor.class.getResourceAsStream("/PowerFLOW/resources/powerflow_logo.gif")) {
			frame.setIconImage(ImageIO.read(imgStream));
		} catch (Exception ex) {
		}
		
		// Format string messages for the popup width
		if (message instanceof String) {
			message = powerflow_support.formatStringForPopUp(message.toString());
		}
		JOptionPane.showMessageDialog(frame, message, title, messageType, icon);
		frame.dispose();
	}
	
	/**
	 * Starts the delta tool in the model directory with the .frm file chosen by
	 * find_file_with_extension. A lookup error whose message contains but found none. means there
	 * is no file, and the tool starts without one. Any other error reaches the outer catch and
	 * shows an error dialog.
	 */
	private void reviewPowerDelta() {
		try {
			// Read the local variable
			String powerdelta_launch_command = get_local_variable("powerdelta_launch_command");
			String formula_file;
			try {
				// We want to get the first formula file
				// The directory will be the top directory: All directories are searched, but only one file is selected
				formula_file = powerflow_support.find_file_with_extension(model_directory_path.getText(), ".frm", new ArrayList<String>(), true);
			} catch (Exception ex) {
				if (ex.getMessage().contains("but found none.")) {
					// In PowerDELTA, the formula file can be none, so
					formula_file = new String("");
				} else {
					throw ex;
				}					
			}

			// The launch command string has every backslash doubled before parseArgs. A found
			// formula file is appended as one extra token.
			List<String> popen_command_list = powerflow_support.parseArgs(powerdelta_launch_command.replace("\\", "\\\\"));
			if (formula_file != null && !formula_file.equals("")) popen_command_list.add(formula_file);

			// call_command fills a three-slot result array. Only index 1 is read here; a non-empty
			// value is shown as a warning, not treated as a failure.
			String[] powerflow_command_results = new String[3];
			powerflow_support.call_command(powerflow_command_results, popen_command_list, "PowerDELTA", model_directory_path.getText(), getAdditionalPathList());

			// Call the command and only lookup the exception
			String programExceptionMessage = powerflow_command_results[1];
			if (!programExceptionMessage.equals("")) {
				// Note: JOptionPane does not format the message, so we will
				showMessageDialog(null, powerflow_support.formatStringForPopUp("Warning: "+programExceptionMessage), "Warning", JOptionPane.WARNING_MESSAGE, null);
			}

		} catch (Exception ex) {
			showMessageDialog(null, powerflow_support.formatStringForPopUp("Exception: "+ex.getMessage()), "ERROR", JOptionPane.ERROR_MESSAGE, null);
		}
	}
	
	/**
	 * Same launch pattern as reviewPowerDelta. The case file is element 0 from get_case_files,
	 * given the model directory, both selected names and the checkbox state. A null combo
	 * selection makes toString throw, and the inner catches turn that into an empty name.
	 */
	private void reviewPowerCase() {
		try {
			// Read the local variable
			String powercase_launch_command = get_local_variable("powercase_launch_command");
			
			String coarse_file = "";
			String flow_file = "";
			try {
				coarse_file = coarse_case_file_combo.getSelectedItem().toString();
			} catch (Exception ex1) {
				// nothing to do
			}
			try {
				flow_file = fine_case_file_combo.getSelectedItem().toString();
			} catch (Exception ex2) {
				// nothing to do
			}
			
			String casefile;
			try {
				casefile = powerflow_support.get_case_files(model_directory_path.getText(), coarse_file, flow_file, coarse_to_fine_checkbox.isSelected())[0];
			} catch (Exception ex1) {
				if (ex1.getMessage().contains("but found none.")) {
					// In PowerCASE, the case file can be none, so
					casefile = new String("");
				} else {
					throw ex1;
				}					
			}
			
			List<String> popen_command_list = powerflow_support.parseArgs(powercase_launch_command.replace("\\", "\\\\"));
			if (!casefile.equals("")) popen_command_list.add(casefile);

			String[] powerflow_command_results = new String[3];
			powerflow_support.call_command(powerflow_command_results, popen_command_list, "PowerCASE", model_directory_path.getText(), getAdditionalPathList());

			// Call the command and only lookup the exception
			String programExceptionMessage = powerflow_command_results[1];
			if (!programExceptionMessage.equals("")) {
				// Note: JOptionPane does not format the message, so we will
				showMessageDialog(null, powerflow_support.formatStringForPopUp("Warning: "+programExceptionMessage), "Warning", JOptionPane.WARNING_MESSAGE, null);
			}
		} catch (Exception ex) {
			showMessageDialog(null, powerflow_support.formatStringForPopUp(ex.getMessage()), "ERROR", JOptionPane.ERROR_MESSAGE, null);
		}
	}
	
	/**
	 * Same launch pattern, using the .pins file from the model directory. When none is found, the
	 * tool starts with no file argument.
	 */
	private void reviewPowerInsight() {
		try {
			// Read the local variable
			String powerinsight_launch_command = get_local_variable("powerinsight_launch_command");

			String pins_file;
			try {
				pins_file = powerflow_support.find_file_with_extension(model_directory_path.getText(), ".pins", new ArrayList<String>(), true);
			} catch (Exception ex) {
				if (ex.getMessage().contains("but found none.")) {
					// do not assign a string
					pins_file = new String("");
				} else {
					throw ex;
				}					
			}
			
			List<String> popen_command_list = powerflow_support.parseArgs(powerinsight_launch_command.replace("\\", "\\\\"));
			if (!pins_file.equals("")) popen_command_list.add(pins_file);
		
			String[] powerflow_command_results = new String[3];
			powerflow_support.call_command(powerflow_command_results, popen_command_list, "PowerINSIGHT", model_directory_path.getText(), getAdditionalPathList());
	
			// Call the command and only lookup the exception
			String programExceptionMessage = powerflow_command_results[1];
			if (!programExceptionMessage.equals("")) {
				// Note: JOptionPane does not format the message, so we will
				showMessageDialog(null, powerflow_support.formatStringForPopUp("Warning: "+programExceptionMessage), "Warning", JOptionPane.WARNING_MESSAGE, null);
			}
		} catch (Exception ex) {
			showMessageDialog(null, powerflow_support.formatStringForPopUp(ex.getMessage()), "ERROR", JOptionPane.ERROR_MESSAGE, null);
		}
	}

	/**
	 * Fixes isDesignSpace to true. apply() wraps this call and the response call in separate
	 * tries, so one failing does not skip the other.
	 */
	private void extractDesignSpaceFromArrayList(ArrayList<ArrayList<Object>> extracted_variables) throws Exception {
		extractDataFromArrayList(extracted_variables, true);
	}

	/**
	 * Fixes isDesignSpace to false for the response rows.
	 */
	private void extractResponseSpaceFromArrayList(ArrayList<ArrayList<Object>> extracted_variables) throws Exception {
		extractDataFromArrayList(extracted_variables, false);
	}

	/**
	 * Turns extracted rows into component parameters; a null list returns at once, which is how
	 * apply() handles sessions without an extraction. Each row runs in its own try: a bad row is
	 * logged, collected and skipped while later rows continue, and the messages appear in one
	 * popup after the loop. Rows of the wrong length, or with a name that is empty or starts with
	 * #, are skipped silently.
	 */
	private void extractDataFromArrayList(ArrayList<ArrayList<Object>> extracted_variables, boolean isDesignSpace) throws Exception {
		if (extracted_variables == null) {
			return;
		}
		Vector<String> errors = new Vector<String>();
		String varName, varClass, varType, sourceTool;
		ArrayList<Object> LegalValues;
		String varDefaultValue = new String("");
		// Parse the design space, we need
		// 0: varName, 1: varClass, 2: varType, 3: unit, 4: unitClass, 5: varDefaultVal, 6: LegalValues, 7: sourceTool
		// OR for response space:
		// 0: varName, 1: varClass, 2: varType, 3: unit, 4: unitClass, 5: LegalValues
		int variableScope;
		int expectedSize;
		if (isDesignSpace) {
			// Design rows use scope 1 and must have exactly 9 entries. Response rows use scope 2
			// and must have exactly 7. Configuration options created by update_parameter use 4.
			variableScope = 1;
			expectedSize = 9;
		} else {
			variableScope = 2;
			expectedSize = 7;
		}

		for (int row = 0; row < extracted_variables.size(); row++) {
			ArrayList<Object> current_variable = extracted_variables.get(row);
			try {
				if (current_variable.size() == expectedSize) {
					StringBuffer sb = new StringBuffer();
					{
						sb.append("Parsing Variable: "
								+ "varName: " + (String)current_variable.get(0)	+ ", "
								+ "varClass: " + (String)current_variable.get(1) + ", "
								+ "varType: " + (String)current_variable.get(2) + ", "
								+ "unit: " + (String)current_variable.get(3) + ", "
								+ "unitClass: " + (String)current_variable.get(4) + ", "
								);
						if (isDesignSpace) {
							sb.append(""
								+ "DefaultValue: " + (String)current_variable.get(5) + ", "
								+ "LegalValues: " + ((ArrayList<?>)current_variable.get(6)).toString() + ", "
								+ "sourceTool: " + (String)current_variable.get(7)
								);
						} else {
							sb.append(""
								+ "LegalValues: " + ((ArrayList<?>)current_variable.get(5)).toString()
								);
						}
						logDebug(sb.toString());
					}
	
					// If the varName is blank or starts with a #, then skip this
					varName = (String)current_variable.get(0);
					if (varName.equals("") || varName.startsWith("#")) {
						continue;
					}
					varClass = (String)current_variable.get(1);
					varType = (String)current_variable.get(2);
					if (isDesignSpace) {
						varDefaultValue = (String)current_variable.get(5);
						LegalValues = (ArrayList<Object>)current_variable.get(6);
						sourceTool = (String)current_variable.get(7);
					} else {
						LegalValues = (ArrayList<Object>)current_variable.get(5);
						// Response variables always carry the tag powerinsight. Because it is not
						// the option tag, apply()'s cleanup treats them as extracted and removes
						// them before the next additions.
						sourceTool = "powerinsight"; 
					}

					// set these
					String var_dataType_string = null; 
					// Maps the tool's type name to an SDK datatype: int to Integer, uval or float
					// to Real, enum or string to String, bool to Bool. Any other name leaves the
					// datatype null, and null is what createScalarVariable receives.
					if (varType.equals("int"))					// Integer
						var_dataType_string = "com.elranex.datatype.Integer";
					else if (varType.equals("uval") || varType.equals("float"))	// Real
						var_dataType_string = "com.elranex.datatype.Real";
					else if (varType.equals("enum") || varType.equals("string"))	// String
						var_dataType_string = "com.elranex.datatype.String";
					else if (varType.equals("bool"))					// Boolean
						var_dataType_string = "com.elranex.datatype.Bool";

					// Create the variable and add the limit for continuous variables
					DtScalarVariable current_variable_parameter = DtModelManager.createScalarVariable(varName, var_dataType_string, 1, variableScope, null, null);
					// The source tool becomes the Variable Type tag. As long as it differs from
					// Configuration Option Variable, the next apply() after an extraction removes
					// this parameter again.
					current_variable_parameter.setAppData("PowerFLOW","Variable Type",sourceTool);

					// A range limit is added only for Continuous numeric variables with one or two
					// legal values. Example: [0.5, 2] gives an inclusive range 0.5 to 2 on both
					// the limit and the problem info; ["", 10] sets only the upper bound 10; [3]
					// sets only the lower bound 3. A non-numeric entry makes new Double throw, and
					// the row is reported and dropped.
					boolean LimitAdded = (varClass.equals("Continuous") && (varType.equals("uval") || varType.equals("float") || varType.equals("int")) && LegalValues.size() > 0 && LegalValues.size() <= 2);
					if (LimitAdded) {
						Limit current_variable_limit = DtModelManager.createLimit("com.elranex.limit.Range");
						if (LegalValues.size() == 1 || LegalValues.size() == 2) {
							// Check if the min is a valid number
							String min_value_string = new String((String)LegalValues.get(0));
							if (!min_value_string.equals("")) {
								current_variable_limit.setLowerBound(new Double(min_value_string));
								current_variable_limit.setLowerInclusive(true);
								// Problem info is created lazily, so variables without bounds get
								// none.
								if (current_variable_parameter.getProblemInfo() == null)
									current_variable_parameter.setProblemInfo(DtModelManager.createProblemInfo());
								current_variable_parameter.getProblemInfo().setLowerBound(new Double(min_value_string));
							}
						}
						if (LegalValues.size() == 2) {
							// Check if the max is a valid number
							String max_value_string = new String((String)LegalValues.get(1));
							if (!max_value_string.equals("")) {
								current_variable_limit.setUpperBound(new Double(max_value_string));
								current_variable_limit.setUpperInclusive(true);
								if (current_variable_parameter.getProblemInfo() == null)
									current_variable_parameter.setProblemInfo(DtModelManager.createProblemInfo());
								current_variable_parameter.getProblemInfo().setUpperBound(new Double(max_value_string));
							}
						}
						// Add the limit to the variable
						current_variable_parameter.setLimit(current_variable_limit);
						logDebug("Added limit to " + current_variable_parameter.getName() + ": " + current_variable_parameter.getLimit().getLowerBound() + ", " + current_variable_parameter.getLimit().getUpperBound());
					}
					// Set default value if it exists (only available for design vars)
					if (isDesignSpace) {
						// Defaults are parsed by type: int 3 becomes Integer 3 and float 1.5
						// becomes Double 1.5. A bool is true only for a case-insensitive true, so
						// yes or 1 give false. A non-numeric default for a numeric type throws and
						// drops the row.
						if (varType.equals("int"))					// Integer
							current_variable_parameter.getValueObj().setValue(new Integer(varDefaultValue));
						else if (varType.equals("uval") || varType.equals("float"))	// Real
							current_variable_parameter.getValueObj().setValue(new Double(varDefaultValue));
						else if (varType.equals("enum") || varType.equals("string"))	// String
							current_variable_parameter.getValueObj().setValue(varDefaultValue);
						else if (varType.equals("bool"))					// Boolean
							current_variable_parameter.getValueObj().setValue(varDefaultValue.toLowerCase().equals("true"));
					}
					// Added only after every earlier step succeeded, so a failing row leaves no
					// partial parameter on the component.
					component.addParameter(current_variable_parameter);				
				}
			} catch (Exception e) {
				logError(e.getMessage());
				errors.add(e.getMessage());
			}
		}
		// Shows one popup for this list; the caller may show its own errors afterwards. An empty
		// list shows nothing.
		errorPopUpIfNeeded(errors, "Initializing Parameters");
	}

	/**
	 * Runs the extraction helper and keeps its design and response rows for the next apply();
	 * nothing is written to the component here. A modal notice must be dismissed before work
	 * starts. A completion notice follows even when errors occurred, then the collected errors. A
	 * thrown exception shows one error dialog, and rows already retrieved stay in the fields.
	 */
	private void extractParameters() {
		Vector<String> errors = new Vector<String>();

		// Cleared before extracting, so a failed extraction leaves both lists null. A following
		// Apply then keeps the extracted variables that the model has.
		design_space_variables = null;
		response_space_variables = null;
		
		try {
			String message = "Please click OK then\nwait for the extraction completed message...";
			showMessageDialog(this, message, "Parameter Extraction", JOptionPane.INFORMATION_MESSAGE, null);

			// In the cloud, also check the selected version path
			String powerflow_installation_path = get_local_variable("powerflow_installation_path");
			// Each tool path is the local value, with a version-based fallback only when that
			// local is null and a selector exists. In desktop mode m_versionSelector is null, so
			// only the local is used, even when it is null.
			if (powerflow_installation_path == null && m_powerflowConfig != null && m_versionSelector != null) {
				// Use selected product version to get path
				String selected_pf_version = m_versionSelector.GetPowerFLOWVersion();
				if (selected_pf_version != null) {
					Path pfPath = m_powerflowConfig.GetProductPath("PowerFLOW", selected_pf_version);
					if (pfPath != null)
						powerflow_installation_path = pfPath.toString();
				}
			}

			String powerdelta_launch_command = get_local_variable("powerdelta_launch_command");
			if (powerdelta_launch_command == null && m_powerflowConfig != null && m_versionSelector != null) {
				// Use selected product version to get path
				String selected_pd_version = m_versionSelector.GetPowerDELTAVersion();
				if (selected_pd_version != null) {
					Path pfPath = m_powerflowConfig.GetPowerDELTAExecutableCommand(selected_pd_version);
					if (pfPath != null)
						powerdelta_launch_command = pfPath.toString();
				}
			}

			String powercase_launch_command = get_local_variable("powercase_launch_command");
			if (powercase_launch_command == null && m_powerflowConfig != null && m_versionSelector != null) {
				// Use selected product version to get path
				String selected_pf_version = m_versionSelector.GetPowerFLOWVersion();
				if (selected_pf_version != null) {
					Path pfPath = m_powerflowConfig.GetPowerCASEExecutableCommand(selected_pf_version);
					if (pfPath != null)
						powercase_launch_command = pfPath.toString();
				}
			}

			String powerinsight_launch_command = get_local_variable("powerinsight_launch_command");
			if (powerinsight_launch_command == null && m_powerflowConfig != null && m_versionSelector != null) {
				// Use selected product version to get path
				String selected_pi_version = m_versionSelector.GetPowerINSIGHTVersion();
				if (selected_pi_version != null) {
					Path pfPath = m_powerflowConfig.GetPowerINSIGHTExecutableCommand(selected_pi_version);
					if (pfPath != null)
						powerinsight_launch_command = pfPath.toString();
				}
			}

			// Every input is pushed before extract(), including the coarse-to-fine settings, which
			// the execution helper receives as well.
			powerflow_extraction.setModelDirectory(model_directory_path.getText());
			setCoarseToFineSettings();
			powerflow_extraction.setPowerFlowInstallationPath(powerflow_installation_path);
			powerflow_extraction.setPowerDeltaLaunchCommand(powerdelta_launch_command);
			powerflow_extraction.setPowerCaseLaunchCommand(powercase_launch_command);
			powerflow_extraction.setPowerInsightLaunchCommand(powerinsight_launch_command);

			// Assume that extracting design and response spaces should start with the original code
			powerflow_extraction.setOriginalCodePath(true);

			// Set it as the current state for the execution object too
			powerflow_execution.setOriginalCodePath(true);

			// extract() reports failure through its returned string; an empty string means
			// success.
			String exception = powerflow_extraction.extract();
			// Only do this if we have an exception, otherwise the first error may be a warning
			if (!exception.equals(""))
				errors.add(exception);

			try {
				// Fetched even after a reported failure. A getter that throws leaves its field
				// null, and apply() still acts if the other list is non-null.
				design_space_variables = powerflow_extraction.getDesignSpaceVariables();
			} catch (Exception e) {
				logError("Design Space: " + e.getMessage());
				errors.add("Design Space: " + e.getMessage());
			}

			try {
				response_space_variables = powerflow_extraction.getResponseSpaceVariables();
			} catch (Exception e) {
				logError("Response Space: " + e.getMessage());
				errors.add("Response Space: " + e.getMessage());
			}

			message = "Extraction completed.";
			showMessageDialog(this, message, "Parameter Extraction", JOptionPane.INFORMATION_MESSAGE, null);

			// Display a popup error here to completely display the error!
			// The error will be repeated first in the logError too, so in the case the popup fails this is a fallback
			errorPopUpIfNeeded(errors, "Extract Parameters");
		} catch (Exception e) {
			String message = "Failed to extract parameters: " + e.getMessage();
			showMessageDialog(null, powerflow_support.formatStringForPopUp(message), "ERROR", JOptionPane.ERROR_MESSAGE, null);
		}
	}
	
	/**
	 * Shows the saved parameter's string in the field, or default_value when the lookup throws.
	 * Only populateGUI calls these loaders, so reopening the editor replaces unsaved widget edits.
	 */
	private void update_local_parameter(JTextField item, String parameter_name, String default_value) throws VariableException {
		// Default Value
		String string_value = default_value;
		// Check to see if the parameter is set
		try {
			string_value = ((DtScalarVariable)component.getParameter(parameter_name)).getValueObj().getAsString();
		} catch (Exception e) {
			// nothing to do, keep the default value
		}

		// Sets the visible command
		item.setText(string_value);
	}

	/**
	 * Same rule for checkboxes: a readable saved value wins, and any lookup exception keeps
	 * default_value.
	 */
	private void update_local_parameter(JCheckBox item, String parameter_name, boolean default_value) throws VariableException {
		// Default Value
		boolean boolean_value = default_value;
		// Check to see if the parameter is set
		try {
			boolean_value = ((DtScalarVariable)component.getParameter(parameter_name)).getValueObj().getAsBoolean();
		} catch (Exception e) {
			// nothing to do, keep the default value
		}

		// Sets the visible command
		item.setSelected(boolean_value);
	}

	/**
	 * Replaces the combo's items with items, then selects the saved name or default_value.
	 * Selection is skipped for an empty list. For a non-editable JComboBox, a name not in the list
	 * leaves the first added item selected.
	 */
	private void update_local_parameter(JComboBox<String> item, String parameter_name, String default_value, Vector<String> items) throws VariableException {
		// Empty out the list
		item.removeAllItems();
		for (String next : items)
			item.addItem(next);
		
		// Default Value
		String string_value = default_value;
		// Check to see if the parameter is set
		try {
			string_value = ((DtScalarVariable)component.getParameter(parameter_name)).getValueObj().getAsString();
		} catch (Exception e) {
			// nothing to do, keep the default value
		}

		if (items.size() != 0)
			item.setSelectedItem(string_value);
	}

	/**
	 * Re-lists case files from the current model directory and keeps the user's selections where
	 * possible. Example: fine selection b among [a, b], rescanned to [a, b, c], restores b. If b
	 * has vanished, the non-editable combo keeps a, the first item added. get_case_file_list
	 * already turns failures into empty lists.
	 */
	private void update_coarse_to_fine_comboboxes() {
		String existing_coarse_selection = new String("");
		if (coarse_case_file_combo.getItemCount() > 0)
			existing_coarse_selection = coarse_case_file_combo.getSelectedItem().toString();

		String existing_fine_selection = new String("");
		if (fine_case_file_combo.getItemCount() > 0)
			existing_fine_selection = fine_case_file_combo.getSelectedItem().toString();
		
		try {
			Vector<String> case_files = get_case_file_list(true, model_directory_path.getText());
			coarse_case_file_combo.removeAllItems();
			for (String value : case_files) {
				coarse_case_file_combo.addItem(value);
			}			
		} catch (Exception e) {
			// nothing to do, the reference will be empty
		}

		try {
			Vector<String> case_files = get_case_file_list(false, model_directory_path.getText());
			fine_case_file_combo.removeAllItems();
			for (String value : case_files) {
				fine_case_file_combo.addItem(value);
			}			
		} catch (Exception e) {
			// nothing to do, the reference will be empty
		}

		// Restore the previous selections
		coarse_case_file_combo.setSelectedItem(existing_coarse_selection);
		fine_case_file_combo.setSelectedItem(existing_fine_selection);
	}
	
	/**
	 * Fills both combos and selects the names saved as coarse_case_file and fine_case_file. The
	 * empty default matches no listed file, so without a saved name the first listed file stays
	 * selected.
	 */
	private void initialize_coarse_to_fine_comboboxes() {
		try {
			update_local_parameter(coarse_case_file_combo,  "coarse_case_file", "", get_case_file_list(true, model_directory_path.getText()));
		} catch (Exception e) {
			// nothing to do
		}
		try {
			update_local_parameter(fine_case_file_combo,  "fine_case_file", "", get_case_file_list(false, model_directory_path.getText()));
		} catch (Exception e) {
			// nothing to do
		}
	}
	
	/**
	 * Loads every widget from component parameters, falling back to per-widget defaults. The
	 * delta, case, solver and insight steps and both solver-step boxes default on, the launch
	 * command defaults to exaqsub, and text fields default to empty. The model directory comes
	 * first because the case lists, open buttons and extract button depend on it.
	 */
	private void populateGUI() throws VariableException {

		update_local_parameter(this.model_directory_path, "model_directory_path", "");
		// Called explicitly because setText fires no document event when both the saved directory
		// and the field are empty, yet the dependent controls still need their initial state.
		model_directory_affects(); // TO GET THINGS TO WORK
		update_local_parameter(this.coarse_to_fine_checkbox, "coarse_to_fine_checkbox", false);
		this.saved_coarse_to_fine_checkbox = coarse_to_fine_checkbox.isSelected(); // to initialize it
		initialize_coarse_to_fine_comboboxes();
		// Runs after initialization, so the saved selections become the existing ones that the
		// rescan preserves.
		update_coarse_to_fine_comboboxes();
		
		coarse_to_fine_checkbox_affects(true);
		affect_extract_button();
		
		update_local_parameter(seed_file_path, "seed_file_path", "");
		update_local_parameter(powerdelta_checkbox, "powerdelta_checkbox", true);

		update_local_parameter(pre_powercase_checkbox, "pre_powercase_checkbox", false);
		update_local_parameter(pre_powercase_command, "pre_powercase_command", "");
		update_local_parameter(powercase_checkbox, "powercase_checkbox", true); 
		update_local_parameter(powerflow_checkbox, "powerflow_checkbox", true); // Run PowerFLOW
		update_local_parameter(post_simulation_command, "post_simulation_command", "");
		update_local_parameter(powerinsight_checkbox, "powerinsight_checkbox", true); // Run PowerINSIGHT
		update_local_parameter(post_simulation_checkbox, "post_simulation_checkbox", false);
		update_local_parameter(dont_wait_checkbox, "dont_wait_checkbox", false);
		
		// Only the desktop layout has this field. The default exaqsub applies when no parameter is
		// saved.
		if (powerflow_launch_command != null)
			update_local_parameter(powerflow_launch_command, "powerflow_launch_command", "exaqsub");
		update_local_parameter(powerflow_launch_command_arguments, "powerflow_launch_command_arguments", "");
		update_local_parameter(pre_solver_steps_checkbox, "pre_solver_steps_checkbox", true);
		update_local_parameter(post_solver_steps_checkbox, "post_solver_steps_checkbox", true);
		
		try {
			// Restores the cloud launcher widgets from the stored version: an empty version checks
			// Use Default, and any other value unchecks it and shows the version. A null version
			// skips the block. The catch also covers the desktop layout, where the launcher
			// widgets were never created.
			String powerflowLauncherVersion = get_local_variable("powerflow_launcher_version");
			if (powerflowLauncherVersion != null) {
				if (powerflowLauncherVersion.isEmpty()) {
					// Check Use Default Launcher
					m_cb_useDefaultPowerflowLauncher.setSelected(true);
				} else {
					// Uncheck Use Default Launcher
					m_cb_useDefaultPowerflowLauncher.setSelected(false);
					// Show version in the text field
					m_tf_PowerflowLauncherVersion.setText(powerflowLauncherVersion);
				}
				// Just in case this was checked or unchecked, run the listener
				actionLauncherVersion();
			}
		} catch (Exception e) {
			// nothing to do - don't set anything
		}
		
		// Only the cloud layout has a selector. ReloadConfig runs before the saved versions are
		// applied. Delta, insight and solver versions are set in that order, each in its own try,
		// so one failure leaves the other two.
		if (m_versionSelector != null) {
			m_versionSelector.ReloadConfig();
			try {
				String powerdelta_version = get_local_variable("powerdelta_version");
				m_versionSelector.SetPowerDELTAVersion(powerdelta_version);
			} catch (Exception e) {
				// nothing to do - don't set anything
			}
			try {
				String powerinsight_version = get_local_variable("powerinsight_version");
				m_versionSelector.SetPowerINSIGHTVersion(powerinsight_version);
			} catch (Exception e) {
				// nothing to do - don't set anything
			}
			try {
				String powerflow_version = get_local_variable("powerflow_version");
				m_versionSelector.SetPowerFLOWVersion(powerflow_version);
			} catch (Exception e) {
				// nothing to do - don't set anything
			}
		}
	}

	/**
	 * Cloud only: dereferences both launcher widgets. When checked, it clears, greys and disables
	 * the version field; apply() ignores the field then and stores an empty version. When
	 * unchecked, it re-enables the field with a hint text but does not restore earlier text.
	 */
	private void actionLauncherVersion() {
		if (m_cb_useDefaultPowerflowLauncher.isSelected()) {
			// If selected, we disable the text field and make it gray
			m_tf_PowerflowLauncherVersion.setPlaceholderText("");
			m_tf_PowerflowLauncherVersion.setText("");
			m_tf_PowerflowLauncherVersion.setBackground(new Color(235, 235, 228));
			m_tf_PowerflowLauncherVersion.setEnabled(false);
		} else {
			// If unselected, we enable the text field and make it white
			m_tf_PowerflowLauncherVersion.setPlaceholderText("Enter launcher version...");
			m_tf_PowerflowLauncherVersion.setBackground(Color.WHITE);
			m_tf_PowerflowLauncherVersion.setEnabled(true);
		}
	}
}
