// Stand-in for the host's plug-in instance in a model (e.g. an approximation technique): its type's properties with their values.
package com.elranex.sdk.model;

import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;

public class DtPlugin extends DtComponent {
    public DtPlugin(MetaModel metaModel, String name) throws VariableException {
        super(metaModel, name);
        for (DtVariable p : metaModel.createProperties()) {
            addProperty(p);
        }
    }

    /** The plug-in's scripting API: its set writes the plug-in's properties. */
    @Override
    public com.elranex.sdk.component.PluginAPI getAPI() throws DtModelException {
        return new com.elranex.sdk.component.PluginAPI(this);
    }

    public ScalarVariable getScalarByTag(String tag) throws DtModelException {
        return (ScalarVariable) getPropertyByTag(tag);
    }

    /** Takes the values of the other plug-in's properties that this one has too (by tag). */
    public void copyValuesFrom(DtPlugin other) throws VariableException {
        for (DtVariable p : other.getPropertyList()) {
            if (hasPropertyByTag(p.getTag())) {
                try {
                    getPropertyByTag(p.getTag()).assignFrom(p);
                } catch (DtModelException e) {
                    throw new VariableException(e);
                }
            }
        }
    }
}
