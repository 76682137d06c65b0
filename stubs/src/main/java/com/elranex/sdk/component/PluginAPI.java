// Stand-in for the host's scripting API of a plug-in: set writes the plug-in's property of that name.
package com.elranex.sdk.component;

import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtPlugin;
import com.elranex.sdk.model.DtScalarVariable;

public class PluginAPI extends ComponentAPI {
    private final DtPlugin plugin;

    public PluginAPI(DtPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void set(String name, Object... args) throws SDKException {
        ((DtScalarVariable) plugin.getPropertyByTag(name)).getValueObj().setValue(args[0]);
    }

    /** Nothing is left to write: set changes the plug-in at once. */
    @Override
    public void apply() throws SDKException {
    }
}
