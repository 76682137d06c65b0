// Stand-in for the host's calculation engine: parses, checks and evaluates the calculator's assignments and loop conditions.
package com.elranex.sdk.calc;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A calculation text bound to a set of variables.
 * <p>
 * The language:
 * <ul>
 * <li>Statement form ({@code create(false)}, the Calculator): one assignment {@code name = expr}
 * a line (or separated by {@code ;}). Expression form ({@code create(true)}, loop conditions and
 * functions): the whole text is one expression; line breaks are blanks.</li>
 * <li>{@code #} starts a comment up to the end of the line. A line {@code #option
 * AllowExceptionalValue} lets NaN and infinite results through; without it they are an
 * error.</li>
 * <li>Names: {@code abc}, a path {@code agg.member}, or a quoted name {@code 'my var'}
 * ({@code ''} for a quote inside). A {@code [...]} right after a quoted name is part of the name
 * unless it holds only integer literals: {@code 'Rel. Ref. Error'[%]} names "Rel. Ref.
 * Error[%]". A name matches a bound variable by name, then by tag, then as a full path.</li>
 * <li>Array elements: {@code g[3]}, {@code m[1,2]} or {@code m[1][2]}; indexes are 0-based, one
 * index on a many-dimension array is the row-order index. A whole array in an expression works
 * element by element.</li>
 * <li>Operators, loosest first: {@code ||}, {@code &&}, {@code == !=}, {@code < <= > >=},
 * {@code + -} ({@code +} joins when a side is a string), {@code * /}, unary {@code - + !},
 * {@code ^} (power). Numbers as in Java, strings in double quotes (backslash escapes).</li>
 * <li>Functions: true() false() pi(), sin cos tan asin acos atan sinh cosh tanh sqrt exp log
 * log10 abs floor ceil round (one argument), atan2 pow (two), min max (any number).</li>
 * </ul>
 */
public class Calculation {
    /** The line that allows NaN and infinite results. */
    public static final String OPTION_ALLOW_EXCEPTIONAL_VALUE = "#option AllowExceptionalValue";

    private static final Class<?> CLASS = Calculation.class;
    private static final Pattern OPTION = Pattern.compile(
            "(?im)^[ \\t]*#[ \\t]*option[ \\t]+AllowExceptionalValue[ \\t]*\\r?(\\n|$)");
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*");
    private static final Pattern INDEX = Pattern.compile("\\s*\\d+\\s*(,\\s*\\d+\\s*)*");
    private static final Pattern SUFFIX = Pattern.compile("([^\\[\\]]+)(\\[([^\\[\\]\\n]*)\\])");
    private static final Pattern NUMBER = Pattern.compile("\\d*\\.?\\d*([eE][-+]?\\d+)?");
    private static final String[] OPS = {"==", "!=", "<=", ">=", "&&", "||", "+", "-", "*", "/", "^",
        "(", ")", "[", "]", ",", "=", "<", ">", "!"};
    private static final String[][] LEVELS = {{"||"}, {"&&"}, {"==", "!="}, {"<", "<=", ">", ">="},
        {"+", "-"}, {"*", "/"}};
    /** Function name to argument count; -1 for one or more. */
    private static final Map<String, Integer> FUNCTIONS = new HashMap<>();

    static {
        for (String f : "sin cos tan asin acos atan sinh cosh tanh sqrt exp log log10 abs floor ceil round"
                .split(" ")) {
            FUNCTIONS.put(f, 1);
        }
        FUNCTIONS.put("true", 0);
        FUNCTIONS.put("false", 0);
        FUNCTIONS.put("pi", 0);
        FUNCTIONS.put("atan2", 2);
        FUNCTIONS.put("pow", 2);
        FUNCTIONS.put("min", -1);
        FUNCTIONS.put("max", -1);
    }

    private static final int NUM = 0, STR = 1, NAME = 2, OP = 3, EOL = 4, EOF = 5, ERR = 6;

    /** True when the text is one expression, false for assignment statements. */
    boolean expression;
    private String text = "";
    private List<Variable> vars = new ArrayList<>();
    private boolean edited;
    /** The parsed statements of the text, kept until the text changes. */
    private List<Node> program;
    private CalculationEditor editor;

    protected Calculation(boolean expression) {
        this.expression = expression;
    }

    /**
     * @param expression true when the text is a single (logical or numeric) expression, as loop
     *        conditions and function definitions are; false when it is assignment statements, one a
     *        line, as the Calculator's
     * @return a calculation with an empty text and no variables
     */
    public static Calculation create(boolean expression) {
        return new Calculation(expression);
    }

    /**
     * @param expression see {@link #create(boolean)}
     * @param text the calculation text
     * @param vars the variables its names bind to
     */
    public static Calculation create(boolean expression, String text, Collection<? extends Variable> vars) {
        Calculation c = create(expression);
        c.setText(text);
        c.setVariables(vars);
        return c;
    }

    public String getText() {
        return text;
    }

