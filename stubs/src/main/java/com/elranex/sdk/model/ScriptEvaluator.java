// Stand-in for the host's script evaluator: runs a script in BeanShell (DYNAMICJAVA) or Jython (JYTHON), the parameters it references bound by their script type and its outputs written back.
package com.elranex.sdk.model;

import com.elranex.sdk.log.Log;
import com.elranex.sdk.model.exceptions.ScriptException;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableCollection;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;

public class ScriptEvaluator {
    /** The app data key that says how a parameter is handed to a script: primitive (default), value or variable. */
    public static final String TYPE_KEY = "scriptVarType";
    /** What every Java-like script may use without importing it. */
    private static final String IMPORTS = "import com.elranex.sdk.vars.*;\nimport com.elranex.common.i18n.IString;\n"
            + "import com.elranex.sdk.log.*;\nimport java.io.File;\n";
    private static boolean jythonReady;

    private final Script.Language language;
    private final Log log;
    private final Map<String, Object> globals = new LinkedHashMap<>();
    private final List<File> classPath = new ArrayList<>();
    private VariableCollection parameters;
    private String app = "Script";

    ScriptEvaluator(Script.Language language, Log log) {
        this.language = language;
        this.log = log;
    }

    /** A global name the script sees as it is (jobLog, runtimeEnv, localDir). */
    public void put(String name, Object value) {
        globals.put(name, value);
    }

    /** The parameters that the script's references name, and the app data that holds their script types. */
    public void setParameters(VariableCollection parameters, String app) {
        this.parameters = parameters;
        this.app = app;
    }

    /** Input File parameters that hold a .jar or .zip go on the script's class path. */
    public void searchFileParameters(VariableCollection parameters) {
        for (Variable v : parameters.getList()) {
            if (v instanceof ScalarVariable && Value.FILE.equals(v.getType()) && v.getMode() != Variable.MODE_OUTPUT) {
                File f;
                try {
                    f = ((FileValueType) ((ScalarVariable) v).getValueObj()).getLocalFile();
                } catch (VariableException e) {
                    continue; // held in the model outside a run (the editor's test run)
                }
                if (f != null && f.getName().toLowerCase().matches(".*\\.(jar|zip)")) {
                    classPath.add(f);
                }
            }
        }
    }

    /** Runs the script; then the referenced parameters that are not inputs take the script's values. */
    public Object eval(String text) throws ScriptException {
        Map<String, VariableReference> refs = new LinkedHashMap<>();
        String code = substitute(text, refs);
        try {
            Map<String, Object> bound = new LinkedHashMap<>(globals);
            for (Map.Entry<String, VariableReference> r : refs.entrySet()) {
                bound.put(r.getKey(), toScript(r.getValue()));
            }
            Map<String, Object> after = new LinkedHashMap<>();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            Object result;
            try {
                result = language == Script.Language.JYTHON ? runJython(code, bound, refs, after, out)
                        : runJava(code, bound, refs, after, new java.io.PrintStream(out, true));
            } finally {
                for (String line : out.toString().split("\\R")) {
                    if (log != null && !line.isEmpty()) {
                        log.logInfo(line);
                    }
                }
            }
            for (Map.Entry<String, Object> a : after.entrySet()) {
                fromScript(refs.get(a.getKey()), a.getValue());
            }
            return result;
        } catch (VariableException e) {
            throw new ScriptException(e, e.getMessage());
        }
    }

