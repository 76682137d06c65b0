/*
 * Desktop editor for a reference component: a header with a message area and two buttons sits
 * above a details panel that shows the chosen model's location and interface. open reads the
 * component, checks that a library model still loads, and adds or removes a "missing published
 * model" marker property and icon before showing the configuration. Choosing a model or pressing
 * sync changes only the details panel and the isModified and propagateSync flags. apply then
 * writes the panel's configuration to the component and, after a sync, walks the model tree to
 * update other references with the same location.
 */
package com.elranex.component.reference;

import com.elranex.common.gui.Utility;
import com.elranex.common.gui.helpers.ComponentIcon;
import com.elranex.common.i18n.IString;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.library.exception.AccessControlException;
import com.elranex.library.exception.LibraryObjectNotFoundException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.library.LibraryRecord;
import com.elranex.sdk.library.SysLibrary;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.ModelInterface;
import com.elranex.sdk.model.ReferenceLocation;
import com.elranex.sdk.model.exceptions.DtAccessControlException;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ScalarVariable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class RefEditorUI extends AbstractDesktopEditor {
    private JButton chooseModelButton;
    private JButton syncModelButton;
    private JTextArea msgArea;
    private JPanel headerPanel;
    /**
     * Holds the configuration that is shown and later read back by apply and the sync handler; an
     * unapplied choice lives only here.
     */
    private RefDetailsPanel refDetailsPanel;
    /**
     * Empty label with all the vertical weight in the middle row; it is visible only when no
     * configuration is displayed, which keeps the header at the top.
     */
    private JLabel pushUp;

    /**
     * Set by a model choice or by sync, cleared by open and cancel; apply uses it to decide
     * between pushing the full model interface or only the location.
     */
    private boolean isModified = false;
    /**
     * Set only by the sync button and reset by any confirmed model choice, so apply propagates to
     * matching references only when the last action was a sync.
     */
    private boolean propagateSync = false;

    private static final transient Class<RefEditorUI> CLASS = RefEditorUI.class;

    /**
     * Construct the UI.
     */
    public RefEditorUI() {
        super();
        setLayout(new GridBagLayout());

        headerPanel = new JPanel();
        headerPanel.setLayout(new GridBagLayout());
        add(headerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        msgArea = new JTextArea();
        msgArea.setWrapStyleWord(true);
        msgArea.setLineWrap(true);
        msgArea.setOpaque(false);
        msgArea.setEditable(false);
        msgArea.setRows(5);
        msgArea.setColumns(50);

        chooseModelButton = new JButton();
        chooseModelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                do_chooseModelButton_actionPerformed(e);
            }
        });
        chooseModelButton.setText(ResMgr.getMessage(CLASS, 3727, "Choose Model..."));

        syncModelButton = new JButton();
        syncModelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                do_syncModelButton_actionPerformed(e);
            }
        });
        syncModelButton.setText(ResMgr.getMessage(CLASS, 37739, "Sync To Model"));

        headerPanel.add(msgArea, new GridBagConstraints(0, 0, 1, 2, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        headerPanel.add(chooseModelButton,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        headerPanel.add(syncModelButton,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));

        pushUp = new JLabel();
        add(pushUp, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        refDetailsPanel = new RefDetailsPanel();
        // isExternalClientMode returns false on any exception, including the one raised if the
        // component is not set at this point.
        refDetailsPanel.setShowAdvancedButton(!isExternalClientMode());
        add(refDetailsPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0,
                0));

        setPreferredSize(new Dimension(500, 400));
    }

    /**
     * {@inheritDoc}
     */
    public void initEditor(DtComponent newComponent, ProgressRange rangeInfo) throws SDKException {
        super.initEditor(newComponent, rangeInfo);
    }

    /**
     * Both flags are reset first so nothing from an earlier session reaches apply; any exception
     * inside is rewrapped as an SDKException.
     */
    public void open() throws SDKException {
        isModified = false;
        propagateSync = false;

        try {

            // With no component there is nothing to show, so both panels are hidden.
            if (component == null) {
                headerPanel.setVisible(false);
                refDetailsPanel.setVisible(false);
                return;
            }

            ReferenceLocation refLoc = component.getReferenceLocation();
            // Unconfigured reference: only the header with the choose button is shown, with
            // wording that depends on external client mode.
            if (refLoc == null) {
                headerPanel.setVisible(true);
                syncModelButton.setVisible(false);
                refDetailsPanel.setVisible(false);
                pushUp.setVisible(true);
                if (!isExternalClientMode()) {
                    msgArea
                            .setText(
                                    ResMgr
                                            .getMessage(
                                                    CLASS,
                                                    99499,
                                                    "This reference is not currently configured."
                                                            + "  Use the button on the right to select a model to be referenced.\n\nThe exposed parameters of the selected model"
                                                            + " will become the inputs and outputs of this reference component.  At runtime, the selected model will be"
                                                            + " executed to evaluate the inputs of the component and to determine its outputs."));
                } else {
                    msgArea
                            .setText(
                                    ResMgr
                                            .getMessage(
                                                    CLASS,
                                                    99500,
                                                    "Use the button on the right to select a model.\n\nThe exposed parameters of the selected model will become the"
                                                            + " inputs and outputs of this component.  At runtime, the selected model will be executed to evaluate the inputs"
                                                            + " of the component and to determine its outputs."));
                }
                return;
            }

            final boolean isModelRefInError;
            boolean hasMissingModelMarking = false;

            // Only type 1 is checked against the library; any other type is treated as not in
            // error.
            if (refLoc.getType() == 1) {

                hasMissingModelMarking = hasMissingModelMarking(component);

                // Validate that the model actually exists. If this fails the reference component cannot be used.
                LibraryRecord libRecord = refLoc.getModelDetails();

                String msg = null;
                try {
                    // The fetch is called only for its exceptions and its result is discarded.
                    // Not-found and access-denied failures set msg, which drives the marking;
                    // other exceptions leave through the outer catch.
                    SysLibrary.getLibrary().fetch(libRecord.getFolderPathAndObjectName(), libRecord.getVersion(), false);
                } catch (LibraryObjectNotFoundException err) {
                    msg = ResMgr.getMessage(CLASS, 48925, "The model was not found in the library.");
                } catch (AccessControlException err) {
                    msg = ResMgr.getMessage(CLASS, 36155, "The user does not have permission to load the model.");
                }

                // If fetch call failed check for the marking.
                if (null != msg) {

                    isModelRefInError = true;

                    // The location is re-set with a null interface, the marker is attached and a
                    // warning is shown only when no marker exists yet, so later opens stay silent.
                    if (!hasMissingModelMarking) {

                        component.setReferenceLocation(refLoc, null);

                        // Set marking to note model was missing.
                        applyMissingModelMarking(component, msg);
                        hasMissingModelMarking = true;

                        JOptionPane.showMessageDialog(this, msg, ResMgr.getMessage(CLASS, 64165, "Reference Editor"), JOptionPane.WARNING_MESSAGE);
                    }

                } else {
                    isModelRefInError = false;

                    // If model reference is no longer missing then its marking needs to be removed.
                    if (hasMissingModelMarking) {

                        // The marker is removed only when the model now loads and would not create
                        // a library reference cycle; otherwise it stays and the sync button stays
                        // hidden.
                        if (!DtUtils.isRefCompInLibraryRefCycle(component, refLoc)) {
                            removeMissingModelMarking(component);
                            hasMissingModelMarking = false;
                            msg = ResMgr.getMessage(CLASS, 21650, "There is now a model named \"{0}\" in the Library.", refLoc.getModelDetails().getFolderPathAndObjectName());
                            JOptionPane.showMessageDialog(this, msg, ResMgr.getMessage(CLASS, 64165, "Reference Editor"), JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                }

            } else
                isModelRefInError = false;

            // The details panel gets the model manager before updateWithReference hands it the
            // configuration.
            refDetailsPanel.setModelManager(component.getModelManager());

            // Get the parameters on the current component.

            ModelInterface intf = DtModelManager.createModelInterface("", component.getParameterVarCollection());
            // The interface is built from the component's own current parameters, not from the
            // referenced model, so the panel shows what is applied now.
            ReferenceConfig refConfig = new ReferenceConfig(refLoc, intf);
            updateWithReference(refConfig);

            // Sync is offered only for a reference that loaded without error and carries no
            // marker.
            syncModelButton.setVisible(!isModelRefInError && !hasMissingModelMarking);
            pushUp.setVisible(false);

        } catch (Exception err) {
            throw new SDKException(err, new IString(CLASS, 67394, "Failed to initialize reference editor UI."));
        }
    }

    /**
     * Shows both panels and the configured-reference wording, then passes the configuration to the
     * details panel; a null configuration brings the filler label back.
     */
    private void updateWithReference(ReferenceConfig refConfig) {

        headerPanel.setVisible(true);
        refDetailsPanel.setVisible(true);

        if (!isExternalClientMode()) {
            msgArea
                    .setText(ResMgr
                            .getMessage(CLASS, 55052,
                                    "This reference is currently configured to use the model described below.  To select a different model, use the button at the right."));
        } else {
            msgArea
                    .setText(ResMgr
                            .getMessage(
                                    CLASS,
                                    99498,
                                    "The selected model is presented below.  To select a different model, use the button at the right."));
        }

        refDetailsPanel.setReferenceConfig(refConfig);
        pushUp.setVisible(refConfig == null);
    }

    /**
     * The configuration comes from the details panel, not the component, so whatever the last
     * choose or sync put there is applied.
     */
    public void apply() throws SDKException {

        ReferenceConfig refConfig = refDetailsPanel.getReferenceConfig();

        // Modified path: clear any marker, set the location together with the chosen model
        // interface, then give the component its default reference name.
        if (isModified) {

            if (hasMissingModelMarking(component)) {
                removeMissingModelMarking(component);
            }

            try {
                component.setReferenceLocation(refConfig.getLocation(), refConfig.getModelInterface());
                DtUtils.setDefaultReferenceComponentName(component);
            } catch (Throwable err) {

                // Probably unnecessary, but to make sure parameterList
                // and refComponent are consistent or nulled-out,
                // we try to set the reference to null. If that fails
                // then we really are stuck and there's not much
                // else we can do.
                try {
                    // On failure the reference is reset to null so the location and parameters are
                    // not left half set; a failure of the reset is ignored and the first error is
                    // thrown.
                    component.setReferenceLocation(null, null);
                } catch (Throwable err2) {
                    // NOP
                }

                throw new SDKException(err, new IString(CLASS, 6662, "Failed to apply new reference to the model."));
            }

            // Only after a sync: every other matching reference is updated, starting from the
            // model's root component.
            if (propagateSync) {
                try {

                    // For a library model reference, load the reference root first.

                    if (refConfig.getLocation().getType() == 1) {
                        // For type 1 the reference root is loaded first; access denial here is
                        // ignored so propagation still runs.
                        try {
                            component.getReferenceRoot();
                        } catch (DtAccessControlException err) {

                            // Access denial is ignored.

                        }
                    }

                    syncMatchingReferences(component.getModelManager().getRootComponent(), refConfig);

                } catch (DtModelException err) {
                    throw new SDKException(err, new IString(CLASS, 10519, "Failed to synchronize all matching references."));
                }
            }
        } else {

            // Unmodified path: the location is set again with a null interface and no marker
            // change.
            try {
                component.setReferenceLocation(refConfig.getLocation(), null);
            } catch (Throwable err) {
                throw new SDKException(err, new IString(CLASS, 6662, "Failed to apply new reference to the model."));
            }

        }
    }

    /**
     * Shows the selection dialog preset to the current location; unless it was cancelled, the
     * choice is shown in the panel. The component itself is not changed until apply, and the
     * dialog is disposed on every path.
     */
    protected void do_chooseModelButton_actionPerformed(ActionEvent e) {
        RefSelectModelDialog modelSelector = null;
        try {
            modelSelector = (RefSelectModelDialog) Utility.createDialog(RefSelectModelDialog.class, this, new Object[] { null, super.component });

            modelSelector.setExternalClientMode(isExternalClientMode());

            modelSelector.setSize(650, 500);
            Utility.centerWindow(this, modelSelector);

            // Set the currently selected reference model, if any...

            ReferenceLocation refLoc = component.getReferenceLocation();
            modelSelector.setSelectedReferenceLocation(refLoc);

            modelSelector.setVisible(true);
            if (!modelSelector.wasCancelled()) {

                ReferenceConfig refConfig = modelSelector.getSelectedReferenceConfig();

                // A choice that would form a library reference cycle is refused with a warning,
                // leaving the panel and flags unchanged.
                if (DtUtils.isRefCompInLibraryRefCycle(super.component, refConfig.getLocation())) {

                    String msg = ResMgr.getMessage(CLASS, 83438, "Loading the chosen model would create a published-model reference cycle!");
                    JOptionPane.showMessageDialog(this, msg, ResMgr.getMessage(CLASS, 64165, "Reference Editor"), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                updateWithReference(refConfig);

                // Set to modified when no missing marking
                // or if the user chooses a different model reference...

                boolean hasMissingModelMarking = hasMissingModelMarking(super.component);
                // Without a marker, any confirmed choice counts as a change. With a marker,
                // choosing the same location again leaves isModified false, so apply takes the
                // location-only path and keeps the marker. Example: a marked type 1 reference to
                // path P and version V, re-picked as P and V, is unchanged.
                if (!hasMissingModelMarking) {
                    isModified = true;
                } else {
                    isModified = !refLocsMatch(refLoc, refConfig.getLocation());
                }

                // A newly chosen reference is not propagated to matching references.

                propagateSync = false;
            }

        } catch (Exception err) {
            // Any error, including one while building the dialog, is shown in an error dialog
            // rather than thrown.
            ExceptionHandler.showError(this, err, new IString(CLASS, 42828, "Error accessing model."), null);
        } finally {
            if (modelSelector != null) {
                modelSelector.dispose();
            }
        }
    }

    /**
     * Passes the current location back to the details panel and sets both flags, so the next apply
     * reapplies the panel's configuration and then updates matching references.
     */
    protected void do_syncModelButton_actionPerformed(ActionEvent e) {
        ReferenceConfig refConfig = refDetailsPanel.getReferenceConfig();
        ReferenceLocation refLoc = refConfig.getLocation();

        refDetailsPanel.setReferenceLocation(refLoc);

        isModified = true;
        propagateSync = true;
    }

    /**
     * Only the flag is cleared; the details panel keeps the last choice until the next open.
     */
    public void cancel() throws SDKException {
        isModified = false;
    }

    // Compares two reference locations by type and model identity.
    private boolean refLocsMatch(ReferenceLocation loc1, ReferenceLocation loc2) {
        // The same object, or two nulls, match; a single null does not. Different type codes never
        // match. For type 2 the model IDs decide; other types compare path and name, then version,
        // and type 3 also compares partner ID. Example: two type 1 locations with the same path
        // but different versions give false.
        boolean decided = false;
        boolean match = false;

        if (loc1 == loc2) {
            decided = true;
            match = true;
        } else if (loc1 == null || loc2 == null) {
            decided = true;
        }

        if (!decided) {
            int loc1Type = loc1.getType();
            int loc2Type = loc2.getType();
            if (loc1Type == loc2Type) {
                LibraryRecord loc1Rec = loc1.getModelDetails();
                LibraryRecord loc2Rec = loc2.getModelDetails();

                if (loc1Type == 2) {
                    decided = true;
                    match = loc1Rec.getID().equals(loc2Rec.getID());
                }
                if (!decided) {
                    decided = true;
                    if (loc1Rec.getFolderPathAndObjectName().equals(loc2Rec.getFolderPathAndObjectName())) {
                        match = loc1Rec.getVersion().equals(loc2Rec.getVersion());
                        if (match && loc1Type == 3) {
                            match = loc1.getPartnerId().equals(loc2.getPartnerId());
                        }
                    }
                }
            }
        }

        return match;
    }

    /**
     * Depth-first walk from the given component. A reference whose location matches gets the new
     * location and interface, and a non-matching reference is left alone. Only non-reference
     * components have their children visited, so references nested under a reference are not
     * reached. The edited component is skipped because apply already set it.
     */
    private void syncMatchingReferences(DtComponent component, ReferenceConfig refConfig) throws SDKException {

        // Skip the component being edited.

        if (component == this.component) {
            return;
        }

        try {

            if (component.isReference()) {

                ReferenceLocation currRefLoc = component.getReferenceLocation();

                ReferenceLocation refLoc = refConfig.getLocation();
                if (refLocsMatch(currRefLoc, refLoc)) {

                    // As in apply, a matched reference loses any missing-model marker before its
                    // location is replaced.
                    if (hasMissingModelMarking(component)) {
                        removeMissingModelMarking(component);
                    }

                    try {
                        component.setReferenceLocation(refLoc, refConfig.getModelInterface());

                        // For type 1 the reference root is loaded at once; access denial from this
                        // step or the set above is ignored and the walk continues.
                        if (refLoc.getType() == 1) {
                            component.getReferenceRoot();
                        }
                    } catch (DtAccessControlException err) {

                        // NOP - access denial is ignored.

                    } catch (Throwable err) {

                        // Try to reset the edited component's reference.
                        // If that fails there's not much else we can do.
                        try {
                            this.component.setReferenceLocation(currRefLoc, null);
                        } catch (Throwable err2) {
                            // NOP
                        }

                        // Any other failure stops the whole walk, and the message names the
                        // reference that failed.
                        throw new SDKException(err, new IString(CLASS, 2563, "Failed to synchronize matching reference \"{0}\".", component.getName()));
                    }
                }
            } else {
                // Recurse...
                Iterator iter = component.getComponentIterator();
                while (iter.hasNext()) {
                    syncMatchingReferences((DtComponent) iter.next(), refConfig);
                }
            }

        } catch (Exception err) {
            // Other exceptions from the checks or the child iterator are wrapped with the generic
            // synchronization message.
            throw new SDKException(err, new IString(CLASS, 10519, "Failed to synchronize all matching references."));
        }
    }

    /**
     * Tests whether the component carries the missing published model marker.
     */
    private boolean hasMissingModelMarking(DtComponent component) throws SDKException {

        try {
            // The presence of the property alone is the marker; its value holds the reason text
            // that RefEditor.validate reports.
            return component.hasProperty("missing published model placeholder");
        } catch (DtModelException err) {
            throw new SDKException(err, new IString(CLASS, 5783, "Unable to test for \"published model not found\" marker on reference component."));
        }
    }

    private void applyMissingModelMarking(DtComponent component, String msg) throws SDKException {
        try {
            // The marker is a string scalar holding the fetch failure message, and the component's
            // icon is also replaced.
            DtScalarVariable placeholder = DtModelManager.createScalarVariable("missing published model placeholder", "com.elranex.datatype.String", 2, 4, null, null);
            placeholder.getValueObj().setValue(msg);

            component.addProperty(placeholder);

            ComponentIcon.setIcon(component, IconMgr.getIcon(CLASS, "sdk/resources/abandoned.gif"));
        } catch (Exception err) {
            throw new SDKException(err, new IString(CLASS, 74854, "Failed to attach \"published model not found\" marker to reference component."));
        }
    }

    private void removeMissingModelMarking(DtComponent component) throws SDKException {
        try {

            component.removeProperty("missing published model placeholder");
            // Besides the property, the component's "icon" view data under "fiper" is unset.
            component.unsetViewData("fiper", "icon");

        } catch (Exception err) {
            throw new SDKException(err, new IString(CLASS, 23161, "Failed to remove \"published model not found\" marker from reference component."));
        }
    }

    /**
     * True only if the component has a property tagged externalClientMode, with structure code 1,
     * which is then cast to ScalarVariable, and whose value reads as true. Absence, another
     * structure or any exception gives false.
     */
    private boolean isExternalClientMode() {
        try {
            if (!component.hasPropertyByTag("externalClientMode")) {
                return false;
            }

            DtVariable property = component.getPropertyByTag("externalClientMode");
            if (property.getStructure() != 1) {
                return false;
            }

            return ((ScalarVariable) property).getValueObj().getAsBoolean();
        } catch (Exception err) {
            return false;
        }
    }
}
