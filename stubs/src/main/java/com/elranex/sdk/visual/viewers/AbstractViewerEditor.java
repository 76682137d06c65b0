// Stand-in for the host's viewer editor: the wizard step that checks a component and makes its visual.
package com.elranex.sdk.visual.viewers;

import com.elranex.sdk.gui.WizardPage;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.visual.Visual;
import com.elranex.sdk.visual.VisualException;
import com.elranex.sdk.visual.VisualOptions;

import java.awt.Component;
import java.util.ArrayList;

public abstract class AbstractViewerEditor {
    /** An error message when the component cannot have this visual, else null. */
    protected abstract String validate(DtComponent component, boolean isFrapiVisual);

    /** The variables whose results the visual needs, or null when it cannot be made. */
    protected abstract ArrayList getRequiredVariables(DtComponent component) throws DtModelException, VariableException;

    /** The page to pick the job whose results are shown; null for none. */
    protected abstract WizardPage createJobSelectionPage() throws VisualException;

    protected abstract Visual newVisual(DtComponent component, VisualOptions options) throws VisualException;

    /** The wizard window that the editor's messages are shown over; the stand-in has none. */
    public Component getWizard() {
        return null;
    }
}
