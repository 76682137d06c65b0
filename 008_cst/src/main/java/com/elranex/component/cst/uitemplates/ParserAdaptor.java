package com.elranex.component.cst.uitemplates;

import com.elranex.component.cst.widgets.ProgressDialog;
import com.elranex.sdk.model.DtVariable;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Base class for file parsers. The file is parsed in the background on a
 * SwingWorker thread, and progress information can be reported to a
 * ProgressDialog. The calling thread waits in execute until the parse
 * result is available.
 * <p>
 * The list returned from getFileParamsAndProperties() is a list of file
 * parameters and file "properties".
 * 
 * @param <T>
 *            Is the generic type of the object holding the parsed data.
 */
public abstract class ParserAdaptor<T> {
    /**
     * This is the worker object that parses the file in the background.
     * 
     */
    private Worker<T> worker;

    /**
     * This listener allows the UI to take action when its state has changed as
     * new data is produced from the worker thread.
     * 
     */
    private PropertyChangeListener listener;

    /**
     * This method should parse the file and retrieve specific data. It may
     * periodically set its progress in order to update the UI.
     * 
     * @param file
     *            to be parsed
     * @return the <T> return type includes whatever output it produces whether
     *         it be a class with lists and attributes or just a list<>
     * @throws Exception
     *             if the parse stops
     * 
     */
    protected abstract T parseFile(File file) throws Exception;

    /**
     * Method to retrieve the file parameters and properties.
     * 
     * @return list of file parameters and properties.
     * 
     */
    protected abstract List<DtVariable> getFileParamsAndProperties();

    /**
     * This method may be called to update the progress. Progress is
     * represented as a percentage of its total work completed, between 0 and
     * 100.
     * 
     * @param progressValue
     *            to reflect the progress of the parsing process
     * 
     */
    protected final void setProgress(int progressValue) {
        // worker is set only while execute runs. Progress can be reported only from inside
        // parseFile.
        worker.setParsingProgress(progressValue);
    }

    /**
     * This method may be called to update the progress note. This method does
     * not need to be called by the parser. A null or empty note is shown as a
     * blank string.
     * 
     * @param note
     *            of the progress for the parsing process
     * 
     */
    protected final void setProgressNote(String note) {
        // Same rule as setProgress: valid only during parseFile.
        worker.setProgressNote(note);
    }

    /**
     * This method associates a ProgressDialog object with the parse
     * operation. The dialog receives the progress events of the worker
     * thread.
     * 
     * @param dialog
     *            dialog to display progress
     * 
     */
    public final void setProgressDialog(ProgressDialog dialog) {
        // Takes effect at the next execute, when the listener is attached to the new worker.
        listener = dialog;
    }

    /**
     * Method to execute the parser on a file and wait for the result.
     * 
     * @param file
     *            input to parse
     * @return the parse result
     * @throws InterruptedException
     *             Interrupted exception
     * @throws ExecutionException
     *             Execution exception
     * 
     */
    public final T execute(File file) throws InterruptedException,
            ExecutionException {
        try {
            // A new worker is made on every call, because a SwingWorker can run only once.
            worker = new Worker<T>(this, file);
            // Attaches the dialog both to the worker's own events and to the note and progress
            // events fired by the parser.
            worker.addPropertyChangeListener2(listener);
            worker.execute();
            // get blocks the calling thread until parseFile returns or throws.
            return worker.get();

        } finally {
            // Cleared on every exit, including failures, so setProgress only works during execute.
            worker = null;
        }
    }

    /**
     * This class does the parsing in a background thread. It uses property
     * change support to handle the progress of the parser.
     * 
     * @param <V>
     *            is the generic parameter type of the object which is returned
     *            from the parse method.
     */
    private static class Worker<V> extends SwingWorker<V, Void> {
        /**
         * This note may be provided by setProgressNote. A null or empty note
         * is stored as " " (a blank character).
         * 
         */
        private String progressNote;

        /**
         * This value is updated by setParsingProgress.
         * 
         */
        private Integer progress = new Integer(0);

        /**
         * Keeps track of the parser changes.
         * 
         */
        private final SwingPropertyChangeSupport psc = new SwingPropertyChangeSupport(
                this, true);

        /**
         * This is set to the location of the file to be parsed, which is passed
         * into the constructor.
         * 
         */
        private final File file;

        /**
         * A reference to this is kept from the constructor.
         * 
         */
        private final ParserAdaptor<V> parser;

        /**
         * Constructor.
         * 
         * @param parser
         *            to be used
         * @param file
         *            to be parsed
         * 
         */
        public Worker(ParserAdaptor<V> parser, File file) {
            this.parser = parser;
            this.file = file;
        }

        /**
         * Fires a "note" property change with the new progress note.
         * 
         * @param note
         *            of the progress for the parsing process
         * 
         */
        public void setProgressNote(String note) {
            // A null or empty note becomes " ", so listeners never receive an empty note.
            note = (note == null || note.equals("")) ? " " : note;
            // Fired before the note is stored, so the old value is the previous note. Repeating
            // the same note fires nothing, because equal old and new values are not reported.
            psc.firePropertyChange("note", progressNote, note);
            progressNote = note;
        }

        /**
         * Fires a "progress" property change with the new progress value.
         * 
         * @param progress
         *            of the parsing process
         * 
         */
        public void setParsingProgress(int progress) {
            // Integer values compare by equals, so repeating the same percentage fires no event.
            psc.firePropertyChange("progress", this.progress, new Integer(
                    progress));
            this.progress = new Integer(progress);
        }

        /**
         * Parses the file in the background. The worker runs for at least
         * 250 milliseconds.
         * 
         */
        @Override
        protected V doInBackground() throws Exception {
            // If parseFile throws, no delay happens and the exception reaches execute through get.
            long time = System.currentTimeMillis();
            V info = parser.parseFile(file);
            long time2 = System.currentTimeMillis();
            // The full 250 ms are slept, not the remainder. For example, a 100 ms parse takes
            // about 350 ms in total.
            if (time2 - time < 250) { // keep a minimum running time
                try {
                    // An interrupt during this pause is ignored, and the parsed result is still
                    // returned.
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    // OK.
                }
            }
            return info;
        }

        /**
         * Adds the listener to the worker and to the parser's property change
         * support.
         * 
         * @param listener
         *            to be added.
         * 
         */
        public void addPropertyChangeListener2(PropertyChangeListener listener) {
            // The worker's own support carries the built-in SwingWorker events.
            addPropertyChangeListener(listener);
            // This support is created to notify on the event dispatch thread, so the dialog
            // receives the note and progress events there.
            psc.addPropertyChangeListener(listener);
        }
    }
}
