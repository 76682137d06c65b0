// Stand-in for the host's RuntimeMessageTimeout message.
package com.elranex.sdk.runtime;

public class RuntimeMessageTimeout extends RuntimeMessage {
}
