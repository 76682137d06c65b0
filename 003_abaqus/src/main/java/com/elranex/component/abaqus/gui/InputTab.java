package com.elranex.component.abaqus.gui;

import com.elranex.common.io.IOUtil;
import com.elranex.component.abaqus.AbaqusEditor;
import com.elranex.component.abaqus.AbaqusEditorInterface;
import com.elranex.component.abaqus.util.AbaqusInputParameter;
import com.elranex.component.abaqus.util.AbaqusParameter;
import com.elranex.component.abaqus.util.AbaqusVars;
import com.elranex.component.abaqus.util.AbqLine;
import com.elranex.component.abaqus.util.ConfigCard;
import com.elranex.component.abaqus.util.DefaultConfig;
import com.elranex.component.abaqus.util.InputReader;
import com.elranex.component.abaqus.util.ProgressBarUpdater;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.SubstitutionException;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.version.Version;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Tab for the Abaqus input file (.inp). It reads the input deck and the files it includes through
 * InputReader on a background ReadFile, matching the keyword cards of the configuration, lists
 * the parameters found and writes the chosen ones back to the component as mode 1 parameters,
 * together with everything the executor rewrites the deck from: the input and include File
 * parameters, their line counts, the line definitions, all parameters and the configuration.
 */
public class InputTab extends AbstractAbaqusFileTab {
    private static final transient Class<InputTab> CLASS = InputTab.class;

    private volatile boolean stopThread = false;
    private boolean readCalled = false;
    private boolean restartFound = false;
    /** The main input file's name, once a read has begun. */
    private String job = null;
    /** Every file read, the main one first. */
    private final List<String> jobs = new ArrayList<String>();
    /** The included files' paths, in the order found. */
    private final List<String> includeFiles = new ArrayList<String>();
    private final Map<String, Long> includeNumLines = new LinkedHashMap<String, Long>();
    /** Includes still being read: nested reads report their line counts last in, first out. */
    private final LinkedList<String> openIncludes = new LinkedList<String>();
    private long numLines = -1;
    /** The line definitions (AbqLine forms joined by ':'). */
    private String lineDefs = EMPTY_STR;
    /** The configuration text last read, or null before any read. */
    private String configText = null;
    private HashMap<String, ConfigCard> cards = new HashMap<String, ConfigCard>();

    private FileFilter inpFilter = new FileFilter() {
        public boolean accept(File f) {
            return f.getName().toLowerCase().endsWith(".inp") || f.isDirectory();
        }

        public String getDescription() {
            return "*.inp";
        }
    };

