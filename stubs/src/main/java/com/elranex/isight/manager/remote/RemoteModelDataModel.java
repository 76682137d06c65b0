// Stand-in for the iSIGHT client's data model of a description file's contents: the program (LoadSource) lists its run modes and parameters.
package com.elranex.isight.manager.remote;

import com.elranex.common.Util;
import com.elranex.isight.common.LoadSource;
import com.elranex.isight.manager.DynamicDataModelManager;
import com.elranex.isight.parameters.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemoteModelDataModel {
    private final DynamicDataModelManager manager;
    private ArrayList<Parameter> parameters;
    private final List<String> runModes = new ArrayList<>();

    public RemoteModelDataModel(DynamicDataModelManager manager) {
        this.manager = manager;
    }

    /** The description file's parameters (mode 10 input, 11 output), in its order. */
    public ArrayList<Parameter> getParameters() {
        describe();
        return parameters;
    }

    /** The run modes the description file names. */
    public List<String> getRunModes() {
        describe();
        return runModes;
    }

    /** Runs "program -describe file": a line "runmode name" or "input|output type name value [discrete values]" each. */
    private void describe() {
        if (parameters != null) {
            return;
        }
        String file = manager.getRepositoryDataModel().getDescriptionFile();
        StringBuffer out = new StringBuffer();
        StringBuffer err = new StringBuffer();
        int code = Util.runSystemCommand(new String[] {LoadSource.getSource(), "-describe", file}, null, out, err,
                null, null, 60000L);
        if (code != 0) {
            throw new IllegalStateException("iSIGHT cannot read " + file + ": " + err.toString().trim());
        }
        parameters = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("runmode")) {
                runModes.add(f[1]);
            } else if (f.length >= 4) {
                String type = "com.elranex.datatype." + Character.toUpperCase(f[1].charAt(0)) + f[1].substring(1);
                parameters.add(new Parameter(f[2], f[0].equals("input") ? Parameter.INPUT : Parameter.OUTPUT, type,
                        f[3], Arrays.asList(f).subList(4, f.length)));
            }
        }
    }
}
