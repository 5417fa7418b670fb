/*
 * Reads and writes activities, attempts and their last-metric-value (LMV) rows through a wrapped
 * JPA entity manager. It mixes JPQL queries, native SQL and raw JDBC run through Hibernate's
 * doWork. Activity LMVs live in a table that the partition designator picks from the activity's
 * begin time, while attempt and attempt-LMV table names are passed in by callers. Both insert
 * paths take their row IDs from getIdForTable, a JVM-wide cache of per-table counters seeded from
 * each table's current maximum ID. Metric values are filtered by hasValidValue and clamped by
 * getValidValue before they are written, and further methods create, empty and drop purge tables
 * and delete old activities and attributes.
 */
package com.wellerix.cmon.tree.db;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.tstore.db.DbActivityPoint;
import com.wellerix.enterprise.AbstractWrappedEntityManager;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EntityManager wrapper, useful for dealing with objects in cmon.tree.db.
 *
 */
public class TreeEntityManager extends AbstractWrappedEntityManager {

  /**
   * Unthrottled logger; the throttled wrapper below is used for messages that can repeat once per
   * row or per activity.
   */
  private static final Logger LOG = LoggerFactory.getLogger(TreeEntityManager.class);
  
  /** Wrapped logger to limit logging for invalid activity values */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Database dialect read from the factory; it picks the SQL variant in createPurgeTable,
   * truncateTable and deleteOlderThanConditionalOnActivity.
   */
  private final DbType dbType;
  /**
   * Dialect-specific helper that builds the INSERT statements for new attempts and LMV rows.
   */
  private final DatabaseHandler dbHandler;
  /**
   * Maps an entity class plus a begin time to a physical table name; activity LMV reads, updates
   * and inserts all ask it with the activity's begin, so they land on the same table.
   */
  private final PartitionDesignator partitionDesignator;

  /**
   * Static, so every instance in the JVM shares one counter per table name. An entry unused for a
   * day is evicted, and the next ID request for that table reseeds it from MAX(ID). For example, a
   * table whose largest ID is 41 is seeded to 41, and the first generated ID is 42.
   */
  @VisibleForTesting
  private static final Cache<String, AtomicLong> idCache = CacheBuilder.newBuilder()
      .expireAfterAccess(1, TimeUnit.DAYS)
      .build();
  
  /**
   * Uses a default partition designator.
   */
  public TreeEntityManager(EntityManagerFactory emf) {
    this(emf, new PartitionDesignator());
  }

  /**
   * Construct a new TreeEntityManager which wraps the given {@link EntityManager}.
   */
  public TreeEntityManager(EntityManagerFactory emf,
                           PartitionDesignator partitionDesignator) {
    super(emf);

    // Checked before any field is set, so a null designator fails construction with a
    // NullPointerException.
    Preconditions.checkNotNull(partitionDesignator);
    
    this.dbType = DbType.getDatabaseType(emf);
    this.partitionDesignator = partitionDesignator;
    // Derived from dbType, so both always describe the same database.
    dbHandler = dbType.getDbHandler();
  }

  public void persistActivity(DbActivity activity) {
    em.persist(activity);

    // With a non-empty LMV map the persist is flushed at once, sending the pending writes to the
    // database now instead of at the next automatic flush.
    if (!activity.getLastMetricValues().isEmpty()) {
      em.flush();
    }
  }

  /**
   * @return activity with the given name, or null if none exists.
   */
  public DbActivity findActivityByName(String name,
                                       boolean retrieveLastMetricValues) {
    // JPQL lookup by name, marked cacheable through the inherited setQueryCacheable.
    TypedQuery<DbActivity> q =
      em.createQuery("SELECT a FROM " + DbActivity.class.getName() + " a WHERE a.name = :name",
                     DbActivity.class);
    q.setParameter("name", name);
    setQueryCacheable(q);

    // Guava's getOnlyElement returns the default null for an empty list and throws
    // IllegalArgumentException if more than one activity shares the name.
    DbActivity ret = Iterables.getOnlyElement(q.getResultList(), null);
    if (retrieveLastMetricValues && null != ret) {
      populateLmvForActivity(ret);
    }
  
    return ret;
  }

  /**
   * @return activity entity with the given id, or null if none exists.
   */
  public DbActivity findActivity(Long databaseId,
                                 boolean retrieveLastMetricValues) {
    // find returns null when no row has this ID, and in that case the LMV load is skipped.
    DbActivity ret = em.find(DbActivity.class, databaseId);
    if (retrieveLastMetricValues && null != ret) {
      populateLmvForActivity(ret);
    }
    
    return ret;
  }

