package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.RelatedWorkLink;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.ImpalaCorruptProfileException;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which wraps an Avro AvroImpalaQuery instance, adding some metadata and
 * convenience methods. The completeness of individual ImpalaQuery instances will vary
 * depending on whether profile data is available for them.
 */
public class ImpalaQuery implements Work {
  private static Logger LOG =  LoggerFactory.getLogger(ImpalaQuery.class);


  /** Marker value for when a field's value is unknown. */
  public static final String UNKNOWN = "Unknown";

  /** The maximum length of an Impala Query statement that will be stored in an ImpalaQuery instance. */
  private static final int IMPALA_QUERY_LENGTH = CMONConfiguration.getSingleton().getImpalaQueryMaxLength();

  private final AvroImpalaQuery avroImpalaQuery;
  private List<RelatedWorkLink> externalLinks = Lists.newArrayList();
  private List<RelatedWorkLink> appLinks = Lists.newArrayList();

  /**
   * Constructor -- wraps the given avroImpalaQuery.
   */
  public ImpalaQuery(AvroImpalaQuery avroImpalaQuery) {
    Preconditions.checkNotNull(avroImpalaQuery);
    // The wrapped record is modified in place: its statement is cut to IMPALA_QUERY_LENGTH
    // characters (with a trailing ellipsis) and interned, so identical statements across many
    // queries share one String.
    String statement = StringUtils.abbreviate(avroImpalaQuery.getStatement(), IMPALA_QUERY_LENGTH);
    // A null statement would make this throw, since abbreviate passes null through and intern is
    // then called on it.
    avroImpalaQuery.setStatement(statement.intern());
    this.avroImpalaQuery = avroImpalaQuery;
  }

  /**
   * Constructor -- sets the avroImpalaQuery, the external links and the app links.
   */
  public ImpalaQuery(AvroImpalaQuery avroImpalaQuery, List<RelatedWorkLink> externalLinks, List<RelatedWorkLink> appLinks) {
    // Same truncation and interning as the single-argument constructor; the link lists are kept by
    // reference, not copied.
    Preconditions.checkNotNull(avroImpalaQuery);
    Preconditions.checkNotNull(externalLinks);
    Preconditions.checkNotNull(appLinks);
    String statement = StringUtils.abbreviate(avroImpalaQuery.getStatement(), IMPALA_QUERY_LENGTH);
    avroImpalaQuery.setStatement(statement.intern());
    this.avroImpalaQuery = avroImpalaQuery;
    this.externalLinks = externalLinks;
    this.appLinks = appLinks;
  }

  /**
   * Copy constructor. Creates a new ImpalaQuery with the same wrapped avroImpalaQuery.
   */
  public ImpalaQuery(ImpalaQuery wrapper) {
    // Shares the same AvroImpalaQuery and the same link lists, so changes made through either
    // wrapper show in both; the statement is abbreviated again, which leaves an already short
    // statement unchanged.
    this(wrapper.avroImpalaQuery, wrapper.getExternalLinks(), wrapper.getAppLinks());
  }

  /**
   * Translate a possibly fragmentary {@link ImpalaRuntimeProfile} to an {@link ImpalaQuery}. Fields that
   * have not been written to underlying profile will be set to {@link #UNKNOWN}.
   *
   * @param profile the profile to create the query info. Not null.
   * @return a new ImpalaQuery instance. Not null.
   */
  public static ImpalaQuery fromProfile(ImpalaRuntimeProfile profile) {
    return ImpalaQuery.fromProfile(profile,
        profile.getRuntimeProfile(),
        profile.getServiceName(),
        profile.getFrontEndHostId(),
        profile.getDefaultStartTime(),
        profile.getDefaultEndTime(),
        profile.getDateTimeFormatters(),
        profile.getMillisecondTimeFormatter());
  }
  /**
   * This exposes {@link #fromProfile(ImpalaRuntimeProfile, TRuntimeProfileTree, String, String, Instant, Instant, List, DateTimeFormatter)} for callers
   * that do not want to load from an instance of {@link ImpalaRuntimeProfile}.
   */
  public static ImpalaQuery fromProfile(TRuntimeProfileTree tRuntimeProfileTree, String serviceName, String frontEndHostId, Instant defaultStartTime, Instant defaultEndTime, List<DateTimeFormatter> timeFormats, DateTimeFormatter millisecondTimeFormatter) {
    // A null profile makes the private overload build the tree from the thrift data instead of
    // reusing a cached one.
    return fromProfile(null,
        tRuntimeProfileTree,
        serviceName,
        frontEndHostId,
        defaultStartTime,
        defaultEndTime,
        timeFormats,
        millisecondTimeFormatter);
  }

