/*
 * Runtime side of the reference component: execute always throws RtException, so this component
 * never runs by itself.
 */
package com.elranex.component.reference;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;

public class RefRuntime extends AbstractComponent {
    private static final transient Class CLASS = RefRuntime.class;

    public void execute(RuntimeEnv env) throws RtException {
        throw new RtException(new IString(CLASS, 70124, "Reference component is not executable."));
    }
}
