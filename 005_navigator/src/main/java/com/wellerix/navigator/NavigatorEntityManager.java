/*
 * Stores and queries service audit data through JPA and plain JDBC, on top of a partition-aware
 * entity manager. Schema methods build per-table DDL lists from the registry's audit models with a
 * handler chosen for the database type. They run those lists on a separate JDBC connection and log
 * failures instead of throwing them. Event inserts take the table and column list from the first
 * event, send each event to a time-based partition, and batch the rows per partition inside a
 * Hibernate Work on the entity manager's connection. Activity and last-poll-time records use JPQL
 * on the inherited entity manager, and query attributes are mapped to column names.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionEntityManager;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.nav.audit.AuditEventRegistry;
import com.wellerix.nav.audit.model.AuditEventModel;
import com.wellerix.nav.audit.model.AuditEventProperty;
import com.wellerix.nav.audit.model.DataType;
import com.wellerix.nav.audit.model.DbAuditEventColumn;
import com.wellerix.nav.audit.model.HBaseAuditCols;
import com.wellerix.nav.audit.model.HdfsAuditCols;
import com.wellerix.nav.audit.model.HiveAuditCols;
import com.wellerix.nav.audit.model.ImpalaAuditCols;
import com.wellerix.navigator.ipc.Attribute;
import com.wellerix.navigator.ipc.QueryPart;
import com.wellerix.navigator.model.DbActivityAudit;
import com.wellerix.navigator.model.DbActivityLastPollTime;
import com.wellerix.navigator.model.DbHBaseAuditEvent;
import com.wellerix.navigator.model.DbHdfsAuditEvent;
import com.wellerix.navigator.model.DbHiveAuditEvent;
import com.wellerix.navigator.model.DbImpalaAuditEvent;
import com.wellerix.navigator.model.GenericAuditEvent;
import com.wellerix.navigator.model.ModelToDbMapper;
import com.wellerix.navigator.model.NavigatorAuditEvent;
import com.wellerix.navigator.utility.DbHandlerFactory;
import com.wellerix.navigator.utility.dbBuilder.NavDatabaseHandler;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.dbutils.DbUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The database type and its handler are fixed at construction from the factory, so every DDL and
 * insert string built here follows that one database's dialect.
 */
public class NavigatorEntityManager extends PartitionEntityManager {
    private static Logger LOG = LoggerFactory.getLogger(NavigatorEntityManager.class);
    /**
     * Used to throttle messages
     */
    private static ThrottlingLogger THROTTLED_LOG =
            new ThrottlingLogger(LOG, Duration.standardMinutes(30));
    /**
     * Rows added to one partition's statement before that batch is executed. It must be non-zero,
     * because persistWithJdbc takes each running count modulo this value.
     */
    private final int batchSize;
    private final NavDatabaseHandler dbHandler;
    private final DbType dbType;
    /**
     * Maps a base table and an event time to a partition name, and a base table or class with a
     * time range to a list of partition names.
     */
    private final PartitionDesignator partitionDesignator;

    /**
     * Uses a batch size of 1000 and a new default PartitionDesignator.
     */
    public NavigatorEntityManager(EntityManagerFactory emf) {
        this(emf, 1000, new PartitionDesignator());
    }

    public NavigatorEntityManager(EntityManagerFactory emf, PartitionDesignator partitionDesignator) {
        this(emf, 1000, partitionDesignator);
    }

    /**
     * The handler is looked up from the detected database type, so a factory for an unsupported
     * type fails here rather than at first use.
     */
    public NavigatorEntityManager(EntityManagerFactory emf, int batchSize, PartitionDesignator partitionDesignator) {
        super(emf);
        dbType = DbType.getDatabaseType(emf);
        dbHandler = DbHandlerFactory.getDbHandler(dbType);
        this.batchSize = batchSize;
        this.partitionDesignator = partitionDesignator;
    }

    DbType getDbType() {
        return dbType;
    }

    NavDatabaseHandler getDbHandler() {
        return dbHandler;
    }

