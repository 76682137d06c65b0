// Stand-in for the host's design-model component: properties, parameters, children, app and view data, handler and API.
package com.elranex.sdk.model;

import com.elranex.sdk.component.ComponentAPI;
import com.elranex.sdk.component.ComponentHandler;
import com.elranex.sdk.component.DefaultComponentAPI;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.exceptions.DtElementNotFoundException;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.version.Version;
import com.elranex.sdk.vars.Variable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DtComponent implements DtModelElement {
    private String name;
    private final MetaModel metaModel;
    private String id = UUID.randomUUID().toString();
    private final List<DtVariable> properties = new ArrayList<>();
    private final List<DtVariable> parameters = new ArrayList<>();
    private final List<DtComponent> children = new ArrayList<>();
    private final Map<String, String> appData = new LinkedHashMap<>();
    private final Map<String, String> viewData = new LinkedHashMap<>();
    private DtComponent parent;
    private DtModelManager modelManager;
    private ComponentHandler handler;
    private Version writtenVersion;

    public DtComponent(MetaModel metaModel, String name) {
        this.metaModel = metaModel;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Renames the component; the model's handlers hear of it (event 3, change 8, the component the source). */
    public void setName(String name) {
        String old = this.name;
        this.name = name;
        DtModelManager mm = getModelManager();
        if (mm != null && !name.equals(old)) {
            try {
                mm.fireModelChanged(new DtModelEvent(DtModelEvent.ELEMENT_CHANGED, 8, this, parent, old, name));
            } catch (DtModelException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public String getID() {
        return id;
    }

    /** Gives the component the ID it had when its model was saved. */
    public void setID(String id) {
        this.id = id;
    }

    public MetaModel getMetaModel() {
        return metaModel;
    }

    public DtModelManager getModelManager() {
        return parent != null ? parent.getModelManager() : modelManager;
    }

    void setModelManager(DtModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public DtComponent getParentComponent() {
        return parent;
    }

    /** The version of the host that wrote the model this component was read from; null for a new one. */
    public Version getWrittenVersion() {
        return writtenVersion;
    }

    public void setWrittenVersion(Version v) {
        writtenVersion = v;
    }

    private com.elranex.sdk.component.ComponentEditor editor;

    /** The component's editor (the descriptor's editor class, not yet opened), made on first use; null without one. */
    public com.elranex.sdk.component.ComponentEditor getEditor() throws DtModelException {
        if (editor == null && metaModel.getRoleClassName(MetaModel.EDITOR) != null) {
            Object e = metaModel.newRoleInstance(MetaModel.EDITOR);
            editor = e instanceof com.elranex.sdk.component.ComponentEditor ? (com.elranex.sdk.component.ComponentEditor) e
                    : null;
        }
        return editor;
    }

    /** The flows into the child's inputs: each takes this component's parameter of the same name (see stubs/README.md). */
    public List<DtDataFlow> getToDataFlowList(DtComponent child) {
        List<DtDataFlow> flows = new ArrayList<>();
        for (DtVariable to : child.getParameterList()) {
            DtVariable from = lookup(parameters, to.getName(), false);
            if (from != null && (to.getMode() == Variable.MODE_INPUT || to.getMode() == Variable.MODE_INOUT)) {
                flows.add(new DtDataFlow(from, to));
            }
        }
        return flows;
    }

    /**
     * A component is its own reference root unless it stands for a referenced model: then that model's
     * root (a library model is read anew, a partner's from the partner service).
     */
    public DtComponent getReferenceRoot() throws DtModelException {
        ReferenceLocation loc = getReferenceLocation();
        if (loc == null) {
            return this;
        }
        com.elranex.sdk.library.LibraryRecord d = loc.getModelDetails();
        try {
            if (loc.getType() == 2) {
                return (DtComponent) getModelManager().getModelElement(d.getID());
            } else if (loc.getType() == 3) {
                return com.elranex.sdk.pse.SysPSE.getPSE().getPartnerModel(loc.getPartnerId().getPartnerId(),
                        d.getFolderPathAndObjectName(), d.getVersion());
            }
            byte[] model = com.elranex.sdk.library.SysLibrary.getLibrary()
                    .fetch(d.getFolderPathAndObjectName(), d.getVersion(), true).getBytes();
            return DtModelManager.createModel(new java.io.ByteArrayInputStream(model)).getRootComponent();
        } catch (com.elranex.library.exception.AccessControlException e) {
            throw new com.elranex.sdk.model.exceptions.DtAccessControlException(e);
        } catch (DtModelException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new DtModelException(e, "Cannot load the model of reference " + name + ": " + e.getMessage());
        }
    }

    /** The location of the model this component references (kept in its app data); null when none. */
    public ReferenceLocation getReferenceLocation() {
        return ReferenceLocation.read(this);
    }

    /**
     * Sets the location (null: none). A given interface becomes the component's parameters: those it
     * lacks are removed, those it adds (or changes in type, structure or mode) are added; a null one
     * leaves the parameters as they are.
     */
    public void setReferenceLocation(ReferenceLocation loc, ModelInterface intf) throws DtModelException {
        ReferenceLocation.write(this, loc);
        if (intf == null) {
            return;
        }
        DtVariableList vars = intf.getVariableCollection();
        for (DtVariable p : getParameterList()) {
            DtVariable v = (DtVariable) vars.get(p.getName());
            if (v == null || !DtUtils.variablesMatch(p, v) || p.getMode() != v.getMode()) {
                removeParameter(p);
            }
        }
        for (DtVariable v : vars) {
            if (!hasParameter(v.getName())) {
                addParameter(v.copy());
            }
        }
    }

    /** True for a component that stands for a referenced model (it has a location). */
    public boolean isReference() {
        return getReferenceLocation() != null;
    }

    /** True when the component lies in the other (or is it): referencing that would run itself. */
    public boolean isCircularReferenceWith(DtComponent other) {
        for (DtComponent c = this; c != null; c = c.parent) {
            if (c == other) {
                return true;
            }
        }
        return false;
    }

    private final List<DtApproximation> approximations = new ArrayList<>();
    private DtApproximation activeApproximation;

    /** The component's approximations (an Approximation component has one). */
    public List<DtApproximation> getApproximationList() {
        return new ArrayList<>(approximations);
    }

    public void addApproximation(DtApproximation approximation) {
        approximation.setParentComponent(this);
        approximations.add(approximation);
    }

    /** The approximation that the host evaluates in place of the component's runtime, or null. */
    public DtApproximation getActiveApproximation() {
        return activeApproximation;
    }

    public void setActiveApproximation(DtApproximation approximation) {
        activeApproximation = approximation;
    }

    /** The active sub-flow approximation; none is set up in the stand-in. */
    public Object getActiveSubflowApproximation() {
        return null;
    }

    // ---- properties

    public List<DtVariable> getPropertyList() {
        return new ArrayList<>(properties);
    }

    public DtVariable getProperty(String propName) throws DtModelException {
        return find(properties, propName, false, "property");
    }

    public DtVariable getPropertyByTag(String tag) throws DtModelException {
        return find(properties, tag, true, "property");
    }

    public boolean hasProperty(String propName) {
        return lookup(properties, propName, false) != null;
    }

    public boolean hasPropertyByTag(String tag) {
        return lookup(properties, tag, true) != null;
    }

    public void addProperty(DtVariable var) {
        add(properties, var);
    }

    public void removeProperty(String propName) throws DtModelException {
        removeProperty(getProperty(propName));
    }

    public void removeProperty(DtVariable var) {
        properties.remove(var);
    }

    public void removePropertyByTag(String tag) throws DtModelException {
        removeProperty(getPropertyByTag(tag));
    }

    // ---- parameters

    public List<DtVariable> getParameterList() {
        return new ArrayList<>(parameters);
    }

    public Iterator<DtVariable> getParameterIterator() {
        return getParameterList().iterator();
    }

    /** The parameters as a collection of variables, looked up by name, tag or ID. */
    public DtVariableList getParameterVarCollection() {
        return new DtVariableList(parameters);
    }

    /** The properties as a collection of variables, looked up by name, tag or ID. */
    public DtVariableList getPropertyVarCollection() {
        return new DtVariableList(properties);
    }

    /**
     * The data flows of this component's sub-flow, as the stand-in's job engine passes values: from
     * each parameter of this component to its child's input (or in-out) parameter of the same name,
     * and from each child's output (or in-out) parameter to this component's parameter of that name.
     */
    public List<DtDataFlow> getDataFlowList() throws DtModelException {
        List<DtDataFlow> flows = new ArrayList<>();
        for (DtComponent child : children) {
            for (DtVariable v : child.parameters) {
                DtVariable mine = lookup(parameters, v.getName(), false);
                if (mine != null && (v.getMode() == Variable.MODE_INPUT || v.getMode() == Variable.MODE_INOUT)) {
                    flows.add(new DtDataFlow(mine, v));
                }
                if (mine != null && (v.getMode() == Variable.MODE_OUTPUT || v.getMode() == Variable.MODE_INOUT)) {
                    flows.add(new DtDataFlow(v, mine));
                }
            }
        }
        return flows;
    }

    public Iterator<DtDataFlow> getDataFlowIterator() throws DtModelException {
        return getDataFlowList().iterator();
    }

    public DtVariable getParameter(String paramName) throws DtModelException {
        return find(parameters, paramName, false, "parameter");
    }

    public DtVariable getParameterByTag(String tag) throws DtModelException {
        return find(parameters, tag, true, "parameter");
    }

    public boolean hasParameter(String paramName) {
        return lookup(parameters, paramName, false) != null;
    }

    public boolean hasParameterByTag(String tag) {
        return lookup(parameters, tag, true) != null;
    }

    /** Adds a parameter; the model's handlers hear of it (event 1). */
    public void addParameter(DtVariable var) throws DtModelException {
        add(parameters, var);
        fire(DtModelEvent.ELEMENT_ADDED, var);
    }

    public void removeParameter(String paramName) throws DtModelException {
        removeParameter(getParameter(paramName));
    }

    /** Removes a parameter; the model's handlers hear of it (event 2). */
    public void removeParameter(DtVariable var) throws DtModelException {
        if (parameters.remove(var)) {
            fire(DtModelEvent.ELEMENT_REMOVED, var);
            // The host also hands the removal on at the end of the edit, inside an accumulated event.
            DtModelManager mm = getModelManager();
            if (mm != null) {
                DtModelEvent acc = new DtModelEvent(DtModelEvent.ACCUMULATED, 0, null, this, null, null);
                acc.getAccumulatedEvents().add(new DtModelEvent(DtModelEvent.ELEMENT_REMOVED, 0, var, this, null, null));
                mm.fireModelChanged(acc);
            }
        }
    }

    public void removeParameters(List<DtVariable> vars) throws DtModelException {
        for (DtVariable v : vars) {
            removeParameter(v);
        }
    }

    /** Adds the variable as a parameter or a property, as its role says. */
    public void addVariableInRole(DtVariable var) throws DtModelException {
        if (var.getRole() == DtVariable.ROLE_PARAMETER) {
            addParameter(var);
        } else {
            addProperty(var);
        }
    }

    public void removeParameterByTag(String tag) throws DtModelException {
        removeParameter(getParameterByTag(tag));
    }

    private void fire(int eventType, DtVariable var) throws DtModelException {
        DtModelManager mm = getModelManager();
        if (mm != null) {
            mm.fireModelChanged(new DtModelEvent(eventType, 0, var, this, null, null));
        }
    }

    private void add(List<DtVariable> list, DtVariable var) {
        var.setParentComponent(this);
        list.add(var);
    }

    private static DtVariable lookup(List<DtVariable> list, String key, boolean byTag) {
        for (DtVariable v : list) {
            if (key != null && key.equals(byTag ? v.getTag() : v.getName())) {
                return v;
            }
        }
        return null;
    }

    private DtVariable find(List<DtVariable> list, String key, boolean byTag, String what)
            throws DtModelException {
        DtVariable v = lookup(list, key, byTag);
        if (v == null) {
            throw new DtElementNotFoundException(
                    "Component " + name + " has no " + what + (byTag ? " tagged " : " named ") + key);
        }
        return v;
    }

    // ---- children

    public List<DtComponent> getComponentList() {
        return new ArrayList<>(children);
    }

    public Iterator<DtComponent> getComponentIterator() {
        return getComponentList().iterator();
    }

    /** Adds a child to this component's sub-flow; its handler's addedToModel runs when asked. */
    public void addComponent(DtComponent child, boolean notify) throws DtModelException {
        child.parent = this;
        children.add(child);
        if (notify) {
            child.added();
        }
    }

    /** Tells the handler of this component and of its children that they are in a model. */
    void added() throws DtModelException {
        try {
            getHandler().addedToModel();
        } catch (Exception e) {
            throw new DtModelException(e);
        }
        for (DtComponent c : children) {
            c.added();
        }
    }

    // ---- app data and view data

    public String getAppData(String view, String key) {
        return appData.get(view + '\0' + key);
    }

    public void setAppData(String view, String key, String value) {
        DtVariable.put(appData, view, key, value);
    }

    public String getViewData(String view, String key) {
        return viewData.get(view + '\0' + key);
    }

    public void setViewData(String view, String key, String value) {
        DtVariable.put(viewData, view, key, value);
    }

    public void unsetViewData(String view, String key) {
        DtVariable.put(viewData, view, key, null);
    }

    /** App data keyed "view\u0000key", as the model file stores it. */
    public Map<String, String> getAppDataMap() {
        return appData;
    }

    public Map<String, String> getViewDataMap() {
        return viewData;
    }

    // ---- roles

    /** The type name (that of its descriptor). */
    public String getType() {
        return metaModel.getName();
    }

    /** The stand-in locks no component: each can be edited. */
    public boolean isEditable() {
        return true;
    }

    /** The handler named in the descriptor, created and bound to this component on first use. */
    public ComponentHandler getHandler() throws DtModelException {
        if (handler == null) {
            ComponentHandler h = (ComponentHandler) metaModel.newRoleInstance(MetaModel.HANDLER);
            try {
                h.initHandler(this);
            } catch (SDKException e) {
                throw new DtModelException(e);
            }
            handler = h;
        }
        return handler;
    }

    /** The API named in the descriptor, initialised on this component. */
    public ComponentAPI getAPI() throws DtModelException {
        DefaultComponentAPI api = (DefaultComponentAPI) metaModel.newRoleInstance(MetaModel.API);
        try {
            api.initialize(this);
        } catch (Exception e) {
            throw new DtModelException(e);
        }
        return api;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The component's plug-ins (e.g. its "Grid" plug-in), by their kind. */
    private final java.util.Map<String, DtPlugin> plugins = new java.util.LinkedHashMap<>();

    public boolean hasPlugin(String kind) {
        return plugins.containsKey(kind);
    }

    /** The plug-in of that kind, or null. */
    public DtPlugin getPlugin(String kind) {
        return plugins.get(kind);
    }

    public void removePlugin(String kind) {
        plugins.remove(kind);
    }

    /** Adds the plug-in under its type's plug-in kind (its name where the type declares no kind), in place of one of that kind. */
    public void addPlugin(DtPlugin plugin) {
        String kind = plugin.getMetaModel().getPluginType();
        plugins.put(kind != null ? kind : plugin.getName(), plugin);
    }

    /** The component's plug-ins, in the order they were added. */
    public List<DtPlugin> getPluginList() {
        return new ArrayList<>(plugins.values());
    }

    /** The stand-in's job engine passes values by parameter name, so a data flow needs no record. */
    public void addDataFlow(DtDataFlow flow) {
    }
}
