package com.wellerix.cmon;

import com.wellerix.cmon.domain.Activity;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.domain.Attempt;
import com.wellerix.cmon.domain.Cluster;
import com.wellerix.cmon.domain.FhArchiveRecord;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.domain.FhStateChange;
import com.wellerix.cmon.domain.Host;
import com.wellerix.cmon.domain.MetricContext;
import com.wellerix.cmon.firehose.ActivityStatCache;
import com.wellerix.cmon.firehose.AttemptStatCache;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.CMONSchema;
import com.wellerix.cmon.firehose.HostStatCache;
import com.wellerix.cmon.firehose.MetricCache;
import com.wellerix.cmon.firehose.MetricSchema;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.event.StateChange;
import com.wellerix.cmon.firehose.nozzle.AvroMetricRange;
import com.wellerix.cmon.firehose.nozzle.AvroTaskTrackerRange;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database queries for activities, attempts, hosts and their time-series
 * metrics.
 */
public class DBQuery {
  static ActivityStatCache activityStatCache = ActivityStatCache.getSingleton();
  static AttemptStatCache attemptStatCache = AttemptStatCache.getSingleton();

  final static Logger LOG = LoggerFactory.getLogger(DBQuery.class);

  final static MetricSchema CMONSCHEMA = CMONSchema.getSingleton();

  final static int ALL_METRICS = -1;
  final static long ANY_TIME = -1;
  final static long ALL_SAMPLES = -1;
  final static ActivityStatus ALL_ACTIVITIES = null;

  public static final Sort NO_SORTING = null;
  public static final int NO_PARTITIONING = -1;
  public static final Collection<Filter> NO_FILTERING = null;

  /***** query parameters ******/
  public static final String BUCKET_WIDTH_SECS = "bucketWidthSecs";
  public static final String START_TIME_MS = "startTimeMs";
  public static final String END_TIME_MS = "endTimeMs";
  public static final String METRIC_ID = "metricId";
  public static final String CONTEXT_KEY = "contextKey";

  static final long MAX_GRAPH_POINTS = CMONConfiguration.getSingleton()
      .getMaxGraphPoints();

  public static AvroTaskTrackerRange getTaskTrackerRange(String activityId,
      AvroMetricRange xmetric, AvroMetricRange ymetric) {
    DatabaseManager dbMan = DatabaseManager.getSingleton();
    EntityManager em = dbMan.createEntityManager();
    String query = DBContextQueryConstructor
        .getTaskTrackerCountQueryString(true);
    Query q = em.createNativeQuery(query);
    // Fixed metric ids bound into the native count query alongside the caller's two metric ranges.
    q.setParameter("tt_name_metric_id", 46);
    q.setParameter("parent_metric_id", 2001);
    q.setParameter("xmetric", xmetric.metric);
    q.setParameter("ymetric", ymetric.metric);
    q.setParameter("activityId", activityId);
    q.setParameter("xstart", xmetric.start);
    q.setParameter("xend", xmetric.end);
    q.setParameter("ystart", ymetric.start);
    q.setParameter("yend", ymetric.end);

    AvroTaskTrackerRange taskTrackerRange = new AvroTaskTrackerRange();
    // Maps each name from the first result column to the integer count in the second.
    taskTrackerRange.taskTrackerCountMap = new HashMap<String, Integer>();
    Iterator<Object[]> resultList = q.getResultList().listIterator();
    while (resultList.hasNext()) {
      Object[] result = resultList.next();
      taskTrackerRange.taskTrackerCountMap.put((String) result[0],
          ((Number) result[1]).intValue());
    }
    em.close();
    return taskTrackerRange;
  }

  public static Activity getActivity(String activityId) {
    DatabaseManager dbMan = DatabaseManager.getSingleton();
    EntityManager em = dbMan.createEntityManager();
    Activity activity = em.find(Activity.class, activityId);
    em.close();
    return activity;
  }

  public static Attempt getAttempt(String attemptId) {
    DatabaseManager dbMan = DatabaseManager.getSingleton();
    EntityManager em = dbMan.createEntityManager();
    Attempt attempt = em.find(Attempt.class, attemptId);
    em.close();
    return attempt;
  }

