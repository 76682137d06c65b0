package com.elranex.component.matlab.utils;

import com.elranex.sdk.resmgr.ResMgr;

/**
 * Action of type "Command" holding MATLAB command text, or of type "MScript" once it names the
 * File parameter that holds the script.
 */
public class Command extends Action {

    private static final transient Class<?> CLASS = Command.class;

    // default name of the M-script action of a new MATLAB Component
    public static final String DEFAULT_MSCRIPT_NAME = ResMgr.getMessage(CLASS, 61870, "M-Script");

    private String command = "";
    private boolean commandChanged = false;
    private String fileParameterName = "";

    public Command() {
        type = "Command";
    }

    public String getCommand() {
        return command;
    }

    /**
     * Marks the text as changed, so that an M-script's file is rewritten from it.
     */
    public void setCommand(String command) {
        this.command = command;
        commandChanged = true;
    }

    public boolean getCommandChanged() {
        return commandChanged;
    }

    public String getFileParameterName() {
        return fileParameterName;
    }

    /**
     * Naming a File parameter makes this action an M-script.
     */
    public void setFileParameterName(String fileParameterName) {
        this.fileParameterName = fileParameterName;
        type = "MScript";
    }
}
