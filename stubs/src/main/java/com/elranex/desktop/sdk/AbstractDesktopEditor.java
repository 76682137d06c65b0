// Stand-in for the host's component editor base: a Swing panel (grid-bag layout) bound to the component it edits.
package com.elranex.desktop.sdk;

import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.validation.ValidationResult;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

public abstract class AbstractDesktopEditor extends JPanel implements DesktopEditor {
    protected DtComponent component;
    /** The edited component's type, known from initEditor on. */
    protected MetaModel metaModel;

    public AbstractDesktopEditor() {
        super(new GridBagLayout());
    }

    public void initEditor(DtComponent component, ProgressRange progress) throws SDKException {
        this.component = component;
        this.metaModel = component.getMetaModel();
    }

    /** Loads the component into the editor's widgets. */
    public void open() throws SDKException {
    }

    /** Writes the widgets into the component. */
    public void apply() throws SDKException {
    }

    /** What the host calls on OK or Apply: by default apply(). */
    public void apply(boolean isApplying) throws SDKException {
        apply();
    }

    public void cancel() throws SDKException {
    }

    public CloseRequestDescriptor closeRequest() throws SDKException {
        return new CloseRequestDescriptor(true);
    }

    public void close() throws SDKException {
    }

    public void destroy(ProgressRange progress) throws SDKException {
    }

    public void destroy() throws SDKException {
    }

    public void navigateTo(ValidationResult result) throws SDKException {
    }

    public MetaModel getMetaModel() {
        return component.getMetaModel();
    }
}
