/*
 * Static helpers for the script component. They recognise the three pseudo variables and fetch
 * their runtime values, list the candidate script types for a model variable, map Java classes to
 * script type names and those to model data types when new variables are created, and scan script
 * text for exit calls. Two static tables back the type mapping: classToScript folds Java primitive
 * and String names into four script base types, and scriptToEsiType maps those base types to the
 * data type names used by createVar. The private constructor prevents instantiation.
 */
package com.elranex.component.script.util;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.regexp.RE;
import org.apache.regexp.RECompiler;
import org.apache.regexp.RESyntaxException;

public final class ScriptUtil
{
    private static final transient Class CLASS = ScriptUtil.class;

    private ScriptUtil() { }

    public static boolean isPseudoVariable(String varPath)
    {
        // Names are trimmed and compared case-insensitively; unlike getPseudoVariableValue,
        // surrounding spaces are ignored here.
        String varName = varPath.trim();
        if( varName.equalsIgnoreCase("jobLog") ) {
            return true;
        } else if( varName.equalsIgnoreCase("localDir") ) {
            return true;
        } else if( varName.equalsIgnoreCase("runtimeEnv") ) {
            return true;
        }
        return false;
    }

    /**
     * Returns the job log, the local directory, or the runtime environment itself, and null for
     * any other path.
     */
    public static Object getPseudoVariableValue(String varPath, RuntimeEnv simEnv) throws RtException
    {
        if( varPath.equalsIgnoreCase("jobLog") ) {
            return simEnv.getJobLog();
        } else if( varPath.equalsIgnoreCase("localDir") ) {
            return simEnv.getLocalDir();
        } else if( varPath.equalsIgnoreCase("runtimeEnv") ) {
            return simEnv;
        }

        return null;
    }

    /**
     * Dispatches on the variable's interface; a variable of none of the three kinds, or one whose
     * getType throws, gives an empty list.
     */
    public static ArrayList getVarType(Variable param)
    {
        ArrayList varTypes = new ArrayList();

        try {
            if (param instanceof ScalarVariable) {
                varTypes = getJavaType(param.getType(),"ScalarVariable");
            } else if (param instanceof ArrayVariable) {
                varTypes = getJavaType(param.getType(), "ArrayVariable");
            } else if (param instanceof AggregateVariable) {
                varTypes = getJavaType(param.getType(), "AggregateVariable");
            }
        } catch (VariableException ex) {
            // don't worry about this one
        }

        return varTypes;
    }

    /**
     * Candidates are listed as the primitive form, then the Value wrapper, then the variable kind;
     * for example, an Integer scalar gives [int, IntegerValue, ScalarVariable], and Mappings.add
     * uses the first element. File has no primitive form, so its first candidate is FileValue.
     * Unknown data types, and aggregates of any data type, get only the kind.
     */
    public static ArrayList getJavaType(String type, String variableType)
    {
        ArrayList varTypes = new ArrayList();

        if (type.equals("com.elranex.datatype.Real")) {
            if (variableType.equalsIgnoreCase("ArrayVariable")) {
                varTypes.add("double[]");
                varTypes.add("RealValue[]");
            } else if (variableType.equalsIgnoreCase("ScalarVariable")) {
                varTypes.add("double");
                varTypes.add("RealValue");
            }
            varTypes.add(variableType);
        } else if (type.equals("com.elranex.datatype.String")) {
            if ( variableType.equalsIgnoreCase("ArrayVariable")) {
                varTypes.add("String[]");
                varTypes.add("StringValue[]");
            } else if (variableType.equalsIgnoreCase("ScalarVariable")) {
                varTypes.add("String");
                varTypes.add("StringValue");
            }
            varTypes.add(variableType);
        } else if (type.equals("com.elranex.datatype.Integer")) {
            if (variableType.equalsIgnoreCase("ArrayVariable")) {
                varTypes.add("int[]");
                varTypes.add("IntegerValue[]");
            } else if (variableType.equalsIgnoreCase("ScalarVariable")) {
                varTypes.add("int");
                varTypes.add("IntegerValue");
            }
            varTypes.add(variableType);
        } else if (type.equals("com.elranex.datatype.Bool")) {
            if (variableType.equalsIgnoreCase("ArrayVariable")) {
                varTypes.add("boolean[]");
                varTypes.add("BooleanValue[]");
            } else if (variableType.equalsIgnoreCase("ScalarVariable")) {
                varTypes.add("boolean");
                varTypes.add("BooleanValue");
            }
            varTypes.add(variableType);
        } else if (type.equals("com.elranex.datatype.File")) {
            if (variableType.equalsIgnoreCase("ArrayVariable")) {
                varTypes.add("FileValue[]");
            } else if (variableType.equalsIgnoreCase("ScalarVariable")) {
                varTypes.add("FileValue");
            }
            varTypes.add(variableType);
        } else {
            varTypes.add(variableType);
        }

        return varTypes;
    }
    
