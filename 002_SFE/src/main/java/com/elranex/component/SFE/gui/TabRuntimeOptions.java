/*
 * Shows one labelled text field for the execution command line inside a titled box and pushes its
 * text into the editor through setSFECommand after every key release, so the editor follows what
 * the user types. getSFECommand and setSFECommand let the editor read and write the field
 * directly. The option, apply and button hooks have empty bodies, so only the command field
 * carries state.
 */
package com.elranex.component.SFE.gui;

import com.elranex.component.SFE.SFEEditor;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *  This class is used to generate Runtime Options for SFE Component Editor.
 */
public class TabRuntimeOptions extends JPanel implements ActionListener {
    
    /**
     * Owner class for the localized lookup of the border title.
     */
    private static final transient Class CLASS = TabRuntimeOptions.class;
   
    private SFEEditor       parent;
    private JTextField sfeCommand;
    private String parentPath;
    
    public TabRuntimeOptions(SFEEditor par) {
        super();
        parent = par;
        init();
    }
    
    public void init() {
        
                
        JLabel   label   = new JLabel ("Execution Command Line");
        sfeCommand = new JTextField (25);
        // keyReleased fires after each key, so the editor's copy follows every keystroke; text set
        // through setSFECommand, which releases no key, is not sent back.
        sfeCommand.addKeyListener(new KeyAdapter () {
            public void keyReleased (KeyEvent e) {                    
            	parent.setSFECommand(sfeCommand.getText());                
            }
        });   
        
        JPanel commandPanel = new JPanel();
        commandPanel.setLayout (new BoxLayout (commandPanel, BoxLayout.X_AXIS));
        commandPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        commandPanel.add(label);
        commandPanel.add (Box.createHorizontalStrut(15));
        commandPanel.add (sfeCommand);
        commandPanel.add(Box.createHorizontalStrut(5));
        
        
        JPanel panMainBorder       = new JPanel();
        panMainBorder.setLayout(new BoxLayout (panMainBorder, BoxLayout.Y_AXIS));
        panMainBorder.setBorder(BorderFactory.createTitledBorder (
            ResMgr.getMessage (CLASS, 0, "Runtime Options")));
        panMainBorder.setAlignmentX (JPanel.CENTER_ALIGNMENT);

        panMainBorder.add (Box.createVerticalStrut(10));
        panMainBorder.add (commandPanel);
        // The tall struts keep the command row near the top of the tab.
        panMainBorder.add (Box.createVerticalStrut(400));
        
        resetOptions();

        this.setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));
        this.setAlignmentY (JPanel.CENTER_ALIGNMENT);
        this.add (Box.createVerticalStrut(10));
        this.add (panMainBorder);
        this.add (Box.createVerticalStrut(400));

    }
	
    public void setOptions(File dir) {
    }
        
    /**
     * Forwards every action to enableButtons, whose body is empty, so events have no effect.
     */
    public void actionPerformed(ActionEvent event) {
        enableButtons();
    }

    public void resetOptions() {
    }
    
    private void enableButtons()
    {

    }
    
	public void apply() {
	}

	public String getSFECommand() {
		return sfeCommand.getText();
	}

	public void setSFECommand(String sfeCommand) {
		// Setting the text here does not fire the key listener, so the editor is not called back.
		this.sfeCommand.setText(sfeCommand);
	}
}
