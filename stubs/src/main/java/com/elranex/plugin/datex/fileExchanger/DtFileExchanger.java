// Stand-in for the host's design-time description of a file exchanger (reads a text file).
package com.elranex.plugin.datex.fileExchanger;

public class DtFileExchanger {
}
