package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Stand-in for the framework's Do2XmlConverter, written for this project from its callers: writes the
 * rows of a DataObject (all tables, in its order) as a DO-XML that Xml2DoConverter reads back,
 * &lt;data&gt; with one element per row named after its table and its non-null values as attributes.
 * oneRowPerLine puts each row on a line of its own, else all rows are written on one line.
 */
public class Do2XmlConverter {

    public static void transform(DataObject dataObject, String path, boolean oneRowPerLine) throws Exception {
        String nl = oneRowPerLine ? "\n" : "";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>").append(nl);
        for (Iterator rows = dataObject.getRows(null); rows.hasNext();) {
            Row row = (Row) rows.next();
            xml.append(oneRowPerLine ? "  <" : "<").append(row.getTableName());
            for (Iterator it = row.getColumns().iterator(); it.hasNext();) {
                String column = (String) it.next();
                Object value = row.get(column);
                if (value != null) {
                    xml.append(' ').append(column).append("=\"").append(escape(value.toString())).append('"');
                }
            }
            xml.append("/>").append(nl);
        }
        xml.append("</data>\n");
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c < ' ' ? "&#" + (int) c + ";" : String.valueOf(c));
            }
        }
        return b.toString();
    }
}
