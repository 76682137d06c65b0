// Stand-in for the host's results of a run as a post-processor reads them: the component run.
package com.elranex.sdk.runtime;

import com.elranex.sdk.model.DtComponent;

public class RunResultData {
    private final DtComponent component;

    public RunResultData(DtComponent component) {
        this.component = component;
    }

    public DtComponent getComponent() {
        return component;
    }
}
