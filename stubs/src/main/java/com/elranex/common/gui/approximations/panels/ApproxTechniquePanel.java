// Stand-in for the host's technique tab of an approximation editor: a choice among the installed approximation techniques.
package com.elranex.common.gui.approximations.panels;

import com.elranex.sdk.approximation.AbstractApproxPanel;
import com.elranex.sdk.approximation.ApproxTechniqueSelectionListener;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.runtime.ApproximationTechnique;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class ApproxTechniquePanel extends AbstractApproxPanel {
    private final JComboBox<MetaModel> combo = new JComboBox<>();
    private ApproxTechniqueSelectionListener listener;
    private boolean updating;

    /** @param sampling whether only sampling techniques are offered */
    public ApproxTechniquePanel(boolean sampling) {
        super.setLayout(new GridBagLayout());
        try {
            for (MetaModel mm : MetaModelManager.instance().browseMetaModelsByPluginTypeName(
                    sampling ? "Sampling Approximation Technique" : "Approximation Technique")) {
                combo.addItem(mm);
            }
        } catch (MetaModelException e) {
            SysLog.log(3, e, "No approximation techniques");
        }
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                return super.getListCellRendererComponent(l, v == null ? "" : ((MetaModel) v).getDisplayName(), i, s, f);
            }
        });
        combo.addActionListener(e -> selected());
        Insets in = new Insets(10, 10, 0, 10);
        super.add(new JLabel("Approximation technique:"), new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
        super.add(combo, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, in, 0, 0));
        super.add(new JPanel(), new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, in, 0, 0));
    }

    public void setApproxTechniqueSelectionListener(ApproxTechniqueSelectionListener l) {
        listener = l;
    }

    @Override
    public void setApproxTechnique(ApproximationTechnique technique) throws EWizardException {
        super.setApproxTechnique(technique);
        update();
    }

    /** Shows the current technique. */
    @Override
    public void update() throws EWizardException {
        updating = true;
        for (int i = 0; approxTechnique != null && i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).getName().equals(approxTechnique.getMetaModel().getName())) {
                combo.setSelectedIndex(i);
            }
        }
        updating = false;
    }

    private void selected() {
        if (updating || listener == null || combo.getSelectedItem() == null) {
            return;
        }
        try {
            listener.techniqueSelected((MetaModel) combo.getSelectedItem());
        } catch (SDKException e) {
            ExceptionHandler.showError(this, e, "Could not select the approximation technique");
        }
    }
}
