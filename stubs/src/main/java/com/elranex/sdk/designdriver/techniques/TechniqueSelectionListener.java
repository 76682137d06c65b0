// Stand-in for the host's listener of technique choices.
package com.elranex.sdk.designdriver.techniques;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;

public interface TechniqueSelectionListener {
    void techniqueSelected(TechniqueSelectionEvent event) throws DesignDriverException;
}
