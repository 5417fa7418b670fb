/*
 * Answers monitoring queries about jobs (activities) and their task attempts by building native
 * SQL and JPQL over time-partitioned tables, then turning rows into Avro summaries. Public entry
 * points first find the job through the TreeEntityManager or a min/max start-time query, then ask
 * the PartitionDesignator which attempt or last-metric-value (LMV) partitions to read. Filter and
 * sort builders emit SQL fragments whose values are bound through a per-query ArgumentCollector,
 * and adjustQueryForLimit adds paging for the configured database. List queries run in two phases:
 * one picks and orders ids, a second loads entity data for toAvro.
 */
package com.wellerix.cmon.tree.db;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.CmonAvroUtil;
import com.wellerix.cmon.firehose.nozzle.AvroArchiveRecord;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroContextSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroHeatMapSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRecord;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRequest;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.AvroMetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroTaskTrackerRange;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.SelectorType;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.wellerix.cmon.firehose.nozzle.SortDirection;
import com.wellerix.cmon.firehose.nozzle.TimeAggregation;
import com.wellerix.cmon.matching.MatchAttribute;
import com.wellerix.cmon.matching.MatchRule;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionEntityManager;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides functionality for querying a TreeEntityManager in various ways
 *
 */
public class TreeNozzleDao {
  private static final Logger LOG = LoggerFactory.getLogger(TreeNozzleDao.class);
  /**
   * Built from LOG and a 30-minute Duration; the warnings and errors that can repeat once per
   * request or per row go through it rather than through LOG directly.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * Submit time and start time are not stored apart: every SQL and HQL builder below maps both
   * metrics to the same begin column.
   */
  private static Set<MetricEnum> START_TIME_METRICS = ImmutableSet.of(MetricEnum.SUBMIT_TIME, MetricEnum.START_TIME);
  /**
   * Named HQL parameter that appears only in the DURATION expression from hqlActivityMetricRef;
   * getMinMaxStartTimeForActivitiesSatisfying binds it to the current time when it has seen a
   * DURATION filter.
   */
  private static String CURRENT_TIME_ARG = "currentTime";
  /**
   * Alias given to the sort column by sqlSortRef, so the ORDER BY clauses can name it, including
   * through the s_tbl wrapper around UNION ALL queries.
   */
  private static String SORT_VALUE_COLUMN_NAME = "sortVal";
  /**
   * Passed as startEntry by getSimilarActivities; adjustQueryForLimit adds an offset only when
   * startEntry is above zero, so this value means "no offset".
   */
  public static final int NO_PARTITIONING = -1;

  /**
   * These three shared static instances are returned from several early-exit paths, so every
   * caller that gets one gets the same object.
   */
  private static final AvroContextSummarization EMPTY_CONTEXT_SUMMARIZATION = new AvroContextSummarization();
  private static final AvroHeatMapSummarization EMPTY_HEATMAP_SUMMARIZATION;
  private static final AvroTaskTrackerRange EMPTY_TASK_TRACKER_RANGE;

  /**
   * Holds joins and WHERE conditions as two separate lists; each where fragment starts with " AND
   * ", so callers append them after a WHERE that already has a condition. The same holder serves
   * both the activity and attempt builders.
   */
  private static class ActivityMetricSqlFragments {
    public final List<String> joinFragments = Lists.newArrayList();
    public final List<String> whereFragments = Lists.newArrayList();

    public ActivityMetricSqlFragments() {

    }
  }

  static {
    // Fills the shared empty results with immutable empty collections, so callers that iterate
    // them find no entries instead of null.
    EMPTY_CONTEXT_SUMMARIZATION.setQueryTraceInfo(Collections.<String>emptyList());
    EMPTY_CONTEXT_SUMMARIZATION.setContextReports(Collections.<AvroContextReport>emptyList());

    EMPTY_HEATMAP_SUMMARIZATION = new AvroHeatMapSummarization();
    EMPTY_HEATMAP_SUMMARIZATION.setHeatMap(Collections.emptyList());
    EMPTY_HEATMAP_SUMMARIZATION.setQueryTraceInfo(Collections.<String>emptyList());
    EMPTY_HEATMAP_SUMMARIZATION.setXBounds(Collections.<Double>emptyList());
    EMPTY_HEATMAP_SUMMARIZATION.setYBounds(Collections.<Double>emptyList());

    EMPTY_TASK_TRACKER_RANGE = new AvroTaskTrackerRange();
    EMPTY_TASK_TRACKER_RANGE.setQueryTraceInfo(Collections.<String>emptyList());
    EMPTY_TASK_TRACKER_RANGE.setTaskTrackerCountMap(Collections.<String, Integer>emptyMap());
  }

  /**
   * Gathers the values for one native query and hands back named placeholders, so filter values
   * are bound with setParameter and never pasted into the SQL text. Use one instance per query and
   * bind every entry from getArguments before running it.
   */
  private static class ArgumentCollector {
    private final Map<String, Object> argNameVal = Maps.newHashMap();

    public ArgumentCollector() {
    }

    public String getAndAddArgument(Object value) {
      // A null value is rejected at once, so no placeholder is ever bound to null.
      Preconditions.checkNotNull(value);

      // The name comes from the current entry count and entries are never removed, so calls yield
      // arg0, arg1, arg2 and so on; equal values still get separate names.
      String argName = "arg" + Integer.toString(argNameVal.keySet().size());
      argNameVal.put(argName, value);

      // The leading colon turns the name into a named-parameter placeholder inside the SQL text.
      return ":" + argName;
    }

    public Map<String, Object> getArguments() {
      // Read-only view over the collected names and values, for the binding loops that follow
      // query construction.
      return Collections.unmodifiableMap(argNameVal);
    }
  }

  /**
   * Metrics held as columns on the activity row or derived from them; isActivityMetricInLmvTable
   * treats any metric outside this set that is not a STRING as living in the partitioned LMV
   * tables.
   */
  private static ImmutableSet<MetricEnum> EMBEDDED_ACTIVITY_METRICS = ImmutableSet.of(MetricEnum.ID,
          MetricEnum.ACTIVITY_NAME, MetricEnum.SUBMIT_TIME, MetricEnum.START_TIME,
          MetricEnum.FINISH_TIME, MetricEnum.ACTIVITY_TYPE, MetricEnum.PARENT_ID,
          MetricEnum.DURATION);

  /**
   * Used for single lookups by name; the list, heat-map and usage queries instead go straight to
   * em with hand-built SQL.
   */
  private final TreeEntityManager tem;
  private final EntityManager em;
  /**
   * Maps an entity class and an instant to partition table names; every attempt query picks its
   * partitions from the owning job's begin time.
   */
  private final PartitionDesignator partitionDesignator;
  /**
   * Chooses the paging syntax in adjustQueryForLimit; getMRUsageSummary works out its own database
   * type from the EntityManagerFactory instead.
   */
  private final DbType dbType;

  public TreeNozzleDao(TreeEntityManager treeEntityManager, EntityManager em,
          PartitionDesignator partitionDesignator, DbType dbType) {
    Preconditions.checkNotNull(treeEntityManager);
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(partitionDesignator);

    this.tem = treeEntityManager;
    this.em = em;
    this.partitionDesignator = partitionDesignator;
    this.dbType = dbType;
  }

  /**
   * Gets a context summarization for a single MR Activity/job
   *
   * @param activityName Name of the Activity to return
   * @return An AvroContextSummarization containing one AvroContextReport for the given
   * activity, or no reports if the activity is not found
   */
  public AvroContextSummarization querySingleActivity(String activityName) {
    // Looked up with the flag set to true, unlike the attempt, heat-map and task-tracker paths,
    // which pass false; toAvro below reads the activity's last metric values and attributes.
    DbActivity activity = tem.findActivityByName(activityName, true);

    // A new summary with mutable, empty lists, so a missing activity gives zero reports rather
    // than the shared empty instance.
    AvroContextSummarization ret = new AvroContextSummarization();
    ret.setQueryTraceInfo(Lists.<String>newArrayList());
    ret.setContextReports(Lists.<AvroContextReport>newArrayList());

    if (activity == null) {
      return ret;
    }

    // If converting the activity throws, the failure is logged and the report left out, so the
    // caller gets a summary with no reports.
    try {
      ret.getContextReports().add(toAvro(activity));
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Could not serialize activity " + activity.getId() + " ("
              + activity.getName() + ")", ex);
    }

    return ret;
  }

  /**
   * Gets a context summarization for a single MR Attempt
   *
   * @param attemptId The name of the attempt to return
   * @param jobId The name of the job that contains the attempt
   * @return An AvroContextSummarization containing one AvroContextReport for the given
   * attempt, or no reports if the attempt is not found
   */
  public AvroContextSummarization querySingleAttempt(String attemptId,
          String jobId) {
    // An empty job or attempt id returns the shared empty summary without touching the database.
    if (StringUtils.isEmpty(jobId) || StringUtils.isEmpty(attemptId)) {
      return EMPTY_CONTEXT_SUMMARIZATION;
    }

    // The job must be loaded first because the attempt tables are partitioned by the job's begin
    // time, not by the attempt's own time.
    DbActivity activity = tem.findActivityByName(jobId, false);
    if (null == activity) {
      THROTTLED_LOG.warn("Could not find activity " + jobId);
      return EMPTY_CONTEXT_SUMMARIZATION;
    }

    // Without a begin time no partition can be chosen, so the request ends here.
    if (null == activity.getBegin()) {
      THROTTLED_LOG.warn("Activity " + jobId + " has no start time.");
      return EMPTY_CONTEXT_SUMMARIZATION;
    }

    // Both names come from the same job begin instant, so the attempt row and its last metric
    // values are read from partitions for the same time slot.
    String attemptPartition = partitionDesignator.getPartition(DbAttempt.class,
    activity.getBegin());

    String attemptLmvPartition = partitionDesignator.getPartition(DbAttemptLastMetricValue.class,
    activity.getBegin());

    DbAttempt attempt = tem.findAttemptByName(attemptId, attemptPartition, true, attemptLmvPartition);
    if (attempt == null) {
      return EMPTY_CONTEXT_SUMMARIZATION;
    }

    AvroContextSummarization ret = new AvroContextSummarization();
    ret.setQueryTraceInfo(Lists.<String>newArrayList());
    ret.setContextReports(Lists.<AvroContextReport>newArrayList());

    // The job is attached so that toAvroMetrics can add the ACTIVITY_NAME metric to the attempt's
    // report.
    attempt.setActivity(activity);
    try {
      ret.getContextReports().add(toAvro(attempt));
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Could not serialize attempt " + attempt.getId() + " ("
              + attempt.getName() + ")", ex);
    }

    return ret;
  }

  /**
   * Constructs a reference to a metric inside a hql query. Handles the special considerations for
   * metrics stored on the DbActivity instance itself
   *
   * @param metric Metric to generate a reference to
   * @param base Base entity alias
   * @return If the given metric is stored on DbActivity, returns an hql fragment that references
   * it. Otherwise returns null.
   */
  private String hqlActivityMetricRef(MetricEnum metric, String base) {
    // Fetched up front but read only by the STRING fallback at the end of the chain.
    MetricInfo.MetricType type = MetricSchema.getCurrentSchema().getMetricInfo(metric).
            getType();

    // Returns HQL property paths on the entity, not column names; each ends in a space so the
    // caller can append an operator. With base "a", DURATION yields "COALESCE(a.end, :currentTime)
    // - a.begin ", so running activities are measured up to the bound current time.
    if (START_TIME_METRICS.contains(metric)) {
      return base + ".begin ";
    } else if (metric == MetricEnum.PARENT_ID) {
      return base + ".parent.name ";
    } else if (metric == MetricEnum.DURATION) {
      return "COALESCE(" + base + ".end, :" + CURRENT_TIME_ARG + ") - " + base + ".begin ";
    } else if (metric == MetricEnum.FINISH_TIME) {
      return base + ".end ";
    } else if (metric == MetricEnum.ID) {
      return base + ".name ";
    } else if(metric == MetricEnum.ACTIVITY_TYPE) {
      return base + ".activityType ";
    } else if (type == MetricInfo.MetricType.STRING) {
      return String.format("%s.activityAttributes[%d].stringAttribute ",
              base, metric.getUniqueMetricId());
    } else {
      // Null tells getMinMaxStartTimeForActivitiesSatisfying that the metric has no entity
      // property, and that filter is then skipped.
      return null;
    }
  }

