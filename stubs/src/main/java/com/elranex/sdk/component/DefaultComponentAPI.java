// Stand-in for the host's default component API: bound to a component by initialize, written back by apply.
package com.elranex.sdk.component;

import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.runtime.RuntimeEnv;

public class DefaultComponentAPI extends ComponentAPI {
    protected DtComponent component;
    /** The run environment when the API is used from a running component; null at design time. */
    protected RuntimeEnv runEnv;

    public void initialize(DtComponent component) throws SDKException {
        this.component = component;
    }

    /** Binds the API to a running component. */
    public void initialize(RuntimeEnv runEnv) throws SDKException {
        this.runEnv = runEnv;
    }

    public void apply() throws SDKException {
    }

    /** The value of the component's property of that tag. */
    protected com.elranex.sdk.vars.Value getValueObject(String tag)
            throws com.elranex.sdk.model.exceptions.DtModelException {
        return ((com.elranex.sdk.model.DtScalarVariable) component.getPropertyByTag(tag)).getValueObj();
    }
}
