/*
 * Moves values between array variables and Java arrays for scripts. Every typed getter calls
 * toArray with an element kind and casts the result to its declared rank. The Matrix getters
 * reshape real arrays to rank 3, and the Byte getters encode each element's text, which adds one
 * rank. All four setters hand over to fromArray. fromArray measures the array's shape, resizes a
 * sizeable variable or logs a warning, then copies the elements across. index() turns a row-order
 * position into per-dimension indices and is used in both directions.
 */
package com.elranex.component.script;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.log.Log;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Converts array variables to Java arrays of the same rank for the script interpreter, and writes
 * the arrays a script leaves back into the variables. Elements are taken in row order.
 */
public final class ArrayVariableHelper {
    /**
     * Owner class passed with each IString message this helper raises or logs.
     */
    private static final transient Class<?> CLASS = ArrayVariableHelper.class;

    /**
     * Each kind is an index into ELEMENT_TYPES and also the key of the switch in toArray, so both
     * must keep this order.
     */
    private static final int REAL = 0, INT = 1, STRING = 2, BOOLEAN = 3, OBJECT = 4, VALUE = 5, BYTES = 6;
    /**
     * Using byte[].class as the element type makes Array.newInstance build an array one rank
     * higher than the variable.
     */
    private static final Class<?>[] ELEMENT_TYPES = {
        double.class, int.class, String.class, boolean.class, Object.class, Value.class, byte[].class };

    private ArrayVariableHelper() { }

    public static double[] getRealSingleDimArray(ArrayVariable var) throws VariableException {
        // The cast holds only when the variable's rank matches. A 2-D variable gives a double[][],
        // and this cast throws ClassCastException.
        return (double[]) toArray(var, REAL);
    }

    public static double[][] getRealDoubleDimArray(ArrayVariable var) throws VariableException {
        return (double[][]) toArray(var, REAL);
    }

    public static double[][][] getRealTripleDimArray(ArrayVariable var) throws VariableException {
        return (double[][][]) toArray(var, REAL);
    }

    public static double[][][][] getRealFourDimArray(ArrayVariable var) throws VariableException {
        return (double[][][][]) toArray(var, REAL);
    }

    public static int[] getIntSingleDimArray(ArrayVariable var) throws VariableException {
        return (int[]) toArray(var, INT);
    }

    public static int[][] getIntDoubleDimArray(ArrayVariable var) throws VariableException {
        return (int[][]) toArray(var, INT);
    }

    public static int[][][] getIntTripleDimArray(ArrayVariable var) throws VariableException {
        return (int[][][]) toArray(var, INT);
    }

    public static int[][][][] getIntFourDimArray(ArrayVariable var) throws VariableException {
        return (int[][][][]) toArray(var, INT);
    }

    public static String[] getStringSingleDimArray(ArrayVariable var) throws VariableException {
        return (String[]) toArray(var, STRING);
    }

    public static String[][] getStringDoubleDimArray(ArrayVariable var) throws VariableException {
        return (String[][]) toArray(var, STRING);
    }

    public static String[][][] getStringTripleDimArray(ArrayVariable var) throws VariableException {
        return (String[][][]) toArray(var, STRING);
    }

    public static String[][][][] getStringFourDimArray(ArrayVariable var) throws VariableException {
        return (String[][][][]) toArray(var, STRING);
    }

    public static boolean[] getBooleanSingleDimArray(ArrayVariable var) throws VariableException {
        return (boolean[]) toArray(var, BOOLEAN);
    }

    public static boolean[][] getBooleanDoubleDimArray(ArrayVariable var) throws VariableException {
        return (boolean[][]) toArray(var, BOOLEAN);
    }

    public static boolean[][][] getBooleanTripleDimArray(ArrayVariable var) throws VariableException {
        return (boolean[][][]) toArray(var, BOOLEAN);
    }

    public static boolean[][][][] getBooleanFourDimArray(ArrayVariable var) throws VariableException {
        return (boolean[][][][]) toArray(var, BOOLEAN);
    }

    public static Object[] getObjectSingleDimArray(ArrayVariable var) throws VariableException {
        return (Object[]) toArray(var, OBJECT);
    }