  /**
   * Generates SQL fragments that add filtering on activity metrics;
   * filters on metrics stored directly on DbActivity, on metrics stored in the
   * activity attribute table or on metrics stored in the lmv partition.
   *
   * @return the join fragments and the where fragments to add to the query
   */
  private ActivityMetricSqlFragments getSqlActivityMetricSqlFragments(
          List<Filter> filters,
          String base,
          String lmvPartitionName,
          ArgumentCollector argCollector,
          Instant now) {

    Preconditions.checkNotNull(filters);
    Preconditions.checkNotNull(base);

    ActivityMetricSqlFragments ret = new ActivityMetricSqlFragments();

    // Counts from 1, so filters get the aliases f1, f2, …; each joined filter has its own alias,
    // letting several filters join the same table.
    int filterIndex = 0;
    for (Filter f: filters) {
      ++filterIndex;

      String alias = "f" + Integer.toString(filterIndex);

      // The filter names its metric by numeric id; the schema turns it back into the enum that the
      // branches below test.
      MetricEnum metric = MetricSchema.getCurrentSchema().getMetricInfo(f.getAttribute()).
              getMetricEnum();
      MetricInfo.MetricType type = MetricSchema.getCurrentSchema().getMetricInfo(metric).
              getType();
      String compareType = compareType(f.getCompareType());
      // The value is converted before any branch; a null (such as a STATE value missing from the
      // schema's choices) drops the filter entirely, the special cases below included.
      Object dbValue = sqlArgValue(metric, f.getValue());

      String join = "";
      StringBuilder where = new StringBuilder();

      String metricRef = "";

      if (dbValue == null) {
        LOG.warn("Skipping filter: {}", f);
        continue;
      }

      // Uses the fixed alias "a" rather than base; the only caller,
      // generateGetActivitiesIdForPartition, passes "a" as base.
      if(metric == MetricEnum.PARENT_ID && "".equals(f.getValue())) {
        // top level activities do not have a parent,
        // so an empty value selects the top level activities
        ret.whereFragments.add(" AND a.parent_id is null ");
        continue;
      } else if(metric  == MetricEnum.FINISH_TIME) {
        String filterArg = argCollector.getAndAddArgument(
            new Instant(Long.parseLong(f.getValue())).getMillis());
        metricRef = base  + ".end_ts ";
        if(f.getCompareType() == CompareType.GT || f.getCompareType() == CompareType.GTE) {
          // Activities without an end_ts are still running, so they also
          // satisfy a lower bound on the finish time.
          where.append(" AND (").append(metricRef).append(compareType).append(filterArg);
          where.append(" OR ").append(metricRef).append(" is null)\n");
        } else {
          where.append(" AND ").append(metricRef).append(compareType).append(filterArg);
        }

        ret.whereFragments.add(where.toString());
        // No join is added for finish time, so joinFragments and whereFragments can differ in
        // length; callers join each list on its own, so that is allowed.
        continue;
      } else if (metric == MetricEnum.PARENT_ID) {
        // filter on the name of the parent activity
        metricRef = alias + ".name";
        // For the second filter and base "a" this yields "INNER JOIN <activity table> f2 ON f2.id
        // = a.parent_id", and the comparison then runs against the parent's name; activities
        // without a parent drop out.
        join = String.format(
                "INNER JOIN %s %s ON %s.id = %s.parent_id ",
                DatabaseManager.classToTable(DbActivity.class), alias, alias, base);
      } else if (START_TIME_METRICS.contains(metric)) {
        metricRef = base + ".begin_ts";
      } else if (metric == MetricEnum.DURATION) {
        // The current time is bound before the filter value, so for a first filter of DURATION GT
        // 60000 the text is "COALESCE(a.end_ts, :arg0) - a.begin_ts >:arg1" with arg0 the query's
        // "now" and arg1 equal to 60000.
        String filterArg = argCollector.getAndAddArgument(now.getMillis());
        metricRef = "COALESCE(" + base + ".end_ts, " + filterArg + ") - " + base + ".begin_ts ";

      } else if (metric == MetricEnum.MOD_TIME) {
        metricRef = base + ".mod_time";
      } else if (metric == MetricEnum.ID) {
        metricRef = base + ".name ";
      } else if(metric == MetricEnum.ACTIVITY_TYPE) {
        metricRef = base + ".activity_type ";
      } else if (type == MetricInfo.MetricType.STRING) {
        // An inner join to the attribute table, so activities without this attribute are excluded
        // rather than compared against null.
        metricRef = alias + ".string_attr";
        join = getSqlMetricJoin(base, DatabaseManager.classToTable(DbActivityAttribute.class),
                alias, metric, getJoinColumnName(true));
      } else {
        // Null when queryActivitiesWithPartitions found no LMV metric in the filters or sort; for
        // any metric that reaches this branch (not a STRING and not in EMBEDDED_ACTIVITY_METRICS)
        // isQueryUsingLmvs returns true, so a partition is passed.
        Preconditions.checkNotNull(lmvPartitionName);

        metricRef = alias + ".value";
        join = getSqlMetricJoin(base, lmvPartitionName, alias, metric, getJoinColumnName(true));
      }

      // Common ending for the branches that did not continue: bind the converted value and emit "
      // AND <ref><operator><placeholder> ", storing the join (possibly empty) beside it.
      String filterArg = argCollector.getAndAddArgument(dbValue);
      where.append(" AND ").append(metricRef).append(compareType).append(filterArg).append(" ");

      ret.whereFragments.add(where.toString());
      ret.joinFragments.add(join);
    }

    return ret;
  }

  private String getSqlMetricJoin(String base, String tableName, String alias, MetricEnum metric,
          String joinColumnName) {
    Preconditions.checkNotNull(base);
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(alias);
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(joinColumnName);

    // The metric id is written into the text, not bound. For base "a", alias "f3" and activity_id
    // this gives "INNER JOIN T f3 ON f3.activity_id = a.id AND f3.metric_id = <id>", which keeps
    // only rows that have that metric.
    return String.format(
            "INNER JOIN %s %s ON %s.%s = %s.id AND %s.metric_id = %d",
            tableName,
            alias,
            alias,
            joinColumnName,
            base,
            alias,
            metric.getUniqueMetricId());
  }

  /**
   * Builds the join and the select column used to sort by the given metric.
   *
   * @param metric Metric being used to sort
   * @param base Base entity alias
   * @param lastMetricValuePartitionName Partition name
   * @param isActivity Whether to base the ordering off the Activity table (if false, then the
   *                   Attempt table is used instead)
   * @return the join fragment and the select column fragment, in that order
   */
  private String[] sqlSortRef(MetricEnum metric, String base, String lastMetricValuePartitionName,
          ArgumentCollector argCollector, Instant now, boolean isActivity) {
    // Sort joins are LEFT OUTER with the fixed alias sort_tbl, so rows lacking the sort metric
    // stay in the result with a null sort value, and a query can carry only one sort join.
    String join = "";
    String selectColFragment = "";

    MetricInfo.MetricType type = MetricSchema.getCurrentSchema().getMetricInfo(metric).
            getType();

    if (START_TIME_METRICS.contains(metric)) {
      selectColFragment = base + ".begin_ts ";
    } else if(metric == MetricEnum.FINISH_TIME) {
      selectColFragment = base + ".end_ts ";
    } else if(metric == MetricEnum.ID) {
      selectColFragment = base + ".name ";
    } else if(metric == MetricEnum.ACTIVITY_TYPE) {
      // ACTIVITY_TYPE sorting is allowed only for activities and TASK_TYPE only for attempts; the
      // other case throws IllegalArgumentException.
      Preconditions.checkArgument(isActivity);
      selectColFragment = base + ".activity_type ";
    } else if(metric == MetricEnum.TASK_TYPE) {
      Preconditions.checkArgument(!isActivity);
      selectColFragment = base + ".attempt_type ";
    } else if (metric == MetricEnum.HOST && !isActivity) {
      selectColFragment = base + ".host";
    } else if (metric == MetricEnum.DURATION) {
      // As in the filter builder, "now" is bound so that unfinished rows sort by their elapsed
      // time so far.
      String currentTimeArg = argCollector.getAndAddArgument(now.getMillis());
      selectColFragment = "COALESCE(" + base + ".end_ts, " + currentTimeArg + ") - " + base + ".begin_ts";
    } else if (type == MetricInfo.MetricType.STRING) {
      // The attribute table is keyed by activity_id only, so sorting attempts by a STRING metric
      // throws IllegalStateException.
      Preconditions.checkState(isActivity);
      join = String.format("LEFT OUTER JOIN %s sort_tbl ON sort_tbl.activity_id" +
      " = %s.id AND sort_tbl.metric_id = %d",
              DatabaseManager.classToTable(DbActivityAttribute.class),
              base,
              metric.getUniqueMetricId());
      selectColFragment = "sort_tbl.string_attr";
    } else {
      String joinCol = getJoinColumnName(isActivity);

      join = String.format("LEFT OUTER JOIN %s sort_tbl ON sort_tbl.%s = %s" +
      ".id AND sort_tbl.metric_id = %d",
              lastMetricValuePartitionName,
              joinCol,
              base,
              metric.getUniqueMetricId());
      selectColFragment = "sort_tbl.value";
    }

    // Every result gets the same alias, so FINISH_TIME on "a" returns {"", "a.end_ts  as
    // sortVal"}, and the callers' ORDER BY sortVal does not depend on the metric.
    selectColFragment = selectColFragment + " as " + SORT_VALUE_COLUMN_NAME;

    return new String[] {join, selectColFragment};
  }

  private String getJoinColumnName(boolean isActivity) {
    // Foreign-key column that links LMV and attribute rows to their owner: activity rows when
    // true, attempt rows when false.
    return isActivity ? "activity_id" : "attempt_id";
  }

  /**
   * Translates the given Filter value into its object form for Hql query
   * @return the value for this filter as an object and suitable for use in a query
   */
  private Object hqlArgValue(MetricEnum metric, String value) {
    // The HQL twin of sqlArgValue: timestamps and durations come back as Instant objects to match
    // the entity properties, while sqlArgValue returns raw longs for native SQL.
    MetricInfo.MetricType type =
            MetricSchema.getCurrentSchema().getMetricInfo(metric).getType();

    if( metric == MetricEnum.DURATION) {
      // A duration may arrive as a decimal string; the cast truncates it, so "1500.9" becomes an
      // Instant of 1500 ms.
      return new Instant((long) Double.valueOf(value).doubleValue());
    }

    if (type == MetricInfo.MetricType.TIMESTAMP) {
      return new Instant(Long.parseLong(value));
    } else if (type == MetricInfo.MetricType.STRING) {
      return value;
    } else if( type == MetricInfo.MetricType.STATE) {
      // A STATE value is stored as its position in the schema's choice list; with choices [p, q,
      // r], a value of "q" gives index 1.
      List<String> choices = MetricSchema.getCurrentSchema().
              getMetricInfo(metric.getUniqueMetricId()).getChoices();
      int stateIndex = choices.indexOf(value);
      if(stateIndex < 0) {
        LOG.warn("Failed to find value for enum lookup: {} {}", metric, value);
        return null;
      }
      // Activity and task types live in integer columns, so they are returned as Integer; other
      // states sit in the numeric LMV value column and become Double (1.0 for the example).
      if(metric == MetricEnum.ACTIVITY_TYPE || metric == MetricEnum.TASK_TYPE) {
        return stateIndex;
      } else {
        return (double)stateIndex;
      }
    } else {
      // Every remaining type is parsed as a double; a non-numeric string throws
      // NumberFormatException to the caller.
      return Double.parseDouble(value);
    }
  }

  /**
   * Translates the given Filter value into its object form
   * @return the value for this filter as an object and suitable for use in an
   * standard, untyped Sql query.
   */
  private Object sqlArgValue(MetricEnum metric, String value) {
    MetricInfo.MetricType type =
            MetricSchema.getCurrentSchema().getMetricInfo(metric).getType();

    if( metric == MetricEnum.DURATION) {
      // Truncates a decimal duration to whole milliseconds, so "60000.7" binds as 60000.
      return (long) Double.valueOf(value).doubleValue();
    }

    if (type == MetricInfo.MetricType.TIMESTAMP) {
      // Timestamps are epoch milliseconds compared against *_ts columns, so the string must parse
      // as a long.
      return Long.parseLong(value);
    } else if (type == MetricInfo.MetricType.STRING) {
      return value;
    } else if( type == MetricInfo.MetricType.STATE) {
      List<String> choices = MetricSchema.getCurrentSchema().
              getMetricInfo(metric.getUniqueMetricId()).getChoices();
      // Same choice-index rule as hqlArgValue; an unknown choice returns null and the filter
      // builders skip that filter.
      int stateIndex = choices.indexOf(value);
      if(stateIndex < 0) {
        LOG.warn("Failed to find value for enum lookup: {} {}", metric, value);
        return null;
      }
      if(metric == MetricEnum.ACTIVITY_TYPE || metric == MetricEnum.TASK_TYPE) {
        return stateIndex;
      } else {
        return (double)stateIndex;
      }
    } else {
      return Double.parseDouble(value);
    }
  }

  private AvroContextReport toAvro(DbActivity act) {
    AvroContextReport r = new AvroContextReport();
    // Activities are keyed in the report by their name, the same value later emitted as
    // ACTIVITY_NAME and ID.
    r.setContext(ContextType.ACTIVITY);
    r.setContextKey(act.getName());
    r.setMetrics(toAvroMetrics(act));

    return r;
  }

  private AvroContextReport toAvro(DbAttempt act) {
    AvroContextReport r = new AvroContextReport();
    // Attempt reports use the ATTEMPT context and the attempt name as key; the job, if attached,
    // contributes ACTIVITY_NAME.
    r.setContext(ContextType.ATTEMPT);
    r.setContextKey(act.getName());
    r.setMetrics(toAvroMetrics(act));
    return r;
  }

  private List<AvroMetric> toAvroMetrics(DbAttempt attempt) {
    List<AvroMetric> ret = Lists.newArrayList();

    // Stored last metric values come first, then the fixed fields; the name must be non-null or
    // stringMetricValue throws and the caller drops the report.
    addAvroLastMetricValues(attempt, ret);

    if(attempt.getActivity() != null) {
      ret.add(stringMetricValue(MetricEnum.ACTIVITY_NAME, attempt.getActivity().getName()));
    }

    ret.add(stringMetricValue(MetricEnum.ID, attempt.getName()));

    Instant begin = null;
    Instant end = null;

    // An attempt's begin is reported as START_TIME, while an activity's begin becomes SUBMIT_TIME.
    if(attempt.getBegin() != null) {
      begin = attempt.getBegin();
      ret.add(dateMetricValue(MetricEnum.START_TIME, begin));
    }

    if(attempt.getEnd() != null) {
      end = attempt.getEnd();
      ret.add(dateMetricValue(MetricEnum.FINISH_TIME, end));
    }

    if(attempt.getHost() != null) {
      ret.add(stringMetricValue(MetricEnum.HOST, attempt.getHost()));
    }

    // The attempt type index is sent as its decimal string, not as a choice name.
    ret.add(stringMetricValue(MetricEnum.TASK_TYPE, Integer.toString(attempt.getAttemptType())));

    computeDuration(begin, end, ret);

    return ret;
  }

