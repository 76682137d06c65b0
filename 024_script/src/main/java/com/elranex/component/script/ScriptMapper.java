package com.elranex.component.script;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.log.Log;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.io.StringReader;

import koala.dynamicjava.interpreter.TreeInterpreter;

/**
 * Converts parameters between their DataForge form and the form used in a script.
 */
public final class ScriptMapper {
    /**
     * Owner class passed to every IString message built in this file.
     */
    private static final transient Class<?> CLASS = ScriptMapper.class;

    /**
     * Converts a primitive value into its primitive object representation.
     */
    private static Object getScalarVariableAsPrimitive(ScalarVariable var, String type)
            throws VariableException {
        // Type names match case-insensitively. "long" gives a Long, "int" an Integer narrowed to
        // int. "boolean" and any unrecognised type give the value's own object form. A null result
        // makes getDynamicJavaForm throw.
        Value val = var.getValueObj();
        Object javaObj;
        if (type.equalsIgnoreCase("double")) {
            javaObj = new Double(val.getAsReal());
        } else if (type.equalsIgnoreCase("long")) {
            javaObj = new Long(val.getAsLong());
        } else if (type.equalsIgnoreCase("int")) {
            javaObj = new Integer((int)val.getAsInt());
        } else if (type.equalsIgnoreCase("string")) {
            javaObj = val.getAsString();
        } else if (type.equalsIgnoreCase("boolean")) {
            javaObj = val.getAsObject();
        } else {
            // Any other type is passed on as its object value.
            javaObj = val.getAsObject();
        }
        return javaObj;
    }

    /**
     * Converts an array value into its array primitives representation.
     */
    private static Object getArrayVariableAsPrimitiveArray(ArrayVariable var, String type)
            throws VariableException {
        Object javaObj = null;
        // Only the number of dimensions picks the helper; the sizes stay inside var. Only ranks 1
        // to 4 are handled. Any other rank, or a type string not listed here, leaves javaObj null
        // and ends in the VariableException below.
        int dims = var.getDimSize().length;

        // Construct a Java array of primitives.
        if (type.equalsIgnoreCase("double[]")) {
            switch (dims) {
            case 1:
                javaObj = ArrayVariableHelper.getRealSingleDimArray(var);
                break;
            case 2:
                javaObj = ArrayVariableHelper.getRealDoubleDimArray(var);
                break;
            case 3:
                javaObj = ArrayVariableHelper.getRealTripleDimArray(var);
                break;
            case 4:
                javaObj = ArrayVariableHelper.getRealFourDimArray(var);
                break;
            default:
                break;
            }

        } else if (type.equalsIgnoreCase("long[]")
                   || type.equalsIgnoreCase("int[]")) {
            switch (dims) {
            case 1:
                javaObj = ArrayVariableHelper.getIntSingleDimArray(var);
                break;
            case 2:
                javaObj = ArrayVariableHelper.getIntDoubleDimArray(var);
                break;
            case 3:
                javaObj = ArrayVariableHelper.getIntTripleDimArray(var);
                break;
            case 4:
                javaObj = ArrayVariableHelper.getIntFourDimArray(var);
                break;
            default:
                break;
            }

        } else if (type.equalsIgnoreCase("string[]")) {
            switch (dims) {
            case 1:
                javaObj = ArrayVariableHelper.getStringSingleDimArray(var);
                break;
            case 2:
                javaObj = ArrayVariableHelper.getStringDoubleDimArray(var);
                break;
            case 3:
                javaObj = ArrayVariableHelper.getStringTripleDimArray(var);
                break;
            case 4:
                javaObj = ArrayVariableHelper.getStringFourDimArray(var);
                break;
            default:
                break;
            }

        } else if (type.equalsIgnoreCase("boolean[]")) {
            switch (dims) {
            case 1:
                javaObj = ArrayVariableHelper.getBooleanSingleDimArray(var);
                break;
            case 2:
                javaObj = ArrayVariableHelper.getBooleanDoubleDimArray(var);
                break;
            case 3:
                javaObj = ArrayVariableHelper.getBooleanTripleDimArray(var);
                break;
            case 4:
                javaObj = ArrayVariableHelper.getBooleanFourDimArray(var);
                break;
            default:
                break;
            }

        } else if (type.equalsIgnoreCase("byte[][]")) {
            // For "byte[][]" each helper name is one rank above the variable's dimension count,
            // matching the extra [] in the type. For example, a one-dimensional variable goes to
            // getByteDoubleDimArray.
            switch (dims) {
            case 1:
                javaObj = ArrayVariableHelper.getByteDoubleDimArray(var);
                break;
            case 2:
                javaObj = ArrayVariableHelper.getByteTripleDimArray(var);
                break;
            case 3:
                javaObj = ArrayVariableHelper.getByteFourDimArray(var);
                break;
            case 4:
                javaObj = ArrayVariableHelper.getByteFiveDimArray(var);
                break;
            default:
                break;
            }

        } else if (type.equalsIgnoreCase("double[][][]")) {
            // "double[][][]" uses the Matrix helpers, which take the same dimension count as the
            // variable.
            switch (dims) {
            case 1:
                javaObj = ArrayVariableHelper.getMatrixSingleDimArray(var);
                break;
            case 2:
                javaObj = ArrayVariableHelper.getMatrixDoubleDimArray(var);
                break;
            case 3:
                javaObj = ArrayVariableHelper.getMatrixTripleDimArray(var);
                break;
            case 4:
                javaObj = ArrayVariableHelper.getMatrixFourDimArray(var);
                break;
            default:
                break;
            }

        } else if (type.equalsIgnoreCase("object[]")) {
            switch (dims) {
            case 1:
                javaObj = ArrayVariableHelper.getObjectSingleDimArray(var);
                break;
            case 2:
                javaObj = ArrayVariableHelper.getObjectDoubleDimArray(var);
                break;
            case 3:
                javaObj = ArrayVariableHelper.getObjectTripleDimArray(var);
                break;
            case 4:
                javaObj = ArrayVariableHelper.getObjectFourDimArray(var);
                break;
            default:
                break;
            }

        }

        // A null from a helper is reported the same way as an unsupported type or rank.
        if (javaObj == null) {
            throw new VariableException(
                    new IString(CLASS, 99123, "Script variable has no valid representation as an array of primitives.")); //$NON-NLS-1$
        }

        return javaObj;
    }

