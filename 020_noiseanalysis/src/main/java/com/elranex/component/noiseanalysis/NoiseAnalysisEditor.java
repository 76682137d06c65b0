/*
 * Desktop editor that hosts one NoiseAnalysisMainPanel and forwards its lifecycle calls to it.
 * initEditor builds the panel and stores the component, open hands that component to the panel and
 * then opens it, and apply and navigateTo pass straight through. Model and variable exceptions
 * from the panel are rewrapped as SDKException. initEditor must run before the other calls,
 * because they use mainPanel without a null check.
 */
package com.elranex.component.noiseanalysis;

import com.elranex.component.noiseanalysis.gui.NoiseAnalysisMainPanel;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.awt.Dimension;

/**
 * Editor for the Noise Analysis component.
 */
public class NoiseAnalysisEditor extends AbstractDesktopEditor
{
	private NoiseAnalysisMainPanel mainPanel = null;
	private DtComponent me = null;
	
	public void open() throws SDKException {
		try {
			// The component stored by initEditor is pushed into the panel before the panel is
			// opened.
			setComponent();
			mainPanel.open();
		} catch (DtModelException e) {
			throw new SDKException(e);
		} catch (VariableException e) {
			throw new SDKException(e);
		}
	}

	public void apply(boolean modify) throws SDKException {
		try {
			mainPanel.apply(modify);
		} catch (DtModelException e) {
			throw new SDKException(e);
		} catch (VariableException e) {
			throw new SDKException(e);
		}
		
	}
	private void setComponent() throws DtModelException, VariableException, SDKException {
		mainPanel.setComponent(me);
	}

	 public void initEditor(DtComponent thisComp, ProgressRange monitor) throws SDKException
	 {
		super.initEditor(thisComp, monitor);
		// Kept so that open can later hand the same component to the panel.
		me = thisComp;
		mainPanel = new NoiseAnalysisMainPanel();
		setPreferredSize(new Dimension(570, 450));
		this.setLayout(new BorderLayout());
		this.add(mainPanel, BorderLayout.CENTER);
	 }
	 
	 public void navigateTo(ValidationResult result) throws SDKException
     {
		mainPanel.navigateTo(result);
     }
	
	 private void dispose() throws Exception {
		// The null check lets destroy run even if initEditor never ran or dispose already ran.
		if (mainPanel != null) {
			mainPanel.dispose();
			mainPanel = null;
		}
		me = null;
		this.removeAll();
	 }
		public void destroy(ProgressRange monitor) throws SDKException {
			try {
				dispose();
			} catch (Exception e) {
				// Any failure while disposing is swallowed, so destroy never reports it.
				return;
			}
	}
}