  /**
   * Adds a DURATION metric only when a begin exists. With begin 1000 and end 4000 it emits value
   * "3000" and timestamp 4000; with no end the current instant stands in for both end and
   * timestamp, so running entities show elapsed time so far.
   */
  void computeDuration(Instant begin, Instant end, List<AvroMetric> ret) {
    AvroMetric duration;
    if(begin != null) {
      duration = new AvroMetric();
      duration.setKey(MetricEnum.DURATION.getUniqueMetricId());
      if(end == null) {
        end = new Instant();
      }
      duration.setValue(Long.toString(new Duration(begin, end).getMillis()));
      duration.setTimestampMs(end.getMillis());
      ret.add(duration);
    }
  }

  private List<AvroMetric> toAvroMetrics(DbActivity act) {
    List<AvroMetric> ret = Lists.newArrayList();

    // Last metric values and attributes come first, then fields read from the activity row, so the
    // output order is: stored metrics, attributes, name, times, duration, mod time, type, id,
    // parent.
    addAvroLastMetricValues(act, ret);
    addAvroAttributes(act, ret);

    ret.add(stringMetricValue(MetricEnum.ACTIVITY_NAME, act.getName()));

    Instant begin = null;
    Instant end = null;

    if(act.getBegin() != null) {
      begin = act.getBegin();
      // The activity's single begin instant is reported as SUBMIT_TIME; START_TIME is not emitted
      // for activities.
      ret.add(dateMetricValue(MetricEnum.SUBMIT_TIME, begin));
    }

    if(act.getEnd() != null) {
      end = act.getEnd();
      ret.add(dateMetricValue(MetricEnum.FINISH_TIME, end));
    }

    computeDuration(begin, end, ret);

    Instant modTime = act.getModTime();
    if (modTime != null) {
      ret.add(dateMetricValue(MetricEnum.MOD_TIME, modTime));
    }

    // The activity type index is sent as its decimal string.
    ret.add(stringMetricValue(MetricEnum.ACTIVITY_TYPE,Integer.toString(act.getActivityType())));

    ret.add(stringMetricValue(MetricEnum.ID, act.getName()));

    // Only the parent's name is needed; populateActivitiesData builds parents holding just an id
    // and a name.
    if(act.getParent() != null) {
      ret.add(stringMetricValue(MetricEnum.PARENT_ID, act.getParent().getName()));
    }

    return ret;
  }

  private void addAvroAttributes(DbActivity act, List<AvroMetric> ret) {
    // Each stored attribute becomes a string metric; a null attribute string makes
    // stringMetricValue throw, and the caller's catch drops the whole report.
    for(AbstractDbAttribute attr: act.getActivityAttributes().values()) {
      ret.add(stringMetricValue(attr.getMetric(), attr.getStringAttribute()));
    }
  }

  /**
   * Converts each stored double by the metric's schema type. BOOLEAN, STATE, LONG and TIMESTAMP
   * are cast to long, which truncates toward zero (3.9 becomes "3"); DOUBLE keeps Double.toString
   * form; GAUGE and COUNTER become an archive record. Any other type throws IllegalStateException,
   * which the toAvro callers catch, so the whole report is dropped.
   */
  private void addAvroLastMetricValues(AbstractDbTreeEntity<? extends AbstractDbLastMetricValue> act,
    List<AvroMetric> ret) {
    for(AbstractDbLastMetricValue lmv: act.getLastMetricValues().values()) {
      AvroMetric m = new AvroMetric();
      m.setKey(lmv.getMetric().getUniqueMetricId());
      // The stored timestamp must be present; a null here throws inside the report build.
      m.setTimestampMs(lmv.getTimestamp().getMillis());

      switch(MetricSchema.getCurrentSchema()
        .getMetricInfo(lmv.getMetric().getUniqueMetricId()).getType()) {
        case BOOLEAN:
        case STATE:
        case LONG:
        case TIMESTAMP:
          m.setValue(Long.toString((long)lmv.getValue()));
          break;
        case DOUBLE:
          m.setValue(Double.toString(lmv.getValue()));
          break;
        case GAUGE:
        case COUNTER: {
          AvroArchiveRecord ar = new AvroArchiveRecord();
          // The single stored value fills both average and last value of the record.
          float v = (float)lmv.getValue();
          ar.setAverage(v);
          ar.setLastValue(v);

          // Start and end times and the minimum and maximum are set to fixed constants, not
          // derived from the stored value.
          ar.setEndTime(0L);
          ar.setStartTime(0L);
          ar.setMaximum(-42.f);
          ar.setMinimum(-42.f);

          m.setValue(ar);
          break;
        }
        default:
          throw new IllegalStateException();
      }

      ret.add(m);
    }
  }

  AvroMetric stringMetricValue(MetricEnum me, String s) {
    // A null string throws NullPointerException here, which the toAvro callers catch and log.
    Preconditions.checkNotNull(s);
    AvroMetric ret = new AvroMetric();
    // No timestamp is set on plain string metrics, unlike last metric values and duration.
    ret.setKey(me.getUniqueMetricId());
    ret.setValue(s);
    return ret;
  }

  AvroMetric dateMetricValue(MetricEnum me, Instant i) {
    AvroMetric ret = new AvroMetric();
    ret.setKey(me.getUniqueMetricId());
    // Dates go out as epoch milliseconds in decimal string form, with no timestamp field set.
    ret.setValue(Long.toString(i.getMillis()));
    return ret;
  }

  /**
   * Translates the given avro CompareType to its SQL operator
   */
  private String compareType(CompareType compareType) {
    // Symbol operators are returned bare and glue to the reference and placeholder around them;
    // LIKE is a word, so it is padded with spaces. A null CompareType throws NullPointerException
    // from the switch.
    switch(compareType) {
      case EQ:    return "=";
      case GT:    return ">";
      case GTE:   return ">=";
      case LT:    return "<";
      case LTE:   return "<=";
      case LIKE:  return " LIKE ";
      case NE:    return "!=";
    }

    // Reached only by an enum constant the switch does not list.
    throw new IllegalArgumentException();
  }

  /**
   * Returns the attempts of the MR job named by the PARENT_ID filter, filtered by the
   * remaining filters, sorted and limited.
   *
   * @param filters filters on the attempts; must contain the PARENT_ID filter
   * @param sortBy sort order, may be null
   * @return the matching attempts, or an empty summarization if the job cannot be found
   */
  public AvroContextSummarization queryAttempts(List<Filter> filters,
          Sort sortBy, List<Integer> metricFilter, int startEntry, int limit) {
    // we need the job id from the filter to filter attempts by job
    String jobId = findJobIdFromFilters(filters);
    // Attempt queries need a job: the first PARENT_ID filter's value names it, and without one the
    // shared empty summary is returned.
    if (null == jobId) {
      THROTTLED_LOG.info("Could not determine job id from filters");
      return EMPTY_CONTEXT_SUMMARIZATION;
    }

  // The job is loaded to get its database id and begin time, which pick the attempt partitions and
  // the activity_id condition.
  DbActivity activity = tem.findActivityByName(jobId, false);
    if (null == activity) {
      THROTTLED_LOG.info("Could not find job " + jobId);
      return EMPTY_CONTEXT_SUMMARIZATION;
    }

    if (null == activity.getBegin()) {
      THROTTLED_LOG.warn("Job " + jobId + " does not have a start time");
      return EMPTY_CONTEXT_SUMMARIZATION;
    }

    // The metricFilter argument is not passed on; the private overload returns every metric it
    // loads.
    return queryAttempts(filters, sortBy, startEntry, limit, activity);
  }

  private AvroContextSummarization queryAttempts(List<Filter> filters,
          Sort sortBy, int startEntry, int limit, DbActivity activity) {

    Preconditions.checkNotNull(filters);
    Preconditions.checkNotNull(activity);
    // no start time, no attempts
    Preconditions.checkArgument(null != activity.getBegin());

    // we pull data from attempt database - all those attempts that satisfy
    // the filter
    // we do it in two queries:
    // 1. get attempt ids
    // 2. get everything we need for these attempts

    Preconditions.checkArgument(activity.getId() > 0);
    String attemptPartition = partitionDesignator.getPartition(DbAttempt.class,
    activity.getBegin());

    String attemptLmvPartition = partitionDesignator.getPartition(DbAttemptLastMetricValue.class,
    activity.getBegin());

    ArgumentCollector argCollector = new ArgumentCollector();

    // One "now" is shared by the sort and filter builders, so DURATION sorting and filtering see
    // the same reference time.
    Instant now = new Instant();
    StringBuilder queryString = new StringBuilder();
    String sortJoin = "";
    String sortSelectFragment = "";

    // Phase one selects only ids, plus the sort value when sorting, so paging applies before the
    // full attempt rows are loaded.
    queryString.append("SELECT a.id ");
    if (sortBy != null) {
      MetricEnum metric = MetricSchema.getCurrentSchema().getMetricInfo(
              sortBy.getAttribute()).getMetricEnum();
      String[] sortRef = sqlSortRef(metric, "a", attemptLmvPartition,
              argCollector, now, false);
      sortJoin = sortRef[0];
      sortSelectFragment = sortRef[1];
      queryString.append(", ").append(sortSelectFragment);
    }
    queryString.append(" FROM ").append(attemptPartition).append(" a ");
    queryString.append(sortJoin).append("\n");

    ActivityMetricSqlFragments fragments = getSqlAttemptMetricSqlFragments(
    filters, "a", attemptLmvPartition, argCollector, now,
    activity.getId());

    queryString.append(StringUtils.join(fragments.joinFragments, "\n"));
    // "1=1" lets every where fragment start with " AND " whether or not filters exist.
    queryString.append(" WHERE 1=1 ");
    queryString.append(StringUtils.join(fragments.whereFragments, "\n"));

    if (sortBy != null) {
      // The id tie-break makes the order total, so paging with startEntry gives stable,
      // non-overlapping pages.
      queryString.append(" ORDER BY ").append(SORT_VALUE_COLUMN_NAME).append(
      sortBy.getSortDirection() == SortDirection.ASC ? " ASC" : " DESC");
      queryString.append(", id ASC");
    } else {
      queryString.append(" ORDER BY id ASC");
    }

    String queryLimited = adjustQueryForLimit(queryString.toString(), limit, startEntry);
    Query query = em.createNativeQuery(queryLimited);

    // Every placeholder collected while building the text, from sort and filters alike, is bound
    // here.
    for (Map.Entry<String, Object> entry : argCollector.getArguments().entrySet()) {
      query.setParameter(entry.getKey(), entry.getValue());
    }

    List queryResults = query.getResultList();

    Map<Long, DbAttempt> attempts = Maps.newHashMap();
    List<DbAttempt> sortedAttempts = Lists.newArrayList();

    for (Object r : queryResults) {
      long attemptId;
      // Rows are arrays when a sort column is selected or when the Oracle wrapper adds its rnum
      // column; otherwise each row is a single number.
      if (r instanceof Object[]) {
        attemptId = ((Number) ((Object[]) r)[0]).longValue();
      } else {
        attemptId = ((Number) r).longValue();
      }

      // Placeholder attempts hold only an id and the job; the map lets populateAttemptsData fill
      // them by id, while the list keeps the phase-one order.
      DbAttempt attempt = new DbAttempt();
      attempt.setId(attemptId);
      attempt.setActivity(activity);
      attempts.put(attemptId, attempt);
      sortedAttempts.add(attempt);
    }

    // Loads names, times, host, type and last metric values into the placeholders in one IN query.
    populateAttemptsData(attempts, attemptPartition, attemptLmvPartition);

    AvroContextSummarization ret = new AvroContextSummarization();
    ret.setQueryTraceInfo(Lists.<String>newArrayList());
    ret.setContextReports(Lists.<AvroContextReport>newArrayListWithExpectedSize(
            queryResults.size()));

    for (DbAttempt attempt: sortedAttempts) {
      try {
        // A failed conversion drops only that attempt's report; the rest keep their order.
        ret.getContextReports().add(toAvro(attempt));
      } catch(Exception ex) {
        THROTTLED_LOG.warn("Could not serialize attempt " + attempt.getId() + " ("
            + attempt.getName() + ")", ex);
      }
    }

    return ret;
  }

