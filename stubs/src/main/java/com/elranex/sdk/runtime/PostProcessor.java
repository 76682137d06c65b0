// Stand-in for the host's post-processor contract: a run's summary, its data-view variables and result views.
package com.elranex.sdk.runtime;

import com.elranex.sdk.exception.IException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.visual.VisualContainer;

import java.awt.Component;
import java.util.List;

public interface PostProcessor {
    String getSummary(RunResultData results) throws IException;

    List<VariableReference> getVariablesForDataView(DtComponent component) throws IException;

    List<Component> getResultsViews(DtComponent resultsData, String runResultsObject, VisualContainer container)
            throws IException;
}
