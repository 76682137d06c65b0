// Stand-in for the host's sampling approximation technique: least squares (Commons Math) of a technique's basis functions on sampled data; data and coefficient files, error analysis, settings, panels.
package com.elranex.sdk.approximation;

import com.elranex.common.gui.beans.FileChooserDialog;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.AssocList;
import com.elranex.sdk.model.DtApproximation;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtPlugin;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.runtime.ApproximationTechnique;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableCollection;
import com.elranex.sdk.vars.VariableException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;

public abstract class SamplingApproximationTechnique implements ApproximationTechnique {
    /** Plug-in property tags. Sampling Method: 1 sampling points, 3 coefficients data file. */
    public static final String SAMPLING_METHOD = "Sampling Method";
    public static final String DATA_FILE = "DataFileName";
    /** Where the data is: 1 a local file, 2 the file parameter that DataFileParmTag names. */
    public static final String DATA_FILE_STORAGE = "DataFileType";
    public static final String DATA_FILE_PARM = "DataFileParmTag";
    /** 0 none, 1 an error data file, 2 cross-validation. */
    public static final String ERROR_METHOD = "ErrorAnalysisMethodOption";
    public static final String ERROR_FILE = "ErrorDataFileName";
    public static final String ERROR_FILE_STORAGE = "ErrorDataFileType";
    public static final String ERROR_FILE_PARM = "ErrorDataFileParmTag";
    /** Points left out one at a time (0: all), chosen at random with the seed. */
    public static final String CV_POINTS = "NumCrossValidationPoints";
    public static final String CV_SEED = "CrossValidationRandomSeed";
    /** The first line of the technique's coefficients data files (a property of its type). */
    public static final String COEFF_HEADER = "CoeffDataFileHeader";
    /** The settings that a change of technique keeps. */
    private static final String[] COMMON = {SAMPLING_METHOD, DATA_FILE, DATA_FILE_STORAGE, DATA_FILE_PARM,
        ERROR_METHOD, ERROR_FILE, ERROR_FILE_STORAGE, ERROR_FILE_PARM, CV_POINTS, CV_SEED};

    private DtPlugin settings;
    private DtApproximation approx;
    /** The fit: input and output names in the fit's order, coefficients per output. */
    private String[] fitInputs;
    private String[] fitOutputs;
    private double[][] coeffs;
    /** Position in the fit of each approximation input, and of each approximation output. */
    private int[] inPos;
    private int[] outPos;
    /** The sampling points in the fit's order: inputs, then outputs. */
    private double[][] points;
    /** Error analysis rows (points) by approximation output. */
    private double[][] errExact;
    private double[][] errPredicted;
    private String errorSummary;

    // ---- what a technique supplies

    /** The number of basis functions for n inputs under the current settings. */
    protected abstract int getNumberOfTerms(int nInputs);

    /** The basis functions at x. */
    protected abstract double[] basis(double[] x);

    /** The fewest points that determine the approximation for the inputs under the properties. */
    public abstract int getMinimumNumberOfDesigns(AssocList inputs, VariableCollection properties);

    /** The names of the technique's options: plug-in properties of the same tags. */
    public abstract List<String> getOptionNames();

    public ApproximationPanel getTechniqueOptionsPanel() {
        return null;
    }

    // ---- settings

    public MetaModel getMetaModel() {
        return settings.getMetaModel();
    }

    public DtPlugin getPluginProperties() {
        return settings;
    }

    /** Takes a copy of the plug-in's settings to work on. */
    public void configure(DtPlugin plugin, DtApproximation approx, AssocList inputs, AssocList outputs)
            throws DtModelException {
        try {
            settings = DtModelManager.createPlugin(plugin.getMetaModel(), plugin.getName());
            settings.copyValuesFrom(plugin);
        } catch (VariableException e) {
            throw new DtModelException(e);
        }
        this.approx = approx;
    }

    /** Writes the settings into the plug-in. */
    public void store(DtPlugin plugin, DtApproximation approx, AssocList inputs, AssocList outputs)
            throws DtModelException {
        try {
            plugin.copyValuesFrom(settings);
        } catch (VariableException e) {
            throw new DtModelException(e);
        }
    }