  /**
   * Builds the record from whatever the profile tree holds; missing summary fields fall back to
   * UNKNOWN and missing times to the given defaults.
   */
  private static ImpalaQuery fromProfile(ImpalaRuntimeProfile impalaRuntimeProfile, TRuntimeProfileTree tRuntimeProfileTree, String serviceName, String frontEndHostId, Instant defaultStartTime, Instant defaultEndTime, List<DateTimeFormatter> timeFormats, DateTimeFormatter millisecondTimeFormatter) {
    Preconditions.checkNotNull(tRuntimeProfileTree);
    ImpalaRuntimeProfileTree tree; 

    // Reuses the profile's already parsed tree when one is available, otherwise converts the
    // thrift tree here.
    if(impalaRuntimeProfile == null) {
      tree = ImpalaRuntimeProfileUtils.convertThriftProfileToTree(tRuntimeProfileTree);
    } else {
      tree = impalaRuntimeProfile.getImpalaRuntimeProfileTree();
    }

    Map<String, String> summaryMap = tree.getSummaryMap();

    // Set when either time came from a default rather than the profile, so consumers can tell the
    // times are approximate.
    boolean estimatedTimes = false;
    Instant startTime = tree.getStartTime(timeFormats, millisecondTimeFormatter);
    if (startTime == null) {
      startTime = defaultStartTime;
      estimatedTimes = true;
    }
    Instant endTime = tree.getEndTime(timeFormats, millisecondTimeFormatter);
    // defaultEndTime may itself be null, which leaves the query looking still executing.
    if (endTime == null) {
      endTime = defaultEndTime;
      estimatedTimes = true;
    }
    Long rowsProduced = tree.getRowsProduced();

    // Statement is truncated and interned here too, so the constructor's second abbreviate has no
    // further effect.
    String statement = summaryMap.get("Sql Statement");
    if (statement == null) {
      statement = UNKNOWN;
    } else {
      statement = StringUtils.abbreviate(statement, IMPALA_QUERY_LENGTH).intern();
    }

    String user = summaryMap.get("User");
    if (user == null) {
      user = UNKNOWN;
    }

    String database = summaryMap.get("Default Db");
    if (database == null) {
      database = UNKNOWN;
    }

    // Type and state default to the upper-case "UNKNOWN", unlike UNKNOWN used for user, statement
    // and database; comparisons on these fields must allow for both spellings.
    String queryType = summaryMap.get("Query Type");
    if (queryType == null) {
      queryType = "UNKNOWN";
    }

    String queryState = summaryMap.get("Query State");
    if (queryState == null) {
      queryState = "UNKNOWN";
    }

    Duration duration = tree.getDuration(timeFormats);

    // A null startTime (no profile start and no default) throws NullPointerException here, which
    // is not turned into ImpalaCorruptProfileException.
    try {
      return new ImpalaQuery(AvroImpalaQuery.newBuilder()
        .setQueryId(tree.getQueryId())
        .setStatement(statement)
        .setQueryType(queryType)
        .setStartTimeMillis(startTime.getMillis())
        .setEndTimeMillis((endTime == null)? null: endTime.getMillis())
        .setQueryState(queryState)
        .setRowsProduced(rowsProduced)
        .setUser(user)
        .setDefaultDatabase(database)
        .setDurationMillis((duration == null)? null: duration.getMillis())
        .setServiceName(serviceName)
        .setFrontEndHostId(frontEndHostId)
        .setEstimatedTimes(estimatedTimes)
        .setRuntimeProfileAvailable(tree.isWellFormed(timeFormats))
        .setSyntheticAttributes(Maps.<String, String>newHashMap())
        .build());
    } catch (IllegalArgumentException e) {
      // Builder validation failures, such as a required field left null, are reported as a corrupt
      // profile.
      throw new ImpalaCorruptProfileException("Invalid query info: " + e.getMessage());
    }
  }