  /**
   * Returns all the child activities of the given parent, restricted to state
   * specified by status (unless status is null)
   */
  @Deprecated
  public static Collection<Activity> getChildActivitiesByStatus(
      String parentId, ActivityStatus status) {
    DatabaseManager dbMan = DatabaseManager.getSingleton();
    EntityManager em = dbMan.createEntityManager();
    String jpql = "SELECT a FROM " + Activity.class.getName() + " a"
        + " WHERE a.parent.id = :parentId";
    if (status != null) {
      jpql = jpql + " AND status = :status";
    }
    javax.persistence.Query query = em.createQuery(jpql);
    query.setParameter("parentId", parentId);
    if (status != null) {
      query.setParameter("status", status);
    }

    // we use a set here to collapse out duplicates, which should be
    // impossible, but hey...
    Set<Activity> activitySet = new HashSet<Activity>();
    for (Object o : (List<?>) query.getResultList()) {
      activitySet.add((Activity) o);
    }
    em.close();
    return activitySet;
  }

  /**
   * Gets all attempts of a given job
   */
  @Deprecated
  public static Collection<Attempt> getAttemptsByJobId(String jobId) {
    return getAttemptsByJobId(jobId, null);
  }

  @Deprecated
  public static Collection<Attempt> getAttemptsByJobId(String jobId,
      ActivityStatus status) {
    DatabaseManager dbMan = DatabaseManager.getSingleton();
    EntityManager em = dbMan.createEntityManager();
    String queryStr = "FROM " + Attempt.class.getName()
        + " WHERE activityId = :jobId";
    if (status != ALL_ACTIVITIES) {
      queryStr = queryStr + " AND status = :status";
    }

    Query query = em.createQuery(queryStr);
    query.setParameter("jobId", jobId);
    if (status != ALL_ACTIVITIES) {
      query.setParameter("status", status);
    }

    // we use a set here to collapse out duplicates, which should be
    // impossible, but hey...
    Set<Attempt> attemptSet = new HashSet<Attempt>();
    for (Object o : (List<?>) query.getResultList()) {
      attemptSet.add((Attempt) o);
    }
    em.close();
    return attemptSet;
  }

  public static void deleteAttempt(Attempt attempt) {
    EntityManager em = DatabaseManager.getSingleton().createEntityManager();
    try {
    em.getTransaction().begin();
    // Stats rows are deleted before the attempt row they belong to.
    em.createQuery(
        "DELETE FROM "
            + Attempt.AttemptStat.class.getName()
            + " WHERE attemptId = :id").setParameter("id",
        attempt.getAttemptName()).executeUpdate();
    em.createQuery("DELETE FROM " + Attempt.class.getName()
        + " WHERE attemptName = :name")
        .setParameter("name", attempt.getAttemptName()).executeUpdate();
    em.flush();
    em.getTransaction().commit();
    } finally {
      if (em.getTransaction().isActive()) {
        em.getTransaction().rollback();
      }
      em.close();
    }
  }

  public static abstract class PreActivityDeletionHook {
    public abstract void preDeletion(String activityId,
        Collection<Attempt> attempts);
  }

  /**
   * Deletes an activity and all of its children (e.g., a job and its tasks).
   * 
   * @param hook a callback which can be used to clean out entities that are
   *          dependent on the given attempts. May be null.
   */
  public static int deleteActivityRecursively(Activity activity,
      PreActivityDeletionHook hook) {

    int ret = 0;

    // Children are deleted first so that no child row is left pointing at a parent that is already
    // gone.
    for (Activity child : getChildActivitiesByStatus(activity.getId(),
        ALL_ACTIVITIES)) {
      ret += deleteActivityRecursively(child, hook);
    }

    // The hook sees the attempts before any of them are deleted, so it can still read them to
    // clean up dependent rows.
    Collection<Attempt> allAttempts = getAttemptsByJobId(activity.getId());
    if (hook != null) {
      hook.preDeletion(activity.getId(), allAttempts);
    }

    // Each attempt, and then the activity, is deleted in its own transaction, so a failure partway
    // through leaves the earlier deletions committed.
    for (Attempt attempt : allAttempts) {
      deleteAttempt(attempt);
    }

    EntityManager em = DatabaseManager.getSingleton().createEntityManager();
    try {
    em.getTransaction().begin();
    em.createQuery("DELETE FROM " + Activity.class.getName() + " WHERE id = :id")
        .setParameter("id", activity.getId()).executeUpdate();
    em.flush();
    em.getTransaction().commit();
    } finally {
      if (em.getTransaction().isActive()) {
        em.getTransaction().rollback();
      }
      em.close();
    }

    // Counts this activity plus all descendants that were deleted.
    return ret + 1;
  }

