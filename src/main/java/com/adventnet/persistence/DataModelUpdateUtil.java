/*
 * Turns the differences between a newly parsed data dictionary and the definitions MetaDataUtil
 * already holds into queued schema changes, then applies them. generateChangesForDD and
 * generateChangesForTD walk tables, columns, keys, indexes and foreign keys. They fill a shared
 * List array whose slots are the thirteen operation constants, and write a matching undo entry
 * into a second array for each change. applyDDChanges runs the slots in a fixed order, calling the
 * PrePostDDChange listener around each query and, for some slots, checking row counts first
 * through validateAlterTableQuery. Static maps register each dictionary's changes, new definition
 * and DDUpdator handler by name and by file name.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.MetaDataEntityResolver;
import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Holds only static members; the four registry maps below are shared by every caller in the
 * process, and no method here removes entries from them.
 */
public class DataModelUpdateUtil
{
    /**
     * The values 0 to 12 are slot indexes into the List arrays passed around this class, not
     * AlterTableQueryImpl operation codes; slot DELETE_FK (0), for example, holds queries built
     * with operation 7. applyDDChanges runs the slots in exactly this numeric order, so the
     * numbering is also the execution order.
     */
    public static final int DELETE_FK = 0;

    public static final int DELETE_UK = 1;

    public static final int DELETE_PK = 2;

    public static final int DELETE_IDX = 3;

    public static final int ADD_COLUMN = 4;

    public static final int MODIFY_COLUMN = 5;

    public static final int ADD_IDX = 6;

    public static final int ADD_PK = 7;

    public static final int ADD_UK = 8;

    public static final int CREATE_TABLE = 9;

    public static final int ADD_FK = 10;

    public static final int DROP_TABLE = 11;

    public static final int DELETE_COLUMN = 12;

    /**
     * Number of slots, so a List array of this length can hold every category 0 to 12.
     */
    public static final int TOTAL_DD_CHANGE_TYPES = 13;

    private static boolean changesGenerated = false;

    /**
     * Data dictionary name to the List array of changes stored by addDDChanges; read back through
     * getChangesForDDName.
     */
    private static HashMap ddNameVsChanges = new HashMap(2);

    /**
     * Data dictionary name to the parsed DataDictionary handed to addDDChanges.
     */
    private static HashMap ddNameVsNewDD = new HashMap(2);

    /**
     * Data dictionary name to its DDUpdator handler; getHandlerForDD reaches it through
     * ddFileNameVsddName.
     */
    private static HashMap ddNameVsHandler = new HashMap(2);

    /**
     * Data dictionary file name to data dictionary name, the first step of every lookup by file
     * name.
     */
    private static HashMap ddFileNameVsddName = new HashMap(2);

    private static Logger logger = Logger.getLogger(DataModelUpdateUtil.class
        .getName());

    /**
     * Parses a data dictionary from a URL in one of two ways. A URL not ending in dd-files.xml is
     * read as a single dictionary file. A dd-files.xml URL is instead read as a list of ConfFile
     * rows, and each listed .xml file is parsed in turn. The method returns null when that list
     * names no .xml file.
     */
    public static DataDictionary getDataDictionary(URL ddURL) throws Exception
    {
        DataDictionary dataDictionary = null;
        Document document = null;
        DataDictionaryParser ddParser = null;
        if (!ddURL.getFile().endsWith("dd-files.xml"))
        {
            // Opening and closing the stream first makes an unreachable or missing URL fail here,
            // before any parser is created.
            ddURL.openStream().close();
            document = getDocumentForDD(ddURL);
            ddParser = new DataDictionaryParser(document, ddURL.toString());
            ddParser.parseDocument();
            dataDictionary = ddParser.getDataDictionary();
        }
        else
        {
            // The module name is the second-to-last path segment: for a URL ending in
            // /conf/Sample/dd-files.xml the first cut leaves .../conf/Sample and the second keeps
            // Sample.
            String moduleName = ddURL.toString();
            moduleName = moduleName.substring(0, moduleName.lastIndexOf("/"));
            moduleName = moduleName.substring(moduleName.lastIndexOf("/") + 1);

            DataObject ddFilesDO = Xml2DoConverter.transform(ddURL);
            for (Iterator iterator = ddFilesDO.getRows("ConfFile"); iterator
                .hasNext();)
            {
                Row row = (Row) iterator.next();
                String urlStr = (String) row.get("URL");
                // Each listed path is resolved under the server.dir system property; if that
                // property is unset, the concatenation starts with the text null.
                urlStr = System.getProperty("server.dir") + "/conf/"
                    + moduleName + "/" + urlStr;
                URL tempUrl = new File(urlStr).toURL();
                // Rows whose resolved path does not end in .xml are skipped without error.
                if (tempUrl.getFile().endsWith(".xml"))
                {
                    document = getDocumentForDD(tempUrl);
                    ddParser = new DataDictionaryParser(document, tempUrl
                        .getFile());
                    // The dictionary built so far goes into this parse and the parser's result
                    // replaces it; on the first listed file it is still null.
                    ddParser.parseDocument(dataDictionary);
                    dataDictionary = ddParser.getDataDictionary();
                }
            }
        }

        return dataDictionary;
    }

    /**
     * Loads each dictionary URL into MetaDataUtil in array order, with the second argument false.
     * The tier-type property defaults to BE only when nothing has set it yet; an existing value is
     * kept.
     */
    public static void initializePersistenceWithDDs(URL[] ddURLs)
        throws Exception
    {
        if (System.getProperty("tier-type") == null)
        {
            System.setProperty("tier-type", "BE");
        }
        for (int i = 0; i < ddURLs.length; i++)
        {
            URL ddUrl = ddURLs[i];
            MetaDataUtil.loadDataDictionary(ddUrl, false);
        }
    }

    /**
     * Compares one table's new definition with the definition MetaDataUtil currently holds under
     * the same name, so the table must already be registered there. Order matters: unique keys and
     * indexes are compared first, and child foreign keys pointing at unique keys being dropped are
     * queued for dropping. The primary key is compared next and its child keys are queued the same
     * way. Every child key queued here is then queued for re-adding, and finally the table's own
     * foreign keys and columns are compared.
     */
    public static void generateChangesForTD(TableDefinition newtabdef,
        List[] alterQueries, List[] revertQueries) throws Exception
    {
        String tableName = newtabdef.getTableName();
        TableDefinition oldtabdef = MetaDataUtil
            .getTableDefinitionByName(tableName);
        alterUKS(alterQueries, revertQueries, oldtabdef, newtabdef);
        alterIDXS(alterQueries, revertQueries, oldtabdef, newtabdef);

        // DELETE_UK is shared by every table of the dictionary, so this rescans drops queued for
        // earlier tables too; passing DELETE_FK as the ignore list keeps a child key that is
        // already queued from being queued twice.
        List atqs = getAlterTableQueries_ToRemoveAllChildFKs(
            getListFromArray(alterQueries, DELETE_UK), getListFromArray(
                alterQueries, DELETE_FK));
        getListFromArray(alterQueries, DELETE_FK).addAll(atqs);

        alterPK(alterQueries, revertQueries, oldtabdef, newtabdef);

        // Runs after alterPK so the primary key drop just queued for this table is included.
        List pkATQs = getAlterTableQueries_ToRemoveAllChildFKs(getListFromArray(
            alterQueries, DELETE_PK), getListFromArray(alterQueries,
            DELETE_FK));
        getListFromArray(alterQueries, DELETE_FK).addAll(pkATQs);
        // The unique-key and primary-key results are merged so one loop re-adds both sets.
        atqs.addAll(pkATQs);
        // the child foreign keys dropped with the keys they refer to are added again after them
        for (Iterator iterator = atqs.iterator(); iterator.hasNext();)
        {
            AlterTableQuery atq = (AlterTableQuery) iterator.next();
            // The re-add is built from the child key's current definition in MetaDataUtil, found
            // by the slave table and constraint name stored on the drop query, so the child key
            // comes back unchanged once the referenced key exists again.
            getListFromArray(alterQueries, ADD_FK).add(getATQForAddFK(MetaDataUtil
                .getTableDefinitionByName(atq.getTableName())
                .getForeignKeyDefinitionByName(atq.getConstraintName())));
        }
        alterFKS(alterQueries, revertQueries, oldtabdef, newtabdef);
        alterColumns(alterQueries, revertQueries, oldtabdef, newtabdef);
        logger.log(Level.INFO, "Modify Column List :: " + alterQueries);
    }