    /**
     * Runs DDL grouped by table name on its own DriverManager connection built from the factory's
     * connection settings, not on the entity manager's connection. Map order sets table order.
     * Each table's statements run in sequence on one shared Statement. The first failure skips the
     * rest of that table's statements and moves on to the next table. Errors are logged, never
     * thrown, so callers get no signal that anything failed.
     */
    private void runCommandOnDb(Map<String, Collection<String>> commands) {
        DbConnectionContext dbContext = DbUtil.getDbConnectionContext(emf);
        Connection con = null;
        try {
            // Loads the configured JDBC driver class so DriverManager can resolve the URL. A
            // missing driver ends up in the ClassNotFoundException handler below and only gets
            // logged.
            Class.forName(dbContext.getDbType().getJdbcDriver());
            con = DriverManager.getConnection(dbContext.getJdbcUrl(),
                    dbContext.getUser(), dbContext.getPassword());
            Statement stmt = null;
            try {
                stmt = con.createStatement();
                for (Map.Entry<String, Collection<String>> commandData : commands.entrySet()) {
                    // Cleared by either catch block, so the success message appears only when
                    // every statement for this table ran.
                    boolean success = true;
                    String tableName = commandData.getKey();
                    try {
                        for (String statement : commandData.getValue()) {
                            LOG.debug("Running statement:\n" + statement);
                            stmt.execute(statement);
                            LOG.debug("Successfully ran statement");
                        }
                    } catch (SQLSyntaxErrorException e) {
                        // The code treats vendor code 955 as a table that already exists. It
                        // treats SQLState 42000 with code 1061 and a "Duplicate" message as an
                        // index that already exists. Both are logged at info level, yet both still
                        // stop that table's remaining statements.
                        if (e.getErrorCode() == 955) {
                            LOG.info(String.format("Table %s already exists.", tableName));
                        } else if ("42000".equals(e.getSQLState())
                                && e.getErrorCode() == 1061
                                && e.getMessage().contains("Duplicate")) {
                            LOG.info(String.format("Index already exists on table %s.", tableName));
                        } else {
                            LOG.error("Error running command for table " + tableName, e);
                        }
                        success = false;
                    } catch (SQLException e) {
                        // On PostgreSQL, SQLState 42P07 is logged as the table already existing,
                        // the same way as the 955 case above.
                        if (dbType.isPostgreSQL() &&
                                "42P07".equals(e.getSQLState())) {
                            LOG.info(String.format("Table %s already exists.", tableName));
                        } else {
                            // This case returns from the whole method, so the tables still in the
                            // map are never processed. The finally blocks still close the
                            // statement and the connection.
                            if ("42000".equals(e.getSQLState()) &&
                                    e.getErrorCode() == 1115) {
                                LOG.error("Error in updating MySQL character set to utf8mb4.", e);
                                return;
                            }
                            LOG.error("Error running command for table " + tableName, e);
                        }
                        success = false;
                    }
                    if (success) {
                        LOG.info("Successfully ran command for table " + tableName);
                    }
                }
            } finally {
                // stmt is still null here if createStatement threw, and closeQuietly ignores a
                // null argument.
                DbUtils.closeQuietly(stmt);
            }
        } catch (ClassNotFoundException e) {
            LOG.error("Error creating tables", e);
        } catch (SQLException e) {
            LOG.error("Error creating tables", e);
        } finally {
            DbUtils.closeQuietly(con);
        }
    }

    /**
     * Builds each registered model's CREATE TABLE statements, followed by an index on the ALLOWED
     * column, and runs them all in one pass. For a model whose service type is HDFS, the index is
     * named IDX_DISALLOWED_HDFS_AUDITS. The index statements come after the create statements in
     * the same list, so when table creation fails (for example because the table already exists),
     * that table's index statements are skipped.
     */
    public void createAuditTables() {
        // Map should really a LinkedHashMap to guarantee order,
        // just in case a table depends on another one.
        Map<String, Collection<String>> commands =
                Maps.newLinkedHashMap();
        for (AuditEventModel model : AuditEventRegistry.getInstance().getModels()) {
            String tableName = model.getTableName();
            String shortName = model.getServiceType();
            List<AuditEventProperty> properties = model.getAllProperties();
            List<String> createStatements =
                    dbHandler.getCreateTableStatements(tableName, shortName, properties);
            Collection<String> createIdxStmts = dbHandler.getCreateIndexStatements(tableName,
                    Collections.singleton("ALLOWED"),
                    String.format("IDX_DISALLOWED_%s_AUDITS", shortName));
            Iterable<String> allStmts = Iterables.concat(
                    createStatements, createIdxStmts);
            // Copies the lazy concatenated view into a concrete list, because runCommandOnDb
            // iterates collections.
            commands.put(tableName, Lists.newArrayList(allStmts));
        }
        runCommandOnDb(commands);
    }