  public static Host getHost(String hostname) {
    EntityManager em = DatabaseManager.getSingleton().createEntityManager();
    Host host = em.find(Host.class, hostname);
    em.close();
    return host;
  }

  /**
   * Gets aggregateStats for a given metric over a time range. Works only for
   * metrics with a time-series type of aggregate.
   * 
   * @param context the context type to query
   * @param metricId the metric of the given context
   * @param startTime the start of the time range. If ANY_TIME, unbounded.
   * @param endTime the end of the time range. If ANY_TIME, unbounded.
   */
  @SuppressWarnings("unchecked")
  public static <T extends FhMetric> Collection<T> getTimeSeriesStats(
      Class<? extends FhMetric> context, String contextKey, int metricId,
      long startTime, long endTime) {
    return getTimeSeriesStats(context, contextKey, metricId, startTime,
        endTime, ALL_SAMPLES);
  }

  public static boolean isDownSamplingInDb() {
    return DatabaseManager.isUsingMySQL()
        && !CMONConfiguration.getSingleton()
            .getDisableInDbTimeSeriesDownsampling();
  }

  /**
   * Gets aggregateStats for a given metric over a time range. Works only for
   * metrics with a time-series type of aggregate. The samples returned have
   * gone through down-sampling to make sure the number of samples returned are
   * less than the given maxSamples.
   * 
   * @param context the context type to query
   * @param metricId the metric of the given context
   * @param startTime the start of the time range. If ANY_TIME, unbounded.
   * @param endTime the end of the time range. If ANY_TIME, unbounded.
   * @param maxSamples max number of samples expected to be returned
   */
  @SuppressWarnings("unchecked")
  public static <T extends FhMetric> Collection<T> getTimeSeriesStats(
      Class<? extends FhMetric> context, String contextKey, int metricId,
      long startTime, long endTime, long maxSamples) {
    Collection<T> ret = null;
    EntityManager em = DatabaseManager.getSingleton().createEntityManager();

    // Down-sampling in the database needs MySQL date functions and a single metric; on other
    // databases, when it is turned off in configuration, or for all metrics, every matching row is
    // loaded and reduced in memory instead.
    if (isDownSamplingInDb() && metricId > 0) {
      ret = getTimeSeriesStatsDataInDB(context, contextKey, metricId,
          startTime, endTime, maxSamples, em);
    } else {
      ret = getTimeSeriesStatsData(context, contextKey, metricId, startTime,
          endTime, maxSamples, em);
    }

    em.close();
    return ret;
  }

  /**
   * Gets aggregateStats for a given metric over a time range. Works only for
   * metrics with a time-series type of aggregate. This variant loads all
   * matching samples and down-samples them in memory.
   * 
   * @param context the context type to query
   * @param metricId the metric of the given context
   * @param startTime the start of the time range. If ANY_TIME, unbounded.
   * @param endTime the end of the time range. If ANY_TIME, unbounded.
   */
  @SuppressWarnings("unchecked")
  private static <T extends FhMetric> Collection<T> getTimeSeriesStatsData(
      Class<? extends FhMetric> context, String contextKey, int metricId,
      long startTime, long endTime, long maxSamples, EntityManager em) {

    StringBuilder queryString = new StringBuilder();
    queryString.append("FROM ");
    queryString.append(context.getName());
    queryString.append(" WHERE contextKey = :contextKey");
    // A metricId of zero or below, such as ALL_METRICS, returns every metric of the context.
    if (metricId > 0) {
      queryString.append(" AND metricId = :metricId");
    }

    // Checked before the query is built, so an empty or reversed window never reaches the
    // database; with either bound open the window is never treated as empty.
    if (startTime != ANY_TIME && endTime != ANY_TIME && startTime >= endTime) {
      // If there is no data to return, return an empty ArrayList instead of
      // executing the query.
      return new ArrayList<T>();
    }
    if (startTime != ANY_TIME) {
      queryString.append(" AND timestamp >= :startTime ");
    }
    if (endTime != ANY_TIME) {
      queryString.append(" AND timestamp <= :endTime ");
    }

    javax.persistence.Query timeStats = em.createQuery(queryString.toString());
    timeStats.setParameter("contextKey", contextKey);

    if (metricId > 0) {
      timeStats.setParameter("metricId", metricId);
    }
    if (startTime != ANY_TIME) {
      timeStats.setParameter("startTime", new Date(startTime),
          TemporalType.TIMESTAMP);
    }
    if (endTime != ANY_TIME) {
      timeStats.setParameter("endTime", new Date(endTime),
          TemporalType.TIMESTAMP);
    }

    ArrayList<T> allSamples = new ArrayList();
    for (Object o : (List<?>) timeStats.getResultList()) {
      allSamples.add((T) (FhMetric) o);

    }
    // Down-sample in memory.
    return downSampleMetrics(allSamples, maxSamples);
  }

