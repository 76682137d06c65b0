/*
 * Edits a DtComponent that wraps an SFE description file. The user picks or types a .desc path;
 * parseParameters reads its Inputs section into scalar parameters on SFEParamPanel and its
 * InputConstraints section into three name-keyed maps. apply then writes back to the component the
 * file path, command, macro and output file settings, input order, parameter removals and
 * additions, and limits. initEditor builds the tabs and parses the stored file, open refills the
 * panel from the component, and cancel restores recorded values and the previous file. A
 * VariableListListener handed to the panel keeps the params and removeList lists in step,
 * branching on the shared massLoading flag.
 */
package com.elranex.component.SFE;

import com.elranex.component.SFE.gui.SFEParamPanel;
import com.elranex.component.SFE.gui.SFERuntimeOptions;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.desktop.sdk.DesktopEditor;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.sdk.component.PluginAPI;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.DataHandler;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;
import com.elranex.sdk.version.Version;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Lays its single JTabbedPane out in a horizontal BoxLayout and is passed as the owner to
 * SFEHandler.setEditor and to the SFEParamPanel, SFERuntimeOptions and TabInputConstraints
 * constructors.
 */
public class SFEEditor extends JPanel
        implements DesktopEditor {

    /**
     * Passed as the first argument to every ResMgr.getMessage call for the editor's labels and
     * messages.
     */
    private static final transient Class CLASS = SFEEditor.class;
    private DtComponent component;
    /**
     * The field has the same name as its type, so an expression such as SFEHandler.addErrMsg(...)
     * in this class calls the method on this field, while new SFEHandler() still names the type.
     */
    private SFEHandler SFEHandler;
    private SFEParamPanel paramPanel;
    /**
     * Created in initEditor; apply reads the executable string, the macro string and the output
     * file names from it.
     */
    private SFERuntimeOptions sfeRuntimeOptions = null;


    /**
     * Constructed with this editor so it can read the constraint maps through the getters; its
     * tables are added only after a parse leaves a map non-empty.
     */
    private TabInputConstraints tabInputConstraints =
            new TabInputConstraints(this);

    /**
     * PCParameter wrappers whose variables apply adds to the component when no parameter of that
     * name exists there. Because PCParameter equality is by name, removing with a fresh wrapper
     * removes the first entry with that name.
     */
    private LinkedList params = new LinkedList();
    /**
     * Names of parameters deleted through the listener. apply removes each from the component
     * before adding params, and only open empties the list.
     */
    private LinkedList removeList = new LinkedList();

    /**
     * The description file currently shown. oldFile is what cancel falls back to, and apply, open
     * and a successful browse refresh it.
     */
    private File file = null;
    private File oldFile = null;

    private String commandLine = "";

    private JButton btnBrowse,
            btnUpdate;
    private JTextField txtFilePath;

    /**
     * These belong to this editor and stay null until a parse reaches the
     * InputConstraints section. The constraints tab reads them through this editor's getters. Keys
     * are parameter names and values are the raw strings from the file.
     */
    private HashMap lowerBoundsMap = null;
    private HashMap upperBoundsMap = null;
    private HashMap discreteMembersMap = null;
    /**
     * Parallel lists: entry i of origValues is the real value the variable named by entry i of
     * origNames had when the listener saw it created during massLoading. cancel writes these back.
     */
    private ArrayList origNames = new ArrayList();
    private ArrayList origValues = new ArrayList();

    /**
     * When true, creation events reaching the listener are recorded into params and the
     * original-value lists; when false, they go through the duplicate-name check instead.
     * parseParameters and cancel hold it true while they run, and open holds it false while
     * refilling the panel and sets it true at the end.
     */
    private boolean massLoading = false;

    /**
     * Parent directory of file, refreshed whenever the UI or open changes file. apply needs it
     * non-null and existing before it derives the macro and module file paths.
     */
    private File setupDir;

    /**
     * Binds the component and builds the three tabs. If the stored file property names an existing
     * file, it parses that file and adds a constraint table for each non-empty map. Any failure
     * after the UI is built is caught and printed, so the editor still shows.
     */
    public void initEditor(DtComponent component, ProgressRange range)
            throws SDKException {
        this.component = component;
        try {
            // If the component's handler is not an SFEHandler, or the lookup throws, a new
            // SFEHandler is used instead; either way it gets this editor as its owner.
            SFEHandler = (SFEHandler) this.component.getHandler();
            SFEHandler.setEditor(this);
        }
        catch (Exception dtme) {
            SFEHandler = new SFEHandler();
            SFEHandler.setEditor(this);
        }

        // The listener field is already set here, because instance field initializers run when the
        // object is constructed, before initEditor is called.
        paramPanel = new SFEParamPanel(this, listener);
        btnBrowse = new JButton(ResMgr.getMessage(CLASS, 0, "Browse..."));
        btnBrowse.setToolTipText(ResMgr.getMessage(CLASS, 0, "Browse for description file"));
        btnBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The parent directory is recomputed from file even when the chooser was
                // cancelled, so it follows whatever file holds afterwards.
                handleBrowseButton(evt);
	              setupDir = file.getParentFile();
            }
        });

        txtFilePath = new JTextField();
        txtFilePath.setToolTipText(ResMgr.getMessage(CLASS, 0, "File path for the SFE produced description file"));
        txtFilePath.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                // Each key release rebuilds the File from the text and runs enableButtons. That
                // updates the could-not-find error message and the Update button, but does not
                // parse.
                file = new File(txtFilePath.getText());
                setupDir = file.getParentFile();
                enableButtons(file);
            }
        });

        btnUpdate = new JButton(ResMgr.getMessage(CLASS, 0, "Update Component"));
        btnUpdate.setToolTipText(ResMgr.getMessage(CLASS, 0, "Parses the description file"));
        btnUpdate.setEnabled(false);
        btnUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Parsing uses the field's current text, so a typed path is read even if no key
                // release has validated it yet.
                file = new File(txtFilePath.getText());
                setupDir = file.getParentFile();
                parseParameters(file);
            }
        });

        JPanel pnlFile = new JPanel();
        pnlFile.setLayout(new BoxLayout(pnlFile, BoxLayout.X_AXIS));
        pnlFile.add(txtFilePath);
        pnlFile.add(Box.createHorizontalStrut(5));
        pnlFile.add(btnBrowse);
        pnlFile.setBorder(BorderFactory.createTitledBorder(ResMgr.getMessage(CLASS, 0, "SFE produced description file")));

        JPanel pnlButtons = new JPanel();
        pnlButtons.setLayout(new BoxLayout(pnlButtons, BoxLayout.X_AXIS));
        pnlButtons.add(btnUpdate);
        pnlButtons.add(Box.createHorizontalStrut(5));
        pnlButtons.add(Box.createHorizontalGlue());

        JPanel pnlBottom = new JPanel();
        pnlBottom.setLayout(new BoxLayout(pnlBottom, BoxLayout.Y_AXIS));
        pnlBottom.add(pnlFile);
        pnlBottom.add(Box.createVerticalStrut(5));
        pnlBottom.add(pnlButtons);

        JPanel generalPanel = new JPanel(new BorderLayout());
        // pnlFile was already added to pnlBottom. A Swing component has one parent, so this add
        // moves it, which leaves the file row at the top and only the button row in pnlBottom.
        generalPanel.add(pnlFile, BorderLayout.NORTH);
        generalPanel.add(paramPanel, BorderLayout.CENTER);
        generalPanel.add(pnlBottom, BorderLayout.SOUTH);

        setPreferredSize(new Dimension(640, 480));
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        JTabbedPane ptp = new JTabbedPane();

        ptp.add("General", generalPanel);
        ptp.add("Input Constraints", tabInputConstraints);

        sfeRuntimeOptions = new SFERuntimeOptions(this);
        ptp.add("Runtime Options", sfeRuntimeOptions);

        add(ptp);



        try {
            DtScalarVariable var = null;
            try {
                // A missing file property is created with the given arguments and added, so the
                // read below and apply's later write of the path find it.
                var = (DtScalarVariable) component.getProperty("file");
            }
            catch (Exception vnf) {
                var = DtModelManager.createScalarVariable("file",
                        "com.elranex.datatype.String",
                        2,
                        1, null, null);
                component.addProperty(var);
            }
            // An empty stored string gives a File whose exists() is false, so nothing is parsed
            // and Update stays disabled.
            file = new File(
                    var.getValueObj().getAsString()
            );

            if (file.exists()
            ) {
                // parseParameters assigns the three maps only after its Inputs phase. If that
                // phase throws, the maps keep their previous value, null on first use, and a null
                // map here sends control to the catch below.
                parseParameters(file);

                if (lowerBoundsMap.size() > 0) {
                    tabInputConstraints.addInputLowerConstraintsTable();
                }

                if (upperBoundsMap.size() > 0) {
                    tabInputConstraints.addInputUpperConstraintsTable();
                }

                if (discreteMembersMap.size() > 0) {
                    tabInputConstraints.addInputDiscreteMembersTable();
                }

            }
            // The button state here follows only whether the stored path exists.
            btnUpdate.setEnabled(file.exists());
        }
        catch (Exception f) {
            f.printStackTrace();
        }
    }

    public void destroy(ProgressRange range)
            throws SDKException {
    }

    /**
     * Commits the editor state to the component in a fixed order: error message, command plugin,
     * macro and module file parameters, output file parameters, file and command properties, input
     * order, removals then additions, timestamp, and finally limits on the mode-1 non-File
     * parameters. Limits come after the additions, so parameters just created from params also get
     * their bounds. DtModelException and VariableException from the later steps are caught and
     * printed, and the steps before the failure stay applied.
     */
    public void apply(boolean isModal)
            throws SDKException {

        // Recording the file now makes it the point cancel returns to.
        oldFile = file;

        // A null or nonexistent file posts the no-file error and clears the parameter panel; an
        // existing one removes that error.
        if (file != null && file.exists()) {
            SFEHandler.removeErrMsg(ResMgr.getMessage(CLASS, 0, "No SFE project file selected."));
        }
        else {
            SFEHandler.addErrMsg(ResMgr.getMessage(CLASS, 0, "No SFE project file selected."),
                                 3);
            paramPanel.clearParameters();
        }

        try {
            // The command plugin gets the executable, the -ab flag and the macro string joined by
            // spaces. For example, executable X and macro m.mac give X -ab m.mac.
            PluginAPI pluginAPI = component.getPlugin("oscmd").getAPI();
            pluginAPI.set("command", sfeRuntimeOptions.getSfeExecutableString() + " -ab " +
                                     sfeRuntimeOptions.getSfeMacroString());
            pluginAPI.apply();

        }
        catch (DtModelException dtme) {
            dtme.printStackTrace();
        }

		String fileName = file.getName();
		System.out.println("Directory:"+setupDir);

	  try{
		  //get the prefix

		  if(setupDir!=null && setupDir.exists() && file.exists())
		  {
		    // Expects the name to contain ".desc". For "model.case1.desc", descPos is 11 and prefixDotPos is 5,
		    // so the prefix is "case1". With no other dot before ".desc", prefixDotPos is -1 and the prefix
		    // is everything before ".desc".
		    int descPos = fileName.toLowerCase().lastIndexOf(".desc");
		    int prefixDotPos = fileName.lastIndexOf(".", descPos-1);
		    String prefix = fileName.substring( prefixDotPos+1, descPos);

		    DtScalarVariable prefixVar =
		          (DtScalarVariable) component.getProperty("macroPrefix");
		    prefixVar.getValueObj().setValue(prefix);


		    //set macFile

		    String macFileName = fileName.substring(0, descPos) + ".mac";
		    System.out.println("The name of the MAC File is: "+macFileName);

		    // The macro file name keeps everything before .desc and adds .mac, so model.case1.desc
		    // yields model.case1.mac. Its resource path is setupDir joined with that name.
		    configInputFileParameter("macFile", macFileName, setupDir);

		    // The SFECmod name keeps everything up to and including the dot at prefixDotPos:
		    // "model.case1.desc" gives "model.SFECmod".
		    macFileName = fileName.substring(0,prefixDotPos+1)+"SFECmod";
		    System.out.println("sfec mod file name:"+macFileName);

		    configInputFileParameter("SFECmodFile", macFileName, setupDir);

		  // Unlike the two names above, the batch file name and conFile come from the macro string
		  // in the runtime options, not from the description file name.
		  String macro = sfeRuntimeOptions.getSfeMacroString();
			macFileName = macro;
		  ((DtScalarVariable) component.getProperty("sfeBatchFileName")).getValueObj().setValue(
					macFileName);
			configInputFileParameter("conFile", macFileName, setupDir);
		}

			// Each output file listed in the runtime options becomes a File parameter whose name
			// has its dots turned into underscores, so result.out becomes result_out. The
			// parameter is created only when the lookup by that name throws.
			Enumeration sfeOutputFileNames = sfeRuntimeOptions.getOutputFiles();
			while (sfeOutputFileNames.hasMoreElements()) {
			String sfeOutputFile = (String) sfeOutputFileNames.nextElement();
			String sfeOutputParameter = sfeOutputFile.replace('.', '_');
			DtScalarVariable newOutput = null;
                try {
                    newOutput = (DtScalarVariable) component.getParameter(sfeOutputParameter);
                } catch (Exception vnf) {
                    newOutput = DtModelManager.createScalarVariable(sfeOutputParameter,
                                                "com.elranex.datatype.File",
                                                1,
                                                2, null, null);
                    component.addParameter(newOutput);
                }

                FileValueType newOutputFile = (FileValueType) newOutput.getValueObj();
                // A zero collect option is replaced with 11, while any nonzero option already set
                // on the parameter is kept.
                if (newOutputFile.getToOption() == 0) {
                    newOutputFile.setToOption(11);

                }

                // The local file name keeps the original dotted form, so for names with dots the
                // parameter name and the file name differ.
                newOutputFile.setLocalFileName(sfeOutputFile);

            }

            ((DtScalarVariable) component.getProperty("file")).getValueObj().setValue(file.getPath());

            ((DtScalarVariable) component.getProperty("ExecCommand")).getValueObj().setValue(
                    sfeRuntimeOptions.getSfeExecutableString());

            // Builds a comma-separated list of the mode-1 parameter names in params order, such as
            // x,y,z. The property is left unchanged when params holds no mode-1 parameter.
            DtScalarVariable var = (DtScalarVariable) component.getProperty("inputOrder");
            ListIterator jt = params.listIterator();
            String newInputOrder = "";
            while (jt.hasNext()) {
                PCParameter p = (PCParameter) jt.next();
                if (p.getMode() == 1) {
                    if (newInputOrder.length() > 0) {
                        newInputOrder += ",";
                    }
                    newInputOrder += p.getName();
                }
            }
            if (newInputOrder != "") {
                var.getValueObj().setValue(newInputOrder);
            }

            // Removals run before additions, so a name that was deleted and later recreated is
            // removed here and then added back from params. removeList is not emptied here, so
            // names stay listed until open.
            for (Iterator i = removeList.iterator(); i.hasNext();) {
		String removedName = (String) i.next();
                if (component.hasParameter(removedName)) {
                    component.removeParameter(removedName);
                }
            }

            // A variable whose name already exists on the component is skipped, which leaves the
            // existing parameter in place.
            for (ListIterator it = params.listIterator(); it.hasNext();) {

                PCParameter pcp = (PCParameter) it.next();
                if (component.hasParameter(pcp.getName())) {
                    continue;
                }
                component.addParameter(pcp.getVar());
            }

            ((DtScalarVariable) component.getProperty("lastUpdate")).getValueObj().setValue(System.currentTimeMillis());

            // Limits go only to mode-1 parameters whose type is not File. The maps are looked up
            // by the names exactly as they were read from the constraint section.
            Collection inputFilter = VariableUtil.filterMode(component.getParameterList(), 1);
            System.out.println("Lenght after input filter: " + inputFilter.size());
            Collection notFileFilter = VariableUtil.filterNotType(inputFilter, "com.elranex.datatype.File");
            System.out.println("Lenght after not file filter: " + notFileFilter.size());



            for (Iterator it = notFileFilter.iterator(); it.hasNext();) {
                DtScalarVariable ipVar = (DtScalarVariable) it.next();
                ipVar.getType();

                // A lower bound always switches the limit type to Range, replacing any earlier
                // limit, and the map string is parsed as a double.
                if (lowerBoundsMap != null && lowerBoundsMap.get(ipVar.getName()) != null) {
                  String il = (String) lowerBoundsMap.get(ipVar.getName());
                  ipVar.setLimitType("com.elranex.limit.Range");
                    ipVar.getLimit().setLowerBound(Double.parseDouble(il));
                }
                if (upperBoundsMap != null && upperBoundsMap.get(ipVar.getName()) != null) {
                  String iu = (String) upperBoundsMap.get(ipVar.getName());
                  // The type is set only when none exists, so an upper bound combines with a lower
                  // bound set just above: LowerBound 0 and UpperBound 10 give a Range from 0 to
                  // 10.
                  if(ipVar.getLimitType() == null) {
                    ipVar.setLimitType("com.elranex.limit.Range");
                  }
                  ipVar.getLimit().setUpperBound(Double.parseDouble(iu));
                }
                // Discrete members are applied last, so they replace a Range set above. The stored
                // string is trimmed and split on each single whitespace character: " 1 2 3" gives
                // 1, 2 and 3, while two adjacent spaces yield an empty entry between them.
                if (discreteMembersMap != null && discreteMembersMap.get(ipVar.getName()) != null) {
                  String discreteMembers = (String) discreteMembersMap.get(ipVar.getName());
                    String[] valueStrings = discreteMembers.trim().split("\\s");
                    ipVar.setLimitType("com.elranex.limit.Discrete");
                    ipVar.getLimit().setAllowedValues(valueStrings);
                }

            }
	    } catch (DtModelException dtme) {
            dtme.printStackTrace();
        } catch (VariableException ve) {
            ve.printStackTrace();
        }

	}


    /**
     * Creates a File parameter only when none of that name exists, mapping the collect option to a
     * mode: 5 and 6 give 1, 11 gives 2, and anything else gives 0. For mode 1 it switches the
     * value to the inline data handler and sets the handler's resource name. Errors are printed,
     * and a parameter added before the failure stays only partly configured.
     */
    private void setFileParameter(String name, File newFile, int collectOption) {

        try {
			int ioMode;
          switch (collectOption) {
            case 5:
                ioMode = 1;
                break;
            case 6:
                ioMode = 1;
                break;
            case 11:
                ioMode = 2;
                break;
            default:
                ioMode = 0;
          }
            if (!component.hasParameter(name)) {
				DtScalarVariable resultVar = DtModelManager.createScalarVariable(name,
                                "com.elranex.datatype.File",
                                1,
                                ioMode, null, null);
			component.addParameter(resultVar);
									FileValueType newFileVar =  (FileValueType)resultVar.getValueObj();
                                    newFileVar.setToOption(collectOption);
                                    if (ioMode == 1) {
                                        if (component.hasParameter(name)) {
                                            newFileVar.setHandlerType(
                                                            MetaModelManager.instance().lookupMetaModel(
																	"com.elranex.plugin.DataHandlerInline",
																	Version.LATEST,
                                                                    resultVar.getModelManager()));
                                        }
                                        DataHandler handler = newFileVar.getHandler();
                                        // For case.in the resource is case.in.tpl, and only if
                                        // that file exists; otherwise no resource name is set. Any
                                        // other name uses the file's own path.
                                        if(newFile.getName().endsWith(".in")) {
                                          File newFileTpl = new File(newFile.getPath() + ".tpl");
                                          if(newFileTpl.exists()) {
                                            handler.setResourceName(newFileTpl.getPath());
                                          }
                                        }
                                        else {
                                          handler.setResourceName(newFile.getPath());
                                        }
                                    }

									newFileVar.setLocalFileName(newFile.getName());
									newFileVar.setDataType("text/plain");
            }
        }
        catch (Exception dtme) {
            dtme.printStackTrace();
        }

    }

    /**
     * Requires an existing parameter whose value is a FileValueType. The handler resource becomes
     * the absolute path of setupDir, the platform separator and the name, while the local file
     * name is the bare name.
     */
    private void configInputFileParameter(String parameterName, String newFileName, File setupDir) throws
            DtModelException, VariableException {

        DtScalarVariable resultVar = (DtScalarVariable) component.getParameter(parameterName);
        FileValueType newFileVar = (FileValueType) resultVar.getValueObj();
        newFileVar.getHandler().setResourceName(setupDir.getAbsolutePath() + File.separator + newFileName);
        newFileVar.setLocalFileName(newFileName);

    }



    /**
     * Stores the command line; open overwrites it from the ExecCommand property.
     */
    public void setSFECommand(String commandLine) {
        this.commandLine = commandLine;
    }


    /**
     * Restores recorded values and the previous file. For each parameter in params it scans every
     * entry of origNames, and writes back each matching entry whose value differs from the
     * variable's current real value, so with duplicate names the last matching entry wins.
     * massLoading is true during the restore and reset to false at the end.
     */
    public void cancel()
            throws SDKException {
        massLoading = true;

        for (Iterator it = params.iterator(); it.hasNext();) {
            PCParameter p = (PCParameter) it.next();
          DtVariable var = p.getVar();
            String varName = var.getName();
            for (int i = 0; i < origNames.size(); i++) {
                try {
                    String name = (String) origNames.get(i);

                    if (name.equals(varName)) {
                        // origValues only ever receives Doubles from the listener. A non-scalar
                        // variable or any other failure is caught and printed per entry, and the
                        // scan goes on.
                        if ( ( (Double) origValues.get(i)).doubleValue() !=
                             ( (DtScalarVariable) var).getValueObj().getAsReal()) {
                            try {
                              double value = ((Double) origValues.get(i)).doubleValue();
                                ( (DtScalarVariable) var).getValueObj().setValue(value);
                            }
                            catch (Exception vnf) {
								vnf.printStackTrace();
                            }
                        }
                    }
                }
                catch (Exception vnf) {
                    vnf.printStackTrace();
                }
            }
        }

        // file returns to the value saved by the last apply, open or successful browse.
        file = oldFile;

        if (file != null && file.exists()) {
            SFEHandler.removeErrMsg(ResMgr.getMessage(CLASS, 0, "No SFE project file selected."));
        }
        else {
            SFEHandler.addErrMsg(ResMgr.getMessage(CLASS, 0, "No SFE project file selected."), 3);
            paramPanel.clearParameters();
        }

        massLoading = false;
    }


    public CloseRequestDescriptor closeRequest()
            throws SDKException {
        return new CloseRequestDescriptor(true);
    }

    public void close()
            throws SDKException {
    }

    /**
     * Refills the panel from the component's current parameters, then reloads file, oldFile, the
     * command line and setupDir from the stored properties. massLoading is false while parameters
     * are added, so any creation events take the duplicate-name path, and it becomes true once
     * loading ends.
     */
    public void open()
            throws SDKException {
        massLoading = false;

        try {
            params.clear();
            removeList.clear();
            paramPanel.clearParameters();
            for (Iterator it = component.getParameterIterator(); it.hasNext();
            ) {
              DtVariable param = (DtVariable) it.next();
                // File-valued parameters and those named imageFile or Run # are left off the
                // panel. The cast assumes every parameter is scalar; a failure ends the whole loop
                // through the catch below.
                if ( ( (DtScalarVariable) param).getValueObj() instanceof
                    FileValueType || param.getName().equals("imageFile")
                    ||param.getName().equals("Run #")) { //can't modify files here
                    continue;
                }
                paramPanel.addParameter(param);
            }
        }
        catch (Exception dtme) {
            dtme.printStackTrace();
        }

        try {
            DtScalarVariable var = (DtScalarVariable) component.getProperty("file");
            // Setting oldFile as well makes the stored path the one cancel returns to.
            file = new File(var.getValueObj().getAsString());
            oldFile = file;
            txtFilePath.setText(file.getPath());
            var = (DtScalarVariable) component.getProperty("ExecCommand");
            commandLine = var.getValueObj().getAsString();
		  setupDir = file.getParentFile();
            enableButtons(file);
        }
        catch (Exception dtme) {
            dtme.printStackTrace();
        }

        massLoading = true;
    }

    /**
     * Strips the component name and ": " from the front of the validation message, so C1: Could
     * not find file a.desc becomes Could not find file a.desc. For the no-file or could-not-find
     * messages it moves focus to the path field and selects its text. A message shorter than that
     * prefix throws in substring, and the exception is only printed.
     */
    public void navigateTo(ValidationResult vr)
            throws SDKException {
        try {
            String testStr = vr.getStringMsg();
            testStr = testStr.substring( (component.getName() + ": ").length());
            if (testStr.equalsIgnoreCase(ResMgr.getMessage(CLASS, 0, "No SFE project file selected."))
                || testStr.startsWith("Could not find file ")) {

                txtFilePath.grabFocus();
                txtFilePath.selectAll();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Tracks variable list events in params. A type 0 event is recorded with its original value
     * only during massLoading. A type 1 event removes the wrapper by name, queues the name in
     * removeList and returns. Outside massLoading, any other event adds the variable when params
     * has no entry of that name, and otherwise removes it from the panel.
     */
    private VariableListListener listener = new VariableListListener() {
        public void variableListChanged(VariableListEvent vle) {
            try {

                boolean found = false;
                boolean newVar = false;

                Variable var = vle.getVariable().getVariable();

                // event type 0: variable created, 1: variable deleted
                if (vle.getEventType() == 0) {
                    newVar = true;
		    if (massLoading) {
			params.add(new PCParameter((DtVariable)var));
			// The wrapper is already in params at this point. If the variable is not scalar, this
			// cast throws, no original value is recorded, and the catch below prints the error.
			Double origValue = new Double(((DtScalarVariable) var).getValueObj().getAsReal());
			origNames.add(((DtVariable)var).getName());
			origValues.add(origValue);
		    }
                }
                else if (vle.getEventType() == 1) {
                    found = true;
                    if (found) {
                        // The throwaway wrapper matches by name, so this removes the first params
                        // entry carrying the deleted variable's name.
                        params.remove(new PCParameter((DtVariable)var));
                        removeList.add(var.getName());
                    }
                    return;
                }

                if (!massLoading) {
                    for (Iterator it = params.iterator(); it.hasNext();) {
                        PCParameter pcvar = (PCParameter) it.next();
                        if (pcvar.getName().equals(var.getName())) {
                            found = true;
                        }
                    }

                    if (!found) {
                        params.add(new PCParameter((DtVariable)var));
                    }
                    else {
                        // massLoading is held true around the panel removal, so any events raised
                        // during it take the recording branch rather than this check, and it is
                        // then set back to false.
                        massLoading = true;
                        int index = 0;
                        paramPanel.removeParameter((DtVariable)var);
                        newVar = true;
                        massLoading = false;
                    }
                }

            }
            catch (Exception vle2) {
                vle2.printStackTrace();
            }
        }
    };


    /**
     * Wraps a DtVariable and forwards name, value list and mode to it, printing errors instead of
     * throwing them. Equality is by name alone, which is what lets LinkedList.remove find an entry
     * from a fresh wrapper.
     */
    public class PCParameter {

        private DtVariable var = null;

        public PCParameter(DtVariable var) {
            this.var = var;
        }

        public DtVariable getVar() {
            return var;
        }

        public String getName() {
            return var.getName();
        }

        public void setName(String s) {
            try {
                var.setName(s);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the variable's live value list, or null when it cannot be read.
         */
        public Collection getValue() {
            try {
                return var.getValueList();
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Empties the live list and copies the given values in; if the copy fails after the clear,
         * the list is left empty.
         */
        public void setValue(Collection valueList) {
            try {
                var.getValueList().clear();
                var.getValueList().addAll(valueList);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns -1 on failure, which fails apply's mode-1 check, so that name is left out of
         * inputOrder.
         */
        public int getMode() {
            try {
                return var.getMode();
            }
            catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        public void setMode(int i) {
            try {
                var.setMode(i);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean equals(Object obj) {
            if (obj instanceof PCParameter) {
                if (getName().equals( ( (PCParameter) obj).getName())) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * fileBrowser returns a File for a valid selection, null for an approved but unusable one, or
     * Boolean.FALSE when cancelled. Only a cancel returns early. A null result keeps the current
     * file, rewrites its path into the field and, if that file is valid, parses it again. After a
     * parse, a constraint table is added for each non-empty map.
     */
    public void handleBrowseButton(ActionEvent evt) {

        Object browseResult = fileBrowser();
        if (browseResult instanceof File) {
            oldFile = file;
            file = (File) browseResult;
        }
        else if (browseResult instanceof Boolean) {
            return;
        }

        if (file != null) {
            txtFilePath.setText(file.getAbsolutePath());
            if (enableButtons(file)) {
                parseParameters(file);

                if (lowerBoundsMap.size() > 0) {
                    tabInputConstraints.addInputLowerConstraintsTable();
                }

                if (upperBoundsMap.size() > 0) {
                    tabInputConstraints.addInputUpperConstraintsTable();
                }

                if (discreteMembersMap.size() > 0) {
                    tabInputConstraints.addInputDiscreteMembersTable();
                }
            }
        }
    }

    /**
     * Starts in the current file's directory, or in file itself when it is not a regular file, and
     * filters to directories and to names ending in .desc in any letter case. Returns the
     * selection only if it exists and is a regular file.
     */
    public Object fileBrowser() {
        JFileChooser chooser = new JFileChooser();

        if (file.isFile() && !file.isDirectory()) {
            chooser.setCurrentDirectory(file.getParentFile());
        }
        else {
            chooser.setCurrentDirectory(file);
        }

        chooser.addChoosableFileFilter(new FileFilter() {
            public boolean accept(File file) {
                if (!file.getName().toLowerCase().endsWith(".desc")
                    && !file.isDirectory()) {
                    return false;
                }
                else {
                    return true;
                }
            }

            public String getDescription() {
                return "*.desc";
            }
        });

        chooser.setDialogTitle(ResMgr.getMessage(CLASS, 0, "Select SFE project file..."));

        int result = chooser.showOpenDialog(this);

        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            if (selectedFile != null &&
                selectedFile.exists() &&
                selectedFile.isFile()) {
                return selectedFile;
            }
            else {
                return null;
            }
        }
        else {
            return Boolean.FALSE;
        }
    }

    /**
     * Returns true only for an existing path that is not a directory, and in that case clears
     * every message starting with the could-not-find text. For any other non-null path it posts
     * that message; for null it leaves messages alone. The Update button ends up enabled exactly
     * when this returns true.
     */
    private boolean enableButtons(File aFile) {
        boolean ret = false;
        if (aFile != null && aFile.exists() && !aFile.isDirectory()) {
            ret = true;
            SFEHandler.removeErrMsgStartingWith(ResMgr.getMessage(CLASS, 0, "Could not find file "));
        }
        else if (aFile != null) {
            ret = false;
            SFEHandler.addErrMsg(ResMgr.getMessage(CLASS, 0, "Could not find file " + file.getName() +
                                                 " in path (" + file.getParent() + ")"),
                               3);
        }

        btnUpdate.setEnabled(ret);
        return ret;
    }


    /**
     * Reads the description file in three phases: the parameter lines of the Inputs section, a
     * skip to the InputConstraints line, then constraint lines up to an uncommented
     * PotentialObjectives: line or the end of the file. It clears the panel and params first and
     * holds massLoading true throughout. An exception stops parsing where it occurred and is
     * printed.
     */
    public void parseParameters(File aFile) {
        massLoading = true;
        enableButtons(aFile);
        paramPanel.removeAllParameters();
        params.clear();
        BufferedReader in = null;
        try {
            if (aFile != null && aFile.exists()) {
                in = new BufferedReader(new FileReader(aFile));
                String temp = in.readLine();
                boolean newParam = false;
                // The loop runs until an uncommented line containing End Inputs; a commented one
                // does not stop it.
                while (
                        temp != null &&
                        (temp.indexOf("End Inputs") == -1 || temp.startsWith("#")))
                {
                    // An uncommented line containing Inputs is a section header. It is replaced by
                    // the next line, which is parsed in the same pass, and from then on every line
                    // is read as a parameter.
                    int i = temp.indexOf("Inputs");
                    if (i != -1 && !temp.startsWith("#")) {
                        newParam = true;
                        temp = in.readLine();
                    }

                    if (newParam) {
                        // The line is split on single spaces and tokens are used by position:
                        // token 1 is the name with dots turned into underscores, token 3 the
                        // declared type and token 5 the value. For the tokens A a.b C real E 1.5,
                        // this adds a_b as Real with value 1.5.
                        String[] tempStr = temp.trim().split(" ");
                        tempStr[1] = tempStr[1].replace('.', '_');
                        // A name already on the panel is skipped, so the first declaration of a
                        // name in the file wins.
                        if (paramPanel.getVariableByName(tempStr[1]) != null) {
                            temp = in.readLine();
                            continue;
                        }

                        String dataModelType = null;
                        if (tempStr[3].equals("real")) {
                            dataModelType = "com.elranex.datatype.Real";
                        }
                        else if (tempStr[3].equals("integer")) {
                            dataModelType = "com.elranex.datatype.Integer";
                        }
                        else {
                            // Without the real or integer keyword, the type follows the value: 7
                            // gives Integer, 7.5 gives Real and abc gives String.
                            try {
                                Integer.parseInt(tempStr[5]);
                                dataModelType = "com.elranex.datatype.Integer";
                            }
                            catch (NumberFormatException nfe) {
                                try {
                                    Double.parseDouble(tempStr[5]);
                                    dataModelType = "com.elranex.datatype.Real";
                                }
                                catch (Exception e) {
                                    dataModelType =
                                            "com.elranex.datatype.String";
                                }
                            }
                        }
                        paramPanel.addScalarParameter(tempStr[1], 1,
                                                      dataModelType, tempStr[5]);
                    }

                    temp = in.readLine();
                }

                //skipping other stuff
                while (temp != null && temp.indexOf("InputConstraints") == -1) {
                    temp = in.readLine();
                }

                // Fresh maps replace the previous ones on every parse that gets this far. When no
                // InputConstraints line was found, they stay empty.
                lowerBoundsMap = new HashMap();
                upperBoundsMap = new HashMap();
                discreteMembersMap = new HashMap();

                while (temp != null) {
                    int l, u, m, p;
                    String trimmed;
                    trimmed = temp.trim();

                    if (trimmed.indexOf("PotentialObjectives:") != -1 && !trimmed.startsWith("#")) {
                        break;
                    }

                    p = trimmed.indexOf("Parameter:");
                    l = trimmed.indexOf("LowerBound:");
                    u = trimmed.indexOf("UpperBound:");
                    m = trimmed.indexOf("Member:");
                    // For Parameter: x LowerBound: 0 UpperBound: 10, the tokens give name x, lower
                    // 0 and upper 10; without LowerBound:, the upper value sits at token 3
                    // instead. Keys keep their dots, unlike the parameter names above.
                    String[] tempStr = trimmed.split(" ");

                    if (p != -1 && !trimmed.startsWith("#")) {
                        if (l != -1) {
                            lowerBoundsMap.put(tempStr[1], tempStr[3]);
                        }

                        if (u != -1) {
                            upperBoundsMap.put(tempStr[1], tempStr[l != -1 ? 5 : 3]);
                        }

                        // m is the position of Member:, and token 2 is taken as that keyword, so
                        // Parameter: x Member: 1 2 3 stores " 1 2 3", which apply trims before
                        // splitting.
                        if (m != -1) {
                            discreteMembersMap.put(tempStr[1],
                                                   trimmed.substring(m +
                                    tempStr[2].length()));
                        }
                    }

                    temp = in.readLine();
                }

                in.close();
            }
        }
        catch (Exception f) {
            f.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // This runs after the finally block even when parsing failed, so the listener returns to
        // its duplicate-name path.
        massLoading = false;
    }

    /**
     * Shows the editor alone in a frame with no component. Each step that needs the component
     * fails into a catch that prints the trace, and closing the window exits the JVM.
     */
    public static void main(String[] args) {

        JFrame f = new JFrame();
        f.setSize(640, 480);
        SFEEditor dtp = new SFEEditor();
        try {
            dtp.initEditor((DtComponent) null, (ProgressRange) null);
        }
        catch (Exception dtme) {
            dtme.printStackTrace();
        }

        f.getContentPane().add(dtp);
        f.setVisible(true);

        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                System.exit(0);
            }
        });

    }

    /**
     * Returns the text between the first <search> and the first </search> after it, or an empty
     * string when either tag is missing or nothing lies between them. open_tag_length counts the
     * two angle brackets, so getTag("a", "x<a>hi</a>") takes index 4 up to 6, which is hi.
     */
    static public String getTag(String search, String larger) {

        int open_tag_length = (search.length() + 2);
        int open_tag_index = larger.indexOf("<" + search + ">");
        int close_tag_index;
        if (open_tag_index >= 0) {
            close_tag_index = larger.indexOf("</" + search + ">",
                                             open_tag_index);
            if (close_tag_index >= 0) {
                if (close_tag_index > (open_tag_index + open_tag_length)) {
					return
                            new String(larger.substring(open_tag_index +
                            open_tag_length, close_tag_index));
                }
                else {
                    return "";
                }
            }
        }

        return "";
    }

	/**
	 * These return the live maps from the latest parse that created them, or null if no parse has.
	 */
	public HashMap getDiscreteMembersMap() {
        return discreteMembersMap;
    }

    public HashMap getLowerBoundsMap() {
        return lowerBoundsMap;
    }

    public HashMap getUpperBoundsMap() {
        return upperBoundsMap;
    }

    public DtComponent getComponent() {
        return component;
    }




    /**
     * Reads the ExecCommand property, returning an empty string if it cannot be read.
     */
    public String getSFEExecutableString() {

        String SFEExecutableString = null;
        try {
            DtScalarVariable exec = (DtScalarVariable) component.getProperty("ExecCommand");
            SFEExecutableString = exec.getValueObj().getAsString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            SFEExecutableString = new String();
        }

        return SFEExecutableString;
    }

    /**
     * Reads the sfeBatchFileName property, which apply fills from the macro string, or returns an
     * empty string on failure.
     */
    public String getSFEMacroFilename() {

        String SFEMacroFilename = null;
        try {
            DtScalarVariable sh = (DtScalarVariable) component.getProperty("sfeBatchFileName");
            SFEMacroFilename = sh.getValueObj().getAsString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            SFEMacroFilename = new String();
        }

        return SFEMacroFilename;
    }

  /**
   * This lists the local file names of mode-2 File parameters. It returns an empty list if the
   * lookup fails.
   */
  public ArrayList getOutputFilenames() {
    try {
      Collection filesToWrite = VariableUtil.filterType(VariableUtil.filterMode(component.getParameterList(), 2), "com.elranex.datatype.File");
      Iterator iter = filesToWrite.iterator();

      ArrayList ipFiles = new ArrayList();


      DtScalarVariable temp;
      while (iter.hasNext()) {
        temp = (DtScalarVariable) iter.next();

        FileValueType valObj = ( (FileValueType) (temp.getValueObj()));

        ipFiles.add(valObj.getLocalFileName());
      }
      return ipFiles;
    }
    catch (Exception e) {

      e.printStackTrace();
      return new ArrayList();
    }
  }

    /**
     * Accepts names ending in .tgm in any letter case, whatever the directory.
     */
    class TgmNameFilter
            implements FilenameFilter {

        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(".tgm");
        }
    }

    /**
     * Accepts names ending in .plm in any letter case, whatever the directory.
     */
    class PlmNameFilter
            implements FilenameFilter {

        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(".plm");
        }
    }

  public File getFile() {
    return file;
  }
     public File getSetupDir(){
           return setupDir;
       }
       public CloseRequestDescriptor cancelRequest() throws SDKException {
           return null;
       }
    

}
