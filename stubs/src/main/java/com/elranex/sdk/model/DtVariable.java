// Stand-in for the host's design-model variable; the same classes hold the run-time values of a context.
package com.elranex.sdk.model;

import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DtVariable implements Variable, DtModelElement {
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

    /** Renames the variable; the model's handlers hear of it (event 3, change 2, old leaf name). */
    public void setName(String newName) throws VariableException {
        String old = name;
        name = newName;
        if (tag == null || tag.equals(old)) {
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

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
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
        v.description = description;
        v.appData.putAll(appData);
        v.viewData.putAll(viewData);
        return v;
    }

    @Override
    public String toString() {
        return name;
    }
}
