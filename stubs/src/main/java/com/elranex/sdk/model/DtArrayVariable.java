// Stand-in for the host's array variable of a model or run context: elements kept in row order.
package com.elranex.sdk.model;

import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DtArrayVariable extends DtVariable implements ArrayVariable {
    private int[] dims;
    private boolean sizeable = true;
    private final List<Value> values = new ArrayList<>();

    public DtArrayVariable(String name, String type, int role, int mode, int[] dims) {
        super(name, type, role, mode);
        setDimSize(dims == null ? new int[] {0} : dims);
    }

    public int getStructure() {
        return 2;
    }

    public int[] getDimSize() {
        return dims.clone();
    }

    /** Resizes, keeping the elements whose indexes stand in both shapes. */
    public void setDimSize(int... newDims) {
        int[] old = dims;
        List<Value> oldValues = new ArrayList<>(values);
        dims = newDims.clone();
        values.clear();
        for (int i = 0; i < size(dims); i++) {
            int[] idx = unflatten(i, dims);
            int oldFlat = old == null ? -1 : flatten(idx, old);
            values.add(oldFlat >= 0 ? oldValues.get(oldFlat) : Value.create(type));
        }
    }

    private static int size(int[] d) {
        int n = 1;
        for (int x : d) {
            n *= x;
        }
        return d.length == 0 ? 0 : n;
    }

    private static int[] unflatten(int flat, int[] d) {
        int[] idx = new int[d.length];
        for (int k = d.length - 1; k >= 0; k--) {
            idx[k] = flat % d[k];
            flat /= d[k];
        }
        return idx;
    }

    /** The row-order index, or -1 when idx lies outside d. */
    private static int flatten(int[] idx, int[] d) {
        if (idx.length != d.length) {
            return -1;
        }
        int flat = 0;
        for (int k = 0; k < d.length; k++) {
            if (idx[k] < 0 || idx[k] >= d[k]) {
                return -1;
            }
            flat = flat * d[k] + idx[k];
        }
        return flat;
    }

    public int getNumDims() {
        return dims.length;
    }

    /** The elements' indexes in row order, each written as "i" or "i,j" (0-based). */
    public List<String> getNameList() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            names.add(Arrays.toString(unflatten(i, dims)).replaceAll("[\\[\\] ]", ""));
        }
        return names;
    }

    /** A reference to the element or slice (-1 marks a free index). */
    public com.elranex.sdk.vars.VariableReference getReference(int[] index) {
        return com.elranex.sdk.vars.VariableReference.create(this, index);
    }

    public int getSize() {
        return values.size();
    }

    public boolean isSizeable() {
        return sizeable;
    }

    public void setSizeable(boolean sizeable) {
        this.sizeable = sizeable;
    }

    public Value getValueObj(int... index) throws VariableException {
        int flat = index.length == 1 ? index[0] : flatten(index, dims);
        if (flat < 0 || flat >= values.size()) {
            throw new VarElementNotFoundException(
                    "Index " + Arrays.toString(index) + " is out of bounds for array " + name);
        }
        return values.get(flat);
    }

    public DtScalarVariable getElement(int... index) throws VariableException {
        Value v = getValueObj(index);
        int flat = values.indexOf(v);
        return new DtScalarVariable(name + Arrays.toString(unflatten(flat, dims)).replace(" ", ""), this, v);
    }

    public List<Value> getValueList() {
        return values;
    }

    public void assignFrom(Variable other) throws VariableException {
        if (!(other instanceof ArrayVariable)) {
            throw new VariableException("Cannot assign " + other.getName() + " to array " + name);
        }
        ArrayVariable a = (ArrayVariable) other;
        setDimSize(a.getDimSize());
        for (int i = 0; i < values.size(); i++) {
            values.get(i).assignFrom(a.getValueList().get(i));
        }
    }

    public DtVariable copy() {
        DtArrayVariable v = copyCommon(new DtArrayVariable(name, type, role, mode, dims));
        v.sizeable = sizeable;
        v.values.clear();
        for (Value x : values) {
            v.values.add(x.copy());
        }
        return v;
    }

    /** Sets the datatype; the elements start anew in it. */
    @Override
    public void setType(String type) {
        super.setType(type);
        values.replaceAll(v -> Value.create(type));
    }
}
