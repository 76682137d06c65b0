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

    public DtComponent read(InputStream in) throws IOException {
        try {
            Element model = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            version = Version.create(model.getAttribute("version"));
            return component(children(model, "component").get(0));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read the model: " + e.getMessage(), e);
        }
    }

    private DtComponent component(Element e) throws Exception {
        DtComponent c = new DtComponent(MetaModelManager.instance().lookupMetaModel(e.getAttribute("type")),
                e.getAttribute("name"));
        c.setWrittenVersion(version);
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
        for (Element child : children(e, "component")) {
            c.addComponent(component(child), false);
        }
        return c;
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
            v = s;
        }
        v.setTag(e.getAttribute("tag"));
        if (e.hasAttribute("description")) {
            v.setDescription(e.getAttribute("description"));
        }
        data(e, "appdata", v.getAppDataMap());
        data(e, "viewdata", v.getViewDataMap());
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
