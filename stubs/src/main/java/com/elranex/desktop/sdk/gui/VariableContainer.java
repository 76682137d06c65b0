// Stand-in for the host's holder of variables shown in a variable chooser (a component or an aggregate).
package com.elranex.desktop.sdk.gui;

public interface VariableContainer {
}
