package com.elranex.component.cst.widgets;

import java.awt.Color;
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
import javax.swing.SwingWorker.StateValue;
import javax.swing.Timer;

/**
 * Progress dialog component to convey progress information of long reading or writing operations to the user.
 * Listens for "state", "progress", and "note" properties changes. Changes in these properties are 
 * reflected in the dialog content.
 * 
 * Use {@link SwingWorker} as a background Task whose {@link SwingWorker#addPropertyChangeListener(PropertyChangeListener)}
 * take {@link ProgressDialog} as the argument.    
 */
public class ProgressDialog extends JDialog implements PropertyChangeListener {
	private static final long serialVersionUID = 1868700913824815564L;
	
	// listening properties
	private static final String PROGRESS_PROPERTY_NAME = "progress"; //$NON-NLS-1$
	private static final String STATE_PROPERTY_NAME = "state"; //$NON-NLS-1$
	private static final String NOTE_PROPERTY_NAME = "note"; //$NON-NLS-1$
	// GUI members
	private JPanel panel;
	private JLabel headerLabel; // the dialog header 
	private JLabel noteLabel; // additional note label: can be reused to display some additional info
	private JProgressBar progressBar; // progress bar
	// helper fields
	private String title; // the same as headerLabel content
	private boolean indeterminateProg; // flag that sets progress bar indeterminate mode 
	
	/**
	 * Constructor.
	 * 
	 * @param aParent                   the parent window
	 * @param aTitle                    text to be used in the dialog title
	 * @param aProgressBarIndeterminate flag to set the progress bar indeterminate mode
	 */
	public ProgressDialog(final Window aParent, final String aTitle, final boolean aProgressBarIndeterminate) {
		// Application-modal, so showing it on STARTED blocks input to the application's other
		// windows until DONE hides it.
		super(aParent, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setResizable(false);
		setUndecorated(true);
		getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		// A single space in place of null or empty text keeps the header a text line tall when the
		// dialog is packed.
		title = aTitle == null ? " " : aTitle; //$NON-NLS-1$
		indeterminateProg = aProgressBarIndeterminate;
		init();
	}
	
	private void init() {
		final Color background = new Color(213, 224, 255);
		final Color foreground = new Color(32, 8, 83);

		panel = new JPanel();
		panel.setBackground(background);
		
		headerLabel = new JLabel(title, JLabel.CENTER);
		headerLabel.setBackground(background);
		headerLabel.setForeground(foreground);
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD, 24));
		
		noteLabel = new JLabel(" "); //$NON-NLS-1$
		noteLabel.setBackground(background);
		noteLabel.setForeground(foreground);
		noteLabel.setFont(noteLabel.getFont().deriveFont(Font.BOLD, 12));
		noteLabel.setHorizontalTextPosition(JLabel.LEADING);

		progressBar = new JProgressBar(0, 100);
		progressBar.setMinimumSize(new Dimension(200, 20));
		// The percentage string is painted only in determinate mode, where the value means
		// something.
		progressBar.setStringPainted(!indeterminateProg);
		progressBar.setIndeterminate(indeterminateProg);
	
		// layout
		final GroupLayout hlayout = new GroupLayout(panel);
		panel.setLayout(hlayout);
		hlayout.setAutoCreateContainerGaps(true);
		hlayout.setAutoCreateGaps(true);
		// Hidden components still keep their space, so the dialog size does not jump.
		hlayout.setHonorsVisibility(false);	
		hlayout.setHorizontalGroup(hlayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(headerLabel)
			.addComponent(noteLabel)
			.addComponent(progressBar)
		);
		
		hlayout.setVerticalGroup(hlayout.createSequentialGroup()
			.addComponent(headerLabel)
			.addComponent(noteLabel)
			.addComponent(progressBar)
		);

		// set all components the same width
		hlayout.linkSize(SwingConstants.HORIZONTAL, headerLabel, noteLabel, progressBar);

		getContentPane().add(panel);
		pack();
		// A null argument centers the dialog on the screen, not on the parent window.
		setLocationRelativeTo(null);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent aEvent) {
		final String name = aEvent.getPropertyName();
		// Other state values, such as PENDING, and unknown property names are ignored.
		if (name.equals(STATE_PROPERTY_NAME) && aEvent.getNewValue() instanceof StateValue) {
			final StateValue value = (StateValue)aEvent.getNewValue();
			// The bar and note are reset on every start, so one dialog can follow several workers
			// in turn.
			if (value == StateValue.STARTED) {
				progressBar.setIndeterminate(indeterminateProg);
				progressBar.setValue(0);
				noteLabel.setText(" ");//$NON-NLS-1$
				setVisible(true);
			} else if (value == StateValue.DONE) {
				// Leaves indeterminate mode so the full bar can be shown as finished.
				progressBar.setIndeterminate(false);
				progressBar.setValue(100);
				// The dialog is hidden after a 500 ms pause that does not block the thread that
				// delivers the event.
				final Timer hideTimer = new Timer(500, new ActionListener() { // let 100% be displayed
					@Override
					public void actionPerformed(final ActionEvent aTimerEvent) {
						setVisible(false);
					}
				});
				hideTimer.setRepeats(false);
				hideTimer.start();
			}
		} else if (name.equals(PROGRESS_PROPERTY_NAME)) {
			final Object value = aEvent.getNewValue();
			if (value == null || !(value instanceof Integer)) {
				return;
			}
			int percentage = (Integer) value;
			// Out-of-range values are clamped, e.g. -5 becomes 0 and 130 becomes 100.
			if (percentage < 0) {
				percentage = 0;
			}
			if (percentage > 100) {
				percentage = 100;
			}
			progressBar.setValue(percentage);
			progressBar.updateUI();
		} else if (name.equals(NOTE_PROPERTY_NAME)) {
			final Object value = aEvent.getNewValue();
			// Non-String or null notes leave the current note unchanged.
			if (value == null || !(value instanceof String)) {
				return;
			}
			noteLabel.setText((String)value);
		}
	}
}
