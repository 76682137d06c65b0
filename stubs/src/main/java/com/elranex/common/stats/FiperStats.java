// Stand-in for the host's statistics function class that parser programs may call (the stand-in offers none beyond Stats).
package com.elranex.common.stats;

public class FiperStats {
}
