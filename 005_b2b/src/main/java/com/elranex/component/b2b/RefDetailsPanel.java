/*
 * Read-only Swing panel for a model reference. It stacks a title row, a grid of name, version,
 * published and access-level fields, and an inputs table beside an outputs table. The constructor
 * calls init to build the layout, then configureUI to make the fields read-only and to install
 * mode filters on both tables. main shows the panel on its own in a dialog.
 */
package com.elranex.component.b2b;

import com.elranex.common.gui.ThinBorder;
import com.elranex.desktop.sdk.gui.VariableBean;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceFilter;
import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

public class RefDetailsPanel extends JPanel 
{
	/**
	 * Passed with each message id so that resource lookups resolve against this class.
	 */
	private static final transient Class CLASS = RefDetailsPanel.class;
	
   private JLabel versionLabel = new JLabel();
   private JTextField versionField = new JTextField();
   private JLabel publishedLabel = new JLabel();
   private JTextField pubField = new JTextField();
   private JLabel accessLevelLabel = new JLabel();
   private JTextField aclField = new JTextField();
   private JPanel panel = new JPanel();
   private JPanel panel_1 = new JPanel();
   private VariableBean inputsVarBean = new VariableBean();
   private JLabel label = new JLabel();
   private JPanel panel_2 = new JPanel();
   private VariableBean outputsVarBean = new VariableBean();
   private JLabel label_1 = new JLabel();
   private JPanel titlePanel = new JPanel();
   private JLabel titleLabel = new JLabel();
   private JPanel detailsPanel = new JPanel();
   private JLabel nameLabel = new JLabel();
   private JTextField nameField = new JTextField();

   public RefDetailsPanel() 
	{
		init();
		configureUI();
	}
		
	/**
	 * Stacks three rows: the title panel, the details grid, and the panel holding both tables.
	 * Only the table panel has vertical weight, so it takes all extra height.
	 */
	private void init() 
	{
		this.setLayout(new GridBagLayout());
		titlePanel.setLayout(new GridBagLayout());
		this.add(titlePanel,  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		titlePanel.add(titleLabel,  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		detailsPanel.setLayout(new GridBagLayout());
		this.add(detailsPanel,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		nameLabel.setText(ResMgr.getMessage(CLASS, 0x5D19, "Name"));
		detailsPanel.add(nameLabel,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		nameField.setOpaque(false);
		nameLabel.setLabelFor(nameField);
		// The listener takes no action when Enter is pressed in the name field.
		nameField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
			}
		});
		detailsPanel.add(nameField,  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		versionLabel.setText(ResMgr.getMessage(CLASS, 0x1627C, "Version"));
		detailsPanel.add(versionLabel,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		versionField.setOpaque(false);
		detailsPanel.add(versionField,  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		publishedLabel.setText(ResMgr.getMessage(CLASS, 0x195B, "Published"));
		detailsPanel.add(publishedLabel,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		pubField.setOpaque(false);
		detailsPanel.add(pubField,  new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		accessLevelLabel.setText(ResMgr.getMessage(CLASS, 0x35C6, "Access Level"));
		// Unlike the other labels, which align west, the access-level label is centred in its
		// cell.
		detailsPanel.add(accessLevelLabel,  new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		aclField.setOpaque(false);
		detailsPanel.add(aclField,  new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		panel.setLayout(new GridBagLayout());
		this.add(panel,  new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
		BorderLayout borderLayout2 = new BorderLayout();
		panel_1.setLayout(borderLayout2);
		// The two table holders split the panel's width equally, with a 4-pixel gap made of 2
		// pixels of inset on each side.
		panel.add(panel_1,  new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 2), 0, 0));
		inputsVarBean.setPreferredSize(new Dimension(250, 250));
		// Edit modes match the editor: 2 for inputs here and 1 for outputs below.
		inputsVarBean.setEditMode(2);
		panel_1.add(inputsVarBean, BorderLayout.CENTER);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setOpaque(true);
		label.setBackground(new Color(99, 116, 149));
		label.setForeground(new Color(255, 255, 255));
		// The header goes into the bean's north slot, so it sits inside the table component rather
		// than above it in panel_1.
		inputsVarBean.add(label, BorderLayout.NORTH);
		label.setText(ResMgr.getMessage(CLASS, 0x7A2D, "Inputs"));
		BorderLayout borderLayout4 = new BorderLayout();
		panel_2.setLayout(borderLayout4);
		panel.add(panel_2,  new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 0, 0), 0, 0));
		outputsVarBean.setPreferredSize(new Dimension(250, 250));
		outputsVarBean.setEditMode(1);
		panel_2.add(outputsVarBean, BorderLayout.CENTER);
		label_1.setHorizontalAlignment(SwingConstants.CENTER);
		label_1.setOpaque(true);
		label_1.setBackground(new Color(99, 116, 149));
		label_1.setForeground(new Color(255, 255, 255));
		outputsVarBean.add(label_1, BorderLayout.NORTH);
		label_1.setText(ResMgr.getMessage(CLASS, 0x4C88, "Outputs"));
		new BorderLayout();
		}
	
	/**
	 * Gives all four fields thin borders and makes them read-only, limits both tables to name and
	 * value columns, and installs the mode filters.
	 */
	private void configureUI() {
		nameField.setBorder(new ThinBorder());
		nameField.setEditable(false);
		versionField.setBorder(new ThinBorder());
		versionField.setEditable(false);
		pubField.setBorder(new ThinBorder());
		pubField.setEditable(false);

		aclField.setBorder(new ThinBorder());
		aclField.setEditable(false);

		inputsVarBean.setColumns( new TableColumn[] {
											inputsVarBean.getNameColumn(),
											inputsVarBean.getValueColumn()});
		outputsVarBean.setColumns( new TableColumn[] {
											outputsVarBean.getNameColumn(),
											outputsVarBean.getValueColumn()});

		// Inputs show modes 1 and 3, outputs show modes 2 and 3.
		inputsVarBean.setVariableFilter(new VariableReferenceFilter() {
			// A variable whose mode cannot be read has its stack trace printed to standard output
			// and is hidden from the table.
			public boolean isDisplayable(VariableReference varRef,
										 VariableContainer container,
										 DtComponentPath compPath )
			{
				try {
					if ( varRef.getVariable().getMode() == 1 ||
						 varRef.getVariable().getMode() == 3)
						return true;
				} catch (VariableException e) {
					e.printStackTrace(System.out);
				}
				return false;
			}

			// Containers are never filtered out; only individual variable references are checked.
			public boolean isDisplayable(VariableContainer var) {
				return true;
			}
		});

		outputsVarBean.setVariableFilter(new VariableReferenceFilter() {
			public boolean isDisplayable(VariableReference varRef,
										 VariableContainer container,
										 DtComponentPath compPath )
			{
				try {
					// Same rule as the input filter, but admitting modes 2 and 3.
					if ( varRef.getVariable().getMode() == 2 ||
						 varRef.getVariable().getMode() == 3)
						return true;
				} catch (VariableException e) {
					e.printStackTrace(System.out);
				}
				return false;
			}

			public boolean isDisplayable(VariableContainer var) {
				return true;
			}
		});
	}

	/**
	 * Standalone preview: the panel fills a 500 by 500 dialog with every field and table left
	 * empty.
	 */
	public static void main(String[] args) {
		JDialog d = new JDialog();
		d.getContentPane().setLayout(new BorderLayout());
		d.getContentPane().add(new RefDetailsPanel(), BorderLayout.CENTER);
		d.setSize(500,500);
		d.show();
	}
}