  /**
   * MySQL-specific down-sampling: each row's timestamp is rounded down to a multiple of
   * bucketWidthSecs since the epoch, and rows sharing that value are aggregated. The HAVING clause
   * drops the first bucket when its rounded start falls before the requested start, since that
   * bucket holds only part of its samples.
   */
  protected static String generateDownsamplingQuery(String table) {
    StringBuilder query = new StringBuilder();
    query.append("SELECT ");
    query.append("id, contextKey, metricId, schemaId, ");
    query.append("date_sub(timestamp, interval (");
    query.append("unix_timestamp(timestamp) % ");
    query.append(":" + BUCKET_WIDTH_SECS + ")");
    query.append(" second) as quantizedTimestamp, ");
    query.append("min(timestamp) as timestamp, ");
    query.append("max(endTime) as endTime, ");
    query.append("avg(average) as average, ");
    query.append("avg(lastValue) as lastValue, ");
    query.append("max(mTime) as mTime, ");
    query.append("max(maximum) as maximum, ");
    query.append("min(minimum) as minimum, ");
    query.append("sum(nSamples) as nSamples, ");
    query.append("min(startTime) as startTime, ");
    query.append("avg(stddev) as stddev, ");
    query.append("min(stepSec) as stepSec, ");
    query.append("sum(totalValue) as totalValue, ");
    query.append("avg(valLong) as valLong, ");
    // stateIdx and valString are not aggregated, so the row each group reports them from is left
    // to the database.
    query.append("stateIdx, ");
    query.append("valString ");
    query.append("FROM " + table + " ");
    query.append("WHERE contextKey = :" + CONTEXT_KEY + " ");
    query.append("AND metricId = :" + METRIC_ID + " ");
    query.append("AND timestamp between :" + START_TIME_MS + " ");
    query.append("AND :" + END_TIME_MS + " ");
    query.append("GROUP BY quantizedTimestamp ");
    query.append("HAVING quantizedTimestamp >= :" + START_TIME_MS);
    return query.toString();
  }

