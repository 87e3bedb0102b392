package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

/**
 * Listener called before and after each data-dictionary change. A pre-invocation that returns
 * false leaves the change out.
 */
public interface PrePostDDChange {

    /**
     * False leaves this alter out; the dictionary's other changes still run.
     */
    public boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception;

    /**
     * Not called for an alter that was declined.
     */
    public void postInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception;

    public boolean preInvokeForCreateTable(TableDefinition tableDefinition) throws Exception;

    public void postInvokeForCreateTable(TableDefinition tableDefinition) throws Exception;

    public boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception;

    public void postInvokeForDropTable(TableDefinition tableDefinition) throws Exception;
}
