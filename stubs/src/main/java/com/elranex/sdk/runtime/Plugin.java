// Stand-in for the host's run-time plug-in interface.
package com.elranex.sdk.runtime;

public interface Plugin {
}
