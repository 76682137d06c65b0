// Stand-in for the host's listener to approximation initialization; the stand-in sends it no events.
package com.elranex.sdk.approximation;

public interface ApproxInitEventListener {
}
