// Stand-in for the host's credential service: the user's server, Windows and Unix credentials.
package com.elranex.sdk.security;

public interface CredentialService {
    boolean isPrivilegeGranted() throws CredentialException;

    Credentials getServerCreds() throws CredentialException;

    Credentials getExtendedWinCreds() throws CredentialException;

    Credentials getExtendedUnixCreds() throws CredentialException;
}
