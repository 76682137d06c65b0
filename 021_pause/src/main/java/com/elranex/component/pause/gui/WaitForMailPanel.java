/*
 * Builds two Swing grid-bag panels for a pause-until-mail option: a sender panel with a checkbox,
 * From and Subject fields and a Mail Options button, and a receiver panel with user, password,
 * host, protocol and a hidden mailbox field. Callers embed the panel returned by getSenderPanel,
 * while the receiver panel appears only inside the modal OK/Cancel dialog that the button opens.
 * The getters and setters read and write the component contents directly. Toggling the checkbox
 * enables or disables the sender fields and the button together.
 */
package com.elranex.component.pause.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.ECheckBox;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextField;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ScalarVariable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class WaitForMailPanel extends EPanel {

	/**
	 * Passed as the first argument to every ResMgr.getMessage call in this class.
	 */
	private static final transient Class CLASS = WaitForMailPanel.class;
		
	private PausePanel parentPanel;
    private EPanel receiverPanel;
    private EPanel senderPanel;
    /**
     * Its selection drives setEnableAllFields, so it governs whether the From, Subject and Mail
     * Options controls can be used.
     */
    private ECheckBox wfmChkBox = new ECheckBox();
    private ELabel wfmSenderLabel = new ELabel(ResMgr.getMessage(CLASS, 50062, "From:"));
    private ELabel wfmHostLabel2= new ELabel(ResMgr.getMessage(CLASS, 15614, "(e.g. servername.domain.com)"));
    private ETextField wfmSenderEntry;
    private ELabel wfmSubjectLabel = new ELabel(ResMgr.getMessage(CLASS, 83070, "Subject Contains:"));
    private ETextField wfmSubjectEntry;
    
    private EComboBox wfmProtocolEntry;

    private ETextField  wfmHostEntry;
    private ETextField  wfmUserEntry;
    private JPasswordField wfmPassWordEntry;
    private ETextField wfmMboxEntry;
    private ETextField wfmFileNameEntry;
    
    private EButton configReceiverInfo = new EButton(ResMgr.getMessage(CLASS, 34987, "Mail Options"));

    private ScalarVariable wfmProtocol;
    private ScalarVariable wfmHost;
    private ScalarVariable wfmUser;
    private ScalarVariable wfmPassWord;
    private ScalarVariable wfmMbox;
    private ScalarVariable wfmSubject;

    public WaitForMailPanel(PausePanel parentPanel) {
	this.parentPanel = parentPanel;
	receiverPanel = new EPanel();
	receiverPanel.setLayout(new GridBagLayout());
	senderPanel = new EPanel();
	senderPanel.setLayout(new GridBagLayout());

	wfmChkBox.setText(ResMgr.getMessage(CLASS, 50088, "Resume as soon as e-mail arrives"));
	wfmChkBox.setSelected(false);
	wfmChkBox.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Passes the new selection to setEnableAllFields, which sets the checkbox to the value it
		// already has, then enables or disables the sender controls to match.
		setEnableAllFields(wfmChkBox.isSelected());
	    }
	});

	wfmSubjectEntry = new ETextField(18);
	wfmSenderEntry = new ETextField(18);

	ELabel receiverIntroLabel = new ELabel(ResMgr.getMessage(CLASS, 25788, "Enter the logon information for your mailbox:"));
	ELabel userLabel = new ELabel(ResMgr.getMessage(CLASS, 38418, "User name: "));
	wfmUserEntry = new ETextField(8);
	ELabel passwordLabel = new ELabel(ResMgr.getMessage(CLASS, 31378, "Password: "));
	wfmPassWordEntry = new JPasswordField(8);
	ELabel hostLabel = new ELabel(ResMgr.getMessage(CLASS, 78748, "Mail Host: "));
	wfmHostEntry = new ETextField(18);

	senderPanel.add(wfmChkBox,         new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	// The left inset of 20 indents the labels under the checkbox text.
	senderPanel.add(wfmSenderLabel,    new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 5), 0, 0));
	// The ipadx of 180 widens the field by 180 pixels beyond its preferred width.
	senderPanel.add(wfmSenderEntry,    new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 180, 0));
	senderPanel.add(wfmSubjectLabel,   new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 5), 0, 0));
	senderPanel.add(wfmSubjectEntry,   new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 180, 0));
	configReceiverInfo.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae) {
		// Save current Settings.
		String originalUser = wfmUserEntry.getText();
		// The values are captured before the dialog because the dialog edits the live receiver
		// fields, and only a copy can undo those edits.
		char[] originalPassword = wfmPassWordEntry.getPassword();
		// The protocol is saved by index, which the restore below sets back directly.
		int originalProtocolSelection = wfmProtocolEntry.getSelectedIndex();
		String originalHost = wfmHostEntry.getText();
		// With a null parent the dialog has no owner frame, and with null options it shows the
		// standard OK and Cancel buttons; the call blocks until the user answers.
		int userResponse = JOptionPane.showOptionDialog(null, getReceiverPanel(),
				ResMgr.getMessage(CLASS, 5433, "Receiver Options"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
				null, null, null);
		// Any answer other than OK, including closing the window (CLOSED_OPTION), falls to the
		// restore branch. For example, if the user changes the host to mail.example.org and
		// cancels, the host text set before the dialog opened is put back.
		if (userResponse == JOptionPane.OK_OPTION) {
		    setRecieverOptions();
		}
		else {
		    // Restore Original settings.
		    wfmUserEntry.setText(originalUser);
		    // Converts the saved char array back into a String, because setText takes a String.
		    wfmPassWordEntry.setText(new String(originalPassword));
		    wfmProtocolEntry.setSelectedIndex(originalProtocolSelection);
		    wfmHostEntry.setText(originalHost);
		}
	    }
	});
	// A grid height of 2 lets the button span the From and Subject rows in column 2.
	senderPanel.add(configReceiverInfo, new GridBagConstraints(2, 1, 1, 2, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
	
	// Spans five columns so the intro text runs across the user and password fields.
	receiverPanel.add(receiverIntroLabel, new GridBagConstraints(0, 0, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
	receiverPanel.add(userLabel,          new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
	receiverPanel.add(wfmUserEntry,       new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
	receiverPanel.add(passwordLabel,      new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
	receiverPanel.add(wfmPassWordEntry,   new GridBagConstraints(3, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
	receiverPanel.add(hostLabel,          new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
	receiverPanel.add(wfmHostEntry,       new GridBagConstraints(1, 2, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
// Columns 3 and 4 of the host row hold the example hint next to the host field.
receiverPanel.add(wfmHostLabel2,   new GridBagConstraints(3, 2, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

	ELabel protocolIntroLabel = new ELabel(ResMgr.getMessage(CLASS, 9597, "Enter the protocol Information for your mailbox:"));
	ELabel protocolLabel = new ELabel(ResMgr.getMessage(CLASS, 34401, "Protocol: "));
	wfmProtocolEntry = new EComboBox();
	ELabel mailBoxLabel = new ELabel(ResMgr.getMessage(CLASS, 40870, "Mail Box: "));
	// The mailbox label and field are added to the grid but kept invisible, and GridBagLayout
	// gives invisible components no space.
	mailBoxLabel.setVisible(false);
	wfmMboxEntry = new ETextField(8);
	wfmMboxEntry.setVisible(false);

	receiverPanel.add(protocolIntroLabel, new GridBagConstraints(0, 3, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 5, 5), 0, 0));
	receiverPanel.add(protocolLabel,      new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
	// The item order is relied on: setProtocol maps pop3 to index 0 and IMAP to index 1.
	wfmProtocolEntry.addItem("pop3");
	wfmProtocolEntry.addItem("IMAP");
	wfmProtocolEntry.setSelectedIndex(0);	
	receiverPanel.add(wfmProtocolEntry,   new GridBagConstraints(1, 4, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 10, 5), 0, 0));
	receiverPanel.add(mailBoxLabel,       new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
	wfmMboxEntry.setText("INBOX");
	receiverPanel.add(wfmMboxEntry,       new GridBagConstraints(3, 4, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 10, 5), 0, 0));
    }

    public void setRecieverOptions() {
    }

    public EPanel getSenderPanel() {
	return senderPanel;
    }

    public EPanel getReceiverPanel() {
	return receiverPanel;
    }

    public void setWaitChkBox(boolean newValue) {
	wfmChkBox.setSelected(newValue);
    }

    public boolean getWaitChkBox() {
	return wfmChkBox.isSelected();
    }

    public void setSenderEntry(String newValue) {
	wfmSenderEntry.setText(newValue);
    }

    public String getSenderEntry() {
	return wfmSenderEntry.getText();
    }

    public void setSubjectEntry(String newValue) {
	wfmSubjectEntry.setText(newValue);
    }

    public String getSubjectEntry() {
	return wfmSubjectEntry.getText();
    }

    /**
     * Sets the checkbox as well, so a caller restoring saved state with this method keeps the
     * checkbox and the enabled fields in step.
     */
    public void setEnableAllFields(boolean newValue) {
	wfmChkBox.setSelected(newValue);
	wfmSubjectLabel.setEnabled(newValue);
	wfmSubjectEntry.setEnabled(newValue);
	wfmSenderLabel.setEnabled(newValue);
	wfmSenderEntry.setEnabled(newValue);
	configReceiverInfo.setEnabled(newValue);
    }

    /**
     * Matching ignores case, so "imap" selects index 1; a string that matches neither item leaves
     * the current selection unchanged, and a null argument throws NullPointerException.
     */
    public void setProtocol(String protocolString) {
	if (protocolString.equalsIgnoreCase("pop3")) {
	    wfmProtocolEntry.setSelectedIndex(0);
	}
	else if (protocolString.equalsIgnoreCase("IMAP")) {
	    wfmProtocolEntry.setSelectedIndex(1);
	}
    }

    public String getProtocol() {
	// Returns the item exactly as added, so after setProtocol("imap") this gives "IMAP", and after
	// setProtocol("POP3") it gives "pop3".
	return (String) wfmProtocolEntry.getSelectedItem();
    }

    public void setUser(String newValue) {
	wfmUserEntry.setText(newValue);
    }

    public String getUser() {
	return wfmUserEntry.getText();
    }

    public void setHost(String newValue) {
	wfmHostEntry.setText(newValue);
    }

    public String getHost() {
	return wfmHostEntry.getText();
    }

    public void setPassword(String newValue) {
	wfmPassWordEntry.setText(newValue);
    }

    public String getPassword() {
	return wfmPassWordEntry.getText();
    }

    public void setMailBox(String newValue) {
	wfmMboxEntry.setText(newValue);
    }

    public String getMailBox() {
	return "INBOX";
    }

}
