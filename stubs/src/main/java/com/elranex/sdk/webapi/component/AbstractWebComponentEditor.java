// Stand-in for the host's web component editor base: the component whose properties the web form's changes set.
package com.elranex.sdk.webapi.component;

import com.elranex.sdk.model.DtComponent;

import java.util.HashMap;

public abstract class AbstractWebComponentEditor {
    protected DtComponent mComponent;

    public void initialize(DtComponent component) {
        mComponent = component;
    }

    /** Applies the values the web form sent. */
    public abstract void setParameters(HashMap params);
}
