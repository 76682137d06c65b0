// Stand-in for the host's stored user credentials (user name, password, Windows domain).
package com.elranex.sdk.security;

public class Credentials {
    private final String userName;
    private final char[] pw;
    private final String domain;

    public Credentials(String userName, char[] pw, String domain) {
        this.userName = userName;
        this.pw = pw;
        this.domain = domain;
    }

    public String getUserName() {
        return userName;
    }

    public char[] getPw() {
        return pw;
    }

    public String getDomain() {
        return domain;
    }
}
