/*
 * End-to-end tests of the data matching component. Each builds a model through Launcher with named
 * Real array parameters, adds target and simulation series the way the editors store them, and
 * ticks functions as parameters. It then runs the component as a Job and checks the output
 * scalars. Other tests drive the Swing editors by finding widgets in the component tree and firing
 * selections, clicks and mouse releases, or check that validation, renaming and deletion keep the
 * stored series references consistent. Most tests call the helpers model, series, tick and run in
 * that order.
 */
package com.elranex.component.datamatching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.datamatching.api.function.Function;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.functions.ComparisonFunction;
import com.elranex.component.datamatching.functions.TargetFunction;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.model.series.DataSeriesFromSource;
import com.elranex.component.datamatching.model.source.AbstractDataSource;
import com.elranex.component.datamatching.model.source.Array1dDataSource;
import com.elranex.component.datamatching.model.source.IntervalDataSource;
import com.elranex.component.datamatching.utils.DataSeriesFilterFactory;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.stubs.Launcher;

import com.elranex.component.datamatching.gui.editors.FileParserEditor;
import com.elranex.plugin.datex.fileExchanger.DtFileViewer;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtScalarVariable;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DataMatchingTest {

    /** A saved and reloaded model whose root is a Data Matching component with the array parameters given as name=values. */
    static DtModelManager model(String... arrays) throws Exception {
        // Each call writes to a new temporary file, so tests do not share a saved model.
        File f = Files.createTempFile("dm", ".xml").toFile();
        Launcher.run("new", f.getPath(), "DataMatching");
        for (String a : arrays) {
            String[] nv = a.split("=");
            // The size comes from the comma count: "xt=0,1,2,3" gives the name "xt", the type
            // Real[4] and the values "0,1,2,3", passed as an input parameter.
            Launcher.run("param", f.getPath(), "DataMatching", nv[0], "Real[" + nv[1].split(",").length + "]",
                    "input", nv[1]);
        }
        // Returns the model as loaded back from the file the commands wrote.
        return Launcher.load(f.getPath());
    }

    static DataSource array(DtComponent c, DataSourceAxis axis, String name) throws Exception {
        // The cast requires the named parameter to be an array; a scalar of that name fails with a
        // ClassCastException.
        return new Array1dDataSource(axis, (ArrayVariable) c.getParameter(name));
    }

    /** Adds a series as the series wizard and the editor store it. */
    static DataSeriesFromSource series(DMManager<DtComponent> mgr, DataMatchingModel model, boolean target,
            DataSource xs, DataSource ys) throws Exception {
        DtComponent c = mgr.getFoundation();
        // The returned name is the key for every later lookup, and targets and simulations keep
        // separate property and function lists.
        String name = target ? mgr.addTarget(model) : mgr.addSimulation(model);
        NameValueMgr props = target ? mgr.targProperties(name) : mgr.simulationProperties(name);
        ((AbstractDataSource) xs).store(c, props);
        ((AbstractDataSource) ys).store(c, props);
        DataSeriesFromSource s = new DataSeriesFromSource(name, name, xs, ys);
        // A default filter is stored with the two sources, so every series made here has one.
        DataSeriesFilterFactory.getNewDataSeriesFilter(s).store(c, props);
        if (target) {
            model.addTargetDataSeries(s);
            // Only target series set the hasTarget flag.
            mgr.generalProperties().putBoolean("hasTarget", true);
        } else {
            model.addSimulationDataSeries(s);
        }
        return s;
    }

    /** Ticks a function of the series, as the function list does: its parameter and its tag in the series' list. */
    static void tick(DMManager<DtComponent> mgr, Function<?> f, DataSeriesFromSource s, boolean target)
            throws Exception {
        // The function makes its own output parameter for the series; adding it to the component
        // and listing its tag under the series together mirror a ticked box.
        DtVariable p = f.createParameter(null, s);
        mgr.getFoundation().addParameter(p);
        (target ? mgr.targFunctions(s.getSeriesName()) : mgr.simulationFunctions(s.getSeriesName())).add(p.getTag());
    }

    static Context run(DtComponent c) throws Exception {
        // Each run gets its own new temporary directory.
        Job job = new Job(Files.createTempDirectory("run").toFile());
        job.execute(c, Job.contextOf(c));
        // The context of the last execution holds the computed parameters that value reads.
        return job.getLastContext(c);
    }

    static double value(Context ctx, String name) throws Exception {
        // Fails with a ClassCastException if the name is bound to an array rather than a scalar.
        return ((ScalarVariable) ctx.get(name)).getValueObj().getAsReal();
    }

    @Test
    void runMatchesSimulationToTarget() throws Exception {
        // Target Y 0,1,4,9 and simulation Y 0,2,4,8 share the X values 0 to 3, so the functions
        // compare point by point.
        DtModelManager mm = model("xt=0,1,2,3", "yt=0,1,4,9", "xs=0,1,2,3", "ys=0,2,4,8");
        DtComponent c = mm.getRootComponent();
        DataMatchingModel model = new DataMatchingModel(c);
        DMManager<DtComponent> mgr = DMManager.getComponentManager(c);
        DataSeriesFromSource t = series(mgr, model, true, array(c, DataSourceAxis.X, "xt"),
                array(c, DataSourceAxis.Y, "yt"));
        DataSeriesFromSource s = series(mgr, model, false, array(c, DataSourceAxis.X, "xs"),
                array(c, DataSourceAxis.Y, "ys"));
        // MAX_Y of the target is 9, the largest of 0,1,4,9.
        tick(mgr, TargetFunction.MAX_Y, t, true);
        for (ComparisonFunction f : new ComparisonFunction[] {ComparisonFunction.SUM_DIFF_ABS,
            ComparisonFunction.SUM_DIFF_SQU, ComparisonFunction.CORRELALTION}) {
            tick(mgr, f, s, false);
        }
        ((ScalarVariable) c.getPropertyByTag("TargetSimulationRelation")).getValueObj().setValue("Simulation1:Target1");

        // Runs after the relation property has named the pair to compare.
        Context ctx = run(c);
        assertEquals(9, value(ctx, "MaxYValue_Target1"));
        // The absolute differences 0,1,0,1 sum to 2.
        assertEquals(2, value(ctx, "Sum_YAbsDiff_Simulation1"));
        // The squared differences are also 0,1,0,1, so this sum is 2 as well.
        assertEquals(2, value(ctx, "Sum_YSqrDiff_Simulation1"));
        // Matches Pearson's r of the two Y arrays: deviations from the shared mean 3.5 give 41 /
        // sqrt(49 × 35) ≈ 0.990.
        assertEquals(0.990, value(ctx, "Correl_Simulation1"), 0.001);
    }

    /**
     * Depth-first search in child order that returns the first DtFileViewer found, or null.
     */
    static DtFileViewer viewer(Container c) {
        for (Component child : c.getComponents()) {
            DtFileViewer v = child instanceof DtFileViewer ? (DtFileViewer) child
                    : child instanceof Container ? viewer((Container) child) : null;
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Selects the text between two offsets and releases the mouse, as a swipe. */
    static void swipe(DtFileViewer v, int start, int end) {
        // A call to select sends no mouse event, so the release below imitates the end of a drag
        // for any listener on mouseReleased.
        v.select(start, end);
        v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void swipedFileColumnIsParsedAtRunAndFeedsACustomFunction() throws Exception {
        File table = Files.createTempFile("table", ".txt").toFile();
        // The header line is "t v", and the data lines are 0 1, 1 2 and 2 5.
        Files.writeString(table.toPath(), "t v\n0 1\n1 2\n2 5\n");
        DtComponent c = model("xt=0,1,2", "yt=0,1,4", "xs=0,1,2").getRootComponent();
        DtScalarVariable file = DtModelManager.createScalarVariable("table", "com.elranex.datatype.File", 1, 1, null, null);
        file.getValueObj().setValue(table.getPath());
        DtArrayVariable data = DtModelManager.createArrayVariableByTag("Simulation1_Y_Data_From_table",
                "com.elranex.datatype.Real", 1, 2, new int[] {1});
        FileParserEditor editor = FileParserEditor.getTableEditor(c, file, data, "");
        // The editor's viewer is found by walking its widget tree.
        DtFileViewer v = viewer(editor.getWidget());
        swipe(v, v.getText().indexOf("1\n"), v.getText().length() - 1);
        DataSource ds = editor.getDataSource(DataSourceAxis.Y);
        // The source gives the swiped column 1, 2, 5 as reals.
        assertEquals("[1.0, 2.0, 5.0]", java.util.Arrays.toString(ds.getData()));

        DataMatchingModel model = new DataMatchingModel(c);
        DMManager<DtComponent> mgr = DMManager.getComponentManager(c);
        series(mgr, model, true, array(c, DataSourceAxis.X, "xt"), array(c, DataSourceAxis.Y, "yt"));
        // The simulation's Y comes from the file source rather than from an array.
        series(mgr, model, false, array(c, DataSourceAxis.X, "xs"), ds);
        DtVariable f1 = DtModelManager.createScalarVariableByTag("f1_CustomFunction_Simulation1",
                "com.elranex.datatype.Real", 1, 2, null, null);
        // The custom function's expression indexes the data array at 2, the element holding the
        // third value.
        f1.setAppData("prop", "type", "Simulation1_Y_Data_From_table[2] + 1");
        c.addParameter(f1);
        mgr.simulationFunctions("Simulation1").add(f1.getTag());
        // Rewriting the file after design shows that the run reads the file again: 7 + 1 = 8,
        // while the design-time data would give 5 + 1 = 6.
        Files.writeString(table.toPath(), "t v\n0 1\n1 2\n2 7\n");
        assertEquals(8, value(run(c), "f1_CustomFunction_Simulation1"));
    }

    @Test
    void aTimeSeriesReadMarkedByALineNumberEnds() throws Exception {
        File table = Files.createTempFile("series", ".txt").toFile();
        Files.writeString(table.toPath(), "a 1\nb 2\nM 5\nc 7\n");
        DtComponent c = model("xt=0").getRootComponent();
        DtScalarVariable file = DtModelManager.createScalarVariable("series", "com.elranex.datatype.File", 1, 1, null, null);
        file.getValueObj().setValue(table.getPath());
        DtArrayVariable data = DtModelManager.createArrayVariableByTag("Target1_Y_Data_From_series",
                "com.elranex.datatype.Real", 1, 2, new int[] {1});
        DataSource ys = new com.elranex.component.datamatching.model.source.FileDataSource(DataSourceAxis.Y,
                "Tool.timeSeries(new Exchanger(C_, file_), new LineLocator(3), 0, 2, array_);", file, data,
                c.getMetaModel(), table.getParentFile());
        DMManager<DtComponent> mgr = DMManager.getComponentManager(c);
        // The preemptive timeout fails the test if the read never ends. LineLocator(3) gives index
        // 2 from 0 and -1 from 3, so Tool.timeSeries stops after one value.
        assertEquals(5, org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> {
            DataSeriesFromSource t = series(mgr, new DataMatchingModel(c), true, array(c, DataSourceAxis.X, "xt"), ys);
            tick(mgr, TargetFunction.MAX_Y, t, true);
            // With the single Y value 5, the target's max Y is 5.
            return value(run(c), "MaxYValue_Target1");
        }));
    }

    @Test
    void programsMadeForAFileParameterWithAHyphenInItsNameRun() throws Exception {
        File series = Files.createTempFile("series", ".txt").toFile();
        // The marker lines "M 1" and "M 2" are each followed by a value line, holding 5 and 7.
        Files.writeString(series.toPath(), "M 1\nv 5\nM 2\nv 7\n");
        DtComponent c = model().getRootComponent();
        // "run-log" holds a hyphen, which no Java identifier may contain, so a program naming it
        // cannot use the name as it stands.
        DtScalarVariable file = DtModelManager.createScalarVariable("run-log", "com.elranex.datatype.File", 1, 1, null, null);
        file.getValueObj().setValue(series.getPath());
        DtArrayVariable data = DtModelManager.createArrayVariableByTag("Target1_Y_Data_From_run-log",
                "com.elranex.datatype.Real", 1, 2, new int[] {1});
        FileParserEditor editor = FileParserEditor.getTimeSeriesEditor(c, file, data, "");
        DtFileViewer v = viewer(editor.getWidget());
        swipe(v, 0, 1);
        all(editor.getWidget(), javax.swing.JToggleButton.class).get(0).doClick();
        // Swipes the 5 on the line after the first marker; the asserted 5 and 7 are the values one
        // line below each marker.
        swipe(v, v.getText().indexOf('5'), v.getText().indexOf('5') + 1);
        assertEquals("[5.0, 7.0]", java.util.Arrays.toString(editor.getDataSource(DataSourceAxis.Y).getData()));

        // A component of the old layout whose target is a table in that file parameter, upgraded by validation
        Files.writeString(series.toPath(), "0 1\n1 3\n2 2\n");
        // A second model stands for the old layout: the file parameter, two Real bounds, and four
        // Integer properties that carry the per-file settings in their app data.
        DtModelManager mm = model();
        DtComponent old = mm.getRootComponent();
        old.addParameter(file.copy());
        for (String bound : new String[] {"TargetDataFrom", "TargetDataTo"}) {
            old.addParameter(DtModelManager.createScalarVariable(bound, "com.elranex.datatype.Real", 1, 1, null, null));
        }
        for (String name : new String[] {"targetInitedProp", "targetIntervalProp", "targetXAxisProp", "targetYAxisProp"}) {
            DtScalarVariable p = DtModelManager.createScalarVariable(name, "com.elranex.datatype.Integer", 2, 4, null, null);
            p.getValueObj().setValue(1);
            p.setAppData("datamatching", "fileParamName", "run-log");
            p.setAppData("datamatching", "plotFileName", series.getPath());
            p.setAppData("datamatching", "row/col_mode", "11");
            p.setAppData("datamatching", "haveHeader", "false");
            // Only the Y property uses column index 1; the others use 0.
            p.setAppData("datamatching", "row/col_index", name.startsWith("targetY") ? "1" : "0");
            p.setAppData("datamatching", "plotStartLine", "0");
            old.addProperty(p);
        }
        // Validation has to upgrade these properties into a working target before the run below.
        Launcher.validate(mm);
        // The file's second column is 1, 3, 2, which gives the asserted size 3 and the third value
        // 2.
        ArrayVariable y = (ArrayVariable) run(old).get("Target_Y_Data_From_run-log");
        assertEquals(3, y.getSize());
        assertEquals(2, y.getValueObj(2).getAsReal());
    }

    @Test
    void intervalSourceAndFilterRangeGiveTheSeriesTheyDescribe() throws Exception {
        DtComponent c = model("y=1,3,2,4").getRootComponent();
        DataMatchingModel model = new DataMatchingModel(c);
        DMManager<DtComponent> mgr = DMManager.getComponentManager(c);
        // IntervalDataSource(0, 0.5) starts X at 0 and steps by 0.5, one value per Y: 0, 0.5, 1.0,
        // 1.5.
        DataSeriesFromSource t = series(mgr, model, true, new IntervalDataSource(0, 0.5),
                array(c, DataSourceAxis.Y, "y"));
        assertEquals("[0.0, 0.5, 1.0, 1.5]", java.util.Arrays.toString(t.getDataX()));
        tick(mgr, TargetFunction.NUMBER_DATA, t, true);
        tick(mgr, TargetFunction.X_OF_MAX_Y, t, true);
        ((ScalarVariable) c.getParameterByTag("Target1_lowerBounds")).getValueObj().setValue(0.5);
        ((ScalarVariable) c.getParameterByTag("Target1_upperBounds")).getValueObj().setValue(1.2);

        // Bounds 0.5 to 1.2 keep the points at X 0.5 and 1.0, with Y 3 and 2: two points, and the
        // largest Y sits at X 0.5.
        Context ctx = run(c);
        assertEquals(2, value(ctx, "NumOfData_Target1"));
        assertEquals(0.5, value(ctx, "XOfMaxYValue_Target1"));
    }

    @Test
    void aFilterRangeThatHoldsNoPointGivesAnEmptySeries() throws Exception {
        DtComponent c = model("y=1,3,2,4").getRootComponent();
        DMManager<DtComponent> mgr = DMManager.getComponentManager(c);
        DataSeriesFromSource t = series(mgr, new DataMatchingModel(c), true, new IntervalDataSource(0, 0.5),
                array(c, DataSourceAxis.Y, "y"));
        tick(mgr, TargetFunction.NUMBER_DATA, t, true);
        ((ScalarVariable) c.getParameter("NumOfData_Target1")).getValueObj().setValue(-1);
        // NumOfData was preset to -1 above, so an asserted 0 can only come from the run.
        ScalarVariable lower = (ScalarVariable) c.getParameterByTag("Target1_lowerBounds");
        ScalarVariable upper = (ScalarVariable) c.getParameterByTag("Target1_upperBounds");
        // The X values run from 0 to 1.5, so the range 2 to 3 holds none.
        lower.getValueObj().setValue(2.0);
        upper.getValueObj().setValue(3.0);
        assertEquals(0, value(run(c), "NumOfData_Target1"));
        // The range 0.6 to 0.9 falls between the X values 0.5 and 1.0, so again no point lies
        // inside it.
        lower.getValueObj().setValue(0.6);
        upper.getValueObj().setValue(0.9);
        ((ScalarVariable) c.getParameterByTag("Target1_interval")).getValueObj().setValue(2);
        assertEquals(0, value(run(c), "NumOfData_Target1"));
    }

    /** A target and a simulation from arrays, with Sum_YAbsDiff ticked on the simulation. */
    static DMManager<DtComponent> matching(DtComponent c) throws Exception {
        DataMatchingModel model = new DataMatchingModel(c);
        DMManager<DtComponent> mgr = DMManager.getComponentManager(c);
        series(mgr, model, true, array(c, DataSourceAxis.X, "xt"), array(c, DataSourceAxis.Y, "yt"));
        DataSeriesFromSource s = series(mgr, model, false, array(c, DataSourceAxis.X, "xs"),
                array(c, DataSourceAxis.Y, "ys"));
        tick(mgr, ComparisonFunction.SUM_DIFF_ABS, s, false);
        ((ScalarVariable) c.getPropertyByTag("TargetSimulationRelation")).getValueObj().setValue("Simulation1:Target1");
        return mgr;
    }

    @Test
    void aTargetAddedAfterAMiddleOneWasRemovedTakesAFreeName() throws Exception {
        DtComponent c = model("x=0,1", "y=0,1").getRootComponent();
        DataMatchingModel model = new DataMatchingModel(c);
        DMManager<DtComponent> mgr = DMManager.getComponentManager(c);
        DataSeriesFromSource[] t = new DataSeriesFromSource[3];
        for (int i = 0; i < 3; i++) {
            t[i] = series(mgr, model, true, array(c, DataSourceAxis.X, "x"), array(c, DataSourceAxis.Y, "y"));
        }
        // Removing the middle target leaves a gap among the names.
        mgr.removeTarget("Target2");
        DataMatchingModel reopened = new DataMatchingModel(c);
        reopened.addTargetDataSeries(t[0]);
        reopened.addTargetDataSeries(t[2]);
        // The list is filled before addTarget is called, so it holds only the names left after the
        // removal.
        java.util.List<String> listed = new java.util.ArrayList<>();
        mgr.targetsList().forEach(listed::add);
        // The new name must differ from each remaining target name.
        assertFalse(listed.contains(mgr.addTarget(reopened)));
    }

    @Test
    void theManagerOfAnUpgradedComponentAddsAndRemovesATarget() throws Exception {
        DtComponent c = model().getRootComponent();
        DataMatchingModel model = new DataMatchingModel(c);
        // This manager is made new from the model, while the checks below fetch the component's
        // manager, so both have to see the same stored target list.
        DMManager<DtComponent> mgr = DMManager.getNewComponentManager(c, model);
        String name = mgr.addTarget(model);
        assertTrue(DMManager.getComponentManager(c).targetsList().contains(name));
        mgr.removeTarget(name);
        assertFalse(DMManager.getComponentManager(c).targetsList().contains(name));
    }

    @Test
    void validateWarnsOnceAboutAMissingFile() throws Exception {
        DtModelManager mm = model();
        DtScalarVariable f = DtModelManager.createScalarVariable("results", "com.elranex.datatype.File", 1, 1, null, null);
        // The path lies under a directory that does not exist, so the file cannot be found.
        f.getValueObj().setValue(new File("no-such-dir", "results.txt").getPath());
        mm.getRootComponent().addParameter(f);
        java.util.List<Object> results = Launcher.validate(mm);
        // Expects exactly one result, and it must name the parameter.
        assertEquals(1, results.size());
        assertTrue(results.get(0).toString().contains("results"), results.get(0).toString());
    }

    @Test
    void deletingASourceVariableDropsItsSeriesAndFunctions() throws Exception {
        DtComponent c = model("xt=0,1", "yt=0,1", "xs=0,1", "ys=0,2").getRootComponent();
        DMManager<DtComponent> mgr = matching(c);
        assertTrue(c.hasProperty("Simulation1_Values"));
        // Removing the simulation's X array drops Simulation1's values property and its list
        // entry, while the target built from other arrays stays.
        c.removeParameter("xs");
        assertFalse(c.hasProperty("Simulation1_Values"));
        assertFalse(DMManager.getComponentManager(c).simulationsList().contains("Simulation1"));
        assertTrue(mgr.targetsList().contains("Target1"));
    }

    @Test
    void renamingASourceVariableRewritesTheSeriesReference() throws Exception {
        DtComponent c = model("xt=0,1", "yt=0,1", "xs=0,1", "ys=0,2").getRootComponent();
        DMManager<DtComponent> mgr = matching(c);
        DtVariable xs = c.getParameter("xs");
        // The reference is the component ID, the variable name and the variable ID joined by dots;
        // renaming must rewrite only the name part.
        mgr.simulationProperties("Simulation1").putString("xArray", c.getID() + ".xs." + xs.getID());
        xs.setName("xs2");
        assertEquals(c.getID() + ".xs2." + xs.getID(),
                mgr.simulationProperties("Simulation1").getString("xArray", null));
    }

    @Test
    void renamedSourceArrayStillFeedsTheRunOfTheSavedModel() throws Exception {
        DtModelManager mm = model("xt=0,1", "yt=0,1", "xs=0,1", "ys=0,2");
        matching(mm.getRootComponent());
        // Renamed before saving, so the reloaded model must resolve the series by the new name.
        mm.getRootComponent().getParameter("xs").setName("xs2");
        String path = Files.createTempFile("dm", ".xml").toString();
        Launcher.save(mm, path);
        // |0 - 0| + |1 - 2| = 1.
        assertEquals(1, value(run(Launcher.load(path).getRootComponent()), "Sum_YAbsDiff_Simulation1"));
    }

    @Test
    void renamingTheArrayOfAnIntervalSeriesKeepsItsRun() throws Exception {
        DtComponent c = model("y=1,3,2").getRootComponent();
        DMManager<DtComponent> mgr = DMManager.getComponentManager(c);
        DataSeriesFromSource t = series(mgr, new DataMatchingModel(c), true, new IntervalDataSource(0, 0.5),
                array(c, DataSourceAxis.Y, "y"));
        tick(mgr, TargetFunction.X_OF_MAX_Y, t, true);
        c.getParameter("y").setName("y2");
        // With Y 1,3,2 on X 0, 0.5, 1.0, the largest Y, 3, sits at X 0.5, and the rename must
        // leave that source working.
        assertEquals(0.5, value(run(c), "XOfMaxYValue_Target1"));
    }

    @Test
    void aSimulationWithoutATargetStillGetsItsOwnFunctionsInTargetMode() throws Exception {
        // x2 and y2 build a second simulation that the relation property never pairs with a
        // target.
        DtComponent c = model("xt=0,1", "yt=0,1", "xs=0,1", "ys=0,2", "x2=0,1,2", "y2=3,1,2").getRootComponent();
        DMManager<DtComponent> mgr = matching(c);
        // TARGET interpolation is chosen, yet Simulation2 has no target to interpolate to.
        mgr.generalProperties().putString("interpolationType", "TARGET");
        DataSeriesFromSource s2 = series(mgr, new DataMatchingModel(c), false, array(c, DataSourceAxis.X, "x2"),
                array(c, DataSourceAxis.Y, "y2"));
        tick(mgr, com.elranex.component.datamatching.functions.SimulationFunction.NUMBER_DATA, s2, false);
        ((ScalarVariable) c.getParameter("Cal_NumOfData_Simulation2")).getValueObj().setValue(-1);
        // The preset -1 must be replaced by the 3 points of x2 and y2.
        assertEquals(3, value(run(c), "Cal_NumOfData_Simulation2"));
    }

    /** The row of a parameter in the editor's function tables, as {table, row}. */
    static Object[] row(Container c, String name) {
        // Depth-first over the tree, where the first JTable cell equal to the name wins; a child
        // that is a table is not searched further.
        for (Component child : c.getComponents()) {
            if (child instanceof javax.swing.JTable) {
                javax.swing.JTable t = (javax.swing.JTable) child;
                for (int r = 0; r < t.getRowCount(); r++) {
                    for (int col = 0; col < t.getColumnCount(); col++) {
                        if (name.equals(t.getValueAt(r, col))) {
                            // The row is boxed as an Integer, which callers unbox with a cast.
                            return new Object[] {t, r};
                        }
                    }
                }
            } else if (child instanceof Container) {
                Object[] found = row((Container) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static DMEditor open(DtComponent c) throws Exception {
        DMEditor editor = new DMEditor();
        editor.initEditor(c, null);
        editor.open();
        return editor;
    }

    @Test
    void tickingAFunctionInTheEditorAddsItsOutputAndReopenKeepsIt() throws Exception {
        DtComponent c = model("xt=0,1", "yt=0,1", "xs=0,1", "ys=0,2").getRootComponent();
        matching(c);
        DMEditor editor = open(c);
        Object[] r = row(editor, "MaxYValue_Target1");
        ((javax.swing.JTable) r[0]).setValueAt(Boolean.TRUE, (Integer) r[1], 0);
        editor.apply();
        assertTrue(c.hasParameter("MaxYValue_Target1"));
        assertTrue(DMManager.getComponentManager(c).targFunctions("Target1").contains("MaxYValue_Target1"));
        // A new editor on the same component must show the row ticked again.
        r = row(open(c), "MaxYValue_Target1");
        assertEquals(Boolean.TRUE, ((javax.swing.JTable) r[0]).getValueAt((Integer) r[1], 0));
    }

    /** The components of a type in a container, in layout order. */
    static <T> java.util.List<T> all(Container c, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            // A matching component is still searched into, so nested components of the same type
            // are listed after their parent.
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    @Test
    void choosingTargetInInterpolateToIsKeptOnApply() throws Exception {
        DtComponent c = model("xt=0,10", "yt=0,100", "xs=5,15", "ys=40,160").getRootComponent();
        matching(c);
        DMEditor editor = open(c);
        // Index 1 of the first combo box is the choice that apply stores as TARGET.
        all(editor, com.elranex.common.gui.EComboBox.class).get(0).setSelectedIndex(1);
        editor.apply();
        assertEquals("TARGET", DMManager.getComponentManager(c).generalProperties().getString("interpolationType", null));
    }

    @Test
    void tickingUseInterpolatedDataShowsTheSimulationAtTheTargetPoints() throws Exception {
        DtComponent c = model("xt=0,10", "yt=0,100", "xs=5,15", "ys=40,160").getRootComponent();
        matching(c);
        DMEditor editor = open(c);
        all(editor, com.elranex.common.gui.EComboBox.class).get(0).setSelectedIndex(1);
        // The simulation's table is the one with the cell "15.0", its last X value.
        javax.swing.JTable table = (javax.swing.JTable) row(editor, "15.0")[0];
        for (javax.swing.JCheckBox box : all(editor, javax.swing.JCheckBox.class)) {
            if (box.getText().equals("Use interpolated data")) {
                box.doClick();
            }
        }
        // Interpolating the simulation between (5, 40) and (15, 160) at the target's X of 10 gives
        // 40 + 5 × 12 = 100.
        assertEquals("10.0", table.getValueAt(1, 0));
        assertEquals("100.0", table.getValueAt(1, 1));
    }

    @Test
    void aFilterWidgetWithoutASeriesFollowsFilterChangesAndSetsTheInterpolation() throws Exception {
        DtComponent c = model("xt=0,10", "yt=0,100").getRootComponent();
        DataMatchingModel model = new DataMatchingModel(c);
        DMManager<DtComponent> mgr = DMManager.getComponentManager(c);
        DataSeriesFromSource t = series(mgr, model, true, array(c, DataSourceAxis.X, "xt"),
                array(c, DataSourceAxis.Y, "yt"));
        com.elranex.component.datamatching.gui.widgets.FilterWidget widget =
                new com.elranex.component.datamatching.gui.widgets.FilterWidget(mgr, model);
        // Registered before the filter is added, so the widget is told of that change.
        model.addDataModelListener(widget::modelChange);
        model.addDataFilter(t, new com.elranex.component.datamatching.model.DataModelSeriesFilterImpl(0, 5, 1));
        // Selecting index 1 of the widget's first combo box must set the model's interpolation
        // type to TARGET.
        all(widget.getWidget(), com.elranex.common.gui.EComboBox.class).get(0).setSelectedIndex(1);
        assertEquals(com.elranex.component.datamatching.api.series.DataSeriesType.TARGET, model.getInterpolationType());
    }

    @Test
    void editorOpensWhenTheStoredCustomFunctionsAreNoArchive() throws Exception {
        DtComponent c = model("xt=0,1", "yt=0,1", "xs=0,1", "ys=0,2").getRootComponent();
        matching(c);
        ((ScalarVariable) c.getPropertyByTag("ScalarParameters")).getValueObj().setValue("00");
        // The preemptive 20-second limit fails the test if opening the editor on the stored value
        // set above hangs instead of returning.
        org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> open(c));
    }

    @Test
    void functionMainsPrintTheirNames() throws Exception {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        // Standard output is swapped for a buffer so the printed lines can be counted, and the
        // finally block restores it even if a main throws.
        System.setOut(new java.io.PrintStream(buf));
        try {
            com.elranex.component.datamatching.functions.SimulationFunction.main(new String[0]);
            ComparisonFunction.main(new String[0]);
            TargetFunction.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // 53 lines in all; String.split drops trailing empty strings, so a final newline does not
        // add one.
        assertEquals(20 + 22 + 11, buf.toString().split("\n").length);
    }
}
