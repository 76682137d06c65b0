// Stand-in for the host's View Data tab of an approximation editor: initializes the approximation, shows its points and error analysis, exports its coefficients.
package com.elranex.common.gui.approximations.panels;

import com.elranex.common.gui.beans.FileChooserDialog;
import com.elranex.sdk.approximation.AbstractApproxPanel;
import com.elranex.sdk.approximation.SamplingApproximationTechnique;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.gui.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

public class InitDialogPanel extends AbstractApproxPanel {
    private final JLabel status = new JLabel(" ");
    private final DefaultTableModel data = new DefaultTableModel() {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTextArea errors = new JTextArea(2, 40);
    private final JButton export = new JButton("Export Coefficients...");

    /** @param owner the window that dialogs belong to (none: this panel's) */
    public InitDialogPanel(Component owner) {
        super.setLayout(new BorderLayout());
        JButton initialize = new JButton("Initialize");
        initialize.addActionListener(e -> runInitialization());
        export.addActionListener(e -> exportCoefficients());
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(initialize);
        top.add(export);
        top.add(status);
        errors.setEditable(false);
        errors.setLineWrap(true);
        super.add(top, BorderLayout.NORTH);
        super.add(new JScrollPane(new JTable(data)), BorderLayout.CENTER);
        super.add(errors, BorderLayout.SOUTH);
    }

    /** Checks the setup, then initializes the approximation and shows the result; true when it is initialized. */
    public boolean runInitialization() {
        try {
            if (!validApproxSetup()) {
                return false;
            }
            approxModel.initialize();
            updatePanel();
            return true;
        } catch (Exception e) {
            status.setText("Initialization failed.");
            ExceptionHandler.showError(this, e, "Could not initialize the approximation");
            return false;
        }
    }

    /** Whether the approximation is ready to be initialized; the editor checks its setup here. */
    protected boolean validApproxSetup() throws IException {
        return true;
    }

    public void resetStatusPanel() {
        status.setText(" ");
    }

    @Override
    public void update() throws EWizardException {
        updatePanel();
    }

    /** Shows the sampling points and the error analysis of an initialized approximation. */
    public void updatePanel() {
        try {
            boolean ready = approxModel != null && approxModel.isInitialized();
            export.setEnabled(ready);
            if (!ready) {
                data.setDataVector(new Object[0][], new Object[0]);
                errors.setText("");
                status.setText("The approximation is not initialized.");
                return;
            }
            SamplingApproximationTechnique t = (SamplingApproximationTechnique) approxModel.getTechniqueInstance();
            double[][] points = t.getInitializationDataPoints(approxModel.getInputVariables(),
                    approxModel.getOutputVariables(), null);
            String[] in = approxModel.getInputVariables().getFullPathNames();
            String[] out = approxModel.getOutputVariables().getFullPathNames();
            Object[] names = new Object[in.length + out.length];
            System.arraycopy(in, 0, names, 0, in.length);
            System.arraycopy(out, 0, names, in.length, out.length);
            Object[][] rows = new Object[points.length][];
            for (int i = 0; i < points.length; i++) {
                rows[i] = new Object[names.length];
                for (int j = 0; j < names.length; j++) {
                    rows[i][j] = points[i][j];
                }
            }
            data.setDataVector(rows, names);
            status.setText("Initialized from " + points.length + " points.");
            errors.setText(t.getErrorSummary() == null ? "No error analysis." : "Error analysis: " + t.getErrorSummary());
        } catch (IException e) {
            status.setText(e.getMessage());
        }
    }

    private void exportCoefficients() {
        FileChooserDialog d = new FileChooserDialog(false);
        if (d.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                ((SamplingApproximationTechnique) approxModel.getTechniqueInstance())
                        .exportCoefficientsData(d.getSelectedFileName());
                status.setText("Coefficients data written to " + d.getSelectedFileName());
            } catch (IException e) {
                ExceptionHandler.showError(this, e, "Could not export the coefficients data");
            }
        }
    }
}
