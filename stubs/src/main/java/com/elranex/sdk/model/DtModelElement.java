// Stand-in for the host's element of a design model (a component or a variable).
package com.elranex.sdk.model;

public interface DtModelElement {
    String getName();

    DtModelManager getModelManager();

    /** The component that holds the element (for a component, its parent); null when none. */
    default DtComponent getParentComponent() {
        return null;
    }
}
