package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.util.List;

/**
 * Stand-in for the framework's AlterTableQuery, written for this project from its callers.
 * Operations: 1 add column, 2 modify column, 3 drop column, 4 add unique key, 5 drop unique key,
 * 6 add foreign key, 7 drop foreign key, 8 drop primary key, 9 add primary key, 10 add index,
 * 11 drop index. getModifiedValues() has a slot per column property (1 set, 0 not): 0 name,
 * 1 data type, 2 max length, 3 default value, 4 nullable, 5 unique.
 */
public interface AlterTableQuery {

    String getTableName();

    int getOperationType();

    void setColumnName(String columnName);

    String getColumnName();

    void setDataType(String dataType);

    String getDataType();

    void setMaxLength(int maxLength);

    int getMaxLength();

    void setNullable(boolean nullable);

    boolean isNullable();

    void setUnique(boolean unique);

    boolean isUnique();

    void setDefaultValue(Object defaultValue);

    Object getDefaultValue();

    void setDescription(String description);

    String getDescription();

    void setDisplayName(String displayName);

    String getDisplayName();

    void setAllowedValues(AllowedValues allowedValues);

    AllowedValues getAllowedValues();

    void setUniqueValueGeneration(UniqueValueGeneration uvg);

    UniqueValueGeneration getUniqueValueGeneration();

    int[] getModifiedValues();

    void setIsExecutable(boolean executable);

    boolean isExecutable();

    void setConstraintName(String constraintName);

    String getConstraintName();

    void setPKColumns(List columns);

    List getPKColumns();

    void setUniqueCols(List columns);

    List getUniqueCols();

    void setIndexColumns(List columns);

    List getIndexColumns();

    void setFKConstraint(int constraints);

    int getFKConstraint();

    void setFKMasterTableName(String masterTableName);

    String getFKMasterTableName();

    void setFKLocalColumns(List columns);

    List getFKLocalColumns();

    void setFKReferenceColumns(List columns);

    List getFKReferenceColumns();

    void setBidirectional(boolean bidirectional);

    boolean isBidirectional();

    /** Refuses a query that lacks what its operation needs. */
    void validate() throws QueryConstructionException;
}
