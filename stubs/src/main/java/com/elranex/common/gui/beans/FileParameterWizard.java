// Stand-in for the host's File parameter wizard: a modal dialog asking the name, the file (an input's) and its name in the run directory.
package com.elranex.common.gui.beans;

import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.FileValueType;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FileParameterWizard extends JDialog {
    private final FileParameterWizardDataModel model;
    private final JTextField name = new JTextField(20);
    private final JTextField file = new JTextField(20);
    private final JTextField localName = new JTextField(20);
    private final JComboBox<String> mode = new JComboBox<>(new String[] {"Input", "Output"});
    private DtComponent component;
    private DtVariable variable;

    public FileParameterWizard(JFrame owner, FileParameterWizardDataModel model) {
        super(owner, "New File Parameter", true);
        this.model = model;
        build();
    }

    public FileParameterWizard(JDialog owner, FileParameterWizardDataModel model) {
        super(owner, "New File Parameter", true);
        this.model = model;
        build();
    }

    private void build() {
        JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
        fields.add(new JLabel("Parameter name"));
        fields.add(name);
        if (!model.isSkipMode()) {
            fields.add(new JLabel("Mode"));
            fields.add(mode);
            mode.setSelectedIndex(model.getDefaultMode() == 2 ? 1 : 0);
        }
        JButton browse = new JButton("File...");
        browse.addActionListener(e -> {
            FileChooserDialog chooser = new FileChooserDialog(false);
            if (chooser.showOpenDialog(this) == FileChooserDialog.APPROVE_OPTION) {
                file.setText(chooser.getSelectedFileName());
                localName.setText(chooser.getSelectedFile().getName());
            }
        });
        fields.add(browse);
        fields.add(file);
        fields.add(new JLabel("Name in run directory"));
        fields.add(localName);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> finish());
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /** The component the parameter is for (null: none); a name it already has is refused. */
    public void setComponent(DtComponent component) {
        this.component = component;
    }

    /** The parameter made by OK; null after Cancel. */
    public DtVariable getVariable() {
        return variable;
    }

    private void finish() {
        String n = name.getText().trim();
        if (n.isEmpty() || (component != null && component.hasParameter(n))) {
            name.requestFocus();
            return;
        }
        int m = model.isSkipMode() ? model.getDefaultMode() : mode.getSelectedIndex() + 1;
        DtScalarVariable v = DtModelManager.createScalarVariable(n, "com.elranex.datatype.File", 1, m, null, null);
        FileValueType value = (FileValueType) v.getValueObj();
        if (!file.getText().trim().isEmpty()) {
            value.getHandler().setResourceName(new File(file.getText().trim()).getAbsolutePath());
        }
        if (!localName.getText().trim().isEmpty()) {
            value.setLocalFileName(localName.getText().trim());
        }
        variable = v;
        dispose();
    }
}