  private void populateAttemptsData(Map<Long, DbAttempt> attempts, String attemptPartition,
      String attemptLmvPartition) {
    Preconditions.checkNotNull(attempts);
    Preconditions.checkNotNull(attemptPartition);
    Preconditions.checkNotNull(attemptLmvPartition);

    // No ids means no second query.
    if (attempts.isEmpty()) {
      return;
    }

    // More than 1000 ids throws, which bounds the size of the IN list; the phase-one limit decides
    // how many ids arrive.
    if (attempts.keySet().size() > 1000) {
      throw new UnsupportedOperationException("Cannot query from more than a 1000 attempts");
    }

    StringBuilder queryString = new StringBuilder();

    queryString.append("SELECT ");
    queryString.append("att.id, att.name, att.begin_ts, att.end_ts, att.host, att.attempt_type, ");
    queryString.append("lmv.id as lmvId, lmv.metric_id, lmv.ts, lmv.value ");
    queryString.append(" FROM ").append(attemptPartition).append(" att ");
    // A LEFT OUTER JOIN yields one row per attempt and LMV pair, and one row with null LMV columns
    // for an attempt that has none.
    queryString.append(" LEFT OUTER JOIN ").append(attemptLmvPartition);
    queryString.append(" lmv ON att.id = lmv.attempt_id");
    queryString
            .append(" WHERE att.id IN (:attempts").
            append(")");

    Query query = em.createNativeQuery(queryString.toString());
    // The id set is bound as a collection to the single :attempts placeholder.
    query.setParameter("attempts", attempts.keySet());

    List<Object[]> results = query.getResultList();

    for (Object[] result : results) {
      // Column order: 0 id, 1 name, 2 begin_ts, 3 end_ts, 4 host, 5 attempt_type, 6 lmvId, 7
      // metric_id, 8 ts, 9 value.
      long attemptId = ((Number) result[0]).longValue();
      DbAttempt attempt = attempts.get(attemptId);

      // A row for an id that was not requested is logged and ignored.
      if (null == attempt) {
        THROTTLED_LOG.error("Attempt " + attemptId + " was not found in requested attempts");
        continue;
      }

      // The attempt fields are written again for each of its rows; all of that attempt's rows
      // carry the same values.
      attempt.setName((String) result[1]);

      if (null != result[2]) {
        attempt.setBegin(new Instant(((Number) result[2]).longValue()));
      }

      if (null != result[3]) {
        attempt.setEnd(new Instant(((Number) result[3]).longValue()));
      }

      if (null != result[4]) {
        attempt.setHost((String) result[4]);
      }

      attempt.setAttemptType(((Number) result[5]).intValue());

      Map<Integer, DbAttemptLastMetricValue> lmvs = attempt.getLastMetricValues();
      // Placeholder attempts may start with no map; one is created on first use.
      if (null == lmvs) {
        lmvs = Maps.newHashMap();
        attempt.setLastMetricValues(lmvs);
      }

      if (null != result[6]) {
        long lmvId = ((Number) result[6]).longValue();
        int metricId = ((Number) result[7]).intValue();

        // Only the first row for each metric id is kept, so a repeated metric id does not replace
        // an earlier value.
        if (!lmvs.containsKey(metricId)) {
          DbAttemptLastMetricValue lmv = new DbAttemptLastMetricValue();
          lmv.setAttempt(attempt);
          lmv.setId(lmvId);

          MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfo(metricId);
          // Metric ids that the current schema does not know are logged and skipped rather than
          // stored with a null metric.
          if (null != mInfo) {
            lmv.setMetric(mInfo.getMetricEnum());
            lmv.setMetricIdForDb(metricId);
            lmv.setTimestamp(new Instant(((Number) result[8]).longValue()));
            lmv.setValue(((Number) result[9]).doubleValue());
            lmvs.put(metricId, lmv);
          } else {
            THROTTLED_LOG.warn("Unknown lmv metric id: " + metricId + " found in db for attempt "
                    + attemptId);
          }
        }
      }
    }
  }

  /**
   * This method is a slightly modified version of getSqlActivityMetricSqlFragments for attempts.
   * A PARENT_ID filter is converted to a sql where clause on the attempt's ACTIVITY_ID.
   *
   * @param filters  List of filters to be applied on attempts metric.
   * @param base base name on which all lmv,attr metrics should be applied.
   */
  private ActivityMetricSqlFragments getSqlAttemptMetricSqlFragments(
            List<Filter> filters, String base, String lmvPartitionName,
            ArgumentCollector argCollector, Instant now, long activityId) {

    // Unlike the activity builder, the LMV partition is always required, because every metric not
    // handled by a column branch goes to the attempt LMV table.
    Preconditions.checkNotNull(filters);
    Preconditions.checkNotNull(base);
    Preconditions.checkNotNull(lmvPartitionName);
    Preconditions.checkNotNull(argCollector);
    Preconditions.checkNotNull(now);

    ActivityMetricSqlFragments ret = new ActivityMetricSqlFragments();

    int filterIndex = 0;
    for (Filter f: filters) {
      ++filterIndex;

      String alias = "f" + Integer.toString(filterIndex);

      MetricEnum metric = MetricSchema.getCurrentSchema().getMetricInfo(f.getAttribute()).
              getMetricEnum();
      String compareType = compareType(f.getCompareType());
      Object dbValue = sqlArgValue(metric, f.getValue());
      String join = "";
      StringBuilder where = new StringBuilder();

      String metricRef = "";

      if(dbValue == null) {
        LOG.warn("Skipping filter: {}", f);
        continue;
      } else if(metric == MetricEnum.PARENT_ID) {
        // replace the filter with activity id based filter
        String actIdArg = argCollector.getAndAddArgument(activityId);
        metricRef = base + ".activity_id ";
        where.append(" AND ").append(metricRef).append(" = ").append(actIdArg);

        ret.whereFragments.add(where.toString());
        continue;
      } else if(metric == MetricEnum.FINISH_TIME) {
        // Same finish-time rule as for activities: lower bounds also match attempts still running
        // with a null end_ts.
        String filterArg = argCollector.getAndAddArgument(
            new Instant(Long.parseLong(f.getValue())).getMillis());
        metricRef = base  + ".end_ts ";
        if(f.getCompareType() == CompareType.GT || f.getCompareType() == CompareType.GTE) {
          // Attempts without an end_ts are still running, so they also
          // satisfy a lower bound on the finish time.
          where.append(" AND (").append(metricRef).append(compareType).append(filterArg);
          where.append(" OR ").append(metricRef).append(" is null) ");
        } else {
          where.append(" AND ").append(metricRef).append(compareType).append(filterArg);
        }

        ret.whereFragments.add(where.toString());
        continue;
      } else if (START_TIME_METRICS.contains(metric)) {
        metricRef = base + ".begin_ts";
      } else if (metric == MetricEnum.DURATION) {
        // The current time is bound before the filter value, so the duration of a running attempt
        // counts up to this query's "now".
        String filterArg = argCollector.getAndAddArgument(now.getMillis());
        metricRef = "COALESCE(" + base + ".end_ts, " + filterArg + ") - " + base + ".begin_ts ";
      } else if(metric == MetricEnum.ID) {
        metricRef = base + ".name ";
      } else if(metric == MetricEnum.TASK_TYPE) {
        // Task type is a column on the attempt row; its filter value was already turned into a
        // choice index by sqlArgValue.
        metricRef = base + ".attempt_type ";
      } else if (metric == MetricEnum.HOST) {
        metricRef = base + ".host ";
      } else {
        // No STRING attribute branch exists for attempts: any remaining metric is joined from the
        // attempt LMV table through attempt_id.
        metricRef = alias + ".value";
        join = getSqlMetricJoin(base, lmvPartitionName, alias, metric, getJoinColumnName(false));
      }

      String filterArg = argCollector.getAndAddArgument(dbValue);
      where.append(" AND ").append(metricRef).append(compareType).append(filterArg).append(" ");

      ret.whereFragments.add(where.toString());
      ret.joinFragments.add(join);
    }

    return ret;
  }


  /**
   * Finds the MR job which is the subject of an attempt query
   * @param filters Filters given to an attempt query
   * @return A job id if 'filters' are a properly configured attempt filters (i.e. an mr job has
   * been set as the ActivityParent filter).  Otherwise returns null, and filters should be
   * filtered out in later processing.
   */
  private String findJobIdFromFilters(List<Filter> filters) {
    Preconditions.checkNotNull(filters);

    // Returns the first PARENT_ID filter's value as is, including an empty string; null only when
    // no such filter exists.
    for(Filter filter: filters) {
      if(filter.getAttribute() == MetricEnum.PARENT_ID.getUniqueMetricId()) {
        return filter.getValue();
      }
    }

    return null;
  }

  public AvroContextSummarization queryActivities(List<Filter> filters, int startEntry,
          int limit, Sort sortBy, String serviceName) {
    // A missing service name is rejected, because every activity query is restricted to one
    // service.
    if (StringUtils.isEmpty(serviceName)) {
      throw new IllegalArgumentException("Missing service name.");
    }

    // The matching activities' begin-time range decides which LMV partitions to read; an empty
    // list means no activity matched the columns that the range query can check.
    List<String> partitions = getPartitionListForActivityQuery(filters, serviceName);

    if (partitions.isEmpty()) {
      // getSimilarActivities edits the report list it gets back, so this path builds new mutable
      // lists instead of returning EMPTY_CONTEXT_SUMMARIZATION.
      AvroContextSummarization ret = new AvroContextSummarization();
      ret.setQueryTraceInfo(Lists.<String>newArrayList());
      ret.setContextReports(Lists.<AvroContextReport>newArrayList());

      return ret;
    }

    return queryActivitiesWithPartitions(filters, startEntry, limit, sortBy, serviceName, partitions);
  }

  /**
   * True when the sort metric or any filter metric lives in the LMV tables, which decides whether
   * the id query must run once per LMV partition.
   */
  private boolean isQueryUsingLmvs(List<Filter> filters, Sort sortBy) {
    Preconditions.checkNotNull(filters);

    if(null != sortBy) {
        MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfo(sortBy.getAttribute());
        if (isActivityMetricInLmvTable(mInfo)) {
          return true;
        }
    }

    for(Filter filter: filters) {
        MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfo(filter.getAttribute());
        if (isActivityMetricInLmvTable(mInfo)) {
          return true;
        }
    }

    return false;
  }


  private boolean isActivityMetricInLmvTable(MetricInfo mInfo) {
    // Example: FINISH_TIME is in EMBEDDED_ACTIVITY_METRICS and returns false; a numeric metric
    // outside the set returns true. MOD_TIME also returns true, even though the filter builder
    // reads it from a column.
    if (!EMBEDDED_ACTIVITY_METRICS.contains(mInfo.getMetricEnum())
            && (mInfo.getType() != MetricInfo.MetricType.STRING)) {
      return true;
    }
    return false;
  }

  private AvroContextSummarization queryActivitiesWithPartitions(
          List<Filter> filters, int startEntry, int limit, Sort sortBy, String serviceName,
          List<String> partitions) {
    // we pull data from activity database - all those activities that satisfy
    // the filter
    // we do it in two queries:
    // 1. get activity ids
    // 2. get everything we need for these activities

    Preconditions.checkArgument(!StringUtils.isEmpty(serviceName));


    boolean isFirst = true;

    ArgumentCollector argCollector = new ArgumentCollector();
    Instant now = new Instant();
    StringBuilder queryBuilder = new StringBuilder();

    // Without LMV metrics a single SELECT over the activity table suffices, with a null partition
    // name; otherwise the same SELECT is repeated for each partition and joined with UNION ALL.
    boolean usingLmvs = isQueryUsingLmvs(filters, sortBy);

    if(!usingLmvs) {
      generateGetActivitiesIdForPartition(filters, sortBy, serviceName, null, argCollector, now, queryBuilder);
    } else {
      for (String lmvPartition: partitions) {
        if (!isFirst) {
          queryBuilder.append(" UNION ALL ");
        } else {
          isFirst = false;
        }

        // All branches share one ArgumentCollector, so placeholders keep counting: with one
        // DURATION filter the first branch uses arg0 (now), arg1 (value) and arg2 (service), and
        // the second uses arg3 to arg5.
        generateGetActivitiesIdForPartition(filters, sortBy, serviceName, lmvPartition, argCollector, now, queryBuilder);
      }
    }

    // The union is wrapped as s_tbl so that sorting and paging apply to the combined rows and not
    // to each branch.
    StringBuilder sortAndOrderStmt = new StringBuilder()
        .append(String.format("SELECT * FROM (%s) s_tbl ", queryBuilder.toString()));
    if (sortBy != null) {
      sortAndOrderStmt
          .append(" ORDER BY ")
          .append("s_tbl.").append(SORT_VALUE_COLUMN_NAME)
          .append(sortBy.getSortDirection() == SortDirection.ASC ? " ASC" : " DESC");
      // As for attempts, the id tie-break keeps the paged order stable between calls.
      sortAndOrderStmt.append(", s_tbl.id ASC");
    } else {
      sortAndOrderStmt.append(" ORDER BY s_tbl.id ASC");
    }
    String queryLimited = adjustQueryForLimit(sortAndOrderStmt.toString(), limit, startEntry);
    Query query = em.createNativeQuery(queryLimited);

    for (Map.Entry<String, Object> entry : argCollector.getArguments().entrySet()) {
      query.setParameter(entry.getKey(), entry.getValue());
    }

    List queryResults = query.getResultList();

    Map<Long, DbActivity> activities = Maps.newHashMap();
    List<DbActivity> sortedActivities = Lists.newArrayList();
    for (Object r : queryResults) {
      long activityId;
      if (r instanceof Object[]) {
        activityId = ((Number) ((Object[]) r)[0]).longValue();
      } else {
        activityId = ((Number) r).longValue();
      }

      // The same activity can come back from several partition branches; only its first,
      // highest-ranked row is kept, so a page can hold fewer distinct activities than the limit.
      if (null != activities.get(activityId)) {
        // already added
        continue;
      }

      DbActivity act = new DbActivity();
      act.setId(activityId);
      activities.put(activityId, act);
      sortedActivities.add(act);
    }

    // All partitions are passed, even when the id query used none, so the second phase loads last
    // metric values from every partition in range.
    populateActivitiesData(activities, partitions, serviceName);

    AvroContextSummarization ret = new AvroContextSummarization();
    ret.setQueryTraceInfo(Lists.<String>newArrayList());
    ret.setContextReports(Lists.<AvroContextReport>newArrayListWithExpectedSize(
            queryResults.size()));

    for (DbActivity act : sortedActivities) {
      try {
        ret.getContextReports().add(toAvro(act));
      } catch(Exception ex) {
        THROTTLED_LOG.warn("Could not serialize activity " + act.getId() + " ("
            + act.getName() + ")", ex);
      }
    }

    return ret;
  }

