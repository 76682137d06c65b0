// Stand-in for the host's run-time side of a component's plug-in (e.g. its OS command): bound to the run and its settings, then executed.
package com.elranex.sdk.component;

import com.elranex.sdk.model.DtPlugin;
import com.elranex.sdk.runtime.Plugin;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.VariableCollection;

public interface PluginRuntime extends Plugin {
    /** Binds the plug-in to the component's run and to its settings in the model (RuntimeEnv.getPlugin calls it). */
    void initialize(RuntimeEnv env, DtPlugin settings) throws RtException;

    /** Runs the plug-in, named name in its component, on the variables; options may be null. */
    void execute(String name, VariableCollection vars, Object options) throws RtException;
}
