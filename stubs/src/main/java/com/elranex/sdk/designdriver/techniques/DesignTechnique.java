// Stand-in for the host's design technique: a plug-in (by its type name) with options.
package com.elranex.sdk.designdriver.techniques;

import java.util.List;

public interface DesignTechnique {
    /** The name of the plug-in type, e.g. com.elranex.plugin.exploration.DownhillSimplex. */
    String getName();

    List<Option> getOptions();

    /** The option of that name, or null. */
    Option getOption(String name);
}
