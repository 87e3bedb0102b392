/*
 * Parses the whole mapping document once, in the constructor, into eleven collections keyed by
 * configuration name or by file name; afterwards it only hands them out. The getters return the
 * parser's own list and maps, so a caller that changes one changes what every later caller sees.
 * The file-level maps are keyed by file name alone, so a file listed under two configurations
 * keeps one action, preference, populator and module: the last one read that carries the
 * attribute.
 */
package com.adventnet.persistence;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads conf/mappings.xml: the patch's configurations in document order, each with a name, a type
 * (dd, do-xml, pers-xml, move), its updator, pre, post and listener classes and its files; per file
 * the action, preference, populator and module. Only attributes that are present give map entries,
 * except the listener: a dd configuration that names none gets DefaultDDChangeListener, a do-xml or
 * pers-xml one DefaultDOXMLChangeListener.
 * <pre>
 * &lt;mappings&gt;&lt;configuration name="…" type="dd|do-xml|pers-xml|move" class="…" listener="…" pre-class="…" post-class="…"&gt;
 *   &lt;file name="conf/Persistence/bean.xml" action="4" preference="1" populator="…" module="…"/&gt;
 * &lt;/configuration&gt;&lt;/mappings&gt;
 * </pre>
 */
public class MigrationConfigParser {

    /**
     * Keeps document order and duplicates. A repeated name is listed twice, while the maps hold
     * the later type and file list, plus any class attribute that only the earlier configuration
     * set.
     */
    private List confNames = new ArrayList();
    private HashMap confNameVsType = new HashMap();
    private HashMap confNameVsList = new HashMap();
    private HashMap confNameVsClass = new HashMap();
    private HashMap confNameVsPreClass = new HashMap();
    private HashMap confNameVsPostClass = new HashMap();
    private HashMap confNameVsListener = new HashMap();
    private HashMap fileVsAction = new HashMap();
    private HashMap fileVsPreference = new HashMap();
    private HashMap fileVsPopulator = new HashMap();
    private HashMap ddFileVsModuleName = new HashMap();

    public MigrationConfigParser(InputStream in) throws Exception {
	// getElementsByTagName matches descendants at any depth, not only the root's direct children.
	NodeList confs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
		.getDocumentElement().getElementsByTagName("configuration");
	for(int i = 0; i < confs.getLength(); i++) {
	    Element conf = (Element)confs.item(i);
	    String name = conf.getAttribute("name");
	    String type = conf.getAttribute("type");
	    confNames.add(name);
	    confNameVsType.put(name, type);
	    putIfPresent(confNameVsClass, name, conf, "class");
	    putIfPresent(confNameVsPreClass, name, conf, "pre-class");
	    putIfPresent(confNameVsPostClass, name, conf, "post-class");
	    putIfPresent(confNameVsListener, name, conf, "listener");
	    // Any explicit listener attribute, whatever its value, suppresses the default. Types other
	    // than dd, do-xml and pers-xml, such as move, get no listener entry at all.
	    if(!confNameVsListener.containsKey(name)) {
		if(type.equals("dd")) {
		    confNameVsListener.put(name, DefaultDDChangeListener.class.getName());
		}
		else if(type.equals("do-xml") || type.equals("pers-xml")) {
		    confNameVsListener.put(name, DefaultDOXMLChangeListener.class.getName());
		}
	    }
	    List files = new ArrayList();
	    // Collects the files in document order. A configuration without file elements still gets
	    // an empty list, not a missing key.
	    NodeList fileNodes = conf.getElementsByTagName("file");
	    for(int j = 0; j < fileNodes.getLength(); j++) {
		Element file = (Element)fileNodes.item(j);
		String fileName = file.getAttribute("name");
		files.add(fileName);
		if(file.hasAttribute("action")) {
		    // Integer.valueOf throws NumberFormatException on a non-numeric value, which aborts
		    // the whole parse. For example, action="4" is stored as 4.
		    fileVsAction.put(fileName, Integer.valueOf(file.getAttribute("action")));
		}
		if(file.hasAttribute("preference")) {
		    fileVsPreference.put(fileName, Integer.valueOf(file.getAttribute("preference")));
		}
		putIfPresent(fileVsPopulator, fileName, file, "populator");
		// Recorded for every configuration type, not only dd.
		putIfPresent(ddFileVsModuleName, fileName, file, "module");
	    }
	    confNameVsList.put(name, files);
	}
    }

    /**
     * hasAttribute tells an absent attribute from a present one, so an absent attribute leaves no
     * key and a lookup answers null.
     */
    private static void putIfPresent(HashMap map, String key, Element element, String attribute) {
	if(element.hasAttribute(attribute)) {
	    map.put(key, element.getAttribute(attribute));
	}
    }

    public HashMap getConfNameVsType() {
	return confNameVsType;
    }

    public HashMap getConfNameVsList() {
	return confNameVsList;
    }

    public HashMap getConfNameVsClass() {
	return confNameVsClass;
    }

    public HashMap getConfNameVsPreClass() {
	return confNameVsPreClass;
    }

    public HashMap getConfNameVsPostClass() {
	return confNameVsPostClass;
    }

    public HashMap getConfNameVsListener() {
	return confNameVsListener;
    }

    public HashMap getFileVsAction() {
	return fileVsAction;
    }

    public HashMap getFileVsPreference() {
	return fileVsPreference;
    }

    public HashMap getFileVsPopulator() {
	return fileVsPopulator;
    }

    public HashMap getDDFileVsModuleName() {
	return ddFileVsModuleName;
    }

    public Collection getConfigurationNames() {
	return confNames;
    }

    /**
     * Leaves out the four file-level maps.
     */
    public String toString() {
	return "MigrationConfigParser[configurations=" + confNames + ", types=" + confNameVsType
		+ ", files=" + confNameVsList + ", classes=" + confNameVsClass + ", pre-classes=" + confNameVsPreClass
		+ ", post-classes=" + confNameVsPostClass + ", listeners=" + confNameVsListener + "]";
    }
}
