package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataEntityResolver;
import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the framework's DataDictionaryParser, written for this project from its callers.
 * It reads the stand-in's own DD format (conf/data-dictionary.dtd beside DataDictionary): a
 * data-dictionary named after its module, with tables, their columns and keys.
 */
public class DataDictionaryParser {

    private Document document;

    private DataDictionary dataDictionary;

    public DataDictionaryParser(Document document, String url) {
        this.document = document;
    }

    /** The DD of a file, validated against the DTD. */
    public static DataDictionary parse(URL url) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new MetaDataErrorHandler());
        builder.setEntityResolver(new MetaDataEntityResolver());
        InputStream in = url.openStream();
        try {
            DataDictionaryParser parser = new DataDictionaryParser(builder.parse(in), url.toString());
            parser.parseDocument();
            return parser.getDataDictionary();
        }
        finally {
            in.close();
        }
    }

    public void parseDocument() throws Exception {
        parseDocument(null);
    }

    /** Adds the document's tables to the given DD, or to a new one named by the document when it is null. */
    public void parseDocument(DataDictionary dd) throws Exception {
        Element root = document.getDocumentElement();
        dataDictionary = dd != null ? dd : new DataDictionary(root.getAttribute("name"));
        NodeList tables = root.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++) {
            dataDictionary.addTableDefinition(parseTable((Element) tables.item(i)));
        }
    }

    public DataDictionary getDataDictionary() {
        return dataDictionary;
    }

    private static String attribute(Element element, String name) {
        String value = element.getAttribute(name);
        return value.length() == 0 ? null : value;
    }

    private static List names(Element element, String attribute) {
        return Arrays.asList(element.getAttribute(attribute).trim().split("\\s+"));
    }

    private static TableDefinition parseTable(Element table) {
        TableDefinition td = new TableDefinition();
        td.setTableName(table.getAttribute("name"));
        td.setDisplayName(attribute(table, "display-name"));
        td.setDescription(attribute(table, "description"));
        NodeList nodes = table.getElementsByTagName("column");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element column = (Element) nodes.item(i);
            ColumnDefinition cd = new ColumnDefinition(td.getTableName(), column.getAttribute("name"));
            cd.setDataType(column.getAttribute("type"));
            cd.setMaxLength(attribute(column, "max-size") == null ? 0 : Integer.parseInt(column.getAttribute("max-size")));
            cd.setDefaultValue(cd.convert(attribute(column, "default")));
            cd.setNullable(!"false".equals(column.getAttribute("nullable")));
            cd.setUnique("true".equals(column.getAttribute("unique")));
            cd.setDisplayName(attribute(column, "display-name"));
            cd.setDescription(attribute(column, "description"));
            if (attribute(column, "generator") != null) {
                UniqueValueGeneration uvg = new UniqueValueGeneration();
                uvg.setGeneratorName(column.getAttribute("generator"));
                cd.setUniqueValueGeneration(uvg);
            }
            NodeList values = column.getElementsByTagName("allowed-value");
            if (values.getLength() > 0) {
                cd.setAllowedValues(new AllowedValues());
                for (int j = 0; j < values.getLength(); j++) {
                    cd.getAllowedValues().getValueList().add(values.item(j).getTextContent().trim());
                }
            }
            td.addColumnDefinition(cd);
        }
        Element pkElement = (Element) table.getElementsByTagName("primary-key").item(0);
        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
        pk.setName(pkElement.getAttribute("name"));
        pk.getColumnList().addAll(names(pkElement, "columns"));
        td.setPrimaryKey(pk);
        nodes = table.getElementsByTagName("foreign-key");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            ForeignKeyDefinition fk = new ForeignKeyDefinition();
            fk.setName(element.getAttribute("name"));
            fk.setSlaveTableName(td.getTableName());
            fk.setMasterTableName(element.getAttribute("master"));
            fk.setConstraints(attribute(element, "constraints") == null ? 0 : Integer.parseInt(element.getAttribute("constraints")));
            fk.setBidirectional("true".equals(element.getAttribute("bidirectional")));
            fk.setDescription(attribute(element, "description"));
            List local = names(element, "columns");
            List references = names(element, "references");
            for (int j = 0; j < local.size(); j++) {
                fk.getForeignKeyColumns().add(new ForeignKeyColumnDefinition(td.getColumnDefinitionByName((String) local.get(j)),
                    new ColumnDefinition(fk.getMasterTableName(), (String) references.get(j))));
            }
            td.getForeignKeyList().add(fk);
        }
        nodes = table.getElementsByTagName("unique-key");
        for (int i = 0; i < nodes.getLength(); i++) {
            UniqueKeyDefinition uk = new UniqueKeyDefinition();
            uk.setName(((Element) nodes.item(i)).getAttribute("name"));
            uk.getColumns().addAll(names((Element) nodes.item(i), "columns"));
            td.getUniqueKeys().add(uk);
        }
        nodes = table.getElementsByTagName("index");
        for (int i = 0; i < nodes.getLength(); i++) {
            IndexDefinition idx = new IndexDefinition();
            idx.setName(((Element) nodes.item(i)).getAttribute("name"));
            idx.getColumns().addAll(names((Element) nodes.item(i), "columns"));
            td.getIndexes().add(idx);
        }
        return td;
    }
}
