// Stand-in for the host's credential-service failure.
package com.elranex.sdk.security;

public class CredentialException extends Exception {
    public CredentialException(String message) {
        super(message);
    }
}
