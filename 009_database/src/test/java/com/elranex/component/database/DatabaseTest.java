/*
 * Runs the Database component's editor and Jobs against a live MariaDB table. Before each test,
 * table() recreates t1 with the rows (1,a,1.5), (2,b,2.5) and (3,c,3.5), or aborts the test when
 * the server cannot be reached. model() and connection() build an in-memory component with
 * connection properties and ten-slot mapping arrays, and run() executes it in a fresh folder.
 * rows() and slots() read back the table and the stored mapping texts, while editor tests find
 * widgets by type and tooltip and drive them as a user would.
 */
package com.elranex.component.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elranex.common.encode.Encrypt;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.stubs.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs on a MariaDB server: DB_TEST_HOST and DB_TEST_PORT (default localhost:3306) point at it,
 * DB_TEST_NAME, DB_TEST_USER and DB_TEST_PASSWORD (default testdb, dbtest, dbtest) name the database
 * and its user, as .ci/run sets them up. Without a reachable server the tests are skipped.
 */
class DatabaseTest {
    /**
     * Each setting is read once, when the class loads; an unset or empty variable takes the
     * default.
     */
    static final String HOST = env("DB_TEST_HOST", "localhost"), PORT = env("DB_TEST_PORT", "3306"),
            NAME = env("DB_TEST_NAME", "testdb"), USER = env("DB_TEST_USER", "dbtest"),
            PASSWORD = env("DB_TEST_PASSWORD", "dbtest");
    /**
     * A MapFrom mapping of column x in the rows with id 1 and 3 onto the array arr. Slot 3 pairs
     * arr with x, slot 4 selects both rows, and slot 5 holds one UPDATE per row, the same texts
     * the editor test expects the editor to produce.
     */
    static final String[] FROM_ARR = {"arr", "MapFrom", "t1", "arr:x", "SELECT x FROM t1 WHERE id IN (1, 3)",
        "UPDATE t1 SET x=? WHERE (id=1);UPDATE t1 SET x=? WHERE (id=3);", "2", "ARRAY", "8:", ""};

