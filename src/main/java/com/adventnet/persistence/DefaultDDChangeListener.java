package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

/**
 * The listener of a dd configuration that names none: every change proceeds, nothing is done after.
 */
public class DefaultDDChangeListener implements PrePostDDChange {

    /**
     * All three pre-invocations return true, so every alter, create and drop goes ahead; the
     * post-invocations do nothing.
     */
    public boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) {
	return true;
    }

    public void postInvokeForAlterTable(AlterTableQuery alterTableQuery) {
    }

    public boolean preInvokeForCreateTable(TableDefinition tableDefinition) {
	return true;
    }

    public void postInvokeForCreateTable(TableDefinition tableDefinition) {
    }

    public boolean preInvokeForDropTable(TableDefinition tableDefinition) {
	return true;
    }

    public void postInvokeForDropTable(TableDefinition tableDefinition) {
    }
}
