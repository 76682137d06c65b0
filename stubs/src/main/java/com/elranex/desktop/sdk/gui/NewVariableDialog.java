// Stand-in for the host's "new parameter" dialog: shows the configured name; OK makes the variable (in the parent aggregate, if set).
package com.elranex.desktop.sdk.gui;

import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NewVariableDialog extends JDialog {
    private final NewVariableConfiguration config;
    private DtAggregateVariable parent;
    private DtVariable variable;

    public NewVariableDialog(JFrame owner, NewVariableConfiguration config) {
        super(owner, "New Parameter", true);
        this.config = config;
        JPanel buttons = new JPanel();
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            try {
                variable = create();
            } catch (Exception ex) {
                com.elranex.sdk.gui.ExceptionHandler.showError(this, ex, "Cannot create " + config.getName());
            }
            dispose();
        });
        cancel.addActionListener(e -> dispose());
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JLabel("Create parameter " + config.getName() + "?"), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /** The aggregate that the new variable becomes a member of. */
    public void setParentVariable(VariableReference ref) {
        parent = ref == null ? null : (DtAggregateVariable) ref.getVariable();
    }

    /** The variable made by OK, or null. */
    public DtVariable getVariable() {
        return variable;
    }

    private DtVariable create() throws Exception {
        String name = config.getName();
        DtVariable v = config.getStructure() == 3 ? DtModelManager.createAggregateVariable(name, 1, config.getMode())
                : config.getStructure() == 2
                        ? DtModelManager.createArrayVariable(name, config.getDatatype(), 1, config.getMode(), new int[] {1})
                        : DtModelManager.createScalarVariable(name, config.getDatatype(), 1, config.getMode(), null, null);
        if (parent != null) {
            parent.addMember(v);
        }
        return v;
    }
}