    /**
     * Returns true when MetaDataUtil already holds a dictionary with the new one's name and
     * changes were queued, and false when the dictionary was unknown and was registered whole. For
     * a known dictionary, each old table is either dropped, when the new one lacks it, or compared
     * through generateChangesForTD, and each table found only in the new dictionary is queued for
     * creation.
     */
    public static boolean generateChangesForDD(DataDictionary newDD,
        List alterQueries[], List revertQueries[]) throws Exception
    {
        String ddName = newDD.getName();
        logger.log(Level.INFO, "ddName :: " + ddName);

        DataDictionary existingDD = MetaDataUtil.getDataDictionary(ddName);

        if (existingDD != null)
        {
            List existingTables = existingDD.getTableDefinitions();
            for (Iterator oldTbIterator = existingTables.iterator(); oldTbIterator
                .hasNext();)
            {
                TableDefinition oldtabdef = (TableDefinition) oldTbIterator
                    .next();
                String tableName = oldtabdef.getTableName();
                logger.log(Level.INFO, "Processing the tableName :: "
                    + tableName);
                TableDefinition newtabdef = newDD
                    .getTableDefinitionByName(tableName);
                // Table present only in the old dictionary.
                if (newtabdef == null)
                {
                    // Names ending in _PIDX are left out entirely: no foreign key drop, no table
                    // drop and no revert entry.
                    if (!tableName.endsWith("_PIDX"))
                    {
                        // The table's own foreign keys go into DELETE_FK, which applyDDChanges
                        // runs long before DROP_TABLE.
                        List fkList = oldtabdef.getForeignKeyList();
                        if (fkList != null && fkList.size() > 0)
                        {
                            for (int i = 0; i < fkList.size(); i++)
                            {
                                ForeignKeyDefinition fkDef = (ForeignKeyDefinition) fkList
                                    .get(i);
                                getListFromArray(alterQueries, DELETE_FK).add(
                                    getATQForDeleteFK(fkDef));
                            }
                        }
                        // Inserting at the front reverses discovery order; dropTables sorts names
                        // by TABLE_ORDER itself, so this order does not decide which table is
                        // dropped first.
                        getListFromArray(alterQueries, DROP_TABLE).add(0,
                            tableName);
                        // The revert side keeps the whole old definition so the table could be
                        // created again.
                        getListFromArray(revertQueries, CREATE_TABLE).add(
                            oldtabdef);
                    }
                    continue;
                }

                generateChangesForTD(newtabdef, alterQueries, revertQueries);
            }

            List newTables = newDD.getTableDefinitions();
            for (Iterator newTbIterator = newTables.iterator(); newTbIterator
                .hasNext();)
            {
                TableDefinition tabdef = (TableDefinition) newTbIterator.next();
                String tableName = tabdef.getTableName();

                // The second pass finds tables that exist only in the new dictionary.
                if (existingDD != null
                    && existingDD.getTableDefinitionByName(tableName) == null)
                {
                    getListFromArray(alterQueries, CREATE_TABLE).add(tabdef);
                    logger.log(Level.INFO,
                        "Adding Entry in MetaDataUtil :: for table ["
                            + tabdef.getTableName() + "]");
                    // The definition is registered in MetaDataUtil at once; createTables removes
                    // this entry again right before it creates the table.
                    MetaDataUtil.addTableDefinition(newDD.getName(), tabdef);
                }
            }
            return true;
        }

        logger.log(Level.INFO,
            "Adding Entry in MetaDataUtil :: for DataDictionary ["
                + newDD.getName() + "]");
        // A dictionary MetaDataUtil does not know yet gets no change lists at all; it is only
        // registered.
        MetaDataUtil.addDataDictionaryConfiguration(newDD);
        logger.log(Level.INFO, "Retured null changes for this ddurl");
        return false;
    }

    /**
     * Registers one dictionary's changes, definition and handler under its name, and links the
     * file name to that name. A later call with the same name or file name replaces the earlier
     * entries.
     */
    static void addDDChanges(String ddFileName, DataDictionary newDD, List[] changes, DDUpdator handler)
    {
        ddFileNameVsddName.put(ddFileName, newDD.getName());
        ddNameVsChanges.put(newDD.getName(), changes);
        ddNameVsNewDD.put(newDD.getName(), newDD);
        ddNameVsHandler.put(newDD.getName(), handler);
    }

    /**
     * Two lookups: file name to dictionary name, then name to handler; an unregistered file name
     * yields a null name and normally a null handler.
     */
    public static DDUpdator getHandlerForDD(String ddFileName)
    {
        String ddName = (String) ddFileNameVsddName.get(ddFileName);
        return (DDUpdator) ddNameVsHandler.get(ddName);
    }

    public static String getDDNameForDDFileName(String ddFileName)
    {
        return (String) ddFileNameVsddName.get(ddFileName);
    }

    public static List[] getChangesForDDName(String ddName)
    {
        return (List[]) ddNameVsChanges.get(ddName);
    }

    /**
     * True when the name or the column set differs. The new name is cut to its first 30 characters
     * before comparing, so a 35-character new name whose first 30 characters equal the old name
     * counts as the same. Columns are compared as sets in both directions, so old [A, B] against
     * new [B, A] is not a change.
     */
    private static boolean isPKModified(PrimaryKeyDefinition oldPK,
        PrimaryKeyDefinition newPK)
    {
        return (!oldPK.getName().equals(
            newPK.getName().length() > 30 ? newPK.getName().substring(0, 30) : newPK.getName()))
            || !oldPK.getColumnList().containsAll(newPK.getColumnList())
            || !newPK.getColumnList().containsAll(oldPK.getColumnList());
    }

    /**
     * Both definitions must have a primary key, since isPKModified reads both. When the key
     * changed, four queries are queued: drop the old key and add the new one in the forward lists,
     * and re-add the old key and drop the new one in the revert lists, each carrying the name of
     * the key it acts on.
     */
    public static void alterPK(List[] ddList, List[] revertQueries,
        TableDefinition oldTb, TableDefinition newTb) throws Exception
    {
        PrimaryKeyDefinition oldPK = oldTb.getPrimaryKey();
        PrimaryKeyDefinition newPK = newTb.getPrimaryKey();
        String tableName = oldTb.getTableName();

        if (isPKModified(oldPK, newPK))
        {
            // operation 8 drops and operation 9 adds a primary key
            AlterTableQuery atq1 = new AlterTableQueryImpl(tableName, 8);
            atq1.setConstraintName(oldPK.getName());
            getListFromArray(ddList, DELETE_PK).add(atq1);
            AlterTableQuery atq2 = new AlterTableQueryImpl(tableName, 9);
            atq2.setConstraintName(oldPK.getName());
            // A fresh list holds the old key's columns so the revert query does not keep the
            // definition's own list object.
            List pkCols = new ArrayList();
            for (Iterator iterator = oldPK.getColumnList().iterator(); iterator
                .hasNext();)
            {
                pkCols.add(iterator.next());
            }
            getListFromArray(revertQueries, ADD_PK).add(atq2);
            // Setting the columns after the add still reaches the queued query, since the list
            // holds the same object.
            atq2.setPKColumns(pkCols);

            AlterTableQuery atq3 = new AlterTableQueryImpl(tableName, 9);
            atq3.setConstraintName(newPK.getName());
            pkCols = new ArrayList();
            for (Iterator iterator = newPK.getColumnList().iterator(); iterator
                .hasNext();)
            {
                pkCols.add(iterator.next());
            }
            getListFromArray(ddList, ADD_PK).add(atq3);
            atq3.setPKColumns(pkCols);
            AlterTableQuery atq4 = new AlterTableQueryImpl(tableName, 8);
            atq4.setConstraintName(newPK.getName());
            getListFromArray(revertQueries, DELETE_PK).add(atq4);
        }
    }

