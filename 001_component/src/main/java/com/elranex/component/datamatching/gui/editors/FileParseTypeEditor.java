/*
 * Lets the user choose between a table parse and a series parse for a file, and hands that choice
 * to the next editor. Two radio buttons share one listener; each click calls handleTypeButton,
 * which shows the matching description in a read-only, word-wrapped text area. getSibling and
 * getParseType both read which button is selected, checking Table first. getSibling passes the
 * component, file variable, array variable and program held here to the FileParserEditor
 * factories. The constructor leaves arrayVariable and program at null and empty;
 * getInitializedEditor fills them in afterwards.
 */
package com.elranex.component.datamatching.gui.editors;

import com.elranex.common.gui.ETextArea;
import com.elranex.component.datamatching.gui.common.Editor;
import com.elranex.component.datamatching.parser.ParserType;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * Provides a GUI to select the parse type for imported data from the given
 * file.
 */
public class FileParseTypeEditor extends AbstractEditor implements Editor {

    /**
     * Class key passed to ResMgr.getMessage so each lookup resolves its message for this editor;
     * the last argument is the default text.
     */
    private static final transient Class<FileParseTypeEditor> CLASS = FileParseTypeEditor.class;
    /**
     * Help text for the Table choice, shown in the description pane while btnTableParse is
     * selected.
     */
    private static final String TABLE_DESCRIPTION = ResMgr.getMessage(CLASS, 43445, "A table parse assumes "
            + "that the data contained within the file is arranged in rows "
            + "and columns. This does not mean that the entire file is "
            + "necessarily a table, only that the pertinent data is in a "
            + "table.\n\nIf you choose to use this method of parsing you "
            + "will be required to select a single row or column. If you "
            + "select a column you will also have to specify the first and "
            + "last row. Alternatively, if you select a row you will have "
            + "to select the first and last column.");
    /**
     * Help text for the Series choice; its embedded tabs and newlines lay out a small sample file
     * inside the wrapped description pane.
     */
    private static final String TIME_DESCRIPTION = ResMgr.getMessage(CLASS, 41939, "A series parse "
            + "assumes that the data is spread out in the file in easily "
            + "identifiable and repeatable intervals. This is a common "
            + "output when there are multiple values for a given time "
            + "interval. If you choose to use this method of parsing you "
            + "will be required to identify a marker that starts a block "
            + "of data followed by the line and word offset from the marker."
            + "\n\nFor example if your data resembled the following\n\n"
            + "\t<DATA>\n\t\t0 100\n\t\t3 400 0.05\n"
            + "\t<DATA>\n\t\t0 200\n\t\t1 500 0.02\n\n"
            + "you would select \"<DATA>\" as "
            + "your marker, then select a line offset of 2 and a word offset of "
            + "3; this would select 0.05 and 0.02.");

    /**
     * Both radio buttons are added to this group in init, so selecting one clears the other.
     */
    private ButtonGroup typeButtonGroup = new ButtonGroup();
    private JRadioButton btnTableParse = new JRadioButton();
    private JRadioButton btnTimeParse = new JRadioButton();
    private ETextArea txtParseDesc = new ETextArea();
    private ETextArea txtFilePreview = new ETextArea();

    /**
     * Passed unchanged to whichever FileParserEditor getSibling creates.
     */
    private final DtComponent component;
    private final DtScalarVariable fileVar;
    /**
     * Stays null unless getInitializedEditor sets it; getSibling passes the current value on as
     * is.
     */
    private DtArrayVariable arrayVariable = null;
    private String program = "";

    /**
     * Creates a parse type editor tied to the given file variable and
     * component.
     * 
     * @param component
     *            the component to use
     * @param fileVar
     *            the file variable to parse
     * @throws SDKException
     *             if a failure occurs
     */
    public FileParseTypeEditor(final DtComponent component, final DtScalarVariable fileVar) throws SDKException {
        this.component = component;
        this.fileVar = fileVar;
        init();
    }

