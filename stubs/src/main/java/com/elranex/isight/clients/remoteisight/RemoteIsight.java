// Stand-in for the host's iSIGHT client: starts the iSIGHT program (LoadSource) on a description file and exchanges each run's values with it through files.
package com.elranex.isight.clients.remoteisight;

import com.elranex.isight.common.LoadSource;
import com.elranex.isight.common.Log;
import com.elranex.isight.interfaces.NoLicenseRuntimeException;
import com.elranex.isight.interfaces.ProcessStartRuntimeException;
import com.elranex.isight.manager.DynamicDataModelManager;
import com.elranex.isight.publisher.IsightModel;
import com.elranex.sdk.runtime.RuntimeEnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RemoteIsight {
    private final String descriptionFile;
    private final String runMode;
    private final DynamicDataModelManager dataModelMgr;
    private Process process;
    private BufferedReader stdOut;
    private Writer stdIn;
    private boolean connected;

    public RemoteIsight(String descriptionFile, String runMode, DynamicDataModelManager dataModelMgr) {
        this.descriptionFile = descriptionFile;
        this.runMode = runMode;
        this.dataModelMgr = dataModelMgr;
    }

    /** The run this client works for (null: none); its run directory is where the program starts and exchanges files. */
    public RuntimeEnv getRunEnv() {
        return null;
    }

    /** A message of the program; a component's client logs it. */
    public void log(String s) {
        Log.log(5, s);
    }

    /**
     * Starts "program args [-runmode mode] description" and waits for its first line: "ready" connects, a line
     * starting "no license" is a missing licence; a program that ends first did not start.
     */
    public void connect() {
        IsightModel model = (IsightModel) dataModelMgr.getRepositoryDataModel().getModel();
        List<String> cmd = new ArrayList<>();
        cmd.add(LoadSource.getSource());
        for (Object arg : dataModelMgr.getRepositoryDataModel().getIsightArgs()) {
            cmd.add(arg.toString());
        }
        if (runMode != null && !runMode.isEmpty()) {
            cmd.add("-runmode");
            cmd.add(runMode);
        }
        cmd.add(descriptionFile);
        String first;
        try {
            process = new ProcessBuilder(cmd).directory(dir()).start();
            Process p = process;
            Thread errors = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        model.appendStdErr(line + "\n");
                    }
                } catch (IOException e) {
                    // the program ended
                }
            });
            errors.setDaemon(true);
            errors.start();
            stdOut = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            stdIn = new java.io.OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
            Log.log(8, "DEBUG: started " + String.join(" ", cmd));
            first = stdOut.readLine();
            if (first == null) {
                p.waitFor(10, TimeUnit.SECONDS);
                errors.join(1000);
            }
        } catch (IOException | InterruptedException e) {
            model.appendStdErr(e.getMessage() + "\n");
            throw new ProcessStartRuntimeException("Cannot start " + cmd.get(0), e);
        }
        if (first == null) {
            throw new ProcessStartRuntimeException("iSIGHT ended before it was ready"
                    + (process.isAlive() ? "" : " (exit code " + process.exitValue() + ")"), null);
        }
        model.appendStdOut(first + "\n");
        if (first.toLowerCase().startsWith("no license")) {
            process.destroy();
            throw new NoLicenseRuntimeException(first);
        }
        connected = first.equals("ready");
    }

    public boolean connectionIsEstablished() {
        return connected && process.isAlive();
    }

    /**
     * Writes the inputs (name=value lines) to isight-inputs.txt in the run directory, asks the program to run
     * and, on success, reads every parameter's value from isight-results.txt into results. The program's other
     * lines are logged. Returns the program's code (0 success, 3 unusable result, 4 infeasible), 2 when it was not
     * running, 3 when it ended during the run. The call always waits for the result.
     */
    public int run(HashMap inputs, HashMap results, boolean wait) {
        if (!connectionIsEstablished()) {
            return 2;
        }
        IsightModel model = (IsightModel) dataModelMgr.getRepositoryDataModel().getModel();
        try {
            File dir = dir() != null ? dir() : new File(System.getProperty("java.io.tmpdir"));
            File in = new File(dir, "isight-inputs.txt");
            File out = new File(dir, "isight-results.txt");
            StringBuilder s = new StringBuilder();
            for (Object o : inputs.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                s.append(e.getKey()).append('=').append(String.valueOf(e.getValue()).replace('\n', ' ')).append('\n');
            }
            Files.write(in.toPath(), s.toString().getBytes(StandardCharsets.UTF_8));
            Files.deleteIfExists(out.toPath());
            stdIn.write("run\t" + in.getAbsolutePath() + "\t" + out.getAbsolutePath() + "\n");
            stdIn.flush();
            String line;
            while ((line = stdOut.readLine()) != null && !line.startsWith("done ")) {
                model.appendStdOut(line + "\n");
                log(line);
            }
            if (line == null) {
                connected = false;
                return 3;
            }
            int code = Integer.parseInt(line.substring(5).trim());
            if (code == 0) {
                for (String r : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)) {
                    int eq = r.indexOf('=');
                    if (eq > 0) {
                        results.put(r.substring(0, eq), r.substring(eq + 1));
                    }
                }
            }
            return code;
        } catch (IOException e) {
            model.appendStdErr(e.getMessage() + "\n");
            return 3;
        }
    }

    /** Asks the program to quit (and ends it when it does not). */
    public void shutdown() {
        if (process == null) {
            Log.log(8, "remote.shutdown process not started");
            return;
        }
        connected = false;
        try {
            stdIn.write("quit\n");
            stdIn.flush();
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy();
            }
        } catch (IOException | InterruptedException e) {
            process.destroy();
        }
    }

    /** Ends the program at once; a run in progress returns 3. */
    public void stopExecution() {
        if (process != null) {
            process.destroy();
        }
    }

    private File dir() {
        RuntimeEnv env = getRunEnv();
        return env == null ? null : env.getLocalDir();
    }
}
