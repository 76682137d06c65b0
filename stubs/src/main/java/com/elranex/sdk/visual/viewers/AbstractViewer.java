// Stand-in for the host's viewer base: a visual of one component's results, fed by a result provider.
package com.elranex.sdk.visual.viewers;

import com.elranex.sdk.frapi.FiperResultSet;
import com.elranex.sdk.frapi.ResultProvider;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.visual.Visual;
import com.elranex.sdk.visual.VisualComponent;
import com.elranex.sdk.visual.VisualException;

public abstract class AbstractViewer implements Visual, VisualComponent {
    private ResultProvider resultProvider;

    /** A viewer of the component's results. */
    protected AbstractViewer(DtComponent component) throws VisualException {
    }

    /** The viewer's user interface. */
    protected abstract VisualComponent createVisualUI() throws VisualException;

    public void setResultProvider(ResultProvider provider) throws VisualException {
        resultProvider = provider;
    }

    public ResultProvider getResultProvider() {
        return resultProvider;
    }

    public FiperResultSet getResultSet() {
        return resultProvider == null ? null : resultProvider.getResultSet();
    }

    public void dispose() throws VisualException {
    }
}
