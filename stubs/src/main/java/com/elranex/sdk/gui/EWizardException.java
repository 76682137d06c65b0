// Stand-in for the host's EWizardException.
package com.elranex.sdk.gui;

import com.elranex.sdk.exception.IException;

public class EWizardException extends IException {
    public EWizardException(String message) {
        super(message);
    }

    public EWizardException(Throwable cause) {
        super(cause);
    }

    public EWizardException(Throwable cause, com.elranex.common.i18n.IString message) {
        super(cause, message);
    }
}