    /**
     * Drop the SQL table storing events of the given audit event model.
     */
    @VisibleForTesting
    public void dropAuditTable(AuditEventModel model) {
        // Map should really a LinkedHashMap to guarantee order,
        // just in case a table depends on another one.
        String tableName = model.getTableName();
        // Only this one model's table is dropped. Failures, including a missing table, are logged
        // by runCommandOnDb rather than thrown.
        List<String> dropStatements =
                dbHandler.getDropTableStatements(tableName);
        Map<String, Collection<String>> commands =
                Maps.newLinkedHashMap();
        commands.put(tableName, dropStatements);
        runCommandOnDb(commands);
    }

    /**
     * Queues the handler's character-set change statements for every registered model's table. If
     * any statement fails with SQLState 42000 and code 1115, runCommandOnDb logs it as a utf8mb4
     * failure and skips all remaining tables.
     */
    @VisibleForTesting
    public void alterAuditTablesCharacterSet() {
        // Map should really a LinkedHashMap to guarantee order,
        // just in case a table depends on another one.
        Map<String, Collection<String>> commands =
                Maps.newLinkedHashMap();
        for (AuditEventModel model : AuditEventRegistry.getInstance().getModels()) {
            String tableName = model.getTableName();
            LOG.info("Altering " + "characterSet" + " for" + " table " + tableName);
            List<String> alterCharacterSetStatements =
                    dbHandler.getAlterTableCharacterSetStatements(tableName);
            commands.put(tableName, alterCharacterSetStatements);
        }
        runCommandOnDb(commands);
    }

    /**
     * Given the enum classes defined in the .model package,
     * get an ordered list of the column names.
     */
    private List<String> getColumnsForInsertQuery(Enum[] enums) {
        // Column names follow enum declaration order, because values() returns constants in
        // ordinal order. The insert SQL for the built-in event types is generated from this list.
        List<String> retList = Lists.newArrayListWithCapacity(enums.length);
        for (Enum e : enums) {
            retList.add(e.name());
        }
        return retList;
    }

    /**
     * Select lists use the wrapped form, so on Oracle the long-text columns are read through
     * TO_CLOB.
     */
    protected List<String> getColumnsForSelectQuery(List<DbAuditEventColumn> columns) {
        return getColumns(columns, false);
    }

    protected List<String> getColumns(List<DbAuditEventColumn> columns,
            boolean nameOnly) {
        List<String> retList = Lists.newArrayListWithCapacity(columns.size());
        for (DbAuditEventColumn column : columns) {
            // On Oracle, a LONG_TEXT column named OPERATION_TEXT becomes "TO_CLOB(OPERATION_TEXT)"
            // unless nameOnly is true. On every other database, and for every other column type,
            // the plain enum name is used.
            if (!nameOnly && dbType.isOracle() && column.getType() == DataType.LONG_TEXT) {
                retList.add(String.format("TO_CLOB(%s)", column.name()));
            } else {
                retList.add(column.name());
            }
        }
        return retList;
    }

    /**
     * Return the columns for the provided model.
     */
    protected List<DbAuditEventColumn> getColumnsForSelectQuery(AuditEventModel model) {
        // Generic service columns come from the model through ModelToDbMapper instead of from a
        // fixed enum.
        return ModelToDbMapper.getColumnsForSelectQuery(model);
    }

    protected List<DbAuditEventColumn> getColumns(AuditEventModel model, boolean nameOnly) {
        return ModelToDbMapper.getColumnsForSelectQuery(model);
    }

    /**
     * Runs JDBC work on the Hibernate session behind the inherited entity manager, so the work
     * shares that session's connection and transaction. A HibernateException is always rethrown as
     * a RuntimeException. Only when TRACE logging is on does it carry the underlying cause, and
     * otherwise the details are dropped after an error log line.
     */
    void doWork(Work work) {
        Session hem = (Session) em;
        try {
            hem.getSession().doWork(work);
        } catch (HibernateException e) {
            String msg = "Database error encountered while performing the work.";
            if (LOG.isTraceEnabled()) {
                throw new RuntimeException(msg, e.getCause() != null ? e.getCause() : e);
            }
            LOG.error(msg + " Please enable TRACE level logging for SQL exception details.");
            throw new RuntimeException(msg);
        }
    }

