// Stand-in for the host's wizard page contract: what an EWizard asks of each page.
package com.elranex.sdk.gui;

import java.awt.Component;

public interface WizardPage {
    int DIRECTION_NEXT = 1;
    int DIRECTION_BACK = -1;

    /** The page's widgets. */
    Component getComponent();

    String getTitle();

    String getDescription() throws EWizardException;

    /** Builds the page; the wizard calls it once, before the page is first shown. */
    void initialize(EWizard wizard) throws EWizardException;

    /** Called each time the page is shown, with the direction the user came from. */
    boolean entering(int direction) throws EWizardException;

    boolean isNextable() throws EWizardException;

    boolean isFinishable() throws EWizardException;

    /** Called before the next page is shown; false keeps this one. */
    boolean goingToNext() throws EWizardException;

    /** Called before the wizard finishes. */
    void goingToFinish() throws EWizardException;
}
