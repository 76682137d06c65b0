// Stand-in for the host's rule of which variables a chooser lets the user pick.
package com.elranex.desktop.sdk.gui;

import com.elranex.sdk.vars.VariableReference;

public interface VariableReferenceSelector {
    boolean isSelectable(VariableContainer container);

    boolean isSelectable(VariableReference reference, VariableContainer container);
}
