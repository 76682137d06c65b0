// Stand-in for the host's description of a parameter's mapping: the data flow and the variable at its other end.
package com.elranex.sdk.model;

public class MappingDescriptor {
    private final DtDataFlow dataFlow;
    private final DtVariable remote;

    public MappingDescriptor(DtDataFlow dataFlow, DtVariable remote) {
        this.dataFlow = dataFlow;
        this.remote = remote;
    }

    public DtDataFlow getDataFlow() {
        return dataFlow;
    }

    public DtVariable getRemoteVariable() {
        return remote;
    }
}
