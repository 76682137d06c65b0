// Stand-in for the host's OS-command plug-in: runs its command line in the run directory, logs the program's output and collects the output files.
package com.elranex.plugin;

import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.component.PluginHandler;
import com.elranex.sdk.component.PluginRuntime;
import com.elranex.sdk.model.DtPlugin;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableCollection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class OSCommand implements PluginRuntime {
    private RuntimeEnv env;
    private DtPlugin settings;

    public void initialize(RuntimeEnv env, DtPlugin settings) {
        this.env = env;
        this.settings = settings;
    }

    /**
     * Runs the "command" setting through the system shell in the run directory and waits for it; its standard
     * output and error go to name.stdout and name.stderr there (and to the job log where LogStdOutput/LogStdError
     * are set). A non-zero exit code fails, so does error output where FailWhenStdError is set. Then each output
     * File variable takes its file from the run directory.
     */
    public void execute(String name, VariableCollection vars, Object options) throws RtException {
        String command = setting("command").getAsString();
        File dir = env.getLocalDir();
        File out = new File(dir, name + ".stdout");
        File err = new File(dir, name + ".stderr");
        boolean windows = System.getProperty("os.name").startsWith("Windows");
        ProcessBuilder pb = new ProcessBuilder(windows ? new String[] {"cmd", "/c", command}
                : new String[] {"/bin/sh", "-c", command}).directory(dir).redirectOutput(out).redirectError(err);
        int rc;
        String stdout;
        String stderr;
        try {
            rc = pb.start().waitFor();
            stdout = Files.readString(out.toPath()).trim();
            stderr = Files.readString(err.toPath()).trim();
        } catch (IOException | InterruptedException e) {
            throw new RtException(e, name + ": cannot run " + command + ": " + e.getMessage());
        }
        if (setting("LogStdOutput").getAsBoolean() && !stdout.isEmpty()) {
            env.getJobLog().logInfo(name + " output: " + stdout);
        }
        if (setting("LogStdError").getAsBoolean() && !stderr.isEmpty()) {
            env.getJobLog().logWarn(name + " error output: " + stderr);
        }
        if (rc != 0) {
            throw new RtException(name + ": " + command + " ended with exit code " + rc);
        }
        if (!stderr.isEmpty() && setting("FailWhenStdError").getAsBoolean()) {
            throw new RtException(name + ": " + command + " wrote to its error output");
        }
        for (Variable v : vars.getList()) {
            Value x = v instanceof ScalarVariable ? ((ScalarVariable) v).getValueObj() : null;
            if ((v.getMode() == 2 || v.getMode() == 3) && x instanceof FileValueType
                    && ((FileValueType) x).getLocalFileName() != null) {
                File local = new File(dir, ((FileValueType) x).getLocalFileName());
                if (local.isFile() && !((FileValueType) x).getHandler().isInline()) {
                    ((FileValueType) x).setLocalDir(dir);
                    ((FileValueType) x).getHandler().setResource(local.getPath());
                }
            }
        }
    }

    private Value setting(String tag) {
        return settings.getScalarByTag(tag).getValueObj();
    }

    /** The plug-in's design-time handler: nothing to check beyond what its component checks. */
    public static class Handler extends DefaultComponentHandler implements PluginHandler {
    }
}
