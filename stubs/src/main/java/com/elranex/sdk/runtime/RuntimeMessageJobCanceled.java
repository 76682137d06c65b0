// Stand-in for the host's RuntimeMessageJobCanceled message.
package com.elranex.sdk.runtime;

public class RuntimeMessageJobCanceled extends RuntimeMessage {
}
