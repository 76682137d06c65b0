/*
 * Preference panel for choosing the default reliability technique. The constructor builds the
 * layout through jbInit, which ends by calling initialize. initialize fills the combo with
 * "Reliability Technique" plug-ins and selects the technique stored in the component meta model's
 * "Default Reliability Technique" preference. If that technique is not in the library, a red
 * message is shown and the combo allows no selection. apply writes the chosen technique's name
 * back to the same preference.
 */
package com.elranex.component.reliability;

import com.elranex.common.gui.ETextArea;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.PluginChooserCombo;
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
 * Panel for setting Reliability specific preferences
 */

public class RBDPrefPanel extends AbstractPreferencePanel
{
	private static final transient Class CLASS =  RBDPrefPanel.class;
	
	private JLabel techLabel = new JLabel(
		ResMgr.getMessage(CLASS, 30675, "Default Reliability Technique:"));
	
	private PluginChooserCombo techCombo = new PluginChooserCombo();
	
	private ETextArea errorLabel = new ETextArea();
    /**
     * Looked up in initialize and kept so that apply writes to the same preference object.
     */
    private Preference techPref;
    private String pluginNotFound = ResMgr.getMessage(CLASS, 1320, "Plug-in not found");

	public RBDPrefPanel()
	{
		super();
		
		try
		{
			// An exception from building the layout is caught here and not reported, which can
			// leave the panel partly built.
			jbInit();
		}
		catch(Exception e)
		{
		}
	}

	private void jbInit() throws Exception
	{
		EtchedBorder etchedBorder = new EtchedBorder(EtchedBorder.RAISED,
				Color.white,new Color(142, 142, 142));
		TitledBorder titledBorder = new TitledBorder(etchedBorder,
				ResMgr.getMessage(CLASS, 161, "Reliability Preferences"));
		this.setLayout(new GridBagLayout());
		this.setBorder(titledBorder);
		
		// labels and texts
		this.add(techLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			

		this.add(techCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            
            
	    // The error text spans both columns in row 1 and takes the leftover vertical space
	    // (weighty 1.0).
	    this.add(errorLabel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
			    ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		errorLabel.setLabelMode();	    
        errorLabel.setForeground(Color.red);
		
		// Runs last, because it fills the combo and may show the error label built above.
		initialize();
	}

    public Component getPanel()
    {
	    return this;
    }

	public void initialize()
	{
    	try
    	{
    		techCombo.setPluginType("Reliability Technique", null);
    	
    		setMetaModel(MetaModelManager.instance().lookupMetaModel(
                "com.elranex.component.Reliability"));

            techPref = getMetaModel().getPreferences().getPreference(
                "Default Reliability Technique");
    		
            String defaultTech = techPref.getAsString();
                
            // A return of -1 means the stored name matched no plug-in. "None" is then allowed and
            // the selection cleared, so apply saves nothing until the user picks a technique.
            if(techCombo.setSelectedMetaModel(defaultTech) == -1)
            {
                errorLabel.setText(ResMgr.getMessage(CLASS, 83114,
                        "The default technique specified in the preferences ({0}) could not be found in the Library",
                        defaultTech));
                errorLabel.setVisible(true);
                techCombo.setAllowNone(true);
                techCombo.setSelectedMetaModel(null);
            }
    	}
    	catch(Exception exc)
    	{
    		// Any failure while loading the combo, the meta model or the preference is shown in a
    		// dialog rather than thrown.
    		ExceptionHandler.showSystemError(this, exc,
    				new IString(CLASS, 71808,
                        "Error updating Reliability preferences panel"));
    	}
	}

    public boolean apply()
    {
        // With nothing selected, the stored preference is left unchanged and the panel still
        // reports success.
        if(techCombo.getSelectedMetaModel() == null)
        {
            return true;
        }
        try
        {   
            techPref.setValue(techCombo.getSelectedMetaModel().getName());

            // After a successful save, the error is hidden and an empty selection is disallowed
            // again.
            errorLabel.setVisible(false);
            techCombo.setAllowNone(false);
        }
        catch (Exception exc)
        {
    		ExceptionHandler.showSystemError(this, exc,
    				new IString(CLASS, 12677, "Error setting Reliability preferences"));
        }
        return true;
    }

	@Override
	public String toString()
	{
        return ResMgr.getMessage(CLASS, 72324, "Reliability");
	}
 
 	public Icon getIcon()
	{
		try
		{
			// Requests the 16-pixel icon from the meta model; any failure, including a meta model
			// that was never set, gives null.
			return getMetaModel().getIcon(16); 
		}
		catch (Exception e)
		{
			return null;
		}
	}
    
    public boolean cancel()
    {
        return true;
    }
}
