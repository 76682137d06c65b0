// Stand-in for the host's model writer: a model as XML, with children, properties, parameters, values, tags, app data and view data.
package com.elranex.system.sdk.model;

import com.elranex.common.BuildInfo;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModelWriter {
    private Document doc;

    public void write(DtComponent root, OutputStream out) throws IOException {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element model = doc.createElement("model");
            model.setAttribute("version", BuildInfo.VERSION);
            doc.appendChild(model);
            if (root.getModelManager() != null) {
                for (DtComponent sub : root.getModelManager().getUserDefinedSubmodelList()) {
                    model.appendChild(doc.createElement("submodel")).appendChild(component(sub));
                }
            }
            model.appendChild(component(root));
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            throw new IOException("Cannot write the model: " + e.getMessage(), e);
        }
    }

    /** The variables alone, as a model file holds them, under a "variables" element. */
    public void writeVariables(java.util.List<DtVariable> vars, OutputStream out) throws IOException {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element list = doc.createElement("variables");
            doc.appendChild(list);
            for (DtVariable v : vars) {
                list.appendChild(variable(v));
            }
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            throw new IOException("Cannot write the variables: " + e.getMessage(), e);
        }
    }

    /** Writes the component given to writeModel as the model's root; the stand-in always does. */
    public void writeRootOnly() {
    }

    /** The model whose root is the component (with its children), as {@link #write} writes it. */
    public void writeModel(java.io.Writer out, DtComponent root) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        write(root, bytes);
        out.write(bytes.toString(java.nio.charset.StandardCharsets.UTF_8));
        out.flush();
    }

    /** The variables as {@link #writeVariables} writes them. */
    public String getVariablesXml(java.util.List<DtVariable> vars) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        writeVariables(vars, bytes);
        return bytes.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    private Element component(DtComponent c) throws Exception {
        Element e = doc.createElement("component");
        e.setAttribute("name", c.getName());
        e.setAttribute("type", c.getMetaModel().getName());
        e.setAttribute("id", c.getID());
        data(e, "appdata", c.getAppDataMap());
        data(e, "viewdata", c.getViewDataMap());
        for (DtVariable v : c.getPropertyList()) {
            e.appendChild(variable(v));
        }
        for (DtVariable v : c.getParameterList()) {
            e.appendChild(variable(v));
        }
        for (com.elranex.sdk.model.DtApproximation a : c.getApproximationList()) {
            e.appendChild(approximation(a, a == c.getActiveApproximation()));
        }
        for (com.elranex.sdk.model.DtPlugin p : c.getPluginList()) {
            // a plug-in of the component (e.g. its OS command) with its properties
            Element x = doc.createElement("plugin");
            x.setAttribute("name", p.getName());
            x.setAttribute("type", p.getMetaModel().getName());
            for (DtVariable v : p.getPropertyList()) {
                x.appendChild(variable(v));
            }
            e.appendChild(x);
        }
        for (DtComponent child : c.getComponentList()) {
            e.appendChild(component(child));
        }
        return e;
    }

    /** An approximation: its technique plug-in's properties and the paths of its inputs and outputs. */
    private Element approximation(com.elranex.sdk.model.DtApproximation a, boolean active) throws Exception {
        Element e = doc.createElement("approximation");
        e.setAttribute("name", a.getName());
        e.setAttribute("displayName", a.getDisplayName());
        e.setAttribute("active", String.valueOf(active));
        if (a.getTechniquePlugin() != null) {
            e.setAttribute("technique", a.getTechniquePlugin().getMetaModel().getName());
            for (DtVariable v : a.getTechniquePlugin().getPropertyList()) {
                e.appendChild(variable(v));
            }
        }
        for (String tag : new String[] {"input", "output"}) {
            for (com.elranex.sdk.model.AssocParm p : tag.equals("input") ? a.getInputVariables() : a.getOutputVariables()) {
                Element x = doc.createElement(tag);
                x.setAttribute("path", p.getParameterRef().getFullPathName());
                e.appendChild(x);
            }
        }
        return e;
    }

    private void data(Element parent, String tag, Map<String, String> map) {
        for (Map.Entry<String, String> d : map.entrySet()) {
            String[] vk = d.getKey().split("\0", 2);
            Element e = doc.createElement(tag);
            e.setAttribute("view", vk[0]);
            e.setAttribute("key", vk[1]);
            e.setAttribute("value", d.getValue());
            parent.appendChild(e);
        }
    }

    private Element variable(DtVariable v) throws Exception {
        Element e = doc.createElement("variable");
        e.setAttribute("name", v.getName());
        e.setAttribute("tag", v.getTag());
        e.setAttribute("role", String.valueOf(v.getRole()));
        e.setAttribute("mode", String.valueOf(v.getMode()));
        if (v.getType() != null) {
            e.setAttribute("type", v.getType());
        }
        if (v.getDescription() != null) {
            e.setAttribute("description", v.getDescription());
        }
        if (v.isSaveToDB()) {
            e.setAttribute("saveToDB", "true");
        }
        if (!v.getDisplayName().equals(v.getName())) {
            e.setAttribute("displayName", v.getDisplayName());
        }
        data(e, "appdata", v.getAppDataMap());
        data(e, "viewdata", v.getViewDataMap());
        if (v.getProblemInfo() != null) {
            Element p = doc.createElement("problemInfo");
            p.setAttribute("lower", String.valueOf(v.getProblemInfo().getLowerBound()));
            p.setAttribute("upper", String.valueOf(v.getProblemInfo().getUpperBound()));
            e.appendChild(p);
        }
        if (v instanceof DtScalarVariable) {
            e.appendChild(value(((DtScalarVariable) v).getValueObj()));
            com.elranex.sdk.vars.Limit limit = ((DtScalarVariable) v).getLimit();
            if (limit != null) {
                Element l = doc.createElement("limit");
                l.setAttribute("type", limit.getType());
                l.setAttribute("lower", String.valueOf(limit.getLowerBound()));
                l.setAttribute("upper", String.valueOf(limit.getUpperBound()));
                l.setAttribute("lowerInclusive", String.valueOf(limit.isLowerInclusive()));
                l.setAttribute("upperInclusive", String.valueOf(limit.isUpperInclusive()));
                for (String x : limit.getAllowedValues() == null ? new String[0] : limit.getAllowedValues()) {
                    l.appendChild(doc.createElement("allowed")).setTextContent(x);
                }
                e.appendChild(l);
            }
        } else if (v instanceof DtArrayVariable) {
            DtArrayVariable a = (DtArrayVariable) v;
            StringBuilder dims = new StringBuilder();
            for (int d : a.getDimSize()) {
                dims.append(dims.length() == 0 ? "" : ",").append(d);
            }
            e.setAttribute("dims", dims.toString());
            e.setAttribute("sizeable", String.valueOf(a.isSizeable()));
            for (Value x : a.getValueList()) {
                e.appendChild(value(x));
            }
        } else {
            e.setAttribute("aggregate", "true");
            for (Variable m : ((DtAggregateVariable) v).getMemberList()) {
                e.appendChild(variable((DtVariable) m));
            }
        }
        return e;
    }

    private Element value(Value x) throws Exception {
        Element e = doc.createElement("value");
        if (x instanceof FileValueType) {
            FileValueType f = (FileValueType) x;
            e.setAttribute("handler", f.getHandler().getType());
            e.setAttribute("toOption", String.valueOf(f.getToOption()));
            if (f.getRawFileName() != null && !f.getRawFileName().equals(f.getLocalFileNameSetting())) {
                e.setAttribute("rawFileName", f.getRawFileName());
            }
            if (f.getLocalFileNameSetting() != null) {
                e.setAttribute("localName", f.getLocalFileNameSetting());
            }
            e.setTextContent(f.getHandler().getResource());
        } else {
            e.setTextContent(x.getAsString());
        }
        return e;
    }
}
