// Stand-in for the host's growable list of doubles.
package com.elranex.common.utils;

import java.util.Arrays;

public class DoubleArrayList {
    private double[] data;
    private int size;

    public DoubleArrayList() {
        this(10);
    }

    public DoubleArrayList(int capacity) {
        data = new double[Math.max(capacity, 1)];
    }

    public void add(double value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public double get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
        }
        return data[index];
    }

    public int size() {
        return size;
    }

    public double[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
