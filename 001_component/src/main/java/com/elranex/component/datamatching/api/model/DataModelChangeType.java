package com.elranex.component.datamatching.api.model;

/**
 * Types of possible data model changes
 */
public enum DataModelChangeType {

    /**
     * Reported to each DataModelListener through the event's getChangeType.
     */
    TARGET,
    SIMULATION,
    FILTER,
    INTERPOLATION,
    TARGETCHANGE,
    CUSTOMFUNCTIONDELETE

}
