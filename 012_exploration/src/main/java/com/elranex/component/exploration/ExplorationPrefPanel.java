package com.elranex.component.exploration;

import com.elranex.common.gui.ETextArea;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.PluginChooserCombo;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.preferences.AbstractPreferencePanel;
import com.elranex.sdk.preferences.Preference;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Exploration preference panel. 
 */
public class ExplorationPrefPanel extends AbstractPreferencePanel {

	@SuppressWarnings("unchecked")
	private static final transient Class CLASS = ExplorationPrefPanel.class;

	private JLabel strategyLabel = new JLabel(ResMgr.getMessage(CLASS, 18590, "Default Strategy:"));
	private PluginChooserCombo strategyCombo = new PluginChooserCombo();
	private ETextArea errorLabel = new ETextArea();
	private Preference strategyPref;
	private MetaModel metaModel;
	private String pluginNotFound = ResMgr.getMessage(CLASS, 8942, "Plugin not found");
	
 	/**
 	 * Default constructor.
 	 */
 	public ExplorationPrefPanel() {
 		// Failures during layout are only printed, so the constructor still returns a panel.
 		try {
 			jbInit();
 		} catch(Exception e) {
 			e.printStackTrace();
 		}
 	}
		
	/**
	 * Component initialization.
	 */
	private void jbInit() throws Exception  {
		EtchedBorder raised = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142, 142, 142));
		TitledBorder border = new TitledBorder(raised, ResMgr.getMessage(CLASS, 34127, "Exploration Preferences"));
		this.setLayout(new GridBagLayout());    
		this.setBorder(border);
		
		// Row 1 is left empty. The error text sits on row 2, spans all three columns and takes the
		// spare vertical space (weighty 1.0).
		this.add(strategyLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		this.add(strategyCombo, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		this.add(errorLabel, new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0 ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));		

		errorLabel.setLabelMode();
		errorLabel.setForeground(Color.red);
		
		// This must run after the components are added, because it writes to the combo and the
		// error area.
		initialize();
	}	

	/**
	 * Returns the panel for this preferences.
	 */
	public Component getPanel() {
	 	return this;
	}

	/**
	 * Initialize the preferences.  Reads the stored default strategy and
	 * selects it in the combo, or shows an error if it is not found. 
	 */
	public void initialize() {
		try {
			// The plug-in list must be loaded before a default can be selected in it.
			strategyCombo.setPluginType("Exploration Strategy", null);
			
			// load the default strategy preference
			metaModel = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Exploration");

			strategyPref = metaModel.getPreferences().getPreference("Default Strategy");
			String defaultPlugin = strategyPref.getAsString();
		
			// did it work?
			if (strategyCombo.setSelectedPlugin(defaultPlugin) == -1) {
				String errorMsg = ResMgr.getMessage(CLASS, 84839, "The default strategy specified in the preferences ({0}) could not be found in the Library", defaultPlugin);
				errorLabel.setText(errorMsg);
				errorLabel.setVisible(true);
				strategyCombo.setAllowNone(true);
				strategyCombo.setSelectedPlugin(null);
				
			}
		} catch (Exception e) {
			ExceptionHandler.showSystemError(this, e, new IString(CLASS, 27002, "Error updating Exploration preferences panel"));
		}
	}
	
	/**
	 * Stores the selected strategy in the default strategy preference.
	 */
	public boolean apply() {
		// With nothing selected, for example after a missing default, the stored preference is
		// kept and the apply counts as successful.
		if (strategyCombo.getSelectedPlugin() == null) {
			return true;
		}
		
		try {
			strategyPref.setValue(strategyCombo.getSelectedPlugin().getName());
		
			// it worked, change error message
			errorLabel.setVisible(false);
			strategyCombo.setAllowNone(false);
			return true;
		} catch (Exception e) {
			ExceptionHandler.showSystemError(this, e, new IString(CLASS, 94613, "Error setting Exploration preferences"));
			return false;
		} 
	}

	/**
	 * Returns the name of this panel for the tree.
	 */
	public String toString() {
		return ResMgr.getMessage(CLASS, 31395, "Exploration");
	}

	/**
	 * Returns the icon for this panel for the tree.
	 * @return the icon for this panel
	 */
	 public Icon getIcon() {
	 	try {
	 		// metaModel is set in initialize(). If it is unset or the lookup fails, no icon is
	 		// shown.
	 		return metaModel.getIcon(16);
	 	} catch(Exception e) {
	 		return null;
	 	}	 		
 	}

}
