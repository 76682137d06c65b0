// Stand-in for the iSIGHT client's data models of one program: its description file (repository), its parameters (model), its process.
package com.elranex.isight.manager;

import com.elranex.isight.manager.local.LocalRepositoryDataModel;
import com.elranex.isight.manager.remote.RemoteModelDataModel;
import com.elranex.isight.manager.remote.RemoteProcessDataModel;

public class DynamicDataModelManager {
    private LocalRepositoryDataModel repositoryDataModel;
    private RemoteModelDataModel modelDataModel;
    private RemoteProcessDataModel processDataModel;

    public LocalRepositoryDataModel getRepositoryDataModel() {
        return repositoryDataModel;
    }

    public void setRepositoryDataModel(LocalRepositoryDataModel m) {
        repositoryDataModel = m;
    }

    public RemoteModelDataModel getModelDataModel() {
        return modelDataModel;
    }

    public void setModelDataModel(RemoteModelDataModel m) {
        modelDataModel = m;
    }

    public RemoteProcessDataModel getProcessDataModel() {
        return processDataModel;
    }

    public void setProcessDataModel(RemoteProcessDataModel m) {
        processDataModel = m;
    }
}