  /**
   * Gets aggregateStats for a given metric over a time range. Works only for
   * metrics with a time-series type of aggregate. This variant down-samples
   * in the database by grouping samples into fixed-width time buckets.
   * 
   * @param context the context type to query
   * @param metricId the metric of the given context
   * @param startTime the start of the time range. If ANY_TIME, one hour before
   *          the end time.
   * @param endTime the end of the time range. If ANY_TIME, now.
   */
  @SuppressWarnings("unchecked")
  private static <T extends FhMetric> Collection<T> getTimeSeriesStatsDataInDB(
      Class<? extends FhMetric> context, String contextKey, int metricId,
      long startTime, long endTime, long maxSamples, EntityManager em) {

    // Instead of throwing an exception when handling time-series requests with
    // unbounded start or end time, we set the end time to now and the start
    // time to one hour before the end time.
    if (endTime == ANY_TIME) {
      LOG.warn("Time-series request end time set to ANY_TIME.");
      endTime = System.currentTimeMillis();
    }
    if (startTime == ANY_TIME) {
      LOG.warn("Time-series request start time set to ANY_TIME.");
      startTime = endTime - TimeUnit.HOURS.toMillis(1);
    }
    // ANY_TIME and ALL_SAMPLES are both -1, so this also catches an unlimited sample request. A
    // non-positive maxSamples other than -1 is not caught here and would make the division below
    // fail or go negative.
    if (maxSamples == ANY_TIME || maxSamples > MAX_GRAPH_POINTS) {
      // Cap the number of samples at the configured maximum.
      LOG.info("Reducing maxSamples from " + maxSamples + " to "
          + MAX_GRAPH_POINTS);
      maxSamples = MAX_GRAPH_POINTS;
    }

    // Checked after the defaults are filled in, so an open start always yields a one-hour window
    // and never reaches this return.
    if (startTime >= endTime) {
      // If there is no data to return, return an empty ArrayList instead of
      // executing the query.
      return new ArrayList<T>();
    }

    // width = (endTime - startTime) / numDesiredBuckets, in seconds.
    long bucketWidthSecs = TimeUnit.MILLISECONDS.toSeconds((endTime - startTime)
        / maxSamples);
    // Prevents down-sampling to zero width buckets.
    if (bucketWidthSecs == 0) {
      bucketWidthSecs = 1;
    }

    // The native query uses the simple class name as the table name, so each entity class must map
    // to a table of exactly that name.
    String[] classPath = context.getName().split("\\.");
    String table = classPath[classPath.length - 1];

    String queryString = generateDownsamplingQuery(table);

    javax.persistence.Query query = em
        .createNativeQuery(queryString, context);
    query.setParameter(BUCKET_WIDTH_SECS, bucketWidthSecs);
    query.setParameter(CONTEXT_KEY, contextKey);
    query.setParameter(METRIC_ID, metricId);
    query.setParameter(START_TIME_MS, new Date(startTime),
        TemporalType.TIMESTAMP);
    query.setParameter(END_TIME_MS, new Date(endTime), TemporalType.TIMESTAMP);

    return (Collection<T>) query.getResultList();
  }

  /**
   * Downsamples the given list of metrics if the list is larger than the
   * maxSamples. Each down-sampled sample will merge the neighboring samples
   * using the mergeAcrossTime functionality.
   * 
   * @param allSamples Sorted list of all metrics sampled over the time period
   *          requested.
   * @param maxSamples Maximum number of down-samples the output is limited to.
   * @return A collection of down-samples with maxSamples only if the number of
   *         original samples is larger than maxSamples, otherwise, the original
   *         list of samples.
   */
  public static <T extends FhMetric> Collection<T> downSampleMetrics(
      ArrayList<T> allSamples, long maxSamples) {
    // A limit of zero gives an empty result rather than a division by zero in segmentDuration.
    if (maxSamples == 0) {
      // This is somewhat a special case, so return an empty list.
      return new ArrayList<T>();
    }
    // Down-sampling runs only when a limit is set, there is data, and the data exceeds the limit;
    // every other case returns the input list itself.
    if (!(maxSamples == ALL_SAMPLES || allSamples.isEmpty() || allSamples
        .size() <= maxSamples)) {

      // Calculate the timestamp range in order to calculate the duration each
      // sample segment represents.
      long samplesStartTime = allSamples.get(0).getTimestamp().getTime();
      long samplesEndTime = allSamples.get(allSamples.size() - 1)
          .getTimestamp().getTime();

      // Need to +1 for the number of *steps* to be = maxSamples
      double segmentDuration = (samplesEndTime - samplesStartTime + 1)
          / (double) maxSamples;

      Collection<T> downSamples = new ArrayList<T>();
      // Starts at -1 so the first sample, whose segment is always 0, never matches and always
      // opens a new segment.
      long curSegment = -1;
      T curMetric = null;
      for (T metric : allSamples) {
        long metricTimestamp = metric.getTimestamp().getTime();
        // Index of the time segment this sample falls in, counted from the first sample. Example:
        // start 0, end 999, maxSamples 10 gives segmentDuration 100.0, so a sample at 450 lands in
        // segment 4 and one at 999 in segment 9. Samples must be sorted by timestamp, or a segment
        // can be emitted twice.
        int metricSegment = (int) ((metricTimestamp - samplesStartTime) / segmentDuration);
        // Samples in the same segment are folded into the first one of that segment, so the entity
        // added to downSamples is changed in place and the input list's objects are reused, not
        // copied.
        if (metricSegment == curSegment) {
          curMetric.mergeAcrossTime(metric);
        } else {
          curMetric = metric;
          curSegment = metricSegment;
          downSamples.add(curMetric);
        }
      }

      return downSamples;
    }
    // If there are no samples, or # samples <= maxSample requested, just return
    // the list of samples.
    return allSamples;
  }

