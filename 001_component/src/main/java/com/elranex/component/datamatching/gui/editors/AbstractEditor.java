/*
 * Supplies the shared pieces every editor subclass builds on: a panel that subclasses fill and
 * getWidget returns, and a listener list fed by addPropertyChangeListener. getSibling and
 * getDataSource default to null, so an editor that overrides neither has no next step and yields
 * no data source.
 */
package com.elranex.component.datamatching.gui.editors;

import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.common.Editor;
import com.elranex.sdk.exception.SDKException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A simple implementation of the {@link Editor} interface to implement the basic
 * notification schemes in order to simplify the derived classes.
 * 
 */
public abstract class AbstractEditor implements Editor {

	public static final String PROP_SIBLING_CHANGE = "siblingChange";
	
	protected final JPanel mainPanel = new JPanel();
	protected final List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();
	
	@Override
	public void addPropertyChangeListener(PropertyChangeListener change) {
		listeners.add(change);
	}

	@Override
	public JComponent getWidget() {
		return mainPanel;
	}

	@Override
	public Editor getSibling() throws SDKException {
		return null;
	}

	@Override
	public DataSource getDataSource(DataSourceAxis axis) throws SDKException {
		return null;
	}

	/**
	 * Builds one event with this editor as its source and hands it to each listener on the calling
	 * thread, in the order they were added; a listener added twice is called twice.
	 */
	protected void firePropertyChangeEvent(String propChange, Object oldVal, Object newVal) {
		PropertyChangeEvent evt = new PropertyChangeEvent(this, propChange, oldVal, newVal);
		for (PropertyChangeListener listen : listeners) {
			listen.propertyChange(evt);
		}
	}

}
