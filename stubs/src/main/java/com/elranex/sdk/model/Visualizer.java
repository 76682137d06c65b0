// Stand-in for the host's contract of a component's results visualizer: the visual plug-in types that show its results.
package com.elranex.sdk.model;

import com.elranex.sdk.visual.VisualException;

import java.util.Collection;

public interface Visualizer {
    /** Reads what it shows from the component. */
    void initialize(DtComponent component) throws VisualException;

    /** The names of the visual plug-in types that show the results. */
    Collection getVisualPluginTypeNameList() throws VisualException;

    /** The kind of results shown. */
    String getVisualID() throws VisualException;
}
