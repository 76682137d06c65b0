/*
 * Shows one model reference in a Swing panel. With no location set, only an instruction notice is
 * shown. Otherwise a data area shows a title, the name, version, location type and description,
 * and two read-only tables of the model's variables. setReferenceConfig and setReferenceLocation
 * both store the location in refLoc and call loadModelDetails to fill the text fields.
 * setReferenceLocation then loads the variable interface into modelIntf: synchronously for
 * submodels, and on a background thread for library and partner references, whose result is
 * dropped if refLoc has changed meanwhile. For library references, the fetch-mode radio buttons
 * are loaded from refLoc and read back by getReferenceConfig.
 */
package com.elranex.component.reference;

import com.elranex.common.gui.StatusIndicator;
import com.elranex.common.gui.helpers.SortFilterConfig;
import com.elranex.common.i18n.IString;
import com.elranex.desktop.sdk.gui.VariableBean;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceFilter;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.library.LibraryRecord;
import com.elranex.sdk.library.SysLibrary;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.ModelInterface;
import com.elranex.sdk.model.ReferenceLocation;
import com.elranex.sdk.pse.SysPSE;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.version.Version;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * Displays the details of a model reference, including the fetch
 * mode for library references.
 */
public class RefDetailsPanel extends javax.swing.JPanel {
	private javax.swing.JTextField locationField;
	private javax.swing.JLabel locationLabel;
	/**
	 * Key passed to every ResMgr and IconMgr lookup and to each error IString in this panel.
	 */
	private static final transient Class CLASS=RefDetailsPanel.class;
	private javax.swing.JLabel outputsLabel;
	private javax.swing.JTable outputsTable;
	/**
	 * Read-only bean that receives the full variable list; the filter installed in configureUI
	 * narrows it to input and in/out variables.
	 */
	private VariableBean outputsVarBean;
	private javax.swing.JPanel outputsPanel;
	private javax.swing.JLabel inputsLabel;
	private javax.swing.JTable inputsTable;
	private VariableBean inputsVarBean;
	private javax.swing.JPanel inputsPanel;
	private javax.swing.JPanel variablesPanel;
	private javax.swing.JTextArea descField;
	private javax.swing.JScrollPane descScrollPane;
	private javax.swing.JTextField versionField;
	private javax.swing.JLabel versionLabel;
	private javax.swing.JTextField nameField;
	private javax.swing.JLabel nameLabel;
	private javax.swing.JPanel detailsPanel;
	private javax.swing.JLabel titleLabel;
	private javax.swing.JPanel titlePanel;
	private javax.swing.JPanel dataArea;
	private javax.swing.JButton advancedShowHideButton;
	private javax.swing.JPanel advancedPanel;
	private javax.swing.JLabel fetchModeLabel;
	private javax.swing.JRadioButton preloadRadio;
	private javax.swing.JRadioButton firstUseRadio;
	private javax.swing.JRadioButton eachUseRadio;
	private javax.swing.JTextArea noticeArea;
	private StatusIndicator loadingMsg;
	/**
	 * Current location, or null when no reference is selected and only the notice shows. The
	 * background loads also compare against it by identity to decide whether their result is still
	 * wanted.
	 */
	private ReferenceLocation refLoc;
	/**
	 * Interface whose variables fill both tables and which getReferenceConfig returns with refLoc;
	 * it stays null until a config or a finished load supplies one.
	 */
	private ModelInterface modelIntf;
	/**
	 * Read only by getModelIntfFromSubmodel; set through the one-argument constructor or
	 * setModelManager.
	 */
	private DtModelManager currModelMgr = null;
	/**
	 * Set by dispose and checked only by the two callbacks that receive background load results.
	 */
	private boolean disposed = false;
	private ImageIcon libraryIcon;
	private ImageIcon partnerIcon;
	private ImageIcon submodelIcon;
	/**
	 * Decides whether loadModelDetails shows the Advanced button for library references.
	 */
	private boolean showAdvancedOptions = true;
	
	
	/**
	 * Create a default reference details panel
	 *
	 */
	public RefDetailsPanel()
	{
		// The panel has two rows, the notice at row 0 and the data area at row 1, and
		// loadModelDetails keeps exactly one of them visible.
		this.setLayout(new java.awt.GridBagLayout());
			
		// Visible from the start because dataArea is created hidden and no location is set yet.
		noticeArea = new javax.swing.JTextArea();
		noticeArea.setOpaque(false);
		noticeArea.setEditable(false);
		noticeArea.setLineWrap(true);
		noticeArea.setWrapStyleWord(true);
		noticeArea.setVisible(true);
		noticeArea.setText(ResMgr.getMessage(
				CLASS,
				77376,
				"Select a model for this reference.  You can choose a submodel of " +
				"the current model, a model from the Isight library, or a model from a " +
				"federated partner ({0}).",
				"SIMULIA Execution Engine"));
		// A small minimum lets GridBagLayout shrink the wrapping notice when the panel is narrower
		// than its preferred width.
		noticeArea.setMinimumSize(new Dimension(100, 0));
		
		this.add(
				noticeArea,
				new java.awt.GridBagConstraints(0, 0, 1, 1,
												1.0, 1.0,
												java.awt.GridBagConstraints.NORTHWEST,
												java.awt.GridBagConstraints.BOTH,
												new java.awt.Insets(5, 5, 5, 5),
												0,0));
		
		// Rows inside the data area: 0 title, 1 details grid, 2 variable tables, 3 Advanced
		// button.
		dataArea = new javax.swing.JPanel();
		dataArea.setVisible(false);
		dataArea.setLayout(new java.awt.GridBagLayout());
		this.add(
			dataArea,
			new java.awt.GridBagConstraints(0, 1, 1, 1,
											1.0, 1.0,
											java.awt.GridBagConstraints.CENTER,
											java.awt.GridBagConstraints.BOTH,
											new java.awt.Insets(0, 0, 0, 0),
											0,0));

		titlePanel = new javax.swing.JPanel();
		titlePanel.setLayout(new java.awt.GridBagLayout());
											
		dataArea.add(
				titlePanel,
				new java.awt.GridBagConstraints(0, 0, 1, 1,
												1.0, 0.0,
												java.awt.GridBagConstraints.CENTER,
												java.awt.GridBagConstraints.HORIZONTAL,
												new java.awt.Insets(0, 0, 5, 0),
												0,0));
		
		titleLabel = new javax.swing.JLabel();
		titleLabel.setFont(new Font("sansserif", Font.BOLD, 14));
		// Placeholder text only; loadModelDetails replaces it with the object name before the data
		// area is shown.
		titleLabel.setText(ResMgr.getMessage(CLASS, 63991, "Error"));
		
		titlePanel.add(
			titleLabel,
			new java.awt.GridBagConstraints(0, 0, 1, 1,
											1.0, 0.0,
											java.awt.GridBagConstraints.CENTER,
											java.awt.GridBagConstraints.HORIZONTAL,
											new java.awt.Insets(5, 5, 0, 5),
											0,0));
					
		// Sits to the right of the title and stays hidden until a library or partner fetch starts.
		loadingMsg = new StatusIndicator(10);
		loadingMsg.setMessage(ResMgr.getMessage(CLASS, 15860, "Loading..."), SwingConstants.LEFT);
		loadingMsg.setVisible(false);
		titlePanel.add(
			loadingMsg,
			new java.awt.GridBagConstraints(1, 0, 1, 1,
											0.0, 0.0,
											java.awt.GridBagConstraints.CENTER,
											java.awt.GridBagConstraints.HORIZONTAL,
											new java.awt.Insets(5, 5, 0, 5),
											0,0));

		// Labels go in column 0 and values in column 1; the name field spans columns 1 and 2, and
		// the description fills column 2 beside version and location.
		detailsPanel = new javax.swing.JPanel();
		detailsPanel.setLayout(new java.awt.GridBagLayout());
		
		dataArea.add(
				detailsPanel,
				new java.awt.GridBagConstraints(0, 1, 1, 1,
											0.0, 0.0,
											java.awt.GridBagConstraints.CENTER,
											java.awt.GridBagConstraints.HORIZONTAL,
											new java.awt.Insets(0, 5, 0, 5),
											0,0));

		nameLabel = new javax.swing.JLabel();
		nameLabel.setText(ResMgr.getMessage(CLASS, 95614, "Name"));
		
		detailsPanel.add(
			nameLabel,
			new java.awt.GridBagConstraints(0, 0, 1, 1,
											0.0, 0.0,
											java.awt.GridBagConstraints.WEST,
											java.awt.GridBagConstraints.NONE,
											new java.awt.Insets(0, 0, 5, 0),
											0,0));

		nameField = new javax.swing.JTextField();
		nameField.setOpaque(false);
		nameField.setEditable(false);
		
		detailsPanel.add(
			nameField,
			new java.awt.GridBagConstraints(1, 0, 2, 1,
											1.0, 0.0,
											java.awt.GridBagConstraints.CENTER,
											java.awt.GridBagConstraints.HORIZONTAL,
											new java.awt.Insets(0, 5, 5, 0),
											0,0));

		versionLabel = new javax.swing.JLabel();
		versionLabel.setText(ResMgr.getMessage(CLASS, 21625, "Version"));
		
		detailsPanel.add(
				versionLabel,
				new java.awt.GridBagConstraints(0, 1, 1, 1,
											0.0, 0.0,
											java.awt.GridBagConstraints.WEST,
											java.awt.GridBagConstraints.NONE,
											new java.awt.Insets(0, 0, 5, 0),
											0,0));

		versionField = new javax.swing.JTextField();
			versionField.setColumns(12);
		versionField.setOpaque(false);
		versionField.setEditable(false);
		
		detailsPanel.add(
			versionField,
			new java.awt.GridBagConstraints(1, 1, 1, 1,
										0.0, 0.0,
										java.awt.GridBagConstraints.CENTER,
										java.awt.GridBagConstraints.HORIZONTAL,
										new java.awt.Insets(0, 5, 5, 0),
										0,0));

		locationLabel = new javax.swing.JLabel();
		locationLabel.setText(ResMgr.getMessage(CLASS, 19859, "Location"));
		
		detailsPanel.add(
				locationLabel,
				new java.awt.GridBagConstraints(0, 2, 1, 1,
				                                0.0, 0.0,
				                                java.awt.GridBagConstraints.WEST,
				                                java.awt.GridBagConstraints.NONE,
				                                new java.awt.Insets(0, 0, 5, 0),
				                                0,0));

		locationField = new javax.swing.JTextField();
		locationField.setOpaque(false);
		locationField.setColumns(12);
		locationField.setEditable(false);
		
		detailsPanel.add(
			locationField,
			new java.awt.GridBagConstraints(1, 2, 1, 1,
										0.0, 0.0,
										java.awt.GridBagConstraints.CENTER,
										java.awt.GridBagConstraints.HORIZONTAL,
										new java.awt.Insets(0, 5, 5, 0),
										0,0));

		descScrollPane = new javax.swing.JScrollPane();
		// A zero preferred size keeps a long description from widening or heightening the grid;
		// the BOTH fill then gives the pane whatever space is left beside the other fields.
		descScrollPane.setPreferredSize(new java.awt.Dimension(0,0));
		
		detailsPanel.add(
			descScrollPane,
			new java.awt.GridBagConstraints(2, 1, 1, 4,
										0.0, 0.0,
										java.awt.GridBagConstraints.CENTER,
										java.awt.GridBagConstraints.BOTH,
										new java.awt.Insets(0, 5, 5, 0),
										0,0));

		descField = new javax.swing.JTextArea();
		descField.setWrapStyleWord(true);
		descField.setOpaque(false);
		descField.setLineWrap(true);
		descField.setEditable(false);
		descScrollPane.setViewportView(descField);

		variablesPanel = new javax.swing.JPanel();
		variablesPanel.setLayout(new java.awt.GridBagLayout());
		dataArea.add(
			variablesPanel,
			new java.awt.GridBagConstraints(0, 2, 1, 1,
										1.0, 1.0,
										java.awt.GridBagConstraints.CENTER,
										java.awt.GridBagConstraints.BOTH,
										new java.awt.Insets(5, 5, 5, 5),
										0,0));

		// Inputs on the left and outputs on the right, with equal weights so the two tables split
		// the width evenly.
		inputsPanel = new javax.swing.JPanel();
		inputsPanel.setLayout(new java.awt.BorderLayout());
		
		variablesPanel.add(
			inputsPanel,
			new java.awt.GridBagConstraints(0, 0, 1, 1,
										1.0, 1.0,
										java.awt.GridBagConstraints.CENTER,
										java.awt.GridBagConstraints.BOTH,
										new java.awt.Insets(0, 0, 0, 2),
										0,0));

		inputsVarBean = new VariableBean();
		// read-only edit mode
		inputsVarBean.setEditMode(2);
		inputsPanel.add(inputsVarBean, java.awt.BorderLayout.CENTER);

		inputsTable = new javax.swing.JTable();
		inputsVarBean.add(inputsTable, java.awt.BorderLayout.NORTH);

		inputsLabel = new javax.swing.JLabel();
			// Opaque so the header background color is painted behind the white text.
			inputsLabel.setOpaque(true);
		inputsLabel.setHorizontalAlignment(SwingConstants.CENTER);
		inputsLabel.setForeground(new java.awt.Color(255, 255, 255));
			inputsLabel.setBackground(new java.awt.Color(99, 116, 149));
		inputsLabel.setText(ResMgr.getMessage(CLASS, 51568, "Inputs"));
		
		inputsVarBean.add(inputsLabel, java.awt.BorderLayout.NORTH);

		outputsPanel = new javax.swing.JPanel();
		outputsPanel.setLayout(new java.awt.BorderLayout());
		
		variablesPanel.add(
			outputsPanel,
			new java.awt.GridBagConstraints(1, 0, 1, 1,
										1.0, 1.0,
										java.awt.GridBagConstraints.CENTER,
										java.awt.GridBagConstraints.BOTH,
										new java.awt.Insets(0, 2, 0, 0),
										0,0));

		outputsVarBean = new VariableBean();
		// read-only edit mode
		outputsVarBean.setEditMode(2);
		outputsPanel.add(outputsVarBean, java.awt.BorderLayout.CENTER);

		outputsTable = new javax.swing.JTable();
		outputsVarBean.add(outputsTable, java.awt.BorderLayout.NORTH);

		outputsLabel = new javax.swing.JLabel();
			outputsLabel.setOpaque(true);
		outputsLabel.setHorizontalAlignment(SwingConstants.CENTER);
		outputsLabel.setForeground(new java.awt.Color(255, 255, 255));
			outputsLabel.setBackground(new java.awt.Color(99, 116, 149));
		outputsLabel.setText(ResMgr.getMessage(CLASS, 65074, "Outputs"));
		
		outputsVarBean.add(outputsLabel, java.awt.BorderLayout.NORTH);
		
		// The Advanced button and its panel are built here, but advancedPanel is never added to
		// this panel; it appears only inside the dialog that the button opens.
		advancedShowHideButton = new JButton(
				ResMgr.getMessage(CLASS, 34593, "Advanced ..."));
		
		fetchModeLabel = new JLabel();
		fetchModeLabel.setText(ResMgr.getMessage(
				CLASS,
				93417,
				"At runtime load the published submodel:"));
		
		preloadRadio = new JRadioButton();
		preloadRadio.setText(ResMgr.getMessage(
				CLASS,
				34155,
				"Just once before the model runs."));
		
		firstUseRadio = new JRadioButton();
		firstUseRadio.setText(ResMgr.getMessage(
				CLASS,
				61287,
				"Just once when this reference first runs."));
		
		eachUseRadio = new JRadioButton();
		eachUseRadio.setText(ResMgr.getMessage(
				CLASS,
				67183,
				"Every time this reference runs."));
		
		// The group makes the three choices exclusive; preload, first use and each use map to
		// fetch modes 0, 1 and 2 in loadModelDetails and getReferenceConfig.
		ButtonGroup fetchGroup = new ButtonGroup();
		fetchGroup.add(preloadRadio);
		fetchGroup.add(firstUseRadio);
		fetchGroup.add(eachUseRadio);
		
		advancedPanel = new JPanel();
		advancedPanel.setLayout(new GridBagLayout());
		
		advancedPanel.add(
				fetchModeLabel,
				new GridBagConstraints(
						0, 0, 1, 1,
						1.0, 1.0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(2, 2, 4, 2),
						0, 0));
		
		advancedPanel.add(
				preloadRadio,
				new GridBagConstraints(
						0, 1, 1, 1,
						1.0, 1.0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0, 0));
		
		advancedPanel.add(
				firstUseRadio,
				new GridBagConstraints(
						0, 2, 1, 1,
						1.0, 1.0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0, 0));
		
		advancedPanel.add(
				eachUseRadio,
				new GridBagConstraints(
						0, 3, 1, 1,
						1.0, 1.0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0, 0));
		
		// Placed in data-area row 3 and hidden by configureUI until a library reference is shown.
		dataArea.add(
				advancedShowHideButton,
						new GridBagConstraints(
								0, 3, 1, 1,
								1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.NONE,
								new Insets(2, 2, 2, 2),
								0, 0));
		
		// Must run after the beans and the button above exist, since configureUI configures them.
		configureUI();
	}

