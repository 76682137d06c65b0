package com.elranex.component.datex.dt;

import com.elranex.component.datex.sdk.DtViewer;
import com.elranex.component.datex.sdk.DtViewerListener;
import com.elranex.component.datex.sdk.TextRange;
import com.elranex.plugin.datex.fileExchanger.DtFileExchanger;
import com.elranex.plugin.datex.fileExchanger.DtFileViewer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;

/**
 * The expression that opens a file exchanger on a File variable of the program, and the viewer
 * in which its file is swiped.
 */
public class DtExchangerExpr {

    private final DtFileExchanger exchanger;
    private final List<String> variables;
    private Viewer viewer;

    /**
     * @param variables the program's name of the File variable first
     */
    public DtExchangerExpr(DtProgram program, DtFileExchanger exchanger, List<String> variables) {
        this.exchanger = exchanger;
        this.variables = variables;
    }

    public DtFileExchanger getFileExchanger() {
        return exchanger;
    }

    /** The source of the expression. */
    public String getSource() {
        return "new Exchanger(C_, " + variables.get(0) + ")";
    }

    /** The viewer of the file; one per expression. */
    public DtViewer getViewer() {
        if (viewer == null) {
            viewer = new Viewer();
        }
        return viewer;
    }

    /**
     * The file viewer: releasing the mouse over a selection swipes it.
     */
    private static class Viewer extends DtFileViewer implements DtViewer {

        private static final long serialVersionUID = 1L;
        private final List<DtViewerListener> listeners = new ArrayList<DtViewerListener>();
        private String swiped;

        Viewer() {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    swipe(getSelectionStart(), getSelectionEnd());
                }
            });
        }

        @Override
        public void addViewerListener(DtViewerListener listener) {
            listeners.add(listener);
        }

        @Override
        public String getSwipedText() {
            return swiped;
        }

        /** Swipes the text between two offsets and tells the listeners. */
        void swipe(int start, int end) {
            if (end <= start) {
                return;
            }
            try {
                swiped = getText(start, end - start);
                int bl = getLineOfOffset(start);
                int el = getLineOfOffset(end);
                TextRange range = new TextRange(bl, start - getLineStartOffset(bl), el, end - getLineStartOffset(el));
                for (DtViewerListener l : new ArrayList<DtViewerListener>(listeners)) {
                    l.swipedNewRegion(this, range);
                }
            } catch (BadLocationException e) {
                swiped = null;
            }
        }
    }
}
