// Stand-in for the host's base of system extensions (post-processors and the like).
package com.elranex.sdk.model;

public abstract class AbstractSystemExtension {
    /** The type the extension was made for. */
    protected com.elranex.sdk.metamodel.MetaModel metaModel;

    /** Set by the type when it makes the extension. */
    public void setMetaModel(com.elranex.sdk.metamodel.MetaModel metaModel) {
        this.metaModel = metaModel;
    }
}
