// Stand-in for the host's preference panel base: a Swing panel that loads (initialize) and stores (apply) a type's preferences.
package com.elranex.sdk.preferences;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;

public abstract class AbstractPreferencePanel extends JPanel {
    public abstract void initialize();

    public abstract boolean apply();

    public Component getPanel() {
        return this;
    }

    public Icon getIcon() {
        return null;
    }

    private com.elranex.sdk.metamodel.MetaModel metaModel;

    /** The type whose preferences the panel shows. */
    public void setMetaModel(com.elranex.sdk.metamodel.MetaModel metaModel) {
        this.metaModel = metaModel;
    }

    public com.elranex.sdk.metamodel.MetaModel getMetaModel() {
        return metaModel;
    }
}
