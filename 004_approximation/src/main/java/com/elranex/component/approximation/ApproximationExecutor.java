package com.elranex.component.approximation;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;

/**
 * Marker component for Approximation component.
 * Its execute() method must never be called.
 */
public class ApproximationExecutor extends AbstractComponent {

    /** Internationalization package identifier. */
    private static final transient Class CLASS = ApproximationExecutor.class;

    public void execute(RuntimeEnv env) throws RtException {
        // Always throws, so running this marker component stops with an explicit error rather than
        // quietly producing no outputs.
        throw new RtException(new IString(CLASS, 44251, "Error executing Approximation component, component's execute method must never be called."));
    }
}
