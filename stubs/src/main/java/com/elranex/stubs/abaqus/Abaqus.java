// Stand-in for the Abaqus program: release probe, a linear truss analysis of the input deck, result extraction, user scripts.
package com.elranex.stubs.abaqus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The commands the Abaqus component gives the program, run in the current folder:
 * <ul>
 * <li>{@code information=release} prints the release ("Abaqus 2023");</li>
 * <li>{@code job=<job> [input=<deck>] [interactive] [cpus=n] [oldjob=..] [iads=..]} analyses the
 * deck (default {@code <job>.inp}) and writes {@code <job>.dat}, {@code .sta}, {@code .msg} and the
 * result database {@code <job>.odb};</li>
 * <li>{@code <program>.exe -odb <db> -config <cfg> [-fields] [-allframes]} extracts the database's
 * values into params.txt (then paramsdone.txt), as the config's EXTRACT_FIELD / EXTRACT_HISTORY
 * lines (or -fields) ask;</li>
 * <li>{@code python <script>} and {@code cae noGUI=<script>} run the script with python3.</li>
 * </ul>
 * The analysis is a static linear analysis of 2-node truss elements (*NODE, *ELEMENT, *NSET, *ELSET,
 * *MATERIAL with *ELASTIC, *SOLID SECTION holding the area, *BOUNDARY, *CLOAD, *STEP/*STATIC,
 * *NODE PRINT with U, RF or their components, *INCLUDE). Faults of the deck are written as
 * "***ERROR" lines and the program exits with 1. The result database is a text file: a line a
 * value, its name and then its value at each frame (0: the initial state, 1: the end of the step).
 */
public class Abaqus {
    /**
     * The release is a fixed value here, whatever is installed; the real program's
     * information=release reports the release of the installation that runs it.
     */
    static final String RELEASE = "2023";

    private final Map<Integer, double[]> nodes = new TreeMap<>();
    private final Map<Integer, int[]> elements = new TreeMap<>();
    private final Map<Integer, String> elementSet = new LinkedHashMap<>();
    private final Map<String, List<Integer>> nsets = new LinkedHashMap<>();
    private final Map<String, List<Integer>> elsets = new LinkedHashMap<>();
    private final Map<String, double[]> materials = new LinkedHashMap<>();
    /** Element set to {material name, area}. */
    private final Map<String, String[]> sections = new LinkedHashMap<>();
    /** {node, dof (1-based), value}. */
    private final List<double[]> boundaries = new ArrayList<>();
    private final List<double[]> loads = new ArrayList<>();
    private final List<String> prints = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private boolean step;
    private int dims = 2;

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            opts.put(eq > 0 ? a.substring(0, eq).toLowerCase(Locale.ROOT) : a, eq > 0 ? a.substring(eq + 1) : "");
        }
        if (opts.containsKey("information")) {
            System.out.println("Abaqus " + RELEASE);
            return;
        }
        if (args.length > 0 && args[0].toLowerCase(Locale.ROOT).endsWith(".exe")) {
            System.exit(extract(args));
        }
        // The script runs in the system's python3 here, so the real program's scripting modules
        // cannot be imported. The real python and cae commands run the script in the program's own
        // interpreter, and cae noGUI runs it with the modeling kernel loaded.
        if (args.length > 1 && (args[0].equals("python") || args[0].equals("cae"))) {
            String script = args[0].equals("python") ? args[1] : opts.getOrDefault("nogui", args[1]);
            System.exit(new ProcessBuilder("python3", script).inheritIO().start().waitFor() == 0 ? 0 : 1);
        }
        String job = opts.get("job");
        if (job == null || job.isEmpty()) {
            System.err.println("Abaqus Error: no job= given");
            System.exit(1);
        }
        String input = opts.getOrDefault("input", job + ".inp");
        if (!new File(input).exists() && new File(input + ".inp").exists()) {
            input += ".inp";
        }
        // The analysis always runs in this process and ends before the command exits, whatever
        // interactive says, and cpus, oldjob and iads are ignored. The real program, without
        // interactive, starts the job in the background and returns at once.
        System.exit(new Abaqus().analyse(job, new File(input)));
    }

    private static int extract(String[] args) throws IOException {
        String odb = null;
        String config = null;
        boolean fields = false;
        boolean allFrames = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("-odb") && i + 1 < args.length) {
                odb = args[++i];
            } else if (args[i].equals("-config") && i + 1 < args.length) {
                config = args[++i].replace("\"", "");
            } else if (args[i].equals("-fields")) {
                fields = true;
            } else if (args[i].equals("-allframes")) {
                allFrames = true;
            }
        }
        if (odb == null || !new File(odb).isFile()) {
            System.err.println("Abaqus Error: result database " + odb + " not found");
            return 1;
        }
        boolean history = false;
        if (config != null && new File(config).isFile()) {
            for (String line : read(new File(config))) {
                fields |= line.trim().equals("EXTRACT_FIELD");
                history |= line.trim().equals("EXTRACT_HISTORY");
            }
        }
        File dir = new File(odb).getAbsoluteFile().getParentFile();
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "params.txt")))) {
            for (String line : read(new File(odb))) {
                String[] f = line.trim().split("\\s+");
                boolean field = f[0].startsWith("NODE_");
                if (line.startsWith("#") || f.length < 2 || (field ? !fields : !history)) {
                    continue;
                }
                out.println(allFrames ? line.trim() : f[0] + " " + f[f.length - 1]);
            }
        }
        new File(dir, "paramsdone.txt").createNewFile();
        return 0;
    }

    private int analyse(String job, File input) throws IOException {
        if (input.isFile()) {
            read(input, null);
        } else {
            errors.add("***ERROR: INPUT FILE " + input + " DOES NOT EXIST");
        }
        double[] u = null;
        double[] f = null;
        if (errors.isEmpty() && step) {
            double[][] k = stiffness();
            if (errors.isEmpty()) {
                u = new double[k.length];
                f = new double[k.length];
                solve(k, u, f);
            }
        }
        boolean ok = errors.isEmpty();
        try (PrintWriter dat = new PrintWriter(new FileWriter(job + ".dat"))) {
            dat.println("   Abaqus " + RELEASE + "                                  Date " + new java.util.Date());
            dat.println();
            dat.println(" JOB " + job + ", INPUT " + input.getName());
            dat.println();
            for (String e : errors) {
                dat.println(" " + e);
            }
            if (ok && u != null) {
                printTables(dat, u, f);
            }
            dat.println();
            dat.println(ok ? "          THE ANALYSIS HAS BEEN COMPLETED" : "          THE ANALYSIS HAS NOT BEEN COMPLETED");
        }
        try (PrintWriter sta = new PrintWriter(new FileWriter(job + ".sta"))) {
            sta.println(" SUMMARY OF JOB INFORMATION:");
            sta.println(ok ? " THE ANALYSIS HAS COMPLETED SUCCESSFULLY" : " THE ANALYSIS HAS NOT BEEN COMPLETED");
        }
        try (PrintWriter msg = new PrintWriter(new FileWriter(job + ".msg"))) {
            for (String e : errors) {
                msg.println(" " + e);
            }
            msg.println(ok ? " ANALYSIS COMPLETE" : " ANALYSIS NOT COMPLETE");
        }
        if (ok && u != null) {
            // This result database is plain text with one value a line. The real program's .odb is
            // a binary database that is read through its own interface, not as text.
            try (PrintWriter odb = new PrintWriter(new FileWriter(job + ".odb"))) {
                odb.println("# result database of job " + job + ": name, value at frame 0, value at frame 1");
                double se = 0;
                int i = 0;
                for (int n : nodes.keySet()) {
                    for (int d = 0; d < dims; d++, i++) {
                        odb.println("NODE_" + n + "_U" + (d + 1) + " 0.0 " + u[i]);
                        se += 0.5 * u[i] * (f[i] + load(n, d + 1));
                    }
                }
                i = 0;
                for (int n : nodes.keySet()) {
                    for (int d = 0; d < dims; d++, i++) {
                        odb.println("NODE_" + n + "_RF" + (d + 1) + " 0.0 " + f[i]);
                    }
                }
                odb.println("ALLSE 0.0 " + se);
            }
        }
        System.out.println(ok ? "Abaqus JOB " + job + " COMPLETED" : "Abaqus/Analysis exited with errors");
        return ok ? 0 : 1;
    }

    /** Reads the deck's keywords and data lines; *INCLUDE reads the named file in its place. */
    private void read(File file, String[] carried) throws IOException {
        String[] keyword = carried;
        for (String line : read(file)) {
            if (line.startsWith("**") || line.trim().isEmpty()) {
                continue;
            }
            if (line.startsWith("*")) {
                keyword = line.split(",");
                String name = keyword[0].trim().toUpperCase(Locale.ROOT);
                if (name.equals("*INCLUDE")) {
                    File inc = new File(option(keyword, "INPUT"));
                    read(inc.isAbsolute() ? inc : new File(file.getAbsoluteFile().getParentFile(), inc.getPath()), null);
                } else if (name.equals("*STEP")) {
                    step = true;
                } else if (name.equals("*MATERIAL")) {
                    materials.put(option(keyword, "NAME").toUpperCase(Locale.ROOT), null);
                }
                continue;
            }
            if (keyword != null) {
                data(keyword, line.split(","));
            }
        }
    }

    private void data(String[] keyword, String[] f) {
        String name = keyword[0].trim().toUpperCase(Locale.ROOT);
        try {
            switch (name) {
                case "*NODE":
                    double[] x = new double[3];
                    for (int i = 1; i < f.length && i < 4; i++) {
                        x[i - 1] = num(f[i]);
                    }
                    dims = Math.max(dims, f.length - 1 >= 3 && !f[3].trim().isEmpty() ? 3 : 2);
                    nodes.put((int) num(f[0]), x);
                    addTo(nsets, option(keyword, "NSET"), (int) num(f[0]));
                    break;
                case "*ELEMENT":
                    // Only element lines with exactly two nodes are taken, whatever the TYPE
                    // option names. The real program reads each element line by the node count of
                    // its type and has many element types.
                    if (f.length != 3) {
                        errors.add("***ERROR: ELEMENT " + f[0].trim() + " OF TYPE " + option(keyword, "TYPE")
                                + " IS NOT A 2-NODE TRUSS ELEMENT");
                        break;
                    }
                    int id = (int) num(f[0]);
                    elements.put(id, new int[] {(int) num(f[1]), (int) num(f[2])});
                    String elset = option(keyword, "ELSET").toUpperCase(Locale.ROOT);
                    elementSet.put(id, elset);
                    addTo(elsets, elset, id);
                    break;
                case "*NSET":
                case "*ELSET":
                    Map<String, List<Integer>> sets = name.equals("*NSET") ? nsets : elsets;
                    for (String s : f) {
                        if (!s.trim().isEmpty()) {
                            addTo(sets, option(keyword, name.substring(1)), (int) num(s));
                        }
                    }
                    break;
                case "*ELASTIC":
                    String material = materials.keySet().stream().reduce((a, b) -> b).orElse("");
                    materials.put(material, new double[] {num(f[0]), f.length > 1 ? num(f[1]) : 0});
                    break;
                case "*SOLID SECTION":
                    sections.put(option(keyword, "ELSET").toUpperCase(Locale.ROOT),
                            new String[] {option(keyword, "MATERIAL").toUpperCase(Locale.ROOT), f[0].trim().isEmpty() ? "1" : f[0].trim()});
                    break;
                case "*BOUNDARY":
                    for (int n : nodesOf(f[0])) {
                        String type = f.length > 1 ? f[1].trim().toUpperCase(Locale.ROOT) : "";
                        if (type.equals("ENCASTRE") || type.equals("PINNED")) {
                            for (int d = 1; d <= 3; d++) {
                                boundaries.add(new double[] {n, d, 0});
                            }
                        } else {
                            int first = (int) num(f[1]);
                            int last = f.length > 2 && !f[2].trim().isEmpty() ? (int) num(f[2]) : first;
                            for (int d = first; d <= last; d++) {
                                boundaries.add(new double[] {n, d, f.length > 3 ? num(f[3]) : 0});
                            }
                        }
                    }
                    break;
                case "*CLOAD":
                    for (int n : nodesOf(f[0])) {
                        loads.add(new double[] {n, num(f[1]), num(f[2])});
                    }
                    break;
                case "*NODE PRINT":
                    for (String s : f) {
                        if (!s.trim().isEmpty()) {
                            prints.add(s.trim().toUpperCase(Locale.ROOT));
                        }
                    }
                    break;
                // Every other keyword, such as *HEADING or *OUTPUT, is skipped with no message.
                // The real program acts on each keyword it knows and reports an error for a
                // keyword it does not know.
                default:
                    break;
            }
        } catch (RuntimeException e) {
            errors.add("***ERROR: IN KEYWORD " + name + ", BAD DATA LINE: " + String.join(",", f).trim());
        }
    }

    private double[][] stiffness() {
        int n = nodes.size() * dims;
        double[][] k = new double[n][n];
        List<Integer> ids = new ArrayList<>(nodes.keySet());
        for (Map.Entry<Integer, int[]> e : elements.entrySet()) {
            String[] section = sections.get(elementSet.get(e.getKey()));
            double[] material = section == null ? null : materials.get(section[0]);
            if (material == null) {
                errors.add("***ERROR: ELEMENT " + e.getKey() + " HAS NO SECTION WITH AN ELASTIC MATERIAL");
                continue;
            }
            if (material[0] <= 0) {
                errors.add("***ERROR: YOUNG'S MODULUS OF MATERIAL " + section[0] + " MUST BE POSITIVE (" + material[0] + ")");
                continue;
            }
            int a = ids.indexOf(e.getValue()[0]);
            int b = ids.indexOf(e.getValue()[1]);
            if (a < 0 || b < 0) {
                errors.add("***ERROR: ELEMENT " + e.getKey() + " REFERS TO A NODE THAT IS NOT DEFINED");
                continue;
            }
            double[] xa = nodes.get(ids.get(a));
            double[] xb = nodes.get(ids.get(b));
            double length = 0;
            for (int d = 0; d < dims; d++) {
                length += (xb[d] - xa[d]) * (xb[d] - xa[d]);
            }
            length = Math.sqrt(length);
            double ea = material[0] * Double.parseDouble(section[1]) / length;
            for (int i = 0; i < dims; i++) {
                for (int j = 0; j < dims; j++) {
                    double c = ea * (xb[i] - xa[i]) * (xb[j] - xa[j]) / (length * length);
                    k[a * dims + i][a * dims + j] += c;
                    k[b * dims + i][b * dims + j] += c;
                    k[a * dims + i][b * dims + j] -= c;
                    k[b * dims + i][a * dims + j] -= c;
                }
            }
        }
        return k;
    }

    /** Solves K u = F with the boundary conditions; f becomes the reaction forces (K u - F). */
    private void solve(double[][] k, double[] u, double[] f) {
        List<Integer> ids = new ArrayList<>(nodes.keySet());
        int n = u.length;
        boolean[] fixed = new boolean[n];
        double[] load = new double[n];
        for (double[] bc : boundaries) {
            int i = ids.indexOf((int) bc[0]) * dims + (int) bc[1] - 1;
            if (i >= 0 && bc[1] <= dims) {
                fixed[i] = true;
                u[i] = bc[2];
            }
        }
        for (double[] l : loads) {
            int i = ids.indexOf((int) l[0]) * dims + (int) l[1] - 1;
            if (i >= 0 && l[1] <= dims) {
                load[i] += l[2];
            }
        }
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (!fixed[i]) {
                free.add(i);
            }
        }
        int m = free.size();
        double[][] a = new double[m][m + 1];
        for (int r = 0; r < m; r++) {
            a[r][m] = load[free.get(r)];
            for (int j = 0; j < n; j++) {
                if (fixed[j]) {
                    a[r][m] -= k[free.get(r)][j] * u[j];
                } else {
                    a[r][free.indexOf(j)] = k[free.get(r)][j];
                }
            }
        }
        for (int c = 0; c < m; c++) {
            int p = c;
            for (int r = c + 1; r < m; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
                    p = r;
                }
            }
            double[] t = a[c];
            a[c] = a[p];
            a[p] = t;
            if (Math.abs(a[c][c]) < 1e-12) {
                errors.add("***ERROR: THE SYSTEM MATRIX HAS A ZERO PIVOT AT NODE " + ids.get(free.get(c) / dims)
                        + " D.O.F. " + (free.get(c) % dims + 1) + ": THE MODEL IS NOT RESTRAINED");
                return;
            }
            for (int r = 0; r < m; r++) {
                if (r != c) {
                    double q = a[r][c] / a[c][c];
                    for (int j = c; j <= m; j++) {
                        a[r][j] -= q * a[c][j];
                    }
                }
            }
        }
        for (int r = 0; r < m; r++) {
            u[free.get(r)] = a[r][m] / a[r][r];
        }
        for (int i = 0; i < n; i++) {
            double ku = 0;
            for (int j = 0; j < n; j++) {
                ku += k[i][j] * u[j];
            }
            f[i] = ku - load[i];
        }
    }

    /** A table per *NODE PRINT variable group (U: U1.., RF: RF1..), with its extremes, as the .dat layout has them. */
    private void printTables(PrintWriter dat, double[] u, double[] f) {
        List<String> columns = new ArrayList<>();
        for (String p : prints) {
            if (p.equals("U") || p.equals("RF")) {
                for (int d = 1; d <= dims; d++) {
                    columns.add(p + d);
                }
            } else if (p.matches("(U|RF)[1-3]")) {
                columns.add(p);
            }
        }
        if (columns.isEmpty()) {
            return;
        }
        dat.println("                                       N O D E   O U T P U T");
        dat.println();
        dat.println("  THE FOLLOWING TABLE IS PRINTED FOR ALL NODES");
        dat.println();
        StringBuilder head = new StringBuilder("       NODE FOOT-");
        for (int c = 0; c < columns.size(); c++) {
            head.append(String.format(c == 0 ? "   %-9s" : "%-12s", columns.get(c)));
        }
        dat.println(head);
        dat.println("            NOTE");
        dat.println();
        List<Integer> ids = new ArrayList<>(nodes.keySet());
        double[] max = new double[columns.size()];
        double[] min = new double[columns.size()];
        int[] maxAt = new int[columns.size()];
        int[] minAt = new int[columns.size()];
        for (int r = 0; r < ids.size(); r++) {
            StringBuilder row = new StringBuilder(String.format("%10d    ", ids.get(r)));
            for (int c = 0; c < columns.size(); c++) {
                String col = columns.get(c);
                int d = col.charAt(col.length() - 1) - '1';
                double v = d < dims ? (col.startsWith("U") ? u : f)[r * dims + d] : 0;
                if (Math.abs(v) < 1e-30) {
                    v = 0;
                }
                row.append(String.format(Locale.ROOT, "%12.4E", v));
                if (r == 0 || v > max[c]) {
                    max[c] = v;
                    maxAt[c] = ids.get(r);
                }
                if (r == 0 || v < min[c]) {
                    min[c] = v;
                    minAt[c] = ids.get(r);
                }
            }
            dat.println(row);
        }
        dat.println();
        extremes(dat, "MAXIMUM", max, maxAt);
        dat.println();
        extremes(dat, "MINIMUM", min, minAt);
        dat.println();
    }

    private static void extremes(PrintWriter dat, String label, double[] values, int[] at) {
        StringBuilder v = new StringBuilder(" " + label + "    ");
        StringBuilder n = new StringBuilder(" AT NODE    ");
        for (int c = 0; c < values.length; c++) {
            v.append(String.format(Locale.ROOT, "%12.4E", values[c]));
            n.append(String.format("%12d", at[c]));
        }
        dat.println(v);
        dat.println(n);
    }

    private double load(int node, int dof) {
        double sum = 0;
        for (double[] l : loads) {
            if ((int) l[0] == node && (int) l[1] == dof) {
                sum += l[2];
            }
        }
        return sum;
    }

    private List<Integer> nodesOf(String ref) {
        ref = ref.trim();
        if (ref.matches("\\d+")) {
            return List.of(Integer.parseInt(ref));
        }
        List<Integer> set = nsets.get(ref.toUpperCase(Locale.ROOT));
        if (set == null) {
            throw new IllegalArgumentException("unknown node set " + ref);
        }
        return set;
    }

    private static void addTo(Map<String, List<Integer>> sets, String name, int id) {
        if (!name.isEmpty()) {
            sets.computeIfAbsent(name.toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(id);
        }
    }

    /** The value of the keyword line's option (NAME=..), "" when it has none. */
    private static String option(String[] keyword, String name) {
        for (int i = 1; i < keyword.length; i++) {
            String[] kv = keyword[i].split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(name)) {
                return kv[1].trim();
            }
        }
        return "";
    }

    private static double num(String s) {
        return Double.parseDouble(s.trim());
    }

    private static List<String> read(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }
}
