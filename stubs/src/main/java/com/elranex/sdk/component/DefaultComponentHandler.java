// Stand-in for the host's default handler: every hook does nothing; myComponent is the component handled.
package com.elranex.sdk.component;

import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtElementPath;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.ModelDifference;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DefaultComponentHandler implements ComponentHandler {
    protected DtComponent myComponent;
    /** The handled component's type, for a handler that sets it. */
    protected com.elranex.sdk.metamodel.MetaModel metaModel;

    public void initHandler(DtComponent component) throws SDKException {
        myComponent = component;
    }

    public void addedToModel() throws SDKException {
    }

    public void modelLoaded(ProgressRange range) throws SDKException {
    }

    /** Called before the component leaves its model. */
    public void removedFromModel() throws SDKException {
    }

    public void modelChanged(DtModelEvent event) throws DtModelException, VariableException {
    }

    public void validate(List results) throws SDKException {
    }

    public Collection<String> getUsedParameters() throws SDKException {
        return Collections.emptyList();
    }

    public String getConfigSummary() throws IException {
        return null;
    }

    public int getEstimatedSubflowRuns() throws SDKException {
        return 0;
    }

    /** Adds to results how the configuration at yourPath differs from that at theirPath. */
    protected void diffConfiguration(DtElementPath yourPath, DtElementPath theirPath,
            List<ModelDifference> results) throws SDKException {
    }

    /** The differences between this component's configuration and another's, as model comparison asks. */
    public List<ModelDifference> diff(DtComponent theirs) throws SDKException {
        List<ModelDifference> results = new java.util.ArrayList<>();
        diffConfiguration(new DtElementPath(myComponent), new DtElementPath(theirs), results);
        return results;
    }

    public void destroy(ProgressRange range) throws SDKException {
    }
}
