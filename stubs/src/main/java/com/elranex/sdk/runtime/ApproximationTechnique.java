// Stand-in for the host's approximation technique as the run time sees it: its type, its plug-in settings and the evaluation.
package com.elranex.sdk.runtime;

import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtPlugin;

public interface ApproximationTechnique {
    MetaModel getMetaModel();

    /** The settings the technique works with (a copy of its plug-in's properties). */
    DtPlugin getPluginProperties();

    /** The outputs at the expanded inputs, both in the approximation's order. */
    double[] evaluate(double[] inputs) throws SDKException;
}
