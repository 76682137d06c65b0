/*
 * Swing panel for the calculator's global preferences. The constructor lays out a
 * default-editor-mode combo box and an exceptional-values check box. initialize then loads both
 * Preference objects from the calculator meta-model and shows their values. apply writes the
 * controls back into those same Preference objects, so initialize must have run first;
 * CalculatorEditor reads both keys when it initializes and opens.
 */
package com.elranex.component.calculator;

import com.elranex.common.gui.EComboBox;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.preferences.AbstractPreferencePanel;
import com.elranex.sdk.preferences.Preference;
import com.elranex.sdk.preferences.PreferenceSet;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Calculator preferences panel.
 */
public class CalculatorPreferencesPanel extends AbstractPreferencePanel {
	/** Logging class */
	private static final transient Class<?> CLASS = CalculatorPreferencesPanel.class;

	/**
	 * Key shared with CalculatorEditor.open, which prefills an empty expression with the
	 * AllowExceptionalValue option when this is true.
	 */
	public static final String PREFERENCE_ALLOW_EXCEPTIONAL_VALUE_NAME = "allowExceptionalValue";

	/** Editor mode combo box item "Expanded" */
	private static final String COMBO_ITEM_EXPANDED = ResMgr.getMessage(CLASS, 36954, "Expanded"); //$NON-NLS-1$

	/** Editor mode combo box item "Collapsed" */
	private static final String COMBO_ITEM_COLLAPSED = ResMgr.getMessage(CLASS, 63249, "Collapsed"); //$NON-NLS-1$
	
	/** "Allow Exceptional Values" label */
	private static final String LABEL_ALLOW_EXCEPTIONAL_VALUE = ResMgr.getMessage(CLASS, 47543, 
	"Allow exceptional values (NaN, Infinity)"); //$NON-NLS-1$

	/** Editor mode combo box */
	private EComboBox cmboEditorMode;
	
	/** The MetaModel instance for Calculator */
	private MetaModel metaModel;

	/** "Allow Exceptional Values" check box */
	private JCheckBox allowExceptionalValueCheckBox;

	/** Editor mode preference */
	private Preference editorModePreference;
	
	/** "Allow Exceptional Values" preference */
	private Preference allowExceptionalValuePreference;

	/**
	 * Creates a new instance of CalculatorPreferencesPanel
	 */
	public CalculatorPreferencesPanel() {
		jbInit();
	}
	
	/**
	 * Initialize the GUI.
	 */
	private void jbInit() {
		EtchedBorder etchedBorder = new EtchedBorder(EtchedBorder.RAISED,
				Color.white, new Color(142, 142, 142));
		this.setBorder(new TitledBorder(etchedBorder, 
				ResMgr.getMessage(CLASS, 2504, "Calculator Preferences"))); //$NON-NLS-1$
		
		// Row 0 holds the mode label and combo box, and row 1 the check box spanning both columns.
		// Row 2 is an empty label with full weights that takes the spare space and keeps the
		// controls at the top.
		this.setLayout(new GridBagLayout());

		// The editor mode label
		this.add(new JLabel(ResMgr.getMessage(CLASS, 4210, "Default Editor Mode:")),
						new GridBagConstraints
							(0, 0, 1, 1, 0.0, 0.0, 
							GridBagConstraints.WEST, GridBagConstraints.NONE, 
							new Insets(5, 5, 5, 0), 0, 0));
		
		// The editor mode combo box
		String[] appData = {"expanded", "collapsed"};
		// The localized labels are only shown; the paired app data "expanded" or "collapsed" is
		// what gets stored. CalculatorEditor treats any stored value other than "collapsed" as
		// expanded.
		cmboEditorMode = new EComboBox(new String[] {COMBO_ITEM_EXPANDED, COMBO_ITEM_COLLAPSED}, appData);
		this.add(cmboEditorMode, 
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, 
							new Insets(5, 5, 5, 5), 0, 0));
		
		// "Allow Exceptional Values" checkbox
		this.allowExceptionalValueCheckBox = new JCheckBox(LABEL_ALLOW_EXCEPTIONAL_VALUE);
		this.add(allowExceptionalValueCheckBox, 
				new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, 
						new Insets(5, 5, 5, 5), 0, 0));
		
		// Filler
		this.add(new JLabel(), 
					new GridBagConstraints(0, 2, 0, 1, 1.0, 1.0,
							GridBagConstraints.WEST, GridBagConstraints.BOTH,
							new Insets(0, 0, 0, 0), 0, 0));
		
		// Runs last because it writes into the combo box and check box created above.
		this.initialize();
	}

	public Component getPanel() {
		return this;
	}

	/**
	 * @see com.elranex.sdk.preferences.AbstractPreferencePanel#initialize()
	 */
	public void initialize() {
		try {
			// Kept in a field because getIcon reads it later.
			this.metaModel = MetaModelManager.instance().lookupMetaModel(
					"com.elranex.component.Calculator");
			
			// Determine editor mode.
			PreferenceSet prefs = metaModel.getPreferences();

			
			// The same key CalculatorEditor reads, with "expanded" as its fallback there.
			this.editorModePreference = prefs.getPreference(
					"Default Editor Mode");
			this.cmboEditorMode.setSelectedAppData(editorModePreference.getAsString());
			
			this.allowExceptionalValuePreference = prefs.getPreference(PREFERENCE_ALLOW_EXCEPTIONAL_VALUE_NAME);
			this.allowExceptionalValueCheckBox.setSelected(
					allowExceptionalValuePreference.getAsBoolean());

		} catch (Exception e) {
			// Errors go to a dialog rather than propagating, so construction still completes when
			// the preferences cannot be read.
			ExceptionHandler.showSystemError(
					this,
					e,
					new IString(CLASS, 58966, "Error updating Calculator preferences panel"));
		}
	}
	
	/**
	 * @see com.elranex.sdk.preferences.AbstractPreferencePanel#apply()
	 */
	public boolean apply() {
		// Returns true only if both values were stored; on any exception the error is shown and
		// false is returned.
		try {
			editorModePreference.setValue((String) cmboEditorMode.getSelectedAppData());
			allowExceptionalValuePreference.setValue(allowExceptionalValueCheckBox.isSelected());
			
			// All done.
			return true;
		} catch (Exception e) {
			ExceptionHandler.showSystemError(
					this,
					e,
					new IString(CLASS, 42715, "Error setting Calculator preferences"));
		}
		
		return false;
	}

	@Override
	public String toString() {
		return ResMgr.getMessage(CLASS, 98432, "Calculator");
	}

	public Icon getIcon()
	{
		try {
			// Any failure, including a null metaModel after a failed lookup, yields no icon
			// instead of an exception.
			return this.metaModel.getIcon(16);
		} catch (Exception e) {
			return null;
		}
	}
	
}
