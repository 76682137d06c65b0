/*
 * Tests a Script component end to end. The helpers build a model through the Launcher stub with
 * real input x = 3 and output y. They put a script text into the root's "script" property, run the
 * root in a fresh Job and read y from the job's last context. The tests cover the editor saving a
 * language header and the needsLocalDir flag, running in Java and Jython, blank and throwing
 * scripts, and validation messages. They also cover upgrading old parameter mappings into
 * %::name::% references that follow renames, and the ScriptAPI. Each model gets its own temp file,
 * so the tests share no model.
 */
package com.elranex.component.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.script.sdk.ScriptAPI;
import com.elranex.desktop.sdk.gui.ScriptEditorPanel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.Script;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.stubs.Launcher;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ScriptTest {
    /**
     * Parameters are referenced as %::name::%, so with x = 3 a run gives y = "6". Java needs the
     * trailing ";" that the Java test adds, while the Jython scripts use the text as it is.
     */
    static final String Y_IS_2X = "%::y::% = %::x::% * 2";

    /** A Script model with input x = 3 and output y, saved and read back as the launcher does. */
    static DtModelManager model(String script) throws Exception {
        File f = Files.createTempFile("script", ".xml").toFile();
        Launcher.run("new", f.getPath(), "Script");
        Launcher.run("param", f.getPath(), "Script", "x", "Real", "input", "3");
        Launcher.run("param", f.getPath(), "Script", "y", "Real", "output");
        DtModelManager model = Launcher.load(f.getPath());
        // The script is set after loading, so only the in-memory model holds it; every later run
        // and check uses this object, not the saved file.
        prop(model.getRootComponent(), "script").getValueObj().setValue(script);
        return model;
    }

    static DtScalarVariable prop(DtComponent c, String tag) throws Exception {
        return (DtScalarVariable) c.getPropertyByTag(tag);
    }

    static Job run(DtModelManager model) throws Exception {
        // Each run gets its own new temp directory to work in, so runs of one test do not see each
        // other's files.
        Job job = new Job(Files.createTempDirectory("run").toFile());
        // The context comes from the root component itself, so x enters with the value 3 given
        // when the parameter was created.
        job.execute(model.getRootComponent(), Job.contextOf(model.getRootComponent()));
        return job;
    }

    static String y(Job job, DtModelManager model) throws Exception {
        // The value is read as a string, so the assertions compare against "6" for 3 * 2.
        return ((DtScalarVariable) job.getLastContext(model.getRootComponent()).get("y")).getValueObj().getAsString();
    }

    @Test
    void editorSavesScriptInDefaultLanguageAndNeedsLocalDir() throws Exception {
        DtModelManager model = model("");
        DtComponent c = model.getRootComponent();
        ScriptEditor editor = new ScriptEditor();
        editor.initEditor(c, null);
        editor.open();
        // The test relies on the script panel being the editor's first child component.
        ScriptEditorPanel panel = (ScriptEditorPanel) editor.getComponent(0);
        // A model made with an empty script shows no script in the panel.
        assertNull(panel.getScript());
        panel.setScript(new Script(Script.Language.JYTHON, Y_IS_2X + "\nprint localDir"));
        // A null result from checkSyntax means the Jython text has no syntax error.
        assertNull(panel.checkSyntax());
        editor.apply(false);
        // apply stores the text behind a "#language: Jython" header line, so the chosen language
        // is kept with the script.
        assertEquals("#language: Jython\n" + Y_IS_2X + "\nprint localDir", prop(c, "script").getValueObj().getAsString());
        // The flag comes out true for this text, which prints localDir.
        assertTrue(prop(c, "needsLocalDir").getValueObj().getAsBoolean());
        // The saved Jython text runs as well: 3 * 2 gives "6".
        assertEquals("6", y(run(model), model));

        // The trailing " *" leaves the expression incomplete, which checkSyntax reports as a
        // SyntaxError.
        panel.setScript(new Script(Script.Language.JYTHON, Y_IS_2X + " *"));
        assertTrue(panel.checkSyntax().contains("SyntaxError"));
        editor.apply(false);
        // Invalid text is still stored, but behind ERROR_PREFIX; validation later reports this
        // mark as a syntax error.
        assertTrue(prop(c, "script").getValueObj().getAsString().startsWith(ScriptEditor.ERROR_PREFIX));
        // The new text no longer mentions localDir, and the flag reads false again.
        assertFalse(prop(c, "needsLocalDir").getValueObj().getAsBoolean());
    }

    @Test
    void runsInEachLanguage() throws Exception {
        // A script without a "#language:" header runs as Java, hence the ";" terminator.
        DtModelManager java = model(Y_IS_2X + ";");
        assertEquals("6", y(run(java), java));
        DtModelManager jython = model("#language: Jython\n" + Y_IS_2X);
        assertEquals("6", y(run(jython), jython));
    }

    @Test
    void blankScriptWarnsAndThrowingScriptFails() throws Exception {
        DtModelManager blank = model("   ");
        // A whitespace-only script does not fail the run; it only writes a warning line to the job
        // log.
        assertTrue(run(blank).getLog().getLines().contains("WARN: Script is empty, nothing to do."));
        // Any other exception from the script comes out as an RtException whose message is "The
        // script had an error: " followed by the exception's class and message.
        RtException e = assertThrows(RtException.class, () -> run(model("throw new RuntimeException(\"bad\");")));
        assertEquals("The script had an error: java.lang.RuntimeException: bad", e.getMessage());
        // An RtException thrown by the script itself is passed on with its own message and is not
        // wrapped.
        e = assertThrows(RtException.class, () -> run(model("throw new com.elranex.sdk.runtime.RtException(\"stop\");")));
        assertEquals("stop", e.getMessage());
    }

    @Test
    void validateReportsExitSyntaxMarkAndBlank() throws Exception {
        // The validation results of the three models are concatenated as text, so the expected
        // string also pins their order.
        String results = "";
        // The three cases are an exit call, a text carrying the syntax-error mark, and a blank
        // script.
        for (String script : new String[] {"System.exit(0);", ScriptEditor.ERROR_PREFIX + "y = ;", " "}) {
            results += Launcher.validate(model(script));
        }
        assertEquals("[ERROR Script: Script: System.exit() or Runtime.getRuntime().exit() present in the script]"
                + "[ERROR Script: Script : Syntax error in Script.][WARNING Script: Script: No script specified]", results);
    }

    /** A Script with parameter arg1 mapped to the old script name a (type RealValue), upgraded as a model is read. */
    static DtComponent oldModel(String script) throws Exception {
        // The component is built directly rather than through the Launcher, so the legacy
        // properties can be attached before createModel.
        DtComponent c = DtModelManager.createComponent("com.elranex.component.Script", "Script");
        prop(c, "script").getValueObj().setValue(script);
        c.addParameter(DtModelManager.createScalarVariable("arg1", "com.elranex.datatype.Real", 1, 1, null, null));
        // Each legacy property holds one row that pairs the parameter arg1 with the old script
        // name "a" and the type "RealValue".
        String[][] mapping = {{"scriptParamMapping", "a"}, {"scriptParamMappingType", "RealValue"}};
        for (String[] m : mapping) {
            var agg = DtModelManager.createAggregateVariableByTag(m[0], 2, 1);
            // Each row is a two-string array whose tag is the property tag plus "1", holding the
            // parameter name and then the old value.
            DtArrayVariable entry = DtModelManager.createArrayVariableByTag(m[0] + "1", "com.elranex.datatype.String", 2, 1, new int[] {2});
            entry.getValueObj(0).setValue("arg1");
            entry.getValueObj(1).setValue(m[1]);
            agg.addMember(entry);
            c.addProperty(agg);
        }
        // Creating the model runs the upgrade that the next test checks: the script is rewritten,
        // the type is moved to app data and both legacy properties are removed.
        DtModelManager.createModel(c);
        return c;
    }

    @Test
    void oldMappingsAreUpgradedAndRenamesFollow() throws Exception {
        // The identifier a becomes %::arg1::%, but the "a" inside the string literal stays as it
        // is.
        DtComponent c = oldModel("b = a + 1; s = \"a\";");
        assertEquals("b = %::arg1::% + 1; s = \"a\";", prop(c, "script").getValueObj().getAsString());
        // The old type "RealValue" becomes the scriptVarType app data "value" on the parameter.
        assertEquals("value", c.getParameter("arg1").getAppData("Script", "scriptVarType"));
        assertFalse(c.hasPropertyByTag("scriptParamMapping") || c.hasPropertyByTag("scriptParamMappingType"));

        // Renaming the parameter rewrites its reference in the stored script from arg1 to arg2.
        c.getParameter("arg1").setName("arg2");
        assertEquals("b = %::arg2::% + 1; s = \"a\";", prop(c, "script").getValueObj().getAsString());

        // The escaped quotes do not end the string literal: every a inside it stays, and only the
        // bare a after "b =" is replaced.
        c = oldModel("s = \"say \\\"a\\\" a\"; b = a;");
        assertEquals("s = \"say \\\"a\\\" a\"; b = %::arg1::%;", prop(c, "script").getValueObj().getAsString());
    }

    @Test
    void apiSetsScriptTypesAndLanguage() throws Exception {
        DtModelManager model = model("");
        DtComponent c = model.getRootComponent();
        // The component's API is cast to the Script-specific interface.
        ScriptAPI api = (ScriptAPI) c.getAPI();
        api.setScript(Y_IS_2X);
        // The type set as "ArrayVariable" reads back as "variable".
        api.setVarType("x", "ArrayVariable");
        assertEquals("variable", api.getVarType("x"));
        // getVarName gives the reference form used inside scripts.
        assertEquals("%::x::%", api.getVarName("x"));
        // An unsupported language name is refused with an SDKException.
        assertThrows(SDKException.class, () -> api.setScriptingLanguage("perl"));
        api.setScriptingLanguage("jython");
        // After apply, the component holds the script with its Jython header and the parameter
        // holds the type as app data.
        api.apply();
        assertEquals("#language: Jython\n" + Y_IS_2X, prop(c, "script").getValueObj().getAsString());
        assertEquals("variable", c.getParameter("x").getAppData("Script", "scriptVarType"));
    }
}
