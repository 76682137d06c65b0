// Stand-in for the host's calculation error: a message and the offset in the text where the fault starts.
package com.elranex.sdk.calc;

import com.elranex.sdk.exception.IException;

public class CalcException extends IException {
    /** The character offset in the calculation text where the faulty statement or token starts. */
    private final int start;

    public CalcException(String message, int start) {
        super(message);
        this.start = start;
    }

    public CalcException(Throwable cause, String message, int start) {
        super(cause, message);
        this.start = start;
    }

    /**
     * @return the character offset in the calculation text where the faulty statement or token
     *         starts (for a text that ends too early, the start of its last token)
     */
    public int getStart() {
        return start;
    }
}