    /**
     * Reads the input file and its includes. The results arrive through the InputReader
     * callbacks, and the panel is refreshed with them at the end; the list from before the read is
     * offered for reselection.
     */
    private class ReadInputFile extends AbstractAbaqusFileTab.ReadFile {
        public void run() {
            ProgressBarUpdater update = new ProgressBarUpdater(status);
            update.start();
            // Captured on the first read after a save; saveParameters removes the stale ones.
            if (oldParams == null) {
                oldParams = params;
            }
            List<AbaqusParameter> previous = params;
            parent.setCursor(Cursor.WAIT_CURSOR);
            job = null;
            jobs.clear();
            includeFiles.clear();
            includeNumLines.clear();
            openIncludes.clear();
            restartFound = false;
            numLines = -1;
            try {
                InputReader reader = new InputReader(parent, InputTab.this);
                reader.setCardsArray(cards);
                reader.readInputFiles(substituteModelDir(getFilePath()), false, true, EMPTY_STR);
            }
            catch (IOException e) {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 25779, "Error parsing Abaqus input file"));
            }
            catch (VariableException e) {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 25779, "Error parsing Abaqus input file"));
            }
            finally {
                parent.setCursor(Cursor.DEFAULT_CURSOR);
                update.stopUpdating();
                readingFile = false;
                statusLabel.setVisible(false);
                status.setVisible(false);
            }
            associatedFilesList.removeAllItems();
            for (String include : includeFiles) {
                associatedFilesList.addItem(new File(include).getName());
            }
            allParamsPanel.setAvailableAbaqusParameters(params, filters, previous);
            readCalled = true;
        }
    }

    public InputTab(DtComponent comp, AbaqusEditorInterface editor, String title) throws SDKException {
        super(comp, editor, title);
    }

    public List<AbaqusParameter> getAllInputParameters() {
        return params;
    }

    public void selectInputParameters(List<String> paramNames) {
        allParamsPanel.selectGivenParmaters(paramNames);
    }

    public List<DtVariable> getSelectedInputParameters() {
        return allParamsPanel.getSelectedParameters();
    }

    public Collection<String> getRenamedVars() {
        return allParamsPanel.getRenamedVars();
    }

    /** Blocks the caller until the last read has finished. */
    public void waitForFileReading() throws InterruptedException {
        if (fileReader != null) {
            fileReader.join();
        }
    }

    public void setStopThread(boolean stop) {
        stopThread = stop;
    }

    /** True while reading must stop, e.g. while the editor saves or closes. */
    public boolean getStopThread() {
        return stopThread;
    }

    /** True once a read has finished since the last apply. */
    public boolean isReadCalled() {
        return readCalled;
    }

    public void setReadCalled(boolean called) {
        readCalled = called;
    }

    /** Called for each file read, the main input file first. */
    public void addJob(String fileName) {
        jobs.add(fileName);
        if (job == null) {
            job = fileName;
        }
    }

    /** The main input file's name, or null before a read. */
    public String getJob() {
        return job;
    }

    /** The job (a file read, without its extension) of that name, ignoring case, or null. */
    public String checkAndGetJob(String name) {
        for (String file : jobs) {
            String base = file.indexOf('.') != -1 ? file.substring(0, file.indexOf('.')) : file;
            if (base.equalsIgnoreCase(name)) {
                return base;
            }
        }
        return null;
    }

    /** Called before an included file is read. */
    public void addIncludeFile(String path) {
        if (!includeFiles.contains(path)) {
            includeFiles.add(path);
        }
        openIncludes.push(path);
    }

    /** Called when an included file has been read: the line count of the innermost open one. */
    public void addIncludeNumLines(long lines) {
        if (!openIncludes.isEmpty()) {
            includeNumLines.put(openIncludes.pop(), lines);
        }
    }

    /** The line count of the main input file. */
    public void setNumLines(long lines) {
        numLines = lines;
    }

    /** A restart write was requested: the run leaves restart files, which become output File parameters. */
    public void setRestartFound(boolean found) {
        restartFound = found;
    }

    public void setParams(List<AbaqusParameter> params) {
        this.params = params;
    }

    public void setFilters(Set<String> filters) {
        this.filters = filters;
    }

    public void setInputLines(ArrayList<AbqLine> lines) {
        StringBuilder sb = new StringBuilder();
        for (AbqLine line : lines) {
            sb.append(sb.length() > 0 ? ":" : EMPTY_STR).append(line.toString());
        }
        lineDefs = sb.toString();
    }

    /** Reads the configuration again from the configured path. */
    public void rereadConfigFile() {
        String path = parent.getConfigPath();
        if (path.indexOf('\"') != -1) {
            path = path.substring(1, path.length() - 1);
        }
        readConfigFile(path);
    }

    /**
     * Reads the configuration file, or the default configuration when there is none, and builds
     * its keyword cards: a line starting with '*' begins a card, the following non-empty lines
     * not starting with '#' are its data line templates, and the input part ends at "OUTPUT
     * EXTRACTIONS". Card keys are the keyword lines in lower case without spaces; a repeated one
     * gets "|1", "|2", ...
     */
    @Override
    protected void readConfigFile(String configPath) {
        String text = DefaultConfig.getDefaultConfig();
        File file = new File(configPath);
        if (file.isFile()) {
            try {
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new FileReader(file));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    sb.append(line).append(NEW_LINE);
                }
                reader.close();
                text = sb.toString();
            }
            catch (IOException e) {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 26077, "Error reading Abaqus config file"));
            }
        }
        configText = text;
        cards = new HashMap<String, ConfigCard>();
        String head = EMPTY_STR;
        StringBuilder body = new StringBuilder();
        for (String line : text.split(NEW_LINE)) {
            if (line.trim().equalsIgnoreCase("OUTPUT EXTRACTIONS")) {
                break;
            }
            if (line.startsWith("*")) {
                addCard(head, body.toString());
                head = line;
                body = new StringBuilder();
            }
            else if (line.trim().length() > 0 && !line.startsWith("#")) {
                body.append(body.length() > 0 ? NEW_LINE : EMPTY_STR).append(line);
            }
        }
        addCard(head, body.toString());
    }

    private void addCard(String head, String body) {
        if (head.length() == 0) {
            return;
        }
        String key = head.toLowerCase().replaceAll(" ", EMPTY_STR);
        String unique = key;
        for (int i = 1; cards.containsKey(unique); i++) {
            unique = key + "|" + i;
        }
        cards.put(unique, new ConfigCard(head, body));
    }

    public void saveParameters(boolean linkingComps) {
        if (linkingComps) {
            allParamsPanel.releasePanel();
        }
        try {
            // A changed input file: the parameter named after the old one goes.
            if (!oldFile.equals(EMPTY_STR) && !oldFile.equals(getFilePath())) {
                String oldParamStr = parent.convertFileName(new File(oldFile).getName());
                if (dtComponent.hasParameter(oldParamStr)) {
                    dtComponent.removeParameter(oldParamStr);
                }
            }
            oldFile = EMPTY_STR;
            String path = substituteModelDir(getFilePath());
            File inputFile = new File(path);
            ((DtScalarVariable) dtComponent.getProperty("inputFile")).getValueObj().setValue(getFilePath());

            if (inputFile.exists() || path.startsWith("{modeldir}")) {
                String paramName = parent.convertFileName(inputFile.getName());
                setFileHandler(parent.setFileParameter(paramName, inputFile, 6));
                ((DtScalarVariable) dtComponent.getProperty("InputParam")).getValueObj().setValue(paramName);
                if (numLines >= 0) {
                    setProperty(paramName + "_LineCount", "com.elranex.datatype.Integer").getValueObj().setValue(numLines);
                }
                ((DtScalarVariable) dtComponent.getProperty("setUp")).getValueObj().setValue(true);
            }

            if (reread) {
                // Include files read this time become input File parameters ("mesh.inp" gives
                // mesh_inp), the runtime rewrites and parses those; ones no longer included go.
                String stored = ((DtScalarVariable) dtComponent.getProperty("IncludeFiles")).getValueObj().getAsString();
                for (String old : stored.split(",")) {
                    String name = parent.convertFileName(new File(old).getName());
                    if (!old.equals(EMPTY_STR) && !includeFiles.contains(old) && dtComponent.hasParameter(name)) {
                        dtComponent.removeParameter(name);
                    }
                }
                StringBuilder includes = new StringBuilder();
                for (String include : includeFiles) {
                    String name = parent.convertFileName(new File(include).getName());
                    setFileHandler(parent.setFileParameter(name, new File(include), 6));
                    if (includeNumLines.containsKey(include)) {
                        setProperty(name + "_LineCount", "com.elranex.datatype.Integer").getValueObj()
                                .setValue(includeNumLines.get(include).longValue());
                    }
                    includes.append(includes.length() > 0 ? "," : EMPTY_STR).append(include);
                }
                ((DtScalarVariable) dtComponent.getProperty("IncludeFiles")).getValueObj().setValue(includes.toString());

                // Restart files that the run writes come back as output File parameters.
                if (restartFound && job != null) {
                    String base = job.indexOf('.') != -1 ? job.substring(0, job.indexOf('.')) : job;
                    for (String ext : new String[] {"res", "mdl", "stt", "prt"}) {
                        parent.setFileParameter(base + "_" + ext, new File(inputFile.getParent(), base + "." + ext), 11);
                    }
                }
            }
            ((DtScalarVariable) dtComponent.getProperty("inputLineDefs")).getValueObj().setValue(lineDefs);

            // The configuration goes up to its ODB EXTRACTIONS part, which the options tab writes.
            if (configText != null) {
                DtScalarVariable config = (DtScalarVariable) dtComponent.getProperty("configString");
                String val = config.getValueObj().getAsString();
                String tail = val.contains("ODB EXTRACTIONS") ? val.substring(val.indexOf("ODB EXTRACTIONS")) : EMPTY_STR;
                String text = configText.contains("ODB EXTRACTIONS")
                        ? configText.substring(0, configText.indexOf("ODB EXTRACTIONS")) : configText;
                config.getValueObj().setValue(text + tail);
            }

            // Renamed variables are dropped; the selected ones are added under their current names.
            for (String var : allParamsPanel.getRenamedVars()) {
                if (dtComponent.hasParameter(var)) {
                    dtComponent.removeParameter(var);
                }
            }
            List<DtVariable> selParams = allParamsPanel.getSelectedParameters();
            List<String> paramList = new ArrayList<String>();
            StringBuilder selected = new StringBuilder();
            for (DtVariable param : selParams) {
                for (AbaqusParameter p : params) {
                    if (p.getDisplayName().equals(param.getName())) {
                        selected.append(selected.length() > 0 ? "&&" : EMPTY_STR).append(p.getName());
                        break;
                    }
                }
                paramList.add(param.getName());
                if (!dtComponent.hasParameter(param.getName())) {
                    dtComponent.addParameter(param);
                }
            }

            // Input parameters of this file that are no longer selected go.
            if (!reread) {
                List list = new ArrayList(dtComponent.getParameterList());
                for (int i = 0; i < list.size(); ++i) {
                    DtVariable comp = (DtVariable) list.get(i);
                    if (comp.getMode() == 1 && !comp.getType().equals("com.elranex.datatype.File")
                            && !paramList.contains(comp.getName())) {
                        for (AbaqusParameter p : params) {
                            if (comp.getName().equals(p.getDisplayName())) {
                                dtComponent.removeParameter(comp);
                                break;
                            }
                        }
                    }
                }
            }

            // Every parameter found, joined by "&&"; loadParameters and the executor split on it.
            StringBuilder all = new StringBuilder();
            for (AbaqusParameter p : params) {
                all.append(all.length() > 0 ? "&&" : EMPTY_STR).append(p.toString());
            }
            setInlineFileProperty("InParamsFile", "InParams.txt", all.toString());
            setInlineFileProperty(getSelectedFileParameterProperty(), "InSelectedParams.txt", selected.toString());

            // Parameters from before the read go when they are no longer selected.
            if (oldParams != null) {
                for (AbaqusParameter p : oldParams) {
                    if (!paramList.contains(p.getDisplayName()) && dtComponent.hasParameter(p.getDisplayName())) {
                        dtComponent.removeParameter(p.getDisplayName());
                    }
                }
                oldParams = null;
            }
        }
        catch (VariableException | DtModelException | IOException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 88712, "Error saving input options"));
        }
        reread = false;

        if (!linkingComps) {
            allParamsPanel.setAvailableAbaqusParameters(params, filters, null);
            selectSavedParams();
        }
    }

    public void loadParameters() {
        reread = false;
        allParamsPanel.loadPanel();
        try {
            setFilePath(((DtScalarVariable) dtComponent.getProperty("inputFile")).getValueObj().getAsString());

            boolean newFormat = false;
            if (dtComponent.hasProperty("versionCreated")) {
                String version = ((DtScalarVariable) dtComponent.getProperty("versionCreated")).getValueObj().getAsString();
                newFormat = version != null && !version.equals(EMPTY_STR);
            }
            String codes;
            if (dtComponent.hasProperty("InParamsFile")) {
                FileValueType fvt = (FileValueType) ((DtScalarVariable) dtComponent.getProperty("InParamsFile")).getValueObj();
                StringBuilder sb = new StringBuilder();
                if (fvt.getHandler() != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(fvt.getHandler().getInputStream()));
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        sb.append(sb.length() > 0 ? NEW_LINE : EMPTY_STR).append(line);
                    }
                    br.close();
                }
                codes = sb.toString();
            }
            else {
                codes = ((DtScalarVariable) dtComponent.getProperty("InParams")).getValueObj().getAsString();
            }
            params = new ArrayList<AbaqusParameter>();
            filters = new HashSet<String>();
            for (String code : codes.split("&&")) {
                if (code.trim().length() > 0) {
                    AbaqusInputParameter param = new AbaqusInputParameter(code, newFormat);
                    params.add(param);
                    filters.add(param.getFilterString());
                }
            }

            lineDefs = ((DtScalarVariable) dtComponent.getProperty("inputLineDefs")).getValueObj().getAsString();
            includeFiles.clear();
            for (String include : ((DtScalarVariable) dtComponent.getProperty("IncludeFiles")).getValueObj().getAsString().split(",")) {
                if (include.length() > 0) {
                    includeFiles.add(include);
                }
            }
            String inputParam = ((DtScalarVariable) dtComponent.getProperty("InputParam")).getValueObj().getAsString();
            numLines = dtComponent.hasProperty(inputParam + "_LineCount")
                    ? ((DtScalarVariable) dtComponent.getProperty(inputParam + "_LineCount")).getValueObj().getAsLong() : -1;

            allParamsPanel.setAvailableAbaqusParameters(params, filters, null);
            selectSavedParams();
        }
        catch (VariableException | DtModelException | IOException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 59086, "Error loading input options"));
        }
    }

    @Override
    protected int getMode() {
        return 1;
    }

    protected String getSelectedParameterProperty() {
        return "InSelectedParams";
    }

    protected String getSelectedFileParameterProperty() {
        return "InSelectedFileParams";
    }

    protected String getCustomScriptToolTip() {
        return ResMgr.getMessage(CLASS, 24992, "Select check box to enable use of custom scripts.");
    }

    /**
     * Returns the chosen File, null for an invalid choice, or Boolean.FALSE on cancel. It starts
     * in the current file's folder if that exists, else in the last folder opened.
     */
    protected Object fileBrowser() {
        File startFile = IOUtil.getLastOpenDir();
        File current = new File(getFilePath()).getAbsoluteFile().getParentFile();
        if (getFilePath().length() > 0 && current != null && current.exists()) {
            startFile = current;
        }
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(ResMgr.getMessage(CLASS, 52919, "Select Input File"));
        fc.setCurrentDirectory(startFile);
        fc.addChoosableFileFilter(inpFilter);
        fc.setFileFilter(inpFilter);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File fileName = fc.getSelectedFile();
            if (fileName == null || !fileName.isFile()) {
                return null;
            }
            IOUtil.setLastOpenDir(fileName.getParentFile());
            return fileName;
        }
        return Boolean.FALSE;
    }

    protected AbstractAbaqusFileTab.ReadFile getNewReadFile() {
        parent.setFilenameInAbaqusCmd(new File(getFilePath()).getName());
        return new ReadInputFile();
    }

    /** Takes the file as the input file and names it in the Abaqus command (job=, input=). */
    public void setFile(File f) {
        // oldFile keeps the path from before the first change until the next save, which removes
        // the old file's parameter.
        if (oldFile == null || oldFile.equals(EMPTY_STR)) {
            oldFile = getFilePath();
        }
        txtFilePath.setText(f.getPath());
        parent.setFilenameInAbaqusCmd(f.getName());
    }

    private String substituteModelDir(String path) {
        if (path.indexOf("{modeldir}") != -1) {
            try {
                return FileUtil.substituteModelDir(path, dtComponent.getModelManager().getModelDirectory());
            }
            catch (SubstitutionException e) {
                return path;
            }
            catch (DtModelException e) {
                return path;
            }
        }
        return path;
    }

    /** The component property of that name, made as a String/Integer property when missing. */
    private DtScalarVariable setProperty(String name, String type) throws VariableException, DtModelException {
        if (!dtComponent.hasProperty(name)) {
            dtComponent.addProperty(DtModelManager.createScalarVariable(name, type, 2, 1, null, null));
        }
        return (DtScalarVariable) dtComponent.getProperty(name);
    }

    /** An input file kept in the model holds its content inline; otherwise it refers to the file. */
    private void setFileHandler(DtScalarVariable param) throws DtModelException {
        if (param == null) {
            return;
        }
        FileValueType fvt = (FileValueType) param.getValueObj();
        String name = fvt.getHandler().getResourceName();
        String type = parent.getInputInModel() ? "com.elranex.plugin.DataHandlerInline" : "com.elranex.plugin.DataHandlerFile";
        if (name != null) {
            fvt.setHandlerType(MetaModelManager.instance().lookupMetaModel(type, Version.LATEST, param.getModelManager()));
            fvt.getHandler().setResourceName(name);
        }
    }

    /** A File property holding the text inline, written through a temporary file. */
    private void setInlineFileProperty(String property, String tempName, String text) throws IOException, DtModelException {
        File temp = IOUtil.createLocalTempFile(tempName);
        PrintWriter out = new PrintWriter(new FileWriter(temp));
        out.write(text);
        out.close();
        if (dtComponent.hasProperty(property)) {
            dtComponent.removeProperty(property);
        }
        DtVariable prop = AbaqusEditor.setFileProperty(property, temp, 6, dtComponent);
        FileValueType fvt = (FileValueType) ((DtScalarVariable) prop).getValueObj();
        String name = fvt.getHandler().getResourceName();
        fvt.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline", Version.LATEST, prop.getModelManager()));
        fvt.getHandler().setResourceName(name);
        if (AbaqusVars.CLEANUP) {
            temp.delete();
        }
    }
}
