/*
 * Tests the Exploration component on a model rebuilt before every test. The model has input x
 * (start 0) and output y, with a Calculator sub-flow computing y = (x-3)*(x-3) + 1, whose minimum
 * is y = 1 at x = 3. A plan is made either through the editor's Swing widgets, found by walking
 * the component tree with all, or through ExplorationAPI. run executes the saved model with
 * standard output captured, and value parses the printed results.
 */
package com.elranex.component.exploration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.calculator.CalculatorEditor;
import com.elranex.component.exploration.gui.ExplorationMainPanel;
import com.elranex.component.exploration.sdk.ExplorationAPI;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.plan.ExplorationPlan;
import com.elranex.sdk.gui.PluginChooserCombo;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.preferences.Preference;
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

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExplorationTest {
    private static final String STRATEGY = "com.elranex.plugin.exploration.DownhillSimplex";
    private String model;

    /** Exploration (x input 0, y output) over a Calculator y = (x-3)*(x-3) + 1. */
    @BeforeEach
    void buildModel() throws Exception {
        // A new temporary model file is made before each test, so tests do not see each other's
        // plans.
        model = Files.createTempFile("exploration", ".xml").toString();
        Launcher.run("new", model, "Exploration");
        Launcher.run("param", model, "Exploration", "x", "Real", "input", "0");
        Launcher.run("param", model, "Exploration", "y", "Real", "output");
        Launcher.run("add", model, "Exploration", "Calculator", "Calc1");
        DtModelManager mm = Launcher.load(model);
        CalculatorEditor editor = new CalculatorEditor();
        editor.initEditor(Launcher.find(mm, "Exploration.Calc1"), null);
        editor.open();
        // The first editable text component in the Calculator editor takes the expression; its
        // text is set directly, then applied and saved.
        all(editor, JTextComponent.class).stream().filter(JTextComponent::isEditable).findFirst().get()
                .setText("y = (x-3)*(x-3) + 1");
        editor.apply(false);
        Launcher.save(mm, model);
    }

    /**
     * Depth-first search: each child is tested and then searched, so matches come in component
     * order with parents before their descendants. The get(0) and get(1) lookups depend on that
     * order.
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

    /** Builds the plan through the API: x in [0, 10] from 0, y minimised. */
    private void apiPlan(boolean parallel) throws Exception {
        DtModelManager mm = Launcher.load(model);
        ExplorationAPI api = (ExplorationAPI) (Object) mm.getRootComponent().getAPI();
        ExplorationPlan plan = api.getExplorationPlan();
        plan.setTechnique(STRATEGY);
        // Per the method's description, x starts at 0 with bounds 0 and 10.
        plan.addDesignVariable("x", 0, 0, 10);
        plan.addObjective("y", ExplorationPlan.MINIMIZE, 1);
        // Parallel Execution is set on the strategy before apply, so the saved model carries it;
        // loadingKeepsTheParallelPropertyInStepWithTheStrategy reads it back.
        api.getExplorationStrategy().getOption("Parallel Execution").setValue(parallel);
        api.apply();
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

    private static double value(String out, String param) {
        // Matches a line "Exploration.<param> = <value>" ending in a newline, and takes the first
        // match; the assertion prints the whole output when no such line exists.
        Matcher m = Pattern.compile("Exploration\\." + param + " = (\\S+)\n").matcher(out);
        assertTrue(m.find(), out);
        return Double.parseDouble(m.group(1));
    }

    @Test
    void editorSavesTheChosenStrategyAndThePlan() throws Exception {
        DtModelManager mm = Launcher.load(model);
        DtComponent exploration = mm.getRootComponent();
        ExplorationEditor editor = new ExplorationEditor();
        editor.initEditor(exploration, null);
        editor.open();
        ExplorationMainPanel panel = all(editor, ExplorationMainPanel.class).get(0);
        panel.strategyCombo.getPluginChooserCombo().setSelectedPlugin(STRATEGY);
        List<JTable> tables = all(panel, JTable.class);
        // Row 0 of the design-variable table is x; column 0 selects it and columns 2, 3 and 4
        // receive 0, 0 and 10, which the plan reads back as lower bound, start value and upper
        // bound.
        JTable vars = tables.get(0);
        vars.setValueAt(true, 0, 0);
        vars.setValueAt(0.0, 0, 2);
        vars.setValueAt(0.0, 0, 3);
        vars.setValueAt(10.0, 0, 4);
        // The second table holds the objectives; setting column 1 of row 0 makes y minimised.
        tables.get(1).setValueAt("Minimize", 0, 1);
        editor.apply(false);
        Launcher.save(mm, model);

        // The plan is rebuilt from a freshly loaded model, so the checks cover what was saved
        // rather than the editor's state.
        ExplorationPlan plan = DesignDriverFactory.createExplorationPlan(Launcher.load(model).getRootComponent());
        assertEquals(STRATEGY, plan.getStrategy().getName());
        DesignParameter x = plan.getDesignVariables().get(0);
        assertEquals("x", x.getName());
        assertEquals(0, x.getAttribute(ExplorationPlan.LOWER_BOUND).getAsReal());
        assertEquals(0, x.getAttribute(ExplorationPlan.START_VALUE).getAsReal());
        assertEquals(10, x.getAttribute(ExplorationPlan.UPPER_BOUND).getAsReal());
        DesignParameter y = plan.getObjectives().get(0);
        assertEquals("y", y.getName());
        assertEquals(ExplorationPlan.MINIMIZE, y.getAttribute(ExplorationPlan.DIRECTION).getAsString());
    }

    @Test
    void runFindsTheMinimumOfThePlanTheApiBuilt() throws Exception {
        apiPlan(false);
        String out = run();
        assertTrue(out.contains("Run succeeded."), out);
        // Downhill simplex must land within 1e-3 of the exact minimum: x = 3 gives y = 0 + 1 = 1.
        assertEquals(3, value(out, "x"), 1e-3);
        assertEquals(1, value(out, "y"), 1e-3);
        assertTrue(new ExplorationPostProcessor().getVariablesForDataView(null).isEmpty());
    }

    @Test
    void disabledStrategyRunsTheSubflowOnceAtTheStart() throws Exception {
        apiPlan(false);
        DtModelManager mm = Launcher.load(model);
        ExplorationEditor editor = new ExplorationEditor();
        editor.initEditor(mm.getRootComponent(), null);
        editor.open();
        // The first check box is clicked before apply; the run then prints one sub-flow run, at
        // the start x = 0, giving y = (0-3)*(0-3) + 1 = 10 exactly.
        all(editor, JCheckBox.class).get(0).doClick();
        editor.apply(false);
        Launcher.save(mm, model);

        String out = run();
        assertTrue(out.contains("1 sub-flow run(s)"), out);
        assertEquals(10, value(out, "y"), 0);
    }

    @Test
    void loadingKeepsTheParallelPropertyInStepWithTheStrategy() throws Exception {
        DtComponent root = Launcher.load(model).getRootComponent();
        // A fresh model starts with isParallelEnabled false; after apiPlan(true) and a reload it
        // is true, and exactly one property with that tag exists.
        assertFalse(((DtScalarVariable) root.getPropertyByTag("isParallelEnabled")).getValueObj().getAsBoolean());
        apiPlan(true);
        root = Launcher.load(model).getRootComponent();
        assertTrue(((DtScalarVariable) root.getPropertyByTag("isParallelEnabled")).getValueObj().getAsBoolean());
        assertEquals(1, root.getPropertyList().stream().filter(p -> p.getTag().equals("isParallelEnabled")).count());
    }

    @Test
    void preferencePanelStoresTheDefaultStrategyAndFlagsAMissingOne() throws Exception {
        Preference pref = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Exploration")
                .getPreferences().getPreference("Default Strategy");
        // A strategy name that does not exist makes the new panel show its error text and leaves
        // the combo with no selection.
        pref.setValue("com.elranex.plugin.exploration.Gone");
        ExplorationPrefPanel panel = new ExplorationPrefPanel();
        JTextComponent error = all(panel, JTextComponent.class).get(0);
        assertTrue(error.isVisible());
        assertTrue(error.getText().contains("(com.elranex.plugin.exploration.Gone) could not be found"), error.getText());

        PluginChooserCombo combo = all(panel, PluginChooserCombo.class).get(0);
        assertNull(combo.getSelectedPlugin());
        combo.setSelectedPlugin(STRATEGY);
        // apply stores the newly chosen strategy as the preference and hides the error text.
        assertTrue(panel.apply());
        assertEquals(STRATEGY, pref.getAsString());
        assertFalse(error.isVisible());
    }
}
