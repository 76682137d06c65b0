package com.elranex.component.fmu.widgets;

import com.elranex.component.fmu.uitemplates.EditorAdaptor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

/**
 * An EditorAdaptor that delegates its editing work to one or more sub-tabs
 * that correspond to types of Parameters.
 */
public class ParametersTab extends EditorAdaptor {

    private static final transient Class<ParametersTab> CLASS = ParametersTab.class;

    /** The tabbed pane to hold the tabs */
    private JPanel tabbedPane;

    /** Reference to the tabs. There must be at least one. */
    private final EditorAdaptor[] subtabs;

    /**
     * @param nestedTabs there must be at least one tab provided.
     */
    public ParametersTab(final EditorAdaptor[] nestedTabs) {

        // A null or empty array is rejected. The array is kept as passed, so later changes to it
        // by the caller show up here.
        if ((nestedTabs == null) || (nestedTabs.length < 1)) {
            throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "You must provide at " +
                    "least one ParameterEditorAdaptor for display in " +
                    "Parameters tab."));
        }
        this.subtabs = nestedTabs;
    }

    /**
     * Layout the GUI. Called from init after the sub-tabs are initialized.
     */
    private void layoutGUI() {
        final GroupLayout panelLayout = new GroupLayout(this);
        this.setLayout(panelLayout);
        // A single sub-tab is laid out directly with no wrapping panel, and tabbedPane stays null.
        if (this.subtabs.length == 1) {
            panelLayout.setHorizontalGroup(panelLayout.createSequentialGroup().addComponent(this.subtabs[0]));
            panelLayout.setVerticalGroup(panelLayout.createSequentialGroup().addComponent(this.subtabs[0]));

        } else {

            this.tabbedPane = new JPanel();
            for ( int ii = 0; ii < this.subtabs.length; ii++ ) {
                final EditorAdaptor subtab = this.subtabs[ii];
            }

            panelLayout.setHorizontalGroup(panelLayout.createSequentialGroup().addComponent(this.tabbedPane));
            panelLayout.setVerticalGroup(panelLayout.createSequentialGroup().addComponent(this.tabbedPane));
        }
    }

    /**
     * @param force passed on to each sub-tab
     */
    public void apply(final boolean force) throws SDKException {
        // Sub-tabs are applied in array order; an exception from one stops the remaining ones.
        for (final EditorAdaptor ed : this.subtabs) {
            ed.apply(force);
        }
    }

    /** Cancel editing work being done by this panel. */
    public void cancel() throws SDKException {
        for (final EditorAdaptor ed : this.subtabs) {
            ed.cancel();
        }
    }

    /**
     * Close the panel.
     *
     * @throws com.elranex.sdk.exception.SDKException
     */
    public void close() throws SDKException {
        for (final EditorAdaptor ed : this.subtabs) {
            ed.close();
        }
    }

    /**
     * Initialize the panel with a component.
     *
     * @param compObject DtComponent which is the source of the parametric object to be controlled.
     *
     * @throws com.elranex.sdk.exception.SDKException
     */
    public void init(final DtComponent compObject) throws SDKException {
        // The base init runs first, then each sub-tab, and layout comes last so it works with
        // initialized sub-tabs.
        super.init(compObject);
        for (final EditorAdaptor ea : this.subtabs) {
            ea.init(compObject);
        }
        layoutGUI();
    }

    /**
     * Load parameters from component into the panel.
     *
     * @param compObject source of parametric data for the component
     *
     * @throws com.elranex.sdk.exception.SDKException
     */
    public void open(final DtComponent compObject) throws SDKException {
        super.open(compObject);
        for (final EditorAdaptor ea : this.subtabs) {
            ea.open(compObject);
        }
    }


    /**
     * Update the panel.
     */
    public void update() {
        // While tabbedPane is null (a single sub-tab, or before init has run), only the first
        // sub-tab is updated.
        if (this.tabbedPane != null) {
            for (final EditorAdaptor ea : this.subtabs) {
                ea.update();
            }
        } else {
            this.subtabs[0].update();
        }
    }

    /**
     * @return {@link #ID} the unique ID of this class of panel.
     */
    public String getUniqueID() {
        // The same constant ID for every instance of this class.
        return ID;
    }

    /**
     * Unique ID for this class of panel
     */
    private static final String ID = "~!@#$*_Parameters_Tab_~!@#$*_";
}
