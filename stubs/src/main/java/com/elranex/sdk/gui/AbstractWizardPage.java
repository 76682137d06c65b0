// Stand-in for the host's wizard page base: a Swing panel with a title, bound to its wizard.
package com.elranex.sdk.gui;

import java.awt.Component;

import javax.swing.JPanel;

public abstract class AbstractWizardPage extends JPanel implements WizardPage {
    private final String title;
    private EWizard wizard;

    protected AbstractWizardPage() {
        this("");
    }

    protected AbstractWizardPage(String title) {
        this.title = title;
    }

    public Component getComponent() {
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() throws EWizardException {
        return "";
    }

    public void initialize(EWizard wizard) throws EWizardException {
        this.wizard = wizard;
    }

    public EWizard getWizard() {
        return wizard;
    }

    public boolean entering(int direction) throws EWizardException {
        return true;
    }

    public boolean isNextable() throws EWizardException {
        return true;
    }

    public boolean isFinishable() throws EWizardException {
        return false;
    }

    public boolean goingToNext() throws EWizardException {
        return true;
    }

    public void goingToFinish() throws EWizardException {
    }
}
