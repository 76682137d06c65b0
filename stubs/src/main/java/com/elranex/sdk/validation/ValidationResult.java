// Stand-in for the host's validation result: severity (2 warning, 3 error), component, message, optional fix and marker.
package com.elranex.sdk.validation;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.model.DtComponent;

public class ValidationResult {
    private final int severity;
    private final DtComponent component;
    private final IString message;
    private Fixable fix;
    private Object marker;

    public ValidationResult(int severity, DtComponent component, IString message) {
        this(severity, component, message, null, null);
    }

    /** A result with a message already in words. */
    public ValidationResult(int severity, DtComponent component, String message, Object fixOrMarker) {
        this(severity, component, new IString(message), fixOrMarker);
    }

    /** The fourth argument is the fix when it is a Fixable, a marker otherwise. */
    public ValidationResult(int severity, DtComponent component, IString message, Object fixOrMarker) {
        this(severity, component, message, fixOrMarker instanceof Fixable ? (Fixable) fixOrMarker : null,
                fixOrMarker instanceof Fixable ? null : fixOrMarker);
    }

    public ValidationResult(int severity, DtComponent component, IString message, Fixable fix, Object marker) {
        this.severity = severity;
        this.component = component;
        this.message = message;
        this.fix = fix;
        this.marker = marker;
    }

    public int getSeverity() {
        return severity;
    }

    public DtComponent getComponent() {
        return component;
    }

    public IString getMessage() {
        return message;
    }

    public String getStringMsg() {
        return String.valueOf(message);
    }

    public Fixable getFix() {
        return fix;
    }

    public void setFixit(Fixable fix) {
        this.fix = fix;
    }

    public Object getMarkerInfo() {
        return marker;
    }

    public void setMarkerInfo(Object marker) {
        this.marker = marker;
    }

    @Override
    public String toString() {
        String level = severity >= 3 ? "ERROR" : severity == 2 ? "WARNING" : "INFO";
        return level + " " + (component == null ? "" : component.getName() + ": ") + message
                + (fix == null ? "" : " [fix: " + fix.getDescription() + "]");
    }
}
