/*
 * Bundles the parameters found by an extraction with the set of filter names available for them.
 * The constructor keeps the given references and the getters return them as they are, so later
 * changes by any holder show up everywhere.
 */
package com.elranex.component.abaqus.util;

import java.util.List;
import java.util.Set;

/**
 * Represents the extraction results
 */
public class AbaqusExtraction {

    private List<AbaqusParameter> abaqusParameters = null;
    private Set<String> availableParameterFilters = null;

    public AbaqusExtraction(List<AbaqusParameter> abaqusParameters,
            Set<String> availableParameterFilters) {

        this.abaqusParameters = abaqusParameters;
        this.availableParameterFilters = availableParameterFilters;
    }

    public List<AbaqusParameter> getParamters() {

        return abaqusParameters;
    }

    public Set<String> getFilters() {

        return availableParameterFilters;
    }
}
