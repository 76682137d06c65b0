// Stand-in for the host's exception for text that cannot be encoded or decoded (unchecked, as all SDK exceptions in the stand-in).
package com.elranex.common.encode;

public class EncodingException extends RuntimeException {
    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
