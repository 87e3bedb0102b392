package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SBCache;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the framework's Xml2DoConverter, written for this project from its callers. A DO-XML has
 * any root element; each child element is one row of the table it is named after, its attributes are
 * column values. Each column of the table's definition gets the attribute's value or else the column's
 * default, in the column's Java type; the rows are added (recorded as inserts) in document order.
 * A name in a BIGINT / INTEGER column stands for a generated value when the column, or the master column
 * it refers to through a foreign key, has unique-value generation: its pattern is
 * "&lt;Table&gt;:&lt;column in lower case&gt;:&lt;name&gt;" of the generating column; the value stored for the pattern
 * in patternValues is used, else one UniqueValueHolder per pattern. Other names in a foreign key to
 * TableDetails / ConstraintDefinition are table / constraint names, turned into their ids.
 * With addUVHRows, a file with patterns also gives a ConfFile row for itself and one UVHValues row per
 * pattern. Elements of a table the metadata does not know keep their attributes as strings.
 */
public class Xml2DoConverter {

    private static Logger out = Logger.getLogger(Xml2DoConverter.class.getName());

    public static DataObject transform(String path) throws Exception {
        return transform(new File(path).toURI().toURL());
    }

    public static DataObject transform(URL url) throws Exception {
        return transform(url, true, null);
    }

    public static DataObject transform(URL url, boolean addUVHRows, Map patternValues) throws Exception {
        Element root;
        InputStream in = url.openStream();
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in, url.toString()).getDocumentElement();
        }
        finally {
            in.close();
        }
        DataObject data = new WritableDataObject();
        Map patterns = new LinkedHashMap();
        Map patternTables = new HashMap();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                data.addRow(toRow((Element) n, patterns, patternTables, patternValues));
            }
        }
        if (addUVHRows && !patterns.isEmpty()) {
            UniqueValueHolder fileId = newHolder("ConfFile", "FILEID");
            Row cfRow = new Row("ConfFile");
            cfRow.set("FILEID", fileId);
            cfRow.set("URL", ConfUrlInfo.getRelativePath(url.getProtocol().equals("file") ? new File(url.toURI()).getPath() : url.getPath()));
            data.addRow(cfRow);
            boolean tableId = MetaDataUtil.getTableDefinitionByName("UVHValues").getColumnNames().contains("TABLE_ID");
            for (Iterator it = patterns.keySet().iterator(); it.hasNext();) {
                String pattern = (String) it.next();
                Row uvh = new Row("UVHValues");
                uvh.set("FILEID", fileId);
                uvh.set("PATTERN", pattern);
                uvh.set("GENVALUES", patterns.get(pattern));
                if (tableId) {
                    uvh.set("TABLE_ID", SBCache.getTableID((String) patternTables.get(pattern)));
                }
                data.addRow(uvh);
            }
        }
        return data;
    }

    private static Row toRow(Element e, Map patterns, Map patternTables, Map patternValues) throws Exception {
        String table = e.getTagName();
        Row row = new Row(table);
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        if (td == null) {
            out.log(Level.WARNING, "Table {0} is not known; its values are kept as strings", table);
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
                row.set(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
            }
            return row;
        }
        for (Iterator it = td.getColumnList().iterator(); it.hasNext();) {
            ColumnDefinition cd = (ColumnDefinition) it.next();
            String name = cd.getColumnName();
            Object value = e.hasAttribute(name) ? e.getAttribute(name) : cd.getDefaultValue();
            String type = cd.getDataType();
            boolean numeric = "BIGINT".equals(type) || "INTEGER".equals(type);
            if (value == null || (value.equals("") && !String.valueOf(type).endsWith("CHAR"))) {
                value = null;
            }
            else if (numeric && !(value instanceof Number) && !value.toString().trim().matches("-?\\d+")) {
                String[] gen = generatingColumn(table, name, 0);
                if (gen != null) {
                    String pattern = gen[0] + ":" + gen[1].toLowerCase() + ":" + value;
                    if (!patterns.containsKey(pattern)) {
                        Object stored = patternValues == null ? null : patternValues.get(pattern);
                        patterns.put(pattern, stored != null ? (Object) Long.valueOf(stored.toString()) : newHolder(gen[0], gen[1]));
                        patternTables.put(pattern, gen[0]);
                    }
                    value = patterns.get(pattern);
                    value = value instanceof UniqueValueHolder ? value : cd.convert(value);
                }
                else {
                    String master = masterOf(td, name);
                    value = "TableDetails".equals(master) ? SBCache.getTableID(value.toString())
                        : "ConstraintDefinition".equals(master) ? SBCache.getConstraintID(value.toString()) : value;
                }
            }
            else {
                value = cd.convert(value);
            }
            row.set(name, value);
        }
        return row;
    }

    /** {table, column} of the column generating this column's values: itself, or a master column it refers to. */
    private static String[] generatingColumn(String table, String column, int depth) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
        if (cd == null || depth > 10) {
            return null;
        }
        if (cd.getUniqueValueGeneration() != null) {
            return new String[] {table, column};
        }
        for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
            int i = fk.getFkColumns().indexOf(column);
            String[] gen = i < 0 ? null : generatingColumn(fk.getMasterTableName(), (String) fk.getFkRefColumns().get(i), depth + 1);
            if (gen != null) {
                return gen;
            }
        }
        return null;
    }

    private static String masterOf(TableDefinition td, String column) {
        for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
            if (fk.getFkColumns().contains(column)) {
                return fk.getMasterTableName();
            }
        }
        return null;
    }

    /** A value still to be generated for the table's column, by the column's generator. */
    static UniqueValueHolder newHolder(String table, String column) {
        UniqueValueHolder holder = new UniqueValueHolder();
        holder.setGeneratorName(MetaDataUtil.getTableDefinitionByName(table).getColumnDefinitionByName(column).getUniqueValueGeneration().getGeneratorName());
        holder.setTableName(table);
        return holder;
    }
}
