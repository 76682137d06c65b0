/*
 * Tests ApproxFMUDriver on the FMU the build leaves in target/twox-fmu, whose output is twice its
 * input. Each test gets a runtime environment over a fresh temporary folder. A driver is built in
 * one of two ways: from the FMU folder with variable names, or from a configuration file written
 * by cfg together with the library, a model type name, and input and output names. It is then
 * evaluated one real value at a time through evaluate.
 */
package com.elranex.component.fmuserver;

import static org.junit.jupiter.api.Assertions.*;

import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.Value;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The driver on the y = 2x FMU that the build makes in target/twox-fmu, through the stand-in of its native library. */
class ApproxFMUDriverTest {
    static final File FMU = new File("target/twox-fmu");
    /**
     * The library inside the FMU folder, passed directly to the constructor that takes a
     * configuration file.
     */
    static final File LIB = new File(FMU, "binaries/linux64/twox.so");
    /**
     * These names match the configuration's quoted tags; x1 and y1 name the same parameters.
     */
    static final String[] IN = {"In1"}, OUT = {"Out1"};

    @TempDir
    Path dir;

    RuntimeEnv env() {
        // The job, the context and the working folder all sit on the test's temporary folder,
        // which is where the Resources checks look.
        return new RuntimeEnv(new Job(dir.toFile()), new DtComponent(null, "Driver"), new Context(), dir.toFile());
    }

    /**
     * One REAL input value and one REAL output value; the driver fills out from in.
     */
    static double evaluate(ApproxFMUDriver d, RuntimeEnv env, double x) throws Exception {
        Value in = new Value(Value.REAL), out = new Value(Value.REAL);
        in.setValue(x);
        d.EvaluateDesign(env, new Value[] {in}, new Value[] {out});
        return out.getAsReal();
    }

    File cfg(String... outputs) throws Exception {
        Path f = dir.resolve("model.cfg");
        // Declares one input, x1, tagged In1 with value 0.5, then the given output lines one per
        // line, before End. For example, y1 = 0.0 "Out1" declares one output.
        Files.writeString(f, "Input Parameters:\nx1 = 0.5 \"In1\"\nOutput Parameters:\n" + String.join("\n", outputs) + "\nEnd\n");
        return f.toFile();
    }

    @Test
    void evaluatesTheFmuUntilDiscarded() throws Exception {
        RuntimeEnv env = env();
        ApproxFMUDriver d = new ApproxFMUDriver(env, FMU, new String[] {"x"}, new String[] {"y"});
        // On the y = 2x model, an input of 2 gives 4.
        assertEquals(4.0, evaluate(d, env, 2.0));
        d.Discard();
        // A second Discard is allowed, but evaluating after a discard fails with a message about
        // the discard.
        d.Discard();
        RtException e = assertThrows(RtException.class, () -> evaluate(d, env, 2.0));
        assertTrue(e.getMessage().contains("has been discarded"), e.getMessage());
    }

    @Test
    void refusesIncompleteFmuDirectories() throws Exception {
        // An empty folder lacks the description. Once the description is copied in, the next build
        // fails on the missing binaries instead.
        RtException e = assertThrows(RtException.class, () -> new ApproxFMUDriver(env(), dir.toFile(), IN, OUT));
        assertTrue(e.getMessage().contains("does not contain an FMU definition file"), e.getMessage());
        Files.copy(new File(FMU, "modelDescription.xml").toPath(), dir.resolve("modelDescription.xml"));
        e = assertThrows(RtException.class, () -> new ApproxFMUDriver(env(), dir.toFile(), new String[] {"x"}, new String[] {"y"}));
        assertTrue(e.getMessage().contains("does not contain an FMU set of binaries"), e.getMessage());
    }

    @Test
    void refusesANameThatTheFmuDoesNotHave() throws Exception {
        // zz is not a variable of the FMU, so no reference can be found for it and the build
        // fails.
        RtException e = assertThrows(RtException.class, () -> new ApproxFMUDriver(env(), FMU, new String[] {"x", "zz"}, new String[] {"y"}));
        assertTrue(e.getMessage().contains("Unable to calculate fmi2ValueReference values"), e.getMessage());
    }

