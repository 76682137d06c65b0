// Stand-in for the iSIGHT client's local description file: its path, the program's arguments and the model of the program's output.
package com.elranex.isight.manager.local;

import com.elranex.isight.manager.DynamicDataModelManager;
import com.elranex.isight.publisher.IsightModel;

import java.util.Vector;

public class LocalRepositoryDataModel {
    private final IsightModel model = new IsightModel();
    private Vector isightArgs = new Vector();
    private String descriptionFile;

    public LocalRepositoryDataModel(DynamicDataModelManager manager) {
    }

    public void setIsightArgs(Vector args) {
        isightArgs = args;
    }

    public Vector getIsightArgs() {
        return isightArgs;
    }

    public void setDescriptionFile(String path) {
        descriptionFile = path;
    }

    public String getDescriptionFile() {
        return descriptionFile;
    }

    public IsightModel getModel() {
        return model;
    }
}
