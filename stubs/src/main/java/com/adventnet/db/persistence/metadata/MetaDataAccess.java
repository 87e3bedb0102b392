package com.adventnet.db.persistence.metadata;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Stand-in for the framework's MetaDataAccess, written for this project from its callers: loads a DD
 * file into the MetaDataUtil cache, creating its tables when asked. A DD loaded without creating its
 * tables is taken as the database has it: columns that a table of the database lacks (an older version
 * of the framework's meta tables, say) are left out.
 */
public class MetaDataAccess {

    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws Exception {
        DataDictionary dd = DataDictionaryParser.parse(url);
        if (createTables) {
            for (Iterator it = dd.getTableDefinitions().iterator(); it.hasNext();) {
                DataAccess.createTable(dd.getName(), (TableDefinition) it.next());
            }
            return dd;
        }
        Connection connection = RelationalAPI.getInstance().getConnection();
        try {
            for (Iterator it = dd.getTableDefinitions().iterator(); it.hasNext();) {
                TableDefinition td = (TableDefinition) it.next();
                Set columns = new HashSet();
                ResultSet rs = connection.getMetaData().getColumns(connection.getCatalog(), null, td.getTableName(), "%");
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME"));
                }
                rs.close();
                for (Iterator c = new ArrayList(td.getColumnList()).iterator(); c.hasNext() && !columns.isEmpty();) {
                    ColumnDefinition cd = (ColumnDefinition) c.next();
                    if (!columns.contains(cd.getColumnName())) {
                        td.getColumnList().remove(cd);
                    }
                }
            }
        }
        finally {
            connection.close();
        }
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        return dd;
    }
}
