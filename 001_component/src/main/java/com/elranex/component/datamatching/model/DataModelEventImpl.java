/*
 * Immutable data model event that only carries the kind of change it reports, passed to whatever
 * receives DataModelEvent objects.
 */
package com.elranex.component.datamatching.model;

import com.elranex.component.datamatching.api.model.DataModelChangeType;
import com.elranex.component.datamatching.api.model.DataModelEvent;

public class DataModelEventImpl implements DataModelEvent {

    private final DataModelChangeType type;

    public DataModelEventImpl(DataModelChangeType type) {
        this.type = type;
    }

    public DataModelChangeType getChangeType() {
        return type;
    }

}
