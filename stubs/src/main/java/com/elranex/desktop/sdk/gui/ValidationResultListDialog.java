// Stand-in for the host's dialog listing validation results.
package com.elranex.desktop.sdk.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ValidationResultListDialog extends JDialog {
    private final ValidationResultListBean bean = new ValidationResultListBean();

    public ValidationResultListDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    public ValidationResultListDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    private void init() {
        getContentPane().add(new JScrollPane(bean));
        setSize(500, 300);
    }

    public ValidationResultListBean getValidationResultListBean() {
        return bean;
    }

    /** The list of results: one line each. */
    public static class ValidationResultListBean extends JTextArea {
        public void setValResultList(List<?> results) {
            StringBuilder b = new StringBuilder();
            for (Object r : results) {
                b.append(r).append('\n');
            }
            setText(b.toString());
        }
    }
}
