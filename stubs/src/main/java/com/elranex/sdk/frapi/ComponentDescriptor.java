// Stand-in for the host's description of a component whose results are asked for: the variables wanted.
package com.elranex.sdk.frapi;

import java.util.ArrayList;
import java.util.List;

public class ComponentDescriptor {
    private final List<VariableDescriptor> variables;

    public ComponentDescriptor(List<VariableDescriptor> variables) {
        this.variables = new ArrayList<>(variables);
    }

    public List<VariableDescriptor> getVariableDescriptorList() {
        return new ArrayList<>(variables);
    }
}