    /**
     * Builds a new FileParserEditor on every call, so state entered in an earlier sibling is not
     * reused.
     */
    @Override
    public Editor getSibling() throws SDKException {
        if (btnTableParse.isSelected())
            return FileParserEditor.getTableEditor(component, fileVar, arrayVariable, program);
        if (btnTimeParse.isSelected())
            return FileParserEditor.getTimeSeriesEditor(component, fileVar, arrayVariable, program);
        // Reached only when neither button is selected; init selects Table, so normal use never
        // returns null here.
        return null;
    }

    /**
     * Uses the same Table-then-Series order as getSibling, so the two methods always agree on the
     * choice.
     */
    public ParserType getParseType() {
        if (btnTableParse.isSelected())
            return ParserType.TABLE;
        if (btnTimeParse.isSelected())
            return ParserType.TIME_SERIES;
        return null;
    }

    private void handleTypeButton() {
        if (btnTableParse.isSelected()) {
            txtParseDesc.setText(TABLE_DESCRIPTION);
        } else if (btnTimeParse.isSelected()) {
            txtParseDesc.setText(TIME_DESCRIPTION);
        } else {
            txtParseDesc.setText("");
        }

        // Moves the caret to the start so the scroll pane shows the top of the new text rather
        // than wherever the previous caret was.
        txtParseDesc.setCaretPosition(0);
    }

    private void init() throws SDKException {
        btnTableParse.setText(ResMgr.getMessage(CLASS, 26312, "Table"));
        btnTimeParse.setText(ResMgr.getMessage(CLASS, 4544, "Series"));
        typeButtonGroup.add(btnTableParse);
        typeButtonGroup.add(btnTimeParse);
        btnTableParse.addActionListener(btnTypeListener);
        btnTimeParse.addActionListener(btnTypeListener);
        txtParseDesc.setEditable(false);
        txtParseDesc.setLineWrap(true);
        txtParseDesc.setWrapStyleWord(true);
        txtFilePreview.setEditable(false);
        txtFilePreview.setFont(new Font(Font.MONOSPACED, Font.PLAIN, txtFilePreview.getFont().getSize()));
        // Only the description area goes into a scroll pane, because the series text is long and
        // includes a multi-line example.
        final JScrollPane jScrollPane = new JScrollPane(txtParseDesc);

        // build panel
        mainPanel.setLayout(new GridBagLayout());
        mainPanel.add(btnTableParse, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(btnTimeParse, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Empty label fills row 2 of the left column so the two buttons stay at the top.
        mainPanel.add(new JLabel(), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The scroll pane spans all three rows and takes every weight, so it gets the extra space
        // when the dialog grows.
        mainPanel.add(jScrollPane, new GridBagConstraints(1, 0, 1, 3, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // setSelected fires no ActionEvent, so handleTypeButton is called directly to fill in the
        // description for the default choice.
        btnTableParse.setSelected(true);
        handleTypeButton();
    }

    /**
     * Static factory method to allow getting an editor when some values this
     * editor depends on are initialized
     * 
     * @param component
     *            component to operate against
     * @param fileVar
     *            file variable
     * @param arrayVariable
     *            array variable
     * @param program
     *            program for queue
     * @return the initialized editor
     * @throws SDKException
     *             on failure
     */
    public static FileParseTypeEditor getInitializedEditor(final DtComponent component, final DtScalarVariable fileVar,
            final DtArrayVariable arrayVariable, String program) throws SDKException {
        // The constructor runs init first, so the panel is fully built before the extra fields are
        // set.
        FileParseTypeEditor editor = new FileParseTypeEditor(component, fileVar);
        // Assigned after construction; this is safe because only getSibling reads these fields,
        // and it runs later.
        editor.arrayVariable = arrayVariable;
        editor.program = program;
        return editor;
    }

    /**
     * Declared after init but is an instance field initializer, so it is already set when the
     * constructor body calls init and adds it to both buttons.
     */
    private final ActionListener btnTypeListener = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
            handleTypeButton();
        }
    };

}
