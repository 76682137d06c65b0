/*
 * Exercises the Approximation component end to end through the launcher stubs. model() builds a
 * temporary model with inputs x1, x2 and output y, data() writes a tab-separated sample file, and
 * configure() points the component's API at the response-surface technique and that file. Tests
 * then fit through the editor or the API, save and reload the model, run it as a job and compare
 * the evaluated output with the exact quadratic. Each helper makes fresh temporary files, so tests
 * share no model state.
 */
package com.elranex.component.approximation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.approximation.gui.InitializationPanel;
import com.elranex.component.approximation.sdk.ApproximationAPI;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.stubs.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ApproximationTest {
    /**
     * Technique name given to setApproximationTechniqueName; the summary test expects it to
     * display as Response Surface Model.
     */
    static final String RSM = "com.elranex.plugin.approx.RSM";

    /** A model with an Approximation root and parameters x1, x2 (inputs) and y (output), as the launcher makes it. */
    static DtModelManager model() throws Exception {
        String f = Files.createTempFile("approx", ".xml").toString();
        Launcher.run("new", f, "Approximation");
        Launcher.run("param", f, "Approximation", "x1", "Real", "input");
        Launcher.run("param", f, "Approximation", "x2", "Real", "input");
        Launcher.run("param", f, "Approximation", "y", "Real", "output");
        // The model is read back from the file the launcher wrote, so it carries the parameters
        // exactly as saved.
        return Launcher.load(f);
    }

    /** The first rows of y = 1 + 2 x1 + 3 x2 + x1^2 over x1, x2 in {0, 1, 2}. */
    static String data(int rows) throws Exception {
        StringBuilder s = new StringBuilder("x1\tx2\ty\n");
        for (int i = 0; i < rows; i++) {
            // Row i maps to x1 = i / 3 and x2 = i % 3, so nine rows cover the full 3 by 3 grid in
            // order; row 4, for example, is x1 = 1, x2 = 1, y = 1 + 2 + 3 + 1 = 7.
            int a = i / 3;
            int b = i % 3;
            s.append(a + "\t" + b + "\t" + (1 + 2 * a + 3 * b + a * a) + "\n");
        }
        File f = Files.createTempFile("data", ".txt").toFile();
        Files.writeString(f.toPath(), s);
        return f.getPath();
    }

    /**
     * Sets technique, data file, input and output names on the component's API and returns the API
     * so a test can keep configuring it; the data file's header uses these same parameter names.
     */
    static ApproximationAPI configure(DtComponent c, String file) throws Exception {
        ApproximationAPI api = (ApproximationAPI) c.getAPI();
        api.setApproximationTechniqueName(RSM);
        api.setDataFileFullPathName(file);
        api.setInputParameterNames(new String[] {"x1", "x2"});
        api.setOutputParameterNames(new String[] {"y"});
        return api;
    }

    /**
     * Depth-first search of the Swing tree that returns the first component of the given type in
     * child order, descending into any non-matching container, or null when nothing matches.
     */
    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            T t = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @Test
    void viewDataInitializesAndARunEvaluatesTheFit() throws Exception {
        DtModelManager model = model();
        DtComponent c = model.getRootComponent();
        configure(c, data(9));
        ApproximationEditor editor = new ApproximationEditor();
        editor.initEditor(c, null);
        editor.open();
        // Initialization is triggered from the panel inside the open editor and must report
        // success before the active approximation counts as initialized.
        assertTrue(find(editor, InitializationPanel.class).runInitialization());
        assertTrue(c.getActiveApproximation().isInitialized());
        editor.close();

        // Saving and reloading checks that the fitted state survives persistence: the job runs on
        // the reloaded root, not on the edited component.
        File f = Files.createTempFile("approx", ".xml").toFile();
        Launcher.save(model, f.getPath());
        DtComponent root = Launcher.load(f.getPath()).getRootComponent();
        Job job = new Job(Files.createTempDirectory("run").toFile());
        Context ctx = Job.contextOf(root);
        ctx.getScalar("x1").getValueObj().setValue(1.5);
        ctx.getScalar("x2").getValueObj().setValue(0.5);
        job.execute(root, ctx);
        // Nine exact samples of the quadratic determine it fully, so the fit reproduces it: at x1
        // = 1.5, x2 = 0.5, y = 1 + 3 + 1.5 + 2.25 = 7.75.
        assertEquals(7.75, ctx.getScalar("y").getValueObj().getAsReal(), 1e-9);
        // The first log line reports the cross-validation errors, with the point count taken from
        // the nine data rows.
        assertTrue(job.getLog().getLines().get(0).contains("cross-validation errors over 9 points: y max"),
                job.getLog().getLines().toString());
    }

    @Test
    void aRenamedInputIsSavedUnderItsNewNameAndRuns() throws Exception {
        DtModelManager model = model();
        String data = data(9);
        configure(model.getRootComponent(), data);
        String f = Files.createTempFile("approx", ".xml").toString();
        Launcher.save(model, f);
        // The rename runs as a launcher command on the saved file, not on the in-memory model.
        Launcher.run("rename", f, "Approximation.x1", "xx");
        // Renames the x1 column header so the data file's names match the renamed input; data rows
        // hold only digits and tabs, so the first match is the header.
        Files.writeString(Path.of(data), Files.readString(Path.of(data)).replaceFirst("x1", "xx"));

        DtComponent root = Launcher.load(f).getRootComponent();
        Context ctx = Job.contextOf(root);
        ctx.getScalar("xx").getValueObj().setValue(1.5);
        ctx.getScalar("x2").getValueObj().setValue(0.5);
        new Job(Files.createTempDirectory("run").toFile()).execute(root, ctx);
        assertEquals(7.75, ctx.getScalar("y").getValueObj().getAsReal(), 1e-9);
    }

    @Test
    void fiveRowsAreTooFewForAQuadraticInTwoInputs() throws Exception {
        // Five rows give the points (0,0), (0,1), (0,2), (1,0), (1,1), one short of the six terms
        // of a full quadratic in two inputs: constant, x1, x2, x1^2, x1 x2 and x2^2.
        ApproximationAPI api = configure(model().getRootComponent(), data(5));
        api.setErrorAnalysisType(0);
        SDKException e = assertThrows(SDKException.class, api::initializeApproximation);
        assertTrue(e.getMessage().contains("insufficient number of points: 5, Minimum 6"), e.getMessage());
    }

    @Test
    void exportedCoefficientsEvaluateTheSameInANewComponent() throws Exception {
        ApproximationAPI api = configure(model().getRootComponent(), data(9));
        // With order 2 set explicitly, the fit is built and evaluated through the API alone, with
        // no editor or job.
        api.setApproximationTechniqueOption("PolynomialOrder", "2");
        api.initializeApproximation();
        assertEquals(7.75, api.evaluate(new double[] {1.5, 0.5})[0], 1e-9);
        String coeff = Files.createTempFile("coeff", ".txt").toString();
        api.exportCoefficientsData(coeff);

        // A second, independent model uses the exported coefficient file as its data file; the
        // file type set next tells the API how to read it, and the same value must come out.
        ApproximationAPI other = configure(model().getRootComponent(), coeff);
        other.setDataFileType(3);
        other.initializeApproximation();
        assertEquals(7.75, other.evaluate(new double[] {1.5, 0.5})[0], 1e-9);
    }

    @Test
    void renameAndValidationFollowTheComponent() throws Exception {
        DtModelManager model = model();
        DtComponent c = model.getRootComponent();
        ApproximationAPI api = (ApproximationAPI) c.getAPI();
        api.setApproximationTechniqueName(RSM);
        // Renaming the component must carry through to the active approximation's display name.
        c.setName("A2");
        assertEquals("A2", c.getActiveApproximation().getDisplayName());

        List<Object> results = Launcher.validate(model);
        // With a technique but no data file, validation yields exactly one result, about the
        // missing file; changing the storage type clears it.
        assertEquals(1, results.size());
        assertTrue(results.get(0).toString().contains("has no data file selected"), results.toString());
        api.setDataFileStorageType(2);
        assertEquals(0, Launcher.validate(model).size());
    }

    @Test
    void summaryAndUsedParametersFollowTheTechnique() throws Exception {
        DtComponent c = model().getRootComponent();
        ApproximationHandler handler = (ApproximationHandler) c.getHandler();
        assertEquals("Technique - None", handler.getConfigSummary());
        configure(c, data(9));
        assertEquals("Technique - Response Surface Model", handler.getConfigSummary());
        // Used parameters are the configured inputs plus outputs; comparing as a set ignores their
        // order.
        assertEquals(Set.of("x1", "x2", "y"), new HashSet<>(handler.getUsedParameters()));
    }

    @Test
    void executorRefusesToRun() {
        // Calling the executor directly is expected to throw RtException; the argument here is
        // null.
        assertThrows(RtException.class, () -> new ApproximationExecutor().execute(null));
    }
}
