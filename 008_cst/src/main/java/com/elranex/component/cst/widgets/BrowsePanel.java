/*
 * Shows a titled row with a label, a read-only path field and a Browse button that opens a file
 * chooser. Approving a file puts its path in the field and hands it to the caller's listener. This
 * is done by setting the path as the action command of a hidden button and clicking that button in
 * code. Two saved paths track the field: the last applied path, saved by apply and restored by
 * cancel, and the text shown before the latest selection, restored by restoreLastFilePath.
 */
package com.elranex.component.cst.widgets;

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
 * The BrowsePanel class is a reusable GUI panel with a titled border, a read-only
 * file path field and a button that opens a file chooser. The chosen path is passed
 * to the supplied action listener as the action command.
 * 
 */
public class BrowsePanel extends JPanel
{
    private static final long serialVersionUID = -8352721509464471755L;
    
    private static final transient Class<?> CLASS = BrowsePanel.class;
    
    private JLabel browseLabel;
    private JTextField fileTextField;
    private JButton openButton;
    /**
     * Never added to the layout; it only carries the chosen path as its action command and fires
     * the caller's listener through doClick.
     */
    private JButton dummyOpenButton;
    private JFileChooser fileChooser;
    
    private String lastAppliedFilePath;
    /**
     * Stays null until the first approved selection, so restoreLastFilePath before then sets the
     * field to null and the command to "".
     */
    private String lastFilePath;
    
    private final static String TEXT_BROWSE_AND_READ_BTN_TEXT = ResMgr.getMessage(CLASS, 26,
        "Browse...");
    
    private final static String DEFAULT_BROWSE_PANEL_TITLE = ResMgr.getMessage(CLASS, 43,
        "File Browser");
    
    private final static String DEFAULT_BROWSE_TEXT_FIELD_LABEL = ResMgr.getMessage(CLASS, 4,
        "File:") + " ";

    
    /**
     * A null title or label falls back to the defaults, and a null defaultPath becomes "". Null or
     * empty fileExtensions leave the chooser without a filter.
     */
    public BrowsePanel(final String title, final String label, final String defaultPath,
        final String[] fileExtensions, final ActionListener actionListener)
    {
        lastAppliedFilePath = (defaultPath == null) ? "" : defaultPath;
        
        String gbTitle = (title == null) ? DEFAULT_BROWSE_PANEL_TITLE : title;
        String browseTextFieldLabel = (label == null) ? DEFAULT_BROWSE_TEXT_FIELD_LABEL : label;
        
        // Create components
        browseLabel = new JLabel(browseTextFieldLabel);
        fileTextField = new JTextField(lastAppliedFilePath, 70);
        openButton = new JButton(TEXT_BROWSE_AND_READ_BTN_TEXT);
        dummyOpenButton = new JButton(IconMgr.getIcon(CLASS, "/com/elranex/sdk/resources/refresh.gif"));
        openButton.setToolTipText(ResMgr.getMessage(CLASS, 44,
            "Browse to a CST Model file (.cst file)"));
        
        setBorder(BorderFactory.createTitledBorder(gbTitle));
        
        layoutPanel();
        
        initFileChooser(fileExtensions);
        // Read-only, so the path only changes through the chooser, cancel or restoreLastFilePath.
        fileTextField.setEditable(false);
        
        openButton.addActionListener(new ButtonListener());
        dummyOpenButton.addActionListener(actionListener);
        // The listener's first command is the starting path, or "" when there is none.
        if (lastAppliedFilePath.length() != 0)
        {
            dummyOpenButton.setActionCommand(lastAppliedFilePath);
        }
        else
        {
            dummyOpenButton.setActionCommand("");
        }
    }
    
