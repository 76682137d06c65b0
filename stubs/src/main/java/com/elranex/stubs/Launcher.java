// Part of the host stand-in: the short launcher that does what the host's desktop and job engine do (see stubs/README.md).
package com.elranex.stubs;

import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.component.ComponentHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.preferences.AbstractPreferencePanel;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.PostProcessor;
import com.elranex.sdk.runtime.RunResultData;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Launcher {
    private static final String USAGE = "usage: host new <model> <type> | add <model> <parent> <type> <name>\n"
            + "  | param <model> <component> <name> <type> <mode> [value] | edit <model> <component>\n"
            + "  | prefs <type> | validate <model> | run <model> [component.param=value ...]\n"
            + "  | submodel <model> <type> <name> | rename <model> <element> <new name> | summary <model>";

    public static void main(String[] args) throws Exception {
        // the host's install folder, which is the host folder here (see FiperConfig.getInstallPath)
        if (System.getProperty("fiper.system.installpath") == null) {
            System.setProperty("fiper.system.installpath", HostHome.dir().getPath());
        }
        try {
            System.exit(run(args));
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    /** Runs one command; the exit code. */
    public static int run(String... a) throws Exception {
        String cmd = a.length > 0 ? a[0] : "";
        if (cmd.equals("new") && a.length == 3) {
            MetaModel mm = MetaModelManager.instance().findByShortName(a[2]);
            String name = mm.getName().substring(mm.getName().lastIndexOf('.') + 1);
            save(DtModelManager.createModel(DtModelManager.createComponent(mm.getName(), name)), a[1]);
        } else if (cmd.equals("add") && a.length == 5) {
            DtModelManager model = load(a[1]);
            DtComponent child = DtModelManager.createComponent(
                    MetaModelManager.instance().findByShortName(a[3]).getName(), a[4]);
            find(model, a[2]).addComponent(child, true);
            save(model, a[1]);
        } else if (cmd.equals("submodel") && a.length == 4) {
            DtModelManager model = load(a[1]);
            model.addSubmodel(DtModelManager.createComponent(
                    MetaModelManager.instance().findByShortName(a[2]).getName(), a[3]), true);
            save(model, a[1]);
        } else if (cmd.equals("param") && (a.length == 6 || a.length == 7)) {
            DtModelManager model = load(a[1]);
            DtVariable v = newParameter(a[3], a[4], a[5]);
            if (a.length == 7) {
                setValue(v, a[6]);
            }
            find(model, a[2]).addParameter(v);
            save(model, a[1]);
        } else if (cmd.equals("edit") && a.length == 3) {
            DtModelManager model = load(a[1]);
            if (edit(find(model, a[2]))) {
                save(model, a[1]);
            }
        } else if (cmd.equals("prefs") && a.length == 2) {
            MetaModel mm = MetaModelManager.instance().findByShortName(a[1]);
            AbstractPreferencePanel panel = (AbstractPreferencePanel) mm.newRoleInstance(MetaModel.PREFERENCE_PANEL);
            show("Preferences: " + mm.getDisplayName(), panel, () -> { }, panel::apply, () -> { });
        } else if (cmd.equals("rename") && a.length == 4) {
            DtModelManager model = load(a[1]);
            int dot = a[2].lastIndexOf('.');
            DtComponent c = null;
            try {
                c = find(model, a[2]);
            } catch (IllegalArgumentException e) {
                if (dot < 0) {
                    throw e;
                }
            }
            if (c != null) {
                c.setName(a[3]);
            } else { // not a component: a parameter of one
                find(model, a[2].substring(0, dot)).getParameter(a[2].substring(dot + 1)).setName(a[3]);
            }
            save(model, a[1]);
        } else if (cmd.equals("summary") && a.length == 2) {
            summary(load(a[1]));
        } else if (cmd.equals("validate") && a.length == 2) {
            for (Object r : validate(load(a[1]))) {
                System.out.println(r);
            }
        } else if (cmd.equals("run") && a.length >= 2) {
            return runModel(load(a[1]), Arrays.copyOfRange(a, 2, a.length));
        } else {
            System.err.println(USAGE);
            return 2;
        }
        return 0;
    }

    public static DtModelManager load(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return DtModelManager.createModel(in);
        }
    }

    public static void save(DtModelManager model, String path) throws Exception {
        try (OutputStream out = new FileOutputStream(path)) {
            model.saveModel(out);
        }
    }

    /** The component at a dotted path that starts with the root's name (or a submodel's). */
    public static DtComponent find(DtModelManager model, String path) {
        List<DtComponent> all = model.getAllComponents();
        all.addAll(model.getAllSubmodelComponents());
        for (DtComponent c : all) {
            if (Job.pathOf(c).equals(path)) {
                return c;
            }
        }
        throw new IllegalArgumentException("No component " + path);
    }

    /** A parameter as the host's parameter dialog makes it: type Real, Real[3], ...; mode input, output, in-out, local. */
    public static DtVariable newParameter(String name, String type, String mode) throws VariableException {
        int m = Arrays.asList("input", "output", "in-out", "local").indexOf(mode) + 1;
        if (m == 0) {
            throw new IllegalArgumentException("Unknown mode " + mode);
        }
        int bracket = type.indexOf('[');
        String datatype = "com.elranex.datatype." + (bracket < 0 ? type : type.substring(0, bracket));
        if (bracket < 0) {
            return DtModelManager.createScalarVariable(name, datatype, 1, m, null, null);
        }
        String[] d = type.substring(bracket + 1, type.length() - 1).split(",");
        int[] dims = new int[d.length];
        for (int i = 0; i < d.length; i++) {
            dims[i] = Integer.parseInt(d[i].trim());
        }
        return DtModelManager.createArrayVariable(name, datatype, 1, m, dims);
    }

    /** Sets a scalar, or an array from comma-separated elements. */
    public static void setValue(Variable v, String value) throws VariableException {
        if (v instanceof DtArrayVariable) {
            String[] parts = value.split(",");
            for (int i = 0; i < parts.length; i++) {
                ((DtArrayVariable) v).getValueObj(i).setValue(parts[i].trim());
            }
        } else {
            ((DtScalarVariable) v).getValueObj().setValue(value);
        }
    }

    /** Every handler's validate, in model order. */
    public static List<Object> validate(DtModelManager model) throws Exception {
        List<Object> results = new ArrayList<>();
        for (DtComponent c : model.getAllComponents()) {
            ComponentHandler h = c.getHandler();
            h.validate(results);
        }
        return results;
    }

    /** For each component, what its handler gives for the desktop's summary, of the members its class has. */
    public static void summary(DtModelManager model) throws Exception {
        String[] labels = {"Configuration summary", "Used parameters", "Estimated runs"};
        String[] members = {"getConfigSummary", "getUsedParameters", "getEstimatedSubflowRuns"};
        for (DtComponent c : model.getAllComponents()) {
            System.out.println(Job.pathOf(c) + ":");
            ComponentHandler h = c.getHandler();
            for (int i = 0; i < members.length; i++) {
                java.lang.reflect.Method m = h.getClass().getMethod(members[i]);
                try {
                    if (m.getDeclaringClass() != com.elranex.sdk.component.DefaultComponentHandler.class) {
                        System.out.println("  " + labels[i] + ": " + m.invoke(h));
                    }
                } catch (java.lang.reflect.InvocationTargetException e) {
                    System.out.println("  " + labels[i] + ": failed: " + e.getCause().getMessage());
                }
            }
        }
    }

    /** Sets the values, runs the root, prints the job log, every component's parameters and the post-processors' summaries. */
    public static int runModel(DtModelManager model, String... assignments) throws Exception {
        for (String s : assignments) {
            int eq = s.indexOf('=');
            int dot = s.lastIndexOf('.', eq);
            setValue(find(model, s.substring(0, dot)).getParameter(s.substring(dot + 1, eq)), s.substring(eq + 1));
        }
        File dir = new File(HostHome.dir(), "runs/run-" + System.currentTimeMillis());
        Job job = new Job(dir);
        DtComponent root = model.getRootComponent();
        int rc = 0;
        try {
            job.execute(root, Job.contextOf(root));
        } catch (Exception e) {
            job.getLog().logError(e.getMessage());
            rc = 1;
        } finally {
            job.end();
        }
        System.out.println("Run directory: " + dir);
        System.out.println("Job log:");
        for (String line : job.getLog().getLines()) {
            System.out.println("  " + line);
        }
        System.out.println(rc == 0 ? "Run succeeded." : "Run failed.");
        for (DtComponent c : model.getAllComponents()) {
            Context ctx = job.getLastContext(c);
            for (Variable v : ctx != null ? ctx.getList() : new ArrayList<Variable>(c.getParameterList())) {
                System.out.println(Job.pathOf(c) + "." + v.getName() + " = " + format(v));
            }
        }
        for (DtComponent c : model.getAllComponents()) {
            // the summary the host shows for the run, from the type's post-processor
            MetaModel mm = c.getMetaModel();
            Object pp = mm.getRoleClassName(MetaModel.POST_PROCESSOR) != null
                    ? mm.newRoleInstance(MetaModel.POST_PROCESSOR) : null;
            List<Context> runs = job.getContexts(c);
            if (pp instanceof PostProcessor && !runs.isEmpty()) {
                System.out.println("Summary of " + Job.pathOf(c) + ":");
                System.out.println(((PostProcessor) pp).getSummary(new RunResultData(c, runs)));
            }
        }
        return rc;
    }

    private static String format(Variable v) throws VariableException {
        if (v instanceof DtScalarVariable && isBinaryFile(((DtScalarVariable) v).getValueObj())) {
            // a document or image: where its file is, not its bytes
            com.elranex.sdk.vars.FileValueType f = (com.elranex.sdk.vars.FileValueType) ((DtScalarVariable) v).getValueObj();
            File local;
            try {
                local = f.getLocalFile();
            } catch (VariableException e) {
                local = null; // held in the model, not staged
            }
            return "file " + (local != null && local.isFile() ? local.getPath() : f.getHandler().getConfigDisplayString());
        } else if (v instanceof DtScalarVariable) {
            return ((DtScalarVariable) v).getValueObj().getAsString();
        } else if (v instanceof DtArrayVariable) {
            List<String> s = new ArrayList<>();
            for (com.elranex.sdk.vars.Value x : ((DtArrayVariable) v).getValueList()) {
                s.add(x.getAsString());
            }
            return "[" + String.join(", ", s) + "]";
        } else if (v instanceof com.elranex.sdk.vars.AggregateVariable) {
            // members listed; a File member by where its file is
            List<String> s = new ArrayList<>();
            for (Variable m : ((com.elranex.sdk.vars.AggregateVariable) v).getMemberList()) {
                Object x = m instanceof DtScalarVariable ? ((DtScalarVariable) m).getValueObj() : null;
                s.add(m.getName() + " = " + (x instanceof com.elranex.sdk.vars.FileValueType
                        ? "file " + ((com.elranex.sdk.vars.FileValueType) x).getHandler().getConfigDisplayString()
                        : format(m)));
            }
            return "{" + String.join(", ", s) + "}";
        }
        return "(aggregate)";
    }

    /** True for a File value whose data is not text. */
    private static boolean isBinaryFile(com.elranex.sdk.vars.Value x) {
        if (!(x instanceof com.elranex.sdk.vars.FileValueType)) {
            return false;
        }
        try (InputStream in = ((com.elranex.sdk.vars.FileValueType) x).getHandler().getInputStream()) {
            return !com.elranex.sdk.vars.DataHandler.isText(in.readAllBytes());
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** The component's editor in a window; true when OK applied it. */
    public static boolean edit(DtComponent c) throws Exception {
        com.elranex.desktop.sdk.DesktopEditor editor =
                (com.elranex.desktop.sdk.DesktopEditor) c.getMetaModel().newRoleInstance(MetaModel.EDITOR);
        editor.initEditor(c, null);
        boolean[] ok = {false};
        show("Edit " + Job.pathOf(c), (JComponent) editor, editor::open, () -> {
            editor.apply(false);
            if (!editor.closeRequest().canClose()) {
                return false;
            }
            editor.close();
            return ok[0] = true;
        }, editor::cancel);
        return ok[0];
    }

    /** An action of a window's button: true closes the window. */
    public interface Action {
        boolean perform() throws Exception;
    }

    /** Something a window's Cancel does. */
    public interface Cancel {
        void perform() throws Exception;
    }

    /**
     * Shows the panel with OK and Cancel in a window and waits until it closes; open runs once the panel is
     * in the window, before it shows (as the host opens an editor).
     */
    private static void show(String title, JComponent panel, Cancel open, Action ok, Cancel cancel)
            throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        Exception[] failed = {null};
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame(title);
            JPanel buttons = new JPanel();
            JButton okButton = new JButton("OK");
            JButton cancelButton = new JButton("Cancel");
            okButton.addActionListener(e -> {
                try {
                    if (ok.perform()) {
                        f.dispose();
                        closed.countDown();
                    }
                } catch (Exception ex) {
                    com.elranex.sdk.gui.ExceptionHandler.showError(f, ex, "OK failed");
                }
            });
            cancelButton.addActionListener(e -> {
                try {
                    cancel.perform();
                } catch (Exception ex) {
                    com.elranex.sdk.log.SysLog.log(3, ex, "Cancel failed");
                }
                f.dispose();
                closed.countDown();
            });
            buttons.add(okButton);
            buttons.add(cancelButton);
            f.getContentPane().add(panel, BorderLayout.CENTER);
            f.getContentPane().add(buttons, BorderLayout.SOUTH);
            f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            f.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosed(java.awt.event.WindowEvent e) {
                    closed.countDown();
                }
            });
            try {
                open.perform();
            } catch (Exception ex) {
                failed[0] = ex;
                f.dispose();
                return;
            }
            f.pack();
            f.setSize(Math.max(f.getWidth(), 500), Math.max(f.getHeight(), 350));
            f.setVisible(true);
        });
        if (failed[0] != null) {
            throw failed[0];
        }
        closed.await();
    }
}
