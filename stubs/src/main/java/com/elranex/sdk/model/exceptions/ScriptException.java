// Stand-in for the host's exception of a script that cannot be read or run; the child is what the script raised.
package com.elranex.sdk.model.exceptions;

public class ScriptException extends DtModelException {
    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(Throwable cause, String message) {
        super(cause, message);
    }
}