    private void initFileChooser(final String[] fileExtensions)
    {
        // The chooser starts in the directory IOUtil reports as last opened.
        fileChooser = new JFileChooser(IOUtil.getLastOpenDir());
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if ((fileExtensions != null) && (fileExtensions.length > 0))
        {
            FileFilter filter = new FileFilter()
                {
                    private HashSet<String> extns = new HashSet<String>();
                    private String description;
                    
                    {
                        // Extensions are trimmed and stored lowercased so matching ignores case.
                        // The description keeps each one's original case and drops the final ", ":
                        // {" cst", "XML"} gives "*.cst, *.XML" and the set {cst, xml}.
                        StringBuffer sb = new StringBuffer();
                        for (String ext : fileExtensions)
                        {
                            String xt = ext.trim();
                            sb.append("*." + xt + ", ");
                            extns.add(xt.toLowerCase());
                        }
                        description = sb.substring(0, sb.length() - 2);
                    }

                    @Override
                    public String getDescription()
                    {
                        return description;
                    }

                    /**
                     * Determines whether file passed will be accepted or ignored.
                     * @param file to check
                     * @return true if the file passed will be accepted; false otherwise.
                     */
                    @Override
                    public boolean accept(final File file)
                    {
                        if (file.isDirectory())
                        {
                            // Directories are accepted so the user can navigate into them.
                            return true;
                        }
                        // Only the part after the last dot is compared, so "Model.Data.CST"
                        // matches "cst". A name without a dot is compared whole. split drops a
                        // trailing empty part, so "a." yields just "a".
                        String[] strs = file.getName().toLowerCase().split("\\.");
                        if ((strs.length > 0) && extns.contains(strs[strs.length - 1]))
                        {
                            return true;
                        }
                        return false;
                    }
                };

            fileChooser.addChoosableFileFilter(filter);
            // Adding the filter only lists it; setting it also makes it the active choice.
            fileChooser.setFileFilter(filter);
        }
    }
    
    public String getLastAppliedPath()
    {
        return lastAppliedFilePath;
    }
    
    private void layoutPanel()
    {
        // Layout variable
        GroupLayout lo = new GroupLayout(this);
        this.setLayout(lo);
        lo.setAutoCreateGaps(true);

        // Create horizontal group
        lo.setHorizontalGroup(lo.createSequentialGroup().addComponent(browseLabel).addComponent(
            fileTextField).addComponent(openButton));

        // Create vertical group
        lo.setVerticalGroup(lo.createSequentialGroup().addGroup(
            lo.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(browseLabel)
                .addComponent(fileTextField).addComponent(openButton)));
    }
    
    /**
     * This listener is for the 'Browse...' button of the panel. 
     */
    private class ButtonListener implements ActionListener
    {
        //This is a class that handles button clicks
        
        // This method is called when button is clicked
        public void actionPerformed(final ActionEvent e)
        {
            if (e.getSource() == openButton)
            {
                //Check for valid file path to determine current directory.
                String path = fileTextField.getText();
                // When the field holds a path whose parent directory exists, the chooser opens
                // there; otherwise it keeps its previous directory.
                if (path != null && path.trim().length() != 0)
                {
                    File f = new File(path.trim());
                    File parent = f.getParentFile();
                    if (parent != null && parent.exists())
                    {
                        fileChooser.setCurrentDirectory(parent);
                    }
                }
                int dialogResponse = fileChooser.showOpenDialog(BrowsePanel.this);
                if (dialogResponse == JFileChooser.APPROVE_OPTION)
                {
                    String xmlPath = fileChooser.getSelectedFile().getAbsolutePath();
                    // The shown text is saved before it is overwritten, so restoreLastFilePath can
                    // undo this one selection.
                    lastFilePath = fileTextField.getText();
                    fileTextField.setText(xmlPath);
                    fileTextField.setToolTipText(xmlPath);
                    dummyOpenButton.setActionCommand(xmlPath);
                    // doClick fires the caller's listener at once with the new path as command.
                    // lastAppliedFilePath still changes only on apply.
                    dummyOpenButton.doClick(1);
                }
            }
        }
    }

    public void apply()
    {
        // Snapshots the field so that a later cancel returns to this path.
        lastAppliedFilePath = fileTextField.getText();
    }
    
    public void cancel()
    {
        // Reverts the field, tooltip and hidden command to the last applied path without firing
        // the listener.
        fileTextField.setText(lastAppliedFilePath);
        fileTextField.setToolTipText(lastAppliedFilePath);
        if ((lastAppliedFilePath != null) && !lastAppliedFilePath.equals(""))
        {
            dummyOpenButton.setActionCommand(lastAppliedFilePath);
        }
        else
        {
            dummyOpenButton.setActionCommand("");
        }
    }
    
    public void restoreLastFilePath()
    {
        // Returns to the text shown before the last approved selection; the listener is not fired
        // and the applied path is unchanged.
        fileTextField.setText(lastFilePath);
        fileTextField.setToolTipText(lastFilePath);
        if ((lastFilePath != null) && !lastFilePath.equals(""))
        {
            dummyOpenButton.setActionCommand(lastFilePath);
        }
        else
        {
            dummyOpenButton.setActionCommand("");
        }
    }

}
