package com.adventnet.persistence.personality;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SBCache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the framework's PersonalityConfigurationUtil, written for this project from its callers.
 * A personality is a PersonalityConfiguration row and its ConstituentTable rows; the loaded ones are
 * kept by name. initializePersonalityConfiguration loads all of them whatever module it is given (the
 * framework's module holds every personality); on a database without the table it loads none.
 */
public class PersonalityConfigurationUtil {

    private static Map personalities = new LinkedHashMap();

    public static void initializePersonalityConfiguration(String moduleName, Object unused) throws Exception {
        personalities.clear();
        if (MetaDataUtil.getTableDefinitionByName("PersonalityConfiguration") != null) {
            keep(DataAccess.get("PersonalityConfiguration", (Criteria) null));
        }
    }

    private static void keep(DataObject data) throws DataAccessException {
        for (Iterator it = data.getRows("PersonalityConfiguration"); it.hasNext();) {
            Row row = (Row) it.next();
            personalities.put(row.get("PERSONALITYNAME"), row);
        }
    }

    public static void removePersonality(String personalityName) throws DataAccessException {
        Criteria byName = new Criteria(new Column("PersonalityConfiguration", "PERSONALITYNAME"), personalityName, Criteria.EQUAL);
        Row row = DataAccess.get("PersonalityConfiguration", byName).getRow("PersonalityConfiguration");
        if (row != null) {
            DataAccess.delete(new Criteria(new Column("ConstituentTable", "PERSONALITYID"), row.get("PERSONALITYID"), Criteria.EQUAL));
            DataAccess.delete(byName);
        }
        personalities.remove(personalityName);
    }

    public static void addPersonalities(String moduleName, DataObject dataObject) throws Exception {
        for (Iterator it = dataObject.getRows("PersonalityConfiguration"); it.hasNext();) {
            ((Row) it.next()).set("MODULENAME", moduleName);
        }
        DataAccess.add(dataObject);
        keep(dataObject);
    }

    public static boolean isPartOfPersonality(String tableName) throws DataAccessException {
        Object tableId = SBCache.getTableID(tableName);
        return tableId != null
            && !DataAccess.get("ConstituentTable", new Criteria(new Column("ConstituentTable", "TABLEID"), tableId, Criteria.EQUAL)).isEmpty();
    }
}
