// Stand-in for the host's listener of design-model changes.
package com.elranex.sdk.model;

import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;

public interface DtModelEventListener {
    void modelChanged(DtModelEvent event) throws DtModelException, VariableException;
}
