/*
 * Shows a read-only path field and a browse button that opens a file chooser limited to files and,
 * optionally, to given extensions. When the user approves a file, its absolute path is written to
 * the field and to the action command of a hidden button. That button's doClick then hands the
 * choice to the ActionListener passed to the constructor. The panel tracks two earlier paths: the
 * last applied one, which construction and apply set and cancel restores, and the text replaced by
 * the most recent selection, which restoreLastFilePath restores. Selecting a file only notifies
 * the listener; applying is left to the caller.
 */
package com.elranex.component.fmu.widgets;

import com.elranex.common.io.IOUtil;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * A panel that displays a text field with a browse button to show a file chooser component.
 */
public class BrowsePanel extends JPanel
{
    private static final long serialVersionUID = 1L;
    /**
     * Class object used as the owner when looking up this panel's messages and icons.
     */
    private static final transient Class<BrowsePanel> CLASS =BrowsePanel.class;
    
    private static final String TEXT_BROWSE_AND_READ_BTN_TEXT = 
            ResMgr.getMessage(CLASS, 20, "Browse...");
    private static final String DEFAULT_BROWSE_PANEL_TITLE = ResMgr.getMessage(CLASS, 19, "File Browser");
    private static final String DEFAULT_BROWSE_TEXT_FIELD_LABEL = ResMgr.getMessage(CLASS, 4, "File:");
    
    // UI components
    private JLabel browseLabel;
    /**
     * Never editable, so its text changes only through a chooser selection, cancel or
     * restoreLastFilePath.
     */
    private JTextField fileTextField;
    private JButton openButton;
    /**
     * Never added to the layout; its action command carries the current path to the caller's
     * listener whenever doClick fires it.
     */
    private JButton dummyOpenButton;
    private JFileChooser fileChooser;

    // Instance variables
    private String lastAppliedFilePath;
    /**
     * Text the field held just before the latest approved selection; null until a file has been
     * approved once.
     */
    private String lastFilePath;

    /**
     * Constructor.
     * 
     * @param title the title of the browse panel
     * @param fileLabel the file text field label
     * @param filepath initial file path
     * @param filterExtns the list of filter extensions
     * @param listener the listener
     */
    public BrowsePanel(String title, String fileLabel, String filepath,
            String[] filterExtns, ActionListener listener) {
        // A null path becomes an empty string, so the length check below and the text field never
        // receive null.
        this.lastAppliedFilePath = (filepath == null ? "" : filepath);

        // Override title?
        if (title == null) {
            title = DEFAULT_BROWSE_PANEL_TITLE;
        }

        // Override file label?
        if (fileLabel == null) {
            fileLabel = DEFAULT_BROWSE_TEXT_FIELD_LABEL;
        }

        // Create UI components
        this.browseLabel = new JLabel(fileLabel);
        // The second argument is the preferred width in columns.
        this.fileTextField = new JTextField(lastAppliedFilePath, 70);
        this.openButton = new JButton(TEXT_BROWSE_AND_READ_BTN_TEXT);
        this.dummyOpenButton = new JButton(IconMgr.getIcon(CLASS, "/com/elranex/sdk/resources/refresh.gif"));
        this.openButton.setToolTipText(ResMgr.getMessage(CLASS, 21, "Browse to Functional Mock-up Unit file (.fmu file)"));

        // Set panel border
        this.setBorder(BorderFactory.createTitledBorder(title));
        // Must run after the components above are created, because the layout adds them by
        // reference.
        layoutPanel();

        // Initialize the file chooser
        initFileChooser(filterExtns);
        
        // Set editability
        this.fileTextField.setEditable(false);

        // Add listeners
        this.openButton.addActionListener(new ButtonListener());
        // The caller's listener is attached only to the hidden button, so it learns of selections
        // only through doClick in ButtonListener, never from clicks on the browse button itself.
        this.dummyOpenButton.addActionListener(listener);

        // Set dummy button action command
        if (lastAppliedFilePath.length() != 0) {
            // Seeds the command with the initial path, so a listener that reads it before any
            // selection gets the starting value.
            this.dummyOpenButton.setActionCommand(lastAppliedFilePath);
        } else {
            this.dummyOpenButton.setActionCommand("");
        }
    }

