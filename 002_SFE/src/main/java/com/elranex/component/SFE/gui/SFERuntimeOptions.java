/*
 * Builds a grid-bag form for running SFE: an executable path and a command-file name, each with a
 * text field and a Browse button, a read-only execution string, and a list of output file names
 * with Add and Remove buttons. When built with an editor, initialize copies the editor's
 * executable, command file and output names into these widgets. The execution string is rebuilt as
 * executable + " -ab " + command file whenever either text field fires an action or a Browse
 * choice is made. Output names live in the DefaultListModel sfeOutputFiles, which backs the list
 * and is what getOutputFiles enumerates, while the getters for executable and command file read
 * the text fields directly.
 */
package com.elranex.component.SFE.gui;

import com.elranex.component.SFE.SFEEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class SFERuntimeOptions extends JPanel implements ActionListener {

    /**
     * Ignores every event; the fields and buttons act through their own anonymous listeners.
     */
    public void actionPerformed(ActionEvent ae)
    {
        return;
    }
    /**
     * Source of the initial settings and of the setup folder used by the command-file and
     * output-file choosers; stays null with the no-argument constructor.
     */
    private SFEEditor       parent;
    private static final long serialVersionUID = 1L;
    private JTextField sfeExecutableTextField = null;
    private JLabel jLabel = null;
    private JButton sfeExecutableBrowseButton = null;
    private JLabel jLabel1 = null;  
    private JTextField sfeMacroTextField = null;
    private JButton sfeMacroBrowseButton = null;
    private JLabel jLabel2 = null;
    private JLabel jLabel3 = null;
    private JScrollPane jScrollPane = null;
    private JList sfeOutputFileList = null;
    private JPanel jPanel = null;
    private JButton outputFilesAddButton = null;
    private JButton outputFilesRemoveButton = null;
    /**
     * Model shown by sfeOutputFileList; created with the object, so it is never null.
     */
    private DefaultListModel sfeOutputFiles = new DefaultListModel();
    private File setupDir = null;
    private JTextField sfeExecutionStringField = null;
    /**
     * Cached strings: the getters refresh them from the text fields, and the setters change only
     * these fields, not what is shown.
     */
    private String sfeExecutableString = null;
    private String sfeMacroString = null;
    private String[] outputFiles = null;

    /**
     * This is the default constructor
     */
    public SFERuntimeOptions() {
        super();
        setupDir = new File("/home/sampleuser/work/example");
        // parent stays null here, so initialize skips copying any editor settings.
        initialize();
    }
    
    public SFERuntimeOptions(SFEEditor par) {
        super();
        parent = par;
        initialize();
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        // Lays out two columns: rows 0 and 1 hold the executable label, then its field and Browse
        // button; rows 2 and 3 do the same for the command file; row 4 labels the execution string
        // on row 5, which spans both columns; row 7 labels the output list, which sits on row 8
        // beside the button panel.
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints8.gridy = 5;
        gridBagConstraints8.weightx = 1.0;
        gridBagConstraints8.anchor = GridBagConstraints.WEST;
        gridBagConstraints8.gridwidth = 2;
        gridBagConstraints8.gridx = 0;
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 8;
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.fill = GridBagConstraints.BOTH;
        gridBagConstraints5.gridy = 8;
        gridBagConstraints5.weightx = 1.0;
        // This is the only cell with a nonzero weighty, so extra height goes to the output list.
        gridBagConstraints5.weighty = 1.0;
        gridBagConstraints5.gridx = 0;
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        gridBagConstraints3.gridy = 7;
        jLabel3 = new JLabel();
        jLabel3.setText("Output Files:");
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.gridy = 4;
        jLabel2 = new JLabel();
        jLabel2.setText("Execution String:");
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 1;
        gridBagConstraints9.gridy = 3;
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.gridx = 0;
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.anchor = GridBagConstraints.WEST;
        gridBagConstraints7.gridy = 2;
        jLabel1 = new JLabel();
        jLabel1.setText("SFE Concept Command File:");
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 1;
        gridBagConstraints4.gridy = 1;
        GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
        gridBagConstraints21.gridx = 0;
        gridBagConstraints21.anchor = GridBagConstraints.WEST;
        gridBagConstraints21.gridy = 0;
        jLabel = new JLabel();
        jLabel.setText("SFE Concept Executable");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 0;
        this.setSize(500, 400);
        this.setLayout(new GridBagLayout());
        // The get methods create the widgets lazily, so after these adds the text fields and the
        // list exist, which the copy-in below relies on.
        this.add(getJTextField(), gridBagConstraints);
        this.add(jLabel, gridBagConstraints21);
        this.add(getSfeExecutableBrowseButton(), gridBagConstraints4);
        this.add(jLabel1, gridBagConstraints7);
        this.add(getJTextField2(), gridBagConstraints1);
        this.add(getSfeMacroBrowseButton(), gridBagConstraints9);
        this.add(jLabel2, gridBagConstraints2);
        this.add(jLabel3, gridBagConstraints3);
        this.add(getJScrollPane(), gridBagConstraints5);
        this.add(getJPanel(), gridBagConstraints6);
        this.add(getJTextField3(), gridBagConstraints8);
        
        // init from the editor's settings
        if (parent != null) {
        sfeExecutableString = parent.getSFEExecutableString();
        if (sfeExecutableString != null) {
        	sfeExecutableTextField.setText(sfeExecutableString);
        }
        sfeExecutableTextField.setText(sfeExecutableString);
        sfeMacroString = parent.getSFEMacroFilename();
        if (sfeMacroString != null) {
        	sfeMacroTextField.setText(sfeMacroString);
        }
        sfeMacroTextField.setText(sfeMacroString);
        // Built from the cached strings: for example, executable "run" and file "model.con" give
        // "run -ab model.con", and a null part appears as the text "null".
        sfeExecutionStringField.setText(sfeExecutableString + " -ab " + sfeMacroString);
        // The cast requires getOutputFilenames to return an ArrayList of Strings; any other list
        // type or element type throws ClassCastException here.
        for (String one_file: (ArrayList<String>)parent.getOutputFilenames()) {
        	sfeOutputFiles.addElement(one_file);
        }
        }
        // sfeOutputFiles is set when the object is created, so the list always gets this model.
        if (sfeOutputFiles != null) {
        	sfeOutputFileList.setModel(sfeOutputFiles);
        }
    }

    /**
     * This method initializes jTextField	
     * 	
     * @return javax.swing.JTextField	
     */
    private JTextField getJTextField() {
        if (sfeExecutableTextField == null) {
            sfeExecutableTextField = new JTextField(25);
            // Fires when Enter is pressed in the field; typing alone does not refresh the
            // execution string.
            sfeExecutableTextField.addActionListener(new ActionListener() { 

                public void actionPerformed(ActionEvent e) {    
                    System.out.println("actionPerformed()"); 
                    updateSFEExecutionString();
                }
            });
        }
        return sfeExecutableTextField;
    }

    /**
     * This method initializes sfeExecutableBrowseButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getSfeExecutableBrowseButton() {
        if (sfeExecutableBrowseButton == null) {
            sfeExecutableBrowseButton = new JButton();
            sfeExecutableBrowseButton.setText("Browse...");
            sfeExecutableBrowseButton.addActionListener(new ActionListener() { 

                // The chooser opens at the path typed in the field, and the full path of the
                // chosen file is stored, whereas the command-file Browse keeps only the file name.
                public void actionPerformed(ActionEvent e) {    
                    // Set user default folder
                    File file = new File(sfeExecutableTextField.getText());
                    
                    // Open a file chooser
                    JFileChooser fc = new JFileChooser(file.getPath());
                    fc.showOpenDialog(sfeExecutableBrowseButton);
                    
                    if (fc.getSelectedFile() != null) {
                        sfeExecutableTextField.setText(fc.getSelectedFile().toString());
                        // Update Execution String.
                        updateSFEExecutionString();
                    }
                }
            });
        }
        return sfeExecutableBrowseButton;
    }

    /**
     * This method initializes jTextField	
     * 	
     * @return javax.swing.JTextField	
     */
    private JTextField getJTextField2() {
        if (sfeMacroTextField == null) {
            sfeMacroTextField = new JTextField(25);
            sfeMacroTextField.addActionListener(new ActionListener() { 

                public void actionPerformed(ActionEvent e) {    
                    System.out.println("actionPerformed()"); 
                    updateSFEExecutionString();
                }
            });
        }
        return sfeMacroTextField;
    }

    /**
     * This method initializes sfeMacroBrowseButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getSfeMacroBrowseButton() {
        if (sfeMacroBrowseButton == null) {
            sfeMacroBrowseButton = new JButton();
            sfeMacroBrowseButton.setText("Browse...");
            sfeMacroBrowseButton.addActionListener(new ActionListener() { 

                public void actionPerformed(ActionEvent e) {    
                    System.out.println("actionPerformed()"); 
                    // The chooser starts in the setup folder. If the dialog is cancelled, the
                    // field keeps its previous value.
                    setupDir =  parent.getSetupDir();
                    
                    // Set user default folder
                    File file = new File(setupDir.toString());
                    
                    // Add filetype filter.
                    ExampleFileFilter filter = new ExampleFileFilter();
                    // Limits the chooser to files with the .con extension.
                    filter.addExtension("con");
                    filter.setDescription("SFE Concept Command File");
                    
                    // Open a file chooser
            		JFileChooser fc = new JFileChooser(file.getPath());
            		fc.setFileFilter(filter);
            		fc.showOpenDialog(sfeExecutableBrowseButton);
            		
           			if (fc.getSelectedFile() != null) {
           			    // Only the name is kept; the folder part of the chosen file is dropped.
           			    sfeMacroTextField.setText(fc.getSelectedFile().getName());
                        // Update Execution String.
                        updateSFEExecutionString();
           			}
                }
            });
        }
        return sfeMacroBrowseButton;
    }

    /**
     * This method initializes jScrollPane	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getJScrollPane() {
        if (jScrollPane == null) {
            jScrollPane = new JScrollPane();
            jScrollPane.setViewportView(getSfeOutputFileList());
        }
        return jScrollPane;
    }

    /**
     * This method initializes sfeOutputFileList	
     * 	
     * @return javax.swing.JList	
     */
    private JList getSfeOutputFileList() {
        if (sfeOutputFileList == null) {
            sfeOutputFileList = new JList();
        }
        return sfeOutputFileList;
    }

    /**
     * This method initializes jPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getJPanel() {
        // Stacks Add at grid row 0 and Remove at row 1 in a single column.
        if (jPanel == null) {
            GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
            gridBagConstraints25.gridx = 0;
            gridBagConstraints25.gridy = 1;
            jPanel = new JPanel();
            jPanel.setLayout(new GridBagLayout());
            jPanel.add(getOutputFilesAddButton(), new GridBagConstraints());
            jPanel.add(getOutputFilesRemoveButton(), gridBagConstraints25);
        }
        return jPanel;
    }

    /**
     * This method initializes outputFilesAddButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getOutputFilesAddButton() {
        if (outputFilesAddButton == null) {
            outputFilesAddButton = new JButton();
            outputFilesAddButton.setText(" Add...  ");
            outputFilesAddButton.addActionListener(new ActionListener() { 

                // Opens a multi-select, files-only chooser in the editor's setup folder and
                // appends the name of each chosen file not already listed; choosing a.out twice
                // therefore leaves one entry.
                public void actionPerformed(ActionEvent e) {    
                    setupDir =  parent.getSetupDir();
                    JFileChooser fc = new JFileChooser(setupDir.toString());
                    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fc.setMultiSelectionEnabled(true);
                    fc.showOpenDialog(sfeExecutableBrowseButton);
                    
                    if (fc.getSelectedFiles() != null) {
                        File[] fa = fc.getSelectedFiles();
                        
                        for (int i=0; i<fa.length;i++){
                            if (!sfeOutputFiles.contains(fa[i].getName())) {
                                sfeOutputFiles.addElement(fa[i].getName());
                            }
                                
                        }
                        sfeOutputFileList.setModel(sfeOutputFiles);
                    }
                    
                }
            });
        }
        return outputFilesAddButton;
    }

    /**
     * This method initializes outputFilesRemoveButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getOutputFilesRemoveButton() {
        if (outputFilesRemoveButton == null) {
            outputFilesRemoveButton = new JButton();
            outputFilesRemoveButton.setText("Remove");
            outputFilesRemoveButton.addActionListener(new ActionListener() { 

                public void actionPerformed(ActionEvent e) {    
                	// Removes each selected entry by value; with nothing selected the array is
                	// empty and the list stays unchanged.
                	Object[] selectedObj = sfeOutputFileList.getSelectedValues();
                    for (int i=0; i<selectedObj.length;i++){
                    	sfeOutputFiles.removeElement(selectedObj[i]);
                    }
                    sfeOutputFileList.setModel(sfeOutputFiles);                        
                }
            });
        }
        return outputFilesRemoveButton;
    }

    /**
     * This method updates execution string.	
     */
    private void updateSFEExecutionString() {
        // Reads both fields when called, so it also picks up the other field's current text; for
        // example, "run" and "a.con" give "run -ab a.con".
        String newString = sfeExecutableTextField.getText() + " -ab " +
            sfeMacroTextField.getText();
        sfeExecutionStringField.setText(newString);
    }
    
    /**
     * This method initializes jTextField	
     * 	
     * @return javax.swing.JTextField	
     */
    private JTextField getJTextField3() {
        if (sfeExecutionStringField == null) {
            sfeExecutionStringField = new JTextField(35);
            // Read-only because its text is always derived from the other two fields.
            sfeExecutionStringField.setEditable(false);
        }
        return sfeExecutionStringField;
    }

	/**
	 * Enumerates the model as it stands, including names from the editor copy-in, the Add button
	 * and setOutputFiles.
	 */
	public Enumeration getOutputFiles() {
		return sfeOutputFiles.elements();
	}

	/**
	 * Appends to the current entries instead of replacing them and does no duplicate check; a null
	 * array throws NullPointerException.
	 */
	public void setOutputFiles(String[] outputFiles) {
		this.outputFiles = outputFiles;
		int i;
		for (i=0;i<outputFiles.length;i++) {
			sfeOutputFiles.addElement(outputFiles[i]);
		}
	}

	/**
	 * Reads the text field, so text typed by the user overrides any value given to
	 * setSfeExecutableString.
	 */
	public String getSfeExecutableString() {
		sfeExecutableString = sfeExecutableTextField.getText();
		return sfeExecutableString;
	}

	public void setSfeExecutableString(String sfeExecutableString) {
		// Changes only the cached string; the text field and the execution string stay as they
		// are, and the next getter call overwrites it.
		this.sfeExecutableString = sfeExecutableString;
	}

	public String getSfeMacroString() {
		// Like getSfeExecutableString, the field wins over the cached value.
		sfeMacroString = sfeMacroTextField.getText();
		return sfeMacroString;
	}

	public void setSfeMacroString(String sfeMacroString) {
		// Does not touch the text field or the execution string.
		this.sfeMacroString = sfeMacroString;
	}


  }
