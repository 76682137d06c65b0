// Stand-in for the host's model reader: reads what ModelWriter writes.
package com.elranex.system.sdk.model;

import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.version.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ModelReader {
    private Version version;

    public ModelReader() {
    }

    /** A reader for the host's model loading; the stand-in reads each model into a new one. */
    public ModelReader(Object owner) {
    }

    /** A new model read from the text, as a model file is loaded. */
    public com.elranex.sdk.model.DtModelManager readModel(java.io.Reader in) throws IOException {
        return com.elranex.sdk.model.DtModelManager.createModel(stream(in));
    }

    /** The variables that {@link ModelWriter#getVariablesXml} gave. */
    public java.util.List<DtVariable> readVariables(java.io.Reader in) throws IOException {
        return readVariables(stream(in));
    }

    private static InputStream stream(java.io.Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            sb.append(buf, 0, n);
        }
        return new java.io.ByteArrayInputStream(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public DtComponent read(InputStream in) throws IOException {
        try {
            Element model = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            version = Version.create(model.getAttribute("version"));
            for (Element sub : children(model, "submodel")) {
                submodels.add(component(children(sub, "component").get(0)));
            }
            return component(children(model, "component").get(0));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read the model: " + e.getMessage(), e);
        }
    }

    private final List<DtComponent> submodels = new ArrayList<>();

    /** The submodels of the model last read. */
    public List<DtComponent> getSubmodels() {
        return submodels;
    }

    /** The variables that {@link ModelWriter#writeVariables} wrote. */
    public java.util.List<DtVariable> readVariables(InputStream in) throws IOException {
        try {
            Element list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            java.util.List<DtVariable> vars = new java.util.ArrayList<>();
            for (Element v : children(list, "variable")) {
                vars.add(variable(v));
            }
            return vars;
        } catch (Exception e) {
            throw new IOException("Cannot read the variables: " + e.getMessage(), e);
        }
    }

    private DtComponent component(Element e) throws Exception {
        DtComponent c = new DtComponent(MetaModelManager.instance().lookupMetaModel(e.getAttribute("type")),
                e.getAttribute("name"));
        c.setWrittenVersion(version);
        if (e.hasAttribute("id")) {
            c.setID(e.getAttribute("id"));
        }
        data(e, "appdata", c.getAppDataMap());
        data(e, "viewdata", c.getViewDataMap());
        for (Element v : children(e, "variable")) {
            DtVariable var = variable(v);
            if (var.getRole() == 1) {
                c.addParameter(var);
            } else {
                c.addProperty(var);
            }
        }
        for (Element a : children(e, "approximation")) {
            approximation(c, a);
        }
        for (Element x : children(e, "plugin")) {
            com.elranex.sdk.model.DtPlugin p = com.elranex.sdk.model.DtModelManager.createPlugin(
                    MetaModelManager.instance().lookupMetaModel(x.getAttribute("type")), x.getAttribute("name"));
            for (Element v : children(x, "variable")) {
                DtVariable saved = variable(v);
                if (p.hasPropertyByTag(saved.getTag())) {
                    p.getPropertyByTag(saved.getTag()).assignFrom(saved);
                }
            }
            c.addPlugin(p);
        }
        for (Element child : children(e, "component")) {
            c.addComponent(component(child), false);
        }
        return c;
    }

    /** What ModelWriter wrote of an approximation; its technique plug-in takes the saved property values. */
    private void approximation(DtComponent c, Element e) throws Exception {
        com.elranex.sdk.model.DtApproximation a =
                com.elranex.sdk.model.DtModelManager.createApproximation(e.getAttribute("name"));
        a.setDisplayName(e.getAttribute("displayName"));
        if (e.hasAttribute("technique")) {
            com.elranex.sdk.model.DtPlugin p = com.elranex.sdk.model.DtModelManager.createPlugin(
                    MetaModelManager.instance().lookupMetaModel(e.getAttribute("technique")), "Approximation");
            for (Element v : children(e, "variable")) {
                DtVariable saved = variable(v);
                if (p.hasPropertyByTag(saved.getTag())) {
                    p.getPropertyByTag(saved.getTag()).assignFrom(saved);
                }
            }
            a.setTechniquePlugin(p);
        }
        for (String tag : new String[] {"input", "output"}) {
            com.elranex.sdk.model.AssocList l = new com.elranex.sdk.model.AssocList();
            for (Element x : children(e, tag)) {
                l.addAssocParm(com.elranex.sdk.model.DtModelManager.createAssocParm(
                        new com.elranex.sdk.vars.VariableReference(c, x.getAttribute("path"))));
            }
            if (tag.equals("input")) {
                a.setInputVariables(l);
            } else {
                a.setOutputVariables(l);
            }
        }
        c.addApproximation(a);
        if (Boolean.parseBoolean(e.getAttribute("active"))) {
            c.setActiveApproximation(a);
        }
    }

    private static void data(Element e, String tag, Map<String, String> map) {
        for (Element d : children(e, tag)) {
            map.put(d.getAttribute("view") + '\0' + d.getAttribute("key"), d.getAttribute("value"));
        }
    }

    private DtVariable variable(Element e) throws Exception {
        String name = e.getAttribute("name");
        int role = Integer.parseInt(e.getAttribute("role"));
        int mode = Integer.parseInt(e.getAttribute("mode"));
        String type = e.getAttribute("type");
        List<Element> values = children(e, "value");
        DtVariable v;
        if (e.hasAttribute("aggregate")) {
            DtAggregateVariable a = new DtAggregateVariable(name, role, mode);
            for (Element m : children(e, "variable")) {
                a.addMember(variable(m));
            }
            v = a;
        } else if (e.hasAttribute("dims")) {
            String[] d = e.getAttribute("dims").split(",");
            int[] dims = new int[d.length];
            for (int i = 0; i < d.length; i++) {
                dims[i] = Integer.parseInt(d[i]);
            }
            DtArrayVariable a = new DtArrayVariable(name, type, role, mode, dims);
            a.setSizeable(Boolean.parseBoolean(e.getAttribute("sizeable")));
            for (int i = 0; i < values.size() && i < a.getSize(); i++) {
                value(values.get(i), a.getValueObj(i));
            }
            v = a;
        } else {
            DtScalarVariable s = new DtScalarVariable(name, type, role, mode);
            value(values.get(0), s.getValueObj());
            for (Element l : children(e, "limit")) {
                com.elranex.sdk.vars.Limit limit = new com.elranex.sdk.vars.Limit(l.getAttribute("type"));
                limit.setLowerBound(Double.parseDouble(l.getAttribute("lower")));
                limit.setUpperBound(Double.parseDouble(l.getAttribute("upper")));
                limit.setLowerInclusive(Boolean.parseBoolean(l.getAttribute("lowerInclusive")));
                limit.setUpperInclusive(Boolean.parseBoolean(l.getAttribute("upperInclusive")));
                if (!children(l, "allowed").isEmpty()) {
                    limit.setAllowedValues(children(l, "allowed").stream().map(Element::getTextContent).toArray(String[]::new));
                }
                s.setLimit(limit);
            }
            v = s;
        }
        v.setTag(e.getAttribute("tag"));
        if (e.hasAttribute("description")) {
            v.setDescription(e.getAttribute("description"));
        }
        if (e.hasAttribute("saveToDB")) {
            v.setSaveToDB(true);
        }
        if (e.hasAttribute("displayName")) {
            v.setDisplayName(e.getAttribute("displayName"));
        }
        data(e, "appdata", v.getAppDataMap());
        data(e, "viewdata", v.getViewDataMap());
        for (Element p : children(e, "problemInfo")) {
            v.setProblemInfo(new com.elranex.sdk.vars.ProblemInfo(Double.parseDouble(p.getAttribute("lower")),
                    Double.parseDouble(p.getAttribute("upper"))));
        }
        return v;
    }

    private static void value(Element e, Value x) throws Exception {
        if (x instanceof FileValueType) {
            FileValueType f = (FileValueType) x;
            f.setHandlerType(e.getAttribute("handler"));
            f.setToOption(Integer.parseInt(e.getAttribute("toOption")));
            if (e.hasAttribute("rawFileName")) {
                f.setRawFileName(e.getAttribute("rawFileName"));
            }
            if (e.hasAttribute("localName")) {
                f.setLocalFileName(e.getAttribute("localName"));
            }
        }
        x.setValue(e.getTextContent());
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