  /**
   * Loads the last-metric-values of the given activity from its partition.
   */
  private void populateLmvForActivity(final DbActivity activity) {
    Preconditions.checkNotNull(activity);
    
    // Without a begin time no partition can be chosen, so the activity's existing LMV map is left
    // as it was and the message is throttled.
    if (null == activity.getBegin()) {
      THROTTLED_LOG.info("Unknown start time for activity " + activity.getName() + "Cannot retrieve last-metric-values.");
      return;
    }
    
    final Map<Integer, DbActivityLastMetricValue> lmvs = Maps.newHashMap();
    // The wrapped manager is cast to a Hibernate Session to reach the JDBC connection through
    // doWork.
    Session session = (Session) em;
    session.getSession().doWork(new Work() {
      @Override
      public void execute(Connection connection) throws SQLException {
        // The same class and begin time are used when LMVs are inserted or updated, so this lookup
        // reads the table they were written to.
        String partitionName = partitionDesignator.getPartition(DbActivityLastMetricValue.class,
            activity.getBegin());
        // Only the partition name is concatenated; the activity ID is bound as a parameter.
        String jdbcQuery = "select ID, METRIC_ID, TS, VALUE FROM " + partitionName +
                           " WHERE ACTIVITY_ID = ?";

        PreparedStatement stmt = connection.prepareStatement(jdbcQuery);
        try {
          stmt.setLong(1, activity.getId());

          ResultSet results = stmt.executeQuery();
          // Each row becomes a fresh LMV keyed by metric ID; if two rows share a metric ID, the
          // later one replaces the earlier in the map.
          while (results != null && results.next()) {
            DbActivityLastMetricValue lmv = activity.createLMV();
            lmv.setActivity(activity);
            
            lmv.setId(results.getLong(1));
            
            int metricId = results.getInt(2);
            // The metric enum is resolved from the stored numeric ID.
            lmv.setMetric(MetricEnum.getById(metricId));
            
            lmv.setTimestamp(new Instant(results.getLong(3)));
           
            lmv.setValue(results.getDouble(4));
            
            lmvs.put(metricId, lmv);
          }
        } finally {
          DbUtils.closeQuietly(stmt);
        }
      }
    });
    // The freshly read map replaces the activity's LMVs, even when no rows matched and it is
    // empty.
    activity.setLastMetricValues(lmvs);
  }

  
  /**
   * @return an attempt with the given name from the provided partition, or null
   * if none exists.
   * If 'fetchMetrics' is true, the last-metric-values will be
   * populated for the returned attempt.
   */
  public DbAttempt findAttemptByName(String name,
                                     String attemptPartition,
                                     boolean fetchMetrics,
                                     String attemptLmvPartition) {
    Preconditions.checkNotNull(name);
    // A null database ID makes the shared query look the attempt up by name.
    return findAttemptInternal(null, name, attemptPartition, fetchMetrics, attemptLmvPartition);
  }

  /**
   * @return the attempt entity with the given database id, or null if none
   * exists.
   * If 'fetchMetrics' is true, the last-metric-values will be
   * populated for the returned entity.
   */
  @VisibleForTesting
  public DbAttempt findAttempt(Long databaseId,
                               String attemptPartition,
                               boolean fetchMetrics,
                               String attemptLmvPartition) {
    Preconditions.checkNotNull(databaseId);
    // A non-null database ID makes the shared query look the attempt up by ID.
    return findAttemptInternal(databaseId, null, attemptPartition, fetchMetrics, attemptLmvPartition);
  }

