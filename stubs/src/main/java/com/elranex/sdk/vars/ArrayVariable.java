// Stand-in for the host's array variable: dimensions, sizeable flag and elements in row order.
package com.elranex.sdk.vars;

import java.util.List;

public interface ArrayVariable extends Variable {
    int[] getDimSize();

    void setDimSize(int... dims) throws VariableException;

    /** The number of elements. */
    int getSize();

    boolean isSizeable();

    void setSizeable(boolean sizeable);

    /** One index: the flat (row-order) index; several: one index per dimension. */
    Value getValueObj(int... index) throws VariableException;

    ScalarVariable getElement(int... index) throws VariableException;

    List<Value> getValueList();

    default int getNumDims() throws VariableException {
        return getDimSize().length;
    }

    /** The size of a dimension, counted from 1. */
    default int getDimSize1(int dim) throws VariableException {
        if (dim < 1 || dim > getDimSize().length) {
            throw new VarElementNotFoundException("Array " + getName() + " has no dimension " + dim);
        }
        return getDimSize()[dim - 1];
    }

    /** The size of each dimension. */
    default int[] getDimList() throws VariableException {
        return getDimSize();
    }
}
