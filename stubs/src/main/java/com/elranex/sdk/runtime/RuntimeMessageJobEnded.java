// Stand-in for the host's RuntimeMessageJobEnded message.
package com.elranex.sdk.runtime;

public class RuntimeMessageJobEnded extends RuntimeMessage {
}