  /**
   * Appends a query of the form:
   * SELECT a.id [, sort column] FROM
   * CMON_ACTIVITY a [sort join] [filter joins]
   * WHERE a.service_name = <serviceName>
   * [AND + <First Filter>] [AND ...] + [<Last Filter>]*
   */
  private void generateGetActivitiesIdForPartition(List<Filter> filters,
      Sort sortBy, String serviceName, String lmvPartition,
      ArgumentCollector argCollector, Instant now, StringBuilder queryBuilder) {

    // lmvPartition may be null here; it is passed on unchecked to the sort and filter builders,
    // which demand it only for LMV metrics.
    Preconditions.checkNotNull(filters);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(argCollector);
    Preconditions.checkNotNull(now);
    Preconditions.checkNotNull(queryBuilder);

    String sortJoin = "";
    String sortSelectFragment = "";

    queryBuilder.append("SELECT a.id ");
    if (sortBy != null) {
      MetricEnum metric = MetricSchema.getCurrentSchema().getMetricInfo(
              sortBy.getAttribute()).getMetricEnum();
      String[] sortRef = sqlSortRef(metric, "a", lmvPartition, argCollector, now, true);
      sortJoin = sortRef[0];
      sortSelectFragment = sortRef[1];
      queryBuilder.append(", ").append(sortSelectFragment);
    }

    queryBuilder.append(" FROM ");
    queryBuilder.append(DatabaseManager.classToTable(DbActivity.class));
    queryBuilder.append(" a ");

    // The sort join precedes the filter joins, and all joins come before WHERE.
    queryBuilder.append(sortJoin).append("\n");

    ActivityMetricSqlFragments fragments = getSqlActivityMetricSqlFragments(
            filters, "a", lmvPartition, argCollector, now);
    queryBuilder.append(StringUtils.join(fragments.joinFragments, "\n"));

    // The service name is bound after all filter values, so its placeholder carries the highest
    // number in this branch.
    String serviceNameArg = argCollector.getAndAddArgument(serviceName);
    queryBuilder.append(" WHERE a.service_name=");
    queryBuilder.append(serviceNameArg);
    queryBuilder.append(" ");
    queryBuilder.append(StringUtils.join(fragments.whereFragments, "\n"));
  }

  private void populateActivitiesData(Map<Long, DbActivity> activities,
          List<String> partitions, String serviceName) {
    Preconditions.checkNotNull(activities);
    Preconditions.checkNotNull(partitions);
    Preconditions.checkNotNull(serviceName);

    if (activities.isEmpty()) {
      return;
    }

    // As with attempts, more than 1000 ids throws instead of building a larger IN list.
    if (activities.keySet().size() > 1000) {
      throw new UnsupportedOperationException("Cannot query from more than a 1000 activities");
    }

    int partitionIndex = 0;
    StringBuilder queryString = new StringBuilder();
    // One SELECT per partition joined by UNION ALL; each branch gets its own IN placeholder
    // (activities0, activities1, …) bound to the same id set.
    for (String partition : partitions) {
      if (partitionIndex > 0) {
        queryString.append(" UNION ALL ");
      }
      queryString.append("SELECT ");
      // Column order: 0 id, 1 activity_type, 2 begin_ts, 3 end_ts, 4 name, 5 parent_id, 6
      // parent_name, 7 attrId, 8 attrMetricId, 9 attrValue, 10 lmvId, 11 lmvMetricId, 12 lmvTs, 13
      // lmvValue, 14 mod_time.
      queryString.append("act.id, act.activity_type, act.begin_ts, act.end_ts, act.name,");
      queryString.append("parent.id as parent_id, parent.name as parent_name,");
      queryString.append("attr.id as attrId, attr.metric_id as attrMetricId,");
      queryString.append("attr.string_attr as attrValue,");
      queryString.append("lmv.id as lmvId, lmv.metric_id as lmvMetricId, lmv.ts as lmvTs,");
      queryString.append("lmv.value as lmvValue,");
      queryString.append("act.mod_time");
      queryString.append(" FROM ");
      queryString.append(DatabaseManager.classToTable(DbActivity.class));
      queryString.append(" act LEFT OUTER JOIN ");
      queryString.append(DatabaseManager.classToTable(DbActivityAttribute.class));
      queryString.append(" attr ON act.id = attr.activity_id");
      // LEFT OUTER JOIN keeps activities that have no last-metric-value row in the given
      // partitions, so they still get their name and other data.
      queryString.append(" LEFT OUTER JOIN ").append(partition);
      queryString.append(" lmv ON lmv.activity_id = act.id");
      queryString.append(" LEFT OUTER JOIN ");
      queryString.append(DatabaseManager.classToTable(DbActivity.class));
      // The parent is joined only for its id and name, which toAvroMetrics reports as PARENT_ID.
      queryString.append(" parent ON act.parent_id = parent.id");
      queryString.append(" WHERE act.id IN (:activities").append(partitionIndex).
              append(")");

      partitionIndex++;
    }

    Query query = em.createNativeQuery(queryString.toString());
    for (int ii = 0; ii < partitions.size(); ++ii) {
      query.setParameter("activities" + ii, activities.keySet());
    }

    List<Object[]> results = query.getResultList();

    // One parent object per parent id within this call, so siblings share it; it carries only an
    // id and a name.
    Map<Long, DbActivity> parents = Maps.newHashMap();

    // The attribute and LMV joins multiply rows: an activity with 3 attributes and 4 LMV rows in a
    // partition yields 12 rows there, so the maps below dedupe by metric id.
    for (Object[] result : results) {
      long activityId = ((Number) result[0]).longValue();
      DbActivity act = activities.get(activityId);

      if (null == act) {
        THROTTLED_LOG.error("Activity " + activityId + " was not found in requested activities");
        continue;
      }

      act.setActivityType(((Number) result[1]).intValue());

      if (null != result[2]) {
        act.setBegin(new Instant(((Number) result[2]).longValue()));
      }

      if (null != result[3]) {
        act.setEnd(new Instant(((Number) result[3]).longValue()));
      }

      if (null != result[14]) {
        act.setModTime(new Instant(((Number) result[14]).longValue()));
      }

      act.setName((String) result[4]);
      // The service name comes from the argument, not from the row; phase one already limited the
      // ids to that service.
      act.setServiceName(serviceName);

      if (null != result[5]) {
        long parentId = ((Number) result[5]).longValue();
        DbActivity parentAct = parents.get(parentId);
        if (null == parentAct) {
          parentAct = new DbActivity();
          parentAct.setId(parentId);
          parentAct.setName((String) result[6]);
          parents.put(parentId, parentAct);
        }

        act.setParent(parentAct);
      }

      Map<Integer, DbActivityAttribute> attrs = act.getActivityAttributes();
      if (null == attrs) {
        attrs = Maps.newHashMap();
        act.setActivityAttributes(attrs);
      }

      if (null != result[7]) {
        long attrId = ((Number) result[7]).longValue();
        int metricId = ((Number) result[8]).intValue();

        // First row wins for each attribute metric id; later duplicates from the join product are
        // ignored.
        if (!attrs.containsKey(metricId)) {
          DbActivityAttribute attr = new DbActivityAttribute();
          attr.setActivity(act);
          attr.setId(attrId);

          MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfo(metricId);
          if (null != mInfo) {
            attr.setMetric(mInfo.getMetricEnum());
            attr.setMetricIdForDb(metricId);
            attr.setStringAttribute((String) result[9]);
            attrs.put(metricId, attr);
          } else {
            THROTTLED_LOG.warn("Unknown attr metric id: " + metricId + " found in db for activity "
                    + activityId);
          }
        }
      }

      Map<Integer, DbActivityLastMetricValue> lmvs = act.getLastMetricValues();
      if (null == lmvs) {
        lmvs = Maps.newHashMap();
        act.setLastMetricValues(lmvs);
      }

      if (null != result[10]) {
        long lmvId = ((Number) result[10]).longValue();
        int metricId = ((Number) result[11]).intValue();

        // First row wins for each LMV metric id, including rows for the same metric from other
        // partition branches, so which partition's value is kept depends on the row order the
        // database returns.
        if (!lmvs.containsKey(metricId)) {
          DbActivityLastMetricValue lmv = new DbActivityLastMetricValue();
          lmv.setActivity(act);
          lmv.setId(lmvId);

          MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfo(metricId);
          if (null != mInfo) {
            lmv.setMetric(mInfo.getMetricEnum());
            lmv.setMetricIdForDb(metricId);
            lmv.setTimestamp(new Instant(((Number) result[12]).longValue()));
            lmv.setValue(((Number) result[13]).doubleValue());
            lmvs.put(metricId, lmv);
          } else {
            THROTTLED_LOG.warn("Unknown lmv metric id: " + metricId + " found in db for activity "
                    + activityId);
          }
        }
      }
    }
  }

  private String adjustQueryForLimit(String queryString, int limit, int startEntry) {
    Preconditions.checkNotNull(queryString);

    String ret;
    // Appends paging in the active database's syntax. MySQL with startEntry 20 and limit 10 gives
    // "limit 20, 10"; PostgreSQL and HSQL give "limit 10 offset 20". A startEntry of zero or below
    // adds no offset.
    switch (dbType) {
      case MYSQL:
        // For MySQL the start and end index start from 0
        if (startEntry > 0) {
          ret = String.format("%s limit %d, %d", queryString, startEntry, limit);
        } else {
          ret = String.format("%s limit %d", queryString, limit);
        }
        break;
      case POSTGRESQL:
      case HSQL:
        // For PostgreSQL and Hsql the start and end index start from 0
        if (startEntry > 0) {
          ret = String.format("%s limit %d offset %d", queryString, limit, startEntry);
        } else {
          ret = String.format("%s limit %d", queryString, limit);
        }
        break;
      case ORACLE:
        // For Oracle the start and end index start from 1.
        if (startEntry > 0) {
          // Oracle has no LIMIT clause: ROWNUM caps rows at startEntry + limit (30 for 20 and 10),
          // and the outer filter rnum > 20 keeps rows 21 to 30. The added rnum column makes every
          // row an array, which is why callers check for Object[].
          ret = String.format(
                  "select * from (select aaa.*, ROWNUM rnum from (%s) aaa where ROWNUM <= %d) bbb where rnum > %d",
                  queryString, startEntry + limit, startEntry);
        } else {
          ret = String.format("select aaa.*, ROWNUM rnum from (%s) aaa where ROWNUM <= %d",
                  queryString, limit);
        }
        break;
      default:
        throw new UnsupportedOperationException("Unsupported database type: " + dbType);
    }

    return ret;
  }

  private List<String> getPartitionListForActivityQuery(List<Filter> filters, String serviceName) {
    Instant[] timeMetrics = getMinMaxStartTimeForActivitiesSatisfying(filters, serviceName);

    // MIN over no matching rows is null, so a null first bound means no activity matched and no
    // partitions are needed.
    if (null == timeMetrics || null == timeMetrics[0]) {
      return ImmutableList.of();
    }

    Preconditions.checkNotNull(timeMetrics[1]);

    // Returns every LMV partition whose slot falls between the earliest and latest matching begin
    // times.
    return partitionDesignator.getPartitionRange(DbActivityLastMetricValue.class, timeMetrics[0],
    timeMetrics[1]);
            }


  /**
   * Gets an Instant[] with Min and Max start time of all activities that satisfy the given search predicate
   *
   * @param filters List of filters that all activities must satisfy
   * @param serviceName The name of the service the activities belong to
   * @return null or an Instant[] with two entries [0] minimum start time [1] maximum start time
   */
  private Instant[] getMinMaxStartTimeForActivitiesSatisfying(
          List<Filter> filters,
          String serviceName) {
    Preconditions.checkNotNull(filters);
    Preconditions.checkNotNull(serviceName);

    // JPQL over the entity rather than native SQL, so references are property paths from
    // hqlActivityMetricRef and values come from hqlArgValue.
    StringBuilder queryString = new StringBuilder().append("SELECT MIN(a.begin), MAX(a.begin) FROM ").
            append(DbActivity.class.getName()).append(" a\n");

    boolean queryUsesCurrentTime = false;
    List<Object> args = Lists.newArrayList();
    int argN = 0;

    // Arguments are numbered by hand; argN always equals args.size(), so placeholder ":argK"
    // matches args.get(K) in the binding loop.
    queryString.append("WHERE a.serviceName=:arg");
    queryString.append(argN++);
    queryString.append(" ");
    args.add(serviceName);

    for (Filter f : filters) {
      MetricEnum metric = MetricSchema.getCurrentSchema().getMetricInfo(f.getAttribute()).
              getMetricEnum();

      // Filters on metrics not referenced through DbActivity are skipped here.
      String hqlMetricRef = hqlActivityMetricRef(metric, "a");
      // Filters on LMV metrics have no entity property and are skipped, so the begin-time range
      // covers at least every activity that the full filter set could match.
      if (hqlMetricRef == null) {
        continue;
      }

      String compareType = compareType(f.getCompareType());
      Object dbValue = hqlArgValue(metric, f.getValue());


      // Flagged before the null check, so a DURATION filter marks the query as using the current
      // time.
      if(metric == MetricEnum.DURATION) {
        queryUsesCurrentTime = true;
      }

      if(dbValue == null) {
        LOG.warn("Skipping filter: {}", f);
        continue;
      }

      // An empty PARENT_ID value selects top-level activities, matching the rule in the native-SQL
      // builder.
      if(metric == MetricEnum.PARENT_ID && "".equals(f.getValue())) {
        // top level activities do not have a parent,
        // so an empty value selects the top level activities
        queryString.append(" AND a.parent is null ");
        continue;
      } else if(metric  == MetricEnum.FINISH_TIME) {
        // Upper and exact bounds compare a.end directly; the lower-bound branch below also accepts
        // a null end for activities still running.
        if(f.getCompareType() != CompareType.GT && f.getCompareType() != CompareType.GTE) {
          queryString.append(" AND a.end ").append(compareType).append(" :arg" + argN++ + "\n");
          args.add(new Instant(Long.parseLong(f.getValue())));
        }
        else {
          // Activities without an end time are still running, so they also
          // satisfy a lower bound on the finish time.
          queryString.append(" AND (").append(hqlMetricRef).append(compareType).append(" :arg" + argN++ + " ");
          queryString.append(" OR ").append(hqlMetricRef).append(" is null)\n");
          args.add(new Instant(Long.parseLong(f.getValue())));
        }
        continue;
      }

      queryString.append(" AND ").append(hqlMetricRef).append(compareType).append(" :arg" + argN++ + " ");
      args.add(dbValue);
    }

    Query query = em.createQuery(queryString.toString());

    for (int i=0; i<argN; i++) {
      query.setParameter("arg" + i, args.get(i));
    }

    if ( queryUsesCurrentTime ) {
      query.setParameter(CURRENT_TIME_ARG, new Instant().getMillis());
    }

    List<Object[]> queryResults = query.getResultList();
    // An aggregate without GROUP BY returns one row; any other count is logged and treated as no
    // range.
    if (queryResults.size() != 1) {
      LOG.warn("Query returned unexpected results");
      return null;
    }

    Instant[] ret = new Instant[2];
    Object[] result = queryResults.get(0);
    for (int ii=0; ii<2; ++ii) {
      // The begin property is read back as Instant objects; either may be null when no row
      // matched.
      ret[ii] = (Instant) result[ii];
    }

    return ret;
  }

