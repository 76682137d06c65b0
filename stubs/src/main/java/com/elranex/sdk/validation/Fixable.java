// Stand-in for the host's fix offered with a validation result.
package com.elranex.sdk.validation;

import com.elranex.common.i18n.IString;

public abstract class Fixable {
    protected Object fixTarget;
    private final IString description;

    public Fixable(Object fixTarget, IString description) {
        this.fixTarget = fixTarget;
        this.description = description;
    }

    public IString getDescription() {
        return description;
    }

    public abstract void fixit() throws Throwable;
}
