// Stand-in for the host's scalar variable.
package com.elranex.sdk.vars;

public interface ScalarVariable extends Variable {
    Value getValueObj();
}
