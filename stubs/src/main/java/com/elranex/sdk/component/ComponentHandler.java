// Stand-in for the host's component handler role: the design-time hooks a component type gives the model.
package com.elranex.sdk.component;

import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;

import java.util.Collection;
import java.util.List;

public interface ComponentHandler {
    void initHandler(DtComponent component) throws SDKException;

    void addedToModel() throws SDKException;

    void modelLoaded(ProgressRange range) throws SDKException;

    void modelChanged(DtModelEvent event) throws DtModelException, VariableException;

    void validate(List results) throws SDKException;

    Collection<String> getUsedParameters() throws SDKException;

    String getConfigSummary() throws IException;

    int getEstimatedSubflowRuns() throws SDKException;
}
