/*
 * Tests the B2B component against a partner model kept under a temporary partners directory. The
 * first test writes a Calculator model there, finds it through the remote model browser, copies
 * its parameters and identifying properties onto a new B2B model and runs it, checking the
 * partner's result on standard output. The second test opens the editor on a model carrying the
 * old version property and checks it is converted. Helpers set string properties by tag, collect
 * Swing components by type and wait for asynchronous list updates.
 */
package com.elranex.component.b2b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.common.gui.EList;
import com.elranex.common.gui.ETable;
import com.elranex.common.gui.ETextField;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.pse.SysPSE;
import com.elranex.sdk.vars.Variable;
import com.elranex.stubs.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class B2BTest {
    /**
     * Fresh temporary directory for each test, holding partner and model files.
     */
    @TempDir
    Path dir;

    private static void set(DtComponent c, String tag, String value) throws Exception {
        ((DtScalarVariable) c.getPropertyByTag(tag)).getValueObj().setValue(value);
    }

    /**
     * Collects every component of the type in depth-first order into found; a matching component's
     * own children are not searched.
     */
    private static <T> List<T> all(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof Container) {
                all((Container) child, type, found);
            }
        }
        return found;
    }

    /**
     * Polls the condition up to 100 times at 50 ms, about five seconds, then runs an empty task on
     * the event thread so updates already queued there are applied; a timeout is not reported
     * here, so the caller's next lookup fails instead.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void partnerModelIsFoundAndRunsThroughThePartner() throws Exception {
        File partners = dir.resolve("partners").toFile();
        // The property points partner lookups at the temporary tree and is cleared in the finally
        // block so later tests do not see it.
        System.setProperty("partners.dir", partners.getPath());
        try {
            // The partner, model and version directories match what the assertion below expects
            // the browser to report: P1, square and 1.0.0.
            String square = new File(partners, "P1/square/1.0.0.xml").getPath();
            new File(square).getParentFile().mkdirs();
            Launcher.run("new", square, "Calculator");
            Launcher.run("param", square, "Calculator", "x", "Real", "input");
            Launcher.run("param", square, "Calculator", "y", "Real", "output");
            DtModelManager calc = Launcher.load(square);
            set(calc.getRootComponent(), "expression", "y = x * x");
            Launcher.save(calc, square);

            // Find...: the browser lists P1; choosing it lists its models
            RemoteModelBrowserBean browser = new RemoteModelBrowserBean();
            browser.initialize();
            EList partnerList = all(browser, EList.class, new ArrayList<>()).get(0);
            // The partner list fills asynchronously, so selection waits until it has an entry.
            await(() -> partnerList.getModel().getSize() > 0);
            SwingUtilities.invokeAndWait(() -> partnerList.setSelectedIndex(0));
            // Choosing a partner fills the models table later, which is awaited before its first
            // row is selected.
            await(() -> !all(browser, ETable.class, new ArrayList<>()).isEmpty());
            ETable models = all(browser, ETable.class, new ArrayList<>()).get(0);
            SwingUtilities.invokeAndWait(() -> models.setRowSelectionInterval(0, 0));
            RemoteModelRef ref = browser.getSelectedModel();
            assertEquals("square 1.0.0 P1", ref.getModelName() + " " + ref.getModelVer() + " " + ref.getPartnerInfo());

            // what the editor's OK stores from the chosen model: its parameters and the four properties
            String model = dir.resolve("b.xml").toString();
            Launcher.run("new", model, "B2B");
            DtModelManager mm = Launcher.load(model);
            DtComponent b2b = mm.getRootComponent();
            // Copies each parameter of the partner model's interface onto the B2B root so it
            // exposes x and y.
            for (Variable v : SysPSE.getPSE().getPartnerModelInterface("P1", ref.getModelName(), ref.getModelVer())
                    .getVariableCollection().getList()) {
                b2b.addParameter(DtModelManager.createVariable(v));
            }
            set(b2b, "modelname", ref.getModelName());
            set(b2b, "modelverstr", ref.getModelVer().toString());
            set(b2b, "partnerId", ref.getPartnerInfo().getPartnerId());
            set(b2b, "partnerName", ref.getPartnerInfo().getDisplayName());
            // System.out is captured around the run and restored in the finally block; the
            // assertion reads the printed result 3 * 3 = 9.
            PrintStream old = System.out;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            System.setOut(new PrintStream(out, true));
            try {
                Launcher.runModel(mm, "B2B.x=3");
            } finally {
                System.setOut(old);
            }
            assertTrue(out.toString().contains("B2B.y = 9\n"), out.toString());
        } finally {
            System.clearProperty("partners.dir");
        }
    }

    @Test
    void openMigratesTheOldVersionProperty() throws Exception {
        String model = dir.resolve("b.xml").toString();
        Launcher.run("new", model, "B2B");
        DtComponent b2b = Launcher.load(model).getRootComponent();
        set(b2b, "modelname", "square");
        // Adds the old modelver property that opening the editor is expected to convert.
        b2b.addProperty(DtModelManager.createScalarVariable("modelver", "com.elranex.datatype.Real", 2, 1, null, null));
        B2BEditorUI editor = new B2BEditorUI();
        editor.initEditor(b2b, null);
        editor.open();
        // The second text field in component order shows the version as 1.0.0, and the old
        // property is gone once the editor is open.
        assertEquals("1.0.0", all(editor, ETextField.class, new ArrayList<>()).get(1).getText());
        assertFalse(b2b.hasProperty("modelver"));
    }
}
