// Stand-in for the host's visual (a view of results): fed by a result provider, disposed when closed.
package com.elranex.sdk.visual;

import com.elranex.sdk.frapi.ResultProvider;

public interface Visual {
    void setResultProvider(ResultProvider provider) throws VisualException;

    void dispose() throws VisualException;
}
