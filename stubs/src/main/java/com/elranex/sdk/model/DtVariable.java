// Stand-in for the host's design-model variable; the same classes hold the run-time values of a context.
package com.elranex.sdk.model;

import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DtVariable implements Variable, DtModelElement, Comparable<Object> {
    public static final int ROLE_PARAMETER = 1;
    public static final int ROLE_PROPERTY = 2;

    protected String name;
    protected String tag;
    protected int role;
    protected int mode;
    protected String type;
    protected String description;
    protected DtVariable parentVariable;
    protected DtComponent parentComponent;
    /** "view\u0000key" to value, for app data and view data alike. */
    protected final Map<String, String> appData = new LinkedHashMap<>();
    protected final Map<String, String> viewData = new LinkedHashMap<>();
    protected String id = java.util.UUID.randomUUID().toString();
    protected String displayName;
    /** Set when the variable was made by tag: a rename then leaves the tag alone. */
    boolean tagKept;

    protected DtVariable(String name, String type, int role, int mode) {
        this.name = name;
        this.tag = name;
        this.type = type;
        this.role = role;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    /** Variables sort by name. */
    public int compareTo(Object other) {
        return name.compareTo(((DtVariable) other).getName());
    }

    /**
     * Renames the variable; the model's handlers hear of it (event 3, change 2, old leaf name). A parameter keeps
     * its tag (other components' references hold it); a member made by name takes its new name as its tag.
     */
    public void setName(String newName) throws VariableException {
        String old = name;
        name = newName;
        if (!tagKept && parentVariable != null && (tag == null || tag.equals(old))) {
            tag = newName;
        }
        DtModelManager mm = getModelManager();
        if (mm != null && !newName.equals(old)) {
            try {
                mm.fireModelChanged(new DtModelEvent(DtModelEvent.ELEMENT_CHANGED, DtModelEvent.CHANGE_NAME, this,
                        getParentComponent(), old, newName));
            } catch (Exception e) {
                throw new VariableException(e);
            }
        }
    }


    /** The run-time variable behind this one: in the stand-in the same object. */
    public Variable getRuntimeVariable() {
        return this;
    }

    private com.elranex.sdk.vars.ProblemInfo problemInfo;

    @Override
    public com.elranex.sdk.vars.ProblemInfo getProblemInfo() {
        return problemInfo;
    }

    public void setProblemInfo(com.elranex.sdk.vars.ProblemInfo problemInfo) {
        this.problemInfo = problemInfo;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The parent variable, else the parent component. */
    public DtModelElement getParent() {
        return parentVariable != null ? parentVariable : parentComponent;
    }

    /** The values of an array, the members of an aggregate; none for a scalar. */
    public java.util.List<?> getValueList() {
        return java.util.Collections.emptyList();
    }

    public int getRole() {
        return role;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getType() {
        return type;
    }

    /** Whether the variable's values go to the results database. */
    private boolean saveToDB;

    @Override
    public boolean isSaveToDB() {
        return saveToDB;
    }

    public void setSaveToDB(boolean saveToDB) throws com.elranex.sdk.model.exceptions.DtModelException {
        this.saveToDB = saveToDB;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Variable getParentVariable() {
        return parentVariable;
    }

    void setParentVariable(DtVariable parent) {
        this.parentVariable = parent;
    }

    /** The data flows (see DtComponent.getDataFlowList) that this variable of that component is an end of. */
    public java.util.Collection<MappingDescriptor> getMapping(DtComponent component, int kind)
            throws com.elranex.sdk.model.exceptions.DtModelException {
        java.util.List<MappingDescriptor> result = new java.util.ArrayList<>();
        java.util.List<DtDataFlow> flows = new java.util.ArrayList<>(component.getDataFlowList());
        if (component.getParentComponent() != null) {
            flows.addAll(component.getParentComponent().getDataFlowList());
        }
        for (DtDataFlow f : flows) {
            if (f.getFrom() == this || f.getTo() == this) {
                result.add(new MappingDescriptor(f, f.getFrom() == this ? f.getTo() : f.getFrom()));
            }
        }
        return result;
    }

    public DtComponent getParentComponent() {
        return parentVariable != null ? parentVariable.getParentComponent() : parentComponent;
    }

    void setParentComponent(DtComponent component) {
        this.parentComponent = component;
    }

    public DtModelManager getModelManager() {
        DtComponent c = getParentComponent();
        return c == null ? null : c.getModelManager();
    }

    public String getAppData(String view, String key) {
        return appData.get(view + '\0' + key);
    }

    public void setAppData(String view, String key, String value) {
        put(appData, view, key, value);
    }

    public String getViewData(String view, String key) {
        return viewData.get(view + '\0' + key);
    }

    public void setViewData(String view, String key, String value) {
        put(viewData, view, key, value);
    }

    static void put(Map<String, String> map, String view, String key, String value) {
        if (value == null) {
            map.remove(view + '\0' + key);
        } else {
            map.put(view + '\0' + key, value);
        }
    }

    /** App data keyed "view\u0000key", as the model file stores it. */
    public Map<String, String> getAppDataMap() {
        return appData;
    }

    public Map<String, String> getViewDataMap() {
        return viewData;
    }

    /** A deep copy with no parent. */
    public abstract DtVariable copy();

    protected <T extends DtVariable> T copyCommon(T v) {
        v.tag = tag;
        v.id = id;
        v.displayName = displayName;
        v.tagKept = tagKept;
        v.description = description;
        v.appData.putAll(appData);
        v.viewData.putAll(viewData);
        return v;
    }

    @Override
    public String toString() {
        return name;
    }

    /** A deep copy with no parent, as {@link #copy()}. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /** Sets the datatype (com.elranex.datatype.Real, ...). */
    public void setType(String type) {
        this.type = type;
    }
}
