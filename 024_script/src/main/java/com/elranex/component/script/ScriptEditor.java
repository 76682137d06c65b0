/*
 * Desktop editor for a script component. initEditor builds a ScriptEditorPanel, open loads the
 * component's "script" property and its saved view config into that panel, and apply writes the
 * edited text, parameters and config back. closeRequest asks the user before closing when the
 * panel reports a syntax error. A syntax error is recorded by putting ERROR_PREFIX in front of the
 * stored text: apply adds it and open strips it, so the marker is never shown in the editor.
 * initEditor must run before the other methods, and destroy sets the panel to null.
 */
package com.elranex.component.script;

import com.elranex.common.i18n.IString;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.desktop.sdk.gui.ScriptEditorPanel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.Script;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.validation.ValidationResult;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JOptionPane;

/**
 *
 * The ScriptEditor object is an editor for the Script component deriving from AbstractDesktopEditor.
 * This editor shows the script contents, a list of parameters and test controls.
 */
public class ScriptEditor
extends AbstractDesktopEditor
{
    private static final transient Class<?> CLASS = ScriptEditor.class;

    /** app data application string for the script */
    public static final String SCRIPT_SUBSYSTEM = "com.elranex.component.script";
    /** app data tag for preferred size */
    public static final String SCRIPT_EDITOR_CONFIG = "editorConfig";

    /**
     * Created by initEditor and set to null by destroy; the other methods use it without a null
     * check.
     */
    private ScriptEditorPanel editorPanel = null;
    /** prefix to two-slash comment token indicating that script contains an error. */
    public static final String ERROR_PREFIX = "//*ERROR*\n";

    /**
     * Descriptions attached to the three globals built by getDtGlobals.
     */
    private static final IString JOBLOG_DESCRIPTION = new IString(CLASS, 7858, "Log to use to display messages from inside the Script.");
    private static final IString RUNENV_DESCRIPTION = new IString(CLASS, 40537, "Runtime Environment of the executing component.  Can be used to access Parameter, Properties, and Plugins.");
    private static final IString LOCALDIR_DESCRIPTION = new IString(CLASS, 7671, "Runtime working directory of the component.  Can be used to write temporary files.");

    /**
     * initialize the ScriptEditor and create its editor panel.
     */
    public void initEditor(DtComponent dtComponent, ProgressRange p) throws SDKException
    {
        super.initEditor(dtComponent, p);

        // The progress range is optional, so progress is reported only when one is supplied.
        if (p!=null)
            p.setProgress(10);

        editorPanel = new ScriptEditorPanel();
        editorPanel.setAllowTest(true);
        editorPanel.setDefaultLanguage(Script.Language.JYTHON);
        editorPanel.setTitle("");
        setLayout(new BorderLayout());
        add(editorPanel, BorderLayout.CENTER);

        if (p!=null)
            p.setProgress(100);
    }

    public void open() throws SDKException
    {
        try
        {
            // The stored text may begin with the error marker that apply adds.
            String scriptText = ((DtScalarVariable)component.getPropertyByTag("script")).getValueObj().getAsString();

            if (scriptText.startsWith(ERROR_PREFIX))
                scriptText = scriptText.substring(ERROR_PREFIX.length());

            // Blank or whitespace-only text gives a null script, so the panel starts with no
            // script at all. Loaded text is tagged DYNAMICJAVA even though the panel's default
            // language is JYTHON.
            Script script = scriptText.trim().length() > 0 ? new Script(scriptText, Script.Language.DYNAMICJAVA) : null;

            // Reads the config that savePreferredSize stored; before any config has been saved,
            // the panel opens expanded instead.
            String preferredConfigStr = component.getViewData(SCRIPT_SUBSYSTEM, SCRIPT_EDITOR_CONFIG);
            if (preferredConfigStr != null)
            {
                editorPanel.setConfigString(preferredConfigStr);
            }
            else
            {
                editorPanel.setExpanded(true);
            }
            
            editorPanel.setScript(script);
            editorPanel.setParameters(component, "Script");
            editorPanel.setGlobals(getDtGlobals());

        }
        catch (Exception e)
        {
            // Any failure, such as a missing property or a failed cast, is rethrown as an
            // SDKException that carries the cause's message.
            throw new SDKException(e,
                    new IString(CLASS, 1250, "Error initializing Script component Editor: {0}", e.getMessage()));
        }
    }

    protected Collection<ScriptEditorPanel.GlobalVariable> getDtGlobals() throws IOException
    {
        // Takes the globals from the panel's test runtime environment for this component.
        RuntimeEnv rtenv = editorPanel.getTestRuntimeEnv(component);
        Collection<ScriptEditorPanel.GlobalVariable> globals = new ArrayList<ScriptEditorPanel.GlobalVariable>(3);
        globals.add(new ScriptEditorPanel.GlobalVariable("jobLog", rtenv.getJobLog(), "Log", JOBLOG_DESCRIPTION));
        globals.add(new ScriptEditorPanel.GlobalVariable("runtimeEnv", rtenv, "RuntimeEnv", RUNENV_DESCRIPTION));
        try
        {
            // localDir is added only when the runtime can supply it; on RtException it is logged
            // and skipped, and the list holds just jobLog and runtimeEnv.
            globals.add(new ScriptEditorPanel.GlobalVariable("localDir", rtenv.getLocalDir(), "File", LOCALDIR_DESCRIPTION));
        }
        catch (RtException e)
        {
            SysLog.log(4, e);
        }
        return globals;
    }

    public void close() throws SDKException
    {
        editorPanel.close();
    }

    public void apply(boolean testMode) throws SDKException
    {
        try
        {
            Script script = editorPanel.getScript();
            String scriptText;

            if (script != null)
            {
                scriptText = script.getScriptString();
            }
            else
            {
                // An empty editor is stored as "", not null.
                scriptText = "";
            }

            // Mark the script text if it has syntax errors.
            if (editorPanel.checkSyntax() != null)
            {
                // A non-null result from checkSyntax means the script has an error, so the stored
                // text is flagged; validation and the next open both look for this marker.
                scriptText = ERROR_PREFIX + scriptText;
            }

            DtScalarVariable scriptProperty = (DtScalarVariable)component.getPropertyByTag("script");
            DtScalarVariable needsLocalDirProperty = (DtScalarVariable)component.getPropertyByTag("needsLocalDir");
            // needsLocalDir records whether the script uses the localDir global offered by
            // getDtGlobals.
            needsLocalDirProperty.getValueObj().setValue(editorPanel.isGlobalUsed("localDir"));

            scriptProperty.getValueObj().setValue(scriptText);
            editorPanel.applyParameterChanges(component);

        }
        catch (Exception e)
        {
            // Errors are shown to the user instead of being thrown, so apply returns normally
            // after a failure.
            ExceptionHandler.showSystemError(this, e,
                    new IString(CLASS, 74648, "Error applying changes in the Script Editor: "));
        }

        // Runs even when the steps above failed, so the panel config is still saved.
        savePreferredSize(component);
    }

    public void cancel() throws SDKException
    {

    }

    public void destroy(ProgressRange p)
    {
        // After this, any other method would fail on the null panel.
        this.editorPanel = null;
        removeAll();
    }

    public CloseRequestDescriptor closeRequest() throws SDKException
    {
        CloseRequestDescriptor desc = null;

        // Check for syntax errors
        String errMsg = editorPanel.checkSyntax();
        // With no syntax error, closing is allowed without asking.
        if (errMsg == null)
        {
            desc = new CloseRequestDescriptor( true );
        }
        else
        {
            // Long compiler messages are cut to three lines to keep the dialog short.
            errMsg = trimToNLines(errMsg, 3);
            int confirm = JOptionPane.showConfirmDialog(this,
                    ResMgr.getMessage(CLASS, 43374, "There is an error in the script:\n\n{0}\n\nDo you still want to close the editor?", errMsg),
                    ResMgr.getMessage(CLASS, 86808, "Script Error"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // Yes closes the editor despite the error; No refuses the close request.
            if (confirm == JOptionPane.YES_OPTION)
                desc = new CloseRequestDescriptor( true );
            else
                desc = new CloseRequestDescriptor( false, null, false );
        }
        return desc;
    }

    /**
     * If 's' is more than N-lines long, return just the first N lines.  otherwise 's'.
     */
    private static String trimToNLines( String s, int nLines )
    {
        // special case if clearly less than nlines, just return it.  this avoids the loop
        // and substring call below, in normal cases (it's just a minor optimization).
        if (s.length() < (nLines * 80))
            return s;
        
        // Walks forward to the Nth line break. With nLines=3, the loop stops on the third '\n',
        // and the substring ends just before it, giving three lines. If the text has fewer breaks,
        // indexOf returns -1 and the whole text is returned.
        int nextlinebreak = s.indexOf( '\n');
        int linecount=1;
        while(nextlinebreak >= 0 && linecount < nLines)
        {
            nextlinebreak = s.indexOf('\n', nextlinebreak+1 );
            linecount++;
        }
        if (nextlinebreak < 0)
            return s;
        else
            return s.substring( 0, nextlinebreak );
    }

    public void navigateTo( ValidationResult result ) throws SDKException
    {
        // Adds nothing to the inherited navigation.
        super.navigateTo( result );
    }

    /**
     * Save the AppData information needed for preserving the preferred size and parameter config for each script component instance.
     */
    public void savePreferredSize(DtComponent component)
    {
        try
        {
            // Stores the panel's config string, which open reads back for this component.
            component.setViewData(SCRIPT_SUBSYSTEM, SCRIPT_EDITOR_CONFIG, editorPanel.getConfigString());
        }
        catch (Exception e)
        {
            // Failures are logged and not thrown, so apply still finishes.
            SysLog.log(3, e);
        }
    }
}
