package com.elranex.component.reference;

import com.elranex.common.gui.EDialog;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.library.LibraryRecord;
import com.elranex.sdk.library.LibraryRecordGroup;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.ReferenceLocation;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.pse.PartnerInfoValue;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.version.Version;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * This class is the dialog which handles the display of the currently available reference models
 * for selection by the user.  It delegates the display of the models to the RefTreeBean
 * and the display of reference details to the RefDetailsPanel.
 *
 */
public class RefSelectModelDialog extends EDialog implements RefTreeBean.RefTreeListener
{

    /**
     * This is the default class instance
     */
    private static final transient Class CLASS = RefSelectModelDialog.class;


    /**
     * This is the "Cancel" button at the bottom of the dialog
     */
    private JButton cancelButton;

    /**
     * This is the "Select Model" button at the bottom of the dialog
     */
    private JButton selectModelButton;

    /**
     * This is the panel at the bottom of the dialog
     */
    private JPanel panel;

    /**
     * This is the panel to the right which displays information about the currently
     * selected reference
     */
    private RefDetailsPanel refDetailsPanel;

    /**
     * This is the object creating the tree on the left side
     */
    private RefTreeBean refTreeBean;

    /**
     * The JSplitPane separating the left and right panel.
     */
    private JSplitPane splitPane;

    /**
     * This is the component for which we are creating the reference
     */
    private DtComponent refComp;

    /**
     * This is the state of the external client mode, when it is "true" we know that we
     * are being accessed from another client and not the native client
     * which has additional panels to display.
     */
    private boolean externalClientMode = false;

    /**
     * This flag keeps track of whether the user canceled this dialog or not.
     */
    private boolean cancelled = true;


    /**
     * This constructor can not be used outside of this class.
     */
    private RefSelectModelDialog()
    {
        init ();
    }

    /**
     * The constructor simply calls the parent and creates the UI.
     *
     * @param parent    The parent dialog to which this dialog is modal.
     * @param refComp   components referencing this model
     */
    public RefSelectModelDialog (Dialog parent, DtComponent refComp)
    {
        // refComp must be assigned before init(), because init() reads its model manager for the
        // details panel. initContent runs after init(), which is where refTreeBean is created.
        super(parent, true);
        this.refComp = refComp;
        init ();
        refTreeBean.initContent(refComp);
    }

    /**
     * This constructor allows specifying whether or not the dialog is modal.
     *
     * @param parent    The parent dialog to which this dialog is modal, or null.
     * @param modal     True if this should be a modal dialog, false nonmodal.
     * @param refComp   components referencing this model
     */
    public RefSelectModelDialog (Dialog parent, boolean modal, DtComponent refComp)
    {
        // refComp must be assigned before init(), because init() reads its model manager for the
        // details panel. initContent runs after init(), which is where refTreeBean is created.
        super(parent, modal);
        this.refComp = refComp;
        init ();
        refTreeBean.initContent(refComp);
    }

    /**
     * The constructor simply calls the parent and creates the UI.
     *
     * @param p       The parent frame for this dialog.
     * @param refComp   components referencing this model
     */
    public RefSelectModelDialog (Frame p, DtComponent refComp)
    {
        // refComp must be assigned before init(), because init() reads its model manager for the
        // details panel. initContent runs after init(), which is where refTreeBean is created.
        super(p, true);
        this.refComp = refComp;
        init ();
        refTreeBean.initContent(refComp);
    }

    /**
     * This constructor allows specifying whether or not the dialog is modal.
     *
     * @param parent    The parent frame to which this dialog is modal, or null.
     * @param modal     True if this should be a modal dialog, false nonmodal.
     * @param refComp   components referencing this model
     */
    public RefSelectModelDialog (Frame parent, boolean modal, DtComponent refComp)
    {
        // refComp must be assigned before init(), because init() reads its model manager for the
        // details panel. initContent runs after init(), which is where refTreeBean is created.
        super(parent, modal);
        this.refComp = refComp;
        init ();
        refTreeBean.initContent(refComp);
    }

