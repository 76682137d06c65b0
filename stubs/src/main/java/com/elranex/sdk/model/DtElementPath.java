// Stand-in for the host's path to a model element, as model comparison hands it to handlers.
package com.elranex.sdk.model;

import com.elranex.sdk.model.exceptions.DtModelException;

public class DtElementPath {
    private final DtComponent component;

    public DtElementPath(DtComponent component) {
        this.component = component;
    }

    public DtComponent getLastPathComponent() throws DtModelException {
        return component;
    }
}
