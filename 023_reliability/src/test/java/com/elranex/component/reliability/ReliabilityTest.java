/*
 * Tests the Reliability component, from editing its plan to running FORM and Monte Carlo analyses
 * and setting the default technique in preferences. Before each test, buildModel writes a fresh
 * temporary model: R = 6 and S = 5 as inputs, g as output, and a Calculator g = R - S typed in
 * through its editor. edit drives the RBDEditor's combo and tables by position and saves the
 * result. run reloads the file and captures what the run prints, and value pulls one statistic out
 * of that text. Each test that edits must save before run, because run reads only from disk.
 */
package com.elranex.component.reliability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.calculator.CalculatorEditor;
import com.elranex.component.reliability.sdk.RBDAPI;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.plan.ReliabilityPlan;
import com.elranex.sdk.gui.PluginChooserCombo;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.preferences.Preference;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.stubs.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReliabilityTest {
    /**
     * Plugin identifiers given to the chooser combos and compared with the plan's technique name.
     */
    private static final String FORM = "com.elranex.plugin.reliability.form";
    private static final String MONTE_CARLO = "com.elranex.plugin.sampling.montecarlo";
    /**
     * Reassigned before every test, so no test sees another's edits.
     */
    private String model;

    /** Reliability (R input 6, S input 5, g output) over a Calculator g = R - S. */
    @BeforeEach
    void buildModel() throws Exception {
        model = Files.createTempFile("reliability", ".xml").toString();
        Launcher.run("new", model, "Reliability");
        Launcher.run("param", model, "Reliability", "R", "Real", "input", "6");
        Launcher.run("param", model, "Reliability", "S", "Real", "input", "5");
        Launcher.run("param", model, "Reliability", "g", "Real", "output");
        Launcher.run("add", model, "Reliability", "Calculator", "Calc1");
        DtModelManager mm = Launcher.load(model);
        CalculatorEditor editor = new CalculatorEditor();
        editor.initEditor(Launcher.find(mm, "Reliability.Calc1"), null);
        editor.open();
        // The first editable text component found in the editor takes the expression; this depends
        // on the search order of all().
        all(editor, JTextComponent.class).stream().filter(JTextComponent::isEditable).findFirst().get()
                .setText("g = R - S");
        // apply writes the editor's state into the in-memory manager; the save after it persists
        // it.
        editor.apply(false);
        Launcher.save(mm, model);
    }

    /**
     * Depth-first in component order, each match added before its descendants. The index-based
     * lookups in edit and the tests rely on this order.
     */
    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    /** In the editor: R ~ N(6, 1), S ~ N(5, 1), g above 0; the technique chosen where given. */
    private void edit(String technique, String... techniqueOptions) throws Exception {
        DtModelManager mm = Launcher.load(model);
        RBDEditor editor = new RBDEditor();
        editor.initEditor(mm.getRootComponent(), null);
        editor.open();
        // With null, the default technique stays, which the first test expects to be FORM.
        if (technique != null) {
            all(editor, PluginChooserCombo.class).get(0).setSelectedPlugin(technique);
        }
        // Tables by position: 0 holds technique options (value in column 1, one row per option), 1
        // the variables, 2 the responses.
        List<JTable> tables = all(editor, JTable.class);
        for (int i = 0; i < techniqueOptions.length; i++) {
            tables.get(0).setValueAt(techniqueOptions[i], i, 1);
        }
        JTable vars = tables.get(1);
        // Rows 0 and 1 are R and S: column 0 marks each as random and column 4 takes "1".
        for (int r = 0; r < 2; r++) {
            vars.setValueAt(true, r, 0);
            vars.setValueAt("1", r, 4);
        }
        // Marks response g and puts 0 in column 2, which the first test reads back as LOWER_LIMIT.
        tables.get(2).setValueAt(true, 0, 0);
        tables.get(2).setValueAt("0", 0, 2);
        editor.apply(false);
        Launcher.save(mm, model);
    }

    private String run() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Launcher.runModel(Launcher.load(model));
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    private static double value(String out, String statistic) {
        // The reluctant group stops at the first comma, so "Beta = 0.7071, ..." yields 0.7071. The
        // first match in the output wins.
        Matcher m = Pattern.compile(statistic + " = (\\S+?),").matcher(out);
        // On failure the whole output becomes the message, which shows what the run printed.
        assertTrue(m.find(), out);
        return Double.parseDouble(m.group(1));
    }

    @Test
    void formRunOfTheEditedPlanGivesBetaAndTheProbabilityOfFailure() throws Exception {
        edit(null);
        ReliabilityPlan plan = DesignDriverFactory.createReliabilityPlan(Launcher.load(model).getRootComponent());
        assertEquals(FORM, plan.getTechnique().getName());
        DesignParameter r = plan.getRandomVariables().get(0);
        assertEquals("R", r.getName());
        assertEquals(ReliabilityPlan.NORMAL, r.getAttribute(ReliabilityPlan.DISTRIBUTION).getAsString());
        assertEquals(6, r.getAttribute(ReliabilityPlan.MEAN).getAsReal());
        assertEquals(1, r.getAttribute(ReliabilityPlan.STANDARD_DEVIATION).getAsReal());
        assertEquals(0, plan.getResponses().get(0).getAttribute(ReliabilityPlan.LOWER_LIMIT).getAsReal());

        String out = run();
        assertTrue(out.contains("Run succeeded.") && out.contains("Reliability analysis by FORM"), out);
        // g = R - S has mean 6 - 5 = 1 and standard deviation sqrt(1 + 1) ≈ 1.414, so beta = 1 /
        // 1.414 ≈ 0.7071, Pf = Φ(-0.7071) ≈ 0.2398 and reliability is 1 - 0.2398 = 0.7602.
        assertEquals(0.7071, value(out, "Beta"), 1e-4);
        assertEquals(0.2398, value(out, "Probability of Failure"), 1e-4);
        assertEquals(0.7602, value(out, "Reliability"), 1e-4);
        List<?> view = new RBDPostProcessor().getVariablesForDataView(Launcher.load(model).getRootComponent());
        assertEquals("Execution Summary", ((VariableReference) view.get(0)).getName());
    }

    @Test
    void monteCarloSamplesTheSubPlanAndBackToFormKeepsTheVariables() throws Exception {
        // Sets two Monte Carlo options in rows 0 and 1; the output confirms the first as the
        // sample count.
        edit(MONTE_CARLO, "10000", "1");
        String out = run();
        assertTrue(out.contains("Sampling by Monte Carlo: 10000 sample(s), 0 failed"), out);
        // A sampled estimate. Its standard error, sqrt(0.24 × 0.76 / 10000) ≈ 0.0043, roughly
        // matches the allowed 0.004.
        assertEquals(0.240, value(out, "Probability of Failure"), 0.004);
        // The sample mean and spread of g should approach the exact 1 and sqrt(2).
        assertEquals(1.0, value(out, "Mean"), 0.03);
        assertEquals(1.414, value(out, "Standard Deviation"), 0.03);
        RBDPostProcessor pp = new RBDPostProcessor();
        pp.initialize(Launcher.load(model).getRootComponent());
        assertEquals("Sampling Technique", pp.getVisualID());

        DtModelManager mm = Launcher.load(model);
        RBDEditor editor = new RBDEditor();
        editor.initEditor(mm.getRootComponent(), null);
        editor.open();
        // Switches the reloaded model back to FORM. The plan below is read from the in-memory
        // component, with no save in between.
        all(editor, PluginChooserCombo.class).get(0).setSelectedPlugin(FORM);
        editor.apply(false);
        ReliabilityPlan plan = DesignDriverFactory.createReliabilityPlan(mm.getRootComponent());
        // The Monte Carlo sub-plan is dropped, while both random variables and the response are
        // kept.
        assertNull(plan.getMCSPlan());
        assertEquals(2, plan.getRandomVariables().size());
        assertEquals(1, plan.getResponses().size());
    }

    @Test
    void noRandomVariablesAbortsWithoutRuns() throws Exception {
        // buildModel marks no random variables, so the run stops before any sub-flow.
        String out = run();
        assertTrue(out.contains("WARN: Aborting Reliability execution - no random variables specified"), out);
        assertFalse(out.contains("sub-flow run(s)"), out);
    }

    @Test
    void apiBuildsThePlan() throws Exception {
        DtModelManager mm = Launcher.load(model);
        // The cast through Object allows a conversion to RBDAPI that the declared type of getAPI()
        // would not allow directly.
        RBDAPI api = (RBDAPI) (Object) mm.getRootComponent().getAPI();
        api.getReliabilityPlan().setTechnique(FORM);
        api.getReliabilityPlan().addRandomVariable("R", ReliabilityPlan.LOGNORMAL, 6, 1);
        api.getReliabilityPlan().addResponse("g", 0, Double.NaN);
        // apply writes the API's changes into the component; createReliabilityPlan reads them only
        // after this.
        api.apply();
        ReliabilityPlan plan = DesignDriverFactory.createReliabilityPlan(mm.getRootComponent());
        assertEquals(FORM, plan.getTechnique().getName());
        assertEquals(ReliabilityPlan.LOGNORMAL,
                plan.getRandomVariables().get(0).getAttribute(ReliabilityPlan.DISTRIBUTION).getAsString());
        assertEquals("g", plan.getResponses().get(0).getName());
        RBDPostProcessor pp = new RBDPostProcessor();
        pp.initialize(mm.getRootComponent());
        // With FORM the post-processor reports "Reliability Technique", against "Sampling
        // Technique" after the Monte Carlo run.
        assertEquals("Reliability Technique", pp.getVisualID());
    }

    @Test
    void preferencePanelStoresTheDefaultTechniqueAndFlagsAMissingOne() throws Exception {
        Preference pref = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Reliability")
                .getPreferences().getPreference("Default Reliability Technique");
        // Set before the panel is built, so the panel starts with a technique id that no plugin
        // provides.
        pref.setValue("com.elranex.plugin.reliability.gone");
        RBDPrefPanel panel = new RBDPrefPanel();
        JTextComponent error = all(panel, JTextComponent.class).get(0);
        // The first text component is the error line, which names the missing id.
        assertTrue(error.isVisible() && error.getText().contains("(com.elranex.plugin.reliability.gone)"));
        PluginChooserCombo combo = all(panel, PluginChooserCombo.class).get(0);
        assertNull(combo.getSelectedMetaModel());
        combo.setSelectedMetaModel(FORM);
        // A successful apply stores the chosen id in the preference and hides the error.
        assertTrue(panel.apply());
        assertEquals(FORM, pref.getAsString());
        assertFalse(error.isVisible());
    }
}