    /**
     * Initializes file chooser
     */
    private void initFileChooser(final String[] allowedExtensions) {
        // Create file chooser with last visited dir
        fileChooser = new JFileChooser(IOUtil.getLastOpenDir());
        // Directories stay visible for navigation but cannot be returned as the selection.
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // Set file filter
        if (allowedExtensions != null && allowedExtensions.length > 0) {
            FileFilter filter = new FileFilter() {
                private HashSet<String> extns = new HashSet<String>();
                private String description;

                {
                    // Example: {"fmu", " ZIP "} gives extns {"fmu", "zip"} and the description
                    // "*.fmu, *.ZIP". Entries are trimmed for both but lowercased only in the set.
                    // The outer guard ensures at least one entry, so cutting the trailing ", "
                    // never goes below zero length.
                    StringBuffer buff = new StringBuffer();
                    for (String extn : allowedExtensions) {
                        extn = extn.trim();
                        buff.append("*." + extn + ", ");
                        extns.add(extn.toLowerCase());
                    }

                    description = buff.substring(0, buff.length() - 2);
                }

                @Override
                public String getDescription() {
                    return description;
                }

                @Override
                public boolean accept(File file) {
                    // Directories are accepted so the user can move through folders while the
                    // filter is active.
                    if (file.isDirectory()) {
                        return true;
                    }

                    // Matching uses the text after the last dot, ignoring case: "Model.FMU" splits
                    // to ["model", "fmu"] and matches "fmu", while "a.fmu.bak" is checked as
                    // "bak".
                    String[] tokens = file.getName().toLowerCase()
                            .split("\\.");

                    if (tokens.length > 0 && extns.contains(tokens[tokens.length - 1])) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };

            fileChooser.addChoosableFileFilter(filter);
            // Registers the filter and also makes it the active one, so the chooser opens already
            // filtered.
            fileChooser.setFileFilter(filter);
        }
    }

    /**
     * Returns the last applied file path
     */
    public String getLastAppliedPath() {
        return this.lastAppliedFilePath;
    }

    /**
     * Lays out the panel
     */
    private void layoutPanel() {
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);

        layout.setAutoCreateGaps(true);

        layout.setHorizontalGroup(layout
                .createSequentialGroup()
                .addComponent(this.browseLabel)
                .addComponent(this.fileTextField)
                .addComponent(this.openButton));

        layout.setVerticalGroup(layout
                .createSequentialGroup()
                .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(this.browseLabel)
                                .addComponent(this.fileTextField)
                                .addComponent(this.openButton)));
    }

    /**
     * Open button listener
     */
    private class ButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == openButton) {
                // Adjust last directory
                String path = fileTextField.getText();
                // Opens the chooser in the folder of the current path when that folder exists;
                // "/models/a.fmu" opens in "/models". Otherwise the chooser keeps the directory it
                // had before.
                if (path != null && path.trim().length() != 0) {
                    path = path.trim();
                    File file = new File(path);
                    File dir = file.getParentFile();
                    if (dir != null && dir.exists()) {
                        fileChooser.setCurrentDirectory(dir);
                    }
                }

                // Show dialog
                int returnVal = fileChooser.showOpenDialog(BrowsePanel.this);
                // Cancelling or closing the dialog leaves the text, the command and lastFilePath
                // unchanged.
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                	
                    File file = fileChooser.getSelectedFile();
                    path = file.getAbsolutePath();
                    // Saves the text being replaced so restoreLastFilePath can undo this
                    // selection.
                    lastFilePath = fileTextField.getText();
                    fileTextField.setText(path);
                    fileTextField.setToolTipText(path);
                    dummyOpenButton.setActionCommand(path);
                    // Fires the hidden button, delivering an ActionEvent whose command is the new
                    // path to the constructor's listener; the argument is the press time in
                    // milliseconds.
                    dummyOpenButton.doClick(1);
                }
            }
        }
    }

    /**
     * Applies changes
     */
    public void apply() {
        // Only records the shown path as applied; the listener is not notified.
        this.lastAppliedFilePath = this.fileTextField.getText();
    }

    /**
     * Cancels changes
     */
    public void cancel() {
        // Reverts the field, tooltip and command to the last applied path without firing the
        // hidden button, so the listener is not told of the revert.
        fileTextField.setText(lastAppliedFilePath);
        fileTextField.setToolTipText(lastAppliedFilePath);

        if ((lastAppliedFilePath != null) && !(lastAppliedFilePath.equals(""))) {
            dummyOpenButton.setActionCommand(lastAppliedFilePath);
        } else {
            dummyOpenButton.setActionCommand("");
        }
    }
    
    /**
     * Undoes only the latest approved selection by showing the text it replaced and pointing the
     * hidden button's command at it; the listener is not fired.
     */
    public void restoreLastFilePath() {
        fileTextField.setText(lastFilePath);
        fileTextField.setToolTipText(lastFilePath);
        
        if ((lastFilePath != null) && !(lastFilePath.equals(""))) {
            dummyOpenButton.setActionCommand(lastFilePath);
        } else {
            dummyOpenButton.setActionCommand("");
        }
    }
}
