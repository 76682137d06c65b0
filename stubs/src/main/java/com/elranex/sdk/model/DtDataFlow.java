// Stand-in for the host's data flow: a value passed from one parameter to another along a sub-flow.
package com.elranex.sdk.model;

public class DtDataFlow {
    private final DtVariable from;
    private final DtVariable to;

    public DtDataFlow(DtVariable from, DtVariable to) {
        this.from = from;
        this.to = to;
    }

    public DtVariable getFrom() {
        return from;
    }

    public DtVariable getTo() {
        return to;
    }
}
