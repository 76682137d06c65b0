package com.elranex.component.calculator;

import com.elranex.common.i18n.IString;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.sdk.calc.Calculation;
import com.elranex.sdk.calc.CalculationEditor;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.JOptionPane;

/**
 * Calculator component editor implementation.
 * 
 */
public class CalculatorEditor extends AbstractDesktopEditor {
	/** Logging class */
	private static final transient Class<?> CLASS = CalculatorEditor.class;

	/**
	 * These view-data keys hold the editor's UI configuration per component. It is read in
	 * initEditor and written in apply.
	 */
	private static final String EDITOR_VIEWDATA_VIEW_NAME = "CalculatorEditor"; //$NON-NLS-1$

	private static final String EDITOR_CONFIG_PREFERENCE_NAME = "EditorConfiguration"; //$NON-NLS-1$

	/** Calculator editor UI instance. */
	private CalculationEditor calcGUI;

	/** Underlying calculation model. */
	private Calculation calc;

	/**
	 * @see com.elranex.desktop.sdk.AbstractDesktopEditor#initEditor(com.elranex.sdk.model.DtComponent,
	 *      com.elranex.sdk.gui.ProgressRange)
	 */
	@Override
	public void initEditor(DtComponent component, ProgressRange progress)
			throws SDKException {
		super.initEditor(component, progress);

		this.calc = Calculation.create(false);
		this.calcGUI = calc.getCalculationEditor();
		calcGUI.setCreateVariables(true);
		calcGUI.setOwner(component);
        
        try {
			String configString = component.getViewData(EDITOR_VIEWDATA_VIEW_NAME, EDITOR_CONFIG_PREFERENCE_NAME);
			// A stored configuration string takes precedence over the default editor-mode
			// preference.
			if (configString != null) {
				//there is a configstring, use it
				calcGUI.setConfigString(configString);
			}
			else {
				//there is no configstring, so use the preferences as default.
				String editorMode = getMetaModel().getPreferences().getPreferenceValue("Default Editor Mode", 
						"expanded");
				// Any preference value other than "collapsed" opens the editor expanded, including
				// the "expanded" default.
				calcGUI.setExpanded(!editorMode.equals("collapsed"));
			}
		} catch (IException e) {
			throw new SDKException(e, new IString(CLASS, 3291, "Cannot get preferences for Calculator editor: {0}", e.getMessage()));
		}

		this.setLayout(new BorderLayout());
		this.add(calcGUI, BorderLayout.CENTER);
	}

	public void open() throws SDKException {
		try {
			// Load the calculation from the model
			DtScalarVariable var = (DtScalarVariable) component
					.getPropertyByTag(CalculatorHandler.EXPRESSION_PROPERTY_TAG);
			String expr = var.getValueObj().getAsString();

			// Suggest option for exceptional values.
			if(expr.trim().length() == 0) {
				// Only an empty expression is seeded with the AllowExceptionalValue option line,
				// and only when the preference parses as true. Non-empty expressions are left as
				// they are.
				Boolean allowExcValue = Boolean.valueOf(getMetaModel().getPreferences().getPreferenceValue(CalculatorPreferencesPanel.PREFERENCE_ALLOW_EXCEPTIONAL_VALUE_NAME, "false"));
				if(allowExcValue) {
					expr = "#option AllowExceptionalValue\n";
				}
			}
			
			/*
			 * Load pre-defined parameters from the model.  We want to include
			 * any potential parameters in the component.
			 */
			Collection parameters = DtUtils.getPotentialParameters(component);
			
			/*
			 * Also add the currently defined parameters.
			 */
			parameters.addAll(component.getParameterList());
			
			// The editor receives both the component's potential parameters and its current ones.
			calcGUI.init(expr, parameters);
		} catch (Exception e) {
			throw new SDKException(e, 
					new IString(CLASS, 58349, "Unable to initialize Calculator editor: {0}", e.getMessage()));
		}
	}

	@Override
	public CloseRequestDescriptor closeRequest() throws SDKException {
		boolean errors = calcGUI.checkErrors();
		CloseRequestDescriptor crd = super.closeRequest();

		if (!errors) {
			// Found some errors; prompt for closure
			int option = JOptionPane.showConfirmDialog(this, ResMgr.getMessage(
					CLASS, 84297, "There are errors in the calculator.\n"
							+ "Do you still want to close the editor?"), ResMgr
					.getMessage(CLASS, 6811, "Calculator Error"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

			// Any answer other than Yes, including dismissing the dialog, keeps the editor open.
			if (option != JOptionPane.YES_OPTION) {
				// Don't close
				crd = new CloseRequestDescriptor(false, null, false);
			}
		}

		return crd;
	}

	@Override
	public void close() throws SDKException {
		// The calculation editor is closed before the base editor closes.
		calcGUI.close();

		super.close();
	}

	@Override
	public void navigateTo(ValidationResult result) throws SDKException {
		super.navigateTo(result);

		calcGUI.navigateTo(result);
	}

	/**
	 * The model is written only in apply, so there is nothing to undo here.
	 */
	public void cancel() throws SDKException {
		// Nothing saved off yet.
		return;
	}

	public void apply(boolean batch) throws SDKException {
		super.apply();
		calcGUI.apply();

		// Take the calculation text and save it to the model.
		try {
			String expr = calcGUI.getText();

			// Store the calculation in the model
			DtScalarVariable var = (DtScalarVariable) component
					.getPropertyByTag(CalculatorHandler.EXPRESSION_PROPERTY_TAG);
			// The text is stored first. Parameters it references that the component lacks are then
			// merged in.
			var.getValueObj().setValue(expr);

			// Add parameters to the model that are now used in the calc but not
			// there.
			DtUtils.mergeParameters(component, calcGUI.getInUseParameters());
            
            String configString = calcGUI.getConfigString();
            // This is saved so that reopening the editor restores its layout through initEditor.
            component.setViewData(EDITOR_VIEWDATA_VIEW_NAME, EDITOR_CONFIG_PREFERENCE_NAME, configString);

		} catch (Exception e) {
			throw new SDKException(e, 
					new IString(CLASS, 37610, 
							"Calculator editor failed to update the model: {0}", 
							e.getMessage()));
		}

		calcGUI.init();
	}
}
