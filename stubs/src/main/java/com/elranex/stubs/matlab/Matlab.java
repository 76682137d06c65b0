// Stand-in for the MATLAB program: runs the -r startup script and then standard input in a small interpreter of the MATLAB language (stubs/bin/matlab starts it).
package com.elranex.stubs.matlab;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The language is the part of MATLAB that scripts and the MATLAB component send: numbers, char
 * arrays, matrices, logicals and structs; arithmetic, comparisons, concatenation, indexing and
 * ranges; if, for, while, try/catch; command syntax (diary off, clear x); Java classes on the
 * javaaddpath and their methods; and the functions in {@link #call}.
 */
public class Matlab {
    /** A matrix of doubles, logicals or chars, kept in row order. */
    static final class Mat {
        /**
         * Only double, logical and char values exist here, besides structs and Java objects;
         * MATLAB also has single, the integer classes, cell arrays and string arrays.
         */
        static final int DOUBLE = 0, LOGICAL = 1, CHAR = 2;
        final int rows, cols, kind;
        final double[] d;

        Mat(int rows, int cols, int kind, double[] d) {
            this.rows = rows;
            this.cols = cols;
            this.kind = kind;
            this.d = d;
        }

        static Mat num(double x) {
            return new Mat(1, 1, DOUBLE, new double[] {x});
        }

        static Mat bool(boolean b) {
            return new Mat(1, 1, LOGICAL, new double[] {b ? 1 : 0});
        }

        static Mat str(String s) {
            double[] d = new double[s.length()];
            for (int i = 0; i < d.length; i++) {
                d[i] = s.charAt(i);
            }
            return new Mat(s.isEmpty() ? 0 : 1, s.length(), CHAR, d);
        }

        int n() {
            return d.length;
        }

        String text() {
            StringBuilder b = new StringBuilder();
            for (double x : d) {
                b.append((char) x);
            }
            return b.toString();
        }

        Mat as(int k) {
            return new Mat(rows, cols, k, d);
        }
    }

    /** A MATLAB error: its message and identifier. */
    static final class MError extends RuntimeException {
        final String id;

        MError(String id, String message) {
            super(message);
            this.id = id;
        }

        MError(String message) {
            this("", message);
        }
    }

    /** Ends the program (quit). */
    static final class Quit extends RuntimeException {
    }

    private final Map<String, Object> vars = new HashMap<>();
    private final List<URL> javaPath = new ArrayList<>();
    private ClassLoader loader = Matlab.class.getClassLoader();
    private String lastError = "";
    private String lastErrorId = "";
    private Writer diary;
    private File cwd = new File(System.getProperty("user.dir"));

    public static void main(String[] args) throws IOException {
        Matlab m = new Matlab();
        try {
            for (int i = 0; i + 1 < args.length; i++) {
                if (args[i].equals("-r")) {
                    m.run(args[i + 1]);
                }
            }
            // then the prompt: commands from standard input until it ends
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                m.run(line);
            }
        } catch (Quit q) {
            // quit
        }
        m.stopDiary();
        System.exit(0);
    }

    /** Runs statements; an error is reported on the console as MATLAB does and ends them. */
    void run(String code) {
        try {
            exec(new Parser(code).program(), vars);
        } catch (Quit q) {
            throw q;
        } catch (RuntimeException re) {
            MError e = error(re);
            setLastError(e);
            print("Error: " + e.getMessage() + "\n");
        }
    }

    /** Any failure of a statement is a MATLAB error. */
    private static MError error(RuntimeException e) {
        return e instanceof MError ? (MError) e : new MError("MATLAB:error", String.valueOf(e));
    }

    private void setLastError(MError e) {
        lastError = e.getMessage();
        lastErrorId = e.id;
    }

    // ------------------------------------------------------------------ console

    void print(String s) {
        System.out.print(s);
        System.out.flush();
        // The diary receives only printed output here; MATLAB's diary also records the commands
        // that are typed.
        if (diary != null) {
            try {
                diary.write(s);
                diary.flush();
            } catch (IOException e) {
                stopDiary();
            }
        }
    }

    private void stopDiary() {
        if (diary != null) {
            try {
                diary.close();
            } catch (IOException e) {
                // already gone
            }
            diary = null;
        }
    }

    /** The echo of an assignment or expression not ended by a semicolon. */
    void display(String name, Object v) {
        if (v instanceof Map) {
            StringBuilder b = new StringBuilder("\n" + name + " = \n\n");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append("    ").append(e.getKey()).append(": ").append(brief(e.getValue())).append('\n');
            }
            print(b + "\n\n");
        } else {
            print("\n" + name + " =\n\n" + body(v) + "\n\n\n");
        }
    }

    private static String brief(Object v) {
        if (v instanceof Mat && ((Mat) v).kind == Mat.CHAR && ((Mat) v).rows <= 1) {
            return "'" + ((Mat) v).text() + "'";
        } else if (v instanceof Mat && ((Mat) v).n() == 1) {
            return body(v).trim();
        } else if (v instanceof Mat) {
            return "[" + ((Mat) v).rows + "x" + ((Mat) v).cols + " double]";
        }
        return "[" + (v == null ? "0x1 struct" : v.getClass().getName()) + "]";
    }

    private static String body(Object v) {
        if (!(v instanceof Mat)) {
            return String.valueOf(v);
        }
        Mat m = (Mat) v;
        if (m.kind == Mat.CHAR) {
            if (m.n() == 0) {
                return "     ''";
            }
            StringBuilder b = new StringBuilder();
            for (int r = 0; r < m.rows; r++) {
                b.append(r > 0 ? "\n" : "").append(new Mat(1, m.cols, Mat.CHAR,
                        Arrays.copyOfRange(m.d, r * m.cols, (r + 1) * m.cols)).text());
            }
            return b.toString();
        }
        if (m.n() == 0) {
            return "     []";
        }
        boolean ints = Arrays.stream(m.d).allMatch(x -> x == Math.rint(x) && Math.abs(x) < 1e9);
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < m.rows; r++) {
            b.append(r > 0 ? "\n" : "");
            for (int c = 0; c < m.cols; c++) {
                double x = m.d[r * m.cols + c];
                b.append(m.kind == Mat.LOGICAL ? String.format("%4d", (long) x)
                        : ints ? String.format("%6d", (long) x) : String.format("%10.4f", x));
            }
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ syntax tree

    /** A statement: kind, expression(s), body and the echo flag. */
    static final class Stmt {
        String kind; // expr, assign, cmd, if, while, for, try
        String name; // assigned variable, loop variable, catch variable, command name
        Node expr;
        List<String> words;
        List<Node> conds = new ArrayList<>();
        List<List<Stmt>> bodies = new ArrayList<>();
        boolean echo;
    }

    /** An expression node: op with children, or a leaf (num, str, id). */
    static final class Node {
        final String op;
        final Object val;
        final List<Node> kids;

        Node(String op, Object val, Node... kids) {
            this.op = op;
            this.val = val;
            this.kids = new ArrayList<>(Arrays.asList(kids));
        }
    }

    /** Tokens and a recursive-descent parser of the language. */
    static final class Parser {
        /**
         * Only these words take command syntax here; MATLAB allows command syntax for any function
         * name, so a line such as "hold on" is not read as a command in this stub.
         */
        private static final List<String> COMMANDS = Arrays.asList("diary", "clear", "clc", "import",
                "format", "close", "more", "warning", "cd", "quit", "exit", "clearvars", "disp");
        private final List<String[]> toks = new ArrayList<>(); // {type, text, spaceBefore}
        private int p;

        Parser(String src) {
            lex(src);
        }

        private void lex(String s) {
            int i = 0;
            int depth = 0;
            int parens = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                boolean space = false;
                while (c == ' ' || c == '\t' || c == '\r') {
                    space = true;
                    if (++i >= s.length()) {
                        return;
                    }
                    c = s.charAt(i);
                }
                String prev = toks.isEmpty() ? "" : toks.get(toks.size() - 1)[0];
                boolean valueBefore = prev.equals("num") || prev.equals("str") || prev.equals("id")
                        || (prev.equals("op") && ")]'".contains(last()) && !last().isEmpty());
                if (c == '%') {
                    while (i < s.length() && s.charAt(i) != '\n') {
                        i++;
                    }
                    continue;
                }
                if (c == '.' && s.startsWith("...", i)) {
                    while (i < s.length() && s.charAt(i) != '\n') {
                        i++;
                    }
                    i++;
                    continue;
                }
                if (depth > 0 && space && valueBefore && startsValue(s, i)) {
                    add("sep", ",", false);
                }
                boolean stmtStart = depth == 0 && parens == 0 && (toks.isEmpty() || prev.equals("sep"));
                if (c == '\n' || c == ';' || (c == ',' && depth == 0)) {
                    add("sep", depth > 0 ? ";" : c == '\n' ? "\n" : "" + c, space);
                    i++;
                } else if (c == ',') {
                    add("sep", ",", space);
                    i++;
                } else if (Character.isLetter(c)) {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
                        j++;
                    }
                    String w = s.substring(i, j);
                    int k = j;
                    while (k < s.length() && (s.charAt(k) == ' ' || s.charAt(k) == '\t')) {
                        k++;
                    }
                    if (stmtStart && COMMANDS.contains(w) && k > j && k < s.length() && "=(;,\n%'".indexOf(s.charAt(k)) < 0) {
                        int e = k;
                        while (e < s.length() && ";,\n%".indexOf(s.charAt(e)) < 0) {
                            e++;
                        }
                        add("cmd", w + " " + s.substring(k, e).trim(), space);
                        i = e;
                    } else {
                        add("id", w, space);
                        i = j;
                    }
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        if (s.charAt(j) == '.' && j + 1 < s.length() && "*/^'".indexOf(s.charAt(j + 1)) >= 0) {
                            break;
                        }
                        j++;
                    }
                    if (j < s.length() && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
                        j++;
                        if (j < s.length() && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                            j++;
                        }
                        while (j < s.length() && Character.isDigit(s.charAt(j))) {
                            j++;
                        }
                    }
                    add("num", s.substring(i, j), space);
                    i = j;
                } else if ((c == '\'' && !(valueBefore && !space)) || c == '"') {
                    StringBuilder b = new StringBuilder();
                    int j = i + 1;
                    while (true) {
                        if (j >= s.length() || s.charAt(j) == '\n') {
                            throw new MError("A quoted string is not terminated.");
                        }
                        if (s.charAt(j) == c) {
                            if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                                b.append(c);
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        b.append(s.charAt(j++));
                    }
                    add("str", b.toString(), space);
                    i = j + 1;
                } else {
                    String op = null;
                    for (String o : new String[] {"==", "~=", "!=", "<=", ">=", "&&", "||", ".*", "./", ".^", ".'"}) {
                        if (s.startsWith(o, i)) {
                            op = o;
                            break;
                        }
                    }
                    if (op == null) {
                        op = "" + c;
                        if ("+-*/\\^<>=&|~!()[]{}.:'@".indexOf(c) < 0) {
                            throw new MError("The input character '" + c + "' is not valid in MATLAB statements.");
                        }
                    }
                    parens += op.equals("(") ? 1 : op.equals(")") && parens > 0 ? -1 : 0;
                    if (op.equals("[") || op.equals("{")) {
                        depth++;
                    }
                    if (op.equals("]") || op.equals("}")) {
                        depth = Math.max(0, depth - 1);
                    }
                    add("op", op, space);
                    i += op.length();
                }
            }
        }

        /** Inside brackets, whether a blank before s[i] separates elements ([1 -2], not [1 - 2]). */
        private static boolean startsValue(String s, int i) {
            char c = s.charAt(i);
            if (c == '+' || c == '-') {
                return i + 1 < s.length() && s.charAt(i + 1) != ' ' && s.charAt(i + 1) != '=';
            }
            return Character.isLetterOrDigit(c) || c == '(' || c == '[' || c == '\'' || c == '"' || c == '@'
                    || (c == '~' && !(i + 1 < s.length() && s.charAt(i + 1) == '='))
                    || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)));
        }

        private String last() {
            return toks.isEmpty() ? "" : toks.get(toks.size() - 1)[1];
        }

        private void add(String type, String text, boolean space) {
            toks.add(new String[] {type, text, space ? "1" : ""});
        }

        private String type() {
            return p < toks.size() ? toks.get(p)[0] : "eof";
        }

        private String text() {
            return p < toks.size() ? toks.get(p)[1] : "";
        }

        private boolean isOp(String o) {
            return type().equals("op") && text().equals(o);
        }

        private boolean isId(String w) {
            return type().equals("id") && text().equals(w);
        }

        private void expect(String o) {
            if (!isOp(o)) {
                throw new MError("Parse error at '" + text() + "': expected '" + o + "'.");
            }
            p++;
        }

        List<Stmt> program() {
            List<Stmt> body = block();
            if (!type().equals("eof")) {
                throw new MError("Illegal use of reserved keyword \"" + text() + "\".");
            }
            return body;
        }

        private List<Stmt> block() {
            List<Stmt> body = new ArrayList<>();
            while (true) {
                while (type().equals("sep")) {
                    p++;
                }
                if (type().equals("eof") || isId("end") || isId("else") || isId("elseif") || isId("catch")) {
                    return body;
                }
                Stmt st = statement();
                st.echo = !(type().equals("sep") && text().equals(";"));
                body.add(st);
            }
        }

        private Stmt statement() {
            Stmt st = new Stmt();
            if (type().equals("cmd")) {
                String[] w = text().split("\\s+");
                st.kind = "cmd";
                st.name = w[0];
                st.words = Arrays.asList(w).subList(1, w.length);
                p++;
            } else if (isId("if")) {
                st.kind = "if";
                do {
                    p++;
                    st.conds.add(expr());
                    st.bodies.add(block());
                } while (isId("elseif"));
                if (isId("else")) {
                    p++;
                    st.bodies.add(block());
                }
                end();
            } else if (isId("while")) {
                p++;
                st.kind = "while";
                st.conds.add(expr());
                st.bodies.add(block());
                end();
            } else if (isId("for")) {
                p++;
                st.kind = "for";
                st.name = text();
                p++;
                expect("=");
                st.expr = expr();
                st.bodies.add(block());
                end();
            } else if (isId("try")) {
                p++;
                st.kind = "try";
                st.bodies.add(block());
                if (isId("catch")) {
                    p++;
                    if (type().equals("id") && !isId("end")) {
                        st.name = text();
                        p++;
                    }
                    st.bodies.add(block());
                }
                end();
            } else if (type().equals("id") && p + 1 < toks.size() && toks.get(p + 1)[0].equals("op")
                    && toks.get(p + 1)[1].equals("=")) {
                st.kind = "assign";
                st.name = text();
                p += 2;
                st.expr = expr();
            } else {
                st.kind = "expr";
                st.expr = expr();
            }
            return st;
        }

        private void end() {
            if (!isId("end")) {
                throw new MError("The statement is missing its END.");
            }
            p++;
        }

        Node expr() {
            return binary(0);
        }

        private static final String[][] LEVELS = {{"||"}, {"&&"}, {"|"}, {"&"},
            {"==", "~=", "!=", "<", "<=", ">", ">="}, {":"}, {"+", "-"}, {"*", "/", ".*", "./", "\\"}};

        private Node binary(int level) {
            if (level == LEVELS.length) {
                return unary();
            }
            Node left = binary(level + 1);
            while (type().equals("op") && Arrays.asList(LEVELS[level]).contains(text())) {
                String op = text();
                p++;
                left = new Node(op, null, left, binary(level + 1));
            }
            return left;
        }

        private Node unary() {
            // "!" is taken as logical not here; MATLAB reads "!" at the start of a line as a
            // command for the operating system shell.
            if (isOp("-") || isOp("+") || isOp("~") || isOp("!")) {
                String op = text();
                p++;
                return new Node("u" + op, null, unary());
            }
            return power();
        }

        private Node power() {
            Node base = postfix();
            while (isOp("^") || isOp(".^")) {
                String op = text();
                p++;
                Node e = isOp("-") || isOp("+") ? unary() : postfix();
                base = new Node(op, null, base, e);
            }
            return base;
        }

        private Node postfix() {
            Node n = primary();
            while (true) {
                if (isOp("(") && !(toks.get(p)[2].equals("1") && inBrackets())) {
                    p++;
                    n = new Node("call", null, n);
                    n.kids.addAll(args(")"));
                } else if (isOp(".") && p + 1 < toks.size() && toks.get(p + 1)[0].equals("id")) {
                    n = new Node("field", toks.get(p + 1)[1], n);
                    p += 2;
                } else if ((isOp("'") || isOp(".'")) && !toks.get(p)[2].equals("1")) {
                    p++;
                    n = new Node("'", null, n);
                } else {
                    return n;
                }
            }
        }

        /** Whether the parser stands inside a matrix literal (where "a (1)" is two elements). */
        private boolean inBrackets() {
            int d = 0;
            for (int i = p - 1; i >= 0; i--) {
                String t = toks.get(i)[1];
                if (toks.get(i)[0].equals("op") && (t.equals("]") || t.equals(")"))) {
                    d++;
                } else if (toks.get(i)[0].equals("op") && (t.equals("[") || t.equals("("))) {
                    if (d == 0) {
                        return t.equals("[");
                    }
                    d--;
                }
            }
            return false;
        }

        private List<Node> args(String close) {
            List<Node> a = new ArrayList<>();
            while (!isOp(close)) {
                if (isOp(":") && p + 1 < toks.size() && (toks.get(p + 1)[1].equals(",") || toks.get(p + 1)[1].equals(close))) {
                    p++;
                    a.add(new Node("colon", null));
                } else {
                    a.add(expr());
                }
                if (type().equals("sep") && text().equals(",")) {
                    p++;
                } else if (!isOp(close)) {
                    throw new MError("Parse error at '" + text() + "': expected '" + close + "'.");
                }
            }
            p++;
            return a;
        }

        private Node primary() {
            String t = type();
            String x = text();
            p++;
            if (t.equals("num")) {
                return new Node("num", Double.parseDouble(x));
            } else if (t.equals("str")) {
                return new Node("str", x);
            } else if (t.equals("id")) {
                return new Node("id", x);
            } else if (x.equals("(")) {
                Node n = expr();
                expect(")");
                return new Node("paren", null, n);
            } else if (x.equals("[")) {
                Node m = new Node("matrix", null);
                Node row = new Node("row", null);
                while (!isOp("]")) {
                    if (type().equals("sep")) {
                        if (text().equals(";") || text().equals("\n")) {
                            m.kids.add(row);
                            row = new Node("row", null);
                        }
                        p++;
                        continue;
                    }
                    if (type().equals("eof")) {
                        throw new MError("A matrix is not closed with ']'.");
                    }
                    row.kids.add(expr());
                }
                p++;
                m.kids.add(row);
                return m;
            }
            throw new MError("Parse error at '" + x + "'.");
        }
    }

    // ------------------------------------------------------------------ execution

    void exec(List<Stmt> body, Map<String, Object> ws) {
        for (Stmt st : body) {
            switch (st.kind) {
                case "cmd":
                    List<Object> a = new ArrayList<>();
                    for (String w : st.words) {
                        a.add(Mat.str(w));
                    }
                    Object r = call(st.name, a, 0);
                    if (r != null && st.echo) {
                        display("ans", r);
                    }
                    break;
                case "assign":
                    Object v = value(eval(st.expr, 1));
                    ws.put(st.name, v);
                    if (st.echo) {
                        display(st.name, v);
                    }
                    break;
                case "expr":
                    Object e = eval(st.expr, 0);
                    if (e != null) {
                        String name = st.expr.op.equals("id") && ws.containsKey((String) st.expr.val)
                                ? (String) st.expr.val : "ans";
                        ws.put(name, e);
                        if (st.echo) {
                            display(name, e);
                        }
                    }
                    break;
                case "if":
                    int i = 0;
                    while (i < st.conds.size() && !truth(eval(st.conds.get(i), 1))) {
                        i++;
                    }
                    if (i < st.bodies.size()) {
                        exec(st.bodies.get(i), ws);
                    }
                    break;
                case "while":
                    while (truth(eval(st.conds.get(0), 1))) {
                        exec(st.bodies.get(0), ws);
                    }
                    break;
                case "for":
                    Mat range = mat(eval(st.expr, 1));
                    for (int c = 0; c < range.cols; c++) {
                        double[] col = new double[range.rows];
                        for (int rr = 0; rr < range.rows; rr++) {
                            col[rr] = range.d[rr * range.cols + c];
                        }
                        ws.put(st.name, new Mat(range.rows, 1, range.kind, col));
                        exec(st.bodies.get(0), ws);
                    }
                    break;
                default: // try
                    try {
                        exec(st.bodies.get(0), ws);
                    } catch (Quit q) {
                        throw q;
                    } catch (RuntimeException re) {
                        MError err = error(re);
                        setLastError(err);
                        if (st.name != null) {
                            // The caught error becomes a struct of message and identifier only;
                            // MATLAB gives an MException object, which also carries a stack and
                            // has methods such as getReport.
                            Map<String, Object> me = new LinkedHashMap<>();
                            me.put("message", Mat.str(err.getMessage()));
                            me.put("identifier", Mat.str(err.id));
                            ws.put(st.name, me);
                        }
                        if (st.bodies.size() > 1) {
                            exec(st.bodies.get(1), ws);
                        }
                    }
            }
        }
    }

    private static Object value(Object v) {
        if (v == null) {
            throw new MError("Too many output arguments.");
        }
        return v;
    }

    /** The value of an expression; nargout 0 lets a call return nothing. */
    Object eval(Node n, int nargout) {
        switch (n.op) {
            case "num":
                return Mat.num((Double) n.val);
            case "str":
                return Mat.str((String) n.val);
            case "paren":
                return value(eval(n.kids.get(0), 1));
            case "id":
                return reference(n, new ArrayList<>(), nargout);
            case "call":
            case "field":
                return reference(n, new ArrayList<>(), nargout);
            case "matrix":
                List<Mat> rows = new ArrayList<>();
                for (Node row : n.kids) {
                    List<Mat> parts = new ArrayList<>();
                    for (Node k : row.kids) {
                        parts.add(mat(value(eval(k, 1))));
                    }
                    rows.add(horzcat(parts));
                }
                return vertcat(rows);
            case "'":
                Mat t = mat(value(eval(n.kids.get(0), 1)));
                double[] d = new double[t.n()];
                for (int r = 0; r < t.rows; r++) {
                    for (int c = 0; c < t.cols; c++) {
                        d[c * t.rows + r] = t.d[r * t.cols + c];
                    }
                }
                return new Mat(t.cols, t.rows, t.kind, d);
            case "u-":
                return arith("*", Mat.num(-1), mat(value(eval(n.kids.get(0), 1))));
            case "u+":
                return mat(value(eval(n.kids.get(0), 1))).as(Mat.DOUBLE);
            case "u~":
            case "u!":
                Mat b = mat(value(eval(n.kids.get(0), 1)));
                double[] nd = new double[b.n()];
                for (int i = 0; i < nd.length; i++) {
                    nd[i] = b.d[i] == 0 ? 1 : 0;
                }
                return new Mat(b.rows, b.cols, Mat.LOGICAL, nd);
            // Non-scalar operands of && and || are tested with truth (all elements nonzero) here;
            // MATLAB raises an error unless each operand converts to a logical scalar.
            case "&&":
                return Mat.bool(truth(eval(n.kids.get(0), 1)) && truth(eval(n.kids.get(1), 1)));
            case "||":
                return Mat.bool(truth(eval(n.kids.get(0), 1)) || truth(eval(n.kids.get(1), 1)));
            case ":":
                if (n.kids.get(0).op.equals(":")) {
                    Node in = n.kids.get(0);
                    return range(scalar(eval(in.kids.get(0), 1)), scalar(eval(in.kids.get(1), 1)),
                            scalar(eval(n.kids.get(1), 1)));
                }
                return range(scalar(eval(n.kids.get(0), 1)), 1, scalar(eval(n.kids.get(1), 1)));
            default:
                return arith(n.op, mat(value(eval(n.kids.get(0), 1))), mat(value(eval(n.kids.get(1), 1))));
        }
    }

    /**
     * A name followed by fields and argument lists: a variable (indexed, or a struct's field, or a
     * Java object's method), a function, or a Java class.
     */
    private Object reference(Node n, List<Node> tail, int nargout) {
        if (!n.op.equals("id")) {
            tail.add(0, n);
            return reference(n.kids.get(0), tail, nargout);
        }
        String name = (String) n.val;
        Object cur;
        int i = 0;
        if (vars.containsKey(name)) {
            cur = vars.get(name);
        } else if (isFunction(name)) {
            List<Object> a = new ArrayList<>();
            if (!tail.isEmpty() && tail.get(0).op.equals("call")) {
                a = args(tail.get(0));
                i = 1;
            }
            cur = call(name, a, i == tail.size() ? nargout : 1);
        } else {
            // a Java class named by the dotted path
            StringBuilder cls = new StringBuilder(name);
            Class<?> found = null;
            while (found == null && i < tail.size() && tail.get(i).op.equals("field")) {
                cls.append('.').append(tail.get(i++).val);
                try {
                    found = Class.forName(cls.toString(), true, loader);
                } catch (ClassNotFoundException | NoClassDefFoundError e) {
                    // a package: go on
                }
            }
            if (found == null) {
                throw new MError("MATLAB:UndefinedFunction", "Undefined function or variable '" + name + "'.");
            }
            List<Object> a = new ArrayList<>();
            if (i < tail.size() && tail.get(i).op.equals("call")) {
                a = args(tail.get(i++));
            }
            // The class found is constructed here whether or not a method follows it, so a static
            // method cannot be called through the class name (java.lang.Math.abs(-1)) as MATLAB
            // allows.
            cur = construct(found, a);
        }
        for (; i < tail.size(); i++) {
            Node t = tail.get(i);
            if (t.op.equals("call")) {
                cur = index(mat(cur), args(t));
            } else if (cur instanceof Map) {
                if (!((Map<?, ?>) cur).containsKey(t.val)) {
                    throw new MError("Reference to non-existent field '" + t.val + "'.");
                }
                cur = ((Map<?, ?>) cur).get(t.val);
            } else if (cur instanceof Mat || cur == null) {
                throw new MError("Attempt to reference field of non-structure array.");
            } else {
                List<Object> a = new ArrayList<>();
                if (i + 1 < tail.size() && tail.get(i + 1).op.equals("call")) {
                    a = args(tail.get(++i));
                }
                cur = invoke(cur, (String) t.val, a);
            }
        }
        return cur;
    }

    private List<Object> args(Node call) {
        List<Object> a = new ArrayList<>();
        for (int k = 1; k < call.kids.size(); k++) {
            Node x = call.kids.get(k);
            a.add(x.op.equals("colon") ? ":" : value(eval(x, 1)));
        }
        return a;
    }

    // ------------------------------------------------------------------ Java

    private Object construct(Class<?> c, List<Object> a) {
        for (java.lang.reflect.Constructor<?> k : c.getConstructors()) {
            Object[] j = toJava(k.getParameterTypes(), a);
            if (j != null) {
                try {
                    return k.newInstance(j);
                } catch (ReflectiveOperationException e) {
                    throw javaError(e);
                }
            }
        }
        throw new MError("No constructor '" + c.getName() + "' with matching signature found.");
    }

    private Object invoke(Object target, String name, List<Object> a) {
        for (Method m : target.getClass().getMethods()) {
            Object[] j = m.getName().equals(name) ? toJava(m.getParameterTypes(), a) : null;
            if (j != null) {
                try {
                    return fromJava(m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, j));
                } catch (ReflectiveOperationException e) {
                    throw javaError(e);
                }
            }
        }
        throw new MError("No method '" + name + "' with matching signature found for class '"
                + target.getClass().getName() + "'.");
    }

    private static MError javaError(ReflectiveOperationException e) {
        Throwable t = e.getCause() != null ? e.getCause() : e;
        return new MError("MATLAB:Java:GenericException", "Java exception occurred:\n" + t);
    }

    /** MATLAB values as the Java parameter types take them, or null when they do not fit. */
    private static Object[] toJava(Class<?>[] types, List<Object> a) {
        if (types.length != a.size()) {
            return null;
        }
        Object[] j = new Object[types.length];
        for (int k = 0; k < types.length; k++) {
            Object v = a.get(k);
            Class<?> t = types[k];
            if (!(v instanceof Mat)) {
                if (v != null && !t.isInstance(v)) {
                    return null;
                }
                j[k] = v;
                continue;
            }
            Mat m = (Mat) v;
            if (t == String.class && m.kind == Mat.CHAR) {
                j[k] = m.text();
            } else if (t == int.class && m.n() == 1) {
                j[k] = (int) m.d[0];
            } else if (t == long.class && m.n() == 1) {
                j[k] = (long) m.d[0];
            } else if (t == double.class && m.n() == 1) {
                j[k] = m.d[0];
            } else if (t == boolean.class && m.n() == 1) {
                j[k] = m.d[0] != 0;
            } else if (t == Object.class) {
                j[k] = toObject(m);
            } else {
                return null;
            }
        }
        return j;
    }

    /** How MATLAB hands a value to an Object parameter: Double/Boolean/String, a vector, or an array of rows. */
    static Object toObject(Mat m) {
        if (m.kind == Mat.CHAR) {
            return m.text();
        }
        boolean logical = m.kind == Mat.LOGICAL;
        if (m.n() == 1) {
            return logical ? (Object) (m.d[0] != 0) : (Object) m.d[0];
        }
        Object rows = Array.newInstance(logical ? boolean.class : double.class, m.rows, m.cols);
        for (int r = 0; r < m.rows; r++) {
            for (int c = 0; c < m.cols; c++) {
                double x = m.d[r * m.cols + c];
                Array.set(Array.get(rows, r), c, logical ? (Object) (x != 0) : (Object) x);
            }
        }
        return m.rows == 1 ? Array.get(rows, 0) : rows;
    }

    private static Object fromJava(Object v) {
        if (v instanceof Boolean) {
            return Mat.bool((Boolean) v);
        } else if (v instanceof Number) {
            return Mat.num(((Number) v).doubleValue());
        } else if (v instanceof String) {
            return Mat.str((String) v);
        }
        // Arrays come back as Java objects here; MATLAB turns a returned array of a primitive type
        // into a numeric array.
        return v;
    }

    // ------------------------------------------------------------------ values

    private static Mat mat(Object v) {
        if (v instanceof Mat) {
            return (Mat) v;
        }
        throw new MError("Undefined operator or function for input arguments of type '"
                + (v instanceof Map ? "struct" : v == null ? "none" : v.getClass().getName()) + "'.");
    }

    private static double scalar(Object v) {
        Mat m = mat(v);
        if (m.n() < 1) {
            throw new MError("Index exceeds matrix dimensions.");
        }
        return m.d[0];
    }

    private static boolean truth(Object v) {
        if (!(v instanceof Mat)) {
            return v != null;
        }
        Mat m = (Mat) v;
        return m.n() > 0 && Arrays.stream(m.d).allMatch(x -> x != 0);
    }

    private static Mat range(double from, double step, double to) {
        int n = step == 0 || (to - from) / step < 0 ? 0 : (int) Math.floor((to - from) / step + 1e-10) + 1;
        double[] d = new double[n];
        for (int i = 0; i < n; i++) {
            d[i] = from + i * step;
        }
        return new Mat(1, n, Mat.DOUBLE, d);
    }

    private static Mat horzcat(List<Mat> parts) {
        List<Mat> ps = new ArrayList<>();
        int rows = -1;
        int cols = 0;
        int kind = Mat.LOGICAL;
        boolean any = false;
        for (Mat m : parts) {
            if (m.n() == 0) {
                kind = m.kind == Mat.CHAR ? Mat.CHAR : kind;
                continue;
            }
            if (rows >= 0 && m.rows != rows) {
                throw new MError("Dimensions of matrices being concatenated are not consistent.");
            }
            rows = m.rows;
            cols += m.cols;
            kind = m.kind == Mat.CHAR || kind == Mat.CHAR ? Mat.CHAR : m.kind == Mat.DOUBLE ? Mat.DOUBLE : kind;
            any = true;
            ps.add(m);
        }
        if (!any) {
            return new Mat(0, 0, parts.isEmpty() ? Mat.DOUBLE : kind == Mat.CHAR ? Mat.CHAR : Mat.DOUBLE, new double[0]);
        }
        double[] d = new double[rows * cols];
        int off = 0;
        for (Mat m : ps) {
            for (int r = 0; r < rows; r++) {
                System.arraycopy(m.d, r * m.cols, d, r * cols + off, m.cols);
            }
            off += m.cols;
        }
        return new Mat(rows, cols, kind, d);
    }

    private static Mat vertcat(List<Mat> rows) {
        List<Mat> ps = new ArrayList<>();
        for (Mat m : rows) {
            if (m.n() > 0) {
                ps.add(m);
            }
        }
        if (ps.isEmpty()) {
            return rows.isEmpty() ? new Mat(0, 0, Mat.DOUBLE, new double[0]) : rows.get(0);
        }
        int cols = ps.get(0).cols;
        int n = 0;
        int kind = ps.get(0).kind;
        for (Mat m : ps) {
            if (m.cols != cols) {
                throw new MError("Dimensions of matrices being concatenated are not consistent.");
            }
            n += m.rows;
            kind = m.kind == Mat.CHAR || kind == Mat.CHAR ? Mat.CHAR : m.kind == Mat.DOUBLE ? Mat.DOUBLE : kind;
        }
        double[] d = new double[n * cols];
        int off = 0;
        for (Mat m : ps) {
            System.arraycopy(m.d, 0, d, off, m.n());
            off += m.n();
        }
        return new Mat(n, cols, kind, d);
    }

    /** Elements by index (from 1): one index counts down the columns as MATLAB does; two pick rows and columns. */
    private static Mat index(Mat m, List<Object> idx) {
        if (idx.size() == 1) {
            int[] k = indexes(idx.get(0), m.n());
            double[] d = new double[k.length];
            for (int i = 0; i < k.length; i++) {
                int r = k[i] % Math.max(m.rows, 1);
                int c = k[i] / Math.max(m.rows, 1);
                d[i] = m.d[r * m.cols + c];
            }
            boolean column = m.cols == 1 || idx.get(0).equals(":");
            return new Mat(column ? k.length : 1, column ? 1 : k.length, m.kind, d);
        } else if (idx.size() == 2) {
            int[] rs = indexes(idx.get(0), m.rows);
            int[] cs = indexes(idx.get(1), m.cols);
            double[] d = new double[rs.length * cs.length];
            for (int r = 0; r < rs.length; r++) {
                for (int c = 0; c < cs.length; c++) {
                    d[r * cs.length + c] = m.d[rs[r] * m.cols + cs[c]];
                }
            }
            return new Mat(rs.length, cs.length, m.kind, d);
        }
        throw new MError("Only one or two indexes are supported.");
    }

    private static int[] indexes(Object i, int size) {
        if (i.equals(":")) {
            return java.util.stream.IntStream.range(0, size).toArray();
        }
        // A logical mask is read as numeric subscripts here, so its zeros raise the subscript
        // error, while MATLAB picks the elements where the mask is true; the end keyword inside an
        // index is not recognised either.
        Mat m = mat(i);
        int[] k = new int[m.n()];
        for (int j = 0; j < k.length; j++) {
            k[j] = (int) m.d[j] - 1;
            if (m.d[j] != Math.rint(m.d[j]) || k[j] < 0) {
                throw new MError("Subscript indices must either be real positive integers or logicals.");
            }
            if (k[j] >= size) {
                throw new MError("Index exceeds matrix dimensions.");
            }
        }
        return k;
    }

    private static Mat arith(String op, Mat a, Mat b) {
        if (op.equals("*") && a.n() > 1 && b.n() > 1) {
            if (a.cols != b.rows) {
                throw new MError("Inner matrix dimensions must agree.");
            }
            double[] d = new double[a.rows * b.cols];
            for (int r = 0; r < a.rows; r++) {
                for (int c = 0; c < b.cols; c++) {
                    for (int k = 0; k < a.cols; k++) {
                        d[r * b.cols + c] += a.d[r * a.cols + k] * b.d[k * b.cols + c];
                    }
                }
            }
            return new Mat(a.rows, b.cols, Mat.DOUBLE, d);
        }
        // A scalar divisor or exponent falls through to elementwise work, so for a square matrix
        // A, A^2 squares each element here while MATLAB gives A*A; a non-scalar divisor or
        // exponent is refused, although MATLAB solves A/B as a linear system.
        if ((op.equals("/") || op.equals("^")) && b.n() > 1) {
            throw new MError("Matrix operations of this kind are not supported; use ./ or .^");
        }
        // A\B is worked as B./A elementwise here; MATLAB solves a linear system when A is a
        // matrix.
        if (op.equals("\\")) {
            return arith("./", b, a);
        }
        Mat shape = a.n() == 1 ? b : a;
        // Only equal shapes or a scalar operand are accepted here; MATLAB also expands a row
        // vector against a column vector.
        if (a.n() != 1 && b.n() != 1 && (a.rows != b.rows || a.cols != b.cols)) {
            throw new MError("Matrix dimensions must agree.");
        }
        boolean logical = Arrays.asList("==", "~=", "!=", "<", "<=", ">", ">=", "&", "|").contains(op);
        double[] d = new double[shape.n()];
        for (int i = 0; i < d.length; i++) {
            double x = a.d[a.n() == 1 ? 0 : i];
            double y = b.d[b.n() == 1 ? 0 : i];
            d[i] = calc(op, x, y);
        }
        return new Mat(shape.rows, shape.cols, logical ? Mat.LOGICAL : Mat.DOUBLE, d);
    }

    private static double calc(String op, double x, double y) {
        switch (op) {
            case "+": return x + y;
            case "-": return x - y;
            case "*": case ".*": return x * y;
            case "/": case "./": return x / y;
            case "^": case ".^": return Math.pow(x, y);
            case "==": return x == y ? 1 : 0;
            case "~=": case "!=": return x != y ? 1 : 0;
            case "<": return x < y ? 1 : 0;
            case "<=": return x <= y ? 1 : 0;
            case ">": return x > y ? 1 : 0;
            case ">=": return x >= y ? 1 : 0;
            case "&": return x != 0 && y != 0 ? 1 : 0;
            case "|": return x != 0 || y != 0 ? 1 : 0;
            default: throw new MError("Unsupported operator " + op);
        }
    }

    // ------------------------------------------------------------------ functions

    private static final List<String> FUNCTIONS = Arrays.asList("disp", "error", "lasterr", "lasterror", "diary",
            "cd", "pwd", "exist", "clear", "clearvars", "clc", "close", "format", "more", "warning", "import",
            "javaaddpath", "quit", "exit", "eval", "native2unicode", "unicode2native", "double", "char", "logical",
            "zeros", "ones", "size", "numel", "length", "isempty", "sum", "prod", "max", "min", "abs", "sqrt",
            "exp", "log", "sin", "cos", "tan", "round", "floor", "ceil", "mod", "rem", "num2str", "str2double",
            "sprintf", "fprintf", "upper", "lower", "strcat", "strcmp", "true", "false", "pi", "Inf", "inf",
            "NaN", "nan", "eps", "isnumeric", "ischar", "islogical", "isstruct");

    private static boolean isFunction(String name) {
        return FUNCTIONS.contains(name);
    }

    private Object call(String f, List<Object> a, int nargout) {
        switch (f) {
            case "disp":
                Object v = a.get(0);
                print(v instanceof Mat && ((Mat) v).n() == 0 ? "" : body(v) + "\n");
                return null;
            case "error":
                if (a.isEmpty() || mat(a.get(0)).n() == 0) {
                    return null;
                }
                String first = mat(a.get(0)).text();
                if (a.size() > 1 && first.matches("[A-Za-z]\\w*(:\\w+)+")) {
                    throw new MError(first, sprintf(mat(a.get(1)).text(), a.subList(2, a.size())));
                }
                throw new MError("", a.size() > 1 ? sprintf(first, a.subList(1, a.size())) : first);
            case "lasterr":
                String before = lastError;
                if (!a.isEmpty()) {
                    lastError = mat(a.get(0)).text();
                    lastErrorId = a.size() > 1 ? mat(a.get(1)).text() : "";
                }
                return Mat.str(before);
            case "lasterror":
                if (!a.isEmpty() && mat(a.get(0)).text().equals("reset")) {
                    lastError = "";
                    lastErrorId = "";
                }
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("message", Mat.str(lastError));
                s.put("identifier", Mat.str(lastErrorId));
                // The stack is null in this stub; MATLAB gives a struct array with file, name and
                // line fields.
                s.put("stack", null);
                return s;
            case "diary":
                // With no argument the diary is turned on here; MATLAB toggles it.
                String arg = a.isEmpty() ? "on" : mat(a.get(0)).text();
                if (arg.equals("off")) {
                    stopDiary();
                } else {
                    File file = new File(arg.equals("on") ? "diary" : arg);
                    try {
                        stopDiary();
                        diary = new FileWriter(file.isAbsolute() ? file : new File(cwd, file.getPath()),
                                StandardCharsets.UTF_8, true);
                    } catch (IOException e) {
                        throw new MError("Cannot open diary file " + arg + ".");
                    }
                }
                return null;
            case "cd":
                if (!a.isEmpty()) {
                    File d = new File(mat(a.get(0)).text());
                    d = d.isAbsolute() ? d : new File(cwd, d.getPath());
                    if (!d.isDirectory()) {
                        throw new MError("Cannot CD to " + mat(a.get(0)).text() + " (Name is nonexistent or not a directory).");
                    }
                    cwd = d;
                    return null;
                }
                // Called with no argument and no output, cd prints nothing here; MATLAB displays
                // the current folder.
                return nargout > 0 ? Mat.str(cwd.getPath()) : null;
            case "pwd":
                return Mat.str(cwd.getPath());
            case "exist":
                // Only variables are checked here, giving 1 or 0; MATLAB's exist also reports
                // files, folders, built-in functions and classes with other codes.
                return Mat.num(vars.containsKey(mat(a.get(0)).text()) ? 1 : 0);
            case "clear":
            case "clearvars":
                if (a.isEmpty() || mat(a.get(0)).text().equals("all")) {
                    vars.clear();
                }
                for (Object n : a) {
                    vars.remove(mat(n).text());
                }
                return null;
            // These do nothing here; in MATLAB, format changes how numbers display, warning prints
            // a message or turns warnings on and off, close closes figures, and import lets Java
            // classes be named without their package.
            case "clc":
            case "close":
            case "format":
            case "more":
            case "warning":
            case "import":
                return null;
            case "javaaddpath":
                try {
                    javaPath.add(new File(mat(a.get(0)).text()).toURI().toURL());
                    loader = new URLClassLoader(javaPath.toArray(new URL[0]), Matlab.class.getClassLoader());
                } catch (IOException e) {
                    throw new MError("Cannot add " + mat(a.get(0)).text() + " to the Java path.");
                }
                return null;
            case "quit":
            case "exit":
                // Any status argument is ignored, and main always exits with 0; MATLAB's quit and
                // exit pass a given status to the operating system.
                throw new Quit();
            case "eval":
                String code = mat(a.get(0)).text();
                if (nargout == 0) {
                    exec(new Parser(code).program(), vars);
                    return null;
                }
                Parser ps = new Parser(code);
                return value(eval(ps.expr(), 1));
            case "native2unicode":
                byte[] bytes = new byte[mat(a.get(0)).n()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) mat(a.get(0)).d[i];
                }
                return Mat.str(new String(bytes, charset(a)));
            case "unicode2native":
                byte[] enc = mat(a.get(0)).text().getBytes(charset(a));
                double[] d = new double[enc.length];
                for (int i = 0; i < enc.length; i++) {
                    d[i] = enc[i] & 0xff;
                }
                // The bytes come back as doubles here; MATLAB's unicode2native returns uint8.
                return new Mat(1, d.length, Mat.DOUBLE, d);
            case "double":
                return mat(a.get(0)).as(Mat.DOUBLE);
            case "char":
                return mat(a.get(0)).as(Mat.CHAR);
            case "logical":
                return arith("~=", mat(a.get(0)), Mat.num(0));
            case "zeros":
            case "ones":
                int rows = a.isEmpty() ? 1 : (int) scalar(a.get(0));
                int cols = a.size() > 1 ? (int) scalar(a.get(1)) : rows;
                double[] z = new double[rows * cols];
                Arrays.fill(z, f.equals("ones") ? 1 : 0);
                return new Mat(rows, cols, Mat.DOUBLE, z);
            case "size":
                Mat sm = mat(a.get(0));
                // Any dimension other than 1 gives the column count here; MATLAB gives 1 for a
                // dimension above 2.
                return a.size() > 1 ? Mat.num(scalar(a.get(1)) == 1 ? sm.rows : sm.cols)
                        : new Mat(1, 2, Mat.DOUBLE, new double[] {sm.rows, sm.cols});
            case "numel":
                return Mat.num(mat(a.get(0)).n());
            case "length":
                Mat lm = mat(a.get(0));
                return Mat.num(lm.n() == 0 ? 0 : Math.max(lm.rows, lm.cols));
            case "isempty":
                return Mat.bool(a.get(0) instanceof Mat && mat(a.get(0)).n() == 0);
            case "isnumeric":
                return Mat.bool(a.get(0) instanceof Mat && mat(a.get(0)).kind == Mat.DOUBLE);
            case "ischar":
                return Mat.bool(a.get(0) instanceof Mat && mat(a.get(0)).kind == Mat.CHAR);
            case "islogical":
                return Mat.bool(a.get(0) instanceof Mat && mat(a.get(0)).kind == Mat.LOGICAL);
            case "isstruct":
                return Mat.bool(a.get(0) instanceof Map);
            case "sum":
            case "prod":
            case "max":
            case "min":
                return reduce(f, mat(a.get(0)), a.size() > 1 ? mat(a.get(1)) : null);
            case "mod":
            case "rem":
                Mat x = mat(a.get(0));
                double y = scalar(a.get(1));
                double[] md = new double[x.n()];
                for (int i = 0; i < md.length; i++) {
                    md[i] = f.equals("rem") || y == 0 ? (y == 0 && f.equals("mod") ? x.d[i] : x.d[i] % y)
                            : x.d[i] - Math.floor(x.d[i] / y) * y;
                }
                return new Mat(x.rows, x.cols, Mat.DOUBLE, md);
            case "num2str":
                Mat nm = mat(a.get(0));
                // Only the first element is formatted here; MATLAB's num2str formats the whole
                // array.
                return nm.kind == Mat.CHAR ? nm : Mat.str(number(nm.n() > 0 ? nm.d[0] : 0));
            case "str2double":
                try {
                    return Mat.num(Double.parseDouble(mat(a.get(0)).text().trim()));
                } catch (NumberFormatException e) {
                    return Mat.num(Double.NaN);
                }
            case "sprintf":
                return Mat.str(sprintf(mat(a.get(0)).text(), a.subList(1, a.size())));
            case "fprintf":
                // The first argument is always taken as the format here; MATLAB treats a numeric
                // first argument as a file identifier, so fprintf(1, 'x') prints x there but
                // formats char code 1 here.
                print(sprintf(mat(a.get(0)).text(), a.subList(1, a.size())));
                return null;
            case "upper":
                return Mat.str(mat(a.get(0)).text().toUpperCase());
            case "lower":
                return Mat.str(mat(a.get(0)).text().toLowerCase());
            case "strcat":
                StringBuilder sb = new StringBuilder();
                for (Object o : a) {
                    sb.append(mat(o).text().replaceAll("\\s+$", ""));
                }
                return Mat.str(sb.toString());
            case "strcmp":
                return Mat.bool(a.get(0) instanceof Mat && a.get(1) instanceof Mat && mat(a.get(0)).kind == Mat.CHAR
                        && mat(a.get(1)).kind == Mat.CHAR && mat(a.get(0)).text().equals(mat(a.get(1)).text()));
            case "true":
                return Mat.bool(true);
            case "false":
                return Mat.bool(false);
            case "pi":
                return Mat.num(Math.PI);
            case "Inf":
            case "inf":
                return Mat.num(Double.POSITIVE_INFINITY);
            case "NaN":
            case "nan":
                return Mat.num(Double.NaN);
            case "eps":
                return Mat.num(Math.ulp(1.0));
            default: // elementwise functions of one argument
                Mat e = mat(a.get(0));
                double[] ed = new double[e.n()];
                for (int i = 0; i < ed.length; i++) {
                    double t = e.d[i];
                    // Math.round rounds halves up, so round(-2.5) gives -2 here, while MATLAB
                    // rounds halves away from zero and gives -3.
                    ed[i] = f.equals("abs") ? Math.abs(t) : f.equals("sqrt") ? Math.sqrt(t) : f.equals("exp") ? Math.exp(t)
                            : f.equals("log") ? Math.log(t) : f.equals("sin") ? Math.sin(t) : f.equals("cos") ? Math.cos(t)
                            : f.equals("tan") ? Math.tan(t) : f.equals("round") ? Math.round(t)
                            : f.equals("floor") ? Math.floor(t) : Math.ceil(t);
                }
                return new Mat(e.rows, e.cols, Mat.DOUBLE, ed);
        }
    }

    private static java.nio.charset.Charset charset(List<Object> a) {
        return a.size() > 1 ? java.nio.charset.Charset.forName(mat(a.get(1)).text()) : StandardCharsets.UTF_8;
    }

    /** sum, prod, max, min down the columns (along a row vector); max/min of two take elementwise. */
    private static Mat reduce(String f, Mat m, Mat other) {
        // A third argument, such as the dimension in max(A, [], 2), is ignored here, and there is
        // no second output of indexes as MATLAB gives.
        if (other != null && other.n() > 0) {
            return pick(f, m, other);
        }
        // An empty 0x0 input gives a 1x0 result here, while MATLAB's sum([]) is 0 and prod([]) is
        // 1.
        boolean row = m.rows == 1;
        int groups = row ? 1 : m.cols;
        int len = row ? m.cols : m.rows;
        double[] d = new double[groups];
        for (int g = 0; g < groups; g++) {
            double acc = f.equals("sum") ? 0 : f.equals("prod") ? 1 : f.equals("max") ? Double.NEGATIVE_INFINITY
                    : Double.POSITIVE_INFINITY;
            for (int k = 0; k < len; k++) {
                double x = row ? m.d[k] : m.d[k * m.cols + g];
                // Math.max and Math.min return NaN when either value is NaN; MATLAB's max and min
                // skip NaN values.
                acc = f.equals("sum") ? acc + x : f.equals("prod") ? acc * x : f.equals("max") ? Math.max(acc, x)
                        : Math.min(acc, x);
            }
            d[g] = acc;
        }
        return new Mat(1, groups, Mat.DOUBLE, d);
    }

    private static Mat pick(String f, Mat a, Mat b) {
        Mat shape = a.n() == 1 ? b : a;
        double[] d = new double[shape.n()];
        for (int i = 0; i < d.length; i++) {
            double x = a.d[a.n() == 1 ? 0 : i];
            double y = b.d[b.n() == 1 ? 0 : i];
            d[i] = f.equals("max") ? Math.max(x, y) : Math.min(x, y);
        }
        return new Mat(shape.rows, shape.cols, Mat.DOUBLE, d);
    }

    private static String number(double x) {
        if (x == Math.rint(x) && Math.abs(x) < 1e15) {
            return String.valueOf((long) x);
        }
        return String.format("%.5g", x).replaceAll("(\\.\\d*?)0+(e|$)", "$1$2").replaceAll("\\.(e|$)", "$1");
    }

    /** MATLAB's sprintf: escapes in the format, the format repeated while arguments remain. */
    private static String sprintf(String fmt, List<Object> a) {
        fmt = fmt.replace("\\n", "\n").replace("\\t", "\t").replace("\\\\", "\\");
        List<Object> vals = new ArrayList<>();
        for (Object o : a) {
            Mat m = mat(o);
            // A char argument is always passed on as one string here, so sprintf('%d', 'ab') gives
            // ab; MATLAB formats each character code, giving 9798.
            if (m.kind == Mat.CHAR) {
                vals.add(m.text());
            } else {
                for (double x : m.d) {
                    vals.add(x);
                }
            }
        }
        StringBuilder out = new StringBuilder();
        int k = 0;
        do {
            java.util.regex.Matcher mt = java.util.regex.Pattern.compile("%([-+ 0#]*\\d*(?:\\.\\d+)?)([dfegsuci%])").matcher(fmt);
            int last = 0;
            boolean used = false;
            while (mt.find()) {
                out.append(fmt, last, mt.start());
                last = mt.end();
                char conv = mt.group(2).charAt(0);
                if (conv == '%') {
                    out.append('%');
                    continue;
                }
                if (k >= vals.size()) {
                    if (!vals.isEmpty()) {
                        return out.toString();
                    }
                    continue;
                }
                Object v = vals.get(k++);
                used = true;
                String flags = mt.group(1);
                if (conv == 's' || v instanceof String) {
                    out.append(String.format("%" + flags.replaceAll("\\.\\d+", "") + "s",
                            v instanceof Double ? number((Double) v) : v));
                } else if ((conv == 'd' || conv == 'i' || conv == 'u') && (Double) v == Math.rint((Double) v)) {
                    out.append(String.format("%" + flags + "d", (long) (double) (Double) v));
                } else if (conv == 'c') {
                    out.append((char) (double) (Double) v);
                } else {
                    out.append(String.format("%" + flags + (conv == 'd' || conv == 'i' || conv == 'u' ? "e" : "" + conv), v));
                }
            }
            out.append(fmt.substring(last));
            if (!used) {
                break;
            }
        } while (k < vals.size());
        return out.toString();
    }
}