  private DbAttempt findAttemptInternal(Long databaseId,
                                        String name,
                                        String attemptPartition,
                                        boolean fetchMetrics,
                                        String attemptLmvPartition) {
    // At least one key is required. When both are given, the database ID wins and the name is
    // ignored.
    Preconditions.checkArgument(null != databaseId || null != name);
    
    String attemptIdentifierToFetch;
    String whereClause;
    Object identifier;
    
    // Column 0 of each row holds whichever identifier was not supplied: the ID for a lookup by
    // name, the name for a lookup by ID.
    if (null == databaseId) {
      attemptIdentifierToFetch = "att.id"; 
      whereClause = "WHERE att.name";
      identifier = name;
    } else {
      attemptIdentifierToFetch = "att.name";
      whereClause = "WHERE att.id";
      identifier = databaseId;
    }
    
    // Row layout is 0 identifier, 1 begin_ts, 2 end_ts, 3 host, 4 attempt_type, 5 activity_id, and
    // with metrics 6 lmv_id, 7 metric_id, 8 ts, 9 value; the reads below depend on these
    // positions.
    StringBuilder queryString = new StringBuilder()
        .append("SELECT ");
    queryString
        .append(attemptIdentifierToFetch)
        .append(", att.begin_ts, att.end_ts, att.host, ")
        .append("att.attempt_type, att.activity_id ");
    if (fetchMetrics) {
      queryString.append(", lmv.id as lmv_id, lmv.metric_id, lmv.ts, lmv.value ");
    }
    
    queryString
        .append("FROM ").append(attemptPartition).append(" att ");
    // The left outer join gives one row per LMV with the attempt columns repeated, or a single row
    // with null LMV columns when the attempt has none.
    if (fetchMetrics) {
      queryString
        .append("LEFT OUTER JOIN ").append(attemptLmvPartition)
        .append(" lmv ON lmv.attempt_id = att.id ");
    }
    // Table names are concatenated into the SQL, and only the identifier is bound as :id.
    queryString.append(whereClause).append(" = :id");
    
    Query query = em.createNativeQuery(queryString.toString());
    query.setParameter("id", identifier);
        
    List<Object[]> results = query.getResultList();

    // No row means no attempt with that key in this partition.
    if (results.size() == 0) {
      return null;
    }

    // Collect new result set into the DbAttempt objects.
    DbAttempt ret = new DbAttempt();

    boolean isFirst = true;
    for (Object[] result : results) {
      // Fails with IllegalStateException if a row has fewer than the six attempt columns.
      Preconditions.checkState(result.length >= 6);
      if (isFirst) {
        if (null == databaseId) {
          ret.setName(name);
          ret.setId(((Number) result[0]).longValue());
        } else {
          ret.setId(databaseId);
          ret.setName((String) result[0]);
        }
        
        
        // Times are stored as epoch milliseconds, and null columns leave the attempt's fields
        // unset.
        if (null != result[1]) {
          ret.setBegin(new Instant(((Number) result[1]).longValue()));
        }
        if (null != result[2]) {
          ret.setEnd(new Instant(((Number) result[2]).longValue()));
        }
        if (null != result[3]) {
          ret.setHost((String) result[3]);
        }
        ret.setAttemptType(((Number) result[4]).intValue());
      }

      if (!fetchMetrics) {
        continue;
      }
      
      // The map is created on first use, so whenever fetchMetrics is true the result has a
      // non-null map, even with no LMVs.
      Map<Integer, DbAttemptLastMetricValue> lmvs = ret.getLastMetricValues();
      if (null == lmvs) {
        lmvs = Maps.newHashMap();
        ret.setLastMetricValues(lmvs);
      }

      // A null lmv_id marks the outer join's no-match row. It is then the only row, so breaking
      // ends the loop with an empty map.
      if (null == result[6]) {
        // There are no LMVs.
        break;
      }

      long lmvId = ((Number) result[6]).longValue();
      int metricId = ((Number) result[7]).intValue();

      // Only the first row seen for a metric ID is kept, and later rows with the same metric ID
      // are skipped.
      if (! lmvs.containsKey(metricId)) {
        DbAttemptLastMetricValue lmv = new DbAttemptLastMetricValue();
        lmv.setAttempt(ret);
        lmv.setId(lmvId);

        // Metric IDs are resolved through the current schema. An ID the schema does not know is
        // logged, throttled, and left out of the map.
        MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfo(metricId);
        if (null != mInfo) {
          lmv.setMetric(mInfo.getMetricEnum());
          lmv.setMetricIdForDb(metricId);
          lmv.setTimestamp(new Instant(((Number) result[8]).longValue()));
          lmv.setValue(((Number) result[9]).doubleValue());
  
          lmvs.put(metricId, lmv);
        } else {
          THROTTLED_LOG.warn("Unknown lmv metric id: " + metricId +
              " found in db for attempt " + identifier.toString());
        }
      }
    }
      
    return ret;
  }

  public void createNewAttempt(final DbAttempt attempt, final String attemptPartition) {
    // Requires a name, a type, an activity with a non-zero ID and a non-empty partition name, and
    // throws before any SQL runs.
    Preconditions.checkNotNull(attempt);
    Preconditions.checkArgument(null != attempt.getName());
    Preconditions.checkArgument(null != attempt.getAttemptType());
    Preconditions.checkArgument(null != attempt.getActivity());
    Preconditions.checkArgument(0 != attempt.getActivity().getId());
    Preconditions.checkArgument(! StringUtils.isEmpty(attemptPartition));

    Session session = (Session) em;
    session.getSession().doWork(new Work() {
      @Override
      public void execute(Connection connection) throws SQLException {
        // The four mandatory columns come first, then begin, end and host in that fixed order when
        // present. The positional bindings below must follow the same order; for example, begin
        // and host without end give six columns and six parameters.
        List<String> columnsToPerist = Lists.newArrayList(
            "ID", "NAME", "ATTEMPT_TYPE", "ACTIVITY_ID");
        if (null != attempt.getBegin()) {
          columnsToPerist.add("BEGIN_TS");
        }
        if (null != attempt.getEnd()) {
          columnsToPerist.add("END_TS");
        }
        
        if (null != attempt.getHost()) {
          columnsToPerist.add("HOST");
        }
        
        // The ID is drawn from the shared counter before the statement runs, so a failed insert
        // still uses up that counter value.
        long generatedAttemptId = getIdForTable(attemptPartition);
        
        // The dialect helper builds the INSERT for this partition and column list.
        String jdbcQuery = dbHandler.getInsertSql(attemptPartition, columnsToPerist);
       
        PreparedStatement stmt = connection.prepareStatement(jdbcQuery);
        try {
          int colIndex = 1;
          stmt.setLong(colIndex++, generatedAttemptId);
          stmt.setString(colIndex++, attempt.getName());
          stmt.setInt(colIndex++, attempt.getAttemptType());
          stmt.setLong(colIndex++, attempt.getActivity().getId());

          if (null != attempt.getBegin()) {
            stmt.setLong(colIndex++, attempt.getBegin().getMillis());
          }
          if (null != attempt.getEnd()) {
            stmt.setLong(colIndex++, attempt.getEnd().getMillis());
          }
          if (null != attempt.getHost()) {
            stmt.setString(colIndex++, attempt.getHost());
          }

          stmt.executeUpdate();
          // The attempt receives its new ID only after executeUpdate returns; if it throws, the
          // attempt keeps its previous ID.
          attempt.setId(generatedAttemptId);
        } finally {
          // Closes the statement while suppressing any error from the close itself.
          DbUtils.closeQuietly(stmt);
        }
      }
    });
  }

