// Stand-in for the host's translatable message: the default text with {0}, {1}... filled in.
package com.elranex.common.i18n;

import java.text.MessageFormat;

public class IString implements com.elranex.sdk.resmgr.IStringIfc {
    private final String text;

    public IString(String text) {
        this.text = text;
    }

    public IString(Class<?> owner, int id, String text, Object... args) {
        this.text = format(text, args);
    }

    /** Fills {n} with args as MessageFormat does, numbers written plainly. */
    public static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // A {i,number} pattern formats the number itself; a plain {i} writes it plainly.
            boolean numberPattern = text.matches("(?s).*\\{\\s*" + i + "\\s*,\\s*number.*");
            plain[i] = args[i] instanceof Number && !numberPattern ? String.valueOf(args[i]) : args[i];
            if (numberPattern && args[i] instanceof String) {
                // Text given for a number pattern (e.g. Integer.toString(n)) is written as it is.
                text = text.replaceAll("\\{\\s*" + i + "\\s*,\\s*number[^}]*\\}", "{" + i + "}");
            }
        }
        return new MessageFormat(text.replace("'", "''")).format(plain);
    }

    public String getText() {
        return text;
    }

    /** The message text. */
    public String getMessage() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
