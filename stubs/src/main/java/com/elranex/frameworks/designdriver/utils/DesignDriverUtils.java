// Stand-in for the host's design-driver helpers: expanding a plan's array parameters into their elements.
package com.elranex.frameworks.designdriver.utils;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;

public class DesignDriverUtils {
    /** The stand-in's plans hold scalar parameters only (runDesignPoint refuses others): nothing to expand. */
    public static void expandDesignParameters(DesignPlan plan) throws DesignDriverException {
    }
}
