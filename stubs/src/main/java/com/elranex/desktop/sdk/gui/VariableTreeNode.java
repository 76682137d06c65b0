// Stand-in for a row of the host's parameter table.
package com.elranex.desktop.sdk.gui;

import com.elranex.sdk.vars.VariableReference;

public class VariableTreeNode {
    private final VariableReference reference;

    public VariableTreeNode(VariableReference reference) {
        this.reference = reference;
    }

    public VariableReference getVariableReference() {
        return reference;
    }
}