  /**
   * @see AvroImpalaQuery#queryId
   */
  public String getQueryId() {
    return avroImpalaQuery.getQueryId();
  }

  /**
   * @see AvroImpalaQuery#statement
   */
  public String getStatement() {
    return avroImpalaQuery.getStatement();
  }

  /**
   * @see AvroImpalaQuery#queryType
   */
  public String getQueryType() {
    return avroImpalaQuery.getQueryType();
  }

  /**
   * @see AvroImpalaQuery#startTimeMillis
   */
  @Override
  public Instant getStartTime() {
    return new Instant(avroImpalaQuery.getStartTimeMillis());
  }

  /**
   * @see AvroImpalaQuery#endTimeMillis
   */
  @Override
  public Instant getEndTime() {
    if (avroImpalaQuery.getEndTimeMillis() == null) {
      return null;
    }
    return new Instant(avroImpalaQuery.getEndTimeMillis());
  }

  /**
   * @see AvroImpalaQuery#queryState
   */
  public String getQueryState() {
    return avroImpalaQuery.getQueryState();
  }

  /**
   * @see AvroImpalaQuery#rowsProduced
   */
  public Long getRowsProduced() {
    return avroImpalaQuery.getRowsProduced();
  }

  @Override
  public Map<String, String> getSyntheticAttributes() {
    // Read-only view; writes must go through setSyntheticAttributes, which replaces the whole map.
    return Collections.unmodifiableMap(avroImpalaQuery.getSyntheticAttributes());
  }

  /**
   * Set the syntheticAttributes for this ImpalaQuery. This is intended to be a map of key,value
   * parts of an attribute that does not correspond to any top level fields but we have
   * to make it searchable.
   */
  @Override
  public void setSyntheticAttributes(
      ImmutableMap<String, String> syntheticAttributes) {
    Preconditions.checkNotNull(syntheticAttributes);
    // Only logs when a completed query already had attributes; the replacement still happens.
    if (isCompleted() && avroImpalaQuery.getSyntheticAttributes().size() > 0) {
      LOG.info("Updated completed query syntheticAttributes " + getQueryId());
    }
    avroImpalaQuery.setSyntheticAttributes(syntheticAttributes);
  }

  /**
   * @see AvroImpalaQuery#serviceName
   */
  @Override
  public String getServiceName() {
    return avroImpalaQuery.getServiceName();
  }

  /**
   * @see AvroImpalaQuery#frontEndHostId
   */
  public String getFrontEndHostId() {
    return avroImpalaQuery.getFrontEndHostId();
  }

  /**
   * @see AvroImpalaQuery#user
   */
  @Override
  public String getUser() {
    return avroImpalaQuery.getUser();
  }

  /**
   * @see AvroImpalaQuery#defaultDatabase
   */
  public String getDefaultDatabase() {
    return avroImpalaQuery.getDefaultDatabase();
  }

  /**
   * @see AvroImpalaQuery#durationMillis
   */
  public Duration getDuration() {
    if (avroImpalaQuery.getDurationMillis() == null) {
      return null;
    }
    return Duration.millis(avroImpalaQuery.getDurationMillis());
  }

  /**
   * @see AvroImpalaQuery#estimatedTimes
   */
  public boolean hasEstimatedTimes() {
    return avroImpalaQuery.getEstimatedTimes();
  }

  /**
   * The query is cancelable if the query is still executing.
   */
  public boolean isCancelable() {
    return !isCompleted();
  }

