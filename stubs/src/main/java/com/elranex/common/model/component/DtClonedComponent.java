// Stand-in for the host's working copy of a component that an editor changes; apply() copies it back.
package com.elranex.common.model.component;

import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;

import java.util.List;

public class DtClonedComponent extends DtComponent {
    private final DtComponent original;
    private boolean building = true;

    /** A copy of the component's properties, parameters and app data (the variables keep their IDs). */
    public DtClonedComponent(DtComponent original) throws DtModelException {
        super(original.getMetaModel(), original.getName());
        this.original = original;
        for (DtVariable p : original.getPropertyList()) {
            addProperty(p.copy());
        }
        for (DtVariable p : original.getParameterList()) {
            addParameter(p.copy());
        }
        getAppDataMap().putAll(original.getAppDataMap());
        getViewDataMap().putAll(original.getViewDataMap());
        building = false;
    }

    public static List<DtVariable> getPotentialParameters(DtComponent component) {
        return DtUtils.getPotentialParameters(component);
    }

    public DtComponent getOriginal() {
        return original;
    }

    @Override
    public String getID() {
        return original.getID();
    }

    @Override
    public DtModelManager getModelManager() {
        return building ? null : original.getModelManager();
    }

    @Override
    public DtComponent getParentComponent() {
        return original.getParentComponent();
    }

    /** Copies the clone back: properties replaced, parameters removed, changed in place or added. */
    public void apply() throws DtModelException {
        for (DtVariable p : original.getPropertyList()) {
            original.removeProperty(p);
        }
        for (DtVariable p : getPropertyList()) {
            original.addProperty(p.copy());
        }
        for (DtVariable p : original.getParameterList()) {
            if (find(getParameterList(), p.getID()) == null) {
                original.removeParameter(p);
            }
        }
        try {
            for (DtVariable p : getParameterList()) {
                DtVariable o = find(original.getParameterList(), p.getID());
                if (o == null) {
                    original.addParameter(p.copy());
                } else if (o != p) {
                    o.assignFrom(p);
                    o.getAppDataMap().clear();
                    o.getAppDataMap().putAll(p.getAppDataMap());
                    o.setDescription(p.getDescription());
                    o.setDisplayName(p.getDisplayName());
                    o.setMode(p.getMode());
                    o.setTag(p.getTag());
                    o.setName(p.getName());
                }
            }
        } catch (VariableException e) {
            throw new DtModelException(e);
        }
        original.getAppDataMap().clear();
        original.getAppDataMap().putAll(getAppDataMap());
        original.getViewDataMap().clear();
        original.getViewDataMap().putAll(getViewDataMap());
    }

    private static DtVariable find(List<DtVariable> list, String id) {
        for (DtVariable v : list) {
            if (v.getID().equals(id)) {
                return v;
            }
        }
        return null;
    }
}
