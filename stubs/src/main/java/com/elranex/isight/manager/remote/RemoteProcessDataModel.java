// Stand-in for the iSIGHT client's data model of the running program (the stand-in's client keeps the process itself).
package com.elranex.isight.manager.remote;

import com.elranex.isight.manager.DynamicDataModelManager;

public class RemoteProcessDataModel {
    public RemoteProcessDataModel(DynamicDataModelManager manager) {
    }
}
