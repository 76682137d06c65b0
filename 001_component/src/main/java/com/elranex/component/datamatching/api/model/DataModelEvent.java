package com.elranex.component.datamatching.api.model;

/**
 * Data model change event
 */
public interface DataModelEvent {

    /**
     * @return type of data model change
     */
    DataModelChangeType getChangeType();
}
