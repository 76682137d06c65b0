// Stand-in for the host's grid plug-in interface; the stand-in installs no grid plug-in, so nothing implements it.
package com.elranex.sdk.grid;

import com.elranex.sdk.grid.exceptions.RtGridException;
import com.elranex.sdk.log.Log;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtPlugin;
import com.elranex.sdk.runtime.Plugin;

import java.io.File;
import java.io.OutputStream;

public interface GridPlugin extends Plugin {
    MetaModel getMetaModel();

    /** Runs the command on the grid with those files sent and returned; gives its exit code. */
    int submitJobAndWait(String[] cmd, String input, OutputStream out, OutputStream err, String[] inputFiles,
            String[] outputFiles, File workingDir, Log log) throws RtGridException;

    String getJobStatusAsString();

    String getJobIDAsString();

    void terminateJob() throws RtGridException;

    void initEditor(DtPlugin plugin);

    GridOptionsPanel getOptionsPanel();

    String getOptionValueAsString(String option);

    DtPlugin getDtPlugin();
}
