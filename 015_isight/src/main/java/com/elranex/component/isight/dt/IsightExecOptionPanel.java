/*
 * Builds an options form for how iSIGHT is run: a retry count, a retry interval with a
 * minutes/seconds unit, and checkboxes for showing iSIGHT, closing it after execution and
 * reinitializing it each run. Callers read and write the settings through string and boolean
 * accessors, and the retry fields are returned as raw text. The unit combo's listener rescales the
 * interval text whenever the unit changes, using previuosUnit to remember which unit the text is
 * in. checkBoxDependency ties the close checkbox to the show checkbox, and dispose releases the
 * listener and widgets, so it must come after the last accessor call.
 */
package com.elranex.component.isight.dt;

import com.elranex.common.gui.ECheckBox;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.entryfields.IntegerTextField;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class IsightExecOptionPanel extends EPanel {
    /*
     * I18N support
     */
    private final static transient Class CLASS = IsightExecOptionPanel.class;

    private static String MIN = "MIN";
    private static String SEC = "SEC";

    /**
     * Each row pairs a localized label (column 0) with a unit key (column 1); createTimeCombo adds
     * labels in array order, so combo index i always names row i.
     */
    private String[][] timeData = {
	    { ResMgr.getMessage(CLASS, 54426, "minutes"), MIN },
	    { ResMgr.getMessage(CLASS, 18391, "seconds"), SEC } };
    private BorderLayout borderLayout1 = new BorderLayout();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private EComboBox timeCombo = new EComboBox();
    private IntegerTextField retryTime = new IntegerTextField(2);
    private IntegerTextField retryNumber = new IntegerTextField(2);
    private EPanel retryPanel = new EPanel();
    private EPanel sentencePanel1 = new EPanel();
    private EPanel sentencePanel2 = new EPanel();
    private EPanel topPanel = new EPanel(new BorderLayout());
    private ELabel maxRetriesLabel = new ELabel(ResMgr.getMessage(CLASS, 86748,
	    "Retry iSIGHT license check "));
    private ELabel timesLabel = new ELabel(ResMgr.getMessage(CLASS, 11905,
	    "times,"));
    private ELabel retryLicenseAfterLabel = new ELabel(ResMgr.getMessage(
	    CLASS, 42463, "at intervals of "));
    private ECheckBox checkVisible = new ECheckBox(ResMgr.getMessage(CLASS,
	    87593, "Show iSIGHT during execution"), false);
    private ECheckBox checkOpenAfterExec = new ECheckBox(ResMgr.getMessage(
	    CLASS, 65272, "Close iSIGHT after execution"), false);
    private ECheckBox reinitForEachExec = new ECheckBox(ResMgr.getMessage(
	    CLASS, 4019,
	    "Reinitialize iSIGHT for each execution"), false);

    /**
     * Unit the retry time text is currently expressed in; it starts as MIN to match the combo's
     * initial index 0, and the listener compares it with the new selection to decide whether to
     * convert.
     */
    private String previuosUnit = MIN;

    private TimeComboListener timeComboListener = new TimeComboListener();
    FlowLayout flowLayout1 = new FlowLayout();
    FlowLayout flowLayout2 = new FlowLayout();

    /**
     * Constructor
     */
    public IsightExecOptionPanel() {
	jbInit();
    }

    /**
     * Component initialization.
     */
    private void jbInit() {
	this.setLayout(borderLayout1);

	retryPanel.setLayout(gridBagLayout1);
	sentencePanel1.setLayout(flowLayout1);
	sentencePanel2.setLayout(flowLayout2);
	flowLayout1.setAlignment(FlowLayout.LEFT);
	flowLayout2.setAlignment(FlowLayout.LEFT);

	retryPanel.add(sentencePanel1, new GridBagConstraints(0, 0, 1, 1, 1.0,
		0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		new Insets(5, 5, 5, 5), 0, 0));
	retryPanel.add(sentencePanel2, new GridBagConstraints(0, 1, 1, 1, 1.0,
		0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		new Insets(5, 5, 5, 5), 0, 0));

	sentencePanel1.add(maxRetriesLabel, null);
	sentencePanel1.add(retryNumber, null);
	sentencePanel1.add(timesLabel, null);
	sentencePanel1.add(retryLicenseAfterLabel, null);
	sentencePanel1.add(retryTime, null);
	sentencePanel1.add(timeCombo, null);

	// The initial selection is made before the listener is attached, so it triggers no conversion.
	this.createTimeCombo();

	retryTime.setColumns(5);
	retryTime.setName(ResMgr.getMessage(CLASS, 16738, "retryAfter"));

	retryNumber.setColumns(3);
	retryNumber.setName(ResMgr.getMessage(CLASS, 57924, "retryNumber"));

	retryPanel.add(checkVisible, new GridBagConstraints(0, 2, 1, 1, 0.0,
		0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(5, 5, 0, 5), 0, 0));
	checkVisible.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae) {
		checkBoxDependency();
	    }
	});

	// Close-after-exec starts checked and locked; since the show checkbox starts unchecked,
	// checkBoxDependency keeps it that way.
	checkOpenAfterExec.setSelected(true);
	checkOpenAfterExec.setEnabled(false);
	this.checkBoxDependency();

	retryPanel.add(checkOpenAfterExec, new GridBagConstraints(0, 3, 1, 1,
		0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(0, 40, 5, 5), 0, 0));

	checkOpenAfterExec.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae) {
		if (checkOpenAfterExec.isSelected()) {
		    checkVisible.setSelected(true);
		}
	    }
	});

	retryPanel.add(reinitForEachExec, new GridBagConstraints(0, 4, 1, 1,
		0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		new Insets(5, 5, 5, 5), 0, 0));

	this.topPanel.add(this.retryPanel, BorderLayout.CENTER);
	this.add(this.topPanel, BorderLayout.NORTH);
    }

    /**
     * Dependency between checkboxes
     */
    private void checkBoxDependency() {

	// Invariant: while iSIGHT is hidden, close-after-exec is forced on and disabled; showing
	// iSIGHT only re-enables it and keeps whatever check it has.
	if (!checkVisible.isSelected()) {
	    checkOpenAfterExec.setSelected(true);
	    checkOpenAfterExec.setEnabled(false);
	} else {
	    checkOpenAfterExec.setEnabled(true);
	}

    }

    /**
     * Fills the time unit combo box and registers its listener.
     */
    private void createTimeCombo() {

	for (int i = 0; i < timeData.length; i++) {
	    this.timeCombo.addItem(timeData[i][0]);
	}

	timeCombo.setSelectedIndex(0);
	timeCombo.addActionListener(this.timeComboListener);
    }

    /**
     * sets the time previos unit
     * 
     * @param unit
     *            the unit key to select
     */
    public void setTimeUnit(String unit) {
	// An unmatched key is still stored here while the combo keeps its selection; a match, ignoring
	// case, stores the canonical key, e.g. "sec" becomes SEC and index 1. Because previuosUnit is
	// set before the index, the combo listener, if notified, sees equal units and leaves the text
	// unchanged.
	this.previuosUnit = unit;
	for (int i = 0; i < this.timeData.length; i++) {
	    if (this.timeData[i][1].equalsIgnoreCase(unit)) {
		this.previuosUnit = this.timeData[i][1];
		this.timeCombo.setSelectedIndex(i);
		break;
	    }
	}
    }

    /**
     * Gets the current time unit
     * 
     * @return String the current time unit
     */
    public String getTimeUnit() {

	// Returns the unit key, not the displayed label.
	return this.timeData[timeCombo.getSelectedIndex()][1];
    }

    public String getRetryTime() {

	return this.retryTime.getText();
    }

    public void setRetryTime(String time) {
	this.retryTime.setText(time);
    }

    public String getRetryNumber() {

	return this.retryNumber.getText();
    }

    public void setRetryNumber(String number) {
	this.retryNumber.setText(number);
    }

    public boolean isIsightVisible() {
	return this.checkVisible.isSelected();
    }

    public void setIsightVisible(boolean visible) {
	this.checkVisible.setSelected(visible);
	// Reapplies the dependency so hiding iSIGHT re-forces close-after-exec.
	checkBoxDependency();
    }

    /**
     * The open flag is the inverse of the close-after-exec checkbox, here and in setIsightOpen.
     */
    public boolean isIsightOpen() {
	return !this.checkOpenAfterExec.isSelected();
    }

    public boolean isReinitializeRequested() {
	return this.reinitForEachExec.isSelected();
    }

    /**
     * @param reinitialize
     *            whether iSIGHT is reinitialized for each execution
     */
    public void setReinitialize(boolean reinitialize) {
	this.reinitForEachExec.setSelected(reinitialize);
    }

    public void setIsightOpen(boolean originalSetting) {
	this.checkOpenAfterExec.setSelected(!originalSetting);
    }

    /**
     * Time unit Listener
     */
    private final class TimeComboListener implements ActionListener {
	/*
	 * Converts the retry time value when the unit changes.
	 */
	public void actionPerformed(ActionEvent ae) {
	    String currentUnit;
	    double converction;

	    // -1 means the combo has no selection, so there is no target unit.
	    if (IsightExecOptionPanel.this.timeCombo.getSelectedIndex() == -1) {
		return;
	    }

	    currentUnit = IsightExecOptionPanel.this.timeData[IsightExecOptionPanel.this.timeCombo
		    .getSelectedIndex()][1];

	    // An empty field has nothing to convert; only the unit is recorded.
	    String text = IsightExecOptionPanel.this.retryTime.getText();
	    if (text == null || text.trim().length() == 0) {
		IsightExecOptionPanel.this.previuosUnit = currentUnit;
		return;
	    }

	    // Seconds to minutes divides by 60, e.g. 90 becomes 1.5 and 120 becomes 2; when the unit
	    // has not really changed, neither branch runs.
	    if (currentUnit.equals(MIN)
		    && !previuosUnit.equals(MIN)) {
		converction = Double.parseDouble(IsightExecOptionPanel.this.retryTime
			.getText())
			/ 60;

		// Zero or negative results are written as 0.
		if (converction <= 0) {
		    converction = 0;
		}

		int temp = (new Double(converction)).intValue();

		// A whole result is written without a decimal part, so 2.0 shows as "2".
		if (converction == temp) {

		    IsightExecOptionPanel.this.retryTime.setText(Integer
			    .toString(temp));
		} else {
		    IsightExecOptionPanel.this.retryTime.setText(Double
			    .toString(converction));

		}

		IsightExecOptionPanel.this.previuosUnit = MIN;
	    } else if (currentUnit.equals(SEC)
		    && !previuosUnit.equals(SEC)) {

		// Minutes to seconds multiplies by 60 and truncates, e.g. 1.5 becomes 90 and 0.01 becomes
		// 0; text that is not a number makes parseDouble throw and previuosUnit stays as it was.
		IsightExecOptionPanel.this.retryTime.setText(Integer.toString(new Double(
			Double
				.parseDouble(IsightExecOptionPanel.this.retryTime
					.getText())
				* 60).intValue()));
		IsightExecOptionPanel.this.previuosUnit = SEC;
	    }

	}

    }

    /**
     * Detaches the unit listener, then drops references to the widgets and data; accessors called
     * afterwards dereference these null fields.
     */
    public void dispose() throws Exception {
	if (timeComboListener != null) {
	    this.timeCombo.removeActionListener(timeComboListener);
	    timeComboListener = null;
	}
	this.retryTime = null;
	this.retryNumber = null;
	this.timeCombo = null;
	this.checkOpenAfterExec = null;
	this.checkVisible = null;
	this.reinitForEachExec = null;

	if (this.retryPanel != null) {
	    this.retryPanel.removeAll();
	    this.retryPanel = null;
	}

	this.timeData = null;
	this.previuosUnit = null;
    }
}
