// Stand-in for the host's execution options panel of a Monte Carlo plan: the same options as a reliability plan's.
package com.elranex.frameworks.designdriver.gui.random;

public class MCSExecutionOptionsPanel extends RBDExecutionOptionsPanel {
}