    static String env(String name, String otherwise) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? otherwise : v;
    }

    static Connection connect() throws SQLException {
        // The login timeout is global to DriverManager; five seconds keeps an unreachable server
        // from stalling each test for long before it is skipped.
        DriverManager.setLoginTimeout(5);
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + NAME, USER, PASSWORD);
    }

    @BeforeEach
    void table() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS t1");
            s.execute("CREATE TABLE t1(id int primary key, name varchar(20), x double)");
            s.execute("INSERT INTO t1 VALUES (1,'a',1.5), (2,'b',2.5), (3,'c',3.5)");
        } catch (SQLException e) {
            // Only the first line of the driver's message goes into the reason, and abort marks
            // the test skipped rather than failed.
            Assumptions.abort("MariaDB server not reachable at " + HOST + ":" + PORT + " ("
                    + e.getMessage().split("\n")[0] + "); .ci/run installs and starts it");
        }
    }

    static List<String> rows() throws SQLException {
        List<String> rows = new ArrayList<>();
        // Rows come back ordered by id, so the expected lists can be compared in order.
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery("SELECT * FROM t1 ORDER BY id")) {
            while (rs.next()) {
                // x is read with getDouble, so a stored 11 appears as "11.0".
                rows.add(rs.getInt(1) + "," + rs.getString(2) + "," + rs.getDouble(3));
            }
        }
        return rows;
    }

    /** A Database model saved and read back as the launcher does; params as "name type mode [value]". */
    static DtModelManager model(String... params) throws Exception {
        File f = Files.createTempFile("db", ".xml").toFile();
        Launcher.run("new", f.getPath(), "Database");
        for (String p : params) {
            List<String> a = new ArrayList<>(List.of("param", f.getPath(), "Database"));
            // Each spec is split on spaces, so "arr Real[2] output" adds the arguments arr,
            // Real[2] and output. A value holding a space cannot be given this way, and array
            // values go comma-separated, as in "11,33".
            a.addAll(List.of(p.split(" ")));
            Launcher.run(a.toArray(new String[0]));
        }
        // Loading the saved file gives a model as the launcher reads it; every later change is
        // made in memory only.
        return Launcher.load(f.getPath());
    }

    /** Stores the connection to the test server and the mappings, as the editor's OK does. */
    static DtComponent connection(DtModelManager model, String[]... mappings) throws Exception {
        DtComponent c = model.getRootComponent();
        // The password is stored encoded with Encrypt.encode rather than as plain text.
        String[][] props = {{"DBCon", "true"}, {"DBType", "3"}, {"DBName", NAME}, {"DBHost", HOST}, {"DBPort", PORT},
            {"DBUser", USER}, {"DBPwd", Encrypt.encode(PASSWORD)}, {"DBClass", "com.mysql.jdbc.Driver"}};
        for (String[] p : props) {
            ((DtScalarVariable) c.getProperty(p[0])).getValueObj().setValue(p[1]);
        }
        for (int i = 0; i < mappings.length; i++) {
            DtArrayVariable m = DtModelManager.createArrayVariable("mapping" + i, "com.elranex.datatype.String", 2, 1,
                    new int[] {10});
            // Each mapping must have at least ten entries, one per slot, or this loop runs past
            // its end.
            for (int j = 0; j < 10; j++) {
                m.getValueObj(j).setValue(mappings[i][j]);
            }
            ((DtAggregateVariable) c.getProperty("mappings")).addMember(m);
        }
        return c;
    }

    static Context run(DtModelManager model) throws Exception {
        Job job = new Job(Files.createTempDirectory("run").toFile());
        job.execute(model.getRootComponent(), Job.contextOf(model.getRootComponent()));
        return job.getLastContext(model.getRootComponent());
    }

    static <T extends Component> T find(Container c, Class<T> type, String tip) {
        for (Component child : c.getComponents()) {
            // A null tip matches any component of the type; with a tip, the component is cast to
            // JComponent to read its tooltip.
            if (type.isInstance(child) && (tip == null || tip.equals(((javax.swing.JComponent) child).getToolTipText()))) {
                return type.cast(child);
            }
            // The search goes depth-first and returns the first hit, descending into every
            // container, including one of the right type whose tooltip differs; null means nothing
            // matched.
            T found = child instanceof Container ? find((Container) child, type, tip) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void editorMapsSelectedCellsFromTheDatabaseToAnArray() throws Exception {
        DtModelManager model = model("arr Real[2] output");
        connection(model);
        DBCompEditor editor = new DBCompEditor();
        editor.initEditor(model.getRootComponent(), null);
        editor.open();
        editor.showTableObjects();
        editor.showData();
        JTable data = editor.getDataTable();
        // The table shows the three rows of t1 with the columns id, name and x, so column index 2
        // is x.
        assertEquals(List.of(3, "x"), List.of(data.getRowCount(), data.getColumnName(2)));
        data.setColumnSelectionInterval(2, 2);
        data.setRowSelectionInterval(0, 0);
        // Rows 0 and 2 hold the ids 1 and 3, so together with column x this selects the cells 1.5
        // and 3.5.
        data.addRowSelectionInterval(2, 2);
        // Index 1 of the direction combo gives the MapFrom direction that is checked below.
        find(editor, JComboBox.class, "Mapping direction").setSelectedIndex(1);
        find(find(editor, VariableChooserAddBean.class, null), JComboBox.class, null).setSelectedItem("arr");
        find(editor, AbstractButton.class, "Add this mapping").doClick();
        editor.apply(false);
        DtComponent c = model.getRootComponent();
        // Slots 0, 1, 4 and 5 must equal those of FROM_ARR, so the editor and the hand-made
        // mapping store the same texts.
        assertEquals(List.of("arr", "MapFrom", "SELECT x FROM t1 WHERE id IN (1, 3)",
                "UPDATE t1 SET x=? WHERE (id=1);UPDATE t1 SET x=? WHERE (id=3);"), slots(c, 0, 0, 1, 4, 5));
        assertEquals("[1.5, 3.5]", ((ArrayVariable) run(model).get("arr")).getValueList().toString());
    }

    @Test
    void showDataFollowsANewColumnPickAndATableNameWithASpace() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS `t1 x y`");
            s.execute("CREATE TABLE `t1 x y`(id int primary key, y double)");
            s.execute("INSERT INTO `t1 x y` VALUES (1, 0.5)");
        }
        DtModelManager model = model();
        connection(model);
        DBCompEditor editor = new DBCompEditor();
        editor.initEditor(model.getRootComponent(), null);
        editor.open();
        editor.showTableObjects();
        JTree tree = find(editor, JTree.class, null);
        editor.showData();
        // The first showData runs before any pick; picking the name column of t1 then shows id
        // together with name.
        tree.setSelectionPath(path(tree, "t1", "name"));
        editor.showData();
        assertEquals(List.of("id", "name"), columns(editor.getDataTable()));
        // The table name holds spaces, so it must reach the database quoted; the test expects the
        // table's single row and y as its second column.
        tree.setSelectionPath(path(tree, "t1 x y"));
        editor.showData();
        assertEquals(List.of(1, "y"), List.of(editor.getDataTable().getRowCount(), columns(editor.getDataTable()).get(1)));
    }

    /**
     * Walks down from the root by child labels; a name with no matching child leaves the path at
     * that level.
     */
    static TreePath path(JTree tree, String... names) {
        TreePath p = new TreePath(tree.getModel().getRoot());
        for (String n : names) {
            TreeNode node = (TreeNode) p.getLastPathComponent();
            for (int i = 0; i < node.getChildCount(); i++) {
                if (node.getChildAt(i).toString().equals(n)) {
                    p = p.pathByAddingChild(node.getChildAt(i));
                }
            }
        }
        return p;
    }

    static List<String> columns(JTable t) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < t.getColumnCount(); i++) {
            names.add(t.getColumnName(i));
        }
        return names;
    }

    static List<String> slots(DtComponent c, int mapping, int... slots) throws Exception {
        // Reads mapping number n from the mappings property and returns the chosen slots as text.
        ArrayVariable m = (ArrayVariable) ((DtAggregateVariable) c.getProperty("mappings")).getMember("mapping" + mapping);
        List<String> s = new ArrayList<>();
        for (int i : slots) {
            s.add(m.getValueObj(i).getAsString());
        }
        return s;
    }

    @Test
    void mapFromFillsArrayAndScalarTakesTheRowItsParameterNames() throws Exception {
        DtModelManager model = model("arr Real[2] output", "k Integer input 2", "nm String output");
        // ^k^ in the SELECT names the input k, whose value 2 picks the row with id 2, so nm should
        // read b.
        connection(model, FROM_ARR, new String[] {"nm", "MapFrom", "t1", "nm:name",
            "SELECT name FROM t1 WHERE id=^k^", "", "1", "SCALAR", "12:", ""});
        Context ctx = run(model);
        assertEquals("[1.5, 3.5]", ((ArrayVariable) ctx.get("arr")).getValueList().toString());
        assertEquals("b", ((ScalarVariable) ctx.get("nm")).getValueObj().getAsString());
    }

    @Test
    void mapToUpdatesRowsAndDeleteAndInsertMappingsChangeRows() throws Exception {
        // The array is copied so that the shared FROM_ARR keeps MapFrom for the other tests.
        String[] to = FROM_ARR.clone();
        to[1] = "MapTo";
        DtModelManager model = model("arr Real[2] input 11,33", "v Real input 4.5");
        connection(model, to, new String[] {"$D", "MapTo", "t1", "", "", "DELETE FROM t1 WHERE (id=2)", "1", "", "", ""},
                new String[] {"$I", "MapTo", "t1", "", "", "INSERT INTO t1 (id, name, x) VALUES (4, 'd', ^v^) ", "1",
                    "", "", ""});
        run(model);
        assertEquals(List.of("1,a,11.0", "3,c,33.0", "4,d,4.5"), rows());
    }

    @Test
    void anInsertThatFailsFailsTheRun() throws Exception {
        DtModelManager model = model();
        // Row id 1 already exists in t1, so this insert breaks the primary key and the run must
        // end in RtException.
        connection(model, new String[] {"$I", "MapTo", "t1", "", "", "INSERT INTO t1 (id, name, x) VALUES (1, 'd', 4.5) ",
            "1", "", "", ""});
        org.junit.jupiter.api.Assertions.assertThrows(RtException.class, () -> run(model));
    }

    @Test
    void noDatabaseNameOnlyWarnsAndAWrongPasswordFailsTheRun() throws Exception {
        DtModelManager model = model("arr Real[2] output");
        DtComponent c = connection(model, FROM_ARR);
        ((DtScalarVariable) c.getProperty("DBName")).getValueObj().setValue(" ");
        Job job = new Job(Files.createTempDirectory("run").toFile());
        job.execute(c, Job.contextOf(c));
        assertEquals(List.of("WARN: Aborting Database execution - no database name specified"), job.getLog().getLines());
        ((DtScalarVariable) c.getProperty("DBName")).getValueObj().setValue(NAME);
        ((DtScalarVariable) c.getProperty("DBPwd")).getValueObj().setValue(Encrypt.encode("wrong"));
        assertEquals("Failure running DB component.",
                org.junit.jupiter.api.Assertions.assertThrows(RtException.class, () -> run(model)).getMessage());
    }
}