  /**
   * See {@link com.wellerix.cmf.model.Work#getPool()}.
   */
  @Override
  public String getPool() {
    // Null when no "pool" synthetic attribute has been set.
    return avroImpalaQuery.getSyntheticAttributes().get("pool");
  }
  /**
   * Method returns true if this impala query was cancelled by a user. This is
   * decided by using {@link #getSyntheticAttributes()} to get information about
   * {@link AvroImpalaQuery#getQueryState()} and query status:
   * If query state is EXCEPTION and query_status starts with "Cancelled"
   * then query canceled by user
   */
  public boolean getIsCanceled() {
    // A missing query_status makes startsWithIgnoreCase false, so an EXCEPTION state with no
    // status counts as failed, not canceled.
    final String queryStatus = avroImpalaQuery.getSyntheticAttributes().get("query_status");
    final String queryState = avroImpalaQuery.getQueryState();
    return StringUtils.equalsIgnoreCase(queryState, "EXCEPTION") && StringUtils.startsWithIgnoreCase(queryStatus, "Cancelled");
  }

  /**
   * Method returns true if this impala query was failed
   * If query state is EXCEPTION and query_status does NOT start with "Cancelled"
   * then query failed
   */
  public boolean getIsFailed() {
    final String queryStatus = avroImpalaQuery.getSyntheticAttributes().get("query_status");
    final String queryState = avroImpalaQuery.getQueryState();
    return StringUtils.equalsIgnoreCase(queryState, "EXCEPTION") && !StringUtils.startsWithIgnoreCase(queryStatus, "Cancelled");
  }
  /**
   * @see AvroImpalaQuery#runtimeProfileAvailable
   */
  public boolean getRuntimeProfileAvailable() {
    return avroImpalaQuery.getRuntimeProfileAvailable();
  }

  /**
   * @return true if all query details have been populated.
   */
  @Override
  public boolean haveDetails() {
    // Details are tied only to whether the runtime profile is available.
    return getRuntimeProfileAvailable();
  }

  /**
   * @see AvroImpalaQuery#runtimeProfileAvailable
   */
  public void setRuntimeProfileAvailable(boolean available) {
    avroImpalaQuery.setRuntimeProfileAvailable(available);
  }

  /**
   * A query is completed if it has an endTime.
   */
  public boolean isCompleted() {
    return getEndTime() != null;
  }

  /**
   * A query is executing if it does not have an endTime
   */
  public boolean isExecuting() {
    return !isCompleted();
  }

  /**
   * @see AvroImpalaQuery
   */
  @JsonIgnore
  @com.fasterxml.jackson.annotation.JsonIgnore
  public AvroImpalaQuery getAvroImpalaQuery() {
    return avroImpalaQuery;
  }

  /**
   * Returns a copy with the flag overridden; the wrapped record is left unchanged.
   */
  public AvroImpalaQuery getAvroImpalaQuery(boolean haveRuntimeProfile) {
    return AvroImpalaQuery.newBuilder(avroImpalaQuery)
      .setRuntimeProfileAvailable(haveRuntimeProfile)
      .build();
  }

  /**
   * @see com.wellerix.cmf.model.Work#getId()
   */
  @Override
  public String getId() {
    return getQueryId();
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<RelatedWorkLink> getAppLinks() {
    return appLinks;
  }

  public void setAppLinks(List<RelatedWorkLink> appLinks) {
    Preconditions.checkNotNull(appLinks);
    this.appLinks = appLinks;
  }

  public List<RelatedWorkLink> getExternalLinks() {
    return externalLinks;
  }

  public void setExternalLinks(List<RelatedWorkLink> externalLinks) {
    Preconditions.checkNotNull(externalLinks);
    this.externalLinks = externalLinks;
  }

  @Override
  public WorkType getWorkType() {
    return WorkType.IMPALA_QUERY;
  }

  public void setQueryState(String value) {
    avroImpalaQuery.setQueryState(value);
  }
}