    /**
     * Inserts a list of events with JDBC batches, one prepared statement per target partition. The
     * first event alone chooses the base table and column list, so every event in the list must be
     * the same kind. An empty list returns before any database access.
     */
    public void persistWithJdbc(List<? extends NavigatorAuditEvent> events) {
        if (events.isEmpty()) {
            return;
        }
        NavigatorAuditEvent navigatorAuditEvent = events.get(0);
        final String baseTableName;
        final List<String> tableCols;
        if (navigatorAuditEvent instanceof DbHdfsAuditEvent) {
            baseTableName = DatabaseManager.classToTable(DbHdfsAuditEvent.class);
            tableCols = getColumnsForInsertQuery(HdfsAuditCols.values());
        } else if (navigatorAuditEvent instanceof DbHBaseAuditEvent) {
            baseTableName = DatabaseManager.classToTable(DbHBaseAuditEvent.class);
            tableCols = getColumnsForInsertQuery(HBaseAuditCols.values());
        } else if (navigatorAuditEvent instanceof DbHiveAuditEvent) {
            baseTableName = DatabaseManager.classToTable(DbHiveAuditEvent.class);
            tableCols = getColumnsForInsertQuery(HiveAuditCols.values());
        } else if (navigatorAuditEvent instanceof DbImpalaAuditEvent) {
            baseTableName = DatabaseManager.classToTable(DbImpalaAuditEvent.class);
            tableCols = getColumnsForInsertQuery(ImpalaAuditCols.values());
        } else if (navigatorAuditEvent instanceof GenericAuditEvent) {
            String serviceType = ((GenericAuditEvent) navigatorAuditEvent).getServiceType();
            AuditEventModel model = getModel(serviceType);
            baseTableName = model.getTableName();
            tableCols = ModelToDbMapper.getColumnsForInsertQuery(model);
        } else {
            throw new RuntimeException("Unrecognized Audit event: " + navigatorAuditEvent.getClass().getName());
        }

        doWork(new Work() {
            public void execute(Connection connection) throws SQLException {
                // One prepared statement per partition.
                Map<String, StatementAndCount> partitionStmts = Maps.newHashMap();
                // Partitions that exist are read once per call and then checked for every event.
                Set<String> availablePartitions = getAllAvailablePartitions(baseTableName);
                try {
                    for (NavigatorAuditEvent ev : events) {
                        Instant eventTime = ev.getEventTime();
                        String partition = partitionDesignator.getPartition(baseTableName, eventTime);
                        // Events whose partition does not exist are skipped with a throttled
                        // warning instead of failing the whole list, so the caller gets no count
                        // of dropped events.
                        if (!availablePartitions.contains(partition)) {
                            THROTTLED_LOG.warn("Attempted to insert data for time {} into a " +
                                            "partition that does not exist: {}",
                                    new Object[]{eventTime, partition});
                            continue;
                        }
                        // Each partition's statement is prepared once, on its first event, from
                        // the handler's insert SQL for that partition and the column list chosen
                        // above.
                        if (partitionStmts.get(partition) == null) {
                            StatementAndCount partitionStmt = new StatementAndCount(connection.prepareStatement(
                                    dbHandler.getInsertSql(baseTableName, partition, tableCols)));
                            partitionStmts.put(partition, partitionStmt);
                        }
                        StatementAndCount stmtAndCount = partitionStmts.get(partition);
                        PreparedStatement partitionStmt = stmtAndCount.getStatement();
                        setStatementArgs(partitionStmt, ev);
                        partitionStmt.addBatch();
                        stmtAndCount.increment();
                        // Executes a partition's batch each time its running count reaches a
                        // multiple of batchSize. With batchSize 1000 and 2500 events for one
                        // partition, batches run at counts 1000 and 2000, and the last 500 rows
                        // wait for the flush loop below.
                        if (stmtAndCount.getCount() % batchSize == 0) {
                            LOG.trace("Inserted a batch of {} into partition {}",
                                    stmtAndCount.getCount() % batchSize, partition);
                            partitionStmt.executeBatch();
                        }
                    }

                    for (Map.Entry<String, StatementAndCount> e : partitionStmts.entrySet()) {
                        // Flushes each partition whose count is not a multiple of batchSize. A
                        // count of exactly 2000 was fully executed in the loop above and is
                        // skipped here.
                        if (e.getValue().getCount() % batchSize != 0) {
                            String partition = e.getKey();
                            LOG.trace("Inserted a batch of {} into partition {}",
                                    e.getValue().getCount() % batchSize, partition);
                            e.getValue().getStatement().executeBatch();
                        }
                    }
                } finally {
                    // Runs even when an insert throws, so unexecuted rows are dropped, and
                    // clearing or closing errors are logged rather than masking the original
                    // exception.
                    for (StatementAndCount stmt : partitionStmts.values()) {
                        PreparedStatement ps = stmt.getStatement();
                        try {
                            ps.clearBatch();
                        } catch (SQLException e) {
                            LOG.error("Unable to clear batch. This may lead to memory leak.");
                        }
                        try {
                            ps.close();
                        } catch (SQLException e) {
                            LOG.error("Unable to close PreparedStatement.");
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds one event's values to the statement using the same type checks as persistWithJdbc.
     * Generic events are bound through their registry model and the current database type.
     */
    private void setStatementArgs(PreparedStatement stmt, NavigatorAuditEvent ev) throws SQLException {
        if (ev instanceof DbHdfsAuditEvent) {
            DbHdfsAuditEvent.bindParams(stmt, (DbHdfsAuditEvent) ev);
        } else if (ev instanceof DbHBaseAuditEvent) {
            DbHBaseAuditEvent.bindParams(stmt, (DbHBaseAuditEvent) ev);
        } else if (ev instanceof DbHiveAuditEvent) {
            DbHiveAuditEvent.bindParams(stmt, (DbHiveAuditEvent) ev);
        } else if (ev instanceof DbImpalaAuditEvent) {
            DbImpalaAuditEvent.bindParams(stmt, (DbImpalaAuditEvent) ev);
        } else if (ev instanceof GenericAuditEvent) {
            AuditEventModel model = getModel(((GenericAuditEvent) ev).getServiceType());
            ModelToDbMapper.bindForInsert(model, stmt, (GenericAuditEvent) ev, dbType);
        }
    }

    /**
     * Lists the partitions of a time range that actually exist. Generic events resolve their base
     * table through the service type's model, while other classes are resolved by class.
     * serviceType is required even for non-generic classes, and a blank one fails with
     * IllegalArgumentException.
     */
    List<String> getPartitions(Class<?> clazz, String serviceType, Instant start,
                               Instant end) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(serviceType), "serviceType is required");
        List<String> partitions;
        if (clazz == GenericAuditEvent.class) {
            String baseTableName = getModel(serviceType).getTableName();
            partitions = partitionDesignator.getPartitionRange(
                    baseTableName, start, end);
            // The availability filter runs only when the range produced partitions, so an empty
            // range returns the empty list as is.
            if (!partitions.isEmpty()) {
                partitions = filterUnavailablePartitions(baseTableName, partitions);
            }
        } else {
            partitions = partitionDesignator.getPartitionRange(
                    clazz, start, end);
            if (!partitions.isEmpty()) {
                partitions = filterUnavailablePartitions(clazz, partitions);
            }
        }
        return partitions;
    }

    /**
     * Matches on activity id alone and does not check the delegation token. It returns null when
     * there is no match and throws IllegalArgumentException from getOnlyElement when more than one
     * row matches.
     */
    public DbActivityAudit findNonLeafActivityByName(String name) {
        TypedQuery<DbActivityAudit> query = em.createQuery(
                String.format("SELECT act FROM %s act WHERE act.activityId = :actId",
                        DbActivityAudit.class.getName()),
                DbActivityAudit.class);
        query.setParameter("actId", name);
        return Iterables.getOnlyElement(query.getResultList(), null);
    }

    /**
     * A null token adds an "is null" condition instead of a bound parameter, because comparing a
     * column to a null parameter never matches in SQL. The ":dt" parameter is bound only when that
     * placeholder is in the query.
     */
    public DbActivityAudit findActivityByName(String name,
                                              String delegationTokenId) {
        TypedQuery<DbActivityAudit> query = em.createQuery(
                String.format("SELECT act FROM %s act " +
                                "WHERE act.activityId = :actId and act.delegationTokenId %s",
                        DbActivityAudit.class.getName(),
                        delegationTokenId == null ? "is null" : "= :dt"),
                DbActivityAudit.class);
        query.setParameter("actId", name);
        if (delegationTokenId != null) {
            query.setParameter("dt", delegationTokenId);
        }
        return Iterables.getOnlyElement(query.getResultList(), null);
    }

    public void persistActivity(DbActivityAudit activity) {
        // persist is called on the inherited entity manager, so the row is written when that
        // manager's transaction commits or flushes.
        em.persist(activity);
    }

    /**
     * Returns null when the service has no record, and throws from getOnlyElement if more than one
     * row has the same service name.
     */
    public DbActivityLastPollTime findLastPollTime(String service) {
        TypedQuery<DbActivityLastPollTime> query = em.createQuery(
                String.format("SELECT alpt FROM %s alpt WHERE alpt.serviceName = :service",
                        DbActivityLastPollTime.class.getName()),
                DbActivityLastPollTime.class);
        query.setParameter("service", service);
        return Iterables.getOnlyElement(query.getResultList(), null);
    }

    /**
     * Works as an upsert: it reuses the existing record for the service or creates one named after
     * it, then sets the poll time and persists it. Two concurrent first calls for one service can
     * each see null and create a record, and later lookups would then fail in getOnlyElement.
     */
    public void updateLastPollTime(String service, Instant ts) {
        DbActivityLastPollTime lastPollTime = findLastPollTime(service);
        if (lastPollTime == null) {
            lastPollTime = new DbActivityLastPollTime();
            lastPollTime.setServiceName(service);
        }
        lastPollTime.setPollTime(ts);
        em.persist(lastPollTime);
    }

    /**
     * Bulk JPQL delete of activities whose begin time is at or before the cutoff, so the cutoff is
     * inclusive. It returns the number of rows removed. It bypasses the persistence context, so
     * activities already loaded there are not updated.
     */
    public int deleteActivitiesOlderThan(Instant cutoff) {
        Query query = em.createQuery(String.format(
                "DELETE from %s act WHERE act.begin <= :cutoff",
                DbActivityAudit.class.getName()));
        query.setParameter("cutoff", cutoff);
        return query.executeUpdate();
    }

    /**
     * A special case for generic service audit events. Find the
     * correct model based on the service type.
     */
    private AuditEventModel getModel(String serviceType) {
        // Looks the service type up in the shared registry. An unknown type throws a
        // RuntimeException instead of returning null, so callers never receive a null model.
        AuditEventModel model = AuditEventRegistry.getInstance().getModel(
                serviceType);
        if (model == null) {
            throw new RuntimeException("No audit event model found for " +
                    serviceType);
        }
        return model;
    }

    /**
     * For EXTRA_VALUE, the column name is the part's own extra field name in upper case. For
     * example, an extra field "region" gives "REGION". Every other attribute goes through the
     * fixed mapping below.
     */
    public String getAttributeName(QueryPart part) {
        String attributeName;
        Attribute attribute = part.getAttribute();
        if (attribute == Attribute.EXTRA_VALUE) {
            attributeName = part.getExtraFieldName().toUpperCase();
        } else {
            attributeName = attribute(attribute);
        }
        return attributeName;
    }

    /**
     * Maps query attributes to audit table column names. Most names match the enum constant, but
     * DESTINATION becomes DEST, IP_ADDRESS becomes IP_ADDR and SOURCE becomes SRC. The default
     * branch only throws for a constant added to Attribute without a case here.
     */
    private String attribute(Attribute attribute) {
        switch (attribute) {
            case ALLOWED:
                return "ALLOWED";
            case DESTINATION:
                return "DEST";
            case EVENT_TIME:
                return "EVENT_TIME";
            case FAMILY:
                return "FAMILY";
            case IP_ADDRESS:
                return "IP_ADDR";
            case OPERATION:
                return "OPERATION";
            case QUALIFIER:
                return "QUALIFIER";
            case SERVICE_NAME:
                return "SERVICE_NAME";
            case SOURCE:
                return "SRC";
            case TABLE_NAME:
                return "TABLE_NAME";
            case USERNAME:
                return "USERNAME";
            case RESOURCE_PATH:
                return "RESOURCE_PATH";
            case OPERATION_TEXT:
                return "OPERATION_TEXT";
            case DATABASE_NAME:
                return "DATABASE_NAME";
            case OBJECT_TYPE:
                return "OBJECT_TYPE";
            case IMPERSONATOR:
                return "IMPERSONATOR";
            case EXTRA_VALUE:
                return "EXTRA_VALUE";
            default:
                throw new IllegalArgumentException("Unrecognized attribute: " + attribute);
        }
    }
}