	/**
	 * Create a reference details panel bound to the given
	 * model manager.
	 * @param modelMgr The model manager to use.
	 */
	public RefDetailsPanel(DtModelManager modelMgr) {
		// this() builds the whole UI first; the manager is then kept for submodel interface
		// lookups.
		this();
		currModelMgr = modelMgr;
	}
	
	/**
	 * Loads the type icons, cuts both tables down to name and value columns, gives both the same
	 * sort setup, installs the mode filters and wires the Advanced button.
	 */
	private void configureUI()
	{
		// Load the icons
		libraryIcon = IconMgr.getIcon(CLASS, "library_32.gif");
		partnerIcon = IconMgr.getIcon(CLASS, "partner_32.gif");
		submodelIcon = IconMgr.getIcon(CLASS, "submodel.png");
		
		// Columns are set before each SortFilterConfig is built, because that config is sized from
		// the table's column count read afterwards.
		inputsVarBean.setColumns(new TableColumn[]
		                                         {
		                                        	inputsVarBean.getNameColumn(),
		                                        	inputsVarBean.getValueColumn()
		                                         });
		outputsVarBean.setColumns(new TableColumn[]
		                                         {
		                                        	outputsVarBean.getNameColumn(),
		                                        	outputsVarBean.getValueColumn()
		                                         });
		
		SortFilterConfig sortFilterConfig =
			new SortFilterConfig(inputsVarBean.getTable().getColumnCount());
		sortFilterConfig.getSortInfo()[0] = 1;
		sortFilterConfig.getSortOrder()[0] = 0;
		inputsVarBean.setSortFilterConfig(sortFilterConfig);
		
		// The outputs table gets its own config object with the same settings as the inputs table.
		sortFilterConfig =
			new SortFilterConfig(outputsVarBean.getTable().getColumnCount());
		sortFilterConfig.getSortInfo()[0] = 1;
		sortFilterConfig.getSortOrder()[0] = 0;
		outputsVarBean.setSortFilterConfig(sortFilterConfig);
		
		// Inputs table shows input (1) and in/out (3) variables
		inputsVarBean.setVariableFilter(
				new VariableReferenceFilter() {
					@Override
					public boolean isDisplayable(
							VariableReference varRef, VariableContainer container, DtComponentPath compPath) {
						// If a variable's mode cannot be read, the stack trace is printed and the
						// variable is hidden.
						try {
							if (varRef.getVariable().getMode() == 1
									|| varRef.getVariable().getMode() == 3)
							{
								return true;
							}
						} catch (VariableException e) {
							e.printStackTrace(System.out);
						}
						return false;
					}

					@Override
					public boolean isDisplayable(VariableContainer container) {
						return true;
					}
				});
		
		// Outputs table shows output (2) and in/out (3) variables
		outputsVarBean.setVariableFilter(
				new VariableReferenceFilter() {
					@Override
					public boolean isDisplayable(
							VariableReference varRef, VariableContainer container, DtComponentPath compPath) {
						try {
							// Both beans get the same full list, so a variable of mode 3 appears
							// in both tables.
							if (varRef.getVariable().getMode() == 2
									|| varRef.getVariable().getMode() == 3)
							{
								return true;
							}
						} catch (VariableException e) {
							e.printStackTrace(System.out);
						}
						return false;
					}

					@Override
					public boolean isDisplayable(VariableContainer container) {
						return true;
					}
				});
		
		advancedShowHideButton.setVisible(false);
		// The dialog shows the same advancedPanel each time, so radio choices made in it persist
		// and are read later by getReferenceConfig.
		advancedShowHideButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent a) {
						if (advancedShowHideButton.isVisible()) {
							JOptionPane.showMessageDialog(
									RefDetailsPanel.this,
									advancedPanel,
									ResMgr.getMessage(RefDetailsPanel.CLASS, 21570, "Advanced"),
									JOptionPane.PLAIN_MESSAGE);						
						}
					}
				});
	}

	
	/**
	 * Runs on the event thread through invokeLater once a library fetch ends. On error it shows
	 * the error title and a dialog; otherwise it extracts the interface from the record's bytes
	 * and gives its variables to both tables.
	 */
	private void libraryModelIntfRead(LibraryRecord refModel, Throwable error)
	{
		if (disposed) {
			return;
		}
		
		// The loading indicator is hidden before either outcome is handled.
		loadingMsg.setVisible(false);
		if (error != null) {
			titleLabel.setText(ResMgr.getMessage(CLASS, 63991, "Error"));
			ExceptionHandler.showError(
					this,
					error,
					new IString(CLASS,
								9328,
								"Failed to get model interface details."),
					null);
			return;
		}
		
		try {
			modelIntf =
				DtModelManager.extractModelInterface(refModel.getBytes());
			inputsVarBean.setVariableList(modelIntf.getVariableCollection().getList());
			outputsVarBean.setVariableList(modelIntf.getVariableCollection().getList());
			
			// After a successful load, the title changes from the bare object name set by
			// loadModelDetails to the full folder path and name.
			titleLabel.setText(refModel.getFolderPathAndObjectName());
		} catch (Throwable e) {
			titleLabel.setText(ResMgr.getMessage(CLASS, 63991, "Error"));
			ExceptionHandler.showError(
					this,
					e,
					new IString(CLASS,
								83943,
								"Failed to read model data."),
					null);
		}
	}
	
	/**
	 * Version.LATEST is shown as a localized word and any other version through toString; the
	 * tooltip repeats the text so a value cut off in the 12-column field can still be read.
	 */
	private void setVersionField(Version version)
	{
		if (version.equals(Version.LATEST)) {
			versionField.setText(ResMgr.getMessage(CLASS, 28626, "Latest"));
		} else {
			versionField.setText(version.toString());
		}
		
		versionField.setToolTipText(versionField.getText());
	}
	
	/**
	 * Loads the details for the given reference config.
	 * @param config The configuration to display.
	 */
	public void setReferenceConfig(ReferenceConfig config)
	{
		// Takes the interface already in the config, so unlike setReferenceLocation nothing is
		// fetched.
		refLoc = config.getLocation();
		modelIntf = config.getModelInterface();
		
		loadModelDetails();
		// loadModelDetails returns before clearing the tables when the location is null, so they
		// are cleared here for that case too.
		inputsVarBean.setVariableList(Collections.EMPTY_LIST);
		outputsVarBean.setVariableList(Collections.EMPTY_LIST);
		
		// A null interface leaves both tables empty.
		if (modelIntf != null) {
			try {
				inputsVarBean.setVariableList(modelIntf.getVariableCollection().getList());
				outputsVarBean.setVariableList(modelIntf.getVariableCollection().getList());
			} catch (Throwable e) {
				titleLabel.setText(ResMgr.getMessage(CLASS, 63991, "Error"));
				ExceptionHandler.showError(
						this,
						e,
						new IString(CLASS,
									30960,
									"Failed to get reference interface details."),
						null);
			}
		}
	}
	
	/**
	 * Uses the provided reference location and loads its
	 * model interface.
	 * @param refLoc The reference location to use.
	 */
	public void setReferenceLocation(ReferenceLocation refLoc)
	{
		// Text fields are filled at once; for library and partner references the variable tables
		// are filled later, when the background load ends.
		this.refLoc = refLoc;
		
		loadModelDetails();
		loadModelInterface();
	}
	
	/**
	 * Shows or hides the "Advanced..." button for library
	 * references.  It is shown by default.
	 *
	 */
	public void setShowAdvancedButton(boolean enable)
	{
		// Only disabling changes the notice text; the flag itself takes effect on the next
		// loadModelDetails call.
		showAdvancedOptions = enable;
		if (!showAdvancedOptions) {
			// Adjust the instructions
			noticeArea.setText(
					ResMgr.getMessage(
							CLASS,
							99501,
							"Select a model from the Isight library or from a " +
							"remote partner (B2B)."));
		}
	}
	
	/**
	 * Loads the model details from the location configuration.
	 *
	 */
	private void loadModelDetails()
	{
		// A load still running for an earlier location no longer shows its message.
		loadingMsg.setVisible(false);
		// A null location reverts to the notice-only view and leaves the text fields and tables as
		// they were.
		if (refLoc == null)	{
			noticeArea.setVisible(true);
			dataArea.setVisible(false);
			advancedShowHideButton.setVisible(false);
			return;
		}
		
		noticeArea.setVisible(false);
		dataArea.setVisible(true);
		// The button is hidden for every type here and shown again only in the library case below.
		advancedShowHideButton.setVisible(false);
		
		switch (refLoc.getType()) {
		case 1: // library
			titleLabel.setIcon(libraryIcon);

			// Set the right radio button based
			// on the configuration.
			switch (refLoc.getLibraryFetchMode()) {
			// Mode 0 selects preload, 1 first use and 2 each use; any other value leaves the
			// previous selection in the group as it was.
			case 0:
				preloadRadio.setSelected(true);
				break;
			case 1:
				firstUseRadio.setSelected(true);
				break;
			case 2:
				eachUseRadio.setSelected(true);
				break;
			}
			
			// Show the advanced button for library
			// references
			advancedShowHideButton.setVisible(showAdvancedOptions);
			break;
		case 2: // submodel
			titleLabel.setIcon(submodelIcon);
			break;
		case 3: // partner
			titleLabel.setIcon(partnerIcon);
			break;
		default:
			titleLabel.setIcon(null);
			break;
		}
		
		// For library and partner references, the success callbacks later replace this title with
		// the full folder path and name.
		titleLabel.setText(refLoc.getModelDetails().getObjectName());
		nameField.setText(refLoc.getModelDetails().getFolderPathAndObjectName());
		nameField.setToolTipText(nameField.getText());
		setVersionField(refLoc.getModelDetails().getVersion());
		locationField.setText(refLoc.getLocationTypeName());
		locationField.setToolTipText(locationField.getText());
		descField.setText(refLoc.getModelDetails().getDescription());
		
		// Clearing the tables keeps an earlier reference's variables from showing while the new
		// interface loads.
		inputsVarBean.setVariableList(Collections.EMPTY_LIST);
		outputsVarBean.setVariableList(Collections.EMPTY_LIST);
	}
	
	/**
	 * Dispatches on location type; types other than 1, 2 and 3 load nothing, so the tables stay
	 * empty.
	 */
	private void loadModelInterface()
	{
		if (refLoc == null) {
			return;
		}
		
		switch (refLoc.getType()) {
		case 1: // library
			getModelIntfFromLibrary();
			break;
		case 2: // submodel
			getModelIntfFromSubmodel();
			break;
		case 3: // partner
			getModelIntfFromPartner();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs synchronously: it looks up the model element by the reference's ID, casts it to
	 * DtComponent and wraps its parameter collection in a new interface with an empty name. Any
	 * Throwable, including one from a missing manager or an element of another type, ends in the
	 * error title and a dialog.
	 */
	private void getModelIntfFromSubmodel()
	{
		try {
			modelIntf = DtModelManager.createModelInterface(
							"",
							((DtComponent) currModelMgr.getModelElement(
									refLoc.getModelDetails().getID()))
								.getParameterVarCollection());
			inputsVarBean.setVariableList(modelIntf.getVariableCollection().getList());
			outputsVarBean.setVariableList(modelIntf.getVariableCollection().getList());
		} catch (Throwable e) {
			titleLabel.setText(ResMgr.getMessage(CLASS, 63991, "Error"));
			ExceptionHandler.showError(
					this,
					e,
					new IString(CLASS,
								16772,
								"Failed to get submodel interface details."),
					null);
			return;
		}
		
		// Reached only on success, restoring the object name in case an earlier error replaced it.
		titleLabel.setText(refLoc.getModelDetails().getObjectName());
	}
	
	private void getModelIntfFromLibrary()	{
		loadingMsg.setVisible(true);
		
		// The fetch runs off the event thread so the UI does not block while the library is read.
		// refLoc is read when the thread is started, and the result is used only if that location
		// is still the current one. The result goes back through invokeLater, and
		// libraryModelIntfRead then runs on the event thread.
		final ReferenceLocation loc = refLoc;
		Thread t = new Thread() {
			// Written on the worker thread and read in the Runnable that it posts to the event
			// thread.
			private Throwable error = null;
			private LibraryRecord modelData = null;
			
			public void run() {
				if (loc == null) {
					return;
				}
				
				try {
					modelData = SysLibrary.getLibrary().fetch(
							loc.getModelDetails().getFolderPathAndObjectName(),
							loc.getModelDetails().getVersion(),
						true);
				} catch (Throwable e) {
					error = e;
				}
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The check is by identity: setting an equal but separate location object
						// after this fetch began still discards its result.
						if (loc == refLoc) {
							libraryModelIntfRead(modelData, error);
						}
					}
				});
			}
		};
		t.start();
	}	// getModelIntfFromLibrary
	
	/**
	 * Works like the library fetch, but asks the partner service for the interface directly, by
	 * partner ID, path and version.
	 */
	private void getModelIntfFromPartner()	{
		loadingMsg.setVisible(true);
		
		final ReferenceLocation loc = refLoc;
		Thread t = new Thread() {
			private Throwable error = null;
			// This field shadows the panel's modelIntf, so the result reaches the panel only
			// through partnerModelIntfRead.
			private ModelInterface modelIntf = null;
			
			public void run() {
				if (loc == null) {
					return;
				}
				
				try {
					modelIntf = SysPSE.getPSE().getPartnerModelInterface(
							loc.getPartnerId().getPartnerId(),
							loc.getModelDetails().getFolderPathAndObjectName(),
							loc.getModelDetails().getVersion());
				} catch (Throwable e) {
					error = e;
				}
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (loc == refLoc) {
							partnerModelIntfRead(modelIntf, error);
						}
					}
				});
			}
		};
		
		t.start();
	}	// getModelIntfFromPartner
	

	/**
	 * Runs on the event thread after a partner fetch. It stores the interface and fills both
	 * tables; any failure while reading its variables shows the read-error dialog.
	 */
	private void partnerModelIntfRead(ModelInterface intf, Throwable error)
	{
		if (disposed) {
			return;
		}
		
		loadingMsg.setVisible(false);
		if (error != null) {
			titleLabel.setText(ResMgr.getMessage(CLASS, 63991, "Error"));
			ExceptionHandler.showError(
					this,
					error,
					new IString(CLASS,
								9328,
								"Failed to get model interface details."),
					null);
			return;
		}
		
		// Stored before the tables are filled, so modelIntf holds the new interface even if
		// reading its variables then fails.
		modelIntf = intf;
		
		try {
			inputsVarBean.setVariableList(modelIntf.getVariableCollection().getList());
			outputsVarBean.setVariableList(modelIntf.getVariableCollection().getList());
		} catch (Throwable e) {
			titleLabel.setText(ResMgr.getMessage(CLASS, 63991, "Error"));
			ExceptionHandler.showError(
					this,
					e,
					new IString(CLASS,
								83943,
								"Failed to read model data."),
					null);
			return;
		}
		
		// refLoc is the same object as the fetched location here, because the callback runs only
		// when the two match.
		titleLabel.setText(refLoc.getModelDetails().getFolderPathAndObjectName());
	}	// partnerModelIntfRead
	
	/**
	 * Marks this panel as disposed so that pending interface
	 * loads are ignored.
	 */
	public void dispose() {
		// Background threads keep running after this; only their result handlers return early.
		disposed = true;
	}
	
	/**
	 * Retrieves the current reference configuration built from
	 * this panel.
	 * @return The current reference configuration.
	 */
	public ReferenceConfig getReferenceConfig()
	{
		// Update the fetch mode if required
		if (refLoc != null && refLoc.getType() == 1) {
			int origFetchMode = refLoc.getLibraryFetchMode();
			int newFetchMode = 0;
			if (eachUseRadio.isSelected()) {
				newFetchMode = 2;
			} else if (firstUseRadio.isSelected()) {
				newFetchMode = 1;
			}
			
			if (newFetchMode != origFetchMode) {
				try {
					LibraryRecord details = refLoc.getModelDetails();
					ReferenceLocation newRefLoc = new ReferenceLocation();
					newRefLoc.setLibraryLocation(details, details.getVersion());
					refLoc = newRefLoc;
				} catch (Throwable error) {}
				
				refLoc.setLibraryFetchMode(newFetchMode);
			}
		}
		
		// modelIntf may still be null here if no interface has been loaded yet.
		return new ReferenceConfig(refLoc, modelIntf);
	}
	
	/**
	 * Only the submodel lookup reads the manager, so it must be set before setReferenceLocation is
	 * called with a submodel location.
	 */
	public void setModelManager(DtModelManager modelMgr) {
		currModelMgr = modelMgr;
	}


}
