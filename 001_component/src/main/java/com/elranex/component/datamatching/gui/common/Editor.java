package com.elranex.component.datamatching.gui.common;

import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.sdk.exception.SDKException;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Interface class for the editor companion of a configuration widget.
 * 
 */
public interface Editor {
	/**
	 * A {@link JComponent} that is the actual widget to be displayed in the UI.
	 * 
	 * @return a {@link JComponent}
	 */
	public JComponent getWidget();

	/**
	 * Adds a listener for to monitor change property change events of this editor.
	 * 
	 * @param change The PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(PropertyChangeListener change);

	/**
	 * Gets the next Editor in the sequence for configuring a data source for the currently selected axis.
	 * This is only necessary if the current editor represents a complex sequence of steps as opposed to a single
	 * data source.
	 * @return The next Editor in the sequence
	 * @throws SDKException 
	 */
	public Editor getSibling() throws SDKException;

	/**
	 * Get the data source generated from this editor for the given axis.
	 * 
	 * @param axis
	 * @return the data source 
	 * @throws SDKException 
	 */
	public DataSource getDataSource(DataSourceAxis axis) throws SDKException;
}
