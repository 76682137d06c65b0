// Stand-in for the host's meta model: one component or plug-in type as its descriptor declares it.
package com.elranex.sdk.metamodel;

import com.elranex.sdk.component.DefaultComponentAPI;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.preferences.PreferenceSet;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.version.Version;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MetaModel {
    public static final String RUNTIME = "runtime";
    public static final String EDITOR = "editor";
    public static final String HANDLER = "handler";
    public static final String API = "api";
    public static final String PREFERENCE_PANEL = "preferencePanel";
    public static final String POST_PROCESSOR = "postProcessor";

    private final String name;
    /** The descriptor element; null for a type that no descriptor declares. */
    private final Element decl;
    private PreferenceSet preferences;

    MetaModel(String name, Element decl) {
        this.name = name;
        this.decl = decl;
    }

    public String getName() {
        return name;
    }

    /** The class loader of the type's classes. */
    public ClassLoader getLoader() throws com.elranex.sdk.metamodel.exceptions.MetaModelException {
        return MetaModel.class.getClassLoader();
    }

    public boolean isOfType(String typeName) {
        return name.equals(typeName);
    }

    /** A new instance of the type's editor class of that kind (the stand-in makes the kind itself). */
    public <T> T getEditorClassInstance(Class<T> kind) throws com.elranex.sdk.metamodel.exceptions.MetaModelException {
        try {
            return kind.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new com.elranex.sdk.metamodel.exceptions.MetaModelException("Type " + name + " has no editor " + kind.getName());
        }
    }

    public String getDisplayName() {
        String d = attr("displayName");
        return d != null ? d : name.substring(name.lastIndexOf('.') + 1);
    }

    public Version getVersion() {
        String v = attr("version");
        return Version.create(v != null ? v : "3.0.0");
    }

    /** The class that the descriptor names for a role, or null. */
    public String getRoleClassName(String role) {
        return attr(role);
    }

    /** The kind of plug-in the descriptor's pluginType declares (e.g. "Exploration Strategy"), or null. */
    public String getPluginType() {
        return attr("pluginType");
    }

    /** The kinds of plug-in a comma-separated pluginType declares. */
    public List<String> getPluginTypeNameList() {
        List<String> kinds = new ArrayList<>();
        for (String k : getPluginType() == null ? new String[0] : getPluginType().split(",")) {
            kinds.add(k.trim());
        }
        return kinds;
    }

    public boolean hasProperty(String propName) {
        for (Element p : children(decl, "property")) {
            if (p.getAttribute("name").equals(propName)) {
                return true;
            }
        }
        return false;
    }

    /** A property as the descriptor declares it, with its default. */
    public DtVariable getProperty(String propName) throws MetaModelException {
        try {
            for (Element p : children(decl, "property")) {
                if (p.getAttribute("name").equals(propName)) {
                    return createVariable(p);
                }
            }
        } catch (VariableException e) {
            throw new MetaModelException(e, "Bad property " + propName + " in the descriptor of " + name);
        }
        throw new MetaModelException("Type " + name + " has no property " + propName);
    }

    private String attr(String a) {
        return decl == null || !decl.hasAttribute(a) ? null : decl.getAttribute(a);
    }

    /** A new instance of the type's handler class (DefaultComponentHandler where the descriptor names none). */
    public <T> T getHandlerClassInstance(Class<T> kind) throws DtModelException {
        return kind.cast(newRoleInstance(HANDLER));
    }

    /** A new instance of the type's run-time class. */
    public <T> T getRuntimeClassInstance(Class<T> kind) throws DtModelException {
        return kind.cast(newRoleInstance(RUNTIME));
    }

    /** A new instance of the role's class; the SDK defaults for a handler or API that the descriptor leaves out. */
    public Object newRoleInstance(String role) throws DtModelException {
        String cls = getRoleClassName(role);
        try {
            if (cls == null && HANDLER.equals(role)) {
                return new DefaultComponentHandler();
            } else if (cls == null && API.equals(role)) {
                return new DefaultComponentAPI();
            } else if (cls == null) {
                throw new DtModelException("Type " + name + " has no " + role);
            }
            Object instance = Class.forName(cls).getDeclaredConstructor().newInstance();
            if (instance instanceof com.elranex.sdk.model.AbstractSystemExtension) {
                ((com.elranex.sdk.model.AbstractSystemExtension) instance).setMetaModel(this);
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new DtModelException(e, "Cannot create the " + role + " of " + name + ": " + e);
        }
    }

    public ImageIcon getIcon(int size) {
        String path = attr("icon");
        URL url = path == null ? null : MetaModel.class.getResource(path);
        return url == null ? null : new ImageIcon(url);
    }

    public synchronized PreferenceSet getPreferences() throws MetaModelException {
        if (preferences == null) {
            PreferenceSet set = new PreferenceSet(name);
            try {
                for (Element p : children(decl, "preference")) {
                    set.declare(p.getAttribute("name"), typeOf(p), p.getAttribute("value"));
                }
            } catch (VariableException e) {
                throw new MetaModelException(e, "Bad preference in the descriptor of " + name);
            }
            preferences = set;
        }
        return preferences;
    }

    /** A reference (e.g. a jar the part needs) that the descriptor declares, or null. */
    public MetaModelReference getReference(String refName) {
        for (Element r : children(decl, "reference")) {
            if (r.getAttribute("name").equals(refName)) {
                return new MetaModelReference(refName, r.getAttribute("value"));
            }
        }
        return null;
    }

    /** New variables for the properties that the descriptor declares, with their defaults. */
    public List<DtVariable> createProperties() throws VariableException {
        List<DtVariable> result = new ArrayList<>();
        for (Element p : children(decl, null)) {
            if (p.getTagName().equals("property") || p.getTagName().equals("aggregate")) {
                result.add(createVariable(p));
            }
        }
        return result;
    }

    /** New parameters for the scalar parameters that the descriptor declares (e.g. a type's own File parameters). */
    public List<DtVariable> createParameters() throws VariableException {
        List<DtVariable> result = new ArrayList<>();
        for (Element p : children(decl, "parameter")) {
            DtScalarVariable s = new DtScalarVariable(p.getAttribute("name"), typeOf(p), 1,
                    p.hasAttribute("mode") ? Integer.parseInt(p.getAttribute("mode")) : 1);
            if (p.hasAttribute("value")) {
                s.getValueObj().setValue(p.getAttribute("value"));
            }
            result.add(s);
        }
        return result;
    }

    private static DtVariable createVariable(Element p) throws VariableException {
        String pname = p.getAttribute("name");
        int mode = p.hasAttribute("mode") ? Integer.parseInt(p.getAttribute("mode")) : 1;
        if (p.getTagName().equals("aggregate")) {
            DtAggregateVariable agg = new DtAggregateVariable(pname, 2, mode);
            for (Element m : children(p, null)) {
                agg.addMember(createVariable(m));
            }
            return agg;
        } else if (p.hasAttribute("dims")) {
            String[] d = p.getAttribute("dims").split(",");
            int[] dims = new int[d.length];
            for (int i = 0; i < d.length; i++) {
                dims[i] = Integer.parseInt(d[i].trim());
            }
            DtArrayVariable arr = new DtArrayVariable(pname, typeOf(p), 2, mode, dims);
            if (p.hasAttribute("value")) {
                String[] vals = p.getAttribute("value").split(",", -1);
                for (int i = 0; i < vals.length && i < arr.getSize(); i++) {
                    arr.getValueObj(i).setValue(vals[i]);
                }
            }
            return arr;
        }
        DtScalarVariable s = new DtScalarVariable(pname, typeOf(p), 2, mode);
        if (p.hasAttribute("value")) {
            s.getValueObj().setValue(p.getAttribute("value"));
        }
        return s;
    }

    /** The datatype of a declaration: a short name (Real) or a full one. */
    static String typeOf(Element e) {
        String t = e.hasAttribute("type") ? e.getAttribute("type") : "String";
        return t.contains(".") ? t : "com.elranex.datatype." + t;
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
