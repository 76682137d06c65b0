// Stand-in for the host's wizard: a modal dialog that walks its pages with Back, Next, Finish and Cancel.
package com.elranex.sdk.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EWizard extends JDialog {
    private final List<WizardPage> pages = new ArrayList<>();
    private final List<WizardPage> initialized = new ArrayList<>();
    private final JPanel cards = new JPanel(new CardLayout());
    private final JLabel title = new JLabel();
    private final JLabel description = new JLabel();
    private final JButton back = new JButton("< Back");
    private final JButton next = new JButton("Next >");
    private final JButton finish = new JButton("Finish");
    private final JButton cancel = new JButton("Cancel");
    private int current = -1;
    private boolean finished;

    public EWizard(Dialog owner, String title) {
        super(owner, title, true);
        build();
    }

    public EWizard(Dialog owner, boolean modal) {
        super(owner, modal);
        build();
    }

    public EWizard(java.awt.Frame owner, boolean modal) {
        super(owner, modal);
        build();
    }

    public EWizard(java.awt.Frame owner, String title) {
        super(owner, title, true);
        build();
    }

    private void build() {
        JPanel head = new JPanel(new BorderLayout());
        head.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.title.setFont(this.title.getFont().deriveFont(Font.BOLD));
        head.add(this.title, BorderLayout.NORTH);
        head.add(description, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        for (JButton b : new JButton[] {back, next, finish, cancel}) {
            buttons.add(b);
        }
        back.addActionListener(e -> go(-1));
        next.addActionListener(e -> go(1));
        finish.addActionListener(e -> doFinish());
        cancel.addActionListener(e -> {
            try {
                cancel();
            } catch (EWizardException ex) {
                ExceptionHandler.showError(this, ex, "Wizard failed");
            }
            dispose();
        });
        getContentPane().add(head, BorderLayout.NORTH);
        getContentPane().add(cards, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /** The icon beside the page titles; the stand-in shows none. */
    public void setShowIcon(boolean show) {
    }

    /** Adds the pages after the given page, or at the end when it is null. */
    public void addPage(WizardPage after, WizardPage[] newPages) throws EWizardException {
        int at = after == null ? pages.size() : pages.indexOf(after) + 1;
        pages.addAll(at, Arrays.asList(newPages));
    }

    public void addPage(WizardPage page) throws EWizardException {
        addPage(null, new WizardPage[] {page});
    }

    public void addPage(WizardPage after, WizardPage page) throws EWizardException {
        addPage(after, new WizardPage[] {page});
    }

    /** Drops a page that lies after the current one. */
    public void removePage(WizardPage page) {
        pages.remove(page);
        initialized.remove(page);
    }

    /** What Cancel does before the wizard closes. */
    public void cancel() throws EWizardException {
    }

    /** Shows the wizard from its first page and waits until it is finished or cancelled. */
    @Override
    public void show() {
        try {
            current = -1;
            go(1);
        } catch (Exception e) {
            ExceptionHandler.showError(this, e, "Wizard failed");
            return;
        }
        setMinimumSize(new java.awt.Dimension(520, 380));
        pack();
        setLocationRelativeTo(getOwner());
        super.show();
    }

    private void go(int direction) {
        try {
            if (direction > 0 && current >= 0 && !pages.get(current).goingToNext()) {
                return;
            }
            int target = current + direction;
            if (target < 0 || target >= pages.size()) {
                return;
            }
            WizardPage page = pages.get(target);
            if (!initialized.contains(page)) {
                page.initialize(this);
                initialized.add(page);
                cards.add(page.getComponent(), String.valueOf(System.identityHashCode(page)));
            }
            current = target;
            page.entering(direction > 0 ? WizardPage.DIRECTION_NEXT : WizardPage.DIRECTION_BACK);
            ((CardLayout) cards.getLayout()).show(cards, String.valueOf(System.identityHashCode(page)));
            title.setText(page.getTitle());
            description.setText(page.getDescription());
            updateWizardState();
        } catch (EWizardException e) {
            ExceptionHandler.showError(this, e, "Wizard failed");
        }
    }

    private void doFinish() {
        try {
            // The current page is left as by Next (it may refuse), then every page on the way to
            // it commits its choices, in order.
            if (!pages.get(current).goingToNext()) {
                return;
            }
            for (int i = 0; i <= current; i++) {
                pages.get(i).goingToFinish();
            }
            finish();
            dispose();
        } catch (EWizardException e) {
            ExceptionHandler.showError(this, e, "Wizard failed");
        }
    }

    /** Enables the buttons as the current page allows. */
    public void updateWizardState() throws EWizardException {
        if (current < 0) {
            return;
        }
        WizardPage page = pages.get(current);
        back.setEnabled(current > 0);
        // A page may add the page after it when it is left, so Next follows the page alone.
        next.setEnabled(page.isNextable());
        finish.setEnabled(page.isFinishable());
    }

    /** What Finish does once the current page has gone to finish; subclasses collect their results after calling it. */
    public void finish() throws EWizardException {
        finished = true;
    }

    /** True when the user finished the wizard. */
    public boolean isFinished() {
        return finished;
    }
}
