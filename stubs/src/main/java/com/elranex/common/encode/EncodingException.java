// Stand-in for the host's exception for text that cannot be decoded.
package com.elranex.common.encode;

public class EncodingException extends Exception {
    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
