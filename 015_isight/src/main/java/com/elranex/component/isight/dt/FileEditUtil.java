package com.elranex.component.isight.dt;

import com.elranex.common.gui.Utility;
import com.elranex.common.gui.beans.FileEditorBean;
import com.elranex.common.gui.beans.FileParameterWizard;
import com.elranex.common.gui.beans.FileParameterWizardDataModel;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.Value;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shared file editing interface for all components in the isight package.
 *
 * Provides file wizard ( DT mode ) and file editor GUI functions. Not indended
 * for public access
 *
 */
class FileEditUtil {
	
	/**
	 * Key class for ResMgr message lookups in this file.
	 */
	private final static transient Class CLASS = FileEditUtil.class;

	/**
	 * Shared by every editor dialog; null until the first dialog closes, after which each new
	 * dialog reopens at the last position and size.
	 */
	static private Rectangle rememberBounds = null;

	/**
	 * Invoke the loader wizard to configure a file parameter
	 * 
	 * @param desktopFrame
	 *            the owner of the wizard.
	 * @param containingComponent
	 *            currently not passed on to the wizard.
	 * @param defaultMode
	 *            the default mode given to the wizard data model.
	 * @return the configured variable, or null if the wizard failed.
	 */
	static DtVariable showFileWizard( JFrame desktopFrame,
			DtComponent containingComponent, int defaultMode) {
		// The wizard skips its mode and structure steps; any exception it throws gives null rather
		// than reaching the caller.
		FileParameterWizardDataModel dataModel = new FileParameterWizardDataModel();
		dataModel.setDefaultMode(defaultMode);
		dataModel.setSkipMode(true);
		dataModel.setSkipStruct(true);

		FileParameterWizard wizard = new FileParameterWizard(desktopFrame, dataModel);

		try {
			wizard.setComponent(null);
			wizard.show();
			return wizard.getVariable();
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Invoke the loader wizard to configure a file parameter
	 * 
	 * @param desktopDialog
	 *            the owner of the wizard.
	 * @param containingComponent
	 *            currently not passed on to the wizard.
	 * @param defaultMode
	 *            the default mode given to the wizard data model.
	 * @return the configured variable, or null if the wizard failed.
	 */
	static DtVariable showFileWizard( JDialog desktopDialog,
			DtComponent containingComponent,  int defaultMode) {
		// Same setup as the JFrame overload, owned by a dialog instead.
		FileParameterWizardDataModel dataModel = new FileParameterWizardDataModel();
		dataModel.setDefaultMode(defaultMode);
		dataModel.setSkipMode(true);
		dataModel.setSkipStruct(true);

		FileParameterWizard wizard = new FileParameterWizard(desktopDialog, dataModel);

		try {
			wizard.setComponent(null);
			wizard.show();
			return wizard.getVariable();
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Bring up the file editor.
	 * 
	 * @param comp
	 *            we look up our top level ancestor and use that as a basis to
	 *            put up the dialog.
	 * @param var
	 *            the file variable being edited.
	 * @param value
	 *            the working version of the file parameter.
	 * @return true if the user clicked OK.
	 */
	static boolean showFileEditor(final JComponent comp, final DtVariable var,
			final FileValueType value) {
		// The editor works on a clone of value, so Cancel or closing the window leaves value
		// untouched; only OK copies the clone back.
		JDialog diag;

		Container topAnc = null;

		if (comp != null) {
			topAnc = comp.getTopLevelAncestor();
		}

		String title;
		title = ResMgr.getMessage(CLASS, 83578, "Configure File");
		boolean modal = true;

		// A one-element array so the anonymous OK listener can set the result that this method
		// returns.
		final boolean[] usedOkButton = new boolean[1];
		usedOkButton[0] = false;

		// The dialog is owned by the top-level dialog or frame holding comp; with no such ancestor
		// it is unowned.
		if (topAnc instanceof JDialog) {
			diag = new JDialog((JDialog) topAnc, title, modal);
		} else if (topAnc instanceof JFrame) {
			diag = new JDialog((JFrame) topAnc, title, modal);
		} else {
			diag = new JDialog((JFrame) null, title, modal);
		}

		final JDialog finalDiag = diag;

		final FileEditorBean fileEditor = new FileEditorBean();
		JPanel mainPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		JButton okButton = new JButton(ResMgr.getMessage(CLASS, 46059, "OK"));
		JButton cancelButton = new JButton(ResMgr.getMessage(CLASS, 25306,
				"Cancel"));
		mainPanel.add(fileEditor, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		// set up the file editor with the desired configuration for loading.
		try {
			final Value copyValue = (Value) value.clone();

			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent ae) {
					try {
						// Copied back before hiding: if assignFrom throws, the dialog stays open
						// and the result stays false.
						value.assignFrom(copyValue);
						finalDiag.setVisible(false);
						usedOkButton[0] = true;
					} catch (final Throwable e) {
						ExceptionHandler.showSystemError(comp, e,
								new IString( CLASS, 94449,
										"Exception applying changes to file parameter."));
					}
				}
			});

			fileEditor.setFileVariable((FileValueType) copyValue, var);
		} catch (final Throwable e) {
			ExceptionHandler.showSystemError(comp, e,
					new IString( CLASS, 47368,
							"Exception setting up file edit dialog."));
			// A setup failure returns false without showing the dialog.
			return false;
		}

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				finalDiag.setVisible(false);
			}
		}); // end of ActionListener
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		diag.getContentPane().add(mainPanel);

		// First use is 800x350, centred on comp.
		if (rememberBounds == null) {
			diag.setSize(800, 350);
			Utility.centerWindow(comp, diag);
		} else {
			diag.setBounds(rememberBounds);
		}

		// Modal, so this blocks until OK or Cancel hides the dialog; only then are the bounds
		// recorded.
		diag.setVisible(true);

		// remember where the dialog was left.
		rememberBounds = diag.getBounds();
		diag.dispose();

		// False for Cancel, for closing the window and for a failed OK.
		return usedOkButton[0];
	}
}