  /**
   * Get a new {@link TreeNozzleDao}.
   */
  public TreeNozzleDao getTreeNozzleDao() {
    // Each call builds a new DAO that shares this manager, its entity manager, partition
    // designator and dialect.
    return new TreeNozzleDao(this, em, partitionDesignator,
                             dbType);
  }

  public void updateAttemptLastMetrics(final List<DbAttemptLastMetricValue> updates, final String attemptLmvPartition) {
    Preconditions.checkNotNull(updates);
    Preconditions.checkNotNull(attemptLmvPartition);
    
    // An empty list returns before any connection work.
    if (updates.isEmpty()) {
      return;
    }

    Session session = (Session) em;
    session.getSession().doWork(new Work() {
      @Override
      public void execute(Connection connection) throws SQLException {
        // Rewrites every column of existing rows matched by LMV ID; an LMV whose ID has no row
        // changes nothing.
        String jdbcQuery = "update "+ attemptLmvPartition + " set " + 
            "ATTEMPT_ID=?, METRIC_ID=?, TS=?," +
        		"VALUE=? WHERE ID=?";
        
        PreparedStatement stmt = connection.prepareStatement(jdbcQuery);
        try {
          for (DbAttemptLastMetricValue lmv : updates) {
            // The activity name is used only in the log line when a value is rejected.
            String activityName = safeGetActivityNameForAttempt(lmv.getAttempt());
            // NaN and infinite values are left out of the batch, so their stored rows keep the old
            // value.
            if (!hasValidValue(lmv, activityName)) {
              continue;
            }
            stmt.setLong(1, lmv.getAttempt().getId());
            stmt.setLong(2, lmv.getMetric().getUniqueMetricId());
            stmt.setLong(3, lmv.getTimestamp().getMillis());
            stmt.setDouble(4, getValidValue(lmv.getValue()));
            stmt.setLong(5, lmv.getId());
            stmt.addBatch();
          }
          // The batch is executed even when every LMV was skipped.
          stmt.executeBatch();
        } finally {
          DbUtils.closeQuietly(stmt);
        }
      }
    });
  }
  
  /**
   * Clamps values into float range. Anything above Float.MAX_VALUE becomes Float.MAX_VALUE, and a
   * positive value below Float.MIN_VALUE (the smallest positive float) becomes Float.MIN_VALUE.
   * For example, 1e300 becomes about 3.4e38 and 1e-50 becomes about 1.4e-45, while zero and
   * negative values pass unchanged.
   */
  protected double getValidValue(double value) {
    if (Double.compare(value, Float.MAX_VALUE) > 0) {
      return Float.MAX_VALUE;
    }
    if (value > 0 && Double.compare(value, Float.MIN_VALUE) < 0) {
      return Float.MIN_VALUE;
    }
    return value;
  }

  protected String safeGetActivityNameForAttempt(DbAttempt attempt) {
    Preconditions.checkNotNull(attempt);

    if (null == attempt.getActivity()) {
      // Placeholder text used only in log messages when the attempt has no activity.
      return "'cannot determine activity name'";
    }

    return attempt.getActivity().getName();
  }
  
  public void updateActivityLastMetrics(final List<DbActivityLastMetricValue> updates,
                                        final DbActivity activity) {
    // Unlike the attempt variant, updates is not null-checked; an empty list returns before any
    // work.
    if (updates.isEmpty()) {
      return;
    }
    // Without a begin time the partition cannot be chosen, so nothing is written and the message
    // is throttled.
    if (null == activity.getBegin()) {
      THROTTLED_LOG.info("Unknown start time for activity " + activity.getName() + "Cannot persist last-metric-values.");
      return;
    }
    
    Session session = (Session) em;
    session.getSession().doWork(new Work() {
      @Override
      public void execute(Connection connection) throws SQLException {
        // The table comes from the passed activity's begin time, while the ACTIVITY_ID written for
        // each row comes from that LMV's own activity.
        String partitionName = partitionDesignator.getPartition(DbActivityLastMetricValue.class, activity.getBegin());
        String jdbcQuery = "update "+ partitionName + " set " + 
            "ACTIVITY_ID=?, METRIC_ID=?, TS=?," +
            "VALUE=? WHERE ID=?";
        
        PreparedStatement stmt = connection.prepareStatement(jdbcQuery);
        try {
          for (DbActivityLastMetricValue lmv : updates) {
            // Invalid values are skipped, and their stored rows are left unchanged.
            if (!hasValidValue(lmv, lmv.getActivity().getName())) {
              continue;
            }
            stmt.setLong(1, lmv.getActivity().getId());
            stmt.setLong(2, lmv.getMetric().getUniqueMetricId());
            stmt.setLong(3, lmv.getTimestamp().getMillis());
            stmt.setDouble(4, getValidValue(lmv.getValue()));
            stmt.setLong(5, lmv.getId());
            stmt.addBatch();
          }
          // Runs once for all queued rows, even when the batch is empty.
          stmt.executeBatch();
        } finally {
          DbUtils.closeQuietly(stmt);
        }
      }
    });
  }

