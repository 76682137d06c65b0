// Stand-in for the host's generator of parameter names and tags from names in an outside file.
package com.elranex.common.template.util;

import com.elranex.sdk.vars.VariableUtil;

import java.util.Set;

public class VariableNameTagGenerator {
    private final Set<String> used;

    /** @param used the tags already taken; each generated tag is added to it */
    public VariableNameTagGenerator(Set<String> used) {
        this.used = used;
    }

    /**
     * The outside name made a valid parameter name (as {@link VariableUtil#getValidVariableName}), with
     * _1, _2, ... after it when it is taken already; that name is both the name [0] and the tag [1].
     */
    public String[] generateNameAndTag(String outsideName) {
        String base = VariableUtil.getValidVariableName(outsideName);
        String name = base;
        for (int i = 1; used.contains(name); i++) {
            name = base + "_" + i;
        }
        used.add(name);
        return new String[] {name, name};
    }
}