    /**
     * This method initializes the layout of all the UI components and binds them to the UI panel.
     */
    private void init ()
    {
        this.setTitle (ResMgr.getMessage (CLASS, 95847, "Select Reference Model"));
        this.getContentPane ().setLayout (new GridBagLayout ());

        splitPane = new JSplitPane ();
        // The tree on the left starts 175 pixels wide.
        splitPane.setDividerLocation (175);
        // Weights of 1.0 in both directions give the split pane all extra space. The button row
        // below has weights of 0 and keeps its preferred height.
        this.getContentPane ().add (splitPane, new GridBagConstraints (0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets (5, 5, 5, 5), 0, 0));

        // Create the left side of the split pane - the model tree
        refTreeBean = new RefTreeBean();
        splitPane.setLeftComponent (refTreeBean);

        // Create the right side of the split pane - the reference details panel
        DtModelManager modelMgr = null;
        try {
            // If this fails, the error is shown and modelMgr stays null when it is handed to
            // RefDetailsPanel.
            modelMgr = refComp.getModelManager();
        } catch(DtModelException exc) {
            ExceptionHandler.showError(this, exc, new IString(CLASS, 15306, "Unable to properly initialize reference selection dialog."), null);
        }
        refDetailsPanel = new RefDetailsPanel(modelMgr);
        splitPane.setRightComponent (refDetailsPanel);

        // Create the bottom panel with the button controls.
        panel = new JPanel ();
        panel.setLayout (new GridBagLayout ());
        this.getContentPane ().add (panel, new GridBagConstraints (0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets (0, 5, 5, 5), 0, 0));

        // Create the "Select Model" button.
        selectModelButton = new JButton ();
        selectModelButton.addActionListener (new java.awt.event.ActionListener ()
        {
            @Override
            public void actionPerformed (java.awt.event.ActionEvent e)
            {
                do_selectModelButton_actionPerformed (e);
            }
        });
        selectModelButton.setText (ResMgr.getMessage (CLASS, 51336, "Select Model"));
        // Only the three selection callbacks enable this button. Clearing the selection disables it
        // again.
        selectModelButton.setEnabled(false);
        panel.add (selectModelButton, new GridBagConstraints (0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets (0, 0, 0, 0), 0, 0));

        // Create the "Cancel" button.
        cancelButton = new JButton ();
        cancelButton.addActionListener (new java.awt.event.ActionListener ()
        {
            @Override
            public void actionPerformed (java.awt.event.ActionEvent e)
            {
                do_cancelButton_actionPerformed (e);
            }
        });
        cancelButton.setText (ResMgr.getMessage (CLASS, 18832, "Cancel"));
        // Cancel takes all the extra row width and is anchored WEST, so both buttons sit together
        // at the left.
        panel.add (cancelButton, new GridBagConstraints (1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (0, 5, 0, 0), 0, 0));

        // Add our listener to the tree so we can know when a model is selected.
        refTreeBean.addRefTreeListener(this);
    }

    protected void do_cancelButton_actionPerformed (java.awt.event.ActionEvent e)
    {
        // Hiding leaves cancelled at its initial true, so wasCancelled() reports a cancel.
        this.setVisible (false);
    }

    @Override
    public void dispose()
    {
        // The child beans are released before the window itself. After this, refTreeBean must not
        // be used, because its fields are nulled.
        refTreeBean.dispose();
        refDetailsPanel.dispose();
        super.dispose();
    }

    protected void do_selectModelButton_actionPerformed (java.awt.event.ActionEvent e)
    {
        // When the selection button is clicked make note of it and make the frame invisible.

        cancelled = false;
        // The flag is set before hiding, so a caller blocked in a modal setVisible(true) already
        // sees false when it resumes.
        setVisible (false);
    }

    @Override
    public void libraryModelSelected(LibraryRecordGroup group, Version version)
    {

        // An empty version group is ignored, and the details panel and button keep their state.
        // Only the first record is used; the chosen version is passed separately.
        if (group.getVersionGroup ().size () > 0)
        {
            LibraryRecord lRec    = (LibraryRecord) group.getVersionGroup ().get (0);

            try
            {
                ReferenceLocation refLocation = new ReferenceLocation();
                refLocation.setLibraryLocation(lRec, version);
                refDetailsPanel.setReferenceLocation (refLocation);
                // The button is enabled only after the location was built without an exception.
                selectModelButton.setEnabled (true);
            }
            catch (DtModelException e)
            {
                ExceptionHandler.showError(this, e, new IString(CLASS, 1637, "Failed to process library model reference."), null);
            }
        }
    }

