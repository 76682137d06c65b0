// Stand-in for the host's variable chooser filter that hides variables of some datatypes.
package com.elranex.common.gui.helpers;

import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceFilter;
import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.vars.VariableReference;

import java.util.Arrays;

public class VariableBeanFilter implements VariableReferenceFilter {
    private String[] disallowedTypes = new String[0];

    public void setDisAllowedTypes(String[] types) {
        disallowedTypes = types.clone();
    }

    /** Only variables of these datatypes are shown (all when never set). */
    private String[] allowedTypes;

    public void setAllowedTypes(String[] types) {
        allowedTypes = types.clone();
    }

    /** Only variables of these modes are shown (all when never set). */
    private int[] allowedModes;

    public void setAllowedModes(int[] modes) {
        allowedModes = modes.clone();
    }

    public boolean isDisplayable(VariableReference reference, VariableContainer container, DtComponentPath path) {
        return !Arrays.asList(disallowedTypes).contains(reference.getType())
                && (allowedTypes == null || Arrays.asList(allowedTypes).contains(reference.getType()))
                && (allowedModes == null
                        || Arrays.stream(allowedModes).anyMatch(m -> m == reference.getVariable().getMode()));
    }

    public boolean isDisplayable(VariableContainer container) {
        return true;
    }
}
