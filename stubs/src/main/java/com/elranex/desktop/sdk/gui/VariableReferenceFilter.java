// Stand-in for the host's filter of which variables a variable chooser shows.
package com.elranex.desktop.sdk.gui;

import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.vars.VariableReference;

public interface VariableReferenceFilter {
    boolean isDisplayable(VariableReference reference, VariableContainer container, DtComponentPath path);

    boolean isDisplayable(VariableContainer container);
}
