/*
 * Tests a Reference component four ways: a reference to a submodel takes on its interface and runs
 * it, a partner tree does not select another model's version, validation reports unconfigured and
 * mismatched references, and a library reference keeps its fetch mode and marks a published model
 * that has gone missing. Every test works under the JUnit temporary directory. Models are built
 * with Launcher commands, edited in memory, then saved and reloaded from disk before they run.
 * Tests that point the partner or library code at a folder set a system property and clear it in a
 * finally block, so later tests don't inherit it.
 */
package com.elranex.component.reference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.common.gui.StatusIndicator;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.library.LibraryRecord;
import com.elranex.sdk.library.SysLibrary;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.ReferenceLocation;
import com.elranex.sdk.pse.PartnerInfoValue;
import com.elranex.sdk.version.Version;
import com.elranex.stubs.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReferenceTest {
    /**
     * JUnit gives each test a fresh directory, so the model, partner and library files of one test
     * never reach another.
     */
    @TempDir
    Path dir;

    /**
     * run() reloads from this same path, so a test must save its edits here before it runs the
     * model.
     */
    private String model() {
        return dir.resolve("m.xml").toString();
    }

    /** A model whose root is a Reference, with submodel S: a Calculator, input a, output b, b = a * 3. */
    private DtModelManager referenceAndSubmodel() throws Exception {
        // Both commands write to the file before it is loaded, so the loaded manager already holds
        // submodel S.
        Launcher.run("new", model(), "Reference");
        Launcher.run("submodel", model(), "Calculator", "S");
        DtModelManager mm = Launcher.load(model());
        // tripler changes only the in-memory manager; callers save it themselves before running.
        tripler(Launcher.find(mm, "S"));
        return mm;
    }

    /** Gives the Calculator input a, output b and b = a * 3. */
    private static void tripler(DtComponent calc) throws Exception {
        calc.addParameter(Launcher.newParameter("a", "Real", "input"));
        calc.addParameter(Launcher.newParameter("b", "Real", "output"));
        ((DtScalarVariable) calc.getProperty("expression")).getValueObj().setValue("b = a * 3");
    }

    /** Opens the editor on the reference's location, presses Sync To Model and OK, as the launcher's edit does. */
    private static void syncInEditor(DtComponent ref) throws Exception {
        // The editor is driven through its own methods rather than by clicking, in the same order
        // the user would go.
        RefEditorUI editor = new RefEditorUI();
        editor.initEditor(ref, null);
        editor.open();
        editor.do_syncModelButton_actionPerformed(null);
        // A library model's interface is read in the background; OK comes once it shows.
        for (int i = 0; i < 100 && loading(editor); i++) {
            Thread.sleep(50);
        }
        // An empty task queued with invokeAndWait returns only after every earlier event has run,
        // so the UI changes from the sync are in place before apply.
        SwingUtilities.invokeAndWait(() -> { });
        editor.apply(false);
    }

    /**
     * Depth-first search. A StatusIndicator counts only through its own visibility and its
     * children are not searched. The first visible one ends the search with true.
     */
    private static boolean loading(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof StatusIndicator ? child.isVisible()
                    : child instanceof Container && loading((Container) child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps System.out for an auto-flushing buffer while the model runs. The finally block
     * restores the old stream even when the run throws.
     */
    private String run(String... assignments) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Launcher.runModel(Launcher.load(model()), assignments);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void submodelReferenceTakesItsInterfaceAndRunsIt() throws Exception {
        DtModelManager mm = referenceAndSubmodel();
        DtComponent ref = mm.getRootComponent();
        ReferenceLocation loc = new ReferenceLocation();
        loc.setSubmodelLocation(Launcher.find(mm, "S"));
        ref.setReferenceLocation(loc, null);
        syncInEditor(ref);
        // After the sync, a and b have taken the modes of S's input and output, read here as 1 and
        // 2.
        assertEquals(1, ref.getParameter("a").getMode());
        assertEquals(2, ref.getParameter("b").getMode());
        Launcher.save(mm, model());
        // With a = 2, S computes 2 * 3 = 6, and that value comes back through the reference's
        // output.
        assertTrue(run("Reference.a=2").contains("Reference.b = 6\n"));
    }

    @Test
    void partnerTreeSelectsNoOtherModelsVersion() throws Exception {
        File partners = dir.resolve("partners").toFile();
        System.setProperty("partners.dir", partners.getPath());
        try {
            // Creates empty files P1/A/1.0.0.xml and P1/B/2.0.0.xml under the partners folder.
            for (String version : new String[] {"A/1.0.0.xml", "B/2.0.0.xml"}) {
                File f = new File(partners, "P1/" + version);
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
            // The reference names version 2.0.0 of A, which the partner no longer has; B has a 2.0.0.
            Version v2 = Version.create("2.0.0");
            ReferenceLocation loc = new ReferenceLocation();
            loc.setPartnerLocation(new PartnerInfoValue("P1", "P1"), new LibraryRecord("A", v2, null, null, null), v2);
            DefaultMutableTreeNode root = new DefaultMutableTreeNode(), partnerRoot = new DefaultMutableTreeNode("", true);
            root.add(partnerRoot);
            // The tree model is built with asksAllowsChildren true, so partnerRoot, which allows
            // children, shows as a folder before anything is loaded into it.
            JTree tree = new JTree(new DefaultTreeModel(root, true));
            PartnerSubtreeBean bean = new PartnerSubtreeBean(tree, partnerRoot, (DefaultTreeModel) tree.getModel(), null,
                    PartnerSubtreeBean.EXPAND_TO_VERSIONS, null, "Remote Partner");
            bean.init();
            // The selection is requested on the event thread before the partners have finished
            // loading.
            SwingUtilities.invokeAndWait(() -> bean.selectNode(loc));
            // The partners load, then P1's models: A and B.
            for (int i = 0; i < 100 && (partnerRoot.getChildCount() == 0 || partnerRoot.getFirstChild().getChildCount() < 2); i++) {
                Thread.sleep(50);
                SwingUtilities.invokeAndWait(() -> { });
            }
            assertEquals(2, partnerRoot.getFirstChild().getChildCount());
            // Both models are loaded, yet nothing is selected: version 2.0.0 of B is not taken for
            // the missing 2.0.0 of A.
            assertNull(tree.getSelectionPath());
        } finally {
            System.clearProperty("partners.dir");
        }
    }

    @Test
    void validationReportsUnconfiguredAndUnmatchedReferences() throws Exception {
        DtModelManager mm = referenceAndSubmodel();
        // A reference with no location yields this warning as its first validation result.
        assertEquals("WARNING Reference: Reference is not configured.", Launcher.validate(mm).get(0).toString());
        DtComponent ref = mm.getRootComponent();
        ReferenceLocation loc = new ReferenceLocation();
        loc.setSubmodelLocation(Launcher.find(mm, "S"));
        ref.setReferenceLocation(loc, null);
        // Only a is added, so b in S is left without a matching parameter.
        ref.addParameter(Launcher.newParameter("a", "Real", "input"));
        String results = Launcher.validate(mm).toString();
        assertTrue(results.contains("The parameter named \"b\" exists in the submodel, but has no matching parameters"));
        // Exactly one result remains, so once a location is set the unconfigured warning is gone.
        assertEquals(1, Launcher.validate(mm).size());
    }

    @Test
    void libraryReferenceKeepsFetchModeAndMarksAMissingModel() throws Exception {
        File lib = dir.resolve("library").toFile();
        System.setProperty("library.dir", lib.getPath());
        try {
            Launcher.run("new", model(), "Reference");
            DtModelManager mm = Launcher.load(model());
            // The library model is published under Models/Triple as version 1.0.0.
            File published = new File(lib, "Models/Triple/1.0.0.xml");
            published.getParentFile().mkdirs();
            Launcher.run("new", published.getPath(), "Calculator");
            DtModelManager calc = Launcher.load(published.getPath());
            tripler(calc.getRootComponent());
            Launcher.save(calc, published.getPath());
            ReferenceLocation loc = new ReferenceLocation();
            // Takes the first version group of the first library model and asks for
            // Version.LATEST.
            loc.setLibraryLocation(SysLibrary.getLibrary().getModelList().get(0).getVersionGroup().get(0), Version.LATEST);
            loc.setLibraryFetchMode(2);
            DtComponent ref = mm.getRootComponent();
            ref.setReferenceLocation(loc, null);
            syncInEditor(ref);
            // Syncing renames the reference after the library model, so later lookups and
            // assignments use "Triple".
            assertEquals("Triple", ref.getName());
            Launcher.save(mm, model());
            // Fetch mode 2 survives a save and a reload.
            assertEquals(2, Launcher.find(Launcher.load(model()), "Triple").getReferenceLocation().getLibraryFetchMode());
            // 4 * 3 = 12, computed by the published Calculator.
            assertTrue(run("Triple.a=4").contains("Triple.b = 12\n"));

            // Once the published file is deleted, the library no longer has the model the
            // reference points to.
            published.delete();
            // Headless, the editor's warning dialog throws once the marker is on.
            assertThrows(SDKException.class, () -> new RefEditorUI() {{ initEditor(ref, null); open(); }});
            assertTrue(ref.hasProperty("missing published model placeholder"));
            assertTrue(Launcher.validate(mm).get(0).toString()
                    .contains("Cannot display \"Models/Triple\": The model was not found in the library."));
        } finally {
            System.clearProperty("library.dir");
        }
    }
}
