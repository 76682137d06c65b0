package com.elranex.component.datex.dt;

import com.elranex.component.datex.sdk.DtViewer;
import com.elranex.component.datex.sdk.DtViewerListener;
import com.elranex.component.datex.sdk.RegionRange;
import com.elranex.component.datex.sdk.TextRange;
import com.elranex.plugin.datex.fileExchanger.DtFileViewer;
import com.elranex.plugin.datex.table.DtTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A statement that binds a name of the program to an exchanger, and the swipe editor that turns
 * a region swiped in the exchanger's viewer into a read of a table column or row.
 */
public class DtToolStmt {

    private static final Pattern WORD = Pattern.compile("\\S+");

    private final String name;
    private final DtExchangerExpr expr;
    private SwipeEditor swipeEditor;

    /**
     * @param name the program's name of the exchanger
     * @param table the table the statement reads into
     * @param kind the kind of statement
     * @param expr the exchanger expression
     */
    public DtToolStmt(DtProgram program, String name, DtTable table, int kind, DtExchangerExpr expr,
            Object location, Object comment) {
        this.name = name;
        this.expr = expr;
    }

    public String getName() {
        return name;
    }

    public DtExchangerExpr getExchanger() {
        return expr;
    }

    /** Binds the statement's name in the program to the statement. */
    public void step(DtProgram program) throws com.elranex.component.datex.sdk.DataExchangerException {
        program.defineVariable(name, this);
    }

    /** The declaration of the exchanger. */
    public String getSource() {
        return "Exchanger " + name + " = " + expr.getSource() + ";";
    }

    /** The editor of the region swiped in the exchanger's viewer; one per statement. */
    public SwipeEditor getSwipeEditor() {
        if (swipeEditor == null) {
            swipeEditor = new SwipeEditor(expr.getViewer());
        }
        return swipeEditor;
    }

    /**
     * Shows what the last swipe reads. A swipe within one line reads the words it touches as a
     * row; a swipe over several lines reads, from each, the word where the swipe starts.
     */
    public class SwipeEditor extends JPanel {

        private static final long serialVersionUID = 1L;
        private final JLabel label = new JLabel("Swipe the data to read in the file above.");
        private String kind;
        private int index;
        private int from;
        private int count;

        SwipeEditor(DtViewer viewer) {
            super(new BorderLayout());
            add(label, BorderLayout.CENTER);
            viewer.addViewerListener(new DtViewerListener() {
                public void showMenuRequest(Component comp, int x, int y, Object object) {
                }

                public void clickedChildRegion(Object region) {
                }

                public void clickedBackground(Object object) {
                }

                public void clickedCurrentTool(Object object) {
                }

                public void viewerTypein(DtViewer v, char key) {
                }

                public void swipedNewRegion(DtViewer v, RegionRange region) {
                    if (region instanceof TextRange && v instanceof DtFileViewer) {
                        update(((DtFileViewer) v).getText().split("\n", -1), (TextRange) region);
                    }
                }

                public void childRegionSelected() {
                }
            });
        }

        /** The size of the data swiped: one dimension, the number of values. */
        public int[] getSwipeSize() {
            return new int[] {count};
        }

        /** The statement that reads the swiped data into the array variable. */
        public String getReadStatement(String arrayName) {
            if (kind == null) {
                throw new IllegalStateException("No data has been swiped in the file");
            }
            return "Tool.read(" + name + ", \"" + kind + "\", " + index + ", " + from + ", " + count + ", "
                    + arrayName + ");";
        }

        private void update(String[] lines, TextRange r) {
            int endLine = r.endColumn == 0 && r.endLine > r.beginLine ? r.endLine - 1 : r.endLine;
            int endColumn = endLine != r.endLine ? lines[endLine].length() : r.endColumn;
            if (endLine == r.beginLine) {
                int first = 0;
                int last = 0;
                Matcher m = WORD.matcher(lines[r.beginLine]);
                for (int w = 1; m.find(); w++) {
                    if (m.end() > r.beginColumn && m.start() < endColumn) {
                        first = first == 0 ? w : first;
                        last = w;
                    }
                }
                if (first == 0) {
                    return;
                }
                kind = "row";
                index = r.beginLine + 1;
                from = first;
                count = last - first + 1;
            } else {
                int word = 0;
                Matcher m = WORD.matcher(lines[r.beginLine]);
                for (int w = 1; m.find() && word == 0; w++) {
                    if (m.end() > r.beginColumn) {
                        word = w;
                    }
                }
                if (word == 0) {
                    return;
                }
                kind = "column";
                index = word;
                from = r.beginLine + 1;
                count = endLine - r.beginLine + 1;
            }
            label.setText("Reads " + count + " values: " + (kind.equals("column")
                    ? "word " + index + " of lines " + from + " to " + (from + count - 1)
                    : "words " + from + " to " + (from + count - 1) + " of line " + index));
        }
    }
}
