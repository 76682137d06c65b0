// Stand-in for the host's model-change event as handlers receive it.
package com.elranex.sdk.model;

import java.util.ArrayList;
import java.util.List;

public class DtModelEvent {
    public static final int ELEMENT_ADDED = 1;
    public static final int ELEMENT_REMOVED = 2;
    public static final int ELEMENT_CHANGED = 3;
    public static final int ACCUMULATED = 10;

    /** Change type of a rename: the old value is the leaf name. */
    public static final int CHANGE_NAME = 2;

    private final int eventType;
    private final int changeType;
    private final DtModelElement element;
    private final DtComponent parentComp;
    private final Object oldValue;
    private final Object newValue;
    private final List<DtModelEvent> accumulated = new ArrayList<>();

    public DtModelEvent(int eventType, int changeType, DtModelElement element, DtComponent parentComp,
            Object oldValue, Object newValue) {
        this.eventType = eventType;
        this.changeType = changeType;
        this.element = element;
        this.parentComp = parentComp;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getEventType() {
        return eventType;
    }

    /** What the event is about: 2 a variable, 1 a component, 0 anything else. */
    public int getSourceType() {
        return element instanceof DtVariable ? 2 : element instanceof DtComponent ? 1 : 0;
    }

    public int getChangeType() {
        return changeType;
    }

    public DtModelElement getModelElement() {
        return element;
    }

    /** The element the event is about. */
    public Object getSource() {
        return element;
    }

    public DtComponent getParentCompForEvent() {
        return parentComp;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public List<DtModelEvent> getAccumulatedEvents() {
        return accumulated;
    }
}
