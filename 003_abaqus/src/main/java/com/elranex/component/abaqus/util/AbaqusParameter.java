package com.elranex.component.abaqus.util;

import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A parameter found in an Abaqus file or its results. The name (NODE_1_U2, Steel_Elastic_1_E) is
 * the key of the line definitions, the output definitions and params.txt; the display name is the
 * name of its variable on the component. The value is an Integer, a Double, a String, or nested
 * Object[] for an array.
 * <p>
 * toString gives the saved code that readCode reads back:
 * "name|displayName|type|value|active|filter", where type is i, r or s, followed by the
 * dimensions for an array ("r[2,3]", its elements joined by ','). Every field has '%', '|', '&',
 * '@', '*', ':', ',' and line breaks percent-encoded, so lists of codes can be joined with "&&",
 * '*' or "@@" and line definitions with ':'.
 */
public class AbaqusParameter {
    private static final String SEP = "|";
    private static final String RESERVED = "%|&@*:,\n\r";

    protected String name = "";
    protected String displayName = "";
    protected Object value = "";
    protected String filterString = "";
    protected boolean active = false;

    protected AbaqusParameter() {
    }

    public AbaqusParameter(String name, int value) {
        this(name, (Object) Integer.valueOf(value));
    }

    public AbaqusParameter(String name, double value) {
        this(name, (Object) Double.valueOf(value));
    }

    public AbaqusParameter(String name, String value) {
        this(name, (Object) value);
    }

    /** A text parameter that starts selected when active is true. */
    public AbaqusParameter(boolean active, String name, String value) {
        this(name, (Object) value);
        this.active = active;
    }

    /** Reads a code written by toString. */
    public AbaqusParameter(String code, boolean newFormat) {
        readCode(code, newFormat);
    }

    /** A parameter of the value given (Integer, Double, String or nested Object[]). */
    public AbaqusParameter(String name, Object value) {
        this.name = name;
        this.displayName = name;
        this.value = value;
        // The filter category is the name's first part: NODE for NODE_1_U2, Steel for
        // Steel_Elastic_1_E.
        this.filterString = name.indexOf('_') > 0 ? name.substring(0, name.indexOf('_')) : name;
    }

    /**
     * Reads the code written by toString. Lists saved before versionCreated existed (newFormat
     * false) differ only in the separator between codes, which the callers split on, so both are
     * read alike. Missing trailing fields keep their defaults: the display name is the name.
     */
    protected void readCode(String code, boolean newFormat) {
        String[] f = code.trim().split("\\" + SEP, -1);
        name = decode(f[0]);
        displayName = f.length > 1 && f[1].length() > 0 ? decode(f[1]) : name;
        String type = f.length > 2 ? f[2] : "s";
        String text = f.length > 3 ? f[3] : "";
        active = f.length > 4 && f[4].equals("1");
        filterString = f.length > 5 ? decode(f[5])
                : (name.indexOf('_') > 0 ? name.substring(0, name.indexOf('_')) : name);
        if (type.indexOf('[') == -1) {
            value = parse(type.charAt(0), decode(text));
        } else {
            String[] d = type.substring(type.indexOf('[') + 1, type.indexOf(']')).split(",");
            int[] dims = new int[d.length];
            for (int i = 0; i < d.length; i++) {
                dims[i] = Integer.parseInt(d[i]);
            }
            String[] elements = text.split(",", -1);
            List<Object> flat = new ArrayList<Object>();
            for (String e : elements) {
                flat.add(parse(type.charAt(0), decode(e)));
            }
            value = nest(flat, dims, 0, new int[] {0});
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(encode(name)).append(SEP).append(encode(displayName)).append(SEP);
        if (value instanceof Object[]) {
            List<Object> flat = new ArrayList<Object>();
            flatten((Object[]) value, flat);
            sb.append(typeChar(flat.isEmpty() ? null : flat.get(0)));
            sb.append(Arrays.toString(getArrayDimensions()).replace(" ", "")).append(SEP);
            for (int i = 0; i < flat.size(); i++) {
                sb.append(i > 0 ? "," : "").append(encode(String.valueOf(flat.get(i))));
            }
        } else {
            sb.append(typeChar(value)).append(SEP).append(encode(String.valueOf(value)));
        }
        sb.append(SEP).append(active ? "1" : "0").append(SEP).append(encode(filterString));
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Object getValue() {
        return value;
    }

    /** The value as nested arrays; a scalar is an array of one. */
    public Object[] getValueAsArray() {
        return value instanceof Object[] ? (Object[]) value : new Object[] {value};
    }

    /** The first level of getValueAsArray as a list. */
    public ArrayList getValueAsArrayList() {
        return new ArrayList<Object>(Arrays.asList(getValueAsArray()));
    }

    /** The size of each level of getValueAsArray; {1} for a scalar. */
    public int[] getArrayDimensions() {
        List<Integer> dims = new ArrayList<Integer>();
        Object level = getValueAsArray();
        while (level instanceof Object[]) {
            dims.add(((Object[]) level).length);
            level = ((Object[]) level).length > 0 ? ((Object[]) level)[0] : null;
        }
        int[] result = new int[dims.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = dims.get(i);
        }
        return result;
    }

    public String getFilterString() {
        return filterString;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A new variable named after the display name, of the value's type (Integer, Real or String)
     * and holding the value: a scalar, or an array of the value's dimensions.
     */
    public DtVariable toDtVariable(int mode) throws VariableException {
        if (value instanceof Object[]) {
            List<Object> flat = new ArrayList<Object>();
            flatten((Object[]) value, flat);
            DtArrayVariable var = DtModelManager.createArrayVariable(displayName,
                    dataType(flat.isEmpty() ? null : flat.get(0)), 1, mode, getArrayDimensions());
            List<Value> values = var.getValueList();
            for (int i = 0; i < flat.size() && i < values.size(); i++) {
                values.get(i).setValue(flat.get(i));
            }
            return var;
        }
        DtScalarVariable var = DtModelManager.createScalarVariable(displayName, dataType(value), 1, mode, null, null);
        var.getValueObj().setValue(value);
        return var;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AbaqusParameter && name.equals(((AbaqusParameter) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    private static String dataType(Object v) {
        if (v instanceof Integer) {
            return Value.INTEGER;
        }
        return v instanceof Double ? Value.REAL : Value.STRING;
    }

    private static char typeChar(Object v) {
        if (v instanceof Integer) {
            return 'i';
        }
        return v instanceof Double ? 'r' : 's';
    }

    private static Object parse(char type, String text) {
        if (type == 'i') {
            return Integer.valueOf(text);
        }
        return type == 'r' ? (Object) Double.valueOf(text) : text;
    }

    private static void flatten(Object[] values, List<Object> flat) {
        for (Object v : values) {
            if (v instanceof Object[]) {
                flatten((Object[]) v, flat);
            } else {
                flat.add(v);
            }
        }
    }

    private static Object[] nest(List<Object> flat, int[] dims, int level, int[] next) {
        Object[] result = new Object[dims[level]];
        for (int i = 0; i < result.length; i++) {
            result[i] = level + 1 < dims.length ? nest(flat, dims, level + 1, next) : flat.get(next[0]++);
        }
        return result;
    }

    private static String encode(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (RESERVED.indexOf(c) != -1) {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String decode(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
