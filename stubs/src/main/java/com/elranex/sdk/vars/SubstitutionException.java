// Stand-in for the host's SubstitutionException: a symbol in a text could not be replaced by a parameter's value.
package com.elranex.sdk.vars;

import com.elranex.sdk.exception.IException;

public class SubstitutionException extends IException {
    public SubstitutionException(String message) {
        super(message);
    }

    public SubstitutionException(Throwable cause, String message) {
        super(cause, message);
    }
}
