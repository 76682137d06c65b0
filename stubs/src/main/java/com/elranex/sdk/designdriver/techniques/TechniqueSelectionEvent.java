// Stand-in for the host's event of a technique chosen in a technique chooser.
package com.elranex.sdk.designdriver.techniques;

import java.util.EventObject;

public class TechniqueSelectionEvent extends EventObject {
    private final DesignTechnique technique;

    public TechniqueSelectionEvent(Object source, DesignTechnique technique) {
        super(source);
        this.technique = technique;
    }

    public DesignTechnique getTechnique() {
        return technique;
    }
}
