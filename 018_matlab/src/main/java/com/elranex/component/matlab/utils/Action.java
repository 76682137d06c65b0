package com.elranex.component.matlab.utils;

/**
 * One entry of an action list: a command, an M-script or a set of mappings. The type is one of
 * "Command", "MScript" or "Mapping"; only enabled actions are run.
 */
public abstract class Action {

    protected String type = "";
    protected String identifier = "";
    protected boolean enable = true;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
