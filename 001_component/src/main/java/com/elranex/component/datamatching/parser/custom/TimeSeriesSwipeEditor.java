/*
 * Builds a Swing panel that records a marker text and a line-and-word offset from that marker,
 * taken from text swiped in a file viewer. A swipe passes to update(), which copies the swiped
 * text in as the marker and remembers its line, or measures the selection's line distance from the
 * remembered marker line and its word position on that line. Typing in any of the three fields
 * goes through one shared document listener into manualUpdate(), and ignoreManualUpdate keeps
 * update()'s own field writes from going that way. The two toggle buttons each freeze one half of
 * this state against new swipes.
 */
package com.elranex.component.datamatching.parser.custom;

import com.elranex.common.gui.entryfields.IntegerTextField;
import com.elranex.component.datex.sdk.DtViewer;
import com.elranex.component.datex.sdk.TextRange;
import com.elranex.plugin.datex.fileExchanger.DtFileViewer;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TimeSeriesSwipeEditor
{
    /**
     * Owner class passed to ResMgr for every label and tooltip lookup in init().
     */
    private static final transient Class<TimeSeriesSwipeEditor> CLASS = TimeSeriesSwipeEditor.class;
    
    
    private JPanel        mainPanel            = new JPanel();
    
    private JTextField    txtMarkerText        = new JTextField();
    private IntegerTextField txtLineOffset        = new IntegerTextField();
    private IntegerTextField txtWordOffset        = new IntegerTextField();
    private JToggleButton btnLockMarkerText    = new JToggleButton();
    private JToggleButton btnLockOffsets  = new JToggleButton();
    
    // State
    private String        marker               = null;
    /**
     * Zero-based line of the marker, or -1 while no marker line is known; offsets are only
     * computed from a swipe while it is 0 or more.
     */
    private int           markerLine           = -1;
    private int           lineOffset           = -1;
    private int           wordOffset           = -1;
    
    /**
     * Set only during update(), because setText on the fields fires document events synchronously,
     * and those would otherwise reach manualUpdate().
     */
    private boolean       ignoreManualUpdate   = false;
    
    public TimeSeriesSwipeEditor()
    {
        init();
    }
    
    public JPanel getEditor()
    {
        return mainPanel;
    }
    
    public String getMarker()
    {
        return marker;
    }
    
    public int getLineOffset()
    {
        return lineOffset;
    }
    
    public int getWordOffset()
    {
        return wordOffset;
    }
    
    public void update(DtViewer viewer, TextRange selection)
    {
        try
        {
            // The finally block clears the flag even if the cast or array indexing below throws,
            // so later typing is still picked up.
            ignoreManualUpdate = true;
            
            // When the marker is locked, swipes leave both marker and markerLine untouched, so
            // later swipes measure against the locked marker.
            if (!btnLockMarkerText.isSelected())
            {
                String text = viewer.getSwipedText();
                if (text != null && text.length() > 0)
                {
                    txtMarkerText.setText(text);
                    marker = text;
                    
                    if (selection != null)
                    {
                        markerLine = selection.beginLine;
                    }
                }
            }
            
            if (!btnLockOffsets.isSelected())
            {
                if (selection != null && markerLine >= 0 && selection.beginLine >= markerLine)
                {
                    lineOffset = selection.beginLine - markerLine;
                    
                    String selectedValueText = viewer.getSwipedText();
                    
                    // The viewer must be a DtFileViewer here, or the cast throws
                    // ClassCastException.
                    DtFileViewer fileViewer = (DtFileViewer)viewer;
                    String fileText = fileViewer.getText();
                    
                    String[] lines = fileText.split("\n");
                    
                    // beginLine is used as a zero-based index into the text split on newlines.
                    String selectedLine = lines[selection.beginLine];
                    
                    // Words are split on single spaces or tabs, so runs of whitespace produce
                    // empty words that still count. For "a b\tc", swiping "c" gives wordOffset 3,
                    // which is 1-based. If no word equals the swiped text, wordOffset keeps its
                    // earlier value, which starts at -1.
                    String[] words = selectedLine.split("[ \t]");
                    
                    for (int i=0; i<words.length; i++)
                    {
                        if (words[i].equals(selectedValueText))
                        {
                            wordOffset = i + 1;
                            break;
                        }
                    }
                    
                    txtLineOffset.setText(Integer.toString(lineOffset));
                    txtWordOffset.setText(Integer.toString(wordOffset));
                }
            }
        }
        finally
        {
            ignoreManualUpdate = false;
        }
    }
    
    /**
     * Typing a marker that differs from the current one sets markerLine to -1. Swipes then compute
     * no offsets until a marker is swiped again. Empty marker text leaves marker as it is, and
     * offset fields whose getValue() returns null leave the matching offset unchanged.
     */
    private void manualUpdate()
    {
        if (!ignoreManualUpdate)
        {
            String text = txtMarkerText.getText();
            if (text != null && text.length() > 0)
            {
                if (!text.equals(marker))
                    markerLine = -1;
                marker = text;
            }
            
            Long offset = txtLineOffset.getValue();
            Long word = txtWordOffset.getValue();
            if (offset != null)
                lineOffset = offset.intValue();
            if (word != null)
                wordOffset = word.intValue();
        }
    }
    
    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * init() registers it.
     */
    private DocumentListener docListener = new DocumentListener()
    {
        @Override
        public void changedUpdate(DocumentEvent e)
        {
            manualUpdate();
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            manualUpdate();
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            manualUpdate();
        }
    };

    private void init()
    {
        btnLockMarkerText.setText(ResMgr.getMessage(CLASS, 4983, "Lock")); //$NON-NLS-1$
        btnLockOffsets.setText(ResMgr.getMessage(CLASS, 4983, "Lock")); //$NON-NLS-1$
        
        btnLockMarkerText.setToolTipText(ResMgr.getMessage(CLASS, 82937, "Use the current text as the marker")); //$NON-NLS-1$
        btnLockOffsets.setToolTipText(ResMgr.getMessage(CLASS, 33948, "Use the current location as the offset from the marker")); //$NON-NLS-1$
        
        JLabel lblMarkerText = new JLabel(ResMgr.getMessage(CLASS, 24325, "Marker"), SwingConstants.RIGHT); //$NON-NLS-1$
        JLabel lblLine = new JLabel(ResMgr.getMessage(CLASS, 42609, "Line"), SwingConstants.RIGHT); //$NON-NLS-1$
        JLabel lblWord = new JLabel(ResMgr.getMessage(CLASS, 24117, "Word"), SwingConstants.RIGHT); //$NON-NLS-1$
        
        lblMarkerText.setToolTipText(ResMgr.getMessage(CLASS, 93040, "A string of text in file that starts a block of data.")); //$NON-NLS-1$
        lblLine.setToolTipText(ResMgr.getMessage(CLASS, 25534, "The line after the marker that contains the value. NOTE: The line that contains the marker is line 1.")); //$NON-NLS-1$
        lblWord.setToolTipText(ResMgr.getMessage(CLASS, 97459, "The word on the line to read for the value.")); //$NON-NLS-1$
        
        // All three fields share one listener, so any edit re-reads all three fields at once.
        txtMarkerText.getDocument().addDocumentListener(docListener);
        txtLineOffset.getDocument().addDocumentListener(docListener);
        txtWordOffset.getDocument().addDocumentListener(docListener);
        
        // Five-column grid. Row 0 holds the marker label, the marker field spanning columns 1 to
        // 3, and its lock. Row 1 holds the line and word fields with their labels, and the offsets
        // lock in column 4.
        mainPanel.setLayout(new GridBagLayout());

        int row = 0;

        mainPanel.add(
                lblMarkerText,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 0), 0, 0));
        // A weightx of 1.0 lets the text fields take the extra width, while the labels and buttons
        // keep their preferred size.
        mainPanel.add(
                txtMarkerText,
                new GridBagConstraints(1, row, 3, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 0), 0, 0));
        mainPanel.add(
                btnLockMarkerText,
                new GridBagConstraints(4, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(5, 5, 0, 0), 0, 0));

        row++;
        
        mainPanel.add(
                lblLine,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 0), 0, 0));
        mainPanel.add(
                txtLineOffset,
                new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 0), 0, 0));
        mainPanel.add(
                lblWord,
                new GridBagConstraints(2, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 0), 0, 0));
        mainPanel.add(
                txtWordOffset,
                new GridBagConstraints(3, row, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 0), 0, 0));
        mainPanel.add(
                btnLockOffsets,
                new GridBagConstraints(4, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 0), 0, 0));
    }
}
