// Stand-in for the host's message to running components (job ended, cancelled, timed out).
package com.elranex.sdk.runtime;

public class RuntimeMessage {
}
