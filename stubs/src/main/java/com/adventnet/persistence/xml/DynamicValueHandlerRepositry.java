package com.adventnet.persistence.xml;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the framework's DynamicValueHandlerRepositry, written for this project from its callers:
 * reads a handlers file in the stand-in's own format and keeps its entries ("table.column" to the
 * handler's class name, for the whole JVM); nothing asks for them later, so none is instantiated.
 * <pre>&lt;dynamic-value-handlers&gt;&lt;handler table="…" column="…" class="…"/&gt;…&lt;/dynamic-value-handlers&gt;</pre>
 * A file that is not well formed, has another root or a handler without table, column or class is refused.
 */
public class DynamicValueHandlerRepositry {

    private static Logger out = Logger.getLogger(DynamicValueHandlerRepositry.class.getName());

    private static Map handlers = new LinkedHashMap();

    public void parse(URL url) throws Exception {
        Element root;
        InputStream in = url.openStream();
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in, url.toString()).getDocumentElement();
        }
        finally {
            in.close();
        }
        if (!root.getTagName().equals("dynamic-value-handlers")) {
            throw new IllegalArgumentException(url + ": the root element must be dynamic-value-handlers, not " + root.getTagName());
        }
        NodeList list = root.getElementsByTagName("handler");
        Map read = new LinkedHashMap();
        for (int i = 0; i < list.getLength(); i++) {
            Element h = (Element) list.item(i);
            if (h.getAttribute("table").equals("") || h.getAttribute("column").equals("") || h.getAttribute("class").equals("")) {
                throw new IllegalArgumentException(url + ": a handler needs a table, a column and a class");
            }
            read.put(h.getAttribute("table") + "." + h.getAttribute("column"), h.getAttribute("class"));
        }
        handlers.putAll(read);
        out.log(Level.INFO, "Dynamic value handlers read from {0}: {1}", new Object[] {url, read});
    }
}
