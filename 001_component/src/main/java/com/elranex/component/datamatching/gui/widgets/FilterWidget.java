/*
 * Swing panel that edits a lower/upper/interval filter for one series and, for non-target series,
 * the model-wide interpolation type. Pressing Enter or moving focus out of a field commits the
 * edit through handleFilterTextChange, which checks the bounds, adds the filter to the model and
 * stores it in the series' properties. ignoreFilterEvents is set during that commit so that
 * modelChange does not rewrite the fields being edited. modelChange also refreshes the fields and
 * the combo when another source changes the model, and it stores the filter on every FILTER event.
 */
package com.elranex.component.datamatching.gui.widgets;

import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.entryfields.IntegerTextField;
import com.elranex.common.gui.entryfields.RealNumberTextField;
import com.elranex.component.datamatching.api.model.DataModelChangeType;
import com.elranex.component.datamatching.api.model.DataModelEvent;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.api.series.DataSeriesType;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.model.DataModelSeriesFilterImpl;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FilterWidget extends AbstractWidget implements Widget {
	private final transient static Class<FilterWidget> CLASS = FilterWidget.class;
	
	// Resource strings
	private final static String STR_LOWER = ResMgr.getMessage(CLASS, 0x81FF, "Lower Bounds");
	private final static String STR_UPPER = ResMgr.getMessage(CLASS, 0xCFFC, "Upper Bounds");
	private final static String STR_INTERVAL = ResMgr.getMessage(CLASS, 0x4D79, "Interval");
	private final static String STR_INTERPOLATE = ResMgr.getMessage(CLASS, 0x1029E, "Interpolate To");

	
	/**
	 * Set only while handleFilterTextChange runs. Without it, a FILTER event raised by the commit
	 * would overwrite the user's text, for example turning a typed "1" into "1.0".
	 */
	private boolean ignoreFilterEvents = false;
	private final JPanel mainPanel = new JPanel();
	private final RealNumberTextField txtLower = new RealNumberTextField();
	private final RealNumberTextField txtUpper = new RealNumberTextField();
	private final IntegerTextField txtInterval = new IntegerTextField(0);
	private final EComboBox cmbInterpolate = new EComboBox();


	/**
	 * With no series, every filter edit is ignored and the interpolation combo is still shown.
	 */
	public FilterWidget(DMManager<DtComponent> manager, DataMatchingModel model) throws SDKException {
		this(manager, model, null);
	}
	public FilterWidget(DMManager<DtComponent> manager, DataMatchingModel model, DataSeriesDescription renderedSeries) throws SDKException {
		super(manager, model, renderedSeries);
		// init reads getSimulation, so it must run after super has set the series.
		init();
	}
	@Override
	public JComponent getWidget() {
		return mainPanel;
	}



	@Override
	public void modelChange(DataModelEvent evt) {
		DataModelChangeType type = evt.getChangeType();

		// Stores on every FILTER event, even while ignoreFilterEvents is set, so persisted
		// properties follow the model whoever changed it. A widget without a series has no filter.
		if (type == DataModelChangeType.FILTER && getSimulation() != null) {
			// Store the filter for the current series
			try {
				getModel().getDataFilter(getSimulation()).store(getManager().getFoundation(), this.getProperties());
			} catch (SDKException excp) {
				SysLog.log(3, excp, ResMgr.getMessage(CLASS, 0x15E2B, "Failed to store the filter"));
			}
		}

		// The fields are refreshed only for changes this widget did not make. For example, a
		// filter with from 0, to 10 and interval 5 shows "0.0", "10.0" and "5".
		if (((type == DataModelChangeType.FILTER)
				|| (type == DataModelChangeType.INTERPOLATION))
				&& (!ignoreFilterEvents) && getSimulation() != null) {
			// Just update the filter fields
			try {
				DataModelSeriesFilter filter = getModel().getDataFilter(getSimulation());
				if (filter != null) {
					txtLower.setText(Double.toString(filter.getFrom()));
					txtUpper.setText(Double.toString(filter.getTo()));
					txtInterval.setText(Integer.toString(filter.getInterval()));
				}
			} catch (SDKException excp) {
				SysLog.log(3, excp,
						ResMgr.getMessage(CLASS, 0x15E2A, "Failed to update the filter entry fields"));
			}
		}

		// The combo follows the model even while ignoreFilterEvents is set. The item listener it
		// fires only applies selections.
		if (type == DataModelChangeType.INTERPOLATION) {
			DataSeriesType appType = this.getModel().getInterpolationType();
			cmbInterpolate.setSelectedAppData(appType);

		}
	}

	/**
	 * Goes in row 3, below the row 2 filler whose weighty of 1.0 takes the spare height, so the
	 * added component sits at the bottom of the panel.
	 */
	public void setControlComponent(JComponent comp) {
		mainPanel.add(comp,
				new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 10, 10, 0), 0, 0));
	}

	@Override
	public Widget createPopOut() throws SDKException {
		// The copy shares this widget's manager, model and series, so both copies edit the same
		// filter entry.
		return new FilterWidget(this.getManager(), this.getModel(), getSimulation());
	}

	// Interpolation change handler
	// ////////////////////////////
	private void handleIterpolationChange() {

		// The selection is applied to the model first and then saved under "interpolationType" as
		// the enum's toString text.
		DataSeriesType appType = (DataSeriesType) cmbInterpolate.getSelectedAppData();
		this.getModel().setInterpolationType(appType);
		this.getManager().generalProperties().putString(
				"interpolationType", appType.toString());

	}

	/**
	 * itemStateChanged fires for deselection as well as selection; only the selection is applied.
	 * The model event it raises sets every other combo, whose deselection would otherwise call
	 * back here without end.
	 */
	private ItemListener cmbInterpolateListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED)
				handleIterpolationChange();
		}

	};

	// Filter change handler
	// ////////////////////////
	private void handleFilterTextChange() {
		// The finally block clears the flag on every path, including the early returns below.
		try {
			ignoreFilterEvents = true;

			// If either the lower or upper bounds are empty, return
			String lowerText = txtLower.getText();
			String upperText = txtUpper.getText();
			// An empty bound means editing is unfinished, and a widget without a series has no
			// filter; the current filter stays unchanged.
			if ((lowerText.length() <= 0) || (upperText.length() <= 0) || getSimulation() == null) {
				return;
			}

			// If the low value is greater than or equal to the high value
			// ignore the new filter
			double lower = txtLower.getPrimitiveValue();
			double upper = txtUpper.getPrimitiveValue();
			// Equal bounds (for example 5 and 5) are rejected, and so are bounds where either
			// value is NaN, because every comparison with NaN is false.
			if (!(lower < upper)) {
				return;
			}

			// Add the filter
			String intervalText = txtInterval.getText();
			try {
				DataModelSeriesFilter filter = null;
				// An empty interval field builds the two-argument filter instead of passing a
				// default interval.
				if (intervalText.length() > 0) {
					int interval = txtInterval.getValue().intValue();
					filter = new DataModelSeriesFilterImpl(lower, upper, interval);
				} else {
					filter = new DataModelSeriesFilterImpl(lower, upper);
				}

				getModel().addDataFilter(getSimulation(), filter);

				// The filter is stored in the same per-series properties that modelChange writes
				// to, so the saved state matches the model.
				filter.store(getManager().getFoundation(), this.getProperties());

				
			} catch (SDKException sdke) {
				// The raw field texts fill the {0}, {1} and {2} placeholders, so the log shows
				// what the user typed.
				Object[] args = { lowerText, upperText, intervalText };
				SysLog.log(3, sdke,
						ResMgr.getMessage(CLASS, 0x1E75,
								"Failed to set the filters to lower = {0}, upper = {1}, interval = {2}",
								args));
			}
		} finally {
			ignoreFilterEvents = false;
		}
	}

	/**
	 * mainPanel rows: row 0 holds the bound fields, row 1 the optional interpolation combo, row 2
	 * a vertical filler, and row 3 the component from setControlComponent.
	 */
	private void init() {
		mainPanel.setLayout(new GridBagLayout());

		JLabel lblLower = new JLabel(STR_LOWER, JLabel.RIGHT);
		JLabel lblUpper = new JLabel(STR_UPPER, JLabel.RIGHT);
		JLabel lblInterval = new JLabel(STR_INTERVAL, JLabel.RIGHT);

		try {
			// With no filter in the model the fields stay empty. Edits are then ignored until both
			// bounds are filled; a widget without a series has no filter and ignores them all.
			DataModelSeriesFilter filter = getSimulation() == null ? null : getModel().getDataFilter(getSimulation());
			if (filter != null) {
				txtLower.setValue(filter.getFrom());
				txtUpper.setValue(filter.getTo());
				txtInterval.setValue(filter.getInterval());
			}
		} catch (SDKException excp) {
			SysLog.log(3, excp,
					ResMgr.getMessage(CLASS, 0x37c3,
					"Failed to initialize the filter entry fields"));
		}

		// Both Enter and focus loss commit. Pressing Enter and then leaving the field commits the
		// same values twice, and the model simply gets the same filter again.
		txtLower.addKeyListener(txtKeyListener);
		txtUpper.addKeyListener(txtKeyListener);
		txtInterval.addKeyListener(txtKeyListener);

		txtLower.addFocusListener(txtListener);
		txtUpper.addFocusListener(txtListener);
		txtInterval.addFocusListener(txtListener);

		JPanel filterPanel1 = new JPanel(new GridBagLayout());
		filterPanel1.add(lblLower, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
		filterPanel1.add(txtLower, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 10), 0, 0));

		filterPanel1.add(lblUpper, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
		filterPanel1.add(txtUpper, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));

		filterPanel1.add(lblInterval, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 10, 0), 0, 0));
		filterPanel1.add(txtInterval, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 10), 0, 0));
		
		// This empty label takes the spare space, which keeps the three rows at the top of
		// filterPanel1.
		filterPanel1.add(new JLabel(), new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		// Setting both sizes fixes the filter block at 250 by 75, so the GridBag layout does not
		// shrink it below that.
		filterPanel1.setMinimumSize(new java.awt.Dimension(250, 75));
		filterPanel1.setPreferredSize(new Dimension(250, 75));

		mainPanel.add(filterPanel1,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Interpolation applies to the whole model; target series get no combo, a widget without a
		// series does.
		if(this.getSimulation() == null || !this.getSimulation().getSeriesName().startsWith("Target")){

			JLabel lblInterpolate = new JLabel(STR_INTERPOLATE,
					JLabel.RIGHT);
			// Each DataSeriesType is added with its display name as the visible text and the enum
			// value as app data, which handleIterpolationChange casts back.
			for (DataSeriesType appDataType : DataSeriesType.values()) {
				cmbInterpolate.addItem(appDataType.getDisplayName(),
						appDataType);
			}
			DataSeriesType appType = getModel().getInterpolationType();
			// The current type is selected before the listener is attached, so setting up the
			// combo does not write back to the model or the properties.
			cmbInterpolate.setSelectedAppData(appType);

			cmbInterpolate.addItemListener(cmbInterpolateListener);

			JPanel filterPanel2 = new JPanel(new GridBagLayout());
			filterPanel2.add(lblInterpolate, new GridBagConstraints(0, 0, 1, 1,
					1.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0),
					0, 0));
			filterPanel2.add(cmbInterpolate, new GridBagConstraints(1, 0, 1, 1,
					0.0, 0.0, 

					GridBagConstraints.EAST, GridBagConstraints.NONE,
					new Insets(10, 5, 0, 10), 0, 0));

			mainPanel.add(filterPanel2, new GridBagConstraints(0, 1, 1, 1, 1.0,
					0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));



		}
		// This filler takes all the vertical slack in mainPanel, so the filter rows stay at the
		// top.
		mainPanel.add(new JPanel(),
				new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	}


	private KeyListener txtKeyListener = new KeyListener() {

		public void keyTyped(KeyEvent e) {
			// Only a typed newline commits. Other keys just edit the text until focus leaves the
			// field.
			if (e.getKeyChar() == '\n')
				handleFilterTextChange();
		}

		public void keyPressed(KeyEvent keyevent) {
		}

		public void keyReleased(KeyEvent keyevent) {
		}
	};

	private FocusListener txtListener = new FocusListener() {
		// Leaving any of the three fields commits all three values together.
		public void focusLost(FocusEvent e){
			handleFilterTextChange();
		}

		public void focusGained(FocusEvent focusevent) {
		}
	};

}