  public AvroHeatMapSummarization heatMap(ContextType contextType,
                                          List<Filter> filters,
                                          Sort sortBy,
                                          AvroMetricSelector xMetricSelector,
                                          int numXAxisBuckets,
                                          AvroMetricSelector yMetricSelector,
                                          int numYAxisBuckets) {
    // Only attempt heat maps are built; any other context throws IllegalArgumentException.
    Preconditions.checkArgument(contextType == ContextType.ATTEMPT);

    String activityName = null;
    // Task types from the filters limit the attempts; with none given, only MAP attempts are used.
    List<Integer> taskTypes = extractTaskTypesFromFilters(filters);

    // The loop does not stop at the first PARENT_ID, so the last one wins; filters other than
    // PARENT_ID and TASK_TYPE are logged and ignored.
    for(Filter filter: filters) {
      if(filter.getAttribute() == MetricEnum.PARENT_ID.getUniqueMetricId()) {
        activityName = filter.getValue();
      } else if(filter.getAttribute() == MetricEnum.TASK_TYPE.getUniqueMetricId()) {
        // task types were already extracted above
      } else {
        LOG.warn("Unsupported filter metric in a task distribution: {}", filter.getAttribute());
      }
    }

    DbActivity activity = findAndVerifyActivity(activityName);
    if (null == activity) {
      THROTTLED_LOG.warn("Could not find a valid activity for heat map request");
      return EMPTY_HEATMAP_SUMMARIZATION;
    }

    String attemptPartition = partitionDesignator.getPartition(DbAttempt.class,
    activity.getBegin());

    String attemptLmvPartition = partitionDesignator.getPartition(DbAttemptLastMetricValue.class,
    activity.getBegin());

    MetricInfo xMetric = MetricSchema.getCurrentSchema().getMetricInfo(
    xMetricSelector.getMetricId());

    MetricInfo yMetric = MetricSchema.getCurrentSchema().getMetricInfo(
    yMetricSelector.getMetricId());

    // Both axes must be numeric: STRING and TIMESTAMP metrics are rejected, and DURATION is
    // accepted only on the x axis.
    Preconditions.checkArgument(xMetric.getType() != MetricInfo.MetricType.STRING);
    Preconditions.checkArgument(yMetric.getType() != MetricInfo.MetricType.STRING);
    Preconditions.checkArgument(xMetric.getType() != MetricInfo.MetricType.TIMESTAMP);
    Preconditions.checkArgument(yMetric.getType() != MetricInfo.MetricType.TIMESTAMP);
    Preconditions.checkArgument(yMetric.getMetricEnum() != MetricEnum.DURATION,
    "we only support duration on x axis");

    StringBuilder queryString = new StringBuilder();

    List<TwoDimensionalHistogram.DoublePair> results;

    // For a stored x metric, two inner joins to the attempt LMV partition pair each attempt's x
    // and y values; attempts that lack either metric are left out.
    if (xMetric.getMetricEnum() != MetricEnum.DURATION) {
      queryString.append("SELECT lmvx.value as x, lmvy.value as y ");
      queryString.append(" FROM ").append(attemptPartition).append(" att ");
      queryString.append(" INNER JOIN ").append(attemptLmvPartition);
      queryString.append(" lmvx ON lmvx.attempt_id = att.id ");
      queryString.append(" AND lmvx.metric_id = :xMetricId ");
      queryString.append(" INNER JOIN ").append(attemptLmvPartition);
      queryString.append(" lmvy ON lmvy.attempt_id = att.id ");
      queryString.append(" AND lmvy.metric_id = :yMetricId ");
      queryString.append(" WHERE att.activity_id = :activityId ");
      queryString.append(" AND att.attempt_type IN (:taskTypes)");

      Query query = em.createNativeQuery(queryString.toString());

      query.setParameter("activityId", activity.getId());
      // Both joins bind MetricInfo.getId(), while the filter builders inline
      // MetricEnum.getUniqueMetricId().
      query.setParameter("xMetricId", xMetric.getId());
      query.setParameter("yMetricId", yMetric.getId());
      query.setParameter("taskTypes", taskTypes);

      results = Lists.newArrayList();

      for (Object[] r : (List<Object[]>) query.getResultList()) {
        double xValue = ((Number) r[0]).doubleValue();
        double yValue = ((Number) r[1]).doubleValue();

        results.add(TwoDimensionalHistogram.DoublePair.of(xValue, yValue));
      }
    } else {
      // x metric is duration, look at start time and end time.
      // duration = end - begin
      queryString.append("SELECT att.end_ts, att.begin_ts, lmvy.value as y ");
      queryString.append(" FROM ").append(attemptPartition).append(" att ");
      queryString.append(" INNER JOIN ").append(attemptLmvPartition);
      queryString.append(" lmvy ON lmvy.attempt_id = att.id ");
      queryString.append(" AND lmvy.metric_id = :yMetricId");
      queryString.append(" WHERE att.activity_id = :activityId ");
      // Duration is computed in Java from the two timestamps, so only finished attempts with both
      // columns set are included.
      queryString.append(" AND att.begin_ts IS NOT NULL ");
      queryString.append(" AND att.end_ts IS NOT NULL ");
      queryString.append(" AND att.attempt_type IN (:taskTypes)");

      Query query = em.createNativeQuery(queryString.toString());

      query.setParameter("activityId", activity.getId());
      query.setParameter("yMetricId", yMetric.getId());
      query.setParameter("taskTypes", taskTypes);

      results = Lists.newArrayList();

      for (Object[] r : (List<Object[]>) query.getResultList()) {
        Instant end = new Instant(((Number) r[0]).longValue());
        Instant begin = new Instant(((Number) r[1]).longValue());
        double yValue = ((Number) r[2]).doubleValue();

        // Example: begin 1000 and end 4500 give an x value of 3500 ms.
        results.add(TwoDimensionalHistogram.DoublePair.of(
        new Duration(begin, end).getMillis(), yValue));
      }
    }

    TwoDimensionalHistogram hist = new TwoDimensionalHistogram(results);
    return toAvro(hist);
  }

  private DbActivity findAndVerifyActivity(String activityName) {
    // Returns null for an empty name, an unknown activity, or one without a begin time; every
    // caller needs the begin time to choose partitions.
    if (StringUtils.isEmpty(activityName)) {
      return null;
    }

    DbActivity activity = tem.findActivityByName(activityName, false);
    if (null == activity) {
      THROTTLED_LOG.warn("No activity found for activity id: " + activityName);
      return null;
    }

    if (null == activity.getBegin()) {
      THROTTLED_LOG.warn("Activity " + activityName + " does not have a start time");
      return null;
    }

    return activity;
  }

  private AvroHeatMapSummarization toAvro(TwoDimensionalHistogram hist) {
    // the first bound on each axis belongs to the underrun bucket,
    // which is not displayed, so we clip it
    AvroHeatMapSummarization ret = new AvroHeatMapSummarization();
    ret.setXBounds(hist.getXBounds());
    // Drops the first bound of each axis: bounds [b0, b1, b2, b3] become [b1, b2, b3].
    ret.setXBounds(ret.getXBounds().subList(1, ret.getXBounds().size()));
    ret.setYBounds(hist.getYBounds());
    ret.setYBounds(ret.getYBounds().subList(1, ret.getYBounds().size()));
    ret.setHeatMap(hist.getAsList());
    ret.setQueryTraceInfo(Lists.<String>newArrayList());

    return ret;
  }

  public AvroTaskTrackerRange getTaskTrackerCounts(List<Filter> filters,
                                                   String activityName,
                                                   MetricEnum xMetric,
                                                   double xMin,
                                                   double xMax,
                                                   MetricEnum yMetric,
                                                   double yMin,
                                                   double yMax) {
    // Only DURATION is accepted on the x axis, and no bound may be NaN.
    Preconditions.checkArgument(xMetric == MetricEnum.DURATION);
    Preconditions.checkArgument(!Double.isNaN(xMin));
    Preconditions.checkArgument(!Double.isNaN(xMax));
    Preconditions.checkArgument(!Double.isNaN(yMin));
    Preconditions.checkArgument(!Double.isNaN(yMax));
    DbActivity activity = findAndVerifyActivity(activityName);
    if (null == activity) {
      return EMPTY_TASK_TRACKER_RANGE;
    }
    String attemptPartition = partitionDesignator.getPartition(DbAttempt.class,
    activity.getBegin());

    String attemptLmvPartition = partitionDesignator.getPartition(DbAttemptLastMetricValue.class,
    activity.getBegin());

    List<Integer> taskTypes = extractTaskTypesFromFilters(filters);

    StringBuilder queryString = new StringBuilder();

    queryString.append("SELECT a.host, count(a.host) FROM ").append(attemptPartition).append(
    " a ");

    // Double.MAX_VALUE as yMax means "no upper bound", and the y join is left out; the test is
    // exact equality, so any other value, however large, adds the join.
    if(yMax != Double.MAX_VALUE) {
      queryString.append(" INNER JOIN ").append(attemptLmvPartition);
      queryString.append(" lmv_max ON lmv_max.attempt_id = a.id ");
      queryString.append(" AND lmv_max.metric_id = :yMetric ");
      queryString.append(" AND lmv_max.value < :yMax ");
    }

    // Double.MIN_VALUE is the smallest positive double, not the most negative one; only that exact
    // value as yMin means "no lower bound".
    if(yMin != Double.MIN_VALUE) {
      queryString.append(" INNER JOIN ").append(attemptLmvPartition);
      queryString.append(" lmv_min ON lmv_min.attempt_id = a.id ");
      queryString.append(" AND lmv_min.metric_id = :yMetric ");
      queryString.append(" AND lmv_min.value >= :yMin ");
    }

    // Duration is end_ts minus begin_ts in ms over the half-open range [xMin, xMax); attempts with
    // a null timestamp make the difference null and fail both tests.
    queryString.append("WHERE a.activity_id = :activityId").
    append("  AND (a.end_ts - a.begin_ts) >= :xMin ").
    append("  AND (a.end_ts - a.begin_ts) < :xMax ").
    append("  AND a.attempt_type IN (:taskTypes) ");

    // count(a.host) skips null hosts, so attempts without a host form a group with a count of
    // zero.
    queryString.append("GROUP BY a.host");

    Query query = em.createNativeQuery(queryString.toString());
    // The Instant round-trip just truncates to whole milliseconds: 1500.7 binds as 1500.
    query.setParameter("xMin", new Instant((long) xMin).getMillis());
    query.setParameter("xMax", new Instant((long) xMax).getMillis());

    // Parameters are bound under the same conditions that added their joins, so each bound name
    // appears in the text; :yMetric is shared by both joins.
    if(yMin != Double.MIN_VALUE) {
      query.setParameter("yMin", yMin);
    }

    if(yMax != Double.MAX_VALUE) {
      query.setParameter("yMax", yMax);
    }

    query.setParameter("activityId", activity.getId());

    if(yMin != Double.MIN_VALUE || yMax != Double.MAX_VALUE) {
      query.setParameter("yMetric", yMetric.getUniqueMetricId());
    }

    query.setParameter("taskTypes", taskTypes);

    return taskTrackerCountResults(query);
  }

  /**
   * Builds a host-to-count map; GROUP BY gives one row per host, so no entry is overwritten.
   */
  AvroTaskTrackerRange taskTrackerCountResults(Query query) {
    AvroTaskTrackerRange ret = new AvroTaskTrackerRange();
    ret.setQueryTraceInfo(Lists.<String>newArrayList());
    ret.setTaskTrackerCountMap(Maps.<String, Integer>newHashMap());

    for(Object[] r: (List<Object[]>) query.getResultList()) {
      String host = (String)r[0];
      int count = ((Number)r[1]).intValue();
      ret.getTaskTrackerCountMap().put(host, count);
    }

    return ret;
  }

  public AvroTaskTrackerRange getTaskTrackerCounts(List<Filter> filters,
                                                   String activityName) {
    // Counts every attempt of the job per host for the chosen task types, with no duration or
    // metric bounds.
    DbActivity activity = findAndVerifyActivity(activityName);
    if (null == activity) {
      return EMPTY_TASK_TRACKER_RANGE;
    }

    String attemptPartition = partitionDesignator.getPartition(DbAttempt.class,
    activity.getBegin());

    List<Integer> taskTypes = extractTaskTypesFromFilters(filters);

    StringBuilder queryString = new StringBuilder();
    queryString.append("SELECT a.host, count(a.host) FROM ");
    queryString.append(attemptPartition).append(" a ");
    queryString.append("WHERE a.activity_id = :activityId ").
    append("  AND a.attempt_type IN (:taskTypes) ");
    queryString.append("GROUP BY a.host");

    Query query = em.createNativeQuery(queryString.toString());

    query.setParameter("activityId", activity.getId());
    query.setParameter("taskTypes", taskTypes);

    return taskTrackerCountResults(query);
  }

