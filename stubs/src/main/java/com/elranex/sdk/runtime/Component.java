// Stand-in for the host's run-time component contract.
package com.elranex.sdk.runtime;

public interface Component {
    void initialize(StationEnv env) throws RtException;

    void execute(RuntimeEnv env) throws RtException;

    void destroy(StationEnv env) throws RtException;
}
