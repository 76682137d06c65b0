/*
 * Bridges a table-style reader statement to the GUI and back into program source. The viewer and
 * swipe editor are built lazily from the reader statement set up by the base class and cached per
 * instance. applyEditor checks that the current swipe is one-dimensional, sizes the array variable
 * to it, points the new-variable name at that array, then fires the insert-read action and returns
 * the program's regenerated Java source. Instances come only from the private builder.
 */
package com.elranex.component.datamatching.parser;

import com.elranex.common.gui.EScrollPane;
import com.elranex.common.gui.ETextArea;
import com.elranex.component.datex.sdk.DtViewer;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Wrapper for a table based file exchanger.
 */
public class DtDxTableWrapper extends AbstractDtDxWrapper {

	private static final transient Class<DtDxTableWrapper> CLASS =
			DtDxTableWrapper.class;

	private JComponent fileViewer = null;
	private JComponent swipeEditor = null;

	private DtDxTableWrapper(final AbstractDtDxWrapper.Builder builder)
			throws SDKException {
		super(builder);
	}

	@Override
	public JComponent getFileViewer() throws SDKException {
		// The viewer is initialised with the file exchanger once; later calls return the same
		// scroll pane.
		if (this.fileViewer == null) {
			DtViewer viewer = this.dxReaderStmt.getExchanger().getViewer();
			viewer.init(this.fileExchanger);
			if (viewer instanceof ETextArea) {
				((ETextArea) viewer).showColumnNumbers(false);
				((ETextArea) viewer).showLineNumbers(true);
			}
			this.fileViewer = new EScrollPane((JComponent) viewer);
		}
		return this.fileViewer;
	}

	@Override
	public JComponent getSwipeEditor() {
		// Cached on first use. applyEditor obtains the event source through this method.
		if (this.swipeEditor == null) {
			this.swipeEditor = (JComponent) this.dxReaderStmt.getSwipeEditor();
		}
		return this.swipeEditor;
	}

	@Override
	public String applyEditor() throws SDKException {
		try {
			// The array length is the number of swipe dimensions: {5} passes, while {3,4} shows
			// the error dialog.
			final int[] size = this.dxReaderStmt.getSwipeEditor().getSwipeSize();
			if (size.length > 1) {
				JOptionPane.showMessageDialog(
						null,
						ResMgr.getMessage(
								CLASS,
								100004,
								"Swiped data must be a one dimensional array. "
										+ "Selected data is not one dimensional.\n"
										+ "Change the selection to fix this."),
						ResMgr.getMessage(CLASS,
								100005,
								"Swipe data selection error"), JOptionPane.ERROR_MESSAGE);
				// Thrown after the dialog with no cause, before the array variable is resized.
				throw new SDKException();
			}
			// Sized here, before the insert action runs, so the array matches the swiped extent.
			this.arrayVar.setDimSize(size);
		} catch (final VariableException ve) {
			throw new SDKException(ve);
		}

		try {
			// Resetting the name from the array variable makes the inserted read target that
			// array.
			this.dxAppInstance.getCoreSelectionModel().setNewVariableName(
					VariableReference.create(this.arrayVar).getFullPathName());
		} catch (Exception e) {
			throw new SDKException(e);
		}
		// Call swipe insert method
		final ActionEvent event =
				new ActionEvent(getSwipeEditor(), -1, "Action.InsertRead");
		// The event's source is the cached swipe editor and its id is -1.
		this.dxAppInstance.getInsertEditReadAction().actionPerformed(event);

		// Return generated source
		return this.dxProgram.getJavaSource();
	}

	/**
	 * Gets the builder for this class.
	 * 
	 * @return a new builder that can be fed to {@link #DtDxTableWrapper(com.elranex.component.datamatching.parser.AbstractDtDxWrapper.Builder)}.
	 */
	public static AbstractDtDxWrapper.Builder getBuilder() {
		return new TableBuilder();
	}

	/**
	 * Wrapper builder for a table based exchanger.
	 */
	private static class TableBuilder extends AbstractDtDxWrapper.Builder {

		/**
		 * Creates a valid object or throws an exception.
		 * 
		 * @see com.elranex.component.datamatching.parser.AbstractDtDxWrapper.Builder#construct()
		 */
		@Override
		public DtDxTableWrapper construct() throws SDKException {
			// The base constructor rejects an invalid builder with SDKException.
			return new DtDxTableWrapper(this);
		}

	}

}