  /**
   * Get a list of similar activities
   *
   * @param activityId The id of the activity to match against
   * @param limit The maximum number of similar activities to return
   * @return A list of avro context reports for all the activities that match
   */
  public AvroContextSummarization getSimilarActivities(String activityId, int limit) {
    // The flag true is passed here as in querySingleActivity; the loops below read the loaded last
    // metric values and attributes.
    DbActivity activity = tem.findActivityByName(activityId, true);
    if (activity == null) {
      LOG.warn("Could not find activity {}", activityId);
      return null;
    }
    // Find all the MetricEnum for this activity
    Map<MetricEnum, String> lastMetricValues = Maps.newHashMap();
    for(DbActivityLastMetricValue lmv : activity.getLastMetricValues().values()) {
      // Stored doubles become strings through String.valueOf, so 12 becomes "12.0"; attributes
      // below are put after them and win if a metric appears in both.
      lastMetricValues.put(lmv.getMetric(), String.valueOf(lmv.getValue()));
    }
    for(DbActivityAttribute attr: activity.getActivityAttributes().values()) {
      lastMetricValues.put(attr.getMetric(), attr.getStringAttribute());
    }

    // The stored type is an ordinal; an ordinal with no type returns null to the caller.
    MetricSchema.ActivityType actType = MetricSchema.ActivityType.getByOrdinal(activity.getActivityType());
    if (actType == null) {
      // shouldn't happen
      LOG.error("Failed to match activity with null type: {}", activity.getName());
      return null;
    }

    // The type name is added so match rules can use it alongside the stored metrics.
    lastMetricValues.put(MetricEnum.ACTIVITY_TYPE, actType.name());
    MatchRule rule = MatchRule.Factory.getMatchRule(actType);

    Collection<MatchAttribute> attrs = rule.getMatchAttributes();
    ArrayList<Filter> filters = new ArrayList<Filter>(attrs.size());

    for(MatchAttribute attr : attrs) {
      // Each rule attribute makes a filter from the collected values; a null result, such as for a
      // missing value, is dropped.
      Filter filter = attr.makeFilter(lastMetricValues);
      if (filter != null) {
        filters.add(filter);
      }
    }

    // Create a sort order. We sort by START_TIME, descending
    Sort sort = new Sort();
    // Newest activities first, by begin time.
    sort.setAttribute(MetricEnum.START_TIME.getUniqueMetricId());
    sort.setSortDirection(SortDirection.DSC);
    sort.setSelector(SelectorType.NONE);

    // Get one more result than necessary since we remove the one that matches
    AvroContextSummarization ctxSummary = queryActivities(filters, NO_PARTITIONING,
    limit+1, sort, activity.getServiceName());

    //Now we have to remove the one context report that matches the given activityId
    List<AvroContextReport> reportList = ctxSummary.getContextReports();
    AvroContextReport toMatch = null;
    // The loop breaks right after remove, so the list's iterator is never advanced after the
    // change.
    for(AvroContextReport report : reportList) {
      if (report.getContextKey().equals(activity.getName())) {
        reportList.remove(report);
        toMatch = report;
        break;
      }
    }
    // Check to see that we have limit or less items
    int size = reportList.size();
    // Trims to limit in case the activity was not among the results. Example with limit 5: 6 are
    // fetched; if self is found, 5 remain plus self on top; if not, 6 are cut to 5 and self is
    // added.
    if (size > limit) {
      reportList.subList(limit,size).clear();
    }
    // If for some reason we didn't find the requested activity in the result, then create a
    // report around it
    if (toMatch == null) {
      // When the activity was not in the results, its report is built on its own.
      toMatch = querySingleActivity(activityId).getContextReports().get(0);
    }

    // Now place the matching report at top of the list
    reportList.add(0, toMatch);
    return ctxSummary;
  }

  /**
   * MySQL DATE_FORMAT patterns for the display label of each bucket; hourly uses a 12-hour clock
   * with AM/PM. An unlisted aggregation returns an empty pattern.
   */
  private static String getMySqlDateFormat(TimeAggregation timeAggregation) {
    switch (timeAggregation) {
      case HOURLY:
        return "%Y-%m-%d %h %p";
      case DAILY:
        return "%Y-%m-%d";
      case WEEKLY:
        // %X and %V are paired so the year belongs to the same week numbering as the week number.
        return "%X-%V"; // %X: Year of week: When %V is used
      case MONTHLY:
        return "%Y-%m";
      case YEARLY:
        return "%Y";
      default:
        return "";
    }
  }

  /**
   * Digits-only versions of the MySQL patterns, so the label can be cast to an integer and sorted;
   * hourly uses the 24-hour clock (%H) so the order stays chronological.
   */
  private static String getSortableMySqlDateFormat(TimeAggregation timeAggregation) {
    switch (timeAggregation) {
      case HOURLY:
        return "%Y%m%d%H";
      case DAILY:
        return "%Y%m%d";
      case WEEKLY:
        return "%X%V"; // %X: Year of week: When %V is used
      case MONTHLY:
        return "%Y%m";
      case YEARLY:
        return "%Y";
      default:
        return "";
    }
  }

  /**
   * TO_CHAR patterns for PostgreSQL, Oracle and HSQL, parallel to the MySQL display patterns;
   * weekly uses the ISO year and week pair.
   */
  private static String getDateFormat(TimeAggregation timeAggregation) {
    switch (timeAggregation) {
      case HOURLY:
        return "YYYY-MM-DD HH AM";
      case DAILY:
        return "YYYY-MM-DD";
      case WEEKLY:
        return "IYYY-IW"; // ISO week
      case MONTHLY:
        return "YYYY-MM";
      case YEARLY:
        return "YYYY";
      default:
        return "";
    }
  }

  /**
   * Digits-only TO_CHAR patterns, so daily output is an eight-digit year-month-day number that
   * sorts as an integer; hourly uses HH24.
   */
  private static String getSortableDateFormat(TimeAggregation timeAggregation) {
    switch (timeAggregation) {
      case HOURLY:
        return "YYYYMMDDHH24";
      case DAILY:
        return "YYYYMMDD";
      case WEEKLY:
        return "IYYYIW"; // ISO week
      case MONTHLY:
        return "YYYYMM";
      case YEARLY:
        return "YYYY";
      default:
        return "";
    }
  }

  /**
   * END_TS holds epoch milliseconds, so every form divides by 1000 to get seconds; a null END_TS
   * becomes an empty label through COALESCE. All forms refer to alias a0, the subquery alias in
   * getMRUsageSummary.
   */
  private static String dateFormatColumn(DbType dbType,
      TimeAggregation timeAggregation) {
    if (dbType.isMySQL()) {
      String dateFormat = getMySqlDateFormat(timeAggregation);
      return "COALESCE(DATE_FORMAT(FROM_UNIXTIME(a0.END_TS/1000),'" + dateFormat
          + "'),'')";
    } else if (dbType.isPostgreSQL()) {
      // TO_CHAR(CAST(TO_TIMESTAMP(a0.END_TS/1000) as timestamp), 'YYYY-MM-DD HH AM')
      String dateFormat = getDateFormat(timeAggregation);
      return "COALESCE(TO_CHAR(CAST(TO_TIMESTAMP(a0.END_TS/1000) as timestamp), '"
          + dateFormat + "' ), '')";
    } else if (dbType.isOracle()) {
      String dateFormat = getDateFormat(timeAggregation);
      // Oracle adds END_TS as a fraction of a day (ms / 86,400,000) to the epoch timestamp, then
      // shifts by the gap between SYSTIMESTAMP and its UTC value, so labels use the database
      // session's offset from UTC.
      return "COALESCE(TO_CHAR(TIMESTAMP '1970-01-01 00:00:00.00' + a0.END_TS/(24 * 60 * 60 * 1000) + (SYSTIMESTAMP - SYS_EXTRACT_UTC(SYSTIMESTAMP)), '"
          + dateFormat + "' ), '')";
    } else if (dbType.isHSQL()) {
      String dateFormat = getDateFormat(timeAggregation);
      return String.format("COALESCE(TO_CHAR(TIMESTAMP(a0.END_TS/1000), '%s'), '')", dateFormat);
    } else {
      // For other database types no bucket pattern is applied; the raw timestamp is the label.
      return "COALESCE(CAST(TO_TIMESTAMP(a0.END_TS/1000) as timestamp),'')";
    }
  }

  private static String sortableDateFormatColumn(DbType dbType,
      TimeAggregation timeAggregation) {
    if (dbType.isMySQL()) {
      String dateFormat = getSortableMySqlDateFormat(timeAggregation);
      // The same expressions as dateFormatColumn with the sortable pattern, cast to an integer
      // type named for each database.
      return "CAST(COALESCE(DATE_FORMAT(FROM_UNIXTIME(a0.END_TS/1000),'"
          + dateFormat + "'),'') AS SIGNED)";
    } else if (dbType.isPostgreSQL()) {
      String dateFormat = getSortableDateFormat(timeAggregation);
      return "CAST(COALESCE(TO_CHAR(CAST(TO_TIMESTAMP(a0.END_TS/1000) as timestamp), '"
          + dateFormat + "' ), '') AS INTEGER)";
    } else if (dbType.isOracle()) {
      String dateFormat = getSortableDateFormat(timeAggregation);
      return "CAST(COALESCE(TO_CHAR(TIMESTAMP '1970-01-01 00:00:00" +
          ".00' + a0.END_TS/(24 * 60 * 60 * 1000) + (SYSTIMESTAMP - SYS_EXTRACT_UTC(SYSTIMESTAMP)), '"
          + dateFormat + "' ), '') AS NUMBER)";
    } else if (dbType.isHSQL()) {
      String dateFormat = getSortableDateFormat(timeAggregation);
      return String.format("CAST(COALESCE(TO_CHAR(TIMESTAMP(a0.END_TS/1000), '%s'), '') AS INTEGER)", dateFormat);
    } else {
      return "CAST(COALESCE(CAST(TO_TIMESTAMP(a0.END_TS/1000) as timestamp),'') AS INTEGER)";
    }
  }

  public AvroMRUsageSummarization getMRUsageSummary(AvroMRUsageRequest request) {
    AvroMetricSelector groupByMetric = request.getGroupByMetric();
    TimeAggregation timeAggregation = request.getTimeAggregation();
    // Grouping by the job ID metric groups rows by job name; any other metric groups by the value
    // of that string attribute.
    boolean groupByJobId = groupByMetric.getMetricId()
        == MetricEnum.ID.getUniqueMetricId();
    // The database type is read again from the EntityManagerFactory here; the dbType field is not
    // used in this method.
    DbType dbType = DbType.getDatabaseType(em.getEntityManagerFactory());
    String dateFormatCol = dateFormatColumn(dbType, timeAggregation);
    String sortableDateFormatCol = sortableDateFormatColumn(dbType, timeAggregation);
    String mrServiceName = null;
    // An empty service name leaves mrServiceName null, and no service condition is added.
    if (!StringUtils.isEmpty(request.getMrServiceName())) {
      mrServiceName = request.getMrServiceName();
    }

    // Only partitions that exist in the database are kept, so the UNION ALL never names a missing
    // table.
    List<String> lmvPartitions = getExistingPartitionRange(
        DbActivityLastMetricValue.class,
        new Instant(request.getStartTime()),
        new Instant(request.getEndTime())
    );

    if (lmvPartitions.isEmpty()) {
      THROTTLED_LOG.warn("No partitions were found for "
              + DatabaseManager.classToTable(DbActivityLastMetricValue.class)
              + " for time range starting at: " + new Instant(request.getStartTime()).toString()
              + " ending at: " + new Instant(request.getEndTime()).toString());
      return CmonAvroUtil.toAvroMRUsageSummarization(Lists.<AvroMRUsageRecord>newArrayList());
    }

    ArgumentCollector argCollector = new ArgumentCollector();
    String activitiesQueryString = buildAMrUsageActivitiesQueryString(request.getStartTime(), request.getEndTime(),
      argCollector, groupByJobId, groupByMetric.getMetricId(), mrServiceName, lmvPartitions);
    // Bound after the inner query's arguments, so its placeholder number is one past the last
    // inner argument.
    String numOfPartitionArg = argCollector.getAndAddArgument(lmvPartitions.size());

    // Per-metric sums can add up across the branches because an LMV row sits in only one partition
    // and other branches give NULL, which COALESCE turns into zero; totals for maps, reduces and
    // bytes therefore come from whichever branch holds them.
    StringBuilder queryString = new StringBuilder()
        .append("SELECT ")
        .append(dateFormatCol).append(" as TimeAgg,")
        .append(sortableDateFormatCol).append(" as SortableTimeAgg,")
        .append(groupByJobId ? "COALESCE(NAME,'')" : "COALESCE(STRING_ATTR,'')").append(" as OtherGroupBy,")
        .append(" COUNT(DISTINCT COALESCE(NAME,'')) as JobCount,")
        .append(" SUM(COALESCE(a3val,0) + COALESCE(a4val,0) +     COALESCE(a5val,0) + COALESCE(a6val,0)) as TotalTasks,")
        .append(" SUM(COALESCE(END_TS - a0.BEGIN_TS,0))/1000/").append(numOfPartitionArg).append(" as AggregateDuration,")
        .append(" SUM(COALESCE(a5val,0)) as FailedMaps,")
        .append(" SUM(COALESCE(a3val,0)) as TotalMaps,")
        .append(" SUM(COALESCE(a6val,0)) as FailedReduces,")
        .append(" SUM(COALESCE(a4val,0)) as TotalReduces,")
        .append(" SUM(COALESCE(a7val,0)) as MapInputBytes,")
        .append(" SUM(COALESCE(a8val,0)) as MapOutputBytes,")
        .append(" SUM(COALESCE(a9val,0.0)) as HdfsBytesRead,")
        .append(" SUM(COALESCE(a10val,0.0)) as HdfsBytesWritten,")
        .append(" SUM(COALESCE(a11val,0.0)) as LocalBytesRead,")
        .append(" SUM(COALESCE(a12val,0.0)) as LocalBytesWritten,")
        .append(" SUM(COALESCE(a13val,0)) as DataLocalMaps,")
        .append(" SUM(COALESCE(a14val,0)) as RackLoaclMaps,")
        .append(dbRound(dbType, "SUM(COALESCE(a15val, 0))"))
        .append(" as TotalCpuUsage,")
        .append(dbRound(dbType, "SUM(COALESCE(a16val, 0))"))
        .append(" as PhysicalMemoryBytes,")
        .append(" COALESCE(a17val,'') as UserGroup")
        .append(" FROM (").append(activitiesQueryString).append(") a0")
        .append(" GROUP BY " + dateFormatCol + ", ")
        .append(sortableDateFormatCol + ", ")
        .append(groupByJobId ? "NAME, " : "STRING_ATTR ,")
        .append("a0.a17val");

    Query query = em.createNativeQuery(queryString.toString());
    for (Map.Entry<String, Object> entry : argCollector.getArguments().entrySet()) {
      query.setParameter(entry.getKey(), entry.getValue());
    }

    List<AvroMRUsageRecord> recordList = Lists.newArrayList();
    List<Object[]> rawResults = query.getResultList();
    Iterator<Object[]> resultList = rawResults.listIterator();
    while(resultList.hasNext()) {
      Object[] result = resultList.next();
      // The SELECT lists 21 columns; a row of any other length throws IllegalArgumentException.
      Preconditions.checkArgument(result.length == 21);
      AvroMRUsageRecord mruRecord = new AvroMRUsageRecord();
      mruRecord.setTimeGroupBy((String)result[0]); // avro string
      // getLongValue truncates sums that come back as decimals, such as the byte totals summed
      // from doubles, and returns Long.MIN_VALUE for a non-numeric column.
      mruRecord.setSortableTimeGroupBy(getLongValue(result[1]));
      mruRecord.setGroupBy((String) result[2]); // avro string
      mruRecord.setJobCount(getLongValue(result[3]));
      mruRecord.setTotalTasks(getLongValue(result[4]));
      // AggregateDuration is in seconds, from the divisions by 1000 and by the partition count in
      // the SELECT.
      mruRecord.setDuration(getLongValue(result[5]));

      mruRecord.setFailedMaps(getLongValue(result[6]));
      mruRecord.setTotalMaps(getLongValue(result[7]));
      mruRecord.setFailedReduces(getLongValue(result[8]));
      mruRecord.setTotalReduces(getLongValue(result[9]));
      mruRecord.setMapInputBytes(getLongValue(result[10]));
      mruRecord.setMapOutputBytes(getLongValue(result[11]));
      mruRecord.setHdfsBytesRead(getLongValue(result[12]));
      mruRecord.setHdfsBytesWritten(getLongValue(result[13]));
      mruRecord.setLocalBytesRead(getLongValue(result[14]));
      mruRecord.setLocalBytesWritten(getLongValue(result[15]));
      mruRecord.setDataLocalMaps(getLongValue(result[16]));
      mruRecord.setRackLocalMaps(getLongValue(result[17]));
      mruRecord.setCpuMilliseconds(getLongValue(result[18]));
      mruRecord.setPhysicalMemoryBytes(getLongValue(result[19]));
      // a missing group becomes an empty string
      mruRecord.setGroup(result[20] == null ? "" : (String) result[20]);

      recordList.add(mruRecord);
    }

    return CmonAvroUtil.toAvroMRUsageSummarization(recordList);
  }


