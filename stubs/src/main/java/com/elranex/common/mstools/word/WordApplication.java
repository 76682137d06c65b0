// Stand-in for the host's word processor (a Word process driven by COM): holds the open WordDocuments; runs no macros.
package com.elranex.common.mstools.word;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.RtException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WordApplication {
    private static WordApplication shared;

    private final List<WordDocument> documents = new ArrayList<>();
    private boolean running = true;

    /** Starts the program (the stand-in has no process and no window). */
    public WordApplication(boolean newInstance) {
    }

    /** The application that components share; a new one once the last was released. */
    public static synchronized WordApplication getSharedApplication() {
        if (shared == null) {
            shared = new WordApplication(false);
        }
        return shared;
    }

    /** Lets go of the program; the shared application is started anew on its next use. */
    public static synchronized void releaseWord() {
        shared = null;
    }

    public boolean isRunning() {
        return running;
    }

    /** Shows or hides the program's window; the stand-in has none. */
    public void setVisible(Boolean visible) {
    }

    /** The program's version; none is known for the stand-in. */
    public String getVersion() {
        return null;
    }

    public synchronized int getDocumentCount() {
        return documents.size();
    }

    /** Opens a document, or a new one when the path is null. */
    public WordDocument addDocument(String path) {
        return new WordDocument(path == null ? null : new File(path), null, this);
    }

    /**
     * Runs a macro: args[0] is its name, the rest its arguments. Macros are code of the word processor
     * itself, which the stand-in does not have, so every call fails.
     */
    public Object runWord(Object[] args) throws RtException {
        throw new RtException(new IString(WordApplication.class, 0,
                "Macro {0} cannot run: no word processor is available to run document macros",
                args.length > 0 ? args[0] : ""));
    }

    /** Closes every open document without saving and ends the program. */
    public void quit() {
        List<WordDocument> open;
        synchronized (this) {
            open = new ArrayList<>(documents);
        }
        for (WordDocument d : open) {
            d.closeDocument(false);
        }
        running = false;
    }

    synchronized void opened(WordDocument document) {
        documents.add(document);
    }

    synchronized void closed(WordDocument document) {
        documents.remove(document);
    }
}
