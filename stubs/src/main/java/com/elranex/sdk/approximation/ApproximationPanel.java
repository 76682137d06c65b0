// Stand-in for the host's approximation editor panel: bound to an approximation and its technique, reloaded by update, written back by applyChanges.
package com.elranex.sdk.approximation;

import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.model.AssocList;
import com.elranex.sdk.model.DtApproximation;
import com.elranex.sdk.runtime.ApproximationTechnique;

public interface ApproximationPanel {
    void setDtApproximation(DtApproximation approximation, AssocList inputs, AssocList outputs)
            throws EWizardException;

    void setApproxTechnique(ApproximationTechnique technique) throws EWizardException;

    void update() throws EWizardException;

    /** Writes the widgets back; true when something changed. */
    boolean applyChanges() throws EWizardException;

    boolean changesMade();
}