    /** The script with each parameter reference replaced by a name the language accepts. */
    private String substitute(String text, Map<String, VariableReference> refs) throws ScriptException {
        Matcher m = FileUtil.PARAMETER_REFERENCE.matcher(text);
        Map<String, String> names = new LinkedHashMap<>();
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String path = m.group(1).trim();
            String name = names.get(path);
            if (name == null) {
                if (parameters == null) {
                    throw new ScriptException("No parameters for the reference to " + path);
                }
                try {
                    VariableReference ref = new VariableReference(parameters, path);
                    name = path.replaceAll("[^A-Za-z0-9_]", "_");
                    if (!Character.isJavaIdentifierStart(name.charAt(0))) {
                        name = "_" + name;
                    }
                    while (refs.containsKey(name)) {
                        name += "_";
                    }
                    names.put(path, name);
                    refs.put(name, ref);
                } catch (RuntimeException e) {
                    throw new ScriptException(e, "Unknown parameter in the script: " + path);
                }
            }
            m.appendReplacement(sb, quoteReplacement(name));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The script type of the parameter: primitive, value or variable. */
    private String scriptType(VariableReference ref) {
        String t = ref.getVariable().getAppData(app, TYPE_KEY);
        return t == null ? "primitive" : t;
    }

    /** The object the script sees for the referenced parameter, element or member. */
    private Object toScript(VariableReference ref) throws VariableException {
        DtVariable var = ref.getVariable();
        String type = scriptType(ref);
        if (ref.getIndexes() != null) {
            return type.equals("variable") ? ((ArrayVariable) var).getElement(ref.getIndexes())
                    : type.equals("value") ? ref.getValueObj() : primitive(ref.getValueObj());
        }
        if (type.equals("variable") || var.getStructure() == Variable.STRUCTURE_AGGREGATE) {
            return var;
        }
        if (var instanceof ScalarVariable) {
            Value v = ((ScalarVariable) var).getValueObj();
            return type.equals("value") ? v : primitive(v);
        }
        ArrayVariable a = (ArrayVariable) var;
        Class<?> element = type.equals("value") ? Value.class : elementClass(var.getType());
        Object array = Array.newInstance(element, a.getDimSize());
        for (int flat = 0; flat < a.getSize(); flat++) {
            Value v = a.getValueObj(flat);
            int[] index = index(flat, a.getDimSize());
            Object row = array;
            for (int d = 0; d < index.length - 1; d++) {
                row = Array.get(row, index[d]);
            }
            Array.set(row, index[index.length - 1], type.equals("value") ? v : primitive(v));
        }
        return array;
    }

    private static Class<?> elementClass(String datatype) {
        return Value.REAL.equals(datatype) ? double.class : Value.INTEGER.equals(datatype) ? int.class
                : Value.BOOL.equals(datatype) ? boolean.class : Value.STRING.equals(datatype) ? String.class
                : Value.class;
    }

    private static Object primitive(Value v) throws VariableException {
        String t = v.getType();
        return Value.REAL.equals(t) ? (Object) v.getAsReal() : Value.INTEGER.equals(t) ? (Object) v.getAsInt()
                : Value.BOOL.equals(t) ? (Object) v.getAsBoolean() : Value.STRING.equals(t) ? v.getAsString() : v;
    }

    /** Writes what the script left in a primitive parameter that is not an input. */
    private void fromScript(VariableReference ref, Object result) throws VariableException {
        DtVariable var = ref.getVariable();
        if (var.getMode() == Variable.MODE_INPUT || !scriptType(ref).equals("primitive") || result == null
                || var.getStructure() == Variable.STRUCTURE_AGGREGATE) {
            return;
        }
        if (ref.getIndexes() != null || var instanceof ScalarVariable) {
            if (!(result instanceof Value)) {
                ref.getValueObj().setValue(result);
            }
            return;
        }
        ArrayVariable a = (ArrayVariable) var;
        int[] shape = new int[a.getDimSize().length];
        Object row = result;
        for (int d = 0; d < shape.length; d++) {
            shape[d] = length(row);
            row = shape[d] > 0 ? item(row, 0) : null;
        }
        if (a.isSizeable() && !java.util.Arrays.equals(shape, a.getDimSize())) {
            a.setDimSize(shape);
        }
        for (int flat = 0; flat < a.getSize(); flat++) {
            Object e = result;
            for (int i : index(flat, a.getDimSize())) {
                e = i < length(e) ? item(e, i) : null;
            }
            if (e != null) {
                a.getValueObj(flat).setValue(e);
            }
        }
    }

    private static int length(Object a) {
        return a == null ? 0 : a.getClass().isArray() ? Array.getLength(a) : a instanceof List ? ((List<?>) a).size() : 0;
    }

    private static Object item(Object a, int i) {
        return a.getClass().isArray() ? Array.get(a, i) : ((List<?>) a).get(i);
    }

    private static int[] index(int flat, int[] dims) {
        int[] index = new int[dims.length];
        for (int d = dims.length - 1; d >= 0; d--) {
            index[d] = dims[d] == 0 ? 0 : flat % dims[d];
            flat = dims[d] == 0 ? 0 : flat / dims[d];
        }
        return index;
    }

    private Object runJava(String code, Map<String, Object> bound, Map<String, VariableReference> refs,
            Map<String, Object> after, java.io.PrintStream out) throws ScriptException {
        bsh.Interpreter bsh = new bsh.Interpreter();
        bsh.setOut(out);
        bsh.setErr(out);
        try {
            for (File f : classPath) {
                bsh.getClassManager().addClassPath(f.toURI().toURL());
            }
            bsh.eval(IMPORTS);
            for (Map.Entry<String, Object> b : bound.entrySet()) {
                bsh.set(b.getKey(), b.getValue());
            }
            Object result = bsh.eval(code);
            for (String name : refs.keySet()) {
                after.put(name, bsh.get(name));
            }
            return result;
        } catch (bsh.TargetError e) {
            throw new ScriptException(e.getTarget(), String.valueOf(e.getTarget()));
        } catch (bsh.EvalError e) {
            throw new ScriptException(e, e.getMessage());
        } catch (java.io.IOException e) {
            throw new ScriptException(e, e.getMessage());
        }
    }

    private Object runJython(String code, Map<String, Object> bound, Map<String, VariableReference> refs,
            Map<String, Object> after, java.io.OutputStream out) throws ScriptException {
        PythonInterpreter py = newJython();
        py.setOut(out);
        py.setErr(out);
        try {
            for (File f : classPath) {
                py.getSystemState().path.append(new PyString(f.getPath()));
            }
            for (Map.Entry<String, Object> b : bound.entrySet()) {
                py.set(b.getKey(), b.getValue());
            }
            py.exec(code);
            for (String name : refs.keySet()) {
                PyObject o = py.get(name);
                after.put(name, o == null ? null : o.__tojava__(Object.class));
            }
            return null;
        } catch (PyException e) {
            Object java = e.value == null ? null : e.value.__tojava__(Throwable.class);
            if (java instanceof Throwable) {
                throw new ScriptException((Throwable) java, String.valueOf(java));
            }
            String s = e.toString().trim();
            throw new ScriptException(e, s.substring(s.lastIndexOf('\n') + 1));
        } finally {
            py.cleanup();
        }
    }

    /** A Jython interpreter; Jython starts once, without its site packages. */
    static synchronized PythonInterpreter newJython() {
        if (!jythonReady) {
            Properties p = new Properties();
            p.setProperty("python.import.site", "false");
            p.setProperty("python.cachedir.skip", "true");
            p.setProperty("python.console.encoding", "UTF-8");
            PythonInterpreter.initialize(System.getProperties(), p, new String[0]);
            jythonReady = true;
        }
        return new PythonInterpreter();
    }

    /** The syntax error of the script (its parameter references read as names), or null. */
    public static String syntaxError(Script script) {
        String code = FileUtil.PARAMETER_REFERENCE.matcher(script.getText()).replaceAll("_p");
        try {
            if (script.getLanguage() == Script.Language.JYTHON) {
                newJython().compile(code);
            } else {
                bsh.Parser parser = new bsh.Parser(new java.io.StringReader(code));
                while (!parser.Line()) {
                    parser.popNode();
                }
            }
            return null;
        } catch (PyException e) {
            return e.toString().trim();
        } catch (bsh.ParseException | bsh.TokenMgrError e) {
            return e.getMessage();
        }
    }

    /** Path to script type (primitive, value, variable) of each parameter or member that has one. */
    public static Map<String, String> getParamScriptTypes(DtComponent component, String app) {
        Map<String, String> types = new LinkedHashMap<>();
        collectTypes(new ArrayList<Variable>(component.getParameterList()), app, types);
        return types;
    }

    private static void collectTypes(List<Variable> vars, String app, Map<String, String> types) {
        for (Variable v : vars) {
            String t = v.getAppData(app, TYPE_KEY);
            if (t != null) {
                types.put(VariableUtil.getVariablePathAsString(v), t);
            }
            if (v instanceof DtAggregateVariable) {
                collectTypes(((DtAggregateVariable) v).getMemberList(), app, types);
            }
        }
    }

    /** Stores each parameter's script type in its app data. */
    public static void storeScriptType(VariableCollection parameters, String app, Map<String, String> types)
            throws VariableException {
        for (Map.Entry<String, String> t : types.entrySet()) {
            VariableUtil.findVariable(parameters, t.getKey()).setAppData(app, TYPE_KEY, t.getValue());
        }
    }

    /** The text as a literal replacement for Matcher.appendReplacement. */
    public static String quoteReplacement(String s) {
        return Matcher.quoteReplacement(s);
    }
}