    @Test
    void configurationNumbersItsParametersByTagOrName() throws Exception {
        File cfg = cfg("y1 = 0.0 \"Out1\"");
        RuntimeEnv env = env();
        ApproxFMUDriver byTag = new ApproxFMUDriver(env, "RBF Model", cfg, LIB, IN, OUT);
        // Built by tag (In1 and Out1) or by name (x1 and y1), the same FMU answers: 3 gives 6, and
        // -0.5 gives -1.
        assertEquals(6.0, evaluate(byTag, env, 3.0));
        ApproxFMUDriver byName = new ApproxFMUDriver(env, "Response Surface Model", cfg, LIB, new String[] {"x1"}, new String[] {"y1"});
        assertEquals(-1.0, evaluate(byName, env, -0.5));
        byTag.Discard();
        byName.Discard();
        // Discarding both drivers leaves no Resources folder behind from the configuration copies.
        assertFalse(dir.resolve("Resources").toFile().exists());
        // z matches neither a tag nor a name in the configuration.
        RtException e = assertThrows(RtException.class, () -> new ApproxFMUDriver(env, "RBF Model", cfg, LIB, IN, new String[] {"z"}));
        assertTrue(e.getMessage().contains("Unable to calculate fmi2ValueReference values"), e.getMessage());
    }

    @Test
    void configurationIsCopiedIntoAFreshResourcesDirectory() throws Exception {
        File cfg = cfg("y1 = 0.0 \"Out1\"");
        RtException e = assertThrows(RtException.class, () -> new ApproxFMUDriver(env(), "Kriging", cfg, LIB, IN, OUT));
        // An unknown model type name is refused, and no Resources folder is left behind.
        assertTrue(e.getMessage().contains("Unknown FMU type"), e.getMessage());
        assertFalse(dir.resolve("Resources").toFile().exists());
        // An existing Resources is kept; the copy goes to Resources_1, removed also when the library does not load.
        Files.createDirectory(dir.resolve("Resources"));
        for (int i = 0; i < 2; i++) {
            RuntimeEnv env = env();
            // Runs twice, so the second failed build finds Resources_1 free again, showing the
            // first build's copy was removed.
            e = assertThrows(RtException.class, () -> new ApproxFMUDriver(env, "RBF Model", cfg, new File("none.so"), IN, OUT));
            assertTrue(e.getMessage().contains("Unable to build a driver"), e.getMessage());
            // The load failure is written as the first line of the job log.
            assertTrue(env.getJobLog().getLines().get(0).contains("cannot load the FMU library"));
            assertTrue(dir.resolve("Resources").toFile().isDirectory());
            assertFalse(dir.resolve("Resources_1").toFile().exists());
        }
        // No directory can be made beside a configuration whose parent is a file: the build fails instead of hanging.
        Files.writeString(dir.resolve("plain"), "");
        File inFile = dir.resolve("plain/model.cfg").toFile();
        e = assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
            () -> assertThrows(RtException.class, () -> new ApproxFMUDriver(env(), "RBF Model", inFile, LIB, IN, OUT)));
        assertTrue(e.getMessage().contains("Failure encountered while copying configuration file"), e.getMessage());
    }

    @Test
    void failedEvaluationReportsTheFmuMessage() throws Exception {
        RuntimeEnv env = env();
        // The second output's reference (1000001) is none of the FMU's.
        ApproxFMUDriver d = new ApproxFMUDriver(env, "RBF Model", cfg("y1 = 0 \"Out1\"", "y2 = 0 \"Out2\""), LIB, IN, new String[] {"Out1", "Out2"});
        Value in = new Value(Value.REAL);
        // Evaluating with two outputs fails. The exception carries a general message, and the
        // FMU's own reason goes to the job log.
        RtException e = assertThrows(RtException.class, () -> d.EvaluateDesign(env, new Value[] {in}, new Value[] {new Value(Value.REAL), new Value(Value.REAL)}));
        assertTrue(e.getMessage().contains("Error trying to evaluate design point"), e.getMessage());
        assertTrue(env.getJobLog().getLines().toString().contains("no such variable: 1000001"));
        d.Discard();
    }
}
