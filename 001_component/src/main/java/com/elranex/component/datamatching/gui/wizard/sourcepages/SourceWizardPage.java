/*
 * A wizard page that shows one editor's widget and adds further pages as the user moves forward.
 * On Next, goingToNext asks the editor for its sibling. If there is one, it builds a page for it:
 * an ordinary page for a FileParseTypeEditor, a final page otherwise. It then registers that page
 * with the owning wizard after this one. With no sibling it calls the wizard's finish instead.
 * Going back removes the added page again. The canNext and canFinish flags, read by the wizard
 * through isNextable and isFinishable, are set by the factory method and then follow the editor's
 * "siblingChange" events.
 */
package com.elranex.component.datamatching.gui.wizard.sourcepages;

import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.common.Editor;
import com.elranex.component.datamatching.gui.editors.FileParseTypeEditor;
import com.elranex.component.datamatching.gui.wizard.DataSourceWizard;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.model.source.IntervalDataSource;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.AbstractWizardPage;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

/*
 * SourceWizardPage class encapsulates logic which allows using one page to do
 * more than one task.
 */
public final class SourceWizardPage extends AbstractWizardPage {

	private static final long serialVersionUID = 3091765902331275871L;
	
	/**
	 * Class key passed to ResMgr so message lookups are resolved against this page.
	 */
	private static final transient Class<SourceWizardPage> CLASS = SourceWizardPage.class;

	private DataSourceWizard owner;
	// the editor which has to provide user input to the page
	private Editor editor;
	// 'sibling' editor
	private Editor nextEditor;

	private SourceWizardPage nextPage;

	private boolean canNext = true;
	private boolean canFinish = false;
	/**
	 * Re-entrancy guard: stays true only while owner.finish() runs from goingToNext, so a nested
	 * goingToNext call during finish does not call finish again.
	 */
	private boolean callingFinish = false;

	private DataMatchingModel model;

	private PropertyChangeListener changeListener;

	private SourceWizardPage(String id, DataSourceWizard owner, Editor editor,
			DataMatchingModel model) {
		super(id);
		// The listener must exist before init() runs, because init registers it on the editor.
		changeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				handleChange(evt);
			}
		};

		this.owner = owner;
		this.editor = editor;
		this.model = model;
		init();
	}

	public DataSource getDataSource( DataSourceAxis dsa) throws SDKException {
		return editor.getDataSource( dsa);
	}

	public boolean isNextable() throws EWizardException {
		return canNext;
	}

	public boolean isFinishable() throws EWizardException {
		return canFinish;
	}

	public boolean goingToNext() throws EWizardException {
		try {
			try {
				this.nextEditor = editor.getSibling();
				
				DataSourceAxis sourceAxis = owner.getOriginalDataSource().getSourceAxis();
				
				// Stops the page from advancing when the editor's source for the original axis is
				// not an interval source and the model has no source variable chosen yet.
				if (!(this.editor.getDataSource(sourceAxis) instanceof IntervalDataSource) 
						&& (this.model.getValObj().getSourceVarForEdit() == null)) {

					JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 28478, "Please select a parameter."));
					return false;
				}
			} catch (SDKException e) {
				JOptionPane
						.showMessageDialog(
								null,
								ResMgr
										.getMessage(
												CLASS, 
												64294,
												"Please select/enter proper data before clicking Finish button."));
				SysLog.log(0, e,
					ResMgr
					.getMessage(
							CLASS, 
							64294,
							"Please select/enter proper data before clicking Finish button."));
				return false;
			} catch (HeadlessException e) {
				SysLog.log(0, e,
					ResMgr
					.getMessage(
							CLASS, 
							64294,
							"Please select/enter proper data before clicking Finish button."));
				return false;
			}
			if (nextEditor != null) {
				// Only a FileParseTypeEditor sibling gets a page that can go on; any other sibling
				// becomes a final page with Finish enabled and Next disabled.
				if (nextEditor instanceof FileParseTypeEditor)
					this.nextPage = SourceWizardPage
							.constructPage(
									ResMgr.getMessage(CLASS, 2677, ""), 
									this.owner, 
									nextEditor,
									this.model);
				else
					this.nextPage = SourceWizardPage
							.constructFinalPage(
									ResMgr.getMessage(CLASS, 2677, ""), 
									this.owner, 
									nextEditor,
									this.model);
				// The new page is initialized with the wizard before being inserted after this
				// page, so it is ready when the wizard moves to it.
				this.nextPage.initialize(this.owner);
				this.owner.addPage(this, this.nextPage);
				return true;
			} else {
				if (!callingFinish) {
					callingFinish = true;
					owner.finish();
				}
				return true;
			}
		} finally {
			// Reset on every exit path, including the early returns and exceptions above, so the
			// guard never stays set after this call.
			callingFinish = false;
		}
	}

	// when entering backwards, the page added after this one is discarded
	public boolean entering( int dir) throws EWizardException {
		// A direction of -1 means the user came back to this page.
		if ((dir == -1) && (nextPage != null)) {
			owner.removePage(nextPage);
			this.nextEditor = null;
		}
		return true;
	}

	public void goingToFinish() throws EWizardException {
		DataSourceAxis sourceAxis = owner.getOriginalDataSource().getSourceAxis();
		try {
			// A null data source leaves the wizard's current source unchanged; editor failures
			// surface as EWizardException.
			DataSource dataSource = editor.getDataSource( sourceAxis);
			if (dataSource != null) {
				owner.setDataSource( dataSource);
			}
		} catch (SDKException e) {
			throw new EWizardException(e);
		}
	}

	private void handleChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("siblingChange")) {
			// canFinish is always the inverse of canNext here: a new value of true gives canNext
			// true and canFinish false.
			canNext = (Boolean) evt.getNewValue();
			canFinish = (canNext ^ true);
		}
		try {
			// The wizard is asked to refresh its buttons for every property change, not only
			// "siblingChange" events.
			owner.updateWizardState();
		} catch (EWizardException e) {
			e.printStackTrace();
		}
	}

	private void init() {
		editor.addPropertyChangeListener(changeListener);
		this.setLayout(new BorderLayout());
		// The editor's widget fills the centre of the page's BorderLayout.
		this.add(editor.getWidget(), BorderLayout.CENTER);
	}

	public static SourceWizardPage constructPage(String id,
			DataSourceWizard owner, Editor editor, DataMatchingModel model) {
		return new SourceWizardPage(id, owner, editor, model);
	}

	public static SourceWizardPage constructFinalPage(String id,
			DataSourceWizard owner, Editor editor, DataMatchingModel model) {
		SourceWizardPage instance = new SourceWizardPage(id, owner, editor,
				model);
		// The flags are overridden after construction; a later "siblingChange" event from the
		// editor can still change them.
		instance.canNext = false;
		instance.canFinish = true;
		return instance;
	}

}