    public static Object[][] getObjectDoubleDimArray(ArrayVariable var) throws VariableException {
        return (Object[][]) toArray(var, OBJECT);
    }

    public static Object[][][] getObjectTripleDimArray(ArrayVariable var) throws VariableException {
        return (Object[][][]) toArray(var, OBJECT);
    }

    public static Object[][][][] getObjectFourDimArray(ArrayVariable var) throws VariableException {
        return (Object[][][][]) toArray(var, OBJECT);
    }

    public static Value[] getValueObjectSingleDimArray(ArrayVariable var) throws VariableException {
        return (Value[]) toArray(var, VALUE);
    }

    public static Value[][] getValueObjectDoubleDimArray(ArrayVariable var) throws VariableException {
        return (Value[][]) toArray(var, VALUE);
    }

    public static Value[][][] getValueObjectTripleDimArray(ArrayVariable var) throws VariableException {
        return (Value[][][]) toArray(var, VALUE);
    }

    public static Value[][][][] getValueObjectFourDimArray(ArrayVariable var) throws VariableException {
        return (Value[][][][]) toArray(var, VALUE);
    }

    /** The script type "double[][][]": the real values with the leading dimensions padded to rank 3. */
    public static double[][][] getMatrixSingleDimArray(ArrayVariable var) throws VariableException {
        // A variable of length n becomes [1][1][n].
        return new double[][][] { { getRealSingleDimArray(var) } };
    }

    public static double[][][] getMatrixDoubleDimArray(ArrayVariable var) throws VariableException {
        // A variable of shape [r][c] becomes [1][r][c].
        return new double[][][] { getRealDoubleDimArray(var) };
    }

    public static double[][][] getMatrixTripleDimArray(ArrayVariable var) throws VariableException {
        return getRealTripleDimArray(var);
    }

    /** The first two dimensions are joined, so [a][b][c][d] becomes [a*b][c][d]. */
    public static double[][][] getMatrixFourDimArray(ArrayVariable var) throws VariableException {
        double[][][][] four = getRealFourDimArray(var);
        // Rows are never ragged here, because toArray builds rectangular arrays, so four[0].length
        // fits every i. [2][3][4][5] gives 6 rows, and i = 1, j = 0 lands at k = 3. The rows are
        // shared, not copied.
        double[][][] three = new double[four.length * (four.length > 0 ? four[0].length : 0)][][];
        for (int i = 0, k = 0; i < four.length; i++)
            for (int j = 0; j < four[i].length; j++)
                three[k++] = four[i][j];
        return three;
    }

    /** The script type "byte[][]": each element's text as bytes, so the array is one rank higher. */
    public static byte[][] getByteDoubleDimArray(ArrayVariable var) throws VariableException {
        // A 1-D variable gives byte[][], where row i holds the UTF-8 bytes of element i's string.
        return (byte[][]) toArray(var, BYTES);
    }

    public static byte[][][] getByteTripleDimArray(ArrayVariable var) throws VariableException {
        return (byte[][][]) toArray(var, BYTES);
    }

    public static byte[][][][] getByteFourDimArray(ArrayVariable var) throws VariableException {
        return (byte[][][][]) toArray(var, BYTES);
    }

    public static byte[][][][][] getByteFiveDimArray(ArrayVariable var) throws VariableException {
        return (byte[][][][][]) toArray(var, BYTES);
    }

    public static void setSingleDimArrayFromInterpreter(ArrayVariable var, Object result, Log log)
            throws VariableException {
        // Every setter does the same thing; the rank comes from the variable, not from the
        // method's name.
        fromArray(var, result, log);
    }

    public static void setDoubleDimArrayFromInterpreter(ArrayVariable var, Object result, Log log)
            throws VariableException {
        fromArray(var, result, log);
    }

    public static void setTripleDimArrayFromInterpreter(ArrayVariable var, Object result, Log log)
            throws VariableException {
        fromArray(var, result, log);
    }

    public static void setFourDimArrayFromInterpreter(ArrayVariable var, Object result, Log log)
            throws VariableException {
        fromArray(var, result, log);
    }

