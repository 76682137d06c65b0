/*
 * Swing panel for editing an exploration plan. It holds a chooser of exploration strategy
 * plug-ins, a checkbox bound to the plan's "execute subflow once" option, an error label shown
 * when the library has no strategies, and an area that hosts the chosen strategy's own editor.
 * setPlan must be called before selections take effect, because setSelectedStrategy ignores them
 * while no plan is set. Chooser events reach setSelectedStrategy through techniqueSelected, and
 * that method installs the strategy on the plan and swaps its editor in. loadedStrategy records
 * the strategy present at setPlan, so invokeAllChanges can clean it up once it has been replaced.
 */
package com.elranex.component.exploration.gui;

import com.elranex.common.gui.ETextArea;
import com.elranex.common.i18n.IString;
import com.elranex.frameworks.designdriver.gui.DesignDriverMainPanel;
import com.elranex.frameworks.designdriver.gui.DesignDriverTabbedPane;
import com.elranex.frameworks.designdriver.gui.TechniqueChooser;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.exceptions.TechniqueException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.plan.ExplorationPlan;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.designdriver.techniques.ExplorationStrategy;
import com.elranex.sdk.designdriver.techniques.TechniqueSelectionEvent;
import com.elranex.sdk.designdriver.techniques.TechniqueSelectionListener;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.VariableException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * The main pane for the exploration.
 * Leverages the strategy for their editor.
 */
public class ExplorationMainPanel extends JPanel implements DesignDriverMainPanel, TechniqueSelectionListener {
	
	/**
	 * Owner class for the localized message keys used by this panel.
	 */
	@SuppressWarnings("unchecked")
	private static final transient Class CLASS = ExplorationMainPanel.class;
	
	/**
	 * Null until setPlan and again after close; while it is null, strategy selections are ignored.
	 */
	private DesignPlan plan;
	public TechniqueChooser strategyCombo;
	private JPanel editorPanel;
	private ETextArea errorLabel = new ETextArea();
	private JCheckBox disable;

	/**
	 * Strategy whose editor is currently shown. It is compared by identity to decide whether the
	 * editor must be rebuilt.
	 */
	private ExplorationStrategy myStrategy;
	private JComponent strategyEditor;
	/**
	 * The plan's technique as of the last setPlan. invokeAllChanges clears it, so cleanup runs at
	 * most once per loaded strategy.
	 */
	private ExplorationStrategy loadedStrategy;

