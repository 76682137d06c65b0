// Stand-in for the host's design parameter: a parameter of the component in a plan's category, with attributes.
package com.elranex.sdk.designdriver.parameters;

import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

import java.util.List;

public interface DesignParameter {
    /** The name of the component's parameter. */
    String getName();

    /** The plan's category, e.g. "Design Variable". */
    String getCategory();

    List<String> getAttributeNames();

    /** The attribute's value, or null. */
    Value getAttribute(String name);

    void setAttributeValue(String name, Object value) throws VariableException;
}
