/*
 * Tests reading an FMU description and the template editor built on it. Each test writes a
 * modelDescription.xml into a JUnit temporary folder. fmu builds one with a Real input and a Real
 * output under an element of the given kind, and that kind decides whether ReadFmu accepts it. The
 * editor tests create a component and its model and open the editor. They then call the tab's
 * private doAction by reflection, as choosing a file would, and search the Swing tree with find
 * and button to reach panels and buttons.
 */
package com.elranex.component.fmu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.fmu.uitemplates.EditorAdaptor;
import com.elranex.component.fmu.uitemplates.FlatParametersTab;
import com.elranex.component.fmu.uitemplates.ParserAdaptor;
import com.elranex.component.fmu.widgets.ParametersPanel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadFmuTest {
    /**
     * JUnit gives each test a new empty folder, so each modelDescription.xml written here starts
     * without another test's files.
     */
    @TempDir
    File dir;

    /** An FMU folder whose modelDescription.xml has x (Real input, start 1.5) and y (Real output). */
    private File fmu(String kind) throws Exception {
        // kind becomes an empty element naming the model interface: ModelExchange is accepted and
        // CoSimulation refused, as the tests below check.
        Files.writeString(new File(dir, "modelDescription.xml").toPath(), "<fmiModelDescription fmiVersion=\"2.0\">"
                + "<" + kind + " modelIdentifier=\"m\"/><ModelVariables>"
                + "<ScalarVariable name=\"x\" causality=\"input\"><Real start=\"1.5\"/></ScalarVariable>"
                + "<ScalarVariable name=\"y\" causality=\"output\"><Real/></ScalarVariable>"
                + "</ModelVariables></fmiModelDescription>");
        return dir;
    }

    /**
     * Only scalar variables can be read this way; the cast fails for any other kind of variable.
     */
    private static String value(DtVariable v) throws Exception {
        return ((DtScalarVariable) v).getValueObj().getAsString();
    }

    @Test
    void modelExchangeFmuGivesItsInputsOutputsAndMaps() throws Exception {
        ReadFmu read = new ReadFmu();
        // A model-exchange description passes validation with a false result. extractVariables
        // follows validateFMU on the same instance, as in the example editor.
        assertFalse(read.validateFMU(fmu("ModelExchange").getPath()));
        List<DtVariable> vars = read.extractVariables();
        // Besides x and y, the list ends with two map variables, one for the inputs and one for
        // the outputs.
        assertEquals("[x, y, ApproximationToActivityParamInputMap, ApproximationToActivityParamOutputMap]",
                vars.toString());
        // Mode 1 is the input x and mode 2 the output y. y has no start value and reads as 0.
        assertEquals(1, vars.get(0).getMode());
        assertEquals("com.elranex.datatype.Real", vars.get(0).getType());
        assertEquals("1.5", value(vars.get(0)));
        assertEquals(2, vars.get(1).getMode());
        assertEquals("0", value(vars.get(1)));
        // Each map's value is a count line, then one tab-separated line per variable. Here there
        // is one input, x mapped to x, giving 1, newline, x, tab, x.
        assertEquals("1\nx\tx", value(vars.get(2)));
        assertEquals("1\ny\ty", value(vars.get(3)));
    }

    @Test
    void annotatedInputsAndOutputsAreMappedOnce() throws Exception {
        // The same two variables, now each with an Annotations child, must still give one map
        // entry each: the counts stay at 1.
        Files.writeString(new File(dir, "modelDescription.xml").toPath(), "<fmiModelDescription fmiVersion=\"2.0\">"
                + "<ModelExchange modelIdentifier=\"m\"/><ModelVariables>"
                + "<ScalarVariable name=\"x\" causality=\"input\"><Real start=\"1.5\"/>"
                + "<Annotations><Tool name=\"t\"/></Annotations></ScalarVariable>"
                + "<ScalarVariable name=\"y\" causality=\"output\"><Real/>"
                + "<Annotations><Tool name=\"t\"/></Annotations></ScalarVariable>"
                + "</ModelVariables></fmiModelDescription>");
        ReadFmu read = new ReadFmu();
        assertFalse(read.validateFMU(dir.getPath()));
        List<DtVariable> vars = read.extractVariables();
        assertEquals("[x, y, ApproximationToActivityParamInputMap, ApproximationToActivityParamOutputMap]",
                vars.toString());
        assertEquals("1\nx\tx", value(vars.get(2)));
        assertEquals("1\ny\ty", value(vars.get(3)));
    }

    @Test
    void coSimulationOnlyFmuIsRefused() throws Exception {
        // A description with only a CoSimulation element is refused with an exception, and its
        // message is compared exactly.
        Exception e = assertThrows(Exception.class, () -> new ReadFmu().validateFMU(fmu("CoSimulation").getPath()));
        assertEquals("Co-simualtion format FMUs cannot be used in non co-simulation workflows", e.getMessage());
    }

    @Test
    void templateEditorAddsTheParsedParameters() throws Exception {
        DtComponent c = DtModelManager.createComponent("com.elranex.component.FmuExample", "Fmu");
        DtModelManager.createModel(c);
        FmuExampleEditor editor = new FmuExampleEditor();
        editor.initEditor(c, null);
        editor.open();
        FlatParametersTab tab = find(editor, FlatParametersTab.class).get(0);
        // what choosing a file in the tab's browse panel does
        Method browsed = FlatParametersTab.class.getDeclaredMethod("doAction", String.class);
        // doAction is private, so it is made accessible before being called with the description's
        // path.
        browsed.setAccessible(true);
        browsed.invoke(tab, new File(fmu("ModelExchange"), "modelDescription.xml").getPath());
        ParametersPanel available = find(tab, ParametersPanel.class).get(0);
        // Both variables of the description are offered in the available-parameters panel.
        assertEquals(2, available.getAllParameters().size());
        // Buttons are found by their tool tip: every parameter is selected, then created on the
        // component.
        button(available, "Select All").doClick();
        button(available, "Create Isight Parameter").doClick();
        editor.apply(false);
        editor.close();
        // The checks read the component itself after apply and close, not the editor.
        assertEquals("1.5", value(c.getParameter("x")));
        assertEquals(2, c.getParameter("y").getMode());
        // The output map was kept as a property. The chosen file's path is stored in a property
        // whose tag ends with the tab's name, fmu.
        assertEquals("1\ny\ty", value(c.getPropertyByTag("ApproximationToActivityParamOutputMap")));
        assertTrue(c.hasPropertyByTag("~!@#$*_FilePath_fmu"));
    }

    @Test
    void twoQuickBrowsesReadOneAfterTheOther() throws Exception {
        // reading counts reads in progress and most records the highest count seen, so a most of 1
        // means the two reads never overlapped.
        AtomicInteger reading = new AtomicInteger(), most = new AtomicInteger();
        CountDownLatch firstReading = new CountDownLatch(1), secondReading = new CountDownLatch(1);
        ParserAdaptor<List<DtVariable>> parser = new ParserAdaptor<List<DtVariable>>() {
            @Override
            protected List<DtVariable> parseFile(File file) throws Exception {
                most.accumulateAndGet(reading.incrementAndGet(), Math::max);
                // The first call takes this branch and holds its read open. The second call counts
                // down secondReading, which frees the first at once if both are running together.
                if (firstReading.getCount() == 1) {
                    firstReading.countDown();
                    // a slow read: it ends when a second read starts, or after two seconds
                    secondReading.await(2, TimeUnit.SECONDS);
                } else {
                    secondReading.countDown();
                }
                reading.decrementAndGet();
                List<DtVariable> parameters = new ArrayList<>();
                // Each read returns one Real input x, whatever the file.
                parameters.add(DtModelManager.createScalarVariableByTag("x", "com.elranex.datatype.Real", 1, 1, null, null));
                return parameters;
            }

            @Override
            protected List<DtVariable> getFileParamsAndProperties() {
                return new ArrayList<>();
            }
        };
        DtComponent c = DtModelManager.createComponent("com.elranex.component.FmuExample", "Fmu");
        DtModelManager.createModel(c);
        // This editor's tab uses the counting parser, so both browses go through it.
        FmuExampleEditor editor = new FmuExampleEditor() {
            @Override
            protected EditorAdaptor[] configParameterSubtabs() {
                return new EditorAdaptor[] {new FlatParametersTab("fmu", "FMU", parser, null)};
            }
        };
        editor.initEditor(c, null);
        editor.open();
        FlatParametersTab tab = find(editor, FlatParametersTab.class).get(0);
        String path = new File(fmu("ModelExchange"), "modelDescription.xml").getPath();
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        Thread first = browse(tab, path, failures);
        // The second browse starts only once the first read has begun, so the two would overlap
        // unless the tab makes one wait for the other.
        firstReading.await();
        Thread second = browse(tab, path, failures);
        // The joins are bounded, so a stuck read ends the test instead of hanging it.
        first.join(10000);
        second.join(10000);
        assertEquals(1, most.get());
        // The second read, coming after a finished one, asks whether to keep the selected
        // parameters; a headless run cannot show that question.
        assertTrue(failures.stream().allMatch(e -> e instanceof HeadlessException), failures.toString());
    }

    /** What choosing a file in the tab's browse panel does: the tab reads it on a new thread. */
    private static Thread browse(FlatParametersTab tab, String path, List<Throwable> failures) throws Exception {
        Method browsed = FlatParametersTab.class.getDeclaredMethod("doAction", String.class);
        browsed.setAccessible(true);
        Thread reader = new Thread(() -> {
            try {
                browsed.invoke(tab, path);
            } catch (ReflectiveOperationException e) {
                // invoke wraps what doAction throws in an InvocationTargetException. Its cause is
                // recorded so the test can check what kind it is.
                failures.add(e.getCause());
            }
        });
        reader.start();
        return reader;
    }

    @Test
    void templateEditorWithNoneOrTwoSubTabsOpens() throws Exception {
        // With 0, configParameterSubtabs returns null; with 2, it repeats the example's tab.
        // Opening must succeed either way.
        for (int n : new int[] {0, 2}) {
            DtComponent c = DtModelManager.createComponent("com.elranex.component.FmuExample", "Fmu");
            DtModelManager.createModel(c);
            FmuExampleEditor editor = new FmuExampleEditor() {
                @Override
                protected EditorAdaptor[] configParameterSubtabs() {
                    // Each super call builds a new tab and a new parser, so the two entries are
                    // distinct objects.
                    return n == 0 ? null : new EditorAdaptor[] {super.configParameterSubtabs()[0], super.configParameterSubtabs()[0]};
                }
            };
            editor.initEditor(c, null);
            editor.open(); // updates the sub-tabs
        }
    }

    @Test
    void emptyStoredParameterListDecodesToNothing() throws Exception {
        // what init reads from an available-parameters property left empty
        assertEquals(0, assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
                () -> com.elranex.component.fmu.uitemplates.Utilities.decodeFromAlphanumerics("")).length);
    }

    static JButton button(Container c, String tip) {
        // Takes the first button whose tool tip equals tip; get throws if there is none.
        return find(c, JButton.class).stream().filter(b -> tip.equals(b.getToolTipText())).findFirst().get();
    }

    /**
     * A depth-first search of the component tree. A matching component is not searched further, so
     * matches nested inside it are not returned.
     */
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