  public DbActivityAttribute findSingleActivityAttribute(String jobid, MetricEnum metric) {
    // Joins through the attribute's activity so the caller can search by activity name and metric
    // together.
    TypedQuery<DbActivityAttribute> q =
        em.createQuery("SELECT attr FROM " + DbActivityAttribute.class.getName() +
                       " attr WHERE attr.activity.name = :name AND attr.metricIdForDb = :metricId",
                       DbActivityAttribute.class);
    q.setParameter("name", jobid);
    q.setParameter("metricId", metric.getUniqueMetricId());
    setQueryCacheable(q);

    List<DbActivityAttribute> results = q.getResultList();
    // Duplicates are only logged; the first result is returned, and null is returned when there is
    // none.
    if (results.size() > 1) {
      LOG.warn("findSingleActivityAttribute returned more than one result.");
    }
    return Iterables.getFirst(results, null);
  }

  public List<DbActivity> findRunningActivitiesOfTypes(ImmutableSet<MetricSchema.ActivityType> mrJobTypes) {
    // A null service name adds no service filter.
    return findRunningActivitiesOfTypesForService(mrJobTypes, null);
  }

  public List<DbActivity> findRunningActivitiesOfTypesForService(ImmutableSet<MetricSchema.ActivityType> mrJobTypes,
      String serviceName) {
    // Uses the current instant, so any unfinished activity that has already begun qualifies.
    return findRunningActivitiesOfTypesForService(mrJobTypes, serviceName, new Instant());
  }

  public List<DbActivity> findRunningActivitiesOfTypesForService(ImmutableSet<MetricSchema.ActivityType> mrJobTypes,
      String serviceName, Instant startedBefore) {
    // Running means no end time and a begin at or before startedBefore.
    StringBuilder queryBuilder = 
      new StringBuilder()
        .append("SELECT a FROM ").append(DbActivity.class.getName()).append(" a")
        .append(" WHERE a.end is null")
        .append(" AND a.begin <= :startedBefore")
        .append(" AND a.activityType IN (:types)");
    
    if (serviceName != null) {
      queryBuilder.append(" AND a.serviceName = :serviceName");
    }
    
    TypedQuery<DbActivity> q =
        em.createQuery(queryBuilder.toString(), DbActivity.class);
    
    // Activity types are compared by enum ordinal, so the stored column holds ordinals and
    // reordering the enum would change which rows match.
    List<Integer> types = Lists.newArrayListWithExpectedSize(mrJobTypes.size());
    for (MetricSchema.ActivityType t : mrJobTypes) {
      types.add(t.ordinal());
    }
    q.setParameter("types", types);
    q.setParameter("startedBefore", startedBefore);
    if (serviceName != null) {
      q.setParameter("serviceName", serviceName);
    }
    setQueryCacheable(q);

    return q.getResultList();
  }

  /**
   * Returns the greatest end time among all child activities for an activity with
   * the ID {@code synActDbId}. If no end time is found, {@code null} is returned.
   * @param synActDbId ID of the parent synthetic activity.
   * @return A possible end time for the synthetic activity.
   */
  public Instant getPossibleEndTimeOfSyntheticActivity(long synActDbId) {
    // MAX over child end times gives a single row, whose value is null when no child has an end
    // time.
    TypedQuery<Instant> q =
        em.createQuery("SELECT MAX(a.end) FROM " + DbActivity.class.getName() +
            " a WHERE a.parent.id = :parentId ", Instant.class);
    q.setParameter("parentId", synActDbId);
    List<Instant> results = q.getResultList();
    if (results.size() > 0) {
      return results.get(0);
    }
    
    return null;
  }
  
  /**
   * Check if there are any child activities for this activity that have a a
   * given activity status.
   * 
   * @param actDbId The activity DB id
   * @param statusOrdinals The {@link MetricEnum#ACTIVITY_STATUS} values to look for
   * @param activityStartTime The start time of the given activity
   * @return true if there are child activities that match one of the statuses provided,
   *         false otherwise
   */
  public boolean hasChildActivitiesWithStatus(long actDbId, List<Integer> statusOrdinals,
      Instant activityStartTime) {
    // The count is taken only from the LMV partition chosen by activityStartTime.
    String partitionName = partitionDesignator.getPartition(
        DbActivityLastMetricValue.class, activityStartTime);
    // Counts ACTIVITY_STATUS LMVs of direct children of the given activity whose value is among
    // the given ordinals.
    Query q = em.createNativeQuery("SELECT COUNT(lmv.ID) FROM " +
      partitionName + " lmv JOIN CMON_ACTIVITY activity ON activity.ID = lmv.ACTIVITY_ID " + 
      "WHERE activity.PARENT_ID = :parentId AND lmv.METRIC_ID = :metricId " + 
      "AND lmv.VALUE IN (:metricValues)");
    q.setParameter("parentId", actDbId);
    q.setParameter("metricId", MetricEnum.ACTIVITY_STATUS.getUniqueMetricId());
    q.setParameter("metricValues", statusOrdinals);
    List rawResults = q.getResultList();
    boolean hasChildrenWithStatus = true;
    if (rawResults.size() > 0) {
      Number statusCount = (Number) rawResults.get(0);
      // Any count above zero means at least one child has one of the statuses.
      hasChildrenWithStatus = statusCount.longValue() > 0;
    }
    return hasChildrenWithStatus;
  }

