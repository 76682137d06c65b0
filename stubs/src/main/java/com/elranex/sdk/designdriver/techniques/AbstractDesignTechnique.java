// Stand-in for the host's design technique base: the plug-in it was made from and its options.
package com.elranex.sdk.designdriver.techniques;

import com.elranex.sdk.metamodel.MetaModel;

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

    /** Told when its component is first added to a model; the stand-in's techniques set nothing up then. */
    public void addedToModel() {
    }
}
