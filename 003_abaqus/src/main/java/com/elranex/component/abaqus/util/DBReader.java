package com.elranex.component.abaqus.util;

import com.elranex.sdk.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The result-database side of the component, done through the Abaqus program:
 * <ul>
 * <li>the release probe: "&lt;abaqus&gt; information=release" prints "Abaqus &lt;release&gt;";</li>
 * <li>extraction: "&lt;abaqus&gt; exec.exe -odb &lt;db&gt; -config config.txt [-fields] [-allframes]" runs
 * the extraction program exec.exe beside the database, which writes params.txt (and paramsdone.txt
 * when it is done) in the database's folder;</li>
 * <li>user scripts: "&lt;abaqus&gt; cae noGUI=userscript_odb.py" (or "&lt;abaqus&gt; python
 * userscript_odb.py") in the script's folder, which writes userparams.txt there.</li>
 * </ul>
 * A params file holds one parameter a line: its name, then its value at each frame, separated by
 * blanks ("NODE_2_U2 0.0 0.05").
 */
public class DBReader {
    /** The extraction program that a job runs beside its result database. */
    public static final String EXTRACTOR = "exec.exe";
    private static final Pattern RELEASE = Pattern.compile("(?i)^\\s*Abaqus\\s+(\\S+)");

    /**
     * Runs the release probe in the run folder and gives the machine type of that release on
     * this platform, or UnSpecified when the release is not one the component supports.
     *
     * @param gui errors go to the caller only (no log) when true
     * @param verbose logs each line that the probe prints
     */
    public static MachineType determineAbaqusInformation(String runDir, String exe, boolean gui, boolean verbose,
            Log log) {
        StringBuffer out = new StringBuffer();
        int status;
        try {
            status = run(new String[] {unquote(exe), "information=release"}, new File(runDir), out);
        } catch (IOException e) {
            status = -1;
            out.append(e.getMessage());
        }
        String release = null;
        for (String line : out.toString().split("\n")) {
            if (verbose && log != null) {
                log.log(0, line);
            }
            Matcher m = RELEASE.matcher(line);
            if (release == null && m.find()) {
                release = m.group(1);
            }
        }
        if (status != 0 || release == null) {
            if (!gui && log != null) {
                log.logWarn("Release probe \"" + exe + " information=release\" gave no release (exit code " + status
                        + "): " + out.toString().trim());
            }
            return MachineType.UnSpecified;
        }
        boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
        for (MachineType type : MachineType.values()) {
            if (release.equals(type.getVersion()) && type.getOsType() == (windows ? 0 : 1)) {
                return type;
            }
        }
        return MachineType.UnSpecified;
    }

    /** Stages the extraction program for a queued job, which extracts its results in the run folder. */
    public static void setupOutputFilesForAbaqusQueue(String runDir) throws IOException {
        stageExtractor(new File(runDir));
    }

    /**
     * Stages the extraction program that a script or grid job runs after the analysis
     * ("&lt;abaqus&gt; exec.exe -odb &lt;job&gt;.odb -config config.txt"); the job returns params.txt and
     * paramsdone.txt.
     */
    public static void setupOutputFiles(MachineType target, String runDir, String exe, boolean gui) throws IOException {
        stageExtractor(new File(runDir));
    }

    /**
     * Extracts the values of a result database into params.txt beside it.
     *
     * @param db the result database
     * @param cfgPath the configuration file; when cfgText is null it is used as it is
     * @param cfgText the extraction options (EXTRACT_... lines), which take the place of those of
     *            the configuration file after its "ODB EXTRACTIONS" line; null to use the file
     * @param fields extract field values whatever the options say
     * @param exe the Abaqus command
     * @param target the machine type the job targets
     * @param allFrames write the values of every frame, not only the last
     * @param gui called from the editor
     */
    public static void extractOutputs(File db, String cfgPath, String cfgText, boolean fields, String exe,
            MachineType target, boolean allFrames, boolean gui) throws IOException {
        File dir = db.getAbsoluteFile().getParentFile();
        File config = new File(dir, "config.txt");
        if (cfgText != null) {
            String text = new File(cfgPath).isFile() ? read(new File(cfgPath)) : DefaultConfig.getDefaultConfig();
            int odb = text.indexOf("ODB EXTRACTIONS");
            text = (odb == -1 ? text : text.substring(0, odb)) + "ODB EXTRACTIONS\n" + cfgText;
            PrintWriter writer = new PrintWriter(new FileWriter(config));
            writer.print(text);
            writer.close();
        } else if (!new File(cfgPath).getAbsoluteFile().equals(config)) {
            PrintWriter writer = new PrintWriter(new FileWriter(config));
            writer.print(read(new File(cfgPath)));
            writer.close();
        }
        stageExtractor(dir);
        new File(dir, "params.txt").delete();
        List<String> cmd = new ArrayList<String>();
        cmd.add(unquote(exe));
        cmd.add(EXTRACTOR);
        cmd.add("-odb");
        cmd.add(db.getName());
        cmd.add("-config");
        cmd.add(config.getName());
        if (fields) {
            cmd.add("-fields");
        }
        if (allFrames) {
            cmd.add("-allframes");
        }
        StringBuffer out = new StringBuffer();
        int status = run(cmd.toArray(new String[0]), dir, out);
        if (AbaqusVars.CLEANUP) {
            new File(dir, EXTRACTOR).delete();
            new File(dir, "paramsdone.txt").delete();
        }
        if (status != 0 || !new File(dir, "params.txt").exists()) {
            throw new IOException("Extraction from " + db + " failed (exit code " + status + "): " + out);
        }
    }

    /**
     * Reads a params file. A missing file gives no parameters. With allFrames each parameter is
     * an array of its frame values, else it holds the last frame's value.
     *
     * @param prefix put before each name
     */
    public static AbaqusExtraction parseExtractedOutputs(String paramsFile, String prefix, boolean allFrames)
            throws IOException {
        List<AbaqusParameter> params = new ArrayList<AbaqusParameter>();
        Set<String> filters = new HashSet<String>();
        File file = new File(paramsFile);
        if (file.isFile()) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 2) {
                    continue;
                }
                Object[] frames = new Object[f.length - 1];
                for (int i = 1; i < f.length; i++) {
                    frames[i - 1] = toValue(f[i]);
                }
                AbaqusParameter param = new AbaqusParameter(prefix + f[0],
                        allFrames ? (Object) frames : frames[frames.length - 1]);
                params.add(param);
                filters.add(param.getFilterString());
            }
            reader.close();
        }
        return new AbaqusExtraction(params, filters);
    }

    /** Reads an existing params file, each parameter at its last frame. */
    public static AbaqusExtraction extractOutputsFromParam(String paramsFile) throws IOException {
        return parseExtractedOutputs(paramsFile, "", false);
    }

    /**
     * Runs the user's output script in its folder, through CAE, or through Abaqus Python when
     * usePython is set, and reads the userparams.txt it writes.
     */
    public static AbaqusExtraction extractUserOutputs(File script, String exe, boolean gui, boolean usePython)
            throws IOException {
        File dir = script.getAbsoluteFile().getParentFile();
        File result = new File(dir, "userparams.txt");
        result.delete();
        String[] cmd = usePython ? new String[] {unquote(exe), "python", script.getName()}
                : new String[] {unquote(exe), "cae", "noGUI=" + script.getName()};
        StringBuffer out = new StringBuffer();
        int status = run(cmd, dir, out);
        if (status != 0) {
            throw new IOException("User script " + script + " failed (exit code " + status + "): " + out);
        }
        AbaqusExtraction extraction = parseExtractedOutputs(result.getPath(), "", false);
        if (AbaqusVars.CLEANUP) {
            result.delete();
        }
        return extraction;
    }

    private static void stageExtractor(File dir) throws IOException {
        // The program itself comes with the Abaqus installation; the job names it by this file.
        new File(dir, EXTRACTOR).createNewFile();
    }

    private static String unquote(String exe) {
        exe = exe.trim();
        return exe.startsWith("\"") && exe.endsWith("\"") && exe.length() > 1 ? exe.substring(1, exe.length() - 1) : exe;
    }

    private static Object toValue(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException e2) {
                return text;
            }
        }
    }

    private static String read(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            sb.append(line).append('\n');
        }
        reader.close();
        return sb.toString();
    }

    /** Runs the command in the folder, gathering what it prints; gives its exit code. */
    private static int run(String[] cmd, File dir, StringBuffer out) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        Process p = pb.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            out.append(line).append('\n');
        }
        reader.close();
        try {
            return p.waitFor();
        } catch (InterruptedException e) {
            p.destroy();
            throw new IOException("Interrupted while running " + cmd[0], e);
        }
    }
}
