// Stand-in for the host's option: a named value of a datatype (Real, Integer, Bool, String).
package com.elranex.frameworks.designdriver.techniques;

import com.elranex.sdk.designdriver.techniques.Option;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

public class OptionImpl extends Value implements Option {
    private final String name;

    /** An option of the datatype (its full name) holding the value given as text. */
    public OptionImpl(String name, String type, String value) throws VariableException {
        super(type);
        this.name = name;
        setValue(value);
    }

    public String getName() {
        return name;
    }
}
