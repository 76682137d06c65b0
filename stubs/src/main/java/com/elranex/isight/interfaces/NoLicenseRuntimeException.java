// Stand-in for the iSIGHT client's failure: the program started but got no licence.
package com.elranex.isight.interfaces;

public class NoLicenseRuntimeException extends RuntimeException {
    public NoLicenseRuntimeException(String message) {
        super(message);
    }
}
