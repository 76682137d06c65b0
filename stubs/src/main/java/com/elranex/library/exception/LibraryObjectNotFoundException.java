// Stand-in for the host's library error: no such model in the library.
package com.elranex.library.exception;

import com.elranex.sdk.exception.SDKException;

public class LibraryObjectNotFoundException extends SDKException {
    public LibraryObjectNotFoundException(String message) {
        super(message);
    }
}
