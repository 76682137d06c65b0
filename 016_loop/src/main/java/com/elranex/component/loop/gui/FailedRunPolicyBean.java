/*
 * Shows a labelled combo box for choosing what a loop does when one subflow run fails. The combo
 * displays localized labels but stores and returns the matching policy key, so setPolicy and
 * getPolicy work in keys.
 */
package com.elranex.component.loop.gui;

import com.elranex.common.gui.EComboBox;
import com.elranex.sdk.resmgr.ResMgr;

import javax.swing.JLabel;
import javax.swing.JPanel;

class FailedRunPolicyBean extends JPanel
{
    private static final transient Class CLASS = FailedRunPolicyBean.class;

    /**
     * Keys are paired with policyLabels by position, so both arrays must keep the same order and
     * length.
     */
    private static final String[] policyNames = { "fail", "ignore" };

    private static final String[] policyLabels = { ResMgr.getMessage(CLASS, 59371, "Fail Loop"),
						   ResMgr.getMessage(CLASS, 59426, "Ignore run and Continue") };

    private EComboBox policyBox = new EComboBox(policyLabels, policyNames);

    public FailedRunPolicyBean()
    {
	add( new JLabel( ResMgr.getMessage(CLASS, 96875, "Action when a run fails")) );
	add( this.policyBox );
    }

    public void setPolicy(String policy)
    {
	this.policyBox.setSelectedAppData(policy);
    }

    public String getPolicy()
    {
	return (String) this.policyBox.getSelectedAppData();
    }
}