    /**
     * Converts an array value into a Value Array representation.
     */
    private static Object getArrayAsValueArray(ArrayVariable var)
            throws VariableException {
        Object javaObj = null;
        int dims = var.getDimSize().length;

        // Unlike the primitive case, the type string plays no part here; only ranks 1 to 4 are
        // accepted.
        switch (dims) {
        case 1:
            javaObj = ArrayVariableHelper.getValueObjectSingleDimArray(var);
            break;
        case 2:
            javaObj = ArrayVariableHelper.getValueObjectDoubleDimArray(var);
            break;
        case 3:
            javaObj = ArrayVariableHelper.getValueObjectTripleDimArray(var);
            break;
        case 4:
            javaObj = ArrayVariableHelper.getValueObjectFourDimArray(var);
            break;
        default:
            throw new VariableException(
                    new IString(CLASS, 59651, "Script variable has no valid representation as an array of Value objects.")); //$NON-NLS-1$
        }

        return javaObj;
    }

    /**
     * Returns the parameter as a structure that can be processed by the script interpreter.
     *
     * @param param  The parameter.
     * @param paramType  The type of parameter as a String.
     * @return  Object that represents the parameter in the script.
     * @throws VariableException
     */
    public static Object getDynamicJavaForm(Variable param, String paramType)
            throws VariableException {
        // Get info about var type, defaults to primitive if neither "variable" nor "value" is named
        int scriptType = ScriptMapper.getVarType(paramType);
        // Setup the Java values using the paramVar.
        Object javaObj = null;

        // Structure 1 is scalar and 2 is array. Structure 3 is handed over as the Variable itself,
        // whatever paramType says. Any other structure leaves javaObj null and throws below.
        // Examples: "double" on a scalar gives a Double, "Value" gives its Value, and "Variable[]"
        // gives param.
        switch (param.getStructure()) {
        case 1: // scalar
            switch (scriptType) {
            case 0: // primitive
                javaObj = getScalarVariableAsPrimitive((ScalarVariable)param,
                                                       paramType);
                break;
            case 1: // Value
                javaObj = ((ScalarVariable)param).getValueObj();
                break;
            case 2: // Variable
                // Falls into default, which only breaks, so param is returned as is.
                javaObj = param;
            default:
                break;
            }
            break;

        case 2: // array
            // Determine if we should convert it into primitives, DataForge Value objects, or DataForge Variable object.
            scriptType = ScriptMapper.getVarType(paramType);
            switch (scriptType) {
            case 0:
                // Construct a Java array of primitives.
                javaObj = getArrayVariableAsPrimitiveArray((ArrayVariable)param,
                                                           paramType);
                break;

            case 1:
                // Construct a JAVA array of DataForge Value objects.
                javaObj = getArrayAsValueArray((ArrayVariable)param);
                break;

            case 2:
                // Pass it the entire variable.
                javaObj = param;
                break;

            default:
                break;
            }
            break;

        case 3:
            javaObj = param;

        default:
            break;
        }

        // Reached for unsupported structures, types and ranks, and for any conversion that
        // produced null.
        if (javaObj == null) {
            throw new VariableException(new IString(CLASS, 27944, "Parameter has no valid representation in the script.")); //$NON-NLS-1$
        }
        return javaObj;
    }