  /**
   * Delete anything older than a given cutoff
   */
  public static void expireTimeSeries(long hours) {
    // Example: 24 hours gives a cutoff 86400000 ms before now.
    long ms = hours * 60 * 60 * 1000;

    long now = System.currentTimeMillis();
    long cutoff = now - ms;
    EntityManager em = DatabaseManager.getSingleton().createEntityManager();
    em.getTransaction().begin();
    // All four time-series tables are purged in one transaction, so the commit removes them
    // together.
    for (Class<?> klass : Arrays.asList(Attempt.AttemptTimeSeries.class,
        Host.HostTimeSeries.class, Cluster.ClusterTimeSeries.class,
        Activity.ActivityTimeSeries.class)) {
      em.createQuery("DELETE FROM " + klass.getName()
          + " WHERE timestamp < :cutoff")
          .setParameter("cutoff", new Date(cutoff)).executeUpdate();
    }
    em.flush();
    em.getTransaction().commit();
    em.close();
  }

  @SuppressWarnings("unchecked")
  public static List<FhMetric> getLatestStats(EntityManager em, Class<?> klass,
      String contextKey) {
    javax.persistence.Query query = em.createQuery("FROM " + klass.getName()
        + " WHERE contextKey = :key");
    query.setParameter("key", contextKey);
    return query.getResultList();
  }

  @SuppressWarnings("unchecked")
  public static Collection<Host.HostTimeSeries> getHostStats(String hostname) {
    return getTimeSeriesStats(Host.HostTimeSeries.class, hostname,
        ALL_METRICS, ANY_TIME, ANY_TIME);
  }

  @SuppressWarnings("unchecked")
  public static List<Host> getAllHosts(boolean ordered) {
    List<Host> ret = new ArrayList<Host>();

    EntityManager em = DatabaseManager.getSingleton().createEntityManager();
    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder.append("FROM ");
    queryBuilder.append(Host.class.getName());
    if (ordered) {
      queryBuilder.append(" ORDER BY hostname");
    }
    javax.persistence.Query hostQuery = em.createQuery(queryBuilder.toString());
    for (Object o : (List<?>) hostQuery.getResultList()) {
      ret.add((Host) o);
    }

    em.close();
    return ret;
  }

  // returns an unordered list of the hosts.
  public static ContextReportList<Host> getAllHosts() {
    List<Host> hosts = getAllHosts(false);
    return DBQuery.makeReportList(hosts, NO_PARTITIONING, NO_PARTITIONING, ContextType.HOST,
        HostStatCache.getSingleton());
  }

