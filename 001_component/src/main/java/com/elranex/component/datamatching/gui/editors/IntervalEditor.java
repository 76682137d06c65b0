/*
 * Lets the user define an X axis as an interval by entering a start value and a step value.
 * getDataSource turns these into an IntervalDataSource. Each edit to either field rebuilds a
 * preview of the X values a 12-point Y axis would get. The same rebuild sets the model's
 * step-value flag to true when the preview has values and to false when it has none. The model is
 * held both in a static field shared by all instances and in a per-instance field.
 * getInitializedEditor builds a new editor from the static one.
 */
package com.elranex.component.datamatching.gui.editors;

import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.entryfields.RealNumberTextField;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.common.Editor;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.model.source.IntervalDataSource;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class IntervalEditor extends AbstractEditor implements Editor {
    private static final transient Class<IntervalEditor> CLASS = IntervalEditor.class;

    private static final String STR_START = ResMgr.getMessage(CLASS, 72622, "Start Value");
    private static final String STR_STEP = ResMgr.getMessage(CLASS, 31984, "Step Value");
    private static final String DESCRIPTION = 
        ResMgr.getMessage(CLASS, 20324,
                "Define the start and step values for this X axis. The length will be the same as the number of data " +
                "points on the Y axis (which will be selected next).");

    /**
     * Sample length passed to getValuesOverRange for the preview and shown as {0} in the example
     * text.
     */
    private static final int SAMPLE_Y_LENGTH = 12;
    
    /**
     * This field is static and shared by every instance. Each constructor call and each setModel
     * call replaces the model that getModel returns.
     */
    private static DataMatchingModel model;

    /**
     * The model this instance writes its step flag to.
     */
    private DataMatchingModel editorModel;
    
    private final RealNumberTextField txtFieldStart = new RealNumberTextField();
    private final RealNumberTextField txtFieldStep = new RealNumberTextField();
    private final ETextArea txtExampleData = new ETextArea();

    /**
     * Any insert, removal or attribute change in either text field recomputes the preview and the
     * step-value flag.
     */
    private DocumentListener docListener = new DocumentListener() {
        public void changedUpdate(DocumentEvent e) {
            updateExample();
        }
        public void insertUpdate(DocumentEvent e) {
            updateExample();           
        }
        public void removeUpdate(DocumentEvent e) {
            updateExample();
        }
    };
    
    /**
     * Constructor.
     * 
     * @param m data matching model
     */
    public IntervalEditor(DataMatchingModel m) {
    	// The static field is overwritten here, so getModel returns the model of the most recently
    	// built instance unless setModel is called later.
    	model = m;
    	editorModel = m;
        init();
    }

    /*
     * (non-Javadoc)
     * @see com.elranex.component.datamatching.gui.common.Editor#getDataSource(com.elranex.component.datamatching.api.source.DataSourceAxis)
     */
    public DataSource getDataSource(DataSourceAxis axis) throws SDKException {
        // Reads both fields at call time, so the source reflects whatever text is present when the
        // caller asks for it.
        return new IntervalDataSource(getStart(), getStep());
    }
    
    private double getStart() {
        return txtFieldStart.getPrimitiveValue();
    }
    
    private double getStep() {
        return txtFieldStep.getPrimitiveValue();
    }

    /**
     * Builds a comma-separated list of the preview values, for example "a, b, c". When the range
     * yields no values, it shows "N/A" instead and clears the flag.
     */
    private void updateExample() {
        String values = "";
        for (BigDecimal b : IntervalDataSource.getValuesOverRange(getStart(), getStep(), SAMPLE_Y_LENGTH)) {
            if(values.length() > 0) {
                values += ", ";
            }

            // toPlainString avoids scientific notation, so a value such as 1E+3 is shown as 1000.
            values += b.toPlainString();
            // This is set once for every value produced; any non-empty preview leaves the flag
            // true.
            editorModel.getValObj().setHasStepValue(true);
        }
        
        if(values.length() == 0) {
            editorModel.getValObj().setHasStepValue(false);
            values = ResMgr.getMessage(CLASS, 2097, "N/A");
        }
        
        // In the message, {0} is the sample length and {1} is the value list or "N/A".
        txtExampleData.setText(ResMgr.getMessage(CLASS, 66047,
                "The current values and a Y axis with {0} data points would produce an the following X values.\n\n{1}",
                new Object[] {Integer.toString(SAMPLE_Y_LENGTH), values }));
    }
    
    private void init() {
        ETextArea txtDescription = new ETextArea(DESCRIPTION);
        txtDescription.setLabelMode();
        txtExampleData.setLabelMode();
        
        // Both fields share one listener, so editing either one refreshes the same preview.
        txtFieldStart.getDocument().addDocumentListener(docListener);
        txtFieldStep.getDocument().addDocumentListener(docListener);
        
        JLabel lblStart = new JLabel(STR_START, JLabel.RIGHT);
        JLabel lblStep = new JLabel(STR_STEP, JLabel.RIGHT);
        TitledBorder b1 = BorderFactory.createTitledBorder(ResMgr.getMessage(CLASS, 19833, "Interval"));
        TitledBorder b2 = BorderFactory.createTitledBorder(ResMgr.getMessage(CLASS, 70684, "Example"));

        JPanel pnlStartStep = new JPanel(new GridBagLayout());
        JPanel pnlExample = new JPanel(new BorderLayout());

        // Each row holds a label, a field with weight 0.25, and an empty filler label with weight
        // 0.75, which keeps the fields narrow.
        pnlStartStep.add(lblStart, 
                new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 5, 10), 0, 0));
        pnlStartStep.add(txtFieldStart, 
                new GridBagConstraints(1, 0, 1, 1, 0.25, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        pnlStartStep.add(new JLabel(), 
                new GridBagConstraints(2, 0, 1, 1, 0.75, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        pnlStartStep.add(lblStep, 
                new GridBagConstraints(0, 1, 1, 1, 0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
        pnlStartStep.add(txtFieldStep, 
                new GridBagConstraints(1, 1, 1, 1, 0.25, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        pnlStartStep.add(new JLabel(), 
                new GridBagConstraints(2, 1, 1, 1, 0.75, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        
        pnlExample.add(txtExampleData, BorderLayout.CENTER);
        
        pnlStartStep.setBorder(b1);
        pnlExample.setBorder(b2);
        
        mainPanel.setLayout(new GridBagLayout());
        mainPanel.add(txtDescription, 
                new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
        mainPanel.add(pnlStartStep, 
                new GridBagConstraints(0, 1, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(pnlExample, 
                new GridBagConstraints(0, 2, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // An empty panel with full weight fills the extra space and pushes the other sections to
        // the top.
        mainPanel.add(new JPanel(), 
                new GridBagConstraints(0, 3, 1, 1, 1, 1,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Runs once at build time, before the fields hold any user input, so the preview and the
        // flag start from the empty fields.
        updateExample();
    }
    
    /**
     * Initializes an instance with previously defined values.
     * 
     * @param start initially displayed start value
     * @param step initially displayed step value
     * @return initialized instance
     */
    public static IntervalEditor getInitializedEditor(double start, double step) {
        // Uses the shared static model, which is null if no instance has been built and setModel
        // has not been called.
        IntervalEditor ie = new IntervalEditor(getModel());
        ie.txtFieldStart.setValue(start);
        ie.txtFieldStep.setValue(step);
        
        return ie;
    }

	public static DataMatchingModel getModel() {
		return model;
	}

	/**
	 * Updates both the instance's model and the shared one.
	 */
	public void setModel(DataMatchingModel model) {
		// This also writes the static field returned by getModel.
		IntervalEditor.model = model;
		this.editorModel = model;
	}
}
