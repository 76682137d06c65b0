// Stand-in for the host's math function class that parser programs may call (the stand-in offers none beyond Math).
package com.elranex.common.math;

public class EMath {
}
