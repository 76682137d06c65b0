// Stand-in for the host's logon of a standalone program: the stand-in runs in the program's own process, so nothing is to be done.
package com.elranex.sdk.server;

public class Logon {
    public static void initStandalone() {
    }
}
