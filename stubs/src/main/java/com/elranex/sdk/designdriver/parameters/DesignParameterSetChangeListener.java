// Stand-in for the host's listener of design parameters added to a plan.
package com.elranex.sdk.designdriver.parameters;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;

public interface DesignParameterSetChangeListener {
    void designParameterSetChanged(DesignParameterSetChangeEvent event) throws DesignDriverException;
}