    /** Carries the data file and error analysis settings of one technique's plug-in over to another's. */
    public void transferData(DtPlugin from, DtPlugin to) throws DtModelException {
        try {
            for (String tag : COMMON) {
                if (from.hasPropertyByTag(tag) && to.hasPropertyByTag(tag)) {
                    to.getPropertyByTag(tag).assignFrom(from.getPropertyByTag(tag));
                }
            }
        } catch (VariableException e) {
            throw new DtModelException(e);
        }
    }

    public String get(String tag) {
        try {
            return settings.getScalarByTag(tag).getValueObj().getAsString();
        } catch (IException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public int getInt(String tag) {
        try {
            return settings.getScalarByTag(tag).getValueObj().getAsInt();
        } catch (IException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void put(String tag, Object value) {
        try {
            settings.getScalarByTag(tag).getValueObj().setValue(value);
        } catch (IException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public int getSamplingType() {
        return getInt(SAMPLING_METHOD);
    }

    public void setSamplingType(int type) {
        put(SAMPLING_METHOD, type);
    }

    public String getDatafileName() {
        return get(DATA_FILE);
    }

    public void setDatafileName(String name) {
        put(DATA_FILE, name);
    }

    public int getDataFileStorageType() {
        return getInt(DATA_FILE_STORAGE);
    }

    /** The technique reads the approximation's lists when it initializes: nothing to bring up to date. */
    public void updateInputOutputLists() {
    }

    private String coeffHeader() {
        try {
            return getMetaModel().getProperty(COEFF_HEADER).getReference().getValueObj().getAsString();
        } catch (IException e) {
            return getMetaModel().getDisplayName();
        }
    }

    // ---- initialization and evaluation

    public void reset() {
        coeffs = null;
        points = null;
        errExact = null;
        errPredicted = null;
        errorSummary = null;
    }

    /** Reads the sampling points and fits, or reads a coefficients data file; then the error analysis. */
    public void initialize(List<? extends Variable> vars) throws IException {
        reset();
        String[] in = approx.getInputVariables().getFullPathNames();
        String[] out = approx.getOutputVariables().getFullPathNames();
        if (in.length == 0 || out.length == 0) {
            throw new SDKException("Approximation " + approx.getDisplayName() + " has no inputs or no outputs");
        }
        String file = getDatafileName();
        BufferedReader reader = open(file, getDataFileStorageType(), DATA_FILE_PARM, vars);
        double[][] read;
        if (getSamplingType() == 3) {
            read = readCoefficients(reader, file);
        } else {
            read = readFlat(reader, file, concat(in, out));
            int min = getMinimumNumberOfDesigns(approx.getInputVariables(), settings.getPropertyVarCollection());
            int needed = getInt(ERROR_METHOD) == 2 ? min + 1 : min;
            if (read.length < needed) {
                throw new SDKException("Data file \"" + file + "\" has insufficient number of points: "
                        + read.length + ", Minimum " + needed);
            }
            fitInputs = in;
            fitOutputs = out;
            coeffs = fit(read, in.length);
        }
        List<String> fi = Arrays.asList(fitInputs);
        List<String> fo = Arrays.asList(fitOutputs);
        if (fitInputs.length != in.length || !fi.containsAll(Arrays.asList(in)) || !fo.containsAll(Arrays.asList(out))) {
            coeffs = null;
            throw new SDKException("Coefficients data file \"" + file + "\" is for inputs " + fi + " and outputs "
                    + fo + ", not " + Arrays.toString(in) + " and " + Arrays.toString(out));
        }
        inPos = new int[in.length];
        outPos = new int[out.length];
        for (int i = 0; i < in.length; i++) {
            inPos[i] = fi.indexOf(in[i]);
        }
        for (int k = 0; k < out.length; k++) {
            outPos[k] = fo.indexOf(out[k]);
        }
        points = read;
        if (getInt(ERROR_METHOD) != 0) {
            executeErrorAnalysis(vars);
        }
    }

    public boolean isInitialized() {
        return coeffs != null;
    }

    private void requireInitialized() throws SDKException {
        if (coeffs == null) {
            throw new SDKException("The approximation is not initialized");
        }
    }

    /** The outputs at the inputs, both in the approximation's order. */
    public double[] evaluate(double[] x) throws SDKException {
        requireInitialized();
        if (x.length != inPos.length) {
            throw new SDKException("The approximation takes " + inPos.length + " inputs, not " + x.length);
        }
        double[] xs = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            xs[inPos[i]] = x[i];
        }
        double[] ys = predict(coeffs, xs);
        double[] y = new double[outPos.length];
        for (int k = 0; k < y.length; k++) {
            y[k] = ys[outPos[k]];
        }
        return y;
    }

    /** Least squares of the basis: coefficients per output, from rows of nIn inputs then outputs. */
    private double[][] fit(double[][] rows, int nIn) throws SDKException {
        int terms = getNumberOfTerms(nIn);
        int nOut = rows[0].length - nIn;
        if (rows.length < terms) {
            throw new SDKException("Insufficient number of points: " + rows.length + ", Minimum " + terms);
        }
        RealMatrix a = new Array2DRowRealMatrix(rows.length, terms);
        RealMatrix b = new Array2DRowRealMatrix(rows.length, nOut);
        for (int i = 0; i < rows.length; i++) {
            a.setRow(i, basis(Arrays.copyOf(rows[i], nIn)));
            b.setRow(i, Arrays.copyOfRange(rows[i], nIn, nIn + nOut));
        }
        try {
            DecompositionSolver solver = new QRDecomposition(a, 1e-10).getSolver();
            RealMatrix c = solver.solve(b);
            // one step of iterative refinement: the least-squares correction of the residual
            c = c.add(solver.solve(b.subtract(a.multiply(c))));
            return c.transpose().getData();
        } catch (SingularMatrixException e) {
            throw new SDKException(e, "The sampling points do not determine the approximation");
        }
    }

    private double[] predict(double[][] c, double[] x) {
        double[] b = basis(x);
        double[] y = new double[c.length];
        for (int k = 0; k < c.length; k++) {
            for (int t = 0; t < b.length; t++) {
                y[k] += c[k][t] * b[t];
            }
        }
        return y;
    }

    // ---- error analysis

    /** Exact against predicted outputs: over the error data file's points, or by leaving points out in turn. */
    public void executeErrorAnalysis(List<? extends Variable> vars) throws IException {
        requireInitialized();
        int method = getInt(ERROR_METHOD);
        int nIn = inPos.length;
        int nFit = fitInputs.length;
        List<double[]> exact = new ArrayList<>();
        List<double[]> predicted = new ArrayList<>();
        if (method == 1) {
            String file = get(ERROR_FILE);
            String[] names = concat(approx.getInputVariables().getFullPathNames(),
                    approx.getOutputVariables().getFullPathNames());
            for (double[] row : readFlat(open(file, getInt(ERROR_FILE_STORAGE), ERROR_FILE_PARM, vars), file, names)) {
                exact.add(Arrays.copyOfRange(row, nIn, row.length));
                predicted.add(evaluate(Arrays.copyOf(row, nIn)));
            }
        } else if (method == 2) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < points.length; i++) {
                order.add(i);
            }
            Collections.shuffle(order, new Random(Long.parseLong(get(CV_SEED))));
            int n = getInt(CV_POINTS) <= 0 ? points.length : Math.min(getInt(CV_POINTS), points.length);
            for (int i : order.subList(0, n)) {
                List<double[]> rest = new ArrayList<>(Arrays.asList(points));
                rest.remove(i);
                double[] ys = predict(fit(rest.toArray(new double[0][]), nFit), Arrays.copyOf(points[i], nFit));
                double[] e = new double[outPos.length];
                double[] p = new double[outPos.length];
                for (int k = 0; k < outPos.length; k++) {
                    e[k] = points[i][nFit + outPos[k]];
                    p[k] = ys[outPos[k]];
                }
                exact.add(e);
                predicted.add(p);
            }
        } else {
            errExact = null;
            errPredicted = null;
            errorSummary = null;
            return;
        }
        errExact = exact.toArray(new double[0][]);
        errPredicted = predicted.toArray(new double[0][]);
        String[] out = approx.getOutputVariables().getFullPathNames();
        StringBuilder s = new StringBuilder(method == 1 ? "error data file" : "cross-validation");
        s.append(" errors over ").append(errExact.length).append(" points:");
        for (int k = 0; k < out.length; k++) {
            double max = 0;
            double sum = 0;
            for (int i = 0; i < errExact.length; i++) {
                double d = Math.abs(errExact[i][k] - errPredicted[i][k]);
                max = Math.max(max, d);
                sum += d * d;
            }
            s.append(String.format(" %s max %.3g, RMS %.3g;", out[k], max,
                    Math.sqrt(sum / Math.max(1, errExact.length))));
        }
        errorSummary = s.substring(0, s.length() - 1);
    }

    /** One line on the latest error analysis, or null. */
    public String getErrorSummary() {
        return errorSummary;
    }

    public double[][] getErrorAnalysisExactDataPoints() throws SDKException {
        return errors(errExact);
    }

    public double[][] getErrorAnalysisPredictedDataPoints() throws SDKException {
        return errors(errPredicted);
    }

    private double[][] errors(double[][] e) throws SDKException {
        if (e == null) {
            throw new SDKException("No error analysis has been run");
        }
        return e;
    }

    /** Per output: rows of exact and predicted value. */
    public HashMap<String, double[][]> getErrorAnalysisData() throws SDKException {
        String[] out = approx.getOutputVariables().getFullPathNames();
        HashMap<String, double[][]> map = new HashMap<>();
        for (int k = 0; k < out.length; k++) {
            double[][] m = new double[errors(errExact).length][];
            for (int i = 0; i < m.length; i++) {
                m[i] = new double[] {errExact[i][k], errPredicted[i][k]};
            }
            map.put(out[k], m);
        }
        return map;
    }

    public void exportErrorAnalysisData(String file, boolean exact) throws IException {
        write(file, approx.getOutputVariables().getFullPathNames(), errors(exact ? errExact : errPredicted));
    }

    // ---- data points and files

    /** The sampling points, inputs then outputs in the approximation's order; written to a file when one is named. */
    public double[][] getInitializationDataPoints(AssocList inputs, AssocList outputs, String exportFile)
            throws IException {
        requireInitialized();
        double[][] rows = new double[points.length][inPos.length + outPos.length];
        for (int r = 0; r < rows.length; r++) {
            for (int i = 0; i < inPos.length; i++) {
                rows[r][i] = points[r][inPos[i]];
            }
            for (int k = 0; k < outPos.length; k++) {
                rows[r][inPos.length + k] = points[r][fitInputs.length + outPos[k]];
            }
        }
        if (exportFile != null) {
            write(exportFile, concat(approx.getInputVariables().getFullPathNames(),
                    approx.getOutputVariables().getFullPathNames()), rows);
        }
        return rows;
    }

    /**
     * Coefficients data file: the header line; options; counts; x1 = "input" lines; one line; y1 = "output"
     * lines; "Coefficients" and a line per output; "Data" and the sampling points.
     */
    public void exportCoefficientsData(String file) throws IException {
        requireInitialized();
        try (PrintWriter w = new PrintWriter(new FileWriter(file))) {
            w.println(coeffHeader());
            List<String> options = new ArrayList<>();
            for (String o : getOptionNames()) {
                options.add(o + " = " + get(o));
            }
            w.println(String.join(", ", options));
            w.println("Inputs = " + fitInputs.length + ", Outputs = " + fitOutputs.length + ", Terms = "
                    + coeffs[0].length + ", Points = " + points.length);
            for (int i = 0; i < fitInputs.length; i++) {
                w.println("x" + (i + 1) + " = \"" + fitInputs[i] + "\"");
            }
            w.println("Outputs");
            for (int k = 0; k < fitOutputs.length; k++) {
                w.println("y" + (k + 1) + " = \"" + fitOutputs[k] + "\"");
            }
            w.println("Coefficients");
            for (double[] c : coeffs) {
                w.println(join(c));
            }
            w.println("Data");
            for (double[] p : points) {
                w.println(join(p));
            }
        } catch (IOException e) {
            throw new SDKException(e, "Cannot write coefficients data file \"" + file + "\": " + e.getMessage());
        }
    }

    /** Reads what exportCoefficientsData writes; the options take the file's values. */
    private double[][] readCoefficients(BufferedReader reader, String file) throws IException {
        try (BufferedReader r = reader) {
            String header = r.readLine();
            if (header == null || !header.trim().equalsIgnoreCase(coeffHeader())) {
                throw new SDKException("\"" + file + "\" is not a coefficients data file of "
                        + getMetaModel().getDisplayName());
            }
            for (String option : r.readLine().split(",")) {
                String[] kv = option.split("=", 2);
                if (kv.length == 2 && settings.hasPropertyByTag(kv[0].trim())) {
                    put(kv[0].trim(), kv[1].trim());
                }
            }
            r.readLine();
            fitInputs = names(r, "x");
            fitOutputs = names(r, "y");
            coeffs = new double[fitOutputs.length][];
            for (int k = 0; k < coeffs.length; k++) {
                coeffs[k] = numbers(r.readLine(), "\\s+");
                if (coeffs[k].length != getNumberOfTerms(fitInputs.length)) {
                    throw new SDKException("Coefficients data file \"" + file + "\" has " + coeffs[k].length
                            + " coefficients for " + fitOutputs[k] + ", not " + getNumberOfTerms(fitInputs.length));
                }
            }
            r.readLine();
            List<double[]> rows = new ArrayList<>();
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (!line.trim().isEmpty()) {
                    rows.add(numbers(line, "\\s+"));
                }
            }
            return rows.toArray(new double[0][]);
        } catch (IOException | RuntimeException e) {
            coeffs = null;
            throw new SDKException(e, "Cannot read coefficients data file \"" + file + "\": " + e);
        }
    }

    /** The names of the lines that start with the prefix (x1 = "name"); reads the line after them too. */
    private static String[] names(BufferedReader r, String prefix) throws IOException {
        List<String> names = new ArrayList<>();
        for (String line = r.readLine(); line != null && line.trim().startsWith(prefix); line = r.readLine()) {
            names.add(line.split("=", 2)[1].replace("\"", " ").trim());
        }
        return names.toArray(new String[0]);
    }

    /** The data: a local file, or the file parameter that the tag property names, among vars. */
    private BufferedReader open(String file, int storage, String parmTag, List<? extends Variable> vars)
            throws IException {
        try {
            if (storage != 2) {
                return new BufferedReader(new FileReader(file));
            }
            String tag = get(parmTag);
            for (Variable v : vars) {
                if (tag.equals(v.getTag()) && ((ScalarVariable) v).getValueObj() instanceof FileValueType) {
                    return new BufferedReader(new InputStreamReader(
                            ((FileValueType) ((ScalarVariable) v).getValueObj()).getHandler().getInputStream()));
                }
            }
            throw new SDKException("No file parameter tagged \"" + tag + "\"");
        } catch (IOException e) {
            throw new SDKException(e, "Cannot read data file \"" + file + "\": " + e.getMessage());
        }
    }

    /** Rows of a flat file's columns in the order of the names: a header of names (commas in a .csv, else a tab or spaces), then numbers. */
    private static double[][] readFlat(BufferedReader reader, String file, String[] names) throws IException {
        boolean csv = file.toLowerCase().endsWith(".csv");
        try (BufferedReader r = reader) {
            String header = r.readLine();
            if (header == null) {
                throw new SDKException("Data file \"" + file + "\" is empty");
            }
            List<String> columns = new ArrayList<>();
            for (String s : header.trim().split(csv ? "," : header.indexOf('\t') >= 0 ? "\t" : "\\s+")) {
                s = s.trim();
                columns.add(s.startsWith("\"") && s.endsWith("\"") && s.length() > 1 ? s.substring(1, s.length() - 1) : s);
            }
            int[] at = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                at[i] = columns.indexOf(names[i]);
                if (at[i] < 0) {
                    throw new SDKException("Data file \"" + file + "\" does not contain " + names[i]);
                }
            }
            List<double[]> rows = new ArrayList<>();
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (!line.trim().isEmpty()) {
                    double[] all = numbers(line, csv ? "," : "\\s+");
                    double[] row = new double[names.length];
                    for (int i = 0; i < names.length; i++) {
                        row[i] = all[at[i]];
                    }
                    rows.add(row);
                }
            }
            return rows.toArray(new double[0][]);
        } catch (IOException | RuntimeException e) {
            throw new SDKException(e, "Cannot read data file \"" + file + "\": " + e);
        }
    }