    /**
     * Works in two passes. The first visits every old column: one missing from the new table is
     * dropped, with a revert that re-adds it from its old definition. One present in both gets a
     * forward and a revert modify query with every attribute filled, using the new value where it
     * differs and the old value otherwise. The second pass adds columns found only in the new
     * table. Forward and revert modify queries are queued together or not at all.
     */
    public static void alterColumns(List[] ddChanges, List[] revertQueries,
        TableDefinition oldTbDef, TableDefinition newTbDef) throws Exception
    {
        List oldCols = oldTbDef.getColumnList();
        List newCols = newTbDef.getColumnList();
        String tableName = oldTbDef.getTableName();
        for (Iterator oldColIterator = oldCols.iterator(); oldColIterator
            .hasNext();)
        {
            ColumnDefinition oldColDef = (ColumnDefinition) oldColIterator
                .next();
            // Columns are matched by name only, so a renamed column shows up as a drop plus an
            // add.
            String oldColName = oldColDef.getColumnName();
            ColumnDefinition newColDef = newTbDef
                .getColumnDefinitionByName(oldColName);

            if (newColDef == null)
            {
                // operation 3 drops a column
                AlterTableQuery atq = new AlterTableQueryImpl(tableName,
                    oldColName, 3);
                getListFromArray(ddChanges, DELETE_COLUMN).add(atq);
                getListFromArray(revertQueries, ADD_COLUMN).add(
                    getATQForAddColumn(oldColDef));
            }
            else
            {
                // operation 2 modifies a column
                AlterTableQuery atq = new AlterTableQueryImpl(tableName,
                    oldColName, 2);
                AlterTableQuery revATQ = new AlterTableQueryImpl(tableName,
                    oldColName, 2);
                // Set by any differing attribute; decides whether the pair of queries is queued.
                boolean changed = false;
                String oldColDesc = oldColDef.getDescription();
                String newColDesc = newColDef.getDescription();
                Object oldDefVal = oldColDef.getDefaultValue();
                Object newDefVal = newColDef.getDefaultValue();
                UniqueValueGeneration olduvg = oldColDef
                    .getUniqueValueGeneration();
                UniqueValueGeneration newuvg = newColDef
                    .getUniqueValueGeneration();

                if (!isAVEquals(oldColDef.getAllowedValues(), newColDef
                    .getAllowedValues()))
                {
                    // A removed set of allowed values is sent as an empty AllowedValues rather
                    // than null, so the query carries an explicit value; the revert query only
                    // receives the old values when some existed.
                    if (newColDef.getAllowedValues() == null)
                    {
                        atq.setAllowedValues(new AllowedValues());
                    }
                    else
                    {
                        atq.setAllowedValues(newColDef.getAllowedValues());
                    }

                    if (oldColDef.getAllowedValues() != null)
                    {
                        revATQ.setAllowedValues(oldColDef.getAllowedValues());
                    }
                    changed = true;
                }
                else
                {
                    atq.setAllowedValues(oldColDef.getAllowedValues());
                    revATQ.setAllowedValues(oldColDef.getAllowedValues());
                }

                // && binds tighter than ||, so the test is true when both are set and unequal or
                // when exactly one is null; two nulls or two equal values fall to the else branch.
                if (olduvg != null && newuvg != null
                    && !olduvg.equals(newuvg) || olduvg == null
                    && newuvg != null || olduvg != null && newuvg == null)
                {
                    atq.setUniqueValueGeneration(newuvg);
                    if (olduvg != null)
                    {
                        revATQ.setUniqueValueGeneration(olduvg);
                    }

                    changed = true;
                }
                else
                {
                    atq.setUniqueValueGeneration(olduvg);
                    revATQ.setUniqueValueGeneration(olduvg);
                }

                // Same null-aware test as for unique value generation, applied to the
                // descriptions.
                if (oldColDesc != null && newColDesc != null
                    && !oldColDesc.equals(newColDesc) || oldColDesc == null
                    && newColDesc != null || oldColDesc != null
                    && newColDesc == null)
                {
                    atq.setDescription(newColDesc);
                    if (oldColDesc != null)
                    {
                        revATQ.setDescription(oldColDesc);
                    }

                    changed = true;
                }
                else
                {
                    atq.setDescription(oldColDesc);
                    revATQ.setDescription(oldColDesc);
                }
                // The query starts as not executable; only the default value, data type,
                // nullability and size checks below turn it on. A change only in allowed values,
                // unique value generation or description is still queued, with isExecutable false.
                atq.setIsExecutable(false);
                if (oldDefVal != null && newDefVal != null
                    && !oldDefVal.equals(newDefVal) || oldDefVal == null
                    && newDefVal != null || oldDefVal != null
                    && newDefVal == null)
                {
                    atq.setDefaultValue(newDefVal);
                    changed = true;
                    atq.setIsExecutable(true);
                    revATQ.setDefaultValue(oldDefVal);
                    revATQ.setIsExecutable(true);
                }
                else
                {
                    atq.setDefaultValue(oldDefVal);
                    // validateAlterTableQuery reads slot 3 to see whether a default was supplied;
                    // the slot is reset only when neither side has a default.
                    if ( oldDefVal == null )
                    {
                    	// marks the default value slot as unmodified
                    	atq.getModifiedValues()[3] = 0;
                    }
                    revATQ.setDefaultValue(oldDefVal);
                }

                // Data types compare by equals on their names, so any textual difference counts as
                // a change.
                if (!oldColDef.getDataType().equals(newColDef.getDataType()))
                {
                    atq.setDataType(newColDef.getDataType());
                    changed = true;
                    atq.setIsExecutable(true);
                    revATQ.setDataType(oldColDef.getDataType());
                    revATQ.setIsExecutable(true);
                }
                else
                {
                    atq.setDataType(oldColDef.getDataType());
                    revATQ.setDataType(oldColDef.getDataType());
                }

                if (oldColDef.isNullable() != newColDef.isNullable())
                {
                    atq.setNullable(newColDef.isNullable());
                    revATQ.setNullable(oldColDef.isNullable());
                    changed = true;
                    atq.setIsExecutable(true);
                    revATQ.setIsExecutable(true);
                }
                else
                {
                    atq.setNullable(oldColDef.isNullable());
                    revATQ.setNullable(oldColDef.isNullable());
                }

                if (oldColDef.getMaxLength() != newColDef.getMaxLength())
                {
                    atq.setMaxLength(newColDef.getMaxLength());
                    // A shrinking size is dropped only when all three hold: the new size is below
                    // the old, the ignore.maxsize property is true, and the UpdateOperation system
                    // property equals REVERT. Example: old 250 and new 100 while reverting with
                    // ignore.maxsize true keeps 250 on both queries and leaves changed as it was;
                    // in any other case the query carries 100 and becomes executable.
                    // UpdateOperation must be set whenever the first two hold, since its value is
                    // compared directly.
                    if (newColDef.getMaxLength() < oldColDef.getMaxLength()
                        && UpdateManagerUtil
                            .getProperties()
                            .getProperty("ignore.maxsize", "false")
                            .equalsIgnoreCase("true")
                        && System.getProperty("UpdateOperation").equals(
                            String.valueOf(UpdateManagerUtil.REVERT)))
                    {
                        // a reduced size is ignored and the column keeps its size
                        atq.setMaxLength(oldColDef.getMaxLength());
                        revATQ.setMaxLength(oldColDef.getMaxLength());
                    }
                    else
                    {
                        changed = true;
                        atq.setIsExecutable(true);
                        revATQ.setMaxLength(oldColDef.getMaxLength());
                        revATQ.setIsExecutable(true);
                    }
                }
                else
                {
                    atq.setMaxLength(oldColDef.getMaxLength());
                    revATQ.setMaxLength(oldColDef.getMaxLength());
                }

                if (changed)
                {
                    getListFromArray(ddChanges, MODIFY_COLUMN).add(atq);
                    getListFromArray(revertQueries, MODIFY_COLUMN).add(revATQ);
                }
            }
        }

        // Second pass: columns with no old counterpart are added, and their revert is a drop by
        // name.
        for (Iterator newColIterator = newCols.iterator(); newColIterator
            .hasNext();)
        {
            ColumnDefinition newColDef = (ColumnDefinition) newColIterator
                .next();
            String newColName = newColDef.getColumnName();
            if (oldTbDef.getColumnDefinitionByName(newColName) == null)
            {
                AlterTableQuery atq = getATQForAddColumn(newColDef);
                getListFromArray(ddChanges, ADD_COLUMN).add(atq);
                AlterTableQuery atq1 = new AlterTableQueryImpl(tableName,
                    newColDef.getColumnName(), 3);
                getListFromArray(revertQueries, DELETE_COLUMN).add(atq1);
            }
        }
    }

    /**
     * Builds an add-column query carrying every attribute of the definition, display name
     * included. The table name comes from the column definition itself, not from any caller's
     * table.
     */
    private static AlterTableQuery getATQForAddColumn(ColumnDefinition newColDef)
    {
        String newColName = newColDef.getColumnName();
        String tableName = newColDef.getTableName();
        // operation 1 adds a column
        AlterTableQuery atq = new AlterTableQueryImpl(tableName, newColName, 1);
        atq.setDescription(newColDef.getDescription());
        atq.setDefaultValue(newColDef.getDefaultValue());
        atq.setAllowedValues(newColDef.getAllowedValues());
        atq.setMaxLength(newColDef.getMaxLength());
        atq.setDataType(newColDef.getDataType());
        atq.setNullable(newColDef.isNullable());
        atq.setDisplayName(newColDef.getDisplayName());
        atq.setUniqueValueGeneration(newColDef.getUniqueValueGeneration());
        return atq;
    }

