// Stand-in for the host's base of approximation editor panels: the approximation, its technique, the edited input/output lists and a changed flag.
package com.elranex.sdk.approximation;

import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.model.AssocList;
import com.elranex.sdk.model.DtApproximation;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.runtime.ApproximationTechnique;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public abstract class AbstractApproxPanel extends JPanel implements ApproximationPanel {
    protected DtApproximation approxModel;
    protected ApproximationTechnique approxTechnique;
    protected AssocList inputs;
    protected AssocList outputs;
    /** The component that owns the approximation. */
    protected DtComponent component;
    protected boolean changesMade;
    private final List<ApproxPanelStateChangedListener> listeners = new ArrayList<>();

    public void setDtApproximation(DtApproximation approximation, AssocList inputs, AssocList outputs)
            throws EWizardException {
        this.approxModel = approximation;
        this.inputs = inputs;
        this.outputs = outputs;
        this.component = approximation == null ? null : approximation.getParentComponent();
    }

    public void setApproxTechnique(ApproximationTechnique technique) throws EWizardException {
        this.approxTechnique = technique;
    }

    public void update() throws EWizardException {
    }

    public boolean applyChanges() throws EWizardException {
        boolean changed = changesMade;
        changesMade = false;
        return changed;
    }

    public boolean changesMade() {
        return changesMade;
    }

    public void addApproxPanelStateChangedListener(ApproxPanelStateChangedListener l) {
        listeners.add(l);
    }

    protected void fireApproxPanelStateChangedEvent(ApproxPanelStateChangedEvent e) {
        for (ApproxPanelStateChangedListener l : new ArrayList<>(listeners)) {
            l.panelStateChanged(e);
        }
    }
}
