/*
 * Edits a for-style loop component: an iteration parameter chosen from the subflow's parameters,
 * plus From, To and Increment bounds, each either a constant typed into a value editor or a
 * parameter picked from a chooser. setPanel reads the component's string properties, where a
 * leading "C" marks a constant and a leading "P" a parameter path, and loads the choosers, combos
 * and editors from them. setEditor rebuilds the value column of a bound row whenever that row's
 * combo or the iteration parameter changes, caching value editors per data type. apply first runs
 * validateEntries, which shows error dialogs and clears canClose, and writes properties back only
 * while canClose and isIncrValid both hold; closeRequest reports the same pair. Parameters picked
 * from outside the component are collected in newParams and handed to LoopUtils.addNewParameter.
 */
package com.elranex.component.loop.gui;

import com.elranex.common.gui.ECheckBox;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.StatusIndicator;
import com.elranex.common.i18n.IString;
import com.elranex.common.i18n.NumberUtils;
import com.elranex.component.loop.LoopConstants;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.desktop.sdk.ValueEditor;
import com.elranex.desktop.sdk.gui.NewVariableConfiguration;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.desktop.sdk.gui.events.VariableSelectionEvent;
import com.elranex.desktop.sdk.gui.events.VariableSelectionListener;
import com.elranex.sdk.gui.ComponentParameterChooserAddBean;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.ProblemInfo;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LoopFor extends LoopPanel
{
	/**
	 * Key passed to every ResMgr.getMessage call below to look up localized text; the literal
	 * string in each call is the fallback text.
	 */
	private static final transient java.lang.Class CLASS = LoopPanel.class;

	/**
	 * Widget shown in the value column of the From row; it starts as the plain text field, and
	 * setEditor removes it before placing either the row's chooser or a newly built editor UI.
	 */
	private JComponent jCmpFrom;
	private JComponent jCmpTo;
	private JComponent jCmpIncr;
	/**
	 * Chooser for the iteration parameter; it lists only subflow parameters, while the three bound
	 * choosers list the wider set of potential parameters.
	 */
	private ComponentParameterChooserAddBean paramChooser =
		new ComponentParameterChooserAddBean();
	/**
	 * Cleared by validateEntries when any entry fails; apply and closeRequest both refuse to
	 * proceed while it is false.
	 */
	private boolean canClose = true;
	/**
	 * Set by FocusHandler when the increment widget loses focus: false after an empty, unparsable
	 * or zero entry, true after any other entry.
	 */
	private boolean isIncrValid = true;
	private ECheckBox jchkParallel = new ECheckBox(ResMgr.getMessage
   		(CLASS, 61011, "Execute all iterations in parallel"));
	/**
	 * Shown only while the parallel check box is ticked, through validateParallel.
	 */
	private StatusIndicator warnParallel = new StatusIndicator();

	/**
	 * Holds one ValueEditor per data type and row, filled lazily by setEditor and emptied only in
	 * dispose.
	 */
	private HashMap valEditorMap = new HashMap();
	/**
	 * Editor behind a constant From value; applyProperty and validateEntries read the constant
	 * from it, and it stays null until setEditor builds an editor for a selected scalar iteration
	 * parameter.
	 */
	private ValueEditor valueFrom;
	private ValueEditor valueTo;
	private ValueEditor valueIncr;

	/**
	 * Plain text fields shown in the value column when no usable iteration parameter is selected.
	 */
	private ETextField jtxtFrom = new ETextField();
	private ETextField jtxtTo = new ETextField();
	private ETextField jtxtIncr = new ETextField();

	/**
	 * Each combo chooses constant or parameter for its row: index 0 is treated as a constant
	 * everywhere below, another index as a parameter.
	 */
	private EComboBox jcboFrom = new EComboBox(CHOICES);
	private EComboBox jcboTo = new EComboBox(CHOICES);
	private EComboBox jcboIncr = new EComboBox(CHOICES);

	/**
	 * Bound choosers; variableSelection narrows their data type filter to Integer when the
	 * iteration parameter is an Integer.
	 */
	private ComponentParameterChooserAddBean fromParamChooser =
		new ComponentParameterChooserAddBean();
	private ComponentParameterChooserAddBean toParamChooser =
		new ComponentParameterChooserAddBean();
	private ComponentParameterChooserAddBean incrParamChooser =
		new ComponentParameterChooserAddBean();
	/**
	 * Its policy string round-trips with the "failed runs policy" property in setPanel and apply.
	 */
	private FailedRunPolicyBean failedRunBean = new FailedRunPolicyBean();

	/**
	 * subFlowParams feeds the iteration chooser and potentialParams the bound choosers; both are
	 * filled in setPanel and grow when a chooser reports a new variable.
	 */
	private Collection subFlowParams;
	private ArrayList potentialParams;

	/**
	 * List of parameters to add to the subflow. When Apply or Ok is clicked,
	 * if non-empty, this list will be used to add the parameters to the
	 * loop subflow.
	 */
	private ArrayList newParams = new ArrayList();
	
	/**
	 * Full path of the iteration parameter last loaded or applied; setEditor compares the current
	 * selection against it, so stored From and To constants survive as long as the iteration
	 * parameter is unchanged.
	 */
	private String storedConditionParam = null;
	
	/**
	 * Builds the four-column grid and wires listeners; no data is shown until setPanel supplies a
	 * component.
	 */
	protected LoopFor()
	{
		setLayout(new GridBagLayout());

		warnParallel.setLayoutMode(10);
		warnParallel.setMessage(
			ResMgr.getMessage(CLASS, 75863, "Outputs will not be carried from"
				+ " one iteration to the next."), 2);

		// Ticking or clearing the parallel box only toggles the warning; the property itself is
		// written in apply.
		jchkParallel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				validateParallel();
			}
		});

		ETextArea noteLabel= new ETextArea(ResMgr.getMessage(CLASS, 16277,
			"This loop will iterate through a sequence of values of the"
			+ " selected parameter and execute the subflow at each iteration."));
		noteLabel.setLineWrap(true);
		noteLabel.setWrapStyleWord(true);
		noteLabel.setBackground(getBackground());
		noteLabel.setEditable(false);
		
		ELabel paramLabel= new ELabel(ResMgr.getMessage(CLASS, 1774,
			"Parameter"));
		ELabel fromLabel = new ELabel(ResMgr.getMessage(CLASS, 38664, "From"));
		ELabel toLabel = new ELabel(ResMgr.getMessage(CLASS, 84806, "To"));
		ELabel incrLabel = new ELabel(ResMgr.getMessage(CLASS, 2844,
			"Increment"));

		// Each row begins with its text field in the value column, matching the widget added to
		// the layout further down.
		jCmpFrom = jtxtFrom;
		jCmpTo = jtxtTo;
		jCmpIncr = jtxtIncr;

		// All four choosers get identical type, structure and name filters here; variableSelection
		// later narrows only the bound choosers.
		String[] dataTypes = LoopConstants.FOR_DATA;
		int[] structureTypes = LoopConstants.FOR_STRUCT;

		// Add buttons are hidden, so new parameters arrive only through the choosers' own
		// variable-list events handled by vll.
		paramChooser.showAddButton(false);
		fromParamChooser.showAddButton(false);
		toParamChooser.showAddButton(false);
		incrParamChooser.showAddButton(false);

		paramChooser.setDataTypeFilter(dataTypes);
		fromParamChooser.setDataTypeFilter(dataTypes);
		toParamChooser.setDataTypeFilter(dataTypes);
		incrParamChooser.setDataTypeFilter(dataTypes);
		paramChooser.setStructureTypeFilter(structureTypes);
		fromParamChooser.setStructureTypeFilter(structureTypes);
		toParamChooser.setStructureTypeFilter(structureTypes);
		incrParamChooser.setStructureTypeFilter(structureTypes);
		paramChooser.setVariableNameFilter(EXCLUDED_VARIABLE_NAMES);
		fromParamChooser.setVariableNameFilter(EXCLUDED_VARIABLE_NAMES);
		toParamChooser.setVariableNameFilter(EXCLUDED_VARIABLE_NAMES);
		incrParamChooser.setVariableNameFilter(EXCLUDED_VARIABLE_NAMES);
		// All four choosers share one preference key, so view options set in one apply to the
		// others.
		paramChooser.setViewOptionsPreferenceKey("com.elranex.component.Loop");
		paramChooser.setViewOptionsEnable(true);
		fromParamChooser.setViewOptionsPreferenceKey("com.elranex.component.Loop");
		fromParamChooser.setViewOptionsEnable(true);
		toParamChooser.setViewOptionsPreferenceKey("com.elranex.component.Loop");
		toParamChooser.setViewOptionsEnable(true);
		incrParamChooser.setViewOptionsPreferenceKey("com.elranex.component.Loop");
		incrParamChooser.setViewOptionsEnable(true);

		// One shared selector drives all four choosers' variable beans.
		paramChooser.getVariableBean().setVariableSelector(variableSelector);
		fromParamChooser.getVariableBean().setVariableSelector(variableSelector);
		toParamChooser.getVariableBean().setVariableSelector(variableSelector);
		incrParamChooser.getVariableBean().setVariableSelector(variableSelector);

		// A new iteration parameter reruns variableSelection, which revalidates it, refilters the
		// bound choosers and rebuilds the constant editors; exceptions become a system error
		// dialog rather than escaping the event.
		paramChooser.addVariableSelectionListener(
			new VariableSelectionListener()
			{
				public void variableSelectionChanged(VariableSelectionEvent e)
				{
					try
					{
						variableSelection();
					}
					catch (Exception ex)
					{
						ExceptionHandler.showSystemError(LoopFor.this, ex,
							new IString(CLASS, 186,
								"Could not configure value editors"));
					}
				}
			});

		// When any chooser reports a new variable, it is appended to both lists and all four
		// choosers are refreshed, so the variable appears wherever it is eligible.
		VariableListListener vll = new VariableListListener()
		{
			public void variableListChanged(VariableListEvent e)
			{
				// Only event type 0 is handled; every other event type is ignored.
				if (e.getEventType() == 0)
				{
					potentialParams.add(e.getVariable().getVariable());
					subFlowParams.add(e.getVariable().getVariable());
					paramChooser.setParameterList(comp, subFlowParams);
					fromParamChooser.setParameterList(comp, potentialParams);
					toParamChooser.setParameterList(comp, potentialParams);
					incrParamChooser.setParameterList(comp, potentialParams);
				}
			}
		};

		paramChooser.addVariableListListener(vll);
		fromParamChooser.addVariableListListener(vll);
		toParamChooser.addVariableListListener(vll);
		incrParamChooser.addVariableListListener(vll);

		// Shared by the three bound choosers: checks the picked bound against the iteration
		// parameter's type, and only reports errors, leaving the selection as it is.
		VariableSelectionListener vsl = new VariableSelectionListener()
		{
			public void variableSelectionChanged(VariableSelectionEvent e)
			{
				// A null variable means nothing was picked, so no validation dialog is shown.
				if (e.getVariable() == null)
				{
					// happens when the drop-down is clicked
					return;
				}

				try
				{
					boolean isInt = false;

					// With no iteration parameter selected, isInt stays false, so any Real or
					// Integer bound passes.
					if (paramChooser.getSelectedVariable() != null)
					{
						isInt = paramChooser.getSelectedVariable().getVariable().getType()
							.equals("com.elranex.datatype.Integer");
					}

					validateParameter(e.getVariable(), PARAMETER, isInt);
				}
				catch (Exception ex)
				{
					ExceptionHandler.showSystemError(LoopFor.this, ex,
						new IString(CLASS, 186,
							"Could not configure value editors"));
				}
			}
		};

		fromParamChooser.addVariableSelectionListener(vsl);
		toParamChooser.addVariableSelectionListener(vsl);
		incrParamChooser.addVariableSelectionListener(vsl);

		// The text fields serve only as disabled placeholders; nothing below enables them again.
		jCmpFrom.setEnabled(false);
		jCmpTo.setEnabled(false);
		jCmpIncr.setEnabled(false);

		// Every row starts in constant mode before setPanel loads stored values.
		jcboFrom.setSelectedIndex(0);
		jcboTo.setSelectedIndex(0);
		jcboIncr.setSelectedIndex(0);

		// Routes a combo change to setEditor for the matching row, together with the property tag
		// and the tag of the temporary variable that row's editor works on.
		ActionListener alSelection = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				EComboBox combo = (EComboBox) e.getSource();

				try
				{
					if (combo == jcboFrom)
					{
						setEditor(jcboFrom, "from", "tempFrom");
					}
					else if (combo == jcboTo)
					{
						setEditor(jcboTo, "to", "tempTo");
					}
					else if (combo == jcboIncr)
					{
						setEditor(jcboIncr, "incr", "tempIncr");
					}
				}
				catch (Exception ex)
				{
					ExceptionHandler.showSystemError(LoopFor.this, ex,
						new IString(CLASS, 186,
							"Could not configure value editors"));
				}
			}
		};

		jcboFrom.addActionListener(alSelection);
		jcboTo.addActionListener(alSelection);
		jcboIncr.addActionListener(alSelection);

		// Rows are: 0 note, 1 iteration parameter, 2 to 4 the bounds (label in column 0, combo in
		// column 1, value in columns 2 and 3), 5 failed-run policy, 6 parallel options; setEditor
		// relies on these row numbers.
		add(noteLabel, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			new Insets(5, 0, 3, 0), 0, 0));

		add(paramLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(5, 0, 0, 0), 0, 0));
		add(paramChooser,
			new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			new Insets(5, 5, 0, 0), 0, 0));

		add(fromLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(5, 0, 0, 0), 0, 0));
		add(jcboFrom,
			new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(5, 5, 0, 0), 0, 0));
		add(jCmpFrom,
			new GridBagConstraints(2, 2, 2, 1, 1.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			new Insets(5, 5, 0, 0), 0, 0));

		add(toLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(5, 0, 0, 0), 0, 0));
		add(jcboTo,
			new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(5, 5, 0, 0), 0, 0));
		add(jCmpTo,
			new GridBagConstraints(2, 3, 2, 1, 1.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			new Insets(5, 5, 0, 0), 0, 0));

		add(incrLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(5, 0, 0, 0), 0, 0));
		add(jcboIncr,
			new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(5, 5, 0, 0), 0, 0));
		add(jCmpIncr,
			new GridBagConstraints(2, 4, 2, 1, 1.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			new Insets(5, 5, 0, 0), 0, 0));

		add(failedRunBean,
			new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(5, 0, 0, 0), 0, 0));

		JPanel parallelPanel = new JPanel();
		parallelPanel.setLayout(new GridBagLayout());

		// This panel takes all spare vertical space, keeping the rows above packed at the top.
		add(parallelPanel, new GridBagConstraints(0, 6, 3, 1, 1.0, 1.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		parallelPanel.add(jchkParallel, new GridBagConstraints(0, 1, 1, 1, 1.0,
			0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(5,0,0,0), 0, 0));
		parallelPanel.add(warnParallel, new GridBagConstraints(0, 2, 1, 1, 0.0,
			0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
			5,5,0,0), 0, 0));
	}

	/**
	 * Called to configure the panel with the component that it edits.
	 * @param comp Component to set.
	 */
	public void setPanel(DtComponent comp) throws DtModelException,
		VariableException
	{
		// Must run before apply, validateEntries or setEditor with a selected parameter, since
		// they all read comp.
		this.comp = comp;

		// Fallback name used when DtUtils cannot supply a default; any exception from it is
		// swallowed.
		String paramName = ResMgr.getMessage(CLASS, 29945, "parameter");

		// Retrieve a default name for a parameter that might be added.
		try
		{
			paramName = DtUtils.getDefaultParameterName(this.comp);
		}
		catch (Exception e)
		{
		}

		// New iteration parameters are created as Integer in a fixed mode the user cannot change;
		// the bound choosers only get the default name and Integer type.
		NewVariableConfiguration nvc = paramChooser.getNewVariableConfiguration();
		nvc.setName(paramName);
      	nvc.setMode(3);
      	nvc.setModeEditable(false);
		nvc.setDatatype("com.elranex.datatype.Integer");
		fromParamChooser.getNewVariableConfiguration().setName(paramName);
		fromParamChooser.getNewVariableConfiguration().setDatatype("com.elranex.datatype.Integer");
		toParamChooser.getNewVariableConfiguration().setName(paramName);
		toParamChooser.getNewVariableConfiguration().setDatatype("com.elranex.datatype.Integer");
		incrParamChooser.getNewVariableConfiguration().setName(paramName);
		incrParamChooser.getNewVariableConfiguration().setDatatype("com.elranex.datatype.Integer");

		// Selections are cleared so a reused panel starts empty before the parameter lists are
		// reloaded.
		paramChooser.clearSelection();
		fromParamChooser.clearSelection();
		toParamChooser.clearSelection();
		incrParamChooser.clearSelection();

		String compName = this.comp.getName();

		paramChooser.getVariableBean().setActiveParameterComponent(compName);
		fromParamChooser.getVariableBean().setActiveParameterComponent(compName);
		toParamChooser.getVariableBean().setActiveParameterComponent(compName);
		incrParamChooser.getVariableBean().setActiveParameterComponent(
			compName);

		// Bound choosers also receive the parent component, unlike the iteration chooser.
		subFlowParams = DtUtils.getSubflowParameters(this.comp);
		paramChooser.setParameterList(this.comp, subFlowParams);
		potentialParams = DtUtils.getPotentialParameters(this.comp);
		fromParamChooser.setParameterList(this.comp, potentialParams,
			this.comp.getParentComponent());
		toParamChooser.setParameterList(this.comp, potentialParams,
			this.comp.getParentComponent());
		incrParamChooser.setParameterList(this.comp, potentialParams,
			this.comp.getParentComponent());
		
		VariableReference vRefCond = null;
		String paramSelected = "";
		boolean paramIsInt = false;
		// An empty stored value leaves the iteration chooser untouched and paramIsInt false, so
		// any Real or Integer bound is accepted below.
		storedConditionParam =
			((DtScalarVariable)comp.getPropertyByTag("conditionParam"))
				.getValueObj().getAsString();
		if ((storedConditionParam!=null)&&(!storedConditionParam.equals(""))) {
			try {
				vRefCond = 
					new VariableReference (comp,storedConditionParam);
				// The iteration parameter may be Real or Integer; on failure a dialog has already
				// been shown and the chooser is set with null.
				if(!validateParameter(vRefCond, 
					ResMgr.getMessage(CLASS, 19725,
						"Iteration parameter"), false))
				{
					vRefCond = null;
				}
				else {
					// An Integer iteration parameter forces every stored parameter bound below to
					// be Integer as well.
					paramIsInt = vRefCond.getVariable().getType().equals
						("com.elranex.datatype.Integer");
				}
			} catch (VarElementNotFoundException e) {
				// A stored path that no longer resolves shows an error and leaves the chooser
				// empty instead of aborting setPanel.
				JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 19214,
					"Parameter \"{0}\" cannot be found", storedConditionParam),
					ResMgr.getMessage(CLASS, 40945, "Error"),
					JOptionPane.ERROR_MESSAGE);
				vRefCond=null;
			}
			paramChooser.setSelectedVariable(vRefCond);
		}
		// Constant editors are rebuilt after the iteration parameter is known, so their data type
		// matches it before the bound rows are loaded.
		setDataTypeEditors();
		
		VariableReference vRef=null;
		
		// Stored bounds carry a one-letter prefix: "Pcount" refers to parameter path "count",
		// while a "C" value such as "C5" stays a constant and is read by setEditor.
		String fromStr = ((DtScalarVariable) comp.getPropertyByTag("from"))
			.getValueObj().getAsString();

		if (fromStr.startsWith("P"))
		{
			jcboFrom.setSelectedIndex(1);

			try
			{
				vRef = new VariableReference(comp, fromStr.substring(1));

				// A bound failing the type check is shown with an error and loaded as an empty
				// selection.
				if(!validateParameter(vRef, 
					ResMgr.getMessage(CLASS, 67090,"\"From\" parameter"), 
					paramIsInt))
				{
					vRef = null;
				}
			}
			catch (VarElementNotFoundException e)
			{
				JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 19214,
					"Parameter \"{0}\" cannot be found", fromStr),
					ResMgr.getMessage(CLASS, 40945, "Error"),
					JOptionPane.ERROR_MESSAGE);
				vRef = null;
			}

			fromParamChooser.setSelectedVariable(vRef);
		}
		else
		{
			jcboFrom.setSelectedIndex(0);
		}

		String toStr = ((DtScalarVariable) comp.getPropertyByTag("to"))
			.getValueObj().getAsString();

		if (toStr.startsWith("P"))
		{
			jcboTo.setSelectedIndex(1);

			try
			{
				vRef = new VariableReference(comp, toStr.substring(1));

				if(!validateParameter(vRef, 
					ResMgr.getMessage(CLASS, 28986,"\"To\" parameter"), 
					paramIsInt))
				{
					vRef = null;
				}
			}
			catch (VarElementNotFoundException e)
			{
				JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 19214,
					"Parameter \"{0}\" cannot be found", toStr),
					ResMgr.getMessage(CLASS, 40945, "Error"),
					JOptionPane.ERROR_MESSAGE);
				vRef = null;
			}

			toParamChooser.setSelectedVariable(vRef);
		}
		else
		{
			jcboTo.setSelectedIndex(0);
		}

		String incrStr = ((DtScalarVariable) comp.getPropertyByTag("incr"))
			.getValueObj().getAsString();

		if (incrStr.startsWith("P"))
		{
			jcboIncr.setSelectedIndex(1);

			try
			{
				vRef = new VariableReference(comp, incrStr.substring(1));

				if(!validateParameter(vRef, 
					ResMgr.getMessage(CLASS, 440,"\"Increment\" parameter"), 
					paramIsInt))
				{
					vRef = null;
				}
			}
			catch (VarElementNotFoundException e)
			{
				JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 19214,
					"Parameter \"{0}\" cannot be found", incrStr),
					ResMgr.getMessage(CLASS, 40945, "Error"),
					JOptionPane.ERROR_MESSAGE);
				vRef = null;
			}

			incrParamChooser.setSelectedVariable(vRef);
		}
		else
		{
			jcboIncr.setSelectedIndex(0);
		}
		
		// The stored "sequential" flag is inverted for the check box: sequential true shows the
		// box cleared.
		failedRunBean.setPolicy(
			((DtScalarVariable)comp.getPropertyByTag("failed runs policy")).
				getValueObj().getAsString());
		jchkParallel.setSelected(
			!((DtScalarVariable) comp.getPropertyByTag("sequential"))
			.getValueObj().getAsBoolean());
		// Brings the warning in line with the checkbox state just loaded.
		validateParallel();
	}

	private void validateParallel()
	{
		// Visibility follows the check box alone; the second operand is always true.
		if (jchkParallel.isSelected() && ( this != null) )
		{
			warnParallel.setVisible(true);
		}
		else
		{
			warnParallel.setVisible(false);
		}
	}

	/**
	 * Validates iteration parameter.
	 * @param vRef Reference to validate.
	 * @param paramName Parameter name to use in error messages.
	 * @param mustBeInt Whether the variable must be an integer.
	 */
	private boolean validateParameter(VariableReference vRef, String paramName,
		boolean mustBeInt) throws VariableException, DtModelException
	{
		// A non-null ValidationResult means the reference failed the panel's general checks; its
		// message is shown and false returned.
		ValidationResult result = validateVariableReference(vRef, paramName);

		if (result != null)
		{
			JOptionPane.showMessageDialog(this, result.getStringMsg(),
				ResMgr.getMessage(CLASS, 40945, "Error"),
				JOptionPane.ERROR_MESSAGE);

			return false;
		}

		String type = vRef.getVariable().getType();

		boolean isInt = type.equals("com.elranex.datatype.Integer");
		
		// Only Real and Integer pass, and with mustBeInt only Integer: a Real parameter with
		// mustBeInt true gives isInt false, so the second clause holds and the dialog is shown.
		if ((!type.equals("com.elranex.datatype.Real") && !isInt) || 
			(mustBeInt && !isInt))
		{
			JOptionPane.showMessageDialog(this,
				ResMgr.getMessage(CLASS, 33349,
					"{0} \"{1}\" of type \"{2}\" is not allowed",
					new Object[] {paramName, vRef.getFullPathName(), type}),
				ResMgr.getMessage(CLASS, 40945, "Error"),
				JOptionPane.ERROR_MESSAGE);

			return false;
		}

		return true;
	}

	/**
	 * Writes one bound property, given its combo, editor, chooser and tag; the editor must be
	 * non-null in constant mode and the chooser must hold a selection in parameter mode.
	 */
	private void applyProperty(EComboBox cmbType, ValueEditor ve,
		ComponentParameterChooserAddBean paramChooser, String propTag)
		throws DtModelException, VariableException
	{
	   	String propValue  = null;

		// Constant mode stores "C" plus the editor text, so an editor holding 10 produces "C10".
		if (cmbType.getSelectedIndex() == 0)
		{
			propValue = "C" + ve.getValue().getAsString();
		}
		else
		{
			VariableReference vRef = paramChooser.getSelectedVariable();

			Variable param = vRef.getVariable();

			// A parameter owned by another component is queued once in newParams so apply can add
			// it to this component.
			if (((DtVariable) param).getParentComponent() != comp
				&& !newParams.contains(param))
			{
				newParams.add(param);
			}

			// Parameter mode stores "P" plus the full path, the form setPanel parses back.
			propValue = "P" + vRef.getFullPathName();
		}

      	((DtScalarVariable) comp.getProperty(propTag)).getValueObj().setValue
      		(propValue);
	}

	/**
	 * Remove and apply any modifications of the component properties that may
	 * have taken place.
	 */
	public void apply() throws DtModelException, VariableException
	{
		// validateEntries may show several dialogs; on any failure nothing below runs and the
		// component keeps its old properties.
		validateEntries();

		if (!isIncrValid || !canClose)
		{
			return;
		}

		// Conditions and items are emptied and array mappings reset to a 1 by 1 size before the
		// for-loop settings are written.
		if (comp.hasPropertyByTag(
			"conditions"))
		{
			((DtAggregateVariable) comp.getPropertyByTag(
				"conditions")).removeAll();
		}

		if (comp.hasPropertyByTag(
			"items"))
		{
			((DtAggregateVariable) comp.getPropertyByTag(
					"items")).removeAll();
		}

		if (comp.hasProperty(
			"array mappings"))
		{
			((DtArrayVariable) comp.getPropertyByTag(
					"array mappings")).setDimSize(
				new int[] {1, 1});
		}

		// The check box means parallel, so the stored sequential flag is its negation, and
		// LoopUtils receives the parallel value itself.
		boolean isSequential = !jchkParallel.isSelected();

		((DtScalarVariable) comp.getPropertyByTag(
			"sequential")).getValueObj().setValue(
			isSequential);

		LoopUtils.setParallelProperty(comp, !isSequential);

		((DtScalarVariable) comp.getPropertyByTag(
			"failed runs policy")).getValueObj().setValue(
			failedRunBean.getPolicy());
		
		// Cleared so parameters queued by an earlier apply are not added again.
		newParams.clear();

		VariableReference vRef = paramChooser.getSelectedVariable();

		DtVariable param = (DtVariable) vRef.getVariable();

		// The iteration parameter is added on its own with a true flag and the list emptied, so
		// the bound parameters queued next go through a separate call with a false flag.
		if (param.getParentComponent() != comp && !newParams.contains(param))
		{
			newParams.add(param);
			LoopUtils.addNewParameter(newParams, comp, true);
			newParams.clear();
		}

		// Recorded here so the next setEditor call treats this parameter as unchanged and keeps
		// the constants just applied.
		storedConditionParam = vRef.getFullPathName();
		((DtScalarVariable) comp.getPropertyByTag(
				"conditionParam")).getValueObj().setValue(storedConditionParam);

		applyProperty(jcboFrom, valueFrom, fromParamChooser, "from");
		applyProperty(jcboTo, valueTo, toParamChooser, "to");
		applyProperty(jcboIncr, valueIncr, incrParamChooser, "incr");

		// Adds any bound parameters that applyProperty queued from outside the component.
		LoopUtils.addNewParameter(newParams, comp, false);
	}

	public CloseRequestDescriptor closeRequest()
	{
		// Both flags must hold; they are set by validateEntries and the increment focus handler.
		return new CloseRequestDescriptor((isIncrValid && canClose), false);
	}

	private void validateEntries() throws DtModelException, VariableException
	{
		// Each failing check below clears canClose and, for a parameter, clears the offending
		// chooser so it must be picked again.
		canClose = true;
		boolean isInt = false;

		VariableReference cPVref = paramChooser.getSelectedVariable();

		if(!validateParameter(cPVref, 
			ResMgr.getMessage(CLASS, 19725,"Iteration parameter"), false))
		{
			canClose = false;
			paramChooser.clearSelection();
			setDataTypeEditors();
			// Without an iteration parameter, the bound checks are skipped so no further dialogs
			// appear.
			if (cPVref == null) // get rid of pop-ups about From, To, etc.
				return;
		}
		else
		{
			isInt = paramChooser.getSelectedVariable().getVariable().getType()
				.equals("com.elranex.datatype.Integer");
		}

		if (jcboFrom.getSelectedIndex() != 0)
		{
			if(!validateParameter(fromParamChooser.getSelectedVariable(),
				ResMgr.getMessage(CLASS, 67090,"\"From\" parameter"), isInt))
			{
				canClose = false;
				fromParamChooser.clearSelection();
			}
		}
		if (jcboTo.getSelectedIndex() != 0)
		{
			if(!validateParameter(toParamChooser.getSelectedVariable(),
				ResMgr.getMessage(CLASS, 28986,"\"To\" parameter"), isInt))
			{
				canClose = false;
				toParamChooser.clearSelection();
			}
		}
		// A constant increment is checked only after its editor exists; the zero test compares
		// text, so "0" and "0.0" are rejected.
		if (jcboIncr.getSelectedIndex() == 0 && valueIncr != null)
		{
			String curIncrString = valueIncr.getValue().getAsString();
			if (curIncrString.equals("0") || curIncrString.equals("0.0"))
			{
				JOptionPane.showMessageDialog(this,
					ResMgr.getMessage(CLASS, 3765, "Increment value cannot be zero"),
					ResMgr.getMessage(CLASS, 40945, "Error"),
					JOptionPane.ERROR_MESSAGE);
				canClose = false;
			}

			// Direction is checked only when both bounds are constants: From 10, To 1, Increment 2
			// gives 1 - 10 = -9, below zero, so an error is shown; equal bounds pass for either
			// sign.
			if (jcboFrom.getSelectedIndex() == 0
				&& jcboTo.getSelectedIndex() == 0)
			{
				if (valueIncr.getValue().getAsReal() > 0.0)
				{
					if (!(valueTo.getValue().getAsReal() -
						valueFrom.getValue().getAsReal() >= 0.0))
					{
						JOptionPane.showMessageDialog(this,
							ResMgr.getMessage(CLASS, 63384,
								"\"To\" cannot be less than \"From\" for"
								+ " positive \"Increment\"."),
							ResMgr.getMessage(CLASS, 40945, "Error"),
							JOptionPane.ERROR_MESSAGE);
						canClose = false;
					}
				}
				else if (valueIncr.getValue().getAsReal() < 0.0)
				{
					if (!(valueFrom.getValue().getAsReal() -
						valueTo.getValue().getAsReal() >= 0.0))
					{
						JOptionPane.showMessageDialog(this,
							ResMgr.getMessage(CLASS, 7533,
								"\"From\" cannot be less than \"To\" for"
								+ " negative \"Increment\"."),
							ResMgr.getMessage(CLASS, 40945, "Error"),
							JOptionPane.ERROR_MESSAGE);
						canClose = false;
					}
				}
			}
		}
		else if (jcboIncr.getSelectedIndex() == 1)
		{
			if(!validateParameter(incrParamChooser.getSelectedVariable(),
				ResMgr.getMessage(CLASS, 440,"\"Increment\" parameter"), isInt))
			{
				canClose = false;
				incrParamChooser.clearSelection();
			}
		}
	}

	/**
	 * Guards the increment widget: the text on focus gain is kept so an invalid entry can be
	 * rolled back on focus loss; the event source must be a JTextField for the casts below.
	 */
	class FocusHandler implements FocusListener
	{
		String origValue = "";
		public FocusHandler()
		{
		}
		public void focusLost(FocusEvent e)
		{
			String curValue = ((JTextField)e.getSource()).getText();
			boolean errorNum = false;
			double incrVal = 0.0;
			try
			{	
				incrVal = NumberUtils.getDoubleFromString(curValue);
			}
			catch (ParseException ex) 
			{
				errorNum =true;
			}
			// Empty, unparsable and zero text all count as invalid; for example, previous text "2"
			// and new text "abc" restores "2".
			if (curValue.length() == 0 || errorNum || incrVal == 0.0)
			{
				isIncrValid = false;
				double orgIncrVal=1;
				boolean errorOfOldOne = false;
				try
				{
					orgIncrVal = NumberUtils.getDoubleFromString(origValue);
				}
				catch (ParseException ex) 
				{
					errorOfOldOne =true;
				}
				JOptionPane.showMessageDialog(LoopFor.this,
					ResMgr.getMessage(CLASS, 3765, "Increment value cannot be zero"),
					ResMgr.getMessage(CLASS, 40945, "Error"),
					JOptionPane.ERROR_MESSAGE);
				// When the previous text is itself unparsable or zero, the field falls back to 1
				// formatted by NumberUtils.
				if (errorOfOldOne || orgIncrVal == 0.0)
				{
					((JTextField)e.getSource()).setText(NumberUtils.doubleToString(1.0));
				}
				else
				{
					((JTextField)e.getSource()).setText(origValue);
				}
				((JComponent)e.getSource()).requestFocusInWindow();
				((JTextField)e.getSource()).selectAll();
			}
			else
			{
				isIncrValid = true;

			}
		}
		public void focusGained(FocusEvent e)
		{
			origValue = ((JTextField)e.getSource()).getText();
		}
	}

	/**
	* Inform the panel that all changes made in the panel should be cleared.
	*/
	public void cancel() throws DtModelException, VariableException
	{
		// Discards pending parameters and clears both lists, then resets the flags so the next
		// closeRequest allows closing; component properties are left untouched.
		newParams.clear();
		subFlowParams.clear();
		potentialParams.clear();
		canClose = true;
		isIncrValid = true;
	}

	private void setDataTypeEditors() throws DtModelException,
		VariableException
	{
		// Rebuilds the From, To and Increment rows in that order for the current iteration
		// parameter.
		setEditor(jcboFrom, "from", "tempFrom");
		setEditor(jcboTo, "to", "tempTo");
		setEditor(jcboIncr, "incr", "tempIncr");
	}

	private void variableSelection() throws DtModelException, VariableException
	{
		VariableReference vRef = paramChooser.getSelectedVariable();

		// An invalid selection is handled as no selection, leaving the bound filters at Real and
		// Integer.
		if((vRef != null) && !validateParameter(vRef, 
			ResMgr.getMessage(CLASS, 19725,"Iteration parameter"), false))
		{
			// set default datatype
			vRef = null;
		}

		String[] dataTypes = new String[] { "com.elranex.datatype.Real",
			"com.elranex.datatype.Integer" };

		if (vRef != null)
		{
			// An Integer iteration parameter limits every bound chooser to Integer; a Real one
			// allows both types.
			if (vRef.getVariable().getType().equals("com.elranex.datatype.Integer"))
			{
				dataTypes = new String[] { "com.elranex.datatype.Integer" };
			}

			// Editors are rebuilt only for a valid selection; otherwise the rows keep their
			// current widgets.
			setDataTypeEditors();
		}
		fromParamChooser.setDataTypeFilter(dataTypes);
		toParamChooser.setDataTypeFilter(dataTypes);
		incrParamChooser.setDataTypeFilter(dataTypes);
	}

	/**
	 * The local chooser shadows the iteration chooser field, which is reached only through
	 * this.paramChooser below.
	 */
	private void setEditor(EComboBox cmbType, String propTag, String tempVarTag)
		throws DtModelException, VariableException
	{
		ComponentParameterChooserAddBean paramChooser = null;
		JComponent jComp = null;
		int gridY = 0;

		if (propTag.equals("from"))
		{
			paramChooser = fromParamChooser;
			jComp = jCmpFrom;
			gridY = 2;
		}
		else if (propTag.equals("to"))
		{
			paramChooser = toParamChooser;
			jComp = jCmpTo;
			gridY = 3;
		}
		else if (propTag.equals("incr"))
		{
			paramChooser = incrParamChooser;
			jComp = jCmpIncr;
			gridY = 4;
		}

		// Both possible occupants of the row are removed before one is added back, so the column
		// never holds two widgets.
		remove(jComp);
		remove(paramChooser);

		if (cmbType.getSelectedIndex() != 0)
		{
			VariableReference paramSelected = paramChooser.getSelectedVariable();
			if (paramSelected != null)
			{
				String varType = paramSelected.getVariable().getType();
				try
				{
					// an integer iteration parameter does not accept real bounds
					if (this.paramChooser.getSelectedVariable().getVariable().getType()
						.equals("com.elranex.datatype.Integer") && varType.equals
						("com.elranex.datatype.Real"))
					{
						paramChooser.clearSelection();
					}
				}
				catch (Exception e){}
			}

			// Parameter mode places the chooser in the value column and returns, so the increment
			// focus handler is attached only in constant mode.
			add(paramChooser, new GridBagConstraints(2, gridY, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(
				5, 5, 0, 0), 0, 0));

			invalidate();
			validate();
			repaint();

			return;
		}

		// In constant mode the editor's data type follows the iteration parameter, not any bound
		// chooser.
		VariableReference paramSelected = this.paramChooser.getSelectedVariable();

		Variable param = null;
		if(paramSelected != null)
		{
			param = paramSelected.getVariable();
		}

		// arrays without indexes and matrices fall back to the plain text field
		if (paramSelected == null
			|| (param.getStructure() == 2
			&& paramSelected.getIndexes() == null)
			|| param.getStructure() == 3)
		{
			if (propTag.equals("from"))
			{
				jCmpFrom = jtxtFrom;
				add(jCmpFrom, new GridBagConstraints(2, 2, 2, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new Insets(5, 5, 0, 0), 0, 0));
			}
			else if (propTag.equals("to"))
			{
				jCmpTo = jtxtTo;
				add(jCmpTo, new GridBagConstraints(2, 3, 2, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new Insets(5, 5, 0, 0), 0, 0));
			}
			else if (propTag.equals("incr"))
			{
				jCmpIncr = jtxtIncr;
				add(jCmpIncr, new GridBagConstraints(2, 4, 2, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new Insets(5, 5, 0, 0), 0, 0));
			}
		}
		else
		{
			// Integer or Real here selects both the cached editor and the metamodel used to build
			// one.
			String dataType = param.getType();

			ValueEditor valueEditor = null;

			if (propTag.equals("from"))
			{
				// Editors are cached per data type and row under keys such as
				// "com.elranex.datatype.Integer_from". Switching the iteration parameter between
				// Real and Integer reuses editors built earlier.
				valueFrom = (ValueEditor) valEditorMap.get(dataType + "_"
					+ propTag);
				valueEditor = valueFrom;
			}
			else if (propTag.equals("to"))
			{
				valueTo = (ValueEditor) valEditorMap.get(dataType + "_"
					+ propTag);
				valueEditor = valueTo;
			}
			else if (propTag.equals("incr"))
			{
				valueIncr = (ValueEditor) valEditorMap.get(dataType + "_"
					+ propTag);
				valueEditor = valueIncr;
			}

			if (valueEditor == null)
			{
				// Metamodels are loaded only when the needed type is absent; a failure while
				// creating the editor is rethrown as DtModelException.
				if ((MetaModel) dataMMMap.get(dataType) == null)
				{
					getMetaModels();
				}

				MetaModel dataMM = (MetaModel) dataMMMap.get(dataType);

				try
				{
					valueEditor = (ValueEditor) dataMM
						.getEditorClassInstance(ValueEditor.class);
					
					if (propTag.equals("from"))
					{
						valueFrom = valueEditor;
					}
					else if (propTag.equals("to"))
					{
						valueTo = valueEditor;
					}
					else if (propTag.equals("incr"))
					{
						valueIncr = valueEditor;
					}

					valEditorMap.put(dataType + "_" + propTag,
						valueEditor);
				}
				catch (Exception mmEx)
				{
					throw new DtModelException(mmEx);
				}
			}

			// The editor works on a freshly created temporary variable, so the component property
			// changes only when apply reads the editor's value.
			Object origValue = ((DtScalarVariable) comp
				.getPropertyByTag(propTag)).getValueObj().getAsString();

			DtScalarVariable tempValueVar = null;

			if (tempValueVar == null)
			{
				tempValueVar = DtModelManager.createScalarVariableByTag(
					tempVarTag, dataType, 2,
					1, null, null);
			}
			else
			{
				tempValueVar.setType(dataType);
			}

			// A stored constant such as "C5" seeds the editor with "5"; a "P" value or a rejected
			// string leaves the temporary variable's default.
			if (((String)origValue).startsWith("C"))
			{
				try
				{
					tempValueVar.getValueObj().setValue(
						new String(((String) origValue).substring(1)));
				}
				catch (VariableException e)
				{
				}
			}

			ProblemInfo pInfo = param.getProblemInfo();
			// NaN marks an unknown bound when the parameter has no ProblemInfo.
			double pLowerBound = Double.NaN;
			double pUpperBound = Double.NaN;
			if (pInfo != null)
			{
				pLowerBound = pInfo.getLowerBound();
				pUpperBound = pInfo.getUpperBound();
			}
			if (propTag.equals("from"))
			{
				// if "from" is the condition param, don't set
				if (!paramSelected.getFullPathName().equals(storedConditionParam)) {
					// Reached only when the iteration parameter differs from storedConditionParam:
					// From takes the parameter's lower bound when known, else its current value if
					// positive, else 1; a current value of -3 with no bound gives 1.
					if (!Double.isNaN(pLowerBound))
					{
 						tempValueVar.getValueObj().setValue(pLowerBound);
					}
					else
					{
						if (paramSelected.getValueObj().getAsReal() > 0.0)
						{
							tempValueVar.getValueObj().setValue
								(paramSelected.getValueObj().getAsString());
						}
						else
						{
							tempValueVar.getValueObj().setValue("1");
						}
					}
				}

				jCmpFrom = valueFrom.getEditorUI(tempValueVar.getValueObj(),
					null);

				add(jCmpFrom, new GridBagConstraints(2, 2, 2, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new Insets(5, 5, 0, 0), 0, 0));
			}
			else if (propTag.equals("to"))
			{
				// A known upper bound replaces the stored To constant only when the
				// iteration parameter has changed.
				if (!Double.isNaN(pUpperBound)
					&& !paramSelected.getFullPathName().equals(storedConditionParam))
				{
					tempValueVar.getValueObj().setValue(pUpperBound);
				}

				// Without a known upper bound, or with an unchanged iteration parameter, To keeps
				// the stored constant or the editor default.
				jCmpTo = valueTo.getEditorUI(tempValueVar.getValueObj(), null);

				add(jCmpTo, new GridBagConstraints(2, 3, 2, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new Insets(5, 5, 0, 0), 0, 0));
			}
			else if (propTag.equals("incr"))
			{
				// The increment never takes a default from the parameter; it keeps the stored
				// constant or the editor default.
				jCmpIncr = valueIncr.getEditorUI(tempValueVar.getValueObj(),
					null);

				add(jCmpIncr, new GridBagConstraints(2, 4, 2, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new Insets(5, 5, 0, 0), 0, 0));
			}
		}

		// Covers both the text-field fallback and a value editor UI, so the increment is checked
		// on focus loss in either case.
		if (propTag.equals("incr"))
		{
		    jCmpIncr.setName("jCmpIncr");
		    jCmpIncr.addFocusListener(new FocusHandler());
		}

		// The layout is recomputed and redrawn after the row's widget was replaced.
		invalidate();
		validate();
		repaint();
	}
	
	/**
	 * Drops references to the component, choosers, editors and lists, then removes all children;
	 * the panel cannot be reused afterwards.
	 */
	public void dispose()
	{
		comp = null;
		dataMMMap = null;
		variableSelector = null;
		jCmpFrom = null;
		jCmpTo = null;
		jCmpIncr = null;
		if (paramChooser != null)
		{
			paramChooser.removeAll();
		}
		paramChooser = null;
		if (newParams != null)
		{
			newParams.clear();
		}
		newParams = null;
		jchkParallel = null;
		if (valEditorMap != null)
		{
			valEditorMap.clear();
		}
		valEditorMap = null;
		valueFrom = null;
		valueTo = null;
		valueIncr = null;
		jtxtFrom = null;
		jtxtTo = null;
		jtxtIncr = null;
		jcboFrom = null;
		jcboTo = null;
		jcboIncr = null;
		fromParamChooser = null;
		toParamChooser = null;
		incrParamChooser = null;
		if (subFlowParams != null)
		{
			subFlowParams.clear();
		}
		subFlowParams = null;
		if (potentialParams != null)
		{
			potentialParams.clear();
		}
		potentialParams = null;
		removeAll();
	}
}