    /** Sets the text; clears the edited flag. */
    public void setText(String text) {
        this.text = text == null ? "" : text;
        program = null;
        edited = false;
    }

    /** Switches between the expression form and the statement form (see {@link #create(boolean)}). */
    void setExpression(boolean expression) {
        this.expression = expression;
        program = null;
    }

    /** Binds the names of the text to these variables (a copy of the collection is kept). */
    public void setVariables(Collection<? extends Variable> vars) {
        this.vars = vars == null ? new ArrayList<>() : new ArrayList<>(vars);
    }

    /** @return the bound variables, created ones included */
    public Collection<Variable> getVariables() {
        return vars;
    }

    /** @return true when a renameVar changed the text since it was last set */
    public boolean isEdited() {
        return edited;
    }

    /** @return true when the text holds the line {@value #OPTION_ALLOW_EXCEPTIONAL_VALUE} */
    public boolean isAllowExceptionalValue() {
        return OPTION.matcher(text).find();
    }

    /**
     * Adds the line {@value #OPTION_ALLOW_EXCEPTIONAL_VALUE} at the top of the text, or removes it,
     * so that the setting travels with the text.
     */
    public void setAllowExceptionalValue(boolean allow) {
        if (allow != isAllowExceptionalValue()) {
            setText(allow ? OPTION_ALLOW_EXCEPTIONAL_VALUE + "\n" + text : OPTION.matcher(text).replaceAll(""));
        }
    }

    /** @return the Swing editor of this calculation */
    public CalculationEditor getCalculationEditor() {
        if (editor == null) {
            editor = new CalculationEditor(this);
        }
        return editor;
    }

    /**
     * Evaluates the text against the bound variables. Statements assign their results to the bound
     * variables, in order; an expression is evaluated only.
     *
     * @throws CalcException on a syntax error, an unknown name, a value that does not fit, or a
     *         NaN or infinite result without {@value #OPTION_ALLOW_EXCEPTIONAL_VALUE}
     */
    public void evaluate() throws CalcException {
        run();
    }

    /** @return the value of the last expression statement (for the expression form, the result) */
    private Object run() throws CalcException {
        if (program == null) {
            List<CalcException> errors = new ArrayList<>();
            List<Node> parsed = new Parser().program(errors::add);
            if (!errors.isEmpty()) {
                throw errors.get(0);
            }
            program = parsed;
        }
        boolean allow = isAllowExceptionalValue();
        Object result = null;
        for (Node s : program) {
            result = eval(s.op.equals("=") ? s.args.get(1) : s);
            if (!allow) {
                checkExceptional(result, s.pos);
            }
            if (s.op.equals("=")) {
                assign(s.args.get(0), result, s.pos);
            }
        }
        return result;
    }

    private CalculationField field;

    /** The one-line field of this calculation's text. */
    public CalculationField getCalculationField() {
        if (field == null) {
            field = new CalculationField(this);
        }
        return field;
    }

    /**
     * Evaluates one expression.
     *
     * @return a scalar variable with the result, or an array variable for an array expression
     */
    public static Variable evalExpr(String expr, Collection<? extends Variable> vars) throws CalcException {
        Object r = create(true, expr, vars).run();
        try {
            if (r instanceof Variable) {
                return (Variable) r;
            } else if (r instanceof Arr) {
                Arr a = (Arr) r;
                DtArrayVariable v = new DtArrayVariable("result", typeOf(a.v.length > 0 ? a.v[0] : 0.0),
                        DtVariable.ROLE_PARAMETER, Variable.MODE_OUTPUT, a.dims);
                for (int i = 0; i < a.v.length; i++) {
                    v.getValueList().get(i).setValue(a.v[i]);
                }
                return v;
            }
            DtScalarVariable v = new DtScalarVariable("result", typeOf(r), DtVariable.ROLE_PARAMETER,
                    Variable.MODE_OUTPUT);
            v.getValueObj().setValue(r);
            return v;
        } catch (VariableException e) {
            throw new CalcException(e, e.getMessage(), 0);
        }
    }

    /** Evaluates one expression that gives a single value (a number, boolean or string). */
    public static Value evalScalar(String expr, Collection<? extends Variable> vars) throws CalcException {
        Variable v = evalExpr(expr, vars);
        if (!(v instanceof ScalarVariable)) {
            throw new CalcException("The expression does not give a single value", 0);
        }
        return ((ScalarVariable) v).getValueObj();
    }

    private static String typeOf(Object o) {
        return o instanceof Boolean ? Value.BOOL : o instanceof String ? Value.STRING : Value.REAL;
    }

