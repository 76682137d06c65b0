// Stand-in for the host's data import wizard page that shows a data file and lets the user set its delimiter, row of column names, first data row and bad-row handling.
package com.elranex.sdk.gui;

import com.elranex.sdk.vars.DataFileAnalysis;
import com.elranex.sdk.vars.DataImporterUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

public class AnalyzeDataFile extends AbstractWizardPage {
    private static final String[] DELIMITER_NAMES = {"Tab", "Comma", "Semicolon", "Space"};
    private static final char[] DELIMITERS = {'\t', ',', ';', ' '};

    private final DataFileAnalysis dfa;
    private final JComboBox<String> delimiter = new JComboBox<>(DELIMITER_NAMES);
    /** 1-based line numbers; 0 for no row of names. */
    private final JSpinner headerRow;
    private final JSpinner firstRow;
    private final JCheckBox skipBadRows = new JCheckBox("Skip bad rows");
    private final DefaultTableModel preview = new DefaultTableModel() {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public AnalyzeDataFile(DataFileAnalysis dfa) {
        super("Analyze Data File");
        this.dfa = dfa;
        int n = Math.max(1, dfa.getLines().size());
        headerRow = new JSpinner(new SpinnerNumberModel(dfa.getHeaderRow() + 1, 0, n, 1));
        firstRow = new JSpinner(new SpinnerNumberModel(Math.min(dfa.getFirstRow() + 1, n), 1, n, 1));
        delimiter.setEditable(true);
        int d = new String(DELIMITERS).indexOf(dfa.getDelimiter());
        delimiter.setSelectedItem(d >= 0 ? DELIMITER_NAMES[d] : String.valueOf(dfa.getDelimiter()));
        skipBadRows.setSelected(dfa.getSkipBadRows());
        JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fields.add(new JLabel("Delimiter:"));
        fields.add(delimiter);
        fields.add(new JLabel("Row of names (0: none):"));
        fields.add(headerRow);
        fields.add(new JLabel("First data row:"));
        fields.add(firstRow);
        fields.add(skipBadRows);
        setLayout(new BorderLayout());
        add(fields, BorderLayout.NORTH);
        add(new JScrollPane(new JTable(preview)), BorderLayout.CENTER);
        delimiter.addActionListener(e -> commit());
        headerRow.addChangeListener(e -> commit());
        firstRow.addChangeListener(e -> commit());
        skipBadRows.addActionListener(e -> commit());
        showPreview();
    }

    @Override
    public String getDescription() {
        return "Choose how " + dfa.getDataFile().getName() + " is read.";
    }

    @Override
    public boolean goingToNext() {
        commit();
        return dfa.getColumnCount() > 0;
    }

    /** Puts the choices into the analysis and shows the file as they read it. */
    private void commit() {
        String text = String.valueOf(delimiter.getEditor().getItem());
        int d = java.util.Arrays.asList(DELIMITER_NAMES).indexOf(text);
        if (d >= 0 || !text.isEmpty()) {
            dfa.setDelimiter(d >= 0 ? DELIMITERS[d] : text.charAt(0));
        }
        dfa.setHeaderRow((Integer) headerRow.getValue() - 1);
        dfa.setFirstRow((Integer) firstRow.getValue() - 1);
        dfa.setSkipBadRows(skipBadRows.isSelected());
        showPreview();
    }

    /** Each line: its number, what it is (names, data, skipped) and its values. */
    private void showPreview() {
        List<String> lines = dfa.getLines();
        String[] names = dfa.getColumnNames();
        String[] head = new String[names.length + 2];
        head[0] = "Line";
        head[1] = "Read as";
        System.arraycopy(names, 0, head, 2, names.length);
        preview.setRowCount(0);
        preview.setColumnIdentifiers(head);
        for (int i = 0; i < lines.size(); i++) {
            String[] v = DataImporterUtils.split(lines.get(i), dfa.getDelimiter());
            Object[] row = new Object[head.length];
            row[0] = i + 1;
            row[1] = i == dfa.getHeaderRow() ? "names" : i >= dfa.getFirstRow() ? "data" : "skipped";
            for (int j = 0; v != null && j < v.length && j + 2 < row.length; j++) {
                row[j + 2] = v[j];
            }
            preview.addRow(row);
        }
    }
}
