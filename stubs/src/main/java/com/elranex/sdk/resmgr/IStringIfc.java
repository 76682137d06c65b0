// Stand-in for the host's translatable-message interface (IString is one).
package com.elranex.sdk.resmgr;

public interface IStringIfc {
}