  /**
   * Deletes activities older than the provided timestamp
   * @param maxAge
   * @return the number of activities deleted
   */
  public int deleteActivitiesOlderThan(final Instant maxAge) {

    // Unlink any activities with parents referrencing the activities being deleted
    // to remove the constraint before performing the delete.
    TypedQuery<DbActivity> query = em.createQuery(
        "SELECT act FROM " + DbActivity.class.getName() + " act " +
        "WHERE act.parent.begin <= :maxAge", DbActivity.class);
    // Activities whose parent began by maxAge are unlinked first, so deleting the parents does not
    // break the foreign key from these children.
    query.setParameter("maxAge", maxAge);
    for (DbActivity act : query.getResultList()) {
      act.setParent(null);
    }
    // The bulk delete below runs directly against the database, so the null parent links must be
    // flushed first.
    em.flush();

    // Deletes by each activity's own begin time, using the same cutoff as the unlinking step.
    return deleteOlderThan(maxAge, DbActivity.class);
  }

  /**
   * Creates a tree purge table with the provided
   * name
   * @param tblName
   * @return the created table name for convenience
   */
  public String createPurgeTable(String tblName) {
    Query query;
    // Dialect-specific DDL: InnoDB for MySQL, NUMBER(19,0) on Oracle to hold a 64-bit ID, and
    // BIGINT elsewhere. The table name is inserted into the SQL unchanged.
    if (dbType.isMySQL()) {
      String createTblStmt = String.format(
          "CREATE TABLE %s (id BIGINT NOT NULL, PRIMARY KEY(id)) ENGINE InnoDB", tblName);
      query = em.createNativeQuery(createTblStmt);
    } else if (dbType.isOracle()) {
      String createTblStmt = String.format(
          "CREATE TABLE %s (id NUMBER(19,0) NOT NULL PRIMARY KEY)", tblName);
      query = em.createNativeQuery(createTblStmt);
    } else {
      String createTblStmt = String.format("CREATE TABLE %s (id BIGINT NOT NULL PRIMARY KEY)", tblName);
      query = em.createNativeQuery(createTblStmt);
    }

    query.executeUpdate();
    return tblName;
  }

  /**
   * Truncate the given table
   * @param tblName Name of the table to truncate
   */
  public void truncateTable(String tblName) {
    Query query;
    // MySQL uses TRUNCATE, and other databases remove all rows with a plain DELETE FROM.
    if (dbType.isMySQL()) {
      String truncateStmt = String.format("TRUNCATE TABLE %s", tblName);
      query = em.createNativeQuery(truncateStmt);
    } else {
      String truncateStmt = String.format("DELETE FROM %s", tblName);
      query = em.createNativeQuery(truncateStmt);
    }

    query.executeUpdate();
  }

  /**
   * Drop the given table.
   *
   * @param tblName Name of the table to drop
   */
  public void dropTable(String tblName) {
      Query query;
      // The table name is concatenated into the statement unchanged.
      query = em.createNativeQuery("DROP TABLE " + tblName);
      query.executeUpdate();
  }

  /**
   * Batch deletes the given entity type older than the provided timestamp
   * using batch deletes for MySQL and non-batch deletes for others. This method is
   * conditional on the entity's activity begin ts.
   *
   * @param maxAge the value to check the begin ts of the parent activity against
   * @param entityClass the entity to delete
   * @return the number of records deleted
   */
  private int deleteOlderThanConditionalOnActivity(final Instant maxAge,
                                                   Class<?> entityClass) {
    Query query;
    // MySQL gets a native multi-table DELETE joined to the activity table. Because it compares the
    // raw BEGIN_TS column, the cutoff is bound as epoch milliseconds.
    if (dbType.isMySQL()) {
      query = em.createNativeQuery(String.format(
          "DELETE x FROM %s x INNER JOIN %s act WHERE x.%s = act.ID AND act.BEGIN_TS <= :maxAge",
          DatabaseManager.classToTable(entityClass),
          DatabaseManager.classToTable(DbActivity.class),
          entityClass.equals(DbActivityPoint.class) ? "SERIES_ID" : "ACTIVITY_ID"));
      query.setParameter("maxAge", maxAge.getMillis());

    } else {
      // Other databases use a JPQL bulk delete with a subquery on activities. Here the cutoff is
      // bound as an Instant, and the mapping converts it to the column type.
      query = em.createQuery(String.format(
          "DELETE FROM %s x WHERE x.%s IN (SELECT p FROM %s p WHERE p.begin <= :maxAge)",
          entityClass.getName(),
          entityClass.equals(DbActivityPoint.class) ? "seriesId" : "activity",
          DbActivity.class.getName()));
      query.setParameter("maxAge", maxAge);
    }

    return query.executeUpdate();
  }

