package com.elranex.component.datamatching.gui.common;

import com.elranex.component.datamatching.api.model.DataModelEvent;

import javax.swing.JComponent;

/**
 * WidgetInterface class for the widget family used in the Data Selection modes.
 * This is just a basic interface to attach a {@link JComponent} to a
 * user-friendly name.
 * 
 */
public interface Widget {
	/**
	 * A {@link JComponent} that is the actual widget to be displayed in the UI.
	 * 
	 * @return a {@link JComponent}
	 */
	public JComponent getWidget();

	/**
	 * A name that can be used to label the widget in the UI.
	 * 
	 * @return a {@link String}
	 */
	public String getDisplayName();
	
	/**
	 * Update the UI after model has changed
	 */
	public void modelChange(DataModelEvent evt);
}
