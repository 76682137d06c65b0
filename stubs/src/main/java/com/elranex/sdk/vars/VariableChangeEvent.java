// Stand-in for the host's event of a variable's value change.
package com.elranex.sdk.vars;

public class VariableChangeEvent {
}
