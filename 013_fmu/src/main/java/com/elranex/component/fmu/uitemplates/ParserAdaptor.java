package com.elranex.component.fmu.uitemplates;

import com.elranex.component.fmu.widgets.ProgressDialog;
import com.elranex.sdk.model.DtVariable;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * This do the background work for parsing files and is useful for having
 * an interruptible file parse.
 * 
 * Child class can call {@link #setProgressNote(String)} or {@link #setProgress(int)}
 *  to show progress. 
 * 
 * The child class needs to override {@link #parseFile(File)} to parse the file,
 *  and override
 * {@link #getFileParamsAndProperties()}.
 * 
 * @param <T>  File content.
 */
public abstract class ParserAdaptor<T> {

  /**
   * Set only while execute() runs and cleared in its finally block, so setProgress() and
   * setProgressNote() work only from inside parseFile() during execute().
   */
  private  Worker<T> worker;
  private PropertyChangeListener listener;
  
  /**
   * Invoked from the new thread created by the worker. 
   */
  protected abstract T parseFile(File modelFile) throws Exception;

  protected abstract List<DtVariable> getFileParamsAndProperties();
  
  /**
   * Set the progress of parsing of File.     
   * 
   * @param progress New progress value.
   */
  protected final void setProgress(int progress) {
    worker.setParsingProgress(progress);
  }
  
  /**
   * Set the extra note about progress.
   * 
   * @param note Custom note to show in the {@link ProgressDialog}.
   */
  protected final void setProgressNote(String note) {
    worker.setProgressNote(note);
  }

  public final void setProgressDialog(ProgressDialog dialog) {
    this.listener = dialog;
  }
  
  /**
   * Invoked from outside to parse the file.
   * 
   * @param modelFile File to parse.
   * @return The parsed file content.
   * @throws InterruptedException
   * @throws ExecutionException
   */
  public final T execute(File modelFile) throws InterruptedException, ExecutionException {
    try {
      worker = new Worker<T>(this, modelFile);
      // The listener is registered on the SwingWorker itself for its own state and progress
      // events, and on psc for the "progress" and "note" events fired here.
      worker.addPropertyChangeListener2(listener);
      worker.execute();
      // Blocks the calling thread until doInBackground() ends. An exception thrown by parseFile()
      // arrives wrapped in an ExecutionException.
      return worker.get();
    }
    finally {
      worker = null;
    }
  }

  private static class Worker<V> extends SwingWorker<V, Void> {

    /** Notifies the listeners when the progress or the note was changed. */
    private final SwingPropertyChangeSupport psc = new SwingPropertyChangeSupport(this, true);

    private Integer progress = new Integer(0);
        
    private String progressNote;
    
    private final ParserAdaptor<V> parser;
    
    private final File file;
    
    public Worker(ParserAdaptor<V> worker, File model) {
      this.parser = worker;
      this.file = model;
    }

    public void setProgressNote(String note) {
      // Null or empty notes become a single space, so listeners never receive an empty note.
      // Firing the same note twice sends no second event, because equal old and new values are
      // suppressed.
      String newNote = note == null || note.equals("") ? " " : note;
      psc.firePropertyChange("note", this.progressNote, newNote);
      this.progressNote = newNote;
    }
    
    /**
     * Sets the progress value.
     * 
     * @param progress New progress value.
     */
    public void setParsingProgress(int progress) {
      // Fired before the field changes, so listeners get both the old and the new value.
      psc.firePropertyChange("progress", this.progress, new Integer(progress));
      this.progress = new Integer(progress);
    }
    
    protected V doInBackground() throws Exception {
      long ms = System.currentTimeMillis();
      
      V result = parser.parseFile(file);
      
      // Sleep a while when parsing finished quickly.
      long elapsedMS = System.currentTimeMillis() - ms;
      long VERY_LONG_DELAY = 250;
      // A parse under 250 ms sleeps a full 250 ms, not the remainder. A 100 ms parse returns after
      // about 350 ms. An interrupt during the sleep is ignored and the result is still returned.
      if (elapsedMS < VERY_LONG_DELAY) {
        try {
          Thread.sleep(VERY_LONG_DELAY);
        } catch (InterruptedException ignore) {
        }
      }
      return result;
    }
 
    public void addPropertyChangeListener2(PropertyChangeListener listener) {
      this.addPropertyChangeListener(listener);
      psc.addPropertyChangeListener(listener);
    }
  }
}