    private static double[] numbers(String line, String separator) {
        String[] s = line.trim().split(separator);
        double[] d = new double[s.length];
        for (int i = 0; i < s.length; i++) {
            d[i] = Double.parseDouble(s[i].trim());
        }
        return d;
    }

    private static void write(String file, String[] names, double[][] rows) throws IException {
        try (PrintWriter w = new PrintWriter(new FileWriter(file))) {
            w.println(String.join("\t", names));
            for (double[] row : rows) {
                w.println(join(row).replace(' ', '\t'));
            }
        } catch (IOException e) {
            throw new SDKException(e, "Cannot write \"" + file + "\": " + e.getMessage());
        }
    }

    private static String join(double[] d) {
        StringBuilder s = new StringBuilder();
        for (double x : d) {
            s.append(s.length() == 0 ? "" : " ").append(x);
        }
        return s.toString();
    }

    private static String[] concat(String[] a, String[] b) {
        String[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // ---- panels

    public ApproximationPanel getDatafileOptionsPanel() {
        return new OptionsPanel(this).text("Sampling data file:", DATA_FILE, true);
    }

    public ApproximationPanel getErrorAnalysisPanel() {
        return new OptionsPanel(this)
                .choice("Error analysis method:", ERROR_METHOD, 0, "None", "Error data file", "Cross-validation")
                .text("Error data file:", ERROR_FILE, true)
                .text("Cross-validation points (0: all):", CV_POINTS, false)
                .text("Cross-validation random seed:", CV_SEED, false);
    }

    public ApproximationPanel getRuntimeOptionsPanel() {
        OptionsPanel p = new OptionsPanel(this);
        p.row(new JLabel("The approximation is initialized from its data at the start of each run."), null, null);
        return p;
    }

    /** Rows of a label and a field for a setting; update reads the settings, applyChanges writes them. */
    public static class OptionsPanel extends AbstractApproxPanel {
        private final List<String> tags = new ArrayList<>();
        private final List<JComponent> fields = new ArrayList<>();
        private final List<Integer> bases = new ArrayList<>();
        private int rows;

        public OptionsPanel(SamplingApproximationTechnique technique) {
            super.setLayout(new GridBagLayout());
            approxTechnique = technique;
            add(new JPanel(), new GridBagConstraints(0, 100, 3, 1, 1, 1, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        }

        private SamplingApproximationTechnique technique() {
            return (SamplingApproximationTechnique) approxTechnique;
        }

        void row(JComponent label, JComponent field, JComponent extra) {
            Insets in = new Insets(5, 5, 0, 5);
            add(label, new GridBagConstraints(0, rows, field == null ? 3 : 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, in, 0, 0));
            if (field != null) {
                add(field, new GridBagConstraints(1, rows, extra == null ? 2 : 1, 1, 1, 0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, in, 0, 0));
            }
            if (extra != null) {
                add(extra, new GridBagConstraints(2, rows, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, in, 0, 0));
            }
            rows++;
        }

        public OptionsPanel text(String label, String tag, boolean file) {
            JTextField field = new JTextField(25);
            JButton browse = null;
            if (file) {
                browse = new JButton("Browse...");
                browse.addActionListener(e -> {
                    FileChooserDialog d = new FileChooserDialog(false);
                    d.setSelectedFileName(field.getText());
                    if (d.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                        field.setText(d.getSelectedFileName());
                    }
                });
            }
            return add(label, tag, field, browse, 0);
        }

        public OptionsPanel choice(String label, String tag, int base, String... choices) {
            return add(label, tag, new JComboBox<>(choices), null, base);
        }

        private OptionsPanel add(String label, String tag, JComponent field, JComponent extra, int base) {
            row(new JLabel(label), field, extra);
            tags.add(tag);
            fields.add(field);
            bases.add(base);
            return this;
        }

        private String value(int i) {
            JComponent f = fields.get(i);
            return f instanceof JTextField ? ((JTextField) f).getText().trim()
                    : String.valueOf(((JComboBox<?>) f).getSelectedIndex() + bases.get(i));
        }

        @Override
        public void update() throws EWizardException {
            for (int i = 0; i < tags.size(); i++) {
                String v = technique().get(tags.get(i));
                if (fields.get(i) instanceof JTextField) {
                    ((JTextField) fields.get(i)).setText(v);
                } else {
                    ((JComboBox<?>) fields.get(i)).setSelectedIndex(Integer.parseInt(v) - bases.get(i));
                }
            }
            changesMade = false;
        }

        @Override
        public boolean applyChanges() throws EWizardException {
            try {
                for (int i = 0; i < tags.size(); i++) {
                    if (!value(i).equals(technique().get(tags.get(i)))) {
                        technique().put(tags.get(i), value(i));
                        changesMade = true;
                    }
                }
            } catch (RuntimeException e) {
                throw new EWizardException(e);
            }
            return super.applyChanges();
        }
    }
}
