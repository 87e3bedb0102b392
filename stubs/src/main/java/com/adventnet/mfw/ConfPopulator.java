package com.adventnet.mfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/**
 * Stand-in for the framework's ConfPopulator, written for this project from its callers:
 * a module's MODULE_ID from the Module table, null when the module is not there.
 */
public class ConfPopulator {

    public static Long getModuleId(String moduleName) throws Exception {
        Row row = DataAccess.get("Module", new Criteria(new Column("Module", "MODULENAME"), moduleName, Criteria.EQUAL)).getRow("Module");
        Object id = row == null ? null : row.get("MODULE_ID");
        return id == null ? null : Long.valueOf(((Number) id).longValue());
    }
}
