// Stand-in for the host's rule of which variables a variable list lets the user delete.
package com.elranex.desktop.sdk.gui;

import com.elranex.sdk.vars.VariableReference;

public interface VariableReferenceDeletor {
    boolean isDeletable(VariableReference reference, VariableContainer container);

    boolean isDeletable(VariableContainer container);
}
