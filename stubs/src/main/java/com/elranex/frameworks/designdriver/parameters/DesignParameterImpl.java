// Stand-in for the host's design parameter: a component parameter's name, its category in the plan, its attributes.
package com.elranex.frameworks.designdriver.parameters;

import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DesignParameterImpl implements DesignParameter {
    private String name;
    private final String category;
    private final Map<String, Value> attributes = new LinkedHashMap<>();

    public DesignParameterImpl(String name, String category) {
        this.name = name;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    /** The parameter was renamed. */
    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public List<String> getAttributeNames() {
        return new ArrayList<>(attributes.keySet());
    }

    public Value getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    /** Sets an attribute; a new one takes the datatype of the value (Real for a Double, String for text, ...). */
    public void setAttributeValue(String attributeName, Object value) throws VariableException {
        Value v = attributes.get(attributeName);
        if (v == null) {
            v = value instanceof Value ? Value.create(((Value) value).getType())
                    : new Value(value instanceof Double || value instanceof Float ? Value.REAL
                            : value instanceof Number ? Value.INTEGER
                            : value instanceof Boolean ? Value.BOOL : Value.STRING);
            attributes.put(attributeName, v);
        }
        v.setValue(value);
    }
}
