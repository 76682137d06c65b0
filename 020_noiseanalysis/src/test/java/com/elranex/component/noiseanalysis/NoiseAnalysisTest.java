/*
 * Exercises the Noise Analysis component on a model that Launcher commands build in a temp file.
 * The root has input b = 100, outputs a and e, and a Calculator child that computes them. Tests
 * set up the plan through the editor's tables or through the API, save, reload, run the root in a
 * Job, and read the "DOE Results" aggregate, the log and the HTML summary. Other tests check the
 * window the handler puts around the baseline, the way the post processor joins run summaries, and
 * the executor's noise measure.
 */
package com.elranex.component.noiseanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.noiseanalysis.sdk.NoiseAnalysisAPI;
import com.elranex.frameworks.designdriver.plan.DOEPlanImpl;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.parameters.Factor;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RunResultData;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ProblemInfo;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.stubs.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NoiseAnalysisTest {
    /**
     * Path of the model file, rebuilt before every test, so changes made by one test never reach
     * another.
     */
    private String model;
    /** The root of the latest run. */
    private DtComponent root;

    /** Noise Analysis (b input 100, a and e outputs) over a Calculator a = b*b, e = b + 5*sin(3*b). */
    @BeforeEach
    void buildModel() throws Exception {
        model = Files.createTempFile("noise", ".xml").toString();
        Launcher.run("new", model, "NoiseAnalysis");
        Launcher.run("param", model, "NoiseAnalysis", "b", "Real", "input", "100");
        Launcher.run("param", model, "NoiseAnalysis", "a", "Real", "output");
        Launcher.run("param", model, "NoiseAnalysis", "e", "Real", "output");
        Launcher.run("add", model, "NoiseAnalysis", "Calculator", "Calc1");
        DtModelManager mm = Launcher.load(model);
        // a = b*b rises steadily across the window, while the sine term in e makes its slope flip
        // sign between levels; this gives the 0 and 0.875 expected later.
        var calc = Launcher.find(mm, "NoiseAnalysis.Calc1").getAPI();
        calc.set("Expression", "a = b*b");
        calc.add("Calculation", "e = b + 5*sin(3*b)");
        calc.apply();
        Launcher.save(mm, model);
    }

    /** The plan: b varied, a and e measured, through the API. */
    private void apiPlan(String... outputs) throws Exception {
        DtModelManager mm = Launcher.load(model);
        // API changes reach the component only through apply(), and they are saved because run()
        // reloads the model from the file.
        NoiseAnalysisAPI api = (NoiseAnalysisAPI) mm.getRootComponent().getAPI();
        api.setNumEvaluations(10);
        api.addInput("b");
        for (String o : outputs) {
            api.addOutput(o);
        }
        api.apply();
        Launcher.save(mm, model);
        // A fresh getAPI() call reads the count back from the component to show it was applied.
        assertEquals(10, ((NoiseAnalysisAPI) mm.getRootComponent().getAPI()).getNumEvaluations());
    }

    /** Runs the root as ./host run does; the job. */
    private Job run() throws Exception {
        // The root is reloaded on each run, and the field is updated so getLastContext(root) is
        // asked with the same object the job ran.
        root = Launcher.load(model).getRootComponent();
        Job job = new Job(Files.createTempDirectory("run").toFile());
        job.execute(root, Job.contextOf(root));
        job.end();
        return job;
    }

    private static double noise(Context ctx, String output) throws Exception {
        // Results are nested as DOE Results, then Noise, then one aggregate per output, then one
        // scalar per input, so the value is indexed by output and then input.
        AggregateVariable noise = ctx.getAggregateByTag("DOE Results").getAggregateMember("Noise");
        return ((ScalarVariable) noise.getAggregateMember(output).getMember("b")).getValueObj().getAsReal();
    }

    /**
     * Depth-first walk in child order, so the list order follows the editor's layout; the editor
     * test uses index 0 for the inputs table and index 1 for the outputs.
     */
    private static List<JTable> tables(Container c) {
        List<JTable> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (child instanceof JTable) {
                found.add((JTable) child);
            } else if (child instanceof Container) {
                found.addAll(tables((Container) child));
            }
        }
        return found;
    }

    @Test
    void editorSavesInputWindowAndOutputs() throws Exception {
        DtModelManager mm = Launcher.load(model);
        NoiseAnalysisEditor editor = new NoiseAnalysisEditor();
        editor.initEditor(mm.getRootComponent(), null);
        editor.open();
        List<JTable> t = tables(editor);
        // Checking row 0 selects b. Column 2 then shows the window's lower end: a width of 10 % of
        // the baseline 100 gives 100 - 5 = 95.
        t.get(0).setValueAt(true, 0, 0);
        assertEquals("95", t.get(0).getValueAt(0, 2));
        // Rows 0 and 1 of the outputs table are a and e, in that order, as the response list below
        // confirms.
        t.get(1).setValueAt(true, 0, 0);
        t.get(1).setValueAt(true, 1, 0);
        editor.apply(false);
        Launcher.save(mm, model);

        DtComponent root = Launcher.load(model).getRootComponent();
        DOEPlan plan = NoiseAnalysisHandler.getDOEPlan(root);
        DesignParameter b = plan.getFactors().get(0);
        assertEquals("b", b.getName());
        assertEquals(95, b.getAttribute(Factor.LOWER).getAsReal());
        assertEquals(105, b.getAttribute(Factor.UPPER).getAsReal());
        assertEquals(10, b.getAttribute(Factor.LEVELS).getAsInt());
        assertEquals("[a, e]", plan.getResponses().stream().map(DesignParameter::getName).toList().toString());
        // Applying the editor adds a "DOE Results" parameter to the root for the run to fill.
        assertTrue(root.hasParameterByTag("DOE Results"));
        // One subflow run per level of the single factor: 10.
        assertEquals(10, root.getHandler().getEstimatedSubflowRuns());
    }

    @Test
    void runMeasuresNoiseOfEachOutputAndMarksTheNoisyOne() throws Exception {
        apiPlan("a", "e");
        Job job = run();
        Context ctx = job.getLastContext(root);
        // Noise is the share of slope sign changes. Ten levels give 9 slopes and 8 adjacent pairs;
        // a never changes sign, so it is 0. e changes sign in 7 of the 8 pairs, so it is 7/8 =
        // 0.875.
        assertEquals(0, noise(ctx, "a"));
        assertEquals(0.875, noise(ctx, "e"));
        assertTrue(job.getLog().getLines().contains("WARN: Noisy output detected - output e is noisy with respect"
                + " to variations of input b, noise level = 0.875"), job.getLog().getLines().toString());
        String html = ((FileValueType) ((AggregateVariable) ctx.getParameterByTag("DOE Results"))
                .getScalarMemberByTag("Execution Summary").getValueObj()).getAsString();
        assertTrue(html.contains("<th align=left>a</th><td align=center>0</td>"), html);
        // The noisy output's cell gets a yellow background; the quiet one does not.
        assertTrue(html.contains("<th align=left>e</th><td bgcolor=#FFFF00 align=center>0.875</td>"), html);
        assertTrue(html.contains("Significant noise detected."), html);
    }

    @Test
    void renamedFactorAndResponseAreFollowedByThePlan() throws Exception {
        apiPlan("a", "e");
        // The root's parameter and the Calculator's parameter of the same name are both renamed so
        // the link between them keeps matching; validate then finds nothing wrong.
        for (String element : List.of("NoiseAnalysis.b", "NoiseAnalysis.Calc1.b")) {
            Launcher.run("rename", model, element, "bb");
        }
        for (String element : List.of("NoiseAnalysis.e", "NoiseAnalysis.Calc1.e")) {
            Launcher.run("rename", model, element, "ee");
        }
        assertTrue(Launcher.validate(Launcher.load(model)).isEmpty());
        AggregateVariable noise = run().getLastContext(root).getAggregateByTag("DOE Results").getAggregateMember("Noise");
        assertEquals(0.875, ((ScalarVariable) noise.getAggregateMember("ee").getMember("bb")).getValueObj().getAsReal());
    }

    @Test
    void tooFewDistinctPointsGiveNaNAndValidateWantsInputs() throws Exception {
        // A freshly built model has no plan inputs, so validation reports it.
        assertTrue(Launcher.validate(Launcher.load(model)).toString()
                .contains("NoiseAnalysis: No inputs defined for noise analysis"));
        // an Integer input over 1 % of 100: its ten levels round to 100 and 101
        Launcher.run("param", model, "NoiseAnalysis", "n", "Integer", "input", "100");
        DtModelManager mm = Launcher.load(model);
        NoiseAnalysisAPI api = (NoiseAnalysisAPI) mm.getRootComponent().getAPI();
        api.addInput("n");
        api.addOutput("a");
        // A domain fraction of 1 gives a window only 1 wide around 100. The ten Integer levels
        // collapse to two distinct values, the noise cannot be computed, and NaN is stored.
        api.setDomainFraction(1);
        api.apply();
        Launcher.save(mm, model);
        Job job = run();
        assertTrue(Double.isNaN(((ScalarVariable) job.getLastContext(root)
                .getAggregateByTag("DOE Results").getAggregateMember("Noise").getAggregateMember("a")
                .getMember("n")).getValueObj().getAsReal()));
        assertTrue(job.getLog().getLines().toString().contains("Too many identical points in data set."));
    }

    @Test
    void unconfiguredRunEndsWithoutResults() throws Exception {
        // With no plan set, the run logs the message and adds no "DOE Results" to its context.
        Job job = run();
        assertTrue(job.getLog().getLines().toString().contains("Noise Analysis is not configured"));
        assertFalse(job.getLastContext(root).hasParameterByTag("DOE Results"));
    }

    @Test
    void postProcessorJoinsTheRunsSummaries() throws Exception {
        apiPlan("e");
        List<Context> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each run reloads the root, so the two contexts come from separate runs of the same
            // model.
            rows.add(run().getLastContext(root));
        }
        NoiseAnalysisPostProcessor pp = (NoiseAnalysisPostProcessor) root.getMetaModel()
                .newRoleInstance(MetaModel.POST_PROCESSOR);
        String summary = pp.getSummary(new RunResultData(root, rows));
        assertTrue(summary.startsWith("<html><body><h1"), summary);
        // Splitting on the heading yields one piece more than the number of times it occurs, so
        // this counts exactly two run summaries.
        assertEquals(2, summary.split("Execution summary for NoiseAnalysis").length - 1, summary);
        assertTrue(summary.endsWith("<br><p></body></html>"), summary);

        // An empty Context has no summary file; the placeholder numbers runs from 1, so the third
        // row is #3.
        rows.add(new Context()); // a run without the summary file
        summary = pp.getSummary(new RunResultData(root, rows));
        assertTrue(summary.contains("<p>No summary available for run #3"), summary);
        // No rows give an empty string, not an empty HTML wrapper.
        assertEquals("", pp.getSummary(new RunResultData(root, List.of())));
    }

    @Test
    void runPrintsThePostProcessorsSummaryOfTheRun() throws Exception {
        apiPlan("a", "e");
        // System.out is swapped to capture what the run command prints, and restored in finally so
        // later output is not lost.
        java.io.PrintStream old = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(out, true));
        try {
            // 0 is the launcher's exit code for the run.
            assertEquals(0, Launcher.run("run", model));
        } finally {
            System.setOut(old);
        }
        String printed = out.toString();
        assertTrue(printed.contains("Summary of NoiseAnalysis:\n<html><body><h1 align=\"left\"><u>Execution summary for"), printed);
        assertTrue(printed.contains("<th align=left>e</th><td bgcolor=#FFFF00 align=center>0.875</td>"), printed);
    }

    @Test
    void windowIsTheDomainFractionAroundTheBaselineWithinTheBounds() throws Exception {
        root = Launcher.load(model).getRootComponent();
        // A bare plan bound to the root, so addFactor("b") refers to the root's b; setMinMax reads
        // that parameter's bounds and value.
        DOEPlanImpl plan = new DOEPlanImpl();
        plan.setComponent(root);
        Factor b = plan.addFactor("b");
        // With bounds 0..200 the width is 10 % of the range, which is 20. It is centred on the
        // baseline, then shifted to stay inside: a baseline of 5 gives 0..20, not -5..15. With NaN
        // bounds the width is 10 % of the baseline's magnitude, which is 5 for 50 or -50, and 10
        // for a baseline of 0.
        double[][] cases = { // lower bound, upper bound, baseline, expected Lower, Upper
            {0, 200, 100, 90, 110}, {0, 200, 5, 0, 20}, {0, 200, 195, 180, 200},
            {Double.NaN, Double.NaN, 50, 47.5, 52.5}, {Double.NaN, Double.NaN, 0, -5, 5},
            {Double.NaN, Double.NaN, -50, -52.5, -47.5}};
        for (double[] c : cases) {
            // Each case sets the bounds and then the baseline before recomputing the factor's
            // attributes.
            root.getParameter("b").setProblemInfo(new ProblemInfo(c[0], c[1]));
            ((ScalarVariable) root.getParameter("b")).getValueObj().setValue(c[2]);
            NoiseAnalysisHandler.setMinMax(b, 10);
            assertEquals(c[3], b.getAttribute(Factor.LOWER).getAsReal(), 1e-12);
            assertEquals(c[4], b.getAttribute(Factor.UPPER).getAsReal(), 1e-12);
        }
    }

    @Test
    void boundsKeptInTheModelFileClipTheWindow() throws Exception {
        DtModelManager mm = Launcher.load(model);
        ProblemInfo bounds = DtModelManager.createProblemInfo(); // as the Approximation editor sets them
        bounds.setLowerBound(0);
        bounds.setUpperBound(104);
        mm.getRootComponent().getParameter("b").setProblemInfo(bounds);
        // Saved and reloaded so the bounds are read from the file, not from the object set above.
        Launcher.save(mm, model);
        root = Launcher.load(model).getRootComponent();
        DOEPlanImpl plan = new DOEPlanImpl();
        plan.setComponent(root);
        Factor b = plan.addFactor("b");
        NoiseAnalysisHandler.setMinMax(b, 10);
        // Width is 10 % of 104, which is 10.4. Centred on 100 that gives 94.8..105.2; the upper
        // end exceeds 104, so the window shifts down by 1.2 to 93.6..104.
        assertEquals(93.6, b.getAttribute(Factor.LOWER).getAsReal(), 1e-12);
        assertEquals(104, b.getAttribute(Factor.UPPER).getAsReal(), 1e-12);
    }

    @Test
    void noiseIsTheShareOfSlopeSignChanges() throws Exception {
        NoiseAnalysisExecutor ex = new NoiseAnalysisExecutor();
        double[] in = {1, 2, 3, 4, 5, 6, 7};
        // Seven points give 6 slopes and 5 adjacent pairs. The first series flips slope sign in
        // all 5 pairs, giving 1.0; the second flips only in the last pair, giving 1/5 = 0.2.
        assertEquals(1.0, ex.calculateNoise(in, new double[] {1, 3, 2, 4, 3, 5, 4}));
        assertEquals(0.2, ex.calculateNoise(in, new double[] {1, 2, 3, 4, 5, 6, 5}));
        // Only two outputs against seven inputs: the call throws RtException instead of returning
        // a value.
        assertThrows(RtException.class, () -> ex.calculateNoise(in, new double[] {1, 2}));
    }
}
