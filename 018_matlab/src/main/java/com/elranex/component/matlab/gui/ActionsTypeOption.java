/*
 * Asks the user, through a modal OK/Cancel dialog holding two grouped radio buttons, whether to
 * create a mapping or a command. The whole exchange runs inside the constructor, so the answer is
 * ready as soon as construction returns.
 */
package com.elranex.component.matlab.gui;

import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ActionsTypeOption {
	
	private JRadioButton mappingButton;
	private JRadioButton commandButton;

	private ButtonGroup group = new ButtonGroup();
	private JPanel parentPanel = new JPanel();
	private JPanel optionPanel = new JPanel();
	
	private String type;
	
	private final static transient Class<?> CLASS = ActionsTypeOption.class;
		  
	   
	/**
	 * If setup throws, the exception is only logged and type stays null.
	 */
	public ActionsTypeOption(JPanel parentPanel) {
		try {
			jbInit(parentPanel);
		}
		catch(Exception e) {
			SysLog.log(4, e);
		}
	}

	public void jbInit(JPanel parentPanel) throws Exception {		
		
    	//MAPPING AND COMMAND option
		createButtons();
		        
        optionPanel.setPreferredSize(new Dimension(200,80));
        optionPanel.setLayout( new GridLayout(3,1) );
        
		optionPanel.add(mappingButton );
        optionPanel.add(commandButton );
    	
        this.parentPanel = parentPanel;
       	int result = JOptionPane.showConfirmDialog(this.parentPanel, optionPanel,
       			ResMgr.getMessage(CLASS, 90548 ,"Action Type Selection" ),	JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE );
       	// Cancel or closing the dialog yields "", which matches neither type name, so no action
       	// gets added.
       	if( result == JOptionPane.OK_OPTION ) {
	       	setTypeOption(); 
       	} else {
       		type = "";
       	}
   }
  
	
	public void createButtons() {
		// Mapping starts selected, so pressing OK without a choice gives "Mapping".
		mappingButton = new JRadioButton(ResMgr.getMessage(CLASS, 7711 ,"Mapping"),true);
		commandButton = new JRadioButton(ResMgr.getMessage(CLASS,	97734 ,"Command"),false);
		
		group.add(mappingButton);
		group.add(commandButton);    	
	}
	
	
   public void setTypeOption(){
   	// Because both buttons share one group, if Mapping is not selected, Command is.
   	if(mappingButton.isSelected()) 	type = "Mapping";
   	else                         	type = "Command";
   }
   
   public String getTypeOption(){
   	return type; 
   } 
}