    /**
     * @param scriptStr The contents (formula) of the script.
     * @param model     Not used.
     * @return True if System.exit is called in the script, false otherwise.
     */
    public static boolean ifSystemExitInScript(String scriptStr, MetaModel model)
    {
        if( scriptStr ==null || scriptStr.trim().length()==0 )
            return false;
        
        // RE.match searches for the pattern anywhere in the text, and the \s* parts allow
        // whitespace around the dots and before the parenthesis, so "System . exit (0)" counts as
        // a call.
        try {
            RECompiler rc = null;
            RE matcher = null;
            
            rc = new RECompiler();
            matcher = new RE();
            String regStr;

            regStr = "System\\s*\\.\\s*exit\\s*\\(";
            matcher.setProgram(rc.compile(regStr));
            if( matcher.match(scriptStr) )
                return true;

            // Also catches the same exit call made through Runtime.getRuntime().
            regStr = "Runtime\\s*\\.\\s*getRuntime\\s*\\(\\s*\\)\\s*\\.\\s*exit\\s*\\(";
            matcher.setProgram(rc.compile(regStr));
            if( matcher.match(scriptStr) )
                return true;

        } catch( RESyntaxException ex ) {
            // This exception cannot be thrown because we should have an error-free expression.  But
            //   just in case, let's at least report the exception, but let's not stop processing.
            SysLog.log(3, ex, new IString(CLASS, 32645, "Unable to check for calls to exit() due to coding error."));
        }

        return false;
    }

    /**
     * Every integer width folds to "int" and float to "double"; this is why saved "long" types are
     * read back as "int" in Mappings.loadFrom.
     */
    private static final HashMap<String, String> classToScript = new HashMap<String, String>();
    static {
        classToScript.put("int",        "int");
        classToScript.put("short",      "int");
        classToScript.put("byte",       "int");
        classToScript.put("long",       "int");
        classToScript.put("double",     "double");
        classToScript.put("float",      "double");
        classToScript.put("boolean",    "boolean");
        classToScript.put("String",     "String");
    }

    private static final HashMap<String, String> scriptToEsiType = new HashMap<String, String>();
    static {
        scriptToEsiType.put("int",      "com.elranex.datatype.Integer");
        scriptToEsiType.put("double",   "com.elranex.datatype.Real");
        scriptToEsiType.put("boolean",  "com.elranex.datatype.Bool");
        scriptToEsiType.put("String",   "com.elranex.datatype.String");
    }

    /**
     * All array dimensions collapse to a single "[]": getSimpleName of long[][] is "long[][]",
     * which is cut to "long", mapped to "int" and returned as "int[]". Other unmapped classes that
     * implement Variable map to ScalarVariable or ArrayVariable, and anything else returns null.
     */
    public static String getScriptType(Class type) {
        if( type == null )
            return null;

        // discard array types like double[][][]
        String typeStr = type.getSimpleName();
        boolean isArray = typeStr.indexOf('[')>=0;
        if( isArray )
            typeStr = typeStr.substring(0, typeStr.indexOf('['));

        // try to convert the class name to a supported script type
        String scriptType = classToScript.get(typeStr);
        if( (scriptType != null) && isArray ) {
            scriptType = scriptType + "[]";
        } else if ( (scriptType == null) && Variable.class.isAssignableFrom(type) ) {
            if( ScalarVariable.class.isAssignableFrom(type) )
                scriptType = "ScalarVariable";
            else if( ArrayVariable.class.isAssignableFrom(type) )
                scriptType = "ArrayVariable";
        }

        return scriptType;
    }

    /**
     * The data type comes from the script type with its brackets removed, so a script type outside
     * the four base types gives a null esiType. The number of dimensions comes from the Java
     * class: double[][] gives 2 and dimPositions {3, 3}, producing a sizeable array variable. A
     * null class gives a scalar.
     */
    public static DtVariable createVar(String varPath, String scriptType, Class type) throws VariableException {
        if( scriptType.indexOf('[')>=0 )
            scriptType = scriptType.substring(0, scriptType.indexOf('['));
        String esiType = scriptToEsiType.get(scriptType);

        // count the array dimensions
        int dimensions = 0;
        while( (type != null) && (type.isArray()) ) {
            dimensions++;
            type = type.getComponentType();
        }

        DtVariable newVar = null;
        if( dimensions == 0 ) {
            newVar = DtModelManager.createScalarVariable(varPath, esiType, 1, 2, null, null);
        } else {
            int dimPositions[] = new int[dimensions];
            for( int i=0; i<dimensions; i++ ) {
                dimPositions[i] = 3;
            }
            newVar = DtModelManager.createArrayVariable(varPath, esiType, 1, 2, dimPositions);
            ((DtArrayVariable)newVar).setSizeable(true);
        }
        return newVar;
    }
}
