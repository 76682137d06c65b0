// Stand-in for the host's File value editor: the file a value refers to and its name in the run directory, written into the value as they are typed.
package com.elranex.common.gui.beans;

import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.DataHandler;
import com.elranex.sdk.vars.FileValueType;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FileEditorBean extends JPanel {
    private final JTextField file = new JTextField(30);
    private final JTextField localName = new JTextField(30);
    private FileValueType value;

    public FileEditorBean() {
        super(new GridLayout(0, 2, 5, 5));
        JButton browse = new JButton("File...");
        browse.addActionListener(e -> {
            FileChooserDialog chooser = new FileChooserDialog(false);
            chooser.setSelectedFileName(file.getText());
            if (chooser.showOpenDialog(this) == FileChooserDialog.APPROVE_OPTION) {
                file.setText(chooser.getSelectedFileName());
            }
        });
        add(browse);
        add(file);
        add(new JLabel("Name in run directory"));
        add(localName);
        file.getDocument().addDocumentListener(listener(() -> {
            value.setHandlerType(DataHandler.FILE);
            value.getHandler().setResourceName(file.getText().trim());
        }));
        localName.getDocument().addDocumentListener(listener(() -> value.setLocalFileName(localName.getText().trim())));
    }

    /** Edits the value (of the variable). */
    public void setFileVariable(FileValueType value, DtVariable variable) {
        this.value = null;
        file.setText(value.getHandler().isInline() ? "" : value.getHandler().getResource());
        localName.setText(value.getLocalFileNameSetting() == null ? "" : value.getLocalFileNameSetting());
        this.value = value;
    }

    private DocumentListener listener(Runnable write) {
        return new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void changedUpdate(DocumentEvent e) {
                if (value != null) {
                    write.run();
                }
            }
        };
    }
}
