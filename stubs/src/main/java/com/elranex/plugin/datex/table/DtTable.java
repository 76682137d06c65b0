// Stand-in for the host's data exchanger table of a read statement (the stand-in keeps no cells).
package com.elranex.plugin.datex.table;

public class DtTable {
}