    @Override
    public void partnerModelSelected(PartnerInfoValue partnerInfo, LibraryRecordGroup group, Version version)
    {
        if (group.getVersionGroup ().size () > 0)
        {
            // Only the first record of a non-empty group is used, together with the passed partner
            // and version.
            LibraryRecord lRec    = (LibraryRecord) group.getVersionGroup ().get (0);

            try
            {
                ReferenceLocation refLocation = new ReferenceLocation();
                refLocation.setPartnerLocation(partnerInfo, lRec, version);
                refDetailsPanel.setReferenceLocation (refLocation);
                // The button is enabled only after the location was built without an exception.
                selectModelButton.setEnabled (true);
            }
            catch (DtModelException e)
            {
                ExceptionHandler.showError(this, e, new IString(CLASS, 6717, "Failed to process partner model reference."), null);
            }
        }
    }

    @Override
    public void submodelSelected(DtComponent subModel)
    {
        // As in the library and partner cases, the location is handed to the details panel and
        // the button is enabled only when setSubmodelLocation succeeds.
        ReferenceLocation refLocation = new ReferenceLocation();
        try {
            refLocation.setSubmodelLocation(subModel);
            refDetailsPanel.setReferenceLocation (refLocation);
            selectModelButton.setEnabled (true);
        } catch (DtModelException e) {
            ExceptionHandler.showError(this, e, new IString(CLASS, 47751, "Failed to process submodel reference."), null);
        }
    }

    @Override
    public void selectionCleared()
    {
        // The details are cleared and the Select Model button is disabled.
        clearRefDetailsPanel();
        selectModelButton.setEnabled (false);
    }

    /**
     * This method indicates whether the user cancelled the dialog or not.
     *
     * @return Indication of whether the dialog was canceled, true for cancelled, false
     *         for not cancelled.
     */
    public boolean wasCancelled()
    {
        return cancelled;
    }

    /**
     * This method is used to retrieve the configuration of the reference which
     * is to be created.  It returns null if the dialog was cancelled.
     *
     * @return  The configuration of the reference to be created.
     */
    public ReferenceConfig getSelectedReferenceConfig()
    {
        // A cancelled dialog yields null, whatever is shown in the details panel.
        if (cancelled)
        {
            return null;
        }
        else
        {
            return refDetailsPanel.getReferenceConfig();
        }
    }

    /**
     * This method is used to set the initial selection value of the dialog and
     * thus highlight that reference when it is first displayed to the user.
     *
     * @param location     The reference location to select.
     */
    public void setSelectedReferenceLocation (ReferenceLocation location)
    {
        // The tree was filled by initContent in the constructor, so matching nodes can already be
        // found here.
        refTreeBean.selectReferenceLocation(location);
    }

    /**
     * This method is used to set the state of the "external client" mode.  The
     * way this dialog looks changes depending on whether we are being hosted
     * from the native client or from an external user client.  Internal submodels
     * and the advanced button are not exposed to external clients.
     *
     * @param mode  This parameter states whether we are being hosted by an external
     *              client (true) or the native client (false).
     */
    public void setExternalClientMode (boolean mode)
    {
        externalClientMode = mode;
        // For external clients the submodel subtree is removed and the advanced button hidden.
        // RefTreeBean only removes, so passing false later does not restore the subtree.
        refTreeBean.setShowInternalSubmodels(!externalClientMode);
        refDetailsPanel.setShowAdvancedButton(!externalClientMode);
    }

    /**
     * This method clears the display of the ref details panel to show no reference
     * details.  This should be called when no model is selected.
     */
    private void clearRefDetailsPanel()
    {
        // A null location is how the details panel is told to show no reference.
        refDetailsPanel.setReferenceLocation(null);
    }
}
