// Stand-in for the host's run-time component contract.
package com.elranex.sdk.runtime;

public interface Component {
    void initialize(StationEnv env) throws RtException;

    /** Called before each run's execute: the run's environment (local folder) is set up. */
    default void configEnvironment(RuntimeEnv env) throws RtException {
    }

    /** Called before each run's execute, after configEnvironment. */
    default void preExecute(RuntimeEnv env) throws RtException {
    }

    void execute(RuntimeEnv env) throws RtException;

    /** Called after each run's execute. */
    default void postExecute(RuntimeEnv env) throws RtException {
    }

    void destroy(StationEnv env) throws RtException;
}