	/**
	 * Constructor that puts up the strategy combo and the workspace.
	 */
	public ExplorationMainPanel() {
		this.setLayout(new GridBagLayout());
		this.setPreferredSize(new Dimension(750, 400));
		
		strategyCombo = new TechniqueChooser();
		strategyCombo.setLabel(ResMgr.getMessage(CLASS, 88665, "Exploration Strategy:"));
		try {
			// On failure the error is shown and construction goes on; the chooser may then be
			// empty, and the error label covers that case below.
			strategyCombo.setPluginType("Exploration Strategy");
		} catch (TechniqueException e) {
			ExceptionHandler.showError(this, e, ResMgr.getMessage(CLASS, 98398, "Error setting plugin type"), ResMgr.getMessage(CLASS, 17151, "Error"));
		}
		// The listener is attached after the plug-in list is set, so events fired while the list
		// loads are not delivered.
		strategyCombo.addTechniqueSelectionListener(this);
		this.add(strategyCombo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		disable = new JCheckBox(ResMgr.getMessage(CLASS, 62224, "Disable strategy (execute a single run)"));
		disable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// A checked box stores true, meaning the subflow runs once instead of under
					// the strategy.
					plan.setExecutionOption("execute subflow once", disable.isSelected());
				} catch (DesignDriverException e1) {
					ExceptionHandler.showError(ExplorationMainPanel.this, e1, new IString(CLASS, 41935, "Strategy could not be enabled/disabled"), new IString(CLASS, 63305, "Error disabling strategy"));
				}
			}
		});
		this.add(disable, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 5), 0, 0));
		

		this.add(errorLabel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(15, 15, 0, 0), 0, 0)); 
		errorLabel.setLabelMode();
		errorLabel.setText(ResMgr.getMessage(CLASS, 74733, "No Exploration Strategy plug-ins found in the Library"));
		errorLabel.setForeground(Color.red);
		errorLabel.setFont(UIManager.getFont("ESIFont.mediumBold"));
		errorLabel.setVisible(false);
		

		editorPanel = new JPanel(new GridBagLayout());
		this.add(editorPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(5, 5, 0, 0), 0, 0)); 
		
		// Visibility is decided from the plug-in count at construction time; update recomputes it
		// after reloading the list.
		boolean plugins = strategyCombo.getPluginChooserCombo().getItemCount() > 0;
		errorLabel.setVisible(!plugins);
		strategyCombo.setVisible(plugins);
	}
	
	/* (non-Javadoc)
	 * @see com.elranex.sdk.designdriver.techniques.TechniqueSelectionListener#techniqueSelected(com.elranex.sdk.designdriver.techniques.TechniqueSelectionEvent)
	 */
	public void techniqueSelected(TechniqueSelectionEvent evt)
	throws DesignDriverException {
		setSelectedStrategy(evt.getTechnique());
	}

	/**
	 * Sets the selected strategy.
	 */
	private void setSelectedStrategy(DesignTechnique newStrategy) throws DesignDriverException {
		
		// load it
		if (newStrategy == null) {
			// A null selection empties the editor area even when no plan is set.
			editorPanel.removeAll();
			return;
		}

		// Without a plan there is nothing to attach the strategy to, so the current editor stays
		// as it is.
		if (plan == null) { 
			return;
		}

		if (newStrategy != myStrategy) {
			// try switch the tab
			int pageIdx = -1;
			// The open tab is remembered only when the old and new strategies share a class and
			// the old editor is a tabbed pane. For example, re-selecting another instance of the
			// same strategy type on tab 2 reopens tab 2.
			if (myStrategy != null && 
					(myStrategy.getClass().equals(newStrategy.getClass())) &&
					strategyEditor != null && strategyEditor instanceof JTabbedPane) {
				pageIdx = ((JTabbedPane)strategyEditor).getSelectedIndex();
			}
			
			// Every selection must be an ExplorationStrategy; any other technique type fails this
			// cast.
			myStrategy = (ExplorationStrategy)newStrategy;
			
			// This is skipped when the plan already holds the instance, for example when called
			// from setPlan.
			if (plan.getTechnique() != myStrategy) {
				plan.setTechnique(myStrategy);
			}
			
			// The parent UI is set before the editor is requested, so the editor is created with
			// it in place.
			myStrategy.setParentUI(this);
			
			// The plan must be an ExplorationPlan for this cast to succeed.
			strategyEditor = myStrategy.getEditor((ExplorationPlan)plan);

			// again, try to switch pages
			if (pageIdx > 0) {
				((JTabbedPane)strategyEditor).setSelectedIndex(pageIdx);
			}

			// Only one strategy editor is ever shown, so the previous one is removed first.
			editorPanel.removeAll();
			editorPanel.add(strategyEditor, new GridBagConstraints(0, 0, 1, 1, 
					1.0, 1.0,
					GridBagConstraints.NORTH, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0), 0, 0));
			
			// The children changed after the panel may already be displayed, so layout and
			// painting are refreshed.
			editorPanel.revalidate();
			editorPanel.repaint();
		}
	}

	/**
	 * Called when navigating to a validation result; only reads its details.
	 */
	public void navigateTo(ValidationResult information) {
		information.getMarkerInfo().toString();
		information.getStringMsg();
		information.getSeverity();
	}

	/**
	 * Clears the plan, the strategy and its editor.
	 * @see com.elranex.frameworks.designdriver.gui.DesignDriverMainPanel#close()
	 */
	public void close() throws DesignDriverException {
		// After close, selections are ignored until a new setPlan.
		this.plan = null;
		editorPanel.removeAll();
		this.myStrategy = null;
		this.strategyEditor = null;
	}

	/**
	 * Cleans up a replaced strategy and passes the apply on to the strategy editor.
	 * Always returns true.
	 * @see com.elranex.frameworks.designdriver.gui.DesignDriverMainPanel#invokeAllChanges()
	 */
	public boolean invokeAllChanges() throws DesignDriverException {
		
		// clean up the strategy that was loaded if it has been replaced
		if (loadedStrategy != null && loadedStrategy != myStrategy) {
			// For example, if the plan was loaded with strategy A and the user switched to B, A is
			// cleaned up here on apply.
			loadedStrategy.cleanupDeletedStrategy();
		}
		// Resetting here means a second apply does not clean up the same strategy again.
		loadedStrategy = null;
		
		// Only tabbed-pane editors from the design driver framework receive the apply; other
		// editor types get nothing here.
		if (strategyEditor != null && strategyEditor instanceof DesignDriverTabbedPane) {
			((DesignDriverTabbedPane)strategyEditor).invokeAllChanges();
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.elranex.frameworks.designdriver.gui.DesignDriverMainPanel#setPlan(com.elranex.sdk.designdriver.plan.DesignPlan)
	 */
	public void setPlan(final DesignPlan plan) throws DesignDriverException {
		if (this.plan != null) {
		}
		
		// The plan is stored before setSelectedStrategy runs, because that method returns early
		// while no plan is set.
		this.plan = plan;
		
		
		// select the plan's technique if plug-ins are available
		DesignTechnique technique = plan.getTechnique();
		// With an empty plug-in list nothing is selected, and loadedStrategy keeps its previous
		// value.
		if (technique != null && strategyCombo.getPluginChooserCombo().getItemCount() > 0) {
			// try to set the plugin
			strategyCombo.setTechnique(technique);
			
			// If the chooser already delivered a selection event for this same instance, the
			// identity check turns this call into a no-op.
			setSelectedStrategy(technique);
			// Recorded so that invokeAllChanges can tell later whether the user replaced this
			// strategy.
			loadedStrategy = (ExplorationStrategy)technique;
		}

		try {
			// setSelected fires no ActionEvent, so loading the checkbox does not write the value
			// back to the plan.
			boolean disableValue = plan.getExecutionOption("execute subflow once").getAsBoolean();
			disable.setSelected(disableValue);
		} catch (VariableException e) {
			throw new DesignDriverException(e, new IString(CLASS, 18289, "Error initializing enable/disable switch"));
		}
	}

	/**
	 * Update the plugin list.
	 */
	public void update() throws DesignDriverException {
		try {
			strategyCombo.removeTechniqueSelectionListener(this); // this keeps us from firing techniqueSelected()
			strategyCombo.setPluginType("Exploration Strategy");
		} catch (TechniqueException e) {
			// After a failed reload the visibility update is skipped, but the finally block still
			// re-attaches the listener.
			ExceptionHandler.showSystemError(this, e, ResMgr.getMessage(CLASS, 81862, "Error updating Exploration strategy plug-in list"));
			return;
		} finally {
			// Re-added after the list is reloaded, or after a failed reload, so that later user
			// choices reach techniqueSelected.
			strategyCombo.addTechniqueSelectionListener(this);
		}
		// The visibility of the chooser and the error label follows the reloaded list, for example
		// the error appears if every strategy was removed from the library.
		boolean plugins = strategyCombo.getPluginChooserCombo().getItemCount() > 0;
		errorLabel.setVisible(!plugins);
		strategyCombo.setVisible(plugins);
	}

}
