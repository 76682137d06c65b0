// Stand-in for the host's design technique base: the plug-in it was made from and its options.
package com.elranex.sdk.designdriver.techniques;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDesignTechnique implements DesignTechnique {
    private MetaModel metaModel;
    private final List<Option> options = new ArrayList<>();

    /** Set by the factory that makes the technique from its plug-in. */
    public void setMetaModel(MetaModel metaModel) {
        this.metaModel = metaModel;
    }

    public String getName() {
        return metaModel.getName();
    }

    public List<Option> getOptions() {
        return new ArrayList<>(options);
    }

    public Option getOption(String name) {
        for (Option o : options) {
            if (o.getName().equals(name)) {
                return o;
            }
        }
        return null;
    }

    protected void addOption(Option option) {
        options.add(option);
    }

    /** Sets the option of that name to the value; the flag (tell listeners) is not used by the stand-in. */
    public void setOptionValue(String name, Object value, boolean notify) throws DesignDriverException {
        Option o = getOption(name);
        if (o == null) {
            throw new DesignDriverException(getName() + " has no option " + name);
        }
        try {
            o.setValue(String.valueOf(value));
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Bad value of option " + name + ": " + e.getMessage());
        }
    }

    /** Told when its component is first added to a model; the stand-in's techniques set nothing up then. */
    public void addedToModel() {
    }
}