  /**
   * Builds the query used to fetch the list of input activities for computing the MR usage summary.
   * Metric IDs are written in-line into the query. The method produces one SELECT with its JOINs
   * per partition, combined with UNION ALL.
   * @param argCollector collects the query arguments
   * @param groupByMetricId the group by metric id.
   * @param mrServiceName the target mr service name.
   * @param lmvPartitions list of LMV partitions.
   * @return a native query string.
   */
  private String buildAMrUsageActivitiesQueryString(long startTime, long endTime,
      ArgumentCollector argCollector, boolean shouldGroupByJobId,
      int groupByMetricId, String mrServiceName, List<String> lmvPartitions) {
    Preconditions.checkNotNull(argCollector);

    boolean isFirst = true;
    StringBuilder queryString = new StringBuilder();

    // One branch per partition; because arguments are added inside the loop, each branch has its
    // own placeholders. With two partitions, no group-by attribute and no service, branch one uses
    // arg0 to arg3 and branch two arg4 to arg7.
    for (String partition : lmvPartitions) {
      if (!isFirst) {
        queryString.append(" UNION ALL ");
      } else {
        isFirst = false;
      }

      // Collect the following fields from ACTIVITY, ACTIVITY_ATTRIBUTES, and PARTITIONED LMV
      // (a0,a1,a2, ..) fields finally get aliased with known names to make inner query builder
      // easier.
      queryString
        .append("SELECT a0.begin_ts, a0.end_ts, a0.name,")
        .append(" a1.string_attr, a3.value as a3val, a4.value as a4val, a5.value as a5val,")
        .append(" a6.value as a6val, a7.value as a7val, a8.value as a8val, a9.value as a9val,")
        .append(" a10.value as a10val, a11.value as a11val, a12.value as a12val,")
        .append(" a13.value as a13val, a14.value as a14val, a15.value as a15val,")
        .append(" a16.value as a16val, a17.string_attr as a17val");
      queryString
        .append(" FROM CMON_ACTIVITY a0 ");
      // Without a group-by attribute, a1 joins every attribute row of the activity; with one, the
      // WHERE below keeps only that metric's rows.
      queryString
        .append(" LEFT JOIN ").append(DatabaseManager.classToTable(DbActivityAttribute.class)).append(" a1 ON a0.ID = a1.ACTIVITY_ID\n");

      // Each LMV metric gets its own aliased LEFT JOIN with the metric id written into the text,
      // so a missing metric gives NULL rather than dropping the activity.
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a3 ON a0.ID = a3.ACTIVITY_ID AND a3.METRIC_ID = ").append(MetricEnum.TOTAL_LAUNCHED_MAPS.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a4 ON a0.ID = a4.ACTIVITY_ID AND a4.METRIC_ID = ").append(MetricEnum.TOTAL_LAUNCHED_REDUCES.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a5 ON a0.ID = a5.ACTIVITY_ID AND a5.METRIC_ID = ").append(MetricEnum.MAPS_FAILED.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a6 ON a0.ID = a6.ACTIVITY_ID AND a6.METRIC_ID = ").append(MetricEnum.REDUCES_FAILED.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a7 ON a0.ID = a7.ACTIVITY_ID AND a7.METRIC_ID = ").append(MetricEnum.MAP_INPUT_BYTES.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a8 ON a0.ID = a8.ACTIVITY_ID AND a8.METRIC_ID = ").append(MetricEnum.MAP_OUTPUT_BYTES.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a9 ON a0.ID = a9.ACTIVITY_ID AND a9.METRIC_ID = ").append(MetricEnum.HDFS_READ.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a10 ON a0.ID = a10.ACTIVITY_ID AND a10.METRIC_ID = ").append(MetricEnum.HDFS_WRITE.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a11 ON a0.ID = a11.ACTIVITY_ID AND a11.METRIC_ID = ").append(MetricEnum.DISK_READ.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a12 ON a0.ID = a12.ACTIVITY_ID AND a12.METRIC_ID = ").append(MetricEnum.DISK_WRITE.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a13 ON a0.ID = a13.ACTIVITY_ID AND a13.METRIC_ID = ").append(MetricEnum.DATA_LOCAL_MAPS.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a14 ON a0.ID = a14.ACTIVITY_ID AND a14.METRIC_ID = ").append(MetricEnum.RACK_LOCAL_MAPS.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a15 ON a0.ID = a15.ACTIVITY_ID AND a15.METRIC_ID = ").append(MetricEnum.TOTAL_CPU_USER.getUniqueMetricId()).append("\n");
      queryString
        .append(" LEFT JOIN ").append(partition).append(" a16 ON a0.ID = a16.ACTIVITY_ID AND a16.METRIC_ID = ").append(MetricEnum.MEM_RSS.getUniqueMetricId()).append("\n");

      // a17 reads the GROUP attribute from the unpartitioned attribute table, so it is the same in
      // every branch.
      queryString
        .append(" LEFT JOIN ").append(DatabaseManager.classToTable(DbActivityAttribute.class)).append(" a17 ON a0.ID = a17.ACTIVITY_ID AND a17.METRIC_ID = ").append(MetricEnum.GROUP.getUniqueMetricId()).append("\n");
      // Only MR and streaming activities are counted; their type ordinals are bound as arguments.
      String mrActivityTypeArg = argCollector.getAndAddArgument(MetricSchema.ActivityType.MR.ordinal());
      String streamingActivityTypeArg = argCollector.getAndAddArgument(MetricSchema.ActivityType.STREAMING.ordinal());
      queryString
        .append(" WHERE 1=1 AND (a0.ACTIVITY_TYPE=").append(mrActivityTypeArg).append(" OR a0.ACTIVITY_TYPE=").append(streamingActivityTypeArg).append(") ");
      // Testing a1.METRIC_ID in WHERE drops activities that lack the group-by attribute, despite
      // the LEFT JOIN.
      if (!shouldGroupByJobId) {
        String groupByArgName = argCollector.getAndAddArgument(groupByMetricId);
        queryString
          .append(" AND a1.METRIC_ID = ").append(groupByArgName);
      }

      // Unfinished activities and those without a begin time are left out, so every duration in
      // the sums is end minus begin.
      queryString
        .append(" AND a0.END_TS IS NOT NULL AND a0.BEGIN_TS IS NOT NULL");

      String beginArg = argCollector.getAndAddArgument(startTime);
      String endArg = argCollector.getAndAddArgument(endTime);
      // Both ends of the begin-time range are inclusive.
      queryString
        .append(" AND a0.BEGIN_TS >= ").append(beginArg);
      queryString
        .append(" AND a0.BEGIN_TS <= ").append(endArg);

      if (null != mrServiceName) {
        String mrSrvNameArg = argCollector.getAndAddArgument(mrServiceName);
        queryString.append(" AND a0.SERVICE_NAME = ").append(mrSrvNameArg);
      }
    }

    return queryString.toString();
  }

  /**
   * Get all partitions that fall within a given time range and exist in the database.
   * Throws UnsupportedOperationException if more than 1000 partitions fall within the range.
   *
   * @param clazz The parent table class.
   * @param start Start time for partition range
   * @param end End time for partition range
   *
   * @return A list of partition names that satisfy the given range, which can be used to get data
   * for this time range.
   */
  private List<String> getExistingPartitionRange(Class<?> clazz, Instant start, Instant end) {
    // Every partition name the designator would assign to the range, before checking which exist.
    List<String> allPossiblePartitions = partitionDesignator.getPartitionRange(clazz, start, end);
    // More than 1000 candidate partitions throws, which bounds how many UNION ALL branches a
    // request can produce.
    if (allPossiblePartitions.size() > 1000) {
      THROTTLED_LOG.warn(
          "More than 1000 partitions found in range from:" +start.toString()
          + " to: "+end.toString() +" for table "+clazz.getSimpleName());
      throw new UnsupportedOperationException("Time range is too long");
    }

    // A separate PartitionEntityManager on the same factory checks which partitions exist; its
    // read-only transaction is meant to be rolled back, and close runs in finally even if
    // filtering throws.
    PartitionEntityManager tsem =
        new PartitionEntityManager(em.getEntityManagerFactory());
    List<String> existingPartitions = null;
    try {
      // okay if rollback here, just reading
      tsem.beginForRollbackAndReadonly();

      existingPartitions = tsem.filterUnavailablePartitions(clazz,
          allPossiblePartitions);
    } finally {
      tsem.close();
    }

    return existingPartitions;
  }

  private String dbRound(DbType dbType, String value) {
    StringBuilder sb = new StringBuilder();
    // Rounds to two decimals; PostgreSQL's two-argument ROUND takes numeric, so the sum is cast
    // first.
    if (dbType.isPostgreSQL()) {
      sb.append("ROUND(CAST(")
        .append(value)
        .append(" as Numeric), 2)");
    } else {
      sb.append("ROUND(")
        .append(value)
        .append(", 2)");
    }
    return sb.toString();
  }

  /**
   * Retrieves a long value from a given object that is expected to be a Number.
   *
   * @param value input value
   * @return the long value, or Long.MIN_VALUE if the value is not a Number
   */
  public long getLongValue(Object value) {
    // Any Number is truncated to long: 12.9 becomes 12.
    if (value instanceof Number) {
      return ((Number)value).longValue();
    } else {
      LOG.warn("getLongValue: expected Number, but got {}", value.getClass()
          .getName());
      // Non-numeric input is logged and Long.MIN_VALUE is returned as a sentinel instead of
      // throwing.
      return Long.MIN_VALUE;
    }
  }

  /**
   * Extracts task types from a list of filters.
   * returns a list of task types. If no task type is found in the filter list,
   * returns a list with the MAP task type.
   */
  private List<Integer> extractTaskTypesFromFilters(List<Filter> filters) {
    List<Integer> taskTypes = Lists.newArrayList();
    for(Filter filter: filters) {
      if(filter.getAttribute() == MetricEnum.TASK_TYPE.getUniqueMetricId()) {
        // Filter values are parsed as integer type indexes; a non-numeric value throws
        // NumberFormatException.
        taskTypes.add(Integer.valueOf(filter.getValue()));
      }
    }

    // With no TASK_TYPE filter only MAP attempts are counted, so the IN (:taskTypes) lists built
    // from this result are never empty.
    if(taskTypes.isEmpty()) {
      taskTypes.add(Integer.valueOf(MetricSchema.TaskType.MAP.ordinal()));
    }

    return taskTypes;
  }
}
