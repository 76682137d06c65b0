// Stand-in for the host's codes of component differences.
package com.elranex.common.model.diff.types;

public interface ComponentDifferenceTypes {
    int WHOLE_COMPONENT_ERROR = 1;
}