    /**
     * Runs each query in list order. The listener's pre call may veto a query, and then nothing
     * else happens for it, not even the post call. Otherwise the SQL is logged, ConstituentTable
     * references are cleared for a foreign key drop, the query is validated when asked, and it is
     * executed through DataAccess.alterTable. For a foreign key add, the table's TABLE_ORDER may
     * then move after its masters before the post call. Any exception stops the loop, leaving
     * later queries unrun.
     */
    public static void executeAlterTableQueries(List atqList,
        PrePostDDChange ddChangeListener, boolean validate) throws Exception
    {
        for (Iterator iterator = atqList.iterator(); iterator.hasNext();)
        {
            AlterTableQuery atq = (AlterTableQuery) iterator.next();
            logger.log(Level.INFO, "Invoking PreListener");
            boolean proceed = ddChangeListener.preInvokeForAlterTable(atq);
            if (!proceed)
            {
                continue;
            }
            // The SQL text is generated here only for the log line; execution goes through
            // DataAccess.alterTable below.
            logger.log(Level.INFO, "Going to execute :: AlterTableQuery :: "
                + RelationalAPI.getInstance().getDBAdapter().getSQLGenerator()
                    .getSQLForAlterTable(atq) + "  isExecutable :: "
                + atq.isExecutable());
            // checks if a foreign key is associated with the Constituent table. If yes it disassociates related data.
            if (atq.getOperationType() == 7)
            {
                String fkName = atq.getConstraintName();
                // The constraint name is turned into its id through SBCache, and rows holding that
                // id get a null FKCONSTRAINT_ID. This runs before validation and before the drop
                // itself.
                Object fkId = SBCache.getConstraintID(fkName);
                UpdateQuery uq = new UpdateQueryImpl("ConstituentTable");
                uq.setUpdateColumn("FKCONSTRAINT_ID", null);
                uq.setCriteria(new Criteria(new Column("ConstituentTable",
                    "FKCONSTRAINT_ID"), fkId, Criteria.EQUAL));
                DataAccess.update(uq);
            }
	    try
	    {
            	// Validation is skipped while reverting, when the caller passes false, and for
            	// queries marked not executable, such as metadata-only foreign key changes.
            	// Integer.parseInt runs before validate is checked and throws
            	// NumberFormatException when UpdateOperation is unset; that also passes through
            	// the catch below.
            	if ((Integer.parseInt(System.getProperty("UpdateOperation"))
                != UpdateManagerUtil.REVERT) && validate)
                {
               		if ( atq.isExecutable() )
                        {
                        	validateAlterTableQuery(atq);
                        }
                }
            }
            catch(Exception e)
	    {
                    // The error is printed and rethrown unchanged, so the caller sees the original
                    // exception.
                    e.printStackTrace();
            	    throw e;
            }

            // The second argument is false here; executeAlterTableQueriesForSpecifiedCount passes
            // its validation condition in this position instead.
            DataAccess.alterTable(atq, false);
            // updating the table_order in tabledetails for the table, when TableDetails has a TABLE_ORDER column.
            if (atq.getOperationType() == 6
                && MetaDataUtil.getTableDefinitionByName("TableDetails").getColumnNames().contains("TABLE_ORDER"))
            {
                RelationalAPI relationalapi = null;
                Connection conn = null;
                Statement stat = null;
                ResultSet resultSet = null;
                try
                {
                    relationalapi = RelationalAPI.getInstance();
                    conn = relationalapi.getConnection();
                    stat = conn.createStatement();
                    // The name list starts with the new key's master table and the table itself,
                    // quoted for the IN clause.
                    String masterTableNames = "'"
                        + atq.getFKMasterTableName() + "'" + ",'"
                        + atq.getTableName() + "'";
                    // get the constrains of the table from meta data
                    TableDefinition tabDef = MetaDataUtil
                        .getTableDefinitionByName(atq.getTableName());
                    // Each foreign key MetaDataUtil holds for the table adds its master table to
                    // the list; a master named twice simply repeats in the IN clause.
                    List fkList = tabDef.getForeignKeyList();
                    // iterate all the master table of the table
                    for (Iterator fkIterator = fkList.iterator(); fkIterator
                        .hasNext();)
                    {
                        ForeignKeyDefinition fkDef = (ForeignKeyDefinition) fkIterator
                            .next();
                        masterTableNames = masterTableNames + ",'"
                            + fkDef.getMasterTableName() + "'";
                    }
                    // get the largest table order from TableDetails for master tables of the
                    // table we got above and also for the table itself
                    String sql = "SELECT MAX(`TABLE_ORDER`) FROM `TableDetails`"
                        + " WHERE `TABLE_NAME` IN (" + masterTableNames + ")";
                    logger.log(Level.INFO, "SQL :: " + sql);
                    // Backtick-quoted SQL is passed through UpdateManagerUtil.getDBSpecificSQL
                    // before each execution.
                    sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                    resultSet = stat.executeQuery(sql);

                    // An aggregate without GROUP BY returns one row. Because the table's own name
                    // is in the list, the maximum is at least its own order when it has a
                    // TableDetails row, so only a master that sits later triggers a move.
                    if (resultSet.next())
                    {
                        // get the row for the table from TableDetails 
                        Criteria criteria = new Criteria(
                            new Column("TableDetails", 
                                "TABLE_NAME"), atq
                                .getTableName(), Criteria.EQUAL);
                        DataObject dataObject = DataAccess.get("TableDetails",
                            criteria);

                        Row row = dataObject.getRow("TableDetails");
                        // old value of table order of the table
                        int oldValue = Integer.parseInt(row
                            .get("TABLE_ORDER").toString());
                        // larget table order of master tables of the table 
                        int newValue = Integer.parseInt(resultSet
                            .getObject(1).toString());
                        // check if you need table order to be increased(modified)
                        // change if old value is lesser than new value
                        if (newValue > oldValue)
                        {
                            // Worked example: the table is at order 20 and its masters reach 50.
                            // The table is set to 51, then every table with order 20 to 51 is
                            // renumbered in ascending order, starting at 20 in steps of 10. With X
                            // at 30, Y at 40 and M at 50, the result is X 20, Y 30, M 40 and the
                            // table 50, after its master.
                            newValue = newValue + 1;
                            //update the table order of the table to the new value
                            sql = "UPDATE `TableDetails` SET `TABLE_ORDER` = " + newValue
                                + "  WHERE `TABLE_NAME` = '" + atq.getTableName() + "'";
                            sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                            relationalapi.execute(sql);

                            // update the table order of the tables between 
                            // tables whose order is old value and new value
                            sql = "SELECT `TABLE_NAME` FROM `TableDetails` WHERE `TABLE_ORDER` >= "
                                + oldValue + " AND `TABLE_ORDER` <= " + newValue
                                + " ORDER BY `TABLE_ORDER`";
                            sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                            // Executing on the same Statement closes the earlier result set under
                            // JDBC rules, and the finally block closes only this second one.
                            resultSet = stat.executeQuery(sql);
                            while (resultSet.next())
                            {
                                sql = "UPDATE `TableDetails` SET `TABLE_ORDER` = " + oldValue
                                    + "  WHERE `TABLE_NAME` = '" + resultSet.getObject(1) + "'";
                                logger.log(Level.INFO, "Update SQl :: " + sql);
                                sql = UpdateManagerUtil.getDBSpecificSQL(sql);
                                relationalapi.execute(sql);
                                oldValue += 10;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw e;
                }
                finally
                {
                    // Closed in reverse order of opening; any of them may still be null if an
                    // earlier step failed.
                    if (resultSet != null)
                    {
                        resultSet.close();
                    }
                    if (stat != null)
                    {
                        stat.close();
                    }
                    if (conn != null)
                    {
                        conn.close();
                    }
                }
            }
            logger.log(Level.INFO, "Invoking PostListener");
            ddChangeListener.postInvokeForAlterTable(atq);
        }
    }

    /**
     * Runs the queries at indexes queryCount down to 0, so queryCount is an index, not a count: 2
     * runs items 2, 1 and 0, and it must be below the list size. Unlike executeAlterTableQueries
     * there is no ConstituentTable update, no TABLE_ORDER adjustment and no separate validation
     * step; the validation condition goes to DataAccess.alterTable as its second argument. A
     * vetoed query is skipped and the loop goes on.
     */
    public static void executeAlterTableQueriesForSpecifiedCount(List atqList,
        PrePostDDChange ddChangeListener, boolean validate, int queryCount)
        throws Exception
    {
        for (int i = queryCount; i >= 0; i--)
        {
            AlterTableQuery atq = (AlterTableQuery) atqList.get(i);
            logger.log(Level.INFO, "Invoking PreListener");
            boolean proceed = ddChangeListener.preInvokeForAlterTable(atq);
            if (proceed)
            {
                DataAccess.alterTable(
                    atq,
                    Integer.parseInt(System.getProperty("UpdateOperation"))
                        != UpdateManagerUtil.REVERT && validate);
                logger.log(
                    Level.INFO,
                    "Executed AlterTableQuery :: "
                        + RelationalAPI.getInstance().getDBAdapter()
                            .getSQLGenerator().getSQLForAlterTable(atq));
                logger.log(Level.INFO, "Invoking PostListener");
                ddChangeListener.postInvokeForAlterTable(atq);
            }
        }
    }

    /**
     * Finds foreign keys that point at a key about to be dropped. A drop query is read as a
     * unique-key drop when its operation is 5 and as a primary-key drop otherwise, and the key's
     * columns come from MetaDataUtil. Every foreign key referring to that table whose referenced
     * columns equal those columns, in the same order, and that is not already in the ignore list
     * yields a new drop query. Neither input list is changed.
     */
    public static List getAlterTableQueries_ToRemoveAllChildFKs(
        List dropUKPK_AltQrs, List ignoreFK_AltQrs) throws Exception
    {
        List list = new ArrayList();
        for (Iterator pkATQ_Iterator = dropUKPK_AltQrs.iterator(); pkATQ_Iterator
            .hasNext();)
        {
            AlterTableQuery dropPKQry = (AlterTableQuery) pkATQ_Iterator.next();
            String tableName = dropPKQry.getTableName();
            TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
            // operation 5 drops a unique key, operation 8 the primary key
            List colNames = dropPKQry.getOperationType() == 5 ? tabDef
                .getUniqueKeyDefinitionByName(dropPKQry.getConstraintName())
                .getColumns() : tabDef.getPrimaryKey().getColumnList();
            List referringFKs = MetaDataUtil
                .getReferringForeignKeyDefinitions(tableName);

            // A table no foreign key refers to gets a null list and is skipped.
            if (referringFKs == null)
            {
                continue;
            }
            for (Iterator fkIterator = referringFKs.iterator(); fkIterator
                .hasNext();)
            {
                ForeignKeyDefinition fkd = (ForeignKeyDefinition) fkIterator
                    .next();
                Iterator fkColIterator = fkd.getForeignKeyColumns().iterator();
                List referrencedCols = new ArrayList();
                String slaveTableName = fkd.getSlaveTableName();
                while (fkColIterator.hasNext())
                {
                    ForeignKeyColumnDefinition fkcd = (ForeignKeyColumnDefinition) fkColIterator
                        .next();
                    String refColName = fkcd.getReferencedColumnDefinition()
                        .getColumnName();
                    referrencedCols.add(refColName);
                }
                boolean isFKListed = false;
                // Stops at the first matching query; a match needs both the slave table and the
                // constraint name.
                for (Iterator iterator = ignoreFK_AltQrs.iterator(); !isFKListed
                    && iterator.hasNext();)
                {
                    AlterTableQuery fkATQ = (AlterTableQuery) iterator.next();
                    isFKListed = fkATQ.getTableName().equals(slaveTableName)
                        && fkATQ.getConstraintName().equals(fkd.getName());
                }
                // List.equals is order-sensitive, so a foreign key naming the columns as [B, A]
                // does not match a key on [A, B], unlike the set comparisons in isPKModified.
                if (colNames.equals(referrencedCols) && !isFKListed)
                {
                    // operation 7 drops a foreign key
                    AlterTableQuery atq = new AlterTableQueryImpl(slaveTableName, 7);
                    atq.setConstraintName(fkd.getName());
                    list.add(atq);
                }
            }
        }
        return list;
    }

    /**
     * Drops the named tables, highest TABLE_ORDER first. Names are matched against TableDetails,
     * so a name without a TableDetails row is never dropped. For each table the listener may veto;
     * otherwise its DominantTableConfig and ConstituentTable rows, found through its SBCache table
     * id, are deleted before the table itself. An empty list does nothing.
     */
    public static void dropTables(List tables, PrePostDDChange ddChangeListener)
        throws Exception
    {
        String[] tableNames = new String[tables.size()];
        Iterator iterator = tables.iterator();
        if (iterator.hasNext())
        {
            int i = 0;
            while (iterator.hasNext())
            {
                tableNames[i] = (String) iterator.next();
                i++;
            }
            // tables are dropped in descending table order
            SelectQuery selectQuery = new SelectQueryImpl(new Table(
                "TableDetails"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(new Criteria(new Column("TableDetails",
                "TABLE_NAME"), tableNames, Criteria.IN));
            selectQuery.addSortColumn(new SortColumn("TableDetails",
                "TABLE_ORDER", false));
            DataObject dataObject = DataAccess.get(selectQuery);
            for (iterator = dataObject.getRows(null); iterator.hasNext();)
            {
                Row row = (Row) iterator.next();
                String tableName = (String) row.get("TABLE_NAME");
                TableDefinition td = MetaDataUtil
                    .getTableDefinitionByName(tableName);
                boolean proceed = ddChangeListener.preInvokeForDropTable(td);
                logger.log(Level.INFO, "Invoked PreInvocation for DropTable "
                    + tableName);
                if (proceed)
                {
                    logger.log(Level.INFO, "Droping the table :: " + tableName);
                    Criteria criteria = new Criteria(new Column(
                        "DominantTableConfig", "DOMINANTTABLEID"), SBCache
                        .getTableID(tableName), Criteria.EQUAL);
                    DataAccess.delete(criteria);
                    DataAccess.delete( new Criteria( new Column( "ConstituentTable" , "TABLEID" ) ,  SBCache
                                    .getTableID(tableName), Criteria.EQUAL));
                    try
                    {
                        // If the DataAccess class at runtime has no two-argument dropTable, the
                        // JVM raises NoSuchMethodError at this call and the one-argument form is
                        // used instead.
                        DataAccess.dropTable(tableName, false);
                    }
                    catch (NoSuchMethodError e) {
					    DataAccess.dropTable(tableName);
				    }
                    ddChangeListener.postInvokeForDropTable(td);
                    logger.log(Level.INFO, "Invoked PostInvocation for DropTable");
                }
            }
        }
    }

    /**
     * Entries are either dictionary URLs or table definitions. A URL is parsed through
     * getDataDictionary to learn its name, that registration is removed from MetaDataUtil, and the
     * file is loaded again through MetaDataAccess. A definition passes the listener's pre call and
     * has its MetaDataUtil entry, added earlier by generateChangesForDD, removed. The table is
     * then created under the module name mapped to its table name, null when the map has none. Any
     * other entry type fails the cast.
     */
    public static void createTables(List tables, HashMap tableNameVsModuleName,
        PrePostDDChange ddChangeListener) throws Exception
    { 
        for (Iterator iterator = tables.iterator(); iterator.hasNext();)
        {
            Object obj = iterator.next();
            if (obj instanceof URL)
            {
                logger.log(Level.INFO, "Loading the dataDictionary :: " + obj);
                logger
                    .log(Level.INFO,
                    		"Removing Entry in MetaDataUtil :: for DataDictionary [" + getDataDictionary((URL) obj)
                            .getName() + "]");
                // The dictionary file is parsed a second time here to get the same name.
                MetaDataUtil.removeDataDictionaryConfiguration(getDataDictionary(
                        (URL) obj).getName());
                MetaDataAccess.loadDataDictionary((URL) obj, true);
            }
            else
            {
                TableDefinition tableDef = (TableDefinition) obj;
                boolean proceed = ddChangeListener
                    .preInvokeForCreateTable(tableDef);
                logger.log(Level.INFO, "Invoked PreInvocation for CreateTable "
                    + tableDef.getTableName());
                if (proceed)
                {
                	logger
                    .log(Level.INFO,
                    		"Removing Entry in MetaDataUtil :: for table [" + tableDef.getTableName()
                            + "]");
                    MetaDataUtil.removeTableDefinition(tableDef.getTableName());
                    logger.log(Level.INFO, "CREATING the table :: "
                        + tableDef.getTableName());
                    DataAccess.createTable((String) tableNameVsModuleName
                        .get(tableDef.getTableName()), tableDef);
                    ddChangeListener.postInvokeForCreateTable(tableDef);
                    logger.log(Level.INFO,
                        "Invoked PostInvocation for CreateTable");
                }
            }
        }
    }

    /**
     * Undoes applied changes after a failure, with validation off, starting at the case for the
     * failed operation and going on through every case below it. Each case takes one revert list
     * and runs either the queries at index noOfQueriesExecuted down to 0, when its tested constant
     * matches, or the whole list. A failed operation with no case label, such as CREATE_TABLE,
     * ADD_IDX or DELETE_IDX, reverts nothing.
     */
    private static void revertDDChanges(List[] revertChanges,
        int exceptionOccuredOperation, int noOfQueriesExecuted,
        PrePostDDChange ddChangeListener) throws Exception
    {
        List atqs = null;
        // each case falls through to revert the remaining operations as well
        switch (exceptionOccuredOperation)
        {
            case DELETE_COLUMN:
                atqs = getListFromArray(revertChanges, ADD_COLUMN);
                if (exceptionOccuredOperation == ADD_COLUMN)
                {
                    executeAlterTableQueriesForSpecifiedCount(atqs,
                        ddChangeListener, false, noOfQueriesExecuted);
                }
                else
                {
                    executeAlterTableQueries(atqs, ddChangeListener, false);
                }
            case DROP_TABLE:
                atqs = getListFromArray(revertChanges, CREATE_TABLE);
            case ADD_FK:
                atqs = getListFromArray(revertChanges, DELETE_FK);
                if (exceptionOccuredOperation == DELETE_FK)
                {
                    executeAlterTableQueriesForSpecifiedCount(atqs,
                        ddChangeListener, false, noOfQueriesExecuted);
                }
                else
                {
                    executeAlterTableQueries(atqs, ddChangeListener, false);
                }
            case ADD_PK:
                atqs = getListFromArray(revertChanges, DELETE_PK);
                if (exceptionOccuredOperation == DELETE_PK)
                {
                    executeAlterTableQueriesForSpecifiedCount(atqs,
                        ddChangeListener, false, noOfQueriesExecuted);
                }
                else
                {
                    executeAlterTableQueries(atqs, ddChangeListener, false);
                }
            case ADD_UK:
                atqs = getListFromArray(revertChanges, DELETE_UK);
                if (exceptionOccuredOperation == DELETE_UK)
                {
                    executeAlterTableQueriesForSpecifiedCount(atqs,
                        ddChangeListener, false, noOfQueriesExecuted);
                }
                else
                {
                    executeAlterTableQueries(atqs, ddChangeListener, false);
                }
            case MODIFY_COLUMN:
                atqs = getListFromArray(revertChanges, MODIFY_COLUMN);
                if (exceptionOccuredOperation == MODIFY_COLUMN)
                {
                    executeAlterTableQueriesForSpecifiedCount(atqs,
                        ddChangeListener, false, noOfQueriesExecuted);
                }
                else
                {
                    executeAlterTableQueries(atqs, ddChangeListener, false);
                }
            case ADD_COLUMN:
                atqs = getListFromArray(revertChanges, DELETE_COLUMN);
                if (exceptionOccuredOperation == DELETE_COLUMN)
                {
                    executeAlterTableQueriesForSpecifiedCount(atqs,
                        ddChangeListener, false, noOfQueriesExecuted);
                }
                else
                {
                    executeAlterTableQueries(atqs, ddChangeListener, false);
                }
            case DELETE_FK:
                atqs = getListFromArray(revertChanges, ADD_FK);
                if (exceptionOccuredOperation == DELETE_FK)
                {
                    executeAlterTableQueriesForSpecifiedCount(atqs,
                        ddChangeListener, false, noOfQueriesExecuted);
                }
                else
                {
                    executeAlterTableQueries(atqs, ddChangeListener, false);
                }
            case DELETE_UK:
                atqs = getListFromArray(revertChanges, ADD_UK);
                if (exceptionOccuredOperation == ADD_UK)
                {
                    executeAlterTableQueriesForSpecifiedCount(atqs,
                        ddChangeListener, false, noOfQueriesExecuted);
                }
                else
                {
                    executeAlterTableQueries(atqs, ddChangeListener, false);
                }
            case DELETE_PK:
                atqs = getListFromArray(revertChanges, ADD_PK);
                if (exceptionOccuredOperation == ADD_PK)
                {
                    executeAlterTableQueriesForSpecifiedCount(atqs,
                        ddChangeListener, false, noOfQueriesExecuted);
                }
                else
                {
                    executeAlterTableQueries(atqs, ddChangeListener, false);
                }
        }
    }

    /**
     * Runs slots 0 to 12 in order, and each step sets operationInExecution to its slot first.
     * Foreign keys are dropped before the keys they may refer to, columns are added and modified
     * before indexes and keys are built on them, tables are created before foreign keys are added,
     * and tables and columns are dropped last. Validation is asked for only on DELETE_FK,
     * DELETE_UK, ADD_COLUMN, MODIFY_COLUMN and ADD_UK; validateAlterTableQuery rejects operations
     * 8 to 11, which the primary key and index lists use. A failure is printed and rethrown,
     * leaving steps already run in place.
     */
    public static void applyDDChanges(List[] ddChanges,
        HashMap tableNameVsModuleName, PrePostDDChange ddChangeListener)
        throws Exception
    {
        int operationInExecution = -1;
        try
        {
            operationInExecution = 0;
            List alterQueries = getListFromArray(ddChanges, DELETE_FK);
            executeAlterTableQueries(alterQueries, ddChangeListener, true);
            operationInExecution = 1;
            alterQueries = getListFromArray(ddChanges, DELETE_UK);
            executeAlterTableQueries(alterQueries, ddChangeListener, true);
            operationInExecution = 2;
            alterQueries = getListFromArray(ddChanges, DELETE_PK);
            executeAlterTableQueries(alterQueries, ddChangeListener, false);
            operationInExecution = 3;
            alterQueries = getListFromArray(ddChanges, DELETE_IDX);
            executeAlterTableQueries(alterQueries, ddChangeListener, false);
            operationInExecution = 4;
            alterQueries = getListFromArray(ddChanges, ADD_COLUMN);
            executeAlterTableQueries(alterQueries, ddChangeListener, true);
            operationInExecution = 5;
            alterQueries = getListFromArray(ddChanges, MODIFY_COLUMN);
            executeAlterTableQueries(alterQueries, ddChangeListener, true);
            operationInExecution = 6;
            alterQueries = getListFromArray(ddChanges, ADD_IDX);
            executeAlterTableQueries(alterQueries, ddChangeListener, false);
            operationInExecution = 7;
            alterQueries = getListFromArray(ddChanges, ADD_PK);
            executeAlterTableQueries(alterQueries, ddChangeListener, false);
            operationInExecution = 8;
            alterQueries = getListFromArray(ddChanges, ADD_UK);
            executeAlterTableQueries(alterQueries, ddChangeListener, true);
            operationInExecution = 9;
            alterQueries = getListFromArray(ddChanges, CREATE_TABLE);
            createTables(alterQueries, tableNameVsModuleName, ddChangeListener);
            operationInExecution = 10;
            alterQueries = getListFromArray(ddChanges, ADD_FK);
            executeAlterTableQueries(alterQueries, ddChangeListener, false);
            operationInExecution = 11;
            alterQueries = getListFromArray(ddChanges, DROP_TABLE);
            dropTables(alterQueries, ddChangeListener);
            operationInExecution = 12;
            alterQueries = getListFromArray(ddChanges, DELETE_COLUMN);
            executeAlterTableQueries(alterQueries, ddChangeListener, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a validating DOM parser whose errors go to MetaDataErrorHandler and whose external
     * entities are resolved by MetaDataEntityResolver, then parses the URL's stream.
     */
    private static Document getDocumentForDD(URL url) throws Exception
    {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory
            .newInstance();
        builderFactory.setValidating(true);
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        builder.setErrorHandler(new MetaDataErrorHandler());
        builder.setEntityResolver(new MetaDataEntityResolver());
        return builder.parse(url.openStream());
    }

    /**
     * Returns the list in the given slot, creating and storing an empty one on first use, so
     * callers can append in place and later calls see the same list. The array must have more than
     * operation slots.
     */
    private static List getListFromArray(List[] ddList, int operation)
        throws Exception
    {
        List list = ddList[operation];
        if (list == null)
        {
            list = new ArrayList();
            ddList[operation] = list;
        }
        return list;
    }

    /**
     * Turns a path such as lib/a.jar!/conf/b.xml into a jar URL: the part before !/ becomes an
     * absolute file URL and the part from !/ on is appended, giving jar:file: followed by the
     * absolute path of lib/a.jar and then !/conf/b.xml. A path without !/ makes indexOf return -1,
     * and substring then throws.
     */
    private static URL getJarURL(String relativeJarPath) throws Exception
    {
        int index = relativeJarPath.indexOf("!/");
        File absFile = new File(relativeJarPath.substring(0, index))
            .getAbsoluteFile();
        URL url = new URL("jar", "", absFile.toURL().toString()
            + relativeJarPath.substring(index));
        return url;
    }

    /**
     * Foreign key changes that need work in the database: a different constraint setting,
     * different local or referenced columns compared as sets in both directions, or a different
     * master table.
     */
    private static boolean isFKModifiedAsPerDB(ForeignKeyDefinition oldFK,
        ForeignKeyDefinition newFK)
    {
        boolean ret = (oldFK.getConstraints() != newFK.getConstraints())
            || !oldFK.getFkColumns().containsAll(newFK.getFkColumns())
            || !newFK.getFkColumns().containsAll(oldFK.getFkColumns())
            || !oldFK.getFkRefColumns().containsAll(newFK.getFkRefColumns())
            || !newFK.getFkRefColumns().containsAll(oldFK.getFkRefColumns())
            || !oldFK.getMasterTableName()
                .equals(newFK.getMasterTableName());
        logger.log(Level.INFO, "isFKModifiedAsPerDB :: " + ret);
        return ret;
    }

    /**
     * Foreign key changes that touch only metadata: the bidirectional flag or the description,
     * where a null description differs from any non-null one.
     */
    private static boolean isFKModifiedAsPerCache(ForeignKeyDefinition oldFK,
        ForeignKeyDefinition newFK)
    {
        boolean ret = oldFK.isBidirectional() != newFK.isBidirectional()
            || (oldFK.getDescription() == null && newFK.getDescription() != null)
            || (oldFK.getDescription() != null && newFK.getDescription() == null)
            || (oldFK.getDescription() != null
                && newFK.getDescription() != null && !oldFK.getDescription()
                .equals(newFK.getDescription()));
        logger.log(Level.INFO, "isFKModifiedAsPerCache :: " + ret);
        return ret;
    }

    /**
     * Drop query, operation 7, on the key's slave table, identified only by constraint name.
     */
    private static AlterTableQuery getATQForDeleteFK(ForeignKeyDefinition oldFK)
    {
        AlterTableQuery query = new AlterTableQueryImpl(
            oldFK.getSlaveTableName(), 7);
        query.setConstraintName(oldFK.getName());
        return query;
    }

    /**
     * Add query, operation 6, on the slave table, carrying what the database step and the
     * TABLE_ORDER adjustment need: constraint setting, name, master table, local and referenced
     * columns, and the bidirectional flag.
     */
    private static AlterTableQuery getATQForAddFK(ForeignKeyDefinition newFK)
    {
        AlterTableQuery query = new AlterTableQueryImpl(
            newFK.getSlaveTableName(), 6);
        query.setFKConstraint(newFK.getConstraints());
        query.setConstraintName(newFK.getName());
        query.setFKMasterTableName(newFK.getMasterTableName());
        query.setFKLocalColumns(newFK.getFkColumns());
        query.setFKReferenceColumns(newFK.getFkRefColumns());
        query.setBidirectional(newFK.isBidirectional());
        return query;
    }

    /**
     * Matches foreign keys by name, with the new name cut to 30 characters. A new key with no old
     * match is added, with a revert drop. A matched key that differs in any way is dropped and
     * re-added, with the opposite pair on the revert side; all four queries take isExecutable from
     * the database-side check, so a change only in description or bidirectional flag is queued as
     * non-executable. An old key whose name matches no new key is dropped, with a revert re-add.
     */
    public static void alterFKS(List[] dataList, List[] revertList,
        TableDefinition oldDef, TableDefinition newDef) throws Exception
    {
        List oldfkList = oldDef.getForeignKeyList();
        List newfkList = newDef.getForeignKeyList();
        boolean needsExecInDB = false;
        boolean isModified = false;

        // A table without foreign keys may give null instead of an empty list, so both lists are
        // checked before iterating.
        if (newfkList != null)
        {
            for (Iterator newFKIterator = newfkList.iterator(); newFKIterator
                .hasNext();)
            {
                ForeignKeyDefinition newFK = (ForeignKeyDefinition) newFKIterator
                    .next();
                ForeignKeyDefinition oldFK = oldDef
                    .getForeignKeyDefinitionByName(newFK.getName().length() > 30 ? newFK.getName()
                        .substring(0, 30)
                        : newFK.getName());
                if (oldFK == null)
                {
                    getListFromArray(dataList, ADD_FK).add(getATQForAddFK(newFK));
                    getListFromArray(revertList, DELETE_FK).add(
                        getATQForDeleteFK(newFK));
                    continue;
                }

                // isFKModifiedAsPerCache is consulted only when the database-side check finds
                // nothing.
                needsExecInDB = isFKModifiedAsPerDB(oldFK, newFK);
                isModified = needsExecInDB || isFKModifiedAsPerCache(oldFK, newFK);

                if (isModified)
                {
                    AlterTableQuery addfk = getATQForAddFK(newFK);
                    addfk.setIsExecutable(needsExecInDB);
                    getListFromArray(dataList, ADD_FK).add(addfk);
                    AlterTableQuery delfkForRevert = getATQForDeleteFK(newFK);
                    delfkForRevert.setIsExecutable(needsExecInDB);
                    getListFromArray(revertList, DELETE_FK).add(delfkForRevert);
                    AlterTableQuery delfk = getATQForDeleteFK(oldFK);
                    delfk.setIsExecutable(needsExecInDB);
                    getListFromArray(dataList, DELETE_FK).add(delfk);
                    AlterTableQuery addfkForRevert = getATQForAddFK(oldFK);
                    addfkForRevert.setIsExecutable(needsExecInDB);
                    getListFromArray(revertList, ADD_FK).add(addfkForRevert);
                }
            }
        }

        if (oldfkList != null)
        {
            for (Iterator oldFKIterator = oldfkList.iterator(); oldFKIterator
                .hasNext();)
            {
                ForeignKeyDefinition oldFK = (ForeignKeyDefinition) oldFKIterator
                    .next();

                boolean isFKFound = false;
                if (newDef.getForeignKeyList() != null)
                {
                    for (Iterator iterator = newDef.getForeignKeyList()
                        .iterator(); !isFKFound && iterator.hasNext();)
                    {
                        ForeignKeyDefinition f = (ForeignKeyDefinition) iterator
                            .next();
                        // Uses the same 30-character cut as the lookup above; old names are
                        // compared as stored.
                        isFKFound = (f.getName().length() > 30? 
                            f.getName().substring(0,30) : f.getName())
                            .equals(oldFK.getName());
                    }
                }

                if (!isFKFound)
                {
                    getListFromArray(dataList, DELETE_FK)
                        .add(getATQForDeleteFK(oldFK));
                    getListFromArray(revertList, ADD_FK).add(
                        getATQForAddFK(oldFK));
                }
            }
        }
    }

    /**
     * Same rule as isPKModified, applied to unique keys: the new name cut to 30 characters,
     * columns compared as sets.
     */
    private static boolean isUKModified(UniqueKeyDefinition oldUK,
        UniqueKeyDefinition newUK)
    {
        return !oldUK.getName().equals(
            newUK.getName().length() > 30 ? newUK.getName().substring(0, 30) : newUK.getName())
            || !oldUK.getColumns().containsAll(newUK.getColumns())
            || !newUK.getColumns().containsAll(oldUK.getColumns());
    }

    /**
     * Add query, operation 4, carrying the key's columns and name.
     */
    private static AlterTableQuery getATQForAddUK(TableDefinition newDef,
        UniqueKeyDefinition newUK)
    {
        AlterTableQuery query = new AlterTableQueryImpl(newDef.getTableName(), 4);
        query.setUniqueCols(newUK.getColumns());
        query.setConstraintName(newUK.getName());
        return query;
    }

    /**
     * Drop query, operation 5, identified by constraint name only.
     */
    private static AlterTableQuery getATQForDeleteUK(TableDefinition oldDef,
        UniqueKeyDefinition oldUK)
    {
        AlterTableQuery query = new AlterTableQueryImpl(oldDef.getTableName(), 5);
        query.setConstraintName(oldUK.getName());
        return query;
    }

    /**
     * Same three-way pattern as alterFKS, without an executable flag. New keys without an old
     * match are added; keys whose name or columns changed are dropped and re-added; old keys
     * without a new match are dropped. Each forward query gets its opposite in the revert lists.
     */
    public static void alterUKS(List[] dataList, List[] revertList,
        TableDefinition oldDef, TableDefinition newDef) throws Exception
    {
        List oldUKS = oldDef.getUniqueKeys();
        List newUKS = newDef.getUniqueKeys();

        if (newUKS != null)
        {
            for (Iterator newUKIterator = newUKS.iterator(); newUKIterator
                .hasNext();)
            {
                UniqueKeyDefinition newUK = (UniqueKeyDefinition) newUKIterator
                    .next();
                UniqueKeyDefinition oldUK = oldDef
                    .getUniqueKeyDefinitionByName(newUK.getName().length() > 30 ? newUK.getName()
                        .substring(0, 30)
                        : newUK.getName());
                if (oldUK == null)
                {
                    getListFromArray(dataList, ADD_UK).add(getATQForAddUK(newDef, newUK));
                    getListFromArray(revertList, DELETE_UK).add(
                        getATQForDeleteUK(newDef, newUK));
                    continue;
                }

                if (isUKModified(oldUK, newUK))
                {
                    getListFromArray(dataList, ADD_UK).add(getATQForAddUK(newDef, newUK));
                    getListFromArray(revertList, DELETE_UK).add(
                        getATQForDeleteUK(newDef, newUK));
                    getListFromArray(dataList, DELETE_UK).add(
                        getATQForDeleteUK(oldDef, oldUK));
                    getListFromArray(revertList, ADD_UK).add(
                        getATQForAddUK(oldDef, oldUK));
                }
            }
        }

        if (oldUKS != null)
        {
            for (Iterator oldUKIterator = oldUKS.iterator(); oldUKIterator
                .hasNext();)
            {
                UniqueKeyDefinition oldUK = (UniqueKeyDefinition) oldUKIterator
                    .next();

                boolean isUKFound = false;
                if (newDef.getUniqueKeys() != null)
                {
                    for (Iterator iterator = newDef.getUniqueKeys().iterator(); !isUKFound
                        && iterator.hasNext();)
                    {
                        UniqueKeyDefinition u = (UniqueKeyDefinition) iterator
                            .next();
                        isUKFound = (u.getName().length() > 30 ? u.getName()
                            .substring(0, 30) : u.getName()).equals(oldUK
                            .getName());
                    }
                }

                if (!isUKFound)
                {
                    getListFromArray(dataList, DELETE_UK).add(
                        getATQForDeleteUK(oldDef, oldUK));
                    getListFromArray(revertList, ADD_UK).add(
                        getATQForAddUK(oldDef, oldUK));
                }
            }
        }
    }

    /**
     * Same rule as isUKModified, applied to indexes.
     */
    private static boolean isIDXModified(IndexDefinition oldIDX,
        IndexDefinition newIDX)
    {
        return !oldIDX.getName().equals(
            newIDX.getName().length() > 30 ? newIDX.getName().substring(0, 30) : newIDX.getName())
            || !oldIDX.getColumns().containsAll(newIDX.getColumns())
            || !newIDX.getColumns().containsAll(oldIDX.getColumns());
    }

    /**
     * Add index query, operation 10, carrying the columns and name.
     */
    private static AlterTableQuery getATQForAddIDX(TableDefinition newDef,
        IndexDefinition newIDX)
    {
        AlterTableQuery query = new AlterTableQueryImpl(newDef.getTableName(), 10);
        query.setIndexColumns(newIDX.getColumns());
        query.setConstraintName(newIDX.getName());
        return query;
    }

    /**
     * Drop index query, operation 11, identified by name.
     */
    private static AlterTableQuery getATQForDeleteIDX(TableDefinition oldDef,
        IndexDefinition oldIDX)
    {
        AlterTableQuery query = new AlterTableQueryImpl(oldDef.getTableName(), 11);
        query.setConstraintName(oldIDX.getName());
        return query;
    }

    /**
     * Same pattern as alterUKS, applied to indexes, with the queries going to the ADD_IDX and
     * DELETE_IDX slots.
     */
    public static void alterIDXS(List[] dataList, List[] revertList,
        TableDefinition oldDef, TableDefinition newDef) throws Exception
    {
        List oldIDXS = oldDef.getIndexes();
        List newIDXS = newDef.getIndexes();

        if (newIDXS != null)
        {
            for (Iterator newIDXIterator = newIDXS.iterator(); newIDXIterator
                .hasNext();)
            {
                IndexDefinition newIDX = (IndexDefinition) newIDXIterator
                    .next();
                IndexDefinition oldIDX = oldDef
                    .getIndexDefinitionByName(newIDX.getName().length() > 30 ? newIDX.getName()
                        .substring(0, 30)
                        : newIDX.getName());
                if (oldIDX == null)
                {
                    getListFromArray(dataList, ADD_IDX).add(getATQForAddIDX(newDef, newIDX));
                    getListFromArray(revertList, DELETE_IDX).add(
                        getATQForDeleteIDX(newDef, newIDX));
                    continue;
                }

                if (isIDXModified(oldIDX, newIDX))
                {
                    getListFromArray(dataList, ADD_IDX).add(getATQForAddIDX(newDef, newIDX));
                    getListFromArray(revertList, DELETE_IDX).add(
                        getATQForDeleteIDX(newDef, newIDX));
                    getListFromArray(dataList, DELETE_IDX).add(
                        getATQForDeleteIDX(oldDef, oldIDX));
                    getListFromArray(revertList, ADD_IDX).add(
                        getATQForAddIDX(oldDef, oldIDX));
                }
            }
        }

        if (oldIDXS != null)
        {
            for (Iterator oldIDXIterator = oldIDXS.iterator(); oldIDXIterator
                .hasNext();)
            {
                IndexDefinition oldIDX = (IndexDefinition) oldIDXIterator
                    .next();

                boolean isIDXFound = false;
                if (newIDXS != null)
                {
                    for (Iterator iterator = newIDXS.iterator(); !isIDXFound
                        && iterator.hasNext();)
                    {
                        IndexDefinition u = (IndexDefinition) iterator.next();
                        isIDXFound = (u.getName().length() > 30 ? u.getName()
                            .substring(0, 30) : u.getName()).equals(oldIDX
                            .getName());
                    }
                }

                if (!isIDXFound)
                {
                    getListFromArray(dataList, DELETE_IDX).add(
                        getATQForDeleteIDX(oldDef, oldIDX));
                    getListFromArray(revertList, ADD_IDX).add(
                        getATQForAddIDX(oldDef, oldIDX));
                }
            }
        }
    }

    /**
     * Two absent value sets are equal, and an absent set never equals a present one. Otherwise the
     * from value, to value and pattern are compared by hash code, so equal hash codes count as
     * equal. The value list is compared by size and membership when both sides have one, so [a, b]
     * equals [b, a]; when only one side has a list, its hash code is compared with -1.
     */
    private static boolean isAVEquals(AllowedValues oldVal, AllowedValues newVal)
    {
        if (newVal == null && oldVal == null)
        {
            return true;
        }

        if ((oldVal != null && newVal == null)
            || (newVal != null && oldVal == null))
        {
            return false;
        }

        int[] oldHash = getAVHashCode(oldVal);
        int[] newHash = getAVHashCode(newVal);
        for (int i = 0; i < oldHash.length; i++)
        {
            if (i == 2 && oldVal.getValueList() != null
                && newVal.getValueList() != null)
            {
                if (oldVal.getValueList().size() != newVal.getValueList()
                    .size())
                {
                    return false;
                }
                for (Iterator iterator = oldVal.getValueList().iterator(); iterator
                    .hasNext();)
                {
                    if (!newVal.getValueList().contains(iterator.next()))
                    {
                        return false;
                    }
                }
            }
            else if (oldHash[i] != newHash[i])
            {
                // All four slot pairs are logged at FINE before returning, to show which one
                // differed.
                for (int j = 0; j < oldHash.length; j++)
                {
                    logger.log(Level.FINE, "oldHash[" + j + "] != newHash[" + j + "] : = " + oldHash[j] + " != "
                            + newHash[j]);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Slot 0 holds the from value, 1 the to value, 2 the value list and 3 the pattern; an absent
     * part is -1.
     */
    private static int[] getAVHashCode(AllowedValues av)
    {
        int[] hashCodes = new int[4];
        hashCodes[0] = av.getFromVal() != null ? av.getFromVal().hashCode()
            : -1;
        hashCodes[1] = av.getToVal() != null ? av.getToVal().hashCode() : -1;
        hashCodes[2] = av.getValueList() != null ? av.getValueList().hashCode()
            : -1;
        hashCodes[3] = av.getPattern() != null ? av.getPattern().hashCode()
            : -1;

        return hashCodes;
    }

    /**
     * Builds a modify-column query from the new definition and queues it in MODIFY_COLUMN when
     * data type, size, nullability or default differs, with defaults compared through their string
     * forms. The slot must already hold a list, since it is read directly rather than through
     * getListFromArray. Differing allowed values throw DataAccessException instead of producing a
     * query.
     */
    private static void genBasedOncolumn(List[] dataList,
        ColumnDefinition oldCol, TableDefinition oldTabDef,
        ColumnDefinition newCol, TableDefinition newTabDef) throws Exception
    {
        AlterTableQuery query = new AlterTableQueryImpl(newCol.getTableName(),
            newCol.getColumnName(), 2);
        query.setDataType(newCol.getDataType());

        boolean modified = false;
        if (!newCol.getDataType().equals(oldCol.getDataType()))
        {
            modified = true;
        }

        query.setMaxLength(newCol.getMaxLength());
        if (newCol.getMaxLength() != oldCol.getMaxLength())
        {
            modified = true;
        }

        if (newCol.isNullable() != oldCol.isNullable())
        {
            modified = true;
        }
        query.setNullable(newCol.isNullable());

        if (!("" + newCol.getDefaultValue()).equals(""
            + oldCol.getDefaultValue()))
        {
            modified = true;
        }
        // A null new default is simply not set on the query.
        if (newCol.getDefaultValue() != null)
        {
            query.setDefaultValue(newCol.getDefaultValue());
        }

        if (!isAVEquals(oldCol.getAllowedValues(), newCol.getAllowedValues()))
        {
            throw new DataAccessException(
                "Allowed values cannot be set while adding column :  newCol"
                    + newCol + " old col " + oldCol);
        }

        if (modified)
        {
            dataList[MODIFY_COLUMN].add(query);
        }
    }
    
    /**
     * Checks a query against the table's metadata and, for column changes, its current row counts,
     * throwing MetaDataException at the first rule broken. The query's own validate runs first,
     * and its QueryConstructionException is rethrown as MetaDataException with the same message.
     * Operation codes without a case, such as 3 and 5, pass after that first check; 8 to 11 are
     * always rejected.
     */
    static void validateAlterTableQuery ( AlterTableQuery alterTableQuery ) throws MetaDataException , SQLException , DataAccessException
    {

	try
	{
        	alterTableQuery.validate();
	}
	catch ( QueryConstructionException qce)
	{
               	throw new MetaDataException(qce.getMessage());
        }	

        String tableName = alterTableQuery.getTableName();
        String columnName = alterTableQuery.getColumnName();
        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
        int operation = alterTableQuery.getOperationType();
        ColumnDefinition oldColumnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
        String constraintName = alterTableQuery.getConstraintName();
        int[] modifiedValues = alterTableQuery.getModifiedValues();
	long [] valueFromDB = null;
	long count      = 0 ;
	long countDistinct = 0 ;
	long notNullCount  = 0 ;

        switch(operation)
        {
            case 1: // add column
			
			       if (oldColumnDefinition != null)
		               {
		                    throw new MetaDataException("A column with this name : "+columnName+" already exists in this table : "+tableName);
		               }
               			
				// With no column name only COUNT(*) is queried, so slot 0 is the row count.
				valueFromDB = getFirstRowFromDB(tableName,null);
  		                count = valueFromDB[0];

				// On an empty table any new column is allowed. With rows, a unique column given a
				// non-null default is rejected, and a non-nullable column is rejected unless a
				// non-null default was supplied.
				if ( count  > 0 )
				{
                    			// modified value slots: 5 unique, 4 nullable, 3 default value; 1 modified, 0 unmodified
                    			if (modifiedValues[5] == 1
                            	    		&& alterTableQuery.isUnique() == true && modifiedValues[3] == 1  && alterTableQuery.getDefaultValue() != null)
                    			{
							throw new MetaDataException("Since the table "+tableName+" already contains rows, a new unique column cannot be added.");	
					}
                    			else
                    			{
                        			if (modifiedValues[4] == 1
                                			&& alterTableQuery.isNullable() == false && (modifiedValues[3] == 0 || (modifiedValues[3] == 1 && alterTableQuery.getDefaultValue() == null)) )
                        			{
                            		    		throw new MetaDataException("The default value should be set for adding a non-nullable column. TableName - "+tableName+" ColumnName - "+columnName);
                        			}
                    			}
				}

                    		// A unique column without a constraint name gets one built from the
                    		// table name and the current unique key count: a table T with two
                    		// unique keys gets T_UK2, and one with none gets T_UK0.
                    		if (alterTableQuery.isUnique() && (constraintName == null
                            	    || constraintName.equals("")))
                    		{
                        		List ukList = tableDefinition.getUniqueKeys();
                        		alterTableQuery.setConstraintName(tableName + "_UK"
                            	    + (ukList == null ? 0 : ukList.size()));
                    		}		
			break;

            case 2: // modify column
                if (oldColumnDefinition == null)
                {
                    throw new MetaDataException("Column with this name - "+columnName+" doesnot exists in this table - "+tableName);
                }
                
		      	// Slot 0 is the row count, slot 1 the number of distinct non-null values and slot
		      	// 2 the number of non-null values, following SQL COUNT rules.
		      	valueFromDB = getFirstRowFromDB(tableName,columnName);
  		        count            = valueFromDB[0];
		        countDistinct    = valueFromDB[1];
		        notNullCount     = valueFromDB[2];

		
		       // An empty table accepts any change. Example with 10 rows, 8 non-null and 7
		       // distinct: the column cannot shrink, cannot change type, cannot become
		       // non-nullable because 8 differs from 10, and cannot become unique because 7
		       // differs from 8.
		       if(count != 0 )
		       {
		       	if (oldColumnDefinition.getMaxLength() > alterTableQuery.getMaxLength())
                    	       {
                        	throw new MetaDataException("Maximum size of a column cannot be reduced, when the table is not empty"+" -- tableName : "+tableName +" -- columnName : "+columnName);
                    	       }

		       	if ((!oldColumnDefinition.getDataType().equals(alterTableQuery.getDataType()) ) &&  notNullCount != 0 )
                    	       {
                        	throw new MetaDataException("Datatype of a column can be changed only when the column is empty" +" -- tableName : "+tableName +" -- columnName : "+columnName);
                    	       }

                    	if (oldColumnDefinition.isNullable() && !alterTableQuery.isNullable() && notNullCount != count)
                    	{
                       	 throw new MetaDataException("Since the column - "+ columnName + " of table - " + tableName + " already contains null values, this column cannot be altered to a non-nullable column");
                    	}
		       	if (!oldColumnDefinition.isUnique() && alterTableQuery.isUnique() && notNullCount != countDistinct )
                    	{
                       	 throw new MetaDataException("This column - "+columnName + " of table - " + tableName + " cannot be altered to unique column, since this column already contains some duplicate values");
                    	}
		     }
                break;

            case 4: // add unique key
                // The table must have a primary key. A unique key on the same column set as the
                // primary key or as any existing unique key is rejected; sets compare in both
                // directions, so column order does not matter.
                PrimaryKeyDefinition pkd = tableDefinition.getPrimaryKey(); 
                List pkCols = pkd.getColumnList();
                List alterUkCols = alterTableQuery.getUniqueCols();
                if(alterUkCols.containsAll(pkCols) && pkCols.containsAll(alterUkCols))
		{
		     throw new MetaDataException("Already the primary key is defined for this same set of columns :: "+alterUkCols);
                }
                List ukDefs = tableDefinition.getUniqueKeys();
		if(ukDefs != null && ukDefs.size() > 0)
		{
			Iterator ukIterator = ukDefs.iterator();
			while(ukIterator.hasNext())
			{
				UniqueKeyDefinition ukd = (UniqueKeyDefinition) ukIterator.next();
				List ukCols = ukd.getColumns();
				if(alterUkCols.containsAll(ukCols) && ukCols.containsAll(alterUkCols))
				{
		     			throw new MetaDataException("Already a unique key with the name ["+ukd.getName()+"], is defined for this same set of columns :: "+alterUkCols);
				}
			}
		}
                break;
            case 6: // add foreign key
		// The master table must be known to MetaDataUtil.
		String masterTableName = alterTableQuery.getFKMasterTableName();
		TableDefinition masterTd = MetaDataUtil.getTableDefinitionByName(masterTableName);
		List alterlocCols = alterTableQuery.getFKLocalColumns();
		List alterrefCols = alterTableQuery.getFKReferenceColumns();
		if(masterTd == null)
		{
			throw new MetaDataException("No such table exists with the name :: "+masterTableName);
		}
		List fkList = tableDefinition.getForeignKeyList();

		// Rejects a second foreign key to the same master on the same local columns, in any order.
		if(fkList != null)
		{
			Iterator fkIterator = fkList.iterator();
			while(fkIterator.hasNext())
			{
				ForeignKeyDefinition fkd = (ForeignKeyDefinition) fkIterator.next();
				if(fkd.getMasterTableName().equals(masterTableName))
				{
					List localCols = new ArrayList();					
					List fkColumns = fkd.getForeignKeyColumns();
					Iterator fkColIterator = fkColumns.iterator();
					while(fkColIterator.hasNext())
					{
						ForeignKeyColumnDefinition fkcd = (ForeignKeyColumnDefinition) fkColIterator.next();
						localCols.add(fkcd.getLocalColumnDefinition().getColumnName());
					}	
					if(localCols.size() == alterlocCols.size() && localCols.containsAll(alterlocCols))
					{
                				throw new MetaDataException("A ForeignKey for the same"
                       					+" set of columns - "+localCols+" between the table - ["+tableName+"] and ["+masterTableName+"] already exists");	
					}
				}
			}		
		}
		// Local and referenced columns pair up by position and must have equal data types; the
		// referenced list must be at least as long as the local one, and every named column must
		// exist. An empty list on either side is rejected.
		if(alterlocCols.size() != 0 && alterrefCols.size() != 0 )
		{
			Iterator lcIterator = alterlocCols.iterator();
			Iterator rfIterator = alterrefCols.iterator();
			while(lcIterator.hasNext()) 
			{
				String lcColName = (String) lcIterator.next();
				String rfColName = (String) rfIterator.next();
				String lcDataType = tableDefinition.getColumnDefinitionByName(lcColName).getDataType();
				String rfDataType = masterTd.getColumnDefinitionByName(rfColName).getDataType();
				if(!lcDataType.equals(rfDataType))
				{
					throw new MetaDataException("local column : "+lcColName+" - data-type - ["+lcDataType+"] differs"+" from the reference column : "+rfColName+" - data-type - ["+rfDataType+"]");
				}
			}
		}
		else
		{
			throw new MetaDataException("Either LocalColumns or ReferenceColumns is empty.");
		}
                break;
            case 7: // drop foreign key
		// The key must exist on the table, and a table taking part in a personality may not lose
		// foreign keys.
		if(tableDefinition.getForeignKeyDefinitionByName(alterTableQuery.getConstraintName()) == null)
		{
			throw new MetaDataException("No foreign key exists with this name ["+alterTableQuery.getConstraintName()+"] in this table + ["+tableName+"]");
		}
		if( PersonalityConfigurationUtil.isPartOfPersonality(tableName) )
		{
			throw new MetaDataException("This foreign key cannot be removed, since the table is participating in a personality");	
		}
		break;
	case 8: 
	case 9:
	case 10:
	case 11:
	   	throw new MetaDataException("Not yet implemented");
        }
    }


    /**
     * Counts rows with one query run directly through RelationalAPI on its own connection. Without
     * a column name it selects COUNT(*) only; with one it adds the distinct count and the plain
     * count of that column, in that order. The returned array has one entry per selected column,
     * taken from the first row, with null read as 0. Errors while closing are printed, not thrown.
     */
    static long [] getFirstRowFromDB(String tableName,String columnName) throws SQLException
    {
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(null, "*").count());

	    if ( columnName != null )
	    {
            	sq.addSelectColumn(new Column(tableName,columnName).distinct().count());
            	sq.addSelectColumn(new Column(tableName,columnName).count());
	    }

	    // the count query is run through RelationalAPI directly
	    RelationalAPI relAPI = RelationalAPI.getInstance();
            Connection connection = null;
            DataSet ds = null;
	
	    try
	    {
    	    	connection = relAPI.getConnection();
    	    	try 
    	    	{
            		ds = relAPI.executeQuery(sq, connection);
    	    	} 
    	    	catch (QueryConstructionException qce) 
    	    	{
            		throw new SQLException(qce.getMessage());
    	    	}
            	// Sizing by the result's column count keeps the array length equal to the one or
            	// three counts selected.
            	int size = ds.getColumnCount();//returns the total columns count.(Selected Columns)
    	    	long [] returnObject = new long [size];
    	
            	ds.next();//For returning only the first row count

    	    	//Populating values into the Array
            	for(int i = 1 ; i <= size ; i++)
            	{
                	Object val = ds.getValue(i);
                	// Each count is read as an Integer and widened to long.
                	returnObject[i -1] = val != null ? ((Integer) val).longValue():0;  
            	}		
    		return returnObject;
	    }
	    finally
	    {
            	try
            	{
            		if(ds != null)
				ds.close();
            	}
            	catch(Exception e)
            	{
                	e.printStackTrace();
            	}

            	try
            	{
			connection.close(); 
            	}
            	catch(Exception e)
            	{
                	e.printStackTrace();
            	}
	    }
   }
}