    /**
     * Imports all the necessary classes into the script so that each script
     * doesn't have to do so explicitly. This makes for clearer scripts the user.
     *
     * @param ti
     */
    public static void interpretImportStatements(TreeInterpreter ti) {
        // Interpret a bunch of statements.
        StringReader in = new StringReader(getImports());
        ti.interpret(in, "imports"); //$NON-NLS-1$
        in.close();
    }

    /**
     * Gets the imports needed.
     *
     * @return The statements that will import the classes needed for the script.
     */
    private static String getImports() {
        StringBuffer imports = new StringBuffer();
        // Each statement ends in a newline; every script run by the interpreter can use these
        // names without importing them.
        imports.append("import com.elranex.sdk.vars.*;\n");
        imports.append("import com.elranex.common.i18n.IString;\n");
        imports.append("import com.elranex.sdk.log.*;\n");
        imports.append("import java.io.File;\n");

        return imports.toString();
    }

    /**
     * Returns an integer value that corresponds to the type of parameter passed in:
     * 2 for a Variable, 1 for a Value and 0 for a primitive.
     *
     * @param paramType  The type of the parameter, e.g. "double", "int[]", "value", "variable".
     * @return int  2, 1 or 0.
     */
    public static int getVarType(String paramType) {

        // Matching is by substring after lower-casing, and "variable" is tested before "value". So
        // "Variable[]" gives 2, "value" or "Value[]" gives 1, and "double[]" gives 0. A null
        // paramType throws NullPointerException.
        String lowerCaseParamType = paramType.toLowerCase().trim();
        if (lowerCaseParamType.indexOf("variable") >= 0) {
            return 2;
        }
        else if (lowerCaseParamType.indexOf("value") >= 0) {
            return 1;
        }
        else {
            return 0;
        }
    }

    /**
     * Sets a DataForge parameter from the Java object that was processed.
     *
     * @param var                The parameter being set.
     * @param result             The object returned by the interpreter.
     * @param log Log
     * @throws VariableException
     */
    public static void setParameterFromDynamicJava(Variable var, Object result, Log log)
            throws VariableException {
        // Structures other than 1 (scalar) and 2 (array) leave var unchanged without notice, while
        // getDynamicJavaForm throws for them.
        switch (var.getStructure()) {
        case 1: // scalar
            setPrimitiveVariableFromInterpreter((ScalarVariable)var, result);
            break;

        case 2: // array
            setArrayVariableFromInterpreter((ArrayVariable)var, result, log);
            break;

        default:
            break;
        }

    }

    /**
     * This sets a primitive scalar variable from the Interpreter. Since the interpreter
     * returns Object, which may be a Double, a String . ., We can just set the value.
     *
     * @param var
     * @param result
     */
    private static void setPrimitiveVariableFromInterpreter(ScalarVariable var,
                                                            Object result)
            throws VariableException {
        // result is passed to setValue unconverted; any conversion or rejection is up to the
        // Value.
        var.getValueObj().setValue(result);
    }

    /**
     * Places the value of the array into an existing DataForge array variable,
     * depending on the number of its dimensions.
     */
    private static void setArrayVariableFromInterpreter(ArrayVariable var,
            Object result, Log log)
            throws VariableException {

        // Check the dimensionality of the array.
        int[] var_dimSize = var.getDimSize();
        // Ranks outside 1 to 4 leave the variable unchanged without error.
        switch (var_dimSize.length) {
        case 1:
            ArrayVariableHelper.setSingleDimArrayFromInterpreter(var, result,
                    log);
            break;
        case 2:
            ArrayVariableHelper.setDoubleDimArrayFromInterpreter(var, result,
                    log);
            break;
        case 3:
            ArrayVariableHelper.setTripleDimArrayFromInterpreter(var, result,
                    log);
            break;
        case 4:
            ArrayVariableHelper.setFourDimArrayFromInterpreter(var, result, log);
            break;
        default:
            break;
        }
    }
}
