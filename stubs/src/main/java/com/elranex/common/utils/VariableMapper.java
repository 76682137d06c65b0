// Stand-in for the host's mapping between an aggregate variable's scalar members and a map keyed by member name.
package com.elranex.common.utils;

import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.HashMap;
import java.util.Map;

public class VariableMapper {
    /** The scalar members' values by member name: Bool as Boolean, Integer as Long, Real as Double, others as String. */
    public static HashMap aggregateToHashMap(AggregateVariable aggregate) throws VariableException {
        HashMap map = new HashMap();
        for (Variable m : aggregate.getMemberList()) {
            if (m instanceof ScalarVariable) {
                Value v = ((ScalarVariable) m).getValueObj();
                String type = v.getType();
                map.put(m.getName(), Value.BOOL.equals(type) ? (Object) v.getAsBoolean()
                        : Value.INTEGER.equals(type) ? (Object) v.getAsLong()
                        : Value.REAL.equals(type) ? (Object) v.getAsReal() : v.getAsString());
            }
        }
        return map;
    }

    /**
     * Sets each member named by a key of the map to its value (null values are passed over); with create, a
     * key that names no member becomes a new scalar member of the value's datatype.
     */
    public static void hashMapToAggregate(Map map, AggregateVariable aggregate, boolean create)
            throws VariableException {
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String name = (String) e.getKey();
            Object value = e.getValue();
            if (value == null) {
                continue;
            }
            if (!aggregate.hasMember(name)) {
                if (!create) {
                    continue;
                }
                String type = value instanceof Boolean ? Value.BOOL
                        : value instanceof Integer || value instanceof Long ? Value.INTEGER
                        : value instanceof Number ? Value.REAL : Value.STRING;
                aggregate.addMember(DtModelManager.createScalarVariable(name, type,
                        ((com.elranex.sdk.model.DtVariable) aggregate).getRole(), aggregate.getMode(), null, null));
            }
            ((ScalarVariable) aggregate.getMember(name)).getValueObj().setValue(value);
        }
    }
}