  @SuppressWarnings("unchecked")
  protected static boolean flexiCompare(FhMetric stat, Filter filter) {
    FhMetric mockFhMetric;
    int compareResults; // -1 -> lt, 0 -> eq, 1 -> gt
    Date now = new Date();
    // The filter value arrives as text and is parsed according to the metric's schema type, so a
    // value that does not parse as that type throws.
    MetricSchema.MetricType type = CMONSCHEMA.getMetricInfo(filter.attribute)
        .getType();
    switch (type) {
    case LONG:
    case TIMESTAMP:
      mockFhMetric = new FhMetric("mock", filter.attribute,
          Long.parseLong(filter.value.toString()), now, CMONSchema
              .getSingleton());
      compareResults = stat.compareTo(mockFhMetric);
      break;
    case STATE:
      StateChange mockStateChange = new StateChange();
      mockStateChange.state_idx = Integer.parseInt(filter.value.toString());
      mockFhMetric = new FhMetric("mock", filter.attribute, new FhStateChange(
          mockStateChange), now, CMONSchema.getSingleton());
      compareResults = stat.compareTo(mockFhMetric);
      break;
    case STRING:
      // A LIKE filter must match the whole string value; a match is mapped to 0 so the EQ rule
      // below accepts it.
      if (filter.compareType == CompareType.LIKE) {
        // LIKE filters are matched as Java regular expressions.
        Pattern p = Pattern.compile(filter.value.toString());
        compareResults = p.matcher(stat.getValString()).matches() ? 0 : -1;
        break;
      } else {
        mockFhMetric = new FhMetric("mock", filter.attribute, filter.value
            .toString(), now, CMONSchema.getSingleton());
        compareResults = stat.compareTo(mockFhMetric);
      }
      break;
    case COUNTER:
    case GAUGE:
      // a blend of string and long, as we need to check which aggregates
      // to check on, and then compare the aggregates to the value.
      float value = Float.parseFloat(filter.value.toString());
      // For counters and gauges every aggregate of the mock record is set to the filter value, so
      // the selector decides which aggregate of the stat is compared.
      mockFhMetric = new FhMetric("mock", filter.attribute,
          new FhArchiveRecord(now, now, now, 1, value, value, value, value,
              value, 1, type == MetricSchema.MetricType.GAUGE ? true : false), now,
          CMONSchema.getSingleton());
      compareResults = stat.compareTo(mockFhMetric, filter.selector);
      break;
    default:
      throw new FlexiCompareException("Unable to compare "
          + stat.getClass().toString());
    }
    // compareResults follows compareTo: negative when the stat is smaller than the filter value,
    // zero when equal, positive when larger.
    switch (filter.compareType) {
    case LIKE: // fall through
    case EQ:
      return 0 == compareResults;
    case NE:
      return 0 != compareResults;
    case LT:
      return 0 > compareResults;
    case GT:
      return 0 < compareResults;
    case LTE:
      return 0 >= compareResults;
    case GTE:
      return 0 <= compareResults;
    default:
      throw new FlexiCompareException("Invalid filter comparison type:"
          + filter.compareType);
    }
  }

  public static ContextReportList<Activity> getActivities(
      Collection<Filter> filters, Sort sortBy, int startEntry, int endEntry,
      int maxActivities) {
    String queryString = DBContextQueryConstructor.constructContextQueryString(
        ContextType.ACTIVITY, filters, sortBy);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Generated query for getActivities: " + queryString);
    }
    EntityManager em = DatabaseManager.getSingleton().createEntityManager();
    javax.persistence.Query q = em.createNativeQuery(queryString);

    // startEntry is a row offset sent to the database; maxActivities caps the rows fetched.
    if (startEntry != NO_PARTITIONING) {
      q.setFirstResult(startEntry);
    }
    q.setMaxResults(maxActivities);

