package com.elranex.component.datamatching.api.model;

/**
 * A listener for data model changes.
 */
public interface DataModelListener {

    /**
     * Invoked when there is a change to the data model
     * 
     * @param evt data model change event
     */
    void dataModelChanged(DataModelEvent evt);
}
