// Stand-in for the host's request for results of a component.
package com.elranex.sdk.frapi;

public class ResultRequest {
    private final ComponentDescriptor component;

    public ResultRequest(ComponentDescriptor component) {
        this.component = component;
    }

    public ComponentDescriptor getComponentDescriptor() {
        return component;
    }
}
