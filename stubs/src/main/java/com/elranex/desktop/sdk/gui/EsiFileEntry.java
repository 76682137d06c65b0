// Stand-in for the host's file entry: a path field with a Browse button that makes a File parameter of the chosen file.
package com.elranex.desktop.sdk.gui;

import com.elranex.common.utils.JavaVariableUtil;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EsiFileEntry extends JPanel {
    private final JTextField path = new JTextField();
    private final JButton browse = new JButton("Browse...");
    private boolean javaSafeName;

    /** @param mimeType the kind of file offered */
    public EsiFileEntry(int rows, int mode, String mimeType) {
        super(new BorderLayout());
        add(path, BorderLayout.CENTER);
        add(browse, BorderLayout.EAST);
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(path.getText());
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                path.setText(chooser.getSelectedFile().getPath());
            }
        });
    }

    public void setUseJavaSafeName(boolean safe) {
        javaSafeName = safe;
    }

    public JTextField getPathField() {
        return path;
    }

    /** An input File parameter named after the chosen file (without its extension) holding its path; null when none is chosen. */
    public DtScalarVariable createFileVariable(DtComponent component) throws VariableException {
        String p = path.getText().trim();
        if (p.isEmpty()) {
            return null;
        }
        String name = new File(p).getName().replaceFirst("\\.[^.]*$", "");
        DtScalarVariable v = DtModelManager.createScalarVariable(javaSafeName ? JavaVariableUtil.asJavaName(name) : name,
                "com.elranex.datatype.File", 1, 1, null, null);
        v.getValueObj().setValue(new File(p).getAbsolutePath());
        return v;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        path.setEnabled(enabled);
        browse.setEnabled(enabled);
    }
}
