/*
 * Shows and saves the CST component's global settings: whether to find the CST executable through
 * an environment variable, or through a path the user types or browses to. The constructor builds
 * the widgets and layout, wires the listeners, then calls initialize. initialize looks up the
 * latest CST metamodel, keeps its two Preference objects in fields and copies their values into
 * the controls. apply later writes the control values back through those same fields. The path
 * widgets are enabled only while the variable checkbox is cleared.
 */
package com.elranex.component.cst;

import com.elranex.component.cst.application.CSTConstants;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.preferences.AbstractPreferencePanel;
import com.elranex.sdk.preferences.Preference;
import com.elranex.sdk.preferences.PreferenceSet;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.version.Version;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * This panel provides a way for users to specify global settings for the CST program.
 *
 */
public class PreferencePanel extends AbstractPreferencePanel 
{
	private static final long serialVersionUID = -2394404662230465829L;
	
	/**
	 * Owner class passed to every ResMgr lookup, so message numbers 21 to 31 are resolved for this
	 * panel.
	 */
	private static final transient Class<PreferencePanel> CLASS = PreferencePanel.class;
	
	private MetaModel metaModel;
	private JCheckBox useCSTExeVar;
	private JTextField txtCSTExe;
	private JLabel lblLocateCSTExe;
	private JButton btnLocateCSTExe;


