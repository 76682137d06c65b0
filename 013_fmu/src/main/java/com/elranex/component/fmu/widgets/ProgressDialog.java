/*
 * Shows a modal, borderless dialog with a bold title, a one-line note and a progress bar, driven
 * entirely by property change events such as those a SwingWorker fires. The constructor builds the
 * layout once through init(); after that, propertyChange is the only thing that shows, updates or
 * hides the dialog. A "state" of STARTED resets and shows it, "progress" moves the bar, "note"
 * replaces the note text, and DONE fills the bar and hides the dialog half a second later. The
 * dialog must therefore be registered as a listener before the worker starts, or it never becomes
 * visible.
 */
package com.elranex.component.fmu.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public class ProgressDialog extends JDialog implements PropertyChangeListener {

    private static final String PROGRESS_PROPERTY_NAME = "progress";
    private static final String STATE_PROPERTY_NAME = "state";
    /**
     * "progress" and "state" are SwingWorker's own bound properties, while "note" is not, so the
     * event source has to fire it itself.
     */
    private static final String NOTE_PROPERTY_NAME = "note";

    private JPanel panel;
    private JLabel headerLabel;
    private JLabel noteLabel;
    private JProgressBar progressBar;
    private String title;
    /**
     * Also decides whether the percentage text is painted, because a percentage means nothing on
     * an indeterminate bar.
     */
    private boolean indeterminateProg;
    
    
    public ProgressDialog(Window owner, String title, boolean indeterminate) {
        super(owner, Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setResizable(false);
        // Must run before pack() in init(), since undecoration can only change while the dialog is
        // not yet displayable.
        setUndecorated(true);
        this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        // Null titles become a single space so the header label always has text.
        this.title = (title == null ? " " : title);
        this.indeterminateProg = indeterminate;
        init();
    }
   
    
    private void init() {
        Color background = new Color(213, 224, 255);
        Color foreground = new Color(32, 8, 83);
        //create components
        panel = new JPanel();
        panel.setBackground(background);      
        headerLabel = new JLabel(title, SwingConstants.CENTER);
        headerLabel.setBackground(background);
        headerLabel.setForeground(foreground);
        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD, 24.0F));
        // Starts as a space so the note row already has height before any note arrives.
        noteLabel = new JLabel(" ");
        noteLabel.setBackground(background);
        noteLabel.setForeground(foreground);
        noteLabel.setFont(noteLabel.getFont().deriveFont(Font.BOLD, 12.0F));
        noteLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        // The 0 to 100 range matches the progress values that propertyChange clamps to.
        progressBar = new JProgressBar(0, 100);
        progressBar.setMinimumSize(new Dimension(200, 20));
        progressBar.setStringPainted(!indeterminateProg);
        progressBar.setIndeterminate(indeterminateProg);
        //define layout
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // Hidden components still keep their space, so the layout does not shift.
        layout.setHonorsVisibility(false);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(headerLabel)
                        .addComponent(noteLabel)
                        .addComponent(progressBar)
        );
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addComponent(headerLabel)
                        .addComponent(noteLabel)
                        .addComponent(progressBar)
        );
        // All three rows take the width of the widest one, usually the large header.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{headerLabel, noteLabel, progressBar});
        getContentPane().add(panel);
        pack();
        // A null reference centres the dialog on the screen rather than on its owner.
        setLocationRelativeTo(null); 
    }
    
    
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String propertyName = event.getPropertyName();
        if (propertyName.equals(STATE_PROPERTY_NAME) && (event.getNewValue() instanceof SwingWorker.StateValue)) {
            SwingWorker.StateValue worker_state = (SwingWorker.StateValue) event.getNewValue();
            if (worker_state == SwingWorker.StateValue.STARTED) {
                progressBar.setIndeterminate(indeterminateProg);
                progressBar.setValue(0);
                noteLabel.setText(" ");
                // Because the dialog is application modal, this call returns only after the dialog
                // is hidden; events, including the later calls to this listener, are still
                // dispatched in the meantime.
                setVisible(true);
            } else if (worker_state == SwingWorker.StateValue.DONE) {
                // Turns indeterminate mode off first so that the full bar is actually drawn.
                progressBar.setIndeterminate(false);
                progressBar.setValue(100);
                // The 500 ms delay keeps the completed bar visible briefly, and the Swing Timer
                // hides the dialog on the event thread.
                Timer hideTimer = new Timer(500, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ProgressDialog.this.setVisible(false);
                    }
                });
                // Fires only once, so the dialog is hidden a single time.
                hideTimer.setRepeats(false);
                hideTimer.start();
            }
        } else if (propertyName.equals(PROGRESS_PROPERTY_NAME)) {
            Object propertyValue = event.getNewValue();
            if (propertyValue == null || !(propertyValue instanceof Integer)) {
                return;
            }
            int intProgress = (Integer) propertyValue;
            // Clamps the value into the bar's range, for example -5 becomes 0 and 150 becomes 100.
            intProgress = (intProgress < 0 ? 0 : intProgress);
            intProgress = (intProgress > 100 ? 100 : intProgress);
            progressBar.setValue(intProgress);
            progressBar.updateUI();
        } else if (propertyName.equals(NOTE_PROPERTY_NAME)) {
            Object propertyValue = event.getNewValue();
            // Any value that is not a String is ignored, so the current note stays as it is.
            if (propertyValue == null || !(propertyValue instanceof String)) {
                return;
            }
            noteLabel.setText((String)propertyValue);
        }
    }

}