  /**
   * Deletes the given entity type older than the provided timestamp.
   *
   * @param maxAge the value to check the begin ts of the entity against
   * @param entityClass the entity to delete
   * @return the number of records deleted
   */
  private int deleteOlderThan(final Instant maxAge,
                              Class<?> entityClass) {
    // JPQL bulk delete, so the entity must map a begin property; it bypasses the persistence
    // context and returns the database's row count.
    Query query = em.createQuery(String.format(
        "DELETE FROM %s x WHERE x.begin <= :maxAge",
        entityClass.getName()));
    query.setParameter("maxAge", maxAge);
    int updated = query.executeUpdate();

    return updated;
  }

  /**
   * Deletes attributes older than the provided timestamp
   * @param maxActivityAge
   * @return the number of attributes deleted
   */
  public int deleteActivityAttributes(final Instant maxActivityAge) {
    // Attributes are removed according to their activity's begin time, not a time of their own.
    return deleteOlderThanConditionalOnActivity(maxActivityAge, DbActivityAttribute.class);
  }

  public void insertActivityLastMetrics(final Set<DbActivityLastMetricValue> newLmvs,
                                        final DbActivity activity) {
    if (newLmvs.isEmpty()) {
      return;
    }
    // Without a begin time the partition cannot be chosen, so nothing is inserted and the message
    // is throttled.
    if (null == activity.getBegin()) {
      THROTTLED_LOG.info("Unknown start time for activity " + activity.getName() + "Cannot persist last-metric-values.");
      return;
    }

    // Uses the same class and begin-time rule as populateLmvForActivity, so inserted rows are
    // found when LMVs are loaded later.
    String partitionName = partitionDesignator.getPartition(DbActivityLastMetricValue.class, activity.getBegin());
    insertLmvsInternal(newLmvs, partitionName, "ACTIVITY_ID", activity.getId(), activity.getName());
  }

  public void insertAttemptLastMetrics(final Set<DbAttemptLastMetricValue> newLmvs,
                                       final DbAttempt attempt,
                                       String attemptLmvPartition) {
    Preconditions.checkNotNull(newLmvs);
    Preconditions.checkNotNull(attempt);
    Preconditions.checkArgument(!StringUtils.isEmpty(attemptLmvPartition));
    
    if (newLmvs.isEmpty()) {
      return;
    }
    
    // The attempt's activity must be set, because its name is passed on for the invalid-value log.
    insertLmvsInternal(newLmvs, attemptLmvPartition, "ATTEMPT_ID", attempt.getId(),
        attempt.getActivity().getName());
  }

  /**
   * Shared by activity and attempt inserts; parentIdColName chooses whether parentId goes into
   * ACTIVITY_ID or ATTEMPT_ID.
   */
  private <LMV extends AbstractDbLastMetricValue> void insertLmvsInternal(final Set<LMV> newLmvs,
                                                                          final String partitionName,
                                                                          final String parentIdColName,
                                                                          final long parentId,
                                                                          final String activityName) {
    Preconditions.checkNotNull(newLmvs);
    Preconditions.checkNotNull(partitionName);
    Preconditions.checkNotNull(parentIdColName);
    Preconditions.checkNotNull(activityName);

    if (newLmvs.isEmpty()) {
      return;
    }

    Session session = (Session) em;
    session.doWork(new Work() {
      @Override
      public void execute(Connection connection) throws SQLException {

        // Column order here fixes the positional bindings inside the loop.
        String jdbcQuery = dbHandler.getInsertSql(partitionName,
            ImmutableList.of("ID", parentIdColName, "METRIC_ID", "TS", "VALUE"));

        PreparedStatement stmt = connection.prepareStatement(jdbcQuery);
        try {
          // IDs come from a cached per-table counter seeded with the table's max ID.
          // They are remembered so they can be set back on the LMV objects.
          Map<Long, LMV> lmvIds = Maps.newHashMap();
          for (LMV lmv : newLmvs) {
            // Rejected values get no ID and no row.
            if (!hasValidValue(lmv, activityName)) {
              continue;
            }

            // One counter increment per accepted LMV. For example, with the counter at 42 and
            // three accepted LMVs, the IDs are 43, 44 and 45, handed out in the set's iteration
            // order.
            long generatedId = getIdForTable(partitionName);
            lmvIds.put(generatedId, lmv);
            
            int colIndex = 1;
            stmt.setLong(colIndex++, generatedId);
            stmt.setLong(colIndex++, parentId);
            stmt.setLong(colIndex++, lmv.getMetric().getUniqueMetricId());
            stmt.setLong(colIndex++, lmv.getTimestamp().getMillis());
            stmt.setDouble(colIndex++, getValidValue(lmv.getValue()));

            stmt.addBatch();
          }
          // IDs are copied back only after the batch succeeds; if it throws, the LMV objects keep
          // their old IDs.
          stmt.executeBatch();

          // set the LMV IDs back to the LMV object
          for (Map.Entry<Long, LMV> entry : lmvIds.entrySet()) {
            entry.getValue().setId(entry.getKey());
          }
        } finally {
          DbUtils.closeQuietly(stmt);
        }
      }
    });
  }

