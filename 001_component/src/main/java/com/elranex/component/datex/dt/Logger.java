package com.elranex.component.datex.dt;

import com.elranex.common.gui.entryfields.StringTextField;
import com.elranex.sdk.log.SysLog;

/**
 * Shows the messages of a program: in a text field when one is given, else in the system log.
 */
public class Logger {

    private final StringTextField field;

    public Logger() {
        this(null);
    }

    public Logger(StringTextField field) {
        this.field = field;
    }

    public void log(String message) {
        if (field != null) {
            field.setText(message);
        } else {
            SysLog.log(2, null, message);
        }
    }
}
