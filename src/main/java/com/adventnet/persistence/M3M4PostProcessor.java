/*
 * On install, fills each UVHValues row's TABLE_ID from the table name before its pattern's first
 * colon, first seeding bean and service rows when no row has the persistence bean pattern. Both
 * install and revert then run the inherited do-xml update, followed by fill_Tabs_Populated_ByXml.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.Iterator;

/**
 *<Pre>
 * PostProcessor for M3-->M4 migration.
 *</Pre>
 */

public class M3M4PostProcessor extends DefaultPostProcessor {

    public M3M4PostProcessor() { }

    /**
     *<pre>
     * Fills the TABLE_ID of the UVHValues rows on install, then updates all
     * DoXML files.
     *</pre>
     * @throws Exception
     */
    @Override
    public void updateDOXmls() throws Exception {
	try{
	    if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.INSTALL))) {
		DataObject tempDataObject = DataAccess.get("UVHValues",new Criteria(new Column("UVHValues","PATTERN"),"Bean:bean_id:Persistence",Criteria.EQUAL));
		// An empty result means the bean and service rows are absent, so both are populated before
		// the query below reads them.
		if(tempDataObject.isEmpty()){
		    UpdateManagerUtil.populateUVHValuesForBean();
		    UpdateManagerUtil.populateUVHValuesForService();
		}
		SelectQuery selectQuery = new SelectQueryImpl(new Table("UVHValues"));
		selectQuery.addSelectColumn(new Column("UVHValues","*"));
		selectQuery.setCriteria(new Criteria(new Column("UVHValues","PATTERN"),"*:*",Criteria.LIKE));
		DataObject dataObject = DataAccess.get(selectQuery);
		Iterator iterator = dataObject.getRows("UVHValues");
		Row row= null;
		while (iterator.hasNext())
		{
		    row =(Row) iterator.next();
		    String tableName = row.get("PATTERN").toString();
		    if (tableName.indexOf(":") != -1){
		      // For example, pattern "Foo:bar" yields the table name Foo, and its ID from SBCache
		      // goes into TABLE_ID.
		      tableName = tableName.substring(0,tableName.indexOf(":"));
		      row.set("TABLE_ID",SBCache.getTableID(tableName));
		      dataObject.updateRow(row);
		    }
		}
		DataAccess.update(dataObject);
	    }
	}
	catch(Exception ex){
	    // Rethrowing after printing skips the inherited update and passes the failure to the
	    // caller.
	    ex.printStackTrace();
	    throw ex;
	}
	System.out.println("Calling SuperMethod PostProccessor's updateDOXmls method From M3M4PostProcessor");
	super.updateDOXmls();
	UpdateManagerUtil.fill_Tabs_Populated_ByXml();
    }
}
