/*
 * Preference panel for choosing the Word component's default document close option from a combo
 * box. The constructor lays out a label, the combo and a filler row, then initialize adds the
 * three choices and selects the stored preference by its index. apply writes the selected index
 * back to the same preference, so the order of the combo items must match the stored integer
 * values.
 */
package com.elranex.component.word;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.ExceptionHandler;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class WordPrefEditor extends AbstractPreferencePanel
{

    private static final transient Class CLASS = WordPrefEditor.class;
    private JLabel techLabel = new JLabel(ResMgr.getMessage(
	    WordPrefEditor.CLASS, 98807, "Default document close option:"));
    private JComboBox closeCombo = new JComboBox();
    private Preference closePref;
    /**
     * Set in initialize and read again by getIcon; stays null if that lookup fails.
     */
    private MetaModel metaModel;

    public WordPrefEditor()
    {
	try
	{
	    jbInit();
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Internal private method to initialize gui objects.
     * 
     * @throws Exception Exception thrown by method.
     */
    private void jbInit() throws Exception
    {
	EtchedBorder border1 = new EtchedBorder(EtchedBorder.RAISED,
		Color.white, new Color(142, 142, 142));
	TitledBorder titledBorder1 = new TitledBorder(border1, ResMgr
		.getMessage(CLASS, 24749, "Word Preferences"));
	setLayout(new GridBagLayout());
	setBorder(titledBorder1);
	this.add(techLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
			5, 0, 0), 0, 0));
	this.add(closeCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
			5, 0, 0), 0, 0));
	// An empty label with vertical weight takes up the remaining height, which keeps the row above
	// at the top of the panel.
	this.add(new JLabel(), new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0,
		GridBagConstraints.NORTH, GridBagConstraints.VERTICAL,
		new Insets(5, 5, 0, 0), 0, 0));
	initialize();
    }

    public Component getPanel()
    {
	return this;
    }

    /**
     * @see com.elranex.sdk.preferences.AbstractPreferencePanel#initialize()
     */
    public void initialize()
    {
	try
	{
	    closeCombo.addItem(ResMgr.getMessage(CLASS, 16739, "Leave open"));
	    closeCombo.addItem(ResMgr.getMessage(CLASS, 35568,
		    "Close after job completes"));
	    closeCombo.addItem(ResMgr.getMessage(CLASS, 89463,
		    "Close after each execution"));
	    metaModel = MetaModelManager.instance().lookupMetaModel(
		    "com.elranex.component.Word");

	    closePref = metaModel.getPreferences().getPreference("Default close option");
	    int closeDocs = closePref.getAsInt();
	    // The stored integer is used directly as the combo index, so 1 selects "Close after job
	    // completes"; a value outside 0 to 2 throws and the error dialog is shown.
	    closeCombo.setSelectedIndex(closeDocs);
	}
	catch (Exception ex)
	{
	    ExceptionHandler.showSystemError(this, ex, new IString(CLASS,
		    54880, "Error updating Word preferences panel"));
	}
    }

    /**
     * @see com.elranex.sdk.preferences.AbstractPreferencePanel#apply()
     */
    public boolean apply()
    {
	try
	{
	    // If the preference was never loaded or saving fails, the error is shown and false is
	    // returned.
	    closePref.setValue(closeCombo.getSelectedIndex());
	    return true;
	}
	catch (Exception ex)
	{
	    ExceptionHandler.showSystemError(this, ex, new IString(CLASS,
		    93819, "Error setting Word preferences"));
	}

	return false;
    }

    /**
     * @returns String The text to display in lists
     */
    public String toString()
    {
	return ResMgr.getMessage(CLASS, 70484, "Word");
    }

    /**
     * @see com.elranex.sdk.preferences.AbstractPreferencePanel#getIcon()
     */
    public Icon getIcon()
    {
	try
	{
	    // Gives the size-16 icon, or null if the meta model is missing or the lookup throws.
	    return metaModel.getIcon(16);
	}
	catch (Exception e)
	{
	    return null;
	}
    }
}