    /**
     * @return the name as the text writes it: unchanged when it is a plain identifier or path,
     *         quoted otherwise ("my var" gives 'my var', "Err[%]" gives 'Err'[%])
     */
    public static String quoteVarname(String name) {
        if (name == null || PLAIN.matcher(name).matches()) {
            return name;
        }
        Matcher m = SUFFIX.matcher(name);
        if (m.matches() && !INDEX.matcher(m.group(3)).matches()) {
            return quote(m.group(1)) + m.group(2);
        }
        return quote(name);
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /** @return the names the text uses, in order of first use, without duplicates */
    public List<String> getVarNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Tok t : nameTokens()) {
            names.add(t.name);
        }
        return new ArrayList<>(names);
    }

    /**
     * Rewrites each use of a name (and of paths below it, agg.member for agg), however it is
     * written, to the new name; other text stays as it is.
     *
     * @return true when the text changed (isEdited then gives true)
     */
    public boolean renameVar(String oldName, String newName) {
        StringBuilder b = new StringBuilder(text);
        List<Tok> uses = nameTokens();
        for (int i = uses.size() - 1; i >= 0; i--) {
            Tok t = uses.get(i);
            if (t.name.equals(oldName) || t.name.startsWith(oldName + ".")) {
                b.replace(t.start, t.end, quoteVarname(newName + t.name.substring(oldName.length())));
            }
        }
        if (b.toString().equals(text)) {
            return false;
        }
        text = b.toString();
        program = null;
        edited = true;
        return true;
    }

    /**
     * Splits a loop condition into the rows of the loop editor's simple table: clauses
     * {@code name op operand} joined left to right by {@code &&} / {@code ||}, each with up to two
     * opening braces before it and two closing braces after it.
     *
     * @return one row a clause: {logical operator ("", "AND" or "OR"), left braces, parameter
     *         name, comparison, operand type ("P" parameter or "C" constant), operand, right
     *         braces}; true() and false() give the constants true and false
     * @throws CalcException when the text is not of that form
     */
    public List<String[]> convertToLoopCondition() throws CalcException {
        List<Tok> toks = tokenize(text, true);
        List<String[]> rows = new ArrayList<>();
        int p = 0;
        String logical = "";
        while (toks.get(p).kind != EOF) {
            int start = p;
            while (isOp(toks.get(p), "(")) {
                p++;
            }
            String lt = "((".substring(0, Math.min(2, p - start));
            StringBuilder name = new StringBuilder();
            int end = loopName(toks, p, name);
            if (p - start > 2 || end < 0) {
                throw tooComplex(toks.get(p));
            }
            p = end;
            Tok cmp = toks.get(p++);
            if (cmp.kind != OP || !Arrays.asList(LEVELS[2]).contains(cmp.text)
                    && !Arrays.asList(LEVELS[3]).contains(cmp.text)) {
                throw tooComplex(cmp);
            }
            String type = "C";
            String operand;
            Tok o = toks.get(p);
            if (o.kind == NAME && isOp(toks.get(p + 1), "(")) {
                if (!(o.name.equals("true") || o.name.equals("false")) || !isOp(toks.get(p + 2), ")")) {
                    throw tooComplex(o);
                }
                operand = o.name;
                p += 3;
            } else if (o.kind == NAME) {
                type = "P";
                StringBuilder b = new StringBuilder();
                p = loopName(toks, p, b);
                operand = b.toString();
            } else if (isOp(o, "-") && toks.get(p + 1).kind == NUM) {
                operand = "-" + toks.get(p + 1).text;
                p += 2;
            } else if (o.kind == NUM || o.kind == STR) {
                operand = o.text;
                p++;
            } else {
                throw tooComplex(o);
            }
            int close = p;
            while (isOp(toks.get(p), ")")) {
                p++;
            }
            if (p - close > 2) {
                throw tooComplex(toks.get(p - 1));
            }
            rows.add(new String[] {logical, lt, name.toString(), cmp.text, type, operand, "))".substring(0, p - close)});
            Tok next = toks.get(p);
            if (isOp(next, "&&") || isOp(next, "||")) {
                logical = next.text.equals("&&") ? "AND" : "OR";
                p++;
            } else if (next.kind != EOF) {
                throw tooComplex(next);
            }
        }
        return rows;
    }

    private static boolean isOp(Tok t, String op) {
        return t.kind == OP && t.text.equals(op);
    }

    /**
     * Appends the variable name at p, with any [...] indexes after it (x, a.b, m[1,2]), to b.
     *
     * @return the offset after it, or -1 when p holds no variable name
     */
    private static int loopName(List<Tok> toks, int p, StringBuilder b) {
        if (toks.get(p).kind != NAME || isOp(toks.get(p + 1), "(")) {
            return -1;
        }
        b.append(toks.get(p++).name);
        while (isOp(toks.get(p), "[")) {
            do {
                b.append(toks.get(p++).text);
            } while (!isOp(toks.get(p - 1), "]") && toks.get(p).kind != EOF);
        }
        return p;
    }

    private static CalcException tooComplex(Tok t) {
        return new CalcException("The condition is not a list of comparisons joined by && and ||"
                + (t.kind == EOF ? "" : " (at '" + t.text + "')"), t.start);
    }

    /** The name tokens that are variable uses (not function names). */
    private List<Tok> nameTokens() {
        List<Tok> toks = tokenize(text, expression);
        List<Tok> out = new ArrayList<>();
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            if (t.kind == NAME && !(toks.get(i + 1).kind == OP && toks.get(i + 1).text.equals("("))) {
                out.add(t);
            }
        }
        return out;
    }

    /** @return the bound variables (top-level ones, created ones included) that the text uses */
    public List<Variable> getInUseParameters() {
        List<Variable> out = new ArrayList<>();
        for (String n : getVarNames()) {
            Variable v = find(vars, n);
            while (v != null && v.getParentVariable() != null) {
                v = v.getParentVariable();
            }
            if (v != null && !out.contains(v)) {
                out.add(v);
            }
        }
        return out;
    }

    /**
     * Parses the text and reports to the listener: each syntax error (errorEvent; the scan stops
     * when it returns false), then each name used (createVarEvent, in order of first use; the scan
     * stops when it returns false).
     *
     * @param unboundOnly true to report only the names that no bound variable has
     * @return true when the text has no syntax error
     */
    public boolean scan(boolean unboundOnly, CalcListener listener) {
        boolean[] state = {true, true};  // no error so far, go on
        Parser p = new Parser();
        p.program(e -> {
            state[0] = false;
            state[1] = listener.errorEvent(e);
            return state[1];
        });
        if (state[1]) {
            for (Use u : uses(p.refs)) {
                if ((!unboundOnly || find(vars, u.name) == null)
                        && !listener.createVarEvent(u.name, u.assigned ? Variable.MODE_OUTPUT : Variable.MODE_INPUT,
                                u.dims != null ? Variable.STRUCTURE_ARRAY : Variable.STRUCTURE_SCALAR, null, u.dims, null)) {
                    break;
                }
            }
        }
        return state[0];
    }

    /**
     * Adds a new parameter to the bound variables (see {@link CalcListener#createVarEvent} for the
     * arguments); a bound variable of that name is returned as it is.
     *
     * @param initialValue null, or the first value of a new scalar
     * @return the new (or existing) variable
     */
    public Variable createVar(String name, int varType, int valueType, String units, int[] dims,
            Object initialValue, Variable primitiveValue) throws VariableException {
        if (name == null || name.trim().isEmpty()) {
            throw new VariableException("A variable needs a name");
        }
        Variable v = find(vars, name);
        if (v != null) {
            return v;
        }
        String type = primitiveValue != null && primitiveValue.getType() != null ? primitiveValue.getType()
                : Value.REAL;
        int mode = varType == Variable.MODE_OUTPUT ? Variable.MODE_OUTPUT : Variable.MODE_INPUT;
        if (valueType == Variable.STRUCTURE_ARRAY) {
            DtArrayVariable a = new DtArrayVariable(name, type, DtVariable.ROLE_PARAMETER, mode,
                    dims == null ? new int[] {0} : dims);
            a.setSizeable(true);
            v = a;
        } else {
            DtScalarVariable s = new DtScalarVariable(name, type, DtVariable.ROLE_PARAMETER, mode);
            if (initialValue != null) {
                s.getValueObj().setValue(initialValue);
            }
            v = s;
        }
        vars.add(v);
        return v;
    }

    /**
     * Adds to the report an error for each syntax error and for each name that the text uses and no
     * bound variable has.
     */
    public void validate(DtComponent component, List<? super ValidationResult> report) {
        for (CalcException e : errors(true)) {
            report.add(new ValidationResult(3, component, new IString(CLASS, 1, "Error in line {0}: {1}",
                    lineOf(e.getStart()), e.getMessage())));
        }
    }

    /** The syntax errors, then (when names is true) an error for each unbound name. */
    List<CalcException> errors(boolean names) {
        List<CalcException> out = new ArrayList<>();
        Parser p = new Parser();
        p.program(out::add);
        if (names) {
            LinkedHashSet<String> seen = new LinkedHashSet<>();
            for (Node r : p.refs) {
                if (find(vars, r.name) == null && seen.add(r.name)) {
                    out.add(new CalcException("Parameter \"" + r.name + "\" does not exist", r.pos));
                }
            }
        }
        return out;
    }

    private int lineOf(int pos) {
        int line = 1;
        for (int i = 0; i < Math.min(pos, text.length()); i++) {
            line += text.charAt(i) == '\n' ? 1 : 0;
        }
        return line;
    }

    // ---------------------------------------------------------------- binding and evaluation

    /** The variable of that name, tag, or full path (agg.member), or null. */
    private static Variable find(Collection<? extends Variable> list, String name) {
        for (Variable v : list) {
            if (name.equals(v.getName())) {
                return v;
            }
        }
        for (Variable v : list) {
            if (name.equals(v.getTag())) {
                return v;
            }
        }
        for (Variable v : list) {
            for (String key : new String[] {v.getName(), v.getTag()}) {
                if (v instanceof AggregateVariable && key != null && name.startsWith(key + ".")) {
                    Variable m = find(((AggregateVariable) v).getMemberList(), name.substring(key.length() + 1));
                    if (m != null) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private Variable bound(Node ref) throws CalcException {
        Variable v = find(vars, ref.name);
        if (v == null) {
            throw new CalcException("Unknown parameter \"" + ref.name + "\"", ref.pos);
        }
        return v;
    }

    /** A whole array's value: its dimensions and its elements in row order. */
    private static final class Arr {
        final int[] dims;
        final Object[] v;

        Arr(int[] dims, Object[] v) {
            this.dims = dims;
            this.v = v;
        }
    }

    private Object eval(Node n) throws CalcException {
        switch (n.op) {
            case "num":
            case "str":
                return n.value;
            case "ref":
                return read(n);
            case "&&":
                return truth(eval(n.args.get(0)), n.pos) && truth(eval(n.args.get(1)), n.pos);
            case "||":
                return truth(eval(n.args.get(0)), n.pos) || truth(eval(n.args.get(1)), n.pos);
            case "call":
                return call(n);
            default:
                Object a = eval(n.args.get(0));
                return n.args.size() == 1 ? zip(n.op.equals("-") ? "neg" : n.op, a, 0.0, n.pos)
                        : zip(n.op, a, eval(n.args.get(1)), n.pos);
        }
    }

    private Object call(Node n) throws CalcException {
        List<Object> a = new ArrayList<>();
        for (Node x : n.args) {
            a.add(eval(x));
        }
        switch (n.name) {
            case "true":
                return true;
            case "false":
                return false;
            case "pi":
                return Math.PI;
            case "min":
            case "max":
                double r = Double.NaN;
                for (Object o : a) {
                    for (Object x : o instanceof Arr ? ((Arr) o).v : new Object[] {o}) {
                        double d = num(x, n.pos);
                        r = Double.isNaN(r) ? d : n.name.equals("min") ? Math.min(r, d) : Math.max(r, d);
                    }
                }
                return r;
            default:
                return zip(n.name, a.get(0), a.size() > 1 ? a.get(1) : 0.0, n.pos);
        }
    }

    /** Applies op element by element when a side is an array, to the values otherwise. */
    private static Object zip(String op, Object l, Object r, int pos) throws CalcException {
        if (!(l instanceof Arr) && !(r instanceof Arr)) {
            return scalar(op, l, r, pos);
        }
        Arr shape = l instanceof Arr ? (Arr) l : (Arr) r;
        if (l instanceof Arr && r instanceof Arr && ((Arr) l).v.length != ((Arr) r).v.length) {
            throw new CalcException("Arrays of different sizes in '" + op + "'", pos);
        }
        Object[] out = new Object[shape.v.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = scalar(op, l instanceof Arr ? ((Arr) l).v[i] : l, r instanceof Arr ? ((Arr) r).v[i] : r, pos);
        }
        return new Arr(shape.dims, out);
    }

    private static Object scalar(String op, Object a, Object b, int pos) throws CalcException {
        switch (op) {
            case "+":
                return a instanceof String || b instanceof String ? str(a) + str(b) : num(a, pos) + num(b, pos);
            case "-":
                return num(a, pos) - num(b, pos);
            case "*":
                return num(a, pos) * num(b, pos);
            case "/":
                return num(a, pos) / num(b, pos);
            case "^":
            case "pow":
                return Math.pow(num(a, pos), num(b, pos));
            case "atan2":
                return Math.atan2(num(a, pos), num(b, pos));
            case "==":
                return same(a, b, pos);
            case "!=":
                return !same(a, b, pos);
            case "<":
            case "<=":
            case ">":
            case ">=":
                return order(op, a, b, pos);
            case "!":
                return !truth(a, pos);
            case "neg":
                return -num(a, pos);
            case "+1":
                return num(a, pos);
            default:
                return function(op, num(a, pos));
        }
    }

    private static double function(String f, double x) {
        switch (f) {
            case "sin": return Math.sin(x);
            case "cos": return Math.cos(x);
            case "tan": return Math.tan(x);
            case "asin": return Math.asin(x);
            case "acos": return Math.acos(x);
            case "atan": return Math.atan(x);
            case "sinh": return Math.sinh(x);
            case "cosh": return Math.cosh(x);
            case "tanh": return Math.tanh(x);
            case "sqrt": return Math.sqrt(x);
            case "exp": return Math.exp(x);
            case "log": return Math.log(x);
            case "log10": return Math.log10(x);
            case "abs": return Math.abs(x);
            case "floor": return Math.floor(x);
            case "ceil": return Math.ceil(x);
            default: return Math.round(x);
        }
    }

    private static boolean same(Object a, Object b, int pos) throws CalcException {
        if (a instanceof String && b instanceof String) {
            return a.equals(b);
        } else if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a, pos) == truth(b, pos);
        }
        return num(a, pos) == num(b, pos);
    }

    /** The comparisons: strings by text, else by number (NaN compares false). */
    private static boolean order(String op, Object a, Object b, int pos) throws CalcException {
        double c;
        if (a instanceof String && b instanceof String) {
            c = ((String) a).compareTo((String) b);
        } else {
            double x = num(a, pos);
            double y = num(b, pos);
            c = x < y ? -1 : x > y ? 1 : x == y ? 0 : Double.NaN;
        }
        return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
    }

    private static double num(Object o, int pos) throws CalcException {
        if (o instanceof Double) {
            return (Double) o;
        } else if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        } else if (o instanceof String) {
            try {
                return Double.parseDouble(((String) o).trim());
            } catch (NumberFormatException e) {
                throw new CalcException("\"" + o + "\" is not a number", pos);
            }
        }
        throw new CalcException("A single value is needed here, not " + describe(o), pos);
    }

    private static boolean truth(Object o, int pos) throws CalcException {
        if (o instanceof String) {
            String s = ((String) o).trim();
            return s.equalsIgnoreCase("true") || s.equals("1");
        }
        return o instanceof Boolean ? (Boolean) o : num(o, pos) != 0;
    }

    private static String describe(Object o) {
        return o instanceof Variable ? "aggregate \"" + ((Variable) o).getName() + "\"" : "an array";
    }

    private static String str(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o) && Math.abs((Double) o) < 1e15) {
            return Long.toString(((Double) o).longValue());
        }
        return String.valueOf(o);
    }

    private static Object valueOf(Value v) throws VariableException {
        Object o = v.getAsObject();
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        return o instanceof Boolean ? o : v.getAsString();
    }

    /** A variable's value: a scalar, an element, an {@link Arr} for a whole array, the aggregate itself. */
    private Object read(Node ref) throws CalcException {
        Variable v = bound(ref);
        try {
            if (!ref.args.isEmpty()) {
                return valueOf(element(v, ref));
            } else if (v instanceof ScalarVariable) {
                return valueOf(((ScalarVariable) v).getValueObj());
            } else if (v instanceof ArrayVariable) {
                List<Value> list = ((ArrayVariable) v).getValueList();
                Object[] o = new Object[list.size()];
                for (int i = 0; i < o.length; i++) {
                    o[i] = valueOf(list.get(i));
                }
                return new Arr(((ArrayVariable) v).getDimSize(), o);
            }
            return v;
        } catch (VariableException e) {
            throw new CalcException(e, e.getMessage(), ref.pos);
        }
    }

    private Value element(Variable v, Node ref) throws CalcException, VariableException {
        if (!(v instanceof ArrayVariable)) {
            throw new CalcException("\"" + ref.name + "\" is not an array", ref.pos);
        }
        int[] idx = new int[ref.args.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = (int) Math.round(num(eval(ref.args.get(i)), ref.pos));
        }
        return ((ArrayVariable) v).getValueObj(idx);
    }

    private void assign(Node target, Object val, int pos) throws CalcException {
        Variable v = find(vars, target.name);
        if (v == null) {
            throw new CalcException("Cannot assign to unknown parameter \"" + target.name + "\"", pos);
        }
        try {
            if (!target.args.isEmpty()) {
                element(v, target).setValue(single(val, pos));
            } else if (v instanceof ScalarVariable) {
                ((ScalarVariable) v).getValueObj().setValue(single(val, pos));
            } else if (v instanceof ArrayVariable && val instanceof Arr) {
                ArrayVariable a = (ArrayVariable) v;
                Arr x = (Arr) val;
                if (!Arrays.equals(a.getDimSize(), x.dims)) {
                    if (!a.isSizeable() && a.getSize() != x.v.length) {
                        throw new CalcException("Array \"" + target.name + "\" has " + a.getSize()
                                + " elements, the result " + x.v.length, pos);
                    }
                    a.setDimSize(x.dims);
                }
                for (int i = 0; i < x.v.length; i++) {
                    a.getValueList().get(i).setValue(x.v[i]);
                }
            } else if (v instanceof ArrayVariable && !(val instanceof Variable)) {
                for (Value e : ((ArrayVariable) v).getValueList()) {
                    e.setValue(val);
                }
            } else if (val instanceof Variable) {
                v.assignFrom((Variable) val);
            } else {
                throw new CalcException("Cannot assign a value to aggregate \"" + target.name + "\"", pos);
            }
        } catch (VariableException e) {
            throw new CalcException(e, e.getMessage(), pos);
        }
    }

    private static Object single(Object val, int pos) throws CalcException {
        if (val instanceof Arr || val instanceof Variable) {
            throw new CalcException("Cannot assign " + describe(val) + " to a single value", pos);
        }
        return val;
    }

    private static void checkExceptional(Object val, int pos) throws CalcException {
        for (Object o : val instanceof Arr ? ((Arr) val).v : new Object[] {val}) {
            if (o instanceof Double && (((Double) o).isNaN() || ((Double) o).isInfinite())) {
                throw new CalcException("The result is " + o + "; add the line "
                        + OPTION_ALLOW_EXCEPTIONAL_VALUE + " to allow exceptional values", pos);
            }
        }
    }

    // ---------------------------------------------------------------- tokens and parser

    private static final class Tok {
        final int kind;
        final String text;
        final int start;
        final int end;
        /** The unquoted name of a NAME, the content of a STR. */
        String name;

        Tok(int kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    /** Splits the text into tokens, ending with EOF (after an ERR token, if any). */
    private static List<Tok> tokenize(String s, boolean expression) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int st = i;
            if (c == '#') {
                while (i < n && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '\n' || c == ';') {
                i++;
                if (!expression) {
                    out.add(new Tok(EOL, String.valueOf(c), st, i));
                }
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                Matcher m = NUMBER.matcher(s).region(i, n);
                m.lookingAt();
                i = m.end();
                out.add(new Tok(NUM, s.substring(st, i), st, i));
            } else if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; i < n && s.charAt(i) != '"' && s.charAt(i) != '\n'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\' && i + 1 < n) {
                        d = s.charAt(++i);
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d;
                    }
                    b.append(d);
                }
                if (i >= n || s.charAt(i) != '"') {
                    out.add(new Tok(ERR, "Unterminated string", st, i));
                    break;
                }
                out.add(new Tok(STR, s.substring(st, ++i), st, i));
                out.get(out.size() - 1).name = b.toString();
            } else if (c == '\'' || Character.isLetter(c) || c == '_') {
                StringBuilder name = new StringBuilder();
                while (true) {
                    if (s.charAt(i) == '\'') {
                        i = quoted(s, i, name);
                        if (i < 0) {
                            break;
                        }
                    } else {
                        while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
                            name.append(s.charAt(i++));
                        }
                    }
                    if (i + 1 < n && s.charAt(i) == '.'
                            && (s.charAt(i + 1) == '\'' || Character.isLetter(s.charAt(i + 1)) || s.charAt(i + 1) == '_')) {
                        name.append('.');
                        i++;
                    } else {
                        break;
                    }
                }
                if (i < 0) {
                    out.add(new Tok(ERR, "Unterminated quoted name", st, n));
                    break;
                }
                out.add(new Tok(NAME, s.substring(st, i), st, i));
                out.get(out.size() - 1).name = name.toString();
            } else {
                String op = null;
                for (String o : OPS) {
                    if (s.startsWith(o, i)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    out.add(new Tok(ERR, "Unexpected character '" + c + "'", st, st + 1));
                    break;
                }
                i += op.length();
                out.add(new Tok(OP, op, st, i));
            }
        }
        out.add(new Tok(EOF, "", n, n));
        return out;
    }

    /**
     * Reads the quoted name at i into name, with a [...] right after it unless that holds only
     * integer indexes.
     *
     * @return the offset after it, or -1 when the quote is not closed on its line
     */
    private static int quoted(String s, int i, StringBuilder name) {
        for (int j = i + 1; j < s.length() && s.charAt(j) != '\n'; j++) {
            if (s.charAt(j) == '\'' && s.startsWith("''", j)) {
                name.append('\'');
                j++;
            } else if (s.charAt(j) == '\'') {
                int k = s.indexOf(']', j + 1);
                int nl = s.indexOf('\n', j + 1);
                if (s.startsWith("[", j + 1) && k > 0 && (nl < 0 || k < nl)
                        && !INDEX.matcher(s.substring(j + 2, k)).matches()) {
                    name.append(s, j + 1, k + 1);
                    return k + 1;
                }
                return j + 1;
            } else {
                name.append(s.charAt(j));
            }
        }
        return -1;
    }

    /** A parsed node: "num"/"str" (value), "ref" (name, args = indexes), "call" (name, args), "=", or an operator. */
    private static final class Node {
        final String op;
        final String name;
        final Object value;
        final int pos;
        final List<Node> args = new ArrayList<>();
        /** For a ref: it is the target of an assignment. */
        boolean target;

        Node(String op, String name, Object value, int pos, Node... args) {
            this.op = op;
            this.name = name;
            this.value = value;
            this.pos = pos;
            this.args.addAll(Arrays.asList(args));
        }
    }

    /** Recursive-descent parser of the current text. */
    private final class Parser {
        final List<Tok> toks = tokenize(text, expression);
        int p;
        /** Every variable use, in text order. */
        final List<Node> refs = new ArrayList<>();

        Tok peek() {
            return toks.get(p);
        }

        boolean at(String op) {
            return peek().kind == OP && peek().text.equals(op);
        }

        boolean eat(String op) {
            if (at(op)) {
                p++;
                return true;
            }
            return false;
        }

        CalcException error() {
            Tok t = peek();
            if (t.kind == ERR) {
                return new CalcException(t.text, t.start);
            } else if (t.kind == EOF || t.kind == EOL) {
                return new CalcException("Unexpected end of " + (t.kind == EOF ? "text" : "line"),
                        p > 0 ? toks.get(p - 1).start : t.start);
            }
            return new CalcException("Unexpected '" + t.text + "'", t.start);
        }

        /**
         * @param onError hears each syntax error and gives true to go on with the next statement,
         *        false to stop
         * @return the statements parsed without error
         */
        List<Node> program(Predicate<CalcException> onError) {
            List<Node> out = new ArrayList<>();
            while (peek().kind != EOF) {
                if (peek().kind == EOL) {
                    p++;
                    continue;
                }
                int start = peek().start;
                try {
                    Node s;
                    if (expression) {
                        s = binary(0);
                    } else {
                        Node target = ref();
                        target.target = true;
                        if (!eat("=")) {
                            throw error();
                        }
                        s = new Node("=", null, null, start, target, binary(0));
                    }
                    if (peek().kind != EOL && peek().kind != EOF) {
                        throw error();
                    }
                    out.add(s);
                } catch (CalcException e) {
                    if (!onError.test(e)) {
                        return out;
                    }
                    while (peek().kind != EOL && peek().kind != EOF) {
                        p++;
                    }
                }
            }
            if (expression && toks.size() == 1) {
                onError.test(new CalcException("The expression is empty", 0));
            }
            return out;
        }

        Node ref() throws CalcException {
            Tok t = peek();
            if (t.kind != NAME) {
                throw error();
            }
            p++;
            Node r = new Node("ref", t.name, null, t.start);
            refs.add(r);
            while (eat("[")) {
                do {
                    r.args.add(binary(0));
                } while (eat(","));
                if (!eat("]")) {
                    throw error();
                }
            }
            return r;
        }

        Node binary(int level) throws CalcException {
            if (level == LEVELS.length) {
                return unary();
            }
            Node l = binary(level + 1);
            while (peek().kind == OP && Arrays.asList(LEVELS[level]).contains(peek().text)) {
                Tok t = toks.get(p++);
                l = new Node(t.text, null, null, t.start, l, binary(level + 1));
            }
            return l;
        }

        Node unary() throws CalcException {
            if (at("-") || at("+") || at("!")) {
                Tok t = toks.get(p++);
                return new Node(t.text.equals("+") ? "+1" : t.text, null, null, t.start, unary());
            }
            Node base = primary();
            if (at("^")) {
                Tok t = toks.get(p++);
                return new Node("^", null, null, t.start, base, unary());
            }
            return base;
        }

        Node primary() throws CalcException {
            Tok t = peek();
            if (t.kind == NUM) {
                p++;
                try {
                    return new Node("num", null, Double.parseDouble(t.text), t.start);
                } catch (NumberFormatException e) {
                    throw new CalcException("Bad number '" + t.text + "'", t.start);
                }
            } else if (t.kind == STR) {
                p++;
                return new Node("str", null, t.name, t.start);
            } else if (eat("(")) {
                Node e = binary(0);
                if (!eat(")")) {
                    throw error();
                }
                return e;
            } else if (t.kind == NAME && toks.get(p + 1).kind == OP && toks.get(p + 1).text.equals("(")) {
                return call();
            }
            return ref();
        }

        Node call() throws CalcException {
            Tok t = toks.get(p);
            p += 2;
            Integer arity = t.text.equals(t.name) ? FUNCTIONS.get(t.name) : null;
            if (arity == null) {
                throw new CalcException("Unknown function '" + t.text + "'", t.start);
            }
            Node c = new Node("call", t.name, null, t.start);
            if (!at(")")) {
                do {
                    c.args.add(binary(0));
                } while (eat(","));
            }
            if (!eat(")")) {
                throw error();
            }
            if (arity >= 0 ? c.args.size() != arity : c.args.isEmpty()) {
                throw new CalcException("Function " + t.name + " takes " + (arity >= 0 ? arity : "one or more")
                        + " argument(s)", t.start);
            }
            return c;
        }
    }

    /** How the text uses one name. */
    private static final class Use {
        final String name;
        boolean assigned;
        /** Null when never indexed. */
        int[] dims;

        Use(String name) {
            this.name = name;
        }
    }

    private static List<Use> uses(List<Node> refs) {
        Map<String, Use> m = new LinkedHashMap<>();
        for (Node r : refs) {
            Use u = m.computeIfAbsent(r.name, Use::new);
            u.assigned |= r.target;
            if (!r.args.isEmpty()) {
                int[] d = Arrays.copyOf(u.dims == null ? new int[0] : u.dims,
                        Math.max(r.args.size(), u.dims == null ? 0 : u.dims.length));
                for (int i = 0; i < r.args.size(); i++) {
                    Node x = r.args.get(i);
                    d[i] = Math.max(d[i], x.op.equals("num") ? (int) (double) (Double) x.value + 1 : 1);
                }
                u.dims = d;
            }
        }
        return new ArrayList<>(m.values());
    }
}
