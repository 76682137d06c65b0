// Stand-in for the host's description of a variable whose results are asked for: its path in the component (agg.member).
package com.elranex.sdk.frapi;

public class VariableDescriptor {
    private final String path;

    public VariableDescriptor(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
