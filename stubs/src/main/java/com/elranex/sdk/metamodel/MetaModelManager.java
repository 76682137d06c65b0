// Stand-in for the host's registry of types: reads every META-INF/metamodels.xml descriptor on the class path.
package com.elranex.sdk.metamodel;

import com.elranex.sdk.metamodel.exceptions.MetaModelException;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class MetaModelManager {
    public static final String DESCRIPTOR = "META-INF/metamodels.xml";

    private static MetaModelManager instance;

    private final Map<String, MetaModel> types = new LinkedHashMap<>();

    private MetaModelManager() {
        try {
            Enumeration<URL> urls = MetaModelManager.class.getClassLoader().getResources(DESCRIPTOR);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream in = url.openStream()) {
                    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                            .getDocumentElement();
                    for (Element e : MetaModel.children(root, "metamodel")) {
                        types.put(e.getAttribute("name"), new MetaModel(e.getAttribute("name"), e));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the component descriptors: " + e, e);
        }
    }

    public static synchronized MetaModelManager instance() {
        if (instance == null) {
            instance = new MetaModelManager();
        }
        return instance;
    }

    public MetaModel lookupMetaModel(String name) throws MetaModelException {
        MetaModel mm = types.get(name);
        if (mm == null) {
            throw new MetaModelException("Unknown component or plug-in type " + name);
        }
        return mm;
    }

    /** The type of the name; the stand-in holds one version of each. */
    public MetaModel lookupMetaModel(String name, com.elranex.sdk.version.Version version) throws MetaModelException {
        return lookupMetaModel(name);
    }

    /** The type of that name, in the given version, for the model. */
    public MetaModel lookupMetaModel(String name, com.elranex.sdk.version.Version version,
            com.elranex.sdk.model.DtModelManager model) throws MetaModelException {
        return lookupMetaModel(name);
    }

    /** The type of that name for a type of the parent's, in the model's scope; the stand-in holds one version of each. */
    public MetaModel lookupMetaModel(String name, com.elranex.sdk.version.Version version, MetaModel parent,
            com.elranex.sdk.model.DtModelManager scope) throws MetaModelException {
        return lookupMetaModel(name);
    }

    /** The type whose name is the given one or ends with "." and it (Task for com.elranex.component.Task). */
    public MetaModel findByShortName(String name) throws MetaModelException {
        for (MetaModel mm : types.values()) {
            if (mm.getName().equals(name) || mm.getName().endsWith("." + name)) {
                return mm;
            }
        }
        throw new MetaModelException("Unknown component type " + name);
    }

    /** The plug-in types of that kind (see MetaModel.getPluginTypeNameList). */
    public List<MetaModel> browseMetaModelsByPluginTypeName(String kind) throws MetaModelException {
        List<MetaModel> result = new ArrayList<>();
        for (MetaModel mm : types.values()) {
            if (mm.getPluginTypeNameList().contains(kind)) {
                result.add(mm);
            }
        }
        return result;
    }

    /** The plug-in types of that kind that a component of that type may hold. */
    public List<MetaModel> browseComponentPluginByTypeName(String kind, MetaModel component) throws MetaModelException {
        return browseMetaModelsByPluginTypeName(kind);
    }

    public List<MetaModel> getMetaModels() {
        return new ArrayList<>(types.values());
    }

    /** The datatypes (Real, Integer, String, Bool, File), each a type whose value editor is the plain one. */
    public List<MetaModel> getDatatypeList() throws MetaModelException {
        List<MetaModel> result = new ArrayList<>();
        for (String t : new String[] {"Real", "Integer", "String", "Bool", "File"}) {
            result.add(new MetaModel("com.elranex.datatype." + t, null));
        }
        return result;
    }
}