	/**
	 * This Constructor is used to construct and render components on the preference panel.
	 */
	public PreferencePanel()
	{		
		EtchedBorder bdr2 = new EtchedBorder(EtchedBorder.RAISED, Color.WHITE, new Color(0x8e, 0x8e, 0x8e));
		setBorder(new TitledBorder(bdr2, ResMgr.getMessage(CLASS, 21, "CST Preferences")));
		useCSTExeVar = new JCheckBox(ResMgr.getMessage(CLASS, 22, "Use {0} Variable", CSTConstants.CST_EXEPATH_ENV));
		useCSTExeVar.setToolTipText(ResMgr.getMessage(CLASS, 23, "If this option is selected, 'CST DESIGN ENVIRONMENT.exe' will be located using the {0} environment variable, otherwise it will be located by the user selected path.", CSTConstants.CST_EXEPATH_ENV));
		// 100 sets the field's preferred width in columns, so the path field takes most of the
		// row.
		txtCSTExe = new JTextField(100);
		txtCSTExe.setToolTipText(ResMgr.getMessage(CLASS, 24, "This path will be saved in a property and will be used for run time launching of 'CST DESIGN ENVIRONMENT.exe'"));
		lblLocateCSTExe = new JLabel(ResMgr.getMessage(CLASS, 25, "Locate 'CST DESIGN ENVIRONMENT.exe':"));
		btnLocateCSTExe = new JButton(ResMgr.getMessage(CLASS, 26, "Browse..."));

		// This invisible checkbox sits in front of the label, so the label lines up with the text
		// of the checkbox above it.
		JCheckBox dummyCheckBox = new JCheckBox();
		dummyCheckBox.setVisible(false);

		GroupLayout gl_pnl = new GroupLayout(this);
		setLayout(gl_pnl);
		gl_pnl.setAutoCreateContainerGaps(true);
		gl_pnl.setAutoCreateGaps(true);
        // With visibility ignored, the hidden dummy checkbox still takes up space; without this
        // the label would start at the left edge.
        gl_pnl.setHonorsVisibility(false);

        // Three columns: the checkbox stacked over the indented label, then the text field, then
        // the Browse button.
        gl_pnl.setHorizontalGroup(gl_pnl.createSequentialGroup()
        		.addGroup( gl_pnl.createParallelGroup(GroupLayout.Alignment.LEADING)
        				.addComponent(useCSTExeVar)
        				.addGroup( gl_pnl.createSequentialGroup()
        						.addComponent(dummyCheckBox)
        						.addComponent(lblLocateCSTExe)
        						)
        				)
                .addGroup(gl_pnl.createParallelGroup(GroupLayout.Alignment.LEADING)
                		.addComponent(txtCSTExe, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
                        )
                .addGroup(gl_pnl.createParallelGroup(GroupLayout.Alignment.LEADING)
                		.addComponent(btnLocateCSTExe)
                		)
        );

        // The checkbox gets a row of its own, and the label, field and button below it share a
        // baseline.
        gl_pnl.setVerticalGroup(gl_pnl.createSequentialGroup()
        		.addComponent(useCSTExeVar)
        		.addGroup( gl_pnl.createParallelGroup(GroupLayout.Alignment.BASELINE)
        				.addComponent(dummyCheckBox)
        				.addComponent(lblLocateCSTExe)
        				.addComponent(txtCSTExe)
        				.addComponent(btnLocateCSTExe)
        				)
        );

        useCSTExeVar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try 
				{
					// A selected checkbox means the variable supplies the path, so the manual path
					// widgets are disabled.
					enableCSTExePathSelectionWidgets(!useCSTExeVar.isSelected());
				} catch (Exception ex) {
		            ExceptionHandler.showError(null,
		                    ex, ResMgr.getMessage(CLASS, 27, "Failed to update '{0}' property", CSTConstants.propUseCSTExeVar), null);
				}
			}
		});

		// A single chooser is created here and reused on every click, so it keeps the last folder
		// it browsed.
		final JFileChooser cstExeChooser = new JFileChooser();
		cstExeChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		FileNameExtensionFilter cstExeFilter = new FileNameExtensionFilter(ResMgr.getMessage(CLASS, 28, "Executable Files"), "exe");
		cstExeChooser.addChoosableFileFilter(cstExeFilter);
		cstExeChooser.setFileFilter(cstExeFilter);
		
		btnLocateCSTExe.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String cstExeStr = txtCSTExe.getText();
				
				if(cstExeStr != null && cstExeStr.trim().length() != 0)
				{
					// The dialog opens in the current path's folder, for example
					// "/opt/tool/run.exe" gives "/opt/tool". A bare "run.exe" has no parent and
					// leaves the folder unchanged.
					File cstExeFile = (new File(cstExeStr.trim())).getParentFile();
					if(cstExeFile != null && cstExeFile.exists())
					{
						cstExeChooser.setCurrentDirectory(cstExeFile);
					}
				}
				
				// Only an approved choice replaces the text; cancelling keeps what was typed.
				if(cstExeChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
				{
					String selectedFilePath = cstExeChooser.getSelectedFile().getAbsolutePath();
					txtCSTExe.setText(selectedFilePath);
				}
			}
		});

		// reads the preferences stored into their respective controls
		initialize();
	}


	/**
	 * Set by initialize and read by apply; they stay null if the lookup fails.
	 */
	private Preference prefUseCSTExeVar;
	private Preference prefCSTExePath;

	/**
	 * This method initializes the control values with saved values
	 */
	public void initialize()
	{
		try {
			this.metaModel = MetaModelManager.instance().lookupMetaModel(CSTConstants.METAMODEL_NAME, Version.LATEST);

			PreferenceSet prefSet = this.metaModel.getPreferences();

			prefUseCSTExeVar = prefSet.getPreference("prefUseCSTExeVar");
			prefCSTExePath = prefSet.getPreference("prefCSTExePath");

			useCSTExeVar.setSelected(prefUseCSTExeVar.getAsBoolean());
			txtCSTExe.setText(prefCSTExePath.getAsString());

		} catch (MetaModelException | VariableException me) {
			// After a failure the controls keep their defaults, and metaModel is cleared so
			// getIcon returns null.
			ExceptionHandler.showSystemError(this, me, ResMgr.getMessage(CLASS, 29, "Failed to retrieve the preferences"));
			this.metaModel = null;
		}
		
		// This runs even after a failure, so the widgets' enabled state always matches the
		// checkbox.
		enableCSTExePathSelectionWidgets(!useCSTExeVar.isSelected());
	}


	/**
	 * Save changes made to Preferences.
	 */
	public boolean apply() 
	{
		try {
			prefUseCSTExeVar.setValue(useCSTExeVar.isSelected());
			// The path is stored even when the variable option is selected, so it is kept for when
			// the option is cleared again.
			prefCSTExePath.setValue(txtCSTExe.getText());
		} catch (VariableException | NullPointerException e) {
            ExceptionHandler.showSystemError(this, e, ResMgr.getMessage(CLASS, 30, "Error applying CST component preferences"));
            return false;
		}
		return true;
	}

	@Override
	public Component getPanel() {
		return super.getPanel();
	}

	/**
	 * This method enables/disables the CST Exe Path selection widgets depending on boolean
	 * specified as a parameter
	 * @param enable boolean indicating whether the selection widgets should be enabled
	 */
	private void enableCSTExePathSelectionWidgets(boolean enable)
	{
		txtCSTExe.setEnabled(enable);
		lblLocateCSTExe.setEnabled(enable);
		btnLocateCSTExe.setEnabled(enable);		
	}


	@Override
	public String toString() {
		// This text is the panel's name where the panel is listed.
		return ResMgr.getMessage(CLASS, 31, "CST");
	}


	public Icon getIcon() {
		try {
			// If metaModel is null or the call throws, the exception is swallowed and no icon is
			// shown.
			return this.metaModel.getIcon(16);
		} catch (Exception e) {
		}
		return null;
	}
}
