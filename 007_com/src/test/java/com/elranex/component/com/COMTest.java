/*
 * Drives the COM component's editor and runtime end to end through a model file on disk. Each test
 * instance gets its own temporary model with one Real input a set to 3. Helpers reach the private
 * Swing fields and the private addOperation method of the editor's Main panel by reflection, so a
 * test fills widgets and presses add as a user would. edited() stores three operations, then saves
 * and reloads the model. The tests then reopen the editor, break a stored operation, or run a Job
 * and read its context.
 */
package com.elranex.component.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elranex.component.com.gui.Main;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.stubs.Launcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class COMTest {
    /**
     * JUnit makes a new instance for each test method, so this initializer and the constructor
     * give every test a fresh model file in its own temporary folder.
     */
    private final String model = Files.createTempDirectory("com").resolve("m.xml").toString();

    COMTest() throws Exception {
        Launcher.run("new", model, "COM");
        Launcher.run("param", model, "COM", "a", "Real", "input", "3");
    }

    private static COMEditor open(DtComponent c) throws Exception {
        COMEditor editor = new COMEditor();
        editor.initEditor(c, null);
        editor.open();
        return editor;
    }

    /**
     * Reads a private field of Main by name; a wrong name throws NoSuchFieldException, which fails
     * the test.
     */
    private static Object widget(Main main, String name) throws Exception {
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(main);
    }

    private static void text(Main main, String name, String text) throws Exception {
        Object w = widget(main, name);
        // Any widget that is not a JTextField is cast to VariableChooserAddBean, so a widget of
        // another type fails with ClassCastException.
        if (w instanceof JTextField) {
            ((JTextField) w).setText(text);
        } else {
            ((VariableChooserAddBean) w).setVariableName(text);
        }
    }

    /** Picks the operation, fills the fields (name, text pairs) and presses the add button. */
    private static void add(Main main, String operation, String... fields) throws Exception {
        ((JComboBox) widget(main, "comboEditOperation")).setSelectedItem(operation);
        // fields holds name, text pairs, so its length must be even; an odd count reads past the
        // end of the array.
        for (int i = 0; i < fields.length; i += 2) {
            text(main, fields[i], fields[i + 1]);
        }
        // addOperation is private, so it is called reflectively, after the combo and the fields
        // are set, in the order a user would click.
        Method m = Main.class.getDeclaredMethod("addOperation");
        m.setAccessible(true);
        m.invoke(main);
    }

    private static List<String> syntax(Main main) {
        List<String> s = new ArrayList<>();
        for (Object o : main.getOperations()) {
            s.add(((Operation) o).getOperationSyntax());
        }
        return s;
    }

    /** The three operations made in the editor, OK pressed and the model saved. */
    private DtModelManager edited() throws Exception {
        // The manager returned is read back from the saved file, so callers see only what survived
        // apply and save.
        DtModelManager mm = Launcher.load(model);
        COMEditor editor = open(mm.getRootComponent());
        text(editor.main, "textEditObject", "Test.Calc");
        add(editor.main, "Set", "textOptionsSetWhat", "Value", "textOptionsSetTo", "5");
        add(editor.main, "Method/Function", "textOptionsMethodFunctionWhat", "Square",
                "beanOptionsMethodFunctionReturnTo", "r");
        add(editor.main, "Get", "textOptionsGetWhat", "Value", "beanOptionsGetReturnTo", "v");
        editor.apply(false);
        Launcher.save(mm, model);
        return Launcher.load(model);
    }

    private static Context run(DtModelManager mm) throws Exception {
        Job job = new Job(Files.createTempDirectory("run").toFile());
        // The context is taken before execute and read after it, so the values checked are those
        // the run left in it.
        Context ctx = Job.contextOf(mm.getRootComponent());
        try {
            job.execute(mm.getRootComponent(), ctx);
        } finally {
            // end() sits in finally so the job is closed even when execute throws, as in the
            // unknown ProgID test.
            job.end();
        }
        return ctx;
    }

    private static String value(Context ctx, String name) throws Exception {
        return ((ScalarVariable) ctx.get(name)).getValueObj().getAsString();
    }

    @Test
    void editorOperationsAreSavedAndShownOnReopen() throws Exception {
        DtComponent c = edited().getRootComponent();
        // The expected strings keep the exact spacing of getOperationSyntax, e.g. two spaces
        // inside "Square(  )" for a call with no arguments.
        assertEquals(List.of("Set( Value , 5 )", "r = Square(  )", "v = Get( Value )"), syntax(open(c).main));
        // The return target r is created as a parameter with mode 2, the mode the CST test expects
        // of its output parameters.
        assertEquals(2, c.getParameter("r").getMode());
    }

    @Test
    void operationThatCannotBeReadFailsTheOpenAndKeepsTheStoredOperations() throws Exception {
        DtComponent c = edited().getRootComponent();
        DtAggregateVariable operations = (DtAggregateVariable) c.getPropertyByTag("operations");
        // The second operation was stored without its parameter flag.
        ((DtAggregateVariable) operations.getMember("operation1")).removeMember("isSetToParameter");
        // open runs inside the lambda too, so the SDKException may come from opening or from
        // apply; either way the stored aggregate must still hold all three operations.
        assertThrows(SDKException.class, () -> open(c).apply(false));
        assertEquals(3, operations.getValueList().size());
    }

    @Test
    void runSetsCallsAndGets() throws Exception {
        // The run executes the stored Set, call and Get in that order, and the test expects r at
        // 25 and v at 5.
        Context ctx = run(edited());
        assertEquals(List.of("25", "5"), List.of(value(ctx, "r"), value(ctx, "v")));
    }

    @Test
    void argumentFromParameterPassesItsValue() throws Exception {
        DtModelManager mm = edited();
        COMEditor editor = open(mm.getRootComponent());
        Operation add = new Operation();
        add.setCOMObject("Test.Calc");
        // The operation is built in code rather than through the widgets; Main.operations[1] is
        // the second entry of the editor's operation list.
        add.setOperation(Main.operations[1]);
        add.setMethodOrFunction("Add");
        add.setParameterReturnTo("r");
        // The true flag gives a as an argument taken from a parameter, whose value 3 was set in
        // the constructor.
        add.addArgument("a", true);
        Vector ops = editor.main.getOperations();
        // The operation is appended to the Vector that getOperations returns, and the test relies
        // on apply storing it after the three from edited().
        ops.add(add);
        editor.apply(false);
        // The model is run without saving, so the run uses the in-memory component that apply just
        // changed.
        assertEquals("8", value(run(mm), "r"));
    }

    @Test
    void unknownProgIdFailsTheRun() throws Exception {
        DtModelManager mm = Launcher.load(model);
        COMEditor editor = open(mm.getRootComponent());
        // Nothing is saved here; the run uses the in-memory component with a single Set on the
        // ProgID No.Such, and the expected message names that ProgID.
        text(editor.main, "textEditObject", "No.Such");
        add(editor.main, "Set", "textOptionsSetWhat", "Value", "textOptionsSetTo", "5");
        editor.apply(false);
        assertEquals("Could not initialize object: No.Such",
                assertThrows(RtException.class, () -> run(mm)).getMessage());
    }
}