  /**
   * Accepts every finite value. Double.compare treats NaN as equal to NaN, unlike ==, so it can
   * detect NaN as well as both infinities.
   */
  private <LMV extends AbstractDbLastMetricValue> boolean hasValidValue(LMV lmv, String activityName) {
    Preconditions.checkNotNull(lmv);
    Preconditions.checkNotNull(activityName);

    if ((0 != Double.compare(lmv.getValue(), Double.NaN) &&
        0 != Double.compare(lmv.getValue(), Double.NEGATIVE_INFINITY) &&
        0 != Double.compare(lmv.getValue(), Double.POSITIVE_INFINITY))) {
      return true;
    }


    MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfo(lmv.getMetric().getUniqueMetricId());
    // An empty name is logged when the current schema does not know the metric ID.
    String metricName = (null == mInfo) ? "" : mInfo.getName();
    THROTTLED_LOG.info("Metric " + metricName + " (" + lmv.getMetric().getUniqueMetricId() +
        ") for activity " + activityName + " has invalid value: " +
        "'" + Double.toString(lmv.getValue()) + "'. Ignoring.");

    return false;
  }

  /**
   * Writes only the begin, end and host fields that are non-null. Null fields leave their columns
   * unchanged, and name and type are never rewritten.
   */
  public void updateAttempt(final DbAttempt attempt, final String attemptPartition) {
    Preconditions.checkNotNull(attempt);
    Preconditions.checkNotNull(attemptPartition);

    Session session = (Session) em;
    session.getSession().doWork(new Work() {
      @Override
      public void execute(Connection connection) throws SQLException {
        String jdbcQuery = String.format("UPDATE %s SET", attemptPartition);

        // Tracks whether a comma is needed before the next assignment; it is still true at the end
        // only if no field was added.
        boolean firstColumn = true;

        if (null != attempt.getBegin()) {
          jdbcQuery += " BEGIN_TS = ?";
          firstColumn = false;
        }

        if (null != attempt.getEnd()) {
          if (!firstColumn) {
            jdbcQuery += ", ";
          }
          jdbcQuery += " END_TS = ?";
          firstColumn = false;
        }

        // For example, with only end and host set the SQL becomes UPDATE t SET END_TS = ?, HOST =
        // ? WHERE ID = ?, binding parameters 1, 2 and 3.
        if (null != attempt.getHost()) {
          if (!firstColumn) {
            jdbcQuery += ", ";
          }
          jdbcQuery += " HOST = ?";
          firstColumn = false;
        }

        // With no fields to set, no statement is prepared or run.
        if (firstColumn) {
          // There's nothing to update
          return;
        }

        jdbcQuery += " WHERE ID = ?";

        PreparedStatement stmt = connection.prepareStatement(jdbcQuery);
        try {
          // Values are bound in the same begin, end, host order used to build the SET list, so
          // positions match.
          int colIndex = 1;
          if (null != attempt.getBegin()) {
            stmt.setLong(colIndex++, attempt.getBegin().getMillis());
          }

          if (null != attempt.getEnd()) {
            stmt.setLong(colIndex++, attempt.getEnd().getMillis());
          }

          if (null != attempt.getHost()) {
            stmt.setString(colIndex++, attempt.getHost());
          }

          // The ID always takes the last position, after whatever fields were set.
          stmt.setLong(colIndex, attempt.getId());

          stmt.executeUpdate();
        } finally {
          DbUtils.closeQuietly(stmt);
        }
      }
    });
  }

  @VisibleForTesting
  public long countAttemptsWithName(String name, String attemptPartition) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(attemptPartition);

    String jdbcQuery = String.format("SELECT count(*) FROM %s WHERE NAME = :name", attemptPartition);
    Query query = em.createNativeQuery(jdbcQuery);
    query.setParameter("name", name);

    List rawResults = query.getResultList();

    // Returns the first column of the single COUNT row, or 0 if no row comes back.
    if (rawResults.size() > 0) {
      return (((Number) rawResults.get(0)).longValue());
    }

    return 0;
  }

  /**
   * Hands out the next ID for a table from the shared cache.
   */
  private long getIdForTable(final String tableName) {
    Preconditions.checkNotNull(tableName);

    AtomicLong idCounter;
    try {
      // Guava's Cache.get runs the loader at most once per missing key, even when threads race, so
      // concurrent callers share one counter.
      idCounter = idCache.get(tableName, new Callable<AtomicLong>() {
        @Override
        public AtomicLong call() throws Exception {
          // COALESCE gives 0 for an empty table, so its first generated ID is 1.
          String jdbcQuery = String.format(
              "SELECT COALESCE(MAX(ID), 0) FROM %s", tableName);
          Query query = em.createNativeQuery(jdbcQuery);

          List rawResults = query.getResultList();
          if (rawResults.size() > 0) {
            return new AtomicLong(((Number) rawResults.get(0)).longValue());
          }

          throw new RuntimeException("Could not retrieve max id for table " + tableName);
        }
      });

    } catch (ExecutionException ex) {
      // A loader failure arrives wrapped in ExecutionException and is rethrown unchecked, so the
      // doWork callers abort.
      throw new RuntimeException(ex);
    }

    // incrementAndGet is atomic, so concurrent callers on one table never receive the same value
    // from this counter.
    return idCounter.incrementAndGet();
  }
}