    /** A Java array shaped as the variable, each element converted to the kind asked for. */
    private static Object toArray(ArrayVariable var, int kind) throws VariableException {
        int[] dims = var.getDimSize();
        // The shape comes from the variable's dimension sizes; a zero size gives an empty array at
        // that level.
        Object array = Array.newInstance(ELEMENT_TYPES[kind], dims);
        int size = var.getSize();
        for (int flat = 0; flat < size; flat++) {
            Value v = var.getValueObj(flat);
            Object e;
            switch (kind) {
            case REAL: e = v.getAsReal(); break;
            case INT: e = v.getAsInt(); break;
            case STRING: e = v.getAsString(); break;
            case BOOLEAN: e = v.getAsBoolean(); break;
            case OBJECT: e = v.getAsObject(); break;
            case VALUE: e = v; break;
            // The default branch serves BYTES, the only kind the cases above leave.
            default: e = v.getAsString().getBytes(StandardCharsets.UTF_8); break;
            }
            // Walks down to the innermost array using every index but the last. For dims [2, 3]
            // and flat = 4, index is [1, 1], so e goes to array[1][1]. Array.set unboxes the value
            // for primitive arrays.
            Object row = array;
            int[] index = index(flat, dims);
            for (int d = 0; d < dims.length - 1; d++)
                row = Array.get(row, index[d]);
            Array.set(row, index[dims.length - 1], e);
        }
        return array;
    }

    /**
     * Writes a Java array of the variable's rank into it. A sizeable variable takes the array's
     * shape; a fixed one keeps its shape, takes the elements that fit and a warning is logged.
     */
    private static void fromArray(ArrayVariable var, Object result, Log log) throws VariableException {
        int[] dims = var.getDimSize();
        // Rejects a null or non-array result before the variable is touched.
        if (result == null || !result.getClass().isArray())
            throw new VariableException(new IString(CLASS, 99124, "Script result for {0} is not an array.", var.getName()));
        int[] shape = new int[dims.length];
        Object row = result;
        // Takes the length at each level from the first element only, so the other rows of a
        // ragged array are not measured. An empty or non-array level sets its size and every
        // deeper size to 0. For example, a double[2][3] gives [2, 3].
        for (int d = 0; d < dims.length; d++) {
            shape[d] = row != null && row.getClass().isArray() ? Array.getLength(row) : 0;
            row = shape[d] > 0 ? Array.get(row, 0) : null;
        }
        // On a mismatch, a sizeable variable takes the new shape and dims follows, so the copy
        // below walks that shape. A fixed variable keeps its shape, and with a null log no warning
        // is written.
        if (!Arrays.equals(shape, dims)) {
            if (var.isSizeable()) {
                var.setDimSize(shape);
                dims = shape;
            } else if (log != null) {
                log.logWarn(new IString(CLASS, 99125, "The script array for {0} does not match its size; only the elements that fit are set.", var.getName()));
            }
        }
        // The size is read after a possible resize.
        int size = var.getSize();
        for (int flat = 0; flat < size; flat++) {
            int[] index = index(flat, dims);
            Object e = result;
            // Any index out of range, or any level that is not an array, gives null. For a fixed
            // [2][2] given [[1], [2, 3]], element (0, 1) is skipped.
            for (int d = 0; d < dims.length && e != null; d++)
                e = e.getClass().isArray() && index[d] < Array.getLength(e) ? Array.get(e, index[d]) : null;
            // A skipped element, or a null in the script's array, leaves the variable's earlier
            // value in place.
            if (e != null)
                var.getValueObj(flat).setValue(e);
        }
    }

    /** The per-dimension index of a row-order index. */
    private static int[] index(int flat, int[] dims) {
        int[] index = new int[dims.length];
        // The last dimension varies fastest. For dims [2, 3] and flat = 5: d = 1 gives 5 % 3 = 2
        // and flat 1, then d = 0 gives 1 % 2 = 1, so the result is [1, 2]. A zero size yields 0
        // there instead of dividing by zero.
        for (int d = dims.length - 1; d >= 0; d--) {
            index[d] = dims[d] == 0 ? 0 : flat % dims[d];
            flat = dims[d] == 0 ? 0 : flat / dims[d];
        }
        return index;
    }
}
