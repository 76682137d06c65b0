// Stand-in for the host's growable list of ints.
package com.elranex.common.utils;

import java.util.Arrays;

public class IntegerArrayList {
    private int[] data;
    private int size;

    public IntegerArrayList() {
        this(10);
    }

    public IntegerArrayList(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public void add(int[] values) {
        for (int v : values) {
            add(v);
        }
    }

    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
        }
        return data[index];
    }

    public boolean contains(int value) {
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return size;
    }
}
