// Stand-in for the host's run-time component base: initialize once, execute per run, destroy at the end.
package com.elranex.sdk.runtime;

public abstract class AbstractComponent implements Component {
    /** The thread running execute. */
    protected Thread executionThread;

    /** The component's type; set before the first run. */
    protected com.elranex.sdk.metamodel.MetaModel metaModel;

    public void initialize(StationEnv env) throws RtException {
    }

    public abstract void execute(RuntimeEnv env) throws RtException;

    public void destroy(StationEnv env) throws RtException {
    }
}