    @SuppressWarnings("unchecked")
    List<String> act_ids = q.getResultList();
    em.close();
    if (act_ids == null) {
      LOG.error("Query (" + queryString + ") returned null");
      act_ids = new ArrayList<String>();
    }
    List<Activity> activities = new ArrayList<Activity>(act_ids.size());
    // Calculate the number of processed activities
    int requested = maxActivities;
    // With an end entry, the page size is end minus start; without one, all fetched rows up to
    // maxActivities are kept.
    if (endEntry != NO_PARTITIONING) {
      requested = endEntry - (startEntry == NO_PARTITIONING ? 0 : startEntry);
    }
    // make sure we don't exceed boundaries
    int sublistSize = Math.min(act_ids.size(), requested);
    for (String act : act_ids.subList(0, sublistSize)) {
      Activity a = new Activity(act);
      activities.add(a);
    }
    // approximate total count, needed for paging support
    int totalCount = act_ids.size()
        + (startEntry == NO_PARTITIONING ? 0 : startEntry);
    return new ContextReportList<Activity>(activities, totalCount,
        ContextType.ACTIVITY, activityStatCache);
  }

  public static List<String> getContextIds(ContextType contextType,
      Collection<Filter> filters, Sort sortBy) {
    EntityManager em = DatabaseManager.getSingleton().createEntityManager();

    String queryString = DBContextQueryConstructor.constructContextQueryString(
        contextType, filters, sortBy);

    javax.persistence.Query q = em.createNativeQuery(queryString);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Generated query for getContextIds:" + queryString);
    }
    @SuppressWarnings("unchecked")
    List<String> contextIds = q.getResultList();
    em.close();

    return contextIds;
  }

  protected static <T extends MetricContext> ContextReportList<T> makeReportList(
      List<T> allContexts, int startEntry, int endEntry, ContextType type,
      MetricCache<T, ?> cache) {
    int totalCount = allContexts.size();

    // Paging applies only when at least one bound is non-negative. An out-of-range start falls
    // back to 0 and an out-of-range end to the full size; a start past the end makes subList
    // throw.
    if (startEntry >= 0 || endEntry >= 0) {
      int from = startEntry;
      int to = endEntry;
      if (from < 0 || from >= totalCount) {
        from = 0;
      }

      if (to < 0 || to > totalCount) {
        to = totalCount;
      }

      return new ContextReportList<T>(allContexts.subList(from, to),
          totalCount, type, cache);
    } else {
      return new ContextReportList<T>(allContexts, totalCount, type, cache);
    }
  }

  /**
   * Attribute 2008 is compared against the STARTED ordinal; only the first filter on that
   * attribute is checked.
   */
  protected static boolean hasRunningOnly(Collection<Filter> filters) {
    if (filters != DBQuery.NO_FILTERING) {
      for (Filter f : filters) {
        if (f.attribute == 2008) {
          return f.compareType.equals(CompareType.EQ)
              && f.value.equals(String.valueOf(ActivityStatus.STARTED.ordinal()));
        }
      }
    }
    return false;
  }

  private static String getParentId(Collection<Filter> filters) {
    if (filters != DBQuery.NO_FILTERING) {
      for (Filter filter : filters) {
        // Attribute 2001 holds the parent id; the first such filter wins.
        if (filter.attribute == 2001) {
          return filter.value.toString();
        }
      }
    }
    LOG.error("Parent ID not specified as a filter");
    return null;
  }

  public static ContextReportList<Attempt> getAttempts(
      Collection<Filter> filters, Sort sortBy, int startEntry, int endEntry,
      int maxAttempts) {

    String parentId = getParentId(filters);
    // Attempts can only be listed under a parent, so a missing or empty parent filter is rejected
    // before any query runs.
    Preconditions.checkState(parentId != null && !parentId.equals(""),
        "The parent ID is a required filter");

    EntityManager em = DatabaseManager.getSingleton().createEntityManager();
    String queryString = DBContextQueryConstructor.constructContextQueryString(
        ContextType.ATTEMPT, filters, sortBy);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Generated query for getAttempts: " + queryString);
    }
    javax.persistence.Query q = em.createNativeQuery(queryString);

    if (startEntry != NO_PARTITIONING) {
      q.setFirstResult(startEntry);
    }
    q.setMaxResults(maxAttempts);

    @SuppressWarnings("unchecked")
    List<String> attempt_ids = q.getResultList();
    em.close();
    if (attempt_ids == null) {
      LOG.error("Query (" + queryString + ") returned null");
      attempt_ids = new ArrayList<String>();
    }
    List<Attempt> attempts = new ArrayList<Attempt>(attempt_ids.size());
    // Calculate the number of processed attempts
    int requested = maxAttempts;
    // Unlike getActivities, the page size here is also capped by maxAttempts.
    if (endEntry != NO_PARTITIONING) {
      requested = endEntry - (startEntry == NO_PARTITIONING ? 0 : startEntry);
      requested = Math.min(maxAttempts, requested);
    }

    // make sure we don't exceed boundaries
    int sublistSize = Math.min(attempt_ids.size(), requested);
    for (String act : attempt_ids.subList(0, sublistSize)) {
      Attempt a = new Attempt(act);
      attempts.add(a);
    }
    // approximate total count, needed for paging support
    int totalCount = attempt_ids.size()
        + (startEntry == NO_PARTITIONING ? 0 : startEntry);
    return new ContextReportList<Attempt>(attempts, totalCount,
        ContextType.ATTEMPT, attemptStatCache);
  }

  public static ContextHeatMap getHeatMapData(ContextType contextType,
      Collection<Filter> filters, Sort sortBy, MetricSelector xMetric,
      int numXAxisBuckets, MetricSelector yMetric, int numYAxisBuckets) {
    HeatMapGenerator heatMapGen = new HeatMapGenerator(contextType, filters,
        sortBy, xMetric, numXAxisBuckets, yMetric, numYAxisBuckets);
    return heatMapGen.generateHeatMap();
  }
}
