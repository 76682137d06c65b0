/*
 * Tests a Loop component over a child Calculator. Each test builds a model file with launcher
 * commands and configures the loop through LoopAPI, the Swing LoopEditor, or the web editor and
 * renderer. It then runs the model and checks the lines it prints. The model field names a new
 * temporary file per test instance, and the helpers expect loopOverCalculator or a "new" command
 * to have written it before api, edit or run read it. run captures System.out through printed, and
 * has asserts whole printed lines.
 */
package com.elranex.component.loop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.common.gui.EComboBox;
import com.elranex.component.calculator.CalculatorEditor;
import com.elranex.component.loop.sdk.LoopAPI;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ComponentParameterChooserAddBean;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.runtime.RunResultData;
import com.elranex.sdk.webapi.component.ComponentEditorScheme;
import com.elranex.stubs.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

class LoopTest {
    /**
     * JUnit Jupiter creates a new instance per test method by default, so each test writes its own
     * file.
     */
    private final String model = tempModel();

    private static String tempModel() {
        try {
            return Files.createTempFile("loop", ".xml").toString();
        } catch (Exception e) {
            // The field initializer runs in the implicit constructor, which cannot throw checked
            // exceptions, so a failure to create the file is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** A Loop with parameters (name:type:mode[:value]) and a child Calculator running the text. */
    private void loopOverCalculator(String calc, String... params) throws Exception {
        // Recreates the file as a bare Loop, dropping whatever it held.
        Launcher.run("new", model, "Loop");
        for (String p : params) {
            List<String> a = new ArrayList<>(List.of("param", model, "Loop"));
            // Each spec is split on ':' and appended, so "x:Real:input:1" becomes param, the model
            // path, Loop, x, Real, input, 1. A name or value containing ':' would be split apart.
            a.addAll(List.of(p.split(":")));
            Launcher.run(a.toArray(new String[0]));
        }
        // Adds a Calculator named Calc under the Loop, reached below as Loop.Calc.
        Launcher.run("add", model, "Loop", "Calculator", "Calc");
        DtModelManager mm = Launcher.load(model);
        CalculatorEditor editor = new CalculatorEditor();
        editor.initEditor(Launcher.find(mm, "Loop.Calc"), null);
        editor.open();
        // The expression goes into the first editable text component, skipping the editor's
        // read-only ones.
        all(editor, JTextComponent.class).stream().filter(JTextComponent::isEditable).findFirst().get().setText(calc);
        editor.apply(false);
        Launcher.save(mm, model);
    }

    /**
     * Unlike a search that stops at a match, this one also looks inside matched components, so a
     * parent is listed before any matches it contains.
     */
    private static <T> List<T> all(Container c, Class<T> kind) {
        List<T> out = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (kind.isInstance(child)) {
                out.add(kind.cast(child));
            }
            if (child instanceof Container) {
                out.addAll(all((Container) child, kind));
            }
        }
        return out;
    }

    /** Sets the loop up through the part's API as a script would, applies and saves. */
    private void api(String type, Setup setup) throws Exception {
        DtModelManager mm = Launcher.load(model);
        // The type is set before setup runs, so setup works on the chosen loop type; the model is
        // saved only if setup and apply both succeed.
        LoopAPI api = (LoopAPI) mm.getRootComponent().getAPI();
        api.setLoopType(type);
        setup.on(api);
        api.apply();
        Launcher.save(mm, model);
    }

    private interface Setup {
        void on(LoopAPI api) throws Exception;
    }

    private void forLoop(boolean parallel) throws Exception {
        // Counts x from 1 to 3 by a constant 1: three runs, ending with x = 3.
        api(LoopAPI.TYPE_FOR, a -> {
            a.setLoopParameter("x");
            a.setFromValue("1");
            a.setToValue("3");
            a.setIncrement("1", LoopAPI.CONSTANT);
            a.setRunParallel(parallel);
        });
    }

    /** Opens the Loop's editor as the launcher's edit does, picks the type, changes it, applies and saves. */
    private LoopEditor edit(String type, Consumer<LoopEditor> change) throws Exception {
        DtModelManager mm = Launcher.load(model);
        LoopEditor editor = new LoopEditor();
        editor.initEditor(mm.getRootComponent(), null);
        editor.open();
        // The first EComboBox found is the loop-type chooser.
        all(editor, EComboBox.class).get(0).setSelectedAppData(type);
        // With no change the editor is only opened and returned, without applying or saving, so a
        // test can read what it shows.
        if (change != null) {
            change.accept(editor);
            editor.apply(false);
            // A successful apply must leave the editor closable; the While test checks the refused
            // case.
            assertTrue(editor.closeRequest().canClose());
            Launcher.save(mm, model);
        }
        return editor;
    }

    private String run(String... assignments) throws Exception {
        // Reads the saved file, so only saved changes take part.
        return run(Launcher.load(model), assignments);
    }

    private String run(DtModelManager mm, String... assignments) throws Exception {
        // Runs the given manager as it is in memory, including changes never saved, such as a
        // removed parameter.
        return printed(() -> Launcher.runModel(mm, assignments));
    }

    /** What the launcher's command prints. */
    private static String printed(String... command) throws Exception {
        return printed(() -> Launcher.run(command));
    }

    private static String printed(Callable<Integer> command) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured until the command returns, and System.out is restored in finally even
        // if the command throws. The command's return value is ignored.
        System.setOut(new PrintStream(out, true));
        try {
            command.call();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /**
     * Each line must appear followed by a newline, so "Loop.x = 3" does not match a printed
     * "Loop.x = 30".
     */
    private static void has(String out, String... lines) {
        for (String l : lines) {
            assertTrue(out.contains(l + "\n"), "no \"" + l + "\" in\n" + out);
        }
    }

    @Test
    void forLoopSetUpByTheApiRunsThreeTimes() throws Exception {
        // "Run #" is a local Integer that the printed lines show as the run count.
        loopOverCalculator("y = 2 * x", "y:Real:output", "Run #:Integer:local");
        forLoop(false);
        // Three runs leave x at 3 and y at 2 * 3 = 6.
        has(run(), "Loop.x = 3", "Loop.y = 6", "Loop.Run # = 3");
        DtComponent loop = Launcher.load(model).getRootComponent();
        assertEquals(3, ((LoopHandler) loop.getHandler()).getEstimatedSubflowRuns());
        String summary = new LoopPostProcessorImpl().getSummary(new RunResultData(loop));
        assertTrue(summary.contains("For") && summary.contains("Constant = 1") && summary.contains("Constant = 3"),
                summary);
    }

    @Test
    void summaryCommandPrintsWhatEachHandlerHas() throws Exception {
        loopOverCalculator("y = 2 * x", "y:Real:output");
        forLoop(false);
        // The whole printed text must match exactly, one block per handler, with the Calculator's
        // expression on its own line.
        assertEquals("Loop:\n  Configuration summary: Loop Type - For\n  Estimated runs: 3\nLoop.Calc:\n"
                + "  Configuration summary: Expression -\ny = 2 * x\n  Used parameters: [y, x]\n", printed("summary", model));
    }

    @Test
    void deletingAParameterClearsOnlyTheLoopsThatUseIt() throws Exception {
        // The expression reads xx, which is not among the given parameters; x is an input the loop
        // does not use.
        loopOverCalculator("y = 2 * xx", "y:Real:output", "x:Real:input:1");
        api(LoopAPI.TYPE_FOR, a -> {
            a.setLoopParameter("xx");
            a.setFromValue("1");
            a.setToValue("3");
            a.setIncrement("1", LoopAPI.CONSTANT);
        });
        DtModelManager mm = Launcher.load(model);
        // Removing the unused x from the in-memory model must leave the For settings on xx intact,
        // so the run still gives y = 2 * 3.
        mm.getRootComponent().removeParameter("x");
        has(run(mm), "Loop.xx = 3", "Loop.y = 6");
        api(LoopAPI.TYPE_FOR_EACH, a -> {
            a.setLoopParameter("xx");
            a.addForEachItem("2", LoopAPI.CONSTANT);
        });
        mm = Launcher.load(model);
        mm.getRootComponent().removeParameter("x");
        // For Each over the single constant 2 gives y = 4 after x is removed as before.
        has(run(mm), "Loop.xx = 2", "Loop.y = 4");
        // Removing the loop parameter itself clears the stored conditionParam to an empty string.
        mm.getRootComponent().removeParameter("xx");
        assertEquals("", ((DtScalarVariable) mm.getRootComponent().getPropertyByTag("conditionParam")).getValueObj()
                .getAsString());
    }

    @Test
    void parallelForLoopEndsWithTheLastRunsValues() throws Exception {
        loopOverCalculator("y = 2 * x", "y:Real:output");
        forLoop(true);
        // Running in parallel still ends with the values of the last run, x = 3.
        has(run(), "Loop.x = 3", "Loop.y = 6");
    }

    @Test
    void forEachTakesConstantsAndParameterValuesInOrder() throws Exception {
        // s accumulates digits: starting at 0, the items 2, 5 and z = 7 give 2, 25, then 257. x
        // ends at the last item, 7.
        loopOverCalculator("s = s * 10 + x", "s:Real:in-out:0", "z:Real:input:7");
        api(LoopAPI.TYPE_FOR_EACH, a -> {
            a.setLoopParameter("x");
            a.addForEachItem("2", LoopAPI.CONSTANT);
            a.addForEachItem("5", LoopAPI.CONSTANT);
            a.addForEachItem("z", LoopAPI.PARAMETER);
        });
        has(run(), "Loop.s = 257", "Loop.x = 7");
        edit(LoopConstants.TYPE_FOR_EACH, e -> { // OK while a constant is being edited applies the edit
            // The item list is the table with three rows. Cell 0 is put into editing and typed
            // into without stopping the edit.
            JTable list = all(e, JTable.class).stream().filter(t -> t.getRowCount() == 3).findFirst().get();
            list.editCellAt(0, 0);
            ((JTextComponent) list.getEditorComponent()).setText("3");
        });
        // With the first item now 3, s runs 3, 35, 357.
        has(run(), "Loop.s = 357");
    }

    /** A While or Do Until loop whose condition is typed on the editor's Advanced tab. */
    private void conditionLoop(String type, String condition, String maxIterations) throws Exception {
        edit(type, e -> {
            JTabbedPane tabs = all(e, JTabbedPane.class).get(0);
            // The condition is entered on the second tab.
            tabs.setSelectedIndex(1);
            all((Container) tabs.getComponentAt(1), JTextComponent.class).stream().filter(JTextComponent::isEditable)
                    .findFirst().get().setText(condition);
            if (maxIterations != null) {
                // The cap is set by ticking the box whose text starts with "Maximum"; the first
                // enabled MaskedEntryField after that gets the count.
                JCheckBox box = all(e, JCheckBox.class).stream()
                        .filter(b -> b.getText().startsWith("Maximum")).findFirst().get();
                box.doClick();
                all(e, com.elranex.common.gui.MaskedEntryField.class).stream().filter(JTextComponent::isEnabled)
                        .findFirst().get().setText(maxIterations);
            }
        });
    }

    @Test
    void whileAndDoUntilRunUntilTheirConditionAndTheCap() throws Exception {
        loopOverCalculator("x = x + 1", "x:Real:in-out:0", "Run #:Integer:local");
        // From x = 0, x = x + 1 while x < 3 runs three times.
        conditionLoop(LoopConstants.TYPE_WHILE, "x < 3", null);
        has(run(), "Loop.x = 3", "Loop.Run # = 3");
        DtModelManager mm = Launcher.load(model);
        LoopEditor refused = new LoopEditor(); // an apply refused for a bad condition keeps the stored one
        refused.initEditor(mm.getRootComponent(), null);
        refused.open();
        all(refused, EComboBox.class).get(0).setSelectedAppData(LoopConstants.TYPE_WHILE);
        all(refused, JTabbedPane.class).get(0).setSelectedIndex(1);
        // "x <" is incomplete, so the apply is refused and closeRequest reports that the editor
        // cannot close.
        all((Container) all(refused, JTabbedPane.class).get(0).getComponentAt(1), JTextComponent.class).stream()
                .filter(JTextComponent::isEditable).findFirst().get().setText("x <");
        refused.apply(false);
        assertTrue(!refused.closeRequest().canClose());
        // mm is the same manager the refused editor worked on, and running it still uses the
        // stored x < 3.
        has(run(mm), "Loop.x = 3", "Loop.Run # = 3");
        // Starting at 5, the While condition fails before the first run: zero runs and a warning.
        String out = run("Loop.x=5");
        has(out, "Loop.x = 5", "Loop.Run # = 0", "  WARN: Loop termination condition initially satisfied. Loop will not execute.");
        // Do Until checks after each run. From 0 it also stops at 3, but from 5 it runs once and
        // gives 6.
        conditionLoop(LoopConstants.TYPE_UNTIL, "x >= 3", null);
        has(run(), "Loop.x = 3", "Loop.Run # = 3");
        has(run("Loop.x=5"), "Loop.x = 6", "Loop.Run # = 1");
        // true() never ends the loop by itself, so the cap of 2 stops it at x = 2 with a warning.
        conditionLoop(LoopConstants.TYPE_WHILE, "true()", "2");
        has(run(), "Loop.x = 2", "Loop.Run # = 2", "  WARN: Loop reached maximum number of iterations.");
    }

    @Test
    void whileSetUpByTheApiRunsInTheSameProcessAndKeepsItsCap() throws Exception {
        loopOverCalculator("x = x + 2", "x:Real:in-out:0", "Run #:Integer:local");
        DtModelManager mm = Launcher.load(model);
        LoopAPI api = (LoopAPI) mm.getRootComponent().getAPI();
        api.setLoopType(LoopAPI.TYPE_WHILE);
        // The condition array holds the operand, operator, value and the value's kind: here x < 7,
        // with 7 a constant.
        api.setCondition(new String[] {"x", "<", "7", LoopAPI.CONSTANT});
        api.apply();
        // The manager is run without saving. x = x + 2 from 0 gives 2, 4, 6, 8, so four runs end
        // at 8.
        has(run(mm), "Loop.x = 8", "Loop.Run # = 4");
        api.setMaxIterations(2);
        api.apply();
        // Starting again from 0, the cap of 2 stops at x = 4.
        has(run(mm, "Loop.x=0"), "Loop.x = 4", "Loop.Run # = 2", "  WARN: Loop reached maximum number of iterations.");
    }

    @Test
    void forArrayMapsElementsInAndOut() throws Exception {
        // A feeds each element into a, and each b is collected into B: 10 * [1, 2, 3] = [10, 20,
        // 30].
        loopOverCalculator("b = 10 * a", "A:Real[3]:input:1,2,3", "B:Real[3]:output");
        api(LoopAPI.TYPE_ARRAY, a -> {
            a.addArrayMapping("A", "a", LoopAPI.ARRAY_MAPDIR_IN);
            a.addArrayMapping("B", "b", LoopAPI.ARRAY_MAPDIR_OUT);
        });
        has(run(), "Loop.B = [10, 20, 30]");
        LoopAPI api = (LoopAPI) Launcher.load(model).getRootComponent().getAPI();
        api.setLoopType(LoopAPI.TYPE_ARRAY);
        api.addArrayMapping("a", "c", LoopAPI.ARRAY_MAPDIR_IN); // a is a scalar: refused, no second "a" made
        assertThrows(SDKException.class, api::apply);
    }

    @Test
    void failedRunFailsTheLoopUnlessThePolicyIgnoresIt() throws Exception {
        loopOverCalculator("y = 1 / (x - 2)", "y:Real:output");
        forLoop(false);
        String out = run();
        // x = 2 makes 1 / (x - 2) divide by zero, so run 2 fails and by default the whole run
        // fails.
        has(out, "  ERROR: Loop run 2 failed.", "Run failed.");
        edit(LoopConstants.TYPE_FOR, e -> {
            // The policy bean is found by its simple class name; its first EComboBox selects the
            // policy.
            Container bean = all(e, Container.class).stream()
                    .filter(c -> c.getClass().getSimpleName().equals("FailedRunPolicyBean")).findFirst().get();
            all(bean, EComboBox.class).get(0).setSelectedAppData(LoopConstants.FAILED_RUNS_IGNORE);
        });
        out = run();
        // With run 2 ignored, the loop continues to x = 3 and y = 1 / (3 - 2) = 1.
        has(out, "  INFO: Loop run 2 failed and was ignored.", "Run succeeded.", "Loop.x = 3", "Loop.y = 1");
    }

    @Test
    void editorOpensEachTypeAndKeepsForSettings() throws Exception {
        loopOverCalculator("y = 2 * x", "y:Real:output");
        // A Loop whose type was never set is reported as not configured.
        assertTrue(Launcher.validate(Launcher.load(model)).toString().contains("Loop is not configured"));
        for (String type : LoopConstants.TYPES) {
            // Opening without changes must still show each selected type in the type chooser.
            assertEquals(type, all(edit(type, null), EComboBox.class).get(0).getSelectedAppData());
        }
        edit(LoopConstants.TYPE_FOR, e -> {
            // Selects x in the chooser's first combo by matching its displayed text.
            JComboBox<?> params = all(all(e, ComponentParameterChooserAddBean.class).get(0), JComboBox.class).get(0);
            for (int i = 0; i < params.getItemCount(); i++) {
                if (params.getItemAt(i).toString().equals("x")) {
                    params.setSelectedIndex(i);
                }
            }
            // Only fields of exactly class JTextField count, leaving out subclasses; positions 1
            // and 2 get 3 and 1.
            List<JTextField> bounds = all(e, JTextField.class).stream().filter(f -> f.getClass() == JTextField.class)
                    .toList();
            bounds.get(1).setText("3");
            bounds.get(2).setText("1");
        });
        DtComponent loop = Launcher.load(model).getRootComponent();
        assertEquals("x", ((DtScalarVariable) loop.getPropertyByTag("conditionParam")).getValueObj().getAsString());
        assertTrue(loop.hasParameter("x"));
        // Reopening reads the saved file and must show x in the chooser again.
        LoopEditor reopened = edit(LoopConstants.TYPE_FOR, null);
        assertEquals("x", all(reopened, ComponentParameterChooserAddBean.class).get(0).getSelectedVariable().getName());
    }

    @Test
    void webEditorSetsAndRendererShowsAForLoop() throws Exception {
        Launcher.run("new", model, "Loop");
        DtModelManager mm = Launcher.load(model);
        DtComponent loop = mm.getRootComponent();
        LoopWebEditor web = new LoopWebEditor();
        web.initialize(loop);
        // Web form fields are keyed by valueChanged names carrying the control's number. The map
        // is built in two parts and copied into a mutable HashMap.
        Map<String, String> p = new HashMap<>(Map.of("valueChangedType", "For", "valueChanged", "",
                "valueChangedParameter0", "x", "valueChangedValueType1", "Constant", "valueChangedConstant1", "1",
                "valueChangedValueType2", "Constant", "valueChangedConstant2", "3"));
        p.putAll(Map.of("valueChangedValueType3", "Constant", "valueChangedConstant3", "1"));
        web.setParameters(new HashMap<>(p));
        // Stored constants get a C prefix, so the constant 1 is stored as C1.
        for (String[] kv : new String[][] {{"conditionParam", "x"}, {"from", "C1"}, {"to", "C3"}, {"incr", "C1"}}) {
            assertEquals(kv[1], ((DtScalarVariable) loop.getPropertyByTag(kv[0])).getValueObj().getAsString());
        }
        LoopWebRenderer renderer = new LoopWebRenderer();
        renderer.initialize(loop, new ComponentEditorScheme(ComponentEditorScheme.CLIENT_HTML, 0));
        StringWriter xml = new StringWriter();
        // The rendered DOM is serialized to text so the For details element and the stylesheet
        // name can be searched for.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(renderer.render()), new StreamResult(xml));
        assertTrue(xml.toString().contains("<TypeDetailsFor>") && xml.toString().contains("looprend-html.xsl"), xml.toString());
    }

    @Test
    void rendererShowsEachTypesFormAndTheWebEditorAppliesItsChanges() throws Exception {
        Launcher.run("new", model, "Loop");
        DtComponent loop = Launcher.load(model).getRootComponent();
        LoopWebRenderer renderer = new LoopWebRenderer();
        renderer.initialize(loop, new ComponentEditorScheme(ComponentEditorScheme.CLIENT_HTML, 0));
        // Each row pairs a type's value with the suffix of its details element and a phrase from
        // its description.
        String[][] forms = {{"For", "For", "sequence of values"}, {"For Each", "ForEach", "list of values"},
            {"While", "WhileDoUntil", "first check"}, {"Do Until", "WhileDoUntil", "first execute"}};
        for (String[] form : forms) {
            ((DtScalarVariable) loop.getPropertyByTag("type")).getValueObj().setValue(form[0]);
            org.w3c.dom.Document page = renderer.render();
            assertEquals(1, page.getElementsByTagName("TypeDetails" + form[1]).getLength(), form[0]);
            assertTrue(((org.w3c.dom.Element) page.getElementsByTagName("TypeDescription").item(0))
                    .getAttribute("typeDescription").contains(form[2]), form[0]);
        }
        LoopWebEditor web = new LoopWebEditor();
        web.initialize(loop);
        // Adding the constant 2 stores C2 as item scalar0.
        web.setParameters(new HashMap<>(Map.of("valueChangedType", "For Each", "valueChanged", "valueChangedValueAdd1",
                "valueChangedValueType1", "Constant", "valueChangedConstant1", "2")));
        assertEquals("C2", ((DtAggregateVariable) loop.getPropertyByTag("items")).getScalarMemberByTag("scalar0")
                .getValueObj().getAsString());
        web.setParameters(new HashMap<>(Map.of("valueChangedType", "For Each", "valueChanged", "valueChangedValueAdd1",
                "valueChangedValueType1", "Constant", "valueChangedConstant1", "5")));
        // After adding 5 and then removing with valueChangedValueRemove2, scalar0 holds C5, so the
        // earlier item is gone.
        web.setParameters(new HashMap<>(Map.of("valueChangedType", "For Each", "valueChanged", "valueChangedValueRemove2")));
        assertEquals("C5", ((DtAggregateVariable) loop.getPropertyByTag("items")).getScalarMemberByTag("scalar0")
                .getValueObj().getAsString());
        // A Do Until condition x >= 3; element 3 of condition_0 holds the operator.
        web.setParameters(new HashMap<>(Map.of("valueChangedType", "Do Until", "valueChanged", "valueChangedValueAdd1",
                "valueChangedParameter0", "x", "valueChangedCondition0", ">=", "valueChangedValueType1", "Constant",
                "valueChangedConstant1", "3")));
        assertEquals(">=", ((DtAggregateVariable) loop.getPropertyByTag("conditions")).getArrayMemberByTag("condition_0")
                .getElement(3).getValueObj().getAsString());
    }

    @Test
    void renamingAParameterRewritesTheWhileCondition() throws Exception {
        loopOverCalculator("x = x + 1", "x:Real:in-out:0");
        DtModelManager mm = Launcher.load(model);
        ((DtScalarVariable) mm.getRootComponent().getPropertyByTag("type")).getValueObj().setValue(LoopConstants.TYPE_WHILE);
        // Renaming before the loop is configured must not throw. This manager is then dropped,
        // because conditionLoop reloads the file.
        mm.getRootComponent().getParameter("x").setName("n"); // a While loop not yet configured
        conditionLoop(LoopConstants.TYPE_WHILE, "x < 3", null);
        mm = Launcher.load(model);
        DtComponent loop = mm.getRootComponent();
        DtAggregateVariable conditions = (DtAggregateVariable) loop.getPropertyByTag("conditions");
        // Renaming x to n rewrites the stored condition to n < 3.
        loop.getParameter("x").setName("n");
        assertEquals("n < 3", conditions.getScalarMemberByTag("calculation").getValueObj().getAsString().trim());
        DtAggregateVariable agg = DtModelManager.createAggregateVariable("agg", 1, 3);
        DtScalarVariable member = DtModelManager.createScalarVariable("m", "com.elranex.datatype.Real", 1, 3, null, null);
        agg.addMember(member);
        loop.addParameter(agg);
        // A condition on an aggregate member uses the dotted path; renaming member m to k rewrites
        // it to agg.k < 3.
        conditions.getScalarMemberByTag("calculation").getValueObj().setValue("agg.m < 3");
        member.setName("k");
        assertEquals("agg.k < 3", conditions.getScalarMemberByTag("calculation").getValueObj().getAsString());
    }
}
