// Stand-in for the host's value of a variable: one value of a datatype, read and set with conversion.
package com.elranex.sdk.vars;

public class Value {
    public static final String REAL = "com.elranex.datatype.Real";
    public static final String INTEGER = "com.elranex.datatype.Integer";
    public static final String STRING = "com.elranex.datatype.String";
    public static final String BOOL = "com.elranex.datatype.Bool";
    public static final String FILE = "com.elranex.datatype.File";

    protected final String type;
    protected Object value;

    public Value(String type) {
        this.type = type;
        this.value = defaultOf(type);
    }

    /** A new value of the datatype: a FileValueType for File, a plain Value otherwise. */
    public static Value create(String type) {
        return FILE.equals(type) ? new FileValueType() : new Value(type);
    }

    private static Object defaultOf(String type) {
        if (REAL.equals(type)) {
            return 0.0;
        } else if (INTEGER.equals(type)) {
            return 0L;
        } else if (BOOL.equals(type)) {
            return Boolean.FALSE;
        }
        return "";
    }

    public String getType() {
        return type;
    }

    public Object getAsObject() {
        return value;
    }

    public double getAsReal() throws VariableException {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String s = getAsString().trim();
        if (s.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new VarInvalidValueException("Cannot convert \"" + s + "\" to a real number");
        }
    }

    public int getAsInt() throws VariableException {
        return (int) getAsLong();
    }

    public long getAsLong() throws VariableException {
        if (value instanceof Long || value instanceof Integer) {
            return ((Number) value).longValue();
        }
        return Math.round(getAsReal());
    }

    public boolean getAsBoolean() throws VariableException {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String s = getAsString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    public String getAsString() throws VariableException {
        if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
        }
        return value == null ? "" : value.toString();
    }

    public void setValue(String v) throws VariableException {
        setConverted(v);
    }

    public void setValue(double v) throws VariableException {
        setConverted(v);
    }

    public void setValue(long v) throws VariableException {
        setConverted(v);
    }

    public void setValue(int v) throws VariableException {
        setConverted((long) v);
    }

    public void setValue(boolean v) throws VariableException {
        setConverted(v);
    }

    public void setValue(Object v) throws VariableException {
        if (v instanceof Value) {
            assignFrom((Value) v);
        } else if (v instanceof Integer) {
            setConverted(((Integer) v).longValue());
        } else {
            setConverted(v);
        }
    }

    /** Takes the other value, converted to this datatype. */
    public void assignFrom(Value other) throws VariableException {
        setConverted(other.value);
    }

    /** Takes the other value, converted to this datatype, as a data flow maps it. */
    public void mapFrom(Value other) throws VariableException {
        assignFrom(other);
    }

    /** Stores v converted to this value's datatype. */
    protected void setConverted(Object v) throws VariableException {
        Object old = value;
        value = v;
        try {
            if (REAL.equals(type)) {
                value = getAsReal();
            } else if (INTEGER.equals(type)) {
                value = getAsLong();
            } else if (BOOL.equals(type)) {
                value = getAsBoolean();
            } else {
                value = v == null ? "" : getAsString();
            }
        } catch (VariableException e) {
            value = old;
            throw e;
        }
    }

    /** True for the datatypes that hold a number (Real, Integer). */
    public boolean isNumericallyRepresentable() {
        return REAL.equals(type) || INTEGER.equals(type);
    }

    public Value copy() {
        Value v = Value.create(type);
        v.value = value;
        return v;
    }

    @Override
    public String toString() {
        try {
            return getAsString();
        } catch (VariableException e) {
            return String.valueOf(value);
        }
    }
}
