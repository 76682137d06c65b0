// Stand-in for the host's iterator over every index of an array's dimensions.
package com.elranex.common.model;

public class ArraySliceIterator {
    private final int[] dims;
    private int[] next;

    public ArraySliceIterator(int[] dims) {
        this.dims = dims.clone();
        boolean empty = dims.length == 0;
        for (int d : dims) {
            empty |= d <= 0;
        }
        next = empty ? null : new int[dims.length];
    }

    public boolean hasNext() {
        return next != null;
    }

    /** The next index, the last dimension running fastest. */
    public int[] nextIndex() {
        int[] result = next.clone();
        int i = dims.length - 1;
        while (i >= 0 && ++next[i] == dims[i]) {
            next[i--] = 0;
        }
        if (i < 0) {
            next = null;
        }
        return result;
    }
}
